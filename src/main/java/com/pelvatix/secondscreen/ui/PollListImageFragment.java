/*
 * Shows one poll with an optional question image, lets the user pick and submit an answer while
 * the poll is live, and later shows vote percentages, the correct answer and any points won. Once
 * the view exists, a posted task restarts a loader keyed by atId and historyId. PollLoaderCallback
 * then reads the AtEvent type, sets state fields inherited from PollBaseFragment such as
 * currentPollState, and hands the JSON to handleLivePoll, handleNonLivePoll or handleFinalPoll.
 * Each handler fills the Repeater with PollAdapter (answer choices) or PollResultAdapter
 * (results), and both adapters read that shared state when binding rows. So each handler sets the
 * fields before it installs its adapter.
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

public class PollListImageFragment extends PollBaseFragment
{	
	PollAdapter pollAdapter;
	PollResultAdapter pollResultAdapter;
	/**
	 * Index of the correct response, taken from the final-result JSON, or -1 when "answer" is not
	 * an int. handleFinalPoll treats -2 as a poll without points, and PollResultAdapter highlights
	 * the row whose position equals this value.
	 */
	int rightAnswer = -1;
	TextView resultText, pointsText, points1;
	TextView noPointsAwarded;
	Button pollClosedButton;
	RelativeLayout layoutLeft, layoutRight;
	private ImageView logoImage;
	private TextView eventQuestion;
	ImageView questionImage;
	LinearLayout rewardsLayout;
	/**
	 * Computed in the task posted from onViewCreated and passed to destroyLoader in onDetach, so
	 * it is still -1 if that task never ran.
	 */
	private int loaderId = -1;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The view returned by the base class is not used; this fragment returns its own inflated
		// layout.
		super.onCreateView(inflater, container, savedInstanceState);

		View mainLayout = inflater.inflate(R.layout.second_screen_poll_trivia_fragment2, null);

		list = (Repeater)mainLayout.findViewById(R.id.repeater);
		list.setDividerResource(R.layout.divider_layout);
		pollStatus = (TextView)mainLayout.findViewById(R.id.poll_status);
		eventQuestion = (TextView)mainLayout.findViewById(R.id.event_question);
		rewardsLayout = (LinearLayout)mainLayout.findViewById(R.id.layout_rewards_info);
		questionImage = (ImageView)mainLayout.findViewById(R.id.question_image);
		layoutLeft = (RelativeLayout)mainLayout.findViewById(R.id.layout_left);
		layoutRight =(RelativeLayout)mainLayout.findViewById(R.id.layout_right);
		Button tuneToTv = (Button)mainLayout.findViewById(R.id.tune_to_tv);
		logoImage = (ImageView)mainLayout.findViewById(R.id.event_logo);
		resultText = (TextView)mainLayout.findViewById(R.id.poll_result);
		pointsText = (TextView)mainLayout.findViewById(R.id.points_won);
		points1 = (TextView)mainLayout.findViewById(R.id.points1);
		noPointsAwarded = (TextView)mainLayout.findViewById(R.id.poll_no_points_awarded);

		layoutLeft = (RelativeLayout)mainLayout.findViewById(R.id.layout_left);
		// Explains why no points were awarded, using the reason set by handleFinalPoll; NO_REASON,
		// or any value not tested here, opens the rewards screen instead.
		layoutLeft.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if( noPointAwardedReason == NO_POINTS_AWARDED_REASONS.ALREADY_VOTED)
				{
					showNoRewardsMsg(R.string.event_poll_answer_fast);
				}
				else if( noPointAwardedReason== NO_POINTS_AWARDED_REASONS.NOT_PARTICIPATED)
				{
					showNoRewardsMsg(R.string.event_poll_not_participated);
				}
				else if( noPointAwardedReason== NO_POINTS_AWARDED_REASONS.POLL_HAS_NO_POINTS)
				{
					showNoRewardsMsg(R.string.event_poll_has_no_points);
				}
				else if( noPointAwardedReason== NO_POINTS_AWARDED_REASONS.WRONG_ANSWER)
				{
					showNoRewardsMsg(R.string.event_poll_wrong_answer);
				}
				else if( noPointAwardedReason== NO_POINTS_AWARDED_REASONS.PENDING_RESULT)
				{
					showNoRewardsMsg(R.string.event_poll_pending_answer);
				}
				else
				{
					launchRewardsScreen();
				}
			}
		});

		layoutRight = (RelativeLayout)mainLayout.findViewById(R.id.layout_right);
		// The right panel opens the rewards screen whatever the poll state.
		layoutRight.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				launchRewardsScreen();
			}
		});

		submitButton = (Button)mainLayout.findViewById(R.id.submit);
		submitButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Send poll response here
				if (selectedItem == -1)
				{
					if(isAttached())
						Toast.makeText(getActivity(), "Please select an answer", Toast.LENGTH_LONG).show();
				}
				else if (!isTimerPurged && isActivePoll)
				{
					if (!isPollSubmitted)
						submitPoll();
				}
				else
				{
					if(isAttached())
						Toast.makeText(getActivity(), "Poll is not active...", Toast.LENGTH_LONG).show();
				}
			}
		});

		// Keeps the button's original text colors in the shared submitColor field.
		submitColor = submitButton.getTextColors();

		pollClosedButton = (Button)mainLayout.findViewById(R.id.poll_closed);

		return mainLayout;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// Posting to the view defers the work until after the current layout pass, so isAttached
		// is checked again because the fragment may have been detached in between.
		view.post(new Runnable()
		{
			public void run()
			{
				if( isAttached())
				{
					setLogoImage(logoImage);
					// atId and historyId are joined and hashed, then offset by a base id, so each
					// poll and history pair gets its own loader id. restartLoader discards any
					// earlier loader with that id, so the data is loaded again.
					loaderId = (atId + historyId).hashCode() + LoaderIds.POLL_LIST_IMAGE_LOADER_ID;
					getActivity().getSupportLoaderManager().restartLoader(loaderId, null, new PollLoaderCallback());
				}
			}
		});
	}

	@Override
	public void onDetach()
	{
		super.onDetach();

		// Tears down the loader started in onViewCreated; if the posted task never ran, the id is
		// still -1.
		getActivity().getSupportLoaderManager().destroyLoader(loaderId);
	}

	/**
	 * Builds a one-element JSON array holding atId, the local time, the chosen index and eventId,
	 * and sends it as "poll_answered". A false return from send becomes an exception, so the same
	 * catch logs it and shows the retry toast. In that case isPollSubmitted stays false and the
	 * user can tap again. The sound stop and the metric run only after a successful send.
	 */
	private void submitPoll()
	{
		try
		{
			JSONObject jo = new JSONObject();
			jo.put("id", atId);
			jo.put("time", EventManager.getLocalTime());
			// The index is sent as a string, for example selectedItem 2 becomes "2".
			jo.put("result", "" + selectedItem);
			jo.put("atcode", eventId);
			JSONArray ja = new JSONArray();
			ja.put(jo);
			if (!EventManager.getEventSender(eventId).send("poll_answered", ja))
				throw new Exception("Vote not sent, event not connected");
			stopSound();
			isPollSubmitted = true;
			SecondScreenMetrics.trackEvent("SocialTV_Poll_Vote", atId);
		}
		catch (Exception e)
		{
			Log.e("SecondScreen", "error occured in submitPoll", e);
			if(isAttached())
				Toast.makeText(getActivity(), "Could not submit your answer, please try again", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0)
	{

	}

	/**
	 * One result row: title from "responses", percentPoll taken as-is from "answercount" at the
	 * same index (0 when that array is missing), and yourVote when the index matches "userAnswer".
	 */
	private class PollResultData
	{
		String title;
		int percentPoll;
		boolean yourVote;
	}

	public class PollLoaderCallback implements LoaderManager.LoaderCallbacks<AtEvent>
	{
		@Override
		public Loader<AtEvent> onCreateLoader(int id, Bundle args)
		{
			// Builds a PollLoader for the current eventId and atId; the id and args are not used.
			return new PollLoader(getActivity().getApplicationContext(), eventId, atId);
		}

		@Override
		public void onLoadFinished(Loader<AtEvent> loader, AtEvent atEvent)
		{
			// The type is matched case-insensitively, and an unknown type leaves the screen
			// unchanged. Each branch sets currentPollState and the visibility of its controls
			// before calling its handler, because the adapters read that state. Any exception,
			// such as a null event or a missing JSON key, is only logged.
			JsonObject pollJson;
			try
			{
				pollJson = atEvent.data;
				if ("sh_poll".equalsIgnoreCase(atEvent.type))
				{
					if (isLivePoll(pollJson))
					{
						currentPollState = POLL_STATE.LIVE_POLL;
						rewardsLayout.setVisibility(View.GONE);
						submitButton.setVisibility(View.VISIBLE);
						pollClosedButton.setVisibility(View.GONE);
						handleLivePoll(pollJson);
					}
					else
					{
						currentPollState = POLL_STATE.NOT_LIVE_POLL;
						rewardsLayout.setVisibility(View.GONE);
						submitButton.setVisibility(View.GONE);
						pollStatus.setText(R.string.event_poll_status_not_live);
						pollClosedButton.setVisibility(View.GONE);
						handleNonLivePoll(pollJson);
					}
				}
				else if ("poll_answered_response".equalsIgnoreCase(atEvent.type))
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
					killTimer();
					stopSound();
					handleFinalPoll(pollJson);
				}
			}
			catch (Exception e)
			{
				Log.e("SecondScreen", "error occured in onLoadFinished", e);
			}
		}

		@Override
		public void onLoaderReset(Loader<AtEvent> loader)
		{

		}
	}

	/**
	 * Fills the question and the answer list from "question" and "responses", and starts the
	 * countdown only when "ttr" is present. Without "ttr", timeToAnswer, delayTimer and
	 * isActivePoll are not changed here.
	 */
	@SuppressWarnings("unchecked")
	private void handleLivePoll(JsonObject pollJson)
	{
		@SuppressWarnings("rawtypes")
		ArrayList<String>  pollItems = null;
		prepareLivePoll();
		eventQuestion.setText(pollJson.get("question").getAsString());
		JsonArray  pollAnswers = pollJson.get("responses").getAsJsonArray();
		pollItems = new ArrayList(pollAnswers.size());

		for (int i = 0; i < pollAnswers.size(); i++)
			(pollItems).add(pollAnswers.get(i).getAsString());

		if (pollJson.has("ttr"))
		{
			timeToAnswer = getTimeToRespond(pollJson);
			long timeToStart = getTimeToStart(pollJson);
			// A positive time to start means the poll opens later: voting stays disabled and the
			// status shows the remaining delay.
			if (timeToStart > 0)
			{
				delayTimer = timeToStart;
				// Splits milliseconds into minutes, seconds and hundredths. For example, 75230 ms
				// gives 75230/60000 = 1, 15230/1000 = 15 and 230/10 = 23, so the text reads
				// "01:15:23".
				pollStatus.setText(getString(R.string.event_poll_status_ready_in) + " "
						+ String.format("%02d:%02d:%02d", (int) (delayTimer / 60000), (int) ((delayTimer % 60000) / 1000), (int) (((delayTimer % 60000) % 1000)) / 10));
				isActivePoll = false;
			}
			else
			{
				delayTimer = 0;
				isActivePoll = true;
			}

			if(!isTimerPurged)
			{
				// Runs countDownTimer at once and then every 10 ms; it is not scheduled again once
				// the timer has been purged.
				timer.scheduleAtFixedRate(countDownTimer, 0, 10);
			}
		}

		try
		{
			if (pollJson.has("image"))
			{
				JsonObject imageObject = pollJson.get("image").getAsJsonObject();
				String extension = getImageExtension(imageObject);

				// The URL joins basePath, filename, the suffix from getImageExtension and "ext". A
				// missing key or wrong type throws, and the empty catch then leaves the image
				// unset.
				String questionImageUrl = imageObject.get("basePath").getAsString() + imageObject.get("filename").getAsString() + extension
						+ imageObject.get("ext").getAsString();
				loadImage(questionImage, questionImageUrl, false, false);
			}
		}
		catch (Exception e) { }

		// The adapter is installed only while an activity is attached.
		if(getActivity()!=null && pollItems!=null)
		{
			pollAdapter = new PollAdapter(getActivity().getApplicationContext(), R.layout.ss_simple_list_item, pollItems);
			list.setAdapter(pollAdapter);
		}
	}

	@SuppressWarnings("unchecked")
	private void handleNonLivePoll(JsonObject pollJson)
	{
		@SuppressWarnings("rawtypes")
		ArrayList<String>  pollItems = null;
		eventQuestion.setText(pollJson.get("question").getAsString());
		JsonArray  pollAnswers = pollJson.get("responses").getAsJsonArray();
		pollItems = new ArrayList(pollAnswers.size());

		for (int i = 0; i < pollAnswers.size(); i++)
			(pollItems).add(pollAnswers.get(i).getAsString());

		if (pollJson.has("image"))
		{
			try {
			JsonObject imageObject = pollJson.get("image").getAsJsonObject();
			String extension = getImageExtension(imageObject);

			String questionImageUrl = imageObject.get("basePath").getAsString() + imageObject.get("filename").getAsString() + extension
					+ imageObject.get("ext").getAsString();
			loadImage(questionImage, questionImageUrl, false, false);
			} catch (Exception e) { }
		}

		// Restores the user's earlier answer, so PollAdapter marks that row "Your Vote"; -1 when
		// there is none.
		selectedItem = pollJson.has("userAnswer") ? pollJson.get("userAnswer").getAsInt() : -1;

		if(getActivity()!=null && pollItems!=null)
		{
			pollAdapter = new PollAdapter(getActivity(), R.layout.ss_simple_list_item, pollItems);
			list.setAdapter(pollAdapter);
		}
	}

	/**
	 * Every key is optional and falls back to a default. "answercount" and "answer" are read
	 * inside try blocks, so a wrong type falls back instead of aborting the screen.
	 */
	private void handleFinalPoll(JsonObject pollJson)
	{
		String pollQuestion = "";
		JsonArray  pollAnswers = null;
		ArrayList<PollResultData>  pollItems = null;
		int points = 0;
		JsonArray answerCount = null;

		int userAnswer  = -1;
		String pollResult = "";

		if(pollJson.has("question"))
		{
			pollQuestion = pollJson.get("question").getAsString();
		}

		if(pollJson.has("responses"))
		{
			pollAnswers = pollJson.getAsJsonArray("responses");
		}

		try
		{
			if(pollJson.has("answercount"))
			{
				answerCount = pollJson.getAsJsonArray("answercount");
			}
		}
		catch (Exception e)
		{

		}

		if(pollJson.has("userAnswer"))
		{
			userAnswer = pollJson.get("userAnswer").getAsInt();
		}

		try
		{
			if(pollJson.has("answer"))
				rightAnswer = pollJson.get("answer").getAsInt();
		}
		catch (Exception e)
		{
			rightAnswer = -1;
		}

		if(pollJson.has("result"))
		{
			pollResult = pollJson.get("result").getAsString();
		}

		if(pollJson.has("points"))
		{
			points = pollJson.get("points").getAsInt();
		}

		eventQuestion.setText(pollQuestion);

		try
		{
			if (pollJson.has("image"))
			{
				JsonObject imageObject = pollJson.get("image").getAsJsonObject();
				String extension = getImageExtension(imageObject);

				String questionImageUrl = imageObject.get("basePath").getAsString() + imageObject.get("filename").getAsString() + extension
						+ imageObject.get("ext").getAsString();
				loadImage(questionImage, questionImageUrl, false, false);
			}
		}
		catch (Exception e) { }

		if( pollAnswers!=null)
		{
			pollItems = new ArrayList(pollAnswers.size());
			for (int i = 0; i < pollAnswers.size(); i++)
			{
				PollResultData pollData = new PollResultData();
				pollData.title = pollAnswers.get(i).getAsString();
				// The count is read by the same index i as the response, so the two arrays are
				// expected to line up.
				if(answerCount!=null)
				{
					pollData.percentPoll = answerCount.get(i).getAsInt();
				}

				if( userAnswer==i)
				{
					pollData.yourVote = true;
				}
				else
				{
					pollData.yourVote = false;
				}

				(pollItems).add(pollData);
			}
		}

		// -1 means no correct answer is known yet, so the poll shows as closed rather than final.
		if(rightAnswer== -1)
		{
			pollStatus.setText(R.string.event_poll_status_closed);
		}
		else
		{
			pollStatus.setText(R.string.event_poll_status_final);
		}

		// With zero points, the first matching case sets the reason, and the left panel's message
		// follows it. For example, rightAnswer 1 with userAnswer 3 gives WRONG_ANSWER. rightAnswer
		// 1 with userAnswer 1, and a result equal to the already-voted string, gives
		// ALREADY_VOTED. The pending check and the -2 check come before the user checks.
		if( points==0)
		{
			noPointsAwarded.setVisibility(View.VISIBLE);
			resultText.setVisibility(View.GONE);
			pointsText.setVisibility(View.GONE);
			points1.setVisibility(View.GONE);

			if( rightAnswer== -1)
			{
				noPointAwardedReason = NO_POINTS_AWARDED_REASONS.PENDING_RESULT;
			}
			else if (rightAnswer == -2)
			{
				noPointAwardedReason = NO_POINTS_AWARDED_REASONS.POLL_HAS_NO_POINTS;
			}
			else if( userAnswer==-1)
			{
				noPointAwardedReason = NO_POINTS_AWARDED_REASONS.NOT_PARTICIPATED;
			}
			else if( userAnswer!=rightAnswer)
			{
				noPointAwardedReason = NO_POINTS_AWARDED_REASONS.WRONG_ANSWER;
			}
			else if( pollResult.equalsIgnoreCase(getString(R.string.event_poll_already_voted)))
			{
				noPointAwardedReason = NO_POINTS_AWARDED_REASONS.ALREADY_VOTED;
			}
			else
			{
				noPointAwardedReason = NO_POINTS_AWARDED_REASONS.POLL_HAS_NO_POINTS;
			}
		}
		else
		{
			// NO_REASON makes the left panel open the rewards screen.
			noPointAwardedReason = NO_POINTS_AWARDED_REASONS.NO_REASON;

			noPointsAwarded.setVisibility(View.GONE);
			resultText.setVisibility(View.VISIBLE);
			points1.setVisibility(View.VISIBLE);
			pointsText.setVisibility(View.VISIBLE);
			resultText.setText("You won");
			pointsText.setText(points + "");
		}

		if( getActivity()!=null && pollItems!=null)
		{
			pollResultAdapter = new PollResultAdapter(getActivity().getApplicationContext(), R.layout.ss_simple_list_item2, pollItems);
			list.setAdapter(pollResultAdapter);
		}
	}

	/**
	 * Binds answer choices, reusing row views through a ViewHolder stored in the view tag.
	 */
	private class PollAdapter extends ArrayAdapter<String>
	{
		public class ViewHolder
		{
			public TextView text1;
			public TextView text2;
			public int position;
		}

		public PollAdapter(Context context, int resourceId, ArrayList<String> objects)
		{
			super(context, resourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			String title = this.getItem(position);

			ViewHolder viewHolder;
			if (convertView == null)
			{
				viewHolder = new ViewHolder();

				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.ss_simple_list_item, null);
				viewHolder.text1 = (TextView)convertView.findViewById(android.R.id.text1);
				viewHolder.text2 = (TextView)convertView.findViewById(android.R.id.text2);

				convertView.setTag(viewHolder);
			}
			else
				viewHolder = (ViewHolder)convertView.getTag();

			viewHolder.text1.setText(title);
			// The position is stored so the click listener can find out, through the tag, which
			// row was tapped.
			viewHolder.position = position;

			// In a live poll the selected row is highlighted red with no label. In any other state
			// it stays white and shows "Your Vote".
			if (selectedItem == position)
			{
				if( currentPollState!= POLL_STATE.LIVE_POLL)
				{
					viewHolder.text2.setText("Your Vote");
					viewHolder.text2.setVisibility(View.VISIBLE);
					viewHolder.text1.setTextColor(grey02ResId);
					viewHolder.text2.setTextColor(grey02ResId);
					convertView.setBackgroundColor(whiteResId);
				}
				else
				{
					viewHolder.text1.setTextColor(whiteResId);
					viewHolder.text2.setTextColor(whiteResId);
					convertView.setBackgroundColor(redResId);
					viewHolder.text2.setVisibility(View.GONE);
				}
			}
			else
			{
				viewHolder.text1.setTextColor(grey02ResId);
				convertView.setBackgroundColor(whiteResId);
			}

			// Taps change the selection only while the poll is live and active.
			// notifyDataSetChanged redraws the rows so the highlight moves.
			convertView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if( currentPollState== POLL_STATE.LIVE_POLL && isActivePoll)
					{
						ViewHolder viewHolder = (ViewHolder)v.getTag();
						selectedItem = viewHolder.position;
						pollAdapter.notifyDataSetChanged();
					}
				}
			});

			return convertView;
		}
	}

	/**
	 * Binds result rows: the percentage, a vote label, and a red highlight with a circle
	 * background for the correct answer.
	 */
	private class PollResultAdapter extends ArrayAdapter<PollResultData>
	{
		public class ViewHolder
		{
			public TextView text1;
			public TextView text2;
			public TextView text3;
			public ImageView imageView1;
		}

		public PollResultAdapter(Context context, int resourceId, ArrayList<PollResultData> objects)
		{
			super(context, resourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			PollResultData resultData = this.getItem(position);

			ViewHolder viewHolder;
			if (convertView == null)
			{
				viewHolder = new ViewHolder();

				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.ss_simple_list_item2, null);
				viewHolder.text1 = (TextView)convertView.findViewById(com.pelvatix.sso.R.id.text1);
				viewHolder.text2 = (TextView)convertView.findViewById(com.pelvatix.sso.R.id.text2);
				viewHolder.text3 = (TextView)convertView.findViewById(com.pelvatix.sso.R.id.text3);
				viewHolder.imageView1 = (ImageView)convertView.findViewById(com.pelvatix.sso.R.id.image1);

				convertView.setTag(viewHolder);
			}
			else
				viewHolder = (ViewHolder)convertView.getTag();

			viewHolder.text1.setText(resultData.title);
			viewHolder.text2.setText(getFormattedPollPercentage(resultData.percentPoll));
			if( resultData.yourVote)
			{
				viewHolder.text3.setVisibility(View.VISIBLE);
			}
			else
			{
				viewHolder.text3.setVisibility(View.GONE);
			}

			// right answer
			if (position==rightAnswer)
			{
				convertView.setBackgroundColor(redResId);
				viewHolder.text1.setTextColor(whiteResId);
				viewHolder.text2.setTextColor(whiteResId);
				viewHolder.text3.setTextColor(whiteResId);

				// circleOneDrawable marks the correct answer's percentage, and the label combines
				// "Correct Answer" with "Your Vote" when both apply.
				setBackground(((View)(viewHolder.text2.getParent())), circleOneDrawable);
				viewHolder.text3.setVisibility(View.VISIBLE);
				viewHolder.text3.setText(resultData.yourVote ? "Correct Answer/Your Vote" : "Correct Answer");
			}
			else
			{
				viewHolder.text1.setTextColor(grey02ResId);
				convertView.setBackgroundColor(whiteResId);

				// View.setAlpha exists only from API 11, so older devices show other rows without
				// fading by percentage.
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
					((View)(viewHolder.text2.getParent())).setAlpha(getPollAlpha(resultData.percentPoll));
				}
				viewHolder.text2.setTextColor(whiteResId);
				setBackground(((View)(viewHolder.text2.getParent())), circleSecondDrawable);
				viewHolder.imageView1.setVisibility(View.GONE);
			}

			return convertView;
		}

		/**
		 * Left-pads with spaces so one-, two- and three-digit values line up: 5 gives "    5%", 42
		 * gives "   42%" and 100 gives "  100%", each six characters long.
		 */
		private String getFormattedPollPercentage(int pollPercent)
		{
			String formattedString;
			if( pollPercent<10)
			{
				formattedString = "    " + pollPercent + "%";
			}
			else if ( pollPercent<100 )
			{
				formattedString = "   " + pollPercent + "%";
			}
			else
			{
				formattedString = "  " + pollPercent + "%";
			}
			return formattedString;
		}
	}

}
