/*
 * Shows a 13 by 13 grid of dots, drawing only the cells inside a circle around the centre, and
 * lets the user paint or erase them by touch or plays back an Animations.Clip. The frame array
 * holds one brightness per cell in row-major order: touch painting, setFrame and clip playback
 * write into it, and onDraw reads it. Playback is a self-rescheduling tick posted on the view's
 * handler. It stops when the view is hidden or detached and restarts through followVisibility.
 * Pinch zoom and pan only change how the grid is drawn and how touches map to cells, and a double
 * tap resets them.
 */
package dev.cyvelio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.Locale;

public class GlyphGridView extends View {
    private static final int S = 13;
    private static final double RADIUS = 6.6;
    private static final float MAX_ZOOM = 4f;

    /**
     * One value per cell at index y * S + x. Zero is drawn dark, and any positive value is drawn
     * white with that alpha, floored at 70.
     */
    private final int[] frame = new int[S * S];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Animations.Clip clip;
    private long stepMs;
    /**
     * Index of the clip frame on screen. It starts at -1 so the first tick shows frame 0.
     */
    private int at = -1;
    /**
     * Kept in a field so removeCallbacks matches the same instance that was posted.
     */
    private final Runnable tick = this::tick;
    private boolean readOnly;
    /**
     * Set on ACTION_DOWN from the touched cell, so the whole drag either erases or fills.
     */
    private boolean erasing;
    // Zoom/pan is local to this view; the frame itself always stays full size.
    private float scale = 1f, panX, panY, lastFocusX, lastFocusY;
    /**
     * True once a second pointer appears in the current touch sequence, and it blocks painting
     * until the next ACTION_DOWN.
     */
    private boolean gesturing;
    private final float density = getResources().getDisplayMetrics().density;
    private int maxSize = (int) (200f * density);
    private final ScaleGestureDetector zoom;
    private final GestureDetector taps;

    public GlyphGridView(Context context) {
        super(context);
        zoom = new ScaleGestureDetector(context, new Zoom());
        taps = new GestureDetector(context, new Taps());
    }

    void setMaxSize(int pixels) {
        maxSize = pixels;
        requestLayout();
    }

    /**
     * Returns a copy, so callers cannot change the grid without going through setFrame.
     */
    int[] getFrame() {
        return frame.clone();
    }

    /**
     * next must hold at least S * S values, and only that prefix is copied into the existing
     * array.
     */
    void setFrame(int[] next) {
        System.arraycopy(next, 0, frame, 0, S * S);
        invalidate();
    }

    void clear() {
        setFrame(new int[S * S]);
    }

    /**
     * Turning read-only on ends any gesture in progress and lets the parent intercept touches
     * again.
     */
    void setReadOnly(boolean value) {
        readOnly = value;
        if (value) {
            gesturing = false;
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
        }
    }

    /**
     * Cancelling the pending tick first keeps two schedules from running at once, and tick() then
     * shows frame 0 immediately.
     */
    void play(Animations.Clip value, long milliseconds) {
        setReadOnly(true);
        removeCallbacks(tick);
        clip = value;
        stepMs = milliseconds;
        at = -1;
        tick();
    }

    private void tick() {
        // While the view is hidden nothing is posted, so the loop stops by itself until
        // followVisibility starts it again.
        if (clip == null || !isShown() || getWindowVisibility() != View.VISIBLE) return;
        // Math.max(1, ...) keeps the modulo from dividing by zero.
        at = (at + 1) % Math.max(1, clip.length());
        setFrame(clip.frame(at));
        // A one-frame clip is a still: no loop to reschedule (a zero hold would spin).
        if (clip.length() <= 1) return;
        // A negative hold means the clip-wide stepMs is used, and the delay never drops below 20
        // ms. For example, hold 0 waits 20 ms, and hold -1 with stepMs 100 waits 100 ms.
        long hold = clip.holdMs(at);
        postDelayed(tick, Math.max(20, hold < 0 ? stepMs : hold));
    }

    /**
     * Runs on every visibility or attach change. It drops the pending tick and, if a clip is set,
     * ticks once, which advances one frame and reschedules only while the view is visible.
     */
    private void followVisibility() {
        removeCallbacks(tick);
        if (clip != null) tick();
    }

    @Override
    protected void onVisibilityChanged(View changed, int visibility) {
        super.onVisibilityChanged(changed, visibility);
        followVisibility();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        followVisibility();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        followVisibility();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(tick);
        super.onDetachedFromWindow();
    }

