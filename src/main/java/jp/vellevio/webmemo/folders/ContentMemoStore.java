/*
 * Stores and reads web memos through the Android ContentResolver, with MemoContract's memo and
 * folder URIs as the target of every query, insert, update and delete. Pages are saved as web
 * archive files under the app's external files directory. The build*Values methods check that a
 * file path lies under that directory, then store it in portable form through BackupHelper.
 * Reordering, visit counting and deletion first read one memo row through queryById, then update
 * or delete by _id. Cursors opened inside these methods are closed before they return, but cursors
 * returned by the query* methods are left for the caller to close.
 */
package jp.vellevio.webmemo.folders;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;

import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.vellevio.webmemo.backup.BackupHelper;
import jp.vellevio.webmemo.backup.MemoContract;
import jp.vellevio.webmemo.backup.MemoContract.ArchiveFormat;
import jp.vellevio.webmemo.backup.MemoContract.ImageFormat;
import jp.vellevio.webmemo.backup.MemoContract.SaveFormat;
import jp.vellevio.webmemo.backup.MemoContract.SortOrder;
import jp.vellevio.webmemo.backup.MemoRepository;
import jp.vellevio.webmemo.exception.BookmarkException;
import jp.vellevio.webmemo.util.AppConstants;
import jp.vellevio.webmemo.util.WebMemoUtils;

/**
 * ContentResolver経由でメモを扱うMemoRepository2の実装
 */
public final class ContentMemoStore implements MemoRepository {

    /**
     * Used for every ContentResolver call and handed to BackupHelper for path conversion and
     * directory deletion.
     */
    private Context context;
    /**
     * Root for saved files: checkFilePath compares paths against its absolute path, and
     * saveFromWebView creates its archive directories beneath it.
     */
    private File filesDir;

    public ContentMemoStore(final Context context) {
        this.context = context;
        this.filesDir = context.getExternalFilesDir(null);
    }

    /**
     * 外部ディレクトリに固定化する
     */
    private void checkFilePath(final String filePath) throws BookmarkException {
        // A plain string prefix test: with filesDir at /x/files, the path
        // /x/files/webarchives/a/page.mht passes, while null, "" or /sdcard/page.mht throw.
        if (Strings.isNullOrEmpty(filePath)
                || !filePath.startsWith(filesDir.getAbsolutePath())) {
            String message = String.format("Unsupported file path [%s]", filePath);
            // The first argument is the error code and the second is the readable detail.
            throw new BookmarkException("unsupported_file_path", message);
        }
    }

    /**
     * Sets sort_order on the memo row with this _id, and returns true only when exactly one row
     * changed.
     */
    private boolean updateSortOrder(final int memoId, final int newSortOrder) {
        Uri targetUri;
        ContentValues values;
        String where;
        int rows;

        targetUri = MemoContract.MEMOS_URI;
        where = String.format(Locale.US, "_id = %d", memoId);

        values = new ContentValues();
        values.put("sort_order", newSortOrder);
        rows = context.getContentResolver().update(targetUri, values, where, null);

        return rows == 1;
    }

