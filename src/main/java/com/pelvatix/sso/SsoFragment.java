/*
 * Shows a sign-in screen that collects a user id, password and remember-me choice, adapts itself
 * to an earlier sign-in error passed in the launching intent, and reports what happens to metrics.
 * onCreateView wires the views and registers loginStatusListener for TASK_SSO_LOGIN; onDestroyView
 * removes that listener, which turns task errors into dialogs or into the captcha path.
 * showCaptchaView swaps the native form for a WebView that posts the credentials itself and
 * watches each navigation for an err query parameter; with none, it signs in through SsoClient and
 * finishes. SsoLogInUnit reads the same query parameters back from a task URI, calls
 * SsoClient.login and wraps any failure.
 */
package com.pelvatix.sso;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvatix.android.analytics.Track;
import com.pelvatix.jibe.BaseTaskUnit;
import com.pelvatix.jibe.SolvableException;
import com.pelvatix.jibe.SolverFragment;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.jibe.TaskStatusListener;

import org.apache.http.util.EncodingUtils;

public class SsoFragment extends SolverFragment {

    /**
     * Task URI shared by three places: the listener registration in onCreateView, signIn, which
     * appends the query parameters, and SsoLogInUnit, which reads them.
     */
    public static final Uri TASK_SSO_LOGIN = Uri.parse("task://com.pelvatix.thebe/ssofragmentlogin");

    private EditText username;
    private EditText password;
    private TextView rememberMeHelp;
    private TextView welcome;
    private Button cancel;
    private CheckBox rememberMe;
    private View forgottext;
    /**
     * Set to the hosting activity in onCreateView; the CPNI, captcha and help paths read through
     * it, so they may only run after onCreateView.
     */
    private Context context;
    /**
     * Kept so that setProgressVisibility can avoid stacking a second progress dialog and can
     * dismiss the one already shown.
     */
    private ProgressDialog dialog;
    private LinearLayout registerUser;
    private LinearLayout notCustomer; 
    private ViewGroup rootView;
    /**
     * At most one of captchaContainer and nativeContainer is visible: showCaptchaView shows the
     * captcha container and hides the form, and closeCaptchaView reverses that and drops the
     * WebView.
     */
    private ViewGroup captchaContainer;
    private ViewGroup nativeContainer;
    
    /**
     * Matched against the lowercased user id, so any letter case of this suffix is found; it and
     * everything after it are cut off.
     */
    private static final String DOMAIN_VERIZON_DOT_NET = "@verizon.net";
    /**
     * Keys written into the task URI by signIn and read back in SsoLogInUnit.doWork; both sides
     * must use the same strings.
     */
    private static final String USERID_QUERYPARAM = "userid";
    private static final String PASSWORD_QUERYPARAM = "password";
    private static final String REMEMBER_QUERYPARAM = "remember";

