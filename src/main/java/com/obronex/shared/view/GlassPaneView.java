package com.obronex.shared.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * Supports functionality as a GlassPane, which intercepts user UI events from 
 * the ViewGroup the View is attached to. 
 */
public class GlassPaneView extends RelativeLayout {
	
	/**
	 * When enabled, it takes every touch away from its children. When locked but disabled, it
	 * takes them and reports each as a click.
	 */
	public GlassPaneView(Context context) {
		super(context);
	}

	public GlassPaneView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GlassPaneView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Enabled takes precedence over locked, so an enabled pane never calls its click handler
		// here. callOnClick runs for every intercepted event.
		if (isEnabled()) {
			// consume all touch events if isEnabled is true
			return true;
		} else if (isLockAndAcceptClicks()) {
			// notify click event handler if isLockAndAcceptClicks is true
			callOnClick();
			// and consume all touch events
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	/**
	 * False by default, so a disabled pane passes touches through.
	 */
	private boolean locked;

	/**
	 * When set to true, then nothing can be clicked, except the GlassPane
	 * itself. Useful during cross fade animation when going from one screen to another.
	 */
	public boolean isLockAndAcceptClicks() {
		return locked;
	}

	public void setLockAndAcceptClicks(boolean b) {
		this.locked = b;
	}
}
