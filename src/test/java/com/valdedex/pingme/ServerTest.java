/*
 * Runs the app's network jobs end to end against the replacement server, which starts once per
 * class, so the same server state lasts through every test in the class. Before each test,
 * TestServer.freshApp ends the previous threads and rebuilds the app's singletons. Tests either
 * run an AsyncTask and wait for its result, or poll the database and key store with await until
 * background work shows up. Several tests also play a second phone: it posts signed commands
 * straight to the server, so the app only learns of them by polling or through its event stream.
 */
package com.valdedex.pingme;

import static com.valdedex.pingme.TestServer.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import com.valdedex.pingme.common.json.NetworkCommandJson;
import com.valdedex.pingme.network.ContentDownloader;
import com.valdedex.pingme.common.MessageThreadItem;
import com.valdedex.pingme.common.UserItem;
import com.valdedex.pingme.common.UserThreadRels;
import com.valdedex.pingme.network.SendCommandAsyncTask;
import com.valdedex.pingme.network.SendMessageThreadsAsyncTask;
import com.valdedex.pingme.network.UserGetAsynkTask;
import com.valdedex.pingme.network.a.s3.AWSAuthConnection;
import com.valdedex.pingme.network.registration.InstallAsyncTask;
import com.valdedex.pingme.network.registration.VerifyRegistrationAsyncTask;
import com.valdedex.pingme.network.utils.JsonEventHelper;
import com.valdedex.pingme.network.utils.LoginManager;
import com.valdedex.pingme.network.utils.Operation;
import com.valdedex.pingme.utils.CommonUtils;
import com.valdedex.pingme.utils.DBHelper;
import com.valdedex.pingme.utils.SharedPreferencesHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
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

	/**
	 * Replaced before every test by freshApp; db below is always this app's DBHelper.
	 */
	private PingMeApplication app;
	private DBHelper db;

	/**
	 * Server state lasts the whole class, so each test signs up under its own phone numbers.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.startServer();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		TestServer.stopServer();
	}

	/**
	 * Without this reset, login state and the event helper from an earlier test would carry into
	 * this one.
	 */
	@Before
	public void freshApp() throws Exception {
		app = TestServer.freshApp();
		db = app.getDBHelper();
	}

	@Test
	public void newUserInstallsSignsUpVerifiesWithThePrintedCodeAndLogsIn() throws Exception {
		InstallAsyncTask.reSend(db, app);
		// result waits up to 60 seconds and then drains the main looper, so work posted back to
		// the main thread has run before the preference is read.
		assertTrue(result(InstallAsyncTask.getInstance(db, app)));
		assertTrue(SharedPreferencesHelper.getInstance(app).getPreferences().getBoolean("install_finished", false));

		int code = signUp("5550101", null, null);
		// (code + 1) % 1000 always differs from the real code and stays below 1000; for example,
		// code 999 gives 0. The rejected verify must leave the user without a seq.
		finish(new VerifyRegistrationAsyncTask(db, null), (code + 1) % 1000);
		assertEquals(0, db.getCurrentMainUser().extUserId);
		// The correct code now passes, and the login that follows stores auth and the bucket in
		// the key store.
		int seq = verifyAndLogIn(code);
		assertTrue(seq > 0);
		assertNotNull(CommonUtils.getFromKeyStore("auth"));
		assertEquals("prod.users.pingme", CommonUtils.getFromKeyStore("bucket"));
	}

	@Test
	public void textFromAnotherUserReachesTheDatabase() throws Exception {
		int me = register("5550102", null, null);

		// another registered user, talking to the server directly
		int other = serverSignUp("15550103", "other");
		String auth = serverLogIn(other, "other").getString("auth");
		// The group command makes g1 with both members first, because the message below names g1
		// as its group.
		post("https://api.messenger.example/v1/push", "{\"proc\":\"group\",\"from\":" + other + ",\"to\":[" + me + "," + other + "],\"group_id\":\"g1\"}", auth);
		post("https://api.messenger.example/v1/push", "{\"proc\":\"message\",\"from\":" + other
				+ ",\"message_id\":\"m1\",\"group_id\":\"g1\",\"message\":[{\"type\":\"text\",\"text\":\"hello\"}]}", auth);

		// The app picks up the pushed events only while the service runs; the finally block
		// destroys it even when await fails.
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
	public void eventsSplitAcrossStreamReadsAllReachTheDatabase() throws Exception {
		int me = register("5550106", null, null);
		int other = serverSignUp("15550107", "other");
		// Every message line shares this prefix and is cut just before its message_id value, which
		// the lines below close as "m1" or "m2".
		String text = "{\"proc\":\"message\",\"from\":" + other + ",\"group_id\":\"g2\",\"message\":[{\"type\":\"text\",\"text\":\"hi\"}],\"message_id\":";
		String second = text + "\"m2\"}";
		// freshApp rebuilt this singleton with the app's DBHelper, so lines fed here are written
		// to the same database db reads.
		JsonEventHelper events = JsonEventHelper.getInstance();
		// a read of the stream can end anywhere in a line, also just before its line break
		events.addLineToBuffer("{\"proc\":\"group\",\"from\":" + other + ",\"to\":[" + me + "," + other + "],\"group_id\":\"g2\"}\r\n" + text + "\"m1\"}");
		// The first read ended m1's line without its break, so this read opens with it. The first
		// 20 characters of the second line are {"proc":"message","f, which end inside the key
		// "from".
		events.addLineToBuffer("\r\n" + second.substring(0, 20));
		events.addLineToBuffer(second.substring(20, 40));
		events.addLineToBuffer(second.substring(40) + "\r\n");
		// Both ids must arrive, which shows that the split line was joined and not dropped.
		await(() -> db.getMessageItemWithExtMessageId("m1") != null && db.getMessageItemWithExtMessageId("m2") != null);
		assertEquals("hi", db.getMessageItemWithExtMessageId("m2").getMessageText());
	}

	@Test
	public void loginBeforeRegistrationDoesNotCountAsLoggedIn() throws Exception {
		LoginManager.getInstance().login();
		await(() -> !LoginManager.getInstance().isLogin());
		// No main user was signed up, so the flag must not be set once the attempt ends.
		assertFalse(SharedPreferencesHelper.getInstance(app).getPreferences().getBoolean("is_logged_in", false));
	}

	@Test
	public void requestWithAStaleKeyMakesTheAppLogInAgain() throws Exception {
		// Only signup and login are done here; the account is not moved to the finished state.
		int me = verifyAndLogIn(signUp("5550105", null, null));
		// The next request is signed with a key the server does not hold.
		CommonUtils.saveToKeyStore("auth", "stale");
		finish(poll(), new NetworkCommandJson("poll", me));
		// The app must get a fresh auth key and end the new login before the second poll.
		await(() -> !"stale".equals(CommonUtils.getFromKeyStore("auth")) && !LoginManager.getInstance().isLogin());
		// Signed with the renewed key, the poll succeeds and finds no events for this user.
		assertEquals(0, finish(poll(), new NetworkCommandJson("poll", me)).length());
	}

	@Test
	public void filePutThroughAwsComesBackThroughTheDownloader() throws Exception {
		int me = verifyAndLogIn(signUp("5550104", null, null));
		byte[] data = new byte[100000];
		// The fixed seed gives the same 100000 bytes on every run.
		new Random(4).nextBytes(data);
		File file = File.createTempFile("media", null);
		Files.write(file.toPath(), data);
		String bucket = CommonUtils.getFromKeyStore("bucket");
		AWSAuthConnection conn = new AWSAuthConnection(CommonUtils.getFromKeyStore("key"), CommonUtils.getFromKeyStore("skey"));
		// The object key includes the user's seq and a space, and the download below must find it
		// under exactly that name.
		assertEquals(200, conn.put(bucket, me + "/media/photo 1", file, new HashMap<>()));

		Operation op = new Operation();
		// For downloadContentAmazon, serviceUrl carries the bucket and postData the object key.
		op.serviceUrl = bucket;
		op.postData = me + "/media/photo 1";
		File got = new ContentDownloader().downloadContentAmazon(op, null, null);
		assertNotNull(got);
		assertArrayEquals(data, Files.readAllBytes(got.toPath()));
		op.postData = me + "/media/never put";
		// A key that was never put gives null, not an empty file.
		assertNull(new ContentDownloader().downloadContentAmazon(op, null, null));
		// a refused request gives no file, not its error page
		op.serviceUrl = "https://images.example/images/none.png";
		assertNull(new ContentDownloader().downloadContentByUrl(op, null, null));
	}

	@Test
	public void everyPendingConversationAndEveryUnknownProfileIsSentForInOneRun() throws Exception {
		register("5550108", null, null);
		// This is the local row id, which the users and threads below link to; it is not the
		// server seq.
		long mine = db.getCurrentMainUser()._id;
		List<UserItem> unknown = new ArrayList<>();
		for (String number : new String[] {"15550109", "15550110"}) {
			Phone friend = new Phone(number);
			// Each friend publishes first name N plus its number, so the profile fetched later can
			// be matched to its sender.
			friend.push("\"proc\":\"user_set\",\"base\":{\"first_name\":\"N" + number + "\"},\"state\":{}");
			// The local user row knows only the friend's seq and has no name yet.
			UserItem user = new UserItem(db);
			user.mainUserId = mine;
			user.extUserId = friend.seq;
			user.insertOrUpdate();
			unknown.add(user);
			MessageThreadItem thread = new MessageThreadItem(db);
			thread.mainUserId = mine;
			thread.extMessageThreadId = "g" + number;
			// A message count of 1 makes the thread one that has messages, which the count check
			// below is about.
			thread.messageCount = 1;
			thread.insertOrUpdate();
			UserThreadRels member = new UserThreadRels(db);
			member.messageThreadId = thread._id;
			member.userItemId = user._id;
			member.insertOrUpdate();
		}
		// One run must send both threads, so no pending thread is left afterwards.
		assertTrue(finish(new SendMessageThreadsAsyncTask(db, null, 68, 69)));
		assertEquals(0, db.getMessageThreadsWithMessagesAndNotSentCount());
		// Both unknown users go to one task; the wait is on the second user's name, then the first
		// is checked.
		assertTrue(finish(new UserGetAsynkTask(app, db), unknown));
		await(() -> "N15550110".equals(db.getUserItemWithExtUserId(unknown.get(1).extUserId).firstName));
		assertEquals("N15550109", db.getUserItemWithExtUserId(unknown.get(0).extUserId).firstName);
	}

	@Test
	public void userDataRefusedOnceIsSentAgain() throws Exception {
		int me = register("5550111", null, null);
		// The Facebook id that the resend must carry in the user's base data.
		SharedPreferencesHelper.getInstance(app).putPreference("facebook_id", "77");
		Phone other = new Phone("15550112");
		ServiceController<PingMeService> service = Robolectric.buildService(PingMeService.class).create();
		try {
			// as SendCommandAsyncTask reports a refused user_set
			service.get().getHandler().sendEmptyMessage(25);
			// Each round asks the server afresh for this user's profile. optLong gives 0 until
			// fb_id is present, so the wait ends only once the resend reached the server.
			await(() -> new JSONArray(other.push("\"proc\":\"user_get\",\"user\":" + me)).getJSONObject(0).getJSONObject("base").optLong("fb_id") == 77);
		} finally {
			service.destroy();
		}
	}

	/** As PingMeService polls. */
	private SendCommandAsyncTask poll() {
		// 28 and 29 are passed as PingMeService passes them for its polls.
		SendCommandAsyncTask poll = new SendCommandAsyncTask(db, app, 28, 29);
		poll.setDirectServerUrl("https://p.app.example/v1/poll");
		return poll;
	}

	@SafeVarargs
	private static <P, R> R finish(AsyncTask<P, ?, R> task, P... params) throws Exception {
		task.execute(params);
		return result(task);
	}
}
