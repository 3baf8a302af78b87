/*
 * Error for call-log deletions, with display text resolved from the delete section of the
 * call-sync errors in app_errors.xml.
 */
package com.pelvatix.fios.voice.exceptions;

import android.content.Context;

import com.pelvatix.fios.voice.exceptions.parsers.CallSyncUnitError_Delete;
import com.pelvatix.linea.xml.XmlParser;

import java.io.InputStream;

public class FDVCallDeleteException extends FDVException {

	private static final long serialVersionUID = -4889685357277103037L;

	public FDVCallDeleteException(Context context, long errorCode,
			String errorMessage) {
		super(context, errorCode, errorMessage);
		// Deserialize
		// Get File from assets
		try (InputStream in = context.getResources().getAssets()
				.open("app_errors.xml")) {
			CallSyncUnitError_Delete unitErrors = XmlParser.parse(in,
					"UTF-8", CallSyncUnitError_Delete.class);

			this.displayError = unitErrors.defaultMessage;
			// The first matching code wins. An empty result takes the app-wide default, and an
			// asset or parse failure leaves displayError at whatever it held when the failure
			// happened.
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
