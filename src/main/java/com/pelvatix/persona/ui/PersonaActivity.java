/*
 * Hosts the personalised dashboard: it starts a dashboard load task, watches its status through
 * TaskStatusReceiver, and switches between a loading view, a retry view and the tile grid. A
 * successful task either finishes the activity with RESULT_OK, when it was started with
 * ACTION_LOAD_DASH, or restarts a CursorLoader that reads the first DashBoard row into mDashBoard.
 * That row is then handed to TileLayout as a matrix of tile types, and TileLayout calls back into
 * getFragment for each cell. Loader results arrive off the main thread and are posted to mHandler
 * before any view is touched.
 */
package com.pelvatix.persona.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.android.analytics.Track;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.jibe.TaskStatusListener;
import com.pelvatix.notifications.messaging.NotificationHelper;
import com.pelvatix.oxygen.R;
import com.pelvatix.persona.jibe.DashBoardUnit;
import com.pelvatix.persona.jibe.PersonaBaseUnit;
import com.pelvatix.persona.model.DashBoard;
import com.pelvatix.persona.ui.tiles.BaseTile;
import com.pelvatix.rating.jibe.RatingTimerUnit;
import com.pelvatix.remote.middleware.setp.SetpManager;
import com.pelvatix.sso.SsoClient;
import com.pelvatix.sso.SsoTokenUpdateIOException;
import com.pelvatix.thebe.activity.AppBaseActivity;
import com.pelvatix.thebe.config.AppConfig;
import com.pelvatix.thebe.util.AppTaskContract;
import com.pelvatix.thebe.util.AppUtil;
import com.pelvatix.upgrade.model.UpgradeRequiredException;
import com.pelvatix.upgrade.ui.UpgradeActivity;

