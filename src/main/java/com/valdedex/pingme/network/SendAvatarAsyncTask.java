/*
 * Background task that uploads each unsent avatar to storage through AWSAuthConnection, then
 * deletes the remote copies of avatars marked for deletion. Each avatar exists in three size
 * variants named by suffix, and every variant must succeed before local records change. A finished
 * upload marks the avatar as uploaded and moves its message thread to THREAD_CREATED; a finished
 * deletion removes the local row. Credentials come from the key store, and the boolean result goes
 * to the PingMeService handler as the success or failure code given to the constructor.
 */
package com.valdedex.pingme.network;

import android.os.Message;

import com.valdedex.pingme.PingMeApplication;
import com.valdedex.pingme.PingMeService;
import com.valdedex.pingme.cache.CacheManager;
import com.valdedex.pingme.common.AvatarItem;
import com.valdedex.pingme.common.MainUserItem;
import com.valdedex.pingme.common.MessageThreadItem;
import com.valdedex.pingme.network.a.s3.AWSAuthConnection;
import com.valdedex.pingme.network.utils.CustomAsyncTask;
import com.valdedex.pingme.utils.CommonUtils;
import com.valdedex.pingme.utils.DBHelper;
import com.valdedex.pingme.utils.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;

public class SendAvatarAsyncTask extends CustomAsyncTask<Void,Integer,Boolean> {

    /**
     * Set in doInBackground and read in onPostExecute to report how many unsent avatars were
     * loaded.
     */
    AvatarItem[] avatarItems;
    /**
     * Order in which variants are uploaded and deleted; each suffix also names the local file
     * avatarDir/<extAvatarId><suffix>.
     */
    String[] suffixes = new String[]{"_full" ,"_2x", "_1x"};
    private DBHelper dbHelper;

    private PingMeService pingMeService;
    private int resultOk;
    private int resultBad;

    public SendAvatarAsyncTask(DBHelper dbHelper, PingMeService context, int resultCodeSuccess, int resultCodeFailure) {
        this.dbHelper = dbHelper;
        pingMeService = context;
        resultOk = resultCodeSuccess;
        resultBad = resultCodeFailure;
    }


