/*
 * Runs the rewards enrollment flow in one activity, picking its screen from the integer "show"
 * extra: a swipeable intro pager, the enrollment form, or the success screen. The static show
 * method starts it with CLEAR_TOP. The intro's last button finishes this instance and relaunches
 * it with the form value, and EnrollFragment later relaunches it with the success value. In intro
 * mode, the pager adapter reads the learnFragments array built in onCreate. Its setPrimaryItem
 * relabels the shared next button, and that label decides whether a click pages forward or moves
 * on to enrollment.
 */
package com.pelvatix.rewards.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockFragment;
import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.oxygen.R;
import com.pelvatix.rewards.RewardsMetrics;
import com.pelvatix.rewards.service.model.RewardsSummary;
import com.pelvatix.thebe.activity.AppBaseActivity;
import com.pelvatix.unity.TextView;

public class EnrollActivity extends AppBaseActivity {
	/**
	 * Values of the "show" extra tested in onCreate; any other value sets no content view and adds
	 * no fragment.
	 */
	public static final int VIEW_LEARN = 0;
	public static final int VIEW_ENROLL_FORM = 1;
	public static final int VIEW_ENROLL_SUCCESS = 2;

	private ViewPager mPager;
	private Button mNextButton;
	private View mLearnMore;
	/**
	 * Intro pages, filled in onCreate before the adapter is attached because the adapter indexes
	 * this array directly; stays null in form and success modes.
	 */
	Fragment[] learnFragments;

	/**
	 * FLAG_ACTIVITY_CLEAR_TOP closes any activities stacked above an EnrollActivity already in the
	 * task, so repeated launches do not pile up.
	 */
	public static void show(final Activity context, final int show) {
		Intent enrollIntent = new Intent(context, EnrollActivity.class);
		enrollIntent.putExtra("show", show);
		enrollIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(enrollIntent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.myrewards_title);

		// A missing extra falls back to the intro screen.
		final int show = getIntent().getIntExtra("show", VIEW_LEARN);
		if (show == VIEW_LEARN) {
			RewardsMetrics.trackEvent("Enrollment_LearnShown");
			setContentView(R.layout.myrewards_enroll_activity);
			
			//check for social rewards equity event being  associated
			RewardsSummary.Equity equity = new Select().from(RewardsSummary.Equity.class).executeSingle();
			// The feature page is added only when the equity record is eligible and carries
			// non-empty FAQ text; an eligible record with an empty faq gets the single-page intro.
			if(equity!=null && equity.isEligible() && equity.faq!=null && equity.faq.length()>0){
				RewardsMetrics.trackEvent("SocialRewardsEquity_FirstRun");
				
				learnFragments = new Fragment[2];
				learnFragments[0] = new LearnFragment(R.layout.myrewards_enroll_learn_feature_fragment, equity.faq);				
				learnFragments[1] = new LearnFragment(R.layout.myrewards_enroll_learn_fragment);
			}else{
				RewardsMetrics.trackEvent("SocialRewards_FirstRun");
				learnFragments = new Fragment[1];
				learnFragments[0] = new LearnFragment(R.layout.myrewards_enroll_learn_fragment);
			}
			mPager = (ViewPager) findViewById(R.id.rewards_learn_pager);
			PagerAdapter pagerAdapter = new ScreenSlidePagerAdapter(
					getSupportFragmentManager());
			mPager.setAdapter(pagerAdapter);
			mNextButton = (Button) findViewById(R.id.learn_next);
			mLearnMore = findViewById(R.id.learn_more);

			mNextButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The label written by setPrimaryItem drives this: "NEXT" (matched ignoring
					// case) advances one page, and "ENROLL" on the last page leads to the form.
					if (mNextButton.getText().toString().equalsIgnoreCase("next")) {
						mPager.setCurrentItem(mPager.getCurrentItem() + 1);
					}else{
						// Queried again at click time; here eligibility alone picks the metric,
						// without the FAQ test used to build the pages.
						RewardsSummary.Equity equity = new Select().from(RewardsSummary.Equity.class).executeSingle();
						if(equity!=null && equity.isEligible()){
							RewardsMetrics.trackEvent("SocialRewardsEquity_FirstRun_EnrollButton");
						}else{
							RewardsMetrics.trackEvent("SocialRewards_FirstRun_EnrollButton");
						}
						// Finishing first and then relaunching with the form value swaps the intro
						// for the form instead of stacking a second copy.
						finish();
						show(EnrollActivity.this, VIEW_ENROLL_FORM);
					}
				}
			});

