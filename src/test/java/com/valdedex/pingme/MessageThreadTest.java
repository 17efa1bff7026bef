/*
 * Robolectric tests that drive the conversation screen against a shared test server, started once
 * for the class, while a second account polls and pushes to that server directly. Each test gets a
 * fresh application and database and registers the device's user under its own phone number. It
 * then seeds a thread or lets the service fetch one, and opens the screen through open, which
 * returns only once the activity has bound its service. Results are checked by awaiting either the
 * friend's polled events or rows in the local database. Every controller listed in opened is torn
 * down after the test.
 */
package com.valdedex.pingme;

import static com.valdedex.pingme.TestServer.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.c2dm.C2DMessaging;
import com.valdedex.pingme.adapters.EmoticonsAdapter;
import com.valdedex.pingme.cache.CacheManager;
import com.valdedex.pingme.common.BaseDBObject;
import com.valdedex.pingme.common.MessageInfoItem;
import com.valdedex.pingme.common.MessageThreadItem;
import com.valdedex.pingme.common.UserItem;
import com.valdedex.pingme.common.UserThreadRels;
import com.valdedex.pingme.network.a.s3.AWSAuthConnection;
import com.valdedex.pingme.utils.DBHelper;

import device.Host;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The conversation screen against the replacement server (stubs/server): the app's user works the
 * screen, the PingMeService it binds sends what it queued, and a friend talks to the server
 * directly.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageThreadTest {

	/**
	 * Replaced in freshApp before every test, so no state carries over between tests through these
	 * two fields.
	 */
	private PingMeApplication app;
	private DBHelper db;
	/**
	 * Controllers that closeScreens takes through pause, stop and destroy; open adds each screen
	 * it builds, and tests add the extra activities they build themselves.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<>();

	/** Another registered user, driving the server with signed commands. */
	private static class Friend extends Phone {
		Friend(String number) throws Exception {
			super(number);
		}

		/** The pending events of one kind. */
		List<JSONObject> events(String proc) throws Exception {
			// Events of other kinds are dropped; optString yields an empty string when "proc" is
			// absent, so such events never match a non-empty kind.
			JSONArray all = poll();
			List<JSONObject> found = new ArrayList<>();
			for (int i = 0; i < all.length(); i++)
				if (proc.equals(all.getJSONObject(i).optString("proc"))) found.add(all.getJSONObject(i));
			return found;
		}
	}

	/**
	 * One server serves every test in the class; each test registers its own numbers, so accounts
	 * from earlier tests stay separate.
	 */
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
		// A new application per test; db is taken from it so helpers and assertions read the same
		// database the screens write.
		app = TestServer.freshApp();
		db = app.getDBHelper();
		new Host();
	}

	@After
	public void closeScreens() {
		// Runs the usual exit order of the lifecycle for each screen left open by the test.
		for (ActivityController<?> c : opened)
			c.pause().stop().destroy();
	}

	@Test
	public void textWithEmoticonTypedAndSentReachesTheFriend() throws Exception {
		register("5550301");
		Friend ann = new Friend("15550302");
		MessageThreadItem thread = thread(ann);
		MessageThreadActivity screen = open(thread._id);

		EditText edit = (EditText) screen.findViewById(R.id.edit_message_view);
		// The cursor is put after "hi " so the emoticon picked next is inserted at the end of the
		// typed text.
		edit.setText("hi ");
		edit.setSelection(3);
		screen.findViewById(R.id.add_smile_button).performClick();
		GridView grid = (GridView) screen.findViewById(R.id.emoji_grid);
		// Picks grid position 5 with no row view; the expected text below asks a new adapter for
		// the symbol at that same position rather than fixing it here.
		grid.performItemClick(null, 5, 0);
		screen.findViewById(R.id.send_message_button).performClick();
		String text = "hi " + new EmoticonsAdapter(screen).getSimbol(5);
		// Right after the click the message is already listed locally and the field is cleared,
		// before the server has seen anything.
		assertEquals(1, ((ListView) screen.findViewById(R.id.messages_list)).getAdapter().getCount());
		assertEquals("", ((EditText) screen.findViewById(R.id.edit_message_view)).getText().toString());

		// Sending is asynchronous through the bound service, so the test waits until the friend's
		// poll shows exactly one message.
		await(() -> ann.events("message").size() == 1);
		JSONObject message = ann.events("message").get(0);
		assertEquals(thread.extMessageThreadId, message.getString("group_id"));
		assertEquals(text, message.getJSONArray("message").getJSONObject(0).getString("text"));
	}

	@Test
	public void receivedMessageShowsAndIsMarkedReadOnTheServer() throws Exception {
		int me = register("5550311");
		Friend ann = new Friend("15550312");
		// A group listing both accounts by server id (me from register, ann.seq), followed by one
		// text message in it; the service started next fetches both.
		ann.push("\"proc\":\"group\",\"to\":[" + me + "," + ann.seq + "],\"group_id\":\"g311\"");
		ann.push("\"proc\":\"message\",\"message_id\":\"m311\",\"group_id\":\"g311\",\"message\":[{\"type\":\"text\",\"text\":\"hello\"}]");
		app.startService(new Intent(app, PingMeService.class));
		// The message's arrival in the local database is the sign that the service has finished
		// fetching.
		await(() -> db.getMessageItemWithExtMessageId("m311") != null);

		MessageThreadActivity screen = open(db.getMessageThreadItemWithExtThreadId("g311")._id);
		ListView list = (ListView) screen.findViewById(R.id.messages_list);
		assertEquals(1, list.getAdapter().getCount());
		// Building the row with a null convertView inflates a fresh one; its text view carries the
		// id 99.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("hello", ((TextView) row.findViewById(99)).getText().toString());

		// Opening the screen must send a read status "R" for m311 to the sender, and the local
		// message info must then reach READ.
		await(() -> read(ann, "m311"));
		long messageId = db.getMessageItemWithExtMessageId("m311")._id;
		await(() -> db.getMessageInfoForMessageItemId(messageId).state == MessageInfoItem.READ);

		// a message marked read while the report of another is on its way is reported too; the main
		// looper stands still here, so the report of m312 is done but its task not finished
		for (String id : new String[] {"m312", "m313"}) {
			ann.push("\"proc\":\"message\",\"message_id\":\"" + id + "\",\"group_id\":\"g311\",\"message\":[{\"type\":\"text\",\"text\":\"hi\"}]");
			// Waits up to 300 × 100 ms for the message to be stored as RECEIVED; for m313 it also
			// waits until m312's read report reached the friend. The loop gives up silently on
			// timeout, leaving the failure to the final await.
			for (int i = 0; i < 300 && !(db.getMessageItemWithExtMessageId(id) != null && (id.equals("m312") || read(ann, "m312"))
					&& db.getMessageInfoForMessageItemId(db.getMessageItemWithExtMessageId(id)._id).state == MessageInfoItem.RECEIVED); i++)
				Thread.sleep(100);
			// sending shows the conversation again, which marks what arrived read
			((EditText) screen.findViewById(R.id.edit_message_view)).setText("ok");
			screen.findViewById(R.id.send_message_button).performClick();
		}
		// m313 arrived while m312's report was still finishing, so this proves the later mark is
		// reported too.
		await(() -> read(ann, "m313"));
	}

	/** The friend was told that the message was read. */
	private static boolean read(Friend friend, String message) throws Exception {
		// True when any pending message_status event for the given message id carries status "R".
		return friend.events("message_status").stream().anyMatch(e -> "R".equals(e.optString("status")) && message.equals(e.optString("message_id")));
	}

	@Test
	public void photosFromTheCameraAndTheWebArriveThroughS3() throws Exception {
		register("5550321");
		Friend ann = new Friend("15550322");
		MessageThreadActivity screen = open(thread(ann)._id);
		ShadowActivity shadow = shadowOf(screen);

		// photo: camera, then the app's confirm screen
		screen.findViewById(R.id.attach_media_button).performClick();
		// The attach menu's camera entry must start an image-capture intent for a result.
		screen.findViewById(R.id.take_photo).performClick();
		ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		// A 64 × 48 red bitmap is returned under the "data" extra, as a camera thumbnail result
		// would be; the screen answers by starting its confirm screen.
		shadow.receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		ShadowActivity.IntentForResult confirm = shadow.getNextStartedActivityForResult();
		assertEquals(ActivityRequests.IMAGE_INSERT_CONFIRM, confirm.requestCode);
		ConfirmInsertImageActivity confirmScreen = Robolectric.buildActivity(ConfirmInsertImageActivity.class, confirm.intent).setup().get();
		confirmScreen.findViewById(R.id.save_button).performClick();
		// The confirm screen's own result code and intent are handed back, as the framework would
		// deliver them.
		shadow.receiveResult(confirm.intent, shadowOf(confirmScreen).getResultCode(), shadowOf(confirmScreen).getResultIntent());
		await(() -> screen.findViewById(R.id.attached_button).getVisibility() == View.VISIBLE);
		screen.findViewById(R.id.send_message_button).performClick();

		// web image: searched, its thumbnails shown, the one tapped confirmed once it is loaded
		screen.findViewById(R.id.attach_media_button).performClick();
		screen.findViewById(R.id.google_images).performClick();
		ShadowActivity.IntentForResult web = shadow.getNextStartedActivityForResult();
		ActivityController<GoogleSearchImageActivity> search = Robolectric.buildActivity(GoogleSearchImageActivity.class, web.intent).setup();
		opened.add(search);
		((EditText) search.get().findViewById(R.id.search_image_text)).setText("cat");
		search.get().findViewById(R.id.search_image_button).performClick();
		GridView grid = (GridView) search.get().findViewById(R.id.search_image_grid);
		// Waits until the first cell exists and its thumbnail has a decoded bitmap, so the tap
		// below picks a loaded image.
		await(() -> grid.getChildCount() > 0 && ((ImageView) grid.getChildAt(0).findViewById(R.id.thumb_image)).getDrawable() instanceof BitmapDrawable);
		grid.performItemClick(null, 0, 0);
		shadow.receiveResult(web.intent, shadowOf(search.get()).getResultCode(), shadowOf(search.get()).getResultIntent());
		confirm = shadow.getNextStartedActivityForResult();
		ActivityController<ConfirmInsertImageActivity> webConfirm = Robolectric.buildActivity(ConfirmInsertImageActivity.class, confirm.intent).setup();
		opened.add(webConfirm);
		// Save is pressed again on each poll until the screen finishes, since it only confirms
		// once the web image has loaded.
		await(() -> {
			webConfirm.get().findViewById(R.id.save_button).performClick();
			return webConfirm.get().isFinishing();
		});
		shadow.receiveResult(confirm.intent, shadowOf(webConfirm.get()).getResultCode(), shadowOf(webConfirm.get()).getResultIntent());
		await(() -> screen.findViewById(R.id.attached_button).getVisibility() == View.VISIBLE);
		screen.findViewById(R.id.send_message_button).performClick();

		// Both the camera photo and the web image must reach the friend as separate messages.
		await(() -> ann.events("message").size() == 2);
		for (JSONObject message : ann.events("message")) {
			JSONObject image = container(List.of(message), "image");
			// Both the full image and its preview must be downloadable and non-empty.
			assertTrue(ann.download(image.getJSONObject("image")).length > 0);
			assertTrue(ann.download(image.getJSONObject("preview")).length > 0);
		}
	}

	@Test
	public void renamingTheGroupAndAddingAParticipantReachTheServer() throws Exception {
		register("5550331");
		Friend ann = new Friend("15550332");
		Friend bob = new Friend("15550333");
		MessageThreadItem thread = thread(ann);
		UserItem bobItem = user(bob);
		MessageThreadActivity screen = open(thread._id);

		screen.findViewById(R.id.info_tab_layout).performClick();
		EditText name = (EditText) screen.findViewById(R.id.message_thread_name);
		name.setText("Trip");
		name.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// IME_ACTION_DONE on the name field commits the rename; the title and the stored thread
		// name must both change.
		await(() -> "Trip".equals(((TextView) screen.findViewById(R.id.title_text_view)).getText().toString()));
		assertEquals("Trip", db.getMessageThreadItemWithId(thread._id).name);

		screen.findViewById(R.id.people_tab_layout).performClick();
		ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(ActivityRequests.ADD_USER_TO_CONVERSATION, picker.requestCode);
		// The picker's result carries bob's local row id under "user_id", not his server id.
		shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("user_id", bobItem._id));
		await(() -> !bob.events("group").isEmpty());
		JSONObject group = bob.events("group").get(0);
		assertEquals(thread.extMessageThreadId, group.getString("group_id"));
		assertEquals("Trip", group.getJSONObject("group").getString("name"));
		// A substring check on the serialized "to" array, which confirms bob's server id appears
		// among the recipients.
		assertTrue(group.getJSONArray("to").toString().contains(String.valueOf(bob.seq)));
		// The existing member ann must also be told of the changed group.
		assertTrue(ann.events("group").stream().anyMatch(e -> e.optString("group_id").equals(thread.extMessageThreadId)));
	}

	@Test
	public void groupPictureFromTheGalleryReachesS3AndTheMembers() throws Exception {
		int me = register("5550341");
		Friend ann = new Friend("15550342");
		// The thread is first made by the server's group and message events, so it has a server
		// group id that the picture is stored under.
		ann.push("\"proc\":\"group\",\"to\":[" + me + "," + ann.seq + "],\"group_id\":\"g341\"");
		ann.push("\"proc\":\"message\",\"message_id\":\"m341\",\"group_id\":\"g341\",\"message\":[{\"type\":\"text\",\"text\":\"hi\"}]");
		app.startService(new Intent(app, PingMeService.class));
		await(() -> db.getMessageItemWithExtMessageId("m341") != null);
		MessageThreadItem thread = db.getMessageThreadItemWithExtThreadId("g341");
		MessageThreadActivity screen = open(thread._id);

		screen.findViewById(R.id.info_tab_layout).performClick();
		screen.findViewById(R.id.change_avatar).performClick();
		// Item 1 of the avatar dialog; the request code checked next confirms it opened the
		// gallery.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowActivity.IntentForResult gallery = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(ActivityRequests.CHOOSE_PHOTO_AVATAR, gallery.requestCode);
		Bitmap picture = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.GREEN);
		// A 120 × 90 green bitmap is put in the media store, and its content URI is returned as
		// the gallery pick.
		String picked = MediaStore.Images.Media.insertImage(app.getContentResolver(), picture, "group", null);
		shadowOf(screen).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(picked)));
		ShadowActivity.IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(ActivityRequests.CROP_IMAGE_THREAD, crop.requestCode);
		ActivityController<CropImageActivity> cropScreen = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup();
		opened.add(cropScreen);
		cropScreen.get().findViewById(R.id.save_button).performClick();

		// the member hears of the group's picture, which is in the store under the group
		await(() -> ann.events("group").stream().anyMatch(e -> e.has("group") && e.optJSONObject("group").has("avatar_id")));
		JSONObject group = ann.events("group").stream().filter(e -> e.has("group") && e.optJSONObject("group").has("avatar_id")).findFirst().get();
		String avatar = group.getJSONObject("group").getString("avatar_id");
		// Fetched from the store signed with ann's keys, at "pings/<group id>/<avatar id>_full" in
		// the bucket the event names.
		HttpResponse r = app.getHttpClient().execute(new AWSAuthConnection(ann.key, ann.skey)
				.get(group.getString("avatar_bucket"), "pings/" + thread.extMessageThreadId + "/" + avatar + "_full", null));
		assertEquals(200, r.getStatusLine().getStatusCode());
		// The stored object must match the local cached full-size avatar byte for byte.
		assertArrayEquals(Files.readAllBytes(new File(CacheManager.getAvatarDir(), avatar + "_full").toPath()), EntityUtils.toByteArray(r.getEntity()));
	}

	@Test
	public void withoutAThreadTheScreenCloses() {
		// An id of -1 names no thread, so setup must end with the screen finishing itself.
		Intent none = new Intent(app, MessageThreadActivity.class).putExtra("message_thread_id", -1L);
		ActivityController<MessageThreadActivity> c = Robolectric.buildActivity(MessageThreadActivity.class, none).setup();
		opened.add(c);
		assertTrue(c.get().isFinishing());
	}

	/**
	 * Returns the first part of the given type found across all messages, in order; a message
	 * without a "message" array makes getJSONArray throw instead.
	 */
	private static JSONObject container(List<JSONObject> messages, String type) throws Exception {
		for (JSONObject message : messages)
			for (int i = 0; i < message.getJSONArray("message").length(); i++)
				if (type.equals(message.getJSONArray("message").getJSONObject(i).getString("type")))
					return message.getJSONArray("message").getJSONObject(i);
		throw new AssertionError("no " + type + " received");
	}

	/**
	 * setup runs create, start and resume; the screen is returned only once onResume's bind has
	 * delivered the service, because sending goes through it.
	 */
	private MessageThreadActivity open(long threadId) throws Exception {
		ActivityController<MessageThreadActivity> c = Robolectric.buildActivity(MessageThreadActivity.class,
				new Intent(app, MessageThreadActivity.class).putExtra("message_thread_id", threadId)).setup();
		opened.add(c);
		// bound as onResume asks; sending goes through this service
		await(() -> c.get().mBoundService != null);
		return c.get();
	}

	/** A 1:1 thread as a contact's screen makes it: state 1, a new id, the friend as member. */
	private MessageThreadItem thread(Friend friend) {
		// Each call also creates a new contact row for the friend through user, so calling it
		// twice yields two contacts.
		MessageThreadItem thread = new MessageThreadItem(db);
		thread.mainUserId = db.getCurrentMainUser()._id;
		thread.extMessageThreadId = BaseDBObject.createUUID();
		thread.state = 1;
		thread.insertOrUpdate();
		UserThreadRels rels = new UserThreadRels(db);
		rels.messageThreadId = thread._id;
		rels.userItemId = user(friend)._id;
		rels.insertOrUpdate();
		return thread;
	}

	/**
	 * The contact's extUserId is the friend's server id, which ties the local row to the account
	 * the server knows.
	 */
	private UserItem user(Friend friend) {
		UserItem user = new UserItem(db);
		user.firstName = "F" + friend.seq;
		user.extUserId = friend.seq;
		user.mainUserId = db.getCurrentMainUser()._id;
		user.visible = true;
		user.insertOrUpdate();
		return user;
	}

	/**
	 * Signup, the code from the server's console, verify and login, as registration does them, on
	 * a device already registered for push (so the service starts no second login).
	 */
	private int register(String number) throws Exception {
		C2DMessaging.register(app, "push-sender@mail.example");
		return TestServer.register(number, null, null);
	}
}
