/*
 * Lists websites by category through WebsiteListAdapter, which receives this activity as its
 * context; the screen itself only sets up the toolbar and the list.
 */
package jp.vellevio.webmemo.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import jp.vellevio.webmemo.R;
import jp.vellevio.webmemo.widget.WebsiteListAdapter;

/**
 * カテゴリ別のサイト一覧. サイトを選ぶと保存画面で開く.
 */
public class WebsiteActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.website);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.drawer_website);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // Item content and taps are handled by the adapter, not by this activity.
        recyclerView.setAdapter(new WebsiteListAdapter(this));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen and returns to the caller.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
