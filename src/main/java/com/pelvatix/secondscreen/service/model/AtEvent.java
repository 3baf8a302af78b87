/*
 * Tracks which named observers care about which event types, so that content-provider change
 * notifications can be sent per type. A caller gets a URI from getTypeObserverUri, which also
 * records its filter under each given type in a shared static map. Later, notifyType looks up the
 * filters registered for a type, or for every type in a list, and notifies each matching "type-"
 * URI.
 */
package com.pelvatix.secondscreen.service.model;

import android.net.Uri;

import com.google.gson.JsonObject;
import com.pelvatix.activeandroid.Model;
import com.pelvatix.activeandroid.annotation.Column;
import com.pelvatix.activeandroid.content.ContentProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings("serial")
public class AtEvent extends Model {
	
    /**
     * Maps an event type to the filter names that observe it. Entries are only ever added, never
     * removed.
     */
    private static final HashMap<String, List<String>> reverseMap = new HashMap<String, List<String>>(10);
    
    public String eventId;
    public String type;
    public String subType;
    public long time;
    public String atId;
    public JsonObject data;
    
    /**
     * A row saved with a historyId that already exists replaces the old row instead of failing.
     */
    @Column(name="historyId", onUniqueConflict=Column.ConflictAction.REPLACE, unique=true)
    public String historyId;
    
    /**
     * Repeated calls with the same filter and types return the same URI without adding duplicate
     * entries. Example: filter "poll" with types {"a","b"} registers "poll" under both a and b.
     */
    public static Uri getTypeObserverUri(String filter, String[] eventTypes) {
        Uri fUri = ContentProvider.createUri(AtEvent.class, "type-"+filter);
        
        //Update the reverseMap
        for (String type : eventTypes) {
            List<String> observers = reverseMap.get(type);
            if (observers == null) {
                observers = new ArrayList<String>(10);
                reverseMap.put(type, observers);
            }
            if (!observers.contains(filter)) {
                observers.add(filter);
            }
        }
        
        return fUri;
    }
    
    public static void notifyType(String atType) {
        List<String> observers = reverseMap.get(atType);
        if (observers != null) {
            for (String o : observers) {
                ContentProvider.notify(AtEvent.class,  "type-"+o);
            }
        }
    }
    
    /**
     * Each observer is notified at most once per call, even if several events share its types.
     * Example: events of types a and b, both observed by "poll", produce one notification for
     * "type-poll".
     */
    public static void notifyType(List<AtEvent> events) {
        List<String> distinctOberservers = new ArrayList<String>(4);
        for (AtEvent ae : events) {
            List<String> observers = reverseMap.get(ae.type);
            if (observers != null) {
                for (String l : observers) {
                    if (!distinctOberservers.contains(l)) {
                        distinctOberservers.add(l);
                    }
                }
            }
        }
        
        for (String o : distinctOberservers) {
            ContentProvider.notify(AtEvent.class,  "type-"+o);
        }
    }
}
