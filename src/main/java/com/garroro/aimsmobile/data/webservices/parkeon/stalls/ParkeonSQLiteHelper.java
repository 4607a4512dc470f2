/*
 * Keeps a local SQLite copy of zones in one table whose rows hold a generated id, a code and a
 * description. Callers must call open() before anything else: each table and zone method checks
 * the open_connection flag and, when it is false, returns at once without touching the database
 * (nothing, false, or an empty list). Update, delete and existence checks find rows by description
 * text rather than by id. Every data method shares the helper's monitor with open() and close().
 */
package com.garroro.aimsmobile.data.webservices.parkeon.stalls;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garroro.aimsmobile.api.data.Zone;

import java.util.ArrayList;
import java.util.List;

public class ParkeonSQLiteHelper extends SQLiteOpenHelper {
	public static final String _AS_Zones_ = "AS_Zones";
	public static final String _zoneid_ = "zoneid";
	public static final String _Code_ = "Code";
	public static final String _Description_ = "Description";

	/**
	 * SQLite generates the zone id; Code and Description are required, so the database rejects a
	 * row in which either is null.
	 */
	private static final String DATABASE_CREATE = "create table if not exists "
			+ _AS_Zones_ + "(" + _zoneid_
			+ " integer primary key autoincrement, " + _Code_
			+ " text not null, " + _Description_ + " text not null);";

	private static final String DATABASE_DROP = "DROP TABLE IF EXISTS "
			+ _AS_Zones_;

	private static final String DATABASE_NAME = "parkeon.db";
	private static final int DATABASE_VERSION = 1;

	/**
	 * Columns read by getAllZones, though only code and description are copied into each Zone.
	 */
	private String[] allColumns = { _zoneid_, _Code_, _Description_ };

	// Database isnt open yet.
	private boolean open_connection = false;

	public ParkeonSQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	/**
	 * Any version change throws away every stored zone; the table comes back empty.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// In case the database design is changed drop the old one
		db.execSQL(DATABASE_DROP);
		onCreate(db);
	}

	/**
	 * Handle obtained in open() and null after close(); it is only used while open_connection is
	 * true.
	 */
	private SQLiteDatabase database;

	// Threadsafe open
	public void open() throws SQLException {
		// Locks the same monitor as the synchronized methods, so no data operation runs while the
		// handle is being replaced.
		synchronized (this) {
			database = getWritableDatabase();
			open_connection = true;
		}
	}

	// Threadsafe close
	@Override
	public void close() {
		synchronized (this) {
			// The flag is cleared first, so later calls take the early-return path instead of
			// using a closed handle.
			open_connection = false;
			if (database != null)
				database.close();
			database = null;
		}
	}

	// RecreateTable
	public synchronized void recreateTable() {
		if (!open_connection)
			return;

		// Dropping, rather than deleting rows as clearTable does, also discards the AUTOINCREMENT
		// counter, so new ids start over.
		database.execSQL("DROP TABLE IF EXISTS " + _AS_Zones_);
		database.execSQL(DATABASE_CREATE);
	}

	// Clear Table
	public synchronized void clearTable() {
		if (!open_connection)
			return;

		database.delete(_AS_Zones_, null, null);
	}

	//
	// Zone manipulation
	//

	// Insert a Zone
	public synchronized void insertZone(Zone zone) {
		if (!open_connection)
			return;
		if (zone == null)
			return;

		ContentValues values = extractValuesFromZone(zone);
		database.insert(_AS_Zones_, null, values);
	}

	// Update a Zone
	public synchronized boolean updateZone(Zone zone) {
		if (!open_connection)
			return false;
		if (zone == null)
			return false;
		// The description is the match key; without it no row can be addressed.
		if (zone.description == null)
			return false;

		ContentValues values = extractValuesFromZone(zone);
		// Every row with this description is overwritten with the zone's code and description; the
		// result is true if at least one row changed.
		int rows = database.update(_AS_Zones_, values, _Description_ + " = ?",
				new String[] { zone.description });
		return (rows != 0);
	}

	// delete a Zone
	public synchronized void deleteZone(Zone zone) {
		if (!open_connection)
			return;
		if (zone == null)
			return;
		if (zone.description == null)
			return;

		// Removes all rows that share the description, not just one.
		database.delete(_AS_Zones_, _Description_ + " = ?",
				new String[] { zone.description });
	}

	// determine if zone exists in database
	public synchronized boolean zoneExists(Zone zone) {
		if (!open_connection)
			return false;
		if (zone == null)
			return false;
		if (zone.description == null)
			return false;

		Cursor cursor = null;

		int num = 0;

		try {
			cursor = database
					.query(_AS_Zones_, new String[] { _Description_ },
							_Description_ + " = ?",
							new String[] { zone.description }, null, null,
							null, null);

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				num++;
				cursor.moveToNext();
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		// Duplicates count as absent: two rows with the same description give num 2 and false,
		// just as zero rows do.
		if (num != 1)
			return false;
		return true;
	}

	// Dump All
	public synchronized List<Zone> getAllZones() {
		if (!open_connection) {
			return new ArrayList<Zone>();
		}

		List<Zone> zones = new ArrayList<Zone>();

		Cursor cursor = null;

		try {
			cursor = database.query(_AS_Zones_, allColumns, null, null, null,
					null, null, null);

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Zone zone = cursorToZone(cursor);
				zones.add(zone);
				cursor.moveToNext();
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return zones;
	}

	private Zone cursorToZone(Cursor cursor) {

		Zone zone;

		try {
			zone = new Zone();

			zone.code = cursor
					.getString(cursor.getColumnIndexOrThrow(_Code_));

			zone.description = cursor.getString(cursor
					.getColumnIndexOrThrow(_Description_));
		} catch (IllegalArgumentException ex) {
			zone = new Zone();
		}

		return zone;
	}

	/**
	 * zoneid is left out, so SQLite assigns it on insert and update leaves it unchanged.
	 */
	private ContentValues extractValuesFromZone(Zone zone) {
		ContentValues values = new ContentValues();
		values.put(_Code_, zone.code);
		values.put(_Description_, zone.description);
		return values;
	}
}
