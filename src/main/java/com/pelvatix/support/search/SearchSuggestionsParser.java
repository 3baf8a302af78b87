/*
 * Extracts keyword suggestions from an auto-suggest JSON object. It finds the "VzAutoSuggest"
 * element under "contents", then the "VzDimensionSearchAutoSuggestItem" entry in its "autoSuggest"
 * array, and reads totalNumResults. Only if that count is positive does it collect labels from the
 * VERIZON_KEYWORD dimension group. Lookups use SearchParser.getObjectWithAttr, so matches ignore
 * case and the first match wins. A missing block is not an error: the response keeps the values a
 * new SearchSuggestions starts with.
 */
package com.pelvatix.support.search;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.pelvatix.support.search.model.SearchSuggestions;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class SearchSuggestionsParser implements JsonDeserializer<SearchSuggestions> {

    /**
     * Deserializes the given element without a type or context.
     * @param jEl JsonElement equivalent of the json input.
     * @return SearchSuggestions object.
     */
    public SearchSuggestions deserialize(JsonElement jEl) {
        return deserialize(jEl, null, null);
    }

    /*
     * (non-Javadoc) @see
     * com.google.gson.JsonDeserializer#deserialize(com.google.gson.JsonElement, java.lang.reflect.Type,
     * com.google.gson.JsonDeserializationContext)
     */
    @Override
    public SearchSuggestions deserialize(JsonElement jEl, Type type,
        JsonDeserializationContext jContext)
                throws JsonParseException {
        // A root that is not a JSON object makes getAsJsonObject throw IllegalStateException.
        JsonObject j = jEl.getAsJsonObject();

        SearchSuggestions response = new SearchSuggestions();

        final String VzAutoSuggest = "VzAutoSuggest";
        JsonObject jobjVzAutoSuggest = SearchParser.getObjectWithAttr(j.getAsJsonArray("contents"), "@type",
            VzAutoSuggest);

        if (jobjVzAutoSuggest != null) {
            final String VzDimensionSearchAutoSuggestItem = "VzDimensionSearchAutoSuggestItem";
            JsonObject dautoSuggest = SearchParser.getObjectWithAttr(
                jobjVzAutoSuggest.getAsJsonArray("autoSuggest"), "@type", VzDimensionSearchAutoSuggestItem);
            if (dautoSuggest != null) {
                response.totalCount = dautoSuggest.get("totalNumResults").getAsInt();
                // A count of zero or less leaves suggestions as a new SearchSuggestions has it,
                // not as an empty list.
                if (response.totalCount > 0) {
                    response.suggestions = parseSuggestions(dautoSuggest);
                }
            }

        }
        return response;
    }

    /**
     * Returns a list that is never null. It is empty when no group's displayName matches
     * VERIZON_KEYWORD or the group has no dimensionSearchValues. Example: values
     * [{"label":"iphone"},{"label":"ipad"}] give ["iphone","ipad"] in that order.
     */
    private List<String> parseSuggestions(JsonObject autoSuggest) {

        List<String> suggestions = new ArrayList<String>(10);

        final String VERIZON_KEYWORD = "VERIZON_KEYWORD";
        final JsonArray dimensionSearchGroups = autoSuggest.getAsJsonArray("dimensionSearchGroups");

        final JsonObject searchGroup = SearchParser.getObjectWithAttr(dimensionSearchGroups, "displayName",
            VERIZON_KEYWORD);

        final JsonArray searchValues = searchGroup != null ? searchGroup.getAsJsonArray("dimensionSearchValues") : null;
        if (searchValues != null) {
            for (JsonElement je : searchValues) {
                // Each value must be an object with a label; otherwise get returns null and
                // getAsString throws NullPointerException.
                suggestions.add(je.getAsJsonObject().get("label").getAsString());
            }
        }

        return suggestions;
    }
}
