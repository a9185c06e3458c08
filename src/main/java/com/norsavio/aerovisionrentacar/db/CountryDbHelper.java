package com.norsavio.aerovisionrentacar.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Stores the countries synced from the web service in the "countries" table.
 */
public class CountryDbHelper extends DbHelper {
    public CountryDbHelper(Context context) {
        super(context);
    }

    /**
     * Missing keys are stored as "". The table has no key, so inserting a country twice leaves two
     * rows. Always returns true; the row id db.insert gives back is not checked.
     */
    public boolean insert(Hashtable<String, String> data) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("id", (data.containsKey("id")) ? data.get("id") : "");
        values.put("code", (data.containsKey("code")) ? data.get("code") : "");
        values.put("name", (data.containsKey("name")) ? data.get("name") : "");
        values.put("phoneCode", (data.containsKey("phoneCode")) ? data.get("phoneCode") : "");

        db.insert("countries", (String) null, values);
        return true;
    }

    public Integer deleteAll() {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete("countries", null, null);
    }

    /**
     * Spinner labels such as "United States (+1)": the phone code in brackets always starts with
     * "+", because callers put it in front of the phone number.
     */
    public ArrayList<String> getCountries() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select name, phoneCode from countries order by name", null);

        ArrayList<String> countries = new ArrayList<>();
        while (cursor.moveToNext()) {
            String phoneCode = cursor.getString(cursor.getColumnIndex("phoneCode"));
            // Adds the "+" only when it is missing: "1" becomes "+1", and "+1" stays as it is.
            if (!phoneCode.startsWith("+")) phoneCode = "+" + phoneCode;
            countries.add(cursor.getString(cursor.getColumnIndex("name")) + " (" + phoneCode + ")");
        }
        cursor.close();
        return countries;
    }

    /**
     * Returns the name of the country with the given code, or "" when there is none.
     */
    public String getCountry(String countryCode) {
        // getValue takes the first row, so with duplicate codes or names, whichever row SQLite
        // returns first wins.
        return getValue("select name from countries where code = ?", countryCode);
    }

    /**
     * Returns the code of the country with the given name, or "" when there is none.
     */
    public String getCountryCode(String name) {
        return getValue("select code from countries where name = ?", name);
    }
}
