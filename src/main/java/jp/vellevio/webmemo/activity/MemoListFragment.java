/*
 * Shows memos and folders in a paged RecyclerView in one of three layouts, with grid columns
 * chosen by orientation and screen size, and supports multi-select through an action mode.
 * newInstance packs the settings into arguments and onCreate reads them back. onCreateView builds
 * the adapter and layout manager for the chosen view type, and onViewCreated wires the list, help
 * link, add button and empty-view observer before starting a LoadMemosTask. A long press starts
 * the action mode and taps then toggle positions in adapter.selectedIds; the action mode callback
 * turns that selection into a move or delete and clears it on exit. The adapter is the shared
 * state: the listeners, callbacks and lifecycle methods read it, and its ads and cursors follow
 * the fragment's lifecycle.
 */
package jp.vellevio.webmemo.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.vellevio.webmemo.R;
import jp.vellevio.webmemo.analytics.AnalyticsEvents;
import jp.vellevio.webmemo.analytics.AnalyticsHelper;
import jp.vellevio.webmemo.util.HelpLinkSpan;
import jp.vellevio.webmemo.util.WebMemoUtils;
import jp.vellevio.webmemo.widget.LoadMemosTask;
import jp.vellevio.webmemo.widget.MemoListAdapter;
import jp.vellevio.webmemo.widget.PreLoadingGridLayoutManager;
import jp.vellevio.webmemo.widget.SelectionActions;

/**
 * Implements OnClickListener so it can handle the activity's add button itself.
 */
public final class MemoListFragment extends Fragment implements View.OnClickListener{
  /**
   * Compared against "ListView" and "GalleryView" in onCreateView; any other value gets the grid
   * layout.
   */
  private String viewType;
  private String tabName;
  LoadMemosTask loadTask;

  /**
   * Holds the PreLoadingGridLayoutManager built in onCreateView. FabScrollListener uses it for
   * item counts and visible positions.
   */
  LinearLayoutManager layoutManager;
  LinearLayout progressView;
  LinearLayout emptyView;
  RecyclerView recyclerView;
  private FloatingActionButton addButton;
  /**
   * Non-null only while multi-select is active. Long press, single tap and the scroll listener all
   * branch on it.
   */
  private ActionMode actionMode;
  private GestureDetectorCompat gestureDetector;

  MemoListAdapter adapter;
  private boolean showFooter;
  private boolean showFiles;
  boolean showFolders;
  private boolean showHeader;
  private boolean showSearch;
  /**
   * newInstance always stores null here, so the adapter gets no keyword on that path.
   */
  private String searchKeyword;
  private int tabPosition;
  /**
   * Page size passed to LoadMemosTask: 15 for the list, 5 for the gallery and 16 for the grid.
   */
  int pageSize;

  /**
   * Header is always off and files and footer always on. Every key written here must match the one
   * onCreate reads.
   */
  public static MemoListFragment newInstance(String viewType, int tabPosition, String tabName, boolean showSearch, boolean showFolders) {
    String searchKeyword = null;
    MemoListFragment memoListFragment = new MemoListFragment();
    Bundle args = new Bundle();
    args.putInt("tabPosition", tabPosition);
    args.putString("tabName", tabName);
    args.putString("viewType", viewType);
    args.putBoolean("showSearch", showSearch);
    args.putBoolean("showHeader", false);
    args.putBoolean("showFolders", showFolders);
    args.putBoolean("showFiles", true);
    args.putBoolean("showFooter", true);
    args.putString("searchKeyword", searchKeyword);
    memoListFragment.setArguments(args);
    return memoListFragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Assumes arguments were set, as newInstance does; getArguments() returning null would throw
    // here.
    this.tabPosition = this.getArguments().getInt("tabPosition");
    this.tabName = this.getArguments().getString("tabName");
    this.viewType = this.getArguments().getString("viewType");
    this.showSearch = this.getArguments().getBoolean("showSearch");
    this.showHeader = this.getArguments().getBoolean("showHeader");
    this.showFolders = this.getArguments().getBoolean("showFolders");
    this.showFiles = this.getArguments().getBoolean("showFiles");
    this.showFooter = this.getArguments().getBoolean("showFooter");
    this.searchKeyword = this.getArguments().getString("searchKeyword");
  }

