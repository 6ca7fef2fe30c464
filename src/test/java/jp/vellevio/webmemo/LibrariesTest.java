package jp.vellevio.webmemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;

import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.internal.dq;
import com.google.android.gms.internal.kl;
import com.google.common.io.ByteStreams;
import com.google.firebase.appindexing.a_2;
import com.google.firebase.appindexing.internal.Thing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import jp.vellevio.webmemo.analytics.AnalyticsEvents;
import jp.vellevio.webmemo.analytics.AnalyticsHelper;
import jp.vellevio.webmemo.analytics.AnalyticsNames;
import jp.vellevio.webmemo.analytics.AnalyticsSampleApp;
import jp.vellevio.webmemo.analytics.FirebaseEventLogger;
import jp.vellevio.webmemo.background.AppIndexingService;
import jp.vellevio.webmemo.backup.MemoContract;
import jp.vellevio.webmemo.folders.ContentMemoStore;
import jp.vellevio.webmemo.widget.MemoImageDownloader;

@RunWith(RobolectricTestRunner.class)
public class LibrariesTest extends AppTestCase {

    final AnalyticsSampleApp app = (AnalyticsSampleApp) RuntimeEnvironment.getApplication();

    int addMemo(String title, byte[] favicon, byte[] thumbnail) throws Exception {
        File file = new File(app.getExternalFilesDir(null), "webarchives/" + title + "/page.mht");
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        ContentValues values = new ContentMemoStore(app).buildArchiveValues(title, "https://" + title + ".example/",
                favicon, thumbnail, file.getPath(), MemoContract.ArchiveFormat.MHTML);
        return Integer.parseInt(app.getContentResolver().insert(MemoContract.MEMOS_URI, values).getLastPathSegment());
    }

    @Test
    public void appStartsAndScreensAndEventsReachAnalyticsByName() {
        // Both checks read state that the application's start-up leaves in library classes.
        assertSame(app, com.facebook.a.g.activated);
        assertTrue(kl.a().b.initialized);

        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // The screen is sent first and the event second, so they sit at indexes 0 and 1 of the
        // tracker's sent list. Categories, actions and screens go out as their enum constant
        // names.
        AnalyticsHelper.sendActivityScreen(activity, AnalyticsEvents.ScreenName.HelpScreen);
        AnalyticsHelper.sendContextEventWithValue(app, AnalyticsEvents.EventCategory.Backup,
                AnalyticsEvents.EventAction.BackupCompleted, "3", 0);
        Tracker tracker = app.getTracker(AnalyticsSampleApp.TrackerName.APP_TRACKER);
        assertEquals("HelpScreen", tracker.sent.get(0).get("screen"));
        Map<String, String> event = tracker.sent.get(1);
        assertEquals("Backup", event.get("category"));
        assertEquals("BackupCompleted", event.get("action"));
        assertEquals("3", event.get("label"));

        dq measurement = dq.a(app);
        FirebaseEventLogger.logEvent(app, AnalyticsNames.EventName.GamenMemoOpenFile);
        FirebaseEventLogger.setUserProperty(app, AnalyticsNames.UserProperty.CountGamenMemos, "6");
        // Names go out in lower snake case: GamenMemoOpenFile becomes gamenmemo_open_file and
        // CountGamenMemos becomes count_gamenmemos. Only the last event logged is checked.
        assertEquals("gamenmemo_open_file", measurement.events.get(measurement.events.size() - 1));
        assertEquals("6", measurement.userProperties.get("count_gamenmemos"));
    }

    @Test
    public void storedFaviconsAndThumbnailsAreServedAndOtherUrisGoToTheDownloader() throws Exception {
        int id = addMemo("icons", new byte[] {1, 2, 3}, new byte[] {4, 5});
        MemoImageDownloader downloader = new MemoImageDownloader(app);
        assertArrayEquals(new byte[] {1, 2, 3}, ByteStreams.toByteArray(downloader.getStream("db://favicon/" + id, null)));
        assertArrayEquals(new byte[] {4, 5}, ByteStreams.toByteArray(downloader.getStream("db://thumbnail/" + id, null)));

        File file = new File(app.getCacheDir(), "image.png");
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[] {9, 8});
        out.close();
        assertArrayEquals(new byte[] {9, 8}, ByteStreams.toByteArray(downloader.getStream("file://" + file.getPath(), null)));
    }

    @Test
    public void appIndexingGetsOneEntryPerMemo() throws Exception {
        a_2.a().b();
        Robolectric.buildIntentService(AppIndexingService.class, new Intent()).handleIntent();
        // With no memos, handling an intent indexes nothing.
        assertTrue(a_2.a().indexed.isEmpty());

        int first = addMemo("first", null, null);
        addMemo("second", null, null);
        Robolectric.buildIntentService(AppIndexingService.class, new Intent()).handleIntent();
        // There is one entry per memo, in insertion order. The first entry's id is an item URI
        // ending in the memo id, its name is the title after a fixed label, and its url is the
        // memo's URL.
        assertEquals(2, a_2.a().indexed.size());
        Thing thing = (Thing) a_2.a().indexed.get(0);
        assertEquals("gamenmemo://main/item?id=" + first, thing.id);
        assertEquals("Web Memo - first", thing.properties.getString("name"));
        assertEquals("https://first.example/", thing.properties.getString("url"));
    }
}
