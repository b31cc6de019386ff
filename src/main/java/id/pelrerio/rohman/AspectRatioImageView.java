package id.pelrerio.rohman;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that can resize itself to the drawable's intrinsic aspect ratio. Its available space
 * can first be capped by an ancestor's size multiplied by widthRatio and heightRatio.
 */
public class AspectRatioImageView extends ImageView {
	private final boolean adjustHeight;
	private final boolean adjustWidth;
	private final int ratioViewId;
	private final double widthRatio, heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// adjust is a bit set: 0x01 enables width adjustment and 0x02 height adjustment. A
		// value of 3 enables both.
		adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x01) == 0x01;
		adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x02) == 0x02;
		// NO_ID means no ratio view. The cap is also skipped while both ratios keep their default of
		// 1.0.
		ratioViewId = a.getResourceId(R.styleable.AspectRatioImageView_ratioViewId, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Get the padding of the view
		final int pl = getPaddingLeft();
		final int pr = getPaddingRight();
		final int pt = getPaddingTop();
		final int pb = getPaddingBottom();
		final int pw = pl + pr;
		final int ph = pt + pb;

		double width = MeasureSpec.getSize(widthMeasureSpec) - pw;
		double height = MeasureSpec.getSize(heightMeasureSpec) - ph;
		
		/*
		 * Find out if image size to be adjusted to fit the ratio view which is specified via
		 * {@code ratioViewId}.
		 */
		if (ratioViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// Walks up the parent chain until the id matches, stopping at a parent that is no view
			// (a window's root). If no ancestor has that id, no cap is applied.
			View v = getParent() instanceof View ? (View) getParent() : null;
			while (v != null) {
				if (v.getId() == ratioViewId) {
					ViewGroup.LayoutParams lp = v.getLayoutParams();
					if (lp != null) {
						double baseWidth;
						// A positive explicit layout size wins. MATCH_PARENT, WRAP_CONTENT or 0
						// fall back to the ancestor's last measured size.
						if (lp.width > 0)
							baseWidth = lp.width;
						else
							baseWidth = v.getMeasuredWidth();
						
						double baseHeight;
						if (lp.height > 0)
							baseHeight = lp.height;
						else
							baseHeight = v.getMeasuredHeight();
						
						baseWidth *= widthRatio;
						baseHeight *= heightRatio;
						// Padding is removed after scaling, so the cap limits the content area.
						// Example: ancestor 400 wide, widthRatio 0.5, padding 10+10 gives 180.
						baseWidth -= pw;
						baseHeight -= ph;
						
						// The cap only ever shrinks the space. A non-positive base leaves the size
						// untouched.
						if (baseWidth > 0 && width > baseWidth)
							width = baseWidth;
						if (baseHeight > 0 && height > baseHeight)
							height = baseHeight;
					}
					break;
				}
				v = v.getParent() instanceof View ? (View) v.getParent() : null;
			}
		}
		
		// Obtain the image size.
		final Drawable d = getDrawable();
		
		// If image exists, we'll have to continue measuring!
		if (d != null) {
			// Get the image's intrinsic dimensions
			if (adjustWidth && adjustHeight) {
				final double iw = d.getIntrinsicWidth();
				final double ih = d.getIntrinsicHeight();
				// Fits the image inside the box while keeping its ratio. Example: a 200x100 image
				// in a 300x300 box scales by min(1.5, 3) = 1.5, giving 300x150.
				if (iw > 0 && ih > 0) {
					double scaleW = Math.abs(width / iw);
					double scaleH = Math.abs(height / ih);
					double scale = Math.min(scaleW, scaleH);
					// Adding 0.5 before the int cast rounds non-negative values to the nearest
					// pixel.
					width = (int) (iw * scale + 0.5);
					height = (int) (ih * scale + 0.5);
					
					// Padding is added back because the spec describes the whole view.
					width += pw;
					height += ph;
					
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) width, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) height, MeasureSpec.EXACTLY)
					);
				}
				else {
					// Drawables without an intrinsic size are measured normally.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (adjustWidth) {
				final double iw = d.getIntrinsicWidth();
				if (iw > 0) {
					final double ih = d.getIntrinsicHeight();
					
					// Only the height follows the ratio; the incoming width spec is kept. Example:
					// width 300 and a 200x100 image give height 150.
					height = (int) (width * ih / iw + 0.5);
					height += ph;
					
					super.onMeasure(
							widthMeasureSpec,
							MeasureSpec.makeMeasureSpec((int) height, MeasureSpec.EXACTLY)
					);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (adjustHeight) {
				final double ih = d.getIntrinsicHeight();
				if (ih > 0) {
					final double iw = d.getIntrinsicWidth();
					
					// Only the width follows the ratio; the incoming height spec is kept.
					width = (int) (height * iw / ih + 0.5);
					width += pw;
					
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) width, MeasureSpec.EXACTLY),
							heightMeasureSpec
					);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else {
				// No adjustment requested, measure like normal
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else {
			// No image, measure like normal
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
