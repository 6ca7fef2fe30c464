/*
 * Lists the direct children of one folder from a cursor that the constructor queries once, sorted
 * by name ascending, and turns a tap on a row into a callback with that child's id. The cursor is
 * never requeried, so the rows show the folders as they were at construction. The owner must call
 * closeCursor when done, and after that the adapter reports zero rows. The caller-given layout
 * must contain a name view and a menu view.
 */
package jp.vellevio.webmemo.widget;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.vellevio.webmemo.R;
import jp.vellevio.webmemo.backup.MemoContract;
import jp.vellevio.webmemo.folders.ProviderFolderStore;

/**
 * The subfolders of folderId, by name; a tap hands the tapped folder to the listener.
 */
public final class FolderTreeAdapter extends RecyclerView.Adapter<FolderTreeAdapter.FolderHolder> {

    public interface OnSubfolderClickListener {
        void onSubfolderClick(int folderId);
    }

    public OnSubfolderClickListener listener;
    public final int folderId;
    private final LayoutInflater inflater;
    private final int layout;
    /**
     * Null after closeCursor; every reader checks for that.
     */
    private Cursor cursor;

    public FolderTreeAdapter(Context context, int layout, int folderId) {
        this.inflater = LayoutInflater.from(context);
        this.layout = layout;
        this.folderId = folderId;
        this.cursor = new ProviderFolderStore(context).queryChildren(folderId, "name", MemoContract.SortOrder.ASC);
    }

    final class FolderHolder extends RecyclerView.ViewHolder {
        final TextView nameView;

        FolderHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.name);
            // The menu view is hidden on every row, so the only action wired is the tap on the
            // whole row.
            itemView.findViewById(R.id.menu).setVisibility(View.GONE);
        }
    }

    /**
     * A second call finds the cursor already null and does nothing.
     */
    public void closeCursor() {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }

    @Override
    public int getItemCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public FolderHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FolderHolder(inflater.inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(FolderHolder holder, int position) {
        // A closed cursor or a position past the end leaves the holder unchanged, keeping the text
        // and listener from its earlier bind.
        if (cursor == null || !cursor.moveToPosition(position)) {
            return;
        }
        final int id = cursor.getInt(cursor.getColumnIndex("_id"));
        holder.nameView.setText(cursor.getString(cursor.getColumnIndex("name")));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSubfolderClick(id);
                }
            }
        });
    }
}
