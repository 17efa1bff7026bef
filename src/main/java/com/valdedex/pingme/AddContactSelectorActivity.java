/*
 * Presents the ways to add friends: phone book, Facebook and by-number each open
 * ScanContactsActivity with a matching "type" extra, and a fourth choice opens InviteActivity. The
 * by-number path goes through a managed dialog whose text must pass CommonUtils.checkPhoneOrEmail
 * before the scan starts, and it schedules the soft keyboard through the activity handler. A
 * phone-book pick returned under GET_CONTACT_FROM_PHONE_BOOK is turned into a UserItem and sent
 * back to the caller as the "user_item" extra with RESULT_OK.
 */
package com.valdedex.pingme;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.valdedex.pingme.common.NewsItem;
import com.valdedex.pingme.common.UserItem;
import com.valdedex.pingme.utils.CommonUtils;
import com.valdedex.pingme.utils.contacts.ContactsBase;

public class AddContactSelectorActivity extends CommonActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_contact_selector_layout);

        findViewById(R.id.find_in_phone_book).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Phone book and Facebook both open ScanContactsActivity, differing only in the
                // "type" extra; the selector then finishes, so back from the scan screen skips it.
                Intent findInPhoneBookIntent = new Intent(AddContactSelectorActivity.this, ScanContactsActivity.class);
                findInPhoneBookIntent.putExtra("type", "phonebook");
                startActivity(findInPhoneBookIntent);
                finish();
            }
        });

        findViewById(R.id.find_in_facebook_layout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent findInPhoneBookIntent = new Intent(AddContactSelectorActivity.this, ScanContactsActivity.class);
                findInPhoneBookIntent.putExtra("type", "facebook");
                startActivity(findInPhoneBookIntent);
                finish();
            }
        });

        findViewById(R.id.find_by_number).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // INPUT_PHONE_NUMBER is not declared in this class; onCreateDialog below builds
                // the dialog for that id.
                showDialog(INPUT_PHONE_NUMBER);
            }
        });

        findViewById(R.id.invite_friend_layout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddContactSelectorActivity.this, InviteActivity.class);
                // Unlike the two scan paths, this one leaves the selector open, so back from the
                // invite screen returns here.
                startActivity(intent);
            }
        });

        setTitleText(R.string.add_friends_title);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the phone-book pick is handled here; any other request code goes to CommonActivity.
        switch (requestCode) {
        case ActivityRequests.GET_CONTACT_FROM_PHONE_BOOK:
            // A cancelled pick sends no result and keeps the selector open.
            if (resultCode == RESULT_OK) {
                fillPhoneBookUserAndFinish(data);
            }
            break;
        default:
            super.onActivityResult(requestCode, resultCode, data);
            break;
        }
    }

    private void fillPhoneBookUserAndFinish(Intent data) {
        // get the picked contact and return it as a user item
        Uri result = data.getData();
        Cursor cursor = managedQuery(result, null, null, null, null);
        // An empty cursor sets no result and does not finish, so the selector stays on screen.
        if (cursor.moveToFirst()) {
            UserItem user = new UserItem(getDBHelper());
            ContactsBase.getInstance(this).getFullInfoUserItemFromContactList(cursor, this, user);
            NewsItem newsItem = new NewsItem(getDBHelper());
            Intent userData = new Intent();
            userData.putExtra("user_item", user);
            setResult(RESULT_OK, userData);
            finish();
        }
    }

    @Override
    protected void handleMessageActivity(Message msg) {}

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Managed dialogs are built once and reused by later showDialog(INPUT_PHONE_NUMBER) calls. The EditText
        // keeps its previous text, and the keyboard delay below is scheduled only on the first
        // build.
        if (id == INPUT_PHONE_NUMBER) {
            final EditText editNumber = new EditText(this);
            // This input type limits the soft keyboard to digits.
            editNumber.setInputType(InputType.TYPE_CLASS_NUMBER);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.enter_phone_number)).setCancelable(false).setView(editNumber)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            if (editNumber.getText() != null) {
                                String phoneNumber = editNumber.getText().toString();
                                // Text rejected by checkPhoneOrEmail only shows a toast; the
                                // dialog closes either way, since an AlertDialog button dismisses
                                // it after this listener runs.
                                if (CommonUtils.checkPhoneOrEmail(phoneNumber)) {
                                    Intent findByNumber = new Intent(AddContactSelectorActivity.this, ScanContactsActivity.class);
                                    findByNumber.putExtra("type", "by_number");
                                    findByNumber.putExtra("number", phoneNumber);
                                    startActivity(findByNumber);
                                } else {
                                    showToast(getResources().getString(R.string.not_phone_number), Toast.LENGTH_SHORT);
                                }
                            }
                        }
                    }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            // Overrides the builder's setCancelable(false), so the back key can dismiss this
            // dialog.
            alert.setCancelable(true);
            dialog = alert;
            // onCreateDialog runs before showDialog displays the dialog, so openKeyboard defers
            // the focus and keyboard request by 500 ms on the activity handler.
            openKeyboard(editNumber);
        } else {
            // Any other dialog id is built by CommonActivity.
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    private void openKeyboard(final EditText editNumber) {
        getHandler().postDelayed(new Runnable() {

            @Override
            public void run() {
                editNumber.requestFocus();
                InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // SHOW_IMPLICIT marks this as an implicit request, which the input method may
                // decline to show.
                mgr.showSoftInput(editNumber, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 500);
    }

}
