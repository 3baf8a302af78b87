/*
 * Lets models check themselves: validate returns a Validator whose checks run in sequence. Each
 * failure clears isValid and appends its message, so callers read one combined result.
 */
package com.pelvatix.bhr4.models;

import android.text.TextUtils;

import java.util.regex.Pattern;

public interface Validatable {
	Validator validate();
	
	public static class Validator {
		public boolean isValid = true;
		public String message = "";
		
		public void RequireString(String value, String message) {
			if (TextUtils.isEmpty(value)) {
				this.message += message;
				isValid = false;
			}
		}
		
		public void MatchPattern(String value, String regularExpression, String message, boolean required) {
			// With required false, an empty value is skipped; with required true, it must match.
			if ((required || !TextUtils.isEmpty(value)) && !Pattern.matches(regularExpression, value)) {
				this.message += message;
				isValid = false;
			}
		}
		
		public void MatchPhone(String value, String message, boolean required) {
			MatchPattern(value, "(\\d{3})-(\\d{3})-(\\d{4})", message, required);
		}
		
		public void MatchEmail(String value, String message, boolean required) {
			MatchPattern(value, "(?i)[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}", message, required);
		}
	}
}
