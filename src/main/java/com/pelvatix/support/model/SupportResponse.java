/*
 * Holds support groups read from the JSON key "supportGroups", each with its actions under
 * "supportActions". Before the inherited truncateAndSave runs, the override copies every group's
 * name into its items' groupName.
 */
package com.pelvatix.support.model;

import com.google.gson.annotations.SerializedName;
import com.pelvatix.activeandroid.Model;
import com.pelvatix.incubate.model.BaseMobileServiceResponse;

import java.util.List;

public class SupportResponse extends BaseMobileServiceResponse {

    @SerializedName("supportGroups")
    public List<SupportGroup> groups;

    public String imgBaseUri;

    public static boolean hasExpired() {
        return hasExpired(SupportResponse.class);
    }

    public static class SupportGroup extends Model {

        public String name, icon;

        @SerializedName("index")
        public int orderIndex;

        @SerializedName("supportActions")
        public List<SupportItem> items;

    }

    @Override
    public void truncateAndSave() {

        // This must run before super.truncateAndSave so the items already carry groupName. A null
        // groups list, or a group with null items, throws NullPointerException here.
        for (SupportGroup sg : groups) {
            for (SupportItem item : sg.items) {
                item.groupName = sg.name;
            }
        }

        super.truncateAndSave();
    }

}
