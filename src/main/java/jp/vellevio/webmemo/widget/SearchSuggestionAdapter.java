/*
 * Cursor adapter for the search suggestion dropdown; each row shows an icon and a text. It starts
 * with no cursor, and rows arrive later through changeCursor. newView inflates the row layout once
 * and caches its two views in a ViewHolder tag. bindView reuses them to show the "text" column and
 * picks the icon from the "type" column.
 */
package jp.vellevio.webmemo.widget;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import jp.vellevio.webmemo.R;

public final class SearchSuggestionAdapter extends SimpleCursorAdapter {
    public SearchSuggestionAdapter(Context context, String[] from, int[] to) {
        // The cursor starts as null; the flag registers a content observer on each cursor the
        // adapter is given.
        super(context, R.layout.search_suggestion, null, from, to, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Relies on newView having set this tag on the row.
        ViewHolder holder = (ViewHolder) view.getTag();

        String dataType = cursor.getString(cursor.getColumnIndex("type"));

        // Only the exact type "search" gets the web search icon; every other type, such as the
        // "gamenmemo" rows, gets the memo icon.
        if (dataType.equals("search")) {
            holder.icon.setImageResource(R.drawable.ic_search_google);
        } else {
            holder.icon.setImageResource(R.drawable.ic_search_memo);
        }

        String suggestion = cursor.getString(cursor.getColumnIndex("text"));
        holder.text.setText(suggestion);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.search_suggestion, null, true);
        ViewHolder holder = new ViewHolder();

        holder.icon = (ImageView) view.findViewById(R.id.image);
        holder.text = (TextView) view.findViewById(R.id.text);
        view.setTag(holder);

        return view;
    }

    final static class ViewHolder {
        public ImageView icon;
        public TextView text;
    }
}