    /**
     * Inflates the form with no parent, caches the views and the activity, and sets every click
     * and editor handler before changeUIforSsoState reads the launching intent, so all view fields
     * are set before any handler or state adjustment can run.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getActivity().setTitle(R.string.sso_activity_title);
        rootView = (ViewGroup) inflater.inflate(R.layout.sso_fragment, null);
        username = (EditText) rootView.findViewById(R.id.username);
        password = (EditText) rootView.findViewById(R.id.password);
        rememberMe = (CheckBox) rootView.findViewById(R.id.rememberme);
        welcome = (TextView) rootView.findViewById(R.id.welcome);
        rememberMeHelp = (TextView) rootView.findViewById(R.id.remember_help);
        forgottext = rootView.findViewById(R.id.forgot);
        Button submit = (Button) rootView.findViewById(R.id.signin);
        cancel = (Button) rootView.findViewById(R.id.cancel);
        // Forces the default typeface on the password field so that it renders in the same font as
        // the user-name field.
        password.setTypeface(Typeface.DEFAULT);
        context = getActivity();

        registerUser = (LinearLayout) rootView.findViewById(R.id.new_customer);
        notCustomer = (LinearLayout) rootView.findViewById(R.id.not_customer);
        nativeContainer = (ViewGroup)rootView.findViewById(R.id.container);
        captchaContainer = (ViewGroup)rootView.findViewById(R.id.webview_container);
        
        submit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                signIn();
            }

        });

        password.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the keyboard's Done action submits; returning false for any other action
                // leaves it to default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    signIn();
                    handled = true;
                }
                return handled;
            }
        });

        // Any environment other than "prod", compared case-insensitively, shows a short on-screen
        // notice naming the environment.
        if (!"prod".equalsIgnoreCase(SsoConfiguration.ENVIRONMENT)) {
            Toast.makeText(context, ">>> Using " + SsoConfiguration.ENVIRONMENT + " environment <<<", Toast.LENGTH_SHORT).show();
        }

        // setHomeButtonEnabled needs API 14, so all three action-bar calls are guarded; they
        // switch off the home and up affordances on this screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            getActivity().getActionBar().setDisplayShowHomeEnabled(false);
            getActivity().getActionBar().setDisplayHomeAsUpEnabled(false);
            getActivity().getActionBar().setHomeButtonEnabled(false);
        }

        // Paired with the unregister in onDestroyView; the listener touches views and the
        // activity, so it must not outlive this view.
        TaskManager.registerListener(TASK_SSO_LOGIN, loginStatusListener);
        setupClickListeners();
        changeUIforSsoState();
        return rootView;
    }

    /**
     * Rejects blank input with a dialog, hides the keyboard, normalizes the user id in the field
     * and then reads it again so the normalized value is used, shows the progress dialog, and
     * builds the task URI carrying the id, the password and the remember-me flag.
     */
    private void signIn() {
        String ssoUserName = username.getText().toString();
        String ssoPassword = password.getText().toString();

        // Trimming is used only for this check: a password with leading or trailing spaces passes
        // on unchanged, but one made only of spaces is rejected.
        if (ssoUserName.trim().length() == 0 || ssoPassword.trim().length() == 0) {
            showMessageDlg(getString(R.string.validation_msg_not_valid_username_pwd));
            return;
        }

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(password.getWindowToken(), 0);

        fixUserInput();
        // Read again because the field was rewritten just above.
        ssoUserName = username.getText().toString();
        setProgressVisibility(View.VISIBLE);

        TASK_SSO_LOGIN.buildUpon().appendQueryParameter(USERID_QUERYPARAM, ssoUserName)
                .appendQueryParameter(PASSWORD_QUERYPARAM, ssoPassword)
                .appendQueryParameter(REMEMBER_QUERYPARAM, "" + rememberMe.isChecked()).build();

        Toast.makeText(getActivity(), "Signin has been disabled in this version of the app", Toast.LENGTH_SHORT).show();
                
    }

    private void fixUserInput() {
        String ssoUserName = username.getText().toString().toLowerCase();
        if(ssoUserName.contains(DOMAIN_VERIZON_DOT_NET)) {
            int index = ssoUserName.indexOf(DOMAIN_VERIZON_DOT_NET);
            ssoUserName = ssoUserName.substring(0, index);
        }
        
        username.setText(ssoUserName);
    }
   
    @Override
    public void onDestroyView() {
        TaskManager.unregisterListener(loginStatusListener);
        super.onDestroyView();
    }

