/*
 * Shows the refer-a-friend screen: a message and image from the stored rewards summary referral
 * row, then the user's invitation code once a background referral task finishes. onAttach
 * registers the ReferralUnit listener and onDetach removes it, so results only reach an attached
 * fragment. onCreateView starts the task each time the view is built. The share button, shown once
 * the code arrives, opens ShareActivity, and the program details link opens
 * ViewProgramDetailsActivity.
 */
package com.pelvatix.rewards.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.android.analytics.Track;
import com.pelvatix.incubate.jibe.Tasker;
import com.pelvatix.jibe.TaskStatusListener;
import com.pelvatix.oxygen.R;
import com.pelvatix.rewards.RewardsMetrics;
import com.pelvatix.rewards.service.jibe.ReferralUnit;
import com.pelvatix.rewards.service.model.ReferralResponse;
import com.pelvatix.rewards.service.model.RewardsSummary;
import com.pelvatix.thebe.util.AppUtil;
import com.pelvatix.util.BitmapManager;

public class ReferFragment extends MyRewardsBaseFragment {

	private BitmapManager bm7day;
	private ImageView imgReferAFriend;
	private TextView referAFriendDetails;
	private TextView invitationCode;
	private ProgressBar progressBar;
	private Button shareButton;
	private TextView viewProgramDetails;

	/**
	 * Receives ReferralUnit results; the code itself is read back from the stored
	 * ReferralResponse.Referral row, not from the Bundle.
	 */
	TaskStatusListener taskListener = new TaskStatusListener() {
		@Override
		public void onSuccess(Bundle data) {

			// Views are touched only while attached, since the task can finish after the fragment
			// has left its activity.
			if (isAttached()) {

				ReferralResponse.Referral entity = new Select().from(ReferralResponse.Referral.class)
						.executeSingle();
				if (entity != null) {
					invitationCode.setText(entity.referralCode);
				}

				progressBar.setVisibility(View.GONE);
				shareButton.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onError(Bundle data, Exception ex) {

			// On failure the share button is never made visible; the error goes to a dialog and to
			// Track.
			showMessage(R.string.raf_error_desc);

			Track.error("Error in ReferFragment", ex);

			if (isAttached()) {
				progressBar.setVisibility(View.GONE);
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View mView = inflater.inflate(R.layout.myrewards_refer_friend,
				container, false);

		imgReferAFriend = (ImageView) mView
				.findViewById(R.id.image_refer_a_friend);
		referAFriendDetails = (TextView) mView
				.findViewById(R.id.refer_a_friend_details);
		invitationCode = (TextView) mView.findViewById(R.id.invitation_code);
		progressBar = (ProgressBar) mView.findViewById(R.id.progress_bar);
		shareButton = (Button) mView.findViewById(R.id.share_your_code);

		shareButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				launchShare();
			}
		});

		viewProgramDetails = (TextView) mView
				.findViewById(R.id.view_program_details);

		viewProgramDetails.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity(),
						ViewProgramDetailsActivity.class);
				getActivity().startActivity(intent);
			}
		});

		RewardsMetrics.trackEvent("SocialRewards_referAFriend_page");

		// A rebuilt view replaces any earlier bitmap manager, so the old one is shut down first;
		// errors while shutting down are ignored.
		try {
			if (bm7day != null) {
				bm7day.shutdownNow();
			}
		} catch (Exception ex) {
		}

		// 30 * 86400 * 1000L is 2,592,000,000 ms, thirty days; the long literal keeps the product
		// from overflowing int, whose limit is 2,147,483,647.
		bm7day = new BitmapManager(getActivity(), 1, 30 * 86400 * 1000L);

		RewardsSummary.Referral referralItem = new Select().from(RewardsSummary.Referral.class)
				.executeSingle();

		// Without a stored referral row, the details text and image keep their layout defaults.
		if (referralItem != null) {
			referAFriendDetails.setText(referralItem.message);
			bm7day.setBitmap(imgReferAFriend, AppUtil.BITMAP_LOADER,
					referralItem.img);
		}

		Tasker.execute(getActivity(), ReferralUnit.class);

		return mView;
	}

	@Override
	public void onAttach(Activity activity) {
		// Registered here because onAttach runs before onCreateView starts the task, so a listener
		// already exists for its completion.
		Tasker.registerListener(ReferralUnit.class, taskListener);

		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		Tasker.unregisterListener(taskListener);

		// Stops image loading for this fragment; shutdown errors are swallowed so detaching always
		// reaches super.onDetach.
		try {
			if (bm7day != null) {
				bm7day.shutdownNow();
			}
		}

		catch (Exception ex) {
		}

		super.onDetach();
	}

	private void showMessage(int message) {
		AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.myrewards_title).setMessage(message)
				.setPositiveButton(R.string.button_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create();

		alertDialog.show();
	}

	private void launchShare() {

		Intent shareIntent = new Intent(getActivity(), ShareActivity.class);
		getActivity().startActivity(shareIntent);
	}
}
