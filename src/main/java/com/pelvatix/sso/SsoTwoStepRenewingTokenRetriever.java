/*
 * Obtains session tokens, preferring a silent renewal with a stored renew token and falling back
 * to a two-request login. retrieveTokens first calls renewTokens, which plants the renew token as
 * a VOLRememberMe cookie and sends a GET to the renew URL. Only if that does not yield both
 * dotcomsid and webmailssoID does it run startSession with the email and then getTokens with the
 * password, on the same client. All requests share that client's cookie store and disable
 * redirects, so checkForErrors can read error codes from 302 Location headers. On success both
 * tokens are stored, and a returned VOLRememberMe cookie becomes the new renew token.
 */
package com.pelvatix.sso;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

/**
 * Uses the renew token, if available, allowing non-interactive login
 */
class SsoTwoStepRenewingTokenRetriever implements SsoClient.AuthTokenRetriever {
    /**
     * Set once by the constructor and used only to build exceptions through SsoErrorLookup.
     */
    Context context;

    SsoTwoStepRenewingTokenRetriever(Context context) {
        this.context = context;
    }

    /**
     * Retrieves auth tokens using the specified user parameters and a renew token (if it exists). No credentials are stored
     */
    @Override
    public void retrieveTokens(SsoClient.AuthTokenStore tokenMgr, String email, String password, String renewToken) throws SsoAuthenticationException {
        // create http client
        DefaultHttpClient httpClient = SsoUtils.getHttpClient();

        try {
            // authenticate and get cookies
            Log.d("SSO2", "Requesting SSO token for '" + email + "' using TwoStepRenewingTokenRetriever...");
            // The fallback runs only when renewal fails. startSession must come first, because it
            // verifies that AMAuthCookie exists before getTokens sends the password on the same
            // client.
            if (!renewTokens(httpClient, renewToken)) {
                startSession(httpClient, email);
                getTokens(httpClient, password);
            }
            // this request should set the cookies we need
            Cookie ssoCookie = SsoUtils.findCookie(httpClient, "dotcomsid");
            Cookie emailCookie = SsoUtils.findCookie(httpClient, "webmailssoID");
            Cookie renewCookie = SsoUtils.findCookie(httpClient, "VOLRememberMe");
            if (ssoCookie == null || emailCookie == null) {
                // missing tokens, cannot proceed
                throw SsoErrorLookup.getException(context, 4003, "Missing cookies");
            }

            // add tokens to persistent storage
            tokenMgr.setTokens(SsoConfiguration.ENVIRONMENT, ssoCookie.getValue(), emailCookie.getValue());
            // setRenewToken is called only when the server returned a VOLRememberMe cookie; if
            // none came back, the token store is not touched for it.
            if (renewCookie != null) {
                tokenMgr.setRenewToken(renewCookie.getValue());
            }
        } catch (IOException e) {
            // otherwise, unexpected error
            SsoAuthenticationException sqe = SsoErrorLookup.getException(context, 4003, "Unexpected server response");
            // Any IOException from the requests becomes error 4003, with the original kept as the
            // cause.
            sqe.initCause(e);
            throw sqe;
        }
    }

    /**
     * Returns true only when a non-empty renewToken was given and the GET left both dotcomsid and
     * webmailssoID in the cookie store. A null or empty token returns false without sending any
     * request. The response status is not checked; success is judged by the cookies alone.
     */
    private boolean renewTokens(DefaultHttpClient httpClient, String renewToken) throws IOException {
        boolean success = false;

        if (renewToken != null && renewToken.length() > 0) {
            // add the renew token to the cookie store
            BasicClientCookie cookie = new BasicClientCookie("VOLRememberMe", renewToken);
            // The domain and path are set on the cookie so that the store attaches it to the renew
            // request.
            cookie.setDomain(".pelvatix.com");
            cookie.setPath("/");
            httpClient.getCookieStore().addCookie(cookie);

            // issue get to the renew url to receive proper tokens
            HttpGet get = new HttpGet(SsoConfiguration.AUTH_RENEW_URL);
            // The response is not redirected, so only cookies set by this first response are
            // collected.
            get.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, false);
            HttpResponse res = httpClient.execute(get);
            consumeContent(res);

            // this request should set the cookies we need
            Cookie ssoCookie = SsoUtils.findCookie(httpClient, "dotcomsid");
            Cookie emailCookie = SsoUtils.findCookie(httpClient, "webmailssoID");

            success = (ssoCookie != null && emailCookie != null);
        }

