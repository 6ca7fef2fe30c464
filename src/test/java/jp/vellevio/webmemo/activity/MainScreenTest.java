/*
 * Drives the main screen, WebMemoActivity, through its user actions: the first start with sample
 * folders and memos, folder and memo editing from each row's own menu, multi-selection started by
 * a long press, the six sort orders and three view types, search suggestions, the notification bar
 * switch and the navigation drawer. The static helpers find a tab's fragment by the pager's
 * fragment tag, find a shown row by its texts, run a row menu item and answer the latest dialog,
 * each calling settle() before results are read. Several helpers read private fields by reflection
 * (actionMode, the badge drawables, SearchView's suggestion listener), so renaming those fields
 * breaks these tests.
 */
package jp.vellevio.webmemo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.support.design.widget.NavigationView;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SwitchCompat;
import android.view.Menu;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jp.vellevio.webmemo.AppTestCase;
import jp.vellevio.webmemo.R;
import jp.vellevio.webmemo.analytics.AnalyticsSampleApp;
import jp.vellevio.webmemo.folders.ContentMemoStore;
import jp.vellevio.webmemo.widget.BadgeDrawable;

/**
 * A RecyclerView has child views only for rows that are laid out, and row() and memoTitles() look
 * only at children, so the very tall screen keeps every sample row laid out at once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class MainScreenTest extends AppTestCase {

    /**
     * setup() takes the activity through create, start and resume, and settle() then runs before
     * any test reads the screen.
     */
    static WebMemoActivity start() {
        WebMemoActivity activity = Robolectric.buildActivity(WebMemoActivity.class).setup().get();
        settle();
        return activity;
    }

    /**
     * The tag follows the fragment pager adapter's "android:switcher:<pager id>:<position>"
     * naming; the result is null if that tab's fragment has not been created.
     */
    static MemoListFragment tab(WebMemoActivity activity, int position) {
        return (MemoListFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + position);
    }

    /** The shown row of the tab's list whose texts include text. */
    static View row(MemoListFragment fragment, String text) {
        RecyclerView list = fragment.recyclerView;
        for (int i = 0; i < list.getChildCount(); i++) {
            // Matching is on whole texts, because contains is called on the list of the row's
            // texts; the first shown row that has one wins.
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        // The failure message lists every text in the list to show what was on screen instead.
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
        // Dialogs whose content was set with setView have no folder_name field, so the shadow's
        // view is taken as the text field.
        if (field == null) {
            field = (EditText) shadowOf(dialog).getView();
        }
        field.setText(text);
        // The positive button is clicked only after the text is set, so the dialog's handler reads
        // the new text.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void firstStartShowsSampleFoldersAndMemosAndOpensHelp() {
        WebMemoActivity a = start();
        // The first start launches help on its own; tests that later read started intents take
        // this one first.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), next.getComponent().getClassName());
        List<String> shown = texts(a.findViewById(R.id.viewPager));
        // The pager's texts hold both the folder names and the memo titles from the sample data.
        assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("Folder A", "Folder F", "Wikipedia", "Google")));
        ((ViewPager) a.findViewById(R.id.viewPager)).setCurrentItem(1);
        settle();
        // One start takes run_count from 0 to 1, and the tab change is stored as
        // last_tab_position.
        assertEquals(1, a.getSharedPreferences("AppConf", Context.MODE_PRIVATE).getInt("run_count", 0));
        assertEquals(1, a.getSharedPreferences("AppConf", Context.MODE_PRIVATE).getInt("last_tab_position", 0));
    }

    @Test
    public void reviewPromptShowsOnEachTwentiethRun() {
        // Starting from 18, the first start below raises run_count to 19 with no prompt, and the
        // second raises it to 20, where the prompt appears.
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
        // Tapping a folder's card opens it, and the path row changes from Home to that folder.
        row(folders, "Folder A").findViewById(R.id.card_view).performClick();
        settle();
        assertEquals(Arrays.asList("Home >", "Folder A"), texts(folders.recyclerView.findViewById(R.id.folderPathView)));

        shadowOf(a).clickMenuItem(R.id.menuAddNewFolder);
        typeIntoDialog("Inner");
        assertTrue(texts(folders.recyclerView).contains("Inner"));

        menu(row(folders, "Inner"), R.id.menuEditFolder);
        // The empty name is expected to be refused: the row() lookup below would throw if Inner
        // were gone, and the second rename must still find it.
        typeIntoDialog("");
        menu(row(folders, "Inner"), R.id.menuEditFolder);
        typeIntoDialog("Renamed");
        assertTrue(texts(folders.recyclerView).contains("Renamed"));

        menu(row(folders, "Renamed"), R.id.menuDeleteFolder);
        // The delete asks for confirmation first, so nothing is removed until the positive button
        // is clicked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(texts(folders.recyclerView).contains("Renamed"));

        // Back is consumed, returning true, and goes up to the Home folder instead of closing the
        // screen.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        settle();
        assertTrue(texts(folders.recyclerView).contains("Folder F"));
        assertEquals(Arrays.asList("Home"), texts(folders.recyclerView.findViewById(R.id.folderPathView)));
    }

    /**
     * Only rows that have a title view count, which leaves folder rows out, as the six-title lists
     * in these tests show.
     */
    static List<String> memoTitles(MemoListFragment fragment) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < fragment.recyclerView.getChildCount(); i++) {
            TextView title = (TextView) fragment.recyclerView.getChildAt(i).findViewById(R.id.title);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    @Test
    public void memosAreRenamedMovedOpenedAndDeleted() {
        WebMemoActivity a = start();
        MemoListFragment memos = tab(a, 0);
        // The sample memos start in this manual order.
        assertEquals(Arrays.asList("Wikipedia", "Twitter", "Instagram", "Facebook", "eBay", "Google"), memoTitles(memos));

        // Move down swaps the memo with the next one, and move up swaps it back.
        menu(row(memos, "Wikipedia"), R.id.menuMoveDown);
        assertEquals(Arrays.asList("Twitter", "Wikipedia"), memoTitles(memos).subList(0, 2));
        menu(row(memos, "Wikipedia"), R.id.menuMoveUp);
        assertEquals(Arrays.asList("Wikipedia", "Twitter"), memoTitles(memos).subList(0, 2));

        menu(row(memos, "Twitter"), R.id.menuRename);
        typeIntoDialog("Tweets");
        assertEquals("Tweets", memoTitles(memos).get(1));

        // Open link starts an ACTION_VIEW intent with the memo's own URL, which the rename did not
        // change.
        menu(row(memos, "Tweets"), R.id.menuOpenLink);
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://mobile.twitter.com/home", browser.getDataString());

        // The memo's id is looked up by URL before the tap, to compare with the id extra that the
        // display intent carries and to read its visit count afterwards.
        ContentMemoStore store = new ContentMemoStore(a);
        Cursor google = store.queryByUrl("https://www.google.com");
        google.moveToFirst();
        int googleId = google.getInt(google.getColumnIndex("_id"));
        google.close();
        row(memos, "Google").findViewById(R.id.card_view).performClick();
        Intent display = shadowOf(a).getNextStartedActivity();
        assertEquals(DisplayWebArchiveActivity.class.getName(), display.getComponent().getClassName());
        assertEquals(googleId, display.getIntExtra("jp.vellevio.webmemo.intent.extra.EXTRA_GAMEN_MEMO_ID", -1));
        Cursor visited = store.queryById(googleId);
        visited.moveToFirst();
        // Opening the memo once counts one visit.
        assertEquals(1, visited.getInt(visited.getColumnIndex("visits")));
        visited.close();

        // The file path is read before deleting because the row that holds it is gone afterwards,
        // and the delete must also remove the file.
        String file = store.getPathById(googleId);
        menu(row(memos, "Google"), R.id.menuDelete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(memoTitles(memos).contains("Google"));
        assertFalse(new File(file).exists());
    }

    /** Presses the row long, or taps it while a selection is going on. */
    static void press(MemoListFragment fragment, View row, boolean longPress) {
        // Touches 10 px inside the row's top left corner, in the RecyclerView's own coordinates,
        // which are where getLeft and getTop are measured.
        float x = row.getLeft() + 10;
        float y = row.getTop() + 10;
        long now = SystemClock.uptimeMillis();
        fragment.recyclerView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        if (longPress) {
            // Idling one second on the main looper passes the platform's long-press timeout, so
            // the held press becomes a long press; without it, down and up form a tap.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // The up event keeps the down time and takes the current time as its event time.
        fragment.recyclerView.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    static ActionMode actionMode(MemoListFragment fragment) throws Exception {
        // The private actionMode field is read directly.
        Field field = MemoListFragment.class.getDeclaredField("actionMode");
        field.setAccessible(true);
        return (ActionMode) field.get(fragment);
    }

    @Test
    public void longPressSelectsSeveralToDeleteOrMove() throws Exception {
        WebMemoActivity a = start();
        MemoListFragment list = tab(a, 0);
        // The long press starts a selection with one folder, and the two taps add two memos,
        // giving 3.
        press(list, row(list, "Folder A"), true);
        press(list, row(list, "Twitter"), false);
        press(list, row(list, "eBay"), false);
        assertEquals("3 selected", actionMode(list).getTitle().toString());

        // Moving several items opens the move screen with the selected ids split by kind: one
        // folder id list and one memo id list.
        actionMode(list).getMenu().performIdentifierAction(R.id.menuMoveMultiple, 0);
        Intent move = shadowOf(a).getNextStartedActivity();
        assertEquals(MoveActivity.class.getName(), move.getComponent().getClassName());
        assertEquals("multiple-gamenmemos-and-folders", move.getStringExtra("jp.vellevio.webmemo.intent.extra.EXTRA_MOVE_ITEM_TYPE"));
        assertEquals(1, move.getIntegerArrayListExtra("jp.vellevio.webmemo.intent.extra.EXTRA_MOVE_MULTIPLE_FOLDER_IDS").size());
        assertEquals(2, move.getIntegerArrayListExtra("jp.vellevio.webmemo.intent.extra.EXTRA_MOVE_MULTIPLE_GAMENMEMO_IDS").size());

        // Every AlertDialog still showing is confirmed, so the test holds however many
        // confirmations the delete asks for.
        actionMode(list).getMenu().performIdentifierAction(R.id.menuDeleteMultiple, 0);
        List<AlertDialog> dialogs = new ArrayList<>();
        for (android.app.Dialog dialog : ShadowAlertDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                dialogs.add((AlertDialog) dialog);
            }
        }
        for (AlertDialog dialog : dialogs) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        settle();
        List<String> shown = texts(list.recyclerView);
        assertFalse(shown.contains("Folder A"));
        assertFalse(shown.contains("Twitter"));
        assertFalse(shown.contains("eBay"));
        // Items outside the selection stay in the list.
        assertTrue(shown.contains("Folder B"));
        assertTrue(shown.contains("Google"));

        press(list, row(list, "Google"), true);
        // Ending a new selection by hand must bring the add button back once a second of
        // main-looper time has run.
        actionMode(list).finish();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, a.findViewById(R.id.buttonAddNew).getVisibility());
    }

    @Test
    public void memosSortBySixOrdersKeptAcrossRestartAndViewsSwitch() {
        WebMemoActivity a = start();
        MemoListFragment list = tab(a, 0);
        // Opening this memo once gives it the only nonzero visit count, so the most-visited order
        // puts it first.
        row(list, "Google").findViewById(R.id.card_view).performClick();
        // The two arrays run in parallel: picking items[i] must store fields[i] as the sort field.
        // Name order is picked last, and the checks after the loop depend on it.
        int[] items = {R.id.menuSortByLastVisited, R.id.menuSortByMostVisited, R.id.menuSortByDateCreated,
                R.id.menuSortByLastModified, R.id.menuSortManually, R.id.menuSortByName};
        String[] fields = {"date", "visits", "created", "modified", "sort_order", "title"};
        SharedPreferences prefs = a.getSharedPreferences("AppConf", Context.MODE_PRIVATE);
        for (int i = 0; i < items.length; i++) {
            // The sort menu belongs to the header row that shows the item count.
            menu(row(list, "6 items"), items[i]);
            assertEquals(fields[i], prefs.getString("gamenmemo_sort_field", null));
            if (items[i] == R.id.menuSortByMostVisited) {
                assertEquals("Google", memoTitles(list).get(0));
            }
        }
        // Name order puts the one title that starts with a lowercase letter last, so the
        // comparison is case-sensitive: 'e' (0x65) sorts after every uppercase letter, such as 'W'
        // (0x57).
        assertEquals(Arrays.asList("Facebook", "Google", "Instagram", "Twitter", "Wikipedia", "eBay"), memoTitles(list));

        // A new activity reads the stored sort field, so the order and the checked menu item
        // survive a restart.
        WebMemoActivity again = start();
        MemoListFragment restarted = tab(again, 0);
        assertEquals(Arrays.asList("Facebook", "Google", "Instagram", "Twitter", "Wikipedia", "eBay"), memoTitles(restarted));
        ActionMenuView sortMenu = (ActionMenuView) row(restarted, "6 items").findViewById(R.id.menu);
        assertTrue(sortMenu.getMenu().findItem(R.id.menuSortByName).isChecked());

        String[] views = {"ListView", "GalleryView", "GridView"};
        // Each switch is expected to store the next name in this order, finish the screen and
        // start a new one, whose intent builds the next instance.
        for (String view : views) {
            shadowOf(again).clickMenuItem(R.id.menuSwitchView);
            assertEquals(view, prefs.getString("APP_CONF_VIEWTYPE", null));
            assertTrue(again.isFinishing());
            again = Robolectric.buildActivity(WebMemoActivity.class, shadowOf(again).getNextStartedActivity()).setup().get();
            settle();
            // The rebuilt screen is expected on the second tab.
            assertEquals(1, ((ViewPager) again.findViewById(R.id.viewPager)).getCurrentItem());
            AnalyticsSampleApp app = (AnalyticsSampleApp) again.getApplication();
            List<Map<String, String>> sent = app.getTracker(AnalyticsSampleApp.TrackerName.APP_TRACKER).sent;
            // The last hit sent to the app tracker names the new view's screen.
            assertEquals(view + "Screen", sent.get(sent.size() - 1).get("screen"));
        }
    }

    @Test
    public void searchBarSuggestsMemosOpensOneAndSearchesTheWeb() throws Exception {
        WebMemoActivity a = start();
        ((ViewPager) a.findViewById(R.id.viewPager)).setCurrentItem(1);
        settle();
        SearchView search = (SearchView) tab(a, 1).recyclerView.findViewById(R.id.searchView);
        // Typing without submitting only fills the suggestions.
        search.setQuery("insta", false);
        settle();
        Cursor suggestions = search.getSuggestionsAdapter().getCursor();
        assertTrue(suggestions.moveToFirst());
        // The type column tells the rows apart: the first suggestion is the matching memo and
        // every later one is a web search row.
        assertEquals("gamenmemo", suggestions.getString(suggestions.getColumnIndex("type")));
        assertEquals("Instagram", suggestions.getString(suggestions.getColumnIndex("text")));
        for (int i = 1; i < suggestions.getCount(); i++) {
            suggestions.moveToPosition(i);
            assertEquals("search", suggestions.getString(suggestions.getColumnIndex("type")));
        }

        // The support SearchView keeps its suggestion listener in a private field, read here so
        // that a suggestion click can be made without the dropdown.
        Field listener = SearchView.class.getDeclaredField("mOnSuggestionListener");
        listener.setAccessible(true);
        ((SearchView.OnSuggestionListener) listener.get(search)).onSuggestionClick(0);
        Intent display = shadowOf(a).getNextStartedActivity();
        assertEquals(DisplayWebArchiveActivity.class.getName(), display.getComponent().getClassName());

        // Submitting the query starts a web search, with the space form-encoded as a plus sign.
        search.setQuery("web memo", true);
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals("https://www.google.com/search?q=web+memo", web.getDataString());
    }

    @Test
    public void notificationBarSwitchPostsTheMemoCountAndClearsIt() {
        WebMemoActivity a = start();
        NavigationView drawer = (NavigationView) a.findViewById(R.id.navigationView);
        SwitchCompat showInBar = (SwitchCompat) MenuItemCompat.getActionView(
                drawer.getMenu().findItem(R.id.menuShowNotificationBar)).findViewById(R.id.showInBarSwitch);
        NotificationManager manager = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        // Turning the switch on posts notification 1 with the memo count, marked as ongoing;
        // turning it off cancels it and stores show_in_bar as false.
        showInBar.setChecked(true);
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals("6 memos saved", shadowOf(notification).getContentText().toString());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        showInBar.setChecked(false);
        assertEquals(0, shadowOf(manager).size());
        assertFalse(a.getSharedPreferences("AppConf", Context.MODE_PRIVATE).getBoolean("show_in_bar", true));
    }

    static String badge(WebMemoActivity activity, String field) throws Exception {
        Field badge = WebMemoActivity.class.getDeclaredField(field);
        badge.setAccessible(true);
        // Finds the badge layer inside the activity's LayerDrawable field and returns its count
        // text.
        return ((BadgeDrawable) ((LayerDrawable) badge.get(activity)).findDrawableByLayerId(R.id.ic_badge)).getCount();
    }

    @Test
    public void drawerItemsStartWhatTheyNameAndHelpIsFollowedByTheGuide() throws Exception {
        WebMemoActivity a = start();
        // The help screen started on first launch is taken here so that later reads see only
        // drawer launches; it is kept so a result can be returned to it at the end.
        Intent firstHelp = shadowOf(a).getNextStartedActivity();
        Menu drawer = ((NavigationView) a.findViewById(R.id.navigationView)).getMenu();
        // Before help is opened, the menu badge shows 1; opening help clears both badges.
        assertEquals("1", badge(a, "menuBadge"));

        drawer.performIdentifierAction(R.id.menuHelp, 0);
        assertEquals(HelpActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals("0", badge(a, "menuBadge"));
        assertEquals("0", badge(a, "helpBadge"));

        // Each row holds an item id, then the expected screen class name or action, then the
        // expected data string or null; sharing goes through a chooser with no data.
        Object[][] expected = {
                {R.id.menuWebsite, Intent.ACTION_VIEW, "https://www.facebook.com/webmemo.app"},
                {R.id.menuShareApp, Intent.ACTION_CHOOSER, null},
                {R.id.menuRateOurApp, Intent.ACTION_VIEW, "market://details?id=jp.vellevio.webmemo"},
                {R.id.menuReportBug, Intent.ACTION_VIEW, "https://docs.google.com/forms/d/e/YOUR_FORM_ID/viewform"},
                {R.id.menuBackupRestore, BackupRestoreActivity.class.getName(), null},
                {R.id.menuSettings, SettingsActivity.class.getName(), null},
                {R.id.menuHome, WebMemoActivity.class.getName(), null},
        };
        for (Object[] item : expected) {
            drawer.performIdentifierAction((Integer) item[0], 0);
            Intent started = shadowOf(a).getNextStartedActivity();
            // Explicit intents are compared by class name, and implicit ones by action.
            String what = started.getComponent() != null ? started.getComponent().getClassName() : started.getAction();
            assertEquals(item[1], what);
            assertEquals(item[2], started.getDataString());
        }
        // From here on, the shadow application throws when a started intent resolves to no
        // activity, and picking the rate item is expected to leave the screen finishing.
        shadowOf(a.getApplication()).checkActivities(true);
        drawer.performIdentifierAction(R.id.menuRateOurApp, 0);
        assertTrue(a.isFinishing());
        // The add button opens the website screen.
        a.findViewById(R.id.buttonAddNew).performClick();
        assertEquals(WebsiteActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // Returning OK from the first help screen brings up the guide dialog, and its neutral
        // button opens help again.
        shadowOf(a).receiveResult(firstHelp, Activity.RESULT_OK, null);
        settle();
        AlertDialog guide = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(guide.isShowing());
        assertEquals("Save web pages as memos", shadowOf(guide).getTitle().toString());
        assertEquals("Try it", guide.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        guide.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals(HelpActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
