/*
 * Runs app code that depends on outside libraries (maps, C2DM push registration and Facebook)
 * under Robolectric. Before each test it inserts a main user whose account is finished, so code
 * that needs a registered user takes its normal path. Reflection swaps the app's HttpClient and
 * clears the LoginManager singleton where a test needs its own. After each test the static push id
 * is cleared.
 */
package com.valdedex.pingme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;

import com.google.android.c2dm.C2DMessaging;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.valdedex.pingme.common.DeviceData;
import com.valdedex.pingme.common.MainUserItem;
import com.valdedex.pingme.network.utils.LoginManager;
import com.valdedex.pingme.utils.CommonUtils;
import com.valdedex.pingme.utils.FacebookManager;
import com.valdedex.pingme.utils.SharedPreferencesHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The jobs that run into the outside libraries' stand-ins: the user map, push registration, Facebook. */
@RunWith(RobolectricTestRunner.class)
public class StandInsTest {

	private PingMeApplication app;

	@Before
	public void registeredMainUser() {
		// This inserts a main user with seq 42, then marks the main user changed, as TestServer's
		// signUp does after inserting one.
		app = PingMeApplication.getApplication();
		MainUserItem me = new MainUserItem(app.getDBHelper());
		me.firstName = "Ann";
		me.state = MainUserItem.CREATE_ACCOUNT_FINISHED;
		me.extUserId = 42;
		me.insertOrUpdate();
		app.getDBHelper().setMainUserItemChanged();
	}

	@After
	public void forgetPushId() {
		// a static: with it set, PingMeService polls every 5 minutes in later tests
		DeviceData.PUSH_ID = null;
	}

	@Test
	public void userOnMapCentresTheMapOnTheUsersPoint() {
		// the extras as MessageInfoAdapter sends them
		Intent intent = new Intent(app, UserOnMapActivity.class)
				.putExtra("latitude", "37.5").putExtra("longitude", "-122.25").putExtra("user_id", -1L);
		// shown but not resumed: resuming binds PingMeService, which the host connects, not this test
		UserOnMapActivity activity = Robolectric.buildActivity(UserOnMapActivity.class, intent)
				.create().start().visible().get();
		// Draining the looper runs the layout and centring that creating and showing the activity
		// posted.
		shadowOf(Looper.getMainLooper()).idle();

		MapView map = (MapView) activity.findViewById(R.id.map_view);
		assertEquals(1, map.getOverlays().size());
		// A zero width would make the centre checks below hold at 0 for any point.
		assertTrue(map.getWidth() > 0);
		// GeoPoint takes microdegrees: 37.5 becomes 37500000 and -122.25 becomes -122250000. That
		// is the point sent in the extras, so it must project to the map's centre.
		Point at = map.getProjection().toPixels(new GeoPoint(37500000, -122250000), new Point());
		assertEquals(map.getWidth() / 2, at.x);
		assertEquals(map.getHeight() / 2, at.y);
		Point off = map.getProjection().toPixels(new GeoPoint(37510000, -122250000), new Point());
		// 37.51 lies north of the centre, so it must draw higher on the screen, at a smaller y.
		assertTrue(off.y < at.y);
	}

	@Test
	public void pushRegistrationIdIsSentAsPushIdAtLogin() throws Exception {
		// the app's HttpClient keeps what it is asked to post and answers the login with success
		final BlockingQueue<String> posted = new LinkedBlockingQueue<String>();
		// Every call on this proxy is treated as execute: args[0] is taken as a request with a
		// body, the body is queued, and the reply is a 200 with status 200 as JSON.
		HttpClient server = (HttpClient) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {HttpClient.class}, (proxy, method, args) -> {
					posted.add(EntityUtils.toString(((HttpEntityEnclosingRequest) args[0]).getEntity()));
					BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
					response.setEntity(new StringEntity("{\"status\":200}"));
					return response;
				});
		setField(app, "httpClient", server);
		// a fresh LoginManager on the main looper, as the app's start makes it
		setField(null, LoginManager.class.getDeclaredField("loginManager"), null);
		LoginManager.getInstance();
		DeviceData.PUSH_ID = null;
		SharedPreferencesHelper.getInstance(app).putPreference("device_id", "device-1");

		// as PingMeService registers
		C2DMessaging.register(app, "push-sender@mail.example");
		// Registering must start C2DMReceiver, and the intent is then handed to that service by
		// hand.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(C2DMReceiver.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(C2DMReceiver.class, started).create().startCommand(0, 1);

		String login = null;
		// The loop runs up to 100 rounds of draining the main looper and waiting 100 ms for a
		// post, so about 10 seconds in all.
		for (int i = 0; i < 100 && login == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			login = posted.poll(100, TimeUnit.MILLISECONDS);
		}
		assertNotNull(login);
		String id = C2DMessaging.getRegistrationId(app);
		assertFalse(id.isEmpty());
		// The login body's device object must carry the id that registration stored.
		assertEquals(id, new JSONObject(login).getJSONObject("device").getString("push_id"));
	}

	@Test
	public void facebookRequestEndsInTheManagersFailurePath() throws Exception {
		CommonUtils.saveToKeyStore("fb_id", "1234");
		FacebookManager manager = new FacebookManager(app);
		manager.updateFriends();
		// no saved session: the run ends at once
		assertTrue(manager.isFinished());
		// The flag is cleared so that the check below shows the second path ending too, not the
		// first run's result.
		setField(manager, "finished", false);
		// user_set done: the manager asks Facebook for the friends
		manager.onFinishCommand();
		assertTrue(manager.isFinished());
	}

	private static void setField(Object target, String name, Object value) throws Exception {
		// Looks the field up on the target's own class, so it needs a non-null target; static
		// fields go through the Field overload.
		setField(target, target.getClass().getDeclaredField(name), value);
	}

	private static void setField(Object target, Field field, Object value) throws Exception {
		field.setAccessible(true);
		field.set(target, value);
	}
}
