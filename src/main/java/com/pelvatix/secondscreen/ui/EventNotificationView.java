/*
 * A banner view that listens to EventManager socket events for one event id and shows poll, trivia
 * and media notifications. Socket events overwrite the shared atId, historyId and eventType fields
 * and at once hand them to the host through NotificationInterface.onClick. updateState drives the
 * banner text and countdown timers separately. canDisplay decides visibility and hides the banner
 * whenever the host's current screen already shows the same item. init must be called before
 * activate, updateState or a tap, because each relies on what init stores.
 */
package com.pelvatix.secondscreen.ui;

import android.content.Context;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.http.socketio.Acknowledge;
import com.pelvatix.oxygen.R;
import com.pelvatix.secondscreen.SecondScreenMetrics;
import com.pelvatix.secondscreen.service.model.EventManager;

public class EventNotificationView extends RelativeLayout implements View.OnClickListener{

    private TextView tViewTitle;
    private TextView tViewDesc;
    private TextView actionText;
    private TextView timeText;
    private View dView;
    private String atId;
    private String historyId;
    private String eventType;
    private static final String POLL_TYPE_TRIVIA1 = "trivia1";
    private static final String POLL_TYPE_TRIVIA2 = "trivia2";
    private static final String POLL_TYPE_STANDARD = "standard";
    private static final long NOTIFICATION_TIME_SPAN = 5000;
    /**
     * Every updateState state cancels the previous timer before replacing it or redrawing, so at
     * most one countdown updates the banner at a time.
     */
    private CountDownTimer cTimer;
    /**
     * State codes accepted by updateState. AVAILABLE chains into START and START into END through
     * timer callbacks; END, RESULT and the two media states do not chain further.
     */
    private static final int NOTIFICATION_EVENT_POLL_AVAILABLE = 1;
    private static final int NOTIFICATION_EVENT_POLL_START = 2;
    private static final int NOTIFICATION_EVENT_POLL_END = 3;
    private static final int NOTIFICATION_EVENT_POLL_RESULT = 4;
    private static final int NOTIFICATION_EVENT_NEW_MEDIA = 5;
    private static final int NOTIFICATION_EVENT_NEW_MEDIA_END = 6;
    private NotificationInterface nInterface;
    private NotificationEventListener nEventListener;
    private String eventId;

