/*
 * Runs a timed WPS pairing session with the router. The start or try-again button runs
 * WPSPairTask, which reads the WPS info in the background and triggers WPS if the router has not
 * already reported a trigger. Once triggered, two Timers start: a 10 ms countdown that posts UI
 * updates through a Handler, and a 5 s poll that requests TASK_WPS_POLL while time remains. Poll
 * results reach taskWPSPollListener, registered in onAttach. A failure or timeout switches to
 * retry mode, and a success hands the MAC to the hosting activity or shows an alert. The fields
 * timeRemaining, progress and activePairing are shared by the timers, the listener and the UI, and
 * resetPairing or killTimer stops the session on cancel or pause.
 */
package com.pelvatix.bhr4.device;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.bhr4.Bhr4Contracts;
import com.pelvatix.bhr4.Bhr4Metrics;
import com.pelvatix.bhr4.R;
import com.pelvatix.bhr4.models.Device;
import com.pelvatix.bhr4.models.Wps;
import com.pelvatix.bhr4.services.Bhr4Facade;
import com.pelvatix.bhr4.util.AppUtil;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.jibe.TaskStatusListener;
import com.pelvatix.linea.ui.ViewHolder;
import com.pelvatix.util.AsyncWorker;

import java.util.Timer;
import java.util.TimerTask;

public class WpsPairingFragment extends Fragment {

    /**
     * The same value is the countdown's starting point and the progress bar's maximum, so progress
     * counts up in milliseconds while timeRemaining counts down.
     */
    private static final int TIMEOUT_VALUE = 120000; //120 seconds
    private ProgressBar progressBar;
    /**
     * Milliseconds left in the session. It is decremented on the countdown Timer's thread and read
     * by the UI runnables and PollTimerTask.
     */
    private int timeRemaining = 0;
    private Handler countdownHandler = new Handler();
    private int progress = 0;
    /**
     * Set true only after a successful trigger. A success poll result is ignored unless this is
     * true, so a result that arrives after a cancel, timeout or pause does not report a
     * connection.
     */
    private boolean activePairing = false;
    private Timer timer = null;
    private Timer pollTimer = null;
    private PollTimerTask pollTimerTask = null;
    private CountDownTimer countDownTimer = null;
    /**
     * Static, so it is shared by every instance, and each onCreateView replaces it with the holder
     * of the newest layout.
     */
    private static ViewHolder holder;
    ProgressDialog progressDialog = null;

    /**
     * Shared by the start and try-again buttons. It refills the countdown and clears progress
     * before starting the task, but the timers themselves only start in onPostExecute after the
     * trigger request returns.
     */
    View.OnClickListener pairClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Bhr4Metrics.trackEvent("Bhr4_WPS_Start_Click");

            timeRemaining = TIMEOUT_VALUE;
            progress = 0;
            progressBar.setProgress(0);
            new WPSPairTask().execute();

