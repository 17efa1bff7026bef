package com.valdedex.pingme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.valdedex.pingme.common.AvatarItem;
import com.valdedex.pingme.common.MainUserItem;
import com.valdedex.pingme.common.MainUserRegistrationInfoItem;
import com.valdedex.pingme.common.MainUserStatusItem;
import com.valdedex.pingme.network.a.s3.AWSAuthConnection;
import com.valdedex.pingme.network.registration.SignupAsyncTask;
import com.valdedex.pingme.network.registration.VerifyRegistrationAsyncTask;
import com.valdedex.pingme.network.utils.JsonEventHelper;
import com.valdedex.pingme.network.utils.LoginManager;
import com.valdedex.pingme.utils.CommonUtils;
import com.valdedex.pingme.utils.DBHelper;
import com.valdedex.pingme.utils.SharedPreferencesHelper;

import device.Host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Own profile (status, name, avatar) and the settings screens, run from the launcher on the host
 * against the replacement server; a friend who has the user among its contacts hears each user_set.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Services.class)
public class ProfileSettingsJobsTest {

	private static final ByteArrayOutputStream console = new ByteArrayOutputStream();
	private static PrintStream systemOut;
	private PingMeApplication app;
	private DBHelper db;
	private Host host;

	/** Another registered user, driving the server with signed commands. */
	private static class Friend {
		final int seq;
		final String auth, key, skey;

		Friend(String number, int contact) throws Exception {
			String device = "\"device\":{\"id\":\"dev" + number + "\"}";
			post("https://s.messenger.example/user/signup", "{\"phone\":{\"number\":\"" + number + "\"}," + device + "}", null);
			seq = new JSONObject(post("https://s.messenger.example/user/verify", "{\"activation_code\":" + code(number) + "," + device + "}", null)).getInt("seq");
			JSONObject login = new JSONObject(post("https://s.messenger.example/user/login", "{\"from\":" + seq + "," + device + "}", null));
			auth = login.getString("auth");
			key = login.getJSONObject("media").getString("key");
			skey = login.getJSONObject("media").getString("skey");
			post("https://api.messenger.example/v1/push", "{\"from\":" + seq + ",\"proc\":\"pme_contacts\",\"contacts\":[" + contact + "]}", auth);
		}

