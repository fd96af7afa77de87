package com.vallaria.mobile;

import com.vallaria.mobile.data.ApplicationData;
import com.vallaria.mobile.midp.EcMobileMIDP;
import com.vallaria.mobile.midp.ui.lcdui.EcAlertDialog;
import com.vallaria.mobile.midp.ui.lcdui.LoginUI;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.JadProperties;

/**
 * Test helper: starts EcMobileMIDP in MicroEmulator's headless set-up, as the host starts it, and works its
 * screens as a user would: reads the current screen, types into fields, picks list rows and presses commands.
 */
public class AppDriver
{
	/**
	 * Set once per JVM; every later start reuses the same emulator host.
	 */
	private static boolean hostReady;

	public final EcMobileMIDP midlet;

	private AppDriver(EcMobileMIDP midlet)
	{
		this.midlet = midlet;
	}

	/**
	 * Synchronized with the flag, so the emulator and record store manager are set up only once.
	 */
	private static synchronized void initHost() throws Exception
	{
		if (hostReady)
			return;
		EmulatorContext context = new EmulatorContext()
		{
			private final DisplayComponent displayComponent = new NoUiDisplayComponent();
			private final InputMethod inputMethod = new J2SEInputMethod();
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fontManager = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() { return displayComponent; }
			public InputMethod getDeviceInputMethod() { return inputMethod; }
			public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
			public FontManager getDeviceFontManager() { return fontManager; }
			public InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
			public boolean platformRequest(String url) { return false; }
		};
		Common common = new Common(context);
		// Record stores are kept in memory rather than in files.
		common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory")),
			new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
		// the JAD's attributes, as the host reads them with --propertiesjad when it starts the MIDlet itself
		Field jad = Common.class.getDeclaredField("jad");
		jad.setAccessible(true);
		InputStream in = new FileInputStream("target/classes/ecMobile.jad");
		((JadProperties)jad.get(common)).read(in);
		in.close();
		// A MIDlet context must be current before the record store manager is initialised.
		MIDletBridge.setThreadMIDletContext(new MIDletContext());
		MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
		hostReady = true;
	}

	/** Starts a new instance of the app, keeping the record stores of the one before (as a phone would). */
	public static AppDriver start() throws Exception
	{
		initHost();
		// A fresh context per start; the record store manager is not set up again, so stores from
		// the last run remain.
		MIDletBridge.setThreadMIDletContext(new MIDletContext());
		EcMobileMIDP midlet = new EcMobileMIDP();
		MIDletBridge.getMIDletAccess(midlet).startApp();
		return new AppDriver(midlet);
	}

	/** Starts the app with no record stores left from an earlier run. */
	public static AppDriver startClean() throws Exception
	{
		initHost();
		// MIDP gives null, not an empty array, when there are no stores.
		String[] stores = RecordStore.listRecordStores();
		if (stores != null)
			for (String store : stores)
				RecordStore.deleteRecordStore(store);
		return start();
	}

	/** Stops the app's GPS and message poll, as its exit does, so that they don't run on into the next test. */
	public void close()
	{
		ApplicationData data = midlet.getData();
		// Either may be null if the app never got far enough to start it.
		if (data.gps != null)
			data.gps.stop();
		if (data.messagedata != null)
			data.messagedata.stop();
	}

	/** Logs in on the Login screen, in alpha-numeric mode, against the dispatch server on this machine's port. */
	public AppDriver login(String user, String password, int port) throws Exception
	{
		waitFor(LoginUI.class);
		choose("Login mode:", "Alpha-numeric").type("UserName:", user).type("Password:", password);
		type("Server:", "localhost:" + port).press("Login");
		return this;
	}

	public Displayable current()
	{
		return Display.getDisplay(midlet).getCurrent();
	}

	/** Waits until the current screen is of the given class, and returns it. */
	public <T> T waitFor(Class<T> screen) throws Exception
	{
		return waitFor(screen, null);
	}

