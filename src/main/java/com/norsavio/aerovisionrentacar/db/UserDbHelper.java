/*
 * Stores and reads the signed-in user's profile in the SQLite table users, using the writable and
 * readable databases that the inherited DbHelper opens. insert writes one row from a string map
 * and fills every absent key with an empty string. update changes only the columns it is given, on
 * rows whose email matches. Each getter runs an unfiltered select and reads its column from the
 * first row the cursor returns, falling back to an empty string when the table is empty. With
 * several rows, the answer depends on a row order that the query does not fix. deleteAll clears
 * the table, and getResult copies the first row into a map.
 */
package com.norsavio.aerovisionrentacar.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Hashtable;

public class UserDbHelper extends DbHelper {
    public UserDbHelper(Context context) {
        super(context);
    }

    /**
     * Builds one row from the map. The input key userId goes to column id, and every other key
     * keeps its own name. A missing key is stored as an empty string rather than NULL, so
     * getResult never meets a NULL value in rows written here.
     */
    public boolean insert(Hashtable<String, String> data) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        // Hashtable holds no null values, so a present key always yields a non-null string. For
        // example, {userId=42} gives id "42" and "" in each of the other twelve columns.
        values.put("id", (data.containsKey("userId")) ? data.get("userId") : "");
        values.put("userGroup", (data.containsKey("userGroup")) ? data.get("userGroup") : "");
        values.put("userGroupId", (data.containsKey("userGroupId")) ? data.get("userGroupId") : "");
        values.put("providerCode", (data.containsKey("providerCode")) ? data.get("providerCode") : "");
        values.put("username", (data.containsKey("username")) ? data.get("username") : "");
        values.put("firstName", (data.containsKey("firstName")) ? data.get("firstName") : "");
        values.put("lastName", (data.containsKey("lastName")) ? data.get("lastName") : "");
        values.put("email", (data.containsKey("email")) ? data.get("email") : "");
        values.put("phone", (data.containsKey("phone")) ? data.get("phone") : "");
        values.put("phoneCode", (data.containsKey("phoneCode")) ? data.get("phoneCode") : "");
        values.put("countryCode", (data.containsKey("countryCode")) ? data.get("countryCode") : "");
        values.put("language", (data.containsKey("language")) ? data.get("language") : "");
        values.put("loginToken", (data.containsKey("loginToken")) ? data.get("loginToken") : "");

