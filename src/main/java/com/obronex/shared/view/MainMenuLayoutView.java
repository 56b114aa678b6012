/*
 * A LinearLayout whose width is forced to half the display width, rounded down to a multiple of 8,
 * while the height follows the parent's spec.
 */
package com.obronex.shared.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MainMenuLayoutView extends LinearLayout {

	public MainMenuLayoutView(Context context) {
		super(context);
	}

	public MainMenuLayoutView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MainMenuLayoutView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int displayWidth = getContext().getResources().getDisplayMetrics().widthPixels;
		
		// For example, a 1080 px wide screen gives 540, and masking off the low three bits gives
		// 536.
		displayWidth = (displayWidth / 2) & ~7 /*make it 8px aligned*/;
		widthMeasureSpec = MeasureSpec.makeMeasureSpec(displayWidth, MeasureSpec.EXACTLY);
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	
}
