/*
 * Error for voicemail deletions, with display text resolved by error code from the voicemail
 * delete section of app_errors.xml.
 */
package com.pelvatix.fios.voice.exceptions;

import android.content.Context;

import com.pelvatix.fios.voice.exceptions.parsers.VoicemailSyncUnitError_Delete;
import com.pelvatix.linea.xml.XmlParser;

import java.io.InputStream;

public class FDVMessageDeleteException extends FDVException {

    private static final long serialVersionUID = -6465077014948494192L;

    public FDVMessageDeleteException(Context context, long errorCode, String errorMessage) {
        super(context, errorCode, errorMessage);
        // Deserialize
        // Get File from assets
        try (InputStream in = context.getResources().getAssets().open("app_errors.xml")) {
            VoicemailSyncUnitError_Delete unitErrors = XmlParser.parse(in, "UTF-8",
                    VoicemailSyncUnitError_Delete.class);

            this.displayError = unitErrors.defaultMessage;
            // Replaces the section default with the first entry whose code matches. A null or
            // empty result is replaced by the app-wide default, and any exception leaves whatever
            // had already been assigned.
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
