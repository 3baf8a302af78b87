/*
 * Reads the login cookies that a WebView session left in the shared CookieManager and stores them
 * as tokens, without any network request. The cookie string for the auth URL is split on ';' and
 * '=', and names are matched ignoring case. dotcomsid and webmailssoID are required and
 * VOLRememberMe is optional. The email, password and renewToken arguments are unused.
 */
package com.pelvatix.sso;

import android.content.Context;
import android.net.Uri;
import android.webkit.CookieManager;

/**
 * Retrieves tokens from a WebView's CookieManager
 */
class SsoWebViewTokenRetriever implements SsoClient.AuthTokenRetriever {
    Context context;

    SsoWebViewTokenRetriever(Context context) {
        this.context = context;
    }

    @Override
    public void retrieveTokens(SsoClient.AuthTokenStore tokenMgr, String email, String password, String renewToken) throws SsoAuthenticationException {
        String ssoCookie = null;
        String emailCookie = null;
        String renewCookie = null;

        CookieManager cman = CookieManager.getInstance();
        Uri.parse(SsoConfiguration.AUTH_URL);
        String cookies = cman.getCookie(SsoConfiguration.AUTH_URL);
        if (cookies != null && cookies.length() > 0) {
            String[] crd = cookies.split(";");
            for (String credential : crd) {
                String[] cnv = credential.split("=");
                // Entries that do not split into exactly two parts are skipped; for example,
                // "a=b=c" has three parts, so it is ignored.
                if (cnv.length == 2) {
                    if (cnv[0].trim().equalsIgnoreCase("dotcomsid")) {
                        ssoCookie = cnv[1].trim();
                    } else if (cnv[0].trim().equalsIgnoreCase("webmailssoID")) {
                        emailCookie = cnv[1].trim();
                    } else if (cnv[0].trim().equalsIgnoreCase("VOLRememberMe")) {
                        renewCookie = cnv[1].trim();
                    }
                }
            }
        }

        // A missing sso or email value fails with 4005; a missing renew value does not.
        if (ssoCookie == null || emailCookie == null) {
            throw SsoErrorLookup.getException(context, 4005, "Unable to find cookies in webview cookiemanager");
        }

        // add tokens to persistent storage
        tokenMgr.setTokens(SsoConfiguration.ENVIRONMENT, ssoCookie, emailCookie);
        if (renewCookie != null) {
            tokenMgr.setRenewToken(renewCookie);
        }
    }
}