		/** The "state" and "base" of the last user_set the server announced to this friend, merged. */
		JSONObject lastUserSet() throws Exception {
			JSONArray all = new JSONArray(post("https://api.messenger.example/v1/poll", "{\"proc\":\"poll\",\"from\":" + seq + "}", auth));
			JSONObject last = new JSONObject();
			for (int i = 0; i < all.length(); i++)
				if ("user_set".equals(all.getJSONObject(i).optString("proc"))) {
					last = new JSONObject(all.getJSONObject(i).getJSONObject("state").toString());
					JSONObject base = all.getJSONObject(i).getJSONObject("base");
					for (java.util.Iterator<String> k = base.keys(); k.hasNext(); ) {
						String name = k.next();
						last.put(name, base.get(name));
					}
					last.put("count", i);
				}
			return last;
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		systemOut = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public synchronized void write(int b) {
				console.write(b);
				systemOut.write(b);
			}
		}, true));
		server("start", Files.createTempDirectory("server").toFile());
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server("stop");
		System.setOut(systemOut);
	}

	@Before
	public void freshApp() throws Exception {
		// the app's singletons outlive Robolectric's app between tests; a device starts each once
		clear(SharedPreferencesHelper.class, "instance");
		clear(LoginManager.class, "loginManager");
		clear(JsonEventHelper.class, "instance");
		app = PingMeApplication.getApplication();
		db = app.getDBHelper();
		JsonEventHelper.getInstance(db, app, app);
	}

	@Test
	public void statusFromTheListOrTypedIsAnnouncedAndAnEmptyOneIsRefused() throws Exception {
		int me = register("5550401");
		Friend ann = new Friend("15550402", me);
		PingMe main = launch();
		String[] statuses = main.getResources().getStringArray(R.array.main_user_statuses);

		MainUserActivity screen = openStatus(main);
		((ViewGroup) screen.findViewById(R.id.predefined_statuses)).getChildAt(2).performClick();
		await(() -> host.top() == main && statuses[2].equals(ann.lastUserSet().optString("status")));
		assertEquals(statuses[2], db.getCurrentStatusText());
		assertEquals(statuses[2], ((TextView) main.findViewById(R.id.status_text)).getText().toString());

		screen = openStatus(main);
		((EditText) screen.findViewById(R.id.edit_custom_status)).setText("At the gym");
		screen.findViewById(R.id.send_custom_status_button).performClick();
		await(() -> host.top() == main && "At the gym".equals(ann.lastUserSet().optString("status")));
		assertEquals("At the gym", db.getCurrentStatusText());
		assertFalse(db.getCurrentStatus().predefined);

		// nothing typed: the screen stays and nothing is sent
		int announced = ann.lastUserSet().getInt("count");
		screen = openStatus(main);
		screen.findViewById(R.id.send_custom_status_button).performClick();
		host.run(1500);
		assertTrue(host.top() == screen && !screen.isFinishing());
		assertEquals(announced, ann.lastUserSet().getInt("count"));
		assertEquals("At the gym", db.getCurrentStatusText());
	}

	/** Registered through the server as registration does it, with the statuses it makes. */
	private int register(String number) throws Exception {
		MainUserItem user = new MainUserItem(db);
		user.state = 1;
		user.firstName = "Ann";
		user.lastName = "Lee";
		user.insertOrUpdate();
		db.setMainUserItemChanged();
		MainUserRegistrationInfoItem info = new MainUserRegistrationInfoItem(db);
		info.phoneNumber = number;
				info.mainUserId = db.getCurrentMainUser()._id;
		info.insertOrUpdate();
		SignupAsyncTask signup = new SignupAsyncTask(db, null);
		signup.execute();
		assertTrue(result(signup));
		VerifyRegistrationAsyncTask verify = new VerifyRegistrationAsyncTask(db, null);
		verify.execute(code("1" + number));
		result(verify);
		db.setMainUserItemChanged();
		LoginManager.getInstance().login();
		await(() -> CommonUtils.getFromKeyStore("auth") != null && !LoginManager.getInstance().isLogin());
		MainUserItem me = db.getCurrentMainUser();
		me.state = 4;
		me.insertOrUpdate();
		db.setMainUserItemChanged();
		boolean current = true;
		for (String text : app.getResources().getStringArray(R.array.main_user_statuses)) {
			MainUserStatusItem status = new MainUserStatusItem(db);
			status.text = text;
			status.predefined = true;
			status.current = current;
			status.mainUserId = me._id;
			status.insertOrUpdate();
			current = false;
		}
		SharedPreferencesHelper prefs = SharedPreferencesHelper.getInstance(app);
		prefs.putPreference("user_data_finished", true);
		prefs.putPreference("is_first_start", false);
		prefs.putPreference("ask_scan", true);
		return me.extUserId;
	}

	private PingMe launch() {
		host = new Host().launch();
		assertTrue(host.until(() -> host.top() instanceof PingMe, 10000));
		return (PingMe) host.top();
	}

	/** The screen of the given type, once the host shows it on top. */
	private <T extends Activity> T top(Class<T> type) {
		assertTrue(host.until(() -> type.isInstance(host.top()), 10000));
		return type.cast(host.top());
	}

	/** The settings tab's own card opens the status screen. */
	private MainUserActivity openStatus(PingMe main) {
		main.findViewById(R.id.settings_tab_layout).performClick();
		((ViewGroup) main.findViewById(R.id.placeholder_layout)).getChildAt(0).performClick();
		return top(MainUserActivity.class);
	}

	private static int code(String number) {
		Matcher m = Pattern.compile("code for \\+" + number + ": (\\d+)").matcher(console.toString());
		int code = -1;
		while (m.find())
			code = Integer.parseInt(m.group(1));
		return code;
	}

	private static <R> R result(AsyncTask<?, ?, R> task) throws Exception {
		R result = task.get(60, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		return result;
	}

	private static void clear(Class<?> c, String field) throws Exception {
		Field f = c.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}

	/** Runs the app on the host until done holds (30 s at most). */
	private void await(Callable<Boolean> done) throws Exception {
		BooleanSupplier check = () -> {
			try {
				return done.call();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		};
		if (host != null)
			host.until(check, 30000);
		else
			for (int i = 0; i < 300 && !check.getAsBoolean(); i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(100);
			}
		assertTrue(check.getAsBoolean());
	}

	private static String post(String url, String body, String auth) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		if (auth != null)
			c.setRequestProperty("X-R1-Authorization", CommonUtils.hashHmacSha1(auth, body));
		c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static void server(String method, Object... args) throws Exception {
		for (java.lang.reflect.Method m : Class.forName("Server").getMethods())
			if (m.getName().equals(method))
				m.invoke(null, args);
	}
}
