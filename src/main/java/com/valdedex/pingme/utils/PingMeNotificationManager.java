/*
 * Keeps one status-bar notification for incoming messages and decides whether each update may play
 * sound or vibrate. showNotification builds the notification from user preferences and a
 * NotificationObject, records the message and group in shared preferences and a prefix set, and
 * posts it under one fixed id, so every update replaces the previous one. When a ServiceListener
 * is registered and still alive, the notification is removed again 1300 ms later through
 * hideNotificationRunnable. hideNotification clears the preference keys and the message flag that
 * showNotification set. isShowed, deleteMessageId and clearCache work on the same set of message
 * id prefixes.
 */
package com.valdedex.pingme.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.valdedex.pingme.PingMe;
import com.valdedex.pingme.PingMeApplication;
import com.valdedex.pingme.R;
import com.valdedex.pingme.ServiceListener;

import java.lang.ref.WeakReference;
import java.util.HashSet;

/**
 * Controls notification showing.
 */
public class PingMeNotificationManager {

	/**
	 * Input to showNotification; only from, sound, text, partOfGroupId, partOfMessageId and news
	 * are read there.
	 */
	public static class NotificationObject {
		public String from;
		public boolean sound = true;
		public String text;
		public String partOfGroupId;
		public String partOfMessageId;
		public boolean news;
		public int numOfMessages = -1;
	}
	
	private Context appContext;	
	/**
	 * Built when the class is first loaded, so the constructor reads the application object and
	 * its DBHelper at that moment.
	 */
	private static PingMeNotificationManager instance = new PingMeNotificationManager();
	private static final int NOTIFIER = 1784375613;
	private NotificationManager notificationManager;
	/**
	 * A weak reference, so the listener is not kept alive by this singleton; null means no
	 * listener was ever set or it was cleared by setUpdateListener(null).
	 */
	private volatile WeakReference<com.valdedex.pingme.ServiceListener> updateListenerRef;
	/**
	 * Holds at most the first five characters of each id, so two ids sharing those five characters
	 * count as one entry.
	 */
	private HashSet<String> messageIds = new HashSet<String>();
	private boolean hasMessageNotification;
	/**
	 * The no-argument Handler binds to the looper of the thread that first loads this class, and
	 * the delayed hide runs there.
	 */
	private Handler handler = new Handler();	
	/**
	 * Time of the last update that was allowed to make noise; drives the 5000 ms throttle in
	 * showNotification.
	 */
	private volatile long lastNotificationTime;	
	
	private Runnable hideNotificationRunnable = new Runnable() {		
		public void run() {
			hideNotification();
		}
	};
	private DBHelper dbHelper;
	
	private PingMeNotificationManager() {
		appContext = PingMeApplication.getApplication().getApplicationContext();
		if (notificationManager == null) {
			notificationManager = (NotificationManager) appContext.getSystemService(appContext.NOTIFICATION_SERVICE);
			
		}
		dbHelper =  PingMeApplication.getApplication().getDBHelper();
	}

	public static PingMeNotificationManager getInstance() {
		return instance;
	}

