/*
 * Shows one device's details and the parental-control rule that covers it, and lets the user
 * switch its internet access, open technical info, edit the device or pick another rule. The
 * loader from getLoader reads the device id from the fragment arguments and fills the shared
 * modelData with that device and the RuleInfo listing its MAC. updateUI then binds that ViewModel
 * through holder. The listeners read modelData, so they depend on a load having finished. Each
 * change is saved locally, queued with SyncManager.doUpdate and followed by a task request so
 * other screens refresh.
 */
package com.pelvatix.bhr4.device;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.bhr4.Bhr4Contracts;
import com.pelvatix.bhr4.Bhr4Metrics;
import com.pelvatix.bhr4.R;
import com.pelvatix.bhr4.common.BaseFragment;
import com.pelvatix.bhr4.models.Device;
import com.pelvatix.bhr4.models.Range;
import com.pelvatix.bhr4.models.Rule;
import com.pelvatix.bhr4.models.RuleInfo;
import com.pelvatix.bhr4.tasks.SyncManager;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.linea.ui.ModelLoader;
import com.pelvatix.linea.ui.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class DeviceDetailFragment extends BaseFragment<DeviceDetailFragment.ViewModel> {

	/**
	 * The hosting activity must implement ParentalClickListener; otherwise this cast throws
	 * ClassCastException on click.
	 */
	View.OnClickListener parentalClick = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {

			((Bhr4Contracts.ParentalClickListener)getActivity()).onParentalClick(modelData.device.getId());
		}
	};

	View.OnClickListener techDetailsClick = new View.OnClickListener() {

		@Override
		public void onClick(final View view) {

			Bhr4Metrics.trackEvent("Bhr4_DeviceDetail_Technical_Info_Click");

			// Passes the device id under the same extra key that getLoader reads from the fragment
			// arguments.
			Intent pIntent = new Intent(getActivity(), DeviceTechDetailActivity.class);
			ViewHolder.getHolder(view);
			pIntent.putExtra("com.pelvatix.bhr4.extra.device_id", modelData.device.getId());
			getActivity().startActivity(pIntent);
		}
	};

	/**
	 * Request code for the rule picker, handled in onActivityResult.
	 */
	public static final int REQUEST_PICK_RULE = 12355;

	/**
	 * Sends the id of the rule currently shown, not the device id, to the activity as a
	 * RuleSelectedListener.
	 */
	View.OnClickListener ruleViewClick = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {

			Bhr4Metrics.trackEvent("Bhr4_DeviceDetail_ParentalControl_Click");

			((Bhr4Contracts.RuleSelectedListener)getActivity()).onRuleSelected(modelData.info.getId());
		}

	};

	CompoundButton.OnCheckedChangeListener iNetStatusChange = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked) {

			Bhr4Metrics.trackEvent("Bhr4_DeviceDetail_Enable_Click", isChecked
					? "true"
					: "false");

			holder.getView(R.id.label_inetstatus).setEnabled(isChecked);
			holder.getTextView(R.id.label_inetstatus).setText(isChecked
					? "Enabled"
					: "Disabled");

			// A checked switch means access is allowed, so blocked is its inverse. The device is
			// saved before the sync and the change notification, so both see the new value.
			modelData.device.blocked = !isChecked;
			modelData.device.save();
			SyncManager.doUpdate(modelData.device);
            TaskManager.requestTaskExecution(getActivity(), Bhr4Contracts.TASK_DEVICES);
			// Notifying the Device URI lets loaders that watch devices reload with the new blocked
			// state.
			getActivity().getContentResolver().notifyChange(ContentProvider.createUri(Device.class), null);
		}
	};

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        switch(requestCode)
        {
            // Request 1001 only reloads, and only when the result is RESULT_OK.
            case Bhr4Contracts.REQUEST_CODE_PARENTAL_CONTROL_SCREEN: {
                if(resultCode == Activity.RESULT_OK){
                    restartLoader();
                }
                break;
            }
            case REQUEST_PICK_RULE: {
                if (resultCode != Activity.RESULT_OK || data == null) {
                    break;
                }
                // The MAC is taken off the rule shown now, and that rule is synced before anything
                // else. This keeps the device in at most one rule, including when the picker
                // returns full access.
                modelData.info.rule.devices.remove(modelData.device.mac);
                modelData.info.save();
                SyncManager.doUpdate(modelData.info);
                
                
                // A missing extra yields 0. The value is boxed, so the comparison with -1 below
                // unboxes it.
                Long ruleInfoId = data.getLongExtra("com.pelvatix.bhr4.extra.ruleinfo_id",0);
                
                // is full access
                if(ruleInfoId==RuleInfo.ID_FULL_ACCESS) {
                    // Full access adds the MAC to no rule. The next load finds no rule holding the
                    // MAC and falls back to createFullAccess.
                    ContentProvider.notify(RuleInfo.class);
                } else {
                    // get ruleinfo from database
                    modelData.info = new Select().from(RuleInfo.class).where("_id=?", ruleInfoId).executeSingle();
                    modelData.info.rule.devices.add(modelData.device.mac);
                    modelData.info.save();
                    SyncManager.doUpdate(modelData.info);
                    
                }
                TaskManager.requestTaskExecution(getActivity(), Bhr4Contracts.TASK_RULES);
                // Uses loader id 0 with the same arguments. LoaderManager reuses an existing
                // loader with that id rather than restarting it.
                getLoaderManager().initLoader(0, getArguments(), this);
            }
        }
    }

    
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {

        inflater.inflate(R.menu.bhr4_devicedetail, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // Only menu_edit is consumed. Any other item returns false, so other handlers still get
        // it.
        boolean result = false;
        switch (item.getItemId()) {
        case R.id.menu_edit:
        	((Bhr4Contracts.DeviceEditListener)getActivity()).onDeviceEdit(modelData.device.getId());
            result = true;
            
            break;
                   
        }

        return result;
    }
    
	@Override
	protected int getLayoutResourceId() {

		return R.layout.bhr4_fragment_device_detail;
	}

	@Override
	protected String getTitle() {

		return "Device Info";
	}

	@Override
	protected void setupUI() {

	}

	/**
	 * Pairs the device with the rule that covers it. getResult never leaves info null, because of
	 * the full-access fallback.
	 */
	static class ViewModel {

		public Device device;
		public RuleInfo info;
	}

	@Override
	protected Loader<ViewModel> getLoader(final int loaderId, final Bundle args) {

		// The loader is built on the RuleInfo content URI, not the Device URI.
		return new ModelLoader<ViewModel>(getActivity(), ContentProvider.createUri(RuleInfo.class)) {

			@Override
			public DeviceDetailFragment.ViewModel getResult() {

				long id = args.getLong("com.pelvatix.bhr4.extra.device_id");
				// getResult assigns the shared modelData field directly, so the click listeners
				// act on this new object.
				modelData = new ViewModel();
				modelData.device = new Select().from(Device.class).where("_id=?", id).executeSingle();

				// The loop never breaks, so when several rules hold the MAC the last one in name
				// order wins. For example, if both "Bedtime" and "School" contain it, info becomes
				// "School".
				List<RuleInfo> rules = new Select().from(RuleInfo.class).orderBy("name").execute();
				for (RuleInfo info : rules) {
				    if(info.hasDevice(modelData.device.mac)) {
					modelData.info = info;
				    }
				}
				
				if(modelData.info == null) {
				    modelData.info = RuleInfo.createFullAccess();
                }

				return modelData;
			}
		};
	}

	@Override
	protected Uri getTaskUri() {

		return Bhr4Contracts.TASK_DEVICES;
	}

	@Override
	protected int getLoaderId() {

		// Every instance of this fragment class gets the same loader id.
		return DeviceDetailFragment.class.hashCode();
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
	protected void updateUI(final ViewModel mData) {

        // This flag only becomes true in the scheduled-block branch. The last block uses it to
        // decide whether the rule row stays clickable.
        boolean isMobileCompatible = false;

		holder.getTextView(R.id.name).setText(mData.device.name);
		holder.getTextView(R.id.status).setText(mData.device.getStatusLabel());
		holder.getTextView(R.id.status).setEnabled(mData.device.isActive());
		holder.getTextView(R.id.macaddress).setText(mData.device.mac);

		Switch inetStatus = (Switch)holder.getButton(R.id.inetstatus);
		// The switch shows allowed access, the inverse of blocked.
		inetStatus.setOnCheckedChangeListener(null);
		inetStatus.setChecked(!mData.device.blocked);

		holder.getView(R.id.label_inetstatus).setEnabled(!mData.device.blocked);
		holder.getTextView(R.id.label_inetstatus).setText(!mData.device.blocked
				? "Enabled"
				: "Disabled");

		inetStatus.setOnCheckedChangeListener(iNetStatusChange);
		holder.getView(R.id.techdetails).setOnClickListener(techDetailsClick);

        // Ineligible devices hide both the parental and the internet-access sections. They then
        // fall through to the disabling block at the end.
        if(!mData.device.pcEligibility) {
            holder.getView(R.id.parental_control_header).setVisibility(View.GONE);
            holder.getView(R.id.parental_control_layout).setVisibility(View.GONE);
            holder.getView(R.id.internet_access_header).setVisibility(View.GONE);
            holder.getView(R.id.internet_access_layout).setVisibility(View.GONE);
        } else {
            
            holder.getView(R.id.parental_control_header).setVisibility(View.VISIBLE);
            holder.getView(R.id.parental_control_layout).setVisibility(View.VISIBLE);
            holder.getView(R.id.internet_access_header).setVisibility(View.VISIBLE);
            holder.getView(R.id.internet_access_layout).setVisibility(View.VISIBLE);

            // With no rule, or a disabled one, the row shows full access and stays clickable. It
            // returns early, so the greying at the end is skipped even for a blocked device.
            if (mData.info == null || mData.info.rule == null || !mData.info.rule.enabled) {
                holder.getTextView(R.id.schedule).setText(R.string.bhr4_parental_full_access);
                holder.getView(R.id.parental_control_layout).setOnClickListener(parentalClick);

                holder.getTextView(R.id.schedule).setEnabled(true);
                holder.getTextView(R.id.scheduleLabel).setEnabled(true);
                holder.getImageView(R.id.imageSchedule).setVisibility(View.GONE);
                holder.getTextView(R.id.schedule).setTextColor(getResources().getColor(android.R.color.black));
                holder.getView(R.id.chevron).setVisibility(View.VISIBLE);
                return;
            }
            else {

                // Only access type 2 with activeDuring set is rendered as a schedule. Every other
                // rule shows the unsupported text and is greyed at the end.
                if (mData.info.rule.accessType == Rule.ACCESS_TYPE_BLOCK_ALL && mData.info.rule.schedule.activeDuring == true) {
                    isMobileCompatible = true;
                    holder.getTextView(R.id.schedule).setTextColor(getResources().getColor(R.color.brand02));
                    holder.getView(R.id.chevron).setVisibility(View.VISIBLE);
                    holder.getView(R.id.parental_control_layout).setOnClickListener(parentalClick);
                    holder.getTextView(R.id.schedule).setEnabled(true);
                    holder.getTextView(R.id.scheduleLabel).setEnabled(true);

                    String scheduleInfo = "Block Access ";
                    // Only the first segment and its first hour range are shown, so both lists
                    // must be non-empty or get(0) throws.
                    ArrayList<Integer> daysOfTheWeek = (ArrayList<Integer>) mData.info.rule.schedule.segments.get(0).daysOfTheWeek;
                    Range range = mData.info.rule.schedule.segments.get(0).hourRanges.get(0);
                    scheduleInfo += range.getStartTime() + " - " + range.getEndTime();
                    // A start hour later than the end hour means the block wraps past midnight.
                    // For example, 22 to 6 adds "(on the next day)".
                    if (range.startTimeHour > range.endTimeHour) {
                        scheduleInfo += " (on the next day) on";
                    } else {
                        scheduleInfo += " on";
                    }
                    // Day numbers 0 to 6 map to Monday through Sunday, and each adds " Xxx,". For
                    // example, [0, 2] ends as "on Mon, Wed,". Other numbers add nothing.
                    for (int i = 0; i < daysOfTheWeek.size(); i++) {
                        if (daysOfTheWeek.get(i) == 6) {
                            scheduleInfo += "  Sun,";
                        } else if (daysOfTheWeek.get(i) == 0) {
                            scheduleInfo += " Mon,";
                        } else if (daysOfTheWeek.get(i) == 1) {
                            scheduleInfo += " Tue,";
                        } else if (daysOfTheWeek.get(i) == 2) {
                            scheduleInfo += " Wed,";
                        } else if (daysOfTheWeek.get(i) == 3) {
                            scheduleInfo += " Thu,";
                        } else if (daysOfTheWeek.get(i) == 4) {
                            scheduleInfo += " Fri,";
                        } else if (daysOfTheWeek.get(i) == 5) {
                            scheduleInfo += " Sat,";
                        }

                    }
                    // Drops the comma left by the last day, so "Mon, Wed," becomes "Mon, Wed".
                    scheduleInfo = scheduleInfo.substring(0, scheduleInfo.length() - 1);
                    holder.getTextView(R.id.schedule).setText(scheduleInfo);
                    holder.getTextView(R.id.schedule).setTextColor(getResources().getColor(R.color.brand02));
                    holder.getImageView(R.id.imageSchedule).setVisibility(View.VISIBLE);
                    holder.getImageView(R.id.imageSchedule).setImageResource(mData.info.rule.enabled ? R.drawable.icon_bhr4_schedule_big : R.drawable.icon_bhr4_schedule_big_disabled);
                }
                else {
                    holder.getTextView(R.id.schedule).setText(R.string.bhr4_parental_control_not_supprted_type);
                    holder.getTextView(R.id.schedule).setEnabled(false);
                    holder.getTextView(R.id.scheduleLabel).setEnabled(false);
                    holder.getTextView(R.id.schedule).setTextColor(getResources().getColor(R.color.grey05));
                   
                }
                
            }
        }

        // Reached by ineligible devices, unsupported rules and blocked devices with a supported
        // schedule. In the last case the schedule text stays, but the row is greyed and can no
        // longer be clicked.
        if(mData.device.blocked || !  isMobileCompatible) {

			holder.getView(R.id.parental_control_layout).setOnClickListener(null);

			holder.getTextView(R.id.schedule).setEnabled(false);
			holder.getTextView(R.id.scheduleLabel).setEnabled(false);

			holder.getTextView(R.id.schedule).setTextColor(getResources().getColor(R.color.grey04));
			holder.getView(R.id.chevron).setVisibility(View.GONE);
			holder.getImageView(R.id.imageSchedule).setImageResource(R.drawable.icon_bhr4_schedule_big_disabled);
		}
	}
}
