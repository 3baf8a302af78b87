/*
 * Checked error for block-caller requests, with display text taken from the block-caller section
 * of the bundled app_errors.xml.
 */
package com.pelvatix.fios.voice.exceptions;

import android.content.Context;
import android.text.TextUtils;

import com.pelvatix.fios.voice.exceptions.parsers.BlockCallerUnitError;
import com.pelvatix.linea.xml.XmlParser;

import java.io.InputStream;

public class FDVBlockCallerException extends FDVException {

    private static final long serialVersionUID = 6359864030307925946L;

    private static final int BLOCK_CALLER_ERROR_CODE = 2;

    public FDVBlockCallerException(Context context, long errorCode, String errorMessage) {
        super(context, errorCode, errorMessage);
        // Get File from assets
        try (InputStream in = context.getResources().getAssets().open("app_errors.xml")) {
            // Deserialize
            BlockCallerUnitError unitErrors = XmlParser.parse(in, "UTF-8",
                    BlockCallerUnitError.class);
            this.displayError = unitErrors.defaultMessage;
            // Code 2 with a non-empty server message shows that message instead of the asset
            // default. No per-code list or app-wide fallback applies here, and if the asset fails
            // to load, displayError stays null.
            if (errorCode == BLOCK_CALLER_ERROR_CODE && !TextUtils.isEmpty(errorMessage)) {
                this.displayError = errorMessage;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