        return success;
    }

    /**
     * Perform login request (first step). this just creates a session on the server but we don't get any cookies yet.
     */
    private void startSession(DefaultHttpClient httpClient, String email) throws IOException {
        // create request with email, don't pass password
        HttpPost httppost = createPostRequest(new BasicNameValuePair("IDToken1", email), new BasicNameValuePair("aamAuth", "Y"), new BasicNameValuePair("minimalView", "Y"),
                new BasicNameValuePair("RemMe", "on"), new BasicNameValuePair("clientId", "mobilefios"));
        // Only the email is sent in this step. The fixed fields aamAuth, minimalView, RemMe and
        // clientId are sent identically in both steps.
        HttpResponse res = httpClient.execute(httppost);

        // consume body
        consumeContent(res);

        // verify response
        checkForErrors(res);

        // this request should be successful and create a session
        Cookie cookie = SsoUtils.findCookie(httpClient, "AMAuthCookie");
        // When the response is free of errors but has no AMAuthCookie, there is no session to
        // continue, so this step fails with 4003 before the password is ever sent.
        if (cookie == null) {
            throw SsoErrorLookup.getException(context, 4003, "Missing AMAuthCookie");
        }
    }

    /**
     * Perform login request (second step). make the sso call to get the tokens
     */
    private void getTokens(DefaultHttpClient httpClient, String password) throws IOException {
        // continue the session, passing the password
        HttpPost httppost = createPostRequest(new BasicNameValuePair("IDToken1", password), new BasicNameValuePair("aamAuth", "Y"), new BasicNameValuePair("minimalView", "Y"),
                new BasicNameValuePair("RemMe", "on"), new BasicNameValuePair("clientId", "mobilefios"));
        // The password travels in IDToken1, the same field the first step used for the email.
        HttpResponse res = httpClient.execute(httppost);

        // consume body
        consumeContent(res);

        // verify response
        checkForErrors(res);
    }

    /**
     * Consumes the response entity, if available
     */
    private void consumeContent(HttpResponse res) throws IOException {
        // A null response, or a response without an entity, is skipped instead of being consumed.
        if (res != null) {
            HttpEntity ent = res.getEntity();
            if (ent != null)
                ent.consumeContent();
        }
    }

    /**
     * Create request for sso
     */
    private HttpPost createPostRequest(BasicNameValuePair... nvps) throws IOException {
        // add post parameters
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        // The pairs are added in argument order, which sets their order in the encoded form body.
        for (BasicNameValuePair nvp : nvps) {
            nameValuePairs.add(nvp);
        }

        // create url
        HttpPost httppost = new HttpPost(SsoConfiguration.AUTH_URL);

        // add params, do not follow redirects
        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
        // Redirects are off, so a 302 and its Location reach checkForErrors instead of being
        // followed.
        httppost.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, false);
        return httppost;
    }

    /**
     * Generates an error from the server, if one exists
     */
    private void checkForErrors(HttpResponse res) throws SsoAuthenticationException {
        // look for captcha
        if (res.getFirstHeader("Requirescaptcha") != null)
            if (res.getFirstHeader("Requirescaptcha").getValue().equalsIgnoreCase("true")) {
                // A Requirescaptcha header equal to "true" in any letter case throws 4004. It is
                // checked before the status, so it takes precedence over a 302 error code.
                throw SsoErrorLookup.getException(context, 4004, "");
            }

        // on error the server responds with a 302 redirect to an error page.
        // the error code is in the Location header
        if (res.getStatusLine().getStatusCode() == 302) {
            Header loc = res.getFirstHeader("Location");
            Uri uri = Uri.parse(loc.getValue());
            String sCode = uri.getQueryParameter("err");
            // For example, Location "...?err=7" throws code 7 with the URI. A 302 without err, or
            // any other status, returns normally, and the cookie checks that follow decide the
            // outcome.
            if (sCode != null) {
                int code = Integer.parseInt(sCode);

                throw SsoErrorLookup.getException(context, code, "", uri);
            }
        }
    }
}
