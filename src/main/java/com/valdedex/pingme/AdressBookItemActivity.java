/*
 * Shows one device address-book contact, chosen by the "adressbook_id" intent extra, and lets the
 * user call, text, email or invite it. onCreate reads the id and creates an empty
 * ContactsBase.Contact. onStart queries the contact each time the activity becomes visible, fills
 * that same object, and rebuilds the phone and email rows through fillIdentifiers. Row clicks lead
 * to phoneCall, writeSMS or writeEmail. The invite button either sends one invite directly or
 * opens the DIALOG_SMS_EMAIL chooser that onCreateDialog builds from the same rows.
 * addToAddressBook and getContactId together insert a new raw contact in one batch and map it back
 * to its aggregated contact id.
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
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.valdedex.pingme.common.MessageThreadItem;
import com.valdedex.pingme.common.UserIdentifierItem;
import com.valdedex.pingme.common.UserItem;
import com.valdedex.pingme.network.utils.ImageDownloader;
import com.valdedex.pingme.utils.Logger;
import com.valdedex.pingme.utils.SpansUtil;
import com.valdedex.pingme.utils.contacts.ContactsBase;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for the invite button and the select_ping view; each identifier row
 * gets its own anonymous listener instead.
 */
public class AdressBookItemActivity extends CommonActivity implements OnClickListener{

	
	/**
	 * Id passed to showDialog and matched in onCreateDialog; any other id falls through to the
	 * superclass.
	 */
	private static final int DIALOG_SMS_EMAIL = 9012;
	/**
	 * Address-book row id taken from the intent, where -1 marks a missing extra; it is also passed
	 * as the user id to getMessageThreadsWithUser and UserPingsActivity.
	 */
	private long _id;
	/**
	 * Filled in place by getFullInfoUserItemFromContactList in onStart; the click handlers and
	 * onCreateDialog read it afterwards, so it must be filled before they run.
	 */
	private ContactsBase.Contact contact;
	/**
	 * Chooses the select_ping target in onClick: a value of 1 opens a single message thread, and
	 * anything else opens the list of pings.
	 */
	private int pingsNum;
	private boolean showPings;
	/**
	 * Read once in onCreate; when it is false, the phone-row dialog ignores both choices and only
	 * dismisses itself.
	 */
	private boolean hasTelephony;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		_id = getIntent().getLongExtra("adressbook_id", -1);
		if(_id == -1) {
			Logger.debug(this, "user_id not set");
			finish();
		}
		
		setContentView(R.layout.adressbook_user_layout);
		setTitleText(R.string.contact_information);
		
		hasTelephony = getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
		
		// Created empty here so that each onStart refills the same instance rather than allocating
		// a new one.
		contact = new ContactsBase.Contact();
		
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// Runs on every start, so returning to this screen reloads the contact and rebuilds all
		// views below; a null cursor closes the activity.
		Cursor cursor = ContactsBase.getInstance(this).findUserById(getContentResolver(), _id);
		
		if(cursor == null) {
			finish();
			return;
		}
		// Places the cursor on the row that the fill call reads; startManagingCursor ties the
		// cursor's lifecycle to the activity.
		cursor.moveToFirst();
		startManagingCursor(cursor);
		
		ContactsBase.getInstance(this).getFullInfoUserItemFromContactList(cursor, this, contact);
		
		((TextView)findViewById(R.id.contact_name_text_view)).setText(contact.displayName);
		
		
		
		String statusText = "";

		TextView status = (TextView)findViewById(R.id.contact_status_text_view);
		SpansUtil.applySpan(this, statusText, status);
		Button inviteButton = (Button)findViewById(R.id.invite_button);
		inviteButton.setOnClickListener(this);
		inviteButton.setText(String.format("Invite %s to PingMe", contact.displayName));
		
		// Hides the invite button when there is nowhere to send an invite; a null list counts the
		// same as an empty one.
		if((contact.phoneNumbers == null || contact.phoneNumbers.size() == 0) &&
				(contact.emails == null || contact.emails.size() == 0)) {
			inviteButton.setVisibility(View.GONE);
		}
		
		LinearLayout root = (LinearLayout)findViewById(R.id.identifiers_layout);
		
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Clears rows left by an earlier onStart, so repeated starts do not duplicate the
		// identifiers.
		root.removeAllViews();
		
