/*
 * Draws a decorative road scene in a fixed 420×320 design space that is scaled to the view, with
 * lane dashes and roadside posts shifted by a phase taken from RoadMotion. A Choreographer frame
 * callback redraws about every 33 ms, but only while shouldAnimate holds. schedule() posts or
 * removes that callback whenever attachment, visibility, the active flag or the speed changes, and
 * it pauses the motion when animation stops. While animating, onDraw times its own drawing and
 * logs the draw rate and timings every ten seconds.
 */
package com.zalnoza.launcherlab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.os.SystemClock;
import android.util.Log;
import android.view.Choreographer;
import android.view.View;

import java.util.Locale;

final class RoadSceneView extends View {
    /**
     * One paint is shared by every drawing step, so each step sets the shader, style or color it
     * relies on, because these carry over from the previous step.
     */
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final RoadMotion motion = new RoadMotion();
    int accent = 0xFF00DEF2;
    final Path road = new Path();
    final Path hills = new Path();
    /**
     * The gradients use the unscaled 420×320 coordinates, because onDraw scales the canvas before
     * it fills anything with them.
     */
    final LinearGradient sky = new LinearGradient(0, 0, 0, 320,
            new int[]{0xFF081424, 0xFF152F40, 0xFF040B13}, null, Shader.TileMode.CLAMP);
    final LinearGradient asphalt = new LinearGradient(
            0, 92, 0, 320, 0xFF1C3041, 0xFF070F19, Shader.TileMode.CLAMP);
    boolean active = true;
    long reportStart;
    int draws;
    long totalNs;
    long maxNs;
    boolean attached;
    /**
     * True while a frame callback is queued; this keeps the callback from being posted twice and
     * tells schedule() there is one to remove.
     */
    boolean posted;
    /**
     * Frame time in nanoseconds of the last redraw; zero makes the next frame redraw at once.
     */
    long lastFrame;

    final Choreographer.FrameCallback callback = new Choreographer.FrameCallback() {
        @Override public void doFrame(long frameTimeNanos) {
            // Cleared first, so that if animation has stopped, schedule() sees nothing pending and
            // can post afresh later.
            posted = false;
            if (!shouldAnimate()) return;
            // Throttle redraws to roughly 30 frames per second
            if (lastFrame == 0L || frameTimeNanos - lastFrame >= 33_000_000L) {
                lastFrame = frameTimeNanos;
                motion.advance(SystemClock.elapsedRealtime());
                invalidate();
            }
            // The callback is re-posted on every frame, even a skipped one, so the timing is
            // checked each vsync; at 60 Hz (about 16.7 ms apart), every second frame redraws,
            // since 33.4 ms ≥ 33 ms.
            posted = true;
            Choreographer.getInstance().postFrameCallback(this);
        }
    };

    RoadSceneView(Context context) {
        super(context);
        setContentDescription("Carretera ambiental decorativa, sin navegación");
        // The road is a trapezoid, 197–223 wide at the horizon (y = 94) and the full 0–420 at the
        // bottom (y = 320).
        road.moveTo(197, 94);
        road.lineTo(223, 94);
        road.lineTo(420, 320);
        road.lineTo(0, 320);
        road.close();
        // The hill outline spans y 53–102; the ground rectangle drawn later from y = 94 covers its
        // lower edge.
        hills.moveTo(0, 102);
        hills.lineTo(0, 74); hills.lineTo(34, 62); hills.lineTo(72, 79); hills.lineTo(105, 54);
        hills.lineTo(151, 82); hills.lineTo(180, 70); hills.lineTo(210, 92); hills.lineTo(250, 71);
        hills.lineTo(288, 78); hills.lineTo(325, 53); hills.lineTo(371, 75); hills.lineTo(420, 59);
        hills.lineTo(420, 102); hills.close();
    }

    boolean shouldAnimate() {
        return attached && active && getWindowVisibility() == VISIBLE && isShown() &&
                motion.isMoving(SystemClock.elapsedRealtime());
    }

    void setSpeed(Float kilometersPerHour, long capturedAtMillis) {
        long now = SystemClock.elapsedRealtime();
        // The state is captured before sampling so that a change from moving to stopped forces one
        // last redraw, because schedule() then drops the callback.
        boolean wasMoving = motion.isMoving(now);
        motion.sample(kilometersPerHour, capturedAtMillis);
        schedule();
        if (wasMoving && !motion.isMoving(now)) invalidate();
    }

    void setAccent(int value) { accent = value; invalidate(); }
    void setActive(boolean value) {
        if (active == value) return;
        active = value;
        // The counters are reset so a fresh ten-second report window starts after each toggle.
        motion.pause();
        reportStart = 0L; draws = 0; maxNs = 0L; totalNs = 0L;
        schedule();
    }

