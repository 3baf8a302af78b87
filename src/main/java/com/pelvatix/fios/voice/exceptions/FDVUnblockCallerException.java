/*
 * Builds the user-facing message for an unblock-caller failure by parsing app_errors.xml from the
 * app assets into UnblockCallerUnitError and matching the given code against its Error entries.
 */
package com.pelvatix.fios.voice.exceptions;

import android.content.Context;

import java.io.InputStream;

import com.pelvatix.fios.voice.exceptions.parsers.Error;
import com.pelvatix.fios.voice.exceptions.parsers.UnblockCallerUnitError;
import com.pelvatix.linea.xml.XmlParser;

public class FDVUnblockCallerException extends FDVException {
	private static final long serialVersionUID = 5231712415364907860L;

	public FDVUnblockCallerException(Context context, long errorCode,
			String errorMessage) {
		super(context, errorCode, errorMessage);
		UnblockCallerUnitError parser;
		try (InputStream in = context.getResources().getAssets().open("app_errors.xml")) {
			parser = XmlParser.parse(in, "UTF-8",
					UnblockCallerUnitError.class);
			// The section default covers codes with no entry, and a matching entry replaces it. A
			// null or empty result falls back to getAppDefaultError. Any failure is only printed,
			// so displayError keeps whatever value it had reached.
			this.displayError = parser.defaultMessage;
			for (Error error : parser.errors) {
				if (error.errorCode == errorCode) {
					this.displayError = error.displayError;
					break;
				}
			}
			if (this.displayError == null || this.displayError.isEmpty())
				this.displayError = this.getAppDefaultError(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
