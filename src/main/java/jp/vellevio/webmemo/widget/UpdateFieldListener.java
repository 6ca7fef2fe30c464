package jp.vellevio.webmemo.widget;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.google.common.base.Strings;

import jp.vellevio.webmemo.exception.FolderException;
import jp.vellevio.webmemo.util.WebMemoUtils;

/**
 * Dialog listener that passes the typed text to the folder store's rename for folderId.
 */
final class UpdateFieldListener implements DialogInterface.OnClickListener {
    final SelectionActions selectionActions;
    final EditText input;
    final int folderId;

    UpdateFieldListener(SelectionActions selectionActions, EditText input, int folderId) {
        this.selectionActions = selectionActions;
        this.input = input;
        this.folderId = folderId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String fieldName = input.getText().toString();

        // When Strings.isNullOrEmpty(fieldName) is true nothing happens. Otherwise a FolderException is shown as a
        // toast, and the refresh broadcast is still sent.
        if (!Strings.isNullOrEmpty(fieldName)) {
            try {
                selectionActions.folderStore.rename(folderId, fieldName);
            } catch (FolderException e) {
                Toast.makeText(selectionActions.context, e.toString(), Toast.LENGTH_LONG).show();
            }
            WebMemoUtils.sendRefreshBroadcast(selectionActions.context, false, false);
        }
    }
}
