/*
 * Moves memos kept by the older slot-based page store into the memo content store, copying each
 * memo's files to app-specific external storage. isMigrationRequired scans the slots once and
 * caches the answer in preferences. migrate checks the media state, walks the slots in order,
 * copies files and builds ContentValues for each page type, then bulk-inserts them and sets the
 * migrated flag. The three build methods share makeFolderName for destination folders and
 * readBytes for favicon and thumbnail bytes. File copy failures are reported as analytics events
 * rather than thrown; store errors become StorageException.
 */
package jp.vellevio.webmemo.folders;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.google.common.base.Strings;
import com.google.common.io.ByteStreams;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jp.vellevio.webmemo.analytics.AnalyticsEvents;
import jp.vellevio.webmemo.analytics.AnalyticsHelper;
import jp.vellevio.webmemo.backup.MemoContract;
import jp.vellevio.webmemo.backup.MemoRepository;
import jp.vellevio.webmemo.backup.Migration;
import jp.vellevio.webmemo.exception.BookmarkException;
import jp.vellevio.webmemo.exception.StorageException;
import jp.vellevio.webmemo.page.PageStore;
import jp.vellevio.webmemo.util.AppConstants;
import jp.vellevio.webmemo.util.WebMemoUtils;

// Image memos = images/[timestamp]-[host]
// HTML memos = htmls/[timestamp]-[host]/index.html
// Web archive memos = webarchives/[timestamp]-[host]/page.mht|page.xml
public final class LegacyMigrator implements Migration {

    /**
     * Used to open private files through openFileInput and as the context of every analytics
     * event.
     */
    private Context context;
    private String externalPath;
    private File externalDir;
    /**
     * Preferences file "AppConf", opened with mode 0 (private); holds the migration_required_flag
     * and migrated_flag booleans.
     */
    private SharedPreferences prefs;
    /**
     * Builds the ContentValues for each memo kind and performs the final bulk insert.
     */
    private MemoRepository store;

    public LegacyMigrator(Context serviceContext) {
        this.context = serviceContext;
        this.store = new ContentMemoStore(serviceContext);
        this.prefs = serviceContext.getSharedPreferences("AppConf", 0);
        this.externalDir = serviceContext.getExternalFilesDir(null);
        // All destination paths are built from this absolute path. Without shared storage it is
        // null, and migrate's mount check reports the error.
        this.externalPath = externalDir != null ? externalDir.getAbsolutePath() : null;
    }

    /**
     * Reads the memo's fields from PageStore, copies the picture into images/<folder>/ under its
     * original file name, loads favicon and thumbnail bytes, and asks the store for an image row
     * pointing at the copied file.
     */
    private ContentValues buildImageValues(int bid) throws StorageException {

        final String title = PageStore.getTitle(bid);
        final String url = PageStore.getUrl(bid);
        final String srcFile = PageStore.getPicFileName(bid);
        final String srcFavFile = PageStore.getFaviconFileName(bid);
        final String srcThumbnailFile = PageStore.getThumbnailFileName(bid);
        final String destDir = makeFolderName(bid, url);
        final String destRelPath = "/images/" + destDir;
        final String destAbsPath = externalPath + destRelPath;
        final String destFile = destAbsPath + "/" + srcFile;
        // Suffix match on the lower-cased name: "a.JPG" gives JPG, "b.png" gives PNG, "c.gif" or
        // "d.jpeg" gives PIC, and a null or empty name gives UNKNOWN.
        final MemoContract.ImageFormat format = Strings.isNullOrEmpty(srcFile) ? MemoContract.ImageFormat.UNKNOWN :
                                                srcFile.toLowerCase().endsWith(".jpg") ? MemoContract.ImageFormat.JPG :
                                                srcFile.toLowerCase().endsWith(".png") ? MemoContract.ImageFormat.PNG : MemoContract.ImageFormat.PIC;

        // Creates the destination folder with a .nomedia file, then copies the picture out of the
        // app's private files.
        copyPicFile(srcFile, destAbsPath, destFile);
        // readBytes returns null on any failure, so an unreadable favicon or thumbnail only leaves
        // that value null instead of stopping the migration.
        byte[] favicon = !Strings.isNullOrEmpty(srcFavFile) ? readBytes(srcFavFile) : null;
        byte[] thumbnail = !Strings.isNullOrEmpty(srcThumbnailFile) ? readBytes(srcThumbnailFile) : null;

        try {
            return store.buildImageValues(title, url, favicon, thumbnail, destFile, format);
        } catch (BookmarkException e) {
            // The store's BookmarkException is wrapped so migrate() only throws StorageException.
            throw new StorageException("unsupported_file_path", String.format("Unsupported file path [%s]", destFile), e);
        }
    }

