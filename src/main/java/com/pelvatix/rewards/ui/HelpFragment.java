/*
 * Builds the help screen with three tappable rows for FAQ, contact and terms, each calling a
 * launch method inherited from MyRewardsBaseFragment. It records an analytics event whenever the
 * view is created.
 */
package com.pelvatix.rewards.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.pelvatix.oxygen.R;
import com.pelvatix.rewards.RewardsMetrics;

public class HelpFragment extends MyRewardsBaseFragment {

    RelativeLayout layoutFAQ;
    RelativeLayout layoutContactUs;
    RelativeLayout layoutTC;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // With a null parent, the layout's root layout parameters are not applied.
        return inflater.inflate(R.layout.myrewards_help_fragment, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        layoutFAQ = (RelativeLayout) view.findViewById(R.id.option_faq);
        layoutContactUs = (RelativeLayout) view.findViewById(R.id.option_contactus);
        layoutTC = (RelativeLayout) view.findViewById(R.id.option_tc);
        
        // Runs on every view creation, so coming back to this fragment with a new view records the
        // event again.
        RewardsMetrics.trackEvent("SocialRewards_Help");

        layoutFAQ.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                launchFAQ();
            }
        });

        layoutContactUs.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                launchContactUs();
            }
        });
        layoutTC.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                launchTC();
            }
        });
    }

}
