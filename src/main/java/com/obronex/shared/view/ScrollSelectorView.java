/*
 * A ListView works as a wheel-style selector. Rows in the top and bottom thirds are faded out by
 * erasing them with DST_OUT paints, a finished touch scroll snaps the nearest row to the top, and
 * the row crossing the vertical centre is reported to a listener after a delay. The view is its
 * own scroll and item-click listener: onScrollStateChanged picks the snap target and posts the
 * notification, and computeScroll performs the snap. An optional state controller can disable the
 * view and is told of scroll events during a touch scroll.
 */
package com.obronex.shared.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

public class ScrollSelectorView extends ListView implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    public static final String TAG = ScrollSelectorView.class.getName();

    /**
     * Receives the row index from getSelectedPosition once the delay set in setOnSelectionListener
     * has passed; may be null, in which case nothing is reported.
     */
    private OnSelectionListener onSelectionListener;

    private Paint topPaint;
    private Paint bottomPaint;
    private Paint disabledPaint = new Paint();

    /**
     * Flipped on each touch-scroll state and cleared when the scroll goes idle; it decides whether
     * idle triggers a snap and whether onScroll reaches the controller.
     */
    private boolean scrolling;
    private boolean shouldSnap;
    /**
     * Adapter position to scroll to on the next computeScroll, valid only while shouldSnap is
     * true.
     */
    private int snapTo;
    private long notifyDelay;
    /**
     * Latest posted notification; a posted runnable fires only while it is still this value, so
     * replacing or nulling it cancels older ones.
     */
    private Runnable notify;

    private ScrollSelectorStateController stateController;

    public static final long DEFAULT_NOTIFY_TIMEOUT = 500l;

    public ScrollSelectorView(Context context) {
        this(context, null);
    }

    public ScrollSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The software layer gives the view its own bitmap, so the DST_OUT paints in draw() erase
        // only this list's pixels. The context-only constructor comes here too.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        super.setOnScrollListener(this);
        setOnItemClickListener(this);
    }

    public void setStateController(ScrollSelectorStateController stateController){
        this.stateController = stateController;
    }

    private int gradientColor = 0xFF000000;

    /**
     * Set Gradient Color
     */
    public void setGradientColor(int c) {
        gradientColor = c;
    }

    /**
     * Checks if this view is enabled, also consulting the state controller if one is set
     */
    @Override
    public boolean isEnabled() {
        // The view counts as enabled only when the framework flag and the controller (if any) both
        // allow it; draw uses this to choose the overlay.
        return super.isEnabled() &&
                ( stateController != null ?
                        stateController.isScrollSelectorEnabled() :
                            true );
    }


    /**
     * Draw the gradient overlay
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // Paints are built from the height at the first draw, and again after onSizeChanged.
        if (topPaint == null) {
            createPaint(canvas);
        }
        // With a height of 300 the top band is 0 to 100 and the bottom band is 200 to 300, leaving
        // the middle third unmasked.
        float top = getHeight() / 3f;
        float bottom = top * 2f;
        if (isEnabled()) {
            canvas.drawRect(0, 0, getWidth(), top, topPaint);
            canvas.drawRect(0, bottom, getWidth(), getHeight(), bottomPaint);
        }else{
            canvas.drawRect(0, 0, getWidth(), top, disabledPaint);
            canvas.drawRect(0, bottom, getWidth(), getHeight(), disabledPaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Clearing the top paint makes the next draw rebuild all the gradients for the new height.
        topPaint = null;
    }

    private void createPaint(Canvas canvas) {
        // The top gradient runs from opaque white at a sixth of the height to transparent at a
        // third. Under DST_OUT the row pixels above a sixth are fully erased and fade back in by a
        // third: at height 300 they are gone from 0 to 50 and fade from 50 to 100.
        LinearGradient topGradient = new LinearGradient(0, 0.5f * getHeight() / 3f, 0, getHeight() / 3f,
                0xFFFFFFFF, 0x00FFFFFF,
                Shader.TileMode.CLAMP);
        topPaint = new Paint();
        topPaint.setAntiAlias(true);
        topPaint.setShader(topGradient);
        topPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        // The mirror of the top gradient: pixels are kept at two thirds of the height and fully
        // erased from five sixths down (200 to 250, then 250 to 300 at height 300).
        LinearGradient bottomGradient = new LinearGradient(0, 2f * canvas.getHeight() / 3f, 0, 2.5f * canvas.getHeight() / 3f,
                0x00FFFFFF, 0xFFFFFFFF,
                Shader.TileMode.CLAMP);
        bottomPaint = new Paint();
        bottomPaint.setAntiAlias(true);
        bottomPaint.setShader(bottomGradient);
        bottomPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        disabledPaint.setColor( 0xFFFFFFFF );
        disabledPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

    }

    /**
     * When the scroll has ended, snap to the closest row
     */
    @Override
    public void computeScroll() {
        super.computeScroll();
        if (shouldSnap) {
            // Puts the chosen row at the top edge over 300 ms, and the flag is cleared so the snap
            // is issued only once.
            smoothScrollToPositionFromTop(snapTo, 0, 300);
            shouldSnap = false;
        }
    }

    /**
     * Handle scroll state changes
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        Log.d(TAG, "onScrollStateChanged: scrollState=" + scrollState);
        switch (scrollState) {
            case SCROLL_STATE_TOUCH_SCROLL:
                Log.d(TAG, "onScrollStateChanged: touch");
                // No break follows, so this case falls through to the fling log and break; when
                // the flag becomes true, any pending notification is dropped.
                scrolling = !scrolling;
                if (scrolling) {
                    notify = null;
                }
            case SCROLL_STATE_FLING:
                Log.i(TAG, "onScrollStateChanged: fling");
                break;
            case SCROLL_STATE_IDLE:
                if (scrolling) {
                    View first = view.getChildAt(0);
                    if (first != null) {
                        // If the first visible row has more of its height above the list top than
                        // below it, for example top -40 and bottom 20, the next row becomes the
                        // snap target, otherwise that row itself.
                        if (Math.abs(first.getTop()) >= Math.abs(first.getBottom())) {
                            snapTo = view.getFirstVisiblePosition() + 1;
                        } else {
                            snapTo = view.getFirstVisiblePosition();
                        }
                        shouldSnap = true;
                    }
                }
                Log.d(TAG, "onScrollStateChanged: scrolling=" + scrolling + ", notifying " + getSelectedPosition());
                // The position is read when the scroll goes idle, before any snap has run, and
                // captured for the delayed runnable.
                final int selectedPosition = getSelectedPosition();
                postDelayed(notify = new Runnable() {

                    @Override
                    public void run() {
                        if (notify == this) {
                            if (onSelectionListener != null) {
                                onSelectionListener.itemSelected(selectedPosition);
                            }
                            notify = null;
                        }
                    }
                }, notifyDelay);

                scrolling = false;
                break;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Controller events are sent only while a touch scroll is in progress, not during
        // fling-only movement.
        if (scrolling && stateController != null) {
            stateController.scrollSelectorEvent();
        }
    }

    /**
     * The view is its own scroll listener; other listeners are ignored.
     */
    @Override
    public void setOnScrollListener(OnScrollListener l) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Scrolls the tapped row so its centre meets the list centre: with a list of 300 and a row
        // of 60 it ends 120 from the top, over 100 ms.
        smoothScrollToPositionFromTop(position, getHeight() / 2 - view.getHeight() / 2, 100);
    }

    /**
     * Finds the visible row whose on-screen span strictly contains the list's vertical midpoint,
     * using screen coordinates made relative to the list top. With a height of 300 the midpoint is
     * 150, so a row spanning 120 to 180 is returned. If no row straddles the midpoint, for example
     * when it falls exactly on a boundary, the result is 0.
     */
    public int getSelectedPosition() {

        int first = getFirstVisiblePosition();
        int last = getLastVisiblePosition();
        int middle = getHeight() / 2;
        int offset;
        { // top of control relative to the screen
            int[] xy = new int[2];
            getLocationOnScreen(xy);
            offset = xy[1];
        }

        for (int i = first; i <= last; ++i) {
            View v = getChildAt(i - first);
            final int from;
            final int to;
            if (v != null) {
                int[] xy = new int[2];
                v.getLocationOnScreen(xy);
                from = xy[1];
                to = from + v.getHeight();
                Log.d(TAG, "getSelectedPosition: " + i + ": middle=" + middle + ", from/to=" + (from - offset) + "/" + (to - offset));
            } else {
                Log.d(TAG, "getSelectedPosition: no child at " + i);
                continue;
            }

            if (from - offset < middle && to - offset > middle) {
                Log.d(TAG, "getSelectedPosition: returning " + i);
                return i;
            }
        }

        Log.d(TAG, "getSelectedPosition: returning " + 0);
        return 0;
    }

    /**
     * Register a callback to fire when a selection has been made
     */
    public void setOnSelectionListener(OnSelectionListener listener, long delay) {
        onSelectionListener = listener;
        // The delay, in milliseconds, passes to postDelayed for every later notification.
        notifyDelay = delay;
    }


    public boolean isScrolling() {
        // Stays true after scrolling stops until the pending notification has fired or been
        // dropped.
        return scrolling || notify != null;
    }

    /**
     * Interface definition for a callback to be invoked when
     * the a selection has been made on <code>ScrollSelectorView</code>.
     */
    public interface OnSelectionListener {

        /**
         * Callback method to be invoked when an selection has been made on a
         * <code>ScrollSelectorView</code>.
         *
         * @param position The position of the selection
         */
        public void itemSelected(int position);

    }

}
