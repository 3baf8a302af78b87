/*
 * Base64 decoding of the voicemail audio that FetchVoiceMailMessage returns in its <bin>
 * element. The flags are those of android.util.Base64 (0 = DEFAULT); characters outside the
 * Base64 alphabet, such as the line breaks of a pretty-printed reply, are skipped.
 */
package com.pelvatix.fios.voice.util;

import android.util.Base64;

public class Base64Util {

	/**
	 * @param str
	 *            Base64 encoded text
	 * @param flags
	 *            android.util.Base64 flags
	 * @return the decoded bytes
	 * @throws IllegalArgumentException
	 *             when the text has incorrect padding
	 */
	public static byte[] decode(String str, int flags) {
		return Base64.decode(str, flags);
	}
}
