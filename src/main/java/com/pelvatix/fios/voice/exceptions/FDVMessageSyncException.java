/*
 * Error for voicemail sync. Display text, and on a code match a short form, come from the
 * voicemail sync section of app_errors.xml.
 */
package com.pelvatix.fios.voice.exceptions;

import android.content.Context;

import com.pelvatix.fios.voice.exceptions.parsers.VoicemailSyncUnitError;
import com.pelvatix.linea.xml.XmlParser;

import java.io.InputStream;

public class FDVMessageSyncException extends FDVException {
    public static final long NO_VM_FEATURE = 2000;
    public static final String MSG_NO_VOICEMAIL = "No Voicemail";
    private static final long serialVersionUID = -7790161877233575850L;

    public FDVMessageSyncException(Context context, long errorCode, String errorMessage) {
        super(context, errorCode, errorMessage);
        // Deserialize
        // Get File from assets
        try (InputStream in = context.getResources().getAssets().open("app_errors.xml")) {
            VoicemailSyncUnitError unitErrors = XmlParser.parse(in, "UTF-8",
                    VoicemailSyncUnitError.class);

            this.displayError = unitErrors.defaultMessage;
            for (com.pelvatix.fios.voice.exceptions.parsers.Error error : unitErrors.errors) {
                if (error.errorCode == errorCode) {
                    this.displayError = error.displayError;
                    // Copying the short form means getMessage returns it whenever it is non-empty.
                    // This still holds when the long form is empty and is then replaced by the
                    // app-wide default.
                    this.displayErrorShort = error.displayErrorShort;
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
