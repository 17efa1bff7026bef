/*
 * Represents one typed part of a message, stored as a ContainerItem row with its extra data in
 * ContainerProperty rows keyed by name. insertOrUpdate saves the row first and then cascades: it
 * saves every mapped property under the row's _id and deletes every property that
 * addContainerProperty displaced. initFromJson builds the object from received JSON, saving the
 * row, its properties and any MediaItem it references as it goes. getJson rebuilds JSON from the
 * property map and resolves media references through dbHelper to bucket and creator ids.
 */
package com.valdedex.pingme.common;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.valdedex.pingme.utils.DBHelper;
import com.valdedex.pingme.utils.DateHelper;
import com.valdedex.pingme.utils.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ContainerItem extends BaseDBObject {

	private static final String CONTAINER_ITEM_TABLE = "ContainerItem";
	
	// Different Types

	public static final int TYPE_TEXT = 1;
	public static final int TYPE_IMAGE = 2;
	public static final int TYPE_LOCATION = 3;
	public static final int TYPE_AUDIO = 4;
	public static final int TYPE_VIDEO = 5;
	/**
	 * Assigned by initFromJson for an unrecognised type string; getJson writes an empty type for
	 * it.
	 */
	public static final int TYPE_UNKNOWN = 500;
	
	// Attributes
	
	public int containerType;
	public long messageItemId;
	public long parentContainerItemId;
	public int containerIndex;

	/**
	 * Live properties keyed by ContainerProperty.key, or by the type string for unknown parts;
	 * null until the first property arrives.
	 */
	private HashMap<String, ContainerProperty> properties;
	/**
	 * Properties displaced by an add under the same key, waiting to be deleted by the next
	 * insertOrUpdate.
	 */
	private HashMap<String, ContainerProperty> deletedProperties;
	
	public ContainerItem(DBHelper dph) {
		super(dph);
	}

	@Override
	public synchronized long insertOrUpdate() {
		boolean isUpdateMode = false;
		long retId = -1;
		
		// Check for updating /inserting
		if ( _id != -1 ) {
			// If _id is set but its row is gone, the object is inserted again and the new id
			// replaces the old one.
			isUpdateMode = isAvailableInDB();
		}
		
		// Create values and fill attributes
		ContentValues values = new ContentValues();
	
		values.put("container_type", containerType);
		values.put("message_item_id", messageItemId);
		values.put("parent_container_item_id", parentContainerItemId);
		values.put("container_index", containerIndex);
		
		// Insert row and get id
		if ( isUpdateMode ) {
			try {
				// update returns the affected-row count, so after an update retId is 1 or 0 rather
				// than the row id; either value passes the cascade checks below.
				retId = dbHelper.getWritableDatabase().update(CONTAINER_ITEM_TABLE, 
						values, "_id=?", new String[]{ Long.toString(_id) });		
			} catch ( SQLException ex ) {
				Logger.error(this, "Error updating ContainerItem");
				Logger.error(this, ""+ex.getMessage());
			}
		} else {
			try {			
				retId = dbHelper.getWritableDatabase()
						.insert(CONTAINER_ITEM_TABLE, null, values );
				// A failed insert returns -1, which clears _id and skips the property cascade.
				_id = retId;
			} catch ( SQLException ex ) {
				Logger.error(this, "Error writing new ContainerItem");
				Logger.error(this, ""+ex.getMessage());
			}
		}
		
		// Fill container items attributes.
		if ( properties != null && retId != -1 ) {
			ContainerProperty cpti;
			Iterator<ContainerProperty> it = properties.values().iterator();
			while ( it.hasNext() ) {
				cpti = it.next();
				
				cpti.containerItemId = _id;
				cpti.insertOrUpdate();
			}
		}
		
		// Remove all deleted elements
		if ( deletedProperties != null && retId != -1 ) {
			ContainerProperty cpti;
			Iterator<ContainerProperty> it = deletedProperties.values().iterator();
			while ( it.hasNext() ) {
				cpti = it.next();
				
				cpti.delete();
			}
		}
			
	
		// Return new ID
		return retId;
	}

	@Override
	public synchronized boolean isAvailableInDB() {
		
		boolean retval = false;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		 
		// The cursor from the container-specific factory is cast to its concrete type; the code
		// only checks whether a first row exists.
		DBHelper.ContainerItemCursor cursor = (DBHelper.ContainerItemCursor) db.rawQueryWithFactory(
	    		new DBHelper.ContainerItemCursor.ContainerItemCursorFactory(),
	    		"SELECT * FROM "+ CONTAINER_ITEM_TABLE +" WHERE _id = ?", 
	    		new String[] { String.valueOf(_id) }, 
	    		null);
	    
		if ( cursor != null ) {
		    retval = cursor.moveToFirst();
		    cursor.close();
		}
	    
		return retval;
	}

	@Override
	public synchronized int delete() {
		int count = 0;
		
		try {
			// Removes only the container row; its property rows and the in-memory maps stay as
			// they are.
			count = dbHelper.getWritableDatabase().delete(CONTAINER_ITEM_TABLE, 
					"_id=?", new String[]{ Long.toString(_id) });
		} catch ( SQLException ex ) {
			Logger.error(this, "Error updating ContainerItem");
			Logger.error(this, ""+ex.getMessage());
		}
		
		// Resetting _id makes the next insertOrUpdate insert a new row.
		if ( count > 0 ) {
			_id = -1;
		}
		
		return count;
		
	}
	

	@Override
	public boolean findInDataBaseAndFill( long id ) {
		return super.findInDataBaseAndFill(id);
	}
	
	// Container Property Management
	public synchronized ContainerProperty getProperty(String key) {
		return (properties == null) ? null : properties.get(key);
	}

	public synchronized void addContainerProperty(ContainerProperty containerPropertyItem) {
		
		if ( properties == null ) {
			properties = new HashMap<String, ContainerProperty>();
		}
		
		// Replacing a key moves the old entry into deletedProperties so the next save removes its
		// row. For example, adding "text" twice keeps the second entry live and leaves the first
		// pending deletion; only the latest displaced entry per key is kept.
		if ( properties.containsKey(containerPropertyItem.key) ) {
			ContainerProperty cpi = properties.get(containerPropertyItem.key);
			if ( deletedProperties == null ) {
				deletedProperties = new HashMap<String, ContainerProperty>();
			}
			deletedProperties.put(cpi.key, cpi);
			properties.remove(containerPropertyItem.key);
		}
		
		properties.put(containerPropertyItem.key, containerPropertyItem);
	}

	
	
	// JSON Operations
	public JSONObject getJson() {
		
		JSONObject retVal = new JSONObject();
		try {
			// An unrecognised containerType, TYPE_UNKNOWN included, leaves type as an empty
			// string.
			String type = "";
			if ( containerType == TYPE_IMAGE ) {
				type = "image";
			} else if ( containerType == TYPE_TEXT ) {
				type = "text";
			} else if ( containerType == TYPE_LOCATION ) {
				type = "location";
			} else if ( containerType == TYPE_AUDIO ) {
				type = "audio";
			} else if ( containerType == TYPE_VIDEO ) {
				type = "video";
			}
			retVal.put("type", type);
			
			// Fill up with all the contained elements
			Set<String> keys = properties.keySet();
			for (String key : keys) {
				
				if ( key.equals("text") ) {
					retVal.put("text", properties.get("text").value);
				} else if ( key.equals("image") ) {
					ContainerProperty cp = properties.get("image");
					if ( cp != null ) {
						JSONObject jsonImage = new JSONObject();
						// A media reference becomes an object with id, bucket and creator_id; when
						// no MediaItem matches the stored id, an empty object is written instead.
						MediaItem mediaItem = dbHelper.getMediaItemWithExtMediaId(cp.value);
						if ( mediaItem != null ) {
							jsonImage.put("id", cp.value);
							jsonImage.put("bucket", mediaItem.extBucketId);
							jsonImage.put("creator_id", mediaItem.extCreatorId);
						}
						
						retVal.put("image", jsonImage);
					}
				} else if ( key.equals("quality") ) {
					ContainerProperty cp = properties.get("quality");
					if ( cp != null ) {						
						retVal.put("quality", (properties.get("quality")).value);
					}
				} else if ( key.equals("size") ) {
					ContainerProperty cp = properties.get("size");
					if ( cp != null && cp != null ) {
						try {
							// The value is written as a number when Float.parseFloat accepts it,
							// so "1.5" becomes 1.5; when neither parse succeeds the error is
							// logged and the key is left out.
							retVal.put("size", Float.parseFloat(cp.value));
						} catch ( NumberFormatException ex ) {
							try {
								retVal.put("size", Integer.parseInt(cp.value));	
							} catch ( NumberFormatException ex1 ) {
								Logger.error(this, "Wrong ratio value");
							}
						}
					}
				} else if ( key.equals("preview") ) {
					ContainerProperty cp = properties.get("preview");
					if ( cp != null && cp.value != null ) {
						JSONObject jsonImage = new JSONObject();
						MediaItem mediaItem = dbHelper.getMediaItemWithExtMediaId(cp.value);
						if ( mediaItem != null ) {
							jsonImage.put("id", cp.value);
							jsonImage.put("bucket", mediaItem.extBucketId);
							jsonImage.put("creator_id", mediaItem.extCreatorId);
						}
						
						retVal.put("preview", jsonImage);
					}
				} else if ( key.equals("ratio") ) {
					ContainerProperty cp = properties.get("ratio");
					if ( cp != null ) {
						try {
							retVal.put("ratio", Float.parseFloat(cp.value));
						} catch ( NumberFormatException ex ) {
							try {
								retVal.put("ratio", Integer.parseInt(cp.value));	
							} catch ( NumberFormatException ex1 ) {
								Logger.error(this, "Wrong ratio value");
							}
						}
					}
				} else if ( key.equals("latitude") ) {
					ContainerProperty cp = properties.get("latitude");
					if ( cp != null ) {
						// Coordinates are passed through as the stored strings, not converted to
						// numbers.
						retVal.put("latitude", cp.value);
					}
					
				} else if ( key.equals("longitude") ) {
					ContainerProperty cp = properties.get("longitude");
					if ( cp != null ) {
						retVal.put("longitude", cp.value);
					}
				} else if ( key.equals("audio") ) {
					ContainerProperty cp = properties.get("audio");
					if ( cp != null ) {
						JSONObject jsonAudio = new JSONObject();
						MediaItem mediaItem = dbHelper.getMediaItemWithExtMediaId(cp.value);
						if ( mediaItem != null ) {
							jsonAudio.put("id", cp.value);
							jsonAudio.put("bucket", mediaItem.extBucketId);
							jsonAudio.put("creator_id", mediaItem.extCreatorId);
						}
						
						retVal.put("audio", jsonAudio);
					}
				} else if ( key.equals("video") ) {
					ContainerProperty cp = properties.get("video");
					if ( cp != null ) {
						JSONObject jsonVideo = new JSONObject();
						MediaItem mediaItem = dbHelper.getMediaItemWithExtMediaId(cp.value);
						if ( mediaItem != null ) {
							jsonVideo.put("id", cp.value);
							jsonVideo.put("bucket", mediaItem.extBucketId);
							jsonVideo.put("creator_id", mediaItem.extCreatorId);
						}
						
						retVal.put("video", jsonVideo);
					}
				}
			}			
			
		} catch (JSONException e) {
			// Any JSONException throws away the partly built object and returns null.
			e.printStackTrace();
			retVal = null;
		}
		
		
		return retVal;
	}
	
	public void initFromJson(JSONObject jsonObject) {
		
		// Without a "type" key nothing is read or saved.
		if ( jsonObject.has("type") ) {
			try {
				String jsonType = (String) jsonObject.get("type");
				if ( jsonType.equals("text") ) {
					containerType = TYPE_TEXT;
					ContainerProperty containerPropertyItem = new ContainerProperty(dbHelper);
					containerPropertyItem.key = "text";
					// The text has to be a JSON string; any other value fails the cast with
					// ClassCastException, which the JSONException handler does not catch.
					containerPropertyItem.value = (String) jsonObject.get("text");
					
					// The container is saved before its property so that the property can carry a
					// real containerItemId.
					insertOrUpdate();
					containerPropertyItem.containerItemId = _id;
					containerPropertyItem.insertOrUpdate();
					
					if ( properties == null ) {
						properties = new HashMap<String, ContainerProperty>();
					}
					properties.put("text", containerPropertyItem);
				} else if ( jsonType.equals("image") ) {
					containerType = TYPE_IMAGE;
					
					// Saves the image and then the preview, each only if its key is present; the
					// int argument becomes the new MediaItem's type.
					createMediaItem(jsonObject, "image", 1);
					createMediaItem(jsonObject, "preview", 4);
					
					ContainerProperty containerPropertyItem = new ContainerProperty(dbHelper);
					containerPropertyItem.key = "ratio";
					// ratio is required here: a missing key throws JSONException, which is caught
					// below after the media items are already saved. An integer such as 2 is
					// stored as "2", and a decimal such as 1.5 as "1.5".
					if ( jsonObject.get("ratio") instanceof Integer ) {
						containerPropertyItem.value = (Integer.toString((Integer) jsonObject.get("ratio")));
					} else if ( jsonObject.get("ratio") instanceof Float ) {
						containerPropertyItem.value =Float.toString((Float) jsonObject.get("ratio")) ;
					} else {
						containerPropertyItem.value = Double.toString((Double) jsonObject.get("ratio"));
					}
					containerPropertyItem.containerItemId = _id;
					containerPropertyItem.insertOrUpdate();
					
					if ( properties == null ) {
						properties = new HashMap<String, ContainerProperty>();
					}
					properties.put("ratio", containerPropertyItem);					
				} else if ( jsonType.equals("location") ) {
					containerType = TYPE_LOCATION;
					
					ContainerProperty containerPropertyItem = new ContainerProperty(dbHelper);
					containerPropertyItem.key = "latitude";
					// Latitude and longitude have to be JSON strings for these casts to succeed.
					containerPropertyItem.value = (String) jsonObject.get("latitude");
					containerPropertyItem.insertOrUpdate();
					
					if ( properties == null ) {
						properties = new HashMap<String, ContainerProperty>();
					}
					properties.put("latitude",containerPropertyItem);
					
					containerPropertyItem = new ContainerProperty(dbHelper);
					containerPropertyItem.key = "longitude";
					containerPropertyItem.value = (String) jsonObject.get("longitude");
					containerPropertyItem.insertOrUpdate();

					properties.put("longitude",containerPropertyItem);
				} else if ( jsonType.equals("audio") ) {
					containerType = TYPE_AUDIO;
					
					createMediaItem(jsonObject, "audio", 2 ); 
				} else if ( jsonType.equals("video") ) {
					containerType = TYPE_VIDEO;
					
					createMediaItem(jsonObject, "video", 3 );
					createMediaItem(jsonObject, "preview", 1 );
					
					// Unlike the image branch, the video branch treats ratio as optional.
					if ( jsonObject.has("ratio") ) {
						ContainerProperty containerPropertyItem = new ContainerProperty(dbHelper);
						containerPropertyItem.key = "ratio";
						if ( jsonObject.get("ratio") instanceof Integer ) {
							containerPropertyItem.value = (Integer.toString((Integer) jsonObject.get("ratio")));
						} else if ( jsonObject.get("ratio") instanceof Float ) {
							containerPropertyItem.value =Float.toString((Float) jsonObject.get("ratio")) ;
						} else {
							containerPropertyItem.value = Double.toString((Double) jsonObject.get("ratio"));
						}
						containerPropertyItem.containerItemId = _id;
						containerPropertyItem.insertOrUpdate();
						
						if ( properties == null ) {
							properties = new HashMap<String, ContainerProperty>();
						}
						properties.put("ratio", containerPropertyItem);
					}
				} else {
					containerType = TYPE_UNKNOWN;
					
					// The whole JSON object is kept as the property value, so none of an unknown
					// part's data is dropped.
					ContainerProperty containerPropertyItem = new ContainerProperty(dbHelper);
					containerPropertyItem.key = "unknown";
					containerPropertyItem.value = jsonObject.toString();
					containerPropertyItem.insertOrUpdate();
					
					if ( properties == null ) {
						properties = new HashMap<String, ContainerProperty>();
					}
					// Stored in the map under the type string, for example "sticker", while the
					// property's own key stays "unknown".
					properties.put(jsonType, containerPropertyItem);
					
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Links one media reference: it saves the container, looks up the MediaItem by its external id
	 * and creates it only if absent, then saves the property pointing at it and adds it to the
	 * map. A key missing from the JSON is ignored.
	 */
	private void createMediaItem(JSONObject jsonObject, String mediaString, int mediaType) {
		ContainerProperty containerPropertyItem = new ContainerProperty(dbHelper);
		containerPropertyItem.key = mediaString;
		try {
			if ( jsonObject.has(mediaString) ) {
				JSONObject mediaObj = (JSONObject) jsonObject.get(mediaString);
				// Saving here gives _id a value; for an image part this call inserts and the later
				// preview call updates.
				insertOrUpdate();
				containerPropertyItem.containerItemId = _id;
				containerPropertyItem.value = (String) mediaObj.get("id");
				
				MediaItem imageMediaItem = dbHelper.getMediaItemWithExtMediaId(containerPropertyItem.value);
				// Reusing an existing MediaItem avoids a second row for the same external id; a
				// new one starts unloaded but uploaded and is owned by the current main user.
				if ( imageMediaItem == null ) {
					imageMediaItem = new MediaItem(dbHelper);
					imageMediaItem.extBucketId = (String) mediaObj.get("bucket");
					// creator_id has to be a JSON integer within int range, or this cast throws
					// ClassCastException.
					imageMediaItem.extCreatorId = ((Integer) mediaObj.get("creator_id")).intValue();
					imageMediaItem.loaded = false;
					imageMediaItem.uploaded = true;
					imageMediaItem.type = mediaType;
					imageMediaItem.extMediaId = containerPropertyItem.value;
					imageMediaItem.mainUserItemId = dbHelper.getCurrentMainUser()._id;
					imageMediaItem.lastGetDate = DateHelper.getCurrentTimeStamp();
					imageMediaItem.insertOrUpdate();
				}
				
				containerPropertyItem.mediaItemId = imageMediaItem._id;
				containerPropertyItem.insertOrUpdate();
				
				if ( properties == null ) {
					properties = new HashMap<String, ContainerProperty>();
				}
				properties.put(mediaString, containerPropertyItem);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
}
