/*
 * Starts a background download of a shared URL into a new folder on external storage, then closes
 * at once. It checks that storage is mounted, names the folder from the date and the URL host, and
 * prepares the folder. It then passes the URL, the folder and a user agent to DownloadService.
 */
package jp.vellevio.webmemo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import jp.vellevio.webmemo.R;
import jp.vellevio.webmemo.WebMemoApp;
import jp.vellevio.webmemo.analytics.Analytics;
import jp.vellevio.webmemo.analytics.AnalyticsScreen;
import jp.vellevio.webmemo.service.DownloadService;
import jp.vellevio.webmemo.util.StorageConfig;

public class SaveHtmlActivity extends ActionBarActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebMemoApp.setUp(this);
		Intent origIntent = getIntent();
		String url = origIntent.getStringExtra(Intent.EXTRA_TEXT);

		// Without mounted external storage the activity only shows an error and closes, and no
		// service starts.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			Toast.makeText(this, this.getText(R.string.sd_mounterr_msg), Toast.LENGTH_LONG).show();
			this.finish();
		}
		else
		{
			String dirName = null;
			try {
				// The folder name is the current date formatted by StorageConfig.dateFormat, a
				// dash, then the URL host. If the URL cannot be parsed, nothing is saved.
				dirName = StorageConfig.dateFormat.format(new Date()) + "-" + new URL(url).getHost();
			} catch (MalformedURLException e2) {
				Toast.makeText(this, e2.getMessage(), Toast.LENGTH_LONG).show();
				this.finish();
				return;
			}
			Intent intent = new Intent(this, DownloadService.class);
			intent.putExtra("url", url);
			intent.putExtra("dir", StorageConfig.baseDir + "/" + dirName);
			WebView web = new WebView(this);
			// Setting the user agent to null restores the WebView default, so the service receives
			// the device's standard WebView user agent.
			web.getSettings().setUserAgentString(null);
			intent.putExtra("user-agent", web.getSettings().getUserAgentString());
			try {
				new File(StorageConfig.baseDir + "/" + dirName + "/").mkdirs();
				// The .nomedia file keeps the media scanner from indexing saved files; a failure
				// here is only logged and the download still starts.
				new File(new File(StorageConfig.baseDir + "/" + dirName + "/"), ".nomedia").createNewFile();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			startService(intent);
			Toast.makeText(this, this.getText(R.string.save_start_msg), Toast.LENGTH_LONG).show();
			this.finish();
			// Still runs after finish, which only schedules the close.
			Analytics.sendScreen(this, AnalyticsScreen.SaveHtmlScreen);
		}
	}

}
