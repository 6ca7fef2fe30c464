/*
 * Binds two parallel lists, folder names and folder ids from the root down, to one clickable text
 * row each. The caller owns both lists, and the listener is set through the public field. Every
 * row but the last gets " >" after its name, so Home, A, B reads "Home >", "A >", "B". A tap
 * reports the id of the row that was tapped.
 */
package jp.vellevio.webmemo.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import jp.vellevio.webmemo.R;

/**
 * The breadcrumb: the folder names from the root down to the current folder; a tap opens that
 * folder through the listener.
 */
public final class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.PathHolder> {

    public interface OnFolderClickListener {
        void onFolderClick(int folderId);
    }

    /**
     * Read when a row is tapped, not when it is bound, so it may be set after rows exist. While it
     * is null, taps do nothing.
     */
    public OnFolderClickListener listener;
    private final LayoutInflater inflater;
    private final List<String> names;
    private final List<Integer> ids;

    public FolderAdapter(Context context, List<String> names, List<Integer> ids) {
        this.inflater = LayoutInflater.from(context);
        this.names = names;
        this.ids = ids;
    }

    final class PathHolder extends RecyclerView.ViewHolder {
        final TextView nameView;

        PathHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.name);
        }
    }

    @Override
    public int getItemCount() {
        // When the lists differ in length, only the shorter length is shown; for example, three
        // names with two ids give two rows.
        return Math.min(names.size(), ids.size());
    }

    @Override
    public PathHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PathHolder(inflater.inflate(R.layout.folder_path_item, parent, false));
    }

    @Override
    public void onBindViewHolder(PathHolder holder, int position) {
        // The id is copied into a final local, so the click handler keeps the id of the row it was
        // bound for.
        final int folderId = ids.get(position);
        holder.nameView.setText(position < getItemCount() - 1 ? names.get(position) + " >" : names.get(position));
        holder.nameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onFolderClick(folderId);
                }
            }
        });
    }
}
