/*
 * Opens one saved memo by id and shows its web archive file in a WebView. onCreate wires the views
 * and starts LoadWebArchiveTask, which reads the memo row and resolves the file off the main
 * thread; its result either loads the file or reports it missing. The task also fills memoUrl,
 * which the refresh gesture, the refresh menu item and the open-link button all read, so these act
 * on the live page only once the task has finished. pageLoaded and refreshed are set as pages load
 * and decide how links are routed and where the title comes from.
 */
package jp.vellevio.webmemo.activity;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.common.base.Strings;

import java.io.File;

import jp.vellevio.webmemo.R;
import jp.vellevio.webmemo.analytics.AnalyticsEvents;
import jp.vellevio.webmemo.analytics.AnalyticsHelper;
import jp.vellevio.webmemo.analytics.AnalyticsNames;
import jp.vellevio.webmemo.analytics.FirebaseEventLogger;
import jp.vellevio.webmemo.backup.BackupHelper;
import jp.vellevio.webmemo.backup.MemoRepository;
import jp.vellevio.webmemo.folders.ContentMemoStore;
import jp.vellevio.webmemo.navigation.Navigator;
import jp.vellevio.webmemo.util.WebMemoUtils;
import jp.vellevio.webmemo.widget.NestedScrollingWebView;

/**
 * Shows a saved memo's web archive in a WebView, as DisplayHtmlActivity shows an HTML file. A file
 * missing from its place is first copied back from the earlier version's storage when one matches.
 */
