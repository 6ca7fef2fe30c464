/*
 * Shows memos in a RecyclerView whose item layouts, grid spans and page size are chosen by the
 * viewType argument. newInstance packs the options into the fragment arguments. onCreate reads
 * them and builds the MemoListAdapter, a PreLoadingGridLayoutManager with a ColumnSpanLookup, and
 * a MemoLoader. onViewCreated wires the recycler, listeners, help link and add button, registers
 * adapterObserver and starts a LoadMemosTask sized by pageSize. The adapter lives from onCreate
 * on, while onDestroyView unregisters the observer and closes the adapter's cursors, so each new
 * view registers a fresh observer. toggleSelection keeps the adapter's selection and the action
 * mode title in step.
 */
package jp.vellevio.webmemo.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.m_2;
import androidx.recyclerview.widget.y0_2;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

import jp.vellevio.webmemo.R;
import jp.vellevio.webmemo.widget.PreLoadingGridLayoutManager;

import util.DisplayUtils;

import fragments.BaseFragment;
import fragments.HostActivity;

import callbacks.ColumnSpanLookup;
import callbacks.ItemTouchHandler;
import callbacks.LoaderCallback;

import span.HelpLinkSpan;

import tasks.MemoLoader;

import adapters.LoadMemosTask;
import adapters.MemoListAdapter;

public class MainFragment extends BaseFragment implements View.OnClickListener {
    public RecyclerView recyclerView;
    public MemoListAdapter adapter;
    public PreLoadingGridLayoutManager layoutManager;
    public LinearLayout progressView;
    public LinearLayout emptyView;
    public FloatingActionButton addNewButton;
    public ActionMode actionMode;
    /**
     * onCreate matches only "ListView", "GalleryView" and "IconView"; any other string gets the
     * grid layouts.
     */
    public String viewType;
    public String searchKeyword;
    /**
     * Set per view type in onCreate: 40 for list and grid, 30 for gallery, 60 for icons. It is
     * handed to LoadMemosTask.
     */
    public int pageSize;
    public boolean showSearch;
    public boolean showHeader;
    public boolean showFolders;
    public boolean showFiles;
    public boolean showFooter;

    public MemoLoader loader;
    public y0_2 adapterObserver;

    /**
     * Flips one position. A present key is deleted rather than set to false, so selectedItems
     * holds only selected positions and its size is the count. Example: with {3, 5} selected,
     * toggling 5 leaves {3} and the title shows a count of 1. Toggling 3 then leaves size 0, and
     * the action mode is finished. actionMode must already be set when this runs.
     */
    public static void toggleSelection(MainFragment f, int position) {
        String.format("toggleSelection position [%d]", position);

        MemoListAdapter adapter = f.adapter;
        SparseBooleanArray selectedItems = adapter.selectedItems;
        if (selectedItems.get(position, false)) {
            selectedItems.delete(position);
        } else {
            selectedItems.put(position, true);
        }
        adapter.s.a();

        int cnt = f.adapter.selectedItems.size();
        if (cnt == 0) {
            f.actionMode.finish();
        } else {
            String countTxt = f.getHostActivity()
                .getString(R.string.item_selected, cnt);
            f.actionMode.setTitle(countTxt);
        }
    }

