/*
 * Wraps a u1_2 instance in a ViewGroup. The ad listener, size and unit id accessors pass straight
 * through to it, while onMeasure and onLayout deal with the first child alone. Measurement settles
 * on a desired size and resolves it against the parent's specs, and onLayout then centers that
 * child within whatever size measurement produced. The delegate is created in the constructor and
 * shared by every accessor.
 */
package app.adview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.RecentlyNonNull;
import androidx.annotation.RecentlyNullable;

import com.google.android.gms.internal.ads.op;
import com.google.android.gms.internal.ads.u1_2;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

import org.checkerframework.checker.initialization.qual.NotOnlyInitialized;

/**
 * Takes its size from its first child, or from the ad size when that child is missing or has
 * visibility GONE. Only that child is laid out, centered.
 */
public final class AdContainerView extends ViewGroup {
    /**
     * Set once in the constructor and read by every getter and setter, none of which checks it for
     * null.
     */
    @NotOnlyInitialized
    private u1_2 adView;

    @RecentlyNonNull
    public AdListener getAdListener() {
        return this.adView.e();
    }

    @RecentlyNullable
    public AdSize getAdSize() {
        return this.adView.f();
    }

    @RecentlyNonNull
    public String getAdUnitId() {
        return this.adView.h();
    }

    @Override
    protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        View child = getChildAt(0);
        if (child != null && child.getVisibility() != View.GONE) {
            int measuredWidth = child.getMeasuredWidth();
            int measuredHeight = child.getMeasuredHeight();
            // Offsets are relative to this view, so only the width and height of the bounds
            // matter. A 300-pixel-wide container with a 320-pixel child gives (300 - 320) / 2 =
            // -10, so the child overhangs each edge by 10 pixels.
            int childLeft = ((right - left) - measuredWidth) / 2;
            int childTop = ((bottom - top) - measuredHeight) / 2;
            child.layout(childLeft, childTop, measuredWidth + childLeft, measuredHeight + childTop);
        }
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        AdSize adSize;
        int width;
        int height;
        View child = getChildAt(0);
        // Without a visible child, the desired size comes from the ad size. A NullPointerException
        // while reading it is logged and treated as no size, which gives 0 by 0 before the
        // minimums and specs are applied.
        if (child == null || child.getVisibility() == View.GONE) {
            try {
                adSize = getAdSize();
            } catch (NullPointerException e) {
                op.d("Unable to retrieve ad size.", e);
                adSize = null;
            }
            if (adSize != null) {
                Context context = getContext();
                // AdSize converts its density-independent size to pixels, so 320 by 50 on a
                // density of 2 becomes 640 by 100.
                width = adSize.getWidthInPixels(context);
                height = adSize.getHeightInPixels(context);
            } else {
                height = 0;
                width = 0;
            }
        } else {
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            width = child.getMeasuredWidth();
            height = child.getMeasuredHeight();
        }
        int maxWidth = Math.max(width, getSuggestedMinimumWidth());
        int maxHeight = Math.max(height, getSuggestedMinimumHeight());
        // resolveSize keeps the desired size under UNSPECIFIED, takes the spec size under EXACTLY,
        // and caps it under AT_MOST, so a desired 640 against AT_MOST 600 yields 600.
        setMeasuredDimension(View.resolveSize(maxWidth, widthMeasureSpec), View.resolveSize(maxHeight, heightMeasureSpec));
    }

    public final void setAdListener(@RecentlyNonNull AdListener listener) {
        this.adView.m(listener);
    }

    public final void setAdSize(@RecentlyNonNull AdSize adSize) {
        this.adView.o(adSize);
    }

    public final void setAdUnitId(@RecentlyNonNull String adUnitId) {
        this.adView.q(adUnitId);
    }

    protected AdContainerView(@RecentlyNonNull Context context) {
        super(context);
        this.adView = new u1_2();
    }
}
