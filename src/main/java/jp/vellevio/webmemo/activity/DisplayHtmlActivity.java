/*
 * Shows a saved web memo. LoadHtmlTask reads the memo row by id off the main thread, reads the
 * stored HTML file and loads that text into the WebView, using the file's folder as the base URL
 * so relative links point into that folder. The WebView starts in cache-only mode. A
 * pull-to-refresh or the refresh menu switches it to normal network loading and reloads memoUrl,
 * which is set only once the task has read the row. HtmlWebViewClient drives the swipe indicator,
 * reports loads and errors to analytics, and after the first page sends link taps to Navigator.
 * The keep-screen toggle shares keepScreenOn, the menu item and the snackbar.
 */
package jp.vellevio.webmemo.activity;

import android.content.Context;
import android.content.Intent;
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
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.common.base.Strings;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

import jp.vellevio.webmemo.R;
import jp.vellevio.webmemo.analytics.AnalyticsEvents;
import jp.vellevio.webmemo.analytics.AnalyticsHelper;
import jp.vellevio.webmemo.backup.BackupHelper;
import jp.vellevio.webmemo.backup.MemoRepository;
import jp.vellevio.webmemo.folders.ContentMemoStore;
import jp.vellevio.webmemo.navigation.Navigator;
import jp.vellevio.webmemo.util.WebMemoUtils;
import jp.vellevio.webmemo.widget.NestedScrollingWebView;

