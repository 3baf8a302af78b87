/*
 * Error for marking voicemail as read, with display text resolved by error code from its own
 * section of app_errors.xml.
 */
package com.pelvatix.fios.voice.exceptions;

import android.content.Context;

import com.pelvatix.fios.voice.exceptions.parsers.VoicemailSyncUnitError_MarkAsRead;
import com.pelvatix.linea.xml.XmlParser;

import java.io.InputStream;

public class FDVMessageMarkAsReadException extends FDVException {

    private static final long serialVersionUID = 7942952772173689895L;

    public FDVMessageMarkAsReadException(Context context, long errorCode, String errorMessage) {
        super(context, errorCode, errorMessage);
        // Deserialize
        // Get File from assets
        try (InputStream in = context.getResources().getAssets().open("app_errors.xml")) {
            VoicemailSyncUnitError_MarkAsRead unitErrors = XmlParser.parse(in, "UTF-8",
                    VoicemailSyncUnitError_MarkAsRead.class);

            this.displayError = unitErrors.defaultMessage;
            // The first entry with a matching code replaces the section default. A null or empty
            // result then takes the app-wide default, and failures are only logged.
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
