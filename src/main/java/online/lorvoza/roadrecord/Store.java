/*
 * Manages the recordings directory, the sidecar files beside each clip and the retention policy. A
 * clip may have a .protected marker, a .jsonl file and a candidates file, and delete removes all
 * of them once the clip is gone. The viewing and exporting sets hold paths in use and are checked
 * by delete and cleanup. A unique WorkManager job runs cleanup every six hours, and protect,
 * delete and cleanup lock the class so their steps do not interleave.
 */
package online.lorvoza.roadrecord;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public final class Store {
    /**
     * Concurrent sets, because the cleanup worker reads them while other threads add and remove
     * paths.
     */
    static final Set<String> viewing = ConcurrentHashMap.newKeySet();
    static final Set<String> exporting = ConcurrentHashMap.newKeySet();

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("dashcam", Context.MODE_PRIVATE);
    }

    static File dir(Context c) {
        File file = new File(c.getFilesDir(), "recordings");
        file.mkdirs();
        return file;
    }

    static boolean field(Context context, String key) {
        // A missing key reads as true, except "speed", which reads as false.
        return prefs(context).getBoolean(key, !key.equals("speed"));
    }

    static File marker(File video) { return new File(video.getPath() + ".protected"); }
    static File meta(File video) { return new File(video.getPath() + ".jsonl"); }
    static boolean protectedFile(File video) { return marker(video).exists(); }

    /**
     * When keeping, an existing marker or a newly created one counts as success; when unkeeping,
     * an absent marker or a successful delete does. Only a failed create or delete throws.
     */
    static synchronized void protect(File video, boolean keep) throws IOException {
        if (keep ? !(marker(video).exists() || marker(video).createNewFile())
            : (marker(video).exists() && !marker(video).delete()))
            throw new IOException(keep ? "Protection failed" : "Unprotect failed");
    }

    static List<File> videos(Context c) {
        // A null listing, such as an unreadable directory, is treated as empty; the result is
        // sorted newest first.
        File[] files = dir(c).listFiles((d, n) -> n.endsWith(".mp4"));
        List<File> list = new ArrayList<>(Arrays.asList(files == null ? new File[0] : files));
        list.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        return list;
    }

    static boolean expired(long modified, long now, int days, boolean kept) {
        // Zero or negative days turns expiry off, and protected clips never expire; for example,
        // with 7 days a clip modified 8 days before now is expired.
        return !kept && days > 0 && modified < now - TimeUnit.DAYS.toMillis(days);
    }

    static synchronized void delete(File video) throws IOException {
        if (viewing.contains(video.getPath()) || exporting.contains(video.getPath()))
            throw new IOException("Export in progress");
        // Sidecar files are removed only after the clip itself is gone, and failures to delete
        // them are ignored.
        if (video.exists() && !video.delete()) throw new IOException("Delete failed");
        marker(video).delete();
        meta(video).delete();
        Candidates.file(video).delete();
    }

    static synchronized void cleanup(Context c) {
        long now = System.currentTimeMillis();
        // Retention defaults to 7 days; clips that are in use, being recorded or not yet expired
        // are skipped, and a failed delete does not stop the rest of the loop.
        int days = prefs(c).getInt("days", 7);
        for (File video : videos(c)) {
            if (viewing.contains(video.getPath()) || exporting.contains(video.getPath())
                || video.getName().equals(RecordingService.activeName)
                || !expired(video.lastModified(), now, days, protectedFile(video))) continue;
            try { delete(video); } catch (IOException ignored) {}
        }
    }

    static void schedule(Context c) {
        // KEEP leaves an already scheduled job in place, so calling this again does not restart
        // its six-hour period.
        WorkManager.getInstance(c).enqueueUniquePeriodicWork("retention",
            ExistingPeriodicWorkPolicy.KEEP,
            new PeriodicWorkRequest.Builder(Cleanup.class, 6, TimeUnit.HOURS).build());
    }

    public static class Cleanup extends Worker {
        public Cleanup(Context c, WorkerParameters p) { super(c, p); }
        @Override public Result doWork() {
            cleanup(getApplicationContext());
            return Result.success();
        }
    }
}