    public EventNotificationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // updateStatus writes to all four text views and the divider, so the inflated layout must
        // supply every one of these ids.
        tViewTitle = ((TextView)findViewById(R.id.event_notification_text1));
        tViewDesc = ((TextView)findViewById(R.id.event_notification_text2));
        actionText = ((TextView)findViewById(R.id.event_notification_text3));
        timeText = ((TextView)findViewById(R.id.event_notification_text4));
        dView = findViewById(R.id.event_notification_divider);
        // A tap anywhere on the banner goes to onClick below.
        setOnClickListener(this);
    }

    /**
     * Host callbacks. onClick opens an item, and getCurrentViewData describes what the host is
     * showing. canDisplay reads that array at indexes 2 (item id) and 3 (history id), so a
     * non-null array needs at least four entries.
     */
    public interface NotificationInterface {
        void onClick(String eventType, String atId, String historyId);
        String[] getCurrentViewData();
    }

    /**
     * Only onEvent does work; the connection, error and points callbacks are ignored.
     */
    private class NotificationEventListener implements EventManager.EventListener {

        @Override
        public void onConnecting() {

        }

        @Override
        public void onConnected() {

        }

        @Override
        public void onDisconnect() {

        }

        @Override
        public void onConnectError(Exception e) {
        }

        @Override
        public void onSocketError(Exception e) {
        }

        @Override
        public void onEvent(String name, JsonObject argument, Acknowledge acknowledge) {
            // For a poll, the id and historyId become the current item and the host is told to
            // open it at once. The receipt is then tracked by item id.
            if ("sh_poll".equalsIgnoreCase(name)) {
                JsonElement ttsElem = argument.get("tts");
                JsonElement ttrElem = argument.get("ttr");
                if(ttsElem != null) {
                    ttsElem.getAsLong();
                }
                if(ttrElem != null) {
                    ttrElem.getAsLong();
                }
                Log.d("NOTIFICATION DEBUG",argument.toString());
                JsonElement atIdElem = argument.get("id");
                JsonElement historyIdElem = argument.get("historyId");
                eventType = name;
                // Absent fields become empty strings, which canDisplay treats as never matching
                // the host's screen.
                atId = atIdElem != null ? atIdElem.getAsString() : "";
                historyId = historyIdElem != null ? historyIdElem.getAsString() : "";
                navigateTo(eventType, atId, historyId);
                SecondScreenMetrics.trackEvent("SocialTV_Poll_Received", atId);
            }else if("poll_final_response".equalsIgnoreCase(name)) {
                Log.d("NOTIFICATION DEBUG",argument.toString());
                JsonElement atIdElem = argument.get("id");
                JsonElement historyIdElem = argument.get("historyId");
                eventType = name;
                atId = atIdElem != null ? atIdElem.getAsString() : "";
                historyId = historyIdElem != null ? historyIdElem.getAsString() : "";
                navigateTo(eventType, atId, historyId);
            }else if("sh_img".equalsIgnoreCase(name) || "sh_media".equalsIgnoreCase(name)
                    || "sh_text_command".equalsIgnoreCase(name)) {
                Log.d("NOTIFICATION DEBUG",argument.toString());
                JsonElement atIdElem = argument.get("id");
                JsonElement historyIdElem = argument.get("historyId");
                argument.get("end");
                eventType = name;
                atId = atIdElem != null ? atIdElem.getAsString() : "";
                historyId = historyIdElem != null ? historyIdElem.getAsString() : "";
                navigateTo(eventType, atId, historyId);
                SecondScreenMetrics.trackEvent("SocialTV_Media_Received", historyId);
            }else {
                Log.d("NOTIFICATION DEBUG", argument.toString());
            }
        }

        @Override
        public void onPointsUpdated() {
        }
    }

    public void init(String eventId, NotificationInterface nInterface) {
        this.nInterface = nInterface;
        nEventListener = new NotificationEventListener();
        this.eventId = eventId;
    }

    public void activate() {
        EventManager.registerListener(eventId, nEventListener);
    }

    public void deactivate() {
        EventManager.unRegisterListener(nEventListener);
    }

    /**
     * Socket events open the item directly through the host and skip the banner's visibility
     * logic.
     */
    private void navigateTo(String eventType, String atId, String historyId) {
        nInterface.onClick(eventType, atId, historyId);
    }

    /**
     * Moves the banner into one of the state codes. args[0] is the delay until a poll starts and
     * args[1] is how long it stays open, both in milliseconds. The same args array is passed
     * through the chained calls, so the START step reads args[1] from the array given to
     * AVAILABLE.
     */
    public void updateState(int notificationState, final String eventType, final String eventSubType, final long[] args ) {
        switch (notificationState) {
            case  NOTIFICATION_EVENT_POLL_AVAILABLE:
                if(cTimer != null)  cTimer.cancel();
                show();
                if(POLL_TYPE_TRIVIA1.equalsIgnoreCase(eventSubType) || POLL_TYPE_TRIVIA2.equalsIgnoreCase(eventSubType)) {
                    updateStatus("NEW TRIVIA AVAILABLE", "Tap to view", "Starts in", "00:00:00");
                }else{
                    updateStatus("NEW POLL AVAILABLE", "Tap to view" , "Starts in", "00:00:00");
                }
                // Ticks every 100 ms. When the delay runs out, onFinish re-enters updateState with
                // POLL_START, which starts the second countdown.
                cTimer = new CountDownTimer(args[0], 100) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Shows minutes:seconds:hundredths. For 125430 ms left, 125430/60000 = 2,
                        // 5430/1000 = 5 and 430/10 = 43, giving 02:05:43.
                        timeText.setText(String.format("%02d:%02d:%02d", (int) (millisUntilFinished / 60000),
                                (int) (millisUntilFinished % 60000 / 1000),
                                (int) (millisUntilFinished % 60000 % 1000) / 10));
                    }

                    @Override
                    public void onFinish() {
                        updateState(NOTIFICATION_EVENT_POLL_START, eventType, eventSubType, args);
                    }
                };
                cTimer.start();
                break;
            case NOTIFICATION_EVENT_POLL_START:
                //Time to end
                if(cTimer != null) cTimer.cancel();
                show();
                if(POLL_TYPE_TRIVIA1.equalsIgnoreCase(eventSubType) || POLL_TYPE_TRIVIA2.equalsIgnoreCase(eventSubType)) {
                    updateStatus("NEW TRIVIA AVAILABLE", "Vote Now ", "Poll ends", "00:00:00");
                }else{
                    updateStatus("NEW POLL AVAILABLE", "Vote Now ", "Poll ends", "00:00:00");
                }
                // Counts down the voting window, then moves to POLL_END, where counting stops.
                cTimer = new CountDownTimer(args[1], 100) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        timeText.setText(String.format("%02d:%02d:%02d", (int) (millisUntilFinished / 60000),
                                (int) (millisUntilFinished % 60000 / 1000),
                                (int) (millisUntilFinished % 60000 % 1000) / 10));
                    }

                    @Override
                    public void onFinish() {
                        updateState(NOTIFICATION_EVENT_POLL_END, eventType, eventSubType, args);
                    }
                };
                cTimer.start();
                break;
            case NOTIFICATION_EVENT_POLL_END:
                if(cTimer != null) cTimer.cancel();
                show();
                // Closed states pass empty action and time texts, which also makes updateStatus
                // hide the divider.
                if(POLL_TYPE_TRIVIA1.equalsIgnoreCase(eventSubType) || POLL_TYPE_TRIVIA2.equalsIgnoreCase(eventSubType)) {
                    updateStatus("TRIVIA CLOSED", "Tap to view", "", "");
                }else{
                    updateStatus("POLL CLOSED", "Tap to view", "", "");
                }
                break;
            // A result shows the same closed text as POLL_END.
            case NOTIFICATION_EVENT_POLL_RESULT:
                if(cTimer != null) cTimer.cancel();
                show();
                if(POLL_TYPE_TRIVIA1.equalsIgnoreCase(eventSubType) || POLL_TYPE_TRIVIA2.equalsIgnoreCase(eventSubType)) {
                    updateStatus("TRIVIA CLOSED", "Tap to view", "", "");
                }else{
                    updateStatus("POLL CLOSED", "Tap to view", "", "");
                }
                break;

            case NOTIFICATION_EVENT_NEW_MEDIA:
                if(cTimer != null)  cTimer.cancel();
                // A single 500 ms one-shot timer delays setting the text and showing the banner. A
                // newer updateState within that half second cancels it, so this text never
                // appears.
                cTimer = new CountDownTimer(500, 500) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        updateStatus("Did you know?", "Tap to View", "", "");
                        show();
                    }
                };
                cTimer.start();
                break;

            case NOTIFICATION_EVENT_NEW_MEDIA_END:
                if(cTimer != null)  cTimer.cancel();
                cTimer = new CountDownTimer(500, 500) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        updateStatus("This event has ended.", "Tap to View", "", "");
                        show();
                    }
                };
                cTimer.start();
                break;

            default:
                break;
        }

    }

    /**
     * The divider between description and timer is hidden only when both the action label and the
     * time text are empty.
     */
    private void updateStatus(String title, String desc, String aText, String tText) {
        tViewTitle.setText(title);
        tViewDesc.setText(desc);
        actionText.setText(aText);
        timeText.setText(tText);
        if(TextUtils.isEmpty(aText) && TextUtils.isEmpty(tText)) {
            dView.setVisibility(View.GONE);
        }else {
            dView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only ever hides the banner. If the host now shows this banner's item, a visible banner is
     * removed; a hidden banner is never made visible here.
     */
    public void checkAndShow() {
        if((getVisibility() == View.VISIBLE) && (!canDisplay())) {
            setVisibility(false);
        }
    }

    private void show() {
        if(canDisplay()) {
            setVisibility(true);
        }else{
            setVisibility(false);
        }
    }

    /**
     * Returns false when the host's screen already shows this item. atId is matched against entry
     * 2 first; historyId is checked against entry 3 only when atId is empty or differs. A null
     * array lets anything display.
     */
    private boolean canDisplay() {
        boolean canDisplay = true;
        String[] iData = nInterface.getCurrentViewData();
        if(iData != null) {
            if (!TextUtils.isEmpty(atId) && atId.equals(iData[2])) {
                canDisplay = false;
            } else if (!TextUtils.isEmpty(historyId) && historyId.equals(iData[3])) {
                canDisplay = false;
            }
        }
        return canDisplay;
    }

    /**
     * Boolean overload; false maps to GONE, so the hidden banner takes no layout space.
     */
    private void setVisibility(boolean visible) {
        setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Hides the banner before handing the current item to the host. The click is then tracked
        // by item id, or by historyId when there is no item id.
        setVisibility(false);
        nInterface.onClick(eventType, atId, historyId);
        SecondScreenMetrics.trackEvent("SocialTV_Item_Notication_Clicked", TextUtils.isEmpty(atId) ? historyId : atId);
    }

}
