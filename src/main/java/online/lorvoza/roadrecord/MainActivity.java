/*
 * Full-screen dashcam screen that binds to RecordingService for a live camera preview, starts or
 * stops recording, and polls the service's static status fields every 500 ms to redraw the record
 * button and status labels. The settings, library, review and classification screens are built in
 * code as scrolling dialogs. Their choices are written to Store preferences or to Candidates event
 * records. The service is bound in onStart and unbound in onStop, so `service` is non-null only
 * while connected, and every handler that touches it checks for null first. Cleanup, thumbnail
 * decoding and export run one at a time on a single background executor, and their results return
 * through runOnUiThread.
 */
package online.lorvoza.roadrecord;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;
import androidx.camera.view.PreviewView;
import androidx.core.os.LocaleListCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Holds no recording logic of its own: recording state is read from RecordingService's static
 * fields, and commands go through the bound `service` reference.
 */
public class MainActivity extends AppCompatActivity {
  /**
   * Null before the connection callback, after a disconnect and after onStop; handlers treat null
   * as "not connected" and skip service calls.
   */
  private RecordingService service;
  /**
   * `bound` keeps the bindService result so that unbindService is only called after a successful
   * bind; `previewPermissionRequested` limits the automatic camera prompt in onStart to once per
   * activity instance.
   */
  private boolean bound, attached, previewPermissionRequested;
  private PreviewView preview;
  private Ui.RecordButton record;
  private TextView status, aiLabel;
  private AlertDialog libraryDialog;
  /**
   * Main-thread handler that drives the refresh loop; onStop removes its callbacks to stop
   * polling.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * One worker thread, so cleanup, thumbnail loads and exports never overlap and run in the order
   * they were submitted.
   */
  private final java.util.concurrent.ExecutorService io = java.util.concurrent.Executors.newSingleThreadExecutor();
  private final ServiceConnection connection = new ServiceConnection() {
    @Override public void onServiceConnected(ComponentName name, IBinder binder) {
      service = ((RecordingService.LocalBinder) binder).service();
      // Attaches the preview surface at full display size; Math.max(1, …) keeps the size at least
      // 1×1 even if the metrics report zero.
      service.preview(preview.getSurfaceProvider(), Math.max(1, getResources().getDisplayMetrics().widthPixels), Math.max(1, getResources().getDisplayMetrics().heightPixels));
      attached = true;
    }
    @Override public void onServiceDisconnected(ComponentName name) { service = null; attached = false; }
  };
  private final Runnable refresh = new Runnable() { @Override public void run() {
    // Status priority: a missing camera permission wins, then any non-empty service status text,
    // then the "ready" string.
    status.setText(checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ? getString(R.string.camera_permission_hint) : (!RecordingService.status.isEmpty() ? RecordingService.status : getString(R.string.ready)));
    record.setText(RecordingService.running ? R.string.stop : R.string.record);
    // The "screen" ratio crops the preview to fill the display; any fixed ratio letterboxes it so
    // the whole frame stays visible.
    preview.setScaleType(Store.prefs(MainActivity.this).getString("ratio", "screen").equals("screen") ? PreviewView.ScaleType.FILL_CENTER : PreviewView.ScaleType.FIT_CENTER);
    record.recording(RecordingService.running);
    // The button stays enabled while disconnected, so a first tap can still start the foreground
    // service; it is disabled only while a connected service reports a profile change.
    record.setEnabled(service == null || !service.isProfileChanging());
    aiLabel.setText(Store.prefs(MainActivity.this).getBoolean("ai", true) ? RecordingService.aiStatus : "");
    // The AI line is hidden when AI is switched off (empty text) or when the text equals the
    // detection string formatted with a count of 0.
    aiLabel.setVisibility(aiLabel.getText().length() == 0 || aiLabel.getText().toString().equals(getString(R.string.ai_detected, 0)) ? View.GONE : View.VISIBLE);
    // Re-posts itself, making a 500 ms polling loop that lasts from onStart until onStop removes
    // it.
    handler.postDelayed(this, 500);
  }};

  @Override public void onCreate(Bundle saved) {
    // Dark mode is forced before super.onCreate so the first inflation already uses the night
    // theme.
    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
    super.onCreate(saved);
    Store.schedule(this);
    // Startup cleanup runs on the worker thread so that file deletion does not block the first
    // frame.
    io.execute(() -> Store.cleanup(this));
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    build();
  }

