/*
 * Checks the per-video candidate log. Reading collapses appended records to the latest one per id,
 * and category keys map to label resources, with a fallback for unknown or null keys.
 */
package online.lorvoza.roadrecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CandidatesTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test public void readKeepsLatestRecordPerIdInFirstSeenOrderAndSkipsMalformedLines() throws Exception {
        File video = folder.newFile("Haru_1.mp4");
        // A video with no log yet reads as an empty list, not an error.
        assertTrue(Candidates.read(video).isEmpty());
        Candidates.append(video, new JSONObject().put("id", "a").put("status", "unreviewed"));
        Candidates.append(video, new JSONObject().put("id", "b").put("status", "unreviewed"));
        // Appends one line that is not JSON and one object without an id straight to the log, and
        // read must skip both.
        Files.writeString(Candidates.file(video).toPath(), "{broken\n{\"no id\":1}\n", java.nio.file.StandardOpenOption.APPEND);
        // This is the second record for id a, so read keeps a at its first position but takes this
        // later status.
        Candidates.append(video, new JSONObject().put("id", "a").put("status", "confirmed"));
        List<JSONObject> events = Candidates.read(video);
        assertEquals(2, events.size());
        assertEquals("a", events.get(0).getString("id"));
        assertEquals("confirmed", events.get(0).getString("status"));
        assertEquals("b", events.get(1).getString("id"));
    }

    @Test public void categoryLabelFallsBackToOther() {
        assertEquals(R.string.cat_bus, Candidates.categoryLabel("bus"));
        assertEquals(R.string.cat_other, Candidates.categoryLabel("unknown"));
        assertEquals(R.string.cat_other, Candidates.categoryLabel(null));
    }
}
