/*
 * Hosts the main memo screen: a toolbar with a drawer, and a two-tab ViewPager of MemoListFragment
 * pages (folders, all items) whose layout is Grid, List or Gallery depending on the
 * APP_CONF_VIEWTYPE preference. onCreate builds this UI and applies Firebase Remote Config
 * settings and XML defaults. It also runs migration or first-run provisioning, counts launches and
 * registers local broadcast receivers. Other screens drive it through those broadcasts: restart
 * the activity, reload every page, reset scroll or tab position. Every page is reached through the
 * fragment manager rather than the fragments array, so the receivers act on whatever instances
 * currently exist. Menu and drawer handlers log an analytics event for each action they take.
 */
package jp.vellevio.webmemo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.share.widget.LikeView;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.gh;
import com.google.android.gms.plus.PlusOneButton;
import com.google.firebase.iid.FirebaseInstanceId;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.vellevio.webmemo.R;
import jp.vellevio.webmemo.analytics.AnalyticsEvents.EventAction;
import jp.vellevio.webmemo.analytics.AnalyticsEvents.EventCategory;
import jp.vellevio.webmemo.analytics.AnalyticsHelper;
import jp.vellevio.webmemo.analytics.AnalyticsNames;
import jp.vellevio.webmemo.analytics.FirebaseEventLogger;
import jp.vellevio.webmemo.backup.Provisioning;
import jp.vellevio.webmemo.backup.Migration;
import jp.vellevio.webmemo.folders.ContentMemoStore;
import jp.vellevio.webmemo.folders.LegacyMigrator;
import jp.vellevio.webmemo.folders.ProvisioningManager;
import jp.vellevio.webmemo.navigation.HelpButtonShowListener;
import jp.vellevio.webmemo.navigation.Navigator;
import jp.vellevio.webmemo.navigation.ReviewClickListener;
import jp.vellevio.webmemo.navigation.YahooClickListener;
import jp.vellevio.webmemo.util.CompleteCallback;
import jp.vellevio.webmemo.util.WebMemoUtils;
import jp.vellevio.webmemo.widget.BadgeDrawable;
import jp.vellevio.webmemo.widget.FolderAdapter;
import jp.vellevio.webmemo.widget.LoadMemosTask;
import jp.vellevio.webmemo.widget.MemoListAdapter;
import jp.vellevio.webmemo.widget.SelectionActions;

import me.leolin.shortcutbadger.ShortcutBadger;

