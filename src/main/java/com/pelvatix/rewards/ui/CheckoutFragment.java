/*
 * Shows the checkout total for the stored cart, fills in the owner's name and address after an
 * account info refresh, and submits the order. onAttach registers two task listeners and starts
 * the refresh; onDetach removes them. The listeners swap the place-order button and a progress bar
 * and report outcomes in non-cancelable dialogs that may return to the rewards summary.
 */
package com.pelvatix.rewards.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.android.analytics.Track;
import com.pelvatix.incubate.jibe.Tasker;
import com.pelvatix.jibe.TaskStatusListener;
import com.pelvatix.oxygen.R;
import com.pelvatix.rewards.RewardsMetrics;
import com.pelvatix.rewards.service.jibe.AccountActivityUnit;
import com.pelvatix.rewards.service.jibe.AccountInfoUnit;
import com.pelvatix.rewards.service.jibe.RewardsSummaryUnit;
import com.pelvatix.rewards.service.jibe.SubmitOrderUnit;
import com.pelvatix.rewards.service.model.AccountInfoResponse;
import com.pelvatix.rewards.service.model.AccountInfoResponse.AccountInfo;
import com.pelvatix.rewards.service.model.AccountInfoResponse.AccountInfo.Owner;
import com.pelvatix.rewards.service.model.AccountInfoResponse.AccountInfo.RedeemMessage;
import com.pelvatix.rewards.service.model.AccountInfoResponse.AccountInfo.ShippingAddress;
import com.pelvatix.rewards.service.model.Cart;
import com.pelvatix.rewards.service.model.Product;
import com.pelvatix.thebe.util.WebViewUtil;

@SuppressWarnings("deprecation")
public class CheckoutFragment extends MyRewardsBaseFragment
{
	TextView totalValue;
	TextView quantity;
	TextView customerName;
	TextView customerComany;
	TextView address1;
	TextView address2;

