/*
 * Keeps saved accounts in one SQLite table on the device, through a helper bound to the root
 * activity's application context. Login saves or replaces a row by server id and moves the default
 * flag to it. Logout clears the flag. The screens read rows back through query, always ordered by
 * id.
 */
package com.valvinex.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valvinex.Global;

import java.util.ArrayList;
import java.util.List;

/**
 * The accounts that logged in on this device; the current one is flagged as default.
 */
public class DbModel extends SQLiteOpenHelper {
    private static DbModel _instance;
    private final Context _context;

    private DbModel(Context context) {
        // Uses the database file valvinex.db at schema version 1; onCreate builds the table the
        // first time the file is opened.
        super(context, "valvinex.db", null, 1);
        _context = context;
    }

    /**
     * Opened on the root activity's application, again when the game was started anew.
     */
    public static synchronized DbModel getInstance() {
        Context context = Global.getInstance().getRootActivity().getApplicationContext();
        // Comparing contexts makes the helper follow Global's current root activity, so
        // getInstance needs that activity set first.
        if (_instance == null || _instance._context != context) {
            _instance = new DbModel(context);
        }
        return _instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE accounts (id INTEGER PRIMARY KEY, name TEXT, token TEXT,"
                + " type INTEGER, is_default INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public List<Account> getAllAccounts() {
        return query(null, null);
    }

    public Account getAccount(long id) {
        List<Account> accounts = query("id = ?", new String[]{String.valueOf(id)});
        // Ids are primary keys, so at most one row matches; null means no such account.
        return accounts.isEmpty() ? null : accounts.get(0);
    }

    private List<Account> query(String selection, String[] args) {
        List<Account> accounts = new ArrayList<Account>();
        try (Cursor cursor = getReadableDatabase().query("accounts",
                new String[]{"id", "name", "token", "type", "is_default"}, selection, args,
                null, null, "id")) {
            while (cursor.moveToNext()) {
                // Columns come back in the order listed above. is_default counts only when it is
                // exactly 1, so a NULL reads as false.
                accounts.add(new Account(cursor.getLong(0), cursor.getString(1),
                        cursor.getString(2), cursor.getInt(3), cursor.getInt(4) == 1));
            }
        }
        return accounts;
    }

    /**
     * Saves a logged-in account as the only default one.
     */
    public void saveAccount(long id, String name, String token, int type) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("name", name);
        values.put("token", token);
        values.put("type", type);
        // Replace deletes the old row with this id and inserts the new one without is_default, so
        // the flag stays NULL until updateDefaultAccount sets it. For example, saving 7 and then 8
        // leaves 7 at 0 and 8 at 1.
        getWritableDatabase().insertWithOnConflict("accounts", null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
        updateDefaultAccount(id);
    }

    public void updateDefaultAccount(long id) {
        // Clearing every row first keeps at most one default; an id with no row leaves none
        // marked.
        clearDefaultAccount();
        ContentValues values = new ContentValues();
        values.put("is_default", 1);
        getWritableDatabase().update("accounts", values, "id = ?",
                new String[]{String.valueOf(id)});
    }

    /**
     * Logging out: no account is current until the next login.
     */
    public void clearDefaultAccount() {
        ContentValues values = new ContentValues();
        values.put("is_default", 0);
        getWritableDatabase().update("accounts", values, null, null);
    }

    public void deleteAccount(long id) {
        getWritableDatabase().delete("accounts", "id = ?", new String[]{String.valueOf(id)});
    }
}
