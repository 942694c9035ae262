/*
 * Draws over the camera preview. It shows an optional taken picture stretched across the view, a
 * mask around a centred square, the square's outline, and, for one second after showFocus, a
 * circle at the square's centre. getFramingRect computes the square from the measured size on
 * every call, so onDraw and any other caller get the same square for the same view size.
 */
package com.prilavel.shudu.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.prilavel.shudu.R;

/**
 * Overlay of the camera preview: masks all but the framing square, shows the focus mark for a second after a tap
 * and, once taken, the picture scaled to the whole view.
 */
public class ViewfinderView extends View {

    public Bitmap picture = null;
    public boolean focusShown = false;
    public Paint paint = new Paint();
    public final int maskColor = getResources().getColor(R.color.viewfinder_mask, null);
    public final int frameColor = getResources().getColor(R.color.colorAccent, null);

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The centred square of 9/10 of the view's shorter side (and of the screen's width, which the view may pass),
     * in view coordinates; right and bottom are exclusive.
     */
    public Rect getFramingRect() {
        int width = getMeasuredWidth(), height = getMeasuredHeight();
        // Example: a 1080x1600 view on a 1080-pixel-wide screen gives side = 1080*9/10 = 972, left
        // = (1080-972)/2 = 54 and top = (1600-972)/2 = 314.
        int side = Math.min(Math.min(width, height), getResources().getDisplayMetrics().widthPixels) * 9 / 10;
        int left = (width - side) / 2, top = (height - side) / 2;
        return new Rect(left, top, left + side, top + side);
    }

    public void setPicture(Bitmap bitmap) {
        picture = bitmap;
        invalidate();
    }

    public void showFocus() {
        focusShown = true;
        invalidate();
        // Each call posts its own reset to run 1000 ms later. The earliest pending reset clears
        // the mark, even if another call came in between.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                focusShown = false;
                invalidate();
            }
        }, 1000);
    }

    @Override
    public void onDraw(Canvas canvas) {
        int width = getWidth(), height = getHeight();
        Rect frame = getFramingRect();
        if (picture != null) {
            // A null source rect takes the whole bitmap, scaled to fill the view without keeping
            // its aspect ratio.
            canvas.drawBitmap(picture, null, new Rect(0, 0, width, height), null);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(maskColor);
        // Four rectangles cover everything outside the frame: a full-width band above, strips to
        // the left and right, and a full-width band below, so no pixel is masked twice.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
        canvas.drawRect(0, frame.bottom, width, height, paint);

        paint.setStyle(Paint.Style.STROKE);
        // Two density-independent pixels, e.g. 6 pixels at density 3.
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        paint.setColor(frameColor);
        canvas.drawRect(frame, paint);
        if (focusShown) {
            // The radius is an eighth of the frame's width, e.g. 121.5 pixels for a 972-pixel
            // frame.
            canvas.drawCircle(frame.centerX(), frame.centerY(), frame.width() / 8f, paint);
        }
    }
}
