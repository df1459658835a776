/*
 * Drives video export into the platform media store under Robolectric: a copy with sound from the
 * library card, a remux that keeps only the video track, and failures. A shadow muxer records the
 * orientation hint it was given. A media store subclass notes whether the clip sits in
 * Store.exporting at the moment the output is opened, so the tests can see the clip marked while
 * written and unmarked after. Results are read back through the content resolver as name, relative
 * path, pending flag and bytes.
 */
package online.lorvoza.roadrecord;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.database.Cursor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import mediastore.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExportTest.Rotation.class)
public class ExportTest {
    /** The host's muxer, which also keeps the orientation it was given. */
    @Implements(MediaMuxer.class)
    public static class Rotation extends ShadowMediaMuxer {
        /**
         * Static and starting at -1, so a run that never sets a hint cannot pass the check for 90.
         */
        static int degrees = -1;
        @Implementation protected void setOrientationHint(int value) { degrees = value; }
    }

    /** The media store as the OS has it; notes whether the file is marked as exporting while written. */
    public static class WatchedStore extends MediaStoreProvider {
        static boolean exporting;
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // True only when exactly one clip is marked as exporting at the moment the store hands
            // out the output file.
            exporting = Store.exporting.size() == 1;
            return super.openFile(uri, mode);
        }
    }

    private MainActivity activity;
    private File video;

    @Before public void setUp() throws Exception {
        activity = Fixtures.open();
        // Registers the watched store under the media authority, so MediaStore URIs resolve to it.
        Robolectric.setupContentProvider(WatchedStore.class, "media");
        video = Fixtures.video(activity, "20261201_100000_000", 0, 0);
        // Five known bytes replace the fixture's empty clip, so the copy can be compared byte for
        // byte.
        Files.write(video.toPath(), new byte[]{1, 2, 3, 4, 5});
        // Reset here because the flag is static and outlives each test.
        WatchedStore.exporting = false;
    }

    private Cursor entries() {
        return activity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{
            MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.IS_PENDING}, null, null, null);
    }

    private byte[] bytes(Uri uri) throws IOException {
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) { return in.readAllBytes(); }
    }

    @Test public void withAudioCopiesTheBytesFromTheLibraryCard() throws Exception {
        Fixtures.tap(Fixtures.screen(activity), activity, R.string.library);
        Fixtures.tap(Fixtures.dialog(), activity, R.string.export);
        Fixtures.press(AlertDialog.BUTTON_POSITIVE);
        // The done toast arrives after work that the test cannot idle directly, so it polls for up
        // to two seconds.
        Fixtures.await(() -> activity.getString(R.string.export_done).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(activity.getString(R.string.export_done), ShadowToast.getTextOfLatestToast());
        assertTrue(WatchedStore.exporting);
        assertTrue(Store.exporting.isEmpty());
        Cursor entry = entries();
        assertTrue(entry.moveToFirst());
        // The copy with sound is named after the clip with _audio before the extension, filed
        // under Movies/HaruDashcam, and is no longer pending.
        assertEquals(video.getName().replace(".mp4", "_audio.mp4"), entry.getString(0));
        assertEquals("Movies/HaruDashcam", entry.getString(1));
        assertEquals(0, entry.getInt(2));
        // Reads back the row with id 1, the single entry this export inserted into the fresh
        // store.
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, bytes(Uri.parse(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/1")));
    }

    @Test public void silentRemuxesOnlyTheVideoTrackWithItsRotation() throws Exception {
        DataSource source = DataSource.toDataSource(video.getPath());
        ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), new byte[]{9, 9, 9});
        ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat("video/avc", 1920, 1080), new byte[]{7, 7, 7, 7});
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
        // Passing false asks for the silent variant, and the call returns the new entry's URI
        // directly.
        Uri entry = Exporter.export(activity, video, false);
        assertEquals(90, Rotation.degrees);
        byte[] written = bytes(entry);
        // ISO-8859-1 maps each byte to one char, so these checks find the audio track's sample
        // bytes absent from the output and the video track's present.
        assertFalse(new String(written, "ISO-8859-1").contains("\t\t\t"));
        assertTrue(new String(written, "ISO-8859-1").contains("\7\7\7\7"));
        Cursor row = entries();
        assertTrue(row.moveToFirst());
        assertEquals(video.getName().replace(".mp4", "_silent.mp4"), row.getString(0));
        assertEquals(0, row.getInt(2));
    }

    @Test public void failuresLeaveNoEntry() throws Exception {
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.getPath()), MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), new byte[]{9});
        assertThrows(IOException.class, () -> Exporter.export(activity, video, false));
        // A clip with no video track makes the silent export throw, and no half-written row is
        // left behind.
        assertEquals(0, entries().getCount());
        assertTrue(Store.exporting.isEmpty());
        // A file that does not exist fails with this exact message, and no entry is made.
        IOException missing = assertThrows(IOException.class, () -> Exporter.export(activity, new File(video.getParent(), "gone.mp4"), true));
        assertEquals("Video missing", missing.getMessage());
        assertEquals(0, entries().getCount());
    }
}
