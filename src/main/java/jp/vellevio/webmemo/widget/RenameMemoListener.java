/*
 * Handles the confirm button of a memo rename dialog: the typed text becomes the memo's title,
 * stored with the memo url captured when the listener was built, and a refresh is broadcast.
 */
package jp.vellevio.webmemo.widget;

import android.content.DialogInterface;
import android.widget.EditText;

import com.google.common.base.Strings;

import jp.vellevio.webmemo.util.WebMemoUtils;

final class RenameMemoListener implements DialogInterface.OnClickListener {
    final SelectionActions selectionActions;
    final EditText input;
    final int memoId;
    /**
     * Passed to updateTitle unchanged; this listener never edits it.
     */
    final String memoUrl;

    RenameMemoListener(SelectionActions selectionActions, EditText input, int memoId, String memoUrl) {
        this.selectionActions = selectionActions;
        this.input = input;
        this.memoId = memoId;
        this.memoUrl = memoUrl;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String memoTitle = input.getText().toString();

        // When Strings.isNullOrEmpty(memoTitle) is true, nothing is stored and no refresh is broadcast.
        if (!Strings.isNullOrEmpty(memoTitle)) {
            // No exception handling here; the broadcast directly follows the update.
            selectionActions.memoStore.updateTitle(memoId, memoTitle, memoUrl);
            WebMemoUtils.sendRefreshBroadcast(selectionActions.context, false, false);
        }
    }
}
