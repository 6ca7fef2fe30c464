/*
 * Static helpers that start other screens and external apps: the store page, help, any URL, and
 * the viewer for a saved memo chosen by its save format. openUrl and openMemoDisplay cast the
 * Context to Activity to apply a slide transition and set a static flag on WebMemoActivity, so
 * they must be called with an Activity. If no app handles the market or URL intent, the exception
 * is caught and the app does not crash.
 */
package jp.vellevio.webmemo.navigation;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.common.base.Strings;

import jp.vellevio.webmemo.R;
import jp.vellevio.webmemo.activity.DisplayHtmlActivity;
import jp.vellevio.webmemo.activity.DisplayImageActivity;
import jp.vellevio.webmemo.activity.DisplayWebArchiveActivity;
import jp.vellevio.webmemo.activity.HelpActivity;
import jp.vellevio.webmemo.activity.WebMemoActivity;
import jp.vellevio.webmemo.backup.MemoContract;

/**
 * This class contains all usual navigation methods used to navigate
 * between activities. 　*/

public final class Navigator {

    public static void openMarketPage(Context context){
        // Nothing opens when no app handles market: URIs.
        String url = "market://details?id=" + context.getPackageName();
        // ACTION_VIEW on a market: URI leaves the choice of app to whichever installed app handles
        // that scheme.
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            context.startActivity(marketIntent);
        } catch (ActivityNotFoundException ex) {
        }
    }
    public static void openHelp(Activity activity){
        Intent intent = new Intent(activity, HelpActivity.class);
        // Started for a result with request code 1, which the calling activity gets back in
        // onActivityResult.
        activity.startActivityForResult(intent, 1);
    }
    public static boolean openUrl(Context context, String url){
        boolean result = false;
        // When Strings.isNullOrEmpty(url) is true, nothing is opened and false is returned.
        if(!Strings.isNullOrEmpty(url)) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                context.startActivity(intent);
                ((Activity)context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                // Set only after startActivity returns, so if the launch throws, both the flag and
                // the result stay false.
                WebMemoActivity.pendingSlideRight = true;
                result = true;
            } catch (ActivityNotFoundException ex) {
                // 開けるアクティビティがない場合は false を返す
            }
        }
        return result;
    }
    public static void openMemoDisplay(Context context, int memoId, MemoContract.SaveFormat saveFormat){
        // メモを項目により、開くアクティビティを変更する
        Intent intent = null;

        // WEBARCHIVE, HTML and IMAGE each open their own viewer and pass the memo id under the
        // same extra key. Any other format starts nothing.
        switch ( saveFormat ) {
            case WEBARCHIVE:
                intent = new Intent(context, DisplayWebArchiveActivity.class);
                intent.putExtra("jp.vellevio.webmemo.intent.extra.EXTRA_GAMEN_MEMO_ID", memoId);
                context.startActivity(intent);
                break;
            case HTML:
                intent = new Intent(context, DisplayHtmlActivity.class);
                intent.putExtra("jp.vellevio.webmemo.intent.extra.EXTRA_GAMEN_MEMO_ID", memoId);
                context.startActivity(intent);
                break;
            case IMAGE:
                intent = new Intent(context, DisplayImageActivity.class);
                intent.putExtra("jp.vellevio.webmemo.intent.extra.EXTRA_GAMEN_MEMO_ID", memoId);
                context.startActivity(intent);
                break;
            default:
                break;
        }

        ((Activity)context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        // Sets pendingSlideLeft, whereas openUrl sets pendingSlideRight.
        WebMemoActivity.pendingSlideLeft = true;
    }
}
