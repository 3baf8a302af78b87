/*
 * Decides on each run whether to prompt the user for an in-app rating or for a store rating, and
 * shows the store dialog. doWork keeps a launch counter and a timestamp in shared preferences;
 * once both cross their thresholds it either throws a RatingException to request the in-app rating
 * screen, or sets a static flag. maybeAskForFeedback consumes that flag later, from an Activity,
 * and shows the store dialog. The flag lives only in memory, so a request is lost if the process
 * ends before maybeAskForFeedback runs.
 */
package com.pelvatix.rating.jibe;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.pelvatix.jibe.units.BaseTaskUnit;
import com.pelvatix.oxygen.R;
import com.pelvatix.rating.RatingConfig;
import com.pelvatix.rating.RatingMetrics;
import com.pelvatix.rating.ui.RatingFragment;

public class RatingTimerUnit extends BaseTaskUnit {

    /**
     * Both thresholds must be met together; the counter must reach 10 and the elapsed time must
     * reach 4320 minutes.
     */
    private static final int SHOW_RATING_MIN_LAUNCHES = 10;
    private static final int SHOW_RATING_MIN_MINUTES = 4320;
    /**
     * Set by doWork and cleared by the first read in shouldAskForMarketRating, so a request
     * produces at most one dialog.
     */
    private static boolean askForMarketRating = false;

    @Override
    public void doWork(final Context context, Uri uri, Bundle args) throws Exception {
        final SharedPreferences pref = RatingConfig.getPrefEditor(context);

        String appVerStartCount = RatingConfig.getStartCountPref(context);
        int startCount = pref.getInt(appVerStartCount, RatingConfig.STATUS_NOT_SHOWN);
        // A stored -2 stops all counting and prompting for this key.
        if (startCount == RatingConfig.STATUS_NEVER_SHOW) {
            return;
        }

        // -1 means no counter exists yet: it writes a fresh 0 and timestamp, and clears any stored
        // in-app rating; the local value then becomes 0 below, so a first run stores 0, not 1.
        if (startCount == RatingConfig.STATUS_NOT_SHOWN) {
            resetDaysAndStartCounter(context);
            pref.edit().remove("RATE_IN_APP_RATING").commit();
        }

        startCount += 1;
        pref.edit().putInt(appVerStartCount, startCount).commit();

        // With no stored timestamp the default Long.MAX_VALUE makes the difference at 47 negative,
        // so no prompt can happen until a timestamp is written.
        final long appStartDate = pref.getLong("RATE_APP_DATE", Long.MAX_VALUE);

        // Same unit as the timestamp written by resetDaysAndStartCounter, so the subtraction
        // compares like with like.
        long currentSeconds = System.currentTimeMillis()/1000;

        if (startCount >= SHOW_RATING_MIN_LAUNCHES &&  (currentSeconds  - appStartDate) >= SHOW_RATING_MIN_MINUTES * 60L) {
            float inAppRating = pref.getFloat("RATE_IN_APP_RATING", -1.0f);
            if (inAppRating == -1.0f) { // No rating provided yet
                // Resetting before throwing restarts both thresholds, so the rating screen is not
                // requested again on the next run.
                resetDaysAndStartCounter(context);
                throw new RatingFragment.RatingException(RatingFragment.RatingException.TYPE_IN_APP_RATING);
            }

            Boolean marketRated = pref.getBoolean("RATE_MARKET_RATED", false);
            // Example: a stored rating of 4.5, no store rating yet, and a count of 11 sets the
            // flag; a count of exactly 10 does not, because this test is strict.
            if (inAppRating >= 4.0f && !marketRated &&
                    startCount > SHOW_RATING_MIN_LAUNCHES) {
                resetDaysAndStartCounter(context);
                setAskForMarketRating(true);
            }
        }
    }

    /**
     * Writes a count of 0 and the current timestamp in one commit, so both thresholds start again
     * together.
     */
    private void resetDaysAndStartCounter(final Context context) {
        long seconds = System.currentTimeMillis()/1000;
        RatingConfig.getPrefEditor(context).edit()
            .putInt(RatingConfig.getStartCountPref(context), RatingConfig.STATUS_SHOW_RESET)
            .putLong("RATE_APP_DATE", seconds)
            .commit();
    }

    private static void setAskForMarketRating(boolean ask) {
        askForMarketRating = ask;
    }

    private static boolean shouldAskForMarketRating() {
        boolean ask = askForMarketRating;
        askForMarketRating = false;
        return ask;
    }

    public static void maybeAskForFeedback(final Activity activity) {
        if (shouldAskForMarketRating()) {
            askForMarketDialog(activity);
        }
    }

    private static void askForMarketDialog(final Activity activity) {
        String message = activity.getString(R.string.rating_market_request);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message).setCancelable(false);

        builder.setPositiveButton("Rate My FiOS",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Recording this makes the check at 55 fail from now on, so the store dialog
                    // is never requested again.
                    RatingConfig.getPrefEditor(activity).edit()
                            .putBoolean("RATE_MARKET_RATED", true)
                            .commit();
                    RatingMetrics.trackEvent("MARKET", "RATED");
                    // Opens the store page for this app's package; NO_HISTORY keeps the store
                    // screen out of the back stack once the user leaves it.
                    Intent i = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + activity.getPackageName()));
                    i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    activity.startActivity(i);
                }
        });

        builder.setNegativeButton("No Thanks", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                RatingConfig.setNeverAsk(activity);
                RatingMetrics.trackEvent("MARKET", "NO_THANKS");
                dialog.dismiss();
            }
        });

        builder.setNeutralButton("Remind Me Later", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Only tracked; the counters were already reset in doWork, so the dialog can come
                // back once both thresholds are met again.
                RatingMetrics.trackEvent("MARKET", "REMIND_ME_LATER");
                dialog.dismiss();
            }
        });

        AlertDialog feedbackDialog = builder.create();
        feedbackDialog.show();
    }
}
