package jp.vellevio.webmemo.activity;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.vellevio.webmemo.R;
import jp.vellevio.webmemo.WebMemoApp;
import jp.vellevio.webmemo.service.DownloadService;
import jp.vellevio.webmemo.service.DownloadServiceInterface;

/**
 * Shows progress for one download, identified by the service start id, and lets the user cancel
 * it.
 */
public class DownloadControlActivity extends ActionBarActivity implements android.view.View.OnClickListener {
	int startId;
	ProgressBar progressBar = null;
	TextView titleView = null;
	TextView urlView = null;
	private Button cancelButton = null;
	boolean paused = false;
	Handler handler = new Handler();
	DownloadServiceInterface downloadService = null;
	boolean bound = false;
	private ServiceConnection serviceConnection = new DownloadServiceConnection(this);
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnDownloadCancel) {
			try {
				// Cancels only the download with this start id. The activity closes even if the
				// remote call fails or the service is not connected yet.
				if (downloadService != null) {
					downloadService.cancelDownload(startId);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebMemoApp.setUp(this);
		setContentView(R.layout.download_control);
		// A missing start id gives -1. The layout is then shown without views bound or a click
		// listener set.
		startId = getIntent().getIntExtra("ServiceStartID", -1);
		if (startId < 0) {
			return;
		}
		progressBar = (ProgressBar)this.findViewById(R.id.downloadProgressBar);
		titleView = (TextView)this.findViewById(R.id.downloadTitle);
		urlView = (TextView)this.findViewById(R.id.downloadUrl);
		cancelButton = (Button)this.findViewById(R.id.btnDownloadCancel);
		cancelButton.setOnClickListener(this);

	}

	@Override
	public void onPause() {
		super.onPause();
		paused = true;

		// Unbinds only when downloadService holds a reference and the bind made in onStart is
		// still held. A bind that has not connected yet is released at destroy.
		if (downloadService != null && bound) {
			unbindService(serviceConnection);
			bound = false;
		}
	}

	@Override
	public void onDestroy() {
		if (bound) {
			unbindService(serviceConnection);
		}
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
		Intent iservice = new Intent(this, DownloadService.class);
		bound = bindService(iservice, serviceConnection, Context.BIND_AUTO_CREATE);
		// Binding is asynchronous, so downloadService may still be null when the poller thread
		// starts.
		new Thread(new ServiceStatusPoller(this)).start();
	}
	
}
