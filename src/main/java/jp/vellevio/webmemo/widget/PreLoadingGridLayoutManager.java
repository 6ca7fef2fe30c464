/*
 * Overrides the hook the grid's layout pass calls to ask for off-screen space. The owner sets the
 * public field after construction.
 */
package jp.vellevio.webmemo.widget;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * A grid that lays out extraLayoutSpace pixels beyond the screen, so rows are ready before they
 * scroll in.
 */
public final class PreLoadingGridLayoutManager extends GridLayoutManager {

    public int extraLayoutSpace;

    public PreLoadingGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    protected int getExtraLayoutSpace(RecyclerView.State state) {
        // The initial value of zero, or any negative value, keeps the default extra space.
        return extraLayoutSpace > 0 ? extraLayoutSpace : super.getExtraLayoutSpace(state);
    }
}
