/*
 * Sends a phone-number signup request built from the stored registration info and device data, and
 * reports the outcome to the activity's handler. doInBackground returns true for an Integer status
 * from 200 through 399. It returns false for any other status, a null reply, cancellation or a
 * JSON error. Along the way it saves any answer_phone value from the reply as the support_phone
 * preference. onPostExecute sends message 19 for true or 20 for false, but only while the activity
 * is still reachable.
 */
package com.valdedex.pingme.network.registration;

import com.valdedex.pingme.CommonActivity;
import com.valdedex.pingme.PingMeApplication;
import com.valdedex.pingme.common.DeviceData;
import com.valdedex.pingme.common.MainUserRegistrationInfoItem;
import com.valdedex.pingme.network.NetworkConnection;
import com.valdedex.pingme.network.utils.CustomAsyncTask;
import com.valdedex.pingme.network.utils.Operation;
import com.valdedex.pingme.utils.CommonUtils;
import com.valdedex.pingme.utils.DBHelper;
import com.valdedex.pingme.utils.SharedPreferencesHelper;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SignupAsyncTask extends CustomAsyncTask<Object, Integer, Boolean>{	
	/**
	 * Held weakly so a pending task does not keep the activity alive. The message is skipped once
	 * the activity has been collected.
	 */
	private WeakReference<CommonActivity> contextRef;
	private DBHelper dbHelper;
	
	public SignupAsyncTask(DBHelper dbHelper, CommonActivity context) {
		this.dbHelper = dbHelper;
		this.contextRef = new WeakReference<CommonActivity>(context);
	}
	
	@Override
	protected Boolean doInBackground(Object... arg0) {
		Boolean success = false;
		// getCurrentRegistrationInfo must return a non-null item, because its fields are read
		// below without a check.
		MainUserRegistrationInfoItem user = dbHelper.getCurrentRegistrationInfo();				
		JSONObject json = new JSONObject();
		try {			

			json.put("signup_type", "phone");
			json.put("country", user.countryCode);
			JSONObject phone = new JSONObject();
			phone.put("number", user.phoneCode+user.phoneNumber);
			// cc repeats the calling code on its own, as a string.
			phone.put("cc", Integer.toString(user.phoneCode));
			json.put("phone", phone);			
			JSONObject device = new JSONObject();	
			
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
			operation.serviceUrl = "https://s.messenger.example/user/signup";
			operation.requestProperties = new HashMap<String, String>();
			operation.requestProperties.put("Content-Type", "application/json");
			operation.isLogin = true;				
			NetworkConnection conn = new NetworkConnection();
			if (!isCancelled()) {				
				String result = conn.post(operation);				
				if (result==null) {
					success = false;
				} else {
					JSONObject jsObj = new JSONObject(result);					
					Object status = jsObj.get("status");
					// answer_phone is saved before the status is checked, so it is kept even when
					// signup fails.
					if (jsObj.has("answer_phone")) {
						String supportPhone = jsObj.getString("answer_phone");
						SharedPreferencesHelper.getInstance(PingMeApplication
								.getApplication().getApplicationContext())
								.putPreference("support_phone", supportPhone);
					}
					// 3xx statuses also count as success here, a wider range than the 2xx used by
					// login.
					if (status!=null&&((status instanceof Integer)&&((Integer)status)>=200&&((Integer)status)<400)) {
						success = true;
					} else {
						success = false;
					}
				}
			} else {				
				success = false;		
			}
		} catch (JSONException e) {
			e.printStackTrace();
			success = false;
		}		
		return success;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// Unboxed directly; doInBackground returns only the non-null Boolean built above.
		if (result) {
			if (contextRef!=null&&contextRef.get() != null) {
				contextRef.get().getHandler().sendEmptyMessage(19);
			}
		} else {
			if (contextRef!=null&&contextRef.get() != null) {
				contextRef.get().getHandler().sendEmptyMessage(20);
			}
		}
	}
}
