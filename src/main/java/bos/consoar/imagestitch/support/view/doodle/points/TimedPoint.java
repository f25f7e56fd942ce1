/*
 * Immutable point whose coordinates are fixed at construction, together with the time it was
 * created; toString prints all three.
 */
package bos.consoar.imagestitch.support.view.doodle.points;

public class TimedPoint {
    public final float pointX;
    public final float pointY;
    public final long timestamp;

    public TimedPoint(float pointX, float pointY) {
        this.pointX = pointX;
        this.pointY = pointY;
        // The time is read from the wall clock in milliseconds, so points created within the same
        // millisecond share a timestamp.
        this.timestamp = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        return "TimedPoint{" +
                "x=" + pointX +
                ", y=" + pointY +
                ", timestamp=" + timestamp +
                '}';
    }
}
