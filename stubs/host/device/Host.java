package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Stand-in for the device's part in running the app (Android's activity and service manager),
 * which Robolectric only records. Robolectric itself makes the manifest's application class. This
 * class sets the AsyncTask executor Android picks for the app's target SDK, launches the launcher
 * activity, keeps the activities the app starts as a stack and hands a finished one's result to
 * the one that asked for it, creates and starts the services the app starts and connects the ones
 * it binds (test classes name {@link Services} in their {@code @Config(shadows = ...)}), runs the
 * main looper in real time, and registers the address book ({@link AddressBook}). Other apps'
 * screens (camera, mail, dialer) are only listed in {@link #outside}.
 */
public class Host {

    private static Host current;

    /** Intents for other apps' screens, in the order the app started them. */
    public final List<Intent> outside = new ArrayList<>();

    private final Application app = RuntimeEnvironment.getApplication();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Screen> stack = new ArrayList<>();
    private final Map<String, Running> services = new HashMap<>();
    private ShadowActivity record;

    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int request;
        final Screen caller;

        Screen(ActivityController<? extends Activity> controller, Intent intent, int request, Screen caller) {
            this.controller = controller;
            this.intent = intent;
            this.request = request;
            this.caller = caller;
        }
    }

    private static final class Running {
        ServiceController<? extends Service> controller;
        ComponentName name;
        IBinder binder;
        int starts;
    }

    public Host() {
        current = this;
        // as Android does for an app made for API 12 or older: its AsyncTasks run side by side
        if (app.getApplicationInfo().targetSdkVersion <= Build.VERSION_CODES.HONEYCOMB_MR1)
            AsyncTask.setDefaultExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
    }

    /** Starts the manifest's MAIN/LAUNCHER activity. */
    public Host launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(intent, -1);
        return this;
    }

    /** The activity on top of the stack, or null once the app has closed them all. */
    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** The texts shown on the top activity's screen, in view order. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        if (top() != null)
            texts(top().getWindow().getDecorView(), out);
        return out;
    }

    private static void texts(View v, List<String> out) {
        if (!v.isShown())
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                texts(((ViewGroup) v).getChildAt(i), out);
    }

    /** Runs the app for the given time. */
    public void run(long millis) {
        until(() -> false, millis);
    }

    /**
     * Runs the main looper in real time, its clock following the wall clock, and does what the
     * app asks of its host, until done holds or the time is up; returns done's last value.
     */
    public boolean until(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        long last = System.currentTimeMillis();
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            serve();
            if (done.getAsBoolean())
                return true;
            if (System.currentTimeMillis() >= end)
                return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
    }

    /** Launches the activities the app started, then closes the ones it finished. */
    private void serve() {
        ArrayDeque<IntentForResult> asked = new ArrayDeque<>();
        // Robolectric hands the recorded starts out latest first
        for (IntentForResult r; (r = record.getNextStartedActivityForResult()) != null; )
            asked.push(r);
        for (IntentForResult r : asked)
            open(r.intent, r.requestCode);
        for (Screen s : new ArrayList<>(stack))
            if (s.controller.get().isFinishing())
                close(s);
    }

    private void open(Intent intent, int request) {
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        if (info == null || !app.getPackageName().equals(info.activityInfo.packageName)) {
            outside.add(intent);
            return;
        }
        Screen below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null)
            below.controller.pause();
        Screen s = new Screen(Robolectric.buildActivity(load(info.activityInfo.name, Activity.class), intent),
                intent, request, below);
        stack.add(s);
        s.controller.setup();
        if (record == null)
            record = shadowOf(s.controller.get());
        if (below != null)
            below.controller.stop();
    }

    private void close(Screen s) {
        boolean wasTop = s == stack.get(stack.size() - 1);
        stack.remove(s);
        if (wasTop)
            s.controller.pause();
        if (s.request >= 0 && stack.contains(s.caller)) {
            ShadowActivity finished = shadowOf(s.controller.get());
            shadowOf(s.caller.controller.get()).receiveResult(s.intent, finished.getResultCode(), finished.getResultIntent());
        }
        if (wasTop && !stack.isEmpty())
            stack.get(stack.size() - 1).controller.restart().resume();
        if (wasTop)
            s.controller.stop();
        s.controller.destroy();
    }

    /** Ends the app as the device ends its process: the screens top first, then the services. */
    public void stop() {
        for (int i = stack.size() - 1; i >= 0; i--)
            if (!stack.get(i).controller.get().isDestroyed())
                stack.get(i).controller.pause().stop().destroy();
        stack.clear();
        for (Running r : services.values())
            r.controller.destroy();
        services.clear();
        if (current == this)
            current = null;
    }

    /** The service the intent names, created on first use, or null if it isn't the app's. */
    private Running service(Intent intent) {
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        if (info == null || !app.getPackageName().equals(info.serviceInfo.packageName))
            return null;
        ServiceInfo si = info.serviceInfo;
        Running r = services.get(si.name);
        if (r == null) {
            r = new Running();
            r.name = new ComponentName(si.packageName, si.name);
            r.controller = Robolectric.buildService(load(si.name, Service.class), intent);
            // create() runs the looper, and a bind waiting there must find this service, not make another
            services.put(si.name, r);
            r.controller.create();
        }
        return r;
    }

    private static <T> Class<? extends T> load(String name, Class<T> type) {
        try {
            return Class.forName(name, true, RuntimeEnvironment.getApplication().getClassLoader()).asSubclass(type);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The host of this test's application, if one was made. */
    private static Host running() {
        Host h = current;
        return h != null && h.app == RuntimeEnvironment.getApplication() ? h : null;
    }

    /** Hands the app's service calls to the running host, on the main thread as Android does. */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class Services extends ShadowContextImpl {

        @Implementation
        @Override
        protected ComponentName startService(Intent intent) {
            Host h = running();
            if (h == null || h.app.getPackageManager().resolveService(intent, 0) == null)
                return super.startService(intent);
            h.main.post(() -> {
                Running r = h.service(intent);
                if (r != null)
                    r.controller.withIntent(intent).startCommand(0, ++r.starts);
            });
            return intent.getComponent();
        }

        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection conn, int flags) {
            Host h = running();
            if (h == null || h.app.getPackageManager().resolveService(intent, 0) == null)
                return super.bindService(intent, conn, flags);
            h.main.post(() -> {
                Running r = h.service(intent);
                if (r == null)
                    return;
                if (r.binder == null)
                    r.binder = r.controller.get().onBind(intent);
                if (r.binder != null)
                    conn.onServiceConnected(r.name, r.binder);
            });
            return true;
        }

        /** Android calls no onServiceDisconnected on an unbind. */
        @Implementation
        @Override
        protected void unbindService(ServiceConnection conn) {
            if (running() == null)
                super.unbindService(conn);
        }
    }
}
