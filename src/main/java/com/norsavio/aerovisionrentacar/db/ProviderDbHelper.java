package com.norsavio.aerovisionrentacar.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Stores the providers synced from the web service in the "providers" table. The lists returned
 * by getProviders and getProviderImages are in the same order.
 */
public class ProviderDbHelper extends DbHelper {
    public ProviderDbHelper(Context context) {
        super(context);
    }

    /**
     * Missing keys are stored as "". The table has no key, so duplicates stay. Always returns
     * true; the result of db.insert is not checked.
     */
    public boolean insert(Hashtable<String, String> data) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("id", (data.containsKey("id")) ? data.get("id") : "");
        values.put("code", (data.containsKey("code")) ? data.get("code") : "");
        values.put("name", (data.containsKey("name")) ? data.get("name") : "");
        values.put("logo", (data.containsKey("logo")) ? data.get("logo") : "");

        db.insert("providers", (String) null, values);
        return true;
    }

    public Integer deleteAll() {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete("providers", null, null);
    }

    public ArrayList<String> getProviders() {
        return getColumn("name");
    }

    public ArrayList<String> getProviderImages() {
        return getColumn("logo");
    }

    public ArrayList<Hashtable<String, String>> getProviderDetails() {
        SQLiteDatabase db = this.getReadableDatabase();
        // Sorted by rowid like getColumn, so index i in getProviders, getProviderImages and this
        // list is the same provider, in insertion order.
        Cursor cursor = db.rawQuery("select code, name, logo from providers order by rowid", null);

        ArrayList<Hashtable<String, String>> providers = new ArrayList<>();
        while (cursor.moveToNext()) {
            Hashtable<String, String> provider = new Hashtable<>();
            // Keys are renamed: code, name and logo come back as providerCode, providerName and
            // providerLogo.
            provider.put("providerCode", cursor.getString(cursor.getColumnIndex("code")));
            provider.put("providerName", cursor.getString(cursor.getColumnIndex("name")));
            provider.put("providerLogo", cursor.getString(cursor.getColumnIndex("logo")));
            providers.add(provider);
        }
        cursor.close();
        return providers;
    }

    /**
     * Returns the logo URL of the provider with the given code, or "" when there is none.
     */
    public String getProviderLogoByCode(String code) {
        return getValue("select logo from providers where code = ?", code);
    }

    /**
     * Returns the code of the provider with the given name (as the provider spinners show it), or
     * "" when there is none.
     */
    public String getProviderCode(String name) {
        return getValue("select code from providers where name = ?", name);
    }

    /**
     * The column name goes into the SQL text as it is, so it must be a column of providers. Only
     * "name" and "logo" are passed.
     */
    private ArrayList<String> getColumn(String column) {
        SQLiteDatabase db = this.getReadableDatabase();
        // The rowid order keeps the name and logo lists aligned index by index.
        Cursor cursor = db.rawQuery("select " + column + " from providers order by rowid", null);

        ArrayList<String> values = new ArrayList<>();
        while (cursor.moveToNext()) {
            values.add(cursor.getString(0));
        }
        cursor.close();
        return values;
    }
}
