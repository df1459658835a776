/*
 * Stand-in for androidx.camera.effects.OverlayEffect (camera-effects, which Maven Central does not
 * serve). It is not a renderer and composites nothing into the camera stream: it answers CameraX's
 * input surface request with a SurfaceTexture Surface of its own, keeps the crop rect and rotation
 * that CameraX gives for it, accepts output surfaces and closes them when asked, and while it has an
 * output calls the draw listener on its handler once per frame, with a Frame whose overlay canvas is
 * backed by a Bitmap of the output's size. close() stops it.
 */
package androidx.camera.effects;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.util.Size;
import android.view.Surface;

import androidx.arch.core.util.Function;
import androidx.camera.core.CameraEffect;
import androidx.camera.core.SurfaceOutput;
import androidx.camera.core.SurfaceProcessor;
import androidx.camera.core.SurfaceRequest;
import androidx.core.util.Consumer;

import java.util.ArrayList;
import java.util.List;

public class OverlayEffect extends CameraEffect implements AutoCloseable {
    private static final long FRAME_MS = 33;
    private final Processor processor;

    /**
     * queueDepth is ignored in this stub; CameraX uses it for the effect's frame queue.
     */
    public OverlayEffect(int targets, int queueDepth, Handler handler, Consumer<Throwable> errorListener) {
        this(targets, new Processor(handler), errorListener);
    }

    private OverlayEffect(int targets, Processor processor, Consumer<Throwable> errorListener) {
        super(targets, processor.handler::post, processor, errorListener);
        this.processor = processor;
    }

    public void setOnDrawListener(Function<Frame, Boolean> listener) { processor.listener = listener; }

    @Override public void close() { processor.handler.post(processor::close); }

    private static final class Processor implements SurfaceProcessor, Runnable {
        final Handler handler;
        volatile Function<Frame, Boolean> listener;
        private final List<SurfaceOutput> outputs = new ArrayList<>();
        private Rect crop = new Rect();
        private int rotation;
        private Bitmap overlay;
        private Canvas canvas;
        private boolean closed;

        Processor(Handler handler) { this.handler = handler; }

        @Override public void onInputSurface(SurfaceRequest request) {
            if (closed) { request.willNotProvideSurface(); return; }
            Size size = request.getResolution();
            SurfaceTexture texture = new SurfaceTexture(0);
            texture.setDefaultBufferSize(size.getWidth(), size.getHeight());
            Surface surface = new Surface(texture);
            crop = new Rect(0, 0, size.getWidth(), size.getHeight());
            request.setTransformationInfoListener(handler::post, info -> {
                crop = info.getCropRect();
                rotation = info.getRotationDegrees();
            });
            request.provideSurface(surface, handler::post, result -> { surface.release(); texture.release(); });
        }

        @Override public void onOutputSurface(SurfaceOutput output) {
            if (closed) { output.close(); return; }
            output.getSurface(handler::post, event -> {
                if (event.getEventCode() == SurfaceOutput.Event.EVENT_REQUEST_CLOSE) {
                    outputs.remove(output);
                    output.close();
                }
            });
            outputs.add(output);
            if (outputs.size() == 1) {
                // A frame still pending from an earlier output would start a second loop.
                handler.removeCallbacks(this);
                handler.postDelayed(this, FRAME_MS);
            }
        }

        /** Draws one frame and schedules the next while an output is open. */
        @Override public void run() {
            if (closed || outputs.isEmpty()) return;
            Size size = outputs.get(0).getSize();
            if (overlay == null || overlay.getWidth() != size.getWidth() || overlay.getHeight() != size.getHeight()) {
                overlay = Bitmap.createBitmap(size.getWidth(), size.getHeight(), Bitmap.Config.ARGB_8888);
                canvas = new Canvas(overlay);
            }
            Function<Frame, Boolean> draw = listener;
            // The listener's Boolean result is ignored here; in CameraX, false drops that frame
            // instead of rendering it.
            if (draw != null) draw.apply(new Frame(canvas, crop, rotation));
            handler.postDelayed(this, FRAME_MS);
        }

        void close() {
            closed = true;
            handler.removeCallbacks(this);
            for (SurfaceOutput output : outputs) output.close();
            outputs.clear();
        }
    }
}
