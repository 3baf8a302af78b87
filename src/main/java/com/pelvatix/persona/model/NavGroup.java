/*
 * Navigation menu models. A NavGroup groups NavItems, and each NavItem both deserializes itself
 * from JSON, being registered as a Gson adapter by Persona.parse, and turns itself into the
 * PendingIntent for a tap. Items come in two shapes, link items and app items, told apart by
 * whether the JSON has "version". getIntent sends app or action items to an action, store or
 * launch intent and everything else to a view intent on url. isInstalled and isUpdateAvailable
 * compare against a caller-supplied map of package name to version code.
 */
package com.pelvatix.persona.model;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.pelvatix.activeandroid.Model;
import com.pelvatix.util.PackageUtil;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;

public class NavGroup extends Model {
	
	public String title;
	public List<NavItem> apps;
	/**
	 * The JSON key "index" fills groupIndex.
	 */
	@SerializedName("index") public int groupIndex;
	public String imagebaseUri;

	public List<NavItem> ni;

	
	public static class NavItem extends Model implements JsonDeserializer<NavItem> {

		public String imageName;
		public String widgetType;
		public String title;
        public String desc;
		public String type;
		public String url;
        public String appId;
		public String httpUrl;
		public int itemIndex;		
		public String clickStream; 
		public boolean appItem = false;
        public int minVersion;
        public int version;
        public String optionalMsg;
        public String requiredMsg;
        public String storeQuery;

		/**
		 * The instance registered with Gson only acts as a factory; each call builds and returns a
		 * new NavItem.
		 */
		@Override
		public NavItem deserialize(JsonElement jEl, Type type,
				JsonDeserializationContext jContext) throws JsonParseException {

			JsonObject j = jEl.getAsJsonObject();
			NavItem item = new NavItem();

			// title is required in both shapes. Any absent key read in either branch makes j.get
			// return null, and the resulting NullPointerException aborts the whole Gson parse.
			item.title = j.get("title").getAsString();

            if(!j.has("version")) {
                item.clickStream = j.get("clickStream").getAsString();
                // A JSON null httpUrl is stored as an empty string.
                item.httpUrl = j.get("httpUrl").isJsonNull() ? "" : j.get("httpUrl").getAsString();
                item.imageName = j.get("imageName").getAsString();
                item.itemIndex = j.get("index").getAsInt();
                item.type = j.get("type").getAsString();
                item.widgetType = j.get("widgetType").getAsString();
                item.url = j.get("url").getAsString();
                item.appId = j.get("applicationId").getAsString();
            } else {
                // appItem makes getIntent treat the item as an app whatever its type. App items
                // take their image from "icon" and their store query from "storeUrl".
                item.appItem = true;
                item.appId = j.get("appId").getAsString();
                item.imageName = j.get("icon").getAsString();
                item.minVersion = j.get("minVersion").getAsInt();
                item.version = j.get("version").getAsInt();
                item.optionalMsg = j.get("optionalMsg").getAsString();
                item.requiredMsg = j.get("requiredMsg").getAsString();
                item.storeQuery = j.get("storeUrl").getAsString();
				item.desc = j.get("description").getAsString();
            }

			return item;
		}
		
		public PendingIntent getIntent(Context context) {
			
			if ("app".equals(type) || appItem) {
				String target = appItem ? appId : url;
				if (target != null && "action".equals(Uri.parse(target).getScheme())) {
					return getActionIntent(context);
				}
				return getAppIntent(context);
			}
			
			return getLocalIntent(context);			
			
		}

		
		
		protected PendingIntent getLocalIntent(Context context) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.putExtra("nav_root", true);
			intent.putExtra("title", title);
			intent.putExtra("httpurl", httpUrl);
			intent.putExtra("type", type);
			intent.putExtra("clickstream", clickStream);

			return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
		}
		
		protected PendingIntent getAppUriIntent(Context context) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			return PendingIntent.getActivity(context, 0, intent, 0);
		}
		
		protected boolean isUriAvailable(Context context, String uri) {
			Intent test = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
			// resolveActivity returns null when no installed activity handles a view of this URI.
			return (context.getPackageManager().resolveActivity(test, 0) == null) ? false : true; 
		}
		
		private PendingIntent getActionIntent(Context context) {
            String target = appItem ? appId : url;

			Intent uriIntent = new Intent(Uri.parse(target).getHost());

			if (PackageUtil.isIntentAvailable(context, uriIntent) ) {
				return PendingIntent.getActivity(context, 0,
						new Intent(Uri.parse(target).getHost()), 0);
			} else {
                String marketUri = appItem ? storeQuery : appId;

					// Market intent if there's a non-empty market query, otherwise market search intent
	                return ((marketUri != null) && !marketUri.equals(""))? PendingIntent.getActivity(context, 0, PackageUtil.getMarketIntent(appId), 0)
	                            : PendingIntent.getActivity(context, 0, PackageUtil.getMarketSearchIntent(storeQuery), 0);
			}
						
		}

		private PendingIntent getAppIntent(Context context) {
            int ver = PackageUtil.installedVersionCode(context, appId);
            PendingIntent pIntent;

            // A negative installed version means not installed; that, or an app item older than
            // its required version (installed 5, version 7), opens the store page. Otherwise a
            // link item whose url resolves opens that url, and anything else launches the package.
            if( ver < 0 || (appItem && ver < version) ) {
                pIntent = PendingIntent.getActivity(context, 0, PackageUtil.getMarketIntent(appId), 0);
            } else if( !appItem && isUriAvailable(context, url) ) {
                pIntent = getAppUriIntent(context);
            } else {
                pIntent = PendingIntent.getActivity(context, 0, PackageUtil.getLaunchIntent(context, appId), 0);
            }

            return pIntent;
		}

        private int getInstalledVersion(HashMap<String, Integer> pkgVersions, String packageName) {
            // Packages absent from the map count as -1.
            return pkgVersions.containsKey(packageName) ? pkgVersions.get(packageName) : -1;
        }

        public boolean isInstalled(Context context, HashMap<String, Integer> pkgVersions) {
            // Action-scheme appIds count as installed when their host action resolves. Other
            // appIds need a mapped version above 0, so a missing package or version code 0 reads
            // as not installed.
            return Uri.parse(appId).getScheme() != null && Uri.parse(appId).getScheme().equals("action") ?
                            PackageUtil.isIntentAvailable(context, new Intent(Uri.parse(appId).getHost()))
                                    : (getInstalledVersion(pkgVersions, appId) > 0);
        }

        public boolean isUpdateAvailable(Context context, HashMap<String, Integer> pkgVersions) {
            // Action items never report updates. Others report one when the mapped version is
            // below version, e.g. 3 against 4; a missing package (-1) counts as outdated whenever
            // version is 0 or more.
            return (Uri.parse(appId).getScheme() != null && Uri.parse(appId).getScheme().equals("action")) ?
                          false : (getInstalledVersion(pkgVersions, appId) < version);
        }
	}


	
}
