/*
 * Mutable pair of TimedPoint control points held in public fields; toString prints both, labelled
 * c1 and c2.
 */
package bos.consoar.imagestitch.support.view.doodle.points;

public class ControlTimedPoints {
    public TimedPoint control1;
    public TimedPoint control2;

    public ControlTimedPoints(TimedPoint c1, TimedPoint c2) {
        this.control1 = c1;
        this.control2 = c2;
    }

    @Override
    public String toString() {
        return "ControlTimedPoints{" +
                "c1=" + control1 +
                ", c2=" + control2 +
                '}';
    }
}
