/*
 * Implements the contact lookups of ContactsBase on ContactsContract through a ContentResolver.
 * getPeopleCursor and findUserById return Contacts rows with the id, display name and has-phone
 * columns, and the getFullInfo methods read the current row of such a cursor, or a bare id, and
 * fill a UserItem or Contact with the structured name, phone numbers and email addresses found by
 * separate queries keyed on the contact id. When no live Context is held, the UserItem variants
 * store the caller's context in the shared weak reference and take their resolver from it. The
 * remaining helpers build picker and insert-or-edit intents, normalise phone numbers and return a
 * display name's index letter.
 */
package com.valdedex.pingme.utils.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;

import com.valdedex.pingme.common.UserItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ContactsNewApi extends ContactsBase {
    private static final String TAG = "[HN] ContactAccessorNewApi";
    private static Bitmap noPhoto;
    /**
     * Columns of every cursor from getPeopleCursor and findUserById; the getFullInfo methods and
     * getSearchLetter read _ID, HAS_PHONE_NUMBER and DISPLAY_NAME from these rows.
     */
    private String[] projection = new String[] {
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.HAS_PHONE_NUMBER,
    };
    private String[] nameProjection = new String[] {
            ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID,
            ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
            ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
    };

    final String[] projectionColumns = new String[] {
            ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
            ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
    };
    final String where = ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID + " = ? AND " +
            ContactsContract.Data.MIMETYPE + " = ?";

    private final String[] projectionSearchLetter =  new String[] {
            ContactsContract.Contacts.DISPLAY_NAME,
    };

    public ContactsNewApi() {

    }

    public Intent getContactPickerIntent(){
        return new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
    }

    public Intent getAddContactIntent(String phoneNumber){
        Intent addContactIntent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        addContactIntent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);

        boolean willBeEmail = false;

        if(phoneNumber.indexOf('@') != -1)
            willBeEmail = true;

        if(willBeEmail)
            addContactIntent.putExtra(ContactsContract.Intents.Insert.EMAIL, phoneNumber);
        else
            addContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNumber);

        return addContactIntent;
    }

    /**
     * Expects peopleCursor positioned on a row that has the _ID and HAS_PHONE_NUMBER columns.
     * Fills userItem in place from four lookups: the row id, the structured name row, the phone
     * rows and the email rows of that contact, and returns the same object.
     */
    public UserItem getFullInfoUserItemFromContactList(Cursor peopleCursor, Context context, UserItem userItem){

        // Falls back on the caller's context only when no live one is stored; otherwise the shared
        // one supplies the resolver.
        if(contextRef==null || contextRef.get()==null)
            contextRef = new WeakReference<Context>(context);

        ContentResolver cr = contextRef.get().getContentResolver();

        String phoneNumber;
        String email;
        String userId;

        // get the user ID
        int idColumn = peopleCursor.getColumnIndex(ContactsContract.Contacts._ID);
        userId = peopleCursor.getString(idColumn);
        userItem.personRecordId = Long.valueOf(userId);

        String firstName = null;
        String lastName = null;

        /*
        * Start get name
        * */

        final String name_where = ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID + " = ? AND " +
                ContactsContract.Data.MIMETYPE + " = ?";
        final String[] projectionColumns = new String[] {
                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME
        };

        String[] nameParameters = new String[] {
                userId,
                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
        };

        // Selects the structured-name row of this contact from the Data table; only the first
        // matching row is read, and without one the name fields keep their earlier values.
        Cursor nameCursor = cr.query(ContactsContract.Data.CONTENT_URI, projectionColumns, name_where, nameParameters, null);
        if (nameCursor != null && nameCursor.moveToFirst()) {
            firstName = nameCursor.getString(nameCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
            lastName = nameCursor.getString(nameCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
            userItem.firstName = firstName;
            userItem.lastName = lastName;
        }
        if (nameCursor != null)
            nameCursor.close();

        /*
        * End get name
        * */

        int idColumn2;
        boolean hasPhone = false;

        String c_phone = peopleCursor.getString(peopleCursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

        if (c_phone != null)
            hasPhone = Integer.parseInt(c_phone) > 0;

        ArrayList<String> phones = null;

        if (hasPhone) {
            phones = new ArrayList<String>();

            // You know it has a number so now query it like this
            Cursor pcur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{userId}, null);

            // Phone numbers are added as stored, without the normalisation that saveContactToFile
            // applies.
            while (pcur.moveToNext()) {
                // The phone number
                idColumn2 = pcur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                phoneNumber = pcur.getString(idColumn2);
                phones.add(phoneNumber);
            }
            pcur.close();
        }

        if (phones != null) {
            userItem.addPhoneNumbers(phones);
        }

        // Find Email Addresses
        Cursor ecur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                new String[]{userId},
                null);

        ArrayList<String> photoEmails = null;
        if(ecur != null){
            if (ecur.getCount() > 0) {
                photoEmails = new ArrayList<String>();

                while (ecur.moveToNext()) {
                    email = ecur.getString(ecur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                    photoEmails.add(email);
                }
            }
            ecur.close();
            // When the query returned no rows, photoEmails is still null and null is passed to
            // addEmails.
            userItem.addEmails(photoEmails);
        }

        Uri lookupKeyUri = ContactsContract.Contacts.CONTENT_URI;
        Uri selectedContactUri = ContentUris.withAppendedId(lookupKeyUri, Long.parseLong(userId));

        // Applies only when both name fields are null; empty strings keep their value.
        if(userItem.firstName == null && userItem.lastName == null)
            userItem.firstName = "No name";

        return userItem;
    }

    /**
     * Same lookups as the cursor-based variant, but starting from a contact id. The name query
     * runs first and already writes into userItem, so even when findUserById finds no row and null
     * is returned, the caller's object may carry the name fields.
     */
    public UserItem getFullInfoUserItemFromContactListForId(long userId, Context context, UserItem userItem){
        if(contextRef==null || contextRef.get()==null)
            contextRef = new WeakReference<Context>(context);

        ContentResolver cr = contextRef.get().getContentResolver();

        String uId = Long.toString(userId);

        userItem.personRecordId = Long.valueOf(uId);

        String firstName = null;
        String lastName = null;

        /*
        * Start get name
        * */

        final String name_where = ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID + " = ? AND " +
                ContactsContract.Data.MIMETYPE + " = ?";
        final String[] projectionColumns = new String[] {
                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME
        };

        String[] nameParameters = new String[] {
                uId,
                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
        };

        Cursor nameCursor = cr.query(ContactsContract.Data.CONTENT_URI, projectionColumns, name_where, nameParameters, null);
        if (nameCursor != null && nameCursor.moveToFirst()) {
            firstName = nameCursor.getString(nameCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
            lastName = nameCursor.getString(nameCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
            userItem.firstName = firstName;
            userItem.lastName = lastName;
        }
        if (nameCursor != null)
            nameCursor.close();

        /*
        * End get name
        * */

        Cursor cursor = findUserById(cr, userId);

        // Either a null cursor or no matching contact row makes the method return null.
        if (cursor == null) {
            userItem = null;
        } else if (cursor.getCount() == 0) {
            cursor.close();
            userItem = null;
        } else {
            cursor.moveToFirst();

            boolean hasPhone = false;

            String c_phone = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
            // The cursor is closed as soon as HAS_PHONE_NUMBER has been read; the phone and email
            // queries do not use it.
            cursor.close();

            if (c_phone != null)
                hasPhone = Integer.parseInt(c_phone) > 0;

            ArrayList<String> phones = null;

            if (hasPhone) {
                phones = new ArrayList<String>();

                // You know it has a number so now query it like this
                Cursor pcur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{uId}, null);

                while (pcur.moveToNext()) {
                    // The phone number
                    phones.add(pcur.getString(pcur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                }
                pcur.close();
            }

            if (phones != null) {
                userItem.addPhoneNumbers(phones);
            }

            ArrayList<String> phoneEmails = null;
            // Find Email Addresses
            Cursor ecur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    null,
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                    new String[]{uId},
                    null);

            if(ecur != null) {
                if (ecur.getCount() > 0) {
                    phoneEmails = new ArrayList<String>();

                    while (ecur.moveToNext()) {
                        String em = ecur.getString(ecur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                        phoneEmails.add(em);
                    }
                }

                ecur.close();
                userItem.addEmails(phoneEmails);
            }

            Uri lookupKeyUri = ContactsContract.Contacts.CONTENT_URI;
            Uri selectedContactUri = ContentUris.withAppendedId(lookupKeyUri, Long.parseLong(uId));

            if(userItem.firstName == null && userItem.lastName == null)
                userItem.firstName = "No name";
        }

        return userItem;
    }

    /**
     * Keeps digits and puts back a "+" only when the raw string starts with one and at least one
     * digit was found, e.g. "+1 (555) 123-4567" gives "+15551234567", "+" alone gives "" and " +1"
     * gives "1" because the space comes first.
     */
    public static String getFormattedNumber(String number){
        if(number == null)
            return "";

        StringBuilder numb = new StringBuilder();

        int numbLen = number.length();
        for (int c = 0; c< numbLen;c++){
            char nextChar = number.charAt(c);
            if (Character.isDigit(nextChar))
                numb.append(nextChar);
        }

        if (numb.length()>0){
            if (number.startsWith("+"))
                numb.insert(0, "+");
        }
        return numb.toString();
    }



    /**
     * Single quotes are removed before the term is placed inside the LIKE literal, e.g. "O'Neil"
     * becomes "%ONeil%"; "%" and "_" in the term still act as wildcards. A null term selects all
     * contacts, results are sorted by display name ignoring case, and any query exception returns
     * null.
     */
    @Override
    public Cursor getPeopleCursor(ContentResolver cr, String like) {
        String likeSqlString = null;
        if(like!=null){
            like = like.replace("'","");
            likeSqlString = ContactsContract.Contacts.DISPLAY_NAME+ " like '%" + like + "%'" + " COLLATE NOCASE";
        }

        Cursor cur = null;
        try{

            cur = cr.query(ContactsContract.Contacts.CONTENT_URI, projection, likeSqlString, null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE NOCASE ASC");

        }catch(Exception e){

        }

        return cur;
    }

    /**
     * The id is bound as a query argument; the cursor holds at most the row with that _ID.
     */
    @Override
    public Cursor findUserById(ContentResolver cr, long _id){
        return cr.query(ContactsContract.Contacts.CONTENT_URI, projection, ContactsContract.Contacts._ID + "=?", new String[]{Long.toString(_id)}, null);
    }

    /**
     * Fills contact from the cursor's current row using the passed context's resolver, without the
     * shared weak reference. Returns null for a null contact; phones and emails stay null when the
     * contact has none, and photoPath is set to the contact's content URI.
     */
    @Override
    public Contact getFullInfoUserItemFromContactList(Cursor peopleCursor, Context context, Contact contact) {
        if(contact == null)
            return null;

        ContentResolver cr = context.getContentResolver();

        String email;
        String userId;

        // get the user ID
        int idColumn = peopleCursor.getColumnIndex(ContactsContract.Contacts._ID);
        userId = peopleCursor.getString(idColumn);

        contact.displayName = peopleCursor.getString(peopleCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

        boolean hasPhone = false;

        String c_phone = peopleCursor.getString(peopleCursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

        if (c_phone != null)
            hasPhone = Integer.parseInt(c_phone) > 0;

        ArrayList<String> phones = null;

        if (hasPhone) {
            phones = new ArrayList<String>();

            // You know it has a number so now query it like this
            Cursor pcur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{userId}, null);

            while (pcur.moveToNext())
                phones.add(pcur.getString(pcur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
            pcur.close();
        }

       contact.phoneNumbers = phones ;

        // Find Email Addresses
        Cursor ecur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                new String[]{userId},
                null);

        ArrayList<String> phoneEmails = null;
        // The list exists only when rows were returned, and the loop below checks for it before
        // adding.
        if(ecur != null && ecur.getCount() > 0)
            phoneEmails = new ArrayList<String>();

        while (ecur!=null && ecur.moveToNext()) {
            email = ecur.getString(ecur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
            if(phoneEmails!=null)
                phoneEmails.add(email);
        }

        if(ecur != null)
            ecur.close();

        contact.emails = phoneEmails;

        Uri lookupKeyUri = ContactsContract.Contacts.CONTENT_URI;
        Uri contactPhotoUri = ContentUris.withAppendedId(lookupKeyUri, Long.parseLong(userId));
        contact.photoPath = contactPhotoUri;

        // firstName becomes "No name" only when first name, last name and display name are all
        // null.
        if(contact.firstName == null && contact.lastName == null && contact.displayName == null)
            contact.firstName = "No name";

        return contact;
    }

    /**
     * Returns the upper-cased first character of the trimmed display name, e.g. " anna" gives "A";
     * a null cursor, null name or whitespace-only name gives "#". toUpperCase uses the default
     * locale.
     */
    @Override
    public String getSearchLetter(Cursor peopleCursor, Context ctx){
        String name, str;

        if (peopleCursor != null){
            name = peopleCursor.getString(peopleCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            if (name != null && name.trim().length() > 0)
                str = name.trim().substring(0, 1).toUpperCase();
            else
                str = "#";
        }
        else
            str = "#";

        return str;
    }
}
