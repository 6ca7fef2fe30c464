/*
 * Shows search results in a MainFragment and records the query for recent search suggestions.
 * onCreate sets up the toolbar and takes the query from an ACTION_SEARCH intent. It then picks the
 * view type from preferences.c() and places the fragment with search, folders and footer turned
 * off and the query as its keyword. refreshReceiver is registered for the refresh broadcast in
 * onCreate and unregistered in onDestroy, so the two calls must stay paired. The home button
 * finishes the activity.
 */
package jp.vellevio.webmemo.activity;

import android.app.SearchManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.b_2;

import compat.CompatActivity;
import compat.RefreshReceiver;

import com.google.android.gms.internal.ads.qu;

import fragments.FragmentOperation;

import jp.vellevio.webmemo.R;
import jp.vellevio.webmemo.provider.GamenMemoSearchRecentSuggestionsProvider;

import broadcast.LocalBroadcaster;

public class SearchResultsActivity extends CompatActivity {
    public final RefreshReceiver refreshReceiver = new RefreshReceiver(9, this);
    public static final int defaultVal;
    public MainFragment fragment;

    public qu preferences;
    public LocalBroadcaster broadcastManager;
    /**
     * Stays null when the intent is not ACTION_SEARCH, and the fragment then gets a null keyword.
     */
    public String query;
    public Toolbar toolbar;

    static {
        defaultVal = 0;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.search_results);

        this.toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        this.preferences = new qu(this);
        this.broadcastManager = LocalBroadcaster.getInstance(this);

        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().showHomeIcon();
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().showTitle();
        this.toolbar.setTitleTextColor(0xFFFFFFFF);

        // Get the intent, verify the action and get the query
        Intent intent = this.getIntent();
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            this.query = intent.getStringExtra(SearchManager.QUERY);
            this.setTitle(String.format(getString(R.string.search_result), this.query));

            int mode = GamenMemoSearchRecentSuggestionsProvider.MODE;
            // Saves the query under the provider's authority with mode 1; the null passed to
            // saveRecentQuery means no second display line.
            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
                "jp.vellevio.webmemo.provider.GamenMemoSearchRecentSuggestionsProvider",
                1);
            suggestions.saveRecentQuery(query, null);
        }

        // The four branches differ only in the view type string, and any unknown value gives
        // "GridView". Each passes -1 as the tab id.
        String viewType = this.preferences.c();
        if (viewType.equals("ListView")) {
            this.fragment = MainFragment.newInstance("ListView", -1, "SearchResults", false, false, false, query);
        } else if(viewType.equals("GalleryView")) {
            this.fragment = MainFragment.newInstance("GalleryView", -1, "SearchResults", false, false, false, query);
        } else if(viewType.equals("IconView")) {
            this.fragment = MainFragment.newInstance("IconView", -1, "SearchResults", false, false, false, query);
        } else {
            this.fragment = MainFragment.newInstance("GridView", -1, "SearchResults", false, false, false, query);
        }

        b_2 fm = this.getSupportFragmentManager();
        FragmentOperation ft = new FragmentOperation(fm);
        ft.replace(R.id.fragment_container, fragment, null);
        ft.commit(false);

        IntentFilter filter = new IntentFilter("jp.example.webmemo.APP_REFRESH");
        // Must stay paired with the unregisterReceiver call in onDestroy.
        broadcastManager.registerReceiver(refreshReceiver, filter);
    }

    @Override
    public final void onDestroy() {
        broadcastManager.unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home is shown as up by setDisplayHomeAsUpEnabled, and tapping it just finishes.
            // Other items return false, so they are left unconsumed.
            case android.R.id.home:
                finish();
                return true;
            default:
                return false;
        }
    }
}
