/*
 * Base fragment that gives subclasses the signed-in user's SSO id, looked up through the
 * application context rather than the hosting activity.
 */
package com.pelvatix.thebe.activity;

import com.actionbarsherlock.app.SherlockFragment;
import com.pelvatix.sso.SsoClient;
import com.pelvatix.thebe.ThebeApplication;

public class AppBaseFragment extends SherlockFragment {

    protected String getUserId() {
    	return SsoClient.getUserId(ThebeApplication.getContext());
    }
} // public class AppBaseFragment extends SherlockFragment
