/*
 * Keeps one SQLite handle on the trophies database, opened in the constructor and held until
 * closeDatabase(), for reads and writes on the trophy table. Trophy lists come from one private
 * query that adds a caller's WHERE clause and bound arguments to a fixed column list, sorted by
 * id. The per-subject rules use their own query. Unlocking sets the unlocked column to 1 for one
 * id, and the reset sets it to 0 on all rows.
 */
package com.selderex.mobibrevet.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selderex.mobibrevet.model.Trophy;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and updates the trophies database (copied from the assets on first use). Close it with
 * closeDatabase().
 */
public class TrophiesTools {
    /**
     * The column order here fixes the cursor indexes 0 to 4 that loadTrophies reads. A clause
     * appended to it must start with a space, as " WHERE id = ?" does.
     */
    private static final String SELECT_TROPHIES = "SELECT id, name, description, picto_prefix, unlocked FROM trophy";

    private final SQLiteDatabase db;

    public TrophiesTools(Context context) {
        db = new DatabaseHelper(context, getDatabaseName(context), 4).openDataBase();
    }

    public static String getDatabaseName(Context context) {
        return "trophies.db";
    }

    /**
     * Never null: an unknown id gives a locked trophy with empty texts.
     */
    public Trophy loadTrophyById(int id) {
        // The id is passed as a bound argument, not pasted into the SQL text. Only the first
        // matching row is used.
        List<Trophy> trophies = loadTrophies(" WHERE id = ?", String.valueOf(id));
        return trophies.isEmpty() ? new Trophy(id, "", "", "trophy", false) : trophies.get(0);
    }

    public List<Trophy> loadAllTrophies() {
        return loadTrophies("");
    }

    /**
     * The subject's trophies as {id, percent}: unlocked once the subject progress reaches percent.
     */
    public List<int[]> loadSubjectTrophyRules(String subjectId) {
        List<int[]> rules = new ArrayList<int[]>();
        // Each row becomes a two-int array in id order; for example, a row with id 12 and percent
        // 50 gives {12, 50}.
        Cursor cursor = db.rawQuery("SELECT id, percent FROM trophy WHERE subject_id = ? ORDER BY id", new String[]{subjectId});
        while (cursor.moveToNext()) {
            rules.add(new int[]{cursor.getInt(0), cursor.getInt(1)});
        }
        cursor.close();
        return rules;
    }

    public void unlockTrophy(int id) {
        ContentValues values = new ContentValues();
        values.put("unlocked", 1);
        // An unknown id matches no row, so nothing changes and nothing is thrown.
        db.update("trophy", values, "id = ?", new String[]{String.valueOf(id)});
    }

    // Locks every trophy again
    public void resetUnlockedTrophy() {
        ContentValues values = new ContentValues();
        values.put("unlocked", 0);
        db.update("trophy", values, null, null);
    }

    public void closeDatabase() {
        db.close();
    }

    private List<Trophy> loadTrophies(String where, String... args) {
        List<Trophy> trophies = new ArrayList<Trophy>();
        // With an empty where, the SQL is the fixed select plus " ORDER BY id", and the varargs
        // array is empty.
        Cursor cursor = db.rawQuery(SELECT_TROPHIES + where + " ORDER BY id", args);
        while (cursor.moveToNext()) {
            // unlocked is stored as an integer, and any non-zero value reads as true.
            trophies.add(new Trophy(cursor.getInt(0), cursor.getString(1), cursor.getString(2),
                    cursor.getString(3), cursor.getInt(4) != 0));
        }
        cursor.close();
        return trophies;
    }
}
