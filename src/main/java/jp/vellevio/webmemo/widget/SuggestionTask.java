/*
 * Builds search suggestions for a typed query off the UI thread. onPreExecute creates an empty
 * three-column cursor (_id, type, text). doInBackground appends matching memo titles, then up to
 * four web suggestions parsed from an XML suggest feed. onPostExecute hands the cursor to the
 * SearchSuggestionAdapter, whose bindView reads the type and text columns.
 */
package jp.vellevio.webmemo.widget;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;

import com.google.common.base.Strings;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import jp.vellevio.webmemo.folders.ContentMemoStore;
import jp.vellevio.webmemo.util.WebMemoUtils;

public final class SuggestionTask extends AsyncTask {
    private Context context;
    private SearchSuggestionAdapter adapter;

    /**
     * Created in onPreExecute, which AsyncTask runs before doInBackground adds rows.
     */
    private MatrixCursor results;

    public SuggestionTask(Context context, SearchSuggestionAdapter adapter) {
        this.context = context;
        this.adapter = adapter;
    }

    private Boolean loadSuggestions(String... params) {
        // The first parameter is the typed filter text; any further parameters are ignored.
        String filterText = params[0];

        ContentMemoStore memoStore = new ContentMemoStore(context);
        Cursor cursor = memoStore.queryFiltered(filterText, null, null, false);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                int memoId = cursor.getInt(cursor.getColumnIndex("_id"));
                String memoTitle = cursor.getString(cursor.getColumnIndex("title"));

                // Memo rows carry the memo id and type "gamenmemo" and are added before any web
                // rows.
                results.addRow(new Object[]{memoId, "gamenmemo", memoTitle});
            }

            cursor.close();
        }

        List<String> suggestions = new ArrayList<String>();

        InputStream inputStream = null;
        try {
            XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
            XmlPullParser xmlPullParser = xmlFactoryObject.newPullParser();
            URL url = new URL(WebMemoUtils.getGoogleSuggestUrl(context, filterText));

            inputStream = url.openConnection().getInputStream();

            xmlPullParser.setInput(inputStream, "UTF-8");

            int event = xmlPullParser.getEventType();
            // Only start tags named suggestion are read, and only their data attribute is kept.
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_TAG:
                        String name = xmlPullParser.getName();

                        if (name.equals("suggestion")) {
                            String data = xmlPullParser.getAttributeValue(null, "data");

                            // Empty values are skipped and at most four are kept; e.g. six
                            // non-empty suggestion tags give the first four.
                            if (!Strings.isNullOrEmpty(data) && suggestions.size() < 4) {
                                suggestions.add(data);
                            }
                        }
                }

                event = xmlPullParser.next();
            }
        } catch (Exception e) {
        } finally {
            // Any network or parse exception is swallowed above, so the task still returns the
            // memo rows and any suggestions read before the failure; closeQuietly runs in every
            // case.
            WebMemoUtils.closeQuietly(inputStream);
        }

        for (String suggestion : suggestions) {
            // Web rows use id 0 and type "search", which the adapter shows with the search icon.
            results.addRow(new Object[]{0, "search", suggestion});
        }

        return true;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return loadSuggestions((String[]) params);
    }

    @Override
    protected void onPreExecute() {
        results = new MatrixCursor(new String[]{"_id", "type", "text"});
    }

    @Override
    protected void onPostExecute(Object result) {
        // changeCursor replaces the adapter's cursor and closes the old one.
        adapter.changeCursor(results);
    }
}
