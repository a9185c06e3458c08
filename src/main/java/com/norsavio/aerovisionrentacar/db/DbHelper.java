package com.norsavio.aerovisionrentacar.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one local database: the signed-in user, and the countries and providers the splash
 * screen syncs from the web service.
 */
public class DbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "aerovisionrentacar.db";
    /**
     * Raising this runs onUpgrade, which drops all three tables, the signed-in user included.
     */
    private static final int DATABASE_VERSION = 1;

    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every column is text and no table has a key or uniqueness rule, so duplicate rows are
        // kept.
        db.execSQL("create table users (id text, userGroup text, userGroupId text, providerCode text, username text, "
                + "firstName text, lastName text, email text, phone text, phoneCode text, countryCode text, "
                + "language text, loginToken text)");
        db.execSQL("create table countries (id text, code text, name text, phoneCode text)");
        db.execSQL("create table providers (id text, code text, name text, logo text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("drop table if exists users");
        db.execSQL("drop table if exists countries");
        db.execSQL("drop table if exists providers");
        onCreate(db);
    }

    /**
     * Returns the first column of the query's first row, or "" when there is none.
     */
    protected String getValue(String sql, String... args) {
        Cursor cursor = this.getReadableDatabase().rawQuery(sql, args);
        // The arguments are bound to the "?" placeholders. The cursor is closed before returning,
        // whether or not a row was found.
        String value = cursor.moveToFirst() ? cursor.getString(0) : "";
        cursor.close();
        return value;
    }
}
