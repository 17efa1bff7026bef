/*
 * Runs as a long-lived Android service that keeps the app in touch with its server over one of two
 * channels. While a ServiceListener is attached, PingThread holds a TLS stream open and feeds the
 * decoded text to JsonEventHelper; otherwise a "poll" command is sent on a timer. Nearly all
 * control passes through the static handler, whose integer message codes schedule polling,
 * reconnects, retries of pending threads, messages, avatars and event ids, daily cache cleanup,
 * login renewal and push registration. The send tasks created here are given pairs of these codes
 * as constructor arguments. Database observers start notifications and uploads when rows change,
 * and init starts the send loops only once the main user reaches CREATE_ACCOUNT_FINISHED.
 */
package com.valdedex.pingme;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.google.android.c2dm.C2DMessaging;
import com.valdedex.pingme.cache.CacheManager;
import com.valdedex.pingme.common.AvatarItem;
import com.valdedex.pingme.common.ContainerItem;
import com.valdedex.pingme.common.ContainerProperty;
import com.valdedex.pingme.common.DeviceData;
import com.valdedex.pingme.common.EventId;
import com.valdedex.pingme.common.MainUserItem;
import com.valdedex.pingme.common.MessageInfoItem;
import com.valdedex.pingme.common.MessageItem;
import com.valdedex.pingme.common.MessageThreadItem;
import com.valdedex.pingme.common.UserItem;
import com.valdedex.pingme.common.json.NetworkCommandJson;
import com.valdedex.pingme.network.NetworkConnection;
import com.valdedex.pingme.network.SendAvatarAsyncTask;
import com.valdedex.pingme.network.SendCommandAsyncTask;
import com.valdedex.pingme.network.SendEventIdsTask;
import com.valdedex.pingme.network.SendMessageThreadsAsyncTask;
import com.valdedex.pingme.network.SendMessagesAsyncTask;
import com.valdedex.pingme.network.SendPongTask;
import com.valdedex.pingme.network.contacts.PmeContactsAsyncTask;
import com.valdedex.pingme.network.registration.InstallAsyncTask;
import com.valdedex.pingme.network.utils.CustomAsyncTask;
import com.valdedex.pingme.network.utils.ImageDownloader;
import com.valdedex.pingme.network.utils.JsonEventHelper;
import com.valdedex.pingme.network.utils.LoginManager;
import com.valdedex.pingme.network.utils.Operation;
import com.valdedex.pingme.utils.CommonUtils;
import com.valdedex.pingme.utils.DBHelper;
import com.valdedex.pingme.utils.ExtendedDataSetObserver;
import com.valdedex.pingme.utils.Logger;
import com.valdedex.pingme.utils.PingMeNotificationManager;
import com.valdedex.pingme.utils.SharedPreferencesHelper;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All scheduling state lives in the pending messages of the shared handler. Most handler cases
 * first remove their own pending code so that at most one copy of each code is queued.
 */
public class PingMeService extends Service {
    /**
     * Used both as the socket read timeout and as the idle limit in PingThread. startStreaming and
     * fixSettings overwrite it from the "ping" preference, falling back to 30,000 ms.
     */
    public int pingInterval = 30 * 1000;
    public static final int SEND_INTERVAL = 60 * 1000;
    public static final int TIMEOUT_INTERVAL = 25 * 1000;
    /**
     * Default poll delay that sendUpdateToHandler uses when the "poll" preference is missing.
     */
    public static final int INTERVAL = 15 * 1000;// 15sec
    private static final int RECONNECT_MIN_DELAY = 2000;
    private static final int RECONNECT_DELAY = 5000;
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, the delay between scheduled re-logins (code 76).
     */
    private static final long LOGIN_DELAY = 1000 * 60 * 60 * 24;
    /**
     * Retry delay of 10,000 ms used by most send loops when a task is still running or the device
     * is offline.
     */
    private static final int SEND_CHECK_DELAY = (10000);

    /**
     * Static, so a new service instance replaces the handler created by an earlier one. The
     * constructor builds it, and it is the single place where every numeric message code is
     * dispatched.
     */
    static Handler handler;
    /**
     * 1000 * 60 * 60 * 23 = 82,800,000 ms between push re-registrations (code 93).
     */
    public static final int GOOGLE_REGISTRATION_ID_INTERVAL = (1000 * 60 * 60 * 23);
    private static final long ONE_DAY = (1000 * 60 * 60 * 24);
    private PingThread pingThread;
    private SendPongTask pongThread;
    /**
     * The presence of a live listener selects the channel: with a listener the service streams
     * (code 37), without one it polls (code 4). The weak reference lets the listener be collected
     * without an explicit detach.
     */
    private WeakReference<ServiceListener> updateListenerRef;
    private int numTrySendUserData;
    /**
     * A single worker thread, so MessageItemObserver's database queries run off the main thread
     * and one after another, never overlapping.
     */
    final ExecutorService getMessagesExecutor = Executors.newFixedThreadPool(1);
    private long lastTime;
    /**
     * Allocated anew in each PingThread run. The next run reads it at its start when size was left
     * nonzero.
     */
    CharBuffer charBuffer;
    /**
     * Count of unread, not yet notified messages. It is written by the executor thread, by binder
     * callers and by the main thread, hence volatile.
     */
    private volatile int num;
    private final Object lock = new Object();
    private boolean isSentData;
    private boolean isIdle;
    private boolean isLoggedIn = true;
    private SendCommandAsyncTask poll;
    private MessageItemObserver messageItemObserver = new MessageItemObserver();
    private AvatarItemObserver avatarItemObserver = new AvatarItemObserver();
    private EventIdsObserver eventIdsObserver = new EventIdsObserver();
    private SendMessageThreadsAsyncTask sendMessageThreadsAsyncTask;
    private SendMessagesAsyncTask sendMessagesAsyncTask;
    private SendAvatarAsyncTask sendAvatarAsyncTask;
    private long lastRegistrationGoogleId;
    private SendEventIdsTask sendEventThread;
    private PendingIntent pi;
    private InstallAsyncTask installAsyncTask;
    /**
     * Highest count for which a notification was shown. The observer notifies only when the count
     * grows past it, and resets it to 0 only when the query returns null.
     */
    int lastNum = 0;
    /**
     * Replaced in PingThread by a wrapper around its 8,192-byte read array, so its capacity stays
     * 8,192 and PingThread uses it as the read limit.
     */
    ByteBuffer byteBuffer = ByteBuffer.allocate(8192);
    /**
     * Byte count of the last read. It is reset to 0 after each loop pass, so a nonzero value at
     * the start of a run means the previous connection stopped mid-pass.
     */
    int size = 0;
    final Charset charset = Charset.forName("UTF-8");
    /**
     * A single decoder shared by every PingThread. Because decode is called with endOfInput false,
     * it can stop before an incomplete multi-byte sequence and leave it for the next read.
     */
    final CharsetDecoder decoder = charset.newDecoder();

    /**
     * Queues code 4, which re-runs the poll-or-stream decision. With SDK 8 or newer and a known
     * push id the delay is 5 minutes (300,000 ms), since pushes are expected. Otherwise the "poll"
     * preference sets the delay; for example, a missing preference reads as -1 and becomes
     * INTERVAL, 15,000 ms.
     */
    private void sendUpdateToHandler() {

        int i = SharedPreferencesHelper.getInstance(getApplicationContext()).getPreferences().getInt("poll", -1);
        if (i == -1)
            i = INTERVAL;

        if (Build.VERSION.SDK_INT >= 8 && DeviceData.PUSH_ID != null) {
            handler.sendEmptyMessageDelayed(4,
                    5 * 60 * 1000);
        } else {
            handler.sendEmptyMessageDelayed(4,
                    i);
        }
    }

