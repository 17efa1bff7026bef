/*
 * Stores the app's data in one SQLite database through SQLiteOpenHelper. On first use it builds
 * the full schema; on an older schema it runs a precomputed ALTER TABLE batch and records the
 * resulting version. The query methods turn rows into the app's item objects or hand back open
 * cursors. Each query passes a factory to rawQueryWithFactory, so the returned cursor is one of
 * the nested SQLiteCursor subclasses, whose getters read columns by name. The static
 * DB_CURRENT_VERSION is shared by the query methods and those cursor classes, which skip columns
 * the recorded schema version lacks. The current main user row is cached in mainUserItem, and many
 * queries are scoped by its _id.
 */
package com.valdedex.pingme.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQuery;
import android.util.Log;

import com.valdedex.pingme.PingMeApplication;
import com.valdedex.pingme.common.AvatarItem;
import com.valdedex.pingme.common.ContainerItem;
import com.valdedex.pingme.common.ContainerProperty;
import com.valdedex.pingme.common.EventId;
import com.valdedex.pingme.common.LocationItem;
import com.valdedex.pingme.common.MainUserItem;
import com.valdedex.pingme.common.MainUserRegistrationInfoItem;
import com.valdedex.pingme.common.MainUserStatusItem;
import com.valdedex.pingme.common.MediaItem;
import com.valdedex.pingme.common.MessageInfoItem;
import com.valdedex.pingme.common.MessageItem;
import com.valdedex.pingme.common.MessageThreadItem;
import com.valdedex.pingme.common.NewsItem;
import com.valdedex.pingme.common.UserIdentifierItem;
import com.valdedex.pingme.common.UserItem;
import com.valdedex.pingme.common.UserThreadRels;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Single-row getters return null when no row matches. The array and list getters differ from
 * method to method on whether they return null or an empty container when nothing matches, as
 * noted at each one. Methods that return a Cursor leave it open, in most cases already on its
 * first row, and closing it is up to the caller. Most other methods close every cursor they open
 * before returning.
 */
public class DBHelper extends SQLiteOpenHelper
{
	private final static String TAG = "[PM] DBHelper";
	
	/**
	 * Passed to SQLiteOpenHelper. When the version stored in the database file is lower, the
	 * helper calls onUpgrade with the stored version and this one as newVersion. A database that
	 * does not exist yet gets onCreate instead, which builds this version's full schema at once.
	 */
	public static final int DATABASE_VERSION = 8;
	/**
	 * File name SQLiteOpenHelper uses for the database in the app's private database directory.
	 */
	private final static String DATABASE_NAME = "PINGME_DB";
	/**
	 * Schema version the query code trusts, shared with the static cursor classes so they can skip
	 * columns an older schema lacks. onOpen reloads it from the "current_db_version" preference.
	 * onUpgrade lowers it to the old version before running its batch and raises it to
	 * DATABASE_VERSION only after success. Example: a failed 5-to-8 upgrade leaves it at 5, so the
	 * user getters read deleted but not use_fb_avatar or seen_at.
	 */
	public static int DB_CURRENT_VERSION = DATABASE_VERSION;
	
	/**
	 * 
	 * @param context
	 * App Context
	 * 
	 */
	public DBHelper( Context context )
	{
		// The null factory here is not relied on, because every query in this class supplies its
		// own CursorFactory to rawQueryWithFactory.
		super( context, DATABASE_NAME, null, DATABASE_VERSION );
	}
	
	/**
	 * Full current schema, one CREATE TABLE per entry, run by onCreate in one transaction. It
	 * already contains every column the update batches add, so a fresh database needs no upgrade.
	 * Links between tables are plain INTEGER columns holding another table's _id, with no declared
	 * foreign keys, so deleting a row does not touch rows that refer to it. UserItem.ext_user_id
	 * and MessageThreadItem.ext_message_thread_id are UNIQUE, so the exact-match lookups on them
	 * find at most one row.
	 */
	private String[] sql = { 
			"CREATE TABLE ContainerItem ( " +
			"_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
			"container_index INTEGER, " +
			"container_type INTEGER, " +
			"message_item_id INTEGER, " +
			"parent_container_item_id INTEGER" +
			");",
			
			"CREATE TABLE ContainerProperty ( " +
			"_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
			"key VARCHAR, " +
			"value VARCHAR, " +
			"media_item_id INTEGER, " +
			"container_item_id INTEGER" +
			");",
			
			"CREATE TABLE MainUserItem ( " +
			"_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
			"zip_code VARCHAR, " +
			"email VARCHAR, " +
			"state INTEGER , " +
			"outgoing_color INTEGER, " +
			"ext_last_update_id VARCHAR, " +
			"use_fb_avatar BOOL DEFAULT FALSE, " +
			"first_name VARCHAR, " +
			"last_name VARCHAR, " +
			"ext_user_id INTEGER" +
			");",
			
			"CREATE TABLE UserItem ( " +
			"_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
			"visible BOOL, " +
			"deleted BOOL, " +
			"person_record_id INTEGER, " +
			"fb_id VARCHAR , " + 
			"use_fb_avatar BOOL DEFAULT FALSE, " +
			"index_letter VARCHAR, " +
			"status VARCHAR, " +
			"main_user_id INTEGER, " +
			"ext_last_update_id VARCHAR, " +
			"first_name VARCHAR, " +
			"last_name VARCHAR, " +
			"outgoing_color INTEGER, " +
			"ext_avatar_id VARCHAR, " +
			"ext_user_id INTEGER UNIQUE, " +
			"seen_at DATE " +
			");",
			
			"CREATE TABLE UserIdentifierItem ( " +
			"_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
			"user_item_id INTEGER," +
			"identifier VARCHAR, " +
			"label VARCHAR " +
			");",
			
			"CREATE TABLE MainUserStatusItem ( " +
			"_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
			"main_user_id INTEGER, " +
			"current BOOLEAN, " +
			"predefined BOOLEAN, " +
			"text VARCHAR" +
			");",
			
			"CREATE TABLE MainUserRegistrationInfoItem ( " +
			"_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
			"main_user_id INTEGER, " +
			"country_code VARCHAR, " +
			"phone_code INTEGER, " +
			"phone_number VARCHAR" +
			");",

			"CREATE TABLE MediaItem ( " +
			"_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
			"last_get_date DATE, " +
			"ext_creator_id INTEGER, " +
			"loaded BOOL DEFAULT FALSE, " +
			"uploaded BOOL DEFAULT FALSE, " +
			"main_user_item_id INTEGER, " +
			"type INTEGER, " +
			"ext_media_id VARCHAR, " +
			"ext_bucket VARCHAR" +
			");",
			
			"CREATE TABLE MessageInfoItem ( " +
			"_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
			"state INTEGER, " +
			"user_item_id INTEGER, " +
			"message_item_id INTEGER, " +
			"type INTEGER, " +
			"message_thread_id INTEGER, " +
			"date DATE" +
			");",
			
			"CREATE TABLE MessageItem ( " +
			"_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
			"date DATE, " +
			"incoming BOOLEAN, " +
			"state INTEGER, " +
			"ext_message_id VARCHAR" +
			");",

			"CREATE TABLE UserThreadRels ( " +
			"_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
			"user_item_id INTEGER, " +
			"message_thread_id INTEGER" +
			");",

			"CREATE TABLE MessageThreadItem ( " +
			"_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
			"name VARCHAR, " +
			"renamed BOOLEAN, " +
			"send_location BOOL DEFAULT TRUE, " +
			"last_message_text VARCHAR, " +
			"last_message_date DATE, " +
			"ext_avatar_id VARCHAR, " +
			"message_count INTEGER DEFAULT 0, " +
			"state INTEGER DEFAULT 0, " +
			"main_user_id INTEGER, " +
			"ext_message_thread_id VARCHAR NOT_NULL UNIQUE" +
			");",
			
			"CREATE TABLE NewsItem ( " +
			"_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
			"date DATE, " +
			"by_value VARCHAR, " +
			"footer_val VARCHAR, " +
			"alink VARCHAR, " +
			"content VARCHAR, " +
			"title VARCHAR, " +
			"text VARCHAR, " +
			"type INTEGER, " +
			"unread BOOL DEFAULT TRUE" +
			");",
			
			"CREATE TABLE LocationItem ( " +
			"_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
			"latitude FLOAT, " +
			"longitude FLOAT, " +
			"thread_item_id INTEGER, " +
			"user_item_id INTEGER" +
			");",
			
			"CREATE TABLE AvatarItem ( " +
			"_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
			"loaded BOOL DEFAULT FALSE, " +
			"uploaded BOOL DEFAULT FALSE, " +
			"main_user_item_id INTEGER, " +
			
			"ext_avatar_id VARCHAR, " +
			"ext_bucket VARCHAR, " +
			"user_item_id INTEGER, " +
			"news_item_id INTEGER, " +
			"message_thread_id INTEGER" +
			");",
			
			"CREATE TABLE ChatWallPaper ( " +
			"_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
			"current BOOL DEFAULT FALSE, " +
			"main_user_item_id INTEGER, " +
			"path VARCHAR, " +
			"type INTEGER" +
			");",
			
			"CREATE TABLE EventIds ( " +
			"_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
			"event_id VARCHAR, " +
			"state INTEGER" +
			");"
			
	};
	
	/**
	 * Batch onUpgrade runs when a version-1 database is upgraded straight to version 2. It adds
	 * the MessageInfoItem date column, which the backfill in onUpgrade then fills, plus three
	 * NewsItem columns. The whole batch runs in one transaction, so if any ALTER fails none of the
	 * added columns remain.
	 */
	private String[] update12 = {
			"ALTER TABLE MessageInfoItem ADD COLUMN date DATE;",
			"ALTER TABLE NewsItem ADD COLUMN by_value VARCHAR;",
			"ALTER TABLE NewsItem ADD COLUMN alink VARCHAR;",
			"ALTER TABLE NewsItem ADD COLUMN footer_val VARCHAR;"
	};
	
	private String[] update23 = {
			"ALTER TABLE NewsItem ADD COLUMN by_value VARCHAR;",
			"ALTER TABLE NewsItem ADD COLUMN alink VARCHAR;",
			"ALTER TABLE NewsItem ADD COLUMN footer_val VARCHAR;"
	};
	
	/**
	 * Batch for an upgrade from version 1 to 3. It adds the same four columns as the 1-to-2 batch.
	 */
	private String[] update13 = {
			"ALTER TABLE MessageInfoItem ADD COLUMN date DATE;",
			"ALTER TABLE NewsItem ADD COLUMN by_value VARCHAR;",
			"ALTER TABLE NewsItem ADD COLUMN alink VARCHAR;",
			"ALTER TABLE NewsItem ADD COLUMN footer_val VARCHAR;"
	};
	
	private String[] update34 = {
			"ALTER TABLE AvatarItem ADD COLUMN message_thread_id VARCHAR;",
			"ALTER TABLE AvatarItem ADD COLUMN news_item_id VARCHAR;"
	};
	
	private String[] update24 = {
			"ALTER TABLE MessageInfoItem ADD COLUMN date DATE;",
			"ALTER TABLE NewsItem ADD COLUMN by_value VARCHAR;",
			"ALTER TABLE NewsItem ADD COLUMN alink VARCHAR;",
			"ALTER TABLE NewsItem ADD COLUMN footer_val VARCHAR;",
			"ALTER TABLE AvatarItem ADD COLUMN message_thread_id VARCHAR;",
			"ALTER TABLE AvatarItem ADD COLUMN news_item_id VARCHAR;"
	};
	
	/**
	 * Batch for an upgrade from version 1 to 4. It adds the four columns above plus AvatarItem's
	 * message_thread_id and news_item_id, the two columns that the avatar getters check for with
	 * DB_CURRENT_VERSION >= 4 or > 3.
	 */
	private String[] update14 = {
			"ALTER TABLE MessageInfoItem ADD COLUMN date DATE;",
			"ALTER TABLE NewsItem ADD COLUMN by_value VARCHAR;",
			"ALTER TABLE NewsItem ADD COLUMN alink VARCHAR;",
			"ALTER TABLE NewsItem ADD COLUMN footer_val VARCHAR;",
			"ALTER TABLE AvatarItem ADD COLUMN message_thread_id VARCHAR;",
			"ALTER TABLE AvatarItem ADD COLUMN news_item_id VARCHAR;"
	};
	
	private String[] update45 = {
			"ALTER TABLE UserItem ADD COLUMN deleted BOOLEAN;"
	};
	
	private String[] update35 = {
			"ALTER TABLE AvatarItem ADD COLUMN message_thread_id VARCHAR;",
			"ALTER TABLE AvatarItem ADD COLUMN news_item_id VARCHAR;",
			"ALTER TABLE UserItem ADD COLUMN deleted BOOLEAN;"
	};
	
	private String[] update25 = {
			"ALTER TABLE MessageInfoItem ADD COLUMN date DATE;",
			"ALTER TABLE NewsItem ADD COLUMN by_value VARCHAR;",
			"ALTER TABLE NewsItem ADD COLUMN alink VARCHAR;",
			"ALTER TABLE NewsItem ADD COLUMN footer_val VARCHAR;",
			"ALTER TABLE AvatarItem ADD COLUMN message_thread_id VARCHAR;",
			"ALTER TABLE AvatarItem ADD COLUMN news_item_id VARCHAR;",
			"ALTER TABLE UserItem ADD COLUMN deleted BOOLEAN;"
	};
	
	/**
	 * Batch for an upgrade from version 1 to 5. It also adds UserItem.deleted, which the user
	 * getters read only when DB_CURRENT_VERSION is above 4.
	 */
	private String[] update15 = {
			"ALTER TABLE MessageInfoItem ADD COLUMN date DATE;",
			"ALTER TABLE NewsItem ADD COLUMN by_value VARCHAR;",
			"ALTER TABLE NewsItem ADD COLUMN alink VARCHAR;",
			"ALTER TABLE NewsItem ADD COLUMN footer_val VARCHAR;",
			"ALTER TABLE AvatarItem ADD COLUMN message_thread_id VARCHAR;",
			"ALTER TABLE AvatarItem ADD COLUMN news_item_id VARCHAR;",
			"ALTER TABLE UserItem ADD COLUMN deleted BOOLEAN;"
	};
	
	private String[] update56 = {
			"ALTER TABLE MessageThreadItem ADD COLUMN renamed BOOLEAN;"
	};
	
	private String[] update46 = {
			"ALTER TABLE UserItem ADD COLUMN deleted BOOLEAN;",
			"ALTER TABLE MessageThreadItem ADD COLUMN renamed BOOLEAN;"
	};
	
	private String[] update36 = {
			"ALTER TABLE AvatarItem ADD COLUMN message_thread_id VARCHAR;",
			"ALTER TABLE AvatarItem ADD COLUMN news_item_id VARCHAR;",
			"ALTER TABLE UserItem ADD COLUMN deleted BOOLEAN;",
			"ALTER TABLE MessageThreadItem ADD COLUMN renamed BOOLEAN;"
	};
	
	private String[] update26 = {
			"ALTER TABLE MessageInfoItem ADD COLUMN date DATE;",
			"ALTER TABLE NewsItem ADD COLUMN by_value VARCHAR;",
			"ALTER TABLE NewsItem ADD COLUMN alink VARCHAR;",
			"ALTER TABLE NewsItem ADD COLUMN footer_val VARCHAR;",
			"ALTER TABLE AvatarItem ADD COLUMN message_thread_id VARCHAR;",
			"ALTER TABLE AvatarItem ADD COLUMN news_item_id VARCHAR;",
			"ALTER TABLE UserItem ADD COLUMN deleted BOOLEAN;",
			"ALTER TABLE MessageThreadItem ADD COLUMN renamed BOOLEAN;"
	};
	
	/**
	 * Batch for an upgrade from version 1 to 6. It also adds MessageThreadItem.renamed.
	 */
	private String[] update16 = {
			"ALTER TABLE MessageInfoItem ADD COLUMN date DATE;",
			"ALTER TABLE NewsItem ADD COLUMN by_value VARCHAR;",
			"ALTER TABLE NewsItem ADD COLUMN alink VARCHAR;",
			"ALTER TABLE NewsItem ADD COLUMN footer_val VARCHAR;",
			"ALTER TABLE AvatarItem ADD COLUMN message_thread_id VARCHAR;",
			"ALTER TABLE AvatarItem ADD COLUMN news_item_id VARCHAR;",
			"ALTER TABLE UserItem ADD COLUMN deleted BOOLEAN;",
			"ALTER TABLE MessageThreadItem ADD COLUMN renamed BOOLEAN;"
	};
	
	private String[] update67 = {
			"ALTER TABLE UserItem ADD COLUMN use_fb_avatar BOOLEAN DEFAULT FALSE;",
			"ALTER TABLE MainUserItem ADD COLUMN use_fb_avatar BOOLEAN DEFAULT FALSE;"
	};
	
	private String[] update57 = {
			"ALTER TABLE MessageThreadItem ADD COLUMN renamed BOOLEAN;",
			"ALTER TABLE UserItem ADD COLUMN use_fb_avatar BOOLEAN DEFAULT FALSE;",
			"ALTER TABLE MainUserItem ADD COLUMN use_fb_avatar BOOLEAN DEFAULT FALSE;"
	};
	
	private String[] update47 = {
			"ALTER TABLE UserItem ADD COLUMN deleted BOOLEAN;",
			"ALTER TABLE MessageThreadItem ADD COLUMN renamed BOOLEAN;",
			"ALTER TABLE UserItem ADD COLUMN use_fb_avatar BOOLEAN DEFAULT FALSE;",
			"ALTER TABLE MainUserItem ADD COLUMN use_fb_avatar BOOLEAN DEFAULT FALSE;"
	};
	
	private String[] update37 = {
			"ALTER TABLE AvatarItem ADD COLUMN message_thread_id VARCHAR;",
			"ALTER TABLE AvatarItem ADD COLUMN news_item_id VARCHAR;",
			"ALTER TABLE UserItem ADD COLUMN deleted BOOLEAN;",
			"ALTER TABLE MessageThreadItem ADD COLUMN renamed BOOLEAN;",
			"ALTER TABLE UserItem ADD COLUMN use_fb_avatar BOOLEAN DEFAULT FALSE;",
			"ALTER TABLE MainUserItem ADD COLUMN use_fb_avatar BOOLEAN DEFAULT FALSE;"
	};
	
	private String[] update27 = {
			"ALTER TABLE MessageInfoItem ADD COLUMN date DATE;",
			"ALTER TABLE NewsItem ADD COLUMN by_value VARCHAR;",
			"ALTER TABLE NewsItem ADD COLUMN alink VARCHAR;",
			"ALTER TABLE NewsItem ADD COLUMN footer_val VARCHAR;",
			"ALTER TABLE AvatarItem ADD COLUMN message_thread_id VARCHAR;",
			"ALTER TABLE AvatarItem ADD COLUMN news_item_id VARCHAR;",
			"ALTER TABLE UserItem ADD COLUMN deleted BOOLEAN;",
			"ALTER TABLE MessageThreadItem ADD COLUMN renamed BOOLEAN;",
			"ALTER TABLE UserItem ADD COLUMN use_fb_avatar BOOLEAN DEFAULT FALSE;",
			"ALTER TABLE MainUserItem ADD COLUMN use_fb_avatar BOOLEAN DEFAULT FALSE;"
	};
	
	/**
	 * Batch for an upgrade from version 1 to 7. It also adds use_fb_avatar to both UserItem and
	 * MainUserItem, which the cursor getters return as 0 below version 7.
	 */
	private String[] update17 = {
			"ALTER TABLE MessageInfoItem ADD COLUMN date DATE;",
			"ALTER TABLE NewsItem ADD COLUMN by_value VARCHAR;",
			"ALTER TABLE NewsItem ADD COLUMN alink VARCHAR;",
			"ALTER TABLE NewsItem ADD COLUMN footer_val VARCHAR;",
			"ALTER TABLE AvatarItem ADD COLUMN message_thread_id VARCHAR;",
			"ALTER TABLE AvatarItem ADD COLUMN news_item_id VARCHAR;",
			"ALTER TABLE UserItem ADD COLUMN deleted BOOLEAN;",
			"ALTER TABLE MessageThreadItem ADD COLUMN renamed BOOLEAN;",
			"ALTER TABLE UserItem ADD COLUMN use_fb_avatar BOOLEAN DEFAULT FALSE;",
			"ALTER TABLE MainUserItem ADD COLUMN use_fb_avatar BOOLEAN DEFAULT FALSE;"
	};
	
	/**
	 * Batch for an upgrade from version 7 to 8. It adds only UserItem.seen_at, which the user
	 * getters read only when DB_CURRENT_VERSION is above 7.
	 */
	private String[] update78 = {
			"ALTER TABLE UserItem ADD COLUMN seen_at DATE;"
	};
	
	/**
	 * Batch for an upgrade from version 6 to 8. It adds the two use_fb_avatar columns and seen_at.
	 */
	private String[] update68 = {
			"ALTER TABLE UserItem ADD COLUMN use_fb_avatar BOOLEAN DEFAULT FALSE;",
			"ALTER TABLE MainUserItem ADD COLUMN use_fb_avatar BOOLEAN DEFAULT FALSE;",
			"ALTER TABLE UserItem ADD COLUMN seen_at DATE;"
	};
	
	/**
	 * Batch for an upgrade from version 5 to 8. It adds renamed, the two use_fb_avatar columns and
	 * seen_at.
	 */
	private String[] update58 = {
			"ALTER TABLE MessageThreadItem ADD COLUMN renamed BOOLEAN;",
			"ALTER TABLE UserItem ADD COLUMN use_fb_avatar BOOLEAN DEFAULT FALSE;",
			"ALTER TABLE MainUserItem ADD COLUMN use_fb_avatar BOOLEAN DEFAULT FALSE;",
			"ALTER TABLE UserItem ADD COLUMN seen_at DATE;"
	};
	
	/**
	 * Batch for an upgrade from version 4 to 8. It starts with UserItem.deleted and then continues
	 * like the 5-to-8 batch.
	 */
	private String[] update48 = {
			"ALTER TABLE UserItem ADD COLUMN deleted BOOLEAN;",
			"ALTER TABLE MessageThreadItem ADD COLUMN renamed BOOLEAN;",
			"ALTER TABLE UserItem ADD COLUMN use_fb_avatar BOOLEAN DEFAULT FALSE;",
			"ALTER TABLE MainUserItem ADD COLUMN use_fb_avatar BOOLEAN DEFAULT FALSE;",
			"ALTER TABLE UserItem ADD COLUMN seen_at DATE;"
	};
	
	/**
	 * Batch for an upgrade from version 3 to 8. It starts with the two AvatarItem link columns and
	 * then continues like the 4-to-8 batch.
	 */
	private String[] update38 = {
			"ALTER TABLE AvatarItem ADD COLUMN message_thread_id VARCHAR;",
			"ALTER TABLE AvatarItem ADD COLUMN news_item_id VARCHAR;",
			"ALTER TABLE UserItem ADD COLUMN deleted BOOLEAN;",
			"ALTER TABLE MessageThreadItem ADD COLUMN renamed BOOLEAN;",
			"ALTER TABLE UserItem ADD COLUMN use_fb_avatar BOOLEAN DEFAULT FALSE;",
			"ALTER TABLE MainUserItem ADD COLUMN use_fb_avatar BOOLEAN DEFAULT FALSE;",
			"ALTER TABLE UserItem ADD COLUMN seen_at DATE;"
	};
	
