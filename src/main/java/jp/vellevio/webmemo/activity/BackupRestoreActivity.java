/*
 * Lets the user back up memos to a zip file and restore them from one, and shows details of the
 * last backup. A button click either starts a backup straight to the Downloads folder on devices
 * before KitKat, or opens a document picker whose chosen Uri comes back through onActivityResult.
 * Each Uri goes to an AsyncTask that calls the backup handler off the UI thread behind a spinner
 * the user cannot dismiss. Restore runs in two stages: a prepare task reads the file's name, size
 * and memo count for a confirm dialog, and only that dialog's positive button starts the task that
 * restores the data, after which a restart broadcast is sent and the screen closes. The inner
 * tasks share the activity's handler, memo store and preferences.
 */
package jp.vellevio.webmemo.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.vellevio.webmemo.R;
import jp.vellevio.webmemo.analytics.AnalyticsEvents;
import jp.vellevio.webmemo.analytics.AnalyticsHelper;
import jp.vellevio.webmemo.backup.BackupHandler;
import jp.vellevio.webmemo.backup.BackupHelper;
import jp.vellevio.webmemo.backup.MemoRepository;
import jp.vellevio.webmemo.exception.BackupException;
import jp.vellevio.webmemo.folders.BackupManager;
import jp.vellevio.webmemo.folders.ContentMemoStore;

public class BackupRestoreActivity extends AppCompatActivity implements View.OnClickListener {

	// Request codes for the document pickers
	private static final int REQ_RESTORE = 44;
	private static final int REQ_BACKUP = 45;

	/**
	 * Evaluated once when the class is loaded, so every backup made in the same process carries
	 * that day's eight-digit yyyyMMdd stamp, not the date of the click.
	 */
	private static final String dateStamp = new SimpleDateFormat("yyyyMMdd").format(new Date());
	/**
	 * Used as the whole file name before KitKat, and only as the suggested title in the
	 * create-document picker on newer versions.
	 */
	private static final String backupFileName = String.format("backup-gamenmemo-%s.zip", dateStamp);
	private static final String downloadDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
	/**
	 * Absolute target path used only on the pre-KitKat backup route, both to build a file Uri and
	 * as the path shown after success.
	 */
	private static final String backupFilePath = downloadDirectory + "/" + backupFileName;

	Button backupButton;
	Button restoreButton;
	private LinearLayout rootLayout;
	/**
	 * Writes and reads backup zips through a Uri; BackupTask and RestoreTask both call it from
	 * background threads.
	 */
	private BackupHandler backupManager;
	/**
	 * Counts memos in the live store after a backup, so the count can be saved, shown and
	 * reported.
	 */
	private MemoRepository memoCounter;
	private LocalBroadcastManager broadcastManager;
	private SharedPreferences preferences;

