/*
 * Runs a foreground service that binds the back camera through CameraX with preview, video
 * capture, frame analysis and an overlay effect, so a banner with time, GPS, address and speed is
 * drawn into both the preview and the recorded video. While recording is wanted, it writes
 * consecutive clips of a set length; each clip's Finalize event starts the next one, and a
 * JSON-lines sidecar gets one location sample per second. Location updates and a background
 * reverse-geocoder fill volatile fields that the overlay renderer and the sampler read. The
 * analyzer detects vehicles and appends events to the clip being written. A bound client shows or
 * hides the preview and changes the video profile, and reads the public static fields for status.
 */
package online.lorvoza.roadrecord;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.LocaleList;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Rational;
import android.view.Surface;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.core.UseCaseGroup;
import androidx.camera.core.ViewPort;
import androidx.camera.effects.Frame;
import androidx.camera.effects.OverlayEffect;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.video.FileOutputOptions;
import androidx.camera.video.QualitySelector;
import androidx.camera.video.Recorder;
import androidx.camera.video.Recording;
import androidx.camera.video.VideoCapture;
import androidx.camera.video.VideoRecordEvent;
import androidx.core.content.ContextCompat;
import androidx.core.util.Consumer;
import androidx.lifecycle.LifecycleService;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * LifecycleService supplies the LifecycleOwner passed to bindToLifecycle, so the camera use cases
 * follow this service's lifecycle instead of an activity's.
 */
