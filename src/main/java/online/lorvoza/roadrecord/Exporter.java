/*
 * Publishes a recorded video to the shared Movies/HaruDashcam collection through MediaStore,
 * either as a byte-for-byte copy or, when audio is dropped, as a remux that keeps only video
 * tracks. export checks the file and records its path in Store.exporting while the work runs.
 * write creates a pending MediaStore entry, fills it, then makes it visible, and deletes the entry
 * if anything fails. remux streams samples from a MediaExtractor into a MediaMuxer that writes to
 * the entry's file descriptor.
 */
package online.lorvoza.roadrecord;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

final class Exporter {
    static Uri export(Context context, File video, boolean keepAudio)
            throws Exception {
        synchronized (Store.class) {
            if (!video.isFile()) {
                throw new IOException("Video missing");
            }
            Store.exporting.add(video.getPath());
        }
        try {
            return write(context, video, keepAudio);
        } finally {
            Store.exporting.remove(video.getPath());
        }
    }

    private static Uri write(Context context, File video, boolean keepAudio)
            throws Exception {
        ContentValues details = new ContentValues();
        // The name swaps .mp4 for a suffix, e.g. trip.mp4 becomes trip_audio.mp4 or
        // trip_silent.mp4; a name without .mp4 passes through unchanged.
        details.put(
                MediaStore.Video.Media.DISPLAY_NAME,
                video.getName().replace(
                        ".mp4", keepAudio ? "_audio.mp4" : "_silent.mp4"));
        details.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        details.put(
                MediaStore.MediaColumns.RELATIVE_PATH,
                "Movies/HaruDashcam");
        // IS_PENDING 1 keeps the new item hidden from other apps until the update below clears it,
        // so a half-written video is not listed.
        details.put(MediaStore.MediaColumns.IS_PENDING, 1);
        ContentResolver resolver = context.getContentResolver();
        Uri target = resolver.insert(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, details);
        if (target == null) {
            throw new IOException("MediaStore unavailable");
        }

        try {
            // With audio kept, the file is copied unchanged in 64 KiB chunks; otherwise it is
            // remuxed into a read-write descriptor.
            if (keepAudio) {
                try (InputStream input = new FileInputStream(video);
                     OutputStream output =
                             resolver.openOutputStream(target)) {
                    if (output == null) {
                        throw new IOException("No output");
                    }
                    byte[] buffer = new byte[64 * 1024];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        output.write(buffer, 0, count);
                    }
                }
            } else {
                try (ParcelFileDescriptor descriptor =
                             resolver.openFileDescriptor(target, "rw")) {
                    if (descriptor == null) {
                        throw new IOException("No output");
                    }
                    remux(video, descriptor.getFileDescriptor());
                }
            }

            ContentValues ready = new ContentValues();
            ready.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(target, ready, null, null);
            return target;
        } catch (Exception error) {
            // Any failure after insert removes the pending entry so no empty item is left behind,
            // then rethrows the original error.
            resolver.delete(target, null, null);
            throw error;
        }
    }

    /**
     * Copies only the video tracks of source into an MPEG-4 container on destination and keeps the
     * rotation tag, so the result has no audio.
     */
    static void remux(File source, FileDescriptor destination) throws Exception {
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        boolean started = false;
        try {
            extractor.setDataSource(source.getPath());
            muxer = new MediaMuxer(
                    destination, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // Rotation is read from the source and passed to the muxer here, before start, because
            // the copied samples alone do not carry it.
            try (MediaMetadataRetriever metadata =
                         new MediaMetadataRetriever()) {
                metadata.setDataSource(source.getPath());
                String rotation = metadata.extractMetadata(
                        MediaMetadataRetriever
                                .METADATA_KEY_VIDEO_ROTATION);
                if (rotation != null) {
                    muxer.setOrientationHint(Integer.parseInt(rotation));
                }
            }

            Map<Integer, Integer> tracks = new HashMap<>();
            // The sample buffer starts at 4 MiB and grows to the largest KEY_MAX_INPUT_SIZE any
            // video track declares, e.g. a track declaring 6 MiB raises it to 6 MiB.
            int capacity = 4 * 1024 * 1024;
            for (int track = 0; track < extractor.getTrackCount(); track++) {
                MediaFormat format = extractor.getTrackFormat(track);
                String mime = format.getString(MediaFormat.KEY_MIME);
                // Audio and other non-video tracks are neither selected nor added, which is what
                // makes this output silent.
                if (mime == null || !mime.startsWith("video/")) {
                    continue;
                }
                // Maps the extractor's track index to the muxer's index, since the two numberings
                // differ once tracks are skipped.
                tracks.put(track, muxer.addTrack(format));
                extractor.selectTrack(track);
                if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                    capacity = Math.max(
                            capacity,
                            format.getInteger(
                                    MediaFormat.KEY_MAX_INPUT_SIZE));
                }
            }
            // A source with no video track fails here, before the muxer is started.
            if (tracks.isEmpty()) {
                throw new IOException("No video track");
            }

            muxer.start();
            started = true;
            ByteBuffer buffer = ByteBuffer.allocateDirect(capacity);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (true) {
                int track = extractor.getSampleTrackIndex();
                if (track < 0) {
                    break;
                }
                long size = extractor.getSampleSize();
                // A sample bigger than the buffer gets a new buffer of exactly its size; sizes
                // beyond int range cannot be allocated.
                if (size > buffer.capacity()) {
                    if (size > Integer.MAX_VALUE) {
                        throw new IOException("Sample too large");
                    }
                    buffer = ByteBuffer.allocateDirect((int) size);
                }
                buffer.clear();
                int read = extractor.readSampleData(buffer, 0);
                if (read < 0) {
                    break;
                }
                // Only the key-frame flag is passed on; the sample is written from offset 0 with
                // its original presentation time.
                info.set(
                        0, read, extractor.getSampleTime(),
                        (extractor.getSampleFlags()
                                & MediaCodec.BUFFER_FLAG_KEY_FRAME)
                                != 0
                                ? MediaCodec.BUFFER_FLAG_KEY_FRAME
                                : 0);
                muxer.writeSampleData(
                        tracks.get(track), buffer, info);
                extractor.advance();
            }
            muxer.stop();
            // Cleared after a successful stop so the finally block does not stop the muxer a
            // second time.
            started = false;
        } finally {
            extractor.release();
            if (muxer != null) {
                // If an error came after start, stop is attempted and its own failure ignored so
                // release still runs.
                if (started) {
                    try {
                        muxer.stop();
                    } catch (Exception ignored) {
                        // Release the writer.
                    }
                }
                muxer.release();
            }
        }
    }
}
