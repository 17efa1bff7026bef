/*
 * Drives the whole app from its launcher on a Host, against the replacement server. Each test
 * starts from a fresh app and waits for the create-account button, and the host is stopped
 * afterwards. The registration test signs Anna up on the server first, then goes through the
 * phone, code and name screens, declines the Facebook dialog and taps each tab. Tabs are tapped
 * with touch events at the label's centre, and each tap waits until an expected text appears among
 * the host's texts.
 */
package com.valdedex.pingme;

import static com.valdedex.pingme.TestServer.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import device.Host;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The app run from its launcher on the host (stubs/host) against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private Host host;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.startServer();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        TestServer.stopServer();
    }

    @Before
    public void launch() throws Exception {
        // freshApp clears singletons and device data before the host launches the app.
        freshApp();
        host = new Host().launch();
        await(host, () -> shown(host, R.id.create_new_account_button));
    }

    @After
    public void end() {
        host.stop();
    }

    @Test
    public void newInstallShowsRegistrationAndRefusesAnEmptyPhoneNumber() throws Exception {
        click(host, R.id.create_new_account_button);
        await(host, () -> shown(host, R.id.phone_input_done_button));
        // With the phone field left empty, the button must show the input_correct_number toast and
        // keep the screen in place.
        click(host, R.id.phone_input_done_button);
        assertEquals(host.top().getString(R.string.input_correct_number), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(host, R.id.phone_input_done_button));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void registeringWithTheServersCodeEndsOnTheTabsAndEachShowsItsItems() throws Exception {
        // Anna, in the address book, is registered already
        int annaSeq = serverSignUp("15550100001", "anna");
        String annaAuth = serverLogIn(annaSeq, "anna").getString("auth");
        // With her name published, the contacts tab can show Anna Berg.
        post("https://api.messenger.example/v1/push", "{\"proc\":\"user_set\",\"from\":" + annaSeq
                + ",\"base\":{\"first_name\":\"Anna\",\"last_name\":\"Berg\"},\"state\":{}}", annaAuth);

        click(host, R.id.create_new_account_button);
        await(host, () -> shown(host, R.id.phone_number));
        type(R.id.phone_number, "5550100009");
        click(host, R.id.phone_input_done_button);
        await(host, () -> shown(host, R.id.sms_code_text));
        readable(R.id.contact_us);
        readable(R.id.call_button);
        // The code is padded to three digits, so 7 is typed as 007. code matches the printed line
        // whatever plus and country digits come before the number.
        type(R.id.sms_code_text, String.format("%03d", code("5550100009")));
        await(host, () -> shown(host, R.id.first_name_edit_text));
        type(R.id.first_name_edit_text, "Ivan");
        type(R.id.last_name_edit_text, "Petrov");
        type(R.id.email_edit_text, "ivan@mail.example");
        click(host, R.id.create_account_done_button);

        // the first start scans the address book; back on the tabs, PingMe offers a Facebook scan
        await(host, () -> host.top() instanceof PingMe && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        tab(R.id.contacts_tab_layout, "Anna Berg");

        // Anna writes; Carl, also in the address book, joins
        int me = PingMeApplication.getApplication().getDBHelper().getCurrentMainUser().extUserId;
        post("https://api.messenger.example/v1/push", "{\"proc\":\"group\",\"from\":" + annaSeq + ",\"to\":[" + me + ","
                + annaSeq + "],\"group_id\":\"g1\"}", annaAuth);
        post("https://api.messenger.example/v1/push", "{\"proc\":\"message\",\"from\":" + annaSeq
                + ",\"message_id\":\"m1\",\"group_id\":\"g1\",\"message\":[{\"type\":\"text\",\"text\":\"hello Ivan\"}]}", annaAuth);
        // Carl's signup is expected to show up in the news tab as having joined PingMe.
        serverSignUp("15550100002", "carl");

        tab(R.id.conversations_tab_layout, "hello Ivan");
        tab(R.id.adressbook_tab_layout, "Eva Fox");
        tab(R.id.news_tab_layout, "joined PingMe");
        tab(R.id.settings_tab_layout, "Ivan Petrov");
    }

    /** The button's text stands out from its face as readable text must. */
    private void readable(int id) {
        TextView button = (TextView) host.top().findViewById(id);
        // The whole button is drawn into a bitmap, so the check compares real pixels.
        Bitmap face = drawn(button);
        // the face beside the text
        assertTrue(contrast(button.getCurrentTextColor(), face.getPixel(4, face.getHeight() / 2)) >= 4.5);
    }

    /** The tab shows on the screen with its label whole on one line, and a tap on it opens it. */
    private void tab(int tab, String item) throws Exception {
        // The label is taken to be the tab layout's second child.
        TextView label = (TextView) ((ViewGroup) host.top().findViewById(tab)).getChildAt(1);
        View screen = host.top().getWindow().getDecorView();
        int[] at = new int[2];
        label.getLocationInWindow(at);
        // The label must lie inside the screen's width, fit on one line, and be at least as wide
        // as its full text measures.
        assertTrue(label.getText() + " at " + at[0], at[0] >= 0 && at[0] + label.getWidth() <= screen.getWidth()
                && label.getLineCount() == 1 && label.getWidth() >= label.getPaint().measureText(label.getText().toString()));
        // A down and an up at the label's centre make a tap through the window, so anything
        // covering the tab would take it instead.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + label.getWidth() / 2, at[1] + label.getHeight() / 2, 0));
        await(host, () -> host.texts().stream().anyMatch(t -> t.contains(item)));
    }

    private void type(int id, String text) {
        ((TextView) host.top().findViewById(id)).setText(text);
        host.run(100);
    }
}
