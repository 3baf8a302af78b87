/*
 * Routes a SolvableException thrown by a task to the app's solver screen. It wraps the failed
 * task's service intent in a PendingIntent and builds an ACTION_SOLVE intent carrying that
 * PendingIntent and the exception. For foreground requests it starts the screen at once; otherwise
 * it posts an error notification that opens the screen when tapped. It also owns the process-wide
 * ExceptionLocator that SolverActivity fills and queries.
 */
package com.pelvatix.jibe;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import java.util.List;

public class SolverManager {

    /**
     * Created lazily under the class lock; volatile so every thread sees the published reference.
     */
    private static volatile ExceptionLocator locator;

    /**
     * Formatted with the task URI's authority, so each authority gets its own solver MIME type for
     * an activity's intent filter to match.
     */
    private static final String TYPE_SOLVER = "vnd.verizon.solver/%s";
    /**
     * Fixed id, so a newer solver notification replaces the previous one.
     */
    private static final int TASK_NOTIFICATION = 2344;

    // EXTRA keys
    static final String EXTRA_ISFOREGROUND = "com.pelvatix.jibe.EXTRAS_ISFOREGROUND";
    static final String EXTRA_PENDING_TASK = "com.pelvatix.jibe.EXTRA_PENDING_TASK";
    static final String EXTRA_TASK_EXCEPTION = "com.pelvatix.jibe.EXTRA_TASK_EXCEPTION";

    public static synchronized ExceptionLocator getLocator() {
        if (locator == null) {
            locator = new ExceptionLocator();
        }
        return locator;
    }

    /**
     * today is the intent that started the task; its data URI must not be null, because the
     * authority is read from it.
     */
    public static void launchSolver(Context context, Intent today, SolvableException exception, Bundle extras) {

        // Request code 0 with FLAG_UPDATE_CURRENT means a matching earlier PendingIntent is reused
        // with these extras.
        PendingIntent pendingtask = PendingIntent.getService(context, 0, today, PendingIntent.FLAG_UPDATE_CURRENT);

        final Intent solver = new Intent(SolverActivity.ACTION_SOLVE);
        solver.setPackage(context.getPackageName());
        solver.putExtras(extras);
        solver.setDataAndType(today.getData(), String.format(TYPE_SOLVER, today.getData().getAuthority()));
        // Single top keeps an already open solver instead of stacking another.
        solver.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        solver.putExtra(EXTRA_PENDING_TASK, pendingtask);
        solver.putExtra(EXTRA_TASK_EXCEPTION, exception);

        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfo = pm.queryIntentActivities(solver, PackageManager.MATCH_DEFAULT_ONLY);
        // Checked before anything is shown, so a missing solver activity fails at once inside the
        // task rather than when the notification is tapped.
        if (resolveInfo.size() == 0) {
            throw new RuntimeException(new SolverActivityNotFoundException());
        }

        PendingIntent pendingsolver = PendingIntent.getActivity(context, 0, solver, PendingIntent.FLAG_UPDATE_CURRENT);
        // Foreground requests skip the notification and start the solver right away; a canceled
        // PendingIntent is only printed.
        if (today.getBooleanExtra(EXTRA_ISFOREGROUND, false)) {
              //we should send out the pendingIntent here itself rather than showing 
              //Notification. 
            try {
                pendingsolver.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        } else {
            NotificationManager notmgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setSmallIcon(android.R.drawable.stat_notify_error);
            builder.setContentText(exception.getContentText());
            builder.setContentTitle(exception.getContentTitle());
            builder.setTicker(exception.getContentTitle());
            builder.setWhen(System.currentTimeMillis());
            // Auto cancel removes the notification when it is tapped.
            builder.setAutoCancel(true);
            builder.setContentIntent(pendingsolver);
            notmgr.notify(TASK_NOTIFICATION, builder.getNotification());
        }
    }

    public static class SolverActivityNotFoundException extends Exception {
        private static final long serialVersionUID = -8917674338259306444L;

        public SolverActivityNotFoundException() {
            super(
                    "No SolverActivity was found. Extend SolverActivity in your project and add <intent-filter> for act=com.pelvatix.jibe.ACTION_SOLVE, cat=android.intent.category.DEFAULT");
        }
    }
}
