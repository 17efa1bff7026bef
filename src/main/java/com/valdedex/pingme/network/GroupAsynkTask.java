/*
 * Sends a group command for the given members and group id to the push service and reports
 * creation or failure to the map screen. The to list holds every member's external id followed by
 * the current user's; the reply array is handed to JsonEventHelper and scanned for a group entry
 * with an error status.
 */
package com.valdedex.pingme.network;

import android.content.Context;
import android.os.Message;

import com.valdedex.pingme.PingMeMapActivity;
import com.valdedex.pingme.common.MainUserItem;
import com.valdedex.pingme.common.UserItem;
import com.valdedex.pingme.common.json.NetworkCommandJson;
import com.valdedex.pingme.network.utils.CustomAsyncTask;
import com.valdedex.pingme.network.utils.JsonEventHelper;
import com.valdedex.pingme.network.utils.Operation;
import com.valdedex.pingme.utils.CommonUtils;
import com.valdedex.pingme.utils.DBHelper;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupAsynkTask extends CustomAsyncTask<Object, Void, Boolean> {

	/**
	 * Set on the background thread and sent by onPostExecute as the success message payload.
	 */
	private String name;
	private DBHelper dbHelper;
	private WeakReference<Context> contextRef;
	
	public GroupAsynkTask(Context _context, DBHelper _dbHelper) {
		dbHelper = _dbHelper;
		contextRef = new WeakReference<Context>(_context);
	}

	@Override
	protected Boolean doInBackground(Object... params) {
		if (params == null){
			return false;
		}
		
		// params must be group name, List of UserItem members and group id, in that order.
		String groupId = (String) params[2];
		List<UserItem> items = (List<UserItem>) params [1];
		
		String groupName = (String) params[0];
		name = groupName;
		
		MainUserItem mainUserItem = dbHelper.getCurrentMainUser();
		
		try {
			
			NetworkCommandJson messageJson = new NetworkCommandJson("group", mainUserItem.extUserId);
			
			JSONArray array = new JSONArray();
			for (UserItem item : items){
				array.put(item.extUserId);
			}
			// The creator goes last: members 11 and 12 with current user 5 give to [11, 12, 5].
			array.put(mainUserItem.extUserId);
			
			messageJson.put("to", array);
			
			messageJson.put("group_id", groupId);
			
			JSONObject permissionsObject = new JSONObject();
			permissionsObject.put("name", groupName);
			
			messageJson.put("group", permissionsObject);
			
			Operation operation = new Operation();
			operation.serviceUrl = "https://push.service.example/v1/push";
			operation.requestProperties = new HashMap<>();
			operation.requestProperties.put("Content-Type", "application/json");
			
			if (isCancelled()){
				return false;
			}
			
			NetworkConnection networkConnection = new NetworkConnection();
			
			CommonUtils.addAuth(messageJson);
			operation.postData = messageJson.toString();
			String result = networkConnection.post(operation);
			
			if (result == null){
				return false;
			}
					
			// The reply must be a JSON array; an object or other text raises JSONException and the
			// task fails.
			JSONArray json = new JSONArray(result);
			if (json.length() != 0){
				// Events are passed on only while the starting context is still alive.
				if (contextRef != null && contextRef.get() != null){
					JsonEventHelper.getInstance().addJsonArray(json);
				}
				for (int i = 0, l = json.length(); i<l; i++){
					if ( json.get(i) instanceof JSONObject) {
						JSONObject object = (JSONObject) json.get(i);
						if (object.has("proc") && object.get("proc").equals("group")){
							if (object.has("status")){
								Object statusObject = object.get("status");
								// Only an integer status is checked: 404 fails the task, while
								// 200, a string status or an entry with another proc is ignored,
								// and an empty array counts as success.
								if (statusObject instanceof Integer){
									Integer statusInt = (Integer) statusObject;
									if (statusInt.intValue() >= 400){
										return false;
									}
								}
							}
						}
					}
		        }
			}
		} catch (JSONException e) {
			
			e.printStackTrace();
			return false;
		} catch (Exception ex){
			ex.printStackTrace();
			return false;
		}
		return true;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		// Both branches send only to PingMeMapActivity, 34 with the group name on success and 35
		// on failure; a collected or other context gets nothing.
		if (result){
			if (contextRef != null && contextRef.get() != null){
				if (contextRef.get() instanceof PingMeMapActivity){
					// group created
					Message msg = Message.obtain();
					msg.what = 34;
					msg.obj = name;
					((PingMeMapActivity) contextRef.get()).getHandler().sendMessage(msg);
				}
			}
		} else {
			if (contextRef != null && contextRef.get() != null){
				if (contextRef.get() instanceof PingMeMapActivity){
					// group creation failed
					((PingMeMapActivity) contextRef.get()).getHandler().sendEmptyMessage(35);
				}
			}
		}
	}
	
}
