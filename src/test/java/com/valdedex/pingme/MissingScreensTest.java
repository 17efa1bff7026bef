/*
 * Robolectric tests that drive several screens without a bound service: the help and terms pages,
 * the web image search and crop flow for the profile photo, the audio recorder, the conversations
 * list and its filter, new conversations, and the rating prompt. Tests seed the database with
 * owner and friend, build the main activity, and click through. Each intent a screen starts is
 * followed with open, which first checks the intent's target class. waitFor polls a condition
 * while idling the main looper, because list updates and loads post work there. Only the image
 * search test runs a server, loaded by reflection and stopped in a finally block.
 */
package com.valdedex.pingme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.valdedex.pingme.adapters.ConversationsScreenAdapter;
import com.valdedex.pingme.cache.CacheManager;
import com.valdedex.pingme.common.MainUserItem;
import com.valdedex.pingme.common.MessageThreadItem;
import com.valdedex.pingme.common.UserItem;
import com.valdedex.pingme.common.UserThreadRels;
import com.valdedex.pingme.utils.DBHelper;
import com.valdedex.pingme.utils.MultiAudioRecorder;
import com.valdedex.pingme.utils.SharedPreferencesHelper;
import com.valdedex.pingme.utils.feedback.FeedabackHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** The help pages, web image search, audio recorder, conversations tab and new conversation, run from their screens. */
@RunWith(RobolectricTestRunner.class)
public class MissingScreensTest {

	/** Fresh preferences (their helper outlives a test); the service plays no part in these jobs, so the host leaves it unbound. */
	@Before
	public void freshApp() {
		// The preferences helper is a singleton that outlives a test, so its values are cleared
		// here.
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferencesHelper.getInstance(app).getPreferences().edit().clear().commit();
		// Makes any bind to PingMeService fail, keeping the service out of these tests.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, PingMeService.class));
	}

	private static DBHelper db() {
		return PingMeApplication.getApplication().getDBHelper();
	}

	/** A registered owner, past the first-start scan, so PingMe shows its tabs. */
	private static MainUserItem owner() {
		// Marked CREATE_ACCOUNT_FINISHED with server id 7; the two preferences skip the
		// first-start flow so the main screen opens on its tabs.
		MainUserItem user = new MainUserItem(db());
		user.firstName = "Ann";
		user.state = MainUserItem.CREATE_ACCOUNT_FINISHED;
		user.extUserId = 7;
		user.insertOrUpdate();
		SharedPreferencesHelper.getInstance(PingMeApplication.getApplication()).putPreference("is_first_start", false);
		SharedPreferencesHelper.getInstance(PingMeApplication.getApplication()).putPreference("ask_scan", true);
		// Returns the row the database reports as the current main user.
		return db().getCurrentMainUser();
	}

	private static UserItem friend(MainUserItem owner, String first, String last) {
		UserItem u = new UserItem(db());
		u.mainUserId = owner._id;
		u.firstName = first;
		u.lastName = last;
		// The index letter is the first letter of the last name; an empty last name makes
		// substring throw.
		u.indexLetter = last.substring(0, 1);
		// Masking the hash keeps the server id within 0 to 65535.
		u.extUserId = first.hashCode() & 0xffff;
		u.insertOrUpdate();
		return u;
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 500 polls about 20 ms apart, roughly ten seconds, idling the main looper before
		// each sleep.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// One last idle and check, so a timeout fails the assertion instead of returning quietly.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(done.getAsBoolean());
	}

