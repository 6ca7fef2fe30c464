/*
 * Runs a one-time data migration on a background thread behind a spinner, after making sure the
 * app may write external storage. onCreate records whether SaveActivity started it with shared
 * text and builds the task and the migrator. It then either runs the task at once or requests the
 * permission, and onRequestPermissionsResult runs the task once the permission is granted. The
 * task is an inner class that reads the activity's migrator, migrateFromSave and sharedText
 * fields. On success it reopens SaveActivity with the shared text, or opens WebMemoActivity, and
 * finishes. On failure or a denied permission, a snackbar stays up until OK finishes the activity.
 */
package jp.vellevio.webmemo.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;

import jp.vellevio.webmemo.R;
import jp.vellevio.webmemo.analytics.AnalyticsEvents;
import jp.vellevio.webmemo.analytics.AnalyticsHelper;
import jp.vellevio.webmemo.backup.Migration;
import jp.vellevio.webmemo.folders.LegacyMigrator;

public class MigrationActivity extends AppCompatActivity {

    /**
     * An AsyncTask instance can be executed only once, and onCreate either executes it directly or
     * defers that to the permission callback, never both.
     */
    private final class MigrationTask extends AsyncTask<Object, Void, Boolean> {

        private ProgressDialog progressDialog;

        private Context context;

        public MigrationTask(final Context context) {

            super();

            this.context = context;
            // The dialog is built up front so that onPreExecute and onPostExecute work on the same
            // instance.
            progressDialog = new ProgressDialog(context);
        }

        @Override
        protected final void onPreExecute() {

            progressDialog.setMessage(getText(R.string.migration_in_progress));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            // The dialog can't be cancelled by the back key or an outside touch, so it stays until
            // onPostExecute dismisses it after the migration ends.
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected final Boolean doInBackground(final Object... params) {

            // The params are ignored, so the string passed to execute has no effect.
            return this.runMigration();
        }

        private Boolean runMigration() {

            Boolean result;

            try {

                // Reads the migrator field when the task runs, not when it is constructed, so
                // onCreate may assign migrator after creating the task.
                migrator.migrate();

                // The completed event is sent only when migrate returns without throwing.
                AnalyticsHelper.sendContextEvent(context, AnalyticsEvents.EventCategory.Migration, AnalyticsEvents.EventAction.MigrationCompleted);
                result = true;

            } catch (Exception e) {

                // Any Exception, runtime ones included, ends here; its message becomes the event
                // label, the value is 0, and the task reports false.
                AnalyticsHelper.sendContextEventWithValue(context, AnalyticsEvents.EventCategory.Migration, AnalyticsEvents.EventAction.MigrationFailed, e.getMessage(), 0L);
                result = false;
            }

            return result;
        }

        @Override
        protected final void onPostExecute(final Boolean result) {

            // The dialog is dismissed before starting another activity or showing the error
            // snackbar.
            progressDialog.dismiss();

            if (result) {

                if (migrateFromSave) {

                    // continue the interrupted share by handing the text back to SaveActivity
                    Intent intent = new Intent(context, SaveActivity.class);
                    intent.setAction(Intent.ACTION_SEND);
                    // sharedText is whatever onCreate read from EXTRA_TEXT, and is null when that
                    // extra was absent.
                    intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                    context.startActivity(intent);

                } else {
                    context.startActivity(new Intent(context, WebMemoActivity.class));
                }

                // Finishing removes this screen, so going back doesn't return to it.
                finish();

            } else {

                // On failure the activity stays open until the user taps OK on the snackbar.
                showErrorAndFinish(getText(R.string.migration_failed));
            }
        }
    }

    private Toolbar toolbar;

    private DrawerLayout drawerLayout;

    private Migration migrator;

    private MigrationTask migrationTask;

    /**
     * Set to true only in onCreate, when the SaveActivity extra key is present.
     */
    private boolean migrateFromSave = false;

    private String sharedText;

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        Bundle extras = getIntent().getExtras();
        // Only the presence of the key is checked, not its boolean value.
        if (extras != null && extras.containsKey("jp.vellevio.webmemo.intent.extra.MIGRATE_FROM_SAVE_ACTIVITY")) {
            migrateFromSave = true;
            sharedText = extras.getString(Intent.EXTRA_TEXT);
        }

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        drawerLayout = (DrawerLayout)findViewById(R.id.drawerLayout);

        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setTitleTextColor(Color.WHITE);

        migrationTask = new MigrationTask(this);
        migrator = new LegacyMigrator(this);

        // If the permission is not yet granted, the request code 1024 is the one
        // onRequestPermissionsResult matches before it starts the task.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    1024);

        } else {
            migrationTask.execute("doInBackground!");
        }

        // The screen event is sent on both paths, before the migration finishes.
        AnalyticsHelper.sendActivityScreen(this, AnalyticsEvents.ScreenName.MigrationScreen);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        getMenuInflater().inflate(R.menu.menu_main, menu);

        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            // storage permission requested in onCreate
            case 1024:

                // An empty grantResults array, as when the request is interrupted, is treated the
                // same as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    migrationTask.execute("doInBackground!");

                } else {

                    showErrorAndFinish(getText(R.string.migration_request_permission));
                }
                break;
        }

    }

    /**
     * LENGTH_INDEFINITE keeps the snackbar, anchored on the drawer layout, on screen until its OK
     * action is tapped, and that action finishes the activity.
     */
    private void showErrorAndFinish(final CharSequence message) {

        Snackbar.make(drawerLayout, message, Snackbar.LENGTH_INDEFINITE).setAction("OK", new View.OnClickListener() {
            @Override
            public final void onClick(final View v) {
                finish();
            }
        }).show();
    }

}
