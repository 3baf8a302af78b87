package com.pelvatix.persona.ui.tiles;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelvatix.oxygen.R;
import com.pelvatix.thebe.util.AppUtil;
import com.pelvatix.util.BitmapManager;

public class ImageTile extends BaseTile {

	BitmapManager bm;
	private ImageView imgView;
	
	@Override
	protected View onCreateTile(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.image_tile_layout, container, false);
		imgView = (ImageView)rootView.findViewById(R.id.tile_image);
		
		bm =  BitmapManager.getInstance(getActivity(), 1);
		rootView.setOnClickListener(getDefaultTileListener());
		loadTileData();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		bm.setBitmap(imgView, AppUtil.BITMAP_LOADER, getImageUrl());
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		bm.setBitmap(imgView, AppUtil.BITMAP_LOADER, getImageUrl());
	}
	
	private String getImageUrl() {
		return (getOrientation() == Configuration.ORIENTATION_LANDSCAPE && !TextUtils.isEmpty(getTileInfo().landScape)) ? getTileInfo().landScape : getTileInfo().portrait;
	}
	
	private int getOrientation() {
		return getResources().getConfiguration().orientation;
	}

}
