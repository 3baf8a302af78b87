/*
 * Holds one schedule segment: the days it covers and the hour ranges within those days, formatted
 * for display.
 */
package com.pelvatix.bhr4.models;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Segment {
	/**
	 * Defaults to all seven days. Arrays.asList returns a fixed-size list, so adding or removing
	 * days throws; replace the list to change them.
	 */
	public List<Integer> daysOfTheWeek = Arrays.asList(new Integer[] { 0, 1, 2, 3, 4, 5, 6 }) ;
	public List<Range> hourRanges = new ArrayList<Range>();
	/**
	 * Indexed by day number, so 0 is Monday.
	 */
	public static final String[] DAY_NAMES = new String[] {	"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday" };
	
	public Segment() {
		hourRanges.add(new Range());
	}
	
	@Override
	public String toString() {
		ArrayList<String> daynames = new ArrayList<String>();
		for (int day : daysOfTheWeek) {
			daynames.add(DAY_NAMES[day]);
		}
		return TextUtils.join(", ", hourRanges) + " on " + TextUtils.join(", ", daynames);
	}
}
