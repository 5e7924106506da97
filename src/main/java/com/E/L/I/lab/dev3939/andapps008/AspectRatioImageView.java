/*
 * An ImageView that measures itself so the drawable keeps its proportions. The constructor reads
 * from XML attributes which sides to match, an ancestor id and two ratios. onMeasure takes the
 * space the parent offers inside the padding and may cap it by a ratio of that ancestor's size. It
 * then sizes one or both sides from the drawable's intrinsic size and hands exact specs to
 * ImageView. With no drawable, or no side to match, ImageView measures as usual.
 */
package com.E.L.I.lab.dev3939.andapps008;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	
	/**
	 * Both this and widthRatio default to 1.0, and onMeasure skips the ancestor cap while both
	 * still equal it.
	 */
	private final double heightRatio;
	private final boolean matchHeight;
	private final boolean matchWidth;
	/**
	 * Holds -1 when the attribute is absent, which turns off the ancestor cap in onMeasure.
	 */
	private final int ratioViewId;
	private final double widthRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);

		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Bit 0 of aspectMatch turns on matchWidth and bit 1 turns on matchHeight, so a value of 3
		// sets both.
		this.matchWidth = ((typedArray.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 1) == 1);
		this.matchHeight = ((typedArray.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 0x2) == 2);
		this.ratioViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_ratioViewId, -1);
		this.widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
		this.heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);
		typedArray.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();
		// Space inside the padding, taken from the spec's size whatever its mode.
		double availableWidth = -horizontalPadding + View.MeasureSpec.getSize(widthMeasureSpec);
		double availableHeight = -verticalPadding + View.MeasureSpec.getSize(heightMeasureSpec);
		if ((this.ratioViewId != -1) && ((this.widthRatio != 1.0D) || (this.heightRatio != 1.0D)))
		{
			// Walk up to the ancestor whose size, scaled by the ratios, limits this view
			for (ViewParent parent = getParent(); parent instanceof View; parent = ((View)parent).getParent())
			{
				if (((View)parent).getId() != this.ratioViewId)
					continue;

				ViewGroup.LayoutParams layoutParams = ((View)parent).getLayoutParams();
				if (layoutParams == null)
					break;

				// A positive fixed layout width wins over the measured one; MATCH_PARENT and
				// WRAP_CONTENT are negative, so those fall back to the measured width. For
				// example, a 1000 px ancestor with ratio 0.5 and 20 px of padding gives a cap of
				// 480.
				double maxWidth = this.widthRatio * (((View)parent).getMeasuredWidth());
				if (layoutParams.width > 0)
					maxWidth = this.widthRatio * layoutParams.width;

				maxWidth -= horizontalPadding;

				double maxHeight = this.heightRatio * (((View)parent).getMeasuredHeight()) - verticalPadding;
				if (layoutParams.height > 0)
					maxHeight = this.heightRatio * layoutParams.height - verticalPadding;

				// The cap only ever shrinks the available size; a non-positive cap, such as from
				// an ancestor not yet measured, is ignored.
				if ((maxWidth > 0.0D) && (availableWidth > maxWidth))
					availableWidth = maxWidth;

				// Only the first ancestor with the id is used; the loop ends there whether or not
				// the height gets capped.
				if ((maxHeight <= 0.0D) || (availableHeight <= maxHeight))
					break;

				availableHeight = maxHeight;
				break;
			}
		}
		Drawable drawable = getDrawable();
		if (drawable == null)
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		if ((this.matchWidth) && (this.matchHeight))
		{
			double intrinsicWidth = drawable.getIntrinsicWidth();
			double intrinsicHeight = drawable.getIntrinsicHeight();
			// Drawables with no intrinsic size report -1, so those fall back to ImageView's own
			// measuring.
			if ((intrinsicWidth <= 0.0D) || (intrinsicHeight <= 0.0D))
			{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else
			{
				// Fits both sides by the smaller scale. For example, 400x300 available with a
				// 200x100 drawable gives scale 2 and 400x200, plus padding.
				double scale = Math.min(Math.abs(availableWidth / intrinsicWidth), Math.abs(availableHeight / intrinsicHeight));
				// Adding 0.5 before the int cast rounds to the nearest pixel; padding is added
				// back so the exact size covers the whole view.
				super.onMeasure(View.MeasureSpec.makeMeasureSpec(horizontalPadding + (int)(scale * intrinsicWidth + 0.5D), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(verticalPadding + (int)(scale * intrinsicHeight + 0.5D), View.MeasureSpec.EXACTLY));
			}
		}
		else if (this.matchWidth)
		{
			double intrinsicWidth = drawable.getIntrinsicWidth();
			if (intrinsicWidth <= 0.0D)
			{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else
			{
				double intrinsicHeight = drawable.getIntrinsicHeight();
				// Height follows the available, possibly capped, width while the width spec goes
				// on unchanged; 300 wide with a 200x100 drawable gives 150 plus vertical padding.
				int scaledHeight = (int)(0.5D + availableWidth * intrinsicHeight / intrinsicWidth);
				super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(verticalPadding + scaledHeight, View.MeasureSpec.EXACTLY));
			}
		}
		else if (this.matchHeight)
		{
			double intrinsicHeight = drawable.getIntrinsicHeight();
			if (intrinsicHeight <= 0.0D)
			{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else
			{
				double intrinsicWidth = drawable.getIntrinsicWidth();
				// Mirror of the width case: 200 high with a 100x50 drawable gives a width of 400
				// plus horizontal padding.
				int scaledWidth = (int)(0.5D + availableHeight * intrinsicWidth / intrinsicHeight);
				super.onMeasure(View.MeasureSpec.makeMeasureSpec(horizontalPadding + scaledWidth, View.MeasureSpec.EXACTLY), heightMeasureSpec);
			}
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
