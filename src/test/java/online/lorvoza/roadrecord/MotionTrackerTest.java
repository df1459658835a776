/*
 * Feeds synthetic detections to MotionTracker and counts how many updates it reports, both for a
 * steady sideways drift and for moves it must ignore.
 */
package online.lorvoza.roadrecord;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MotionTrackerTest {
    /** Feeds n detections moving dx per step, back and forth every five steps, and counts the reports. */
    private static int reports(MotionTracker tracker, long start, int n, long step, float dx, float y, float width, boolean switchType) {
        int count = 0;
        for (int i = 0; i < n; i++)
            if (tracker.update(.3f + dx * (i % 10 < 5 ? i % 10 : 10 - i % 10), y, width, .2f, switchType && i % 2 == 1 ? 3 : 2, start + i * step)) count++;
        return count;
    }

    @Test public void steadyLateralShiftReportsOnceThenCoolsDownFor10Seconds() {
        MotionTracker tracker = new MotionTracker();
        assertEquals(1, reports(tracker, 100_000, 5, 200, .05f, .5f, .2f, false));
        // Starts at 101 000 ms, within ten seconds of the first report, so 40 more drifting steps
        // up to 108 800 ms report nothing.
        assertEquals(0, reports(tracker, 101_000, 40, 200, .05f, .5f, .2f, false));
        // At 111 000 ms the cooldown has passed, and the same drift reports once more.
        assertEquals(1, reports(tracker, 111_000, 5, 200, .05f, .5f, .2f, false));
    }

    @Test public void otherMovesAreNotReported() {
        assertEquals("under threshold", 0, reports(new MotionTracker(), 100_000, 8, 200, .015f, .5f, .2f, false));
        assertEquals("small box", 0, reports(new MotionTracker(), 100_000, 8, 200, .05f, .5f, .05f, false));
        assertEquals("high box", 0, reports(new MotionTracker(), 100_000, 8, 200, .05f, .2f, .2f, false));
        assertEquals("type change", 0, reports(new MotionTracker(), 100_000, 8, 200, .05f, .5f, .2f, true));
        assertEquals("gap", 0, reports(new MotionTracker(), 100_000, 8, 1500, .05f, .5f, .2f, false));
        assertEquals("jump", 0, reports(new MotionTracker(), 100_000, 8, 200, .25f, .5f, .2f, false));
    }
}
