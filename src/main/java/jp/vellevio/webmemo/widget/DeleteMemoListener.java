/*
 * Handles the confirm button of a single-memo delete dialog: it removes memoId from the memo store
 * and broadcasts a refresh so lists reload.
 */
package jp.vellevio.webmemo.widget;

import android.content.DialogInterface;

import jp.vellevio.webmemo.util.WebMemoUtils;

final class DeleteMemoListener implements DialogInterface.OnClickListener {
    final SelectionActions selectionActions;
    final int memoId;

    DeleteMemoListener(SelectionActions selectionActions, int memoId) {
        this.selectionActions = selectionActions;
        this.memoId = memoId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Unlike folder deletion, no exception is caught here before the broadcast.
        selectionActions.memoStore.deleteById(memoId);
        WebMemoUtils.sendRefreshBroadcast(selectionActions.context, false, false);
    }
}
