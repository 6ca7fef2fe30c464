/*
 * Shows a saved image memo. LoadImageTask reads the memo row by id, loads the image file as a
 * Drawable off the main thread, and onPostExecute passes it with its natural size to
 * ScrollingImageView. The zoom buttons resize the view's inner imageView by the view's zoomInRate
 * or zoomOutRate, within a width cap and the view's minimum size, and re-add it at the origin. The
 * refresh menu item is hidden, and the keep-screen toggle works as on the HTML screen. onPause
 * releases the image and finishes the activity, so leaving the screen always ends it.
 */
package jp.vellevio.webmemo.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.Toast;
import android.widget.ZoomControls;

import jp.vellevio.webmemo.R;
import jp.vellevio.webmemo.analytics.AnalyticsEvents;
import jp.vellevio.webmemo.analytics.AnalyticsHelper;
import jp.vellevio.webmemo.backup.BackupHelper;
import jp.vellevio.webmemo.backup.MemoContract;
import jp.vellevio.webmemo.backup.MemoRepository;
import jp.vellevio.webmemo.folders.ContentMemoStore;
import jp.vellevio.webmemo.navigation.Navigator;
import jp.vellevio.webmemo.util.WebMemoUtils;
import jp.vellevio.webmemo.widget.ScrollingImageView;

