/*
 * Draws a finger-made path over an optional bitmap, which is fitted and centred in the view, and
 * an optional line of text in the bottom-right corner. onTouchEvent appends each gesture to one
 * shared Path, and onDraw paints that path last, so strokes show above the bitmap and the text.
 * The setters and clear() change this shared state and then call invalidate() so the next draw
 * shows the change.
 */
package com.bridenor.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.bridenor.android.util.DateUtils;

import java.util.Date;

/**
 * A signature pad: finger strokes over an optional loaded signature and an optional date
 * watermark. The owner reads the result through the drawing cache.
 */
public class SignatureView extends View {

    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private Bitmap bitmap;
    private String waterMark;
    private boolean signaturePerformed;
    private float lastX, lastY;

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokePaint.setColor(Color.BLACK);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        // The width is 4 density-independent pixels turned into pixels, so at density 2.0 the
        // stroke is 8 px wide.
        strokePaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        markPaint.setColor(Color.LTGRAY);
        markPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null) {
            // Keeps the bitmap's aspect ratio and centres it: an 800x200 bitmap in a 400x200 view
            // gets scale 0.5, a size of 400x100, left 0 and top 50.
            float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
            float w = bitmap.getWidth() * scale, h = bitmap.getHeight() * scale;
            float left = (getWidth() - w) / 2, top = (getHeight() - h) / 2;
            canvas.drawBitmap(bitmap, null, new RectF(left, top, left + w, top + h), null);
        }
        if (waterMark != null) {
            // Right-aligns the text 16 px from the right edge, and the y value is its baseline, 16
            // px above the bottom.
            canvas.drawText(waterMark, getWidth() - markPaint.measureText(waterMark) - 16, getHeight() - 16, markPaint);
        }
        canvas.drawPath(path, strokePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    // Stops scrolling parents from taking the gesture while the finger is drawing.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                path.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                // Curves to the midpoint, using the previous point as control, which smooths
                // jagged touch samples: last (0,0) and now (10,4) give control (0,0) and end
                // (5,2).
                path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                break;
            case MotionEvent.ACTION_UP:
                path.lineTo(x, y);
                signaturePerformed = true;
                break;
            default:
                // Other actions, such as cancel, are not consumed and leave lastX and lastY
                // unchanged.
                return false;
        }
        lastX = x;
        lastY = y;
        invalidate();
        return true;
    }

    /** Removes strokes, the loaded signature and the watermark. */
    public void clear() {
        path.reset();
        bitmap = null;
        waterMark = null;
        signaturePerformed = false;
        // Drops the cached image so that an owner reading the drawing cache does not get the old
        // signature.
        destroyDrawingCache();
        invalidate();
    }

    /** True once the user has drawn a stroke since the last clear(). */
    public boolean isSignaturePerformed() {
        return signaturePerformed;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        invalidate();
    }

    /** Marks the pad with today's date in the display format. */
    public void showDateWaterMark() {
        waterMark = DateUtils.displayDateFormat.format(new Date());
        invalidate();
    }
}
