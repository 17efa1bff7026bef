/*
 * Sends a periodic "pong" command for the current main user to the pong endpoint. A Looper thread
 * runs EventIdHandler, which on each SEND_PONG sets the needSend flag and reschedules itself after
 * pongInterval ms, taken from the "pong" preference with 15000 as the default. A separate
 * PongSenderRunnable thread polls that flag every 500 ms and performs the post. stopSends halts
 * both the schedule and the sender, startSends restarts them, and quit also ends the Looper
 * thread.
 */
package com.valdedex.pingme.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.valdedex.pingme.common.MainUserItem;
import com.valdedex.pingme.common.json.NetworkCommandJson;
import com.valdedex.pingme.network.utils.Operation;
import com.valdedex.pingme.utils.CommonUtils;
import com.valdedex.pingme.utils.DBHelper;
import com.valdedex.pingme.utils.SharedPreferencesHelper;

import java.util.HashMap;

public class SendPongTask {

    /**
     * Cleared by stopSends; the sender thread leaves its loop when it reads false.
     */
    private volatile boolean isStarted = true;

    private static final int SEND_PONG = 1;

    private static final int PONG_DELAY = 15000;

    //trigger
    private transient volatile boolean needSend;

    private DBHelper dbHelper;

    private final Object lock = new Object();

    /**
     * Assigned on the Looper thread, possibly after the constructor returns, so it may still be
     * null when stopSends or startSends run; both check for that.
     */
    private EventIdHandler handler;

    /**
     * Shared by all posts; only postData changes, and only on the sender thread.
     */
    final Operation operation = new Operation();
    final NetworkConnection connection = new NetworkConnection();
    public int pongInterval = PONG_DELAY;

    private Context context;
    private volatile Thread pongSender;


    public SendPongTask(DBHelper dbHelper, Context context) {
        this.dbHelper = dbHelper;
        this.context = context;
        // The Looper thread queues the first SEND_PONG itself, so a pong is due right after
        // construction.
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                handler = new EventIdHandler();
                handler.sendEmptyMessage(SEND_PONG);
                Looper.loop();
            }
        }.start();
        operation.serviceUrl = "https://api.messenger.example/v1/pong";
        operation.requestProperties = new HashMap<String, String>();
        operation.requestProperties.put("Content-Type", "application/json");
        pongSender = new PongSenderRunnable();
        pongSender.start();
    }

    public void stopSends() {
        isStarted = false;
        if (handler != null) {
            if (handler.hasMessages(SEND_PONG)) {
                handler.removeMessages(SEND_PONG);
            }
        }
    }

    /**
     * Stops sends for good: the handler's thread ends too.
     */
    public void quit() {
        stopSends();
        if (handler != null) {
            handler.getLooper().quit();
        }
    }

    public void startSends() {
        System.out.println("START SENDS PONG");
        // -1 means no stored preference, and the current interval is kept.
        int tempPongInterval = SharedPreferencesHelper.getInstance(context).getPreferences().getInt("pong", -1);
        if (tempPongInterval != -1) {
            pongInterval = tempPongInterval;
        }
        // A new sender is started only if none is alive or sends were stopped; a replaced thread
        // leaves its loop at its next check, because pongSender no longer refers to it.
        if (pongSender == null || !pongSender.isAlive() || !isStarted) {
            isStarted = true;
            pongSender = new PongSenderRunnable();
            pongSender.start();
        }
        if (handler != null) {
            // Requests an immediate pong and restarts the periodic schedule from now.
            handler.sendEmptyMessage(SEND_PONG);
        }
    }

    private class EventIdHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SEND_PONG:
                    synchronized (lock) {
                        needSend = true;
                    }

                    // Removing pending SEND_PONG messages keeps just one delayed message queued;
                    // for example, a startSends call during a wait resets the timer.
                    if (handler.hasMessages(SEND_PONG)) {
                        handler.removeMessages(SEND_PONG);
                    }
                    int tempPongInterval = SharedPreferencesHelper.getInstance(context).getPreferences().getInt("pong", -1);
                    if (tempPongInterval != -1) {
                        pongInterval = tempPongInterval;
                    }
                    // The interval is in milliseconds; for example, a preference of 30000 gives
                    // one pong every 30 s.
                    handler.sendEmptyMessageDelayed(SEND_PONG, pongInterval);
                    break;
            }
        }
    }

    class PongSenderRunnable extends Thread {
        @Override
        public void run() {
            while (isStarted && pongSender == this) {
                if (needSend) {
                    synchronized (lock) {
                        needSend = false;
                    }
                    MainUserItem userItem = dbHelper.getCurrentMainUser();
                    int id = userItem.extUserId;
                    try {
                        NetworkCommandJson networkCommandJson = new NetworkCommandJson("pong", id);
                        CommonUtils.addAuth(networkCommandJson);
                        operation.postData = networkCommandJson.toString();
                        String response = connection.post(operation);
                        if (response == null) {
                            // A failed post queues a retry after 5000 ms; when it fires,
                            // handleMessage drops the regular pending message and restarts the
                            // interval from then.
                            handler.sendEmptyMessageDelayed(SEND_PONG, 5000);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.sendEmptyMessageDelayed(SEND_PONG, 5000);
                    }
                } else {
                    try {
                        // Polls every 500 ms, so a pong goes out up to half a second after it was
                        // requested.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
