/*
 * Posts a prepared user command to the push service in the background and, when it succeeds,
 * stores the new first and last name on the current main user. The caller passes the command to
 * execute(); doInBackground adds authentication, posts it and reads the JSON reply, returning
 * true, false or null. onPostExecute maps null and false to the resultBad handler code and true to
 * resultOk. It picks the handler by the context's type: Service, then PingMeMapActivity, then
 * CommonActivity. The local name update runs only after success and only for non-Service contexts.
 */
package com.valdedex.pingme.network;

import android.app.Service;
import android.content.Context;

import com.valdedex.pingme.CommonActivity;
import com.valdedex.pingme.PingMeMapActivity;
import com.valdedex.pingme.PingMeService;
import com.valdedex.pingme.common.MainUserItem;
import com.valdedex.pingme.common.json.NetworkCommandJson;
import com.valdedex.pingme.network.utils.CustomAsyncTask;
import com.valdedex.pingme.network.utils.Operation;
import com.valdedex.pingme.utils.CommonUtils;
import com.valdedex.pingme.utils.DBHelper;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendUserDataAsyncTask extends CustomAsyncTask<NetworkCommandJson, Integer, Boolean> {

    private Context context;
    /**
     * Handler message codes chosen by the caller, posted on success and on failure respectively.
     */
    private int resultOk;
    private int resultBad;
    private DBHelper dbHelper;

    /**
     * Kept until a successful reply and written to the main user only then.
     */
    private String firstName;
    private String lastName;

    private String serverUrl;

    public SendUserDataAsyncTask(DBHelper dbHelper, Context context, String firstName, String lastName, int resultOk, int resultBad) {
        this.dbHelper = dbHelper;
        this.context = context;
        this.resultOk = resultOk;
        this.resultBad = resultBad;
        this.firstName = firstName;
        this.lastName = lastName;
    }

    @Override
    protected Boolean doInBackground(NetworkCommandJson... networkCommandJsons) {
        // Only the first command is used; any further arguments are ignored.
        if (networkCommandJsons == null || networkCommandJsons.length == 0) {
            return false;
        }
        NetworkCommandJson networkCommandJson = networkCommandJsons[0];
        try {
            // A failure here is only printed, and the command is still serialized and posted.
            CommonUtils.addAuth(networkCommandJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String jsonString = networkCommandJson.toString();

        final Operation operation = new Operation();
        operation.postData = jsonString;
        operation.serviceUrl = "https://push.service.example/v1/push";
        operation.requestProperties = new HashMap<>();
        operation.requestProperties.put("Content-Type", "application/json");

        NetworkConnection connection = new NetworkConnection();

        try {
            if (!isCancelled()) {
                String result = connection.post(operation);
                if (result == null) {
                    return false;
                } else {
                    try {
                        JSONArray resultArray = new JSONArray(result);

                        // Only the first element is inspected. [{"status":404}] gives false, while
                        // [{"status":200}] or [] gives true, and a status held as a string is not
                        // an Integer and also gives true.
                        if (resultArray.length() != 0) {
                            // If the first element is not a JSONObject, the cast throws, the outer
                            // catch takes it and the method returns null.
                            JSONObject object = (JSONObject) resultArray.get(0);
                            if (object.has("status")) {
                                Object statusObj = object.get("status");
                                if (statusObj instanceof Integer) {
                                    Integer status = (Integer) statusObj;
                                    // HTTP error status
                                    if (status >= 400) {
                                        return false;
                                    }
                                }
                            }
                        }
                        return true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached on cancellation, on an unparseable reply or on any other exception;
        // onPostExecute treats this null like false.
        return null;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        if (aBoolean == null || !aBoolean) {
            if (context != null) {
                // A Service context gets the failure code at once, while activities get it after
                // 3000 ms.
                if (context instanceof Service) {
                    ((PingMeService) context).getHandler().sendEmptyMessage(resultBad);
                } else {
                    if (context instanceof PingMeMapActivity) {
                        ((PingMeMapActivity) context).getHandler().sendEmptyMessageDelayed(resultBad, 3000L);
                    } else {
                        ((CommonActivity) context).getHandler().sendEmptyMessageDelayed(resultBad, 3000L);
                    }
                }
            }
        } else {
            if (context != null) {
                if (context instanceof Service) {
                    ((PingMeService) context).getHandler().sendEmptyMessage(resultOk);
                } else {
                    if (context instanceof PingMeMapActivity) {
                        ((PingMeMapActivity) context).getHandler().sendEmptyMessage(resultOk);
                    } else {
                        ((CommonActivity) context).getHandler().sendEmptyMessage(resultOk);
                    }

                    // The DBHelper comes from the activity itself, not from the dbHelper field,
                    // and the name is saved only on the success path.
                    MainUserItem mainUserItem;

                    if (context instanceof PingMeMapActivity) {
                        mainUserItem = ((PingMeMapActivity) context).getDBHelper().getCurrentMainUser();
                    } else {
                        mainUserItem = ((CommonActivity) context).getDBHelper().getCurrentMainUser();
                    }
                    mainUserItem.firstName = firstName;
                    mainUserItem.lastName = lastName;
                    // The edited item is saved before the DBHelper is flagged as changed.
                    mainUserItem.insertOrUpdate();

                    if (context instanceof PingMeMapActivity) {
                        ((PingMeMapActivity) context).getDBHelper().setMainUserItemChanged();
                    } else {
                        ((CommonActivity) context).getDBHelper().setMainUserItemChanged();
                    }

                }
            }
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }
}
