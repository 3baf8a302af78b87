/*
 * Maps URI patterns to objects. Each added pattern is registered in a UriMatcher with the object's
 * list index as its code, and a lookup matches the URI and returns the object at that index.
 */
package com.pelvatix.jibe;

import android.content.UriMatcher;
import android.net.Uri;

import java.util.ArrayList;

/**
 * This internal class is used to register Task classes with the TaskService.
 */
public class UriLocator<T> {

	private final ArrayList<T> list = new ArrayList<T>();
	private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

	public void add(Uri uri, T task) {
		String auth = uri.getAuthority();
		String suri = uri.toString();
		String path = suri.substring(suri.indexOf(auth) + auth.length() + 1);
		matcher.addURI(auth, path, list.size());
		list.add(task);
	}

	//  Error for no match
	public T locate(Uri uri) {
		int index = matcher.match(uri);
		if (index == UriMatcher.NO_MATCH) {
			throw new RuntimeException(String.format("No match found for %s", uri.toString()));
		}
		return list.get(index);
	}
	
	//  Return null for no match
	public T match(Uri uri) {
		int index = matcher.match(uri);
		return index == UriMatcher.NO_MATCH ? null : list.get(index);
	}
}
