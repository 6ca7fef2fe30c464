/*
 * Serves a file picker's document URIs from files in the cache folder, keyed by the URI's last
 * segment. A query returns one row with the display name and size, and openFile opens the file
 * itself. insert, delete and update change nothing.
 */
package jp.vellevio.webmemo;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The documents a file picker hands back, as content://test.documents/NAME, kept in the cache
 * folder: their name and size, and their bytes to read or write.
 */
public final class PickedDocuments extends ContentProvider {

    public static Uri uri(String name) {
        return Uri.parse("content://test.documents/" + name);
    }

    private File file(Uri uri) {
        return new File(getContext().getCacheDir(), uri.getLastPathSegment());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        // A missing file reports size 0, because File.length returns 0 for it.
        cursor.addRow(new Object[] {uri.getLastPathSegment(), file(uri).length()});
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode string, such as r or w, is parsed into open flags; opening a missing file for
        // reading throws FileNotFoundException.
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return "application/zip";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
