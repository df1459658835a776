/*
 * Flags a sideways shift of a detected object across successive detections. Each detection is
 * linked to the previous one when they are close in time, position, type and width, and a report
 * fires when x drifts far from where the linked run began, at most once per 10000 of time.
 */
package online.lorvoza.roadrecord;

final class MotionTracker {
    private float lastX;
    private float lastY;
    private float width;
    private int type;
    private long lastTime;
    private float originX;
    private long since;
    private long lastReport;

    boolean update(
            float x,
            float y,
            float detectedWidth,
            float detectedHeight,
            int detectedType,
            long time) {
        // lastTime > 0 is checked first, so on the first call the division by the initial zero
        // width is skipped.
        boolean tracking = lastTime > 0
                && time - lastTime < 1400
                && detectedType == type
                && Math.abs(x - lastX) < 0.22
                && Math.abs(y - lastY) < 0.15
                && detectedWidth / width > 0.6
                && detectedWidth / width < 1.7;
        if (!tracking || time - since > 2500) {
            originX = x;
            since = time;
        }

        // For example, origin 0.40 and x 0.56 after 600 gives a drift of 0.16 > 0.14, which
        // reports if the other limits hold.
        boolean lateral = tracking
                && time - since >= 400
                && time - since <= 2500
                && Math.abs(x - originX) > 0.14
                && detectedWidth > 0.08
                && y > 0.3
                && time - lastReport > 10000;

        lastX = x;
        lastY = y;
        width = detectedWidth;
        type = detectedType;
        lastTime = time;
        if (lateral) {
            lastReport = time;
            originX = x;
            since = time;
        }
        return lateral;
    }
}