    /**
     * showHeader is always stored as false and showFiles as true; the other options come from the
     * caller.
     */
    public static MainFragment newInstance(String viewType, int tabId, String tabName, boolean showSearch, boolean showFolders, boolean showFooter, String searchKeyword) {
        MainFragment f = new MainFragment();

        Bundle args = new Bundle();
        args.putInt("tabPosition", tabId);
        args.putString("tabName", tabName);
        args.putString("viewType", viewType);
        args.putBoolean("showSearch", showSearch);
        args.putBoolean("showHeader", false);
        args.putBoolean("showFolders", showFolders);
        args.putBoolean("showFiles", true);
        args.putBoolean("showFooter", showFooter);
        args.putString("searchKeyword", searchKeyword);

        f.setArguments(args);
        return f;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        arguments.getInt("tabPosition");
        arguments.getString("tabName");
        this.viewType = arguments.getString("viewType");
        this.showSearch = arguments.getBoolean("showSearch");
        this.showHeader = arguments.getBoolean("showHeader");
        this.showFolders = arguments.getBoolean("showFolders");
        this.showFiles = arguments.getBoolean("showFiles");
        this.showFooter = arguments.getBoolean("showFooter");
        this.searchKeyword = arguments.getString("searchKeyword");

        if (this.viewType.equals("ListView")) {
            adapter = new MemoListAdapter(getHostActivity(),
                R.layout.list_item_header, R.layout.list_item_folder, R.layout.list_item, R.layout.list_item_footer,
                showSearch, showHeader, showFolders, showFiles, showFooter, searchKeyword
            );

            // Three columns on wide screens, otherwise two. The view types also differ in the
            // third ColumnSpanLookup argument: 2 for list, 3 for gallery, 1 for icon, 0 for grid.
            int columnCount = DisplayUtils.isWideScreen(getContext()) ? 3 : 2;
            getHostActivity();
            layoutManager = new PreLoadingGridLayoutManager(columnCount);
            layoutManager.I = new ColumnSpanLookup(this, columnCount, 2);

            pageSize = 40;
        } else if (this.viewType.equals("GalleryView")) {
            adapter = new MemoListAdapter(getHostActivity(),
                R.layout.gallery_item_header, R.layout.gallery_item_folder, R.layout.gallery_item, R.layout.gallery_item_footer,
                showSearch, showHeader, showFolders, showFiles, showFooter, searchKeyword
            );

            int columnCount = DisplayUtils.isWideScreen(getContext()) ? 3 : 2;
            getHostActivity();
            layoutManager = new PreLoadingGridLayoutManager(columnCount);
            layoutManager.I = new ColumnSpanLookup(this, columnCount, 3);

            pageSize = 30;
        } else if (this.viewType.equals("IconView")) {
            adapter = new MemoListAdapter(getHostActivity(),
                R.layout.grid_icon_item_header, R.layout.grid_icon_item_folder, R.layout.grid_icon_item, R.layout.grid_icon_item_footer,
                showSearch, showHeader, showFolders, showFiles, showFooter, searchKeyword
            );

            int columnCount = DisplayUtils.getIconColumnCount(getContext());
            getHostActivity();
            // The icon grid has twice as many spans as icon columns, while the lookup gets the
            // plain count. With 4 columns the manager has 8 spans.
            layoutManager = new PreLoadingGridLayoutManager(columnCount * 2);
            layoutManager.I = new ColumnSpanLookup(this, columnCount, 1);

            pageSize = 60;
        } else {
            adapter = new MemoListAdapter(getHostActivity(),
                R.layout.grid_item_header, R.layout.grid_item_folder, R.layout.grid_item, R.layout.grid_item_footer,
                showSearch, showHeader, showFolders, showFiles, showFooter, searchKeyword
            );
            int columnCount = DisplayUtils.getGridColumnCount(getContext());
            getHostActivity();
            layoutManager = new PreLoadingGridLayoutManager(columnCount);
            layoutManager.I = new ColumnSpanLookup(this, columnCount, 0);

            pageSize = 40;
        }

        // Created after the adapter, with a LoaderCallback bound to this fragment.
        loader = new MemoLoader(getHostActivity(), new LoaderCallback(this));
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.main_fragment, container, false);
    }

    @Override
    public final void onDestroyView() {
        // The adapter is created in onCreate and outlives the view, so its cursors and the
        // observer of this view are released here. Each cursor is nulled so a later destroy does
        // not close it twice.
        MemoListAdapter adapter = this.adapter;
        adapter.s.unregisterObserver(this.adapterObserver);
        Cursor folderCursor = adapter.folderCursor;
        if (folderCursor != null) {
            folderCursor.close();
            adapter.folderCursor = null;
        }
        Cursor fileCursor = adapter.fileCursor;
        if (fileCursor != null) {
            fileCursor.close();
            adapter.fileCursor = null;
        }
        super.onDestroyView();
    }

    /**
     * The start, resume, pause and stop overrides only set called and do no other work.
     */
    @Override
    public final void onStart() {
        called = true;
    }

    @Override
    public final void onResume() {
        called = true;
    }

    @Override
    public final void onPause() {
        called = true;
    }

    @Override
    public final void onStop() {
        called = true;
    }

    @Override
    public final void onViewCreated(View view) {
        this.recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        this.recyclerView.setHasFixedSize(true);
        // Keeps up to 20 off-screen item views, so scrolling back can reuse them without
        // rebinding.
        this.recyclerView.setItemViewCacheSize(20);
        this.recyclerView.setDrawingCacheEnabled(true);
        this.recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // the listener list is created on first use
        m_2 scrollListener = new m_2(this);
        if (this.recyclerView.v0 == null) {
            this.recyclerView.v0 = new ArrayList<>();
        }
        this.recyclerView.v0.add(scrollListener);

        // Adds an ItemTouchHandler tied to this fragment to the recycler's F list, next to the
        // scroll listener added above.
        this.recyclerView.F.add(new ItemTouchHandler(this));

        this.progressView = (LinearLayout) view.findViewById(R.id.progress);

        this.emptyView = (LinearLayout) view.findViewById(R.id.emptyView);

        TextView helpLink = (TextView)view.findViewById(R.id.helpLink);
        HostActivity activity = getHostActivity();
        CharSequence text = helpLink.getText();
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(text);
        // The span runs from 0 to the text length, so the entire help text is one link.
        // LinkMovementMethod is what lets the TextView pass taps to the span.
        ssb.setSpan(new HelpLinkSpan(activity), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        helpLink.setText(ssb);
        helpLink.setMovementMethod(LinkMovementMethod.getInstance());

        // Looked up in the host activity's view hierarchy rather than this fragment's view.
        this.addNewButton = (FloatingActionButton) getHostActivity().findViewById(R.id.buttonAddNew);
        this.addNewButton.setOnClickListener(this);

        // Registered before the load starts, so adapter notifications from the load already reach
        // it. onDestroyView unregisters this same instance.
        this.adapterObserver = new y0_2(1, this);
        this.adapter.s.registerObserver(this.adapterObserver);

        getHostActivity();
        // The task gets the recycler, adapter, page size and both status views. Each newly created
        // view starts its own load.
        new LoadMemosTask(this.recyclerView, this.adapter, this.pageSize, progressView, emptyView)
            .execute("doInBackground!");
    }

    @Override
    public final void onClick(View view) {
        if (view.getId() == this.addNewButton.getId()) {
            HostActivity activity = getHostActivity();
            Intent intent = new Intent(activity, WebsiteActivity.class);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

            // Set after WebsiteActivity is launched. It is a static flag on WebMemoActivity, so it
            // stays set after this fragment is gone.
            WebMemoActivity.needsRefresh = true;
        }
    }
}
