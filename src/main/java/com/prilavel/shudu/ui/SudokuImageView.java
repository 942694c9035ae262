/*
 * Shows a picture scaled to the view's width and lets the user drag a four-cornered selection
 * frame over it, with a magnified inset of the corner being dragged. setBitmap stores the image
 * and flags a reload, and the next onDraw calls layoutForWidth. That call computes the scaled
 * height, restores the corners from shared preferences or centres a default square, and builds the
 * scaled bitmap plus an OpenCV Mat copy that feeds the magnifier. On ACTION_DOWN, onTouchEvent
 * snapshots the corners into dragOrigin and picks a drag target; each ACTION_MOVE rebuilds
 * positions from that snapshot and passes them to updateCorners, which accepts or rejects the x
 * and y axes separately. saveAndRelease writes the corners back to preferences and releases the
 * scaled bitmap and Mat.
 */
package com.prilavel.shudu.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.util.BitmapScaler;

import com.prilavel.shudu.R;

import org.opencv.core.CvType;
import org.opencv.core.Size;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class SudokuImageView extends View {

    /**
     * Static, so every instance shares the density set by the last constructor; it turns the dp
     * sizes below into pixels.
     */
    public static float density;
    /**
     * The default square's side is this fraction of the shorter side of the scaled image.
     */
    public double scaleRatio = 0.95;
    /**
     * The sizes from here to touchTolerance, and bottomMargin, are in dp until the constructor
     * multiplies them by density.
     */
    public float cornerThickness = 3;
    public float cornerLength = 12;
    public float crosshairSize = 6;
    public float lineWidth = 2;
    /**
     * Half-width, in pixels after scaling, of the square hit zone around a corner and of the band
     * along an edge.
     */
    public float touchTolerance = 50;

    public Bitmap sourceBitmap = null;
    public Bitmap scaledBitmap;
    public Mat scaledMat;
    public boolean needsReload = true;

    /**
     * Index 0 is top-left, 1 top-right, 2 bottom-left and 3 bottom-right. Coordinates are pixels
     * of the scaled bitmap, which is drawn at the view origin, so they are also view coordinates.
     */
    public Point[] corners;
    /**
     * Corner positions captured on ACTION_DOWN. Every move is applied to this snapshot rather than
     * to the live corners, so a rejected move leaves nothing to accumulate.
     */
    public Point[] dragOrigin;
    public float downX = 0, downY = 0;

    /**
     * Corner shown in the magnifier; only corner hits on ACTION_DOWN change it.
     */
    public int selectedIndex = 0;
    public int viewWidth = 0;
    public int scaledHeight = 0;

    public boolean selectionVisible = false;
    public float bottomMargin = 60;
    public boolean dragging = false;
    // 2: dragging a corner also moves the adjacent edges to keep the frame rectangular
    public int linkMode = 2;

    /**
     * Drag target codes, compared by value against dragTarget.
     */
    public int DRAG_NONE = 0;
    public int DRAG_MOVE = 1;
    public int DRAG_LEFT = 2;
    public int DRAG_RIGHT = 3;
    public int DRAG_TOP = 4;
    public int DRAG_BOTTOM = 5;
    public int DRAG_TOPLEFT = 6;
    public int DRAG_TOPRIGHT = 7;
    public int DRAG_BOTTOMLEFT = 8;
    public int DRAG_BOTTOMRIGHT = 9;
    public int dragTarget = DRAG_NONE;

    public boolean editable = true;

    /**
     * Field initialisers run after the View superclass constructor, so getResources is already
     * usable here.
     */
    public final int maskColor = getResources().getColor(R.color.viewfinder_mask, null);

    public Paint paint = new Paint();
    public SharedPreferences prefs;

    public SudokuImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;

        cornerThickness *= density;
        cornerLength *= density;
        crosshairSize *= density;
        lineWidth *= density;
        touchTolerance *= density;
        bottomMargin *= density;

        // The same preference file is read by layoutForWidth and written by saveAndRelease.
        prefs = context.getSharedPreferences("image_rect_settings", Context.MODE_PRIVATE);
    }

    /**
     * Requires sourceBitmap to be set. Example: a 1000x750 source at width 1080 gives scaledHeight
     * 750*1080/1000 = 810, square (int)(810*0.95) = 769, and x = 155, y = 20, so the corners are
     * (155,20), (923,20), (155,788) and (923,788).
     */
    public final void layoutForWidth(int width) {
        dragging = false;
        selectedIndex = 0;
        viewWidth = width;
        // The multiplication happens before the division, so the integer result keeps precision.
        scaledHeight = sourceBitmap.getHeight() * viewWidth / sourceBitmap.getWidth();

        // The square is based on the shorter of width and scaled height, so it fits in both
        // directions.
        int square = (int) (viewWidth * scaleRatio);
        if (scaledHeight < viewWidth) {
            square = (int) (scaledHeight * scaleRatio);
        }
        int x = (viewWidth - square) / 2;
        int y = (scaledHeight - square) / 2;

        String ltstr = prefs.getString("image.rect.lefttop", "");
        String rtstr = prefs.getString("image.rect.righttop", "");
        String lbstr = prefs.getString("image.rect.leftbottom", "");
        String rbstr = prefs.getString("image.rect.rightbottom", "");
        corners = new Point[4];
        // Only the lefttop key decides whether saved corners exist; the other three keys are then
        // assumed present as "x,y". Saved corners, which may come from a picture of another shape,
        // are used only when all four lie on this scaled image; otherwise the default square is.
        boolean useSaved = !ltstr.equals("");
        if (useSaved) {
            String[] lt = ltstr.split(",");
            String[] rt = rtstr.split(",");
            String[] lb = lbstr.split(",");
            String[] rb = rbstr.split(",");
            corners[0] = new Point(Integer.parseInt(lt[0]),Integer.parseInt(lt[1]));
            corners[1] = new Point(Integer.parseInt(rt[0]),Integer.parseInt(rt[1]));
            corners[2] = new Point(Integer.parseInt(lb[0]),Integer.parseInt(lb[1]));
            corners[3] = new Point(Integer.parseInt(rb[0]),Integer.parseInt(rb[1]));
            for (Point p : corners) {
                // Coordinates must be inside [0, width-1] and [0, scaledHeight-1], the same range
                // updateCorners enforces.
                if (p.x < 0 || p.y < 0 || p.x >= viewWidth || p.y >= scaledHeight) useSaved = false;
            }
        }
        if (!useSaved) {
            corners[0] = new Point(x,y);
            corners[1] = new Point(x+square-1,y);
            corners[2] = new Point(x,y+square-1);
            corners[3] = new Point(x+square-1,y+square-1);
        }

        // New Point objects are used here, so writes to corners later do not change the snapshot.
        dragOrigin = new Point[4];
        for (int i =0;i<4;i++)
            dragOrigin[i] = new Point(corners[i].x,corners[i].y);

        scaledBitmap = BitmapScaler.scale(sourceBitmap, viewWidth, scaledHeight);
        // Rows come first in a Mat, so this is scaledHeight by viewWidth with four 8-bit channels,
        // matching the scaled bitmap.
        scaledMat = new Mat(scaledHeight, viewWidth, CvType.CV_8UC4);
        Utils.bitmapToMat(scaledBitmap,scaledMat);
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
        postInvalidate();
    }

    /**
     * Returns the axis-aligned bounding box of the four corners. The 999999 start values only work
     * while coordinates stay below that.
     */
    public Rect getFramingRect() {
        int l = 999999,t = 999999,r = 0,b = 0;
        for (int i = 0; i < 4; i++) {
            if (corners[i].x < l) l = corners[i].x;
            if (corners[i].y < t) t = corners[i].y;
            if (corners[i].x > r) r = corners[i].x;
            if (corners[i].y > b) b = corners[i].y;
        }
        return new Rect(l,t,r,b);
    }

    @Override
    public void onDraw(Canvas canvas) {
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // Layout waits until the first draw after setBitmap, because only then is the canvas width
        // known.
        if (needsReload && sourceBitmap != null) {
            needsReload = false;
            layoutForWidth(width);
        }

        if (scaledBitmap == null) return;

        paint.setAlpha(0xFF);
        canvas.drawBitmap(scaledBitmap, 0, 0, paint);

        if (editable) {
            if (selectionVisible) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(maskColor);
                // The mask uses only corners 0 and 3, treating the frame as a rectangle. It draws
                // four bands: above, left of, right of and below the frame.
                canvas.drawRect(0, 0, width, corners[0].y - 1, paint);
                canvas.drawRect(0, corners[0].y - 1, corners[0].x - 1, corners[3].y + 1, paint);
                canvas.drawRect(corners[3].x + 1, corners[0].y - 1, width, corners[3].y + 1, paint);
                canvas.drawRect(0, corners[3].y + 1, width, height, paint);
            }
        } else {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(maskColor);
            // When not editable, the whole view is dimmed.
            canvas.drawRect(0, 0, width, height - 1, paint);
        }

        if (scaledBitmap != null) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.BLACK);
            // A black strip covers the bottom bottomMargin pixels when the image leaves that much
            // space or less below it.
            float spaceBelow = height - scaledHeight;
            if (spaceBelow <= bottomMargin)
                canvas.drawRect(0, height - bottomMargin, width, height, paint);

            // magnified (x6) view around the corner being dragged
            if (selectionVisible && dragging && editable && scaledMat != null) {
                // The magnifier source is a 2*cornerLength square centred on the selected corner.
                // For example, cornerLength 36 px at density 3 gives a 72x72 window enlarged to
                // 432x432.
                int l = (int) (corners[selectedIndex].x - cornerLength);
                int t = (int) (corners[selectedIndex].y - cornerLength);
                int r = (int) (corners[selectedIndex].x + cornerLength);
                int b = (int) (corners[selectedIndex].y + cornerLength);

                // Each clamp shifts the window instead of shrinking it, so its size stays fixed
                // near the image edges.
                if (l<0) {
                    l = 0;
                    r = (int)(0 + cornerLength*2);
                }
                if (r>viewWidth-1) {
                    l = (int)(viewWidth-1 - cornerLength*2);
                    r = viewWidth-1;
                }
                if (t<0) {
                    t = 0;
                    b = (int)(0 + cornerLength*2);
                }
                if (b>scaledHeight-1) {
                    t = (int)(scaledHeight-1 - cornerLength*2);
                    b = scaledHeight-1;
                }

                // Row and column ends are exclusive, so the window is b-t rows by r-l columns.
                Mat rect = scaledMat.submat(t, b, l, r); // note, start row then end row
                Mat bigrect = new Mat((b-t)*6, (r-l)*6, CvType.CV_8UC4);
                Size msize = bigrect.size();
                Imgproc.resize(rect, bigrect, msize);

                Bitmap rectBitmap = Bitmap.createBitmap(bigrect.cols(), bigrect.rows(), Bitmap.Config.ARGB_8888);
                Utils.matToBitmap(bigrect,rectBitmap);
                // Mats hold native memory, and this path runs on every frame while dragging, so
                // they are released at once.
                rect.release();
                bigrect.release();

                // The inset sits at the left edge just below the image, but starts no lower than
                // height - 2*bottomMargin.
                float y = scaledHeight;
                float ym = height - bottomMargin*2;
                if (y > ym) y = ym;
                canvas.drawBitmap(rectBitmap, 0, y, paint);
                rectBitmap.recycle();

                paint.setStyle(Paint.Style.FILL);
                paint.setStrokeWidth(density *2);
                paint.setColor(Color.GREEN);

                // The corner's offset inside the window is scaled by the same factor of 6.
                // Example: a corner at x = 10 with cornerLength 36 clamps l to 0, so the crosshair
                // sits at x = 60.
                float new_x =((corners[selectedIndex].x-l)*6);
                float new_y = y+((corners[selectedIndex].y-t)*6);
                canvas.drawLine(new_x -crosshairSize, new_y, new_x +crosshairSize, new_y, paint);
                canvas.drawLine(new_x, new_y -crosshairSize, new_x, new_y +crosshairSize, paint);
            }
        }

        if (selectionVisible && editable) {
            paint.setColor(getContext().getResources().getColor(R.color.colorAccent, null));
            paint.setAlpha(255);
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(1);
            // Each corner gets two bars forming an L: the arms run cornerLength into the frame,
            // and the thickness lies outside the corner point.
            canvas.drawRect(corners[0].x - cornerThickness, corners[0].y - cornerThickness, corners[0].x + cornerLength, corners[0].y, paint);
            canvas.drawRect(corners[0].x - cornerThickness, corners[0].y - cornerThickness, corners[0].x, corners[0].y + cornerLength, paint);
            canvas.drawRect(corners[1].x - cornerLength, corners[1].y - cornerThickness, corners[1].x + cornerThickness, corners[1].y, paint);
            canvas.drawRect(corners[1].x, corners[1].y - cornerThickness, corners[1].x + cornerThickness, corners[1].y + cornerLength, paint);
            canvas.drawRect(corners[2].x - cornerThickness, corners[2].y, corners[2].x + cornerLength, corners[2].y + cornerThickness, paint);
            canvas.drawRect(corners[2].x - cornerThickness, corners[2].y - cornerLength, corners[2].x, corners[2].y + cornerThickness, paint);
            canvas.drawRect(corners[3].x - cornerLength, corners[3].y, corners[3].x + cornerThickness, corners[3].y + cornerThickness, paint);
            canvas.drawRect(corners[3].x, corners[3].y - cornerLength, corners[3].x + cornerThickness, corners[3].y + cornerThickness, paint);

            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(lineWidth);
            // setAlpha comes after the accent colour is set, so the frame edges are drawn at alpha
            // 48.
            paint.setAlpha(48);
            canvas.drawLine(corners[0].x, corners[0].y, corners[1].x, corners[1].y, paint);
            canvas.drawLine(corners[0].x, corners[0].y, corners[2].x, corners[2].y, paint);
            canvas.drawLine(corners[1].x, corners[1].y, corners[3].x, corners[3].y, paint);
            canvas.drawLine(corners[2].x, corners[2].y, corners[3].x, corners[3].y, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes touches while not editable, or before an image is laid out with its corners, so
        // they do not reach views behind.
        if (!editable || corners == null) return true;

        int x, y, x1, y1, x2, y2;
        // getAction is not masked, so secondary-pointer actions match no case and are simply
        // consumed.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                for (int i = 0; i < 4; i++) {
                    dragOrigin[i].x = corners[i].x;
                    dragOrigin[i].y = corners[i].y;
                }

                x = corners[0].x;
                y = corners[0].y;
                x1 = corners[3].x;
                y1 = corners[3].y;

                x2 =  corners[0].x;
                y2 =  corners[0].y;

                // Corners are tested in the order 0 to 3, and the first hit wins when the zones
                // overlap on a small frame.
                if (Math.abs(downX - x2) <= touchTolerance && Math.abs(downY - y2) <= touchTolerance) {
                    selectedIndex = 0;
                    dragTarget = DRAG_TOPLEFT;
                } else {
                    x2 =  corners[1].x;
                    y2 =  corners[1].y;
                    if (Math.abs(downX - x2) <= touchTolerance && Math.abs(downY - y2) <= touchTolerance) {
                        selectedIndex = 1;
                        dragTarget = DRAG_TOPRIGHT;
                    } else {
                        x2 =  corners[2].x;
                        y2 =  corners[2].y;
                        if (Math.abs(downX - x2) <= touchTolerance && Math.abs(downY - y2) <= touchTolerance) {
                            selectedIndex = 2;
                            dragTarget = DRAG_BOTTOMLEFT;
                        } else {
                            x2 =  corners[3].x;
                            y2 =  corners[3].y;
                            if (Math.abs(downX - x2) <= touchTolerance && Math.abs(downY - y2) <= touchTolerance) {
                                selectedIndex = 3;
                                dragTarget = DRAG_BOTTOMRIGHT;
                            } else if (Math.abs(downX - x) <= touchTolerance && downY > y + touchTolerance && downY < y1 - touchTolerance) {
                                dragTarget = DRAG_LEFT;
                            } else if (Math.abs(downX - x1) <= touchTolerance && downY > y + touchTolerance && downY < y1 - touchTolerance) {
                                dragTarget = DRAG_RIGHT;
                            } else if (Math.abs(downY - y) <= touchTolerance && downX > x + touchTolerance && downX< x1 - touchTolerance) {
                                dragTarget = DRAG_TOP;
                            } else if (Math.abs(downY - y1) <= touchTolerance && downX > x + touchTolerance && downX< x1 - touchTolerance) {
                                dragTarget = DRAG_BOTTOM;
                            } else if (downX > x+touchTolerance && downX < x1 - touchTolerance && downY > y+touchTolerance && downY < y1 - touchTolerance) {
                                dragTarget = DRAG_MOVE;
                            } else {
                                dragTarget = DRAG_NONE;
                            }
                        }
                    }
                }

                // Only corner drags turn on the magnifier; edge and whole-frame moves do not.
                if (dragTarget == DRAG_TOPLEFT || dragTarget == DRAG_BOTTOMLEFT || dragTarget == DRAG_TOPRIGHT || dragTarget == DRAG_BOTTOMRIGHT) {
                    dragging = true;
                    postInvalidate();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // The displacement is measured from the down point and applied to dragOrigin, so
                // each move is absolute for the gesture.
                int vx = (int) (event.getX() - downX);
                int vy = (int) (event.getY() - downY);
                Point[] newPosition = new Point[4];

                for (int i = 0; i < 4; i++)
                    newPosition[i] = new Point(dragOrigin[i].x,dragOrigin[i].y);

                // With linkMode 2, moving top-left by (vx,vy) also sets top-right's y and
                // bottom-left's x, so the frame stays a rectangle.
                if (dragTarget == DRAG_TOPLEFT) {
                    newPosition[0].x = dragOrigin[0].x + vx;
                    newPosition[0].y = dragOrigin[0].y + vy;
                    if (linkMode == 2) {
                        newPosition[1].y = dragOrigin[0].y + vy;
                        newPosition[2].x = dragOrigin[0].x + vx;
                    }
                } else if (dragTarget == DRAG_TOPRIGHT) {
                    newPosition[1].x = dragOrigin[1].x + vx;
                    newPosition[1].y = dragOrigin[1].y + vy;
                    if (linkMode == 2) {
                        newPosition[0].y = dragOrigin[1].y + vy;
                        newPosition[3].x = dragOrigin[1].x + vx;
                    }
                } else if (dragTarget == DRAG_BOTTOMLEFT) {
                    newPosition[2].x = dragOrigin[2].x + vx;
                    newPosition[2].y = dragOrigin[2].y + vy;
                    if (linkMode == 2) {
                        newPosition[0].x = dragOrigin[2].x + vx;
                        newPosition[3].y = dragOrigin[2].y + vy;
                    }
                } else if (dragTarget == DRAG_BOTTOMRIGHT) {
                    newPosition[3].x = dragOrigin[3].x + vx;
                    newPosition[3].y = dragOrigin[3].y + vy;
                    if (linkMode == 2) {
                        newPosition[1].x = dragOrigin[3].x + vx;
                        newPosition[2].y = dragOrigin[3].y + vy;
                    }
                } else if (dragTarget == DRAG_TOP) {
                    newPosition[0].y = dragOrigin[0].y + vy;
                    newPosition[1].y = dragOrigin[1].y + vy;
                } else if (dragTarget == DRAG_LEFT) {
                    newPosition[0].x = dragOrigin[0].x + vx;
                    newPosition[2].x = dragOrigin[2].x + vx;
                } else if (dragTarget == DRAG_RIGHT) {
                    newPosition[1].x = dragOrigin[1].x + vx;
                    newPosition[3].x = dragOrigin[3].x + vx;
                } else if (dragTarget == DRAG_BOTTOM) {
                    newPosition[2].y = dragOrigin[2].y + vy;
                    newPosition[3].y = dragOrigin[3].y + vy;
                } else if (dragTarget == DRAG_MOVE) {
                    for (int i = 0; i < 4; i++) {
                        newPosition[i].x = dragOrigin[i].x + vx;
                        newPosition[i].y = dragOrigin[i].y + vy;
                    }
                } else break;
                updateCorners(newPosition);
                break;
            case MotionEvent.ACTION_UP:
                // Handler() binds to the current thread's Looper, the UI thread for touch events.
                // Clearing dragging 200 ms after release keeps the magnifier visible briefly.
                Handler h = new Handler();
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        dragging = false;
                        postInvalidate();
                    }
                };
                h.postDelayed(r, 200);
                break;
        }
        return true;
    }

    /**
     * The layout is deferred until the next onDraw, and that onDraw replaces the scaled bitmap and
     * Mat.
     */
    public void setBitmap(Bitmap image) {
        needsReload = true;
        sourceBitmap = image;
        postInvalidate();
    }

    public void saveAndRelease() {
        if (sourceBitmap != null) {
            SharedPreferences.Editor ed = prefs.edit();
            // Written in the "x,y" form that layoutForWidth splits and parses.
            ed.putString("image.rect.lefttop", String.valueOf(corners[0].x) + "," + String.valueOf(corners[0].y));
            ed.putString("image.rect.righttop", String.valueOf(corners[1].x) + "," + String.valueOf(corners[1].y));
            ed.putString("image.rect.leftbottom", String.valueOf(corners[2].x) + "," + String.valueOf(corners[2].y));
            ed.putString("image.rect.rightbottom", String.valueOf(corners[3].x) + "," + String.valueOf(corners[3].y));
            ed.apply();
        }

        if (scaledMat != null)
            scaledMat.release();

        if (scaledBitmap != null && !scaledBitmap.isRecycled())
            scaledBitmap.recycle();
    }

    /**
     * Rejects a move per axis: x fails if any corner leaves [0, viewWidth-1] or the frame is
     * narrower than 12*cornerLength, and y fails the same way with scaledHeight. Width is checked
     * only from corner 0 to 1, and height only from 0 to 2. Example: with cornerLength 36 px,
     * corner 1 must stay at least 432 px right of corner 0.
     */
    public boolean updateCorners(Point[] newPosition) {
        if (scaledBitmap == null) return false;

        boolean xAllowed = true;
        boolean yAllowed = true;

        for (int i = 0; i < 4; i++)
            if (newPosition[i].x < 0 || newPosition[i].x > viewWidth - 1)
                xAllowed = false;

        for (int i = 0; i < 4; i++)
            if (newPosition[i].y < 0 || newPosition[i].y > scaledHeight - 1)
                yAllowed = false;

        if (newPosition[0].x + cornerLength * 12 > newPosition[1].x)
            xAllowed = false;
        if (newPosition[0].y + cornerLength * 12 > newPosition[2].y)
            yAllowed = false;

        // Axes are applied separately, so a drag pushing past one limit still slides along the
        // other axis.
        for (int i = 0; i < 4; i++) {
            if (xAllowed)
                corners[i].x = newPosition[i].x;
            if (yAllowed)
                corners[i].y = newPosition[i].y;
        }
        postInvalidate();
        // Returns true whenever a bitmap exists, even if both axes were rejected.
        return true;
    }

    /**
     * Also controls the mask, the corner brackets and the magnifier in onDraw.
     */
    public void setSelectionVisible(boolean visible) {
        selectionVisible = visible;
        postInvalidate();
    }

    public boolean isSelectionVisible() {
        return selectionVisible;
    }
}
