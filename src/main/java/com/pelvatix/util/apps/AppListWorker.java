/*
 * Fetches an XML app list from a URL built from config.urlFormat and device details, keeps it in
 * FileCache for a day, and parses it with AppParser. The result is stored both on the instance and
 * in a static list shared by all workers. A forced worker reuses the shared list when it is
 * non-empty. Unforced workers use a static flag guarded by syncObj, so only one unforced fetch
 * runs at a time. After parsing, processUpgradeInfo, sortApps and removeMyself run in that order,
 * so this app's upgrade data is stored before its own entry may be dropped.
 */
package com.pelvatix.util.apps;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.Log;

import com.pelvatix.util.AppStore;
import com.pelvatix.util.AppUtil;
import com.pelvatix.util.AsyncWorker;
import com.pelvatix.util.ConfigManager;
import com.pelvatix.util.FileCache;
import com.pelvatix.util.PackageUtil;
import com.pelvatix.util.collections.Function;
import com.pelvatix.util.upgrade.AppUpgradeManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class AppListWorker extends AsyncWorker
{
  private Context ctx;
  /**
   * urlFormat is filled by String.format with package name, version code, SDK level, manufacturer,
   * model and screen size, in that order.
   */
  private final Config config = ConfigManager.load(Config.class);
  private static final String TAG = "VZUtil--AppListWorker";

  /**
   * Static, so it is shared by every worker; an unforced worker sets it under syncObj and clears
   * it again on the null-context exit or in the finally block.
   */
  private static boolean isOneProcessStarted = false;
  private static Object syncObj = new Object();
  private boolean forceCheckFlag = true;
  /**
   * Static counter bumped by each constructor and wrapped back to 0 after 1000; it is only
   * appended to log tags.
   */
  private static int myID = 0;// for debug use, track different thread
  /**
   * Filled after a successful parse and read by forced workers so they can skip the cache and the
   * network.
   */
  private static ArrayList<AppItem> sharedAppsList =  null;
  public ArrayList<AppItem> getMyAppList()
  {
	  return myAppsList;
  }
  /**
   * Starts empty, so getMyAppList returns an empty list until doInBackground fills it or copies
   * the shared list.
   */
  private ArrayList<AppItem> myAppsList = new ArrayList<AppItem>();


  /**
   * Defaults to a forced check, which reuses the shared list when present and never takes the
   * single-run flag.
   */
  public AppListWorker(Context ct)
  {
    ctx = ct;
    myID++;
    if( myID > 1000) { myID = 0;}
    forceCheckFlag = true;
  }
  
  public AppListWorker(Context ct, boolean forceflag)
  {
    ctx = ct;
    myID++;
    if( myID > 1000) { myID = 0;}
    forceCheckFlag = forceflag;
  }

  @Override
  public void doInBackground() throws Exception
  {
	// myID is static, so another constructor may already have changed it; the copy only keeps this
	// run's log lines apart.
	int localID = myID; // for debug use
	Log.d(TAG+localID, "doInBackground--- doInBackground start");
    Context localCtx = ctx;
    
    if( forceCheckFlag == false)
    {
        // Testing and setting the flag in one synchronized block keeps two unforced workers from
        // both seeing it clear; the later one returns without fetching.
        synchronized( syncObj)
        {
        	if( isOneProcessStarted )
        	{
        		return;//stop this thread to run
        	}
        	else
        	{
        		// set the flag
        		isOneProcessStarted = true;
        	}
        	Log.d(TAG+localID, "doInBackground--- isOneProcessStarted ="+isOneProcessStarted);
        }
    }
    else
    {
    	Log.d(TAG+localID, "doInBackground--- forceCheckFlag = true, force check");
    	// check the global shared list at first
    	if( sharedAppsList != null && sharedAppsList.size() > 0)
    	{
    		myAppsList = sharedAppsList;
    		return;
    	}
    }
      // This return lies outside the try whose finally clears the flag, so the flag has to be
      // released here by hand.
      if( localCtx == null )
      {
    	  if( forceCheckFlag == false)
    	    isOneProcessStarted = false;
          return;
      }
      try
      {
        String localPackageName = localCtx.getPackageName();
        int appVer = AppUtil.getAppVersionCode(localCtx);
        String osVer = String.valueOf(Build.VERSION.SDK_INT);
        // Manufacturer and model are free text going into query parameters, so they are
        // URL-encoded with UTF-8.
        String devicemanuf = URLEncoder.encode(Build.MANUFACTURER, "utf-8");
        String devicemodel = URLEncoder.encode(Build.MODEL, "utf-8");
        String screen = String.valueOf(AppUtil.getScreenSize(localCtx));
        String xmlurl = String.format(config.urlFormat, localPackageName, appVer, osVer, devicemanuf, devicemodel, screen);
        // The store ID is appended after formatting; the leading & assumes urlFormat already ends
        // in a query string.
        xmlurl = xmlurl + "&storeID="+ AppStore.getStoreID(localCtx);
        Log.d(TAG+localID, "doInBackground--- xmlurl =" + xmlurl);
        Log.d(TAG+localID, "doInBackground--- localPackageName =" + localPackageName);

        // check whether there is a cache already
 		InputStream stream = null;
 		ArrayList<AppItem> localApps = null;
 		FileCache localFileCache = new FileCache(localCtx);
 		
 		try{
 		    // The cut-off passed is now minus 86,400,000 ms, i.e. 24 hours ago; any exception just
 		    // leaves stream null, which leads to a web fetch below.
 		    stream = localFileCache.get(xmlurl, System.currentTimeMillis() - (1000 * 60 * 60 * 24));
 		} catch (Exception e) {
 			Log.d(TAG+localID, "doInBackground--- localFileCache.get ="+e.getMessage());
 		}

        // Forced runs, cache misses and runs before any shared list exists all parse; only an
        // unforced run with both a cached copy and a shared list skips to the else branch.
        if( forceCheckFlag == true || stream == null || sharedAppsList == null )
        {
            try
            {
            	if( stream == null )
            	{
            		Log.d(TAG+localID, "doInBackground--- the stream is null, call web");
            		// The reply is written to the cache and re-read, so parsing reads the cached
            		// copy. A non-200 reply arrives as an empty stream, yields no items and is
            		// removed from the cache below.
            		stream = new HttpCall().apply(xmlurl);
            		localFileCache.put(xmlurl, stream);
            		stream = localFileCache.get(xmlurl);
            	}
            	else
            	{
            		// stream got from local cache directly
            		Log.d(TAG+localID, "doInBackground--- stream from local file cache.");
            	}
            }
            catch (Exception e)
            {
            	Log.e(TAG+localID, "doInBackground--- the stream web call excepton ="+e.getMessage());
                if (stream != null)
                  try
                  {
                    stream.close();
                  }
                  catch (Exception ignored)
                  {
                  }
                stream = null;
            }
            // Reached with null after a failed fetch; the finally block still clears the
            // single-run flag.
            if (stream == null)
            {
            	Log.d(TAG+localID, "doInBackground--- stream is still null, just return");
                return;
            }

      		Log.d(TAG+localID, "doInBackground--- stream is not null. go on");
            try
            {
              // A parse error is handled like an empty list, which sends the cached file to
              // removal.
              localApps = AppParser.parseStream(stream);
            }
            catch (Exception e)
            {
            	Log.d(TAG+localID, "doInBackground---AppParser.parseStream exception="+e.getMessage());
                localApps = null;
            }
            try
            {
              stream.close();
            }
            catch (Exception ignored)
            {
            }
            // Only a non-empty list replaces the shared list, so a bad reply never wipes out an
            // earlier good result.
            if (localApps != null && localApps.size() != 0)
            {
              Log.d(TAG+localID, "doInBackground--- localApps.size() is good = "+localApps.size());
              processUpgradeInfo(localApps, localCtx);
              Log.d(TAG+localID, "doInBackground--- processUpgradeInfo is good ");
              sortApps(localApps, localPackageName);
              Log.d(TAG+localID, "doInBackground--- sortApps is good ");
              removeMyself(localApps, localCtx);
              // The shared list and this instance's list are the same object from here on.
              sharedAppsList = localApps;
              myAppsList = localApps;
              Log.d(TAG+localID, "doInBackground--- removeMyself is good, all done ");
              AppUpgradeManager.setAppListWorkerCheckTime();
            }
            else
            {
          		Log.d(TAG+localID, "doInBackground--- need to remove bad xml");
         	    // this stream may not be good, remove it from the cache
         	    localFileCache.remove(xmlurl);
            }
        }
        else
        {
            if (stream != null )
            {
              try
              {
                stream.close();
              }
              catch (Exception ignored)
              {
              }
        		Log.d(TAG+localID, "doInBackground--- no process is needed, just return");
        	    // The check time is recorded here too, so a run served from the cache counts as a
        	    // completed check.
        	    AppUpgradeManager.setAppListWorkerCheckTime();
              return;
            }
        }

      }
      catch (Exception e)
      {
        Log.e(TAG+localID, "doInBackground--- general error = "+e.getMessage());
      }finally
      {
  	    // Runs on every exit from the try, including its early returns, so an unforced worker
  	    // clears the flag on those paths.
  	    if( forceCheckFlag == false)
  	    	isOneProcessStarted = false;
      }
  }

  private void processUpgradeInfo(ArrayList<AppItem> appsList, Context context)
  {
    ApplicationInfo info = context.getApplicationInfo();
    String myAppID = info.packageName;
    // Walks a shallow clone; only the first item whose appId matches this package, ignoring case,
    // has its upgrade fields stored.
    ArrayList<AppItem> appArrayList = (ArrayList)appsList.clone();
    Iterator<AppItem> itr = appArrayList.iterator();
    while (itr.hasNext())
    {
      AppItem item = itr.next();
      if ((item.appId != null) && (item.appId.length() != 0) && (myAppID.equalsIgnoreCase(item.appId)))
      {
        AppUpgradeManager.storeAppUpgradeInformation(context, item.version, item.minVersion, item.requiredMsg, item.optionalMsg, item.notificationUrl, item.storeUrl);
        break;
      }
    }
  }

  /**
   * Puts this app's own entry first, then installed apps ahead of uninstalled ones, then sorts by
   * title. E.g. with installed code 3 for A and -1 for B, compare(B, A) gives 1, so A sorts ahead
   * of B; a code of 0 on either side falls through to the title comparison.
   */
  public void sortApps(ArrayList<AppItem> apps, final String myPackageName)
  {
    Comparator<AppItem> c = new Comparator<AppItem>()
    {
      public int compare(AppItem object1, AppItem object2)
      {
        int i = -1;
        if (!object1.appId.equals(myPackageName))
        {
          if (object2.appId.equals(myPackageName))
          {
            i = 1;
          }
          else
          {
        		// Each comparison makes two installed-version lookups.
        		int ver1 = PackageUtil.installedVersionCode(ctx, object1.appId);
        		int ver2 = PackageUtil.installedVersionCode(ctx, object2.appId);
        		if( ver1 == -1 && ver2 > 0)
        		{
        			i = 1;
        		}
        		else if (ver2 == -1 && ver1 > 0)
        		{
        			i = -1;
        		}
        		else
        		{
        			i = object1.title.compareTo(object2.title);
        		}
          }
        }
        return i;
      }
    };
    Collections.sort(apps, c);
  }

  /**
   * The own entry is removed only when its listed version is no newer than the installed one; e.g.
   * listed 7 with installed 6 is kept, so the list can still offer the update.
   */
  public void removeMyself(ArrayList<AppItem> apps, Context localCtx)
  {
    ApplicationInfo info = localCtx.getApplicationInfo();
    Iterator<AppItem> i = apps.iterator();
    while (i.hasNext())
    {
      AppItem item = i.next();
      if (info.packageName.equals(item.appId))
      {
        if (item.version <= PackageUtil.installedVersionCode(localCtx, info.packageName))
          i.remove();
      }
    }
  }

  /**
   * Returns the body on HTTP 200 and an empty stream for any other status; protocol and I/O errors
   * are rethrown unchecked, and doInBackground turns them into a null stream.
   */
  static class HttpCall implements Function<String, InputStream>
  {
    public InputStream apply(String url)
    {
      DefaultHttpClient client = new DefaultHttpClient();
      HttpGet verb = new HttpGet(url);
      InputStream result = null;
      try
      {
        HttpResponse resp = client.execute(verb);
        int status = resp.getStatusLine().getStatusCode();
        if (status == HttpStatus.SC_OK)
        {
          result = resp.getEntity().getContent();
        }
        else
        {
          result = new ByteArrayInputStream(new byte[0]);
        }

      }
      catch (ClientProtocolException e)
      {
        e.printStackTrace();
        throw new RuntimeException(e);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        throw new RuntimeException(e);
      }

      return result;
    }
  }
}
