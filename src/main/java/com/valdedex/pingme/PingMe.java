/*
 * Main tabbed screen: one ListView and one placeholder layout are shared by five tabs (friends,
 * conversations, address book, news, settings), and currentState records which tab owns them. A
 * list tab clears the adapter, marks its tab-bar entry and restarts its loader. onCreateLoader
 * builds the loader with the current search text, and onLoadFinished installs an adapter only when
 * the loader id still matches currentState. onResume registers data-set observers, restores the
 * tab saved by onPause and runs preference-driven first-run, notification and scan flows. onPause
 * saves state, removes the observers and stops the loaders.
 */
package com.valdedex.pingme;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.Facebook;
import com.flurry.android.FlurryAgent;
import com.valdedex.pingme.adapters.AdressBookAdapter;
import com.valdedex.pingme.adapters.ConversationsScreenAdapter;
import com.valdedex.pingme.adapters.FriendsScreenAdapter;
import com.valdedex.pingme.adapters.NewsScreenAdapter;
import com.valdedex.pingme.cache.CacheManager;
import com.valdedex.pingme.common.AvatarItem;
import com.valdedex.pingme.common.BaseDBObject;
import com.valdedex.pingme.common.MainUserItem;
import com.valdedex.pingme.common.MainUserStatusItem;
import com.valdedex.pingme.common.MessageInfoItem;
import com.valdedex.pingme.common.MessageItem;
import com.valdedex.pingme.common.MessageThreadItem;
import com.valdedex.pingme.common.NewsItem;
import com.valdedex.pingme.common.UserItem;
import com.valdedex.pingme.common.UserThreadRels;
import com.valdedex.pingme.common.json.NetworkCommandJson;
import com.valdedex.pingme.loaders.ContactsCursorLoader;
import com.valdedex.pingme.loaders.ConversationsCursorLoader;
import com.valdedex.pingme.loaders.FriendsCursorLoader;
import com.valdedex.pingme.loaders.NewsCursorLoader;
import com.valdedex.pingme.network.SendCommandAsyncTask;
import com.valdedex.pingme.network.SendUserDataAsyncTask;
import com.valdedex.pingme.network.contacts.PmeContactsAsyncTask;
import com.valdedex.pingme.network.utils.ImageDownloader;
import com.valdedex.pingme.network.utils.LoginManager;
import com.valdedex.pingme.utils.CommonUtils;
import com.valdedex.pingme.utils.DBHelper;
import com.valdedex.pingme.utils.ExtendedDataSetObserver;
import com.valdedex.pingme.utils.FacebookAvatarManager;
import com.valdedex.pingme.utils.FacebookManager;
import com.valdedex.pingme.utils.Logger;
import com.valdedex.pingme.utils.SharedPreferencesHelper;
import com.valdedex.pingme.utils.SpansUtil;
import com.valdedex.pingme.utils.feedback.FeedabackHelper;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * View.OnClickListener handles main_user_layout and the change photo and change status buttons.
 * LoaderCallbacks serves all four cursor loaders, with this activity passed as the callback to
 * every restartLoader call.
 */
