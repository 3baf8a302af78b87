/*
 * Turns a search-results JSON object into a SearchResponse in three independent passes over the
 * same root. The first reads an auto-corrected search string from "headerContent", the second
 * reads refinement groups from "leftContent", and the third reads result records and counts from
 * "mainContent". Each pass finds its block with getObjectWithAttr, which returns the first array
 * element whose named attribute matches a value, ignoring case. The one-argument deserialize can
 * be called directly without Gson; it passes a null type and context, which the full method never
 * reads.
 */
package com.pelvatix.support.search;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.pelvatix.support.search.model.SearchResponse;
import com.pelvatix.support.search.model.SearchResponse.SearchGroup;
import com.pelvatix.support.search.model.SearchResponse.SearchGroupItem;
import com.pelvatix.support.search.model.SearchResponse.SearchRecord;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class SearchParser implements JsonDeserializer<SearchResponse> {

    /**
     * Deserializes the given element without a type or context.
     * @param jEl JsonElement equivalent of the json input.
     * @return SearchResponse object.
     */
    public SearchResponse deserialize(JsonElement jEl) {
        return deserialize(jEl, null, null);
    }

    /*
     * (non-Javadoc) @see
     * com.google.gson.JsonDeserializer#deserialize(com.google.gson.JsonElement, java.lang.reflect.Type,
     * com.google.gson.JsonDeserializationContext)
     */
    @Override
    public SearchResponse deserialize(JsonElement jEl, Type type, JsonDeserializationContext jContext)
            throws JsonParseException {

        // A root that is not a JSON object makes getAsJsonObject throw IllegalStateException.
        JsonObject j = jEl.getAsJsonObject();

        SearchResponse res = new SearchResponse();
        res.adjustedString = getAdjustedSearchString(j);
        res.groups = getGroups(j);
        fillSearchRecords(j, res);

        return res;
    }

    private String getAdjustedSearchString(JsonObject j) {
        String adjustedString = null;
        String found = "VzAutoCorrect";
        JsonObject jo = getObjectWithAttr(j.getAsJsonArray("headerContent"), "@type", found);

        if (jo != null) {
            JsonObject adjusted = jo.getAsJsonObject("adjustedSearches");
            if (adjusted != null) {
                // An empty adjustedSearches object makes next() throw NoSuchElementException. A
                // missing block, a non-array value or an empty array leaves the result null.
                JsonElement adjEl = adjusted.entrySet().iterator().next().getValue();
                if (adjEl.isJsonArray() && (adjEl.getAsJsonArray().size() > 0)) {
                    adjustedString = adjEl.getAsJsonArray().get(0).getAsJsonObject().get("adjustedTerms").getAsString();
                }
            }
        }
        return adjustedString;
    }

    private List<SearchGroup> getGroups(JsonObject j) {

        JsonArray leftContent = j.getAsJsonArray("leftContent");
        // Without leftContent the result is null rather than an empty list.
        if (leftContent == null) {
            return null;
        }
        List<SearchGroup> groups = new ArrayList<SearchGroup>(4);

        // If no element's name is GuidedNav, gnav is null and the next line throws
        // NullPointerException.
        JsonObject gnav = getObjectWithAttr(leftContent, "name", "GuidedNav");

        JsonArray contents = gnav.getAsJsonArray("contents");
        // Only the first element of contents is read for its navigation array.
        JsonArray navArray = contents.get(0).getAsJsonObject().getAsJsonArray("navigation");
        for (JsonElement je : navArray) {
            SearchGroup group = new SearchGroup();
            groups.add(group);

            JsonObject jsGroup = je.getAsJsonObject();

            group.title = jsGroup.get("displayName").getAsString();
            group.groupItems = new ArrayList<SearchGroupItem>(4);

            JsonArray refinements = jsGroup.getAsJsonArray("refinements");
            for (JsonElement jr : refinements) {
                JsonObject jor = jr.getAsJsonObject();
                String label = jor.get("label").getAsString();
                // Example: a group with displayName "Phones" and refinements labelled "phones" and
                // "Apple" (count 12) keeps only the Apple item, because the label match ignores
                // case.
                if (label.equalsIgnoreCase(group.title)) {
                    // skip the main group listed in groupItems
                    continue;
                }
                SearchGroupItem item = new SearchGroupItem();
                group.groupItems.add(item);
                item.title = jor.get("label").getAsString();
                item.urlPath = jor.get("navigationState").getAsString();
                item.count = jor.get("count").getAsInt();
            }
        }
        return groups;
    }

    private void fillSearchRecords(JsonObject j, SearchResponse response) {

        JsonArray mainContent = j.getAsJsonArray("mainContent");

        response.searchRecords = new ArrayList<SearchRecord>(50);

        String found = "VzMResultsList";
        JsonObject resultsList = getObjectWithAttr(mainContent, "@type", found);

        // totalCount and pageCount come straight from the server fields, so totalCount can exceed
        // the number of records kept below.
        response.totalCount = resultsList.get("totalNumRecs").getAsInt();
        response.pageCount = resultsList.get("recsPerPage").getAsInt();
        // When totalCount is zero or less, the records array is not read and startIndex keeps its
        // default value.
        if (response.totalCount > 0) {
            response.startIndex = resultsList.get("firstRecNum").getAsInt();
            JsonArray jrecords = resultsList.getAsJsonArray("records");
            for (JsonElement jre : jrecords) {
                SearchRecord record = new SearchRecord();

                // Records without attributes, without a non-empty Title or without an Id are
                // dropped, while Description is optional. Example: Title ["Reset PIN"] and Id
                // ["/support/pin"] with no Description is kept, with description left unset.
                JsonObject jAttr = jre.getAsJsonObject().getAsJsonObject("attributes");
                if (jAttr != null) {
                    JsonArray title = jAttr.getAsJsonArray("Title");
                    record.title = ((title != null) && (title.size() > 0)) ? title.get(0).getAsString() : "";

                    if (record.title.length() == 0) {
                        // Skip records without a title
                        continue;
                    }
                    JsonArray desc = jAttr.getAsJsonArray("Description");
                    if ((desc != null) && (desc.size() > 0)) {
                        record.description = desc.get(0).getAsString();
                    }
                    JsonArray id = jAttr.getAsJsonArray("Id");
                    if ((id == null) || (id.size() < 1)) {
                        // the important URL is not provided continue to next result.
                        continue;
                    }
                    record.url = id.get(0).getAsString();

                    response.searchRecords.add(record);
                }
            }
        }
    }

    /**
     * Scanning stops at the first match, and a null array returns null. Every element checked
     * before the match must be an object with attrName present; otherwise get returns null and
     * getAsString throws NullPointerException.
     */
    static JsonObject getObjectWithAttr(JsonArray ja, String attrName, String attrValue) {
        JsonObject ret = null;
        if (ja != null) {

            for (JsonElement je : ja) {
                JsonObject jo = je.getAsJsonObject();

                if (attrValue.equalsIgnoreCase(jo.get(attrName).getAsString())) {
                    ret = jo;
                    break;
                }
            }
        }
        return ret;

    }
}
