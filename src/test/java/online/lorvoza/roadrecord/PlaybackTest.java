/*
 * Drives PlaybackActivity under Robolectric with a playlist of the clips in the store, started by
 * the intent extras filename and offset. Setup writes three clips of different ages and marks the
 * youngest as being recorded, so it is left out of the playlist. The tests follow Store.viewing,
 * the static set naming the clip on screen. They also check that player settings survive
 * recreation, read the info dialog, review candidates from the player and recover from a playback
 * error. tearDown clears the shared static state.
 */
package online.lorvoza.roadrecord;

import static online.lorvoza.roadrecord.Fixtures.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private File first, second, third;

    @Before public void setUp() throws Exception {
        // Ages of 30 000 000, 20 000 000 and 10 000 000 ms make first the oldest. first's 1.5 MiB
        // also shows as 1.5 MB in the info dialog.
        first = Fixtures.video(RuntimeEnvironment.getApplication(), "20261201_100000_000", 30_000_000, 3 * 1048576 / 2);
        second = Fixtures.video(RuntimeEnvironment.getApplication(), "20261201_110000_000", 20_000_000, 10);
        third = Fixtures.video(RuntimeEnvironment.getApplication(), "20261201_120000_000", 10_000_000, 10);
        RecordingService.activeName = third.getName();
    }

    @After public void tearDown() { RecordingService.activeName = ""; Store.viewing.clear(); }

    private static ActivityController<PlaybackActivity> play(String name, int offset) {
        return Robolectric.buildActivity(PlaybackActivity.class, new Intent(RuntimeEnvironment.getApplication(), PlaybackActivity.class)
            .putExtra("filename", name).putExtra("offset", offset)).setup();
    }

    private static PlayerView view(PlaybackActivity activity) { return Fixtures.find(Fixtures.screen(activity), PlayerView.class); }

    private static Player player(PlaybackActivity activity) { return view(activity).getPlayer(); }

    private static String title(PlaybackActivity activity, File f, boolean kept) {
        return DateFormat.getDateTimeInstance().format(new Date(f.lastModified())) + (kept ? "  ·  " + activity.getString(R.string.is_protected) : "");
    }

    @Test public void playlistIsOldestFirstWithoutTheActiveFileAndStartsAtTheNamedClip() throws Exception {
        Store.protect(second, true);
        ActivityController<PlaybackActivity> controller = play(second.getName(), 8000);
        PlaybackActivity activity = controller.get();
        Player player = player(activity);
        assertEquals(2, player.getMediaItemCount());
        assertEquals(Uri.fromFile(first), player.getMediaItemAt(0).localConfiguration.uri);
        assertEquals(1, player.getCurrentMediaItemIndex());
        // The start offset from the intent is applied to the named clip, which is item 1 in
        // oldest-first order.
        assertEquals(8000, player.getCurrentPosition());
        assertTrue(Store.viewing.contains(second.getPath()));
        assertNotNull(Fixtures.find(Fixtures.screen(activity), title(activity, second, true)));
        player.seekTo(0, 0);
        ShadowLooper.idleMainLooper();
        // Moving to another item moves the viewing mark from the old clip to the new one.
        assertTrue(Store.viewing.contains(first.getPath()) && !Store.viewing.contains(second.getPath()));
        assertNotNull(Fixtures.find(Fixtures.screen(activity), title(activity, first, false)));
        controller.pause().stop();
        // Stopping the activity clears the viewing mark, which otherwise keeps the library from
        // deleting the clip.
        assertTrue(Store.viewing.isEmpty());
        // A name that is not in the playlist starts at the first item.
        assertEquals(0, player(play("unknown.mp4", 0).get()).getCurrentMediaItemIndex());
        for (File f : new File[]{first, second, third}) f.delete();
        // With no clips and no filename, the activity finishes instead of showing an empty player.
        assertTrue(play(null, 0).get().isFinishing());
    }

    @Test public void speedMuteFillAndPositionSurviveRecreation() {
        ActivityController<PlaybackActivity> controller = play(first.getName(), 0);
        PlaybackActivity activity = controller.get();
        View root = Fixtures.screen(activity);
        tap(root, activity, R.string.playback_speed);
        // Item 4 of the speed list is 1.5x, as checked after recreation.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        tap(root, activity, R.string.mute);
        tap(root, activity, R.string.fill);
        // Item 1 at 3000 ms and paused, so the restored position and play state can be compared
        // exactly.
        player(activity).seekTo(1, 3000);
        player(activity).pause();
        activity = controller.recreate().get();
        Player player = player(activity);
        assertEquals(1.5f, player.getPlaybackParameters().speed, 0);
        assertEquals(0f, player.getVolume(), 0);
        // Fill switches the resize mode to zoom. The buttons then read unmute and fit, their
        // labels restored along with the state.
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, view(activity).getResizeMode());
        assertEquals(1, player.getCurrentMediaItemIndex());
        assertEquals(3000, player.getCurrentPosition());
        assertFalse(player.getPlayWhenReady());
        assertNotNull(Fixtures.find(Fixtures.screen(activity), activity.getString(R.string.unmute)));
        assertNotNull(Fixtures.find(Fixtures.screen(activity), activity.getString(R.string.fit)));
    }

    private static String info(PlaybackActivity activity) throws InterruptedException {
        tap(Fixtures.screen(activity), activity, R.string.video_info);
        // Polls until an alert dialog is showing, rather than expecting it right after the tap.
        Fixtures.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test public void infoShowsNameSizeAndDimensions() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(first.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920");
        ShadowMediaMetadataRetriever.addMetadata(first.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080");
        // Shows the name, the size with one decimal, and then width × height from the retriever's
        // metadata.
        assertEquals(first.getName() + "\n1.5 MB\n1920 × 1080", info(play(first.getName(), 0).get()));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(second.getPath()), new IllegalArgumentException());
        // When the retriever throws, the dimensions line is left out, and ten bytes round to 0.0
        // MB.
        assertEquals(second.getName() + "\n0.0 MB", info(play(second.getName(), 0).get()));
    }

    @Test public void reviewFromThePlayerSeeksClassifiesAndRejects() throws Exception {
        Fixtures.event(first, "a", "unreviewed", 125_000);
        Fixtures.event(first, "b", "unreviewed", 1500);
        PlaybackActivity activity = play(first.getName(), 0).get();
        tap(Fixtures.screen(activity), activity, R.string.review_short);
        AlertDialog rows = ShadowAlertDialog.getLatestAlertDialog();
        // Rows keep the log's first-seen order and show the event offset as mm:ss, so 125 000 ms
        // is 02:05.
        assertEquals("02:05 · " + activity.getString(R.string.ai_candidate), shadowOf(rows).getItems()[0].toString());
        shadowOf(rows).clickOnItem(0);
        // Choosing a row pauses and seeks two seconds before the event: 125 000 − 2000 = 123 000.
        assertEquals(123_000, player(activity).getCurrentPosition());
        assertFalse(player(activity).getPlayWhenReady());
        // Choosing a row also opens the classify dialog. Only the plate is set, so the category
        // stays at its default, lane.
        Fixtures.find(Fixtures.dialog(), android.widget.EditText.class).setText(" 12가 3456 ");
        Fixtures.press(AlertDialog.BUTTON_POSITIVE);
        Fixtures.assertConfirmed(first, "lane", "12가 3456");
        // Unprotected again, so the next step shows that rejecting does not protect the clip.
        Store.protect(first, false);
        tap(Fixtures.screen(activity), activity, R.string.review_short);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Event b at 1500 ms seeks to 0, the two-second lead clamped at zero.
        assertEquals(0, player(activity).getCurrentPosition());
        // The negative button rejects the event, marking b as dismissed.
        Fixtures.press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("dismissed", Candidates.read(first).get(1).getString("status"));
        assertFalse(Store.protectedFile(first));
    }

    @Test public void topBarProtectUpdatesMarkerAndTitle() {
        PlaybackActivity activity = play(first.getName(), 0).get();
        tap(Fixtures.screen(activity), activity, R.string.toggle_protect);
        assertTrue(Store.protectedFile(first));
        assertNotNull(Fixtures.find(Fixtures.screen(activity), title(activity, first, true)));
    }

    @Test public void unreadableFileShowsTheErrorPanelAndRetryPreparesAgain() throws Exception {
        // The fixture clip holds only zero bytes, so the player fails and shows the error panel.
        PlaybackActivity activity = play(first.getName(), 0).get();
        View panel = (View) Fixtures.find(Fixtures.screen(activity), activity.getString(R.string.player_error)).getParent();
        Fixtures.await(() -> panel.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, panel.getVisibility());
        tap(panel, activity, R.string.retry);
        // Retry hides the panel at once, and the player goes back to buffering.
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(Player.STATE_BUFFERING, player(activity).getPlaybackState());
    }
}
