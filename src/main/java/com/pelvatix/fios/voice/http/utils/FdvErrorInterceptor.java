/*
 * Runs on every response received by a client it is registered on. When the error-code header is
 * present, it reads that header and the error-message header.
 */
package com.pelvatix.fios.voice.http.utils;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.protocol.HttpContext;

/**
 *
 * An interceptor that reads the FDV error headers of the http response
 *
 */
public class FdvErrorInterceptor implements HttpResponseInterceptor {

    @Override
    public void process(HttpResponse httpResponse, HttpContext httpContext)
            throws HttpException, IOException {

        // Only the first header of each name is read. A response without the code header passes
        // through untouched. A code value that is not a valid long makes Long.parseLong throw
        // NumberFormatException out of process.
        Header errorCode = httpResponse.getFirstHeader("x-verizon-errorcode");
        if (errorCode != null) {
            // The parsed values are not used
            Long.parseLong(errorCode.getValue());
            Header errorMessage = httpResponse
                    .getFirstHeader("x-verizon-errormessage");
            if (errorMessage != null) {
                errorMessage.getValue();
            }
        }
    }
}
