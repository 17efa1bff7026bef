/*
 * Robolectric tests that drive the app's friends screens through a Host against a test server.
 * Before each test, a fresh app is registered and launched on its friends tab. Tests seed data
 * either on the server with user or straight into the local database with friend and thread, tap
 * through the screens, and check the top activity, the intents recorded in host.outside, dialogs
 * and toasts, and the database. clickRow and clickChild find a row by the text it shows.
 */
package com.valdedex.pingme;

import static com.valdedex.pingme.TestServer.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valdedex.pingme.common.MessageThreadItem;
import com.valdedex.pingme.common.NewsItem;
import com.valdedex.pingme.common.UserIdentifierItem;
import com.valdedex.pingme.common.UserItem;
import com.valdedex.pingme.common.UserThreadRels;
import com.valdedex.pingme.utils.DBHelper;
import com.valdedex.pingme.utils.SharedPreferencesHelper;

import device.Host;

import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The friends jobs, from the launcher of a registered app (stubs/host) against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class FriendsJobsTest {

    private Host host;
    /**
     * The fresh app's database, used both to seed data and to check results.
     */
    private DBHelper db;

    @AfterClass
    public static void stopServer() throws Exception {
        // The server is started before each test but stopped only once, after the whole class.
        TestServer.stopServer();
    }

    /** A fresh server and an app registered as +1 555 010 0009, launched on its friends tab. */
    @Before
    public void launchRegistered() throws Exception {
        startServer();
        PingMeApplication app = freshApp();
        db = app.getDBHelper();
        register("5550100009", "Ivan", null);
        // Written before launch so the app does not start as a first start.
        SharedPreferencesHelper.getInstance(app).putPreference("is_first_start", false);
        host = new Host().launch();
        // Later clicks assume the friends tab is on screen.
        await(host, () -> shown(host, R.id.contacts_tab_layout));
    }

    /** The app's background threads end with its service, before the next test's server starts. */
    @After
    public void stopApp() {
        // Null when the setup failed before launching.
        if (host != null)
            host.stop();
    }

    @Test
    public void phoneBookScanListsTheContactsOnPingMeAndOpensAConversation() throws Exception {
        // The contact exists only on the server, so the scan must fetch it.
        user("15550100001", "Anna", "Berg");
        chooser();
        click(host, R.id.find_in_phone_book);
        await(host, () -> host.top() instanceof ScanContactsActivity && host.texts().contains("Anna Berg"));
        clickRow(R.id.found_users, "Anna Berg");
        await(host, () -> host.top() instanceof MessageThreadActivity);
        // Exactly one personal thread must exist for the user found, and the opened conversation
        // must carry its id.
        UserItem anna = db.getUserItemWithPersonalRecordId("1");
        List<MessageThreadItem> threads = db.getPersonalMessageThreadListForUserWithId(anna._id);
        assertEquals(1, threads.size());
        assertEquals(threads.get(0)._id, host.top().getIntent().getLongExtra("message_thread_id", -1));
    }

    @Test
    public void phoneBookScanFindingNobodyOffersTheInvitationByEmail() throws Exception {
        // With no users seeded, the scan finds nobody and offers the invitation.
        chooser();
        click(host, R.id.find_in_phone_book);
        await(host, () -> host.top() instanceof ScanContactsActivity && shown(host, R.id.invite_button));
        click(host, R.id.invite_button);
        await(host, () -> host.top() instanceof InviteActivity);
        click(host, R.id.invite_via_email);
        Intent mail = lastOutside();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(host.top().getString(R.string.invite_email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(host.top().getString(R.string.invite_email_body), mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void facebookScanEndsInTheSignInFailureOnAnEmptyScreen() throws Exception {
        chooser();
        click(host, R.id.find_in_facebook_layout);
        await(host, () -> host.top() instanceof ScanContactsActivity);
        // Lets the app run for a while, then checks that the scan screen stayed up, empty and
        // without its animation, and that no Facebook registration was stored.
        host.run(500);
        assertTrue(host.top() instanceof ScanContactsActivity);
        assertFalse(shown(host, R.id.animation));
        assertNull(((ListView) host.top().findViewById(R.id.found_users)).getAdapter());
        assertFalse(SharedPreferencesHelper.getInstance(host.top()).getPreferences().getBoolean("facebook_registration", false));
    }

    @Test
    public void tellFriendsOpensTwitterAndEndsFacebookInTheSignInFailure() throws Exception {
        // Opened by intent, not through a screen.
        host.top().startActivity(new Intent(host.top(), TellFriendActivity.class));
        await(host, () -> host.top() instanceof TellFriendActivity);
        click(host, R.id.tell_via_twitter);
        Intent twitter = lastOutside();
        assertEquals(Intent.ACTION_VIEW, twitter.getAction());
        assertEquals(host.top().getString(R.string.tell_a_friend_via_twitter), twitter.getDataString());
        click(host, R.id.tell_via_facebook);
        host.run(500);
        assertTrue(host.top() instanceof TellFriendActivity);
        assertFalse(SharedPreferencesHelper.getInstance(host.top()).getPreferences().getBoolean("facebook_registration", false));
    }

    @Test
    public void findByNumberRefusesAnEmptyNumberAndAddsTheUserFound() throws Exception {
        int dan = user("15550100077", "Dan", "Gray");
        chooser();
        click(host, R.id.find_by_number);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming with an empty field must show the toast and keep the chooser open.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(100);
        assertEquals(host.top().getString(R.string.not_phone_number), ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() instanceof AddContactSelectorActivity);

        click(host, R.id.find_by_number);
        ((EditText) shadowOf(ask).getView()).setText("15550100077");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(host, () -> host.top() instanceof ScanContactsActivity && host.texts().contains("Dan Gray"));
        // The user is found on the server but is stored locally only once the add button is
        // pressed, and then under the number with a leading plus.
        assertNull(db.getUserItemWithExtUserId(dan));
        click(host, R.id.add_to_contacts_button);
        await(host, () -> host.top() instanceof AddContactSelectorActivity);
        UserItem found = db.getUserItemWithExtUserId(dan);
        assertTrue(found.visible);
        assertEquals(found._id, db.getUserIdentifierWithNumber("+15550100077")[0].userItemId);
    }

    @Test
    public void profileOfAnAddressBookFriendCallsTextsMailsAndOpensAConversation() throws Exception {
        UserItem anna = friend("Anna", "Berg", 1);
        click(host, R.id.adressbook_tab_layout);
        await(host, () -> host.texts().contains("Anna Berg"));
        clickRow(R.id.items_list, "Anna Berg");
        await(host, () -> host.top() instanceof UserItemActivity && host.texts().contains("anna@mail.example"));
        // For a number, dialog item 0 calls and item 1 texts; for an email, item 0 mails. The test
        // pins that order.
        clickRow(R.id.identifiers_layout, "+1 555 010 0001");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        host.run(100);
        assertEquals(Intent.ACTION_CALL, lastOutside().getAction());
        assertEquals("tel:+1 555 010 0001", lastOutside().getDataString());
        clickRow(R.id.identifiers_layout, "+1 555 010 0001");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        host.run(100);
        assertEquals("vnd.android-dir/mms-sms", lastOutside().getType());
        assertEquals("+1 555 010 0001", lastOutside().getStringExtra("address"));
        clickRow(R.id.identifiers_layout, "anna@mail.example");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        host.run(100);
        assertEquals("anna@mail.example", lastOutside().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        click(host, R.id.send_message_button);
        await(host, () -> host.top() instanceof MessageThreadActivity);
        assertEquals(db.getPersonalMessageThreadForUserWithId(anna._id)._id, host.top().getIntent().getLongExtra("message_thread_id", -1));
    }

    @Test
    public void profileOpenedFromTheNewsAddsAFriendToTheAddressBook() throws Exception {
        // -1 means the friend is not yet in the address book; the news item carries the user's
        // local id as its content.
        UserItem dan = friend("Dan", "Gray", -1);
        UserIdentifierItem number = new UserIdentifierItem(db);
        number.identifier = "+15550100077";
        number.userItemId = dan._id;
        number.insertOrUpdate();
        NewsItem news = new NewsItem(db);
        news.type = NewsItem.SHOW_PROFILE_STATUS;
        news.title = "Dan Gray";
        news.content = String.valueOf(dan._id);
        news.insertOrUpdate();
        click(host, R.id.news_tab_layout);
        await(host, () -> host.texts().contains("Dan Gray"));
        clickRow(R.id.items_list, "Dan Gray");
        await(host, () -> host.top() instanceof UserItemActivity && shown(host, R.id.add_to_contacts_button));
        click(host, R.id.add_to_contacts_button);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(host, () -> !shown(host, R.id.add_to_contacts_button));
        long contact = db.getUserItemWithId(dan._id).personRecordId;
        // Rows of the new contact sorted by mimetype, which puts the name row before the number
        // row.
        try (android.database.Cursor c = host.top().getContentResolver().query(android.provider.ContactsContract.Data.CONTENT_URI,
                new String[] {"data1"}, "contact_id = ?", new String[] {String.valueOf(contact)}, "mimetype")) {
            assertTrue(c.moveToNext());
            assertEquals("Dan Gray", c.getString(0));
            assertTrue(c.moveToNext());
            assertEquals("+15550100077", c.getString(0));
        }
    }

    @Test
    public void searchBoxesShowOnlyTheMatchingFriendsAndContacts() throws Exception {
        friend("Nora", "Quist", -1);
        friend("Tomas", "Vik", -1);
        click(host, R.id.contacts_tab_layout);
        await(host, () -> host.texts().contains("Nora Quist") && host.texts().contains("Tomas Vik"));
        ((EditText) host.top().findViewById(R.id.search_edit_text)).setText("tom");
        await(host, () -> host.texts().contains("Tomas Vik") && !host.texts().contains("Nora Quist"));
        ((EditText) host.top().findViewById(R.id.search_edit_text)).setText("");
        click(host, R.id.adressbook_tab_layout);
        await(host, () -> host.texts().contains("Anna Berg") && host.texts().contains("Eva Fox"));
        ((EditText) host.top().findViewById(R.id.search_edit_text)).setText("eva");
        await(host, () -> host.texts().contains("Eva Fox") && !host.texts().contains("Anna Berg"));
    }

    @Test
    public void addressBookContactIsCalledAndInvitedByTheAddressChosen() throws Exception {
        click(host, R.id.adressbook_tab_layout);
        await(host, () -> host.texts().contains("Anna Berg"));
        clickRow(R.id.items_list, "Anna Berg");
        await(host, () -> host.top() instanceof AdressBookItemActivity && host.texts().contains("anna@mail.example"));
        // the numbers and emails, in dark text, stand on a light screen
        assertEquals(Color.WHITE, ((ColorDrawable) host.top().findViewById(R.id.root_layout).getBackground()).getColor());
        for (int text : new int[] {R.id.contact_name_text_view, R.id.contact_status_text_view})
            assertTrue(contrast(((TextView) host.top().findViewById(text)).getCurrentTextColor(), Color.WHITE) >= 4.5);
        clickRow(R.id.identifiers_layout, "+1 555 010 0001");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        host.run(100);
        assertEquals(Intent.ACTION_CALL, lastOutside().getAction());
        assertEquals("tel:+1 555 010 0001", lastOutside().getDataString());
        click(host, R.id.invite_button);
        // The chooser view taken after the first tap is used again after the second tap.
        ViewGroup chooser = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        clickChild(chooser, "anna@mail.example");
        Intent mail = lastOutside();
        assertEquals("anna@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(host.top().getString(R.string.invite_email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        click(host, R.id.invite_button);
        clickChild(chooser, "+1 555 010 0001");
        Intent sms = lastOutside();
        assertEquals("smsto:+1 555 010 0001", sms.getDataString());
        assertEquals(host.top().getString(R.string.invite_sms_text), sms.getStringExtra("sms_body"));
    }

    @Test
    public void friendWithSeveralConversationsListsThemAndOpensTheOneTapped() throws Exception {
        UserItem anna = friend("Anna", "Berg", 1);
        thread(anna);
        long second = thread(anna);
        click(host, R.id.contacts_tab_layout);
        await(host, () -> host.texts().contains("Anna Berg"));
        clickRow(R.id.items_list, "Anna Berg");
        await(host, () -> host.top() instanceof UserPingsActivity);
        ListView list = (ListView) host.top().findViewById(R.id.items_list);
        assertEquals(2, list.getCount());
        // The list order is not assumed: the row holding the second thread is picked, 0 if it is
        // first and 1 otherwise.
        int at = ((MessageThreadItem) list.getItemAtPosition(0))._id == second ? 0 : 1;
        list.performItemClick(list.getChildAt(at), at, list.getItemIdAtPosition(at));
        await(host, () -> host.top() instanceof MessageThreadActivity);
        assertEquals(second, host.top().getIntent().getLongExtra("message_thread_id", -1));
    }

    @Test
    public void restoreBringsBackTheDeletedFriendChosen() throws Exception {
        UserItem bob = friend("Bob", "Lee", -1);
        bob.visible = false;
        bob.deleted = true;
        bob.insertOrUpdate();
        click(host, R.id.settings_tab_layout);
        await(host, () -> shown(host, R.id.restore_contact_button));
        click(host, R.id.restore_contact_button);
        await(host, () -> host.top() instanceof RestoreContactsActivity && host.texts().contains("Bob Lee"));
        // Restore stays disabled until a row is chosen.
        assertFalse(host.top().findViewById(R.id.restore_button).isEnabled());
        clickRow(R.id.items_list, "Bob Lee");
        click(host, R.id.restore_button);
        UserItem back = db.getUserItemWithId(bob._id);
        assertTrue(back.visible);
        assertFalse(back.deleted);
        // With the only deleted friend restored, the list shows its empty text.
        assertTrue(shown(host, R.id.empty_text));
    }

    /** The friends tab's "+": the add-friend chooser. */
    private void chooser() throws Exception {
        // Tapping the tab first makes sure the add button on screen is the friends tab's.
        click(host, R.id.contacts_tab_layout);
        click(host, R.id.add_item_button);
        await(host, () -> host.top() instanceof AddContactSelectorActivity);
    }

    /** A friend stored as a scan stores one, linked to an address-book contact (or -1). */
    private UserItem friend(String first, String last, long contact) {
        UserItem u = new UserItem(db);
        u.mainUserId = db.getCurrentMainUser()._id;
        // Distinct ids by first-name length: a four-letter name gets 504, a five-letter one 505.
        u.extUserId = 500 + first.length();
        u.firstName = first;
        u.lastName = last;
        u.personRecordId = contact;
        u.insertOrUpdate();
        return u;
    }

    private long thread(UserItem with) {
        MessageThreadItem t = new MessageThreadItem(db);
        t.mainUserId = with.mainUserId;
        // A random id keeps each thread distinct; the state is a fixed value, and the relation row
        // links the thread to the user.
        t.extMessageThreadId = java.util.UUID.randomUUID().toString();
        t.state = 2;
        t.insertOrUpdate();
        UserThreadRels rel = new UserThreadRels(db);
        rel.messageThreadId = t._id;
        rel.userItemId = with._id;
        rel.insertOrUpdate();
        return t._id;
    }

    private Intent lastOutside() {
        // The most recent intent sent outside the app; an empty list throws.
        return host.outside.get(host.outside.size() - 1);
    }

    private void clickChild(ViewGroup parent, String text) {
        for (int i = 0; i < parent.getChildCount(); i++)
            if (texts(parent.getChildAt(i)).contains(text)) {
                parent.getChildAt(i).performClick();
                host.run(100);
                return;
            }
        // Fails with every text found, to show what was on screen.
        throw new AssertionError(text + " not in " + texts(parent));
    }

    private int user(String number, String first, String last) throws Exception {
        // Signs up and logs in on the server, then sets the names with the login's auth; the
        // server id returned is what the local database stores as the user's ext id.
        int seq = serverSignUp(number, first);
        String auth = serverLogIn(seq, first).getString("auth");
        post("https://api.messenger.example/v1/push", "{\"proc\":\"user_set\",\"from\":" + seq
                + ",\"base\":{\"first_name\":\"" + first + "\",\"last_name\":\"" + last + "\"},\"state\":{}}", auth);
        return seq;
    }

    /** Taps the row of the list that shows the text. */
    private void clickRow(int list, String text) {
        // Layouts that are not a ListView, such as the identifier rows, are searched child by
        // child.
        if (!(host.top().findViewById(list) instanceof ListView)) {
            clickChild((ViewGroup) host.top().findViewById(list), text);
            return;
        }
        ListView l = (ListView) host.top().findViewById(list);
        // Only rows currently laid out are searched, so a row scrolled off screen is not found.
        for (int i = 0; i < l.getChildCount(); i++)
            if (texts(l.getChildAt(i)).contains(text)) {
                l.performItemClick(l.getChildAt(i), l.getFirstVisiblePosition() + i, l.getItemIdAtPosition(i));
                host.run(100);
                return;
            }
        throw new AssertionError(text + " not in " + host.texts());
    }

    private static String texts(View v) {
        // Depth first, each TextView's text followed by a newline, so a row with a name and a
        // status gives "name\nstatus\n".
        StringBuilder out = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "\n" : "");
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                out.append(texts(((ViewGroup) v).getChildAt(i)));
        return out.toString();
    }
}
