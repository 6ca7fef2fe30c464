/*
 * Tests the screens outside the main list: moving memos and folders, backup and restore through
 * the document picker, migration of earlier saved pages, help and settings. Data comes from the
 * English sample set that samples() creates. It is read back straight from the content provider,
 * by title or folder name, through value() and the id helpers. The move screen is started with the
 * extras the main screen's multi-move sends, and picker results are fed back with PickedDocuments
 * URIs.
 */
package jp.vellevio.webmemo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.vellevio.webmemo.AppTestCase;
import jp.vellevio.webmemo.PickedDocuments;
import jp.vellevio.webmemo.R;
import jp.vellevio.webmemo.backup.MemoContract;
import jp.vellevio.webmemo.folders.ContentMemoStore;
import jp.vellevio.webmemo.folders.ProviderFolderStore;
import jp.vellevio.webmemo.folders.ProvisioningManager;
import jp.vellevio.webmemo.util.AppConstants;

@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest extends AppTestCase {

    final Application app = RuntimeEnvironment.getApplication();
    final ContentMemoStore memos = new ContentMemoStore(app);
    final ProviderFolderStore folders = new ProviderFolderStore(app);

    /**
     * Folders are provisioned before memos, both in the US locale, so the names match the English
     * ones the tests query, such as Folder A.
     */
    void samples() {
        ProvisioningManager samples = new ProvisioningManager(app);
        samples.provisionFolders(java.util.Locale.US);
        samples.provisionMemos(java.util.Locale.US);
    }

    /** The column of the first row of table where the condition holds for arg. */
    String value(Uri table, String condition, String arg, String column) {
        // The single argument fills the condition's one placeholder; only the first row is read
        // and moveToFirst is not tested, so callers must ask for a row that exists.
        Cursor cursor = app.getContentResolver().query(table, null, condition, new String[] {arg}, null);
        cursor.moveToFirst();
        // Every column comes back as a string, which the id helpers parse as an int.
        String value = cursor.getString(cursor.getColumnIndex(column));
        cursor.close();
        return value;
    }

    /**
     * Names and titles are not required to be unique; the first matching row decides.
     */
    int folderId(String name) {
        return Integer.parseInt(value(MemoContract.FOLDER_URI, "name = ?", name, "_id"));
    }

    int memoFolder(String title) {
        return Integer.parseInt(value(MemoContract.MEMOS_URI, "title = ?", title, "folder_id"));
    }

    int memoId(String title) {
        return Integer.parseInt(value(MemoContract.MEMOS_URI, "title = ?", title, "_id"));
    }

    /**
     * Passing null lists leaves those extras null for the single-item types.
     */
    MoveActivity move(String type, int id, ArrayList<Integer> memoIds, ArrayList<Integer> folderIds) {
        Intent intent = new Intent(app, MoveActivity.class)
                .putExtra("jp.vellevio.webmemo.intent.extra.EXTRA_MOVE_ITEM_TYPE", type)
                .putExtra("jp.vellevio.webmemo.intent.extra.EXTRA_MOVE_ITEM_ID", id)
                .putIntegerArrayListExtra("jp.vellevio.webmemo.intent.extra.EXTRA_MOVE_MULTIPLE_GAMENMEMO_IDS", memoIds)
                .putIntegerArrayListExtra("jp.vellevio.webmemo.intent.extra.EXTRA_MOVE_MULTIPLE_FOLDER_IDS", folderIds);
        MoveActivity activity = Robolectric.buildActivity(MoveActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    /**
     * Taps the first shown tree row whose texts include the name, which opens that folder in the
     * tree.
     */
    static void openFolder(Activity activity, String name) {
        RecyclerView tree = (RecyclerView) activity.findViewById(R.id.folderTreeView);
        for (int i = 0; i < tree.getChildCount(); i++) {
            if (texts(tree.getChildAt(i)).contains(name)) {
                tree.getChildAt(i).performClick();
                settle();
                return;
            }
        }
        throw new AssertionError(name + " not in " + texts(tree));
    }

    @Test
    public void moveScreenMovesMemosAndFoldersIntoTheShownFolder() {
        samples();
        int root = folders.getRootFolderId();
        // A single memo moves into whatever folder is open when the move is confirmed.
        MoveActivity one = move("gamenmemo", memoId("Google"), null, null);
        openFolder(one, "Folder B");
        assertEquals(Arrays.asList("Home >", "Folder B"), texts(one.findViewById(R.id.folderPathView)));
        one.findViewById(R.id.buttonConfirmed).performClick();
        assertEquals(folderId("Folder B"), memoFolder("Google"));
        assertTrue(one.isFinishing());

        // The same flow moves a folder, changing its parent instead of a memo's folder_id.
        MoveActivity folder = move("folder", folderId("Folder A"), null, null);
        openFolder(folder, "Folder B");
        folder.findViewById(R.id.buttonConfirmed).performClick();
        assertEquals(folderId("Folder B"), folders.getParentId(folderId("Folder A")));

        MoveActivity cancelled = move("gamenmemo", memoId("eBay"), null, null);
        openFolder(cancelled, "Folder C");
        // Cancelling leaves the memo in the root folder.
        cancelled.findViewById(R.id.buttonCancelled).performClick();
        assertEquals(root, memoFolder("eBay"));

        // For several items, the single id is -1 and the ids travel in the two lists.
        MoveActivity several = move("multiple-gamenmemos-and-folders", -1,
                new ArrayList<>(Arrays.asList(memoId("eBay"), memoId("Twitter"))),
                new ArrayList<>(Arrays.asList(folderId("Folder D"))));
        openFolder(several, "Folder C");
        several.findViewById(R.id.buttonConfirmed).performClick();
        assertEquals(folderId("Folder C"), memoFolder("eBay"));
        assertEquals(folderId("Folder C"), memoFolder("Twitter"));
        assertEquals(folderId("Folder C"), folders.getParentId(folderId("Folder D")));

        // Folder A now sits inside Folder B, so moving B into A would place B under its own child;
        // the screen refuses with a toast, and B's parent stays the root.
        MoveActivity underChild = move("folder", folderId("Folder B"), null, null);
        openFolder(underChild, "Folder B");
        openFolder(underChild, "Folder A");
        underChild.findViewById(R.id.buttonConfirmed).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("cannot_move_self_children"));
        assertEquals(root, folders.getParentId(folderId("Folder B")));
    }

    @Test
    public void backupWritesTheZipAndRestoreBringsTheMemosBack() throws Exception {
        // Registers PickedDocuments as a content provider, so the URIs fed back as picker results
        // have a provider to read and write through.
        Robolectric.setupContentProvider(PickedDocuments.class, "test.documents");
        samples();
        BackupRestoreActivity screen = Robolectric.buildActivity(BackupRestoreActivity.class).setup().get();
        screen.findViewById(R.id.buttonBackup).performClick();
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        // The screen asks for a document to create, and the result hands it a URI for backup.zip.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(PickedDocuments.uri("backup.zip")));
        settle();
        assertEquals("backup.zip", ((TextView) screen.findViewById(R.id.lastBackupFileName)).getText().toString());
        // The labels show the chosen file name and the count of the six sample memos.
        assertEquals("6 items", ((TextView) screen.findViewById(R.id.lastBackupMemoCount)).getText().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The sample memos are expected to hold ids 1 to 6 in the fresh database, so after this
        // loop the restore has to bring all six back.
        for (int id = 1; id <= 6; id++) {
            memos.deleteById(id);
        }
        final List<String> broadcasts = new ArrayList<>();
        // The receiver is registered before the restore so that the restart broadcast it sends is
        // recorded.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter("jp.vellevio.webmemo.APP_RESTART"));
        screen.findViewById(R.id.buttonRestore).performClick();
        picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(PickedDocuments.uri("backup.zip")));
        settle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Restore 6 memos? The memos now saved are replaced.", shadowOf(confirm).getTitle().toString());
        // Confirming replaces the memos, brings back memo 1's file from the zip, broadcasts the
        // restart once and finishes the screen.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(6, memos.countAll());
        assertTrue(new File(memos.getPathById(1)).exists());
        assertEquals(Arrays.asList("jp.vellevio.webmemo.APP_RESTART"), broadcasts);
        assertTrue(screen.isFinishing());

        // A zip with only an empty images/a.png entry is not a backup, so the restore reports an
        // unsupported format and the screen stays open.
        ZipOutputStream other = new ZipOutputStream(new FileOutputStream(new File(app.getCacheDir(), "other.zip")));
        other.putNextEntry(new ZipEntry("images/a.png"));
        other.close();
        BackupRestoreActivity again = Robolectric.buildActivity(BackupRestoreActivity.class).setup().get();
        again.findViewById(R.id.buttonRestore).performClick();
        picker = shadowOf(again).getNextStartedActivityForResult().intent;
        shadowOf(again).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(PickedDocuments.uri("other.zip")));
        settle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("restore error: unsupported_file_format"));
        assertFalse(again.isFinishing());
    }

    @Test
    public void migrationMovesEarlierPagesThenOpensTheNextScreen() throws Exception {
        // One earlier page on disk and its -000 preference entry give the migration exactly one
        // page to move.
        write(new File(AppConstants.storageDir + "/20110103000000/page.mht"), "mht");
        app.getSharedPreferences("AppConf", Context.MODE_PRIVATE).edit()
                .putString("WEBARCHIVEFILEPATH-000", AppConstants.storageDir + "/20110103000000/page.mht")
                .putString("WEBARCHIVEFORMAT-000", "MHTML").putString("TITLE-000", "Archive")
                .putString("URL-000", "http://archive.example/").commit();

        MigrationActivity denied = Robolectric.buildActivity(MigrationActivity.class).setup().get();
        // With storage permission denied, the screen shows its explanation and moves nothing.
        denied.onRequestPermissionsResult(1024, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        settle();
        assertTrue(texts(denied.getWindow().getDecorView()).contains("Storage access is needed to move your saved pages."));
        assertEquals(0, memos.countAll());

        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Coming from the share flow, the shared text must be passed on to SaveActivity once
        // migration is done.
        Intent fromShare = new Intent(app, MigrationActivity.class)
                .putExtra("jp.vellevio.webmemo.intent.extra.MIGRATE_FROM_SAVE_ACTIVITY", true)
                .putExtra(Intent.EXTRA_TEXT, "https://shared.example/");
        MigrationActivity migration = Robolectric.buildActivity(MigrationActivity.class, fromShare).setup().get();
        settle();
        // The earlier page becomes memo 1 with its stored title.
        assertEquals(Arrays.asList("Archive"), Arrays.asList(value(MemoContract.MEMOS_URI, "_id = ?", "1", "title")));
        Intent next = shadowOf(migration).getNextStartedActivity();
        assertEquals(SaveActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://shared.example/", next.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(migration.isFinishing());
    }

    @Test
    public void helpReturnsOkAndSettingsKeepTheViewAndTheNotificationBar() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        // Help sets RESULT_OK and marks the tutorial as no longer needed as soon as it is set up.
        assertEquals(Activity.RESULT_OK, shadowOf(help).getResultCode());
        assertTrue(app.getSharedPreferences("AppConf", Context.MODE_PRIVATE).getBoolean("tutorial_no_longer_needed", false));

        final List<String> broadcasts = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter("jp.vellevio.webmemo.APP_RESTART"));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Choosing the gallery view stores its name and sends exactly one restart broadcast.
        settings.findViewById(R.id.viewGallery).performClick();
        settle();
        assertEquals("GalleryView", app.getSharedPreferences("AppConf", Context.MODE_PRIVATE).getString("APP_CONF_VIEWTYPE", null));
        assertEquals(Arrays.asList("jp.vellevio.webmemo.APP_RESTART"), broadcasts);
        ((android.widget.CompoundButton) settings.findViewById(R.id.showInBarSwitch)).setChecked(true);
        // Turning the bar switch on in settings posts one notification and stores show_in_bar as
        // true.
        android.app.NotificationManager manager = (android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).size());
        assertTrue(app.getSharedPreferences("AppConf", Context.MODE_PRIVATE).getBoolean("show_in_bar", false));
    }
}
