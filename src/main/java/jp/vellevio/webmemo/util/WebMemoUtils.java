/*
 * Collects static helpers used across the app: pixel sizes from display density, Google search and
 * suggest URLs, reading streams and files into strings, saved list sorting, image loader setup,
 * URL parsing, an HTML page that wraps one image, the archive format for the running API level,
 * the status-bar notification and a local refresh broadcast. The only shared state lives outside
 * the class. The save and get sort methods pair up on the gamenmemo_sort_order and
 * gamenmemo_sort_field keys of the "AppConf" preferences. The ImageLoader singleton must be
 * configured by initImageLoader before clearImageCaches is used.
 */
package jp.vellevio.webmemo.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Display;
import android.view.WindowManager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.google.common.base.Strings;
import com.google.common.io.Files;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import jp.vellevio.webmemo.R;
import jp.vellevio.webmemo.activity.WebMemoActivity;
import jp.vellevio.webmemo.backup.MemoContract;
import jp.vellevio.webmemo.folders.ContentMemoStore;
import jp.vellevio.webmemo.widget.MemoImageDownloader;

import org.apache.http.util.EncodingUtils;

/**
 * 共通処理.
 */
public final class WebMemoUtils {

    /**
     * コンテンツのスケーリング用の最大サイズ.
     *
     * @param context コンテキスト
     * @return サイズ(px)
     */
    public static int getScaledMaxSize(Context context) {
        // Scales 2048 by the display density and truncates the result, so a density of 2.0 gives
        // 4096 px and 1.5 gives 3072.
        return (int) (context.getResources().getDisplayMetrics().density * 2048.0F);
    }

    /**
     * タブレットサイズ7インチ用.
     *
     * @param context コンテキスト
     * @return タブレットサイズ7インチなら<code>true</code>
     */
    public static boolean isTablet07Inch(Context context) {
        // The flag is a boolean resource, so Android picks its value from the resource set that
        // matches the device configuration.
        return context.getResources().getBoolean(R.bool.tablet_07_inch);
    }

    /**
     * タブレットサイズ8インチ用.
     *
     * @param context コンテキスト
     * @return タブレットサイズ8インチなら<code>true</code>
     */
    public static boolean isTablet08Inch(Context context) {
        return context.getResources().getBoolean(R.bool.tablet_08_inch);
    }

    /**
     * タブレットサイズ10インチ用.
     *
     * @param context コンテキスト
     * @return タブレットサイズ10インチなら<code>true</code>
     */
    public static boolean isTablet10Inch(Context context) {
        return context.getResources().getBoolean(R.bool.tablet_10_inch);
    }

    /**
     * @param context コンテキスト
     * @param keyword キーワード
     * @return 検索 URL
     */
    public static String getGoogleSearchUrl(Context context, String keyword) {

        try {
            // Encodes spaces as '+' and other reserved characters as %XX, so "a b&c" becomes
            // "a+b%26c".
            keyword = URLEncoder.encode(keyword, "UTF-8");

        } catch (UnsupportedEncodingException e) {
            // UTF-8 は常にサポートされているので無視
        }

        // The keyword is appended with nothing in between, so the resource string must end exactly
        // where the query value starts.
        StringBuilder sb = new StringBuilder(context.getString(R.string.google_search_url));
        sb.append(keyword);
        return sb.toString();
    }

    /**
     * @param context コンテキスト
     * @param keyword キーワード
     * @return サジェスト URL
     */
    public static String getGoogleSuggestUrl(Context context, String keyword) {

        try {
            keyword = URLEncoder.encode(keyword, "UTF-8");

        } catch (UnsupportedEncodingException e) {
            // UTF-8 は常にサポートされているので無視
        }

        StringBuilder sb = new StringBuilder(context.getString(R.string.google_suggest_url));
        sb.append(keyword);
        return sb.toString();
    }

