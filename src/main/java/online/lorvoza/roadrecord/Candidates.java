/*
 * Keeps a per-video log of events as one JSON object per line in a file beside the video, and maps
 * category names to string resources. append adds a line; read replays the whole log, so a later
 * line with the same id replaces an earlier one.
 */
package online.lorvoza.roadrecord;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

final class Candidates {
    /**
     * categories and labels are parallel arrays, paired by index, so both must keep the same
     * length and order.
     */
    static final String[] categories =
            {"signal", "lane", "center", "bus", "parking", "other"};
    static final int[] labels = {
            R.string.cat_signal,
            R.string.cat_lane,
            R.string.cat_center,
            R.string.cat_bus,
            R.string.cat_parking,
            R.string.cat_other
    };

    static File file(File video) {
        // For example, a video at trip.mp4 gets its log at trip.mp4.events.jsonl.
        return new File(video.getPath() + ".events.jsonl");
    }

    static synchronized void append(
            File video, JSONObject item) throws Exception {
        try (FileWriter writer = new FileWriter(file(video), true)) {
            writer.write(item.toString());
            writer.write('\n');
        }
    }

    static synchronized List<JSONObject> read(File video) {
        // LinkedHashMap keeps each id at the position of its first line while put swaps in the
        // latest record, so an edited event keeps its place.
        LinkedHashMap<String, JSONObject> items = new LinkedHashMap<>();
        try (BufferedReader reader =
                     new BufferedReader(new FileReader(file(video)))) {
            for (String line; (line = reader.readLine()) != null;) {
                try {
                    JSONObject item = new JSONObject(line);
                    // A line without an id also throws JSONException and is dropped.
                    items.put(item.getString("id"), item);
                } catch (JSONException ignored) {
                    // Discard malformed records.
                }
            }
        } catch (IOException ignored) {
            // Keep the missing-log case silent.
        }
        return new ArrayList<>(items.values());
    }

    static int categoryLabel(String category) {
        for (int i = 0; i < categories.length; i++) {
            if (categories[i].equals(category)) {
                return labels[i];
            }
        }
        // An unknown or null category falls back to the other label.
        return R.string.cat_other;
    }
}
