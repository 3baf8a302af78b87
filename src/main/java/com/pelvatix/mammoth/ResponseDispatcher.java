/*
 * Sends a request only after confirming that the app holds the INTERNET permission, using a new
 * DefaultHttpClient for each call. It then turns the live response into a ResponseEntity held
 * fully in memory. The two fetch overloads differ only in whether a CookieStore is attached
 * through an HttpContext. Both are static synchronized, so fetches through this class run one at a
 * time.
 */
package com.pelvatix.mammoth;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

class ResponseDispatcher {

    /**
     * Executes the request and captures the response.
     *
     * @param context Source for the fetch operation.
     * @param request Request to send out.
     * @return <code>ResponseEntity</code> instance.
     * @throws java.io.IOException            If the permission is missing or the request fails.
     * @throws ExecutionException Declared for callers.
     */
    public static synchronized ResponseEntity fetch(Context context, HttpUriRequest request) throws ExecutionException, IOException {
        // The permission check runs first, so a missing permission fails with IOException before
        // any network work begins.
        checkPermissions(context);
        return nonMemorableFetch(request, null);
    }

    /**
     * Executes the request with the given cookie store and captures the response.
     *
     * @param context      Source for the fetch operation.
     * @param request      Request to send out.
     * @param cookieStore  Cookie store to use during the execution.
     * @return <code>ResponseEntity</code> instance.
     * @throws java.io.IOException            If the permission is missing or the request fails.
     * @throws ExecutionException Declared for callers.
     */
    public static synchronized ResponseEntity fetch(Context context, HttpUriRequest request, CookieStore cookieStore) throws ExecutionException, IOException {
        // Same permission check, then the fetch with the caller's cookie store.
        checkPermissions(context);
        return nonMemorableFetch(request, cookieStore);
    }

    /**
     * Check Android permissions; bail with an error if the Manifest's permission configuration is missing
     * <code>android.permission.INTERNET</code> permission.
     *
     * @param context Where to start looking for the permission.
     */
    private static void checkPermissions(Context context) throws IOException {
        // checkCallingOrSelfPermission also accepts the permission when the app itself holds it,
        // not only the calling process.
        int queryResponse = context.checkCallingOrSelfPermission(Manifest.permission.INTERNET);
        if (queryResponse != PackageManager.PERMISSION_GRANTED) {
            throw new IOException("You are missing '" + Manifest.permission.INTERNET + "' permission in your manifest.");
        }

    }

    /**
     * Executes a request with a new client, without caching the response.
     *
     * @param request      Request to send out.
     * @param cookieStore  Cookie store to use during the execution.
     * @return <code>ResponseEntity</code> instance.
     */
    private static ResponseEntity nonMemorableFetch(HttpUriRequest request, CookieStore cookieStore) throws IOException {
        // A new client with library defaults for each call. It does not use HttpTransport's
        // timeouts or interceptors.
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            HttpResponse response;
            if (cookieStore != null) {
                HttpContext httpCtx = new BasicHttpContext();
                // Under the COOKIE_STORE attribute, HttpClient sends matching cookies from the store
                // and saves the cookies the response sets back into it.
                httpCtx.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
                response = client.execute(request, httpCtx);
            } else {
                response = client.execute(request);
            }

            // The body is read completely here, while the client that produced the response is still
            // in scope.
            return ResponseEntity.from(response);
        } finally {
            client.getConnectionManager().shutdown();
        }
    }
}
