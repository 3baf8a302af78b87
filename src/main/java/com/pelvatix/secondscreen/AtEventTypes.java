/*
 * Defines the type values that socket and history events carry, and builds a SQL-style where
 * clause that matches only the four display types, so the poll answer and result types never match
 * it.
 */
package com.pelvatix.secondscreen;

public class AtEventTypes {

	public static final String SH_POLL = "sh_poll";

	public static final String SH_GREEN_ROOM_TEXT_COMMAND = "sh_text_command";
	public static final String SH_GREEN_ROOM_IMAGE = "sh_img";
	public static final String SH_GREEN_ROOM_MEDIA = "sh_media";

	public static final String SH_POLL_ANSWERED = "poll_answered_response";
	public static final String SH_POLL_FINAL_RESPONSE = "poll_final_response";
	public static final String SH_POLL_SHOW_RESULT = "poll_sh_results";

	public static final String[] DISPLAY_EVENTS = { SH_POLL, SH_GREEN_ROOM_TEXT_COMMAND, SH_GREEN_ROOM_IMAGE, SH_GREEN_ROOM_MEDIA};

	public static final String DISPLAY_EVENTS_QUERY;

	static {
		StringBuilder q = new StringBuilder(200);
		q.append("(");
		for (int i = 0; i < DISPLAY_EVENTS.length; i++) {
			q.append("type ='").append(DISPLAY_EVENTS[i]).append("'");
			// The separator goes only between items, so the clause comes out as (type ='sh_poll'
			// OR type ='sh_text_command' OR type ='sh_img' OR type ='sh_media').
			if (i < DISPLAY_EVENTS.length - 1) {
				q.append(" OR ");
			}
		}
		q.append(")");
		DISPLAY_EVENTS_QUERY = q.toString();
	}
}
