/*
 * Builds one RecyclerView list from a folder cursor and a memo cursor, with up to seven row kinds:
 * search bar, top ad, folder path, folder cards, a file section header, memo cards and a bottom ad
 * with a "more" button. reload reads the saved sort preferences and reopens both cursors for
 * currentFolderId or the search query. It then sets the visible counts and rebuilds itemTypes,
 * which getItemViewType maps positions onto. onCreateViewHolder builds a holder for each type
 * number, and onBindViewHolder fills it, subtracting getFolderOffset or getMemoOffset from the
 * position to reach a cursor row. folderDb, memoDb and selectionActions are read without being
 * created here, so they must be assigned before reload or binding.
 */
package jp.vellevio.webmemo.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.google.common.base.Strings;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.vellevio.webmemo.R;
import jp.vellevio.webmemo.activity.MoveActivity;
import jp.vellevio.webmemo.analytics.AnalyticsEvents;
import jp.vellevio.webmemo.analytics.AnalyticsHelper;
import jp.vellevio.webmemo.backup.FolderRepository;
import jp.vellevio.webmemo.backup.MemoRepository;
import jp.vellevio.webmemo.backup.MemoContract.SaveFormat;
import jp.vellevio.webmemo.backup.MemoContract.SortOrder;
import jp.vellevio.webmemo.folders.ContentMemoStore;
import jp.vellevio.webmemo.navigation.Navigator;
import jp.vellevio.webmemo.util.WebMemoUtils;

/**
 * Implements FolderAdapter.OnFolderClickListener so that the breadcrumb adapter built in reload
 * can call back into openFolder when a path segment is tapped.
 */
public final class MemoListAdapter extends RecyclerView.Adapter implements FolderAdapter.OnFolderClickListener {

    //=============================================================================================
    // Member Variables
    //=============================================================================================

    // Held data
    Context context;
    /**
     * Must be assigned before a file section row is bound, because binding reads selectionActions.context to
     * restore the checked sort option. The sort, rename, delete and move-up/down actions also go
     * through it.
     */
    public SelectionActions selectionActions;
    /**
     * reload uses it to query the current folder's children, build the breadcrumb names and ids,
     * and read the folder total used by isEmpty, so it must be set before the first reload.
     */
    public FolderRepository folderDb;
    /**
     * reload queries it in one of three modes (search, current folder, all memos) and for
     * countAll; a memo card click calls updateVisit on it.
     */
    MemoRepository memoDb;
    private SharedPreferences prefs;

    // Configuration
    String sortColumn = "sort_order";
    /**
     * sortColumn and sortDirection start as manual order, descending, but are overwritten from
     * saved preferences at the top of every reload. MemoHolder reads sortColumn when it is
     * constructed.
     */
    SortOrder sortDirection = SortOrder.DESC;
    /**
     * The folder whose child folders, memos and breadcrumb path are shown; openFolder changes it
     * and then runs a full reload. As an int field it starts at 0.
     */
    public int currentFolderId;
    /**
     * Set once in the constructor; a non-empty value switches reload to the filtered query, lifts
     * the row limit, hides the sort menu and hides move up/down on memo cards.
     */
    String searchQuery;

    /**
     * Folder rows placed in the list. reload sets it equal to folderTotal, so every child folder
     * of the current folder gets a row.
     */
    int folderCount;
    /**
     * Number of child folders in folderCursor; the file section header compares it with memoTotal
     * to choose its title.
     */
    int folderTotal;
    /**
     * Memo rows placed in the list, never more than memoTotal after a reload. reload(true) takes
     * memoLimit, reload(false) keeps the previous value, and the More button raises it to
     * memoTotal.
     */
    int memoCount;
    /**
     * Row count of memoCursor; the bottom ad row uses it to decide whether to show the banner (10
     * or more) and the More button (more rows than memoCount).
     */
    int memoTotal;
    /**
     * All memos from memoDb.countAll, or the number of matches while searching; isEmpty reads it
     * to decide whether the list has any rows at all.
     */
    int totalMemoCount;
    /**
     * Value of folderDb.getTotal, read by isEmpty when folders are shown; a total of 1 or less
     * counts as no folders.
     */
    int totalFolderCount;
    /**
     * Cap applied to memoCount by reload(true); reload sets it to the match count while a search
     * query is set.
     */
    int memoLimit;
    int rowOffset;

    // Cursor
    Cursor folderCursor;
    /**
     * Both cursors belong to the adapter: closeCursors closes and nulls them before every reload
     * opens new ones. Adapter position minus the matching offset gives the cursor row.
     */
    Cursor memoCursor;

    // Adapter of the folder path view
    FolderAdapter folderPathAdapter;

    // Layout parameters
    private LayoutInflater inflater;
    /**
     * search, folder section, folder item and file section layouts are fixed in the constructor;
     * the top ad, memo and bottom ad layouts come from the caller, and memoLayoutId also picks the
     * memo card menu.
     */
    private int searchLayoutId;
    private int topAdLayoutId;
    private int folderSectionLayoutId;
    private int folderItemLayoutId;
    private int fileSectionLayoutId;
    private int memoLayoutId;
    private int bottomAdLayoutId;

    // Layout selections
    private boolean showSearch;
    /**
     * These flags decide which rows exist. buildItemTypes, getFolderOffset, getMemoOffset and
     * getItemCount test them in the same order, so a new row kind has to be added at the same
     * place in all four or positions stop matching cursor rows.
     */
    private boolean showTopAd;
    /**
     * Besides the breadcrumb row, this flag controls the folder rows, makes reload list only the
     * current folder's memos, and changes the isEmpty rule.
     */
    boolean showFolderPath;
    /**
     * Controls the file section header and all memo rows together; with it off no memo rows are
     * placed even when memoCount is positive.
     */
    private boolean showFileSection;
    private boolean showBottomAd;

    // Selected items
    public SparseBooleanArray selectedIds;

    // Image loader
    private ImageSize thumbnailSize;
    /**
     * Shared singleton fetched after WebMemoUtils.initImageLoader has configured it; thumbnailSize
     * is 150 by 120 dp converted to pixels and limits the decoded thumbnail size.
     */
    private ImageLoader imageLoader;

