/*
 * Sizes an ImageView from its drawable's aspect ratio, chosen by bit flags read once from XML
 * attributes in the constructor. onMeasure first derives the largest content box from the measure
 * specs minus padding, and may shrink that box to a fraction of a named ancestor view. It then
 * either fits the drawable inside the box, or derives height from width or width from height, and
 * passes EXACTLY specs to ImageView.onMeasure. Without a drawable, a usable intrinsic size or any
 * mode bit, the incoming specs pass through unchanged.
 */
package com.lannotra.murottal.mohamed.refaat.mp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    /**
     * Decoded from separate bits of aspectMode; both true means fit the drawable inside the box.
     */
    private final boolean heightFromWidth, widthFromHeight;
    /**
     * Holds -1 when no reference ancestor is set, which disables the capping walk.
     */
    private final int referenceViewId;
    /**
     * Fractions of the reference view's size; both at 1.0 also disable the capping walk.
     */
    private final double widthRatio, heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
                defStyle, 0);

        // Example: aspectMode 3 sets both bits, 1 sets only heightFromWidth, and the default 0
        // sets neither.
        heightFromWidth = ((a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 0x01) == 0x01);
        widthFromHeight = ((a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 0x02) == 0x02);
        referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        // The TypedArray must be recycled once all fields are read; every field is final, so
        // nothing is read from it later.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Padding is subtracted to get the content box and added back into every EXACTLY spec
        // built below.
        int horizontalExtras = getPaddingLeft() + getPaddingRight();
        int verticalExtras = getPaddingTop() + getPaddingBottom();

        double maxContentWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalExtras;
        double maxContentHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalExtras;

        // Limit the content size by a fraction of an enclosing reference view, if one is set.
        if (referenceViewId != (-1) && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // Walks up the ancestors and uses only the first one whose id matches. If none
            // matches, the sizes stay uncapped; the walk ends at the first parent that is no view.
            View view = (getParent() instanceof View) ? (View) getParent() : null;
            while (view != null) {
                if (view.getId() == referenceViewId) {
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    if (layoutParams != null) {
                        double maxViewWidth = -1;
                        double maxViewHeight = -1;
                        // A positive value is a fixed pixel size; MATCH_PARENT and WRAP_CONTENT
                        // are negative, so they fall back to the measured size. Example: width
                        // 1000, widthRatio 0.5, padding 20 gives 480.
                        if (layoutParams.width > 0) {
                            maxViewWidth = layoutParams.width * widthRatio
                                    - horizontalExtras;
                        } else {
                            maxViewWidth = (view.getMeasuredWidth()) * widthRatio
                                    - horizontalExtras;
                        }
                        if (layoutParams.height > 0) {
                            maxViewHeight = layoutParams.height * heightRatio
                                    - verticalExtras;
                        } else {
                            maxViewHeight = (view.getMeasuredHeight()) * heightRatio
                                    - verticalExtras;
                        }
                        // Only positive limits cap the box, so a reference measured at 0 leaves
                        // the spec size in force.
                        if (maxViewWidth > 0)
                            if (maxContentWidth > maxViewWidth)
                                maxContentWidth = maxViewWidth;
                        if (maxViewHeight > 0)
                            if (maxContentHeight > maxViewHeight)
                                maxContentHeight = maxViewHeight;
                    }
                    // Stops at the first matching ancestor even when it has no layout params.
                    break;
                }
                view = (view.getParent() instanceof View) ? (View) view.getParent() : null;
            }
        }

        Drawable drawable = this.getDrawable();
        if (drawable != null) {
            if (heightFromWidth && widthFromHeight) {

                double drawableWidth = drawable.getIntrinsicWidth();
                double drawableHeight = drawable.getIntrinsicHeight();

                if (drawableWidth > 0 && drawableHeight > 0) {
                    // The smaller scale keeps both sides inside the box. Example: box 400x300,
                    // drawable 200x100 gives scales 2 and 3; 2 wins, so content is 400x200.
                    double scale = Math.min(Math.abs(maxContentWidth / drawableWidth), Math.abs(maxContentHeight / drawableHeight));

                    // Adding 0.5 before the int cast rounds to the nearest pixel.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) ((drawableWidth * scale) + 0.5)
                                    + horizontalExtras,
                            MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) ((drawableHeight * scale) + 0.5)
                                            + verticalExtras,
                                    MeasureSpec.EXACTLY));
                } else {
                    // getIntrinsicWidth and getIntrinsicHeight return -1 when a drawable has no
                    // intrinsic size, so no ratio exists and the specs pass through.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                }
            } else {
                if (heightFromWidth) {
                    double w = drawable.getIntrinsicWidth();
                    if (w > 0) {
                        // Example: box width 300, drawable 200x100 gives height 150 plus vertical
                        // padding; the width spec is kept.
                        double height = maxContentWidth * drawable.getIntrinsicHeight() / w;
                        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                                ((int) (height + 0.5) + verticalExtras), MeasureSpec.EXACTLY));
                    } else {
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                    }

                } else {
                    if (widthFromHeight) {
                        double h = drawable.getIntrinsicHeight();
                        if (h > 0) {
                            // Example: box height 300, drawable 200x100 gives width 600 plus
                            // horizontal padding; the height spec is kept.
                            double width = maxContentHeight * drawable.getIntrinsicWidth() / h;
                            super.onMeasure(MeasureSpec.makeMeasureSpec(
                                    ((int) (width + 0.5) + horizontalExtras), MeasureSpec.EXACTLY),
                                    heightMeasureSpec);

                        } else {
                            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                        }

                    } else {
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    }
                }
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
