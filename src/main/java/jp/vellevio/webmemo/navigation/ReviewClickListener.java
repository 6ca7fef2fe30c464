/*
 * Click listener for the review prompt. Whichever button it is attached to, it saves reviewed_flag
 * as true in the given preferences, then opens the app's store page.
 */
package jp.vellevio.webmemo.navigation;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * OnClickListener for the review nag
 */
public final class ReviewClickListener implements DialogInterface.OnClickListener {

    final SharedPreferences preferences;
    final Context context;

    /**
     * ユーザにレビューを促すダイアログのクリックイベントリスナー。
     */
    public ReviewClickListener(SharedPreferences preferences, Context context) {
        this.preferences = preferences;
        this.context = context;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("reviewed_flag", true);
        // commit() writes synchronously, so the flag is stored before the store app takes focus.
        editor.commit();
        Navigator.openMarketPage(this.context);
    }

}
