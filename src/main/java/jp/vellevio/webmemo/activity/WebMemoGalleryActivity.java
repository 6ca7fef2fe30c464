/*
 * Shows saved memos as a list whose footer holds an ad and a button that reveals the rest of the
 * list. onCreate builds the views and starts GalleryLoadTask; createAdapter and setUpListView are
 * static helpers that build the adapter and bind it to the list once it has items. Item taps go to
 * DisplayActivity, and the menu runs shared MenuActions and logs each choice. A local APP_FINISH
 * broadcast is received until onDestroy unregisters it, and lifecycle calls are passed on to
 * AdController.
 */
package jp.vellevio.webmemo.activity;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.d.a.b.f_2;
import com.d.a.b.g_2;
import com.google.android.gms.ads.AdView;

import jp.vellevio.webmemo.R;
import jp.vellevio.webmemo.WebMemoApp;
import jp.vellevio.webmemo.actions.MenuActions;
import jp.vellevio.webmemo.ads.AdController;
import jp.vellevio.webmemo.analytics.Action;
import jp.vellevio.webmemo.analytics.Analytics;
import jp.vellevio.webmemo.analytics.AnalyticsCategory;
import jp.vellevio.webmemo.analytics.AnalyticsScreen;
import jp.vellevio.webmemo.util.AppUtils;
import jp.vellevio.webmemo.view.GalleryAdapter;

