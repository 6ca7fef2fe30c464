/*
 * Lets the user browse to a destination folder and moves one memo, one folder, or a batch of memos
 * and folders into it. onCreate reads the items from the intent extras and shows the root folder.
 * showFolder builds a breadcrumb adapter for the folder's path and a tree adapter for its
 * subfolders. A click in either view closes the old tree adapter's cursor and calls showFolder
 * again for the clicked folder. Confirm moves every item into the folder the tree adapter was
 * built for and shows a toast for each failed move. It then sends a refresh broadcast and
 * finishes.
 */
package jp.vellevio.webmemo.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.util.List;

import jp.vellevio.webmemo.R;
import jp.vellevio.webmemo.analytics.AnalyticsEvents;
import jp.vellevio.webmemo.analytics.AnalyticsHelper;
import jp.vellevio.webmemo.backup.FolderRepository;
import jp.vellevio.webmemo.backup.MemoRepository;
import jp.vellevio.webmemo.exception.BookmarkException;
import jp.vellevio.webmemo.exception.FolderException;
import jp.vellevio.webmemo.folders.ContentMemoStore;
import jp.vellevio.webmemo.folders.ProviderFolderStore;
import jp.vellevio.webmemo.util.WebMemoUtils;
import jp.vellevio.webmemo.widget.FolderAdapter;
import jp.vellevio.webmemo.widget.FolderTreeAdapter;

public class MoveActivity extends Activity implements View.OnClickListener, FolderAdapter.OnFolderClickListener, FolderTreeAdapter.OnSubfolderClickListener {

    /**
     * Used only to change the folder of a memo.
     */
    private MemoRepository memoMover;

    private FolderRepository folderRepository;

    private SharedPreferences prefs;

    private RecyclerView folderPathView;

    private RecyclerView folderTreeView;

    private Toolbar toolbar;

    private Button cancelButton;

    private Button confirmButton;

    private FolderAdapter folderPathAdapter;

    private FolderTreeAdapter folderTreeAdapter;

    private LinearLayoutManager layoutManager;

    private String viewType;

    private int itemLayoutRes;

    /**
     * Holds the starting folder only; navigation doesn't update it, and the confirm step reads the
     * target from folderTreeAdapter.folderId instead.
     */
    private int currentFolderId;

    /**
     * Compared in onClick with "gamenmemo", "folder" and "multiple-gamenmemos-and-folders"; any
     * other value moves nothing.
     */
    private String itemType;

    private int itemId;

    /**
     * memoIds and folderIds are read only in the multiple-item case.
     */
    private List<Integer> memoIds;

    private List<Integer> folderIds;

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.move);

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        folderPathView = (RecyclerView)findViewById(R.id.folderPathView);
        folderTreeView = (RecyclerView)findViewById(R.id.folderTreeView);
        cancelButton = (Button)findViewById(R.id.buttonCancelled);
        confirmButton = (Button)findViewById(R.id.buttonConfirmed);

        folderRepository = new ProviderFolderStore(this);
        // The first folder shown is the root folder.
        currentFolderId = folderRepository.getRootFolderId();

        memoMover = new ContentMemoStore(this);

        prefs = getSharedPreferences("AppConf", 0);

        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            itemType = extras.getString("jp.vellevio.webmemo.intent.extra.EXTRA_MOVE_ITEM_TYPE", "");
            // -1 is the default when no single item id was passed.
            itemId = extras.getInt("jp.vellevio.webmemo.intent.extra.EXTRA_MOVE_ITEM_ID", -1);
            memoIds = extras.getIntegerArrayList("jp.vellevio.webmemo.intent.extra.EXTRA_MOVE_MULTIPLE_GAMENMEMO_IDS");
            folderIds = extras.getIntegerArrayList("jp.vellevio.webmemo.intent.extra.EXTRA_MOVE_MULTIPLE_FOLDER_IDS");
        }

        viewType = prefs.getString("APP_CONF_VIEWTYPE", "GridView");
        itemLayoutRes = R.layout.folder_item;
        // One two-column grid manager is created here and attached again to the same RecyclerView
        // on each showFolder call.
        layoutManager = new GridLayoutManager(this, 2);

        showFolder(currentFolderId);

        AnalyticsHelper.sendActivityScreen(this, AnalyticsEvents.ScreenName.MoveScreen);
    }

    private void showFolder(final int folderId) {

        // Both adapters are rebuilt on every call, with the breadcrumb filled from the path names
        // and ids of folderId.
        folderPathAdapter = new FolderAdapter(this, folderRepository.getPathNames(folderId), folderRepository.getPathIds(folderId));
        folderPathAdapter.listener = this;
        folderPathView.setAdapter(folderPathAdapter);

        folderTreeAdapter = new FolderTreeAdapter(this, itemLayoutRes, folderId);
        // Setting the listeners routes breadcrumb and subfolder clicks back to onFolderClick and
        // onSubfolderClick.
        folderTreeAdapter.listener = this;
        folderTreeView.setLayoutManager(layoutManager);
        folderTreeView.setAdapter(folderTreeAdapter);

        // The button listeners are set again on every call, each time to this same activity.
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    @Override
    public final void onFolderClick(final int clickedFolderId) {

        // The old adapter's cursor is closed before showFolder replaces the adapter; otherwise it
        // would stay open with nothing left to close it.
        folderTreeAdapter.closeCursor();
        showFolder(clickedFolderId);
    }

    @Override
    public final void onSubfolderClick(final int clickedFolderId) {

        folderTreeAdapter.closeCursor();
        showFolder(clickedFolderId);
    }

    @Override
    protected void onDestroy() {
        // The cursor of the folder shown last is closed here, as navigation closes the earlier ones.
        folderTreeAdapter.closeCursor();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {

        // Cancel finishes the activity without moving anything.
        if (v.getId() == cancelButton.getId()) {
            finish();
        }

        if (v.getId() == confirmButton.getId()) {

            // The target is the folder the current tree adapter was built for, which is the last
            // one navigated to.
            final int selectedFolderId = folderTreeAdapter.folderId;

            if (itemType.equals("gamenmemo")) {
                moveMemo(itemId, selectedFolderId);
            }

            if (itemType.equals("folder")) {
                moveFolder(itemId, selectedFolderId);
            }

            if (itemType.equals("multiple-gamenmemos-and-folders")) {

                // Memos are moved before folders, and each move is separate, so a failed move
                // shows a toast while the rest still run.
                for (int next: memoIds) {
                    moveMemo(next, selectedFolderId);
                }

                for (int next: folderIds) {
                    moveFolder(next, selectedFolderId);
                }
            }

            // The refresh broadcast is sent even if some moves failed.
            WebMemoUtils.sendRefreshBroadcast(this, false, false);

            finish();
        }
    }

    /**
     * A BookmarkException is shown as a long toast and not rethrown, so a batch move carries on.
     */
    private void moveMemo(final int memoId, final int folderId) {

        try {

            memoMover.updateFolder(memoId, folderId);

        } catch (BookmarkException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves folderId under parentFolderId; a FolderException is reported as a toast the same way.
     */
    private void moveFolder(final int folderId, final int parentFolderId) {

        try {

            folderRepository.move(folderId, parentFolderId);

        } catch (FolderException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

}
