/*
 * Stores parking timing entries in a local SQLite database with two tables of the same shape:
 * TimingLocal and TimingServer. Callers call open() first and close() when finished. Every read
 * and write checks open_connection, and when the connection is closed it returns a neutral value
 * instead of touching the database. All access synchronizes on the class object, so every instance
 * in the process shares one lock. Writes turn a TimingEntry into ContentValues and add a Modified
 * flag. Reads build SQL strings and map cursor rows back into TimingEntry objects. getAllEntries
 * merges the two tables by guid, and rows from the server table take precedence.
 */
package com.garroro.aimsmobile.data.dba;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.api.data.TimingEntry;
import com.garroro.aimsmobile.realtime.RealtimePing;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class TimingSQLiteHelper extends SQLiteOpenHelper
{
	/**
	 * Raising this number makes onUpgrade drop and recreate both tables on the next open, so every
	 * stored entry is lost.
	 */
	private static final int DATABASE_VERSION = 4;
	private static final String DATABASE_NAME = "timing.db";

	public static final String _guid_ = "guid";
	public static final String _ChalkTime_ = "ChalkTime";
	public static final String _badgeid_ = "badgeid";
	public static final String _UnitID_ = "UnitID";
	public static final String _Removed_ = "Removed";
	public static final String _PlateNumber_ = "PlateNumber";
	public static final String _stateid_ = "stateid";
	public static final String _VIN_ = "VIN";
	public static final String _Location_ = "Location";
	public static final String _locationid_ = "locationid";
	public static final String _directionid_ = "directionid";
	public static final String _BlockNumber_ = "BlockNumber";
	public static final String _precinctid_ = "precinctid";
	public static final String _agencyid_ = "agencyid";
	public static final String _MeterNumber_ = "MeterNumber";
	public static final String _Stem1_ = "Stem1";
	public static final String _Stem2_ = "Stem2";
	
	public static final String _Latitude_ = "Latitude";
	public static final String _Longitude_ = "Longitude";
	public static final String _Accuracy_ = "Accuracy";
	public static final String _Ticketed_ = "Ticketed";
	public static final String _Modified_ = "Modified";
	
	public static final String _id_ = "_id";
	
	public static final String _TimingLocal_ = "TimingLocal";
	public static final String _TimingServer_ = "TimingServer";
	
	private SQLiteDatabase database;
	/**
	 * The columns read back into a TimingEntry. _id and Modified are left out, so entries returned
	 * by queries do not carry them.
	 */
	private String[] allColumns = {	_guid_, _ChalkTime_, _badgeid_, _UnitID_, _Removed_, _Ticketed_, _PlateNumber_, _stateid_,
									_VIN_, _Location_, _locationid_, _directionid_, _BlockNumber_, _precinctid_, _agencyid_, _MeterNumber_,
									_Stem1_, _Stem2_, _Latitude_, _Longitude_, _Accuracy_};
	
	/**
	 * Builds the schema that both tables share. Because it uses "if not exists", running it
	 * against a table that already exists does nothing.
	 */
	private static final String DATATABLE_CREATE(String tableName)
	{
		return "create table if not exists " + tableName + "("
		+ _id_ + " integer primary key autoincrement, "
		+ _guid_ + " text not null, "
		+ _ChalkTime_ + " integer not null, "
		+ _badgeid_ + " integer null, "
		+ _UnitID_ + " text not null, "
		+ _Removed_ + " integer not null, "
		+ _Ticketed_ + " integer null, "
		+ _PlateNumber_ + " text null, "
		+ _VIN_ + " text null, "
		+ _stateid_ + " integer null, "
		+ _Location_ + " text null, "
		+ _locationid_ + " integer not null, "
		+ _directionid_ + " integer null, "
		+ _BlockNumber_ + " text null, "
		+ _precinctid_ + " integer null, "
		+ _agencyid_ + " integer null, "
		+ _MeterNumber_ + " text null, "
		+ _Stem1_ + " integer null, "
		+ _Stem2_ + " integer null, "
		+ _Latitude_ + " real null, "
		+ _Longitude_ + " real null, "
		+ _Accuracy_ + " integer null, "
		+ _Modified_ + " integer not null);";
	}
	
	private static final String DATATABLE_DROP(String tableName)
	{
		return "DROP TABLE IF EXISTS " + tableName;
	}

	/**
	 * Set by open() and cleared by close(). Every public operation checks it first, so calls made
	 * while closed return defaults such as false, 0, an empty list or the unchanged entry.
	 */
	private boolean open_connection = false;

	/**
	 * Returns the Class object, so the lock covers every helper instance in the process, not just
	 * this one.
	 */
	public static Object getLockingObject()
	{
		return TimingSQLiteHelper.class;
	}
	
	public TimingSQLiteHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database)
	{
		database.execSQL(DATATABLE_CREATE(_TimingLocal_));
		database.execSQL(DATATABLE_CREATE(_TimingServer_));
	}

	/**
	 * The schema is not migrated: on any version change both tables are dropped and rebuilt empty.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		db.execSQL(DATATABLE_DROP(_TimingLocal_));
		db.execSQL(DATATABLE_DROP(_TimingServer_));
		onCreate(db);
	}
	
	/**
	 * open_connection is set under the same lock as the database handle, so other synchronized
	 * methods never see the flag and the handle change separately.
	 */
	public void open() throws SQLException
	{
		synchronized (getLockingObject())
		{
			open_connection = true;
			database = getWritableDatabase();
		}
	}

	@Override
	public void close()
	{
		synchronized (getLockingObject())
		{
			open_connection = false;
			if(database != null)
			{
				database.close();
				database = null;
			}
		}
	}

	/**
	 * Does the same drop-and-create as onUpgrade, but on the database that is already open, which
	 * empties both tables.
	 */
	public void recreateTable()
	{
		synchronized (getLockingObject())
		{
			if(!open_connection) return;
			
			database.execSQL(DATATABLE_DROP(_TimingLocal_));
			database.execSQL(DATATABLE_DROP(_TimingServer_));
			database.execSQL(DATATABLE_CREATE(_TimingLocal_));
			database.execSQL(DATATABLE_CREATE(_TimingServer_));
		}
	}
	
	public void clearTableLocal()
	{
		synchronized (getLockingObject())
		{
			if(!open_connection) return;
			database.delete(_TimingLocal_, null, null);
		}
	}
	
	public void clearTableServer()
	{
		synchronized (getLockingObject())
		{
			if(!open_connection) return;
			database.delete(_TimingServer_, null, null);
		}
	}
	
	public void insertTimingEntryLocal(TimingEntry entry, boolean modified)
	{
		insertTimingEntry(entry, modified, _TimingLocal_);
	}
	
	public void insertTimingEntryServer(TimingEntry entry, boolean modified)
	{
		insertTimingEntry(entry, modified, _TimingServer_);
	}
	
	/**
	 * An entry with a null guid still reaches the insert call, because only the entry itself is
	 * checked for null here.
	 */
	private void insertTimingEntry(TimingEntry entry, boolean modified, String table_name)
	{
		synchronized (getLockingObject())
		{
			if(!open_connection || entry == null) return;
			ContentValues values = extractValuesFromTimingEntry(entry);
			values.put(_Modified_, modified ? 1 : 0);
			database.insert(table_name, null, values);
		}
	}
	
	public boolean updateTimingEntryLocal(TimingEntry entry, boolean modified)
	{
		return updateTimingEntry(entry, modified, _TimingLocal_);
	}
	
	public boolean updateTimingEntryServer(TimingEntry entry, boolean modified)
	{
		return updateTimingEntry(entry, modified, _TimingServer_);
	}
	
	// Return true if a row with the entry's guid was updated
	private boolean updateTimingEntry(TimingEntry entry, boolean modified, String table_name)
	{
		synchronized (getLockingObject())
		{
			// Matches rows by the guid's string form. The guid column is also rewritten with the
			// same value, and Modified is replaced with the caller's flag. Returns true when at
			// least one row changed.
			if(!open_connection || entry == null || entry.guid == null) return false;
			
			ContentValues values = extractValuesFromTimingEntry(entry);
			values.put(_Modified_, modified ? 1 : 0);
			int result = database.update(table_name, values,
							_guid_ + " = ?",
							new String[] {entry.guid.toString()});
			if(result == 0) // Update failed
				return false;
			else
				return true;
		}
	}

	public boolean updateTimingEntryModifiedLocal(String guid, boolean modified)
	{
		return updateTimingEntryModified(guid, modified, _TimingLocal_);
	}
	
	public boolean updateTimingEntryModifiedServer(String guid, boolean modified)
	{
		return updateTimingEntryModified(guid, modified, _TimingServer_);
	}
	
	private boolean updateTimingEntryModified(String guid, boolean modified, String table_name)
	{
		synchronized (getLockingObject())
		{
			// Changes only the Modified column of matching rows and leaves every other column as
			// it is.
			if(!open_connection || guid == null) return false;
			
			ContentValues values = new ContentValues();
			values.put(_Modified_, modified ? 1 : 0);
			int result = database.update(table_name, values,
							_guid_ + " = ?",
							new String[] {guid});
			if(result == 0) // Update failed
				return false;
			else
				return true;
		}
	}
	
	public boolean markLocalTimingEntryTicketed(String guid)
	{
		return markTimingEntryTicketed(guid, _TimingLocal_);
	}
	
	public boolean markServerTimingEntryTicketed(String guid)
	{
		return markTimingEntryTicketed(guid, _TimingServer_);
	}
	
	private boolean markTimingEntryTicketed(String guid, String table_name)
	{
		synchronized (getLockingObject())
		{
			if(!open_connection || guid == null) return false;
			
			ContentValues values = new ContentValues();
			values.put(_Ticketed_, 1);
			// ContentValues stores the Boolean as given, and SQLite stores true as 1. Marking an
			// entry ticketed therefore also flags it as modified.
			values.put(_Modified_, true);
			int result = database.update(table_name, values,
										_guid_ + " = ?",
										new String[] {guid});
			if(result == 0) // Update failed
				return false;
			else
				return true;
		}
	}
	
	// Deletes the timing entry from both tables and marks the passed entry as removed
	public TimingEntry deleteTimingEntry(TimingEntry entry)
	{
		synchronized (getLockingObject())
		{
			// Deletes every row with this guid from both tables and then sets Removed on the
			// caller's object. When closed, or when the entry or guid is null, it returns the
			// entry unchanged and deletes nothing.
			if(!open_connection || entry == null || entry.guid == null) return entry;
			database.delete(_TimingLocal_, 
										_guid_ + " = ?",
										new String[] {entry.guid.toString()});
			database.delete(_TimingServer_, 
					_guid_ + " = ?",
					new String[] {entry.guid.toString()});
			entry.Removed = true;
			return entry;
		}
	}
	
	
	public boolean timingEntryExistsLocal(TimingEntry entry)
	{
		return timingEntryExists(entry, _TimingLocal_);
	}
	
	public boolean timingEntryExistsServer(TimingEntry entry)
	{
		return timingEntryExists(entry, _TimingServer_);
	}
	
	// Return true if the timing entry exists
	private boolean timingEntryExists(TimingEntry entry, String table_name)
	{
		synchronized (getLockingObject())
		{
			// Counts the matching rows by walking the cursor.
			if(!open_connection || entry == null || entry.guid == null) return false;
			
			Cursor c = null;
			int num = 0;
			try {
				c = database.query(table_name,
						new String[] {_guid_},
						_guid_ + " = ?",
						new String[] {entry.guid.toString()},
						null, null, null, null);
				c.moveToFirst();
				while (!c.isAfterLast()) {
					num++;
					c.moveToNext();
				}
			} finally {
				if(c != null) c.close();
			}
			// Returns true only when exactly one row matches. Zero rows, or two or more rows with
			// the same guid, give false.
			if(num == 1)
				return true;
			else
				return false;
		}
	}
	
	/**
	 * Looks only in TimingLocal and returns true as soon as any row with this guid has Ticketed =
	 * 1. A NULL value reads as 0 through getInt.
	 */
	public boolean localTimingEntryExistsAndIsTicketed(TimingEntry entry)
	{
		synchronized (getLockingObject())
		{
			if(!open_connection || entry == null || entry.guid == null) return false;
			
			Cursor c = null;
			try {
				c = database.query(_TimingLocal_,
							new String[] {_Ticketed_},
							_guid_ + " = ?",
							new String[] {entry.guid.toString()},
							null, null, null, null);
				// Closing the cursor before an early return and again in finally is harmless,
				// because closing a closed cursor has no effect.
				c.moveToFirst();
				while (!c.isAfterLast()) {
					if(c.getInt(0) == 1)
					{
						c.close();
						return true;
					}
					c.moveToNext();
				}
			} finally {
				if(c != null) c.close();
			}
			return false;
		}
	}
	
	/**
	 * Works like localTimingEntryExistsAndIsTicketed, but tests the Removed column of the local
	 * table.
	 */
	public boolean localTimingEntryExistsAndIsRemoved(TimingEntry entry)
	{
		synchronized (getLockingObject())
		{
			if(!open_connection || entry == null || entry.guid == null) return false;
			
			Cursor c = null;
			try {
				c = database.query(_TimingLocal_,
						new String[] {_Removed_},
						_guid_ + " = ?",
						new String[] {entry.guid.toString()},
						null, null, null, null);
				c.moveToFirst();
				while (!c.isAfterLast()) {
					if(c.getInt(0) == 1)
					{
						c.close();
						return true;
					}
					c.moveToNext();
				}
			} finally {
				if(c != null) c.close();
			}
			return false;
		}
	}
	
	// Return the number of modified entries in the local table
	public int getNumModified()
	{
		synchronized (getLockingObject())
		{
			if(!open_connection) return 0;
			
			Cursor c = null;
			int num = 0;
			try {
				// Counts only local rows with Modified = 1. Rows in the server table are never
				// counted.
				c = database.query(_TimingLocal_,
						new String[] {_guid_},
						_Modified_ + " = ?",
						new String[] {Integer.toString(1)},
						null, null, null, null);
				c.moveToFirst();
				while (!c.isAfterLast()) {
					num++;
					c.moveToNext();
				}
			} finally {
				if(c != null) c.close();
			}
			return num;
		}
	}

	/**
	 * Reads every row of the local table with no filter, including rows marked removed.
	 */
	public List<TimingEntry> getAllLocalEntries()
	{
		synchronized (getLockingObject())
		{
			if(!open_connection) return new ArrayList<TimingEntry>();
			List<TimingEntry> list = new ArrayList<TimingEntry>();
			
			String query = SQLiteQueryBuilder.buildQueryString(false, _TimingLocal_, allColumns, null, null, null, null, null);
			list.addAll(sqlToTimingEntry(query));
			
			return list;
		}
	}

	
	// Nullable args are only added if not null
	public List<TimingEntry> getAllEntries()
	{
		// Passes null for every filter, including removed and Modified. Only the precinct and
		// agency filters from AIMSMobile can still apply.
		return getAllEntries(null, null, null, null, null, null, null, null, null);
	}
	
	/**
	 * The flag is passed as the Modified filter, so true returns rows with Modified = 1 and false
	 * returns only rows with Modified = 0, not every row.
	 */
	public List<TimingEntry> getAllEntries(boolean unssynced_only)
	{
		return getAllEntries(null, null, null, null, null, null, null, null, unssynced_only);
	}
	
	public List<TimingEntry> getAllEntries(String Location, Integer locationid, Integer directionid, String BlockNumber)
	{
		return getAllEntries(Location, locationid, directionid, BlockNumber, null, null, null, null, null);
	}
	
	// Nullable args are only added if not null
	public List<TimingEntry> getAllEntries(String Location, Integer locationid, Integer directionid, String BlockNumber, String PlateNumber, Integer stateid, String VIN, Boolean removed, Boolean Modified)
	{
		synchronized (getLockingObject())
		{
			// Joins the non-null filters with AND into one WHERE string that is used against both
			// tables. Quotes in text values are doubled, so for example O'Neil becomes O''Neil
			// inside the literal.
			if(!open_connection) return new ArrayList<TimingEntry>();
			StringBuilder str = new StringBuilder();
			
			if(Location != null) str.append(_Location_ + "='" + Location.replace("'", "''") + "'");
			if(locationid != null)
			{
				if(str.length() > 0) str.append(" AND ");
				str.append(_locationid_ + "=" + locationid.toString());
			}
			if(directionid != null)
			{
				if(str.length() > 0) str.append(" AND ");
				str.append(_directionid_ + "=" + directionid.toString());
			}
			if(BlockNumber != null)
			{
				if(str.length() > 0) str.append(" AND ");
				str.append(_BlockNumber_ + "='" + BlockNumber.replace("'", "''") + "'");
			}
			// Plate number and VIN are skipped when they are empty as well as when they are null,
			// while Location and BlockNumber are skipped only when null.
			if(PlateNumber != null && !PlateNumber.isEmpty())
			{
				if(str.length() > 0) str.append(" AND ");
				str.append(_PlateNumber_ + "='" + PlateNumber.replace("'", "''") + "'");
			}
			if(stateid != null)
			{
				if(str.length() > 0) str.append(" AND ");
				str.append(_stateid_ + "=" + stateid.toString());
			}
			if(VIN != null && !VIN.isEmpty())
			{
				if(str.length() > 0) str.append(" AND ");
				str.append(_VIN_ + "='" + VIN.replace("'", "''") + "'");
			}
			// The session's precinct and agency limit the results only when no locationid is
			// given. For example, a call with locationid 12 ignores the current precinct.
			if(AIMSMobile.getPrecinctID() != null && locationid == null)
			{
				if(str.length() > 0) str.append(" AND ");
				str.append(_precinctid_ + "=" + AIMSMobile.getPrecinctID().toString());
			}
			if(AIMSMobile.getAgencyID() != null && locationid == null)
			{
				if(str.length() > 0) str.append(" AND ");
				str.append(_agencyid_ + "=" + AIMSMobile.getAgencyID().toString());
			}
			// When removed is null, rows are returned whatever their Removed value is.
			if(removed != null)
			{
				if(str.length() > 0) str.append(" AND ");
				str.append(_Removed_ + "=" + Integer.toString(removed ? 1 : 0));
			}
			if(Modified != null)
			{
				if(str.length() > 0) str.append(" AND ");
				str.append(_Modified_ + "=" + Integer.toString(Modified ? 1 : 0));
			}
			
			List<TimingEntry> list = new ArrayList<TimingEntry>();
			
			// First query the server table
			String query = SQLiteQueryBuilder.buildQueryString(false, _TimingServer_, allColumns, str.toString(), null, null, null, null);
			// The server table is queried first, so when both tables hold the same guid the server
			// row wins, unless the check below removes it.
			list.addAll(sqlToTimingEntry(query));
			
			// Drop server entries whose removal or ticketing is still pending in the local table
			for(Iterator<TimingEntry> it = list.iterator(); it.hasNext();)
			{
				TimingEntry entry = it.next();
				// A server row that is not removed or ticketed is dropped when the local copy is.
				// localTimingEntryExists... re-enters the same monitor, and Java locks allow that.
				// The dropped guid is then left out of the NOT IN list, so the local copy comes
				// back in its place.
				if((!entry.Removed && localTimingEntryExistsAndIsRemoved(entry)) ||
						(!entry.Ticketed && localTimingEntryExistsAndIsTicketed(entry)))
					it.remove();
			}
			
			// Exclude local entries already returned from the server table
			if(list.size() > 0)
			{
				// Builds a NOT IN clause from the guids still in the list. For example, server
				// guids a and b give "guid NOT IN ('a', 'b')", which keeps the local query from
				// returning them again.
				String where = _guid_ + " NOT IN (";
				for(int i = 0; i < list.size(); i++)
				{
					if(i > 0)
						where += ", ";
					where += "'" + list.get(i).guid.toString() + "'";
				}
				// The exclusion is appended to the same filter, so the local query applies every
				// earlier condition as well.
				if(str.length() > 0) str.append(" AND ");
				str.append(where + ")");
			}
			
			// Local rows are appended after the server rows, so the result is not sorted by time
			// or by any other column.
			query = SQLiteQueryBuilder.buildQueryString(false, _TimingLocal_, allColumns, str.toString(), null, null, null, null);
			list.addAll(sqlToTimingEntry(query));
			
			return list;
		}
	}
	
	
	// Get all entries for a particular VIN, must be exact number
	public List<TimingEntry> getAllEntries(String VIN)
	{
		// Unlike the filtered overload, no precinct, agency or removed filter is applied. A null
		// or empty VIN leaves the WHERE clause empty, so every row of both tables is returned.
		synchronized (getLockingObject())
		{
			if(!open_connection) return new ArrayList<TimingEntry>();
			StringBuilder str = new StringBuilder();
			
			if(VIN != null && !VIN.isEmpty())
				str.append(_VIN_ + "='" + VIN.replace("'", "''") + "'");
			
			List<TimingEntry> list = new ArrayList<TimingEntry>();
			
			// First query the server table
			String query = SQLiteQueryBuilder.buildQueryString(false, _TimingServer_, allColumns, str.toString(), null, null, null, null);
			list.addAll(sqlToTimingEntry(query));
			
			// Builds the same guid exclusion as the filtered overload, but no server rows are
			// dropped first.
			if(list.size() > 0)
			{
				String where = _guid_ + " NOT IN (";
				for(int i = 0; i < list.size(); i++)
				{
					if(i > 0)
						where += ", ";
					where += "'" + list.get(i).guid.toString() + "'";
				}
				if(str.length() > 0) str.append(" AND ");
				str.append(where + ")");
			}
			
			query = SQLiteQueryBuilder.buildQueryString(false, _TimingLocal_, allColumns, str.toString(), null, null, null, null);
			list.addAll(sqlToTimingEntry(query));
			
			return list;
		}
	}
	
	/**
	 * Returns the distinct Location values from both tables for rows with Removed = 0, optionally
	 * limited to one agency and one precinct.
	 */
	public String[] getAllLocations(Integer agencyid, Integer precinctid)
	{
		synchronized (getLockingObject())
		{
			if(!open_connection) return new String[] {};
			StringBuilder str = new StringBuilder();
			
			if(agencyid != null) str.append(_agencyid_ + "=" + agencyid.toString());
			if(precinctid != null)
			{
				if(str.length() > 0) str.append(" AND ");
				str.append(_precinctid_ + "=" + precinctid.toString());
			}
			// The Removed = 0 condition is always added, so the WHERE clause is never empty even
			// when both ids are null.
			if(str.length() > 0) str.append(" AND ");
			str.append(_Removed_ + "=" + Integer.toString(0));
			
			List<String> list = new ArrayList<String>();
			Cursor c = null;
			
			SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
			// The distinct flag makes buildUnionQuery join the two subqueries with UNION rather
			// than UNION ALL, so a location found in both tables appears once.
			builder.setDistinct(true);
			
			// Local
			String query_local = SQLiteQueryBuilder.buildQueryString(true, _TimingLocal_, new String[] {_Location_}, str.toString(), null, null, null, null);
			// Server
			String query_server = SQLiteQueryBuilder.buildQueryString(true, _TimingServer_, new String[] {_Location_}, str.toString(), null, null, null, null);
			
			String query = builder.buildUnionQuery(new String[] {query_local, query_server}, null, null);
			
			try {
				c = database.rawQuery(query, null);
				if(c.getCount() > 0)
				{
					c.moveToFirst();
					while(!c.isAfterLast())
					{
						String loc = null;
						try
						{
							// A row whose column cannot be found is skipped silently. A NULL
							// location is added to the list as null.
							loc = c.getString(c.getColumnIndexOrThrow(_Location_));
							list.add(loc);
						} catch(IllegalArgumentException e) {}
						c.moveToNext();
					}
				}
			} finally {
				if(c != null) c.close();
			}
			
			return list.toArray(new String[] {});
		}
	}
	
	/**
	 * Runs a complete SELECT against the open database and turns each row into a TimingEntry.
	 * Callers must already hold the lock, because this method does not take it.
	 */
	private List<TimingEntry> sqlToTimingEntry(String query)
	{
		List<TimingEntry> list = new ArrayList<TimingEntry>();
		Cursor c = null;
		try {
			c = database.rawQuery(query, null, null);
			if(c.getCount() > 0)
			{
				c.moveToFirst();
				while(!c.isAfterLast())
				{
					TimingEntry entry = cursorToTimingEntry(c);
					list.add(entry);
					c.moveToNext();
				}
			}
		} finally {
			if(c != null) c.close();
		}
		return list;
	}
	
	private TimingEntry cursorToTimingEntry(Cursor c)
	{
		try
		{
			TimingEntry timing_entry = new TimingEntry();
			
			timing_entry.guid = UUID.fromString(c.getString(c.getColumnIndexOrThrow(_guid_)));
			// ChalkTime is stored as epoch milliseconds, read as text and parsed back, so a stored
			// 0 becomes the Date at the epoch.
			timing_entry.ChalkTime = new Date(Long.parseLong(c.getString(c.getColumnIndexOrThrow(_ChalkTime_)).trim()));
			timing_entry.badgeid = c.getInt(c.getColumnIndexOrThrow(_badgeid_));
			timing_entry.UnitID = c.getString(c.getColumnIndexOrThrow(_UnitID_));
			timing_entry.Removed = c.getInt(c.getColumnIndexOrThrow(_Removed_)) != 0;
			// A NULL Ticketed value is read as false. A NULL badgeid, locationid or coordinate
			// comes back as 0 through getInt and getDouble.
			timing_entry.Ticketed = c.isNull(c.getColumnIndex(_Ticketed_)) ? false : c.getInt(c.getColumnIndex(_Ticketed_)) != 0;
			timing_entry.platenumber = c.getString(c.getColumnIndexOrThrow(_PlateNumber_));
			timing_entry.stateid = c.isNull(c.getColumnIndexOrThrow(_stateid_)) ? null : c.getInt(c.getColumnIndexOrThrow(_stateid_));
			timing_entry.vin = c.getString(c.getColumnIndexOrThrow(_VIN_));
			timing_entry.Location = c.getString(c.getColumnIndexOrThrow(_Location_));
			timing_entry.locationid = c.getInt(c.getColumnIndexOrThrow(_locationid_));
			timing_entry.directionid = c.isNull(c.getColumnIndexOrThrow(_directionid_)) ? null : c.getInt(c.getColumnIndexOrThrow(_directionid_));
			timing_entry.blocknumber = c.getString(c.getColumnIndexOrThrow(_BlockNumber_));
			timing_entry.precinctid = c.isNull(c.getColumnIndexOrThrow(_precinctid_)) ? null : c.getInt(c.getColumnIndexOrThrow(_precinctid_));
			timing_entry.agencyid = c.isNull(c.getColumnIndexOrThrow(_agencyid_)) ? null : c.getInt(c.getColumnIndexOrThrow(_agencyid_));
			timing_entry.meternumber = c.getString(c.getColumnIndexOrThrow(_MeterNumber_));
			timing_entry.Stem1 = c.isNull(c.getColumnIndexOrThrow(_Stem1_)) ? null : c.getInt(c.getColumnIndexOrThrow(_Stem1_));
			timing_entry.Stem2 = c.isNull(c.getColumnIndexOrThrow(_Stem2_)) ? null : c.getInt(c.getColumnIndexOrThrow(_Stem2_));
			// A GPSCoordinates object is always created, even when the stored latitude, longitude
			// and accuracy are NULL, in which case they read as 0.
			timing_entry.GPSPoint = new RealtimePing.GPSCoordinates();
			timing_entry.GPSPoint.Latitude = c.getDouble(c.getColumnIndexOrThrow(_Latitude_));
			timing_entry.GPSPoint.Longitude = c.getDouble(c.getColumnIndexOrThrow(_Longitude_));
			timing_entry.GPSPoint.Accuracy = c.getInt(c.getColumnIndexOrThrow(_Accuracy_));
			
			return timing_entry;
			
		} catch(IllegalArgumentException e) { e.getMessage(); return new TimingEntry(); }
	}
	
	// Used for inserting or updating timing entries
	private ContentValues extractValuesFromTimingEntry(TimingEntry entry)
	{
		// The guid is written as its string form, and a null guid is written as SQL NULL.
		ContentValues values = new ContentValues();
		if(entry.guid != null) values.put(_guid_, entry.guid.toString()); else values.putNull(_guid_);
		// A null ChalkTime is stored as 0, which satisfies the column's not-null rule.
		values.put(_ChalkTime_, entry.ChalkTime != null ? entry.ChalkTime.getTime() : 0);
		values.put(_badgeid_, entry.badgeid);
		values.put(_UnitID_, entry.UnitID);
		values.put(_Removed_, entry.Removed ? 1 : 0);
		values.put(_Ticketed_, entry.Ticketed ? 1 : 0);
		values.put(_PlateNumber_, entry.platenumber);
		values.put(_stateid_, entry.stateid);
		values.put(_VIN_, entry.vin);
		if(entry.Location != null) values.put(_Location_, entry.Location); else values.putNull(_Location_);
		values.put(_locationid_, entry.locationid);
		values.put(_directionid_, entry.directionid);
		values.put(_BlockNumber_, entry.blocknumber);
		values.put(_precinctid_, entry.precinctid);
		values.put(_agencyid_, entry.agencyid);
		values.put(_MeterNumber_, entry.meternumber);
		values.put(_Stem1_, entry.Stem1);
		values.put(_Stem2_, entry.Stem2);
		// Without a GPS point, all three coordinate columns are stored as NULL rather than 0.
		if(entry.GPSPoint != null)
		{
			values.put(_Latitude_, entry.GPSPoint.Latitude);
			values.put(_Longitude_, entry.GPSPoint.Longitude);
			values.put(_Accuracy_, entry.GPSPoint.Accuracy);
		}
		else
		{
			values.putNull(_Latitude_);
			values.putNull(_Longitude_);
			values.putNull(_Accuracy_);
		}
		return values;
	}

}
