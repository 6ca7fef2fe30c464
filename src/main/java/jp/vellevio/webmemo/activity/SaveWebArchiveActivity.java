/*
 * Opens a page in a WebView and turns it into a saved memo when the save button or the auto-save
 * prompt calls savePage. onCreate reads the intent's flags once into fields, and SaveWebViewClient
 * consults them on every page start and finish to drive the address bar, the refresh spinner, the
 * progress dialog and the one-time save prompt. savePage writes the memo under the root folder,
 * broadcasts a refresh and finishes; on failure the screen stays open with a toast.
 */
package jp.vellevio.webmemo.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Strings;

import jp.vellevio.webmemo.R;
import jp.vellevio.webmemo.analytics.AnalyticsEvents;
import jp.vellevio.webmemo.analytics.AnalyticsHelper;
import jp.vellevio.webmemo.analytics.AnalyticsNames;
import jp.vellevio.webmemo.analytics.FirebaseEventLogger;
import jp.vellevio.webmemo.backup.MemoRepository;
import jp.vellevio.webmemo.exception.BookmarkException;
import jp.vellevio.webmemo.folders.ContentMemoStore;
import jp.vellevio.webmemo.folders.ProviderFolderStore;
import jp.vellevio.webmemo.util.WebMemoUtils;
import jp.vellevio.webmemo.widget.NestedScrollingWebView;

/**
 * Loads the EXTRA_TEXT URL in a WebView and saves the page as a web archive memo in the root
 * folder. The extras put by the caller choose what is shown around the page: a shared link shows
 * a progress dialog and then asks to save, the site list shows the address bar instead.
 */
public class SaveWebArchiveActivity extends AppCompatActivity implements View.OnClickListener {

    private MemoRepository memoStore;
    private NestedScrollingWebView webView;
    private SwipeRefreshLayout swipeRefresh;
    private EditText addressBar;
    /**
     * Non-null only while a page load is in progress; onPageFinished and onDestroy both dismiss
     * it.
     */
    private ProgressDialog progressDialog;

