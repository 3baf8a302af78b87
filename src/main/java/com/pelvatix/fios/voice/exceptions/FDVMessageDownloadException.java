/*
 * Error for voicemail downloads, with display text resolved by error code from the voicemail
 * download section of app_errors.xml. It also defines a transcode error code and a message prefix.
 */
package com.pelvatix.fios.voice.exceptions;

import android.content.Context;

import com.pelvatix.fios.voice.exceptions.parsers.VoicemailDownloadUnitError;
import com.pelvatix.linea.xml.XmlParser;

import java.io.InputStream;

public class FDVMessageDownloadException extends FDVException {

    public static final long VOICEMAIL_TRANSCODE_EXCEPTION = 300;
    public static final String VOICEMAIL_TRANSCODE_EXCEPTION_MESSAGE = "Unable to transcode Voicemail. Errorcode=";
    private static final long serialVersionUID = 77080092095744029L;

    public FDVMessageDownloadException(Context context, long errorCode, String errorMessage) {
        super(context, errorCode, errorMessage);
        // Deserialize
        // Get File from assets
        try (InputStream in = context.getResources().getAssets().open("app_errors.xml")) {
            VoicemailDownloadUnitError unitErrors = XmlParser.parse(in, "UTF-8",
                    VoicemailDownloadUnitError.class);

            this.displayError = unitErrors.defaultMessage;
            // The first matching entry overrides the section default. If that leaves nothing to
            // show, the app-wide default from getAppDefaultError is used.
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
            // A missing asset or a parse failure is only logged, so displayError may stay null.
            e.printStackTrace();
        }
    }
}
