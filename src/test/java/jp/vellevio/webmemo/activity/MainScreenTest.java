package jp.vellevio.webmemo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

import jp.vellevio.webmemo.AppTestCase;
import jp.vellevio.webmemo.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class MainScreenTest extends AppTestCase {

    static WebMemoActivity start() {
        WebMemoActivity activity = Robolectric.buildActivity(WebMemoActivity.class).setup().get();
        settle();
        return activity;
    }

    static MemoListFragment tab(WebMemoActivity activity, int position) {
        return (MemoListFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + position);
    }

    /** The shown row of the tab's list whose texts include text. */
    static View row(MemoListFragment fragment, String text) {
        RecyclerView list = fragment.recyclerView;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(text + " not in " + texts(list));
    }

    /** Picks an item of the row's own menu. */
    static void menu(View row, int itemId) {
        ((ActionMenuView) row.findViewById(R.id.menu)).getMenu().performIdentifierAction(itemId, 0);
        settle();
    }

    static void typeIntoDialog(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = (EditText) dialog.findViewById(R.id.folder_name);
        if (field == null) {
            field = (EditText) shadowOf(dialog).getView();
        }
        field.setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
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

    @Test
    public void foldersOpenShowTheirPathAndAreAddedRenamedAndDeleted() {
        WebMemoActivity a = start();
        MemoListFragment folders = tab(a, 0);
        row(folders, "Folder A").findViewById(R.id.card_view).performClick();
        settle();
        assertEquals(Arrays.asList("Home >", "Folder A"), texts(folders.recyclerView.findViewById(R.id.folderPathView)));

        shadowOf(a).clickMenuItem(R.id.menuAddNewFolder);
        typeIntoDialog("Inner");
        assertTrue(texts(folders.recyclerView).contains("Inner"));

        menu(row(folders, "Inner"), R.id.menuEditFolder);
        typeIntoDialog("");
        menu(row(folders, "Inner"), R.id.menuEditFolder);
        typeIntoDialog("Renamed");
        assertTrue(texts(folders.recyclerView).contains("Renamed"));

        menu(row(folders, "Renamed"), R.id.menuDeleteFolder);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(texts(folders.recyclerView).contains("Renamed"));

        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        settle();
        assertTrue(texts(folders.recyclerView).contains("Folder F"));
        assertEquals(Arrays.asList("Home"), texts(folders.recyclerView.findViewById(R.id.folderPathView)));
    }
}