  // number of grid columns for the current orientation and screen size
  private static int getSpanCount(int orientation, Context context) {
    // Tablet checks run from 10 to 8 to 7 inch and the first match wins. For example, a 7-inch
    // tablet in landscape gets 5 columns and a phone in portrait gets 2.
    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
      if (WebMemoUtils.isTablet10Inch(context)) {
        return 6;
      } else if (WebMemoUtils.isTablet08Inch(context)) {
        return 6;
      } else if (WebMemoUtils.isTablet07Inch(context)) {
        return 5;
      } else {
        return 3;
      }
    } else if (WebMemoUtils.isTablet10Inch(context)) {
      return 4;
    } else if (WebMemoUtils.isTablet08Inch(context)) {
      return 4;
    } else if (WebMemoUtils.isTablet07Inch(context)) {
      return 3;
    } else {
      return 2;
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    // viewType must be non-null or equals throws. The three branches differ only in item layouts,
    // page size, analytics screen and which view types span a full row.
    if (this.viewType.equals("ListView")) {
      this.adapter = new MemoListAdapter(this.getActivity(), R.layout.list_item_header, 
          R.layout.list_item, R.layout.list_item_footer, 
          this.showSearch, this.showHeader, 
          this.showFolders, this.showFiles, 
          this.showFooter, this.searchKeyword);
      // Declared final so the anonymous span lookup below can capture it; the value is computed
      // once per view creation.
      final int spanCount = getSpanCount(this.getResources().getConfiguration().orientation, this.getContext());
      PreLoadingGridLayoutManager mgr = new PreLoadingGridLayoutManager(getActivity(), spanCount);
      // View types 1, 2, 3, 5, 6 and 7 fill a whole row and all others take one cell. With 3
      // columns, type-4 items sit three to a row while a type-6 item occupies a row alone.
      mgr.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int pos) {
        switch (adapter.getItemViewType(pos)) {
          case 1:
            return spanCount;
          case 2:
            return spanCount;
          case 3:
            return spanCount;
          case 5:
            return spanCount;
          case 6:
            return spanCount;
          case 7:
            return spanCount;
          default:
            return 1;
          }
        }
     });
      int screenHeight = WebMemoUtils.getDisplayHeight(getActivity());
      // Lays out an extra quarter of the display height beyond the screen. For example, a 1920 px
      // display gives 480 px.
      int extraLayoutSpace = screenHeight / 4;
      mgr.extraLayoutSpace = extraLayoutSpace;
      this.layoutManager = mgr;
      this.pageSize = 15;
      // Records which of the three screens is shown, once per view creation.
      AnalyticsHelper.sendActivityScreen(getActivity(), AnalyticsEvents.ScreenName.ListViewScreen);
    } else if (this.viewType.equals("GalleryView")) {
      this.adapter = new MemoListAdapter(this.getActivity(), R.layout.gallery_item_header, 
          R.layout.gallery_item, R.layout.gallery_item_footer, 
          this.showSearch, this.showHeader, 
          this.showFolders, this.showFiles, 
          this.showFooter, this.searchKeyword);
      final int spanCount = getSpanCount(this.getResources().getConfiguration().orientation, this.getContext());
      PreLoadingGridLayoutManager mgr = new PreLoadingGridLayoutManager(getActivity(), spanCount);
      mgr.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int pos) {
        switch (adapter.getItemViewType(pos)) {
          case 1:
            return spanCount;
          case 2:
            return spanCount;
          case 3:
            return spanCount;
          case 5:
            return spanCount;
          case 6:
            return spanCount;
          case 7:
            return spanCount;
          default:
            return 1;
          }
        }
     });
      int screenHeight = WebMemoUtils.getDisplayHeight(getActivity());
      int extraLayoutSpace = screenHeight / 4;
      mgr.extraLayoutSpace = extraLayoutSpace;
      this.layoutManager = mgr;
      this.pageSize = 5;
      AnalyticsHelper.sendActivityScreen(getActivity(), AnalyticsEvents.ScreenName.GalleryViewScreen);
    } else {
      this.adapter = new MemoListAdapter(this.getActivity(), R.layout.grid_item_header, 
              R.layout.grid_item, R.layout.grid_item_footer, 
              this.showSearch, this.showHeader, 
              this.showFolders, this.showFiles, 
              this.showFooter, this.searchKeyword);
      final int spanCount = getSpanCount(this.getResources().getConfiguration().orientation, this.getContext());
      PreLoadingGridLayoutManager mgr = new PreLoadingGridLayoutManager(getActivity(), spanCount);
      mgr.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int pos) {
        // Unlike the list and gallery lookups, type 6 is not listed here, so in the grid it takes
        // one cell instead of a full row.
        switch (adapter.getItemViewType(pos)) {
          case 1:
            return spanCount;
          case 2:
            return spanCount;
          case 3:
            return spanCount;
          case 5:
            return spanCount;
          case 7:
            return spanCount;
          default:
            return 1;
          }
        }
     });
      int screenHeight = WebMemoUtils.getDisplayHeight(getActivity());
      int extraLayoutSpace = screenHeight / 4;
      mgr.extraLayoutSpace = extraLayoutSpace;
      this.layoutManager = mgr;
      this.pageSize = 16;
      AnalyticsHelper.sendActivityScreen(getActivity(), AnalyticsEvents.ScreenName.GridViewScreen);
    }
    // gesture
    this.gestureDetector = new GestureDetectorCompat(getActivity(), new ListGestureListener());
    // Passes false for attachToRoot because the fragment manager attaches the returned view to the
    // container.
    return inflater.inflate(R.layout.main_fragment, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Depends on onCreateView having already built layoutManager and adapter.
    recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
    recyclerView.setLayoutManager(this.layoutManager);
    recyclerView.addOnScrollListener(new FabScrollListener());
    // Lets the gesture detector see every touch on the list for keyboard dismissal, long press and
    // tap selection.
    recyclerView.addOnItemTouchListener(new GestureTouchListener());
    progressView = (LinearLayout) view.findViewById(R.id.progress);
    emptyView = (LinearLayout) view.findViewById(R.id.emptyView);

    TextView helpLink = (TextView) view.findViewById(R.id.helpLink);
    FragmentActivity activity = getActivity();
    CharSequence helpText = helpLink.getText();
    SpannableStringBuilder builder = new SpannableStringBuilder();
    builder.append(helpText);
    // Spans the whole text from index 0 to its length, so a click anywhere on the label reaches
    // HelpLinkSpan.
    builder.setSpan(new HelpLinkSpan(activity), 0, helpText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    helpLink.setText(builder);
    // Without LinkMovementMethod, the TextView would not dispatch clicks to the span.
    helpLink.setMovementMethod(LinkMovementMethod.getInstance());
    
    // Looked up in the activity, not this fragment's view, so the activity's layout must contain
    // buttonAddNew or the next line throws.
    this.addButton = (FloatingActionButton) getActivity().findViewById(R.id.buttonAddNew);
    this.addButton.setOnClickListener(this);

    // Only full changes and range changes refresh the empty view; inserts and removals alone leave
    // it as it was.
    this.adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {

      @Override
      public void onChanged() {
        super.onChanged();
        updateEmptyView();
      }

      @Override
      public void onItemRangeChanged(int positionStart, int itemCount) {
        super.onItemRangeChanged(positionStart, itemCount);
        updateEmptyView();
      }

      private void updateEmptyView() {
        if (adapter.isEmpty()) {
          emptyView.setVisibility(View.VISIBLE);
        } else {
          // INVISIBLE keeps the empty view's layout space rather than removing it.
          emptyView.setVisibility(View.INVISIBLE);
        }
      }
    });

    // Created last so that every view it receives has already been looked up.
    loadTask = new LoadMemosTask(getActivity(), recyclerView, adapter, pageSize, progressView, emptyView);
    loadTask.execute("doInBackground!");
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Each ad may be null, and only the ones present are resumed.
    if (this.adapter.topAd != null) {
      this.adapter.topAd.adView.resume();
    }
    if (this.adapter.bottomAd != null) {
      this.adapter.bottomAd.adView.resume();
    }
  }

  @Override
  public void onPause() {
    // Ads are paused before super.onPause, the reverse of the order in onResume.
    if (this.adapter.topAd != null) {
      this.adapter.topAd.adView.pause();
    }
    if (this.adapter.bottomAd != null) {
      this.adapter.bottomAd.adView.pause();
    }
    super.onPause();
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  public void onDestroy() {
    // Ads are destroyed and the adapter's cursors closed before the fragment finishes destruction.
    if (this.adapter.topAd != null) {
      this.adapter.topAd.destroy();
    }
    if (this.adapter.bottomAd != null) {
      this.adapter.bottomAd.destroy();
    }
    this.adapter.closeCursors();
    super.onDestroy();
  }

  @Override
  public void onClick(View v) {
    // Only the add button is handled; clicks from other views fall through without effect.
    switch (v.getId()) {
      case R.id.buttonAddNew:
        Context ctx = this.getActivity();
        Intent intent = new Intent(ctx, WebsiteActivity.class);
        ctx.startActivity(intent);
        break;
    }
  }

  /**
   * Feeds each intercepted touch to the shared detector. A true result makes RecyclerView send the
   * rest of that gesture to the empty onTouchEvent below.
   */
  private final class GestureTouchListener implements RecyclerView.OnItemTouchListener {

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
      return gestureDetector.onTouchEvent(motionEvent);
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean b) {
    }
  }

  private final class ListGestureListener extends GestureDetector.SimpleOnGestureListener {
    @Override
    public boolean onDown(MotionEvent e) {
      // Every touch-down on the list hides the soft keyboard and moves focus to the fragment's
      // view.
      InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
      inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
      getView().requestFocus();
      return super.onDown(e);
    }

    @Override
    public void onLongPress(MotionEvent e) {
      // Once multi-select is active, a long press does nothing; further items are toggled by
      // single taps.
      if (actionMode != null) {
        return;
      }

      // Detect long press on a folder or memo item
      View v = recyclerView.findChildViewUnder(e.getX(), e.getY());
      int position = recyclerView.getChildLayoutPosition(v);

      // Positions that have no adapter position are ignored.
      if (position != RecyclerView.NO_POSITION) {
        int viewType = adapter.getItemViewType(position);
        // Only view types 4 and 6, folder and memo items, as the move action below treats them,
        // can be selected.
        switch (viewType) {
          case 6:
          case 4:
            ActionMenuView view = (ActionMenuView) v.findViewById(R.id.menu);
            if (view != null) {
              // view menu visible area
              Rect eventRect = new Rect((int)e.getRawX(), (int)e.getRawY(), (int)e.getRawX(), (int)e.getRawY());
              Rect viewRect = new Rect();
              view.getGlobalVisibleRect(viewRect);

              // don't start selection if intersect menu view on long press
              if (eventRect.intersect(viewRect) == false) {
                // The mode is started before the toggle, so the callback hides the add button
                // first.
                actionMode = getActivity().startActionMode(new SelectionActionCallback());

                // toggle long pressed item and notify adapter
                toggleSelection(position);

                int itemCount = adapter.selectedIds.size();

                // Zero happens only if the position was already selected, and then the mode ends
                // at once. Otherwise the title shows the count, for example 1 after the first long
                // press.
                if (itemCount == 0) {
                  actionMode.finish();
                } else {
                  String title = getActivity().getString(R.string.item_selected, itemCount);
                  actionMode.setTitle(title);
                }
              }
            }
        }
      }
      super.onLongPress(e);
    }

    @Override
    public boolean onSingleTapUp (MotionEvent e) {
      // Taps change the selection only in action mode; otherwise they pass straight through to the
      // default handling.
      if (actionMode != null) {

        View v = recyclerView.findChildViewUnder(e.getX(), e.getY());
        int position = recyclerView.getChildLayoutPosition(v);

        if (position != RecyclerView.NO_POSITION) {
          int viewType = adapter.getItemViewType(position);
          switch (viewType) {
            case 6:
            case 4:
              // toggle selection item and notify adapter
              toggleSelection(position);

              int itemCount = adapter.selectedIds.size();

              // Deselecting the last item ends the mode, which clears the selection and shows the
              // add button again.
              if (itemCount == 0) {
                actionMode.finish();
              } else {
                String title = getActivity().getString(R.string.item_selected, itemCount);
                actionMode.setTitle(title);
              }
              break;
          }
        }
      }
      return super.onSingleTapUp(e);
    }
  }

  /**
   * selectedIds maps an adapter position to true. Deselected positions are removed rather than
   * stored as false, so size() equals the selected count.
   */
  private void toggleSelection(int position) {
    if (this.adapter.selectedIds.get(position, false)) {
      this.adapter.selectedIds.delete(position);
    } else {
      this.adapter.selectedIds.put(position, true);
    }
    // Redraws only that item so it reflects its new selected state.
    this.adapter.notifyItemChanged(position);
  }

  /**
   * Lets callers end multi-select from outside; onDestroyActionMode then does the cleanup. Does
   * nothing when no mode is active.
   */
  public void finishActionMode() {
    if (this.actionMode != null) {
      this.actionMode.finish();
    }
  }

  private final class SelectionActionCallback implements ActionMode.Callback {
    @Override
    public boolean onActionItemClicked(android.view.ActionMode actionMode, MenuItem menuItem) {

      boolean consumed = false;
      // Move and delete both run through the adapter's SelectionActions.
      SelectionActions selectionActions = adapter.selectionActions;
      switch (menuItem.getItemId()) {
        case R.id.menuMoveMultiple: {
          // Entries are adapter positions, and each is mapped to an id by its view type. For
          // example, two folders and one memo give two folder ids and one memo id; items of other
          // types are dropped.
          List<Integer> selectedIds = MemoListFragment.this.adapter.getSelectedIds();
          ArrayList<Integer> folderIds = new ArrayList<>();
          ArrayList<Integer> memoIds = new ArrayList<>();
          for (Integer selected : selectedIds) {
            int position = selected;
            int itemViewType = selectionActions.adapter.getItemViewType(position);
            // folder item
            if (itemViewType == 4) {
              folderIds.add(selectionActions.adapter.getFolderIdAt(position));
            }
            // memo item
            if (itemViewType == 6) {
              memoIds.add(selectionActions.adapter.getMemoIdAt(position));
            }
          }
          Context context = selectionActions.context;
          Intent intent = new Intent(context, MoveActivity.class);
          // Both id lists are always sent, even when one is empty.
          intent.putExtra("jp.vellevio.webmemo.intent.extra.EXTRA_MOVE_ITEM_TYPE",
              "multiple-gamenmemos-and-folders");
          intent.putIntegerArrayListExtra("jp.vellevio.webmemo.intent.extra.EXTRA_MOVE_MULTIPLE_FOLDER_IDS",
              folderIds);
          intent.putIntegerArrayListExtra("jp.vellevio.webmemo.intent.extra.EXTRA_MOVE_MULTIPLE_GAMENMEMO_IDS",
              memoIds);
          ((Activity) context).startActivity(intent);
          AnalyticsHelper.sendActivityEvent(MemoListFragment.this.getActivity(), 
              AnalyticsEvents.EventCategory.Menu, 
              AnalyticsEvents.EventAction.MenuMultipleMove);
          // Move does not finish the action mode here; the selection stays until the mode is ended
          // elsewhere.
          consumed = true;
          break;
        }
        case R.id.menuDeleteMultiple:
          // Hands the active mode to deleteSelected along with the selected positions.
          selectionActions.deleteSelected(MemoListFragment.this.actionMode, MemoListFragment.this.adapter.getSelectedIds());
          AnalyticsHelper.sendActivityEvent(MemoListFragment.this.getActivity(), 
              AnalyticsEvents.EventCategory.Menu, 
              AnalyticsEvents.EventAction.MenuMultipleDelete);
          consumed = true;
          break;
      }
      // Unknown menu items return false so the system can handle them.
      return consumed;
    }

    @Override
    public boolean onCreateActionMode(android.view.ActionMode actionMode, Menu menu) {
      MenuInflater inflater = actionMode.getMenuInflater();
      // Returning true is required for the action mode to start.
      inflater.inflate(R.menu.menu_action_mode, menu);
      return true;
    }

    /**
     * Nulling the field lets onLongPress start a new mode and lets FabScrollListener control the
     * add button again.
     */
    @Override
    public void onDestroyActionMode(android.view.ActionMode actionMode) {
      // Ending the mode clears the selection, redraws every item and shows the add button again.
      MemoListFragment.this.actionMode = null;
      adapter.selectedIds.clear();
      adapter.notifyDataSetChanged();
      MemoListFragment.this.addButton.show();
    }

    @Override
    public boolean onPrepareActionMode(android.view.ActionMode actionMode, Menu menu) {
      // Hides the add button whenever the mode is prepared, both at start and on invalidation.
      MemoListFragment.this.addButton.hide();
      return true;
    }
  }

  private final class FabScrollListener extends RecyclerView.OnScrollListener {

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
      super.onScrolled(recyclerView, dx, dy);
      // For example, 20 items give a last position of 19.
      int lastPosition = MemoListFragment.this.layoutManager.getItemCount() - 1;
      int firstPosition = MemoListFragment.this.layoutManager.findFirstVisibleItemPosition();
      int lastVisibledPosition = MemoListFragment.this.layoutManager.findLastVisibleItemPosition();

      // hide FAB when multi selecting
      if (MemoListFragment.this.actionMode == null) {

        // hide FAB when scrolling down to the last position
        if (firstPosition > 0 && lastPosition == lastVisibledPosition) {
          // The button is hidden only when the list is scrolled off its top and the final item is
          // visible. With 20 items, first 12 and last visible 19 hide it; a list that fits on
          // screen keeps first at 0 and never hides it.
          MemoListFragment.this.addButton.hide();
        } else {
          // During multi-select this branch is skipped, so scrolling never brings the button back
          // while the mode keeps it hidden.
          MemoListFragment.this.addButton.show();
        } 
      }
    }
  }
}
