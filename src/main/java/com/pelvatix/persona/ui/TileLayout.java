/*
 * Builds a vertical grid of tile fragments from a String matrix of tile types. swapMatrix stores
 * the matrix and calls fillGrid, which clears the old rows and fragments and then inflates a row
 * container per matrix row and a cell container per non-null fragment from the TileAdapter. Each
 * cell gets a generated view id and the tile fragment is committed into it, with its id kept in
 * mFragIds. clear and hideWidget use mFragIds to find those fragments again. setLayoutContainers
 * and setAdapter must be called before the first swapMatrix.
 */
package com.pelvatix.persona.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.pelvatix.android.analytics.Track;
import com.pelvatix.persona.ui.tiles.BaseTile;
import com.pelvatix.thebe.config.AppConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical layout that shows a matrix of tile types as rows of tile fragments.
 * The fragments are supplied by a {@link TileAdapter}.
 */
public class TileLayout extends LinearLayout {

	/**
	 * The first generated id is the first cell view's own id plus 8000; every later id is the
	 * previous one plus 1.
	 */
	private static final int DYNAMIC_ID_SEED = 8000;

	/**
	 * Never reset, so ids keep rising across repeated swapMatrix calls, for example 8005, 8006,
	 * then 8007 on the next fill.
	 */
	private int mDynamicId = 0;

	private FragmentActivity mActivity;
	private int mRowContainerId, mColumnContainerId;
	/**
	 * Fragment ids added by fillGrid; emptied by clear.
	 */
	private List<Integer> mFragIds = new ArrayList<Integer>(20);

	/**
	 * Interface for the adapter that drives this view
	 * The adapter will provide the fragment and its data for a given cell.
	 * If the fragment is null then the wrapper cell and the fragment container layouts will not be added
	 */
	public interface TileAdapter {
		BaseTile getFragment(int rowIndex, int colIndex, String type);
	}

	private TileAdapter mProvider;
	private String[][] mMatrix;

	public TileLayout(Context context) {
		super(context);
		init();
	}

	public TileLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	@ TargetApi(Build.VERSION_CODES.HONEYCOMB) public TileLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// In the layout editor it returns before the context is cast to FragmentActivity.
		if (isInEditMode())
			return;
		// The context must be a FragmentActivity, or this cast throws.
		mActivity = (FragmentActivity) getContext();

		if (getChildCount() > 0)
			throw new IllegalStateException("FluidGridLayout: Design time children not allowed.");

