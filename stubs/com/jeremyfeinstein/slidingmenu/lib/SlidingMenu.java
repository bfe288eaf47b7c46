// Stand-in for the SlidingMenu side-menu library (not served by any registry): a small working
// replacement. A menu layer lies behind a content layer; showing the menu makes it visible and
// moves the content aside so that only the behind offset of it stays on screen. No animations.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int RIGHT = 1;

    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;

    public static final int SLIDING_WINDOW = 0;
    public static final int SLIDING_CONTENT = 1;

    /** Width of the edge strip where a swipe may start with TOUCHMODE_MARGIN, in dp. */
    private static final int MARGIN_DP = 48;

    private final FrameLayout behind;
    private final FrameLayout above;
    private final int touchSlop;

    private int mode = LEFT;
    private int behindOffset;
    private float fadeDegree;
    private boolean fadeEnabled;
    private boolean slidingEnabled = true;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private int touchModeBehind = TOUCHMODE_MARGIN;
    private boolean menuShowing;

    // The gesture in progress.
    private float downX;
    private float downY;
    private boolean tapOnContent;
    private boolean swipeAllowed;

    public SlidingMenu(Context context) {
        super(context);
        behind = new FrameLayout(context);
        behind.setVisibility(GONE);
        above = new FrameLayout(context);
        addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMode(int mode) {
        this.mode = mode;
        applyState();
    }

    /** The width, in px, of the content that stays on screen while the menu shows. */
    public void setBehindOffset(int px) {
        behindOffset = Math.max(0, px);
        applyState();
    }

    public void setFadeDegree(float degree) {
        fadeDegree = Math.max(0f, Math.min(1f, degree));
        applyState();
    }

    public void setFadeEnabled(boolean enabled) {
        fadeEnabled = enabled;
        applyState();
    }

    /** Turns swiping on or off; toggle, showMenu and showContent work either way. */
    public void setSlidingEnabled(boolean enabled) {
        slidingEnabled = enabled;
    }

    /** Where on the content a swipe may open the menu: its edge strip, anywhere, or nowhere. */
    public void setTouchModeAbove(int touchMode) {
        touchModeAbove = touchMode;
    }

    /** Where on the shown menu a swipe may close it: next to the content, anywhere, or nowhere. */
    public void setTouchModeBehind(int touchMode) {
        touchModeBehind = touchMode;
    }

    /**
     * Puts this menu between the activity and its views: SLIDING_WINDOW takes the decor view's
     * first child, SLIDING_CONTENT the children of android.R.id.content, and makes them the
     * content layer.
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup host;
        View content;
        if (slideStyle == SLIDING_CONTENT) {
            host = (ViewGroup) activity.findViewById(android.R.id.content);
            if (host.getChildCount() == 1) {
                content = host.getChildAt(0);
                host.removeView(content);
            } else {
                FrameLayout holder = new FrameLayout(activity);
                while (host.getChildCount() > 0) {
                    View child = host.getChildAt(0);
                    host.removeView(child);
                    holder.addView(child);
                }
                content = holder;
            }
            host.addView(this, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            host = (ViewGroup) activity.getWindow().getDecorView();
            content = host.getChildAt(0);
            ViewGroup.LayoutParams params = content.getLayoutParams();
            host.removeView(content);
            host.addView(this, 0, params);
        }
        setContent(content);
    }

    /** Inflates the menu layout with the activity's inflater, so android:onClick reaches it. */
    public void setMenu(int layoutResId) {
        setMenu(LayoutInflater.from(getContext()).inflate(layoutResId, behind, false));
    }

    public void setMenu(View menu) {
        place(behind, menu);
    }

    public void setContent(View content) {
        place(above, content);
    }

    private static void place(FrameLayout layer, View view) {
        layer.removeAllViews();
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        layer.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void toggle() {
        if (menuShowing) {
            showContent();
        } else {
            showMenu();
        }
    }

    public void showMenu() {
        menuShowing = true;
        applyState();
    }

    public void showContent() {
        menuShowing = false;
        applyState();
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyState();
    }

    /** Lays the layers out for the current state. */
    private void applyState() {
        // The menu fills the part of the screen the content leaves free.
        behind.setPadding(mode == RIGHT ? behindOffset : 0, 0, mode == RIGHT ? 0 : behindOffset, 0);
        if (menuShowing) {
            behind.setVisibility(VISIBLE);
            behind.setAlpha(fadeEnabled ? 1f - fadeDegree : 1f);
            float shift = Math.max(0, width() - behindOffset);
            above.setTranslationX(mode == RIGHT ? -shift : shift);
        } else {
            behind.setVisibility(GONE);
            behind.setAlpha(1f);
            above.setTranslationX(0f);
        }
    }

    /** The laid-out width, or the screen width before the first layout. */
    private int width() {
        return getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
    }

    /** Whether x lies on the strip of content left on screen while the menu shows. */
    private boolean onContentStrip(float x) {
        return mode == RIGHT ? x <= behindOffset : x >= width() - behindOffset;
    }

    private boolean swipeMayStart(float x) {
        if (!slidingEnabled) {
            return false;
        }
        float margin = MARGIN_DP * getResources().getDisplayMetrics().density;
        if (!menuShowing) {
            // A swipe from the content's edge on the menu's side.
            boolean nearEdge = mode == RIGHT ? x >= width() - margin : x <= margin;
            return touchModeAbove == TOUCHMODE_FULLSCREEN || (touchModeAbove == TOUCHMODE_MARGIN && nearEdge);
        }
        if (onContentStrip(x)) {
            return touchModeAbove != TOUCHMODE_NONE;
        }
        // On the menu: anywhere, or its strip next to the content.
        float edge = mode == RIGHT ? behindOffset : width() - behindOffset;
        return touchModeBehind == TOUCHMODE_FULLSCREEN
                || (touchModeBehind == TOUCHMODE_MARGIN && Math.abs(x - edge) <= margin);
    }

    /** A horizontal move past the touch slop, towards opening (closed) or closing (shown). */
    private boolean isSwipe(MotionEvent ev) {
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        if (Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(dy)) {
            return false;
        }
        boolean towardsOpen = mode == RIGHT ? dx < 0 : dx > 0;
        return towardsOpen != menuShowing;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                tapOnContent = menuShowing && onContentStrip(downX);
                swipeAllowed = swipeMayStart(downX);
                // While the menu shows, the content strip only closes it.
                return tapOnContent;
            case MotionEvent.ACTION_MOVE:
                if (swipeAllowed && isSwipe(ev)) {
                    // Takes the rest of the gesture from the child that had it.
                    swipeAllowed = false;
                    tapOnContent = false;
                    toggle();
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return tapOnContent || swipeAllowed;
            case MotionEvent.ACTION_MOVE:
                if (swipeAllowed && isSwipe(ev)) {
                    swipeAllowed = false;
                    tapOnContent = false;
                    toggle();
                } else if (Math.abs(ev.getX() - downX) > touchSlop || Math.abs(ev.getY() - downY) > touchSlop) {
                    tapOnContent = false;
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (tapOnContent) {
                    showContent();
                }
                tapOnContent = false;
                swipeAllowed = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                tapOnContent = false;
                swipeAllowed = false;
                return true;
            default:
                return true;
        }
    }
}
