/*
 * Tests the share-to-save flow under Robolectric through three screens: SaveActivity, which takes
 * shared text; SaveWebArchiveActivity, which loads the URL in a WebView and stores the page as a
 * memo; and WebsiteActivity, whose site list opens that save screen. The tests drive each screen
 * with a built intent. They then check what came out: the next started activity, toasts, the
 * latest alert dialog, local broadcasts, and rows read back through ContentMemoStore. Every test
 * uses the one Robolectric application as context, so preferences and stores are shared within a
 * test.
 */
package jp.vellevio.webmemo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.vellevio.webmemo.AppTestCase;
import jp.vellevio.webmemo.R;
import jp.vellevio.webmemo.backup.BackupHelper;
import jp.vellevio.webmemo.folders.ContentMemoStore;
import jp.vellevio.webmemo.folders.ProviderFolderStore;
import jp.vellevio.webmemo.util.AppConstants;

@RunWith(RobolectricTestRunner.class)
public class SavePageTest extends AppTestCase {

    /**
     * The Robolectric application, used as context for every intent, preference file and store, so
     * they all see the same app data.
     */
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sends text/plain ACTION_SEND to SaveActivity, with EXTRA_TEXT added only when text is
     * non-null, and runs it through setup. It then returns the next activity it started, which
     * Robolectric gives as null when none was started.
     */
    Intent share(String text) {
        Intent intent = new Intent(app, SaveActivity.class).setAction(Intent.ACTION_SEND).setType("text/plain");
        SaveActivity activity = Robolectric.buildActivity(SaveActivity.class,
                text == null ? intent : intent.putExtra(Intent.EXTRA_TEXT, text)).setup().get();
        // SaveActivity must finish in every case, whether or not it forwards the share.
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void sharedTextWithAUrlOpensTheSaveScreenOnIt() {
        Intent save = share("Worth reading: https://news.example/story");
        assertEquals(SaveWebArchiveActivity.class.getName(), save.getComponent().getClassName());
        assertEquals("https://news.example/story", save.getStringExtra(Intent.EXTRA_TEXT));
        // Text with no URL, and empty text, start nothing, so share returns null for both.
        assertNull(share("no link here"));
        assertNull(share(""));

        // Clears AppConf and writes a single WEBARCHIVEFILEPATH-000 entry under storageDir. With
        // that entry present, the same URL share goes to MigrationActivity instead, still carrying
        // the URL.
        app.getSharedPreferences("AppConf", Context.MODE_PRIVATE).edit().clear()
                .putString("WEBARCHIVEFILEPATH-000", AppConstants.storageDir + "/20110103000000/page.mht").commit();
        Intent migration = share("https://news.example/story");
        assertEquals(MigrationActivity.class.getName(), migration.getComponent().getClassName());
        assertEquals("https://news.example/story", migration.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void saveScreenSavesTheLoadedPageIntoTheRootFolder() {
        // Records the action of each APP_REFRESH local broadcast, so the end of the test can check
        // that the save sent one.
        final List<String> refreshed = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshed.add(intent.getAction());
            }
        }, new IntentFilter("jp.vellevio.webmemo.APP_REFRESH"));
        Intent intent = new Intent(app, SaveWebArchiveActivity.class).putExtra(Intent.EXTRA_TEXT, "https://news.example/story");
        SaveWebArchiveActivity screen = Robolectric.buildActivity(SaveWebArchiveActivity.class, intent).setup().get();
        WebView web = (WebView) screen.findViewById(R.id.webView);
        // The save screen loads the URL from EXTRA_TEXT as soon as it is set up.
        assertEquals("https://news.example/story", shadowOf(web).getLastLoadedUrl());

        // With external storage unmounted, Save must only show a toast whose text starts with
        // cannot_mount_external_storage, and the memo count must stay at 0.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        screen.findViewById(R.id.buttonSave).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("cannot_mount_external_storage"));
        ContentMemoStore memos = new ContentMemoStore(app);
        assertEquals(0, memos.countAll());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Once storage is mounted and the WebView client reports the page finished, the test
        // confirms the latest alert dialog. It calls settle() before querying, so the memo row is
        // read only after that step.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://news.example/story");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // The saved memo is found by its URL and must lie in ProviderFolderStore's root folder,
        // with a thumbnail blob.
        Cursor memo = memos.queryByUrl("https://news.example/story");
        assertTrue(memo.moveToFirst());
        assertEquals(new ProviderFolderStore(app).getRootFolderId(), memo.getInt(memo.getColumnIndex("folder_id")));
        assertNotNull(memo.getBlob(memo.getColumnIndex("thumbnail")));
        // The stored file path is portable, so BackupHelper turns it back before it is checked
        // against the webarchives folder under getExternalFilesDir(null). The path itself is the
        // failure message.
        String path = BackupHelper.fromPortablePath(app, memo.getString(memo.getColumnIndex("webarchive_file_path")));
        memo.close();
        assertTrue(path, path.startsWith(new File(app.getExternalFilesDir(null), "webarchives").getPath()));
        // A successful save must also broadcast APP_REFRESH and finish the screen.
        assertTrue(refreshed.contains("jp.vellevio.webmemo.APP_REFRESH"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void siteListOpensTheSaveScreenWithTheAddressBar() {
        WebsiteActivity sites = Robolectric.buildActivity(WebsiteActivity.class).setup().get();
        // settle() runs before the list is read. Its texts must start with a Search entry, then
        // the Google card's name and URL.
        settle();
        RecyclerView list = (RecyclerView) sites.findViewById(R.id.recyclerView);
        List<String> shown = texts(list);
        assertEquals("Search", shown.get(0));
        assertEquals("Google", shown.get(1));
        assertEquals("https://www.google.com", shown.get(2));
        // Child 1 is taken as the Google card; clicking its card_view must open the save screen
        // with the card's URL as EXTRA_TEXT.
        View google = list.getChildAt(1);
        google.findViewById(R.id.card_view).performClick();
        Intent save = shadowOf(sites).getNextStartedActivity();
        assertEquals(SaveWebArchiveActivity.class.getName(), save.getComponent().getClassName());
        assertEquals("https://www.google.com", save.getStringExtra(Intent.EXTRA_TEXT));

        // When opened with that same intent, the save screen must show its address bar, filled
        // with the URL.
        SaveWebArchiveActivity screen = Robolectric.buildActivity(SaveWebArchiveActivity.class, save).setup().get();
        EditText address = (EditText) screen.findViewById(R.id.addressBar);
        assertEquals(View.VISIBLE, address.getVisibility());
        assertEquals("https://www.google.com", address.getText().toString());
    }
}
