/*
 * Robolectric tests of the settings dialog and the storage rules behind it. Each test opens the
 * main activity, opens settings through the main screen's button, changes spinners by position or
 * toggles rows by label, and then checks the stored preferences, clip deletion, the WorkManager
 * schedule, the app locales or the intents started. Spinner changes only take effect after the
 * main looper idles, which select does. Clip ages are given in multiples of DAY and compared with
 * the retention length in days.
 */
package online.lorvoza.roadrecord;

import static online.lorvoza.roadrecord.Fixtures.dialog;
import static online.lorvoza.roadrecord.Fixtures.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestWorkerBuilder;

import java.io.File;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * 86,400,000 ms.
     */
    private static final long DAY = TimeUnit.DAYS.toMillis(1);
    private MainActivity activity;

    @Before public void setUp() { activity = Fixtures.open(); }

    /**
     * Taps the main screen's settings button and returns the dialog that opened.
     */
    private View settings() { tap(Fixtures.screen(activity), activity, R.string.settings); return dialog(); }

    /**
     * spinner counts the Spinners in dialog order (0 segment length, 1 retention, 2 language, as
     * used below); idling the looper runs the selection listener that setSelection posts.
     */
    private static void select(View settings, int spinner, int position) {
        ((Spinner) Fixtures.all(settings, Spinner.class::isInstance).get(spinner)).setSelection(position);
        ShadowLooper.idleMainLooper();
    }

    @Test public void captureSettingsAreStoredUnderTheKeysTheServiceReads() {
        View settings = settings();
        // Position 4 stores 5 minutes; the default of 1 is returned only if the key is missing.
        select(settings, 0, 4);
        assertEquals(5, Store.prefs(activity).getInt("segment_minutes", 1));
        assertFalse(Store.field(activity, "speed"));
        // A label can appear more than once in the dialog, so the last match is the one clicked;
        // each click flips that switch from its default.
        for (int label : new int[]{R.string.speed, R.string.time, R.string.ai, R.string.ai_overlay}) {
            List<View> shown = Fixtures.all(settings, activity.getString(label));
            shown.get(shown.size() - 1).performClick();
        }
        assertTrue(Store.field(activity, "speed"));
        assertFalse(Store.field(activity, "time"));
        assertFalse(Store.prefs(activity).getBoolean("ai", true));
        assertTrue(Store.prefs(activity).getBoolean("ai_overlay", false));
    }

    @Test public void shorterRetentionDeletesOldUnprotectedClipsWithTheirSideFiles() throws Exception {
        // Two clips three days old and one half a day old, each 10 bytes; only the unprotected old
        // one should go at one-day retention.
        File old = Fixtures.video(activity, "20261101_100000_000", 3 * DAY, 10);
        File kept = Fixtures.video(activity, "20261101_110000_000", 3 * DAY, 10);
        File recent = Fixtures.video(activity, "20261201_100000_000", DAY / 2, 10);
        Store.protect(kept, true);
        // Gives old a candidate side file, which must be deleted along with it.
        Fixtures.event(old, "a", "unreviewed", 0);
        // Retention position 0 is one day, as the assertion below confirms.
        select(settings(), 1, 0);
        Fixtures.await(() -> !old.exists());
        assertEquals(1, Store.prefs(activity).getInt("days", 7));
        assertFalse(old.exists() || Store.meta(old).exists() || Candidates.file(old).exists());
        assertTrue(kept.exists() && recent.exists());
    }

    @Test public void retentionRunsEverySixHoursThroughWorkManager() throws Exception {
        // The work is unique under "retention", so there is one entry, waiting for its next run.
        List<WorkInfo> work = WorkManager.getInstance(activity).getWorkInfosForUniqueWork("retention").get();
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
        // Against the default 7 days, the 8-day clip expires and the 6-day clip stays.
        File old = Fixtures.video(activity, "20261101_100000_000", 8 * DAY, 10);
        File recent = Fixtures.video(activity, "20261201_100000_000", 6 * DAY, 10);
        // doWork runs the worker synchronously here, without the six-hour schedule.
        ListenableWorker.Result result = TestWorkerBuilder.from(activity, Store.Cleanup.class, Executors.newSingleThreadExecutor()).build().doWork();
        assertEquals(ListenableWorker.Result.success(), result);
        assertFalse(old.exists());
        assertTrue(recent.exists());
    }

    @Test public void expiredKeepsProtectedClipsAndZeroDaysKeepsAll() {
        // now is 8,640,000,000 ms.
        long now = 100 * DAY;
        // One millisecond past 7 days is expired; exactly 7 days is not, so the limit is strictly
        // greater than.
        assertTrue(Store.expired(now - 7 * DAY - 1, now, 7, false));
        assertFalse(Store.expired(now - 7 * DAY, now, 7, false));
        // A 30-day-old clip is kept when protected.
        assertFalse(Store.expired(now - 30 * DAY, now, 7, true));
        // Zero days keeps everything, even a clip dated at time 0.
        assertFalse(Store.expired(0, now, 0, false));
    }

    /** The OS's part: the app's locales reach the configuration and the screen is made again. */
    private void recreate() {
        // Robolectric does not apply app locales to the configuration itself, so the language tags
        // become the qualifiers before a fresh activity is built.
        RuntimeEnvironment.setQualifiers(AppCompatDelegate.getApplicationLocales().toLanguageTags());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test public void languageChoiceSetsTheAppLocalesAndTheScreenFollows() {
        // Position 1 sets Korean and position 3 Japanese; after each one the record button shows
        // that language's word.
        select(settings(), 2, 1);
        assertEquals("ko", AppCompatDelegate.getApplicationLocales().toLanguageTags());
        recreate();
        assertNotNull(Fixtures.find(Fixtures.screen(activity), "녹화"));
        select(settings(), 2, 3);
        assertEquals("ja", AppCompatDelegate.getApplicationLocales().toLanguageTags());
        recreate();
        assertNotNull(Fixtures.find(Fixtures.screen(activity), "録画"));
        // Position 0 clears the app locales, leaving the system language in use.
        select(settings(), 2, 0);
        assertTrue(AppCompatDelegate.getApplicationLocales().isEmpty());
    }

    @Test public void privacyAndPermissionLinks() {
        View settings = settings();
        tap(settings, activity, R.string.privacy_policy);
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        String address = privacy.getDataString();
        assertTrue(address.startsWith("https://"));
        tap(settings, activity, R.string.permission_settings);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + activity.getPackageName(), details.getDataString());
        // From here on, startActivity throws ActivityNotFoundException for an intent that no
        // activity resolves, so the next privacy tap falls back to a dialog showing the same
        // address as text.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(settings, activity, R.string.privacy_policy);
        assertEquals(address, ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());
    }
}