	private static <T extends Activity> T open(Class<T> type, Intent started) {
		// Fails if the started intent targets a different screen; a null intent throws before any
		// activity is built.
		assertEquals(type.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(type, started).setup().get();
	}

	private static String asset(Activity a, String name) throws Exception {
		try (InputStream in = a.getAssets().open(name)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static PingMe pingMe() {
		return Robolectric.buildActivity(PingMe.class).setup().get();
	}

	@Test
	public void helpLicenceAndTermsOpenFromTheirButtons() throws Exception {
		owner();
		PingMe main = pingMe();
		main.findViewById(R.id.settings_tab_layout).performClick();
		// Each pair is an asset base name and its expected title, in the same order as the
		// buttons.
		String[][] pages = {{"help", "Help"}, {"license", "Licenses"}};
		int[] buttons = {R.id.help_button, R.id.licence_button};
		for (int i = 0; i < 2; i++) {
			main.findViewById(buttons[i]).performClick();
			HelpActivity help = open(HelpActivity.class, shadowOf(main).getNextStartedActivity());
			assertEquals(pages[i][1], ((TextView) help.findViewById(R.id.title_text_view)).getText().toString());
			String url = shadowOf((WebView) help.findViewById(R.id.help_web_view)).getLastLoadedUrl();
			assertEquals("file:///android_asset/" + pages[i][0] + ".html", url);
			// The bundled asset itself must carry the page's heading.
			assertTrue(asset(help, pages[i][0] + ".html").contains("<h2>" + pages[i][1] + "</h2>"));
		}

		// The terms link is on the name screen of a registration whose number is verified (state 3).
		MainUserItem me = db().getCurrentMainUser();
		// State 3 puts the registration screen on its name step, where the terms link is shown.
		me.state = MainUserItem.CREATE_ACCOUNT_INPUT_USER_DATA;
		me.insertOrUpdate();
		db().setMainUserItemChanged();
		CreateAccountActivity account = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
		account.findViewById(R.id.terms_layout).performClick();
		HelpActivity terms = open(HelpActivity.class, shadowOf(account).getNextStartedActivity());
		assertEquals("file:///android_asset/terms.html", shadowOf((WebView) terms.findViewById(R.id.help_web_view)).getLastLoadedUrl());
		assertTrue(asset(terms, "terms.html").contains("Terms of use"));
	}

	@Test
	public void webImageSearchReturnsAnImageThatBecomesTheProfilePhoto() throws Exception {
		owner();
		// The server class is loaded by name and started on a new temporary directory.
		Class.forName("Server").getMethod("start", File.class).invoke(null, Files.createTempDirectory("server").toFile());
		try {
			PingMe main = pingMe();
			main.findViewById(R.id.settings_tab_layout).performClick();
			main.findViewById(R.id.profile_settings_button).performClick();
			MainUserActivity profile = open(MainUserActivity.class, shadowOf(main).getNextStartedActivity());
			profile.findViewById(R.id.change_photo_button).performClick();
			// Item 2 of the photo dialog; open confirms that it started the web image search.
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
			Intent started = shadowOf(profile).getNextStartedActivityForResult().intent;
			GoogleSearchImageActivity search = open(GoogleSearchImageActivity.class, started);

			((EditText) search.findViewById(R.id.search_image_text)).setText("cat");
			search.findViewById(R.id.search_image_button).performClick();
			GridView grid = (GridView) search.findViewById(R.id.search_image_grid);
			waitFor(() -> grid.getAdapter().getCount() > 0);
			grid.performItemClick(null, 0, 0);
			// Tapping a result finishes the search screen at once with RESULT_OK, the search word
			// and the image URL.
			assertTrue(search.isFinishing());
			Intent picked = shadowOf(search).getResultIntent();
			assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
			assertEquals("cat", picked.getStringExtra("search_word"));
			assertTrue(picked.getStringExtra("image_url").startsWith("http://ajax.googleapis.com/images/"));
			assertTrue(picked.getStringExtra("image_url").contains("cat"));

			// Request 13 hands the pick to the crop screen, which downloads it for cropping.
			shadowOf(profile).receiveResult(started, Activity.RESULT_OK, picked);
			Intent crop = shadowOf(profile).getNextStartedActivityForResult().intent;
			assertEquals("google", crop.getStringExtra("type"));
			File scaled = new File(CacheManager.getTempDir(), "tempFile");
			// Deleted first, so a non-empty file can only have been written by this crop screen's
			// download.
			scaled.delete();
			CropImageActivity cropScreen = open(CropImageActivity.class, crop);
			waitFor(() -> scaled.length() > 0);
			assertTrue(!cropScreen.isFinishing());
			// Saving the crop makes it the owner's photo.
			assertNull(db().getAvatarItemForMainUser());
			cropScreen.findViewById(R.id.save_button).performClick();
			assertTrue(cropScreen.isFinishing());
			assertTrue(shadowOf(cropScreen).getResultIntent().getBooleanExtra("cropped", false));
			assertNotNull(db().getAvatarItemForMainUser());
		} finally {
			Class.forName("Server").getMethod("stop").invoke(null);
		}
	}

	/** The recorder screen stops and releases on pause or back whatever the recorder's state. */
	@Test
	public void recorderStopsAndReleasesSafelyWhenNothingWasRecorded() {
		// Prepared without an output file, the recorder reaches ERROR and reports a maximum
		// amplitude of 0; stop and release must still return normally.
		MultiAudioRecorder noFile = MultiAudioRecorder.getInstanse(false);
		noFile.prepare();
		assertEquals(MultiAudioRecorder.State.ERROR, noFile.getState());
		assertEquals(0, noFile.getMaxAmplitude());
		noFile.stop();
		noFile.release();
		MultiAudioRecorder compressed = MultiAudioRecorder.getInstanse(true);
		// Stop and release are called without prepare on the compressed variant.
		compressed.stop();
		compressed.release();
	}

	@Test
	public void conversationsTabListsAndFiltersConversations() throws Exception {
		MainUserItem me = owner();
		UserItem bob = friend(me, "Bob", "Stone");
		// The null-named thread must be listed under its member's name, Bob Stone; its last
		// message text becomes "hi null" by string concatenation.
		for (String name : new String[] {"Hiking", "Work", null}) {
			MessageThreadItem t = new MessageThreadItem(db());
			t.mainUserId = me._id;
			t.name = name;
			t.messageCount = 1;
			t.lastMessageText = "hi " + name;
			t.lastMessageDate = "2026-12-01 10:00:00 UTC";
			t.insertOrUpdate();
			UserThreadRels rel = new UserThreadRels(db());
			rel.messageThreadId = t._id;
			rel.userItemId = bob._id;
			rel.insertOrUpdate();
		}
		PingMe main = pingMe();
		main.findViewById(R.id.conversations_tab_layout).performClick();
		ListView list = (ListView) main.findViewById(R.id.items_list);
		// Waits for the conversations adapter to be set and all three rows to be laid out.
		waitFor(() -> list.getAdapter() instanceof ConversationsScreenAdapter && list.getChildCount() == 3);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < 3; i++)
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.conversation_name)).getText().toString());
		assertTrue(names.contains("Hiking") && names.contains("Work") && names.contains("Bob Stone"));

