/*
 * Sends one user feedback entry to a server as an XML POST. doWork stores the context and task URI
 * in fields, then sendToServer builds the request with createRequest and executes it, so the
 * fields must be set before the request is built. All feedback values travel as query parameters
 * of the task URI made by createTaskUri, and getQueryParam reads them back by the same keys. Any
 * failure while building or sending is logged and swallowed, so doWork does not throw because of
 * the network, and the response is ignored.
 */
package com.pelvatix.rating.jibe;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.pelvatix.android.analytics.Track;
import com.pelvatix.jibe.units.BaseTaskUnit;
import com.pelvatix.thebe.config.AppConfig;
import com.pelvatix.thebe.util.AppTaskContract;
import com.pelvatix.thebe.util.AppUtil;
import com.pelvatix.util.DeviceIdentity;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class RatingUnit extends BaseTaskUnit {
    private Uri mUri;
    private Context mContext;

    @Override
    public void doWork(final Context context, Uri uri, Bundle args) throws Exception {
        mContext = context;
        mUri = uri;
        sendToServer();
    }

    private void sendToServer() {
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            HttpPost postRequest = createRequest();
            client.execute(postRequest);
        } catch (Exception e) {
            // Even if the send to server fails, give rating UI the thumbs up
            Track.error("Failed to send rating_feedback to server", e);
        } finally {
            client.getConnectionManager().shutdown();
        }
    }

    private HttpPost createRequest() throws UnsupportedEncodingException {
        // The body is XML text in UTF-8; the content type header only names text/xml.
        HttpPost postRequest = new HttpPost(AppConfig.FEEDBACK_URL);
        postRequest.addHeader("Content-Type", "text/xml");

        StringBuilder sb = new StringBuilder(800);
        // AppID is always 14 and SSOVersion always empty; user-typed fields go through escapeXml,
        // except Feedback, which is wrapped in CDATA.
        sb.append("<FeedbackRequest>")
            .append("<AppID>").append(14).append("</AppID>")
            .append("<SSOVersion>").append("").append("</SSOVersion>")
            .append("<UserID>").append(getUserId(mContext)).append("</UserID>")
            .append("<EmailID>").append(escapeXml(getQueryParam("EmailID", ""))).append("</EmailID>")
            .append("<AppVersion>").append(AppUtil.getAppVersion()).append("</AppVersion>")
            .append("<OSType>").append(DeviceIdentity.getOSType()).append("</OSType>")
            .append("<OSVersion>").append(DeviceIdentity.getOSVersion()).append("</OSVersion>")
            .append("<DeviceName>").append(DeviceIdentity.getManufactureName())
                .append("</DeviceName>")
            .append("<DeviceModel>").append(DeviceIdentity.getModel()).append("</DeviceModel>")
            .append("<DeviceID>").append(DeviceIdentity.getId(mContext)).append("</DeviceID>")
            .append("<IPAddress>").append(DeviceIdentity.getIPAddress()).append("</IPAddress>")

            .append("<FeedbackType>").append(escapeXml(getQueryParam("FeedbackType", "")))
                .append("</FeedbackType>")
            // A "]]>" inside the text would end the CDATA section early, so it is split across two sections
            .append("<Feedback><![CDATA[").append(getQueryParam("Feedback", "").replace("]]>", "]]]]><![CDATA[>"))
                .append("]]></Feedback>")
            .append("<Stars>").append(escapeXml(getQueryParam("Stars", "0"))).append("</Stars>")
            .append("<Effort>").append(escapeXml(getQueryParam("Effort", ""))).append("</Effort>")
            .append("<Recommendation>").append(escapeXml(getQueryParam("Recommendation", "")))
                .append("</Recommendation>")
            .append("</FeedbackRequest>");

        postRequest.setEntity(new StringEntity(sb.toString(), "UTF-8"));
        return postRequest;
    }

    /**
     * The ampersand must be replaced first; otherwise the ampersands of the entities added later
     * would be escaped again. Example: a<b&c becomes a&lt;b&amp;c.
     */
    private static String escapeXml(String value) {
        return value.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    /**
     * The literal text null, in any letter case, is treated the same as a missing parameter and
     * gives the default value.
     */
    private String getQueryParam(String key, String defVal) {
        String val = mUri.getQueryParameter(key);
        if (val == null || val.equalsIgnoreCase("null")) {
            val = defVal;
        }
        return val;
    }

    /**
     * The keys appended here must match the keys read in createRequest; a renamed key would
     * silently send the default value.
     */
    public static Uri createTaskUri(String email, String feedbackType, String feedback,
        String stars, String effort, String recommend){
        return AppTaskContract.TASK_SEND_RATING
                .buildUpon()
                .appendQueryParameter("EmailID", email)
                .appendQueryParameter("FeedbackType", feedbackType)
                .appendQueryParameter("Feedback", feedback)
                .appendQueryParameter("Stars", stars)
                .appendQueryParameter("Effort", effort)
                .appendQueryParameter("Recommendation", recommend)
                .build();
    }
}
