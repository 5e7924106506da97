/*
 * TextView that always reports itself focused and ignores focus losses, so focus-dependent
 * behaviour such as marquee scrolling keeps running.
 */
package com.E.L.I.lab.dev3939.andapps008;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean isFocused() { return true; }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Only focus gains reach TextView; a loss is dropped so it cannot stop that behaviour.
        if (focused) super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        // Window focus losses are likewise kept from TextView.
        if (focused) super.onWindowFocusChanged(focused);
    }
}
