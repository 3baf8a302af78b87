/*
 * Shows a fixed title and icon taken from the tile's configuration, refreshing both on every
 * resume, and opens the default tile action on click.
 */
package com.pelvatix.persona.ui.tiles;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvatix.oxygen.R;
import com.pelvatix.thebe.util.AppUtil;

public class StaticTile extends BaseTile {

	ImageView icon;
	TextView title;

	@Override
	protected View onCreateTile(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.persona_tile_static,
				container, false);
		title = (TextView) rootView.findViewById(com.pelvatix.sso.R.id.title);
		icon = (ImageView) rootView.findViewById(R.id.icon);
		rootView.setOnClickListener(getDefaultTileListener());
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		setTitle();
		setIcon(getTileInfo().img);

	}

	public void setTitle() {
		String s = "";
		// A null or empty configured title clears the text instead of leaving the old one.
		if (!TextUtils.isEmpty(getTileInfo().title))
			s = getTileInfo().title;

		title.setText(s);
	}

	public void setIcon(String imageName) {
		if (imageName != null && imageName.length() > 0) {
			// Every ".png" is removed from the name, so "bill.png" is looked up as the resource
			// name "bill".
			imageName = imageName.replace(".png", "");
			icon.setVisibility(View.VISIBLE);
			icon.setImageResource(AppUtil.getImageResourceId(getActivity(),
					imageName));
		} else {
			// Hides the icon when no image is named. It is made visible again once an image name
			// is set.
			icon.setVisibility(View.GONE);
		}
	}

}
