/*
 * Robolectric tests that run the recording service and main activity against a faked back camera,
 * one encoder and registered storage, with CameraX's GL surface processor swapped for Copy. setUp
 * registers every device part first, then creates the service, opens the activity on it and polls
 * until the camera reports ready. tearDown undoes this: it shuts down the camera provider, puts
 * the saved processor supplier back and clears the service's static fields, which would otherwise
 * carry over into the next test. Robolectric records started services without running them, so the
 * tests deliver service intents by hand through the controller and then wait on the service's
 * static status and clip name. Encoder, AvcConfig and Places shadow the platform only in the tests
 * that name them in @Config.
 */
package online.lorvoza.roadrecord;

import static android.hardware.camera2.CameraCharacteristics.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.hardware.camera2.CameraManager;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.util.Size;
import android.view.Surface;

import androidx.arch.core.util.Function;
import androidx.camera.core.DynamicRange;
import androidx.camera.core.SurfaceOutput;
import androidx.camera.core.SurfaceRequest;
import androidx.camera.core.processing.DefaultSurfaceProcessor;
import androidx.camera.core.processing.SurfaceProcessorInternal;
import androidx.camera.lifecycle.ProcessCameraProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/** The host's part: a back camera, an encoder, storage and a plain stream copy step in place of OpenGL. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class RecordingTest {
    /**
     * CameraX's own processor supplier, read by reflection in setUp so that tearDown can restore
     * it after Copy has stood in for it; every setUp overwrites it.
     */
    private static Function<DynamicRange, SurfaceProcessorInternal> gl;
    private Application app;
    /**
     * The service under test; each test delivers its intents with rising start ids (1, then 2).
     */
    private ServiceController<RecordingService> controller;
    private MainActivity activity;

    /**
     * Gives CameraX a surface for each input request and accepts each output without drawing
     * anything, so no OpenGL context is needed.
     */
    static final class Copy implements SurfaceProcessorInternal {
        @Override public void onInputSurface(SurfaceRequest request) {
            SurfaceTexture texture = new SurfaceTexture(0);
            // Runnable::run runs the result callback inline, so the texture is released as soon as
            // CameraX reports it is done with the surface.
            request.provideSurface(new Surface(texture), Runnable::run, result -> texture.release());
        }
        /**
         * The output is closed on whatever event arrives, not only on a close request; release has
         * nothing to free.
         */
        @Override public void onOutputSurface(SurfaceOutput output) { output.getSurface(Runnable::run, event -> output.close()); }
        @Override public void release() {}
    }

    /**
     * Builds encoder capabilities that offer exactly one profile/level pair; colors are the
     * accepted color formats, and the audio call below passes none.
     */
    private static MediaCodecInfo.CodecCapabilities capabilities(MediaFormat format, int profile, int level, int... colors) {
        MediaCodecInfo.CodecProfileLevel pair = new MediaCodecInfo.CodecProfileLevel();
        pair.profile = profile;
        pair.level = level;
        return MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(true)
            .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{pair}).setColorFormats(colors).build();
    }

    /**
     * Order matters: the camera, codec, storage stats, processor supplier and permissions are all
     * in place before buildService, so the service sees them when it is created and starts the
     * camera.
     */
    @SuppressWarnings("unchecked")
    @Before public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Without the camera feature flag, the camera provider sees no usable camera.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        android.hardware.camera2.CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(camera);
        shadow.set(LENS_FACING, LENS_FACING_BACK);
        // A 90 degree sensor on a back lens, as on a phone held upright; the active and pixel
        // arrays below share the same 1920x1080 size.
        shadow.set(SENSOR_ORIENTATION, 90);
        shadow.set(INFO_SUPPORTED_HARDWARE_LEVEL, INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadow.set(REQUEST_AVAILABLE_CAPABILITIES, new int[]{REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        shadow.set(SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 1920, 1080));
        shadow.set(SENSOR_INFO_PIXEL_ARRAY_SIZE, new Size(1920, 1080));
        // Timestamps on the realtime clock let CameraX align frames with
        // SystemClock.elapsedRealtime.
        shadow.set(SENSOR_INFO_TIMESTAMP_SOURCE, SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME);
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        // Each of the five sizes is offered in each of the three listed formats; the profile test
        // below expects exactly FHD, HD and SD to come from this map.
        for (int format : new int[]{0x21, 0x22, 0x23})
            for (int[] size : new int[][]{{1920, 1080}, {1280, 720}, {720, 480}, {640, 480}, {640, 360}}) map.addOutputSize(format, new Size(size[0], size[1]));
        shadow.set(SCALER_STREAM_CONFIGURATION_MAP, map.build());
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", camera);
        // A single codec named "encoder" offers both H.264 (High profile, level 5.1, surface
        // input) and AAC LC audio at 44.1 kHz mono.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("encoder").setIsEncoder(true).setCapabilities(
            capabilities(MediaFormat.createVideoFormat("video/avc", 1920, 1080), MediaCodecInfo.CodecProfileLevel.AVCProfileHigh,
                MediaCodecInfo.CodecProfileLevel.AVCLevel51, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface),
            capabilities(MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), MediaCodecInfo.CodecProfileLevel.AACObjectLC, 0)).build());
        // One million blocks, half of them free and available, so the files folder never looks
        // full.
        ShadowStatFs.registerStats(app.getFilesDir(), 1_000_000, 500_000, 500_000);
        // getDeclaredField throws NoSuchFieldException if CameraX has no private field of this
        // name, which fails setUp before anything is replaced.
        Field supplier = DefaultSurfaceProcessor.Factory.class.getDeclaredField("sSupplier");
        supplier.setAccessible(true);
        gl = (Function<DynamicRange, SurfaceProcessorInternal>) supplier.get(null);
        DefaultSurfaceProcessor.Factory.setSupplier(range -> new Copy());
        // Fine location is not granted; only coarse location is, alongside camera and audio.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_COARSE_LOCATION);
        controller = Robolectric.buildService(RecordingService.class).create();
        activity = Fixtures.open(controller.get());
        // Fixtures.await polls until the lambda is true; every test starts with the camera bound.
        Fixtures.await(() -> controller.get().isCameraReady());
    }

    /**
     * The service is destroyed before the provider shuts down, and the supplier is restored only
     * after both, so CameraX never picks up the real GL processor mid-teardown.
     */
    @After public void tearDown() throws Exception {
        controller.destroy();
        // A shutdown that takes longer than 5 seconds throws TimeoutException and fails the test.
        ProcessCameraProvider.shutdown().get(5, TimeUnit.SECONDS);
        DefaultSurfaceProcessor.Factory.setSupplier(gl);
        RecordingService.supportedProfiles = java.util.Collections.emptyMap();
        RecordingService.status = "";
        RecordingService.activeName = "";
    }

    /** The device's video encoder: an input surface, a key frame after start, the end of stream on stop. */
    @Implements(MediaCodec.class)
    public static class Encoder extends ShadowMediaCodec {
        /**
         * Each call returns a new Surface over its own SurfaceTexture.
         */
        @Implementation protected static Surface createPersistentInputSurface() { return new Surface(new SurfaceTexture(0)); }
        /**
         * Set only on the codec given an input surface (the video one), so only that codec queues
         * a key frame on start; the audio codec does not.
         */
        private boolean video;
        @Implementation protected void setInputSurface(Surface surface) { video = true; }
        /**
         * On start, the video codec queues input buffer 0 filled to its capacity, stamped in
         * microseconds from nanoTime and flagged as a key frame, so encoded output exists right
         * after start.
         */
        @Implementation @Override protected void native_start() { super.native_start(); if (video) native_queueInputBuffer(0, 0, getBuffer(true, 0).capacity(), System.nanoTime() / 1000, MediaCodec.BUFFER_FLAG_KEY_FRAME); }
        /**
         * End of stream is a zero-length buffer carrying only the END_OF_STREAM flag.
         */
        @Implementation protected void signalEndOfInputStream() { native_queueInputBuffer(0, 0, 0, System.nanoTime() / 1000, MediaCodec.BUFFER_FLAG_END_OF_STREAM); }
    }

    /** The encoder's H.264 codec config: a start code and a minimal SPS as csd-0 and csd-1. */
    @Implements(MediaFormat.class)
    public static class AvcConfig {
        /**
         * csd-0 and csd-1 both get the same ten bytes; every other key gives null.
         */
        @Implementation protected ByteBuffer getByteBuffer(String name) { return name.matches("csd-[01]") ? ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x67, 0x42, 0, 0x1e, (byte) 0xf7, (byte) 0xc8}) : null; }
    }

    @Config(shadows = {Encoder.class, AvcConfig.class})
    @Test public void recordButtonStartsTheForegroundServiceAndStopEndsIt() throws Exception {
        // A one-minute segment length lets the 61-second clock jump below cross exactly one
        // segment boundary.
        Store.prefs(app).edit().putInt("segment_minutes", 1).commit();
        assertTrue(controller.get().isCameraReady());
        assertEquals(activity.getString(R.string.ready), RecordingService.status);
        // The tap only records the start; the intent is then taken from the application and
        // delivered by hand.
        Fixtures.tap(Fixtures.screen(activity), activity, R.string.record);
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(RecordingService.class.getName(), sent.getComponent().getClassName());
        controller.withIntent(sent).startCommand(0, 1);
        assertTrue(RecordingService.running);
        // The first action on the foreground notification must be Stop; its PendingIntent is used
        // below to end recording.
        Notification.Action stop = shadowOf(controller.get()).getLastForegroundNotification().actions[0];
        assertEquals(activity.getString(R.string.stop), stop.title.toString());
        Fixtures.await(() -> !RecordingService.activeName.isEmpty());
        File clip = new File(Store.dir(app), RecordingService.activeName);
        // The pattern is a fixed prefix, then 8 digits, 6 digits and 3 digits separated by
        // underscores, then .mp4.
        assertTrue(clip.getName().matches("Haru_\\d{8}_\\d{6}_\\d{3}\\.mp4"));
        Fixtures.await(() -> activity.getString(R.string.recording).equals(RecordingService.status) && clip.exists());
        assertEquals(activity.getString(R.string.recording), RecordingService.status);
        // (?s) lets .* run over line breaks, so the side file only has to start with the two
        // numeric time fields.
        assertTrue(java.nio.file.Files.readString(Store.meta(clip).toPath()).matches("(?s)\\{\"deviceTimeMs\":\\d+,\"elapsedMs\":\\d+.*"));
        // Advances the main looper clock 61 seconds, one second past the one-minute segment.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        // The fixed-width digit stamps make a later segment's name sort after the earlier one, so
        // compareTo > 0 means a new clip has begun.
        Fixtures.await(() -> RecordingService.activeName.compareTo(clip.getName()) > 0);
        File next = new File(Store.dir(app), RecordingService.activeName);
        // The first clip must have bytes once the next one starts.
        assertTrue(clip.length() > 0 && next.getName().compareTo(clip.getName()) > 0);
        Fixtures.await(() -> next.exists());
        controller.get().hidePreview();
        // Delivers the intent saved inside the Stop action's PendingIntent as start id 2, just as
        // tapping the action would.
        controller.withIntent(shadowOf(stop.actionIntent).getSavedIntent()).startCommand(0, 2);
        Fixtures.await(() -> !RecordingService.running);
        assertEquals(activity.getString(R.string.saved), RecordingService.status);
        // The second segment also got bytes before stop completed.
        assertTrue(next.length() > 0);
    }

    /** The host's geocoder, answering every lookup with one address. */
    @Implements(Geocoder.class)
    public static class Places {
        /**
         * Every lookup answers with the same single Korean-locale address, whatever the
         * coordinates or result count.
         */
        @Implementation protected List<Address> getFromLocation(double latitude, double longitude, int results) {
            Address address = new Address(Locale.KOREA);
            address.setAddressLine(0, "서울 중구 세종대로 110");
            return List.of(address);
        }
    }

    /** The texts that the next frames draw on the overlay. */
    private String drawn() throws Exception {
        // Reads private fields by reflection: the service's effect, then its processor, whose
        // canvas exists only once the first frame has been drawn.
        Object processor = field(field(controller.get(), "effect"), "processor");
        // A missing field or a null owner counts as not ready yet, so polling continues instead of
        // failing.
        Fixtures.await(() -> { try { return field(processor, "canvas") != null; } catch (Exception e) { return false; } });
        ShadowCanvas canvas = shadowOf((Canvas) field(processor, "canvas"));
        // Clearing the history means only texts drawn after this point are collected.
        canvas.resetCanvasHistory();
        // The condition never holds, so this call is used only for the time it waits while more
        // frames draw.
        Fixtures.await(() -> false);
        StringBuilder texts = new StringBuilder();
        // Rows repeat once per frame, so the result holds many copies of each row, which is why
        // callers test with contains.
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) texts.append(canvas.getDrawnTextEvent(i).text).append('\n');
        return texts.toString();
    }

    @Config(shadows = Places.class)
    @Test public void overlayDrawsTheSwitchedOnRowsWithTheLatestFixAndAddress() throws Exception {
        // Speed is off by default (SettingsTest checks this), so it is switched on before the
        // service starts.
        Store.prefs(app).edit().putBoolean("speed", true).commit();
        controller.withIntent(new Intent(app, RecordingService.class)).startCommand(0, 1);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.5665);
        fix.setLongitude(126.978);
        fix.setSpeed(10);
        fix.setAccuracy(5);
        // Stamping the fix with the current elapsed time makes it the latest fix.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        String rows = drawn();
        // Worked values: 10 m/s × 3.6 = 36 km/h, accuracy 5 gives ±5 m, and the coordinates print
        // with six decimals.
        for (String text : new String[]{"GPS 37.566500, 126.978000", "서울 중구 세종대로 110", "36 km/h", "GPS ±5 m"}) assertTrue(text, rows.contains(text));
        // With all five row keys off, the overlay must draw no text at all.
        for (String key : new String[]{"time", "coordinates", "address", "speed", "accuracy"}) Store.prefs(app).edit().putBoolean(key, false).commit();
        assertEquals("", drawn());
    }

    @Test public void protectMarksTheCurrentClipFromTheIntentAndTheButton() throws Exception {
        controller.withIntent(new Intent(app, RecordingService.class)).startCommand(0, 1);
        Fixtures.await(() -> !RecordingService.activeName.isEmpty());
        File clip = new File(Store.dir(app), RecordingService.activeName);
        // The PROTECT action, delivered as start id 2, marks the clip being recorded at that
        // moment.
        controller.withIntent(new Intent(app, RecordingService.class).setAction(RecordingService.PROTECT)).startCommand(0, 2);
        assertTrue(Store.protectedFile(clip));
        // Unprotecting first shows that the button alone protects the clip again.
        Store.protect(clip, false);
        Fixtures.tap(Fixtures.screen(activity), activity, R.string.protect_short);
        assertTrue(Store.protectedFile(clip));
    }

    @Test public void videoProfileChoicesComeFromTheCameraAndApply() throws Exception {
        // List.copyOf keeps the map's iteration order, so the order FHD, HD, SD is asserted as
        // well.
        assertEquals(List.of("FHD", "HD", "SD"), List.copyOf(RecordingService.supportedProfiles.keySet()));
        // With this rejected entry stored, SD drops out of the offered choices, leaving two.
        Store.prefs(app).edit().putStringSet("rejected_profiles", java.util.Set.of("SD@screen")).commit();
        Fixtures.tap(Fixtures.screen(activity), activity, R.string.settings);
        // The row is found by its exact text: the quality label, three spaces, then FHD's
        // description.
        Fixtures.tap(Fixtures.dialog(), activity.getString(R.string.quality) + "   " + RecordingService.supportedProfiles.get("FHD"));
        CharSequence[] choices = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
        assertEquals(2, choices.length);
        assertEquals(RecordingService.supportedProfiles.get("HD"), choices[1].toString());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Fixtures.await(() -> activity.getString(R.string.profile_applied).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(activity.getString(R.string.profile_applied), ShadowToast.getTextOfLatestToast());
        assertEquals("HD", Store.prefs(app).getString("quality", ""));
        boolean[] refused = {false};
        // The camera offers nothing above 1920x1080, so UHD is refused; a one-element array lets
        // the lambda set a result, because it may only capture effectively final locals.
        controller.get().configure("UHD", "16:9", supported -> refused[0] = !supported);
        assertTrue(refused[0]);
    }

    /**
     * getDeclaredField looks only at the runtime class itself, so a field declared in a superclass
     * throws NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
