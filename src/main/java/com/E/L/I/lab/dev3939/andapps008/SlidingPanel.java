/*
 * A LinearLayout panel that reads a slide duration from XML and preloads a fade animation. Its
 * listener hides the panel once an animation ends. SavedState carries a visibility value through a
 * Parcel after the superclass state.
 */
package com.E.L.I.lab.dev3939.andapps008;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    //The duration of the slide
    private int duration = 300;

    private boolean animating = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        //Get the duration of the slide
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // The default of 300 matches the field initializer, so leaving out slideDuration keeps the
        // same duration.
        duration = arr.getInt(R.styleable.SlidingPanel_slideDuration, 300);
        // Recycling returns the TypedArray to the pool, and it must not be read after this.
        arr.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * Stores visibility next to the superclass view state so it can outlive recreation.
     */
    static class SavedState extends BaseSavedState {
        int visibility;

        private SavedState(Parcel source) {
            super(source);
            // This read must stay in the same order as writeToParcel, after the superclass data,
            // or the fields will be misread.
            visibility = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);

            out.writeInt(visibility);
        }

        /**
         * Parcelable needs this static CREATOR to rebuild SavedState instances from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            //Do nothing
        }

        @Override
        public void onAnimationEnd(final Animation animation) {
            // GONE rather than INVISIBLE takes the panel out of layout, so neighbouring views
            // reclaim its space.
            SlidingPanel.this.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            //Do nothing

        }
    };
}
