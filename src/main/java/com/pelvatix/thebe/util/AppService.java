/*
 * Builds the background task service: when it is registered, it fills a URI-keyed locator where
 * each task URI maps to a Task made of a chain of units. The same locator is handed to Tasker when
 * the service registers and released from it in onDestroy, so both sides share one table of task
 * definitions. Many chains put NetCheckUnit, UpgradeCheckUnit or SsoUnit ahead of the feature
 * unit, so a network, upgrade or sign-in step comes before the feature's own work. onStartCommand
 * wraps the inherited dispatch so that a failure is logged and still reports the sticky restart
 * mode.
 */
package com.pelvatix.thebe.util;

import android.content.Intent;

import com.pelvatix.android.analytics.Track;
import com.pelvatix.email.jibe.EmailSignOutUnit;
import com.pelvatix.fios.lifeonfios.jibe.FetchCardsUnit;
import com.pelvatix.fios.voice.tasks.FDVSignOutUnit;
import com.pelvatix.fios.wifi.jibe.WifiUnit;
import com.pelvatix.incubate.jibe.Tasker;
import com.pelvatix.jibe.Task;
import com.pelvatix.jibe.TaskServiceMultithreaded;
import com.pelvatix.jibe.UriLocator;
import com.pelvatix.jibe.units.EulaUnit;
import com.pelvatix.jibe.units.NetCheckSilentUnit;
import com.pelvatix.jibe.units.NetCheckUnit;
import com.pelvatix.jibe.units.OnSsoSignOutUnit;
import com.pelvatix.jibe.units.OnUpgradeCheckUnit;
import com.pelvatix.jibe.units.UserDataPurgeUnit;
import com.pelvatix.myservices.jibe.MyServicesUnit;
import com.pelvatix.notifications.units.IncomingNotificationUnit;
import com.pelvatix.notifications.units.NotificationInboxUnit;
import com.pelvatix.notifications.units.NotificationMetricsUnit;
import com.pelvatix.notifications.units.NotificationPreSignOutUnit;
import com.pelvatix.notifications.units.NotificationSignOutUnit;
import com.pelvatix.notifications.units.RegisterDeviceUnit;
import com.pelvatix.notifications.units.UnregisterDeviceUnit;
import com.pelvatix.persona.jibe.DashBoardUnit;
import com.pelvatix.persona.jibe.TileUnit;
import com.pelvatix.rating.jibe.RatingTimerUnit;
import com.pelvatix.rating.jibe.RatingUnit;
import com.pelvatix.remote.tasks.STBConnectUnit;
import com.pelvatix.remote.tasks.STBProfileUnit;
import com.pelvatix.remote.tasks.STBSignOutUnit;
import com.pelvatix.remote.tasks.STBTuneChannelUnit;
import com.pelvatix.rewards.service.jibe.RewardsSummaryUnit;
import com.pelvatix.secondscreen.SecondScreenConfig;
import com.pelvatix.secondscreen.service.jibe.AuthorizationUnit;
import com.pelvatix.secondscreen.service.jibe.EventListUnit;
import com.pelvatix.secondscreen.service.jibe.EventPointsUnit;
import com.pelvatix.secondscreen.service.jibe.EventStatusUnit;
import com.pelvatix.secondscreen.service.jibe.HistoryUnit;
import com.pelvatix.secondscreen.service.jibe.IAMATInitUnit;
import com.pelvatix.secondscreen.service.jibe.SyncTimeUnit;
import com.pelvatix.socialtv.jibe.GetTrendingUnit;
import com.pelvatix.sso.SsoFragment;
import com.pelvatix.sso.SsoSignOutUnit;
import com.pelvatix.sso.SsoUnit;
import com.pelvatix.thebe.addressbook.jibe.SyncContactsUnit;
import com.pelvatix.twitter.jibe.TwitterSignOutUnit;
import com.pelvatix.upgrade.jibe.UpgradeCheckUnit;

/**
 * Main service for the application that handles all background(delayed task or long running)
 * tasks
 *
 * 
 */
public class AppService extends TaskServiceMultithreaded {


	/**
	 * Holds the locator passed to onRegister; it stays null until the base class calls onRegister.
	 */
	UriLocator<Task> taskLocator = null;