    // Item View Types. Used to decide what view type should be constructed in onCreateViewHolder and
    // use to decide what data to insert in onBindViewHolder.
    private List<Integer> itemTypes;

    // Ad banners.
    public AdBannerController topAd;
    /**
     * Assigned from the holder's banner each time an ad row is bound, so each field refers to the
     * most recently bound banner and stays null until that row is first bound.
     */
    public AdBannerController bottomAd;



    //=============================================================================================
    // ViewHolder
    //=============================================================================================

    public class BaseHolder extends RecyclerView.ViewHolder {
        /**
         * Common supertype that lets onBindViewHolder cast every holder once and then pick its
         * branch with instanceof.
         */
        public BaseHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holds only the SearchView; the suggestion adapter, query listener, suggestion listener and
     * close button handler are attached in onBindViewHolder.
     */
    public final class SearchHolder extends BaseHolder {

        SearchView searchView;

        public SearchHolder(View itemView) {
            super(itemView);
            searchView = (SearchView) itemView.findViewById(R.id.searchView);
        }
    }

    /**
     * Each holder gets its own AdBannerController over its AdView; the ad itself is loaded when
     * the row is bound, not when the holder is created.
     */
    public final class TopAdHolder extends BaseHolder {

        AdBannerController adBanner;
        AdView adView;

        public TopAdHolder(View itemView) {
            super(itemView);
            this.adView = (AdView) itemView.findViewById(R.id.admob);
            adBanner = new AdBannerController(context, adView);
        }

    }

    /**
     * The breadcrumb list receives folderPathAdapter on each bind, so it shows the path built by
     * the latest reload.
     */
    public final class FolderPathHolder extends BaseHolder {

        ImageView folderHomeIcon;
        RecyclerView folderPathList;

        public FolderPathHolder(View itemView) {
            super(itemView);
            folderHomeIcon = (ImageView)itemView.findViewById(R.id.folderHome);
            folderPathList = (RecyclerView) itemView.findViewById(R.id.folderPathView);
        }

    }

    public final class FileSectionHolder extends BaseHolder {

        ActionMenuView sortMenu;
        TextView sectionTitle;

        public FileSectionHolder(View itemView) {
            super(itemView);
            sectionTitle = (TextView)itemView.findViewById(R.id.textView);
            // The next line casts context to Activity to reach its menu inflater, so the adapter
            // must be built with an Activity context or creating this holder throws
            // ClassCastException; the same cast is made by FolderHolder, MemoHolder and the move
            // actions.
            sortMenu = (ActionMenuView)itemView.findViewById(R.id.menu);
            ((Activity)context).getMenuInflater().inflate(R.menu.menu_sort, sortMenu.getMenu());
        }

    }

    /**
     * The folder action menu is inflated once per holder; its click listener is replaced on every
     * bind with one that captures the bound folder's id and name.
     */
    public final class FolderHolder extends BaseHolder {

        CardView cardView;
        ActionMenuView menuView;
        TextView nameView;


        public FolderHolder(View itemView) {
            super(itemView);
            nameView = (TextView)itemView.findViewById(R.id.name);
            menuView = (ActionMenuView)itemView.findViewById(R.id.menu);
            cardView = (CardView)itemView.findViewById(R.id.card_view);
            ((Activity)context).getMenuInflater().inflate(R.menu.menu_action_folder, menuView.getMenu());
        }

    }

    /**
     * The menu resource depends on memoLayoutId, so the same adapter always inflates the same memo
     * menu for every memo card.
     */
    public final class MemoHolder extends BaseHolder {

        CardView cardView;
        ActionMenuView menuView;
        TextView titleView;
        TextView urlView;
        ImageView thumbnailView;
        ImageView faviconView;

        public MemoHolder(View itemView) {
            super(itemView);
            titleView = (TextView)itemView.findViewById(R.id.title);
            urlView = (TextView)itemView.findViewById(R.id.url);
            faviconView = (ImageView)itemView.findViewById(R.id.favicon);
            thumbnailView = (ImageView)itemView.findViewById(R.id.thumbnail);
            menuView = (ActionMenuView)itemView.findViewById(R.id.menu);
            cardView = (CardView)itemView.findViewById(R.id.card_view);
            // memoLayoutId must be grid_item, list_item or gallery_item; any other layout leaves
            // menuId at -1, and inflating resource -1 throws Resources.NotFoundException.
            int menuId = -1;
            if (memoLayoutId == R.layout.grid_item) menuId = R.menu.menu_action_grid;
            else if (memoLayoutId == R.layout.list_item) menuId = R.menu.menu_action_list;
            else if (memoLayoutId == R.layout.gallery_item) menuId = R.menu.menu_action_gallery;
            ((Activity)context).getMenuInflater().inflate(menuId, menuView.getMenu());
            // Move up and down apply only to manual order. They are disabled unless sortColumn is
            // "sort_order", the value the manual sort option saves, and hidden while
            // Strings.isNullOrEmpty(searchQuery) is false. This runs once per holder, so the state reflects
            // sortColumn and searchQuery as they were when the holder was created.
            MenuItem moveUp = menuView.getMenu().findItem(R.id.menuMoveUp);
            MenuItem moveDown = menuView.getMenu().findItem(R.id.menuMoveDown);
            if (!"sort_order".equals(sortColumn)) {
                moveUp.setEnabled(false);
                moveDown.setEnabled(false);
            }
            if (!Strings.isNullOrEmpty(searchQuery)) {
                moveUp.setVisible(false);
                moveDown.setVisible(false);
            }
        }

    }

    /**
     * Carries the ad container, its AdView and the More button; onBindViewHolder sets the
     * visibility of the first and last from memoTotal and memoCount.
     */
    public final class BottomAdHolder extends BaseHolder {

        Button moreButton;
        LinearLayout adLayout;
        AdBannerController adBanner;
        AdView adView;

        public BottomAdHolder(View itemView) {
            super(itemView);
            adLayout = (LinearLayout)itemView.findViewById(R.id.adLayout);
            adView = (AdView) itemView.findViewById(R.id.admob);
            moreButton = (Button)itemView.findViewById(R.id.more);
            adBanner = new AdBannerController(context, adView);
        }

    }


