/*
 * Shows the saved memos as a paged list whose footer carries a next-page button and an ad view, in
 * parallel with the grid screen. onCreate assigns the views, loads the ad, starts ListLoadTask and
 * listens for the local finish broadcast. The static setupAdapter and showList work on the
 * activity's package-private fields, so the adapter, footer, next button and empty view are state
 * shared with them. The next button changes the adapter's page and notifies it, and showList later
 * hides or shows the button from the adapter's page count.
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
import jp.vellevio.webmemo.ads.AdController;
import jp.vellevio.webmemo.actions.MenuActions;
import jp.vellevio.webmemo.analytics.Action;
import jp.vellevio.webmemo.analytics.Analytics;
import jp.vellevio.webmemo.analytics.AnalyticsCategory;
import jp.vellevio.webmemo.analytics.AnalyticsScreen;
import jp.vellevio.webmemo.util.AppUtils;
import jp.vellevio.webmemo.view.GalleryAdapter;

public class WebMemoListActivity extends ActionBarActivity implements
		View.OnClickListener, AbsListView.OnScrollListener,
		AdapterView.OnItemClickListener {

	/**
	 * Left package-private so the static helpers and the listener classes constructed with this
	 * activity can use these fields.
	 */
	ListView listView;
	GalleryAdapter adapter;
	private AdController adManager;
	LinearLayout progressView;
	LinearLayout footerView;

	Button nextButton;

	LinearLayout emptyView;
	/**
	 * Becomes true the first time the footer ad scrolls into view and is never cleared here, which
	 * limits the ad event to one per instance.
	 */
	private boolean bottomAdShown;
	/**
	 * Registered in onCreate and released in onDestroy; the two calls must stay paired.
	 */
	private BroadcastReceiver finishReceiver = new ListFinishReceiver(this);

	// Builds the paged memo adapter and watches it for data changes
	static void setupAdapter(WebMemoListActivity activity) {
		// The list screen passes 15 as the last argument, where the grid screen passes 20.
		activity.adapter = new GalleryAdapter(activity, R.layout.list_item,
				R.menu.menu_context_list, 15);
		activity.adapter.registerDataSetObserver(new ListDataSetObserver(
				activity));
	}

	// Binds the adapter to the list; the footer is added only once there
	// are at least 3 items
	static void showList(WebMemoListActivity activity) {
		// Nothing is bound while the adapter is empty. The footer is added only if none exists and
		// there are at least 3 items: 2 items give no footer, while 3 or more add it once.
		if (activity.adapter.getCount() != 0) {
			if (activity.listView.getFooterViewsCount() == 0
					&& activity.adapter.getCount() >= 3) {
				// The footer is added before setAdapter because older ListView versions reject
				// addFooterView after an adapter has been set.
				activity.listView.addFooterView(activity.footerView);
			}
			activity.listView.setAdapter(activity.adapter);
			activity.listView.setEmptyView(activity.emptyView);
			activity.listView.setOnItemClickListener(activity);
			activity.listView.setOnScrollListener(activity);
			activity.listView
					.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
			activity.listView
					.setMultiChoiceModeListener(new ListMultiChoiceListener(
							activity));
			// Hidden once getPage() reaches getPages(). For example, page 2 of 2 hides it, while
			// page 1 of 2 shows it.
			if (activity.adapter.getPages() <= activity.adapter.getPage()) {
				activity.nextButton.setVisibility(View.GONE);
			} else {
				activity.nextButton.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Sets the page to the value of getPages() in one step, hides the button and notifies the
		// adapter, which triggers ListDataSetObserver.
		if (v.getId() == nextButton.getId()) {
			nextButton.setVisibility(View.GONE);
			adapter.setPage(adapter.getPages());
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setIcon(R.drawable.logo);

		WebMemoApp.setup(this);

		// Installed before setContentView and before the load task starts.
		g_2 config = AppUtils.createConfig(this, AppUtils.getCacheDir());
		f_2.a().a(config);

		setContentView(R.layout.list_main);

		progressView = (LinearLayout) this.findViewById(R.id.progress);
		listView = (ListView) this.findViewById(R.id.listView);

		LayoutInflater inflater = LayoutInflater.from(this);
		// Inflated unattached; it becomes visible only after showList adds it, so the ad and the
		// next button need at least 3 items.
		footerView = (LinearLayout) inflater.inflate(R.layout.list_item_footer,
				null);

		nextButton = (Button) footerView.findViewById(R.id.btnNext);
		nextButton.setOnClickListener(this);

		// AdMob
		adManager = new AdController(this, (AdView) footerView
				.findViewById(R.id.admob));
		adManager.load();

		emptyView = (LinearLayout) WebMemoListActivity.this
				.findViewById(R.id.emptyView);

		TextView helpLink = (TextView) this.findViewById(R.id.helpLink);
		helpLink.setText(AppUtils.formatText(this, helpLink.getText()));
		helpLink.setMovementMethod(LinkMovementMethod.getInstance());

		// Must run after every view field above is set, because showList reads listView,
		// footerView, nextButton and emptyView.
		new ListLoadTask(this).execute("doInBackground!");

		LocalBroadcastManager.getInstance(this).registerReceiver(
				finishReceiver,
				new IntentFilter("jp.vellevio.webmemo.APP_FINISH"));

		if (AppUtils.isFirstRun()) {
			MenuActions.showRatingPrompt(this);
			MenuActions.showUpdateNotice(this);
		}

		Analytics.sendScreen(this, AnalyticsScreen.ListScreen);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		menu.findItem(R.id.menuSwitchView).setIcon(
				R.drawable.ic_action_view_as_list);
		// On API level 10 and lower, the add and settings menu items are hidden.
		if (Build.VERSION.SDK_INT <= 10) {
			MenuItem miAdd = menu.findItem(R.id.menuAdd);
			MenuItem miSetting = menu.findItem(R.id.menuSettings);
			miAdd.setVisible(false);
			miSetting.setVisible(false);
		}
		return true;
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				finishReceiver);
		adManager.destroy();

		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView p, View v, int pos, long id) {
		// Invalid positions do nothing. A valid position reaches DisplayActivity unchanged as
		// "IntentPositionNum".
		if (WebMemoApp.isValidPosition(pos)) {
			Intent intent = new Intent(this.getApplicationContext(),
					DisplayActivity.class);
			intent.putExtra("IntentPositionNum", pos);
			startActivity(intent);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		case R.id.menuSwitchView:
			// Finishes this screen and resets the stored position, rather than opening the grid
			// screen from here.
			finish();
			WebMemoApp.resetPosition();
			Analytics.sendEvent(this, AnalyticsCategory.Menu,
					Action.MenuSwitchViewSelect);
			return true;

		case R.id.menuAdd:
			MenuActions.openAddNew(this);
			Analytics.sendEvent(this, AnalyticsCategory.Menu,
					Action.MenuAddNewSelect);
			return true;

		case R.id.menuOtherApp:
			MenuActions.openOtherApps(this);
			Analytics.sendEvent(this, AnalyticsCategory.Menu,
					Action.MenuOtherAppsSelect);
			return true;

		case R.id.menuAbout:
			MenuActions.openAbout(this);
			Analytics.sendEvent(this, AnalyticsCategory.Menu,
					Action.MenuAboutSelect);
			return true;

		case R.id.menuSettings:
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
			Analytics.sendEvent(this, AnalyticsCategory.Menu,
					Action.MenuSettingsSelect);
			return true;

		case R.id.menuHelp:
			MenuActions.openHelp(this);
			Analytics.sendEvent(this, AnalyticsCategory.Menu,
					Action.MenuHelpSelect);
			return true;
		}
		// Returning false leaves unmatched items to the framework.
		return false;
	}

	@Override
	public void onPause() {
		// The ad is paused before the superclass and resumed after it in onResume.
		adManager.adView.pause();
		super.onPause();
	}

	@Override
	public void onRestart() {
		super.onRestart();

		adManager.onRestart();
	}

	@Override
	public void onResume() {
		super.onResume();

		adManager.adView.resume();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		// check last position and track the ad shown in the footer once
		if (totalItemCount == (firstVisibleItem + visibleItemCount)
				&& !bottomAdShown && listView.getFooterViewsCount() > 0) {
			// With a footer, ListView wraps the adapter so totalItemCount counts the footer row.
			// The test therefore passes only when the footer is in view, for example first 14 plus
			// visible 2 equals total 16.
			bottomAdShown = true;
			Analytics.sendEvent(this, AnalyticsCategory.Ad,
					Action.AdShowByScrollToBottom);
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
