package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.hardware.Camera;
import android.media.AudioRecord;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Filter;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowFilter;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the device's part in running the app (Android's activity and service manager),
 * which Robolectric only records. Robolectric itself makes the manifest's application class. This
 * class sets the AsyncTask executor Android picks for the app's target SDK, launches the launcher
 * activity, keeps the activities the app starts as a stack and hands a finished one's result to
 * the one that asked for it, creates and starts the services the app starts and connects the ones
 * it binds ({@link Services}), runs the main looper in real time, and registers the address book
 * ({@link AddressBook}) and the media store ({@link Gallery}). Other apps' screens (camera, mail,
 * dialer) are only listed in {@link #outside}.
 * <p>
 * It also presents the phone's own parts, as plain stand-ins: telephony, a mounted SD card, one
 * back camera whose recorder writes its file ({@link Recorder}), a microphone that hears a steady
 * tone, a media player that knows each file's length, video surfaces that come and go with their
 * views ({@link Surfaces}), and search filters that get the text as Android hands it
 * ({@link Filters}). The shadows are named in robolectric.properties.
 */
public class Host {

    /** The back camera's bit rate in 480p, at which its recorder writes and the player reads a non-WAV file. */
    static final int BIT_RATE = 1000000;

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
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(
                10, CamcorderProfile.QUALITY_480P, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                BIT_RATE, 30, 720, 480, MediaRecorder.AudioEncoder.AAC, 128000, 48000, 2));
        ShadowAudioRecord.setSourceProvider(Host::microphone);
        // a player is handed a descriptor or a path: it reads the file either names
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + ReflectionHelpers.getField(fd, "fd"))).toString();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        ShadowMediaPlayer.setMediaInfoProvider(source ->
                new ShadowMediaPlayer.MediaInfo(length(new File((String) ReflectionHelpers.getField(source, "dataSource"))), 0));
    }

    /** The microphone: a steady square-wave tone, heard in real time. */
    private static ShadowAudioRecord.AudioRecordSource microphone(AudioRecord record) {
        return new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buf, int offset, int size, boolean blocking) {
                size = Math.min(size, record.getSampleRate() / 10) & ~1;
                for (int i = 0; i < size; i += 2) {
                    short s = (short) ((i / 40) % 2 == 0 ? 9000 : -9000);
                    buf[offset + i] = (byte) s;
                    buf[offset + i + 1] = (byte) (s >> 8);
                }
                try {
                    Thread.sleep(1000L * size / 2 / record.getSampleRate());
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        };
    }

    /** A file's playing time in ms: a WAV's from its header, any other's at the camera's bit rate. */
    static int length(File file) {
        try (RandomAccessFile f = new RandomAccessFile(file, "r")) {
            byte[] head = new byte[44];
            if (f.length() >= head.length) {
                f.readFully(head);
                ByteBuffer wav = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
                if (new String(head, 0, 4, StandardCharsets.US_ASCII).equals("RIFF"))
                    return (int) (wav.getInt(40) * 1000L / wav.getInt(28));
            }
            return (int) (f.length() * 8000 / BIT_RATE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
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

    /** Ends the app as the device ends its process: the screens top first, the services, then its threads. */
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
        endThreads();
    }

    /**
     * Ends every thread still running the app's code, as the end of the app's process does; a
     * thread waiting on the network ends when its wait does.
     */
    @SuppressWarnings("removal")
    public static void endThreads() {
        String code = RuntimeEnvironment.getApplication().getPackageName() + ".";
        List<Thread> ended = new ArrayList<>();
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
            if (t.getKey() != Thread.currentThread() && Arrays.stream(t.getValue()).anyMatch(f -> f.getClassName().startsWith(code))) {
                // what a thread of an ended process was doing is reported nowhere
                t.getKey().setUncaughtExceptionHandler((thread, e) -> { });
                t.getKey().stop();
                ended.add(t.getKey());
            }
        long end = System.currentTimeMillis() + 2000;
        for (Thread t : ended)
            try {
                t.join(Math.max(1, end - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                return;
            }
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

    /** Hands a filter the text as Android does, an immutable String, not the search box's own Editable. */
    @Implements(Filter.class)
    public static class Filters extends ShadowFilter {

        @Implementation
        @Override
        protected void filter(CharSequence constraint, Filter.FilterListener listener) {
            super.filter(constraint == null ? null : constraint.toString(), listener);
        }
    }

    /** A video view's surface: created when the view shows in its window, destroyed when it hides or leaves it. */
    @Implements(SurfaceView.class)
    public static class Surfaces extends ShadowSurfaceView {

        private boolean created;

        @Implementation
        @Override
        protected void onAttachedToWindow() {
            ViewTreeObserver window = realView.getViewTreeObserver();
            ViewTreeObserver.OnPreDrawListener check = () -> {
                show(realView.isShown());
                return true;
            };
            window.addOnPreDrawListener(check);
            realView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    v.removeOnAttachStateChangeListener(this);
                    if (window.isAlive())
                        window.removeOnPreDrawListener(check);
                    show(false);
                }
            });
        }

        private void show(boolean shown) {
            if (shown == created)
                return;
            created = shown;
            FakeSurfaceHolder holder = getFakeSurfaceHolder();
            if (shown) {
                for (SurfaceHolder.Callback c : new ArrayList<>(holder.getCallbacks()))
                    c.surfaceCreated(holder);
                holder.emitSurfaceChanged(holder.getRequestedFormat(), realView.getWidth(), realView.getHeight());
            } else {
                for (SurfaceHolder.Callback c : new ArrayList<>(holder.getCallbacks()))
                    c.surfaceDestroyed(holder);
            }
        }
    }

    /** The camera's recorder: when it stops, its output file holds what it saw, at its bit rate. */
    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {

        private long started;

        @Implementation
        @Override
        protected void start() {
            super.start();
            started = SystemClock.uptimeMillis();
        }

        @Implementation
        @Override
        protected void stop() {
            super.stop();
            byte[] seen = new byte[(int) ((SystemClock.uptimeMillis() - started) * getVideoEncodingBitRate() / 8000)];
            new Random().nextBytes(seen);
            try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
                out.write(seen);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
