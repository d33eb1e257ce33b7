// Stand-in for the barcode scanner library's viewfinder view (no registry serves that library):
// draws the framing rectangle's border and, when enabled, a laser line across its middle.
package me.dm7.barcodescanner.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

public class ViewFinderView extends View implements IViewFinder {
    /** The laser's paint; subclasses that override drawLaser draw with it. */
    protected final Paint mLaserPaint = new Paint();
    private final Paint borderPaint = new Paint();
    private boolean squareViewFinder;
    private boolean laserEnabled;
    private Rect framingRect;

    public ViewFinderView(Context context) {
        super(context);
        mLaserPaint.setColor(Color.RED);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    public void setSquareViewFinder(boolean squareViewFinder) {
        this.squareViewFinder = squareViewFinder;
        updateFramingRect();
    }

    public void setLaserEnabled(boolean laserEnabled) {
        this.laserEnabled = laserEnabled;
    }

    public void setBorderStrokeWidth(int width) {
        borderPaint.setStrokeWidth(width);
    }

    @Override
    public Rect getFramingRect() {
        return framingRect;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateFramingRect();
    }

    private void updateFramingRect() {
        int width = getWidth();
        int height = getHeight();
        if (width == 0 || height == 0) {
            framingRect = null;
            return;
        }
        int frameWidth = squareViewFinder ? Math.min(width, height) * 5 / 8 : width * 3 / 4;
        int frameHeight = squareViewFinder ? frameWidth : height * 3 / 8;
        int left = (width - frameWidth) / 2;
        int top = (height - frameHeight) / 2;
        framingRect = new Rect(left, top, left + frameWidth, top + frameHeight);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (framingRect == null) {
            return;
        }
        // Only a plain outline of the framing rectangle is drawn, with no dimmed mask around it
        // and no corner marks, unlike the library's view.
        canvas.drawRect(framingRect, borderPaint);
        if (laserEnabled) {
            drawLaser(canvas);
        }
    }

    /** Draws the laser line. */
    public void drawLaser(Canvas canvas) {
        int middle = framingRect.centerY();
        canvas.drawRect(framingRect.left, middle - 1, framingRect.right, middle + 2, mLaserPaint);
    }
}
