/*
 * Collects sign-off details for a stop (signer name, date and time, wait time, pieces and weight)
 * and passes them to PodHandler.processPod with the reason code that arrives as the Integer state
 * config. createUI builds the form once, from the handler's totals and from ParameterSet switches
 * that decide which fields appear. showUI then fills a blank name, a blank wait time and an unset
 * date from the stop's stored data. Before opening job selection, getStateOutput saves the fields
 * as a six-slot String array, and loadStateInput puts such an array back on entry. Back asks for
 * confirmation before clearing the output and moving to the check-send-data state.
 */
package com.vallaria.mobile.midp.ui.lcdui;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.StateMachine;
import com.vallaria.mobile.data.ApplicationData;
import com.vallaria.mobile.data.JobStopItem;
import com.vallaria.mobile.data.ParameterSet;
import com.vallaria.mobile.data.PodHandler;
import com.vallaria.mobile.ui.ITwoButtonAlertListener;

import java.util.Date;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class PodUI extends FormState implements ItemCommandListener {

	private Command cmdBack = new Command("Back", Command.BACK, 1);
	private Command cmdOK = new Command("Enter", Command.OK, 1);
	private Command cmdJobs = new Command("Jobs", Command.ITEM, 1);

	private PodHandler dataHandler;
	private int podReason;
	
	private EcTextField tfPodName;
	private DateField dfPodDateTime;
	private EcTextField tfPodWaitTime;
	private EcTextField tfPodPieces;
	private EcTextField tfPodWeight;
	private Date podDateTime;
	private String signatureData;
	
	public void initState(IApplication app, int stateIndex, Object stateConfig) {
		if (stateConfig == null) throw new IllegalArgumentException("stateConfig is null");
		if (!(stateConfig instanceof Integer)) throw new IllegalArgumentException("stateConfig is not an Integer");
		// The reason code is passed unchanged to processPod when Enter is pressed.
		podReason = ((Integer) stateConfig).intValue();
		super.initState(app, stateIndex, stateConfig);
	}
	
	public void enterState(Object stateInput) {
		// Loaded before the superclass call, so if that call shows the form, the blank-only
		// prefill in showUI leaves these values in place.
		loadStateInput(stateInput);
		super.enterState(stateInput);
	}
	
	private void loadStateInput(Object stateInput) {
		// fields: [0]=Weight, [1]=Pieces, [3]=SignName, [4]=SignDateTime, [5]=WaitTime, [6]=SignatureData
		if((stateInput!=null) && (stateInput instanceof String[])) {
			String[] podInfo = (String[]) stateInput;
			// Six or more entries are needed to restore the fields, and a seventh carries the
			// signature; a six-slot array from getStateOutput restores the fields but keeps the
			// current signatureData.
			if(podInfo.length > 5) {
				tfPodWeight.setText(podInfo[0]);
				tfPodPieces.setText(podInfo[1]);
				tfPodName.setText(podInfo[3]);
				try {
			        // Slot 4 holds epoch milliseconds as written by getStateOutput; text that does
			        // not parse, or null, leaves podDateTime as it was.
			        podDateTime = new Date(Long.parseLong(podInfo[4]));
				} catch (NumberFormatException e) { e.printStackTrace(); }
				tfPodWaitTime.setText(podInfo[5]);				
			}
			if(podInfo.length > 6) signatureData = podInfo[6];
		}
	}
	
	public Object getStateOutput() {
		String[] stateOutput = new String[6];
		// Slots 0 and 1 stay null when editing of weight or pieces is switched off, and slot 2 is
		// always null.
		if (ParameterSet.getInt(ParameterSet.EditWeight) > 0) stateOutput[0] = tfPodWeight.getText();
		if (ParameterSet.getInt(ParameterSet.EditPieces) > 0) stateOutput[1] = tfPodPieces.getText();
		stateOutput[2] = null;
		stateOutput[3] = tfPodName.getText();
		// The date is written as a millisecond string, the form loadStateInput parses back.
		stateOutput[4] = Long.toString(dfPodDateTime.getDate().getTime());
        stateOutput[5] = tfPodWaitTime.getText();
		// The array is also kept in the inherited stateOutput field, as well as being returned.
		this.stateOutput = stateOutput;
		return stateOutput;
	}
	
	protected void createDataHandler() {
		if (dataHandler == null)
			dataHandler = new PodHandler(app);
	}

	protected void createUI() {
		tfPodName = new EcTextField("Sign Name:", "", 50, TextField.ANY | TextField.NON_PREDICTIVE);
		dfPodDateTime = new DateField("Sign Date:", DateField.DATE_TIME);
		tfPodWaitTime = new EcTextField("Wait Time:", "", 5, TextField.NUMERIC);
		tfPodPieces = new EcTextField("Pieces:", "", 3, TextField.NUMERIC);
		tfPodWeight = new EcTextField("Weight:", "", 6, TextField.DECIMAL);
		
		EcChoiceGroup cbDests = new EcChoiceGroup("", Choice.MULTIPLE);
		// The result is read as [0] a Float weight, [1] an Integer piece count and [2] an Integer
		// count of active pick-ups, and cbDests is filled by the handler; other types would fail
		// the casts below.
		Object[] podSums = dataHandler.getWeight_NumPieces_PUDests_Orders(cbDests, null, null, null, null);
		String weight = ((Float) podSums[0]).toString();
		String pieces = ((Integer) podSums[1]).toString();
		String activePickUps = ((Integer) podSums[2]).toString();
		// Weight and pieces are filled from the totals even when their fields are not shown, and
		// those values still go to processPod.
		tfPodWeight.setText(weight);
		tfPodPieces.setText(pieces);
	    append(tfPodName);
	    
	    // Default POD date/time to now
	    podDateTime = new Date();
	    // Epoch zero marks the date field as unset; showUI copies podDateTime in only while the
	    // field still holds 0, so a date already in the field is not overwritten.
	    dfPodDateTime.setDate(new Date(0));
	    // With EditPodDateTime at 0 only a text label is shown, but processPod still receives the
	    // date from the hidden field.
	    if (ParameterSet.getInt(ParameterSet.EditPodDateTime) == 0)
	    	append("Sign Date: " + EcUtil.getDateTimeStr(podDateTime));
	    else append(dfPodDateTime);
		
	    // The wait-time field is shown only when StopWaitTime is 0.
	    if (ParameterSet.getInt(ParameterSet.StopWaitTime) == 0) append(tfPodWaitTime);	    
		if (ParameterSet.getInt(ParameterSet.EditPieces) > 0) append(tfPodPieces);
		if (ParameterSet.getInt(ParameterSet.EditWeight) > 0) append(tfPodWeight);
		
		append(new StringItem("Pieces Delivered:", pieces));
		append(new StringItem("Pieces Picked Up:", activePickUps));
		// The first entry is removed before counting, so destinations are listed only if at least
		// two remain: 3 entries leave 2 labels, while 2 entries leave 1 and no labels.
		cbDests.delete(0);
		if (cbDests.size() > 1) {
			// Multiple PU destinations: insert a label for each destination
			for (int i = 0; i < cbDests.size(); i++)
				append(new StringItem(null, cbDests.getString(i)+"\n"));
		}
		// The Select Jobs button appears only when ChooseComplete is 2; its command arrives
		// through commandAction(Command, Item).
		if (ParameterSet.getInt(ParameterSet.ChooseComplete) == 2) {
			StringItem item = new StringItem(null, "Select Jobs", Item.BUTTON);
			item.setDefaultCommand(cmdJobs);
			item.setItemCommandListener(this);
			append(item);
		}

		addCommand(cmdBack);
		addCommand(cmdOK);
		setCommandListener(this);
	}

	protected void showUI(boolean show) {
		if (show) {	
			setTitle(dataHandler.getTitle());
			
			// Prefill signature name and wait time from stop data
			// but only if field is currently blank
			JobStopItem stop = dataHandler.getFirstJobStopAtStop();
			// Name and wait time are filled only when blank, which keeps typed or restored text. A
			// non-empty stored PodDateTime replaces podDateTime on every show.
			if (stop != null) {
				if (tfPodName.getText().length() == 0)
					tfPodName.setText(stop.PodName);
				if (stop.PodDateTime.length() > 0)
        			podDateTime = EcUtil.parseDateTimeStr(stop.PodDateTime);
				if (tfPodWaitTime.getText().length() == 0) 
					tfPodWaitTime.setText(stop.WaitTime);
			}
			
			// Set POD date-time as set earlier
			if (dfPodDateTime.getDate().getTime() == 0)
        		dfPodDateTime.setDate(podDateTime);
		}
		super.showUI(show);
	}
	
	public void commandAction(Command c, Displayable s) {
		if (c == cmdBack) {
			// Prompt user to confirm abandon POD
			ITwoButtonAlertListener listener = new ITwoButtonAlertListener() {
				public void buttonOnePressed(Object source) {
					// Yes clears stateOutput before leaving, so no entered values are carried out
					// of this state; No leaves the form as it is.
					stateOutput = null;
		        	app.transitionState(StateMachine.CHECK_SEND_DATA_STATE);
				}
				public void buttonTwoPressed(Object source) { }
			};
			app.showDialog(ApplicationData.DIALOG_ABANDON_POD, null, "Abandon POD?", "Yes", "No", listener, null);
		} else if (c == cmdOK) {
			// signatureData is null unless a seventh input slot supplied it.
			dataHandler.processPod(podReason, tfPodName.getText(), dfPodDateTime.getDate(), tfPodWaitTime.getText(), 
					tfPodPieces.getText(), tfPodWeight.getText(), signatureData, false);			
		}
	}

	public void commandAction(Command c, Item item) {
		if (c == cmdJobs) {
			// The fields are saved first so the job chooser can hand them back as state input, and
			// the config carries the reason code along.
			stateOutput = getStateOutput();
			app.transitionState(StateMachine.CHOOSE_STOP_COMPLETE_STATE, stateConfig);
		}
	}

}