    //=============================================================================================
    // Initialization
    //=============================================================================================

    public MemoListAdapter(Context context, int topAdLayoutId, int memoLayoutId, int bottomAdLayoutId,
                           boolean showSearch, boolean showTopAd, boolean showFolderPath,
                           boolean showFileSection, boolean showBottomAd, String searchQuery) {

        // Only stores configuration and prepares image loading; no cursor is opened and itemTypes
        // stays null until reload runs. Before then getItemCount returns 0, because totalMemoCount
        // is still 0 and isEmpty is true.
        this.context = context;
        this.inflater = LayoutInflater.from(context);

        // Layout parameters
        this.searchLayoutId = R.layout.search_bar;
        this.topAdLayoutId = topAdLayoutId;
        this.folderSectionLayoutId = R.layout.section_folder;
        this.folderItemLayoutId = R.layout.folder_item;
        this.fileSectionLayoutId = R.layout.section_file;
        this.memoLayoutId = memoLayoutId;
        this.bottomAdLayoutId = bottomAdLayoutId;

        // Layout selections
        this.showSearch = showSearch;
        this.showTopAd = showTopAd;
        this.showFolderPath = showFolderPath;
        this.showFileSection = showFileSection;
        this.showBottomAd = showBottomAd;
        this.searchQuery = searchQuery;

        this.prefs = context.getSharedPreferences("AppConf", Context.MODE_PRIVATE);

        // Selected items
        this.selectedIds = new SparseBooleanArray();

        // Image loader
        this.thumbnailSize =
                new ImageSize(WebMemoUtils.dpToPx(context, 150), WebMemoUtils.dpToPx(context, 120));
        // The loader is configured before the singleton is fetched, so the displayImage calls in
        // onBindViewHolder run against that configuration.
        WebMemoUtils.initImageLoader(context);
        this.imageLoader = ImageLoader.getInstance();

    }


    //=============================================================================================
    // Data manipulation
    //=============================================================================================

    /**
     * Reload data from database to the adapter and notify view items changes.
     * @param reloadMemoViews = resets the shown memo count to the limit and reloads memo items' views.
     */
    public final void reload(boolean reloadMemoViews) {

        // Reload configurations from user preferences
        sortColumn = WebMemoUtils.getSortField(context);
        sortDirection = WebMemoUtils.getSortOrder(context);

        // Close existing cursors (if any) and instantiate new ones using current configurations
        closeCursors();
        // closeCursors runs first so the old cursors are released before the fields are replaced.
        // Child folders are always ordered by name ascending, whatever sort the memos use.
        folderCursor = folderDb.queryChildren(
                currentFolderId, "name", SortOrder.ASC);
        if (folderCursor != null) {
            // A null cursor is treated as no folders, so no folder rows are built and the header
            // sees folderTotal 0.
            folderTotal = folderCount = folderCursor.getCount();
        } else {
            folderTotal = folderCount = 0;
        }
        // A search query takes precedence over the folder view. With the folder path shown, only
        // the current folder's memos are listed; otherwise all memos are. The same
        // Strings.isNullOrEmpty(searchQuery) test is used in MemoHolder and in the file section header, so the three
        // stay in step.
        if (!Strings.isNullOrEmpty(searchQuery)) {
            memoCursor = memoDb.queryFiltered(searchQuery, sortColumn, sortDirection, true);
        } else if (showFolderPath) {
            memoCursor = memoDb.queryFolderSorted(currentFolderId, sortColumn, sortDirection);
        } else {
            memoCursor = memoDb.queryBySort(sortColumn, sortDirection);
        }
        if (memoCursor != null) {
            // Example: memoLimit 20 and 35 rows give 20 on reload(true). After the More button
            // sets memoCount to 35, reload(false) keeps 35; if a deletion leaves 30 rows,
            // reload(false) caps it to 30.
            memoCount = Math.min(reloadMemoViews ? memoLimit : memoCount, memoCursor.getCount());
            memoTotal = memoCursor.getCount();
        } else {
            memoCount = 0;
            memoTotal = 0;
        }

        // Initialize folder path view adapter
        folderPathAdapter = new FolderAdapter(
                context, folderDb.getPathNames(currentFolderId), folderDb.getPathIds(currentFolderId));
        // Breadcrumb clicks call onFolderClick, then openFolder, which runs reload(true) again and
        // replaces this FolderAdapter with one for the new path.
        folderPathAdapter.listener = this;

        // Query for total items for control logic
        totalMemoCount = memoDb.countAll();
        // These totals cover every memo and the whole value of folderDb.getTotal, not just the
        // current folder, so isEmpty is unaffected by opening an empty folder.
        totalFolderCount = folderDb.getTotal();

        // When a search query is set, show all matching memos
        if (!Strings.isNullOrEmpty(searchQuery) && memoCursor != null) {
            // Searching shows every match: with 3 matches memoCount, memoTotal, memoLimit and
            // totalMemoCount all become 3, and with 0 matches totalMemoCount becomes 0 and isEmpty
            // can turn true.
            memoCount = memoCursor.getCount();
            memoTotal = memoCursor.getCount();
            memoLimit = memoCursor.getCount();
            totalMemoCount = memoCursor.getCount();
        }

        // Build an item type list used to decide what view holder should be created
        buildItemTypes();

        // Request to reload the views' content
        if (reloadMemoViews) {
            // A full reload redraws every row and broadcasts APP_RESET_SCROLL_POS so listeners
            // can reset the scroll position. reload(false) keeps the position. Both use
            // notifyDataSetChanged, because the row count may have changed (opening a folder).
            notifyDataSetChanged();
            // Sent through LocalBroadcastManager, so only receivers registered with that manager
            // inside this process receive it.
            Intent broadcast = new Intent("jp.vellevio.webmemo.APP_RESET_SCROLL_POS");
            LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
        } else {
            notifyDataSetChanged();
        }
    }

