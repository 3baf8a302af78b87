/*
 * Shows the user's name in a tile by inflating the welcome layout and copying the tile info's body
 * text into its TextView.
 */
package com.pelvatix.persona.ui.tiles;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvatix.oxygen.R;

/**
 * Class to display User's name in Tile
 * extends BaseTile
 *
 */
public class WelcomeTile extends BaseTile 
{
    private TextView userName;

    /*
     * (non-Javadoc)
     * @see com.pelvatix.persona.ui.tiles.BaseTile#onCreateTile(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
  	protected View onCreateTile(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) 
  	{
		View welcomeView = inflater.inflate(R.layout.persona_tile_welcome, container, false);
		userName = (TextView) welcomeView.findViewById(R.id.userName);
        
		// With no tile info, the TextView keeps whatever text the layout gives it.
		if (getTileInfo() != null)
		    userName.setText(getTileInfo().body);
        
        return welcomeView;
  	} 
}
