/*
 * Settings screen that reads two AppConf values into its controls and writes each change straight
 * back. Changing the view type also sends a local broadcast so the main screen can rebuild; the
 * notification switch shows or removes the notification before its state is stored.
 */
package jp.vellevio.webmemo.activity;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import jp.vellevio.webmemo.R;
import jp.vellevio.webmemo.analytics.AnalyticsEvents;
import jp.vellevio.webmemo.analytics.AnalyticsHelper;
import jp.vellevio.webmemo.util.WebMemoUtils;

/**
 * 設定画面: AppConf の表示形式 (APP_CONF_VIEWTYPE) と通知バー表示 (show_in_bar).
 */
public class SettingsActivity extends AppCompatActivity {

    private SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.settings_title);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        prefs = getSharedPreferences("AppConf", MODE_PRIVATE);

        RadioGroup viewTypeGroup = (RadioGroup) findViewById(R.id.viewTypeGroup);
        // GridView is the default when nothing is stored yet.
        String viewType = prefs.getString("APP_CONF_VIEWTYPE", "GridView");
        // Any stored value other than ListView or GalleryView checks the grid button, the same as
        // the default.
        viewTypeGroup.check(viewType.equals("ListView") ? R.id.viewList
                : viewType.equals("GalleryView") ? R.id.viewGallery : R.id.viewGrid);
        viewTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The reverse of the mapping above; any other checked id is stored as GridView.
                String type = checkedId == R.id.viewList ? "ListView"
                        : checkedId == R.id.viewGallery ? "GalleryView" : "GridView";
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("APP_CONF_VIEWTYPE", type);
                // Committed synchronously before the broadcast, so a receiver that reads the
                // preference sees the new value.
                editor.commit();
                // The main screen reads the view type only when it is created.
                LocalBroadcastManager.getInstance(SettingsActivity.this)
                        .sendBroadcast(new Intent("jp.vellevio.webmemo.APP_RESTART"));
            }
        });

        SwitchCompat showInBarSwitch = (SwitchCompat) findViewById(R.id.showInBarSwitch);
        // Starts unchecked unless the flag was stored as true.
        showInBarSwitch.setChecked(prefs.getBoolean("show_in_bar", false));
        showInBarSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    WebMemoUtils.showNotification(SettingsActivity.this);
                } else {
                    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(1);
                }
                // Saved after the notification change, so the stored flag matches what the switch
                // now shows.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("show_in_bar", isChecked);
                editor.commit();
            }
        });

        AnalyticsHelper.sendActivityScreen(this, AnalyticsEvents.ScreenName.SettingsScreen);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
