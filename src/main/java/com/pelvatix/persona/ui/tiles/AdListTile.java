/*
 * Inflates the persona_tile_ads layout as the tile view and leaves state, visibility and click
 * handling to BaseTile.
 */
package com.pelvatix.persona.ui.tiles;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvatix.oxygen.R;

public class AdListTile extends BaseTile{
    
	@Override
	protected View onCreateTile(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	    
	    
        // attachToRoot is false because the fragment framework adds the returned view itself.
        View rootView = inflater.inflate(R.layout.persona_tile_ads, container, false);
      
		return rootView;
	}

    @Override
	public void onResume() {
		super.onResume();
	}

	
}
