/*
 * Lets the user walk a folder tree and hand one folder back to the caller as the activity result.
 * onCreate binds the views, creates folderProvider and shows the folder whose id
 * folderProvider.o() returns. Each showFolder call builds a fresh path adapter and grid adapter
 * for one folder id. Selecting or opening a folder first closes the current grid adapter's cursor,
 * then rebuilds. Confirm returns the newest FolderAdapter's folder id and name with RESULT_OK.
 */
package jp.vellevio.webmemo.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.internal.ads.ge1;

import jp.vellevio.webmemo.R;

import adapters.FolderAdapter;
import adapters.FolderPathAdapter;
import adapters.OnFolderOpenedListener;
import adapters.OnFolderSelectedListener;

public class FolderPickerActivity extends Activity implements OnFolderSelectedListener, OnFolderOpenedListener, View.OnClickListener {
    public FolderAdapter folderAdapter;
    public Button cancelButton;
    public Button confirmButton;
    public RecyclerView folderTreeView;
    public RecyclerView folderPathView;
    public Toolbar toolbar;
    /**
     * Created once in onCreate; showFolder passes the folder id to its k and j to build the path
     * adapter.
     */
    public ge1 folderProvider;

    @Override
    public final void onFolderSelected(int folderId) {
        // showFolder is about to replace this adapter while it still holds an open cursor, so the
        // cursor is closed here. Nulling the field keeps onDestroy from closing it again.
        FolderAdapter folderAdapter = this.folderAdapter;
        Cursor c = folderAdapter.cursor;
        if(c != null) { c.close(); folderAdapter.cursor = null; }

        showFolder(folderId);
    }

    @Override
    public final void onFolderOpened(int folderId) {
        // Handled the same way as onFolderSelected: release the old adapter's cursor, then rebuild
        // for folderId.
        FolderAdapter folderAdapter = this.folderAdapter;
        Cursor c = folderAdapter.cursor;
        if(c != null) { c.close(); folderAdapter.cursor = null; }

        showFolder(folderId);
    }

    @Override
    protected void onDestroy() {
        // Same cursor release, for the adapter that showFolder built last.
        Cursor c = this.folderAdapter.cursor;
        if(c != null) { c.close(); this.folderAdapter.cursor = null; }
        super.onDestroy();
    }

    /**
     * Needs the views and folderProvider that onCreate sets, so it can only run after them. Both
     * adapters are replaced on every call.
     */
    public final void showFolder(int folderId){
        toolbar.setLogo(R.drawable.ic_launcher);

        FolderPathAdapter folderPathAdapter = new FolderPathAdapter(this, this.folderProvider.k(folderId), this.folderProvider.j(folderId));
        folderPathAdapter.listener = this;
        folderPathView.setAdapter(folderPathAdapter);

        this.folderAdapter = new FolderAdapter(this, R.layout.folder_picker_item, folderId);
        this.folderAdapter.listener = this;
        GridLayoutManager layout = new GridLayoutManager(2);
        folderTreeView.setLayoutManager(layout);
        folderTreeView.setAdapter(this.folderAdapter);

        cancelButton.setOnClickListener(this);

        confirmButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Finishing here without setResult leaves the caller with RESULT_CANCELED and no data.
        if (v.getId() == cancelButton.getId()) {
            this.finish();
        }
        if (v.getId() == confirmButton.getId()) {
            // Read from the adapter built by the latest showFolder, so the result is the folder
            // currently on screen.
            int moveTargetFolderId = folderAdapter.currentFolderId;
            String moveTargetFolderName = folderAdapter.currentFolderName;

            Intent intent = new Intent();

            intent.putExtra("currentFolderId", moveTargetFolderId);
            intent.putExtra("currentFolderName", moveTargetFolderName);
            setResult(RESULT_OK, intent);
            this.finish();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.folder_picker);

        this.toolbar = (androidx.appcompat.widget.Toolbar) this.findViewById(R.id.toolbar);
        this.folderPathView = (RecyclerView) findViewById(R.id.folderPathView);
        this.folderTreeView = (RecyclerView) findViewById(R.id.folderTreeView);
        this.cancelButton = (Button) findViewById(R.id.buttonCancelled);
        this.confirmButton = (Button) findViewById(R.id.buttonConfirmed);
        this.folderProvider = new ge1(this);

        int rootFolderId = this.folderProvider.o();
        this.showFolder(rootFolderId);
    }
}
