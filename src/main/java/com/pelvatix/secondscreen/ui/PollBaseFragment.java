/*
 * Base fragment for a live poll screen: it reads poll events from the local database, works out
 * which stage the poll is in and how long is left, and runs a countdown with sound. Subclasses
 * call prepareLivePoll to build the Timer, its CountDownTimer task and the two SoundPools, then
 * schedule the task themselves. Each tick runs on the timer thread and posts either
 * runnableUpdateUI or runnableTimeoutExpired to the Handler, so all view changes happen on the
 * Handler's thread. A cursor loader keyed by rewardsLoaderId keeps the rewards points or enroll
 * prompt current. The isTimerPurged flag is shared by the ticks and killTimer so that work already
 * posted is dropped once the countdown is killed.
 */
package com.pelvatix.secondscreen.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.oxygen.R;
import com.pelvatix.rewards.service.model.RewardsSummary;
import com.pelvatix.rewards.ui.EnrollActivity;
import com.pelvatix.secondscreen.LoaderIds;
import com.pelvatix.secondscreen.SecondScreenMetrics;
import com.pelvatix.secondscreen.service.model.AtEvent;
import com.pelvatix.secondscreen.service.model.EventManager;
import com.pelvatix.secondscreen.service.model.SocialEvent;
import com.pelvatix.unity.Repeater;

import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base class for poll fragments.
 */
