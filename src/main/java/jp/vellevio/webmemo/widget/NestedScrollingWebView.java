/*
 * Turns on nested scrolling in the constructor that layout inflation uses, so a nested-scrolling
 * parent receives this view's scroll events.
 */
package jp.vellevio.webmemo.widget;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A WebView that takes part in nested scrolling, so the toolbar and the pull-to-refresh around it
 * follow its scroll.
 */
public final class NestedScrollingWebView extends WebView {

    public NestedScrollingWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewCompat.setNestedScrollingEnabled(this, true);
    }
}
