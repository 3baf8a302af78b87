/*
 * Shows the cart held in the local Cart table and lets the user change the chosen reward option or
 * delete items. A CursorLoader over the Cart content URI feeds ShoppingCartAdapter. onLoadFinished
 * fills the summary with total points and quantity. It also builds the spinner arrays from the
 * option list of the first row's product. The Edit menu item toggles editMode. Leaving edit mode,
 * or deleting a row, restarts the loader so the list and summary come from a fresh query.
 */
package com.pelvatix.rewards.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.activeandroid.query.Delete;
import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.oxygen.R;
import com.pelvatix.rewards.service.model.Cart;
import com.pelvatix.rewards.service.model.Product;
import com.pelvatix.thebe.util.AppUtil;

import java.util.List;

public class ShoppingCartFragment extends MyRewardsBaseFragment implements LoaderManager.LoaderCallbacks<Cursor>{
	/**
	 * The same id is used by initLoader, by each restartLoader and by the check in onCreateLoader.
	 */
	private static final int shoppingCartLoaderId = 3000;
	/**
	 * Spinner labels, index-aligned with itemActionCodes; both are rebuilt in onLoadFinished from
	 * the first cart row's product options.
	 */
	String[] values;
	String[] itemActionCodes;
	ShoppingCartAdapter shoppingCartAdapter;
	ListView list;
	TextView emptyView;
	
	/**
	 * Read by bindView to choose which row widgets show; changed only in onOptionsItemSelected.
	 */
	private boolean editMode=false;
	/**
	 * Null until onCreateOptionsMenu runs, which is why onLoadFinished checks it first.
	 */
	private MenuItem menuEdit;
	
	/**
	 * The quantity always sent to Cart.canEdit and Cart.updateCart.
	 */
	private final int editQuantity = 1;
	private String prodItemCode;
	/**
	 * Set in onLoadFinished from the first cart row and then replaced by the spinner's selection
	 * in edit mode.
	 */
	private String editItemActionId;
	