    /**
     * Reads the visits column of one memo, and returns -1 when the cursor is null or has no row;
     * updateVisit treats -1 as "memo not found".
     */
    private int getVisits(int memoId) {
        Cursor cursor = null;
        int visits = -1;

        try {
            cursor = this.queryById(memoId);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex("visits");
                    visits = cursor.getInt(index);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return visits;
    }

    /**
     * Same lookup pattern as getVisits, but for folder_id; moveUp and moveDown stop when the
     * result is -1.
     */
    private int getFolderId(int memoId) {
        Cursor cursor = null;
        int folderId = -1;

        try {
            cursor = this.queryById(memoId);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex("folder_id");
                    folderId = cursor.getInt(columnIndex);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return folderId;
    }

    /**
     * Returns the memo's sort_order, or -1 when the row is missing; both the moved memo and its
     * neighbour are read through this method.
     */
    private int getSortOrder(int memoId) {
        Cursor cursor = null;
        int sortOrder = -1;

        try {
            cursor = this.queryById(memoId);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex("sort_order");
                    sortOrder = cursor.getInt(columnIndex);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return sortOrder;
    }

    /**
     * Returns normally only when the folder query yields exactly one row; a null cursor or an
     * empty result throws no_such_folder, and the cursor is closed before that.
     */
    private void checkFolderExists(final int folderId) throws BookmarkException {
        Uri targetUri = MemoContract.FOLDER_URI;
        String where = String.format(Locale.US, "_id = %d", folderId);

        Cursor cursor = context.getContentResolver().query(targetUri, null, where, null, null);
        if (cursor != null) {
            boolean ok = false;
            if (cursor.moveToFirst()) {
                if (cursor.getCount() == 1) {
                    ok = true;
                }
            }

            cursor.close();
            if (ok) {
                return;
            }
        }

        String message = String.format("No such folder. id[%d]", folderId);
        throw new BookmarkException("no_such_folder", message);
    }

    /**
     * Counts memos by querying only _id and taking the cursor's row count; the result is 0 when
     * the cursor is null or empty.
     */
    @Override
    public int countAll() {
        Uri targetUri;
        String[] projection;
        Cursor cursor;
        int rows = 0;

        targetUri = MemoContract.MEMOS_URI;
        projection = new String[] {
                "_id",
        };

        cursor = context.getContentResolver().query(targetUri, projection, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                rows = cursor.getCount();
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return rows;
    }

    /**
     * Hands the caller's URI and rows straight to the resolver, and returns the insert count that
     * the provider reports.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] valuesArray) {
        return context.getContentResolver().bulkInsert(uri, valuesArray);
    }

    @Override
    public int countBySaveFormat(SaveFormat saveFormat) {
        Uri targetUri;
        String[] projection;
        String selection;
        Cursor cursor;
        int rows = 0;

        targetUri = MemoContract.MEMOS_URI;
        // The enum name is quoted into the selection, e.g. HTML gives "type == 'HTML'", so only
        // memos of that save format are counted.
        selection = String.format(Locale.US, "type == '%s'", saveFormat.name());
        projection = new String[] {
                "_id",
        };
        cursor = context.getContentResolver().query(targetUri, projection, selection, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                rows = cursor.getCount();
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        return rows;
    }

    /**
     * Builds the row for an HTML memo: type is fixed to HTML and the path is stored through
     * toPortablePath. folder_id is not set here, so the caller adds it before inserting. If the
     * path check fails, the method throws before any values are built.
     */
    @Override
    public ContentValues buildMemoValues(
            final String title,
            final String url,
            final byte[] favicon,
            final byte[] thumbnail,
            final String htmlFilePath,
            final String htmlFileEncoding) throws BookmarkException {

        // 外部ディレクトリに固定化する
        checkFilePath(htmlFilePath);

        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("url", url);
        values.put("favicon", favicon);
        values.put("thumbnail", thumbnail);
        values.put("type", SaveFormat.HTML.name());

        values.put("html_file_path", BackupHelper.toPortablePath(this.context, htmlFilePath));
        values.put("html_file_encoding", htmlFileEncoding);

        return values;
    }

    /**
     * Same as buildMemoValues for an image memo: type is IMAGE, and the image path and format name
     * go into their own columns.
     */
    @Override
    public ContentValues buildImageValues(
            final String title,
            final String url,
            final byte[] favicon,
            final byte[] thumbnail,
            final String imageFilePath,
            final ImageFormat imageFileFormat) throws BookmarkException {

        // 外部ディレクトリに固定化する
        checkFilePath(imageFilePath);

        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("url", url);
        values.put("favicon", favicon);
        values.put("thumbnail", thumbnail);
        values.put("type", SaveFormat.IMAGE.name());

        values.put("image_file_path", BackupHelper.toPortablePath(this.context, imageFilePath));
        values.put("image_file_format", imageFileFormat.name());

        return values;
    }

    /**
     * Builds the row for a web archive memo, storing the format by its enum name; saveFromWebView
     * calls this after writing the file and then adds folder_id.
     */
    @Override
    public ContentValues buildArchiveValues(
            final String title,
            final String url,
            final byte[] favicon,
            final byte[] thumbnail,
            final String webArchiveFilePath,
            final ArchiveFormat webArchiveFileFormat) throws BookmarkException {

        // 外部ディレクトリに固定化する
        checkFilePath(webArchiveFilePath);

        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("url", url);
        values.put("favicon", favicon);
        values.put("thumbnail", thumbnail);
        values.put("type", SaveFormat.WEBARCHIVE.name());

        values.put("webarchive_file_path", BackupHelper.toPortablePath(this.context, webArchiveFilePath));
        values.put("webarchive_file_format", webArchiveFileFormat.name());

        return values;
    }

    /**
     * Returns all columns of the memo with this _id, or an empty or null cursor. The caller must
     * close it, as the private getters and getPathById do in their finally blocks.
     */
    @Override
    public Cursor queryById(final int id) {

        Uri targetUri;
        String selection;
        Cursor cursor;

        targetUri = MemoContract.MEMOS_URI;
        selection = String.format(Locale.US, "_id = %d", id);

        cursor = context.getContentResolver().query(targetUri, null, selection, null, null);

        return cursor;
    }

    /**
     * Limits results to one folder and projects only the four list columns.
     */
    @Override
    public Cursor queryFolderSorted(
            final int mFolderId,
            final String sortField,
            final SortOrder sortOrder) {

        Uri targetUri;
        String selection;
        String sortString;
        String[] projection;
        Cursor cursor;

        targetUri = MemoContract.MEMOS_URI;
        selection = String.format(Locale.US, "folder_id = %d", mFolderId);
        // The sort clause is sortField and sortOrder joined by a space; a null or empty sortField
        // replaces it with null, so the provider's default order applies.
        sortString = String.format(Locale.US, "%s %s", sortField, sortOrder);
        projection = new String[] {
                "_id",
                "title",
                "url",
                "type",
        };

        if (Strings.isNullOrEmpty(sortField)) {
            sortString = null;
        }
        cursor = context.getContentResolver().query(targetUri, projection, selection, null, sortString);

        return cursor;
    }

    /**
     * Exact match on url, bound as a selection argument; returns all columns, and the caller
     * closes the cursor.
     */
    @Override
    public Cursor queryByUrl(final String url) {

        Uri targetUri;
        String selection;
        String[] selectionArgs;
        Cursor cursor;

        targetUri = MemoContract.MEMOS_URI;
        selection = "url = ?";
        selectionArgs = new String[] {
                url,
        };

        cursor = context.getContentResolver().query(targetUri, null, selection, selectionArgs, null);

        return cursor;
    }

    /**
     * メモをタイトルとURLから絞り込む
     */
    @Override
    public Cursor queryFiltered(
            final String query,
            final String sortField,
            final SortOrder sortOrder,
            final boolean includeProjection) {

        // Matches every whitespace-separated term against title or url.
        Uri targetUri;
        String selection;
        String[] selectionArgs;
        String sortString;
        String[] projection;
        Cursor cursor;

        List<String> selectionArgsList;
        int index;

        targetUri = MemoContract.MEMOS_URI;
        // Stays null when the query has no terms, so a blank query applies no filter and returns
        // every memo.
        selection = null;
        sortString = String.format(Locale.US, "%s %s", sortField, sortOrder);

        // 空白で区切って検索語に分解する
        Iterable<String> terms = Splitter.on(CharMatcher.whitespace())
                .trimResults(CharMatcher.whitespace())
                .omitEmptyStrings()
                .split(query);

        // Example: "foo  bar" gives the terms foo and bar. The selection becomes "(title LIKE ? OR
        // url LIKE ?) AND (title LIKE ? OR url LIKE ?)" with the arguments %foo%, %foo%, %bar%,
        // %bar%.
        selectionArgsList = new ArrayList<String>();
        index = 0;
        for (String term : terms) {
            // The first term sets selection to "" before appending, because selection starts as
            // null and concatenating onto null would add the text "null".
            if (index++ != 0) {
                selection += " AND ";
            }
            else {
                selection = "";
            }
            selection += "(title LIKE ? OR url LIKE ?)";
            // Each term is bound twice, once for title and once for url, matching the two
            // placeholders appended above.
            selectionArgsList.add("%" + term + "%");
            selectionArgsList.add("%" + term + "%");
        }
        selectionArgs = selectionArgsList.toArray(new String[0]);

        projection = null;
        // When includeProjection is false, projection stays null and every column is returned.
        if (includeProjection) {
            projection = new String[] {
                    "_id",
                    "title",
                    "url",
                    "type",
            };
        }

        if (Strings.isNullOrEmpty(sortField)) {
            sortString = null;
        }
        cursor = context.getContentResolver().query(targetUri, projection, selection, selectionArgs, sortString);

        return cursor;
    }

    /**
     * Returns every memo across all folders with the four list columns, ordered by the same
     * sortField rule as queryFolderSorted.
     */
    @Override
    public Cursor queryBySort(
            final String sortField,
            final SortOrder sortOrder) {

        Uri targetUri;
        String sortString;
        String[] projection;
        Cursor cursor;

        targetUri = MemoContract.MEMOS_URI;
        sortString = String.format(Locale.US, "%s %s", sortField, sortOrder);
        projection = new String[] {
                "_id",
                "title",
                "url",
                "type"
        };

        if (Strings.isNullOrEmpty(sortField)) {
            sortString = null;
        }
        cursor = context.getContentResolver().query(targetUri, projection, null, null, sortString);

        return cursor;
    }

    /**
     * Checks the target folder before anything else, so a missing folder throws no_such_folder. An
     * unknown memo id does not throw; it returns false because no row is updated.
     */
    @Override
    public boolean updateFolder(final int id, final int targetFolderId) throws BookmarkException {

        checkFolderExists(targetFolderId);

        Uri targetUri;
        String selection;
        ContentValues values;
        int rows;

        targetUri = MemoContract.MEMOS_URI;
        selection = String.format(Locale.US, "_id = %d", id);

        values = new ContentValues();
        values.put("folder_id", targetFolderId);
        rows = context.getContentResolver().update(targetUri, values, selection, null);

        return rows == 1;
    }

    /**
     * Overwrites both title and url in one update; returns true only when exactly one row matched
     * the id.
     */
    @Override
    public boolean updateTitle(
            final int id,
            final String newTitle,
            final String newUrl) {

        Uri targetUri;
        String selection;
        ContentValues values;
        int rows;

        targetUri = MemoContract.MEMOS_URI;
        selection = String.format(Locale.US, "_id = %d", id);

        values = new ContentValues();
        values.put("title", newTitle);
        values.put("url", newUrl);
        rows = context.getContentResolver().update(targetUri, values, selection, null);

        return rows == 1;
    }

    /**
     * Saves the page shown in the WebView as a web archive and inserts a memo row for it in the
     * given folder. The folder, path, storage state and free space are all checked before any
     * directory or file is created.
     */
    @Override
    public boolean saveFromWebView(
            final String title,
            final String url,
            final WebView webView,
            final int folderId) throws BookmarkException {

        // These stay null when the favicon or capture is not available, so the row is inserted
        // with null image columns.
        byte[] favicon = null;
        byte[] thumbnail = null;

        // 取れない場合あり
        Bitmap faviconBitmap = webView.getFavicon();
        if (faviconBitmap != null) {
            favicon = BackupHelper.bitmapToPng(faviconBitmap);
        }

        // The bitmap is recycled once its PNG bytes are taken, since only the bytes are stored.
        Bitmap thumbnailBitmap = BackupHelper.captureViewBitmap(this.context, webView);
        if (thumbnailBitmap != null) {
            thumbnail = BackupHelper.bitmapToPng(thumbnailBitmap);
            if (!thumbnailBitmap.isRecycled()) {
                thumbnailBitmap.recycle();
            }
        }

        // The format decides the file name: page.mht for MHTML and page.xml for any other format.
        ArchiveFormat archiveFormat = WebMemoUtils.getSupportedFormat();
        String now = AppConstants.timestampFormat.format(new Date());

        // The directory name is the current timestamp, a hyphen and the URL host, so every save
        // gets its own directory and deleteById can later remove it whole.
        String dirName = now + "-" + WebMemoUtils.getUrlHost(url);
        String fileName;

        if (archiveFormat == ArchiveFormat.MHTML) {
            fileName = "page.mht";
        } else {
            fileName = "page.xml";
        }

        // Example: filesDir /x/files and host example.com give
        // /x/files/webarchives/<timestamp>-example.com/page.mht.
        String dirPath = filesDir.getAbsolutePath() + "/webarchives/" + dirName;
        String filePath = dirPath + "/" + fileName;

        // 存在確認
        checkFolderExists(folderId);

        // 外部ディレクトリに固定化する
        checkFilePath(filePath);

        // 外部ストレージがマウントされていることの確認
        String state = Environment.getExternalStorageState();
        // Any storage state other than MEDIA_MOUNTED throws cannot_mount_external_storage before
        // anything is written.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            String message = String.format("Could not mount external storage. state [%s]", state);
            throw new BookmarkException("cannot_mount_external_storage", message);
        }

        // ストレージの使用状況
        File externalStorageDirectory = Environment.getExternalStorageDirectory();
        // total and usable only appear in the error message; the limit test uses free space alone.
        long total = externalStorageDirectory.getTotalSpace();
        long usable = externalStorageDirectory.getUsableSpace();
        long free = externalStorageDirectory.getFreeSpace();

        // フリーストレージが128MB未満の場合、エラーとする
        final long MIN_LIMIT = 134217728L;
        // The limit is 128 × 1024 × 1024 = 134217728 bytes.
        if (free < MIN_LIMIT) {
            String message = String.format("No space left on device. total[%d] usable[%d] free[%d]", total, usable, free);
            throw new BookmarkException("no_space_left_on_device", message);
        }

        // フォルダ作成
        try {
            // Any exception while creating the directory or the marker file is reported as
            // cannot_create_file with the directory path.
            File dir = new File(dirPath);
            dir.mkdirs();

            // ギャラリーに表示させない
            File nomedia = new File(dirPath, ".nomedia");
            // The empty .nomedia file asks the Android media scanner to skip this directory.
            nomedia.createNewFile();
        } catch (Exception e) {
            String message = String.format("Could not create dir [%s]", dirPath);
            throw new BookmarkException("cannot_create_file", message);
        }

        // Web Archiveとして保存
        webView.saveWebArchive(dirPath + "/" + fileName);

        Uri targetUri;
        ContentValues values;
        Uri result;

        // buildArchiveValues runs the path check again and sets type and format, and folder_id is
        // added afterwards. The method returns true when insert returns a row URI.
        targetUri = MemoContract.MEMOS_URI;
        values = buildArchiveValues(title, url, favicon, thumbnail, filePath, archiveFormat);
        values.put("folder_id", folderId);
        result = context.getContentResolver().insert(targetUri, values);

        return result != null;
    }

    /**
     * 指定したIDのメモを削除
     */
    @Override
    public boolean deleteById(final int id) {

        Uri targetUri;
        String selection;
        int rows;

        // The path is read before the delete, because the row holding it is gone afterwards.
        String filePath = getPathById(id);

        targetUri = MemoContract.MEMOS_URI;
        selection = String.format(Locale.US, "_id = %d", id);
        rows = context.getContentResolver().delete(targetUri, selection, null);

        // The file's parent directory is removed only when exactly one row was deleted and a path
        // was found.
        if (rows == 1 && filePath != null) {
            BackupHelper.deleteParentDirectory(context, filePath);
        }

        return rows == 1;
    }

    /**
     * Chooses the path column from the row's type and turns the stored portable path back into an
     * absolute path with fromPortablePath; returns null when no row is found.
     */
    @Override
    public String getPathById(final int id) {
        String pathColumn;
        Cursor cursor;

        String existFilePath = null;
        String portableFilePath = null;

        cursor = null;
        try {
            cursor = this.queryById(id);
            if (cursor != null) {
                if (cursor.moveToFirst()) {

                    final String type = cursor.getString(cursor.getColumnIndex("type"));

                    // 保存形式に応じたファイルパスの列を選ぶ
                    if (type.equals(SaveFormat.WEBARCHIVE.name())) {
                        pathColumn = "webarchive_file_path";
                    } else if (type.equals(SaveFormat.HTML.name())) {
                        pathColumn = "html_file_path";
                    } else if (type.equals(SaveFormat.IMAGE.name())) {
                        pathColumn = "image_file_path";
                    } else {
                        pathColumn = null;
                    }

                    portableFilePath = cursor.getString(cursor.getColumnIndex(pathColumn));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Conversion runs only when a stored path was read.
        if (portableFilePath != null) {
            existFilePath = BackupHelper.fromPortablePath(this.context, portableFilePath);
        }

        return existFilePath;
    }

    /**
     * 同じフォルダ内で、メモを次のメモと並び順を入れ替える
     */
    @Override
    public boolean moveUp(final int memoId) {

        // Finds the memo in the same folder with the smallest sort_order above this one and swaps
        // the two values. Example: if this memo has 3 and the folder holds 5 and 7, the memo with
        // 5 is chosen, this memo gets 5 and that one gets 3.
        Cursor cursor = null;
        int columnIndex = -1;

        // このメモのフォルダとソート順を取得

        int folderId = getFolderId(memoId);
        // Both lookups return -1 for a missing memo, and the method then returns false without
        // changing anything.
        if (folderId == -1) {
            return false;
        }

        int sortOrder = getSortOrder(memoId);
        if (sortOrder == -1) {
            return false;
        }

        // 次のメモを探す

        Uri targetUri = MemoContract.MEMOS_URI;

        String selection = String.format(
                Locale.US, "folder_id = %d AND sort_order > %d",
                folderId, sortOrder);

        String sortString = "sort_order ASC";

        int nextId = -1;
        try {
            // With sort_order ASC, the first row of the result is the nearest higher neighbour.
            cursor = context.getContentResolver().query(targetUri, null, selection, null, sortString);

            if (cursor != null && cursor.moveToFirst()) {
                columnIndex = cursor.getColumnIndex("_id");
                nextId = cursor.getInt(columnIndex);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // No higher neighbour means the memo is already at the end of that direction, so the
        // method returns false.
        if (nextId == -1) {
            return false;
        }

        // The neighbour's value is read again by id, then written to this memo, while this memo's
        // old value goes to the neighbour.
        int nextSortOrder = getSortOrder(nextId);
        if (nextSortOrder == -1) {
            return false;
        }

        // 並び順を入れ替える
        updateSortOrder(memoId, nextSortOrder);
        updateSortOrder(nextId, sortOrder);

        return true;
    }


    /**
     * 同じフォルダ内で、メモを前のメモと並び順を入れ替える
     */
    @Override
    public boolean moveDown(final int memoId) {

        // Mirror of moveUp: it picks the memo with the largest sort_order below this one. Example:
        // with 3, 5 and 7 and this memo at 7, the memo at 5 is chosen and the two swap to 5 and 7.
        Cursor cursor = null;
        int columnIndex = -1;

        // このメモのフォルダとソート順を取得

        int folderId = getFolderId(memoId);
        if (folderId == -1) {
            return false;
        }

        int sortOrder = getSortOrder(memoId);
        if (sortOrder == -1) {
            return false;
        }

        // 前のメモを探す

        Uri targetUri = MemoContract.MEMOS_URI;

        String selection = String.format(
                Locale.US, "folder_id = %d AND sort_order < %d",
                folderId, sortOrder);

        // DESC puts the nearest lower neighbour first, so moveToFirst reads it.
        String sortString = "sort_order DESC";

        int nextId = -1;
        try {
            cursor = context.getContentResolver().query(targetUri, null, selection, null, sortString);

            if (cursor != null && cursor.moveToFirst()) {
                columnIndex = cursor.getColumnIndex("_id");
                nextId = cursor.getInt(columnIndex);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // No lower neighbour means nothing is swapped and the result is false.
        if (nextId == -1) {
            return false;
        }

        int nextSortOrder = getSortOrder(nextId);
        if (nextSortOrder == -1) {
            return false;
        }

        // 並び順を入れ替える
        updateSortOrder(memoId, nextSortOrder);
        updateSortOrder(nextId, sortOrder);

        return true;
    }


    /**
     * メモの閲覧回数を増やし、日時を更新する
     */
    @Override
    public boolean updateVisit(final int memoId) {

        // Reads the current count through getVisits, and returns false when the memo is missing.
        int visits = getVisits(memoId);
        if (visits == -1) {
            return false;
        }

        Uri targetUri;
        String selection;
        ContentValues values;
        int rows;

        targetUri = MemoContract.MEMOS_URI;
        selection = String.format(Locale.US, "_id = %d", memoId);

        // date is stored as milliseconds since the epoch.
        long now = System.currentTimeMillis();

        values = new ContentValues();
        // The pre-increment writes the new count, e.g. 4 becomes 5, in the same update that sets
        // date; the result is true when exactly one row changed.
        values.put("visits", ++visits);
        values.put("date", now);
        rows = context.getContentResolver().update(targetUri, values, selection, null);

        return rows == 1;
    }
}