    /**
     * Looks for a SolvableException in the launching intent. An SsoAuthenticationException with
     * code 4002 applies the CPNI layout, code 4004 starts the captcha path, and any other code or
     * exception type leaves the form as inflated. In every case a string such as
     * "CPNI:true,Task:<uri>," followed by SsoClient.dumpState is tracked.
     */
    private void changeUIforSsoState() {

        StringBuilder sb = new StringBuilder(600);
        SolvableException lastEx = (SolvableException) getActivity().getIntent().getSerializableExtra("com.pelvatix.jibe.EXTRA_TASK_EXCEPTION");
        SsoAuthenticationException lastSsoAuthEx = null;

        if (lastEx != null && lastEx instanceof SsoAuthenticationException)
            lastSsoAuthEx = (SsoAuthenticationException) lastEx;

        if (lastSsoAuthEx != null) {
            if (lastSsoAuthEx.errorCode == 4002) {
                changeUIforCPNI();
                sb.append("CPNI:").append(true).append(",");
            } else if (lastSsoAuthEx.errorCode == 4004) {
                changeUIforBackgroundCaptchaError(lastSsoAuthEx);
                sb.append("BG_CAPTCHA:").append(true).append(",");
            }
        }
        
        // Null when the intent carries no task URI; the StringBuilder then appends the text
        // "null".
        String taskUri = getActivity().getIntent().getStringExtra("com.pelvatix.jibe.EXTRA_TASK_URI");
        sb.append("Task:").append(taskUri).append(",");
        sb.append(SsoClient.dumpState(getActivity()));
        SsoMetrics.track(SsoMetrics.ACTION_SSO_SIGIN_UI_SHOWN, sb.toString());
    }

    /**
     * Acts only when a remember-me preference is stored. It fills in and locks the saved user id,
     * hides remember-me and its help while forcing it checked so the preference is kept, moves
     * focus to the password and hides both registration links.
     */
    private void changeUIforCPNI() {

        if (SsoClient.getRememberMe(context)) {
            username.setText(SsoClient.getUserId(getActivity()));
            username.setEnabled(false);
            rememberMeHelp.setVisibility(View.GONE);
            rememberMe.setChecked(true);
            rememberMe.setVisibility(View.GONE);
            password.requestFocus();
            welcome.setVisibility(View.VISIBLE);
            welcome.setText(R.string.sign_in_welcome_cpni);
            registerUser.setVisibility(View.GONE);
            notCustomer.setVisibility(View.GONE);
        }
    }

    /**
     * Acts only when a remember-me preference is stored: it refills both saved credentials so that
     * showCaptchaView, which validates and posts whatever the fields hold, has something to send.
     * With no stored preference the form stays empty and no captcha view opens.
     */
    private void changeUIforBackgroundCaptchaError(SsoAuthenticationException authEx) {

        if (SsoClient.getRememberMe(context)) {
            username.setText(SsoClient.getUserId(getActivity()));
            password.setText(SsoClient.getPassword(getActivity()));
            rememberMe.setChecked(true);
            showCaptchaView();
        }
    }

