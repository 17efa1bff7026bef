package com.valdedex.pingme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import com.valdedex.pingme.common.DeviceData;
import com.valdedex.pingme.common.MainUserItem;
import com.valdedex.pingme.common.MainUserRegistrationInfoItem;
import com.valdedex.pingme.network.a.s3.AWSAuthConnection;
import com.valdedex.pingme.network.registration.SignupAsyncTask;
import com.valdedex.pingme.network.registration.VerifyRegistrationAsyncTask;
import com.valdedex.pingme.network.utils.JsonEventHelper;
import com.valdedex.pingme.network.utils.LoginManager;
import com.valdedex.pingme.utils.CommonUtils;
import com.valdedex.pingme.utils.DBHelper;
import com.valdedex.pingme.utils.PingMeNotificationManager;
import com.valdedex.pingme.utils.SharedPreferencesHelper;

import device.Host;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/** What the tests against the replacement server (stubs/server) share: the server, the app's fresh start, registration. */
final class TestServer {

	private static final ByteArrayOutputStream console = new ByteArrayOutputStream();
	private static PrintStream systemOut;

	/** Starts the server with fresh state; the first start tees the console, where it prints the activation codes. */
	static void startServer() throws Exception {
		if (systemOut == null) {
			PrintStream out = System.out;
			systemOut = out;
			System.setOut(new PrintStream(new OutputStream() {
				@Override
				public synchronized void write(int b) {
					console.write(b);
					out.write(b);
				}
			}, true));
		}
		server("start", Files.createTempDirectory("server").toFile());
	}

	static void stopServer() throws Exception {
		server("stop");
		System.setOut(systemOut);
		systemOut = null;
	}

	private static void server(String method, Object... args) throws Exception {
		for (java.lang.reflect.Method m : Class.forName("Server").getMethods())
			if (m.getName().equals(method))
				m.invoke(null, args);
	}

	/** The last activation code the server printed for the number (with or without its country code). */
	static int code(String number) {
		Matcher m = Pattern.compile("code for \\+\\d*" + number + ": (\\d+)").matcher(console.toString());
		String code = null;
		while (m.find())
			code = m.group(1);
		assertNotNull(code);
		return Integer.parseInt(code);
	}

	/** A request straight to the server, signed with the auth key if there is one; returns the reply. */
	static String post(String url, String body, String auth) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		if (auth != null)
			c.setRequestProperty("X-R1-Authorization", CommonUtils.hashHmacSha1(auth, body));
		c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** Signs a phone up on the server directly, as another phone would; returns its seq. */
	static int serverSignUp(String number, String device) throws Exception {
		String dev = "\"device\":{\"id\":\"" + device + "\"}";
		post("https://s.messenger.example/user/signup", "{\"phone\":{\"number\":\"" + number + "\"}," + dev + "}", null);
		return new JSONObject(post("https://s.messenger.example/user/verify", "{\"activation_code\":" + code(number) + "," + dev + "}", null)).getInt("seq");
	}

	/** That phone's login reply: its auth and media keys. */
	static JSONObject serverLogIn(int seq, String device) throws Exception {
		return new JSONObject(post("https://s.messenger.example/user/login", "{\"from\":" + seq + ",\"device\":{\"id\":\"" + device + "\"}}", null));
	}

	/** Another registered phone, driving the server with signed commands. */
	static class Phone {
		final int seq;
		final String auth, key, skey;

		Phone(String number) throws Exception {
			seq = serverSignUp(number, "dev" + number);
			JSONObject login = serverLogIn(seq, "dev" + number);
			auth = login.getString("auth");
			key = login.getJSONObject("media").getString("key");
			skey = login.getJSONObject("media").getString("skey");
		}

		/** A signed command of this phone, given its fields after "from"; returns the reply. */
		String push(String fields) throws Exception {
			return post("https://api.messenger.example/v1/push", "{\"from\":" + seq + "," + fields + "}", auth);
		}

		/** The events the server holds for this phone. */
		JSONArray poll() throws Exception {
			return new JSONArray(post("https://api.messenger.example/v1/poll", "{\"proc\":\"poll\",\"from\":" + seq + "}", auth));
		}

		/** A media object of a received message, fetched from the S3 store with this phone's key. */
		byte[] download(JSONObject media) throws Exception {
			HttpResponse r = PingMeApplication.getApplication().getHttpClient().execute(new AWSAuthConnection(key, skey)
					.get(media.getString("bucket"), media.getInt("creator_id") + "/media/" + media.getString("id"), null));
			assertEquals(200, r.getStatusLine().getStatusCode());
			return EntityUtils.toByteArray(r.getEntity());
		}
	}

	/**
	 * The app as a device installs it afresh: the previous install's threads end, and the app's
	 * singletons and device data, which outlive Robolectric's app between tests, start again.
	 */
	static PingMeApplication freshApp() throws Exception {
		Host.endThreads();
		PingMeApplication app = PingMeApplication.getApplication();
		set(SharedPreferencesHelper.class, "instance", null);
		// the key store's own context is the first test's: from here it gets this app's preferences
		SharedPreferencesHelper.getInstance(app);
		set(LoginManager.class, "loginManager", null);
		set(JsonEventHelper.class, "instance", null);
		DeviceData.DEVICE_ID = null;
		DeviceData.HASH = null;
		DeviceData.PUSH_ID = null;
		JsonEventHelper.getInstance(app.getDBHelper(), app, app);
		return app;
	}

