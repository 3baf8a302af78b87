/*
 * Shows the router's details and two lists of wireless networks, home and guest, on one screen. A
 * ModelLoader given the Router and Wifi content URIs builds a ViewModel, and updateUI fills the
 * text fields and hands each list to a Repeater through WifiAdapter. Tapping a primary or
 * secondary network opens WifiDetailActivity for a result. When that screen returns, the loader is
 * restarted so the lists reload. Any other network is handed to the activity's guest management
 * callback.
 */
package com.pelvatix.bhr4.wifi;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.bhr4.Bhr4Contracts;
import com.pelvatix.bhr4.Bhr4Metrics;
import com.pelvatix.bhr4.R;
import com.pelvatix.bhr4.common.BaseFragment;
import com.pelvatix.bhr4.models.Router;
import com.pelvatix.bhr4.models.Wifi;
import com.pelvatix.linea.ui.ModelLoader;
import com.pelvatix.linea.ui.ViewHolder;
import com.pelvatix.unity.Repeater;

import java.util.List;

public class WifiListFragment extends BaseFragment<WifiListFragment.ViewModel> {

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case Bhr4Contracts.REQUEST_CODE_WIFI_DETAIL_SCREEN:
			// The id must equal getLoaderId's value so this replaces the running loader instead of
			// starting a second one.
			getLoaderManager().restartLoader(WifiListFragment.class.hashCode(), getArguments(), this);
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected Loader<ViewModel> getLoader(int id, Bundle args) {
		return new ModelLoader<ViewModel>(getActivity(), ContentProvider.createUri(Router.class), ContentProvider.createUri(Wifi.class)) {

			@Override
			public ViewModel getResult() {
				ViewModel model = new ViewModel();
				// getResult queries again on each load; executeSingle gives one router row, or
				// null when the table is empty.
				model.router = new Select().from(Router.class).executeSingle();
				model.homeWifi = Wifi.getHomeWifi();
				model.guestWifi = Wifi.getGuestWifi();
				return model;
			}

		};
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.bhr4_fragment_wifi_list;
	}

	@Override
	protected void setupUI() {
	}

	@Override
	protected String getTitle() {
		return getString(R.string.title_bhr4_wifi);
	}

	@Override
	protected Class getDataClass() {
		return ViewModel.class;
	}

	@Override
	protected String getDataQuery() {
		return null;
	}

	@Override
	protected void updateUI(ViewModel mData) {
		// With no router row nothing is drawn, not even the wifi lists.
		if ((mData != null) && (mData.router != null)) {
			holder.getTextView(R.id.ip).setText(mData.router.ip);
			holder.getTextView(R.id.mac).setText(mData.router.mac);
			// For example make "A", model "B" and type "C" show as "A, B, C".
			holder.getTextView(R.id.makemodeltype).setText(mData.router.make + ", " + mData.router.model + ", " + mData.router.type);
			holder.getTextView(R.id.serialNumber).setText(mData.router.serialNumber);

			// The spinner is hidden only once this list has loaded; a null list leaves it showing.
			if (mData.homeWifi != null) {
				holder.getView(R.id.progressBar1).setVisibility(View.GONE);
				Repeater repeaterHome = (Repeater) holder.getView(R.id.repeaterHome);
				repeaterHome.setAdapter(new WifiAdapter(getActivity(), R.layout.list_item_1_text, R.id.text1, mData.homeWifi)).setDividerResource(R.layout.bhr4_listitem_divider);
			}

			if (mData.guestWifi != null) {
				holder.getView(R.id.progressBar2).setVisibility(View.GONE);
				Repeater repeaterGuest = (Repeater) holder.getView(R.id.repeaterGuest);
				repeaterGuest.setAdapter(new WifiAdapter(getActivity(), R.layout.list_item_1_text, R.id.text1, mData.guestWifi)).setDividerResource(R.layout.bhr4_listitem_divider);
			}
		}
	}

