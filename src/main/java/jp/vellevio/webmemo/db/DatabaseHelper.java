/*
 * Opens and creates the app's SQLite database with a memos table and a folder tree. Folder
 * deletion cascades through a trigger that depends on recursive triggers being on, which
 * onConfigure enables for each connection before onCreate runs.
 */
package jp.vellevio.webmemo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * gamenmemo.db: the memos (gamenmemos) and the folder tree (folders) with its one root row.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context) {
        super(context, "gamenmemo.db", null, 1);
        // Backup and restore copy the database file alone, so every commit must be in it.
        setWriteAheadLoggingEnabled(false);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        db.execSQL("PRAGMA recursive_triggers = ON");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // visits is the only column with NOT NULL and a default, so a memo inserted without it
        // starts at 0.
        db.execSQL("CREATE TABLE gamenmemos ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, url TEXT, favicon BLOB, thumbnail BLOB, "
                + "type TEXT, html_file_path TEXT, html_file_encoding TEXT, image_file_path TEXT, "
                + "image_file_format TEXT, webarchive_file_path TEXT, webarchive_file_format TEXT, "
                + "folder_id INTEGER, sort_order INTEGER, visits INTEGER NOT NULL DEFAULT 0, "
                + "date INTEGER, created INTEGER, modified INTEGER)");
        db.execSQL("CREATE TABLE folders ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, parent_id INTEGER, "
                + "sort_order INTEGER NOT NULL DEFAULT 0, root INTEGER NOT NULL DEFAULT 0)");

        // A deleted folder takes its memos and subfolders with it, at any depth (recursive triggers).
        db.execSQL("CREATE TRIGGER folder_deleted AFTER DELETE ON folders BEGIN "
                + "DELETE FROM gamenmemos WHERE folder_id = OLD._id; "
                + "DELETE FROM folders WHERE parent_id = OLD._id; END");

        // ルートフォルダ
        ContentValues root = new ContentValues();
        root.put("name", "Home");
        // The root row is marked by root = 1 and has parent_id -1, so no folder row is its parent.
        root.put("parent_id", -1);
        root.put("root", 1);
        db.insert("folders", null, root);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
