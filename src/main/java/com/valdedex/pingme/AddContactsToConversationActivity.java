/*
 * Lets the user pick one visible contact and returns its row id to the caller as the "user_id"
 * extra with RESULT_OK. It reuses the main layout with the tab bar and add button hidden, fills
 * the list through a FriendsScreenAdapter over DBHelper.getVisibleUsersCursor, and routes taps to
 * ListItemClickListener, which reads the id from the adapter before finishing. It also walks the
 * users grouped by index letter, keeping one id per letter in a local list.
 */
package com.valdedex.pingme;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valdedex.pingme.adapters.FriendsScreenAdapter;
import com.valdedex.pingme.utils.DBHelper.UserItemCursor;
import com.valdedex.pingme.utils.Logger;

import java.util.ArrayList;

public class AddContactsToConversationActivity extends CommonActivity {

    private ListView itemsList;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Views are set up in onStart rather than onCreate, so each time the screen becomes
        // visible the cursors are queried again and a new adapter and click listener are
        // installed.
        itemsList = (ListView) findViewById(R.id.items_list);
        findViewById(R.id.tab_bar).setVisibility(View.GONE);
        findViewById(R.id.add_item_button).setVisibility(View.GONE);

        itemsList.setOnItemClickListener(new ListItemClickListener());

        setTitleText(R.string.contacts);

        contactsTab();
    }

    private void contactsTab() {
        final Cursor uitCursor = getDBHelper().getVisibleUsersCursor();
        if (uitCursor != null) {
            // A managed cursor is deactivated and closed along with the activity's lifecycle; a
            // null cursor is skipped here and handed to the adapter as is.
            startManagingCursor(uitCursor);
        }

        // create cache for indexing letters
        ArrayList<Long> usedIds = new ArrayList<Long>();
        Cursor cursorGroupedByIL = getDBHelper().getUserItemsCursorGroupedByIndexLetter();
        if (cursorGroupedByIL != null) {
            startManagingCursor(cursorGroupedByIL);
            int count = cursorGroupedByIL.getCount();
            // Reads one grouped row per pass and advances with moveToNext, visiting count rows in
            // order.
            for (int i = 0; i < count; i++) {
                String indexLetter = cursorGroupedByIL.getString(cursorGroupedByIL.getColumnIndex("index_letter"));
                Cursor tmpCursor = getDBHelper().getUsersCursorWithIndexLetter(indexLetter);
                long id = tmpCursor.getLong(tmpCursor.getColumnIndex("_id"));
                // tmpCursor is not managed, so it is closed right after its id is read.
                tmpCursor.close();
                usedIds.add(id);
                cursorGroupedByIL.moveToNext();
            }
        }
        try {
            Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.bg_white_pattern);
            BitmapDrawable drawable = new BitmapDrawable(getResources(), bmp);
            drawable.setDither(true);
            drawable.setTileModeXY(TileMode.REPEAT, TileMode.REPEAT);
            View v = findViewById(R.id.root_layout);
            if (v != null) {
                v.setBackgroundDrawable(drawable);
            }
        } catch (Exception ex) {
            // Any failure loading the tiled background is only logged; the "" + prefix turns a
            // null message into the text "null".
            Logger.info(this, "" + ex.getMessage());
        }

        final FriendsScreenAdapter adapter = new FriendsScreenAdapter(this, uitCursor, getDBHelper(), findViewById(R.id.root_layout));
        itemsList.setAdapter(adapter);
        // A color resource yields a solid drawable, so rows are split by 1-pixel gray lines.
        itemsList.setDivider(getResources().getDrawable(R.color.gray));
        itemsList.setDividerHeight(1);

        findViewById(R.id.add_item_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent getContactIntent = new Intent(AddContactsToConversationActivity.this, AddContactSelectorActivity.class);
                AddContactsToConversationActivity.this.startActivityForResult(getContactIntent, ActivityRequests.GET_CONTACT);
            }
        });
        setTitleText(R.string.contacts);
    }

    private class ListItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            FriendsScreenAdapter adapter = (FriendsScreenAdapter) itemsList.getAdapter();
            // Only view type 0 rows return a result; taps on rows of any other type do nothing.
            int type = adapter.getItemViewType(position);
            switch (type) {
            case 0: {
                Intent userItemIntent = new Intent();
                // The cast relies on FriendsScreenAdapter.getItem returning a UserItemCursor for
                // type 0 rows.
                UserItemCursor uit = (UserItemCursor) adapter.getItem(position);
                long userID = uit.getColId();
                userItemIntent.putExtra("user_id", userID);
                setResult(RESULT_OK, userItemIntent);
                // Finishing delivers user_id with RESULT_OK to the activity that started this one
                // for a result.
                finish();
                break;
            }
            }
        }
    }

    @Override
    protected void handleMessageActivity(Message msg) {}

}
