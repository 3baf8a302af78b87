/*
 * Shows the user's rewards status as a tile. Each resume runs the rewards summary task, and the
 * listener registered in onCreateTile redraws the tile from the locally stored summary when that
 * task succeeds. The summary read during that redraw is kept in a field, and launchWidget uses it
 * to choose between a wait toast, the rewards screen and enrollment. The listener is removed in
 * onDetach.
 */
package com.pelvatix.persona.ui.tiles;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.android.analytics.Track;
import com.pelvatix.incubate.jibe.Tasker;
import com.pelvatix.jibe.TaskStatusListener;
import com.pelvatix.oxygen.R;
import com.pelvatix.rewards.service.jibe.RewardsSummaryUnit;
import com.pelvatix.rewards.service.model.RewardsSummary;
import com.pelvatix.rewards.ui.EnrollActivity;
import com.pelvatix.rewards.ui.MyRewardsActivity;

public class RewardsTile extends BaseTile {

    private TextView title, subTitle;
    private TextView  tvCurrentBalance;

    TaskStatusListener taskListener = new TaskStatusListener() {
        public void onSuccess(Bundle data) {
            if (isAttached()) {
                // The view is updated only while attached, and the status is then set to ok.
                updateView();
                // 102: ok status
                setVisibilityStatus(102);
            }
        }

        public void onError(Bundle data, Exception error) {
            Track.error("Error refreshing rewards tile", error);
            if (isAttached()) {
            }
        }
    };

    @Override
    protected View onCreateTile(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.persona_tile_socialrewards, container, false);
        title = (TextView) rootView.findViewById(R.id.reward_title);
        subTitle = (TextView) rootView.findViewById(com.pelvatix.sso.R.id.subtitle);
        tvCurrentBalance = (TextView) rootView.findViewById(R.id.balance);
        // Balance and subtitle start hidden until a summary has been read.
        hideDetails();
        rootView.setOnClickListener(getDefaultTileListener());
        Tasker.registerListener(RewardsSummaryUnit.class, taskListener);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Tasker.execute(getActivity(), RewardsSummaryUnit.class);
    }

    private void hideDetails() {
        subTitle.setVisibility(View.GONE);
        tvCurrentBalance.setVisibility(View.GONE);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Tasker.unregisterListener(taskListener);
    }

    RewardsSummary.Summary summary;

    private void updateView() {
        try {
            // Hides both details first, so a balance from an earlier summary is not left showing
            // when the new one has none.
            hideDetails();
            // Reads the first stored summary row, which the summary task is expected to have
            // saved.
            summary = new Select().from(RewardsSummary.Summary.class).executeSingle();
            if (summary != null) {
                if ("y".equalsIgnoreCase(summary.registered)) {
                    // A registered user with zero or negative points sees no balance line.
                    if (summary.available > 0) {
                        tvCurrentBalance.setText(formatPointsString(summary.available + ""));
                        tvCurrentBalance.setVisibility(View.VISIBLE);
                        subTitle.setText("Current Balance: ");
                        subTitle.setVisibility(View.VISIBLE);
                    }
                } else if ("n".equalsIgnoreCase(summary.registered)) {

                    RewardsSummary.Equity eq = new Select().from(RewardsSummary.Equity.class).executeSingle();
                    String s = "Enroll Now";
                    // The equity message is used only when it is non-null and non-empty; otherwise
                    // "Enroll Now" is shown.
                    if (eq != null && eq.msg != null && eq.msg.length() > 0) s = eq.msg;
                    subTitle.setText(s);
                    subTitle.setVisibility(View.VISIBLE);
                }
            }

        } catch (Exception e) {
            // Any failure is logged and leaves the details hidden.
            Track.error("Error displaying social rewards", e);
            e.printStackTrace();
        }

    }

    /**
     * Inserts a separator before each group of three digits, e.g. "1234567" becomes "1,234,567".
     * Numbers of three digits or fewer are returned unchanged.
     */
    private String formatPointsString(String pointsString) {
        if(TextUtils.isEmpty(pointsString))
            return "";
        else if (pointsString.length() < 4){
            return pointsString;
        }else{
           StringBuilder sb = new StringBuilder(pointsString);
           // Walks from the right in steps of three, so each insert only shifts text already
           // handled. For "12345", i starts at 2, giving "12,345", and then i is -1, which ends
           // the loop.
           for (int i = sb.length() - 3; i > 0; i -= 3)
               sb.insert(i, ",");
           return sb.toString();
        }
    }


    @Override
    protected void launchWidget() {
        // A null summary means no update has read one yet, or none was stored.
        if (summary == null) {
            Toast.makeText(getActivity(), "Please wait while we check your 'My Rewards+' status...", Toast.LENGTH_SHORT).show();
        } else if ("y".equalsIgnoreCase(summary.registered)) {
            Intent myrewardsIntent = new Intent(getActivity(), MyRewardsActivity.class);
            getActivity().startActivity(myrewardsIntent);
        } else {
            Intent intent = new Intent(getActivity(), EnrollActivity.class);
            getActivity().startActivity(intent);
        }

    }
}
