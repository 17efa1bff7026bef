/*
 * Shows the main user's saved statuses as a list of buttons, marks the current one, and lets the
 * user pick one, type a new one, or clear it. Each choice is written to the database through
 * MainUserStatusItem.insertOrUpdate, the list is rebuilt by fillStatuses, and sendStatus queues a
 * "user_set" command carrying the status text on SendCommandAsyncTask. That task is given the
 * message codes 24 and 25, which come back through handleMessageActivity: 24 returns RESULT_OK and
 * closes the screen, while 25 resends a limited number of times.
 */
package com.valdedex.pingme;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valdedex.pingme.common.MainUserItem;
import com.valdedex.pingme.common.MainUserStatusItem;
import com.valdedex.pingme.common.json.NetworkCommandJson;
import com.valdedex.pingme.network.SendCommandAsyncTask;
import com.valdedex.pingme.utils.Logger;
import com.valdedex.pingme.utils.SpansUtil;

import org.json.JSONObject;

public class ChangeStatusActivity extends CommonActivity implements View.OnClickListener, View.OnLongClickListener{
	
	private LinearLayout currentStatusLayout;
	private LinearLayout clearCurrentStatusLayout;
	
	/**
	 * Resends made for the current change; reset to 0 once the limit is hit.
	 */
	private int numTrySendStatus;
	private LinearLayout statusList;
	
	/**
	 * Current status as loaded by the last fillStatuses call that found one; the clear button
	 * writes through it.
	 */
	private MainUserStatusItem mainUserStatus;

	@Override
	protected void handleMessageActivity(Message msg) {
		
		// Both codes rebuild the view from the database before acting.
		switch (msg.what) {
			case 24:
				initLayout();
				fillStatuses();		
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				finish();
				
			break;
			
			case 25:
				// retry sending the status a limited number of times
				if(numTrySendStatus < 2){ 
					numTrySendStatus++;
					sendStatus();
				} else {
					numTrySendStatus = 0;
				}
				initLayout();
				fillStatuses();		
		
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_status_layout);		
		((TextView)findViewById(R.id.title_text_view)).setText(getString(R.string.change_status_title));

		String mainUserVisibleName = getDBHelper().getCurrentMainUser().getVisibleName();
		((TextView)findViewById(R.id.contact_name_text_view)).setText(mainUserVisibleName);
		
		initLayout();	
		
		fillStatuses();
		
		setAvatar();
	}
	
	/**
	 * Looks up the views and rewires the current-status and clear buttons; run again from
	 * handleMessageActivity before each refresh.
	 */
	private void initLayout(){
		
		currentStatusLayout = ((LinearLayout)findViewById(R.id.current_status_layout));
		RelativeLayout currentStatusButton = (RelativeLayout)currentStatusLayout.findViewById(R.id.current_status_button);
		currentStatusButton.setOnClickListener(this);
		
		clearCurrentStatusLayout = (LinearLayout)findViewById(R.id.clear_status_layout);
		Button clearButton = (Button)clearCurrentStatusLayout.findViewById(R.id.clear_current_status_button);
		clearButton.setOnClickListener(this);

		statusList = (LinearLayout)findViewById(R.id.status_list);
	}
	
