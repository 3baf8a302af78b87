/*
 * Dialog that lists every saved rule, with an extra full-access entry at the top, and returns the
 * tapped one to its target fragment. The loader reads all RuleInfo rows, and onLoadFinished copies
 * them, prepends RuleInfo.createFullAccess() and binds a ModelAdapter to the list. A tap puts the
 * row id in an Intent under the rule-info id extra, calls the target's onActivityResult with
 * RESULT_OK and closes the dialog.
 */
package com.pelvatix.bhr4.device;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.bhr4.R;
import com.pelvatix.bhr4.common.ModelAdapter;
import com.pelvatix.bhr4.models.RuleInfo;
import com.pelvatix.linea.ui.ModelLoader;
import com.pelvatix.linea.ui.ViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Select a rule from the existing global list.
 */
public class RulePickDialog extends DialogFragment implements LoaderManager.LoaderCallbacks<List<RuleInfo>>{
    private ViewHolder holder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View layout = inflater.inflate(R.layout.bhr4_dialog_rulepick, null);
        
        holder = ViewHolder.getHolder(layout);
        ((ListView)holder.getView(R.id.list1)).setOnItemClickListener(ruleClick);

        // getDialog() returns null unless this fragment is shown as a dialog, so it must be opened
        // with show() rather than embedded.
        getDialog().setTitle("Choose Access Rule");

        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getLoaderManager().initLoader(0, getArguments(), this);
    }

    AdapterView.OnItemClickListener ruleClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            final Intent result = new Intent();
            result.putExtra("com.pelvatix.bhr4.extra.ruleinfo_id", id);
            // The caller must set a target fragment and request code before showing this dialog.
            // The id sent is whatever the adapter reports for the tapped row, and that includes
            // the prepended full-access entry.
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, result);
            dismiss();
        }

    };

    /**
     * Load all the RuleInfos.
     */
    @Override
    public Loader<List<RuleInfo>> onCreateLoader(int id, Bundle args) {
        // Unlike the other rule loaders here, this one is given no content URIs.
        return new ModelLoader<List<RuleInfo>>(getActivity()) {
            @Override
            public List<RuleInfo> getResult() 
            {
                return new Select().from(RuleInfo.class).execute();
            }

        };
    }

    @Override
    public void onLoadFinished(Loader<List<RuleInfo>> loader, List<RuleInfo> infos) 
    {
        // Put the full-access rule at the top
        infos = new ArrayList<RuleInfo>(infos);
        infos.add(0, RuleInfo.createFullAccess());

        ModelAdapter<RuleInfo> adapter = new ModelAdapter<RuleInfo>(infos) {

			@Override
			public View getView(
					int position, 
					View convertView, 
					ViewGroup parent,
					RuleInfo item) 
			{
                // Recycled rows keep their inflated layout, and only the two texts are rebound.
                if (convertView == null) {
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.bhr4_listitem_rule, null);
                }

                final ViewHolder holder = ViewHolder.getHolder(convertView);
                holder.getTextView(R.id.text1).setText(item.name);
                holder.getTextView(R.id.text2).setText(item.description);
                return convertView;
			}

        };

        ((ListView)holder.getView(R.id.list1)).setAdapter(adapter);
    }

    @Override
    public void onLoaderReset(Loader<List<RuleInfo>> loader) {
    }

}
