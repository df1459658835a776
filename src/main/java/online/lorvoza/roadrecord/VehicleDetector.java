/*
 * Loads a TensorFlow Lite detection model from the app assets and runs it on camera frames. detect
 * turns an ImageProxy into an upright bitmap and passes it to detectBitmap. detectBitmap scales
 * the bitmap to 300x300, packs its RGB bytes into one reused input buffer and reads four outputs:
 * boxes, classes, scores and count. Because that buffer is shared, calls must not overlap. close
 * must come after the last detection.
 */
package online.lorvoza.roadrecord;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;

import androidx.camera.core.ImageProxy;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tensorflow.lite.Interpreter;

final class VehicleDetector implements AutoCloseable {
    static class Vehicle {
        final RectF box;
        final float confidence;
        final int type;
        Vehicle(RectF box, float confidence, int type) {
            this.box = box;
            this.confidence = confidence;
            this.type = type;
        }
    }

    private final Interpreter model;
    /**
     * 300 × 300 × 3 = 270,000 bytes: one byte each for red, green and blue per pixel, with no
     * alpha.
     */
    private final ByteBuffer input = ByteBuffer.allocateDirect(300 * 300 * 3)
            .order(ByteOrder.nativeOrder());

    /**
     * The whole asset is read in 16 KiB chunks, then copied into a direct buffer for the
     * Interpreter. Any I/O or model error is thrown to the caller.
     */
    VehicleDetector(Context c) throws Exception {
        byte[] bytes;
        try (InputStream in = c.getAssets().open("detect.tflite");
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] b = new byte[16384];
            int n;
            while ((n = in.read(b)) != -1) out.write(b, 0, n);
            bytes = out.toByteArray();
        }
        ByteBuffer modelBuffer = ByteBuffer.allocateDirect(bytes.length)
                .order(ByteOrder.nativeOrder());
        modelBuffer.put(bytes).rewind();
        model = new Interpreter(modelBuffer, new Interpreter.Options().setNumThreads(2));
    }

    List<Vehicle> detect(ImageProxy image) {
        Bitmap raw = image.toBitmap();
        Matrix m = new Matrix();
        m.postRotate(image.getImageInfo().getRotationDegrees());
        Bitmap upright = Bitmap.createBitmap(raw, 0, 0, raw.getWidth(), raw.getHeight(), m, true);
        try {
            return detectBitmap(upright);
        } finally {
            // createBitmap can return the same object when there is no rotation, so this guard
            // keeps that bitmap from being recycled twice.
            if (upright != raw) upright.recycle();
            raw.recycle();
        }
    }

    List<Vehicle> detectBitmap(Bitmap source) {
        // The scaled frame is stretched to a square, so the frame's aspect ratio is not kept.
        Bitmap bmp = Bitmap.createScaledBitmap(source, 300, 300, true);
        int[] pixels = new int[300 * 300];
        bmp.getPixels(pixels, 0, 300, 0, 0, 300, 300);
        input.rewind();
        // Each ARGB pixel gives red, green and blue through the shifts and byte casts, and alpha
        // is dropped. For example, 0xFF3366CC writes 0x33, 0x66, 0xCC.
        for (int c : pixels) {
            input.put((byte)(c >> 16));
            input.put((byte)(c >> 8));
            input.put((byte)c);
        }
        // Rewinding again lets the interpreter read the input from position 0 rather than from the
        // end.
        input.rewind();
        if (bmp != source) bmp.recycle();
        // Output indices 0 to 3 map to these arrays, and each holds at most 10 detections.
        float[][][] boxes = new float[1][10][4];
        float[][] classes = new float[1][10];
        float[][] scores = new float[1][10];
        float[] count = new float[1];
        Map<Integer, Object> out = new HashMap<>();
        out.put(0, boxes); out.put(1, classes); out.put(2, scores); out.put(3, count);
        model.runForMultipleInputsOutputs(new Object[]{input}, out);

        List<Vehicle> found = new ArrayList<>();
        // The float count is truncated and capped at 10, so a larger reported count cannot index
        // past the arrays.
        for (int i = 0; i < Math.min(10, (int)count[0]); i++) {
            int type = (int)classes[0][i];
            // keep confident cars, motorcycles, buses and trucks only
            if (scores[0][i] >= .6f && (type == 2 || type == 3 || type == 5 || type == 7)) {
                float[] b = boxes[0][i];
                // The model gives [top, left, bottom, right], which is reordered into RectF's
                // left, top, right, bottom. Values stay in the model's own units and are not
                // scaled to the frame.
                found.add(new Vehicle(new RectF(b[1], b[0], b[3], b[2]), scores[0][i], type));
            }
        }
        return found;
    }

    /**
     * Any type other than 3, 5 or 7, including 2, maps to the car string.
     */
    static int label(int type) {
        switch (type) {
            case 3: return R.string.motorcycle;
            case 5: return R.string.bus;
            case 7: return R.string.truck;
            default: return R.string.car;
        }
    }

    @Override
    public void close() {
        model.close();
    }
}