public class RecordingService extends LifecycleService {
    /**
     * Intent actions for onStartCommand: STOP ends recording and PROTECT marks the current and
     * previous clips. Any other action starts recording, and a null intent is treated as STOP.
     */
    public static final String STOP = "stop", PROTECT = "protect";
    private static final int NOTIFICATION_ID = 21;
    /**
     * Static and volatile so a UI can poll it without binding; start() sets it, and only
     * finishService() and onDestroy() clear it.
     */
    public static volatile boolean running = false;
    /**
     * activeName holds the file name of the clip being written and is cleared when that clip
     * finalizes.
     */
    public static volatile String activeName = "", status = "", aiStatus = "";
    /**
     * Rebuilt on each provider callback from the camera's supported qualities, in the camera's
     * order; keys are profile codes and values add the resolution. Empty until the first binding.
     */
    public static volatile Map<String, String> supportedProfiles = Collections.emptyMap();
    private final Handler main = new Handler(Looper.getMainLooper());
    public boolean isCameraReady() { return video != null && !starting; }
    /**
     * A non-null callback means a configure() call is still waiting for a first frame or a
     * failure.
     */
    public boolean isProfileChanging() { return callback != null; }
    public void configure(String quality, String ratio, Consumer<Boolean> callback) {
        // Reports false at once while recording, while a binding is in progress, while another
        // change is pending, or when the quality code is not in supportedProfiles; ratio is not
        // checked here.
        if (running || starting || this.callback != null || !supportedProfiles.containsKey(quality)) { callback.accept(false); return; }
        // Kept so cameraFailure can put the previous profile back.
        oldQuality = Store.prefs(this).getString("quality", "FHD");
        oldRatio = Store.prefs(this).getString("ratio", "screen");
        this.callback = callback;
        // Written before rebinding because ensurePreview reads quality and ratio from preferences.
        Store.prefs(this).edit().putString("quality", quality).putString("ratio", ratio).apply();
        status = tr(R.string.profile_applying);
        // If no frame is drawn within 10 s, timeout reports an IllegalArgumentException, so the
        // profile is also recorded as rejected.
        main.postDelayed(timeout, 10000);
        // release() bumps cameraSerial, so callbacks from the old binding are ignored, and it
        // clears video so ensurePreview builds a new binding.
        release();
        ensurePreview();
    }
    private Preview.SurfaceProvider surface;
    /**
     * Set by ensurePreview and cleared by release(); the overlay effect draws its frames on the
     * renderer thread.
     */
    private ProcessCameraProvider provider; private Preview preview; private VideoCapture<Recorder> video; private ImageAnalysis analysis; private OverlayEffect effect; private HandlerThread renderer;
    /**
     * Preview width:height, handed to VideoProfile.ratio for the viewport; stays 16:9 until
     * preview() gets a positive size.
     */
    private Rational previewAspect = new Rational(16, 9);
    private boolean visible = false, starting = false; private int cameraSerial = 0;
    /**
     * A single-thread executor runs analysis one frame at a time, so detector and tracker are only
     * touched from that thread; detector is created lazily there.
     */
    private final ExecutorService aiExecutor = Executors.newSingleThreadExecutor(); private final MotionTracker tracker = new MotionTracker(); private VehicleDetector detector;
    /**
     * lastAi throttles analysis; aiAt is when the last detections arrived, and draw() shows boxes
     * only within 1.5 s of it. clipStart is the wall-clock start of the current clip, used for
     * event offsets.
     */
    private volatile long lastAi = 0, aiAt = 0; private long clipStart; private volatile List<VehicleDetector.Vehicle> aiVehicles = Collections.emptyList();
    /**
     * wanted keeps segments chaining; finishing means a stop is waiting for Finalize; failed
     * blocks the "saved" status and the preview restart. current and previous are the clips
     * protect() marks.
     */
    private volatile Location location; private LocationManager manager; private Recording recording; private BufferedWriter metadata; private volatile File current; private File previous; private boolean wanted = false; private boolean finishing = false, failed = false; private volatile boolean aiFatal = false;
    private String oldQuality, oldRatio; private volatile Consumer<Boolean> callback;
    private final Runnable timeout = () -> { if (callback!=null) cameraFailure(new IllegalArgumentException("Preview configuration timed out")); };
    /**
     * 999 lies outside valid coordinates, so the first fix always passes the distance test and
     * starts a lookup.
     */
    private volatile String address = ""; private volatile double geocodedLat = 999, geocodedLon = 999;
    /**
     * Reverse-geocoding runs on one thread, one lookup at a time, off the main thread.
     */
    private final ExecutorService geocoder = Executors.newSingleThreadExecutor();
    /**
     * Uses the app-selected locales from AppCompatDelegate when any are set, otherwise the
     * resource configuration's, so text built in the service follows the in-app language.
     */
    private String tr(int id, Object... a) { LocaleList tags=(LocaleList)AppCompatDelegate.getApplicationLocales().unwrap(); Configuration c=new Configuration(getResources().getConfiguration()); if(tags!=null&&!tags.isEmpty())c.setLocales(tags); return createConfigurationContext(c).getString(id,a); }
    // Reverse-geocode only after the position moved noticeably since the last lookup
    private final LocationListener locations = l -> {
        // A copy is stored so the renderer and sampler threads read a snapshot the listener no
        // longer touches.
        location = new Location(l);
        // The threshold is a sum of degree differences: moving 0.0006 in latitude and 0.0005 in
        // longitude gives 0.0011 > .001 and triggers a lookup. The address is cleared first so the
        // overlay shows the waiting text; a failed lookup leaves it empty.
        if (Math.abs(l.getLatitude() - geocodedLat) + Math.abs(l.getLongitude() - geocodedLon) > .001) { geocodedLat = l.getLatitude(); geocodedLon = l.getLongitude(); address = ""; geocoder.execute(() -> { try { var a = new Geocoder(getApplicationContext(), Locale.getDefault()).getFromLocation(l.getLatitude(), l.getLongitude(), 1); if (a != null && !a.isEmpty()) address = a.get(0).getAddressLine(0); } catch (Exception ignored) {} }); }
    };
    /**
     * Posted for the segment length after each Start event; stopping the recording produces a
     * Finalize event, and that handler starts the next segment while wanted is true.
     */
    private final Runnable rotate = () -> { if (recording != null) recording.stop(); };
    private final Runnable sample = new Runnable() { public void run() {
        if (!wanted) return; try {
            // Below 250 MB free, recording stops as a storage failure; segment() needs 300 MB to
            // begin a clip, leaving a 50 MB margin.
            if (Store.dir(RecordingService.this).getUsableSpace() < 250L * 1024 * 1024) { failed=true; status=tr(R.string.storage_low); stopRecording(); return; }
            // One JSON object per line, flushed each second so the sidecar is complete up to the
            // last sample. locationAgeMs compares elapsed-realtime clocks: a fix taken 2.5 s
            // earlier gives 2500. speedMps appears only when the fix has a speed.
            if (metadata != null) { JSONObject s = new JSONObject(); s.put("deviceTimeMs", System.currentTimeMillis()); s.put("elapsedMs", SystemClock.elapsedRealtime()); Location l = location; if (l != null) { s.put("latitude", l.getLatitude()); s.put("longitude", l.getLongitude()); s.put("accuracyM", l.getAccuracy()); s.put("locationAgeMs", (SystemClock.elapsedRealtimeNanos() - l.getElapsedRealtimeNanos()) / 1_000_000); s.put("mock", l.isFromMockProvider()); if (l.hasSpeed()) s.put("speedMps", l.getSpeed()); } metadata.write(s.toString()); metadata.newLine(); metadata.flush(); }
        } catch (Exception e) { failed(e); return; }
        // Reposted only after a successful pass; an error goes to failed() and ends the loop.
        main.postDelayed(this, 1000);
    }};

