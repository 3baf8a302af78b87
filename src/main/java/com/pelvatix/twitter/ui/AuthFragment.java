/*
 * Runs Twitter's OAuth sign-in inside an embedded WebView shown at dialog size. onCreateView sizes
 * the container, configures the WebView and builds the signpost consumer and provider, then
 * AuthorizeTask fetches a request token off the main thread and loads the authorize URL it
 * returns. TwitterWebViewClient watches navigation for the configured callback URL, pulls the
 * oauth_verifier out of it and hands it to FetchTokenTask. That task exchanges the verifier for an
 * access token, replaces the stored UserProfile and verifies the credentials. Any failure, load
 * error or page timeout shows a toast and calls cancel(); success calls finish().
 */
package com.pelvatix.twitter.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.pelvatix.activeandroid.query.Delete;
import com.pelvatix.jibe.SolverFragment;
import com.pelvatix.oxygen.R;
import com.pelvatix.thebe.util.AppUtil;
import com.pelvatix.twitter.Config;
import com.pelvatix.twitter.model.UserProfile;
import com.pelvatix.util.ConfigManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;

/**
 * Fragment to authenticate to twitter through webview
 */
public class AuthFragment extends SolverFragment {
    /**
     * Page-load timeout in milliseconds (15,000), checked by the runnable posted from
     * onPageStarted.
     */
    private static final int LOAD_URL_TIME_OUT = 15 * 1000;
    private static String httpScheme = "http";
    /**
     * Computed once per process from the display metrics and truncated to int; on a 1080x1920
     * screen this gives (int)(1080*0.82)=885 wide and (int)(1920*0.75)=1440 high.
     */
    private static int dialogWidth = (int) (AppUtil.getDisplayMetrics().widthPixels * 0.82);
    private static int dialogHeight = (int) (AppUtil.getDisplayMetrics().heightPixels * 0.75);
    private static Config twitterConfig = ConfigManager.load(Config.class);
    /**
     * Text before "://" in the configured callback URL; the configured value must contain "://",
     * or indexOf returns -1 and substring throws while the class initialises.
     */
    private static String callbackScheme = twitterConfig.callbackUrl.substring(0,
            twitterConfig.callbackUrl.indexOf("://"));
    /**
     * The same consumer is used by both tasks: the provider leaves the request token on it, and
     * retrieveAccessToken needs that token to turn the verifier into an access token.
     */
    private CommonsHttpOAuthConsumer httpOauthConsumer;
    private OAuthProvider httpOauthProvider;
    private Twitter twitter;
    private ProgressBar progressSpinner;
    private WebView webView;
    /**
     * Assigned only inside FetchTokenTask and read by configureToken right after.
     */
    private UserProfile userProfile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.twitter_auth_solver, null);
        progressSpinner = (ProgressBar) view.findViewById(R.id.progressBar1);
        // The parent container is resized, not the inflated view, so the host shows the sign-in at
        // the computed dialog size; container must be non-null here.
        ViewGroup.LayoutParams cParams = container.getLayoutParams();
        cParams.width = dialogWidth;
        cParams.height = dialogHeight;
        container.setLayoutParams(cParams);
        setupWebView(getActivity(), view);
        // setFinishOnTouchOutside exists from API 11 on; turning it off stops a touch outside the
        // dialog from ending the sign-in halfway.
        if (Build.VERSION.SDK_INT >= 11) {
            getActivity().setFinishOnTouchOutside(false);
        }
        // Must run before AuthorizeTask starts, because doInBackground uses the provider and
        // consumer built here.
        setupRefs();
        new AuthorizeTask().execute();
        return view;
    }

    private void setupWebView(Context context, View view) {
        webView = (WebView) view.findViewById(R.id.webview);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebViewClient(new TwitterWebViewClient());
        // JavaScript is on for the sign-in page, while the WebView is told not to keep form data
        // or passwords.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSaveFormData(false);
        webView.getSettings().setSavePassword(false);
    }

    private void setupRefs() {
        twitter = new TwitterFactory().getInstance();
        httpOauthConsumer = new CommonsHttpOAuthConsumer(twitterConfig.consumerKey,
                twitterConfig.consumerSecret);
        httpOauthProvider = new DefaultOAuthProvider(twitterConfig.requestTokenUrl,
                twitterConfig.accessTokenUrl, twitterConfig.authorizeUrl);
    }

    /**
     * The tasks call this before touching views or showing toasts, since they can complete after
     * the user has left the screen.
     */
    protected boolean isAttached() {
        return getActivity() != null && isAdded() && !isDetached();
    }

    /**
     * Gives the Twitter4J instance the consumer key and secret plus the profile's access token,
     * but only when UserProfile reports that the profile holds a token.
     */
    private void configureToken() {
        if (UserProfile.hasAccessToken(userProfile)) {
            twitter.setOAuthConsumer(twitterConfig.consumerKey,
                    twitterConfig.consumerSecret);
            twitter.setOAuthAccessToken(UserProfile.getAccessToken(userProfile));
        }
    }

    private String getVerifier(String callbackUrl) {
        String verifier = "";
        try {
            callbackUrl = callbackUrl.replace(callbackScheme, httpScheme);
            URL url = new URL(callbackUrl);
            String query = url.getQuery();

            String array[] = query.split("&");
            for (String parameter : array) {
                String v[] = parameter.split("=");
                if (URLDecoder.decode(v[0]).equals("oauth_verifier")) {
                    verifier = URLDecoder.decode(v[1]);
                    break;
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return verifier;
    }

    private class AuthorizeTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            progressSpinner.setVisibility(View.VISIBLE);
        }

        /**
         * Runs off the main thread because retrieveRequestToken makes network calls; it returns
         * the authorize URL for the new request token, or null after any exception.
         */
        @Override
        protected String doInBackground(Void... params) {
            String authUrl = null;
            try {
                authUrl = httpOauthProvider.retrieveRequestToken(
                        httpOauthConsumer, twitterConfig.callbackUrl);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return authUrl;
        }

        @Override
        protected void onPostExecute(String authUrl) {
            if (isAttached()) {
                if (!TextUtils.isEmpty(authUrl)) {
                    webView.loadUrl(authUrl);
                } else {
                    Toast.makeText(getActivity(), "Error occurred logging into twitter",
                            Toast.LENGTH_SHORT).show();
                    AuthFragment.this.cancel();
                }
            }
        }
    }

    private class TwitterWebViewClient extends WebViewClient {
        /**
         * Shared between the delayed check posted in onPageStarted and onPageFinished, which
         * clears it.
         */
        private boolean timeout = false;
        /**
         * Counts page starts so that each delayed check only acts for the page that posted it.
         */
        private int pageCount = 0;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean handled = true;
            if (url.startsWith(twitterConfig.callbackUrl)) {
                String verifier = getVerifier(url);
                if (!TextUtils.isEmpty(verifier)) {
                    new FetchTokenTask().execute(verifier);
                } else {
                    cancel();
                }
            } else {
                handled = false;
            }
            return handled;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description,
                    failingUrl);
            Toast.makeText(getActivity(), "Error occurred logging into twitter",
                    Toast.LENGTH_SHORT).show();
            cancel();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            timeout = true;
            final int page = ++pageCount;
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    if (timeout && page == pageCount && isAttached()) {
                        Toast.makeText(getActivity(),
                                "Unable to load twitter sign in screen. Please try again later.",
                                Toast.LENGTH_SHORT).show();
                        cancel();
                    }
                }
            };
            new Handler().postDelayed(run, LOAD_URL_TIME_OUT);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressSpinner.setVisibility(View.GONE);
            timeout = false;
        }
    }

    private class FetchTokenTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            boolean success = false;
            String verifierKey = params[0];
            try {
                httpOauthProvider.retrieveAccessToken(httpOauthConsumer, verifierKey);
                AccessToken accessToken = new AccessToken(httpOauthConsumer.getToken(),
                        httpOauthConsumer.getTokenSecret());
                userProfile = new UserProfile();
                userProfile.accessToken = accessToken.getToken();
                userProfile.accessTokenSecret = accessToken.getTokenSecret();
                configureToken();
                User user = twitter.verifyCredentials();
                new Delete().from(UserProfile.class).execute(); // delete existing user profile.
                UserProfile.storeAccessToken(userProfile, accessToken, user);
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (isAttached()) {
                if (result) {
                    finish();
                } else {
                    Toast.makeText(getActivity(), "Error occurred logging into twitter",
                            Toast.LENGTH_SHORT).show();
                    AuthFragment.this.cancel();
                }
            }
        }

    }

}
