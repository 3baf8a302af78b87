/*
 * Lets task units make HTTP requests carrying SSO cookies, built from the auth token that
 * SsoClient has stored. Subclasses either protect a client of their own or take a new one from
 * getSsoProtectedHttpClient. Both paths go through protectClient, which adds the SSO and webmail
 * cookies to the client's cookie store and fails with IOException when no token exists yet.
 */
package com.pelvatix.jibe.units;

import android.content.Context;

import com.pelvatix.mammoth.HttpClientFactory;
import com.pelvatix.sso.SsoClient;

import java.io.IOException;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Any taskunit that needs to use SSO protected objects should extend from this
 * class.
 */
public abstract class BaseTaskUnit extends com.pelvatix.jibe.BaseTaskUnit {

    /**
     * Helper for subclasses to extract the userId
     */
    protected String getUserId(Context context) {
        return SsoClient.getUserId(context);
    }

    /**
     * Helper for subclasses to authenticate a AbstractHttpClient object for sso
     * cookies
     */
    protected void protect(Context context, AbstractHttpClient httpClient) throws IOException {
        protectClient(context, httpClient);
    }

    /**
     * Helper routine for subclasses
     */
    public static DefaultHttpClient getSsoProtectedHttpClient(Context context) throws IOException {
        // The client is protected before it is returned, so callers never receive one without the
        // cookies.
        DefaultHttpClient httpClient = HttpClientFactory.newInstance(60);
        protectClient(context, httpClient);
        return httpClient;
    }

    /**
     * Helper routine
     */
    public static void protectClient(Context context, AbstractHttpClient httpClient) throws IOException {
        SsoClient.AuthToken authToken = SsoClient.getToken(context);
        // A missing token ends in an IOException instead of an unauthenticated request; the
        // message asks for the login unit to run first.
        if (null == authToken)
            throw new IOException("Sso authTokens not available. SsoUnit needs to run prior to this taskunit");

        CookieStore cookies = httpClient.getCookieStore();
        // A client with no store gets a new BasicCookieStore attached, so the cookies end up in a
        // store that the client actually reads.
        if (null == cookies) {
            cookies = new BasicCookieStore();
            httpClient.setCookieStore(cookies);
        }

        // BasicCookieStore.addCookie replaces a cookie with the same name, domain and path, so
        // protecting the same client twice does not duplicate these cookies.
        cookies.addCookie(authToken.getSSOCookie());
        cookies.addCookie(authToken.getWebMailCookie());
    }
    
}
