/*
 * Renders one of five settings pages, chosen by the "type" string extra: a top-level menu, an
 * outgoing chat-bubble color picker, a wallpaper grid, and two lists of on/off preference
 * switches. onCreate picks the layout and the state value. A per-page builder then fills the
 * items_layout container, while the wallpaper grid is wired inline. The first two menu rows open
 * this same activity again with another type. Picking a color sends a "user_set" command in the
 * background and saves the color locally only when message 43 arrives. Picking a wallpaper stores
 * its index in shared preferences at once and redraws the grid.
 */
package com.valdedex.pingme;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.valdedex.pingme.common.AbstractUserItem;
import com.valdedex.pingme.common.MainUserItem;
import com.valdedex.pingme.common.MainUserRegistrationInfoItem;
import com.valdedex.pingme.common.UserItem;
import com.valdedex.pingme.common.json.NetworkCommandJson;
import com.valdedex.pingme.network.SendCommandAsyncTask;
import com.valdedex.pingme.ui.views.StateSwitcher;
import com.valdedex.pingme.utils.DateHelper;
import com.valdedex.pingme.utils.Logger;
import com.valdedex.pingme.utils.SharedPreferencesHelper;

import java.util.Date;

import org.json.JSONObject;

/**
 * Serves as click listener for menu rows and color balloons and as item click listener for the
 * wallpaper grid. It is also passed to every StateSwitcher as its touch listener.
 */
