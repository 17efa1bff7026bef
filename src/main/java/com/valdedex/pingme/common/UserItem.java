/*
 * Stores a contact row in the UserItem table, scoped to the current main user, and derives an
 * index letter from the names before every write. insertOrUpdate looks the row up by _id and main
 * user, then updates or inserts it. Both paths notify observers held in a static set shared by
 * every instance, unless notification has been switched off with setDisabled. An update sends
 * onChanged; an insert sends onInserted and then onChanged. Phone numbers and emails are held in
 * memory only and are not written by insertOrUpdate.
 */
package com.valdedex.pingme.common;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.valdedex.pingme.utils.DBHelper;
import com.valdedex.pingme.utils.DBHelper.UserItemCursor;
import com.valdedex.pingme.utils.DBHelper.UserItemCursor.UserCursorFactory;
import com.valdedex.pingme.utils.ExtendedDataSetObserver;
import com.valdedex.pingme.utils.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class UserItem extends AbstractUserItem implements Serializable{
    
    private static final String USER_ITEM_TABLE = "UserItem";
    
    /**
     * Stays -1 until linked to a record; isPersonRecordIdStoredInDB matches on this value, so the
     * default -1 matches other rows still holding -1.
     */
    public long personRecordId = -1;
    
    public String fbId;

    public String status;
    
    public long mainUserId;
    
    public boolean visible = true;
    
    public boolean deleted;
    
    /**
     * Recomputed from the trimmed names on each insertOrUpdate, so any value set beforehand is
     * replaced.
     */
    public String indexLetter;
    
    public String seenAt;
    
    private static final long serialVersionUID = 8240602423408280448L;
    
    /**
     * Volatile, so a change made by setDisabled is seen by threads running insertOrUpdate; while
     * it is true, writes still reach the database but no observer is called.
     */
    private static volatile boolean disabled;

    /**
     * Null until the first addDataSetObserver; guarded by the UserItem class lock, the same lock
     * the static observer methods take.
     */
    public static HashSet<ExtendedDataSetObserver> dataSetObservers;
    
    private ArrayList<String> phoneNumbers;
    
    private ArrayList<String> emails;
    
    public UserItem(DBHelper inDbHelper) {
        super(inDbHelper);
    }

    @Override
    public synchronized long insertOrUpdate() {
        boolean available = false;
        if (_id != -1) {
            available = isAvailableInDB();
        }
        // Uses the first letter of the trimmed last name, else of the trimmed first name, else
        // "#": lastName " smith " gives "S", a blank lastName with firstName "anna" gives "A", and
        // both null or blank give "#".
        String iLetter = indexLetter;
        if (lastName != null && !"".equals(lastName.trim())) {
            iLetter = lastName.trim().toUpperCase().substring(0, 1);
        } else if (firstName != null && !"".equals(firstName.trim())) {
            iLetter = firstName.trim().toUpperCase().substring(0, 1);
        } else {
            iLetter = "#";
        }
        indexLetter = iLetter;
        
        long _result = -1;
        ContentValues mainUserMapValues = new ContentValues();
        mainUserMapValues.put("first_name", firstName);
        mainUserMapValues.put("last_name", lastName);
        mainUserMapValues.put("ext_user_id", extUserId);
        mainUserMapValues.put("ext_last_update_id", extLastUpdateId);
        mainUserMapValues.put("outgoing_color", outgoingColor);
        mainUserMapValues.put("index_letter", iLetter);
        mainUserMapValues.put("person_record_id", personRecordId);
        mainUserMapValues.put("status", status);
        mainUserMapValues.put("main_user_id", mainUserId);
        mainUserMapValues.put("fb_id", fbId);
        mainUserMapValues.put("visible", visible);
        // Columns are added by schema version: deleted above 4, use_fb_avatar above 6 and seen_at
        // above 7, so at version 5 only deleted is written of the three.
        if (DBHelper.DB_CURRENT_VERSION > 4) {
            mainUserMapValues.put("deleted", deleted);
        }
        if (DBHelper.DB_CURRENT_VERSION > 6) {
            mainUserMapValues.put("use_fb_avatar", useFbAvatar);
        }
        if (DBHelper.DB_CURRENT_VERSION > 7) {
            mainUserMapValues.put("seen_at", seenAt);
        }
        if (available) {
            try {
                _result = dbHelper.getWritableDatabase().update(USER_ITEM_TABLE, mainUserMapValues, "_id=?", new String[] { Long.toString(_id) });
                // Notification runs only when update did not throw; each observer gets onChanged
                // only, and the class lock keeps add or remove from changing the set during
                // iteration.
                synchronized (UserItem.class) {
                    if (dataSetObservers != null && !disabled) {
                        Iterator<ExtendedDataSetObserver> autoIterator = dataSetObservers.iterator();
                        while (autoIterator.hasNext()) {
                            ExtendedDataSetObserver observer = autoIterator.next();
                            observer.onChanged();
                        }
                    }
                }

            } catch (Exception exc) {
                // Catches any Exception, so an observer that throws ends the loop here, and the
                // row count already held in _result is still returned.
                Logger.error(UserItem.this, "Error updating new UserItem");
                Logger.error(UserItem.this, "" + exc.getMessage());
            }
        } else {
            try {
                _result = dbHelper.getWritableDatabase().insert(USER_ITEM_TABLE, null, mainUserMapValues);
                // A failed insert returns -1, which also goes into _id, and the -1 check below
                // then skips notification.
                _id = _result;
                if (_result != -1) {
                    synchronized (UserItem.class) {
                        if (dataSetObservers != null && !disabled) {
                            Iterator<ExtendedDataSetObserver> autoIterator = dataSetObservers.iterator();
                            while (autoIterator.hasNext()) {
                                ExtendedDataSetObserver observer = autoIterator.next();
                                observer.onInserted();
                                observer.onChanged();
                            }
                        }
                    }
                }
            } catch (Exception exc) {
                Logger.error(UserItem.this, "Error inserting new UserItem");
                Logger.error(UserItem.this, "" + exc.getMessage());
            }
        }
        return _result;
    }

    @Override
    public boolean findInDataBaseAndFill(long inId) {
        return super.findInDataBaseAndFill(inId);
    }

    @Override
    public synchronized int delete() {
        int _result = 0;
        // With no stored row the delete is skipped and 0 is returned.
        if (_id != -1) {
            try {
                _result = dbHelper.getWritableDatabase().delete(USER_ITEM_TABLE, "_id=?", new String[] { Long.toString(_id) });
            } catch (SQLException exc) {
                Logger.error(UserItem.this, "Error deleting UserItem");
                Logger.error(UserItem.this, "" + exc.getMessage());
            }
            if (_result > 0) {
                _id = -1;
            }
        }
        return _result;
    }

    @Override
    public boolean isAvailableInDB() {
        // The row must belong to the current main user, so a row with the same _id under another
        // main user counts as absent, and insertOrUpdate then inserts.
        MainUserItem currentUser = dbHelper.getCurrentMainUser();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        boolean result = false;
        UserItemCursor _c = null;
        _c = (UserItemCursor) db.rawQueryWithFactory(new UserCursorFactory(), "SELECT * FROM " + USER_ITEM_TABLE
                                                                                 + " WHERE main_user_id" + " = ? AND _id = ?", new String[] {
                                                                                 String.valueOf(currentUser._id), String.valueOf(_id) }, null);
        result = _c.moveToFirst();
        _c.close();
        return result;
    }

    @Override
    public String getVisibleName() {
        // Puts a single space between the names only when both are present: "Ann" and "Lee" give
        // "Ann Lee", only "Lee" gives "Lee", and both null give an empty string.
        StringBuilder result = new StringBuilder();
        if (firstName != null) {
            result.append(firstName);
        }
        if (lastName != null) {
            if (result.length() > 0) {
                result.append(" ");
            }
            result.append(lastName);
        }
        return result.toString().trim();
    }

    /**
     * Reports whether the current main user already has a row with this personRecordId, whatever
     * that row's _id is.
     */
    public boolean isPersonRecordIdStoredInDB() {
        MainUserItem currentUser = dbHelper.getCurrentMainUser();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        boolean result = false;
        UserItemCursor _c = null;
        _c = (UserItemCursor) db.rawQueryWithFactory(new UserCursorFactory(), "SELECT * FROM " + USER_ITEM_TABLE
                                                                                 + " WHERE main_user_id" + " = ? AND person_record_id = ?", new String[] {
                                                                                 String.valueOf(currentUser._id), String.valueOf(personRecordId) }, null);
        if (_c != null) {
            result = _c.moveToFirst();
            _c.close();
        }
        return result;
    }
    
    /**
     * Replaces the held list with the given reference rather than appending to it.
     */
    public void addPhoneNumbers(ArrayList <String> phoneNumbers) {
        this.phoneNumbers = phoneNumbers;
    }
    
    public ArrayList<String> getPhoneNumbers() {
        return phoneNumbers;
    }
    
    public void addEmails(ArrayList <String> emails) {
        this.emails = emails;
    }
    
    public ArrayList<String> getEmails() {
        return emails;
    }
    
    /**
     * The flag is static and shared by all instances, so disabling it stops notifications from
     * every UserItem.
     */
    public static final synchronized void setDisabled(boolean val) {
        disabled = val;
    }
    
    /**
     * Creates the set on first registration; a HashSet keeps each observer once, however often it
     * is added.
     */
    public static synchronized void addDataSetObserver(ExtendedDataSetObserver dataSetObserver) {
        if (dataSetObservers == null) {
            dataSetObservers = new HashSet<ExtendedDataSetObserver>();
        }
        dataSetObservers.add(dataSetObserver);
    }

    public static synchronized void removeDataSetObserver(ExtendedDataSetObserver dataSetObserver) {
        if (dataSetObservers != null) {
            dataSetObservers.remove(dataSetObserver);
        }
    }
    
}
