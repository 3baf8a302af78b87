/*
 * Plain holder for a server search result: paging counts, the term the server used, grouped facets
 * with per-item counts, and the record list shown to the user. After parsing, the results unit
 * overwrites searchString with the requested or adjusted term.
 */
package com.pelvatix.support.search.model;

import com.pelvatix.activeandroid.Model;

import java.util.List;

public class SearchResponse {
	
	public int startIndex;
	public int pageCount;
	public int totalCount;
	public String adjustedString;
	public String searchString;
	public List<SearchGroup> groups;
	public List<SearchRecord> searchRecords;
	
	public static class SearchRecord extends Model{
		public String title;
		public String description;
		public String url;
	}
	
	public static class SearchGroup extends Model{
		public String title;
		public List<SearchGroupItem> groupItems;
	}
	
	public static class SearchGroupItem extends Model{
		public String title;
		public String urlPath;
		public int count;
	}
}