    // Restores the previous profile; a rejected configuration is remembered so it is not offered again
    private void cameraFailure(Exception error) {
        // With no profile change pending, any camera error ends recording through failed().
        if (callback == null) { failed(error); return; }
        // The key is the attempted profile as saved, quality@ratio, such as "FHD@screen". Only
        // IllegalArgumentException marks a profile rejected; other errors just restore.
        if (error instanceof IllegalArgumentException) { Set<String> rejected = new HashSet<>(Store.prefs(this).getStringSet("rejected_profiles", Collections.emptySet())); rejected.add(Store.prefs(this).getString("quality", "FHD") + "@" + Store.prefs(this).getString("ratio", "screen")); Store.prefs(this).edit().putStringSet("rejected_profiles", rejected).apply(); }
        main.removeCallbacks(timeout);
        // Restored before ensurePreview so the rebinding uses the old profile.
        Store.prefs(this).edit().putString("quality", oldQuality).putString("ratio", oldRatio).apply();
        // Cleared before rebinding so isProfileChanging() is false and the new binding's
        // first-frame post does not report success for this attempt.
        Consumer<Boolean> done = callback; callback = null;
        release();
        ensurePreview();
        // Reported after the rebind has only been started; the restored binding is not confirmed
        // here.
        done.accept(false);
    }

    /**
     * Lets a client bound in the same process reach the service instance; service() is
     * package-private.
     */
    public class LocalBinder extends Binder { RecordingService service() { return RecordingService.this; } }
    /**
     * super.onBind is called so LifecycleService can dispatch its lifecycle event.
     */
    private final LocalBinder binder = new LocalBinder(); public IBinder onBind(Intent i) { super.onBind(i); return binder; }

