/*
 * Full support search: hosts SearchResultFragment as the whole content view. Started from
 * SuggestionActivity (a submitted query) and SuggestionsFragment (a tapped server suggestion) with
 * the term in the "searchterm" extra, which the fragment reads from this activity's intent.
 */
package com.pelvatix.support.search.ui;

import android.os.Bundle;

import com.pelvatix.thebe.activity.AppBaseActivity;

public class SearchResultActivity extends AppBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated activity gets its fragment back from the fragment manager.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content, new SearchResultFragment()).commit();
		}
	}
}
