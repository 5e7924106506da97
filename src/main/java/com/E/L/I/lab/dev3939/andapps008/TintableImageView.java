/*
 * An ImageView that tints its image with a color filter chosen from a ColorStateList for the
 * current drawable state. The list comes from the tintColors attribute at construction or from
 * setImageTint, and it is applied again whenever the drawable state changes, if the list is
 * stateful.
 */
package com.E.L.I.lab.dev3939.andapps008;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/*
 * Displays an image and allows you color it
 * */
public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    /**
     * SRC_IN keeps the image's alpha and replaces its color with the tint.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadTintAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadTintAttributes(context, attrs, defStyleAttr);
    }

    // Applies the tint color for the current drawable state.
    private void applyTint(){
        if (tintList != null) {
            // Falls back to 0, which is transparent, when no state in the list matches.
            final int color = tintList.getColorForState(getDrawableState(), 0);
            setColorFilter(color, tintMode);
        }
    }

    // Load tintlist from attrs.
    private void loadTintAttributes(Context context, AttributeSet attrs, int defStyleAttr){
        // With a null context no attributes are read and no tint is set.
        if (context == null) {
            return;
        }

        // Load color list attributes.
            try {
                TintTypedArray a = TintTypedArray.obtainStyledAttributes
                        (context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);

                // A resource reference is resolved through AppCompatResources so color selector
                // resources load on older APIs; otherwise the attribute is read directly.
                int tintResId = a.getResourceId(R.styleable.TintableImageView_tintColors, 0);
                // Load color tint list.
                if (tintResId != 0) {
                    tintList = AppCompatResources.getColorStateList(context, tintResId);
                } else {
                    tintList = a.getColorStateList(R.styleable.TintableImageView_tintColors);
                }
                a.recycle();

                // Applies the loaded tint at once, so the first draw is already colored.
                applyTint();
            } catch (Resources.NotFoundException nfe) {
            // Ignore.
        }
    }

    /*
    * Assigns the tint color and mode for this drawable
    * */
    public final void setImageTint(ColorStateList tint, PorterDuff.Mode mode){
        // A null tint clears the color filter but still stores the new mode for later calls.
        tintList = tint;
        tintMode = mode;

        if (tintList != null){
            super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), mode);
            invalidate();
        }
        else{
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A stateless list gives the same color in every state, so it does not need to be applied
        // again.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }

}
