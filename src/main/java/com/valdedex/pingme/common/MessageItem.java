/*
 * Models a message row (direction flag, state, date, external id) that owns an ordered list of
 * content containers and a list of info records, and saves or deletes them together.
 * insertOrUpdate writes the message row first, then stamps the resulting _id onto each child and
 * saves it; delete removes the row, then the children held in memory. setText, getMessageText and
 * getContainerWithType manage the text container, which setText keeps at the front of the list.
 * getJson and initFromJson convert between the object and a JSON form holding message_id, group_id
 * and a message array of containers, and initFromJson saves to the database as it parses. A static
 * observer set, guarded by MessageItem.class, receives insert, change and delete events.
 */
package com.valdedex.pingme.common;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.valdedex.pingme.common.json.NetworkCommandJson;
import com.valdedex.pingme.utils.DBHelper;
import com.valdedex.pingme.utils.ExtendedDataSetObserver;
import com.valdedex.pingme.utils.Logger;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageItem extends BaseDBObject {
    /**
     * Created lazily by addDataSetObserver and shared by every instance.
     */
    public static HashSet<ExtendedDataSetObserver> dataSetObservers;

    public MessageItem(DBHelper aDbHelper) {
        super(aDbHelper);
    }

    /**
     * Values for the state field.
     */
    public final static int NONE = 0;
    public final static int SENDING = 1;
    public final static int SENT = 2;
    public final static int CREATED = 3;

    private final static String MESSAGE_ITEM_TABLE = "MessageItem";

    public String date;
    public boolean incoming;
    public int state;
    public String extMessageId;

    /**
     * Null until a container is added, setText runs with text, initFromJson parses one, or
     * getMessageText loads the containers from the database by _id.
     */
    private ArrayList<ContainerItem> containerItems;
    /**
     * Filled only through addMessageInfoItem and never loaded here, so delete and insertOrUpdate
     * reach only the records added to this instance.
     */
    private ArrayList<MessageInfoItem> messageInfoItems;


    @Override
    public synchronized long insertOrUpdate() {
        long result = -1;
        boolean needUpdate = false;
        // As with the other items, -1 marks an unsaved message and skips the existence check,
        // which sends it to the insert path.
        if (_id != -1) {
            needUpdate = isAvailableInDB();
        }
        ContentValues cv = new ContentValues();
        cv.put("incoming", incoming);
        cv.put("state", state);
        cv.put("date", date);
        cv.put("ext_message_id", extMessageId);
        if (needUpdate) {
            try {
                result = dbHelper.getWritableDatabase().update(MESSAGE_ITEM_TABLE, cv, "_id=?", new String[]{Long.toString(_id)});
                // On update each observer gets onChanged only; when a new row is inserted it gets
                // onInserted followed by onChanged.
                synchronized (MessageItem.class) {
                    if (dataSetObservers != null) {
                        for (ExtendedDataSetObserver observer : dataSetObservers) {
                            observer.onChanged();
                        }
                    }
                }

            } catch (Exception ex) {
                Logger.error(this, "Error updating new MainUserItem");
                Logger.error(this, "" + ex.getMessage());
            }
        } else {
            try {
                result = dbHelper.getWritableDatabase().insert(MESSAGE_ITEM_TABLE, null, cv);
                _id = result;
                if (_id != -1) {
                    synchronized (MessageItem.class) {
                        if (dataSetObservers != null) {
                            for (ExtendedDataSetObserver observer : dataSetObservers) {
                                observer.onInserted();
                                observer.onChanged();
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                Logger.error(this, "Error inserting new MainUserItem");
                Logger.error(this, "" + ex.getMessage());
            }
        }
        // Children are saved only after the message row has an id, because each child takes that
        // id as messageItemId; for example, an insert that returns 42 sets messageItemId 42 on
        // every container and info record. An update that matches no row returns 0, which still
        // passes this check, and info records also receive the message date.
        if (result != -1) {
            if (containerItems != null) {
                for (ContainerItem item : containerItems) {
                    item.messageItemId = this._id;
                    item.insertOrUpdate();
                }
            }
            if (messageInfoItems != null) {
                for (MessageInfoItem item : messageInfoItems) {
                    item.messageItemId = this._id;
                    item.date = this.date;
                    item.insertOrUpdate();
                }
            }
        }
        return result;
    }


    @Override
    public synchronized int delete() {
        int result = 0;
        try {
            result = dbHelper.getWritableDatabase().delete(MESSAGE_ITEM_TABLE, "_id=?", new String[]{Long.toString(_id)});
            // Children and observers are handled only when a row was actually deleted, and only
            // the children present in the in-memory lists are deleted.
            if (result != 0) {
                if (containerItems != null) {
                    for (ContainerItem item : containerItems) {
                        item.delete();
                    }
                }
                if (messageInfoItems != null) {
                    for (MessageInfoItem item : messageInfoItems) {
                        item.delete();
                    }
                }
                synchronized (MessageItem.class) {
                    if (dataSetObservers != null) {
                        for (ExtendedDataSetObserver observer : dataSetObservers) {
                            observer.onDeleted();
                        }
                    }
                }
            }
        } catch (SQLException ex) {
            Logger.error(this, "Error deleting new MessageItem");
            Logger.error(this, "" + ex.getMessage());
        }
        // Resetting _id to -1 makes the object look unsaved, so saving it again inserts a new row.
        if (result > 0) {
            _id = -1;
        }
        return result;
    }

    @Override
    public synchronized boolean isAvailableInDB() {
        boolean exist = false;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        DBHelper.MessageItemCursor cursor = (DBHelper.MessageItemCursor) db.rawQueryWithFactory(new DBHelper.MessageItemCursor.MessageCursorFactory(),
                "SELECT * FROM MessageItem WHERE _id = ?", new String[]{String.valueOf(_id)}, null);
        if (cursor != null) {
            exist = cursor.moveToFirst();
            cursor.close();
        }
        return exist;
    }

    @Override
    public boolean findInDataBaseAndFill(long messageId) {
        return super.findInDataBaseAndFill(messageId);
    }

    /**
     * True when no container is held in memory; the database is not consulted.
     */
    public boolean isEmpty() {
        return containerItems == null || containerItems.size() == 0;
    }

    /**
     * Loads the containers from the database on first use when none are held, then returns the
     * value of the text property of the first text container, or null if there is no such
     * container or property.
     */
    public String getMessageText() {
        if (containerItems == null) {
            containerItems = dbHelper.getContainerItemsWithMessageItemId(_id);
        }
        // container type 1 holds the text
        ContainerItem containerItem = getContainerWithType(ContainerItem.TYPE_TEXT);
        if (containerItem != null) {
            ContainerProperty property = containerItem.getProperty("text");
            if (property != null) {
                return property.value;
            }
        }
        return null;
    }

    /**
     * Returns the first container in list order with the given type, or null; a later container of
     * the same type is never returned.
     */
    public ContainerItem getContainerWithType(int containerType) {
        ContainerItem result = null;
        if (containerItems != null) {
            for (ContainerItem containerItem : containerItems) {
                if (containerItem.containerType == containerType) {
                    result = containerItem;
                    break;
                }
            }
        }
        return result;
    }

    public void addMessageInfoItem(MessageInfoItem messageInfoItem) {
        if (messageInfoItems == null) {
            messageInfoItems = new ArrayList<>();
        }
        messageInfoItems.add(messageInfoItem);
    }

    public void addContainerItem(ContainerItem containerItem) {
        if (containerItems == null) {
            containerItems = new ArrayList<>();
        }
        containerItems.add(containerItem);
    }

    /**
     * Nothing happens when the list was never created, not even a database delete; a container
     * that was never saved (_id -1) is only dropped from the list.
     */
    public void removeContainerItem(ContainerItem containerItem) {
        if (containerItems != null) {
            containerItems.remove(containerItem);
            if (containerItem._id != -1) {
                containerItem.delete();
            }
        }
    }

    /**
     * Null or empty text removes the text container from the list and, if it was saved, from the
     * database. Any other text takes the existing text container out, gives it a new text
     * property, and puts it back at index 0 so it stays first.
     */
    public void setText(String aMessageText) {
        if (aMessageText == null || "".equals(aMessageText)) {
            if (containerItems != null) {
                ContainerItem containerItem = getContainerWithType(ContainerItem.TYPE_TEXT);
                if (containerItem != null) {
                    containerItems.remove(containerItem);
                    if (containerItem._id != -1) {
                        containerItem.delete();
                    }
                }
            }
        } else {
            if (containerItems == null) {
                containerItems = new ArrayList<>();
            }
            ContainerItem containerItem = getContainerWithType(ContainerItem.TYPE_TEXT);
            if (containerItem != null) {
                containerItems.remove(containerItem);
            }
            ContainerProperty property = new ContainerProperty(dbHelper);
            property.key = "text";
            property.value = aMessageText;
            if (containerItem == null) {
                containerItem = new ContainerItem(dbHelper);
                containerItem.containerType = ContainerItem.TYPE_TEXT;
                // _id may still be -1 here for an unsaved message; insertOrUpdate overwrites
                // messageItemId with the real id when the message is saved.
                containerItem.messageItemId = _id;
                containerItem.containerIndex = 0;
                containerItem.parentContainerItemId = -1;
            }
            containerItem.addContainerProperty(property);
            containerItems.add(0, containerItem);
        }
    }

    /**
     * Builds a "message" network command for the current main user. group_id is added only when a
     * thread is found for this message. At most one container of each type is sent, in the fixed
     * order below, so a second container of the same type is left out. A JSONException is printed
     * and the partly filled object is still returned.
     */
    public static JSONObject getJson(MessageItem item, DBHelper dbHelper) {
        NetworkCommandJson result = new NetworkCommandJson("message", dbHelper.getCurrentMainUser().extUserId);
        try {
            result.put("message_id", item.extMessageId);
            MessageThreadItem messageThreadItem = dbHelper.getMessageThreadItemWithMessageId(item._id);
            if (messageThreadItem != null)
                result.put("group_id", messageThreadItem.extMessageThreadId);

            // containers in order: text, image, location, audio, video
            JSONArray jsonArray = new JSONArray();
            ContainerItem containerItem = item.getContainerWithType(ContainerItem.TYPE_TEXT);
            if (containerItem != null) {
                JSONObject jsonObject = containerItem.getJson();
                jsonArray.put(jsonObject);
            }
            containerItem = item.getContainerWithType(ContainerItem.TYPE_IMAGE);
            if (containerItem != null) {
                JSONObject jsonObject = containerItem.getJson();
                jsonArray.put(jsonObject);
            }
            containerItem = item.getContainerWithType(ContainerItem.TYPE_LOCATION);
            if (containerItem != null) {
                JSONObject jsonObject = containerItem.getJson();
                jsonArray.put(jsonObject);
            }
            containerItem = item.getContainerWithType(ContainerItem.TYPE_AUDIO);
            if (containerItem != null) {
                JSONObject jsonObject = containerItem.getJson();
                jsonArray.put(jsonObject);
            }
            containerItem = item.getContainerWithType(ContainerItem.TYPE_VIDEO);
            if (containerItem != null) {
                JSONObject jsonObject = containerItem.getJson();
                jsonArray.put(jsonObject);
            }
            result.put("message", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reads the external id and a date, preferring created_at over updated_at, then turns each
     * element of the message array into a saved container. The message is saved inside the loop,
     * before each container, so that _id exists to link it. Because insertOrUpdate also re-saves
     * containers already in the list, a three-element array saves the message three times and the
     * first container three times. A value of an unexpected type raises ClassCastException, which
     * is not caught here.
     */
    public void initFromJson(JSONObject j) {
        try {
            if (j.has("message_id")) {
                extMessageId = (String) j.get("message_id");
            }
            if (j.has("created_at")) {
                date = (String) j.get("created_at");
            } else if (j.has("updated_at")) {
                date = (String) j.get("updated_at");
            }
            JSONArray array = null;
            if (j.has("message")) {
                array = (JSONArray) j.get("message");
            }
            if (array != null && array.length() > 0) {
                int length = array.length();
                for (int i = 0; i < length; i++) {
                    JSONObject object = (JSONObject) array.get(i);
                    ContainerItem containerItem = new ContainerItem(this.dbHelper);
                    containerItem.initFromJson(object);
                    insertOrUpdate();
                    containerItem.messageItemId = this._id;
                    containerItem.insertOrUpdate();
                    if (containerItems == null) {
                        containerItems = new ArrayList<ContainerItem>();
                    }
                    containerItems.add(containerItem);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Locks MessageItem.class, the monitor the notify loops use, so the set never changes during
     * iteration; duplicate observers collapse into one entry.
     */
    public synchronized static void addDataSetObserver(ExtendedDataSetObserver aDataSetObserver) {
        if (dataSetObservers == null) {
            dataSetObservers = new HashSet<ExtendedDataSetObserver>();
        }
        dataSetObservers.add(aDataSetObserver);
    }

    public synchronized static void removeDataSetObserver(ExtendedDataSetObserver aDataSetObserver) {
        if (dataSetObservers != null) {
            dataSetObservers.remove(aDataSetObserver);
        }
    }


}