			// Only pages forward and never touches the button; the label follows once
			// setPrimaryItem runs for the new page.
			mLearnMore.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mPager.setCurrentItem(mPager.getCurrentItem() + 1);
				}
			});
		} else if (show == VIEW_ENROLL_FORM) {
			RewardsMetrics.trackEvent("Enrollment_FormShown");
			// Form and success modes skip setContentView and place their fragment straight into
			// the content root.
			getSupportFragmentManager().beginTransaction()
			.replace(android.R.id.content, new EnrollFragment())
			.commit();
		} else if (show == VIEW_ENROLL_SUCCESS) {
			// The success fragment reads its message from the "enroll_message" extra on this
			// activity's intent.
			getSupportFragmentManager().beginTransaction()
			.replace(android.R.id.content, new EnrollSuccessFragment())
			.commit();
		}
	}

	/**
	 * Serves the prepared learnFragments instances and keeps mNextButton's label in step with the
	 * visible page.
	 */
	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int pos) {
			return learnFragments[pos]; 
		}

		@Override
		public int getCount() {
			return learnFragments.length;
		}
		
		@Override
		public void setPrimaryItem(ViewGroup container, int position,
				Object object) {
			super.setPrimaryItem(container, position, object);
			
			// With two pages, position 0 shows "NEXT" and position 1 shows "ENROLL". With one
			// page, position 0 is already last, so the label is "ENROLL" at once.
			if(position < getCount()-1){
				mNextButton.setText("NEXT");
			}else{
				mNextButton.setText("ENROLL");
			}
		}
		
	}

	/**
	 * The layout id and feature text are kept in the arguments, so a fragment rebuilt by the
	 * system through the no-argument constructor still has them.
	 */
	public static class LearnFragment extends SherlockFragment {
		int layoutId;
		String featureText;
		Button mNextButton;

		public LearnFragment() {
		}

		public LearnFragment(int layoutId) {
			this(layoutId, null);
		}

		public LearnFragment(int layoutId, String featureText) {
			Bundle args = new Bundle();
			args.putInt("layoutId", layoutId);
			args.putString("featureText", featureText);
			setArguments(args);
		}

		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// Fields are read from the arguments on every view creation, so a re-created fragment
			// rebuilds the same page.
			layoutId = getArguments().getInt("layoutId");
			featureText = getArguments().getString("featureText");
			View v = inflater.inflate(layoutId, null);
			TextView featureMsg = (TextView) v.findViewById(R.id.enroll_feature_text);
			// Only layouts that contain the feature text view receive the text; literal
			// backslash-n sequences in it become real line breaks.
			if(featureMsg!=null){
				featureText = featureText.replace("\\n", "\n");
				featureMsg.setText(featureText);
			}
			return v;
		}
	}

	/**
	 * Success screen; its continue button finishes this activity and opens MyRewardsActivity.
	 */
	public static class EnrollSuccessFragment extends SherlockFragment {
		Button mContinuBtn;

		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View root = inflater.inflate(R.layout.myrewards_enroll_success_fragment, null);
			mContinuBtn = (Button) root.findViewById(R.id.enroll_success_continue);
			mContinuBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity().finish();
					getActivity().startActivity(new Intent(getActivity(), MyRewardsActivity.class));	
				}
			});
			TextView msg = (TextView) root.findViewById(R.id.enroll_success_text);
			// Message forwarded from the enrollment task result, with backslash-n turned into line
			// breaks; if it is absent, the default success string is shown.
			String enrollMsg = getActivity().getIntent().getStringExtra("enroll_message");
			if(enrollMsg!= null){
				enrollMsg = enrollMsg.replace("\\n", "\n");
			}else{
				enrollMsg = getString(R.string.myrewards_enroll_success);
			}
			msg.setText(enrollMsg);
			return root;
		}
	}
}
