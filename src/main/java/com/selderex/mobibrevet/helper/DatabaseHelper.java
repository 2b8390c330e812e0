package com.selderex.mobibrevet.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Gives access to a prepackaged database: the asset databases/<name> is copied to the app's
 * database folder on first use, then opened from there.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private final Context context;
    private final String dbName;

    public DatabaseHelper(Context context, String dbName, int version) {
        super(context, dbName, null, version);
        this.context = context;
        this.dbName = dbName;
    }

    /**
     * Only checks that the database file exists; nothing is created, copied or opened.
     */
    public boolean checkDataBase() {
        return context.getDatabasePath(dbName).exists();
    }

    /**
     * Copies the database from the assets when missing, then opens it. The caller closes it.
     */
    public SQLiteDatabase openDataBase() {
        File dbFile = context.getDatabasePath(dbName);
        // UI thread and background tasks may ask for the same database at the same time.
        synchronized (DatabaseHelper.class) {
            if (!dbFile.exists()) {
                copyDataBase(dbFile);
            }
        }
        return SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    }

    private void copyDataBase(File dbFile) {
        dbFile.getParentFile().mkdirs();
        // Copied under a temporary name first so that a failed copy leaves no half database.
        File tmpFile = new File(dbFile.getPath() + ".tmp");
        try {
            InputStream in = context.getAssets().open("databases/" + dbName);
            OutputStream out = new FileOutputStream(tmpFile);
            try {
                byte[] buffer = new byte[8192];
                int length;
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
            } finally {
                in.close();
                out.close();
            }
            if (!tmpFile.renameTo(dbFile)) {
                throw new IOException("Cannot rename " + tmpFile);
            }
        } catch (IOException e) {
            tmpFile.delete();
            throw new RuntimeException("Error copying database " + dbName, e);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