            holder.getTextView(R.id.description).setText(R.string.bhr4_wps_desc);
            holder.getButton(R.id.start_button).setVisibility(View.GONE);
            holder.getButton(R.id.try_again_button).setVisibility(View.GONE);
            holder.getButton(R.id.cancel_button).setVisibility(View.VISIBLE);
        }
    };

    View.OnClickListener cancelClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Bhr4Metrics.trackEvent("Bhr4_WPS_Cancel_Click");

            // Timers are stopped before the activity is told. The host must implement
            // WpsSelectedListener, or this cast throws ClassCastException.
            resetPairing();
            ((Bhr4Contracts.WpsSelectedListener)getActivity()).onWpsCancel();
        }
    };

    TaskStatusListener taskWPSPollListener = new TaskStatusListener() {
        @Override
        public void onStarted(Bundle input) {
            super.onStarted(input);
        }

        @Override
        public void onSuccess(Bundle output) {
            super.onSuccess(output);
            // Only the failed and success statuses are handled; any other status leaves the
            // countdown and polling running.
            if(output.containsKey("com.pelvatix.bhr4.tasks.WpsPollUnit.WPS_PAIRING_STATUS")) {
                int wpsStatus = output.getInt("com.pelvatix.bhr4.tasks.WpsPollUnit.WPS_PAIRING_STATUS");
                switch (wpsStatus) {
                    // 3. failed
                    case Wps.WPS_PAIRING_STATUS_FAILED:
                        switchToRetryMode();
                        break;

                    // 4. connected
                    case Wps.WPS_PAIRING_STATUS_SUCCESS:
                        if(activePairing == true) {
                            resetPairing();
                            String deviceMacId = output.getString("com.pelvatix.bhr4.tasks.WpsPollUnit.WPS_MAC_ID");
                            // Matches case-insensitively by lowercasing both the stored mac column
                            // and the reported id. A known device is passed to the activity; an
                            // unknown one only gets a generic success alert.
                            Device device = new Select().from(Device.class).where("lower(mac)=?", deviceMacId.toLowerCase()).executeSingle();
                            if(device != null) {
                                showAddDeviceDialog(deviceMacId);
                            }
                            else {
                                AppUtil.showInfoAlert(getActivity(), "Connection Successful", getString(R.string.bhr4_paired_success));
                            }
                        }
                        break;
                }
            }
        }

        @Override
        public void onError(Bundle input, Exception e) {
            super.onError(input, e);
        }

        @Override
        public void onFinished(Bundle output) {
            super.onFinished(output);
        }
    };

    private Runnable runnableUpdateUI = new Runnable() {
        @Override
        public void run() {

            // Example: timeRemaining 75230 gives 75230/60000 = 1 minute and 15230/1000 = 15
            // seconds, so "01:15"; the next field shows 230/10 = 23 hundredths.
            String timerDisplayText = String.format("%02d:%02d",
                    (timeRemaining / (60 * 1000)),
                    (timeRemaining % (60 * 1000) / 1000));
            holder.getTextView(R.id.timer_text).setText(timerDisplayText);
            holder.getTextView(R.id.timer_text_msecs).setText(String.format("%02d",
                    (timeRemaining % (60 * 1000) % 1000 / 10)));
            progressBar.setProgress(progress);
        }
    };

    /**
     * Each countdown tick at zero posts this; the first run calls killTimer, which stops further
     * ticks.
     */
    private Runnable runnableTimeoutExpired = new Runnable() {
        @Override
        public void run() {
            switchToRetryMode();
        }
    };

    @Override
    public void onPause() {
        // Leaving the screen ends the session, so the user has to start pairing again on return.
        resetPairing();
        if(progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onPause();
    }

    /**
     * Stops everything and returns the view to its initial state, with only the start button
     * visible.
     */
    private void resetPairing()
    {
        timeRemaining = 0;
        progress = 0;
        progressBar.setProgress(0);
        activePairing = false;
        killTimer();
        holder.getTextView(R.id.timer_text).setText(R.string.bhr4_wps_timer_default_text);
        holder.getTextView(R.id.timer_text_msecs).setText(R.string.bhr4_wps_timer_default_text_msecs);
        holder.getTextView(R.id.description).setText(R.string.bhr4_wps_desc);
        holder.getButton(R.id.start_button).setVisibility(View.VISIBLE);
        holder.getButton(R.id.cancel_button).setVisibility(View.GONE);
        holder.getButton(R.id.try_again_button).setVisibility(View.GONE);
    }

    /**
     * Stops the session like resetPairing but shows the failure text with the try-again and cancel
     * buttons.
     */
    private void switchToRetryMode()
    {
        killTimer();
        timeRemaining = 0;
        progress = 0;
        activePairing = false;
        progressBar.setProgress(0);
        holder.getTextView(R.id.timer_text).setText(R.string.bhr4_wps_timer_default_text);
        holder.getTextView(R.id.timer_text_msecs).setText(R.string.bhr4_wps_timer_default_text_msecs);
        holder.getTextView(R.id.description).setText(R.string.bhr4_wps_failed_to_connect);
        holder.getButton(R.id.try_again_button).setVisibility(View.VISIBLE);
        holder.getButton(R.id.start_button).setVisibility(View.GONE);
        holder.getButton(R.id.cancel_button).setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.bhr4_fragment_wpspairing, null);
        holder = ViewHolder.getHolder(layout);
        return layout;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle("Add Device Via WPS");
        progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
        // With the max in milliseconds, each 10 ms tick moves the bar by exactly 10 units.
        progressBar.setMax(TIMEOUT_VALUE);
        holder.getButton(R.id.start_button).setOnClickListener(pairClick);
        holder.getButton(R.id.try_again_button).setOnClickListener(pairClick);
        holder.getButton(R.id.cancel_button).setOnClickListener(cancelClick);
    }

    private void showAddDeviceDialog(String macId) {
        // Called from the poll listener, which can fire after the fragment has left its activity;
        // without this check getActivity() may be null.
        if(isAttached()) {
            ((Bhr4Contracts.WpsSelectedListener) getActivity()).onWpsConnectionSuccess(macId);
        }
    }

    //kills the active timers
    private void killTimer() {
        // Cancelling the task stops its runs, cancelling the Timer ends its thread, and purge
        // drops cancelled tasks. countDownTimer is not nulled here, but onDetach nulls it.
        if(countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        if(pollTimerTask != null) {
            pollTimerTask.cancel();
        }
        if(pollTimer != null) {
            pollTimer.cancel();
            pollTimer.purge();
            pollTimer = null;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // Registered here and unregistered in onDetach, so poll results are only delivered while
        // the fragment is attached.
        TaskManager.registerListener(Bhr4Contracts.TASK_WPS_POLL, taskWPSPollListener);
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        TaskManager.unregisterListener(taskWPSPollListener);
        // Repeats the timer shutdown of killTimer without touching any views, then nulls the task
        // references.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        countDownTimer = null;
        if(pollTimerTask != null) {
            pollTimerTask.cancel();
        }
        if(pollTimer != null) {
            pollTimer.cancel();
            pollTimer.purge();
            pollTimer = null;
        }
        pollTimerTask = null;
        super.onDetach();
    }

    protected boolean isAttached() {
        return getActivity() != null && isAdded() && !isDetached();
    }

    public class WPSPairTask extends AsyncWorker
    {
        /**
         * Written in doInBackground and read in onPostExecute to choose between starting the
         * timers and retry mode.
         */
        boolean isTriggered = false;

        @Override
        protected void onPreExecute()
        {
            // Kept in a fragment field so onPause can dismiss it if the screen is left
            // mid-request.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getString(R.string.bhr4_wps_start_wps));
            progressDialog.show();
        }

        @Override
        protected void doInBackground() throws Exception
        {
            // A null result means no WPS info, which is handled as not triggered and leads to
            // retry mode.
            Wps item = Bhr4Facade.get().getWPSInfo();

            if(item == null)
            {
                isTriggered = false;
            }
            else
            {
                isTriggered = item.trigger;
                // If the router already reports a trigger, no request is sent. Otherwise one
                // request is sent and its result decides between the timers and retry mode.
                if(!isTriggered)
                {
                    isTriggered = Bhr4Facade.get().triggerWPS(item.enabled);
                }
            }
        }

        @Override
        protected void onPostExecute()
        {
            if(progressDialog != null) progressDialog.dismiss();

            if(isTriggered)
            {
                // Example: a 10 ms period takes 120000 / 10 = 12000 ticks to bring timeRemaining
                // to 0, when progress reaches the bar's max of 120000.
                timer = new Timer();
                countDownTimer = new CountDownTimer();
                timer.scheduleAtFixedRate(countDownTimer, 0, 10);
                
                pollTimer = new Timer();
                pollTimerTask = new PollTimerTask();
                // The first poll runs at once and then one every 5000 ms, about 24 within the 120
                // s window.
                pollTimer.scheduleAtFixedRate(pollTimerTask, 0, 5000);
                // Set only after both timers exist, so a success result is acted on only for a
                // running session.
                activePairing = true;
            }
            else {
                switchToRetryMode();
            }

            super.onPostExecute();
        }
    }

    private class PollTimerTask extends TimerTask {
        @Override
        public void run() {
            // Stops requesting polls once the countdown reaches zero or the fragment detaches; the
            // task itself keeps firing until killTimer cancels it.
            if(timeRemaining > 0 && isAttached()) {
                TaskManager.requestTaskExecution(getActivity(), Bhr4Contracts.TASK_WPS_POLL);
            }
        }
    }

    private class CountDownTimer extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer's thread, so view changes are posted to countdownHandler, which
            // was built on the looper of the thread that created the fragment.
            if (timeRemaining > 0) {
                // Steps by the same 10 ms as the schedule period, so the shown time tracks real
                // time only as closely as the Timer keeps its fixed rate.
                timeRemaining -= 10;
                progress += 10;
                countdownHandler.post(runnableUpdateUI);
            } else {
                countdownHandler.post(runnableTimeoutExpired);
            }
        }
    }
}