public class PingMe extends CommonActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * The loader ids must stay contiguous from FRIENDS_LOADER_ID to NEWS_LOADER_ID, because
     * stopLoaders walks that numeric range and would skip any id placed outside it.
     */
    public static final int FRIENDS_LOADER_ID = 1;
    public static final int PINGS_LOADER_ID = 2;
    public static final int CONTACTS_LOADER_ID = 3;
    public static final int NEWS_LOADER_ID = 4;
    /**
     * Holds the ordinal of the state enum. The enum order is therefore part of the stored format:
     * reordering the constants would make restoreLastState open a different tab for a value saved
     * earlier.
     */
    private static final String LAST_STATE_PREF = "last_state";
    private static final String TAG = "[PM] PingMe";
    /**
     * Gates most behaviour: onLoadFinished, the observers and both list listeners act only when it
     * names the tab they belong to.
     */
    private state currentState = state.FRIENDS;
    private ListView itemsList;
    private PopupWindow popupWindow;
    private MainUserItem mainUser;
    /**
     * All the observers below are added in onResume and removed in onPause, so the list is
     * refreshed only while the screen is in the foreground. AvatarItemObserver is the only one
     * added even when no finished main user exists.
     */
    private PingMeLastTextCoversationsObserver conversationLastTextObserver =
            new PingMeLastTextCoversationsObserver();
    private PingMeCoversationsObserver conversationObserver =
            new PingMeCoversationsObserver();
    private PingMeUserItemsObserver userItemsObserver = new PingMeUserItemsObserver();
    private PingMeNewsObserver newsItemsObserver = new PingMeNewsObserver();
    private AvatarItemObserver avatarItemsObserver = new AvatarItemObserver();
    /**
     * Current search filter. onCreateLoader and the conversation click fallback read it, and
     * SearchTextWatcher replaces it with the EditText's own Editable, so afterwards it follows
     * later edits.
     */
    private Editable lastSerach;
    /**
     * Null whenever no watcher is attached. onPause detaches it and resets it to null so the next
     * initSearchView attaches a fresh one instead of stacking a second listener.
     */
    private SearchTextWatcher searchTextWatcher;
    private FacebookManager fbManager;
    /**
     * ids, idsText, offDrawable and onDrawable are parallel arrays indexed 0..4 as friends,
     * conversations, address book, news and settings. setActiveTab depends on all four having the
     * same length and order.
     */
    private int[] ids = new int[]{R.id.contacts_tab_image, R.id.conversations_tab_image,
            R.id.adressbook_tab_image, R.id.news_tab_image, R.id.settings_tab_image};
    private int[] idsText = new int[]{R.id.contacts_tab_text, R.id.conversations_tab_text,
            R.id.adressbook_tab_text, R.id.news_tab_text, R.id.settings_tab_text};
    private int[] offDrawable = new int[]{R.drawable.tab_bar_friends_dark,
            R.drawable.tab_bar_conversations_dark, R.drawable.tab_bar_contacts_dark,
            R.drawable.tab_bar_news_dark, R.drawable.tab_bar_settings_dark};
    private int[] onDrawable = new int[]{R.drawable.tab_bar_friends,
            R.drawable.tab_bar_conversations, R.drawable.tab_bar_contacts,
            R.drawable.tab_bar_news, R.drawable.tab_bar_settings};
    /**
     * Monitor for setAllNewsRead, so that two mark-as-read threads started by quick visits to the
     * news tab run one after the other.
     */
    private Object lock = new Object();

    @Override
    protected void handleMessageActivity(Message msg) {
        int msgWhat = msg.what;
    }

    /**
     * Handles the result of the add-contact picker started from the friends tab's plus button.
     * Other request codes fall through to the superclass only.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ActivityRequests.GET_CONTACT && resultCode == RESULT_OK) {
            UserItem userItem = (UserItem) data.getSerializableExtra("user_item");
            userItem.setDBHelper(getDBHelper());
            userItem.mainUserId = getDBHelper().getCurrentMainUser()._id;
            // The check runs after the DB helper and main user id are attached. A contact whose
            // person record id is already stored only produces a toast, so picking the same
            // contact twice adds it once.
            if (userItem.isPersonRecordIdStoredInDB()) {
                showToast(getString(R.string.contact_already_added), Toast.LENGTH_SHORT);
            } else {
                userItem.insertOrUpdate();
                showToast(getString(R.string.contact_added), Toast.LENGTH_SHORT);
            }
        }
        // Called for every request, including GET_CONTACT, so the base activity also sees each
        // result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets up the layout, the tiled background and feedback support, then starts a login when a
     * finished account has no "auth" entry in the key store.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fbManager = new FacebookManager(this);
        setContentView(R.layout.main);

        // The pattern bitmap is wrapped in a drawable that repeats on both axes and is set as the
        // root background. Any failure, such as a missing root view or a decoding error, is only
        // logged, so the screen still opens without it.
        try {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_white_pattern);
            BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
            drawable.setDither(true);
            drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            View view = findViewById(R.id.root_layout);
            if (view != null) {
                view.setBackgroundDrawable(drawable);
            }
        } catch (Exception ex) {
            Logger.info(this, "" + ex.getMessage());
        }

        FeedabackHelper.initialize(this);
        String auth = CommonUtils.getFromKeyStore("auth");
        MainUserItem mainUserItem = getDBHelper().getCurrentMainUser();
        // Login is tried only for a completed account with a non-zero external user id. When the
        // service is bound, the request goes through the service handler as message 76 with arg1
        // -1. When it is not bound, LoginManager logs in directly. If a login is already active,
        // nothing is sent either way.
        if (mainUserItem != null && mainUserItem.state == MainUserItem.CREATE_ACCOUNT_FINISHED && mainUserItem.extUserId != 0) {
            if (auth == null && isBound) {
                if (!LoginManager.getInstance().isLogin()) {
                    Message msg = Message.obtain();
                    msg.arg1 = -1;
                    msg.what = 76;
                    if (mBoundService != null) {
                        mBoundService.getHandler().sendMessage(msg);
                    }
                }
            } else if (auth == null && !LoginManager.getInstance().isLogin()) {
                LoginManager.getInstance().login();
            }
        }
    }

    /**
     * Counterpart of onResume: saves the tab and search text, unregisters the observers, detaches
     * the search watcher and stops every started loader.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Stores currentState.ordinal(). For example, pausing on the news tab writes 3, which
        // restoreLastState later maps back to newsTab.
        SharedPreferencesHelper.getInstance(getApplicationContext()).putPreference(LAST_STATE_PREF, currentState.ordinal());

        // A non-empty or empty search is saved as text. initSearchView reads it back once and then
        // clears the preference.
        if (lastSerach != null) {
            SharedPreferencesHelper.getInstance(this).putPreference("last_search", lastSerach.toString());
        }

        MessageInfoItem.removeDataSetObserver(conversationLastTextObserver);
        MessageThreadItem.removeDataSetObserver(conversationObserver);
        UserItem.removeDataSetObserver(userItemsObserver);
        NewsItem.removeDataSetObserver(newsItemsObserver);

        AvatarItem.removeDataSetObserver(avatarItemsObserver);

        if (searchTextWatcher != null) {
            EditText search = (EditText) findViewById(R.id.search_edit_text);
            search.removeTextChangedListener(searchTextWatcher);
            searchTextWatcher = null;
        }

        // -1 matches no loader id, so every started loader is stopped and reset.
        stopLoaders(-1);
    }

    /**
     * Entry point for all resume flows. Without a main user whose state is
     * CREATE_ACCOUNT_FINISHED, it opens account creation and finishes this screen. Otherwise it
     * registers observers, restores the last tab and takes one of several branches chosen by
     * stored preferences.
     */
    @Override
    protected void onResume() {
        super.onResume();

        AvatarItem.addDataSetObserver(avatarItemsObserver);

        mainUser = getDBHelper().getCurrentMainUser();
        if (mainUser != null && mainUser.state == MainUserItem.CREATE_ACCOUNT_FINISHED) {
            // Runs before the tab is restored. It may refresh the Facebook friend list, at most
            // once per day.
            updateFacebookExpiration();

            MessageInfoItem.addDataSetObserver(conversationLastTextObserver);
            UserItem.addDataSetObserver(userItemsObserver);
            NewsItem.addDataSetObserver(newsItemsObserver);
            MessageThreadItem.addDataSetObserver(conversationObserver);
            // Must run after the observers are registered and before any branch below calls
            // newsTab, because it builds itemsList and the tab click listeners through initLayout.
            restoreLastState();
            // Defaults to true, so a fresh install opens the phone-book scan. The flag is set to
            // false by either button of the SCAN_CONTACTS_DIALOG.
            boolean isFirstStart = SharedPreferencesHelper.getInstance(PingMe.this).getPreferences().getBoolean("is_first_start", true);
            if (isFirstStart) {
                Intent intent = new Intent(this, ScanContactsActivity.class);
                intent.putExtra("type", "phonebook");
                startActivity(intent);
            } else {
                boolean askScanAddress = SharedPreferencesHelper.getInstance(this).getPreferences().getBoolean("ask_scan", false);
                if (!askScanAddress) {
                    // The "service" flag is read and cleared at once, so a start marked by the
                    // service is handled on a single resume only.
                    boolean isStartedFromService = SharedPreferencesHelper.getInstance(this).getPreferences().getBoolean("service", false);
                    SharedPreferencesHelper.getInstance(this).putPreference("service", false);
                    if (isStartedFromService) {
                        Intent intent = new Intent(this, MessageThreadActivity.class);
                        // First choice is the thread named by last_group_id. If it is stored but
                        // no matching thread exists, the badges are refreshed and the method
                        // returns without trying last_msg_id.
                        String lastGroupId = SharedPreferencesHelper.getInstance(this).getPreferences().getString("last_group_id", null);
                        if (lastGroupId != null) {
                            MessageThreadItem messageThread = getDBHelper().getMessageThreadItemWithPartExtThreadId(lastGroupId);

                            if (messageThread != null) {
                                intent.putExtra("message_thread_id", messageThread._id);
                                SharedPreferencesHelper.getInstance(this).putPreference("service", false);

                                startActivity(intent);
                                return;
                            } else {
                                setAllUnreadMessages();
                                setAllUnreadNews();
                                return;
                            }
                        }

                        // the stored id may have been saved as an int by older code
                        long lastMessageId = -1;
                        // -1 is both the default and the "no message" marker. If neither typed
                        // read succeeds, the value stays -1 and the news check below runs instead.
                        try {
                            lastMessageId = SharedPreferencesHelper.getInstance(PingMe.this).getPreferences().getLong("last_msg_id", -1);
                        } catch (ClassCastException ex) {
                            try {
                                lastMessageId = SharedPreferencesHelper.getInstance(PingMe.this).getPreferences().getInt("last_msg_id", -1);
                            } catch (ClassCastException ex1) {

                            }
                        }
                        // A stored message id opens its thread only when both the message and its
                        // thread still exist. Otherwise control falls through to the common badge
                        // refresh after the branches.
                        if (lastMessageId != -1) {
                            MessageItem messageItem = PingMe.this.getDBHelper().getMessageItemWithId(lastMessageId);
                            if (messageItem != null) {
                                MessageThreadItem threadItem = PingMe.this.getDBHelper().getMessageThreadItemWithMessageId(messageItem._id);
                                if (threadItem != null) {
                                    intent.putExtra("message_thread_id", threadItem._id);
                                    SharedPreferencesHelper.getInstance(PingMe.this).putPreference("service", false);
                                    SharedPreferencesHelper.getInstance(PingMe.this).putPreference("last_search", null);

                                    startActivity(intent);
                                    return;
                                }
                            }
                        } else if (SharedPreferencesHelper.getInstance(PingMe.this).getPreferences().getBoolean("news_arrived", false)) {
                            newsTab();
                            SharedPreferencesHelper.getInstance(PingMe.this).putPreference("last_search", null);
                        }

                    } else {
                        // On a normal resume without a service start, the feedback helper is reset
                        // after an update was detected and then asked to check whether to start.
                        if (FeedabackHelper.getInstance().wasUpdate()) {
                            FeedabackHelper.getInstance().reset();
                        }

                        FeedabackHelper.getInstance().checkAndStart();
                    }
                }
                else {
                    // Reached when "ask_scan" is true. A Facebook-registered user gets the
                    // Facebook scan the first time only. Anyone else gets the scan-contacts
                    // dialog.
                    boolean isFacebookRegistered = SharedPreferencesHelper.getInstance(this).getPreferences().getBoolean("facebook_registration", false);
                    if (isFacebookRegistered) {
                        boolean firstFacebookScan = SharedPreferencesHelper.getInstance(this).getPreferences().getBoolean("facebook_scan", true);
                        // On this path the method returns before "ask_scan" is cleared, so the
                        // flag stays true. On the next resume "facebook_scan" is already false, so
                        // control reaches the reset below.
                        if (firstFacebookScan) {
                            SharedPreferencesHelper.getInstance(this).putPreference("facebook_scan", false);
                            Intent intent = new Intent(this, ScanContactsActivity.class);
                            intent.putExtra("type", "facebook");
                            intent.putExtra("first_facebook", true);
                            startActivity(intent);
                            // All loaders are stopped and the friends loader is destroyed, so no
                            // list load runs under the scan screen just started.
                            if (getSupportLoaderManager() != null) {
                                stopLoaders(-1);
                                Loader l = getSupportLoaderManager().getLoader(FRIENDS_LOADER_ID);
                                if (l != null) {
                                    l.stopLoading();
                                    getSupportLoaderManager().destroyLoader(FRIENDS_LOADER_ID);
                                }
                            }
                            return;
                        }
                    } else {
                        showDialog(SCAN_CONTACTS_DIALOG);
                    }
                    // Clears the ask flag after the dialog has been queued, so the dialog branch
                    // runs once.
                    SharedPreferencesHelper.getInstance(this).putPreference("ask_scan", false);
                }
                // Every branch that does not return refreshes both badges. Each refresh is delayed
                // 500 ms through the handler.
                setAllUnreadMessages();
                setAllUnreadNews();
                // The message-count prompt toward Facebook registration is offered only to users
                // who have not registered with Facebook.
                boolean isFacebookRegistered = SharedPreferencesHelper.getInstance(this).getPreferences().getBoolean("facebook_registration", false);
                if (!isFacebookRegistered) {
                    showDialogsIfNeeds();
                }

                // One-time step: on the first resume after account setup, both "data finished"
                // flags are written as true and the service is bound if it is not already.
                boolean dataFinished = SharedPreferencesHelper.getInstance(this).getPreferences().getBoolean("user_data_finished", false);
                if (!dataFinished) {
                    SharedPreferencesHelper.getInstance(this).putPreference("user_data_finished", true);
                    SharedPreferencesHelper.getInstance(this).putPreference("facebook_data_finished", true);
                    if (!isBound) {
                        doBindService();
                    }
                }
            }
        } else {
            // No completed account: the user is sent to account creation and this activity
            // finishes, so back does not return to an empty main screen.
            Intent accauntActivity = new Intent(this, CreateAccountActivity.class);
            startActivity(accauntActivity);
            finish();
        }
    }

    /**
     * Shows the Facebook registration prompt once per message-count milestone: 5, 20, 50, 100 and
     * 200.
     */
    private void showDialogsIfNeeds() {
        int lastShowedMessagesCount = SharedPreferencesHelper.getInstance(this).getPreferences().getInt("last_showed_messages_count", 0);
        if (lastShowedMessagesCount < 200) {
            int curLastShowedMessagesCount = 0;
            int currentMessagesCount = PingMeApplication.getApplication().getDBHelper().getAllMessagesCount();
            // Picks the highest milestone reached. For example, 73 messages give 50. If the stored
            // value is 20, then 20 < 50, so 50 is saved and the dialog shows. At 80 messages the
            // milestone is still 50, so nothing shows. Below 5 messages the milestone stays 0 and
            // nothing shows.
            if (currentMessagesCount >= 200) {
                curLastShowedMessagesCount = 200;
            } else if (currentMessagesCount >= 100) {
                curLastShowedMessagesCount = 100;
            } else if (currentMessagesCount >= 50) {
                curLastShowedMessagesCount = 50;
            } else if (currentMessagesCount >= 20) {
                curLastShowedMessagesCount = 20;
            } else if (currentMessagesCount >= 5) {
                curLastShowedMessagesCount = 5;
            }

            // Once 200 has been stored, the outer check fails and the prompt never appears again.
            if (curLastShowedMessagesCount != 0 && lastShowedMessagesCount < curLastShowedMessagesCount) {
                SharedPreferencesHelper.getInstance(this).putPreference("last_showed_messages_count", curLastShowedMessagesCount);
                showDialog(FACEBOOK_REGISTRATION);
            }
        }
    }

    /**
     * Rebuilds the list and tab listeners, then reopens the tab whose ordinal onPause saved. With
     * no saved value (-1) or an unmatched ordinal, no tab method runs and currentState is left as
     * FRIENDS.
     */
    private void restoreLastState() {
        initLayout();
        SharedPreferences prefs = SharedPreferencesHelper.getInstance(
                getApplicationContext()).getPreferences();
        currentState = state.FRIENDS;
        int lastState = prefs.getInt(PingMe.LAST_STATE_PREF, -1);

        if (lastState != -1) {
            if (lastState == state.FRIENDS.ordinal()) {
                friendsTab();
            } else if (lastState == state.CONVERSATIONS.ordinal()) {
                conversationsTab();
            } else if (lastState == state.CONTACTS.ordinal()) {
                contactsTab();
            } else if (lastState == state.NEWS.ordinal()) {
                newsTab();
            } else if (lastState == state.SETTINGS.ordinal()) {
                settingsTab();
            }
        }
    }

    /**
     * Address-book tab. It uses the CONTACTS state and CONTACTS_LOADER_ID. setActiveTab hides the
     * plus button for this state, so its click listener is not rebound here.
     */
    private void contactsTab() {
        hideSoftKeyboard();
        showProgress("", false);
        Log.i(TAG, "Contacts tab");
        currentState = state.CONTACTS;
        initSearchView();

        // The adapter is cleared before the restart. The list is empty until onLoadFinished sets
        // an AdressBookAdapter, and SearchTextWatcher finds no adapter to filter in the meantime.
        itemsList.setAdapter(null);
        itemsList.setDivider(getResources().getDrawable(R.color.gray));
        itemsList.setDividerHeight(1);
        setActiveTab();
        getSupportLoaderManager().restartLoader(CONTACTS_LOADER_ID, null, this);

        setTitleText(R.string.contacts);
        findViewById(R.id.search_edit_text).setVisibility(View.VISIBLE);
    }

    /**
     * Finishes the activity unless the friends tab is showing a FriendsScreenAdapter whose
     * backPressed() returns true, in which case the adapter has taken the back press itself.
     */
    @Override
    public void onBackPressed() {
        if (currentState != state.FRIENDS || !(itemsList.getAdapter() instanceof FriendsScreenAdapter)
                || !((FriendsScreenAdapter)itemsList.getAdapter()).backPressed()) {
            finish();
        }
    }

    /**
     * Compares the name fields in the placeholder with the stored main user and returns true if
     * either name differs. The save dialog is queued only when both new names are non-blank, so a
     * changed but blank name returns true without a prompt.
     */
    private boolean checkDifference() {
        boolean result = false;
        ViewGroup view = (ViewGroup) findViewById(R.id.placeholder_layout);

        mainUser = getDBHelper().getCurrentMainUser();

        EditText firstNameEditText = (EditText) view.findViewById(R.id.first_name_edit_text);
        EditText lastNameEditText = (EditText) view.findViewById(R.id.last_name_edit_text);

        String newFirstName = null;
        if (firstNameEditText.getText() != null) {
            newFirstName = firstNameEditText.getText().toString();
        }
        String newlastName = null;
        if (lastNameEditText.getText() != null) {
            newlastName = lastNameEditText.getText().toString();
        }

        if (!mainUser.firstName.equals(newFirstName)) {
            result = true;
        }

        if (!mainUser.lastName.equals(newlastName)) {
            result = true;
        }

        if (result && newFirstName != null && !"".equals(newFirstName.trim())
                && newlastName != null && !"".equals(newlastName.trim()))
            showDialog(SAVE_NEW_NAME);

        return result;
    }

    /**
     * Binds the list listeners and the five tab-bar entries. The layout with id
     * contacts_tab_layout opens the friends tab, while adressbook_tab_layout opens the CONTACTS
     * (address book) tab.
     */
    private void initLayout() {
        itemsList = (ListView) findViewById(R.id.items_list);
        itemsList.setOnItemClickListener(new ListItemClickListener());
        itemsList.setOnItemLongClickListener(new ListItemLongClickListener());
        RelativeLayout contactsTab = (RelativeLayout) findViewById(R.id.contacts_tab_layout);
        contactsTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                friendsTab();
            }
        });

        RelativeLayout adressBookTab = (RelativeLayout) findViewById(R.id.adressbook_tab_layout);
        adressBookTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contactsTab();
            }
        });

        RelativeLayout conversationsTab = (RelativeLayout) findViewById(R.id.conversations_tab_layout);
        conversationsTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                conversationsTab();
            }
        });

        RelativeLayout newsTab = (RelativeLayout) findViewById(R.id.news_tab_layout);
        newsTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newsTab();
            }
        });

        RelativeLayout settingsTab = (RelativeLayout) findViewById(R.id.settings_tab_layout);
        settingsTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingsTab();
            }
        });

    }

    /**
     * Friends tab. The plus button is rebound on every call because the conversations tab assigns
     * the same button a different action.
     */
    private void friendsTab() {
        hideSoftKeyboard();
        showProgress("", false);
        Log.i(TAG, "Friends tab");
        currentState = state.FRIENDS;
        initSearchView();

        itemsList.setDivider(getResources().getDrawable(R.color.gray));
        itemsList.setDividerHeight(1);
        itemsList.setAdapter(null);
        setActiveTab();
        // restartLoader drops any previous friends loader, so the new loader is built with the
        // search text that initSearchView has just restored.
        getSupportLoaderManager().restartLoader(FRIENDS_LOADER_ID, null, this);

        findViewById(R.id.add_item_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent getContactIntent = new Intent(PingMe.this, AddContactSelectorActivity.class);
                startActivityForResult(getContactIntent, ActivityRequests.GET_CONTACT);
            }
        });

        setTitleText(R.string.friends);
        findViewById(R.id.search_edit_text).setVisibility(View.VISIBLE);
        ImageView plusView = (ImageView) findViewById(R.id.add_item_button);
        if (plusView != null) {
            plusView.setImageDrawable(getResources().getDrawable(R.drawable.plus_icon_selector));
        }
    }

    /**
     * Hides the keyboard for the search field after 300 ms through the handler. If the view is
     * missing by then, it does nothing.
     */
    private void hideSoftKeyboard() {
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                EditText search = (EditText) findViewById(R.id.search_edit_text);
                if (search != null) {
                    InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.hideSoftInputFromWindow(search.getWindowToken(), 0);
                }
            }
        }, 300);

    }

    /**
     * Restores the saved search once. For example, pausing with "an" saves "an". On resume the tab
     * restores "an" and clears the preference, so the next tab switch starts with an empty search.
     */
    private void initSearchView() {
        EditText search = (EditText) findViewById(R.id.search_edit_text);
        String ls = SharedPreferencesHelper.getInstance(this).getPreferences().getString("last_search", null);
        if (ls != null) {
            lastSerach = new SpannableStringBuilder(ls);
            SharedPreferencesHelper.getInstance(this).putPreference("last_search", null);
        } else {
            lastSerach = new SpannableStringBuilder();
        }

        // Once a watcher is attached, setText triggers afterTextChanged, which filters the current
        // adapter and rebinds lastSerach to the EditText's Editable.
        search.setText(lastSerach);
        if (searchTextWatcher == null) {
            searchTextWatcher = new SearchTextWatcher();
            search.addTextChangedListener(searchTextWatcher);
        }
    }

    /**
     * Shows the main user's avatar in a centred square popup. Tapping the image dismisses it.
     * Nothing happens if the user has no avatar record.
     */
    private void setBigAvatar() {
        AvatarItem avatarItem = getDBHelper().getAvatarItemForMainUser();
        if (avatarItem != null) {
            View root = findViewById(R.id.root_layout);
            RelativeLayout relativeLayout = new RelativeLayout(this);
            ImageView imageView = new ImageView(this);

            Drawable drawableBig = getResources().getDrawable(R.drawable.avatar);

            imageView.setImageDrawable(drawableBig);
            // The placeholder avatar is set first. setAvatarOriginal then replaces it with the
            // cached full image, or with the cached preview while the full image downloads.
            setAvatarOriginal(imageView, avatarItem);

            popupWindow = new PopupWindow(imageView);

            // The popup side is the shorter root dimension minus 20 pixels. For example, a
            // 720x1280 root gives a 700x700 popup.
            int size = Math.min(root.getWidth(), root.getHeight());
            popupWindow.setHeight(size - 20);
            popupWindow.setWidth(size - 20);
            popupWindow.showAtLocation(root, Gravity.CENTER, 0, 0);
            popupWindow.setTouchable(true);
            popupWindow.setOutsideTouchable(false);
            imageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    popupWindow.dismiss();
                }
            });
        }
    }

    /**
     * Fills a row view with the main user's status, avatar and visible name.
     */
    private void fillMainUserData(View view) {
        TextView status = (TextView) view.findViewById(R.id.contact_status_text_view);
        if (mainUser.getStatusText() != null) {
            String statusText = mainUser.getStatusText();
            if (statusText != null && statusText.length() > 0) {

                SpannableStringBuilder builder = new SpannableStringBuilder();
                int size = (int) status.getTextSize();
                // Walks the status by code point so a character stored as two chars is handled
                // once. For example, with a surrogate pair at index 3, i moves from 3 to 5. Each
                // code point goes to SpansUtil.applyImageSpan with the text size.
                for (int i = 0; i < statusText.length(); ) {
                    int currentChar = statusText.codePointAt(i);
                    SpansUtil.applyImageSpan(this, builder, size, i, currentChar);
                    i += Character.charCount(currentChar);
                }
                status.setText(builder);
            } else {
                status.setText(statusText);
            }
        } else {
            status.setText("");
        }

        ImageView imageView = (ImageView) view.findViewById(R.id.photo_image_view);
        AvatarItem avatarItem = getDBHelper().getAvatarItemForMainUser();
        if (avatarItem != null) {
            setAvatar(imageView, avatarItem);
        }

        TextView contactName = (TextView) view.findViewById(R.id.contact_name_text_view);
        contactName.setText(mainUser.getVisibleName());
    }

    /**
     * Makes newStatus the current status. The existing current status is cleared first, the single
     * non-predefined status row is reused or created, and the result is sent to the server.
     */
    private void createNewStatus(String newStatus) {

        MainUserStatusItem mainUserCurrentStatus = getDBHelper().getCurrentStatus();
        mainUserCurrentStatus.current = false;
        // If clearing the old status fails (-1), nothing else is written or sent, so the stored
        // current status stays unchanged.
        if (mainUserCurrentStatus.insertOrUpdate() != -1) {
            // Only one custom status row is kept. A new custom text overwrites that row instead of
            // adding another.
            MainUserStatusItem status = getDBHelper().getNotPredefinedStatus();
            if (status == null) {
                status = new MainUserStatusItem(getDBHelper());
                status.mainUserId = getDBHelper().getCurrentMainUser()._id;
                status.predefined = false;
            }
            status.text = newStatus;
            status.current = true;

            status.insertOrUpdate();

            sendStatus();
        }
    }

    /**
     * Sends a "user_set" command with an empty "base" object and a "state" object whose "status"
     * is the current status text. A null text is sent as an empty string.
     */
    private void sendStatus() {
        MainUserItem currentMainUser = getDBHelper().getCurrentMainUser();
        NetworkCommandJson userDataJson = new NetworkCommandJson("user_set", currentMainUser.extUserId);
        try {
            JSONObject base = new JSONObject();
            userDataJson.put("base", base);
            JSONObject state = new JSONObject();

            String statusText = getDBHelper().getCurrentStatusText();

            if (statusText != null && !"".equals(statusText))
                state.put("status", statusText);
            else
                state.put("status", "");

            userDataJson.put("state", state);

            // 24 and 25 are handed to the task as message codes. On a JSON or send error in this
            // block, code 25 is posted to this activity's handler directly.
            SendCommandAsyncTask sendUserData = new SendCommandAsyncTask(getDBHelper(), this, 24, 25);
            sendUserData.execute(userDataJson);

            FlurryAgent.onEvent("[Profile] Status Changed");
        } catch (Exception ex) {
            Logger.error(this, "" + ex.getMessage());
            getHandler().sendEmptyMessage(25);
        }
    }

    /**
     * Dispatches clicks for views that name this activity as their listener. Unknown ids are
     * ignored.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.main_user_layout: {
                // The state is set on the object returned by getCurrentMainUser before
                // CreateAccountActivity opens.
                getDBHelper().getCurrentMainUser().state = MainUserItem.CREATE_ACCOUNT_INPUT_USER_DATA;
                Intent changeDataIntent = new Intent(this, CreateAccountActivity.class);
                startActivity(changeDataIntent);
                break;
            }
            case R.id.change_photo_button: {
                showDialog(CHANGE_PHOTO_DIALOG);
                break;
            }
            case R.id.change_status_button: {
                Intent changeStatusIntent = new Intent(this, ChangeStatusActivity.class);
                startActivity(changeStatusIntent);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Conversations tab. It has no list divider, and the plus button is rebound to start a new
     * conversation.
     */
    private void conversationsTab() {
        hideSoftKeyboard();
        showProgress("", false);
        Log.i(TAG, "Conversation tab");
        initSearchView();
        currentState = state.CONVERSATIONS;
        itemsList.setDivider(null);
        itemsList.setAdapter(null);

        setActiveTab();

        getSupportLoaderManager().restartLoader(PINGS_LOADER_ID, null, this);

        // Replaces the friends tab's add-contact action on the same button. The icon is switched
        // below to match.
        findViewById(R.id.add_item_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent createConversationIntent = new Intent(PingMe.this, CreateConversationActivity.class);
                startActivityForResult(createConversationIntent, ActivityRequests.CREATE_CONVERSATION);
            }
        });

        setTitleText(R.string.conversations);
        findViewById(R.id.search_edit_text).setVisibility(View.VISIBLE);
        ImageView plusView = (ImageView) findViewById(R.id.add_item_button);
        if (plusView != null) {
            plusView.setImageDrawable(getResources().getDrawable(R.drawable.new_ping_icon_selector));
        }
    }

    /**
     * News tab. It clears "show_news" so the news badge stays hidden, marks every news item read
     * in the background and hides the search field.
     */
    private void newsTab() {
        hideSoftKeyboard();
        showProgress("", false);
        Log.i(TAG, "News tab");

        FlurryAgent.logEvent("[News] News viewed");

        currentState = state.NEWS;
        itemsList.setAdapter(null);
        setActiveTab();

        setTitleText(R.string.news);

        // Called after the adapter is cleared, so the watcher's filter call finds no adapter. The
        // restored text still reaches lastSerach, but NewsCursorLoader does not receive it.
        initSearchView();

        getSupportLoaderManager().restartLoader(NEWS_LOADER_ID, null, this);
        SharedPreferencesHelper.getInstance(this).putPreference("show_news", false);

        setAllNewsRead();

        findViewById(R.id.search_edit_text).setVisibility(View.GONE);
    }

    /**
     * Stops and resets every started loader with an id in 1..4 except stopHim. Pass -1 to stop
     * them all. Loaders that are not started are left as they are.
     */
    private void stopLoaders(int stopHim) {
        LoaderManager manager = getSupportLoaderManager();
        if (manager != null) {
            for (int i = FRIENDS_LOADER_ID; i <= NEWS_LOADER_ID; i++) {
                if (i != stopHim) {
                    Loader loader = manager.getLoader(i);
                    if (loader != null) {
                        if (loader.isStarted()) {
                            loader.stopLoading();
                            loader.reset();
                        }
                    }
                }
            }
        }
    }

    /**
     * Marks news read off the UI thread. Each row from getNewsCursor(true, true) is copied into a
     * NewsItem with unread set to false and written back through insertOrUpdate. The badge is then
     * refreshed.
     */
    private void setAllNewsRead() {
        new Thread() {
            public void run() {
                // Holding the lock for the whole cursor walk keeps two of these threads from
                // interleaving their writes.
                synchronized (lock) {
                    DBHelper.NewsItemCursor news = getDBHelper().getNewsCursor(true, true);
                    if (news != null) {
                        int size = news.getCount();
                        if (size > 0) {
                            for (int i = 0; i < size; i++) {
                                NewsItem newsItem = new NewsItem(getDBHelper());

                                newsItem._id = news.getColId();
                                newsItem.content = news.getColContent();
                                newsItem.date = news.getColDate();
                                newsItem.text = news.getColText();
                                newsItem.title = news.getColTitle();
                                // Every field is copied from the row, so insertOrUpdate rewrites
                                // the same record with only the unread flag changed.
                                newsItem.unread = false;
                                newsItem.type = news.getColType();
                                newsItem.by = news.getColBy();
                                newsItem.alink = news.getColAlink();
                                newsItem.footer = news.getColFooterVal();

                                newsItem.insertOrUpdate();
                                news.moveToNext();
                            }
                        }
                        news.close();
                    }
                }
                // Called from the background thread. setAllUnreadNews only posts a delayed
                // runnable to the handler, and the view work happens in that runnable.
                setAllUnreadNews();
            }
        }.start();
    }

    /**
     * Settings tab. It inflates the settings layout into the placeholder, which setActiveTab makes
     * visible in place of the list, and wires each settings button to its screen.
     */
    private void settingsTab() {
        hideSoftKeyboard();
        hideProgress();
        Log.i(TAG, "Settings tab");
        currentState = state.SETTINGS;
        // The layout is inflated without a parent and added to the placeholder after
        // removeAllViews, so each visit replaces the previous copy.
        View view = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.settings_layout, null);
        ViewGroup placeholder = (ViewGroup) findViewById(R.id.placeholder_layout);
        placeholder.removeAllViews();
        placeholder.addView(view);

        setActiveTab();

        setTitleText(R.string.settings);

        mainUser = getDBHelper().getCurrentMainUser();

        ((TextView) view.findViewById(R.id.contact_name_text_view)).setText(mainUser.getVisibleName());

        TextView status = (TextView) view.findViewById(R.id.status_text);
        if (status != null) {
            String statusText = getDBHelper().getCurrentStatusText();
            if (statusText != null) {
                status.setText(statusText);
            } else {
                // Without a status, five spaces are shown instead of an empty string.
                status.setText("     ");
            }
        }

        // Tapping anywhere in the settings layout outside the buttons opens MainUserActivity with
        // the "status" extra. The profile button uses the "profile" extra instead.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(PingMe.this, MainUserActivity.class);
                intent.putExtra("status", true);
                startActivity(intent);
            }
        });

        findViewById(R.id.profile_settings_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PingMe.this, MainUserActivity.class);
                intent.putExtra("profile", true);
                startActivity(intent);
            }
        });

        findViewById(R.id.media_settings_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PingMe.this, MediaPreviewActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.about_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PingMe.this, AboutActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.app_settings_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PingMe.this, SettingsActivity.class);
                intent.putExtra("type", "app_settings");
                startActivity(intent);
            }
        });
        findViewById(R.id.chat_settings_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PingMe.this, SettingsActivity.class);
                intent.putExtra("type", "settings");
                startActivity(intent);
            }
        });
        findViewById(R.id.news_settings_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PingMe.this, SettingsActivity.class);
                intent.putExtra("type", "news");
                startActivity(intent);
            }
        });
        findViewById(R.id.restore_contact_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PingMe.this, RestoreContactsActivity.class);
                intent.putExtra("type", "news");
                startActivity(intent);
            }
        });

        ImageView imageView = (ImageView) view.findViewById(R.id.photo_image_view);
        AvatarItem avatarItem = getDBHelper().getAvatarItemForMainUser();
        // The stored avatar is used only when it exists and the user has not chosen the Facebook
        // avatar. Otherwise the Facebook avatar is loaded when a Facebook id is known. If neither
        // applies, the image keeps its layout default.
        if (avatarItem != null && mainUser != null && !mainUser.useFbAvatar) {
            setAvatar(imageView, avatarItem);
        } else {
            String fbId = FacebookAvatarManager.getInstance().getFbId();
            if (fbId != null) {
                FacebookAvatarManager.getInstance().loadAvatar(imageView, fbId);
            }
        }

        findViewById(R.id.help_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                FlurryAgent.logEvent("[Settings] Help");
                Intent intent = new Intent(PingMe.this, HelpActivity.class);
                intent.putExtra("type", "help");
                startActivity(intent);

            }
        });

        findViewById(R.id.licence_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(PingMe.this, HelpActivity.class);
                intent.putExtra("type", "license");
                startActivity(intent);
            }
        });

        findViewById(R.id.feedback_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                FlurryAgent.logEvent("[Settings] Feedback Sent");

                // ACTION_SEND with subject "Feedback". If no app can take the intent, the
                // ActivityNotFoundException is printed and nothing else happens.
                Intent emailIntent = new Intent(Intent.ACTION_SEND);

                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@app.example"});
                emailIntent.setType("plain/text");
                try {
                    startActivityForResult(emailIntent, ActivityRequests.SEND_EMAIL);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }

            }
        });

        findViewById(R.id.search_edit_text).setVisibility(View.GONE);
    }

    /**
     * Dims every tab and highlights the one for currentState. It also sets the plus button's
     * visibility and whether the list or the placeholder is shown.
     */
    private void setActiveTab() {
        int i = 0;
        for (int tabId : ids) {
            ((ImageView) findViewById(tabId)).setImageDrawable(getResources().getDrawable(offDrawable[i]));
            ((TextView) findViewById(idsText[i])).setTextColor(Color.GRAY);
            i++;
        }

        // Index 0 is the default, so FRIENDS and any state not listed (NOT_READY) highlight the
        // friends entry. The others map to 1..4 in the array order.
        int ordinal = 0;

        if (currentState == state.CONVERSATIONS) {
            ordinal = 1;
        } else if (currentState == state.CONTACTS) {
            ordinal = 2;
        } else if (currentState == state.NEWS) {
            ordinal = 3;
        } else if (currentState == state.SETTINGS) {
            ordinal = 4;
        }

        ((ImageView) findViewById(ids[ordinal])).setImageDrawable(getResources().getDrawable(onDrawable[ordinal]));
        ((TextView) findViewById(idsText[ordinal])).setTextColor(Color.WHITE);

        // The plus button is kept in the layout but made INVISIBLE rather than GONE, so the title
        // bar does not shift between tabs.
        if (currentState == state.FRIENDS || currentState == state.CONVERSATIONS) {
            findViewById(R.id.add_item_button).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.add_item_button).setVisibility(View.INVISIBLE);
        }

        // Only SETTINGS, or a state not listed, shows the placeholder. onLoadFinished may still
        // swap in a placeholder view for empty friends and conversations lists.
        if (currentState == state.FRIENDS || currentState == state.CONVERSATIONS || currentState == state.NEWS || currentState == state.CONTACTS) {
            findViewById(R.id.placeholder_layout).setVisibility(View.GONE);
            findViewById(R.id.items_list).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.placeholder_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.items_list).setVisibility(View.GONE);
        }
    }

    /**
     * Builds the four dialogs this screen shows by id. Other ids go to the superclass.
     * Activity.showDialog calls this once per id and reuses the result on later calls.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        if (id == SAVE_NEW_NAME) {
            // If either name field has no text, no dialog is built and null is returned for
            // SAVE_NEW_NAME.
            if (((EditText) findViewById(R.id.first_name_edit_text)).getText() != null && ((EditText) findViewById(R.id.last_name_edit_text)).getText() != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.select));
                builder.setMessage(getResources().getString(R.string.save_question));
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        EditText firstNameEditText = (EditText) findViewById(R.id.first_name_edit_text);
                        EditText lastNameEditText = (EditText) findViewById(R.id.last_name_edit_text);

                        // The names are trimmed before both the check and the request. A blank
                        // first or last name sends nothing, but the tab is still reopened.
                        String newFirstName = firstNameEditText.getText().toString().trim();
                        String newLastName = lastNameEditText.getText().toString().trim();

                        if (!newFirstName.equals("") && !newLastName.equals("")) {

                            NetworkCommandJson userDataJson = new NetworkCommandJson("user_set", mainUser.extUserId);

                            try {
                                JSONObject base = new JSONObject();
                                base.put("first_name", newFirstName);
                                base.put("last_name", newLastName);
                                userDataJson.put("base", base);

                                showProgress("Wait please...", false);

                                // The same names go into the JSON "base" object and to the task.
                                // The task receives message codes 24 and 25.
                                SendUserDataAsyncTask sendUserData = new SendUserDataAsyncTask(getDBHelper(), PingMe.this, newFirstName, newLastName, 24, 25);
                                sendUserData.execute(userDataJson);

                                FlurryAgent.onEvent("[Profile] Profile Updated");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Both buttons reopen the current tab through openCurrentTab, so the
                        // placeholder is rebuilt after the dialog closes.
                        openCurrentTab();
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        openCurrentTab();
                    }
                });
                dialog = builder.create();
            }

        } else if (id == DELETE_ALL_NEWS) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.delete_all_news))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Deletion and the news tab reload are posted to the handler, so they
                            // run after this click handler returns.
                            getHandler().post(new Runnable() {

                                @Override
                                public void run() {
                                    getDBHelper().deleteAllNews();
                                    newsTab();

                                }
                            });

                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            dialog = builder.create();

        } else if (id == FACEBOOK_REGISTRATION) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.facebook_registration_request))
                    .setPositiveButton(getResources().getString(R.string.get_started), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Intent intent = new Intent(PingMe.this, ScanContactsActivity.class);
                            intent.putExtra("type", "facebook");
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.not_now), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            dialog = builder.create();
        } else if (id == SCAN_CONTACTS_DIALOG) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.add_contacts))
                    .setPositiveButton(getResources().getString(R.string.add_to_contact), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            SharedPreferencesHelper.getInstance(PingMe.this.getApplicationContext()).putPreference("is_first_start", false);
                            Intent intent = new Intent(PingMe.this, ScanContactsActivity.class);
                            intent.putExtra("type", "facebook");
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.do_not_add_to_contact), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            SharedPreferencesHelper.getInstance(PingMe.this.getApplicationContext()).putPreference("is_first_start", false);
                        }
                    });
            dialog = builder.create();
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Reopens FRIENDS, CONVERSATIONS, NEWS or SETTINGS. For CONTACTS or NOT_READY it only hides
     * the keyboard.
     */
    private void openCurrentTab() {
        hideSoftKeyboard();
        if (currentState == state.FRIENDS)
            friendsTab();
        else if (currentState == state.CONVERSATIONS)
            conversationsTab();
        else if (currentState == state.NEWS)
            newsTab();
        else if (currentState == state.SETTINGS)
            settingsTab();
    }

    /**
     * Queues the delete-all confirmation through the handler, so the long-press dialog has been
     * dismissed before the new one opens.
     */
    private void deleteAllNews() {
        getHandler().post(new Runnable() {

            @Override
            public void run() {
                showDialog(DELETE_ALL_NEWS);
            }
        });


    }

    /**
     * Refreshes the unread-messages badge and, when the conversations adapter is showing, restarts
     * its loader with the current search text.
     */
    @Override
    public void update() {
        setAllUnreadMessages();

        getHandler().post(new Runnable() {
            public void run() {
                if (itemsList.getAdapter() instanceof ConversationsScreenAdapter) {
                    getSupportLoaderManager().restartLoader(PINGS_LOADER_ID, null, PingMe.this);
                    itemsList.invalidate();
                }

            }
        });
    }

    /**
     * After 500 ms, sets the unread-messages badge from the database count. A count of 0 hides the
     * badge. Any exception, such as a missing view, is only printed.
     */
    private void setAllUnreadMessages() {
        getHandler().postDelayed(new Runnable() {
            public void run() {

                try {
                    int num = getDBHelper().getUnreadMesages();
                    TextView allUnread = (TextView) findViewById(R.id.all_unread_messages);
                    if (num == 0) {
                        allUnread.setVisibility(View.INVISIBLE);
                    } else {
                        allUnread.setVisibility(View.VISIBLE);
                        allUnread.setText(String.valueOf(num));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        }, 500);

    }

    private void setAllUnreadNews() {
        getHandler().postDelayed(new Runnable() {
            public void run() {
                int num = getDBHelper().getUnreadNewsNum();
                TextView allUnread = (TextView) findViewById(R.id.all_unread_news);

                boolean showNews = SharedPreferencesHelper.getInstance(PingMe.this).getPreferences().getBoolean("show_news", false);

                // The badge shows only when there are unread items and "show_news" is true.
                // Opening the news tab writes false, so the badge stays hidden until that
                // preference is set true again.
                if (num == 0 || !showNews) {
                    allUnread.setVisibility(View.INVISIBLE);
                } else {
                    allUnread.setVisibility(View.VISIBLE);
                }
            }
        }, 500);
    }

    /**
     * Loads the full-size avatar for avatarItem into imageView. Cached bitmaps are named by the
     * avatar's external id plus a suffix. A null item or a null id leaves the view unchanged.
     */
    @Override
    protected void setAvatarOriginal(ImageView imageView, AvatarItem avatarItem) {
        String avatarId = null;

        if (avatarItem != null) {
            avatarId = avatarItem.extAvatarId;
        }

        long extUserId = getDBHelper().getCurrentMainUser().extUserId;
        if (avatarId != null) {
            Bitmap bmp = CacheManager.loadBitmap(avatarId + "_full", CacheManager.TYPE.AVATARS);
            if (bmp != null) {
                imageView.setImageBitmap(bmp);
            } else {
                // show the cached preview while the full image downloads
                Bitmap previewAvatar = CacheManager.loadBitmap(avatarId + "_2x", CacheManager.TYPE.AVATARS);
                if (previewAvatar != null) {
                    imageView.setImageBitmap(previewAvatar);
                }
                // The download uses the "_full" key, the item's bucket id and the main user's
                // external id as a string.
                ImageDownloader imageDownloader = new ImageDownloader();
                imageDownloader.download(avatarId + "_full", imageView, avatarItem.extBucketId, String.valueOf(extUserId), avatarItem, this, false);
            }
        }
    }

    /**
     * Extends the Facebook token when a Facebook id is stored, then refreshes Facebook friends
     * when more than 86,400,000 ms (24 h) have passed since "last_fb_time".
     */
    public void updateFacebookExpiration() {
        final String fbId = CommonUtils.getFromKeyStore("fb_id");
        if (fbId != null) {
            Facebook fb = new Facebook(fbId);
            fb.extendAccessTokenIfNeeded(this, null);
        }

        long lastFbTime = SharedPreferencesHelper.getInstance(PingMe.this).getPreferences().getLong("last_fb_time", 0l);
        final long curTime = System.currentTimeMillis();

        // refresh facebook friends at most once a day
        if ((curTime - lastFbTime) > 24 * 60 * 60 * 1000) {
            // The timestamp is written before the registration checks. A user who is not
            // registered, or who has not done the first scan, still starts a new 24-hour window
            // with no refresh.
            SharedPreferencesHelper.getInstance(PingMe.this).putPreference("last_fb_time", curTime);
            boolean isFacebookRegistered = SharedPreferencesHelper.getInstance(this).getPreferences().getBoolean("facebook_registration", false);
            boolean firstFacebookScan = SharedPreferencesHelper.getInstance(this).getPreferences().getBoolean("facebook_scan", true);
            if (isFacebookRegistered && !firstFacebookScan) {

                if (fbManager == null) {
                    fbManager = new FacebookManager(this);
                }

                // fbManager is normally created in onCreate. It is created here too in case that
                // has not happened.
                fbManager.updateFriends();

            }
        }
    }

    /**
     * Passes the completion signal to the Facebook manager when one exists.
     */
    @Override
    public void onOperationCompleted() {
        if (fbManager != null) {
            fbManager.onFinish();
        }
    }

    /**
     * Builds the loader for the given id using the search text as it is at this moment. A later
     * change to lastSerach reaches a loader only through restartLoader. An unknown id returns
     * null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, final Bundle args) {
        AsyncTaskLoader<Cursor> loader = null;
        String like;
        if (lastSerach == null) {
            like = "";
        } else {
            like = lastSerach.toString();
        }
        if (id == FRIENDS_LOADER_ID) {
            loader = new FriendsCursorLoader(this, getDBHelper(), like);
        } else if (id == PINGS_LOADER_ID) {
            loader = new ConversationsCursorLoader(this, getDBHelper(), like);
        } else if (id == CONTACTS_LOADER_ID) {
            loader = new ContactsCursorLoader(this, getDBHelper(), like);
        } else if (id == NEWS_LOADER_ID) {
            // The news loader takes no filter text, and SearchTextWatcher does not filter news
            // either.
            loader = new NewsCursorLoader(this, getDBHelper());
        }

        return loader;
    }

    /**
     * Installs the adapter for the loader that finished, but only if that loader's tab is still
     * the current one. A result from a tab the user has already left is dropped, and so are null
     * cursors.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (cursor != null && loader != null) {
            if (currentState == state.FRIENDS && loader.getId() == FRIENDS_LOADER_ID) {
                FriendsScreenAdapter adapter = new FriendsScreenAdapter(this, cursor, getDBHelper(), findViewById(R.id.root_layout));
                itemsList.setAdapter(adapter);
                // An empty friends list is replaced by the empty-contacts layout in the
                // placeholder. A non-empty one clears the placeholder and shows the list again.
                // Conversations follow the same pattern below.
                if (adapter.getCount() == 0) {
                    final View v = View.inflate(this, R.layout.empty_contacts_layout, null);
                    ViewGroup ph = (ViewGroup) findViewById(R.id.placeholder_layout);
                    if (ph != null) {
                        ph.setVisibility(View.VISIBLE);
                        ph.removeAllViews();
                        ph.addView(v);
                    }
                    findViewById(R.id.items_list).setVisibility(View.GONE);
                } else {
                    ViewGroup ph = (ViewGroup) findViewById(R.id.placeholder_layout);
                    if (ph != null) {
                        ph.removeAllViews();
                        ph.setVisibility(View.GONE);
                    }
                    itemsList.setVisibility(View.VISIBLE);
                }
                hideProgress();
            } else if (currentState == state.CONVERSATIONS && loader.getId() == PINGS_LOADER_ID) {
                ConversationsScreenAdapter conversationsAdapter =
                        new ConversationsScreenAdapter(this, cursor, true, getDBHelper());
                itemsList.setAdapter(conversationsAdapter);
                if (conversationsAdapter.getCount() == 0) {
                    final View v = View.inflate(this, R.layout.empty_pings_layout, null);
                    ViewGroup ph = (ViewGroup) findViewById(R.id.placeholder_layout);
                    if (ph != null) {
                        ph.setVisibility(View.VISIBLE);
                        ph.removeAllViews();
                        ph.addView(v);
                    }
                    findViewById(R.id.items_list).setVisibility(View.GONE);
                } else {
                    ViewGroup ph = (ViewGroup) findViewById(R.id.placeholder_layout);
                    if (ph != null) {
                        ph.removeAllViews();
                        ph.setVisibility(View.GONE);
                    }
                    itemsList.setVisibility(View.VISIBLE);
                }

                hideProgress();
            } else if (currentState == state.CONTACTS && loader.getId() == CONTACTS_LOADER_ID) {
                AdressBookAdapter adapter = new AdressBookAdapter(this, cursor);
                itemsList.setAdapter(adapter);
                hideProgress();
            } else if (currentState == state.NEWS && loader.getId() == NEWS_LOADER_ID) {
                NewsScreenAdapter newsAdapter = new NewsScreenAdapter(this, cursor, true, getDBHelper());
                itemsList.setAdapter(newsAdapter);
                hideProgress();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Ordinals of the first five constants are saved under LAST_STATE_PREF and also match the tab
     * array indices in setActiveTab.
     */
    private enum state {
        FRIENDS,
        CONVERSATIONS,
        CONTACTS,
        NEWS,
        SETTINGS,
        NOT_READY;
    }

    /**
     * Reloads the conversations loader when avatar data changes or is inserted, because
     * conversation rows show avatars. The work is posted to the handler.
     */
    public class AvatarItemObserver extends ExtendedDataSetObserver {
        @Override
        public void onChanged() {
            super.onChanged();
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (currentState == state.CONVERSATIONS && itemsList.getAdapter() instanceof ConversationsScreenAdapter) {
                        Loader loader = getSupportLoaderManager().getLoader(PingMe.PINGS_LOADER_ID);
                        if (loader != null) {
                            // For a started loader, onContentChanged forces a reload with the
                            // filter the loader was created with. For a stopped loader, it only
                            // records that the content changed.
                            loader.onContentChanged();
                        }
                    }
                }
            });
        }

        @Override
        public void onInserted() {
            super.onChanged();
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (currentState == state.CONVERSATIONS && itemsList.getAdapter() instanceof ConversationsScreenAdapter) {
                        Loader loader = getSupportLoaderManager().getLoader(PingMe.PINGS_LOADER_ID);
                        if (loader != null) {
                            loader.onContentChanged();
                        }
                    }
                }
            });
        }
    }

    /**
     * Refreshes the friends adapter on user inserts or changes while the friends tab is current.
     */
    public class PingMeUserItemsObserver extends ExtendedDataSetObserver {
        @Override
        public void onInserted() {
            if (itemsList != null && currentState == state.FRIENDS) {
                itemsList.post(new Runnable() {

                    @Override
                    public void run() {
                        // The observer is detached during notifyDataSetChanged and re-attached
                        // afterwards, so a data-set callback raised during that call is not
                        // delivered back to it.
                        UserItem.removeDataSetObserver(userItemsObserver);
                        if (itemsList.getAdapter() instanceof FriendsScreenAdapter) {
                            ((FriendsScreenAdapter) itemsList.getAdapter()).notifyDataSetChanged();
                        }
                        UserItem.addDataSetObserver(userItemsObserver);
                    }
                });
            }
        }

        @Override
        public void onChanged() {
            if (itemsList != null && currentState == state.FRIENDS) {
                itemsList.post(new Runnable() {

                    @Override
                    public void run() {
                        UserItem.removeDataSetObserver(userItemsObserver);
                        if (itemsList.getAdapter() instanceof FriendsScreenAdapter) {
                            ((FriendsScreenAdapter) itemsList.getAdapter()).notifyDataSetChanged();
                        }
                        UserItem.addDataSetObserver(userItemsObserver);
                    }
                });
            }
        }

    }

    /**
     * New news items update both badges at once. If the news tab is showing, the news loader is
     * reloaded with the same detach and re-attach pattern.
     */
    public class PingMeNewsObserver extends ExtendedDataSetObserver {
        @Override
        public void onInserted() {
            setAllUnreadMessages();
            setAllUnreadNews();

            if (itemsList != null && currentState == state.NEWS) {
                itemsList.post(new Runnable() {

                    @Override
                    public void run() {
                        NewsItem.removeDataSetObserver(newsItemsObserver);
                        if (itemsList.getAdapter() instanceof NewsScreenAdapter) {
                            Loader loader = getSupportLoaderManager().getLoader(NEWS_LOADER_ID);
                            if (loader != null) {
                                loader.onContentChanged();
                            }
                        }
                        NewsItem.addDataSetObserver(newsItemsObserver);
                    }
                });
            }
        }
    }

    /**
     * Watches message threads. An insert restarts the conversations loader, while a change only
     * signals the existing one.
     */
    public class PingMeCoversationsObserver extends ExtendedDataSetObserver {
        @Override
        public void onInserted() {
            getHandler().post(new Runnable() {
                public void run() {
                    if (itemsList.getAdapter() instanceof ConversationsScreenAdapter) {
                        // restartLoader builds a new loader with the current search text, unlike
                        // onContentChanged, which reuses the existing loader. This insert branch
                        // does not check currentState, only the adapter type.
                        getSupportLoaderManager().restartLoader(PINGS_LOADER_ID, null, PingMe.this);
                    }
                    setAllUnreadMessages();
                }
            });
        }

        @Override
        public void onChanged() {
            if (itemsList != null && currentState == state.CONVERSATIONS) {
                itemsList.post(new Runnable() {

                    @Override
                    public void run() {
                        if (itemsList.getAdapter() instanceof ConversationsScreenAdapter) {
                            MessageThreadItem.removeDataSetObserver(conversationObserver);
                            if (itemsList.getAdapter() instanceof ConversationsScreenAdapter) {
                                Loader loader = getSupportLoaderManager().getLoader(PINGS_LOADER_ID);
                                if (loader != null) {
                                    loader.onContentChanged();
                                }
                            }
                            MessageThreadItem.addDataSetObserver(conversationObserver);
                        }
                    }
                });
            }
        }
    }

    /**
     * Reacts to message info inserts and changes. The unread-messages badge is refreshed at once,
     * and the conversations loader is reloaded when that tab is showing.
     */
    public class PingMeLastTextCoversationsObserver extends ExtendedDataSetObserver {
        @Override
        public void onInserted() {
            setAllUnreadMessages();
            if (itemsList != null && currentState == state.CONVERSATIONS) {
                itemsList.post(new Runnable() {

                    @Override
                    public void run() {
                        UserItem.removeDataSetObserver(userItemsObserver);
                        if (itemsList.getAdapter() instanceof ConversationsScreenAdapter) {
                            Loader loader = getSupportLoaderManager().getLoader(PINGS_LOADER_ID);
                            if (loader != null) {
                                loader.onContentChanged();
                            }
                        }
                        UserItem.addDataSetObserver(userItemsObserver);
                    }
                });
            }
        }

        @Override
        public void onChanged() {
            setAllUnreadMessages();

            if (itemsList != null && currentState == state.CONVERSATIONS) {

                itemsList.post(new Runnable() {

                    @Override
                    public void run() {
                        UserItem.removeDataSetObserver(userItemsObserver);
                        if (itemsList.getAdapter() instanceof ConversationsScreenAdapter) {
                            Loader loader = getSupportLoaderManager().getLoader(PINGS_LOADER_ID);
                            if (loader != null) {
                                loader.onContentChanged();
                            }
                        }
                        UserItem.addDataSetObserver(userItemsObserver);
                    }
                });
            }
        }
    }

    /**
     * Applies the search text to the current list adapter's filter. Friends, conversations and
     * address book adapters are filtered. News and the settings placeholder are not.
     */
    class SearchTextWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
            Adapter adapter = itemsList.getAdapter();

            if (adapter instanceof FriendsScreenAdapter) {
                ((FriendsScreenAdapter) itemsList.getAdapter()).getFilter().filter(s);
            } else if (adapter instanceof ConversationsScreenAdapter) {
                ((ConversationsScreenAdapter) itemsList.getAdapter()).getFilter().filter(s);
            } else if (adapter instanceof AdressBookAdapter) {
                ((AdressBookAdapter) itemsList.getAdapter()).getFilter().filter(s);
            }
            // Keeps a reference to the EditText's Editable rather than a copy, so lastSerach
            // follows later typing as well.
            lastSerach = s;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    }

    /**
     * Long-press menus for the list. Friends and conversations get a single Delete entry, and news
     * gets Delete plus Delete all. Returning true consumes the press. Any exception re-applies the
     * tab highlight and returns false.
     */
    private class ListItemLongClickListener implements AdapterView.OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(AdapterView<?> adpterView, View view, final int position, long id) {

            try {
                if (currentState == state.FRIENDS && itemsList.getAdapter() instanceof FriendsScreenAdapter) {
                    final CharSequence[] items = {getString(R.string.delete)};

                    // The adapter item is the cursor at the pressed position. Its row is copied
                    // into a UserItem so the dialog can save it after the cursor has moved on.
                    DBHelper.UserItemCursor userCursor = (DBHelper.UserItemCursor) adpterView.getAdapter().getItem(position);

                    final UserItem user = new UserItem(getDBHelper());
                    user._id = userCursor.getColId();
                    user.extUserId = userCursor.getColExtUserId();
                    user.fbId = userCursor.getColFBId();
                    user.indexLetter = userCursor.getColIndexLetter();
                    user.visible = userCursor.getColVisible() == 1 ? true : false;
                    // These columns are read only when the schema version has them: deleted after
                    // version 4, useFbAvatar after 6 and seenAt after 7.
                    if (DBHelper.DB_CURRENT_VERSION > 4) {
                        user.deleted = userCursor.getColDeleted() == 1 ? true : false;
                    }
                    if (DBHelper.DB_CURRENT_VERSION > 6) {
                        user.useFbAvatar = userCursor.getColUseFbAvatar() == 1 ? true : false;
                    }
                    if (DBHelper.DB_CURRENT_VERSION > 7) {
                        user.seenAt = userCursor.getColSeenAt();
                    }
                    user.personRecordId = userCursor.getColPersonRecordId().intValue();
                    user.status = userCursor.getColStatus();
                    user.mainUserId = userCursor.getColMainUserId();
                    user.firstName = userCursor.getColFirstName();
                    user.lastName = userCursor.getColLastName();
                    user.outgoingColor = userCursor.getColOutgoingColor();
                    user.extLastUpdateId = userCursor.getColExtLastUpdateId();
                    user.extUserId = userCursor.getColExtUserId();

                    AlertDialog.Builder builder = new AlertDialog.Builder(PingMe.this);
                    builder.setTitle(user.getVisibleName());
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {

                            // Deletion is soft: the user row is kept, marked invisible and
                            // deleted, saved, and then the contacts task runs.
                            user.visible = false;
                            user.deleted = true;
                            user.insertOrUpdate();

                            FlurryAgent.onEvent("[Contact Info] Remove From Contacts");

                            PmeContactsAsyncTask pmeContactsAsyncTask = new PmeContactsAsyncTask(PingMe.this, getDBHelper());
                            pmeContactsAsyncTask.execute();

                            dialog.dismiss();
                            if (itemsList.getAdapter() instanceof FriendsScreenAdapter) {
                                ((FriendsScreenAdapter) itemsList.getAdapter()).notifyDataSetChanged();
                                itemsList.invalidate();
                            }
                        }
                    });
                    Dialog dialog = builder.create();
                    dialog.setOwnerActivity(PingMe.this);
                    dialog.show();

                    return true;
                }
                else if (currentState == state.CONVERSATIONS) {

                    final CharSequence[] items = {getString(R.string.delete)};

                    // Only the fields needed to identify the thread are copied before the dialog.
                    // The delete below uses its _id.
                    DBHelper.MessageThreadCursor messageThreadCursor = (DBHelper.MessageThreadCursor) adpterView.getAdapter().getItem(position);
                    final MessageThreadItem messageThreadItem = new MessageThreadItem(getDBHelper());
                    messageThreadItem._id = messageThreadCursor.getColId();
                    messageThreadItem.extMessageThreadId = messageThreadCursor.getColExtMessagetThreadId();
                    messageThreadItem.name = messageThreadCursor.getColName();
                    messageThreadItem.renamed = messageThreadCursor.getColRenamed() == 1 ? true : false;
                    messageThreadItem.lastMessageDate = messageThreadCursor.getColLastMessageDate();
                    messageThreadItem.lastMessageText = messageThreadCursor.getColLastMessageText();
                    messageThreadItem.sendLocation = messageThreadCursor.getColSendLocation() == 1 ? true : false;
                    messageThreadItem.messageCount = messageThreadCursor.getColMessageCount();
                    messageThreadItem.state = messageThreadCursor.getColState();
                    messageThreadItem.mainUserId = messageThreadCursor.getColMainUserId();

                    AlertDialog.Builder builder = new AlertDialog.Builder(PingMe.this);
                    builder.setTitle(" ");
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {

                            FlurryAgent.logEvent("Conversation] Ping Deleted");

                            // Order of removal: user-thread links first, then each message info
                            // together with its message, and the thread last, so no link or
                            // message row is left pointing at a deleted thread.
                            UserThreadRels[] rels = getDBHelper().getUserRelsWithThreadIds(messageThreadItem._id);
                            if (rels != null) {
                                for (UserThreadRels rel : rels) {
                                    rel.delete();
                                }
                            }

                            MessageInfoItem[] msgInfoItems = getDBHelper().getMessageInfoItemsForMessageThreadId(messageThreadItem._id);
                            if (msgInfoItems != null) {
                                for (MessageInfoItem msgInfoItem : msgInfoItems) {
                                    MessageItem messageItem = getDBHelper().getMessageItemWithId(msgInfoItem.messageItemId);
                                    if (messageItem != null) {
                                        messageItem.delete();
                                    }
                                    msgInfoItem.delete();
                                }
                            }

                            messageThreadItem.delete();
                            dialog.dismiss();

                            // The reload is posted and happens only if the conversations adapter
                            // is still showing. The badge is refreshed right after.
                            getHandler().post(new Runnable() {
                                public void run() {
                                    if (itemsList.getAdapter() instanceof ConversationsScreenAdapter) {
                                        getSupportLoaderManager().restartLoader(PINGS_LOADER_ID, null, PingMe.this);
                                    }
                                }
                            });

                            setAllUnreadMessages();
                        }
                    });
                    Dialog dialog = builder.create();
                    dialog.setOwnerActivity(PingMe.this);
                    dialog.show();

                    return true;

                } else if (currentState == state.NEWS) {
                    final CharSequence[] items = {getString(R.string.delete), getResources().getString(R.string.delete_all_news)};

                    DBHelper.NewsItemCursor newsItemCursor = (DBHelper.NewsItemCursor) adpterView.getAdapter().getItem(position);
                    final NewsItem newsItem = new NewsItem(getDBHelper());
                    newsItem._id = newsItemCursor.getColId();

                    AlertDialog.Builder builder = new AlertDialog.Builder(PingMe.this);
                    builder.setTitle(getString(R.string.edit_news));
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {

                            // Item 0 deletes this entry and reloads news. Item 1 opens the
                            // delete-all confirmation, which deletes every news row and reopens
                            // the news tab.
                            if (item == 0) {
                                newsItem.delete();
                                if (itemsList.getAdapter() instanceof NewsScreenAdapter) {
                                    getSupportLoaderManager().restartLoader(NEWS_LOADER_ID, null, PingMe.this);
                                }
                            } else if (item == 1) {
                                deleteAllNews();
                            }
                            dialog.dismiss();
                        }
                    });
                    Dialog dialog = builder.create();
                    dialog.setOwnerActivity(PingMe.this);
                    dialog.show();

                    return true;
                }
            } catch (Exception ex) {
                setActiveTab();
                return false;
            }
            return false;
        }
    }

    /**
     * Short-tap handling for each tab. Friends and SEND_MESSAGE news entries open or create a
     * personal thread with a user. Conversations open the tapped thread, address book rows open
     * the contact, and other news entries open links or profiles.
     */
    private class ListItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            if (currentState == state.FRIENDS) {
                FriendsScreenAdapter adapter = ((FriendsScreenAdapter) itemsList.getAdapter());
                int type = adapter.getItemViewType(position);

                // View type 0 is a contact row and type 2 opens MainUserActivity. Other types do
                // nothing.
                if (type == 0) {
                    DBHelper.UserItemCursor userCursor = (DBHelper.UserItemCursor) adapter.getItem(position);
                    if (userCursor != null) {
                        long userId = userCursor.getColId();
                        // The user id is read before the cursor is closed. No other column of that
                        // cursor is used after this.
                        userCursor.close();
                        ArrayList<MessageThreadItem> personalThreads = getDBHelper().getPersonalMessageThreadListForUserWithId(userId);

                        MessageThreadItem messageThreadItem = null;

                        // Zero personal threads creates one with a new UUID, state THREAD_CREATED
                        // and a user link. More than one hands the choice to UserPingsActivity and
                        // returns. Exactly one is used directly.
                        if (personalThreads == null || personalThreads.size() == 0) {
                            FlurryAgent.logEvent("[Contact Info] Create a New Ping");

                            messageThreadItem = new MessageThreadItem(getDBHelper());
                            messageThreadItem.mainUserId = getDBHelper().getCurrentMainUser()._id;
                            messageThreadItem.extMessageThreadId = BaseDBObject.createUUID();
                            messageThreadItem.state = MessageThreadItem.THREAD_CREATED;
                            messageThreadItem.insertOrUpdate();

                            UserThreadRels userThreadRels = new UserThreadRels(getDBHelper());
                            userThreadRels.messageThreadId = messageThreadItem._id;
                            userThreadRels.userItemId = userId;
                            userThreadRels.insertOrUpdate();
                        } else {
                            if (personalThreads != null && personalThreads.size() > 1) {
                                Intent intent = new Intent(PingMe.this, UserPingsActivity.class);
                                intent.putExtra("user_id", userId);
                                intent.putExtra("personal", true);
                                startActivity(intent);

                                return;
                            }
                            if (personalThreads != null) {
                                messageThreadItem = personalThreads.get(0);
                            }
                        }
                        if (userId != -1) {
                            // Makes sure the user is linked to the chosen thread. For a thread
                            // created above, the link already exists, so no second link is
                            // written.
                            if (getDBHelper().getUserRelsWithIDs(userId, messageThreadItem._id) == null) {
                                UserThreadRels userThreadRelsItem = new UserThreadRels(getDBHelper());
                                userThreadRelsItem.messageThreadId = messageThreadItem._id;
                                userThreadRelsItem.userItemId = userId;
                                userThreadRelsItem.insertOrUpdate();
                            }

                            // Message 67 goes to the service only while it is bound. The thread
                            // screen opens either way.
                            if (mBoundService != null && isBound) {
                                mBoundService.getHandler().sendEmptyMessage(67);
                            }

                            Intent sendMessageIntent = new Intent(PingMe.this, MessageThreadActivity.class);
                            sendMessageIntent.putExtra("message_thread_id", messageThreadItem._id);
                            startActivity(sendMessageIntent);
                        }
                    }
                } else if (type == 2) {
                    Intent mainUserIntent = new Intent(PingMe.this, MainUserActivity.class);
                    startActivity(mainUserIntent);
                }
            } else if (currentState == state.CONVERSATIONS) {
                if (itemsList != null && itemsList.getAdapter() instanceof ConversationsScreenAdapter) {
                    ConversationsScreenAdapter adapter = (ConversationsScreenAdapter) itemsList.getAdapter();

                    DBHelper.MessageThreadCursor cc = null;
                    long _id = -1;
                    // The adapter's own cursor is preferred. If the adapter is empty or its cursor
                    // is closed, the threads are queried again with the same search text and read
                    // at the same position, and _id stays -1 if that query has no rows.
                    if (adapter != null && !adapter.isEmpty()) {
                        cc = (DBHelper.MessageThreadCursor) adapter.getItem(position);
                    }
                    if (cc != null && !cc.isClosed()) {
                        _id = cc.getColId();
                    } else {
                        // fall back to querying the threads directly
                        String like;
                        if (lastSerach == null) {
                            like = "";
                        } else {
                            like = lastSerach.toString();
                        }
                        if (like.equals("")) {
                            cc = (DBHelper.MessageThreadCursor) getDBHelper().getMessageThreads();
                        } else {
                            cc = (DBHelper.MessageThreadCursor) getDBHelper().getMessageThreadsWithLike(like);
                        }
                        if (cc != null && cc.getCount() > 0) {
                            cc.moveToPosition(position);
                            _id = cc.getColId();
                        }
                        if (cc != null) {
                            cc.close();
                        }
                    }

                    Intent messageThreadIntent = new Intent(PingMe.this, MessageThreadActivity.class);
                    // -1 is written so the service-start path in onResume finds no old message id.
                    // It is passed as an int, which may be why onResume falls back to getInt when
                    // getLong throws.
                    SharedPreferencesHelper.getInstance(getApplicationContext()).putPreference("last_msg_id", -1);

                    messageThreadIntent.putExtra("message_thread_id", _id);
                    startActivity(messageThreadIntent);
                }
            } else if (currentState == state.CONTACTS) {
                if (itemsList != null && itemsList.getAdapter() instanceof AdressBookAdapter) {
                    AdressBookAdapter adapter = (AdressBookAdapter) itemsList.getAdapter();
                    // The adapter item is an address-book id string. A contact not yet stored as a
                    // user opens AdressBookItemActivity with the id parsed to a Long. A stored one
                    // opens UserItemActivity with its pings shown.
                    String addressBookId = adapter.getItem(position);
                    if (addressBookId != null) {
                        UserItem userItem = getDBHelper().getUserItemWithPersonalRecordId(addressBookId);
                        if (userItem == null) {
                            Intent userItemIntent = new Intent(PingMe.this, AdressBookItemActivity.class);
                            userItemIntent.putExtra("adressbook_id", Long.valueOf(addressBookId));
                            startActivity(userItemIntent);
                        } else {
                            Intent userItemIntent = new Intent(PingMe.this, UserItemActivity.class);
                            userItemIntent.putExtra("user_id", userItem._id);
                            userItemIntent.putExtra("show_pings", true);
                            startActivity(userItemIntent);
                        }
                    }
                }
            } else if (currentState == state.NEWS) {
                NewsScreenAdapter adapter = (NewsScreenAdapter) itemsList.getAdapter();
                DBHelper.NewsItemCursor cursor = (DBHelper.NewsItemCursor) adapter.getItem(position);
                int type = cursor.getColType();

                // The item is marked read before its action runs, whatever the type.
                NewsItem item = getDBHelper().getNewsItemWithId(cursor.getColId());
                if (item != null) {
                    item.unread = false;
                    item.insertOrUpdate();
                }
                // The link is taken from the content column. Any failure here, including a missing
                // browser for openLink, is caught and logged, so a tap with no handler does
                // nothing visible.
                if (type == NewsItem.OPEN_LINK) {
                    try {
                        String link = cursor.getColContent();
                        if (link != null) {
                            if (link.contains("youtube")) {
                                // The video id is the text after "v=" up to the next "&" after
                                // it, or to the end. Example: "watch?v=abc&t=5" gives start 8,
                                // end 11, id "abc". An "&" that comes before "v=" is not used as
                                // the end.
                                int startIndex = link.indexOf("v=");
                                if (startIndex == -1) {
                                    openLink(link);
                                } else {
                                    startIndex += 2;

                                    int endIndex = link.indexOf("&", startIndex);
                                    if (endIndex == -1)
                                        endIndex = link.length();

                                    String videoId = link.substring(startIndex, endIndex);

                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
                                    intent.putExtra("VIDEO_ID", videoId);
                                    try {
                                        startActivity(intent);
                                    } catch (ActivityNotFoundException ex) {
                                        // If no app handles the vnd.youtube URI, the original link
                                        // opens as an ordinary URL instead.
                                        openLink(link);
                                    }
                                }
                            } else {
                                openLink(link);
                            }
                        }
                    } catch (Exception e) {
                        Logger.info(this, "" + e.getMessage());
                    }
                } else if (type == NewsItem.SEND_MESSAGE) {
                    // For SEND_MESSAGE and profile entries, the content column must hold a numeric
                    // user id. Non-numeric content makes Long.parseLong throw here, and this
                    // branch has no catch. The thread handling then follows the same steps as the
                    // friends tab.
                    long userId = Long.parseLong(cursor.getColContent());
                    if (userId != -1) {

                        ArrayList<MessageThreadItem> personalThreads = getDBHelper().getPersonalMessageThreadListForUserWithId(userId);

                        MessageThreadItem messageThreadItem = null;

                        if (personalThreads == null || personalThreads.size() == 0) {
                            FlurryAgent.logEvent("[Contact Info] Create a New Ping");

                            messageThreadItem = new MessageThreadItem(getDBHelper());
                            messageThreadItem.mainUserId = getDBHelper().getCurrentMainUser()._id;
                            messageThreadItem.extMessageThreadId = BaseDBObject.createUUID();
                            messageThreadItem.state = MessageThreadItem.THREAD_CREATED;
                            messageThreadItem.insertOrUpdate();

                            UserThreadRels userThreadRels = new UserThreadRels(getDBHelper());
                            userThreadRels.messageThreadId = messageThreadItem._id;
                            userThreadRels.userItemId = userId;
                            userThreadRels.insertOrUpdate();
                        } else {
                            if (personalThreads != null && personalThreads.size() > 1) {
                                Intent intent = new Intent(PingMe.this, UserPingsActivity.class);
                                intent.putExtra("user_id", userId);
                                intent.putExtra("personal", true);
                                startActivity(intent);

                                return;
                            }
                            if (personalThreads != null) {
                                messageThreadItem = personalThreads.get(0);
                            }
                        }
                        if (userId != -1) {
                            if (getDBHelper().getUserRelsWithIDs(userId, messageThreadItem._id) == null) {
                                UserThreadRels userThreadRelsItem = new UserThreadRels(getDBHelper());
                                userThreadRelsItem.messageThreadId = messageThreadItem._id;
                                userThreadRelsItem.userItemId = userId;
                                userThreadRelsItem.insertOrUpdate();
                            }

                            if (mBoundService != null && isBound) {
                                mBoundService.getHandler().sendEmptyMessage(67);
                            }

                            Intent sendMessageIntent = new Intent(PingMe.this, MessageThreadActivity.class);
                            sendMessageIntent.putExtra("message_thread_id", messageThreadItem._id);
                            startActivity(sendMessageIntent);
                        }
                    }
                } else if (type == NewsItem.SHOW_PROFILE_STATUS || type == NewsItem.SHOW_PROFILE_AVATAR) {
                    // Both profile news types open UserItemActivity for the parsed user id,
                    // without the "show_pings" extra.
                    long userId = Long.parseLong(cursor.getColContent());
                    if (userId != -1) {
                        Intent userItemIntent = new Intent(PingMe.this, UserItemActivity.class);
                        userItemIntent.putExtra("user_id", userId);
                        startActivity(userItemIntent);
                    }
                }
            } else if (currentState == state.SETTINGS) {
            }
        }

        /**
         * Opens the link with ACTION_VIEW. startActivity throws ActivityNotFoundException when
         * nothing can show it, and the caller's catch handles that.
         */
        private void openLink(String link) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(link));

            startActivity(intent);
        }
    }
}
