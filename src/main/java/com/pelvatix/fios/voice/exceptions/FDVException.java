/*
 * Base checked exception that carries a numeric code, the raw error text and user-facing text.
 * Subclass constructors fill displayError, and sometimes displayErrorShort, from app_errors.xml
 * after this constructor has stored the code and text.
 */
package com.pelvatix.fios.voice.exceptions;

import android.content.Context;
import android.text.TextUtils;

import com.pelvatix.fios.voice.exceptions.parsers.AppDefaultError;
import com.pelvatix.linea.xml.XmlParser;

import java.io.InputStream;

public class FDVException extends Exception {

	public static final long serialVersionUID = 4124679305092049802L;

	public static final long GENERAL_ERROR = 100;

	/**
	 * error code of the failure
	 */
	public long errorCode;
	public String errorDescription;
	public String displayError;

	/**
	 * short form of the display error, preferred by getMessage() when set
	 */
	public String displayErrorShort;

	/**
	 * The message is kept only in errorDescription and is not passed to Exception, so getMessage
	 * relies on the display fields.
	 */
	public FDVException(Context context, long errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorDescription = errorMessage;
	}

	/**
	 * Parses the same asset as an AppDefaultError and returns its default message, or "" if
	 * loading or parsing fails.
	 */
	protected String getAppDefaultError(Context context) {
		String appDefaultError = "";
		AppDefaultError defaultError;
		// Deserialize
		// Get File from assets
		try (InputStream in = context.getResources().getAssets()
				.open("app_errors.xml")) {
			defaultError = XmlParser.parse(in, "UTF-8",
					AppDefaultError.class);
			appDefaultError = defaultError.defaultMessage;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return appDefaultError;
	}

	@Override
	public String getMessage() {
		// Returns null when no subclass set either field.
		return TextUtils.isEmpty(displayErrorShort) ? displayError : displayErrorShort;
	}

}
