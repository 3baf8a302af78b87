/*
 * Lists the products that can be redeemed and the user's available points. Each attach starts the
 * ProductsUnit task. When the task succeeds, two CursorLoaders read the content provider: one
 * loads product items sorted by name and one loads the rewards summary. onLoadFinished sends each
 * cursor, by loader id, either to the points label or to the list adapter. Tapping a row opens
 * RedeemPointsActivity with that row's product code, and the menu's cart icon shows whether the
 * cart is empty.
 */
package com.pelvatix.rewards.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.android.analytics.Track;
import com.pelvatix.incubate.jibe.Tasker;
import com.pelvatix.jibe.TaskStatusListener;
import com.pelvatix.oxygen.R;
import com.pelvatix.rewards.RewardsMetrics;
import com.pelvatix.rewards.service.jibe.ProductsUnit;
import com.pelvatix.rewards.service.model.Cart;
import com.pelvatix.rewards.service.model.Product;
import com.pelvatix.rewards.service.model.RewardsSummary;
import com.pelvatix.thebe.util.AppUtil;

public class RedeemFragment extends MyRewardsBaseFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {
	private TextView currentPoints;
	private ListView list;
	private RedeemPointsAdapter redeemPointsAdapter;

	/**
	 * Loader ids that onCreateLoader and onLoadFinished use to tell the product list from the
	 * points summary, so the two must differ.
	 */
	private static final int redeemPointsLoaderId = 2000;
	private static final int curPointsLoaderId = 2001;
	private TextView emptyView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.myrewards_redeem_points_fragment,
				null);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// super runs first so the base class sets bm before the adapter's bindView can use it.
		super.onViewCreated(view, savedInstanceState);
		RewardsMetrics.trackEvent("SocialRewards_RedeemPoints_page");
		currentPoints = (TextView) view.findViewById(R.id.current_points);
		emptyView = (TextView) view.findViewById(R.id.emptyview);
		// The empty view serves as a progress message until the list has rows. The task's error
		// handler replaces this text on failure.
		emptyView.setText(R.string.processing_request);

		list = (ListView) view.findViewById(android.R.id.list);
		list.setEmptyView(emptyView);
		list.setItemsCanFocus(true);

		redeemPointsAdapter = new RedeemPointsAdapter();
		list.setAdapter(redeemPointsAdapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				Intent redeemPointsIntent = new Intent(getActivity(),
						RedeemPointsActivity.class);
				// The product code comes from the row's keyed tag, which bindView sets.
				String itemCode = (String) view
						.getTag(R.id.product_item_code);
				redeemPointsIntent.putExtra(RedeemActivity.EXTRA_PRODUCT_ITEM_CODE,
						itemCode);
				getActivity().startActivity(redeemPointsIntent);
			}
		});
	}

	@Override
	public void onAttach(Activity activity) {
		// The task starts on every attach. onDetach removes the listener so later results don't
		// reach a detached fragment.
		Tasker.execute(getActivity(), ProductsUnit.class);
		Tasker.registerListener(ProductsUnit.class, redeemListener);
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		Tasker.unregisterListener(redeemListener);
		super.onDetach();
	};

	@Override
	public void onResume() {
		// Invalidate options menu to update the Cart icon base on items in the
		// cart.
		((SherlockFragmentActivity) getActivity()).invalidateOptionsMenu();
		super.onResume();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		if (isAttached()) {
			inflater.inflate(R.menu.myrewards_menu, menu);
			MenuItem menuShoppingCart = menu.findItem(R.id.menuShoppingCart);
			if (Cart.isCartEmpty()) {
				menuShoppingCart.setIcon(R.drawable.ic_menu_shopping_cart_0);
			} else {
				menuShoppingCart.setIcon(R.drawable.ic_menu_shopping_cart_1);
			}
			menuShoppingCart.setVisible(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		boolean result = true;
		if (item.getItemId() == R.id.menuShoppingCart) {
			launchShoppingCart();
		}

		return result;
	}

	TaskStatusListener redeemListener = new TaskStatusListener() {
		@Override
		public void onSuccess(Bundle data) {
			// The loaders start only after the task reports success. initLoader reuses an existing
			// loader with the same id, so repeated successes don't stack loaders.
			if (isAttached()) {
				getLoaderManager().initLoader(redeemPointsLoaderId, null,
						RedeemFragment.this);
				getLoaderManager().initLoader(curPointsLoaderId, null,
						RedeemFragment.this);
			}
		}

		@Override
		public void onError(Bundle data, Exception ex) {
			Track.error("Error refreshing redeem fragment", ex);
			if (isAttached()) {
				if (emptyView != null) {
					emptyView.setText("Unable to load products. Please try again later.");
				}
			}
		}
	};

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader loader = null;
		if (id == redeemPointsLoaderId) {
			Uri uri = ContentProvider.createUri(Product.Item.class);
			loader = new CursorLoader(getActivity().getApplicationContext(),
					uri, null, null, null,
					"name");
		} else if (id == curPointsLoaderId) {
			Uri uri = ContentProvider.createUri(RewardsSummary.Summary.class);
			loader = new CursorLoader(getActivity().getApplicationContext(),
					uri, null, null, null, null);
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
		if (isAttached()) {
			if (cursorLoader.getId() == curPointsLoaderId) {
				// Only the first row is read; with no rows the label keeps its current text.
				// Example: available 12500 is shown as "12,500".
				cursor.moveToFirst();
				if (cursor.getCount() != 0) {
					RewardsSummary.Summary rewardsSummary = new RewardsSummary.Summary();
					rewardsSummary.loadFromCursor(cursor, false);
					currentPoints.setText(formatPointsString(""
							+ rewardsSummary.available));
				}
			} else {
				// Any other loader id is the product list. swapCursor hands back the old cursor
				// without closing it, since the loader owns it.
				redeemPointsAdapter.swapCursor(cursor);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Only the product adapter holds a cursor. Dropping it here keeps the list from reading a
		// cursor the loader is about to close.
		redeemPointsAdapter.swapCursor(null);
	}

	/**
	 * Binds product rows to list items. newView looks up the column indices by name and caches
	 * them in the fields below, and bindView reads them for every row.
	 */
	private class RedeemPointsAdapter extends CursorAdapter {

		private static final String Column_Code = "code";
		private static final String Column_Name = "name";
		private static final String Column_Points = "startingAt";
		private static final String Column_ImagePath = "icon_large";

		private int IDX_Code;
		private int IDX_Name;
		private int IDX_Points;
		private int IDX_ImagePath;

		LayoutInflater mInflater;

		public RedeemPointsAdapter() {
			// Starts without a cursor. No flags are set, so content changes reach the list through
			// the loader rather than an adapter requery.
			super(RedeemFragment.this.getActivity(), null, 0);
		}

		public class ViewHolder {
			public ImageView image;
			public TextView title;
			public TextView points;
		}

		@Override
		public void bindView(View view, Context cotnext, Cursor cursor) {
			ViewHolder holder = (ViewHolder) view.getTag();

			String code = cursor.getString(IDX_Code);
			String title = cursor.getString(IDX_Name);
			String points = cursor.getString(IDX_Points);
			String imageUrl = cursor.getString(IDX_ImagePath);

			view.setTag(R.id.product_item_code, code);
			// Html.fromHtml turns markup and entities in the stored name into plain text.
			holder.title.setText(Html.fromHtml(title).toString());
			holder.points.setText(points);
			// The placeholder is set first, so a reused row view shows it instead of the previous
			// product's image until bm sets the image for imageUrl.
			holder.image.setImageDrawable(getResources().getDrawable(
					R.drawable.rewards_default_image));
			bm.setBitmap(holder.image, AppUtil.BITMAP_LOADER, imageUrl);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
			mInflater = LayoutInflater.from(getActivity());
			View result = mInflater.inflate(
					R.layout.myrewards_redeem_points_listitem, null);
			ViewHolder holder = new ViewHolder();
			holder = new ViewHolder();
			holder.title = (TextView) result
					.findViewById(R.id.redeem_point_title);
			holder.points = (TextView) result
					.findViewById(R.id.redeem_point_points);
			holder.image = (ImageView) result
					.findViewById(R.id.redeem_point_image);
			result.setTag(holder);

			// A column missing from the cursor gives -1.
			IDX_Code = cursor.getColumnIndex(Column_Code);
			IDX_Name = cursor.getColumnIndex(Column_Name);
			IDX_Points = cursor.getColumnIndex(Column_Points);
			IDX_ImagePath = cursor.getColumnIndex(Column_ImagePath);

			return result;
		}
	}
}
