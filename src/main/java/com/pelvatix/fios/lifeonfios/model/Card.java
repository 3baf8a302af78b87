/*
 * Stored card model with its content and action lists and time-label helpers. The child lists are
 * not filled on load; inflate must be called before getContent reads them.
 */
package com.pelvatix.fios.lifeonfios.model;

import com.pelvatix.activeandroid.Model;
import com.pelvatix.activeandroid.query.Select;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class Card extends Model {
    /**
     * Durations in milliseconds: 60,000 per minute, 3,600,000 per hour, 43,200,000 per half day,
     * 86,400,000 per day.
     */
    protected static long TIME_MIN = 60 * 1000;
    protected static long TIME_HOUR = 60 * TIME_MIN;
    protected static long TIME_HALF_DAY = 12 * TIME_HOUR;
    protected static long TIME_DAY = 2 * TIME_HALF_DAY;
    protected static long TIME_TWO_DAY = 2 * TIME_DAY;
    protected static long TIME_WEEK = 7 * TIME_DAY;

    public String widgetId;
    /**
     * Set in parse order by CardData.CardInstanceCreator; FetchCardsUnit sorts by it.
     */
    public int cardIndex;
	public String cardId;
    public Date expiry;
    /**
     * In minutes; FetchCardsUnit multiplies by 60,000 to get milliseconds.
     */
    public int refreshInterval;
    public Date createDateTime;
    public String templateId;
    public List<CardContent> content;
    public List<CardAction> actions;

    public static String getTimeStr(long longTime) {
        // Formats as abbreviated month, two-digit day and year in the default locale and time
        // zone.
        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd yyyy");
        return formatter.format(new Date(longTime));
    }

    public String getFormattedDate() {

        return "";
    }

    public void inflate() {

        // Children are linked by their _pid column holding this card's row id.
        this.content = new Select().from(CardContent.class).where("_pid=?", this.getId()).execute();
        this.actions = new Select().from(CardAction.class).where("_pid=?", this.getId()).execute();
    }

    public CardContent getContent(String key) {
        // Returns the first match by key, or null if none matches.
        for (CardContent content : this.content) {
            if (key.equals(content.key)) {
                return content;
            }
        }
        return null;
    }

    /**
     * Chooses the label by elapsed time since longTime, not by calendar day: 150,000 ms gives "2
     * mins ago", 5,400,000 gives "1 hrs ago", 12 to 24 hours gives "Today" plus the clock time, 24
     * to 48 gives "Yesterday", older gives day, month and time. A future time has negative elapsed
     * time and yields "0 mins ago".
     */
    public static String getDateTime(long longTime) {
        long currTime = System.currentTimeMillis();
        String retVal = null;
        long elapsedTime = currTime - longTime;

        if (elapsedTime < TIME_MIN) {
            retVal = "0 mins ago";
        } else if (elapsedTime >= TIME_MIN && elapsedTime < TIME_HOUR) {
            retVal = (elapsedTime / TIME_MIN) + " mins ago";
        } else if (elapsedTime >= TIME_HOUR && elapsedTime < TIME_HALF_DAY) {
            retVal = (elapsedTime / TIME_HOUR) + " hrs ago";
        } else if (elapsedTime >= TIME_HALF_DAY && elapsedTime < TIME_DAY) {
            SimpleDateFormat formatter = new SimpleDateFormat("hh:mm a");
            retVal = "Today " + formatter.format(new Date(longTime));
        } else if (elapsedTime >= TIME_DAY && elapsedTime < TIME_TWO_DAY) {
            SimpleDateFormat formatter = new SimpleDateFormat("hh:mm a");
            retVal = "Yesterday " + formatter.format(new Date(longTime));
        } else {
            SimpleDateFormat formatter = new SimpleDateFormat("dd MMM, hh:mm a");
            retVal = formatter.format(new Date(longTime));
        }
        return retVal;
    }

}
