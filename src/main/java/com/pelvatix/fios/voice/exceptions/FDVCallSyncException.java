/*
 * Error for call-log sync, with display text resolved per error code from the call-sync section of
 * app_errors.xml.
 */
package com.pelvatix.fios.voice.exceptions;

import android.content.Context;

import com.pelvatix.fios.voice.exceptions.parsers.CallSyncUnitError;
import com.pelvatix.linea.xml.XmlParser;

import java.io.InputStream;

public class FDVCallSyncException extends FDVException {

	private static final long serialVersionUID = -801669520609107965L;

	public FDVCallSyncException(Context context, long errorCode,
			String errorMessage) {
		super(context, errorCode, errorMessage);
		// Deserialize
		// Get File from assets
		try (InputStream in = context.getResources().getAssets()
				.open("app_errors.xml")) {
			CallSyncUnitError unitErrors = XmlParser.parse(in,
					"UTF-8", CallSyncUnitError.class);

			this.displayError = unitErrors.defaultMessage;
			// The section default holds unless a listed code matches; an empty outcome then takes
			// the app-wide default.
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
