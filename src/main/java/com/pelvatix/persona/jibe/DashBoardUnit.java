package com.pelvatix.persona.jibe;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.pelvatix.activeandroid.ActiveAndroid;
import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.activeandroid.query.From;
import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.android.analytics.Track;
import com.pelvatix.jibe.units.NetCheckUnit;
import com.pelvatix.oxygen.R;
import com.pelvatix.persona.model.DashBoard;
import com.pelvatix.persona.model.NavGroup;
import com.pelvatix.persona.model.Persona;
import com.pelvatix.thebe.config.AppConfig;
import com.pelvatix.thebe.util.AppUtil;
import com.pelvatix.util.AppStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class DashBoardUnit  extends PersonaBaseUnit {


	/**
	 * Bound to the main looper, so the toast is posted on the UI thread whatever thread doWork
	 * runs on. It reads mContext, which is set before any message is sent.
	 */
	private Handler toastHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message message) {
			Toast.makeText(mContext,mContext.getResources().getString(R.string.networknotavailable),
					Toast.LENGTH_SHORT).show(); 
		}
	};

	@Override
	public void doWork(final Context context, final Uri uri,final Bundle flags)
			throws Exception {
		// The application context is stored rather than the caller's, because the handler can
		// still use it after doWork returns.
		mContext = context.getApplicationContext();
		mUri = uri;
		if (AppConfig.DEBUG
				&& AppConfig.PERSONA_DASH_URL.startsWith("asset://")) {
			String fileName = AppConfig.PERSONA_DASH_URL.substring(8);
			Log.w("Persona", "Loading persona profile json from "+fileName);
			save(loadGenericDash(fileName));
			ContentProvider.notify(NavGroup.class);
		} else if (dataFetchRequired(ignoreExpiry())) {
			if (!AppUtil.isNetworkAvailable(mContext)) {
				if(!dataExists()){
					throw new NetCheckUnit.NetCheckException();
				}else {
					// With cached data present, being offline only shows a toast and keeps the old
					// dashboard.
					toastHandler.sendEmptyMessage(0);
				}
			}else {
				fetchData();
			}
		}
	}
	
	protected boolean dataExists() {
		DashBoard db = new Select("_id").from(DashBoard.class).executeSingle();
		return db != null;
	}
	
	private void fetchData() throws Exception {
		// Any exception ends up here, with non-TileDataException errors wrapped, so both take the
		// same path below.
		TileDataException netLoadEx = null;
		try {
			String url = getUrl(mContext);
			save(getJson(url));
		} catch (TileDataException ex) {
			netLoadEx = ex;
		} catch (Exception ex) {
			netLoadEx = new TileDataException(ex);
		}
		if (netLoadEx != null) {
			if(AppConfig.DEBUG)
				Log.e("Persona",
						"Unable to load persona data from server."
								+ Log.getStackTraceString(netLoadEx));
			Track.error("Unable to load persona data from server.", netLoadEx);
			// Throw only if no data exist.
			if (!dataExists()) {
				Track.event("PERSONA", "ERROR", "PREV_DATA_NOT_EXISTS", netLoadEx.toString());
				throw netLoadEx;
			}else {
				Track.event("PERSONA", "ERROR", "PREV_DATA_EXISTS", netLoadEx.toString());
			}
		}
		// Runs after a swallowed failure too, so observers are notified whenever no exception was
		// thrown.
		ContentProvider.notify(NavGroup.class);
	}

	private void save(InputStreamReader reader) throws TileDataException {
		Persona persona = Persona.parse(reader);
		// Validation runs before anything is written, so a rejected response leaves the stored
		// data unchanged.
		validate(persona);
		addStateDetails(persona);
		Persona.save(persona);
		Track.addHeader("userinfo", persona.userinfo);
	}

	private void validate(Persona persona) throws TileDataException {
		// A null persona is reported with code -1 and an empty status.
		int statusCode = persona != null ? persona.statusCode : -1;
		String status = persona != null ? persona.status : "";
		if (persona == null 
				|| persona.dashboard == null
				|| persona.dashboard.widget == null
				|| persona.dashboard.widget.size() == 0
				|| persona.dashboard.layout == null
				) {
			throw new TileDataException(String.format(
					"Invalid Persona data from server. status: %s, code: %d",
					status, statusCode));
		} else if(statusCode != 0){
			throw new TileDataException(String.format(
					"Persona data fetch failed. Response status: %s, code: %d",
					status, statusCode));
		}
	}

	/**
	 * Stamps the retrieval time in whole minutes, e.g. 1,700,000,000,000 ms gives minute
	 * 28,333,333. It also records the user id and app version that the fetch checks later compare.
	 */
	private void addStateDetails(Persona persona) {
		//mins since epoch
		persona.minRetrievedOn = System.currentTimeMillis() / 60000;
		
		if (persona.dashboard != null) {
			persona.dashboard.minRetrievedOn = persona.minRetrievedOn;
		}
		if (persona.appList != null) {
			persona.appList.title = "Verizon Applications";
			persona.appList.groupIndex = 99;
		}
		// These two values are what loginStatusChanged and versionChanged compare on later runs.
		persona.ssoUserId = getUserId(mContext);
		persona.retrievedForAppVersion = AppUtil.getAppVersionCode();
	}

	private InputStreamReader loadGenericDash(String assetFileName)
			throws IOException {
		InputStream stream = mContext.getAssets().open(assetFileName);
		// Decoded as UTF-8, the same charset used for the network response.
		return new InputStreamReader(stream, "UTF-8");
	}

	/**
	 * Returns true unless the login and app version are unchanged and a DashBoard row is found. A
	 * login change also deep-truncates all Persona data first. With expiry on, a row retrieved at
	 * minute 1000 with refreshInterval 60 counts as fresh through minute 1059 and is refetched at
	 * 1060.
	 */
	protected boolean dataFetchRequired(boolean ignoreExpiry) {
		boolean result = true;
		if (loginStatusChanged(mContext)) {
			ActiveAndroid.deepTruncate(Persona.class);
		} else if (!versionChanged()) {
			From query = new Select("_id").from(DashBoard.class);
			if (!ignoreExpiry) {
				query = query.where("minRetrievedOn + refreshInterval > "
						+ (System.currentTimeMillis() / 60000));
			}
			if (query.executeSingle() != null) {
				result = false;
			}
		}
		return result;
	}

	private boolean versionChanged() {
		// Having no stored persona counts as a version change, so a first run always fetches.
		Persona persona = new Select().from(Persona.class).executeSingle();
		return persona == null 
				|| persona.retrievedForAppVersion != AppUtil.getAppVersionCode();
	}

	private String getUrl(Context ctx)
			throws UnsupportedEncodingException {
		// Manufacturer and model are URL-encoded because they may contain spaces. The model id
		// below has its spaces removed instead.
		String devicemanuf = URLEncoder.encode(Build.MANUFACTURER, "utf-8");
		String devicemodel = URLEncoder.encode(Build.MODEL, "utf-8");
		String screen = String
				.valueOf(com.pelvatix.util.AppUtil.getScreenSize(ctx));
		int storeId = AppStore.getStoreID(ctx);
		// Fills the placeholders of PERSONA_DASH_URL in this order: OS version, app version code,
		// model id, manufacturer, model, screen size, store id.
		return String.format(AppConfig.PERSONA_DASH_URL,
				AppUtil.getOSVersion(),AppUtil.getAppVersionCode(),
				Track.getDeviceModelID().replace(" ", ""),devicemanuf, devicemodel, screen, storeId);
	}

	public static Uri getDashboardServiceUri() {
		return PERSONA_SERVICE_URI.buildUpon().appendPath("DASH").build();
	}

	/**
	 * Appends DASH to the service URI, then adds useTimeOut and ignoreCacheExpiry as the strings
	 * true or false, which the query-parameter helpers read back.
	 */
	public static Uri getDashboardTaskUri(boolean useTimeOut,
			boolean ignoreCacheExpiry) {
		Uri.Builder urib = getDashboardServiceUri().buildUpon();
		urib.appendQueryParameter(QP_USE_TIMEOUT, "" + useTimeOut);
		urib.appendQueryParameter(QP_IGNORE_CACHE_EXPIRY, ""
				+ ignoreCacheExpiry);
		return urib.build();
	}

}
