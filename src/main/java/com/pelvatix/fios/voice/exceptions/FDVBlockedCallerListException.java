/*
 * Error for loading the blocked-number list. Its constructor resolves display text from the
 * matching section of app_errors.xml.
 */
package com.pelvatix.fios.voice.exceptions;

import android.content.Context;

import com.pelvatix.fios.voice.exceptions.parsers.GetBlockedTNListUnitError;
import com.pelvatix.linea.xml.XmlParser;

import java.io.InputStream;

public class FDVBlockedCallerListException extends FDVException {

	private static final long serialVersionUID = 8451126287337277661L;

	public FDVBlockedCallerListException(Context context, long errorCode,
			String errorMessage) {
		super(context, errorCode, errorMessage);
		// Deserialize
		// Get File from assets
		try (InputStream in = context.getResources().getAssets()
				.open("app_errors.xml")) {
			GetBlockedTNListUnitError unitErrors;
			unitErrors = XmlParser.parse(in, "UTF-8",
					GetBlockedTNListUnitError.class);

			this.displayError = unitErrors.defaultMessage;
			// The first entry with a matching code replaces the section default. If the result is
			// null or empty, it falls back to the app-wide default.
			for (com.pelvatix.fios.voice.exceptions.parsers.Error error : unitErrors.errors) {
				if (error.errorCode == errorCode) {
					this.displayError = error.displayError;
					break;
				}
			}

			if (this.displayError == null || this.displayError.isEmpty()) {
				this.displayError = getAppDefaultError(context);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
