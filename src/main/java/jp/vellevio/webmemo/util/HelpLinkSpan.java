/*
 * Makes a run of text clickable; tapping it calls Navigator.openHelp with the activity given at
 * construction, which the span keeps for its whole lifetime.
 */
package jp.vellevio.webmemo.util;

import android.app.Activity;
import android.text.style.ClickableSpan;
import android.view.View;

import jp.vellevio.webmemo.navigation.Navigator;

/**
 * Help画面の遷移.
 */
public final class HelpLinkSpan extends ClickableSpan {

    /** アクティビティ. */
    private final Activity activity;

    /**
     * コンストラクタ.
     *
     * @param activity アクティビティ
     */
    public HelpLinkSpan(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        Navigator.openHelp(activity);
    }

}