    /**
     * @param stream ストリーム
     * @param encoding エンコード
     * @return ストリームをエンコード済みの文字列
     */
    public static String readStreamAsString(InputStream stream, String encoding) {
        // readAllBytes never returns null; after a read error it returns whatever bytes were read
        // before the failure.
        byte[] buff = readAllBytes(stream);

        // Stays empty when the encoding name is not supported.
        String result = "";

        try {
            result = new String(buff, 0, buff.length, encoding);

        } catch (UnsupportedEncodingException e) {
            // 未対応のエンコードなら, result は空文字
        }

        return result;
    }

    /**
     * @param filePath テキストファイルのパス
     * @param encoding エンコード
     * @return ファイルをエンコード済みの文字列
     */
    public static String readFileAsString(String filePath, String encoding) {

        String text = null;
        try {
            // Reads the whole file into memory; unlike readStreamAsString, this returns null when
            // the file is missing or cannot be read.
            byte[] bytes = Files.toByteArray(new File(filePath));
            text = EncodingUtils.getString(bytes, encoding);

        } catch (FileNotFoundException e) {
            // file not found
        } catch (IOException e) {
            // read failed
        }
        return text;
    }

    /**
     * @param stream ストリーム
     * @return バイト配列 (エンコード前)
     */
    private static byte[] readAllBytes(InputStream stream) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Both the buffered stream and the chunk buffer use 102400 bytes, which is 100 KiB.
        BufferedInputStream in = new BufferedInputStream(stream, 102400);

        try {
            byte[] buff = new byte[102400];
            while (true) {
                // A return of -1 marks end of stream; any other count, including 0, is copied to
                // the output.
                int length = in.read(buff);

                if (-1 != length) {
                    out.write(buff, 0, length);

                } else {
                    break;
                }
            }

            // Closing the buffered wrapper also closes the caller's stream, so callers must not
            // use that stream afterwards. The finally block closes it again after an error, and a
            // repeated close does no harm.
            in.close();
            out.close();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(in);
        }

