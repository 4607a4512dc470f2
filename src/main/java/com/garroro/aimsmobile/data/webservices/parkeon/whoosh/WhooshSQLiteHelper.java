/*
 * Keeps a local SQLite table of zones, each row holding a code, a description and an autoincrement
 * id. A caller must call open() before any data method, and close() ends that state. Every data
 * method checks open_connection and returns nothing, false or an empty list when the helper is not
 * open. zoneExists, updateZone and deleteZone find rows by description, although the schema does
 * not make description unique. Each data method locks on the helper instance, so open() and
 * close() cannot swap the shared database handle while a query is running.
 */
package com.garroro.aimsmobile.data.webservices.parkeon.whoosh;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garroro.aimsmobile.api.data.Zone;

import java.util.ArrayList;
import java.util.List;

public class WhooshSQLiteHelper extends SQLiteOpenHelper
{
    // Table Name
    public static final String _AS_Zones_="AS_Zones";

    // Table columns
    public static final String _zoneid_         ="zoneid";
    public static final String _Code_           ="Code";
    public static final String _Description_    ="Description";

    // Database
    private static final String DATABASE_NAME   ="parkeon.whoosh.db";
    /**
     * Raising this value makes Android call onUpgrade on the next open, and onUpgrade drops every
     * stored zone.
     */
    private static final int DATABASE_VERSION   =1;

    // Database creation sql statement
    private static final String DATABASE_DROP   = "DROP TABLE IF EXISTS "+_AS_Zones_;
    /**
     * zoneid is never written by extractValuesFromZone, so SQLite assigns it on each insert.
     */
    private static final String DATABASE_CREATE = "create "+ "table if not exists "+_AS_Zones_+
            "("+
            _zoneid_         +" integer primary key autoincrement, "+
            _Code_           +" text not null, "                    +
            _Description_    +" text not null"                      +
            ");";

    // database connections
    private SQLiteDatabase database;
    private String[] allColumns=
            {
                    _zoneid_,_Code_,_Description_
            };
    /**
     * Set by open() and cleared by close(); the data methods check it because database is null
     * before open() and after close().
     */
    private boolean open_connection=false;

    public WhooshSQLiteHelper(Context context)
    {
        super(context,DATABASE_NAME,null,DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db,int oldVersion,int newVersion)
    {
        // Upgrade does not migrate rows: the table is dropped and rebuilt empty.
        db.execSQL(DATABASE_DROP);
        onCreate(db);
    }

    public void open() throws SQLException
    {
        synchronized(this)
        {
            // On first use this creates the file and runs onCreate; if it throws, open_connection
            // stays false and the data methods keep returning early.
            database       =getWritableDatabase();
            open_connection=true;
        }
    }

    @Override
    public void close()
    {
        synchronized(this)
        {
            open_connection=false;
            if (database!=null)
                database.close();
            // Clearing the handle means a later open() fetches a fresh connection instead of
            // reusing a closed one.
            database       =null;
        }
    }

    public void clearTable()
    {
        synchronized(this)
        {
            if (!open_connection)
                return;

            // A null where clause deletes all rows but keeps the table, unlike recreateTable.
            database.delete(_AS_Zones_, null, null);
        }
    }

    public void recreateTable()
    {
        synchronized(this)
        {
            if (!open_connection)
                return;

            // Drop then create gives a fresh empty table with the current schema.
            database.execSQL(DATABASE_DROP);
            database.execSQL(DATABASE_CREATE);
        }
    }

    public boolean zoneExists(Zone z)
    {
        synchronized(this)
        {
            if (!open_connection)
                return false;

            if ((z==null) || (z.description==null))
                return false;

            String colum[]={_Description_};
            String where=_Description_+" = ?";
            Cursor cr=null;

            int c=0;
            try
            {
                // Only the description column is fetched because the rows are only counted.
                cr=database.query(_AS_Zones_,colum,where,new String[]{z.description},null,null,null,null);

                cr.moveToFirst();

                while (!cr.isAfterLast())
                {
                    c++;
                    cr.moveToNext();
                }
            }
            finally
            {
                if (cr!=null) cr.close();
            }

            // True only for exactly one match: if insertZone stored the same description twice,
            // the count is 2 and this returns false, the same as for no match.
            return c == 1;
        }
    }

    public List<Zone> getAllZones()
    {
        synchronized(this)
        {
            if (!open_connection)
                return new ArrayList<Zone>();

            List<Zone> response = new ArrayList<Zone>();

            Cursor cursor = null;

            try
            {
                cursor=database.query(_AS_Zones_,allColumns,null,null,null,null,null,null);

                // On an empty result isAfterLast is already true, so the loop is skipped and an
                // empty list is returned.
                cursor.moveToFirst();
                while (!cursor.isAfterLast())
                {
                    Zone z = cursorToZone(cursor);
                    response.add(z);
                    cursor.moveToNext();
                }
            }
            finally
            {
                if (cursor!=null)
                    cursor.close();
            }

            return response;
        }
    }

    /**
     * No duplicate check is made, so calling this twice with the same description stores two rows.
     */
    public void insertZone(Zone z)
    {
        synchronized (this)
        {
            if (!open_connection)
                return;

            if (z == null)
                return;

            ContentValues row = extractValuesFromZone(z);
            database.insert(_AS_Zones_,null,row);
        }
    }

    public boolean updateZone(Zone z)
    {
        synchronized(this)
        {
            if (!open_connection)
                return false;

            if ((z==null) || (z.description==null))
                return false;

            ContentValues row  = extractValuesFromZone(z);
            String        sel  = _Description_ +" = ?";
            String[]      args = { z.description };
            // Rewrites code and description on every row with that description; n is the number of
            // rows changed, so 0 means no match.
            int           n    = database.update(_AS_Zones_,row,sel,args);

            return n != 0;
        }
    }

    public void deleteZone(Zone z)
    {
        synchronized(this)
        {
            if (!open_connection)
                return;

            if ((z==null) || (z.description==null))
                return;

            String sel  = _Description_ +" = ?";
            String[] args = { z.description };
            // Removes every row whose description matches, including duplicates.
            database.delete(_AS_Zones_,sel,args);
        }
    }

    private ContentValues extractValuesFromZone(Zone z)
    {
        ContentValues values=new ContentValues();

        // Both columns are declared not null, so a Zone with a null code or description cannot be
        // stored.
        values.put(_Code_       ,z.code);
        values.put(_Description_,z.description);

        return values;
    }

    private Zone cursorToZone(Cursor cursor)
    {
        try
        {
            Zone z=new Zone();

            // getColumnIndexOrThrow throws IllegalArgumentException when a column is absent; the
            // catch then returns an empty Zone, which getAllZones still adds to its list.
            z.code       =cursor.getString(cursor.getColumnIndexOrThrow(_Code_));
            z.description=cursor.getString(cursor.getColumnIndexOrThrow(_Description_));

            return z;
        }
        catch(IllegalArgumentException e)
        {
            return new Zone();
        }
    }
}