	/**
	 * Batch for an upgrade from version 2 to 8. It adds the three NewsItem columns and then
	 * everything in the 3-to-8 batch, ten statements in all.
	 */
	private String[] update28 = {
			"ALTER TABLE NewsItem ADD COLUMN by_value VARCHAR;",
			"ALTER TABLE NewsItem ADD COLUMN alink VARCHAR;",
			"ALTER TABLE NewsItem ADD COLUMN footer_val VARCHAR;",
			"ALTER TABLE AvatarItem ADD COLUMN message_thread_id VARCHAR;",
			"ALTER TABLE AvatarItem ADD COLUMN news_item_id VARCHAR;",
			"ALTER TABLE UserItem ADD COLUMN deleted BOOLEAN;",
			"ALTER TABLE MessageThreadItem ADD COLUMN renamed BOOLEAN;",
			"ALTER TABLE UserItem ADD COLUMN use_fb_avatar BOOLEAN DEFAULT FALSE;",
			"ALTER TABLE MainUserItem ADD COLUMN use_fb_avatar BOOLEAN DEFAULT FALSE;",
			"ALTER TABLE UserItem ADD COLUMN seen_at DATE;"
	};
	
	/**
	 * Batch for an upgrade from version 1 to 8, eleven statements. Read together, the batches show
	 * which version brings which column: the AvatarItem links at 4, deleted at 5, renamed at 6,
	 * use_fb_avatar at 7 and seen_at at 8. The DB_CURRENT_VERSION checks in the getters and cursor
	 * classes follow this table.
	 */
	private String[] update18 = {
			"ALTER TABLE MessageInfoItem ADD COLUMN date DATE;",
			"ALTER TABLE NewsItem ADD COLUMN by_value VARCHAR;",
			"ALTER TABLE NewsItem ADD COLUMN alink VARCHAR;",
			"ALTER TABLE NewsItem ADD COLUMN footer_val VARCHAR;",
			"ALTER TABLE AvatarItem ADD COLUMN message_thread_id VARCHAR;",
			"ALTER TABLE AvatarItem ADD COLUMN news_item_id VARCHAR;",
			"ALTER TABLE UserItem ADD COLUMN deleted BOOLEAN;",
			"ALTER TABLE MessageThreadItem ADD COLUMN renamed BOOLEAN;",
			"ALTER TABLE UserItem ADD COLUMN use_fb_avatar BOOLEAN DEFAULT FALSE;",
			"ALTER TABLE MainUserItem ADD COLUMN use_fb_avatar BOOLEAN DEFAULT FALSE;",
			"ALTER TABLE UserItem ADD COLUMN seen_at DATE;"
	};
	
	/**
	 * Runs only when the database file has no schema yet. It creates all tables from sql inside
	 * one transaction. A failing statement is caught and logged, not rethrown. Because
	 * setTransactionSuccessful is then skipped, endTransaction discards the tables created before
	 * the failure as well.
	 */
	@Override
	public void onCreate( SQLiteDatabase db )
	{
		Log.i( TAG, "DB onCreate" );
		try
		{
			db.beginTransaction();
			// Stops at the first statement that throws, so the statements after it in sql are not
			// attempted.
			execMultipleSQL( db, sql );
			db.setTransactionSuccessful();
		}
		catch( SQLException ex )
		{
			Log.e( TAG, "" + ex.getMessage() );			
		}
		finally
		{
			// Runs on success and on failure alike; it commits only when the transaction was
			// marked successful and otherwise rolls back.
			db.endTransaction();
		}
	}
	
	/**
	 * Runs each time SQLiteOpenHelper opens the database, which it does once and then reuses for
	 * later get calls. It runs after any onCreate or onUpgrade, so it picks up the version value
	 * that onUpgrade has just stored.
	 */
	@Override
	public void onOpen( SQLiteDatabase db )
	{
		super.onOpen( db );
		// When no value was ever stored, as after a fresh onCreate, the default DATABASE_VERSION
		// applies, which matches the full schema onCreate built.
		DB_CURRENT_VERSION = SharedPreferencesHelper.getInstance( PingMeApplication.getApplication().getApplicationContext() ).
				getPreferences().getInt( "current_db_version", DATABASE_VERSION );	
	}
	
