package jp.vellevio.webmemo.widget;

import android.content.Context;
import android.database.Cursor;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import jp.vellevio.webmemo.backup.MemoRepository;
import jp.vellevio.webmemo.folders.ContentMemoStore;
import jp.vellevio.webmemo.util.WebMemoUtils;

public final class MemoImageDownloader extends BaseImageDownloader {
    private MemoRepository store;

    public MemoImageDownloader(Context context) {
        super(context);

        store = new ContentMemoStore(context);
    }

    @Override
    protected final InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException {
        InputStream stream = null;

        if (imageUri.startsWith("db://")) {
            String data = imageUri.substring(5);
            String type = data.substring(0, data.indexOf("/"));
            int id = Integer.parseInt(data.substring(data.indexOf("/") + 1));

            byte[] faviconBytes = null;
            byte[] thumbnailBytes = null;
            String url = null;
            Cursor cursor = store.queryById(id);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    if (type.equals("favicon")) {
                        faviconBytes = cursor.getBlob(cursor.getColumnIndex("favicon"));
                    }

                    if (type.equals("thumbnail")) {
                        thumbnailBytes = cursor.getBlob(cursor.getColumnIndex("thumbnail"));
                    }

                    // The url column is read for either type; it is needed only to fetch a missing
                    // favicon.
                    url = cursor.getString(cursor.getColumnIndex("url"));
                }

                cursor.close();
            }

            byte[] dbImage = null;

            // At most one blob is set, since each is read only for its matching type.
            if (faviconBytes != null) {
                dbImage = faviconBytes;
            }
            if (thumbnailBytes != null) {
                dbImage = thumbnailBytes;
            }

            if (dbImage == null) {
                if (type.equals("favicon")) {
                    // The host comes from the url column read above.
                    URL faviconUrl = new URL(String.format("http://www.google.com/s2/favicons?domain=%s", WebMemoUtils.getUrlHost(url)));
                    return faviconUrl.openStream();
                }
                if (type.equals("thumbnail")) {
                    // a missing thumbnail has no fallback source, so no stream is given
                    return null;
                }
            }
            stream = new ByteArrayInputStream(dbImage);
        } else {
            stream = super.getStreamFromOtherSource(imageUri, extra);
        }

        return stream;
    }
}