	private void showSnackbar(CharSequence message) {

		// The snackbar stays until the user acts; its OK action opens a market: store listing for
		// one fixed app id and is offered when no file picker could be found.
		Snackbar.make(rootLayout, message, Snackbar.LENGTH_INDEFINITE)
				.setAction("OK", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String appId = "com.estrongs.android.pop";
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + appId));
						startActivity(intent);
					}
				})
				.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only RESULT_OK with a non-null intent starts work, so a cancelled picker does nothing.
		// The request code selects the task: a restore goes through the prepare stage first, while
		// a backup writes straight away.
		if (requestCode == REQ_RESTORE && resultCode == RESULT_OK) {
			if (intent != null) {
				Uri uri = intent.getData();
				new StringBuilder("Uri: ").append(uri.toString());
				RestorePrepareTask task = new RestorePrepareTask(BackupRestoreActivity.this, uri);
				// The string passed to execute is ignored, because doInBackground never reads its
				// arguments.
				task.execute("doInBackground!");
			}
		}

		if (requestCode == REQ_BACKUP && resultCode == RESULT_OK) {
			if (intent != null) {
				Uri uri = intent.getData();
				new StringBuilder("Uri: ").append(uri.toString());
				BackupTask task = new BackupTask(BackupRestoreActivity.this, uri);
				task.execute("doInBackground!");
			}
		}

	}

	private void showLastBackupInfo() {

		// A stored time of 0, the default when no backup info was ever saved, selects the "none"
		// text. The file name then falls back to "Unknown" and the count to 0, shown as "0 items".
		long lastBackupTime = preferences.getLong("last_backup_time", 0);
		int lastBackupMemoCount = preferences.getInt("last_backup_memo_count", 0);
		String lastBackupFileName = preferences.getString("last_backup_file_name", "Unknown");

		TextView tv1 = (TextView)findViewById(R.id.lastBackupTime);
		TextView tv2 = (TextView)findViewById(R.id.lastBackupFileName);
		TextView tv3 = (TextView)findViewById(R.id.lastBackupMemoCount);

		if (lastBackupTime != 0) {
			tv1.setText(new Date(lastBackupTime).toLocaleString());
			tv2.setText(lastBackupFileName);
			tv3.setText(String.valueOf(lastBackupMemoCount) + " items");
		} else {
			tv1.setText(getText(R.string.backup_last_none));
			tv2.setText(lastBackupFileName);
			tv3.setText(String.valueOf(lastBackupMemoCount) + " items");
		}
	}

	@Override
	public void onClick(View v) {

		int id = v.getId();

		switch (id) {
			case R.id.buttonBackup:
				// Before KitKat there is no create-document picker, so the backup goes straight to
				// the fixed Downloads path as a file Uri without asking the user.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					File backup = new File(backupFilePath);
					Uri backupUri = Uri.fromFile(backup);
					BackupTask task = new BackupTask(BackupRestoreActivity.this, backupUri);
					task.execute("doInBackground!");
				} else {
					String filename = backupFileName;
					// On KitKat and later the user picks the destination, and the chosen Uri
					// returns in onActivityResult under REQ_BACKUP.
					Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					intent.setType("application/zip");
					intent.putExtra(Intent.EXTRA_TITLE, filename);
					try {
						startActivityForResult(intent, REQ_BACKUP);
					} catch (ActivityNotFoundException ex) {
						showSnackbar(getString(R.string.file_manager_not_found));
					}
				}
				break;
			case R.id.buttonRestore:
				// Restore uses a get-content picker on every version, filtered to zip files, and
				// its Uri comes back under REQ_RESTORE.
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("application/zip");
				try {
					startActivityForResult(intent, REQ_RESTORE);
				} catch (ActivityNotFoundException ex) {
					showSnackbar(getString(R.string.file_manager_not_found));
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.backup_restore);
		rootLayout = (LinearLayout) findViewById(R.id.rootLayout);
		backupButton = (Button) findViewById(R.id.buttonBackup);
		restoreButton = (Button) findViewById(R.id.buttonRestore);
		backupButton.setOnClickListener(this);
		restoreButton.setOnClickListener(this);

		backupManager = new BackupManager(this);
		memoCounter = new ContentMemoStore(this);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Preferences must be assigned before showLastBackupInfo runs below, because that method
		// reads from them.
		preferences = getSharedPreferences("AppConf", MODE_PRIVATE);

		showLastBackupInfo();
		AnalyticsHelper.sendActivityScreen(this, AnalyticsEvents.ScreenName.BackupRestoreScreen);
	}

	/**
	 * Writes a backup to the given Uri in the background, then records and shows what was written.
	 * Fields filled in backup() on the worker thread are read later in onPostExecute on the UI
	 * thread.
	 */
	private final class BackupTask extends AsyncTask<Object, Integer, Boolean> {

		private Context context;
		private ProgressDialog pd;
		private Uri backupUri;
		private String errorMessage;
		private int memoCount;
		private String backupPath;
		private String backupName;

		public BackupTask(Context context, Uri backupUri) {
			this.context = context;
			pd = new ProgressDialog(context);
			this.backupUri = backupUri;
		}

		@Override
		protected void onPreExecute() {
			pd.setMessage(getText(R.string.backup_in_progress));
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.setIndeterminate(true);
			// Not cancelable, so the user cannot dismiss the spinner and use the screen while the
			// backup is still writing.
			pd.setCancelable(false);
			pd.setCanceledOnTouchOutside(false);
			pd.show();
		}

		@Override
		protected Boolean doInBackground(Object... args) {
			return backup();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			pd.dismiss();
			// On success the time is taken here, after the work is done, and saved with the
			// collected details before the info panel is refreshed to show the new backup.
			if (result) {
				long dateInMillis = System.currentTimeMillis();
				BackupHelper.saveBackupInfo(context, backupUri, dateInMillis, backupPath, backupName, memoCount);
				showLastBackupInfo();

				LayoutInflater inflater = LayoutInflater.from(context);
				LinearLayout root = (LinearLayout)inflater.inflate(R.layout.confirm_backup, null);

				TextView metaInfo = (TextView)root.findViewById(R.id.metaInfo);

				// The title formats the memo count into a resource string with Locale.US, so the
				// digits are not localized. The body shows the display name, or the full path
				// before KitKat.
				String mesg = String.format(Locale.US, getString(R.string.backup_confirm_mesg), memoCount);
				metaInfo.setText(String.format("%s", backupPath));

				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setView(root);
				builder.setIcon(R.drawable.icon);
				builder.setTitle(mesg);
				builder.setPositiveButton("OK", null);
				builder.setCancelable(false);

				AlertDialog dialog = builder.create();
				dialog.show();
			} else {
				// errorMessage is set only when a BackupException was caught.
				Toast.makeText(context, String.format("backup error: %s", errorMessage), Toast.LENGTH_LONG).show();
			}
		}

		/**
		 * backupTo runs first; if it throws a BackupException, none of the following lines run, so
		 * path, size and count stay null or zero and only errorMessage is set. Other exception
		 * types are not caught here.
		 */
		private Boolean backup() {
			Boolean result;
			try {
				backupManager.backupTo(backupUri);
				backupPath = BackupHelper.getDisplayName(context, backupUri);
				backupName = BackupHelper.getFileSize(context, backupUri);
				// Counts the live store after writing, so for example 12 memos present gives 12 in
				// the saved info, the dialog title and the analytics label.
				memoCount = memoCounter.countAll();

				// Before KitKat the backup is written to the fixed Downloads path
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					backupPath = backupFilePath;
				}
				
				AnalyticsHelper.sendContextEventWithValue(
						context, 
						AnalyticsEvents.EventCategory.Backup, 
						AnalyticsEvents.EventAction.BackupCompleted,
						String.valueOf(memoCount), 
						0);

				result = true;
			} catch (BackupException e) {
				errorMessage = e.getMessage();
				
				AnalyticsHelper.sendContextEventWithValue(
						context, 
						AnalyticsEvents.EventCategory.Backup, 
						AnalyticsEvents.EventAction.BackupFailed,
						e.getMessage(), 
						0);
				
				result = false;
			}
			return result;
		}
	}

	/**
	 * First restore stage: gathers the chosen file's display name, size and memo count, then asks
	 * for confirmation before anything is restored.
	 */
	final class RestorePrepareTask extends AsyncTask<Object, Integer, Boolean> {

		private Context context;
		private ProgressDialog pd;
		private Uri backupUri;
		private String metaInfo;
		private String backupName;
		private int memoCount;

		public RestorePrepareTask(Context context, Uri backupUri) {
			this.context = context;
			pd = new ProgressDialog(context);
			this.backupUri = backupUri;
		}

		@Override
		protected void onPreExecute() {
			pd.setMessage(getText(R.string.restore_in_progress));
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.setIndeterminate(true);
			pd.setCancelable(false);
			pd.setCanceledOnTouchOutside(false);
			pd.show();
		}

		@Override
		protected Boolean doInBackground(Object... args) {
			metaInfo = BackupHelper.getDisplayName(context, backupUri);
			backupName = BackupHelper.getFileSize(context, backupUri);
			memoCount = BackupHelper.countMemos(context, backupUri);
			// Always returns true, and onPostExecute never checks the result, so the confirm
			// dialog appears whatever the helpers return.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			pd.dismiss();

			String metaInfo = this.metaInfo;
			int memoCount = this.memoCount;
			LayoutInflater inflater = LayoutInflater.from(context);
			LinearLayout root = (LinearLayout)inflater.inflate(R.layout.confirm_restore, null);

			TextView metaInfoTV = (TextView)root.findViewById(R.id.metaInfo);
			String mesg = String.format(Locale.US, getString(R.string.restore_confirm_mesg),
					memoCount);
			metaInfoTV.setText(String.format("%s", metaInfo));

			// Created up front but executed only from the positive button; choosing CANCEL leaves
			// it unused.
			final RestoreTask task = new RestoreTask(context, backupUri, memoCount);

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setView(root);
			builder.setIcon(R.drawable.icon);
			builder.setTitle(mesg);
			builder.setPositiveButton(getString(R.string.restore_confirm_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							task.execute("doInBackground!");
						}
					});
			builder.setNegativeButton("CANCEL", null);
			builder.setCancelable(false);

			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	/**
	 * Second restore stage: restores data from the chosen backup in the background. memoCount is
	 * the count read from the file during preparation and serves only as the analytics label.
	 */
	final class RestoreTask extends AsyncTask<Object, Integer, Boolean> {

		private Context context;
		private ProgressDialog pd;
		private Uri backupUri;
		private String errorMessage;
		private int memoCount;

		public RestoreTask(Context context, Uri backupUri, int memoCount) {
			this.context = context;
			pd = new ProgressDialog(context);
			this.backupUri = backupUri;
			this.memoCount = memoCount;
		}

		@Override
		protected void onPreExecute() {
			pd.setMessage(getText(R.string.restore_in_progress));
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.setIndeterminate(true);
			pd.setCancelable(false);
			pd.setCanceledOnTouchOutside(false);
			pd.show();
		}

		@Override
		protected Boolean doInBackground(Object... args) {
			return restore();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			pd.dismiss();
			if (result) {
				Toast.makeText(context, getString(R.string.restore_confirm_done), Toast.LENGTH_LONG).show();
				// Ask the app to restart so the restored data is reloaded
				Intent intent = new Intent("jp.vellevio.webmemo.APP_RESTART");
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
				// After the broadcast the activity closes itself; on failure it stays open so the
				// user can pick another file.
				finish();
			} else {
				Toast.makeText(context, String.format("restore error: %s", errorMessage), Toast.LENGTH_LONG).show();
			}
		}

		/**
		 * Same shape as backup(): only a BackupException becomes false, and its message is kept
		 * for the toast.
		 */
		private Boolean restore() {
			Boolean result;
			try {
				backupManager.restoreFrom(backupUri);
				AnalyticsHelper.sendContextEventWithValue(
						context, 
						AnalyticsEvents.EventCategory.Restore, 
						AnalyticsEvents.EventAction.RestoreCompleted,
						String.valueOf(memoCount), 
						0);
				result = true;
			} catch (BackupException e) {
				errorMessage = e.getMessage();
				AnalyticsHelper.sendContextEventWithValue(
						context, 
						AnalyticsEvents.EventCategory.Restore, 
						AnalyticsEvents.EventAction.RestoreFailed,
						e.getMessage(), 
						0);
				result = false;
			}
			return result;
		}
	}
}
