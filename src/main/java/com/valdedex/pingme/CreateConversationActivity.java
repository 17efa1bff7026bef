/*
 * Builds a new conversation from contacts chosen in a filterable list, then stores it in the local
 * database. Tapping a row turns the cursor row into a UserItem. The user is added to
 * usersInNewThread unless the same _id is already there, and a removable label is added to
 * ConversationUsersLayout. Text typed in the name field filters the adapter through setLikeString.
 * The write button inserts the thread and one relation row per participant, notifies the bound
 * service, and opens MessageThreadActivity. Handler message 51 opens the thread for messageId.
 * Message 52 deletes the thread and its relation rows.
 */
package com.valdedex.pingme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.valdedex.pingme.adapters.CreateConversationAdapter;
import com.valdedex.pingme.common.BaseDBObject;
import com.valdedex.pingme.common.MessageThreadItem;
import com.valdedex.pingme.common.UserItem;
import com.valdedex.pingme.common.UserThreadRels;
import com.valdedex.pingme.ui.views.ConversationUsersLayout;
import com.valdedex.pingme.utils.DBHelper;
import com.valdedex.pingme.utils.Logger;

import java.util.ArrayList;

/**
 * Main activity for creating a new conversation. Contain {@link ConversationUsersLayout} with users which 
 * participate in conversation.
 *
 */
public class CreateConversationActivity extends CommonActivity {
	
	/**
	 * Participants chosen so far, unique by _id; the adapter gets this same list through
	 * setUsersInThread after each add or removal.
	 */
	private ArrayList<UserItem> usersInNewThread = new ArrayList<UserItem>();
	private ListView itemList;
	private EditText editText;
	private Button writeButton;
	private CreateConversationAdapter usersAdapter;
	
	/**
	 * Stays -1 until the write button inserts a thread; message 52 resets it to -1 after deleting
	 * that thread.
	 */
	private long messageId = -1;
	
	@Override
	protected void handleMessageActivity(Message msg) {
		switch (msg.what) {
		// Does the same navigation as the end of the write button handler, for the thread in
		// messageId.
		case 51:
			hideProgress();
			Intent startThreadIntent = new Intent (CreateConversationActivity.this, MessageThreadActivity.class);
			startThreadIntent.putExtra("message_thread_id", messageId);
			startActivity(startThreadIntent);
			finish();
			break;
			
		// Undoes what the write button created: first each participant's relation row, then the
		// thread itself.
		case 52:
			hideProgress();
			for (UserItem currentUser : usersInNewThread) {
				// Rows are looked up by user id and thread id; missing ones are skipped.
				UserThreadRels rels = getDBHelper().getUserRelsWithIDs(currentUser._id, messageId);
				if (rels != null)
					rels.delete();
			}
			MessageThreadItem theThread = getDBHelper().getMessageThreadItemWithId(messageId);
			if (theThread != null) {
				theThread.delete();
				messageId = -1;
			}
			break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_conversation_layout);
		final ConversationUsersLayout addedUsersLayout = (ConversationUsersLayout)findViewById(R.id.added_users);
		// The tiled background is cosmetic, so any failure is only logged and the screen works
		// without it.
		try{
			Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.bg_white_pattern);
			
			BitmapDrawable bmpDr = new BitmapDrawable(getResources(), bm);
			bmpDr.setDither(true);
			bmpDr.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			View v = findViewById(R.id.root_layout);
			if(v!=null){
				v.setBackgroundDrawable(bmpDr);
			}
		} catch (Exception ex) {
			Logger.info(this, ""+ex.getMessage());
		}

		itemList = (ListView)findViewById(R.id.items_list);
		setTitleText(R.string.new_conversation);

		// The adapter takes ownership of this cursor, and onDestroy closes it through closeCursor.
		final DBHelper.UserItemCursor cursor = (DBHelper.UserItemCursor) getDBHelper().getVisibleUsersCursor();
		final CreateConversationAdapter adapter = usersAdapter = new CreateConversationAdapter(this, getDBHelper(), cursor);
		itemList.setAdapter(adapter);
		
		writeButton = (Button)findViewById(R.id.write_button);
		// Hidden until a participant is added; it is hidden again when the last participant is
		// removed.
		writeButton.setVisibility(View.GONE);
		writeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// insertOrUpdate must run before messageThread._id is read, because that id is
				// stored in messageId and in every relation row below.
				MessageThreadItem messageThread = new MessageThreadItem(getDBHelper());
				messageThread.mainUserId = getDBHelper().getCurrentMainUser()._id;
				messageThread.extMessageThreadId = BaseDBObject.createUUID();
				messageThread.state = MessageThreadItem.THREAD_CREATED;
				messageThread.insertOrUpdate();
				
				FlurryAgent.onEvent("[Conversation] Ping Created");

				messageId = messageThread._id;
				
				for (UserItem currentUser : usersInNewThread) {
					UserThreadRels rels = new UserThreadRels(getDBHelper());
					rels.messageThreadId = messageThread._id;
					rels.userItemId = currentUser._id;
					rels.insertOrUpdate();
				}
				
