/*
 * Abstract doodle shape that grows through setEndPoint, shifts through translate, and draws at
 * default or given scale.
 */
package bos.consoar.imagestitch.support.view.doodle.shape;

import android.graphics.Canvas;

public abstract class Stroke {
    public abstract void draw(Canvas canvas);

    public abstract void setEndPoint(float x, float y);

    public abstract void draw(Canvas canvas, float scale);

    public abstract void translate(float deltaX, float deltaY);
}
