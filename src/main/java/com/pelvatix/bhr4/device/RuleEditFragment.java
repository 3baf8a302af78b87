/*
 * Edits a rule in memory and saves it when Done is tapped. The loader either looks up an existing
 * RuleInfo by id or, when a device id is given, stores that Device in the device field and starts
 * from RuleInfo.createEmptyRule(). onLoadFinished makes that object the shared info that the click
 * handlers, the access radio group and the two list adapters change in place. Schedule segments
 * arrive as JSON through onActivityResult. Done copies the text fields in, adds the device's MAC,
 * validates, saves, syncs and returns to the previous screen.
 */
package com.pelvatix.bhr4.device;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.google.gson.Gson;
import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.bhr4.Bhr4Contracts;
import com.pelvatix.bhr4.R;
import com.pelvatix.bhr4.common.ObjectAdapter;
import com.pelvatix.bhr4.common.ScheduleDialog;
import com.pelvatix.bhr4.models.AccessItem;
import com.pelvatix.bhr4.models.Device;
import com.pelvatix.bhr4.models.Rule;
import com.pelvatix.bhr4.models.RuleInfo;
import com.pelvatix.bhr4.models.Segment;
import com.pelvatix.bhr4.tasks.SyncManager;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.linea.ui.ModelLoader;
import com.pelvatix.linea.ui.ViewHolder;
import com.pelvatix.unity.Repeater;

import java.util.List;

/**
 * Add/Edit a rule.  There are two entry points: one by rule ID, and another on
 * a device ID to automatically add a rule for just that device.
 */
public class RuleEditFragment extends Fragment implements LoaderManager.LoaderCallbacks<RuleInfo>{
    /**
     * Request code given to the schedule dialog; onActivityResult uses it to recognise the JSON
     * segment result.
     */
    private static final int REQUEST_SCHEDULE = 1;

    private RestrictionAdapter restrictionAdapter;
    private SegmentAdapter segmentAdapter;
    private RuleInfo info;
    private Device device;

    /**
     * Indexed by info.rule.accessType when the form is filled, so this order must follow the
     * access type numbers. An accessType outside 0..2 makes onLoadFinished throw
     * ArrayIndexOutOfBoundsException.
     */
    private int[] ACCESS_TYPE = new int[] {
        R.id.access_block,
        R.id.access_allow,
        R.id.access_block_all
    };

    /** Add the rule to the database and return to the parent screen */
    View.OnClickListener doneClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Read before save(), so a rule loaded without an id is sent as an insert and one with
            // an id is sent as an update.
            final boolean isNew = (info.getId() == null);

            // The text fields are copied into both info and info.rule, keeping the two copies in
            // step.
            info.name = holder.getTextView(R.id.name).getText().toString();
            info.rule.name = info.name;
            info.description = holder.getTextView(R.id.description).getText().toString();
            info.rule.description = info.description;

            // Add the device
            if (device != null && !info.hasDevice(device.mac)) {
                // The hasDevice check stops a retried Done from adding the same MAC twice after a
                // failed validation has left this screen open.
                info.rule.devices.add(device.mac);
            }

