/*
 * Shows one yes/no poll and switches its widgets among four states, driven by the latest poll
 * event from PollLoader. After the view exists, a posted runnable starts a loader whose id comes
 * from atId and historyId. onLoadFinished reads the event type and its JSON data, sets
 * currentPollState, toggles visibility and calls handleLivePoll, handleNonLivePoll or
 * handleFinalPoll. The Yes and No buttons call submitPoll, which sends a "poll_answered" array
 * through EventManager. handleFinalPoll sets noPointAwardedReason, and the left layout's click
 * listener reads it to pick a message or open the rewards screen. The loader is destroyed on
 * detach.
 */
package com.pelvatix.secondscreen.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class PollYesNoFragment  extends PollBaseFragment {
    /**
     * These values go out as the "result" string in submitPoll ("0" or "1"), and handleFinalPoll
     * compares them with the server's userAnswer.
     */
    private static final int POLL_ANSWER_YES = 0;
	private static final int POLL_ANSWER_NO = 1;

	ProgressBar progress;
	TextView points1;
	TextView pointsText;
	TextView yesVotesPercentage;
	TextView noVotesPercentage;
	TextView resultText;
	
	private TextView eventQuestion;
	private ImageView questionImage;
	private ImageView logoImage;
	
	TextView yourVoteYes;
	TextView yourVoteNo;
	Button pollClosedButton;
	LinearLayout rewardsLayout;
	RelativeLayout layoutLeft;
	RelativeLayout layoutRight;
	TextView noPointsAwarded;
	
	/**
	 * Holds -1 until handleFinalPoll reads an integer "answer"; a non-integer value also resets it
	 * to -1.
	 */
	private int rightAnswer = -1; 
	
	/**
	 * Stays -1 until the posted runnable in onViewCreated computes the real id.
	 */
	private int loaderId = -1;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.second_screen_poll_yesno_fragment2, null);
		pollStatus = (TextView)view.findViewById(R.id.poll_status);
		eventQuestion = (TextView) view.findViewById(R.id.event_question);
		questionImage = (ImageView) view.findViewById(R.id.question_image);
		logoImage = (ImageView) view.findViewById(R.id.event_logo);
		layoutLeft = (RelativeLayout)view.findViewById(R.id.layout_left);
		layoutRight = (RelativeLayout)view.findViewById(R.id.layout_right);
		pollClosedButton = (Button) view.findViewById(R.id.poll_closed);
		yourVoteYes = (TextView)view.findViewById(R.id.your_vote_yes);
		yourVoteNo = (TextView)view.findViewById(R.id.your_vote_no);
		yesVotesPercentage = (TextView)view.findViewById(R.id.yes_votes);
		noVotesPercentage = (TextView)view.findViewById(R.id.no_votes);
		resultText = (TextView)view.findViewById(R.id.poll_result);
		pointsText = (TextView) view.findViewById(R.id.points_won);
		points1 = (TextView) view.findViewById(R.id.points1);
		noPointsAwarded = (TextView) view.findViewById(R.id.poll_no_points_awarded);
		
		progress = (ProgressBar) view.findViewById(R.id.progress);
		
		yesButton = (Button)view.findViewById(R.id.yes);
		yesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				// Both buttons accept a vote only while the timer has not been purged and the poll
				// is active; otherwise an attached fragment shows a toast and nothing is sent.
				if(isPollSubmitted) {
					return;
				}
				if(!isTimerPurged && isActivePoll) {
	            	selectedItem = POLL_ANSWER_YES;
	            	submitPoll();
	            } else {
					if (isAttached())
						Toast.makeText(getActivity(), "Poll is not active...", Toast.LENGTH_LONG).show();	
	            }
			}
		});
		// Keeps the button's starting text colours in yesColor, before any later state change.
		yesColor = yesButton.getTextColors();
		
		noButton = (Button)view.findViewById(R.id.no);
		noButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				if(isPollSubmitted) {
					return;
				}
				if(!isTimerPurged && isActivePoll) {
	            	selectedItem = POLL_ANSWER_NO;
            		submitPoll();
	            } else {
					if (isAttached())
						Toast.makeText(getActivity(), "Poll is not active...", Toast.LENGTH_LONG).show();	
	            }
			}
		});
		noColor = noButton.getTextColors();
		
		rewardsLayout = (LinearLayout)view.findViewById(R.id.layout_rewards_info);
		
		layoutLeft = (RelativeLayout)view.findViewById(R.id.layout_left);
		layoutLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The order of checks decides which message is shown; NO_REASON matches no branch,
				// so it opens the rewards screen.
				if (noPointAwardedReason == NO_POINTS_AWARDED_REASONS.ALREADY_VOTED)
					showNoRewardsMsg(R.string.event_poll_answer_fast);
				else if (noPointAwardedReason == NO_POINTS_AWARDED_REASONS.NOT_PARTICIPATED)
					showNoRewardsMsg(R.string.event_poll_not_participated);
				else if (noPointAwardedReason == NO_POINTS_AWARDED_REASONS.POLL_HAS_NO_POINTS)
					showNoRewardsMsg(R.string.event_poll_has_no_points);
				else if (noPointAwardedReason == NO_POINTS_AWARDED_REASONS.WRONG_ANSWER)
					showNoRewardsMsg(R.string.event_poll_wrong_answer);
				else if (noPointAwardedReason == NO_POINTS_AWARDED_REASONS.PENDING_RESULT)
					showNoRewardsMsg(R.string.event_poll_pending_answer);
				else launchRewardsScreen();
			}
		});
		
		layoutRight = (RelativeLayout)view.findViewById(R.id.layout_right);
		layoutRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launchRewardsScreen();
			}
		});
		
		
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	
		// Posting runs the loader setup on a later pass of the main message queue; the isAttached
		// check stops it when the fragment has been detached in the meantime.
		view.post(new Runnable() {
			@Override
			public void run() {
				if (isAttached()) {
					setLogoImage(logoImage);
					
					// The id depends only on the atId and historyId pair, so the same poll reuses
					// the same id; for example a hash of 10 gives 5010. The int addition wraps on
					// overflow.
					loaderId = (atId + historyId).hashCode() + LoaderIds.POLL_YES_NO_LOADER_ID;
					// restartLoader drops any loader already under this id and builds a new
					// PollLoader, so every new view starts from a fresh query.
					getActivity().getSupportLoaderManager().restartLoader(loaderId, null, new PollLoaderCallback());
				}
			}
		});
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// If the posted runnable never ran, loaderId is still -1 here.
		getActivity().getSupportLoaderManager().destroyLoader(loaderId);
	}
	
	public class PollLoaderCallback implements LoaderManager.LoaderCallbacks<AtEvent> {

		@Override
		public Loader<AtEvent> onCreateLoader(int id, Bundle args) {
			// The loader gets the application context, which it uses to register its content
			// observer.
			return new PollLoader(getActivity().getApplicationContext(), eventId, atId);
		}

		@Override
		public void onLoadFinished(Loader<AtEvent> loader, AtEvent atEvent) {
			try {
				// A null event from the loader throws here; the catch below only logs it and
				// leaves the views as they were.
				JsonObject data = atEvent.data;
				
	            if ("sh_poll".equalsIgnoreCase(atEvent.type)) {
					// A live poll shows only the Yes and No buttons; the vote markers, percentages
					// and rewards stay hidden until final results arrive.
					if (isLivePoll(data)) {
						currentPollState = POLL_STATE.LIVE_POLL;
						
						rewardsLayout.setVisibility(View.GONE);
						yesButton.setVisibility(View.VISIBLE);
						noButton.setVisibility(View.VISIBLE);
						pollClosedButton.setVisibility(View.GONE);
						progress.setVisibility(View.GONE);
						yourVoteYes.setVisibility(View.GONE);
						yourVoteNo.setVisibility(View.GONE);
						yesVotesPercentage.setVisibility(View.GONE);
						noVotesPercentage.setVisibility(View.GONE);

						handleLivePoll(data);
					}
					else {
						currentPollState = POLL_STATE.NOT_LIVE_POLL;
						
						rewardsLayout.setVisibility(View.GONE);
						yesButton.setVisibility(View.GONE);
						noButton.setVisibility(View.GONE);
						pollStatus.setText(R.string.event_poll_status_not_live);
						pollClosedButton.setVisibility(View.GONE);
						progress.setVisibility(View.GONE);
						yourVoteYes.setVisibility(View.GONE);
						yourVoteNo.setVisibility(View.GONE);
						yesVotesPercentage.setVisibility(View.GONE);
						noVotesPercentage.setVisibility(View.GONE);

						handleNonLivePoll(data);
					}
	            } else if("poll_answered_response".equalsIgnoreCase(atEvent.type)) {
	            	// user already answered the poll
	            	currentPollState = POLL_STATE.POLL_ANSWERED_RESPONSE;
	            	
					pollStatus.setText(R.string.event_poll_status_answered);
					yesButton.setVisibility(View.GONE);
					noButton.setVisibility(View.GONE);

					rewardsLayout.setVisibility(View.GONE);
					pollClosedButton.setVisibility(View.GONE);
					progress.setVisibility(View.GONE);
					yourVoteYes.setVisibility(View.GONE);
					yourVoteNo.setVisibility(View.GONE);
					yesVotesPercentage.setVisibility(View.GONE);
					noVotesPercentage.setVisibility(View.GONE);

					handleNonLivePoll(data);
	            } else if ("poll_final_response".equalsIgnoreCase(atEvent.type) || 
	            		"poll_sh_results".equalsIgnoreCase(atEvent.type)) {
	            	// "poll_sh_results" shares this branch because PollLoader returns it only when
	            	// no "poll_final_response" row exists.
	            	currentPollState = POLL_STATE.POLL_FINAL_RESPONSE;
	            	
					pollStatus.setText(R.string.event_poll_status_closed);
					yesButton.setVisibility(View.GONE);
					noButton.setVisibility(View.GONE);
					
					rewardsLayout.setVisibility(View.VISIBLE);
					progress.setVisibility(View.VISIBLE);
					yourVoteYes.setVisibility(View.VISIBLE);
					yourVoteNo.setVisibility(View.VISIBLE);
					yesVotesPercentage.setVisibility(View.VISIBLE);
					noVotesPercentage.setVisibility(View.VISIBLE);
					pollClosedButton.setVisibility(View.GONE);
					
					// The countdown and the sound are stopped before the results are drawn.
					killTimer();
					
				    stopSound();

					handleFinalPoll(data);
	            }
			} catch (Exception e) {
				Log.e("SecondScreen", "PollYesNoFragment - error occured in onLoadFinished", e);
			}
			
		}

		@Override
		public void onLoaderReset(Loader<AtEvent> arg0) {	
		}
	}
	

	
    private void submitPoll() {
    	try {
	        JSONObject jo = new JSONObject();
			jo.put("id", atId);
			jo.put("time", EventManager.getLocalTime());
			
			// Sends the answer index as a string, for example "0" for Yes.
			String result = "" + selectedItem;
			jo.put("result", result);
			jo.put("atcode", eventId);
			
			JSONArray ja = new JSONArray();
			ja.put(jo);

			if (!EventManager.getEventSender(eventId).send("poll_answered", ja)) {
				throw new Exception("Vote not sent, event not connected");
			}
			
		    stopSound();
			
		    // This flag is set only when send succeeded; a failure prints a stack trace, leaves it
		    // unchanged and tells the user.
		    isPollSubmitted = true;
		    
		    SecondScreenMetrics.trackEvent("SocialTV_Poll_Vote", atId);
		} catch (Exception e) {
			e.printStackTrace();
			if (isAttached())
				Toast.makeText(getActivity(), "Your vote could not be sent, please try again", Toast.LENGTH_LONG).show();
		}
	}
	
	
	private void handleLivePoll(JsonObject data) {
		prepareLivePoll();

		String question = "";
	    if (data.has("question")) {
	    	question = data.get("question").getAsString();
	    	eventQuestion.setText(question);
	    }
	    
	    try {
		    if (data.has("image")) {
		    	JsonObject imageObj = data.get("image").getAsJsonObject();
				
				String widthHeightRatio = getImageExtension(imageObj);
				String imgUrl = imageObj.get("basePath").getAsString() + imageObj.get("filename").getAsString() + widthHeightRatio + imageObj.get("ext").getAsString();
				
				loadImage(questionImage, imgUrl, false, false);
		    }
	    }
	    catch (Exception e) {
	    	// ignore
	    }
	    	    
		long timeToStart = 0;	// 0 sec

		// Without "ttr" no timer is scheduled and isActivePoll keeps its previous value.
		if (data.has("ttr")) {
	 		// first get the poll's time to respond value
				timeToAnswer = getTimeToRespond(data);
	
	 		// next get the view's time to start value
				timeToStart = getTimeToStart(data);
	
				// A positive start delay shows a countdown and rejects votes until the poll
				// becomes active; zero or less activates the poll at once.
				if (timeToStart > 0) {
					delayTimer = timeToStart;
					
					// Shows minutes, seconds and hundredths; for example delayTimer 75230 gives
					// 75230/60000 = 1, 15230/1000 = 15 and 230/10 = 23, which is "01:15:23".
					pollStatus.setText(getString(R.string.event_poll_status_ready_in) +  " " + 
							String.format("%02d:%02d:%02d", 
							(int)(delayTimer/60000L), 
							(int)((delayTimer % 60000L) / 1000L), 
							(int)((delayTimer % 60000L) % 1000L)/10 ));
					
					isActivePoll = false;
				}
				else {
					delayTimer = 0;
					isActivePoll = true;
				}
				if(!isTimerPurged) {
		        // Runs countDownTimer right away and then every 10 ms, the same step as the
		        // hundredths shown in the status text.
		        timer.scheduleAtFixedRate(countDownTimer, 0, 10);
		        
		        }
		}
	}
	
	private void handleNonLivePoll(JsonObject data) {
		String question = "";
	    if (data.has("question")) {
	    	question = data.get("question").getAsString();
	    	eventQuestion.setText(question);
	    }       

	    try {
		    if (data.has("image")) {
		    	JsonObject imageObj = data.get("image").getAsJsonObject();
				
				String widthHeightRatio = getImageExtension(imageObj);
				String imgUrl = imageObj.get("basePath").getAsString() + imageObj.get("filename").getAsString() + widthHeightRatio + imageObj.get("ext").getAsString();
				
				loadImage(questionImage, imgUrl, false, false);
		    }
	    }
	    catch (Exception e) {
	    	// ignore
	    }
	}
	
	private void handleFinalPoll(JsonObject data) {
		String question = "";
		int userAnswer = -1;
		int points = 0;
		int yesPercentage = 0;
		int noPercentage = 0;
		
		String result = "";
	    if (data.has("question")) {
	    	question = data.get("question").getAsString();
	    }
	    if (data.has("userAnswer")) {
	    	userAnswer = data.get("userAnswer").getAsInt();
	    }
	    
	    JsonArray answercount = null;
	    try {
		    // A missing "answer" key leaves rightAnswer at whatever value it already had.
		    if (data.has("answer")) {
		    	rightAnswer = data.get("answer").getAsInt();
		    }
	    } catch(Exception e) {
	    	rightAnswer = -1;
	    }
	    
	    if (data.has("result")) {
	    	result = data.get("result").getAsString();
	    }
	    if (data.has("points")) {
	    	points = data.get("points").getAsInt();
	    }
	    
	    try {
		    if (data.has("answercount")) {
		    	answercount = data.getAsJsonArray("answercount");
		    }
	    } catch (Exception e) {}
	    
	    // Index 0 holds the Yes figure and index 1 the No figure. They are shown as sent, not
	    // computed; without the array both read 0%.
	    if (answercount != null) {
	    	yesPercentage = answercount.get(0).getAsInt();
	    	noPercentage = answercount.get(1).getAsInt();
	    }
		
		yesVotesPercentage.setText("YES\n"+yesPercentage+"%");
		noVotesPercentage.setText("NO\n"+noPercentage+"%");
		// The bar fills with the Yes share, so a Yes figure of 60 sets progress to 60.
		progress.setProgress(yesPercentage);
		
		eventQuestion.setText(question);
		// Any userAnswer other than 0 or 1, including the default -1, hides both "your vote"
		// markers.
		if (userAnswer == POLL_ANSWER_YES) {
			yourVoteYes.setVisibility(View.VISIBLE);
			yourVoteNo.setVisibility(View.GONE);	
		} else if (userAnswer == POLL_ANSWER_NO) {
			yourVoteYes.setVisibility(View.GONE);
			yourVoteNo.setVisibility(View.VISIBLE);	
		} else {
			
			yourVoteYes.setVisibility(View.GONE);
			yourVoteNo.setVisibility(View.GONE);	

		}
		
		if (rightAnswer == -1) {
			// rightAnswer = -1 means results are not yet published
			pollStatus.setText(R.string.event_poll_status_closed);
		}
		else {
			// rightAnswer other than -1, means results are already out
			pollStatus.setText(R.string.event_poll_status_final);
		}
		
		// set no points awarded reason
		// first, check if points are awarded (i.e., points == 0)
		if (points == 0) {
			// The first matching check wins. For example, rightAnswer 1 with userAnswer 0 gives
			// WRONG_ANSWER. ALREADY_VOTED is reached only when the user's answer matched the right
			// answer but no points came back.
			noPointsAwarded.setVisibility(View.VISIBLE);
			resultText.setVisibility(View.GONE);
			pointsText.setVisibility(View.GONE);
			points1.setVisibility(View.GONE);
			resultText.setVisibility(View.GONE);
			
			// case when rightAnswer value is -1, it means publisher yet to send true result
			if (rightAnswer == -1)
				noPointAwardedReason = NO_POINTS_AWARDED_REASONS.PENDING_RESULT;
			else if (rightAnswer == -2) {
				// case when rightAnswer value is -2, it means poll does not have points awarded.
				noPointAwardedReason = NO_POINTS_AWARDED_REASONS.POLL_HAS_NO_POINTS;	
			}
			else if (userAnswer == -1) {
				// case when userAnswer value is -1, it means user does not participated in voting.
				noPointAwardedReason = NO_POINTS_AWARDED_REASONS.NOT_PARTICIPATED;				
			}
			else if (userAnswer != rightAnswer) {
				// case when both, userAnswer and rightAnswer are valid values, but user's answer 
				// and right answer does not matched.
				noPointAwardedReason = NO_POINTS_AWARDED_REASONS.WRONG_ANSWER;
			}
			else if ((result != null) && (result.equalsIgnoreCase(getString(R.string.event_poll_already_voted)))) {
				// User's result came as "Already Answered" from server.
				noPointAwardedReason = NO_POINTS_AWARDED_REASONS.ALREADY_VOTED;
			}
			else {
				// If none of the possible cases matched, consider general case.
				noPointAwardedReason = NO_POINTS_AWARDED_REASONS.POLL_HAS_NO_POINTS;
			}
		} else {
			// user was awarded points
			noPointAwardedReason = NO_POINTS_AWARDED_REASONS.NO_REASON;
			// NO_REASON makes a tap on the left layout open the rewards screen.
			noPointsAwarded.setVisibility(View.GONE);
			resultText.setVisibility(View.VISIBLE);
			pointsText.setVisibility(View.VISIBLE);
			points1.setVisibility(View.VISIBLE);
			resultText.setText("You won");
			pointsText.setText(points + "");
		}
		
		try {
		    // The URL joins basePath, filename, the suffix from getImageExtension and ext; a
		    // missing key throws, is ignored, and leaves the current image in place.
		    if (data.has("image")) {
		    	JsonObject imageObj = data.get("image").getAsJsonObject();
				
				String widthHeightRatio = getImageExtension(imageObj);
				String imgUrl = imageObj.get("basePath").getAsString() + imageObj.get("filename").getAsString() + widthHeightRatio + imageObj.get("ext").getAsString();
				
				loadImage(questionImage, imgUrl, false, false);
		    }
	    }
	    catch (Exception e) {
	    	// ignore
	    }
			
	}

}
