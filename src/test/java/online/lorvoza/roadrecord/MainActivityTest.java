/*
 * Checks what the main screen shows on launch, how it asks for camera and microphone when
 * recording is requested without them, and when the AI status line is visible. Permission requests
 * are told apart by request code. The AI line follows the static RecordingService.aiStatus and the
 * ai preference, and the screen picks up changes within 500 ms of looper time, so the test
 * advances the looper that far after each change.
 */
package online.lorvoza.roadrecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test public void opensWithStatusButtonsAndBoundService() {
        MainActivity activity = Fixtures.open();
        List<String> shown = Fixtures.texts(Fixtures.screen(activity));
        for (int id : new int[]{R.string.camera_permission_hint, R.string.record, R.string.protect_short,
                R.string.library, R.string.settings, R.string.review_short, R.string.series_name})
            assertTrue(activity.getString(id), shown.contains(activity.getString(id)));
        // Opening the screen already requests permissions, with request code 40.
        assertEquals(40, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Exactly one connection to RecordingService is bound after open.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
    }

    @Test public void recordWithoutCameraOrMicrophoneAsksForThem() {
        MainActivity activity = Fixtures.open();
        Fixtures.tap(Fixtures.screen(activity), activity, R.string.record);
        assertNotNull(Fixtures.find(Fixtures.dialog(), activity.getString(R.string.permissions)));
        Fixtures.press(android.app.AlertDialog.BUTTON_POSITIVE);
        // Accepting the explanation dialog requests permissions again, this time with code 41.
        assertEquals(41, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test public void aiLineShowsDetectionsOnlyWhileAiIsOnAndSomethingWasFound() {
        MainActivity activity = Fixtures.open();
        // The AI line is the third child of the row that holds the series name.
        TextView ai = (TextView) ((ViewGroup) Fixtures.find(Fixtures.screen(activity), activity.getString(R.string.series_name)).getParent()).getChildAt(2);
        try {
            RecordingService.aiStatus = activity.getString(R.string.ai_detected, 2);
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            assertEquals(View.VISIBLE, ai.getVisibility());
            assertEquals(RecordingService.aiStatus, ai.getText().toString());
            RecordingService.aiStatus = activity.getString(R.string.ai_detected, 0);
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            // A status that reports zero detections hides the line.
            assertEquals(View.GONE, ai.getVisibility());
            RecordingService.aiStatus = activity.getString(R.string.ai_detected, 2);
            Store.prefs(activity).edit().putBoolean("ai", false).commit();
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            // Turning the ai preference off hides the line even with detections reported.
            assertEquals(View.GONE, ai.getVisibility());
        } finally {
            // aiStatus is static, so it is cleared even when an assertion fails.
            RecordingService.aiStatus = "";
        }
    }
}
