/*
 * Resolves the full and short display messages for a voicemail-not-initialized failure by parsing
 * app_errors.xml into VoiceMailNotInitializedError and matching the given code.
 */
package com.pelvatix.fios.voice.exceptions;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import com.pelvatix.fios.voice.exceptions.parsers.Error;
import com.pelvatix.fios.voice.exceptions.parsers.VoiceMailNotInitializedError;
import com.pelvatix.linea.xml.XmlParser;

public class VoiceMailNotInitializedException extends FDVException {
	private static final long serialVersionUID = -2372415673107314418L;

	public VoiceMailNotInitializedException(Context context, long errorCode,
			String errorMessage) {
		super(context, errorCode, errorMessage);
		VoiceMailNotInitializedError parser;
		InputStream in = null;
		try {
			in = context.getResources().getAssets().open("app_errors.xml");
			parser = XmlParser.parse(in, "UTF-8",
					VoiceMailNotInitializedError.class);
			// An unmatched code gets only the default message. displayErrorShort is set only when
			// an entry matches. Failures are printed and not rethrown.
			this.displayError = parser.defaultMessage;

			for (Error error : parser.errors) {
				if (error.errorCode == errorCode) {
					this.displayError = error.displayError;
					this.displayErrorShort = error.displayErrorShort;
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignored) {
				}
			}
		}

	}
}