    /**
     * Stops the stream and the pong sends together so that polling never runs alongside an open
     * stream. Closing the streams is what makes a blocked read in PingThread end.
     */
    private void interruptThread() {
        if (pingThread != null && pingThread.isAlive()) {
            pingThread.interruptThread();
        }
        if (pongThread != null) {
            pongThread.stopSends();
        }
    }

    /**
     * First step of the send chain. If no thread task is running and threads with unsent messages
     * exist, it starts SendMessageThreadsAsyncTask with codes 68 and 69 while online; case 68 then
     * sends code 5 for plain messages, and case 69 retries code 67. With nothing pending it goes
     * straight to code 5. A running task or a lost connection defers the check by 10 s through
     * code 67.
     */
    private void sendNotSentThread() {

        if (sendMessageThreadsAsyncTask == null || sendMessageThreadsAsyncTask.isCancelled() || sendMessageThreadsAsyncTask.getStatus() == CustomAsyncTask.Status.FINISHED) {
            if (getDatabaseHelper().getMessageThreadsWithMessagesAndNotSentCount() > 0) { // send pending message threads
                if (checkInternetConnection()) {
                    sendMessageThreadsAsyncTask = new SendMessageThreadsAsyncTask(getDatabaseHelper(), this, 68, 69);
                    sendMessageThreadsAsyncTask.execute();
                } else {
                    getHandler().sendEmptyMessageDelayed(67, SEND_CHECK_DELAY);
                }
            } else {
                // Replacing any delayed code 5 with an immediate one keeps a single pending copy
                // and sends at once.
                if (getHandler().hasMessages(5)) { // send pending messages
                    getHandler().removeMessages(5);
                }
                getHandler().sendEmptyMessage(5);
            }
        } else {
            getHandler().sendEmptyMessageDelayed(67, SEND_CHECK_DELAY);
        }

    }

    /**
     * Creates the event-id task lazily and reuses it on later calls. Each call only notifies it
     * that new ids may exist.
     */
    private void sendNotSentEventIds() {
        if (sendEventThread == null) {
            sendEventThread = new SendEventIdsTask(getDatabaseHelper(), getApplicationContext());
        }
        sendEventThread.notyfyNewEventId();
    }

