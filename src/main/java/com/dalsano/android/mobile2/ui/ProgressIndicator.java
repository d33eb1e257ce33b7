/*
 * Draws a horizontal bar that fills part of the view's width from the left edge. It uses one paint
 * when progress is above 0.3 and a second paint at or below it. Colors and the starting progress
 * come from XML attributes in the constructor. Setters change them later and request a redraw,
 * while onSizeChanged records the size that onDraw scales against.
 */
package com.dalsano.android.mobile2.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.dalsano.android.mobile2.R;

/**
 * This view allows displays a progress bar, which is green in color
 * normally, except when the progress is 30% or less, in which case
 * it turns red to signal a possible warning.
 */
public class ProgressIndicator extends View {
  private int barColor;
  private int barDangerColor;

  private float progress;

  private Paint barPaint;
  private Paint dangerPaint;

  private Rect bounds;

  private int width;
  private int height;

  public ProgressIndicator(Context context, AttributeSet attrs) {
    super(context, attrs);

    TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ProgressIndicator, 0, 0);
    applyAttributes(array);
  }

  private void applyAttributes(TypedArray array) {
    try {
      // An attribute value outside 0 to 1 is ignored rather than clamped, so progress keeps its
      // default of 0; setProgress clamps instead.
      float progress = array.getFloat(R.styleable.ProgressIndicator_progress, 0);
      if (progress >= 0 && progress <= 1) {
        this.progress = progress;
      }

      barColor = array.getColor(R.styleable.ProgressIndicator_barColor, 0xff00ff00);
      barDangerColor = array.getColor(R.styleable.ProgressIndicator_barDangerColor, 0xffff0000);
    } finally {
      // we must call recycle() on the created TypedArray in order to free its resources
      array.recycle();
    }

    this.barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    this.barPaint.setColor(barColor);

    this.dangerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    this.dangerPaint.setColor(barDangerColor);

    // Reused by every onDraw call; left and top stay 0, and only right and bottom are updated on
    // each draw.
    this.bounds = new Rect(0, 0, 0, 0);
  }

  public int getBarColor() {
    return barColor;
  }

  public int getBarDangerColor() {
    return barDangerColor;
  }

  public float getProgress() {
    return progress;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    float p = this.progress;
    // The comparison is strict, so progress of exactly 0.3 already uses the danger paint.
    Paint paint = p > 0.3f ? barPaint : dangerPaint;

    // Example: a width of 200 and progress 0.25 give right = 50, drawn with the danger paint.
    bounds.right = (int) (width * p);
    bounds.bottom = height;

    canvas.drawRect(bounds, paint);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);

    this.width = w;
    this.height = h;

    invalidate();
  }

  public void setBarColor(int barColor) {
    this.barColor = barColor;

    this.barPaint.setColor(barColor);

    invalidate();
  }

  public void setBarDangerColor(int barDangerColor) {
    this.barDangerColor = barDangerColor;

    this.dangerPaint.setColor(barDangerColor);

    invalidate();
  }

  public void setProgress(float progress) {
    // Clamps into 0..1 before the redraw, so 1.5 becomes 1 and -0.2 becomes 0.
    if (progress > 1) {
      progress = 1;
    } else if (progress < 0) {
      progress = 0;
    }

    this.progress = progress;

    invalidate();
  }
}