	TextView totalValue;
	TextView quantityView;
	Button checkout;
	RelativeLayout shoppingCartSummary;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.myrewards_shopping_cart_fragment, null);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		shoppingCartSummary = (RelativeLayout)view.findViewById(R.id.shopping_cart_summary);
		
		emptyView  = (TextView)view.findViewById(R.id.emptyview);
		emptyView.setText(R.string.empty_cart);
		
		totalValue = (TextView)view.findViewById(R.id.total_value);
		quantityView = (TextView)view.findViewById(R.id.total_quantity);
		
		checkout = (Button)view.findViewById(R.id.check_out);
		checkout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launchCheckout();
			}
		});
		
		list = (ListView) view.findViewById(android.R.id.list);
		
		list.setEmptyView(emptyView);
		// Lets the spinner and delete button inside each row take focus and clicks instead of the
		// row itself.
		list.setItemsCanFocus(true);
		
		shoppingCartAdapter = new ShoppingCartAdapter();
        list.setAdapter(shoppingCartAdapter);         
        // Triggers onCreateLoader and, once data arrives, onLoadFinished; a recreated fragment
        // reuses an existing loader with this id.
        getLoaderManager().initLoader(shoppingCartLoaderId, null, this);
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		if(isAttached()){
			inflater.inflate(R.menu.myrewards_menu, menu);
			menuEdit = menu.findItem(R.id.menuEdit);
			// The Edit item is shown only when the cart has items; onLoadFinished updates it again
			// after each query.
			menuEdit.setVisible(!Cart.isCartEmpty());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		boolean result = true;
		if(item.getItemId()==R.id.menuEdit){
			// The first tap enters edit mode and hides the summary. notifyDataSetChanged makes
			// bindView run again so the spinners and delete buttons appear. The second tap commits
			// only if Cart.canEdit accepts the product code, selected option and quantity;
			// otherwise edit mode stays on and the points dialog is shown. True is returned for
			// every item.
			if(!editMode){
				editMode = true;
				item.setTitle(R.string.menu_shopping_cart_done);
				shoppingCartAdapter.notifyDataSetChanged();
				shoppingCartSummary.setVisibility(View.GONE);
			}else if(Cart.canEdit(prodItemCode, editItemActionId, editQuantity)){
				editMode = false;
				Cart.updateCart(editItemActionId,editQuantity);
				// The restarted query runs onLoadFinished again, which refreshes the summary and
				// rows with the newly chosen option.
				getLoaderManager().restartLoader(shoppingCartLoaderId, null, this);
				
				item.setTitle(R.string.menu_shopping_cart_edit);
				shoppingCartSummary.setVisibility(View.VISIBLE);
			}else{
				showMessage(R.string.myrewards_error_not_enough_points);
			}
		}
		return result;
	}
	
	private void showMessage(int message) {
		AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.myrewards_title)
				.setMessage(message)
				.setPositiveButton(R.string.button_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create();

		alertDialog.show();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		CursorLoader loader = null;
		
		// Only shoppingCartLoaderId is known; other ids get a null loader. Null projection,
		// selection and sort order query every column and row of Cart. The application context
		// keeps the loader from holding the activity.
		if (id == shoppingCartLoaderId) {
			Uri uri = ContentProvider.createUri(Cart.class);
			loader = new CursorLoader(getActivity()
					.getApplicationContext(), uri, null, null,
					null, null);
		}
		
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
		if (isAttached()) {
			// moveToFirst is needed so the reads below come from row 0. The summary shows that
			// row's quantity and option name, but the total comes from Cart.totalCartPoints().
			// Example: total 2500 and option "Gold" give formatPointsString("2500") + " pts
			// (Gold)".
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				String itemId = cursor.getString(cursor.getColumnIndex("itemId"));
				Product.Option itemActionCode = new Select().from(Product.Option.class).where("id=?", itemId).executeSingle();
				
				String valueText = formatPointsString("" + Cart.totalCartPoints()) + " pts (" + itemActionCode.name + ")";
				quantityView.setText("" + cursor.getString(cursor.getColumnIndex("quantity")));
				totalValue.setText(valueText);
				
				shoppingCartAdapter.swapCursor(cursor);
				
				editItemActionId = itemId;
				Product.Item productItem = itemActionCode.getItem();
				prodItemCode = productItem.code;
				List<Product.Option> options = productItem.getOptions();
				// Example: options worth 500 and 1000 points fill indexes 0 and 1 of both arrays,
				// so spinner position 1 selects the second option's id.
				values = new String[options.size()];
				itemActionCodes = new String[options.size()];
				int i = 0;
				for (Product.Option code: options) {
					values[i] = formatPointsString("" + code.points) + " pts = " + code.name;
					itemActionCodes[i]  = code.id;
					i++;
				}
				
				shoppingCartSummary.setVisibility(View.VISIBLE);
				if (menuEdit != null) menuEdit.setVisible(true);
			}
			else {
				// With an empty cart the summary shows "n/a", and both it and the Edit item are
				// hidden.
				quantityView.setText("n/a");
				totalValue.setText("n/a");
				shoppingCartSummary.setVisibility(View.GONE);
				if (menuEdit != null) menuEdit.setVisible(false);
				shoppingCartAdapter.swapCursor(cursor);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) {
		// Drops the adapter's reference to the cursor the loader is about to release.
		shoppingCartAdapter.swapCursor(null);
	}
	
	public class ShoppingCartAdapter extends CursorAdapter {	
		LayoutInflater mInflater;
		
		private static final String Column_ItemId = "itemId";
		private static final String Column_Quantity = "quantity";
		private static final String Column_Value = "value";
		
		private int IDX_ItemId;
		private int IDX_Quantity;
		private int IDX_Value;
		private String itemId;
		
		public ShoppingCartAdapter() {		
			// Starts with no cursor and only receives one through swapCursor from the loader
			// callbacks.
			super(getActivity(), null, 0);
		}
		
		public class ViewHolder {
			public TextView title;
			public TextView value;
			public TextView quantity;
			public ImageView image;
			public Spinner spinnerPointsValue;
			public Button deleteItem;
		}

		/**
		 * Reads the id and quantity using column indexes cached in newView, then looks up the
		 * Product.Option and its Product.Item for title and image. The value field shows the whole
		 * cart's total, not a per-row amount. The title goes through Html.fromHtml to drop markup.
		 */
		public void bindView(View view, Context context, Cursor cursor) {
			ViewHolder holder = (ViewHolder) view.getTag();
			
			itemId = cursor.getString(IDX_ItemId);
			final String rowItemId = itemId;
			int quantity = cursor.getInt(IDX_Quantity);
			
			holder.value.setText(formatPointsString("" + Cart.totalCartPoints()));
			holder.quantity.setText("" + quantity);
			
			Product.Option itemActionCode = new Select().from(Product.Option.class).where("id=?", itemId).executeSingle();
			Product.Item productItem = itemActionCode.getItem();
			holder.title.setText(Html.fromHtml(productItem.name).toString());
			
			bm.setBitmap(holder.image, AppUtil.BITMAP_LOADER, productItem.icon_large);
			
			// Edit mode swaps the points text for the option spinner and shows the delete button;
			// quantity stays visible in both modes.
			if (editMode) {
	            holder.spinnerPointsValue.setVisibility(View.VISIBLE);
	            holder.value.setVisibility(View.GONE);
	            holder.quantity.setVisibility(View.VISIBLE);
	            holder.deleteItem.setVisibility(View.VISIBLE);
			}
			else {
				holder.spinnerPointsValue.setVisibility(View.GONE);
				holder.value.setVisibility(View.VISIBLE);
				holder.quantity.setVisibility(View.VISIBLE);
				holder.deleteItem.setVisibility(View.GONE);
			}
			
			if (itemActionCodes != null) {
				for (int i = 0; i < itemActionCodes.length; i++) {
					if (itemActionCodes[i] != null && itemActionCodes[i].equals(rowItemId)) holder.spinnerPointsValue.setSelection(i);
				}
			}
			
			holder.deleteItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Removes every Cart row with this itemId, then restarts the loader so the
					// list, summary and Edit item reflect the smaller cart.
					new Delete().from(Cart.class).where("itemId=?", rowItemId).execute();
					getLoaderManager().restartLoader(shoppingCartLoaderId, null, ShoppingCartFragment.this);
				}
			});
	    }

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
			mInflater = LayoutInflater.from(getActivity());
			View view = mInflater.inflate(R.layout.myrewards_shopping_cart_listitem, null);
			
			ViewHolder holder = new ViewHolder();
			holder = new ViewHolder();
			holder.title = (TextView)view.findViewById(R.id.shopping_cart_item_title);
			holder.value = (TextView)view.findViewById(R.id.shopping_cart_item_value);
			holder.quantity = (TextView)view.findViewById(R.id.shopping_cart_quantity);
			holder.image = (ImageView)view.findViewById(R.id.shopping_cart_item_image);
			holder.deleteItem = (Button)view.findViewById(R.id.delete_item);
			holder.spinnerPointsValue = (Spinner) view.findViewById(R.id.spinner_value);
			view.setTag(holder);
			
			// Stores the chosen option id for the next commit from the Edit menu; the length check
			// skips positions beyond the current itemActionCodes.
			holder.spinnerPointsValue.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int position, long id) {
					if (itemActionCodes != null && itemActionCodes.length > position)
						editItemActionId = itemActionCodes[position];
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
			
			// The spinner lists the values array as it stands when this row view is created.
			ArrayAdapter<String> valueAdapter = new ArrayAdapter<String>(getActivity(),	android.R.layout.simple_list_item_1, values);
			holder.spinnerPointsValue.setAdapter(valueAdapter);
			
			// CursorAdapter calls newView before a new row's first bindView, so these indexes are
			// set before bindView reads them.
			IDX_ItemId = cursor.getColumnIndex(Column_ItemId);
			IDX_Quantity = cursor.getColumnIndex(Column_Quantity);
			
			return view;
		}
	}	
	
	
}
