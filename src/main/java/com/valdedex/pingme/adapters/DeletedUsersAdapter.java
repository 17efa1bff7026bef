/*
 * Binds user rows from a DBHelper.UserItemCursor into selectable contact list items that show a
 * formatted name, a status, an avatar and a selection box. bindView builds the name from the first
 * and last name columns. When both are empty it shows the unknown-user label and starts one
 * UserGetAsynkTask per external user id. It then picks an avatar source: the stored AvatarItem
 * through setAvatar, or a Facebook id through FacebookAvatarManager. Selected rows live in the
 * positions map, which updatePositions toggles and bindView reads to show or hide the select_box
 * view.
 */
package com.valdedex.pingme.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdedex.pingme.CommonActivity;
import com.valdedex.pingme.PingMeApplication;
import com.valdedex.pingme.R;
import com.valdedex.pingme.cache.CacheManager;
import com.valdedex.pingme.common.AvatarItem;
import com.valdedex.pingme.common.UserItem;
import com.valdedex.pingme.network.UserGetAsynkTask;
import com.valdedex.pingme.network.utils.ImageDownloader;
import com.valdedex.pingme.utils.DBHelper;
import com.valdedex.pingme.utils.FacebookAvatarManager;
import com.valdedex.pingme.utils.SpansUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DeletedUsersAdapter extends CursorAdapter {
    private LayoutInflater inflater;
    private DBHelper dbHelper = PingMeApplication.getApplication().getDBHelper();
    /**
     * Tasks started for nameless users, keyed by extUserId. Entries are only added, never removed,
     * so each such user is requested at most once while this adapter lives.
     */
    private Map<Integer, UserGetAsynkTask> userGet;

    /**
     * Selected cursor positions, stored as both key and value. A position refers to whatever row
     * sits at that index in the current cursor.
     */
    private Map<Integer, Integer> positions = new HashMap<Integer, Integer>();

    public DeletedUsersAdapter(Context context, Cursor c) {
        super(context, c);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        userGet = new HashMap<Integer, UserGetAsynkTask>();
    }

    @Override
    public void bindView(View convertView, final Context context, Cursor cursor) {
        // Every field read casts the cursor to DBHelper.UserItemCursor. Any exception, such as a
        // failed cast, is printed and leaves the row partly bound.
        try {
            TextView visibleNameTextView = (TextView) convertView.findViewById(R.id.visible_name);
            TextView statusTextView = (TextView) convertView.findViewById(R.id.status_text);
            ImageView imageView = ((ImageView) convertView.findViewById(R.id.photo_image_view));

            String name = ((DBHelper.UserItemCursor) cursor).getColFirstName();
            String firstName = name != null ? name : "";
            String lastName = ((DBHelper.UserItemCursor) cursor).getColLastName();

            // Joins the two parts with a space: "Ann" and "Lee" give "Ann Lee", null and "Lee"
            // give "Lee", and "Ann" with null stays "Ann".
            if (lastName != null) {
                name = name == null ? "" : name + " ";
                name += lastName;
            }
            long itemId = ((DBHelper.UserItemCursor) cursor).getColId();

            AvatarItem avatarItem = null;

            // An id of -1 means no user row, so no avatar is looked up and the Facebook branch
            // below is taken.
            if (itemId != -1) {
                avatarItem = dbHelper.getAvatarItemForUserId(itemId);
            }

            // Nameless users are refreshed from the server
            if (name == null || "".equals(name.trim())) {
                name = context.getResources().getString(R.string.unknown_user);
                firstName = name;
                lastName = null;

                if (context instanceof CommonActivity) {
                    final UserItem userItem = dbHelper.getUserItemWithId(((DBHelper.UserItemCursor) cursor).getColId());

                    // The userGet check stops repeated rebinds of the same row, as when scrolling,
                    // from starting another request.
                    if (userItem != null && !userGet.containsKey(userItem.extUserId)) {
                        UserGetAsynkTask userGetAsynkTask = new UserGetAsynkTask(context, dbHelper);
                        userGet.put(userItem.extUserId, userGetAsynkTask);
                        ArrayList<UserItem> arrayList = new ArrayList<UserItem>();
                        arrayList.add(userItem);
                        userGetAsynkTask.execute(arrayList);
                    }
                }
            }

            // Built from the raw columns, or from the unknown-user label when both are empty:
            // firstName is "" when null, and lastName is passed as is, possibly null.
            SpansUtil.applyVisibleNameSpan(context, firstName, lastName, visibleNameTextView);

            final String status = ((DBHelper.UserItemCursor) cursor).getColStatus();
            SpansUtil.applySpan(context, status, statusTextView);

            ((DBHelper.UserItemCursor) cursor).getColIndexLetter();

            // The placeholder is set before any load, so a recycled view does not keep showing the
            // previous row's picture while the new one loads; the tag records which AvatarItem
            // this view now shows.
            if (context != null) {
                Drawable drawable = context.getResources().getDrawable(R.drawable.avatar);
                imageView.setImageDrawable(drawable);
                imageView.setTag(avatarItem);
            } else {
                imageView.setImageDrawable(null);
            }

            // A stored avatar is used unless getColUseFbAvatar is -1. Otherwise a non-null
            // Facebook id goes to FacebookAvatarManager, and with neither source the placeholder
            // stays.
            if (avatarItem != null && ((DBHelper.UserItemCursor) cursor).getColUseFbAvatar() != -1) {
                setAvatar(context, imageView, avatarItem);
            } else {
                String facebookId = ((DBHelper.UserItemCursor) cursor).getColFBId();

                if (facebookId != null) {
                    FacebookAvatarManager.getInstance().loadAvatar(imageView, facebookId);
                }
            }

            if (positions.containsKey(cursor.getPosition())) {
                convertView.findViewById(R.id.select_box).setVisibility(View.VISIBLE);
            } else {
                convertView.findViewById(R.id.select_box).setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the cached "_2x" bitmap for item.extAvatarId, or starts an ImageDownloader for it when
     * it is not cached and a context exists. The user id sent with the download is the avatar
     * owner's extUserId, or the current main user's when the owner row is missing. A null item or
     * a null extAvatarId leaves the view as it was.
     */
    protected void setAvatar(Context context, ImageView view, AvatarItem item){
        Bitmap bitmap = null;
        String uuid = null;
        long id = -1;

        if (item != null) {
            uuid = item.extAvatarId;
            id = item.userItemId;
        }

        UserItem user = null;

        if(id != -1) {
            user = dbHelper.getUserItemWithId(id);
        }

        long userId = -1;

        if (user != null) {
            userId = user.extUserId;
        } else {
            userId = dbHelper.getCurrentMainUser().extUserId;
        }

        if(uuid != null){
            bitmap = CacheManager.loadBitmap(uuid+"_2x", CacheManager.TYPE.AVATARS);

            if(bitmap != null){
                view.setImageBitmap(bitmap);
            } else if (context != null) {
                ImageDownloader downloader = new ImageDownloader();
                downloader.download(uuid + "_2x", view, item.extBucketId, String.valueOf(userId), item, context, true);
            }
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated with no parent, so the layout's root layout parameters are not applied.
        return inflater.inflate(R.layout.contact_item_layout_selectable, null);
    }

    /**
     * Returns the live map, not a copy; changes made through it show on the next bind.
     */
    public Map<Integer, Integer> getPositions() {
        return positions;
    }

    /**
     * Toggles the position: calling it twice with 3 first adds 3, then removes it.
     * notifyDataSetChanged makes the list rebind so select_box visibility follows the map.
     */
    public void updatePositions(int position) {
        if (positions.containsKey(position)) {
            positions.remove(position);
        } else {
            positions.put(position, position);
        }
        
        notifyDataSetChanged();
    }
}
