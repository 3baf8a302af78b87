/*
 * Shows one product's redemption options as a list and reports the chosen option to the fragment
 * that opened it. onViewCreated reads the product code from the arguments and loads that product's
 * options with one ActiveAndroid query. It then builds the adapter over those options. A tap casts
 * the target fragment to RedeemOptionDialogListener, passes it the row's option code and dismisses
 * the dialog. Both the arguments and a target that implements the listener must be set before the
 * dialog is shown.
 */
package com.pelvatix.rewards.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.linea.ui.ListAdapter;
import com.pelvatix.linea.ui.ViewHolder;
import com.pelvatix.rewards.service.model.Product;
import com.pelvatix.sso.R;

import java.util.List;

public class RedeemOptionDialogFragment extends SherlockDialogFragment {

	/**
	 * Listener callback for the redeem option dialog.
	 *
	 */
	public interface RedeemOptionDialogListener {
		/**
		 * Invoked when the user selects an option.
		 * @param data the code of the selected option.
		 */
		void onFinishedDialog(String data);
	}

	String productCode;
	List<Product.Option> options;
	ListView list;
    OptionAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.common_list, null);
		
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		productCode = getArguments().getString(RedeemActivity.EXTRA_PRODUCT_ITEM_CODE);
		
		// Must run before the adapter is built, because options is passed to its constructor.
		loadData();
		
    	adapter = new OptionAdapter(getActivity(), options,
    			com.pelvatix.oxygen.R.layout.myrewards_options_list_item);
    	
    	list = (ListView) view.findViewById(android.R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// The option code is read from the keyed tag that bindItem set, not from the row
				// id.
				RedeemOptionDialogListener listener = (RedeemOptionDialogListener) getTargetFragment();
		        listener.onFinishedDialog((String)view.getTag(com.pelvatix.oxygen.R.id.product_option_code));
				getDialog().dismiss();
			}
		});
	}
    
    private void loadData() {
    	// Only the first product whose code matches is used.
    	Product.Item selectedProduct = new Select()
		.from(Product.Item.class)
		.where("code=?", productCode)
		.executeSingle();
    	
        options = selectedProduct.getOptions();
    }
    
    private class OptionAdapter extends ListAdapter<Product.Option> {
		public OptionAdapter(Context context, List<Product.Option> result,
				int resourceId) {
			super(context, result, resourceId);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so clicks identify options through the view tag instead.
			return 0;
		}

		@Override
		protected void bindItem(View view, ViewHolder holder,
				final Product.Option item, int position) {
			TextView optionView = (TextView)view.findViewById(com.pelvatix.oxygen.R.id.option);
			// Example: an option worth 500 points named Gift shows as "500 pts = Gift".
			optionView.setText(item.points + " pts = " + item.name);
			// The click handler casts this tag to String.
			view.setTag(com.pelvatix.oxygen.R.id.product_option_code, item.id);
		}
	}

}