    /**
     * The aspect is stored before ensurePreview so a new binding's viewport uses it; an existing
     * preview gets the surface at once, otherwise the binding attaches it when it completes.
     */
    public void preview(Preview.SurfaceProvider p, int width, int height) { if(width>0&&height>0)previewAspect=new Rational(width,height); surface = p; visible=true; ensurePreview(); if(preview!=null)preview.setSurfaceProvider(p); }
    /**
     * Camera and location are released only when neither recording nor finishing; while recording,
     * the camera keeps running without a surface.
     */
    public void hidePreview() { visible=false; surface=null; if(preview!=null)preview.setSurfaceProvider(null); if(!wanted&&!finishing){release();if(manager!=null)manager.removeUpdates(locations);} }
    /**
     * Bumping cameraSerial voids pending listener and first-frame callbacks; resetting starting
     * lets the next ensurePreview begin a fresh binding.
     */
    private void release() { cameraSerial++; starting=false; if(analysis!=null)analysis.clearAnalyzer(); if(provider!=null)provider.unbindAll(); if(effect!=null){effect.close();effect=null;} if(renderer!=null){renderer.quitSafely();renderer=null;} preview=null; video=null; }
    /**
     * Every path returns START_NOT_STICKY. A start arriving while wanted or finishing is ignored.
     */
    public int onStartCommand(Intent i,int f,int id){ super.onStartCommand(i,f,id); String a=i==null?STOP:i.getAction(); if(STOP.equals(a)){stopRecording();return START_NOT_STICKY;} if(PROTECT.equals(a)){protect();return START_NOT_STICKY;} if(!wanted&&!finishing)start(); return START_NOT_STICKY; }
    private void start() {
        // On API 30 and later the foreground type is camera plus microphone, with location added
        // when coarse location is granted; earlier it passes 0. The notification's stop action
        // sends STOP back through onStartCommand, and any setup exception goes to failed().
        wanted=true;failed=false;aiFatal=false; running=true; status=tr(R.string.starting); try {NotificationManager nm=getSystemService(NotificationManager.class); nm.createNotificationChannel(new NotificationChannel("recording",tr(R.string.channel),NotificationManager.IMPORTANCE_LOW)); PendingIntent open=PendingIntent.getActivity(this,0,new Intent(this,MainActivity.class),PendingIntent.FLAG_IMMUTABLE); PendingIntent stop=PendingIntent.getService(this,1,new Intent(this,RecordingService.class).setAction(STOP),PendingIntent.FLAG_IMMUTABLE); Notification n=new Notification.Builder(this,"recording").setSmallIcon(android.R.drawable.presence_video_online).setContentTitle(tr(R.string.app_name)).setContentText(tr(R.string.notification)).setContentIntent(open).setOngoing(true).addAction(new Notification.Action.Builder(null,tr(R.string.stop),stop).build()).build(); int type=Build.VERSION.SDK_INT>=30?ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA|ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE:0; if(checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)==PackageManager.PERMISSION_GRANTED)type|=ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION; startForeground(NOTIFICATION_ID,n,type); Store.cleanup(this); startLocation(); ensurePreview(); }catch(Exception e){failed(e);} }
    /**
     * Each binding attempt takes a fresh cameraSerial; release() bumps it, so a provider listener
     * or first-frame callback from an older attempt sees serial != cameraSerial and does nothing. A
     * pending profile change succeeds only when the new binding draws its first frame. If the
     * saved quality is not supported, the first supported one is saved instead; an empty list
     * throws IllegalArgumentException, which cameraFailure treats as a rejected profile. The
     * analyzer runs at most once per 400 ms, follows the detection with the largest box area, and
     * on a tracker hit appends an event to the current clip and protects it. Any analyzer
     * exception disables AI until the next start().
     */
    private void ensurePreview(){if(ContextCompat.checkSelfPermission(this,Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED)return;if(video!=null){if(wanted&&recording==null&&!starting)segment();return;} if(starting)return;starting=true;int serial=cameraSerial+1;cameraSerial=serial;try{renderer=new HandlerThread("watermark");renderer.start();effect=new OverlayEffect(OverlayEffect.PREVIEW|OverlayEffect.VIDEO_CAPTURE,0,new Handler(renderer.getLooper()),e->main.post(()->cameraFailure(new Exception(e))));effect.setOnDrawListener(f->{draw(f);if(callback!=null)main.post(()->{if(serial!=cameraSerial||callback==null)return;main.removeCallbacks(timeout);Consumer<Boolean> done=callback;callback=null;status=tr(R.string.ready);done.accept(true);});return true;});var future=ProcessCameraProvider.getInstance(this);future.addListener(()->{try{if(serial!=cameraSerial||(!wanted&&!visible))return;provider=future.get();var camera=CameraSelector.DEFAULT_BACK_CAMERA.filter(provider.getAvailableCameraInfos()).get(0);Map<String,String> list=new LinkedHashMap<>();for(var quality:QualitySelector.getSupportedQualities(camera)){var size=QualitySelector.getResolution(camera,quality);list.put(VideoProfile.code(quality),VideoProfile.code(quality)+(size==null?"":"  ·  "+size.getWidth()+" × "+size.getHeight()));}supportedProfiles=Collections.unmodifiableMap(list);String saved=Store.prefs(this).getString("quality","FHD");if(!supportedProfiles.containsKey(saved)){if(supportedProfiles.isEmpty())throw new IllegalArgumentException("No supported video profiles");saved=supportedProfiles.keySet().iterator().next();Store.prefs(this).edit().putString("quality",saved).apply();}Recorder recorder=new Recorder.Builder().setQualitySelector(QualitySelector.from(VideoProfile.quality(saved))).build();video=VideoCapture.withOutput(recorder);video.setTargetRotation(Surface.ROTATION_90);preview=new Preview.Builder().setTargetRotation(Surface.ROTATION_90).build();if(surface!=null)preview.setSurfaceProvider(surface);analysis=new ImageAnalysis.Builder().setTargetResolution(new android.util.Size(640,360)).setTargetRotation(Surface.ROTATION_90).setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build();analysis.setAnalyzer(aiExecutor,image->{try{long now=SystemClock.elapsedRealtime();if(aiFatal||!Store.prefs(this).getBoolean("ai",true)||now-lastAi<400)return;lastAi=now;if(detector==null)detector=new VehicleDetector(this);var found=detector.detect(image);aiVehicles=found;aiAt=now;aiStatus=tr(R.string.ai_detected,found.size());VehicleDetector.Vehicle largest=null;for(var vehicle:found)if(largest==null||vehicle.box.width()*vehicle.box.height()>largest.box.width()*largest.box.height())largest=vehicle;if(largest!=null&&tracker.update(largest.box.centerX(),largest.box.centerY(),largest.box.width(),largest.box.height(),largest.type,now)){File file=current;if(wanted&&file!=null){var event=new JSONObject();event.put("id",UUID.randomUUID().toString());event.put("status","unreviewed");event.put("kind","lateral_movement");event.put("timeMs",System.currentTimeMillis());event.put("offsetMs",Math.max(0,System.currentTimeMillis()-clipStart));event.put("vehicleType",largest.type);event.put("vehicleConfidence",largest.confidence);float[] box={largest.box.left,largest.box.top,largest.box.right,largest.box.bottom};event.put("box",new org.json.JSONArray(box));Candidates.append(file,event);Store.protect(file,true);}}}catch(Exception e){aiFatal=true;aiStatus=tr(R.string.ai_failed);}finally{image.close();}});var group=new UseCaseGroup.Builder().setViewPort(new ViewPort.Builder(VideoProfile.ratio(Store.prefs(this).getString("ratio","screen"),previewAspect),Surface.ROTATION_90).setScaleType(ViewPort.FILL_CENTER).build()).addUseCase(preview).addUseCase(video).addUseCase(analysis).addEffect(effect).build();provider.bindToLifecycle(this,CameraSelector.DEFAULT_BACK_CAMERA,group);starting=false;if(wanted)segment();else if(callback==null)status=tr(R.string.ready);}catch(Exception e){cameraFailure(e);}},ContextCompat.getMainExecutor(this));}catch(Exception e){failed(e);}}
    /**
     * GPS and network providers feed the same listener on the main looper every 1 s with no
     * minimum distance; disabled providers are skipped, and an error registering one does not stop
     * the other. Only coarse permission is checked.
     */
    private void startLocation(){manager=(LocationManager)getSystemService(LOCATION_SERVICE);if(checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)!=PackageManager.PERMISSION_GRANTED)return;for(String p:new String[]{LocationManager.GPS_PROVIDER,LocationManager.NETWORK_PROVIDER})try{if(manager.isProviderEnabled(p))manager.requestLocationUpdates(p,1000,0,locations,Looper.getMainLooper());}catch(SecurityException|IllegalArgumentException ignored){}}
    /**
     * A fix counts as fresh when under 15 s old by elapsed realtime; a 16 s old fix makes the
     * overlay show the stale text.
     */
    private boolean fresh(Location l){return l!=null&&SystemClock.elapsedRealtimeNanos()-l.getElapsedRealtimeNanos()<15_000_000_000L;}
    /**
     * Runs on the renderer thread for each frame and clears the canvas first. For 90 and 270
     * degrees the canvas is rotated and w and h swapped, so rows run along the upright frame's
     * width. The address becomes the flexible part of the bottom row. Speed is m/s times 3.6, so
     * 10 m/s prints "36 km/h". Box coordinates are multiplied by w and h, so they are fractions of
     * the frame.
     */
    private void draw(Frame frame){Canvas c=frame.getOverlayCanvas();c.drawColor(Color.TRANSPARENT,PorterDuff.Mode.CLEAR);Rect b=frame.getCropRect();int r=frame.getRotationDegrees();c.save();c.translate(b.left,b.top);float w=b.width(),h=b.height();if(r==90){c.translate(0,h);c.rotate(-90);float t=w;w=h;h=t;}else if(r==180){c.translate(w,h);c.rotate(-180);}else if(r==270){c.translate(w,0);c.rotate(-270);float t=w;w=h;h=t;}List<String> top=new ArrayList<>(),bottom=new ArrayList<>();Location l=location;boolean ok=fresh(l);if(Store.field(this,"time"))top.add(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss XXX",Locale.US).format(new Date()));if(Store.field(this,"coordinates"))top.add(ok?String.format(Locale.US,"GPS %.6f, %.6f%s",l.getLatitude(),l.getLongitude(),l.isFromMockProvider()?" ["+tr(R.string.gps_mock)+"]":""):tr(l==null?R.string.gps_wait:R.string.gps_stale));String addr=Store.field(this,"address")?(ok?(address.isEmpty()?tr(R.string.address_wait):address):tr(R.string.gps_wait)):"";if(Store.field(this,"speed"))bottom.add(ok&&l.hasSpeed()?String.format(Locale.US,"%.0f km/h",l.getSpeed()*3.6):tr(R.string.speed_wait));if(Store.field(this,"accuracy"))bottom.add(ok&&l.hasAccuracy()?String.format(Locale.US,"GPS ±%.0f m",l.getAccuracy()):tr(R.string.gps_wait));drawRow(c,w,h,String.join("  ·  ",top),"",true);drawRow(c,w,h,String.join("  ·  ",bottom),addr,false);if(Store.prefs(this).getBoolean("ai",true)&&Store.prefs(this).getBoolean("ai_overlay",false)&&SystemClock.elapsedRealtime()-aiAt<1500){var p=new Paint(Paint.ANTI_ALIAS_FLAG);p.setColor(0xffffd166);p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(w/400f);for(var v:aiVehicles){c.drawRect(v.box.left*w,v.box.top*h,v.box.right*w,v.box.bottom*h,p);p.setStyle(Paint.Style.FILL);p.setTextSize(w/65f);c.drawText(tr(VehicleDetector.label(v.type))+" · AI",v.box.left*w,Math.max(w/50f,v.box.top*h-6),p);p.setStyle(Paint.Style.STROKE);}}c.restore();}
    // Draws a banner row; text shrinks to fit and the flexible part is ellipsized into the remaining room
    private void drawRow(Canvas c,float w,float h,String a,String b,boolean top){if(a.isEmpty()&&b.isEmpty())return;TextPaint p=new TextPaint(Paint.ANTI_ALIAS_FLAG);p.setTypeface(Typeface.create("sans-serif",Typeface.BOLD));float pad=Math.max(16,w/65),s=w/100,limit=top?w:w*.9f;p.setTextSize(pad);while(p.measureText(a)>limit-2*s&&p.getTextSize()>12)p.setTextSize(p.getTextSize()-1);String text=a;if(!b.isEmpty()){float room=Math.max(0,limit-2*s-p.measureText(a)-(a.isEmpty()?0:p.measureText("  ·  ")));String line=TextUtils.ellipsize(b.replace('\n',' '),p,room,TextUtils.TruncateAt.END).toString();text=line+(line.isEmpty()||a.isEmpty()?"":"  ·  ")+a;}float rowHeight=p.getTextSize()*1.8f,y=top?0:h-rowHeight;p.setColor(0xbb071018);c.drawRect(0,y,w,y+rowHeight,p);p.setColor(Color.WHITE);c.drawText(text,s,y+(rowHeight-(p.descent()+p.ascent()))/2,p);}
    /**
     * Without audio or camera permission recording fails; without wanted the service finishes;
     * below 300 MB it stops as low storage. Minutes are clamped to 1..10, so a stored 15 gives 10
     * and 0 gives 1. The millisecond timestamp keeps file names apart for segments started within
     * the same second. Start begins sampling and schedules rotate; Finalize closes the sidecar,
     * runs cleanup, then starts the next segment or finishes, and a finalize error stops the
     * chain.
     */
    private void segment() { if (ContextCompat.checkSelfPermission(this,Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED||ContextCompat.checkSelfPermission(this,Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED){failed(new SecurityException(tr(R.string.permissions))); return;} if(!wanted){finishService();return;} if(Store.dir(this).getUsableSpace()<300L*1024*1024){failed=true;status=tr(R.string.storage_low);wanted=false;finishService();return;} int minutes=Math.max(1, Math.min(10, Store.prefs(this).getInt("segment_minutes", 1))); long duration=minutes*60_000L; String stamp=new SimpleDateFormat("yyyyMMdd_HHmmss_SSS",Locale.US).format(new Date()); current=new File(Store.dir(this),"Haru_"+stamp+".mp4"); activeName=current.getName(); clipStart=System.currentTimeMillis(); try { metadata=new BufferedWriter(new FileWriter(Store.meta(current))); recording=video.getOutput().prepareRecording(this,new FileOutputOptions.Builder(current).build()).withAudioEnabled().start(ContextCompat.getMainExecutor(this),event->{ if(event instanceof VideoRecordEvent.Start){status=tr(R.string.recording);main.removeCallbacks(sample);main.post(sample);main.postDelayed(rotate,duration);} if(event instanceof VideoRecordEvent.Finalize f){recording=null;main.removeCallbacks(rotate);main.removeCallbacks(sample);closeMetadata();previous=current;activeName="";if(!f.hasError()&&!wanted&&!failed)status=tr(R.string.saved);if(f.hasError()){status=tr(R.string.error,"Video error "+f.getError());wanted=false;} Store.cleanup(this);if(wanted)segment();else finishService();} }); } catch(Exception e) { failed(e); } }
    /**
     * Errors go to status instead of being thrown, since both onStartCommand and bound clients
     * call this.
     */
    public void protect(){try{if(current!=null)Store.protect(current,true);if(previous!=null)Store.protect(previous,true);}catch(Exception e){status=tr(R.string.error,e.getMessage());}}
    /**
     * With no active recording the service finishes at once; otherwise finishService runs from the
     * Finalize event.
     */
    public void stopRecording(){wanted=false;finishing=true;main.removeCallbacks(rotate);main.removeCallbacks(sample);if(recording!=null)recording.stop();else finishService();}
    /**
     * Falls back to the exception's class name when it has no message.
     */
    private void failed(Throwable t){failed=true;status=tr(R.string.error,t.getMessage()==null?t.getClass().getSimpleName():t.getMessage());stopRecording();}
    /**
     * metadata is set to null even when close fails, so the sampler stops writing to it.
     */
    private void closeMetadata(){try{if(metadata!=null)metadata.close();}catch(IOException ignored){}metadata=null;}
    /**
     * After a normal stop the preview is rebound if the UI is showing it; after a failure the
     * camera stays released.
     */
    private void finishService(){closeMetadata();finishing=false;running=false;activeName="";current=null;if(manager!=null)manager.removeUpdates(locations);release();stopForeground(STOP_FOREGROUND_REMOVE);stopSelf();if(visible&&!failed)ensurePreview();}
    /**
     * The detector is closed on aiExecutor, so it runs after any analysis already queued; shutdown
     * still runs tasks that were already submitted.
     */
    public void onDestroy(){wanted=false;running=false;main.removeCallbacksAndMessages(null);if(recording!=null)recording.stop();closeMetadata();if(manager!=null)manager.removeUpdates(locations);release();geocoder.shutdown();aiExecutor.execute(()->{if(detector!=null)detector.close();});aiExecutor.shutdown();super.onDestroy();}
}
