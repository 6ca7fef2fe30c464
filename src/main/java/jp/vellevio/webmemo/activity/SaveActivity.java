/*
 * Receives shared text, takes the part starting at the first "http" as a URL and hands it to
 * SaveWebArchiveActivity. When legacy data still needs migrating, it routes the URL through
 * MigrationActivity instead. Intents other than ACTION_SEND, and shares without a URL, just
 * finish.
 */
package jp.vellevio.webmemo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.google.common.base.Optional;
import com.google.common.base.Strings;

import jp.vellevio.webmemo.R;
import jp.vellevio.webmemo.backup.Migration;
import jp.vellevio.webmemo.folders.LegacyMigrator;

public class SaveActivity extends Activity {

    /**
     * Absent when the shared text is null, empty or has no "http" in any letter case.
     */
    private Optional<String> argUrl;

    private Migration migrator;

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // No title bar; requestWindowFeature must run before any content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

        migrator = new LegacyMigrator(this);

        if (Intent.ACTION_SEND.equals(getIntent().getAction())) {

            final String sharedText = getIntent().getStringExtra(Intent.EXTRA_TEXT);

            if (Strings.isNullOrEmpty(sharedText)) {
                argUrl = Optional.absent();
            } else {

                if (sharedText.toLowerCase().contains("http")) {

                    if (sharedText.toLowerCase().startsWith("http")) {
                        argUrl = Optional.of(sharedText);
                    } else {
                        argUrl = Optional.of(sharedText.substring(sharedText.toLowerCase().indexOf("http")));
                    }
                } else {
                    argUrl = Optional.absent();
                }
            }

            // The share is also dropped on API levels below Honeycomb.
            if (!argUrl.isPresent() || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                finish();
                return;
            }

            // The share goes through MigrationActivity only when a migration is required and
            // isMigrated() is false. MigrationActivity then resends the URL here as ACTION_SEND.
            if (!migrator.isMigrationRequired() || migrator.isMigrated()) {

                startSaveWebArchiveActivity(argUrl.get());
                return;
            }

            // After the migration screen is started, control falls through to finish below.
            startMigrationActivity(argUrl.get());
        }

        // Also reached for any intent whose action is not ACTION_SEND.
        finish();
    }

    private void startSaveWebArchiveActivity(final String url) {

        final Intent intent = new Intent(this, SaveWebArchiveActivity.class);
        intent.putExtra(Intent.EXTRA_TEXT, url);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_up, R.anim.no_change);
        // This finish is why onCreate returns right after the call and skips its own finish.
        finish();
    }

    private void startMigrationActivity(final String url) {

        final Intent intent = new Intent(this, MigrationActivity.class);
        intent.putExtra("jp.vellevio.webmemo.intent.extra.MIGRATE_FROM_SAVE_ACTIVITY", true);
        intent.putExtra(Intent.EXTRA_TEXT, url);
        startActivity(intent);
    }
}
