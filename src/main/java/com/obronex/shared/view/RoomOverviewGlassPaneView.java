/*
 * A glass pane sized to the screen width minus 32 dp, rounded down to a multiple of 8; the height
 * follows the parent's spec and touch handling is inherited.
 */
package com.obronex.shared.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

public class RoomOverviewGlassPaneView extends GlassPaneView {
	
	public RoomOverviewGlassPaneView(Context context) {
		super(context);
	}

	public RoomOverviewGlassPaneView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoomOverviewGlassPaneView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Resources res = getContext().getResources();
		// screen width minus 32dp
		int displayWidth = res.getDisplayMetrics().widthPixels - 32* res.getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT;
	    // For example, at 1080 px and density 420 dpi the margin is 32*420/160 = 84, leaving 996,
	    // which rounds down to 992.
	    displayWidth = displayWidth & ~7;
		
		widthMeasureSpec = MeasureSpec.makeMeasureSpec(displayWidth, MeasureSpec.EXACTLY);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
}
