/*
 * Builds PingMe screens with Robolectric for a stored owner named Ann Lee, clicks their buttons
 * and checks the intents they start, the texts they show and what they write to the database or
 * shared preferences. Setup before each test makes PingMeService unbindable, writes the
 * first-start preferences and inserts the owner, so every screen reads that user. Started intents
 * are read from each screen's shadow, and started() drains them until the wanted class turns up.
 */
package com.valdedex.pingme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdedex.pingme.common.MainUserItem;
import com.valdedex.pingme.common.UserItem;
import com.valdedex.pingme.ui.views.StateSwitcher;
import com.valdedex.pingme.utils.DBHelper;
import com.valdedex.pingme.utils.SharedPreferencesHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Screens built on the layB layouts, opened with the intents their callers send. */
@RunWith(RobolectricTestRunner.class)
public class ScreensBTest {

	/**
	 * The app's database helper, taken in setup after the preferences are written.
	 */
	private DBHelper db;
	/**
	 * The owner row, marked as finished with account creation; displayed names are compared with
	 * its getVisibleName.
	 */
	private MainUserItem user;

	/** A registered owner past the first-start scan; the background service stays unbound. */
	@Before
	public void mainUser() {
		Application app = RuntimeEnvironment.getApplication();
		// bindService for PingMeService then fails, so screens run without the service.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, PingMeService.class));
		SharedPreferencesHelper.getInstance(app).putPreference("is_first_start", false);
		SharedPreferencesHelper.getInstance(app).putPreference("ask_scan", true);
		db = PingMeApplication.getApplication().getDBHelper();
		user = new MainUserItem(db);
		user.firstName = "Ann";
		user.lastName = "Lee";
		user.state = MainUserItem.CREATE_ACCOUNT_FINISHED;
		user.insertOrUpdate();
	}

	private static boolean shown(Activity a, int id) {
		View v = a.findViewById(id);
		return v != null && v.isShown();
	}

