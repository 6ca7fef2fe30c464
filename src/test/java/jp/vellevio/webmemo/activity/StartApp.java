/*
 * Runs the main screen once as a demonstration rather than a check. It builds WebMemoActivity,
 * calls settle(), prints the toolbar, the tabs and the first tab's lists, then renders the window
 * into a bitmap. Nothing is asserted, so it fails only when a step throws.
 */
package jp.vellevio.webmemo.activity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.TabLayout;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import jp.vellevio.webmemo.AppTestCase;
import jp.vellevio.webmemo.R;

/**
 * Starts the app in its host, Robolectric, as on a first run: prints what the main screen shows
 * and writes a picture of it to target/main-screen.png. Run with
 * mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
public class StartApp extends AppTestCase {

    @Test
    public void start() throws Exception {
        WebMemoActivity activity = Robolectric.buildActivity(WebMemoActivity.class).setup().get();
        settle();
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        // The items in brackets are fixed text written into the message, not read from the menu.
        System.out.println("Toolbar: " + activity.getSupportActionBar().getTitle() + " (menu button, refresh, add folder, switch view)");
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("Tab " + i + ": " + texts(tabs.getTabAt(i).getCustomView()));
        }
        // Tab 0 is read through MainScreenTest's tab and memoTitles helpers.
        System.out.println("Folders tab: " + texts(MainScreenTest.tab(activity, 0).recyclerView));
        System.out.println("Memo titles: " + MainScreenTest.memoTitles(MainScreenTest.tab(activity, 0)));

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, set by the w400dp-h800dp qualifier;
        // NATIVE graphics mode is what gives drawing real pixels.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The path is relative to the working directory, so a missing target folder makes
        // FileOutputStream throw FileNotFoundException.
        File file = new File("target/main-screen.png");
        FileOutputStream out = new FileOutputStream(file);
        // The quality value 100 has no effect here, because PNG is lossless.
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Picture: " + file.getAbsolutePath());
    }
}