public class DisplayHtmlActivity extends AppCompatActivity
        implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    /**
     * Source of the memo row; created in onCreate before the load task starts.
     */
    private MemoRepository repository;

    private Context context;
    // Set once the first page has finished loading; links are opened externally only after that
    private boolean pageLoaded;
    /**
     * Kept so onDestroy can cancel it.
     */
    private LoadHtmlTask loadTask;
    /**
     * -1 when the intent has no memo id extra; it is passed unchanged to queryById.
     */
    private int memoId;
    /**
     * Written by LoadHtmlTask on its worker thread; read by refreshPage and the open-link button.
     */
    private String memoUrl;

    private Toolbar toolbar;
    private CoordinatorLayout rootLayout;
    private NestedScrollingWebView webView;
    private SwipeRefreshLayout swipeRefresh;
    private FloatingActionButton openLinkButton;
    /**
     * Assigned in onCreateOptionsMenu; toggleKeepScreenOn sets its icon, so the menu must exist
     * before the first toggle.
     */
    private MenuItem keepScreenMenuItem;

    /**
     * Shown for as long as keep-screen is on; its action turns the mode off again.
     */
    private Snackbar keepScreenSnackbar;
    /**
     * Set by refreshPage so that onPageFinished takes the title from the reloaded page instead of
     * keeping the stored title.
     */
    private boolean refreshed;
    /**
     * Current keep-screen state; toggleKeepScreenOn flips it.
     */
    private boolean keepScreenOn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.display_html);
        rootLayout = (CoordinatorLayout) findViewById(R.id.rootLayout);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        webView = (NestedScrollingWebView) findViewById(R.id.webView);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
        openLinkButton = (FloatingActionButton) findViewById(R.id.buttonOpenLink);

        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        context = this;
        final Intent intent = getIntent();
        // Read before the task runs, because doInBackground queries by this id.
        memoId = intent.getIntExtra("jp.vellevio.webmemo.intent.extra.EXTRA_GAMEN_MEMO_ID", -1);

        repository = new ContentMemoStore(this);

        // 設定処理
        configureWebView(false);

        // Created once and reused; while it is shown keepScreenOn is true, so its action always
        // takes the turn-off branch.
        keepScreenSnackbar = Snackbar.make(rootLayout, getText(R.string.keepScreenOn), Snackbar.LENGTH_INDEFINITE)
                .setAction(getText(R.string.keepScreenOff), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleKeepScreenOn();
                    }
                });

        toolbar.setTitleTextColor(Color.WHITE);
        // Sets how far the user must pull before onRefresh fires.
        swipeRefresh.setDistanceToTriggerSync(WebMemoUtils.getSwipeDistance(this));
        swipeRefresh.setOnRefreshListener(this);
        openLinkButton.setOnClickListener(this);

        // Started after all views and listeners are set, because onPostExecute uses the WebView
        // and the title; the string argument is ignored by doInBackground.
        loadTask = new LoadHtmlTask();
        loadTask.execute("doInBackground!");

        AnalyticsHelper.sendActivityScreen(this, AnalyticsEvents.ScreenName.DisplayHtmlScreen);
    }

    /**
     * Always applies the base settings, including cache-only mode, so the first display makes no
     * network request for page content. With isRefresh true it then switches to LOAD_DEFAULT and
     * enables storage, database and plugins. Each call also installs a new HtmlWebViewClient.
     * Nothing resets these settings, so after one refresh the WebView stays in refresh mode.
     */
    private void configureWebView(boolean isRefresh) {
        webView.setWebViewClient(new HtmlWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
        webView.getSettings().setSaveFormData(false);
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

        if (isRefresh) {
            webView.getSettings().setAppCacheEnabled(true);
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            webView.getSettings().setSaveFormData(true);
            webView.getSettings().setSavePassword(true);

            webView.getSettings().setDatabaseEnabled(true);

            // コンピュータ上のDOMストレージAPIは永続的です。ウェブ データベースのすべてのタイプ、関係は、データベースお
            // よびウェブ ストレージを使用する場合、永続的として処理する必要があるので有効にするために、この属性を true が必要です。
            webView.getSettings().setDomStorageEnabled(true);

            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
    }

    /**
     * Only stops the refresh indicator when memoUrl is null or empty, for example before the task
     * has read the row or when the row has no URL.
     */
    private void refreshPage() {
        // memoUrl is null or empty until doInBackground reads a row with a URL.
        if (!Strings.isNullOrEmpty(memoUrl)) {
            Toast.makeText(this, getText(R.string.refresh_msg), Toast.LENGTH_SHORT).show();
            // Set before loadUrl, so the title is taken from the live page when it finishes.
            refreshed = true;
            // Drops cached content, disk files included, so the reload cannot be served from the
            // old cache.
            webView.clearCache(true);
            // Must run before loadUrl, because the cache-only mode set in onCreate would block the
            // network fetch.
            configureWebView(true);
            webView.loadUrl(memoUrl);
        } else {
            // The swipe started the indicator, and no page load will stop it, so it is stopped
            // here.
            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonOpenLink:
                Navigator.openUrl(this, memoUrl);
                AnalyticsHelper.sendActivityEvent(this,
                        AnalyticsEvents.EventCategory.Browser,
                        AnalyticsEvents.EventAction.BrowserKickByFab);
                break;
            default:
                break;
        }
    }

    @Override
    public void onRestart() {
        // The transition is set before the restart continues.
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
        keepScreenMenuItem = menu.findItem(R.id.menuKeepScreen);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false for unknown ids lets the framework handle the item.
        boolean isSuccess = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.menuKeepScreen:
                toggleKeepScreenOn();
                AnalyticsHelper.sendActivityEvent(this,
                        AnalyticsEvents.EventCategory.Menu,
                        AnalyticsEvents.EventAction.MenuKeepOnScreen);
                break;

            case R.id.menuRefresh:
                refreshPage();
                AnalyticsHelper.sendActivityEvent(this,
                        AnalyticsEvents.EventCategory.Menu,
                        AnalyticsEvents.EventAction.MenuGetLatestPage);
                break;

            default:
                isSuccess = false;
                break;
        }
        return isSuccess;
    }

    /**
     * 画面オン状態を切り替える
     */
    final void toggleKeepScreenOn() {
        Window w = getWindow();
        if (keepScreenOn) {
            keepScreenOn = false;
            keepScreenMenuItem.setIcon(R.drawable.ic_action_brightness_medium);
            // 画面ロックを解除して輝度を戻す
            w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            WindowManager.LayoutParams lp = w.getAttributes();
            // BRIGHTNESS_OVERRIDE_NONE removes this window's override so the system brightness
            // applies again.
            lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            w.setAttributes(lp);
            keepScreenSnackbar.dismiss();
        } else {
            keepScreenOn = true;
            keepScreenMenuItem.setIcon(R.drawable.ic_action_brightness_high);
            // 画面のロック状態を維持する
            w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            WindowManager.LayoutParams lp = w.getAttributes();
            float currentBrightness = WebMemoUtils.getScreenBrightness(this);
            // Ranges are half-open, so a value on a boundary moves up to the next step.
            if (0.00f <= currentBrightness && currentBrightness < 0.25f) {
                lp.screenBrightness = 0.25f;
            } else if (0.25f <= currentBrightness && currentBrightness < 0.50f) {
                lp.screenBrightness = 0.50f;
            } else if (0.50f <= currentBrightness && currentBrightness < 0.75f) {
                lp.screenBrightness = 0.75f;
            } else if (0.75f <= currentBrightness && currentBrightness <= 1.00f) {
                lp.screenBrightness = 1.00f;
            }
            w.setAttributes(lp);

            keepScreenSnackbar.show();
        }
    }

    @Override
    public void onDestroy() {
        // cancel(false) does not interrupt a running doInBackground. A cancelled AsyncTask calls
        // onCancelled instead of onPostExecute, so the task does not touch views after
        // destruction.
        loadTask.cancel(false);
        super.onDestroy();
    }

    /**
     * Tracks page loads and opens links in the browser once the first page has loaded.
     */
    private final class HtmlWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // Only after a refresh; the first load keeps the title that LoadHtmlTask set from the
            // row.
            if(refreshed) {
                setTitle(view.getTitle());
            }

            // The success event is sent once, for the first completed load only.
            if (!pageLoaded) {
                AnalyticsHelper.sendContextEventWithValue(context,
                        AnalyticsEvents.EventCategory.Error,
                        AnalyticsEvents.EventAction.ErrorDisplayHtm,
                        "NO_ERROR",
                        0L
                );
            }
            // From here on, shouldOverrideUrlLoading hands navigations to Navigator.
            pageLoaded = true;
            swipeRefresh.setRefreshing(false);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Each load, including the first, shows the indicator until onPageFinished.
            swipeRefresh.setRefreshing(true);
        }

        @Override
        public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
            // Called for every failed resource, so one page can report several events; the label
            // is the WebView's current URL, not the failed request.
            AnalyticsHelper.sendContextEventWithValue(context,
                    AnalyticsEvents.EventCategory.Error,
                    AnalyticsEvents.EventAction.ErrorDisplayHtm,
                    view.getUrl(),
                    0L
            );
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load the URL itself. That happens before the first
            // page finishes, and when Navigator.openUrl returns false.
            boolean isHandleUrl = false;
            if (pageLoaded) {
                if (Navigator.openUrl(context, url)) {
                    AnalyticsHelper.sendContextEvent(context,
                            AnalyticsEvents.EventCategory.Browser,
                            AnalyticsEvents.EventAction.BrowserKickByUrl
                    );
                    isHandleUrl = true;
                }
            }
            return isHandleUrl;
        }
    }

    /**
     * Load HTML Task
     */
    private final class LoadHtmlTask extends AsyncTask<Object, Void, Object> {

        /**
         * fullPath stays null when there is no cursor or row, or when the path converts to null;
         * onPostExecute uses it for the error text and the base directory.
         */
        private String fullPath;
        private String filePath;
        private String title;
        private String encoding;
        private String baseDir;

        @Override
        protected Object doInBackground(Object... params) {
            // memoId may be -1; the code only checks for a null cursor and an empty result.
            Cursor c = repository.queryById(memoId);
            if (c != null) {
                if (c.moveToFirst()) {
                    title = c.getString(c.getColumnIndex("title"));
                    memoUrl = c.getString(c.getColumnIndex("url"));
                    encoding = c.getString(c.getColumnIndex("html_file_encoding"));
                    filePath = c.getString(c.getColumnIndex("html_file_path"));
                    // The stored html_file_path is converted by BackupHelper into the path that is
                    // actually opened.
                    fullPath = BackupHelper.fromPortablePath(context, filePath);
                }
                c.close();
            }
            // Without a path there is nothing to read; null makes onPostExecute show the not-found
            // toast.
            if (fullPath == null) {
                return null;
            }
            // Called with the row's title and URL before the file is opened.
            BackupHelper.restoreHtml(context, title, memoUrl, fullPath);

            String str = null;
            try {
                // A missing file is swallowed here and leaves str null, which produces the
                // not-found toast.
                str = WebMemoUtils.readStreamAsString(new FileInputStream(fullPath), encoding);
            } catch (FileNotFoundException e) {
                // NOP
            }
            return str;
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground returns only a String or null.
            String str = (String) result;
            if (str == null) {
                Toast.makeText(context, String.format("Not found html file [%s]", fullPath),
                        Toast.LENGTH_LONG).show();
            } else {
                setTitle(title);
                baseDir = fullPath.substring(0, fullPath.lastIndexOf("/"));
                // str was already decoded with the row's encoding, so the data passed here is a
                // Java string, not raw bytes.
                webView.loadDataWithBaseURL(
                        "file://" + baseDir + "/" ,
                        str,
                        "text/html",
                        "utf-8",
                        null
                );
            }
        }
    }
}
