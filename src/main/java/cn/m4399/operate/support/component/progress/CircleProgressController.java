/*
 * Turns an ImageView into a loading spinner. apply installs a custom Drawable that strokes a
 * 270-degree arc inside the view's bounds, then starts an endless, even-speed rotation about the
 * view's centre. The one-argument form takes its colour from the SDK's colour resource and lets
 * the stroke follow the view's size. Each call creates one Paint, which that drawable's draw,
 * setAlpha and setColorFilter all share.
 */
package cn.m4399.operate.support.component.progress;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import cn.m4399.operate.support.Res;

/**
 * Puts a spinning open circle on an image view.
 */
public class CircleProgressController {
    private static final float SWEEP_DEGREES = 270f;
    private static final long TURN_MS = 1000L;

    public static void apply(ImageView view) {
        apply(view, Res.getColor(Res.color("m4399_color_progress")), 0);
    }

    /**
     * @param strokeWidth the circle's line width in pixels; 0 takes a tenth of the view's size
     */
    public static void apply(ImageView view, int color, final int strokeWidth) {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        view.setImageDrawable(new Drawable() {
            @Override
            public void draw(Canvas canvas) {
                RectF bounds = new RectF(getBounds());
                // A zero or negative width falls back to a tenth of the bounds' width, with a
                // floor of one pixel; a 48-pixel-wide view gets a stroke of 4.8.
                float width = strokeWidth > 0 ? strokeWidth : Math.max(1f, bounds.width() / 10f);
                paint.setStrokeWidth(width);
                // A stroke is centred on its path, so insetting by half the width keeps the whole
                // stroke inside the bounds; without it the outer half would be clipped.
                bounds.inset(width / 2f, width / 2f);
                canvas.drawArc(bounds, 0f, SWEEP_DEGREES, false, paint);
            }

            @Override
            public void setAlpha(int alpha) {
                paint.setAlpha(alpha);
            }

            @Override
            public void setColorFilter(ColorFilter colorFilter) {
                paint.setColorFilter(colorFilter);
            }

            @Override
            public int getOpacity() {
                return PixelFormat.TRANSLUCENT;
            }
        });
        // A new animation replaces the view's earlier one.
        RotateAnimation spin = new RotateAnimation(0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        spin.setDuration(TURN_MS);
        spin.setRepeatCount(Animation.INFINITE);
        spin.setInterpolator(new LinearInterpolator());
        view.startAnimation(spin);
    }
}
