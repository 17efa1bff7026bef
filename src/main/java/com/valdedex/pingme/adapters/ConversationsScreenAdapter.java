/*
 * Shows one row per message thread. bindView casts every cursor to DBHelper.MessageThreadCursor,
 * so both the cursor given to the constructor and the ones runQueryOnBackgroundThread returns must
 * be of that type. Each bind makes several dbHelper queries for members, avatars and the unread
 * count on the thread that binds. Avatar pictures come from CacheManager first and fall back to
 * ImageDownloader or FacebookAvatarManager.
 */
package com.valdedex.pingme.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.valdedex.pingme.R;
import com.valdedex.pingme.cache.CacheManager;
import com.valdedex.pingme.common.AvatarItem;
import com.valdedex.pingme.common.UserItem;
import com.valdedex.pingme.network.utils.ImageDownloader;
import com.valdedex.pingme.ui.views.ConversationImage;
import com.valdedex.pingme.utils.DBHelper;
import com.valdedex.pingme.utils.DateHelper;
import com.valdedex.pingme.utils.FacebookAvatarManager;
import com.valdedex.pingme.utils.SpansUtil;

import java.util.Date;
import java.util.List;

/**
 * The conversations tab: one row per thread of the conversations loader's cursor, drawn as
 * UserConversationsScreenAdapter draws its rows. getItem returns the cursor moved to the row. The
 * filter runs the loader's queries: the thread name containing the text, or all threads with
 * messages for a blank one.
 */
public class ConversationsScreenAdapter extends CursorAdapter {
    /**
     * Source of the filter queries and of every per-row lookup in bindView.
     */
    private DBHelper dbHelper;

