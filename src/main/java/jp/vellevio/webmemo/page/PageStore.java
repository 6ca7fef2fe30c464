/*
 * Maps on-screen positions to numbered preference slots of saved pages and reads each slot's
 * fields from the "AppConf" shared preferences. init must run first, because it stores the context
 * and preferences in static fields that every other method reads. rebuildOrder scans the slots,
 * merges newly found files with the previously saved order, and fills the shared picIds list. The
 * screen getters use that list to turn a position into a slot number. All state is static, so one
 * rebuild changes what every later getter returns.
 */
package jp.vellevio.webmemo.page;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import jp.vellevio.webmemo.backup.MemoContract;
import jp.vellevio.webmemo.util.AppConstants;

public final class PageStore {

    /**
     * A position in this list is a screen id, and its value is the slot number found by findIndex.
     * Only rebuildOrder rewrites it.
     */
    private static ArrayList<Integer> picIds = new ArrayList<>();

    private static SharedPreferences prefs;
    private static Context context;

    /**
     * ソート順の再構築
     */
    public static int rebuildOrder() {
        // Any exception shows its message as a long Toast. picIds keeps whatever was added before
        // the failure, and its size is still returned.
        try {
            picIds.clear();

            // 次の一覧を作成(ファイル名)
            ArrayList<String> indexList = new ArrayList<>();
            // Slots 0 to 255 are scanned. For each slot the first non-empty value among the image,
            // HTML and web-archive paths is used.
            for (int j = 0; j < 256; j++) {

                String sIndex = AppConstants.numberFormat.format(j);
                String picfn = prefs.getString("PICFILENAME-" + sIndex, "");


                if (picfn.isEmpty()) {
                    picfn = prefs.getString("HTMFILEPATH-" + sIndex, "");
                    if (picfn.isEmpty()) {
                        picfn = prefs.getString("WEBARCHIVEFILEPATH-" + sIndex, "");
                    }
                }
                // The key is the name with its prefix removed: "PIC-abc.png" becomes "abc.png",
                // and a path under storageDir loses the directory plus one separator character.
                // Values matching neither are skipped.
                if(picfn.startsWith("PIC-")){
                    indexList.add(picfn.substring(4));
                }
                else if(picfn.startsWith(AppConstants.storageDir)) {
                    indexList.add(picfn.substring(AppConstants.storageDir.length()+1));
                }
            }
            // 次の一覧をソート(ファイル名)
            Collections.sort(indexList, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    String e1 = (String) o1;
                    String e2 = (String) o2;
                    return e2.compareTo(e1);
                }
            });

            // 前回の一覧を取得(ファイル名)
            ArrayList<String> orderList = new ArrayList<>();
            try {
                // An unset list splits into a single empty string, which the isEmpty check drops,
                // so orderList starts empty on the first run.
                String[] sOrderList = prefs.getString("PicIdOrderList", "").split(",");
                for(String order : sOrderList){
                    if(!order.isEmpty()){
                        orderList.add(order);
                    }
                }
            } catch (Exception ex) {
                Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
            }

            // 前回の一覧に無いファイル(新しいファイル)をリストに登録
            ArrayList<String> destArray = new ArrayList<>();

            // New names come first in descending order, then saved names that still exist, in
            // their saved order. For example, found c,b,a with saved a,x,b gives c,a,b, and x is
            // dropped.
            for (String item : indexList) {
                if (!orderList.contains(item)) {
                    int pid = findIndex(item);
                    picIds.add(pid);
                    destArray.add(item);
                }
            }

            // 前回の一覧のうち次の一覧に存在するファイルをリストに登録
            for (String item : orderList) {
                if (indexList.contains(item)) {
                    int pid = findIndex(item);
                    picIds.add(pid);
                    destArray.add(item);
                }
            }


