/*
 * Exception for system-level failures such as I/O, JSON, SQLite or host lookup errors, turning its
 * code into a localized message and keeping the base generic text for any other code.
 */
package com.pelvatix.email.exception;

import android.content.Context;

import com.pelvatix.email.EmailConstants;
import com.pelvatix.oxygen.R;

public class EmailSystemException extends EmailException {

	private static final long serialVersionUID = 1L;

	public EmailSystemException(int ErrorCode) {
		this.errorCode = ErrorCode;
	}

	@Override
	public String getErrorMsg(Context context) {
		// The base text is assigned first, so codes outside 1281 to 1285 still return a message.
		errorMessage = super.getErrorMsg(context);

		switch (errorCode) {
		// 1282 is the code the task units throw for any unexpected failure, so it maps to the
		// general error text.
		case EmailConstants.ERROR_GENERAL_EXCP:
			errorMessage = context
					.getString(R.string.ERROR_GENERAL_EXCP);
			break;
		case EmailConstants.ERROR_IO_EXCP:
			errorMessage = context
					.getString(R.string.ERROR_IO_EXCP);
			break;

		case EmailConstants.ERROR_JSON_EXCP:
			errorMessage = context
					.getString(R.string.ERROR_JSON_EXCP);
			break;

		case EmailConstants.ERROR_SQLITE_EXCP:
			errorMessage = context
					.getString(R.string.ERROR_SQLITE_EXCP);
			break;
		case EmailConstants.ERROR_UNKNOWN_HOST:
			errorMessage = context
					.getString(R.string.ERROR_UNKNOWN_HOST);
			break;
		

		default:
			break;
		}

		return errorMessage;
	}
}