	/**
	 * Handles two upgrade shapes: from version 1 to a higher version, and from versions 2 through
	 * 7 to exactly 8. Each shape picks one precomputed batch named after both versions instead of
	 * chaining single steps, and runs it in a transaction. It ends by saving DB_CURRENT_VERSION to
	 * the "current_db_version" preference, which onOpen reads right after. Pairs that match
	 * neither shape run no SQL.
	 */
	@Override
	public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion )
	{	

		Log.i( TAG, "DB onUpdate" );
		// Version 1 lacks MessageInfoItem.date, so this path also copies dates into the new column
		// once the schema change has committed.
		if( oldVersion == 1 && newVersion > 1 )
		{	
			// Marks the schema as version 1 until both the batch and the backfill succeed. If
			// either fails, this is the value stored at the end, and later reads keep treating the
			// schema as version 1.
			DB_CURRENT_VERSION = oldVersion;
			Log.i( TAG, "DB onUpdate 1 TO " + newVersion );
			
			boolean isUpdated = false;
			try
			{
				db.beginTransaction();
				// With DATABASE_VERSION at 8, SQLiteOpenHelper passes 8 as newVersion, so update18
				// is the batch this branch runs in practice; the other arrays are for lower
				// targets. A newVersion with no branch here would commit an empty transaction and
				// still count as updated.
				if( newVersion == 2 )
				{
					execMultipleSQL( db, update12 );					
				}
				else if( newVersion == 3 )
				{
					execMultipleSQL( db, update13 );
				}
				else if( newVersion == 4 )
				{
					execMultipleSQL( db, update14 );
				}
				else if( newVersion == 5 )
				{
					execMultipleSQL( db, update15 );
				}
				else if( newVersion == 6 )
				{
					execMultipleSQL( db, update16 );
				}
				else if( newVersion == 7 )
				{
					execMultipleSQL( db, update17 );
				}
				else if( newVersion == 8 )
				{
					execMultipleSQL( db, update18 );
				}
				db.setTransactionSuccessful();
				// Set only after setTransactionSuccessful. If the batch throws, the catch skips it
				// and the backfill below does not run.
				isUpdated = true;
			}
			catch( SQLException ex )
			{
				Log.e( TAG, "" + ex.getMessage() );			
			}
			finally
			{
				db.endTransaction();
			}
			
			// The backfill runs after endTransaction, outside the batch's transaction, so each
			// info update is committed on its own.
			if( isUpdated )
			{			
				try
				{
					// Copy each message's date into its info item, which gained a date column
					MessageItemCursor messageItemsCursor = getMessageItemCursor( db );
					
					if( messageItemsCursor != null )
					{
						while( messageItemsCursor.moveToNext() )
						{
							long id = messageItemsCursor.getColId();
							String date = messageItemsCursor.getColDate();
							
							// Uses the overload that takes a db and reads date without looking at
							// DB_CURRENT_VERSION, which is 1 at this point. The value read is
							// replaced on the next line anyway.
							MessageInfoItem infoItem = getMessageInfoForMessageItemId( id, db );
							
							// A message with no info row is skipped, leaving nothing to update for
							// it.
							if( infoItem != null )
							{						
								infoItem.date = date;
								// Receives the same db handle for the same reason as the cursor
								// above.
								infoItem.update( db );
							}	
						}
						
						messageItemsCursor.close();
					}
					// Raised only after the whole loop has finished. An exception anywhere in the
					// backfill reaches the catch below with the version still at 1.
					DB_CURRENT_VERSION = DATABASE_VERSION ;
				}
				catch( Exception e )
				{
					Logger.error( this, "Update DB to version 2 error" );
				}
			}
		}
		else
		if( ( oldVersion == 2 
				|| oldVersion == 3
				|| oldVersion == 4
				|| oldVersion == 5
				|| oldVersion == 6
				|| oldVersion == 7 ) 
				&& newVersion == 8 )
		{
			// Upgrades to version 8 from any version from 2 to 7. Example: oldVersion 6 runs
			// update68, which adds use_fb_avatar to UserItem and MainUserItem and seen_at to
			// UserItem.
			Log.i( TAG, "DB onUpdate" + oldVersion + " TO " + newVersion );

			// Lowered first, so that a failed batch leaves oldVersion as the value stored at the
			// end of the method.
			DB_CURRENT_VERSION = oldVersion;
			
			try
			{
				db.beginTransaction();

				if( oldVersion == 2 )
				{
					execMultipleSQL( db, update28 );					
				}
				else if( oldVersion == 3 )
				{
					execMultipleSQL( db, update38 );
				}
				else if( oldVersion == 4 )
				{
					execMultipleSQL( db, update48 );
				}
				else if( oldVersion == 5 )
				{
					execMultipleSQL( db, update58 );
				}
				else if( oldVersion == 6 )
				{
					execMultipleSQL( db, update68 );
				}
				else if( oldVersion == 7 )
				{
					execMultipleSQL( db, update78 );
				}
				db.setTransactionSuccessful();
				// Raised inside the try after the transaction is marked successful, so a thrown
				// SQLException skips it and the version stays at oldVersion.
				DB_CURRENT_VERSION = DATABASE_VERSION;
			}
			catch( SQLException ex )
			{
				Log.e( TAG, "" + ex.getMessage() );			
			}
			finally
			{
				db.endTransaction();
			}
		}
		
		// Runs after either branch. For a pair that matches neither branch it stores whatever
		// DB_CURRENT_VERSION already held, which is DATABASE_VERSION if onOpen has not run yet in
		// this process.
		SharedPreferencesHelper.getInstance( PingMeApplication.getApplication().getApplicationContext() ).putPreference( 
				"current_db_version", DB_CURRENT_VERSION );		
	}
	
	/**
	 * Runs each statement in order with execSQL and skips entries that are empty or only
	 * whitespace. It has no transaction or catch of its own, so the first failing statement throws
	 * and the caller's transaction decides what is rolled back.
	 */
	private void execMultipleSQL( SQLiteDatabase db, String sql[] )
	{
		for( String s : sql )
		{				
			if( s.trim().length() > 0 )
				db.execSQL( s );
		}	
	}
	
	/**
	 * Returns the state of the cached or freshly loaded main user, or -1 when there is no
	 * MainUserItem row with a nonzero state.
	 */
	public int getMainUserState()
	{
		MainUserItem mainUser = getCurrentMainUser();
		return mainUser == null ? -1 : mainUser.state;
	}
	
	/**
	 * Counts rows by opening SELECT * over MessageItem and reading getCount, which makes SQLite
	 * step through the whole table. Returns 0 when the cursor is null.
	 */
	public int getAllMessagesCount()
	{
		int count = 0;

		Cursor msgCursor = getMessageItemCursor( getReadableDatabase() );
		
		if( msgCursor != null )
		{
			count = msgCursor.getCount();
			msgCursor.close();
		}
		return count;
	}
	
	/**
	 * Walks the thread's info rows as given by getMessageInfoItemsForMessageThreadId, which leaves
	 * out type 1 rows, so those rows are not deleted. For each row, the message and the info row
	 * are deleted only when the message still exists, so an info row whose message is already gone
	 * stays. Returns at once when the thread has no matching info rows.
	 */
	public void deleteAllMessagesInThread( long messageThreadId )
	{
		MessageInfoItem[] infoItems = getMessageInfoItemsForMessageThreadId( messageThreadId );
		
		if( infoItems == null )
			return;
		
		for( MessageInfoItem item : infoItems )
		{			
			MessageItem messageItem = getMessageItemWithId( item.messageItemId );
			
			if( messageItem != null )
			{
				messageItem.delete();
				item.delete();
			}
		}		
	}
	
	/**
	 * A null where clause deletes every NewsItem row. Failures are logged and swallowed, so the
	 * caller cannot tell whether any rows remain.
	 */
	public void deleteAllNews()
	{
		try
		{
			SQLiteDatabase db = getWritableDatabase();
			db.delete( "NewsItem", null, null );
		}
		catch( SQLException ex )
		{
			Logger.error( this, "Error updating MainUserStatusItem" );
			Logger.error( this, "" + ex.getMessage() );
		}
	}
	
	/**
	 * Resets person_record_id to 0 on every user row that has a nonzero person_record_id and an
	 * ext_last_update_id other than lastUpdateId. Example: with lastUpdateId 42, a row marked '41'
	 * is reset while a row marked '42' keeps its id. Under SQL's NULL rules a row whose
	 * ext_last_update_id is NULL does not satisfy <> and is not reset. The update is not limited
	 * to the current main user.
	 */
	public void updateUsersNotHasUpdateId( long lastUpdateId )
	{
		try
		{
			ContentValues map = new ContentValues();
			map.put( "person_record_id", "0" );
			
			SQLiteDatabase db = this.getWritableDatabase();
			// lastUpdateId is a long, so the text pasted between the quotes holds only digits and
			// possibly a minus sign. It is compared as a string against the VARCHAR column.
			db.update( "UserItem", 
					map, 
					"person_record_id <> 0 AND ext_last_update_id <> '" + lastUpdateId + "'", 
					null );			
		}
		catch( SQLException ex )
		{
			Logger.error( this, "Error updating record ids" );
			Logger.error( this, "" + ex.getMessage() );	
		}
	}	
	
	/**
	 * Returns the first AvatarItem row whose user_item_id matches, or null. The item's mainUserId
	 * comes from the current main user rather than from the row's main_user_item_id, so a current
	 * main user must exist. News and thread ids come back as 0 on schemas at version 3 or below,
	 * through the cursor getters.
	 */
	public AvatarItem getAvatarItemForUserId( long userItemId )
	{
		AvatarItem avatarItem = null;

		String sql = "SELECT * FROM AvatarItem WHERE user_item_id = ?";
		SQLiteDatabase db = this.getReadableDatabase();
		String[] selectionArgs = new String[1];
		selectionArgs[ 0 ] = Long.toString( userItemId );
		AvatarItemCursor cursor = ( AvatarItemCursor ) db.rawQueryWithFactory(
				new AvatarItemCursor.AvatarItemCursorFactory(), sql,
				selectionArgs, null );

		if( cursor != null )
		{
			// Only the first matching row is read. With several avatar rows for one user and no
			// ORDER BY, SQLite decides which row comes first.
			if( cursor.moveToFirst() )
			{
				avatarItem = new AvatarItem( this );
				avatarItem._id = cursor.getColId();
				avatarItem.userItemId = cursor.getColUserItemId();
				avatarItem.mainUserId = getCurrentMainUser()._id;
				avatarItem.isLoaded = ( cursor.getColIsLoaded() == 1 );
				avatarItem.isUploaded = ( cursor.getColIsUpLoaded() == 1  );
				avatarItem.extBucketId = cursor.getColBucket();
				avatarItem.extAvatarId = cursor.getColExtAvatarId();
				{
					avatarItem.newsItemId = cursor.getColNewsItemId();
					avatarItem.messageThreadId = cursor.getColMessageThreadId();
				}
			}

			cursor.close();
		}

		return avatarItem;
	}
	
	/**
	 * Collects every avatar row with main_user_item_id 0, across all users, or returns null when
	 * there are none. Each item still gets the current main user's id.
	 */
	public AvatarItem[] getAllAvatarsForDelete()
	{
		AvatarItem[] avatarItems = null;

		String sqlT = "SELECT * FROM AvatarItem WHERE main_user_item_id = 0";
		SQLiteDatabase db = this.getReadableDatabase();
		
		AvatarItemCursor cursor = ( AvatarItemCursor ) db.rawQueryWithFactory(
				new AvatarItemCursor.AvatarItemCursorFactory(), sqlT,
				null, null );

		if( cursor != null )
		{
			// moveToFirst puts the cursor on row 0, and each pass ends with moveToNext, so the
			// loop reads exactly count rows.
			cursor.moveToFirst();
			int count = cursor.getCount();
			
			if( count > 0 )
			{
				avatarItems = new AvatarItem[ count ];
				
				for( int i = 0; i < count; i++ )
				{
					avatarItems[ i ] = new AvatarItem( this );
					avatarItems[ i ]._id = cursor.getColId();
					avatarItems[ i ].userItemId = cursor.getColUserItemId();
					// getCurrentMainUser is called once per row, but after the first call it
					// returns the cached item without a query.
					avatarItems[ i ].mainUserId = getCurrentMainUser()._id;
					avatarItems[ i ].isLoaded = ( cursor.getColIsLoaded() == 1 );
					avatarItems[ i ].isUploaded = ( cursor.getColIsUpLoaded() == 1  );
					avatarItems[ i ].extBucketId = cursor.getColBucket();
					avatarItems[ i ].extAvatarId = cursor.getColExtAvatarId();
					
					{
						avatarItems[ i ].newsItemId = cursor.getColNewsItemId();
						avatarItems[ i ].messageThreadId = cursor.getColMessageThreadId();
					}
					
					cursor.moveToNext();
				}
			}

			cursor.close();
		}

		return avatarItems;
	}
	
	/**
	 * Returns avatars that belong to some main user, are loaded and are not yet uploaded, for
	 * every main user; null when none match.
	 */
	public AvatarItem[] getAllUnsentAvatars()
	{
		AvatarItem[] avatarItems = null;

		String sqlT = "SELECT * FROM AvatarItem WHERE ( main_user_item_id <> 0 AND loaded = 1 AND uploaded = 0)";
		SQLiteDatabase db = this.getReadableDatabase();
		
		AvatarItemCursor cursor = ( AvatarItemCursor ) db.rawQueryWithFactory(
				new AvatarItemCursor.AvatarItemCursorFactory(), sqlT,
				null, null );

		if( cursor != null )
		{
			cursor.moveToFirst();
			int count = cursor.getCount();
			
			if( count > 0 )
			{
				avatarItems = new AvatarItem[ count ];
				
				for( int i = 0; i < count; i++ )
				{
					avatarItems[ i ] = new AvatarItem( this );
					avatarItems[ i ]._id = cursor.getColId();
					avatarItems[ i ].userItemId = cursor.getColUserItemId();
					avatarItems[ i ].mainUserId = getCurrentMainUser()._id;
					avatarItems[ i ].isLoaded = ( cursor.getColIsLoaded() == 1 );
					avatarItems[ i ].isUploaded = ( cursor.getColIsUpLoaded() == 1  );
					avatarItems[ i ].extBucketId = cursor.getColBucket();
					avatarItems[ i ].extAvatarId = cursor.getColExtAvatarId();
					
					{
						avatarItems[ i ].newsItemId = cursor.getColNewsItemId();
						avatarItems[ i ].messageThreadId = cursor.getColMessageThreadId();
					}
					
					cursor.moveToNext();
				}
			}

			cursor.close();
		}

		return avatarItems;
	}
	
	/**
	 * Returns the first avatar row linked to the given news id, or null. As in the other avatar
	 * getters, mainUserId comes from the current main user rather than from the row.
	 */
	public AvatarItem getAvatarItemForNewsId( long newsId )
	{
		AvatarItem avatarItem = null;
		
		{
			String sql = "SELECT * FROM AvatarItem WHERE news_item_id = ?";
			SQLiteDatabase db = this.getReadableDatabase();
			String[] selectionArgs = new String[1];
			selectionArgs[ 0 ] = Long.toString( newsId );
			AvatarItemCursor cursor = ( AvatarItemCursor ) db.rawQueryWithFactory(
					new AvatarItemCursor.AvatarItemCursorFactory(), sql,
					selectionArgs, null );

			if( cursor != null )
			{
				if( cursor.moveToFirst() )
				{
					avatarItem = new AvatarItem( this );
					avatarItem._id = cursor.getColId();
					avatarItem.userItemId = cursor.getColUserItemId();
					avatarItem.mainUserId = getCurrentMainUser()._id;
					avatarItem.isLoaded = ( cursor.getColIsLoaded() == 1 );
					avatarItem.isUploaded = ( cursor.getColIsUpLoaded() == 1  );
					avatarItem.extBucketId = cursor.getColBucket();
					avatarItem.extAvatarId = cursor.getColExtAvatarId();
					
					{
						avatarItem.newsItemId = cursor.getColNewsItemId();
						avatarItem.messageThreadId = cursor.getColMessageThreadId();
					}
				}

				cursor.close();
			}			
		}
		
		return avatarItem;
	}
	
	/**
	 * Returns null without querying when DB_CURRENT_VERSION is below 4, the version whose batch
	 * adds message_thread_id to AvatarItem. Rows with main_user_item_id 0 are left out.
	 */
	public AvatarItem getAvatarItemForMessageThreadId( long messageThreadId )
	{
		AvatarItem avatarItem = null;
		
		if( DB_CURRENT_VERSION >= 4 )
		{
			String sql = "SELECT * FROM AvatarItem WHERE message_thread_id = ? AND main_user_item_id <> 0";
			SQLiteDatabase db = this.getReadableDatabase();
			String[] selectionArgs = new String[1];
			selectionArgs[ 0 ] = Long.toString( messageThreadId );
			AvatarItemCursor cursor = ( AvatarItemCursor ) db.rawQueryWithFactory(
					new AvatarItemCursor.AvatarItemCursorFactory(), sql,
					selectionArgs, null );

			if( cursor != null )
			{
				if( cursor.moveToFirst() )
				{
					avatarItem = new AvatarItem( this );
					avatarItem._id = cursor.getColId();
					avatarItem.userItemId = cursor.getColUserItemId();
					avatarItem.mainUserId = getCurrentMainUser()._id;
					avatarItem.isLoaded = ( cursor.getColIsLoaded() == 1 );
					avatarItem.isUploaded = ( cursor.getColIsUpLoaded() == 1  );
					avatarItem.extBucketId = cursor.getColBucket();
					avatarItem.extAvatarId = cursor.getColExtAvatarId();
					
					{
						avatarItem.newsItemId = cursor.getColNewsItemId();
						avatarItem.messageThreadId = cursor.getColMessageThreadId();
					}
				}

				cursor.close();
			}			
		}
		
		return avatarItem;
	}
	
	/**
	 * Finds the current main user's own avatar, which is the row carrying that main user's id and
	 * user_item_id -1. Below version 4 it returns null. From version 4 it reads the main user's
	 * _id without a null check, so a main user must exist.
	 */
	public AvatarItem getAvatarItemForMainUser()
	{
		AvatarItem avatarItem = null;
		
		if( DB_CURRENT_VERSION >= 4 )
		{
			MainUserItem mainUserItem = getCurrentMainUser();
			SQLiteDatabase db = this.getReadableDatabase();
			String[] selectionArgs = new String[1];
			selectionArgs[ 0 ] = Long.toString( mainUserItem._id );
			AvatarItemCursor cursor = ( AvatarItemCursor ) db.rawQueryWithFactory(
					new AvatarItemCursor.AvatarItemCursorFactory(), 
					"SELECT * FROM AvatarItem WHERE main_user_item_id = ? AND user_item_id = -1", 
					selectionArgs, null );
	
			if( cursor != null )
			{
				if( cursor.moveToFirst() )
				{
					avatarItem = new AvatarItem( this );
					avatarItem._id = cursor.getColId();
					avatarItem.userItemId = cursor.getColUserItemId();
					avatarItem.mainUserId = getCurrentMainUser()._id;
					avatarItem.isLoaded = ( cursor.getColIsLoaded() == 1 );
					avatarItem.isUploaded = ( cursor.getColIsUpLoaded() == 1  );
					avatarItem.extBucketId = cursor.getColBucket();
					
					{
						avatarItem.newsItemId = cursor.getColNewsItemId();
						avatarItem.messageThreadId = cursor.getColMessageThreadId();
					}
					
					avatarItem.extAvatarId = cursor.getColExtAvatarId();
				}
	
				cursor.close();
			}
		}
		
		return avatarItem;
	}
	
	/**
	 * Returns avatars of other users (user_item_id not -1) in one thread, for the current main
	 * user. The array is sized from getCount and filled by moveToNext from before the first row,
	 * so no rows gives an empty array, not null.
	 */
	public AvatarItem[] getAllAvatarItemsForMessageThreadId( long id )
	{
		AvatarItem[] avatarItems = null;
		
		{
			MainUserItem mainUserItem = getCurrentMainUser();
			
			SQLiteDatabase db = this.getReadableDatabase();
			String[] selectionArgs = new String[2];
			selectionArgs[ 0 ] = Long.toString( mainUserItem._id );
			selectionArgs[ 1 ] = Long.toString( id );
			
			AvatarItemCursor cursor = ( AvatarItemCursor ) db.rawQueryWithFactory(
					new AvatarItemCursor.AvatarItemCursorFactory(), 
					"SELECT * FROM AvatarItem WHERE main_user_item_id = ? AND user_item_id != -1 AND message_thread_id = ?", 
					selectionArgs, null );
	
			if( cursor != null )
			{
				// Each moveToNext fills the next slot, so i ends equal to the row count.
				avatarItems = new AvatarItem[ cursor.getCount() ];
				int i = 0;
				
				while( cursor.moveToNext() )
				{
					AvatarItem avatarItem = new AvatarItem( this );
					avatarItem._id = cursor.getColId();
					avatarItem.userItemId = cursor.getColUserItemId();
					avatarItem.mainUserId = getCurrentMainUser()._id;
					avatarItem.isLoaded = ( cursor.getColIsLoaded() == 1 );
					avatarItem.isUploaded = ( cursor.getColIsUpLoaded() == 1  );
					avatarItem.extBucketId = cursor.getColBucket();
					avatarItem.extAvatarId = cursor.getColExtAvatarId();
					// Redundant with the cursor getters, which already return 0 for both links at
					// version 3 or below.
					if( DB_CURRENT_VERSION > 3 )
					{
						avatarItem.messageThreadId = cursor.getColMessageThreadId();
						avatarItem.newsItemId = cursor.getColNewsItemId();
					}

					avatarItems[ i++ ] = avatarItem;
				}

				cursor.close();
			}
		}
		
		return avatarItems;
	}
	
	/**
	 * Returns every row for the current main user with user_item_id -1, as an array that is empty
	 * when none match.
	 */
	public AvatarItem[] getAllAvatarItemsForMainUser()
	{
		AvatarItem[] avatarItems = null;
		
		MainUserItem mainUserItem = getCurrentMainUser();
		
		SQLiteDatabase db = this.getReadableDatabase();
		String[] selectionArgs = new String[1];
		selectionArgs[ 0 ] = Long.toString( mainUserItem._id );
		
		AvatarItemCursor cursor = ( AvatarItemCursor ) db.rawQueryWithFactory(
				new AvatarItemCursor.AvatarItemCursorFactory(), 
				"SELECT * FROM AvatarItem WHERE main_user_item_id = ? AND user_item_id = -1", 
				selectionArgs, null );

		if( cursor != null )
		{
			avatarItems = new AvatarItem[ cursor.getCount() ];
			int i = 0;
			
			while( cursor.moveToNext() )
			{
				AvatarItem avatarItem = new AvatarItem( this );
				avatarItem._id = cursor.getColId();
				avatarItem.userItemId = cursor.getColUserItemId();
				avatarItem.mainUserId = getCurrentMainUser()._id;
				avatarItem.isLoaded = ( cursor.getColIsLoaded() == 1 );
				avatarItem.isUploaded = ( cursor.getColIsUpLoaded() == 1  );
				avatarItem.extBucketId = cursor.getColBucket();
				avatarItem.extAvatarId = cursor.getColExtAvatarId();
				
				avatarItem.messageThreadId = cursor.getColMessageThreadId();
				avatarItem.newsItemId = cursor.getColNewsItemId();
				
				avatarItems[ i++ ] = avatarItem;
			}

			cursor.close();
		}
		
		return avatarItems;
	}
	
	/**
	 * Looks up the avatar row where both main_user_item_id and user_item_id are -1, which is not
	 * tied to any main user's id. The returned item still gets the current main user's id.
	 */
	public AvatarItem getOldAvatarItemForMainUser()
	{
		AvatarItem avatarItem = null;

		String sql = "SELECT * FROM AvatarItem WHERE main_user_item_id = -1 AND user_item_id = -1";
		SQLiteDatabase db = this.getReadableDatabase();
		AvatarItemCursor cursor = ( AvatarItemCursor ) db.rawQueryWithFactory(
				new AvatarItemCursor.AvatarItemCursorFactory(), sql,
				null, null );

		if( cursor != null )
		{
			if( cursor.moveToFirst() )
			{
				avatarItem = new AvatarItem( this );
				avatarItem._id = cursor.getColId();
				avatarItem.userItemId = cursor.getColUserItemId();
				avatarItem.mainUserId = getCurrentMainUser()._id;
				avatarItem.isLoaded = ( cursor.getColIsLoaded() == 1 );
				avatarItem.isUploaded = ( cursor.getColIsUpLoaded() == 1  );
				avatarItem.extBucketId = cursor.getColBucket();
				avatarItem.extAvatarId = cursor.getColExtAvatarId();
				
				{
					avatarItem.newsItemId = cursor.getColNewsItemId();
					avatarItem.messageThreadId = cursor.getColMessageThreadId();
				}
				
			}

			cursor.close();
		}

		return avatarItem;
	}
	
	/**
	 * Returns the relation row joining one user to one thread, or null when the pair is not
	 * linked. If the pair is stored more than once, only the first row is read.
	 */
	public UserThreadRels getUserRelsWithIDs( long userId, long messageThreadId )
	{
		UserThreadRels userRelsItem = null;

		String sql = "SELECT * FROM UserThreadRels WHERE user_item_id = ? AND message_thread_id = ?";
		SQLiteDatabase db = this.getReadableDatabase();
		String[] selectionArgs = new String[2];

		selectionArgs[ 0 ] = Long.toString( userId );
		selectionArgs[ 1 ] = Long.toString( messageThreadId );

		UserThreadRelsCursor cursor = ( UserThreadRelsCursor ) db.rawQueryWithFactory(
				new UserThreadRelsCursor.UserThreadRelsCursorFactory(), sql,
				selectionArgs, null );

		if( cursor != null )
		{
			if( cursor.moveToFirst() )
			{				
				userRelsItem = new UserThreadRels( this );
				userRelsItem._id = cursor.getColId();
				userRelsItem.messageThreadId = cursor.getColMessageThreadItemId();
				userRelsItem.userItemId = cursor.getColUserItemId();
			}

			cursor.close();
		}

		return userRelsItem;
	}
	
	/**
	 * Looks up a user of the current main user by person_record_id, bound as the given string.
	 * Columns from later versions are read only when DB_CURRENT_VERSION shows them: deleted above
	 * 4, use_fb_avatar above 6 and seen_at above 7. On an older schema those fields keep the
	 * UserItem defaults. Example: at version 6, deleted is read while useFbAvatar and seenAt are
	 * left alone.
	 */
	public UserItem getUserItemWithPersonalRecordId( String addressBookId )
	{
		UserItem userItem = null;		

		String sql = "SELECT * FROM UserItem WHERE main_user_id = ? AND person_record_id = ?";
		SQLiteDatabase db = this.getReadableDatabase();
		String[] selectionArgs = new String[2];
		selectionArgs[ 0 ] = Long.toString( getCurrentMainUser()._id );
		selectionArgs[ 1 ] = addressBookId;
		UserItemCursor cursor = ( UserItemCursor ) db.rawQueryWithFactory(
				new UserItemCursor.UserCursorFactory(), sql,
				selectionArgs, null );
		
		if( cursor != null )
		{
			if( cursor.moveToFirst() )
			{
				userItem = new UserItem( this );
				
				userItem._id = cursor.getColId();
				userItem.indexLetter = cursor.getColIndexLetter();
				userItem.mainUserId = cursor.getColMainUserId();
				userItem.extUserId = cursor.getColExtUserId();
				userItem.personRecordId = cursor.getColPersonRecordId();	
				userItem.firstName = cursor.getColFirstName();
				userItem.lastName = cursor.getColLastName();
				userItem.status = cursor.getColStatus();
				
				userItem.fbId = cursor.getColFBId();
				
				userItem.extLastUpdateId = cursor.getColExtLastUpdateId();
				userItem.outgoingColor = cursor.getColOutgoingColor();
				// The stored flag counts as visible only when it equals 1; any other value,
				// including 0, reads as false.
				userItem.visible = ( cursor.getColVisible() == 1 );
				
				{
					if( DB_CURRENT_VERSION > 4 )
						userItem.deleted = ( cursor.getColDeleted() == 1 );
					
					if( DB_CURRENT_VERSION > 6 )
						userItem.useFbAvatar = ( cursor.getColUseFbAvatar() == 1 );
					
					if( DB_CURRENT_VERSION > 7 )
						userItem.seenAt = cursor.getColSeenAt();
				}
			}

			cursor.close();
		}
		
		return userItem;
	}
	
	/**
	 * Same field mapping as the lookup above, but keyed by _id and limited to the current main
	 * user, so the id of another main user's contact returns null.
	 */
	public UserItem getUserItemWithId( long id )
	{
		UserItem userItem = null;		
		
		String sql = "SELECT * FROM UserItem WHERE main_user_id = ? AND _id = ?";
		SQLiteDatabase db = this.getReadableDatabase();
		
		String[] selectionArgs = new String[2];
		selectionArgs[ 0 ] = Long.toString( getCurrentMainUser()._id );
		selectionArgs[ 1 ] = Long.toString( id );
		
		UserItemCursor cursor = ( UserItemCursor ) db.rawQueryWithFactory(
				new UserItemCursor.UserCursorFactory(), sql,
				selectionArgs, null );
		
		if( cursor != null )
		{
			if( cursor.moveToFirst() )
			{
				userItem = new UserItem( this );
				
				userItem._id = cursor.getColId();
				userItem.indexLetter = cursor.getColIndexLetter();
				userItem.mainUserId = cursor.getColMainUserId();
				userItem.extUserId = cursor.getColExtUserId();
				userItem.personRecordId = cursor.getColPersonRecordId().intValue();	
				userItem.firstName = cursor.getColFirstName();
				userItem.lastName = cursor.getColLastName();
				userItem.status = cursor.getColStatus();	
				userItem.fbId = cursor.getColFBId();
				userItem.extLastUpdateId = cursor.getColExtLastUpdateId();
				userItem.outgoingColor = cursor.getColOutgoingColor();
				userItem.visible = ( cursor.getColVisible() == 1 );
				
				{
					if( DB_CURRENT_VERSION > 4 )
						userItem.deleted = ( cursor.getColDeleted() == 1 );
					
					if( DB_CURRENT_VERSION > 6 )
						userItem.useFbAvatar = ( cursor.getColUseFbAvatar() == 1 );
					
					if( DB_CURRENT_VERSION > 7 )
						userItem.seenAt = cursor.getColSeenAt();
				}
			}

			cursor.close();
		}
		
		return userItem;
	}
	
	/**
	 * Not limited to the current main user. Because ext_user_id is UNIQUE in the schema, at most
	 * one row can match. The int is widened to long only to format it as text.
	 */
	public UserItem getUserItemWithExtUserId( int extUserId )
	{
		UserItem userItem = null;

		String sql = "SELECT * FROM UserItem WHERE ext_user_id = ?";
		
		SQLiteDatabase db = this.getReadableDatabase();
		
		String[] selectionArgs = new String[ 1 ];
		selectionArgs[ 0 ] = Long.toString( extUserId );
		
		UserItemCursor cursor = ( UserItemCursor ) db.rawQueryWithFactory(
				new UserItemCursor.UserCursorFactory(), sql,
				selectionArgs, null );
		
		if( cursor != null )
		{
			if( cursor.moveToFirst() )
			{
				userItem = new UserItem( this );
				
				userItem._id = cursor.getColId();
				userItem.indexLetter = cursor.getColIndexLetter();
				userItem.mainUserId = cursor.getColMainUserId();
				userItem.extUserId = cursor.getColExtUserId();
				userItem.personRecordId = cursor.getColPersonRecordId().intValue();	
				userItem.firstName = cursor.getColFirstName();
				userItem.lastName = cursor.getColLastName();
				userItem.fbId = cursor.getColFBId();
				userItem.status = cursor.getColStatus();	
				userItem.extLastUpdateId = cursor.getColExtLastUpdateId();
				userItem.outgoingColor = cursor.getColOutgoingColor();
				userItem.visible = ( cursor.getColVisible() == 1 );
				
				{
					if( DB_CURRENT_VERSION > 4 )
						userItem.deleted = ( cursor.getColDeleted() == 1 );
					
					if( DB_CURRENT_VERSION > 6 )
						userItem.useFbAvatar = ( cursor.getColUseFbAvatar() == 1 );
					
					if( DB_CURRENT_VERSION > 7 )
						userItem.seenAt = cursor.getColSeenAt();
				}
			}

			cursor.close();
		}
		
		return userItem;
	}
	
	/**
	 * Returns all users of the current main user, ordered by index letter, then last name, then
	 * first name. The list is empty when none match and is null only when the cursor itself is
	 * null.
	 */
	public ArrayList< UserItem > getUserItems()
	{
		ArrayList< UserItem > userItems = null;

		String sql = "SELECT * FROM UserItem WHERE main_user_id = ? " +
				"ORDER BY index_letter, last_name, first_name ASC";
		
		SQLiteDatabase db = this.getReadableDatabase();
		
		String[] selectionArgs = new String[1];
		selectionArgs[ 0 ] = Long.toString( getCurrentMainUser()._id );
		
		UserItemCursor cursor = ( UserItemCursor ) db.rawQueryWithFactory(
				new UserItemCursor.UserCursorFactory(), sql,
				selectionArgs, null );
		
		if( cursor != null )
		{
			userItems = new ArrayList< UserItem >();
			
			while( cursor.moveToNext() )
			{
				UserItem userItem = new UserItem( this );
				
				userItem._id = cursor.getColId();
				userItem.indexLetter = cursor.getColIndexLetter();
				userItem.mainUserId = cursor.getColMainUserId();
				userItem.extUserId = cursor.getColExtUserId();
				userItem.personRecordId = cursor.getColPersonRecordId();	
				userItem.firstName = cursor.getColFirstName();
				userItem.lastName = cursor.getColLastName();
				userItem.status = cursor.getColStatus();	
				userItem.fbId = cursor.getColFBId();
				userItem.extLastUpdateId = cursor.getColExtLastUpdateId();
				userItem.outgoingColor = cursor.getColOutgoingColor();
				userItem.visible = ( cursor.getColVisible() == 1 );
				
				{
					if( DB_CURRENT_VERSION > 4 )
						userItem.deleted = ( cursor.getColDeleted() == 1 );
					
					if( DB_CURRENT_VERSION > 6 )
						userItem.useFbAvatar = ( cursor.getColUseFbAvatar() == 1 );
					
					if( DB_CURRENT_VERSION > 7 )
						userItem.seenAt = cursor.getColSeenAt();
				}
						
				userItems.add( userItem );
			}

			cursor.close();
		}
		
		return userItems; 
	}
	
	/**
	 * Same as getUserItems but keeps only rows with visible = 1. The version checks decide which
	 * later columns are read.
	 */
	public ArrayList< UserItem > getVisibleUserItems()
	{
		ArrayList< UserItem > userItems = null;

		String sql = "SELECT * FROM UserItem WHERE main_user_id = ? AND visible = 1 " +
				"ORDER BY index_letter, last_name, first_name ASC";
		
		SQLiteDatabase db = this.getReadableDatabase();
		
		String[] selectionArgs = new String[1];
		selectionArgs[ 0 ] = Long.toString( getCurrentMainUser()._id );
		
		UserItemCursor cursor = ( UserItemCursor ) db.rawQueryWithFactory(
				new UserItemCursor.UserCursorFactory(), sql,
				selectionArgs, null );
		
		if( cursor != null )
		{
			userItems = new ArrayList< UserItem >();
			
			while( cursor.moveToNext() )
			{
				UserItem userItem = new UserItem( this );
				
				userItem._id = cursor.getColId();
				userItem.indexLetter = cursor.getColIndexLetter();
				userItem.mainUserId = cursor.getColMainUserId();
				userItem.extUserId = cursor.getColExtUserId();
				userItem.personRecordId = cursor.getColPersonRecordId();	
				userItem.firstName = cursor.getColFirstName();
				userItem.lastName = cursor.getColLastName();
				userItem.status = cursor.getColStatus();	
				userItem.fbId = cursor.getColFBId();
				userItem.extLastUpdateId = cursor.getColExtLastUpdateId();
				userItem.outgoingColor = cursor.getColOutgoingColor();
				userItem.visible = ( cursor.getColVisible() == 1 );
				
				if( DB_CURRENT_VERSION > 4 )
					userItem.deleted = ( cursor.getColDeleted() == 1 );
				
				if( DB_CURRENT_VERSION > 6 )
					userItem.useFbAvatar = ( cursor.getColUseFbAvatar() == 1 );
				
				if( DB_CURRENT_VERSION > 7 )
					userItem.seenAt = cursor.getColSeenAt();
				
				userItems.add( userItem );
			}

			cursor.close();
		}
		
		return userItems; 
	}
	
	/**
	 * Selects users of the current main user with a positive person_record_id whose
	 * ext_last_update_id equals updateId written as text, so 42 matches '42'. The visible column
	 * is not part of the filter. The later columns are read under the same version checks as the
	 * other user getters.
	 */
	public ArrayList< UserItem > getVisibleUserItemsHasPersonalRecordIdAndUpdateId( long updateId )
	{
		ArrayList< UserItem > userItems = null;

		String sql = "SELECT * FROM UserItem WHERE ( main_user_id = ? AND person_record_id > 0 AND ext_last_update_id = '" 
		+ updateId + "') ORDER BY index_letter, last_name, first_name ASC";
		
		SQLiteDatabase db = this.getReadableDatabase();
		
		String[] selectionArgs = new String[1];
		selectionArgs[ 0 ] = Long.toString( getCurrentMainUser()._id );
		
		UserItemCursor cursor = ( UserItemCursor ) db.rawQueryWithFactory(
				new UserItemCursor.UserCursorFactory(), sql,
				selectionArgs, null );
		
		if( cursor != null )
		{
			userItems = new ArrayList< UserItem >();
			
			while( cursor.moveToNext() )
			{
				UserItem userItem = new UserItem( this );
				
				userItem._id = cursor.getColId();
				userItem.indexLetter = cursor.getColIndexLetter();
				userItem.mainUserId = cursor.getColMainUserId();
				userItem.extUserId = cursor.getColExtUserId();
				userItem.personRecordId = cursor.getColPersonRecordId();	
				userItem.firstName = cursor.getColFirstName();
				userItem.lastName = cursor.getColLastName();
				userItem.status = cursor.getColStatus();
				userItem.extLastUpdateId = cursor.getColExtLastUpdateId();
				userItem.outgoingColor = cursor.getColOutgoingColor();
				userItem.fbId = cursor.getColFBId();
				userItem.visible = ( cursor.getColVisible() == 1 );
				
				if( DB_CURRENT_VERSION > 4 )
					userItem.deleted = ( cursor.getColDeleted() == 1 );
				
				if( DB_CURRENT_VERSION > 6 )
					userItem.useFbAvatar = ( cursor.getColUseFbAvatar() == 1 );
				
				if( DB_CURRENT_VERSION > 7 )
					userItem.seenAt = cursor.getColSeenAt();
				
				userItems.add( userItem );
			}

			cursor.close();
		}
		
		return userItems; 
	}
	
	/**
	 * Returns the current main user's contacts whose fb_id appears among the fb_ids of the given
	 * list. Every user row is loaded and filtered in Java with ArrayList.contains, so the work
	 * grows with the product of both list sizes. Rows with a null or blank fb_id never match. An
	 * empty result becomes null rather than an empty list.
	 */
	public ArrayList< UserItem > getUserItemsWithFB( ArrayList< UserItem > userItemsInFacebook )
	{
		ArrayList< UserItem > userItems = null;
		
		ArrayList< String > fbIds = new ArrayList< String >();
		
		// A null input list leaves fbIds empty, so no row can match and the method returns null.
		if( userItemsInFacebook != null )
		for( UserItem ui : userItemsInFacebook )
		{
			if( ui.fbId != null )
			fbIds.add( ui.fbId );
		}
		
		String sql = "SELECT * FROM UserItem WHERE main_user_id = ? " +
				"ORDER BY index_letter, last_name, first_name ASC";
		
		SQLiteDatabase db = this.getReadableDatabase();
		
		String[] selectionArgs = new String[1];
		selectionArgs[ 0 ] = Long.toString( getCurrentMainUser()._id );
		
		UserItemCursor cursor = ( UserItemCursor ) db.rawQueryWithFactory(
				new UserItemCursor.UserCursorFactory(), sql,
				selectionArgs, null );
		
		if( cursor != null )
		{
			userItems = new ArrayList< UserItem >();
			
			while( cursor.moveToNext() )
			{
				UserItem userItem = new UserItem( this );
				
				userItem._id = cursor.getColId();
				userItem.indexLetter = cursor.getColIndexLetter();
				userItem.mainUserId = cursor.getColMainUserId();
				userItem.extUserId = cursor.getColExtUserId();
				userItem.personRecordId = cursor.getColPersonRecordId();	
				userItem.firstName = cursor.getColFirstName();
				userItem.lastName = cursor.getColLastName();
				userItem.status = cursor.getColStatus();	
				userItem.extLastUpdateId = cursor.getColExtLastUpdateId();
				userItem.outgoingColor = cursor.getColOutgoingColor();
				userItem.fbId = cursor.getColFBId();
				userItem.visible = ( cursor.getColVisible() == 1 );
				
				{
					if( DB_CURRENT_VERSION > 4 )
						userItem.deleted = ( cursor.getColDeleted() == 1 );
					
					if( DB_CURRENT_VERSION > 6 )
						userItem.useFbAvatar = ( cursor.getColUseFbAvatar() == 1 );
					
					if( DB_CURRENT_VERSION > 7 )
						userItem.seenAt = cursor.getColSeenAt();
				}
				
				if( userItem.fbId != null && !userItem.fbId.trim().equals( "" ) && fbIds.contains( userItem.fbId ) )
					userItems.add( userItem );
			}

			cursor.close();
			
			if( userItems.size() == 0 )
				userItems = null;
		}
		
		return userItems; 
	}
	
	/**
	 * Resolves a thread's members through UserThreadRels, running one UserItem query per relation,
	 * not limited to the current main user. A relation whose user row is gone is skipped, so the
	 * list can be shorter than the relation count. Each query returns at most one row, so the list
	 * follows relation order, not name order. The result is never null.
	 */
	public List< UserItem > getUserItemsWithThreadId( long messageThreadId )
	{
		UserThreadRels[] userThreadRels = getUserRelsWithThreadIds( messageThreadId );
		
		String sql = "SELECT * FROM UserItem WHERE _id = ? " +
				"ORDER BY index_letter, last_name, first_name ASC";
		
		SQLiteDatabase db = this.getReadableDatabase();
	
		ArrayList< UserItem > userItems = new ArrayList< UserItem >();
		
		int i = 0;
		if( userThreadRels != null )
		for( UserThreadRels rel : userThreadRels )
		{
			String[] selectionArgs = new String[1];
			selectionArgs[ 0 ] = Long.toString( rel.userItemId );
			
			UserItemCursor cursor = ( UserItemCursor ) db.rawQueryWithFactory(
					new UserItemCursor.UserCursorFactory(), sql,
					selectionArgs, null );
			
			if( cursor != null )
			{				
				if( cursor.moveToFirst() )
				{
					UserItem userItem = new UserItem( this );
					
					userItem._id = cursor.getColId();
					userItem.indexLetter = cursor.getColIndexLetter();
					userItem.mainUserId = cursor.getColMainUserId();
					userItem.extUserId = cursor.getColExtUserId();
					userItem.personRecordId = cursor.getColPersonRecordId();	
					userItem.firstName = cursor.getColFirstName();
					userItem.lastName = cursor.getColLastName();
					userItem.status = cursor.getColStatus();	
					userItem.extLastUpdateId = cursor.getColExtLastUpdateId();
					userItem.outgoingColor = cursor.getColOutgoingColor();
					userItem.fbId = cursor.getColFBId();
					userItem.visible = ( cursor.getColVisible() == 1 );
					
					{
						if( DB_CURRENT_VERSION > 4 )
							userItem.deleted = ( cursor.getColDeleted() == 1 );
						
						if( DB_CURRENT_VERSION > 6 )
							userItem.useFbAvatar = ( cursor.getColUseFbAvatar() == 1 );
						
						if( DB_CURRENT_VERSION > 7 )
							userItem.seenAt = cursor.getColSeenAt();
					}
					
					userItems.add( userItem );
					i++;
				}
				cursor.close();
			}
		}
		return userItems; 
	}
	
	/**
	 * Returns all relation rows of one thread. The array is empty when the thread has no members
	 * and is null only when the cursor is null.
	 */
	public UserThreadRels[] getUserRelsWithThreadIds( long messageThreadId )
	{		
		UserThreadRels[] userThreadRels = null;

		String sql = "SELECT * FROM UserThreadRels WHERE message_thread_id = ?";
		SQLiteDatabase db = this.getReadableDatabase();
		
		String[] selectionArgs = new String[1];
		selectionArgs[ 0 ] = Long.toString( messageThreadId );
		
		UserThreadRelsCursor cursor = ( UserThreadRelsCursor ) db.rawQueryWithFactory(
				new UserThreadRelsCursor.UserThreadRelsCursorFactory(), sql,
				selectionArgs, null );
		
		if ( cursor != null )
		{			
			userThreadRels = new UserThreadRels[ cursor.getCount() ];
			
			int i = 0;
			while( cursor.moveToNext() )
			{
				UserThreadRels userRels = new UserThreadRels( this );
				userRels.messageThreadId = cursor.getColMessageThreadItemId();
				userRels.userItemId = cursor.getColUserItemId();				
				userRels._id = cursor.getColId();
				userThreadRels[ i ] = userRels;
				
				i++;
			}
			
			cursor.close();
		}
		
		return userThreadRels; 
	}
	
	/**
	 * Loads one message and attaches its container items with their properties. It is synchronized
	 * on the helper, as are getCurrentMainUser and a few other readers, so these never run at the
	 * same time on one helper. Containers without any property rows are dropped by
	 * getContainerItemsWithMessageItemId and never reach the message.
	 */
	public synchronized MessageItem getMessageItemWithId( long messageItemId )
	{
		MessageItem messageItem = null;		
		
		String[] selectionArgs = new String[1];
		selectionArgs[ 0 ] = Long.toString( messageItemId );	
		
		SQLiteDatabase db =	this.getReadableDatabase();
			
		MessageItemCursor cursor = ( MessageItemCursor ) db.rawQueryWithFactory( 
				new MessageItemCursor.MessageCursorFactory(),						 
				"SELECT * FROM MessageItem WHERE _id = ?", 
				selectionArgs, null );

		if ( cursor == null )
			return null;
		
		if ( cursor.moveToFirst() )
		{
			messageItem = new MessageItem( this );
			messageItem._id = cursor.getColId();			
			messageItem.state = cursor.getColState();
			// Any nonzero stored value counts as incoming.
			messageItem.incoming = ( cursor.getColIncoming() != 0 );
			messageItem.date = cursor.getColDate();
			messageItem.extMessageId = cursor.getColExtMessageId();
			
			ArrayList< ContainerItem > items = getContainerItemsWithMessageItemId( messageItem._id );
			
			if ( items != null )
			{
				
				for( ContainerItem container : items )
					messageItem.addContainerItem( container );
			}			
		}

		cursor.close();
		
		return messageItem;
	}
	
	/**
	 * Prefix match: "ab" becomes the pattern "ab%". Any % or _ inside the argument also acts as a
	 * LIKE wildcard, and SQLite's LIKE ignores ASCII case by default. With several matches and no
	 * ORDER BY, the first row SQLite returns is used.
	 */
	public MessageItem getMessageItemWithPartExtMessageId( String extMessageId )
	{
		MessageItem messageItem = null;
		
		String sql = "SELECT * FROM MessageItem WHERE ext_message_id like ?";
		
		String[] selectionArgs = new String[1];
		selectionArgs[ 0 ] = extMessageId + "%";
		
		SQLiteDatabase db =	this.getReadableDatabase();
			
		MessageItemCursor cursor = ( MessageItemCursor ) db.rawQueryWithFactory( 
				new MessageItemCursor.MessageCursorFactory(), 
				sql, 
				selectionArgs, null );

		if ( cursor == null )
			return null;
		
		if ( cursor.moveToFirst() )
		{
			messageItem = new MessageItem( this );
			messageItem._id = cursor.getColId();			
			messageItem.state = cursor.getColState();
			messageItem.incoming = ( cursor.getColIncoming() != 0 );
			messageItem.date = cursor.getColDate();
			messageItem.extMessageId = cursor.getColExtMessageId();
			
			ArrayList< ContainerItem > items = getContainerItemsWithMessageItemId( messageItem._id );
			
			if ( items != null )
			{
				
				for( ContainerItem container : items )
					messageItem.addContainerItem( container );
			}		
		}

		cursor.close();
		
		return messageItem;
	}
	
	/**
	 * Exact match on ext_message_id; otherwise the message and its containers are built as in
	 * getMessageItemWithId.
	 */
	public MessageItem getMessageItemWithExtMessageId( String extMessageId )
	{
		MessageItem messageItem = null;		
		
		String[] selectionArgs = new String[1];
		selectionArgs[ 0 ] = extMessageId;	
		
		SQLiteDatabase db =	this.getReadableDatabase();
			
		MessageItemCursor cursor = ( MessageItemCursor ) db.rawQueryWithFactory( 
				new MessageItemCursor.MessageCursorFactory(), 
				"SELECT * FROM MessageItem WHERE ext_message_id = ?", 
				selectionArgs, null );

		if ( cursor == null )
			return null;
		
		if ( cursor.moveToFirst() )
		{
			messageItem = new MessageItem( this );
			messageItem._id = cursor.getColId();			
			messageItem.state = cursor.getColState();
			messageItem.incoming = ( cursor.getColIncoming() != 0 );
			messageItem.date = cursor.getColDate();
			messageItem.extMessageId = cursor.getColExtMessageId();
			ArrayList< ContainerItem > items = getContainerItemsWithMessageItemId( messageItem._id );

			for( ContainerItem container : items )
				messageItem.addContainerItem( container );
		}

		cursor.close();
		
		return messageItem;
	}
	
	/**
	 * Builds the messages with state 3 whose info row has state MessageInfoItem.MAIN_USER_MESSAGE,
	 * each with its containers, and sorts them by date. Returns null when the query has no rows or
	 * when no row passes the info filter. Each row costs an info lookup plus container and
	 * property queries.
	 */
	public MessageItem[] getNotSentMessages()
	{
		MessageItem[] messageItemsArray = null;
		ArrayList< MessageItem > messageItems = null;
		
		SQLiteDatabase db =	this.getReadableDatabase();
			
		MessageItemCursor cursor = ( MessageItemCursor ) db.rawQueryWithFactory( 
				new MessageItemCursor.MessageCursorFactory(),
				"SELECT * FROM MessageItem WHERE state = 3", 
				null, null );
		
		if ( cursor != null && cursor.moveToFirst() )
		{			
			MessageInfoItem infoItem;
			messageItems = new ArrayList< MessageItem >();
			int size = cursor.getCount();
			
			for( int i = 0; i < size; i++ )
			{
				// The info row is fetched through the overload that opens the helper's own
				// database, one extra query per message.
				infoItem = getMessageInfoForMessageItemId( cursor.getColId() );
				
				if( infoItem != null && infoItem.state == MessageInfoItem.MAIN_USER_MESSAGE )
				{
					MessageItem messageItem = new MessageItem( this );
					messageItem._id = cursor.getColId();			
					messageItem.state = cursor.getColState();
					messageItem.incoming = ( cursor.getColIncoming() != 0 );				
					messageItem.date = cursor.getColDate();
					messageItem.extMessageId = cursor.getColExtMessageId();
					
					ArrayList< ContainerItem > items = getContainerItemsWithMessageItemId( messageItem._id );
					
					if( items != null )
					{					
						for( ContainerItem container : items )
							messageItem.addContainerItem( container );
					}
					
					messageItems.add( messageItem );
				}			
				cursor.moveToNext();
			}
			// Now the number of kept messages, which can be smaller than the number of rows read.
			size = messageItems.size();
			
			cursor.close();
			
			// The comparator compares the date strings lexically, which is chronological only when
			// every date uses one fixed-width, year-first format. A pair where either date is null
			// compares as equal.
			if( size > 0 )
			Collections.sort( messageItems, new Comparator< MessageItem >() {
				public int compare( MessageItem messageItem1, MessageItem messageItem2 )
				{
					if ( messageItem1 != null && messageItem2 != null )
					{					
						if ( messageItem1.date != null && messageItem2.date != null )
							return messageItem1.date.compareTo( messageItem2.date );
					}
					
					return 0;
				}
			});
			
			if( size > 0 )
			{
				messageItemsArray = new MessageItem[ size ];
				messageItems.toArray( messageItemsArray );			   
			}
		}	
		else
		{
			if ( cursor != null )
				cursor.close();
		}
		
		return messageItemsArray;
	}
	
	/**
	 * Serializes every state-3 message with its containers into one JSONArray through
	 * MessageItem.getJson. Unlike getNotSentMessages it neither filters by info row nor sorts. An
	 * empty array becomes null.
	 */
	public JSONArray getNotSentMessagesJson()
	{
		JSONArray json = null;
		
		SQLiteDatabase db =	this.getReadableDatabase();
			
		MessageItemCursor cursor = ( MessageItemCursor ) db.rawQueryWithFactory( 
				new MessageItemCursor.MessageCursorFactory(), 
				"SELECT * FROM MessageItem WHERE state = 3", 
				null, null );
		
		if ( cursor == null )
			return null;
		
		MessageItem messageItem;
		json = new JSONArray();
		
		while ( cursor.moveToNext() )
		{
			messageItem = new MessageItem( this );
			messageItem._id = cursor.getColId();			
			messageItem.state = cursor.getColState();
			messageItem.incoming = ( cursor.getColIncoming() != 0 );
			messageItem.date = cursor.getColDate();
			messageItem.extMessageId = cursor.getColExtMessageId();
			ArrayList< ContainerItem > items = getContainerItemsWithMessageItemId( messageItem._id );
			
			if ( items != null )
			{
				for( ContainerItem container : items )
					messageItem.addContainerItem( container );
			}
			
			JSONObject messageObject = MessageItem.getJson( messageItem, this );
			json.put( messageObject );
		}

		cursor.close();
		
		if ( json.length() == 0 )
			json = null;
		
		return json;
	}

	/**
	 * Finds the first message with state 0 and reloads it through getMessageItemWithId so that its
	 * containers come along; null when there is none. The nested call re-enters the same monitor,
	 * which Java allows for synchronized methods.
	 */
	public synchronized MessageItem getMessageDraftItem()
	{		
		MessageItem messageItem = null;
		
		String[] selectionArgs = new String[1];
		selectionArgs[ 0 ] = Long.toString( 0L );	
		
		SQLiteDatabase db =	this.getReadableDatabase();
			
		MessageItemCursor cursor = ( MessageItemCursor ) db.rawQueryWithFactory( 
				new MessageItemCursor.MessageCursorFactory(), 
				"SELECT * FROM MessageItem WHERE state = ?", 
				selectionArgs, null );

		if ( cursor != null )			
		{
			if ( cursor.moveToFirst() )
			{
				messageItem = getMessageItemWithId( cursor.getColId() );
			}

			cursor.close();
		}
		
		return messageItem;
	}

	/**
	 * An id of -1 is treated as no id and returns null without a query. The container's properties
	 * are attached, but a container with no properties is still returned here, unlike in the list
	 * getters.
	 */
	public ContainerItem getContainerItemWithId( long _id )
	{
		ContainerItem containerItem = null;	
		if ( _id != -1 )
		{
			String[] selectionArgs = new String[1];
			selectionArgs[ 0 ] = Long.toString( _id );
			
			SQLiteDatabase db =	this.getReadableDatabase();	
			ContainerItemCursor cursor = ( ContainerItemCursor ) db.rawQueryWithFactory( 
					new ContainerItemCursor.ContainerItemCursorFactory(), 
					"SELECT * FROM ContainerItem WHERE _id = ?", 
					selectionArgs, null );

			if ( cursor != null )			
			{
				if ( cursor.moveToFirst() )
				{
					containerItem = new ContainerItem( this );
					containerItem._id = cursor.getColId();
					containerItem.containerIndex = cursor.getColContainerIndex();			
					containerItem.containerType = cursor.getColContainerType();
					containerItem.messageItemId = cursor.getColMessageItemId();
	
					containerItem.parentContainerItemId = cursor.getColParentItemId();
					
					ContainerProperty[] props = getContainerPropertyWithContainerItemId( containerItem._id );
					if ( props != null )
						for( ContainerProperty cp : props )
							containerItem.addContainerProperty( cp );
				}		
				
				cursor.close();
			}
		}
		return containerItem;
	}
	
	/**
	 * Returns the containers of one message in query order. A container is added only when
	 * getContainerPropertyWithContainerItemId returns properties, and that method returns null for
	 * zero rows, so containers without properties are left out. Returns null for id -1 and
	 * otherwise a list that may be empty.
	 */
	public ArrayList< ContainerItem > getContainerItemsWithMessageItemId( long messageItemId )
	{
		ArrayList< ContainerItem > items = null;
		
		if ( messageItemId != -1 )
		{
			String[] selectionArgs = new String[1];
			selectionArgs[ 0 ] = Long.toString( messageItemId );
			
			SQLiteDatabase db =	this.getReadableDatabase();	
			ContainerItemCursor cursor = ( ContainerItemCursor ) db.rawQueryWithFactory( 
					new ContainerItemCursor.ContainerItemCursorFactory(), 
					"SELECT * FROM ContainerItem WHERE message_item_id = ?", 
					selectionArgs, null );

			if ( cursor != null )			
			{
				items = new ArrayList< ContainerItem >();
				while ( cursor.moveToNext() )
				{
					ContainerItem item = new ContainerItem( this );
					item._id = cursor.getColId();
					item.containerIndex = cursor.getColContainerIndex();
					item.messageItemId = cursor.getColMessageItemId();
					item.parentContainerItemId = cursor.getColParentItemId();
					item.containerType = cursor.getColContainerType();							
					ContainerProperty[] properties = getContainerPropertyWithContainerItemId( item._id );
					if ( properties != null )
					{
						for( ContainerProperty property : properties )
							item.addContainerProperty( property );
						
						// Placed inside the properties check, which is what leaves out containers
						// without properties.
						items.add( item );
					}
				}
				cursor.close();
			}
		}
		return items;
	}
	
	public ArrayList< ContainerItem > getMediaContainerItemsForMessageThread( long messageThreadId )
	{
		return null;
	}
	
	/**
	 * Returns media containers of types 2, 4 and 5 across all messages, newest _id first.
	 * Containers without properties are left out, and the list is never null.
	 */
	public ArrayList< ContainerItem > getMediaContainerItems()
	{
		SQLiteDatabase db =	this.getReadableDatabase();	
		
		ContainerItemCursor cursor = ( ContainerItemCursor ) db.rawQueryWithFactory( 
				new ContainerItemCursor.ContainerItemCursorFactory(), 
				"SELECT * FROM ContainerItem WHERE ( container_type = 2 OR container_type = 4 OR container_type = 5 ) ORDER BY _id DESC",
				null, null );
		
		ArrayList< ContainerItem > items;
		
		if ( cursor == null )
			items = new ArrayList< ContainerItem >();
			
		else
		{
			items = new ArrayList< ContainerItem >();
		
			while ( cursor.moveToNext() )
			{
				ContainerItem item = new ContainerItem( this );
				item._id = cursor.getColId();
				item.containerIndex = cursor.getColContainerIndex();
				item.messageItemId = cursor.getColMessageItemId();
				item.parentContainerItemId = cursor.getColParentItemId();
				item.containerType = cursor.getColContainerType();							
				ContainerProperty[] properties = getContainerPropertyWithContainerItemId( item._id );
				if ( properties != null )
				{
					for( ContainerProperty property : properties )
						item.addContainerProperty( property );
					
					// Type 5 items are only listed when they carry a video property
					if( item.containerType == ContainerItem.TYPE_VIDEO )
					{
						if( item.getProperty( "video" ) != null )
							items.add( item );
					}
					else
						items.add( item );
				}
			}
			cursor.close();
		}
		return items;
	}
	
	/**
	 * Returns the properties attached to one media item. The result is null when the id is -1 or
	 * no row matches, and is never an empty list.
	 */
	public ArrayList<ContainerProperty> getContainerPropertyWithMediaItemId( long mediaItemId )
	{
		ArrayList<ContainerProperty> props = null; 
		if ( mediaItemId != -1 )
		{
			String[] selectionArgs = new String[1];
			selectionArgs[ 0 ] = Long.toString( mediaItemId );
			
			SQLiteDatabase db =	this.getReadableDatabase();	
			ContainerPropertyCursor cursor = ( ContainerPropertyCursor ) db.rawQueryWithFactory( 
					new ContainerPropertyCursor.ContainerPropertyCursorFactory(),  
					"SELECT * FROM ContainerProperty WHERE media_item_id = ?", 
					selectionArgs, null );
			
			if ( cursor != null )			
			{
				// moveToFirst before getCount puts the cursor on row 0 for the counted loop. With
				// zero rows the cursor is just closed and props stays null.
				cursor.moveToFirst();
				int size = cursor.getCount();
				if ( size == 0 )
					cursor.close();
				
				else
				{
					props = new ArrayList<ContainerProperty>();
					for( int i = 0; i < size; i ++ )
					{
						ContainerProperty property = new ContainerProperty( this );
						property._id = cursor.getColId();
						property.key = cursor.getColKey();
						property.value = cursor.getColValue();
						property.containerItemId = cursor.getColContainerItemId();
						property.mediaItemId = cursor.getColMediaItemId();
						props.add( property );
						
						cursor.moveToNext();
					}
					cursor.close();
				}
			}
		}
		
		return props;
	}
	
	/**
	 * Returns the properties of one container as an array, or null for -1 or no rows.
	 * containerItemId is filled from the argument instead of the column; the WHERE clause makes
	 * the two equal.
	 */
	public ContainerProperty[] getContainerPropertyWithContainerItemId( long containerItemId )
	{
		ContainerProperty[] properties = null;
		
		if ( containerItemId != -1 )
		{		
			String[] selectionArgs = new String[1];
			selectionArgs[ 0 ] = Long.toString( containerItemId );
			
			SQLiteDatabase db =	this.getReadableDatabase();	
			ContainerPropertyCursor cursor = ( ContainerPropertyCursor ) db.rawQueryWithFactory( 
					new ContainerPropertyCursor.ContainerPropertyCursorFactory(),  
					"SELECT * FROM ContainerProperty WHERE container_item_id = ?", 
					selectionArgs, null );
			
			if ( cursor != null )			
			{
				cursor.moveToFirst();
				int size = cursor.getCount();
				if ( size == 0 )
					cursor.close();
				
				else
				{
					properties = new ContainerProperty[ size ];
					for( int i = 0; i < size; i ++ )
					{
						ContainerProperty property = new ContainerProperty( this );
						property._id = cursor.getColId();
						property.key = cursor.getColKey();
						property.value = cursor.getColValue();					
						property.containerItemId = containerItemId;
						property.mediaItemId = cursor.getColMediaItemId();
						properties[ i ] = property;
						
						cursor.moveToNext();
					}
					cursor.close();
				}
			}			
		}
		
		return properties;		
	}

	/**
	 * Returns an open cursor over the current main user's threads, latest last_message_date first,
	 * already on its first row; the caller must close it. A main user must exist, since its _id is
	 * read without a check.
	 */
	public Cursor getMessageThreads()
	{
		MainUserItem mainUser = getCurrentMainUser();
			
		String[] selectionArgs = new String[ 1 ];
		selectionArgs[ 0 ] = Long.toString( mainUser._id );
		
		SQLiteDatabase db = this.getReadableDatabase();
		MessageThreadCursor cursor = ( MessageThreadCursor ) db.rawQueryWithFactory( 
				new MessageThreadCursor.MessageThreadCursorFactory(), 
				"SELECT * FROM MessageThreadItem WHERE main_user_id = ? ORDER BY last_message_date DESC",
				selectionArgs, null );

		cursor.moveToFirst();
		
		return cursor;
	}
	
	/**
	 * Like getMessageThreads, but leaves out threads whose message_count is 0, the column's
	 * default.
	 */
	public Cursor getMessageThreadsWithMessages()
	{
		MainUserItem mainUser = getCurrentMainUser();
			
		String[] selectionArgs = new String[ 1 ];
		selectionArgs[ 0 ] = Long.toString( mainUser._id );
		
		SQLiteDatabase db =	this.getReadableDatabase();	
		MessageThreadCursor cursor = ( MessageThreadCursor ) db.rawQueryWithFactory( 
				new MessageThreadCursor.MessageThreadCursorFactory(), 
				"SELECT * FROM MessageThreadItem WHERE main_user_id = ? AND message_count != 0 ORDER BY last_message_date DESC", 
				selectionArgs, null );

		cursor.moveToFirst();
		
		return cursor;
	}
	
	/**
	 * Counts the current main user's threads that have messages and a state other than 2.
	 */
	public int getMessageThreadsWithMessagesAndNotSentCount()
	{
		int i = 0;
		
		MainUserItem mainUser = getCurrentMainUser();
			
		String[] selectionArgs = new String[ 1 ];
		selectionArgs[ 0 ] = Long.toString( mainUser._id );
		
		SQLiteDatabase db =	this.getReadableDatabase();	
		MessageThreadCursor cursor = ( MessageThreadCursor ) db.rawQueryWithFactory( 
				new MessageThreadCursor.MessageThreadCursorFactory(), 
				"SELECT * FROM MessageThreadItem WHERE main_user_id = ? AND message_count != 0 AND state != 2", 
				selectionArgs, null );

		if ( cursor != null )
		{
			i = cursor.getCount();
			
			cursor.close();
		}
		
		return i;
	}
	
	/**
	 * Applies the same filter as the count above and builds the rows into MessageThreadItem
	 * objects in query order; null when none match. ext_avatar_id is not copied into the items.
	 */
	public MessageThreadItem[] getMessageThreadsWithMessagesAndNotSent()
	{
		MessageThreadItem messageThreads[] = null;
		
		MainUserItem mainUser = getCurrentMainUser();
			
		String[] selectionArgs = new String[ 1 ];
		selectionArgs[ 0 ] = Long.toString( mainUser._id );
		
		SQLiteDatabase db =	this.getReadableDatabase();	
		MessageThreadCursor cursor = ( MessageThreadCursor ) db.rawQueryWithFactory( 
				new MessageThreadCursor.MessageThreadCursorFactory(), 
				"SELECT * FROM MessageThreadItem WHERE main_user_id = ? AND message_count != 0 AND state != 2", 
				selectionArgs, null );

		if( cursor != null )
		{
			cursor.moveToFirst();
			
			int size = cursor.getCount();			
			// With zero rows the array stays null and the loop does not run, so null is returned.
			if( size > 0 )
			messageThreads = new MessageThreadItem[ size ]; 
			
			for( int i = 0; i < size; i ++ )
			{
				MessageThreadItem messageThreadItem = new MessageThreadItem( this );
				messageThreadItem._id = cursor.getColId();
				messageThreadItem.mainUserId = cursor.getColMainUserId();
				messageThreadItem.messageCount = cursor.getColMessageCount();
				messageThreadItem.lastMessageDate = cursor.getColLastMessageDate();
				messageThreadItem.lastMessageText = cursor.getColLastMessageText();
				messageThreadItem.extMessageThreadId = cursor.getColExtMessagetThreadId();
				messageThreadItem.name = cursor.getColName();
				messageThreadItem.renamed = ( cursor.getColRenamed() == 1 );
				messageThreadItem.sendLocation = ( cursor.getColSendLocation() == 1 );
				messageThreadItem.state = cursor.getColState();
				
				messageThreads[ i ] = messageThreadItem;
				cursor.moveToNext();
			}			
			
			cursor.close();
		}
		
		return messageThreads;
	}
	
	/**
	 * Case-insensitive substring search on thread names among the main user's threads that have
	 * messages; "ann" becomes "%ann%". NOCASE folds only ASCII letters, and any % or _ typed by
	 * the user acts as a wildcard.
	 */
	public Cursor getMessageThreadsWithLike( String like )
	{
		MainUserItem mainUser = getCurrentMainUser();
		
		String sql = "SELECT * FROM MessageThreadItem WHERE main_user_id = ? AND message_count != 0 AND name LIKE ? COLLATE NOCASE ORDER BY last_message_date DESC";
		
		String[] selectionArgs = new String[ 2 ];
		selectionArgs[ 0 ] = Long.toString( mainUser._id );
		selectionArgs[ 1 ] = "%" + like + "%";
		
		SQLiteDatabase db =	this.getReadableDatabase();	
		MessageThreadCursor cursor = ( MessageThreadCursor ) db.rawQueryWithFactory( 
				new MessageThreadCursor.MessageThreadCursorFactory(), 
				sql, 
				selectionArgs, null );

		cursor.moveToFirst();
		
		return cursor;
	}
	
	/**
	 * A missing info row ends in the catch and is only logged, and the return value is then null.
	 * A thread query that yields nothing also returns null.
	 */
	public MessageThreadItem getMessageThreadItemWithMessageId( long id )
	{
		// Finds the message's info row through the overload that opens the helper's own database,
		// then loads the thread that row names.
		MessageInfoItem info = getMessageInfoForMessageItemId( id );
		MessageThreadItem messageThreadItem = null;
		
		try
		{

			String[] selectionArgs = new String[1];
			selectionArgs[ 0 ] = Long.toString( info.messageThreadId );
			
			SQLiteDatabase db = this.getReadableDatabase();
			MessageThreadCursor cursor = ( MessageThreadCursor ) db.rawQueryWithFactory( 
					new MessageThreadCursor.MessageThreadCursorFactory(), 
					"SELECT * FROM MessageThreadItem WHERE _id = ?",
					selectionArgs, null );
			if ( cursor == null )
				return null;
			
			if( !cursor.moveToFirst() )
			{
				cursor.close();
				return null;
			}
			
			messageThreadItem = new MessageThreadItem( this );
			messageThreadItem._id = cursor.getColId();
			messageThreadItem.mainUserId = cursor.getColMainUserId();
			messageThreadItem.messageCount = cursor.getColMessageCount();
			messageThreadItem.lastMessageDate = cursor.getColLastMessageDate();
			messageThreadItem.lastMessageText = cursor.getColLastMessageText();
			messageThreadItem.extMessageThreadId = cursor.getColExtMessagetThreadId();
			messageThreadItem.name = cursor.getColName();
			messageThreadItem.renamed = ( cursor.getColRenamed() == 1 );
			messageThreadItem.sendLocation = ( cursor.getColSendLocation() == 1 );
			messageThreadItem.state = cursor.getColState();
			
			cursor.close();
		}
		catch( Exception e )
		{
			Logger.error( this, "" + e.getMessage() );
		}
			
		return messageThreadItem;
	}
	
	/**
	 * Returns the threads linked to the user through UserThreadRels that hold at least one
	 * message, in relation order, with one thread query per relation. The list is empty rather
	 * than null when nothing qualifies.
	 */
	public ArrayList< MessageThreadItem > getMessageThreadsWithUser( long id )
	{
		ArrayList< MessageThreadItem > messageThreads = null;		
			
		String[] selectionArgs = new String[ 1 ];
		selectionArgs[ 0 ] = Long.toString( id );
		
		SQLiteDatabase db =	this.getReadableDatabase();
		
		UserThreadRelsCursor cursor = ( UserThreadRelsCursor ) db.rawQueryWithFactory( 
				new UserThreadRelsCursor.UserThreadRelsCursorFactory(), 				
				"SELECT * FROM UserThreadRels WHERE user_item_id = ?",
				selectionArgs, null );
		if ( cursor == null )
			return null;
		
		// On an empty cursor moveToFirst leaves it after the last row, so the loop does not run.
		cursor.moveToFirst(); 
		messageThreads = new ArrayList< MessageThreadItem >();
		while( !cursor.isAfterLast() )
		{
			long messageThreadId = cursor.getColMessageThreadItemId();
			MessageThreadItem messageThreadItem = getMessageThreadItemWithId( messageThreadId );
			
			if ( messageThreadItem != null && messageThreadItem.messageCount != 0 )
				messageThreads.add( messageThreadItem );
			
			cursor.moveToNext();
		}
		
		cursor.close();
		return messageThreads;
	}
	
	/**
	 * Prefix match on the external thread id, built the same way as the message prefix lookup. The
	 * first matching row is returned.
	 */
	public MessageThreadItem getMessageThreadItemWithPartExtThreadId( String partGroupId )
	{
		MessageThreadItem messageItem = null;
		
		String sql = "SELECT * FROM MessageThreadItem WHERE ext_message_thread_id LIKE ?";
		
		String[] selectionArgs = new String[1];
		selectionArgs[ 0 ] = partGroupId + "%";
		
		SQLiteDatabase db =	this.getReadableDatabase();
			
		MessageThreadCursor cursor = ( MessageThreadCursor ) db.rawQueryWithFactory( 
				new MessageThreadCursor.MessageThreadCursorFactory(), 
				sql, 
				selectionArgs, null );

		if ( cursor == null )
			return null;
		
		if ( cursor.moveToFirst() )
		{
			messageItem = new MessageThreadItem( this );
			messageItem._id = cursor.getColId();
			messageItem.mainUserId = cursor.getColMainUserId();
			messageItem.messageCount = cursor.getColMessageCount();
			messageItem.lastMessageDate = cursor.getColLastMessageDate();
			messageItem.lastMessageText = cursor.getColLastMessageText();
			messageItem.extMessageThreadId = cursor.getColExtMessagetThreadId();
			messageItem.name = cursor.getColName();
			messageItem.renamed = ( cursor.getColRenamed() == 1 );
			messageItem.sendLocation = ( cursor.getColSendLocation() == 1 );
			messageItem.state = cursor.getColState();
		}

		cursor.close();
		
		return messageItem;
	}
	
	/**
	 * Exact match on ext_message_thread_id, which is UNIQUE in the schema, so at most one row
	 * exists.
	 */
	public MessageThreadItem getMessageThreadItemWithExtThreadId( String groupId )
	{
		MessageThreadItem messageItem = null;		
		
		String[] selectionArgs = new String[1];
		selectionArgs[ 0 ] = groupId;
		
		SQLiteDatabase db =	this.getReadableDatabase();
			
		MessageThreadCursor cursor = ( MessageThreadCursor ) db.rawQueryWithFactory( 
				new MessageThreadCursor.MessageThreadCursorFactory(), 
				"SELECT * FROM MessageThreadItem WHERE ext_message_thread_id = ?", 
				selectionArgs, null );

		if ( cursor == null )
			return null;
		
		if ( cursor.moveToFirst() )
		{
			messageItem = new MessageThreadItem( this );
			messageItem._id = cursor.getColId();
			messageItem.mainUserId = cursor.getColMainUserId();
			messageItem.messageCount = cursor.getColMessageCount();
			messageItem.lastMessageDate = cursor.getColLastMessageDate();
			messageItem.lastMessageText = cursor.getColLastMessageText();
			messageItem.extMessageThreadId = cursor.getColExtMessagetThreadId();
			messageItem.name = cursor.getColName();
			messageItem.renamed = ( cursor.getColRenamed() == 1 );
			messageItem.sendLocation = ( cursor.getColSendLocation() == 1 );
			messageItem.state = cursor.getColState();
		}

		cursor.close();
		
		return messageItem;
	}
	
	/**
	 * Returns the number of info rows with state MessageInfoItem.RECEIVED in the thread, after
	 * checking that the thread row exists; 0 when it does not.
	 */
	public int getUnreadMesagesCountForMessageThreadId( long messageThreadId )
	{
		int i = 0;
		
		String[] selectionArgs = new String[ 1 ];
		selectionArgs[ 0 ] = Long.toString( messageThreadId );
		
		SQLiteDatabase db =	this.getReadableDatabase();
		MessageThreadCursor cursor = ( MessageThreadCursor ) db.rawQueryWithFactory( 
				new MessageThreadCursor.MessageThreadCursorFactory(),
				"SELECT * FROM MessageThreadItem WHERE _id = ?",
				selectionArgs, null );
		
		if ( cursor != null )
		{
			if( cursor.moveToFirst() )
			{
				long id = cursor.getColId();
				i = getCountMessagesInfoWithState( MessageInfoItem.RECEIVED, id );
			}
			cursor.close();
		}
		
		return i;
	}
	
	/**
	 * Sums the RECEIVED info rows of every thread of every main user, with one count query per
	 * thread. Info rows whose thread row no longer exists are not counted.
	 */
	public int getUnreadMesages()
	{
		int i = 0;
		
		SQLiteDatabase db =	this.getReadableDatabase();
		MessageThreadCursor cursor = ( MessageThreadCursor ) db.rawQueryWithFactory( 
				new MessageThreadCursor.MessageThreadCursorFactory(), 
				"SELECT * FROM MessageThreadItem",
				null, null );
		
		if ( cursor == null )
			return 0;
		
		while( cursor.moveToNext() )
		{
			long id = cursor.getColId();
			i += getCountMessagesInfoWithState( MessageInfoItem.RECEIVED, id );
		}
		cursor.close();
		
		return i;
	}
	
	/**
	 * Counts unread news rows. Only getCount is read, so the thread cursor class returned for this
	 * NewsItem query is never asked for a column.
	 */
	public int getUnreadNewsNum()
	{
		int i = 0;
		
		SQLiteDatabase db =	this.getReadableDatabase();
		MessageThreadCursor cursor = ( MessageThreadCursor ) db.rawQueryWithFactory( 
				new MessageThreadCursor.MessageThreadCursorFactory(), 
				"SELECT * FROM NewsItem WHERE unread = 1",
				null, null );
		
		if ( cursor == null )
			return 0;
		
		i = cursor.getCount();
		
		cursor.close();
		
		return i;
	}
	
	/**
	 * Counts info rows of any type with the given state in one thread. Returns 0 when none match
	 * or the cursor is null.
	 */
	private int getCountMessagesInfoWithState( int state, long messageThreadId )
	{
		int i = 0;
		
		String[] selectionArgs = new String[ 2 ];
		selectionArgs[ 0 ] = Integer.toString( state );
		selectionArgs[ 1 ] = Long.toString( messageThreadId );
		
		SQLiteDatabase db =	this.getReadableDatabase();
	
		MessageInfoCursor cursor = ( MessageInfoCursor ) db.rawQueryWithFactory(
					new  MessageInfoCursor.MessageInfoCursorFactory(), 
					"SELECT * FROM MessageInfoItem WHERE state = ? AND message_thread_id = ?", 
					selectionArgs, null );
		
		if ( cursor != null && cursor.getCount() != 0 )
		{
			i = cursor.getCount();
			cursor.close();
		}			
		else
		{
			if ( cursor != null )
				cursor.close();
		}
			
		return i;
	}
	
	/**
	 * Returns the first media row with the external id, or null. Loaded and uploaded read as true
	 * only for the value 1.
	 */
	public synchronized MediaItem getMediaItemWithExtMediaId( String extMediaId )
	{		
		MediaItem mediaItem = null;		
		
		String[] selectionArgs = new String[1];
		selectionArgs[ 0 ] = extMediaId;	
		
		SQLiteDatabase db =	this.getReadableDatabase();
			
		MediaItemCursor cursor = ( MediaItemCursor ) db.rawQueryWithFactory( 
				new MediaItemCursor.MediaItemCursorFactory(), 
				"SELECT * FROM MediaItem WHERE ext_media_id = ?", 
				selectionArgs, null );

		if ( cursor != null )
		{
			if ( cursor.moveToFirst() )
			{
				mediaItem = new MediaItem( this );
				mediaItem._id = cursor.getColId();			
				mediaItem.extBucketId = cursor.getColExtBucket();
				mediaItem.extCreatorId = cursor.getColExtCreatorId();
				mediaItem.loaded = ( cursor.getColLoaded() == 1 );
				mediaItem.uploaded = ( cursor.getColUploaded() == 1 );
				mediaItem.type = cursor.getColType();
				mediaItem.extMediaId = cursor.getColExtMediaId();
				mediaItem.mainUserItemId = cursor.getColMainUserItemId();
				mediaItem.lastGetDate = cursor.getColLastDate();
			}

			cursor.close();
		}
		
		return mediaItem;
	}
	
	/**
	 * Looks up a media row by _id passed as a string and bound as a parameter.
	 */
	public MediaItem getMediaItemWithId( String _id )
	{		
		MediaItem mediaItem = null;		
		
		String[] selectionArgs = new String[1];
		selectionArgs[ 0 ] = _id;	
		
		SQLiteDatabase db =	this.getReadableDatabase();
			
		MediaItemCursor cursor = ( MediaItemCursor ) db.rawQueryWithFactory( 
				new MediaItemCursor.MediaItemCursorFactory(), 
				"SELECT * FROM MediaItem WHERE _id = ?", 
				selectionArgs, null );

		if ( cursor != null )
		{
			if ( cursor.moveToFirst() )
			{
				mediaItem = new MediaItem( this );
				mediaItem._id = cursor.getColId();			
				mediaItem.extBucketId = cursor.getColExtBucket();
				mediaItem.extCreatorId = cursor.getColExtCreatorId();
				mediaItem.loaded = ( cursor.getColLoaded() == 1 );
				mediaItem.uploaded = ( cursor.getColUploaded() == 1 );
				mediaItem.type = cursor.getColType();
				mediaItem.extMediaId = cursor.getColExtMediaId();
				mediaItem.mainUserItemId = cursor.getColMainUserItemId();
				mediaItem.lastGetDate = cursor.getColLastDate();
			}

			cursor.close();
		}
		
		return mediaItem;
	}
	
	/**
	 * Returns media rows with uploaded = 0 for every main user, or null when there are none. Rows
	 * where uploaded is NULL do not satisfy = 0.
	 */
	public MediaItem[] getNotSentMediaItems()
	{
		MediaItem[] mediaItems = null;
		
		SQLiteDatabase db =	this.getReadableDatabase();
			
		MediaItemCursor cursor = ( MediaItemCursor ) db.rawQueryWithFactory( 
				new MediaItemCursor.MediaItemCursorFactory(), 
				"SELECT * FROM MediaItem WHERE uploaded = 0", 
				null, null );

		if ( cursor != null )
		{
			if ( cursor.getCount() == 0 )
				cursor.close();
			else
			{
				mediaItems = new MediaItem[ cursor.getCount() ];
				
				MediaItem mediaItem;
				cursor.moveToFirst();
				for( int i = 0; i < mediaItems.length; i ++ )
				{
					mediaItem = new MediaItem( this );
					mediaItem._id = cursor.getColId();			
					mediaItem.extBucketId = cursor.getColExtBucket();
					mediaItem.extCreatorId = cursor.getColExtCreatorId();
					mediaItem.loaded = ( cursor.getColLoaded() == 1 );
					mediaItem.uploaded = ( cursor.getColUploaded() == 1 );
					mediaItem.type = cursor.getColType();
					mediaItem.extMediaId = cursor.getColExtMediaId();
					mediaItem.mainUserItemId = cursor.getColMainUserItemId();
					mediaItem.lastGetDate = cursor.getColLastDate();
					mediaItems[ i ] = mediaItem;
					
					cursor.moveToNext();
				}
				
				cursor.close();
			}
		}
		
		return mediaItems;
	}
	
	/**
	 * Returns media rows last fetched before the cut-off from
	 * DateHelper.getTimeStampForCacheClear, or null when there are none. SQLite compares the
	 * stored values with the bound text, so the cut-off must use the same format as last_get_date.
	 * Rows with a NULL last_get_date never match.
	 */
	public MediaItem[] getOldMediaDataItems()
	{
		MediaItem[] mediaItems = null;
		
		SQLiteDatabase db =	this.getReadableDatabase();
			
		final String timeStamp = DateHelper.getTimeStampForCacheClear();
		final String[] selectionArgs = new String[]{ timeStamp };
		MediaItemCursor cursor = ( MediaItemCursor ) db.rawQueryWithFactory( 
				new MediaItemCursor.MediaItemCursorFactory(), 
				"SELECT * FROM MediaItem WHERE last_get_date < ?", 
				selectionArgs, null );

		if ( cursor != null )
		{
			if ( cursor.getCount() == 0 )
				cursor.close();
			else
			{
				mediaItems = new MediaItem[ cursor.getCount() ];
				
				MediaItem mediaItem;
				cursor.moveToFirst();
				for( int i = 0; i < mediaItems.length; i ++ )
				{
					mediaItem = new MediaItem( this );
					mediaItem._id = cursor.getColId();			
					mediaItem.extBucketId = cursor.getColExtBucket();
					mediaItem.extCreatorId = cursor.getColExtCreatorId();
					mediaItem.loaded = ( cursor.getColLoaded() == 1 );
					mediaItem.uploaded = ( cursor.getColUploaded() == 1 );
					mediaItem.type = cursor.getColType();
					mediaItem.extMediaId = cursor.getColExtMediaId();
					mediaItem.mainUserItemId = cursor.getColMainUserItemId();
					mediaItem.lastGetDate = cursor.getColLastDate();
					mediaItems[ i ] = mediaItem;
					
					cursor.moveToNext();
				}
				
				cursor.close();
			}
		}
		
		return mediaItems;
	}
	
	/**
	 * Returns an open cursor on a thread's info rows except type 1, already on its first row, for
	 * the caller to close.
	 */
	public MessageInfoCursor getMessageInfoForMessageThreadId( long messageThreadId )
	{
		MessageInfoCursor cursor = null;
		
		String sql;
		
		// Version 1 databases have no date column to order by
		if( DB_CURRENT_VERSION == 1 )
		{
			sql = "SELECT * FROM MessageInfoItem WHERE message_thread_id = ? AND type <> " + Integer.toString( 1 );
		}
		else
		{
			sql = "SELECT * FROM MessageInfoItem WHERE message_thread_id = ? AND type <> " + Integer.toString( 1 ) 
							+ " ORDER BY date";
		}
		
		String[] selectionArgs = new String[1];
		selectionArgs[ 0 ] = Long.toString( messageThreadId );
		
		SQLiteDatabase db =	this.getReadableDatabase();
		
		cursor = ( MessageInfoCursor ) db.rawQueryWithFactory(
				new MessageInfoCursor.MessageInfoCursorFactory(), 
				sql, 
				selectionArgs, null );
		
		if( cursor != null )
			cursor.moveToFirst();
		
		return cursor;
	}
	
	/**
	 * Returns an open cursor on the EventIds rows with the given id, already on its first row; the
	 * caller closes it.
	 */
	public EventIdsCursor getEventIdWithIdValue( String eventId )
	{
		
		EventIdsCursor cursor = null;
		
		String sql = "SELECT * FROM EventIds WHERE event_id = ?";	
		
		String[] selectionArgs = new String[1];
		selectionArgs[ 0 ] = eventId;
		
		SQLiteDatabase db =	this.getReadableDatabase();
		
		cursor = ( EventIdsCursor ) db.rawQueryWithFactory(
				new EventIdsCursor.EventIdsCursorFactory(), 
				sql, 
				selectionArgs, null );
		
		if( cursor != null )
			cursor.moveToFirst();

		return cursor;
	}
	
	/**
	 * Returns the first EventIds row for the id as an EventId, or null when there is none.
	 */
	public EventId getEventIdObjectWithIdValue( String eventId )
	{		
		EventId eventIdObj = null;
		
		String sql = "SELECT * FROM EventIds WHERE event_id = ?";	
		
		String[] selectionArgs = new String[1];
		selectionArgs[ 0 ] = eventId;
		
		SQLiteDatabase db =	this.getReadableDatabase();
		
		EventIdsCursor cursor = ( EventIdsCursor ) db.rawQueryWithFactory(
				new EventIdsCursor.EventIdsCursorFactory(), 
				sql, 
				selectionArgs, null );
		
		if( cursor != null )
		{
			cursor.moveToFirst();
			if( cursor.getCount() == 0 )
			{
				cursor.close();
			}
			else
			{
				eventIdObj = new EventId( this );
				eventIdObj._id = cursor.getColId();
				eventIdObj.state = cursor.getColState();
				eventIdObj.eventId = cursor.getColEventId();
				
				cursor.close();
			}
		}	
		
		return eventIdObj;
	}
	
	/**
	 * Returns the number of EventIds rows with the id, and 0 also when the cursor is null.
	 */
	public int getEventIdWithIdValueCount( String eventId )
	{		
		int i = 0;
		
		String sql = "SELECT * FROM EventIds WHERE event_id = ?";	
		
		String[] selectionArgs = new String[1];
		selectionArgs[ 0 ] = eventId;
		
		SQLiteDatabase db =	this.getReadableDatabase();
		
		EventIdsCursor cursor = ( EventIdsCursor ) db.rawQueryWithFactory(
				new EventIdsCursor.EventIdsCursorFactory(), 
				sql, 
				selectionArgs, null );
		
		if( cursor != null )
		{
			i = cursor.getCount();
			cursor.close();
		}	
		
		return i;
	}
	
	/**
	 * Returns all events with the state, as an array that is empty when none match. The int state
	 * is formatted through Long.toString, which gives the same digits.
	 */
	public EventId[] getEventIdWithState( int state )
	{
		EventId[] events = null;
		
		String sql = "SELECT * FROM EventIds WHERE state = ?";	
		
		String[] selectionArgs = new String[1];
		selectionArgs[ 0 ] = Long.toString( state );
		
		SQLiteDatabase db =	this.getReadableDatabase();
		
		EventIdsCursor cursor = ( EventIdsCursor ) db.rawQueryWithFactory(
				new EventIdsCursor.EventIdsCursorFactory(), 
				sql, 
				selectionArgs, null );
		
		if( cursor != null )
		{
			cursor.moveToFirst();
			int size = cursor.getCount();
			
			events = new EventId[ cursor.getCount() ];
			for( int i = 0; i < size; i ++ )
			{
				EventId eventId = new EventId( this );
				eventId._id = cursor.getColId();
				eventId.eventId = cursor.getColEventId();
				eventId.state = cursor.getColState();
				
				events[ i ] = eventId;
				
				cursor.moveToNext();
			}
			
			cursor.close();
		}
		
		return events;
	}
	
	/**
	 * Turns the cursor from getMessageInfoForMessageThreadId into items; the argument is used as a
	 * thread id. The cursor arrives on its first row, so each pass reads and then advances.
	 * Returns null when the thread has no info rows other than type 1.
	 */
	public MessageInfoItem[] getMessageInfoItemsForMessageThreadId( long messageInfoId )
	{
		MessageInfoItem[] infoItems = null;
		
		MessageInfoCursor infoCursor = getMessageInfoForMessageThreadId( messageInfoId );		
		
		if( infoCursor != null )
		{
			int size = infoCursor.getCount();
			
			if( size > 0 )
			{		
				infoItems = new MessageInfoItem[ size ];
			
				MessageInfoItem infoItem;
				for( int i = 0; i < size; i ++ )
				{
					infoItem = new MessageInfoItem( this ); 
					infoItem._id = infoCursor.getColId();
					infoItem.type = infoCursor.getColType();
					infoItem.messageThreadId = infoCursor.getColMessageThreadId();
					infoItem.messageItemId = infoCursor.getColMessageItemId();
					infoItem.state = infoCursor.getColState();
					infoItem.userItemId = infoCursor.getColUserItemId();
					
					// The date column is read only above version 1, the version whose batch adds
					// it.
					if( DB_CURRENT_VERSION > 1 )
					{
						infoItem.date = infoCursor.getColDate();
					}
					
					infoItems[ i ] = infoItem;
					
					infoCursor.moveToNext();
				}
			}
			
			infoCursor.close();
		}	
		
		return infoItems;
	}
	
	/**
	 * Variant for onUpgrade. It queries through the given db and reads date without a version
	 * check; onUpgrade calls it only after its ALTER batch has committed.
	 */
	public MessageInfoItem getMessageInfoForMessageItemId( long messageItemId, SQLiteDatabase db )
	{
		MessageInfoItem info = null;
		
		String[] selectionArgs = new String[1];
		selectionArgs[ 0 ] = Long.toString( messageItemId );
		
		MessageInfoCursor cursor = ( MessageInfoCursor ) db.rawQueryWithFactory(
				new MessageInfoCursor.MessageInfoCursorFactory(), 
				"SELECT * FROM MessageInfoItem WHERE message_item_id = ?", 
				selectionArgs, null );
		
		if( cursor != null )
		{
			if( cursor.moveToFirst() )
			{
				info = new MessageInfoItem( this );
				info.messageItemId = cursor.getColMessageItemId();
				info._id = cursor.getColId();
				info.messageThreadId = cursor.getColMessageThreadId();
				info.userItemId = cursor.getColUserItemId();
				info.state = cursor.getColState();
				info.type = cursor.getColType();
				info.date = cursor.getColDate();
 			}
			
			cursor.close();
		}
		
		return info;
	}	
	
	/**
	 * Returns one entry per type 3 info row of the thread, newest first, holding that row's user
	 * avatar from getAvatarItemForUserId. Entries are null for users without an avatar row, and a
	 * user with several such rows appears more than once. The array is empty when no rows match.
	 */
	public AvatarItem[] getLastUserItemAvatarInMessageThread( long messageThreadId )
	{
		AvatarItem[] avatarItems = null;
		
		String[] selectionArgs = new String[1];
		selectionArgs[ 0 ] = Long.toString( messageThreadId );
		
		SQLiteDatabase db =	this.getReadableDatabase();
		
		MessageInfoCursor cursor = ( MessageInfoCursor ) db.rawQueryWithFactory( 
				new MessageInfoCursor.MessageInfoCursorFactory(), 
				"SELECT * FROM MessageInfoItem WHERE message_thread_id = ? AND type = 3 ORDER BY date DESC", 
				selectionArgs, null );
		
		if( cursor != null )
		{
			int size = cursor.getCount();
			avatarItems = new AvatarItem[ size ];
			cursor.moveToFirst();
			for( int i = 0; i < size; i ++ )
			{
				AvatarItem avatarItem = getAvatarItemForUserId( cursor.getColUserItemId() );
				avatarItems[ i ] = avatarItem;
				
				cursor.moveToNext();
			}
			
			cursor.close();
		}
		
		return avatarItems;
	}
	
	/**
	 * Returns the info row of one message through the helper's own database. The date is read only
	 * above version 1, so on a version-1 schema it keeps the MessageInfoItem default.
	 */
	public MessageInfoItem getMessageInfoForMessageItemId( long messageItemId )
	{
		MessageInfoItem info = null;
		
		String[] selectionArgs = new String[1];
		selectionArgs[ 0 ] = Long.toString( messageItemId );
		
		SQLiteDatabase db =	this.getReadableDatabase();
		
		MessageInfoCursor cursor = ( MessageInfoCursor ) db.rawQueryWithFactory( 
				new MessageInfoCursor.MessageInfoCursorFactory(), 
				"SELECT * FROM MessageInfoItem WHERE message_item_id = ?", 
				selectionArgs, null );
		
		if( cursor != null )
		{
			if( cursor.moveToFirst() )
			{
				info = new MessageInfoItem( this );
				info.messageItemId = cursor.getColMessageItemId();
				info._id = cursor.getColId();
				info.messageThreadId = cursor.getColMessageThreadId();
				info.userItemId = cursor.getColUserItemId();
				info.state = cursor.getColState();
				info.type = cursor.getColType();
				
				if( DB_CURRENT_VERSION > 1 )
				{
					info.date = cursor.getColDate();
				}
 			}
			
			cursor.close();
		}
		
		return info;
	}
	
	/**
	 * Returns the type 1 info row for one user in one thread, or null. Only the first match is
	 * read if there are several.
	 */
	public MessageInfoItem getMessageInfoTypingForThreadAndUserId( long messageThreadId, long userItemId )
	{
		MessageInfoItem info = null;
		
		String[] selectionArgs = new String[2];
		selectionArgs[ 0 ] = Long.toString( messageThreadId );
		selectionArgs[ 1 ] = Long.toString( userItemId );
		
		SQLiteDatabase db =	this.getReadableDatabase();
		
		MessageInfoCursor cursor = ( MessageInfoCursor ) db.rawQueryWithFactory( 
				new MessageInfoCursor.MessageInfoCursorFactory(), 
					"SELECT * FROM MessageInfoItem WHERE message_thread_id = ? AND user_item_id = ? AND type = 1", 
					selectionArgs, null );
		
		if( cursor != null )
		{
			if( cursor.moveToFirst() )
			{
				info = new MessageInfoItem( this );
				info.messageItemId = cursor.getColMessageItemId();
				info._id = cursor.getColId();
				info.messageThreadId = cursor.getColMessageThreadId();
				info.userItemId = cursor.getColUserItemId();
				info.state = cursor.getColState();
				info.type = cursor.getColType();
				
				if( DB_CURRENT_VERSION > 1 )
				{
					info.date = cursor.getColDate();
				}
 			}
			
			cursor.close();
		}
		
		return info;
	}
	
	/**
	 * Returns the info rows in the thread with state 2 whose message is incoming. Each candidate
	 * loads its whole message, containers and properties included, just to read incoming. Returns
	 * null when no row has state 2, and an empty list when rows exist but none is incoming.
	 */
	public ArrayList< MessageInfoItem > getIncomingNotReadMessageInfos( long messageThreadId )
	{
		ArrayList< MessageInfoItem > infoItems = null;
		
		String[] selectionArgs = new String[2];
		selectionArgs[ 0 ] = Long.toString( messageThreadId );
		selectionArgs[ 1 ] = Integer.toString( 2 );
		
		SQLiteDatabase db =	this.getReadableDatabase();
		
		MessageInfoCursor cursor = ( MessageInfoCursor ) db.rawQueryWithFactory( 
				new MessageInfoCursor.MessageInfoCursorFactory(), 
				"SELECT * FROM MessageInfoItem WHERE message_thread_id = ? AND state = ?", 
				selectionArgs, null );
		
		if( cursor != null && cursor.getCount() != 0 )
		{	    
			MessageInfoItem infoItem;
			cursor.moveToFirst();
			int size = cursor.getCount();
			infoItems = new ArrayList< MessageInfoItem >();
			
			for( int i = 0; i < size; i ++ )
			{
				infoItem = new MessageInfoItem( this );
				infoItem.messageItemId = cursor.getColMessageItemId();
				infoItem._id = cursor.getColId();
				infoItem.messageThreadId = cursor.getColMessageThreadId();
				infoItem.userItemId = cursor.getColUserItemId();
				infoItem.state = cursor.getColState();
				infoItem.type = cursor.getColType();
				
				if( DB_CURRENT_VERSION > 1 )
				{
					infoItem.date = cursor.getColDate();
				}
			
			
				MessageItem item = getMessageItemWithId( infoItem.messageItemId );
					
				if( item != null && item.incoming )
					infoItems.add( infoItem );
				
				cursor.moveToNext();
			}
			
			cursor.close();
		}
		else
		{
			if( cursor != null )
				cursor.close();
		}
		
		return infoItems;
	}
	
	/**
	 * Returns all info rows with the state across every thread, type 1 excluded, ordered by date
	 * above version 1. Returns null when none match.
	 */
	public synchronized ArrayList< MessageInfoItem > getMessageInfoWithState( int state )
	{
		ArrayList< MessageInfoItem > infoItems = null;
		
		String sql;
		
		if( DB_CURRENT_VERSION > 1 )
		{
			sql = "SELECT * FROM MessageInfoItem WHERE state = ? AND type != 1 ORDER BY date";
		}
		else
		{
			sql = "SELECT * FROM MessageInfoItem WHERE state = ? AND type != 1";
		}
		
		String[] selectionArgs = new String[1];
		selectionArgs[ 0 ] = Integer.toString( state );
		
		SQLiteDatabase db =	this.getReadableDatabase();
		
		MessageInfoCursor cursor = ( MessageInfoCursor ) db.rawQueryWithFactory( 
				new MessageInfoCursor.MessageInfoCursorFactory(), 
				sql, 
				selectionArgs, null );
		
		if( cursor != null && cursor.getCount() != 0 )
		{	    
			MessageInfoItem infoItem;
			cursor.moveToFirst();
			int size = cursor.getCount();
			infoItems = new ArrayList< MessageInfoItem >();
			
			for( int i = 0; i < size; i ++ )
			{
				infoItem = new MessageInfoItem( this );
				infoItem.messageItemId = cursor.getColMessageItemId();
				infoItem._id = cursor.getColId();
				infoItem.messageThreadId = cursor.getColMessageThreadId();
				infoItem.userItemId = cursor.getColUserItemId();
				infoItem.state = cursor.getColState();
				infoItem.type = cursor.getColType();
				
				if( DB_CURRENT_VERSION > 1 )
				{
					infoItem.date = cursor.getColDate();
				}
			
				
					infoItems.add( infoItem );
				
				cursor.moveToNext();
			}
			
			cursor.close();
		}
		else
		{
			if( cursor != null )
				cursor.close();
		}
		
		return infoItems;
	}
	
	/**
	 * Returns the info rows with the state in one thread, type 1 excluded, kept only when their
	 * message is incoming. Returns null when the query is empty and possibly an empty list
	 * otherwise. It calls the synchronized getMessageItemWithId on the same monitor it already
	 * holds.
	 */
	public synchronized ArrayList< MessageInfoItem > getMessageInfoWithStateForMessageThreadId( int state, long id )
	{
		ArrayList< MessageInfoItem > infoItems = null;
		
		String[] selectionArgs = new String[2];
		selectionArgs[ 0 ] = Integer.toString( state );
		selectionArgs[ 1 ] = Long.toString( id );
		
		SQLiteDatabase db =	this.getReadableDatabase();
		
		MessageInfoCursor cursor = ( MessageInfoCursor ) db.rawQueryWithFactory( 
				new MessageInfoCursor.MessageInfoCursorFactory(), 
				"SELECT * FROM MessageInfoItem WHERE state = ? AND type != 1 AND message_thread_id = ?", 
				selectionArgs, null );
		
		if( cursor != null && cursor.getCount() != 0 )
		{	    
			MessageInfoItem infoItem;
			cursor.moveToFirst();
			int size = cursor.getCount();
			infoItems = new ArrayList< MessageInfoItem >();
			
			for( int i = 0; i < size; i ++ )
			{
				infoItem = new MessageInfoItem( this );
				infoItem.messageItemId = cursor.getColMessageItemId();
				infoItem._id = cursor.getColId();
				infoItem.messageThreadId = cursor.getColMessageThreadId();
				infoItem.userItemId = cursor.getColUserItemId();
				infoItem.state = cursor.getColState();
				infoItem.type = cursor.getColType();
				
				if( DB_CURRENT_VERSION > 1 )
				{
					infoItem.date = cursor.getColDate();
				}
			
				
				MessageItem item = getMessageItemWithId( infoItem.messageItemId );
					
				if( item != null && item.incoming )
					infoItems.add( infoItem );
				
				cursor.moveToNext();
			}
			
			cursor.close();
		}
		else
		{
			if( cursor != null )
				cursor.close();
		}
		
		return infoItems;
	}
	
	/**
	 * Loads one thread by _id, or returns null. ext_avatar_id is not copied into the item.
	 */
	public MessageThreadItem getMessageThreadItemWithId( long messageThreadId )
	{
		MessageThreadItem messageThreadItem = null;
		String sql = "SELECT * FROM MessageThreadItem WHERE _id = ?";
		String[] selectionArgs = new String[1];
		selectionArgs[ 0 ] = Long.toString( messageThreadId );
		
		SQLiteDatabase db = this.getReadableDatabase();
		MessageThreadCursor cursor = ( MessageThreadCursor ) db.rawQueryWithFactory( 
				new MessageThreadCursor.MessageThreadCursorFactory(), sql, 
				selectionArgs, null );

		if ( cursor != null )
		{
			if ( cursor.moveToFirst() )
			{
				messageThreadItem = new MessageThreadItem( this );
				messageThreadItem._id = cursor.getColId();
				messageThreadItem.lastMessageDate = cursor.getColLastMessageDate();
				messageThreadItem.lastMessageText = cursor.getColLastMessageText();
				messageThreadItem.mainUserId = cursor.getColMainUserId();
				messageThreadItem.name = cursor.getColName();
				messageThreadItem.renamed = ( cursor.getColRenamed() == 1 );
				messageThreadItem.sendLocation = ( cursor.getColSendLocation() == 1 );
				messageThreadItem.extMessageThreadId = cursor.getColExtMessagetThreadId();
				messageThreadItem.state = cursor.getColState();
				messageThreadItem.messageCount = cursor.getColMessageCount();
				cursor.close();
			}		
			else
			{
				cursor.close();
			}
		}			

		return messageThreadItem;
	}
	
	/**
	 * Returns the user's threads that have exactly one resolvable member, as counted by
	 * getUserItemsWithThreadId. Each relation costs a thread query plus one query per member of
	 * that thread. The list is empty when nothing qualifies.
	 */
	public ArrayList< MessageThreadItem > getPersonalMessageThreadListForUserWithId( long id )
	{
		ArrayList< MessageThreadItem > messageThreads = null;		
		String[] selectionArgs = new String[ 1 ];
		selectionArgs[ 0 ] = Long.toString( id );
		
		SQLiteDatabase db =	this.getReadableDatabase();
		
		UserThreadRelsCursor cursor = ( UserThreadRelsCursor ) db.rawQueryWithFactory( 
				new UserThreadRelsCursor.UserThreadRelsCursorFactory(), 				
				"SELECT * FROM UserThreadRels WHERE user_item_id = ?",
				selectionArgs, null );
		if ( cursor == null )
			return null;
		
		cursor.moveToFirst(); 
		messageThreads = new ArrayList< MessageThreadItem >();
		
		while( !cursor.isAfterLast() )
		{
			long messageItemId = cursor.getColMessageThreadItemId();
			MessageThreadItem messageThreadItem = getMessageThreadItemWithId( messageItemId );
			
			if ( messageThreadItem != null )
			{
				List< UserItem > users = getUserItemsWithThreadId( messageThreadItem._id ); 
				// A size of one means one member row was found. A thread whose other members' rows
				// are missing also passes.
				if( users != null && users.size() == 1 )
					messageThreads.add( messageThreadItem );
			}
			
			cursor.moveToNext();
		}

		cursor.close();
			
		return messageThreads;
	}
	
	/**
	 * Returns the first one-member thread of the user with messageCount 0, or null. The cursor is
	 * closed before the early return as well as at the end.
	 */
	public MessageThreadItem getPersonalMessageThreadForUserWithId( long id )
	{
		MessageThreadItem messageThreadItem = null;
		
		String[] selectionArgs = new String[ 1 ];
		selectionArgs[ 0 ] = Long.toString( id );
		
		SQLiteDatabase db =	this.getReadableDatabase();
		
		UserThreadRelsCursor cursor = ( UserThreadRelsCursor ) db.rawQueryWithFactory( 
				new UserThreadRelsCursor.UserThreadRelsCursorFactory(), 				
				"SELECT * FROM UserThreadRels WHERE user_item_id = ?",
				selectionArgs, null );
		if ( cursor == null )
			return null;
		
		cursor.moveToFirst(); 
		
		while( !cursor.isAfterLast() )
		{
			long messageItemId = cursor.getColMessageThreadItemId();
			messageThreadItem = getMessageThreadItemWithId( messageItemId );
			
			if ( messageThreadItem != null )
			{
				List< UserItem > users = getUserItemsWithThreadId( messageThreadItem._id ); 
				if( users != null && users.size() == 1 )
					if( messageThreadItem.messageCount == 0 )
					{
						cursor.close();
						return messageThreadItem;
					}
			}
			
			cursor.moveToNext();
		}

		cursor.close();
		
		return null;
	}
	
	/**
	 * Returns an unpositioned cursor over every MessageItem row of the given db; the caller moves
	 * and closes it. Taking db as a parameter lets onUpgrade use it on the database being
	 * upgraded.
	 */
	public synchronized MessageItemCursor getMessageItemCursor( SQLiteDatabase db )
	{
		MessageItemCursor cursor = null;

		String sql = "SELECT * FROM MessageItem";

		cursor = ( MessageItemCursor ) db.rawQueryWithFactory( 
				new MessageItemCursor.MessageCursorFactory(), 
				sql,
				null, null );

		return cursor;
	}
	
	/**
	 * Returns a cursor over the 25 newest news rows. Turning off showAvatarNews removes type 3,
	 * and turning off showStatusNews removes type 4; for example (true, false) selects the type !=
	 * 4 query. The last branch is reached only with both flags false, so sql always gets a value.
	 */
	public NewsItemCursor getNewsCursor( boolean showAvatarNews, boolean showStatusNews )
	{
		NewsItemCursor cursor = null;
		
		String sql = null;
		
		if( showAvatarNews && showStatusNews )
		{
			sql = "SELECT * FROM NewsItem ORDER BY date DESC LIMIT 25";
		}
		else
		if( showAvatarNews && !showStatusNews )
		{
			sql = "SELECT * FROM NewsItem WHERE type != 4 ORDER BY date DESC LIMIT 25";
		}
		else
		if( !showAvatarNews && showStatusNews )
		{
			sql = "SELECT * FROM NewsItem WHERE type != 3 ORDER BY date DESC LIMIT 25";
		}
		else
		{
			if( !showAvatarNews && !showStatusNews )
			sql = "SELECT * FROM NewsItem WHERE type != 3 AND type != 4 ORDER BY date DESC LIMIT 25"; 
		}
		
		SQLiteDatabase db = this.getReadableDatabase();
		cursor = ( NewsItemCursor ) db.rawQueryWithFactory( 
				new NewsItemCursor.NewsCursorFactory(), 
				sql,
				null, null );
		
		if( cursor != null )
		{
			cursor.moveToFirst();
		}

		return cursor;
	}
	
	/**
	 * Loads one news row as a NewsItem. by, alink and footer come back null below version 3
	 * through the cursor getters.
	 */
	public NewsItem getNewsItemWithId( long newsId )
	{
		NewsItem item = null;
		
		String sql = "SELECT * FROM NewsItem WHERE _id = ?";	
		
		SQLiteDatabase db =	this.getReadableDatabase();
		
		String[] selectionArgs = new String[1];
		selectionArgs[ 0 ] = Long.toString( newsId );
		
		NewsItemCursor cursor = ( NewsItemCursor ) db.rawQueryWithFactory( 
				new NewsItemCursor.NewsCursorFactory(), sql, 
				selectionArgs, null );
		
		if ( cursor != null )
		{
			if ( cursor.moveToFirst() )
			{
				item = new NewsItem( this );
				item._id = cursor.getColId();
				item.content = cursor.getColContent();
				item.text = cursor.getColText();
				item.unread = ( cursor.getColUnread() == 1 );
				item.date = cursor.getColDate();
				item.title = cursor.getColTitle();
				item.type = cursor.getColType();
				item.alink = cursor.getColAlink();
				item.by = cursor.getColBy();
				item.footer = cursor.getColFooterVal();
			}
			
			cursor.close();
		}
		
		return item;
	}
	
	/**
	 * Main user cache shared by every caller of this helper; null means not loaded.
	 * setMainUserItemChanged clears it so the next getCurrentMainUser call reloads it. The field
	 * is public, so other code can also read or replace it directly.
	 */
	public MainUserItem mainUserItem;
	
	public synchronized void setMainUserItemChanged()
	{
		mainUserItem = null;
	}
	
	/**
	 * Returns the cached main user, or loads the first MainUserItem row with a nonzero state and
	 * caches it. When no such row exists, null is cached, which counts as not loaded, so every
	 * later call queries again until a row appears. Synchronization makes concurrent callers wait
	 * for one load.
	 */
	public synchronized MainUserItem getCurrentMainUser()
	{
		MainUserItem mainUser;
		
		if( mainUserItem != null )
			mainUser = mainUserItem;
		else
		{
			mainUser = null;
			MainUserItemCursor cursor = null;
			
			try
			{	
				// state != 0 picks the main user; with several such rows the first one returned
				// wins.
				String sql = "SELECT * FROM MainUserItem WHERE state != 0";
				SQLiteDatabase db = this.getReadableDatabase();
				cursor = ( MainUserItemCursor ) db.rawQueryWithFactory( 
						new MainUserItemCursor.MainUserCursorFactory(), sql,
						null, null );
				
				// The finally block still runs on this early return and stores null in the cache.
				if ( cursor == null )
					return null;
				
				if ( cursor.moveToFirst() )		
				{			
					mainUser = new MainUserItem( this );
					
					mainUser._id = cursor.getColId();
					mainUser.state = cursor.getColState();
					mainUser.email = cursor.getColEmail();
					
					mainUser.firstName = cursor.getColFirstName();
					mainUser.lastName = cursor.getColLastName();
					mainUser.zipCode = cursor.getColZipCode();
					
					mainUser.extLastUpdateId = cursor.getColLastUpdateId();
					mainUser.outgoingColor = cursor.getColOutgoingColor();
					mainUser.extUserId = cursor.getColExtUserId();
					
					// use_fb_avatar is read only above version 6; below version 7 the cursor
					// getter also returns 0.
					if( DB_CURRENT_VERSION > 6 )
						mainUser.useFbAvatar = ( cursor.getColUseFbAvatar() == 1 );
				}
			}
			catch( Exception e )
			{
				// A user read only in part is still returned and cached
				Logger.error( this, "" );
			}
			finally
			{	
				mainUserItem = mainUser;
				
				if( cursor != null )
					cursor.close();
			}
		}
		
		return mainUser;
	}
	
	/**
	 * Returns the text of the first status marked current, or null when none is.
	 */
	public String getCurrentStatusText()
	{
		MainUserStatusItem status = getCurrentStatus();
		
		return status == null ? null : status.text;
	}
	
	/**
	 * Finds the first status row with exactly this text, across all main users. The item is marked
	 * current without reading the current column; getNotPredefinedStatus and getCurrentStatus do
	 * the same.
	 */
	public MainUserStatusItem getStatusWithName( String newStatus )
	{
		MainUserStatusItem mainUserStatus = null;
				
		String sql = "SELECT * FROM MainUserStatusItem WHERE text = ?";
		SQLiteDatabase db = this.getReadableDatabase();
		
		String[] selectionArgs = new String[1];
		selectionArgs[ 0 ] = newStatus;
		MainUserStatusItemCursor cursor = ( MainUserStatusItemCursor ) db.rawQueryWithFactory( 
				new MainUserStatusItemCursor.MainUserStatusItemCursorFactory(), 
				sql, 
				selectionArgs, null );
		
		if ( cursor == null )
			return null;
		
		if ( cursor.moveToFirst() )		
		{
			mainUserStatus = new MainUserStatusItem( this );
			mainUserStatus._id = cursor.getColId();
			mainUserStatus.current = true;
			mainUserStatus.predefined = ( cursor.getColPredefined() == 1 );
			mainUserStatus.text = cursor.getColText();
			mainUserStatus.mainUserId = cursor.getColMainUserId();
		}
			
		cursor.close();		
		
		return mainUserStatus;
	}
	
	/**
	 * Returns the first status row with predefined = 0, not limited to the current main user.
	 */
	public MainUserStatusItem getNotPredefinedStatus()
	{
		MainUserStatusItem mainUserStatus = null;
		
		String sql = "SELECT * FROM MainUserStatusItem WHERE predefined = 0";
		SQLiteDatabase db = this.getReadableDatabase();
		MainUserStatusItemCursor cursor = ( MainUserStatusItemCursor ) db.rawQueryWithFactory( 
				new MainUserStatusItemCursor.MainUserStatusItemCursorFactory(), 
				sql, 
				null, null );
		
		if ( cursor == null )
			return null;
		
		if ( cursor.moveToFirst() )		
		{
			mainUserStatus = new MainUserStatusItem( this );
			mainUserStatus._id = cursor.getColId();
			mainUserStatus.current = true;
			mainUserStatus.predefined = ( cursor.getColPredefined() == 1 );
			mainUserStatus.text = cursor.getColText();
			mainUserStatus.mainUserId = cursor.getColMainUserId();
		}
			
		cursor.close();		
		
		return mainUserStatus;
	}
	
	/**
	 * Returns the first status row with current = 1, not limited to the current main user. If
	 * several rows are marked, query order decides which one is returned.
	 */
	public MainUserStatusItem getCurrentStatus()
	{
		MainUserStatusItem mainUserStatus = null;
		
		String sql = "SELECT * FROM MainUserStatusItem WHERE current = 1";
		SQLiteDatabase db = this.getReadableDatabase();
		MainUserStatusItemCursor cursor = ( MainUserStatusItemCursor ) db.rawQueryWithFactory( 
				new MainUserStatusItemCursor.MainUserStatusItemCursorFactory(), 
				sql, 
				null, null );
		
		if ( cursor == null )
			return null;
		
		if ( cursor.moveToFirst() )		
		{
			mainUserStatus = new MainUserStatusItem( this );
			mainUserStatus._id = cursor.getColId();
			mainUserStatus.current = true;
			mainUserStatus.predefined = ( cursor.getColPredefined() == 1 );
			mainUserStatus.text = cursor.getColText();
			mainUserStatus.mainUserId = cursor.getColMainUserId();
		}
			
		cursor.close();		
		
		return mainUserStatus;
	}
	
	/**
	 * Returns the predefined statuses of the current main user, current ones first. The array is
	 * empty when there are none; current and predefined read as true for any nonzero value.
	 */
	public MainUserStatusItem[] getAllMainUserStatuses()
	{
		MainUserStatusItem[] mainUserStatuses = null;		
		
		MainUserItem mainUser = getCurrentMainUser();
				
		String sql = "SELECT * FROM MainUserStatusItem WHERE main_user_id = ? AND predefined = 1 ORDER BY current DESC";
		SQLiteDatabase db = this.getReadableDatabase();
		
		String[] selectionArgs = new String[1];
		selectionArgs[ 0 ] = Long.toString( mainUser._id );
		MainUserStatusItemCursor cursor = ( MainUserStatusItemCursor ) db.rawQueryWithFactory( 
				new MainUserStatusItemCursor.MainUserStatusItemCursorFactory(), 
				sql, 
				selectionArgs, null );
		
		if ( cursor != null )
		{
			mainUserStatuses = new MainUserStatusItem[ cursor.getCount() ];
			
			int i = 0;
			
			while ( cursor.moveToNext() )
			{	
				MainUserStatusItem mainUserStatusItem = new MainUserStatusItem( this );
				
				mainUserStatusItem._id = cursor.getColId();			
				mainUserStatusItem.current = ( cursor.getColCurrent() != 0 );
				mainUserStatusItem.predefined = ( cursor.getColPredefined() != 0 );
				mainUserStatusItem.text = cursor.getColText();
				mainUserStatusItem.mainUserId = cursor.getColMainUserId();
									
				mainUserStatuses[ i++ ] = mainUserStatusItem;			
			}
			
			cursor.close();
		}
		
		return mainUserStatuses;
	}
	
	/**
	 * Clears the current flag on every status of the current main user; ContentValues stores the
	 * false as 0. Does nothing when there is no main user.
	 */
	public void clearAllMainUserStatusItems()
	{
		MainUserItem mainUser = getCurrentMainUser();
		
		if( mainUser != null )
		{
			SQLiteDatabase db = this.getReadableDatabase();
			
			String[] selectionArgs = new String[1];
			selectionArgs[ 0 ] = Long.toString( mainUser._id );
			
			ContentValues map = new ContentValues();
		    map.put( "current", false );
		    
		    db.update( "MainUserStatusItem", map, "main_user_id = ?", selectionArgs );
		}
	}
	
	/**
	 * Returns the registration row of the current main user, or null when there is none. A main
	 * user must exist, since its _id is read without a check.
	 */
	public MainUserRegistrationInfoItem getCurrentRegistrationInfo()
	{
		MainUserRegistrationInfoItem item = null;
		MainUserRegistrationInfoItem infoItem = null;
		
		long mainUserId = getCurrentMainUser()._id;
		
		String sql = "SELECT * FROM MainUserRegistrationInfoItem WHERE main_user_id = ?";
		String[] selectionArgs = new String[1];
		selectionArgs[ 0 ] = Long.toString( mainUserId );
		
		SQLiteDatabase db = this.getReadableDatabase();
		MainUserRegistrationInfoCursor cursor = ( MainUserRegistrationInfoCursor ) db.rawQueryWithFactory(
				new MainUserRegistrationInfoCursor.MainUserRegistrationInfoCursorFactory(), 
				sql, 
				selectionArgs, null );
		
		if( cursor != null )
		{
			if( cursor.moveToFirst() )
			{
				infoItem = new MainUserRegistrationInfoItem( this );
				infoItem._id = cursor.getColId();
				infoItem.phoneNumber = cursor.getColPhoneNumber();
				infoItem.countryCode = cursor.getColCountryCode();
				infoItem.phoneCode = cursor.getColPhoneCode();
				infoItem.mainUserId = cursor.getColMainUserId();
			}
			
			cursor.close();
			
			item = infoItem;
		}
		
		return item;
	}
	
	/**
	 * Returns an open cursor over the current main user's contacts, on the first row, for the
	 * caller to close. Unlike getVisibleUsersCursor it sorts names with the default case-sensitive
	 * collation.
	 */
	public Cursor getUsersCursor()
	{
		long mainUserId = getCurrentMainUser()._id;
				
		String sql = "SELECT * FROM UserItem WHERE main_user_id = ? " +
				"ORDER BY index_letter, last_name, first_name ASC";
		
		String[] selectionArgs = new String[1];
		selectionArgs[ 0 ] = Long.toString( mainUserId );
		
		SQLiteDatabase db = this.getReadableDatabase();
		
		UserItemCursor cursor = ( UserItemCursor ) db.rawQueryWithFactory(
				new UserItemCursor.UserCursorFactory(), sql,
				selectionArgs, null );
		
		cursor.moveToFirst();
		
		return cursor;
	}
	
	/**
	 * Returns the visible contacts, with names sorted under NOCASE so that "adams" and "Adams"
	 * sort together.
	 */
	public Cursor getVisibleUsersCursor()
	{
		long mainUserId = getCurrentMainUser()._id;
		
		String sql = "SELECT * FROM UserItem WHERE main_user_id = ? AND visible = 1 " +
				"ORDER BY index_letter, last_name COLLATE NOCASE, first_name COLLATE NOCASE";
		
		String[] selectionArgs = new String[1];
		selectionArgs[ 0 ] =  Long.toString( mainUserId );
		
		SQLiteDatabase db = this.getReadableDatabase();
		
		UserItemCursor cursor = ( UserItemCursor ) db.rawQueryWithFactory(
				new UserItemCursor.UserCursorFactory(), sql,
				selectionArgs, null );
		
		cursor.moveToFirst();
		
		return cursor;
	}

	/**
	 * Returns one row per index_letter of the main user's contacts. The cursor holds only
	 * index_letter and _id, so the other UserItemCursor getters cannot be used on it. For a bare
	 * column in a GROUP BY, SQLite takes the value from one row of the group, so _id names some
	 * contact under that letter, not a particular one.
	 */
	public Cursor getUserItemsCursorGroupedByIndexLetter()
	{
		MainUserItem mainUser = getCurrentMainUser();
		
		String sql = "SELECT index_letter, _id FROM UserItem WHERE main_user_id = ? GROUP BY index_letter";
		
		SQLiteDatabase db =	this.getReadableDatabase();
			
		String[] selectionArgs = new String[1];
		selectionArgs[ 0 ] = Long.toString( mainUser._id );
		
		UserItemCursor cursor = ( UserItemCursor ) db.rawQueryWithFactory( 
				new UserItemCursor.UserCursorFactory(), sql, 
				selectionArgs, null );
		
		cursor.moveToFirst();
		
		return cursor;
	}
	
	/**
	 * Returns the main user's contacts under one index letter, on the first row, sorted without
	 * regard to ASCII case.
	 */
	public Cursor getUsersCursorWithIndexLetter( String indexLetter )
	{
		MainUserItem mainUser = getCurrentMainUser();
		SQLiteDatabase db =	this.getReadableDatabase();
		
		UserItemCursor cursor = ( UserItemCursor ) db.rawQueryWithFactory( 
				new UserItemCursor.UserCursorFactory(),			
				"SELECT * FROM UserItem WHERE main_user_id = ? AND index_letter = ? " +
				" ORDER BY index_letter, last_name COLLATE NOCASE, first_name COLLATE NOCASE",
				new String[]{ String.valueOf( mainUser._id ), indexLetter }, null );
		
		cursor.moveToFirst();
		
		return cursor;
	}
	
	/**
	 * Substring search on either name across all users, regardless of main user or visibility;
	 * "an" matches both "Anna" and "Bryan".
	 */
	public UserItemCursor getUserItemsWithLike( String like )
	{			
		String sql = "SELECT * FROM UserItem WHERE last_name LIKE ? COLLATE NOCASE OR first_name LIKE ? COLLATE NOCASE " +
				"ORDER BY index_letter, last_name COLLATE NOCASE, first_name COLLATE NOCASE";
		
		String[] selectionArgs = new String[]{ "%" + like + "%", "%" + like + "%" };
		
		SQLiteDatabase db =	this.getReadableDatabase();
		
		UserItemCursor cursor = ( UserItemCursor ) db.rawQueryWithFactory( 
				new UserItemCursor.UserCursorFactory(), 
				sql,
				selectionArgs, null );
		
		cursor.moveToFirst();
		
		return cursor;
	}
	
	/**
	 * Same search limited to visible users. The parentheses make visible = 1 apply to both LIKE
	 * tests.
	 */
	public UserItemCursor getVisibleUserItemsWithLike( String like )
	{	
		String sql = "SELECT * FROM UserItem WHERE visible = 1 AND ( last_name LIKE ? COLLATE NOCASE OR first_name LIKE ? COLLATE NOCASE) " +
				"ORDER BY index_letter, last_name COLLATE NOCASE, first_name COLLATE NOCASE";
		
		String[] selectionArgs = new String[]{ "%" + like + "%", "%" + like + "%" };
		
		SQLiteDatabase db =	this.getReadableDatabase();
		
		UserItemCursor cursor = ( UserItemCursor ) db.rawQueryWithFactory( 
				new UserItemCursor.UserCursorFactory(), 
				sql,
				selectionArgs, null );
		
		cursor.moveToFirst();
		
		return cursor;
	}
	
	/**
	 * Returns identifiers that contain the given text anywhere; "123" matches "0123456".
	 * getCurrentMainUser is called only for its caching effect, and the query is not limited to
	 * the main user. The array is sized from getCount and is empty when nothing matches.
	 */
	public UserIdentifierItem[] getUserIdentifierWithNumber( String number )
	{
		UserIdentifierItem[] userIdentifierItems = null;
		
		getCurrentMainUser();
		
		String sql = "SELECT * FROM UserIdentifierItem WHERE identifier LIKE ?";
		
		String[] selectionArgs = new String[ 1 ];
		selectionArgs[ 0 ] = "%" + number + "%";
		
		SQLiteDatabase db =	this.getReadableDatabase();
		
		IdentifierItemCursor cursor = ( IdentifierItemCursor ) db.rawQueryWithFactory( 
				new IdentifierItemCursor.IdentifierCursorFactory(), sql, 
				selectionArgs, null );
		
		if( null != cursor )
		{
			int size = cursor.getCount();
			userIdentifierItems = new UserIdentifierItem[ size ];
			
			// With no rows moveToFirst returns false, and the empty array is returned after the
			// cursor is closed.
			if( cursor.moveToFirst() )
			{
				for( int i = 0; i < size; i ++ )
				{
					UserIdentifierItem identifierItem = new UserIdentifierItem( this );
					identifierItem._id = cursor.getColId();
					identifierItem.label = cursor.getColLabel();
					identifierItem.identifier = cursor.getColIdentifier();
					identifierItem.userItemId = cursor.getColUserItemId();
					
					userIdentifierItems[ i ] = identifierItem; 
					cursor.moveToNext();
				}
			}
			
			cursor.close();
		}
		
		return userIdentifierItems;
	}
	
	/**
	 * Returns the identifiers of one user, as an array that is empty when the user has none.
	 */
	public UserIdentifierItem[] getIdentifiersForUserWithId( long userId )
	{
		UserIdentifierItem[] userIdentifierItems = null;
		
		getCurrentMainUser();
		
		String[] selectionArgs = new String[ 1 ];
		selectionArgs[ 0 ] = Long.toString( userId );
		
		SQLiteDatabase db =	this.getReadableDatabase();
		
		IdentifierItemCursor cursor = ( IdentifierItemCursor ) db.rawQueryWithFactory( 
				new IdentifierItemCursor.IdentifierCursorFactory(), 
				"SELECT * FROM UserIdentifierItem WHERE user_item_id = ?",
				selectionArgs, null );
		
		if( null != cursor )
		{
			int size = cursor.getCount();
			userIdentifierItems = new UserIdentifierItem[ size ];
			
			if( cursor.moveToFirst() )
			{
				for( int i = 0; i < size; i ++ )
				{
					UserIdentifierItem identifierItem = new UserIdentifierItem( this );
					identifierItem._id = cursor.getColId();
					identifierItem.label = cursor.getColLabel();
					identifierItem.userItemId = cursor.getColUserItemId();
					identifierItem.identifier = cursor.getColIdentifier();
					userIdentifierItems[ i ] = identifierItem; 
					cursor.moveToNext();
				}
			}
			
			cursor.close();
		}
		
		return userIdentifierItems;
	}
	
	/**
	 * Returns the locations recorded for a thread, one per row, or null when there are none.
	 */
	public LocationItem[] getLocationsForThreadWithThreadId( long threadId )
	{
		LocationItem[] locations = null;
		
		SQLiteDatabase db =	this.getReadableDatabase();
		
		LocationCursor cursor = ( LocationCursor ) db.rawQueryWithFactory( 
				new LocationCursor.LocationCursorFactory(), 
				"SELECT * FROM LocationItem WHERE thread_item_id = ?",
				new String[] { Long.toString( threadId ) }, null );
		if( cursor != null )
		{
			if( cursor.moveToFirst() )
			{
				locations = new LocationItem[ cursor.getCount() ];
				
				int i = 0;
				
				// isAfterLast ends the loop after the last row, so i never exceeds the array sized
				// from getCount.
				while( !cursor.isAfterLast() )
				{
					locations[ i ] = new LocationItem( this );
					locations[ i ]._id = cursor.getColId();
					locations[ i ].latitude = cursor.getColLatitude();
					locations[ i ].longitude = cursor.getColLongtitude();
					locations[ i ].messageThreadId = cursor.getColThreadItemId();
					locations[ i ].userItemId = cursor.getColUserItemId();
					
					i++;
					
					cursor.moveToNext();
				}
				cursor.close();
			}
			else
				cursor.close();
		}
		
		return locations;
	}
	
	/**
	 * Returns the location of one user in one thread. If there are several rows, the first one
	 * returned is used.
	 */
	public LocationItem getLocationForUserIdAndThreadId( long userItemId, long messageThreadId )
	{
		LocationItem location = null;
		SQLiteDatabase db =	this.getReadableDatabase();
		
		String[] selectionArgs = new String[2];
		selectionArgs[ 0 ] = Long.toString( userItemId );
		selectionArgs[ 1 ] = Long.toString( messageThreadId );
		
		LocationCursor cursor = ( LocationCursor ) db.rawQueryWithFactory( 
				new LocationCursor.LocationCursorFactory(), 
				"SELECT * FROM LocationItem WHERE user_item_id = ? AND thread_item_id = ?",
				selectionArgs, null );
		
		if( cursor != null )
		{
			if( cursor.moveToFirst() )
			{	
				location = new LocationItem( this );
				location._id = cursor.getColId();
				location.latitude = cursor.getColLatitude();
				location.longitude = cursor.getColLongtitude();
				location.messageThreadId = cursor.getColThreadItemId();
				location.userItemId = cursor.getColUserItemId();
			}
			
			cursor.close();
		}
		
		return location;
	}
	
	/**
	 * Returns the containers with container_type 500 across all messages, each with its
	 * properties. Containers without properties are left out, and the list is never null.
	 */
	public ArrayList<ContainerItem> getUnknownContainerItems()
	{		
		String[] selectionArgs = new String[1];
		selectionArgs[ 0 ] = Integer.toString( 500 );
		
		SQLiteDatabase db =	this.getReadableDatabase();	
		ContainerItemCursor cursor = ( ContainerItemCursor ) db.rawQueryWithFactory( 
				new ContainerItemCursor.ContainerItemCursorFactory(), 
				"SELECT * FROM ContainerItem WHERE container_type = ?", 
				selectionArgs, null );

		ArrayList<ContainerItem> items = new ArrayList<ContainerItem>();
		
		if ( cursor != null )			
		{
			while ( cursor.moveToNext() )
			{
				ContainerItem item = new ContainerItem( this );
				item._id = cursor.getColId();
				item.containerIndex = cursor.getColContainerIndex();
				item.messageItemId = cursor.getColMessageItemId();
				item.parentContainerItemId = cursor.getColParentItemId();
				item.containerType = cursor.getColContainerType();
				
				ContainerProperty[] properties = getContainerPropertyWithContainerItemId( item._id );
				if ( properties != null )
				{
					for( ContainerProperty property : properties )
						item.addContainerProperty( property );
					items.add( item );
				}
			}
			cursor.close();
		}
		
		return items;
	}
	
	/**
	 * Returns an open cursor over the main user's contacts with deleted = 1, already on its first
	 * row; the caller closes it.
	 */
	public UserItemCursor getDeletedUserItems()
	{
		UserItemCursor cursor = null;
		
		String sql = "SELECT * FROM UserItem WHERE main_user_id = ? AND deleted = 1 " +
				"ORDER BY index_letter, last_name, first_name ASC";
				
		SQLiteDatabase db =	this.getReadableDatabase();
			
		String[] selectionArgs = new String[1];
		selectionArgs[ 0 ] = Long.toString( getCurrentMainUser()._id );
		
		cursor = ( UserItemCursor ) db.rawQueryWithFactory(
				new UserItemCursor.UserCursorFactory(), 
				sql, 
				selectionArgs, null );
		
		if( cursor != null )
			cursor.moveToFirst();
		
		return cursor;
	}
	
	/**
	 * Typed view of UserThreadRels rows. Like every cursor class below, each getter looks its
	 * column up by name on each call, so it works with SELECT * whatever the column order.
	 */
	public static class UserThreadRelsCursor extends SQLiteCursor
	{
		public UserThreadRelsCursor( SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query )
		{
			super( db, driver, editTable, query );
		}
		
		public int getColId()
		{
			return getInt( getColumnIndex( "_id" ) );
		}
		
		public long getColUserItemId()
		{
			return getLong( getColumnIndex( "user_item_id" ) );
		}
		
		public long getColMessageThreadItemId()
		{
			return getLong( getColumnIndex( "message_thread_id" ) );
		}
		
		/**
		 * Factory handed to rawQueryWithFactory. The database calls newCursor, so the Cursor it
		 * returns is this subclass and the cast at each call site holds.
		 */
		public static class UserThreadRelsCursorFactory implements SQLiteDatabase.CursorFactory
		{
			@Override
			public Cursor newCursor( SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query )
			{
				return new UserThreadRelsCursor( db, driver, editTable, query );
			}
		}
	}
	
	/**
	 * Typed view of NewsItem rows; date and text fields come back as the stored strings.
	 */
	public static class NewsItemCursor extends SQLiteCursor
	{
		public NewsItemCursor( SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query )
		{
			super( db, driver, editTable, query );
		}
		
		public long getColId()
		{
			return getLong( getColumnIndex( "_id" ) );
		}
		
		public String getColDate()
		{
			return getString( getColumnIndex( "date" ) ); 
		}
		
		public String getColContent()
		{
			return getString( getColumnIndex( "content" ) ); 
		}
		
		public String getColTitle()
		{
			return getString( getColumnIndex( "title" ) ); 
		}
		
		/**
		 * Returns null below version 3 instead of reading by_value, so reads on an older schema
		 * skip it; alink and footer_val follow the same rule.
		 */
		public String getColBy()
		{
			if( DB_CURRENT_VERSION < 3 )
				return null;
			else
				return getString( getColumnIndex( "by_value" ) ); 
		}
		
		public String getColAlink()
		{
			if( DB_CURRENT_VERSION < 3 )
				return null;
			else
				return getString( getColumnIndex( "alink" ) ); 
		}
		
		public String getColFooterVal()
		{
			if( DB_CURRENT_VERSION < 3 )
				return null;
			else
				return getString( getColumnIndex( "footer_val" ) ); 
		}
		
		public String getColText()
		{
			return getString( getColumnIndex( "text" ) ); 
		}
		
		public int getColType()
		{
			return getInt( getColumnIndex( "type" ) );
		}
		
		public int getColUnread()
		{
			return getInt( getColumnIndex( "unread" ) );
		}
		
		public static class NewsCursorFactory implements SQLiteDatabase.CursorFactory
		{
			@Override
			public Cursor newCursor( SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query )
			{
				return new NewsItemCursor( db, driver, editTable, query );
			}
		}
	}
	
	/**
	 * Typed view of MessageItem rows; date and external id come back as the stored strings.
	 */
	public static class MessageItemCursor extends SQLiteCursor
	{
		public MessageItemCursor( SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query )
		{
			super( db, driver, editTable, query );
		}
		
		public long getColId()
		{
			return getLong( getColumnIndex( "_id" ) );
		}
		
		public int getColIncoming()
		{
			return getInt( getColumnIndex( "incoming" ) );
		}
		
		public int getColState()
		{
			return getInt( getColumnIndex( "state" ) );
		}
		
		public String getColDate()
		{
			return getString( getColumnIndex( "date" ) );
		}
		
		public String getColExtMessageId()
		{
			return getString( getColumnIndex( "ext_message_id" ) );
		}
		
		public static class MessageCursorFactory implements SQLiteDatabase.CursorFactory
		{
			@Override
			public Cursor newCursor( SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query )
			{
				return new MessageItemCursor( db, driver, editTable, query );
			}
		}
	}

	/**
	 * Typed view of UserItem rows. It is also used for the grouped query, whose rows carry only
	 * index_letter and _id.
	 */
	public static class UserItemCursor extends SQLiteCursor
	{
		public UserItemCursor( SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query )
		{
			super( db, driver, editTable, query );
		}
		
		public long getColId()
		{
			return getLong( getColumnIndex( "_id" ) );
		}
		
		public String getColFBId()
		{
			return getString( getColumnIndex( "fb_id" ) );
		}
		
		/**
		 * Returns 0 below version 7, the version that adds use_fb_avatar, so callers read false.
		 */
		public int getColUseFbAvatar()
		{
			if( DB_CURRENT_VERSION < 7 )
				return 0;
			return getInt( getColumnIndex( "use_fb_avatar" ) );
		}
		
		/**
		 * Boxed from getInt, so the result is never null.
		 */
		public Integer getColPersonRecordId()
		{
			return getInt( getColumnIndex( "person_record_id" ) );
		}
		
		public long getColMainUserId()
		{
			return getLong( getColumnIndex( "main_user_id" ) );
		}		
		
		public String getColIndexLetter()
		{
			return getString( getColumnIndex( "index_letter" ) );
		}

		public String getColFirstName()
		{
			return getString( getColumnIndex( "first_name" ) );
		}
		
		public String getColLastName()
		{
			return getString( getColumnIndex( "last_name" ) );
		}
		
		public int getColExtUserId()
		{
			return getInt( getColumnIndex( "ext_user_id" ) );
		}	
		
		public String getColStatus()
		{
			return getString( getColumnIndex( "status" ) );
		}
		
		public String getColExtLastUpdateId()
		{
			return getString( getColumnIndex( "ext_last_update_id" ) );
		}
		
		public int getColOutgoingColor()
		{
			return getInt( getColumnIndex( "outgoing_color" ) );
		}
		
		public int getColVisible()
		{
			return getInt( getColumnIndex( "visible" ) );
		}
		
		public int getColDeleted()
		{
			return getInt( getColumnIndex( "deleted" ) );
		}
		
		/**
		 * seen_at exists only from version 8, so callers check DB_CURRENT_VERSION before calling
		 * this.
		 */
		public String getColSeenAt()
		{
			return getString( getColumnIndex( "seen_at" ) );
		}
		
		public static class UserCursorFactory implements SQLiteDatabase.CursorFactory
		{
			@Override
			public Cursor newCursor( SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query )
			{
				return new UserItemCursor( db, driver, editTable, query );
			}
		}
	}
	
	/**
	 * Typed view of MessageThreadItem rows, used by every thread getter and also by the unread
	 * news count.
	 */
	public static class MessageThreadCursor extends SQLiteCursor
	{
		public MessageThreadCursor( SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query )
		{
			super( db, driver, editTable, query );
		}
		
		public long getColId()
		{
			return getLong( getColumnIndex( "_id" ) );
		}
		
		public String getColName()
		{
			return getString( getColumnIndex( "name" ) );
		}
		
		public int getColRenamed()
		{
			return getInt( getColumnIndex( "renamed" ) );
		}
		
		public String getColLastMessageText()
		{
			return getString( getColumnIndex( "last_message_text" ) );
		}
		
		public String getColLastMessageDate()
		{
			return getString( getColumnIndex( "last_message_date" ) );
		}
		
		public String getColAvatarId()
		{
			return getString( getColumnIndex( "ext_avatar_id" ) );
		}
		
		public long getColMainUserId()
		{
			return getLong( getColumnIndex( "main_user_id" ) );
		}
		
		public int getColMessageCount()
		{
			return getInt( getColumnIndex( "message_count" ) );
		}		
		
		public int getColState()
		{
			return getInt( getColumnIndex( "state" ) );
		}		
		
		public int getColSendLocation()
		{
			return getInt( getColumnIndex( "send_location" ) );
		}		
		
		public String getColExtMessagetThreadId()
		{
			return getString( getColumnIndex( "ext_message_thread_id" ) );
		}		
		
		public static class MessageThreadCursorFactory implements SQLiteDatabase.CursorFactory
		{
			@Override
			public Cursor newCursor( SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query )
			{
				return new MessageThreadCursor( db, driver, editTable, query );
			}
		}
	}
	
	/**
	 * Typed view of MainUserStatusItem rows; current and predefined are read as ints and turned
	 * into booleans by the callers.
	 */
	public static class MainUserStatusItemCursor extends SQLiteCursor
	{
		public MainUserStatusItemCursor( SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query )
		{
			super( db, driver, editTable, query );
		}
		
		public long getColId()
		{
			return getLong( getColumnIndex( "_id" ) );
		}
		
		public long getColMainUserId()
		{
			return getLong( getColumnIndex( "main_user_id" ) );
		}
		
		public int getColCurrent()
		{
			return getInt( getColumnIndex( "current" ) );
		}		
		
		public int getColPredefined()
		{
			return getInt( getColumnIndex( "predefined" ) );
		}
		
		public String getColText()
		{
			return getString( getColumnIndex( "text" ) );
		}
		
		public static class MainUserStatusItemCursorFactory implements SQLiteDatabase.CursorFactory
		{
			@Override
			public Cursor newCursor( SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query )
			{
				return new MainUserStatusItemCursor( db, driver, editTable, query );
			}
		}
	}

	/**
	 * Typed view of MainUserRegistrationInfoItem rows; phone_code is read as an int and the other
	 * fields as strings.
	 */
	public static class MainUserRegistrationInfoCursor extends SQLiteCursor
	{
		public MainUserRegistrationInfoCursor( SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query )
		{
			super( db, driver, editTable, query );
		}
		
		public int getColId()
		{
			return getInt( getColumnIndex( "_id" ) );
		}
		
		public long getColMainUserId()
		{
			return getLong( getColumnIndex( "main_user_id" ) );
		}
		
		public String getColCountryCode()
		{
			return getString( getColumnIndex( "country_code" ) );
		}
		
		public int getColPhoneCode()
		{
			return getInt( getColumnIndex( "phone_code" ) );
		}
		
		public String getColPhoneNumber()
		{
			return getString( getColumnIndex( "phone_number" ) );
		}
		
		public static class MainUserRegistrationInfoCursorFactory implements SQLiteDatabase.CursorFactory
		{
			@Override
			public Cursor newCursor( SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query )
			{
				return new MainUserRegistrationInfoCursor( db, driver, editTable, query );
			}
		}
	}
	
	/**
	 * Typed view of LocationItem rows. Latitude and longitude are read as float, which keeps about
	 * seven significant digits.
	 */
	public static class LocationCursor extends SQLiteCursor
	{
		public LocationCursor( SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query )
		{
			super( db, driver, editTable, query );
		}
		
		public int getColId()
		{
			return getInt( getColumnIndex( "_id" ) );
		}
		
		public float getColLatitude()
		{
			return getFloat( getColumnIndex( "latitude" ) );
		}		
		
		public float getColLongtitude()
		{
			return getFloat( getColumnIndex( "longitude" ) );
		}		
		
		public long getColUserItemId()
		{
			return getLong( getColumnIndex( "user_item_id" ) );
		}		
		
		public long getColThreadItemId()
		{
			return getLong( getColumnIndex( "thread_item_id" ) );
		}	
		
		
		public static class LocationCursorFactory implements SQLiteDatabase.CursorFactory
		{
			@Override
			public Cursor newCursor( SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query )
			{
				return new LocationCursor( db, driver, editTable, query );
			}
		}
	}
	
	public static class MessageThreadRelsCursor extends SQLiteCursor
	{
		public MessageThreadRelsCursor( SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query )
		{
			super( db, driver, editTable, query );
		}
		
		public int getColId()
		{
			return getInt( getColumnIndex( "_id" ) );
		}
		
		public long getColUserItemId()
		{
			return getLong( getColumnIndex( "user_item_id" ) );
		}

		public long getColMessageThreadId()
		{
			return getLong( getColumnIndex( "message_thread_id" ) );
		}
		
		public static class MessageRelsCursorFactory implements SQLiteDatabase.CursorFactory
		{
			@Override
			public Cursor newCursor( SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query )
			{
				return new MessageThreadRelsCursor( db, driver, editTable, query );
			}
		}
	}
	
	/**
	 * Typed view of UserIdentifierItem rows.
	 */
	public static class IdentifierItemCursor extends SQLiteCursor
	{
		public IdentifierItemCursor( SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query )
		{
			super( db, driver, editTable, query );
		}
		
		public int getColId()
		{
			return getInt( getColumnIndex( "_id" ) );
		}
		
		public String getColLabel()
		{
			return getString( getColumnIndex( "label" ) );
		}
		
		public String getColIdentifier()
		{
			return getString( getColumnIndex( "identifier" ) );
		}
		
		public long getColUserItemId()
		{
			return getLong( getColumnIndex( "user_item_id" ) );
		}	
		
		public static class IdentifierCursorFactory implements SQLiteDatabase.CursorFactory
		{
			@Override
			public Cursor newCursor( SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query )
			{
				return new IdentifierItemCursor( db, driver, editTable, query );
			}
		}
	}
	
	/**
	 * Typed view of MainUserItem rows, used by getCurrentMainUser.
	 */
	public static class MainUserItemCursor extends SQLiteCursor
	{
		public MainUserItemCursor( SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query )
		{
			super( db, driver, editTable, query );
		}
		
		public long getColId()
		{
			return getLong( getColumnIndex( "_id" ) );
		}
		
		public String getColFirstName()
		{
			return getString( getColumnIndex( "first_name" ) );
		}
		
		public String getColLastName()
		{
			return getString( getColumnIndex( "last_name" ) );
		}
		
		public String getColZipCode()
		{
			return getString( getColumnIndex( "zip_code" ) );
		}
		
		public String getColEmail()
		{
			return getString( getColumnIndex( "email" ) );
		}
		
		public int getColState()
		{
			return getInt( getColumnIndex( "state" ) );
		}
		
		public String getColFacebookId()
		{
			return getString( getColumnIndex( "fb_id" ) );
		}
		
		public int getColExtUserId()
		{
			return getInt( getColumnIndex( "ext_user_id" ) );
		}
		
		public int getColOutgoingColor()
		{
			return getInt( getColumnIndex( "outgoing_color" ) );
		}
		
		public String getColLastUpdateId()
		{
			return getString( getColumnIndex( "ext_last_update_id" ) );
		}
		
		/**
		 * Returns 0 below version 7, so the main user's useFbAvatar reads false on older schemas.
		 */
		public int getColUseFbAvatar()
		{
			if( DB_CURRENT_VERSION < 7 )
				return 0;
			return getInt( getColumnIndex( "use_fb_avatar" ) );
		}
				
		public static class MainUserCursorFactory implements SQLiteDatabase.CursorFactory
		{
			@Override
			public Cursor newCursor( SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query )
			{
				return new MainUserItemCursor( db, driver, editTable, query );
			}
		}
	}
	
	/**
	 * Typed view of ContainerProperty rows; key and value are strings and the two link columns are
	 * longs.
	 */
	public static class ContainerPropertyCursor extends SQLiteCursor
	{
		public ContainerPropertyCursor( SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query )
		{
			super( db, driver, editTable, query );
		}
		
		public long getColId()
		{
			return getLong( getColumnIndex( "_id" ) );
		}
		
		public String getColValue()
		{
			return getString( getColumnIndex( "value" ) );
		}
		
		public String getColKey()
		{
			return getString( getColumnIndex( "key" ) );
		}

		public long getColMediaItemId()
		{
			return getLong( getColumnIndex( "media_item_id" ) );
		}
		
		public long getColContainerItemId()
		{
			return getLong( getColumnIndex( "container_item_id" ) );
		}
		
		public static class ContainerPropertyCursorFactory implements SQLiteDatabase.CursorFactory
		{
			@Override
			public Cursor newCursor( SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query )
			{
				return new ContainerPropertyCursor( db, driver, editTable, query );
			}
		}
	}
	
	/**
	 * Typed view of ContainerItem rows, including the parent container link.
	 */
	public static class ContainerItemCursor extends SQLiteCursor
	{
		public ContainerItemCursor( SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query )
		{
			super( db, driver, editTable, query );
		}
		
		public long getColId()
		{
			return getLong( getColumnIndex( "_id" ) );
		}
		
		public int getColContainerIndex()
		{
			return getInt( getColumnIndex( "container_index" ) );
		}		
		
		public int getColContainerType()
		{
			return getInt( getColumnIndex( "container_type" ) );
		}	
		
		public long getColMessageItemId()
		{
			return getLong( getColumnIndex( "message_item_id" ) );
		}
		
		public long getColParentItemId()
		{
			return getLong( getColumnIndex( "parent_container_item_id" ) );
		}
		
		public static class ContainerItemCursorFactory implements SQLiteDatabase.CursorFactory
		{
			@Override
			public Cursor newCursor( SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query )
			{
				return new ContainerItemCursor( db, driver, editTable, query );
			}
		}
	}
	
	/**
	 * Typed view of MessageInfoItem rows. getColDate is called only where the date column exists:
	 * callers check DB_CURRENT_VERSION > 1 or run after the upgrade batch.
	 */
	public static class MessageInfoCursor extends SQLiteCursor
	{
		public MessageInfoCursor( SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query )
		{
			super( db, driver, editTable, query );
		}
		
		public long getColId()
		{
			return getLong( getColumnIndex( "_id" ) );
		}
		
		public long getColUserItemId()
		{
			return getLong( getColumnIndex( "user_item_id" ) );
		}
		
		public long getColMessageThreadId()
		{
			return getLong( getColumnIndex( "message_thread_id" ) );
		}
		
		public long getColMessageItemId()
		{
			return getLong( getColumnIndex( "message_item_id" ) );
		}
		
		public int getColState()
		{
			return getInt( getColumnIndex( "state" ) );
		}
		
		public int getColType()
		{
			return getInt( getColumnIndex( "type" ) );
		}
		
		public String getColDate()
		{
			return getString( getColumnIndex( "date" ) );
		}
		
		public static class MessageInfoCursorFactory implements SQLiteDatabase.CursorFactory
		{
			@Override
			public Cursor newCursor( SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query )
			{
				return new MessageInfoCursor( db, driver, editTable, query );
			}
		}
	}
	
	/**
	 * Typed view of MediaItem rows; loaded and uploaded are read as ints and compared with 1 by
	 * the callers.
	 */
	public static class MediaItemCursor extends SQLiteCursor
	{
		public MediaItemCursor( SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query )
		{
			super( db, driver, editTable, query );
		}
		
		public long getColId()
		{
			return getLong( getColumnIndex( "_id" ) );
		}
		
		public long getColMainUserItemId()
		{
			return getLong( getColumnIndex( "main_user_item_id" ) );
		}
		
		public long getColExtCreatorId()
		{
			return getLong( getColumnIndex( "ext_creator_id" ) );
		}
		
		public int getColLoaded()
		{
			return getInt( getColumnIndex( "loaded" ) );
		}
		
		public int getColUploaded()
		{
			return getInt( getColumnIndex( "uploaded" ) );
		}
		
		public int getColType()
		{
			return getInt( getColumnIndex( "type" ) );
		}
		
		public String getColExtBucket()
		{
			return getString( getColumnIndex( "ext_bucket" ) );
		}
		
		public String getColExtMediaId()
		{
			return getString( getColumnIndex( "ext_media_id" ) );
		}
		
		public String getColLastDate()
		{
			return getString( getColumnIndex( "last_get_date" ) );
		}
		
		public static class MediaItemCursorFactory implements SQLiteDatabase.CursorFactory
		{
			@Override
			public Cursor newCursor( SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query )
			{
				return new MediaItemCursor( db, driver, editTable, query );
			}
		}
	}
	
	public static class ChatWallpaperItemCursor extends SQLiteCursor
	{
		public ChatWallpaperItemCursor( SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query )
		{
			super( db, driver, editTable, query );
		}
		
		public long getColId()
		{
			return getLong( getColumnIndex( "_id" ) );
		}
		
		public long getColMainUserItemId()
		{
			return getLong( getColumnIndex( "main_user_item_id" ) );
		}
		
		public static class ChatWallpaperCursorFactory implements SQLiteDatabase.CursorFactory
		{
			@Override
			public Cursor newCursor( SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query )
			{
				return new ChatWallpaperItemCursor( db, driver, editTable, query );
			}
		}
	}
	
	/**
	 * Typed view of AvatarItem rows, used by every avatar getter.
	 */
	public static class AvatarItemCursor extends SQLiteCursor
	{
		public AvatarItemCursor( SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query )
		{
			super( db, driver, editTable, query );
		}
		
		public long getColId()
		{
			return getLong( getColumnIndex( "_id" ) );
		}
		
		public long getColMainUserItemId()
		{
			return getLong( getColumnIndex( "main_user_item_id" ) );
		}
		
		public long getColUserItemId()
		{
			return getLong( getColumnIndex( "user_item_id" ) );
		}
		
		/**
		 * Returns 0 up to version 3, since news_item_id and message_thread_id come with the
		 * version-4 batch; callers then see 0 for both links.
		 */
		public long getColNewsItemId()
		{
			return DB_CURRENT_VERSION > 3 ? getLong( getColumnIndex( "news_item_id" ) ) : 0;
		}
		
		public long getColMessageThreadId()
		{
			return DB_CURRENT_VERSION > 3 ? getLong( getColumnIndex( "message_thread_id" ) ) : 0;
		}
		
		public int getColIsLoaded()
		{
			return getInt( getColumnIndex( "loaded" ) );
		}
		
		public int getColIsUpLoaded()
		{
			return getInt( getColumnIndex( "uploaded" ) );
		}
		
		public String getColExtAvatarId()
		{
			return getString( getColumnIndex( "ext_avatar_id" ) );
		}
		
		public String getColBucket()
		{
			return getString( getColumnIndex( "ext_bucket" ) );
		}
		
		public static class AvatarItemCursorFactory implements SQLiteDatabase.CursorFactory
		{
			@Override
			public Cursor newCursor( SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query )
			{
				return new AvatarItemCursor( db, driver, editTable, query );
			}
		}
	}
	
	/**
	 * Typed view of EventIds rows.
	 */
	public static class EventIdsCursor extends SQLiteCursor
	{
		public EventIdsCursor( SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query )
		{
			super( db, driver, editTable, query );
		}
		
		public long getColId()
		{
			return getLong( getColumnIndex( "_id" ) );
		}
		
		public String getColEventId()
		{
			return getString( getColumnIndex( "event_id" ) );
		}
		
		public int getColState()
		{
			return getInt( getColumnIndex( "state" ) );
		}
		
		public static class EventIdsCursorFactory implements SQLiteDatabase.CursorFactory
		{
			@Override
			public Cursor newCursor( SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query )
			{
				return new EventIdsCursor( db, driver, editTable, query );
			}
		}
	}
}
