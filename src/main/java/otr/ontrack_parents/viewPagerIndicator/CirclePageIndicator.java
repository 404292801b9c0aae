/*
 * Sizes and draws the dot row from the pager's adapter count. setViewPager stores the pager,
 * repaints on each page selection, and asks for a new layout because the count sets the width.
 * Until a pager is set the count is zero, so the view measures to its padding plus one dot's
 * height and draws nothing.
 */
package otr.ontrack_parents.viewPagerIndicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Row of dots under a ViewPager, one per page of its adapter, with the current page filled with
 * the fill colour and the others with the page colour. Dot centres are three radii apart.
 */
public class CirclePageIndicator extends View {

    private ViewPager viewPager;
    private float radius;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The default radius is 3 dp; at a density of 2 that is 6 px, which puts dot centres 18 px
        // apart.
        radius = 3 * getResources().getDisplayMetrics().density;
        fillPaint.setColor(0xFFFFFFFF);
        pagePaint.setColor(0x88FFFFFF);
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                invalidate();
            }
        });
        // The new pager's page count can differ from the old one, so the width must be measured
        // again.
        requestLayout();
        invalidate();
    }

    public void setFillColor(int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    public void setPageColor(int color) {
        pagePaint.setColor(color);
        invalidate();
    }

    public void setRadius(float radius) {
        this.radius = radius;
        requestLayout();
        invalidate();
    }

    private int getPageCount() {
        // Once a pager is set, it must already have its adapter, because getAdapter() is used
        // without a null check.
        return viewPager == null ? 0 : viewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        // The width is count diameters plus count minus one gaps of one radius; 4 pages at r = 6
        // give 48 + 18 = 66 px plus padding.
        int width = (int) Math.ceil(getPaddingLeft() + getPaddingRight() + count * 2 * radius + Math.max(0, count - 1) * radius);
        int height = (int) Math.ceil(getPaddingTop() + getPaddingBottom() + 2 * radius);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        float spacing = 3 * radius;
        // Half of what remains after the span between the first and last centres; width 100, no
        // padding, 4 dots and spacing 18 give (100 - 54) / 2 = 23.
        float startX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - (count - 1) * spacing) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(startX + i * spacing, cy, radius, i == viewPager.getCurrentItem() ? fillPaint : pagePaint);
        }
    }
}
