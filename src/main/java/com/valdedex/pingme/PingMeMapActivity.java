/*
 * Base class for map screens that keeps a binding to PingMeService while the screen is in the
 * foreground. onCreate starts the service when it is not already running. onResume and onPause
 * post bindRunnable and unBindRunnable to the shared handler; these track isServiceBound and call
 * bindService or unbindService under the mConnection lock. Once connected, mConnection registers
 * the activity as the service's update listener. The handler forwards a fixed set of message codes
 * to the subclass's handleMessageActivity, and the class also offers progress-overlay helpers,
 * image-search launchers and a progress dialog that dismisses only while started.
 */
package com.valdedex.pingme;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.maps.MapActivity;
import com.google.android.maps.Overlay;
import com.valdedex.pingme.utils.DBHelper;
import com.valdedex.pingme.utils.LocationHelper;
import com.valdedex.pingme.utils.Logger;

import java.util.List;

public abstract class PingMeMapActivity extends MapActivity implements ServiceListener {
    protected PingMeService mBoundService;
    /**
     * Volatile because it is set on the main looper and read on the bind worker thread; binding
     * and unbinding are serialised on mConnection.
     */
    protected volatile boolean isServiceBound;

    /**
     * Location updates from this helper are stopped in onPause.
     */
    protected LocationHelper locationHelper = new LocationHelper();

    protected boolean isShowDialog;
    
    private volatile boolean isAttachedProgressDialog;

    protected Location location;

    protected List<Overlay> mapOverlays;

    protected Intent getServiceIntent() {
        return new Intent(this, PingMeService.class);
    }

    /**
     * Posting both bind and unbind to the same handler runs them in the order they were requested.
     */
    void doBindService() {
        getHandler().post(bindRunnable);
    }

    void doUnbindService() {
        getHandler().post(unBindRunnable);
    }

    protected boolean isRouteDisplayed() {
        return false;
    }

    /**
     * Checking isServiceRunning first avoids a second start. The start is posted, so it runs after
     * onCreate has returned.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isServiceRunning(this)) {
            getHandler().post(new Runnable() {
                public void run() {
                    startService(getServiceIntent());
                }

            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The analytics session opened here is closed in onStop, so each visible period of the
        // screen forms one session.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    protected void setTitleText(int resourceId) {
        ((TextView) findViewById(R.id.title_text_view)).setText(getString(resourceId));
    }

    /**
     * The binding lasts from onResume until the matching onPause.
     */
    protected void onResume() {
        super.onResume();
        doBindService();
    }