    public ConversationsScreenAdapter(Context context, Cursor c, boolean autoRequery, DBHelper dbHelper) {
        super(context, c, autoRequery);
        this.dbHelper = dbHelper;
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        // Null, empty and whitespace-only text all give the unfiltered list; any other text is
        // passed on untrimmed.
        if (constraint == null || constraint.toString().trim().length() == 0) {
            return dbHelper.getMessageThreadsWithMessages();
        }
        return dbHelper.getMessageThreadsWithLike(constraint.toString());
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.conversation_item_layout, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        DBHelper.MessageThreadCursor thread = (DBHelper.MessageThreadCursor) cursor;
        long threadId = thread.getColId();
        // Read here so the bottom shadow below can mark the final row.
        boolean last = thread.isLast();

        ConversationImage avatarImage = (ConversationImage) view.findViewById(R.id.conversation_image_view);
        // Rows are recycled, so images left from the previous thread shown in this view are
        // cleared first.
        avatarImage.removeAll();
        List<UserItem> userItems = dbHelper.getUserItemsWithThreadId(threadId);
        avatarImage.setGroup(userItems.size() > 1);

        // The thread's own avatar first; else the latest avatar of a member; else the last member.
        AvatarItem threadAvatar = dbHelper.getAvatarItemForMessageThreadId(threadId);
        if (threadAvatar != null) {
            // Looks in the avatar cache under the same key the download below is requested with.
            Bitmap bmp = CacheManager.loadBitmap(threadAvatar.extAvatarId + "_2x", CacheManager.TYPE.AVATARS);
            if (bmp != null) {
                // The thread avatar is added under id -1, apart from any user's external id.
                avatarImage.addImage(-1, new BitmapDrawable(context.getResources(), bmp));
            } else {
                // Not cached: the downloader is given the view, the thread's external id and the
                // avatar item so it can fill the view itself.
                new ImageDownloader().download(threadAvatar.extAvatarId + "_2x", avatarImage, threadAvatar.extBucketId,
                        thread.getColExtMessagetThreadId(), threadAvatar, context, true);
            }
        } else if (userItems.size() > 0) {
            // The member shown defaults to the last one in the list if none of these avatars
            // belongs to a member.
            AvatarItem[] avatars = dbHelper.getLastUserItemAvatarInMessageThread(threadId);
            UserItem member = userItems.get(userItems.size() - 1);
            AvatarItem memberAvatar = null;
            // Avatars are checked in array order and the first that belongs to a member wins; null
            // entries are skipped. Example: avatars for users 7 then 3, members 3 and 7: user 7 is
            // picked because index 0 is checked first.
            for (int i = 0; avatars != null && i < avatars.length && memberAvatar == null; i++) {
                for (UserItem userItem : userItems) {
                    if (avatars[i] != null && avatars[i].userItemId == userItem._id) {
                        member = userItem;
                        memberAvatar = avatars[i];
                        break;
                    }
                }
            }
            // No matching avatar: the chosen member's own avatar is looked up; it may still be
            // null, which addUserAvatarImage handles.
            if (memberAvatar == null) {
                memberAvatar = dbHelper.getAvatarItemForUserId(member._id);
            }
            addUserAvatarImage(context, memberAvatar, member, avatarImage);
        }

        // A thread without a name is named after its members.
        String name = thread.getColName();
        if (name == null) {
            if (userItems.size() == 0) {
                name = context.getString(R.string.just_you);
            } else if (userItems.size() == 1) {
                name = userItems.get(0).getVisibleName();
                // A single member with no visible name falls back to the main user's name.
                if (name == null || "".equals(name)) {
                    name = dbHelper.getCurrentMainUser().getVisibleName();
                }
            } else {
                // Several members: first names joined by commas with no spaces, skipping members
                // without one; Ann, (none), Bob gives "Ann,Bob".
                StringBuilder names = new StringBuilder();
                for (UserItem userItem : userItems) {
                    if (userItem.firstName != null) {
                        if (names.length() > 0)
                            names.append(",");
                        names.append(userItem.firstName);
                    }
                }
                name = names.toString();
            }
        }
        SpansUtil.applySpan(context, name, (TextView) view.findViewById(R.id.conversation_name));
        SpansUtil.applySpan(context, thread.getColLastMessageText(), (TextView) view.findViewById(R.id.conversation_last_text));

        // A missing date shows as a single space rather than a formatted time.
        Date date = DateHelper.getDate(thread.getColLastMessageDate());
        ((TextView) view.findViewById(R.id.date_text_view)).setText(
                date != null ? DateHelper.getFormattedDate(date, DateFormat.getTimeFormat(context), true) : " ");

        int unread = dbHelper.getUnreadMesagesCountForMessageThreadId(threadId);
        TextView badge = (TextView) view.findViewById(R.id.unread_badge);
        badge.setText("" + unread);
        // INVISIBLE hides a zero count while keeping its space in the layout, unlike GONE.
        badge.setVisibility(unread != 0 ? View.VISIBLE : View.INVISIBLE);

        view.findViewById(R.id.last_element_bottom_shadow).setVisibility(last ? View.VISIBLE : View.GONE);
    }

    /**
     * A cached custom avatar unless the user prefers Facebook, else the placeholder for a custom
     * one, else the Facebook picture.
     */
    private void addUserAvatarImage(Context context, AvatarItem avatarItem, UserItem userItem, ConversationImage avatarImage) {
        Bitmap bmp = null;
        // A custom avatar is only used when the user has not chosen the Facebook picture.
        if (avatarItem != null && !userItem.useFbAvatar) {
            bmp = CacheManager.loadBitmap(avatarItem.extAvatarId + "_2x", CacheManager.TYPE.AVATARS);
        }
        if (bmp != null) {
            avatarImage.addImage(userItem.extUserId, new BitmapDrawable(context.getResources(), bmp));
        } else if (avatarItem != null && !userItem.useFbAvatar) {
            // Not cached yet: an entry with no drawable still takes this user's place in the
            // image.
            avatarImage.addImage(userItem.extUserId, null);
        } else if (userItem.fbId != null) {
            // No view is passed, so the returned bitmap is wrapped here; with neither a custom
            // avatar nor a Facebook id nothing is added.
            bmp = FacebookAvatarManager.getInstance().loadAvatar(null, userItem.fbId);
            avatarImage.addImage(userItem.extUserId, new BitmapDrawable(context.getResources(), bmp));
        }
    }
}
