/*
 * Help screen that marks the tutorial as seen as soon as it opens, and logs a tutorial begin event
 * on opening and a complete event on closing.
 */
package jp.vellevio.webmemo.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import jp.vellevio.webmemo.R;
import jp.vellevio.webmemo.analytics.AnalyticsEvents;
import jp.vellevio.webmemo.analytics.AnalyticsHelper;
import jp.vellevio.webmemo.analytics.AnalyticsNames;
import jp.vellevio.webmemo.analytics.FirebaseEventLogger;

/**
 * ヘルプ画面. 表示したらチュートリアル済みとし, 閉じると RESULT_OK を返す.
 */
public class HelpActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.help_title);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The caller (request code 1) shows the guide dialog after an OK result.
        setResult(RESULT_OK);

        // commit() writes synchronously, so the flag is stored as soon as the screen opens, not
        // when the user reaches the end of the help.
        SharedPreferences.Editor editor = getSharedPreferences("AppConf", MODE_PRIVATE).edit();
        editor.putBoolean("tutorial_no_longer_needed", true);
        editor.commit();

        FirebaseEventLogger.logEvent(this, AnalyticsNames.EventName.GamenMemoTutorialBegin);
        AnalyticsHelper.sendActivityScreen(this, AnalyticsEvents.ScreenName.HelpScreen);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen the same way the back key does.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        // The back key also ends in finish() by default, so the complete event is logged on every
        // close.
        FirebaseEventLogger.logEvent(this, AnalyticsNames.EventName.GamenMemoTutorialComplete);
        super.finish();
    }
}
