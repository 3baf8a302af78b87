/*
 * Stand-in for android.net.http.AndroidHttpClient, which the platform no longer ships: an Apache
 * httpclient 4.0.1 client with a thread-safe connection pool, the given user agent and no
 * redirects, as the platform class had. Only the members the app calls.
 */
package android.net.http;

import android.content.Context;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.client.params.HttpClientParams;

public final class AndroidHttpClient extends DefaultHttpClient {

    private AndroidHttpClient(ThreadSafeClientConnManager manager, HttpParams params) {
        super(manager, params);
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setUserAgent(params, userAgent);
        HttpClientParams.setRedirecting(params, false);
        SchemeRegistry schemes = new SchemeRegistry();
        schemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemes.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        return new AndroidHttpClient(new ThreadSafeClientConnManager(params, schemes), params);
    }

    public static AndroidHttpClient newInstance(String userAgent, Context context) {
        return newInstance(userAgent);
    }

    public void close() {
        getConnectionManager().shutdown();
    }
}
