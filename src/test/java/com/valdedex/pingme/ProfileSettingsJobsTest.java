/*
 * Drives the app end to end: each test registers a user through TestServer, creates a Friend who
 * lists that user as a contact, launches the PingMe launcher on a fresh Host and clicks through
 * the profile, status and settings screens. Results are checked in three places: the local
 * database or shared preferences, the views on screen, and the user_set events the server delivers
 * to the friend, read through Friend.lastUserSet. A test first waits until the expected screen is
 * on top and the expected event has arrived, then asserts on stored state. The server is started
 * once for the class, while the app, its database handle and notifications are reset before every
 * test and the host is stopped after it.
 */
package com.valdedex.pingme;

import static com.valdedex.pingme.TestServer.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.valdedex.pingme.cache.CacheManager;
import com.valdedex.pingme.common.AvatarItem;
import com.valdedex.pingme.common.MainUserItem;
import com.valdedex.pingme.common.MainUserStatusItem;
import com.valdedex.pingme.common.MessageInfoItem;
import com.valdedex.pingme.common.MessageThreadItem;
import com.valdedex.pingme.common.NewsItem;
import com.valdedex.pingme.network.a.s3.AWSAuthConnection;
import com.valdedex.pingme.ui.views.StateSwitcher;
import com.valdedex.pingme.utils.DBHelper;
import com.valdedex.pingme.utils.SharedPreferencesHelper;

