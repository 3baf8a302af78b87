/*
 * Splits the text of an address field into tokens at spaces, commas and semicolons, the same
 * separators EmailAddrEditView turns typed text into handles at. A picked suggestion is ended
 * with a space, so the field's text watcher sees a separator and makes the handle.
 */
package com.pelvatix.email.util;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.MultiAutoCompleteTextView;

public class SpaceTokenizer implements MultiAutoCompleteTextView.Tokenizer {

	private static boolean isSeparator(char c) {
		return c == ' ' || c == ',' || c == ';';
	}

	/**
	 * Walks back from the cursor to the character after the previous separator, then skips any
	 * separators up to the cursor.
	 */
	@Override
	public int findTokenStart(CharSequence text, int cursor) {
		int end = Math.min(cursor, text.length());
		int i = end;
		while (i > 0 && !isSeparator(text.charAt(i - 1))) {
			i--;
		}
		while (i < end && isSeparator(text.charAt(i))) {
			i++;
		}
		return i;
	}

	/**
	 * The index of the first separator at or after the cursor, or the text length.
	 */
	@Override
	public int findTokenEnd(CharSequence text, int cursor) {
		int len = text.length();
		int i = Math.min(cursor, len);
		while (i < len) {
			if (isSeparator(text.charAt(i))) {
				return i;
			}
			i++;
		}
		return len;
	}

	/**
	 * Appends a space unless the text already ends with a separator; spans of the text are kept.
	 */
	@Override
	public CharSequence terminateToken(CharSequence text) {
		int i = text.length();
		if (i > 0 && isSeparator(text.charAt(i - 1))) {
			return text;
		}
		if (text instanceof Spanned) {
			SpannableString sp = new SpannableString(text + " ");
			TextUtils.copySpansFrom((Spanned) text, 0, text.length(), Object.class, sp, 0);
			return sp;
		}
		return text + " ";
	}
}