    /**
     * The listener is cleared before unbinding, so the service stops calling back into the paused
     * activity.
     */
    protected void onPause() {
        if (mBoundService != null) {
            mBoundService.setUpdateListener(null);
        }
        doUnbindService();
        locationHelper.stopUpdates();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    protected void showToast(String message, int duration) {
        Toast.makeText(getApplicationContext(), message, duration).show();
    }

    protected abstract void handleMessageActivity(Message msg);

    /**
     * Created on the thread that constructs the activity, so the bind and unbind runnables and
     * forwarded messages run on that thread's looper. The listed codes go to
     * handleMessageActivity; any other code falls through to Handler's default handleMessage,
     * which does nothing.
     */
    protected Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    handleMessageActivity(msg);
                    break;
                case 2:
                    handleMessageActivity(msg);
                    break;
                case 3:
                    handleMessageActivity(msg);
                    break;
                case 33:
                    handleMessageActivity(msg);
                    break;
                case 34:
                    handleMessageActivity(msg);
                    break;
                case 35:
                    handleMessageActivity(msg);
                    break;
                case 36:
                    handleMessageActivity(msg);
                    break;
                case 47:
                    handleMessageActivity(msg);
                    break;
                case 48:
                    handleMessageActivity(msg);
                    break;
                case 49:
                    handleMessageActivity(msg);
                    break;
                case 50:
                    handleMessageActivity(msg);
                    break;
                case 66:
                    handleMessageActivity(msg);
                    break;
                case 79:
                    handleMessageActivity(msg);
                    break;
                case 92:
                    handleMessageActivity(msg);
                    break;
                case 97:
                    handleMessageActivity(msg);
                    break;
                case 98:
                    handleMessageActivity(msg);
                    break;
                case 102:
                    handleMessageActivity(msg);
                    break;
                default:
                    super.handleMessage(msg);
                    break;

            }
        }
    };

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast assumes the service hands back its LocalBinder, which is the case when it
            // runs in this process.
            mBoundService = ((PingMeService.LocalBinder) service).getService();

            mBoundService.setUpdateListener(PingMeMapActivity.this);
            mBoundService.hideNotification();
            Logger.info(this, "[PM] PingMeService connected");
        }

        public void onServiceDisconnected(ComponentName className) {
            mBoundService.setUpdateListener(null);
            mBoundService = null;
            Logger.info(this, "[PM] PingMeService disconnected");

        }
    };

    private Runnable bindRunnable = new Runnable() {

        // The flag is set before the thread starts, so a second post does nothing until
        // unBindRunnable clears it.
        public void run() {
            // bindService runs on a new thread.
            if (!isServiceBound) {
                isServiceBound = true;
                new Thread() {
                    public void run() {
                        synchronized (mConnection) {
                            // The flag is checked again under the lock: if an unbind cleared it
                            // after the thread started, bindService is skipped.
                            if (isServiceBound) {
                                Logger.info(this, "[PM] Bind Service");
                                bindService(getServiceIntent(), mConnection, Context.BIND_AUTO_CREATE);
                            }
                        }
                    }
                }.start();
            }
        }
    };

    private Runnable unBindRunnable = new Runnable() {

        public void run() {
            if (isServiceBound) {
                Logger.info(this, "[PM] Unbind Service");
                synchronized (mConnection) {
                    try {
                        // unbindService throws when the connection is not bound, for example when
                        // the bind thread never got to bindService. The exception is logged, and
                        // the flag is cleared either way.
                        unbindService(mConnection);
                    } catch (Exception e) {
                        Logger.info(this, "[PM] Unbind not available conection");
                    }
                    isServiceBound = false;
                }
            }
        }
    };

    public DBHelper getDBHelper() {
        return ((PingMeApplication) getApplication()).getDBHelper();
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Scans all running services, using Integer.MAX_VALUE as the limit. A match on
     * ".PingMeService" works because getShortClassName returns that form for a class inside the
     * component's own package.
     */
    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (".PingMeService".equals(service.service.getShortClassName())) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Forwards "search_word" from an earlier result to the image search screen. This differs from
     * googleImage only in the request code, which lets onActivityResult tell the two apart.
     */
    protected void googleImageAvatar(Intent data) {
        Bundle extras = null;
        if (data != null) {
            extras = data.getExtras();
        }
        String searchWord = null;
        if (extras != null) {
            searchWord = extras.getString("search_word");
        }
        Intent oIntent = new Intent(this, GoogleSearchImageActivity.class);
        
        if (searchWord != null) {
            oIntent.putExtra("search_word", searchWord);
        }
        
        try {
            startActivityForResult(oIntent, ActivityRequests.GOOGLE_IMAGE_AVATAR);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
    
    protected void googleImage(Intent data) {
        Bundle extras = null;
        if (data != null) {
            extras = data.getExtras();
        }
        String searchWord = null;
        if (extras != null) {
            searchWord = extras.getString("search_word");
        }
        Intent oIntent = new Intent(this, GoogleSearchImageActivity.class);
        
        if (searchWord != null) {
            oIntent.putExtra("search_word", searchWord);
        }
        
        try {
            startActivityForResult(oIntent, ActivityRequests.GOOGLE_IMAGE_REQUEST);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Progress here is an overlay view inside the layout, not a dialog; isShowDialog records
     * whether it is showing.
     */
    protected void showProgress(String title) {
        RelativeLayout animation = (RelativeLayout) findViewById(R.id.animation);
        if (animation != null) {
            animation.setVisibility(View.VISIBLE);
        }
        isShowDialog = true;
    }
    
    protected void hideProgress() {
        isShowDialog = false;
        RelativeLayout animation = (RelativeLayout) findViewById(R.id.animation);
        if (animation != null) {
            animation.setVisibility(View.GONE);
        }
    }
    
    /**
     * Records through isAttachedProgressDialog whether the dialog has started, so dismiss does
     * nothing before onStart or after onStop. The flag lives on the outer activity, so every
     * instance shares it.
     */
    private class CustomProgressDialog extends ProgressDialog{
        public CustomProgressDialog(Context context) {
            super(context);
        }
        
        public CustomProgressDialog(Context context, int theme){
            super(context, theme);
        }
        
        public void onStart() {
            isAttachedProgressDialog = true;
            super.onStart();
        };
        
        protected void onStop(){
          isAttachedProgressDialog = false;
          super.onStop();
          }
        
        public void dismiss() {
            if (isAttachedProgressDialog == true) {
                super.dismiss();
            }
        };
    }
}
