/*
 * Base activity that gives each screen its own AppNavPanel. The panel gets the first chance at
 * every touch event and handles the action bar Up button and Back. The "nav_root" intent extra
 * decides what Up does: on a root screen it toggles the panel, elsewhere it acts as Back. Back
 * closes an expanded panel before the usual navigation.
 */
package com.pelvatix.thebe.activity;

import android.os.Bundle;
import android.view.MotionEvent;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.pelvatix.sso.SsoClient;
import com.pelvatix.thebe.nav.AppNavPanel;

public class AppBaseActivity extends SherlockFragmentActivity {
    
    protected AppNavPanel nav;

    /**
     * Stays false unless the launching intent carries a true "nav_root" extra.
     */
    boolean nav_root = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The panel is created right after super.onCreate; dispatchTouchEvent and the menu
        // handlers assume it is non-null.
        nav = new AppNavPanel(this);
        nav_root = getIntent().getBooleanExtra("nav_root", false);
    } // onCreate
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    } // onDestroy
    
    @Override
    protected void onStart() {
        super.onStart();
    } // onStart
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // When the panel consumes a touch, the event never reaches this activity's views.
        if(nav.dispatchTouchEvent(ev)) {
            return true;
        } // if( .. )
        
        return super.dispatchTouchEvent(ev);
    } // dispatchTouchEvent(..)
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {

            // Called when the action bar "Up" button is pressed.
            case android.R.id.home:
                
                if(nav_root) {
                    nav.toggle(true);
                } else {
                    // Non-root screens go through onBackPressed, so an open panel is closed before
                    // the activity is left.
                    onBackPressed();    
                } // if( nav_root ) .. 
                return true;
        } // switch( .. )
        
        return super.onMenuItemSelected(featureId, item);
    } // onMenuItemSelected(..)
    
    @Override
    public void onBackPressed() {
        
        // nav panel back button handling
        if(AppNavPanel.getIsExpanded()) {
            nav.hide(true);
            return;
        } // if( AppNavPanel.getIsExpanded() ) .. 
        
        super.onBackPressed();
    } // onBackPressed(..)

    /**
     * Empty default hook that subclasses override.
     */
    protected void onNavLoadComplete() {
        // child implements
    } // onNavLoadComplete(..)
    
    /**
     * Looks up the SSO user id using this activity as the context.
     */
    protected String getUserId_2() {
        return SsoClient.getUserId(this);
    }
    
} // public class AppBaseActivity extends SherlockFragmentActivity
