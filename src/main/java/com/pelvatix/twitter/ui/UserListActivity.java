/*
 * Hosts a user-list screen for one account, choosing FollowerListFragment when
 * RELATIONSHIP_MODE_KEY is 1 or missing and FollowingListFragment for any other value, and passes
 * all intent extras on as the fragment's arguments.
 */
package com.pelvatix.twitter.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pelvatix.oxygen.R;
import com.pelvatix.twitter.TwitterConstants;

/**
 * Activity that shows either the followers or the friends of a user
 *
 */
public class UserListActivity extends TwitterBaseActivity {
    private int launchMode = TwitterConstants.RELATIONSHIP_MODE_FOLLOWERS;
    
    /* (non-Javadoc)
     * @see com.pelvatix.twitter.ui.TwitterBaseActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getIntent() != null) {
            launchMode = getIntent().getIntExtra("RELATIONSHIP_MODE_KEY", TwitterConstants.RELATIONSHIP_MODE_FOLLOWERS);
        }
        if(savedInstanceState != null) {
            return;
        }
        Fragment frag = null;
        if(launchMode == TwitterConstants.RELATIONSHIP_MODE_FOLLOWERS) {
            frag = new FollowerListFragment();
        }
        else {
            frag = new FollowingListFragment();
        }
        // USER_ID and eventId reach the fragment this way; replace swaps out any fragment already
        // in twitter_content.
        Bundle arg = getIntent().getExtras();
        frag.setArguments(arg);
        getSupportFragmentManager().beginTransaction().replace(R.id.twitter_content, frag).commit();
    }
}
