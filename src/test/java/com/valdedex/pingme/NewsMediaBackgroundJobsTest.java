/*
 * Drives the app under Robolectric against the test server to check the news tab, push
 * notifications, the service's alarm and re-login, contact sync, the gallery and single media
 * viewers, voice and video capture, and opening the map from a location. The server starts once
 * for the class, while each test takes a fresh application, database and notification state from
 * TestServer. Friend objects act as other phones: they upload files with AWSAuthConnection, push
 * signed commands into a conversation with the registered user, and poll for what the app sends
 * back. Screens are reached through a Host, whose until and run calls, with the statically
 * imported await and next, step time until a condition holds or a new activity is on top. Private
 * helpers find news rows by column type, store a friend as a local user, and check the media store
 * and menu navigation.
 */
package com.valdedex.pingme;

import static com.valdedex.pingme.TestServer.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.valdedex.pingme.adapters.FriendsScreenAdapter;
import com.valdedex.pingme.cache.CacheManager;
import com.valdedex.pingme.common.ContainerProperty;
import com.valdedex.pingme.common.MessageThreadItem;
import com.valdedex.pingme.common.UserItem;
import com.valdedex.pingme.network.a.s3.AWSAuthConnection;
import com.valdedex.pingme.network.utils.LoginManager;
import com.valdedex.pingme.utils.CommonUtils;
import com.valdedex.pingme.utils.DBHelper;
import com.valdedex.pingme.utils.SharedPreferencesHelper;

