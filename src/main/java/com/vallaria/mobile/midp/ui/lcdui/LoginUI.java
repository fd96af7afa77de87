package com.vallaria.mobile.midp.ui.lcdui;

import com.vallaria.mobile.StateMachine;
import com.vallaria.mobile.data.ApplicationData;
import com.vallaria.mobile.data.HttpHandler;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Login form that collects user name, password, website and server, builds the service URL, stores
 * the values in ApplicationData and starts the HTTP login.
 */
public class LoginUI extends FormState implements CommandListener, ItemStateListener
{
	private TextField  tfUserName;
	private TextField  tfPassword;
	private TextField  tfServer;
	private TextField  tfWebSite;
	private StringItem siURL;
	private ChoiceGroup cgAlphaNumericLogin;

	private Command    cmdExit  = new Command("Exit", Command.EXIT, 1);
	private Command    cmdLogin = new Command("Login", Command.OK, 1);

	// ********************************************************************************
	// * FUNCTION:       createUI()
	// * DESCRIPTION:    create/define the UI elements.
	// * ARGUMENTS:      none
	// * RETURN:         none
	// ********************************************************************************
	public void createUI()
	{
		// cache the data
		ApplicationData data = this.app.getData();
		// initialize the property(s)
		this.setTitle("ecMobile");

		// get url from the application descriptor if not defined by user
		if (data.URL == null || data.URL.length() == 0)
		{
			// The descriptor value is used only when the stored URL is null or empty. A missing
			// attribute becomes "" so later length and startsWith calls never see null.
			data.URL = ((MIDlet)this.app).getAppProperty("ecURL");
			if (data.URL == null) data.URL = "";
		}
		if (data.WebSite == null || data.WebSite.length() == 0)
		{
			data.WebSite = ((MIDlet)this.app).getAppProperty("ecWebSite");
			if (data.WebSite == null) data.WebSite = "";
		}

		// create the UI
		int constraint = (data.UserPrefLoginAlphaNumeric == 0) ? TextField.NUMERIC : TextField.NON_PREDICTIVE;
		// UserPrefLoginAlphaNumeric 0 limits the login fields to digits; any other value allows
		// free text.
		tfUserName = new TextField ("UserName:", "", 50,  constraint);
		tfPassword = new TextField ("Password:", "", 50, constraint | TextField.PASSWORD);
		tfWebSite  = new TextField("WebSite:",  "", 50, TextField.URL | TextField.NON_PREDICTIVE);
		tfServer   = new TextField("Server:",   "", 50, TextField.URL | TextField.NON_PREDICTIVE);
		siURL      = new StringItem("URL:", data.URL);

		// Alphanumeric/Numeric Checkbox
		cgAlphaNumericLogin = new ChoiceGroup("Login mode:", Choice.EXCLUSIVE);
		// The append order fixes the indices used below: 0 is numbers only and 1 is alpha-numeric.
		// A stored preference outside 0..1 makes setSelectedIndex throw IndexOutOfBoundsException.
		cgAlphaNumericLogin.append("Numbers only", null);
		cgAlphaNumericLogin.append("Alpha-numeric", null);
		cgAlphaNumericLogin.setSelectedIndex(data.UserPrefLoginAlphaNumeric, true);

		// add the UI elements
		this.append(tfUserName);
		this.append(tfPassword);
		this.append("Ver: "+ ApplicationData.getVersion() +"\n");
		this.append(tfWebSite);
		this.append(tfServer);
		this.append(siURL);
		this.append(cgAlphaNumericLogin);

		this.addCommand(cmdExit);
		this.addCommand(cmdLogin);
		this.setCommandListener(this);
		this.setItemStateListener(this);
	}

	// ********************************************************************************
	// * FUNCTION:       showUI(boolean bShow)
	// * DESCRIPTION:    show the UI elements.
	// * ARGUMENTS:      bShow - true = show; false = hide
	// * RETURN:         none
	// ********************************************************************************
	public void showUI(boolean bShow)
	{
		// cache the data
		if (bShow)
		{
			ApplicationData data = this.app.getData();

			// define variables
			String server = "";

			// parse out the server from the URL
			if (data.URL != null && data.URL.startsWith("http://"))
			{
				int index = data.URL.indexOf('/', 7);
				server = (index == -1) ? data.URL.substring(7) : data.URL.substring(7, index);
			}

			// initialize the properties
			this.tfUserName.setString(data.DriverCode);
			this.tfWebSite.setString(data.WebSite);
			this.tfServer.setString(server);
			this.siURL.setText(data.URL);

			// position the cursor
			Display disp = Display.getDisplay((MIDlet)this.app);
			// Focus goes to the first empty field in the order website, server, user name, and to
			// the password otherwise.
			if (this.tfWebSite.getString().length() == 0)
			{
				disp.setCurrentItem(this.tfWebSite);
			}
			else if (this.tfServer.getString().length() == 0)
			{
				disp.setCurrentItem(this.tfServer);
			}
			else if (this.tfUserName.getString().length() == 0)
			{
				disp.setCurrentItem(this.tfUserName);
			}
			else
			{
				disp.setCurrentItem(this.tfPassword);
			}
		}

		super.showUI(bShow);
	}