public class WebMemoGalleryActivity extends ActionBarActivity 
	implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
	/**
	 * Registered in onCreate and unregistered in onDestroy, so the two calls must stay paired.
	 */
	private BroadcastReceiver finishReceiver = new AppFinishReceiver(this);

	ListView listView;
	GalleryAdapter adapter;
	LinearLayout progressLayout;
	LinearLayout emptyLayout;
	LinearLayout footerView;
	private AdController adManager;
	/**
	 * Makes the scroll-to-bottom ad event fire at most once per activity instance.
	 */
	private boolean adShown;
	Button nextButton;

	static void createAdapter(WebMemoGalleryActivity activity) {
		activity.adapter = new GalleryAdapter(activity, R.layout.gallery_item, R.menu.menu_context_gallery, 5);
		// The observer is attached right away, so later changes to the adapter reach
		// GalleryDataSetObserver.
		activity.adapter.registerDataSetObserver(new GalleryDataSetObserver(activity));
	}

	// Attaches the loaded adapter to the list and shows the next button while more items remain
	static void setUpListView(WebMemoGalleryActivity activity) {
		// An empty adapter leaves the list unbound, so nothing below runs for zero items.
		if (activity.adapter.getCount() != 0) {
			// The footer is added at most once, and only for three or more items; with fewer
			// items, neither the ad nor the next button appears.
			if (activity.listView.getFooterViewsCount() == 0 && activity.adapter.getCount() >= 3) {
				activity.listView.addFooterView(activity.footerView);
			}
			activity.listView.setAdapter(activity.adapter);
			activity.listView.setEmptyView(activity.emptyLayout);
			activity.listView.setOnItemClickListener(activity);
			activity.listView.setOnScrollListener(activity);
			activity.listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
			activity.listView.setMultiChoiceModeListener(new GalleryMultiChoiceListener(activity, (byte) 0));
			// For example, 12 items in total with a limit of 5 shows the button, while a total of
			// 5 or less hides it.
			if (activity.adapter.getTotalCount() <= activity.adapter.getLimit()) {
				activity.nextButton.setVisibility(View.GONE);
			} else {
				activity.nextButton.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	 public void onClick(View v) {
		if (v.getId() == nextButton.getId()) {
			nextButton.setVisibility(View.GONE);
			// Raising the limit to the total count, for example from 5 to 12, and notifying the
			// adapter makes the list show every item.
			adapter.setLimit(adapter.getTotalCount());
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setIcon(R.drawable.logo);
		WebMemoApp.setUp(this);
		g_2 configuredConfig = AppUtils.configureImageLoader(this, AppUtils.createImageConfig());
        f_2.a().a(configuredConfig);
		setContentView(R.layout.gallery_main);
		progressLayout = (LinearLayout)findViewById(R.id.progress);
		listView = (ListView)findViewById(R.id.galleryView);
		// Inflated without a parent because setUpListView adds it later as the list footer.
		footerView = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.gallery_item_footer, null);
		nextButton = (Button)footerView.findViewById(R.id.btnNext);
		nextButton.setOnClickListener(this);
		// The ad lives in the footer, so it is on screen only when the footer was added.
		adManager = new AdController(this, (AdView) footerView.findViewById(R.id.admob));
		adManager.loadAd();
		emptyLayout =(LinearLayout)this.findViewById(R.id.emptyView);
		TextView helpLink = (TextView)this.findViewById(R.id.helpLink);
		helpLink.setText(AppUtils.localizeText(this, helpLink.getText()));
		helpLink.setMovementMethod(LinkMovementMethod.getInstance());
		new GalleryLoadTask(this, (byte) 0).execute("doInBackground!");
		
		LocalBroadcastManager lbManager = LocalBroadcastManager.getInstance(this);
		// Only broadcasts with this action sent through LocalBroadcastManager in this process
		// reach AppFinishReceiver.
		lbManager.registerReceiver(finishReceiver, new IntentFilter("jp.vellevio.webmemo.APP_FINISH"));
		
	    if (AppUtils.shouldShowPromo()) {
	    	MenuActions.showRatingPrompt(this);
	    	MenuActions.showUpdateNotice(this);
	    }
		Analytics.sendScreen(this, AnalyticsScreen.GalleryScreen);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		
		MenuItem switchMenu = menu.findItem(R.id.menuSwitchView);
		switchMenu.setIcon(R.drawable.ic_action_view_as_gallery);
		
        // On API 10 and below, the add and settings entries are hidden.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			MenuItem addMenu = menu.findItem(R.id.menuAdd);
			MenuItem settingsMenu = menu.findItem(R.id.menuSettings);
			addMenu.setVisible(false);
			settingsMenu.setVisible(false);
        }
		return true;
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager lbManager = LocalBroadcastManager.getInstance(this);
		lbManager.unregisterReceiver(finishReceiver);
		adManager.destroy();
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id)
	{
		// Only positions accepted by isValidPosition open a viewer; other taps are ignored.
		if (WebMemoApp.isValidPosition(position)) {
			Intent callDisplay = new Intent(getApplicationContext(), DisplayActivity.class);
			callDisplay.putExtra("IntentPositionNum", position);
			startActivity(callDisplay);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId())
		{
		case R.id.menuSwitchView:
			// Closes this screen before WebMemoApp.switchView runs.
			this.finish();
			WebMemoApp.switchView();
			Analytics.sendEvent(this, AnalyticsCategory.Menu, Action.MenuSwitchViewSelect);
			return true;
		case R.id.menuAdd:
			MenuActions.addNew(this);
			Analytics.sendEvent(this, AnalyticsCategory.Menu, Action.MenuAddNewSelect);
			return true;
		case R.id.menuOtherApp:
			MenuActions.openOtherApps(this);
			Analytics.sendEvent(this, AnalyticsCategory.Menu, Action.MenuOtherAppsSelect);
			return true;
		case R.id.menuAbout:
			MenuActions.openAbout(this);
			Analytics.sendEvent(this, AnalyticsCategory.Menu, Action.MenuAboutSelect);
			return true;
		case R.id.menuSettings:
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
			Analytics.sendEvent(this, AnalyticsCategory.Menu, Action.MenuSettingsSelect);
			return true;
		case R.id.menuHelp:
			MenuActions.openHelp(this);
			Analytics.sendEvent(this, AnalyticsCategory.Menu, Action.MenuHelpSelect);
			return true;
		default:
			// Unhandled ids return false so the framework can process them.
			return false;
		}
	}

	@Override
	public void onPause() {
		// The ad view is paused before super here and resumed after super in onResume, mirroring
		// the lifecycle order.
		adManager.adView.pause();
		super.onPause();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		adManager.restart();
	}

	@Override
	public void onResume() {
		super.onResume();
		adManager.adView.resume();
	}

	@Override
	public void onScroll(AbsListView listView, int currentFirstVisibleItem,
			int currentVisibleItemCount, int currentScrollState) {
		// The fourth parameter is the list's total item count under the OnScrollListener contract,
		// not a scroll state. For example, a first visible item of 7 plus 3 visible items equals a
		// total of 10, so the last row is showing.
		if (currentScrollState == currentFirstVisibleItem + currentVisibleItemCount) {
			// scroll to bottom
			if (!adShown) {
				adShown = true;
				Analytics.sendEvent(this, AnalyticsCategory.Ad, Action.AdShowByScrollToBottom);
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
