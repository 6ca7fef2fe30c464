/*
 * Handles the confirm button of a single-folder delete dialog: it deletes folderId through
 * SelectionActions, then broadcasts a refresh so lists reload.
 */
package jp.vellevio.webmemo.widget;

import android.content.DialogInterface;

import jp.vellevio.webmemo.util.WebMemoUtils;

final class DeleteFolderListener implements DialogInterface.OnClickListener {
    final SelectionActions selectionActions;
    final int folderId;

    DeleteFolderListener(SelectionActions selectionActions, int folderId) {
        this.selectionActions = selectionActions;
        this.folderId = folderId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        selectionActions.deleteFolder(folderId);

        // Sent even when deleteFolder caught a FolderException and showed it as a toast.
        WebMemoUtils.sendRefreshBroadcast(selectionActions.context, false, false);
    }
}