  @Override protected void onStart() {
    super.onStart();
    // BIND_AUTO_CREATE creates the service if it is not running yet; binding alone does not start
    // recording.
    if (!bound) bound = bindService(new Intent(this, RecordingService.class), connection, Context.BIND_AUTO_CREATE);
    handler.post(refresh);
    // Request code 40 asks only for the camera and is handled in onRequestPermissionsResult by
    // attaching the preview.
    if (checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED && !previewPermissionRequested) {
      previewPermissionRequested = true;
      requestPermissions(new String[]{android.Manifest.permission.CAMERA}, 40);
    }
  }

  @Override protected void onStop() {
    handler.removeCallbacks(refresh);
    // Called while the reference is still valid; the reference is cleared on the next line when
    // unbinding.
    if (service != null) service.hidePreview();
    if (bound) { unbindService(connection); bound = false; service = null; attached = false; }
    super.onStop();
  }

  /**
   * Queued tasks still finish after shutdown, but the executor accepts no new ones.
   */
  @Override protected void onDestroy() { io.shutdown(); super.onDestroy(); }

  /**
   * Converts dp to pixels with rounding; for example, at density 2.625, 10 dp gives 26.25 + 0.5 =
   * 26.75, which truncates to 26 px.
   */
  private int dp(float value) { return (int)(value * getResources().getDisplayMetrics().density + 0.5f); }
  private LinearLayout column() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); l.setPadding(dp(16), dp(10), dp(16), dp(10)); return l; }
  /**
   * Sizes of 18 and above get the medium weight and act as headings; smaller sizes use the regular
   * face.
   */
  private TextView text(String value, int size, int color) { TextView t = new TextView(this); t.setText(value); t.setTextSize(size); t.setTextColor(color); t.setTypeface(android.graphics.Typeface.create(size >= 18 ? "sans-serif-medium" : "sans-serif", android.graphics.Typeface.NORMAL)); t.setPadding(0, dp(5), 0, dp(5)); return t; }
  private Button button(int id, Runnable action) { return Ui.button(this, getString(id), action); }

  private void build() {
    // Draws behind the system bars and hides them; a swipe shows them only briefly.
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
    controller.hide(WindowInsetsCompat.Type.systemBars());
    controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    FrameLayout root = new FrameLayout(this); root.setBackgroundColor(Color.BLACK); setContentView(root);
    // COMPATIBLE mode renders into a TextureView, so the preview can sit under the overlaid
    // controls and take their transforms.
    preview = new PreviewView(this); preview.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE); preview.setScaleType(PreviewView.ScaleType.FILL_CENTER);
    root.addView(preview, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    LinearLayout tools = new LinearLayout(this); tools.setGravity(Gravity.CENTER_VERTICAL); tools.setPadding(dp(4), dp(3), dp(4), dp(3)); tools.setBackgroundColor(Color.TRANSPARENT); tools.setElevation(dp(4));
    // An empty category string opens the library unfiltered.
    tools.addView(button(R.string.library, () -> library(""))); tools.addView(button(R.string.settings, this::settings)); tools.addView(button(R.string.review_short, this::reviewAll));
    FrameLayout.LayoutParams topTools = new FrameLayout.LayoutParams(WRAP_CONTENT, dp(54), Gravity.TOP | Gravity.END);
    topTools.topMargin = dp(38); topTools.rightMargin = dp(14);
    root.addView(tools, topTools);
    LinearLayout info = column(); info.setBackground(Ui.surface(this, 0xB30E1725, 24));
    status = text(getString(R.string.ready), 14, Ui.INK); aiLabel = text("", 12, Ui.MUTED); info.setPadding(dp(14), dp(8), dp(14), dp(8)); status.setPadding(0, dp(2), 0, dp(2)); aiLabel.setPadding(0, dp(2), 0, 0); info.addView(text(getString(R.string.series_name), 10, Ui.MUTED)); info.addView(status); info.addView(aiLabel);
    FrameLayout.LayoutParams topInfo = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP | Gravity.START);
    topInfo.topMargin = dp(38); topInfo.leftMargin = dp(14);
    root.addView(info, topInfo);
    LinearLayout controls = column(); controls.setGravity(Gravity.CENTER); controls.setPadding(dp(4), dp(8), dp(4), dp(12)); controls.setBackgroundColor(Color.TRANSPARENT);
    record = new Ui.RecordButton(this); record.setText(R.string.record); record.setOnClickListener(v -> toggle());
    controls.addView(record, new LinearLayout.LayoutParams(dp(104), dp(110)));
    // Protect does nothing unless a recording is running and the service is connected.
    controls.addView(button(R.string.protect_short, () -> { if (service != null && RecordingService.running) { service.protect(); toast(getString(R.string.protected_done)); } }));
    FrameLayout.LayoutParams sideControls = new FrameLayout.LayoutParams(dp(118), WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.END);
    sideControls.rightMargin = dp(14);
    root.addView(controls, sideControls);
    ImageView brand = new ImageView(this); brand.setImageResource(R.drawable.ic_haru_brand); brand.setContentDescription(getString(R.string.company_name)); brand.setBackground(Ui.surface(this, 0x99101B2B, 10)); brand.setPadding(dp(2), dp(2), dp(2), dp(2));
    FrameLayout.LayoutParams brandParams = new FrameLayout.LayoutParams(dp(32), dp(32), Gravity.BOTTOM | Gravity.END); brandParams.rightMargin = dp(8); brandParams.bottomMargin = dp(8); root.addView(brand, brandParams);
  }

  private void toggle() {
    // Stopping needs no permissions; `attached` is cleared so the next connection sets it again.
    if (RecordingService.running) { if (service != null) service.stopRecording(); attached = false; return; }
    // Camera and audio are the only permissions required to start; without them, an explanation
    // dialog requests a wider set under request code 41.
    if (checkSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) startRecording(); else {
      ArrayList<String> needed = new ArrayList<>(java.util.Arrays.asList(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION));
      // Notification permission only exists from API 33, so it is requested only there; the
      // permission is named as a string literal.
      if (android.os.Build.VERSION.SDK_INT >= 33) needed.add("android.permission.POST_NOTIFICATIONS");
      new AlertDialog.Builder(this).setMessage(R.string.permissions).setPositiveButton(android.R.string.ok, (d,w)->requestPermissions(needed.toArray(new String[0]), 41)).setNegativeButton(R.string.cancel, null).show();
    }
  }
  /**
   * Starts the service as a foreground service rather than binding to it, so recording can
   * continue after this activity stops and unbinds.
   */
  private void startRecording() { attached = false; androidx.core.content.ContextCompat.startForegroundService(this, new Intent(this, RecordingService.class)); }
  /**
   * Code 40 only attaches the preview once the camera is granted and the service is connected.
   * Code 41 starts recording whenever camera and audio are granted, shows an extra notice if
   * coarse location was denied, and otherwise repeats the permissions message.
   */
  @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) { super.onRequestPermissionsResult(code, permissions, results); if (code == 40) { if (checkSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && service != null) service.preview(preview.getSurfaceProvider(), Math.max(1, getResources().getDisplayMetrics().widthPixels), Math.max(1, getResources().getDisplayMetrics().heightPixels)); return; } if (code == 41) { if (checkSelfPermission(android.Manifest.permission.CAMERA)==PackageManager.PERMISSION_GRANTED && checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)==PackageManager.PERMISSION_GRANTED) { if (checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)!=PackageManager.PERMISSION_GRANTED) toast(getString(R.string.location_optional)); startRecording(); } else toast(getString(R.string.permissions)); } }
  private void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_LONG).show(); }

  private void settings() {
    // Stored minutes are clamped to 1..10 and then turned into a zero-based index; for example, a
    // stored 15 selects index 9 (10 minutes), and a selection at position p is saved as p + 1.
    LinearLayout l = column(); captureSettings(l); l.addView(text(getString(R.string.segment_duration), 16, Ui.INK)); String[] lengths = new String[10]; for (int i=0;i<10;i++) lengths[i]=getString(R.string.segment_minutes, i+1); Spinner segment = spinner(lengths); segment.setSelection(Math.max(1, Math.min(10, Store.prefs(this).getInt("segment_minutes", 1)))-1); segment.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?> p,View v,int pos,long id){Store.prefs(MainActivity.this).edit().putInt("segment_minutes", pos+1).apply();}public void onNothingSelected(AdapterView<?> p){}}); l.addView(segment); l.addView(text(getString(R.string.segment_note), 13, Ui.MUTED));
    l.addView(text(getString(R.string.overlay), 20, 0xffffffff)); String[] keys = {"time", "coordinates", "address", "speed", "accuracy", "ai", "ai_overlay"}; int[] labels = {R.string.time, R.string.coordinates, R.string.address, R.string.speed, R.string.accuracy, R.string.ai, R.string.ai_overlay};
    // At index 5, an AI heading is inserted before the two AI switches. Keys starting with "ai"
    // are read from preferences, defaulting to on only for "ai"; the rest come from Store.field.
    // Every toggle writes straight back to the same key.
    for (int i=0;i<keys.length;i++) { if (i==5) l.addView(text(getString(R.string.ai), 20, Ui.INK)); String k=keys[i]; SwitchCompat s=new SwitchCompat(this); s.setText(labels[i]); s.setPadding(dp(16),dp(12),dp(16),dp(12)); s.setBackground(Ui.surface(this,0xFF18263A,18)); s.setTextSize(15); s.setThumbTintList(android.content.res.ColorStateList.valueOf(Ui.BLUE)); s.setChecked(k.startsWith("ai")?Store.prefs(this).getBoolean(k,k.equals("ai")):Store.field(this,k)); s.setOnCheckedChangeListener((b,v)->Store.prefs(this).edit().putBoolean(k,v).apply()); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); lp.bottomMargin=dp(8); l.addView(s,lp); }
    l.addView(text(getString(R.string.report_note), 13, 0xFF76E4C1)); l.addView(text(getString(R.string.ai_note), 13, 0xffffd166));
    l.addView(text(getString(R.string.storage_section), 20, Ui.INK)); l.addView(text(getString(R.string.retention), 16, 0xffffffff));
    // Zero means "keep forever". The default selection index 2 matches the default of 7 days, so
    // an unrecognised stored value also shows as 7 days.
    int[] days={1,3,7,14,30,0}; String[] dayLabels=new String[days.length]; int sel=2; for(int i=0;i<days.length;i++){dayLabels[i]=days[i]==0?getString(R.string.forever):getString(R.string.days,days[i]); if(Store.prefs(this).getInt("days",7)==days[i])sel=i;}
    // Writes the setting and schedules cleanup only when the value actually changes, so the
    // spinner's initial selection callback causes no extra cleanup.
    Spinner retention=spinner(dayLabels); retention.setSelection(sel); retention.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?> p,View v,int pos,long id){int d=days[pos];if(Store.prefs(MainActivity.this).getInt("days",7)!=d){Store.prefs(MainActivity.this).edit().putInt("days",d).apply();io.execute(()->Store.cleanup(MainActivity.this));}}public void onNothingSelected(AdapterView<?> p){}});
    l.addView(retention); l.addView(text(getString(R.string.retention_note), 13, 0xFFBDCCD4));
    // Opens the policy page in a browser; if no app can handle the view intent, the address is
    // shown in a dialog instead.
    l.addView(button(R.string.privacy_policy, () -> { try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://privacy.example/dashcam-privacy.html"))); } catch (ActivityNotFoundException error) { new AlertDialog.Builder(this).setTitle(R.string.privacy_policy).setMessage("https://privacy.example/dashcam-privacy.html").setPositiveButton(R.string.close, null).show(); } }));
    // The empty code means "follow the system", matching the empty tag list returned when no app
    // locale is set. Locales are only changed when the picked tag differs, because setting them
    // recreates the activity.
    l.addView(text(getString(R.string.language), 18, 0xffffffff)); String[] codes = {"", "ko", "en", "ja"}; Spinner language = spinner(new String[]{getString(R.string.system), "한국어", "English", "日本語"}); String currentLanguage = AppCompatDelegate.getApplicationLocales().toLanguageTags(); for (int i = 0; i < codes.length; i++) if (codes[i].equals(currentLanguage)) language.setSelection(i); language.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?> p,View v,int pos,long id){if(!codes[pos].equals(AppCompatDelegate.getApplicationLocales().toLanguageTags()))AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(codes[pos]));}public void onNothingSelected(AdapterView<?> p){}}); l.addView(language);
    // Opens this app's system details page, where the user can change permissions later.
    l.addView(text(getString(R.string.privacy_section), 20, Ui.INK)); l.addView(button(R.string.permission_settings, () -> startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:"+getPackageName())))));
    l.addView(text(getString(R.string.settings_note), 13, 0xFFBDCCD4)); showScroll(R.string.settings, l);
  }

  /**
   * Builds a spinner on the app's dark rounded surface; its minimum height is 48 dp.
   */
  private Spinner spinner(String[] values) { Spinner s=new Spinner(this); s.setBackground(Ui.surface(this,0xFF18263A,18)); s.setPadding(dp(16),dp(8),dp(16),dp(8)); s.setMinimumHeight(dp(48)); s.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, values)); return s; }

  /**
   * The single-element array lets the close button's lambda reach the dialog, which is created
   * after the button. Window background, dim and size are set after show() so they override the
   * defaults applied on show. The width is capped at 740 dp or the screen width minus 32 dp; for
   * example, a 1080 px screen at density 3 gives min(2220, 984) = 984 px.
   */
  private AlertDialog showScroll(int title, View content) { LinearLayout frame=column(); frame.setPadding(dp(20),dp(20),dp(20),dp(16)); frame.setBackground(Ui.surface(this,0xFF101B2B,28)); LinearLayout head = new LinearLayout(this); head.setGravity(Gravity.CENTER_VERTICAL); TextView titleView=text(getString(title), 22, Ui.INK); head.addView(titleView, new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); AlertDialog[] ref=new AlertDialog[1]; head.addView(button(R.string.close, ()->ref[0].dismiss())); frame.addView(head); ScrollView scroller=new ScrollView(this); scroller.setFillViewport(false); scroller.setClipToPadding(false); scroller.addView(content); frame.addView(scroller,new LinearLayout.LayoutParams(MATCH_PARENT,0,1)); AlertDialog d=new AlertDialog.Builder(this).setView(frame).create(); ref[0]=d; d.show(); d.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT)); d.getWindow().setDimAmount(0.65f); d.getWindow().setLayout(Math.min(dp(740),getResources().getDisplayMetrics().widthPixels-dp(32)),getResources().getDisplayMetrics().heightPixels-dp(24)); return d; }

  /**
   * Returns early with a hint while no profiles are known. The pickers are enabled only when not
   * recording, the service is connected, the camera is ready and no profile change is in progress.
   */
  private void captureSettings(LinearLayout l) { l.addView(text(getString(R.string.video_profile), 20, Ui.INK)); Map<String,String> supported=RecordingService.supportedProfiles; if (supported.isEmpty()) { l.addView(text(getString(checkSelfPermission(android.Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED ? R.string.permissions : R.string.profile_loading),13,Ui.MUTED)); return; } String q=Store.prefs(this).getString("quality","FHD"), r=Store.prefs(this).getString("ratio","screen"); Button quality=button(R.string.quality,()->{}), ratio=button(R.string.ratio,()->{}); quality.setText(getString(R.string.quality)+"   "+supported.get(q)); ratio.setText(getString(R.string.ratio)+"   "+(r.equals("screen")?getString(R.string.screen_ratio):r)); l.addView(quality); l.addView(ratio); boolean enabled=!RecordingService.running&&service!=null&&service.isCameraReady()&&!service.isProfileChanging(); quality.setEnabled(enabled); ratio.setEnabled(enabled); if(!enabled) l.addView(text(getString(RecordingService.running ? R.string.profile_locked : R.string.profile_loading),12,Ui.MUTED)); l.addView(text(getString(R.string.profile_note),13,Ui.MUTED));
 // Profiles already rejected for the current quality/ratio pairing are left out of the choices.
 quality.setOnClickListener(v->{List<String> ids=new ArrayList<>(); for(String id:supported.keySet()) if(!Store.prefs(this).getStringSet("rejected_profiles", java.util.Collections.emptySet()).contains(id+"@"+Store.prefs(this).getString("ratio","screen"))) ids.add(id); String[] labels=ids.stream().map(supported::get).toArray(String[]::new); if(ids.isEmpty()){toast(getString(R.string.no_supported));return;} new AlertDialog.Builder(this).setTitle(R.string.quality).setItems(labels,(d,w)->applyProfile(ids.get(w),Store.prefs(this).getString("ratio","screen"),quality,ratio)).show(); }); ratio.setOnClickListener(v->{List<String> values=new ArrayList<>(); for(String value:new String[]{"16:9","4:3","1:1","screen"}) if(!Store.prefs(this).getStringSet("rejected_profiles", java.util.Collections.emptySet()).contains(Store.prefs(this).getString("quality","FHD")+"@"+value)) values.add(value); String[] labels=values.stream().map(value->value.equals("screen")?getString(R.string.screen_ratio):value).toArray(String[]::new); if(values.isEmpty()){toast(getString(R.string.no_supported));return;} new AlertDialog.Builder(this).setTitle(R.string.ratio).setItems(labels,(d,w)->applyProfile(Store.prefs(this).getString("quality","FHD"),values.get(w),quality,ratio)).show(); }); }
 /**
  * Both buttons are disabled until the callback runs. The callback ignores a finishing activity,
  * and the labels are re-read from preferences instead of from the arguments, so they show
  * whatever profile is stored after the attempt.
  */
 private void applyProfile(String quality,String ratio,Button qualityButton,Button ratioButton){ if(service==null||RecordingService.running){toast(getString(R.string.profile_locked));return;} qualityButton.setEnabled(false); ratioButton.setEnabled(false); service.configure(quality,ratio,supported->{ if(isFinishing()||isDestroyed())return; toast(getString(supported?R.string.profile_applied:R.string.profile_failed)); qualityButton.setEnabled(true); ratioButton.setEnabled(true); qualityButton.setText(getString(R.string.quality)+"   "+RecordingService.supportedProfiles.get(Store.prefs(this).getString("quality","FHD"))); String currentRatio=Store.prefs(this).getString("ratio","screen"); ratioButton.setText(getString(R.string.ratio)+"   "+(currentRatio.equals("screen")?getString(R.string.screen_ratio):currentRatio)); }); }

  /**
   * Dismisses any open library dialog first, so only one is shown; choosing a filter rebuilds the
   * whole list through a recursive call. The file being recorded is skipped. With a category set,
   * a file is listed only if at least one of its events is confirmed with that category; for
   * example, a file with a dismissed event in that category is not listed. Thumbnails are decoded
   * lazily.
   */
  private void library(String category) { if(libraryDialog!=null)libraryDialog.dismiss(); LinearLayout l=column(); String[] filters=new String[Candidates.labels.length+1]; filters[0]=getString(R.string.all); for(int i=0;i<Candidates.labels.length;i++) filters[i+1]=getString(Candidates.labels[i]); Button filterButton=button(R.string.all,()->new AlertDialog.Builder(this).setItems(filters,(d,i)->library(i==0?"":Candidates.categories[i-1])).show()); if(!category.isEmpty()) filterButton.setText(Candidates.categoryLabel(category)); l.addView(filterButton); List<File> videos=Store.videos(this); int shown=0; for(File f:videos){ if(f.getName().equals(RecordingService.activeName))continue; List<JSONObject> events=Candidates.read(f); if(!category.isEmpty()){ boolean match=false; for(JSONObject e:events)if("confirmed".equals(e.optString("status"))&&category.equals(e.optString("category")))match=true; if(!match)continue; } shown++; LinearLayout card=column(); card.setBackground(Ui.surface(this,0xFF18263A,22)); String stamp=DateFormat.getDateTimeInstance().format(new Date(f.lastModified())); TextView name=text(videoLabel(f,stamp),16,0xffffffff); card.addView(name); FrameLayout preview=new FrameLayout(this); preview.setBackground(Ui.surface(this,0xFF0D1727,16)); preview.setClipToOutline(true); ImageView thumb=new ImageView(this); thumb.setScaleType(ImageView.ScaleType.CENTER_CROP); preview.addView(thumb,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT)); TextView poster=text("▶",28,0xffffffff); poster.setGravity(Gravity.CENTER); preview.addView(poster,new FrameLayout.LayoutParams(dp(48),dp(48),Gravity.CENTER)); preview.setContentDescription(getString(R.string.play)); preview.setOnClickListener(v->play(f,0)); card.addView(preview,new LinearLayout.LayoutParams(MATCH_PARENT,dp(128))); thumbnailWhenVisible(thumb,f); for(JSONObject e:events) if(!"dismissed".equals(e.optString("status"))) card.addView(text("confirmed".equals(e.optString("status"))?getString(R.string.confirmed)+": "+getString(Candidates.categoryLabel(e.optString("category")))+" "+e.optString("plate"):getString(R.string.ai_candidate),13,0xffffd166));
    // Delete is refused while recording. After a successful delete, only that card is removed
    // instead of the list being rebuilt.
    LinearLayout actions=new LinearLayout(this); actions.addView(button(R.string.play,()->play(f,0))); actions.addView(button(R.string.review,()->reviewFile(f))); actions.addView(button(R.string.export,()->new AlertDialog.Builder(this).setMessage(R.string.export_question).setPositiveButton(R.string.with_audio,(d,w)->export(f,true)).setNegativeButton(R.string.no_audio,(d,w)->export(f,false)).setNeutralButton(R.string.cancel,null).show())); actions.addView(button(R.string.toggle_protect,()->{ try{ Store.protect(f,!Store.protectedFile(f)); name.setText(videoLabel(f,stamp)); } catch(Exception e){ toast(getString(R.string.error,e.getMessage())); } })); actions.addView(button(R.string.delete,()->{ if(RecordingService.running){toast(getString(R.string.busy));return;} new AlertDialog.Builder(this).setMessage(R.string.delete_question).setPositiveButton(R.string.delete,(d,w)->{try{Store.delete(f);l.removeView(card);}catch(Exception e){toast(getString(R.string.error,e.getMessage()));}}).setNegativeButton(R.string.cancel,null).show(); }));
 // Action buttons scroll sideways so narrow screens can still reach all of them.
 android.widget.HorizontalScrollView scroll=new android.widget.HorizontalScrollView(this); scroll.addView(actions); card.addView(scroll); LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); cp.bottomMargin=dp(10); l.addView(card,cp); }
 // The empty notice counts files actually listed after filtering, not all stored files.
 if(shown==0)l.addView(text(getString(R.string.empty),18,0xffffffff));
 // The old dialog's dismiss callback can arrive after a reopened library has replaced the
 // reference, so the reference is cleared only when it still points at the dialog being dismissed.
 // Clearing the images drops the thumbnail bitmaps.
 libraryDialog=showScroll(R.string.library,l); libraryDialog.setOnDismissListener(d->{if(libraryDialog==d)libraryDialog=null;clearImages(l);}); }
 /**
  * Walks the view tree depth-first and clears the drawable of every ImageView it finds.
  */
 private void clearImages(View view){if(view instanceof ImageView)((ImageView)view).setImageDrawable(null);if(view instanceof ViewGroup)for(int i=0;i<((ViewGroup)view).getChildCount();i++)clearImages(((ViewGroup)view).getChildAt(i));}
 // Loads the first frame only once the thumbnail becomes visible on screen.
 private void thumbnailWhenVisible(ImageView view,File file){ViewTreeObserver.OnScrollChangedListener[] holder=new ViewTreeObserver.OnScrollChangedListener[1];Runnable start=()->{if(Boolean.TRUE.equals(view.getTag())||!view.getGlobalVisibleRect(new Rect()))return;view.setTag(Boolean.TRUE);if(view.getViewTreeObserver().isAlive())view.getViewTreeObserver().removeOnScrollChangedListener(holder[0]);io.execute(()->{try(MediaMetadataRetriever mmr=new MediaMetadataRetriever()){mmr.setDataSource(file.getPath());android.graphics.Bitmap bitmap=mmr.getScaledFrameAtTime(0,MediaMetadataRetriever.OPTION_CLOSEST_SYNC,640,360);runOnUiThread(()->{if(!isDestroyed()&&view.isAttachedToWindow())view.setImageBitmap(bitmap);else if(bitmap!=null)bitmap.recycle();});}catch(Exception ignored){}});};holder[0]=start::run;view.getViewTreeObserver().addOnScrollChangedListener(holder[0]);view.addOnLayoutChangeListener((v,a,b,c,d2,e,f,g,h)->start.run());view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener(){public void onViewAttachedToWindow(View v){}public void onViewDetachedFromWindow(View v){if(v.getViewTreeObserver().isAlive())v.getViewTreeObserver().removeOnScrollChangedListener(holder[0]);}});}
 /**
  * Size is shown in MiB; for example, 52,428,800 bytes divided by 1,048,576 gives 50.0.
  */
 private String videoLabel(File f,String stamp){return getString(R.string.size,stamp,f.length()/1048576.0)+(Store.protectedFile(f)?" · "+getString(R.string.is_protected):"");}
 /**
  * Playback starts 2 s before the requested offset, clamped at zero; for example, 9000 ms opens at
  * 7000 ms and 1500 ms opens at 0.
  */
 private void play(File f, int offsetMs) { startActivity(new Intent(this, PlaybackActivity.class).putExtra("filename", f.getName()).putExtra("offset", Math.max(0, offsetMs - 2000))); }

  /**
   * Gathers the non-dismissed candidates from every stored video except the one being recorded;
   * the empty notice depends on that count.
   */
  private void reviewAll() { LinearLayout l=column(); int count=0; for(File f:Store.videos(this)) { if(f.getName().equals(RecordingService.activeName))continue; for(JSONObject j:Candidates.read(f)) if(!"dismissed".equals(j.optString("status"))) { count++; candidateCard(l,f,j); } } if(count==0)l.addView(text(getString(R.string.ai_none),16,0xffffffff)); showScroll(R.string.review,l); }
 /**
  * Unlike reviewAll, this lists dismissed events too, so they can be reviewed again.
  */
 private void reviewFile(File f) { LinearLayout l=column(); List<JSONObject> events=Candidates.read(f); if(events.isEmpty()) l.addView(text(getString(R.string.ai_none),16,0xffffffff)); for(JSONObject j:events) candidateCard(l,f,j); showScroll(R.string.review,l); }
 /**
  * Confidence is shown as a percentage; for example, 0.87 becomes 87. Reject changes the shared
  * JSON object in place and appends it, so the card's title updates without a rebuild.
  */
 private void candidateCard(LinearLayout parent,File f,JSONObject j) { LinearLayout row=column(); String state=j.optString("status"); String title=DateFormat.getDateTimeInstance().format(new Date(j.optLong("timeMs")))+" · "+getString("confirmed".equals(state)?Candidates.categoryLabel(j.optString("category")):"dismissed".equals(state)?R.string.dismissed:R.string.ai_candidate); TextView t=text(title,16,0xffffd166); row.addView(t); row.addView(text(getString(R.string.ai_candidate_detail,getString(VehicleDetector.label(j.optInt("vehicleType"))),getString("confirmed".equals(state)?R.string.confirmed:R.string.unreviewed),j.optDouble("vehicleConfidence")*100),13,0xffffffff)); row.addView(button(R.string.seek_candidate,()->play(f,j.optInt("offsetMs")))); row.addView(button(R.string.classify,()->classify(f,j,t))); row.addView(button(R.string.reject,()->{try{j.put("status","dismissed");Candidates.append(f,j);t.setText(R.string.dismissed);}catch(Exception e){toast(getString(R.string.error,e.getMessage()));}})); parent.addView(row); }
 /**
  * An unknown stored category selects index 1. Confirm writes the status, category, trimmed plate
  * and review time into the same object, appends it, and then marks the video protected.
  */
 private void classify(File f,JSONObject j,TextView status) { LinearLayout l=column(); String[] labels=new String[Candidates.labels.length]; for(int i=0;i<labels.length;i++)labels[i]=getString(Candidates.labels[i]); Spinner category=spinner(labels); int stored=java.util.Arrays.asList(Candidates.categories).indexOf(j.optString("category")); category.setSelection(stored<0?1:stored); l.addView(category); EditText plate=new EditText(this); plate.setSingleLine(); plate.setHint(R.string.plate); plate.setText(j.optString("plate")); l.addView(plate); l.addView(text(getString(R.string.ai_note),13,0xffffd166)); new AlertDialog.Builder(this).setTitle(R.string.classify).setView(l).setPositiveButton(R.string.confirm,(d,w)->{try{j.put("status","confirmed");j.put("category",Candidates.categories[category.getSelectedItemPosition()]);j.put("plate",plate.getText().toString().trim());j.put("reviewedAtMs",System.currentTimeMillis());Candidates.append(f,j);Store.protect(f,true);status.setText(getString(R.string.confirmed)+": "+labels[category.getSelectedItemPosition()]);}catch(Exception e){toast(getString(R.string.error,e.getMessage()));}}).setNegativeButton(R.string.cancel,null).show(); }
 /**
  * Export runs on the worker thread; any exception is turned into a single failure toast on the
  * main thread.
  */
 private void export(File f,boolean audio) { toast(getString(R.string.exporting)); io.execute(()->{try{Exporter.export(this,f,audio);runOnUiThread(()->toast(getString(R.string.export_done)));}catch(Exception ignored){runOnUiThread(()->toast(getString(R.string.export_failed)));}}); }
}