    void schedule() {
        // Field initializers run after the superclass constructor, so callback is null if this is
        // reached from it.
        if (callback == null) return;
        if (shouldAnimate()) {
            if (!posted) {
                // Resetting lastFrame makes the first frame after a resume redraw immediately.
                lastFrame = 0L;
                posted = true;
                Choreographer.getInstance().postFrameCallback(callback);
            }
        } else {
            motion.pause();
            if (posted) {
                Choreographer.getInstance().removeFrameCallback(callback);
                posted = false;
            }
        }
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        schedule();
    }

    @Override protected void onDetachedFromWindow() {
        // attached is cleared before schedule() so shouldAnimate fails and the callback is removed
        // while still attached.
        attached = false;
        schedule();
        super.onDetachedFromWindow();
    }

    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        schedule();
    }

    @Override protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        schedule();
    }

    /**
     * Clearing the shader matters: a leftover gradient would override the solid color.
     */
    void fill(int color) { paint.setShader(null); paint.setStyle(Paint.Style.FILL); paint.setColor(color); }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long started = System.nanoTime();
        canvas.save();
        // Non-uniform scale; the design space is stretched to the view, and its aspect ratio is
        // not kept.
        canvas.scale(getWidth() / 420f, getHeight() / 320f);
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(sky); canvas.drawRect(0, 0, 420, 320, paint);
        fill(0xFF0C1B28); canvas.drawPath(hills, paint);
        fill(0xFF09181F); canvas.drawRect(0, 94, 420, 320, paint);
        paint.setShader(asphalt); canvas.drawPath(road, paint);
        paint.setShader(null); paint.setStrokeWidth(1.4f);
        paint.setColor(DashboardUi.blend(0xFF0C1B28, accent, .50f));
        canvas.drawLine(197, 94, 0, 320, paint); canvas.drawLine(223, 94, 420, 320, paint);
        float phase = (float) motion.phase();
        for (int index = 0; index < 11; index++) {
            // Squaring the depth gives perspective: y = 94 + 226·d², so d = 0.5 gives y = 150.5
            // and d = 1 gives 320; nextDepth is capped at 1 so the dash ends at the bottom edge.
            float depth = (index + phase) / 11f;
            float nextDepth = Math.min(1f, depth + .032f);
            float y = 94 + 226 * depth * depth;
            float ny = 94 + 226 * nextDepth * nextDepth;
            paint.setColor(0xFF9EC9D3); paint.setStrokeWidth(1f + 4f * depth * depth);
            canvas.drawLine(210, y, 210, ny, paint);
            // The posts spread from 15 units off centre at the horizon to 222 at d = 1, and their
            // height grows from 2 to 20.
            float spread = 15f + 207f * depth * depth;
            paint.setColor(0xFF254F5E); paint.setStrokeWidth(1f + 2f * depth * depth);
            canvas.drawLine(210 - spread, y, 210 - spread, y - (2f + 18f * depth * depth), paint);
            canvas.drawLine(210 + spread, y, 210 + spread, y - (2f + 18f * depth * depth), paint);
            paint.setColor(accent);
            canvas.drawPoint(210 - spread, y - (2f + 18f * depth * depth), paint);
            canvas.drawPoint(210 + spread, y - (2f + 18f * depth * depth), paint);
        }
        fill(0x7D030A11); canvas.drawRoundRect(10, 292, 118, 310, 5, 5, paint);
        fill(0xFF8BADBE); paint.setTextSize(8f);
        canvas.drawText("VISTA AMBIENTAL", 18, 304, paint);
        canvas.restore();
        // Only the drawing calls above are timed.
        long elapsed = System.nanoTime() - started;
        long now = SystemClock.elapsedRealtime();
        // Statistics are gathered only while animating, so idle redraws do not skew them.
        if (shouldAnimate()) {
            if (reportStart == 0L) reportStart = now;
            draws++; totalNs += elapsed; maxNs = Math.max(maxNs, elapsed);
            // Every ten seconds the stats are logged and reset; for example, 300 draws over 10,000
            // ms logs viewDrawRate=30.0.
            if (now - reportStart >= 10_000L) {
                Log.i("AutoHURoad", String.format(Locale.US,
                        "viewDrawRate=%.1f avgCallbackMs=%.3f maxCallbackMs=%.3f",
                        draws * 1000d / (now - reportStart), totalNs / 1_000_000d / draws,
                        maxNs / 1_000_000d));
                reportStart = now; draws = 0; totalNs = 0L; maxNs = 0L;
            }
        }
    }
}
