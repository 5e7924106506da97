/*
 * Reserves space for a divider and draws it before RecyclerView items that opt in, and adds extra
 * padding before the first counted item and after the last item. A holder that implements
 * DividerAware decides for itself whether it gets a divider; any other holder uses the
 * defaultDividerEnabled flag. getItemOffsets and onDraw both ask shouldDivide, so the space that
 * is reserved and the dividers that are painted follow the same rule. Orientation is fixed at
 * construction and chooses the axis for both offsets and drawing.
 */
package com.E.L.I.lab.dev3939.andapps008;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    public interface DividerAware {
        boolean isDividerEnabled();
    }
    private Drawable divider;
    private int orientation;
    private boolean skipFirstItem;
    private boolean defaultDividerEnabled;
    private int itemPadding;
    private int defaultPadding;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // Reads the theme's listDivider drawable; index 0 is used because the attribute array
        // holds only that one entry.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {
                android.R.attr.listDivider
        });
        divider = a.getDrawable(0);
        a.recycle();
        // Only LinearLayoutManager's two orientations are accepted; anything else throws before
        // any other state is set.
        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        // With skipFirstItem true, the leading padding goes to position 1 instead of position 0.
        this.skipFirstItem = true;
        this.defaultPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        this.itemPadding = this.defaultPadding;
    }

    private boolean shouldDivide(View view, RecyclerView parent) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        if (holder instanceof DividerAware) {
            return ((DividerAware) holder).isDividerEnabled();
        } else {
            return this.defaultDividerEnabled;
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildLayoutPosition(view);
        int top = 0;
        int bot = 0;
        // Example with skipFirstItem true and 5 items: position 1 gets top padding and position 4
        // gets bottom padding. Because of the else-if, an item that is both the first counted item
        // and the last one (2 items, position 1) gets only top padding.
        if (position == (this.skipFirstItem ? 1 : 0)) {
            top = this.itemPadding;
        }
        else if (position == parent.getAdapter().getItemCount() - 1) {
            bot = this.itemPadding;
        }
        // Position 0 never reserves divider space. A divider item reserves the divider size plus
        // defaultPadding plus any leading padding, for example 2 + 16 + 16 = 34 px.
        if (position > 0 && shouldDivide(view, parent)) {
            if (this.orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, this.divider.getIntrinsicHeight() + (top + this.defaultPadding), 0, bot);
            }
            else {
                outRect.set(this.divider.getIntrinsicWidth() + (top + this.defaultPadding), 0, bot, 0);
            }
        }
        else {
            if (this.orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, top, 0, bot);
            }
            else {
                outRect.set(top, 0, bot, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int left;
        int right;
        int top;
        int bottom;
        if (this.orientation == LinearLayoutManager.VERTICAL) {
            left = parent.getPaddingLeft();
            right = parent.getWidth() - parent.getPaddingRight();
            int childCount = parent.getChildCount();
            int height = this.divider.getIntrinsicHeight();
            // Starts at child index 1, so the first attached child is never given a divider,
            // whatever its adapter position is.
            for (int i = 1; i < childCount; i++) {
                View view = parent.getChildAt(i);
                if (shouldDivide(view, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
                    // Adds the view's translation, rounded by adding 0.5 and truncating, so the
                    // divider follows items while they animate. It starts at the child's top edge
                    // less its top margin.
                    top = ((int) (view.getTranslationY() + 0.5f)) + (view.getTop() - params.topMargin);
                    bottom = top + height;
                    this.divider.setBounds(left, top, right, bottom);
                    this.divider.draw(canvas);
                }
            }
            return;
        }
        // In horizontal mode the divider spans the parent's padded height and sits at each child's
        // left edge less its left margin.
        top = parent.getPaddingTop();
        bottom = parent.getHeight() - parent.getPaddingBottom();
        int childCount = parent.getChildCount();
        int width = this.divider.getIntrinsicWidth();
        for (int i = 1; i < childCount; i++) {
            View view = parent.getChildAt(i);
            if (shouldDivide(view, parent)) {
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
                left = ((int) (view.getTranslationX() + 0.5f)) + (view.getLeft() - params.leftMargin);
                right = left + width;
                this.divider.setBounds(left, top, right, bottom);
                this.divider.draw(canvas);
            }
        }
    }
}
