/*
 * Base preference screen with the same navigation-panel handling as the regular base activity.
 * Each screen gets an AppNavPanel that sees every touch event first. The action bar Up button
 * toggles the panel on screens launched with a true "nav_root" extra and acts as Back elsewhere.
 * Back closes an expanded panel before finishing the screen.
 */
package com.pelvatix.thebe.activity;

import android.os.Bundle;
import android.view.MotionEvent;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.pelvatix.thebe.nav.AppNavPanel;

public class AppBasePreferenceActivity extends SherlockPreferenceActivity {
    
    protected AppNavPanel nav;

    /**
     * Stays false unless the launching intent carries a true "nav_root" extra.
     */
    boolean nav_root = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created right after super.onCreate because every touch dispatch below goes through it.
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
        // A touch consumed by the panel is not passed on to the preference list.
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
                    // Routed through onBackPressed so an open panel is closed first.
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
    
} // public class AppBasePreferenceActivity extends SherlockPreferenceActivity