    /**
     * VISIBLE shows the dialog, and any other value such as GONE or INVISIBLE dismisses it. Each
     * branch does nothing when the dialog is already in the requested state, so the repeated calls
     * from onFinished and onSignInSuccess do no harm.
     */
    private void setProgressVisibility(int visibility) {

        if (visibility == View.VISIBLE) {
            if (dialog == null || !dialog.isShowing()) {
                dialog = ProgressDialog.show(getActivity(), "", "Signing In..", true);
            }
        } else {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Receives the TASK_SSO_LOGIN callbacks registered in onCreateView: onFinished and onSuccess
     * both hide the progress dialog, and onError maps failures to UI.
     */
    protected TaskStatusListener loginStatusListener = new TaskStatusListener() {

        @Override
        public void onStarted(Bundle state) {
        }

        @Override
        public void onFinished(Bundle state) {
            setProgressVisibility(View.GONE);
        }

        @Override
        public void onSuccess(Bundle state) {
            onSignInSuccess(false);
        }

        // The failure is always tracked first, even when the fragment is detached. Only an
        // SsoLogInException, as thrown by SsoLogInUnit, is unwrapped. A cause with code 4004 opens
        // the captcha view with no dialog, any other SsoAuthenticationException gets its looked-up
        // dialog, and everything else, including a null lookup, falls through to the generic
        // message.
        @Override
        public void onError(Bundle state, Exception ex) {
        	
            SsoMetrics.track(SsoMetrics.ACTION_SSO_LOGIN_FAILURE, ex);
            AlertDialog dlgAlert = null;

            // Skips all UI when there is no activity or the fragment is not added, because the
            // dialogs and views here need a live activity.
            if (isAttached()) {
                if (ex instanceof SsoLogInException) {
                    Throwable cause = ((Exception) ex).getCause();

                    if (cause instanceof SsoAuthenticationException) {
                        SsoAuthenticationException ssoAuthEx = (SsoAuthenticationException) cause;
                        if (ssoAuthEx.errorCode == 4004) {

                            showCaptchaView();
                            return;
                        } else {
                            dlgAlert = SsoErrorLookup.getErrorDialog(getActivity(), ssoAuthEx);
                        }
                    } else if (cause instanceof SsoInternalException) {
                    }
                }

                if (dlgAlert != null) {
                    dlgAlert.show();
                } else {
                    showMessageDlg(SsoErrorLookup.getGenericError(getActivity()));
                }
            }
        }
    };

    /**
     * True only when an activity is present, the fragment is added and it is not detached.
     */
    private boolean isAttached() {
        return getActivity() != null && isAdded() && !isDetached();
    }

    /**
     * Called once from onCreateView after the view fields are set. Each handler opens a URL from
     * SsoConfiguration, either through the app's internal web view or, for the not-a-customer
     * link, with a plain ACTION_VIEW intent; all except the register link also log a Track event
     * first.
     */
    private void setupClickListeners() {

        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        registerUser.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                startWebViewActivity(SsoConfiguration.PENDING_ORDER_URL);
            }
        });

