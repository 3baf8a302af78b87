/*
 * Lists the installed apps that can take a text share, limited to packages the referral response
 * supports, and sends a referral message through whichever one the user taps. onActivityCreated
 * queries the PackageManager for ACTION_SEND activities and keeps one activity per supported
 * package. It then moves this app's own entry to the top and hands the list to ShareArrayAdapter.
 * A row click sends this app's entry to shareLocal and any other entry to launchShare. launchShare
 * picks the stored Message for the target's category, records a metrics event and starts that
 * exact activity.
 */
package com.pelvatix.rewards.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.rewards.RewardsMetrics;
import com.pelvatix.rewards.service.model.ReferralResponse;
import com.pelvatix.rewards.service.model.ReferralResponse.Message;
import com.pelvatix.sso.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ShareFragment extends SherlockFragment {

	/**
	 * Captured in onCreateView so onActivityCreated can attach the adapter once the activity
	 * exists.
	 */
	private ListView listView;
	/**
	 * Stays null until onActivityCreated; getShareApps and the adapter's icon and label loading
	 * both read it, so they only run after that point.
	 */
	private PackageManager pm = null;

	/**
	 * These package names are compared case-insensitively in launchShare to decide which Message
	 * category and which extras a target gets; the three mail packages share one branch.
	 */
	private static final String TWITTER_PKG_NAME = "com.twitter.android";
	private static final String GOOGLE_PLUS_PKG_NAME = "com.google.android.apps.plus";
	private static final String GMAIL_PKG_NAME = "com.google.android.gm";
	private static final String OUTLOOK_PKG_NAME = "com.outlook.z7";
	private static final String YAHOO_PKG_NAME = "com.yahoo.mobile.client.android.mail";
	private static final String FB_PKG_NAME = "com.facebook.katana";

	/**
	 * Base of the link that FB_PKG_NAME message URLs are wrapped in; launchShare appends title,
	 * url, description and imageUrl query parameters to it.
	 */
	private static final Uri SHARE_REDIRECT_URI = Uri
			.parse("https://share.example/mobilesvc/MPSvc/vzshare.cshtml");
	private static final String SHARE_REDIRECT_IMAGE_URL = "https://images.example/mobile/ak-cached/1w/Images/myfios.png";

	/**
	 * Fallback subject when no Message matches or the matching one has a null subject; also
	 * prefixed to build the title parameter of the wrapped link.
	 */
	private final String SHARE_SUBJECT_DEFAULT = "Refer A Friend";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View mView = inflater.inflate(R.layout.common_list,
				container, false);
		listView = (ListView) mView.findViewById(android.R.id.list);
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedState) {
		super.onActivityCreated(savedState);
		pm = getActivity().getPackageManager();
		// The resource id 0 is never used, because getView inflates its own row layout instead of
		// relying on ArrayAdapter's text view.
		listView.setAdapter(new ShareArrayAdapter(getActivity(), 0,
				reorderItems(getShareApps())));
	}

	private List<ResolveInfo> getShareApps() {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/*");
		return removeDupliates(pm.queryIntentActivities(shareIntent, 0));
	}

	/**
	 * if this app is present, make it the topmost item in the list
	 * 
	 */
	private List<ResolveInfo> reorderItems(final List<ResolveInfo> rInfoList) {
		// Compares each entry with this app's own package name; if several match, the last one
		// wins. The list passed in is changed in place and returned.
		ResolveInfo myFiosRInfo = null;
		for (ResolveInfo rInfo : rInfoList) {
			if (!TextUtils.isEmpty(rInfo.activityInfo.packageName)
					&& rInfo.activityInfo.packageName.equals(getActivity()
							.getPackageName()))
				myFiosRInfo = rInfo;
		}
		if (myFiosRInfo != null) {
			// Removing before inserting at index 0 moves the entry instead of listing it twice;
			// with no match the query order is kept.
			rInfoList.remove(myFiosRInfo);
			rInfoList.add(0, myFiosRInfo);
		}
		return rInfoList;
	}

	/**
	 * Keeps input order and keeps an entry only if its package is among the values of
	 * getSupportedPackages and no earlier entry's name occurs in packageNames. Example:
	 * a.mail/Compose, a.mail/Draft, b.chat/Send, all supported, give [a.mail/Compose,
	 * b.chat/Send], while packageNames goes "" to "&a.mail" to "&a.mail&b.chat".
	 */
	private List<ResolveInfo> removeDupliates(final List<ResolveInfo> rInfoList) {
		String packageNames = "";
		HashMap<String, String> supportedPackages = ReferralResponse.getSupportedPackages();
		List<ResolveInfo> newList = new ArrayList<ResolveInfo>();
		for (ResolveInfo rInfo : rInfoList) {
			if (!TextUtils.isEmpty(rInfo.activityInfo.packageName)
					&& !packageNames.contains(rInfo.activityInfo.packageName) && supportedPackages.containsValue(rInfo.activityInfo.packageName)){
				newList.add(rInfo);
				packageNames = packageNames + "&"
						+ rInfo.activityInfo.packageName;
			}
		}
		return newList;
	}

	/**
	 * setClassName targets one exact activity, so no chooser is shown. Each branch reads every
	 * Message row and takes the first whose socialMedia matches the branch's category; with no
	 * match the subject stays the default and the text stays empty.
	 */
	private void launchShare(String pkgName, String activityName) {
		String shareText = "", shareSubject = SHARE_SUBJECT_DEFAULT;
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setClassName(pkgName, activityName);
		shareIntent.setType("text/plain");
		
		List<Message> messages = new Select().from(Message.class).execute();
		
		if (pkgName.equalsIgnoreCase(FB_PKG_NAME)) {
			
			RewardsMetrics.trackEvent("SocialRewards_referAFriend_FaceBook", pkgName +" "+activityName);

			for (Message message : messages) {
				if (message.socialMedia.equalsIgnoreCase("FB")) {
					// Only URLs without the redirect marker are wrapped, so a link is never
					// wrapped twice. The original URL and message travel as encoded query
					// parameters. The new URL is assigned to the loaded object, and this method
					// never saves it.
					if (!message.url.contains("vzshare")) {
						message.url = SHARE_REDIRECT_URI
								.buildUpon()
								.appendQueryParameter("title",
										"Contoso " + SHARE_SUBJECT_DEFAULT)
								.appendQueryParameter("url", message.url)
								.appendQueryParameter("description", message.message)
								.appendQueryParameter("imageUrl",
										SHARE_REDIRECT_IMAGE_URL).build()
										.toString();
					}
					shareSubject = (message.subject != null)? message.subject:SHARE_SUBJECT_DEFAULT;
					// The shared text is the message, a blank line, then the (possibly wrapped)
					// URL.
					shareText = message.message + "\n\n" + message.url;
					break;
				}
			}
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
		} else if (pkgName.equalsIgnoreCase(GOOGLE_PLUS_PKG_NAME)) {
			
			RewardsMetrics.trackEvent("SocialRewards_referAFriend_GooglePlus", pkgName +" "+activityName);
			
			for (Message message : messages) {
				// GOOGLE_PLUS_PKG_NAME reuses the "Other" category, like the final else branch,
				// but sends plain EXTRA_TEXT only.
				if (message.socialMedia.equalsIgnoreCase("Other")) {
					shareSubject = (message.subject != null)? message.subject:SHARE_SUBJECT_DEFAULT;
					shareText = message.message + "\n\n" + message.url;
					break;
				}
			}
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
		} else if (pkgName.equalsIgnoreCase(TWITTER_PKG_NAME)) {
			
			RewardsMetrics.trackEvent("SocialRewards_referAFriend_Twitter", pkgName +" "+activityName);
			
			for (Message message : messages) {
				if (message.socialMedia.equalsIgnoreCase("Twitter")) {
					shareSubject = (message.subject != null)? message.subject:SHARE_SUBJECT_DEFAULT;
					shareText = message.message + "\n\n" + message.url;
					break;
				}
			}
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
		} else if (pkgName.equalsIgnoreCase(GMAIL_PKG_NAME)
				|| pkgName.equalsIgnoreCase(OUTLOOK_PKG_NAME)
				|| pkgName.equalsIgnoreCase(YAHOO_PKG_NAME)) {
			
			RewardsMetrics.trackEvent("SocialRewards_referAFriend_Email", pkgName +" "+activityName);
			
			for (Message message : messages) {
				if (message.socialMedia.equalsIgnoreCase("Email")) {
					shareSubject = (message.subject != null)? message.subject:SHARE_SUBJECT_DEFAULT;
					// Email messages are sent without the URL. Html.fromHtml(...).toString()
					// strips markup, so EXTRA_HTML_TEXT and EXTRA_TEXT carry the same plain text.
					shareText =  message.message;
					break;
				}
			}
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
			shareIntent.putExtra(Intent.EXTRA_HTML_TEXT, Html.fromHtml(shareText).toString());	
			shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(shareText).toString());	
		} else {
			
			// Catch-all for any other supported package that isn't matched above.
			RewardsMetrics.trackEvent("SocialRewards_referAFriend_Others", pkgName +" "+activityName);
			for (Message message : messages) {
				if (message.socialMedia.equalsIgnoreCase("Other")) {
					shareSubject = (message.subject != null)? message.subject:SHARE_SUBJECT_DEFAULT;
					shareText =  message.message + "\n\n" + message.url;
					break;
				}
			}
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
			shareIntent.putExtra(Intent.EXTRA_HTML_TEXT, Html.fromHtml(shareText).toString());	
			shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(shareText).toString());
		}
		startActivity(shareIntent);
	}

	/**
	 * Opens this app's own compose screen with ACTION_VIEW on the app_internal URI, passing the
	 * first "Email" Message's subject and raw body. Unlike launchShare's email branch, the body is
	 * not passed through Html.fromHtml. With no Email message, no subject extra is added and the
	 * text is empty.
	 */
	private void shareLocal() {
		String shareText = "";
		Intent shareIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("app_internal://com.pelvatix.thebe/emailCompose"));
		
		RewardsMetrics.trackEvent("SocialRewards_referAFriend_MyFiOS");
		
		List<Message> messages = new Select().from(Message.class).execute();
		
		for (Message message : messages) {
			if (message.socialMedia.equalsIgnoreCase("Email")) {
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, message.subject);
				shareText =  message.message; 
				break;
			}
		}
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
		startActivity(shareIntent);
	}

	private class ShareArrayAdapter extends ArrayAdapter<ResolveInfo> {

		/**
		 * Points at the same list handed to super, so rows are read by position from the reordered
		 * list.
		 */
		private List<ResolveInfo> rInfoList;

		public ShareArrayAdapter(Context context, int textViewResourceId,
				final List<ResolveInfo> objects) {
			super(context, textViewResourceId, objects);
			rInfoList = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when the ListView offers one; the ViewHolder tag avoids
			// repeating findViewById on every bind.
			View mView = convertView;
			final ResolveInfo rInfo = rInfoList.get(position);
			ViewHolder viewHolder;
			if (mView == null) {
				viewHolder = new ViewHolder();
				mView = LayoutInflater.from(getActivity()).inflate(
						R.layout.common_listitem3, null);
				viewHolder.iView = (ImageView) mView.findViewById(R.id.image1);
				viewHolder.tView = (TextView) mView.findViewById(R.id.text1);
				mView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) mView.getTag();
			}
			// loadIcon and loadLabel need pm, which is assigned before this adapter is created.
			viewHolder.iView.setImageDrawable(rInfo.loadIcon(pm));
			viewHolder.tView.setText(rInfo.loadLabel(pm));
			// The listener is set again on every bind, so a recycled row always acts on the rInfo
			// at its current position.
			mView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Uses the same package test as reorderItems; every other entry passes its
					// package and activity class name on to launchShare.
					if (!TextUtils.isEmpty(rInfo.activityInfo.packageName)
							&& rInfo.activityInfo.packageName
									.equals(getActivity().getPackageName())) {
						// gives preference to this app
						shareLocal();
					} else {
						launchShare(rInfo.activityInfo.packageName,
								rInfo.activityInfo.name);
					}
				}
			});
			return mView;
		}

		public class ViewHolder {
			public TextView tView;
			public ImageView iView;
		}
	}
}