            // A failing rule stays on screen with the validation message in a toast, and nothing
            // is saved or synced.
            if (!info.validate().isValid){
                Toast.makeText(getActivity(), info.validate().message, Toast.LENGTH_LONG).show();
            } else {
                info.save();
                if (isNew) {
                    SyncManager.doInsert(info);
                } else {
                    SyncManager.doUpdate(info);
                }

                // Hide keyboard
                final InputMethodManager imm = (InputMethodManager)
                    getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                getFragmentManager().popBackStack();	// Return to the previous screen
                getActivity().getContentResolver().notifyChange(ContentProvider.createUri(RuleInfo.class), null);
                TaskManager.requestTaskExecution(getActivity(), Bhr4Contracts.TASK_RULES);
            }

        }

    };

    private ViewHolder holder;
    private ViewHolder filledHolder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.bhr4_fragment_rule_edit, null);

        holder = ViewHolder.getHolder(layout);
        // These handlers all work on info, which is set by onLoadFinished.
        holder.getButton(R.id.done).setOnClickListener(doneClick);
        holder.getButton(R.id.addRestriction).setOnClickListener(addRestrictionClick);
        holder.getButton(R.id.addSchedule).setOnClickListener(scheduleAddClick);

        RadioGroup rg = (RadioGroup) holder.getView(R.id.access);
        // When onLoadFinished checks a different radio button, this listener also fires, and that
        // is how the restriction section's visibility is set for a loaded rule.
        rg.setOnCheckedChangeListener(accessChange);

        getActivity().setTitle("Parental Control");

        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Bundle args = getArguments();
        getLoaderManager().initLoader(0, args, this);
    }

    /** Add a restriction */
    View.OnClickListener addRestrictionClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Whatever is typed, empty text included, becomes a new AccessItem. The field is then
            // cleared for the next entry.
            final String value = holder.getTextView(R.id.newRestriction).getText().toString();
            holder.getTextView(R.id.newRestriction).setText(null);

            info.rule.accessItems.add(new AccessItem(value));
            restrictionAdapter.notifyDataSetChanged();
        }
    };

    /** Delete a restriction */
    View.OnClickListener deleteRestrictionClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) 
        {
            // The tag is the item's value, set in RestrictionAdapter.getView, so the deletion
            // matches by text rather than by position.
            final String site = (String) v.getTag();
            info.rule.deleteRestriction(site);
            restrictionAdapter.notifyDataSetChanged();
        }
    };

    /** Add a schedule */
    private View.OnClickListener scheduleAddClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final DialogFragment frag = new ScheduleDialog();
            // Making this fragment the target with REQUEST_SCHEDULE is what lets the dialog's
            // result be routed to onActivityResult below.
            frag.setTargetFragment(RuleEditFragment.this, REQUEST_SCHEDULE);
            frag.show(getFragmentManager(), "schedule");
        }

    };

    /**
     * The access type changed.
     */
    RadioGroup.OnCheckedChangeListener accessChange = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            final View v = group.findViewById(checkedId);
            // The checked button's tag is parsed as the access type number, so each tag must be a
            // numeric string that matches its position in ACCESS_TYPE. A non-numeric tag throws
            // NumberFormatException.
            info.rule.accessType = Integer.valueOf((String) v.getTag());
            // Access type 2 blocks everything, so restrictions don't apply
            if (info.rule.accessType == Rule.ACCESS_TYPE_BLOCK_ALL) {
                holder.getView(R.id.restrictionLayout).setVisibility(View.GONE);
            } else {
                holder.getView(R.id.restrictionLayout).setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Get notified when the CALLBACK (schedule) is completed.  The result is
     * a JSON-ified Segment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked, so any result with this request code is treated as a finished
        // segment.
        switch (requestCode) {
        case REQUEST_SCHEDULE:
            final Gson gson = new Gson();
            // The key comes from RuleSimpleFragment, whose Done handler serialises a Segment with
            // Gson under EXTRA_SEGMENT.
            final String json = data.getStringExtra(RuleSimpleFragment.EXTRA_SEGMENT);
            final Segment segment = gson.fromJson(json, Segment.class);

            // The segment goes straight into the edited rule and is only stored when Done saves
            // info.
            info.rule.schedule.segments.add(segment);
            segmentAdapter.notifyDataSetChanged();

            break;
        }
    }

    @Override
    public Loader<RuleInfo> onCreateLoader(int arg0, Bundle args) {
        return new ModelLoader<RuleInfo>(
                getActivity(), 
                ContentProvider.createUri(RuleInfo.class)) {

            @Override
            public RuleInfo getResult() 
            {
                RuleInfo info = null;

                // A device id takes precedence over a rule id when both are present.
                if (args.containsKey("com.pelvatix.bhr4.extra.device_id")) 
                {
                    // on a Device ID
                    long id = args.getLong("com.pelvatix.bhr4.extra.device_id");
                    // device is kept on the fragment so that Done can add its MAC to the rule.
                    device = new Select().from(Device.class).where("_id=?", id).executeSingle();
                    
                    // Fill in a default RuleInfo so we can graphically add it.  This is an
                    // empty rule, let the user create it on their schedule.
                    info = RuleInfo.createEmptyRule();

                } else
                {
                    // On a Rule ID
                    Long id = args.getLong("com.pelvatix.bhr4.extra.ruleinfo_id");
                    // Bundle.getLong gives 0 when the key is missing, so the query then looks for
                    // _id=0.
                    info = new Select().from(RuleInfo.class).where("_id=?", id).executeSingle();  
                }              
                
                return info;
            }
        };
    }

    /**
     * Fill our UI with the rule details.
     */
    @Override
    public void onLoadFinished(Loader<RuleInfo> loader, RuleInfo info) 
    {
        // A rule already being edited is kept, so a later reload does not replace it.
        if (this.info != null) {
            // The same views already show this rule, so nothing is refilled and any unsaved edits
            // on screen are kept.
            if (filledHolder == holder) {
                return;
            }
            // The view was recreated, giving a new holder from onCreateView. The kept in-memory
            // rule, edits included, is drawn into the new views instead of the freshly loaded one.
            info = this.info;
        }
        // filledHolder records which views hold the rule. Comparing it with holder on a later load
        // tells an ordinary reload apart from a recreated view.
        filledHolder = holder;
        this.info = info;

        holder.getTextView(R.id.name).setText(info.name);
        holder.getTextView(R.id.description).setText(info.description);
        holder.getRadioButton(ACCESS_TYPE[info.rule.accessType]).setChecked(true);

        restrictionAdapter = new RestrictionAdapter(info.rule.accessItems);
        ((Repeater)holder.getView(R.id.restrictions)).setAdapter(restrictionAdapter)
        .setDividerResource(R.layout.bhr4_listitem_divider);

        segmentAdapter = new SegmentAdapter(info.rule.schedule.segments);
        ((Repeater)holder.getView(R.id.segments)).setAdapter(segmentAdapter)
        .setDividerResource(R.layout.bhr4_listitem_divider);
    }

    @Override
    public void onLoaderReset(Loader<RuleInfo> loader) {
    }

    /**
     * Rows for the rule's access items, each with a delete icon. getItemId returns 0 for every
     * row, so the rows carry no stable id.
     */
    class RestrictionAdapter extends ObjectAdapter<AccessItem> {

        public RestrictionAdapter(List<AccessItem> items) {
            super(items);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent, AccessItem item) {
            // Recycled rows are reused, so every text, tag, drawable and listener is set again on
            // each call.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_1_text, null);
            }

            final ViewHolder holder = ViewHolder.getHolder(convertView);
            holder.getTextView(R.id.text1).setText(item.value);
            ImageView icon = holder.getImageView(R.id.image);
            icon.setImageResource(R.drawable.ic_delete);
            icon.setOnClickListener(deleteRestrictionClick);
            icon.setTag(item.value);

            // Type 1 is a keyword restriction, anything else a website
            CheckBox cb = holder.getCheckBox(R.id.checkBox);
            cb.setButtonDrawable((item.type == 1) ? 
                    R.drawable.bhr4_restriction_keword : R.drawable.bhr4_restriction_website);
            cb.setVisibility(View.VISIBLE);

            return convertView;
        }

    }

    /**
     * Rows for schedule segments, each shown with Segment.toString() and a delete icon.
     */
    class SegmentAdapter extends ObjectAdapter<Segment> {

        public SegmentAdapter(List<Segment> items) {
            super(items);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent, Segment item) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_1_text, null);
            }

            final ViewHolder holder = ViewHolder.getHolder(convertView);
            holder.getTextView(R.id.text1).setText(item.toString());

            final ImageView icon = holder.getImageView(R.id.image);
            icon.setImageResource(R.drawable.ic_delete);
            icon.setOnClickListener(deleteSegmentClick);
            // The position is tagged again on every bind, so after a removal and
            // notifyDataSetChanged the tags match the shifted positions.
            icon.setTag(position);

            CheckBox cb = holder.getCheckBox(R.id.checkBox);
            cb.setButtonDrawable(R.drawable.bhr4_pass_expired);
            cb.setVisibility(View.VISIBLE);

            return convertView;
        }

    }

    /** Delete the given segment */
    View.OnClickListener deleteSegmentClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Integer index = (Integer) v.getTag();
            // The cast selects List.remove(int), which removes by index. Without it,
            // remove(Object) would treat the Integer as an element to find.
            info.rule.schedule.segments.remove((int)index);
            segmentAdapter.notifyDataSetChanged();
        }
    };
}