import device.Host;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** The news tab, the media viewers and the background jobs, run on the host against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class NewsMediaBackgroundJobsTest {

	/**
	 * Replaced in freshApp before every test; db is its database helper, which most assertions
	 * read.
	 */
	private PingMeApplication app;
	private DBHelper db;
	/**
	 * Set by each test that launches a screen, in the same statement that starts it, and passed to
	 * every later await and next.
	 */
	private Host host;
	/**
	 * Filled by conversation(), so the voice and video tests can check what Anna received; other
	 * tests use a local Friend of the same name.
	 */
	private Friend anna;

	/** Another phone, driving the server with signed commands. */
	private static class Friend extends Phone {
		/**
		 * The inherited seq is this friend's server id, used as creator_id, as the S3 key prefix
		 * and as the second group member.
		 */
		Friend(String number) throws Exception {
			super(number);
		}

		/** Puts a file in the S3 store as the app does; returns its media object. */
		String upload(String id, byte[] data) throws Exception {
			// The id also prefixes the temp file, and File.createTempFile rejects a prefix shorter
			// than three characters, so ids like "a961" pass while "ab" would throw.
			File file = File.createTempFile(id, null);
			Files.write(file.toPath(), data);
			// The file goes under the key seq/media/id in the prod.users.pingme bucket; the put
			// must return 200 or the test stops before any message names the file.
			assertEquals(200, new AWSAuthConnection(key, skey).put("prod.users.pingme", seq + "/media/" + id, file, new HashMap<>()));
			// The returned JSON, such as
			// {"id":"a961","bucket":"prod.users.pingme","creator_id":seq}, is spliced as it is
			// into a container by send and sendPicture.
			return "{\"id\":\"" + id + "\",\"bucket\":\"prod.users.pingme\",\"creator_id\":" + seq + "}";
		}

		/** A message in a conversation with me, given its containers. */
		void send(int me, String group, String id, String containers) throws Exception {
			// The group command comes first so the conversation of me and seq exists when the
			// message naming its group_id arrives; the message id is "m" plus id, so send(me,
			// "g911", "911", ...) yields the "m911" the tests look up in db.
			push("\"proc\":\"group\",\"to\":[" + me + "," + seq + "],\"group_id\":\"" + group + "\"");
			push("\"proc\":\"message\",\"message_id\":\"m" + id + "\",\"group_id\":\"" + group + "\",\"message\":[" + containers + "]");
		}

		void sendPicture(int me, String group, String id, int rgb) throws Exception {
			// Image and preview are both 40 by 30 one-color PNGs, uploaded as id and id plus "p";
			// the ratio 0.75 is 30 divided by 40.
			send(me, group, id, "{\"type\":\"image\",\"ratio\":0.75,\"image\":" + upload(id, png(rgb)) + ",\"preview\":" + upload(id + "p", png(rgb)) + "}");
		}

		/** The media object of the last message with a container of the given type, from my poll. */
		JSONObject received(String type) throws Exception {
			// Each call polls the server anew; null means no message so far holds a container of
			// that type, which is why callers wrap it in await.
			JSONArray all = poll();
			JSONObject found = null;
			// Every message and container is scanned and each match overwrites found, so the last
			// match in poll order wins.
			for (int i = 0; i < all.length(); i++)
				if ("message".equals(all.getJSONObject(i).optString("proc")))
					for (int j = 0; j < all.getJSONObject(i).getJSONArray("message").length(); j++)
						if (type.equals(all.getJSONObject(i).getJSONArray("message").getJSONObject(j).optString("type")))
							found = all.getJSONObject(i).getJSONArray("message").getJSONObject(j).getJSONObject(type);
			return found;
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.startServer();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		TestServer.stopServer();
	}

	@Before
	public void freshApp() throws Exception {
		// Runs before each test, so registrations, preferences and notifications of one test do
		// not carry into the next.
		app = TestServer.freshApp();
		db = app.getDBHelper();
		freshNotifications();
	}

	@Test
	public void newsOfStatusAvatarAndARegisteredFriendOpenTheirScreensAndAreDeleted() throws Exception {
		Friend anna = new Friend("15550100001");
		// Passing true sets is_first_start, which makes this launch scan the address book, unlike
		// every other test here.
		register("5550901", true);
		PingMe main = launch(host = new Host());
		// the first start scans the address book: Anna is found, and the server keeps the book
		assertTrue(host.until(() -> host.top() == main && ShadowAlertDialog.getLatestAlertDialog() != null, 30000));
		// Dismissing the address-book dialog with its negative button lets main go on; Anna's
		// local user, created by the scan, is needed for the profile check below.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		UserItem annaItem = db.getUserItemWithExtUserId(anna.seq);
		assertNotNull(annaItem);

		anna.push("\"proc\":\"user_set\",\"base\":{},\"state\":{\"status\":\"Busy\"}");
		anna.push("\"proc\":\"user_set\",\"base\":{},\"state\":{\"avatar_id\":\"a1\",\"avatar_bucket\":\"prod.users.pingme\"}");
		// Carl is created after Anna's two pushes, and the list is awaited at exactly three rows,
		// so later position lookups run over those rows.
		Friend carl = new Friend("15550100002");
		main.findViewById(R.id.news_tab_layout).performClick();
		ListView list = (ListView) main.findViewById(R.id.items_list);
		// Each row's photo must then be 60 dp wide in pixels: at density 1.5 that is (int) 90.0,
		// or 90, with the cast dropping any fraction.
		await(host, () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		// each row's picture takes its fixed square
		for (int i = 0; i < list.getChildCount(); i++)
			assertEquals((int) (60 * PingMeApplication.density), list.getChildAt(i).findViewById(R.id.photo_image_view).getWidth());
		// the friend who joined names himself, and the news of him reads so when shown again
		carl.push("\"proc\":\"user_set\",\"base\":{\"first_name\":\"Carl\"},\"state\":{}");
		// The expected text joins two string resources around the first name with single spaces,
		// so it matches only once Carl's first_name has reached db.
		String sendCarl = app.getString(R.string.news_send_word) + " Carl " + app.getString(R.string.news_message_word);
		await(host, () -> "Carl".equals(db.getUserItemWithExtUserId(carl.seq).firstName));
		// Leaving for settings and coming back to news shows the tab again, which is when the new
		// name must appear among the host's texts.
		main.findViewById(R.id.settings_tab_layout).performClick();
		main.findViewById(R.id.news_tab_layout).performClick();
		await(host, () -> host.texts().contains(sendCarl));

		// a status change opens the friend's profile
		click(list, 4);
		// The profile must be for Anna's local row, read from the user_id extra with -1 as the
		// default when it is missing.
		UserItemActivity profile = next(host, main, UserItemActivity.class);
		assertEquals(annaItem._id, profile.getIntent().getLongExtra("user_id", -1));
		profile.finish();
		// Waiting up to 5000 ms for main to be on top again keeps the next tap on the tabs rather
		// than on the closing screen.
		assertTrue(host.until(() -> host.top() == main, 5000));
		// a registered friend opens a conversation with him
		click(list, 1);
		MessageThreadActivity thread = next(host, main, MessageThreadActivity.class);
		// Exactly one personal thread with Carl must exist after the tap, and the opened screen
		// must carry its id.
		ArrayList<MessageThreadItem> withCarl = db.getPersonalMessageThreadListForUserWithId(db.getUserItemWithExtUserId(carl.seq)._id);
		assertEquals(1, withCarl.size());
		assertEquals(withCarl.get(0)._id, thread.getIntent().getLongExtra("message_thread_id", -1));
		thread.finish();
		assertTrue(host.until(() -> host.top() == main, 5000));

		// long press: delete this one, then all
		longClick(list, 3, 0);
		// Menu item 0 removes only that row: the count drops from 3 to 2 and position then finds
		// no row of type 3.
		await(host, () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		assertEquals(-1, position(list, 3));
		longClick(list, 4, 1);
		// Menu item 1 raises a confirmation instead of deleting at once; its positive button must
		// empty the list.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(host, () -> list.getAdapter() != null && list.getAdapter().getCount() == 0);
	}

	@Test
	public void pushMessageBecomesANotificationThatOpensItsConversation() throws Exception {
		// Anna's message is sent before any screen exists, so it waits on the server while only
		// the push broadcast reaches the app.
		int me = register("5550911", false);
		Friend anna = new Friend("15550912");
		anna.send(me, "g911", "911", "{\"type\":\"text\",\"text\":\"hello\"}");
		// the conversation was opened here before; the app is closed
		MessageThreadItem thread = new MessageThreadItem(db);
		thread.mainUserId = db.getCurrentMainUser()._id;
		thread.extMessageThreadId = "g911";
		thread.state = 2;
		thread.insertOrUpdate();

		new Host();
		// The broadcast mimics a C2DM delivery to the app's package; the assertions below tie
		// extra "a" to the notification text and "f" to its title.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("a", "hello").putExtra("t", "g911").putExtra("m", "m911").putExtra("f", "Anna").putExtra("n", "0"));
		ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		await(host, () -> !notifications.getAllNotifications().isEmpty());
		Notification shown = notifications.getAllNotifications().get(0);
		assertEquals("hello", shadowOf(shown).getContentText().toString());
		assertEquals("Anna", shadowOf(shown).getContentTitle().toString());
		assertEquals(PingMe.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

		// tapping it starts PingMe, which opens the conversation, where the message arrives
		host = new Host().launch();
		// next is given no previous activity, since this Host starts from nothing; PingMe must
		// pass straight on to the conversation with the stored thread id.
		MessageThreadActivity screen = next(host, null, MessageThreadActivity.class);
		assertEquals(thread._id, screen.getIntent().getLongExtra("message_thread_id", -1));
		ListView messages = (ListView) screen.findViewById(R.id.messages_list);
		// The message arrives only once the screen is open, so both the db row for m911 and a
		// nonempty list are awaited, and the row must belong to the stored thread.
		await(host, () -> db.getMessageItemWithExtMessageId("m911") != null && messages.getAdapter() != null && messages.getAdapter().getCount() > 0);
		assertEquals(thread._id, db.getMessageThreadItemWithMessageId(db.getMessageItemWithExtMessageId("m911")._id)._id);
	}

	@Test
	public void notificationHiddenWhileTheAppIsOpenLeavesTheMainScreenWhereItIs() throws Exception {
		int me = register("5550981", false);
		Friend anna = new Friend("15550982");
		PingMe main = launch(host = new Host());
		main.findViewById(R.id.settings_tab_layout).performClick();
		main.findViewById(R.id.about_button).performClick();
		// About sits over main before Anna's message is sent, so the notification must appear and
		// then clear while another screen is on top.
		AboutActivity about = next(host, main, AboutActivity.class);
		anna.send(me, "g981", "t981", "{\"type\":\"text\",\"text\":\"hi\"}");
		ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		await(host, () -> !notifications.getAllNotifications().isEmpty());
		// the app is open: the notification goes away by itself
		await(host, () -> notifications.getAllNotifications().isEmpty());
		// After About closes, main must be on top within 5000 ms and still be there 1000 ms later,
		// so clearing the notification moved no screen.
		about.finish();
		assertTrue(host.until(() -> host.top() == main, 5000));
		host.run(1000);
		assertTrue(host.top() == main);
	}

	@Test
	public void serviceOnANewDeviceInstallsAndItsAlarmWakesTheDeviceToStartItAgain() throws Exception {
		Robolectric.buildService(PingMeService.class).create();
		// Creating the service without any registration must still mark install_finished and
		// schedule the alarm checked below.
		await(host, () -> SharedPreferencesHelper.getInstance(app).getPreferences().getBoolean("install_finished", false));

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
		// 50 * 60 * 1000 is 3,000,000 ms, a repeat every 50 minutes.
		assertEquals(50 * 60 * 1000, alarm.getIntervalMs());
		alarms.fireAlarm(alarm);
		// Idling the main looper delivers the fired alarm, whose handling must leave a wake lock
		// held and PingMeService started again.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(PingMeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void serviceLogsInAgainADayAfterTheLastLoginAndWhenTheClockIsSet() throws Exception {
		register("5550921", false);
		// The auth value in the key store marks a login: each new login by the service replaces
		// it.
		String first = CommonUtils.getFromKeyStore("auth");
		// the last login was yesterday
		long loggedIn = System.currentTimeMillis() - 25 * 3600 * 1000L;
		// login_time is put 25 hours, 90,000,000 ms, before now.
		SharedPreferencesHelper.getInstance(app).putPreference("login_time", loggedIn);
		Robolectric.buildService(PingMeService.class).create();
		// The main looper's clock moves 23 hours with auth unchanged; one more hour must bring a
		// new auth, a logged-out LoginManager and a later login_time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(23));
		assertEquals(first, CommonUtils.getFromKeyStore("auth"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
		await(host, () -> !first.equals(CommonUtils.getFromKeyStore("auth")) && !LoginManager.getInstance().isLogin());
		assertTrue(prefs().getLong("login_time", 0) > loggedIn);

		String second = CommonUtils.getFromKeyStore("auth");
		// A time-change broadcast must lead to yet another login, shown by auth differing from the
		// value after the first re-login.
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		await(host, () -> !second.equals(CommonUtils.getFromKeyStore("auth")) && !LoginManager.getInstance().isLogin());
	}

	@Test
	public void contactSyncLetsAFriendStoredHereBeHeardFrom() throws Exception {
		register("5550931", false);
		Friend anna = new Friend("15550932");
		// found by her number and kept, as the by-number search keeps a user
		keep(anna);
		// The service is created directly, without a Host, and its handler is sent message 58
		// before the main looper idles for 10 simulated seconds.
		PingMeService service = Robolectric.buildService(PingMeService.class).create().get();
		anna.push("\"proc\":\"user_set\",\"base\":{},\"state\":{\"status\":\"Away\"}");

		service.getHandler().sendEmptyMessage(58);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		Thread.sleep(3000); // the sync reaches the server
		anna.push("\"proc\":\"user_set\",\"base\":{},\"state\":{\"status\":\"Busy\"}");
		await(host, () -> "Busy".equals(db.getUserItemWithExtUserId(anna.seq).status));
		// Two status pushes in all, Away before the sync and Busy after, must leave exactly one
		// unread news item.
		assertEquals(1, db.getUnreadNewsNum());
	}

	@Test
	public void galleryShowsReceivedPicturesSwipesSavesAndOpensTheirConversation() throws Exception {
		int me = register("5550941", false);
		Friend anna = new Friend("15550942");
		// Two pictures of different colors go into one group; mi941b, the second message, must be
		// stored before the gallery opens.
		anna.sendPicture(me, "g941", "i941a", 0xff0000);
		anna.sendPicture(me, "g941", "i941b", 0x0000ff);
		PingMe main = launch(host = new Host());
		await(host, () -> db.getMessageItemWithExtMessageId("mi941b") != null);
		main.findViewById(R.id.settings_tab_layout).performClick();
		main.findViewById(R.id.media_settings_button).performClick();
		MediaPreviewActivity gallery = next(host, main, MediaPreviewActivity.class);
		GridView grid = (GridView) gallery.findViewById(R.id.media_grid);
		// The grid must show exactly the two pictures; tapping position 0 opens the pager viewer,
		// which must hold both pages.
		await(host, () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
		grid.performItemClick(null, 0, 0);
		MediaItemsActivity viewer = next(host, gallery, MediaItemsActivity.class);
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.view_pager);
		assertEquals(2, pager.getAdapter().getCount());

		// swipe to the second picture: it is downloaded from the store and can be saved
		pager.setCurrentItem(1);
		// Both originals, i941a and i941b, must be in the media cache once the second page is
		// shown.
		await(host, () -> new File(CacheManager.getMediaDir(), "i941a").exists() && new File(CacheManager.getMediaDir(), "i941b").exists());
		// onPrepareOptionsMenu fills a RoboMenu; item 1 must exist, and selecting it saves the
		// shown picture, leaving one image in the media store.
		RoboMenu menu = new RoboMenu(viewer);
		viewer.onPrepareOptionsMenu(menu);
		assertNotNull(menu.findItem(1));
		viewer.onOptionsItemSelected(menu.findItem(1));
		savedInTheGallery(1);

		// Item 2 opens the conversation of the shown picture, which must be the thread stored for
		// group g941.
		viewer.onOptionsItemSelected(menu.findItem(2));
		MessageThreadActivity thread = next(host, viewer, MessageThreadActivity.class);
		assertEquals(db.getMessageThreadItemWithExtThreadId("g941")._id, thread.getIntent().getLongExtra("message_thread_id", -1));
	}

	@Test
	public void voiceNoteRecordedInAConversationIsAWavFilePlayedBackAndSent() throws Exception {
		MessageThreadActivity screen = conversation("5550955", "15550956");
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// The listener is set before recording, so every media player created from here on is
		// collected in players.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		screen.findViewById(R.id.attach_media_button).performClick();
		screen.findViewById(R.id.record_audio).performClick();
		RecordAudioActivity recorder = next(host, screen, RecordAudioActivity.class);
		recorder.findViewById(R.id.record_button).performClick();
		host.run(500);
		recorder.findViewById(R.id.record_button).performClick();

		// the microphone's tone, as 16-bit PCM in a WAV file
		File[] files = new File(CacheManager.getTempDir()).listFiles((d, n) -> n.startsWith("tempAudio"));
		// Exactly one file whose name starts with tempAudio must be in the temp directory once the
		// second tap stops recording.
		assertEquals(1, files.length);
		// WAV header fields are little-endian; per the standard 44-byte header, offset 24 holds
		// the sample rate, 28 the byte rate and 40 the data size.
		ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(files[0].toPath())).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", new String(wav.array(), 0, 4, StandardCharsets.US_ASCII));
		assertEquals("WAVEfmt ", new String(wav.array(), 8, 8, StandardCharsets.US_ASCII));
		// The data size must equal the file length less the 44 header bytes, so nothing follows
		// the samples.
		assertEquals(files[0].length() - 44, wav.getInt(40));
		// about as long as the half second recorded: a tenth of a second at least, two seconds at most
		assertTrue(wav.getInt(40) >= wav.getInt(24) / 5 && wav.getInt(40) <= wav.getInt(28) * 2);
		// The first sample, right after the header, must have magnitude 9000 whatever its sign.
		// For the bounds above, at 8000 Hz mono 16-bit the byte rate is 16000, so the data must
		// lie between 8000 / 5 = 1600 and 16000 * 2 = 32000 bytes.
		assertEquals(9000, Math.abs(wav.getShort(44)));

		// played back for as long as it lasts, then saved into the conversation and sent
		recorder.findViewById(R.id.play_button).performClick();
		await(host, () -> players.size() == 1 && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
		// The player's duration in ms is data bytes times 1000 over the byte rate: 16000 bytes at
		// 16000 per second gives 1000; the long literal keeps the product from overflowing int for
		// large files.
		assertEquals(wav.getInt(40) * 1000L / wav.getInt(28), players.get(0).getMediaInfo().duration);
		ViewGroup title = (ViewGroup) recorder.findViewById(R.id.title_bar);
		// Tapping the title bar's last child keeps the recording; the recorder must close and the
		// conversation must show the attached indicator.
		title.getChildAt(title.getChildCount() - 1).performClick();
		assertTrue(host.until(() -> host.top() == screen, 5000));
		await(host, () -> screen.findViewById(R.id.attached_button).getVisibility() == View.VISIBLE);
		screen.findViewById(R.id.send_message_button).performClick();
		await(host, () -> anna.received("audio") != null);
		// Anna's download must equal the whole WAV file, header included.
		assertArrayEquals(wav.array(), anna.download(anna.received("audio")));
	}

	@Test
	public void videoRecordedInAConversationIsPreviewedSavedAndSent() throws Exception {
		MessageThreadActivity screen = conversation("5550951", "15550952");
		screen.findViewById(R.id.attach_media_button).performClick();
		screen.findViewById(R.id.record_video).performClick();
		CaptureVideoActivity camera = next(host, screen, CaptureVideoActivity.class);
		camera.findViewById(R.id.begin_button).performClick();
		// While recording, the save button must be gone; it shows only after a preview.
		assertEquals(View.GONE, camera.findViewById(R.id.save_button).getVisibility());
		host.run(500);
		camera.findViewById(R.id.begin_button).performClick();
		// The file is read right after the stopping tap, so stopping must already have written it.
		byte[] video = Files.readAllBytes(new File(VideoManager.getSaveFileName()).toPath());
		assertTrue(video.length > 0);
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Set after recording, so players counts only those created for the preview.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		camera.findViewById(R.id.preview_button).performClick();
		PreviewVideoActivity preview = next(host, camera, PreviewVideoActivity.class);
		// the preview plays the recording on its video view's surface
		await(host, () -> players.stream().anyMatch(p -> p.getState() == ShadowMediaPlayer.State.STARTED));
		preview.onBackPressed();
		assertTrue(host.until(() -> host.top() == camera, 5000));
		// Back from the preview returns to the camera with save now shown; save must close the
		// camera and attach the take.
		assertEquals(View.VISIBLE, camera.findViewById(R.id.save_button).getVisibility());
		camera.findViewById(R.id.save_button).performClick();
		assertTrue(host.until(() -> host.top() == screen, 5000));
		await(host, () -> screen.findViewById(R.id.attached_button).getVisibility() == View.VISIBLE);
		screen.findViewById(R.id.send_message_button).performClick();

		await(host, () -> anna.received("video") != null);
		assertArrayEquals(video, anna.download(anna.received("video")));
	}

	@Test
	public void videoTakeIsStoppedByBackEachTimeAndByAScreenComingOver() throws Exception {
		MessageThreadActivity screen = conversation("5550953", "15550954");
		screen.findViewById(R.id.attach_media_button).performClick();
		screen.findViewById(R.id.record_video).performClick();
		CaptureVideoActivity camera = next(host, screen, CaptureVideoActivity.class);
		// One File names the take for all three rounds, so each check reads the latest recording.
		File take = new File(VideoManager.getSaveFileName());
		// Two rounds show that back stops a take again after the first dialog was dismissed.
		for (int i = 0; i < 2; i++) {
			// back asks whether to keep the take, which is stopped and complete by then; dismissed, the screen stays
			camera.findViewById(R.id.begin_button).performClick();
			host.run(300);
			camera.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertTrue(take.length() > 0);
			// Cancelling keeps the camera screen up, so the next round taps begin on it.
			ShadowAlertDialog.getLatestAlertDialog().cancel();
		}
		camera.findViewById(R.id.begin_button).performClick();
		host.run(300);
		// The third take is stopped by another activity covering the camera instead of by back;
		// the file must still be nonempty.
		camera.startActivity(new Intent(camera, AboutActivity.class));
		next(host, camera, AboutActivity.class);
		assertTrue(take.length() > 0);
	}

	/** Registered as the first number, with Anna on the second kept as a friend: her conversation, opened from the friends tab. */
	private MessageThreadActivity conversation(String number, String hers) throws Exception {
		register(number, false);
		anna = new Friend(hers);
		keep(anna);
		PingMe main = launch(host = new Host());
		main.findViewById(R.id.contacts_tab_layout).performClick();
		ListView list = (ListView) main.findViewById(R.id.items_list);
		await(host, () -> list.getAdapter() instanceof FriendsScreenAdapter && list.getAdapter().getCount() > 0);
		// Every row of view type 0 is tapped, and a conversation screen must then be on top of
		// main.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItemViewType(i) == 0)
				list.performItemClick(null, i, i);
		return next(host, main, MessageThreadActivity.class);
	}

	@Test
	public void singleViewersShowAPicturePlayAudioAndVideoAndOpenTheirConversation() throws Exception {
		int me = register("5550961", false);
		Friend anna = new Friend("15550962");
		byte[] audio = new byte[20000], video = new byte[40000];
		// Fixed seeds give the same audio and video bytes on every run, so cached copies can be
		// compared byte for byte.
		new Random(3).nextBytes(audio);
		new Random(4).nextBytes(video);
		anna.sendPicture(me, "g961", "i961", 0x00ff00);
		anna.send(me, "g961", "a961", "{\"type\":\"audio\",\"audio\":" + anna.upload("a961", audio) + "}");
		anna.send(me, "g961", "v961", "{\"type\":\"video\",\"video\":" + anna.upload("v961", video)
				+ ",\"preview\":" + anna.upload("v961p", png(0x0000ff)) + "}");
		PingMe main = launch(host = new Host());
		// Picture, audio and video all go into group g961; the wait is for mv961, the last one
		// sent.
		await(host, () -> db.getMessageItemWithExtMessageId("mv961") != null);
		long thread = db.getMessageThreadItemWithExtThreadId("g961")._id;

		// Viewers are started directly with the extras they read: media item ids from db and the
		// keys the picture and its preview were uploaded under.
		main.startActivity(new Intent(main, PreviewActivity.class).putExtra("media_item_id", db.getMediaItemWithExtMediaId("i961")._id)
				.putExtra("key", "i961").putExtra("preview", "i961p"));
		PreviewActivity plain = next(host, main, PreviewActivity.class);
		// The plain viewer must show a bitmap and leave the original i961 in the media cache.
		await(host, () -> ((ImageView) plain.findViewById(R.id.preview_image)).getDrawable() instanceof BitmapDrawable);
		assertTrue(new File(CacheManager.getMediaDir(), "i961").exists());
		plain.finish();

		main.startActivity(new Intent(main, PreviewImageActivity.class).putExtra("media_item_id", db.getMediaItemWithExtMediaId("i961")._id)
				.putExtra("key", "i961").putExtra("preview", "i961p").putExtra("open_ping", true));
		PreviewImageActivity image = next(host, main, PreviewImageActivity.class);
		RoboMenu menu = new RoboMenu(image);
		image.onPrepareOptionsMenu(menu);
		// Menu.FIRST saves the picture and Menu.FIRST + 1 opens its conversation, both read from
		// one prepared menu.
		image.onOptionsItemSelected(menu.findItem(Menu.FIRST));
		savedInTheGallery(1);
		openPing(image, menu.findItem(Menu.FIRST + 1), thread);

		main.startActivity(new Intent(main, PreviewAudioActivity.class).putExtra("media_item_id", db.getMediaItemWithExtMediaId("a961")._id)
				.putExtra("open_ping", true));
		PreviewAudioActivity player = next(host, main, PreviewAudioActivity.class);
		player.findViewById(R.id.audio_play_button).performClick();
		await(host, () -> CacheManager.loadMedia("a961") != null);
		// Playing must download the audio into the cache, holding exactly the 20000 uploaded
		// bytes.
		assertArrayEquals(audio, Files.readAllBytes(CacheManager.loadMedia("a961").toPath()));
		menu = new RoboMenu(player);
		player.onPrepareOptionsMenu(menu);
		openPing(player, menu.findItem(Menu.FIRST), thread);

		// The first stored container of type 5 is picked, and the video viewer is given its
		// container id rather than a media item id.
		long container = db.getMediaContainerItems().stream().filter(c -> c.containerType == 5).findFirst().get()._id;
		main.startActivity(new Intent(main, PreviewVideoActivity.class).putExtra("container_item_id", container).putExtra("open_ping", true));
		PreviewVideoActivity movie = next(host, main, PreviewVideoActivity.class);
		// the server's converted copy, a media item of its own, is fetched and played
		await(host, () -> converted(container) != null && converted(container).exists());
		assertArrayEquals(video, Files.readAllBytes(converted(container).toPath()));
		// once it plays, its menu offers to open the conversation
		RoboMenu ready = new RoboMenu(movie);
		await(host, () -> {
			// The menu is cleared and prepared again on each check, since item 2 appears only once
			// playback starts.
			ready.clear();
			movie.onPrepareOptionsMenu(ready);
			return ready.findItem(2) != null;
		});
		openPing(movie, ready.findItem(2), thread);
	}

	@Test
	public void locationInAFriendsMessageOpensTheMapWithTheFriend() throws Exception {
		int me = register("5550971", false);
		Friend anna = new Friend("15550972");
		anna.send(me, "g971", "l971", "{\"type\":\"text\",\"text\":\"here\"},{\"type\":\"location\",\"latitude\":\"59.33\",\"longitude\":\"18.06\"}");
		PingMe main = launch(host = new Host());
		await(host, () -> db.getMessageItemWithExtMessageId("ml971") != null);
		main.findViewById(R.id.conversations_tab_layout).performClick();
		ListView list = (ListView) main.findViewById(R.id.items_list);
		// Only group g971 exists, so the conversations tab must show one row, tapped with its own
		// item id.
		await(host, () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		list.performItemClick(null, 0, list.getAdapter().getItemId(0));
		MessageThreadActivity screen = next(host, main, MessageThreadActivity.class);
		ListView messages = (ListView) screen.findViewById(R.id.messages_list);
		// The single message row must be laid out with a positive height before its child views
		// are measured.
		await(host, () -> messages.getChildCount() == 1 && messages.getChildAt(0).getHeight() > 0);
		// the friend's avatar shows the location's badge, and a tap on it opens the map
		ViewGroup avatar = (ViewGroup) messages.getChildAt(0).findViewById(444);
		// The badge is the avatar group's second child and must be 20 dp wide in pixels, for
		// example 30 at density 1.5.
		assertEquals((int) (20 * PingMeApplication.density), avatar.getChildAt(1).getWidth());
		avatar.performClick();
		UserOnMapActivity map = next(host, screen, UserOnMapActivity.class);
		assertEquals(db.getUserItemWithExtUserId(anna.seq)._id, map.getIntent().getLongExtra("user_id", -1));
		// The map's first overlay must hold one marker; coordinates are in millionths, so "59.33"
		// becomes 59,330,000 and "18.06" 18,060,000, with 1 allowed for rounding.
		ItemizedOverlay<?> marker = (ItemizedOverlay<?>) ((MapView) map.findViewById(R.id.map_view)).getOverlays().get(0);
		assertEquals(1, marker.size());
		assertEquals(59330000, marker.getCenter().getLatitudeE6(), 1);
		assertEquals(18060000, marker.getCenter().getLongitudeE6(), 1);
	}

	/** The viewer says the picture is saved, and the media store holds that many pictures, each a stored file. */
	private void savedInTheGallery(int pictures) throws Exception {
		await(host, () -> app.getString(R.string.saved_in_gallery).equals(ShadowToast.getTextOfLatestToast()));
		try (Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
			// Every row of the external images table is counted, so pictures is the total in the
			// store, not how many this call added; try-with-resources closes the cursor.
			assertEquals(pictures, c.getCount());
			while (c.moveToNext())
				assertNotNull(BitmapFactory.decodeFile(c.getString(0)));
		}
	}

	/** The cached file of a video container's converted video, once there is one. */
	private File converted(long container) {
		ContainerProperty property = db.getContainerItemWithId(container).getProperty("converted_video");
		// A null property means no converted copy is linked yet, and null keeps the awaiting test
		// polling; otherwise the property's media item id, as a string, leads to the item whose
		// extMediaId names the cached file.
		return property == null ? null : new File(CacheManager.getMediaDir(), db.getMediaItemWithId(Long.toString(property.mediaItemId)).extMediaId);
	}

	/** The viewer's "open ping" menu item opens the media's conversation in its place. */
	private void openPing(Activity viewer, MenuItem item, long thread) {
		// Selecting the item must put a conversation for the given thread above the viewer and
		// leave the viewer finishing.
		viewer.onOptionsItemSelected(item);
		MessageThreadActivity screen = next(host, viewer, MessageThreadActivity.class);
		assertEquals(thread, screen.getIntent().getLongExtra("message_thread_id", -1));
		assertTrue(viewer.isFinishing());
		// one conversation screen: Back from it returns to the tabs
		screen.finish();
		// After the conversation closes, the top must change within 5000 ms and, 300 ms later, be
		// a PingMe, with neither the viewer nor another conversation left on top.
		assertTrue(host.until(() -> host.top() != screen, 5000));
		host.run(300);
		assertTrue(host.top() instanceof PingMe);
	}

	private static byte[] png(int rgb) throws Exception {
		// Every pixel of the 40 by 30 image is set to rgb, then the PNG is encoded into memory.
		BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 40; x++)
			for (int y = 0; y < 30; y++)
				image.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** Taps the news row of the given type. */
	private void click(ListView list, int type) throws Exception {
		// The list may fill after the tab opens, so a row of that type is awaited before its
		// position is read.
		await(host, () -> position(list, type) >= 0);
		int at = position(list, type);
		// The row view is built fresh from the adapter, so the click passes a real view and that
		// row's id.
		list.performItemClick(list.getAdapter().getView(at, null, list), at, list.getAdapter().getItemId(at));
	}

	/** Long-presses the news row of the given type and picks the menu item. */
	private void longClick(ListView list, int type, int item) throws Exception {
		await(host, () -> position(list, type) >= 0);
		int at = position(list, type);
		// The long-click listener is called directly with a null view; the dialog it raises then
		// has the chosen item clicked.
		list.getOnItemLongClickListener().onItemLongClick(list, null, at, list.getAdapter().getItemId(at));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		// 300 ms of host time lets the chosen action run before the caller checks the list.
		host.run(300);
	}

	private static int position(ListView list, int type) {
		// A missing adapter or no row of the type gives -1; otherwise the first matching index is
		// returned, each item read as a news cursor.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			if (((DBHelper.NewsItemCursor) list.getAdapter().getItem(i)).getColType() == type)
				return i;
		return -1;
	}

	/** A friend kept among the users here. */
	private UserItem keep(Friend friend) {
		// extUserId is friend.seq, the id lookups like getUserItemWithExtUserId use; firstName is
		// "Anna" whichever friend is passed.
		UserItem user = new UserItem(db);
		user.extUserId = friend.seq;
		user.mainUserId = db.getCurrentMainUser()._id;
		user.firstName = "Anna";
		user.visible = true;
		user.insertOrUpdate();
		return user;
	}

	/** Registered through the server as registration does it. */
	private int register(String number, boolean firstStart) throws Exception {
		// is_first_start is written after the server registers Ivan Petrov; only the first test
		// passes true.
		int me = TestServer.register(number, "Ivan", "Petrov");
		SharedPreferencesHelper.getInstance(app).putPreference("is_first_start", firstStart);
		return me;
	}

	private android.content.SharedPreferences prefs() {
		return SharedPreferencesHelper.getInstance(app).getPreferences();
	}
}