		List<RelativeLayout> phoneNumberViews = null;
		if(contact.phoneNumbers != null) {
			phoneNumberViews = fillIdentifiers(contact.phoneNumbers, inflater, root, "mobile:", true);
		}
		
		List<RelativeLayout> emailAdressViews = null;
		if(contact.emails != null) {
			emailAdressViews = fillIdentifiers(contact.emails, inflater, root, "email:", true);
		}
	
		// fillIdentifiers returns rows in list order, so the shared counter pairs each row with
		// its number; for example, the second phone row captures phoneNumbers.get(1).
		int i = 0;
		if(phoneNumberViews != null) {
			for(RelativeLayout view : phoneNumberViews) {
				// Declared final so the anonymous listener can capture this row's number.
				final String num = contact.phoneNumbers.get(i++);
				view.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
	
						String[] choices = null;
		        		choices = new String[] { 
        						getResources().getString(R.string.make_a_call),
        						getResources().getString(R.string.write_sms)};
        		
		        				AlertDialog.Builder builder = new AlertDialog.Builder(AdressBookItemActivity.this);
		        		builder.setTitle(num);
		        		builder.setItems(choices, new DialogInterface.OnClickListener() {
		    			    public void onClick(DialogInterface dialog, int item) {
		    			    	// Without telephony, either choice only closes the dialog;
		    			    	// otherwise item 0 places a call and item 1 opens a plain SMS.
		    			    	if(hasTelephony) {
		    			    	if(item == 0) {
		    			    		phoneCall(num);
		    			    	} else if(item == 1) {
		    			    		writeSMS(num, false);
		    			    	}
		    			    	}
		    			        dialog.dismiss();
		    			    }
		    			});
		        		AlertDialog dialog = builder.create();
						dialog.setOwnerActivity(AdressBookItemActivity.this);
						dialog.show();
					}
				});
			}
		}
		
		if(emailAdressViews != null) {
			// Resets the counter because the email rows form a separate list that starts at index
			// 0.
			i = 0;
			for(RelativeLayout view : emailAdressViews) {
				final String num = contact.emails.get(i++);
				view.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						writeEmail(num, false);
					}
				});
			}
		}

		
		View rootLayout = findViewById(R.id.root_layout);
		
		ImageView avatar = (ImageView) findViewById(R.id.photo_image_view);
		
		// The photo is loaded only when the contact has a URI; otherwise the ImageView is left
		// untouched.
		if(contact.photoPath != null) {
			setAvatar(AdressBookItemActivity.this, avatar, contact.photoPath);
		}
	
		
	
	}
	/**
	 * Inflates one identifier_layout row per string, sets its text and its sign label, appends the
	 * row to parent, and returns the rows in input order so that callers can attach listeners by
	 * index. A null list produces an empty result.
	 */
	private List<RelativeLayout> fillIdentifiers(
			ArrayList<String> identifiers, LayoutInflater inflater,
			LinearLayout parent, String sign, boolean clickable) {
		List<RelativeLayout> items = new ArrayList<RelativeLayout>();
		if (identifiers != null) {
			for (String identifier : identifiers) {

				// Because the root is null, the row's root layout attributes are dropped, and
				// addView gives it the parent's default layout params.
				RelativeLayout layout = (RelativeLayout) inflater.inflate(
						R.layout.identifier_layout, null);

				TextView identifierText = (TextView) layout
						.findViewById(R.id.identifier);
				identifierText.setText(identifier);
				parent.addView(layout);

				items.add(layout);
				
				TextView signText = (TextView) layout.findViewById(R.id.sign);
				signText.setText(sign);
				
			}
		}

		return items;
	}
	@Override
	protected void handleMessageActivity(Message msg) {
	
	}

	/**
	 * Sends an ACTION_SEND intent addressed to toEmail; an invite also adds a subject and body
	 * from resources. A null address does nothing. A missing handler is caught and printed, and
	 * the Flurry event is then skipped because it follows the start call; plain emails log the
	 * same event as invites.
	 */
	private void writeEmail(String toEmail, boolean invite) {
		if (toEmail != null) {
			Intent email = new Intent(Intent.ACTION_SEND);
			email.putExtra(Intent.EXTRA_EMAIL, new String[] { toEmail });
			email.setType("plain/text");
			if(invite) {
				email.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.invite_email_subject));
				email.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.invite_email_body));
			}
			try {
				startActivityForResult(email, ActivityRequests.SEND_EMAIL);
				FlurryAgent.onEvent("[Viral] Invite Friend via Email");
				
			} catch (android.content.ActivityNotFoundException ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Applies three inserts as one batch: a raw contact with null account type and name, a name
	 * row, and a mobile phone row. Both data rows use back-reference 0 to receive the raw contact
	 * id produced by the first insert. It returns true only when personRecordId ends up other than
	 * -1.
	 */
	private boolean addToAddressBook(UserItem currentUserItem) {
		
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
		    .withValue(RawContacts.ACCOUNT_TYPE, null)
		    .withValue(RawContacts.ACCOUNT_NAME, null).build());
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
		    .withValueBackReference(StructuredName.RAW_CONTACT_ID, 0)
		    .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
		    .withValue(StructuredName.DISPLAY_NAME, currentUserItem.getVisibleName() ).build());
		UserIdentifierItem[] identifiers = getDBHelper().getIdentifiersForUserWithId(currentUserItem._id );
		// The user's first stored identifier becomes the phone number; a user with no identifiers
		// gets an empty string.
		String identifier = "";
		if(identifiers != null && identifiers.length > 0) {
			identifier = identifiers[0].identifier;
		}
		ops.add(ContentProviderOperation.newInsert(
		        ContactsContract.Data.CONTENT_URI)
		    .withValueBackReference(Phone.RAW_CONTACT_ID, 0)
		    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
		    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, identifier)
		    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
		    .build());

		boolean result = true;
		
		try {
			
			ContentProviderResult[] results = getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			// For each result that has a URI, the trailing id is looked up in RawContacts; a match
			// stores the contact id on the user item and saves it.
			for(ContentProviderResult res : results) {
				if(res.uri != null) {
					long rawId = ContentUris.parseId(res.uri);
					long contactId = getContactId(rawId);
					if(contactId != -1) {
						currentUserItem.personRecordId = contactId;
						currentUserItem.insertOrUpdate();
					}
				}
				
				
			}
			
			
			// Success is judged by personRecordId after the loop; any exception from the batch
			// sets false.
			result = currentUserItem.personRecordId == -1 ? false : true;
			
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		
		
		
		return result;
	}

	/**
	 * Queries RawContacts for the row with the given _ID and returns its CONTACT_ID. It returns -1
	 * when no row matches or the query throws, and the finally block closes the cursor on every
	 * path, including the early returns.
	 */
	public long getContactId (long rawContact){
	  
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(RawContacts.CONTENT_URI, new String[] {ContactsContract.Data.CONTACT_ID} ,
					RawContacts._ID + "=" + rawContact, null, null); 
			if(!cursor.moveToFirst()) {
				return -1;
			}

			return cursor.getLong(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
			
		} catch(Exception e ) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			
		}

		return -1; 
	}
	
	/**
	 * Creates a new ImageDownloader on each call, which loads the URI into the view; a null URI
	 * leaves the view unchanged.
	 */
	protected void setAvatar( Context context, ImageView avatar, Uri uri) {
		if(uri != null) {
		
			ImageDownloader imageDownloader = new ImageDownloader();
			imageDownloader.downloadUri(uri, avatar, context);
	
		}
	}
	/**
	 * An smsto: URI with ACTION_SENDTO opens a messaging app with the number filled in. Invites
	 * put the invite text in sms_body, and otherwise a single tab character is used. A null number
	 * does nothing, and the Flurry event is logged only when the start does not throw.
	 */
	private void writeSMS(String toNumber, boolean invite) {
		if (toNumber != null) {
			Uri smsUri = Uri.parse("smsto:" + toNumber);
			Intent smsIntent = new Intent(Intent.ACTION_SENDTO, smsUri);
			if(invite) {
				smsIntent.putExtra("sms_body", getResources().getString(R.string.invite_sms_text));
			} else {
				smsIntent.putExtra("sms_body", "\t");
			}

			try {
				startActivityForResult(smsIntent, ActivityRequests.SEND_SMS);	
				FlurryAgent.onEvent("[Viral] Invite Friend via SMS");
				
			} catch (android.content.ActivityNotFoundException ex) {
				ex.printStackTrace();
			}
		}
	}
	/**
	 * ACTION_CALL places the call directly instead of opening the dialer; if no activity can
	 * handle it, the failure is logged as an error.
	 */
	private void phoneCall(String number) {
		try {
			Intent callIntent = new Intent(Intent.ACTION_CALL);
			callIntent.setData(Uri.parse("tel:" + number));
			startActivity(callIntent);
		} catch(ActivityNotFoundException activityException){
			Logger.error(AdressBookItemActivity.this, "Call failed");
		}
		
	}
	@Override
	public void onClick(View v) {

		
		switch (v.getId()) {
	
		case R.id.invite_button:
			// Counts every reachable address. For example, one email and two phones give 3, which
			// opens the chooser dialog; exactly one address goes straight to SMS or email, and
			// zero does nothing.
			int inviteVariants = 0;
			if(contact.emails != null && contact.emails.size() > 0) {
				inviteVariants = contact.emails.size();
			}
			if(contact.phoneNumbers != null && contact.phoneNumbers.size() > 0) {
				inviteVariants += contact.phoneNumbers.size();
			}
			if(inviteVariants > 1) {
				showDialog(DIALOG_SMS_EMAIL);
			} else {
				if(contact.phoneNumbers != null && contact.phoneNumbers.size() > 0) {
					writeSMS(contact.phoneNumbers.get(0), true);
				} else if(contact.emails != null && contact.emails.size() > 0) {
					writeEmail(contact.emails.get(0), true);
				}
			}
			break;
		case R.id.select_ping: {
			FlurryAgent.logEvent("[Contact Info] Current Ping");
			// With exactly one ping, the first thread returned for this id is opened; if no thread
			// exists, nothing happens.
			if(pingsNum == 1) {
				List<MessageThreadItem> threads = this.getDBHelper().getMessageThreadsWithUser(_id);
				if(threads != null && threads.size() > 0) {
					Intent intent = new Intent(this, MessageThreadActivity.class);
					intent.putExtra("message_thread_id", threads.get(0)._id);
					startActivity(intent);
				}
				
			} else {
				Intent intent = new Intent(this, UserPingsActivity.class);
				intent.putExtra("user_id", _id);
				startActivity(intent);
			}
			break;
		}
			
		default:
			break;
		}
	}
	
	@Override
	public void onOperationCompleted() {
		// Hides the progress indicator before the superclass handles completion.
		hideProgress();
		super.onOperationCompleted();
	}
	
	/**
	 * Builds the invite chooser: a half-transparent vertical layout holding a heading and one row
	 * per phone and email, made with fillIdentifiers. showDialog caches the dialog it creates for
	 * this id, so later showings keep the rows built the first time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		
		Dialog dialog = null;
		switch (id) {
		case DIALOG_SMS_EMAIL:
			LinearLayout root = new LinearLayout(this);
			root.setBackgroundColor(getResources().getColor(R.color.black_half_transparen));
			root.setOrientation(LinearLayout.VERTICAL);
			final TextView text = new TextView(this);
			text.setGravity(Gravity.CENTER_HORIZONTAL);
			text.setTextColor(Color.WHITE);
			LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			root.addView(text, par);
			text.setText(String.format("Invite %s to PingMe", contact.displayName));
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			List<RelativeLayout> phoneNumberViews = null;
			if (contact.phoneNumbers != null) {
				phoneNumberViews = fillIdentifiers(
						contact.phoneNumbers, inflater, root, "mobile:",
						true);
			}

			List<RelativeLayout> emailAdressViews = null;
			if (contact.emails != null) {
				emailAdressViews = fillIdentifiers(
						contact.emails, inflater, root, "email:",
						true);
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(root);
			// Final so that each row's listener can dismiss the dialog before starting the SMS or
			// email.
			final AlertDialog alertDialog = builder.create();
			dialog = alertDialog;
			
			// Uses the same index pairing as onStart: row n captures list entry n.
			int i = 0;
			if (phoneNumberViews != null) {
				for (RelativeLayout view : phoneNumberViews) {
					final String num = contact.phoneNumbers.get(i++);
					view.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							alertDialog.dismiss();
							writeSMS(num, true);
						}
					});
				}
			}

			if (emailAdressViews != null) {
				i = 0;
				for (RelativeLayout view : emailAdressViews) {
					final String num = contact.emails.get(i++);
					view.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							alertDialog.dismiss();
							writeEmail(num, true);
						}
					});
				}
			}

			
			break;
		default:
			// Other ids go to the superclass.
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}
	
}
