/*
 * Handles C2DM push events: registration, unregistration, errors and messages. On registration it
 * stores the id in DeviceData.PUSH_ID and, when the main user has a non-zero extUserId and state
 * 4, sets a preference flag and starts a login. onMessage turns the payload extras into a
 * notification and shows it when the referenced message is not stored yet or news is flagged. It
 * then sends empty message 4 to the handler of the service set through registerListener.
 */
package com.valdedex.pingme;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.c2dm.C2DMBaseReceiver;
import com.google.android.c2dm.C2DMessaging;
import com.valdedex.pingme.common.DeviceData;
import com.valdedex.pingme.common.MainUserItem;
import com.valdedex.pingme.common.MessageItem;
import com.valdedex.pingme.network.utils.LoginManager;
import com.valdedex.pingme.utils.Logger;
import com.valdedex.pingme.utils.PingMeNotificationManager;
import com.valdedex.pingme.utils.SharedPreferencesHelper;

import java.io.IOException;

public class C2DMReceiver extends C2DMBaseReceiver {

    public C2DMReceiver() {
        // Passes the sender id to the base receiver.
        super("c2dm-sender@push.example");
    }


    @Override
    public void onRegistered(Context context, String s) throws IOException {
        super.onRegistered(context, s);
        Logger.info(this, "ON REGISTERSED FOR PUSH");

        // Reads the registration id back from C2DMessaging rather than using the argument s.
        DeviceData.PUSH_ID = C2DMessaging.getRegistrationId(getApplicationContext());
        
        MainUserItem currentMainUserItem = PingMeApplication.getApplication().getDBHelper().getCurrentMainUser();
		if(currentMainUserItem != null && currentMainUserItem.extUserId != 0 && currentMainUserItem.state == 4 ) {
			
			SharedPreferencesHelper.getInstance(PingMeApplication.getApplication().getApplicationContext()).putPreference("updated_google_registration_id", true);
			
			LoginManager.getInstance().login();
		}
        
	}

	@Override
	public void onUnregistered(Context arg0) {
		super.onUnregistered(arg0);
        Logger.info(this, "UNREGISTERED");
	}

	@Override
    protected void onMessage(Context context, Intent intent) {

		Logger.info(this, "ON MESSAGE");

		Bundle extras = intent.getExtras();
		if(extras != null) {
				// Push payload keys: a = text, t = group, m = message, f = sender
				String title = extras.getString("a");
				String partOfGroupId = extras.getString("t");
				String partOfMessageId = extras.getString("m");
				String partOfUserId = extras.getString("f");
				
				// Both "n" and "s" may arrive as an Integer or a String and count as on only for 1
				// or "1"; an absent key or any other type keeps the default true.
				Object news = extras.get("n");
				boolean notifyOnNews = true;
				if(news != null) {
					if(news instanceof Integer) {
						notifyOnNews = (((Integer)news).intValue() == 1);
					} else if(news instanceof String){
						String n = ((String)news);
						notifyOnNews = (n.equals("1"));
					}
				}
				
				Object s = extras.get("s");
				boolean sound = true;
				if(s != null) {
					if(s instanceof Integer) {
						sound = (((Integer)s).intValue() == 1);
					} else if(s instanceof String){
						String n = ((String)s);
						sound = (n.equals("1"));
					}
				}
				PingMeNotificationManager.NotificationObject notification = new PingMeNotificationManager.NotificationObject();
				notification.from = partOfUserId;
				notification.partOfGroupId = partOfGroupId;
				notification.text = title;
				notification.partOfMessageId = partOfMessageId;
				notification.news = notifyOnNews;
				notification.sound = sound;
				
				MessageItem msg = null;
				if(partOfMessageId != null) {
					msg = PingMeApplication.getApplication().getDBHelper().getMessageItemWithPartExtMessageId(partOfMessageId);
				}

				// A message notification is shown only when the message is not stored locally and
				// the manager has not shown it yet. For example, if 2 message ids are already
				// tracked, num becomes 3, the sender becomes PingMe, and the text reports 3 new
				// messages.
				if(msg == null) {
					if(notification.partOfMessageId != null) {
						if(!PingMeNotificationManager.getInstance().isShowed(notification.partOfMessageId)) {
							
							int num = PingMeNotificationManager.getInstance().getMessageIdsNum();
							if(num > 0) {
								num++;
								notification.from = "PingMe";
								notification.text = getResources().getString(R.string.you_have) + " " + num + " " + getResources().getString(R.string.new_messages);
							}
							
							
							PingMeNotificationManager.getInstance().showNotification(notification);
							// last_msg_id is reset to -1 after each notification shown here.
							SharedPreferencesHelper.getInstance(getApplicationContext()).putPreference("last_msg_id", -1);
						}
						
					
					} 
				} 
				
				// News is shown only when the manager reports no message notifications; the same
				// object is reused with PingMe as sender and a default text if the payload had
				// none.
				if(notifyOnNews) {
					boolean n = PingMeNotificationManager.getInstance().hasMessageNotifications();
					if(!n) {
						notification.from = "PingMe";
						if(notification.text == null) {
							notification.text = "Posted news";
						}
						
						PingMeNotificationManager.getInstance().showNotification(notification);
						SharedPreferencesHelper.getInstance(getApplicationContext()).putPreference("last_msg_id", -1);
						SharedPreferencesHelper.getInstance(getApplicationContext()).putPreference("news_arrived", true);
					}
				}
				
		}
		
		
		// Runs whether or not extras were present, so the registered service is told about every
		// push.
		if(listener != null) {
				Handler handler = listener.getHandler();
				if(handler != null) {
					handler.sendEmptyMessage(4);
				}
		}
	}

	@Override
    public void onError(Context context, String s) {
        Logger.info(this, "ON ERROR = " + s);
        // Clears the stored push id on any registration error.
        DeviceData.PUSH_ID = null;
    }

	/**
	 * A single static slot: each registerListener call replaces the earlier service, and the slot
	 * stays null until the first call.
	 */
	static private PingMeService listener;
	public static synchronized void registerListener(PingMeService pingMeService) {
		listener = pingMeService;
		
	}
    
}
