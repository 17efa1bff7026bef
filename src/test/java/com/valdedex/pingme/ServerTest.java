package com.valdedex.pingme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.valdedex.pingme.common.MainUserItem;
import com.valdedex.pingme.common.MainUserRegistrationInfoItem;
import com.valdedex.pingme.common.json.NetworkCommandJson;
import com.valdedex.pingme.network.ContentDownloader;
import com.valdedex.pingme.network.SendCommandAsyncTask;
import com.valdedex.pingme.network.a.s3.AWSAuthConnection;
import com.valdedex.pingme.network.registration.InstallAsyncTask;
import com.valdedex.pingme.network.registration.SignupAsyncTask;
import com.valdedex.pingme.network.registration.VerifyRegistrationAsyncTask;
import com.valdedex.pingme.network.utils.JsonEventHelper;
import com.valdedex.pingme.network.utils.LoginManager;
import com.valdedex.pingme.network.utils.Operation;
import com.valdedex.pingme.utils.CommonUtils;
import com.valdedex.pingme.utils.DBHelper;
import com.valdedex.pingme.utils.SharedPreferencesHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Random;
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
import org.robolectric.android.controller.ServiceController;

/** The jobs that go through the replacement server (stubs/server): registration, receiving, S3. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {

	private static final ByteArrayOutputStream console = new ByteArrayOutputStream();
	private static PrintStream systemOut;
	private PingMeApplication app;
	private DBHelper db;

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
	public void newUserInstallsSignsUpVerifiesWithThePrintedCodeAndLogsIn() throws Exception {
		InstallAsyncTask.reSend(db, app);
		assertTrue(result(InstallAsyncTask.getInstance(db, app)));
		assertTrue(SharedPreferencesHelper.getInstance(app).getPreferences().getBoolean("install_finished", false));

		int code = signUp("5550101");
		finish(new VerifyRegistrationAsyncTask(db, null), (code + 1) % 1000);
		assertEquals(0, db.getCurrentMainUser().extUserId);
		int seq = verifyAndLogIn(code);
		assertTrue(seq > 0);
		assertNotNull(CommonUtils.getFromKeyStore("auth"));
		assertEquals("prod.users.pingme", CommonUtils.getFromKeyStore("bucket"));
	}

	@Test
	public void textFromAnotherUserReachesTheDatabase() throws Exception {
		int me = verifyAndLogIn(signUp("5550102"));
		MainUserItem user = db.getCurrentMainUser();
		user.state = 4;
		user.insertOrUpdate();
		db.setMainUserItemChanged();
		SharedPreferencesHelper.getInstance(app).putPreference("user_data_finished", true);

		// another registered user, talking to the server directly
		post("https://s.messenger.example/user/signup", "{\"phone\":{\"number\":\"15550103\"},\"device\":{\"id\":\"other\"}}", null);
		int other = new JSONObject(post("https://s.messenger.example/user/verify",
				"{\"activation_code\":" + code("15550103") + ",\"device\":{\"id\":\"other\"}}", null)).getInt("seq");
		String auth = new JSONObject(post("https://s.messenger.example/user/login",
				"{\"from\":" + other + ",\"device\":{\"id\":\"other\"}}", null)).getString("auth");
		post("https://api.messenger.example/v1/push", "{\"proc\":\"group\",\"from\":" + other + ",\"to\":[" + me + "," + other + "],\"group_id\":\"g1\"}", auth);
		post("https://api.messenger.example/v1/push", "{\"proc\":\"message\",\"from\":" + other
				+ ",\"message_id\":\"m1\",\"group_id\":\"g1\",\"message\":[{\"type\":\"text\",\"text\":\"hello\"}]}", auth);

		ServiceController<PingMeService> service = Robolectric.buildService(PingMeService.class).create();
		try {
			// the row is written once before it is marked incoming
			await(() -> db.getMessageItemWithExtMessageId("m1") != null && db.getMessageItemWithExtMessageId("m1").incoming);
			assertEquals("hello", db.getMessageItemWithExtMessageId("m1").getMessageText());
		} finally {
			service.destroy();
		}
	}

	@Test
	public void requestWithAStaleKeyMakesTheAppLogInAgain() throws Exception {
		int me = verifyAndLogIn(signUp("5550105"));
		CommonUtils.saveToKeyStore("auth", "stale");
		finish(poll(), new NetworkCommandJson("poll", me));
		await(() -> !"stale".equals(CommonUtils.getFromKeyStore("auth")) && !LoginManager.getInstance().isLogin());
		assertEquals(0, finish(poll(), new NetworkCommandJson("poll", me)).length());
	}

	@Test
	public void filePutThroughAwsComesBackThroughTheDownloader() throws Exception {
		int me = verifyAndLogIn(signUp("5550104"));
		byte[] data = new byte[100000];
		new Random(4).nextBytes(data);
		File file = File.createTempFile("media", null);
		Files.write(file.toPath(), data);
		String bucket = CommonUtils.getFromKeyStore("bucket");
		AWSAuthConnection conn = new AWSAuthConnection(CommonUtils.getFromKeyStore("key"), CommonUtils.getFromKeyStore("skey"));
		assertEquals(200, conn.put(bucket, me + "/media/photo 1", file, new HashMap<>()));

		Operation op = new Operation();
		op.serviceUrl = bucket;
		op.postData = me + "/media/photo 1";
		File got = new ContentDownloader().downloadContentAmazon(op, null, null);
		assertNotNull(got);
		assertArrayEquals(data, Files.readAllBytes(got.toPath()));
		op.postData = me + "/media/never put";
		assertNull(new ContentDownloader().downloadContentAmazon(op, null, null));
	}

	/** Phone entry and signup; returns the activation code the server printed. */
	private int signUp(String number) throws Exception {
		MainUserItem user = new MainUserItem(db);
		user.state = 1;
		user.insertOrUpdate();
		db.setMainUserItemChanged();
		MainUserRegistrationInfoItem info = new MainUserRegistrationInfoItem(db);
		info.phoneNumber = number;
		info.mainUserId = db.getCurrentMainUser()._id;
		info.insertOrUpdate();
		assertTrue(finish(new SignupAsyncTask(db, null)));
		return code("1" + number);
	}

	private int verifyAndLogIn(int code) throws Exception {
		finish(new VerifyRegistrationAsyncTask(db, null), code);
		db.setMainUserItemChanged();
		LoginManager.getInstance().login();
		await(() -> CommonUtils.getFromKeyStore("auth") != null && !LoginManager.getInstance().isLogin());
		return db.getCurrentMainUser().extUserId;
	}

	/** As PingMeService polls. */
	private SendCommandAsyncTask poll() {
		SendCommandAsyncTask poll = new SendCommandAsyncTask(db, app, 28, 29);
		poll.setDirectServerUrl("http://p.app.example/v1/poll");
		return poll;
	}

	/** The last code the server printed for the number. */
	private static int code(String number) {
		Matcher m = Pattern.compile("code for \\+" + number + ": (\\d+)").matcher(console.toString());
		int code = -1;
		while (m.find()) code = Integer.parseInt(m.group(1));
		return code;
	}

	@SafeVarargs
	private static <P, R> R finish(AsyncTask<P, ?, R> task, P... params) throws Exception {
		task.execute(params);
		return result(task);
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

	private static void await(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 300 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			Thread.sleep(100);
		}
		assertTrue(done.call());
	}

	private static String post(String url, String body, String auth) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		if (auth != null) c.setRequestProperty("X-R1-Authorization", CommonUtils.hashHmacSha1(auth, body));
		c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static void server(String method, Object... args) throws Exception {
		Class<?> server = Class.forName("Server");
		for (java.lang.reflect.Method m : server.getMethods())
			if (m.getName().equals(method)) m.invoke(null, args);
	}
}
