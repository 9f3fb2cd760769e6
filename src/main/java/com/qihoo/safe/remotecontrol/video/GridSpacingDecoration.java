package com.qihoo.safe.remotecontrol.video;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Puts an equal gap between the cells of a grid with the given number of columns, and around its
 * edges.
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    private int columns = 1;
    private int spacing;

    public void setSpacing(int columns, int spacing) {
        this.columns = columns;
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int column = position % columns;
        // Each cell gives up the same width, so the columns stay equal.
        outRect.left = spacing - column * spacing / columns;
        outRect.right = (column + 1) * spacing / columns;
        outRect.top = position < columns ? spacing : 0;
        outRect.bottom = spacing;
    }
}