				// The service is notified only while it is bound; without it, the thread and
				// relations are still saved locally.
				if(mBoundService!=null && isBound){
					mBoundService.getHandler().sendEmptyMessage(67);
				}
				Intent startThreadIntent = new Intent (CreateConversationActivity.this, MessageThreadActivity.class);
				startThreadIntent.putExtra("message_thread_id", messageId);
				startActivity(startThreadIntent);
				finish();
			}
		});
		
		itemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView,
					View view, int position, long id) {
				
			// The list position is mapped through getMapIndex before the lookup; only items that
			// are a UserItemCursor are handled, and taps on anything else do nothing.
			Object obj = adapter.getItem(adapter.getMapIndex(position));
			if(obj instanceof DBHelper.UserItemCursor){
				
				UserItem userItem = new UserItem(getDBHelper());
				userItem._id = ((DBHelper.UserItemCursor)obj).getColId();
				userItem.mainUserId = ((DBHelper.UserItemCursor)obj).getColMainUserId();
				userItem.firstName = ((DBHelper.UserItemCursor)obj).getColFirstName();
				userItem.lastName = ((DBHelper.UserItemCursor)obj).getColLastName();
				userItem.extUserId = ((DBHelper.UserItemCursor)obj).getColExtUserId();
				
				// The avatar flag column is read only when DB_CURRENT_VERSION is above 6;
				// otherwise useFbAvatar keeps its default.
				if(DBHelper.DB_CURRENT_VERSION>6){
					userItem.useFbAvatar = ((DBHelper.UserItemCursor)obj).getColUseFbAvatar() == 1;
				}
				
				// The duplicate check compares _id, so tapping a user who is already added changes
				// nothing.
				boolean inlist = false;
				for (UserItem currentUser : usersInNewThread) {
					inlist |= currentUser._id == userItem._id;
					if (inlist)
						break;
				}
				
				if (!inlist) {
					usersInNewThread.add(userItem);
					// Clearing the field also fires afterTextChanged, which resets the adapter
					// filter to an empty string.
					editText.post(new Runnable() {
						@Override public void run() {
							editText.setText("");
						}
					});
					adapter.setUsersInThread(usersInNewThread);
				
					TextView cUser = new TextView(CreateConversationActivity.this);
					cUser.setTextColor(Color.BLACK);
					cUser.setBackgroundDrawable(
							getResources().getDrawable(R.drawable.half_transparent_background_shape)
							);
					cUser.setText(userItem.getVisibleName());
					// The tag carries the UserItem so the label's click handler knows which
					// participant to remove.
					cUser.setTag(userItem);
					cUser.setPadding(5, 5, 5, 5);
					cUser.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View view) {
							if(view.getTag()!=null && view.getTag() instanceof UserItem){
								final UserItem tagUserItem = (UserItem)view.getTag();
								AlertDialog.Builder builder = new AlertDialog.Builder(CreateConversationActivity.this);
								builder.setMessage(CreateConversationActivity.this.getResources().getString(R.string.delete_question))
										.setTitle(tagUserItem.getVisibleName())
								       .setCancelable(false)
								       .setPositiveButton(CreateConversationActivity.this.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
								           public void onClick(DialogInterface dialog, int id) {
												// The tag holds the same instance that was added to
												// the list, so remove finds it.
												usersInNewThread.remove(tagUserItem);
												addedUsersLayout.removeView(view);
												adapter.setUsersInThread(usersInNewThread);
												if (usersInNewThread.size() == 0) {
													writeButton.setVisibility(View.GONE);
												}
								           }
								       })
								       .setNegativeButton(CreateConversationActivity.this.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
								           public void onClick(DialogInterface dialog, int id) {
								                dialog.cancel();
								           }
								       });
								AlertDialog alert = builder.create();
								alert.setOwnerActivity(CreateConversationActivity.this);
								alert.show();
							}
						}
					});
	     			
	     			addedUsersLayout.addView(cUser);
	     			writeButton.setVisibility(View.VISIBLE);
	     			keyboardClose(editText);
				}
				return;
				}
			}
		});

		// editText is assigned after the item click listener refers to it; clicks can only arrive
		// after onCreate returns, so by then the field is set.
		editText = (EditText)findViewById(R.id.name_field);
		editText.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void afterTextChanged(Editable s) {
				String likeString = "";
				// A null Editable is treated as an empty filter.
				if (s != null)
					likeString = s.toString();
				adapter.setLikeString(likeString);
			}
		});
	}
	
	@Override
	public void onDestroy() {
		// Closes the list cursor before the activity is torn down.
		if (usersAdapter != null) {
			usersAdapter.closeCursor();
		}
		super.onDestroy();
	}
	
	/**
	 * Hides the soft keyboard for the given field's window; a null field is ignored.
	 */
	public void keyboardClose(EditText editText){
		if(editText!=null){
			InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(editText.getWindowToken(), 0);          
		}

	}
}
