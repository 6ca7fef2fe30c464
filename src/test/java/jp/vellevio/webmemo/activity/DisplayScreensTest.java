/*
 * Tests that each memo display screen (web archive, HTML, image) shows the file recorded for its
 * memo, and reports by toast when that file does not exist. Each case writes a file under the
 * app's external files directory with file(), inserts a memo row through the content resolver with
 * a ContentMemoStore value builder and insert(), then opens the screen with open(), which goes
 * through Navigator as the main screen does. Assertions read what the shadowed WebView was asked
 * to load, the image view's layout size, or the latest toast text.
 */
package jp.vellevio.webmemo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ZoomControls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import jp.vellevio.webmemo.AppTestCase;
import jp.vellevio.webmemo.R;
import jp.vellevio.webmemo.backup.MemoContract;
import jp.vellevio.webmemo.navigation.Navigator;
import jp.vellevio.webmemo.folders.ContentMemoStore;
import jp.vellevio.webmemo.util.AppConstants;
import jp.vellevio.webmemo.widget.ScrollingImageView;

/**
 * Native graphics mode runs real Bitmap, Picture and Canvas code, so the files written by image()
 * hold a real 200 by 100 image that the screen can size itself by.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DisplayScreensTest extends AppTestCase {

    final Application app = RuntimeEnvironment.getApplication();
    final ContentMemoStore memos = new ContentMemoStore(app);

    /**
     * Creates only the parent directories, never the file, so a path that nothing writes to stays
     * absent; the not-found cases depend on that.
     */
    File file(String path) {
        File file = new File(app.getExternalFilesDir(null), path);
        file.getParentFile().mkdirs();
        return file;
    }

    int insert(ContentValues values) {
        // The new row's id is the last segment of the URI returned by insert, so a URI ending in 7
        // gives 7; a null URI from the provider makes this throw a NullPointerException.
        return Integer.parseInt(app.getContentResolver().insert(MemoContract.MEMOS_URI, values).getLastPathSegment());
    }

    /** Opens the memo's screen as Navigator does from the main screen. */
    <T extends Activity> T open(Class<T> type, int id, MemoContract.SaveFormat format) {
        // Navigator is handed a plain activity, and the shadow only records the launch, so the
        // intent can be checked and then used to build the real screen.
        Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        Navigator.openMemoDisplay(main, id, format);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Fails here, before that screen is built, if the save format maps to a different screen
        // class.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Building from the captured intent gives the screen exactly the extras Navigator put in,
        // including the memo id.
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return screen;
    }

    static WebView webView(Activity screen) {
        return (WebView) screen.findViewById(R.id.webView);
    }

    @Test
    public void webArchiveLoadsItsFileAndIsRepairedFromTheEarlierCopy() throws Exception {
        File archive = file("webarchives/kept/page.mht");
        // An empty file is enough, because the assertion below checks only which URL the web view
        // was asked to load, not its content.
        new FileOutputStream(archive).close();
        int kept = insert(memos.buildArchiveValues("Kept", "https://kept.example/", null, null, archive.getPath(), MemoContract.ArchiveFormat.MHTML));
        DisplayWebArchiveActivity shown = open(DisplayWebArchiveActivity.class, kept, MemoContract.SaveFormat.WEBARCHIVE);
        assertEquals("file://" + archive.getPath(), shadowOf(webView(shown)).getLastLoadedUrl());
        assertEquals("Kept", shown.getTitle().toString());

        // Second case: the memo's own path is never written, and an earlier copy of the page
        // exists under AppConstants.storageDir.
        File legacy = new File(AppConstants.storageDir + "/20110101000000/page.mht");
        legacy.getParentFile().mkdirs();
        new FileOutputStream(legacy).close();
        // The -000 keys describe that earlier page with the same title and URL as the memo
        // inserted below; commit() writes them synchronously, so they are in place before the
        // screen opens.
        app.getSharedPreferences("AppConf", Context.MODE_PRIVATE).edit()
                .putString("WEBARCHIVEFILEPATH-000", legacy.getPath()).putString("TITLE-000", "Old")
                .putString("URL-000", "https://old.example/").commit();
        File missing = file("webarchives/old/page.mht");
        int old = insert(memos.buildArchiveValues("Old", "https://old.example/", null, null, missing.getPath(), MemoContract.ArchiveFormat.MHTML));
        DisplayWebArchiveActivity repaired = open(DisplayWebArchiveActivity.class, old, MemoContract.SaveFormat.WEBARCHIVE);
        // The screen must have created the file at the memo's path from the earlier copy, and it
        // then loads that path rather than the earlier one.
        assertTrue(missing.exists());
        assertEquals("file://" + missing.getPath(), shadowOf(webView(repaired)).getLastLoadedUrl());

        // Third case: no file exists at this memo's path, and the earlier entry's title and URL
        // differ from its own, so the toast names the path it looked for.
        File gone = file("webarchives/gone/page.mht");
        int lost = insert(memos.buildArchiveValues("Gone", "https://gone.example/", null, null, gone.getPath(), MemoContract.ArchiveFormat.MHTML));
        open(DisplayWebArchiveActivity.class, lost, MemoContract.SaveFormat.WEBARCHIVE);
        assertEquals("Not found web archive file [" + gone.getPath() + "]", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void htmlLoadsInItsEncodingRefreshesAndKeepsTheScreenOn() throws Exception {
        File page = file("htmls/page/index.html");
        FileOutputStream out = new FileOutputStream(page);
        // The bytes are Shift_JIS, the charset recorded in the memo below; the text in the
        // assertion comes back intact only if the screen decodes with the recorded charset, since
        // reading these bytes as UTF-8 would garble it.
        out.write("<p>日本語のページ</p>".getBytes("Shift_JIS"));
        out.close();
        int id = insert(memos.buildMemoValues("Page", "https://page.example/", null, null, page.getPath(), "Shift_JIS"));
        DisplayHtmlActivity shown = open(DisplayHtmlActivity.class, id, MemoContract.SaveFormat.HTML);
        WebView web = webView(shown);
        // The base URL is the page's directory with a trailing slash, so relative links in the
        // page resolve to files beside index.html.
        assertEquals("file://" + page.getParent() + "/", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
        assertEquals("<p>日本語のページ</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);

        // Refresh loads the memo's web URL instead of the saved file.
        shadowOf(shown).clickMenuItem(R.id.menuRefresh);
        assertEquals("https://page.example/", shadowOf(web).getLastLoadedUrl());

        // The system brightness is written before the toggle; with it at 100, the window is
        // expected to end at 0.5.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
        shadowOf(shown).clickMenuItem(R.id.menuKeepScreen);
        WindowManager.LayoutParams window = shown.getWindow().getAttributes();
        assertTrue((window.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(0.5f, window.screenBrightness, 0.001f);
        // A second click turns keep-screen off again: the flag is cleared and the brightness goes
        // back to BRIGHTNESS_OVERRIDE_NONE, which leaves it to the system.
        shadowOf(shown).clickMenuItem(R.id.menuKeepScreen);
        window = shown.getWindow().getAttributes();
        assertFalse((window.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, window.screenBrightness, 0.001f);

        // No memo has id 9999, so there is no path and the toast reads [null].
        open(DisplayHtmlActivity.class, 9999, MemoContract.SaveFormat.HTML);
        assertEquals("Not found html file [null]", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Writes a 200 by 100 image in the given format and inserts an image memo for it, returning
     * the new id. PIC records a blue-filled Picture and serializes it; every other format
     * compresses a blank bitmap at quality 90, as PNG for PNG and as JPEG otherwise.
     */
    int image(String name, MemoContract.ImageFormat format) throws Exception {
        File image = file("images/" + name);
        FileOutputStream out = new FileOutputStream(image);
        if (format == MemoContract.ImageFormat.PIC) {
            Picture picture = new Picture();
            Canvas canvas = picture.beginRecording(200, 100);
            canvas.drawColor(Color.BLUE);
            picture.endRecording();
            picture.writeToStream(out);
        } else {
            Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
            bitmap.compress(format == MemoContract.ImageFormat.PNG ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        out.close();
        return insert(memos.buildImageValues(name, "https://images.example/" + name, null, null, image.getPath(), format));
    }

    /** Taps the control and lets the next frames lay the screen out, as between two taps. */
    static void tap(View control) {
        control.performClick();
        // Idling the main looper for 100 ms runs the layout and callbacks that the click posted,
        // so the next read of the layout params sees the new size.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void imagesShowAtTheirSizeAndZoomWithinBounds() throws Exception {
        for (MemoContract.ImageFormat format : new MemoContract.ImageFormat[] {
                MemoContract.ImageFormat.PNG, MemoContract.ImageFormat.JPG, MemoContract.ImageFormat.PIC}) {
            DisplayImageActivity shown = open(DisplayImageActivity.class, image("a." + format, format), MemoContract.SaveFormat.IMAGE);
            ScrollingImageView view = (ScrollingImageView) shown.findViewById(R.id.imageView);
            // Every format is expected at its stored size of 200 by 100; the format name is the
            // failure message.
            assertEquals(format.name(), 200, view.imageView.getLayoutParams().width);
            assertEquals(100, view.imageView.getLayoutParams().height);
        }

        DisplayImageActivity shown = open(DisplayImageActivity.class, image("b.png", MemoContract.ImageFormat.PNG), MemoContract.SaveFormat.IMAGE);
        ScrollingImageView view = (ScrollingImageView) shown.findViewById(R.id.imageView);
        ZoomControls zoom = (ZoomControls) shown.findViewById(R.id.zoom);
        // The code takes child 1 as zoom in and child 0 as zoom out.
        View zoomIn = zoom.getChildAt(1);
        View zoomOut = zoom.getChildAt(0);
        tap(zoomIn);
        // One step in turns 200 into 250, a factor of 1.25.
        assertEquals(250, view.imageView.getLayoutParams().width);
        // Without a bound, 21 steps in would give about 200 × 1.25^21 ≈ 21,700 px, so the check
        // below proves that zooming in is capped.
        for (int i = 0; i < 20; i++) {
            tap(zoomIn);
        }
        assertTrue(view.imageView.getLayoutParams().width < 3072);
        // Forty steps out is far more than needed to reach the lower bound from the cap.
        for (int i = 0; i < 40; i++) {
            tap(zoomOut);
        }
        int width = view.imageView.getLayoutParams().width;
        int height = view.imageView.getLayoutParams().height;
        // The smallest size reached stays above the minimum, and one more step by zoomOutRate
        // would reach or cross it in width or height. So zooming out stops one step before the
        // minimum instead of clamping to it.
        assertTrue(width > view.minWidth && height > view.minHeight);
        assertTrue((int) (width * view.zoomOutRate) <= view.minWidth || (int) (height * view.zoomOutRate) <= view.minHeight);

        // Nothing is written at this path, so opening the memo shows the not-found toast.
        File gone = file("images/gone.png");
        int lost = insert(memos.buildImageValues("gone", "https://images.example/gone", null, null, gone.getPath(), MemoContract.ImageFormat.PNG));
        open(DisplayImageActivity.class, lost, MemoContract.SaveFormat.IMAGE);
        assertEquals("Not found image file [" + gone.getPath() + "]", ShadowToast.getTextOfLatestToast());
    }
}
