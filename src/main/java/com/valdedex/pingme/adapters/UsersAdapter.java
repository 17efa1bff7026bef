/*
 * Lists a conversation's members, with the main user first when one is given, followed by the
 * other users. Position 0 maps to the main user and later positions shift down by one into
 * userItems. getView fills a recycled row holder with a name, a status with spans applied, and an
 * avatar. The avatar comes from the cache or a download, from Facebook, or from a default
 * drawable. When a user's visible name is blank, a one-off background fetch is started for that
 * user and tracked in userGet.
 */
package com.valdedex.pingme.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdedex.pingme.PingMeApplication;
import com.valdedex.pingme.R;
import com.valdedex.pingme.cache.CacheManager;
import com.valdedex.pingme.common.AvatarItem;
import com.valdedex.pingme.common.MainUserItem;
import com.valdedex.pingme.common.UserItem;
import com.valdedex.pingme.network.UserGetAsynkTask;
import com.valdedex.pingme.network.utils.CustomAsyncTask;
import com.valdedex.pingme.network.utils.ImageDownloader;
import com.valdedex.pingme.utils.DBHelper;
import com.valdedex.pingme.utils.FacebookAvatarManager;
import com.valdedex.pingme.utils.SpansUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UsersAdapter extends BaseAdapter {

    private List<UserItem> userItems;
    private MainUserItem mainUserItem;
    private Context context;

    /**
     * Applied only when a row is first inflated, so setBackgroundColor changes rows created after
     * the call.
     */
    private int backgroundColor = Color.TRANSPARENT;
    /**
     * Default avatar, shown when a user has neither a usable stored avatar nor a Facebook id.
     */
    private Drawable drawable;
    private DBHelper dbHelper;
    /**
     * Maps external user ids to the fetch task started for them, so each user gets at most one
     * fetch per adapter instance.
     */
    private HashMap<Integer, CustomAsyncTask> userGet = new HashMap<Integer, CustomAsyncTask>();

    public UsersAdapter(Context context, MainUserItem mainUserItem, List<UserItem> userItems, DBHelper dbHelper) {
        this.context = context;
        this.mainUserItem = mainUserItem;
        this.userItems = userItems;
        this.dbHelper = dbHelper;
        drawable = context.getResources().getDrawable(R.drawable.avatar);
    }

    @Override
    public int getCount() {
        // One extra slot for the main user, if present. For example, a main user plus 3 users
        // gives 4.
        return (mainUserItem != null ? 1 : 0) + (userItems != null ? userItems.size() : 0);
    }

    @Override
    public Object getItem(int pos) {
        // With a main user, position 2 maps to userItems.get(1); without one, it maps to
        // userItems.get(2).
        return mainUserItem != null && pos == 0 ? mainUserItem : (userItems != null ? userItems.get(pos - (mainUserItem != null ? 1 : 0)) : null);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        if (convertView == null) {
            // With no context nothing is inflated, holder stays null and the method returns null.
            if (context != null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.conversation_user_layout, parent, false);
                convertView.setBackgroundColor(backgroundColor);
                holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.conversation_user_name);
                holder.numberView = (TextView) convertView.findViewById(R.id.conversation_user_status);
                holder.imageView = (ImageView) convertView.findViewById(R.id.photo_image_view);
                convertView.setTag(holder);
            }
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (holder != null) {
            if (getItem(position) instanceof MainUserItem) {
                // The Facebook preference is read from the main user stored in the DB, not from
                // the item passed to the constructor.
                MainUserItem currentMainUser = dbHelper.getCurrentMainUser();
                holder.nameView.setText(((MainUserItem)getItem(position)).getVisibleName());
                SpansUtil.applySpan(context, ((MainUserItem) getItem(position)).getStatusText(), holder.numberView);
                AvatarItem avatarItem = dbHelper.getAvatarItemForMainUser();
                if (avatarItem != null && !currentMainUser.useFbAvatar) {
                    setAvatar(holder.imageView, avatarItem);
                } else {
                    String fbId = FacebookAvatarManager.getInstance().getFbId();
                    if (fbId != null) {
                        FacebookAvatarManager.getInstance().loadAvatar(holder.imageView, fbId);
                    } else {
                        holder.imageView.setImageDrawable(drawable);
                    }
                }
                // The trailing arrow is hidden on the main user's row and shown on every other
                // user's row.
                convertView.findViewById(R.id.next_image_view).setVisibility(View.GONE);
            } else if (getItem(position) instanceof UserItem) {



                UserItem userItem1 = (UserItem) getItem(position);
                String visibleName = "";
                if(userItem1 != null)
                    visibleName = userItem1.getVisibleName();
                holder.nameView.setText(visibleName);
                // Because && binds tighter than ||, this means a null name, or a blank name on a
                // non-null item. The user is reloaded from the DB by _id and fetched in the
                // background unless a task for that external id already exists.
                if (visibleName == null || ("".equals(visibleName.trim())) && userItem1 != null) {
                    UserItem userItem = PingMeApplication.getApplication().getDBHelper().getUserItemWithId(userItem1._id);
                    if (userItem != null &&!userGet.containsKey(userItem.extUserId)) {
                        UserGetAsynkTask usersGetTask = new UserGetAsynkTask(context, PingMeApplication.getApplication().getDBHelper());
                        userGet.put(userItem.extUserId, usersGetTask);
                        ArrayList<UserItem> listOfUser = new ArrayList<UserItem>();
                        listOfUser.add(userItem);
                        usersGetTask.execute(listOfUser);
                    }
                }
                SpansUtil.applySpan(context, ((UserItem) getItem(position)).status, holder.numberView);
                UserItem userItem = (UserItem) getItem(position);
                if (userItem != null) {
                    AvatarItem avatarItem = dbHelper.getAvatarItemForUserId(userItem._id);


                    // A stored avatar is used unless the user prefers Facebook. Then a Facebook
                    // avatar is used if fbId is set; otherwise the default drawable is shown.
                    if (avatarItem != null && !userItem.useFbAvatar) {
                        setAvatar(holder.imageView, avatarItem);
                    } else if (userItem.fbId != null) {
                        FacebookAvatarManager.getInstance().loadAvatar(holder.imageView, userItem.fbId);
                    } else {
                        holder.imageView.setImageDrawable(drawable);
                    }
                }
                convertView.findViewById(R.id.next_image_view).setVisibility(View.VISIBLE);
            }
        }
        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    private static class ViewHolder {
        TextView nameView;
        TextView numberView;
        ImageView imageView;
    }

    /**
     * Resolves the owner's external id from the avatar's userItemId. If no user row is found, it
     * falls back to the main user's id. It then shows the cached "_2x" bitmap, or starts a
     * 60-pixel download into the view when the bitmap is not cached.
     */
    protected void setAvatar(ImageView imageView, AvatarItem avatar) {
        String fileExtAvatarId = null;
        long userId = -1;
        if (avatar != null) {
            fileExtAvatarId = avatar.extAvatarId;
            userId = avatar.userItemId;
        }
        UserItem item = null;
        if (userId != -1)
            item = dbHelper.getUserItemWithId(userId);
        long userExtId;
        if (item != null)
            userExtId = item.extUserId;
        else
            userExtId = dbHelper.getCurrentMainUser().extUserId; //Main User
        if (fileExtAvatarId != null) {
            Bitmap bmp = CacheManager.loadBitmap(fileExtAvatarId + "_2x", CacheManager.TYPE.AVATARS);
            if (bmp != null) {
                imageView.setImageBitmap(bmp);
            } else if (fileExtAvatarId != null) {
                ImageDownloader downloader = new ImageDownloader();
                downloader.setSize(60);
                downloader.download(fileExtAvatarId + "_2x", imageView, avatar.extBucketId, String.valueOf(userExtId), avatar, context, true);
            }
        }
    }
}
