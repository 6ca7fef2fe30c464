/*
 * Dialog show listener that makes an AlertDialog's neutral button start HelpActivity. It must be
 * registered with setOnShowListener, because the dialog's buttons exist only after it is shown.
 * The dialog must be an AlertDialog that has a neutral button.
 */
package jp.vellevio.webmemo.navigation;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import jp.vellevio.webmemo.activity.HelpActivity;

/**
 * OnShowListener that makes the dialog's neutral button open the help screen
 */
public final class HelpButtonShowListener implements DialogInterface.OnShowListener {

    final Context context;

    /**
     * Helpに飛ぶためのボタンイベントリスナー。
     */
    public HelpButtonShowListener(final Context context) {
        this.context = context;
    }

    @Override
    public final void onShow(final DialogInterface dialog) {
        final AlertDialog alertDialog = (AlertDialog) dialog;
        final Button button = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        // Replacing the button's own click handler means a tap opens help without dismissing the
        // dialog.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View v) {
                context.startActivity(new Intent(context, HelpActivity.class));
            }
        });
    }

}