	/**
	 * Keeps its own reference to the list so getView can read items and the list size.
	 */
	public class WifiAdapter extends ArrayAdapter<Wifi> {
		List<Wifi> wifis;

		public WifiAdapter(Context context, int resource, int textViewId, List<Wifi> wifis) {
			super(context, resource, textViewId, wifis);
			this.wifis = wifis;
		}

		@Override
		public View getView(int position, View itemView, ViewGroup parent) {
			if (itemView == null) {
				// Recycled rows are reused as they are, so every field and the click listener
				// below are set again on each call.
				itemView = inflater.inflate(R.layout.bhr4_listitem_wifi, parent, false);

			}

			ViewHolder holder = ViewHolder.getHolder(itemView);
			final Wifi wifi = wifis.get(position);
			// The type label is appended only when the list has more than one entry: ssid "Home"
			// with label "X" shows "Home - X" in a two-item list, but plain "Home" in a one-item
			// list.
			holder.getTextView(R.id.text1).setText(wifi.ssid + ((wifis.size() > 1) && !TextUtils.isEmpty(wifi.getTypeLabel()) ? (" - " + wifi.getTypeLabel()) : ""));
			// Both branches set text, enabled state and activated state, so a recycled row never
			// keeps the previous network's look.
			if (wifi.enabled) {
				holder.getTextView(R.id.text2).setText("Enabled");
				holder.getTextView(R.id.text2).setEnabled(true);
				holder.getImageView(R.id.image1).setActivated(true);

			} else {
				holder.getTextView(R.id.text2).setText("Disabled");
				holder.getTextView(R.id.text2).setEnabled(false);
				holder.getImageView(R.id.image1).setActivated(false);

			}
			// Written literal-first, so a null pathID gives false here.
			if("guest2".equals(wifi.pathID)){
				holder.getImageView(R.id.image1).setEnabled(false);
			}else{
				holder.getImageView(R.id.image1).setEnabled(true);
			}
			
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only "primary" and "secondary", in any case, open the detail screen; every
					// other pathID takes the guest branch.
					if (wifi.pathID.equalsIgnoreCase("primary") || wifi.pathID.equalsIgnoreCase("secondary")) {
						Bhr4Metrics.trackEvent("Bhr4_Gateway_Settings_MyNetwork_Click");
						Intent wifiDetailIntent = new Intent();

						// The pager-mode extra is added only for multi-item lists; with one item
						// it is absent.
						if(wifis.size() > 1){
							wifiDetailIntent.putExtra("com.pelvatix.bhr4.wifi.ui.PAGER_MODE", false);
						}
						wifiDetailIntent.putExtra("com.pelvatix.bhr4.wifi.WIFI_FREQUENCY_MODE", wifi.radioFreq);
						wifiDetailIntent.setClass(getActivity(), WifiDetailActivity.class);
						// This request code is what onActivityResult checks before reloading the
						// lists.
						startActivityForResult(wifiDetailIntent, Bhr4Contracts.REQUEST_CODE_WIFI_DETAIL_SCREEN);
					} else {
						// The activity must implement ManageGuestListener, otherwise the cast on
						// the next line throws ClassCastException.
						Bhr4Metrics.trackEvent("Bhr4_Gateway_Settings_GuestNetwork_Click");
						((Bhr4Contracts.ManageGuestListener) getActivity()).onManageGuest();
					}
				}
			});

			return itemView;
		}

	}

	/**
	 * Filled by the loader's getResult; any field may be null, and updateUI checks each one.
	 */
	static class ViewModel {
		Router router;
	    List<Wifi> guestWifi;
	    List<Wifi> homeWifi;
	}

	@Override
	protected Uri getTaskUri() {
		return Bhr4Contracts.TASK_ROUTER;
	}

	@Override
	protected int getLoaderId() {
		return WifiListFragment.class.hashCode();
	}
}
