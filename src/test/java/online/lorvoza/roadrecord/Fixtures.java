/*
 * Shared helpers that start the app as the OS would, write recordings and candidate records the
 * way the app does, and find and tap views by their visible text. Every tap or button press idles
 * the main looper afterward, so posted UI work has run before the caller asserts. The await helper
 * adds real time for work on other threads. View lookups walk the whole tree depth-first, so the
 * first match is the earliest in tree order.
 */
package online.lorvoza.roadrecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The OS's part of opening the app, recordings as the app writes them, and a user's look and taps. */
final class Fixtures {
    /** Installs the startup provider and makes the service binding as the OS would, then opens the main screen. */
    static MainActivity open(RecordingService service) {
        Application app = RuntimeEnvironment.getApplication();
        // Registers the androidx startup provider under the authority it uses, so its initializers
        // run before the activity is built.
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        // A bindService call for RecordingService will hand out this service's binder, so the
        // activity's connection gets a real one.
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, RecordingService.class), service.onBind(new Intent(app, RecordingService.class)));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs whatever the activity posted while starting up, so the screen is settled on return.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    static MainActivity open() { return open(Robolectric.buildService(RecordingService.class).create().get()); }

    static File video(Context context, String stamp, long ageMs, int bytes) throws Exception {
        File video = new File(Store.dir(context), "Haru_" + stamp + ".mp4");
        // Writes zero-filled content of the given size, under a name that follows the
        // Haru_<stamp>.mp4 pattern.
        Files.write(video.toPath(), new byte[bytes]);
        // Back-dates the clip by ageMs so that ordering by modification time is under the test's
        // control; an ageMs of 0 means now.
        video.setLastModified(System.currentTimeMillis() - ageMs);
        // Writes a meta side file next to the clip, holding an empty JSON object.
        Files.writeString(Store.meta(video).toPath(), "{}\n");
        return video;
    }

    static JSONObject event(File video, String id, String status, long offsetMs) throws Exception {
        JSONObject event = new JSONObject().put("id", id).put("status", status).put("offsetMs", offsetMs)
            .put("timeMs", video.lastModified()).put("vehicleType", 2).put("vehicleConfidence", .87);
        // The object is appended as is and returned, so a caller can put more fields on it and
        // append it again as the newer record for the same id.
        Candidates.append(video, event);
        return event;
    }

    /** Classify's result: the clip's first event confirmed with the category and the trimmed plate, and the clip protected. */
    static void assertConfirmed(File video, String category, String plate) throws Exception {
        JSONObject confirmed = Candidates.read(video).get(0);
        assertEquals("confirmed", confirmed.getString("status"));
        assertEquals(category, confirmed.getString("category"));
        assertEquals(plate, confirmed.getString("plate"));
        assertTrue(Store.protectedFile(video));
    }

    static List<View> all(View view, Predicate<View> match) {
        List<View> found = new ArrayList<>();
        if (match.test(view)) found.add(view);
        // Search is pre-order and depth-first: a parent is tested before its children, and
        // children are visited in index order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            found.addAll(all(((ViewGroup) view).getChildAt(i), match));
        return found;
    }

    static List<View> all(View view, String text) {
        return all(view, v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text));
    }

    static TextView find(View view, String text) {
        List<View> found = all(view, text);
        // Returns null when no view shows exactly that text; the match must be equal, not a
        // substring.
        return found.isEmpty() ? null : (TextView) found.get(0);
    }

    /**
     * Throws IndexOutOfBoundsException when the tree holds no view of that type.
     */
    static <T> T find(View view, Class<T> type) { return type.cast(all(view, type::isInstance).get(0)); }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        for (View v : all(view, TextView.class::isInstance)) texts.add(((TextView) v).getText().toString());
        return texts;
    }

    static View screen(android.app.Activity activity) { return activity.getWindow().getDecorView(); }

    static View dialog() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

    static void tap(View root, String label) {
        find(root, label).performClick();
        // Runs the click's posted follow-up work, such as a dialog being shown.
        ShadowLooper.idleMainLooper();
    }

    static void tap(View root, Context context, int label) { tap(root, context.getString(label)); }

    static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Lets time pass until the condition holds or two seconds passed, for work on the app's and the player's threads. */
    static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Runs at most 200 rounds of a 10 ms sleep plus 10 ms of looper time. On timeout it
        // returns without failing, so callers assert the condition again afterward.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) { Thread.sleep(10); ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS); }
    }
}