	/**
	 * Takes a root view rather than an activity, so it can read inside a settings row or the decor
	 * view.
	 */
	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The next activity the screen started for the given class (earlier ones, e.g. a first-start scan, are skipped). */
	private static Intent started(Activity a, Class<?> cls) {
		// Each call consumes started intents from the shadow; those for other classes are dropped,
		// and null means none matched.
		for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; )
			if (cls.getName().equals(i.getComponent().getClassName()))
				return i;
		return null;
	}

	@Test
	public void settingsTabShowsTheUserAndOpensNewsSettingsWhoseSwitchIsStored() {
		PingMe main = Robolectric.buildActivity(PingMe.class).setup().get();
		assertTrue(shown(main, R.id.tab_bar));
		main.findViewById(R.id.settings_tab_layout).performClick();
		// The title is looked up from the decor view, so the window's whole view tree is searched.
		assertEquals(main.getString(R.string.settings), text(main.getWindow().getDecorView(), R.id.title_text_view));
		// In the settings tab the placeholder layout is shown and the items list is not.
		assertTrue(shown(main, R.id.placeholder_layout));
		assertFalse(shown(main, R.id.items_list));
		assertEquals(user.getVisibleName(), text(main.getWindow().getDecorView(), R.id.contact_name_text_view));

		main.findViewById(R.id.news_settings_button).performClick();
		Intent intent = started(main, SettingsActivity.class);
		assertNotNull(intent);
		// The intent the tab sent builds the news settings screen, with one row per entry of
		// news_options_array.
		SettingsActivity news = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		LinearLayout items = (LinearLayout) news.findViewById(R.id.items_layout);
		String[] options = news.getResources().getStringArray(R.array.news_options_array);
		assertEquals(options.length, items.getChildCount());
		assertEquals(options[0], text(items.getChildAt(0), R.id.option_text));
		((StateSwitcher) items.getChildAt(0).findViewById(R.id.switcher)).switchState();
		// Switching row 0 stores false under show_status_changes at once; the read's default of
		// true makes the false meaningful.
		assertFalse(SharedPreferencesHelper.getInstance(news).getPreferences().getBoolean("show_status_changes", true));
		// a switcher without texts or slider art still measures, switches and draws
		StateSwitcher bare = new StateSwitcher(news, Robolectric.buildAttributeSet().build());
		bare.setCanSwitch(true);
		bare.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
		bare.layout(0, 0, 200, 40);
		bare.switchState();
		bare.switchState();
		bare.draw(new Canvas(Bitmap.createBitmap(200, 40, Bitmap.Config.ARGB_8888)));
		// After two switches on a fresh switcher, the state reads true.
		assertTrue(bare.getState());
	}

	@Test
	public void profileFillsTheNamesAndItsChangeStatusButtonOpensTheStatusScreen() {
		Intent intent = new Intent(PingMeApplication.getApplication(), MainUserActivity.class).putExtra("profile", true);
		// The profile extra opens the owner's own profile, filled from the stored user.
		MainUserActivity a = Robolectric.buildActivity(MainUserActivity.class, intent).setup().get();
		assertEquals(a.getString(R.string.your_profile_title), text(a.getWindow().getDecorView(), R.id.title_text_view));
		assertEquals("Ann", ((EditText) a.findViewById(R.id.first_name_edit_text)).getText().toString());
		assertEquals("Lee", ((EditText) a.findViewById(R.id.last_name_edit_text)).getText().toString());
		assertTrue(shown(a, R.id.change_photo_button));
		a.findViewById(R.id.change_status_button).performClick();
		// The status screen is started for a result.
		assertEquals(ChangeStatusActivity.class.getName(),
				shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void hiddenUserIsAddedToContactsFromTheUserScreen() {
		UserItem bob = new UserItem(db);
		bob.mainUserId = user._id;
		bob.firstName = "Bob";
		bob.lastName = "Ray";
		// Stored as hidden, so the user screen offers adding to contacts and hides sending a
		// message.
		bob.visible = false;
		bob.insertOrUpdate();
		Intent intent = new Intent(PingMeApplication.getApplication(), UserItemActivity.class).putExtra("user_id", bob._id);
		UserItemActivity a = Robolectric.buildActivity(UserItemActivity.class, intent).setup().get();
		assertEquals(a.getString(R.string.friend_info), text(a.getWindow().getDecorView(), R.id.title_text_view));
		assertEquals(bob.getVisibleName(), text(a.getWindow().getDecorView(), R.id.contact_name_text_view));
		assertFalse(shown(a, R.id.send_message_button));
		TextView add = (TextView) a.findViewById(R.id.add_to_contacts_button);
		assertEquals(a.getString(R.string.add_to_contacts), add.getText().toString());
		// The click makes the user visible in the database, and the same button then offers adding
		// to the phone book.
		add.performClick();
		assertTrue(db.getUserItemWithId(bob._id).visible);
		assertEquals(a.getString(R.string.add_to_phonebook), add.getText().toString());
	}

	@Test
	public void inviteScreenSendsTheInvitationBySms() {
		InviteActivity a = Robolectric.buildActivity(InviteActivity.class).setup().get();
		for (int id : new int[] {R.id.invite_via_sms, R.id.invite_via_email, R.id.tell_via_facebook, R.id.tell_via_twitter})
			assertTrue(shown(a, id));
		a.findViewById(R.id.invite_via_sms).performClick();
		// The SMS intent carries the invitation text in its sms_body extra.
		Intent sms = shadowOf(a).getNextStartedActivity();
		assertEquals(a.getString(R.string.invite_sms_text), sms.getStringExtra("sms_body"));
	}

	@Test
	public void restoreWithoutDeletedContactsShowsTheEmptyText() {
		// No contacts are stored, so the empty text shows while the restore button stays visible.
		RestoreContactsActivity a = Robolectric.buildActivity(RestoreContactsActivity.class).setup().get();
		assertTrue(shown(a, R.id.empty_text));
		assertFalse(shown(a, R.id.items_list));
		assertTrue(shown(a, R.id.restore_button));
	}
}
