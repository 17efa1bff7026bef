/*
 * Writes one record of each kind through its insertOrUpdate (main user, friend, avatar, thread,
 * membership, message and message info) and reads them back through DBHelper's queries. Each
 * insertOrUpdate returns the row id, which the next record uses as its link, so the inserts have
 * to run in this order. The reads follow those links from the friend's seq to the avatar, and from
 * the thread to its user and its one message.
 */
package com.valdedex.pingme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.valdedex.pingme.common.AvatarItem;
import com.valdedex.pingme.common.MainUserItem;
import com.valdedex.pingme.common.MessageInfoItem;
import com.valdedex.pingme.common.MessageItem;
import com.valdedex.pingme.common.MessageThreadItem;
import com.valdedex.pingme.common.UserItem;
import com.valdedex.pingme.common.UserThreadRels;
import com.valdedex.pingme.utils.DBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the messaging jobs rest on: the registered user, a friend with an avatar, a thread with a message in it. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

	@Test
	public void storesAndReadsBackUserAvatarThreadAndMessage() {
		DBHelper db = PingMeApplication.getApplication().getDBHelper();
		MainUserItem me = new MainUserItem(db);
		// The main user is stored with its account finished, as the messaging jobs expect.
		me.state = MainUserItem.CREATE_ACCOUNT_FINISHED;
		me.insertOrUpdate();
		UserItem user = new UserItem(db);
		user.firstName = "Ann";
		user.extUserId = 42;
		// This returned row id links the avatar, the membership and the message info to the
		// friend.
		long userId = user.insertOrUpdate();
		AvatarItem avatar = new AvatarItem(db);
		avatar.userItemId = userId;
		avatar.extAvatarId = "a1";
		avatar.insertOrUpdate();

		MessageThreadItem thread = new MessageThreadItem(db);
		thread.name = "Ann";
		long threadId = thread.insertOrUpdate();
		UserThreadRels rel = new UserThreadRels(db);
		rel.userItemId = userId;
		rel.messageThreadId = threadId;
		rel.insertOrUpdate();
		MessageItem message = new MessageItem(db);
		message.setText("hello");
		long messageId = message.insertOrUpdate();
		// The info row ties the message to both the thread and its sender, which is how the
		// thread's messages are found below.
		MessageInfoItem info = new MessageInfoItem(db);
		info.messageThreadId = threadId;
		info.messageItemId = messageId;
		info.userItemId = userId;
		info.insertOrUpdate();

		assertEquals("Ann", db.getUserItemWithExtUserId(42).firstName);
		assertEquals("a1", db.getAvatarItemForUserId(userId).extAvatarId);
		assertEquals(userId, db.getUserItemsWithThreadId(threadId).get(0)._id);
		// Exactly one info row must come back for the thread, since only one message was linked to
		// it.
		MessageInfoItem[] infos = db.getMessageInfoItemsForMessageThreadId(threadId);
		assertEquals(1, infos.length);
		MessageItem stored = db.getMessageItemWithId(infos[0].messageItemId);
		assertNotNull(stored);
		assertEquals("hello", stored.getMessageText());
	}
}
