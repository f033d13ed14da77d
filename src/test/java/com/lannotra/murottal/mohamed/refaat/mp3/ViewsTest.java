/*
 * Checks two parts of the app's setup under Robolectric: that Glide picks up the app's
 * decode-format setting, and that AspectRatioImageView sizes itself from its drawable's intrinsic
 * ratio. The view helper builds each view from an attribute set and a drawable of a chosen
 * intrinsic size. The measure helper then feeds it one MeasureSpec per axis. The sizing test reads
 * back the measured width and height for each aspect mode and for a cap taken from a reference
 * view.
 */
package com.lannotra.murottal.mohamed.refaat.mp3;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** GlideConfiguration and AspectRatioImageView. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    @Test
    public void glideAppliesTheAppsModule() throws Exception {
        AppHost host = new AppHost();
        // The decode format is fetched with getDeclaredMethod and setAccessible, so the call goes
        // through even though the method is not reached through Glide's normal API.
        java.lang.reflect.Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(Glide.get(host.app)));
    }

    private static AspectRatioImageView view(Activity activity, String mode, String reference, String widthRatio,
                                             int drawableWidth, int drawableHeight) {
        // aspectMode is always set, while referenceView and widthRatio are only added together
        // when a reference is given, so a null reference gives a view with no cap.
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMode, mode);
        if (reference != null) {
            attrs.addAttribute(R.attr.referenceView, reference).addAttribute(R.attr.widthRatio, widthRatio);
        }
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        // A ShapeDrawable with a set intrinsic size gives the view a known ratio without decoding
        // any image.
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(drawableWidth);
        drawable.setIntrinsicHeight(drawableHeight);
        view.setImageDrawable(drawable);
        return view;
    }

    private static void measure(View view, int width, int widthMode, int height, int heightMode) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, widthMode), View.MeasureSpec.makeMeasureSpec(height, heightMode));
    }

    @Test
    public void sizesFollowTheDrawablesRatioAndTheReferenceCap() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView view = view(activity, "heightFromWidth", null, null, 200, 100);
        // The width is fixed at 300 and the drawable is 2:1, so the height is 300 * 100 / 200 =
        // 150.
        measure(view, 300, View.MeasureSpec.EXACTLY, 1000, View.MeasureSpec.AT_MOST);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());

        view = view(activity, "widthFromHeight", null, null, 200, 100);
        // The height is fixed at 150, so the width is 150 * 200 / 100 = 300, and the 1000 AT_MOST
        // bound is never reached.
        measure(view, 1000, View.MeasureSpec.AT_MOST, 150, View.MeasureSpec.EXACTLY);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());

        view = view(activity, "heightFromWidth|widthFromHeight", null, null, 100, 100);
        // With both modes, a square drawable and AT_MOST bounds of 300 and 200, the smaller bound
        // wins, giving 200 by 200.
        measure(view, 300, View.MeasureSpec.AT_MOST, 200, View.MeasureSpec.AT_MOST);
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());

        // Reference 400 wide, ratio 0.5, padding 20: content capped at 180.
        FrameLayout reference = new FrameLayout(activity);
        reference.setId(R.id.recycler);
        reference.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout inner = new FrameLayout(activity);
        // The reference is the view's grandparent, not its direct parent, so finding it takes a
        // walk past the immediate parent.
        reference.addView(inner);
        view = view(activity, "heightFromWidth|widthFromHeight", "@id/recycler", "0.5", 100, 100);
        view.setPadding(10, 10, 10, 10);
        inner.addView(view);
        measure(view, 400, View.MeasureSpec.AT_MOST, 400, View.MeasureSpec.AT_MOST);
        // The 180 content cap plus 20 of padding gives 200, well below the 400 that the AT_MOST
        // bounds alone would allow.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());

        // A reference that no ancestor of an attached view has leaves the sizes uncapped.
        FrameLayout content = new FrameLayout(activity);
        activity.setContentView(content);
        // No ancestor has the id play, so the result matches the uncapped 200 that the same bounds
        // gave earlier.
        view = view(activity, "heightFromWidth|widthFromHeight", "@id/play", "0.5", 100, 100);
        content.addView(view);
        measure(view, 300, View.MeasureSpec.AT_MOST, 200, View.MeasureSpec.AT_MOST);
        assertEquals(200, view.getMeasuredWidth());
    }
}
