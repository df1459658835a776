/*
 * Plays the recorded clips as one ExoPlayer playlist, oldest first, leaving out the clip being
 * recorded, and lets the user inspect, protect, export and classify the clip on screen. onCreate
 * builds the playlist and the views once. onStart builds a fresh player at the saved index and
 * offset, and onStop reads position, index and play state back before releasing it, so those
 * fields carry playback across stop and start and, through onSaveInstanceState, across recreation.
 * While a clip plays its path sits in Store.viewing, so deletion and cleanup skip it. Metadata
 * reads and exports run on the single io thread and report back on the UI thread.
 */
package online.lorvoza.roadrecord;

import android.app.AlertDialog;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class PlaybackActivity extends AppCompatActivity {
    /**
     * One background thread for metadata reads and exports, so these tasks run one at a time in
     * the order they were submitted.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private PlayerView video;
    private LinearLayout error;
    private TextView title;
    private ExoPlayer player;
    private List<File> playlist;
    /**
     * Clip now on screen; the transition listener keeps it in step with the player's current item.
     */
    private File current;
    /**
     * Offset in milliseconds within the item at index; it is refreshed from the player on stop and
     * on save.
     */
    private long position;
    /**
     * Starts true so that a fresh launch plays at once; afterwards it mirrors the player's
     * play-when-ready flag.
     */
    private boolean playing = true;
    private boolean muted;
    private boolean fill;
    private float speed = 1f;
    private int index;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // A saved bundle wins over the intent extras, so recreation restores where the user was
        // rather than the clip and offset first requested.
        if (saved != null) {
            position = saved.getLong("position");
            index = saved.getInt("index");
            playing = saved.getBoolean("playing");
            muted = saved.getBoolean("muted");
            fill = saved.getBoolean("fill");
            speed = saved.getFloat("speed", 1f);
        } else position = getIntent().getIntExtra("offset", 0);
        playlist = Store.videos(this);
        // Dropping the active recording keeps the still-growing file out of the list; reversing
        // turns the newest-first order from Store.videos into oldest first, so next moves forward
        // in time.
        playlist.removeIf(f -> f.getName().equals(RecordingService.activeName));
        Collections.reverse(playlist);
        // With no clip left the activity finishes before any view is built, and current stays
        // null, which onStart checks.
        if (playlist.isEmpty()) { finish(); return; }
        if (saved == null) {
            String name = getIntent().getStringExtra("filename");
            // If no file matches the filename extra, index keeps its default of 0, the oldest
            // clip.
            for (int i = 0; i < playlist.size(); i++)
                if (playlist.get(i).getName().equals(name)) index = i;
        }
        // Clamps a restored index in case clips have gone since the state was saved; for example,
        // saved index 5 with 3 clips becomes 2.
        index = Math.min(index, playlist.size() - 1);
        current = playlist.get(index);
        // Draws edge to edge with the status and navigation bars hidden; a swipe shows them only
        // for a moment.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat controls = new WindowInsetsControllerCompat(
            getWindow(), getWindow().getDecorView());
        controls.hide(WindowInsetsCompat.Type.systemBars());
        controls.setSystemBarsBehavior(WindowInsetsControllerCompat
            .BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        setContentView(root);
        video = new PlayerView(this);
        video.setShowPreviousButton(true);
        video.setShowNextButton(true);
        video.setShowFastForwardButton(true);
        video.setShowRewindButton(true);
        video.setControllerShowTimeoutMs(5000);
        root.addView(video, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(12), dp(6), dp(12), dp(6));
        top.setBackground(Ui.surface(this, 0xde101b2b, 24));
        top.addView(action(R.string.close, this::finish));
        title = new TextView(this);
        title.setTextColor(Ui.INK);
        title.setTextSize(13);
        title.setPadding(dp(14), 0, dp(14), 0);
        title.setMaxLines(1);
        title.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        top.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        top.addView(action(R.string.video_info, this::info));
        // Flips the marker file; on failure the exception's message appears as a toast and the
        // title is left unchanged.
        top.addView(action(R.string.toggle_protect, () -> {
            try {
                Store.protect(current, !Store.protectedFile(current));
                updateTitle();
            } catch (Exception x) { message(x.getMessage()); }
        }));
        top.addView(action(R.string.review_short, this::review));
        top.addView(action(R.string.export, this::export));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(MATCH_PARENT, dp(64), Gravity.TOP);
        lp.setMargins(dp(16), dp(12), dp(16), 0);
        root.addView(top, lp);
        LinearLayout options = new LinearLayout(this);
        options.setGravity(Gravity.CENTER);
        options.setBackground(Ui.surface(this, 0xd9101b2b, 24));
        options.addView(action(R.string.playback_speed, () ->
            new AlertDialog.Builder(this)
                .setTitle(R.string.playback_speed)
                .setItems(new String[]{"0.5×", "0.75×", "1×", "1.25×", "1.5×", "2×"}, (d, i) -> {
                    // The tapped row's position picks the value at the same position here, so this
                    // array and the label array must stay in the same order.
                    speed = new float[]{.5f, .75f, 1f, 1.25f, 1.5f, 2f}[i];
                    player.setPlaybackSpeed(speed);
                }).show()));
        // Created with an empty action and given its real listener afterwards, so the listener can
        // refer to the button and change its label.
        Button mute = action(muted ? R.string.unmute : R.string.mute, () -> {});
        mute.setOnClickListener(v -> {
            muted = !muted;
            player.setVolume(muted ? 0 : 1);
            mute.setText(muted ? R.string.unmute : R.string.mute);
        });
        options.addView(mute);
        // Same pattern as the mute button; the label names the mode a tap switches to, not the
        // current one.
        Button scale = action(fill ? R.string.fit : R.string.fill, () -> {});
        scale.setOnClickListener(v -> {
            fill = !fill;
            // ZOOM crops the picture to fill the screen, while FIT shows the whole frame with
            // bars.
            video.setResizeMode(fill
                ? AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                : AspectRatioFrameLayout.RESIZE_MODE_FIT);
            scale.setText(fill ? R.string.fit : R.string.fill);
        });
        options.addView(scale);
        FrameLayout.LayoutParams optionsLp = new FrameLayout.LayoutParams(WRAP_CONTENT, dp(54), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        optionsLp.topMargin = dp(88);
        root.addView(options, optionsLp);
        error = new LinearLayout(this);
        error.setOrientation(LinearLayout.VERTICAL);
        error.setGravity(Gravity.CENTER);
        error.setPadding(dp(24), dp(24), dp(24), dp(24));
        error.setBackground(Ui.surface(this, 0xf018263a, 24));
        TextView message = new TextView(this);
        message.setText(R.string.player_error);
        message.setTextColor(Ui.INK);
        error.addView(message);
        // Hides the panel and prepares the same player again, which retries loading the current
        // item after an error.
        error.addView(action(R.string.retry, () -> {
            error.setVisibility(android.view.View.GONE);
            player.prepare();
            player.play();
        }));
        error.setVisibility(android.view.View.GONE);
        root.addView(error, new FrameLayout.LayoutParams(dp(380), WRAP_CONTENT, Gravity.CENTER));
        // The top bar and the options row follow the player controller, taking its visibility
        // value directly, so they appear and time out with it.
        video.setControllerVisibilityListener(
            (PlayerView.ControllerVisibilityListener) v -> {
                top.setVisibility(v);
                options.setVisibility(v);
            });
        updateTitle();
    }

    private Button action(int label, Runnable run) { return Ui.button(this, getString(label), run); }
    private int dp(float value) { return Ui.dp(this, value); }
    private void message(String text) { Toast.makeText(this, text, Toast.LENGTH_LONG).show(); }

    /**
     * A new player is built on every start because onStop releases the old one.
     */
    @Override protected void onStart() {
        super.onStart();
        if (current == null) return;
        player = new ExoPlayer.Builder(this)
            .setSeekBackIncrementMs(10_000)
            .setSeekForwardIncrementMs(10_000)
            .build();
        video.setPlayer(player);
        video.setResizeMode(fill
            ? AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            : AspectRatioFrameLayout.RESIZE_MODE_FIT);
        List<MediaItem> items = new ArrayList<>();
        for (File file : playlist) items.add(MediaItem.fromUri(Uri.fromFile(file)));
        // Loading the whole playlist lets previous and next move between clips; playback begins in
        // item index at position milliseconds.
        player.setMediaItems(items, index, position);
        player.setVolume(muted ? 0 : 1);
        player.setPlaybackSpeed(speed);
        player.addListener(new Player.Listener() {
            @Override public void onMediaItemTransition(MediaItem item, int reason) {
                // Moves the viewing entry from the old clip to the new one and clears any error
                // panel left by the previous item.
                if (current != null) Store.viewing.remove(current.getPath());
                index = player.getCurrentMediaItemIndex();
                current = playlist.get(index);
                Store.viewing.add(current.getPath());
                error.setVisibility(android.view.View.GONE);
                updateTitle();
            }
            @Override public void onPlayerError(PlaybackException x) {
                error.setVisibility(android.view.View.VISIBLE);
            }
        });
        // Adding a path that is already in the set has no effect, so a transition callback for
        // this same clip does no harm.
        Store.viewing.add(current.getPath());
        player.prepare();
        // Using setPlayWhenReady rather than play also restores a paused state.
        player.setPlayWhenReady(playing);
    }

    @Override protected void onStop() {
        if (player != null) {
            // Reads the player's state before it is released, so the next onStart resumes at the
            // same item and offset.
            position = player.getCurrentPosition();
            index = player.getCurrentMediaItemIndex();
            playing = player.getPlayWhenReady();
            video.setPlayer(null);
            player.release();
            player = null;
        }
        // Removes the entry so that delete and cleanup may remove the clip while the activity is
        // in the background.
        if (current != null) Store.viewing.remove(current.getPath());
        super.onStop();
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        // Asks the live player when one exists; after onStop the fields already hold the values
        // captured there.
        if (player != null) {
            position = player.getCurrentPosition();
            index = player.getCurrentMediaItemIndex();
            playing = player.getPlayWhenReady();
        }
        state.putLong("position", position);
        state.putInt("index", index);
        state.putBoolean("playing", playing);
        state.putBoolean("muted", muted);
        state.putBoolean("fill", fill);
        state.putFloat("speed", speed);
        super.onSaveInstanceState(state);
    }

    /**
     * Shutting down stops new tasks from being accepted while already queued ones still run.
     */
    @Override protected void onDestroy() { io.shutdown(); super.onDestroy(); }

    /**
     * Shows the clip's modification time in the default locale format, followed by a protected tag
     * when its marker file exists.
     */
    private void updateTitle() {
        title.setText(DateFormat.getDateTimeInstance().format(new Date(current.lastModified()))
            + (Store.protectedFile(current) ? "  ·  " + getString(R.string.is_protected) : ""));
    }

    private void info() {
        // Holds the clip in a local so that a track change during the background read does not
        // change which file is described.
        File file = current;
        io.execute(() -> {
            StringBuilder text = new StringBuilder(file.getName())
                .append('\n')
                .append(String.format(Locale.getDefault(), "%.1f MB", file.length() / 1048576.0));
            // If opening the file throws, the resolution line is skipped and the dialog still
            // shows the name and size.
            try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
                retriever.setDataSource(file.getPath());
                text.append('\n')
                    .append(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH))
                    .append(" × ")
                    .append(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            } catch (Exception ignored) {}
            runOnUiThread(() -> {
                // Avoids opening a dialog on an activity that is going away.
                if (!isFinishing()) new AlertDialog.Builder(this)
                    .setTitle(R.string.video_info)
                    .setMessage(text.toString())
                    .setPositiveButton(R.string.close, null)
                    .show();
            });
        });
    }

    private void export() {
        // Captures the clip shown when the dialog opens, so the export targets it even if playback
        // moves on before a button is tapped.
        File file = current;
        new AlertDialog.Builder(this).setMessage(R.string.export_question)
            .setPositiveButton(R.string.with_audio, (dialog, id) -> export(file, true))
            .setNegativeButton(R.string.no_audio, (dialog, id) -> export(file, false))
            .setNeutralButton(R.string.cancel, null).show();
    }

    private void export(File file, boolean audio) {
        message(getString(R.string.exporting));
        // Queued on io behind any other export or info read; the outcome is shown as a toast on
        // the UI thread, and any exception only yields the generic failure message.
        io.execute(() -> {
            try {
                Exporter.export(this, file, audio);
                runOnUiThread(() -> message(getString(R.string.export_done)));
            } catch (Exception ignored) {
                runOnUiThread(() -> message(getString(R.string.export_failed)));
            }
        });
    }

    /**
     * Lists the clip's candidate events as mm:ss with either the confirmed category label or a
     * generic candidate label; picking one seeks to it and opens the classify dialog.
     */
    private void review() {
        List<JSONObject> events = Candidates.read(current);
        if (events.isEmpty()) { message(getString(R.string.ai_none)); return; }
        String[] rows = new String[events.size()];
        for (int i = 0; i < rows.length; i++) {
            JSONObject event = events.get(i);
            // Milliseconds become whole seconds, split into minutes and seconds; for example,
            // 125400 ms gives 125 s, shown as 02:05. A missing offset reads as 0.
            long seconds = event.optLong("offsetMs") / 1000;
            String state = getString("confirmed".equals(event.optString("status"))
                ? Candidates.categoryLabel(event.optString("category")) : R.string.ai_candidate);
            rows[i] = String.format(Locale.getDefault(), "%02d:%02d · %s", seconds / 60, seconds % 60, state);
        }
        new AlertDialog.Builder(this).setTitle(R.string.review).setItems(rows, (dialog, which) -> {
            JSONObject event = events.get(which);
            // Seeks two seconds before the event, clamped at 0, and pauses so the lead-up can be
            // watched; for example, an offset of 1500 ms seeks to 0.
            player.seekTo(Math.max(0, event.optLong("offsetMs") - 2_000));
            player.pause();
            classify(current, event);
        }).show();
    }

    /**
     * Prefills a category spinner and a plate field from the event, then records the user's
     * decision by appending the updated event to the clip's candidate data.
     */
    private void classify(File file, JSONObject event) {
        LinearLayout body = new LinearLayout(this);
        body.setPadding(dp(24), dp(16), dp(24), dp(16));
        body.setOrientation(LinearLayout.VERTICAL);
        Spinner category = new Spinner(this);
        String[] names = new String[Candidates.labels.length];
        // Spinner position indexes the categories array when confirming, so labels and categories
        // must match in length and order.
        for (int i = 0; i < names.length; i++) names[i] = getString(Candidates.labels[i]);
        category.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names));
        int stored = java.util.Arrays.asList(Candidates.categories).indexOf(event.optString("category"));
        // A missing or unknown category preselects position 1 rather than 0.
        category.setSelection(stored < 0 ? 1 : stored);
        body.addView(category);
        EditText plate = new EditText(this);
        plate.setSingleLine();
        plate.setHint(R.string.plate);
        plate.setText(event.optString("plate"));
        body.addView(plate);
        new AlertDialog.Builder(this).setTitle(R.string.classify).setView(body)
            .setPositiveButton(R.string.confirm, (dialog, id) -> {
                try {
                    // Changes the same object shown in the review list, then appends it and
                    // protects the clip so that retention cleanup keeps it.
                    event.put("status", "confirmed");
                    event.put("category", Candidates.categories[category.getSelectedItemPosition()]);
                    event.put("plate", plate.getText().toString().trim());
                    event.put("reviewedAtMs", System.currentTimeMillis());
                    Candidates.append(file, event);
                    Store.protect(file, true);
                    updateTitle();
                } catch (Exception x) { message(x.getMessage()); }
            })
            .setNegativeButton(R.string.reject, (dialog, id) -> {
                try {
                    // Rejecting only records the event as dismissed; the clip's protection is left
                    // as it was.
                    event.put("status", "dismissed");
                    Candidates.append(file, event);
                } catch (Exception x) { message(x.getMessage()); }
            })
            .setNeutralButton(R.string.cancel, null).show();
    }
}
