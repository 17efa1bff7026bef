/*
 * Acknowledges received event ids to the push server and purges the acknowledged ones. A looper
 * thread owns EventIdHandler, which turns each notyfyNewEventId call into a needSend flag set
 * under lock and restarts worker threads that have ended. EventSenderRunnable wakes on that flag,
 * posts every NONE-state id in one event_ack command and marks them SENT. DeleteSentIds deletes
 * SENT rows every 20 seconds. stopThread clears isStarted, which ends both worker loops, and quits
 * the looper.
 */
package com.valdedex.pingme.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.valdedex.pingme.common.EventId;
import com.valdedex.pingme.common.MainUserItem;
import com.valdedex.pingme.common.json.NetworkCommandJson;
import com.valdedex.pingme.network.utils.Operation;
import com.valdedex.pingme.utils.CommonUtils;
import com.valdedex.pingme.utils.DBHelper;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class SendEventIdsTask {
    private static final int NOTIFY_EVENT_ID_RECEIVED = 1;

    private EventIdHandler handler;
    private DBHelper dbHelper;
    private Context context;
    private Thread eventIdsDeleter;
    /**
     * Run flag checked by both worker loops and cleared by stopThread.
     */
    private boolean isStarted = true;
    private final Object lock = new Object();
    /**
     * Set by the handler, and cleared by the sender before it reads the database, so an id that
     * arrives during a send triggers another round.
     */
    private volatile boolean needSend;
    private Thread eventIdsSender;

    /**
     * One Operation and one NetworkConnection are reused by the sender thread, and postData is
     * overwritten before each post.
     */
    final Operation operation = new Operation();
    final NetworkConnection connection = new NetworkConnection();

    public SendEventIdsTask(DBHelper dbHelper, Context context) {
        this.dbHelper = dbHelper;
        this.context = context;

        // handler is assigned on the new thread, so it stays null for a short time after
        // construction, and notyfyNewEventId drops notifications until it is set.
        Thread thread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                handler = new EventIdHandler();
                Looper.loop();
            }
        };
        thread.start();
        operation.serviceUrl = "https://push.service.example/v1/push";
        operation.requestProperties = new HashMap<String, String>();
        operation.requestProperties.put("Content-Type", "application/json");
        initSender();
        initDeleter();
    }

    private void initDeleter() {
        eventIdsDeleter = new DeleteSentIds();
        // Daemon threads do not keep the process alive.
        eventIdsDeleter.setDaemon(true);
        eventIdsDeleter.start();
    }

    private void initSender() {
        eventIdsSender = new EventSenderRunnable();
        eventIdsSender.setDaemon(true);
        eventIdsSender.start();
    }


    public void stopThread() {
        // The notify wakes the sender from its one-second wait so it sees the cleared flag at
        // once, while the deleter may sleep up to 20 seconds before it stops.
        isStarted = false;
        synchronized (this.lock) {
            this.lock.notifyAll();
        }
        if (handler != null) {
            handler.getLooper().quit();
        }
    }

    public void notyfyNewEventId() {
        if (handler != null) {
            handler.sendEmptyMessage(NOTIFY_EVENT_ID_RECEIVED);
        }
    }

    // Periodically removes event ids that were already acknowledged
    private class DeleteSentIds extends Thread {
        @Override
        public void run() {
            while (isStarted) {
                // state 2: sent
                EventId[] eventIds = dbHelper.getEventIdWithState(EventId.SENT);
                if (eventIds != null) {
                    for (EventId eventId : eventIds) {
                        eventId.delete();
                    }
                }
                try {
                    // Rows the sender marks SENT are removed on a later pass, at most about 20
                    // seconds afterwards.
                    Thread.sleep(20000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private class EventIdHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case NOTIFY_EVENT_ID_RECEIVED:
                    // Pending duplicate notifications are removed, so a burst of notifications
                    // leads to a single send round.
                    if (handler.hasMessages(NOTIFY_EVENT_ID_RECEIVED)) {
                        handler.removeMessages(NOTIFY_EVENT_ID_RECEIVED);
                    }
                    synchronized (SendEventIdsTask.this.lock) {
                        needSend = true;
                        lock.notifyAll();
                    }
                    // Worker threads that have ended are replaced, so the next notification
                    // revives them.
                    if (eventIdsDeleter==null||!eventIdsDeleter.isAlive()) {
                        initDeleter();
                    }

                    if (eventIdsSender==null||!eventIdsSender.isAlive()) {
                        initSender();
                    }


                    break;
            }
        }
    }

    class EventSenderRunnable extends Thread {

        @Override
        public void run() {
            while (isStarted) {
                // With no request pending, the sender polls every second, and a notifyAll from the
                // handler cuts the wait short.
                if(!needSend) {
                    try {
                        synchronized (lock) {
                            lock.wait(1000);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }

                synchronized (lock) {
                    needSend = false;
                }
                MainUserItem mainUserItem = dbHelper.getCurrentMainUser();
                int currentUserId = mainUserItem.extUserId;

                // state 0: received, not yet acknowledged
                EventId[] eventIds = dbHelper.getEventIdWithState(EventId.NONE);

                try {
                    // All pending ids go into one event_ack command; for example, ids 5 and 9 give
                    // event_id [5,9].
                    int size = eventIds.length;
                    if (size > 0) {
                        NetworkCommandJson mainCommandJson = new NetworkCommandJson("event_ack", currentUserId);
                        JSONArray jsonArray = new JSONArray();

                        for (int i = 0; i < size; i++) {
                            EventId eventIdObject = eventIds[i];
                            jsonArray.put(eventIdObject.eventId);
                        }

                        try {
                            mainCommandJson.put("event_id", jsonArray);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // The ids stay in the NONE state, and since needSend was already
                            // cleared they wait for the next notification.
                            continue;
                        }

                        CommonUtils.addAuth(mainCommandJson);
                        operation.postData = mainCommandJson.toString();

                        String response = connection.post(operation);


                        if (response == null) {
                            // A failed post keeps the ids in NONE and schedules a retry
                            // notification in 5 seconds.
                            handler.sendEmptyMessageDelayed(NOTIFY_EVENT_ID_RECEIVED, 5000);
                            continue;
                        }

                        // Ids are marked SENT only after a non-null reply, and ids added to the
                        // database after the query stay NONE for the next round.
                        for (int i = 0; i < size; i++) {
                            EventId eventIdObject = eventIds[i];
                            eventIdObject.state = EventId.SENT;
                            eventIdObject.insertOrUpdate();
                        }
                        synchronized (lock) {
                            lock.notifyAll();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Any other failure re-notifies at once, with no delay.
                    handler.sendEmptyMessage(NOTIFY_EVENT_ID_RECEIVED);
                }
            }
        }
    }
}
