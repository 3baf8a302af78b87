/*
 * Logs in with two POSTs on one client: the first sends the email and must yield an AMAuthCookie
 * session, and the second sends the password. retrieveTokens runs startSession and then getTokens,
 * reads dotcomsid and webmailssoID from the shared cookie store, and stores them as tokens. Each
 * step consumes its body and passes the response to checkForErrors, which turns a captcha header
 * or a 302 error redirect into an exception. IOExceptions become error 4003 with their cause
 * attached; the renewToken argument is ignored.
 */
package com.pelvatix.sso;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

/**
 * Uses two login calls (amauthcookie, then final tokens) to retrieve tokens
 */
class SsoTwoStepTokenRetriever implements SsoClient.AuthTokenRetriever {

    /**
     * Set once by the constructor and used only as the argument to SsoErrorLookup.
     */
    Context context;

    /**
     * Constructor
     *
     * @param context Context
     */
    SsoTwoStepTokenRetriever(Context context) {
        this.context = context;
    }

    /**
     * Retrieves auth tokens using the specified user parameters. No credentials are stored
     */
    @Override
    public void retrieveTokens(SsoClient.AuthTokenStore tokenMgr, String email, String password, String renewToken) throws SsoAuthenticationException {
        // create http client
        DefaultHttpClient httpClient = SsoUtils.getHttpClient();

        try {
            // authenticate and get cookies
            Log.d("SSO2", "Requesting SSO token for '" + email + "' using TwoStepTokenRetriever...");
            // The order is required: getTokens relies on the session that startSession has just
            // verified through AMAuthCookie in the same client.
            startSession(httpClient, email);
            getTokens(httpClient, password);

            // this request should set the cookies we need
            Cookie ssoCookie = SsoUtils.findCookie(httpClient, "dotcomsid");
            Cookie emailCookie = SsoUtils.findCookie(httpClient, "webmailssoID");

            // An error-free second step can still lack these cookies; that case is reported as
            // 4003 rather than being stored.
            if (ssoCookie == null || emailCookie == null) {
                // missing tokens, cannot proceed
                throw SsoErrorLookup.getException(context, 4003, "Missing cookies");
            }

            // add tokens to persistent storage
            tokenMgr.setTokens(SsoConfiguration.ENVIRONMENT, ssoCookie.getValue(), emailCookie.getValue());
        } catch (IOException e) {
            // otherwise, unexpected error
            SsoAuthenticationException sqe = SsoErrorLookup.getException(context, 4003, "Unexpected server response");
            // The original IOException is attached as the cause of the 4003 exception.
            sqe.initCause(e);
            throw sqe;
        }
    }

    /**
     * Perform login request (first step). this just creates a session on the server but we don't get any cookies yet.
     */
    private void startSession(DefaultHttpClient httpClient, String email) throws IOException {
        // create request with email, don't pass password
        HttpPost httppost = createPostRequest(new BasicNameValuePair("IDToken1", email), new BasicNameValuePair("aamAuth", "Y"), new BasicNameValuePair("clientId", "mobilefios"));
        // Only IDToken1, aamAuth and clientId are sent. Unlike the renewing variant, there are no
        // minimalView or RemMe fields.
        HttpResponse res = httpClient.execute(httppost);

        // consume response body
        res.getEntity().consumeContent();

        // verify response
        checkForErrors(res);

        // this request should be successful and create a session
        Cookie cookie = SsoUtils.findCookie(httpClient, "AMAuthCookie");
        // Failing here, before the password POST, keeps the password from being sent when the
        // server has created no session.
        if (cookie == null) {
            throw SsoErrorLookup.getException(context, 4003, "Missing AMAuthCookie");
        }
    }

    /**
     * Perform login request (second step). make the sso call to get the tokens
     */
    private void getTokens(DefaultHttpClient httpClient, String password) throws IOException {
        // continue the session, passing the password
        HttpPost httppost = createPostRequest(new BasicNameValuePair("IDToken1", password), new BasicNameValuePair("aamAuth", "Y"), new BasicNameValuePair("clientId", "mobilefios"));
        // The password is sent in IDToken1, the field that held the email in the first step.
        HttpResponse res = httpClient.execute(httppost);

        // consume response body
        res.getEntity().consumeContent();

        // verify response
        checkForErrors(res);
    }

    /**
     * Create request for sso
     */
    private HttpPost createPostRequest(BasicNameValuePair... nvps) throws IOException {
        // add post parameters
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        // Parameters keep their argument order in the encoded body.
        for (BasicNameValuePair nvp : nvps) {
            nameValuePairs.add(nvp);
        }

        // create url
        HttpPost httppost = new HttpPost(SsoConfiguration.AUTH_URL);

        // add params, do not follow redirects
        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
        // With redirects disabled, a 302 error response stays visible to checkForErrors.
        httppost.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, false);
        return httppost;
    }

    /**
     * Generates an error from the server, if one exists
     */
    private void checkForErrors(HttpResponse res) throws SsoAuthenticationException {
        // look for captcha
        if (res.getFirstHeader("Requirescaptcha") != null) {
            // The match ignores case, so "TRUE" also throws 4004. This check runs before the
            // status check.
            if (res.getFirstHeader("Requirescaptcha").getValue().equalsIgnoreCase("true")) {
                throw SsoErrorLookup.getException(context, 4004, "");
            }
        }

        // on error the server responds with a 302 redirect to an error page.
        // the error code is in the Location header
        if (res.getStatusLine().getStatusCode() == 302) {
            // For a 302 with Location "...?err=7", code 7 and the URI are passed on. Without err,
            // or for another status, the method returns normally.
            Header loc = res.getFirstHeader("Location");
            Uri uri = Uri.parse(loc.getValue());
            String sCode = uri.getQueryParameter("err");
            if (sCode != null) {
                int code = Integer.parseInt(sCode);
                throw SsoErrorLookup.getException(context, code, "", uri);
            }
        }
    }
}