public class PersonaActivity extends AppBaseActivity implements LoaderManager.LoaderCallbacks<Cursor>,
		TileLayout.TileAdapter {

	/**
	 * Intent action that makes a successful load return RESULT_OK and finish instead of showing
	 * the dashboard.
	 */
	public static final String ACTION_LOAD_DASH = "ACTION_LOAD_DASH";

	/**
	 * View codes accepted by setView; viewCurrent holds the last one chosen and is only logged.
	 */
	private static final int VIEW_DASH = 1000;
	private static final int VIEW_LOADING_PROFILE = 1001;
	private static final int VIEW_RETRY = 1002;

	private Handler mHandler = new Handler(Looper.getMainLooper());
	private int viewCurrent = VIEW_RETRY;
	private DashBoard mDashBoard;
	private TileLayout view_tile;
	private LinearLayout view_loading_profile, view_retry;
	/**
	 * Registered for mDashTaskCacheUri only, so statuses of the background refresh task never
	 * reach it.
	 */
	private TaskStatusReceiver mDashTaskStatus = new TaskStatusReceiver();

	/**
	 * Both URIs are fixed in onCreate: the first drives the visible load and retry, the second the
	 * refresh started after the dashboard is shown.
	 */
	private Uri mDashTaskCacheUri, mDashTaskBGRefreshUri;

	/**
	 * Read by onPrepareOptionsMenu; false while the loading or retry view is up.
	 */
	private boolean mShowMenu = true;
	private String mWidgetToHide = "";

	/**
	 * Tracks the status of the dashboard load task.
	 */
	public class TaskStatusReceiver extends TaskStatusListener {

		public static final int NOT_STARTED = -1;

		/**
		 * Holds NOT_STARTED until the first onAnyStatus, which is what makes onResume start the
		 * first load.
		 */
		public int taskStatus = NOT_STARTED;
		public int taskPreFinishStatus = NOT_STARTED;

		@Override
		public void onSuccess(Bundle data) {
			// getIntent reflects the latest intent because onNewIntent calls setIntent.
			Intent intent = getIntent();
			if (intent != null && ACTION_LOAD_DASH.equalsIgnoreCase(intent.getAction())) {
				setResult(RESULT_OK);
				// The optional "pendingIntent" extra is fired before finishing; a cancelled one is
				// only logged, and finish still runs.
				if (intent.hasExtra("pendingIntent")) {
					PendingIntent pendingIntent = (PendingIntent) intent.getParcelableExtra("pendingIntent");
					try {
						pendingIntent.send();
					} catch (PendingIntent.CanceledException e) {
						e.printStackTrace();
					}
				}
				finish();

			} else
				showDash();
		}

		@ Override
		public void onCanceled(Bundle data) {
			// Passing retry=false makes fail set RESULT_CANCELED and close the activity instead of
			// offering the retry view.
			fail("cancelled", null, false);
		}

		@ Override
		public void onError(Bundle data, Exception ex) {
			// An UpgradeRequiredException replaces this screen with UpgradeActivity.
			if (ex instanceof UpgradeRequiredException) {
				startActivity(new Intent(PersonaActivity.this, UpgradeActivity.class));
				finish();
			} else if (ex instanceof SsoTokenUpdateIOException) {
				// A token-update IO failure is treated like success, so the cached dashboard is
				// still shown or the caller still receives RESULT_OK.
				onSuccess(data);
			} else
				fail("error", ex, true);
		}

		/**
		 * Records the latest status; the last status before FINISHED (5) is kept separately.
		 */
		@Override
		public void onAnyStatus(int what, Bundle data) {
			if (AppConfig.DEBUG) {
				Log.d("Persona", "Dash TaskStatus : " + statusToString(what));
			}
			// For example, the sequence 4 then 2 then 5 leaves taskStatus at 5 and
			// taskPreFinishStatus at 2, so callers can tell how a finished task ended.
			taskStatus = what;
			if (taskStatus != 5)
				taskPreFinishStatus = taskStatus;
		}

		/**
		 * If the current status is one of the given
		 *
		 * @param value
		 * @return
		 */
		public boolean in(int ... value) {
			// Compares only the latest status; with no arguments it returns false.
			for (int v : value) {
				if (taskStatus == v)
					return true;
			}
			return false;
		}

		/**
		 * If the pre-finish status is one of the given.
		 * pre-finished status is the status just before that the 
		 * task reports as FINISHED
		 *
		 * @param value
		 * @return
		 */
		public boolean preFinishStatusIsOneOf(int ... value) {
			for (int v : value) {
				if (taskPreFinishStatus == v)
					return true;
			}
			return false;
		}

		private String getStatus() {
			return statusToString(taskStatus);
		}

		private String statusToString(int status) {
			String msg;
			switch (status) {
				case TaskManager.STATUS_STARTED:
					msg = "STATUS_STARTED";
					break;
				case TaskManager.STATUS_SUCCESS:
					msg = "STATUS_SUCCESS";
					break;
				case TaskManager.STATUS_CANCELED:
					msg = "STATUS_CANCELED";
					break;
				case TaskManager.STATUS_ERROR:
					msg = "STATUS_ERROR";
					break;
				case TaskManager.STATUS_RUNNING:
					msg = "STATUS_RUNNING";
					break;
				case TaskManager.STATUS_PROGRESS:
					msg = "STATUS_PROGRESS";
					break;
				case TaskManager.STATUS_FINISHED:
					msg = "STATUS_FINISHED";
					break;
				case TaskManager.STATUS_SOLVING:
					msg = "STATUS_SOLVING";
					break;
				default:
					msg = "STATUS_UNKNOWN";
			}
			return msg;
		}

	}

	@ Override
	protected void onCreate(Bundle savedInstanceState) {
		// Passing null instead of savedInstanceState means no saved fragment state is restored, so
		// TileLayout always starts from an empty grid.
		super.onCreate(null);

		setContentView(R.layout.persona_activity_main);
		// Makes the content view focusable in touch mode so it can hold focus.
		getWindow().getDecorView().findViewById(android.R.id.content).setFocusableInTouchMode(true);

		view_loading_profile = (LinearLayout) findViewById(R.id.view_loading_profile);
		view_retry = (LinearLayout) findViewById(R.id.view_retry);

		view_tile = (TileLayout) findViewById(R.id.tile_container);
		// Both layouts must be set before swapMatrix, since fillGrid inflates them for every row
		// and cell.
		view_tile.setLayoutContainers(R.layout.persona_tile_row, R.layout.persona_tile_cell);
		view_tile.setAdapter(this);

		// The first URI is the one the listener watches and loadDash runs; the second is only run
		// by showDash for a background refresh.
		mDashTaskCacheUri = DashBoardUnit.getDashboardTaskUri(true, true);
		mDashTaskBGRefreshUri = DashBoardUnit.getDashboardTaskUri(false, false);

		Button retry = (Button) findViewById(R.id.retry);
		retry.setOnClickListener(new Button.OnClickListener() {

			@ Override
			public void onClick(View v) {
				loadDash();
			}
		});
		if (AppConfig.DEBUG)
			Log.d("Persona", "****** Dash onCreate ******");

		// start listening to the dashboard task status
		TaskManager.registerListener(mDashTaskCacheUri, mDashTaskStatus);

		// Device registration and the notification-status task only run for a logged-in user.
		if (SsoClient.isLoggedIn(this)) {
			// Register Device
			NotificationHelper.registerDevice(this);

			TaskManager.requestTaskExecution(this,
					AppTaskContract.TASK_LOG_NOTIFICATION_STATUS);

		}
	}

	@ Override
	public void onDestroy() {
		// stop listening
		TaskManager.unregisterListener(mDashTaskStatus);
		if (AppConfig.DEBUG)
			Log.d("Persona", "Dash onDestroy");
		super.onDestroy();
	}

	@ Override
	public void onNewIntent(Intent intent) {
		setIntent(intent);
		super.onNewIntent(intent);
	}

	@ Override
	protected void onResume() {
		if (AppConfig.DEBUG)
			Log.d("Persona", "Dash onResume. CurrentView:" + viewCurrent + ", taskStatus:" + mDashTaskStatus.getStatus());

		// 6 is STATUS_SOLVING in statusToString; together with NOT_STARTED it triggers a fresh
		// load with the loading view.
		if (mDashTaskStatus.in(TaskStatusReceiver.NOT_STARTED, 6)) {
			// not started yet or still solving: (re)load
			loadDash();
		} else if (mDashTaskStatus.in(5)) {
			/*
			 * Don't reload unnecessarily.
			 * Try to determine if the data loading is required.
			 */
			if (PersonaBaseUnit.loginStatusChanged(this))
				loadDash();
		}
		super.onResume();
	}

	private void toggleHomeIconVisbility(boolean value) {
		mShowMenu = value;
		/* toggle the home icon visibility based on various views */
		getSupportActionBar().setDisplayShowHomeEnabled(value);
		getSupportActionBar().setDisplayHomeAsUpEnabled(value);
		getSupportActionBar().setHomeButtonEnabled(value);
		// Forces onPrepareOptionsMenu to run again so the menu items follow mShowMenu.
		invalidateOptionsMenu();
	}

	/**
	 * Toggle between 3 view - dashboard, progressbar, retry buttons
	 */
	private void setView(int viewType) {
		// All three views are hidden first so that exactly one is visible afterwards.
		view_loading_profile.setVisibility(View.GONE);
		view_retry.setVisibility(View.GONE);
		view_tile.setVisibility(View.GONE);

		viewCurrent = viewType;
		if (AppConfig.DEBUG)
			Log.d("Persona", "Dash view switched to : " + viewCurrent);

		if (VIEW_DASH == viewType) {
			toggleHomeIconVisbility(true);
			view_tile.setVisibility(View.VISIBLE);

		} else if (VIEW_LOADING_PROFILE == viewType) {
			toggleHomeIconVisbility(false);
			// Clearing the grid here also removes every tile fragment (see TileLayout.clear).
			view_tile.swapMatrix(null);
			view_loading_profile.setVisibility(View.VISIBLE);

		} else if (VIEW_RETRY == viewType) {
			toggleHomeIconVisbility(false);
			view_tile.swapMatrix(null);
			view_retry.setVisibility(View.VISIBLE);

		}
	}

	/**
	 * Returns current orientation
	 * @return
	 */
	public int getOrientation() {
		return getResources().getConfiguration().orientation;
	}

	@ Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Shows error message and changes the view to retry
	 */
	private void fail(String reason, Exception ex, boolean retry) {
		// ex may be null; string concatenation then prints "null".
		Log.e("Persona", "Dash load failed :" + reason + ex);
		// Track.error always receives an exception, a placeholder one when ex is null.
		Track.error("Personalization was not loaded." + reason, ex != null ? ex : new Exception("unknown"));
		if (retry) {
			Track.event("PERSONA", "ERROR", "RETRY_UI_SHOWN", String.valueOf(ex));
			setView(VIEW_RETRY);
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	/**
	 * Sets proper view to show load progress and execute load task
	 */
	private void loadDash() {
		setView(VIEW_LOADING_PROFILE);
		// The result comes back through mDashTaskStatus, whose onSuccess calls showDash or
		// finishes.
		TaskManager.requestTaskExecution(this, mDashTaskCacheUri);
	}

	/**
	 * Sets the widget to hide; may be called from a worker thread, so the change is posted to the UI handler
	 * @param widgetToHide
	 */
	public void setWidgetToHide(final String widgetToHide) {
		// The field is read when the posted Runnable runs, so with several quick calls each
		// Runnable applies the most recent value.
		mWidgetToHide = widgetToHide;
		mHandler.post(new Runnable() {
			public void run() {
				view_tile.setWidgetToHide(mWidgetToHide);
			}
		});
	}

	/**
	 * Initiates load cachedDash from DB and background refresh
	 */
	private void showDash() {
		// restartLoader, rather than initLoader, forces a fresh query each time the task succeeds.
		getSupportLoaderManager().restartLoader(0x86, null, this);
		// The tile view becomes visible before onLoadFinished fills it, so it is empty for a
		// moment.
		setView(VIEW_DASH);
		// Runs the background refresh task, whose status this activity does not listen to.
		TaskManager.requestTaskExecution2(this, mDashTaskBGRefreshUri);
		// The start-up task's RatingTimerUnit may have asked for a store rating.
		RatingTimerUnit.maybeAskForFeedback(this);
	}

	@ Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Uri uri = ContentProvider.createUri(DashBoard.class);
		return new CursorLoader(this, uri, null, null, // projection, selection,
				// selection arguments, sort
				null, null) {
			@ Override
			public Cursor loadInBackground() {
				Cursor res = super.loadInBackground();
				// Only the first row is read; an empty cursor leaves mDashBoard as it was, which
				// is null on the first load.
				if (res.moveToNext()) {
					DashBoard dash = new DashBoard();
					dash.loadFromCursor(res, false);
					// Written on the loader's worker thread and read later in the Runnable posted
					// by onLoadFinished.
					mDashBoard = dash;
				}

				return res;
			}
		};
	}

	@ Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// the dashboard was already read from the cursor in loadInBackground
		mHandler.post(new Runnable() {
			@ Override
			public void run() {
				if (AppConfig.DEBUG)
					Log.d("Persona", "Dash onLoadFinished.");
				try {
					// A missing row or an exception while building the grid both fall back to the
					// retry view.
					if (mDashBoard == null)
						fail("Dashboard data null", null, true);
					else
						view_tile.swapMatrix(mDashBoard.getTileGrid(getOrientation()));
				} catch (Exception ex) {
					fail("Unable to load personalized ui", ex, true);
				}
			}
		});
	}

	@ Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (AppConfig.DEBUG)
			Log.d("Persona", "onLoaderReset.");
		view_tile.swapMatrix(null);
	}

	/**
	 * Gets the fragment for the given tile id and type
	 * returns null if type is wrong or unknown so to skip that cell
	 */
	@ Override
	public BaseTile getFragment(int rowIndex, int colIndex, String tileType) {
		// Called by TileLayout.fillGrid for each matrix cell, so mDashBoard is always set by the
		// time it runs.
		DashBoard.TileInfo tileInfo = mDashBoard.getTile(tileType);
		BaseTile frg;
		if (tileInfo != null) {
			// TileTypes returns null for an unknown widget type, and that cell is skipped.
			frg = TileTypes.getTile(tileInfo);
		} else {
			frg = null;
		}
		if (AppConfig.DEBUG)
			Log.d("Persona", String.format("Adding tile type %s(%s) %s", tileType, tileInfo != null ? tileInfo.type : "", frg == null ? "Failed"
			      : frg.getClass().getCanonicalName()));

		return frg;
	}

	@ Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			// The disconnect item stays visible even while the others follow mShowMenu.
			if (menu != null && menu.getItem(i) != null && menu.getItem(i).getItemId() != R.id._menuDisconnect)
				menu.getItem(i).setVisible(mShowMenu);
		}
		return true;
	}

	@ Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getSupportMenuInflater().inflate(R.menu.home_header_menu, menu);
		return true;
	}

	@ Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		boolean handled = true;
		if (item.getItemId() == R.id._menuSupport) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("app_internal://com.pelvatix.thebe/support"));
			startActivity(intent);
		} else if (item.getItemId() == R.id._menuSettings) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("app_internal://com.pelvatix.thebe/settings"));
			startActivity(intent);
		} else if (item.getItemId() == R.id._menuSignOut) {
			AppUtil.signOut(this);
		} else if (item.getItemId() == R.id._menuDisconnect) {
			// The dialog only reports the result: it says the set-top box was disconnected when
			// one was connected, otherwise that none is connected.
			SetpManager manager = SetpManager.getSetpManager();
			String msg = "There is no connected SetTopBox. Pls tune TV.";
			if (manager != null && manager.isConnectedWithOneSTB()) {
				manager.disconnectStbDevice();
				msg = "The SetTopBox has been disconnected. Pls test again.";
			}
			Dialog alert = new AlertDialog.Builder(this).setTitle("Alert").setMessage(msg)
			      .setPositiveButton("OK", new DialogInterface.OnClickListener() {

				      @ Override
				      public void onClick(DialogInterface dialog, int whichButton) {
					      // do nothing
				      }
			      }).create();
			alert.show();
		} else {
			// Unknown items return false so that other handlers can process them.
			handled = false;
		}
		return handled;
	}

}