	/** Waits until the current screen is of the given class and shows the text (null: any), and returns it. */
	public <T> T waitFor(Class<T> screen, String text) throws Exception
	{
		// Polls every 50 ms for up to 15 s, about 300 checks, before failing with the current
		// screen's text.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end)
		{
			Displayable d = current();
			if (screen.isInstance(d) && (text == null || text(d).contains(text)))
				return screen.cast(d);
			if (d instanceof EcAlertDialog && "New Messages".equals(d.getTitle()))
				press("OK"); // the message poll's alert, which can come up at any time
			Thread.sleep(50);
		}
		throw new AssertionError("timed out waiting for " + screen.getSimpleName() + (text == null ? "" : " showing '" + text + "'")
			+ "; current is " + current() + ": " + text(current()));
	}

	/** Waits until the current screen is of the given class and shows the text (null: any), for chained steps. */
	public AppDriver on(Class<?> screen, String text) throws Exception
	{
		waitFor(screen, text);
		return this;
	}

	/** The text of the current screen, as text(Displayable) gives it. */
	public String text()
	{
		return text(current());
	}

	/** The title, the rows or items, and the labels and texts of the screen, one a line. */
	public static String text(Displayable d)
	{
		StringBuilder sb = new StringBuilder();
		if (d == null)
			return "";
		// A screen without a title gives "null" as its first line.
		sb.append(d.getTitle()).append('\n');
		if (d instanceof Alert)
			sb.append(((Alert)d).getString()).append('\n');
		if (d instanceof Choice)
			for (int i = 0; i < ((Choice)d).size(); i++)
				sb.append(((Choice)d).getString(i)).append('\n');
		if (d instanceof Form)
			for (int i = 0; i < ((Form)d).size(); i++)
			{
				Item item = ((Form)d).get(i);
				// The label and the value are joined with nothing between them, e.g. "Scanned:"
				// and "NEW1" give "Scanned:NEW1", which is the form the tests match.
				sb.append(item.getLabel() == null ? "" : item.getLabel());
				if (item instanceof StringItem)
					sb.append(((StringItem)item).getText());
				else if (item instanceof TextField)
					sb.append(((TextField)item).getString());
				else if (item instanceof ChoiceGroup && ((ChoiceGroup)item).getSelectedIndex() >= 0)
					sb.append(((ChoiceGroup)item).getString(((ChoiceGroup)item).getSelectedIndex()));
				sb.append('\n');
			}
		return sb.toString();
	}

	private Item item(String label)
	{
		// Fails with ClassCastException when the current screen is not a Form.
		Form form = (Form)current();
		for (int i = 0; i < form.size(); i++)
			if (label.equals(form.get(i).getLabel()))
				return form.get(i);
		throw new AssertionError("no item '" + label + "' on " + text(form));
	}

	/** Types the text into the field with the label, and tells the form's item listener, as the phone does. */
	public AppDriver type(String label, String text) throws Exception
	{
		TextField field = (TextField)item(label);
		// setString notifies no listener, so changed() passes the edit on as typing would.
		field.setString(text);
		changed(field);
		return this;
	}

	/** Picks the choice whose text starts with the given text in the choice group with the label. */
	public AppDriver choose(String label, String choice) throws Exception
	{
		ChoiceGroup group = (ChoiceGroup)item(label);
		group.setSelectedIndex(indexOf(group, choice), true);
		changed(group);
		return this;
	}

	private void changed(Item item) throws Exception
	{
		// Form keeps its item listener private, so it is read by field name. No listener means
		// nothing to tell.
		Field f = Form.class.getDeclaredField("itemStateListener");
		f.setAccessible(true);
		ItemStateListener listener = (ItemStateListener)f.get(current());
		if (listener != null)
			listener.itemStateChanged(item);
	}

	private static int indexOf(Choice choice, String text)
	{
		// Matches a prefix and takes the first row, so "9001" finds a row that goes on after it.
		for (int i = 0; i < choice.size(); i++)
			if (choice.getString(i).startsWith(text))
				return i;
		throw new AssertionError("no row starting '" + text + "' in " + Arrays.toString(rows(choice)));
	}

