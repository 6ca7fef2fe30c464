/*
 * Sends a gallery position on to the viewer that fits its saved files, then closes. It reads three
 * stored paths for the position's file number from the private "AppConf" preferences and opens the
 * first viewer whose path is set.
 */
package jp.vellevio.webmemo.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import jp.vellevio.webmemo.WebMemoApp;

public class DisplayActivity extends ActionBarActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebMemoApp.setUp(this);
		Intent origIntent = getIntent();
		SharedPreferences appSettings = getSharedPreferences("AppConf", MODE_PRIVATE);
		int positionNum = origIntent.getIntExtra("IntentPositionNum", -1);

		// Invalid positions, including the -1 used when the extra is missing, just close the
		// activity.
		if (!WebMemoApp.isValidPosition(positionNum)) {
			finish();
			return;
		}
		int currentFileNum = WebMemoApp.toFileNumber(positionNum);
		// Keys are zero-padded to three digits, so file number 7 gives "PICFILENAME-007".
		String imageFilePathPref = String.format("PICFILENAME-%03d", currentFileNum);
		String htmlFilePathPref = String.format("HTMFILEPATH-%03d", currentFileNum);
		String webarchiveFilePathPref = String.format("WEBARCHIVEFILEPATH-%03d", currentFileNum);
		String pngFilePath = appSettings.getString(imageFilePathPref, "");
		String htmFilePath = appSettings.getString(htmlFilePathPref, "");
		String waFilePath = appSettings.getString(webarchiveFilePathPref, "");
		// A web archive beats HTML and HTML beats an image; with all three paths empty, no viewer
		// opens.
		if (!waFilePath.isEmpty()) {
			Intent intent = new Intent(this, DisplayWebArchiveActivity.class);
			intent.putExtra("IntentPositionNum", positionNum);
			startActivity(intent);
		} else if (!htmFilePath.isEmpty()) {
			Intent intent = new Intent(this, DisplayHtmlActivity.class);
			intent.putExtra("IntentPositionNum", positionNum);
			startActivity(intent);
		} else if (!pngFilePath.isEmpty()) {
			Intent intent = new Intent(this, DisplayImageActivity.class);
			intent.putExtra("IntentPositionNum", positionNum);
			startActivity(intent);
		}
		finish();
	}

}