public class DisplayWebArchiveActivity extends AppCompatActivity
        implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    private MemoRepository repository;
    private Context context;
    /**
     * False until the first page finishes; until then every link navigation stays inside the
     * WebView.
     */
    private boolean pageLoaded;
    private LoadWebArchiveTask loadTask;
    private int memoId;
    /**
     * Written by the load task on its background thread and null until the row is read; while null
     * or empty, refreshPage only stops the spinner.
     */
    private String memoUrl;

    private CoordinatorLayout rootLayout;
    private NestedScrollingWebView webView;
    private SwipeRefreshLayout swipeRefresh;
    private MenuItem keepScreenMenuItem;
    private Snackbar keepScreenSnackbar;
    /**
     * Set once the live page has been requested, so later page finishes take the title from the
     * loaded page instead of the memo.
     */
    private boolean refreshed;
    private boolean keepScreenOn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.display_html);
        rootLayout = (CoordinatorLayout) findViewById(R.id.rootLayout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        webView = (NestedScrollingWebView) findViewById(R.id.webView);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
        FloatingActionButton openLinkButton = (FloatingActionButton) findViewById(R.id.buttonOpenLink);

        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        context = this;
        // A missing extra gives -1, which is passed to the repository query as it is.
        memoId = getIntent().getIntExtra("jp.vellevio.webmemo.intent.extra.EXTRA_GAMEN_MEMO_ID", -1);
        repository = new ContentMemoStore(this);

        webView.setWebViewClient(new ArchiveWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setAllowFileAccess(true);
        // The archive is a local file, so loads start in cache-only mode; refreshPage switches to
        // LOAD_DEFAULT before it fetches the live URL.
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);

        // Built once here and only shown or dismissed by toggleKeepScreenOn; its action button
        // runs the same toggle to turn the mode off again.
        keepScreenSnackbar = Snackbar.make(rootLayout, getText(R.string.keepScreenOn), Snackbar.LENGTH_INDEFINITE)
                .setAction(getText(R.string.keepScreenOff), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleKeepScreenOn();
                    }
                });

        toolbar.setTitleTextColor(Color.WHITE);
        swipeRefresh.setDistanceToTriggerSync(WebMemoUtils.getSwipeDistance(this));
        swipeRefresh.setOnRefreshListener(this);
        openLinkButton.setOnClickListener(this);

        // The task is kept in a field so onDestroy can cancel it.
        loadTask = new LoadWebArchiveTask();
        loadTask.execute("doInBackground!");

        FirebaseEventLogger.logEvent(this, AnalyticsNames.EventName.GamenMemoOpenFile);
        AnalyticsHelper.sendActivityScreen(this, AnalyticsEvents.ScreenName.DisplayWebArchiveScreen);
    }

    private void refreshPage() {
        // Also covers the time before the load task has set memoUrl; the spinner is stopped so a
        // pull gesture does not leave it turning.
        if (!Strings.isNullOrEmpty(memoUrl)) {
            Toast.makeText(this, getText(R.string.refresh_msg), Toast.LENGTH_SHORT).show();
            refreshed = true;
            // Leaving cache-only mode lets the WebView use the network for the real page, with DOM
            // storage turned on for it; both settings stay changed for every later load in this
            // activity.
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            webView.getSettings().setDomStorageEnabled(true);
            webView.loadUrl(memoUrl);
        } else {
            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.buttonOpenLink) {
            Navigator.openUrl(this, memoUrl);
            AnalyticsHelper.sendActivityEvent(this,
                    AnalyticsEvents.EventCategory.Browser, AnalyticsEvents.EventAction.BrowserKickByFab);
        }
    }

    @Override
    public void onRestart() {
        // Sets the return animation before the activity becomes visible again.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        super.onRestart();
    }

    @Override
    public void onRefresh() {
        refreshPage();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_display, menu);
        // Captured here for toggleKeepScreenOn, which swaps this item's icon on each toggle.
        keepScreenMenuItem = menu.findItem(R.id.menuKeepScreen);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.menuKeepScreen:
                toggleKeepScreenOn();
                AnalyticsHelper.sendActivityEvent(this,
                        AnalyticsEvents.EventCategory.Menu, AnalyticsEvents.EventAction.MenuKeepOnScreen);
                return true;
            case R.id.menuRefresh:
                refreshPage();
                AnalyticsHelper.sendActivityEvent(this,
                        AnalyticsEvents.EventCategory.Menu, AnalyticsEvents.EventAction.MenuGetLatestPage);
                return true;
            default:
                return false;
        }
    }

    /**
     * 画面オン状態を切り替える (DisplayHtmlActivity と同じ).
     */
    final void toggleKeepScreenOn() {
        Window w = getWindow();
        WindowManager.LayoutParams lp = w.getAttributes();
        // The flag is flipped first, so the branch below applies the new state.
        keepScreenOn = !keepScreenOn;
        if (keepScreenOn) {
            keepScreenMenuItem.setIcon(R.drawable.ic_action_brightness_high);
            w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            float currentBrightness = WebMemoUtils.getScreenBrightness(this);
            // Only a reading from 0 to 1 sets an override; any other value leaves
            // lp.screenBrightness as it was while the keep-on flag is still added. For 0.3,
            // (int)(1.2) + 1 = 2, giving 0.5; exactly 0.5 gives 0.75; 1.0 gives 1.25, capped at
            // 1.0.
            if (0.00f <= currentBrightness && currentBrightness <= 1.00f) {
                // Rounds up to the next quarter, as the HTML screen does.
                lp.screenBrightness = Math.min(1.00f, ((int) (currentBrightness * 4) + 1) / 4.0f);
            }
            w.setAttributes(lp);
            keepScreenSnackbar.show();
        } else {
            keepScreenMenuItem.setIcon(R.drawable.ic_action_brightness_medium);
            w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // BRIGHTNESS_OVERRIDE_NONE hands brightness back to the system setting.
            lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            w.setAttributes(lp);
            keepScreenSnackbar.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        // cancel(false) does not interrupt doInBackground, but AsyncTask then skips onPostExecute,
        // so no file is loaded into a destroyed WebView.
        loadTask.cancel(false);
        super.onDestroy();
    }

    private final class ArchiveWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // Only after refreshPage does the page's own title replace the memo title set by the
            // load task.
            if (refreshed) {
                setTitle(view.getTitle());
            }
            // Set on every finish; from the first one on, shouldOverrideUrlLoading sends links to
            // the browser.
            pageLoaded = true;
            swipeRefresh.setRefreshing(false);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Also fires for the archive's initial load, so the spinner shows until that load
            // finishes.
            swipeRefresh.setRefreshing(true);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // After the archive has loaded, links open in the browser.
            if (pageLoaded && Navigator.openUrl(context, url)) {
                AnalyticsHelper.sendContextEvent(context,
                        AnalyticsEvents.EventCategory.Browser, AnalyticsEvents.EventAction.BrowserKickByUrl);
                return true;
            }
            // Returning false lets the WebView follow the link itself, which happens before the
            // first load finishes or when Navigator.openUrl returns false.
            return false;
        }
    }

    /**
     * Reads the memo row and repairs a missing archive off the main thread; the result is the
     * archive's full path, or null when it is not there.
     */
    private final class LoadWebArchiveTask extends AsyncTask<Object, Void, String> {

        private String title;
        private String fullPath;

        @Override
        protected String doInBackground(Object... params) {
            // A null cursor or an empty result leaves title, memoUrl and fullPath null; a non-null
            // cursor is always closed.
            Cursor c = repository.queryById(memoId);
            if (c != null) {
                if (c.moveToFirst()) {
                    title = c.getString(c.getColumnIndex("title"));
                    memoUrl = c.getString(c.getColumnIndex("url"));
                    String filePath = c.getString(c.getColumnIndex("webarchive_file_path"));
                    // A row without an archive path leaves fullPath null, and the task returns
                    // null straight away.
                    if (filePath != null) {
                        // The stored value is in a portable form; BackupHelper turns it into a
                        // path on this device.
                        fullPath = BackupHelper.fromPortablePath(context, filePath);
                    }
                }
                c.close();
            }
            if (fullPath == null) {
                return null;
            }
            // Runs before the existence check, so a file it puts back is found by that check.
            BackupHelper.restoreWebArchive(context, title, memoUrl, fullPath);
            // The result is null when the file is still absent after restoring, which
            // onPostExecute reports.
            return new File(fullPath).exists() ? fullPath : null;
        }

        @Override
        protected void onPostExecute(String path) {
            // Reached both when the row has no path and when the file is absent; in the first case
            // fullPath is null and String.format prints null inside the brackets.
            if (path == null) {
                Toast.makeText(context, String.format("Not found web archive file [%s]", fullPath),
                        Toast.LENGTH_LONG).show();
                // String.valueOf turns a null path into the text null rather than failing.
                AnalyticsHelper.sendContextEventWithValue(context, AnalyticsEvents.EventCategory.Error,
                        AnalyticsEvents.EventAction.ErrorDisplayWeb, String.valueOf(fullPath), 0L);
            } else {
                setTitle(title);
                webView.loadUrl("file://" + path);
            }
        }
    }
}
