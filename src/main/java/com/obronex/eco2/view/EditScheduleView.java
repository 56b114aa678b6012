/*
 * Draws one weekday's schedule as a ring of quarter-hour dots and lets the user edit up to three
 * active intervals on it by touch, each held as a start minute and a duration. Edits go to a
 * working list, while a baseline list serves reset, change detection and the copy animation. With
 * editing on, a tap near the ring either splits the interval under it or inserts a one-hour
 * interval, and dragging an arc's handle moves that end in 30-minute steps. Releasing a handle
 * dragged far from the ring deletes its interval, and every release merges overlapping or touching
 * intervals. onDraw paints the dots, weekday, hour labels, a fading drag-time label and the arcs,
 * optionally through a grey filter, and refreshes interval text views found in an ancestor layout.
 * Touch geometry reads the centre and radius set during layout and drawing, so the view must be
 * drawn before it reacts to touches.
 */
package com.obronex.eco2.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.obronex.eco2.R;
import com.obronex.shared.model.ActiveInterval;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class EditScheduleView extends View {

    public static final String TAG = "EditScheduleView";
    
    /**
     * 96 dots of 15 minutes each cover the 1440-minute day; dot i sits at i/96 of a turn,
     * clockwise from the top.
     */
    public static final int DOT_COUNT = 96;
    public static final int MINUTES_PR_DOT = 15;
    public static final int MINUTES_PER_DOT = 15 /* min */;
    /**
     * Drag positions, tap targets and displayed times snap to this step, so only every second dot
     * can be tapped.
     */
    public static final int SCHEDULE_RESOLUTION_MINUTES = 30;
    /**
     * breakAtDot adds no interval once this many exist, which also keeps the count within the
     * three text views of CopyBarWrapper.
     */
    public static final int MAX_SCHEDULES = 3;
    public static final int MINUTES_PR_DAY = 1440;
    /**
     * Table slot after the 96 dot entries, holding an angle slightly past the top, used for a
     * handle at minute 0.
     */
    public static final int JUST_AFTERMIDNIGHT = 97;
    /**
     * Table slot holding an angle slightly before the top, used for a handle at minute 1440.
     */
    public static final int JUST_BEFOREMIDNIGHT = DOT_COUNT; 
    /**
     * Sized 98: slots 0 to 95 hold the dot angles, and slots 96 and 97 hold the two offset
     * midnight angles.
     */
    private final static float[] sin = new float[JUST_AFTERMIDNIGHT + 1];
    private final static float[] cos = new float[JUST_AFTERMIDNIGHT + 1];
    /**
     * Both helpers are inner classes that read this view's fields and paints while drawing.
     */
    private final DrawArcHelper drawArcHelper = new DrawArcHelper();
    private final DrawTimeMarkerHelper aDrawTimeMarkerHelper = new DrawTimeMarkerHelper();

    static {
        // Runs once per class load, so the tables are filled before any instance draws or handles
        // touches.
        computeSineTables();
    }

    private Paint dotPaint;
    public Paint weekDayTextPaint;
    private Paint copyFromWeekDayTextPaint;
    private Paint circleBlackActiveTopLinePaint;
    private Paint hourTextPaint;
    private Paint dragTimeTextPaint;
    private Paint arcPaint;
    private Paint handlePaint;
    /**
     * Pixel distance within which a touch grabs a handle; getDot also uses it as the largest
     * distance from the ring for a tap.
     */
    private int maxHandleDistanceForSelect;
    private int centerX;
    private int centerY;
    private float circle_passive_line_width;
    private float circle_midnightline_length;
    private float circle_active_line_width;
    private float hour_text_offset;
    private float handle_radius;
    private float hour_text_size;
    private float drag_time_text_size;
    /**
     * Radial distance from the ring beyond which a dragged handle marks its interval for deletion.
     */
    private int farAwayFromCircleDistance;
    /**
     * Set in drawStateDots on every frame; drawActive draws all arcs in this box.
     */
    private RectF dotsArcBox;
    /**
     * Set to 40% of the canvas width on every frame and read by all touch geometry, so it stays 0
     * until the first draw.
     */
    private int radiusForDots;
    /**
     * Recomputed in each onDraw; when true, handles, hour labels and the midnight line are hidden
     * and only every second dot is drawn.
     */
    private boolean aSmall = true;
    /**
     * Holds a copy of the latest move event while a held handle is beyond the delete distance,
     * null otherwise; its position offsets and greys the interval being deleted.
     */
    private MotionEvent isDeletingEvent;

    /**
     * Edited in place; its order matters because aNearestIntervalIndex points into it.
     */
    private List<ActiveInterval> aActiveIntervals;
    /**
     * Position in aActiveIntervals of the interval whose handle is held; replace and delete use
     * it.
     */
    private int aNearestIntervalIndex;
    
    private Point actionDownToHandleOffset;

    /**
     * Interval whose handle is held, or null when none; each move replaces it with a new object,
     * and drawing finds it among the list by identity.
     */
    private ActiveInterval aNearestInterval;
    /**
     * True when the held handle is the interval's start, false when it is its end.
     */
    private boolean aNearestPartIsStart;

    // used to allow for resetting changes made during this edit session.
    private List<ActiveInterval> aOriginalActiveIntervals;
    private int aWeekDay;
    /**
     * When true, DrawArcHelper plays the copy animation instead of drawing the editable arcs.
     */
    private boolean aAnimateActiveIntervals;
    /**
     * True while the fade animator runs, which keeps the time label drawn after the handle is
     * released.
     */
    private boolean aFadeOutTimeMarker;
    private CopyBarWrapper aCopyBarWrapper;
    /**
     * Copy animation progress from 0 to 1: the first half shrinks the baseline arcs and the second
     * half grows the working ones.
     */
    public float scheduleAnimationFactor = 0.0f;
    /**
     * Alpha of the drag-time label, driven from 1 to 0 by the animator through setTimeMarkerAlpha.
     */
    private float timeMarkerAlpha = 1.0f;
    /**
     * Minute value shown by the time label; set on grab and snapped on every move.
     */
    private int editPositionInMinutes;
    /**
     * When true, the weekday is drawn with the red paint.
     */
    boolean copyFromState;
    /**
     * When true, onDraw renders the whole view through the grey filter.
     */
    boolean copyDestUnselectedState;
    
    public EditScheduleView(Context context) {
        super(context);
        init(getContext());
    }

    /**
     * The given list is kept by reference as the baseline, while edits go to a deep copy, so edits
     * change no ActiveInterval object the caller holds. The other constructors leave both lists
     * null and the weekday at 0.
     */
    public EditScheduleView(Context context, int weekDay, List<ActiveInterval> activeIntervals) {
        super(context);
        init(getContext());
        aWeekDay = weekDay;
        aOriginalActiveIntervals = activeIntervals;
        aActiveIntervals = deepCopy(activeIntervals);
    }

    public EditScheduleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(getContext());
    }

    public EditScheduleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(getContext());
    }
    /**
     * Builds a new list in which no two intervals overlap or touch, and drops zero-length ones;
     * the input list is not changed. Example: (60,60), (120,30), (300,0) gives (60,90), since the
     * first two touch at minute 120 and the last has no length.
     */
    public static List<ActiveInterval> checkMerge(List<ActiveInterval> aActiveIntervals) {
        
        List<ActiveInterval> mergeList = new ArrayList<ActiveInterval>();
        
        for (ActiveInterval activeInterval : aActiveIntervals) {
                        
            Iterator<ActiveInterval> iter = mergeList.iterator();
            
            while (iter.hasNext()) {
                ActiveInterval addedIterval = iter.next();
                // Overlap includes shared endpoints, so adjacent intervals join; the merged
                // interval keeps absorbing later matches in the same pass.
                if (overlaps(addedIterval, activeInterval)) {
                    iter.remove();                // delete overlapping interval from mergeList
                    activeInterval = merge(activeInterval, addedIterval); // merge overlapping intervals
                }
            }     

            // don't create activeIntervals with 0 length
            if (notEmpty(activeInterval)) {
                mergeList.add(activeInterval);                
            }                
            
            
        }
        
        return mergeList;
    }

    private static boolean notEmpty(ActiveInterval activeInterval) {
        return activeInterval.duration != 0;
    }

    /**
     * Returns the smallest interval covering both. Example: (60,60) and (90,60) span minutes 60 to
     * 150, giving (60,90).
     */
    public static ActiveInterval merge(ActiveInterval aNearestInterval, ActiveInterval addedIterval) {
        
        
        int endOld = aNearestInterval.start + aNearestInterval.duration;
        int startOld = aNearestInterval.start;
        
        int startNew = addedIterval.start;
        int endNew = addedIterval.start + addedIterval.duration;

        int mergedStart = (startOld < startNew) ? startOld : startNew;
        int mergedEnd = (endOld < endNew) ? endNew : endOld;
        int mergedDuration = mergedEnd - mergedStart;
        return new ActiveInterval(mergedStart, mergedDuration);
        
    }

    /**
     * Treats both as closed ranges [start, start + duration], so the test is symmetric and
     * touching ends count. Example: (60,60) and (120,30) overlap at 120, while (60,60) and
     * (121,30) do not.
     */
    public static boolean overlaps(ActiveInterval addedIterval, ActiveInterval aNearestInterval) {
        boolean overlap = false;
        
        if (addedIterval.start <= aNearestInterval.start) {
            if (aNearestInterval.start <= addedIterval.start + addedIterval.duration  ){
                overlap = true;
            }
        }
        else {
            // addedIterval.start > aNearestInterval.start
            if (addedIterval.start <= aNearestInterval.start + aNearestInterval.duration) {
                overlap = true;
            } 
        }
        return overlap;
    }
    
    /**
     * Fills dot angles clockwise from the top, with x from sin and y from minus cos. The two extra
     * slots sit 2π/960 inside midnight on each side, a tenth of one dot's step, so a start handle
     * at 00:00 and an end handle at 24:00 get distinct touch positions.
     */
    private static void computeSineTables() {
        for (int i=0; i<DOT_COUNT; i++) {
            double angle = i * ((2.0 * Math.PI) / DOT_COUNT);
            sin[i] = (float) Math.sin(angle);
            cos[i] = (float) Math.cos(angle);
        }
        
        // fix handle position for values close to 0. i.e. angle = -0,000001 ...
        
        // handle fuzzy 0
        sin[JUST_AFTERMIDNIGHT] = (float) Math.sin(2.0 * Math.PI / 960.0);
        cos[JUST_AFTERMIDNIGHT] = (float) Math.cos(2.0 * Math.PI / 960.0);
        
        // handle fuzzy 2 PI
        sin[JUST_BEFOREMIDNIGHT] = (float) Math.sin(2.0 * Math.PI - (2.0 * Math.PI / 960.0));
        cos[JUST_BEFOREMIDNIGHT] = (float) Math.cos(2.0 * Math.PI - (2.0 * Math.PI / 960.0));
    }
    
    /**
     * Each call redraws, so an animator setting this plays one frame per update.
     */
    public void setScheduleAnimationFactor(float scheduleAnimationFactor) {
        this.scheduleAnimationFactor = scheduleAnimationFactor;
        invalidate();
    }

    /**
     * Its name matches the "timeMarkerAlpha" property the fade animator sets; each call redraws
     * the label at the new alpha.
     */
    public void setTimeMarkerAlpha(float timeMarkerAlpha) {
        this.timeMarkerAlpha = timeMarkerAlpha;  
        invalidate();
    }

    /**
     * Copies the baseline rather than sharing it, so later edits cannot change it.
     */
    public void resetActiveIntervals() {
        aActiveIntervals = deepCopy(aOriginalActiveIntervals);
        invalidate();
    }

    public boolean isCopyDestUnselectedState() {
        return copyDestUnselectedState;
    }

    public void setCopyDestUnselectedState(boolean copyDestUnselectedState) {
        this.copyDestUnselectedState = copyDestUnselectedState;
        invalidate();
    }

    /**
     * Does not redraw; frames come from setScheduleAnimationFactor, and
     * resetActiveIntervalAnimation switches back to normal drawing.
     */
    public void setActiveIntervalsForAnimation(List<ActiveInterval> activeIntervals) {
        aAnimateActiveIntervals = true;
        aActiveIntervals = deepCopy(activeIntervals);
    }

    public void resetTimeMarkerAnimation() {
        timeMarkerAlpha = 1.0f;
        aFadeOutTimeMarker = false;
        invalidate();
    }   

    public void resetActiveIntervalAnimation() {
        aAnimateActiveIntervals = false;
        scheduleAnimationFactor = 0.0f;
        invalidate();
    }   

    public boolean isCopyFromState() {
        return copyFromState;
    }

    public void setCopyFromState(boolean copyFromState) {
        this.copyFromState = copyFromState;
    }

    public int getWeekDay() {
        return aWeekDay;
    }
    
    /**
     * Creates a new ActiveInterval for each entry, so the two lists share no objects.
     */
    private List<ActiveInterval> deepCopy(List<ActiveInterval> original) {
        List<ActiveInterval> copy = new ArrayList<ActiveInterval>();
        for (ActiveInterval activeInterval : original) {
            copy.add(new ActiveInterval(activeInterval.start, activeInterval.duration));
        }
        return copy;
    }

    /**
     * Called by every constructor; reads sizes from dimension resources and builds all paints
     * before anything is drawn.
     */
    private void init(Context context) {
        Resources resources = context.getResources();

        maxHandleDistanceForSelect = (int) resources.getDimension(R.dimen.edit_schedule_handle_max_touch_distance);
        circle_passive_line_width = resources.getDimension(R.dimen.mainscreen_circle_passive_line_width);
        circle_midnightline_length = resources.getDimension(R.dimen.mainscreen_circle_midnightline_length);
        circle_active_line_width = resources.getDimension(R.dimen.mainscreen_circle_active_line_width);
        hour_text_offset = resources.getDimension(R.dimen.edit_schedule_hour_text_offset);
        handle_radius = resources.getDimension(R.dimen.edit_schedule_handle_radius);
        hour_text_size = resources.getDimension(R.dimen.edit_schedule_hour_text_size);
        drag_time_text_size = resources.getDimension(R.dimen.edit_schedule_drag_time_text_size);
        farAwayFromCircleDistance = (int) resources.getDimension(R.dimen.edit_schedule_distance_from_cicle_for_delete);
        
        dotPaint = new Paint();
        dotPaint.setColor(ResourcesCompat.getColor(resources, R.color.text_black, null));
        dotPaint.setAntiAlias(true);
        dotPaint.setStyle(Paint.Style.FILL);
        
        weekDayTextPaint = new Paint();
        weekDayTextPaint.setTextSize(resources.getDimension(R.dimen.edit_schedule_weekday_text_size));
        weekDayTextPaint.setColor(ResourcesCompat.getColor(getResources(), R.color.text_black, null));
        weekDayTextPaint.setTextAlign(Paint.Align.CENTER);
        weekDayTextPaint.setAntiAlias(true);

        // Starts from the weekday paint, so only the colour differs; dragTimeTextPaint and
        // handlePaint are derived the same way.
        copyFromWeekDayTextPaint = new Paint(weekDayTextPaint);
        copyFromWeekDayTextPaint.setColor(ResourcesCompat.getColor(getResources(), R.color.active_red, null));
        
        circleBlackActiveTopLinePaint = new Paint();
        circleBlackActiveTopLinePaint.setAntiAlias(true);
        circleBlackActiveTopLinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        circleBlackActiveTopLinePaint.setColor(ResourcesCompat.getColor(resources, R.color.passive_grey, null));
        circleBlackActiveTopLinePaint.setStrokeWidth(circle_passive_line_width);
        circleBlackActiveTopLinePaint.setStrokeCap(Paint.Cap.ROUND);

        hourTextPaint = new Paint();
        hourTextPaint.setAntiAlias(true);
        hourTextPaint.setColor(ResourcesCompat.getColor(resources, R.color.text_black, null));
        hourTextPaint.setTextSize(hour_text_size);
        hourTextPaint.setTextAlign(Paint.Align.CENTER);
        
        dragTimeTextPaint = new Paint(hourTextPaint);
        dragTimeTextPaint.setTextSize(drag_time_text_size);
        
        
        arcPaint = new Paint();
        arcPaint.setColor(ResourcesCompat.getColor(resources, R.color.active_red, null));
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(circle_active_line_width);
        arcPaint.setAntiAlias(true);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);

        handlePaint = new Paint(arcPaint);
        handlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        
        aCopyBarWrapper = new CopyBarWrapper();
    }

    
    /**
     * Drawing order matters: dots first because they set the radius and arc box, arcs last so they
     * sit on top.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        
        Bitmap buffer = null;
        Canvas bufferCanvas = null;
        
        if (copyDestUnselectedState) {
            // In the greyed state every frame draws into a new full-size bitmap, which grayScale
            // then paints onto the real canvas.
            buffer = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
            bufferCanvas = new Canvas(buffer);
        }
        
        Canvas currentCanvas = copyDestUnselectedState ? bufferCanvas : canvas;
        
        // Example: on a 1080-pixel-wide screen a 500-pixel view counts as small, since 500 < 540;
        // any scale below 1 also counts as small.
        aSmall = getScaleX() < 1.0f || getWidth() < getResources().getDisplayMetrics().widthPixels/2;
        

        // Must run before the arcs and time marker, since it sets radiusForDots and dotsArcBox.
        drawStateDots(currentCanvas);
        drawWeekDay(currentCanvas);

        if (!aSmall) {
            drawMidnightTopLine(currentCanvas);
            draw6HourTexts(currentCanvas);
        }
     
        
        // The label shows while a handle is held and not being deleted, or while the fade
        // animation runs after release.
        if ((isDeletingEvent == null && aNearestInterval != null) || aFadeOutTimeMarker) {
            boolean draw24 = !aNearestPartIsStart;
            aDrawTimeMarkerHelper.drawTimeMarkers(currentCanvas, editPositionInMinutes, draw24);
        }
        
        // Refreshes the interval text views on every frame, so their text follows drags.
        aCopyBarWrapper.draw();

        drawArcHelper.drawActiveArcs(currentCanvas);
        
        if (copyDestUnselectedState) {
            // Composites the off-screen drawing through the grey filter.
            grayScale(canvas, buffer);
        }
        
    }

    /**
     * Each colour channel becomes the luminance sum 0.213 R + 0.715 G + 0.072 B plus half the
     * alpha, so opaque black turns mid grey; alpha passes through unchanged.
     */
    private void grayScale(Canvas canvas, Bitmap buffer) {
        Paint grayPaint = new Paint();
        grayPaint.setAntiAlias(true);
        ColorMatrix grayMatrix = new ColorMatrix();
        grayMatrix.set( new float[] {  
                0.213f, 0.715f, 0.072f, 0.5f, 0,  
                0.213f, 0.715f, 0.072f, 0.5f, 0,   
                0.213f, 0.715f, 0.072f, 0.5f, 0,   
                0, 0, 0, 1, 0  } );  
        grayPaint.setColorFilter(new ColorMatrixColorFilter(grayMatrix));
        
        canvas.drawBitmap(buffer, 0, 0, grayPaint);
    }

    /**
     * Each call creates a new listener; passing false removes the listener, and the animator
     * reference it held goes with it.
     */
    public void setEditState(boolean editOpen) {
        MyEditOnTouchListener onTouchListener = new MyEditOnTouchListener();
        setOnTouchListener(editOpen ? onTouchListener : null);
    }

    /**
     * A tap inside an interval splits it and a tap elsewhere inserts one; both are skipped once
     * MAX_SCHEDULES intervals exist.
     */
    private void breakAtDot(int dot) {
        
        ActiveInterval activeInterval = getActiveIntervalWithDot(dot);
        
        // at most MAX_SCHEDULES active intervals are allowed
        if (aActiveIntervals.size() < MAX_SCHEDULES) {
            if (activeInterval != null) {
                breakAndUpdate(activeInterval, dot);
            }
            else {
                insertActiveInterval(dot);
            }
        }
    }

    /**
     * Adds a one-hour interval clipped at the end of the day, then merges. Example: dot 94 starts
     * at 1410, and 1470 is cut to 1440, giving (1410,30).
     */
    private void insertActiveInterval(int dot) {
        int start = dot * MINUTES_PER_DOT;
        int end = start + 60; 
        end = end > MINUTES_PR_DAY ? MINUTES_PR_DAY : end;
        
        ActiveInterval activeInterval = new ActiveInterval(start, end - start);
        aActiveIntervals.add(activeInterval);
        
        aActiveIntervals = checkMerge(aActiveIntervals);
    }

    /**
     * Splits the interval at the tapped dot, leaving a 30-minute gap. For example, (360, 240)
     * broken at dot 32 (480) gives (360, 120) and (510, 90). A break at the interval's own start
     * leaves a zero-length first part, and a break 30 minutes before its end a zero-length second
     * part, which checkMerge drops.
     */
    private void breakAndUpdate(ActiveInterval activeInterval, int dot) {
        
        int breakStart = dot * MINUTES_PER_DOT;
        int oldStart = activeInterval.start;
        int oldEnd = activeInterval.start + activeInterval.duration;

        ActiveInterval activeInterval1 = new ActiveInterval(oldStart, breakStart - oldStart);
        int afterBreakStart = breakStart + SCHEDULE_RESOLUTION_MINUTES;
        ActiveInterval activeInterval2 = new ActiveInterval(afterBreakStart, oldEnd - afterBreakStart);
        
        aActiveIntervals.add(activeInterval1);
        aActiveIntervals.add(activeInterval2);
        aActiveIntervals.remove(activeInterval);

        aActiveIntervals = checkMerge(aActiveIntervals);
        invalidate();
    }

    /**
     * Returns the first interval whose range holds the dot's minute, endpoints included, or null.
     */
    private ActiveInterval getActiveIntervalWithDot(int dot) {
        
        int minutes = dot * MINUTES_PER_DOT;
        
        ActiveInterval retVal = null;
        for (ActiveInterval activeInterval : aActiveIntervals) {
            if (isInside(activeInterval, minutes)) {
                retVal = activeInterval;
                break;
            }
        }

        return retVal;
    }

    /**
     * The first test covers a normal interval; the second treats an end below the start as
     * wrapping past midnight. A zero-length interval matches neither.
     */
    private boolean isInside(ActiveInterval activeInterval, int minutes) {
        int activeStart = activeInterval.start;
        int activeEnd = activeInterval.start + activeInterval.duration;
        boolean inside = (activeStart < activeEnd) && 
                (minutes >= activeStart && minutes <= activeEnd);
        inside = inside || (activeStart > activeEnd) && (minutes >= activeStart && minutes <= MINUTES_PR_DAY ||
                minutes <= activeEnd);
        return inside;
    }
    
    /**
     * Minute 0 and minute 1440 map to the offset midnight slots; any other minute maps to the dot
     * at or before it, e.g. 485 to dot 32.
     */
    private int getHandleSineTableIndex(int minutes) {
        if (minutes == 0) {
            return EditScheduleView.JUST_AFTERMIDNIGHT;
        } else if (minutes == MINUTES_PR_DAY) {
            return EditScheduleView.JUST_BEFOREMIDNIGHT;
        } else {
            return (minutes / MINUTES_PER_DOT) % DOT_COUNT;
        }
        
    }

    
    /**
     * Compares the touch with every start and end handle and keeps the nearest; nothing is chosen
     * when the list is empty.
     */
    private boolean isTouchDownOnHandle(MotionEvent event) {
        ActiveInterval minActiveInterval = null;
        int minDistance = Integer.MAX_VALUE;
        boolean moveStartPart = false;
        aNearestIntervalIndex = 0;
        Point touchOffset = null;
        int i = 0;
        for (ActiveInterval activeInterval : aActiveIntervals) {
            int startIndex = getHandleSineTableIndex(activeInterval.start);
            int endIndex = getHandleSineTableIndex(activeInterval.start + activeInterval.duration); 
            
            float startX = centerX + sin[startIndex] * radiusForDots;
            float startY = centerY - cos[startIndex] * radiusForDots;
            
            float endX = centerX + sin[endIndex] * radiusForDots;
            float endY = centerY - cos[endIndex] * radiusForDots;
            
            int startDistance = calcDistance(startX, startY, event.getX(), event.getY());
            minDistance = Math.min(minDistance, startDistance);
            // Compares with the updated minimum, so on a tie the handle checked later wins, making
            // an end beat a start at the same spot.
            if (minDistance == startDistance) {
                minActiveInterval = activeInterval;
                aNearestIntervalIndex = i;
                moveStartPart = true;
                touchOffset = new Point((int) (event.getX() - startX), (int) (event.getY() - startY));

            }
            
            int endDistance = calcDistance(endX, endY, event.getX(), event.getY());
            minDistance = Math.min(minDistance, endDistance);
            if (minDistance == endDistance) {
                minActiveInterval = activeInterval;
                aNearestIntervalIndex = i;
                moveStartPart = false;
                touchOffset = new Point((int) (event.getX() - endX), (int) (event.getY() - endY));
                
            }
            i++;
        }

        boolean isOnAHandle = false;
        // State for the drag is stored only when the nearest handle is within reach, though the
        // index was already reset to 0 above.
        if (minDistance < maxHandleDistanceForSelect) {
            aNearestInterval = minActiveInterval;
            aNearestPartIsStart = moveStartPart;
            editPositionInMinutes = calcPositionInMinutes(event);
            actionDownToHandleOffset = touchOffset;
            isOnAHandle = true;
        }
        
        return isOnAHandle;

    }

    /**
     * Rounds to the nearest 30 minutes, with halves going up: 44 gives 30 and 45 gives 60.
     */
    private int roundToResolution(int minutes) {
        float division = (float)minutes / SCHEDULE_RESOLUTION_MINUTES;
        float round = Math.round(division);
        float mul = SCHEDULE_RESOLUTION_MINUTES * round;
        return (int)mul;
    }

    /**
     * Euclidean distance, truncated to whole pixels.
     */
    private int calcDistance(float x1, float y1, float x2, float y2) {
        return (int) Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
    }

    /**
     * Short vertical tick crossing the ring at its top, marking midnight.
     */
    private void drawMidnightTopLine(Canvas canvas) {
        float topY = centerY - radiusForDots;
        float startY = topY - circle_midnightline_length / 2.0f;
        float endY = topY + circle_midnightline_length / 2.0f;
        canvas.drawLine(centerX, startY, centerX, endY, circleBlackActiveTopLinePaint);
    }
    
    

    /**
     * Places 24, 6, 12 and 18 at top, right, bottom and left, just outside the midnight tick's
     * reach.
     */
    private void draw6HourTexts(Canvas canvas) {
        float textMargin = radiusForDots + circle_midnightline_length / 2.0f + hour_text_offset;
        
        int top = centerY;
        int left = centerX;
        
        Rect bounds = new Rect();
        hourTextPaint.getTextBounds("24", 0, 2, bounds);
        // Shifting the baseline down by half the text height centres the label on its point; the
        // other three labels do the same.
        canvas.drawText("24", centerX, top-textMargin + bounds.height() / 2, hourTextPaint);
        
        bounds = new Rect();
        hourTextPaint.getTextBounds("6", 0, 1, bounds);
        canvas.drawText("6", left+textMargin, centerY + bounds.height() / 2, hourTextPaint);
        
        bounds = new Rect();
        hourTextPaint.getTextBounds("12", 0, 2, bounds);
        canvas.drawText("12", centerX, top+textMargin + bounds.height() / 2, hourTextPaint);
        
        bounds = new Rect();
        hourTextPaint.getTextBounds("18", 0, 2, bounds);
        canvas.drawText("18", left-textMargin, centerY + bounds.height() / 2, hourTextPaint);
    }

    
    /**
     * Centres the weekday name in the ring.
     */
    private void drawWeekDay(Canvas canvas) {
        String weekDay = getWeekDayString();
        
        Rect bounds = new Rect();
        

        Paint textPaint = copyFromState ? copyFromWeekDayTextPaint : weekDayTextPaint;
        textPaint.getTextBounds(weekDay, 0, weekDay.length(), bounds);
        canvas.drawText(weekDay, centerX, centerY + bounds.height() / 2, textPaint);
    }

    /**
     * Maps 0 to Monday through 6 to Sunday; any other value shows "na".
     */
    private String getWeekDayString() {
        String retVal = "na";
        if (aWeekDay == 0) {
            retVal = getResources().getString(R.string.schedule_monday_abbreviated);
        }
        else if (aWeekDay == 1) {
            retVal = getResources().getString(R.string.schedule_tuesday_abbreviated);
        }
        else if (aWeekDay == 2) {
            retVal = getResources().getString(R.string.schedule_wednesday_abbreviated);
        }
        else if (aWeekDay == 3) {
            retVal = getResources().getString(R.string.schedule_thursday_abbreviated);
        }
        else if (aWeekDay == 4) {
            retVal = getResources().getString(R.string.schedule_friday_abbreviated);
        }
        else if (aWeekDay == 5) {
            retVal = getResources().getString(R.string.schedule_saturday_abbreviated);
        }
        else if (aWeekDay == 6) {
            retVal = getResources().getString(R.string.schedule_sunday_abbreviated);
        }
        
        return retVal;
    }

    /**
     * The centre used by drawing and touch code follows every size change.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w / 2;
        centerY = h / 2;
    }

    private RectF createArcBox(float radius) {
        return new RectF(centerX - radius, centerY - radius,
                centerX + radius, centerY + radius);
    }

    /**
     * Example: a 1000-pixel-wide canvas gives a ring radius of 400.
     */
    private void drawStateDots(Canvas canvas) {
        radiusForDots = (int) ((canvas.getWidth() * 0.8) / 2.0);
        dotsArcBox = createArcBox(radiusForDots);
        
        float dotRadius = circle_passive_line_width / (aSmall ? 3.0f : 2.0f);  
        int skip = aSmall ? 2 : 1;
        for (int i = 0; i < DOT_COUNT; i += skip) {
            float cx = centerX + sin[i] * radiusForDots;
            float cy = centerY - cos[i] * radiusForDots;
            canvas.drawCircle(cx, cy, dotRadius, dotPaint);
        }

    }

    
    public List<ActiveInterval> getActiveIntervalList() {
        return aActiveIntervals;
    }

    /**
     * Compares the baseline and working lists by value, ignoring order.
     */
    public boolean changesMade() {
        return !equals(aOriginalActiveIntervals, aActiveIntervals);
    }

    /**
     * Makes the current edits the new baseline, so changesMade returns false and reset returns
     * here.
     */
    public void updateOriginalScheduleToCurrent() {
        aOriginalActiveIntervals = deepCopy(aActiveIntervals);
    }

    /**
     * Both lists are sorted in place by start before being compared pairwise, so calling this
     * reorders the view's own lists.
     */
    private boolean equals(List<ActiveInterval> aOriginalActiveIntervals2, List<ActiveInterval> aActiveIntervals2) {
        Comparator<ActiveInterval> comparator = new Comparator<ActiveInterval>() {
            @Override
            public int compare(ActiveInterval lhs, ActiveInterval rhs) {
                return Integer.valueOf(lhs.start).compareTo(rhs.start);
            }
        };
        Collections.sort(aOriginalActiveIntervals2, comparator);
        Collections.sort(aActiveIntervals2, comparator);
        
        if (aOriginalActiveIntervals2.size() != aActiveIntervals2.size()) return false;
        
        for (int i = 0; i<aOriginalActiveIntervals2.size(); i++) {
            if (aOriginalActiveIntervals2.get(i).duration != aActiveIntervals2.get(i).duration ||
                aOriginalActiveIntervals2.get(i).start != aActiveIntervals2.get(i).start) {
                return false;
            }
        }
        return true;
    }

    /**
     * Looks up the copy bar first; the button runs the task on the press and consumes every touch
     * event it gets.
     */
    public void addCopyButtonListener(final Runnable runnable) {
        aCopyBarWrapper.init();
        aCopyBarWrapper.copyButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction()==MotionEvent.ACTION_DOWN) {
                    runnable.run();
                }
                return true;
            }
        });
        
    }

    /**
     * Flips between the grey and normal rendering and redraws.
     */
    public void toggleCopyDestSelected() {
        copyDestUnselectedState = !copyDestUnselectedState;
        invalidate();
    }
    
    /**
     * Handles one gesture at a time: a press grabs a handle or taps the ring, moves drag or mark
     * for deletion, and release deletes, merges and fades the time label.
     */
    private class MyEditOnTouchListener implements OnTouchListener {
        
        private ObjectAnimator paintTimeMarkerAlphaAnimator;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean onHandle = false;
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                
                // Cancelling ends the fade, whose end listener resets the alpha, so a new press
                // starts with a fully shown label.
                stopPaintTimeMarkerAnimator();
                
                onHandle = isTouchDownOnHandle(event);
                if (!onHandle) {
                    // A press near the ring but off a handle becomes a tap on the nearest tappable
                    // dot.
                    int dot = getDot(event);
                    if (dot != -1) {
                        breakAtDot(dot);
                        invalidate();
                    }
                }
            }
            else if (event.getAction() == MotionEvent.ACTION_UP) {
                // A release deletes the held interval if it ended far from the ring.
                onHandle = aNearestInterval != null;
                if (aNearestInterval != null) {
                    if (isFarAwayFromCircle(event)) {
                        // Removal is by index, which is valid because moves only replace the entry
                        // at that index.
                        aActiveIntervals.remove(aNearestIntervalIndex);                        
                    }
                    // When the drag was already deleting, the fade started on leaving the ring, so
                    // it is not restarted.
                    if (isDeletingEvent == null) {
                        startPaintTimeMarkerAlphaAnimator();
                    }
                }
                aNearestInterval = null;
                // Merging after every release joins intervals the drag made overlap and drops
                // zero-length ones.
                aActiveIntervals = checkMerge(aActiveIntervals);
                invalidate();
                
                isDeletingEvent = null;
            }
            else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Moves only act while a handle is held.
                onHandle = aNearestInterval != null;
                if (aNearestInterval != null) {
                    if (isFarAwayFromCircle(event)) {
                        // The fade starts once, when the finger first leaves the ring.
                        if (isDeletingEvent == null) startPaintTimeMarkerAlphaAnimator();
                        // A copy: the framework recycles the event after dispatch.
                        isDeletingEvent = MotionEvent.obtain(event);
                        
                    } 
                    
                    else {

                        // Returning near the ring cancels deletion and resumes editing the handle.
                        isDeletingEvent = null;
                        editPositionInMinutes = calcPositionInMinutes(event);

                        ActiveInterval newInterval;
                        // A start dragged past its end snaps to 0 if the interval began within the
                        // first 30 minutes, else clamps to the end, giving zero length. Example:
                        // (0,120) with the finger at 1425 stays (0,120); (300,120) at 500 gives
                        // (420,0); at 250 it gives (240,180).
                        if (aNearestPartIsStart) {
                            int endTime = aNearestInterval.start + aNearestInterval.duration;
                            if (editPositionInMinutes > endTime) {
                                if (aNearestInterval.start <= 30) {
                                    editPositionInMinutes = 0;
                                } else {
                                    editPositionInMinutes = endTime;
                                }
                            } else {
                                editPositionInMinutes = roundToResolution(editPositionInMinutes);
                            }
                            newInterval = new ActiveInterval(editPositionInMinutes, endTime - editPositionInMinutes);
                        } else {
                            // An end dragged before its start snaps to 1440 if it was within 30
                            // minutes of midnight, else clamps to the start. Example: (1200,240)
                            // with the finger at 10 stays ending at 1440; (300,120) at 200 gives
                            // (300,0).
                            if (editPositionInMinutes < aNearestInterval.start) {
                                // end close to midnight snaps to 24:00
                                if (aNearestInterval.start + aNearestInterval.duration >= MINUTES_PR_DAY - 30) {
                                    editPositionInMinutes = MINUTES_PR_DAY;
                                } else {
                                    editPositionInMinutes = aNearestInterval.start;
                                }
                            } else {
                                editPositionInMinutes = roundToResolution(editPositionInMinutes);
                            }
                            newInterval = new ActiveInterval(aNearestInterval.start, editPositionInMinutes - aNearestInterval.start);
                        }
                        aNearestInterval = newInterval;
                        // The new object replaces the old one at the same index and becomes the
                        // held interval.
                        aActiveIntervals.set(aNearestIntervalIndex, newInterval);
                    }
                    invalidate();
                }
            }
            // True only while a handle is held, telling the framework this listener consumed the
            // event.
            return onHandle;
        }

        /**
         * Clears the reference so a later start creates a new animator.
         */
        private void stopPaintTimeMarkerAnimator() {
            if (paintTimeMarkerAlphaAnimator != null) {
                paintTimeMarkerAlphaAnimator.cancel();
                paintTimeMarkerAlphaAnimator = null;
            }
        }

        /**
         * Fades the label from 1 to 0 over a second through setTimeMarkerAlpha; start sets the
         * fade flag so the label keeps drawing, and end resets alpha and flag.
         */
        private void startPaintTimeMarkerAlphaAnimator() {
            paintTimeMarkerAlphaAnimator = new ObjectAnimator();
            paintTimeMarkerAlphaAnimator.setPropertyName("timeMarkerAlpha");
            paintTimeMarkerAlphaAnimator.setTarget(EditScheduleView.this);
            paintTimeMarkerAlphaAnimator.setFloatValues(1.0f, 0.0f);
            paintTimeMarkerAlphaAnimator.setDuration(1000);
            paintTimeMarkerAlphaAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    aFadeOutTimeMarker = true;
                    invalidate();
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    resetTimeMarkerAnimation();
                }
            });
            paintTimeMarkerAlphaAnimator.start();


        }

        /**
         * True once the touch is further than the delete distance from the ring, inside or
         * outside.
         */
        private boolean isFarAwayFromCircle(MotionEvent event) {
            return calcDistanceFromCircle(event) > farAwayFromCircleDistance;
        }

        /**
         * Absolute difference between the touch's distance from the centre and the ring radius.
         */
        private int calcDistanceFromCircle(MotionEvent event) {
            int distance = calcDistance(event.getX(), event.getY(), centerX, centerY);
            return Math.abs(radiusForDots - distance);
        }

        /**
         * Returns the nearest tappable dot when the touch is within reach of the ring, else -1; on
         * a tie the later dot wins.
         */
        private int getDot(MotionEvent event) {
            int dot = -1;
            if (calcDistanceFromCircle(event) < maxHandleDistanceForSelect) {

                int minDistance = Integer.MAX_VALUE;
                for (int i = 0; i < DOT_COUNT; i++) {
                    int minutes = i * MINUTES_PER_DOT;
                    // Only dots on a 30-minute boundary count, which are the even indexes.
                    if (minutes % SCHEDULE_RESOLUTION_MINUTES == 0) {
                        float dotX = centerX + sin[i % DOT_COUNT] * radiusForDots;
                        float dotY = centerY - cos[i % DOT_COUNT] * radiusForDots;
                        int distance = calcDistance(dotX, dotY, event.getX(), event.getY());
                        
                        minDistance = Math.min(minDistance, distance);
                        if (minDistance == distance) dot = i;
                    }
                }
                
            }
            return dot;
        }
    }

    // angle measured clockwise from the top of the circle, mapped to minutes of the day
    private int calcPositionInMinutes(MotionEvent event) {
        int x = (int) (event.getX() - centerX);
        int y = (int) (-(event.getY() - centerY));
        
        // Flips y to point up, then turns atan2's counter-clockwise angle from the right into a
        // clockwise angle from the top. Example: a touch right of centre gives π/2, which is 360
        // minutes; straight below gives π, which is 720.
        double rads = -(x == 0 ? (y > 0 ? Math.PI/2.0 : Math.PI*1.5) : Math.atan2(y, x)) + Math.PI/2.0;

        float angle = (float) rads;
        
        // The raw angle lies in [-π/2, 3π/2), so one wrap brings it into [0, 2π).
        if (angle < 0) {
            angle += 2.0 * Math.PI;
        }
        
        // The result runs from 0 to 1439, so 1440 only comes from the end-handle snap.
        return (int) (MINUTES_PR_DAY * angle / (2.0f*Math.PI));
    }

    /**
     * Draws the drag-time label in the ring's centre and formats times for the copy bar.
     */
    private class DrawTimeMarkerHelper {
        
        private final StringBuilder sb = new StringBuilder();                
        
        public void drawTimeMarkers(Canvas canvas, int minutes, boolean draw24) {
            String timeText = formatTime(minutes, draw24);
            
            Rect bounds = new Rect();
            dragTimeTextPaint.getTextBounds(timeText, 0, timeText.length(), bounds);
            // Applies the fade alpha to the shared paint before drawing.
            int alpha = (int) ((timeMarkerAlpha * 255.0f));
            dragTimeTextPaint.setAlpha(alpha);
            
            canvas.drawText(timeText, centerX, centerY + bounds.height() / 2, dragTimeTextPaint);
        }
        
        /**
         * Rounds to 30 minutes and wraps at a day; draw24 shows midnight as 24:00 for an end time.
         * Example: 1430 rounds to 1440 and shows "00:00" as a start or "24:00" as an end; 545
         * shows "09:00".
         */
        private String formatTime(int minutes, boolean draw24) {
            int roundedMinutes = roundToResolution(minutes);
            roundedMinutes = roundedMinutes % MINUTES_PR_DAY;
            
            if (draw24 && roundedMinutes == 0) {
                roundedMinutes = MINUTES_PR_DAY;
            }

            int hours = roundedMinutes / 60;
            int minutesOfHour = roundedMinutes - (hours * 60);
            String timeText = "";

            if (hours < 10) sb.append("0");
            sb.append(hours);
            sb.append(":");
            if (minutesOfHour < 10) sb.append("0");
            sb.append(minutesOfHour);
            timeText = sb.toString();
            // Clears the shared builder so the next call starts empty.
            sb.setLength(0);
            
            return timeText;
        }

    }

    

    /**
     * Reuses one Path for every arc; the canvas field is set at the start of each drawActiveArcs
     * call.
     */
    private class DrawArcHelper {
        private final Path path = new Path();
        private Canvas canvas;
        
        public void drawActiveArcs(Canvas canvas) {
            
            this.canvas = canvas;
            if (!aAnimateActiveIntervals) {            
                for (ActiveInterval activeInterval : aActiveIntervals) {
                    Point touchOffset = null;
                    // The interval being deleted is drawn shifted toward the finger, and the
                    // canvas is shifted back afterwards so later arcs are unaffected.
                    boolean currentIsBeingDeleted = isDeletingEvent != null && activeInterval == aNearestInterval;
                    if (currentIsBeingDeleted) {
                        touchOffset = calcDeleteActiveIntervalTranslation();
                        canvas.translate(touchOffset.x, touchOffset.y);                    
                    }
                    drawActiveArcSegment(activeInterval.start, activeInterval.start + activeInterval.duration, true, currentIsBeingDeleted);
                    if (touchOffset != null) {
                        canvas.translate(-touchOffset.x, -touchOffset.y);
                    }
                }
            }
            else {
                drawCopyAnimation();
            }
        }

        /**
         * Each arc shrinks toward or grows from its midpoint. Example: (120,240) at factor 0.125
         * draws 150 to 330; at 0.5 the working arc has zero length at 240; at 1 it is the full 120
         * to 360.
         */
        private void drawCopyAnimation() {
            if (scheduleAnimationFactor < 0.5) {
                float factor = scheduleAnimationFactor * 2.0f;
                for (ActiveInterval activeInterval : aOriginalActiveIntervals) {
                    int aHalfOfInterval = (activeInterval.start + activeInterval.duration - activeInterval.start) / 2;
                    int start = (int) (activeInterval.start + aHalfOfInterval * factor);
                    int end = (int) (activeInterval.start + activeInterval.duration - aHalfOfInterval * factor);

                    drawActiveArcSegment(start, end, false, false);
                }
            } else {
                float factor = (scheduleAnimationFactor-0.5f) * 2.0f;
                for (ActiveInterval activeInterval : aActiveIntervals) {
                    int aHalfOfInterval = (activeInterval.start + activeInterval.duration - activeInterval.start) / 2;
                    int start = (int) (activeInterval.start + aHalfOfInterval - aHalfOfInterval * factor);
                    int end = (int) (activeInterval.start + activeInterval.duration - aHalfOfInterval + aHalfOfInterval * factor);
                    drawActiveArcSegment(start, end, false, false);
                }                
            }
        }

        /**
         * Offset from the held handle's dot to the latest move point, raised by a further
         * radiusForDots in y.
         */
        private Point calcDeleteActiveIntervalTranslation() {
            Point touchOffset;
            touchOffset = new Point();
            int startOrEnd = aNearestPartIsStart ? aNearestInterval.start : (aNearestInterval.start + aNearestInterval.duration);
            int dotIndex = startOrEnd / MINUTES_PER_DOT;
            
            float handleX = centerX + sin[dotIndex % DOT_COUNT] * radiusForDots;
            float handleY = centerY - cos[dotIndex % DOT_COUNT] * radiusForDots;
            
            // keep translation relative to handle
            touchOffset.x = (int) (isDeletingEvent.getX() - handleX);
            touchOffset.y = (int) (isDeletingEvent.getY() - handleY) - radiusForDots;
            return touchOffset;
        }

        /**
         * Editable arcs are rounded to 30-minute steps before drawing; animated arcs are drawn as
         * computed.
         */
        private void drawActiveArcSegment(int start, int end, boolean snapToMinutesResolution, boolean currentIsBeingDeleted) {
            if (snapToMinutesResolution) {
                start = roundToResolution(start);
                end = roundToResolution(end);
            }
            
            drawActive(start, end, !aSmall, currentIsBeingDeleted);
        }

        /**
         * Canvas arc angles start at 3 o'clock and run clockwise, so subtracting 90 degrees puts
         * minute 0 at the top. Example: 360 to 600 gives a start of 0 degrees and a sweep of 60.
         */
        private void drawActive(int start, int end, boolean drawHandles, boolean currentIsBeingDeleted) {
            try {
                float startDegrees = ((360f * (start % MINUTES_PR_DAY)) / MINUTES_PR_DAY) - 90;
                float sweep = (360f * ((end - start) % MINUTES_PR_DAY)) / MINUTES_PR_DAY;
                // A full day would give a sweep of 0 after the modulo, so it is set to a full
                // circle.
                if (end - start == MINUTES_PR_DAY) {
                    sweep = 360f;
                }
                path.reset();
                path.addArc(dotsArcBox, startDegrees, sweep);
                
                arcPaint.setColor(getSegmentColor(currentIsBeingDeleted));
                float activeCircleStrokeWidth = !aSmall ? circle_active_line_width : circle_active_line_width*3.0f/4.0f;
                arcPaint.setStrokeWidth(activeCircleStrokeWidth);
                
                canvas.drawPath(path, arcPaint);
                
                if (drawHandles) {
                    
                    handlePaint.setColor(getSegmentColor(currentIsBeingDeleted));
                    
                    // Handles sit on the dots at or before each end; minute 1440 is dot 96, which
                    // drawHandle wraps to the top.
                    drawHandle(start / MINUTES_PER_DOT);
                    drawHandle(end / MINUTES_PER_DOT);
                }
            } catch (Exception e) {
                Log.e(TAG, "hmm", e);
            }

        }

        /**
         * Taking the dot modulo 96 keeps index 96 on the top dot rather than the offset midnight
         * slot.
         */
        private void drawHandle(int dot) {
            float cx = centerX + sin[dot % DOT_COUNT] * radiusForDots;
            float cy = centerY - cos[dot % DOT_COUNT] * radiusForDots;
            
            canvas.drawCircle(cx, cy, handle_radius, handlePaint);
        }

    }

    /**
     * Grey for the interval being deleted, red otherwise; used for arcs, handles and copy bar
     * text.
     */
    private int getSegmentColor(boolean currentIsBeingDeleted) {
        
        Resources resources = getResources();
        return currentIsBeingDeleted ?
                ResourcesCompat.getColor(resources, R.color.timestamp_grey, null) : 
                ResourcesCompat.getColor(resources, R.color.active_red, null);
    }

    /**
     * Binds to three interval text views and a copy button found in this view's third ancestor,
     * and fills them from the working list on each draw.
     */
    class CopyBarWrapper {
        
        View copyButton;
        
        TextView[] intervalTv;
        
        /**
         * Runs the lookup only until the text views are found; later calls do nothing.
         */
        void init() {
            if (intervalTv == null) {
                // Requires the view to be attached at least three levels deep, under a group
                // holding these ids.
                ViewParent parent = getParent().getParent().getParent();
                if (parent instanceof ViewGroup) {
                    ViewGroup groupParent = (ViewGroup) parent;
                    
                    intervalTv = new TextView[3];
                    intervalTv[0] = (TextView) groupParent.findViewById(R.id.interval1Tv); 
                    intervalTv[1] = (TextView) groupParent.findViewById(R.id.interval2Tv); 
                    intervalTv[2] = (TextView) groupParent.findViewById(R.id.interval3Tv); 
                    
                    copyButton = groupParent.findViewById(R.id.button);                            
                }
            }
            
        }

        void draw() {
            init();
            
            // A shallow copy is sorted, so the live list keeps the order aNearestIntervalIndex
            // relies on and identity checks still match.
            List<ActiveInterval> clone = new ArrayList<ActiveInterval>(aActiveIntervals);
                        
            Collections.sort(clone, new Comparator<ActiveInterval>() {
                @Override
                public int compare(ActiveInterval lhs, ActiveInterval rhs) {
                    return lhs.start - rhs.start;
                }
            }); 
            
            // Fills one text view per interval in start order; breakAtDot keeps the count within
            // the three views.
            for (int i = 0; i<clone.size(); i++) {
                intervalTv[i].setVisibility(View.VISIBLE);
                ActiveInterval activeInterval = clone.get(i);
                intervalTv[i].setText(getText(activeInterval));
                
                boolean currentIsBeingDeleted = isDeletingEvent != null && activeInterval == aNearestInterval;
                intervalTv[i].setTextColor(getSegmentColor(currentIsBeingDeleted));                
                
            }
            // Hides the text views left over when fewer than three intervals exist.
            for (int i = clone.size(); i<intervalTv.length; i++) {
                intervalTv[i].setVisibility(View.GONE);                
            }
        }

        /**
         * Formats as start - end, with midnight shown as 00:00 at the start and 24:00 at the end.
         */
        private String getText(ActiveInterval activeInterval) {
            String txt = "";
            txt += aDrawTimeMarkerHelper.formatTime(activeInterval.start, false);
            txt += " - ";
            txt += aDrawTimeMarkerHelper.formatTime(activeInterval.start + activeInterval.duration, true);
            return txt;
        }
        
    }

}
