/*
 * Gives every item 4dp on all four sides. Two neighbouring cells end up 8dp apart, while the
 * grid's outer edge gets 4dp.
 */
package com.talrobex.dualspacepro.dualspace.adapter;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.talrobex.framework.utils.DensityUtils;

/**
 * Even space around each cell of the add-app grid.
 */
public class ItemSpaceDecoration extends RecyclerView.ItemDecoration {

    private static final float SPACE_DP = 4f;

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Converted on each call using the view's own context, so no Context is kept.
        int space = DensityUtils.dip2px(view.getContext(), SPACE_DP);
        outRect.set(space, space, space, space);
    }
}
