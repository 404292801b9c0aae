package otr.ontrack_parents.gui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Left side menu laid over the activity's content. attachToActivity moves the activity's content
 * view into this layout, and setMenu inflates the menu layout into a hidden container, so its
 * views are found with the activity's findViewById. When open, the menu covers the screen except
 * the behind offset on the right, where the dimmed content stays visible; touching it closes the
 * menu. In touch mode 0 (margin) a swipe to the right from the left edge opens the menu.
 */
public class SlidingMenu extends FrameLayout implements View.OnClickListener {

    private static final int ANIMATION_DURATION = 250;
    private static final int TOUCHMODE_MARGIN = 0;

    private FrameLayout menu;
    private View fade;
    private int behindOffset;
    private boolean fadeEnabled;
    private float fadeDegree;
    private int touchModeAbove;
    private boolean menuShowing;
    private float downX = -1;

    public SlidingMenu(Context context) {
        super(context);

        fade = new View(context);
        fade.setBackgroundColor(Color.BLACK);
        fade.setVisibility(View.GONE);
        fade.setOnClickListener(this);
        addView(fade, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        menu = new FrameLayout(context);
        // Clickable so touches on the menu do not reach the content below it.
        menu.setClickable(true);
        menu.setBackgroundColor(Color.WHITE);
        menu.setVisibility(View.GONE);
        addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Only the left menu (mode 0) exists.
     */
    public void setMode(int mode) {
    }

    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
        requestLayout();
    }

    public void setFadeEnabled(boolean fadeEnabled) {
        this.fadeEnabled = fadeEnabled;
    }

    public void setFadeDegree(float fadeDegree) {
        this.fadeDegree = fadeDegree;
    }

    /**
     * Puts this layout in place of the activity's content view and the content inside it. Only
     * the content sliding style (1) exists.
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
        View content = contentParent.getChildAt(0);
        contentParent.removeView(content);
        addView(content, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        contentParent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setTouchModeAbove(int touchModeAbove) {
        this.touchModeAbove = touchModeAbove;
    }

    public void setMenu(int layoutResId) {
        menu.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResId, menu, true);
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    /**
     * Opens the menu when it is closed and closes it when it is open.
     */
    public void toggle(boolean animate) {
        menuShowing = !menuShowing;
        int duration = animate ? ANIMATION_DURATION : 0;
        float fadeAlpha = fadeEnabled ? fadeDegree : 0f;

        menu.animate().cancel();
        fade.animate().cancel();
        if (menuShowing) {
            menu.setVisibility(View.VISIBLE);
            fade.setVisibility(View.VISIBLE);
            menu.setTranslationX(-menu.getLayoutParams().width);
            fade.setAlpha(0f);
            menu.animate().translationX(0).setDuration(duration);
            fade.animate().alpha(fadeAlpha).setDuration(duration);
        } else {
            menu.animate().translationX(-menu.getLayoutParams().width).setDuration(duration).withEndAction(new Runnable() {
                @Override
                public void run() {
                    menu.setVisibility(View.GONE);
                }
            });
            fade.animate().alpha(0f).setDuration(duration).withEndAction(new Runnable() {
                @Override
                public void run() {
                    fade.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // Only the dimmed content is registered: touching it closes the menu.
        if (menuShowing) {
            toggle(true);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The menu leaves the behind offset of the content visible.
        menu.getLayoutParams().width = Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - behindOffset);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (menuShowing || touchModeAbove != TOUCHMODE_MARGIN) {
            return false;
        }
        int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A swipe counts only when it starts on the left margin (48 dp).
                downX = ev.getX() < 48 * getResources().getDisplayMetrics().density ? ev.getX() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (downX >= 0 && ev.getX() - downX > slop) {
                    downX = -1;
                    toggle(true);
                    return true;
                }
                break;
            default:
                downX = -1;
        }
        return false;
    }
}
