/*
 * Lists the message threads that involve one user and opens a thread when it is tapped. onCreate
 * reads user_id and the personal flag from the extras and puts the user's name in the title.
 * onResume rebuilds the list and the tiled background every time the screen returns to the
 * foreground. It loads either the personal threads or all threads with that user. onItemClick
 * hands the chosen thread's _id to MessageThreadActivity.
 */
package com.valdedex.pingme;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.valdedex.pingme.adapters.UserConversationsScreenAdapter;
import com.valdedex.pingme.common.MessageThreadItem;
import com.valdedex.pingme.common.UserItem;
import com.valdedex.pingme.utils.Logger;

import java.util.ArrayList;

public class UserPingsActivity extends CommonActivity implements AdapterView.OnItemClickListener {
	private UserConversationsScreenAdapter adapter;
	/**
	 * Set in onCreate and read in onResume, which always runs after onCreate.
	 */
	private long id;
	private boolean personal;

	@Override
	protected void handleMessageActivity(Message msg) {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.pings_layout);

		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			finish();
			return;
		}

		// getLong returns 0 if the extra is missing.
		id = extras.getLong("user_id");
		personal = extras.getBoolean("personal");

		UserItem user = getDBHelper().getUserItemWithId(id);
		final TextView titleTv = (TextView) findViewById(R.id.title_text_view);
		titleTv.setText(user.getVisibleName());
	}

	@Override
	protected void onResume() {
		super.onResume();

		final ListView listView = (ListView) findViewById(R.id.items_list);
		listView.setDividerHeight(0);
		listView.setDivider(null);

		ArrayList<MessageThreadItem> list = null;
		if (personal == true)
			list = getDBHelper().getPersonalMessageThreadListForUserWithId(id);
		else
			list = getDBHelper().getMessageThreadsWithUser(id);
		// A new adapter is built on each resume, so threads changed on another screen show up on
		// return.
		adapter = new UserConversationsScreenAdapter(this, list, getDBHelper());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		// Failing to decode or apply the background is only logged; the list stays usable.
		try {
			Bitmap bitMap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_white_pattern);
			BitmapDrawable tileBitMap = new BitmapDrawable(getResources(), bitMap);
			tileBitMap.setDither(true);
			// REPEAT on both axes tiles the small pattern across the whole root layout.
			tileBitMap.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			View view = findViewById(R.id.root_layout);
			view.setBackgroundDrawable(tileBitMap);
		} catch (Exception e) {
			Logger.error(this, "Background error");
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The lookup uses position. The id parameter shadows the user id field and is not read.
		MessageThreadItem threadItem = (MessageThreadItem) adapter.getItem(position);
		Intent intent = new Intent(this, MessageThreadActivity.class);
		intent.putExtra("message_thread_id", threadItem._id);
		startActivity(intent);
	}
}
