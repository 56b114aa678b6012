/*
 * Checks that the circular adapter reports Integer.MAX_VALUE rows and maps each position onto the
 * wrapped adapter's three rows by remainder.
 */
package com.obronex.shared.view;

import static org.junit.Assert.assertEquals;

import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CircularListAdapterTest {

    @Test
    public void positionsWrapRoundTheWrappedRows() {
        ArrayAdapter<String> hours = new ArrayAdapter<>(RuntimeEnvironment.getApplication(),
                android.R.layout.simple_list_item_1);
        hours.addAll("00", "01", "02");
        CircularListAdapter adapter = new CircularListAdapter(hours);

        assertEquals(Integer.MAX_VALUE, adapter.getCount());
        // 4 % 3 = 1, so the item is "01"; likewise 5 % 3 = 2 gives id 2.
        assertEquals("01", adapter.getItem(4));
        assertEquals(2, adapter.getItemId(5));
        // getView must build the wrapped adapter's view for the same remainder.
        TextView row = (TextView) adapter.getView(1073741807 + 1, null,
                new FrameLayout(RuntimeEnvironment.getApplication()));
        assertEquals("00", row.getText().toString()); // 1073741808 % 3 == 0
    }
}