        // SQLiteDatabase.insert returns the new row id, or -1 on error. That value is dropped and
        // the method returns true in every case. Nothing here removes earlier rows, so a second
        // insert adds a second row unless the table's constraints reject it.
        db.insert("users", null, values);
        return true;
    }

    /**
     * Sets only the columns whose keys are present, on every row whose email equals the email
     * argument. The email is bound as a parameter, so its text is not read as SQL.
     */
    public boolean update(String email, Hashtable<String, String> data) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        // The input key userId maps to column id, the same as in insert.
        if (data.containsKey("userId")) values.put("id", data.get("userId"));
        if (data.containsKey("userGroup")) values.put("userGroup", data.get("userGroup"));
        if (data.containsKey("userGroupId")) values.put("userGroupId", data.get("userGroupId"));
        if (data.containsKey("providerCode")) values.put("providerCode", data.get("providerCode"));
        if (data.containsKey("username")) values.put("username", data.get("username"));
        if (data.containsKey("firstName")) values.put("firstName", data.get("firstName"));
        if (data.containsKey("lastName")) values.put("lastName", data.get("lastName"));
        // If the map carries a new email, the row's email changes, so later calls must pass the
        // new address to match that row.
        if (data.containsKey("email")) values.put("email", data.get("email"));
        if (data.containsKey("phone")) values.put("phone", data.get("phone"));
        if (data.containsKey("phoneCode")) values.put("phoneCode", data.get("phoneCode"));
        if (data.containsKey("countryCode")) values.put("countryCode", data.get("countryCode"));
        if (data.containsKey("language")) values.put("language", data.get("language"));
        if (data.containsKey("loginToken")) values.put("loginToken", data.get("loginToken"));

        // If none of the thirteen keys is present, values is empty and SQLiteDatabase.update
        // throws IllegalArgumentException. The affected-row count is dropped, so an email that
        // matches nothing still returns true.
        db.update("users", values, "email = ? ", new String[]{email});
        return true;
    }

    /**
     * A null where clause deletes every row. The return value is the number of rows removed, boxed
     * to Integer; for example, 1 after a single insert.
     */
    public Integer deleteAll() {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete("users",
                null,
                null);
    }

    /**
     * The only reader of loginToken, since getResult leaves that column out. Without WHERE or
     * ORDER BY the query returns every row and only the first is read; an empty table gives "".
     */
    public String getLoginToken() {

        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "select loginToken from users";
        Cursor cursor = db.rawQuery(sql, null);

        String loginToken = "";
        if (cursor != null && cursor.moveToFirst()) {
            cursor.moveToFirst();
            loginToken = cursor.getString(cursor.getColumnIndex("loginToken"));
        }
        // The cursor is closed on both paths, but the database itself is not closed here.
        cursor.close();
        return loginToken;
    }

    /**
     * Reads column id, which insert fills from the input key userId.
     */
    public String getUserId() {
        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "select id from users";
        Cursor cursor = db.rawQuery(sql, null);

        String userId = "";
        if (cursor != null && cursor.moveToFirst()) {
            cursor.moveToFirst();
            userId = cursor.getString(cursor.getColumnIndex("id"));
        }
        cursor.close();
        return userId;
    }

    public String getUserGroup() {
        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "select userGroup from users";
        Cursor cursor = db.rawQuery(sql, null);

        String userGroup = "";
        if (cursor != null && cursor.moveToFirst()) {
            cursor.moveToFirst();
            userGroup = cursor.getString(cursor.getColumnIndex("userGroup"));
        }
        cursor.close();
        return userGroup;
    }

    public String getLanguage() {
        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "select language from users";
        Cursor cursor = db.rawQuery(sql, null);

        String language = "";
        if (cursor != null && cursor.moveToFirst()) {
            cursor.moveToFirst();
            language = cursor.getString(cursor.getColumnIndex("language"));
        }
        cursor.close();
        return language;
    }

    /**
     * Joins the first row's first and last name with one space, and blanks are kept: firstName
     * "Ana" with lastName "" gives "Ana ". A NULL column would show up as the text null.
     */
    public String getName() {
        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "select firstName, lastName from users";
        Cursor cursor = db.rawQuery(sql, null);

        String name = "";
        if (cursor != null && cursor.moveToFirst()) {
            cursor.moveToFirst();
            name = cursor.getString(cursor.getColumnIndex("firstName")) + " " + cursor.getString(cursor.getColumnIndex("lastName"));
        }
        cursor.close();
        return name;
    }

    public String getFirstName() {
        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "select firstName from users";
        Cursor cursor = db.rawQuery(sql, null);

        String userFirstName = "";
        if (cursor != null && cursor.moveToFirst()) {
            cursor.moveToFirst();
            userFirstName = cursor.getString(cursor.getColumnIndex("firstName"));
        }
        cursor.close();
        return userFirstName;
    }

    /**
     * Follows the same single-column pattern as the getters above: the first row's value, or ""
     * when no row exists.
     */
    public String getLastName() {
        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "select lastName from users";
        Cursor cursor = db.rawQuery(sql, null);

        String userLastName = "";
        if (cursor != null && cursor.moveToFirst()) {
            cursor.moveToFirst();
            userLastName = cursor.getString(cursor.getColumnIndex("lastName"));
        }
        cursor.close();
        return userLastName;
    }

    public String getProviderCode() {
        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "select providerCode from users";
        Cursor cursor = db.rawQuery(sql, null);

        String providerCode = "";
        if (cursor != null && cursor.moveToFirst()) {
            cursor.moveToFirst();
            providerCode = cursor.getString(cursor.getColumnIndex("providerCode"));
        }
        cursor.close();
        return providerCode;
    }

    public String getCountryCode() {
        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "select countryCode from users";
        Cursor cursor = db.rawQuery(sql, null);

        String countryCode = "";
        if (cursor != null && cursor.moveToFirst()) {
            cursor.moveToFirst();
            countryCode = cursor.getString(cursor.getColumnIndex("countryCode"));
        }
        cursor.close();
        return countryCode;
    }

    public String getPhone() {
        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "select phone from users";
        Cursor cursor = db.rawQuery(sql, null);

        String phone = "";
        if (cursor != null && cursor.moveToFirst()) {
            cursor.moveToFirst();
            phone = cursor.getString(cursor.getColumnIndex("phone"));
        }
        cursor.close();
        return phone;
    }

    public String getPhoneCode() {
        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "select phoneCode from users";
        Cursor cursor = db.rawQuery(sql, null);

        String phoneCode = "";
        if (cursor != null && cursor.moveToFirst()) {
            cursor.moveToFirst();
            phoneCode = cursor.getString(cursor.getColumnIndex("phoneCode"));
        }
        cursor.close();
        return phoneCode;
    }

    public String getEmail() {
        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "select email from users";
        Cursor cursor = db.rawQuery(sql, null);

        String email = "";
        if (cursor != null && cursor.moveToFirst()) {
            cursor.moveToFirst();
            email = cursor.getString(cursor.getColumnIndex("email"));
        }
        cursor.close();
        return email;
    }

    /**
     * Returns "" both for an empty table and for a row where insert got no username key, so the
     * two cases cannot be told apart.
     */
    public String getUsername() {
        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "select username from users";
        Cursor cursor = db.rawQuery(sql, null);

        String username = "";
        if (cursor != null && cursor.moveToFirst()) {
            cursor.moveToFirst();
            username = cursor.getString(cursor.getColumnIndex("username"));
        }
        cursor.close();
        return username;
    }

    public String getUserGroupId() {
        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "select userGroupId from users";
        Cursor cursor = db.rawQuery(sql, null);

        String userGroupId = "";
        if (cursor != null && cursor.moveToFirst()) {
            cursor.moveToFirst();
            userGroupId = cursor.getString(cursor.getColumnIndex("userGroupId"));
        }
        cursor.close();
        return userGroupId;
    }


    /**
     * Copies twelve columns of the first row into a map keyed by column name. The id therefore
     * comes back under the key id, not the userId key that insert takes, and loginToken is not
     * copied. An empty table gives an empty map.
     */
    public Hashtable<String, String> getResult() {
        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "select * from users";
        Cursor cursor = db.rawQuery(sql, null);

        Hashtable<String, String> resultSet = new Hashtable<String, String>();
        if (cursor != null && cursor.moveToFirst()) {
            cursor.moveToFirst();
            // Hashtable.put throws NullPointerException on a null value, so a NULL in any of these
            // columns fails here. Rows written by insert hold "" instead.
            resultSet.put("id", cursor.getString(cursor.getColumnIndex("id")));
            resultSet.put("userGroup", cursor.getString(cursor.getColumnIndex("userGroup")));
            resultSet.put("userGroupId", cursor.getString(cursor.getColumnIndex("userGroupId")));
            resultSet.put("providerCode", cursor.getString(cursor.getColumnIndex("providerCode")));
            resultSet.put("username", cursor.getString(cursor.getColumnIndex("username")));
            resultSet.put("firstName", cursor.getString(cursor.getColumnIndex("firstName")));
            resultSet.put("lastName", cursor.getString(cursor.getColumnIndex("lastName")));
            resultSet.put("email", cursor.getString(cursor.getColumnIndex("email")));
            resultSet.put("phone", cursor.getString(cursor.getColumnIndex("phone")));
            resultSet.put("phoneCode", cursor.getString(cursor.getColumnIndex("phoneCode")));
            resultSet.put("countryCode", cursor.getString(cursor.getColumnIndex("countryCode")));
            resultSet.put("language", cursor.getString(cursor.getColumnIndex("language")));
        }

        cursor.close();
        return resultSet;
    }
}
