/*
 * Shows one second-screen poll and lets the user vote on it, switching one layout between four
 * states. The states are live (selectable and submittable), answered or not live (read-only with
 * the user's vote marked), and final (results, the correct answer and the points outcome). After
 * the view is created, a loader keyed to this poll delivers an AtEvent, and its type and data
 * choose the state, set which buttons and panels are visible, and fill the repeater with
 * PollAdapter or PollResultAdapter. State shared with the base fragment, such as selectedItem,
 * isActivePoll and currentPollState, is read by the adapters as rows are drawn and by the submit
 * button. A vote is sent as a poll_answered message through the event sender for this event.
 */
package com.pelvatix.secondscreen.ui;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pelvatix.oxygen.R;
import com.pelvatix.secondscreen.LoaderIds;
import com.pelvatix.secondscreen.SecondScreenMetrics;
import com.pelvatix.secondscreen.service.model.AtEvent;
import com.pelvatix.secondscreen.service.model.EventManager;
import com.pelvatix.unity.Repeater;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PollFragment extends PollBaseFragment {

	PollResultAdapter pollResultAdapter;
	PollAdapter pollAdapter;
	private TextView eventQuestion;
	LinearLayout rewardsLayout;
	RelativeLayout layoutLeft;
	RelativeLayout layoutRight;
	private ImageView logoImage;
	TextView resultText;
	TextView pointsText;
	TextView points1;
	TextView noPointsAwarded;
	Button pollClosedButton;
	/**
	 * Index of the correct response from the final poll data; -1 means not yet known and -2 that
	 * the poll gives no points. PollResultAdapter compares row positions against it, so -1 and -2
	 * highlight no row.
	 */
	int rightAnswer = -1;
	/**
	 * Stays -1 until the posted runnable in onViewCreated computes it.
	 */
	private int loaderId = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.second_screen_poll_fragment2, null);
		list = (Repeater) view.findViewById(R.id.repeater);
		list.setDividerResource(R.layout.divider_layout);
		pollStatus = (TextView) view.findViewById(R.id.poll_status);
		eventQuestion = (TextView) view.findViewById(R.id.event_question);
		rewardsLayout = (LinearLayout) view.findViewById(R.id.layout_rewards_info);
		layoutLeft = (RelativeLayout) view.findViewById(R.id.layout_left);
		// Tapping the points panel explains why nothing was awarded, using the reason set by
		// handleFinalPoll; only NO_REASON, set when points were won, opens the rewards screen.
		layoutLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(noPointAwardedReason == NO_POINTS_AWARDED_REASONS.ALREADY_VOTED) {
					showNoRewardsMsg(R.string.event_poll_answer_fast);
				}
				else if(noPointAwardedReason == NO_POINTS_AWARDED_REASONS.NOT_PARTICIPATED) {
					showNoRewardsMsg(R.string.event_poll_not_participated);
				}
				else if(noPointAwardedReason == NO_POINTS_AWARDED_REASONS.POLL_HAS_NO_POINTS) {
					showNoRewardsMsg(R.string.event_poll_has_no_points);
				}
				else if(noPointAwardedReason == NO_POINTS_AWARDED_REASONS.WRONG_ANSWER) {
					showNoRewardsMsg(R.string.event_poll_wrong_answer);
				}
				else if(noPointAwardedReason == NO_POINTS_AWARDED_REASONS.PENDING_RESULT) {
					showNoRewardsMsg(R.string.event_poll_pending_answer);
				}
				else {
					launchRewardsScreen();
				}
			}
		});
		// The right panel always opens the rewards screen, whatever the reason value.
		layoutRight = (RelativeLayout) view.findViewById(R.id.layout_right);
		layoutRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launchRewardsScreen();
			}
		});
		logoImage = (ImageView) view.findViewById(R.id.event_logo);
		resultText = (TextView) view.findViewById(R.id.poll_result);
		pointsText = (TextView) view.findViewById(R.id.points_won);
		points1 = (TextView) view.findViewById(R.id.points1); 
		noPointsAwarded = (TextView) view.findViewById(R.id.poll_no_points_awarded);
		submitButton = (Button) view.findViewById(R.id.submit);

		submitButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v){
				
				// Without a selection, only ask the user to pick an answer.
				if(selectedItem == -1){
					if (isAttached()){
						Toast.makeText(getActivity(), "Please select an answer", Toast.LENGTH_LONG).show();
					}
					return;
				}

				// A tap after the timer is purged, or before the start delay has run out, is
				// refused here and nothing is sent.
				if(isTimerPurged || !isActivePoll) {
					if (isAttached()){
						Toast.makeText(getActivity(), "Poll is not active...", Toast.LENGTH_LONG).show();
					}
					return;
				}

				if(isPollSubmitted) {
					return;
				}
				
				
				submitPoll();
			}
		});
		// Captures the button's default text colours right after inflation, before any state
		// handling changes them.
		submitColor = submitButton.getTextColors();
		pollClosedButton = (Button) view.findViewById(R.id.poll_closed);
		return view;
	}

	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Posting defers the work until the view is attached; the fragment may be detached by the
		// time it runs, hence the isAttached check.
		view.post(new Runnable() {
			@Override
			public void run() {
				if (isAttached()){
					setLogoImage(logoImage);
					// Offsetting the base id by the hash of atId combined with historyId gives
					// each poll its own loader, and restartLoader drops any earlier load under
					// that id so fresh data is fetched.
					loaderId = LoaderIds.POLL_LOADER_ID + (atId+historyId).hashCode(); 
					getActivity().getSupportLoaderManager().restartLoader(loaderId, null, new PollLoaderCallback());
				}
			}
		});
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Removes the loader started in onViewCreated so its callbacks stop once the fragment
		// leaves the activity.
		getActivity().getSupportLoaderManager().destroyLoader(loaderId);
	}
	
	/**
	 * Sends the selected answer as a one-element JSON array, where result is the zero-based
	 * response index as a string, for example "2" for the third option. isPollSubmitted is set
	 * only after send succeeds; a failed send is printed, leaves it false and tells the user.
	 */
	private void submitPoll(){
		try{
			JSONObject jo = new JSONObject();
			jo.put("id", atId);
			jo.put("time", EventManager.getLocalTime());
			jo.put("result", "" + selectedItem);
			jo.put("atcode", eventId);

			JSONArray ja = new JSONArray();
			ja.put(jo);

			if (!EventManager.getEventSender(eventId).send("poll_answered", ja)) {
				throw new Exception("Vote not sent, event not connected");
			}
			
			stopSound();
			isPollSubmitted = true;
			SecondScreenMetrics.trackEvent("SocialTV_Poll_Vote", atId);
		}catch(Exception e){
			e.printStackTrace();
			if (isAttached()){
				Toast.makeText(getActivity(), "Your vote could not be sent, please try again", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Fills the question and options for a vote that may still be open, then starts the countdown
	 * when the data carries ttr. A positive start delay shows the time until voting opens and
	 * keeps the poll inactive, so row taps and submit are ignored until the timer activates it; a
	 * zero or negative delay opens voting at once.
	 */
	private void handleLivePoll(JsonObject jsonObject) {
		prepareLivePoll();
		eventQuestion.setText(jsonObject.get("question").getAsString());
		JsonArray responses = jsonObject.get("responses").getAsJsonArray();
		ArrayList<String> pollItems = new ArrayList<String>(responses.size());
		for(int i = 0 ; i < responses.size(); i++) {
			pollItems.add(responses.get(i).getAsString());
		}
		// ttr - time to respond
		if (jsonObject.has("ttr")) {
			timeToAnswer = getTimeToRespond(jsonObject);

			long timeToStart = getTimeToStart(jsonObject);
			if (timeToStart > 0) {
				delayTimer = timeToStart;
				// Formats delayTimer as minutes:seconds:hundredths; for 75430 ms the fields are
				// 75430/60000 = 1, 15430/1000 = 15 and 430/10 = 43, giving "01:15:43".
				pollStatus.setText(getString(R.string.event_poll_status_ready_in) + " " + String.format("%02d:%02d:%02d", (int)(delayTimer/(60 * 1000)), (int)((delayTimer % (60 * 1000))/1000), (int)(((delayTimer % (60 * 1000)) % 1000)/10)));
				isActivePoll = false;
			}
			else {
				delayTimer = 0;
				isActivePoll = true;
			}

			// The countdown task runs every 10 ms with no initial delay, matching the hundredths
			// shown in the status; a purged timer is not scheduled again.
			if(!isTimerPurged)
				timer.scheduleAtFixedRate(countDownTimer, 0, 10);
		}
		// Without an activity there is no context for the adapter, so the list keeps whatever it
		// showed before.
		if (getActivity() != null && pollItems != null)
		{
			pollAdapter = new PollAdapter(getActivity().getApplicationContext(), R.layout.ss_simple_list_item, pollItems);
			list.setAdapter(pollAdapter);
		}

	}
	
	/**
	 * Read-only view of the options. selectedItem takes the user's earlier answer, or -1 when the
	 * data has none, so PollAdapter labels that row "Your Vote" or labels no row at all.
	 */
	private void handleNonLivePoll(JsonObject jsonObject) {
		eventQuestion.setText(jsonObject.get("question").getAsString());
		JsonArray responses = jsonObject.get("responses").getAsJsonArray();
		ArrayList<String> pollItems = new ArrayList<String>(responses.size());
		for(int i = 0 ; i < responses.size(); i++) {
			pollItems.add(responses.get(i).getAsString());
		}
		selectedItem = jsonObject.has("userAnswer") ? jsonObject.get("userAnswer").getAsInt() : -1;
		if (getActivity() != null && pollItems != null)
		{
			pollAdapter = new PollAdapter(getActivity().getApplicationContext(), R.layout.ss_simple_list_item, pollItems);
			list.setAdapter(pollAdapter);
		}

	}
	
	/**
	 * Builds the results list and the points panel. Every field is optional: a missing question
	 * shows empty text, missing responses leave the list unchanged, and a missing or unreadable
	 * answercount leaves every percentage at 0.
	 */
	private void handleFinalPoll(JsonObject jsonObject) {
		
		String pollQuestion = "";
		JsonArray pollAnswers = null;
		JsonArray answerCount = null;
		int points = 0;
		String pollResult = "";
		int userAnswer = -1;
		ArrayList<PollResultData> pollResultItems = null;
		
		if(jsonObject.has("question")) {
			pollQuestion = jsonObject.get("question").getAsString();
		}
		if(jsonObject.has("responses")) {
			pollAnswers = jsonObject.getAsJsonArray("responses");
		}
		try {
			if(jsonObject.has("answercount")) {
				answerCount = jsonObject.getAsJsonArray("answercount");
			}
		} catch(Exception ex) {
		}
		if(jsonObject.has("userAnswer")) {
			userAnswer =jsonObject.get("userAnswer").getAsInt();
		}
		
		// A non-numeric answer resets rightAnswer to -1, the same as not yet decided, instead of
		// failing the whole result; when answer is absent the field keeps its previous value.
		try {
			if(jsonObject.has("answer")) {
				rightAnswer = jsonObject.get("answer").getAsInt();
			}
		} catch(Exception ex) {
			rightAnswer = -1;
		}
		
		if(jsonObject.has("result")) {
			pollResult = jsonObject.get("result").getAsString();
		}
		if(jsonObject.has("points")) {
			points = jsonObject.get("points").getAsInt();
		}
		eventQuestion.setText(pollQuestion);
		if(pollAnswers != null) {
			pollResultItems = new ArrayList<PollResultData>(pollAnswers.size());
			for(int i = 0 ; i < pollAnswers.size() ; i++) {
				PollResultData pollData = new PollResultData();
				pollData.title = pollAnswers.get(i).getAsString();
				if(answerCount != null) {
					pollData.percentPoll = answerCount.get(i).getAsInt();
				}
				// A userAnswer of -1 matches no index, so no row is marked as the user's vote.
				if(userAnswer == i) {
					pollData.yourVote = true;
				}
				else {
					pollData.yourVote = false;
				}
				pollResultItems.add(pollData);
			}
		}
		
		// -1 means the correct answer is not known yet; any other value, including -2, shows the
		// final status.
		if(rightAnswer == -1) {
			pollStatus.setText(R.string.event_poll_status_closed);
		}
		else {
			pollStatus.setText(R.string.event_poll_status_final);
		}
		
		// The reasons are checked in order and the first match wins. For example, points 0,
		// rightAnswer 2 and userAnswer 2 pass the first four checks, then give ALREADY_VOTED if
		// result matches the already-voted string and POLL_HAS_NO_POINTS otherwise; with
		// userAnswer 1 the result would be WRONG_ANSWER.
		if(points == 0) {
			noPointsAwarded.setVisibility(View.VISIBLE);
			resultText.setVisibility(View.GONE);
			pointsText.setVisibility(View.GONE);
			points1.setVisibility(View.GONE);
			if(rightAnswer == -1) {
				noPointAwardedReason = NO_POINTS_AWARDED_REASONS.PENDING_RESULT;
			}
			else if(rightAnswer == -2) {
				noPointAwardedReason = NO_POINTS_AWARDED_REASONS.POLL_HAS_NO_POINTS;
			}
			else if(userAnswer == -1) {
				noPointAwardedReason = NO_POINTS_AWARDED_REASONS.NOT_PARTICIPATED;
			}
			else if(userAnswer != rightAnswer) {
				noPointAwardedReason = NO_POINTS_AWARDED_REASONS.WRONG_ANSWER;
			}
			else if(pollResult.equalsIgnoreCase(getString(R.string.event_poll_already_voted))) {
				noPointAwardedReason = NO_POINTS_AWARDED_REASONS.ALREADY_VOTED;
			}
			else {
				noPointAwardedReason = NO_POINTS_AWARDED_REASONS.POLL_HAS_NO_POINTS;
			}
		}
		else {
			// Any nonzero points, even a negative value, show the win text and send taps on the
			// left panel to the rewards screen.
			noPointAwardedReason = NO_POINTS_AWARDED_REASONS.NO_REASON;
			noPointsAwarded.setVisibility(View.GONE);
			resultText.setVisibility(View.VISIBLE);
			pointsText.setVisibility(View.VISIBLE);
			points1.setVisibility(View.VISIBLE);
			resultText.setText("You won");
			pointsText.setText("" + points);
		}
		if (getActivity() != null && pollResultItems != null)
		{
			pollResultAdapter = new PollResultAdapter(getActivity().getApplicationContext(), R.layout.ss_simple_list_item2, pollResultItems);
			list.setAdapter(pollResultAdapter);
		}

	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		
	}
	
	/**
	 * Creates the PollLoader for this event and AT id, and routes each delivered AtEvent to the
	 * matching state handler.
	 */
	public class PollLoaderCallback implements LoaderManager.LoaderCallbacks<AtEvent> {
		@Override
		public Loader<AtEvent> onCreateLoader(int id, Bundle args) {
			return new PollLoader(getActivity().getApplicationContext(), eventId, atId);
		}

		/**
		 * sh_poll carries the poll itself and is live or not live per isLivePoll;
		 * poll_answered_response shows the user's vote; poll_final_response and poll_sh_results
		 * show results. Other types change nothing. An exception is logged and the rest of the
		 * update is skipped, so views changed before the failure keep their new state.
		 */
		@Override
		public void onLoadFinished(Loader<AtEvent> loader, AtEvent atEvent) {
			try {
				
				if (isAttached())
				{
					JsonObject pollJson = atEvent.data;
					if (!"sh_poll".equalsIgnoreCase(atEvent.type))
					{
						if ("poll_answered_response".equalsIgnoreCase(atEvent.type))
						{
							currentPollState = POLL_STATE.POLL_ANSWERED_RESPONSE;
							pollStatus.setText(R.string.event_poll_status_answered);
							submitButton.setVisibility(View.GONE);
							rewardsLayout.setVisibility(View.GONE);
							pollClosedButton.setVisibility(View.GONE);
							handleNonLivePoll(pollJson);
						}
						else if ("poll_final_response".equalsIgnoreCase(atEvent.type) || "poll_sh_results".equalsIgnoreCase(atEvent.type))
						{
							currentPollState = POLL_STATE.POLL_FINAL_RESPONSE;
							pollStatus.setText(R.string.event_poll_status_closed);
							submitButton.setVisibility(View.GONE);
							rewardsLayout.setVisibility(View.VISIBLE);
							pollClosedButton.setVisibility(View.GONE);
							// The countdown and sound stop before the results are drawn, so a poll
							// that closes while open stops ticking.
							killTimer();
							stopSound();
							handleFinalPoll(pollJson);
						}
					}
					else {
						if(isLivePoll(pollJson)) {
							currentPollState = POLL_STATE.LIVE_POLL;
							rewardsLayout.setVisibility(View.GONE);
							submitButton.setVisibility(View.VISIBLE);
							pollClosedButton.setVisibility(View.GONE);
		
							handleLivePoll(pollJson);
						}
						else {
							currentPollState = POLL_STATE.NOT_LIVE_POLL;
							rewardsLayout.setVisibility(View.GONE);
							submitButton.setVisibility(View.GONE);
							pollStatus.setText(R.string.event_poll_status_not_live);
							pollClosedButton.setVisibility(View.GONE);
							handleNonLivePoll(pollJson);
						}
					}
				}
			} catch(Exception ex) {
				Log.e("SecondScreen", "PollFragment - error occured in onLoadFinished", ex);
			}
		}

		@Override
		public void onLoaderReset(Loader<AtEvent> arg0) {
		}
	}
	
	/**
	 * One row of final results: the response text, its value from answercount shown as a
	 * percentage, and whether it was the user's vote.
	 */
	private class PollResultData{
		String title;
		int percentPoll;
		boolean yourVote;
	}
	
	/**
	 * Draws final result rows and highlights the row whose position equals rightAnswer.
	 */
	private class PollResultAdapter extends ArrayAdapter<PollResultData> {

		public PollResultAdapter(Context context, int textViewResourceId, ArrayList<PollResultData> objects) {
			super(context, textViewResourceId, objects);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			try
			{
				PollResultData pollData = getItem(position);

				ViewHolder viewHolder;
				// Each row is inflated once and its views cached in a ViewHolder tag; recycled
				// rows reuse the cached views.
				if (convertView == null) {
					viewHolder = new ViewHolder();
					LayoutInflater inflater = LayoutInflater.from(getActivity());
					convertView = inflater.inflate(R.layout.ss_simple_list_item2, null);
					viewHolder.text1 = (TextView) convertView.findViewById(com.pelvatix.sso.R.id.text1);
					viewHolder.text2 = (TextView) convertView.findViewById(com.pelvatix.sso.R.id.text2);
					viewHolder.text3 = (TextView) convertView.findViewById(com.pelvatix.sso.R.id.text3);
					viewHolder.imageView1 = (ImageView) convertView.findViewById(com.pelvatix.sso.R.id.image1);
					convertView.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) convertView.getTag();
				}

				viewHolder.text1.setText(pollData.title);
				viewHolder.text2.setText(getFormattedPollPercentage(pollData.percentPoll));
				if(pollData.yourVote) {
					viewHolder.text3.setVisibility(View.VISIBLE);
				}
				else {
					viewHolder.text3.setVisibility(View.GONE);
				}
				viewHolder.position = position;

				// The correct row turns red with white text, shows the image and always shows
				// text3, labelled to say whether the user also picked it.
				if (position == rightAnswer) {
					convertView.setBackgroundColor(redResId);
					viewHolder.text1.setTextColor(whiteResId);
					viewHolder.text2.setTextColor(whiteResId);
					viewHolder.text3.setTextColor(whiteResId);
					setBackground((View) viewHolder.text2.getParent(), circleOneDrawable);
					viewHolder.imageView1.setVisibility(View.VISIBLE);
					viewHolder.text3.setVisibility(View.VISIBLE);
					viewHolder.text3.setText(pollData.yourVote ? "Correct Answer/Your Vote" : "Correct Answer");
				} else {
					viewHolder.text1.setTextColor(grey02ResId);
					// View.setAlpha exists from API 11, so older devices show the percentage
					// circle fully opaque; the alpha comes from getPollAlpha for the row's value.
					if (Build.VERSION.SDK_INT >= 11) {
						((View) viewHolder.text2.getParent()).setAlpha(getPollAlpha(pollData.percentPoll));
					}
					setBackground((View) viewHolder.text2.getParent(), circleSecondDrawable);
					viewHolder.text2.setTextColor(whiteResId);
					convertView.setBackgroundColor(whiteResId);
					viewHolder.imageView1.setVisibility(View.GONE);
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			return convertView;
		}
		
		/**
		 * Left-pads so one-, two- and three-digit values line up at six characters: 5 gets four
		 * spaces before "5%", 42 gets three before "42%", and 100 or more gets two.
		 */
		private String getFormattedPollPercentage(int pollPercent) {
			String formattedString;
			if(pollPercent < 10) {
				formattedString = "    " + pollPercent + "%";
			}
			else if(pollPercent < 100) {
				formattedString = "   " + pollPercent + "%";
			}
			else {
				formattedString = "  " + pollPercent + "%";
			}
			return formattedString;
		}

		public class ViewHolder {

			public TextView text1;
			public TextView text2;
			public TextView text3;
			public ImageView imageView1;
			public int position;
		}
		
	}

	/**
	 * Draws the poll options as plain rows and changes the selection while voting is open.
	 */
	private class PollAdapter extends ArrayAdapter<String> {

		public PollAdapter(Context context, int textViewResourceId, ArrayList<String> objects) {
			super(context, textViewResourceId, objects);
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			try
			{
				String pollOption = getItem(position);

				ViewHolder viewHolder;
				if (convertView == null) {
					viewHolder = new ViewHolder();
					LayoutInflater inflater = LayoutInflater.from(PollFragment.this.getActivity());
					convertView = inflater.inflate(R.layout.ss_simple_list_item, null);
					viewHolder.text1 = (TextView) convertView.findViewById(android.R.id.text1);
					viewHolder.text2 = (TextView) convertView.findViewById(android.R.id.text2);
					convertView.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) convertView.getTag();
				}

				viewHolder.text1.setText(pollOption);
				viewHolder.position = position;

				// In the live state the chosen row is the pending choice and is drawn red with
				// white text; in any other state it is the recorded vote and gets a grey "Your
				// Vote" label on white.
				if(selectedItem == position) {
					if(currentPollState != POLL_STATE.LIVE_POLL) {
						viewHolder.text2.setText("Your Vote");
						viewHolder.text2.setVisibility(View.VISIBLE);
						viewHolder.text1.setTextColor(grey02ResId);
						viewHolder.text2.setTextColor(grey02ResId);
						convertView.setBackgroundColor(whiteResId);
					}
					else {
						viewHolder.text1.setTextColor(whiteResId);
						viewHolder.text2.setTextColor(whiteResId);
						convertView.setBackgroundColor(redResId);
						viewHolder.text2.setVisibility(View.GONE);
					}
				}
				else {
					viewHolder.text1.setTextColor(grey02ResId);
					convertView.setBackgroundColor(whiteResId);
				}
				
				// Taps change the selection only while the poll is live and active; the position
				// comes from the tapped row's holder tag, and notifyDataSetChanged redraws every
				// row so the previous choice loses its highlight.
				convertView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v){
						if(currentPollState == POLL_STATE.LIVE_POLL) {
							if(isActivePoll) {
								ViewHolder viewHolder = (ViewHolder) v.getTag();
								selectedItem = viewHolder.position;
								pollAdapter.notifyDataSetChanged();
							}
						}
					}					
				});
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			return convertView;
		}

		/**
		 * position is written on every bind so the row's click listener can read which option the
		 * recycled view shows now.
		 */
		public class ViewHolder {

			public TextView text1;
			public TextView text2;
			public int position;
		}
	}
	
}
