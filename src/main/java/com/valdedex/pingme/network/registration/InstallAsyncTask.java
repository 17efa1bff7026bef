/*
 * Registers the device with the server once, unless the stored main user already has an extUserId
 * above zero, and records the outcome in the install_finished and install_failed shared
 * preferences. Callers get the single shared task through getInstance, or call reSend, which
 * replaces the shared instance with a new one and calls execute on it. doInBackground builds and
 * posts the device JSON and returns a Boolean, and onPostExecute writes the flags from that
 * Boolean.
 */
package com.valdedex.pingme.network.registration;

import android.content.Context;

import com.valdedex.pingme.PingMeApplication;
import com.valdedex.pingme.common.DeviceData;
import com.valdedex.pingme.common.MainUserItem;
import com.valdedex.pingme.network.NetworkConnection;
import com.valdedex.pingme.network.utils.CustomAsyncTask;
import com.valdedex.pingme.network.utils.Operation;
import com.valdedex.pingme.utils.CommonUtils;
import com.valdedex.pingme.utils.DBHelper;
import com.valdedex.pingme.utils.Logger;
import com.valdedex.pingme.utils.SharedPreferencesHelper;

import java.util.HashMap;

import org.json.JSONObject;

public class InstallAsyncTask extends CustomAsyncTask<Object, Integer, Boolean>{
	private DBHelper dbHelper;
	/**
	 * Shared instance handed out by getInstance and replaced by reSend. Both methods are
	 * synchronized on the class, so the null check and the assignment happen together.
	 */
	private static InstallAsyncTask instance = null;
	/**
	 * The context argument is accepted but not stored. Preferences are reached through the
	 * application context instead.
	 */
	private InstallAsyncTask(DBHelper dbHelper,Context context) {
		this.dbHelper = dbHelper;
	}
	
	@Override
	protected Boolean doInBackground(Object... arg0) {
		Boolean success = false;
		MainUserItem currentUser = dbHelper.getCurrentMainUser();
		// A main user with extUserId above zero is already registered, so the flags are set and no
		// request is sent. A null user, or an id of 0 or less, goes on to the install request.
		if (currentUser!=null&&currentUser.extUserId>0) {			
			SharedPreferencesHelper.getInstance(PingMeApplication.getApplication().getApplicationContext()).putPreference("install_finished", true);
			SharedPreferencesHelper.getInstance(PingMeApplication.getApplication().getApplicationContext()).putPreference("install_failed", false);
			success = true;
		} else {	
			JSONObject json = new JSONObject();
			try {				
				JSONObject device = new JSONObject();	
				// initDeviceData runs only when no device id has been set yet.
				if (DeviceData.DEVICE_ID==null) CommonUtils.initDeviceData();
				device.put("id", DeviceData.DEVICE_ID);
				device.put("type", DeviceData.HANDSET);
				device.put("os", "Android");			
				device.put("version", DeviceData.VERSION_CODE);
				json.put("device", device);	
				
				CommonUtils.addAuth(json);
				
				String postData = json.toString();	

				Operation operation = new Operation();
				operation.postData = postData;
				operation.serviceUrl = "https://s.messenger.example/user/install";
				operation.requestProperties = new HashMap<String, String>();
				operation.requestProperties.put("Content-Type", "application/json");
				operation.isLogin = true;					
				NetworkConnection conn = new NetworkConnection();
				// If the task was cancelled before posting, success stays false and is returned.
				if (!isCancelled()) {				
					String result = conn.post(operation);
					
					if (result==null) {
						success = false;
					} else {
						JSONObject jsObj = new JSONObject(result);
						Object status = jsObj.get("status");
						// Only an Integer status of exactly 200 counts as success; a status sent
						// as text, or any other code, is a failure. A missing status key makes get
						// throw JSONException, which the catch below turns into false.
						if (status!=null&&((status instanceof Integer)&&((Integer)status)==200)) {
							success = true;
						} else {
							success = false;
						}
					}					
				}				
			} catch (Exception ex) {
				ex.printStackTrace();
				success = false;
			}
		}
		return success;
	}
		
	@Override
	protected void onPostExecute(Boolean result) {
		// The null check comes first because the Boolean is unboxed.
		if (result!=null&&result) {
			Logger.info(this, "inst ok");
			SharedPreferencesHelper.getInstance(PingMeApplication.getApplication().getApplicationContext()).putPreference("install_finished", true);
			SharedPreferencesHelper.getInstance(PingMeApplication.getApplication().getApplicationContext()).putPreference("install_failed", false);
		} else {
			Logger.info(this, "inst failed");
			// On failure install_finished is left as it was, and only install_failed is raised.
			SharedPreferencesHelper.getInstance(PingMeApplication.getApplication().getApplicationContext()).putPreference("install_failed", true);
		}	
	}	
	
	
	public synchronized static InstallAsyncTask getInstance(DBHelper databaseHelper, Context context) {		
		if (instance==null) {
			instance = new InstallAsyncTask(databaseHelper, context);			
		}
		return instance;
	}
	
	/**
	 * Unlike getInstance, this always builds a new task and executes it.
	 */
	public synchronized static void reSend(DBHelper databaseHelper, Context context) {		
		instance = new InstallAsyncTask(databaseHelper, context);
		instance.execute();						
	}
}