import device.Host;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Own profile (status, name, avatar) and the settings screens, run from the launcher on the host
 * against the replacement server; a friend who has the user among its contacts hears each user_set.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsJobsTest {

	/**
	 * Rebuilt by freshApp before each test; db is this app's helper, so database assertions read
	 * what the screens just wrote.
	 */
	private PingMeApplication app;
	private DBHelper db;
	/**
	 * Assigned inside each test when launching; JUnit creates a new instance per test, so it stays
	 * null if a test fails before launching, and endApp then has nothing to stop.
	 */
	private Host host;

	/** Another registered user, driving the server with signed commands. */
	private static class Friend extends Phone {
		Friend(String number, int contact) throws Exception {
			super(number);
			// The body is passed without its surrounding braces, as every other push call in this
			// class does.
			push("\"proc\":\"pme_contacts\",\"contacts\":[" + contact + "]");
		}

		/**
		 * The "state" and "base" of the last user_set the server announced to this friend, merged,
		 * with "index", its place among the friend's events (it grows with each new one).
		 */
		JSONObject lastUserSet() throws Exception {
			// Every call polls again and scans the whole returned array; a later user_set
			// overwrites the result of an earlier one, so the last match wins.
			JSONArray all = poll();
			// Stays an empty object when no user_set is found, so optString then yields an empty
			// string and getInt("index") throws.
			JSONObject last = new JSONObject();
			for (int i = 0; i < all.length(); i++)
				if ("user_set".equals(all.getJSONObject(i).optString("proc"))) {
					// The state is copied through its text, so the base keys put below go into a
					// new object and the polled event itself is left unchanged.
					last = new JSONObject(all.getJSONObject(i).getJSONObject("state").toString());
					JSONObject base = all.getJSONObject(i).getJSONObject("base");
					for (java.util.Iterator<String> k = base.keys(); k.hasNext(); ) {
						String name = k.next();
						// A key present in both state and base ends with the base value, because
						// base is written second.
						last.put(name, base.get(name));
					}
					// Position in the polled array: for events [message, user_set, message,
					// user_set] the result carries index 3. Comparing it before and after an
					// action tells whether a new user_set arrived.
					last.put("index", i);
				}
			return last;
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		// One server serves every test in the class; stopServer shuts it down after the last one.
		TestServer.startServer();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		TestServer.stopServer();
	}

	@Before
	public void freshApp() throws Exception {
		app = TestServer.freshApp();
		db = app.getDBHelper();
		freshNotifications();
		// A static field outlives the app instance, so it is cleared here to keep observers set
		// during an earlier test from staying attached.
		MessageInfoItem.dataSetObservers = null;
	}

	/** The process ends: its screens and services go (the host keeps no app from one test to the next). */
	@After
	public void endApp() {
		if (host != null)
			host.stop();
	}

	@Test
	public void statusFromTheListOrTypedIsAnnouncedAndAnEmptyOneIsRefused() throws Exception {
		// The server's id for the user; the friend lists it as its contact.
		int me = register("5550401");
		Friend ann = new Friend("15550402", me);
		PingMe main = launch(host = new Host());
		// Predefined statuses in resource order; the test expects the row at index 2 of the status
		// screen to carry statuses[2].
		String[] statuses = main.getResources().getStringArray(R.array.main_user_statuses);

		MainUserActivity screen = openStatus(main);
		((ViewGroup) screen.findViewById(R.id.predefined_statuses)).getChildAt(2).performClick();
		// Both conditions are needed: the status screen must have closed back to main and the
		// friend must have received the announcement before the database and the main screen's
		// text are checked.
		await(host, () -> host.top() == main && statuses[2].equals(ann.lastUserSet().optString("status")));
		assertEquals(statuses[2], db.getCurrentStatusText());
		assertEquals(statuses[2], ((TextView) main.findViewById(R.id.status_text)).getText().toString());

		screen = openStatus(main);
		((EditText) screen.findViewById(R.id.edit_custom_status)).setText("At the gym");
		screen.findViewById(R.id.send_custom_status_button).performClick();
		await(host, () -> host.top() == main && "At the gym".equals(ann.lastUserSet().optString("status")));
		assertEquals("At the gym", db.getCurrentStatusText());
		assertFalse(db.getCurrentStatus().predefined);

		// nothing typed: the screen stays and nothing is sent
		int announced = ann.lastUserSet().getInt("index");
		screen = openStatus(main);
		screen.findViewById(R.id.send_custom_status_button).performClick();
		// Nothing is expected to happen, so there is no condition to wait for; the host is run for
		// a fixed 1500 ms before the screen is checked to still be open.
		host.run(1500);
		assertTrue(host.top() == screen && !screen.isFinishing());
		assertEquals(announced, ann.lastUserSet().getInt("index"));
		assertEquals("At the gym", db.getCurrentStatusText());
	}

	@Test
	public void statusScreenPicksCreatesAndClearsTheStatus() throws Exception {
		int me = register("5550411");
		Friend ann = new Friend("15550412", me);
		MainUserActivity profile = openProfile(launch(host = new Host()));

		// a new one, through the question the current status opens
		ChangeStatusActivity screen = openChangeStatus(profile);
		// Clicking the current status opens an AlertDialog whose view is the text field for a new
		// status; ShadowAlertDialog returns the most recent one.
		screen.findViewById(R.id.current_status_button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("On holiday");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(host, () -> host.top() == profile && "On holiday".equals(ann.lastUserSet().optString("status")));
		assertEquals("On holiday", db.getCurrentStatusText());
		// The typed status is stored under its text as a non-predefined entry.
		assertFalse(db.getStatusWithName("On holiday").predefined);
		assertEquals("On holiday", ((TextView) profile.findViewById(R.id.status_text)).getText().toString());

		screen = openChangeStatus(profile);
		// Row 4 of the list; its name is read from the row itself, so the check holds whatever
		// order the list uses.
		View row = ((ViewGroup) screen.findViewById(R.id.status_list)).getChildAt(4);
		String picked = ((TextView) row.findViewById(R.id.status_name)).getText().toString();
		row.performClick();
		await(host, () -> host.top() == profile && picked.equals(ann.lastUserSet().optString("status")));
		assertEquals(picked, db.getCurrentStatusText());

		screen = openChangeStatus(profile);
		// A status is set at this point, so the clear button is expected to be shown.
		assertTrue(screen.findViewById(R.id.clear_current_status_button).isShown());
		screen.findViewById(R.id.clear_current_status_button).performClick();
		// optString with a null fallback returns null when the key is missing, so this waits for a
		// status sent explicitly as empty rather than for an event that lacks it.
		await(host, () -> host.top() == profile && "".equals(ann.lastUserSet().optString("status", null)));
		// In the database a cleared status reads as no current status at all.
		assertNull(db.getCurrentStatus());
	}

	@Test
	public void changedNameIsSavedAfterTheQuestionAndABlankOneIsNotOffered() throws Exception {
		int me = register("5550421");
		Friend ann = new Friend("15550422", me);
		PingMe main = launch(host = new Host());
		MainUserActivity profile = openProfile(main);
		EditText first = (EditText) profile.findViewById(R.id.first_name_edit_text);
		EditText last = (EditText) profile.findViewById(R.id.last_name_edit_text);

		// A last name of only a space: pressing back must neither show the save question nor close
		// the profile.
		last.setText(" ");
		// The latest dialog before back is kept, so the identity check below shows that no new
		// dialog appeared; null also works as the reference when none was shown yet.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		profile.onBackPressed();
		// Again nothing should happen, so a fixed 500 ms of host time is run instead of a wait on
		// a condition.
		host.run(500);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == before);
		assertTrue(host.top() == profile && !profile.isFinishing());

		first.setText("Annie");
		last.setText("Stone");
		profile.onBackPressed();
		// Back with valid names asks first; the positive button confirms the save.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// first_name and last_name are both read from the merged state and base of the friend's
		// last user_set.
		await(host, () -> host.top() == main && "Annie".equals(ann.lastUserSet().optString("first_name")));
		assertEquals("Stone", ann.lastUserSet().getString("last_name"));
		MainUserItem user = db.getCurrentMainUser();
		assertEquals("Annie", user.firstName);
		assertEquals("Stone", user.lastName);
		// The main screen's name text must equal getVisibleName of the saved user.
		assertEquals(user.getVisibleName(), ((TextView) main.findViewById(R.id.contact_name_text_view)).getText().toString());
	}

	@Test
	public void avatarFromTheCameraOrTheGalleryIsCroppedUploadedAndAnnounced() throws Exception {
		int me = register("5550431");
		Friend ann = new Friend("15550432", me);
		MainUserActivity profile = openProfile(launch(host = new Host()));

		// Answer 0 of the change-photo question goes to the camera app.
		Intent camera = photoSource(profile, 0);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera result carries its bitmap in the "data" extra; receiveResult delivers it as
		// if that app had returned, and the crop screen follows.
		shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", picture(Color.RED)));
		top(CropImageActivity.class).findViewById(R.id.save_button).performClick();
		// Waits for the first avatar's upload and announcement and keeps it for comparing with the
		// second.
		AvatarItem first = announced(profile, ann, me);

		Intent gallery = photoSource(profile, 1);
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		assertEquals("image/*", gallery.getType());
		// the gallery app hands back a picture of the media store by its content URI
		String picked = MediaStore.Images.Media.insertImage(app.getContentResolver(), picture(Color.BLUE), "picked", null);
		shadowOf(profile).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse(picked)));
		top(CropImageActivity.class).findViewById(R.id.save_button).performClick();
		AvatarItem second = announced(profile, ann, me);
		// A new avatar gets a new external id.
		assertFalse(first.extAvatarId.equals(second.extAvatarId));
		// One avatar item remains for the main user after two uploads, so the second replaces the
		// first in the database.
		assertEquals(1, db.getAllAvatarItemsForMainUser().length);
	}

	/** Waits until the profile's new avatar is uploaded in its three sizes and announced. */
	private AvatarItem announced(MainUserActivity profile, Friend ann, int me) throws Exception {
		// Ready when the main user's avatar exists and is uploaded, the profile is back on top,
		// and the friend's last user_set names the same avatar id; the avatar is read afresh on
		// each check.
		await(host, () -> {
			AvatarItem a = db.getAvatarItemForMainUser();
			return host.top() == profile && a != null && a.isUploaded && a.extAvatarId.equals(ann.lastUserSet().optString("avatar_id"));
		});
		AvatarItem avatar = db.getAvatarItemForMainUser();
		assertEquals(avatar.extBucketId, ann.lastUserSet().getString("avatar_bucket"));
		// Each size is fetched from the bucket with the friend's keys under <user
		// id>/avatar/<avatar id><suffix>, for example 42/avatar/abc_2x for user 42, and must match
		// byte for byte the cached file named <avatar id><suffix> in the avatar directory.
		for (String size : new String[] {"_full", "_2x", "_1x"}) {
			HttpResponse r = app.getHttpClient().execute(new AWSAuthConnection(ann.key, ann.skey)
					.get(avatar.extBucketId, me + "/avatar/" + avatar.extAvatarId + size, null));
			assertEquals(200, r.getStatusLine().getStatusCode());
			assertArrayEquals(Files.readAllBytes(new File(CacheManager.getAvatarDir(), avatar.extAvatarId + size).toPath()),
					EntityUtils.toByteArray(r.getEntity()));
		}
		return avatar;
	}

	/** The change-photo question's answer, and the device app's screen it starts. */
	private Intent photoSource(MainUserActivity profile, int answer) {
		// Intents for other apps collect in host.outside; its size before the click marks where
		// the new one will appear.
		int before = host.outside.size();
		profile.findViewById(R.id.change_photo_button).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(answer);
		// Waits up to 5000 ms; the first intent added after the click is the one returned.
		assertTrue(host.until(() -> host.outside.size() > before, 5000));
		return host.outside.get(before);
	}

	private static Bitmap picture(int color) {
		// A 120 by 90 ARGB_8888 bitmap of one solid colour, used as the photo the source app
		// returns.
		Bitmap b = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		return b;
	}

	/**
	 * Native graphics mode makes Robolectric render real pixels, which the balloon colour check
	 * reads from the drawn views.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void chatSettingsKeepColourWallpaperKeyboardAndDirection() throws Exception {
		int me = register("5550441");
		Friend ann = new Friend("15550442", me);
		PingMe main = launch(host = new Host());
		main.findViewById(R.id.settings_tab_layout).performClick();
		main.findViewById(R.id.chat_settings_button).performClick();
		SettingsActivity chat = next(host, main, SettingsActivity.class);
		ViewGroup rows = (ViewGroup) chat.findViewById(R.id.items_layout);
		// Row 4 shows "+1" followed by the registered digits.
		assertEquals("+15550441", ((TextView) rows.getChildAt(4).findViewById(R.id.phone_number)).getText().toString());
		((StateSwitcher) rows.getChildAt(2).findViewById(R.id.switcher)).switchState();
		((StateSwitcher) rows.getChildAt(3).findViewById(R.id.switcher)).switchState();
		// Rows 2 and 3 write their switches to shared preferences at once, without leaving the
		// screen.
		assertTrue(prefs().getBoolean("show_keyboard", false));
		assertTrue(prefs().getBoolean("switch_direction", false));

		rows.getChildAt(0).performClick();
		SettingsActivity colours = next(host, chat, SettingsActivity.class);
		ViewGroup balloons = (ViewGroup) colours.findViewById(R.id.items_layout);
		// each balloon shows its own colour
		await(host, () -> balloons.getChildCount() == 10 && balloons.getChildAt(9).getWidth() > 0);
		Set<Integer> shown = new HashSet<>();
		for (int i = 0; i < balloons.getChildCount(); i++) {
			Bitmap face = drawn(balloons.getChildAt(i).findViewWithTag(i));
			// its edge, beside the text
			shown.add(face.getPixel(3, face.getHeight() / 2));
		}
		// Ten distinct edge pixels means no two balloons share a colour.
		assertEquals(10, shown.size());
		balloons.getChildAt(3).findViewWithTag(3).performClick();
		// Choosing balloon 3 sends colour 3 to the server and stores it as outgoingColor; optInt
		// falls back to -1, so a missing key never matches.
		await(host, () -> ann.lastUserSet().optInt("color", -1) == 3 && db.getCurrentMainUser().outgoingColor == 3);
		assertEquals(View.VISIBLE, balloons.getChildAt(3).findViewById(656).getVisibility());
		assertEquals(View.INVISIBLE, balloons.getChildAt(0).findViewById(656).getVisibility());
		colours.onBackPressed();

		assertTrue(host.until(() -> host.top() == chat, 5000));
		rows.getChildAt(1).performClick();
		SettingsActivity wallpapers = next(host, chat, SettingsActivity.class);
		GridView grid = (GridView) wallpapers.findViewById(R.id.wallpapers_grid);
		assertEquals(12, grid.getAdapter().getCount());
		// Position and id 5 pick the sixth of the 12 wallpapers; after 200 ms of host time
		// wallpaper_num holds 5 and a fresh view for that position shows its check.
		grid.performItemClick(null, 5, 5);
		host.run(200);
		assertEquals(5, prefs().getInt("wallpaper_num", 0));
		assertEquals(View.VISIBLE, grid.getAdapter().getView(5, null, grid).findViewById(R.id.wallpaper_check).getVisibility());

		// a conversation now shows it
		MessageThreadItem thread = new MessageThreadItem(db);
		thread.mainUserId = db.getCurrentMainUser()._id;
		thread.name = "Lunch";
		thread.messageCount = 1;
		thread.lastMessageDate = "2026-12-01 10:00:00 UTC";
		// Inserted straight into the database, so the conversations tab has exactly one thread to
		// open.
		thread.insertOrUpdate();
		// Each back is followed by a wait for the previous screen, because the next click needs
		// that screen on top.
		wallpapers.onBackPressed();
		assertTrue(host.until(() -> host.top() == chat, 5000));
		chat.onBackPressed();
		assertTrue(host.until(() -> host.top() == main, 5000));
		main.findViewById(R.id.conversations_tab_layout).performClick();
		ListView list = (ListView) main.findViewById(R.id.items_list);
		assertTrue(host.until(() -> list.getChildCount() == 1, 5000));
		list.performItemClick(list.getChildAt(0), 0, 0);
		MessageThreadActivity conversation = next(host, main, MessageThreadActivity.class);
		ListView messages = (ListView) conversation.findViewById(R.id.messages_list);
		// Wallpaper 5 shows as drawable chat_bg5 behind the message list.
		assertEquals(R.drawable.chat_bg5, shadowOf(messages.getBackground()).getCreatedFromResId());
		// and, switched, shows the user's own messages with their avatar on the right, the balloon beside it
		((EditText) conversation.findViewById(R.id.edit_message_view)).setText("hi");
		conversation.findViewById(R.id.send_message_button).performClick();
		// With show_keyboard on, the conversation keeps the soft keyboard always visible; only the
		// state bits of softInputMode are compared.
		assertEquals(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE,
				conversation.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE);
		// Waits until the sent message's row is laid out, because its geometry is checked next.
		assertTrue(host.until(() -> messages.getChildCount() == 1 && messages.getChildAt(0).getHeight() > 0, 5000));
		ViewGroup row = (ViewGroup) messages.getChildAt(0);
		View avatar = row.findViewById(444);
		assertEquals((int) (50 * PingMeApplication.density), row.findViewById(77).getHeight());
		// With switch_direction on, the avatar ends at the row's right padding and the second
		// child ends where the avatar begins, so the balloon sits just to its left.
		assertEquals(row.getWidth() - row.getPaddingRight(), avatar.getRight());
		assertEquals(avatar.getLeft(), row.getChildAt(1).getRight());
	}

	@Test
	public void appSettingsDecideHowAMessageNotificationAlertsWhileTheAppIsOpen() throws Exception {
		// a friend who joined earlier: no news of her joining comes first
		Friend ann = new Friend("15550452", 0);
		int me = register("5550451");
		PingMe main = launch(host = new Host());
		main.findViewById(R.id.settings_tab_layout).performClick();
		main.findViewById(R.id.app_settings_button).performClick();
		SettingsActivity settings = next(host, main, SettingsActivity.class);
		ViewGroup rows = (ViewGroup) settings.findViewById(R.id.items_layout);
		assertEquals(4, rows.getChildCount());
		// not muted while open, no sound, vibration kept
		((StateSwitcher) rows.getChildAt(1).findViewById(R.id.switcher)).switchState();
		((StateSwitcher) rows.getChildAt(2).findViewById(R.id.switcher)).switchState();
		// Both reads default to true, so false shows that each switch wrote its value.
		assertFalse(prefs().getBoolean("opened_not_notify", true));
		assertFalse(prefs().getBoolean("sound_notify", true));

		// The friend creates group g451 holding the user and itself, then posts one text message
		// to it; a notification must appear even though the app is on screen.
		ann.push("\"proc\":\"group\",\"to\":[" + me + "," + ann.seq + "],\"group_id\":\"g451\"");
		ann.push("\"proc\":\"message\",\"message_id\":\"m451\",\"group_id\":\"g451\",\"message\":[{\"type\":\"text\",\"text\":\"hello\"}]");
		ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		await(host, () -> !notifications.getAllNotifications().isEmpty());
		Notification n = notifications.getAllNotifications().get(0);
		// defaults equal to DEFAULT_VIBRATE alone means no sound flag is set while vibration
		// remains.
		assertEquals(Notification.DEFAULT_VIBRATE, n.defaults);
		// Tapping the notification opens the PingMe launcher.
		assertEquals(PingMe.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void locationSettingDecidesWhetherConversationsOfferTheirLocation() throws Exception {
		register("5550481");
		// GPS is enabled, so the menu's text depends on the geo_location preference alone.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		MessageThreadItem thread = new MessageThreadItem(db);
		thread.mainUserId = db.getCurrentMainUser()._id;
		thread.name = "Walk";
		thread.insertOrUpdate();
		PingMe main = launch(host = new Host());
		// Each pass sets the preference, opens the conversation anew and reads the location switch
		// text in the attach menu.
		for (boolean allowed : new boolean[] {true, false}) {
			SharedPreferencesHelper.getInstance(app).putPreference("geo_location", allowed);
			main.startActivity(new Intent(main, MessageThreadActivity.class).putExtra("message_thread_id", thread._id));
			MessageThreadActivity conversation = next(host, main, MessageThreadActivity.class);
			conversation.findViewById(R.id.attach_media_button).performClick();
			assertEquals(app.getString(allowed ? R.string.turn_off_location : R.string.turn_on_location),
					((TextView) conversation.findViewById(R.id.location_switcher_text)).getText().toString());
			// Finished and waited out, so next in the following pass finds the new conversation
			// above main.
			conversation.finish();
			assertTrue(host.until(() -> host.top() == main, 5000));
		}
	}

	@Test
	public void newsSettingsHideAvatarNewsFromTheNewsTab() throws Exception {
		register("5550461");
		// One news row of type 3 and one of type 4; the date's day is the type, so the two rows
		// carry different dates.
		for (int type = 3; type <= 4; type++) {
			// as JsonEventHelper writes a friend's avatar (3) and status (4) change
			NewsItem news = new NewsItem(db);
			news.type = type;
			// Only the status news has a title, which identifies the surviving row below.
			news.title = type == 4 ? "Busy" : "";
			news.text = "";
			news.date = "2026-12-0" + type + " 10:00:00 UTC";
			news.unread = true;
			news.insertOrUpdate();
		}
		PingMe main = launch(host = new Host());
		main.findViewById(R.id.settings_tab_layout).performClick();
		main.findViewById(R.id.news_settings_button).performClick();
		SettingsActivity settings = next(host, main, SettingsActivity.class);
		((StateSwitcher) ((ViewGroup) settings.findViewById(R.id.items_layout)).getChildAt(1).findViewById(R.id.switcher)).switchState();
		// Row 1's switch is flipped before leaving, so the news tab opens with that setting in
		// force.
		settings.onBackPressed();
		assertTrue(host.until(() -> host.top() == main, 5000));

		main.findViewById(R.id.news_tab_layout).performClick();
		ListView list = (ListView) main.findViewById(R.id.items_list);
		// Waits for the filtered list, then runs 300 ms more and checks again, so a late reload
		// cannot bring the avatar news back unnoticed.
		assertTrue(host.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 5000));
		host.run(300);
		assertEquals(1, list.getAdapter().getCount());
		// The adapter's items are database cursors; the remaining one is the status news.
		assertEquals("Busy", ((DBHelper.NewsItemCursor) list.getAdapter().getItem(0)).getColTitle());
	}

	@Test
	public void feedbackButtonWritesAnEmailToTheMakers() throws Exception {
		register("5550471");
		PingMe main = launch(host = new Host());
		main.findViewById(R.id.settings_tab_layout).performClick();
		main.findViewById(R.id.feedback_button).performClick();
		// The feedback button starts another app, so its intent appears in host.outside.
		assertTrue(host.until(() -> !host.outside.isEmpty(), 5000));
		Intent mail = host.outside.get(0);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertArrayEquals(new String[] {"feedback@app.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	private android.content.SharedPreferences prefs() {
		return SharedPreferencesHelper.getInstance(app).getPreferences();
	}

	/** Registered through the server as registration does it, with the statuses it makes. */
	private int register(String number) throws Exception {
		// The server registers the number as Ann Lee and returns the user id.
		int me = TestServer.register(number, "Ann", "Lee");
		boolean current = true;
		// Each predefined status is stored in resource order, with only the first marked current.
		for (String text : app.getResources().getStringArray(R.array.main_user_statuses)) {
			MainUserStatusItem status = new MainUserStatusItem(db);
			status.text = text;
			status.predefined = true;
			status.current = current;
			status.mainUserId = db.getCurrentMainUser()._id;
			status.insertOrUpdate();
			current = false;
		}
		SharedPreferencesHelper prefs = SharedPreferencesHelper.getInstance(app);
		prefs.putPreference("is_first_start", false);
		prefs.putPreference("ask_scan", true);
		return me;
	}

	/** The screen of the given type, once the host shows it on top. */
	private <T extends Activity> T top(Class<T> type) {
		// Waits up to 10 seconds, longer than the 5000 ms waits elsewhere, for any screen of the
		// type to be on top.
		assertTrue(host.until(() -> type.isInstance(host.top()), 10000));
		return type.cast(host.top());
	}

	private MainUserActivity openProfile(PingMe main) {
		main.findViewById(R.id.settings_tab_layout).performClick();
		main.findViewById(R.id.profile_settings_button).performClick();
		return next(host, main, MainUserActivity.class);
	}

	private ChangeStatusActivity openChangeStatus(MainUserActivity profile) {
		profile.findViewById(R.id.change_status_button).performClick();
		return next(host, profile, ChangeStatusActivity.class);
	}

	/** The settings tab's own card opens the status screen. */
	private MainUserActivity openStatus(PingMe main) {
		main.findViewById(R.id.settings_tab_layout).performClick();
		((ViewGroup) main.findViewById(R.id.placeholder_layout)).getChildAt(0).performClick();
		return top(MainUserActivity.class);
	}
}
