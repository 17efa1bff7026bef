/*
 * Backs a contacts list with a database cursor of users and draws each row's name, status,
 * alphabetical index header and avatar. getView reads the cursor row at the requested position.
 * When a user has no name it shows a placeholder and starts a one-off background fetch for that
 * user; avatars come from the on-disk cache or from a downloader. Tapping an avatar opens a
 * centred popup with the full-size image, and backPressed lets the host close it. The nested
 * filter swaps in a search cursor, closing the old one. getItem, getView and the filter all move
 * the one shared cursor position.
 */
package com.valdedex.pingme.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valdedex.pingme.CommonActivity;
import com.valdedex.pingme.R;
import com.valdedex.pingme.cache.CacheManager;
import com.valdedex.pingme.common.AvatarItem;
import com.valdedex.pingme.common.UserItem;
import com.valdedex.pingme.network.UserGetAsynkTask;
import com.valdedex.pingme.network.utils.ImageDownloader;
import com.valdedex.pingme.utils.DBHelper;
import com.valdedex.pingme.utils.SpansUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContactsScreenAdapter2 extends BaseAdapter implements ListAdapter, Filterable {

    /**
     * Held weakly so the adapter does not keep the activity alive.
     */
    private WeakReference<Context> contextRef;
    /**
     * getView casts this to DBHelper.UserItemCursor. The filter replaces it and closes the
     * previous cursor.
     */
    private Cursor userCursor;

    // for avoiding multiple request
    private HashMap<Integer, AsyncTask> userGet = new HashMap<Integer, AsyncTask>();

    private DBHelper dbHelper;
    /**
     * View the avatar popup is centred on and sized from.
     */
    private View root;

    /**
     * Only the most recent popup is tracked; opening another dismisses this one first.
     */
    private PopupWindow popupWindow;

    private ContactsFilter filter = new ContactsFilter();

    public ContactsScreenAdapter2(Context context, Cursor cursor, DBHelper dbHelper, View root) {
        this.contextRef = new WeakReference<Context>(context);
        this.userCursor = cursor;
        this.dbHelper = dbHelper;
        this.root = root;
    }

    @Override
    public int getViewTypeCount() {
        // Every row uses one layout, so any recycled view can serve any position.
        return 1;
    }

    @Override
    public int getCount() {
        return userCursor.getCount();
    }

    @Override
    public Object getItem(int position) {
        // Returns the shared cursor itself, positioned at the row, so any later move changes what
        // the caller reads.
        userCursor.moveToPosition(position);
        return userCursor;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when the filter swaps the cursor.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        try {
            ViewHolder viewHolder;

            // Inflates only when there is no recycled view. The ViewHolder in the tag saves
            // repeated findViewById calls on reuse.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) contextRef.get()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                viewHolder = new ViewHolder();
                convertView = vi.inflate(R.layout.contact_item_layout2, null);
                viewHolder.name = (TextView) convertView.findViewById(R.id.visible_name);
                viewHolder.status = (TextView) convertView.findViewById(R.id.status_text);
                viewHolder.letter = (TextView) convertView.findViewById(R.id.search_letter);
                viewHolder.avatar = (ImageView) convertView.findViewById(R.id.photo_image_view);
                viewHolder.shadow = (ImageView) convertView.findViewById(R.id.top_shadow);
                viewHolder.view = convertView.findViewById(R.id.bottom_line);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // A cursor of any other type throws here, and the catch below returns the view
            // unbound.
            DBHelper.UserItemCursor itemCursor = (DBHelper.UserItemCursor) userCursor;

            String visibleName = null;
            // Move cursor to the requested row
            if (userCursor.moveToPosition(position)) {
                // Builds "first last". For example, a null first name and "Smith" gives " Smith",
                // and both null gives "". If the move fails the name stays null.
                visibleName = itemCursor.getColFirstName();

                if (visibleName == null) {
                    visibleName = "";
                }

                String lastName = itemCursor.getColLastName();
                if (lastName != null) {
                    visibleName += " ";
                    visibleName += lastName;
                }
            }

            AvatarItem avatarItem = null;
            // -1 means no user row, which skips the avatar lookup.
            long id = itemCursor.getColId();
            if (id != -1) {
                avatarItem = dbHelper.getAvatarItemForUserId(id);
            }

            // A name that trims to empty shows the unknown-user text and asks the server for the
            // user.
            if (visibleName == null || "".equals(visibleName.trim())) {
                visibleName = contextRef.get().getResources().getString(R.string.unknown_user);

                if (contextRef != null && contextRef.get() instanceof CommonActivity) {
                    CommonActivity localActivity = (CommonActivity) contextRef.get();
                    UserItem localItem = localActivity.getDBHelper().getUserItemWithId(itemCursor.getColId());

                    if (localItem != null) {
                        // Keyed by external user id. Entries are not removed here, so each user is
                        // fetched at most once per adapter.
                        if (!userGet.containsKey(localItem.extUserId)) {
                            UserGetAsynkTask asynkTask = new UserGetAsynkTask(contextRef.get(),
                                    ((CommonActivity) contextRef.get()).getDBHelper());
                            userGet.put(localItem.extUserId, asynkTask);

                            List<UserItem> itemList = new ArrayList<UserItem>();
                            itemList.add(localItem);
                            // Runs in the background with a one-element list.
                            asynkTask.execute(itemList);
                        }
                    }
                }
            }

            SpansUtil.applySpan(contextRef.get(), visibleName, viewHolder.name);

            String status = itemCursor.getColStatus();
            SpansUtil.applySpan(contextRef.get(), status, viewHolder.status);
            String newIterationLetter = itemCursor.getColIndexLetter();

            // At position 0 the move to -1 fails, so prevLetter stays "" and the first row shows
            // its header unless its letter is "".
            String prevLetter = "";
            if (userCursor.moveToPosition(position - 1)) {
                prevLetter = itemCursor.getColIndexLetter();
            }
            // Returns to this row so that isLast below checks the right row.
            userCursor.moveToPosition(position);

            // prevLetter is the index letter of the row above. The header and shadow show only
            // when the letter changes from that row.
            if (prevLetter != null && prevLetter.equals(newIterationLetter)) {
                viewHolder.letter.setVisibility(View.INVISIBLE);
                viewHolder.shadow.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.letter.setVisibility(View.VISIBLE);
                viewHolder.shadow.setVisibility(View.VISIBLE);
                viewHolder.letter.setText(newIterationLetter);
            }

            if (contextRef != null && contextRef.get() != null) {
                Drawable drawable = contextRef.get().getResources()
                        .getDrawable(R.drawable.avatar);
                // Resets to the default image because a recycled view may still show another row's
                // avatar; setAvatar below replaces it.
                viewHolder.avatar.setImageDrawable(drawable);
                // The click handler reads the avatar from this tag; a null tag opens no popup.
                viewHolder.avatar.setTag(avatarItem);

                viewHolder.avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AvatarItem av = (AvatarItem) v.getTag();
                        if (av != null && contextRef != null && contextRef.get() != null) {
                            RelativeLayout rl = new RelativeLayout(contextRef.get());
                            ImageView iv = new ImageView(contextRef.get());

                            Drawable drawable = contextRef.get().getResources()
                                    .getDrawable(R.drawable.avatar);
                            iv.setImageDrawable(drawable);
                            // The popup starts with the default image until the full-size one
                            // loads.
                            setAvatarOriginal(iv, (AvatarItem) v.getTag());

                            // a popup still showing is closed before the new one
                            backPressed();
                            popupWindow = new PopupWindow(iv);
                            // A square 20 px smaller than the root's shorter side; for example, a
                            // 1080x1920 root gives 1060x1060.
                            int min = Math.min(root.getWidth(), root.getHeight());
                            popupWindow.setHeight(min - 20);
                            popupWindow.setWidth(min - 20);
                            popupWindow
                                    .showAtLocation(root, Gravity.CENTER, 0, 0);
                            popupWindow.setTouchable(true);
                            popupWindow.setOutsideTouchable(false);

                            iv.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Tapping the enlarged image closes the popup.
                                    popupWindow.dismiss();
                                }
                            });
                        }
                    }
                });
            } else {
                viewHolder.avatar.setImageDrawable(null);
            }

            if (avatarItem != null) {
                setAvatar(viewHolder.avatar, avatarItem);
            }

            // Only the last row shows the bottom line.
            if (userCursor.isLast()) {
                viewHolder.view.setVisibility(View.VISIBLE);
            } else {
                viewHolder.view.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // Any failure is only logged, and the view is returned possibly half-bound.
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * Returns true when it closed a popup, so the caller can treat the back press as handled.
     */
    public boolean backPressed() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            return true;
        }

        return false;
    }

    @Override
    public void notifyDataSetChanged() {
        // Requeries before notifying so that the count and rows match the database.
        userCursor.requery();
        super.notifyDataSetChanged();
    }

    /**
     * Shows the "_2x" avatar from the cache, or else starts a download into iv. The owner id sent
     * is the avatar's user's external id, or the current main user's when that user is not found.
     * A null avatar id leaves the image unchanged.
     */
    protected void setAvatar(ImageView iv, AvatarItem avatarItem) {
        UserItem item = null;
        String avatarId = null;

        long uId = -1;

        if (avatarItem != null) {
            avatarId = avatarItem.extAvatarId;
            uId = avatarItem.userItemId;
        }

        if (uId != -1) {
            item = dbHelper.getUserItemWithId(uId);

        }

        long uniqId = -1;

        if (item != null) {
            uniqId = item.extUserId;
        } else {
            uniqId = dbHelper.getCurrentMainUser().extUserId;
        }

        if (avatarId != null) {
            CacheManager cacheManager = new CacheManager();
            Bitmap bitmap = cacheManager.loadBitmap(avatarId + "_2x",
                    CacheManager.TYPE.AVATARS);
            if (bitmap != null) {
                iv.setImageBitmap(bitmap);
            } else {
                if (contextRef != null && contextRef.get() != null) {
                    ImageDownloader d = new ImageDownloader();
                    d.download(avatarId + "_2x", iv, avatarItem.extBucketId,
                            String.valueOf(uniqId), avatarItem, contextRef.get(), true);
                }
            }
        }
    }

    /**
     * Like setAvatar but for the "_full" image. While it downloads, a cached "_2x" copy, if any,
     * fills the view meanwhile.
     */
    protected void setAvatarOriginal(ImageView iv, AvatarItem avatarItem) {
        UserItem item = null;
        String avatarId = null;

        long uId = -1;

        if (avatarItem != null) {
            avatarId = avatarItem.extAvatarId;
            uId = avatarItem.userItemId;
        }

        if (uId != -1) {
            item = dbHelper.getUserItemWithId(uId);

        }

        long uniqId = -1;

        if (item != null) {
            uniqId = item.extUserId;
        } else {
            uniqId = dbHelper.getCurrentMainUser().extUserId;
        }

        if (avatarId != null) {
            CacheManager cacheManager = new CacheManager();
            Bitmap bitmap = cacheManager.loadBitmap(avatarId + "_full",
                    CacheManager.TYPE.AVATARS);
            if (bitmap != null) {
                iv.setImageBitmap(bitmap);
            } else {
                Bitmap b = new CacheManager().loadBitmap(avatarId + "_2x",
                        CacheManager.TYPE.AVATARS);
                if (b != null) {
                    iv.setImageBitmap(b);
                }

                if (contextRef != null && contextRef.get() != null) {
                    ImageDownloader d = new ImageDownloader();
                    d.download(avatarId + "_full", iv, avatarItem.extBucketId,
                            String.valueOf(uniqId), avatarItem, contextRef.get(), false);
                }
            }
        }
    }

    /**
     * Holds the row's child views, looked up once and kept in the row's tag.
     */
    public class ViewHolder {
        public TextView name;
        public TextView status;
        public ImageView avatar;
        public TextView letter;
        public ImageView shadow;
        /**
         * The bottom divider line shown only under the last row.
         */
        public View view;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    public class ContactsFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            Cursor cursor;
            if (charSequence == null) {
                charSequence = "";
            }

            if (charSequence.equals("")) {
                cursor = (DBHelper.UserItemCursor) dbHelper.getVisibleUsersCursor();
            } else {
                cursor = dbHelper.getVisibleUserItemsWithLike((String) charSequence);
            }
            FilterResults filterResults = null;

            if (cursor != null) {
                filterResults = new FilterResults();
                // The count is only a marker; publishResults reads only values.
                filterResults.count = 1;
                filterResults.values = cursor;
            }

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Runs on the UI thread. A new cursor replaces the current one, which is closed first,
            // and the list is requeried and redrawn.
            if (filterResults.values != null) {
                userCursor.close();
                userCursor = (Cursor) filterResults.values;
                notifyDataSetChanged();
            }
        }
    }
}
