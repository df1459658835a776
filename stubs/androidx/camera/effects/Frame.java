/*
 * Stand-in for androidx.camera.effects.Frame (camera-effects, which Maven Central does not serve):
 * one frame handed to OverlayEffect's draw listener, with only the members the app calls.
 */
package androidx.camera.effects;

import android.graphics.Canvas;
import android.graphics.Rect;

public final class Frame {
    private final Canvas overlay;
    private final Rect crop;
    private final int rotation;

    Frame(Canvas overlay, Rect crop, int rotation) {
        this.overlay = overlay;
        this.crop = crop;
        this.rotation = rotation;
    }

    public Canvas getOverlayCanvas() { return overlay; }
    public Rect getCropRect() { return crop; }
    public int getRotationDegrees() { return rotation; }
}
