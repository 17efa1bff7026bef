/*
 * Lists the users a new conversation can be started with. The rows list maps each visible list
 * position to a cursor row, and mapRows rebuilds it whenever the cursor or the chosen set changes;
 * setUsersInThread and setLikeString both remap and then notify the list. The adapter owns its
 * cursor: setLikeString closes the old one before replacing it, and closeCursor closes the current
 * one. getView moves the cursor as it binds, so a cursor returned by getItem keeps its position
 * only until the next row is drawn.
 */
package com.valdedex.pingme.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdedex.pingme.R;
import com.valdedex.pingme.cache.CacheManager;
import com.valdedex.pingme.common.AvatarItem;
import com.valdedex.pingme.common.UserItem;
import com.valdedex.pingme.network.utils.ImageDownloader;
import com.valdedex.pingme.utils.DBHelper;
import com.valdedex.pingme.utils.FacebookAvatarManager;
import com.valdedex.pingme.utils.SpansUtil;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The friends a new conversation can be made with: the visible users matching the search text,
 * less those already chosen. getMapIndex turns a list position into the cursor row it shows, and
 * getItem(row) returns the cursor moved to that row.
 */
public class CreateConversationAdapter extends BaseAdapter {
    private Context context;
    private DBHelper dbHelper;
    private DBHelper.UserItemCursor cursor;
    /**
     * Local ids of users already in the conversation; mapRows leaves their rows out.
     */
    private HashSet<Long> chosenIds = new HashSet<Long>();
    /** Cursor row of each list position. */
    private ArrayList<Integer> rows = new ArrayList<Integer>();

    public CreateConversationAdapter(Context context, DBHelper dbHelper, Cursor cursor) {
        this.context = context;
        this.dbHelper = dbHelper;
        this.cursor = (DBHelper.UserItemCursor) cursor;
        mapRows();
    }

    private void mapRows() {
        rows.clear();
        // Walks rows until moveToPosition fails; a null cursor leaves the list empty. Example:
        // four rows with row 1 chosen gives rows [0, 2, 3], so position 1 shows row 2.
        for (int i = 0; cursor != null && cursor.moveToPosition(i); i++) {
            if (!chosenIds.contains(cursor.getColId())) {
                rows.add(i);
            }
        }
    }

    public int getMapIndex(int position) {
        // A position outside 0..getCount()-1 makes ArrayList.get throw.
        return rows.get(position);
    }

    public void setUsersInThread(ArrayList<UserItem> users) {
        // Replaces the chosen set rather than adding to it.
        chosenIds.clear();
        for (UserItem user : users) {
            chosenIds.add(user._id);
        }
        mapRows();
        notifyDataSetChanged();
    }

    public void setLikeString(String like) {
        // Closes the cursor it replaces, including the one passed to the constructor.
        if (cursor != null) {
            cursor.close();
        }
        // Blank text lists every visible user; otherwise the trimmed text filters by name.
        if (like == null || like.trim().length() == 0) {
            cursor = (DBHelper.UserItemCursor) dbHelper.getVisibleUsersCursor();
        } else {
            cursor = dbHelper.getVisibleUserItemsWithLike(like.trim());
        }
        mapRows();
        notifyDataSetChanged();
    }

    /** Closes the cursor shown now; setLikeString replaces the one given to the constructor. */
    public void closeCursor() {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    /**
     * Takes a cursor row (see getMapIndex).
     */
    @Override
    public Object getItem(int row) {
        return cursor.moveToPosition(row) ? cursor : null;
    }

    @Override
    public long getItemId(int position) {
        // The id is the list position, not a user id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.contact_item_layout2, parent, false);
        }
        // The cursor must sit on this position's row before any column is read.
        cursor.moveToPosition(getMapIndex(position));
        SpansUtil.applyVisibleNameSpan(context, cursor.getColFirstName(), cursor.getColLastName(),
                (TextView) convertView.findViewById(R.id.visible_name));
        SpansUtil.applySpan(context, cursor.getColStatus(), (TextView) convertView.findViewById(R.id.status_text));

        // The index letter shows on the first row of its group.
        String letter = cursor.getColIndexLetter();
        // The letter is compared with the previous list position, not the previous cursor row, so
        // hidden rows don't break groups. Letters A, A, B show the letter on positions 0 and 2.
        boolean first = position == 0 || letter == null;
        if (!first) {
            cursor.moveToPosition(getMapIndex(position - 1));
            first = !letter.equals(cursor.getColIndexLetter());
            // Moves back because the avatar lookup below reads the current row again.
            cursor.moveToPosition(getMapIndex(position));
        }
        TextView letterView = (TextView) convertView.findViewById(R.id.search_letter);
        letterView.setText(letter);
        letterView.setVisibility(first && letter != null ? View.VISIBLE : View.INVISIBLE);
        convertView.findViewById(R.id.top_shadow).setVisibility(first && letter != null ? View.VISIBLE : View.INVISIBLE);
        // Only the last list position draws the bottom line.
        convertView.findViewById(R.id.bottom_line).setVisibility(position == getCount() - 1 ? View.VISIBLE : View.GONE);

        ImageView avatarView = (ImageView) convertView.findViewById(R.id.photo_image_view);
        // Reset to the placeholder so a recycled view never keeps another user's picture while the
        // real one loads.
        avatarView.setImageResource(R.drawable.avatar);
        AvatarItem avatar = dbHelper.getAvatarItemForUserId(cursor.getColId());
        // A custom avatar needs an external id and a use-Facebook flag other than 1; otherwise the
        // Facebook picture is tried.
        if (avatar != null && avatar.extAvatarId != null && cursor.getColUseFbAvatar() != 1) {
            Bitmap bmp = CacheManager.loadBitmap(avatar.extAvatarId + "_2x", CacheManager.TYPE.AVATARS);
            if (bmp != null) {
                avatarView.setImageBitmap(bmp);
            } else {
                new ImageDownloader().download(avatar.extAvatarId + "_2x", avatarView, avatar.extBucketId,
                        String.valueOf(cursor.getColExtUserId()), avatar, context, true);
            }
        } else if (cursor.getColFBId() != null) {
            FacebookAvatarManager.getInstance().loadAvatar(avatarView, cursor.getColFBId());
        }
        return convertView;
    }
}