		setOrientation(VERTICAL);
	}

	public void setLayoutContainers(int rowContainerId, int columnContainerId) {
		mRowContainerId = rowContainerId;
		mColumnContainerId = columnContainerId;
	}

	/**
	 * Sets the data provider
	 * 
	 * @param provider
	 */
	public void setAdapter(TileAdapter provider) {
		mProvider = provider;
	}

	public void setWidgetToHide(String widgetToHide) {
		hideWidget(widgetToHide);
	}

	/**
	 * Replaces the contents of the given matrix on the UI
	 * You may pass null to clear.
	 * 
	 * @param matrix
	 */
	public void swapMatrix(String[][] matrix) {
		if (AppConfig.DEBUG)
			Log.d("Persona", "swapMatrix requested : " + (matrix == null ? "null" : "" + matrix.length));
		mMatrix = matrix;
		fillGrid();
	}

	private void setId(View view) {
		mDynamicId = mDynamicId == 0 ? (view.getId() + DYNAMIC_ID_SEED) : (mDynamicId + 1);
		view.setId(mDynamicId);
	}

	private void clear() {
		if (AppConfig.DEBUG)
			Log.d("Persona", "TileLayout clear all children and fragments:" + mFragIds.size());
		removeAllViews();
		// When the activity is finishing, the ids are only forgotten and no fragment transaction
		// is committed.
		if (mActivity.isFinishing())
			mFragIds.clear();
		else {
			if (mFragIds.size() > 0) {
				try {
					FragmentManager fm = mActivity.getSupportFragmentManager();
					FragmentTransaction ft = fm.beginTransaction();
					// All fragments that are still found are removed in one transaction.
					for (int fid : mFragIds) {
						Fragment f = fm.findFragmentById(fid);
						if (AppConfig.DEBUG)
							Log.d("Persona", "TileLayout clear working on fragment :" + f);
						if (f != null) {
							if (AppConfig.DEBUG)
								Log.d("Persona", "TileLayout clear Removing tile " + f.hashCode());
							ft.remove(f);
						}
					}
					mFragIds.clear();
					ft.commit();
				} catch (Exception ex) {
					Log.e("Persona", "TileLayout clear error." + Log.getStackTraceString(ex));
					Track.error("Persona error while clearing fragments", ex);
				}
			}
			if (AppConfig.DEBUG)
				Log.d("Persona", "TileLayout clear complete");
		}
	}

	/**
	 * Hides the tile with the given widget id and shows any other tile that is hidden.
	 */
	public void hideWidget(String widgetToHide) {
		FragmentManager fm = mActivity.getSupportFragmentManager();
		for (int fid : mFragIds) {
			Fragment f = fm.findFragmentById(fid);
			if (f != null) {
				// Every tile whose widget id matches, ignoring case, is hidden; any other tile
				// that is hidden is shown again. Each change is a separate transaction.
				if (((BaseTile) f).getWidgetId().equalsIgnoreCase(widgetToHide)) {
					fm.beginTransaction().hide(f).commit();
				} else {
					if (f.isHidden()) {
						fm.beginTransaction().show(f).commit();
					}
				}
			}
		}
	}

	/**
	 * Rebuilds the rows and tile fragments from the current matrix.
	 */
	private void fillGrid() {
		if (AppConfig.DEBUG)
			Log.d("Persona", "TileLayout filling grid");
		// Old rows and fragments always go first, so a null matrix leaves the layout empty.
		clear();
		if (mMatrix != null) {
			LayoutInflater inflater = LayoutInflater.from(mActivity);
			LinearLayout rowContainer, colContainer;
			LinearLayout rowInner, colInner;
			for (int rowIndex = 0; rowIndex < mMatrix.length; rowIndex++) {
				// With a parent given, inflate attaches the row to this layout and returns this
				// layout, so the last child is the row just added.
				rowContainer = (LinearLayout) inflater.inflate(mRowContainerId, this);
				rowInner = (LinearLayout) rowContainer.getChildAt(rowContainer.getChildCount() - 1);
				for (int colIndex = 0; colIndex < mMatrix[rowIndex].length; colIndex++) {
					String tileType = mMatrix[rowIndex][colIndex];
					BaseTile frg = mProvider.getFragment(rowIndex, colIndex, tileType);
					if (frg != null) {
						// The cell is inflated into the row the same way, so getChildAt on the
						// last index finds the new cell.
						colContainer = (LinearLayout) inflater.inflate(mColumnContainerId, rowInner);
						colInner = (LinearLayout) colContainer.getChildAt(colContainer.getChildCount() - 1);
						// The cell starts hidden; the tile receives both containers through
						// setContainers.
						colInner.setVisibility(View.GONE);
						((LinearLayout.LayoutParams)colInner.getLayoutParams()).weight = 1F; // cells share the row width equally

						setId(colInner);

						// replace() needs the unique id set just above so each fragment lands in
						// its own cell.
						mActivity.getSupportFragmentManager().beginTransaction().replace(colInner.getId(), frg).commit();

						mFragIds.add(frg.getId());
						frg.setContainers(rowInner, colInner);
					}
				}
				// A row whose cells all got null fragments is removed, so for example a row of
				// only unknown types leaves no empty gap.
				if (rowInner.getChildCount() < 1) {
					// drop rows without any tile
					removeView(rowInner);
				}
			}
		}
	}
}
