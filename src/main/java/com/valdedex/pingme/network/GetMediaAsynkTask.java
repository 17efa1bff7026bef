/*
 * Fetches server-converted video and thumbnail details for one message's video container, stores
 * them as container properties and reports success or failure to the current screen's handler.
 * executeForMessage starts a task for a message id only when no unfinished, uncancelled one is
 * stored for it. doInBackground first tries to finish from data already present, on the container
 * itself or in a pending VideoManager event, then skips videos marked no_preview, and otherwise
 * asks the server up to three times. URLs in the reply are parsed as S3 object addresses into
 * MediaItem rows.
 */
package com.valdedex.pingme.network;

import android.content.Context;

import com.valdedex.pingme.CommonActivity;
import com.valdedex.pingme.PingMeApplication;
import com.valdedex.pingme.PingMeMapActivity;
import com.valdedex.pingme.VideoManager;
import com.valdedex.pingme.common.ContainerItem;
import com.valdedex.pingme.common.ContainerProperty;
import com.valdedex.pingme.common.MainUserItem;
import com.valdedex.pingme.common.MediaItem;
import com.valdedex.pingme.common.MessageItem;
import com.valdedex.pingme.common.json.NetworkCommandJson;
import com.valdedex.pingme.network.utils.CustomAsyncTask;
import com.valdedex.pingme.network.utils.Operation;
import com.valdedex.pingme.utils.CommonUtils;
import com.valdedex.pingme.utils.DBHelper;
import com.valdedex.pingme.utils.DateHelper;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMediaAsynkTask extends CustomAsyncTask<Long, Void, Boolean> {

	/**
	 * Last task started for each message id; read and written only inside the static synchronized
	 * executeForMessage.
	 */
	private static Map<Long, GetMediaAsynkTask> mediaTasks = new HashMap<Long, GetMediaAsynkTask>();
	private DBHelper dbHelper;
	/**
	 * Weak so a running task does not keep a closed activity alive; setContext may replace it
	 * while the task runs.
	 */
	private WeakReference<Context> contextRef;
	
	public GetMediaAsynkTask(Context _context, DBHelper _dbHelper) {
		dbHelper = _dbHelper;
		contextRef = new WeakReference<Context>(_context);
	}
	
	/**
	 * Synchronized on the task, as onPostExecute is, so a context swap cannot interleave with the
	 * handler lookup.
	 */
	private synchronized void setContext(Context context){
		contextRef = new WeakReference<Context>(context);
	}

	@Override
	protected Boolean doInBackground(Long... params) {
		// A missing id counts as success, so the UI gets the success message with nothing done.
		if (params == null || params[0] == null){
			return true;
		}
		
		MessageItem msgItem = dbHelper.getMessageItemWithId(params[0]);
		if (msgItem == null){
			return false;
		}
		
		// container type 5 holds the video
		ContainerItem containerItem = msgItem.getContainerWithType(ContainerItem.TYPE_VIDEO);
		if (containerItem == null){
			return false;
		}
		
		ContainerProperty containerProperty = containerItem.getProperty("video");
		if (containerProperty == null || containerProperty.value == null){
			return false;
		}
		
		// With the container passed as its own event this only checks that converted_video,
		// converted_preview and id are all present; nothing is copied or saved.
		if (checkProperties(msgItem, containerItem, containerItem)){
			return true;
		}
		
		// A VideoManager event keyed by the video property's value may already carry the converted
		// properties; when all three are there they are moved onto this container and the event is
		// dropped.
		ContainerItem event = VideoManager.getEvent(containerProperty.value);
		if (event != null){
			if (checkProperties(msgItem, containerItem, event)){
				VideoManager.removeEvent(containerProperty.value);
				return true;
			}
		}
		
		ContainerProperty noPreviewProperty = containerItem.getProperty("no_preview");
		if (noPreviewProperty != null){
			return true;
		}
		
		MainUserItem mainUserItem = dbHelper.getCurrentMainUser();
		
		// Up to three attempts: a null reply sleeps one second before retrying, a parse or other
		// exception retries at once, and only a fully handled reply returns true.
		for (int i = 0; i < 3; i++ ){
			try {
				try {
					NetworkCommandJson messageJson = new NetworkCommandJson("get_media", mainUserItem.extUserId);
					messageJson.put("type", "video");
					JSONObject jsonPropertiesObject = new JSONObject();
					jsonPropertiesObject.put("id", containerProperty.value);
					
					messageJson.put("video", jsonPropertiesObject);
					
					Operation operation = new Operation();
					operation.serviceUrl = "https://push.service.example/v1/push";
					operation.requestProperties = new HashMap<>();
					operation.requestProperties.put("Content-Type", "application/json");
					
					// Checked once per attempt before the post; cancelling during the post or the
					// sleep does not stop that attempt.
					if (isCancelled()){
						return false;
					}
					
					NetworkConnection networkConnection = new NetworkConnection();
					
					CommonUtils.addAuth(messageJson);
					operation.postData = messageJson.toString();
					String result = networkConnection.post(operation);
					
					System.out.println("GET MEDIA");
					if (result == null){
						Thread.sleep(1000);
						continue;
					}
					JSONArray json = null;
					// The reply may be an array, whose first element is used, or a single object;
					// an empty array falls through to parsing the text as an object, which throws
					// and uses up an attempt.
					if (result.startsWith("[")){
						json = new JSONArray(result);
					}
					
					JSONObject object = null;
					if (json == null || json.length() == 0 ){
						object = new JSONObject(result);
			        } else {
			            object = (JSONObject) json.get(0);
			        }
					
					if (object.has("video")){
						JSONObject videoObject = (JSONObject) object.get("video");
						if (videoObject.has("id")){
							// A non-string id or url raises ClassCastException, which the outer
							// handler treats as a failed attempt.
							String value = (String) videoObject.get("id");
							ContainerProperty cp = new ContainerProperty(dbHelper);
							cp.key = "id";
							cp.value = value;
							cp.insertOrUpdate();
							containerItem.addContainerProperty(cp);
						}
						if (videoObject.has("url")){
							String value = (String) videoObject.get("url");
							// 3 and 4 are the type codes passed for video and thumbnail; when the
							// url is not an S3 address no MediaItem is made and the property is
							// skipped.
							MediaItem videoMedia = createMediaFile(mainUserItem, value, 3);
							if (videoMedia != null){
								ContainerProperty convertedVideoPropery = new ContainerProperty(dbHelper);
								convertedVideoPropery.key = "converted_video";
								convertedVideoPropery.value = value;
								convertedVideoPropery.mediaItemId = videoMedia._id;
								convertedVideoPropery.insertOrUpdate();
								containerItem.addContainerProperty(convertedVideoPropery);
							}
						}
					}
					
					if (object.has("thumbnail")){
						JSONObject videoObject = (JSONObject) object.get("thumbnail");
						if (videoObject.has("url")){
							String value = (String) videoObject.get("url");
							MediaItem thumbnailMedia = createMediaFile(mainUserItem, value, 4);
							if (thumbnailMedia != null){
								ContainerProperty convertedVideoPropery = new ContainerProperty(dbHelper);
								convertedVideoPropery.key = "converted_preview";
								convertedVideoPropery.value = value;
								convertedVideoPropery.mediaItemId = thumbnailMedia._id;
								convertedVideoPropery.insertOrUpdate();
								containerItem.addContainerProperty(convertedVideoPropery);
							}
						}
					}
					
					// The container is tied to the message and saved before the message itself is
					// saved.
					containerItem.messageItemId = msgItem._id;
	    			containerItem.insertOrUpdate();
	    			msgItem.insertOrUpdate();
					return true;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} catch (Exception ex){
				ex.printStackTrace();
			}
		}
		
		return false;
	}
	
	/**
	 * Succeeds only when event holds converted_video, converted_preview and id, checked in that
	 * order. If event is another container, each property found is re-pointed at containerItem as
	 * the check goes on, so one found before a missing one stays attached even though false is
	 * returned; the message is saved only once all three are found.
	 */
	private boolean checkProperties(MessageItem msgItem, ContainerItem containerItem, ContainerItem event){
		ContainerProperty cp = event.getProperty("converted_video");
		if (cp != null){
			if (containerItem != event){
				cp.containerItemId = containerItem._id;
				containerItem.addContainerProperty(cp);
			}

			cp = event.getProperty("converted_preview");
			if (cp != null){
				if (containerItem != event){
					cp.containerItemId = containerItem._id;
					containerItem.addContainerProperty(cp);
				}

				cp = event.getProperty("id");
				if (cp != null){
					if (containerItem != event){
						cp.containerItemId = containerItem._id;
						containerItem.addContainerProperty(cp);
			    		containerItem.messageItemId = msgItem._id;
			    		msgItem.insertOrUpdate();
					}
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Splits an S3 URL into bucket and object key, accepting both path style and bucket-subdomain
	 * style, and returns null when the URL lacks s3.amazonaws.com/.
	 */
	public static MediaItem getInfoFromURL(String url, int type){
        int index1 = url.indexOf("s3.amazonaws.com/");
		if (index1 == -1){
			return null;
		}
		
		String bucketId = null;
		String mediaId = null;
		int i = url.indexOf("//");
		if (i+2 == index1){
	        int index2 = url.indexOf("/", index1 + "s3.amazonaws.com/".length());
			bucketId = url.substring(index1 + "s3.amazonaws.com/".length(), index2);
			mediaId = url.substring(index2 + 1);
		} else {
			mediaId = url.substring(index1 + "s3.amazonaws.com/".length());
			bucketId = url.substring(i+2, index1 - 1);
		}
		
		MediaItem mediaItem = null;
		if (bucketId != null && mediaId != null){
			mediaItem = fillMediaInfoFromKey(bucketId, mediaId);
		} 
		return mediaItem;
	}
	
	/**
	 * Expects a key shaped userId/media/mediaId, so 12/media/x gives creator 12 and media id x. A
	 * key without /media/ or with user id 0 yields null, and a non-numeric user part makes
	 * parseLong throw NumberFormatException.
	 */
	public static MediaItem fillMediaInfoFromKey(String bucket, String mediaKey ){
		MediaItem mediaItem = null;
		
		String extUserIdStr = "";
		String extMediaId = "";
		
		long extUserId = 0L;
		
		int mediaExtIndex = mediaKey.indexOf("/media/");
		
		if (mediaExtIndex != -1){
			extUserIdStr = mediaKey.substring(0, mediaExtIndex).trim();
			extMediaId = mediaKey.substring(mediaExtIndex + "/media/".length());
		}

		
		if ((extUserIdStr != null) && (extUserIdStr.length() > 0)){
			extUserId = Long.parseLong(extUserIdStr);
		}
		
		if ((extUserId != 0) && (extMediaId != null)){

			DBHelper dbHelper = PingMeApplication.getApplication().getDBHelper();
			
			// An existing row with the same external media id is returned as is; only a new one is
			// filled and saved.
			mediaItem = dbHelper.getMediaItemWithExtMediaId(extMediaId);
			if (mediaItem == null){
				mediaItem = new MediaItem(dbHelper);
				mediaItem.extBucketId = bucket;
				mediaItem.extMediaId = extMediaId;
	
				mediaItem.lastGetDate = DateHelper.getCurrentTimeStamp();
				
				mediaItem.extCreatorId = extUserId;
				
				// New rows describe media that exists on the server but has not been downloaded.
				mediaItem.loaded = false;
				mediaItem.uploaded = true;
				
				MainUserItem mainUserItem = dbHelper.getCurrentMainUser();
				mediaItem.mainUserItemId = mainUserItem._id;
				
				mediaItem.insertOrUpdate();
			}
		}
		
		return mediaItem;
		
	}
	
	/**
	 * Delegates straight to getInfoFromURL.
	 */
	public static MediaItem createMediaFile(MainUserItem mainUserItem, String url, int type){
		return getInfoFromURL(url, type);
	}
	
	@Override
	protected synchronized void onPostExecute(Boolean result) {
		if (contextRef != null && contextRef.get() != null){
			Context context = contextRef.get();
			// A null result counts as failure: 103 is sent on failure and 102 on success to
			// whichever of the two activity types the context is, and nothing is sent if the
			// context was collected or is another type.
			if (result == null || !result){
				if (context instanceof PingMeMapActivity) {
					((PingMeMapActivity) context).getHandler().sendEmptyMessage(103);
				} else if (context instanceof CommonActivity) {
					((CommonActivity) context).getHandler().sendEmptyMessage(103);
				}
			} else {
				if (context instanceof PingMeMapActivity) {
					((PingMeMapActivity) context).getHandler().sendEmptyMessage(102);
				} else if (context instanceof CommonActivity) {
					((CommonActivity) context).getHandler().sendEmptyMessage(102);
				}
			}
		}
	}

	/**
	 * Replaces the map entry with a new task when none is stored for the id or the stored one is
	 * cancelled or finished; otherwise the pending or running task keeps going and only reports to
	 * the new context. Being static synchronized, two calls for one id cannot both start tasks.
	 */
	public static synchronized void executeForMessage(Context context, long id){
		GetMediaAsynkTask asynkTask = mediaTasks.get(id);
		
		if (asynkTask == null || asynkTask.isCancelled() || asynkTask.getStatus() == Status.FINISHED){
			asynkTask = new GetMediaAsynkTask(context, PingMeApplication.getApplication().getDBHelper());
			asynkTask.execute(id);
			mediaTasks.put(id, asynkTask);
		} else {
			if (asynkTask != null && asynkTask.getStatus() != Status.FINISHED){
	    		asynkTask.setContext(context);
			}
		}
	}
	
}
