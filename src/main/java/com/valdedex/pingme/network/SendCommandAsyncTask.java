/*
 * Background task that adds auth data to one NetworkCommandJson, posts it as JSON, and hands the
 * parsed array to JsonEventHelper and to the caller. The request goes to the URL set with
 * setDirectServerUrl, or to the default push endpoint when none was set. Results reach the caller
 * through an optional, weakly held FinishListener and through a handler message sent to the
 * Context given at construction. That context gets a message only if it is a PingMeService, a
 * PingMeMapActivity or a CommonActivity.
 */
package com.valdedex.pingme.network;

import android.app.Service;
import android.content.Context;
import android.os.Message;

import com.valdedex.pingme.CommonActivity;
import com.valdedex.pingme.PingMeMapActivity;
import com.valdedex.pingme.PingMeService;
import com.valdedex.pingme.common.json.NetworkCommandJson;
import com.valdedex.pingme.network.utils.CustomAsyncTask;
import com.valdedex.pingme.network.utils.JsonEventHelper;
import com.valdedex.pingme.network.utils.Operation;
import com.valdedex.pingme.utils.CommonUtils;
import com.valdedex.pingme.utils.DBHelper;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class SendCommandAsyncTask extends CustomAsyncTask<NetworkCommandJson, Integer, JSONArray> {

    private DBHelper dbHelper;

    private WeakReference<FinishListener> finishListenerRef = null;
    /**
     * Held weakly so the task does not keep an activity or service alive; once the context has
     * been collected, no message is sent.
     */
    private WeakReference<Context> contextRef;

    private int resultOk;
    private int resultBad;

    public SendCommandAsyncTask(DBHelper dbHelper, Context context, int resultCodeSuccess, int resultCodeFailure) {
        this.dbHelper = dbHelper;

        contextRef = new WeakReference<Context>(context);
        this.resultOk = resultCodeSuccess;
        this.resultBad = resultCodeFailure;
    }

    private String serverUrl;

    /**
     * Must be called before the task runs, since doInBackground reads serverUrl only once.
     */
    public void setDirectServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    @Override
    protected JSONArray doInBackground(NetworkCommandJson... params) {
        // Only the first command is sent, and any further parameters are ignored.
        if (params == null || params.length == 0) return null;
        NetworkCommandJson commandJson = params[0];
       
        try {
            // A failure to add auth ends the task with null, which onPostExecute reports as an
            // error.
            CommonUtils.addAuth(commandJson);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        String data = commandJson.toString();

        Operation operation = new Operation();
        operation.postData = data;
        if (serverUrl != null) {
            operation.serviceUrl = serverUrl;
        } else {
            operation.serviceUrl = "https://push.service.example/v1/push";
        }


        operation.requestProperties = new HashMap<String, String>();
        operation.requestProperties.put("Content-Type", "application/json");

        // Each post already makes up to three HTTP attempts, so this loop can issue up to nine
        // requests.
        NetworkConnection connection = new NetworkConnection();
        JSONArray resultArray = null;
        // Up to three attempts, waiting between failed posts
        for(int i=0;i<3;i++) {
            try {
                if (isCancelled()) {
                    return null;
                }
                String response = connection.post(operation);
                if (response == null) {
                    synchronized (this) {
                        // Waits on the task's own monitor for up to 3 seconds; a third null
                        // response is also followed by this wait before the loop ends.
                        this.wait(3000);
                    }

                    continue;
                }

                try {
                    // An empty reply becomes an empty array, so it counts as a success rather than
                    // a failure.
                    if((response!=null) && response.equals("")) {
                        return new JSONArray();
                    }
                    resultArray = new JSONArray(response);
                    // Empty arrays are not forwarded to JsonEventHelper, but they still end the
                    // loop as a result.
                    if (resultArray.length() != 0)
                        JsonEventHelper.getInstance().addJsonArray(resultArray);
                    break;
                } catch (JSONException e) {
                    // An unparsable reply retries at once, without the 3-second wait.
                    e.printStackTrace();
                    continue;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                continue;
            }
        }

        // Null after three failed attempts or on cancellation; otherwise the parsed array.
        return resultArray;
    }

    public void setFinishListenerRef(FinishListener listener) {
        // Only a weak reference is kept, so the caller must hold the listener elsewhere or its
        // callbacks are skipped.
        finishListenerRef = new WeakReference<FinishListener>(listener);
    }

    @Override
    protected void onPostExecute(JSONArray jsonArray) {
        if (jsonArray == null) {
            if (finishListenerRef != null && finishListenerRef.get() != null)
                finishListenerRef.get().onErrorCommand();
            if (contextRef != null && contextRef.get() != null) {
                // Any Service context is cast to PingMeService, and a failure is posted to the
                // handler as resultBad after 500 ms.
                if (contextRef.get() instanceof Service) {
                    ((PingMeService) contextRef.get()).getHandler().sendEmptyMessageDelayed(resultBad, 500);
                } else if (contextRef.get() instanceof PingMeMapActivity) {
                    ((PingMeMapActivity) contextRef.get()).getHandler().sendEmptyMessageDelayed(resultBad, 500);
                } else if (contextRef.get() instanceof CommonActivity) {
                    ((CommonActivity) contextRef.get()).getHandler().sendEmptyMessageDelayed(resultBad, 500);
                }
            }
        } else {
            if (finishListenerRef != null && finishListenerRef.get() != null)
                finishListenerRef.get().onFinishCommand();
            if (contextRef != null && contextRef.get() != null) {
                Message message = Message.obtain();
                message.what = resultOk;
                message.obj = jsonArray;
                // A success posts resultOk at once with the array as message.obj, after the
                // listener's onFinishCommand has run.
                if (contextRef.get() instanceof Service) {
                    ((PingMeService) contextRef.get()).getHandler().sendMessage(message);
                } else if (contextRef.get() instanceof PingMeMapActivity) {
                    ((PingMeMapActivity) contextRef.get()).getHandler().sendMessage(message);
                } else if (contextRef.get() instanceof CommonActivity) {
                    ((CommonActivity) contextRef.get()).getHandler().sendMessage(message);
                }
            }
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    /**
     * onFinishCommand follows a non-null result and onErrorCommand follows a null one, and each
     * runs before the context's handler gets its message.
     */
    public interface FinishListener {
        void onFinishCommand();

        void onErrorCommand();
    }
}
