/*
 * Fetches the profile of each given user from the push service and hands any non-empty reply array
 * to JsonEventHelper. doInBackground makes up to three passes over the list given as the first
 * execute() argument. Each pass posts one "user_get" command per user, with the current main user
 * as sender. The context is held only weakly, and replies are forwarded only while it is still
 * reachable; onPostExecute takes no action on either result.
 */
package com.valdedex.pingme.network;

import android.content.Context;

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

public class UserGetAsynkTask extends CustomAsyncTask<List<UserItem>, Void, Boolean> {

    private DBHelper dbHelper;

    private WeakReference<Context> contextRef;

    public UserGetAsynkTask(Context context, DBHelper dbHelper) {
        this.dbHelper = dbHelper;
        contextRef = new WeakReference<>(context);
    }

    @Override
    protected Boolean doInBackground(List<UserItem>... params) {
        // A null argument array or a null list counts as success, and no request is made.
        if (params == null || params[0] == null) {
            return true;
        }
        MainUserItem currentMainUserItem = dbHelper.getCurrentMainUser();
        List<UserItem> usersList = params[0];

        // counter bounds the passes; answered records whether any post in the current pass got a
        // non-null reply.
        int counter = 0;
        boolean answered = false;

        // A null response waits 3000 ms and moves on to the next user. A pass with a non-null
        // response ends the task with true. Three passes without one return false.
        while (counter < 3) {
            counter++;
            try {
                for (UserItem userItem : usersList) {
                    try {
                        NetworkCommandJson networkCommandJson = new NetworkCommandJson("user_get", currentMainUserItem.extUserId);

                        networkCommandJson.put("user", userItem.extUserId);

                        final Operation operation = new Operation();
                        operation.serviceUrl = "https://push.service.example/v1/push";
                        operation.requestProperties = new HashMap<>();
                        operation.requestProperties.put("Content-Type", "application/json");

                        NetworkConnection connection = new NetworkConnection();

                        // Cancellation ends the task with false at once, even partway through a
                        // pass.
                        if (!isCancelled()) {

                            CommonUtils.addAuth(networkCommandJson);

                            operation.postData = networkCommandJson.toString();

                            String result = connection.post(operation);

                            if (result == null) {
                                synchronized (this) {
                                    // The wait uses this task's own monitor and acts as a 3000 ms
                                    // pause; an InterruptedException falls to the outer catch,
                                    // which drops the rest of the pass and starts the next one.
                                    wait(3000L);
                                }
                            } else {

                                JSONArray resultArray = new JSONArray(result);

                                if (resultArray.length() != 0) {
                                    // An empty array or an already collected context still counts
                                    // as answered but forwards nothing.
                                    if (contextRef != null && contextRef.get() != null) {
                                        JsonEventHelper.getInstance().addJsonArray(resultArray);
                                    }
                                }
                                answered = true;

                            }
                        } else {
                            return false;
                        }

                    } catch (JSONException e) {
                        // A JSON error skips only this user, and the loop goes on with the next
                        // one.
                        e.printStackTrace();
                    }
                }
                // Checked only after the whole list, so with users A and B, where A gets null and
                // B answers, the pass pauses 3000 ms and then returns true.
                if (answered) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        if (aBoolean) {

        }
    }
}
