/*
 * Acknowledges pending event ids to the push service in a single request on a background thread.
 * doInBackground reads every event id still in the NONE state. It posts them as an "event_ack"
 * command carrying the main user id and auth data, and on a non-null reply marks each one SENT and
 * saves it. Having no pending ids counts as success with no request. onPostExecute notifies an
 * optional finishing activity, then posts resultOk or resultBad to the handler of the service or
 * activity passed in.
 */
package com.valdedex.pingme.network;

import android.app.Service;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Message;

import com.valdedex.pingme.CommonActivity;
import com.valdedex.pingme.PingMeService;
import com.valdedex.pingme.common.EventId;
import com.valdedex.pingme.common.MainUserItem;
import com.valdedex.pingme.common.json.NetworkCommandJson;
import com.valdedex.pingme.network.utils.Operation;
import com.valdedex.pingme.utils.CommonUtils;
import com.valdedex.pingme.utils.DBHelper;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class SendEventIdsAsyncTask extends AsyncTask<Object, Integer, Boolean> {

    private DBHelper dbHelper;
    /**
     * Optional. Set through setFinishListenerRef before the task finishes; held weakly.
     */
    private WeakReference<CommonActivity> finishListenerRef;
    private WeakReference<Context> contextRef;

    /**
     * Message codes chosen by the caller and posted to its handler when the task ends.
     */
    private int resultOk;
    private int resultBad;

    public SendEventIdsAsyncTask(DBHelper dbHelper, Context contextRef, int resultOk, int resultBad) {
        this.dbHelper = dbHelper;
        this.contextRef = new WeakReference<Context>(contextRef);
        this.resultOk = resultOk;
        this.resultBad = resultBad;
    }

    @Override
    protected Boolean doInBackground(Object... lists) {
        EventId ids[] = dbHelper.getEventIdWithState(EventId.NONE);
        // Nothing pending counts as success without any network call.
        if (ids == null) return true;

        Operation operation = new Operation();

        operation.serviceUrl = "https://push.service.example/v1/push";

        operation.requestProperties = new HashMap<String, String>();
        operation.requestProperties.put("Content-Type", "application/json");

        NetworkConnection connection = new NetworkConnection();

        // getMainUser
        MainUserItem mainUser = dbHelper.getCurrentMainUser();
        int uId = mainUser.extUserId;

        try {
            int count = ids.length;
            NetworkCommandJson networkCommandJson = new NetworkCommandJson("event_ack", uId);
            JSONArray request = new JSONArray();
            for (int i = 0; i < count; i++) {
                EventId id = ids[i];
                // For example, ids 5 and 9 give the array [5,9], sent under "event_id".
                request.put(id.eventId);
            }

            try {
                networkCommandJson.put("event_id", request);
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }

            CommonUtils.addAuth(networkCommandJson);
            operation.postData = networkCommandJson.toString();
            // get answer
            String body = connection.post(operation);

            // A null reply means the post failed; the ids stay NONE, so a later run sends them
            // again. Any non-null reply counts as success; its content is not checked.
            if (body == null) {
                return false;

            } else {
                for (int i = 0; i < count; i++) {
                    EventId id = ids[i];
                    // Saved one at a time, so an exception partway leaves the earlier ids SENT and
                    // returns false.
                    id.state = EventId.SENT;
                    id.insertOrUpdate();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public void setFinishListenerRef(CommonActivity finishListenerRef) {
        this.finishListenerRef = new WeakReference<CommonActivity>(finishListenerRef);
    }

    @Override
    protected void onPostExecute(Boolean booleans) {
        if (finishListenerRef != null && finishListenerRef.get() != null) {
            finishListenerRef.get().onOperationCompleted();
        }

        // Failure sends an empty resultBad message. Success sends resultOk with obj set to true.
        if (!booleans) {
            if (contextRef != null && contextRef.get() != null) {
                if (contextRef.get() instanceof Service) {
                    ((PingMeService) contextRef.get()).getHandler().sendEmptyMessage(resultBad);
                } else {
                    ((CommonActivity) contextRef.get()).getHandler().sendEmptyMessage(resultBad);
                }
            }
        } else {
            if (contextRef != null && contextRef.get() != null) {
                Message message = Message.obtain();
                message.what = resultOk;
                message.obj = booleans;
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