    /**
     * Whether there is nothing to show: no memos at all and, when folders are shown,
     * at most one folder.
     * @return True when the list is considered empty.
     */
    public final boolean isEmpty() {
        // Example: with folders shown, 0 memos and a folder total of 1 count as empty, and
        // getItemCount then returns 0, so the search bar, ads and headers disappear as well; a
        // folder total of 2 makes the list non-empty.
        return showFolderPath ? totalMemoCount == 0 && totalFolderCount <= 1 : totalMemoCount == 0;
    }

    /**
     * Get the ID of the folder shown at the given adapter position.
     * @param position The absolute position of the item.
     * @return The folder ID, or -1 if there is no folder at that position.
     */
    public final int getFolderIdAt(int position) {
        // Example: with search, top ad and folder path shown the offset is 3, so position 3 reads
        // folder row 0. Header positions become negative and moveToPosition returns false for
        // negative or past-end rows, giving -1.
        position -= getFolderOffset();
        return folderCursor != null && folderCursor.moveToPosition(position) ? folderCursor.getInt(folderCursor.getColumnIndex("_id")) : -1;
    }

    /**
     * Get the ID of the memo shown at the given adapter position.
     * @param position The absolute position of the item.
     * @return The memo ID, or -1 if there is no memo at that position.
     */
    public final int getMemoIdAt(int position) {
        // Example: with all headers shown and 2 folders the memo offset is 6, so position 6 reads
        // memo row 0 and position 5 (the file section header) maps to row -1 and returns -1.
        position -= getMemoOffset();
        return memoCursor != null && memoCursor.moveToPosition(position) ? memoCursor.getInt(memoCursor.getColumnIndex("_id")) : -1;
    }

    /**
     * Close associated cursors.
     */
    public final void closeCursors() {
        // Nulling each field after closing makes a second call do nothing and lets the null checks
        // in binding and the id lookups treat the cursor as absent.
        if (memoCursor != null) {
            memoCursor.close();
            memoCursor = null;
        }
        if (folderCursor != null) {
            folderCursor.close();
            folderCursor = null;
        }
    }

    /**
     * Creates an itemTypes list from the configuration, which will be later used to quickly
     * differentiate how views are constructed by the adapter.
     */
    public final void buildItemTypes() {
        // Type numbers are 1 search, 2 top ad, 3 folder path, 4 folder, 5 file section, 6 memo, 7
        // bottom ad, matching onCreateViewHolder. Example: all rows shown, 2 folders and 3 memos
        // give [1,2,3,4,4,5,6,6,6,7], ten entries, in display order.
        itemTypes = new ArrayList<>();
        // Setup available types
        if (showSearch)     itemTypes.add(1);
        if (showTopAd)      itemTypes.add(2);
        if (showFolderPath) itemTypes.add(3);
        if (showFolderPath) {
            for (int i = 0; i < folderCount; i++) {
                itemTypes.add(4);
            }
        }
        if (showFileSection) itemTypes.add(5);
        if (showFileSection) {
            for (int i = 0; i < memoCount; i++) {
                itemTypes.add(6);
            }
        }
        if (showBottomAd)   itemTypes.add(7);
    }

    /**
     * Number of rows placed before the first folder item.
     */
    private int getFolderOffset() {
        // Example: search and folder path shown, top ad hidden, gives 2, so the first folder card
        // sits at position 2.
        int offset = 0;
        if (showSearch)     offset++;
        if (showTopAd)      offset++;
        if (showFolderPath) offset++;
        return offset;
    }

    /**
     * Number of rows placed before the first memo item.
     */
    public final int getMemoOffset() {
        // Example: search, top ad, folder path and file section shown with 2 folders gives
        // 1+1+1+2+1 = 6, which is where the first memo card sits.
        int offset = 0;
        if (showSearch)     offset++;
        if (showTopAd)      offset++;
        if (showFolderPath) offset++;
        if (showFolderPath) offset += folderCount;
        if (showFileSection) offset++;
        return offset;
    }

    /**
     * Performs folder open when a folder item is clicked from 'Breadcrumbs'.
     * @param folderId Folder ID to open.
     */
    @Override
    public final void onFolderClick(int folderId) {
        openFolder(folderId);
    }

    /**
     * Refresh current folder view with specified folder ID.
     * @param folderId The new folder ID.
     */
    public final void openFolder(int folderId) {
        // Uses reload(true), so the row limit resets, every row is redrawn and the scroll reset
        // broadcast is sent.
        currentFolderId = folderId;
        reload(true);
    }

    /**
     * Return a list of selected ids.
     * @return List of selected item IDs.
     */
    public final List<Integer> getSelectedIds() {
        // Collects the keys of selectedIds in the array's ascending key order; the stored boolean
        // values are not read. Binding looks keys up by adapter position when setting the
        // highlight.
        List<Integer> selection = new ArrayList<>();
        for (int i = 0; i < selectedIds.size(); i++) {
            int key = selectedIds.keyAt(i);
            selection.add(key);
        }
        return selection;
    }


    //=============================================================================================
    // Adapter boilerplate implementation
    //=============================================================================================

    @Override
    public final int getItemCount() {
        // Outside the empty case this adds up the same rows buildItemTypes places: in the ten-row
        // example 2 folders, 3 memos, path, section, search, top ad and bottom ad give 10. When
        // isEmpty is true it returns 0 whatever the flags say.
        int itemCount = 0;
        if (!isEmpty()) {
            if (this.showFolderPath) itemCount += folderCount;
            if (this.showFileSection) itemCount += memoCount;
            if (this.showFolderPath) itemCount++;
            if (this.showFileSection) itemCount++;
            if (this.showSearch) itemCount++;
            if (this.showTopAd) itemCount++;
            if (this.showBottomAd) itemCount++;
        }
        return itemCount;
    }

