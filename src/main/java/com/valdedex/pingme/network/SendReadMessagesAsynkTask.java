/*
 * Tells the push service, on a background thread, that the incoming messages of one thread were
 * read, then marks each reported message as read in the local database. doInBackground loads the
 * thread's unread incoming message infos and builds one "message_status" command per message with
 * status "R". It posts each command and updates the local state only when the service answers with
 * an empty JSON array. onPostExecute then signals the owning MessageThreadActivity's handler: at
 * once on success, or after 5000 ms on any failure. The activity is held through a WeakReference,
 * so the task alone does not keep a closed screen reachable.
 */
package com.valdedex.pingme.network;

import com.valdedex.pingme.MessageThreadActivity;
import com.valdedex.pingme.common.MainUserItem;
import com.valdedex.pingme.common.MessageInfoItem;
import com.valdedex.pingme.common.MessageItem;
import com.valdedex.pingme.common.MessageThreadItem;
import com.valdedex.pingme.common.UserItem;
import com.valdedex.pingme.common.json.NetworkCommandJson;
import com.valdedex.pingme.network.utils.CustomAsyncTask;
import com.valdedex.pingme.network.utils.Operation;
import com.valdedex.pingme.utils.CommonUtils;
import com.valdedex.pingme.utils.DBHelper;
import com.valdedex.pingme.utils.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class SendReadMessagesAsynkTask extends CustomAsyncTask<Object, Integer, Boolean> {

    private DBHelper dbHelper;
    private WeakReference<MessageThreadActivity> contextRef;
    private MessageThreadItem messageThreadItem;

    public SendReadMessagesAsynkTask(DBHelper dbHelper, MessageThreadActivity context, MessageThreadItem messageThreadItem) {
        this.dbHelper = dbHelper;
        this.contextRef = new WeakReference<>(context);
        this.messageThreadItem = messageThreadItem;
    }

    @Override
    protected Boolean doInBackground(Object... objects) {
        // A null or empty list means there is nothing to report; the method falls through to
        // return true, so the activity still gets the success message.
        ArrayList<MessageInfoItem> messageInfoItems = dbHelper.getIncomingNotReadMessageInfos(messageThreadItem._id);
        if (messageInfoItems != null && messageInfoItems.size() != 0) {
            // Used as the sender id for every command; if it were null, the field access would
            // throw, the outer catch would take it and the result would be false.
            MainUserItem currentItem = dbHelper.getCurrentMainUser();

            try {
                for (MessageInfoItem messageInfoItem : messageInfoItems) {
                    MessageItem messageItem = dbHelper.getMessageItemWithId(messageInfoItem.messageItemId);
                    NetworkCommandJson readMessageNotifier = new NetworkCommandJson("message_status", currentItem.extUserId);

                    try {
                        readMessageNotifier.put("message_id", messageItem.extMessageId);
                        UserItem toUserItem = dbHelper.getUserItemWithId(messageInfoItem.userItemId);

                        if (toUserItem == null) {
                            Logger.error(this, "UserItem not available");
                            // One missing recipient aborts the whole batch with false, while
                            // messages already handled earlier in the loop keep their READ state.
                            return false;
                        }

                        readMessageNotifier.put("to", toUserItem.extUserId);
                        readMessageNotifier.put("status", "R");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return false;
                    }

                    final Operation operation = new Operation();
                    operation.serviceUrl = "https://push.service.example/v1/push";
                    operation.requestProperties = new HashMap<>();
                    operation.requestProperties.put("Content-Type", "application/json");

                    NetworkConnection connection = new NetworkConnection();

                    // A cancelled task skips the post and the local update for this message, but
                    // it keeps walking the list and ends with true.
                    if (!isCancelled()) {
                        CommonUtils.addAuth(readMessageNotifier);

                        operation.postData = readMessageNotifier.toString();

                        String result = connection.post(operation);

                        // A null reply counts as a transport failure and stops the batch.
                        if (result == null) {
                            return false;
                        }

                        try {
                            JSONArray resultArray = new JSONArray(result);

                            boolean foundError = false;

                            // Any element in the reply array is treated as an error report. For
                            // example, a reply of "[]" goes on to mark the message read, while a
                            // one-element array returns false.
                            if (resultArray.length() != 0) {
                                foundError = true;
                            }

                            if (foundError) {
                                return false;
                            }

                            MessageInfoItem messageInfoToUpdate = dbHelper.getMessageInfoForMessageItemId(messageItem._id);

                            if (messageInfoToUpdate != null) {
                                // mark as read
                                messageInfoToUpdate.state = MessageInfoItem.READ;
                                // Listeners are disabled only for this save; the finally below
                                // re-enables them on every exit from this try, including the early
                                // error return.
                                MessageInfoItem.disableListeners();
                                messageInfoToUpdate.insertOrUpdate();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            return false;
                        } finally {
                            MessageInfoItem.enableListeners();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        // Both null and false take the delayed failure path.
        if (aBoolean != null && aBoolean) {
            if (contextRef != null && contextRef.get() != null) {
                // Nothing is sent once the weakly held activity is gone.
                contextRef.get().getHandler().sendEmptyMessage(79);
            }
        } else {
            if (contextRef != null && contextRef.get() != null) {
                contextRef.get().getHandler().sendEmptyMessageDelayed(36, 5000L);
            }
        }
    }
}