	public static String[] rows(Choice choice)
	{
		String[] rows = new String[choice.size()];
		for (int i = 0; i < rows.length; i++)
			rows[i] = choice.getString(i);
		return rows;
	}

	/** Presses the key (a key code, e.g. -50 for PTT) on the first custom item of the current form, as on the focused item. */
	public AppDriver key(int keyCode) throws Exception
	{
		// Retries for up to 15 s until a form with a custom item is current, clearing the message
		// alert meanwhile.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end)
		{
			Displayable d = current();
			for (int i = 0; d instanceof Form && i < ((Form)d).size(); i++)
				if (((Form)d).get(i) instanceof CustomItem)
				{
					// keyPressed is protected, so it is called by reflection.
					Method m = CustomItem.class.getDeclaredMethod("keyPressed", int.class);
					m.setAccessible(true);
					m.invoke(((Form)d).get(i), keyCode);
					return this;
				}
			if (d instanceof EcAlertDialog && "New Messages".equals(d.getTitle()))
				press("OK"); // the message poll's alert, which can come up at any time
			Thread.sleep(50);
		}
		throw new AssertionError("no custom item on " + text(current()));
	}

	/** Selects the row of the current list that starts with the text, as the select key does. */
	public AppDriver select(String row) throws Exception
	{
		javax.microedition.lcdui.List list = (javax.microedition.lcdui.List)current();
		// The row is selected before the select command fires, so a handler that reads the
		// selection sees it.
		list.setSelectedIndex(indexOf(list, row), true);
		Command select = selectCommand(list);
		listener(list).commandAction(select, list);
		return this;
	}

	/** Ticks the rows of the current multiple-choice list that start with the given texts. */
	public AppDriver tick(String... rowTexts)
	{
		javax.microedition.lcdui.List list = (javax.microedition.lcdui.List)current();
		// On a multiple list each call ticks one more row without unticking others; no command
		// fires.
		for (String row : rowTexts)
			list.setSelectedIndex(indexOf(list, row), true);
		return this;
	}

	/** Presses the command with the label on the current screen. */
	public AppDriver press(String label) throws Exception
	{
		Displayable d = current();
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		// getCommands is not public; the first command with an equal label is pressed.
		for (Object c : (Vector<?>)m.invoke(d))
			if (label.equals(((Command)c).getLabel()))
			{
				listener(d).commandAction((Command)c, d);
				return this;
			}
		throw new AssertionError("no command '" + label + "' on " + text(d));
	}

	/** Activates the form item (a button) whose text starts with the given text, as its select key does. */
	public AppDriver activate(String itemText) throws Exception
	{
		Form form = (Form)current();
		for (int i = 0; i < form.size(); i++)
			if (form.get(i) instanceof StringItem && String.valueOf(((StringItem)form.get(i)).getText()).startsWith(itemText))
			{
				Item item = form.get(i);
				// An item's default command and listener are private, so both are read by field
				// name.
				Field command = Item.class.getDeclaredField("defaultCommand"), listener = Item.class.getDeclaredField("commandListener");
				command.setAccessible(true);
				listener.setAccessible(true);
				((ItemCommandListener)listener.get(item)).commandAction((Command)command.get(item), item);
				return this;
			}
		throw new AssertionError("no item '" + itemText + "' on " + text(form));
	}

	private static Command selectCommand(javax.microedition.lcdui.List list) throws Exception
	{
		// The list's select command is private; it is the one the select key would send.
		Field f = javax.microedition.lcdui.List.class.getDeclaredField("selCommand");
		f.setAccessible(true);
		return (Command)f.get(list);
	}

	private static CommandListener listener(Displayable d) throws Exception
	{
		Method m = Displayable.class.getDeclaredMethod("getCommandListener");
		m.setAccessible(true);
		return (CommandListener)m.invoke(d);
	}
}