    @Override
    public final int getItemViewType(int position) {
        // Returns -1 before the first reload (itemTypes is null) or for a position past the list;
        // onCreateViewHolder has no holder for -1 and returns null.
        if (itemTypes != null && position < itemTypes.size()) {
            return itemTypes.get(position);
        } else {
            return -1;
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each type number from buildItemTypes is inflated with its layout into the matching
        // holder; an unknown type yields null.
        return viewType == 1 ? new SearchHolder(inflater.inflate(searchLayoutId, parent, false)) :
                viewType == 2 ? new TopAdHolder(inflater.inflate(topAdLayoutId, parent, false)) :
                        viewType == 3 ? new FolderPathHolder(inflater.inflate(folderSectionLayoutId, parent, false)) :
                                viewType == 4 ? new FolderHolder(inflater.inflate(folderItemLayoutId, parent, false)) :
                                        viewType == 5 ? new FileSectionHolder(inflater.inflate(fileSectionLayoutId, parent, false)) :
                                                viewType == 6 ? new MemoHolder(inflater.inflate(memoLayoutId, parent, false)) :
                                                        viewType == 7 ? new BottomAdHolder(inflater.inflate(bottomAdLayoutId, parent, false)) : null;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public final void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        // Every holder onCreateViewHolder builds extends BaseHolder, so this cast holds for each
        // type it produces.
        final BaseHolder holder = (BaseHolder)viewHolder;

        if (holder instanceof SearchHolder) {

            // Custom search view suggestion handling
            final SearchHolder searchHolder = (SearchHolder)holder;
            // A new suggestion adapter and new listeners are attached on every bind, replacing
            // those from an earlier bind of the same holder.
            final SearchSuggestionAdapter suggestionAdapter = new SearchSuggestionAdapter(context,
                    new String[] {"text"}, new int[] {R.id.text});
            searchHolder.searchView.setSuggestionsAdapter(suggestionAdapter);
            searchHolder.searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            searchHolder.searchView.setIconifiedByDefault(false);
            searchHolder.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Submitting opens a web search for the typed text, then empties the field,
                    // keeps it expanded and drops focus; returning true tells SearchView the
                    // submit was handled.
                    String url = WebMemoUtils.getGoogleSearchUrl(context, query);
                    Navigator.openUrl(context, url);
                    searchHolder.searchView.setQuery("", false);
                    searchHolder.searchView.setIconified(false);
                    searchHolder.searchView.clearFocus();
                    AnalyticsHelper.sendContextEvent(
                            context, AnalyticsEvents.EventCategory.Search, AnalyticsEvents.EventAction.SearchInGoogle);
                    return true;
                }
                @Override
                public boolean onQueryTextChange(String request) {
                    // Each text change starts a new SuggestionTask for the current text and hands
                    // it the same suggestionAdapter that onSuggestionClick later reads its cursor
                    // from.
                    SuggestionTask task = new SuggestionTask(context, suggestionAdapter);
                    task.execute(new String[] {request});
                    return true;
                }
            });

