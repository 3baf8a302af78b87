/*
 * Routes an incoming Intent to the screen that should handle it. route strips the scheme from the
 * Intent's data URI, cuts the rest down to its first two slash-separated sections with getLink,
 * and looks that key up in linkHandlerMap, which the static initializer fills once from the
 * app_links XML through AppLinksUtil. A handler value is either a fully qualified activity class
 * name, started by reflection, or the ACTION_VIEW marker, which opens the Uri carried in the
 * EXTRA_URL extra. Intents without data go to the compose or default screen, and a missing mapping
 * or failed launch surfaces as MappingNotFoundException.
 */
package com.pelvatix.thebe.startup;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.pelvatix.email.ui.EmailComposeActivity;
import com.pelvatix.oxygen.R;
import com.pelvatix.persona.ui.PersonaActivity;
import com.pelvatix.thebe.ThebeApplication;

import java.util.HashMap;

public class RequestManager {
    /**
     * Matched against handler values from the map; a handler equal to this string means "view the
     * EXTRA_URL extra" instead of naming a class.
     */
    private static final String ACTION_VIEW = "Intent.ACTION_VIEW";

    private static final String EXTRA_URL = "EXTRA_URL";

    private static final String URI_SCHEME_INTERNAL = "app_internal";

    /**
     * Its message is the namespace that could not be routed, which StartUpActivity shows in a
     * toast; for intents without data that message is null.
     */
    public static class MappingNotFoundException extends Exception {
        private static final long serialVersionUID = 1L;

        public MappingNotFoundException() {
            super();
        }

        public MappingNotFoundException(String string) {
            super(string);
        }
    }

    public static HashMap<String, String> linkHandlerMap = new HashMap<String, String>();
    static {
        // Runs once when the class loads, so ThebeApplication.getContext() must already return a
        // usable context by then.
        linkHandlerMap = AppLinksUtil.getHashMapResource(ThebeApplication.getContext(), R.xml.app_links);
    }

    // Given an event, determine where it should be directed
    public static void route(Context ctx, Intent i) throws MappingNotFoundException {
        String nameSpace = getUriNoScheme(i);
        if (nameSpace == null) {
            try {
                /*
                 * No URI: open the compose screen for share intents, the default screen otherwise
                 */
                if (!TextUtils.isEmpty(i.getAction()) && Intent.ACTION_SEND.equals(i.getAction())
                        || Intent.ACTION_SEND_MULTIPLE.equals(i.getAction())) {
                    // Reached only when the Intent carries no data URI; share intents go to
                    // compose, everything else to PersonaActivity.
                    startActivity(ctx, i, EmailComposeActivity.class);
                } else {
                    startActivity(ctx, i, PersonaActivity.class);
                }
                return;
            } catch (ClassNotFoundException e) {
                // If nameSpace is null, this is a programming mapping error
                e.printStackTrace();
                throw new MappingNotFoundException(nameSpace);
            }
        }

        String link = getLink(nameSpace);

        if (link != null && linkHandlerMap.containsKey(link)) {
            try {
                startActivity(ctx, i, linkHandlerMap.get(link), link);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                throw new MappingNotFoundException(nameSpace);
            } catch (Exception e) {
                e.printStackTrace();
                throw new MappingNotFoundException(nameSpace);
            }
        } else {
            throw new MappingNotFoundException(nameSpace);
        }
    }

    // Start a new activity
    private static void startActivity(Context ctx, Intent i, Class<?> activityClass) throws ClassNotFoundException {
        Intent intent = new Intent(Intent.ACTION_VIEW, i.getData(), ctx, activityClass);
        if (i.getExtras() != null)
            intent.putExtras(i.getExtras());
        // Only this overload marks the started activity as a navigation root; activities started
        // through the mapped-handler overload don't get this extra.
        intent.putExtra("nav_root", true);
        ctx.startActivity(intent);
    }

    private static void startActivity(Context ctx, Intent i, String activityStr, String link)
            throws ClassNotFoundException {
        if (activityStr.equals(ACTION_VIEW)) {
            // The incoming data URI is ignored here; the Uri stored in EXTRA_URL is opened by
            // whatever resolves ACTION_VIEW for it.
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, (Uri)i.getParcelableExtra(EXTRA_URL)));
        } else {
            // Throws ClassNotFoundException when the mapped name isn't a class on the classpath;
            // route converts that into MappingNotFoundException.
            Class<?> activityClass = Class.forName(activityStr);
            Intent intent = new Intent(Intent.ACTION_VIEW, i.getData(), ctx, activityClass);
            if (i.getExtras() != null)
                intent.putExtras(i.getExtras());
            ctx.startActivity(intent);
        }
    }

    // Get the URI/Namespace from an intent.
    // Ex: app_internal://com.pelvatix.thebe/message?name=MAIL&folderId=2
    // becomes com.pelvatix.thebe/message
    private static String getUriNoScheme(Intent i) {
        Uri uri = i.getData();
        if (uri != null) {
            // The query string is dropped, so links that differ only in parameters resolve to the
            // same handler key.
            String ns = uri.getHost() + uri.getPath();
            return ns;
        }
        return null;
    }
    
    public static boolean isInternal(Intent i) {
        Uri u = i.getData();
        // Exact, case-sensitive comparison; an Intent with no data or a URI without a scheme
        // counts as not internal.
        return (u != null && u.getScheme() != null && u.getScheme().equals(URI_SCHEME_INTERNAL));
    }

    private static String getLink(String uri) {
        String link = uri;
        // Example: "com.pelvatix.thebe/message/detail" has slashes at 18 and 26, so the key is
        // "com.pelvatix.thebe/message"; with fewer than two slashes the input comes back
        // unchanged.
        int first_section = link.indexOf("/");
        if (first_section != -1) {
            int second_section = link.indexOf("/", first_section + 1);
            if (second_section == -1)
                link = uri;
            else
                link = uri.substring(0, second_section);
        }
        return link;
    }
}
