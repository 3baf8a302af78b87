/*
 * Holds a daily time window as 24-hour start and end values and formats each end on a 12-hour
 * clock.
 */
package com.pelvatix.bhr4.models;

public class Range {
	// all hours are in 24 hour clock
	public int startTimeHour;	
	public int startTimeMinute;
	public int endTimeHour;
	public int endTimeMinute;
	
	public Range() 
	{
		startTimeHour = startTimeMinute = endTimeHour = endTimeMinute = 0;
	}
	
	public String getStartTime()
	{
		return toString(startTimeHour, startTimeMinute);
	}
	
	public String getEndTime()
	{
		return toString(endTimeHour, endTimeMinute);
	}
	
	@Override
	public String toString() {
		return (toString(startTimeHour, startTimeMinute) + "-" + toString(endTimeHour, endTimeMinute)); 
	}
	
	/**
	 * Hour 0 becomes 12 AM, 12 becomes 12 PM and 13 becomes 1 PM; for example, 13 and 5 give "1:05
	 * PM", with the minutes zero-padded.
	 */
	public String toString(int hour, int min) {
		boolean ampm;
		if (hour < 12) {
			ampm = true;
		}
		else {
			hour = hour - 12;
			ampm = false;
		}

		if (hour == 0) {
			hour = 12;
		}
		
		return String.format( ampm ? "%s:%02d AM" : "%s:%02d PM", hour, min);
	}
}
