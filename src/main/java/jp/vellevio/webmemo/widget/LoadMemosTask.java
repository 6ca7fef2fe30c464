/*
 * Loads the memo list screen off the UI thread and fills a MemoListAdapter with everything it
 * needs. onPreExecute shows the loading view. doInBackground picks the current folder, opens the
 * folder and memo cursors, sets counts and page limits, builds helper objects and sends analytics
 * counts. onPostExecute then swaps the loading view for the list or the empty view and attaches
 * the adapter to the RecyclerView. The adapter is the shared state: each result is written into
 * its fields rather than returned.
 */
package jp.vellevio.webmemo.widget;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.google.common.base.Strings;

import jp.vellevio.webmemo.analytics.AnalyticsEvents.EventAction;
import jp.vellevio.webmemo.analytics.AnalyticsEvents.EventCategory;
import jp.vellevio.webmemo.analytics.AnalyticsHelper;
import jp.vellevio.webmemo.folders.ContentMemoStore;
import jp.vellevio.webmemo.folders.ProviderFolderStore;
import jp.vellevio.webmemo.backup.MemoContract.SaveFormat;
import jp.vellevio.webmemo.backup.MemoContract.SortOrder;
import jp.vellevio.webmemo.util.WebMemoUtils;

public final class LoadMemosTask extends AsyncTask {
    private Context context;
    private RecyclerView recyclerView;
    private MemoListAdapter adapter;
    /**
     * -1 means no start folder was given, so doInBackground falls back to the root folder.
     */
    private int startFolderId;
    /**
     * Number of memo rows shown at first; e.g. 20 with 53 matching memos gives memoCount 20 and
     * memoTotal 53.
     */
    private int pageSize;

    private LinearLayout loadingView;
    private LinearLayout emptyView;