    /**
     * True for cells whose distance from (6,6) is within RADIUS. For example, (0,6) at 6 and (1,2)
     * at about 6.40 are lit, but the corner (0,0) at about 8.49 is not.
     */
    static boolean lit(int x, int y) {
        return Math.hypot(x - 6, y - 6) <= RADIUS;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // The side is the offered width capped at maxSize, and capped further by the height unless
        // the height is unspecified.
        int size = Math.min(MeasureSpec.getSize(widthSpec), maxSize);
        if (MeasureSpec.getMode(heightSpec) != MeasureSpec.UNSPECIFIED)
            size = Math.min(size, MeasureSpec.getSize(heightSpec));
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Pan is applied before scale, so a content point p lands on screen at pan + scale * p,
        // and paint() applies the inverse.
        canvas.save();
        canvas.translate(panX, panY);
        canvas.scale(scale, scale);
        float cell = (float) getWidth() / S;
        for (int y = 0; y < S; y++)
            for (int x = 0; x < S; x++) {
                // Cells outside the circle are not drawn at all, while inside cells with zero
                // brightness are drawn as dark dots.
                if (!lit(x, y)) continue;
                int brightness = frame[y * S + x];
                paint.setColor(brightness > 0 ? 0xffffffff : 0xff1c1c1c);
                paint.setAlpha(brightness > 0 ? Math.max(70, brightness) : 255);
                canvas.drawCircle((x + 0.5f) * cell, (y + 0.5f) * cell, cell * 0.33f, paint);
            }
        // The zoom label is drawn after restore, so it keeps its normal size in the top-left
        // corner.
        canvas.restore();
        if (scale > 1.01f) {
            paint.setColor(0xff7c7c7c);
            paint.setAlpha(255);
            paint.setTextSize(9f * density);
            canvas.drawText(String.format(Locale.US, "%.1fx", scale), 0, 9f * density, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Once a clip has been set, or while the view is read-only, touches are not consumed and
        // go to the parent.
        if (readOnly || clip != null) return false;
        zoom.onTouchEvent(event);
        taps.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            gesturing = false;
            // Keeps a scrolling parent from taking over the drag. setReadOnly releases this.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // A second finger turns the rest of this touch sequence into a zoom gesture, so it stops
        // painting.
        if (event.getPointerCount() > 1) gesturing = true;
        if (gesturing || zoom.isInProgress()) return true;
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) paint(event);
        return true;
    }

    private void paint(MotionEvent event) {
        float cell = (float) getWidth() / S;
        // Inverts the draw transform. For example, width 390 gives a cell size of 30. With scale 2
        // and panX -195, a touch at x 100 maps to (100 + 195) / 2 / 30 = 4.9, which is column 4.
        int x = (int) ((event.getX() - panX) / scale / cell);
        int y = (int) ((event.getY() - panY) / scale / cell);
        if (x < 0 || x >= S || y < 0 || y >= S || !lit(x, y)) return;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) erasing = frame[y * S + x] > 0;
        frame[y * S + x] = erasing ? 0 : 255;
        invalidate();
    }

    void resetZoom() {
        scale = 1f;
        panX = panY = 0;
        invalidate();
    }

    private void clampPan() {
        // limit is at most zero, and keeping pan within [limit, 0] keeps the scaled grid covering
        // the view. For example, width 390 at scale 2 allows pan from -390 to 0.
        float limit = getWidth() - getWidth() * scale;
        panX = Math.min(0f, Math.max(limit, panX));
        panY = Math.min(0f, Math.max(limit, panY));
    }

    private class Zoom extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            lastFocusX = detector.getFocusX();
            lastFocusY = detector.getFocusY();
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float before = scale;
            scale = Math.max(1f, Math.min(MAX_ZOOM, scale * detector.getScaleFactor()));
            float focusX = detector.getFocusX(), focusY = detector.getFocusY();
            // Rescales the focus-to-origin distance so the grid point under the fingers stays put,
            // then adds the focus movement since the last event so a two-finger drag also pans.
            panX = focusX - (focusX - panX) * (scale / before) + (focusX - lastFocusX);
            panY = focusY - (focusY - panY) * (scale / before) + (focusY - lastFocusY);
            lastFocusX = focusX;
            lastFocusY = focusY;
            clampPan();
            invalidate();
            return true;
        }
    }

    private class Taps extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            resetZoom();
            return true;
        }
    }
}