	private void fillStatuses(){
		
		// Old buttons are removed so repeated refreshes do not duplicate the list.
		if(statusList != null){
			statusList.removeAllViews();
		}
		
		boolean showAdditionalButtons = false;
		MainUserStatusItem[] mainUserStatusItems = getDBHelper().getAllMainUserStatuses();
		
		if(mainUserStatusItems != null){
			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			for(MainUserStatusItem userStatus : mainUserStatusItems){
				RelativeLayout button = (RelativeLayout)inflater.inflate(R.layout.status_button, null);
				((TextView)button.findViewById(R.id.status_name)).setText(userStatus.text);
				
				View selectedStatus = button.findViewById(R.id.selected_status);
				
				// Any status flagged current turns on its check mark and makes the current and
				// clear sections visible.
				if(userStatus.current){
					selectedStatus.setVisibility(View.VISIBLE);
					showAdditionalButtons = true;
				} else {
					selectedStatus.setVisibility(View.GONE);
				}
				
				// The tag carries the status so onClick can tell which one was tapped.
				button.setTag(userStatus);
				button.setOnClickListener(this);
				button.setOnLongClickListener(this);
				statusList.addView(button);
			}
		}
		if(showAdditionalButtons){			
			currentStatusLayout.setVisibility(View.VISIBLE);
			clearCurrentStatusLayout.setVisibility(View.VISIBLE);
		} else {
			currentStatusLayout.setVisibility(View.GONE);
			clearCurrentStatusLayout.setVisibility(View.GONE);
		}
				
		if(showAdditionalButtons){
			// Loads the current status only when the list contained one.
			mainUserStatus = getDBHelper().getCurrentStatus();							
			TextView currentStatus = (TextView)findViewById(R.id.contact_status_text_view);
			SpansUtil.applySpan(this, mainUserStatus.text, currentStatus);
			currentStatus.setText(mainUserStatus.text);
			currentStatus.setOnClickListener(this);
			
			TextView curStatusName = (TextView)currentStatusLayout.findViewById(R.id.current_status_name);
			SpansUtil.applySpan(this, mainUserStatus.text, curStatusName);							
			
		} else {
			((TextView)findViewById(R.id.contact_status_text_view)).setText("");
		}
	}
	
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		 // The edit field is prefilled from the current status; showDialog caches the dialog, so
		 // the prefill is read when the dialog is first built.
		 if(id == CREATE_NEW_STATUS_DIALOG){
			final EditText editStatus = new EditText (this);
			MainUserStatusItem mainUserStatusItem = getDBHelper().getCurrentStatus();
			if(mainUserStatusItem != null){
				editStatus.setText(mainUserStatusItem.text);
			}
			 AlertDialog.Builder builder = new AlertDialog.Builder(ChangeStatusActivity.this);
			 // Not cancelable, so only Create or Cancel closes it.
			 builder.setMessage("Add New Status")
			        .setCancelable(false)
			        .setView(editStatus)
			        .setPositiveButton("Create", new DialogInterface.OnClickListener() {
			                   public void onClick(DialogInterface dialog, int id) {
			                	   if(editStatus.getText() != null){
			                		   String editStatusText = editStatus.getText().toString();
			                	       createNewStatus(editStatusText);
			                	   }
			                   }
			               })
			        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			                   public void onClick(DialogInterface dialog, int id) {
			                        dialog.cancel();
			                   }
			               });
			 dialog = builder.create();
		} else {
			dialog = super.onCreateDialog(id);
		}		
		return dialog;
	}
	
	/**
	 * Unsets the existing current status, then, only when that write did not return -1, reuses a
	 * status with the same text or creates a non-predefined one for the current user, makes it
	 * current, refreshes and sends.
	 */
	private void createNewStatus(String newStatus){
		/* disable current status */
		MainUserStatusItem mainUserCurrentStatus = getDBHelper().getCurrentStatus();
		mainUserCurrentStatus.current = false;
		long res = mainUserCurrentStatus.insertOrUpdate();
		
		if(res!=-1){
			MainUserStatusItem status = getDBHelper().getStatusWithName(newStatus);
			if(status == null){
				status = new MainUserStatusItem(getDBHelper());
				status.text = newStatus;					
				status.mainUserId = getDBHelper().getCurrentMainUser()._id;
				status.predefined = false;
			}
			status.current = true;
			status.insertOrUpdate();
			
			fillStatuses();
			sendStatus();	
		}
	}
	
	private void sendStatus(){
		MainUserItem currentMainUser = getDBHelper().getCurrentMainUser();
		NetworkCommandJson userDataJson = new NetworkCommandJson("user_set", currentMainUser.extUserId);
		try {
			JSONObject base = new JSONObject();		
			userDataJson.put("base", base);
			JSONObject state = new JSONObject();
			String statusText = getDBHelper().getCurrentStatusText();
			// An absent status is sent as an empty string rather than left out.
			if(statusText != null && !"".equals(statusText)){
				state.put("status", statusText);
			} else {
				state.put("status", "");
			}
			userDataJson.put("state", state);	
			// 24 and 25 are the codes posted back to handleMessageActivity.
			SendCommandAsyncTask sendUserData = new SendCommandAsyncTask(getDBHelper(), this, 24, 25);
			sendUserData.execute(userDataJson);
		} catch (Exception ex) {
		
			// Appending "" turns a null message into the text "null".
			Logger.error(this, ex.getMessage()+"");
		}
	}

	@Override
	public void onClick(View view) {
		
		// Among Buttons only the clear button acts: it unsets the current status, stores it,
		// refreshes and sends.
		if(view instanceof Button){
			if(view.getId() == R.id.clear_current_status_button){
				
				mainUserStatus.current = false;
				mainUserStatus.insertOrUpdate();
				
				fillStatuses();
				sendStatus();
			}
		} else {
			if(view.getId() == R.id.current_status_button){
				
				showDialog(CREATE_NEW_STATUS_DIALOG);
			
			} else {
				
				// A tapped status is stored as current after clearAllMainUserStatusItems, then
				// createNewStatus runs with its text, which unsets whatever getCurrentStatus
				// returns, finds the status by name, sets it current again and sends it.
				Object tag = view.getTag();
				if(tag instanceof MainUserStatusItem){
					MainUserStatusItem currentItem = (MainUserStatusItem)tag;
					getDBHelper().clearAllMainUserStatusItems();
					currentItem.current = true;
					currentItem.insertOrUpdate();
					createNewStatus(currentItem.text);
					fillStatuses();
				}							
			}
		}		
	}

	@Override
	public boolean onLongClick(View view) {
		
		// Returning false leaves the long press unconsumed, so it can still end in a normal click.
		return false;
	}
}
