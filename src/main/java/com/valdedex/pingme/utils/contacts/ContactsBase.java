/*
 * Reads Android contacts through ContactsContract and streams them as JSON. getInstance returns
 * one shared ContactsNewApi and remembers a Context in a weak reference that the subclass falls
 * back on when no live one is stored. saveContactToFile takes a contacts cursor positioned on one
 * row, queries that contact's phone and email rows, and writes one JSON object to a byte channel.
 * Callers chain calls for a whole cursor by passing each returned isFirst flag into the next call,
 * which decides whether a separating comma is written first. The abstract methods define the
 * cursor queries and the mapping from contact rows to UserItem or Contact objects that
 * ContactsNewApi implements.
 */
package com.valdedex.pingme.utils.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;

import com.flurry.android.FlurryAgent;
import com.valdedex.pingme.PingMeApplication;
import com.valdedex.pingme.common.UserItem;
import com.valdedex.pingme.utils.CommonUtils;

import org.json.JSONObject;

import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;

public abstract class ContactsBase {

    /**
     * Shared by all instances; replaced only when empty or when the earlier Context has been
     * collected.
     */
    protected static WeakReference<Context> contextRef;
    protected static final String TAG = "[PM] ContactAccessor";    
    /**
     * Created on the first getInstance call and returned by every later one.
     */
    private static ContactsBase sInstance;

    /**
     * Plain holder filled by getFullInfoUserItemFromContactList(Cursor, Context, Contact); lists
     * stay null when the contact has no phone or email rows.
     */
    public static class Contact{
        public String personRecordId;
        public String firstName;
        public String lastName;
        public String displayName;
        public ArrayList<String> phoneNumbers;
        public ArrayList<String> emails;
        public Uri photoPath;
    }

    /**
     * Returns contacts whose display name contains like, or all contacts when like is null.
     */
    public abstract Cursor getPeopleCursor(ContentResolver cr, String like);

    public abstract Cursor findUserById(ContentResolver cr, long id);

    public abstract UserItem getFullInfoUserItemFromContactList(Cursor peopleCursor, Context ctx, UserItem userItem);
    public abstract Contact getFullInfoUserItemFromContactList(Cursor peopleCursor, Context ctx, Contact contact);
    public abstract UserItem getFullInfoUserItemFromContactListForId(long id, Context ctx, UserItem userItem);
    /**
     * Returns the index letter for the cursor's current contact.
     */
    public abstract String getSearchLetter(Cursor peopleCursor, Context ctx);

    private static final int ECLAIR = 5;

    protected Bitmap no_photo;

    /**
     * A new context is stored only when none is held or the held one has been collected; otherwise
     * the argument is ignored.
     */
    public static ContactsBase getInstance(Context context) {

        if (contextRef == null || contextRef.get() == null)
            contextRef = new WeakReference<Context>(context);

        if (sInstance == null) {

            sInstance = new ContactsNewApi();
        }

        return sInstance;
    }

