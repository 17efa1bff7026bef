/*
 * Drives a multi-step account registration wizard in which each step is a main-user state stored
 * in the database. A step change writes the new state, then starts a fresh instance of this same
 * activity and finishes the current one, so initState inflates the layout that matches the stored
 * state. Network tasks report back by sending message codes that handleMessageActivity turns into
 * the next state, a toast or a retry. On the SMS step, a broadcast receiver and the text watcher
 * both feed the three-character code field, and a once-per-second timer fills a 0–100 progress bar
 * before the support buttons are enabled. onPause writes any half-entered phone number or profile
 * fields back to storage so a restart does not lose them.
 */
package com.valdedex.pingme;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.flurry.android.FlurryAgent;
import com.valdedex.pingme.common.MainUserItem;
import com.valdedex.pingme.common.MainUserRegistrationInfoItem;
import com.valdedex.pingme.common.MainUserStatusItem;
import com.valdedex.pingme.common.NewsItem;
import com.valdedex.pingme.common.json.NetworkCommandJson;
import com.valdedex.pingme.network.SendCommandAsyncTask;
import com.valdedex.pingme.network.registration.InstallAsyncTask;
import com.valdedex.pingme.network.registration.SignupAsyncTask;
import com.valdedex.pingme.network.registration.VerifyRegistrationAsyncTask;
import com.valdedex.pingme.network.utils.LoginManager;
import com.valdedex.pingme.utils.CommonUtils;
import com.valdedex.pingme.utils.DateHelper;
import com.valdedex.pingme.utils.ExtendedDataSetObserver;
import com.valdedex.pingme.utils.FacebookAvatarManager;
import com.valdedex.pingme.utils.Logger;
import com.valdedex.pingme.utils.SharedPreferencesHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateAccountActivity extends CommonActivity implements View.OnClickListener {
    /**
     * Length at which SMSTextWatcher hands the typed code to localHandler; the watcher checks for
     * exactly this length, so a longer paste is never submitted.
     */
    private static final int SMS_CODE_MAX_LETTERS = 3;
    private MainUserObserver mainUserObserver = new MainUserObserver();
    /**
     * Gates the call and contact-us buttons on the SMS step: onClick ignores both until initState
     * or the anim runnable sets ENABLED at the 100 mark.
     */
    private ButtonState buttonState = ButtonState.DISABLED;
    /**
     * Once true it stays true for this instance, because finishCreation only ever raises it; case
     * 24 reads it to record a Facebook-based registration in preferences.
     */
    private boolean isFacebookRegistration;
    /**
     * Created lazily by registerViaFacebook and reused, so onActivityResult can forward the
     * authorize result only after that method has run.
     */
    private Facebook facebook;
    /**
     * Refreshed from the database by initState, the observer, the receiver and several handler
     * cases, and read by onPause, onKeyDown and the creation methods; it can be null until
     * initState runs.
     */
    private MainUserItem currentMainUser;
    /**
     * Name of the private preferences file that save, restore and clear use for the Facebook
     * session; TOKEN and EXPIRES are the keys inside it.
     */
    private static final String KEY = "facebook-session";
    private static final String TOKEN = "access_token";
    private static final String EXPIRES = "expires_in";
    private InstallAsyncTask installAsyncTask;
    /**
     * Set on each onResume from the package manager and read by onCreateDialog to choose between a
     * dialog that can place the call and one that only shows the number.
     */
    private boolean hasTelephony;
    /**
     * Kept so the same watcher instance can be removed from the code field in initState and
     * onDestroy; without the reference a second watcher would be stacked on re-entry.
     */
    private TextWatcher smsTextWatcher;
    /**
     * In-memory copy of the verify_tries preference; case 23 re-reads the preference before using
     * it, so the preference is the value that counts.
     */
    private int tries;

    /**
     * Registered in onResume and removed in onPause, so it only reacts while the activity is in
     * the foreground.
     */
    public class MainUserObserver extends ExtendedDataSetObserver {
        @Override
        public void onChanged() {
            // When the stored user is in the profile-entry state, fills each empty name or email
            // field from the database copy, leaving any text the user already typed untouched.
            currentMainUser = getDBHelper().getCurrentMainUser();
            if (currentMainUser != null) {
                int mainUserState = getDBHelper().getMainUserState();
                if (mainUserState == MainUserItem.CREATE_ACCOUNT_INPUT_USER_DATA) {
                    final EditText firstName;
                    firstName = (EditText) findViewById(R.id.first_name_edit_text);
                    // Each field update is posted to the handler rather than applied directly, so
                    // the views are changed from the handler's thread and not from whatever thread
                    // fired onChanged.
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (firstName != null) {
                                if (firstName.getText() == null || firstName.getText().length() == 0) {
                                    firstName.setText(currentMainUser.firstName);
                                }
                            }
                        }
                    });
                    final EditText lastName;
                    lastName = (EditText) findViewById(R.id.last_name_edit_text);
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (lastName != null) {
                                if (lastName.getText() == null || lastName.getText().length() == 0) {
                                    lastName.setText(currentMainUser.lastName);
                                }
                            }
                        }
                    });
                    final EditText email;
                    email = (EditText) findViewById(R.id.email_edit_text);
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (email != null) {
                                if (email.getText() == null || email.getText().length() == 0) {
                                    email.setText(currentMainUser.email);
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Two-value switch for the support buttons; see buttonState.
     */
    private enum ButtonState {
        ENABLED, DISABLED
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Detaches the SMS watcher from the code field if this instance created one; findViewById can
     * return null here when another step's layout is showing.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (smsTextWatcher != null) {
            TextView smsText = (TextView) findViewById(R.id.sms_code_text);
            if (smsText != null) {
                smsText.removeTextChangedListener(smsTextWatcher);
            }
        }
    }

    /**
     * what value used only between SMSTextWatcher and localHandler, separate from the codes
     * handled by handleMessageActivity.
     */
    private static final int SMS_CODE_CHECK = 1234;

    /**
     * Receives the three-character code from SMSTextWatcher, parses it as an int and starts
     * verification; the task later reports through handleMessageActivity, where cases 22 and 23
     * hold the right-code and wrong-code branches.
     */
    private Handler localHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SMS_CODE_CHECK:
                    // For example "517" parses to 517 and goes to the task, while "5a7" throws
                    // NumberFormatException, shows the correct-number toast and starts no
                    // verification.
                    String smsCode = (String) msg.obj;
                    int smsCodeNumber;
                    try {
                        smsCodeNumber = Integer.parseInt(smsCode);
                    } catch (NumberFormatException ne) {
                        showToast(getResources().getString(R.string.input_correct_number), Toast.LENGTH_SHORT);
                        return;
                    }
                    showProgress("Verification", false);
                    VerifyRegistrationAsyncTask verification = new VerifyRegistrationAsyncTask(getDBHelper(), CreateAccountActivity.this);
                    verification.execute(smsCodeNumber);
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    /**
     * Central dispatcher for the integer codes sent back by the registration tasks and by the SMS
     * timer; most branches hide the progress dialog first, and the branches that move the wizard
     * write the new state, flag the change, start this activity again and finish.
     */
    @Override
    protected void handleMessageActivity(Message msg) {
        switch (msg.what) {
            // The verification was accepted, so the flow hands control to LoginManager without
            // changing the stored state here.
            case 22:
                FlurryAgent.logEvent("[Registration] Right Verification Code Submitted");
                LoginManager.getInstance().login(this);
                break;
            // The verification was rejected; a counter kept in preferences decides whether the
            // user may retry on this screen or is sent back to enter the number again.
            case 23:
                hideProgress();

                FlurryAgent.logEvent("[Registration] Wrong Verification Code Submitted");

                SharedPreferences prefs = SharedPreferencesHelper.getInstance(getApplicationContext()).getPreferences();
                tries = prefs.getInt("verify_tries", 0);

                // Trace: the first wrong code reads 0 and stores 1, the second reads 1 and stores
                // 2, the third reads 2, resets the counter to 0 and returns to phone entry, so
                // three rejections in a row force a new number.
                if (tries == 2) {
                    tries = 0;

                    SharedPreferencesHelper.getInstance(getApplicationContext()).putPreference("verify_tries", 0);

                    // The intent is built before the state change, but the new instance reads the
                    // state in initState, so the database write below must happen before
                    // startActivity.
                    Intent inputPhoneNumber = new Intent(this, CreateAccountActivity.class);
                    MainUserItem mainUserItem = getDBHelper().getCurrentMainUser();
                    mainUserItem.state = MainUserItem.CREATE_ACCOUNT_INPUT_PHONE;
                    mainUserItem.insertOrUpdate();
                    getDBHelper().setMainUserItemChanged();

                    startActivity(inputPhoneNumber);
                    finish();
                    return;
                }

                tries++;

                SharedPreferencesHelper.getInstance(getApplicationContext()).putPreference("verify_tries", tries);

                // The shake and cleared field let the user type a fresh three-character code,
                // which fires the watcher again.
                Animation a = AnimationUtils.loadAnimation(this, R.anim.shake);
                EditText edi = (EditText) findViewById(R.id.sms_code_text);
                edi.startAnimation(a);
                edi.setText("");

                // Clearing is_signed keeps the SMS receiver registration active on the next
                // onResume, so an incoming code can still fill the field.
                SharedPreferencesHelper.getInstance(this).putPreference("is_signed", false);
                break;
            // Cancels any login in progress and resets the code field the same way as a wrong
            // code, but without touching the retry counter.
            case 77:
                LoginManager.getInstance().cancel();
                hideProgress();

                Animation a1 = AnimationUtils.loadAnimation(this, R.anim.shake);
                EditText edi1 = (EditText) findViewById(R.id.sms_code_text);
                edi1.startAnimation(a1);
                edi1.setText("");

                SharedPreferencesHelper.getInstance(this).putPreference("is_signed", false);
                break;
            // Moves the wizard to the profile-entry step; if the background service is bound it is
            // asked to apply settings, fetch the user data and start login updates before the new
            // screen opens.
            case 78:
                hideProgress();

                currentMainUser = getDBHelper().getCurrentMainUser();
                currentMainUser.state = MainUserItem.CREATE_ACCOUNT_INPUT_USER_DATA;
                currentMainUser.insertOrUpdate();
                getDBHelper().setMainUserItemChanged();
                Intent inputContactDataIntent = new Intent(this, CreateAccountActivity.class);

                // mBoundService may not be bound yet, in which case the service calls are skipped
                // and only the state change happens.
                if (mBoundService != null) {
                    mBoundService.fixSettings();
                    mBoundService.getMainUserData();
                    mBoundService.startLoginUpdates();
                }

                startActivity(inputContactDataIntent);
                finish();
                break;
            // The number was accepted by the signup task, so the wizard moves to the SMS screen.
            case 19:
                hideProgress();
                FlurryAgent.logEvent("[Registration] Phone Number Submitted");
                currentMainUser = getDBHelper().getCurrentMainUser();
                currentMainUser.state = MainUserItem.CREATE_ACCOUNT_SMS_SCREEN;
                currentMainUser.insertOrUpdate();
                getDBHelper().setMainUserItemChanged();
                Intent smsScreen = new Intent(this, CreateAccountActivity.class);
                startActivity(smsScreen);
                finish();
                break;
            // Cases 20, 21 and 25 all end the wait and only show the network toast, leaving the
            // user on the current step to retry.
            case 20:
                hideProgress();
                showToast(getString(R.string.check_network_connection), Toast.LENGTH_SHORT);
                break;
            case 21:
                hideProgress();
                showToast(getString(R.string.check_network_connection), Toast.LENGTH_SHORT);
                break;
            // The profile command succeeded: the state becomes finished, a news item pointing at
            // the configured URL is stored as unread, the news flag is set, and the main screen
            // replaces this activity.
            case 24:
                FlurryAgent.logEvent("[Registration] User Information Submitted");
                currentMainUser = getDBHelper().getCurrentMainUser();
                currentMainUser.state = MainUserItem.CREATE_ACCOUNT_FINISHED;
                currentMainUser.insertOrUpdate();
                getDBHelper().setMainUserItemChanged();
                NewsItem newsItem = new NewsItem(getDBHelper());
                newsItem.date = DateHelper.getCurrentTimeStamp();
                newsItem.type = NewsItem.OPEN_LINK;
                newsItem.title = getResources().getString(R.string.posted_new_news);
                newsItem.text = getResources().getString(R.string.read_it);
                newsItem.content = getResources().getString(R.string.pingme_url);
                newsItem.unread = true;
                newsItem.by = "PingMe";
                SharedPreferencesHelper.getInstance(this).putPreference("show_news", true);
                newsItem.insertOrUpdate();
                hideProgress();

                FlurryAgent.onEvent("[Viral] Registration Completed", null);

                // Records a Facebook-based registration only when finishCreation was reached
                // through the Facebook path.
                if (isFacebookRegistration)
                    SharedPreferencesHelper.getInstance(getApplicationContext()).putPreference("facebook_registration", true);

                Intent pingMeIntent = new Intent(this, PingMe.class);

                startActivity(pingMeIntent);
                finish();
                break;
            case 25:
                hideProgress();
                showToast(getString(R.string.check_network_connection), Toast.LENGTH_SHORT);
                break;
            // Only dismisses the progress dialog.
            case 91:
                hideProgress();
                break;
            // Timer tick for the SMS screen: runs one anim step and schedules the next tick 1000
            // ms later, so the bar advances about one unit per second until onPause removes the
            // pending message and runnable.
            case 70:
                handler.post(anim);
                handler.sendEmptyMessageDelayed(70, 1000);
                break;
        }
    }

    /**
     * Validates the phone field, normalises it to bare digits, stores it in the registration
     * record and starts SignupAsyncTask, whose result arrives as case 19, 20 or 21.
     */
    private void signup() {
        EditText numberEditText = (EditText) findViewById(R.id.phone_number);
        String number = numberEditText.getText().toString();
        // First check on the raw text; anything shorter than 4 characters after trimming is
        // rejected before digit extraction.
        if (number == null || "".equals(number.trim()) || number.trim().length() < 4) {
            showToast(getString(R.string.input_correct_number), Toast.LENGTH_SHORT);
            return;
        }

        // Keep only the digits of the entered number
        StringBuilder bld = new StringBuilder();
        // Walks by code point rather than by char so supplementary characters are skipped whole;
        // Character.isDigit also accepts non-ASCII digits.
        for (int i = 0; i < number.length(); ) {
            int cp = number.codePointAt(i);
            if (Character.isDigit(cp)) {
                bld.append(Character.toChars(cp));
            }
            i += Character.charCount(cp);
        }
        // The digit count must be 4 to 20; for example "+1 (555) 123-4567" has 11 digits and
        // passes, while "12-3" has 3 and is rejected.
        if(!(bld.length() >= 4 && bld.length() <=20)){
            showToast(getString(R.string.input_correct_number), Toast.LENGTH_SHORT);
            return;
        }
        number = bld.toString();

        // Reuses the existing registration record so the country and call code saved from the
        // country picker are kept alongside the new number.
        MainUserRegistrationInfoItem phoneNumberItem = getDBHelper().getCurrentRegistrationInfo();
        if (phoneNumberItem == null)
            phoneNumberItem = new MainUserRegistrationInfoItem(getDBHelper());

        phoneNumberItem.phoneNumber = number;
        // Strips all leading zeros one at a time, for example "0055512" becomes "55512";
        // replaceFirst removes the first "0", which is the leading one while the string starts
        // with "0".
        if (phoneNumberItem.phoneNumber.trim().startsWith("0")) {
            while (phoneNumberItem.phoneNumber.startsWith("0"))
                phoneNumberItem.phoneNumber = phoneNumberItem.phoneNumber.replaceFirst("0", "");
        }
        // Links the record to the current user; currentMainUser must be non-null here, which
        // initState ensures for the phone step.
        phoneNumberItem.mainUserId = currentMainUser._id;
        phoneNumberItem.insertOrUpdate();
        showProgress("Signing up. Wait please...", false);
        SignupAsyncTask signup = new SignupAsyncTask(getDBHelper(), this);
        signup.execute();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Registers the observer and, while unsigned, the activation-code receiver, then builds the
     * screen for the stored state.
     */
    @Override
    protected void onResume() {
        hasTelephony = getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        MainUserItem.addDataSetObserver(mainUserObserver);

        // Whether the receiver is registered here depends on is_signed; onPause unregisters under
        // the same check, so the flag must read the same in both for the calls to pair.
        if (!SharedPreferencesHelper.getInstance(this).getPreferences().getBoolean("is_signed", false)) {
            IntentFilter activationFilter = new IntentFilter("com.valdedex.pingme.ACTIVATION_CODE");
            // On Android 13 and later the receiver is registered as not exported, so only
            // broadcasts that come from inside the app reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(bc, activationFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(bc, activationFilter);
            }
        }

        super.onResume();

        initState();
    }

    /**
     * Stops the SMS timer and saves whatever the user has typed on the current step, so the next
     * instance can restore it.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Removes both the queued anim runnable and any pending message 70; removing only one
        // would let the other restart the tick loop.
        if (anim != null) {
            getHandler().removeCallbacks(anim);
            getHandler().removeMessages(70);
        }

        if (currentMainUser != null) {
            if (currentMainUser.state == MainUserItem.CREATE_ACCOUNT_INPUT_PHONE) {
                // The raw field text is stored here without the digit filtering signup applies, so
                // the phone screen shows exactly what was typed when it comes back.
                MainUserRegistrationInfoItem prev = getDBHelper().getCurrentRegistrationInfo();
                EditText numberEditText = (EditText) findViewById(R.id.phone_number);
                if (numberEditText != null) {
                    if (numberEditText.getText() != null) {
                        if (prev == null)
                            prev = new MainUserRegistrationInfoItem(getDBHelper());
                        prev.phoneNumber = numberEditText.getText().toString();
                        prev.mainUserId = currentMainUser._id;
                    }
                }
                if (prev != null)
                    prev.insertOrUpdate();
            } else if (currentMainUser.state == MainUserItem.CREATE_ACCOUNT_INPUT_USER_DATA) {
                // Profile fields are saved only when non-blank, so a cleared name field does not
                // overwrite a stored name; the email is saved even when empty.
                EditText firstName = (EditText) findViewById(R.id.first_name_edit_text);
                EditText lastName = (EditText) findViewById(R.id.last_name_edit_text);
                EditText email = (EditText) findViewById(R.id.email_edit_text);
                if (firstName != null) {
                    MainUserItem mainUser = getDBHelper().getCurrentMainUser();
                    if (mainUser != null) {
                        if (firstName.getText() != null && !"".equals(firstName.getText().toString().trim()))
                            currentMainUser.firstName = firstName.getText().toString().trim();
                        if (lastName.getText() != null && !"".equals(lastName.getText().toString().trim()))
                            currentMainUser.lastName = lastName.getText().toString().trim();
                        if (email.getText() != null)
                            currentMainUser.email = email.getText().toString();
                        // The outgoing color is reset to 0 on every pause from this step.
                        currentMainUser.outgoingColor = 0;
                        currentMainUser.insertOrUpdate();
                        getDBHelper().setMainUserItemChanged();
                    }
                }
            }
        }

        if (bc != null) {
            if (!SharedPreferencesHelper.getInstance(this).getPreferences().getBoolean("is_signed", false))
                unregisterReceiver(bc);
        }

        // Matches the addDataSetObserver in onResume.
        MainUserItem.removeDataSetObserver(mainUserObserver);
    }

    /**
     * Back on the SMS step returns to phone entry by rewriting the state and restarting this
     * activity, and returns true so the key is consumed; other keys and steps fall through to the
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res = true;
        if (keyCode == KeyEvent.KEYCODE_BACK && currentMainUser != null && currentMainUser.state == MainUserItem.CREATE_ACCOUNT_SMS_SCREEN) {
            currentMainUser.state = MainUserItem.CREATE_ACCOUNT_INPUT_PHONE;
            currentMainUser.insertOrUpdate();
            getDBHelper().setMainUserItemChanged();
            Intent inputPhoneActivity = new Intent(this, CreateAccountActivity.class);
            startActivity(inputPhoneActivity);
            finish();
        } else
            res = super.onKeyDown(keyCode, event);
        return res;
    }

    /**
     * Inflates the layout for the stored state and wires its listeners; every step transition goes
     * through here because each step is a new instance of this activity.
     */
    private void initState() {
        // Stays 0 when there is no stored main user, and the switch lays out a screen only for
        // state constants it lists.
        int mainUserState = 0;
        currentMainUser = getDBHelper().getCurrentMainUser();

        if (currentMainUser != null)
            mainUserState = getDBHelper().getMainUserState();

        switch (mainUserState) {
            case MainUserItem.NO_MAIN_USER_DATA:
                setContentView(R.layout.create_account_init_screen);
                findViewById(R.id.create_new_account_button).setOnClickListener(this);
                break;
            case MainUserItem.CREATE_ACCOUNT_INPUT_PHONE:
                setContentView(R.layout.create_account_input_phone);
                findViewById(R.id.phone_input_done_button).setOnClickListener(this);
                findViewById(R.id.country_name_text_view).setOnClickListener(this);
                TextView header = (TextView) findViewById(R.id.title_text_view);
                header.setText(getString(R.string.your_phone_number_title));
                MainUserRegistrationInfoItem prev = getDBHelper().getCurrentRegistrationInfo();
                EditText numberEditText = (EditText) findViewById(R.id.phone_number);
                if (prev != null)
                    numberEditText.setText(prev.phoneNumber);
                TextView countryNameTextView = (TextView) findViewById(R.id.country_name_text_view);
                TextView phoneCodeTextView = (TextView) findViewById(R.id.phone_code_text_view);

                // position_code is an index into two parallel resource arrays, country names and
                // dial codes, so both must keep the same order; -1 means no country was ever
                // picked and falls back to United States with +1.
                int posCode = SharedPreferencesHelper.getInstance(this).getPreferences().getInt("position_code", -1);
                if (posCode != -1) {
                    countryNameTextView.setText(getResources().getStringArray(R.array.countries_array)[posCode]);
                    phoneCodeTextView.setText("+" + getResources().getStringArray(R.array.phone_codes)[posCode]);
                } else {
                    countryNameTextView.setText("United States");
                    phoneCodeTextView.setText("+1");
                }
                // Resetting the SMS start time means the next visit to the SMS step starts its
                // countdown from zero.
                SharedPreferencesHelper.getInstance(this).putPreference("sms_init_time", -1);
                break;
            // The SMS step: shows the number being verified, attaches a single code watcher,
            // restores the elapsed timer value, sets the support buttons, starts the tick loop and
            // pre-fills any code already saved.
            case MainUserItem.CREATE_ACCOUNT_SMS_SCREEN:
                setContentView(R.layout.create_account_sms_screen);

                // Assumes a registration record exists, which signup created before the state
                // could reach this step.
                TextView txtView = (TextView) findViewById(R.id.complete_verification_text_view);
                MainUserRegistrationInfoItem info = getDBHelper().getCurrentRegistrationInfo();
                String phoneNumber = " +" + info.phoneCode + info.phoneNumber;
                txtView.setText(getString(R.string.your_phone_number_is) + phoneNumber);
                findViewById(R.id.contact_us).setOnClickListener(this);
                findViewById(R.id.call_button).setOnClickListener(this);

                // Removes the previous watcher before adding a new one so a repeated initState on
                // the same instance cannot submit the code twice.
                if (smsTextWatcher != null)
                    ((TextView) findViewById(R.id.sms_code_text)).removeTextChangedListener(smsTextWatcher);

                smsTextWatcher = new SMSTextWatcher();
                ((TextView) findViewById(R.id.sms_code_text)).addTextChangedListener(smsTextWatcher);

                TextView header1 = (TextView) findViewById(R.id.title_text_view);
                header1.setText(getString(R.string.sms_verification_title));

                // The stored value may be an int from older writes
                long initTime;
                try {
                    initTime = SharedPreferencesHelper.getInstance(this).getPreferences().getLong("sms_init_time", -1);
                } catch (Exception e) {
                    initTime = SharedPreferencesHelper.getInstance(this).getPreferences().getInt("sms_init_time", -1);
                }

                // The first visit records the current time; later visits derive the bar position
                // from elapsed seconds, for example a start 42,500 ms ago gives (42500 / 1000) =
                // 42, and anything past 100 seconds is held at 100.
                if (initTime == -1) {
                    SharedPreferencesHelper.getInstance(this).putPreference("sms_init_time", System.currentTimeMillis());
                } else {
                    currentSmsPart = (int) ((System.currentTimeMillis() - initTime) / 1000);
                    if (currentSmsPart > 100)
                        currentSmsPart = 100;
                }

                TextView alertText = (TextView) findViewById(R.id.alert_text);
                ImageView alertIcon = (ImageView) findViewById(R.id.alert_image);

                Resources res = getResources();
                // At 100 the wait is over: the warning is shown, the support buttons become
                // active, and the call button looks active only when a support phone number is
                // stored.
                if (currentSmsPart == 100) {
                    alertText.setText(getString(R.string.please_check_number));
                    buttonState = ButtonState.ENABLED;
                    alertIcon.setVisibility(View.VISIBLE);

                    String supportPhoneNumber = SharedPreferencesHelper.getInstance(getApplicationContext()).getPreferences().getString("support_phone", null);
                    if (supportPhoneNumber != null) {
                        findViewById(R.id.call_button).setBackgroundDrawable(res.getDrawable(R.drawable.call_button_selector));
                    } else {
                        findViewById(R.id.call_button).setBackgroundDrawable(res.getDrawable(R.drawable.call_button_disabled));
                    }
                    findViewById(R.id.contact_us).setBackgroundDrawable(res.getDrawable(R.drawable.contact_button_selector));
                } else {
                    alertText.setText(getString(R.string.arrive_sms_confirmation_text));
                    buttonState = ButtonState.DISABLED;
                    alertIcon.setVisibility(View.GONE);
                    findViewById(R.id.call_button).setBackgroundDrawable(res.getDrawable(R.drawable.call_button_disabled));
                    findViewById(R.id.contact_us).setBackgroundDrawable(res.getDrawable(R.drawable.contact_us_button_disabled));
                }

                // The bar is scaled 0 to 100 so currentSmsPart is used directly as its progress.
                ProgressBar progressBar = (ProgressBar) findViewById(R.id.alert_progress_bar);
                progressBar.setMax(100);
                progressBar.setProgress(currentSmsPart);

                // Starts the tick loop that handleMessageActivity keeps alive through case 70.
                getHandler().sendEmptyMessageDelayed(70, 1000);

                // A code saved in preferences is copied into the field; if it has exactly three
                // characters the watcher submits it straight away.
                if (SharedPreferencesHelper.getInstance(this).getPreferences().contains("activation_code")) {
                    String codeNumber = SharedPreferencesHelper.getInstance(this).getPreferences().getString("activation_code", "");
                    ((TextView) findViewById(R.id.sms_code_text)).setText(codeNumber);
                }
                break;
            // The profile step: fields are filled from the stored user and the Facebook button
            // fetches the profile instead of manual entry.
            case MainUserItem.CREATE_ACCOUNT_INPUT_USER_DATA:
                setContentView(R.layout.create_account);

                SharedPreferences prefs = SharedPreferencesHelper.getInstance(getApplicationContext()).getPreferences();
                tries = prefs.getInt("verify_tries", 0);

                EditText firstNameEditText = (EditText) findViewById(R.id.first_name_edit_text);
                EditText lastNameEditText = (EditText) findViewById(R.id.last_name_edit_text);
                EditText emailEditText = (EditText) findViewById(R.id.email_edit_text);

                ImageButton registerViaFacebookButton = (ImageButton) findViewById(R.id.fb_login_button);
                registerViaFacebookButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        registerViaFacebook();
                    }
                });

                // currentMainUser is dereferenced below, so this step assumes a stored user
                // exists.
                if (currentMainUser == null)
                    currentMainUser = getDBHelper().getCurrentMainUser();
                firstNameEditText.setText(currentMainUser.firstName);
                lastNameEditText.setText(currentMainUser.lastName);
                emailEditText.setText(currentMainUser.email);
                findViewById(R.id.create_account_done_button).setOnClickListener(this);
                findViewById(R.id.terms_layout).setOnClickListener(this);
                TextView header2 = (TextView) findViewById(R.id.title_text_view);
                header2.setText(getString(R.string.create_account_title));
                break;
        }
    }

    /**
     * Creates or updates one status per entry in the resource array; the first entry becomes
     * current and all others are marked not current.
     */
    private void createMainUserPredefinedStatuses(long mainUserId) {
        String[] predefinedMainUserStringArray = getResources().getStringArray(R.array.main_user_statuses);
        boolean isCurrent = true;
        MainUserStatusItem statusItem;
        for (String curPredefinedStatus : predefinedMainUserStringArray) {
            // Looking up by text makes the method repeatable: a second run updates the same rows
            // instead of adding duplicates.
            statusItem = getDBHelper().getStatusWithName(curPredefinedStatus);
            if (statusItem == null)
                statusItem = new MainUserStatusItem(getDBHelper());
            statusItem.current = isCurrent;
            statusItem.predefined = true;
            statusItem.text = curPredefinedStatus;
            statusItem.mainUserId = mainUserId;
            statusItem.insertOrUpdate();
            isCurrent = false;
        }
    }

    /**
     * Routes clicks from every step's layout through one method by view id; only the buttons wired
     * in initState for the showing step can reach it.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.create_account_done_button) {
            finishCreation(false);
        } else if (id == R.id.create_new_account_button) {
            // Starts the wizard by inserting a new user already in the phone-entry state;
            // insertOrUpdate returning -1 is treated as a failed write, and the screen then stays
            // as it is.
            MainUserItem currentMainUser = new MainUserItem(getDBHelper());
            currentMainUser.state = MainUserItem.CREATE_ACCOUNT_INPUT_PHONE;
            long mainUserId = currentMainUser.insertOrUpdate();
            getDBHelper().setMainUserItemChanged();
            if (mainUserId != -1) {
                FlurryAgent.onEvent("[Viral] Registration Initiated", null);
                Intent inputPhoneActivity = new Intent(this, CreateAccountActivity.class);
                startActivity(inputPhoneActivity);
                finish();
            }
        } else if (id == R.id.phone_input_done_button) {
            signup();
        } else if (id == R.id.call_button) {
            // The call button does nothing until the SMS wait has reached 100 and a support number
            // is stored, and then only opens the call dialog.
            if (buttonState == ButtonState.ENABLED) {
                String supportPhoneNumber = SharedPreferencesHelper.getInstance(getApplicationContext()).getPreferences().getString("support_phone", null);
                if (supportPhoneNumber != null)
                    showDialog(CALL_TO_SUPPORT);
            }
        } else if (id == R.id.contact_us) {
            if (buttonState == ButtonState.ENABLED) {
                Intent sendEmailIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendEmailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Verification Code");
                sendEmailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"verification@app.example"});
                sendEmailIntent.setType("plain/text");
                // Appends the dial code, number and country code to the email body when a
                // registration record exists, so the support message names the number being
                // verified.
                MainUserRegistrationInfoItem registrationInfo = getDBHelper().getCurrentRegistrationInfo();

                String supportText = getResources().getString(R.string.support_text);

                if (registrationInfo != null) {
                    supportText += " " + registrationInfo.phoneCode + registrationInfo.phoneNumber + " (" + registrationInfo.countryCode + ")";
                }

                sendEmailIntent.putExtra(android.content.Intent.EXTRA_TEXT, supportText);
                // Without an app that handles ACTION_SEND the exception is printed and the click
                // has no visible effect.
                try {
                    startActivityForResult(sendEmailIntent, ActivityRequests.SEND_EMAIL);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        } else if (id == R.id.country_name_text_view) {
            // The picker result is handled in onActivityResult under REQUEST_COUNTRY_CODE.
            Intent intent = new Intent(this, SelectCountryActivity.class);
            startActivityForResult(intent, ActivityRequests.REQUEST_COUNTRY_CODE);
        } else if (id == R.id.terms_layout) {
            Intent intent = new Intent(this, HelpActivity.class);
            intent.putExtra("type", "terms");
            startActivity(intent);
        }
    }

    /**
     * Validates the profile fields and, when all pass, stores the predefined statuses and sends a
     * user_set command whose result comes back as case 24 or 25.
     */
    private void finishCreation(boolean via_facebook) {
        EditText firstNameEditText = (EditText) findViewById(R.id.first_name_edit_text);
        EditText lastNameEditText = (EditText) findViewById(R.id.last_name_edit_text);
        EditText emailEditText = (EditText) findViewById(R.id.email_edit_text);
        // Every check that fails clears this flag but keeps going, so all valid fields are still
        // copied to the user before the single toast.
        boolean ready = true;
        if (currentMainUser == null)
            currentMainUser = getDBHelper().getCurrentMainUser();
        if (firstNameEditText.getText() != null && !"".equals(firstNameEditText.getText().toString().trim())) {
            currentMainUser.firstName = firstNameEditText.getText().toString().trim();
        } else
            ready = false;
        if (lastNameEditText.getText() != null && !"".equals(lastNameEditText.getText().toString().trim())) {
            currentMainUser.lastName = lastNameEditText.getText().toString().trim();
        } else
            ready = false;
        if (emailEditText.getText() != null) {
            String email = emailEditText.getText().toString().trim();
            if (!"".equals(email)) {
                if (CommonUtils.checkEmail(email)) {
                    currentMainUser.email = email;
                } else ready = false;
            } else
                ready = false;
        } else
            ready = false;
        // The user is written even when validation failed, which keeps the valid fields; the
        // returned id is reused below as the owner of the statuses.
        long mainUserId = currentMainUser.insertOrUpdate();
        getDBHelper().setMainUserItemChanged();
        if (!ready) {
            showToast(getResources().getString(R.string.fill_user_information), Toast.LENGTH_SHORT);
            return;
        } else {
            if (mainUserId != -1) {
                createMainUserPredefinedStatuses(mainUserId);
                // The command body has a base object with first_name, last_name and email and a
                // state object with status and color; a missing email or status is sent as an
                // empty string rather than omitted.
                NetworkCommandJson json = new NetworkCommandJson("user_set", currentMainUser.extUserId);
                try {
                    JSONObject base = new JSONObject();
                    base.put("first_name", currentMainUser.firstName);
                    base.put("last_name", currentMainUser.lastName);
                    if (currentMainUser.email == null)
                        base.put("email", "");
                    else
                        base.put("email", currentMainUser.email);

                    json.put("base", base);

                    JSONObject stateJson = new JSONObject();
                    String statusText = getDBHelper().getCurrentStatusText();
                    if (statusText != null && !"".equals(statusText))
                        stateJson.put("status", statusText);
                    else
                        stateJson.put("status", "");
                    stateJson.put("color", currentMainUser.outgoingColor);
                    json.put("state", stateJson);

                    showProgress("Wait please...", false);
                    // The task is given 24 and 25, the codes handleMessageActivity handles for
                    // this command's completion and network failure.
                    SendCommandAsyncTask sendCommandAsyncTask = new SendCommandAsyncTask(getDBHelper(), this, 24, 25);
                    sendCommandAsyncTask.execute(json);
                    // Set after the send starts; the result message is handled later on the
                    // handler's queue, so case 24 sees the updated value.
                    if (!isFacebookRegistration)
                        isFacebookRegistration = via_facebook;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else
                Logger.error(this, "Error updating main user");
        }
    }

    /**
     * Only the initial screen is rebuilt on a configuration change; the other steps keep their
     * current views and typed text.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int mainUserState = 0;
        currentMainUser = getDBHelper().getCurrentMainUser();
        if (currentMainUser != null)
            mainUserState = getDBHelper().getMainUserState();
        if (mainUserState == MainUserItem.NO_MAIN_USER_DATA)
            initState();
    }

    /**
     * Routes two results: the Facebook login request code goes to the session's authorize
     * callback, and the country picker result updates the registration record and the two country
     * views.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Logs completion or cancellation from the result code before forwarding, and forwards
        // only when registerViaFacebook has already created the session.
        if (requestCode == 32665) {
            if (resultCode == RESULT_OK) {
                FlurryAgent.logEvent("[Registration] Facebook Registration Completed");
            } else if (resultCode == RESULT_CANCELED) {
                FlurryAgent.logEvent("[Registration] Facebook Registration Cancelled");
            }
            if (facebook != null) {
                facebook.authorizeCallback(requestCode, resultCode, data);
            }
        } else if (requestCode == ActivityRequests.REQUEST_COUNTRY_CODE && resultCode == RESULT_OK && data != null) {
            // Creating the record when absent lets a country be picked before any number is
            // entered.
            MainUserRegistrationInfoItem prev = getDBHelper().getCurrentRegistrationInfo();
            if (prev == null)
                prev = new MainUserRegistrationInfoItem(getDBHelper());
            final String name = data.getStringExtra("country_name");
            String countryCode = data.getStringExtra("country_code");
            String callCode = data.getStringExtra("call_code");
            final int position = data.getIntExtra("position", -1);

            // Stores the list position so initState can show the same country from the parallel
            // arrays on the next visit.
            SharedPreferencesHelper.getInstance(this).putPreference("position_code", position);

            if (prev != null) {
                // The call code extra is parsed to an int; for example "44" is stored as 44 and
                // shown as "+44".
                prev.phoneCode = Integer.parseInt(callCode);
                prev.countryCode = countryCode;
                prev.mainUserId = currentMainUser._id;
                prev.insertOrUpdate();
            }

            // The views are updated after a 500 ms delay and looked up again by id, so a layout
            // that has no such view is simply skipped.
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    TextView countryNameTextView = (TextView) findViewById(R.id.country_name_text_view);
                    if (countryNameTextView != null) {
                        countryNameTextView.setText(name);
                    }
                    countryNameTextView = (TextView) findViewById(R.id.phone_code_text_view);
                    if (countryNameTextView != null) {
                        MainUserRegistrationInfoItem info = getDBHelper().getCurrentRegistrationInfo();
                        countryNameTextView.setText("+" + info.phoneCode);
                    }
                }
            }, 500);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the support-call dialog; the message and buttons depend on whether the device has
     * telephony.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        if (id == CALL_TO_SUPPORT) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            String message;
            String negBtnText;
            final String supportPhoneNumber = SharedPreferencesHelper.getInstance(getApplicationContext()).getPreferences().getString("support_phone", null);
            // With telephony the dialog offers a Call button that dials directly; without it only
            // an OK button is shown and the user is told to call from their phone.
            if (hasTelephony) {
                message = "You are calling " + supportPhoneNumber + " Standard telephone charges from your mobile carrier may apply";
                negBtnText = getString(android.R.string.cancel);
            } else {
                message = "To retrieve your verification code, please call " + supportPhoneNumber + " from the phone you'll use with PingMe." + "\n" + "Standard telephone charges from your mobile carrier may apply";
                negBtnText = getString(android.R.string.ok);
            }
            builder.setMessage(message);
            if (hasTelephony) {
                builder.setPositiveButton("Call", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        prepareCall(supportPhoneNumber);
                    }
                });
            }
            builder.setNegativeButton(negBtnText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            dialog = builder.create();
        } else dialog = super.onCreateDialog(id);
        return dialog;
    }

    /**
     * Uses ACTION_CALL with a tel: URI, which dials without an extra confirmation screen; a
     * missing handler is logged instead of crashing.
     */
    private void prepareCall(final String supportPhoneNumber) {
        try {
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + supportPhoneNumber));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.error(this, "Failed to invoke call");
        }
    }

    /**
     * Reuses a stored Facebook session when it is still valid and goes straight to the profile
     * request; otherwise starts the login flow asking for the email permission.
     */
    private void registerViaFacebook() {
        FlurryAgent.logEvent("[Registration] Facebook Registration Initiated");
        if (facebook == null) {
            // The app id is read from CommonUtils' key store on first use only, because the
            // session object is then kept in the facebook field.
            String fbID = CommonUtils.getFromKeyStore("fb_id");
            facebook = new Facebook(fbID);
        }
        // restore loads the token and expiry saved by save, so a returning user skips the login
        // dialog.
        restore(facebook);
        if (facebook.isSessionValid()) {
            showProgress(getString(R.string.scan_contacts), false);
            getFaceBookId();
        } else {
            // Cancel and error callbacks only log, so a failed login leaves the profile form as it
            // was.
            facebook.authorize(this, new String[]{
                    "email"
            }, new Facebook.DialogListener() {

                @Override
                public void onCancel() {
                    Logger.info(this, "Cancel");
                }

                @Override
                public void onComplete(Bundle values) {
                    // The token is saved before the profile request so the next
                    // registerViaFacebook can reuse it.
                    save(facebook);
                    showProgress(getString(R.string.scan_contacts), false);
                    getFaceBookId();
                }

                @Override
                public void onFacebookError(FacebookError error) {
                    Logger.error(this, "" + error.getMessage());
                }

                @Override
                public void onError(DialogError e) {
                    Logger.error(this, "" + e.getMessage());
                }

            });
        }
    }

    /**
     * Runs the Graph "me" request asynchronously; UserDataRequestListener receives the result and
     * every callback there must move UI work back onto the main thread.
     */
    private void getFaceBookId() {
        AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(facebook);
        mAsyncRunner.request("me", new UserDataRequestListener());
    }

    /**
     * Turns the profile response into filled-in fields and an automatic finishCreation(true); each
     * failure path hides the progress dialog started before the request.
     */
    private class UserDataRequestListener implements AsyncFacebookRunner.RequestListener {
        @Override
        public void onComplete(final String response, final Object state) {
            JSONObject jsonObject;
            try {
                // Util.parseJson throws FacebookError when the response carries an error, which is
                // caught below with the same toast as a JSON failure.
                jsonObject = Util.parseJson(response);
                // The id is required and a missing one throws JSONException; the name and email
                // fields are optional and default to empty strings.
                final String id = jsonObject.getString("id");
                SharedPreferencesHelper.getInstance(CreateAccountActivity.this).putPreference("facebook_id", id);
                String firstName = (jsonObject.has("first_name")) ? jsonObject.getString("first_name") : "";
                String lastName = (jsonObject.has("last_name")) ? jsonObject.getString("last_name") : "";
                String email = (jsonObject.has("email")) ? jsonObject.getString("email") : "";

                final String fName = firstName;
                final String lName = lastName;
                final String eMail = email;

                // View updates and finishCreation run on the UI thread because this callback
                // arrives on the runner's background thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        EditText firstNameEditText = (EditText) findViewById(R.id.first_name_edit_text);
                        EditText lastNameEditText = (EditText) findViewById(R.id.last_name_edit_text);
                        EditText emailEditText = (EditText) findViewById(R.id.email_edit_text);
                        firstNameEditText.setText(fName);
                        lastNameEditText.setText(lName);
                        emailEditText.setText(eMail);
                        FacebookAvatarManager.getInstance().loadAvatar(null, id);
                        // The form is submitted immediately with the Facebook values, so
                        // finishCreation's validation still applies; an empty last name, for
                        // example, stops with the fill-information toast.
                        finishCreation(true);
                    }
                });
            } catch (JSONException e) {
                Logger.error(this, "JSON Error in response");
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        showToast("Facebook error", Toast.LENGTH_SHORT);
                    }
                });
            } catch (FacebookError e) {
                Logger.error(this, "Facebook Error: " + e.getMessage());
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        showToast("Facebook error", Toast.LENGTH_SHORT);
                    }
                });
            }
        }

        /**
         * Network failures end the wait with the same Facebook error toast.
         */
        @Override public void onIOException(IOException e, Object state) {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    hideProgress();
                    showToast("Facebook error", Toast.LENGTH_SHORT);
                }
            });
        }

        /**
         * File-not-found and malformed-URL failures only hide the progress dialog, with no
         * message.
         */
        @Override public void onFileNotFoundException(FileNotFoundException e, Object state) {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    hideProgress();
                }
            });
        }

        @Override public void onMalformedURLException(MalformedURLException e, Object state) {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    hideProgress();
                }
            });
        }

        @Override public void onFacebookError(FacebookError e, Object state) {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    hideProgress();
                    showToast("Facebook error", Toast.LENGTH_SHORT);
                }
            });
        }
    }

    /**
     * Writes the session token and expiry to the private preferences file; commit is synchronous
     * and its boolean result is returned.
     */
    public boolean save(Facebook session) {
        SharedPreferences.Editor editor = this.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
        editor.putString(TOKEN, session.getAccessToken());
        editor.putLong(EXPIRES, session.getAccessExpires());
        return editor.commit();
    }

    /**
     * Loads the saved token, with a null token and 0 expiry when nothing was saved, and reports
     * whether the resulting session is valid.
     */
    public boolean restore(Facebook fbSession) {
        SharedPreferences savedSession = this.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        fbSession.setAccessToken(savedSession.getString(TOKEN, null));
        fbSession.setAccessExpires(savedSession.getLong(EXPIRES, 0));
        return fbSession.isSessionValid();
    }

    /**
     * Removes all saved session values; static so it can be called with any Context.
     */
    public static void clear(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Left empty.
     */
    @Override
    public void onOperationCompleted() {
    }

    /**
     * Only afterTextChanged does work; it sends the field text to localHandler whenever the length
     * is exactly three, which includes text set by the receiver or from preferences.
     */
    private class SMSTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (editable != null) {
                String msg = editable.toString();
                if (msg != null) {
                    // Each edit that leaves exactly three characters sends a new message; deleting
                    // and retyping one character submits again.
                    if (msg.length() == SMS_CODE_MAX_LETTERS) {
                        Message mes = Message.obtain();
                        mes.what = SMS_CODE_CHECK;
                        mes.obj = msg;
                        localHandler.sendMessage(mes);
                    }
                }
            }
        }
    }

    /**
     * Seconds elapsed on the SMS step, clamped to 100 by initState; the anim runnable advances it
     * by one per tick.
     */
    private int currentSmsPart;

    /**
     * One timer step: below 100 it shows the current value and then increments it; at 100 it shows
     * the warning and enables the support buttons.
     */
    private Runnable anim = new Runnable() {
        @Override
        public void run() {

            TextView alertText = (TextView) findViewById(R.id.alert_text);
            ProgressBar progressBar = (ProgressBar) findViewById(R.id.alert_progress_bar);
            // For example a value of 98 shows 98 and becomes 99, then shows 99 and becomes 100,
            // and the next tick takes this branch and enables the buttons.
            if (currentSmsPart == 100) {
                progressBar.setProgress(100);
                alertText.setText(getString(R.string.please_check_number));

                ImageView alertImage = (ImageView) findViewById(R.id.alert_image);
                alertImage.setVisibility(View.VISIBLE);

                // Enabling here makes onClick honour the call and contact-us buttons.
                buttonState = ButtonState.ENABLED;

                Resources res = getResources();

                String supportPhoneNumber = SharedPreferencesHelper.getInstance(getApplicationContext()).getPreferences().getString("support_phone", null);
                if (supportPhoneNumber != null) {
                    findViewById(R.id.call_button).setBackgroundDrawable(res.getDrawable(R.drawable.call_button_selector));
                } else {
                    findViewById(R.id.call_button).setBackgroundDrawable(res.getDrawable(R.drawable.call_button_disabled));
                }

                findViewById(R.id.contact_us).setBackgroundDrawable(res.getDrawable(R.drawable.contact_button_selector));

            } else {
                progressBar.setProgress(currentSmsPart);
                currentSmsPart++;
            }
        }
    };

    /**
     * Fills the SMS code field from an activation-code broadcast; registered only while the
     * activity is resumed and not yet signed.
     */
    public BroadcastReceiver bc = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            if (i == null) {
                return;
            }
            Bundle res = i.getExtras();
            if (res == null) {
                return;
            }

            // Ignores broadcasts once is_signed is set in preferences.
            boolean isSigned = SharedPreferencesHelper.getInstance(CreateAccountActivity.this).getPreferences().getBoolean("is_signed", false);
            if (isSigned) {
                return;
            }

            String activationCode = res.getString("activation_code");
            currentMainUser = getDBHelper().getCurrentMainUser();
            // The code is applied only while the stored state is the SMS step; setting the field
            // text fires SMSTextWatcher, which submits a three-character code.
            if (currentMainUser.state == MainUserItem.CREATE_ACCOUNT_SMS_SCREEN) {
                TextView smsText = (TextView) findViewById(R.id.sms_code_text);
                if (smsText != null) {
                    smsText.setText(activationCode);
                }
            }
        }
    };

}
