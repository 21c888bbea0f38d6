/*
 * Shows a full-screen alarm page that lights the screen over the lock screen at full brightness,
 * flashes between two colours and shows who started the siren and how long it has rung. All its
 * state comes from the shared object returned by Siren.peek(), and each lifecycle step re-checks
 * that it is active, closing quietly if not. The flash runnable reposts itself on the main handler
 * while the page is resumed. The watcher registered in onCreate and removed in onDestroy closes
 * the page when the siren ends elsewhere. Only HoldButton's callback stops the siren, and back and
 * volume keys are consumed.
 */
package com.solrenor.findmobile;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The full screen shown while the siren rings, also over the lock screen.
 *
 * Back and the volume keys do nothing here; only a deliberate hold on the
 * button stops the alarm.
 */
public class SirenActivity extends Activity {

    /**
     * Duration of the hold animation: progress climbs linearly from 0 to 1 over these 2000 ms
     * before onHeld can fire.
     */
    private static final long HOLD_MS = 2000;

    /**
     * Background and text swap between these two colours on every flash tick.
     */
    private static final int NEON = 0xFF2BFF6E;
    private static final int DARK = 0xFF040D09;

    /**
     * flash and stopped both post here, and onDestroy clears every pending post at once.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Guards finish(), since finishQuietly can be reached from flash, stopped, onCreate, onResume
     * and onHeld, possibly more than once.
     */
    private boolean done;
    /**
     * Starts false, so the first tick turns the background to NEON with DARK text.
     */
    private boolean lit;

    private FrameLayout root;
    private TextView title;
    private TextView who;
    private TextView clock;
    private HoldButton hold;

    /** Swaps the screen's colours each tick and updates the elapsed time. */
    private final Runnable flash = new Runnable() {
        @Override public void run() {
            // Re-checked on each tick, so the loop ends itself as soon as the siren is gone or
            // inactive.
            Siren now = Siren.peek();
            if (now == null || !now.active()) {
                finishQuietly();
                return;
            }

            lit = !lit;
            root.setBackgroundColor(lit ? NEON : DARK);

            int ink = lit ? DARK : NEON;
            title.setTextColor(ink);
            who.setTextColor(ink);
            clock.setTextColor(ink);
            hold.setInk(ink);

            // Whole seconds since the siren began, split into minutes and seconds; 125,000 ms
            // elapsed gives 125, shown as 2 and 5.
            long elapsed = (System.currentTimeMillis() - now.since()) / 1000;
            clock.setText(getString(R.string.siren_clock, elapsed / 60, elapsed % 60));

            // Reposting makes the colours alternate every 300 ms until onPause or finishQuietly
            // removes the callback.
            main.postDelayed(this, 300L);
        }
    };

    /** The siren ended elsewhere. Close without making noise. */
    private final Runnable stopped = () -> main.post(this::finishQuietly);

    /**
     * NEW_TASK lets a non-activity context start the page, and SINGLE_TOP reuses an instance
     * already on top instead of stacking another.
     */
    static Intent intent(Context context) {
        return new Intent(context, SirenActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
    }

    @Override protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // API 27 and later use these calls; the window flags below are added on every version as
        // well.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);

        // Full brightness applies to this window only, not to the system setting.
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
        getWindow().setAttributes(attrs);

        setContentView(build());

        // The watcher is registered only for an active siren, matching the unwatch in onDestroy.
        Siren now = Siren.peek();
        if (now != null && now.active()) now.watch(stopped);
        else finishQuietly();
    }

    @Override protected void onResume() {
        super.onResume();
        Siren now = Siren.peek();
        if (now == null || !now.active()) { finishQuietly(); return; }

        now.kick();
        // Filled here because build() leaves this view empty.
        who.setText(getString(R.string.siren_by, now.fromName()));
        // Removing first keeps a repeated resume from running two flash loops at once.
        main.removeCallbacks(flash);
        main.post(flash);
    }

    @Override protected void onPause() {
        super.onPause();
        main.removeCallbacks(flash);
    }

