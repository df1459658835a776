package online.lorvoza.roadrecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.startup.InitializationProvider;


import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    static TextView find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The OS's part: the startup provider it installs and the binding it makes. */
    static MainActivity open() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        RecordingService service = Robolectric.buildService(RecordingService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, RecordingService.class), service.onBind(new Intent(app, RecordingService.class)));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test public void opensWithStatusButtonsAndBoundService() {
        MainActivity activity = open();
        List<String> shown = texts(activity.getWindow().getDecorView(), new ArrayList<>());
        for (int id : new int[]{R.string.camera_permission_hint, R.string.record, R.string.protect_short,
                R.string.library, R.string.settings, R.string.review_short, R.string.series_name})
            assertTrue(activity.getString(id), shown.contains(activity.getString(id)));
        assertEquals(40, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
    }

    @Test public void aiLineShowsDetectionsOnlyWhileAiIsOnAndSomethingWasFound() {
        MainActivity activity = open();
        TextView ai = (TextView) ((ViewGroup) find(activity.getWindow().getDecorView(), activity.getString(R.string.series_name)).getParent()).getChildAt(2);
        try {
            RecordingService.aiStatus = activity.getString(R.string.ai_detected, 2);
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            assertEquals(View.VISIBLE, ai.getVisibility());
            assertEquals(RecordingService.aiStatus, ai.getText().toString());
            RecordingService.aiStatus = activity.getString(R.string.ai_detected, 0);
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            assertEquals(View.GONE, ai.getVisibility());
            RecordingService.aiStatus = activity.getString(R.string.ai_detected, 2);
            Store.prefs(activity).edit().putBoolean("ai", false).commit();
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            assertEquals(View.GONE, ai.getVisibility());
        } finally {
            RecordingService.aiStatus = "";
        }
    }
}