		((EditText) main.findViewById(R.id.search_edit_text)).setText("hik");
		waitFor(() -> list.getAdapter().getCount() == 1 && list.getChildCount() == 1);
		assertEquals("Hiking", ((TextView) list.getChildAt(0).findViewById(R.id.conversation_name)).getText().toString());
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent thread = shadowOf(main).getNextStartedActivity();
		assertEquals(MessageThreadActivity.class.getName(), thread.getComponent().getClassName());
		// The tapped row opens the conversation screen with that thread's local id.
		assertEquals("Hiking", db().getMessageThreadItemWithId(thread.getLongExtra("message_thread_id", -1)).name);

		((EditText) main.findViewById(R.id.search_edit_text)).setText("");
		waitFor(() -> list.getAdapter().getCount() == 3);
	}

	@Test
	public void newConversationIsMadeWithTheChosenFriends() throws Exception {
		MainUserItem me = owner();
		UserItem bob = friend(me, "Bob", "Stone");
		UserItem cid = friend(me, "Cid", "Adams");
		friend(me, "Dan", "Brown");
		PingMe main = pingMe();
		main.findViewById(R.id.conversations_tab_layout).performClick();
		main.findViewById(R.id.add_item_button).performClick();
		CreateConversationActivity create = open(CreateConversationActivity.class, shadowOf(main).getNextStartedActivityForResult().intent);
		ListView list = (ListView) create.findViewById(R.id.items_list);
		// All three friends are offered at first.
		assertEquals(3, list.getAdapter().getCount());

		// Typing narrows the list; choosing a friend takes them out of it.
		((EditText) create.findViewById(R.id.name_field)).setText("sto");
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, list.getAdapter().getCount());
		// Lays out the rows so getChildAt can read the first one, Cid Adams.
		shadowOf(list).populateItems();
		assertEquals("Cid Adams", ((TextView) list.getChildAt(0).findViewById(R.id.visible_name)).getText().toString());
		list.performItemClick(null, 0, 0);
		assertEquals(1, list.getAdapter().getCount());

		create.findViewById(R.id.write_button).performClick();
		Intent open = shadowOf(create).getNextStartedActivity();
		assertEquals(MessageThreadActivity.class.getName(), open.getComponent().getClassName());
		long threadId = open.getLongExtra("message_thread_id", -1);
		List<UserItem> members = db().getUserItemsWithThreadId(threadId);
		// Exactly the two chosen friends become members; they are compared as sets because the
		// order is not fixed.
		assertEquals(2, members.size());
		assertEquals(Set.of(bob._id, cid._id), Set.of(members.get(0)._id, members.get(1)._id));
		assertTrue(create.isFinishing());
	}

	@Test
	public void ratingPromptComesAfterEnoughStartsAndDaysAndHonoursTheAnswer() {
		Activity main = Robolectric.buildActivity(Activity.class).setup().get();
		SharedPreferencesHelper prefs = SharedPreferencesHelper.getInstance(main);
		FeedabackHelper.initialize(main);
		FeedabackHelper rating = FeedabackHelper.getInstance();
		// Nine starts show no prompt.
		for (int i = 0; i < 9; i++)
			rating.checkAndStart();
		assertNull(ShadowDialog.getLatestDialog());
		// Ten starts are not enough within three days.
		rating.checkAndStart();
		assertNull(ShadowDialog.getLatestDialog());
		// 4 × 24 × 3600 × 1000 = 345,600,000 ms, so the first start now lies four days back.
		prefs.putPreference("rating_first_start", System.currentTimeMillis() - 4 * 24 * 3600 * 1000L);
		rating.checkAndStart();
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertNotNull(prompt);
		prompt.findViewById(R.id.rating_later).performClick();
		// "Later" puts the start count back to 0.
		assertEquals(0, prefs.getPreferences().getInt("rating_starts", -1));

		prefs.putPreference("rating_starts", 20);
		// A first start of 1 ms after the epoch is long past, so with 20 starts the prompt shows
		// again.
		prefs.putPreference("rating_first_start", 1L);
		rating.checkAndStart();
		ShadowDialog.getLatestDialog().findViewById(R.id.rating_rate).performClick();
		assertEquals("market://details?id=com.valdedex.pingme", shadowOf(main).getNextStartedActivity().getDataString());
		ShadowDialog.reset();
		// After "rate" no prompt shows again, even with the dialog record reset.
		rating.checkAndStart();
		assertNull(ShadowDialog.getLatestDialog());

		// An update starts the prompt over.
		prefs.putPreference("was_update", true);
		assertTrue(rating.wasUpdate());
		// reset sets the start count to 0 and clears rating_done, so the prompt can come again.
		rating.reset();
		assertTrue(!rating.wasUpdate());
		assertEquals(0, prefs.getPreferences().getInt("rating_starts", -1));
		assertTrue(!prefs.getPreferences().getBoolean("rating_done", true));
	}
}
