/*
 * Paints a drawable over the system-window inset edges of this FrameLayout, on top of its
 * children. The drawable is read from the insetForeground attribute at inflation; fitSystemWindows
 * then stores the insets and turns drawing on, and draw paints four edge strips after the
 * children.
 */
package com.E.L.I.lab.dev3939.andapps008;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {

    /**
     * Reused for each strip in draw, so no Rect is allocated per frame.
     */
    private Rect tempRect = new Rect();
    private Drawable statusBarBackground;
    private Rect insets;
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs, defStyleAttr);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        final TypedArray attributeArray = context.obtainStyledAttributes(attrs,
                R.styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);
        if (attributeArray == null) {
            return;
        }
        statusBarBackground = attributeArray.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        attributeArray.recycle();
        // Drawing stays off until fitSystemWindows supplies insets, since draw has nothing to
        // paint before then.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // Children are drawn first, so the strips land on top of them.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && statusBarBackground != null) {
            int saveCount = canvas.save();
            // Shifting by the scroll offset keeps the strips on the visible edges while content
            // scrolls.
            canvas.translate(getScrollX(), getScrollY());

	        // Top.
            tempRect.set(0, 0, width, insets.top);
            statusBarBackground.setBounds(tempRect);
            statusBarBackground.draw(canvas);

	        // Bottom
            tempRect.set(0, height - insets.bottom, width, height);
            statusBarBackground.setBounds(tempRect);
            statusBarBackground.draw(canvas);

				// Left.
            tempRect.set(0, insets.top, insets.left, height - insets.bottom);
            // The side strips span only between the top and bottom insets, so the corners are not
            // painted twice. With height 1920, top 63 and bottom 126, the left strip runs from y
            // 63 to 1794.
            statusBarBackground.setBounds(tempRect);
            statusBarBackground.draw(canvas);

				// Right.
            tempRect.set(width-insets.right, insets.top, width, height - insets.bottom);
            statusBarBackground.setBounds(tempRect);
            statusBarBackground.draw(canvas);

            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copying keeps draw independent of later changes to the caller's rect. Drawing is enabled
        // only when a drawable was read.
        this.insets = new Rect(insets);
        setWillNotDraw(statusBarBackground == null);
        ViewCompat.postInvalidateOnAnimation(this);
        // Returning true marks the insets as consumed; super is not called, so no padding is
        // applied from them.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Lets the drawable request redraws of this view while attached; the callback is cleared
        // again on detach.
        if (statusBarBackground != null) statusBarBackground.setCallback(this);
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (statusBarBackground != null) statusBarBackground.setCallback(null);
    }

    public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface OnInsetsCallback {
    }
}
