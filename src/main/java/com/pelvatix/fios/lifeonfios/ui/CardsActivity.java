/*
 * Hosts a single CardsFragment over the whole content area, passing the launching intent's extras
 * on as its arguments. The split animation is prepared before the fragment is added and run after
 * it. The back key and the home button both close through the same animation utility, with the
 * same value.
 */
package com.pelvatix.fios.lifeonfios.ui;

import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.pelvatix.thebe.activity.AppBaseActivity;
import com.pelvatix.unity.ActivitySplitAnimationUtil;

public class CardsActivity extends AppBaseActivity {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivitySplitAnimationUtil.prepareAnimation(this);

        CardsFragment frag = new CardsFragment();

        // Extras may be null. The fragment then takes its start position from the intent's data
        // URI, or uses 0.
        Bundle args = getIntent().getExtras();
        frag.setArguments(args);

        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, frag)
                .commit();

        ActivitySplitAnimationUtil.animate(this, 340);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the back key leaves only through the animation utility.
        ActivitySplitAnimationUtil.close(this, 340);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                ActivitySplitAnimationUtil.close(this, 340);
                break;
            default:
                result = super.onOptionsItemSelected(item);

        }
        return result;
    }


}