    private boolean showAddressBar;
    private boolean showProgressDialog;
    private boolean showAutoSaveDialog;
    private boolean showSwipeRefreshIndicator;
    private boolean fromInternalBrowser;
    /**
     * Set when the save prompt is first shown, so later page finishes, such as redirects or
     * followed links, never prompt again.
     */
    private boolean autoSaveAsked;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.save_webarchive);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        webView = (NestedScrollingWebView) findViewById(R.id.webView);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
        addressBar = (EditText) findViewById(R.id.addressBar);
        FloatingActionButton saveButton = (FloatingActionButton) findViewById(R.id.buttonSave);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        String url = intent.getStringExtra(Intent.EXTRA_TEXT);
        showAddressBar = intent.getBooleanExtra("show_address_bar", false);
        // Both dialogs default to on, so a caller that passes no extras gets the progress dialog
        // and the save prompt.
        showProgressDialog = intent.getBooleanExtra("show_progress_dialog", true);
        showAutoSaveDialog = intent.getBooleanExtra("show_auto_save_dialog", true);
        // Off by default; the swipe gesture itself is disabled below unless this extra is true.
        showSwipeRefreshIndicator = intent.getBooleanExtra("show_swipe_refresh_indicator", false);
        fromInternalBrowser = intent.getBooleanExtra("save_from_internal_browser", false);

        memoStore = new ContentMemoStore(this);

        if (showAddressBar) {
            addressBar.setVisibility(View.VISIBLE);
            addressBar.setText(url);
            addressBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_GO) {
                        // The typed text goes to loadUrl unchanged, with no scheme added.
                        webView.loadUrl(v.getText().toString());
                        return true;
                    }
                    return false;
                }
            });
        }
        swipeRefresh.setEnabled(showSwipeRefreshIndicator);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reloading runs the client's start and finish callbacks again, which update the
                // bar and stop the spinner.
                webView.reload();
            }
        });
        if (intent.getBooleanExtra("show_help_toast", false)) {
            Toast.makeText(this, getText(R.string.save_help), Toast.LENGTH_LONG).show();
        }
        saveButton.setOnClickListener(this);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setWebViewClient(new SaveWebViewClient());
        // Without a URL nothing loads, so no client callback fires and neither dialog appears.
        if (!Strings.isNullOrEmpty(url)) {
            webView.loadUrl(url);
        }

        // The event records whether the save came from the internal browser, labelled with the
        // URL's host.
        AnalyticsHelper.sendActivityEventWithLabel(this, AnalyticsEvents.EventCategory.Save,
                fromInternalBrowser ? AnalyticsEvents.EventAction.SaveFromInternalBrowser
                        : AnalyticsEvents.EventAction.SaveFromExternalBrowser, WebMemoUtils.getUrlHost(url));
        FirebaseEventLogger.logEvent(this, AnalyticsNames.EventName.GamenMemoAddFileBegin);
        AnalyticsHelper.sendActivityScreen(this, AnalyticsEvents.ScreenName.SaveWebArchiveScreen);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.buttonSave) {
            savePage();
        }
    }

    /**
     * 表示中のページをルートフォルダに保存する.
     *
     * @return 保存できたら true
     */
    final boolean savePage() {
        // Reads what the WebView shows now, which may differ from the intent's URL after redirects
        // or navigation.
        String url = webView.getUrl();
        String title = webView.getTitle();
        try {
            int rootFolderId = new ProviderFolderStore(this).getRootFolderId();
            // A null or empty title falls back to the URL; a false return becomes a
            // BookmarkException so it shares the failure path below.
            if (!memoStore.saveFromWebView(Strings.isNullOrEmpty(title) ? url : title, url, webView, rootFolderId)) {
                throw new BookmarkException("cannot_insert", "Could not save the page");
            }
        } catch (BookmarkException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            AnalyticsHelper.sendActivityEventWithLabel(this, AnalyticsEvents.EventCategory.Save,
                    AnalyticsEvents.EventAction.SaveWebArchiveFailed, e.getMessage());
            return false;
        }
        Toast.makeText(this, getText(R.string.save_done), Toast.LENGTH_SHORT).show();
        // Sent only after a successful save, so lists elsewhere can reload with the new memo.
        WebMemoUtils.sendRefreshBroadcast(this, true, true);
        AnalyticsHelper.sendActivityEventWithLabel(this, AnalyticsEvents.EventCategory.Url,
                AnalyticsEvents.EventAction.UrlSaveWebArchiveHostOnly, WebMemoUtils.getUrlHost(url));
        AnalyticsHelper.sendActivityEvent(this, AnalyticsEvents.EventCategory.Save,
                AnalyticsEvents.EventAction.SaveWebArchiveCompleted);
        FirebaseEventLogger.logEvent(this, AnalyticsNames.EventName.GamenMemoAddFileComplete);
        // Finishing here also prevents a later save prompt, because onPageFinished checks
        // isFinishing.
        finish();
        return true;
    }

    @Override
    public void finish() {
        super.finish();
        // The slide-down exit animation applies to every finish, including the back key.
        overridePendingTransition(R.anim.no_change, R.anim.slide_down);
    }

    @Override
    public void onDestroy() {
        // Dismissing here keeps the dialog from outliving its window when the activity closes
        // during a load.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    private final class SaveWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (showAddressBar) {
                // Shows each URL as its load starts, so redirects update the bar.
                addressBar.setText(url);
            }
            if (showSwipeRefreshIndicator) {
                swipeRefresh.setRefreshing(true);
            }
            // The null check keeps a single dialog across redirects, which start several pages
            // before one finishes.
            if (showProgressDialog && progressDialog == null) {
                progressDialog = ProgressDialog.show(SaveWebArchiveActivity.this, null, getText(R.string.save_saving));
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Stopped on every finish, whether or not the indicator was turned on.
            swipeRefresh.setRefreshing(false);
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // isFinishing keeps the prompt from appearing for an activity that is already closing,
            // such as right after a save.
            if (showAutoSaveDialog && !autoSaveAsked && !isFinishing()) {
                autoSaveAsked = true;
                new AlertDialog.Builder(SaveWebArchiveActivity.this)
                        .setMessage(getText(R.string.save_auto_message))
                        .setPositiveButton(getText(R.string.save), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Saves whatever page is showing when the button is tapped, which
                                // may be later than the finish that raised the prompt.
                                savePage();
                            }
                        })
                        .setNegativeButton(getText(R.string.cancel), null)
                        .show();
            }
        }
    }
}
