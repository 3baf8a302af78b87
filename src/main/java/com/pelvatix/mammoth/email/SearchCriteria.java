/*
 * Collects field and value search terms in a Gson JsonObject and renders them as compact JSON,
 * which EmailRequestFactory.searchEmail puts into its URL through toString. add, hasProperty and
 * remove all name a property by the Field constant's toString. equals and hashCode are both
 * derived from the JSON text, so two criteria with the same terms in the same order hash alike.
 */
package com.pelvatix.mammoth.email;

import com.google.gson.JsonObject;

/**
 * Represents a single set of search criteria, held as a JSON object whose properties map a
 * {@link Field} to the value to search for.
 *
 * <pre>
 * SearchCriteria criteria = new SearchCriteria();
 * criteria.add(SearchCriteria.Field.Receipt, "someone@mail.example");
 * criteria.add(SearchCriteria.Field.Subject, "mammoth");
 *
 * String query = criteria.toString();
 * </pre>
 */
public final class SearchCriteria {
	/**
	 * As a CharSequence, a constant reads as its key: Receipt has length 4 and charAt(0) 'r'.
	 * toString returns the key as well.
	 */
	static public enum Field implements CharSequence {
		Subject("subject"), Body("body"), Receipt("rcpt"), From("from");

		private final String key;

		private Field(String k) {
			key = k;
		}

		// ## Routines required to implement CharSequence.
		@Override
		public char charAt(int index) {
			return key.charAt(index);
		}

		@Override
		public int length() {
			return key.length();
		}

		@Override
		public CharSequence subSequence(int start, int end) {
			return key.subSequence(start, end);
		}

		@Override
		public String toString() {
			return key;
		}
	}

	/**
	 * Property names are Field keys such as "subject". Adding a field again replaces its
	 * value, and Gson keeps properties in the order they were first added.
	 */
	JsonObject json;

	/**
	 * Constructs an empty SearchCriteria.
	 */
	public SearchCriteria() {
		json = new JsonObject();
	}

	/**
	 * Add a property to this SearchCriteria.
	 * 
	 * @param key the column to search.
	 * @param value the word to search within the column.
	 */
	public void add(SearchCriteria.Field key, String value) {
		json.addProperty(key.toString(), value);
	}

	/**
	 * Return true if the property is defined in this SearchCriteria.
	 * 
	 * @param key the column to search.
	 */
	public boolean hasProperty(SearchCriteria.Field key) {
		// Only presence is tested; a property whose value was added as null still counts.
		return json.has(key.toString());
	}

	/**
	 * Remove a property from this SearchCriteria.
	 * 
	 * @param key the column to search.
	 */
	public void remove(SearchCriteria.Field key) {
		json.remove(key.toString());
	}

	/**
	 * Compares the provided object to the json string of the underlying JsonObject.
	 */
	@Override
	public boolean equals(Object o) {
		// o.equals receives the JSON string, so the result depends on o's own equals; a String
		// holding the identical JSON text gives true.
		return o != null && o.equals(json.toString());
	}

	/**
	 * Produces the hash code of the underlying JsonObject.
	 * 
	 * @return the hashcode of the object
	 */
	@Override
	public int hashCode() {
		// The hash matches that of the JSON String itself, which keeps it consistent with equals
		// against such a String.
		return json.toString().hashCode();
	}

	/**
	 * Produces the json string that this object represents.
	 * 
	 * @return The json {@link String}.
	 */
	@Override
	public String toString() {
		// An empty criteria yields {}; otherwise the result looks like
		// {"subject":"mammoth","body":"x"}.
		return json.toString();
	}
}
