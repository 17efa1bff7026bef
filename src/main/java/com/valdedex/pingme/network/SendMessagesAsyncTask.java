/*
 * Sends messages stored as not sent. It first uploads any media their containers reference to a
 * storage bucket through AWSAuthConnection, then posts each message's JSON to the push endpoint
 * and marks its MessageInfoItem SENT when the reply echoes its extMessageId. A message whose media
 * upload fails is held back for a later run. The mediaNotSent field carries that fact from
 * doInBackground to onPostExecute, which then posts message 32 after three seconds in addition to
 * the usual resultOk or resultBad. The result is true only when every fetched message was
 * confirmed and saved; onPostExecute also notifies the optional finish listener.
 */
package com.valdedex.pingme.network;

import android.app.Service;
import android.content.Context;
import android.os.Message;

import com.flurry.android.FlurryAgent;
import com.valdedex.pingme.CommonActivity;
import com.valdedex.pingme.PingMeService;
import com.valdedex.pingme.cache.CacheManager;
import com.valdedex.pingme.common.ContainerItem;
import com.valdedex.pingme.common.ContainerProperty;
import com.valdedex.pingme.common.MediaItem;
import com.valdedex.pingme.common.MessageInfoItem;
import com.valdedex.pingme.common.MessageItem;
import com.valdedex.pingme.network.a.s3.AWSAuthConnection;
import com.valdedex.pingme.network.utils.CustomAsyncTask;
import com.valdedex.pingme.network.utils.Operation;
import com.valdedex.pingme.utils.CommonUtils;
import com.valdedex.pingme.utils.DBHelper;
import com.valdedex.pingme.utils.DateHelper;
import com.valdedex.pingme.utils.Logger;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendMessagesAsyncTask extends CustomAsyncTask<Object, Integer, Boolean> {

    private DBHelper dbHelper;
    /**
     * Held weakly; a Service must be a PingMeService and any other context a CommonActivity,
     * because of the casts in onPostExecute.
     */
    private WeakReference<Context> contextRef;
    private int resultOk;
    private int resultBad;
    /**
     * Set in the media loop for the current message and cleared before the next one; the finally
     * block sets it again if any message in the run was held back, and onPostExecute reads it
     * afterwards.
     */
    private boolean mediaNotSent;
    private WeakReference<CommonActivity> finishListenerRef;

    public SendMessagesAsyncTask(DBHelper dbHelper, Context context, int resultOk, int resultBad) {
        super();
        this.dbHelper = dbHelper;
        this.contextRef = new WeakReference<Context>(context);
        this.resultOk = resultOk;
        this.resultBad = resultBad;
    }

    @Override
    protected Boolean doInBackground(Object... objects) {

        // extMessageIds already confirmed in this run; a later array entry with the same id is
        // skipped, so it is not posted twice.
        ArrayList<String> sentMessagesList = new ArrayList<String>();

        MessageItem[] messageItem = dbHelper.getNotSentMessages();
        // A null array means nothing is pending: the task returns true without any network use.
        if (messageItem == null) {
            return true;
        }
        // Storage credentials and the bucket name are read once per run and shared by every
        // upload.
        String key = CommonUtils.getFromKeyStore("key");
        String secret = CommonUtils.getFromKeyStore("skey");
        String bucket = CommonUtils.getFromKeyStore("bucket");


        Operation operation = new Operation();
        operation.serviceUrl = "https://api.messenger.example/v1/push";
        operation.requestProperties = new HashMap<String, String>();
        operation.requestProperties.put("Content-Type", "application/json");

        NetworkConnection connection = new NetworkConnection();
        // Records upload failure for the whole run, since mediaNotSent itself is cleared after
        // each message.
        boolean mediaFailedInRun = false;
        try {
            // Counts messages whose SENT state was saved; it is compared with the array length to
            // give the result.
            int validMessagesCount = 0;
            // Once any video upload succeeds this stays true, so this and every later message in
            // the run waits three seconds before posting.
            boolean videoAttached = false;
            if (!isCancelled()) {
                for (int i = 0, l = messageItem.length; i < l; i++) {
                    MessageItem item = messageItem[i];

                    if (item == null || sentMessagesList.contains(item.extMessageId)) {
                        continue;
                    }

                    // Each container contributes its main media property; image and video
                    // containers also add a preview, audio does not.
                    List<ContainerItem> containerItems = dbHelper.getContainerItemsWithMessageItemId(item._id);

                    // Created once per message and never cleared between containers, and the
                    // upload loop runs after each container, so earlier entries are visited again;
                    // those already marked uploaded are skipped there.
                    List<ContainerProperty> properties = null;

                    for (ContainerItem containerItem : containerItems) {
                        switch (containerItem.containerType) {
                            case ContainerItem.TYPE_IMAGE:
                                if (properties == null) {
                                    properties = new ArrayList<ContainerProperty>();
                                }
                                ContainerProperty image = containerItem.getProperty("image");
                                if (image != null) {
                                    properties.add(image);
                                }
                                addPreviewMedia(properties, containerItem);
                                break;
                            case ContainerItem.TYPE_VIDEO:
                                if (properties == null) {
                                    properties = new ArrayList<ContainerProperty>();
                                }
                                ContainerProperty video = containerItem.getProperty("video");
                                if (video != null) {
                                    properties.add(video);
                                }
                                addPreviewMedia(properties, containerItem);
                                break;
                            case ContainerItem.TYPE_AUDIO:
                                if (properties == null) {
                                    properties = new ArrayList<ContainerProperty>();
                                }
                                ContainerProperty audio = containerItem.getProperty("audio");
                                if (audio != null) {
                                    properties.add(audio);
                                }
                        }
                        // Nothing collected yet, for example a container of another type coming
                        // first, means there is nothing to upload.
                        if (properties == null || properties.size() == 0) {
                            continue;
                        }
                        for (ContainerProperty property : properties) {
                            MediaItem mediaItem = dbHelper.getMediaItemWithId(Long.toString(property.mediaItemId));
                            // Missing or already uploaded media is not sent again, so a retry
                            // uploads only what failed before.
                            if (mediaItem == null || mediaItem.uploaded) {
                                continue;
                            }
                            AWSAuthConnection conn = null;
                            try {
                                // The object key is creatorId/media/mediaId; for example, creator
                                // 12 and media abc give "12/media/abc".
                                String name = mediaItem.extCreatorId + "/media/" + mediaItem.extMediaId;
                                File file = new File(CacheManager.getMediaDir() + File.separator + mediaItem.extMediaId);
                                // Without its cached file the media cannot be sent: the record is
                                // deleted and the message is not held back for it.
                                if (!file.exists()) {
                                    mediaItem.delete();
                                    continue;
                                }
                                conn = new AWSAuthConnection(key, secret);
                                // Integer division keeps only the status class: 201 gives 2 and
                                // 403 gives 4, so any 2xx counts as uploaded.
                                int status = conn.put(bucket, name, file, new HashMap<>()) / 100;
                                if (status == 2) {
                                    String event = null;
                                    // Types 1, 2 and 3 each log their own analytics event; type 3
                                    // also sets videoAttached for the posting delay below.
                                    if (mediaItem.type == 1) {
                                        event = "[Conversation] Picture Sent";
                                    } else if (mediaItem.type == 2) {
                                        event = "[Conversation] Audio Sent";
                                    }else
                                        if (mediaItem.type == 3)
                                        {
                                            event = "[Conversation] Video Sent";
                                            videoAttached=true;
                                        }
                                    if (event != null) {
                                        FlurryAgent.onEvent(event);
                                    }

                                    // The uploaded flag is persisted so that later runs, and later
                                    // visits in this run, skip this file.
                                    mediaItem.uploaded = true;
                                    mediaItem.lastGetDate = DateHelper.getCurrentTimeStamp();
                                    mediaItem.insertOrUpdate();
                                } else {
                                    Logger.error(this, "Media upload error");
                                    // A failed upload does not stop the message's other uploads,
                                    // but the message will not be posted.
                                    mediaNotSent = true;
                                }
                            } catch (Throwable e) {
                                // Throwable is caught so that a failure of any kind only holds
                                // this message back instead of ending the run.
                                e.printStackTrace();
                                mediaNotSent = true;
                            }
                        }
                    }

                    // A message with a failed upload is skipped rather than sent without its
                    // media. The per-message flag is cleared for the next message, while the
                    // run-level flag remembers the failure; the skip also leaves
                    // validMessagesCount short, so the run returns false.
                    if (mediaNotSent) {
                        mediaNotSent = false;
                        mediaFailedInRun = true;
                        continue;
                    }
                    if (videoAttached)
                        Thread.sleep(3000);
                    // The message payload comes from MessageItem.getJson, and auth is added to it
                    // last.
                    JSONObject object = MessageItem.getJson(item, dbHelper);
                    CommonUtils.addAuth(object);
                    operation.postData = object.toString();
                    String response = connection.post(operation);
                    // A null response ends the run with false; messages after this one stay unsent
                    // until a later run.
                    if (response == null) {
                        return false;
                    } else {
                        // The analytics event is logged for any non-null response, before its
                        // content is checked.
                        FlurryAgent.onEvent("[Conversation] Message Sent");
                        try {
                            JSONArray responseJson = new JSONArray(response);
                            // Only JSONObject entries whose message_id equals this item's
                            // extMessageId confirm it; if none match, the message stays
                            // unconfirmed and the count falls short.
                            for (int j = 0, d = responseJson.length(); j < d; j++) {
                                if (!(responseJson.get(j) instanceof JSONObject)) {
                                    continue;
                                }
                                JSONObject answer = (JSONObject) responseJson.get(j);
                                if (answer.has("message_id") && answer.get("message_id").equals(item.extMessageId)) {
                                    MessageInfoItem infoItem = dbHelper.getMessageInfoForMessageItemId(item._id);
                                    // Added before the info lookup, so a message deleted meanwhile
                                    // is still treated as handled for the rest of this run.
                                    sentMessagesList.add(item.extMessageId);
                                    if (infoItem == null) {
                                        // Deleted while being sent: saving the item would bring it back.
                                        break;
                                    }
                                    infoItem.state = MessageInfoItem.SENT;
                                    // insertOrUpdate returning -1 is taken as a failed save, so
                                    // the message does not count toward success.
                                    if (infoItem.insertOrUpdate() != -1) {
                                        validMessagesCount++;
                                    }
                                    // When both fields are present, updated_at overrides
                                    // created_at; the chosen date is saved on the item and on its
                                    // info row. Both values are cast to String.
                                    if (answer.has("created_at") || answer.has("updated_at")) {
                                        String date = null;
                                        if (answer.has("created_at")) {
                                            date = (String) answer.get("created_at");
                                        }
                                        if (answer.has("updated_at")) {
                                            date = (String) answer.get("updated_at");
                                        }
                                        if (date == null) {
                                            date = DateHelper.getCurrentTimeStamp();
                                        }
                                        item.date = date;
                                        item.insertOrUpdate();
                                        if (infoItem != null) {
                                            infoItem.date = item.date;
                                            infoItem.insertOrUpdate();
                                        }
                                        // Scanning of the reply stops here only when a date was
                                        // applied; without dates the loop checks the remaining
                                        // entries.
                                        break;
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return false;
                        }
                    }
                }
            }
            // True only if every fetched message was confirmed and saved in this run; a held-back
            // message, a skipped duplicate or null entry, or a deleted message makes it false,
            // which leads to resultBad.
            return validMessagesCount == messageItem.length;
        } catch (Exception e) {
            // Any other exception, including an interrupt during the video delay, ends the run
            // with false.
            e.printStackTrace();
            return false;
        } finally {
            // Runs on every exit, early returns included: it calls MessageInfoItem.enableListeners
            // and restores mediaNotSent so onPostExecute can see a held-back upload.
            MessageInfoItem.enableListeners();
            if (mediaFailedInRun) {
                mediaNotSent = true;
            }
        }
    }

    /**
     * Appends the container's "preview" property when present; used for image and video
     * containers.
     */
    private void addPreviewMedia(List<ContainerProperty> properties, ContainerItem containerItem) {
        ContainerProperty preview = containerItem.getProperty("preview");
        if (preview != null) {
            properties.add(preview);
        }
    }

    /**
     * Kept weakly; it must be set before the task finishes for onPostExecute to see it.
     */
    public void setFinishListenerRef(CommonActivity finishListener) {
        this.finishListenerRef = new WeakReference<CommonActivity>(finishListener);
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {

            // The listener is told first, whatever the outcome.
            if (finishListenerRef != null && finishListenerRef.get() != null) {
                finishListenerRef.get().onOperationCompleted();
            }
            // On failure, resultBad is posted after 5000 ms; on success, resultOk is posted at
            // once with Boolean true as its obj.
            if (!aBoolean) {
                //notify failed
                if (contextRef != null && contextRef.get() != null) {
                    if (contextRef.get() instanceof Service) {
                        ((PingMeService) contextRef.get()).getHandler().sendEmptyMessageDelayed(resultBad, 5000);
                    } else {
                        ((CommonActivity) contextRef.get()).getHandler().sendEmptyMessageDelayed(resultBad, 5000);
                    }
                }
            } else {
                if (contextRef != null && contextRef.get() != null) {
                    Message message = Message.obtain();
                    message.what = resultOk;
                    message.obj = aBoolean;
                    //notify success
                    if (contextRef.get() instanceof Service) {
                        ((PingMeService) contextRef.get()).getHandler().sendMessage(message);
                    } else {
                        ((CommonActivity) contextRef.get()).getHandler().sendMessage(message);
                    }
                }
            }
            // Independently of the result, a held-back upload also posts message 32 after 3000 ms
            // to the same handler.
            if (mediaNotSent) {
                if (contextRef != null && contextRef.get() != null) {
                    if (contextRef.get() instanceof Service) {
                        ((PingMeService) contextRef.get()).getHandler().sendEmptyMessageDelayed(32, 3000);
                    } else {
                        ((CommonActivity) contextRef.get()).getHandler().sendEmptyMessageDelayed(32, 3000);
                    }
                }
            }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }
}
