/*
 * Submits an activation code with the device id. When the server confirms it, the returned seq
 * number is stored as the main user's extUserId. doInBackground maps the reply to a result code,
 * using its own post method, which retries up to 30 times with growing delays. onPostExecute turns
 * the code into a handler message: 22 for success, 23 when the code was not verified, and 21 for
 * the other codes.
 */
package com.valdedex.pingme.network.registration;

import com.valdedex.pingme.CommonActivity;
import com.valdedex.pingme.common.DeviceData;
import com.valdedex.pingme.common.MainUserItem;
import com.valdedex.pingme.network.utils.CustomAsyncTask;
import com.valdedex.pingme.network.utils.FlushedInputStream;
import com.valdedex.pingme.network.utils.Operation;
import com.valdedex.pingme.utils.CommonUtils;
import com.valdedex.pingme.utils.DBHelper;
import com.valdedex.pingme.utils.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class VerifyRegistrationAsyncTask extends CustomAsyncTask<Integer, Integer, Integer>{
	/**
	 * Result codes passed from doInBackground to onPostExecute. onPostExecute maps four of them to
	 * the same message, 21.
	 */
	private static final int BAD_CONNECTION = 1;
	private static final int BAD_REQUEST = 2;
	private static final int BAD_RESULT = 3;
	private static final int NOT_VERIFIED = 4;
	private static final int BAD_SEQ = 5;
	private static final int REQUEST_OK = 6;
	
	private WeakReference<CommonActivity> contextRef;
	private DBHelper dbHelper;
	
	public VerifyRegistrationAsyncTask(DBHelper dbHelper, CommonActivity context) {
		this.dbHelper = dbHelper;
		this.contextRef = new WeakReference<CommonActivity>(context);
	}
	
	protected Integer doInBackground(Integer... arg0) {
		JSONObject json = new JSONObject();
		try {			
			// The activation code is the first argument, so execute must be given at least one
			// Integer.
			json.put("activation_code", arg0[0]);
			JSONObject device = new JSONObject();
			if (DeviceData.DEVICE_ID==null) CommonUtils.initDeviceData();
			device.put("id", DeviceData.DEVICE_ID);
			json.put("device", device);			
			CommonUtils.addAuth(json);				
			String postData = json.toString();	
			Operation operation = new Operation();
			operation.postData = postData;
			operation.serviceUrl = "https://s.messenger.example/user/verify";
			operation.requestProperties = new HashMap<String, String>();
			operation.requestProperties.put("Content-Type", "application/json");			
			if (!isCancelled()) {	
				String result = post(operation);							
				// post returns null after 30 attempts without a body, or after an interrupt. Both
				// count as a connection failure.
				if (result==null||result.equals("")) {
					return BAD_CONNECTION;
				} else {
					JSONObject jsObj = new JSONObject(result);	
					if (!jsObj.has("status")) return NOT_VERIFIED;
					Object status = jsObj.get("status");
					// A status that is not an Integer passes this check; only an Integer other
					// than 200 is rejected here.
					if (status instanceof Integer&&((Integer)status)!=200) {
						return NOT_VERIFIED;
					}	
					if (!jsObj.has("verified")) return NOT_VERIFIED;
					Object verified = jsObj.get("verified");
					// Success needs verified to be Boolean true and seq to be an Integer. A
					// verified reply with seq of another type gives BAD_SEQ, while a missing seq
					// key throws JSONException and ends as BAD_CONNECTION.
					if (verified!=null&&verified instanceof Boolean) {
						if ((Boolean)verified) {
							Object serialNum = jsObj.get("seq");
							if (serialNum!=null&&serialNum instanceof Integer) {
								// A main user row must already exist. The seq becomes its
								// extUserId, and InstallAsyncTask treats a value above zero as
								// already registered.
								MainUserItem mainUser = dbHelper.getCurrentMainUser();
								mainUser.extUserId = (Integer)serialNum;
								mainUser.insertOrUpdate();
								if (dbHelper!=null) dbHelper.setMainUserItemChanged();
								return REQUEST_OK;
							} else {
								return BAD_SEQ;
							}														
						} else {
							return NOT_VERIFIED;
						}
					} else {
						return NOT_VERIFIED;
					}					
				}
			} else {				
				return BAD_CONNECTION;		
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return BAD_CONNECTION;
		}		
	}
	
	private String post(Operation operation) {
		String url = operation.serviceUrl;
		String postData = operation.postData;
		Map<String, String> properties = operation.requestProperties;

        StringBuilder s = null;
        // Up to 30 attempts. The pause before attempt i is 1 s for i from 1 to 9, 2 s for 10 to
        // 19, and 3 s for 20 to 29, so the pauses add up to 9+20+30 = 59 s plus request time.
        for (int i=0; i<30; i++) {
        	if (i>0) { 
        		try {
					if (i<10) Thread.sleep(1000);
					else {
						if (i<20) Thread.sleep(2000);
						else Thread.sleep(3000);
					}
				} catch (InterruptedException e) {				
					e.printStackTrace();
					// The interrupt status is restored before giving up, so the calling thread can
					// still see it.
					Thread.currentThread().interrupt();
					return null;
				}
        	}
        	// A new builder and client are made for each attempt. The finally block below shuts
        	// that client's connection manager down every time.
        	s = new StringBuilder();
	        HttpClient client = new DefaultHttpClient();
	        HttpPost httpPost = new HttpPost(url);	
	        try {	        			        			        	
	        	if (properties!=null) {
		        	Set<Map.Entry<String, String>> entrySet = properties.entrySet();
		        	for (Map.Entry<String, String> pairs:entrySet) {
		        		httpPost.setHeader(pairs.getKey(), pairs.getValue());
		        	}
	        	}	        	
	        	StringEntity params = null;
	        	try {
	        		params = new StringEntity(postData, HTTP.UTF_8);
	        	} catch (UnsupportedEncodingException e) {
	        		params = new StringEntity(postData);
	        	}	        		        	            
	            httpPost.setEntity(params);
	            HttpResponse rp = client.execute(httpPost);	            	            
	            // A missing response or body skips to the next attempt. The finally block still
	            // runs and shuts the client down.
	            if (rp==null) continue;
	            	            
	            HttpEntity entity = rp.getEntity();	          
	            
	            if (entity==null) continue;
	            
	            BufferedReader rd = new BufferedReader(new InputStreamReader(new FlushedInputStream(entity.getContent())));           
	            String line;        	            
	            try {
	            	while ((line=rd.readLine())!=null) {        		 
	            		// Lines are joined again with a newline after each one.
	            		s.append(line).append("\n");
	            	}
	            } catch (IOException ex) {
	            	Logger.error(this, ""+ex.getMessage());
	            	continue;
	            } finally {
	            	if (rd!=null) rd.close();
	            	entity.consumeContent();
	            }
	        } catch (IOException ex) {
	        	Logger.error(this, ""+ex.getMessage());
	        	continue;
	        } catch (Exception ex) {
	        	Logger.error(this, ""+ex.getMessage());
	        	continue;
	        } finally {
	        	if (client!=null&&client.getConnectionManager()!=null)client.getConnectionManager().shutdown();
	        }
	        // Any non-empty body is returned at once, whatever its HTTP status code. Success is
	        // judged only from the JSON.
	        if (s!=null&&!s.toString().equals("")) {
	        	return s.toString();
	        }
        }
        // Reached after 30 attempts. If the last attempt read part of a body before an
        // IOException, that part is still returned; otherwise null is returned.
        if (s!=null&&!s.toString().equals("")) {
        	return s.toString();
        } else return null;
	}

	@Override
	protected void onPostExecute(Integer result) {
		// Unboxed directly; doInBackground returns only the constants above.
		switch (result) {
		case BAD_CONNECTION:
			if (contextRef!=null&&contextRef.get() != null) {
				contextRef.get().getHandler().sendEmptyMessage(21);
			}
			break;
		case BAD_REQUEST:
			if (contextRef!=null&&contextRef.get() != null) {
				contextRef.get().getHandler().sendEmptyMessage(21);
			}
			break;
		case BAD_RESULT:
			if (contextRef!=null&&contextRef.get() != null) {
				contextRef.get().getHandler().sendEmptyMessage(21);
			}
			break;
		case BAD_SEQ:
			if (contextRef!=null&&contextRef.get() != null) {
				contextRef.get().getHandler().sendEmptyMessage(21);
			}
			break;
		case NOT_VERIFIED:
			if (contextRef!=null&&contextRef.get() != null) {
				contextRef.get().getHandler().sendEmptyMessage(23);
			}
			break;
		case REQUEST_OK:
			if (contextRef!=null&&contextRef.get() != null) {
				contextRef.get().getHandler().sendEmptyMessage(22);
			}
			break;
		default:
			break;
		}
			
	}
}