            // Opens the clicked suggestion, either as a web search or as a saved memo
            searchHolder.searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
                @Override
                public boolean onSuggestionSelect(int position) {
                    // Returning true stops SearchView from rewriting the query text when a
                    // suggestion is only highlighted.
                    return true;
                }
                @Override
                public boolean onSuggestionClick(int position) {

                    Cursor c;

                    // id, type and text come from the same cursor row. If the position cannot be
                    // reached, id is -1 and type and text are empty, so neither branch below runs
                    // and only the field reset happens.
                    c = suggestionAdapter.getCursor();
                    int id = c.moveToPosition(position)
                            ? c.getInt(c.getColumnIndex(android.provider.BaseColumns._ID))
                            : -1;

                    c = suggestionAdapter.getCursor();
                    String type = c.moveToPosition(position)
                            ? c.getString(c.getColumnIndex("type"))
                            : "";

                    c = suggestionAdapter.getCursor();
                    String text = c.moveToPosition(position)
                            ? c.getString(c.getColumnIndex("text"))
                            : "";

                    // A "search" suggestion runs a web search for its text; a "gamenmemo"
                    // suggestion opens the memo with the row's id.
                    if (type.equals("search")) {
                        String url = WebMemoUtils.getGoogleSearchUrl(context, text);
                        Navigator.openUrl(context, url);
                        AnalyticsHelper.sendContextEvent(
                                context, AnalyticsEvents.EventCategory.Search, AnalyticsEvents.EventAction.SearchInGoogle);
                    }

                    if (type.equals("gamenmemo")) {
                        Context context = MemoListAdapter.this.context;
                        ContentMemoStore memoStore = new ContentMemoStore(context);
                        // The memo is opened in the viewer matching its stored type; a missing row
                        // or an unlisted type opens nothing, the cursor is closed in either case,
                        // and the analytics event is sent regardless.
                        Cursor memo = memoStore.queryById(id);
                        if (memo != null) {
                            if (memo.moveToFirst()) {
                                String memoType = memo.getString(memo.getColumnIndex("type"));
                                switch (memoType) {
                                    case "HTML": Navigator.openMemoDisplay(context, id, SaveFormat.HTML);
                                        break;
                                    case "IMAGE": Navigator.openMemoDisplay(context, id, SaveFormat.IMAGE);
                                        break;
                                    case "WEBARCHIVE": Navigator.openMemoDisplay(context, id, SaveFormat.WEBARCHIVE);
                                        break;
                                }
                            }
                            memo.close();
                        }
                        AnalyticsHelper.sendContextEvent(
                                context, AnalyticsEvents.EventCategory.Search, AnalyticsEvents.EventAction.SearchInGamenMemo);
                    }

                    // Same reset as after a submit: clear the text, keep the view expanded and
                    // remove focus.
                    searchHolder.searchView.setQuery("", false);
                    searchHolder.searchView.setIconified(false);
                    searchHolder.searchView.clearFocus();

                    return true;
                }
            });

            // Close button handling
            View searchClose = searchHolder.searchView.findViewById(R.id.search_close_btn);
            // The close button handler is replaced so that it clears the text but leaves the
            // SearchView expanded and unfocused.
            searchClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchHolder.searchView.setQuery("", false);
                    searchHolder.searchView.setIconified(false);
                    searchHolder.searchView.clearFocus();
                }
            });

        } else if (holder instanceof TopAdHolder) {
            TopAdHolder topAdHolder = (TopAdHolder)holder;
            // topAd is pointed at this holder's banner and an ad is loaded on every bind of the
            // row.
            topAd = topAdHolder.adBanner;
            topAdHolder.adBanner.loadAd();
        } else if (holder instanceof BottomAdHolder) {
            final BottomAdHolder bottomAdHolder = (BottomAdHolder)holder;
            MemoListAdapter.this.bottomAd = bottomAdHolder.adBanner;
            // The banner shows only with at least 10 memos: memoTotal 9 hides the ad layout with
            // GONE and loads nothing.
            if (memoTotal >= 10) {
                bottomAdHolder.adLayout.setVisibility(View.VISIBLE);
                bottomAdHolder.adBanner.loadAd();
            }  else {
                bottomAdHolder.adLayout.setVisibility(View.GONE);
            }
            // INVISIBLE keeps the button's space when every memo is already shown. Example:
            // memoTotal 35 and memoCount 20 make it visible; 20 and 20 hide it.
            if (memoTotal <= memoCount) {
                bottomAdHolder.moreButton.setVisibility(View.INVISIBLE);
            } else {
                bottomAdHolder.moreButton.setVisibility(View.VISIBLE);
            }
            bottomAdHolder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // memoCount is raised before reload(false), which keeps min(memoCount, row
                    // count), so every memo row gets placed; the button is hidden at once rather
                    // than waiting for the rebind.
                    memoCount = memoTotal;
                    bottomAdHolder.moreButton.setVisibility(View.GONE);
                    reload(false);
                    AnalyticsHelper.sendContextEvent(
                            context, AnalyticsEvents.EventCategory.GamenMemo, AnalyticsEvents.EventAction.GamenMemoShowAll);
                }
            });

        } else if (holder instanceof FolderPathHolder) {
            FolderPathHolder folderPathHolder = (FolderPathHolder)holder;
            // Set on every bind so the breadcrumb shows the FolderAdapter created by the latest
            // reload.
            folderPathHolder.folderPathList.setAdapter(folderPathAdapter);

        } else if (holder instanceof FileSectionHolder) {

            final FileSectionHolder fileSectionHolder = (FileSectionHolder)holder;

            String sectionTitle;
            int menuVisibility;

            // No memos and no folders show the empty text with the sort menu hidden; folders
            // without memos show a blank title, menu hidden; otherwise the title is formatted with
            // memoTotal (for example 12) using Locale.US digits, and the menu is hidden while
            // searching.
            if (memoTotal == 0 && folderTotal == 0) {
                sectionTitle = context.getString(R.string.file_section_empty);
                menuVisibility = View.GONE;
            } else {
                if (memoTotal == 0 && folderTotal != 0) {
                    sectionTitle = "";
                    menuVisibility = View.GONE;
                } else {
                    sectionTitle = String.format(Locale.US, context.getString(R.string.file_section), memoTotal);
                    menuVisibility = Strings.isNullOrEmpty(searchQuery) ? View.VISIBLE : View.GONE;
                }
            }

            fileSectionHolder.sortMenu.setVisibility(menuVisibility);
            fileSectionHolder.sectionTitle.setText(sectionTitle);

            // Each sort option saves a field and direction and sends a refresh broadcast; this
            // adapter does not reload itself here, and the saved sort is picked up by the next
            // reload. Name and date created sort ascending, the other four descending.
            fileSectionHolder.sortMenu.setOnMenuItemClickListener(new ActionMenuView.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    boolean handled = true;
                    SelectionActions actions = MemoListAdapter.this.selectionActions;
                    Menu menu = fileSectionHolder.sortMenu.getMenu();
                    int itemId = menuItem.getItemId();
                    // Sent before the switch, so the sort menu event is logged even for an item
                    // the switch does not handle.
                    AnalyticsHelper.sendContextEvent(
                            actions.context, AnalyticsEvents.EventCategory.Menu, AnalyticsEvents.EventAction.MenuSort);
                    switch (itemId) {
                        case R.id.menuSortManually:
                            {
                                menu.findItem(R.id.menuSortManually).setChecked(true);
                                WebMemoUtils.saveSortField(actions.context, "sort_order");
                                WebMemoUtils.saveSortOrder(actions.context, SortOrder.DESC);
                                WebMemoUtils.sendRefreshBroadcast(actions.context, true, false);
                                break;
                            }
                        case R.id.menuSortByLastVisited:
                            {
                                menu.findItem(R.id.menuSortByLastVisited).setChecked(true);
                                WebMemoUtils.saveSortField(actions.context, "date");
                                WebMemoUtils.saveSortOrder(actions.context, SortOrder.DESC);
                                WebMemoUtils.sendRefreshBroadcast(actions.context, true, false);
                                break;
                            }
                        case R.id.menuSortByMostVisited:
                            {
                                menu.findItem(R.id.menuSortByMostVisited).setChecked(true);
                                WebMemoUtils.saveSortField(actions.context, "visits");
                                WebMemoUtils.saveSortOrder(actions.context, SortOrder.DESC);
                                WebMemoUtils.sendRefreshBroadcast(actions.context, true, false);
                                break;
                            }
                        case R.id.menuSortByName:
                            {
                                menu.findItem(R.id.menuSortByName).setChecked(true);
                                WebMemoUtils.saveSortField(actions.context, "title");
                                WebMemoUtils.saveSortOrder(actions.context, SortOrder.ASC);
                                WebMemoUtils.sendRefreshBroadcast(actions.context, true, false);
                                break;
                            }
                        case R.id.menuSortByDateCreated:
                            {
                                menu.findItem(R.id.menuSortByDateCreated).setChecked(true);
                                WebMemoUtils.saveSortField(actions.context, "created");
                                WebMemoUtils.saveSortOrder(actions.context, SortOrder.ASC);
                                WebMemoUtils.sendRefreshBroadcast(actions.context, true, false);
                                break;
                            }
                        case R.id.menuSortByLastModified:
                            {
                                menu.findItem(R.id.menuSortByLastModified).setChecked(true);
                                WebMemoUtils.saveSortField(actions.context, "modified");
                                WebMemoUtils.saveSortOrder(actions.context, SortOrder.DESC);
                                WebMemoUtils.sendRefreshBroadcast(actions.context, true, false);
                                break;
                            }
                        default:
                            {
                                handled = false;
                            }
                    }
                    return handled;
                }
            });

            // Check state is restored from the saved sort field on every bind, so a reused header
            // shows the current choice; a field matching no case leaves the checks unchanged.
            Menu menu = fileSectionHolder.sortMenu.getMenu();
            switch (WebMemoUtils.getSortField(selectionActions.context)) {
                case "sort_order": menu.findItem(R.id.menuSortManually).setChecked(true); break;
                case "date": menu.findItem(R.id.menuSortByLastVisited).setChecked(true); break;
                case "modified": menu.findItem(R.id.menuSortByLastModified).setChecked(true); break;
                case "created": menu.findItem(R.id.menuSortByDateCreated).setChecked(true); break;
                case "title": menu.findItem(R.id.menuSortByName).setChecked(true); break;
                case "visits": menu.findItem(R.id.menuSortByMostVisited).setChecked(true); break;
            }

        } else if (holder instanceof FolderHolder) {
            final FolderHolder itemHolder = (FolderHolder)holder;
            // p is the folder cursor row; with search, top ad and path shown, position 4 reads row
            // 1.
            int p = position - getFolderOffset();
            if (folderCursor != null && folderCursor.moveToPosition(p)) {

                final int folderId = folderCursor.getInt(folderCursor.getColumnIndex("_id"));
                final String name = folderCursor.getString(folderCursor.getColumnIndex("name"));

                // A null or empty name is shown as "Untitled" on the card, but the rename dialog
                // and delete message use the raw name.
                itemHolder.nameView.setText(Strings.isNullOrEmpty(name) ? "Untitled" : name);

                // Set menu actions
                itemHolder.menuView.setOnMenuItemClickListener(new ActionMenuView.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        boolean handled = true;
                        switch (item.getItemId()) {
                            // Opens a rename dialog prefilled with the current name and the cursor
                            // at its end; OK hands the actions object, the text field and the
                            // folder id to RenameFolderListener.
                            case R.id.menuEditFolder:
                                {
                                    SelectionActions actions = MemoListAdapter.this.selectionActions;
                                    LinearLayout layout = (LinearLayout) LayoutInflater.from(actions.context)
                                            .inflate(R.layout.folder_edit, null);
                                    EditText folderName = (EditText) layout.findViewById(R.id.folder_name);
                                    folderName.setText(name);
                                    folderName.setSelection(folderName.getText().length());
                                    AlertDialog dialog = new AlertDialog.Builder(actions.context).setView(layout)
                                            .setTitle(actions.context.getText(R.string.folder_edit_title))
                                            .setPositiveButton("OK", new RenameFolderListener(actions, folderName, folderId))
                                            .setNegativeButton("CANCEL", null).create();
                                    // The soft input mode is set before show so the keyboard
                                    // appears together with the dialog.
                                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                                    dialog.show();
                                    AnalyticsHelper.sendContextEvent(
                                            context, AnalyticsEvents.EventCategory.Menu, AnalyticsEvents.EventAction.MenuFolderRename);
                                    break;
                                }
                            case R.id.menuMoveFolder:
                                {
                                    // MoveActivity receives the item kind "folder" and the folder
                                    // id as extras and is started from the adapter's context cast
                                    // to Activity.
                                    Intent intent = new Intent(context, MoveActivity.class);
                                    intent.putExtra("jp.vellevio.webmemo.intent.extra.EXTRA_MOVE_ITEM_TYPE", "folder");
                                    intent.putExtra("jp.vellevio.webmemo.intent.extra.EXTRA_MOVE_ITEM_ID", folderId);
                                    ((Activity) context).startActivity(intent);
                                    AnalyticsHelper.sendContextEvent(
                                            context, AnalyticsEvents.EventCategory.Menu, AnalyticsEvents.EventAction.MenuFolderMove);
                                    break;
                                }
                            case R.id.menuDeleteFolder:
                                {
                                    SelectionActions actions = MemoListAdapter.this.selectionActions;
                                    String message = actions.context.getString(R.string.folder_delete_msg);
                                    // The HTML message is parsed and its plain text has the folder
                                    // name appended; OK passes the actions object and folder id to
                                    // DeleteFolderListener.
                                    new AlertDialog.Builder(actions.context).setMessage(Html.fromHtml(message) + name)
                                            .setPositiveButton("OK", new DeleteFolderListener(actions, folderId))
                                            .setNegativeButton("CANCEL", null).create().show();
                                    AnalyticsHelper.sendContextEvent(
                                            context, AnalyticsEvents.EventCategory.Menu, AnalyticsEvents.EventAction.MenuFolderDelete);
                                    break;
                                }
                            default: handled = false;
                        }
                        return handled;
                    }
                });

                itemHolder.cardView.setOnClickListener(new View.OnClickListener() {
                    @SuppressWarnings("ConstantConditions")
                    @Override
                    public void onClick(View itemView) {
                        // Despite the name this is true with a single selected entry; while
                        // anything is selected a tap does not open the folder.
                        boolean hasMultipleSelections = selectedIds.size() > 0;
                        if (!hasMultipleSelections) {
                            openFolder(folderId);
                            AnalyticsHelper.sendContextEvent(
                                    context, AnalyticsEvents.EventCategory.Folder, AnalyticsEvents.EventAction.FolderOpen);
                        }
                    }
                });

                // Handle highlight
                itemHolder.itemView.setActivated(selectedIds.get(position, false));

            }

        } else if (holder instanceof MemoHolder) {
            final MemoHolder itemHolder = (MemoHolder)holder;
            // p is the memo cursor row; with the six-row offset from getMemoOffset's example,
            // position 8 reads row 2.
            final int p = position - getMemoOffset();

            if (memoCursor != null && memoCursor.moveToPosition(p)) {

                final int memoId = memoCursor.getInt(memoCursor.getColumnIndex("_id"));
                final String type = memoCursor.getString(memoCursor.getColumnIndex("type"));
                final String title = memoCursor.getString(memoCursor.getColumnIndex("title"));
                final String url = memoCursor.getString(memoCursor.getColumnIndex("url"));

                // Null or empty values get placeholder text on the card only; the rename dialog,
                // delete message and open link action use the raw title and url.
                itemHolder.titleView.setText(Strings.isNullOrEmpty(title) ? "No Title" : title);
                itemHolder.urlView.setText(Strings.isNullOrEmpty(url) ? "No URL" : url);

                // Favicon is loaded from the database with the "db://favicon/" prefix.
                imageLoader.displayImage("db://favicon/" + memoId, itemHolder.faviconView);

                // Thumbnail is loaded from the database with the "db://thumbnail/" prefix.
                imageLoader.displayImage("db://thumbnail/" + memoId,
                        new ImageViewAware(itemHolder.thumbnailView),
                        null, thumbnailSize, null, null);

                // Set menu actions
                itemHolder.menuView.setOnMenuItemClickListener(new ActionMenuView.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        boolean handled = true;
                        switch (menuItem.getItemId()) {
                            case R.id.menuRename:
                                {
                                    // Opens a rename dialog prefilled with the title and cursor at
                                    // its end; OK passes the actions object, field, memo id and
                                    // url to RenameMemoListener.
                                    SelectionActions actions = MemoListAdapter.this.selectionActions;
                                    EditText titleText = new EditText(actions.context);
                                    titleText.setText(title);
                                    titleText.setSelection(titleText.getText().length());
                                    AlertDialog dialog = new AlertDialog.Builder(actions.context)
                                            .setTitle(actions.context.getText(R.string.rename))
                                            .setView(titleText)
                                            .setPositiveButton("OK", new RenameMemoListener(actions, titleText, memoId, url))
                                            .setNegativeButton("CANCEL", null).create();
                                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                                    dialog.show();
                                    AnalyticsHelper.sendContextEvent(
                                            context, AnalyticsEvents.EventCategory.Menu, AnalyticsEvents.EventAction.MenuGamenMemoRename);
                                    break;
                                }
                            case R.id.menuMove:
                                {
                                    // Same move flow as for folders, with the item kind
                                    // "gamenmemo" and the memo id.
                                    Intent intent = new Intent(context, MoveActivity.class);
                                    intent.putExtra("jp.vellevio.webmemo.intent.extra.EXTRA_MOVE_ITEM_TYPE", "gamenmemo");
                                    intent.putExtra("jp.vellevio.webmemo.intent.extra.EXTRA_MOVE_ITEM_ID", memoId);
                                    ((Activity) context).startActivity(intent);
                                    AnalyticsHelper.sendContextEvent(
                                            context, AnalyticsEvents.EventCategory.Menu, AnalyticsEvents.EventAction.MenuGamenMemoMoveToFolder);
                                    break;
                                }
                            case R.id.menuDelete:
                                {
                                    SelectionActions actions = MemoListAdapter.this.selectionActions;
                                    // The confirmation shows the delete message, a blank line and
                                    // the raw title; OK passes the actions object and memo id to
                                    // DeleteMemoListener.
                                    new AlertDialog.Builder(actions.context).setTitle(actions.context.getText(R.string.delete))
                                            .setMessage(actions.context.getText(R.string.delete_msg) + "\n\n" + title)
                                            .setPositiveButton("OK", new DeleteMemoListener(actions, memoId))
                                            .setNegativeButton("CANCEL", null).create().show();
                                    AnalyticsHelper.sendContextEvent(
                                            context, AnalyticsEvents.EventCategory.Menu, AnalyticsEvents.EventAction.MenuGamenMemoDelete);
                                    break;
                                }
                            case R.id.menuOpenLink:
                                {
                                    // Opens the stored url as it is, even when the card shows the
                                    // "No URL" placeholder.
                                    Navigator.openUrl(context, url);
                                    AnalyticsHelper.sendContextEvent(
                                            context, AnalyticsEvents.EventCategory.Menu, AnalyticsEvents.EventAction.MenuGamenMemoOpenInBrowser);
                                    break;
                                }
                            case R.id.menuMoveUp:
                                {
                                    SelectionActions actions = MemoListAdapter.this.selectionActions;
                                    // A refresh is broadcast only when the move reports a change;
                                    // the analytics event is sent either way. Manual order lists
                                    // the highest sort_order first, so up swaps with the next one.
                                    if (actions.memoStore.moveUp(memoId)) {
                                        WebMemoUtils.sendRefreshBroadcast(actions.context, false, false);
                                    }
                                    AnalyticsHelper.sendContextEvent(
                                            context, AnalyticsEvents.EventCategory.Menu, AnalyticsEvents.EventAction.MenuGamenMemoMoveUp);
                                    break;
                                }
                            case R.id.menuMoveDown:
                                {
                                    // As with move up, the refresh is broadcast only when moveDown
                                    // reports a change, while the analytics event is always sent.
                                    SelectionActions actions = MemoListAdapter.this.selectionActions;
                                    if (actions.memoStore.moveDown(memoId)) {
                                        WebMemoUtils.sendRefreshBroadcast(actions.context, false, false);
                                    }
                                    AnalyticsHelper.sendContextEvent(
                                            context, AnalyticsEvents.EventCategory.Menu, AnalyticsEvents.EventAction.MenuGamenMemoMoveDown);
                                    break;
                                }
                            default: handled = false;
                        }
                        return handled;
                    }
                });

                itemHolder.cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View itemView) {
                        boolean hasMultipleSelections = selectedIds.size() > 0;
                        if (!hasMultipleSelections) {

                            // The type column must hold a SaveFormat constant name such as HTML,
                            // IMAGE or WEBARCHIVE; valueOf throws for null or any other text.
                            // After opening, memoDb.updateVisit records the visit, and the list is
                            // not reloaded here, so any change in visit order shows on the next
                            // reload.
                            SaveFormat saveFormat = SaveFormat.valueOf(type);
                            Navigator.openMemoDisplay(context, memoId, saveFormat);

                            // Update visit info
                            memoDb.updateVisit(memoId);

                            AnalyticsHelper.sendContextEvent(
                                    context, AnalyticsEvents.EventCategory.GamenMemo, AnalyticsEvents.EventAction.GamenMemoOpen);

                        }
                    }
                });

                // Handle highlight
                itemHolder.itemView.setActivated(selectedIds.get(position, false));

            }

        }
    }

}
