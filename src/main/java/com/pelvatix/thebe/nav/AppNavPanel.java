/*
 * Builds the slide-out navigation panel from nav groups stored in the database. The first panel
 * starts a Cursor loader (id 23) whose background load reads every NavGroup ordered by groupIndex,
 * attaches each group's NavItems, and caches the list in the static sNavGroups. Later panels reuse
 * that cache and build at once. buildView turns each non-empty group into a category header and
 * item rows, choosing an app row, which shows install or update status from a cached
 * package-version map, or a plain nav row. Clicks log a tracking event, send the item's
 * PendingIntent and hide the panel.
 */
package com.pelvatix.thebe.nav;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.android.analytics.Track;
import com.pelvatix.oxygen.R;
import com.pelvatix.persona.model.NavGroup;
import com.pelvatix.persona.model.Persona;
import com.pelvatix.thebe.ThebeApplication;
import com.pelvatix.thebe.util.AppUtil;
import com.pelvatix.unity.NavigationBuilder;
import com.pelvatix.unity.NavigationPanel;
import com.pelvatix.util.BitmapManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AppNavPanel extends NavigationPanel implements LoaderManager.LoaderCallbacks<Cursor> {
   
    /**
     * Panel width in dp is 86% of the screen width, capped at 320, and is computed once when the
     * class loads. For example, a 360dp screen gives 309, while 411dp hits the 320 cap.
     */
    private static final int navWidthDp = Math.min((int)(AppUtil.dpFromPx(AppUtil.getDisplayMetrics().widthPixels)  * .86f), 320);    
    LayoutInflater inflater = null;
    BitmapManager bitmapManager = null;
    NavigationBuilder builder = null;    
    TextView notificationText = null;
    /**
     * These static caches are shared by every panel instance for the life of the process.
     * sNavGroups is set only by a load that found at least one group.
     */
    private static List<NavGroup> sNavGroups = null;  
    /**
     * Maps package name to versionCode. It is filled lazily by getAppItemView and cleared on each
     * app-row click.
     */
    private static HashMap<String, Integer> sPkgVersions = null;
    private static String navBaseImgUri = null;
    
    public AppNavPanel(Activity context) {
        super(context, navWidthDp);
        init();
    }
    
    public AppNavPanel(Activity context, boolean finishOnClickOutside) {
        super(context, finishOnClickOutside, navWidthDp);
        init();
    }
    
    private void init() {
        inflater = LayoutInflater.from(activity);
        bitmapManager = BitmapManager.getInstance(activity, 1);
        builder = new NavigationBuilder(activity, this);
        builder.setBackgroundColor(activity.getResources().getColor(R.color.navpanel_bg));
        // A cached group list is built immediately; otherwise the view is built in onLoadFinished.
        // Hosts that are not FragmentActivity never start the loader, so they get content only
        // from a cache filled by another panel.
        if (sNavGroups != null) {
            buildView();
        } else {
            if (activity instanceof FragmentActivity) {
                ((FragmentActivity)activity).getSupportLoaderManager().initLoader(23, null, this);
            }
        }
        if(getIsExpanded())
            show(false);
    }

    @Override
    protected View onCreateView(Context context) {
        return builder.build();
    }


    @Override    
    @TargetApi(11)
    protected void onVisible(boolean visible) {
        // The up affordance is turned off while the panel is visible and back on when it is
        // hidden.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if(!visible)
                activity.getActionBar().setDisplayHomeAsUpEnabled(true);
            else 
                activity.getActionBar().setDisplayHomeAsUpEnabled(false);
        }

        // notificationText exists only if a nav row titled exactly "Notifications" was built. The
        // asterisk marks a positive new-notification count.
        if (visible && notificationText != null) {
            notificationText.setText("Notifications");
            if (AppUtil.getNewNotificationsCount(ThebeApplication.getContext()) > 0) {
                notificationText.setText("Notifications *");
            }
        }
    }  
    
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        Uri uri = ContentProvider.createUri(NavGroup.class);
        return new CursorLoader(this.activity, uri, null, null, null, "groupIndex") {
            
            // Forces this loader to reload when the registered cursor reports a change.
            private final Loader<Cursor>.ForceLoadContentObserver mObserver = new Loader.ForceLoadContentObserver();
                            
            @Override
            public Cursor loadInBackground() {
                // Nav items are queried here, off the UI thread
                List<NavGroup> grps = new ArrayList<NavGroup>(10);
                // The base query returns NavGroup rows sorted by groupIndex. Each row is copied
                // into a NavGroup, then its items are fetched by a separate query on _pid.
                Cursor cursor = super.loadInBackground();
                while (cursor.moveToNext()) {    
                    NavGroup grp = new NavGroup();
                    grp.loadFromCursor(cursor, false);
                    grp.ni = new Select().from(NavGroup.NavItem.class).where("_pid =" + grp.getId()).execute();
                    grps.add(grp);
                }
                
                // An empty result keeps the earlier cache rather than clearing it.
                if (grps.size() > 0) {
                    sNavGroups = grps;
                }  
                
                navBaseImgUri = Persona.Navigation.getImgBaseUri();
                // A trailing slash is added so image names can be appended directly; for example,
                // "x/img" becomes "x/img/".
                if (navBaseImgUri != null && !navBaseImgUri.endsWith("/"))
                    navBaseImgUri += "/";
    
                // Registering for changes on the loader's URI means later provider writes start
                // another background load.
                cursor.registerContentObserver(this.mObserver);    
                cursor.setNotificationUri(activity.getContentResolver(), getUri());
                
                return cursor;    
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The cursor itself is not read here, because the rebuild uses sNavGroups, which was
        // filled during loading.
        clear();
        buildView();
    }


    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
    }    
    
    private void buildView() {
        builder = new NavigationBuilder(activity, this).setBackgroundColor(activity.getResources().getColor(R.color.navpanel_bg));
        if (sNavGroups != null) {
            for (NavGroup grp : sNavGroups) {
                // Groups with no items are skipped, header included.
                if ((grp.ni == null) || (grp.ni.size() == 0))
                    continue;
                
                if (grp.title != null && !grp.title.equals("")) {
                    builder.addCategory(R.drawable.bg_navpanel_shadow, grp.title);
                }
                
                for (int i=0; i < grp.ni.size(); i++) {
                    NavGroup.NavItem item = grp.ni.get(i);
                    View view = item.appItem ? getAppItemView(grp, item) : getNavItemView(item);
                    builder.addView(view);
                    // Dividers go only between items, never after the last one in a group.
                    if (i < (grp.ni.size() - 1)) {
                        builder.addSeparator(R.drawable.bg_navpanel_divider);
                    }
                }
            }
        }
    }      
    
    protected View getAppItemView(final NavGroup grp, final NavGroup.NavItem item) {         
        // Installed versions are read once and shared by all app rows until a click clears them.
        if (sPkgVersions == null)
            sPkgVersions = getInstalledVersions();
        RelativeLayout rLayout = (RelativeLayout)inflater.inflate(R.layout.navpanel_app_item, null);
        ImageView iView = (ImageView)rLayout.findViewById(R.id.nav_item_icon);
        TextView tView = (TextView)rLayout.findViewById(R.id.nav_item_text);
        TextView stView = (TextView)rLayout.findViewById(R.id.nav_item_subtext);
        ImageView sView = (ImageView)rLayout.findViewById(R.id.nav_status_icon);
       
        // The remote icon is loaded only when the group has an image base URI; otherwise the icon
        // stays as inflated.
        if (!TextUtils.isEmpty(grp.imagebaseUri)) {
            bitmapManager.setBitmap(iView, AppUtil.BITMAP_LOADER, grp.imagebaseUri + item.imageName);
        }
        tView.setText(item.title); 
        
        // An installed app that is outdated shows the update button. One that is current shows
        // "Installed" with no icon. An app that is not installed shows the download button and its
        // description, or hides the subtext when the description is empty.
        if (item.isInstalled(activity, sPkgVersions)) {
           if(item.isUpdateAvailable(activity, sPkgVersions)) {
               sView.setImageResource(R.drawable.btn_navpanel_update);
               sView.setVisibility(View.VISIBLE);
               stView.setText("Update Available");
           } else {
               stView.setText("Installed");
               sView.setVisibility(View.GONE);
           }
        } else {
            sView.setImageResource(R.drawable.btn_navpanel_download);
            sView.setVisibility(View.VISIBLE);
            if (item.desc != null && !item.desc.equals(""))
                stView.setText(item.desc);
            else
                stView.setVisibility(View.GONE);
        }
        rLayout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                try {
                    // Dropping the version cache makes the next build query the package manager
                    // again, so it sees any install or update this click starts.
                    sPkgVersions = null;
                    Track.event("Apps", "AppSwitchClick", item.title);
                    // If send throws CanceledException, the exception is only printed and hide is
                    // skipped, so the panel stays open.
                    item.getIntent(activity).send();                   
                    hide(true);
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }                
            }
        });
        
        return rLayout;
    }
    
    protected View getNavItemView(final NavGroup.NavItem item) {
        RelativeLayout rLayout = (RelativeLayout)inflater.inflate(R.layout.navpanel_item, null);
        ImageView iView = (ImageView)rLayout.findViewById(R.id.nav_item_icon);
        TextView tView = (TextView)rLayout.findViewById(R.id.nav_item_text);
        // Looks for a bundled drawable named after the image without ".png", so "home.png" becomes
        // "home". A result of 0 means none was found, so the icon is cleared and fetched from
        // navBaseImgUri when that is set.
        int resId = AppUtil.getImageResourceId(activity, item.imageName.replace(".png", ""));
        if (resId != 0) {
            iView.setImageResource(resId);
        } else {
            iView.setImageDrawable(null);
            if (!TextUtils.isEmpty(navBaseImgUri))
                bitmapManager.setBitmap(iView, AppUtil.BITMAP_LOADER, navBaseImgUri + item.imageName);
        }
        // This row's text view is kept so onVisible can refresh the marker. item.title must be
        // non-null here.
        if (item.title.equals("Notifications"))
            notificationText = tView; 
        tView.setText(item.title);
        rLayout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                try {
                    // Unlike app rows, this handler catches any exception and prints it, and the
                    // panel stays open when one occurs.
                    Track.event("Nav", "NavClick", item.clickStream);
                    item.getIntent(activity).send();
                    hide(true);
                } catch (Exception e) {
                   
                    e.printStackTrace();
                }                
            }
        });
        
        return rLayout;
    }
    
    private HashMap<String, Integer> getInstalledVersions() {
        PackageManager mgr = activity.getPackageManager();
        HashMap<String, Integer> pkgVer = new HashMap<String, Integer>(40);
        // Flags 0 asks for basic PackageInfo, which already carries packageName and versionCode.
        // The map's 40 is only an initial capacity.
        List<PackageInfo> list = mgr.getInstalledPackages(0);
        for (int i = 0; i < list.size(); i++) {
            PackageInfo pinfo = list.get(i);
            pkgVer.put(pinfo.packageName, pinfo.versionCode);
        }
        return pkgVer;
    }
}