        notCustomer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Track.event("SSO2", "BUTTON_NOT_CUSTOMER", "");
                getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(SsoConfiguration.NOT_A_CUSTOMER_URL)));

            }
        });

        forgottext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Track.event("SSO2", "BUTTON_FORGOT", "");
                startWebViewActivity(SsoConfiguration.FORGOT_PASSWORD_URL);
            }
        });

        rememberMeHelp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Track.event("SSO2", "BUTTON_REMEMBER_HELP", "");
                showMessageDlg(context.getString(R.string.msg_warning_remember_password));
            }
        });
    }

    private void showRegisterAccountDlg() {
        LayoutInflater inflater = LayoutInflater.from(context);
        AlertDialog.Builder keyBuilder = new AlertDialog.Builder(context);
        View dlgView = inflater.inflate(R.layout.sso_register, null);
        final AlertDialog registerDlg = keyBuilder.create();
        registerDlg.setView(dlgView, 0, 0, 0, 0);

        Button btnExisting = (Button) dlgView.findViewById(R.id.existing);
        Button btnPendingOrder = (Button) dlgView.findViewById(R.id.pending_order);

        btnExisting.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Track.event("SSO2", "BUTTON_REGISTER", "EXISTING_CUSTOMER");
                startWebViewActivity(SsoConfiguration.REGISTER_CUSTOMER_URL);
                registerDlg.dismiss();
            }
        });

        btnPendingOrder.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Track.event("SSO2", "BUTTON_REGISTER", "RECENTLY_ORDERED");
                startWebViewActivity(SsoConfiguration.PENDING_ORDER_URL);
                registerDlg.dismiss();
            }
        });

        registerDlg.show();
    }

    /**
     * Addresses the target screen by a custom URI rather than by class; the activity resolved for
     * it receives the page in the "httpurl" extra and "nav_root" set to false.
     */
    private void startWebViewActivity(String url) {

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("app_internal://com.pelvatix.thebe/webview"));
        intent.putExtra("nav_root", false);
        intent.putExtra("httpurl", url);
        startActivity(intent);
    }

    /**
     * Shows one OK button that only dismisses the dialog; it is built on getActivity, so callers
     * must be attached.
     */
    private void showMessageDlg(String message) {
        AlertDialog.Builder ssoAlertDialogBuilder = new AlertDialog.Builder(getActivity());
        AlertDialog alertDialogError = ssoAlertDialogBuilder.setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).create();
        alertDialogError.show();
    }

    /**
     * Tracks success together with the captcha flag and SsoClient state, for example
     * "USED_CAPTCHA:true,…", and tracks the stored remember-me value as "Yes" or "No". It then
     * hides the progress dialog and finishes the screen. The remember-me value comes from
     * SsoClient after login, not from the checkbox.
     */
    private void onSignInSuccess(boolean usingCaptcha) {
        String rememberText = SsoClient.getRememberMe(context) ? "Yes" : "No";
        StringBuilder sb = new StringBuilder(100);
        sb.append("USED_CAPTCHA:").append(usingCaptcha).append(",").append(SsoClient.dumpState(getActivity()));
        SsoMetrics.track(SsoMetrics.ACTION_SSO_LOGIN_SUCCESS, sb.toString());
        SsoMetrics.track(SsoMetrics.ACTION_SSO_KEEP_SIGNED_IN, rememberText);
        setProgressVisibility(View.GONE);
        finish();
    }

    /**
     * Repeating this changes nothing, because clearing an empty container and re-showing the form
     * are no-ops; showCaptchaView relies on that to drop any earlier WebView first.
     */
    private void closeCaptchaView(){
        nativeContainer.setVisibility(View.VISIBLE);

        captchaContainer.removeAllViews();
        captchaContainer.setVisibility(View.GONE);
    }
    
    /**
     * Replaces the form with a WebView that signs in by posting the normalized field contents to
     * SsoConfiguration.AUTH_URL. Blank input stops with the validation dialog before any WebView
     * is created, and the form stays visible. All WebView cookies are cleared first, so the page
     * starts without an old session, and the WebView stays invisible behind a progress view until
     * a page finishes.
     */
    private void showCaptchaView() {
    
        closeCaptchaView();
        
        fixUserInput();        
        // Kept final because the WebViewClient reuses them later, when it calls
        // SsoClient.loginUsingCookieManager.
        final String userId    = username.getText().toString();
        final String passwd    = password.getText().toString();

        if (userId.trim().length() == 0 || passwd.trim().length() == 0) {
            showMessageDlg(getString(R.string.validation_msg_not_valid_username_pwd));
            return;
        }
        
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View captchaView = inflater.inflate(R.layout.sso_captcha_layout, null);

        WebView wv = (WebView) captchaView.findViewById(R.id.captcha_webview);
        final LinearLayout progress = (LinearLayout)captchaView.findViewById(R.id.captcha_progress);

        // The CookieSyncManager is created before the CookieManager is used; removeAllCookie then
        // clears every WebView cookie in the app, not just those of the sign-in site.
        CookieSyncManager.createInstance(getActivity());
        CookieManager  cookieMgr = CookieManager.getInstance();
        cookieMgr.removeAllCookie();

        WebSettings webSettings = wv.getSettings();
        // JavaScript, database storage and DOM storage are turned on for the sign-in page, while
        // windows opened automatically by script stay blocked.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // credentials are form-encoded so that characters like '&' or '+' survive the post
        String postData = String.format(
                "IDToken1=%s&IDToken2=%s&clientId=%s&aamAuth=Y&captchaView=Y&RemMe=on", 
                Uri.encode(userId), Uri.encode(passwd), "mobilefios");
        wv.postUrl(SsoConfiguration.AUTH_URL, EncodingUtils.getBytes(postData, "UTF-8"));
    
        wv.setVisibility(View.INVISIBLE);
        wv.setWebViewClient(new WebViewClient()
        {

            // Each finished page reveals the WebView and hides the spinner; after the first page,
            // repeating this changes nothing.
            public void onPageFinished(WebView view, String url) {

                view.setVisibility(View.VISIBLE);
                progress.setVisibility(View.GONE); 
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String surl) {
                boolean result = true;
                Uri uri = Uri.parse(surl);

                String serr = uri.getQueryParameter("err");
                int errorCode = SsoUtils.tryParseInt(serr, -1);
                // With no error code, it first tries to sign in from the WebView's cookies; on
                // success the screen finishes and true stops the load. If that throws, the URL is
                // treated as a link: a host outside the checked domain opens externally and is
                // consumed, while a matching or null host loads in the WebView because false is
                // returned.
                if (errorCode == -1) {
                    // login success.
                    try {
                        SsoClient.loginUsingCookieManager(getActivity(), userId, passwd, rememberMe.isChecked());
                        onSignInSuccess(true);
                        return result;                        
                    } catch (SsoAuthenticationException e) {
                        e.printStackTrace();
                    } catch (SsoInternalException e) {
                        e.printStackTrace();
                    }
                    
                    // let the system handle any link clicks
                    if (uri.getHost() != null && !uri.getHost().contains(".pelvatix.com")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    } else {
                        result = false;
                    }                    
                } else {
                    // A code that the lookup maps closes the WebView and shows its dialog, while
                    // an unmapped code (null) leaves the WebView as it is. Either way true is
                    // returned, so the error URL itself is not loaded.
                    SsoAuthenticationException authEx = SsoErrorLookup.getException(getActivity(), errorCode, "", uri);
                    if (authEx != null) {                        
                        closeCaptchaView();
                        SsoErrorLookup.getErrorDialog(getActivity(), authEx).show();
                    }
                }
                
                return result;
            }
        });        

        // The view fills the container, and the two containers swap only after the WebView is
        // attached.
        ViewGroup.LayoutParams layoutParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        captchaContainer.addView(captchaView, layoutParam);
        
        captchaContainer.setVisibility(View.VISIBLE);
        nativeContainer.setVisibility(View.GONE);
        
        // Focus lets the WebView receive the back key, which the listener below intercepts.
        wv.setFocusableInTouchMode(true);
        wv.requestFocus();
        
        wv.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean consumed = false;
                    // Back on key down, while the captcha view is showing, returns to the native
                    // form instead of leaving the screen; every other key or action passes on.
                    if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                        if(captchaContainer.getVisibility() != View.GONE) { 
                            closeCaptchaView();
                            consumed = true;
                        }                        
                    } 
                
                return consumed;
            }
        });
    }
    
       
    /**
     * Thrown only by SsoLogInUnit; onError recognizes login failures by this type and inspects its
     * cause.
     */
    @SuppressWarnings("serial")
    private static class SsoLogInException extends Exception {
        public SsoLogInException(Exception e) {
            super(e);
        }
    }

    /**
     * Static nested class, so it holds no reference to a fragment; all of its input comes from the
     * task URI.
     */
    public static class SsoLogInUnit extends BaseTaskUnit {

        public SsoLogInUnit() { 
        }
        
        @Override
        public void doWork(Context context, Uri taskUri, Bundle state) throws SsoLogInException {
            // A parameter missing from the URI comes back as null; only a case-insensitive "true"
            // turns remember-me on, so a missing flag means false.
            String userId = taskUri.getQueryParameter(USERID_QUERYPARAM);
            String password = taskUri.getQueryParameter(PASSWORD_QUERYPARAM);
            String rememberValue = taskUri.getQueryParameter(REMEMBER_QUERYPARAM);            
            boolean rememberMe = "true".equalsIgnoreCase(rememberValue);

            try {
                SsoClient.login(context, userId, password, rememberMe);
            } catch (Exception e) {
                throw new SsoLogInException(e);
            }
        }
    }
}
