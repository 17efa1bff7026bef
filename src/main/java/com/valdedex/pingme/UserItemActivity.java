/*
 * Shows one stored user's profile screen, picked by the "user_id" intent extra, and lets the
 * viewer act on that user. onCreate reads the id and the "show_pings" flag. onStart reloads the
 * user from the database helper on every start and fills in the name, status, phone and email
 * rows, the avatar and the add-contact button. onResume sets up the message and ping controls only
 * when showPings is set. Click handlers start dialer, SMS or email apps, write a contact into the
 * device contact store, or open or create the personal message thread, which handleMessageActivity
 * can also update or delete.
 */
package com.valdedex.pingme;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.valdedex.pingme.common.AvatarItem;
import com.valdedex.pingme.common.BaseDBObject;
import com.valdedex.pingme.common.MessageThreadItem;
import com.valdedex.pingme.common.UserIdentifierItem;
import com.valdedex.pingme.common.UserItem;
import com.valdedex.pingme.common.UserThreadRels;
import com.valdedex.pingme.utils.FacebookAvatarManager;
import com.valdedex.pingme.utils.Logger;
import com.valdedex.pingme.utils.SpansUtil;
import com.valdedex.pingme.utils.contacts.ContactsBase;
import com.valdedex.pingme.utils.contacts.ContactsNewApi;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements View.OnClickListener itself so the send-message and select-ping buttons, wired in
 * onResume, are routed to onClick below.
 */
public class UserItemActivity extends CommonActivity implements View.OnClickListener {

    /**
     * Database id of the shown user, read from the "user_id" extra; -1 when that extra is absent.
     */
    private long _id;

    /**
     * Number of message threads with this user, counted in onResume; onClick uses it to choose
     * between opening the single thread directly and opening the list screen.
     */
    private int pingsNum;
    /**
     * From the "show_pings" extra, defaulting to false; onResume uses it to show or hide the
     * message and ping controls.
     */
    private boolean showPings;
    private boolean addToPhoneBook;

