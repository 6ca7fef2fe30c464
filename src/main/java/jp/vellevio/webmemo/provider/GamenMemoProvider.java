/*
 * Exposes two SQLite tables, gamenmemos and folders, through content URIs, and fills in derived
 * columns as rows are written. The static matcher turns each URI into one of four codes that every
 * operation switches on. Codes 1000 and 1002 address a whole table, and 1001 and 1003 address a
 * single row whose id comes from the last path segment. Single and bulk inserts both go through
 * insertRecord, which stamps times, picks a sort order and falls back to the root folder found by
 * getRootFolderId. Deleting memos first closes the gap in sort_order that the removed rows leave,
 * and each write then notifies the resolver on the request URI.
 */
package jp.vellevio.webmemo.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.google.common.base.Strings;

import jp.vellevio.webmemo.backup.MemoContract;
import jp.vellevio.webmemo.db.DatabaseHelper;

/**
 * 画面メモとフォルダの ContentProvider.
 *
 * <pre>
 * 1000: gamenmemos
 * 1001: gamenmemos/#
 * 1002: gamenmemos/folder
 * 1003: gamenmemos/folder/#
 * </pre>
 */
public class GamenMemoProvider extends ContentProvider {

    /**
     * Uriマッチャー.
     */
    private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // The # wildcard matches only digits, so for codes 1001 and 1003 the last path segment
        // that later goes into an _id condition is numeric.
        uriMatcher.addURI("jp.vellevio.webmemo.provider", "gamenmemos", 1000);
        uriMatcher.addURI("jp.vellevio.webmemo.provider", "gamenmemos/#", 1001);
        uriMatcher.addURI("jp.vellevio.webmemo.provider", "gamenmemos/folder", 1002);
        uriMatcher.addURI("jp.vellevio.webmemo.provider", "gamenmemos/folder/#", 1003);
    }

    /** SQLite. */
    private DatabaseHelper dbHelper;

    /**
     * ルートID取得.
     *
     * @return ルートID
     */
    private int getRootFolderId() {

        // ルートフォルダ
        Cursor cursor = dbHelper
                .getReadableDatabase()
                .query("folders", null, "root=1", null, null, null, null,
                        null);

        // The root folder is looked up again on each call; if several rows have root=1, the first
        // row the query returns wins.
        try {
            if (cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndex("_id"));
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Reached when no folder has root=1, so any memo or folder insert that lacks folder_id or
        // parent_id fails here before anything is written.
        throw new RuntimeException("Could not get root folder id");
    }

    @Override
    public boolean onCreate() {
        // Only the helper is created; the database is opened later by the first
        // getReadableDatabase or getWritableDatabase call.
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {

        String type = null;
        // An unmatched URI falls out of the switch, so the result is null.
        switch (uriMatcher.match(uri)) {
            case 1000:
                type = "vnd.android.cursor.dir/vnd.example.developer.webmemo.provider.gamenmemos";
                break;
            case 1001:
                type = "vnd.android.cursor.item/vnd.example.developer.webmemo.provider.gamenmemos";
                break;
            case 1002:
                type = "vnd.android.cursor.dir/vnd.example.developer.webmemo.provider.folders";
                break;
            case 1003:
                type = "vnd.android.cursor.item/vnd.example.developer.webmemo.provider.folders";
                break;
        }

        return type;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        // Uriによってテーブルを切り替え
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        switch (uriMatcher.match(uri)) {
            case 1000:
                builder.setTables("gamenmemos");
                // A null projection map passes the caller's column names through to SQL unchanged.
                builder.setProjectionMap(null);
                break;
            case 1001:
                builder.setTables("gamenmemos");
                builder.setProjectionMap(null);
                // appendWhere is combined with the caller's selection using AND, so on a
                // single-row URI the caller can only narrow the result further.
                builder.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            case 1002:
                builder.setTables("folders");
                builder.setProjectionMap(null);
                break;
            case 1003:
                builder.setTables("folders");
                builder.setProjectionMap(null);
                builder.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            default:
                throw new UnsupportedOperationException("Unknown URI " + uri);
        }

        // If no sortOrder is specified use the default
        String orderBy;
        // An empty string counts the same as null, so rows come back in id order unless a real
        // ORDER BY is given.
        if (Strings.isNullOrEmpty(sortOrder)) {

            orderBy = "_id ASC";

        } else {

            // otherwise, use the sortOrder that's passed in
            orderBy = sortOrder;
        }

        SQLiteDatabase mDb = dbHelper.getReadableDatabase();

        // The returned cursor watches MemoContract.AUTHORITY_URI, not the request URI, so it is
        // refreshed by notifications that fall under that URI.
        Cursor cursor = builder.query(mDb, projection, selection, selectionArgs, null, null, orderBy);

        // 通知に登録
        cursor.setNotificationUri(getContext().getContentResolver(), MemoContract.AUTHORITY_URI);
        return cursor;
    }


    /**
     * 条件に一致する最初のメモの並び順を取得.
     *
     * @param mDb DBオブジェクト
     * @param selection selection
     * @param selectionArgs selectionArgs
     * @return 並び順 (該当なしなら0)
     */
    private static int querySortOrder(SQLiteDatabase mDb, String selection, String[] selectionArgs) {
        int oldPriority = 0;
        // No ORDER BY is given, so when several memos match, whichever row SQLite returns first
        // decides the value.
        Cursor oldPriorityCursor = mDb.query("gamenmemos", null, selection, selectionArgs, null, null, null);

        if (oldPriorityCursor != null && oldPriorityCursor.moveToFirst()) {
            oldPriority = oldPriorityCursor.getInt(oldPriorityCursor.getColumnIndex("sort_order"));
        }

        if (oldPriorityCursor != null) {
            oldPriorityCursor.close();
        }

        return oldPriority;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        SQLiteDatabase mDb = dbHelper.getWritableDatabase();

        long ret = insertRecord(mDb, uri, values);

        // Appending the new id to a collection URI such as gamenmemos gives the matching
        // single-row URI; a negative id yields null and no notification.
        if (ret >= 0) {
            // 変更通知
            getContext().getContentResolver().notifyChange(uri, null);
            return ContentUris.withAppendedId(uri, ret);
        }

        return null;
    }

    private long insertRecord(SQLiteDatabase mDb, Uri uri, ContentValues values) {

        String tableName = null;

        switch (uriMatcher.match(uri)) {
            case 1000:
                tableName = "gamenmemos";

                // db登録時間等
                long now = System.currentTimeMillis();
                // All three timestamps get the same instant and replace whatever the caller
                // supplied; the caller's ContentValues object is changed in place.
                values.put("created", now);
                values.put("modified", now);
                values.put("date", now);

                // 最も大きい数値の次を設定
                if (!values.containsKey("sort_order")) {

                    int currentSortOrder = 0;
                    // A caller-supplied sort_order is kept; otherwise the new memo goes after the
                    // current maximum, so with orders 1 to 5 it gets 6.
                    Cursor cursor = mDb.rawQuery("select max(sort_order) from gamenmemos", null);
                    if (cursor != null && cursor.moveToFirst()) {
                        currentSortOrder = cursor.getInt(0);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }

                    values.put("sort_order", ++currentSortOrder);
                }

                // 未設定時
                if (!values.containsKey("folder_id")) {
                    int rootFolderId = getRootFolderId();
                    values.put("folder_id", rootFolderId);
                }

                break;
            case 1002:
                tableName = "folders";

                // 0固定
                values.put("root", 0);

                // Folders default to sort order 0 instead of the next free number used for memos,
                // and root is forced to 0 just above, so an insert cannot create a second root.
                if (!values.containsKey("sort_order")) {
                    values.put("sort_order", 0);
                }

                if (!values.containsKey("parent_id")) {
                    int rootFolderId = getRootFolderId();
                    values.put("parent_id", rootFolderId);
                }

                break;
            default:
                throw new UnsupportedOperationException("Unknown URI " + uri);
        }

        // insertOrThrow raises SQLException on failure instead of returning -1, and inside
        // bulkInsert that exception aborts the whole transaction.
        return mDb.insertOrThrow(tableName, null, values);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        int uriType = uriMatcher.match(uri);
        String tableName = null;

        switch (uriType) {
            // The single-row cases replace the caller's selection and arguments with the id
            // condition, then fall through to share the table name with their collection case.
            case 1001:
                // パラメータ書き換え
                selection = "_id=" + uri.getLastPathSegment();
                selectionArgs = null;

            case 1000:
                tableName = "gamenmemos";
                break;
            case 1003:
                // パラメータ書き換え
                selection = "_id=" + uri.getLastPathSegment();
                selectionArgs = null;

            case 1002:
                tableName = "folders";
                break;
            default:
                throw new UnsupportedOperationException("Unknown URI " + uri);
        }

        switch (uriType) {
            case 1001:
            case 1000:
                // Every memo update also stamps modified, even when values holds other columns
                // only.
                values.put("modified", System.currentTimeMillis());
                break;

            case 1003:
            case 1002:
                // Folder updates always write root=0, including to any matched row that currently
                // has root=1.
                values.put("root", 0);
                break;

            default:
        }

        // 全件はupdateとして使わない
        if (Strings.isNullOrEmpty(selection)) {
            // Only collection URIs can reach this with a null or empty selection, because
            // single-row URIs already carry the id condition.
            throw new SecurityException("Could not update all gamenmemo/folder at once");
        }

        // DB開始
        SQLiteDatabase sqlDB = dbHelper.getWritableDatabase();

        // The change is notified on the request URI even when no row was updated.
        int ret = sqlDB.update(tableName, values, selection, selectionArgs);

        // 更新通知
        getContext().getContentResolver().notifyChange(uri, null);

        return ret;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        int uriType = uriMatcher.match(uri);
        String tableName = null;
        // -1 means no sort-order compaction; only the memo cases replace it, with the first
        // match's sort order or with 0.
        int oldPriority = -1;

        // DB開始 Uriによってテーブルも切り替え
        SQLiteDatabase mDb = dbHelper.getWritableDatabase();
        switch (uriType) {
            case 1001:

                // パラメータ書き換え
                selection = "_id=" + uri.getLastPathSegment();
                selectionArgs = null;
            case 1000:

                // The lookup runs before the delete, using the same selection that will remove the
                // rows; its value is only a switch for the compaction step below.
                oldPriority = querySortOrder(mDb, selection, selectionArgs);
                tableName = "gamenmemos";
                break;
            case 1003:

                // パラメータ書き換え
                selection = "_id=" + uri.getLastPathSegment();
                selectionArgs = null;
            case 1002:

                // Folder deletes leave oldPriority at -1, so folder sort orders are never
                // compacted and memos in a deleted folder are not touched by this method.
                tableName = "folders";
                break;
            default:
                throw new UnsupportedOperationException("Unknown URI " + uri);
        }


        // 削除した分だけ後ろの並び順を詰める
        if (oldPriority != -1) {

            // Each memo moves down by the number of deleted memos before it, so deleting orders 1
            // and 3 of 1 to 4 turns 2 and 4 into 1 and 2. With no match nothing moves. This runs
            // before the delete, while the deleted rows can still be counted.
            mDb.execSQL("update gamenmemos set sort_order = sort_order - (select count(*) from gamenmemos d where ("
                    + selection + ") and d.sort_order < gamenmemos.sort_order)", selectionArgs != null ? selectionArgs : new String[0]);
        }

        // With a null selection on a collection URI, every row of that table is removed.
        int ret = mDb.delete(tableName, selection, selectionArgs);

        // 消すデータがなくても通知
        getContext().getContentResolver().notifyChange(uri, null);

        return ret;
    }




    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {

        // 書き込みオープン
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // トランザクションで一括登録
        db.beginTransaction();
        // Any exception, whether from an unknown URI, a missing root folder or a failed insert,
        // skips setTransactionSuccessful; endTransaction then rolls back the whole batch and the
        // exception reaches the caller with no notification.
        try {
            for (ContentValues value : values) {

                // Every insert uses this transaction's database handle, so the max(sort_order)
                // lookup sees rows added earlier in the batch: with a maximum of 3, two new memos
                // get 4 and 5.
                long newId = insertRecord(db, uri, value);
                if (newId < 0) {
                    throw new SQLException("Failed to insert row into " + uri);
                }

            }

            // コミット
            db.setTransactionSuccessful();

        } finally {
            // トランザクション終了
            db.endTransaction();
        }

        getContext().getContentResolver().notifyChange(uri, null);


        // The input length is returned because reaching this line means every row was inserted.
        return values.length;
    }
}