    /**
     * Adds bid seconds to a fixed base instant and appends the URL host. For example, bid 3 gives
     * base + 3000 ms formatted with timestampFormat, then "-" and the host, so neighbouring ids
     * land in folders one second apart.
     */
    private static String makeFolderName(int bid, String url) {
        Date date = new Date(1318226400000L + bid * 1000);
        String timestamp = AppConstants.timestampFormat.format(date);
        String host = WebMemoUtils.getUrlHost(url);
        return String.format("%s-%s", timestamp, host);
    }

    /**
     * Swallows any exception from close and ignores null, so callers may pass streams that were
     * never opened.
     */
    private static void closeQuietly(Closeable out) {
        if (out != null) {
            try {
                out.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Copies in 1 KB chunks until read returns -1; neither stream is flushed or closed here, which
     * is left to the caller.
     */
    private static void copyStream(InputStream is, OutputStream os) throws IOException {
        byte[] buf = new byte[1024];
        int len;
        while ((len = is.read(buf)) != -1) {
            os.write(buf, 0, len);
        }
    }

    /**
     * Copies only the direct entries of srcDirPath into destDirPath. A subdirectory entry makes
     * FileInputStream throw, and the method returns false with the files copied so far left in
     * place. Every failure is reported as an analytics event and returns false rather than
     * throwing.
     */
    private boolean copyWebDir(String srcDirPath, String destDirPath) {

        File destdir;
        try {
            // A null destDirPath throws here and is reported as a failure to create the directory.
            destdir = new File(destDirPath);
            destdir.mkdirs();
            // The empty .nomedia file keeps the media scanner from indexing the copied pages.
            new File(destdir, ".nomedia").createNewFile();

        } catch (Exception e) {
            AnalyticsHelper.sendContextEventWithValue(context,
                    AnalyticsEvents.EventCategory.Error, AnalyticsEvents.EventAction.ErrorMigration,
                    String.format("Could not create web dir [%s][%s]",
                            e.toString(), destDirPath), 0);
            return false;
        }

        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            File srcdir = new File(srcDirPath);
            File[] list = srcdir.listFiles();
            // listFiles returns null when the path is not a readable directory, including a null
            // path from parentPath.
            if (list == null) {
                AnalyticsHelper.sendContextEventWithValue(context,
                        AnalyticsEvents.EventCategory.Error, AnalyticsEvents.EventAction.ErrorMigration,
                        "DIR_NOT_FOUND", 0);
                return false;
            }

            for (File srcFile : list) {
                File destFile = new File(destDirPath + "/" + srcFile.getName());
                fis = new FileInputStream(srcFile);
                fos = new FileOutputStream(destFile);
                FileChannel src = fis.getChannel();
                FileChannel dest = fos.getChannel();
                // Each pair of streams is closed before the next entry, so on failure only the
                // current pair can still be open.
                src.transferTo(0, src.size(), dest);
                fis.close();
                fos.close();
            }
        } catch (Exception e) {
            closeQuietly(fis);
            closeQuietly(fos);
            AnalyticsHelper.sendContextEventWithValue(context,
                    AnalyticsEvents.EventCategory.Error, AnalyticsEvents.EventAction.ErrorMigration,
                    String.format("CopyWebDir [%s][%s][%s]", e.toString(),
                            srcDirPath, destDirPath), 0);
            return false;
        }

        // Success is sent under the same ErrorMigration action, labelled NO_ERROR.
        AnalyticsHelper.sendContextEventWithValue(context,
                AnalyticsEvents.EventCategory.Error, AnalyticsEvents.EventAction.ErrorMigration, "NO_ERROR", 0);
        return true;
    }

    /**
     * Creates destDirPath with a .nomedia file, then copies srcFilePath from the app's private
     * files to destFilePath. Failures are reported to analytics and return false.
     */
    private boolean copyPicFile(String srcFilePath, String destDirPath, String destFilePath) {

        File destdir;
        try {
            destdir = new File(destDirPath);
            destdir.mkdirs();
            new File(destdir, ".nomedia").createNewFile();

        } catch (Exception e) {
            AnalyticsHelper.sendContextEventWithValue(context,
                    AnalyticsEvents.EventCategory.Error, AnalyticsEvents.EventAction.ErrorMigration,
                    String.format("Could not create pic dir [%s][%s]",
                            e.toString(), destDirPath), 0);
            return false;
        }

        InputStream is = null;
        FileOutputStream fos = null;
        try {
            is = context.openFileInput(srcFilePath);
            fos = new FileOutputStream(new File(destFilePath));
            copyStream(is, fos);
        } catch (Exception e) {
            AnalyticsHelper.sendContextEventWithValue(context,
                    AnalyticsEvents.EventCategory.Error, AnalyticsEvents.EventAction.ErrorMigration,
                    String.format("CopyPicDir [%s][%s][%s][%s]", e.toString(), srcFilePath, destDirPath, destFilePath), 0);
            return false;
        } finally {
            // Both streams are closed on success and failure alike; either may still be null if
            // opening failed.
            closeQuietly(is);
            closeQuietly(fos);
        }

        AnalyticsHelper.sendContextEventWithValue(context,
                AnalyticsEvents.EventCategory.Error, AnalyticsEvents.EventAction.ErrorMigration, "NO_ERROR", 0);
        return true;
    }

    /**
     * Returns the whole content of a private app file, or null after reporting any error.
     */
    private byte[] readBytes(String fileName) {

        InputStream in = null;
        try {
            in = context.openFileInput(fileName);
            byte[] bytes = ByteStreams.toByteArray(in);
            return bytes;
        } catch (Exception e) {
            AnalyticsHelper.sendContextEventWithValue(context,
                    AnalyticsEvents.EventCategory.Error, AnalyticsEvents.EventAction.ErrorMigration,
                    String.format("getBytes error [%s][%s]", e.toString(), fileName), 0);
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Works like buildImageValues, but copies the entire folder holding the saved HTML and records
     * the page encoding for the row.
     */
    private ContentValues buildHtmlValues(int bid) throws StorageException {

        final String title = PageStore.getTitle(bid);
        final String url = PageStore.getUrl(bid);
        final String srcFile = PageStore.getHtmFilePath(bid);
        final String enc = PageStore.getEncoding(bid);
        final String srcFavFile = PageStore.getFaviconFileName(bid);
        final String srcThumbnailFile = PageStore.getThumbnailFileName(bid);
        // Copying the parent folder carries along the resources saved beside the HTML file.
        final String srcDir = parentPath(srcFile);
        final String destDir = makeFolderName(bid, url);
        final String destRelPath = "/htmls/" + destDir;
        final String destAbsPath = externalPath + destRelPath;
        // The row always points at index.html in the new folder, whatever the source file was
        // called.
        final String destFile = destAbsPath + "/index.html";

        copyWebDir(srcDir, destAbsPath);
        byte[] favicon = !Strings.isNullOrEmpty(srcFavFile) ? readBytes(srcFavFile) : null;
        byte[] thumbnail = !Strings.isNullOrEmpty(srcThumbnailFile) ? readBytes(srcThumbnailFile) : null;

        try {
            return store.buildMemoValues(title, url, favicon, thumbnail, destFile, enc);
        } catch (BookmarkException e) {
            throw new StorageException("unsupported_file_path", String.format("Unsupported file path [%s]", destFile), e);
        }
    }

    /**
     * Text before the last slash: "a/b/page.mht" gives "a/b". An empty or null path, or one
     * without a slash, gives null.
     */
    private static String parentPath(String filePath) {
        return !Strings.isNullOrEmpty(filePath) &&  filePath.contains("/") ? filePath.substring(0, filePath.lastIndexOf("/")) : null;
    }

    private ContentValues buildWebArchiveValues(int bid) throws StorageException {

        final String title = PageStore.getTitle(bid);
        final String url = PageStore.getUrl(bid);
        final String srcFile = PageStore.getWebArchiveFilePath(bid);
        final String format = PageStore.getWebArchiveFormat(bid);
        final String srcFavFile = PageStore.getFaviconFileName(bid);
        final String srcThumbnailFile = PageStore.getThumbnailFileName(bid);
        final String srcDir = parentPath(srcFile);
        final String destDir = makeFolderName(bid, url);
        final String destRelPath = "/webarchives/" + destDir;
        final String destAbsPath = externalPath + destRelPath;
        // "XML" maps to XML, empty or null to NOT_SUPPORTED, and "MHTML" or any other text to
        // MHTML.
        final MemoContract.ArchiveFormat arcFormat = Strings.isNullOrEmpty(format) ? MemoContract.ArchiveFormat.NOT_SUPPORTED :
                                        format.equals("XML") ? MemoContract.ArchiveFormat.XML :
                                        format.equals("MHTML") ? MemoContract.ArchiveFormat.MHTML : MemoContract.ArchiveFormat.MHTML;
        // Only MHTML gets page.mht; XML and NOT_SUPPORTED both get page.xml.
        final String destFile = destAbsPath + (arcFormat == MemoContract.ArchiveFormat.MHTML ? "/page.mht" : "/page.xml");

        copyWebDir(srcDir, destAbsPath);
        byte[] favicon = !Strings.isNullOrEmpty(srcFavFile) ? readBytes(srcFavFile) : null;
        byte[] thumbnail = !Strings.isNullOrEmpty(srcThumbnailFile) ? readBytes(srcThumbnailFile) : null;

        try {
            return store.buildArchiveValues(title, url, favicon, thumbnail, destFile, arcFormat);
        } catch (BookmarkException e) {
            throw new StorageException("unsupported_file_path",
                                        String.format("Unsupported file path [%s]", destFile), e);
        }
    }

    @Override
    public boolean isMigrated() {
        // Defaults to false when the key was never written.
        return prefs.getBoolean("migrated_flag", false);
    }

    @Override
    public boolean isMigrationRequired() {

        // The scan runs only on the first call; later calls return the stored answer even if
        // PageStore has changed since.
        if (!prefs.contains("migration_required_flag")) {
            // init and rebuildOrder must run before getPicId, here and in migrate(), so slots are
            // read in their rebuilt order.
            PageStore.init(context);
            PageStore.rebuildOrder();
            boolean required = false;
            // Any of the 256 slots holding an id other than -1 means there is something to
            // migrate.
            for (int i = 0; i < 256; i++) {
                if (PageStore.getPicId(i) != -1) {
                    required = true;
                    break;
                }
            }
            SharedPreferences.Editor ed = prefs.edit();
            ed.putBoolean("migration_required_flag", required);
            // commit writes synchronously, so the answer is stored before it is returned.
            ed.commit();
            return required;
        } else {
            return prefs.getBoolean("migration_required_flag", false);
        }
    }

    @Override
    public void migrate() throws StorageException {

        // Checked before PageStore is touched, so an unmounted medium fails with no files copied.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            throw new StorageException("cannot_mount_external_storage", String.format("Could not mount external storage. state [%s]", state));
        }

        PageStore.init(context);
        PageStore.rebuildOrder();

        List<ContentValues> bulkvalues = new ArrayList<ContentValues>();

        // The walk stops at the first empty slot, so slots after a -1 are never visited.
        for (int i = 0; i < 256; i++) {
            int bid = PageStore.getPicId(i);
            if (bid == -1) break;

            // Slots without content add no row, but the loop goes on to the next slot.
            if (PageStore.hasContent(i)) {

                final File externalStorage =  Environment.getExternalStorageDirectory();
                final long total = externalStorage.getTotalSpace();
                final long usable = externalStorage.getUsableSpace();
                final long free = externalStorage.getFreeSpace();
                // minimum free space in MB
                final long minFree = 128L;

                // 128 MB is 134,217,728 bytes, checked before every memo. Throwing discards the
                // rows collected so far, so nothing is inserted, though files already copied stay
                // on storage.
                if (free < minFree * 1024 * 1024) {
                    throw new StorageException("no_space_left_on_device",
                            String.format("No space left on device. total[%d] usable[%d] free[%d]",
                                        total, usable, free));
                }

                MemoContract.SaveFormat saveFormat = PageStore.getPageType(bid);
                ContentValues values;
                // Page types other than the three listed add no row.
                switch (saveFormat) {
                case IMAGE:
                    values = buildImageValues(i);
                    bulkvalues.add(values);
                    break;
                case HTML:
                    values = buildHtmlValues(i);
                    bulkvalues.add(values);
                    break;
                case WEBARCHIVE:
                    values = buildWebArchiveValues(i);
                    bulkvalues.add(values);
                    break;
                default:
                    break;
                }
            }
        }

        if (!bulkvalues.isEmpty()) {
            // Rows are inserted in reverse slot order: slots 0, 1, 2 go in as 2, 1, 0.
            Collections.reverse(bulkvalues);
            ContentValues[] bulkarray = bulkvalues.toArray(new ContentValues[bulkvalues.size()]);
            // A single bulk insert holds every collected row.
            store.bulkInsert(MemoContract.MEMOS_URI, bulkarray);

            // The flag is set only when at least one row was inserted. An empty migration leaves
            // isMigrated() false.
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("migrated_flag", true);
            edit.commit();
        }

    }
}
