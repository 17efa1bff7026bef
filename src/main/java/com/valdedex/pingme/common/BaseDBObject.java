/*
 * Base for database-backed records: an _id of -1 marks an unsaved object, and subclasses implement
 * save, delete and existence checks through dbHelper.
 */
package com.valdedex.pingme.common;

import com.valdedex.pingme.utils.DBHelper;

import java.util.UUID;

public abstract class BaseDBObject {
	
	/*
	 * Attributes
	 */
	public long _id = -1;
	protected transient DBHelper dbHelper;
	
	
	/*
	 * Methods
	 */
	public BaseDBObject() {}
	
	public BaseDBObject(DBHelper dph) {
		this.dbHelper = dph;
		
	}
	
	public void setDBHelper(DBHelper dph) {
		this.dbHelper = dph;
	}

	public boolean findInDataBaseAndFill(long id) {
		return false;
	}
	
	public abstract long insertOrUpdate();
	
	public abstract int delete();
	
	public abstract boolean isAvailableInDB();

	/**
	 * This function generates a new UUID
	 */
	public static synchronized String createUUID() {
		UUID uuid = UUID.randomUUID();
		return uuid.toString();
	}
	
	public DBHelper getDbHelper() {
		return dbHelper;
	}
}