        // Closing a ByteArrayOutputStream has no effect, so its bytes can still be read here.
        return out.toByteArray();
    }

    /**
     * 画面の高さ取得.
     *
     * @param context コンテキスト
     * @return 画面の高さ(px)
     */
    public static int getDisplayHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        Point size = new Point();
        // getSize reports the area the app can use, which can be smaller than the physical screen
        // because of system decorations.
        display.getSize(size);
        return size.y;
    }

    /**
     * 現在の画面の輝度を取得.
     *
     * @param context コンテキスト
     * @return 輝度
     */
    public static float getScreenBrightness(Context context) {
        float value = -1;
        try {
            // The system setting runs from 0 to 255 and is scaled to between 0.0 and 1.0, so 255
            // gives 1.0 and 128 gives about 0.502.
            value = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            value = value / 255.0f;

        } catch (Settings.SettingNotFoundException e) {
            // 端末の輝度が取得できない場合, デフォルト輝度(-1f)
        }

        // The fallback -1 is the same value WindowManager.LayoutParams uses for "no brightness
        // override".
        return value;
    }

    /**
     * 引っ張って更新するまでの距離.
     *
     * @param context コンテキスト
     * @return 距離(px)
     */
    public static int getSwipeDistance(Context context) {
        // 120 dp becomes 360 px at density 3.0, through dpToPx rounding.
        return dpToPx(context, 120);
    }

    /**
     * 並び替え順番の保存.
     *
     * @param context コンテキスト
     * @param sortOrder  並び替え
     */
    public static void saveSortOrder(Context context, MemoContract.SortOrder sortOrder) {
        SharedPreferences prefs = context.getSharedPreferences("AppConf", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The enum is stored by name; commit writes synchronously before returning.
        editor.putString("gamenmemo_sort_order", sortOrder.name());
        editor.commit();
    }

    /**
     * 並び替え項目の保存.
     *
     * @param context コンテキスト
     * @param sortField  並び替え
     */
    public static void saveSortField(Context context, String sortField) {
        SharedPreferences prefs = context.getSharedPreferences("AppConf", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("gamenmemo_sort_field", sortField);
        editor.commit();
    }

    /**
     * 保存した並び替え順番を取得.
     *
     * @param context コンテキスト
     * @return 並び替え順番
     */
    public static MemoContract.SortOrder getSortOrder(Context context) {
        SharedPreferences pref = context.getSharedPreferences("AppConf", Context.MODE_PRIVATE);
        // Defaults to DESC when nothing is saved; any stored value other than the DESC name is
        // read as ASC.
        String val = pref.getString("gamenmemo_sort_order", MemoContract.SortOrder.DESC.name());

        if (MemoContract.SortOrder.DESC.name().equals(val)) {
            return MemoContract.SortOrder.DESC;

        } else {
            return MemoContract.SortOrder.ASC;
        }
    }

    /**
     * 保存しているソートフィールドを取得.
     *
     * @param context コンテキスト
     * @return ソートフィールド
     */
    public static String getSortField(Context context) {
        SharedPreferences pref = context.getSharedPreferences("AppConf", Context.MODE_PRIVATE);
        // Defaults to the sort_order column when no field has been saved.
        String val = pref.getString("gamenmemo_sort_field", "sort_order");
        return val;
    }

    /**
     * 画像キャッシュをクリア.
     */
    public static void clearImageCaches() {
        ImageLoader loader = ImageLoader.getInstance();
        // Clears both caches on the shared singleton, which fails unless initImageLoader has
        // already run.
        loader.clearDiskCache();
        loader.clearMemoryCache();
    }

    /**
     * 画像キャッシュを初期化.
     *
     * @param context コンテキスト
     */
    public static void initImageLoader(Context context) {

        // resetViewBeforeLoading clears a view before a new load, so a recycled view does not
        // briefly show its previous picture.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_image_loading) // 読み込み中
                .showImageForEmptyUri(R.drawable.ic_image_failed) // エラー時
                .showImageOnFail(R.drawable.ic_image_failed) // エラー時
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .defaultDisplayImageOptions(options)
                .imageDownloader(new MemoImageDownloader(context))
                .build();
        // Configures the process-wide singleton that clearImageCaches and other ImageLoader users
        // rely on.
        ImageLoader.getInstance().init(config);
    }

    /**
     * URL からホストを取得.
     *
     * @param url URL
     * @return ホスト名
     */
    public static String getUrlHost(String url) {
        String host = "";
        try {
            if (!Strings.isNullOrEmpty(url)) {
                // Null, empty and malformed strings all give "", as do URLs that have no host
                // part.
                host = new URL(url).getHost();
            }

        } catch (MalformedURLException e) {
            // 不正な URL なら空文字
        }

        return host;
    }

    /**
     * URL からパスを取得.
     *
     * @param url URL
     * @return パス
     */
    private static String getUrlPath(String url) {
        String path = "";
        try {
            if (!Strings.isNullOrEmpty(url)) {
                path = new URL(url).getPath();
            }
        } catch (MalformedURLException e) {
            // 不正な URL なら空文字
        }

        return path;
    }

    /**
     * @param url 検索対象 URL 文字列
     * @return 画像対象URLならtrue
     */
    public static boolean isImageUrl(String url) {
        // The query and fragment are not part of the URL path, so a path ending in ".PNG" followed
        // by "?w=1" still counts as an image.
        String urlPath = getUrlPath(url);

        boolean supported = false;
        if (!Strings.isNullOrEmpty(urlPath)) {
            String lowerPath = urlPath.toLowerCase();
            supported = lowerPath.endsWith(".gif")
                    || lowerPath.endsWith(".png")
                    || lowerPath.endsWith(".jpg")
                    || lowerPath.endsWith(".jpeg")
                    || lowerPath.endsWith(".bmp")
                    || lowerPath.endsWith(".webp");
        }

        return supported;
    }

    /**
     * 画像を表示する HTML を生成.
     *
     * @param title タイトル
     * @param imageUrl 画像の URL
     * @return HTML文字列
     */
    public static String buildHtmlPage(String title, String imageUrl) {
        String format = "<html><head><title>%s</title></head><body><img src=\"%s\" style=\"%s\"></body></html>";

        String style = "width:100%; height:auto;";
        // Both values are HTML-escaped, so quotes or angle brackets in a title or URL cannot break
        // out of the title element or the src attribute.
        return String.format(format, htmlEncode(title), htmlEncode(imageUrl), style);
    }

    /**
     * HTML の特殊文字をエスケープ.
     *
     * @param text 文字列
     * @return エスケープ済みの文字列 (null なら空文字)
     */
    private static String htmlEncode(String text) {
        return text == null ? "" : TextUtils.htmlEncode(text);
    }

    /**
     * @return インポート/エクスポートで使用するフォーマット.
     */
    public static MemoContract.ArchiveFormat getSupportedFormat() {
        // KitKat and later use MHTML, Honeycomb up to Jelly Bean use XML, and older versions get
        // NOT_SUPPORTED.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return MemoContract.ArchiveFormat.MHTML;

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return MemoContract.ArchiveFormat.XML;

        } else {
            return MemoContract.ArchiveFormat.NOT_SUPPORTED;
        }
    }

    /**
     * 通知バーに表示.
     *
     * @param context コンテキスト
     */
    public static void showNotification(Context context) {

        // The memo count is queried on the calling thread each time the notification is posted or
        // refreshed.
        int memoCount = new ContentMemoStore(context).countAll();

        CharSequence noticeTitle = context.getText(R.string.app_name);

        // Locale.US keeps the count in ASCII digits whatever the device language is.
        String noticeContent = String.format(Locale.US, context.getString(R.string.show_in_bar_detail), memoCount);
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setTicker(noticeTitle)
                .setSmallIcon(R.drawable.ic_attachment)
                .setLargeIcon(largeIcon)
                .setContentTitle(noticeTitle)
                .setContentText(noticeContent)
                .setAutoCancel(false)
                .setOngoing(true);

        // 押したときの遷移
        Intent notifyIntent = new Intent(context, WebMemoActivity.class);

        notifyIntent.setAction(Intent.ACTION_MAIN);
        notifyIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // The extra lets WebMemoActivity tell that it was opened from this notification.
        notifyIntent.putExtra("jp.vellevio.webmemo.intent.extra.LAUNCH_FROM_NOTIFICATION", true);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

        /*
         * 戻るボタンで Activity を遷移するときのスタック.
         */
        stackBuilder.addParentStack(WebMemoActivity.class);
        // The parent activities declared for WebMemoActivity go below this intent, so Back from
        // the opened screen walks up that declared chain.
        stackBuilder.addNextIntent(notifyIntent);

        // FLAG_UPDATE_CURRENT with request code 0 reuses any existing PendingIntent and replaces
        // its extras with these.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        // notification
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Because the notification id is fixed at 1, calling this again updates the one ongoing
        // notification instead of adding another.
        notificationManager.notify(1, builder.build());
    }

    /**
     * Refresh.
     *
     * @param context コンテキスト
     * @param initScrollPos スクロールポジションを初期化するならtrue
     * @param initTabPos タブを先頭にもっていくならtrue
     */
    public static void sendRefreshBroadcast(Context context, boolean initScrollPos, boolean initTabPos) {
        Intent intent = new Intent("jp.vellevio.webmemo.APP_REFRESH");
        // The extras are added only when the flag is true, so receivers should treat a missing
        // extra as false.
        if (initScrollPos) {
            intent.putExtra("jp.vellevio.webmemo.intent.extra.EXTRA_INIT_SCROLL_POS", true);
        }

        if (initTabPos) {
            intent.putExtra("jp.vellevio.webmemo.intent.extra.EXTRA_INIT_TAB_POS", true);
        }

        // The broadcast is local, so only receivers registered through LocalBroadcastManager in
        // this process get it.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * DpをPxに変換.
     *
     * @param context コンテキスト
     * @param dp dp
     * @return px
     */
    public static int dpToPx(Context context, int dp) {
        final float scaleFactor = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel, so 120 dp at density 1.5 gives 180 px, and 1 dp at 0.75
        // gives 1.
        final int lessFactor = Math.round(dp * scaleFactor);
        return lessFactor;
    }

    /**
     * @param source 閉じるObject. nullなら何もしない
     */
    public static void closeQuietly(Closeable source) {
        if (source != null) {
            try {
                // Any exception from close is swallowed, and a null source is ignored.
                source.close();

            } catch (Exception e) {
                // 無視
            }
        }
    }
}
