/*
 * Formats tweet timestamps and counts for display, turns @handles, #hashtags and web URLs in a
 * TextView into clickable links, escapes text for URIs, and fetches remote media as a named stream
 * for upload. Timestamps arrive as decimal strings of epoch milliseconds, so every date method
 * starts with Long.parseLong and throws NumberFormatException on anything else. The methods keep
 * no state and share only the thresholds below.
 */
package com.pelvatix.twitter.util;

import android.content.Context;
import android.net.Uri;
import android.text.util.Linkify;
import android.util.Patterns;
import android.widget.TextView;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class AppUtils {
    
    /**
     * Thresholds in milliseconds, each built from the one before: a minute is 60,000, an hour
     * 3,600,000, a day 86,400,000 and a week 604,800,000.
     */
    private static long TIME_MIN = 1000 * 60;
    private static long TIME_HOUR = TIME_MIN * 60;
    private static long TIME_DAY = TIME_HOUR * 24;
    private static long TIME_WEEK = TIME_DAY * 7;
    private static int COUNT_THOUSAND = 1000;
    private static int COUNT_MILLION = 1000000;

    public static String getListTimeString(Context ctx, String longDate) {
        return getTwitterDateTime(longDate);
    }

    public static String getDetailTimeString(Context ctx, String longDate) {
        // Absolute form for a detail view: 12-hour time with AM/PM marker, then day, short month
        // name and four-digit year, in the default locale and time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("h:mm a, dd MMM yyyy");
        return formatter.format(new Date(Long.parseLong(longDate)));
    }

    /**
     * Twitter style relative date-time.
     * <1m => 0m, then 1m, 2m,..., 1h, 2h, ..., 1d, 2d, ..., >= 1w => 1 Feb, 5 Mar 
     */
    public static String getTwitterDateTime(String longDate) {
        long currTime = System.currentTimeMillis();
        // A timestamp in the future gives a negative elapsed time, which falls below TIME_MIN and
        // shows as "0m".
        long elapsedTime = currTime - Long.parseLong(longDate);
        String s;
        if(elapsedTime < TIME_MIN) {
            s = "0m";
        } else if( (elapsedTime >= TIME_MIN) && (elapsedTime < TIME_HOUR) ) {
            s = (elapsedTime / TIME_MIN) + "m";
        } else if( (elapsedTime >= TIME_HOUR) && (elapsedTime < TIME_DAY) ) {
            // Integer division truncates, so 150 minutes, which is 9,000,000 ms, gives 9,000,000 /
            // 3,600,000 = "2h".
            s = (elapsedTime / TIME_HOUR) + "h";
        } else if( (elapsedTime >= TIME_DAY) && (elapsedTime < TIME_WEEK) ) {
            s = (elapsedTime / TIME_DAY) + "d";
        } else {
            SimpleDateFormat formatter = new SimpleDateFormat("dd MMM");
            s = formatter.format(new Date(Long.parseLong(longDate)));
        }
        return s;
    }

    public static String getAbbrevCount(int count) {
        // Below 1000 the number is shown as is, negatives included; 1500 gives "1.50K" and
        // 2,345,678 gives "2.35M". String.format uses the default locale, so the decimal separator
        // may be a comma.
        return (count < COUNT_THOUSAND) ? 
                String.valueOf(count) :
                ( (count >= COUNT_THOUSAND) && (count < COUNT_MILLION) ) ?
                String.format("%.2fK", (float)count / COUNT_THOUSAND) :
                ( (count >= COUNT_MILLION) ) ?
                String.format("%.2fM", (float)count / COUNT_MILLION) :
                String.format("%.2fM", (float)count / COUNT_MILLION);
    }
    
    public static String UrlEncode(String text)
    {
        String retVal = "";
        try {
            retVal = URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return retVal;
    }
    
    public static void createLinks(TextView tView) {
        // span any @ handles, #hashtags and URLs
        Linkify.TransformFilter transformFilter = new Linkify.TransformFilter() {
            @Override
            public final String transformUrl(final Matcher match, String url) {
                return match.group();
            }
        };
        // @ handles
        Pattern atSRE = Pattern.compile("@([A-Za-z0-9_-]+)");
        final String atSc = "twitter_user://com.pelvatix.thebe/twitteruserdetail/";
        Linkify.addLinks(tView, atSRE, atSc, null, transformFilter);
        // # hashtags
        Pattern hashSRE = Pattern.compile("#([A-Za-z0-9_-]+)");
        final String hashSc = "twitter_search://com.pelvatix.thebe/twittersearch/";
        Linkify.addLinks(tView, hashSRE, hashSc, null, transformFilter);
        // URLs
        Pattern wSRE= Patterns.WEB_URL;
        Linkify.addLinks(tView, wSRE, null, null, transformFilter);
    }
    
    public static void createUrlLinks(TextView tView) {
        Linkify.addLinks(tView, Linkify.WEB_URLS);
    }

    /**
     * Converts # to %23 and @ to %40 in the given uri.
     */
    public static Uri encodeHash(Uri uri) {
        // An unescaped # in a URI starts its fragment, so escaping keeps a hashtag inside the path
        // or query; every occurrence is replaced, e.g. "x/#tag" becomes "x/%23tag". Null in gives
        // null out.
        return (uri == null) ? null : 
            Uri.parse(uri.toString().replace("#" , "%23").replace("@", "%40"));
    }

    public static InputStream getStreamFromUrl(String url) {
        HttpClient httpclient;
        InputStream mInputStream = null;
        try {
            // A new client is made per call, and the caller owns the returned stream. Any
            // exception, including one from a missing entity, is printed and yields null; the HTTP
            // status code is not examined.
            httpclient = new DefaultHttpClient();
            HttpResponse response = httpclient.execute(new HttpGet(url)); 
            mInputStream = response.getEntity().getContent(); 
        } catch(Exception e) {
            e.printStackTrace();
        }
        return mInputStream;
    }

    /**
     * Gets the name of the media file from its url.
     */
    public static String getNameFromUrl(String url) {
        // A path ending in "/img/photo.jpg" gives "photo.jpg"; a URL with no path segments gives
        // null.
        return Uri.parse(url).getLastPathSegment();
    }
}
