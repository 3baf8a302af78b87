/*
 * Gives the rewards screens their shared behaviour. It has launch helpers that open the other
 * rewards activities and cart helpers that allow a single cart entry or start checkout. It also
 * formats phone numbers and point totals. The options dialog and the more-info dialog are shown
 * only while isAttached holds, and the options dialog reports back to the calling fragment as its
 * target. bm stays null until onViewCreated runs, so subclasses may use it only after that.
 */
package com.pelvatix.rewards.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.pelvatix.oxygen.R;
import com.pelvatix.rewards.service.model.Cart;
import com.pelvatix.util.BitmapManager;

public class MyRewardsBaseFragment extends SherlockFragment {
	/**
	 * Image loader that subclass list rows use, for example the bindView of RedeemFragment's
	 * adapter.
	 */
	BitmapManager bm;
	public static final int REQUEST_CODE_OPTIONS_DIALOG = 100;

	/**
	 * Does nothing here. PointsHistoryActivity calls it on both tab fragments when its account
	 * task succeeds, so subclasses override it to redraw with fresh data.
	 */
	public void bindData() {
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, subclass onCreateOptionsMenu and onOptionsItemSelected overrides such as
		// those in RedeemFragment are never called.
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The application context is passed rather than the activity, so what the manager keeps is
		// not tied to this screen.
		bm = BitmapManager.getInstance(
				getActivity().getApplicationContext(),
				1);
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Returns whether the activity and fragment are in attached state.
	 * 
	 * @return boolean
	 */
	protected boolean isAttached() {
		// Async callbacks and dialog helpers check this first, because getActivity is null before
		// attach and after detach.
		return getActivity() != null && isAdded() && !isDetached();
	}
	
	protected void launchPointsSummary() {
		Intent pointsSummaryIntent = new Intent(getActivity(), RewardsSummaryActivity.class);
		getActivity().startActivity(pointsSummaryIntent);
	}
	
	protected void launchEarnPoints() {
		Intent earnPointsIntent = new Intent(getActivity(), EarnPointsActivity.class);
		getActivity().startActivity(earnPointsIntent);
	}
	
	protected void launchRedeemPoints() {
		Intent redeemPointsIntent = new Intent(getActivity(), RedeemActivity.class);
		getActivity().startActivity(redeemPointsIntent);
	}

	protected void launchReferAFriend() {
		Intent referAFriendIntent = new Intent(getActivity(), ReferAFriendActivity.class);
		getActivity().startActivity(referAFriendIntent);
	}
	
	/**
	 * The cart holds at most one entry, so any existing entry blocks the add. Otherwise
	 * Cart.canAdd checks the item code, action id and quantity, and a refusal shows the
	 * not-enough-points message. On success a new Cart row is saved with itemActionId as its
	 * itemId; productItemCode is used only for the check. Every outcome ends in an alert.
	 */
	protected void addToShoppingCart(String productItemCode, String itemActionId, int quantity, int shipmentChoiceId) {
		if (!Cart.isCartEmpty()) {
			showMessage(R.string.myrewards_error_cart_cant_add_more_item);
		}else {
			boolean bCanAdd = Cart.canAdd(productItemCode, itemActionId, quantity);
			if (bCanAdd) {
				Cart shoppingCart = new Cart();
				shoppingCart.itemId = itemActionId;
				shoppingCart.quantity = quantity;
				shoppingCart.shipmentChoiceId = shipmentChoiceId;
				shoppingCart.save();
				showMessage(R.string.myrewards_info_item_added_to_cart);
			}else {
				showMessage(R.string.myrewards_error_not_enough_points);
			}
		}
	}
	
	protected void launchShoppingCart() {
		Intent shoppingCartIntent = new Intent(getActivity(), ShoppingCartActivity.class);
		getActivity().startActivity(shoppingCartIntent);
	}
	
	protected void launchExpiringPoints() {
		Intent expiringPointsIntent = new Intent(getActivity(), ExpiringPointsActivity.class);
		getActivity().startActivity(expiringPointsIntent);
	}
	
	protected void launchPointsHistory() {
		Intent expiringPointsIntent = new Intent(getActivity(), PointsHistoryActivity.class);
		getActivity().startActivity(expiringPointsIntent);
	}
	
	protected void launchCheckout() {
		// Checkout opens only when the cart is non-empty; otherwise an alert says it is empty.
		if (Cart.isCartEmpty()) {
			showMessage(R.string.myrewards_shopping_cart_is_empty);
		} else {
			Intent checkoutIntent = new Intent(getActivity(), CheckoutActivity.class);
			getActivity().startActivity(checkoutIntent);
		}
	}
	
	protected void launchHelp() {
		Intent helpIntent = new Intent(getActivity(), HelpActivity.class);
		getActivity().startActivity(helpIntent);
	}

	protected void launchFAQ() {
		Intent faqIntent = new Intent(getActivity(), FAQActivity.class);
		getActivity().startActivity(faqIntent);
	}

	protected void launchContactUs() {
		Intent contactusIntent = new Intent(getActivity(), ContactUsActivity.class);
		getActivity().startActivity(contactusIntent);
	}
	
	protected void launchTC() {
		Intent tcIntent = new Intent(getActivity(), TCActivity.class);
		getActivity().startActivity(tcIntent);
	}
	
	/**
	 * Example: "+1 (555) 123-4567" has length 17, so the leading "+" and then the "1" are
	 * stripped, and the replacements below leave "5551234567". The length test runs on the raw
	 * input before punctuation is removed, so a bare 10-character "1234567890" keeps its leading
	 * 1.
	 */
	protected String unFormatTN(String tn) {
		String sTN = tn;
		
		if(sTN.length() != 10){
			if(sTN.indexOf("+") == 0)
				sTN = sTN.substring(1);
			if(sTN.indexOf("1") == 0)
				sTN = sTN.substring(1);
		}

		//Remove these special characters
		sTN = sTN.replace("(", "");
		sTN = sTN.replace(")", "");
		sTN = sTN.replace("-", "");
		sTN = sTN.replace(".", "");
		sTN = sTN.replace(" ", "");
		return sTN;
	}	

	/**
	 * Format the points string.
	 * @param pointsString
	 * @return
	 */
	protected String formatPointsString(String pointsString) {
		String formattedString = "";
		// Null and empty both give an empty string, and strings of up to three characters come
		// back unchanged.
		if (TextUtils.isEmpty(pointsString)) {
			formattedString = "";
		}else {
			if (pointsString.length() < 4) {
				formattedString = pointsString;
			} else {
				StringBuilder sb = new StringBuilder(pointsString);
				// Commas go in every three digits, counting from the right, and working right to
				// left keeps the lower insert positions valid. Example: "1234567" gets a comma at
				// 4 ("1234,567") and then at 1 ("1,234,567"). The loop stops once i is zero or
				// less, so no leading comma appears.
				for (int i = sb.length() - 3; i > 0; i -= 3) {
					sb.insert(i, ",");
				}
				formattedString = sb.toString();
			}
		}
		
		return formattedString; 
	}
	
	protected void loadOptionsDialog(String productId) {
		// show the popup
		if (isAttached()) {
			// The dialog reads the product code from these arguments to look up the options. On a
			// tap it casts its target, set below with REQUEST_CODE_OPTIONS_DIALOG, to
			// RedeemOptionDialogListener, so the calling subclass must implement that interface.
			RedeemOptionDialogFragment rewards = new RedeemOptionDialogFragment();
			Bundle bundle = new Bundle();
			bundle.putString(RedeemActivity.EXTRA_PRODUCT_ITEM_CODE, productId);
			rewards.setArguments(bundle);
			rewards.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
			rewards.setShowsDialog(false);

			rewards.setTargetFragment(this, REQUEST_CODE_OPTIONS_DIALOG);
			rewards.show(getActivity().getSupportFragmentManager(), "reward_options_tag");
		}
	}

	/**
	 * Load more info dialog.
	 * @param descripton
	 */
	protected void loadMoreInfoDialog(String descripton) {
		if (isAttached()) {
			// The description travels as an argument under MORE_INFO_DATA.
			MoreInfoDialogFragment rewards = new MoreInfoDialogFragment();
			Bundle bundle = new Bundle();
			bundle.putString(MoreInfoDialogFragment.MORE_INFO_DATA, descripton);
			rewards.setArguments(bundle);
			rewards.show(getActivity().getSupportFragmentManager(), "reward_more_info_tag");
		}
	}

	/**
	 * Needs an attached activity for the builder. The OK button only dismisses, so each message is
	 * informational.
	 */
	private void showMessage(int message) {
		AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.myrewards_title).setMessage(message)
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create();
		alertDialog.show();
	}
}
