/*
 * Converts between CameraX quality levels and short string codes, turns ratio codes into
 * Rationals, and works out the largest crop with a given aspect ratio inside a source size.
 */
package online.lorvoza.roadrecord;

import android.util.Rational;

import androidx.camera.video.Quality;

final class VideoProfile {
    /**
     * Anything other than UHD, FHD or HD becomes "SD", while quality() turns unknown codes into
     * FHD, so unknown values do not round-trip.
     */
    static String code(Quality q) {
        return q == Quality.UHD ? "UHD" : q == Quality.FHD ? "FHD" :
                q == Quality.HD ? "HD" : "SD";
    }

    static Quality quality(String code) {
        switch (code) {
            case "UHD": return Quality.UHD;
            case "HD": return Quality.HD;
            case "SD": return Quality.SD;
            default: return Quality.FHD;
        }
    }

    /**
     * "screen" returns the caller's ratio as given, and any unknown code falls back to 16:9.
     */
    static Rational ratio(String code, Rational screen) {
        switch (code) {
            case "4:3": return new Rational(4, 3);
            case "1:1": return new Rational(1, 1);
            case "screen": return screen;
            default: return new Rational(16, 9);
        }
    }

    /**
     * For example, 1920x1080 with 4:3: the source ratio 1.78 is wider than 1.33, so w = floor(1080
     * × 4/3) = 1440 and h = 1080. Sizes below 2 or non-positive ratio terms throw.
     */
    static int[] crop(int sourceW, int sourceH, int numerator, int denominator) {
        if (sourceW < 2 || sourceH < 2 || numerator <= 0 || denominator <= 0)
            throw new IllegalArgumentException();
        double target = numerator / (double)denominator;
        int w, h;
        if ((double)sourceW / sourceH > target) {
            w = (int)Math.floor(sourceH * target);
            h = sourceH;
        } else {
            w = sourceW;
            h = (int)Math.floor(sourceW / target);
        }
        // Each side is rounded down to an even number, but never below 2.
        return new int[]{Math.max(2, w - w % 2), Math.max(2, h - h % 2)};
    }
}
