/*
 * Checks the app's custom views one at a time under Robolectric with native graphics, so drawing
 * into a Bitmap gives real pixels. Each test builds a view on the activity field and drives
 * measure, layout, draw, focus or pressed state directly. It then reads back the sizes, pixels,
 * focus, color filters or decoration heights. The measure helper gives a view an exact size and
 * lays it out at the origin, which the ancestor and RecyclerView cases need before children can
 * use their parent's dimensions.
 */
package com.E.L.I.lab.dev3939.andapps008;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomViewsTest {
    /**
     * JUnit creates a new instance for each test, so every test gets a freshly set-up HomeActivity
     * as its Context.
     */
    private final Activity activity = Robolectric.setupActivity(HomeActivity.class);

    /**
     * Measures the view at exactly width by height and lays it out at (0,0), so its getWidth,
     * getHeight and child layout match those numbers afterwards.
     */
    private static void measure(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    /**
     * Builds an AspectRatioImageView from attributes with heightRatio fixed at 0.5; match is the
     * aspectMatch value and ancestor is the ratioViewId reference.
     */
    private AspectRatioImageView ratioView(String match, String ancestor) {
        return new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMatch, match)
                .addAttribute(R.attr.ratioViewId, ancestor)
                .addAttribute(R.attr.heightRatio, "0.5")
                .build());
    }

    @Test
    public void aspectRatioImageViewSizesByDrawableRatioAndAncestorCap() {
        ColorDrawable drawable = new ColorDrawable(Color.RED) {
            @Override public int getIntrinsicWidth() { return 200; }
            @Override public int getIntrinsicHeight() { return 100; }
        };
        // With aspectMatch "1" and a 200x100 drawable, the width is fixed at 300 and the height
        // follows the drawable's ratio: 300*100/200 = 150, well under the 1000 AT_MOST bound.
        AspectRatioImageView byWidth = ratioView("1", "@id/screen_list");
        byWidth.setImageDrawable(drawable);
        byWidth.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(150, byWidth.getMeasuredHeight());

        // both sides: the ancestor's height, scaled by heightRatio 0.5, caps the available height
        FrameLayout ancestor = new FrameLayout(activity);
        // The ancestor carries the id named in ratioViewId and is measured before the child, so
        // its 160 px height already exists when the child measures.
        ancestor.setId(R.id.screen_list);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 160));
        measure(ancestor, 400, 160);
        AspectRatioImageView both = ratioView("3", "@id/screen_list");
        both.setImageDrawable(drawable);
        // Adding the child puts the ancestor with that id into the child's parent chain.
        ancestor.addView(both);
        both.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        // Traced: the cap gives 160*0.5 = 80 high, and at the drawable's 2:1 ratio that is 160
        // wide, inside the 400 AT_MOST width, so the width comes from the capped height.
        assertEquals(160, both.getMeasuredWidth());
        assertEquals(80, both.getMeasuredHeight());
    }

    @Test
    public void scrimIsDrawnOverTheInsetsOnly() {
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ff00ff00").build());
        measure(layout, 100, 100);
        // Top inset 10 and bottom inset 20, so in a 100 px layout the scrim should cover rows 0-9
        // and 80-99 only.
        layout.fitSystemWindows(new Rect(0, 10, 0, 20));
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        // (50,5) lies in the top inset and (50,90) in the bottom one; (50,50) is content, left
        // transparent (0) because nothing else draws there.
        assertEquals(Color.GREEN, bitmap.getPixel(50, 5));
        assertEquals(Color.GREEN, bitmap.getPixel(50, 90));
        assertEquals(0, bitmap.getPixel(50, 50));
    }

    @Test
    public void scrollingTextViewKeepsItsMarqueeWithoutFocus() {
        ScrollingTextView text = new ScrollingTextView(activity);
        // Losing window focus and then clearFocus would normally leave a view unfocused; this view
        // must still report focus afterwards.
        text.onWindowFocusChanged(false);
        text.clearFocus();
        assertTrue(text.isFocused());
    }

    @Test
    public void tintFollowsTheViewState() {
        TintableImageView image = new TintableImageView(activity, null);
        image.setImageDrawable(new ColorDrawable(Color.WHITE));
        // The empty state set matches every state, so it acts as the default; the state_pressed
        // entry comes first so it wins when the view is pressed.
        image.setImageTint(new ColorStateList(new int[][]{{android.R.attr.state_pressed}, {}},
                new int[]{Color.RED, Color.BLUE}), PorterDuff.Mode.SRC_IN);
        // The filters are compared by color and mode; while unpressed, the default BLUE entry
        // applies.
        assertEquals(new PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN), image.getColorFilter());
        image.setPressed(true);
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), image.getColorFilter());
    }

    /**
     * ViewHolder whose DividerAware answer is fixed when it is built, so the adapter chooses per
     * row whether that row asks for a divider.
     */
    static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerAware {
        final boolean divider;

        Holder(View view, boolean divider) {
            super(view);
            this.divider = divider;
        }

        @Override
        public boolean isDividerEnabled() {
            return divider;
        }
    }

    @Test
    public void dividersOnlyBeforeRowsThatAskForThem() {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.addItemDecoration(new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.VERTICAL));
        list.setAdapter(new RecyclerView.Adapter<Holder>() {
            @Override
            public Holder onCreateViewHolder(ViewGroup parent, int type) {
                View row = new View(activity);
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 10));
                // Only view type 1 asks for a divider, and getItemViewType gives that type to
                // position 2 alone.
                return new Holder(row, type == 1);
            }

            @Override
            public void onBindViewHolder(Holder holder, int position) {
            }

            @Override
            public int getItemViewType(int position) {
                return position == 2 ? 1 : 0;
            }

            @Override
            public int getItemCount() {
                return 4;
            }
        });
        // Four rows of 10 px fit in 400 px, so all four are laid out and getChildAt(i) is position
        // i.
        measure(list, 100, 400);
        RecyclerView.LayoutManager manager = list.getLayoutManager();
        int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        // Expected heights: position 1, just before the divider row, gets material_padding;
        // position 2 gets a nonzero height; position 3, after it, gets 0.
        assertEquals(padding, manager.getTopDecorationHeight(list.getChildAt(1)));
        assertNotEquals(0, manager.getTopDecorationHeight(list.getChildAt(2)));
        assertEquals(0, manager.getTopDecorationHeight(list.getChildAt(3)));
    }
}