    public boolean saveContactToFile(ContentResolver cr,
                                     Cursor cur, FileOutputStream stream, WritableByteChannel channel, boolean isFirst){
    	
        try {
            String phoneNumber;
            String userId;

            // get the user ID
            int idColumn = cur.getColumnIndex(ContactsContract.Contacts._ID);
            userId = cur.getString(idColumn);

            boolean hasPhone = false;

            // An unparseable HAS_PHONE_NUMBER value is swallowed and leaves hasPhone false, so the
            // phone query is skipped.
            String c_phone = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

            if (c_phone != null)
                try {
                    hasPhone = Integer.parseInt(c_phone) > 0;
                } catch (Exception e) {

                }
            StringBuilder phonesBuilder = null;

            if (hasPhone) {
            	boolean isFirstNumber = true;
                // You know it has a number so now query it like this
                Cursor pcur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{userId}, null);
                phonesBuilder = new StringBuilder("\"phones\":[");
                if(pcur != null){
                for (; pcur.moveToNext();) {
                    // The phone number
                    int phoneNumberColumn = pcur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    // Keeps only digits and a leading "+", so a null or digit-free number becomes
                    // "" and is dropped by the blank check below.
                    phoneNumber = ContactsNewApi.getFormattedNumber(pcur.getString(phoneNumberColumn));
                    String onlyNumbers = CommonUtils.getOnlyNumbersFromString(phoneNumber);
                    
                    // skip the device owner's own number
                    if(PingMeApplication.phoneNumber !=null && 
                    		PingMeApplication.phoneNumber.length() >5 && 
                    		onlyNumbers != null && 
                    		onlyNumbers.length() >9){
                    	// Compares the last six digits with PingMeApplication.phoneNumber, e.g.
                    	// "15551234567" becomes "234567" and is skipped when the stored number
                    	// equals "234567"; a match is only possible when the stored number is
                    	// exactly those six characters.
                    	onlyNumbers = onlyNumbers.substring(onlyNumbers.length() - 6);
                    	if (onlyNumbers.equals(PingMeApplication.phoneNumber))
                    		continue;
                    }                    
                    if(phoneNumber != null && !phoneNumber.trim().equals("")){                        
                        // A comma precedes every entry after the first; each entry gets the fixed
                        // type "M".
                        if(!isFirstNumber)
                            phonesBuilder.append(",")
                                    .append("{")
                                    .append("\"number\":\"")
                                    .append(phoneNumber)
                                    .append("\"")
                                    .append(",")
                                    .append("\"type\":")
                                    .append("\"")
                                    .append("M")
                                    .append("\"}");
                        else{
                            phonesBuilder.append("{")
                                    .append("\"number\":\"")
                                    .append(phoneNumber)
                                    .append("\"")
                                    .append(",")
                                    .append("\"type\":")
                                    .append("\"")
                                    .append("M")
                                    .append("\"}");
                            isFirstNumber = false;
                        }
                    }
                    
                }
                pcur.close();
                }

                phonesBuilder.append("]");
                
                // Still true means no number was appended, so the bare "\"phones\":[]" is
                // discarded and the key is left out of the output.
                if(isFirstNumber)
                	phonesBuilder=null;
            
            }

            int idColumn2;
            // Find Email Addresses
            Cursor ecur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    null,
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                    new String[]{userId},
                    null);

            String email;
            StringBuilder emailsBuilder = null;
            if(ecur != null){
            // The emails array is built only when the query returned rows; blank addresses are
            // skipped.
            if (ecur.getCount() > 0) {
            	boolean isFirstNumber = true;
            	emailsBuilder = new StringBuilder("\"emails\":[");
                while (ecur.moveToNext()) {
                    idColumn2 = ecur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
                    email = ecur.getString(idColumn2);
                    if(email != null && !email.trim().equals(""))
                        if(isFirstNumber){
                        	isFirstNumber = false;
                        	// JSONObject.quote adds the surrounding quotes and escapes quotes and
                        	// control characters in the address.
                        	emailsBuilder.append(JSONObject.quote(email));
                        }
                        else
                        	emailsBuilder.append(",").append(JSONObject.quote(email));
                }
                
                emailsBuilder.append("]");
                
                // Every row was blank, so the emails key is left out, as with phones.
                if(isFirstNumber)
                	emailsBuilder = null;
            }
            ecur.close();
            }
            
            // A non-null builder always holds at least its opening key, so this writes the object
            // only when phones or emails survived.
            if((emailsBuilder!=null && emailsBuilder.length()!=0) || (phonesBuilder!=null && phonesBuilder.length()!=0)){
            	String user = "{\"id\":"+userId+",";
	            	// The leading comma separates this object from one written by an earlier call.
	            	if(!isFirst)
	                    channel.write(ByteBuffer.wrap(",".getBytes()));
	            	else
	            		isFirst = false;            	
	            	channel.write(ByteBuffer.wrap(user.getBytes()));
	            	
	            	if(phonesBuilder != null){
	            		if(emailsBuilder!=null){
	            			// Separates the phones array from the emails array that follows it in
	            			// the same object.
	            			phonesBuilder.append(",");
	            		}
	                	channel.write(ByteBuffer.wrap(phonesBuilder.toString().getBytes()));
	            	}
	            	if(emailsBuilder != null){
		                channel.write(ByteBuffer.wrap(emailsBuilder.toString().getBytes()));
	            	}
	                channel.write(ByteBuffer.wrap("}".getBytes()));
            }            
          }catch(Exception e){
          	FlurryAgent.onError("Get contacts crash", e.getMessage(), "Contacts");        	
          }
        
        return isFirst;
    }
}
