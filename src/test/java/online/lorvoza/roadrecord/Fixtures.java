package online.lorvoza.roadrecord;

import android.content.Context;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Recordings as the app writes them, and taps on the dialog that is showing. */
final class Fixtures {
    static File video(Context context, String stamp, long ageMs, int bytes) throws Exception {
        File video = new File(Store.dir(context), "Haru_" + stamp + ".mp4");
        Files.write(video.toPath(), new byte[bytes]);
        video.setLastModified(System.currentTimeMillis() - ageMs);
        Files.writeString(Store.meta(video).toPath(), "{}\n");
        return video;
    }

    static JSONObject event(File video, String id, String status, long offsetMs) throws Exception {
        JSONObject event = new JSONObject().put("id", id).put("status", status).put("offsetMs", offsetMs)
            .put("timeMs", video.lastModified()).put("vehicleType", 2).put("vehicleConfidence", .87);
        Candidates.append(video, event);
        return event;
    }

    static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    static View dialog() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

    static void tap(View root, String label) {
        MainActivityTest.find(root, label).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void tap(View root, Context context, int label) { tap(root, context.getString(label)); }

    /** Lets time pass until the condition holds or two seconds passed, for work on the app's and the player's threads. */
    static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) { Thread.sleep(10); ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS); }
    }

}
