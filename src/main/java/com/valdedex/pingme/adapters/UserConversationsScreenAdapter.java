/*
 * Builds one list row per message thread, with a composite avatar, a title, the last message, its
 * time, an unread badge, and a bottom shadow on the last row. For each row, getView queries
 * DBHelper for the thread's participants, the thread avatar, the participants' avatars and the
 * unread count, on every call. Avatars are resolved in order: a thread avatar from the cache or a
 * download, then a participant avatar matched from the thread's recent avatar items, then the last
 * participant's own avatar. addUserAvatarImage turns one user into an image on the
 * ConversationImage, keyed by the user's external id.
 */
package com.valdedex.pingme.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valdedex.pingme.PingMeApplication;
import com.valdedex.pingme.R;
import com.valdedex.pingme.cache.CacheManager;
import com.valdedex.pingme.common.AvatarItem;
import com.valdedex.pingme.common.MessageThreadItem;
import com.valdedex.pingme.common.UserItem;
import com.valdedex.pingme.network.utils.ImageDownloader;
import com.valdedex.pingme.ui.views.ConversationImage;
import com.valdedex.pingme.utils.DBHelper;
import com.valdedex.pingme.utils.DateHelper;
import com.valdedex.pingme.utils.FacebookAvatarManager;
import com.valdedex.pingme.utils.SpansUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UserConversationsScreenAdapter extends BaseAdapter {
    LayoutInflater inflater;
    private ArrayList<MessageThreadItem> messageThreads;
    private Context context;
    private DBHelper dbHelper;

    public UserConversationsScreenAdapter(Context context,
                                          ArrayList<MessageThreadItem> messageThreads,
                                          DBHelper dbHelper) {
        this.context = context;
        this.messageThreads = messageThreads;
        this.dbHelper = dbHelper;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        MessageThreadItem tempObj = messageThreads.get(i);
        String currentName;
        View conversationItem = null;
        currentName = tempObj.name;
        // A fresh row is inflated on each call, and the passed view is not reused.
        conversationItem = inflater.inflate(R.layout.conversation_item_layout, null);

        ConversationImage mAvatarImage = ((ConversationImage) conversationItem.findViewById((com.valdedex.pingme.R.id.conversation_image_view)));
        // Clears any images held by the conversation image before the avatars for this thread are
        // added.
        mAvatarImage.removeAll();


        List<UserItem> userItems = dbHelper.getUserItemsWithThreadId(tempObj._id);
        int size = userItems.size();
        // More than one participant switches the image into group mode; zero or one does not.
        if (userItems != null && userItems.size() > 1)
            mAvatarImage.setGroup(true);
        else
            mAvatarImage.setGroup(false);

        AvatarItem avItem = dbHelper.getAvatarItemForMessageThreadId(tempObj._id);
        if (avItem != null) {
            String fileExtAvatarId = avItem.extAvatarId;
            // Avatars are cached under the external avatar id with the suffix "_2x".
            Bitmap bmp = CacheManager.loadBitmap(fileExtAvatarId + "_2x", CacheManager.TYPE.AVATARS);
            if (bmp != null && mAvatarImage != null) {
                // The thread avatar is added under the key -1, apart from the participants'
                // external user ids.
                mAvatarImage.addImage(-1, new BitmapDrawable(PingMeApplication.getApplication().getResources(), bmp));
            } else if (mAvatarImage != null) {
                ImageDownloader downloader = new ImageDownloader();
                // On a cache miss the image is downloaded into the same view, using the thread's
                // external id and the avatar's bucket.
                downloader.download(fileExtAvatarId + "_2x", mAvatarImage, avItem.extBucketId, tempObj.extMessageThreadId, avItem, context, true);
            }
        } else {
            AvatarItem[] userAvatarItems = dbHelper.getLastUserItemAvatarInMessageThread(tempObj._id);
            // Without a thread avatar, the first avatar item whose userItemId matches a
            // participant's _id is used. The inner break stops at the first matching participant,
            // and the outer break stops after the first avatar placed.
            if (userAvatarItems != null && userAvatarItems.length > 0 && userItems.size() > 0) {
                boolean added = false;
                for (AvatarItem avatarItem : userAvatarItems) {
                    for (UserItem userItem : userItems) {
                        if (avatarItem != null && userItem != null && avatarItem.userItemId == userItem._id) {
                            addUserAvatarImage(avatarItem, userItem, mAvatarImage);
                            added = true;
                            break;
                        }
                    }
                    if (added)
                        break;
                }
                if (!added) {
                    // When none of the recent avatar items belongs to a current participant, the
                    // last participant's own avatar is used.
                    fixAvatar(userItems, avItem, mAvatarImage);
                }

            } else if (userItems != null && userItems.size() > 0) {
                fixAvatar(userItems, avItem, mAvatarImage);
            }
        }

        // Untitled threads get a title from their participants. None gives "Just You". One gives
        // that user's visible name, or the main user's name if it is empty. Several give their
        // first names joined by commas, skipping nulls: "Ann", null, "Bob" gives "Ann,Bob".
        if (currentName == null && userItems != null) {
            StringBuilder conversationName = new StringBuilder();
            if (userItems.size() == 0) {
                conversationName.append("Just You");
                currentName = conversationName.toString();
            } else if (userItems.size() == 1) {
                UserItem userItem = userItems.get(0);
                String userName = userItem.getVisibleName();
                if (userName == null || "".equals(userName)) {
                    userName = dbHelper.getCurrentMainUser().getVisibleName();
                }
                currentName = userName;
            } else {
                for (int j = 0, n = userItems.size(); j < n; j++) {
                    UserItem tempObj2 = (userItems.get(j));
                    if (tempObj2.firstName != null) {
                        if (conversationName.length() > 0)
                            conversationName.append(",");
                        conversationName.append(tempObj2.firstName);
                    }
                }
                currentName = conversationName.toString();
            }
        }

        String lastMessageDate = tempObj.lastMessageDate;
        String lastMessageText = tempObj.lastMessageText;
        String formattedDate = lastMessageDate;
        TextView tv = ((TextView) conversationItem.findViewById(com.valdedex.pingme.R.id.conversation_last_text));
        SpansUtil.applySpan(context, currentName, (TextView) conversationItem.findViewById(R.id.conversation_name));
        SpansUtil.applySpan(context, lastMessageText, tv);

        // When the stored date string does not parse, the date view is set to a single space and
        // formattedDate is left unused.
        Date d = DateHelper.getDate(lastMessageDate);
        if (d != null) {
            formattedDate = DateHelper.getFormattedDate(d, DateFormat.getTimeFormat(context), true);
            ((TextView) conversationItem.findViewById(R.id.date_text_view)).setText(formattedDate);
        } else
            ((TextView) conversationItem.findViewById(R.id.date_text_view)).setText(" ");

        // INVISIBLE keeps the badge's layout space when the count is zero, so row alignment stays
        // the same.
        int unreadMessages = dbHelper.getUnreadMesagesCountForMessageThreadId(tempObj._id);
        TextView unreadMessagesBody = ((TextView) conversationItem.findViewById(R.id.unread_badge));
        unreadMessagesBody.setText("" + unreadMessages);
        if (unreadMessages != 0)
            unreadMessagesBody.setVisibility(View.VISIBLE);
        else
            unreadMessagesBody.setVisibility(View.INVISIBLE);


        // The shadow shows only on the final row; every other row hides it with GONE.
        if (i == getCount() - 1) {
            conversationItem.findViewById(R.id.last_element_bottom_shadow).setVisibility(View.VISIBLE);
        } else {
            conversationItem.findViewById(R.id.last_element_bottom_shadow).setVisibility(View.GONE);
        }

        return conversationItem;
    }

    private void fixAvatar(List<UserItem> userItems,  AvatarItem avItem, ConversationImage mAvatarImage) {
        if (userItems != null && userItems.size() > 0) {
            // Uses the last participant in the list returned by the DB, with that user's own
            // avatar item.
            UserItem userItem = userItems.get(userItems.size()-1);
            AvatarItem avatarItem = dbHelper.getAvatarItemForUserId(userItem._id);
            addUserAvatarImage(avatarItem, userItem, mAvatarImage);
        }
    }

    /**
     * Picks one of three outcomes. A cached bitmap is used when the user has an avatar item and
     * doesn't prefer Facebook. A null drawable is added when the avatar exists but isn't cached.
     * Otherwise the Facebook avatar is used when fbId is set. If none applies, no image is added.
     */
    private void addUserAvatarImage(AvatarItem avatarItem, UserItem userItem, ConversationImage mAvatarImage) {
        Bitmap bmp = null;
        if (avatarItem != null && (!userItem.useFbAvatar)) {
            String avatarId = avatarItem.extAvatarId;
            bmp = CacheManager.loadBitmap(avatarId + "_2x", CacheManager.TYPE.AVATARS);
        }
        if (bmp != null) {
            mAvatarImage.addImage(userItem.extUserId, new BitmapDrawable(PingMeApplication.getApplication().getResources(), bmp));
        } else if (avatarItem != null && (userItem == null || !userItem.useFbAvatar)) {
            mAvatarImage.addImage(userItem.extUserId, null);
        } else if (userItem.fbId != null) {
            bmp = FacebookAvatarManager.getInstance().loadAvatar(null, userItem.fbId);
            mAvatarImage.addImage(userItem.extUserId, new BitmapDrawable(PingMeApplication.getApplication().getResources(), bmp));
        }
    }

    /**
     * Adds the main user's cached avatar, or a null drawable when there is no avatar item or no
     * cached bitmap, keyed by the main user's external id.
     */
    private void addCurrentMainUserAvatarImage(ConversationImage mAvatarImage) {
        AvatarItem avatarItem = dbHelper.getAvatarItemForMainUser();
        Bitmap bmp = null;
        if (avatarItem != null) {
            String avatarId = avatarItem.extAvatarId;
            bmp = CacheManager.loadBitmap(avatarId + "_2x", CacheManager.TYPE.AVATARS);
        }
        if (bmp != null) {
            mAvatarImage.addImage(dbHelper.getCurrentMainUser().extUserId, new BitmapDrawable(PingMeApplication.getApplication().getResources(), bmp));
        } else {
            mAvatarImage.addImage(dbHelper.getCurrentMainUser().extUserId, null);
        }
    }

    @Override
    public int getCount() {
        // A null thread list counts as empty; getItem still dereferences it directly.
        return messageThreads == null ? 0 : messageThreads.size();
    }

    @Override
    public Object getItem(int i) {
        return messageThreads.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }
}
