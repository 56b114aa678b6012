package com.obronex.shared.view;

/**
 * Interface used to notify views which are registered to it, when something
 * interesting has happened in the ViewGroup which needs changes in the states
 * of all of the Views. This interface contains methods that cause the States of
 * all of the views it affects to change.
 */

public interface ScrollSelectorStateController {

	/**
	 * Toggle the state of all the attached views.
	 **/
	public void scrollSelectorEvent();

	/** is the scrollSelector overall enabled/disabled right now? */
	public boolean isScrollSelectorEnabled();
}
