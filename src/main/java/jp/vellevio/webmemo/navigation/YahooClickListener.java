/*
 * Dialog click listener that opens a fixed mobile portal page through Navigator.openUrl, whichever
 * button was pressed.
 */
package jp.vellevio.webmemo.navigation;

import android.content.Context;
import android.content.DialogInterface;

/**
 * OnClickListener that opens the Yahoo! JAPAN mobile top page
 */
public final class YahooClickListener implements DialogInterface.OnClickListener {

    final Context context;

    /**
     * Yahooのリンクを開くダイアログのクリックイベントリスナー。
     */
    public YahooClickListener(Context context) {
        this.context = context;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The context must be an Activity because openUrl casts it. The returned boolean is
        // ignored, so a failed launch gives no feedback.
        Navigator.openUrl(this.context, "https://m.yahoo.co.jp/");
    }

}
