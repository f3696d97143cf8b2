/*
 * Opens a named, versioned SQLite database whose schema comes from two SQL strings given by the
 * subclass: one creates the table and the other drops it.
 */
package com.brilaro.twicall.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brilaro.twicall.utils.Log;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = DatabaseHelper.class.getSimpleName();
    private String createDDL;
    private String dropDDL;

    public DatabaseHelper(Context context, String name, int version, String createDDL, String dropDDL) {
        super(context, name, null, version);
        this.createDDL = createDDL;
        this.dropDDL = dropDDL;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "## onCreate");
        db.execSQL(createDDL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "## onUpgrade");
        // Any version change drops the table and all its rows, then onCreate rebuilds it empty.
        db.execSQL(dropDDL);
        onCreate(db);
    }
}