    public LoadMemosTask(Context context, RecyclerView recyclerView, MemoListAdapter adapter, int pageSize, LinearLayout loadingView, LinearLayout emptyView) {
        this.context = context;
        this.recyclerView = recyclerView;
        this.adapter = adapter;
        this.pageSize = pageSize;
        this.startFolderId = -1;

        this.loadingView = loadingView;
        this.emptyView = emptyView;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // Sort settings are read first because the memo queries below use them.
        adapter.sortColumn = WebMemoUtils.getSortField(adapter.context);
        adapter.sortDirection = WebMemoUtils.getSortOrder(adapter.context);

        adapter.folderDb = new ProviderFolderStore(adapter.context);
        // The root id is fetched on every run, though it is used only when startFolderId is -1.
        int rootFolderId = adapter.folderDb.getRootFolderId();
        if (startFolderId != -1) {
            adapter.currentFolderId = startFolderId;
        } else {
            adapter.currentFolderId = rootFolderId;
        }

        // Child folders are always listed by name ascending, whatever the memo sort setting;
        // folderCount and folderTotal both get the full row count.
        adapter.folderCursor = adapter.folderDb.queryChildren(adapter.currentFolderId, "name", SortOrder.ASC);
        if (adapter.folderCursor != null) {
            adapter.folderCount = adapter.folderCursor.getCount();
            adapter.folderTotal = adapter.folderCursor.getCount();
        } else {
            adapter.folderCount = 0;
            adapter.folderTotal = 0;
        }

        adapter.memoDb = new ContentMemoStore(adapter.context);
        // A search query takes precedence; with no query, showFolderPath limits memos to the
        // current folder, otherwise all memos are listed in the chosen sort.
        if (!Strings.isNullOrEmpty(adapter.searchQuery)) {
            adapter.memoCursor = adapter.memoDb.queryFiltered(adapter.searchQuery, adapter.sortColumn, adapter.sortDirection, true);
        } else if (adapter.showFolderPath) {
            adapter.memoCursor = adapter.memoDb.queryFolderSorted(adapter.currentFolderId, adapter.sortColumn, adapter.sortDirection);
        } else {
            adapter.memoCursor = adapter.memoDb.queryBySort(adapter.sortColumn, adapter.sortDirection);
        }

        if (adapter.memoCursor != null) {
            // A null cursor leaves zero counts but still records pageSize as the limit.
            adapter.memoCount = Math.min(pageSize, adapter.memoCursor.getCount());
            adapter.memoTotal = adapter.memoCursor.getCount();
            adapter.memoLimit = pageSize;
        } else {
            adapter.memoCount = 0;
            adapter.memoTotal = 0;
            adapter.memoLimit = pageSize;
        }

        // Built only after both stores exist, since both objects are given the stores.
        adapter.selectionActions = new SelectionActions(adapter.context, adapter, adapter.memoDb, adapter.folderDb);
        adapter.folderPathAdapter = new FolderAdapter(adapter.context, adapter.folderDb.getPathNames(adapter.currentFolderId),
                adapter.folderDb.getPathIds(adapter.currentFolderId));
        // The path adapter reports to the list adapter.
        adapter.folderPathAdapter.listener = adapter;

        adapter.totalMemoCount = adapter.memoDb.countAll();
        adapter.totalFolderCount = adapter.folderDb.getTotal();

        // search results are shown in full
        if (!Strings.isNullOrEmpty(adapter.searchQuery) && adapter.memoCursor != null) {
            // Overrides the paging above: e.g. 53 hits set memoCount, memoTotal, memoLimit and
            // totalMemoCount all to 53 instead of 20 of 53.
            adapter.memoCount = adapter.memoCursor.getCount();
            adapter.memoTotal = adapter.memoCursor.getCount();
            adapter.memoLimit = adapter.memoCursor.getCount();
            adapter.totalMemoCount = adapter.memoCursor.getCount();
        }

        // Called only after every count, including the search override, is final.
        adapter.buildItemTypes();

        int webarchiveCount = adapter.memoDb.countBySaveFormat(SaveFormat.WEBARCHIVE);
        int htmlCount = adapter.memoDb.countBySaveFormat(SaveFormat.HTML);
        int imageCount = adapter.memoDb.countBySaveFormat(SaveFormat.IMAGE);

        // The three format counts go into the label, while memoTotal is the event value.
        AnalyticsHelper.sendContextEventWithValue(adapter.context, EventCategory.GamenMemo,
                EventAction.GamenMemoCount,
                String.format("web[%d] htm[%d] img[%d]", webarchiveCount, htmlCount, imageCount),
                adapter.memoTotal);

        AnalyticsHelper.sendContextEventWithValue(adapter.context, EventCategory.Folder,
                EventAction.FolderCount, Integer.toString(adapter.totalFolderCount), adapter.totalFolderCount);

        if (!Strings.isNullOrEmpty(adapter.searchQuery)) {
            // The label pairs the query and shown hit count with the sum of the three format
            // counts.
            AnalyticsHelper.sendContextEventWithValue(adapter.context, EventCategory.Search,
                    EventAction.SearchCount,
                    String.format("[%s] [%d/%d]", adapter.searchQuery, adapter.memoCount, webarchiveCount + htmlCount + imageCount),
                    0L);
        }

        // The result is ignored by onPostExecute.
        return true;
    }

    @Override
    protected void onPreExecute() {
        // The loading view is shown and the empty view hidden until onPostExecute runs.
        loadingView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onPostExecute(Object o) {
        // The loading view is hidden in both branches; only an empty adapter reveals the empty
        // view.
        if (adapter.isEmpty()) {
            loadingView.setVisibility(View.INVISIBLE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            loadingView.setVisibility(View.INVISIBLE);
            emptyView.setVisibility(View.INVISIBLE);
        }

        // Attached last, on the UI thread, after doInBackground has filled the adapter's fields.
        recyclerView.setAdapter(adapter);
    }
}
