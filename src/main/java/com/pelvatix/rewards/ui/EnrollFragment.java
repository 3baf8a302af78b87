/*
 * Collects a birth date and agreement to the terms, then runs the enrollment task and sends the
 * user to the success screen or an error dialog. The date picker listener derives an age and maps
 * it to an age-range index. validate enables the enroll button only when the terms box is checked
 * and a range has been chosen. An enroll click shows the progress view and submits birth month,
 * day, age range and tos through Tasker. Results reach taskListener, which is registered in
 * onStart and unregistered in onStop. Metric names throughout depend on whether an eligible equity
 * record exists.
 */
package com.pelvatix.rewards.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.android.analytics.Track;
import com.pelvatix.incubate.jibe.Tasker;
import com.pelvatix.jibe.TaskStatusListener;
import com.pelvatix.oxygen.R;
import com.pelvatix.rewards.RewardsMetrics;
import com.pelvatix.rewards.service.jibe.EnrollUnit;
import com.pelvatix.rewards.service.model.RewardsSummary;
import com.pelvatix.secondscreen.service.model.EventManager;
import com.pelvatix.secondscreen.service.model.SocialEvent;

import java.text.DateFormatSymbols;
import java.util.Calendar;

public class EnrollFragment extends SherlockFragment implements View.OnKeyListener {
	private Button enroll, cancel;
	/**
	 * Alpha (0–255) applied to the enroll text color while it is disabled; 140/255 is about 55%
	 * opacity.
	 */
	private static final int disabledButtonAlpha = 140;
	private Context context;
	private CheckBox checkbox;
	TextView tandc;	
	ScrollView view_form;
	LinearLayout view_progress;

	/**
	 * Original text colors, captured before the first dimming so validate can restore the default
	 * color.
	 */
	ColorStateList enrollColor;

