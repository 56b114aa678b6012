/*
 * Draws a horizontal progress bar. The background is a rounded vertical bar at each end with a row
 * of evenly spaced dots between them. Over it goes a progress line ending in large filled circles.
 * Attributes supply the progress fraction, dot count and both colors. init builds the two paints
 * once, and onDraw works out all geometry from the padded width and height on every pass.
 * setProgress only stores the value, which shows on the next draw.
 */
package com.obronex.eco2.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.obronex.eco2.R;

public class ObronexProgressBar extends View {
  /**
   * The dot radius is height / 3 / 2, so a 60 px content height gives 10 px dots.
   */
  public static final float HEIGHT_TO_RADIUS_RATIO = 3f;
  private float progress = 0;
  private int circleCount = 9;

  private int barColor = Color.BLACK;
  private int progressColor = Color.RED;

  private Paint barPaint;
  private Paint progressPaint;

  public ObronexProgressBar(Context context) {
    super(context);
    init(null, 0);
  }

  public ObronexProgressBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(attrs, 0);
  }

  public ObronexProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(attrs, defStyleAttr);
  }

  private void init(AttributeSet attrs, int defStyle) {
    // Load attributes
    final TypedArray a = getContext().obtainStyledAttributes(
        attrs, R.styleable.ObronexProgressBar, defStyle, 0);

    // A base of 1 reads a fraction attribute such as 50% as 0.5.
    progress = a.getFraction(R.styleable.ObronexProgressBar_progress, 1, 1, progress);
    circleCount = a.getInteger(R.styleable.ObronexProgressBar_circleCount, circleCount);

    barColor = a.getColor(R.styleable.ObronexProgressBar_barColor, barColor);

    progressColor = a.getColor(R.styleable.ObronexProgressBar_progressColor, progressColor);

    barPaint = new Paint();
    barPaint.setColor(barColor);
    barPaint.setStrokeCap(Paint.Cap.ROUND);

    progressPaint = new Paint();
    progressPaint.setColor(progressColor);

    a.recycle();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    int paddingLeft = getPaddingLeft();
    int paddingTop = getPaddingTop();
    int paddingRight = getPaddingRight();
    int paddingBottom = getPaddingBottom();

    int width = getWidth() - paddingLeft - paddingRight;
    int height = getHeight() - paddingTop - paddingBottom;

    float radius = height / HEIGHT_TO_RADIUS_RATIO / 2f;
    barPaint.setStrokeWidth(2 * radius);
    // The progress stroke is slightly wider than the bar stroke, so the bar's edges do not show
    // beside it.
    progressPaint.setStrokeWidth(2.1f * radius); //add stroke to avoid gaps

    // Starting half the height in from the padding leaves room for the progress end circles, whose
    // radius is height / 2.
    float lineStartX = paddingLeft + height / 2f;
    // With the round cap, the end bars span from lineStartY to lineEndY and their caps reach out
    // by radius, covering the full content height.
    float lineStartY = paddingTop + radius;
    float lineEndX = paddingLeft + width - height / 2f;
    float lineEndY = paddingTop + height - radius;

    float circleY = lineStartY + ((lineEndY - lineStartY) / 2);
    // circleCount dots split the span into circleCount + 1 equal gaps. For example, a line from
    // 20 to 180 and 9 dots give a gap of 16.
    float circlePadding = (lineEndX - lineStartX) / (circleCount + 1);

    //TODO draw rounded ends with stroke not just circle at the end to have no gaps between bar and progress
    //draw background
    canvas.drawLine(lineStartX, lineStartY, lineStartX, lineEndY, barPaint);
    // Dots run from index 1 to circleCount, so none lands on the end bars at lineStartX or
    // lineEndX.
    for (int i = 1; i <= circleCount; i++) {
      canvas.drawCircle(circlePadding * i + lineStartX, circleY, radius, barPaint);
    }
    canvas.drawLine(lineEndX, lineStartY, lineEndX, lineEndY, barPaint);

    //draw progress
    if (progress < 0) progress = 0;
    // Out-of-range progress is clamped and written back to the field.
    if (progress > 1) progress = 1;

    // For a line from 30 to 170 at progress 0.5, the progress ends at 30 + 0.5 × 140 = 100.
    float progressEndX = lineStartX + progress * (lineEndX - lineStartX);
    // Progress circles use radius height / 2, three times the background dot radius.
    canvas.drawCircle(lineStartX,circleY, height / 2f, progressPaint);
    canvas.drawLine(lineStartX, circleY, progressEndX, circleY, progressPaint);
    canvas.drawCircle(progressEndX,circleY, height / 2f, progressPaint);
  }

  public float getProgress() {
    return progress;
  }

  /**
   * Only stores the value; the bar does not redraw until the next draw pass.
   */
  public void setProgress(float progress) {
    this.progress = progress;
  }

}
