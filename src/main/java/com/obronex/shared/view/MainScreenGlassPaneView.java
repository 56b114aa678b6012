/*
 * A glass pane whose width is forced to the full display width, whatever the parent offers; the
 * height and the touch interception come from GlassPaneView.
 */
package com.obronex.shared.view;

import android.content.Context;
import android.util.AttributeSet;

public class MainScreenGlassPaneView extends GlassPaneView {
	
	public MainScreenGlassPaneView(Context context) {
		super(context);
	}

	public MainScreenGlassPaneView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MainScreenGlassPaneView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int displayWidth = getContext().getResources().getDisplayMetrics().widthPixels;
		// The display width is used even when the parent is narrower, so the pane may extend past
		// its parent.
		widthMeasureSpec = MeasureSpec.makeMeasureSpec(displayWidth, MeasureSpec.EXACTLY);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
}
