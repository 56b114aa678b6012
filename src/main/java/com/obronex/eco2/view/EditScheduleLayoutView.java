/*
 * Lays out seven schedule views, one per weekday, in a grid of three columns inside a FrameLayout.
 * addWeekdays sizes the cells from the screen width, stores the size and padding in static fields,
 * and positions each view through calcX and calcY. Because those fields are static, every instance
 * shares them, and positions use whatever the last addWeekdays call computed. VIEW_SIZE lets an
 * animator resize a child through setViewSize.
 */
package com.obronex.eco2.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Property;
import android.view.View;
import android.widget.FrameLayout;

import com.obronex.eco2.R;
import com.obronex.shared.model.ActiveInterval;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class EditScheduleLayoutView extends FrameLayout {
  public static final String TAG = "EditScheduleLayoutView";

  /**
   * Shared by all instances; addWeekdays overwrites this and padding.
   */
  public static int size = 300;
  public static int padding = 50;


  public static final Property<View,Integer> VIEW_SIZE =  new Property<View,Integer>(Integer.class, "viewSize") {
    @Override
    public void set(View object, Integer value) {
      // The animated view must be a direct child of an EditScheduleLayoutView, or the cast fails.
      EditScheduleLayoutView editScheduleLayoutView = (EditScheduleLayoutView) object.getParent();
      editScheduleLayoutView.setViewSize(object, value);
    }

    @Override
    public Integer get(View object) {
      return object.getLayoutParams().width;
    }
  };



  public EditScheduleLayoutView(Context context) {
    super(context);
  }

  public void addWeekdays(Map<Integer,List<ActiveInterval>> weekDaysToIntervalMap) {
    int screenWidth = getResources().getDisplayMetrics().widthPixels;

    Resources r = getContext().getResources();
    r.getDimension(R.dimen.mainscreen_circle_passive_line_width);
    r.getDimension(R.dimen.edit_schedule_handle_radius);

    // For a 1000 px screen, size is 300, the leftover width is 100 and padding is 100 / 6 = 16
    // after integer division.
    size = (int) (screenWidth * 0.3);
    padding = ( screenWidth - (size * 3));
    padding = padding / 6;

    Log.d(TAG, "addWeekdays: size=" + size + ", padding=" + padding + ", widthPixels=" + screenWidth);


    // one view per weekday
    for (int i = 0; i < 7; i++) {
      List<ActiveInterval> weekDayIntervals = weekDaysToIntervalMap.get(i);
      if (weekDayIntervals == null) {
        // A weekday missing from the map gets an empty interval list instead of null.
        weekDayIntervals = Collections.emptyList();
      }
      View weekDayView = createView(i, weekDayIntervals);
      addView(weekDayView, size, size );
    }
  }

  public void setViewSize(View v, int size) {
    // Fresh default params replace the child's current ones, and only the width and height are
    // set.
    LayoutParams lp = generateDefaultLayoutParams();
    lp.width = size;
    lp.height = size;
    updateViewLayout(v, lp);
  }

  private View createView(int weekday, List<ActiveInterval> intervals) {
    EditScheduleView view = new EditScheduleView(getContext(), weekday, intervals);
    view.setX(calcX(weekday));
    view.setY(calcY(weekday));

    return view;
  }

  public float calcY(int weekday) {
    // Integer division gives the row: weekdays 0–2 are row 0, 3–5 row 1 and 6 row 2.
    return (weekday / 3) * (size + padding);
  }

  public float calcX(int weekday) {
    // With size 300 and padding 16, weekday 4 sits in column 1 at x = 32 + 316 = 348.
    return padding * 2 + (weekday % 3) * (size + padding);
  }
}