            // Joins with commas and no trailing comma. An empty result stores an empty string.
            String dest = "";
            for (String s : destArray) {
                if(!dest.isEmpty()){
                    dest +=",";
                }
                dest += s;
            }
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("PicIdOrderList", dest);
            // commit writes synchronously, so the next rebuild reads this order.
            editor.commit();
        } catch (Exception ex) {
            Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
        }

        return picIds.size();
    }

    /**
     * Idを取得
     */
    public static int getPicId(int screenId) {
        // Returns -1 past the end. A negative screenId is not checked here, so get throws for it.
        if(picIds.size() > screenId) {
            return picIds.get(screenId);
        }
        else{
            return -1;
        }
    }

    /**
     * ファイル名からIDを特定
     */
    private static int findIndex(String fn) {

        //　該当のファイルを保持しているプリファレンス上での位置をサーチ
        for (int j = 0; j < 256; j++) {
            // A slot matches when any of its three paths contains fn as a substring. The lowest
            // matching slot wins, and -1 means no slot holds it.
            String imageFileName = prefs.getString(String.format("PICFILENAME-%03d", j),"");
            String htmFilePath = prefs.getString(String.format("HTMFILEPATH-%03d", j),"");
            String webArchiveFilePath = prefs.getString(String.format("WEBARCHIVEFILEPATH-%03d", j),"");

            if (!imageFileName.isEmpty() && imageFileName.contains(fn)) {
                return j;
            } else if (!htmFilePath.isEmpty() && htmFilePath.contains(fn)) {
                return j;
            } else if (!webArchiveFilePath.isEmpty() && webArchiveFilePath.contains(fn)) {
                return j;
            }
        }
        return -1;
    }

    /**
     * Must run before any other method, since all of them read prefs.
     */
    public static void init(Context ctx){
        context = ctx;
        // preference objecを取得する
        prefs = ctx.getSharedPreferences("AppConf", Context.MODE_PRIVATE);
    }


    /**
     * An out-of-range position gives an empty string here and in getUrl. The file getters below
     * give null for it, and an empty string when the slot's key is unset.
     */
    public static String getTitle(int screenId) {
        String title;

        if(picIds.size() > screenId) {
            int picId = getPicId(screenId);
            title = prefs.getString(String.format("TITLE-%03d", picId),"");
        }
        else{
            title = "";
        }
        return title;
    }

    public static String getUrl(int screenId) {
        String url;

        if(picIds.size() > screenId) {
            int picId = getPicId(screenId);
            url = prefs.getString(String.format("URL-%03d", picId),"");
        }
        else{
            url = "";
        }
        return url;
    }

    public static String getThumbnailFileName(int screenId) {

        if(picIds.size() > screenId) {
            int picId = getPicId(screenId);
            return prefs.getString(String.format("THUMBNAILFILENAME-%03d", picId),"");
        }
        else{
            return null;
        }
    }

    public static String getFaviconFileName(int screenId) {

        if(picIds.size() > screenId) {
            int picId = getPicId(screenId);
            return prefs.getString(String.format("FAVICONFILENAME-%03d", picId),"");
        }
        else{
            return null;
        }
    }

    public static String getPicFileName(int screenId) {

        if(picIds.size() > screenId) {
            int picId = getPicId(screenId);
            return prefs.getString(String.format("PICFILENAME-%03d", picId),"");
        }
        else{
            return null;
        }
    }

    public static String getHtmFilePath(int screenId) {

        if(picIds.size() > screenId) {
            int picId = getPicId(screenId);
            return prefs.getString(String.format("HTMFILEPATH-%03d", picId),"");
        }
        else{
            return null;
        }
    }

    public static String getEncoding(int screenId) {

        if(picIds.size() > screenId) {
            int picId = getPicId(screenId);
            return prefs.getString(String.format("ENCODING-%03d", picId),"");
        }
        else{
            return null;
        }
    }

    public static String getWebArchiveFilePath(int screenId) {

        if(picIds.size() > screenId) {
            int picId = getPicId(screenId);
            return prefs.getString(String.format("WEBARCHIVEFILEPATH-%03d", picId),"");
        }
        else{
            return null;
        }
    }

    public static String getWebArchiveFormat(int screenId) {

        if(picIds.size() > screenId) {
            int picId = getPicId(screenId);
            return prefs.getString(String.format("WEBARCHIVEFORMAT-%03d", picId),"");
        }
        else{
            return null;
        }
    }

    public static boolean hasContent(int screenId) {
        boolean hasContent =false;

        // Unlike the other getters, this one checks screenId >= 0, so -1 returns false instead of
        // throwing.
        if(screenId >= 0 && picIds.size() > screenId) {
            int picId = getPicId(screenId);
            String imageFileName = prefs.getString(String.format("PICFILENAME-%03d", picId),"");
            String htmFilePath = prefs.getString(String.format("HTMFILEPATH-%03d", picId),"");
            String webArchiveFilePath = prefs.getString(String.format("WEBARCHIVEFILEPATH-%03d", picId),"");

            if (!imageFileName.isEmpty()
                    || !htmFilePath.isEmpty()
                    || !webArchiveFilePath.isEmpty()) {

                hasContent = true;
            }
        }
        return hasContent;
    }


    /**
     * PageIDを指定してPageの種類を取得
     */
    public static MemoContract.SaveFormat getPageType(int pageId) {
        // Takes a slot number directly, not a screen position.
        String imageFileName = prefs.getString(String.format("PICFILENAME-%03d", pageId),"");
        String htmFilePath = prefs.getString(String.format("HTMFILEPATH-%03d", pageId),"");
        String webArchiveFilePath = prefs.getString(String.format("WEBARCHIVEFILEPATH-%03d", pageId),"");

        // Checks the web archive, then HTML, then image, which is the reverse of the priority
        // rebuildOrder uses when it picks a slot's file name. A slot with none of them is UNKNOWN.
        if (!webArchiveFilePath.isEmpty()) {
            return MemoContract.SaveFormat.WEBARCHIVE;
        } else if (!htmFilePath.isEmpty()) {
            return MemoContract.SaveFormat.HTML;
        } else if (!imageFileName.isEmpty()) {
            return MemoContract.SaveFormat.IMAGE;
        }
        return MemoContract.SaveFormat.UNKNOWN;
    }

}
