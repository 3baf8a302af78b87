/*
 * Shows one reward product for redemption and lets the user add a chosen points option to the
 * cart. The product item code arrives in the fragment arguments. loadData looks the item up in the
 * local database, fills the title, image, available points and an options spinner, and preselects
 * the first option. The spinner listener and onFinishedDialog both write the chosen option id into
 * itemActionCode. The add-to-cart button sends that id with the product code, a quantity of 1 and
 * the product's shipment choice. Menu invalidation after adding, and on every resume, keeps the
 * cart icon in step with Cart.
 */
package com.pelvatix.rewards.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.oxygen.R;
import com.pelvatix.rewards.RewardsMetrics;
import com.pelvatix.rewards.service.model.Cart;
import com.pelvatix.rewards.service.model.Product;
import com.pelvatix.rewards.service.model.RewardsSummary;
import com.pelvatix.thebe.util.AppUtil;

import java.util.List;

public class RedeemPointFragment extends MyRewardsBaseFragment implements RedeemOptionDialogFragment.RedeemOptionDialogListener {

	TextView title;
	ImageView redeemImage;
	ImageView moreInfo;
	RelativeLayout optionLayout;
	Spinner spinnerQuantity;
	Spinner spinnerPointsValue;
	Button btnAddToCart;
	TextView currentPoints;
	/**
	 * Spinner labels and option ids are parallel arrays filled together in loadData, so spinner
	 * position i maps to itemActionCodes[i].
	 */
	String[] values;
	String[] itemActionCodes;
	String[] quantities;

	boolean firsttime = true;
	
	/**
	 * Item code read from the arguments; every product lookup in this class filters on it.
	 */
	String productCode = "";
	/**
	 * Id of the option currently chosen: set from the first option in loadData, then overwritten
	 * by a spinner selection or by onFinishedDialog.
	 */
	String itemActionCode = "";

final int quantity = 1;
	
