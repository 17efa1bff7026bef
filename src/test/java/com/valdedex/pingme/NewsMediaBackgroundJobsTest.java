package com.valdedex.pingme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ListView;

import com.valdedex.pingme.common.MainUserItem;
import com.valdedex.pingme.common.MainUserRegistrationInfoItem;
import com.valdedex.pingme.common.MessageThreadItem;
import com.valdedex.pingme.common.NewsItem;
import com.valdedex.pingme.common.UserItem;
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
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

/** The news tab, the media viewers and the background jobs, run on the host against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Services.class)
public class NewsMediaBackgroundJobsTest {

	private static final ByteArrayOutputStream console = new ByteArrayOutputStream();
	private static PrintStream systemOut;
	private PingMeApplication app;
	private DBHelper db;
	private Host host;

	/** Another phone, driving the server with signed commands. */
	private static class Friend {
		final int seq;
		final String auth;

		Friend(String number) throws Exception {
			String device = "\"device\":{\"id\":\"dev" + number + "\"}";
			post("https://s.messenger.example/user/signup", "{\"phone\":{\"number\":\"" + number + "\"}," + device + "}", null);
			seq = new JSONObject(post("https://s.messenger.example/user/verify", "{\"activation_code\":" + code(number) + "," + device + "}", null)).getInt("seq");
			auth = new JSONObject(post("https://s.messenger.example/user/login", "{\"from\":" + seq + "," + device + "}", null)).getString("auth");
		}

		String push(String fields) throws Exception {
			return post("https://api.messenger.example/v1/push", "{\"from\":" + seq + "," + fields + "}", auth);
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
		Constructor<PingMeNotificationManager> notifications = PingMeNotificationManager.class.getDeclaredConstructor();
		notifications.setAccessible(true);
		Field instance = PingMeNotificationManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, notifications.newInstance());
	}

	@Test
	public void newsOfStatusAvatarAndARegisteredFriendOpenTheirScreensAndAreDeleted() throws Exception {
		Friend anna = new Friend("15550100001");
		register("5550901", true);
		PingMe main = launch();
		// the first start scans the address book: Anna is found, and the server keeps the book
		assertTrue(host.until(() -> host.top() == main && ShadowAlertDialog.getLatestAlertDialog() != null, 30000));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		UserItem annaItem = db.getUserItemWithExtUserId(anna.seq);
		assertNotNull(annaItem);

		anna.push("\"proc\":\"user_set\",\"base\":{},\"state\":{\"status\":\"Busy\"}");
		anna.push("\"proc\":\"user_set\",\"base\":{},\"state\":{\"avatar_id\":\"a1\",\"avatar_bucket\":\"prod.users.pingme\"}");
		Friend carl = new Friend("15550100002");
		main.findViewById(R.id.news_tab_layout).performClick();
		ListView list = (ListView) main.findViewById(R.id.items_list);
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3 && db.getUnreadNewsNum() == 0);

		// a status change opens the friend's profile
		click(list, 4);
		UserItemActivity profile = next(main, UserItemActivity.class);
		assertEquals(annaItem._id, profile.getIntent().getLongExtra("user_id", -1));
		profile.finish();
		assertTrue(host.until(() -> host.top() == main, 5000));
		// a registered friend opens a conversation with him
		click(list, 1);
		MessageThreadActivity thread = next(main, MessageThreadActivity.class);
		UserItem carlItem = db.getUserItemWithExtUserId(carl.seq);
		assertEquals(1, db.getPersonalMessageThreadListForUserWithId(carlItem._id).size());
		assertEquals(db.getPersonalMessageThreadListForUserWithId(carlItem._id).get(0)._id,
				thread.getIntent().getLongExtra("message_thread_id", -1));
		thread.finish();
		assertTrue(host.until(() -> host.top() == main, 5000));

		// long press: delete this one, then all
		longClick(list, 3, 0);
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		assertEquals(-1, position(list, 3));
		longClick(list, 4, 1);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 0);
	}

	@Test
	public void pushMessageBecomesANotificationThatOpensItsConversation() throws Exception {
		int me = register("5550911", false);
		Friend anna = new Friend("15550912");
		anna.push("\"proc\":\"group\",\"to\":[" + me + "," + anna.seq + "],\"group_id\":\"g911\"");
		anna.push("\"proc\":\"message\",\"message_id\":\"m911\",\"group_id\":\"g911\",\"message\":[{\"type\":\"text\",\"text\":\"hello\"}]");
		// the conversation was opened here before; the app is closed
		MessageThreadItem thread = new MessageThreadItem(db);
		thread.mainUserId = db.getCurrentMainUser()._id;
		thread.extMessageThreadId = "g911";
		thread.state = 2;
		thread.insertOrUpdate();

		new Host();
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("a", "hello").putExtra("t", "g911").putExtra("m", "m911").putExtra("f", "Anna").putExtra("n", "0"));
		ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		await(() -> !notifications.getAllNotifications().isEmpty());
		Notification shown = notifications.getAllNotifications().get(0);
		assertEquals("hello", shadowOf(shown).getContentText().toString());
		assertEquals("Anna", shadowOf(shown).getContentTitle().toString());
		assertEquals(PingMe.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

		// tapping it starts PingMe, which opens the conversation, where the message arrives
		host = new Host().launch();
		MessageThreadActivity screen = next(null, MessageThreadActivity.class);
		assertEquals(thread._id, screen.getIntent().getLongExtra("message_thread_id", -1));
		ListView messages = (ListView) screen.findViewById(R.id.messages_list);
		await(() -> db.getMessageItemWithExtMessageId("m911") != null && messages.getAdapter() != null && messages.getAdapter().getCount() > 0);
		assertEquals(thread._id, db.getMessageThreadItemWithMessageId(db.getMessageItemWithExtMessageId("m911")._id)._id);
	}

	@Test
	public void serviceOnANewDeviceInstallsAndItsAlarmWakesTheDeviceToStartItAgain() throws Exception {
		Robolectric.buildService(PingMeService.class).create();
		await(() -> SharedPreferencesHelper.getInstance(app).getPreferences().getBoolean("install_finished", false));

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
		assertEquals(50 * 60 * 1000, alarm.getIntervalMs());
		alarms.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(PingMeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	/** Taps the news row of the given type. */
	private void click(ListView list, int type) throws Exception {
		await(() -> position(list, type) >= 0);
		int at = position(list, type);
		list.performItemClick(list.getAdapter().getView(at, null, list), at, list.getAdapter().getItemId(at));
	}

	/** Long-presses the news row of the given type and picks the menu item. */
	private void longClick(ListView list, int type, int item) throws Exception {
		await(() -> position(list, type) >= 0);
		int at = position(list, type);
		list.getOnItemLongClickListener().onItemLongClick(list, null, at, list.getAdapter().getItemId(at));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		host.run(300);
	}

	private static int position(ListView list, int type) {
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			if (((DBHelper.NewsItemCursor) list.getAdapter().getItem(i)).getColType() == type)
				return i;
		return -1;
	}

	/** Registered through the server as registration does it. */
	private int register(String number, boolean firstStart) throws Exception {
		MainUserItem user = new MainUserItem(db);
		user.state = 1;
		user.firstName = "Ivan";
		user.lastName = "Petrov";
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
		SharedPreferencesHelper prefs = SharedPreferencesHelper.getInstance(app);
		prefs.putPreference("user_data_finished", true);
		prefs.putPreference("is_first_start", firstStart);
		return me.extUserId;
	}

	private PingMe launch() {
		host = new Host().launch();
		assertTrue(host.until(() -> host.top() instanceof PingMe, 10000));
		return (PingMe) host.top();
	}

	/** The screen of the given type that the host shows on top of from. */
	private <T extends Activity> T next(Activity from, Class<T> type) {
		assertTrue(host.until(() -> host.top() != from && type.isInstance(host.top()), 10000));
		return type.cast(host.top());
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

	/** Runs the app on the host (or the main looper) until done holds, 30 s at most. */
	private void await(Callable<Boolean> done) throws Exception {
		for (long end = System.currentTimeMillis() + 30000; !done.call() && System.currentTimeMillis() < end; ) {
			if (host != null)
				host.run(100);
			else {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(100);
			}
		}
		assertTrue(done.call());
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