    @Override protected void onDestroy() {
        Siren now = Siren.peek();
        // Removes the same stopped instance that onCreate registered.
        if (now != null) now.unwatch(stopped);
        // Also drops any finishQuietly that stopped posted but that has not run yet.
        main.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /** Close the screen without stopping the alarm. */
    private void finishQuietly() {
        if (done) return;
        done = true;
        main.removeCallbacks(flash);
        finish();
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // Back and the volume keys are swallowed, so none of them can
        // silence the alarm or leave the screen.
        int key = event.getKeyCode();
        // Returning true consumes both the down and up events, so the window gets none of these
        // keys.
        if (key == KeyEvent.KEYCODE_BACK
                || key == KeyEvent.KEYCODE_VOLUME_DOWN
                || key == KeyEvent.KEYCODE_VOLUME_UP
                || key == KeyEvent.KEYCODE_VOLUME_MUTE) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    // ---- layout --------------------------------------------------------

    private View build() {
        // Converts dp to pixels; at density 2.0 the 24 dp padding becomes 48 px.
        float density = getResources().getDisplayMetrics().density;

        root = new FrameLayout(this);
        root.setBackgroundColor(DARK);

        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = Math.round(24 * density);
        column.setPadding(pad, pad, pad, pad);

        title = text(R.string.siren_screen_title, 54, true);
        who = text(R.string.siren_by, 20, false);
        clock = text(R.string.siren_clock, 18, false);

        hold = new HoldButton(this);
        hold.setContentDescription(getString(R.string.siren_hold_tip));
        hold.setTooltipText(getString(R.string.siren_hold_tip));
        // Stops the siren with reason "user", then closes the page; with no siren it only closes.
        hold.onHeld = () -> {
            Siren now = Siren.peek();
            if (now != null) now.stop("user");
            finishQuietly();
        };

        column.addView(title, wrap());
        LinearLayout.LayoutParams w = wrap();
        w.topMargin = Math.round(12 * density);
        column.addView(who, w);
        LinearLayout.LayoutParams c = wrap();
        c.topMargin = Math.round(6 * density);
        column.addView(clock, c);

        // The button is a 210 dp square, so its oval drawing is a circle.
        int size = Math.round(210 * density);
        LinearLayout.LayoutParams h = new LinearLayout.LayoutParams(size, size);
        h.topMargin = Math.round(56 * density);
        column.addView(hold, h);

        root.addView(column, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        return root;
    }

    private TextView text(int which, int sp, boolean bold) {
        TextView t = new TextView(this);
        // Only the title gets text now; who and clock are set by onResume and the flash ticks.
        t.setText(which == R.string.siren_screen_title ? getString(which) : "");
        t.setTextSize(sp);
        t.setTextColor(NEON);
        t.setGravity(Gravity.CENTER);
        t.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL);
        if (bold) t.setLetterSpacing(0.12f);
        return t;
    }

    private static LinearLayout.LayoutParams wrap() {
        return new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    // ---- the immersive surface ----------------------------------------

    @Override public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Transparent bars let the flashing background show behind them.
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
    }

    // ---- the "hold to stop" affordance ---------------------------------

    /**
     * Fills a ring while it is held down. Only after two full seconds of
     * holding does it run onHeld.
     */
    static final class HoldButton extends View {

        /**
         * Set by the activity; the animator clears it before running it, so one hold fires it at
         * most once.
         */
        Runnable onHeld;

        private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF box = new RectF();
        /**
         * Label split on newlines, drawn one line under another.
         */
        private final String[] lines;

        private int ink = NEON;
        /**
         * Fraction of the hold completed, from 0 to 1, drawn as the bright arc.
         */
        private float progress;
        private ValueAnimator animator;

        HoldButton(Context context) {
            super(context);
            lines = context.getString(R.string.siren_hold).split("\n");

            ring.setStyle(Paint.Style.STROKE);
            label.setTextAlign(Paint.Align.CENTER);
            label.setTypeface(Typeface.DEFAULT_BOLD);

            setClickable(true);
            setFocusable(true);
            setDefaultFocusHighlightEnabled(false);
        }

        void setInk(int color) {
            ink = color;
            invalidate();
        }

        @Override protected void onDraw(Canvas canvas) {
            float size = getWidth();
            float stroke = size * 0.06f;
            // The oval is inset by the stroke width so the ring is not clipped; a 420 px view
            // gives a 25.2 px stroke and a box from 25.2 to 394.8.
            box.set(stroke, stroke, size - stroke, getHeight() - stroke);

            fill.setColor(ink);
            // Alpha is set after the colour because setColor replaces the alpha.
            fill.setAlpha(40);
            canvas.drawOval(box, fill);

            ring.setStrokeWidth(stroke);
            ring.setColor(ink);
            ring.setAlpha(90);
            canvas.drawOval(box, ring);

            ring.setAlpha(255);
            // The arc starts at the top (-90 degrees) and sweeps clockwise; progress 0.5 draws
            // half the ring.
            canvas.drawArc(box, -90, progress * 360f, false, ring);

            label.setColor(ink);
            label.setTextSize(size * 0.105f);
            // Centres the block of baselines on half the height plus 0.35 of the text size, so the
            // glyphs look centred; two lines sit 1.24 text sizes apart.
            float y = getHeight() / 2f - (lines.length - 1) * label.getTextSize() * 0.62f
                    + label.getTextSize() * 0.35f;
            for (String line : lines) {
                canvas.drawText(line, size / 2f, y, label);
                y += label.getTextSize() * 1.24f;
            }
        }

        /**
         * Every event is consumed; only up or cancel resets the hold, and moving the finger does
         * not.
         */
        @Override public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    begin();
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    cancel();
                    return true;
            }
            return true;
        }

        /**
         * A click from outside the touch path runs onHeld at once with no hold; onTouchEvent
         * itself never calls this.
         */
        @Override public boolean performClick() {
            super.performClick();
            if (onHeld != null) onHeld.run();
            return true;
        }

        private void begin() {
            // Any earlier animation is cancelled and progress reset before a fresh two-second run
            // starts.
            cancel();
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(HOLD_MS);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(a -> {
                progress = (float) a.getAnimatedValue();
                invalidate();
                // The final update reaches 1f; onHeld is cleared before it runs, so a repeated
                // update cannot fire it again.
                if (progress >= 1f && onHeld != null) {
                    Runnable go = onHeld;
                    onHeld = null;
                    go.run();
                }
            });
            animator.start();
        }

        private void cancel() {
            // Letting go early empties the ring, and the next press starts again from zero.
            if (animator != null) animator.cancel();
            animator = null;
            progress = 0f;
            invalidate();
        }

        @Override protected void onDetachedFromWindow() {
            // Ends a running hold so it cannot fire onHeld after the view leaves the window.
            cancel();
            super.onDetachedFromWindow();
        }
    }
}