public class SettingsActivity extends CommonActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Which page this instance shows. It is set once in onCreate, and onClick reads it to tell a
     * menu-row tap from a color tap.
     */
    private static enum state {
        SETTINGS,
        CHAT_COLOR_SETTINGS,
        WALPAPER,
        NEWS,
        APP_SETTINGS
    }

    private state currentState;
    /**
     * Position in WallpaperAdapter.drawableIds of the chosen wallpaper. It is read from the
     * "wallpaper_num" preference (default 0), and getView compares each cell with it to place the
     * check mark.
     */
    private int walpaperNum;
    /**
     * Color index sent in the latest "user_set" request. It is held until message 43 arrives, so
     * only a color the server accepted is written to the main user.
     */
    private int color;


    /**
     * Runs on the activity's handler. Both outcomes dismiss the progress shown in onClick.
     */
    @Override protected void handleMessageActivity(Message msg) {
        switch (msg.what) {
            // 43: the new outgoing color was accepted by the server
            case 43:
                hideProgress();
                // The main user is reloaded, given the pending color, saved and flagged through
                // setMainUserItemChanged. Then the list is rebuilt so the check mark moves to the
                // new color.
                MainUserItem currentItem = getDBHelper().getCurrentMainUser();
                currentItem.outgoingColor = color;
                currentItem.insertOrUpdate();
                getDBHelper().setMainUserItemChanged();
                chatColorSettings();
                break;
            // 44: the request failed
            case 44:
                hideProgress();
                break;
        }
    }


    @SuppressWarnings("deprecation")
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra picks both the layout and the state. An unknown value logs and closes the
        // screen before any view lookups.
        String type = getIntent().getStringExtra("type");
        if (type != null) {
            if (type.equals("chat")) {
                setContentView(R.layout.chat_color_settings_layout);
                currentState = state.CHAT_COLOR_SETTINGS;
            } else if (type.equals("settings")) {
                setContentView(R.layout.settings_options_layout);
                currentState = state.SETTINGS;
            } else if (type.equals("news")) {
                setContentView(R.layout.news_settings);
                currentState = state.NEWS;
            } else if (type.equals("app_settings")) {
                setContentView(R.layout.app_settings);
                currentState = state.APP_SETTINGS;
            } else if (type.equals("wallpaper")) {
                setContentView(R.layout.walpaper_settings_layout);
                currentState = state.WALPAPER;
                // The saved index must be read before the adapter is built, because getView
                // compares each cell with walpaperNum.
                walpaperNum = SharedPreferencesHelper.getInstance(this).getPreferences().getInt("wallpaper_num", 0);
                WallpaperAdapter adapter = new WallpaperAdapter(this);
                GridView grid = (GridView) findViewById(R.id.wallpapers_grid);
                grid.setAdapter(adapter);
                grid.setOnItemClickListener(this);
                setTitleText(R.string.chat_wallpaper);
            } else {
                Logger.info(this, "Not found extra");
                finish();
                return;
            }
        }

        // A dithered pattern bitmap is tiled in both directions and set as the background of
        // root_layout. So every one of the five layouts needs a view with that id.
        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.bg_pattern);
        BitmapDrawable bd = new BitmapDrawable(getResources(), bm);
        bd.setDither(true);
        bd.setTileModeXY(android.graphics.Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

        // Each list page fills items_layout after its title is set; the wallpaper grid was already
        // populated above.
        switch (currentState){
            case SETTINGS:
                setTitleText(R.string.settings);
                selectSettings();
                break;
            case CHAT_COLOR_SETTINGS:
                setTitleText(R.string.settings);
                chatColorSettings();
                break;
            case NEWS:
                setTitleText(R.string.settings);
                newsSettings();
                break;
            case APP_SETTINGS:
                setTitleText(R.string.settings);
                appSettings();
                break;
            case WALPAPER:
                setTitleText(R.string.chat_wallpaper);
                break;
        }

        findViewById(R.id.root_layout).setBackgroundDrawable(bd);
    }

    /**
     * Builds one switch row per news_options_array entry and pairs entry i with key prefNames[i];
     * each switch starts on when the key is unset. The array must have at most two entries, or
     * prefNames[i] throws ArrayIndexOutOfBoundsException.
     */
    private void newsSettings() {
        String[] optionsList = getResources().getStringArray(R.array.news_options_array);
        LinearLayout layout = (LinearLayout) findViewById(R.id.items_layout);
        layout.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        String[] prefNames = new String[]{"show_status_changes", "show_avatar_changes"};

        if (optionsList != null) {
            for (int i = 0; i < optionsList.length; i++) {

                ViewGroup customLayout = (ViewGroup) inflater.inflate(R.layout.option_layout, null);
                TextView text = (TextView) customLayout.findViewById(R.id.option_text);
                StateSwitcher switcher = (StateSwitcher) customLayout.findViewById(R.id.switcher);
                switcher.setCanSwitch(true);
                switcher.setSwitcherTouchListener(this);

                boolean currentPref = SharedPreferencesHelper.getInstance(this).getPreferences().getBoolean(prefNames[i], true);
                switcher.setCurrentState(currentPref);
                // The switcher carries its preference key. This class never writes these keys
                // itself; only "wallpaper_num" is written here.
                switcher.setPreferenceKey(prefNames[i]);

                text.setText(optionsList[i]);
                layout.addView(customLayout);

                // The last row hides its divider, so the list ends without a trailing separator
                // line.
                if (i == optionsList.length - 1) {
                    customLayout.findViewById(R.id.option_settings_line).setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Same pattern as newsSettings with four keys, all on when unset. Entries of
     * app_setting_options_array match keys by index, so entry 2 drives "sound_notify", and the
     * array must have at most four entries.
     */
    private void appSettings() {
        String[] optionsList = getResources().getStringArray(R.array.app_setting_options_array);
        LinearLayout layout = (LinearLayout) findViewById(R.id.items_layout);
        layout.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        String[] prefNames = new String[]{"geo_location", "opened_not_notify",
                "sound_notify", "vibro_notify"};

        if (optionsList != null) {
            for (int i = 0; i < optionsList.length; i++) {

                ViewGroup customLayout = (ViewGroup) inflater.inflate(R.layout.option_layout, null);
                TextView text = (TextView) customLayout.findViewById(R.id.option_text);
                StateSwitcher switcher = (StateSwitcher) customLayout.findViewById(R.id.switcher);
                switcher.setCanSwitch(true);
                switcher.setSwitcherTouchListener(this);

                boolean currentPref = SharedPreferencesHelper.getInstance(this).getPreferences().getBoolean(prefNames[i], true);
                switcher.setCurrentState(currentPref);
                switcher.setPreferenceKey(prefNames[i]);

                text.setText(optionsList[i]);
                layout.addView(customLayout);

                if (i == optionsList.length - 1) {
                    customLayout.findViewById(R.id.option_settings_line).setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Builds one bubble preview per colors_array entry, styled as an outgoing message from "you"
     * with the current time and the color name as its body. Row i previews color index i, and the
     * row equal to the main user's outgoingColor shows the check mark.
     */
    @SuppressWarnings("deprecation")
    private void chatColorSettings() {
        String[] colorsList = getResources().getStringArray(R.array.colors_array);
        LinearLayout layout = (LinearLayout) findViewById(R.id.items_layout);
        // Clearing first matters because handleMessageActivity calls this again after a color
        // change; without it the rows would be duplicated.
        layout.removeAllViews();

        MainUserItem item = getDBHelper().getCurrentMainUser();
        int defaultColorIndex = item.outgoingColor;

        if (colorsList != null) {
            for (int i = 0; i < colorsList.length; i++) {
                RelativeLayout layoutItem = new RelativeLayout(this);
                layoutItem.setPadding(10, 10, 10, 10);
                layoutItem.setBackgroundDrawable(getResources().getDrawable(R.drawable.black_button_selector));

                // A throwaway UserItem carries index i so the AbstractUserItem helpers return that
                // index's balloon, info and text colors. It is never saved here.
                UserItem user = new UserItem(getDBHelper());
                user.outgoingColor = i;

                //outgoing sender layout
                LinearLayout baloonLayout = new LinearLayout(this);
                // The tag holds the color index that onClick sends. Only the balloon is clickable,
                // not the whole row.
                baloonLayout.setTag(i);
                baloonLayout.setOnClickListener(this);
                baloonLayout.setOrientation(LinearLayout.VERTICAL);
                Drawable lDrawable = getResources().getDrawable(R.drawable.outgoing_balloon);
                int balloonColor = AbstractUserItem.getBaloonColor(user);
                // MULTIPLY scales each channel of the balloon image by the color. For example, a
                // white pixel becomes exactly balloonColor and a black one stays black.
                lDrawable.setColorFilter(balloonColor, PorterDuff.Mode.MULTIPLY);
                baloonLayout.setBackgroundDrawable(lDrawable);

                //inner info layout
                RelativeLayout innerLayout = new RelativeLayout(this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                baloonLayout.addView(innerLayout, params);

                String sender = getResources().getString(R.string.you);
                TextView senderName = new TextView(this);
                // Sizes are multiplied by PingMeApplication.density, so at density 2.0 the minimum
                // width is 200 px.
                senderName.setMinWidth((int) (100 * PingMeApplication.density));
                senderName.setGravity(Gravity.LEFT);
                senderName.setTextColor(AbstractUserItem.getInfoDataColor(user));
                senderName.setTextSize(12);
                senderName.setText(sender);
                // The fixed ids 88, 66, 99 and 656 are never looked up in this class. Only 656 is
                // used, through the LEFT_OF rule that places the balloon beside the check mark.
                senderName.setId(88);
                //add sender name
                innerLayout.addView(senderName, params);

                //add date
                TextView date = new TextView(this);
                // The preview time is the current time, formatted with the device's time format
                // setting.
                Date currentDate = DateHelper.getDate(DateHelper.getCurrentTimeStamp());
                date.setText(DateHelper.getFormattedDate(currentDate, DateFormat.getTimeFormat(this), true));
                date.setTextColor(AbstractUserItem.getInfoDataColor(user));
                date.setTextSize(10);
                date.setId(66);
                int pad = (int) (2 * PingMeApplication.density);
                date.setPadding(pad, pad, pad, pad);

                RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rlParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                rlParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                innerLayout.addView(date, rlParams);

                String colorName = colorsList[i];
                TextView colorNameView = new TextView(this);
                colorNameView.setMinWidth((int) (100 * PingMeApplication.density));
                colorNameView.setGravity(Gravity.LEFT);
                colorNameView.setTextColor(AbstractUserItem.getTextColor(user));
                colorNameView.setTextSize(14);
                colorNameView.setText(colorName);
                colorNameView.setId(99);

                //add check item
                ImageView checkmarkView = new ImageView(this);
                checkmarkView.setImageDrawable(getResources().getDrawable(R.drawable.checkmark));
                checkmarkView.setId(656);
                // INVISIBLE rather than GONE keeps the check mark's space, so every balloon placed
                // LEFT_OF it ends at the same right edge.
                if (i == defaultColorIndex) {
                    checkmarkView.setVisibility(View.VISIBLE);
                } else {
                    checkmarkView.setVisibility(View.INVISIBLE);
                }

                RelativeLayout.LayoutParams checkParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                checkParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                checkParam.addRule(RelativeLayout.CENTER_VERTICAL);
                layoutItem.addView(checkmarkView, checkParam);

                RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params2.addRule(RelativeLayout.LEFT_OF, checkmarkView.getId());
                params2.addRule(RelativeLayout.CENTER_VERTICAL);
                int p = (int) (10 * PingMeApplication.density);
                params2.setMargins(p, p, p, p);
                // The color name sits below innerLayout in the vertical balloon, as the message
                // text.
                baloonLayout.addView(colorNameView);
                layoutItem.addView(baloonLayout, params2);

                LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Margins of 5 scaled by density, truncated by the int cast: at density 1.5 that
                // gives 7 px on each side.
                params3.setMargins((int) (5 * PingMeApplication.density), (int) (5 * PingMeApplication.density), (int) (5 * PingMeApplication.density), (int) (5 * PingMeApplication.density));
                layout.addView(layoutItem, params3);
            }
        }
    }

    /**
     * Builds the top-level menu. It adds one tappable row per setting_options_array entry, tagged
     * with its index, then switch rows for "show_keyboard" and "switch_direction", then the
     * registered phone number.
     */
    private void selectSettings() {
        String[] optionsList = getResources().getStringArray(R.array.setting_options_array);
        LinearLayout layout = (LinearLayout) findViewById(R.id.items_layout);
        layout.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (optionsList != null) {
            for (int i = 0; i < optionsList.length; i++) {

                ViewGroup customLayout = (ViewGroup) inflater.inflate(R.layout.chat_option_layout, null);
                // onClick routes by this index: 0 opens the color page, 1 the wallpaper page, and
                // any other index does nothing.
                customLayout.setTag(i);
                customLayout.setOnClickListener(this);

                TextView text = (TextView) customLayout.findViewById(R.id.option_text);
                text.setText(optionsList[i]);

                layout.addView(customLayout);
            }
        }
        ViewGroup customLayout = (ViewGroup) inflater.inflate(R.layout.option_layout, null);
        TextView hideKeyboardText = (TextView) customLayout.findViewById(R.id.option_text);
        StateSwitcher switcher = (StateSwitcher) customLayout.findViewById(R.id.switcher);
        switcher.setCanSwitch(true);
        switcher.setSwitcherTouchListener(this);

        // This switch and the direction switch start off when unset, unlike the news and app
        // switches, which start on.
        boolean currentPref = SharedPreferencesHelper.getInstance(this).getPreferences().getBoolean("show_keyboard", false);
        switcher.setCurrentState(currentPref);
        switcher.setPreferenceKey("show_keyboard");

        hideKeyboardText.setText(getResources().getString(R.string.hide_keyboard));

        layout.addView(customLayout);


        ViewGroup switchDirectionLayout = (ViewGroup) inflater.inflate(R.layout.option_layout, null);
        TextView switchDirectionText = (TextView) switchDirectionLayout.findViewById(R.id.option_text);
        StateSwitcher switcherDirection = (StateSwitcher) switchDirectionLayout.findViewById(R.id.switcher);
        switcherDirection.setCanSwitch(true);
        switcherDirection.setSwitcherTouchListener(this);

        boolean currentDirectionPref = SharedPreferencesHelper.getInstance(this).getPreferences().getBoolean("switch_direction", false);
        switcherDirection.setCurrentState(currentDirectionPref);
        switcherDirection.setPreferenceKey("switch_direction");


        switchDirectionText.setText(getString(R.string.messages_position));
        layout.addView(switchDirectionLayout);
        // Only the last switch row hides its divider; the keyboard row keeps its line.
        switchDirectionLayout.findViewById(R.id.option_settings_line).setVisibility(View.GONE);

        MainUserRegistrationInfoItem info = getDBHelper().getCurrentRegistrationInfo();
        LinearLayout phoneLayout = (LinearLayout) inflater.inflate(R.layout.phone_number_layout, null);
        TextView number = (TextView) phoneLayout.findViewById(R.id.phone_number);
        // With registration info the number reads "+" followed by code and number, so code 1 and
        // number 5550100 give "+15550100". Without it the field is blank.
        if (info != null) {
            number.setText("+" + info.phoneCode + info.phoneNumber);
        } else {
            number.setText("");
        }

        layout.addView(phoneLayout);
    }

    /**
     * Routes by page. On SETTINGS an Integer tag opens a sub-page as a new SettingsActivity. On
     * CHAT_COLOR_SETTINGS the tag is a color index and a server update starts. Other pages ignore
     * clicks here.
     */
    @Override public void onClick(View view) {
        Object tagObj = view.getTag();
        if (currentState == state.SETTINGS) {
            if (tagObj instanceof Integer) {
                int tag = (Integer) tagObj;
                if (tag == 0) {
                    Intent intent = new Intent(this, SettingsActivity.class);
                    intent.putExtra("type", "chat");
                    startActivity(intent);
                } else if (tag == 1) {
                    Intent intent = new Intent(this, SettingsActivity.class);
                    intent.putExtra("type", "wallpaper");
                    startActivity(intent);
                }
            }
        } else if (currentState == state.CHAT_COLOR_SETTINGS) {
            // The unguarded cast holds because on this page only the balloons, each tagged with an
            // Integer color index, get this listener.
            int tag = (Integer) tagObj;
            MainUserItem item = getDBHelper().getCurrentMainUser();

            // The command targets the main user's extUserId with an empty "base" object and a
            // "state" object holding the index. Tapping row 3 sends state {"color":3}.
            NetworkCommandJson command = new NetworkCommandJson("user_set", item.extUserId);
            try {
                JSONObject base = new JSONObject();
                command.put("base", base);

                JSONObject state = new JSONObject();
                state.put("color", tag);
                // The index is kept in the field so that message 43 can apply it to the stored
                // user.
                this.color = tag;
                command.put("state", state);

                showProgress("Please wait....", true);
                // 43 and 44 are the codes delivered back to handleMessageActivity on success and
                // failure.
                SendCommandAsyncTask send = new SendCommandAsyncTask(getDBHelper(), this, 43, 44);
                send.execute(command);
                FlurryAgent.onEvent("[Settings] Outgoing Chat Color Changed");
            } catch (Exception ex) {
                Logger.error(this, "" + ex.getMessage());
                hideProgress();
            }

        }
    }

    /**
     * Saves the tapped grid position as the wallpaper index straight away, with no server round
     * trip, then refreshes the grid so the check mark moves.
     */
    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        walpaperNum = position;
        SharedPreferencesHelper.getInstance(this).putPreference("wallpaper_num", walpaperNum);
        FlurryAgent.onEvent("[Settings] Chat Wallpaper Changed");
        // The refresh is queued on getHandler() rather than run inside the click callback.
        getHandler().post(
                new Runnable() {
                    @Override public void run() {
                        ((WallpaperAdapter) ((GridView) findViewById(R.id.wallpapers_grid)).getAdapter()).notifyDataSetChanged();
                    }
                }
        );
    }

    /**
     * Feeds the wallpaper grid with preview drawables. Cell i shows drawableIds[i], and its check
     * mark is visible only when i equals the enclosing activity's walpaperNum.
     */
    public class WallpaperAdapter extends BaseAdapter {
        /**
         * Order matters: the stored "wallpaper_num" is a position in this list, so inserting or
         * reordering entries changes what saved values point to.
         */
        final int[] drawableIds = new int[]{
                R.drawable.bg_white_pattern_preview,
                R.drawable.chat_bg1_preview,
                R.drawable.chat_bg2_preview,
                R.drawable.chat_bg3_preview,
                R.drawable.chat_bg4_preview,
                R.drawable.chat_bg5_preview,
                R.drawable.chat_bg6_preview,
                R.drawable.chat_bg7_preview,
                R.drawable.chat_bg9_preview,
                R.drawable.chat_bg10_preview,
                R.drawable.chat_bg11_preview,
                R.drawable.chat_bg12_preview,
        };

        Context mContext;

        private Drawable drawable[];

        /**
         * All previews are loaded once, through the enclosing activity's resources, and getView
         * only reuses them.
         */
        @SuppressWarnings("deprecation") public WallpaperAdapter(Context c) {
            mContext = c;
            int i = 0;
            drawable = new Drawable[drawableIds.length];
            for (int id : drawableIds) {
                drawable[i] = getResources().getDrawable(drawableIds[i]);
                i++;
            }

        }

        @Override public int getCount() {
            return drawable.length;
        }

        /**
         * No item object is exposed; onItemClick uses the position directly.
         */
        @Override public Object getItem(int i) {
            return null;
        }

        @Override public long getItemId(int i) {
            return i;
        }

        /**
         * Reuses the recycled cell when one is given. Because cells are recycled, the check mark
         * visibility is set on every call, to visible or invisible.
         */
        @Override public View getView(int i, View view, ViewGroup viewGroup) {
            View v;
            if (view == null) {
                LayoutInflater vi = getLayoutInflater();
                v = vi.inflate(R.layout.wallpaper_item_layout, null);
            } else {
                v = view;
            }

            ImageView walpaper = (ImageView) v.findViewById(R.id.wallpaper_view);
            walpaper.setBackgroundDrawable(drawable[i]);

            if (i == walpaperNum) {
                v.findViewById(R.id.wallpaper_check).setVisibility(View.VISIBLE);
            } else {
                v.findViewById(R.id.wallpaper_check).setVisibility(View.INVISIBLE);
            }
            return v;
        }
    }
}
