/*
 * Server completion list with its total count, tagged with the partial term it was fetched for.
 */
package com.pelvatix.support.search.model;

import com.pelvatix.activeandroid.Model;

import java.util.List;

public class SearchSuggestions extends Model{
	
	public int totalCount;
	public List<String> suggestions; 
	// This holds the original query using which the suggestions on the same object was pulled
	public String suggestionsFor;
}