public class DisplayImageActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Source of the memo row; created before the load task starts.
     */
    private MemoRepository repository;

    private Context context;
    /**
     * Kept so onDestroy can cancel it.
     */
    private LoadImageTask loadTask;
    /**
     * -1 when the intent lacks the memo id extra; passed unchanged to queryById.
     */
    private int memoId;
    /**
     * Set by the load task; the open-link button passes it to Navigator.
     */
    private String memoUrl;

    private Toolbar toolbar;
    private CoordinatorLayout rootLayout;
    /**
     * Package-private; the zoom listeners and onPause reach through it to its inner imageView and
     * size limits.
     */
    ScrollingImageView scrollingImageView;
    private ZoomControls zoomControls;
    private FloatingActionButton openLinkButton;
    /**
     * Assigned in onCreateOptionsMenu; toggleKeepScreenOn needs it for the icon.
     */
    private MenuItem keepScreenMenuItem;
    private MenuItem refreshMenuItem;

    private Snackbar keepScreenSnackbar;
    private boolean keepScreenOn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.display_image);
        rootLayout = (CoordinatorLayout) findViewById(R.id.rootLayout);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        scrollingImageView = (ScrollingImageView) findViewById(R.id.imageView);
        zoomControls = (ZoomControls) findViewById(R.id.zoom);
        openLinkButton = (FloatingActionButton) findViewById(R.id.buttonOpenLink);

        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        context = this;
        final Intent intent = getIntent();
        memoId = intent.getIntExtra("jp.vellevio.webmemo.intent.extra.EXTRA_GAMEN_MEMO_ID", -1);

        repository = new ContentMemoStore(this);

        // Scales the current size by zoomInRate and truncates to int. Example: with a rate of 1.5,
        // a width of 2000 becomes 3000 and is applied, but a width of 2100 would become 3150 and
        // the click does nothing.
        zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScrollingImageView view = scrollingImageView;
                int width = (int) (view.imageView.getWidth() * view.zoomInRate);
                int height = (int) (view.imageView.getHeight() * view.zoomInRate);
                // Enlarge only while the width stays below 3072px
                if (width < 3072) {
                    view.imageView.getLayoutParams().width = width;
                    view.imageView.getLayoutParams().height = height;
                    // The view is removed and added back with new AbsoluteLayout params at 0,0, so
                    // the layout takes the new size.
                    AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(width, height, 0, 0);
                    view.removeAllViews();
                    view.addView(view.imageView, params);
                }
            }
        });
        // Scales by zoomOutRate, but only while both the new width and the new height stay
        // strictly above the view's minWidth and minHeight.
        zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScrollingImageView view = scrollingImageView;
                int width = (int) (view.imageView.getWidth() * view.zoomOutRate);
                int height = (int) (view.imageView.getHeight() * view.zoomOutRate);
                // Shrink only while the image stays larger than the minimum size
                if (width > view.minWidth && height > view.minHeight) {
                    view.imageView.getLayoutParams().width = width;
                    view.imageView.getLayoutParams().height = height;
                    AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(width, height, 0, 0);
                    view.removeAllViews();
                    view.addView(view.imageView, params);
                    // Scrolls back to the top left, so the smaller image is not left outside the
                    // visible area.
                    view.scrollTo(0, 0);
                }
            }
        });

        // Created once and reused; its action always turns keep-screen off, because it is shown
        // only while that mode is on.
        keepScreenSnackbar = Snackbar.make(rootLayout, getText(R.string.keepScreenOn), Snackbar.LENGTH_INDEFINITE)
                .setAction(getText(R.string.keepScreenOff), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleKeepScreenOn();
                    }
                });

        toolbar.setTitleTextColor(Color.WHITE);
        openLinkButton.setOnClickListener(this);

        // Started after the views and listeners are ready, because onPostExecute sets the drawable
        // and the title; the string argument is ignored.
        loadTask = new LoadImageTask();
        loadTask.execute("doInBackground!");

        AnalyticsHelper.sendActivityScreen(this, AnalyticsEvents.ScreenName.DisplayImageScreen);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonOpenLink:
                Navigator.openUrl(this, memoUrl);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_display, menu);
        keepScreenMenuItem = menu.findItem(R.id.menuKeepScreen);
        refreshMenuItem = menu.findItem(R.id.menuRefresh);
        // Hidden because this screen has no refresh handler; the options handler has no case for
        // it.
        refreshMenuItem.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns false for ids it does not handle, so the framework can handle them.
        boolean isSuccess = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.menuKeepScreen:
                toggleKeepScreenOn();
                AnalyticsHelper.sendActivityEvent(this,
                        AnalyticsEvents.EventCategory.Menu,
                        AnalyticsEvents.EventAction.MenuKeepOnScreen);
                break;

            default:
                isSuccess = false;
                break;
        }
        return isSuccess;
    }

    /**
     * 画面オン状態を切り替える
     */
    final void toggleKeepScreenOn() {
        Window w = getWindow();
        if (keepScreenOn) {
            keepScreenOn = false;
            keepScreenMenuItem.setIcon(R.drawable.ic_action_brightness_medium);
            // 画面ロックを解除して輝度を戻す
            w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            WindowManager.LayoutParams lp = w.getAttributes();
            // Returns control of brightness to the system setting.
            lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            w.setAttributes(lp);
            keepScreenSnackbar.dismiss();
        } else {
            keepScreenOn = true;
            keepScreenMenuItem.setIcon(R.drawable.ic_action_brightness_high);
            // 画面のロック状態を維持する
            w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            WindowManager.LayoutParams lp = w.getAttributes();
            float currentBrightness = WebMemoUtils.getScreenBrightness(this);
            if (0.00f <= currentBrightness && currentBrightness < 0.25f) {
                lp.screenBrightness = 0.25f;
            } else if (0.25f <= currentBrightness && currentBrightness < 0.50f) {
                lp.screenBrightness = 0.50f;
            } else if (0.50f <= currentBrightness && currentBrightness < 0.75f) {
                lp.screenBrightness = 0.75f;
            } else if (0.75f <= currentBrightness && currentBrightness <= 1.00f) {
                lp.screenBrightness = 1.00f;
            }
            w.setAttributes(lp);

            keepScreenSnackbar.show();
        }
    }

    @Override
    public void onDestroy() {
        // cancel(false) lets a running doInBackground finish, but onPostExecute is then skipped in
        // favour of onCancelled.
        loadTask.cancel(false);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Frees the image on every pause; finish() below ensures the emptied view is never shown
        // again.
        if (scrollingImageView != null) {
            ScrollingImageView view = scrollingImageView;
            // Release the image so its memory can be reclaimed
            view.imageView.getDrawable().setCallback(null);
            view.imageView.setImageBitmap(null);
            view.imageView.setImageDrawable(null);
            view.removeAllViews();
        }
        super.onPause();
        // Called after super.onPause, so the activity ends whenever it leaves the foreground.
        finish();
    }

    /**
     * Load Image Task
     */
    private final class LoadImageTask extends AsyncTask<Object, Void, Object> {

        /**
         * fullPath and format stay null when no row is found; onPostExecute uses both.
         */
        private String fullPath;
        private String filePath;
        private String title;
        private MemoContract.ImageFormat format;

        @Override
        protected Object doInBackground(Object... params) {
            Cursor c = repository.queryById(memoId);
            if (c != null) {
                if (c.moveToFirst()) {
                    title = c.getString(c.getColumnIndex("title"));
                    memoUrl = c.getString(c.getColumnIndex("url"));
                    // The column value must exactly match an ImageFormat constant name;
                    // Enum.valueOf throws IllegalArgumentException otherwise.
                    format = MemoContract.ImageFormat.valueOf(c.getString(c.getColumnIndex("image_file_format")));
                    filePath = c.getString(c.getColumnIndex("image_file_path"));
                    fullPath = BackupHelper.fromPortablePath(context, filePath);
                }
                c.close();
            }

            // A null result is treated by onPostExecute as a missing image file.
            return BackupHelper.loadImageDrawable(fullPath, format);
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground returns only a Drawable or null.
            Drawable d = (Drawable) result;
            if (d == null) {
                String msg = String.format("Not found image file [%s]", fullPath);
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                AnalyticsHelper.sendContextEventWithValue(context,
                        AnalyticsEvents.EventCategory.Error,
                        AnalyticsEvents.EventAction.ErrorDisplayImg,
                        fullPath,
                        0L
                );
            } else {
                setTitle(title);

                // The software layer is set before the drawable is attached.
                scrollingImageView.setLayerType(0x0001 /* View.LAYER_TYPE_SOFTWARE */, null);

                // The size comes from the Picture for PIC and from the Bitmap for JPG and PNG. Any
                // other format gets no setDrawable call but still reports NO_ERROR below.
                if (format == MemoContract.ImageFormat.PIC) {
                    Picture pic = ((PictureDrawable) d).getPicture();
                    scrollingImageView.setDrawable(d, pic.getWidth(), pic.getHeight());
                } else if (format == MemoContract.ImageFormat.JPG
                        || format == MemoContract.ImageFormat.PNG) {
                    Bitmap bmp = ((BitmapDrawable) d).getBitmap();
                    scrollingImageView.setDrawable(d, bmp.getWidth(), bmp.getHeight());
                }
                // The success event uses the Error category with the label NO_ERROR, matching the
                // HTML screen.
                AnalyticsHelper.sendContextEventWithValue(context,
                        AnalyticsEvents.EventCategory.Error,
                        AnalyticsEvents.EventAction.ErrorDisplayImg,
                        "NO_ERROR",
                        0L
                );
            }
        }
    }
}
