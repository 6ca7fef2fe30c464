package jp.vellevio.webmemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import jp.vellevio.webmemo.activity.HelpActivity;
import jp.vellevio.webmemo.activity.WebMemoActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class MainScreenTest extends AppTestCase {

    static WebMemoActivity start() {
        WebMemoActivity activity = Robolectric.buildActivity(WebMemoActivity.class).setup().get();
        settle();
        return activity;
    }

    @Test
    public void firstStartShowsSampleFoldersAndMemosAndOpensHelp() {
        WebMemoActivity a = start();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), next.getComponent().getClassName());
        List<String> shown = texts(a.findViewById(R.id.viewPager));
        assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("Folder A", "Folder F", "Wikipedia", "Google")));
        ((ViewPager) a.findViewById(R.id.viewPager)).setCurrentItem(1);
        settle();
        assertEquals(1, a.getSharedPreferences("AppConf", Context.MODE_PRIVATE).getInt("run_count", 0));
        assertEquals(1, a.getSharedPreferences("AppConf", Context.MODE_PRIVATE).getInt("last_tab_position", 0));
    }

    @Test
    public void reviewPromptShowsOnEachTwentiethRun() {
        RuntimeEnvironment.getApplication().getSharedPreferences("AppConf", Context.MODE_PRIVATE)
                .edit().putInt("run_count", 18).commit();
        start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        AlertDialog dialog;
        start();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Enjoying Web Memo?", shadowOf(dialog).getTitle().toString());
    }
}
