/*
 * Exercises the storage layer through the app's own content provider: row-level provider rules,
 * the folder tree, memo operations, zip backup and restore, migration of old preference-based
 * pages, and first-run sample data. Each test starts from an empty database, so the first memo
 * inserted gets id 1, which several tests read back directly. addMemo creates a real archive file,
 * so removal and restore can be checked on disk. Values are compared as strings because column
 * reads every cell with getString.
 */
package jp.vellevio.webmemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.vellevio.webmemo.backup.BackupHelper;
import jp.vellevio.webmemo.backup.MemoContract;
import jp.vellevio.webmemo.backup.MemoContract.ArchiveFormat;
import jp.vellevio.webmemo.backup.MemoContract.SaveFormat;
import jp.vellevio.webmemo.backup.MemoContract.SortOrder;
import jp.vellevio.webmemo.exception.BackupException;
import jp.vellevio.webmemo.exception.BookmarkException;
import jp.vellevio.webmemo.exception.FolderException;
import jp.vellevio.webmemo.folders.BackupManager;
import jp.vellevio.webmemo.folders.ContentMemoStore;
import jp.vellevio.webmemo.folders.LegacyMigrator;
import jp.vellevio.webmemo.folders.ProviderFolderStore;
import jp.vellevio.webmemo.folders.ProvisioningManager;
import jp.vellevio.webmemo.util.AppConstants;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest extends AppTestCase {

    /**
     * JUnit makes a new instance for each test, so these stores are new each time; both work on
     * the same application.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final ContentMemoStore memos = new ContentMemoStore(app);
    final ProviderFolderStore folders = new ProviderFolderStore(app);

    /** A web archive file under the app's files folder, and a memo row for it in folderId. */
    int addMemo(String title, String url, int folderId) throws Exception {
        // The file must sit under the external files folder, because buildArchiveValues rejects a
        // path outside it with unsupported_file_path, as the memo test shows. The file is created
        // empty, and the title becomes its folder name.
        File file = new File(app.getExternalFilesDir(null), "webarchives/" + title + "/page.mht");
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        // The arguments after the URL are the favicon (none here), the thumbnail bytes, the file
        // path and the archive format.
        ContentValues values = memos.buildArchiveValues(title, url, null, new byte[] {1, 2}, file.getPath(), ArchiveFormat.MHTML);
        values.put("folder_id", folderId);
        return (int) ContentUris.parseId(app.getContentResolver().insert(MemoContract.MEMOS_URI, values));
    }

    List<String> column(Cursor cursor, String name) {
        List<String> out = new ArrayList<>();
        // Reads from the cursor's current position to its end and then closes it, so each cursor
        // can be passed here only once.
        while (cursor.moveToNext()) {
            out.add(cursor.getString(cursor.getColumnIndex(name)));
        }
        cursor.close();
        return out;
    }

    static void assertThrowsCode(String code, Callable call) {
        try {
            call.run();
            // fail throws an AssertionError, which is not an Exception, so it passes through the
            // catch below and fails the test.
            fail("no " + code);
        } catch (Exception e) {
            // The code must be the message prefix before a colon; for example, "no_such_folder:
            // ..." matches the code no_such_folder.
            assertTrue(e.getMessage(), e.getMessage().startsWith(code + ":"));
        }
    }

    interface Callable {
        void run() throws Exception;
    }

    @Test
    public void providerQueriesInsertsUpdatesAndDeletes() {
        ContentResolver resolver = app.getContentResolver();
        int root = folders.getRootFolderId();
        ContentValues one = new ContentValues();
        one.put("title", "one");
        // An insert with only a title gets the rest filled in by the provider: sort_order (1 for
        // the first row) and the root folder id, as the query below checks.
        Uri first = resolver.insert(MemoContract.MEMOS_URI, one);
        ContentValues two = new ContentValues();
        two.put("title", "two");
        ContentValues three = new ContentValues();
        three.put("title", "three");
        assertEquals(2, resolver.bulkInsert(MemoContract.MEMOS_URI, new ContentValues[] {two, three}));

        Cursor row = resolver.query(first, null, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals(1, row.getInt(row.getColumnIndex("sort_order")));
        assertEquals(root, row.getInt(row.getColumnIndex("folder_id")));
        row.close();

        ContentValues rename = new ContentValues();
        rename.put("title", "first");
        assertEquals(1, resolver.update(first, rename, null, null));
        try {
            // An update on the whole table, with no row id in the URI, is refused with
            // SecurityException.
            resolver.update(MemoContract.MEMOS_URI, rename, null, null);
            fail("updated every row");
        } catch (SecurityException expected) {
        }

        // Deleting the row at sort_order 1 renumbers the rest: two and three move from 2 and 3 to
        // 1 and 2.
        assertEquals(1, resolver.delete(first, null, null));
        assertEquals(Arrays.asList("two", "three"), column(resolver.query(MemoContract.MEMOS_URI, null, null, null, "sort_order ASC"), "title"));
        assertEquals(Arrays.asList("1", "2"), column(resolver.query(MemoContract.MEMOS_URI, null, null, null, "sort_order ASC"), "sort_order"));
        ContentValues four = new ContentValues();
        four.put("title", "four");
        ContentValues five = new ContentValues();
        five.put("title", "five");
        resolver.bulkInsert(MemoContract.MEMOS_URI, new ContentValues[] {four, five});
        // four and five are added at 3 and 4. Deleting two and four by selection leaves three and
        // five, renumbered 1 and 2, so deletes by selection close gaps too.
        assertEquals(2, resolver.delete(MemoContract.MEMOS_URI, "title IN (?, ?)", new String[] {"two", "four"}));
        assertEquals(Arrays.asList("three", "five"), column(resolver.query(MemoContract.MEMOS_URI, null, null, null, "sort_order ASC"), "title"));
        assertEquals(Arrays.asList("1", "2"), column(resolver.query(MemoContract.MEMOS_URI, null, null, null, "sort_order ASC"), "sort_order"));
        try {
            // A path the provider does not match raises UnsupportedOperationException.
            resolver.query(Uri.parse("content://jp.vellevio.webmemo.provider/other"), null, null, null, null);
            fail("answered an unknown URI");
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void foldersAreCreatedRenamedMovedAndDeletedWithTheirFiles() throws Exception {
        final int root = folders.getRootFolderId();
        final int a = folders.create(root, "A");
        final int b = folders.create(a, "B");
        // Path lists run from the root, named Home, down to the folder itself.
        assertEquals(Arrays.asList("Home", "A", "B"), folders.getPathNames(b));
        assertEquals(Arrays.asList(root, a, b), folders.getPathIds(b));

        assertTrue(folders.rename(b, "B2"));
        // Moving b to the root and back is a round trip; getParentId confirms the first move took
        // effect.
        assertTrue(folders.move(b, root));
        assertEquals(root, folders.getParentId(b));
        assertTrue(folders.move(b, a));

        assertThrowsCode("no_such_folder", () -> folders.create(9999, "X"));
        assertThrowsCode("cannot_delete_root_folder", () -> folders.delete(root));
        assertThrowsCode("cannot_move_root_folder", () -> folders.move(root, a));
        assertThrowsCode("cannot_edit_root_folder", () -> folders.rename(root, "X"));
        // A folder can be moved neither into itself nor into its own descendant; b is a child of a
        // again after the move back.
        assertThrowsCode("cannot_move_self_children", () -> folders.move(a, a));
        assertThrowsCode("cannot_move_self_children", () -> folders.move(a, b));

        int memo = addMemo("inB", "http://b.example/", b);
        File file = new File(memos.getPathById(memo));
        assertTrue(file.exists());
        // Deleting a also removes its child b, the memo in b and that memo's archive folder on
        // disk. A removed folder's parent id reads as -1.
        assertTrue(folders.delete(a));
        assertFalse(file.getParentFile().exists());
        assertEquals(-1, folders.getParentId(a));
        assertEquals(-1, folders.getParentId(b));
        assertEquals(0, memos.countAll());
    }

    @Test
    public void memosAreRenamedMovedSwappedVisitedSearchedCountedAndDeleted() throws Exception {
        int root = folders.getRootFolderId();
        int folder = folders.create(root, "F");
        int first = addMemo("Alpha news", "http://alpha.example/", root);
        int second = addMemo("Beta", "http://beta.example/path", root);
        assertThrowsCode("unsupported_file_path", () -> memos.buildArchiveValues("x", "u", null, null, "/tmp/outside.mht", ArchiveFormat.MHTML));

        assertTrue(memos.updateTitle(first, "Alpha", "http://alpha.example/"));
        // moveUp on Alpha places it after Beta in ascending sort_order. moveDown swaps it back,
        // and a second moveDown has nothing to swap with and returns false.
        assertTrue(memos.moveUp(first));
        assertEquals(Arrays.asList("Beta", "Alpha"), column(memos.queryFolderSorted(root, "sort_order", SortOrder.ASC), "title"));
        assertTrue(memos.moveDown(first));
        assertFalse(memos.moveDown(first));
        assertEquals(Arrays.asList("Alpha", "Beta"), column(memos.queryFolderSorted(root, "sort_order", SortOrder.ASC), "title"));

        assertTrue(memos.updateVisit(second));
        // One updateVisit call leaves visits at 1, and the lowercase term still finds the title
        // Beta.
        assertEquals(Arrays.asList("1"), column(memos.queryFiltered("beta", null, null, false), "visits"));
        // Spaces around and between words are ignored, and every word must match: example is in
        // both URLs, but path is only in Beta's.
        assertEquals(Arrays.asList("Beta"), column(memos.queryFiltered(" example  path ", "title", SortOrder.ASC, true), "title"));

        assertTrue(memos.updateFolder(second, folder));
        assertThrowsCode("no_such_folder", () -> memos.updateFolder(second, 9999));
        assertEquals(Arrays.asList("Beta"), column(memos.queryFolderSorted(folder, null, null), "title"));
        // Both memos count as WEBARCHIVE, although their archive format is MHTML.
        assertEquals(2, memos.countBySaveFormat(SaveFormat.WEBARCHIVE));
        assertEquals(0, memos.countBySaveFormat(SaveFormat.HTML));

        File file = new File(memos.getPathById(first));
        assertTrue(memos.deleteById(first));
        // Deleting a memo also removes the folder its archive file was in.
        assertFalse(file.getParentFile().exists());
        assertEquals(1, memos.countAll());
    }

    @Test
    public void backupZipIsRestoredAndCounted() throws Exception {
        addMemo("Kept", "http://kept.example/", folders.getRootFolderId());
        File zip = new File(app.getCacheDir(), "backup.zip");
        Uri uri = Uri.fromFile(zip);
        // The backup is written to a file URI in the cache folder, and countMemos reads the memo
        // count back from that zip.
        new BackupManager(app).backupTo(uri);
        assertEquals(1, BackupHelper.countMemos(app, uri));

        File archive = new File(memos.getPathById(1));
        memos.deleteById(1);
        assertFalse(archive.exists());
        // Restore brings back both the row and the archive file that deleteById removed.
        new BackupManager(app).restoreFrom(uri);
        assertEquals(Arrays.asList("Kept"), column(memos.queryBySort(null, null), "title"));
        assertTrue(archive.exists());

        File noDatabase = new File(app.getCacheDir(), "other.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(noDatabase));
        out.putNextEntry(new ZipEntry("images/a.png"));
        out.close();
        // A zip that holds only an image entry counts as -2, and restoring it fails with
        // unsupported_file_format.
        assertEquals(-2, BackupHelper.countMemos(app, Uri.fromFile(noDatabase)));
        try {
            new BackupManager(app).restoreFrom(Uri.fromFile(noDatabase));
            fail("restored a zip without a database");
        } catch (BackupException e) {
            assertTrue(e.getMessage().startsWith("unsupported_file_format"));
        }
    }

    @Test
    public void legacyPagesBecomeMemosInOrder() throws Exception {
        // Three old-style pages: an image in the internal files folder, and an HTML page and a web
        // archive under storageDir. Each preference key joins a field name with a three-digit
        // index, and indexes 000 to 002 match the memo order expected below.
        write(new File(app.getFilesDir(), "PIC-20110101000000.png"), "png");
        write(new File(AppConstants.storageDir + "/20110102000000/index.html"), "<html>page</html>");
        write(new File(AppConstants.storageDir + "/20110103000000/page.mht"), "mht");
        app.getSharedPreferences("AppConf", Context.MODE_PRIVATE).edit()
                .putString("PICFILENAME-000", "PIC-20110101000000.png").putString("TITLE-000", "Image")
                .putString("URL-000", "http://image.example/a.png")
                .putString("HTMFILEPATH-001", AppConstants.storageDir + "/20110102000000/index.html")
                .putString("ENCODING-001", "UTF-8").putString("TITLE-001", "Html").putString("URL-001", "http://html.example/")
                .putString("WEBARCHIVEFILEPATH-002", AppConstants.storageDir + "/20110103000000/page.mht")
                .putString("WEBARCHIVEFORMAT-002", "MHTML").putString("TITLE-002", "Archive").putString("URL-002", "http://archive.example/")
                .commit();
        LegacyMigrator migrator = new LegacyMigrator(app);
        assertTrue(migrator.isMigrationRequired());
        // isMigrationRequired sees the old preferences, and isMigrated stays false until migrate
        // has run.
        assertFalse(migrator.isMigrated());
        migrator.migrate();
        assertTrue(migrator.isMigrated());

        assertEquals(Arrays.asList("Image", "Html", "Archive"), column(memos.queryBySort("sort_order", SortOrder.ASC), "title"));
        assertEquals(Arrays.asList("IMAGE", "HTML", "WEBARCHIVE"), column(memos.queryBySort("sort_order", SortOrder.ASC), "type"));
        for (int id = 1; id <= 3; id++) {
            String path = memos.getPathById(id);
            // Every migrated file now lives under the external files folder, including the image
            // that started in the internal files folder.
            assertTrue(path, path.startsWith(app.getExternalFilesDir(null).getPath()) && new File(path).exists());
        }
    }

    @Test
    public void firstRunSamplesAreMadeOnceInEnglishAndJapanese() throws Exception {
        ProvisioningManager english = new ProvisioningManager(app);
        // A fresh install needs both sample sets, and provisioning clears both flags.
        assertTrue(english.needsFolders());
        assertTrue(english.needsMemos());
        english.provisionFolders(Locale.US);
        english.provisionMemos(Locale.US);
        assertFalse(english.needsFolders());
        assertFalse(english.needsMemos());
        assertEquals(Arrays.asList("Folder A", "Folder B", "Folder C", "Folder D", "Folder E", "Folder F"),
                column(folders.queryChildren(folders.getRootFolderId(), "name", SortOrder.ASC), "name"));
        // The six English sample memos come back in their sort order. The memo queried by URL has
        // a stored favicon, and memo 1 has a non-empty archive file.
        assertEquals(Arrays.asList("Google", "eBay", "Facebook", "Instagram", "Twitter", "Wikipedia"),
                column(memos.queryBySort("sort_order", SortOrder.ASC), "title"));
        Cursor google = memos.queryByUrl("https://www.google.com");
        assertTrue(google.moveToFirst());
        assertNotNull(google.getBlob(google.getColumnIndex("favicon")));
        google.close();
        assertTrue(new File(memos.getPathById(1)).length() > 0);

        for (int id = 1; id <= 6; id++) {
            memos.deleteById(id);
        }
        // With the English memos deleted, a new manager provisions the Japanese set, again six
        // memos in a fixed order.
        new ProvisioningManager(app).provisionMemos(Locale.JAPAN);
        assertEquals(Arrays.asList("事典", "クーポン", "地図", "バス時刻表", "時刻表", "料理レシピ"),
                column(memos.queryBySort("sort_order", SortOrder.ASC), "title"));
    }
}
