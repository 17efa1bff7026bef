package com.valdedex.pingme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.valdedex.pingme.network.utils.JsonEventHelper;
import com.valdedex.pingme.network.utils.LoginManager;
import com.valdedex.pingme.utils.CommonUtils;
import com.valdedex.pingme.utils.SharedPreferencesHelper;

import device.Host;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The app run from its launcher on the host (stubs/host) against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Services.class)
public class StartTest {

    private static final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private static PrintStream systemOut;
    private Host host;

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
    public void launch() throws Exception {
        // the app's singletons outlive Robolectric's app between tests; a device starts each once
        clear(SharedPreferencesHelper.class, "instance");
        clear(LoginManager.class, "loginManager");
        clear(JsonEventHelper.class, "instance");
        PingMeApplication app = PingMeApplication.getApplication();
        JsonEventHelper.getInstance(app.getDBHelper(), app, app);
        host = new Host().launch();
        await(() -> shown(R.id.create_new_account_button));
    }

    @After
    public void end() {
        host.stop();
    }

    @Test
    public void newInstallShowsRegistrationAndRefusesAnEmptyPhoneNumber() {
        click(R.id.create_new_account_button);
        await(() -> shown(R.id.phone_input_done_button));
        click(R.id.phone_input_done_button);
        assertEquals(host.top().getString(R.string.input_correct_number), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(R.id.phone_input_done_button));
    }

    @Test
    public void registeringWithTheServersCodeEndsOnTheTabsAndEachShowsItsItems() throws Exception {
        // Anna, in the address book, is registered already
        int annaSeq = signUp("15550100001", "anna");
        String annaAuth = post("https://s.messenger.example/user/login", "{\"from\":" + annaSeq + ",\"device\":{\"id\":\"anna\"}}", null).getString("auth");
        post("https://api.messenger.example/v1/push", "{\"proc\":\"user_set\",\"from\":" + annaSeq
                + ",\"base\":{\"first_name\":\"Anna\",\"last_name\":\"Berg\"},\"state\":{}}", annaAuth);

        click(R.id.create_new_account_button);
        await(() -> shown(R.id.phone_number));
        type(R.id.phone_number, "5550100009");
        click(R.id.phone_input_done_button);
        await(() -> shown(R.id.sms_code_text));
        type(R.id.sms_code_text, code("5550100009"));
        await(() -> shown(R.id.first_name_edit_text));
        type(R.id.first_name_edit_text, "Ivan");
        type(R.id.last_name_edit_text, "Petrov");
        type(R.id.email_edit_text, "ivan@mail.example");
        click(R.id.create_account_done_button);

        // the first start scans the address book; back on the tabs, PingMe offers a Facebook scan
        await(() -> host.top() instanceof PingMe && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        tab(R.id.contacts_tab_layout, "Anna Berg");

        // Anna writes; Carl, also in the address book, joins
        int me = PingMeApplication.getApplication().getDBHelper().getCurrentMainUser().extUserId;
        post("https://api.messenger.example/v1/push", "{\"proc\":\"group\",\"from\":" + annaSeq + ",\"to\":[" + me + ","
                + annaSeq + "],\"group_id\":\"g1\"}", annaAuth);
        post("https://api.messenger.example/v1/push", "{\"proc\":\"message\",\"from\":" + annaSeq
                + ",\"message_id\":\"m1\",\"group_id\":\"g1\",\"message\":[{\"type\":\"text\",\"text\":\"hello Ivan\"}]}", annaAuth);
        signUp("15550100002", "carl");

        tab(R.id.conversations_tab_layout, "hello Ivan");
        tab(R.id.adressbook_tab_layout, "Eva Fox");
        tab(R.id.news_tab_layout, "joined PingMe");
        tab(R.id.settings_tab_layout, "Ivan Petrov");
    }

    private void tab(int tab, String item) {
        click(tab);
        await(() -> host.texts().stream().anyMatch(t -> t.contains(item)));
    }

    private boolean shown(int id) {
        Activity top = host.top();
        View v = top == null ? null : top.findViewById(id);
        return v != null && v.isShown();
    }

    private void click(int id) {
        host.top().findViewById(id).performClick();
        host.run(100);
    }

    private void type(int id, String text) {
        ((TextView) host.top().findViewById(id)).setText(text);
        host.run(100);
    }

    private void await(BooleanSupplier done) {
        assertTrue("the app's screen: " + host.texts(), host.until(done, 30000));
    }

    /** Signs a user up on the server directly, as another phone would; returns its seq. */
    private static int signUp(String number, String device) throws Exception {
        String dev = "{\"id\":\"" + device + "\"}";
        post("https://s.messenger.example/user/signup", "{\"phone\":{\"number\":\"" + number + "\"},\"device\":" + dev + "}", null);
        return post("https://s.messenger.example/user/verify", "{\"activation_code\":" + Integer.parseInt(code(number))
                + ",\"device\":" + dev + "}", null).getInt("seq");
    }

    private static String code(String number) {
        Matcher m = Pattern.compile("code for \\+\\d*" + number + ": (\\d+)").matcher(console.toString());
        String code = null;
        while (m.find())
            code = m.group(1);
        assertTrue(code != null);
        return code;
    }

    private static JSONObject post(String url, String body, String auth) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        if (auth != null)
            c.setRequestProperty("X-R1-Authorization", CommonUtils.hashHmacSha1(auth, body));
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        String reply = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new JSONObject(reply.startsWith("[") ? "{}" : reply);
    }

    private static void clear(Class<?> c, String field) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    private static void server(String method, Object... args) throws Exception {
        for (java.lang.reflect.Method m : Class.forName("Server").getMethods())
            if (m.getName().equals(method))
                m.invoke(null, args);
    }
}