    @Override
    protected void handleMessageActivity(Message msg) {
        // Codes other than 26 and 27 are ignored.
        switch (msg.what) {
            case 26:
                // Code 26 marks the personal thread as THREAD_SENT and saves it if one exists.
                MessageThreadItem messageThreadItem = getDBHelper().getPersonalMessageThreadForUserWithId(_id);
                if (messageThreadItem != null) {
                    messageThreadItem.state = MessageThreadItem.THREAD_SENT;
                    messageThreadItem.insertOrUpdate();
                }
                // Runs even when no thread was found, in which case openMessageThread creates one.
                openMessageThread();
                break;
            case 27:
                // Code 27 removes the personal thread: the user-thread relation row is deleted
                // first, then the thread row.
                MessageThreadItem messageThreadItem1 = getDBHelper().getPersonalMessageThreadForUserWithId(_id);
                if (messageThreadItem1 != null) {
                    UserThreadRels userRels = getDBHelper().getUserRelsWithIDs(_id, messageThreadItem1._id);
                    userRels.delete();
                    messageThreadItem1.delete();
                }
                break;
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 is the default, so a missing extra is recognized by the check below.
        _id = getIntent().getLongExtra ("user_id", -1);
        if (_id == -1) {
            Logger.debug(this, "user_id not set");
            finish();
        }

        setContentView(R.layout.user_layout);

        showPings = getIntent().getBooleanExtra("show_pings", false);
    }

    protected void onStart() {
        super.onStart();

        // The user is re-read on every start, so changes saved while the screen was away (such as
        // the visible flag) appear on return; a missing row closes the screen.
        UserItem user = getDBHelper().getUserItemWithId(_id);
        if (user == null) {
            finish();
            return;
        }

        String name = user.getVisibleName();
        TextView textView = (TextView) findViewById(R.id.contact_name_text_view);
        textView.setText(name);

        // A null status becomes an empty string before span formatting.
        String status = user.status != null ? user.status : "";
        textView = (TextView) findViewById(R.id.contact_status_text_view);
        SpansUtil.applySpan(this, status, textView);

        //getting user phone numbers and emails
        if (user.personRecordId != -1) {
            // The contact lookup fills the phone numbers and emails into the same user object, and
            // they are read back through its getters just below.
            ContactsBase contactsNewApi = ContactsNewApi.getInstance(this);
            contactsNewApi.getFullInfoUserItemFromContactListForId(user.personRecordId, this, user);
            ArrayList<String> phones = user.getPhoneNumbers();
            ArrayList<String> emails = user.getEmails();
            // Each phone and email becomes an unsaved UserIdentifierItem whose label, "phone:" or
            // "email:", later picks the click menu its row gets.
            if (phones != null || emails != null) {
                ArrayList<UserIdentifierItem> identifierItems = new ArrayList<UserIdentifierItem>();
                if (phones != null) {
                    for (String phone : phones) {
                        UserIdentifierItem item = new UserIdentifierItem(getDBHelper());
                        item.identifier = phone;
                        item.label = "phone:";
                        identifierItems.add(item);
                    }
                }
                if (emails != null) {
                    for (String email : emails) {
                        UserIdentifierItem item = new UserIdentifierItem(getDBHelper());
                        item.identifier = email;
                        item.label = "email:";
                        identifierItems.add(item);
                    }
                }
                // Rows are rebuilt only when at least one identifier exists; removeAllViews first
                // keeps a restarted screen from stacking duplicate rows.
                if (identifierItems != null && identifierItems.size() > 0) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    LinearLayout layout = (LinearLayout) findViewById(R.id.identifiers_layout);
                    layout.removeAllViews();
                    for (UserIdentifierItem identifier : identifierItems) {
                        // Inflated with no parent and then added to the identifiers layout one row
                        // at a time.
                        RelativeLayout currentLayout = (RelativeLayout) inflater.inflate(R.layout.identifier_layout, null);
                        TextView textView2 = (TextView) currentLayout.findViewById(R.id.identifier);
                        textView2.setText(identifier.identifier);
                        textView2 = (TextView) currentLayout.findViewById(R.id.sign);
                        textView2.setText(identifier.label);
                        layout.addView(currentLayout);
                        // The label prefix picks the menu: "phone" rows offer a call or an SMS,
                        // "email" rows offer an email.
                        if (identifier.label != null && identifier.label.startsWith("phone")) {
                            currentLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Index 0 is the call entry and index 1 the SMS entry,
                                    // matching the item checks in the dialog callback below.
                                    final String[] phoneMenuStrings = new String[2];
                                    phoneMenuStrings[0] = getResources().getString(R.string.make_a_call);
                                    phoneMenuStrings[1] = getResources().getString(R.string.write_sms);
                                    AlertDialog.Builder builder = new AlertDialog.Builder(UserItemActivity.this);
                                    builder.setTitle(identifier.identifier);
                                    builder.setItems(phoneMenuStrings, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int item) {
                                            if (item == 0) {
                                                phoneCall(identifier.identifier);
                                            } else if (item == 1) {
                                                writeSMS(identifier.identifier);
                                            }
                                            dialog.dismiss();
                                        }
                                    });
                                    Dialog dialog = builder.create();
                                    // Ties the dialog to this activity as its owner.
                                    dialog.setOwnerActivity(UserItemActivity.this);
                                    dialog.show();

                                }
                            });
                        } else if (identifier.label != null && identifier.label.startsWith("email")) {
                            currentLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // A one-entry menu, so the only valid choice index is 0.
                                    final String[] emailMenuStrings = new String[1];
                                    emailMenuStrings[0] = getResources().getString(R.string.write_email);
                                    AlertDialog.Builder builder = new AlertDialog.Builder(UserItemActivity.this);
                                    builder.setTitle(identifier.identifier);
                                    builder.setItems(emailMenuStrings, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int item) {
                                            if (item == 0) {
                                                writeEmail(identifier.identifier, false);
                                            }
                                            dialog.dismiss();
                                        }
                                    });
                                    Dialog dialog = builder.create();
                                    dialog.setOwnerActivity(UserItemActivity.this);
                                    dialog.show();
                                }
                            });
                        }
                    }
                }
            }
        }

        // Captured by the photo click listener. The large view uses the same precedence as the
        // thumbnail: the stored avatar unless useFbAvatar is set, otherwise the Facebook image
        // when fbId exists.
        final AvatarItem avatar = getDBHelper().getAvatarItemForUserId(user._id);
        final View root = findViewById(R.id.root_layout);

        final ImageView imageView = (ImageView) findViewById(R.id.photo_image_view);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any popup already on screen is dismissed first, so only one large avatar is open
                // at a time.
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                if (avatar != null && (!user.useFbAvatar)) {

                    RelativeLayout layout = new RelativeLayout(UserItemActivity.this);
                    ImageView bigAvatar = new ImageView(UserItemActivity.this);
                    // The default avatar drawable is set first and stays visible until
                    // setAvatarOriginal replaces it.
                    Drawable d = getResources().getDrawable(R.drawable.avatar);
                    bigAvatar.setImageDrawable(d);
                    setAvatarOriginal(bigAvatar, avatar);
                    popupWindow = new PopupWindow(bigAvatar);
                    // The popup is a square whose side is the smaller root dimension minus 20
                    // pixels. For example, a 480 by 800 root gives a 460 by 460 popup. The size is
                    // read at click time, after the screen has been laid out.
                    int size = Math.min(root.getWidth(), root.getHeight());
                    popupWindow.setHeight(size - 20);
                    popupWindow.setWidth(size - 20);
                    popupWindow.showAtLocation(root, Gravity.CENTER, 0, 0);
                    popupWindow.setTouchable(true);
                    // Outside touches do not close the popup; tapping the image itself does,
                    // through the listener below.
                    popupWindow.setOutsideTouchable(false);
                    bigAvatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            popupWindow.dismiss();
                        }
                    });

                } else if (user.fbId != null) {
                    RelativeLayout layout = new RelativeLayout(UserItemActivity.this);
                    ImageView bigAvatar = new ImageView(UserItemActivity.this);
                    Drawable d = getResources().getDrawable(R.drawable.avatar);
                    bigAvatar.setImageDrawable(d);
                    // The placeholder shows until the Facebook avatar loads into the view.
                    FacebookAvatarManager.getInstance().loadAvatar(bigAvatar, user.fbId);
                    popupWindow = new PopupWindow(bigAvatar);
                    int size = Math.min(root.getWidth(), root.getHeight());
                    popupWindow.setHeight(size - 20);
                    popupWindow.setWidth(size - 20);
                    popupWindow.showAtLocation(root, Gravity.CENTER, 0, 0);
                    popupWindow.setTouchable(true);
                    popupWindow.setOutsideTouchable(false);
                    bigAvatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            popupWindow.dismiss();
                        }
                    });
                }
            }
        });
        // The thumbnail uses the same precedence; with neither a stored avatar nor an fbId,
        // imageView is left unchanged.
        if (avatar != null && (!user.useFbAvatar)) {
            setAvatar(imageView, avatar);
        } else if (user.fbId != null) {
            FacebookAvatarManager.getInstance().loadAvatar(imageView, user.fbId);
        }

        final Button addContact = (Button) findViewById(R.id.add_to_contacts_button);

        // Three button states. A visible user without a phone-book link (personRecordId 0 or -1)
        // gets "add to phonebook" behind a confirmation dialog. A visible user who is already
        // linked gets no button. A hidden user gets "add to contacts", which first makes the user
        // visible.
        if (user.visible) {
            if (user.personRecordId == 0 || user.personRecordId == -1) {
                addContact.setVisibility(View.VISIBLE);
                addContact.setText(getString(R.string.add_to_phonebook));

                addContact.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(UserItemActivity.this);
                        builder.setTitle(getResources().getString(R.string.add_to_phonebook_question))
                                .setMessage(user.getVisibleName())
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        if (addToAddressBook(user)) {
                                            // The hide is posted to the button's queue and runs
                                            // after the dialog callback returns; on failure the
                                            // button stays so the user can retry.
                                            addContact.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    addContact.setVisibility(View.GONE);
                                                }
                                            });
                                        }
                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                });
                        Dialog waitDialog = builder.create();
                        waitDialog.show();
                    }
                });
            } else {
                addContact.setVisibility(View.GONE);
            }
        } else {

            addContact.setVisibility(View.VISIBLE);
            addContact.setText(getString(R.string.add_to_contacts));
            addContact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The user is marked visible and not deleted in memory before saving; a -1
                    // result from insertOrUpdate counts as failure and leaves the button
                    // unchanged.
                    user.visible = true;
                    user.deleted = false;
                    if (user.insertOrUpdate() == -1) {
                        return;
                    }
                    // A user who is already linked to a phone-book contact needs no second step,
                    // so the button is hidden.
                    if (user.personRecordId != 0 && user.personRecordId != -1) {
                        addContact.setVisibility(View.GONE);
                        return;
                    }
                    addContact.setVisibility(View.VISIBLE);
                    addContact.setText(getString(R.string.add_to_phonebook));
                    // The button replaces its own listener; the second tap calls addToAddressBook
                    // directly, with no confirmation dialog.
                    addContact.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (addToAddressBook(user)) {
                                addContact.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * The invite flag adds a subject and body from resources; the only call in this code passes
     * false. When no app handles the intent, the exception is printed and nothing else happens.
     */
    private void writeEmail(String email, boolean invite) {
        if (email != null) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
            intent.setType("plain/text");
            if (invite) {
                intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.invite_email_subject));
                intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.invite_email_body));
            }
            try {
                startActivityForResult(intent, ActivityRequests.SEND_EMAIL);
                // The analytics event is logged only when starting the activity did not throw.
                FlurryAgent.onEvent("[Viral] Invite Friend via Email");
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Inserts, in one batch, a raw contact with no account type or name, a display name row and
     * one mobile number row. It then links the user to the resulting aggregate contact. Returns
     * true only if user.personRecordId ends up other than 0 or -1.
     */
    private boolean addToAddressBook(final UserItem user) {
        boolean result = false;

        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        // The raw contact insert is operation 0, so the back references to index 0 below give the
        // name and phone rows that raw contact's id.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());

        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(StructuredName.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE,
                        StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME,  user.getVisibleName()).build());

        // mainPhone is the first identifier the helper returns for this user, or an empty string
        // when it returns none; a phone row is inserted either way.
        UserIdentifierItem[] identifiersItems = getDBHelper().getIdentifiersForUserWithId(user._id);
        String mainPhone = "";
        if (identifiersItems != null && identifiersItems.length > 0) {
            mainPhone = identifiersItems[0].identifier;
        }

        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(Phone.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                .withValue(Phone.NUMBER, mainPhone)
                .withValue(Phone.TYPE, Phone.TYPE_MOBILE)
                .build());

        try {
            ContentProviderResult[] images = getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            // The raw contact result URI's ID is looked up as a raw contact ID. On a match,
            // personRecordId is set and the user is saved.
            for (ContentProviderResult image : images) {
                // Only the raw-contact insert returns a URI under RawContacts.CONTENT_URI, since
                // the data rows return Data URIs, so this matches only the first result.
                if (image.uri != null && image.uri.toString().startsWith(ContactsContract.RawContacts.CONTENT_URI.toString())) {
                    long rawContactId = ContentUris.parseId(image.uri);
                    long personId = getContactId(rawContactId);
                    if (personId != -1) {
                        user.personRecordId = personId;
                        user.insertOrUpdate();
                    }
                }
            }
            // When getContactId returns -1, personRecordId keeps its earlier value, so the result
            // reflects whatever link the user already had.
            result = user.personRecordId != -1 && user.personRecordId != 0;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Queries raw_contacts for the row whose _ID equals rawContactId and returns the CONTACT_ID of
     * the first match. Returns -1 when no row matches or when the query throws, and that includes
     * a null cursor, which fails on moveToFirst. The finally block closes the cursor even on the
     * early return.
     */
    public long getContactId(long rawContactId) {
        long ret = -1;
        Cursor cur = null;
        try {
            cur = getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                    new String[] {ContactsContract.RawContacts.CONTACT_ID},
                    ContactsContract.RawContacts._ID + "=" + rawContactId,
                    null, null);

            if (cur.moveToFirst()) {
                return cur.getLong(cur.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        return ret;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, so the ping count is refreshed after threads are
        // created or removed elsewhere.
        setTitleText(R.string.friend_info);

        Button sendMessageButton = (Button) findViewById(R.id.send_message_button);
        Button currentPingButton = (Button) findViewById(R.id.select_ping);
        RelativeLayout pingsLayout = (RelativeLayout) findViewById(R.id.pings_layout);
        if (showPings) {

            // Listeners are attached only in this branch; otherwise both buttons are hidden and
            // never clickable.
            sendMessageButton.setOnClickListener(this);
            currentPingButton.setOnClickListener(this);

            List<MessageThreadItem> pings = getDBHelper().getMessageThreadsWithUser(_id);
            pingsNum = 0;
            if (pings != null && pings.size() > 0) {
                pingsLayout.setVisibility(View.VISIBLE);
                pingsNum = pings.size();
                TextView pingsNumTextView = (TextView) findViewById(R.id.pings_num);
                Button textView = (Button) findViewById(R.id.select_ping);
                // One thread shows the singular label and hides the count. Several threads show
                // the plural label and the number; for example, 3 threads shows "3".
                if (pingsNum == 1) {
                    textView.setText(R.string.current_ping);
                    pingsNumTextView.setVisibility(View.GONE);
                } else {
                    textView.setText(R.string.current_pings);
                    pingsNumTextView.setVisibility(View.VISIBLE);
                    pingsNumTextView.setText("" + pingsNum);
                }
            } else {
                pingsLayout.setVisibility(View.GONE);
            }
        } else {
            sendMessageButton.setVisibility(View.GONE);
            currentPingButton.setVisibility(View.GONE);
            pingsLayout.setVisibility(View.GONE);
        }

    }


    /**
     * Opens the messaging app through ACTION_VIEW with the mms-sms type, passing the number in
     * "address" and a tab character as the prefilled body. A null phone does nothing.
     */
    private void writeSMS(String phone) {
        if (phone != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.putExtra("sms_body", "\t");
            intent.putExtra("address", phone);
            intent.setType("vnd.android-dir/mms-sms");
            try {
                startActivityForResult(intent, ActivityRequests.SEND_SMS);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * ACTION_CALL with a tel: URI asks the system to place the call directly rather than open the
     * dialer; only ActivityNotFoundException is caught, and it is logged.
     */
    private void phoneCall(String phone) {
        try {
            Intent myIntent = new Intent(Intent.ACTION_CALL);
            myIntent.setData(Uri.parse("tel:" + phone));
            startActivity(myIntent);
        } catch (ActivityNotFoundException e) {
            Logger.error(this, "Call failed");
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.send_message_button:
                openMessageThread();
                break;
            case R.id.select_ping: {
                FlurryAgent.logEvent("[Contact Info] Current Ping");
                // pingsNum comes from the last onResume. With exactly one thread, the list is
                // fetched again and its first entry is opened. Any other count, including 0, opens
                // UserPingsActivity for this user.
                if (pingsNum == 1) {
                    List<MessageThreadItem> pings = getDBHelper().getMessageThreadsWithUser(_id);
                    if (pings != null && pings.size() > 0) {
                        Intent intent = new Intent(this, MessageThreadActivity.class);
                        intent.putExtra("message_thread_id", pings.get(0)._id);
                        startActivity(intent);
                    }
                } else {
                    Intent intent = new Intent(this,UserPingsActivity.class);
                    intent.putExtra("user_id", _id);
                    startActivity(intent);
                }
                break;
            }
        }
    }

    /**
     * Finds or creates this user's personal thread, makes sure a relation row links the user to
     * it, notifies the bound service and then opens the thread. A new thread gets the current main
     * user's id, a fresh UUID as its external id and the THREAD_CREATED state. It is saved before
     * its relation row so that the thread's _id exists.
     */
    private void openMessageThread() {
        final UserItem user = getDBHelper().getUserItemWithId(_id);
        if (user != null) {
            MessageThreadItem messageThreadItem = getDBHelper().getPersonalMessageThreadForUserWithId(_id);
            if (messageThreadItem == null) {
                messageThreadItem = new MessageThreadItem(getDBHelper());
                messageThreadItem.mainUserId = getDBHelper().getCurrentMainUser()._id;
                messageThreadItem.extMessageThreadId = BaseDBObject.createUUID();
                messageThreadItem.state = MessageThreadItem.THREAD_CREATED;
                messageThreadItem.insertOrUpdate();

                UserThreadRels userRels = new UserThreadRels(getDBHelper());
                userRels.messageThreadId = messageThreadItem._id;
                userRels.userItemId = user._id;
                userRels.insertOrUpdate();
            }

            if (user._id != -1) {
                // This check covers an existing thread that has no relation row; for a thread
                // created just above, the relation is found and no duplicate is inserted.
                UserThreadRels userRels2 = getDBHelper().getUserRelsWithIDs(user._id, messageThreadItem._id);
                if (userRels2 == null) {
                    UserThreadRels userRels1 = new UserThreadRels(getDBHelper());
                    userRels1.messageThreadId = messageThreadItem._id;
                    userRels1.userItemId = user._id;
                    userRels1.insertOrUpdate();
                }
                // The service handler gets message 67 only while a service is bound; otherwise no
                // message is sent.
                if (mBoundService != null && isBound) {
                    mBoundService.getHandler().sendEmptyMessage(67);
                }
                FlurryAgent.logEvent("[Contact Info] Create a New Ping");
                Intent intent = new Intent(this, MessageThreadActivity.class);
                intent.putExtra("message_thread_id", messageThreadItem._id);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onOperationCompleted() {
        // Hides the progress indicator before passing the completion on to the base class.
        hideProgress();
        super.onOperationCompleted();
    }
}
