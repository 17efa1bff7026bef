/*
 * Lists contacts that the database marks as deleted and lets the user select some of them and
 * restore them. Each time the screen resumes, `fillData` runs a fresh query, binds it to the list
 * and wires the restore button. Item clicks update the selection kept by the adapter and enable or
 * disable the button to match. A restore re-reads the deleted rows, clears the deleted flag on
 * each selected one, saves it and calls `fillData` again.
 */
package com.valdedex.pingme;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valdedex.pingme.adapters.DeletedUsersAdapter;
import com.valdedex.pingme.common.UserItem;
import com.valdedex.pingme.utils.DBHelper;
import com.valdedex.pingme.utils.Logger;

public class RestoreContactsActivity extends CommonActivity implements AdapterView.OnItemClickListener {

    private Button restoreButton;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.restore_users_layout);
        setTitleText(R.string.restore_contacts);
    }

    @Override
    protected void handleMessageActivity(final Message msg) {
    }

    /**
     * Sets the tiled background pattern; a failure is only logged so the list still loads. Then
     * `fillData` rebuilds the list from the database on every resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            Bitmap bitmap;
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_white_pattern);
            BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
            drawable.setDither(true);
            drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            findViewById(R.id.root_layout).setBackgroundDrawable(drawable);
        } catch (Exception e) {
            Logger.error(this, "Background error");
        }
        fillData();
    }

    /**
     * Runs a new query and a new adapter on each call. `startManagingCursor` ties the cursor to
     * the activity's lifecycle. The empty-text view replaces the list when the query returns null
     * or no rows.
     */
    private void fillData() {
        final ListView list = (ListView) findViewById(R.id.items_list);
        list.setDividerHeight(0);
        list.setDivider(null);
        list.setOnItemClickListener(this);
        TextView textView = (TextView) findViewById(R.id.empty_text);
        DBHelper.UserItemCursor cursor = getDBHelper().getDeletedUserItems();
        DeletedUsersAdapter adapter = null;
        if (cursor != null) {
            startManagingCursor(cursor);
            adapter = new DeletedUsersAdapter(this, cursor);
            list.setAdapter(adapter);
            if (cursor.getCount() > 0) {
                textView.setVisibility(View.GONE);
                list.setVisibility(View.VISIBLE);
            } else {
                textView.setVisibility(View.VISIBLE);
                list.setVisibility(View.INVISIBLE);
            }
        } else {
            list.setVisibility(View.INVISIBLE);
            textView.setVisibility(View.VISIBLE);
        }
        restoreButton = (Button) findViewById(R.id.restore_button);
        // The restore listener is attached only when there are deleted rows to restore.
        if (cursor != null && cursor.getCount() > 0) {
            restoreButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    DeletedUsersAdapter adapter = (DeletedUsersAdapter) list.getAdapter();
                    if (adapter != null) {
                        // A fresh cursor is queried so the adapter's selected positions index the
                        // current rows. Positions at or beyond its count are skipped. For example,
                        // with 3 rows a selected position 3 is ignored.
                        DBHelper.UserItemCursor userCursor = getDBHelper().getDeletedUserItems();
                        if (userCursor != null && userCursor.getCount() > 0) {
                            try {
                                for (int pos : adapter.getPositions().keySet()) {
                                    if (userCursor.getCount() > pos) {
                                        userCursor.moveToPosition(pos);
                                        // The full record is loaded by the row's id, then changed
                                        // and saved.
                                        UserItem user = getDBHelper().getUserItemWithId(userCursor.getColId());
                                        if (user != null) {
                                            user.deleted = false;
                                            user.visible = true;
                                            user.insertOrUpdate();
                                        }
                                    }
                                }
                            } finally {
                                // The restore cursor is closed even if an update throws, since it
                                // is not managed by the activity.
                                userCursor.close();
                            }
                        } else if (userCursor != null) {
                            userCursor.close();
                        }
                        // Reloads with a new query and adapter so the list shows the updated rows.
                        fillData();
                    }
                }
            });
        }
        // The button is disabled only when an adapter exists and nothing is selected; in every
        // other case it stays enabled.
        if (adapter != null && adapter.getPositions().isEmpty()) {
            restoreButton.setEnabled(false);
        } else {
            restoreButton.setEnabled(true);
        }
    }

    @Override
    public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
        ImageView selectBox = (ImageView) view.findViewById(R.id.select_box);
        DeletedUsersAdapter adapter = (DeletedUsersAdapter) adapterView.getAdapter();
        adapter.updatePositions(position);
        if (adapter.getPositions().isEmpty()) {
            restoreButton.setEnabled(false);
        } else {
            restoreButton.setEnabled(true);
        }
    }
}
