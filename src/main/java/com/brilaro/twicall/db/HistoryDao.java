/*
 * Stores call history records (phone number, duration in seconds, direction code and time) in
 * their own SQLite database and reads them back by direction. Each public method opens the
 * database through the inherited helper, runs one statement and closes it again, so no connection
 * is held between calls. The two list readers share cursorToList, which turns rows into History
 * objects.
 */
package com.brilaro.twicall.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brilaro.twicall.Direction;
import com.brilaro.twicall.model.History;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HistoryDao extends DatabaseHelper {
    private static final String TAG = HistoryDao.class.getSimpleName();
    private static final int DB_VERSION = 1;
    private static final String DB_NAME = "History.db";
    private static final String DB_TABLE = "History";
    private static final String ID = "id";
    private static final String PHONE = "phone";
    private static final String SEC = "sec";
    private static final String DIRECTION = "direction";
    private static final String DATE = "date";
    /**
     * Dates are stored as epoch milliseconds and directions as their integer code, so both columns
     * are integer.
     */
    private static final String CREATE_DDL = "CREATE TABLE IF NOT EXISTS " + DB_TABLE + " (" +
            ID + " integer primary key, " +
            PHONE + " text, " +
            SEC + " integer, " +
            DIRECTION + " integer, " +
            DATE + " integer)";
    private static final String DROP_DDL = "DROP TABLE IF EXISTS " + DB_TABLE;

    private static final String[] ALL_COLUMNS = {ID, PHONE, SEC, DIRECTION, DATE};

    public HistoryDao(Context context) {
        super(context, DB_NAME, DB_VERSION, CREATE_DDL, DROP_DDL);
    }

    public void insert(History history) {
        ContentValues contentValues = new ContentValues();
        // The id is written explicitly. Because it is the integer primary key, inserting an
        // existing id replaces that row.
        contentValues.put(ID, history.getId());
        contentValues.put(PHONE, history.getPhone());
        contentValues.put(SEC, history.getSeconds());
        contentValues.put(DIRECTION, history.getDirection().getCode());
        contentValues.put(DATE, history.getDate().getTime());
        super.getWritableDatabase().insertWithOnConflict(DB_TABLE, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
        // Closes the helper's database, and the next get...Database call opens it again.
        super.close();
    }

    public List<History> getInboundList() {
        SQLiteDatabase db = super.getReadableDatabase();
        // The limit clause is passed in the orderBy argument, so the query returns at most the 100
        // newest inbound rows. The direction code is placed straight into the selection.
        Cursor cursor = db.query(DB_TABLE, ALL_COLUMNS, DIRECTION + "=" + Direction.Inbound.getCode(), null, null, null, DATE + " DESC limit 100");
        List<History> historyList = cursorToList(cursor);
        cursor.close();
        super.close();
        return historyList;
    }

    public List<History> getOutboundList() {
        SQLiteDatabase db = super.getReadableDatabase();
        // Runs the same query as getInboundList but with the outbound code, so it returns at most
        // the 100 newest rows.
        Cursor cursor = db.query(DB_TABLE, ALL_COLUMNS, DIRECTION + "=" + Direction.Outbound.getCode(), null, null, null, DATE + " DESC limit 100");
        List<History> historyList = cursorToList(cursor);
        cursor.close();
        super.close();
        return historyList;
    }

    private List<History> cursorToList(Cursor cursor) {
        List<History> historyList = new ArrayList<History>();
        // moveToFirst comes before the count check so that, when rows exist, the do-while reads
        // the first row before advancing. An empty result returns an empty list.
        cursor.moveToFirst();
        if(cursor.getCount() == 0) {
            return historyList;
        }
        do {
            long id = cursor.getLong(cursor.getColumnIndex(ID));
            String phone = cursor.getString(cursor.getColumnIndex(PHONE));
            int sec = cursor.getInt(cursor.getColumnIndex(SEC));
            // Direction is rebuilt from its stored code, and the long date becomes a Date, which
            // reverses the conversions done in insert.
            Direction direction = Direction.getFromCode(cursor.getInt(cursor.getColumnIndex(DIRECTION)));
            long date = cursor.getLong(cursor.getColumnIndex(DATE));
            History history = new History(id, phone, sec, direction, new Date(date));
            historyList.add(history);
        } while(cursor.moveToNext());
        return historyList;
    }
}