public class WebMemoActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

	/**
	 * Read in onRestart to pick the entry animation and cleared in onResume, so each flag affects
	 * only one return to this screen.
	 */
	public static boolean pendingSlideLeft = false;
	public static boolean pendingSlideRight = false;
	public static boolean pendingSlideDown = false;

	private Toolbar toolbar;
	TabLayout tabLayout;
	private ViewPager viewPager;
	private TabPagerAdapter pagerAdapter;
	private DrawerLayout drawerLayout;
	private NavigationView navigationView;
	private SwitchCompat showInBarSwitch;
	private Fragment[] fragments;
	SharedPreferences prefs;
	private LocalBroadcastManager localBroadcastManager;
	private Migration migrationCheck;
	private Provisioning provisioning;
	private LikeView likeView;
	private PlusOneButton plusOneButton;
	/**
	 * Comes from the tutorial_no_longer_needed preference; false shows a "1" badge on both the
	 * menu and help icons.
	 */
	private boolean tutorialDone;
	/**
	 * Kept as fields so that choosing Help in the drawer can reset both badges to "0" after
	 * onCreate has installed them.
	 */
	private LayerDrawable menuBadge;
	private LayerDrawable helpBadge;

	/**
	 * Restarts this activity; it is registered for jp.vellevio.webmemo.APP_RESTART in onCreate and
	 * removed in onDestroy, as are the three receivers below.
	 */
	private BroadcastReceiver restartReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			restartActivity(WebMemoActivity.this);
		}
	};

	/**
	 * Handles APP_RESET by starting a new load task on every page instead of reloading the
	 * existing adapters.
	 */
	private BroadcastReceiver resetReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshAllFragments();
		}
	};

	/**
	 * Handles APP_RESET_SCROLL_POS: clears image caches and jumps each page whose layout manager
	 * exists to item 0; pages not yet laid out are skipped.
	 */
	private BroadcastReceiver resetScrollReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			WebMemoUtils.clearImageCaches();
			for (MemoListFragment f : getWebMemoFragments()) {
				if (f.layoutManager != null) {
					f.layoutManager.scrollToPosition(0);
				}
			}
		}
	};

	/**
	 * Handles APP_REFRESH. Only the presence of the two extras matters, not their values:
	 * EXTRA_INIT_SCROLL_POS is passed on to reload(), and EXTRA_INIT_TAB_POS switches the pager to
	 * tab 0 once every page has reloaded.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			boolean shouldResetSPos = false;
			boolean shouldResetTPos = false;
			if (extras != null) {
				if (extras.containsKey("jp.vellevio.webmemo.intent.extra.EXTRA_INIT_SCROLL_POS")) {
					shouldResetSPos = true;
				}
				if (extras.containsKey("jp.vellevio.webmemo.intent.extra.EXTRA_INIT_TAB_POS")) {
					shouldResetTPos = true;
				}
			}
			WebMemoUtils.clearImageCaches();
			for (MemoListFragment f : getWebMemoFragments()) {
				// Action mode is ended before reload so that no selection survives on items that
				// may no longer exist.
				f.finishActionMode();
				if (f.adapter != null) {
					f.adapter.reload(shouldResetSPos);
				}
			}
			if (shouldResetTPos && viewPager != null) {
				viewPager.setCurrentItem(0);
			}
		}
	};

	/**
	 * Collects the attached MemoListFragment instances from the support fragment manager; it
	 * returns an empty list, never null, when getFragments() yields null, so callers can loop
	 * without checks.
	 */
	final List<MemoListFragment> getWebMemoFragments() {
		List<MemoListFragment> results = new ArrayList<>();
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		if (fragments != null) {
			for (Fragment f : fragments) {
				if (f instanceof MemoListFragment) {
					results.add((MemoListFragment) f);
				}
			}
		}
		return results;
	}

	/**
	 * FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", so position 1
	 * looks up "android:switcher:" + R.id.viewPager + ":1". Returns null when that page has not
	 * been created yet or is of another type.
	 */
	private MemoListFragment getFragmentAt(int position) {
		Fragment f = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + position);
		if (f != null && f instanceof MemoListFragment) {
			return (MemoListFragment) f;
		}
		return null;
	}

	/**
	 * Each page gets a new LoadMemosTask because an AsyncTask instance can be executed only once;
	 * the old reference is replaced on the fragment.
	 */
	private void refreshAllFragments() {
		WebMemoUtils.clearImageCaches();
		for (MemoListFragment f : getWebMemoFragments()) {
			f.finishActionMode();
			f.loadTask = new LoadMemosTask(f.getActivity(), f.recyclerView, f.adapter, f.pageSize, f.progressView, f.emptyView);
			f.loadTask.execute("doInBackground!");
		}
	}

	/**
	 * Starts a fresh instance before finishing the current one; the cast requires context to be an
	 * Activity, and every caller here passes this.
	 */
	private static void restartActivity(Context context) {
		WebMemoUtils.clearImageCaches();
		Intent intent = new Intent(context, WebMemoActivity.class);
		context.startActivity(intent);
		((Activity) context).finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Check which request we're responding to.
		if (requestCode == 1) {
			// Only request code 1 with RESULT_OK leads here. The dialog texts and the
			// guide_message_enabled flag come from the configns:firebase namespace, and the dialog
			// is built in any case but shown only when that flag is true.
			if (resultCode == RESULT_OK) {
				com.google.firebase.b.a remoteConfig = com.google.firebase.b.a.a();
				String title = remoteConfig.a("guide_message_title", "configns:firebase");
				String content = remoteConfig.a("guide_message_content", "configns:firebase");
				String ok = remoteConfig.a("guide_message_button_ok", "configns:firebase");
				String help = remoteConfig.a("guide_message_button_help", "configns:firebase");
				String cancel = remoteConfig.a("guide_message_button_cancel", "configns:firebase");
				boolean enabled = remoteConfig.b("guide_message_enabled", "configns:firebase");
				// Not cancelable, so only its buttons close it; cancel and help carry null click
				// listeners and just dismiss, and the show listener is attached before show().
				final AlertDialog dialog = new AlertDialog.Builder(this)
						.setTitle(title)
						.setIcon(R.drawable.icon)
						.setMessage(content)
						.setCancelable(false)
						.setPositiveButton(ok, new YahooClickListener(this))
						.setNegativeButton(cancel, null)
						.setNeutralButton(help, null)
						.create();
				dialog.setOnShowListener(new HelpButtonShowListener(this));
				if (enabled) {
					dialog.show();
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate and setContentView so that the inflated
		// views use it.
		setTheme(R.style.AppTheme);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		/* OBJECTS */
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		tabLayout = (TabLayout) findViewById(R.id.tabs);
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
		navigationView = (NavigationView) findViewById(R.id.navigationView);
		prefs = getSharedPreferences("AppConf", MODE_PRIVATE);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		migrationCheck = new LegacyMigrator(this);
		provisioning = new ProvisioningManager(this);

		/* TUTORIAL */
		tutorialDone = prefs.getBoolean("tutorial_no_longer_needed", false);
		// The menu badge starts as "1" until the tutorial is done; before Lollipop the plain
		// ic_menu icon is used instead of this layer drawable.
		menuBadge = (LayerDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.ic_menu_badge, null);
		BadgeDrawable.setBadge(menuBadge, tutorialDone ? "0" : "1");

		/* TOOLBAR */
		setSupportActionBar(toolbar);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getSupportActionBar().setHomeAsUpIndicator(menuBadge);
		} else {
			getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu);
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		// An empty title leaves the toolbar without text beside the tabs.
		getSupportActionBar().setTitle("");

		/* IMAGE LOADER */
		WebMemoUtils.initImageLoader(this);

		/* FIREBASE REMOTE CONFIG */
		final com.google.firebase.b.a remoteConfig = com.google.firebase.b.a.a();
		// Takes the write lock, copies settings.a into remoteConfig.c.d, and calls
		// remoteConfig.d() only when the stored value actually changes; unlocking in finally keeps
		// a thrown exception from leaving the lock held.
		com.google.firebase.b.f.a settingsBuilder = new com.google.firebase.b.f.a();
		settingsBuilder.a = false;
		com.google.firebase.b.f settings = settingsBuilder.a();
		remoteConfig.e.writeLock().lock();
		try {
			boolean wasDeveloperMode = remoteConfig.c.d;
			boolean developerMode = settings.a;
			remoteConfig.c.d = developerMode;
			if (wasDeveloperMode != developerMode) {
				remoteConfig.d();
			}
		} finally {
			remoteConfig.e.writeLock().unlock();
		}

		// Load the XML defaults unless they are already cached for this resource
		boolean defaultsCached;
		// The defaults count as cached when the gh entry for configns:firebase records this XML
		// resource id and the same c.b value; otherwise the XML below is parsed again. A null c or
		// c.c also means not cached.
		remoteConfig.e.readLock().lock();
		try {
			gh cachedDefaults = remoteConfig.c == null || remoteConfig.c.c == null
					? null : remoteConfig.c.c.get("configns:firebase");
			defaultsCached = cachedDefaults != null
					&& cachedDefaults.a == R.xml.remote_config_defaults
					&& cachedDefaults.b == remoteConfig.c.b;
		} finally {
			remoteConfig.e.readLock().unlock();
		}
		if (!defaultsCached) {
			Map<String, Object> defaults = new HashMap<>();
			XmlResourceParser xml = null;
			try {
				xml = remoteConfig.d.getResources().getXml(R.xml.remote_config_defaults);
				String key = null;
				String tag = null;
				String value = null;
				// Pull-parse loop: START_TAG records the tag name, TEXT inside key or value saves
				// the text, and the end of an entry stores the pair and clears both. Any END_TAG
				// clears tag, so whitespace between tags never overwrites a saved key or value.
				// For example <entry><key>k</key><value>v</value></entry> adds k=v, while an entry
				// missing its value adds nothing.
				for (int eventType = xml.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xml.next()) {
					if (eventType == XmlPullParser.START_TAG) {
						tag = xml.getName();
					} else if (eventType == XmlPullParser.END_TAG) {
						if ("entry".equals(xml.getName()) && key != null && value != null) {
							defaults.put(key, value);
							value = null;
							key = null;
						}
						tag = null;
					} else if (eventType == XmlPullParser.TEXT) {
						if ("key".equals(tag)) {
							key = xml.getText();
						} else if ("value".equals(tag)) {
							value = xml.getText();
						}
					}
				}
				// The cache marker is written before the defaults are applied. Any exception skips
				// both and onCreate carries on without defaults; the parser is closed in finally
				// either way.
				remoteConfig.c.c.put("configns:firebase", new gh(R.xml.remote_config_defaults, remoteConfig.c.b));
				remoteConfig.a(defaults, "configns:firebase");
			} catch (Exception e) {
				// continue without the XML defaults
			} finally {
				if (xml != null) {
					xml.close();
				}
			}
		}

		// When remoteConfig.c().a().a is true the expiration drops to 0; either way, completion of
		// the returned task is handled by CompleteCallback.
		long cacheExpiration = 3600; // 1 hour in seconds.
		if (remoteConfig.c().a().a) {
			cacheExpiration = 0;
		}
		remoteConfig.a(cacheExpiration)
				.addOnCompleteListener(new CompleteCallback(remoteConfig));

		/* FRAGMENT */
		fragments = new Fragment[2];
		// Both pages always share one layout type; any value other than ListView or GalleryView
		// falls back to GridView. Page 0 is the folders tab and page 1 is all items.
		String viewType = prefs.getString("APP_CONF_VIEWTYPE", "GridView");
		if (viewType.equals("ListView")) {
			fragments[0] = MemoListFragment.newInstance("ListView", 0, getString(R.string.tab_folders), false, true);
			fragments[1] = MemoListFragment.newInstance("ListView", 1, getString(R.string.tab_all_items), true, false);
		} else if (viewType.equals("GalleryView")) {
			fragments[0] = MemoListFragment.newInstance("GalleryView", 0, getString(R.string.tab_folders), false, true);
			fragments[1] = MemoListFragment.newInstance("GalleryView", 1, getString(R.string.tab_all_items), true, false);
		} else {
			fragments[0] = MemoListFragment.newInstance("GridView", 0, getString(R.string.tab_folders), false, true);
			fragments[1] = MemoListFragment.newInstance("GridView", 1, getString(R.string.tab_all_items), true, false);
		}

		pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		tabLayout.setupWithViewPager(viewPager);

		navigationView.setNavigationItemSelectedListener(this);

		// finish() does not end onCreate, so on the migration path the remaining setup below still
		// runs, receivers included, until the activity is destroyed.
		if (migrationCheck.isMigrationRequired() && !migrationCheck.isMigrated()) {
			Intent intent = new Intent(this, MigrationActivity.class);
			startActivity(intent);
			finish();
		} else {
			Locale currentLocale = getResources().getConfiguration().locale;
			// Folders are provisioned before memos, and help opens only when memos had to be
			// provisioned.
			if (provisioning.needsFolders()) {
				provisioning.provisionFolders(currentLocale);
			}
			if (provisioning.needsMemos()) {
				provisioning.provisionMemos(currentLocale);
				Navigator.openHelp(this);
			}
		}

		// Run count
		SharedPreferences sharedPref = getSharedPreferences("AppConf", MODE_PRIVATE);
		// commit() writes synchronously, so the review check and the first-access check below both
		// read the incremented count.
		int runCount = sharedPref.getInt("run_count", 0);
		runCount += 1; // increment run count
		// save current run count
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("run_count", runCount);
		editor.commit();
		// Google Play rating
		SharedPreferences reviewConf = getSharedPreferences("AppConf", Context.MODE_PRIVATE);
		boolean reviewed = reviewConf.getBoolean("reviewed_flag", false);
		int count = reviewConf.getInt("run_count", 0);
		// Prompts on runs 20, 40, 60 and so on until reviewed_flag is set; a 19th launch raises
		// the count to 20 and shows the dialog.
		if (!reviewed && count % 20 == 0) {
			final SharedPreferences conf = getSharedPreferences("AppConf", Context.MODE_PRIVATE);
			AlertDialog rateAlert = new AlertDialog.Builder(this)
					.setTitle(getString(R.string.rate_us_title))
					.setMessage(getString(R.string.rate_us_message))
					.setPositiveButton(getString(R.string.rate_us_ok), new ReviewClickListener(conf, this))
					.setNegativeButton(getString(R.string.rate_us_cancel), null)
					.setCancelable(false)
					.create();
			rateAlert.show();
		}

		// Show app in notification bar
		boolean isEnabledShowInBar = prefs.getBoolean("show_in_bar", false);
		// The switch sits inside the drawer menu item's action view. setChecked runs before the
		// listener is attached, so restoring the saved state does not re-post the notification or
		// rewrite the preference.
		showInBarSwitch = (SwitchCompat) MenuItemCompat.getActionView(navigationView.getMenu().findItem(R.id.menuShowNotificationBar)).findViewById(R.id.showInBarSwitch);
		showInBarSwitch.setChecked(isEnabledShowInBar);
		showInBarSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					WebMemoUtils.showNotification(WebMemoActivity.this);
				} else {
					// Notification id 1 is cancelled here; turning the switch on calls
					// WebMemoUtils.showNotification instead.
					NotificationManager nManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					nManager.cancel(1);
				}
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("show_in_bar", isChecked);
				editor.commit();
			}
		});
		if (isEnabledShowInBar) {
			WebMemoUtils.showNotification(this);
		}
		AnalyticsHelper.sendActivityEventWithLabel(this, EventCategory.Config, EventAction.ConfigShowInBar, String.valueOf(isEnabledShowInBar));

		// Facebook like page button
		likeView = (LikeView) navigationView.getHeaderView(0).findViewById(R.id.likeButton);
		// Only fbURL feeds the like button, as a PAGE object; objectURL is read but not used.
		String fbURL = getString(R.string.facebook_like_page);
		String objectURL = getString(R.string.facebook_share_url);

		likeView.setAuxiliaryViewPosition(LikeView.AuxiliaryViewPosition.BOTTOM);

		likeView.setObjectIdAndType(fbURL, LikeView.ObjectType.PAGE);

		MenuItem helpItem = navigationView.getMenu().findItem(R.id.menuHelp);
		// Same badge rule as the menu icon; before Lollipop the help item keeps its original icon.
		helpBadge = (LayerDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.ic_help_badge, null);
		BadgeDrawable.setBadge(helpBadge, tutorialDone ? "0" : "1");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			helpItem.setIcon(helpBadge);
		}

		// Custom tab views replace the default labels; the selected tab is drawn at alpha 1.0 and
		// the others at 0.6, beginning with tab 0 selected.
		TextView tab1 = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
		tab1.setText(getString(R.string.tab_folders));
		tab1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_tab_folder, 0, 0, 0);
		tabLayout.getTabAt(0).setCustomView(tab1);
		tabLayout.getTabAt(0).getCustomView().setAlpha(1.0f);

		TextView tab2 = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
		tab2.setText(getString(R.string.tab_all_items));
		tab2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_tab_attachment, 0, 0, 0);
		tabLayout.getTabAt(1).setCustomView(tab2);
		tabLayout.getTabAt(1).getCustomView().setAlpha(0.6f);

		// On each page change, open action modes are ended, the position is saved as
		// last_tab_position, and the tab alphas are updated to mark the new page.
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				for (MemoListFragment f : getWebMemoFragments()) {
					f.finishActionMode();
				}
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("last_tab_position", position);
				editor.commit();
				for (int i = 0; i < tabLayout.getTabCount(); i++) {
					if (position == i) {
						tabLayout.getTabAt(i).getCustomView().setAlpha(1.0f);
					} else {
						tabLayout.getTabAt(i).getCustomView().setAlpha(0.6f);
					}
				}
			}
		});

		// A stored position past the last tab resets to 0; with two tabs, a saved 5 becomes 0.
		int lastPosition = prefs.getInt("last_tab_position", 0);
		if (lastPosition >= tabLayout.getTabCount()) {
			lastPosition = 0;
		}
		viewPager.setCurrentItem(lastPosition);

		// A tab requested in the launch intent overrides the saved one; menuSwitchView uses this
		// to reopen on tab 1.
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey("jp.vellevio.webmemo.intent.extra.EXTRA_REQ_TAB_POS")) {
			int pos = extras.getInt("jp.vellevio.webmemo.intent.extra.EXTRA_REQ_TAB_POS");
			viewPager.setCurrentItem(pos);
		}

		// Registered with the local broadcast manager, so only broadcasts sent inside this app
		// reach them; each is unregistered in onDestroy.
		localBroadcastManager.registerReceiver(restartReceiver, new IntentFilter("jp.vellevio.webmemo.APP_RESTART"));
		localBroadcastManager.registerReceiver(resetReceiver, new IntentFilter("jp.vellevio.webmemo.APP_RESET"));
		localBroadcastManager.registerReceiver(resetScrollReceiver, new IntentFilter("jp.vellevio.webmemo.APP_RESET_SCROLL_POS"));
		localBroadcastManager.registerReceiver(refreshReceiver, new IntentFilter("jp.vellevio.webmemo.APP_REFRESH"));


		// Launch counting
		Bundle launchExtras = getIntent().getExtras();
		// Only the presence of LAUNCH_FROM_NOTIFICATION matters. A normal launch also clears the
		// launcher badge count.
		if (launchExtras != null && launchExtras.containsKey("jp.vellevio.webmemo.intent.extra.LAUNCH_FROM_NOTIFICATION")) {
			AnalyticsHelper.sendActivityEvent(this, EventCategory.Launch, EventAction.LaunchByNotification);
		} else {
			ShortcutBadger.removeCount(this);
			AnalyticsHelper.sendActivityEvent(this, EventCategory.Launch, EventAction.LaunchByNormal);
		}

		AnalyticsHelper.sendActivityEventWithLabel(this, EventCategory.Config, EventAction.ConfigSortField, WebMemoUtils.getSortField(this));
		FirebaseInstanceId.getInstance().b();
		String now = String.valueOf(System.currentTimeMillis());
		// A run count of 1 or less means this is the first run, so the first-access time is
		// recorded once; the last-access time is updated on every onCreate.
		if (getSharedPreferences("AppConf", MODE_PRIVATE).getInt("run_count", 0) <= 1) {
			FirebaseEventLogger.setUserProperty(this, AnalyticsNames.UserProperty.AppFirstAccessTime, now);
		}
		FirebaseEventLogger.setUserProperty(this, AnalyticsNames.UserProperty.AppLastAccessTime, now);
		int memoCount = new ContentMemoStore(this).countAll();
		FirebaseEventLogger.setUserProperty(this, AnalyticsNames.UserProperty.CountGamenMemos, Integer.toString(memoCount));
		// A total of 0 or 6 memos is reported as factory_default and any other count as used.
		if (memoCount == 0 || memoCount == 6) {
			FirebaseEventLogger.setUserProperty(this, AnalyticsNames.UserProperty.AppDatabaseState, "factory_default");
		} else {
			FirebaseEventLogger.setUserProperty(this, AnalyticsNames.UserProperty.AppDatabaseState, "used");
		}
	}

	/**
	 * The toolbar icon shows the current layout type, with unknown values shown as grid, matching
	 * the fallback used in onCreate.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_main, menu);
		MenuItem switchViewItem = menu.findItem(R.id.menuSwitchView);
		String viewType = prefs.getString("APP_CONF_VIEWTYPE", "GridView");
		if (viewType.equals("ListView")) {
			switchViewItem.setIcon(R.drawable.ic_view_as_list);
		} else if (viewType.equals("GalleryView")) {
			switchViewItem.setIcon(R.drawable.ic_view_as_gallery);
		} else {
			switchViewItem.setIcon(R.drawable.ic_view_as_grid);
		}
		return true;
	}

	/**
	 * Balances the four registrations in onCreate so that no receiver stays attached to a
	 * destroyed activity.
	 */
	@Override
	public void onDestroy() {
		localBroadcastManager.unregisterReceiver(restartReceiver);
		localBroadcastManager.unregisterReceiver(resetReceiver);
		localBroadcastManager.unregisterReceiver(resetScrollReceiver);
		localBroadcastManager.unregisterReceiver(refreshReceiver);

		super.onDestroy();
	}

	/**
	 * While the drawer is open, any key closes it and is consumed, not only Back.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
			drawerLayout.closeDrawers();
			return true;
		}

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (viewPager != null) {
				int position = viewPager.getCurrentItem();
				MemoListFragment f = getFragmentAt(position);
				if (f != null) {
					// Back only walks up on a page with showFolders set. When the current folder's
					// parent id is 0 or less, the key goes to the default handler; otherwise it
					// opens the parent and is consumed.
					if (f.showFolders) {
						// move up to the parent folder if there is one
						MemoListAdapter adapter = f.adapter;
						int parentId = adapter.folderDb.getParentId(adapter.currentFolderId);
						if (parentId > 0) {
							adapter.openFolder(parentId);
							return true;
						}
					}
				}
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Returns true for each handled drawer item and false for any other id. Each handled item
	 * closes the drawer and logs its own menu event.
	 */
	@Override
	public boolean onNavigationItemSelected(MenuItem menuItem) {
		boolean consumed = false;
		switch (menuItem.getItemId()) {
			case R.id.menuHome:
				// Home restarts the activity, which reloads both pages and the remote settings
				// from scratch.
				restartActivity(this);
				drawerLayout.closeDrawers();
				AnalyticsHelper.sendActivityEvent(this, EventCategory.Menu, EventAction.MenuHome);
				consumed = true;
				break;
			case R.id.menuWebsite:
				String fbURL = getString(R.string.facebook_like_page);
				// getPackageInfo throws when the package is not installed, and the catch then
				// opens the page URL instead; a failing startActivity also ends up in the same
				// fallback.
				try {
					getPackageManager().getPackageInfo("com.facebook.katana", 0);
					Uri fbUri = Uri.parse("fb://facewebmodal/f?href=" + fbURL);
					startActivity(new Intent(Intent.ACTION_VIEW, fbUri));
				} catch (Exception e) {
					Navigator.openUrl(this, fbURL);
				}
				drawerLayout.closeDrawers();
				AnalyticsHelper.sendActivityEvent(this, EventCategory.Menu, EventAction.MenuWebsite);
				consumed = true;
				break;
			case R.id.menuHelp:
				Navigator.openHelp(this);
				drawerLayout.closeDrawers();
				// Opening help clears both badges for this instance only; nothing here saves
				// tutorial_no_longer_needed, so onCreate may show them again.
				BadgeDrawable.setBadge(menuBadge, "0");
				BadgeDrawable.setBadge(helpBadge, "0");
				AnalyticsHelper.sendActivityEvent(this, EventCategory.Menu, EventAction.MenuHelp);
				consumed = true;
				break;
			case R.id.menuShareApp:
				// Shares the store listing built from this package name as plain text through a
				// chooser.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
				intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
				startActivity(Intent.createChooser(intent, getString(R.string.share_app)));
				drawerLayout.closeDrawers();
				AnalyticsHelper.sendActivityEvent(this, EventCategory.Menu, EventAction.MenuShare);
				consumed = true;
				break;
			case R.id.menuRateOurApp:
				Navigator.openMarketPage(this);
				drawerLayout.closeDrawers();
				AnalyticsHelper.sendActivityEvent(this, EventCategory.Menu, EventAction.MenuRateOurApp);
				consumed = true;
				break;
			case R.id.menuReportBug:
				String bugReportURL = "https://docs.google.com/forms/d/e/YOUR_FORM_ID/viewform";
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(bugReportURL)));
				drawerLayout.closeDrawers();
				AnalyticsHelper.sendActivityEvent(this, EventCategory.Menu, EventAction.MenuReportBug);
				consumed = true;
				break;
			case R.id.menuBackupRestore:
				Intent backupIntent = new Intent(this, BackupRestoreActivity.class);
				startActivity(backupIntent);
				drawerLayout.closeDrawers();
				AnalyticsHelper.sendActivityEvent(this, EventCategory.Menu, EventAction.MenuBackupRestore);
				consumed = true;
				break;
			case R.id.menuSettings:
				Intent configIntent = new Intent(this, SettingsActivity.class);
				startActivity(configIntent);
				drawerLayout.closeDrawers();
				AnalyticsHelper.sendActivityEvent(this, EventCategory.Menu, EventAction.MenuSettings);
				consumed = true;
				break;
			default:
				break;
		}
		return consumed;
	}

	/**
	 * Handles toolbar items and returns false for unknown ids, leaving them to other handlers.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		MemoListFragment f;
		switch (item.getItemId()) {
			case android.R.id.home:
				drawerLayout.openDrawer(Gravity.LEFT);
				AnalyticsHelper.sendActivityEvent(this, EventCategory.Menu, EventAction.MenuOpenNavigationView);
				consumed = true;
				break;
			case R.id.menuRefresh:
				refreshAllFragments();
				AnalyticsHelper.sendActivityEvent(this, EventCategory.Menu, EventAction.MenuRefresh);
				consumed = true;
				break;
			case R.id.menuAddNewFolder:
				// show folder add dialog
				f = getFragmentAt(0);
				// The folder dialog always targets page 0 (the folders tab) at its current folder,
				// whatever tab is showing; when that page does not exist no dialog appears, but
				// the event is still logged.
				if (f != null) {
					MemoListAdapter adapter = f.adapter;
					SelectionActions actions = adapter.selectionActions;
					int folderId = adapter.currentFolderId;
					String defaultName = getString(R.string.add_folder_default_name);
					LinearLayout layout = (LinearLayout) LayoutInflater.from(actions.context).inflate(R.layout.folder_add, null);
					RecyclerView folderPathView = (RecyclerView) layout.findViewById(R.id.folderPathView);
					EditText folderName = (EditText) layout.findViewById(R.id.folder_name);
					folderName.setText(defaultName);
					// The cursor is placed after the default name, and the keyboard is asked to
					// show as soon as the dialog appears.
					folderName.setSelection(folderName.getText().length());
					folderPathView.setAdapter(new FolderAdapter(actions.context,
							actions.folderStore.getPathNames(folderId), actions.folderStore.getPathIds(folderId)));
					AlertDialog dialog = new AlertDialog.Builder(actions.context)
							.setView(layout)
							.setTitle(actions.context.getText(R.string.folder_add_title))
							.setPositiveButton("OK", new SelectionActions.AddFolderOnClickListener(actions, folderName, folderId))
							.setNegativeButton("CANCEL", null)
							.create();
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
					dialog.show();
				}
				AnalyticsHelper.sendActivityEvent(this, EventCategory.Menu, EventAction.MenuAddFolder);
				consumed = true;
				break;
			// Cycles List to Gallery to Grid to List. viewType is read once, so only one branch
			// matches even though the checks are not chained with else.
			case R.id.menuSwitchView:
				SharedPreferences.Editor editor = prefs.edit();
				String viewType = prefs.getString("APP_CONF_VIEWTYPE", "GridView");
				if (viewType.equals("ListView")) {
					editor.putString("APP_CONF_VIEWTYPE", "GalleryView");
				}
				if (viewType.equals("GalleryView")) {
					editor.putString("APP_CONF_VIEWTYPE", "GridView");
				}
				if (viewType.equals("GridView")) {
					editor.putString("APP_CONF_VIEWTYPE", "ListView");
				}
				editor.commit();
				// Restarts on tab 1 (all items) so the new layout is built by onCreate.
				Intent intent = new Intent(this, WebMemoActivity.class);
				intent.putExtra("jp.vellevio.webmemo.intent.extra.EXTRA_REQ_TAB_POS", 1);
				startActivity(intent);
				finish();
				AnalyticsHelper.sendActivityEvent(this, EventCategory.Menu, EventAction.MenuSwitchView);
				consumed = true;
				break;
			default:
				break;
		}
		return consumed;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Applies the transition chosen by the static flags before the activity returns to the
	 * foreground.
	 */
	@Override
	public void onRestart() {
		if (WebMemoActivity.pendingSlideLeft) {
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
		if (WebMemoActivity.pendingSlideRight) {
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
		if (WebMemoActivity.pendingSlideDown) {
			overridePendingTransition(R.anim.no_change, R.anim.slide_down);
		}
		super.onRestart();
	}

	/**
	 * Clearing the flags here keeps a later restart from replaying an old animation.
	 */
	@Override
	public void onResume() {
		super.onResume();
		WebMemoActivity.pendingSlideLeft = false;
		WebMemoActivity.pendingSlideRight = false;
		WebMemoActivity.pendingSlideDown = false;

		// Google plus button
		plusOneButton = (PlusOneButton) navigationView.getHeaderView(0).findViewById(R.id.plusOneButton);
		String plusOneUrl = getString(R.string.google_plus_one_url);
		// Throws IllegalStateException when the button's context is not an Activity. Otherwise it
		// sets the button's a and b_3 fields and calls a(Context) on each resume.
		Preconditions.checkState(plusOneButton.getContext() instanceof Activity,
				"To use this method, the PlusOneButton must be placed in an Activity. Use initialize(String, OnPlusOneClickListener).");
		plusOneButton.a = plusOneUrl;
		plusOneButton.b_3 = 0;
		plusOneButton.a(plusOneButton.getContext());
	}

	/**
	 * Pages come from the fragments array built in onCreate; its length of two fixes the tab
	 * count, and a position past 1 would throw.
	 */
	public final class TabPagerAdapter extends FragmentPagerAdapter {
		private String tabTitles[] = {getString(R.string.tab_folders), getString(R.string.tab_all_items)};

		public TabPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return fragments.length;
		}

		/**
		 * FragmentPagerAdapter calls this only when no fragment with the page's tag exists yet, so
		 * fragments restored by the manager are used instead of the array entries.
		 */
		@Override
		public Fragment getItem(int position) {
			return fragments[position];
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return tabTitles[position];
		}
	}
}
