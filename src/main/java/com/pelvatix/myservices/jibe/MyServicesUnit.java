package com.pelvatix.myservices.jibe;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.pelvatix.activeandroid.ActiveAndroid;
import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.android.analytics.Track;
import com.pelvatix.jibe.units.BaseTaskUnit;
import com.pelvatix.mammoth.HeaderLogInterceptor;
import com.pelvatix.myservices.MyServicesConstants;
import com.pelvatix.myservices.model.MyServices;
import com.pelvatix.persona.model.NavGroup;
import com.pelvatix.thebe.config.AppConfig;
import com.pelvatix.thebe.util.AppUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

/**
 * MyServices Class used to initiate transfer of data through HTTP and process
 * it.
 */
public class MyServicesUnit extends BaseTaskUnit {
    private String TAG = MyServicesUnit.class.getSimpleName();
    private static final String LABEL_MYSERVICES_UNIT = "MyServicesUnit";
    /**
     * Application context captured in doWork; getJson reads it, so getJson works only after doWork
     * has set it.
     */
    private Context mContext;

    @Override
    public void doWork(Context context, Uri uri, Bundle state)
            throws Exception {
        // The application context is kept rather than the caller's, so the field does not hold on
        // to an Activity.
        mContext = context.getApplicationContext();
        if (AppConfig.DEBUG && AppConfig.MYSERVICES_URL != null
                && AppConfig.MYSERVICES_URL.startsWith("asset://")) {
            // App in debug and local data enabled!
            String fileName = AppConfig.MYSERVICES_URL.substring(8);
            Log.w("DEBUG", "Loading my services json from " + fileName);
            save(loadLocalData(context, fileName));

        } else {
            // The feed URL is stored on the navigation item whose widgetType equals MyServices;
            // executeSingle returns one match or null.
            NavGroup.NavItem nItem = new Select().from(NavGroup.NavItem.class)
                    .where("widgetType = '"
                            + MyServicesConstants.MYSERVICES_WIDGET_TYPE + "'")
                    .executeSingle();
            if (nItem == null) {
                // A missing item is only logged: doWork returns normally, nothing is fetched, and
                // the stored data stays as it was.
                Log.e(TAG, "Widget/NavItem not found for widgetType :"
                        + MyServicesConstants.MYSERVICES_WIDGET_TYPE);
            }
            else {
                fetchData(nItem.httpUrl);
            }
        }
    }

    /**
     * Fetch services data using http url
     * @param url http url
     * @throws Exception exception occurred during retrieval of response
     */
    private void fetchData(String url) throws Exception {
        try {

            Track.event("MyServices", LABEL_MYSERVICES_UNIT,
                    "MyServices_Fetch_Data", url);

            save(getJson(url));

        } catch (Exception ex) {
            // Any failure, including a non-200 status or a failed validation in save, is recorded
            // with its toString and then rethrown unchanged, so the caller of doWork still sees
            // it.
            Track.event("VZError", LABEL_MYSERVICES_UNIT,
                    "MyServices_Error", ex.toString());

            throw ex;
        }
    }

    /**
     * Fetch the service response in InputStreamReader
     * @param url http url
     * @return InputStreamReader reader
     * @throws Exception
     */
    protected InputStreamReader getJson(String url) throws Exception {
        InputStreamReader reader;
        if (AppConfig.DEBUG) {
            Log.d(TAG, "Downloading url:" + url);
        }

        DefaultHttpClient httpclient = getSsoProtectedHttpClient(mContext);

        HttpGet httpget = new HttpGet(url);
        HttpParams params = new BasicHttpParams();
        // Redirects are not followed, so a 3xx answer has a status other than 200 and ends in the
        // IOException below.
        params.setParameter(ClientPNames.HANDLE_REDIRECTS, false);
        httpget.setParams(params);

        if (AppConfig.DEBUG) {
            httpclient.addRequestInterceptor(new HeaderLogInterceptor());
        }
        httpget.setHeader("UserId", getUserId(mContext));

        HttpResponse response = httpclient.execute(httpget);
        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

            if (AppConfig.DEBUG) {
                // An entity's content stream can be read only once, so in debug builds the body is
                // read into a string for the log and then wrapped in a new stream for parsing.
                String responseData = AppUtil.streamToString(response
                        .getEntity().getContent());
                Log.d(TAG, "Response Data: " + responseData);
                reader = new InputStreamReader(
                        AppUtil.stringToStream(responseData), "UTF-8");
            } else {
                reader = new InputStreamReader(response.getEntity()
                        .getContent(), "UTF-8");
            }
            // The reader is returned open; MyServices.parse closes it after reading.
            return reader;
        }
        // The code is appended with no space, so a 404 gives "Invalid response code404 for url :"
        // followed by the URL.
        throw new IOException("Invalid response code"
                + response.getStatusLine().getStatusCode() + " for url :" + url);
    }

    /**
     * Fetch local data from asset folder
     * @param mContext context of the application
     * @param assetFileName name of the local json file
     * @return InputStreamReader reader
     * @throws IOException
     */
    private InputStreamReader loadLocalData(Context mContext,
            String assetFileName) throws IOException {
        // The asset stream stays open here and is closed when save passes the reader to
        // MyServices.parse.
        InputStream is = mContext.getAssets().open(assetFileName);
        return new InputStreamReader(is, "UTF-8");
    }

    /**
     * Save the data from response in persistence storage
     * @param is
     * @throws IOException
     * @throws MyServicesException
     */
    private void save(InputStreamReader is) throws IOException,
            MyServicesException {
        // The order is parse, check, then replace: validate runs before the truncate, so a
        // rejected response throws and leaves the previously stored rows untouched.
        MyServices mySvcs = MyServices.parse(is);
        // validate services data response
        validate(mySvcs);
        // persist services data in the database
        ActiveAndroid.deepTruncate(MyServices.class);
        // Truncating first keeps a single stored MyServices row, which both fragments read with
        // executeSingle.
        mySvcs.deepSave();

        // This event is recorded only after the save has completed.
        Track.event("MyServices", LABEL_MYSERVICES_UNIT,
                "MyServices_Received_Data", "Response Status Code/Msg ["
                        + mySvcs.statusCode + "][" + mySvcs.message + "]");

    }

    /**
     * Validation of MyServices Model object
     * @param mySvcs MyServices model class
     * @throws MyServicesException
     */
    private void validate(MyServices mySvcs) throws MyServicesException {
        // -1 is used when parsing gave null, so a null object fails the same zero check as a
        // non-zero code; statusCode 3 and a null result both throw, and only 0 passes.
        int statusCode = -1;
        if (mySvcs != null) {
            statusCode = mySvcs.statusCode;
        }
        if (statusCode != 0) {
            throw new MyServicesException(
                    "Unable to retrieve services information. Please try again later.");
        }
    }

    /**
     * Run only when the refresh interval has passed since the last run
     */
    @Override
    public boolean shouldDoWork(Context context, Uri uri, Bundle state,
            Long millisSinceLastRun) throws Exception {
        // The comparison is strict: with the one-day interval of 86,400,000 ms, 90,000,000 ms
        // since the last run returns true, while exactly 86,400,000 returns false.
        return MyServicesConstants.MYSERVICES_DATA_REFRESH_INTERVAL < millisSinceLastRun;
    }
}
