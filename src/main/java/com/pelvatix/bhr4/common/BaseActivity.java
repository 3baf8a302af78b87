/*
 * Base activity shared by the app's screens: it turns on the action bar's up button, maps that
 * button to popping the fragment back stack or closing the activity, and creates the shared
 * Bhr4Facade the first time an activity starts while none exists. Its loadFragment helpers put
 * arguments on a fragment and swap it into android.R.id.content.
 */
package com.pelvatix.bhr4.common;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;

import com.pelvatix.bhr4.services.Bhr4Facade;
import com.pelvatix.bhr4.services.Bhr4FacadeFactory;

public class BaseActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns on the up arrow whose android.R.id.home clicks onOptionsItemSelected handles
        // below.
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up acts like back through the fragment stack: with one pushed fragment it
                // returns to the previous one, and with none it closes the activity.
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportFragmentManager().popBackStack();
                } else {
                    finish();
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onStart() {
        super.onStart();
        synchronized (this) {
            // The facade is created only while Bhr4Facade.current is null, and init is run with
            // the activity that created it.
            if(Bhr4Facade.current == null){
                Bhr4Facade.current = Bhr4FacadeFactory.getFacade(this);
                Bhr4Facade.current.init(this);
            }
        }
    }

    /**
     * Wraps a single long in a new arguments bundle. The back-stack entry is named by the
     * fragment's simple class name, so up and back return to the previous content.
     */
    protected void loadFragment(Fragment frag, String extraArg, long extraValue){
        Bundle args = new Bundle();
        args.putLong(extraArg, extraValue);
        frag.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, frag).addToBackStack(frag.getClass().getSimpleName()).commit();
    }

    /**
     * With addToBackStack false the replaced content cannot be restored through back or up.
     */
    protected void loadFragment(Fragment frag, Bundle args, boolean addToBackStack) {
        frag.setArguments(args);
        if (addToBackStack) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, frag).addToBackStack(frag.getClass().getSimpleName()).commit();
        } else {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, frag).commit();
        }
    }

}