public class PollBaseFragment extends SecondScreenBaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Reasons a poll gave no points; only the NO_REASON default is set in this class.
     */
    protected enum NO_POINTS_AWARDED_REASONS {
        NO_REASON,
        ALREADY_VOTED,
        NOT_PARTICIPATED,
        POLL_HAS_NO_POINTS,
        WRONG_ANSWER,
        PENDING_RESULT
    }

    /**
     * Poll stages; findLatestStateAndData assigns every value except POLL_SUBMITTED.
     */
    protected enum POLL_STATE {
        LIVE_POLL,
        NOT_LIVE_POLL,
        POLL_SUBMITTED,
        POLL_ANSWERED_RESPONSE,
        POLL_FINAL_RESPONSE,
        POLL_SHOW_RESULT
    }

    public static final String[] POLL_EVENTS = {
            "sh_poll",
            "poll_answered_response",
            "poll_final_response",
            "poll_sh_results"
    };
    /**
     * Built once from POLL_EVENTS as an SQL-style filter, e.g. "(type ='sh_poll' OR type
     * ='poll_answered_response' OR ...)"; an " OR " goes between terms only, never after the last.
     */
    public static final String POLL_EVENTS_QUERY;
    static {
        StringBuilder sb = new StringBuilder(200);
        sb.append("(");
        for (int i = 0; i < POLL_EVENTS.length; i++) {
            sb.append("type ='").append(POLL_EVENTS[i]).append("'");
            if (i < POLL_EVENTS.length-1) {
                sb.append(" OR ");
            }
        }
        sb.append(")");
        POLL_EVENTS_QUERY = sb.toString();
    }
    private final static float LEFT_EAR_VOLUME  = 1f;
    private final static float RIGHT_EAR_VOLUME = 1f;
    /**
     * Alpha out of 255 applied to a button's text color while it is disabled.
     */
    private final static int DISABLED_BUTTON_ALPHA = 140;

    private SoundPool soundPool;
    private SoundPool soundPoolBoxing;

    private TextView enrollNow;

    private TextView totalPoints;
    private RelativeLayout totalPointsLayout;

    /**
     * Filled from the fragment arguments in onViewCreated; the empty defaults last only until
     * then.
     */
    protected String eventId = "";
    protected String historyId = "";
    protected String atId;
    protected int position;
    /**
     * Created by prepareLivePoll and cancelled by killTimer or onDetach, which set it back to
     * null.
     */
    protected Timer timer = null;
    protected CountDownTimer countDownTimer = null;
    /**
     * Once true, killTimer does nothing more and both posted runnables return without touching the
     * views.
     */
    protected boolean isTimerPurged = false;
    /**
     * Remaining answer time; runnableUpdateUI subtracts 10 per tick and the task switches to the
     * timeout runnable once it is no longer positive.
     */
    protected long timeToAnswer = 0;
    /**
     * Remaining wait before the poll opens; while it is positive the ticks count it down instead
     * of timeToAnswer.
     */
    protected long delayTimer = 0;

    private int rewardsLoaderId = -1;

    protected boolean isActivePoll = false;
    protected boolean isPollSubmitted = false;

    /**
     * Stream ids returned by SoundPool.play; 0 means no stream is playing.
     */
    private int streamId = 0;
    private int streamIdBoxing = 0;
    /**
     * Sample id of the clock sound; 0 makes the next update tick load it again.
     */
    private int soundId = 0;
    private int boxingSoundId = 0;
    private boolean isPaused = false;
    private boolean isVisibleToUser = false;

    protected Repeater list;
    protected Button yesButton;
    protected Button noButton;
    protected Button submitButton;
    /**
     * Index of the chosen answer, -1 while nothing is chosen.
     */
    protected int selectedItem = -1;
    protected ColorStateList yesColor;
    protected ColorStateList noColor;
    protected ColorStateList submitColor;
    protected TextView pollStatus;
    protected POLL_STATE currentPollState = POLL_STATE.LIVE_POLL;
    /**
     * These three hold resolved color values from getColor, not resource ids.
     */
    protected int grey02ResId = -1;
    protected int whiteResId = -1;
    protected int redResId = -1;
    protected Drawable circleOneDrawable = null;
    protected Drawable circleSecondDrawable = null;
    protected NO_POINTS_AWARDED_REASONS noPointAwardedReason = NO_POINTS_AWARDED_REASONS.NO_REASON;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Resources resources = getResources();
        grey02ResId = resources.getColor(com.pelvatix.sso.R.color.grey02);
        whiteResId = resources.getColor(com.pelvatix.sso.R.color.white);
        redResId = resources.getColor(R.color.red);
        circleOneDrawable = resources.getDrawable(R.drawable.circle_one);
        circleSecondDrawable = resources.getDrawable(R.drawable.circle_second);
        enrollNow = (TextView) view.findViewById(R.id.enroll_now);
        totalPoints = (TextView) view.findViewById(R.id.total_points);
        totalPointsLayout = (RelativeLayout) view.findViewById(R.id.total_points_layout);
        historyId = getArguments().getString("historyId");
        eventId = getArguments().getString("eventId");
        atId = getArguments().getString("atId");
        position = getArguments().getInt("position");
        // Loader id unique to this poll's atId and historyId, shifted by 9000; a null argument
        // adds the text "null" to the hashed string.
        rewardsLoaderId = (atId + historyId).hashCode() + LoaderIds.REWARDS_LOADER_ID;
        // Starts or reconnects to the rewards summary loader; the results arrive in
        // onLoadFinished.
        getLoaderManager().initLoader(rewardsLoaderId, null, this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops any running countdown so no more ticks are posted after the fragment leaves its
        // activity.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }

        countDownTimer = null;

        // Releasing and nulling the pools makes the null checks in the sound helpers skip later
        // calls.
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }

        if (soundPoolBoxing != null) {
            soundPoolBoxing.release();
            soundPoolBoxing = null;
        }

        getLoaderManager().destroyLoader(rewardsLoaderId);
    }

    @Override
    public void onPause() {
        stopSound();
        // Read by runnableUpdateUI so the clock sound is not started while the fragment is paused.
        isPaused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        isPaused = false;
    }

    /**
     * Must run before a subclass schedules countDownTimer on timer. Each pool's load listener
     * plays the sample as soon as it finishes loading: the clock loops forever (loop -1) and the
     * boxing sound plays once (loop 0).
     */
    protected void prepareLivePoll() {
        timer = new Timer();
        countDownTimer = new CountDownTimer();
        soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                streamId = soundPool.play(soundId, LEFT_EAR_VOLUME, RIGHT_EAR_VOLUME, 1, -1, 1f);
            }
        });

        soundPoolBoxing = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        soundPoolBoxing.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                streamIdBoxing = soundPoolBoxing.play(boxingSoundId, LEFT_EAR_VOLUME, RIGHT_EAR_VOLUME, 1, 0, 1f);
            }
        });

        // Loading the boxing sample here triggers its listener, so it plays once when the poll is
        // prepared.
        loadBoxingSound();
    }

    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisibleToUser = isVisibleToUser;
        // isPaused follows visibility so a hidden page stops its clock and does not restart it.
        this.isPaused = !isVisibleToUser;
        if (!isVisibleToUser) {
            stopSound();
        }
    }

    @Override
    protected boolean isAttached() {
        return (getActivity() != null) && isAdded() && !isDetached();
    }

    /**
     * Registered users see their points and the enroll prompt is hidden; everyone else sees only
     * the enroll prompt.
     */
    private void refreshRewardsSection(boolean isRegistered, String points) {
        if (isRegistered) {
            totalPoints.setText(points);
            enrollNow.setVisibility(View.GONE);
            totalPointsLayout.setVisibility(View.VISIBLE);
        } else {
            enrollNow.setVisibility(View.VISIBLE);
            totalPointsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Sends the current choice as a one-element array under "poll_answered" when time runs out; if
     * nothing was chosen, selectedItem is still -1 and goes out as "-1". isPollSubmitted is set
     * only when the send does not throw.
     */
    private void submitLatePoll() {
        try {
            JSONObject jobj = new JSONObject ();
            jobj.put ("id", atId);
            jobj.put ("time", EventManager.getLocalTime ());
            jobj.put ("result", "" + selectedItem);
            jobj.put ("atcode", eventId);
            JSONArray jarr = new JSONArray();
            jarr.put (jobj);
            EventManager.getEventSender (eventId).send("poll_answered", jarr);
            isPollSubmitted = true;
            SecondScreenMetrics.trackEvent ("SocialTV_Poll_Vote", atId);
        } catch (Exception e) {
            e.printStackTrace ();
        }
    }

    /**
     * Reads the single stored rewards summary row; false when there is no row.
     */
    protected boolean isRewardsRegistered() {
        RewardsSummary.Summary summary = new Select().from(RewardsSummary.Summary.class).executeSingle();
        return summary != null && summary.isRegistered();
    }

    /**
     * Maps a vote percentage to an opacity starting at 0.25, e.g. 40 gives 0.65 and 80 gives 1.05,
     * which is capped to 1.
     */
    protected float getPollAlpha(int percentage) {
        float alpha = 0.25f + (percentage / 100.0f);
        if (alpha > 1) {
            alpha = 1;
        }

        return alpha;
    }

    protected void setBackground(View view, Drawable drawable) {

        try {
            // setBackground exists only from API 16, so older devices use setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= 16) {
                view.setBackground(drawable);
            } else {
                view.setBackgroundDrawable(drawable);
            }
        }catch (Exception e){
            Log.e("SecondScreen","PollBaseFragment - Error in setBackGround()");
        }
    }

    /**
     * Each button changes only when its enabled state differs, so the 10-step ticks do not reset
     * text colors every time. Disabled buttons keep their color at alpha 140.
     */
    private void enableSubmitButton(boolean enable) {
        if (enable) {
            if (submitButton != null && submitColor != null && !submitButton.isEnabled()) {
                submitButton.setEnabled(true);
                submitButton.setTextColor(submitColor.getDefaultColor());
            }

            if (yesButton != null && yesColor != null && !yesButton.isEnabled()) {
                yesButton.setEnabled(true);
                yesButton.setTextColor(yesColor.getDefaultColor());
            }

            if (noButton != null && noColor != null && !noButton.isEnabled()) {
                noButton.setEnabled(true);
                noButton.setTextColor(noColor.getDefaultColor());
            }
        } else {
            if (submitButton != null && submitColor != null && submitButton.isEnabled()) {
                submitButton.setEnabled(false);
                submitButton.setTextColor(submitColor.withAlpha(DISABLED_BUTTON_ALPHA));
            }

            if (yesButton != null && yesColor != null && yesButton.isEnabled()) {
                yesButton.setEnabled(false);
                yesButton.setTextColor(yesColor.withAlpha(DISABLED_BUTTON_ALPHA));
            }

            if (noButton != null && noColor != null && noButton.isEnabled()) {
                noButton.setEnabled(false);
                noButton.setTextColor(noColor.withAlpha(DISABLED_BUTTON_ALPHA));
            }
        }
    }

    private void hideActionButtons() {
        if (yesButton != null) {
            yesButton.setVisibility(View.GONE);
        }

        if (noButton != null) {
            noButton.setVisibility(View.GONE);
        }

        if (submitButton != null) {
            submitButton.setVisibility(View.GONE);
        }
    }

    /**
     * A Handler built with no Looper argument uses the Looper of the thread that constructs the
     * fragment.
     */
    protected Handler handler = new Handler() {};

    /**
     * Runs on the Timer's thread, so it touches no views and only posts the right runnable to the
     * handler.
     */
    protected class CountDownTimer extends TimerTask {
        @Override
        public void run() {
            if (timeToAnswer > 0) {
                handler.post(runnableUpdateUI);
            } else {
                handler.post(runnableTimeoutExpired);
            }
        }
    }

    /**
     * Runs its body at most once per fragment, guarded by isTimerPurged, so the timeout runnable
     * and others can call it freely.
     */
    protected void killTimer() {
        if (isTimerPurged == false) {
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            if (timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
            }
            isTimerPurged = true;
        }
    }

    private void loadClockSound() {
        if (soundPool != null) {
            // The new soundId is nonzero, which stops runnableUpdateUI from loading the clock
            // again on each tick.
            soundId = soundPool.load(getActivity(), R.raw.clockstereo, 1);
        }
    }

    private void loadBoxingSound() {
        if (soundPoolBoxing != null) {
            boxingSoundId = soundPoolBoxing.load(getActivity(), R.raw.boxing_sound, 1);
        }
    }

    protected void pauseSound() {
        if (soundPool != null) {
            soundPool.pause(streamId);
        }

        if (soundPoolBoxing != null) {
            soundPoolBoxing.pause(streamIdBoxing);
        }
    }

    /**
     * Exceptions from the pools are logged and swallowed so pause and visibility changes still
     * complete.
     */
    protected void stopSound() {
        try {
            if (soundPool != null && streamId != 0) {
                soundPool.stop(streamId);
                // With soundId back at 0, a later update tick loads the clock sound again and its
                // listener restarts playback.
                soundId = 0;
            }

            if (soundPoolBoxing != null && streamIdBoxing != 0) {
                soundPoolBoxing.stop(streamIdBoxing);
                streamIdBoxing = 0;
            }
        } catch (Exception e) {
            Log.e("SecondScreen", "error occured in stopSound()");
        }
    }

    /**
     * Shows a message with a single OK button that only closes the dialog.
     */
    protected void showNoRewardsMsg(int textId) {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setMessage(textId)
                .setPositiveButton(getString(R.string.button_ok), null)
                .create();
        dialog.show();
    }

    private void showRewardsLayout() {
        if (isAttached()) {
            RewardsFragment newFragment = new RewardsFragment();
            Bundle args = new Bundle();
            args.putString("eventId", eventId);
            newFragment.setArguments(args);

            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            newFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            // With setShowsDialog(false) the DialogFragment is added as a normal fragment under
            // the "rewards_tag" tag instead of a dialog window.
            newFragment.setShowsDialog(false);
            newFragment.show(fragmentManager, "rewards_tag");
        }
    }

    protected void launchRewardsScreen() {
        try {
            // Registered users get the rewards view; others are sent to EnrollActivity with the
            // event id under the extra key "eventid".
            if (isRewardsRegistered()) {
                SecondScreenMetrics.trackEvent ("SocialTV_View_Rewards_from_Poll", atId);
                showRewardsLayout();
            } else {
                SecondScreenMetrics.trackEvent ("SocialTV_Enroll_Now_from_Poll", atId);
                Intent intent = new Intent(getActivity(), EnrollActivity.class);
                intent.putExtra("eventid", eventId);
                getActivity().startActivity(intent);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Inserts a comma before each group of three digits, e.g. 12345 gives "12,345", 1234567 gives
     * "1,234,567" and 999 stays "999"; negative values give an empty string.
     */
    private String formatPointsString(int points) {
        String result = "";
        if (points < 0) {
            return result;
        }
        String pointsStr = "" + points;
        if (pointsStr.length() < 4) {
            result = pointsStr;
        } else {
            StringBuilder sb = new StringBuilder(pointsStr);
            for (int i = sb.length() - 3; i > 0; i -= 3) {
                sb.insert(i, ",");
            }
            result = sb.toString();
        }

        return result;
    }

    /**
     * This base supplies no share text, channel number or share media; each returns null.
     */
    @Override
    protected String getTwitterText() {
        return null;
    }

    @Override
    protected String getChannelNumber() {
        return null;
    }

    @Override
    protected String getTwitterMedia() {
        return null;
    }

    /**
     * Chooses ".medium." when the event's "formats" array lists "medium" in any case, otherwise
     * ".original."; a missing "formats" key makes get return null, the call throws, and the
     * default is kept.
     */
    protected String getImageExtension(JsonObject atEvent) {
        String x = ".original.";
        try {
            JsonArray formats = atEvent.get("formats").getAsJsonArray();
            for (JsonElement f : formats) {
                if (f.getAsString().equalsIgnoreCase("medium")) {
                    x = ".medium.";
                    break;
                }
            }
        } catch (Exception e) {
            x = ".original.";
            e.printStackTrace ();
        }

        return x;
    }

    // Method will calculate the time to start a live poll
    protected long getTimeToStart(JsonObject atData) {
        // Missing keys count as 0. Example: starttime 1000, adjusted now 4000 and tts 5000 give an
        // elapsed 3000, so 2000 remains before the poll starts; once elapsed reaches tts the
        // result is 0.
        long timeToStart = 0;
        long startTime = (atData.has("starttime")) ? atData.get("starttime").getAsLong() : 0;
        long timeToShow = getAdjustedSystemTime() - startTime;
        long timeToShowFromPub = (atData.has("tts")) ? atData.get("tts").getAsLong() : 0;

        if (timeToShow < timeToShowFromPub) {
            timeToStart = timeToShowFromPub - timeToShow;
        }

        return timeToStart;
    }

    // Method will calculate the time to Respond in a poll
    protected long getTimeToRespond(JsonObject atData) {
        // Answer time is ttr counted from starttime + tts. Example: ttr 30000 and now 12000 past
        // activation give 18000; the result goes negative once the full ttr has passed.
        long timeToResp = (atData.has("ttr")) ? atData.get("ttr").getAsLong() : 0;
        long timeToShowFromPub = (atData.has("tts")) ? atData.get("tts").getAsLong() : 0;
        long startTime = (atData.has("starttime")) ? atData.get("starttime").getAsLong() : 0;
        long activationTime = startTime + timeToShowFromPub;
        long systemTime = getAdjustedSystemTime();

        if (systemTime > activationTime) {
            long passedTime = systemTime - activationTime;
            timeToResp = timeToResp - passedTime;
        }

        return timeToResp;
    }

    protected void setLogoImage(ImageView imageView) {
        if (isAttached() && imageView != null) {
            // Looks up this event's stored record to get its logo URL.
            SocialEvent socialEvent = new Select().from(SocialEvent.class).where("eventId=?", eventId).executeSingle();
            loadImage(imageView, socialEvent.logoUrl, false, false);
        }
    }

    // Check if the current time is between the publish time and the expiration time
    protected boolean isLivePoll(JsonObject atData) {
        boolean isPollLive = false;
        // Unlike the other time helpers, "starttime" is required here; the poll is live only
        // strictly between starttime and starttime + tts + ttr on the adjusted clock.
        long publishTime = atData.get("starttime").getAsLong();
        long secondsToShow = (atData.has("ttr")) ? atData.get("ttr").getAsLong() : 0;
        long show = (atData.has("tts")) ? atData.get("tts").getAsLong() : 0;
        long expirationTime = publishTime + show + secondsToShow;
        Date systemTime = new Date(getAdjustedSystemTime());
        Date pubTime = new Date(publishTime);
        Date expTime = new Date(expirationTime);

        if (systemTime.after(pubTime) && systemTime.before(expTime)) {
            isPollLive = true;
        }

        return isPollLive;
    }

    private long getAdjustedSystemTime() {
        // Local clock shifted by the offset EventManager keeps, so every poll time check uses the
        // same corrected time.
        return System.currentTimeMillis() + EventManager.getTimeOffset();
    }

    /**
     * Picks the most advanced stage present for this atId, in the order final response, show
     * results, answered, then live poll, and stores it in currentPollState. When a type appears
     * more than once, the last row returned wins. Returns that event's data, or null with the
     * state left unchanged if no poll event exists.
     */
    protected JsonObject findLatestStateAndData() {
        JsonObject jobj = null;
        AtEvent pollResultAtEvent = null;
        AtEvent pollShowResultAtEvent = null;
        AtEvent pollAnsweredAtEvent = null;
        AtEvent livePollAtEvent = null;

        List<AtEvent> allPollEvents = new Select().from(AtEvent.class).where("atId=?", atId).execute();
        for (AtEvent pollEvent : allPollEvents) {
            if (pollEvent.type.equalsIgnoreCase("poll_final_response")) {
                pollResultAtEvent = pollEvent;
            } else if (pollEvent.type.equalsIgnoreCase("poll_sh_results")) {
                pollShowResultAtEvent = pollEvent;
            } else if (pollEvent.type.equalsIgnoreCase("poll_answered_response")) {
                pollAnsweredAtEvent = pollEvent;
            } else if (pollEvent.type.equalsIgnoreCase("sh_poll")) {
                livePollAtEvent = pollEvent;
            }
        }

        if (pollResultAtEvent != null) {
            currentPollState = POLL_STATE.POLL_FINAL_RESPONSE;
            jobj = pollResultAtEvent.data;
        } else if (pollShowResultAtEvent != null) {
            currentPollState = POLL_STATE.POLL_SHOW_RESULT;
            jobj = pollShowResultAtEvent.data;
        } else if (pollAnsweredAtEvent != null) {
            currentPollState = POLL_STATE.POLL_ANSWERED_RESPONSE;
            jobj = pollAnsweredAtEvent.data;
        } else if (livePollAtEvent != null) {
            // An sh_poll event counts as LIVE_POLL only while isLivePoll holds for its data.
            if (isLivePoll(livePollAtEvent.data)) {
                currentPollState = POLL_STATE.LIVE_POLL;
            } else {
                currentPollState = POLL_STATE.NOT_LIVE_POLL;
            }
            jobj = livePollAtEvent.data;
        }

        return jobj;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle cursorsBandle) {
        CursorLoader cursorLoader = null;
        // Only the rewards loader is handled; any other id gets null.
        if (id == rewardsLoaderId) {
            Uri rUri = ContentProvider.createUri(RewardsSummary.Summary.class);
            cursorLoader = new CursorLoader(getActivity().getApplicationContext(), rUri,
                    null, null, null, null);
        }

        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == rewardsLoaderId) {
            cursor.moveToFirst();
            // With no summary row the user is treated as not registered and the enroll prompt is
            // shown.
            if (cursor.getCount() > 0) {
                RewardsSummary.Summary summary = new RewardsSummary.Summary();
                summary.loadFromCursor(cursor, false);
                if (summary.isRegistered()) {
                    refreshRewardsSection(true, formatPointsString(summary.available));
                } else {
                    refreshRewardsSection(false, "");
                }
            } else {
                refreshRewardsSection(false, "");
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursor) {

    }

    /**
     * One countdown tick. While delayTimer is positive it shows the wait and keeps the buttons
     * disabled; after that it shows the answer time and enables them. The time is shown as
     * minutes, seconds and hundredths, e.g. 75230 gives 01:15:23. Exceptions are swallowed so a
     * failed tick does not stop the countdown.
     */
    private Runnable runnableUpdateUI = new Runnable() {
        @Override
        public void run() {
            try {
                if (isAttached() && !isTimerPurged) {
                    if (delayTimer > 0) {
                        pollStatus.setText(getString(R.string.event_poll_status_ready_in)
                                + " " + String.format("%02d:%02d:%02d",
                                (int) (delayTimer / (60 * 1000)),
                                (int) (delayTimer % (60 * 1000) / 1000),
                                (int) (delayTimer % (60 * 1000) % 1000) / 10));

                        isActivePoll = false;
                        delayTimer = delayTimer - 10;
                        enableSubmitButton(false);
                    } else {
                        String text = (isPollSubmitted) ? getString(R.string.event_poll_status_closes_in) :
                                getString(R.string.event_poll_status_live_now);
                        pollStatus.setText(text + " " + String.format("%02d:%02d:%02d",
                                (int) (timeToAnswer / (60 * 1000)),
                                (int) (timeToAnswer % (60 * 1000) / 1000),
                                (int) (timeToAnswer % (60 * 1000) % 1000) / 10));

                        timeToAnswer = timeToAnswer - 10;
                        isActivePoll = true;
                        enableSubmitButton(true);
                    }

                    // The clock starts only for a visible, unpaused page whose poll is not yet
                    // submitted and whose clock sample is not loaded.
                    if (!isPollSubmitted && !isPaused && isVisibleToUser && soundId == 0) {
                        loadClockSound();
                    }
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Runs when timeToAnswer is used up: it removes the answer buttons, swaps the clock for a
     * single boxing sound unless already submitted, submits the current choice if the page is
     * visible, and then stops the timer.
     */
    private Runnable runnableTimeoutExpired = new Runnable() {
        @Override
        public void run() {
            if (isAttached() && !isTimerPurged) {
                hideActionButtons();
                stopSound();
                if (!isPollSubmitted) {
                    loadBoxingSound();
                }
                pollStatus.setText(R.string.event_poll_status_not_live);
                isActivePoll = false;
                if (isVisible() && !isPollSubmitted) {
                    submitLatePoll();
                }
                // Called last so that isTimerPurged turns true and any ticks still queued skip
                // their work.
                killTimer();
            }
        }
    };
}
