package otr.ontrack_parents.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import otr.ontrack_parents.util.OnTrackBottomBar;

/**
 * Draws a wide circle whose top arc spans the view. It also records 100 points along that arc,
 * with their tangent angles, into the shared bottom-bar lists, in place of the last draw's.
 */
public class BottomBarSurfaceView extends View {

    public BottomBarSurfaceView(Context context) {
        super(context);
    }

    public BottomBarSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomBarSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint circlePaint = new Paint();
        circlePaint.setColor(0xFF39A2DC);
        circlePaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        // These use integer division. With width w the radius is 1.5w and the centre is (w/2,
        // 1.5w), so the circle's top touches y = 0.
        float circleX = this.getWidth() / 2;
        float radius = this.getWidth() * 3 / 2;
        float circleY = radius;

        canvas.drawCircle(circleX, circleY, radius, circlePaint);

        double r = radius;
        double h = circleY;
        double x = circleX;

        // dis = sqrt(2.25w² − 0.25w²) ≈ 1.414w and angleRad ≈ 1.23 rad. These are the angles where
        // the arc meets x = 0 and x = w, about 0.086w below the top.
        double dis = Math.sqrt(Math.pow(r, 2) - Math.pow((x), 2));
        double angleRad = Math.asin(dis / r);
        // The visible arc (≈ 0.68 rad) is split into 120 steps of ≈ 0.0057 rad each.
        double angleInc = (Math.PI - 2 * angleRad) / 120.0;

        ArrayList<Point> percentLocations = OnTrackBottomBar.getInstance().getPercentLocations();
        ArrayList<Float> angles = OnTrackBottomBar.getInstance().getAngles();
        percentLocations.clear();
        angles.clear();

        // Skips 10 steps at each end, so each draw refills the lists with exactly 100 entries;
        // entry k stands for k percent along the arc.
        for (int i = 10; i < 110; i++) {
            double degree = Math.PI - angleRad - (i * angleInc);
            double degree2 = degree - Math.PI / 2;
            double y = h - Math.sin(degree) * r;
            x = (circleX) + Math.cos(degree) * r;

            Point point = new Point((int) x, (int) y);

            percentLocations.add(point);
            // Rotation in degrees for an item sitting on the arc: 0 at the top, negative on the
            // left half and positive on the right.
            angles.add((float) Math.toDegrees(-degree2));
        }

        OnTrackBottomBar.getInstance().setBusPercentage(1);
    }
}
