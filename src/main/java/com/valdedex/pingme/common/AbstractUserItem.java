/*
 * Carries a user's name, external ids, state and color code, and turns outgoingColor into color
 * ints for message balloons, info text and message text. The three static lookups are separate
 * switches over the same code, so a new code has to be added to each one. BaseDBObject is not
 * Serializable, so only these fields are serialized: _id and dbHelper come back from
 * deserialization as the no-arg BaseDBObject constructor leaves them.
 */
package com.valdedex.pingme.common;

import com.valdedex.pingme.utils.DBHelper;

import java.io.Serializable;

public class AbstractUserItem extends BaseDBObject implements Serializable {
	private static final long serialVersionUID = 7279944744262337468L;
	
	
	/*
	 * Fields
	 */
	
	public String firstName;
	public String lastName;
	
	public String extLastUpdateId;
	public int extUserId;
	public int state; 
	
	/**
	 * Color code read by the static lookups below; all three recognise 1..9, and only the two text
	 * lookups also recognise 0.
	 */
	public int outgoingColor;
	public boolean useFbAvatar;
	
	/*
	 * AbstractUserItem Methods
	 */
	public AbstractUserItem(DBHelper dph) {
		super(dph);
	}
	
	/*
	 * BaseDBObject Methods
	 */
	@Override
	public boolean findInDataBaseAndFill( long dbId ) {
		return super.findInDataBaseAndFill(dbId);
	}
	@Override
	public synchronized long insertOrUpdate() {
		return -1;
	}
	@Override
	public synchronized int delete() {
		int count = 0;
		
		if ( count > 0 ) {
			_id = -1;
		}
		
		return count;
	}
	@Override
	public synchronized boolean isAvailableInDB() {
		return false;
	}
	
	/*
	 * Common Users Getters
	 */
	public String getVisibleName() {
		// Joins the names with one space, added only when lastName is non-empty: "Ann"/null gives
		// "Ann", null/"Lee" gives " Lee", and both null gives an empty string.
		StringBuilder sb = new StringBuilder();
		
		if ( firstName != null ) {
			sb.append(firstName);
		}
		if ( lastName != null && !"".equals(lastName) ) {
			sb.append(" ").append(lastName);
		}
		
		return sb.toString();
	}
	
	public static int getBaloonColor( AbstractUserItem ui ) {
		// Stays -1 for a null item or for any code outside 1..9, 0 included.
		int color = -1;
		
		if ( ui != null ) {
			
			switch (ui.outgoingColor) {
			
				case 1: color = 0xffB4C6D0;
						break;
				case 2: color = 0xffC9B994;
						break;
				case 3: color = 0xff9BAFA7;
						break;
				case 4: color = 0xff494949;
						break;
				case 5: color = 0xffB1C96B;
						break;
				case 6: color = 0xffFF9ED4;
						break;
				case 7: color = 0xffF38687;
						break;
				case 8: color = 0xffBD9271;
						break;
				case 9: color = 0xffEAF08C;
						break;
			}
		}
		
		return color;
	}
	
	public static int getInfoDataColor( AbstractUserItem ui ) {
		// Expects a non-null ui because outgoingColor is read directly; codes 0..9 each pick a
		// fixed value and any other code takes the default branch.
		int color = 0xffffffff;
		
		switch (ui.outgoingColor) {
		
			case 0: color = 0xff6C6C6C;
					break;
			case 1: color = 0xffffffff;
					break;
			case 2: color = 0xffffffff;
					break;
			case 3: color = 0xffffffff;
					break;
			case 4: color = 0xffD2D2D2;
					break;
			case 5: color = 0xffffffff;
					break;
			case 6: color = 0xffffffff;
					break;
			case 7: color = 0xffffffff;
					break;
			case 8: color = 0xffffffff;
					break;
			case 9: color = 0xff334221;
					break;
			default:color = 0xff888888;
					break;
		}
		
		return color;
	}
	
	public static int getTextColor( AbstractUserItem ui ) {
		// Same shape as getInfoDataColor: a non-null ui is expected, and a code outside 0..9 gets
		// the default branch value, not this initial one.
		int color = 0xff101010;
		
		switch (ui.outgoingColor) {
		
			case 0: color = 0xff101010;
					break;
			case 1: color = 0xff101010;
					break;
			case 2: color = 0xff101010;
					break;
			case 3: color = 0xff101010;
					break;
			case 4: color = 0xffffffff;
					break;
			case 5: color = 0xffffffff;
					break;
			case 6: color = 0xffffffff;
					break;
			case 7: color = 0xffffffff;
					break;
			case 8: color = 0xffffffff;
					break;
			case 9: color = 0xff334221;
					break;
			default:color = 0xff888888;
					break;
		}
		
		return color;
	}

}