    @Override
    protected Boolean doInBackground(Void... params) {
        MainUserItem mainUserItem = dbHelper.getCurrentMainUser();
        avatarItems = dbHelper.getAllUnsentAvatars();

        AWSAuthConnection conn = null;
        // A null unsent list skips both the upload pass and the deletion pass, and the task still
        // returns true.
        if (avatarItems!=null) {
            try {
                // Uploads need a current user with a nonzero extUserId; without one, only the
                // deletion pass runs.
                if (mainUserItem != null && mainUserItem.extUserId != 0) {
                    conn = initAWS();
                    for (AvatarItem avatarItem : avatarItems) {
                        if (avatarItem != null) {
                            String key = "";
                            MessageThreadItem messageThreadItem = null;
                            // Upload every size variant of the avatar
                            for (String suffix : suffixes) {
                                // Thread avatars use the key
                                // "pings/<extMessageThreadId>/<extAvatarId><suffix>" and user
                                // avatars use "<extUserId>/avatar/<extAvatarId><suffix>". For user
                                // 42 and avatar id abc, the first key is "42/avatar/abc_full".
                                if (avatarItem.messageThreadId != 0) {
                                    messageThreadItem = dbHelper.getMessageThreadItemWithId(avatarItem.messageThreadId);
                                    if (messageThreadItem != null) {
                                        key = "pings/" + messageThreadItem.extMessageThreadId + "/" + avatarItem.extAvatarId + suffix;
                                    } else {
                                        // A missing thread row ends the variant loop for this
                                        // avatar.
                                        break;
                                    }
                                } else {
                                    key = mainUserItem.extUserId + "/avatar/" + avatarItem.extAvatarId + suffix;
                                }

                                File file = new File(CacheManager.getAvatarDir() + File.separator + avatarItem.extAvatarId + suffix);
                                HashMap<String,List<String>> metadata = new HashMap<String, List<String>>();
                                int response = conn.put(avatarItem.extBucketId, key, file, metadata);

                                // Integer division keeps the hundreds digit: 204 gives 2 and
                                // passes, while 403 gives 4 and aborts the whole task with false,
                                // leaving later avatars unsent for a later run.
                                if (response / 100 != 2) {
                                    Logger.error(this, "Avatar upload error");
                                    return false;
                                }
                            }
                            avatarItem.isUploaded = true;
                            avatarItem.isLoaded = true;
                            // Listeners are silenced while rows are saved, and the finally block
                            // re-enables them on every exit from the try, including the early
                            // returns.
                            AvatarItem.disableListeners();
                            avatarItem.insertOrUpdate();
                            if (messageThreadItem != null) {

                                // The thread moves to THREAD_CREATED only after its avatar
                                // variants are stored.
                                messageThreadItem.state = MessageThreadItem.THREAD_CREATED;
                                messageThreadItem.insertOrUpdate();
                            }
                        }
                    }
                }

                AvatarItem[] avatarItemsForDeletion = dbHelper.getAllAvatarsForDelete();
                if (avatarItemsForDeletion!=null) {
                    // The connection is created here only when the upload pass did not create one.
                    if (conn==null) conn = initAWS();
                    for (AvatarItem avatarItem : avatarItemsForDeletion) {
                        if (avatarItem != null) {
                            String key = "";
                            MessageThreadItem messageThreadItem = null;
                            // Starts true and becomes false on a missing thread row, a missing
                            // status line or a non-2xx reply, so a single failed variant keeps the
                            // local record for another try.
                            boolean deleted = true;
                            for (String suffix : suffixes) {
                                if (avatarItem.messageThreadId != 0) {
                                    messageThreadItem = dbHelper.getMessageThreadItemWithId(avatarItem.messageThreadId);
                                    if (messageThreadItem != null) {
                                        key = "pings/" + messageThreadItem.extMessageThreadId + "/" + avatarItem.extAvatarId + suffix;
                                    } else {
                                        deleted = false;
                                        break;
                                    }
                                } else {
                                    key = mainUserItem.extUserId + "/avatar/" + avatarItem.extAvatarId + suffix;
                                }

                                // Delete requests built by conn go out through the application's
                                // shared HttpClient. Only 2xx replies for every variant delete the local record.
                                HttpUriRequest request = conn.delete(avatarItem.extBucketId, key, null);
                                HttpClient client = PingMeApplication.getApplication().getHttpClient();
                                // conn.delete only builds the request, unlike put; the request is
                                // executed here.
                                HttpResponse httpResponse = client.execute(request);
                                if(httpResponse.getStatusLine()!=null) {
                                    if(httpResponse.getStatusLine().getStatusCode()/100!=2) {
                                        deleted = false;
                                    }

                                } else {
                                    deleted = false;
                                }
                            }
                            if (deleted) {
                                avatarItem.delete();
                            }

                        }
                    }
                }
            } catch (Exception ex) {
                // Any exception, including one thrown by execute, aborts the task with false.
                Logger.error(this, "Avatar error" + ex.getMessage());
                return false;
            } finally {
                AvatarItem.enableListeners();
            }
        }

        return true;
    }

    /**
     * Builds a connection from the "key" and "skey" entries of the key store.
     */
    private AWSAuthConnection initAWS() {
        String access = CommonUtils.getFromKeyStore("key");
        String secret = CommonUtils.getFromKeyStore("skey");
        CommonUtils.getFromKeyStore("bucket");
        return new AWSAuthConnection(access, secret);
    }

    @Override
    protected void onPostExecute(Boolean isOk) {
            if (isOk) {
                Message message = Message.obtain();
                message.what = resultOk;
                // arg1 carries the number of unsent avatars loaded, counting any null entries, or
                // 0 when the list was null.
                message.arg1 = avatarItems==null?0:avatarItems.length;
                pingMeService.getHandler().sendMessage(message);
            } else {
                pingMeService.getHandler().sendEmptyMessage(resultBad);
            }
    }


}
