/*
 * Error for profile retrieval. Its constructor resolves long and short display text by error code
 * from the profile section of app_errors.xml.
 */
package com.pelvatix.fios.voice.exceptions;

import android.content.Context;

import com.pelvatix.fios.voice.exceptions.parsers.GetProfileUnitError;
import com.pelvatix.linea.xml.XmlParser;

import java.io.InputStream;

public class FDVProfileException extends FDVException {

    private static final long serialVersionUID = -7323329504147168128L;

    public FDVProfileException(Context context, long errorCode, String errorMessage) {
        super(context, errorCode, errorMessage);
        // Deserialize
        // Get File from assets
        try (InputStream in = context.getResources().getAssets().open("app_errors.xml")) {
            GetProfileUnitError unitErrors = XmlParser.parse(in, "UTF-8",
                    GetProfileUnitError.class);

            this.displayError = unitErrors.defaultMessage;
            for (com.pelvatix.fios.voice.exceptions.parsers.Error error : unitErrors.errors) {
                if (error.errorCode == errorCode) {
                    this.displayError = error.displayError;
                    // Once set, the short form takes priority in getMessage, even if the long text
                    // later falls back to the app-wide default because it was empty.
                    this.displayErrorShort = error.displayErrorShort;
                    break;
                }
            }

            if (this.displayError == null || this.displayError.isEmpty()) {
                this.displayError = getAppDefaultError(context);
            }

        } catch (Exception e) {
            // Any load or parse failure is only logged, which can leave both display fields null.
            e.printStackTrace();
        }
    }
}
