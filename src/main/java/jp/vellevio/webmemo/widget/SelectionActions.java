/*
 * Runs actions on items selected in the memo list, using the list adapter to map positions to ids
 * and the memo and folder stores to change data. deleteSelected splits the selected positions into
 * folders and memos by view type and opens one confirmation dialog for each non-empty group.
 * Confirming deletes every item in that group, broadcasts a refresh and ends the action mode;
 * cancelling only ends the mode. The dialog listeners in this package reach the stores and context
 * through these fields.
 */
package jp.vellevio.webmemo.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.ActionMode;
import android.widget.EditText;
import android.widget.Toast;

import com.google.common.base.Strings;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import jp.vellevio.webmemo.R;
import jp.vellevio.webmemo.backup.FolderRepository;
import jp.vellevio.webmemo.backup.MemoRepository;
import jp.vellevio.webmemo.exception.FolderException;
import jp.vellevio.webmemo.util.WebMemoUtils;

public final class SelectionActions {
    /**
     * Used for dialogs, strings, toasts and the refresh broadcast.
     */
    public Context context;
    public MemoListAdapter adapter;
    MemoRepository memoStore;
    public FolderRepository folderStore;

    private ImageLoader imageLoader;

    public SelectionActions(Context context, MemoListAdapter adapter, MemoRepository memoDb, FolderRepository folderDb) {
        super();

        this.context = context;
        this.adapter = adapter;
        this.memoStore = memoDb;
        this.folderStore = folderDb;

        imageLoader = ImageLoader.getInstance();
    }

    /**
     * A FolderException becomes a long toast and is not rethrown, so a batch delete still tries
     * the remaining folders and callers still broadcast a refresh.
     */
    void deleteFolder(int folderId) {
        try {
            folderStore.delete(folderId);
        } catch (FolderException fe) {
            Toast.makeText(context, fe.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * View types are read when this is called, but ids are looked up only when OK is pressed.
     */
    public final void deleteSelected(final ActionMode mode, List<Integer> selected) {
        final List<Integer> folderPositions = new ArrayList<Integer>();
        final List<Integer> memoPositions = new ArrayList<Integer>();
        final boolean folderDeleted;
        final boolean memoDeleted;

        for (int position : selected) {
            // Positions of view type 4 are collected as folders and 6 as memos; any other type is
            // left out of both lists.
            int itemType = adapter.getItemViewType(position);

            if (itemType == 4) {
                folderPositions.add(position);
            }
            if (itemType == 6) {
                memoPositions.add(position);
            }
        }

        // With both kinds selected, both dialogs are created and shown, the memo one last.
        folderDeleted = !folderPositions.isEmpty();
        memoDeleted = !memoPositions.isEmpty();

        if (folderDeleted) {
            int folderCount = folderPositions.size();
            // The folder count fills the message string, which is then parsed as HTML.
            final String html = context.getString(R.string.folder_delete_multiple_msg, folderCount);

            new AlertDialog.Builder(context).setTitle(context.getText(R.string.folder_delete_title))
                    .setMessage(Html.fromHtml(html))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            for (Integer folderPos : folderPositions) {
                                // Each position is turned into a folder id at confirm time, from
                                // the adapter's current data.
                                int folderId = adapter.getFolderIdAt(folderPos.intValue());
                                deleteFolder(folderId);
                            }

                            // One refresh for the whole batch, not one per folder.
                            WebMemoUtils.sendRefreshBroadcast(context, false, false);

                            // Ends the selection mode after the deletes; the cancel button does
                            // only this.
                            mode.finish();
                        }
                    }).setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mode.finish();
                }
            }).create().show();
        }

        if (memoDeleted) {
            int memoCount = memoPositions.size();
            final String html = context.getString(R.string.dialog_msg_delete_multiple, memoCount);
            new AlertDialog.Builder(context).setTitle(context.getText(R.string.delete))
                    .setMessage(Html.fromHtml(html))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            for (Integer memoPos : memoPositions) {
                                int memoId = adapter.getMemoIdAt(memoPos.intValue());
                                // Memo deletes are not wrapped in a try, unlike folder deletes.
                                memoStore.deleteById(memoId);
                            }

                            WebMemoUtils.sendRefreshBroadcast(context, false, false);

                            mode.finish();
                        }
                    }).setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mode.finish();
                }
            }).create().show();
        }
    }

    /**
     * Dialog listener that creates a folder named by the typed text under parentFolderId.
     */
    public static final class AddFolderOnClickListener implements DialogInterface.OnClickListener {
        final SelectionActions selectionActions;
        final EditText input;
        final int parentFolderId;

        public AddFolderOnClickListener(SelectionActions selectionActions, EditText input, int parentFolderId) {
            this.selectionActions = selectionActions;
            this.input = input;
            this.parentFolderId = parentFolderId;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            String folderName = input.getText().toString();

            // An empty name creates nothing.
            if (!Strings.isNullOrEmpty(folderName)) {
                try {
                    // A FolderException is shown as a toast, and the refresh below is still sent.
                    selectionActions.folderStore.create(parentFolderId, folderName);
                } catch (FolderException e) {
                    Toast.makeText(selectionActions.context, e.toString(), Toast.LENGTH_LONG).show();
                }
                WebMemoUtils.sendRefreshBroadcast(selectionActions.context, false, false);
            }
        }
    }
}
