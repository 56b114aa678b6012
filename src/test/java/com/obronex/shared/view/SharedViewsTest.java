/*
 * Checks two shared view helpers in a real Activity with native graphics. A blur started again at
 * a new size during its fade-out must still draw, and ViewUtil must size a list to its rows.
 */
package com.obronex.shared.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.obronex.eco2.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SharedViewsTest {

    /**
     * Built and set up again for each test, since JUnit makes a new instance per test.
     */
    private final Activity screen = Robolectric.buildActivity(Activity.class).setup().get();

    /** An overlay opened again, at another size, while the last one still fades out. */
    @Test
    public void blurShowsWhenStartedAgainWhileFadingOutAtAnotherSize() {
        BlurImageView blur = new BlurImageView(screen);
        blur.startBlurAnimation(Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888));
        Phone.idle(700);
        // removeBlur starts the fade-out; the next start comes while it runs, with width and
        // height swapped.
        blur.removeBlur();
        blur.startBlurAnimation(Bitmap.createBitmap(120, 200, Bitmap.Config.ARGB_8888));
        Phone.idle(700);
        Bitmap shown = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        blur.draw(new Canvas(shown));
        // A pixel of 0 is fully transparent, so any other value means the blur drew.
        assertNotEquals(0, shown.getPixel(5, 5));
    }

    @Test
    public void listHeightFitsItsRows() {
        ListView list = new ListView(screen);
        list.setDividerHeight(2);
        list.setLayoutParams(new ViewGroup.LayoutParams(200, ViewGroup.LayoutParams.WRAP_CONTENT));
        list.setAdapter(new ArrayAdapter<String>(screen, android.R.layout.simple_list_item_1));
        ViewUtil.setListViewHeightBasedOnChildren(list);
        // An empty adapter gives a height of 0.
        assertEquals(0, list.getLayoutParams().height);

        list.setAdapter(new ArrayAdapter<>(screen, android.R.layout.simple_list_item_1,
                new String[] {"A row long enough to wrap onto several lines in a narrow list"}));
        FrameLayout frame = new FrameLayout(screen);
        frame.addView(list);
        // The list is put on screen so that the long row is laid out at the list's 200-pixel width
        // and wraps.
        screen.setContentView(frame);
        Phone.idle(100);
        ViewUtil.setListViewHeightBasedOnChildren(list);
        Phone.idle(100);
        // With one row, the expected height is that row's laid-out height, with no divider
        // counted.
        assertEquals(list.getChildAt(0).getHeight(), list.getHeight());
    }
}
