package com.obronex.shared.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * When enabled, it takes every touch away from its children. When locked but disabled, it takes
 * them and reports each as a click.
 */
public class GlassPaneFrameLayout extends FrameLayout {
	
	public GlassPaneFrameLayout(Context context) {
		super(context);
	}

	public GlassPaneFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GlassPaneFrameLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Enabled takes precedence over locked. callOnClick runs for every intercepted event, not
		// once per tap.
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
