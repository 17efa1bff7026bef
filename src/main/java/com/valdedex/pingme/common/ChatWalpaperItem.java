/*
 * A BaseDBObject whose save, delete and existence methods return constants without touching a
 * database.
 */
package com.valdedex.pingme.common;

public class ChatWalpaperItem extends BaseDBObject {

	@Override
	public long insertOrUpdate() {
		return 0;
	}

	@Override
	public int delete() {
		return 0;
	}

	@Override
	public boolean isAvailableInDB() {
		return false;
	}

}