	private Button day_view, month_view, year_view;
	TextView agreetandc;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.myrewards_enroll_form_fragment, null);
		view.setOnKeyListener(this);

		view_form = (ScrollView) view.findViewById(R.id.view_form);
		view_progress = (LinearLayout) view.findViewById(R.id.view_progress);

		checkbox = (CheckBox)view.findViewById(R.id.check_terms);
		
		day_view = (Button)view.findViewById(R.id.day);
		month_view = (Button)view.findViewById(R.id.month);
		year_view = (Button)view.findViewById(R.id.year);
		
		enroll = (Button) view.findViewById(R.id.btn_enroll);
		cancel = (Button) view.findViewById(R.id.btn_cancel);
		tandc = (com.pelvatix.unity.TextView) view.findViewById(R.id.tandc);
		agreetandc = (com.pelvatix.unity.TextView) view.findViewById(R.id.agreetandc);
		this.context = getActivity();

		//check for social rewards equity event being  associated
		RewardsSummary.Equity equity = new Select().from(RewardsSummary.Equity.class).executeSingle();
		if(equity!=null && equity.isEligible()){
			RewardsMetrics.trackEvent("Enroll_In_SocialRewards_WithEquity");
		}else{
			RewardsMetrics.trackEvent("Enroll_In_SocialRewards");
		}
		
		// Starts disabled because selectedAgeRange starts at -1 and the box starts unchecked.
		enroll.setEnabled(false);

		enrollColor = enroll.getTextColors();
		enroll.setTextColor(enrollColor.withAlpha(disabledButtonAlpha));

		checkbox.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				validate();
			}});
		
		agreetandc.setOnClickListener(termsLauncher);

		// The points panel stays hidden unless the intent's "eventid" resolves to an event with
		// zero or more points.
		LinearLayout eventPointsContainer = (LinearLayout) view.findViewById(R.id.event_points_container);
		eventPointsContainer.setVisibility(View.GONE);

		//see if event points to be displayed
		String eventId = getActivity().getIntent().getStringExtra("eventid");
		if(eventId!=null){
			SocialEvent event = EventManager.getEvent(eventId);
			if(event!=null && event.points >=0 ){
				((TextView) view.findViewById(R.id.events_points)).setText(""+event.points);
				((TextView) view.findViewById(R.id.events_name)).setText("Total Reward Points for \n"+event.name);
				eventPointsContainer.setVisibility(View.VISIBLE);
			}
		}

		enroll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hides the form while the task runs; onError brings it back, while onSuccess
				// leaves this screen.
				setProgressVisibility(true);
				
				RewardsSummary.Equity equity = new Select().from(RewardsSummary.Equity.class).executeSingle();
				if(equity!=null && equity.isEligible()){
				RewardsMetrics.trackEvent("SocialRewardsEquity_Enrollment_initiated");
				}else{
					RewardsMetrics.trackEvent("SocialRewards_Enrollment_initiated");
				}
				// Only month, day and the age-range index are sent, not the year. dob_month is
				// 1-based. The button can only be enabled after onDateSet has stored a real day
				// and month.
				Tasker.build(context, EnrollUnit.class).
				addOption("birthMonth",""+dob_month).
				addOption("birthDate",""+dob_day).
				addOption("ageRange", ""+selectedAgeRange).
				addOption("tos","YES").
				execute();
			}
		});

		cancel.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				RewardsSummary.Equity equity = new Select().from(RewardsSummary.Equity.class).executeSingle();
				if(equity!=null && equity.isEligible()){
					RewardsMetrics.trackEvent("SocialRewardsEquity_UserCancelEnroll");
				}else{
					RewardsMetrics.trackEvent("SocialRewards_UserCancelEnroll");
				}
				
				// Cancel only finishes the activity, with no relaunch of another screen.
				getActivity().finish();
			}});

		LinearLayout dob_container = (LinearLayout) view.findViewById(R.id.dob_container);

		day_view.setOnClickListener(dateLauncher);
		month_view.setOnClickListener(dateLauncher);
		year_view.setOnClickListener(dateLauncher);
		dob_container.setOnClickListener(dateLauncher);
		
		// A day or year of 0 marks "not chosen", which showDatePicker replaces with its fixed
		// defaults; month 1 is January in the 1-based scheme.
		dob_day = 0;
		dob_year = 0;
		dob_month = 1;
		return view;
	}

	@Override
	public void onStart() {
		// Listens for EnrollUnit results only between onStart and onStop.
		Tasker.registerListener(EnrollUnit.class, taskListener);
		super.onStart();
	}
	@Override
	public void onStop() {
		Tasker.unregisterListener(taskListener);
		super.onStop();
	}
	TaskStatusListener taskListener = new TaskStatusListener() {

		@Override
		public void onSuccess(Bundle bundle) {
			RewardsSummary.Equity equity = new Select().from(RewardsSummary.Equity.class).executeSingle();
			if(equity!=null && equity.isEligible()){
				RewardsMetrics.trackEvent("SocialRewards_Equity_Enrollment_success");
			}else{
				RewardsMetrics.trackEvent("SocialRewards_Enrollment_success");
			}
			
			// The result can arrive after the fragment has left its activity, when getActivity
			// would be null, so UI work and navigation happen only while attached.
			if(isAttached()){
				view_progress.setVisibility(View.GONE);
				view_form.setVisibility(View.GONE);

				Intent intent = new Intent(context, EnrollActivity.class);
				intent.putExtra("show", EnrollActivity.VIEW_ENROLL_SUCCESS);
				// The server message may be null; EnrollSuccessFragment then shows its default
				// text.
				intent.putExtra("enroll_message",bundle.getString("enroll_message"));
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				getActivity().finish();
				getActivity().startActivity(intent);
			}
		}

		@Override
		public void onError(Bundle bundle, Exception e) {
			RewardsSummary.Equity equity = new Select().from(RewardsSummary.Equity.class).executeSingle();
			if(equity!=null && equity.isEligible()){
				RewardsMetrics.trackEvent("SocialRewardsEquity_failed", (e!=null?e.getMessage():""));
			}else{
				RewardsMetrics.trackEvent("SocialRewards_failed", (e!=null?e.getMessage():""));
			}
			
			
			// Brings the form back so the user can try again.
			setProgressVisibility(false);
			Track.error("Rewards enrollment error.", e);
			// A message from the task bundle wins; otherwise the default failure string is used.
			String msg = bundle.getString("enroll_message");
			if(msg==null){
				msg = context.getString(R.string.myrewards_enroll_fail);
			}
			AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
			.setMessage(msg)
			.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).create();
			// Not cancelable, so only the OK button closes it.
			alertDialog.setCancelable(false);
			alertDialog.show();
		}

		@Override
		public void onCanceled(Bundle bundle) {
			RewardsSummary.Equity equity = new Select().from(RewardsSummary.Equity.class).executeSingle();
			if(equity!=null && equity.isEligible()){
				RewardsMetrics.trackEvent("Failed_To_Enroll_In_SocialRewards_Equity");
			}else{
				RewardsMetrics.trackEvent("Failed_To_Enroll_In_SocialRewards");
			}
		}
	};
	private void validate() {
		// Both conditions are required; for example, a checked box with no accepted date leaves
		// selectedAgeRange at -1 and the button disabled.
		if(checkbox.isChecked() && selectedAgeRange >=0  ){
			enroll.setTextColor(enrollColor.getDefaultColor());
			enroll.setEnabled(true);
		}else{
			enroll.setTextColor(enrollColor.withAlpha(disabledButtonAlpha));
			enroll.setEnabled(false);
		}
	}
	DatePickerDialog datePicker;
	int dob_day;
	int dob_month;
	int dob_year;
	/**
	 * Inclusive age bounds per index, parallel to the yearRangeString labels; the loop in
	 * onDateSet takes the first match.
	 */
	int yearRange[][]={{0,24},{25,34},{34,44},{44,54},{55,500}};
	String yearRangeString[]={
			"< 25","25-34","35-44","45-54","55+"
	};

	/**
	 * -1 means no accepted date yet.
	 */
	int selectedAgeRange=-1;

	private DatePickerDialog.OnDateSetListener datePickerListener
	= new DatePickerDialog.OnDateSetListener() {

		// when dialog box is closed, below method will be called.
		public void onDateSet(DatePicker view, int selectedYear,
				int selectedMonth, int selectedDay) {
			// Require an age of at least 5 yrs
			Calendar cnow = Calendar.getInstance();
			// Calendar and DatePicker months are both 0-based, so they compare directly. If the
			// current year minus the birth year is 30 and the birth month comes later in the year,
			// age becomes 29.
			int age = cnow.get(Calendar.YEAR) - selectedYear;
			if((cnow.get(Calendar.MONTH) < selectedMonth) ||
					(cnow.get(Calendar.MONTH) == selectedMonth &&
					cnow.get(Calendar.DAY_OF_MONTH) < selectedDay)) {
				age = age - 1;
			}
			// A date giving an age under 5 is ignored silently, leaving the fields, labels and
			// button unchanged.
			if (age < 5 ) {
				return;
			}

			dob_year = selectedYear;
			// Stored 1-based for the task; showDatePicker subtracts 1 when reopening the picker.
			dob_month = selectedMonth+1;
			dob_day = selectedDay;

			day_view.setText(""+dob_day);
			// The month button shows the first three letters of the default-locale month name.
			month_view.setText((new DateFormatSymbols()).getMonths()[selectedMonth].substring(0, 3));

			int selectedAgeRangeTmp = -1;
			// For example, age 29 falls within {25,34} at index 1 and is labelled "25-34".
			for(int i=0; i<yearRange.length;i++){
				if(yearRange[i][0]<=age && age<=yearRange[i][1]){
					selectedAgeRangeTmp = i;
					break;
				}
			}

			// If no range matches, the previous selection and year label stay as they were.
			if(selectedAgeRangeTmp>=0 && selectedAgeRangeTmp<yearRangeString.length){
				selectedAgeRange = selectedAgeRangeTmp;    		
				year_view.setText(yearRangeString[selectedAgeRange]);
			}
			// Runs again so a newly chosen range can enable the button.
			validate();
		}
	};

	private View.OnClickListener dateLauncher = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			showDatePicker();
		}};

		private void showDatePicker() {
			// No second dialog opens while one is showing. A new dialog starts at the stored date,
			// or at the fixed year and day defaults when those fields are still 0.
			if(datePicker==null || !datePicker.isShowing()){
				datePicker = new DatePickerDialog(
						context, 
						datePickerListener, 
						(dob_year==0?1990:dob_year), 
						dob_month-1,
						(dob_day==0?1:dob_day));    

				datePicker.show();
			}
		}
		private AlertDialog tacDlg;

		private View.OnClickListener termsLauncher = new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				showTerms();
			}};

			private void showTerms() {
				// The same reuse check applies to the terms dialog. The button reads "Loading..."
				// until the WebView finishes loading the bundled asset page, then "CLOSE"; it only
				// dismisses the dialog.
				if(tacDlg==null || !tacDlg.isShowing()){
					AlertDialog.Builder dlgBldr= new AlertDialog.Builder(context);
					View dlgView = LayoutInflater.from(context).inflate(R.layout.eula_layout, null);
					WebView wv=(WebView)dlgView.findViewById(R.id.eulaWebView);
					final Button btnAccept=(Button)dlgView.findViewById(R.id.btnAccept);
					btnAccept.setText("Loading...");
					btnAccept.setOnClickListener(new View.OnClickListener(){

						@Override
						public void onClick(View v) {
							tacDlg.dismiss();
						}});
					wv.loadUrl("file:///android_asset/rewards/kobie_tc.html");
					tacDlg = dlgBldr.create();
					// The five-argument setView places the page with zero spacing around it.
					tacDlg.setView(dlgView,0,0,0,0);
					wv.setWebViewClient(new WebViewClient(){
						public void onPageFinished(WebView view, String url) {
							btnAccept.setText("CLOSE");
						};
					});

					tacDlg.show();			
				}
			}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		return false;
	}
	private void setProgressVisibility(boolean show) {
		if(show){
			view_progress.setVisibility(View.VISIBLE);
			view_form.setVisibility(View.GONE);
		}else{
			view_progress.setVisibility(View.GONE);
			view_form.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * True only when an activity is present, the fragment is added, and it is not detached.
	 */
	protected boolean isAttached() {
		return (getActivity()!=null && isAdded() && !isDetached());
	}
}
