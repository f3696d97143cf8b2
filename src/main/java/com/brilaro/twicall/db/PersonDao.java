/*
 * Keeps a local list of people (id, name, phone number) in its own SQLite database and answers
 * lookups on it. Phone numbers are matched by exact stored text, and names by a substring pattern.
 * Most methods open the database through the inherited helper and close it again before returning.
 */
package com.brilaro.twicall.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brilaro.twicall.model.Person;

import java.util.ArrayList;
import java.util.List;

public class PersonDao extends DatabaseHelper {
    private static final int DB_VERSION = 1;
    private static final String DB_NAME = "PersonDB.db";
    private static final String DB_TABLE = "Person";
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String PHONE = "phone";
    private static final String CREATE_DDL = "CREATE TABLE IF NOT EXISTS " + DB_TABLE + " (" + ID + " integer primary key, " + NAME + " text, " + PHONE + " text)";
    private static final String DROP_DDL = "DROP TABLE IF EXISTS " + DB_TABLE;
    private static final String[] ALL_COLUMNS = {ID, NAME, PHONE};

    public PersonDao(Context context) {
        super(context, DB_NAME, DB_VERSION, CREATE_DDL, DROP_DDL);
    }

    public void insert(Person person) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(ID, person.getId());
        contentValues.put(NAME, person.getPersonName());
        contentValues.put(PHONE, person.getTelNo());
        // No conflict strategy is given, so a row whose id already exists is not replaced.
        // SQLiteDatabase.insert reports that case by returning -1 rather than throwing.
        super.getWritableDatabase().insert(DB_TABLE, null, contentValues);
        super.close();
    }

    public void truncate() {
        // A null where clause deletes every row, and the table itself stays.
        super.getWritableDatabase().delete(DB_TABLE, null, null);
        super.close();
    }

    public List<Person> getAllPersons() {
        List<Person> personList = new ArrayList<Person>();

        SQLiteDatabase db = super.getReadableDatabase();
        // Rows come back sorted by name. The cursor starts before the first row, so the while loop
        // with moveToNext visits each row once, and an empty table gives an empty list.
        Cursor cursor = db.query(DB_TABLE, ALL_COLUMNS, null, null, null, null, NAME);
        while(cursor.moveToNext()) {
            long id = cursor.getLong(cursor.getColumnIndex(ID));
            String name = cursor.getString(cursor.getColumnIndex(NAME));
            String tel = cursor.getString(cursor.getColumnIndex(PHONE));
            Person person = new Person(id, name, tel);
            personList.add(person);
        }
        cursor.close();
        super.close();
        return personList;
    }

    public boolean isThereNumber(String e164) {
        boolean result = false;
        SQLiteDatabase db = super.getReadableDatabase();
        // Matches on the exact stored phone text through a bound argument. The method returns true
        // when at least one row has that number.
        Cursor cursor = db.query(DB_TABLE, ALL_COLUMNS, PHONE + "=?", new String[] {e164}, null, null, null);
        int count = cursor.getCount();
        if(count != 0) {
            result = true;
        }
        cursor.close();
        return result;
    }

    public Person searchByNumber(String e164) {
        Person person;

        SQLiteDatabase db = super.getReadableDatabase();
        Cursor cursor = db.query(DB_TABLE, ALL_COLUMNS, PHONE + "=?", new String[] {e164}, null, null, null);
        // If several people share the number, only the first matching row is used. If none match,
        // null is returned.
        cursor.moveToFirst();
        if(cursor.getCount() == 0) {
            cursor.close();
            super.close();
            return null;
        }
        long id = cursor.getLong(cursor.getColumnIndex(ID));
        String name = cursor.getString(cursor.getColumnIndex(NAME));
        String phone = cursor.getString(cursor.getColumnIndex(PHONE));
        person = new Person(id, name, phone);
        cursor.close();
        super.close();

        return person;
    }

    public List<Person> searchByName(String query) {
        List<Person> personList = new ArrayList<Person>();

        SQLiteDatabase db = super.getReadableDatabase();
        // The query text is bound and wrapped in % wildcards, so "ka" finds any name containing
        // "ka", and SQLite LIKE matches ASCII letters case-insensitively. A $ in the query escapes
        // a following % or _ so it matches literally. Results are not sorted.
        Cursor cursor = db.rawQuery("select id, name, phone from Person where name like '%' || ? || '%' ESCAPE '$'", new String[] {query});
        cursor.moveToFirst();
        if(cursor.getCount() == 0) {
            cursor.close();
            super.close();
            return personList;
        }
        do {
            long id = cursor.getLong(cursor.getColumnIndex(ID));
            String name = cursor.getString(cursor.getColumnIndex(NAME));
            String tel = cursor.getString(cursor.getColumnIndex(PHONE));
            Person person = new Person(id, name, tel);
            personList.add(person);
        } while(cursor.moveToNext());
        cursor.close();
        super.close();
        return personList;
    }
}