	/** A new notification manager, the app's singleton too. */
	static void freshNotifications() throws Exception {
		Constructor<PingMeNotificationManager> c = PingMeNotificationManager.class.getDeclaredConstructor();
		c.setAccessible(true);
		set(PingMeNotificationManager.class, "instance", c.newInstance());
	}

	private static void set(Class<?> c, String field, Object value) throws Exception {
		Field f = c.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** The number typed and signed up as registration does it; returns the code the server printed. */
	static int signUp(String number, String first, String last) throws Exception {
		DBHelper db = PingMeApplication.getApplication().getDBHelper();
		MainUserItem user = new MainUserItem(db);
		user.state = MainUserItem.CREATE_ACCOUNT_INPUT_PHONE;
		user.firstName = first;
		user.lastName = last;
		user.insertOrUpdate();
		db.setMainUserItemChanged();
		MainUserRegistrationInfoItem info = new MainUserRegistrationInfoItem(db);
		info.phoneNumber = number;
		info.mainUserId = db.getCurrentMainUser()._id;
		info.insertOrUpdate();
		SignupAsyncTask signup = new SignupAsyncTask(db, null);
		signup.execute();
		assertTrue(result(signup));
		return code("1" + number);
	}

	/** The code verified and the login that follows; returns the user's seq. */
	static int verifyAndLogIn(int code) throws Exception {
		DBHelper db = PingMeApplication.getApplication().getDBHelper();
		VerifyRegistrationAsyncTask verify = new VerifyRegistrationAsyncTask(db, null);
		verify.execute(code);
		result(verify);
		db.setMainUserItemChanged();
		LoginManager.getInstance().login();
		await(() -> CommonUtils.getFromKeyStore("auth") != null && !LoginManager.getInstance().isLogin());
		return db.getCurrentMainUser().extUserId;
	}

	/** Signup, verify and login, then the user's data done (state 4); returns the user's seq. */
	static int register(String number, String first, String last) throws Exception {
		verifyAndLogIn(signUp(number, first, last));
		DBHelper db = PingMeApplication.getApplication().getDBHelper();
		MainUserItem me = db.getCurrentMainUser();
		me.state = MainUserItem.CREATE_ACCOUNT_FINISHED;
		me.insertOrUpdate();
		db.setMainUserItemChanged();
		SharedPreferencesHelper.getInstance(PingMeApplication.getApplication()).putPreference("user_data_finished", true);
		return me.extUserId;
	}

	static <R> R result(AsyncTask<?, ?, R> task) throws Exception {
		R result = task.get(60, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		return result;
	}

	static void await(Callable<Boolean> done) throws Exception {
		await(null, done);
	}

	/** Runs the app on the host, or without one its main looper, until done holds (30 s or so). */
	static void await(Host host, Callable<Boolean> done) throws Exception {
		if (host != null) {
			BooleanSupplier check = () -> {
				try {
					return done.call();
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			};
			boolean held = host.until(check, 30000);
			assertTrue("the app's screen: " + host.top() + " " + host.texts(), held);
			return;
		}
		for (int i = 0; i < 300 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			Thread.sleep(100);
		}
		assertTrue(done.call());
	}

	/** The app started from its launcher on the host, once its tabs show. */
	static PingMe launch(Host host) {
		host.launch();
		assertTrue(host.until(() -> host.top() instanceof PingMe, 10000));
		return (PingMe) host.top();
	}

	/** The screen of the given type that the host shows on top of from. */
	static <T extends Activity> T next(Host host, Activity from, Class<T> type) {
		assertTrue(host.until(() -> host.top() != from && type.isInstance(host.top()), 10000));
		return type.cast(host.top());
	}

	/** The view as the screen draws it. */
	static Bitmap drawn(View v) {
		Bitmap face = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(face));
		return face;
	}

	/** The contrast ratio of two colours, as readable text needs it (4.5 at least). */
	static double contrast(int a, int b) {
		double la = luminance(a), lb = luminance(b);
		return (Math.max(la, lb) + 0.05) / (Math.min(la, lb) + 0.05);
	}

	private static double luminance(int colour) {
		double[] c = {Color.red(colour) / 255.0, Color.green(colour) / 255.0, Color.blue(colour) / 255.0};
		for (int i = 0; i < 3; i++)
			c[i] = c[i] <= 0.03928 ? c[i] / 12.92 : Math.pow((c[i] + 0.055) / 1.055, 2.4);
		return 0.2126 * c[0] + 0.7152 * c[1] + 0.0722 * c[2];
	}

	static boolean shown(Host host, int id) {
		Activity top = host.top();
		View v = top == null ? null : top.findViewById(id);
		return v != null && v.isShown();
	}

	static void click(Host host, int id) {
		host.top().findViewById(id).performClick();
		host.run(100);
	}
}
