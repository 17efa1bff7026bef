/*
 * Sends message threads that are stored locally as not yet sent to the push endpoint, as one JSON
 * "group" command per thread, and reports the outcome to the caller's handler. doInBackground
 * reads the pending threads from DBHelper and builds each recipient list from the thread's users
 * plus the main user. It adds avatar and name under "group" when present, signs the command with
 * CommonUtils.addAuth and posts it; an empty JSON array in reply marks the thread THREAD_SENT.
 * onPostExecute then calls the optional finish listener and posts resultOk at once, or resultBad
 * after five seconds, to the handler of the Service or CommonActivity held in contextRef.
 */
package com.valdedex.pingme.network;

import android.app.Service;
import android.content.Context;
import android.os.Message;

import com.valdedex.pingme.CommonActivity;
import com.valdedex.pingme.PingMeService;
import com.valdedex.pingme.common.AvatarItem;
import com.valdedex.pingme.common.MainUserItem;
import com.valdedex.pingme.common.MessageThreadItem;
import com.valdedex.pingme.common.UserItem;
import com.valdedex.pingme.common.json.NetworkCommandJson;
import com.valdedex.pingme.network.utils.CustomAsyncTask;
import com.valdedex.pingme.network.utils.Operation;
import com.valdedex.pingme.utils.CommonUtils;
import com.valdedex.pingme.utils.DBHelper;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendMessageThreadsAsyncTask extends CustomAsyncTask<Object, Integer, Boolean> {

    private DBHelper dbHelper;
    /**
     * Held weakly so the task does not keep an Activity or Service alive; once it has been
     * collected, onPostExecute skips notification. Because of the casts below, a Service here must
     * be a PingMeService and any other context must be a CommonActivity.
     */
    private WeakReference<Context> contextRef;
    /**
     * resultOk and resultBad are message "what" codes chosen by the caller and sent back to it
     * through its handler.
     */
    private int resultOk;
    private int resultBad;
    /**
     * Optional; stays null unless setFinishListenerRef is called, and onPostExecute then skips the
     * callback.
     */
    private WeakReference<CommonActivity> finishListenerRef;

    public SendMessageThreadsAsyncTask(DBHelper dbHelper, Context context, int resultOk, int resultBad) {
        super();
        this.dbHelper = dbHelper;
        this.contextRef = new WeakReference<Context>(context);
        this.resultOk = resultOk;
        this.resultBad = resultBad;
    }

    @Override
    protected Boolean doInBackground(Object... objects) {
        // A null array means nothing is pending, so the task returns true and the caller gets
        // resultOk without any network call.
        MessageThreadItem[] messageThreadArray = dbHelper.getMessageThreadsWithMessagesAndNotSent();
        if (messageThreadArray == null) {
            return true;
        }
        // One Operation and one connection are reused for every thread; only postData changes per
        // iteration.
        Operation operation = new Operation();
        operation.serviceUrl = "https://api.messenger.example/v1/push";
        operation.requestProperties = new HashMap<String, String>();
        operation.requestProperties.put("Content-Type", "application/json");
        NetworkConnection connection = new NetworkConnection();

        // A current main user is needed: its extUserId is the sender of every command and is also
        // appended to every recipient list.
        MainUserItem mainUser = dbHelper.getCurrentMainUser();

        try {
            if (!isCancelled()) {
                // Each pending thread is sent in turn; the first refused one ends the run.
                for (int i = 0, l = messageThreadArray.length; i < l; i++) {
                    NetworkCommandJson networkCommandJson = new NetworkCommandJson("group", mainUser.extUserId);

                    JSONArray recipientsArray = new JSONArray();
                    List<UserItem> userItems = dbHelper.getUserItemsWithThreadId(messageThreadArray[i]._id);
                    for (UserItem userItem : userItems) {
                        recipientsArray.put(userItem.extUserId);
                    }
                    // The sender is included in "to" as well; for example, thread users 5 and 7
                    // with main user 3 give [5,7,3].
                    recipientsArray.put(mainUser.extUserId);
                    try {
                        networkCommandJson.put("to", recipientsArray);
                        networkCommandJson.put("group_id", messageThreadArray[i].extMessageThreadId);
                        JSONObject groupObject = new JSONObject();
                        // The "group" object is attached only when it holds an avatar or a name,
                        // so a thread with neither sends only "to" and "group_id".
                        boolean isGroupChanged = false;

                        AvatarItem avatarItem = dbHelper.getAvatarItemForMessageThreadId(messageThreadArray[i]._id);
                        if (avatarItem != null) {
                            groupObject.put("avatar_id", avatarItem.extAvatarId);
                            groupObject.put("avatar_bucket", avatarItem.extBucketId);
                            isGroupChanged = true;
                        }
                        if (messageThreadArray[i].name != null) {
                            groupObject.put("name", messageThreadArray[i].name);
                            isGroupChanged = true;
                        }
                        if (isGroupChanged) {
                            networkCommandJson.put("group", groupObject);
                        }

                        // Auth is added after all other fields so that it goes out with the
                        // finished command.
                        CommonUtils.addAuth(networkCommandJson);
                        operation.postData = networkCommandJson.toString();
                        // Cancellation is checked again before each post; a thread reached after
                        // cancelling is not posted, the loop runs on, and the run still ends with
                        // true.
                        if (!isCancelled()) {
                            String response = connection.post(operation);
                            // A null response is taken as a network failure; it ends the run with
                            // false and leaves the remaining threads unsent.
                            if (response == null) {
                                return false;
                            } else {
                                try {
                                    JSONArray responseJson = new JSONArray(response);
                                    // An empty array is the only reply that counts as success; the
                                    // thread's new state is saved through insertOrUpdate.
                                    if (responseJson.length() == 0) {
                                        messageThreadArray[i].state = MessageThreadItem.THREAD_SENT;
                                        messageThreadArray[i].insertOrUpdate();
                                    } else {// Some errors
                                        // Any non-empty reply ends the run with false, whatever
                                        // code its first element carries.
                                        JSONObject answer = (JSONObject) responseJson.get(0);
                                        if (answer.has("code") && answer.get("code") instanceof Integer && ((Integer) answer.get("code")) >= 400) {
                                            return false;
                                        } else {
                                            return false;
                                        }
                                    }
                                } catch (JSONException e) {
                                    // A reply that is not a JSON array also ends the run with
                                    // false.
                                    e.printStackTrace();
                                    return false;
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // A JSONException raised while building the command only skips that
                        // thread; the loop goes on to the next one.
                        e.printStackTrace();
                    }
                }
                // Reached when every thread was either posted with an empty reply or skipped.
                return true;
            }
        } catch (Exception e) {
            // Any other exception, such as one thrown from a missing main user, ends the run with
            // false.
            e.printStackTrace();
            return false;
        }

        // Reached only when the task was cancelled before the loop began.
        return false;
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
        // On failure, resultBad is posted with a 5000 ms delay; on success, resultOk is posted at
        // once with Boolean true as its obj.
        if (!aBoolean) {
            //notify failed
            if (contextRef != null && contextRef.get() != null) {
                // A Service is cast to PingMeService and anything else to CommonActivity, so only
                // those two context types are supported.
                if (contextRef.get() instanceof Service) {
                    ((PingMeService) contextRef.get()).getHandler().sendEmptyMessageDelayed(resultBad, 5000);
                } else {
                    ((CommonActivity) contextRef.get()).getHandler().sendEmptyMessageDelayed(resultBad, 5000);
                }
            }
        } else {
            if (contextRef != null && contextRef.get() != null) {
                // Message.obtain takes a message from the platform pool instead of allocating a
                // new one.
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
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }
}