	Button placeYourOrder;
	LinearLayout progress;
	/**
	 * Passed to showMessage, so OK after success leaves checkout while OK after a failure only
	 * closes the dialog.
	 */
	boolean orderPlacedSuccessfully = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.myrewards_checkout_fragment, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		totalValue = (TextView) view.findViewById(R.id.total_value);
		quantity = (TextView) view.findViewById(R.id.total_quantity);
		customerName = (TextView) view.findViewById(R.id.customer_name);
		customerComany = (TextView) view.findViewById(R.id.customer_company);
		address1 = (TextView) view.findViewById(R.id.address1);
		address2 = (TextView) view.findViewById(R.id.address2);
		progress=(LinearLayout)view.findViewById(R.id.rewards_submit_order_progress);
		placeYourOrder = (Button) view.findViewById(R.id.place_your_order);
		placeYourOrder.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Results of the submission arrive in taskListener, registered in onAttach.
				Tasker.execute(getActivity(), SubmitOrderUnit.class);
				setProgressVisibility(true);
			}
		});
		loadData();
	}

	/**
	 * Shows either the place-order button or the progress bar.
	 */
	private void setProgressVisibility(boolean b)
	{
		if(b)
		{
			placeYourOrder.setVisibility(View.GONE);
			progress.setVisibility(View.VISIBLE);
		}
		else
		{
			placeYourOrder.setVisibility(View.VISIBLE);
			progress.setVisibility(View.GONE);
		}
	}

	@Override
	public void onAttach(Activity activity)
	{
		// Each listener is registered before its task is started, so the account refresh on the
		// next line reports to accountListener.
		Tasker.registerListener(AccountInfoUnit.class, accountListener);
		Tasker.execute(getActivity(), AccountInfoUnit.class);
		Tasker.registerListener(SubmitOrderUnit.class, taskListener);
		super.onAttach(activity);
	}

	@Override
	public void onDetach()
	{
		Tasker.unregisterListener(taskListener);
		Tasker.unregisterListener(accountListener);
		super.onDetach();
	}

	private void loadData()
	{
		// Reads the first cart row and its option; the total covers every row, while quantity and
		// option name come from this row. Example: one row of 2 x 400 shows quantity 2 and 800 via
		// formatPointsString, then pts and the option name.
		Cart cart = new Select().from(Cart.class).executeSingle();
		String itemId = cart.itemId;
		Product.Option option = new Select().from(Product.Option.class).where("id=?", itemId).executeSingle();
		String valueText = formatPointsString(""+Cart.totalCartPoints()) +" pts (" + option.name + ")";
		
		quantity.setText("" + cart.quantity);
		totalValue.setText(valueText);
	}

	TaskStatusListener accountListener = new TaskStatusListener()
	{

		@Override
		public void onStarted(Bundle data)
		{
			// Views are touched only while isAttached() is true.
			if (isAttached())
			{
				setProgressVisibility(true);
			}
		}

		@Override
		public void onSuccess(Bundle data)
		{
			if (isAttached())
			{
				setProgressVisibility(false);
				// Reads the first stored owner and address rows; a missing one leaves that text
				// unchanged.
				Owner owner = new Select().from(Owner.class).executeSingle();
				ShippingAddress address = new Select().from(ShippingAddress.class).executeSingle();
				if (owner != null)
				{
					customerName.setText(owner.firstName + " " + owner.lastName);
				}
				if (address != null)
				{
					String addressFull = "";
					String street = address.street;
					String city = address.city;
					String state = address.state;
					String country = address.country;
					String zip = address.zip;
					// Puts street, city, state and zip on one line and country on the next,
					// dropping null parts; a null zip leaves a space. Example: S, C, T, Z, N gives
					// "S, C, T Z" then "N".
					addressFull += (street != null) ? (street + ", ") : "";
					addressFull += (city != null) ? (city + ", ") : "";
					addressFull += (state != null) ? (state + " ") : "";
					addressFull += (zip != null) ? zip : " ";
					addressFull += "\n";	
					addressFull += (country != null) ? (country + "") : "";
					address1.setText(addressFull);
				}
			}
		}

		@Override
		public void onError(Bundle data, Exception ex)
		{
			// Logged whether attached or not; the dialog needs an attached fragment.
			Track.error("Error refreshing rewards account info", ex);
			if (isAttached())
			{
				onAccountInfoError();
			}
		}
	};

	TaskStatusListener taskListener = new TaskStatusListener()
	{
		@Override
		public void onSuccess(Bundle data)
		{
			if (isAttached())
			{
				// The progress bar is hidden but the button stays gone, so no second order can
				// start before the dialog leaves checkout.
				orderPlacedSuccessfully = true;
				progress.setVisibility(View.GONE);
				// The order number comes from the result bundle and is sent with the completion
				// event.
				String orderNumber = data.getString("order_number");
				showMessage(getString(R.string.myrewards_order_placed_successfully), orderPlacedSuccessfully);
				RewardsMetrics.trackEvent("SocialRewards_RedeemPoints_completed", "Order Number"
						+ "=" + orderNumber);
			}
		}

		@Override
		public void onError(Bundle data, Exception ex)
		{
			Track.error("Error placing the order", ex);
			if (isAttached())
			{				
				// Restores the button so the user can retry after closing the dialog.
				setProgressVisibility(false);
				orderPlacedSuccessfully = false;
				
				showMessage(getString(R.string.myrewards_order_placed_failure), orderPlacedSuccessfully);
	
				RewardsMetrics.trackEvent("SocialRewards_RedeemPoints_cancelled", "error" + "="
						+ ((ex != null) ? ex.getMessage() : "unknown error"));
			}
		}

		@Override
		public void onFinished(Bundle data)
		{
			// Starts the summary and account activity units so they reload after the order
			// attempt.
			Tasker.execute(getActivity(), RewardsSummaryUnit.class);
			Tasker.execute(getActivity(), AccountActivityUnit.class);
		}
	};

	/**
	 * If stored account info says redeeming is not allowed and has a redeem message, that message
	 * gets its own two-button dialog; otherwise firstError, or the generic failure text, is shown
	 * and OK leaves checkout.
	 */
	private void onAccountInfoError()
	{
		String msg = getString(R.string.myrewards_order_placed_failure);
		final AccountInfoResponse info = new Select().from(AccountInfoResponse.class).executeSingle(true);
		final AccountInfo accountInfo = new Select().from(AccountInfo.class).executeSingle(true);
		if (accountInfo != null)
		{
			// The redeem message is fetched as a separate row and set on accountInfo before the
			// check below.
			accountInfo.redeemMessage = new Select().from(RedeemMessage.class).executeSingle(true);
		}

		if (accountInfo != null && !accountInfo.canRedeem && accountInfo.redeemMessage != null)
		{
			msg = accountInfo.redeemMessage.message;
			AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.myrewards_title).setMessage(msg)
					.setNegativeButton(R.string.button_cancel, new Dialog.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{

							Intent pointsSummaryIntent = new Intent(getActivity(), MyRewardsActivity.class);
							pointsSummaryIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							pointsSummaryIntent.putExtra("redirect_to_summary", true);
							getActivity().startActivity(pointsSummaryIntent);
							getActivity().finish();
						}
					}).setPositiveButton(accountInfo.redeemMessage.title, new Dialog.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{
							try
							{
								PendingIntent intent;
								// Type HTTP, in any case, opens httpUrl in the web view activity;
								// other types view the action URI with nav_root set. Either is
								// sent through a one-shot PendingIntent.
								if (accountInfo.redeemMessage.type.equalsIgnoreCase("HTTP"))
								{
									Intent webIntent = WebViewUtil.getIntentForWebActivity(accountInfo.redeemMessage.httpUrl, null);
									webIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									intent = PendingIntent.getActivity(getActivity(), 0, webIntent, PendingIntent.FLAG_ONE_SHOT);
								} else
								{
									Intent aintent;
									aintent = new Intent(Intent.ACTION_VIEW, Uri.parse(accountInfo.redeemMessage.action));
									aintent.putExtra("nav_root", true);
									aintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									intent = PendingIntent.getActivity(getActivity(), 0, aintent, PendingIntent.FLAG_ONE_SHOT);
								}
								intent.send();
							} catch (Exception ex)
							{
								// Any failure building or sending the intent is only logged;
								// checkout still finishes below.
								Track.error("Error handling rewards redeemMessage action", ex);
							}
							getActivity().finish();
						}
					}).create();
			alertDialog.setCancelable(false);
			alertDialog.show();

		} else
		{
			if (info != null && info.firstError != null)
			{
				msg = info.firstError;
			}
			showMessage(msg, true);
		}

	}

	/**
	 * Non-cancelable OK dialog; with finish true, OK opens MyRewardsActivity with
	 * redirect_to_summary, clearing activities above it, and finishes checkout.
	 */
	private void showMessage(String message, final boolean finish)
	{		
		AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.myrewards_title).setMessage(message)
				.setPositiveButton(R.string.button_ok, new Dialog.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{						
						if (finish)
						{
							Intent pointsSummaryIntent = new Intent(getActivity(), MyRewardsActivity.class);
							pointsSummaryIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							pointsSummaryIntent.putExtra("redirect_to_summary", true);
							getActivity().startActivity(pointsSummaryIntent);
							getActivity().finish();

						}
					}
				}).create();
		alertDialog.setCancelable(false);
		alertDialog.show();
	}
}