	@Override
	protected void onRegister(UriLocator<Task> locator) {
		// The field and Tasker keep the same locator object, so URIs added below are also visible
		// through Tasker.
		taskLocator = locator;
		Tasker.registerLocater(taskLocator);

		//registering all the task as relevant
        // RatingTimerUnit counts the app's starts and, past its thresholds, asks for a rating
        // (RatingException, which AppSolver hands to RatingFragment).
        locator.add(AppTaskContract.TASK_APP_STARTUP, new Task(new OnUpgradeCheckUnit(),
                        new EulaUnit(), new RatingTimerUnit()));

        // Each URI gets its own new unit instances, so an SsoUnit here is a separate object from
        // the SsoUnit in any other task below.
        locator.add(AppTaskContract.TASK_USER_SIGNIN, new Task(new NetCheckUnit(), new SsoUnit()));
        // The SSO login URI and its login unit both come from SsoFragment rather than
        // AppTaskContract.
        locator.add(SsoFragment.TASK_SSO_LOGIN, new Task(new NetCheckUnit(), new SsoFragment.SsoLogInUnit()));

        // Sign-out is split across two URIs: this one runs the notification pre-sign-out step
        // before SsoSignOutUnit, and TASK_ON_USER_SIGNOUT lists the clean-up units for each
        // feature.
        locator.add(AppTaskContract.TASK_USER_SIGNOUT,new Task(new NotificationPreSignOutUnit(),
                                                                new SsoSignOutUnit()));
        // Feature sign-out units for voice, email, user data, notifications, Twitter and the
        // set-top box are grouped in one Task in this order.
        locator.add(AppTaskContract.TASK_ON_USER_SIGNOUT,new Task(new OnSsoSignOutUnit(),
                     new FDVSignOutUnit(), new EmailSignOutUnit(),  new UserDataPurgeUnit(),
                     new NotificationSignOutUnit(), new TwitterSignOutUnit(), new STBSignOutUnit()));
        
        locator.add(AppTaskContract.TASK_REGISTER_DEVICE, new Task(new RegisterDeviceUnit()));
        
        locator.add(AppTaskContract.TASK_SYNC_NOTIFICATION_INBOX,new Task(new NetCheckUnit(),
        																new SsoUnit(),
                                                                        new NotificationInboxUnit()));
		
        // Same chain as TASK_SYNC_NOTIFICATION_INBOX except NetCheckSilentUnit replaces
        // NetCheckUnit for the tile variant.
        locator.add(AppTaskContract.TASK_TILE_SYNC_NOTIFICATION_INBOX,new Task(new NetCheckSilentUnit(),
        																new SsoUnit(),
                                                                        new NotificationInboxUnit()));
        
        // An incoming notification is followed by NotificationInboxUnit in the same Task, with no
        // network or SSO unit before them.
        locator.add(AppTaskContract.TASK_NEW_NOTIFICATION,new Task(new IncomingNotificationUnit(),
                                                                   new NotificationInboxUnit()));

        // Unregister and register are chained under one URI, unregistering first and then
        // registering the device again.
        locator.add(AppTaskContract.TASK_UNREGISTER_REGISTERED_USER,new Task(
                                                            new UnregisterDeviceUnit(),
                                                            new RegisterDeviceUnit()));

        locator.add(AppTaskContract.NETWORK_CONNECTIVITY_CHECK, new Task(new NetCheckUnit()));
        
        locator.add(AppTaskContract.TASK_SEND_RATING, new Task(new NetCheckUnit(), new RatingUnit()));
        
        // The dashboard and tile URIs come from the units themselves; only the dashboard chain
        // starts with UpgradeCheckUnit.
        locator.add(DashBoardUnit.getDashboardServiceUri(),
        		new Task(new UpgradeCheckUnit(), new SsoUnit(), new DashBoardUnit()));
        
        locator.add(TileUnit.getTaskServiceUri(),
        		new Task(new SsoUnit(), new TileUnit()));
        
        // The connect chain signs in, authorizes, initialises, loads history and syncs time; the
        // history URI below reuses only IAMATInitUnit and HistoryUnit, without SSO or
        // authorization.
        locator.add(SecondScreenConfig.Tasks.TASK_SECONDSCREEN_CONNECT_URI,
                        new Task(new SsoUnit(), new AuthorizationUnit(),new IAMATInitUnit(),
                                 new HistoryUnit(), new SyncTimeUnit()));
        
        locator.add(SecondScreenConfig.Tasks.TASK_SECONDSCREEN_HISTORY_URI,
                        new Task(new IAMATInitUnit(), new HistoryUnit()));
        
        locator.add(SecondScreenConfig.Tasks.TASK_SECONDSCREEN_EVENT_LIST_URI,
                        new Task(new SsoUnit(), new EventListUnit()));
        
        // Points are fetched together with the rewards summary after SsoUnit in one Task.
        locator.add(SecondScreenConfig.Tasks.TASK_SECONDSCREEN_POINTS_URI,
                        new Task(new SsoUnit(), new EventPointsUnit(), new RewardsSummaryUnit()));
        
        // Event status is the only second-screen task here with a single unit and no SsoUnit.
        locator.add(SecondScreenConfig.Tasks.TASK_SECONDSCREEN_EVENT_STATUS_URI,
                        new Task(new EventStatusUnit()));
        
        locator.add(WifiUnit.getTaskServiceUri(),
                        new Task(new SsoUnit(), new WifiUnit()));
        
		locator.add(AppTaskContract.TASK_SYNC_CONTACTS,new Task(new SyncContactsUnit()));
		// Tuning a channel and fetching trending data share the SsoUnit then STBProfileUnit prefix
		// before their own units.
		locator.add(AppTaskContract.TASK_SOCIALTV_TUNE_TV_CHANNEL, new Task
                (new SsoUnit(), new STBProfileUnit(), new STBConnectUnit(), new STBTuneChannelUnit()));

        locator.add(AppTaskContract.TASK_SOCIALTV_TRENDING_URI, new Task
                (new SsoUnit(), new STBProfileUnit(), new GetTrendingUnit()));

        locator.add(AppTaskContract.TASK_MYSERVICES_URI, new Task
                (new SsoUnit(), new MyServicesUnit()));

        locator.add(AppTaskContract.TASK_LIFEONFIOS_CARDS_URI, new Task
                (new SsoUnit(), new FetchCardsUnit()));

        locator.add(AppTaskContract.TASK_LOG_NOTIFICATION_STATUS, new Task(new NotificationMetricsUnit()));
        
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Defaults to START_STICKY so that if the superclass throws, the service still asks
		// Android to recreate it after being killed.
		int ret = START_STICKY;
		try {
			ret = super.onStartCommand(intent, flags, startId);
		} catch (Exception e) {
			e.printStackTrace();
			// The exception is swallowed after logging, so a failing task never propagates out of
			// onStartCommand.
			Track.error("AppService. Error executing task, flags:" + flags, e);
		}
		return ret;
	}


    @Override
    public void onDestroy() {
        // The locator is detached from Tasker before the base class tears the service down.
        Tasker.unregisterLocater();
        super.onDestroy();
    }
}
