/*
 * Loads a shared URL in an invisible WebView while a cancelable progress dialog shows. The
 * activity hands itself to a cancel listener, a WebViewClient and a WebChromeClient. The static
 * mark methods set the shared finished, cancelled and error flags from outside the instance.
 */
package jp.vellevio.webmemo.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import jp.vellevio.webmemo.R;
import jp.vellevio.webmemo.WebMemoApp;
import jp.vellevio.webmemo.analytics.Analytics;
import jp.vellevio.webmemo.analytics.AnalyticsScreen;

public class SaveImageActivity extends ActionBarActivity {
	private WebView webView = null;
	ProgressDialog progressDialog = null;
	boolean finished = false;
	boolean cancelled = false;
	boolean errorOccurred = false;

	static void markCancelled(SaveImageActivity activity) {
		activity.cancelled = true;
	}

	static void markFinished(SaveImageActivity activity) {
		activity.finished = true;
	}

	static void markErrorOccurred(SaveImageActivity activity) {
		activity.errorOccurred = true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebMemoApp.setUp(this);
		setContentView(R.layout.save_image);
		Intent origIntent = getIntent();
		String url = origIntent.getStringExtra(Intent.EXTRA_TEXT);
		DialogInterface.OnCancelListener listener = new SaveImageCancelListener(this);
		// Indeterminate and cancelable; backing out of the dialog calls SaveImageCancelListener.
		progressDialog = ProgressDialog.show(this, this.getText(R.string.app_name), this.getText(R.string.save_start_msg), true, true, listener);
	
		webView = (WebView)this.findViewById(R.id.webDummy);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.getSettings().setCacheMode(-1);
		// The page is rendered but kept hidden, so the dialog stays in front while it loads.
		webView.setVisibility(View.INVISIBLE);
		webView.setWebViewClient(new SaveImageWebViewClient(this));
		webView.setWebChromeClient(new SaveImageChromeClient(this));
		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		
		// Null resets the user agent to the WebView default.
		webView.getSettings().setUserAgentString(null);
        
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		// Loading is asynchronous, and its progress and results arrive through the two clients set
		// above after onCreate returns.
		webView.loadUrl(url);
		
		Analytics.sendScreen(this, AnalyticsScreen.SaveImageScreen);
	}

}
