/*
 * Error for voicemail renewal, with display text resolved by error code from the renew section of
 * app_errors.xml.
 */
package com.pelvatix.fios.voice.exceptions;

import android.content.Context;

import com.pelvatix.fios.voice.exceptions.parsers.VoicemailRenewUnitError;
import com.pelvatix.linea.xml.XmlParser;

import java.io.InputStream;

public class FDVMessageRenewException extends FDVException {

    private static final long serialVersionUID = -3102236020503291881L;

    public FDVMessageRenewException(Context context, long errorCode, String errorMessage) {
        super(context, errorCode, errorMessage);
        // Deserialize
        // Get File from assets
        try (InputStream in = context.getResources().getAssets().open("app_errors.xml")) {
            VoicemailRenewUnitError unitErrors = XmlParser.parse(in, "UTF-8",
                    VoicemailRenewUnitError.class);

            this.displayError = unitErrors.defaultMessage;
            // The first matching entry replaces the section default. If displayError is still null
            // or empty afterwards, it takes the app-wide default, and parse failures are only
            // logged.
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
