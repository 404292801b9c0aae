package otr.ontrack_parents.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Pull to refresh at the bottom edge. It wraps one scrolling child (the list, declared in XML).
 * When that child cannot scroll further down and the user drags up by more than 64 dp, a spinner
 * shows at the bottom and the listener's onRefresh is called once; the caller stops the spinner
 * with setRefreshing(false).
 */
public class SwipeRefreshLayoutBottom extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private static final int PULL_DISTANCE_DP = 64;

    private OnRefreshListener listener;
    private ProgressBar progressBar;
    private View target;
    private boolean refreshing;
    private float startY;
    private final int touchSlop;
    private final float pullDistance;

    public SwipeRefreshLayoutBottom(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        pullDistance = PULL_DISTANCE_DP * getResources().getDisplayMetrics().density;
        progressBar = new ProgressBar(context);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        target = getChildAt(0);
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        progressBar.setVisibility(refreshing ? View.VISIBLE : View.GONE);
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (refreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // While the list can still scroll down the drag is the list's, and the pull is
                // measured only from where the list reached its end.
                if (target.canScrollVertically(1)) {
                    startY = ev.getY();
                } else if (startY - ev.getY() > touchSlop) {
                    pull(ev.getY());
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!target.canScrollVertically(1)) {
                    pull(ev.getY());
                }
                break;
        }
        return true;
    }

    private void pull(float y) {
        if (!refreshing && startY - y > pullDistance) {
            setRefreshing(true);
            listener.onRefresh();
        }
    }
}
