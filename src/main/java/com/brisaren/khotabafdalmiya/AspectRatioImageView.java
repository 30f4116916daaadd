/*
 * Sizes an image view so that it keeps its drawable's aspect ratio. The constructor reads the XML
 * attributes once into final fields: a bit mask choosing which dimension is derived, an optional
 * ancestor id, and width and height ratios. onMeasure first shrinks the available content size to
 * a fraction of that ancestor's size. It then uses the drawable's intrinsic size to compute exact
 * measure specs for the adjusted dimension and hands them to ImageView.onMeasure. When the mask is
 * zero, there is no drawable or the needed intrinsic size is not positive, the incoming specs pass
 * through unchanged.
 */
package com.brisaren.khotabafdalmiya;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean adjustHeight;
    private final boolean adjustWidth;
    private final int parentViewId;
    private final double widthRatio;
    private final double heightRatio;

    /*
     * (non-Javadoc)
     * @see android.view.View#View(android.content.Context, android.util.AttributeSet)
     */
    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }
    /*
     * (non-Javadoc)
     * @see android.view.View#View(android.content.Context, android.util.AttributeSet, int)
     */
    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray values = context.obtainStyledAttributes(attrs, ViewResources.Styleable.AspectRatioImageView, defStyle, 0);
        // The adjust attribute is a bit mask defaulting to 0, meaning no adjustment: bit 1 sets
        // adjustWidth, bit 2 sets adjustHeight, and 3 turns on both.
        final int axes = values.getInt(R.styleable.AspectRatioImageView_adjust, 0);
        adjustWidth = (axes & 1) == 1;
        adjustHeight = (axes & 2) == 2;
        // By default no ancestor is used to cap the size.
        parentViewId = values.getResourceId(R.styleable.AspectRatioImageView_parentView, View.NO_ID);
        // Both ratios default to 1.0, and the ancestor cap in onMeasure is applied only when a
        // parent id is given and at least one ratio differs from 1.
        widthRatio = values.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = values.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // The TypedArray must be recycled after the last read, and every value has already been
        // copied into fields by this point.
        values.recycle();
    }

    /*
     * (non-Javadoc)
     * @see android.widget.ImageView#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
    {
        final int drawableWidth;
        final int drawableHeight;
        final int measuredWidth;
        final int measuredHeight;
        final int paddingWidth = getPaddingLeft() + getPaddingRight();
        final int paddingHeight = getPaddingTop() + getPaddingBottom();
        // The available content size is the spec size minus padding, so it can go negative when
        // the padding exceeds the spec size.
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double newHeight;
        double newWidth;

        // Limit the available size by a fraction of the given ancestor's size.
        if ((parentViewId != View.NO_ID) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
            // Walks up the hierarchy looking for the ancestor with the configured id; the loop
            // ends at the first parent that is not a View, and without a match the maxima stay
            // unchanged.
            for (ViewParent parent = getParent(); parent instanceof View; parent = parent.getParent()) {
                final View view = (View)parent;
                if (view.getId() == parentViewId) {
                    final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    if (layoutParams != null) {
                        // A positive layout width is a fixed size in pixels, while MATCH_PARENT
                        // and WRAP_CONTENT are negative and fall through to the ancestor's last
                        // measured width. Example: layout width 400, ratio 0.5 and padding 20 give
                        // 180.
                        if (layoutParams.width > 0) {
                            newWidth = (double)layoutParams.width * widthRatio - paddingWidth;
                        } else {
                            newWidth = (double)view.getMeasuredWidth() * widthRatio - paddingWidth;
                        }
                        if (layoutParams.height > 0) {
                            newHeight = (double)layoutParams.height * heightRatio - paddingHeight;
                        } else {
                            newHeight = (double)view.getMeasuredHeight() * heightRatio - paddingHeight;
                        }
                        // The cap can only lower a maximum and ignores results that are not
                        // positive; for example, a maxWidth of 300 against a computed 180 becomes
                        // 180.
                        if ((newHeight > 0.0) && (maxHeight > newHeight)) {
                            maxHeight = newHeight;
                        }
                         if ((newWidth > 0.0) && (maxWidth > newWidth)) {
                            maxWidth = newWidth;
                        }
                    }
                    // Only the first matching ancestor is used.
                    break;
                }
            }
        }

        final Drawable drawable = getDrawable();
        if (drawable != null) {
            if (adjustWidth && adjustHeight) {
                drawableHeight = drawable.getIntrinsicHeight();
                drawableWidth = drawable.getIntrinsicWidth();
                // Drawables without an intrinsic size report -1, so any size that is not positive
                // falls back to the default measurement.
                if ((drawableWidth > 0) && (drawableHeight > 0)) {
                    // Fits the drawable inside both maxima. With maxWidth 300, maxHeight 200 and a
                    // 100 by 50 drawable the scales are 3 and 4, so 3 wins and the view is 300 by
                    // 150 plus padding. Math.abs keeps the scale non-negative even if a maximum
                    // went negative.
                    final double scale = Math.min(Math.abs(maxWidth / (double)drawableWidth), Math.abs(maxHeight / (double)drawableHeight));
                    // Adding 0.5 before the int cast rounds to the nearest pixel.
                    measuredHeight = (int)(((double)(drawableHeight) * scale) + 0.5) + paddingHeight;
                    measuredWidth = (int)(((double)(drawableWidth) * scale) + 0.5) + paddingWidth;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {
                drawableHeight = drawable.getIntrinsicHeight();
                drawableWidth = drawable.getIntrinsicWidth();
                if (drawableWidth > 0) {
                    // With only bit 1 set, the width spec is kept and the height is derived from
                    // the available width: maxWidth 300 and a 200 by 100 drawable give a height of
                    // 150 plus padding.
                    newHeight = maxWidth * (double)drawableHeight / (double)drawableWidth;
                    measuredHeight = (int)(newHeight + 0.5) + paddingHeight;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeight) {
                drawableHeight = drawable.getIntrinsicHeight();
                drawableWidth = drawable.getIntrinsicWidth();
                if (drawableHeight > 0) {
                    // With only bit 2 set, the height spec is kept and the width is derived from
                    // the available height, mirroring the case above.
                    newWidth = maxHeight * (double)drawableWidth / (double)drawableHeight;
                    measuredWidth = (int)(newWidth + 0.5) + paddingWidth;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
