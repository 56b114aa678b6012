/*
 * Draws a 24-hour schedule as a ring of 96 dots, one per 15 minutes, with midnight at the top and
 * time running clockwise, plus arcs over active intervals, clock labels, a midnight tick and a
 * current-time dot. Callers pass a ScheduleCircleState to setNextState; onDraw copies it into
 * state, works out a code for each dot from the current time index and today's intervals, and then
 * paints in layers through the two inner helper classes. Sizes come from the screen width and
 * resources in init, and onSizeChanged must run before drawing because it fills the centre, the
 * sine and cosine tables and the arc boxes. The alpha and at-home stretch setters invalidate the
 * view when their value changes, and clicks count only when the touch lands inside the ring.
 */
package com.obronex.shared.view.mainscreencircle;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.obronex.shared.R;
import com.obronex.shared.model.ActiveInterval;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ScheduleCircleView extends View {

	private static final String TAG = "ScheduleCircleView";

	public static final int DOT_COUNT = 96;
	public static final int MINUTES_PR_DAY = 24 * 60;
	/**
	 * With 96 dots in a 1440-minute day each dot covers 15 minutes, so a minute value maps to a
	 * dot by integer division; for example 12:00 (720) is dot 48.
	 */
	public static final int MINUTES_PR_DOT = MINUTES_PR_DAY / DOT_COUNT;

	/**
	 * Per-mille of the screen width used as the diameter of the dot ring; the next field does the
	 * same for the ring that carries the clock labels.
	 */
	private int circle_width_pr1000;
	private int circle_clock_text_at_pr1000;

	private float circle_passive_line_width;
	private float circle_active_line_width;

	private float circle_active_dot_diam;
	private float circle_midnightline_length;
	private Paint timeTextPaint;
	private Paint circleFutureActiveLinePaint;
	private Paint circleManualModeLinePaint;
	private Paint circlePreviousActiveLinePaint;

	private Paint circlePreviousActivePaint;
	private Paint circleFutureActivePaint;
	private Paint circleFuturePassivePaint;
	private Paint circleCurrentTimeActivePaint;
	private Paint circleCurrentTimePassivePaint;
	private Paint circlePreviousPassivePaint;

	private Paint circleBlackActiveTopLinePaint;

	private int screenWidthPixels;
	private int radiusForDots;

	// Radius for time markers
	private int radiusForTimeStamps;
	/**
	 * Opacity from 0 to 255, applied to arcs, arc end dots and labels. Below 150, active dots are
	 * also drawn as plain dots, and below 128 the current-time dot uses its passive paint.
	 */
	private int activePeriodsAlpha = 255;
	/**
	 * Fraction of the at-home interval covered by the growing arc; 0 turns the extra arc off.
	 */
	private float atHomeModeStretch = 0;

	/**
	 * Set on every touch event and read by performClick.
	 */
	private boolean touchInsideCircle;

	private ActiveInterval atHomeModeInterval;

	private final DrawArcHelper drawArcHelper = new DrawArcHelper();
	private final DrawTimeMarkerHelper drawTimeMarkerHelper = new DrawTimeMarkerHelper();

	private RectF dotsArcBox;
	private RectF timeTextArcBox;

	private float centerX;
	private float centerY;

	// 0 = off
	// 1 = passive, past
	// 2 = passive, future
	// 3 = current time
	// 4 = active
	private final byte[] dotState = new byte[DOT_COUNT];

	/**
	 * Written by setNextState and read only at the start of onDraw. The startup state is UNKNOWN,
	 * so draws before any real state show a ring of past passive dots.
	 */
	private ScheduleCircleState nextState = makeStartupState();

	/**
	 * Snapshot used for one draw pass; it stays null until the first onDraw.
	 */
	private ScheduleCircleState state;
	/**
	 * Offsets from the centre for each dot, already scaled by radiusForDots; dot i sits i * 3.75
	 * degrees clockwise from the top, so x adds sin and y subtracts cos.
	 */
	private final float[] sin = new float[DOT_COUNT];
	private final float[] cos = new float[DOT_COUNT];

	private ScheduleCircleState makeStartupState() {
		ScheduleCircleState result = new ScheduleCircleState();
		result.setCircleState(MainCircleState.UNKNOWN);
		return result;
	}

	private static List<ActiveInterval> createTestActiveIntervals() {
		List<ActiveInterval> result = new ArrayList<ActiveInterval>();
		result.add(new ActiveInterval(2 * 60, 30));
		result.add(new ActiveInterval(10 * 60, 60));
		result.add(new ActiveInterval(12 * 60, 5 * 60));
		return result;
	}

	public ScheduleCircleView(Context context) {
		super(context);
		init(context);
	}

	public ScheduleCircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ScheduleCircleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Recorded before super.onTouchEvent, which may call performClick on release, so the click
		// check sees the position of this same event.
		this.touchInsideCircle = insideCircle(event.getX(), event.getY());
		return super.onTouchEvent(event);
	}

	@Override
	public boolean performClick() {
		// Touches outside the ring return false without running the click listener.
		if (touchInsideCircle) {
			return super.performClick();
		}
		return false;
	}

	private boolean insideCircle(float x, float y) {

		// Compares the squared distance with the squared radius, so no square root is needed; a
		// touch exactly on the ring edge counts as outside.
		double distance = Math
				.pow(this.centerX - x, 2) + Math.pow(this.centerY - y, 2);
		return distance < (radiusForDots * radiusForDots);
	}

	private void init(Context context) {
		Resources resources = context.getResources();

		DisplayMetrics dm = resources.getDisplayMetrics();
		this.screenWidthPixels = dm.widthPixels;

		this.circle_width_pr1000 = resources
				.getInteger(R.integer.mainscreen_circle_width_pr1000);

		this.circle_clock_text_at_pr1000 = resources
				.getInteger(R.integer.mainscreen_circle_clock_text_at_pr1000);

		this.circle_active_dot_diam = resources
				.getDimension(R.dimen.mainscreen_circle_active_dot_diam);
		this.circle_passive_line_width = resources
				.getDimension(R.dimen.mainscreen_circle_passive_line_width);
		this.circle_midnightline_length = resources
				.getDimension(R.dimen.mainscreen_circle_midnightline_length);
		this.circle_active_line_width = resources
				.getDimension(R.dimen.mainscreen_circle_active_line_width);

		// Integer arithmetic truncates. For example, a 1080-pixel-wide screen with a per-mille
		// value of 700 gives 1080 * 700 / 1000 / 2 = 378 pixels.
		this.radiusForDots = this.screenWidthPixels * this.circle_width_pr1000
				/ 1000 / 2;

		this.radiusForTimeStamps = this.screenWidthPixels
				* this.circle_clock_text_at_pr1000 / 1000 / 2;

		this.timeTextPaint = new Paint();
		this.timeTextPaint.setTextSize(resources
				.getDimension(R.dimen.mainscreen_time_textsize));
		this.timeTextPaint.setColor(resources.getColor(R.color.timestamp_grey));
		this.timeTextPaint.setTextAlign(Paint.Align.CENTER);

		this.circleFutureActiveLinePaint = new Paint();
		this.circleFutureActiveLinePaint.setColor(resources
				.getColor(R.color.active_red));
		this.circleFutureActiveLinePaint.setStyle(Paint.Style.STROKE);
		this.circleFutureActiveLinePaint
				.setStrokeWidth(this.circle_active_line_width);
		this.circleFutureActiveLinePaint.setAntiAlias(true);

		// Derived paints copy an already configured paint with the Paint copy constructor and
		// change only the colour, so each base paint must be fully set up before it is copied.
		this.circleManualModeLinePaint = new Paint(
				this.circleFutureActiveLinePaint);
		this.circleManualModeLinePaint.setColor(resources
				.getColor(R.color.passive_grey));

		this.circlePreviousActiveLinePaint = new Paint(
				this.circleFutureActiveLinePaint);
		this.circlePreviousActiveLinePaint.setColor(resources
				.getColor(R.color.previous_active_lt_red));

		this.circlePreviousActivePaint = new Paint();
		this.circlePreviousActivePaint.setColor(resources
				.getColor(R.color.previous_active_lt_red));
		this.circlePreviousActivePaint.setAntiAlias(true);
		this.circlePreviousActivePaint.setStyle(Paint.Style.FILL);

		this.circleFutureActivePaint = new Paint(this.circlePreviousActivePaint);
		this.circleFutureActivePaint.setColor(resources
				.getColor(R.color.active_red));

		this.circleFuturePassivePaint = new Paint(
				this.circlePreviousActivePaint);
		this.circleFuturePassivePaint.setColor(resources
				.getColor(R.color.passive_grey));

		// The current-time paints are separate objects, so the alpha that drawCurrentTimeDot sets
		// lands on them and not on the paints used for arcs and dots.
		this.circleCurrentTimeActivePaint = new Paint(
				this.circleFutureActivePaint);
		this.circleCurrentTimePassivePaint = new Paint(
				this.circleFuturePassivePaint);
		this.circlePreviousPassivePaint = new Paint(
				this.circlePreviousActivePaint);
		this.circlePreviousPassivePaint.setColor(resources
				.getColor(R.color.previous_passive_lt_grey));

		// A round-capped stroke, used for the short radial midnight tick drawn by
		// drawMidnightTopLine.
		this.circleBlackActiveTopLinePaint = new Paint();
		this.circleBlackActiveTopLinePaint.setAntiAlias(true);
		this.circleBlackActiveTopLinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		this.circleBlackActiveTopLinePaint.setColor(resources
				.getColor(R.color.passive_grey));
		this.circleBlackActiveTopLinePaint
				.setStrokeWidth(this.circle_passive_line_width);
		this.circleBlackActiveTopLinePaint.setStrokeCap(Paint.Cap.ROUND);
	}

	/**
	 * Needs radiusForDots from init and is called from onSizeChanged. The angle step is 2π/96; for
	 * example, i = 24 gives angle π/2, sin = radius and cos = 0, which places dot 24 (06:00) at
	 * the right.
	 */
	private void computeSineTables() {
		for (int i = 0; i < DOT_COUNT; i++) {
			final double angle = ((2.0 * Math.PI) / DOT_COUNT) * i;
			this.sin[i] = (float) (Math.sin(angle) * this.radiusForDots);
			this.cos[i] = (float) (Math.cos(angle) * this.radiusForDots);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// The side is 80 percent of the screen width, whatever the parent's measure specs say. For
		// example, 1080 gives 864, which the mask leaves unchanged.
		int squareSize = metrics.widthPixels * 8 / 10;
		squareSize = squareSize & 0xFFF8; // make divisible by 8

		int sizeSpec = MeasureSpec.makeMeasureSpec(squareSize,
				MeasureSpec.EXACTLY);

		setMeasuredDimension(sizeSpec, sizeSpec);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The division is done in integers before the result becomes a float, so an odd size drops
		// half a pixel.
		this.centerX = w / 2;
		this.centerY = h / 2;
		computeSineTables();
		this.dotsArcBox = createArcBox(this.radiusForDots);
		this.timeTextArcBox = createArcBox(this.radiusForTimeStamps);
	}

	/**
	 * Only AT_HOME, ASLEEP and AWAY show today's intervals. Any other state, MANUAL included, gets
	 * an empty list and so no active dots or arcs.
	 */
	private List<ActiveInterval> getActivePeriods(MainCircleState activeState) {
		if (activeState == MainCircleState.AT_HOME
				|| activeState == MainCircleState.ASLEEP
				|| activeState == MainCircleState.AWAY) {
			return this.state.getActiveTodayIntervals();
		}

		else {
			return Collections.emptyList();
		}
	}

	/**
	 * Chooses the minute values to label so that no two labels are closer than MIN_DISTANCE (90
	 * minutes). Each interval adds its start if it is far enough from the previous start, and adds
	 * its end only if it lasts at least 90 minutes; a start too close to the previous end removes
	 * that end. For example, (120,30), (600,60) and (720,300) give [120, 600, 720, 1020].
	 */
	private List<Integer> getTimeMarkers(List<ActiveInterval> activePeriods) {

		final int MIN_DISTANCE = 30 * 3;
		// These -9999 sentinels lie far enough back that the first interval always passes both
		// distance checks.
		int prevTime = -9999;
		int prevEnd = -9999;
		List<Integer> result = new ArrayList<Integer>();

		// With zero or one interval, midnight is labelled and prevEnd becomes 0, so a first start
		// within 90 minutes of midnight removes that label; (60,120) gives [60, 180].
		if (activePeriods.size() <= 1) {
			result.add(0);
			prevEnd = result.get(0);
		}

		for (ActiveInterval interval : activePeriods) {
			if ((interval.start - prevEnd) < MIN_DISTANCE) {
				// The Integer cast makes this remove by value, not by index. After a reset to
				// -9999 that value is not in the list, so nothing is removed.
				result.remove((Integer) prevEnd);
				prevEnd = -9999;
			}
			if (interval.start - prevTime >= MIN_DISTANCE) {
				prevTime = interval.start;
				result.add(prevTime);
			}
			if (interval.duration >= MIN_DISTANCE) {
				prevEnd = interval.start + interval.duration;
				result.add(prevEnd);
			}
		}
		// Labels wrap at midnight, so the first and last are compared modulo a day. First 0 and
		// last 1400 give |-1400 % 1440| = 1400, which is above 1350, so the last label is dropped.
		if (result.size() >= 2) {
			int first = result.get(0);
			int last = result.get(result.size() - 1);
			int diff = Math.abs((first - last) % MINUTES_PR_DAY);
			if (diff < MIN_DISTANCE || diff > MINUTES_PR_DAY - MIN_DISTANCE) {
				result.remove(result.size() - 1);
			}
		}
		return result;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Get state for the whole draw call from a shared state object (so
		// it will not change while drawing, and is available)
		this.state = this.nextState;

		// Sanity check
		if (state.getActiveState() != MainCircleState.UNKNOWN
				&& !state.isEmptyLivingZone()) {
			// This is simple, but also guarantees that even
			// states of type AT_HOME will not appear when the
			// living zone is empty.

			final int currentTimeIndex = state.getCurrentTimeIndex();
			List<ActiveInterval> activePeriods = getActivePeriods(state
					.getActiveState());
			// Dot codes must be computed before any painting, because drawStateDots and
			// drawCurrentTimeDot read them.
			calculateDotState(currentTimeIndex, activePeriods);
			// Layers go in this order: midnight tick, then dots, labels and arcs, and the
			// current-time dot last so it sits on top of the arcs.
			drawMidnightTopLine(canvas);

			// Draw either a solid manual mode arc, or dots, time markers and
			// active arcs
			if (state.getActiveState() == MainCircleState.MANUAL) {
				drawArcHelper.drawManualArc(canvas, currentTimeIndex);
			} else {
				drawStateDots(canvas, currentTimeIndex);
				drawTimeMarkerHelper.drawTimeMarkers(canvas,
						getTimeMarkers(activePeriods));
				drawArcHelper.drawActiveArcs(canvas, currentTimeIndex,
						activePeriods);

				Log.d(TAG, "Drew arcs!");
			}

			drawCurrentTimeDot(canvas, currentTimeIndex);
		} else {
			// For an unknown state or an empty living zone, every dot is drawn as past passive,
			// with no tick, labels, arcs or current-time dot.
			resetDotStatesToPassivePast();
			drawStateDots(canvas, 0);
		}
	}

	/**
	 * The dot radius is half the active dot diameter. An active dot, or a growing at-home arc,
	 * draws the active paint at the current alpha when alpha is 128 or more and the passive paint
	 * below that; code 3 draws passive; any other code draws nothing.
	 */
	private void drawCurrentTimeDot(Canvas canvas, final int currentTimeIndex) {
		final float dotx = centerX + sin[currentTimeIndex];
		final float doty = centerY - cos[currentTimeIndex];
		final float curTimeDotSize = circle_active_dot_diam / 2;

		if (dotState[currentTimeIndex] == 4 || isAnimatingAtHomeExtend()) {
			if (this.activePeriodsAlpha >= 128) {
				this.circleCurrentTimeActivePaint
						.setAlpha(this.activePeriodsAlpha);
				canvas.drawCircle(dotx, doty, curTimeDotSize,
						this.circleCurrentTimeActivePaint);
			} else {
				canvas.drawCircle(dotx, doty, curTimeDotSize,
						this.circleCurrentTimePassivePaint);
			}
		} else if (dotState[currentTimeIndex] == 3) {
			canvas.drawCircle(dotx, doty, curTimeDotSize,
					this.circleCurrentTimePassivePaint);
		}
	}

	private void calculateDotState(final int currentTimeIndex,
			List<ActiveInterval> activePeriods) {
		// In MANUAL mode only the current dot's code is updated. drawStateDots is not called in
		// that mode, and drawCurrentTimeDot reads only that one entry.
		if (state.getActiveState() == MainCircleState.MANUAL) {
			dotState[currentTimeIndex] = 3;
		} else {
			// The order matters: the passive reset comes first, then active dots overwrite it,
			// then the current-time mark, which leaves an active current dot at 4.
			resetDotStatesToPassive(currentTimeIndex);
			markActiveDotStates(activePeriods);
			markCurrentTimeDotState(currentTimeIndex);
		}
	}

	private void markCurrentTimeDotState(final int currentTimeIndex) {

		if (dotState[currentTimeIndex] != 4) {
			dotState[currentTimeIndex] = 3;
		}

		// Dot 0 is left undrawn, because the midnight tick marks that position, unless the current
		// time itself falls on dot 0.
		if (currentTimeIndex != 0) {
			dotState[0] = 0;
		}
	}

	private void markActiveDotStates(List<ActiveInterval> activePeriods) {

		for (ActiveInterval ai : activePeriods) {
			// Example: (720,300) gives startDot 48 and endDot 48 + 20 = 68, so dots 48 through 68
			// inclusive become 4. The end is clamped to 95, so an interval running past midnight
			// stops at the last dot.
			final int startDot = (ai.start / MINUTES_PR_DOT);
			int endDot = startDot + (ai.duration / MINUTES_PR_DOT);

			if (endDot >= DOT_COUNT) {
				endDot = DOT_COUNT - 1;
			}

			for (int i = startDot; i <= endDot; i++) {
				dotState[i] = 4;
			}
		}
	}

	/**
	 * Dots up to and including the current one become past (1), and the rest become future (2).
	 */
	private void resetDotStatesToPassive(final int currentTimeIndex) {

		int dot = 0;

		for (; dot <= currentTimeIndex; dot++) {
			dotState[dot] = 1;
		}

		for (; dot < DOT_COUNT; dot++) {
			dotState[dot] = 2;
		}
	}

	private void resetDotStatesToPassivePast() {
		for (int dot = 0; dot < DOT_COUNT; dot++) {
			dotState[dot] = 1;
		}
	}

	/**
	 * Codes 0 and 3 are skipped here; code 3 is drawn by drawCurrentTimeDot. Code 4 gets a plain
	 * dot only when alpha is below 150, coloured as past if it comes before currentTimeIndex and
	 * as future otherwise.
	 */
	private void drawStateDots(Canvas canvas, final int currentTimeIndex) {
		final float smallCircleRadius = circle_passive_line_width / 2;

		for (int i = 0; i < DOT_COUNT; i++) {
			if (dotState[i] > 0) {
				final float dotx = centerX + sin[i];
				final float doty = centerY - cos[i];

				switch (dotState[i]) {
				case 1:
					canvas.drawCircle(dotx, doty, smallCircleRadius,
							circlePreviousPassivePaint);
					break;

				case 2:
					canvas.drawCircle(dotx, doty, smallCircleRadius,
							circleFuturePassivePaint);
					break;

				case 4:
					if (this.activePeriodsAlpha < 150) {
						if (i < currentTimeIndex) {
							canvas.drawCircle(dotx, doty, smallCircleRadius,
									circlePreviousPassivePaint);
						} else {
							canvas.drawCircle(dotx, doty, smallCircleRadius,
									circleFuturePassivePaint);
						}
					}
					break;
				}
			}
		}
	}

	private void drawMidnightTopLine(Canvas canvas) {
		// The tick is centred on the top point of the dot ring, with half its length on each side.
		final float top = (centerY - radiusForDots);

		canvas.drawLine(centerX, top - circle_midnightline_length / 2,
				centerX, top + circle_midnightline_length / 2,
				circleBlackActiveTopLinePaint);
	}

	public float getActivePeriodsAlpha() {
		return this.activePeriodsAlpha;
	}

	/**
	 * Takes a fraction from 0 to 1 and stores it scaled to 0–255, so 0.5 becomes 128. A redraw is
	 * requested only when the rounded value changes.
	 */
	public void setActivePeriodsAlpha(float alpha) {
		int newAlpha = Math.round(alpha * 255);
		if (this.activePeriodsAlpha != newAlpha) {
			invalidate();
		}
		this.activePeriodsAlpha = newAlpha;
	}

	public float getAtHomeModeStretch() {
		return this.atHomeModeStretch;
	}

	public void setAtHomeModeStretch(float atHomeModeStretch) {
		if (this.atHomeModeStretch != atHomeModeStretch) {
			invalidate();
		}
		this.atHomeModeStretch = atHomeModeStretch;
	}

	public ActiveInterval getAtHomeModeInterval() {
		return atHomeModeInterval;
	}

	/**
	 * Does not invalidate, so a new interval shows on the next draw.
	 */
	public void setAtHomeModeInterval(ActiveInterval atHomeModeInterval) {
		this.atHomeModeInterval = atHomeModeInterval;
	}

	/**
	 * Reads state, so it works only after onDraw has set it.
	 */
	public boolean isAnimatingAtHomeExtend() {
		return state.getActiveState() == MainCircleState.AT_HOME
				&& atHomeModeInterval != null && atHomeModeStretch > 0;
	}

	/**
	 * drawActiveArcs stores the canvas and dot radius in fields that drawActive reads, so
	 * drawActive must only be reached through drawActiveArcs. One Path is reused for every arc.
	 */
	private class DrawArcHelper {
		private Canvas canvas;
		private float smallCircleRadius;
		private final Path path = new Path();

		public void drawActiveArcs(Canvas canvas, final int currentTimeIndex,
				List<ActiveInterval> activePeriods) {
			this.canvas = canvas;
			this.smallCircleRadius = circle_passive_line_width / 2;

			for (ActiveInterval interval : activePeriods) {
				// The arc end comes from the interval's end minute, so (720,300) runs from dot 48
				// to 68. It is not clamped; drawActive wraps indices with the modulo.
				int start = interval.start / MINUTES_PR_DOT;
				int stop = (interval.start + interval.duration)
						/ MINUTES_PR_DOT;
				drawActiveArcSegment(currentTimeIndex, start, stop);
			}

			// Stretch the at-home interval arc while its animation runs,
			// forwards from its start or backwards from its end
			if (isAnimatingAtHomeExtend()) {

				// If the interval starts after the current dot, the arc grows forward from its
				// start: (1200,120) at stretch 0.5 gives start 80 and stop (1200+60)/15 = 84.
				// Otherwise it grows backward from its end: (600,120) at 0.5 gives stop 48 and
				// start 48 - 60/15 = 44.
				if (atHomeModeInterval.start / MINUTES_PR_DOT > currentTimeIndex) {
					int start = atHomeModeInterval.start / MINUTES_PR_DOT;
					int stop = (atHomeModeInterval.start + (int) (atHomeModeInterval.duration * atHomeModeStretch))
							/ MINUTES_PR_DOT;
					// A small stretch can round to the same dot, and then nothing is drawn.
					if (start < stop) {
						drawActiveArcSegment(currentTimeIndex, start, stop);
					}
				} else {
					int stop = (atHomeModeInterval.start + atHomeModeInterval.duration)
							/ MINUTES_PR_DOT;
					int start = stop
							- Math.round(atHomeModeInterval.duration
									* atHomeModeStretch) / MINUTES_PR_DOT;
					if (start < stop) {
						drawActiveArcSegment(currentTimeIndex, start, stop);
					}
				}

			}
		}

		/**
		 * If the current dot lies strictly inside the interval, the arc is split there: the past
		 * part gets only a start circle and the future part only an end circle. An arc ending at
		 * or before now is all past; otherwise it is all future.
		 */
		private void drawActiveArcSegment(final int currentTimeIndex,
				int start, int stop) {
			if (start < currentTimeIndex && currentTimeIndex < stop) {
				drawActive(start, currentTimeIndex, false, true, false);
				drawActive(currentTimeIndex, stop, true, false, true);
			} else if (stop <= currentTimeIndex) {
				drawActive(start, stop, false, true, true);
			} else {
				drawActive(start, stop, true, true, true);
			}
		}

		public void drawManualArc(Canvas canvas, final int currentTimeIndex) {
			this.path.reset();
			// Android arc angles run clockwise from 3 o'clock, so -90 is the top. Starting half a
			// dot (1.875 degrees) past the top and sweeping 360 minus one dot (3.75 degrees)
			// leaves a one-dot gap centred on midnight, where the tick is drawn.
			this.path.addArc(dotsArcBox, -88.125f, 356.25f);
			canvas.drawPath(this.path, circleManualModeLinePaint);
		}

		private void drawActive(int start, int stop, boolean start_future,
				boolean draw_start_circle, boolean draw_end_circle) {
			try {
				Paint arcPaint = start_future ? circleFutureActiveLinePaint
						: circlePreviousActiveLinePaint;
				arcPaint.setAlpha(activePeriodsAlpha);
				// Example: start 48 and stop 68 give degStart 48 * 3.75 - 90 = 90 (6 o'clock) and
				// span 20 * 3.75 = 75.
				float degStart = (float) ((start % DOT_COUNT) * 360.0 / DOT_COUNT - 90);
				float span = (float) (((stop - start) % DOT_COUNT) * 360.0 / DOT_COUNT);
				path.reset();
				path.addArc(dotsArcBox, degStart, span);
				canvas.drawPath(this.path, arcPaint);

				Paint circlePaint = start_future ? circleFutureActivePaint
						: circlePreviousActivePaint;
				circlePaint.setAlpha(activePeriodsAlpha);
				// The end circles cap the arc ends with round dots in the fill paint that matches
				// the arc.
				if (draw_start_circle) {
					final float dotStartx = centerX + sin[start % DOT_COUNT];
					final float dotStarty = centerY - cos[start % DOT_COUNT];
					canvas.drawCircle(dotStartx, dotStarty, smallCircleRadius,
							circlePaint);
				}
				if (draw_end_circle) {
					final float dotEndx = centerX + sin[stop % DOT_COUNT];
					final float dotEndy = centerY - cos[stop % DOT_COUNT];
					canvas.drawCircle(dotEndx, dotEndy, smallCircleRadius,
							circlePaint);
				}

			} catch (Exception e) {
				Log.e(TAG, "hmm", e);
			}
		}

	}

	/**
	 * One StringBuilder and one Path are reused for every label and cleared after each one.
	 */
	private class DrawTimeMarkerHelper {
		private StringBuilder sb = new StringBuilder();
		private Path path = new Path();

		public void drawTimeMarkers(Canvas canvas, List<Integer> markers) {

			timeTextPaint.setAlpha(activePeriodsAlpha);

			for (int marker : markers) {
				// Midnight is labelled 24:00; 1440 and 0 map to the same angle.
				if (marker == 0) {
					marker = 24 * 60;
				}
				// Example: 1020 gives hh 17 and mm 0, which format as "17:00".
				int hh = marker / 60;
				int mm = marker - hh * 60;
				if (hh < 10)
					sb.append("0");
				sb.append(hh);
				sb.append(":");
				if (mm < 10)
					sb.append("0");
				sb.append(mm);
				final String text = sb.toString();

				// Add arc around timestamp, with APPROXIMATELY the same width
				// in degrees
				// Minutes map to degrees from the top. Starting 20 degrees early over a 40 degree
				// path centres the text on the marker: 06:00 gives -20 to +20.
				float deg = (float) (360.0 * marker / (24.0 * 60.0) - 20.0 - 90.0);
				path.addArc(timeTextArcBox, deg, 40.0f);

				// With the CENTER alignment set in init, the text is centred on the 40-degree arc,
				// and so on the marker.
				canvas.drawTextOnPath(text, path, 0, 0, timeTextPaint);

				sb.setLength(0);
				path.reset();
			}
		}
	}

	/**
	 * Builds a square box of the given radius around the centre, which addArc uses so arcs follow
	 * that ring. It depends on the centre, so it is valid only after onSizeChanged.
	 */
	private RectF createArcBox(float radius) {
		return new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
	}

	/**
	 * The new state is picked up at the next onDraw; this method does not request a redraw.
	 */
	public void setNextState(ScheduleCircleState nextState) {
		this.nextState = nextState;
	}

}
