/*
 * Builds single screens directly with Robolectric and checks which views they show, what their
 * texts read and which activity a click starts. Binding PingMeService is declared to fail before
 * each test, so screens that bind it come up without the service running.
 */
package com.valdedex.pingme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.valdedex.pingme.common.MainUserItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Screens built on the layA layouts, opened as their callers open them (PingMeApplication.onCreate runs first). */
@RunWith(RobolectricTestRunner.class)
public class ScreensATest {

	/** These tests look at screens only: the background service they bind stays out. */
	@Before
	public void noService() {
		// Robolectric then makes bindService for PingMeService return false instead of binding.
		shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
				new ComponentName(RuntimeEnvironment.getApplication(), PingMeService.class));
	}

	private static boolean shown(Activity a, int id) {
		View v = a.findViewById(id);
		// A missing view counts as not shown, as does a view hidden itself or by a parent.
		return v != null && v.isShown();
	}

	/**
	 * Casts to TextView, so the id must name a text view.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void registrationStartsOnInitScreenThenAsksForPhone() {
		// Built without an intent, the account screen shows its initial page.
		CreateAccountActivity init = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
		assertTrue(shown(init, R.id.create_new_account_button));
		init.findViewById(R.id.create_new_account_button).performClick();
		// The create button starts the same activity class again; that intent, passed back to
		// Robolectric, yields the phone-number page.
		Intent next = shadowOf(init).getNextStartedActivity();
		assertEquals(CreateAccountActivity.class.getName(), next.getComponent().getClassName());

		CreateAccountActivity phone = Robolectric.buildActivity(CreateAccountActivity.class, next).setup().get();
		assertEquals(phone.getString(R.string.your_phone_number_title), text(phone, R.id.title_text_view));
		assertEquals("+1", text(phone, R.id.phone_code_text_view));
		assertTrue(shown(phone, R.id.country_name_text_view));
		assertTrue(shown(phone, R.id.phone_number));
		assertTrue(shown(phone, R.id.phone_input_done_button));
		assertTrue(!phone.findViewById(R.id.animation).isShown());
	}

	@Test
	public void aboutShowsTitleAndVersion() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals(about.getString(R.string.about_description), text(about, R.id.title_text_view));
		assertEquals("Version 1.0", text(about, R.id.version_text_view));
	}

	@Test
	public void addContactSelectorOffersItsWaysAndOpensThePhoneBookScan() {
		AddContactSelectorActivity a = Robolectric.buildActivity(AddContactSelectorActivity.class).setup().get();
		for (int id : new int[] {R.id.find_in_phone_book, R.id.find_in_facebook_layout, R.id.find_by_number, R.id.invite_friend_layout})
			assertTrue(shown(a, id));
		a.findViewById(R.id.find_in_phone_book).performClick();
		Intent scan = shadowOf(a).getNextStartedActivity();
		assertEquals(ScanContactsActivity.class.getName(), scan.getComponent().getClassName());
		assertEquals("phonebook", scan.getStringExtra("type"));
		// Opening the scan also finishes the selector.
		assertTrue(a.isFinishing());
	}

	@Test
	public void changeStatusShowsTheMainUserAndHidesCurrentStatusWhenNoneIsSet() {
		MainUserItem user = new MainUserItem(PingMeApplication.getApplication().getDBHelper());
		user.firstName = "Ann";
		user.lastName = "Lee";
		user.state = MainUserItem.CREATE_ACCOUNT_FINISHED;
		// The user is stored with no status items, so the change-status screen has no current
		// status to show or clear.
		user.insertOrUpdate();
		ChangeStatusActivity a = Robolectric.buildActivity(ChangeStatusActivity.class).setup().get();
		assertEquals(a.getString(R.string.change_status_title), text(a, R.id.title_text_view));
		assertEquals(user.getVisibleName(), text(a, R.id.contact_name_text_view));
		assertTrue(shown(a, R.id.status_list));
		assertTrue(!shown(a, R.id.current_status_layout));
		assertTrue(!shown(a, R.id.clear_status_layout));
	}
}
