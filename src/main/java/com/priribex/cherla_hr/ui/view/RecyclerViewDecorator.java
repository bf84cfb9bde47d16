/*
 * Draws a horizontal divider drawable under every attached child of a RecyclerView except the last
 * one, painting over the items after they are drawn. The left edge comes from the constructor. The
 * right edge is the parent's width less the horizontal margin dimension. Each divider starts at
 * the child's bottom plus its bottom margin and is as tall as the drawable's intrinsic height.
 */
package com.priribex.cherla_hr.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.priribex.cherla_hr.R;

/**
 * Draws a divider below each item except the last one.
 */

public class RecyclerViewDecorator extends RecyclerView.ItemDecoration {

    private Drawable mDivider;
    private Context mContext;

    private int dividerLeft;


    /**
     * dividerLeft arrives as a float, such as a dimension, and is truncated toward zero, so 15.8
     * becomes 15.
     */
    public RecyclerViewDecorator(Context context, float dividerLeft) {
        mContext = context;
        this.dividerLeft = (int) dividerLeft;
        mDivider = ContextCompat.getDrawable(context, R.drawable.view_divider);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int dividerRight = parent.getWidth() -
                (int) mContext.getResources().getDimension(R.dimen.activity_horizontal_margin);

        int childCount = parent.getChildCount();
        // Stops at childCount - 1 so the last attached child gets no divider; with zero or one
        // child nothing is drawn.
        for (int i = 0; i < childCount - 1; i++) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + mDivider.getIntrinsicHeight();

            mDivider.setBounds(dividerLeft, top, dividerRight, bottom);
            mDivider.draw(c);
        }
    }
}
