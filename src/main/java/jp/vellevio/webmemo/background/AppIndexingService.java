package jp.vellevio.webmemo.background;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.appindexing.a.a;
import com.google.firebase.appindexing.a.b;
import com.google.firebase.appindexing.a_2;
import com.google.firebase.appindexing.e;
import com.google.firebase.appindexing.internal.Thing;

import java.util.ArrayList;
import java.util.Locale;

import jp.vellevio.webmemo.R;
import jp.vellevio.webmemo.folders.ContentMemoStore;

public class AppIndexingService extends IntentService {


    public AppIndexingService() {
        super("AppIndexingService");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        ArrayList<e> list = new ArrayList<>();

        ContentMemoStore db = new ContentMemoStore(getApplicationContext());
        // Both the sort and the order are passed as null. A null cursor skips the loop, and
        // nothing is submitted.
        Cursor cur = db.queryBySort(null, null);
        if (cur != null) {
            while (cur.moveToNext()) {
                String title = cur.getString(cur.getColumnIndex("title"));
                String url = cur.getString(cur.getColumnIndex("url"));
                int id = cur.getInt(cur.getColumnIndex("_id"));


                String deepUrl = String.format(Locale.US, "gamenmemo://main/item?id=%d", id);

                final b memo = new a("NoteDigitalDocument")
                        .b(String.format("%s - %s", getString(R.string.app_name), title))
                        .a(url);

                Preconditions.checkNotNull(deepUrl);
                // The link is written straight into the d field, which the Thing constructor below
                // reads as one of its arguments.
                memo.d = deepUrl;

                // Build the indexable entry from the builder's fields
                list.add(new Thing(new Bundle(memo.a), memo.c_3 == null ? e.a.a : memo.c_3,
                        memo.d, memo.b));

            }
            // The cursor is closed only after all rows have been read.
            cur.close();
        }

        // An empty store makes no call on a_2 at all.
        if(list.size() > 0) {
            e[] memos = list.toArray(new e[list.size()]);
            a_2.a().b();
            a_2.a().a(memos);
        }

    }
}
