/*
 * Handles the confirm button of a folder rename dialog: it reads the typed name, renames folderId
 * in the folder store, shows any FolderException as a long toast, and broadcasts a refresh.
 */
package jp.vellevio.webmemo.widget;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.google.common.base.Strings;

import jp.vellevio.webmemo.exception.FolderException;
import jp.vellevio.webmemo.util.WebMemoUtils;

public final class RenameFolderListener implements DialogInterface.OnClickListener {
    final SelectionActions selectionActions;
    final EditText input;
    final int folderId;

    public RenameFolderListener(SelectionActions selectionActions, EditText input, int folderId) {
        this.selectionActions = selectionActions;
        this.input = input;
        this.folderId = folderId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String folderName = input.getText().toString();

        // When Strings.isNullOrEmpty(folderName) is true, nothing is saved and no refresh is broadcast.
        if (!Strings.isNullOrEmpty(folderName)) {
            try {
                selectionActions.folderStore.rename(folderId, folderName);
            } catch (FolderException e) {
                // The failure is only reported; the broadcast below still runs.
                Toast.makeText(selectionActions.context, e.toString(), Toast.LENGTH_LONG).show();
            }
            // Passes true as the second flag, where the delete and memo-title listeners pass
            // false.
            WebMemoUtils.sendRefreshBroadcast(selectionActions.context, false, true);
        }
    }
}