	/**
	 * Copied from the product in loadData and passed unchanged to addToShoppingCart.
	 */
	int shipmentChoiceId = 0;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.myrewards_redeem_point_fragment, null);
        		
        return view;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

		title = (TextView) view.findViewById(R.id.redeem_point_title);
		currentPoints = (TextView) view.findViewById(R.id.current_points);
		btnAddToCart = (Button) view.findViewById(R.id.add_to_cart);
		optionLayout = (RelativeLayout) view.findViewById(R.id.option_value);
		redeemImage = (ImageView) view.findViewById(R.id.redeem_point_image);
		moreInfo = (ImageView) view.findViewById(R.id.more_info);

		spinnerPointsValue = (Spinner) view.findViewById(R.id.spinner_points_value);
		spinnerQuantity = (Spinner) view.findViewById(R.id.spinner_quantity);
		
		RewardsMetrics.trackEvent("SocialRewards_RedeemPoints_started");
		
		// The key, leading space included, must match the one RedeemPointsActivity writes
		// character for character, or getString returns null and no product row is found.
		productCode = getArguments().getString(" com.pelvatix.rewards.ui.RedeemFragment.EXTRA_PRODUCT_ITEM_CODE");
		
		spinnerPointsValue.setOnItemSelectedListener(
				
				new AdapterView.OnItemSelectedListener() {
				
				    @Override
				    public void onItemSelected(AdapterView<?> arg0, View arg1, int selection, long arg3) {
				    	
				    	// The length check keeps a selection index outside the arrays from
				    	// throwing; in that case the previous option id stays.
				    	if(itemActionCodes != null && itemActionCodes.length > selection) {
				    		
				    		itemActionCode = itemActionCodes[selection];
				    	}
				    }
		
					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					
					}
			    });
		
		btnAddToCart.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
			
			    // Sends whichever option id is current at tap time; invalidating the menu
			    // afterwards makes onCreateOptionsMenu run again and pick the empty or full cart
			    // icon.
			    addToShoppingCart(productCode, itemActionCode, 1, shipmentChoiceId);
				
			    ((SherlockFragmentActivity)getActivity()).invalidateOptionsMenu();

			}
		});
		
		optionLayout.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
			
				loadOptionsDialog(productCode);
			}
		});
		
		moreInfo.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
			
				// Reads the item again on each tap rather than keeping the one from loadData, then
				// shows its description.
				Product.Item item = new Select().from(Product.Item.class).where("code=?", productCode).executeSingle();
				loadMoreInfoDialog(item.description);
			}
		});
		
		loadData();
    }

	/**
	 * Invalidates the menu on every resume so the cart icon reflects changes made on other
	 * screens, such as the cart itself.
	 */
	@Override
	public void onResume() {

		((SherlockFragmentActivity)getActivity()).invalidateOptionsMenu();
		
		super.onResume();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
				    
	    super.onCreateOptionsMenu(menu, inflater);
	    
	    // Inflates the cart item only while attached to an activity; otherwise the menu is left as
	    // the parent built it.
	    if(isAttached())
	    {
	    	inflater.inflate(R.menu.myrewards_menu, menu);

	    	MenuItem menuShoppingCart = menu.findItem(R.id.menuShoppingCart);
		    
	    	menuShoppingCart.setVisible(true);

	    	if (Cart.isCartEmpty())
	    		menuShoppingCart.setIcon(R.drawable.ic_menu_shopping_cart_0);
	    	else
	    		menuShoppingCart.setIcon(R.drawable.ic_menu_shopping_cart_1);
	    
	    }

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    		
		// Always true, so every menu item is reported as handled here, not only the cart entry.
		boolean result = true;
		
	    super.onOptionsItemSelected(item);
	    
		if (item.getItemId() == R.id.menuShoppingCart)
		{
			launchShoppingCart();
		}

	    return result;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) { 
		
		super.onActivityResult(requestCode, resultCode, data);
		
		if(requestCode == REQUEST_CODE_OPTIONS_DIALOG && resultCode == 0)
		{
			String id = data.getStringExtra(RedeemPointsActivity.EXTRA_SELECTED_ID);
			
			Product.Option option = new Select().from(Product.Option.class).where("id=?", id).executeSingle();
		}
	}
	
	/**
	 * Requires the product row to exist with at least one option, because options.get(0) is read
	 * without a check.
	 */
	private void loadData() {
		
		Product.Item selectedProduct = new Select().from(Product.Item.class).where("code=?", productCode).executeSingle();
		
		title.setText(Html.fromHtml(selectedProduct.name).toString());
		
		List<Product.Option> options = selectedProduct.getOptions();
		Product.Option firstOption  = options.get(0);
		
		itemActionCode = firstOption.id;
		shipmentChoiceId = selectedProduct.shipmentChoiceId;
		
		bm.setBitmap(redeemImage, AppUtil.BITMAP_LOADER, selectedProduct.icon_large);
		
		values = new String[options.size()];
		itemActionCodes = new String[options.size()];
		
		int i=0;
		
		for (Product.Option option : options) {
			// Label example: an option worth 500 points named Gift card gives the formatted 500
			// followed by " pts = Gift card".
			values[i] = formatPointsString("" + option.points) + " pts = " + option.name;
			itemActionCodes[i] = option.id;
			i++;
		}
		
		RewardsSummary.Summary summary = new Select().from(RewardsSummary.Summary.class).executeSingle();
		
		// With no stored summary row yet, the available points text keeps its layout value.
		if(summary != null && currentPoints != null) {
		
			currentPoints.setText(formatPointsString("" + summary.available));
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				getActivity(), android.R.layout.simple_list_item_1, values);
		
		spinnerPointsValue.setAdapter(adapter);
	}
		
	/**
	 * Callback from RedeemOptionDialogFragment: the option is fetched by id and its id becomes the
	 * one sent on add to cart; the spinner's shown selection does not change.
	 */
	@Override
	public void onFinishedDialog(String id) {
		
		Product.Option option = new Select().from(Product.Option.class).where("id=?", id).executeSingle();
        	
		itemActionCode = option.id;
	}
	
	/**
	 * Shows a titled alert whose OK button only dismisses it.
	 */
	private void showMessage(int message) {
		AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.myrewards_title).setMessage(message)
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();

		alertDialog.show();
	}
}
