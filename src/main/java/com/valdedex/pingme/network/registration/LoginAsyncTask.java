/*
 * Logs the stored main user in by posting its extUserId, device id, version, time zone offset and
 * push id. It tries up to three times, with a 50-second wait between attempts that checks for
 * cancellation. doInBackground returns the server's JSON on a 2xx status, an object with a
 * canceled key when cancelled before a post, or null when there is no main user or every attempt
 * failed. onPostExecute stores the tokens, keys and timeouts from the reply on a separate thread.
 * It then tells the handler the outcome: message 78 on success, or message 77 after a five-second
 * delay on failure.
 */
package com.valdedex.pingme.network.registration;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import com.google.android.c2dm.C2DMessaging;
import com.valdedex.pingme.PingMeApplication;
import com.valdedex.pingme.common.DeviceData;
import com.valdedex.pingme.common.MainUserItem;
import com.valdedex.pingme.network.NetworkConnection;
import com.valdedex.pingme.network.utils.CustomAsyncTask;
import com.valdedex.pingme.network.utils.Operation;
import com.valdedex.pingme.utils.CommonUtils;
import com.valdedex.pingme.utils.DBHelper;
import com.valdedex.pingme.utils.SharedPreferencesHelper;

import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginAsyncTask extends CustomAsyncTask<Object, Integer, JSONObject> {
	private DBHelper dbHelper;
	private Handler handler;
	/**
	 * Counts the attempts made so far. It is never reset, so one task instance makes at most three
	 * attempts in total.
	 */
	private int tryNum;
	
	
	public LoginAsyncTask(DBHelper dbHelper, Handler handler) {
		this.dbHelper = dbHelper;
		this.handler = handler;
	}
	
	protected JSONObject doInBackground(Object... arg0) {
		
		JSONObject httpResult = null;
		
		MainUserItem user = dbHelper.getCurrentMainUser();
		// With no main user, no request is made and null is returned.
		if (user!=null) {  	
			JSONObject json = new JSONObject();
			// Each pass is one attempt. A JSONException or a reply without a 2xx status both fall
			// through to the increment and the wait below.
			while (tryNum<3) {
				try {						
			    	// The same json object is reused across attempts, so each put overwrites the
			    	// value from the earlier pass.
			    	json.put("from", dbHelper.getCurrentMainUser().extUserId);					
					JSONObject device = new JSONObject();
					
					/*reset to regenerate device hash */
					DeviceData.HASH = null;
					
					// Runs on every attempt, because HASH was just cleared.
					CommonUtils.initDeviceData();  

					device.put("id", DeviceData.DEVICE_ID);		
					device.put("version", DeviceData.VERSION_CODE);
					Calendar c = Calendar.getInstance();						 
					// ZONE_OFFSET plus DST_OFFSET is in milliseconds, and dividing by 3,600,000
					// gives hours as a float. For example, 19,800,000 ms becomes 5.5 and
					// -18,000,000 ms becomes -5.0.
					float diff = (float)(c.get(Calendar.ZONE_OFFSET)+c.get(Calendar.DST_OFFSET))/(float)3600000;			
					device.put("tz", diff);
					// The push id held in DeviceData is preferred. Otherwise the C2DM registration
					// id is sent, but only when it is not blank, so the field may be absent.
					if (DeviceData.PUSH_ID!=null) {
						device.put("push_id", DeviceData.PUSH_ID);	
					} else {
						String pushId = C2DMessaging.getRegistrationId(
								PingMeApplication.getApplication().getApplicationContext());
						if (!(pushId==null||pushId.trim().equals(""))) {
							device.put("push_id", pushId);	
						}
					}					
					json.put("device", device);			
					
					CommonUtils.addAuth(json);					
					
					String postData = json.toString();
		
					Operation operation = new Operation();
					operation.postData = postData;
					operation.serviceUrl = "https://s.messenger.example/user/login";
					operation.requestProperties = new HashMap<String, String>();
					operation.requestProperties.put("Content-Type", "application/json");
					operation.isLogin = true;					
					NetworkConnection conn = new NetworkConnection();
					if (!isCancelled()) {				
						String result = conn.post(operation);				
						// A null response falls through to tryNum++ and the wait, so it uses up
						// one of the three attempts.
						if (result!=null) {
							JSONObject jsObj = new JSONObject(result);
							Object status = jsObj.get("status");
							// Any Integer status from 200 through 299 returns the whole reply at
							// once and ends the loop.
							if (status!=null&&((status instanceof Integer)&&((Integer)status)>=200&&((Integer)status)<300)) {
								return jsObj;
							}
						}
					} else {
						// Cancellation before a post is reported as an object with a canceled key
						// instead of null, so onPostExecute can tell it apart from a failed login.
						httpResult = new JSONObject();
						httpResult.put("canceled", true);							
						return httpResult;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				tryNum++;
				// Ten 5-second sleeps, 50 seconds in all. Cancellation is checked before each
				// sleep, so a cancelled task returns null within about five seconds.
				for (int i=0; i<10; i++) {
					if (isCancelled()) return null;
					SystemClock.sleep(5*1000);
				}
			}		
			// Reached after the third failed attempt.
			httpResult = null;
		}
		return httpResult;
	}
	
	protected void onPostExecute(final JSONObject result) {		
		if (result!=null) {
			final JSONObject resultObj = result;

			// A canceled result sends 78 here and then still goes through the parsing thread
			// below, which sends its own message.
			if (resultObj.has("canceled")) {
				handler.sendEmptyMessage(78);
			} 
					
			// Reading the reply and writing the key store and preferences run on a plain Thread
			// instead of the calling thread. The handler messages are the only way the outcome
			// reaches the caller.
			Thread readResultThread = new Thread() {
				public void run() {
					final Context context = PingMeApplication.getApplication().getApplicationContext();
					boolean fail = false;
					// The logged-in flag and login time are written before any field is parsed, so
					// they stay set even when parsing later fails.
					SharedPreferencesHelper.getInstance(context).putPreference("is_logged_in", true);
					SharedPreferencesHelper.getInstance(context).putPreference("login_time", System.currentTimeMillis());
					if (resultObj.has("fb_id")) {
						try {
							CommonUtils.saveToKeyStore("fb_id", (String)resultObj.get("fb_id"));
						} catch (JSONException e) {
							e.printStackTrace();
							fail = true;
						}
					}
					
					if (resultObj.has("clock_diff")) {
						try {
							Object clockDiff = resultObj.get("clock_diff");
							// clock_diff is stored as text whether it arrives as an Integer or a
							// Long; a value of any other type is skipped without setting fail.
							if (clockDiff instanceof Integer) {
								CommonUtils.saveToKeyStore("clock_diff", Integer.toString((Integer)clockDiff));
							} else {
								if (clockDiff instanceof Long) {
									CommonUtils.saveToKeyStore("clock_diff", Long.toString((Long)clockDiff));
								}
							}							
						} catch (JSONException e) {
							e.printStackTrace();
							fail = true;
						}
					}		
					
					if(resultObj.has("media")) {
						try {
							JSONObject jsonObj = (JSONObject)resultObj.get("media");
							if(jsonObj.has("skey")) {
								try {
									CommonUtils.saveToKeyStore("skey", (String)jsonObj.get("skey"));
								} catch (JSONException e) {
									e.printStackTrace();
									fail = true;
								}
							}
							if(jsonObj.has("key")) {
								try {
									CommonUtils.saveToKeyStore("key", (String)jsonObj.get("key"));
								} catch (JSONException e) {
									e.printStackTrace();
									fail = true;
								}
							}
							if(jsonObj.has("bucket")) {
								try {
									CommonUtils.saveToKeyStore("bucket", (String)jsonObj.get("bucket"));
								} catch (JSONException e) {
									e.printStackTrace();
									fail = true;
								}
							}						
						} catch (JSONException e) {
							e.printStackTrace();
							fail = true;
						}
					}	
					
					if(resultObj.has("auth")) {
						try {
							String key = (String)resultObj.get("auth");
							CommonUtils.saveToKeyStore("auth", key);
						} catch (JSONException e) {
							e.printStackTrace();
							fail = true;
						}
					}
					
					if(resultObj.has("timeout")) {
						try {
							JSONObject jsonObj = (JSONObject)resultObj.get("timeout");
							if(jsonObj.has("pong")) {
								try {
									// Server timeouts arrive in seconds and are stored in
									// milliseconds. pong 10 becomes 10000, and ping also gets 5000
									// added, so ping 30 becomes 35000.
									int pong = ((Integer)(jsonObj.get("pong")))*1000;
									SharedPreferencesHelper.getInstance(context).putPreference("pong", pong);
								} catch (JSONException e) {
									e.printStackTrace();
									fail = true;
								}
							}
							if(jsonObj.has("ping")) {
								try {
									int ping = ((Integer)(jsonObj.get("ping")))*1000+5000;
									SharedPreferencesHelper.getInstance(context).putPreference("ping", ping);
								} catch (JSONException e) {
									e.printStackTrace();
									fail = true;
								}
							}
							if(jsonObj.has("poll")) {
								try {
									int poll = ((Integer)(jsonObj.get("poll")))*1000;
									SharedPreferencesHelper.getInstance(context).putPreference("poll", poll);
								} catch (JSONException e) {
									e.printStackTrace();
									fail = true;
								}
							}							
						} catch (JSONException e) {
							e.printStackTrace();
							fail = true;
						}
					}
					
					// Any parse failure leads to message 77 after five seconds; otherwise message
					// 78 is sent at once.
					if (!fail) {
						handler.sendEmptyMessage(78);
					} else {
						handler.sendEmptyMessageDelayed(77, 5000);
					}										
				}
			};			
			readResultThread.start();
			
		} else {			
			// Null means there was no main user, all three attempts failed, or the task was
			// cancelled during a wait. All three cases schedule 77 after five seconds.
			handler.sendEmptyMessageDelayed(77, 5000);
		}
	}
}