	/**
	 * Shows notification for new messages
	 * 
	 * @param notificationObject
	 *            Sender, text and flags of the notification
	 */
	public void showNotification(NotificationObject notificationObject) {
		// A null text becomes "" so the Notification ticker and setLatestEventInfo never receive
		// null.
		if (notificationObject.text == null) {
			notificationObject.text = "";
		}
		int icon = R.drawable.icon;
		Notification notification = new Notification(icon, notificationObject.text, System.currentTimeMillis());
		// Starts with no system sound or vibration; the flags are only ORed in below when every
		// condition allows it.
		notification.defaults = 0;
		boolean sound = SharedPreferencesHelper.getInstance(appContext).getPreferences().getBoolean("sound_notify", true);
		boolean vibro = SharedPreferencesHelper.getInstance(appContext).getPreferences().getBoolean("vibro_notify", true);
		boolean notifyClosed = SharedPreferencesHelper.getInstance(appContext).getPreferences().getBoolean("opened_not_notify", true);
		long tm = System.currentTimeMillis() - lastNotificationTime;
		// Noise is allowed only more than 5000 ms after the last allowed update, e.g. updates at
		// 0, 3000 and 5200 ms: the first may sound, the second is silent, and the third may sound
		// because lastNotificationTime stayed at 0.
		if ((sound || vibro) && tm > 5000) {
			lastNotificationTime = System.currentTimeMillis();
			// Sound is allowed when no listener reference exists, or when a live listener exists
			// and "opened_not_notify" is false; a reference whose listener was collected blocks
			// sound, although the throttle time above is already updated.
			if (((updateListenerRef != null && updateListenerRef.get() != null && !notifyClosed) || (updateListenerRef == null))) {
				// notificationObject.sound gates vibration as well as sound.
				if (sound && notificationObject.sound) {
					notification.defaults |= Notification.DEFAULT_SOUND;
				}
				if (vibro && notificationObject.sound) {
					notification.defaults |= Notification.DEFAULT_VIBRATE;
				}
			}
		} else {
			notification.defaults = 0;
		}
		Intent intent = new Intent(appContext, PingMe.class);
		SharedPreferencesHelper.getInstance(appContext).putPreference("service", true);
		if (notificationObject.partOfGroupId != null) {
			SharedPreferencesHelper.getInstance(appContext).putPreference("last_group_id", notificationObject.partOfGroupId);
			// Opening a group resets the stored message id to -1.
			SharedPreferencesHelper.getInstance(appContext).putPreference("last_msg_id", -1);
		}
		if (notificationObject.partOfMessageId != null) {
			String messageId = notificationObject.partOfMessageId;
			// Stored truncated to five characters, matching the lookups in isShowed and
			// deleteMessageId.
			messageIds.add(messageId.length() > 5 ? messageId.substring(0, 5) : messageId);
		}
		
		// Only non-news updates set the flag that hasMessageNotifications reports and
		// hideNotification clears.
		if (!notificationObject.news)
			hasMessageNotification = true;		
		PendingIntent contentIntent = PendingIntent.getActivity(appContext, 0, intent, 0);			
		notification.setLatestEventInfo(appContext, notificationObject.from, notificationObject.text, contentIntent);
		
		if (notificationManager != null) {
			// The fixed NOTIFIER id makes each call replace the notification already shown.
			notificationManager.notify(NOTIFIER, notification);
		}
		
		if (updateListenerRef != null && updateListenerRef.get() != null) {
			if (handler != null) {
				// Removing the pending hide first restarts the 1300 ms delay, so rapid updates are
				// hidden 1300 ms after the last one.
				handler.removeCallbacks(hideNotificationRunnable);
				handler.postDelayed(hideNotificationRunnable, 1300);
			} else {
				hideNotification();
			}
		}
	}
	
	public boolean hasMessageNotifications() {
		return hasMessageNotification;
	}
	
	/**
	 * Undoes showNotification: cancels the notification, nulls the last message, group and news
	 * preference keys, and clears the message flag; messageIds is left untouched.
	 */
	public void hideNotification() {
		if (notificationManager != null)
			notificationManager.cancel(NOTIFIER);
		SharedPreferencesHelper.getInstance(appContext).putPreference("last_msg_id", null);
		SharedPreferencesHelper.getInstance(appContext).putPreference("last_group_id", null);
		SharedPreferencesHelper.getInstance(appContext).putPreference("news_arrived", null);
		hasMessageNotification = false;
	}

	/**
	 * Only removes the notification; preferences and the message flag keep their values.
	 */
	public void cancel() {
		if (notificationManager != null)
			notificationManager.cancel(NOTIFIER);		
	}

	public void setUpdateListener(com.valdedex.pingme.ServiceListener updateListener) {
		if (updateListener == null)
			updateListenerRef = null;
		else
			updateListenerRef = new WeakReference<ServiceListener>(updateListener);
	}
	
	/**
	 * Truncates the id the same way showNotification stores it; null returns false.
	 */
	public boolean isShowed(String extMessageId) {
		if (extMessageId != null) {
			
			if (extMessageId.length() > 5) {
				extMessageId = extMessageId.substring(0, 5);
			}
			
			return messageIds.contains(extMessageId);
		}
		return false;
	}

	public int getMessageIdsNum() {
		return messageIds.size();
	}
	
	public void clearCache() {
		messageIds.clear();
	}
	
	/**
	 * Truncates like isShowed, so removing one id also removes any other id with the same first
	 * five characters.
	 */
	public void deleteMessageId(String extMessageId) {
		if (extMessageId != null) {
			
			if (extMessageId.length() > 5) {
				extMessageId = extMessageId.substring(0, 5);
			}
			
			messageIds.remove(extMessageId);
		}
	}	

}
