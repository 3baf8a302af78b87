/*
 * Shows the apps that can receive shared text and sends the launching intent's subject and text to
 * whichever one is tapped. The activity only hosts ShareFragment and passes it the intent extras
 * as arguments. The fragment reads the title, subject and text from them, asks the package manager
 * for send targets, moves this app's own entry to the top and binds the list through its adapter.
 * Tapping this app's entry opens an internal compose screen, and any other entry gets an explicit
 * send intent.
 */
package com.pelvatix.unity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.List;

/**
 * This class provides the share activity.
 *
 */
public class ShareActivity extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setTitle("Share");
		ShareFragment sFragment = new ShareFragment();
		if(getIntent().getExtras() != null) {
			sFragment.setArguments(getIntent().getExtras());
		}
		// Replacing the content root lets the fragment fill the window with no layout of its own.
		// The arguments are set above, before this commit.
		this.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, sFragment).commit();
	}
	
    public static class ShareFragment extends Fragment {
        private ListView listView;
        private PackageManager pm = null;
        private String shareSubject;
        private String shareText;
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View mView = inflater.inflate(R.layout.common_list, container, false);
            // Kept for onActivityCreated, which runs after this method and sets the adapter.
            listView = (ListView) mView.findViewById(android.R.id.list);
            return mView;
        }

        
        @Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// Launching the activity without extras makes getArguments() return null, so an empty
			// bundle stands in for it.
			Bundle args = getArguments() != null ? getArguments() : new Bundle();
			getActivity().setTitle(args.getString(Intent.EXTRA_TITLE));
			shareSubject = args.getString(Intent.EXTRA_SUBJECT);
			shareText = args.getString(Intent.EXTRA_TEXT);
			// Stored before the adapter is built, because getShareApps and every getView call read
			// pm to query targets and to load icons and labels.
			pm = getActivity().getPackageManager();
			listView.setAdapter(new ShareArrayAdapter(getActivity(), 0, reorderItems(getShareApps())));
		}



		private List<ResolveInfo> getShareApps() {
			 Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			 shareIntent.setType("text/*");
			 // Returns the activities that declare they handle ACTION_SEND for a text MIME type.
			 // No flags are passed.
			 return pm.queryIntentActivities(shareIntent, 0);
		}
		
		/**
		 * Mutates the list in place. If several entries have this app's package, the last one
		 * found moves to position 0, so [A, Own, B] becomes [Own, A, B]. With no match the list
		 * comes back unchanged.
		 */
		private List<ResolveInfo> reorderItems(List<ResolveInfo> rInfoList) {
			ResolveInfo myFiosRInfo = null;
			for(ResolveInfo rInfo : rInfoList) {
				if(!TextUtils.isEmpty(rInfo.activityInfo.packageName) && rInfo.activityInfo.packageName.equals(getActivity().getPackageName())) {
					myFiosRInfo = rInfo;
				}
			}
			if(myFiosRInfo != null) {
				rInfoList.remove(myFiosRInfo);
				rInfoList.add(0, myFiosRInfo);
			}
			return rInfoList;
		}
		
        
		private class ShareArrayAdapter extends ArrayAdapter<ResolveInfo> {
			
			private List<ResolveInfo> rInfoList;

			public ShareArrayAdapter(Context context, int textViewResourceId,
					List<ResolveInfo> objects) {
				super(context, textViewResourceId, objects);
				// Kept so getView can look up the entry at each position.
				rInfoList = objects;				
			}
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View mView = convertView;
				final ResolveInfo rInfo = rInfoList.get(position);
				ViewHolder viewHolder;
				// A null convertView means there is no recycled row. A new row is inflated and its
				// child views are cached in a ViewHolder tag, which recycled rows reuse.
				if(mView == null) {
					viewHolder = new ViewHolder();
					mView = LayoutInflater.from(getActivity()).inflate(R.layout.common_listitem3, null);
					viewHolder.iView = (ImageView) mView.findViewById(R.id.image1);
					viewHolder.tView = (android.widget.TextView) mView.findViewById(R.id.text1);
					mView.setTag(viewHolder);
				}
				else {
					viewHolder = (ViewHolder) mView.getTag();
				}
				viewHolder.iView.setImageDrawable(rInfo.loadIcon(pm));
				viewHolder.tView.setText(rInfo.loadLabel(pm));
				
				// Set on every bind and not only on inflate, because a recycled row must act for
				// the entry now at this position.
				mView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// This is the same package test as in reorderItems, so the entry moved to
						// the top is the one sent to the internal compose screen.
						if(!TextUtils.isEmpty(rInfo.activityInfo.packageName) && rInfo.activityInfo.packageName.equals(getActivity().getPackageName())) {							
							shareLocal();
						}
						else {
							launchShare(rInfo.activityInfo.packageName, rInfo.activityInfo.name);
						}						
					}
				});
				
				return mView;
			}
			
			public class ViewHolder {
				public ImageView iView;
				public android.widget.TextView tView;
			}
		}
		
		private void launchShare(String pkgName, String activityName) {
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			// Naming the exact package and activity delivers the intent straight to the tapped
			// target, with no chooser.
			shareIntent.setClassName(pkgName, activityName);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, shareSubject);					
			// Html.fromHtml followed by toString drops the markup, so both extras carry the same
			// plain text.
			shareIntent.putExtra(android.content.Intent.EXTRA_HTML_TEXT, Html.fromHtml(shareText).toString());
			shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(shareText).toString());
			
			startActivity(shareIntent);
		}
		
		private void shareLocal() {
			// Unlike launchShare, this passes the text unconverted, markup included.
			Intent shareIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("app_internal://com.pelvatix.thebe/emailCompose"));
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
		}
    }

}
