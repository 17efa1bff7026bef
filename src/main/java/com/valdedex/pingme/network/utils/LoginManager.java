/*
 * Runs one app-wide login attempt at a time. A login call sets the volatile isLogin flag and posts
 * message 76, whose handler starts a LoginAsyncTask that is handed the same handler. Codes 77 and
 * 78 arriving on that handler clear the flag and are relayed to the CommonActivity registered
 * through login(Context), while that activity is still alive. cancel() clears the flag, drops
 * queued starts and cancels the running task.
 */
package com.valdedex.pingme.network.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.valdedex.pingme.CommonActivity;
import com.valdedex.pingme.PingMeApplication;
import com.valdedex.pingme.network.registration.LoginAsyncTask;
import com.valdedex.pingme.utils.DBHelper;
import com.valdedex.pingme.utils.SharedPreferencesHelper;

import java.lang.ref.WeakReference;

public class LoginManager {
    private static LoginManager loginManager;
    private static DBHelper dbHelper;
    private WeakReference<Context> contextRef;
    private LoginAsyncTask loginAsyncTask;
    private volatile boolean isLogin;

    /**
     * Built without a Looper argument, so it is bound to the thread that first calls getInstance,
     * which must therefore have a Looper.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // start the login task
                case 76: {
                    if(handler.hasMessages(76)) {
                        handler.removeMessages(76);
                    }
                    // A new task starts unless the previous one was cancelled and has not yet
                    // finished; in that case this start is dropped.
                    if (loginAsyncTask == null || !(loginAsyncTask.isCancelled()
                        && loginAsyncTask.getStatus() != CustomAsyncTask.Status.FINISHED)) {
                        loginAsyncTask = new LoginAsyncTask(dbHelper, handler);
                        loginAsyncTask.execute();
                    }
                }
                    break;

                case 77: {
                    isLogin = false;
                    if(contextRef != null && contextRef.get() != null
                            && contextRef.get() instanceof CommonActivity) {
                        ((CommonActivity) contextRef.get()).getHandler()
                                .sendEmptyMessage(msg.what);
                    }
                }
                    break;

                // Besides ending the attempt as 77 does, this also discards a scheduled retry
                // start.
                case 78: {
                    isLogin = false;
                    if(handler.hasMessages(76)) {
                        handler.removeMessages(76);
                    }
                    if(contextRef != null && contextRef.get() != null
                            && contextRef.get() instanceof CommonActivity) {
                        ((CommonActivity) contextRef.get()).getHandler()
                                .sendEmptyMessage(msg.what);
                    }
                }
                    break;
            }

            super.handleMessage(msg);
        }
    };

    private LoginManager() {};

    /**
     * The instance is created lazily without locking, and the database helper is fetched only on
     * that first call.
     */
    public static LoginManager getInstance() {
        if(loginManager == null) {
            loginManager = new LoginManager();
            dbHelper = PingMeApplication.getApplication().getDBHelper();
        }
        return loginManager;
    }

    public void login() {
        // The flag is read before the branch. A fresh start resets it to false, while during a
        // running attempt a true value replaces any queued start with a delayed one.
        boolean needUpdateLogin = SharedPreferencesHelper.getInstance(PingMeApplication.getApplication()
                .getApplicationContext()).getPreferences().getBoolean("updated_google_registration_id", false);
        if(!isLogin()) {
            SharedPreferencesHelper.getInstance(PingMeApplication.getApplication()
                    .getApplicationContext()).putPreference("updated_google_registration_id", false);
            isLogin = true;
            handler.sendEmptyMessage(76);
        } else if(needUpdateLogin) {
            // retry the login in ten minutes
            handler.removeMessages(76);
            handler.sendEmptyMessageDelayed(76, 600000L);
        }
    }

    /**
     * Unlike login(), this leaves the preference flag untouched and only registers where results
     * are relayed.
     */
    public void login(Context context) {
        contextRef = new WeakReference<Context>(context);
        if(!isLogin()) {
            isLogin = true;
            handler.sendEmptyMessage(76);
        }
    }

    public void cancel() {
        contextRef = null;
        isLogin = false;
        if(handler.hasMessages(76)) {
            handler.removeMessages(76);
        }
        if(loginAsyncTask != null) {
            // Until this task reports FINISHED, start messages will not create a replacement.
            loginAsyncTask.cancel(false);
        }
    }

    public synchronized boolean isLogin() {
        return isLogin;
    }
}