    /**
     * One-shot fetch of the main user's profile, guarded by isSentData so repeated calls do
     * nothing. The fetch runs on its own thread because it makes a blocking network post.
     */
    public void getMainUserData() {
        if (!isSentData) {
            isSentData = true;
            new Thread() {
                @Override
                public void run() {
                    MainUserItem item = getDatabaseHelper().getCurrentMainUser();
                    int errors = 0;
                    // Counts attempts, not failures; there are at most 3. A null result waits 3 s
                    // and tries again, an empty array tries again at once, and a JSONException
                    // falls through to the next attempt. Only a parsed, non-empty array reaches
                    // the break.
                    while (errors < 3) {
                        errors++;
                        if (item == null) {
                            item = getDatabaseHelper().getCurrentMainUser();
                        }
                        NetworkCommandJson json = new NetworkCommandJson("user_get", item.extUserId);
                        try {
                            json.put("user", item.extUserId);
                            CommonUtils.addAuth(json);
                            NetworkConnection networkConnection = new NetworkConnection();
                            Operation o = new Operation();
                            o.serviceUrl = "https://p.app.example/v1/push";
                            o.requestProperties = new HashMap<String, String>();
                            o.requestProperties.put("Content-Type",
                                    "application/json");
                            o.postData = json.toString();
                            String result = networkConnection.post(o);
                            if (result == null) {
                                // Synchronizes on the anonymous Thread object only so that
                                // wait(3000) is legal; in effect it is a 3-second pause before the
                                // retry.
                                synchronized (this) {
                                    try {
                                        wait(3000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                continue;
                            } else {
                                JSONArray array = new JSONArray(result);
                                if (array.length() > 0) {
                                    JSONObject jsonObject = (JSONObject) array.get(0);
                                    if (jsonObject.has("user")) {
                                        int user = (Integer) jsonObject.get("user");
                                        int from = (Integer) jsonObject.get("from");
                                        if (jsonObject.has("base")) {
                                            JSONObject base = (JSONObject) jsonObject.get("base");
                                            if (base.has("first_name")) {
                                                String firstName = (String) base.get("first_name");
                                                item.firstName = firstName;
                                            }
                                            if (base.has("last_name")) {
                                                String lastName = (String) base.get("last_name");
                                                item.lastName = lastName;
                                            }
                                            if (base.has("email")) {
                                                String email = (String) base.get("email");
                                                item.email = email;
                                            }
                                            if (base.has("fb_id")) {
                                                String fb_id = String.valueOf(base.get("fb_id"));
                                                SharedPreferencesHelper.getInstance(PingMeService.this).putPreference("facebook_id", fb_id);
                                            }
                                            // Saves the base fields and signals the main-user
                                            // change before the state block is read, so those
                                            // fields are stored even if the state block is absent.
                                            item.insertOrUpdate();
                                            getDatabaseHelper().setMainUserItemChanged();
                                        }

                                        if (jsonObject.has("state")) {
                                            JSONObject state = (JSONObject) jsonObject.get("state");
                                            if (state.has("avatar_id")) {
                                                // Only an avatar whose user equals its sender is
                                                // taken as the main user's own avatar; others are
                                                // ignored here.
                                                if (user == from) {// avatar of current user
                                                    // The bucket falls back to the key-store value and
                                                    // is replaced by "avatar_bucket" when the server
                                                    // sends one.
                                                    String bucket = CommonUtils.getFromKeyStore("bucket");
                                                    if (state.has("avatar_bucket")) {
                                                        bucket = (String) state.get("avatar_bucket");
                                                    }
                                                    AvatarItem avatarItem = getDatabaseHelper()
                                                            .getAvatarItemForMainUser();
                                                    // Reuses the main user's existing avatar row, so
                                                    // there is one such row, updated in place.
                                                    if (avatarItem == null) {
                                                        avatarItem = new AvatarItem(getDatabaseHelper());
                                                    }
                                                    avatarItem.extAvatarId = (String) state.get("avatar_id");
                                                    avatarItem.userItemId = -1;
                                                    avatarItem.mainUserId = item._id;
                                                    avatarItem.extBucketId = bucket;
                                                    avatarItem.isLoaded = false;
                                                    // Marked as uploaded because it came from the
                                                    // server. AvatarItemObserver routes only avatars
                                                    // with isUploaded false to the upload code 38.
                                                    avatarItem.isUploaded = true;
                                                    avatarItem.insertOrUpdate();

                                                    // Downloads the "_2x" variant only when it is not
                                                    // already in the avatar cache. For example, an
                                                    // avatar id "a1" looks up the key "a1_2x".
                                                    if (avatarItem.extAvatarId != null
                                                            && CacheManager.loadBitmap(avatarItem.extAvatarId + "_2x", CacheManager.TYPE.AVATARS) == null) {
                                                        ImageDownloader imageDownloader = new ImageDownloader();
                                                        imageDownloader.download(avatarItem.extAvatarId + "_2x",
                                                                null, avatarItem.extBucketId,
                                                                String.valueOf(user),
                                                                avatarItem,
                                                                getApplicationContext(),
                                                                true);
                                                    }

                                                }

                                            }
                                            if (state.has("color")) {
                                                int color = (Integer) state.get("color");
                                                item.outgoingColor = color;
                                            }
                                            if (state.has("use_fb_avatar")) {
                                                boolean useFbAvatar = (Boolean) state.get("use_fb_avatar");
                                                item.useFbAvatar = useFbAvatar;
                                            }
                                            item.insertOrUpdate();
                                            getDatabaseHelper().setMainUserItemChanged();
                                        }
                                    }
                                } else {
                                    continue;
                                }
                                break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }.start();
        }

    }

    /**
     * While not logged in, schedules the daily login check (code 76) 24 h ahead. Removing a
     * pending 76 first keeps the timer from stacking.
     */
    public void startLoginUpdates() {
        if (!LoginManager.getInstance().isLogin()) {
            if (getHandler().hasMessages(76)) {
                getHandler().removeMessages(76);
            }
            getHandler().sendEmptyMessageDelayed(76, LOGIN_DELAY);
        }

    }

    /**
     * Also resets num so that a later count starts from zero.
     */
    public void hideNotification() {
        PingMeNotificationManager.getInstance().hideNotification();
        num = 0;
    }

    /**
     * Synchronized so that two callers cannot both start a task. The codes 45 and 46 are also
     * handler cases: 45 is ignored, while 46 re-arms code 5 and falls into the thread check. A
     * task that is still running instead defers code 5 by 10 s.
     */
    private synchronized void sendNotSentMessages() {

        if (sendMessagesAsyncTask == null || sendMessagesAsyncTask.isCancelled() || sendMessagesAsyncTask.getStatus() == CustomAsyncTask.Status.FINISHED) { // send pending messages
            sendMessagesAsyncTask = new SendMessagesAsyncTask(getDatabaseHelper(), this, 45, 46);
            sendMessagesAsyncTask.execute();
        } else {
            if (getHandler().hasMessages(5)) {
                getHandler().removeMessages(5);
            }
            getHandler().sendEmptyMessageDelayed(5, SEND_CHECK_DELAY);
        }

    }

    /**
     * Reacts to newly inserted message-info rows by rebuilding the unread notification.
     */
    public class MessageItemObserver extends ExtendedDataSetObserver {
        @Override
        public void onInserted() {
            getMessagesExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // Collects received items, then drops those whose message already has a
                    // showing notification, so only messages not yet notified are counted.
                    ArrayList<MessageInfoItem> items = getDatabaseHelper().getMessageInfoWithState(MessageInfoItem.RECEIVED);
                    ArrayList<MessageInfoItem> notValidItems = null;
                    if (items != null) {
                        notValidItems = new ArrayList<MessageInfoItem>();
                        for (MessageInfoItem infoItem : items) {
                            MessageItem messageItem = getDatabaseHelper().getMessageItemWithId(infoItem.messageItemId);
                            if (messageItem != null) {
                                if (PingMeNotificationManager.getInstance().isShowed(messageItem.extMessageId)) {
                                    notValidItems.add(infoItem);
                                }
                            }
                        }
                    }
                    if (notValidItems != null) {
                        for (MessageInfoItem item : notValidItems) {
                            items.remove(item);
                        }
                    }
                    if (items != null) {
                        num = items.size();
                        // Notifies only when the count grows. For example, with lastNum at 2, a
                        // count of 3 shows "3 new messages" and sets lastNum to 3; a second insert
                        // that still leaves 3 returns here without notifying.
                        if (num > lastNum) {
                            lastNum = num;
                        } else {
                            return;
                        }
                        if (num > 0) {
                            PingMeNotificationManager.NotificationObject object = new PingMeNotificationManager.NotificationObject();
                            // The newest item, which is last in the list, supplies the thread used
                            // for grouping the notification.
                            MessageInfoItem item = items.get(items.size() - 1);
                            MessageThreadItem messageThreadItem = getDatabaseHelper().getMessageThreadItemWithId(item.messageThreadId);
                            // More than one message gives a summary text with the count. A single
                            // message shows the sender's visible name, or "PingMe" when that name
                            // is blank.
                            if (items.size() > 1) {
                                object.from = "PingMe";
                                if (messageThreadItem != null)
                                    object.partOfGroupId = messageThreadItem.extMessageThreadId;
                                String text = getResources().getString(R.string.you_have) + " " + num + " " + getResources().getString(R.string.new_messages);
                                object.text = text;
                                object.numOfMessages = items.size();
                            } else {
                                MessageItem messageItem = getDatabaseHelper().getMessageItemWithId(item.messageItemId);
                                UserItem user = getDatabaseHelper().getUserItemWithId(item.userItemId);
                                object.from = "PingMe";
                                if (user != null && !user.getVisibleName().trim().equals("")) {
                                    object.from = user.getVisibleName();
                                }
                                if (messageThreadItem != null)
                                    object.partOfGroupId = messageThreadItem.extMessageThreadId;
                                object.text = messageItem.getMessageText();
                            }
                            PingMeNotificationManager.getInstance().showNotification(object);
                        }
                        // Remembers the newest received message's row id under "last_msg_id"; an
                        // id of -1 is not stored.
                        if (items.size() > 0) {
                            MessageInfoItem infoItem = items.get(items.size() - 1);
                            if (infoItem != null) {
                                MessageItem item = getDatabaseHelper().getMessageItemWithId(infoItem.messageItemId);
                                if (item != null && item._id != -1) {
                                    SharedPreferencesHelper.getInstance(getApplicationContext()).putPreference("last_msg_id", item._id);
                                }
                            }
                        }

                    } else {
                        // A null query result clears the count, the notification and lastNum, so
                        // the next insert notifies again from zero.
                        num = 0;
                        PingMeNotificationManager.getInstance().hideNotification();
                        lastNum = 0;
                    }
                }
            });
        }
    }

    /**
     * Both callbacks post to the handler so that the decision runs on the handler's thread. An
     * avatar not yet uploaded goes to code 38 (upload unsent avatars); otherwise code 94 runs the
     * avatar task with the follow-up codes 95 and 96.
     */
    public class AvatarItemObserver extends ExtendedDataSetObserver {

        @Override
        public void onChanged() {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    AvatarItem avatar = getDatabaseHelper().getAvatarItemForMainUser();
                    if (avatar != null && !avatar.isUploaded) {
                        getHandler().sendEmptyMessage(38);
                    } else {
                        getHandler().sendEmptyMessage(94);
                    }
                }
            });
        }

        @Override
        public void onInserted() {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    AvatarItem avatar = getDatabaseHelper().getAvatarItemForMainUser();
                    if (avatar != null && !avatar.isUploaded) {
                        getHandler().sendEmptyMessage(38);
                    } else {
                        getHandler().sendEmptyMessage(94);
                    }
                }
            });
        }
    }

    /**
     * New event ids are passed straight to the event-id task.
     */
    public class EventIdsObserver extends ExtendedDataSetObserver {

        @Override
        public void onInserted() {
            sendNotSentEventIds();
        }
    }

    /**
     * The database helper belongs to the application object, so it outlives this service.
     */
    private DBHelper getDatabaseHelper() {
        return ((PingMeApplication) getApplication()).getDBHelper();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Repeating wake-up alarm to AlarmReceiver: first after 5 minutes (300,000 ms), then every
        // 50 minutes (3,000,000 ms). pi is kept so that onDestroy can cancel it.
        AlarmManager mgr = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(this, AlarmReceiver.class);
        pi = PendingIntent.getBroadcast(this, 0, i, 0);
        mgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 5 * 60 * 1000, 50 * 60 * 1000, pi);
        PackageInfo pinfo = null;
        // Builds the version string, for example versionName "2.0" with versionCode 15 gives "2.0
        // build 15". If the package lookup throws, the earlier DeviceData.VERSION_CODE is kept.
        String version = DeviceData.VERSION_CODE;
        try {
            ComponentName comp = new ComponentName(getApplicationContext(), PingMe.class);
            pinfo = getPackageManager().getPackageInfo(comp.getPackageName(), 0);
            version = pinfo.versionName;
            if (pinfo.versionCode != 0) {
                version += " build " + pinfo.versionCode;
            }
        } catch (Exception e) {
            Logger.info(this, "Cant read version number");
        }
        DeviceData.VERSION_CODE = version;
        boolean installFinished = SharedPreferencesHelper.getInstance(getApplicationContext()).getPreferences().getBoolean("install_finished", false);
        // The install is retried only while "install_finished" is false, and then only if it
        // failed, no main user exists, or the user has no server id and has not finished account
        // creation.
        if (!installFinished) {
            MainUserItem mainUserItem = getDatabaseHelper().getCurrentMainUser();
            boolean userItemWasSent = mainUserItem != null && mainUserItem.state == MainUserItem.CREATE_ACCOUNT_FINISHED;
            boolean installFailed = SharedPreferencesHelper.getInstance(getApplicationContext()).getPreferences().getBoolean("install_failed", false);
            if (installFailed || mainUserItem == null || ((mainUserItem.extUserId == 0) && !userItemWasSent)) { // if install failed, or user data does not loaded with ext user id
                installAsyncTask = InstallAsyncTask.getInstance(getDatabaseHelper(), getApplicationContext());
                // A finished or cancelled task cannot be executed again, so reSend is used; a
                // pending one is executed; a running one is left alone.
                if (installAsyncTask.isCancelled() || installAsyncTask.getStatus() == CustomAsyncTask.Status.FINISHED) {
                    InstallAsyncTask.reSend(getDatabaseHelper(), getApplicationContext());
                } else if (installAsyncTask.getStatus() == CustomAsyncTask.Status.PENDING) {
                    installAsyncTask.execute();
                }
            }
        }
        // Runs before the timers start. It gets pinfo, which stays null when the lookup failed,
        // and returns at once in that case.
        wasUpdate(pinfo);
        // Code 4 after 1 s makes the first poll-or-stream decision, and code 64 after 2 s starts
        // the daily cache cleanup loop.
        getHandler().sendEmptyMessageDelayed(4, 1000);
        getHandler().sendEmptyMessageDelayed(64, 2000);
        startStreaming();
        // Only the message observer is added here. The avatar and event-id observers are added in
        // startThisService, once the account is finished.
        MessageInfoItem.addDataSetObserver(messageItemObserver);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_DATE_CHANGED);
        // Unregistered in onDestroy; clock changes lead to a forced login check through code 76.
        registerReceiver(timeChangedReceiver, filter);
        fixSettings();
        Logger.info(this, "onCreate(..) finished");
    }

    /**
     * Once the main user is registered with a server id, it loads the stored push id into
     * DeviceData.PUSH_ID. If no id is stored, it requests one.
     */
    private void registerForGoogleRegistration() {

        MainUserItem item = getDatabaseHelper().getCurrentMainUser();
        if (item != null && item.state == MainUserItem.CREATE_ACCOUNT_FINISHED // user was registered
                && item.extUserId != 0) { // and has id

            String id = C2DMessaging.getRegistrationId(this); // load google id
            if (id != null && !"".equals(id)) {
                DeviceData.PUSH_ID = id;
            } else { // register for google push if id is missed
                // Requests are limited to SDK above 7 and to once per hour (3,600,000 ms).
                // lastRegistrationGoogleId starts at 0, so the first request is never blocked.
                if (Build.VERSION.SDK_INT > 7 && (System.currentTimeMillis() - lastRegistrationGoogleId) > (60 * 60 * 1000)) {
                    C2DMessaging.register(getApplicationContext(), "push-sender@mail.example");
                    lastRegistrationGoogleId = System.currentTimeMillis();
                }
            }
        }
        // Starts the 23-hour refresh loop (code 93) only if it is not already pending, so repeated
        // start commands do not stack it.
        if (Build.VERSION.SDK_INT > 7) { // each GOOGLE_REGISTRATION_ID_INTERVAL loads new id
            if (!getHandler().hasMessages(93)) {
                getHandler().sendEmptyMessageDelayed(93, GOOGLE_REGISTRATION_ID_INTERVAL);
            }
        }
        C2DMReceiver.registerListener(this); // register this listener

    }

    /**
     * Called through restoreData on every start. An unfinished account cancels the poll (4) and
     * reconnect (37) loops instead of starting the send loops.
     */
    protected synchronized boolean init() {
        checkSmsAvailable();
        if (getDatabaseHelper().getMainUserState() == MainUserItem.CREATE_ACCOUNT_FINISHED) {
            startThisService();
            return true;
        } else {
            handler.removeMessages(4);
            handler.removeMessages(37);
            return false;
        }
    }

    /**
     * Only GSM phones update HAS_SMS, from the SIM state; other phone types leave it unchanged.
     */
    private void checkSmsAvailable() {
        TelephonyManager telephonyManager = ((TelephonyManager) this.getSystemService(TELEPHONY_SERVICE));
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_GSM) {
                int simState = telephonyManager.getSimState();
                switch (simState) {
                    case TelephonyManager.SIM_STATE_ABSENT:
                        DeviceData.HAS_SMS = false;
                        break;
                    default:
                        DeviceData.HAS_SMS = true;
                        break;
                }
            }
        } else {
            // phoneType is fixed at 0, which equals PHONE_TYPE_NONE, so a missing TelephonyManager
            // sets HAS_SMS to false.
            int phoneType = 0;
            if (phoneType == TelephonyManager.PHONE_TYPE_CDMA)
                DeviceData.HAS_SMS = true;
            else if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
                DeviceData.HAS_SMS = false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.info(this, "onBind(..)");
        return binder;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Logger.info(this, "onStart(..)");
        restoreData();
        super.onStart(intent, startId);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.info(this, "onStartCommand(..)");
        restoreData();
        Logger.info(this, "onStart(..) finished");
        registerForGoogleRegistration();
        new Thread(new Runnable() {
            @Override
            public void run() {
                CommonUtils.deleteFilesInDir(System.currentTimeMillis(), CacheManager.getTempDir(), 1000 * 60 * 10);// 10 min;
            }
        }).start();
        return START_STICKY;
    }

    /**
     * Resets the unread count. Device id and hash are computed only once, and then init decides
     * whether the send loops start.
     */
    public synchronized void restoreData() {
        num = 0;
        if (DeviceData.DEVICE_ID == null) {
            CommonUtils.initDeviceData();
            DeviceData.HASH = CommonUtils.hashMD5(DeviceData.DEVICE_ID);
        }
        init();
    }

    @Override
    public void onDestroy() {
        Logger.info(this, "onDestroy(..)");
        PingMeNotificationManager.getInstance().cancel();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        MessageInfoItem.removeDataSetObserver(messageItemObserver);
        AvatarItem.removeDataSetObserver(avatarItemObserver);
        EventId.removeDataSetObserver(eventIdsObserver);
        if (sendEventThread != null) {
            sendEventThread.stopThread();
        }
        if (pingThread != null) {
            // Only sets the flag. The thread leaves its loop after the current read returns or
            // times out.
            pingThread.interrupt = true;
        }
        if (pongThread != null) {
            pongThread.quit();
        }
        unregisterReceiver(timeChangedReceiver);
        C2DMReceiver.registerListener(null); // unregister this listener
        if(pi != null){
            pi.cancel();
        }
    }


    /**
     * Starts the send chains: plain messages after 60 s, thread and event-id checks at once. It
     * also adds the avatar and event-id observers.
     */
    private void startThisService() {
        Logger.info(this, "startService(..)");
        handler.sendEmptyMessageDelayed(5, 60 * 1000);
        handler.sendEmptyMessage(67);
        handler.sendEmptyMessage(71);
        AvatarItem.addDataSetObserver(avatarItemObserver);
        EventId.addDataSetObserver(eventIdsObserver);
    }

    /**
     * One streaming connection: a handwritten HTTPS POST whose response body is read as a
     * continuous stream. Every exit path closes the socket and queues a reconnect (code 37).
     */
    class PingThread extends Thread {
        volatile boolean interrupt;
        SSLSocket s;
        InputStream reader = null;
        BufferedWriter writer = null;
        boolean needSend = false;

        @Override
        public void run() {
            // Secret used below to sign the request body in the authorization header.
            String auth = CommonUtils.getFromKeyStore("auth");
            // Code 75 has no case of its own and goes to the default branch. The finally block
            // removes it if it is still pending.
            handler.sendEmptyMessage(75);
            try {
                // A nonzero size means the previous connection stopped between decoding and reset,
                // so the shared charBuffer contents are passed on again.
                if (size > 0) {
                    JsonEventHelper.getInstance().addLineToBuffer(charBuffer.subSequence(0, charBuffer.limit()).toString());
                }
                lastTime = System.currentTimeMillis();
                // Registers the provider by class name and falls back to the platform-bundled
                // package name when the first class cannot be loaded.
                try {
                    Security.addProvider(((Provider) Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider").newInstance()));
                } catch (Exception e) {
                    Security.addProvider(((Provider) Class.forName("com.android.org.bouncycastle.jce.provider.BouncyCastleProvider").newInstance()));
                }
                s = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket("s.app.example", 443);
                // A read that gets no data for pingInterval ms throws SocketTimeoutException,
                // which the generic catch takes; the finally block then schedules a reconnect.
                s.setSoTimeout(pingInterval);
                s.setKeepAlive(true);
                // a raw SSLSocket does not check the host name of the certificate
                s.startHandshake();
                // Checks the certificate in the finished session against the expected host name
                // with the default verifier. A mismatch throws, which leads to the same
                // close-and-reconnect path.
                if (!HttpsURLConnection.getDefaultHostnameVerifier().verify("s.app.example", s.getSession())) {
                    throw new SSLPeerUnverifiedException("Host name verification failed");
                }


                reader = s.getInputStream();
                writer = new BufferedWriter(new OutputStreamWriter(s.getOutputStream()));
                NetworkCommandJson json = new NetworkCommandJson("ping", getDatabaseHelper().getCurrentMainUser().extUserId);
                CommonUtils.addAuth(json);
                String postLine = json.toString();
                // Headers and body go out in a single write. The body is signed with an HMAC-SHA1
                // computed from the auth secret.
                String urlString = new StringBuilder("POST /v1/ping HTTP/1.1\r\n")
                        .append("Host: ").append("s.app.example:443\r\n")
                        .append("User-Agent: PingMe 1.8 (Android; Android OS 2.x; en_EN)\r\n")
                        .append("X-R1-Authorization").append(": ").append(CommonUtils.hashHmacSha1(auth, json.toString())).append("\r\n")
                        .append("Content-Type: application/json\r\n")
                        .append("Content-Length: ").append(postLine.length()).append("\r\n\r\n")
                        .append(postLine)
                        .toString();

                writer.write(urlString);
                writer.flush();
                int targetBufferSize = byteBuffer.capacity();
                byte[] bytesBuf = new byte[8192];
                charBuffer = CharBuffer.allocate(targetBufferSize);
                // bytes of a character that the last read split, kept at the start of bytesBuf
                int carried = 0;
                while (!interrupt) {
                    // Reads after the carried bytes, so a split character is completed by the new
                    // data. Returning -1 means the server closed the stream; the finally block
                    // still schedules a reconnect.
                    size = reader.read(bytesBuf, carried, bytesBuf.length - carried);
                    if (size == -1) {
                        Logger.info(this, "FINISH!!!!");
                        return;
                    }

                    // The view covers the carried bytes plus the newly read ones, starting at
                    // index 0.
                    byteBuffer = ByteBuffer.wrap(bytesBuf, 0, carried + size);
                    byteBuffer.rewind();

                    // The check always holds after a successful read, because bytesBuf and the
                    // buffer capacity are both 8,192.
                    if (size > 0 && size <= targetBufferSize) {
                        needSend = true;
                        byteBuffer.limit(carried + size);
                        charBuffer.clear();
                        // Decoding stops before an incomplete trailing sequence. The char buffer
                        // holds 8,192 chars, which is at least the number of bytes, so it cannot
                        // overflow.
                        decoder.decode(byteBuffer, charBuffer, false);
                        charBuffer.flip();
                        JsonEventHelper.getInstance().addLineToBuffer(charBuffer.subSequence(0, charBuffer.limit()).toString());
                        // For example, if a read ends with two bytes of a three-byte UTF-8
                        // character, those two remain, are moved to indices 0 and 1, and the next
                        // read fills from index 2.
                        carried = byteBuffer.remaining();
                        System.arraycopy(bytesBuf, byteBuffer.position(), bytesBuf, 0, carried);
                    }

                    // Any data refreshes lastTime. A pass with no data lets the idle time grow,
                    // and after more than pingInterval ms the loop ends.
                    if (size > 0) {
                        lastTime = System.currentTimeMillis();
                    } else if (System.currentTimeMillis() - lastTime > pingInterval) {
                        interrupt = true;
                    }
                    // Resetting size marks the pass as complete, which the check at the start of
                    // run depends on.
                    size = 0;
                    byteBuffer.clear();
                    try {
                        // A 100 ms pause between reads; interruption is ignored here because the
                        // loop checks the flag instead.
                        Thread.sleep(100);

                    } catch (InterruptedException ie) {
                    }
                }
            } catch (UnknownHostException e) {
                Logger.error(this, "You are trying to connect to an unknown host!");
            } catch (Exception ioe) {
                ioe.printStackTrace();
                Logger.error(this, "" + ioe.getMessage());
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (s != null) {
                    try {
                        s.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (handler.hasMessages(75))
                    handler.removeMessages(75);
                Logger.info(this, "FINISHED THREAD");
                if (!getHandler().hasMessages(37)) {
                    getHandler().sendEmptyMessageDelayed(37, RECONNECT_DELAY);
                }
            }
        }

        /**
         * Closing the streams makes a blocked read throw, so the thread exits promptly rather than
         * at the next timeout.
         */
        public void interruptThread() {
            interrupt = true;
            if (reader != null) {

                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * A started listener means the user is looking at the app, so the unread count and
     * notification are cleared.
     */
    public void onListenerStarted() {
        Logger.info(this, "Listener started");
        num = 0;
        PingMeNotificationManager.getInstance().hideNotification();
    }

    /**
     * Sends one "poll" command only when nobody is logged in through LoginManager, the account and
     * profile setup are finished, and the "facebook_data_finished" flag is set when
     * "facebook_registration" is set. Every other path queues the next decision (code 4) if none
     * is pending.
     */
    public void getIncomingMessages() {
        if (getDatabaseHelper().getCurrentMainUser() != null && !LoginManager.getInstance().isLogin()) {
            boolean finished = SharedPreferencesHelper.getInstance(this).getPreferences().getBoolean("user_data_finished", false);
            boolean isFacebook = SharedPreferencesHelper.getInstance(this).getPreferences().getBoolean("facebook_registration", false);
            boolean fbFinished = SharedPreferencesHelper.getInstance(this).getPreferences().getBoolean("facebook_data_finished", false);
            if (getDatabaseHelper().getCurrentMainUser().state == MainUserItem.CREATE_ACCOUNT_FINISHED && finished && (!isFacebook || (isFacebook && fbFinished))) {
                // A missing server id only marks the main user as changed; the check just below
                // then finds the id still 0 and reschedules.
                if (getDatabaseHelper().getCurrentMainUser().extUserId == 0) {
                    getDatabaseHelper().setMainUserItemChanged();
                }
                if (getDatabaseHelper().getCurrentMainUser().extUserId != 0) {
                    // The stream is stopped before polling so that the two channels never run at
                    // once. The result codes 28 and 29 continue the cycle.
                    interruptThread();
                    NetworkCommandJson request = new NetworkCommandJson("poll", getDatabaseHelper().getCurrentMainUser().extUserId);
                    poll = new SendCommandAsyncTask(getDatabaseHelper(), this, 28, 29);
                    poll.setDirectServerUrl("https://p.app.example/v1/poll");
                    poll.execute(request);
                } else {
                    if (!handler.hasMessages(4)) {
                        sendUpdateToHandler();
                    }
                }
            } else {
                if (!handler.hasMessages(4)) {
                    sendUpdateToHandler();
                }
            }
        } else {
            if (!handler.hasMessages(4)) {
                sendUpdateToHandler();
            }
        }
    }

    public PingMeService() {
        super();
        // The handler is created in the constructor with no looper argument, so it binds to the
        // looper of the thread that builds the service, normally the main thread.
        handler = new Handler() {

            @Override
            public synchronized void handleMessage(Message msg) {
                switch (msg.what) {
                    // Main decision point. A live listener hands over to streaming (37). Otherwise
                    // reconnects are cancelled and the stream stopped, then the service polls
                    // while online or reschedules itself.
                    case 4:
                        if (hasMessages(4)) {
                            removeMessages(4);
                        }
                        if (updateListenerRef != null && updateListenerRef.get() != null) {
                            handler.sendEmptyMessage(37);
                        } else {
                            if (hasMessages(37)) {
                                removeMessages(37);
                            }
                            interruptThread();
                            if (checkInternetConnection()) {
                                getIncomingMessages();
                            } else {
                                sendUpdateToHandler();
                            }
                        }
                        break;
                    case 5:
                        // Removing a pending 5 keeps the loop single before either sending or
                        // retrying in 10 s.
                        if (handler.hasMessages(5)) {
                            handler.removeMessages(5);
                        }
                        if (checkInternetConnection()) {
                            sendNotSentMessages();
                        } else {
                            sendEmptyMessageDelayed(5, SEND_CHECK_DELAY);
                        }
                        break;
                    // Outcomes that need no follow-up.
                    case 24:
                    case 45:
                    case 57:
                    case 96:
                        break;
                    // Failure of the profile update (user_set): it is resent through code 39 with
                    // arg1 1 at most twice. For example, the counter goes 0→1 with a resend, 1→2
                    // with a resend, and 2 resets to 0 without one.
                    case 25:
                        if (numTrySendUserData < 2) {
                            numTrySendUserData++;
                            getHandler().sendMessage(getHandler().obtainMessage(39, 1, 0));
                        } else {
                            numTrySendUserData = 0;
                        }
                        break;
                    // Poll succeeded. With a listener the screen is updated and streaming starts
                    // in 2 s; without one the next poll is scheduled. Either way the notification
                    // cache is cleared 3 s later.
                    case 28:
                        if (updateListenerRef != null && updateListenerRef.get() != null) {
                            updateListenerRef.get().update();
                            if (handler.hasMessages(4)) {
                                handler.removeMessages(4);
                            }
                            sendEmptyMessageDelayed(37, RECONNECT_MIN_DELAY);
                        } else {
                            if (handler.hasMessages(37)) {
                                handler.removeMessages(37);
                            }
                            sendUpdateToHandler();
                        }

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                PingMeNotificationManager.getInstance().clearCache();
                            }
                        }, 3000);

                        break;
                    // Poll failed: retry through streaming in 2 s if a listener exists, or through
                    // the normal poll delay otherwise.
                    case 29:
                        if (updateListenerRef != null && updateListenerRef.get() != null) {
                            sendEmptyMessageDelayed(37,
                                    RECONNECT_MIN_DELAY);
                        } else {
                            sendUpdateToHandler();
                        }
                        break;
                    // A failed message send re-arms code 5 in 10 s, then continues into the thread
                    // check below.
                    case 46:
                        if (handler.hasMessages(5)) {
                            handler.removeMessages(5);
                        }
                        sendEmptyMessageDelayed(5, SEND_CHECK_DELAY);
                        // falls through
                    case 30:
                        if (handler.hasMessages(30)) {
                            handler.removeMessages(30);
                        }
                        if (checkInternetConnection()) {
                            sendNotSentThread();
                        } else {
                            sendEmptyMessageDelayed(30, SEND_CHECK_DELAY);
                        }
                        break;
                    case 31:
                        sendEmptyMessage(67);
                        break;
                    case 32:
                        handler.sendEmptyMessageDelayed(30, SEND_CHECK_DELAY);
                        break;
                    // Streaming supervisor. With a listener and a network, it starts a new
                    // PingThread only if the old one is gone; without a network it retries in 5 s.
                    // Without a listener it stops the stream and switches to polling through code
                    // 4.
                    case 37:
                        if (updateListenerRef != null && updateListenerRef.get() != null) {
                            if (handler.hasMessages(4)) {
                                removeMessages(4);
                            }
                            if (checkInternetConnection()) {
                                Logger.info(this, "Network available");
                                if (pingThread == null || !pingThread.isAlive()
                                        || pingThread.isInterrupted()) {
                                    startStreaming();
                                }
                            } else {
                                Logger.info(this, "Network not available");
                                sendEmptyMessageDelayed(37,
                                        RECONNECT_DELAY);
                            }


                        } else {
                            interruptThread();
                            if (!handler.hasMessages(4)) {
                                sendEmptyMessage(4);
                            }
                        }
                        break;
                    // Uploads unsent avatars unless there are none. A running task defers the
                    // upload 10 s; the codes 39 and 40 continue the chain.
                    case 38: {
                        AvatarItem[] items = getDatabaseHelper().getAllUnsentAvatars();
                        if (items == null || items.length == 0) {
                            break;
                        }
                        if (sendAvatarAsyncTask == null || sendAvatarAsyncTask.isCancelled() || sendAvatarAsyncTask.getStatus() == CustomAsyncTask.Status.FINISHED) {
                            sendAvatarAsyncTask = new SendAvatarAsyncTask(getDatabaseHelper(), PingMeService.this, 39, 40);
                            sendAvatarAsyncTask.execute();
                        } else {
                            sendEmptyMessageDelayed(38, SEND_CHECK_DELAY);
                        }
                        break;
                    }
                    case 39:
                        // Only a nonzero arg1 sends the profile update. It carries the stored
                        // "facebook_id" as a number under base.fb_id, and the current avatar and
                        // use_fb_avatar under state.
                        if (msg.arg1 != 0) {

                            MainUserItem item = getDatabaseHelper().getCurrentMainUser();

                            NetworkCommandJson json = new NetworkCommandJson("user_set", item.extUserId);
                            try {
                                JSONObject base = new JSONObject();
                                String fbId = SharedPreferencesHelper.getInstance(PingMeService.this).getPreferences().getString("facebook_id", null);

                                if (fbId != null) {
                                    // A non-numeric stored id throws NumberFormatException, which
                                    // the catch below logs, so no update is sent.
                                    base.put("fb_id", Long.valueOf(fbId));
                                }
                                json.put("base", base);

                                // state object
                                JSONObject state = new JSONObject();
                                AvatarItem avatarItem = getDatabaseHelper().getAvatarItemForMainUser();
                                if (avatarItem != null) {
                                    state.put("avatar_id", avatarItem.extAvatarId);
                                    state.put("avatar_bucket", avatarItem.extBucketId);
                                }


                                state.put("use_fb_avatar", item.useFbAvatar);
                                json.put("state", state);
                                // The codes 24 and 25 continue the chain: 24 is ignored, and 25
                                // retries up to twice.
                                SendCommandAsyncTask task = new SendCommandAsyncTask(getDatabaseHelper(), PingMeService.this, 24, 25);
                                task.execute(json);
                            } catch (Exception e) {
                                Logger.error(this, "" + e.getMessage());
                            }
                        }
                        break;
                    case 40: {
                        // After code 40, an avatar still not uploaded triggers another upload
                        // attempt in 5 s (SEND_CHECK_DELAY / 2).
                        AvatarItem avatar = getDatabaseHelper().getAvatarItemForMainUser();
                        if (avatar != null && !avatar.isUploaded) {
                            sendEmptyMessageDelayed(38, SEND_CHECK_DELAY / 2);
                        }
                        break;
                    }
                    // Delays the contacts task by 10 s (code 59).
                    case 58:
                        sendEmptyMessageDelayed(59, 10000);
                        break;
                    case 59:
                        new PmeContactsAsyncTask(PingMeService.this, getDatabaseHelper()).execute(new Boolean[]{});
                        break;
                    // Daily cache cleanup: it runs, then queues itself again 86,400,000 ms later.
                    case 64:
                        if (handler.hasMessages(64)) {
                            handler.removeMessages(64);
                        }
                        CacheManager.clearCache(getDatabaseHelper());
                        handler.sendEmptyMessageDelayed(64, ONE_DAY);
                        break;
                    // Sent 3 s after the listener is cleared. If a listener has attached again in
                    // the meantime, the stream is kept; otherwise it is stopped.
                    case 65:
                        if (handler.hasMessages(65)) {
                            handler.removeMessages(65);
                        }
                        if (updateListenerRef != null && updateListenerRef.get() != null)
                            break;

                        interruptThread();
                        break;
                    // Entry to the thread send chain. Offline it retries every 5 s rather than
                    // every 10 s.
                    case 67:
                        if (handler.hasMessages(67)) {
                            handler.removeMessages(67);
                        }
                        if (checkInternetConnection()) {
                            sendNotSentThread();
                        } else {
                            sendEmptyMessageDelayed(67, 5000);
                        }
                        break;
                    // Thread sending succeeded, so plain messages are sent next.
                    case 68:
                        sendEmptyMessage(5);
                        break;
                    // Thread sending failed, so the check is retried in 10 s.
                    case 69:
                        if (handler.hasMessages(67)) {
                            handler.removeMessages(67);
                        }
                        sendEmptyMessageDelayed(67, SEND_CHECK_DELAY);
                        break;
                    case 71:
                        if (handler.hasMessages(71)) {
                            handler.removeMessages(71);
                        }
                        sendNotSentEventIds();
                        break;
                    // Login renewal. An arg1 of -1 skips the stored time and logs in at once when
                    // logged out. Otherwise, for example, a "login_time" 10 h old gives 36,000,000
                    // ms elapsed, and the check is requeued after 86,400,000 − 36,000,000 =
                    // 50,400,000 ms (14 h).
                    case 76: {
                        if (handler.hasMessages(76)) {
                            handler.removeMessages(76);
                        }
                        long lastUpdate = msg.arg1 == -1 ? -1 : SharedPreferencesHelper.getInstance(getApplicationContext()).getPreferences().getLong("login_time", -1);
                        long currentTime = System.currentTimeMillis();
                        currentTime -= lastUpdate;
                        if (lastUpdate != -1 && currentTime <= ONE_DAY) {
                            currentTime = ONE_DAY - currentTime;
                            if (currentTime < 0) {
                                currentTime = 0;
                            }
                            getHandler().sendEmptyMessageDelayed(76, currentTime);
                        } else {
                            if (!LoginManager.getInstance().isLogin()) {
                                LoginManager.getInstance().login();
                            }
                        }
                        break;
                    }
                    // Cancels any pending login renewal.
                    case 77:
                        if (handler.hasMessages(76)) {
                            handler.removeMessages(76);
                        }
                        break;
                    // Starts a fresh 24-hour login timer.
                    case 78:
                        getHandler().sendEmptyMessageDelayed(76, ONE_DAY);
                        break;
                    // Re-requests a push id for a registered user with a server id on SDK above 7,
                    // then requeues itself every 23 h whether or not it registered.
                    case 93: {
                        MainUserItem item = getDatabaseHelper().getCurrentMainUser();
                        if (item != null && item.state == MainUserItem.CREATE_ACCOUNT_FINISHED && item.extUserId != 0 && Build.VERSION.SDK_INT > 7) {
                            C2DMessaging.register(getApplicationContext(), "push-sender@mail.example");
                        }
                        getHandler().sendEmptyMessageDelayed(93, GOOGLE_REGISTRATION_ID_INTERVAL);
                        break;
                    }
                    // Runs the avatar task with codes 95 and 96. Case 95 leads to the thread send
                    // check (67), and 96 is ignored; a running task defers this by 10 s.
                    case 94:
                        if (sendAvatarAsyncTask == null || sendAvatarAsyncTask.isCancelled() || sendAvatarAsyncTask.getStatus() == CustomAsyncTask.Status.FINISHED) {
                            sendAvatarAsyncTask = new SendAvatarAsyncTask(getDatabaseHelper(), PingMeService.this, 95, 96);
                            sendAvatarAsyncTask.execute();
                        } else {
                            sendEmptyMessageDelayed(94, SEND_CHECK_DELAY);
                        }
                        break;
                    case 95:
                        handler.sendEmptyMessage(67);
                        break;
                    default:
                        super.handleMessage(msg);
                        break;
                }
            }

        };
    }

    /**
     * Returns the shared static handler; callers queue codes on it.
     */
    public Handler getHandler() {
        return handler;
    }

    /**
     * Local binding only: callers in the same process get the service object directly.
     */
    public class LocalBinder extends Binder
    {
        public PingMeService getService()
        {
            return PingMeService.this;
        }
    }

    /**
     * Attaching or clearing the listener switches channels. Code 4 is queued as a fallback, and
     * then either streaming starts in 2 s (37) or the stream is stopped 3 s later (65).
     */
    public void setUpdateListener(ServiceListener updateListener) {
        if (updateListener == null) {
            updateListenerRef = null;
            PingMeNotificationManager.getInstance().setUpdateListener(null);
        } else {
            updateListenerRef = new WeakReference<ServiceListener>(updateListener);
            PingMeNotificationManager.getInstance().setUpdateListener(updateListener);
        }
        if (Build.VERSION.SDK_INT >= 8 && DeviceData.PUSH_ID != null){
            handler.sendEmptyMessageDelayed(4, 5 * 60 * 1000);
        } else {
            handler.sendEmptyMessageDelayed(4, 5000);
        }

        if (handler.hasMessages(37)) {
            handler.removeMessages(37);
        }
        if (updateListener != null) {
            handler.sendEmptyMessageDelayed(37, RECONNECT_MIN_DELAY);
        } else {
            // When the listener is null, code 4 is queued a second time with the same delay. The
            // first to run removes the other, because case 4 clears pending 4s.
            if (Build.VERSION.SDK_INT >= 8 && DeviceData.PUSH_ID != null) {
                handler.sendEmptyMessageDelayed(4, 5 * 60 * 1000);
            } else {
                handler.sendEmptyMessageDelayed(4, 5000);
            }
            handler.sendEmptyMessageDelayed(65, 3000);
        }

    }

    /**
     * Rereads the read timeout, then opens a stream only after profile setup and a server id
     * exist; otherwise it retries through code 37 in 15 s.
     */
    public void startStreaming() {
        pingInterval = SharedPreferencesHelper.getInstance(getApplicationContext()).getPreferences().getInt("ping", 30000);
        boolean finished = SharedPreferencesHelper.getInstance(this).getPreferences().getBoolean("user_data_finished", false);
        boolean isFacebook = SharedPreferencesHelper.getInstance(this).getPreferences().getBoolean("facebook_registration", false);
        boolean fbFinished = SharedPreferencesHelper.getInstance(this).getPreferences().getBoolean("facebook_data_finished", false);
        if (finished && (!isFacebook || fbFinished)) {
            if (getDatabaseHelper().getCurrentMainUser() != null && getDatabaseHelper().getCurrentMainUser().extUserId != 0) {

                // Keeps one live PingThread. The pong task is created once and restarted with each
                // new connection.
                if (pingThread == null || pingThread.isInterrupted() || !pingThread.isAlive()) {
                    pingThread = new PingThread();
                    pingThread.start();
                    if (pongThread == null) {
                        pongThread = new SendPongTask(getDatabaseHelper(), this);
                    }
                    pongThread.startSends();
                }
            } else {
                getHandler().sendEmptyMessageDelayed(37, 15000);

            }
        } else {
            getHandler().sendEmptyMessageDelayed(37, 15000);
        }
    }

    /**
     * Applies saved settings at creation: the 24-hour login timer when "is_logged_in" is set, the
     * read timeout from "ping", and the pong interval from "pong" when the pong task already
     * exists.
     */
    public void fixSettings() {
        SharedPreferences preferences = SharedPreferencesHelper.getInstance(getApplicationContext()).getPreferences();
        if (preferences.getBoolean("is_logged_in", false)) { // user must be logged each LOGIN_DELAY
            getHandler().sendEmptyMessageDelayed(76, LOGIN_DELAY);
        }
        if (preferences.contains("ping")) { // if ping settings was saved, set this
            pingInterval = SharedPreferencesHelper.getInstance(getApplicationContext()).getPreferences().getInt("ping", 30000);
        }
        if (preferences.contains("pong")) {// if pong settings was saved, set this
            int pong = SharedPreferencesHelper.getInstance(getApplicationContext()).getPreferences().getInt("pong", -1);
            if (pong != -1) {
                if (pongThread != null) {
                    pongThread.pongInterval = pong;
                }
            }
        }
    }

    /**
     * Reports connected only when the active network is available and connected. If querying the
     * system service throws, the default true is returned.
     */
    private boolean checkInternetConnection() {
        boolean connected = true;
        try {
            ConnectivityManager connectionManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectionManager.getActiveNetworkInfo();
            connected = activeNetwork != null && activeNetwork.isAvailable() && activeNetwork.isConnected();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return connected;
    }

    /**
     * Returns false at once without package info. Otherwise it first turns stored "unknown"
     * container properties into containers, then compares versionName with the saved "old_version"
     * to detect an app update.
     */
    public boolean wasUpdate(PackageInfo pInfo) {
        if (pInfo == null) {
            return false;
        }
        // Need to convert unknown containers
        ArrayList<ContainerItem> containerItems = getDatabaseHelper().getUnknownContainerItems();
        ContainerItem item = null;
        ContainerProperty[] properties = null;
        // Each property keyed "unknown" holds JSON for a container. The new container takes the
        // old one's message and index, so it lands in the same place; a property whose JSON fails
        // to parse is skipped.
        for (int x = 0, size = containerItems.size(); x < size; x++) {
            item = containerItems.get(x);
            properties = getDatabaseHelper().getContainerPropertyWithContainerItemId(item._id);
            if (properties != null) {
                for (int i = 0; i < properties.length; i++) {
                    ContainerProperty property = properties[i];
                    if (property.key == null || !property.key.equals("unknown")) {
                        continue;
                    } else {
                        String value = property.value;
                        if (value != null) {
                            JSONObject jsonObject;
                            try {
                                jsonObject = new JSONObject(value);
                                ContainerItem containerItem = new ContainerItem(getDatabaseHelper());
                                containerItem.initFromJson(jsonObject);
                                containerItem.messageItemId = item.messageItemId;
                                containerItem.containerIndex = item.containerIndex;
                                containerItem.insertOrUpdate();
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                }
                // The old container is deleted whenever it has properties, even if none of them
                // converted.
                item.delete();
            }
        }
        String version = pInfo.versionName;

        String oldVersion = SharedPreferencesHelper.getInstance(PingMeApplication.getApplication().getApplicationContext()).getPreferences().getString("old_version", null);
        // On a changed version it saves the new version, sets "was_update" and clears
        // "is_logged_in", re-checks push registration and forces an immediate login check with
        // code 76 and arg1 -1.
        if (oldVersion != null && !oldVersion.equals(version)) {
            Logger.info(this, "UPDATED !!!");

            SharedPreferencesHelper.getInstance(PingMeApplication.getApplication().getApplicationContext()).putPreference("old_version", version); // save new version in local preferences
            SharedPreferencesHelper.getInstance(PingMeApplication.getApplication().getApplicationContext()).putPreference("was_update", true);
            SharedPreferencesHelper.getInstance(PingMeApplication.getApplication().getApplicationContext()).putPreference("is_logged_in", false);
            if (oldVersion != null) {
                registerForGoogleRegistration();
                Message msg = Message.obtain();
                msg.arg1 = -1;
                msg.what = 76;
                getHandler().sendMessage(msg);
            }
            return true;
        } else if (oldVersion == null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SharedPreferencesHelper.getInstance(PingMeApplication.getApplication().getApplicationContext()).putPreference("old_version", version);
                    SharedPreferencesHelper.getInstance(PingMeApplication.getApplication().getApplicationContext()).putPreference("was_update", false);
                }
            }).start();
        }

        return false;
    }

    /**
     * Any time, timezone or date change forces a login check 3 s later, with arg1 -1 so that the
     * stored login time is ignored.
     */
    private final BroadcastReceiver timeChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (action != null && (action.equals(Intent.ACTION_TIME_CHANGED) ||
                        action.equals(Intent.ACTION_TIMEZONE_CHANGED) ||
                        action.equals(Intent.ACTION_DATE_CHANGED))) {
                    Message msg = Message.obtain();
                    msg.what = 76;
                    msg.arg1 = -1;
                    getHandler().sendMessageDelayed(msg, 3000);
                }
            }

        }
    };
    /**
     * Returned from onBind. It is a field initializer, so it exists before any binding.
     */
    private final IBinder binder = new LocalBinder();


}
