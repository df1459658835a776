/*
 * Tests the library and review dialogs on the main screen against real files in the app's store.
 * Setup writes three clips an hour apart and names the newest as the clip being recorded, which
 * the library must leave out. Cards are located by their label text, built here from the date and
 * time, the size in MiB, and a protected suffix when the clip's marker exists. tearDown resets the
 * static recording and viewing state shared across tests.
 */
package online.lorvoza.roadrecord;

import static online.lorvoza.roadrecord.Fixtures.dialog;
import static online.lorvoza.roadrecord.Fixtures.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    private static final long HOUR = 3_600_000;
    private MainActivity activity;
    private File older, newer, active;

    @Before public void setUp() throws Exception {
        activity = Fixtures.open();
        // 3 * 1048576 / 2 bytes is exactly 1.5 MiB, which the label shows as 1.5 MiB.
        older = Fixtures.video(activity, "20261201_100000_000", 3 * HOUR, 3 * 1048576 / 2);
        newer = Fixtures.video(activity, "20261201_110000_000", 2 * HOUR, 1048576);
        active = Fixtures.video(activity, "20261201_120000_000", HOUR, 10);
        RecordingService.activeName = active.getName();
    }

    @After public void tearDown() { RecordingService.activeName = ""; RecordingService.running = false; Store.viewing.clear(); }

    private String label(File f) {
        String text = activity.getString(R.string.size, DateFormat.getDateTimeInstance().format(new Date(f.lastModified())), f.length() / 1048576.0);
        // The label is recomputed from the file each time, so it follows changes to protection and
        // to the file itself.
        return Store.protectedFile(f) ? text + " · " + activity.getString(R.string.is_protected) : text;
    }

    private View card(File f) { return card(dialog(), f); }

    private View card(View list, File f) { return (View) Fixtures.find(list, label(f)).getParent(); }

    private View library() { tap(Fixtures.screen(activity), activity, R.string.library); return dialog(); }

    @Test public void libraryListsCardsNewestFirstWithSizeMarksEventsAndThumbnail() throws Exception {
        Store.protect(older, true);
        // event already wrote an unreviewed record for id a. Appending the same object again, now
        // confirmed with a category and plate, makes that the record read back.
        Candidates.append(older, Fixtures.event(older, "a", "unreviewed", 0).put("status", "confirmed").put("category", "bus").put("plate", "12가3456"));
        Fixtures.event(newer, "b", "unreviewed", 0);
        Bitmap frame = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        ShadowMediaMetadataRetriever.addScaledFrame(DataSource.toDataSource(newer.getPath()), 0, 640, 360, frame);
        List<String> shown = Fixtures.texts(library());
        assertTrue(shown.indexOf(label(newer)) >= 0 && shown.indexOf(label(newer)) < shown.indexOf(label(older)));
        assertTrue(label(older), label(older).contains("1.5 MiB · " + activity.getString(R.string.is_protected)));
        assertFalse(shown.contains(label(active)));
        assertTrue(shown.contains(activity.getString(R.string.confirmed) + ": " + activity.getString(R.string.cat_bus) + " 12가3456"));
        assertTrue(shown.contains(activity.getString(R.string.ai_candidate)));
        // The thumbnail is the first child of the card's second child. It loads asynchronously,
        // hence the wait.
        ImageView thumb = (ImageView) ((ViewGroup) ((ViewGroup) card(newer)).getChildAt(1)).getChildAt(0);
        Fixtures.await(() -> thumb.getDrawable() != null);
        assertNotNull(thumb.getDrawable());
    }

    @Test public void categoryFilterKeepsFilesWithAConfirmedEventOfThatCategory() throws Exception {
        Candidates.append(older, Fixtures.event(older, "a", "unreviewed", 0).put("status", "confirmed").put("category", "bus"));
        // A dismissed event does not count for the filter, even with a matching category.
        Candidates.append(newer, Fixtures.event(newer, "b", "unreviewed", 0).put("status", "dismissed").put("category", "bus"));
        tap(library(), activity, R.string.all);
        // Item 4 of the filter list selects the bus category, as the button's label then reads
        // bus.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        ShadowLooper.idleMainLooper();
        assertNotNull(Fixtures.find(dialog(), label(older)));
        assertNull(Fixtures.find(dialog(), label(newer)));
        tap(dialog(), activity, R.string.cat_bus);
        // Picking item 5 instead leaves no clip with a confirmed event of that category, so the
        // list shows the empty text.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
        ShadowLooper.idleMainLooper();
        assertNotNull(Fixtures.find(dialog(), activity.getString(R.string.empty)));
    }

    @Test public void deleteRemovesVideoSideFilesAndCardUnlessBusy() throws Exception {
        Store.protect(newer, true);
        Fixtures.event(newer, "b", "unreviewed", 0);
        View list = library();
        String newerLabel = label(newer);
        RecordingService.running = true;
        // While the service reports that it is running, delete answers with the busy toast.
        tap(card(newer), activity, R.string.delete);
        assertEquals(activity.getString(R.string.busy), ShadowToast.getTextOfLatestToast());
        RecordingService.running = false;
        // A clip listed in Store.viewing is not deleted: after confirming, the file stays and an
        // error toast reports an export in progress.
        Store.viewing.add(older.getPath());
        tap(card(older), activity, R.string.delete);
        Fixtures.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(older.exists());
        assertEquals(activity.getString(R.string.error, "Export in progress"), ShadowToast.getTextOfLatestToast());
        // card(list, ...) searches the saved library view, since the latest dialog is now the
        // confirmation. The label was captured before deletion changes the file's size and date.
        tap(card(list, newer), activity, R.string.delete);
        Fixtures.press(AlertDialog.BUTTON_POSITIVE);
        for (File f : new File[]{newer, Store.marker(newer), Store.meta(newer), Candidates.file(newer)}) assertFalse(f.getName(), f.exists());
        assertNull(Fixtures.find(list, newerLabel));
    }

    @Test public void toggleProtectCreatesThenRemovesTheMarker() {
        library();
        View card = card(newer);
        tap(card, activity, R.string.toggle_protect);
        assertTrue(Store.protectedFile(newer));
        assertNotNull(Fixtures.find(card, label(newer)));
        tap(card, activity, R.string.toggle_protect);
        assertFalse(Store.protectedFile(newer));
        assertNotNull(Fixtures.find(card, label(newer)));
    }

    @Test public void reviewClassifiesRejectsAndSeeks() throws Exception {
        // Offsets are chosen so the seek start can be traced: 10 000 ms becomes 8000 and 1500
        // becomes 0, which is two seconds earlier, clamped at zero.
        Fixtures.event(older, "a", "unreviewed", 10_000);
        Fixtures.event(older, "gone", "dismissed", 0);
        Fixtures.event(newer, "b", "unreviewed", 1500);
        tap(Fixtures.screen(activity), activity, R.string.review_short);
        View review = dialog();
        // Dismissed events are left out of the main review, so only a and b get a classify button.
        assertEquals(2, Fixtures.all(review, activity.getString(R.string.classify)).size());
        tap(review, activity, R.string.seek_candidate);
        Intent seek = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlaybackActivity.class.getName(), seek.getComponent().getClassName());
        assertEquals(newer.getName(), seek.getStringExtra("filename"));
        // newer's candidate is listed first, and its offset of 1500 minus 2000 clamps to 0.
        assertEquals(0, seek.getIntExtra("offset", -1));
        tap(review, activity, R.string.reject);
        assertEquals("dismissed", Candidates.read(newer).get(0).getString("status"));
        Fixtures.all(review, activity.getString(R.string.classify)).get(1).performClick();
        // The category spinner sits first in the plate field's parent, and position 3 yields bus,
        // as assertConfirmed checks. Padding around the plate is trimmed, but the inner space is
        // kept.
        EditText plate = Fixtures.find(dialog(), EditText.class);
        ((Spinner) ((ViewGroup) plate.getParent()).getChildAt(0)).setSelection(3);
        plate.setText("  12가 3456 ");
        Fixtures.press(AlertDialog.BUTTON_POSITIVE);
        Fixtures.assertConfirmed(older, "bus", "12가 3456");
        tap(Fixtures.screen(activity), activity, R.string.review_short);
        // The rejected event is gone from the review, while the confirmed one remains.
        assertEquals(1, Fixtures.all(dialog(), activity.getString(R.string.classify)).size());
        tap(dialog(), activity, R.string.seek_candidate);
        assertEquals(8000, shadowOf(activity).getNextStartedActivity().getIntExtra("offset", -1));
        library();
        tap(card(older), activity, R.string.review);
        // Review from the card lists every event of that clip, the dismissed one included.
        assertEquals(2, Fixtures.all(dialog(), activity.getString(R.string.classify)).size());
    }
}
