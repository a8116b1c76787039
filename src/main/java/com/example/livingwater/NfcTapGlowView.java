package com.example.livingwater;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

/**
 * Full-view overlay that draws glowing edges and flame tongues along all four sides. It stays GONE
 * until playTapGlow and hides itself again when the animation ends or is cancelled.
 */
public class NfcTapGlowView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    /**
     * 1 is the resting value, and the intensity envelope gives exactly 0 there, so a stray draw
     * while idle shows nothing.
     */
    private float progress = 1f;

    public NfcTapGlowView(Context context) {
        super(context);
        init();
    }

    public NfcTapGlowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NfcTapGlowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Starts hidden so nothing is drawn or laid over content until a glow is played.
        setVisibility(GONE);
        setAlpha(1f);
        setBackgroundColor(Color.TRANSPARENT);
        setClickable(false);
        setFocusable(false);
        // Keeps onDraw called even though the view paints only through its own canvas code.
        setWillNotDraw(false);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling also fires onAnimationEnd, which resets the view to GONE with progress 1.
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public boolean isOpaque() {
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth();
        int h = getHeight();
        // Before layout the size can be zero, and the gradients and flame spacing need a real
        // extent.
        if (w <= 0 || h <= 0) return;

        float p = progress;

        // Quick fade-in, hold, then smooth fade-out
        float intensity;
        if (p < 0.16f) {
            intensity = easeOut(p / 0.16f);
        } else if (p < 0.38f) {
            intensity = 1f;
        } else {
            intensity = 1f - smoothstep((p - 0.38f) / 0.62f);
        }
        intensity = clamp(intensity, 0f, 1f);

        // Draw order sets layering: wide auras first, thin core lines over them, flames on top.
        drawEdgeAura(canvas, w, h, intensity);
        drawEdgeCore(canvas, w, h, intensity, p);

        drawTopFlames(canvas, w, intensity, p);
        drawBottomFlames(canvas, w, h, intensity, p);

        drawLeftFlames(canvas, h, intensity, p);
        drawRightFlames(canvas, w, h, intensity, p);
    }

    private void drawEdgeAura(Canvas canvas, int w, int h, float a) {
        paint.setStyle(Paint.Style.FILL);

        // Each side's aura is 82dp deep. The bands overlap at the corners, so alpha stacks there.
        int auraH = dp(82);

        paint.setShader(new LinearGradient(
                0, 0, 0, auraH,
                new int[]{
                        color(105, 120, 235, 255, a),
                        color(70, 0, 170, 255, a),
                        color(28, 0, 90, 255, a),
                        Color.TRANSPARENT
                },
                new float[]{0f, 0.32f, 0.68f, 1f},
                Shader.TileMode.CLAMP
        ));
        canvas.drawRect(0, 0, w, auraH, paint);

        paint.setShader(new LinearGradient(
                0, h, 0, h - auraH,
                new int[]{
                        color(82, 0, 165, 255, a),
                        color(50, 0, 120, 255, a),
                        color(20, 0, 70, 255, a),
                        Color.TRANSPARENT
                },
                new float[]{0f, 0.38f, 0.72f, 1f},
                Shader.TileMode.CLAMP
        ));
        canvas.drawRect(0, h - auraH, w, h, paint);

        paint.setShader(new LinearGradient(
                0, 0, auraH, 0,
                new int[]{
                        color(92, 0, 180, 255, a),
                        color(58, 0, 150, 255, a),
                        color(24, 0, 80, 255, a),
                        Color.TRANSPARENT
                },
                new float[]{0f, 0.38f, 0.72f, 1f},
                Shader.TileMode.CLAMP
        ));
        canvas.drawRect(0, 0, auraH, h, paint);

        paint.setShader(new LinearGradient(
                w, 0, w - auraH, 0,
                new int[]{
                        color(92, 0, 180, 255, a),
                        color(58, 0, 150, 255, a),
                        color(24, 0, 80, 255, a),
                        Color.TRANSPARENT
                },
                new float[]{0f, 0.38f, 0.72f, 1f},
                Shader.TileMode.CLAMP
        ));
        canvas.drawRect(w - auraH, 0, w, h, paint);

        paint.setShader(null);
    }

    private void drawEdgeCore(Canvas canvas, int w, int h, float a, float p) {
        paint.setStyle(Paint.Style.FILL);

        // This swings between 0.5 and 1.0 and completes three cycles over the run. It scales only
        // the alpha of the top core's centre stop.
        float flow = 0.75f + (float) Math.sin(p * Math.PI * 6.0) * 0.25f;

        paint.setShader(new LinearGradient(
                0, 0, w, 0,
                new int[]{
                        color(60, 0, 110, 255, a),
                        color(130, 0, 190, 255, a),
                        color((int)(220 * flow), 210, 255, 255, a),
                        color(130, 0, 190, 255, a),
                        color(60, 0, 110, 255, a)
                },
                new float[]{0f, 0.22f, 0.5f, 0.78f, 1f},
                Shader.TileMode.CLAMP
        ));
        canvas.drawRect(0, 0, w, dp(4), paint);

        paint.setShader(new LinearGradient(
                0, h, w, h,
                new int[]{
                        color(50, 0, 100, 255, a),
                        color(115, 0, 170, 255, a),
                        color(160, 120, 235, 255, a),
                        color(115, 0, 170, 255, a),
                        color(50, 0, 100, 255, a)
                },
                new float[]{0f, 0.22f, 0.5f, 0.78f, 1f},
                Shader.TileMode.CLAMP
        ));
        canvas.drawRect(0, h - dp(4), w, h, paint);

        paint.setShader(new LinearGradient(
                0, 0, 0, h,
                new int[]{
                        color(150, 140, 240, 255, a),
                        color(105, 0, 180, 255, a),
                        color(70, 0, 140, 255, a),
                        color(105, 0, 180, 255, a),
                        color(150, 140, 240, 255, a)
                },
                new float[]{0f, 0.25f, 0.5f, 0.75f, 1f},
                Shader.TileMode.CLAMP
        ));
        canvas.drawRect(0, 0, dp(4), h, paint);

        paint.setShader(new LinearGradient(
                0, 0, 0, h,
                new int[]{
                        color(150, 140, 240, 255, a),
                        color(105, 0, 180, 255, a),
                        color(70, 0, 140, 255, a),
                        color(105, 0, 180, 255, a),
                        color(150, 140, 240, 255, a)
                },
                new float[]{0f, 0.25f, 0.5f, 0.75f, 1f},
                Shader.TileMode.CLAMP
        ));
        canvas.drawRect(w - dp(4), 0, w, h, paint);

        paint.setShader(null);
    }

    private void drawTopFlames(Canvas canvas, int w, float a, float p) {
        int count = 18;
        for (int i = 0; i < count; i++) {
            // Centres sit at half-step offsets. For w = 1080 and 18 flames the step is 60, so the
            // first centre is at 30.
            float center = w * ((i + 0.5f) / count);
            // The sin helper takes turns, not radians. Here the flame pulses twice over the run,
            // and i shifts each flame's phase.
            float pulse = sin(p * 2.0f + i * 0.17f);

            // The half-width ranges from 8 to 18dp and the height from 8 to 42dp.
            float size = dp(13f + sin(p * 1.6f + i * 0.31f) * 5f);
            float height = dp(25f + pulse * 17f);

            drawFlameFromTop(canvas, center, 0, size, height, a, p, i);
        }
    }

    private void drawBottomFlames(Canvas canvas, int w, int h, float a, float p) {
        int count = 16;
        for (int i = 0; i < count; i++) {
            float center = w * ((i + 0.5f) / count);
            float pulse = sin(p * 1.9f + i * 0.21f);

            float size = dp(11f + sin(p * 1.4f + i * 0.35f) * 4f);
            float height = dp(20f + pulse * 13f);

            // Bottom flames are drawn at 82% of the edge intensity.
            drawFlameFromBottom(canvas, center, h, size, height, a * 0.82f, p, i);
        }
    }

    private void drawLeftFlames(Canvas canvas, int h, float a, float p) {
        int count = 22;
        for (int i = 0; i < count; i++) {
            float center = h * ((i + 0.5f) / count);
            float pulse = sin(p * 2.0f + i * 0.19f);

            float size = dp(12f + sin(p * 1.5f + i * 0.29f) * 4f);
            float length = dp(23f + pulse * 15f);

            drawFlameFromLeft(canvas, 0, center, size, length, a, p, i);
        }
    }

    private void drawRightFlames(Canvas canvas, int w, int h, float a, float p) {
        int count = 22;
        for (int i = 0; i < count; i++) {
            float center = h * ((i + 0.5f) / count);
            float pulse = sin(p * 2.0f + i * 0.22f);

            float size = dp(12f + sin(p * 1.5f + i * 0.33f) * 4f);
            float length = dp(23f + pulse * 15f);

            drawFlameFromRight(canvas, w, center, size, length, a, p, i);
        }
    }

    /**
     * There are two layers: the outer flame, then a narrower, shorter, brighter inner one painted
     * over it. Wind moves the tip up to 5dp sideways, and the inner tip leans 1.2 times as far.
     */
    private void drawFlameFromTop(Canvas canvas, float x, float y, float width, float height, float a, float p, int i) {
        float wind = sin(p * 2.6f + i * 0.41f) * dp(5f);

        drawVerticalFlame(
                canvas,
                x - width, y,
                x + width, y,
                x + wind, y + height,
                true,
                a,
                0
        );

        drawVerticalFlame(
                canvas,
                x - width * 0.42f, y,
                x + width * 0.42f, y,
                x + wind + wind * 0.2f, y + height * 0.58f,
                false,
                a * 0.82f,
                0
        );
    }

    private void drawFlameFromBottom(Canvas canvas, float x, float y, float width, float height, float a, float p, int i) {
        float wind = sin(p * 2.4f + i * 0.37f) * dp(4f);

        drawVerticalFlame(
                canvas,
                x - width, y,
                x + width, y,
                x + wind, y - height,
                true,
                a,
                1
        );

        drawVerticalFlame(
                canvas,
                x - width * 0.40f, y,
                x + width * 0.40f, y,
                x + wind + wind * 0.2f, y - height * 0.56f,
                false,
                a * 0.78f,
                1
        );
    }

    private void drawFlameFromLeft(Canvas canvas, float x, float y, float width, float length, float a, float p, int i) {
        float wind = sin(p * 2.5f + i * 0.39f) * dp(4f);

        // Direction codes: 0 is top, 1 is bottom, 2 is left, 3 is right. Only 3 flips the
        // horizontal offsets.
        drawHorizontalFlame(
                canvas,
                x, y - width,
                x, y + width,
                x + length, y + wind,
                true,
                a,
                2
        );

        drawHorizontalFlame(
                canvas,
                x, y - width * 0.42f,
                x, y + width * 0.42f,
                x + length * 0.58f, y + wind + wind * 0.18f,
                false,
                a * 0.82f,
                2
        );
    }

    private void drawFlameFromRight(Canvas canvas, float x, float y, float width, float length, float a, float p, int i) {
        float wind = sin(p * 2.5f + i * 0.43f) * dp(4f);

        drawHorizontalFlame(
                canvas,
                x, y - width,
                x, y + width,
                x - length, y + wind,
                true,
                a,
                3
        );

        drawHorizontalFlame(
                canvas,
                x, y - width * 0.42f,
                x, y + width * 0.42f,
                x - length * 0.58f, y + wind + wind * 0.18f,
                false,
                a * 0.82f,
                3
        );
    }

    /**
     * The shape is two cubic curves, base corner to tip and tip back to the other corner, closed
     * along the base. Length is taken as an absolute value, and signed() restores the side,
     * flipping only for direction 1. A larger belly pulls the sides outward for a rounder outer
     * flame.
     */
    private void drawVerticalFlame(
            Canvas canvas,
            float x1, float y1,
            float x2, float y2,
            float tipX, float tipY,
            boolean outer,
            float a,
            int direction
    ) {
        Path path = new Path();

        float centerX = (x1 + x2) / 2f;
        float length = Math.abs(tipY - y1);
        float width = Math.abs(x2 - x1);

        float belly = outer ? 0.44f : 0.26f;

        path.moveTo(x1, y1);
        path.cubicTo(
                x1 + width * 0.06f, y1 + signed(length * 0.20f, direction),
                centerX - width * belly, y1 + signed(length * 0.62f, direction),
                tipX, tipY
        );
        path.cubicTo(
                centerX + width * belly, y1 + signed(length * 0.62f, direction),
                x2 - width * 0.06f, y1 + signed(length * 0.20f, direction),
                x2, y2
        );
        path.close();

        drawFlameShape(canvas, path, centerX, y1, tipX, tipY, outer, a);
    }

    private void drawHorizontalFlame(
            Canvas canvas,
            float x1, float y1,
            float x2, float y2,
            float tipX, float tipY,
            boolean outer,
            float a,
            int direction
    ) {
        Path path = new Path();

        float centerY = (y1 + y2) / 2f;
        float length = Math.abs(tipX - x1);
        float width = Math.abs(y2 - y1);

        float belly = outer ? 0.44f : 0.26f;

        path.moveTo(x1, y1);
        path.cubicTo(
                x1 + sideSigned(length * 0.20f, direction), y1 + width * 0.04f,
                x1 + sideSigned(length * 0.62f, direction), centerY - width * belly,
                tipX, tipY
        );
        path.cubicTo(
                x1 + sideSigned(length * 0.62f, direction), centerY + width * belly,
                x1 + sideSigned(length * 0.20f, direction), y2 - width * 0.04f,
                x2, y2
        );
        path.close();

        drawFlameShape(canvas, path, x1, centerY, tipX, tipY, outer, a);
    }

    private void drawFlameShape(
            Canvas canvas,
            Path path,
            float baseX,
            float baseY,
            float tipX,
            float tipY,
            boolean outer,
            float a
    ) {
        paint.setStyle(Paint.Style.FILL);

        // The gradient runs from the base centre to the tip and ends transparent, so each tongue
        // fades out toward its point.
        paint.setShader(new LinearGradient(
                baseX, baseY,
                tipX, tipY,
                outer
                        ? new int[]{
                        color(195, 190, 255, 255, a),
                        color(165, 65, 220, 255, a),
                        color(92, 0, 130, 255, a),
                        color(25, 0, 45, 255, a),
                        Color.TRANSPARENT
                }
                        : new int[]{
                        color(225, 235, 255, 255, a),
                        color(180, 120, 245, 255, a),
                        color(90, 40, 230, 255, a),
                        Color.TRANSPARENT
                },
                outer
                        ? new float[]{0f, 0.24f, 0.55f, 0.82f, 1f}
                        : new float[]{0f, 0.34f, 0.72f, 1f},
                Shader.TileMode.CLAMP
        ));

        canvas.drawPath(path, paint);
        paint.setShader(null);
    }

    public void playTapGlow() {
        // The old animator's end callback runs during this cancel, before the visibility and
        // progress below are set. Reversing that order would leave a fresh glow hidden.
        if (animator != null) {
            animator.cancel();
        }

        setVisibility(VISIBLE);
        // Restarts from zero intensity so a replay never starts from a mid-glow frame.
        progress = 0f;
        invalidate();

        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(2200L);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(animation -> {
            progress = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // This also runs when the animation is cancelled, not only when it completes.
                setVisibility(GONE);
                progress = 1f;
            }
        });
        animator.start();
    }

    // First argument is the base alpha, scaled by the multiplier and clamped to 0..255
    private int color(int baseAlpha, int r, int g, int b, float multiplier) {
        // The fraction is truncated. For example, 195 × 0.5 gives alpha 97.
        int alpha = (int) (baseAlpha * multiplier);
        if (alpha < 0) alpha = 0;
        if (alpha > 255) alpha = 255;
        return Color.argb(alpha, r, g, b);
    }

    private float sin(float value) {
        // Input is in turns: sin(0.25) is 1 and sin(1) is 0.
        return (float) Math.sin(value * Math.PI * 2.0);
    }

    private float easeOut(float value) {
        float x = 1f - clamp(value, 0f, 1f);
        // Quadratic ease-out: 0.5 maps to 0.75. It is fast at the start and flat at 1.
        return 1f - x * x;
    }

    private float smoothstep(float value) {
        float x = clamp(value, 0f, 1f);
        // Clamped to 0..1. The slope is zero at both ends, and 0.5 maps to 0.5.
        return x * x * (3f - 2f * x);
    }

    private float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private float sideSigned(float value, int direction) {
        if (direction == 3) {
            return -value;
        }
        return value;
    }

    private float signed(float value, int direction) {
        if (direction == 1) {
            return -value;
        }
        return value;
    }

    private int dp(float value) {
        float density = getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel. At density 2.75, dp(13) is 35.75 + 0.5, which gives 36.
        return (int) (value * density + 0.5f);
    }
}
