package com.pelvatix.fios.lifeonfios.jibe;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.pelvatix.activeandroid.ActiveAndroid;
import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.fios.lifeonfios.CardsConstants;
import com.pelvatix.fios.lifeonfios.model.Card;
import com.pelvatix.fios.lifeonfios.model.CardData;
import com.pelvatix.jibe.units.BaseTaskUnit;
import com.pelvatix.mammoth.HeaderLogInterceptor;
import com.pelvatix.notifications.messaging.NotificationHelper;
import com.pelvatix.persona.model.DashBoard;
import com.pelvatix.thebe.config.AppConfig;
import com.pelvatix.thebe.util.AppUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public class FetchCardsUnit extends BaseTaskUnit {
    /**
     * Static, so the value set by one instance's fetch governs shouldDoWork for every instance.
     */
    private static long refreshInterval = CardsConstants.MYCARDS_DATA_REFRESH_INTERVAL;
    private Context mContext;
    private String TAG = FetchCardsUnit.class.getSimpleName();

    @Override
    public void doWork(Context context, Uri uri, Bundle extra) throws Exception {
        try {
            mContext = context.getApplicationContext();

            if (AppConfig.LOF_CARDS_URL != null && AppConfig.LOF_CARDS_URL.startsWith("asset://")) {
                // Load from the json file
                String fileName = AppConfig.LOF_CARDS_URL.substring(8);
                Log.w("DEBUG","Loading my card json from "+fileName);
                // The asset path skips setRefreshInterval, so the interval keeps its previous
                // value.
                save(loadLocalData(context,fileName));
                // Register for push notifications
                NotificationHelper.registerDevice(context);
            } else {
                // Finds the dashboard tile whose widgetId is 31 and uses its dataUrl as the
                // download source.
                DashBoard.TileInfo tileInfo = new Select().from(DashBoard.TileInfo.class).where("widgetId = '" + CardsConstants.LOF_WIDGET_ID + "'")
                        .executeSingle();
                fetchData(tileInfo.dataUrl);
                // Register for push notifications
                NotificationHelper.registerDevice(context);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Rethrown after logging so the caller still sees the run as failed.
            throw ex;
        }
    }

    private void fetchData(String url) throws Exception {
        try {
            save(getJson(url));
            // Runs only after a successful save, so the interval comes from the cards just stored.
            setRefreshInterval();
        } catch (Exception ex) {
            throw ex;
        }
    }

    private void setRefreshInterval() {
        // Takes the unexpired card with the lowest cardIndex; its refreshInterval is in minutes,
        // so 15 becomes 15 × 60 × 1000 = 900,000 ms, while 0 or no card restores the 30-minute
        // default.
        Card card = new Select().from(Card.class).where("expiry>?", new Date().getTime()).orderBy("cardIndex asc").executeSingle();
        if (card != null && card.refreshInterval != 0)
            refreshInterval = card.refreshInterval * 60 * 1000;
        else
            refreshInterval = CardsConstants.MYCARDS_DATA_REFRESH_INTERVAL;
    }

    /**
     * Posts to the URL with a UserId header and returns a UTF-8 reader over the body; redirects
     * are turned off, so a 3xx reply counts as non-200 and raises IOException.
     */
    protected InputStreamReader getJson(String url) throws Exception {
        if (AppConfig.DEBUG) {
            Log.d(TAG, "Downloading url:" + url);
        }
        DefaultHttpClient httpclient = getSsoProtectedHttpClient(mContext);
        HttpPost httpPost = new HttpPost(url);
        HttpParams params = new BasicHttpParams();
        params.setParameter("http.protocol.handle-redirects", false);
        httpPost.setParams(params);
        if (AppConfig.DEBUG) {
            // Log the request headers
            httpclient.addRequestInterceptor(new HeaderLogInterceptor());
        }
        httpPost.setHeader("UserId", getUserId(mContext));
        HttpResponse response = httpclient.execute(httpPost);

        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            InputStreamReader reader = null;
            if (AppConfig.DEBUG) {
                // The body stream can be read once, so in debug it is buffered to a string for
                // logging and then rewrapped as a new stream.
                String responseData = AppUtil.streamToString(response.getEntity().getContent());
                Log.d(TAG, "Response Data: " + responseData);
                reader = new InputStreamReader(AppUtil.stringToStream(responseData), "UTF-8");
            } else {
                reader = new InputStreamReader(response.getEntity().getContent(), "UTF-8");
            }
            return reader;
        } else {
            httpclient.getConnectionManager().shutdown();
            throw new IOException("Invalid response code" + response.getStatusLine().getStatusCode() + " for url :" + url);
        }
    }
    /**
     * The caller closes the reader; CardData.parse does so after reading.
     */
    private InputStreamReader loadLocalData(Context mContext, String assetFileName) throws IOException {
        InputStream is = mContext.getAssets().open(assetFileName);
        return new InputStreamReader(is, "UTF-8");
    }

    /**
     * Validation runs before the truncate, so a bad or failed response leaves the old cards in
     * place; only a valid parse replaces the table.
     */
    private void save(InputStreamReader is) throws IOException, CardsException {
        CardData cData = CardData.parse(is);
        validate(cData);
        // Truncate table before insert
        ActiveAndroid.deepTruncate(CardData.class);
        cData.deepSave();
    }

    private void validate(CardData cData) throws CardsException {
        // A null parse result maps to -1, so only an explicit statusCode of 0 passes.
        int statusCode = cData != null ? cData.statusCode : -1;
        if (statusCode != 0) {
            throw new CardsException("Unable to retrieve card information. Please try again later.");
        }
    }

    @Override
    public boolean shouldDoWork(Context context, Uri uri, Bundle extra, Long millisSinceLastRun) throws Exception {

        String value = uri.getQueryParameter("reload");
        return "true".equals(value) ? true : dataFetchRequired(millisSinceLastRun);
    }

    private boolean dataFetchRequired(Long millisSinceLastRun) {
        // Strictly greater: with the 30-minute default, exactly 1,800,000 ms since the last run
        // returns false, 1,800,001 returns true.
        return refreshInterval < millisSinceLastRun;
    }

}
