package bos.consoar.imagestitch.support.view.doodle.shape;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import bos.consoar.imagestitch.support.util.Logger;
import bos.consoar.imagestitch.support.view.doodle.points.ControlTimedPoints;
import bos.consoar.imagestitch.support.view.doodle.points.TimedPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Freehand stroke built from cubic pieces. The points list is a sliding window of recent samples
 * that never holds more than four after addSmoothPoint returns.
 */
public class FreehandPath extends Stroke {
    private static final String TAG = Logger.makeTag(FreehandPath.class);
    private Paint paint;
    private int color = Color.BLACK;
    private int strokeWidth = 1;

    private Path path = new Path();

    private List<TimedPoint> points = new ArrayList<>();

    public FreehandPath() {
        initPaint();
    }

    /**
     * The first sample only seeds the window. No curve is appended until four samples have
     * arrived.
     */
    public FreehandPath(float startX, float startY, int strokeWidth, int color) {
        this.strokeWidth = strokeWidth;
        this.color = color;
        this.path = new Path();
        this.points = new ArrayList<>();
        this.path.moveTo(startX, startY);
        addSmoothPoint(new TimedPoint(startX, startY));
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }

    @Override
    public void draw(Canvas canvas, float zoom) {
        // The width is scaled together with the geometry so the line keeps the same thickness
        // relative to the shape. A scaled copy is drawn, and the stored path and width stay.
        paint.setStrokeWidth(strokeWidth * zoom);
        Matrix matrix = new Matrix();
        matrix.postScale(zoom, zoom);
        Path scaled = new Path();
        path.transform(matrix, scaled);
        canvas.drawPath(scaled, paint);
        paint.setStrokeWidth(strokeWidth);
    }

    @Override
    public void setEndPoint(float x, float y) {
        addSmoothPoint(new TimedPoint(x, y));
    }

    /**
     * When a fourth sample arrives, the piece from the second to the third sample is appended. The
     * oldest sample is then dropped, leaving three for the next call.
     */
    private void addSmoothPoint(TimedPoint timedPoint) {
        points.add(timedPoint);
        if (points.size() > 3) {
            ControlTimedPoints controls = computeControlPoints(points.get(0), points.get(1), points.get(2), points.get(3));
            TimedPoint control1 = controls.control1;
            TimedPoint control2 = controls.control2;

            // Each piece starts with its own moveTo, so the path is a chain of separate subpaths
            // that meet end to end.
            path.moveTo(points.get(1).pointX, points.get(1).pointY);
            path.cubicTo(control1.pointX, control1.pointY, control2.pointX, control2.pointY, points.get(2).pointX, points.get(2).pointY);

            points.remove(0);
        }
    }

    @Override
    public void translate(float dX, float dY) {
        // Offsets the already built geometry in place.
        path.offset(dX, dY);
    }

    /**
     * Control points for the cubic from p1 to p2, with p0 and p3 as neighbours. The midpoints of
     * adjacent segments are blended by the ratio of segment lengths.
     */
    private ControlTimedPoints computeControlPoints(TimedPoint p0, TimedPoint p1, TimedPoint p2, TimedPoint p3) {
        double x0 = p0.pointX;
        double y0 = p0.pointY;
        double x1 = p1.pointX;
        double y1 = p1.pointY;
        double x2 = p2.pointX;
        double y2 = p2.pointY;
        double x3 = p3.pointX;
        double y3 = p3.pointY;

        // the mid-points of the line 1
        double mx1 = (x0 + x1) / 2.0d;
        double my1 = (y0 + y1) / 2.0d;

        // the mid-points of the line 2
        double mx2 = (x1 + x2) / 2.0d;
        double my2 = (y1 + y2) / 2.0d;

        double dx0 = x1 - x0;
        double dy0 = y1 - y0;
        double d0 = Math.sqrt(dx0 * dx0 + dy0 * dy0);

        double dx1 = x2 - x1;
        double dy1 = y2 - y1;
        double d1 = Math.sqrt(dx1 * dx1 + dy1 * dy1);

        double dx2 = x3 - x2;
        double dy2 = y3 - y2;
        double d2 = Math.sqrt(dx2 * dx2 + dy2 * dy2);

        // For example, d0 = 1 and d1 = 3 give k1 = 0.25, so sx1 lies a quarter of the way from mx1
        // to mx2.
        // Repeated samples give zero lengths; then both midpoints coincide and any ratio does.
        double k1 = d0 + d1 == 0 ? 0 : d0 / (d0 + d1);
        double k2 = d1 + d2 == 0 ? 0 : d1 / (d1 + d2);

        double sx1 = mx1 + (mx2 - mx1) * k1;
        double sy1 = my1 + (my2 - my1) * k1;

        double mx3 = (x2 + x3) / 2.0d;
        double my3 = (y2 + y3) / 2.0d;
        double sx2 = mx2 + (mx3 - mx2) * k2;
        double sy2 = my2 + (my3 - my2) * k2;

        // Each control point reduces to x1 + (mx2 - sx1) * tension, or the same form with x2 and
        // sx2. A smaller factor keeps the controls closer to p1 and p2 and flattens the curve.
        double tension = 0.9;
        TimedPoint control1 = new TimedPoint((float) (sx1 + (mx2 - sx1) * tension - sx1 + x1), (float) (sy1 + (my2 - sy1) * tension - sy1 + y1));
        TimedPoint control2 = new TimedPoint((float) (sx2 + (mx2 - sx2) * tension - sx2 + x2), (float) (sy2 + (my2 - sy2) * tension - sy2 + y2));

        return new ControlTimedPoints(control1, control2);
    }

    @Override
    public String toString() {
        return "FreehandPath{" +
                "color=" + color +
                ", size=" + strokeWidth +
                ", paint=" + paint +
                ", path=" + path +
                '}';
    }
}
