/*
 * Looks up a user by phone number. The background step posts an authenticated "user_get" JSON
 * command and turns the first element of the returned JSON array into a UserItem, its phone
 * identifiers and an optional AvatarItem, reusing items already stored through DBHelper when the
 * ext user ID is known. The three objects reach onPostExecute as an Object[]. It first notifies an
 * optional finish listener, then posts message 55 carrying the array, or empty message 56 when
 * there is no result, to the context's handler as a CommonActivity. Each constructor call replaces
 * the static reference that getInstance returns, so callers reach the latest task. The context and
 * listener are held weakly and are skipped once collected.
 */
package com.valdedex.pingme.network.contacts;

import android.content.Context;
import android.os.Message;

import com.valdedex.pingme.CommonActivity;
import com.valdedex.pingme.common.AvatarItem;
import com.valdedex.pingme.common.MainUserItem;
import com.valdedex.pingme.common.UserIdentifierItem;
import com.valdedex.pingme.common.UserItem;
import com.valdedex.pingme.common.json.NetworkCommandJson;
import com.valdedex.pingme.network.NetworkConnection;
import com.valdedex.pingme.network.utils.CustomAsyncTask;
import com.valdedex.pingme.network.utils.Operation;
import com.valdedex.pingme.utils.CommonUtils;
import com.valdedex.pingme.utils.DBHelper;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchByNumberAsyncTask extends CustomAsyncTask<String, Integer, Object[]> {

    /**
     * Set to the most recently constructed task; each new instance overwrites it and nothing here
     * clears it.
     */
    private static SearchByNumberAsyncTask instance;

    private DBHelper dbHelper;
    /**
     * Held weakly so the task does not keep the context alive; once it is collected, no message is
     * posted.
     */
    private volatile WeakReference<Context> contextRef;

    private WeakReference<CommonActivity> finishListenerRef;

    public volatile String code;

    public SearchByNumberAsyncTask(DBHelper dbHelper, Context context) {
        this.dbHelper = dbHelper;
        contextRef = new WeakReference<Context>(context);
        instance = this;
    }

    @Override
    protected Object[] doInBackground(String... params) {
        Object[] result = null;
        // Only the first parameter is used, as the phone number; a null array or null first
        // element gives a null result and so message 56.
        if(params == null || params[0] == null) return result;

        final String phoneNumberParam = params[0];
        final MainUserItem currentMainUser = dbHelper.getCurrentMainUser();
        try {
            NetworkCommandJson jsonObject = new NetworkCommandJson("user_get", currentMainUser.extUserId);
            jsonObject.put("phone", phoneNumberParam);

            // Auth is added after the phone field and before serialisation, so it is part of the
            // posted body.
            CommonUtils.addAuth(jsonObject);
            final String message = jsonObject.toString();

            Operation operation = new Operation();
            operation.postData = message;
            operation.serviceUrl = "https://s.service.example/v1/push";
            operation.requestProperties = new HashMap<String, String>();
            operation.requestProperties.put("Content-Type", "application/json");
            NetworkConnection connection = new NetworkConnection();

            // Cancellation is checked once, before the request; a cancel after this point stops
            // neither the post nor the parsing.
            if(!isCancelled()) {
                final String jsonResponse = connection.post(operation);

                if(jsonResponse == null) {
                    result = null;
                } else {
                    try {
                        JSONArray jsonResult = new JSONArray(jsonResponse);
                        // Only the first array element is read; an empty array leaves result null.
                        if (jsonResult.length() > 0) {
                            JSONObject jsonArrayItem = (JSONObject) jsonResult.get(0);
                            int userSequenceId = -1;
                            if (jsonArrayItem.has("seq")) {
                                // The cast expects "seq" to be a JSON integer; any other type
                                // throws ClassCastException, which the outer catch turns into a
                                // null result.
                                userSequenceId = (Integer) jsonArrayItem.get("seq");
                            }
                            final MainUserItem mainUserItem = dbHelper.getCurrentMainUser();
                            // A missing seq (still -1), or one equal to the current main user's
                            // own ext ID, counts as no result, so searching one's own number ends
                            // in message 56.
                            if (userSequenceId == -1 || userSequenceId == mainUserItem.extUserId) {
                                result = null;
                            } else {
                                UserItem userItem = null;
                                if (userSequenceId != -1) {
                                    userItem = dbHelper.getUserItemWithExtUserId(userSequenceId);
                                }
                                // An unknown ID gets a fresh UserItem linked to the current main
                                // user; a stored item is reused and the fields below overwrite it
                                // in memory.
                                if (userItem == null) {
                                    userItem = new UserItem(dbHelper);
                                    userItem.mainUserId = mainUserItem._id;
                                    userItem.extUserId = userSequenceId;
                                }
                                // Each base field is copied only when present, so a reused item
                                // keeps its old values for absent keys; fb_id goes through
                                // String.valueOf, so numeric IDs are accepted too.
                                if (jsonArrayItem.has("base")) {
                                    JSONObject jsonBase = (JSONObject) jsonArrayItem.get("base");
                                    if (jsonBase.has("first_name")) userItem.firstName = (String) jsonBase.get("first_name");
                                    if (jsonBase.has("last_name")) userItem.lastName = (String) jsonBase.get("last_name");
                                    if (jsonBase.has("color")) userItem.outgoingColor = (Integer) jsonBase.get("color");
                                    if (jsonBase.has("fb_id"))
                                        userItem.fbId = String.valueOf(jsonBase.get("fb_id"));
                                }
                                UserIdentifierItem[] userIdentifierItems = null;
                                if (jsonArrayItem.has("phones")) {
                                    JSONArray jsonPhonesArray = (JSONArray) jsonArrayItem.get("phones");
                                    if (jsonPhonesArray != null) {
                                        final int phonesCount = jsonPhonesArray.length();
                                        if (phonesCount > 0) {
                                            // The array is sized to the whole phones list. An
                                            // entry that is not an object or lacks "number" leaves
                                            // its slot null: three entries with a plain string
                                            // second give a length-3 array whose index 1 is null.
                                            // An empty list leaves the array itself null.
                                            userIdentifierItems = new UserIdentifierItem[phonesCount];
                                        }
                                        for (int i = 0; i < phonesCount; i++) {
                                            if (jsonPhonesArray.get(i) instanceof JSONObject) {
                                                JSONObject jsonPhone = (JSONObject) jsonPhonesArray.get(i);
                                                if (jsonPhone.has("number")) {
                                                    String phoneNumber = (String) jsonPhone.get("number");
                                                    UserIdentifierItem itemPhone = new UserIdentifierItem(dbHelper);
                                                    itemPhone.identifier = phoneNumber;
                                                    if (userItem._id != -1) itemPhone.userItemId = userItem._id;
                                                    // Every identifier built from this response gets the
                                                    // same label.
                                                    itemPhone.label = "M";
                                                    userIdentifierItems[i] = itemPhone;
                                                }
                                            }
                                        }
                                    }
                                }
                                AvatarItem tempAvatar = null;
                                if (jsonArrayItem.has("state")) {
                                    JSONObject jsonState = (JSONObject) jsonArrayItem.get("state");
                                    if (jsonState.has("status")) userItem.status = (String) jsonState.get("status");
                                    if (jsonState.has("use_fb_avatar"))
                                        userItem.useFbAvatar = (Boolean) jsonState.get("use_fb_avatar");
                                    if (jsonState.has("avatar_id")) {
                                        // This default bucket is used when the state has an
                                        // avatar_id but no avatar_bucket.
                                        String avatarBucketId = "prod.users.pingme";
                                        if (jsonState.has("avatar_bucket")) {
                                            avatarBucketId = (String) jsonState.get("avatar_bucket");
                                        }
                                        // A stored avatar is looked up only when the user item has
                                        // an id other than -1; otherwise a new AvatarItem is
                                        // created.
                                        if (userItem._id != -1)
                                            tempAvatar = dbHelper.getAvatarItemForUserId(userItem._id);
                                        if (tempAvatar != null) {
                                            tempAvatar.userItemId = userItem._id;
                                        } else {
                                            tempAvatar = new AvatarItem(dbHelper);
                                        }
                                        // The ext avatar ID, main user and bucket are set on
                                        // reused and new avatars alike.
                                        tempAvatar.extAvatarId = (String) jsonState.get("avatar_id");
                                        tempAvatar.mainUserId = dbHelper.getCurrentMainUser()._id;
                                        tempAvatar.extBucketId = avatarBucketId;
                                    }
                                }
                                // Fixed layout for the receiver of message 55: user item,
                                // identifier array or null, avatar or null.
                                result = new Object[3];
                                result[0] = userItem;
                                result[1] = userIdentifierItems;
                                result[2] = tempAvatar;
                            }
                        }
                    } catch (JSONException e) {
                        // A body that is not a valid JSON array is printed and leaves result null.
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    protected void onPostExecute(Object[] result) {
        // The listener is notified before either message, on success and on failure alike.
        if(finishListenerRef != null && finishListenerRef.get() != null) finishListenerRef.get().onOperationCompleted();
        if (result != null) {
            if(contextRef != null && contextRef.get() != null) {
                Message msg = Message.obtain();
                // The whole result array travels in msg.obj, so the handler receives these same
                // objects.
                msg.what = 55;
                msg.obj = result;
                ((CommonActivity) contextRef.get()).getHandler().sendMessage(msg);
            }
        } else {
            if(contextRef != null && contextRef.get() != null) {
                ((CommonActivity) contextRef.get()).getHandler().sendEmptyMessage(56);
            }
        }
    }

    public static SearchByNumberAsyncTask getInstance(){
        return instance;
    }

    /**
     * Replaces any earlier listener; because it is held weakly, an activity that has been
     * collected is simply not notified.
     */
    public void setFinishListener(CommonActivity activity){
        finishListenerRef = new WeakReference<CommonActivity>(activity);
    }
}
