/*
 * Builds the app's styled views from shared helpers: dp turns density-independent units into
 * pixels, surface makes a rounded, stroked background, and button combines both into a flat button
 * that runs a Runnable on click. RecordButton ignores normal button drawing and paints its own
 * record control and caption on the canvas from fixed dp offsets. Callers flip its look through
 * recording(), which stores the flag and forces a redraw.
 */
package online.lorvoza.roadrecord;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.view.ViewCompat;

final class Ui {
    static final int PANEL = 0xE61A2638, INK = 0xFFF1F5FC, MUTED = 0xFF9CAEC6, BLUE = 0xFF83B5FF;

    /**
     * Adding .5 before the int cast rounds to the nearest pixel for positive values, e.g. 3dp at
     * density 2.75 is 8.25 + .5, which becomes 8. The cast truncates toward zero, so negative
     * inputs do not round the same way.
     */
    static int dp(Context c, float v) {
        return (int)(v * c.getResources().getDisplayMetrics().density + .5f);
    }

    /**
     * The radius is given in dp and converted here, and the stroke is always 1dp wide.
     */
    static GradientDrawable surface(Context c, int fill, int radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(dp(c, radius));
        d.setStroke(dp(c, 1), 0x302F4664);
        return d;
    }

    static AppCompatButton button(Context c, String label, Runnable action) {
        AppCompatButton b = new AppCompatButton(c);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextSize(13);
        b.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // ColorStateList takes the first state set that matches, so the disabled set must come
        // before the empty set, which acts as the default for every enabled state.
        b.setTextColor(new ColorStateList(
                new int[][]{new int[]{-android.R.attr.state_enabled}, new int[0]},
                new int[]{0xFF62748D, INK}));
        // The width follows the label while the height is fixed at 48dp.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(c, 48));
        lp.setMargins(dp(c, 3), 0, dp(c, 3), 0);
        b.setLayoutParams(lp);
        // Both the TextView and View minimum heights are set, so the measured height cannot drop
        // below 48dp from either.
        b.setMinHeight(dp(c, 48));
        b.setMinimumHeight(dp(c, 48));
        b.setPadding(dp(c, 16), 0, dp(c, 16), 0);
        // The ripple is drawn over the rounded surface, and with a null mask it is bounded by that
        // content.
        b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x306DA7FF),
                surface(c, 0xDD1A293E, 22), null));
        b.setOnClickListener(v -> action.run());
        // Clearing the tint and the state list animator keeps AppCompat's default tint and press
        // animation from overriding the custom background.
        ViewCompat.setBackgroundTintList(b, null);
        b.setStateListAnimator(null);
        return b;
    }

    static class RecordButton extends AppCompatButton {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        /**
         * Only read by onDraw. It picks between the stop square and the record dot.
         */
        private boolean recording;
        RecordButton(Context c) {
            super(c);
            setAllCaps(false);
            setBackgroundColor(Color.TRANSPARENT);
            ViewCompat.setBackgroundTintList(this, null);
            setStateListAnimator(null);
        }

        /**
         * invalidate() is what makes the new shape appear. Without it the old shape stays until
         * something else redraws the view.
         */
        void recording(boolean v) {
            recording = v;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas c) {
            // All vertical positions are fixed dp offsets from the top: circle centre 42dp, ring
            // radius 32dp, halo 37dp, caption pill 81–104dp. The view therefore needs about 104dp
            // of height, and only the horizontal centre follows the width.
            float cx = getWidth() / 2f, cy = dp(getContext(), 42), r = dp(getContext(), 32);
            p.setStyle(Paint.Style.FILL);
            p.setColor(0x66101B2B);
            c.drawCircle(cx, cy, r + dp(getContext(), 5), p);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(dp(getContext(), 2));
            p.setColor(0xFFEFF5FF);
            c.drawCircle(cx, cy, r, p);
            p.setStyle(Paint.Style.FILL);
            p.setColor(0xFFFF5967);
            // While recording, a 0.9r square (about 28.8dp) with 7dp corners is drawn. Otherwise a
            // dot of radius 0.78r (about 25dp) is drawn.
            if (recording) {
                c.drawRoundRect(cx - r * .45f, cy - r * .45f, cx + r * .45f, cy + r * .45f,
                        dp(getContext(), 7), dp(getContext(), 7), p);
            } else {
                c.drawCircle(cx, cy, r * .78f, p);
            }
            p.setColor(0xFFFFFFFF);
            p.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            // The size is reset to 11dp on every draw, so the shrinking loop below never builds on
            // a smaller size left by an earlier frame.
            p.setTextSize(dp(getContext(), 11));
            p.setTextAlign(Paint.Align.CENTER);
            String s = getText().toString();
            // shrink the label until it fits the button width
            while (p.measureText(s) > getWidth() - 8 && p.getTextSize() > dp(getContext(), 8))
                p.setTextSize(p.getTextSize() - 1);
            // The pill is the text's half-width plus 9dp on each side, capped 2px inside the view
            // edge. The loop above stops at 8dp, so a long label can still be wider than the pill.
            float half = Math.min(getWidth() / 2f - 2, p.measureText(s) / 2f + dp(getContext(), 9));
            p.setColor(0xCC101B2B);
            c.drawRoundRect(cx - half, dp(getContext(), 81), cx + half,
                    dp(getContext(), 104), dp(getContext(), 12), dp(getContext(), 12), p);
            p.setColor(0xFFFFFFFF);
            c.drawText(s, cx, dp(getContext(), 96), p);
            // The accessibility description is refreshed from the drawn text on every draw, so it
            // follows label changes.
            setContentDescription(s);
        }
    }
}
