/*
 * Holds when a rule applies, as a list of day-and-hour segments read from JSON under the name
 * timeSegments. It starts with one default Segment.
 */
package com.pelvatix.bhr4.models;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Schedule {
	public boolean activeDuring;
	@SerializedName("timeSegments")
	public List<Segment> segments = new ArrayList<Segment>();
	
	public Schedule() {
		segments.add(new Segment());
	}
	
	@Override
	public String toString() {
		return activeDuring ? ("Active " + TextUtils.join(",  ", segments)) : ("Inactive " + TextUtils.join(",  ", segments));
	}
}
