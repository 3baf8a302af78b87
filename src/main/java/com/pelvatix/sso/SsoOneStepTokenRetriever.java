/*
 * Logs in with a single form POST of email and password, then stores the session cookies the
 * server sets as tokens. retrieveTokens gives a fresh client an empty cookie store and calls
 * getTokens, which sends the request built by createPostRequest and rejects any status other than
 * 200 or 302. The dotcomsid and webmailssoID cookies are then read from that client. If either is
 * missing, getError turns a 302 redirect carrying an err query parameter into the matching
 * exception. Every IOException is reported as error 4003 with its cause attached, and the
 * renewToken argument is not used.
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
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

/**
 * Uses a single login call to retrieve tokens
 */
class SsoOneStepTokenRetriever implements SsoClient.AuthTokenRetriever {
    /**
     * Set once by the constructor and passed to SsoErrorLookup whenever an exception is built.
     */
    Context context;

    /**
     * Constructor
     *
     * @param context Context
     */
    SsoOneStepTokenRetriever(Context context) {
        this.context = context;
    }

    /**
     * Perform one-step sso login process
     */
    @Override
    public void retrieveTokens(SsoClient.AuthTokenStore tokenMgr, String email, String password, String renewToken) throws SsoAuthenticationException {

        // A new BasicCookieStore is installed on each call, so the cookie lookups below see only
        // cookies set during this login.
        DefaultHttpClient httpClient = SsoUtils.getHttpClient();
        CookieStore cookieStore = new BasicCookieStore();
        httpClient.setCookieStore(cookieStore);

        try {
            // get tokens
            HttpResponse res = getTokens(httpClient, email, password);
            // The body is consumed to release the connection; after this only the status, the
            // headers and the cookies are used.
            res.getEntity().consumeContent();

            // this request should set the cookies for the dotcomsid
            Cookie ssoCookie = SsoUtils.findCookie(httpClient, "dotcomsid");
            Cookie emailCookie = SsoUtils.findCookie(httpClient, "webmailssoID");

            // Both cookies are required. When either is missing, a 302 whose Location has an err
            // value yields that server code, and any other response yields the generic 4003.
            if (ssoCookie == null || emailCookie == null) {
                SsoAuthenticationException sqe = getError(res);
                if (sqe == null)
                    sqe = SsoErrorLookup.getException(context, 4003, "Unexpected server response, missing cookies");

                throw sqe;
            }

            // add tokens to persistent storage
            tokenMgr.setTokens(SsoConfiguration.ENVIRONMENT, ssoCookie.getValue(), emailCookie.getValue());
        } catch (IOException e) {
            // provide appropriate exception
            SsoAuthenticationException sqe = SsoErrorLookup.getException(context, 4003, "Unexpected server response, IO error");
            // For a rejected status, the cause is the HttpResponseException from getTokens, so its
            // status code remains reachable through getCause.
            sqe.initCause(e);
            throw sqe;
        }
    }

    /**
     * Perform login request
     */
    private HttpResponse getTokens(DefaultHttpClient httpClient, String email, String password) throws IOException {
        // authenticate and retrieve cookies
        Log.d("SSO2", "Requesting SSO token for '" + email + "' using OneStepTokenRetriever...");
        // Redirects are disabled on this request, so a 302 comes back unchanged and its Location
        // header can later be inspected by getError.
        HttpPost httppost = createPostRequest(email, password);
        HttpResponse res = httpClient.execute(httppost);

        // verify response
        if ((res.getStatusLine().getStatusCode() != 200) && (res.getStatusLine().getStatusCode() != 302)) {
            // Any status other than 200 or 302, for example 401 or 500, becomes an
            // HttpResponseException, which retrieveTokens reports as error 4003.
            throw new HttpResponseException(res.getStatusLine().getStatusCode(), "Server returned unexpected status code");
        }

        return res;
    }

    /**
     * Create login post request
     */
    private HttpPost createPostRequest(String email, String password) throws IOException {
        HttpPost httppost = new HttpPost(SsoConfiguration.AUTH_URL);

        // add post parameters
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        // The email goes in IDToken1 and the password in IDToken2, followed by two fixed fields;
        // the form is encoded as UTF-8.
        nameValuePairs.add(new BasicNameValuePair("IDToken1", email));
        nameValuePairs.add(new BasicNameValuePair("IDToken2", password));
        nameValuePairs.add(new BasicNameValuePair("stid", "off"));
        nameValuePairs.add(new BasicNameValuePair("clientId", "mobilefios"));
        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

        // do not follow redirects
        httppost.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, false);
        return httppost;
    }

    /**
     * Returns SsoAuthenticationException if server response was 302 with an error code, or null if no error was found
     */
    private SsoAuthenticationException getError(HttpResponse res) {
        // Only a 302 can carry an error. For example, Location "...?err=12" parses to code 12,
        // which is passed with the full URI to SsoErrorLookup. A 302 without err, or a 200,
        // returns null.
        if (res.getStatusLine().getStatusCode() == 302) {
            Header loc = res.getFirstHeader("Location");
            Uri uri = Uri.parse(loc.getValue());
            String sCode = uri.getQueryParameter("err");
            if (sCode != null) {
                int code = Integer.parseInt(sCode);
                return SsoErrorLookup.getException(context, code, "", uri);
            }
        }

        return null;
    }
}
