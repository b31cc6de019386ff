/*
 * Checks how AspectRatioImageView sizes itself from its adjust, ratioViewId, widthRatio and
 * heightRatio attributes. Each case builds the view with 10-pixel padding and an optional 200x100
 * drawable inside a 400x400 frame. It then measures the view with exact specs and compares the
 * measured size.
 */
package id.pelrerio.rohman;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * One activity per test instance serves as the context and, in one case, as the window the
     * frame is attached to.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** Inflates the view from attributes, puts it in a 400x400 frame and measures it. */
    private AspectRatioImageView measure(String adjust, String ratioViewId, boolean drawable, int wSpec, int hSpec) {
        // The ratios 0.5 and 0.25 apply to the named ancestor's 400x400 size to give the cap;
        // adjust and the ancestor id vary per case.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust)
                .addAttribute(R.attr.ratioViewId, ratioViewId)
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.25")
                .build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        // Ten on each side: the 20 taken from every cap and added back to every content size in
        // the expected values.
        view.setPadding(10, 10, 10, 10);
        if (drawable) {
            ShapeDrawable d = new ShapeDrawable();
            // A 2:1 intrinsic size, the ratio from which every expected height is derived.
            d.setIntrinsicWidth(200);
            d.setIntrinsicHeight(100);
            view.setImageDrawable(d);
        }
        FrameLayout frame = new FrameLayout(activity);
        // This is the id "@id/recycler" names, so those cases find the frame as the capping
        // ancestor.
        frame.setId(R.id.recycler);
        frame.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        frame.addView(view);
        // Measured directly, without measuring or laying out the frame first.
        view.measure(wSpec, hSpec);
        return view;
    }

    private static int exactly(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    @Test
    public void sizesToDrawableRatioWithinTheAncestorCap() {
        // Cap: 400 * 0.5 - 20 = 180 wide, 400 * 0.25 - 20 = 80 high; a 200x100 image fits as 160x80,
        // plus padding.
        AspectRatioImageView view = measure("width|height", "@id/recycler", true, exactly(1000), exactly(1000));
        assertEquals(180, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void measuringBranches() {
        // No ancestor with that id: no cap, the 280x280 content box holds 280x140.
        AspectRatioImageView view = measure("width|height", "@id/scrollview", true, exactly(300), exactly(300));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(160, view.getMeasuredHeight());
        // Nor in a window, where the walk ends at the root, whose parent is no view.
        activity.setContentView((View) view.getParent());
        view.measure(exactly(300), exactly(300));
        assertEquals(160, view.getMeasuredHeight());

        // Width adjust only: the width spec stays, the height follows the capped width (180 / 2 + 20).
        view = measure("width", "@id/recycler", true, exactly(300), exactly(300));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(110, view.getMeasuredHeight());

        // Height adjust only: the height spec stays, the width follows the capped height (80 * 2 + 20).
        view = measure("height", "@id/recycler", true, exactly(1000), exactly(300));
        assertEquals(180, view.getMeasuredWidth());
        assertEquals(300, view.getMeasuredHeight());

        // Without a drawable it measures normally.
        view = measure("width|height", "@id/recycler", false, exactly(300), exactly(250));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(250, view.getMeasuredHeight());
    }
}