	// ********************************************************************************
	// * FUNCTION:       destroyUI()
	// * DESCRIPTION:    destroy the UI elements.
	// * ARGUMENTS:      none
	// * RETURN:         none
	// ********************************************************************************
	public void destroyUI()
	{
		// destroy the UI
		tfUserName = null;
		tfPassword = null;
		tfWebSite  = null;
		tfServer   = null;
		siURL      = null;
	}

	// ********************************************************************************
	// * FUNCTION:       itemStateChanged(Item item)
	// * DESCRIPTION:    respond to LCDUI ItemState events.
	// * ARGUMENTS:      item - item that changed
	// * RETURN:         none
	// ********************************************************************************
	public void itemStateChanged(Item item)
	{
		if (item == this.tfWebSite || item == this.tfServer)
		{
			this.siURL.setText("http://"+ this.tfServer.getString().trim() +"/"+ this.tfWebSite.getString().trim() +"/software/xml/mobile.asp");
		}
		if (item == this.cgAlphaNumericLogin)
		{
			ApplicationData data = this.app.getData();
			int selected = this.cgAlphaNumericLogin.getSelectedIndex();
			if (selected == 1)  //Alpha
			{
				// Per MIDP, setConstraints empties a field whose current text does not satisfy the
				// new constraints, so switching modes can clear typed input.
				this.tfUserName.setConstraints(TextField.NON_PREDICTIVE);
				this.tfPassword.setConstraints(TextField.NON_PREDICTIVE | TextField.PASSWORD);
				this.tfUserName.setInitialInputMode("UCB_BASIC_LATIN");
				this.tfPassword.setInitialInputMode("UCB_BASIC_LATIN");
				// The preference is stored as soon as the choice changes, even if login is never
				// submitted.
				data.UserPrefLoginAlphaNumeric = 1;
			}
			else // Numeric
			{
				this.tfUserName.setConstraints(TextField.NUMERIC);
				this.tfPassword.setConstraints(TextField.NUMERIC | TextField.PASSWORD);
				data.UserPrefLoginAlphaNumeric = 0;
			}
		}
	}

	// ********************************************************************************
	// * FUNCTION:       commandAction(Command c, Displayable d)
	// * DESCRIPTION:    respond to LCDUI events.
	// * ARGUMENTS:      c - the command received
	// *                 d - source of the event
	// * RETURN:         none
	// ********************************************************************************
	public void commandAction(Command c, Displayable d)
	{
		if (c == cmdExit)
		{
			this.app.exit();
		}
		else if (c == cmdLogin)
		{
			// trim spaces from the text fields
			String userName = this.tfUserName.getString().trim();
			String password = this.tfPassword.getString().trim();
			String server   = this.tfServer  .getString().trim();
			String website  = this.tfWebSite .getString().trim();

			Display disp = Display.getDisplay((MIDlet)this.app);
			if (userName.length() == 0)
			{
				// display an error message and focus on the error field
				disp.setCurrentItem(this.tfUserName);
				this.app.showOkDialog(ApplicationData.DIALOG_ENTER_USERNAME, null, "Please enter a UserName");
			}
			else if (password.length() == 0)
			{
				// display an error message and focus on the error field
				disp.setCurrentItem(this.tfPassword);
				this.app.showOkDialog(ApplicationData.DIALOG_ENTER_PASSWORD, null, "Please enter a Password");
			}
			else if (website.length() == 0)
			{
				// display an error message and focus on the error field
				disp.setCurrentItem(this.tfWebSite);
				this.app.showOkDialog(ApplicationData.DIALOG_ENTER_WEBSITE, null, "Please enter a WebSite");
			}
			else if (server.length() == 0)
			{
				// display an error message and focus on the error field
				disp.setCurrentItem(this.tfServer);
				this.app.showOkDialog(ApplicationData.DIALOG_ENTER_SERVER, null, "Please enter a Server");
			}
			else
			{
				// cache the data
				ApplicationData data = this.app.getData();

				// set the config
				data.UserName = userName;
				data.Password = password;
				// The URL is taken from the displayed text, not rebuilt here. It reflects the last
				// website or server edit, or else the stored or descriptor URL.
				data.URL      = this.siURL.getText();
				data.WebSite  = website;

				// start the login
				this.stateOutput = new Integer(2);
				this.app.transitionState(StateMachine.HTTP_STATE, new Integer(HttpHandler.MODE_LOGIN));
			}
		}
	}
}
