// Stand-in for the SlidingMenu library (not served by the registry): written from MainActivity's
// calls (new SlidingMenu(activity, SLIDING_WINDOW), setMode(LEFT), setTouchModeAbove,
// setShadowWidthRes, setShadowDrawable, setBehindOffsetRes, setFadeDegree, setBehindScrollScale,
// setMenu, showMenu). It is a layer laid over the whole activity window: hidden until showMenu,
// it then shows the menu view on the left, as wide as the window less the behind offset, with the
// shadow at its right edge; a tap outside the menu hides it again.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class SlidingMenu extends FrameLayout {

    public static final int SLIDING_WINDOW = 0;
    public static final int LEFT = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;

    private final LinearLayout behind;
    private final FrameLayout menuFrame;
    private final View shadow;
    private int mode;
    private int touchModeAbove;
    private int behindOffset;
    private float fadeDegree;
    private float behindScrollScale;

    /** Lays itself, hidden, over the activity's whole window (the one slide style the app uses). */
    public SlidingMenu(Activity activity, int slideStyle) {
        super(activity);
        behind = new LinearLayout(activity);
        behind.setOrientation(LinearLayout.HORIZONTAL);
        menuFrame = new FrameLayout(activity);
        // The menu takes its own taps, so only taps outside it reach this layer and hide it.
        menuFrame.setClickable(true);
        shadow = new View(activity);
        behind.addView(menuFrame, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT));
        behind.addView(shadow, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(behind, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setVisibility(View.GONE);
            }
        });
        setVisibility(View.GONE);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(this,
                new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Only LEFT exists here: the menu sits on the left of the window. */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /** Kept as given; this stand-in opens only through showMenu. */
    public void setTouchModeAbove(int touchModeAbove) {
        this.touchModeAbove = touchModeAbove;
    }

    public void setShadowWidthRes(int resId) {
        shadow.getLayoutParams().width = getResources().getDimensionPixelSize(resId);
        shadow.requestLayout();
    }

    public void setShadowDrawable(int resId) {
        shadow.setBackgroundResource(resId);
    }

    /** The part of the window, at the right, that the open menu leaves uncovered. */
    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
        requestLayout();
    }

    /** How much the window content beside the open menu is darkened, 0 (not at all) to 1. */
    public void setFadeDegree(float fadeDegree) {
        this.fadeDegree = fadeDegree;
        setBackgroundColor(Color.argb(Math.round(fadeDegree * 255), 0, 0, 0));
    }

    /** Kept as given; the menu does not scroll while it opens, it slides in whole. */
    public void setBehindScrollScale(float behindScrollScale) {
        this.behindScrollScale = behindScrollScale;
    }

    /** Replaces the view the menu shows. */
    public void setMenu(View view) {
        menuFrame.removeAllViews();
        menuFrame.addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Shows the menu, sliding it in from the left when animate is true. */
    public void showMenu(boolean animate) {
        setVisibility(View.VISIBLE);
        if (animate) {
            behind.setTranslationX(-getResources().getDisplayMetrics().widthPixels);
            behind.animate().translationX(0).start();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        menuFrame.getLayoutParams().width = Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - behindOffset);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
