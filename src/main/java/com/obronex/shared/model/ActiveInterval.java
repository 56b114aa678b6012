package com.obronex.shared.model;

/**
 * Defines amount of time when a room should be heated 
 */
public class ActiveInterval {
	/**
	 * Defines number of minutes from 00:00 (midnight) when heating started. Counted from the beginning of the day. 0 - means that the heating started at midnight. 
	 * Granularity equals 15 minutes.
	 */
	public final int start;		
	/**
	 * Defines how long heating lasted. This is measured in minutes.
	 * Granularity equals 15 minutes.
	 */
	public final int duration;
	
	/**
	 * Both start and duration must be multiples of 15.
	 */
	public ActiveInterval(int start, int duration) {
		// Only divisibility is checked, so negative multiples such as -15 and values past one day
		// are accepted.
		if (start % 15 != 0 || duration % 15 != 0) 
			throw new IllegalArgumentException("mod 15");
		this.start = start;
		this.duration = duration;
	}


}
