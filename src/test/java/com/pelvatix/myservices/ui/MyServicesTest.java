package com.pelvatix.myservices.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvatix.host.Phone;
import com.pelvatix.oxygen.R;
import com.pelvatix.persona.BehindTheGates;
import com.pelvatix.standin.MyServicesServer;
import com.pelvatix.standin.StandIns;
import com.pelvatix.thebe.activity.WebViewActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MyServicesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Phone phone = new Phone(app);
    private MyServicesServer.User user;

    @After
    public void closeScreens() {
        phone.closeAll();
    }

    @Before
    public void signInAndLoadTheDashboard() throws Exception {
        BehindTheGates.signIn(phone, "max").portrait = new String[][] { { "1" } };
        StandIns.myServices.forget("max");
        user = StandIns.myServices.user("max");
        // the services feed's URL is the dashboard's MyServices nav item
        BehindTheGates.openDashboard(phone);
    }

    private Activity openMyServices() throws Exception {
        phone.open(new Intent(Intent.ACTION_VIEW, Uri.parse("app_internal://com.pelvatix.thebe/myservices")));
        return phone.settle();
    }

    /**
     * Depth-first over the tree, children in index order; a TextView counts only if it and all its
     * ancestors are visible, which isShown checks.
     */
    private static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && view.isShown())
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    @Test
    public void theUsersServicesShowAndAProductsGroupedActionsOpenItsPages() throws Exception {
        Activity services = openMyServices();
        assertEquals(MyServicesActivity.class, services.getClass());
        List<String> shown = texts(services.findViewById(R.id.myservices_view), new ArrayList<String>());
        assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("View my bill", "My orders",
                "TV", "300 channels, 2 set-top boxes", "Internet", "100/100 Mbps", "Home Phone")));

        assertTrue(phone.tap("Internet"));
        Activity detail = phone.settle();
        assertEquals(ProductDetailActivity.class, detail.getClass());
        assertEquals("Internet", detail.getTitle().toString());
        assertEquals("Fiber Internet for the whole home", ((TextView) detail.findViewById(R.id.product_desc)).getText().toString());
        List<String> actions = texts(detail.findViewById(R.id.product_actions_repeater), new ArrayList<String>());
        // The detail screen's actions come in group order: each group's label ("Router", "Speed")
        // before its action.
        assertEquals(java.util.Arrays.asList("Router", "Restart my router", "Speed", "Test my speed"), actions);

        assertTrue(phone.tap("Test my speed"));
        Activity page = phone.settle();
        assertEquals(WebViewActivity.class, page.getClass());
        // The action's page loads in a WebView with the user named in the query.
        assertEquals(MyServicesServer.BASE + "/myservices/pages/test_my_speed?user=max", webViewUrl(page.getWindow().getDecorView()));
    }

    /**
     * Returns the last loaded URL of the first WebView met depth-first, or null when the tree
     * holds none.
     */
    private static String webViewUrl(View view) {
        if (view instanceof android.webkit.WebView)
            return ((ShadowWebView) org.robolectric.shadow.api.Shadow.extract(view)).getLastLoadedUrl();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String url = webViewUrl(((ViewGroup) view).getChildAt(i));
                if (url != null)
                    return url;
            }
        return null;
    }

    @Test
    public void theServicesAreFetchedOnceADayUnlessRefreshed() throws Exception {
        // Opening and finishing the screen fetches once; opening it again shows the kept list
        // without a second fetch.
        openMyServices().finish();
        phone.settle();
        assertEquals(1, user.fetches);
        Activity again = openMyServices();
        assertTrue(texts(again.findViewById(R.id.myservices_view), new ArrayList<String>()).contains("Home Phone"));
        assertEquals(1, user.fetches);

        // The check after refresh shows the product at index 2 is Home Phone; it disappears only
        // because the refresh menu item fetches again.
        user.products.remove(2);
        assertTrue(org.robolectric.Shadows.shadowOf(again).clickMenuItem(R.id.menuRefresh));
        phone.settle();
        assertEquals(2, user.fetches);
        assertTrue(!texts(again.findViewById(R.id.myservices_view), new ArrayList<String>()).contains("Home Phone"));
    }

    @Test
    public void aServerErrorShowsItsMessage() throws Exception {
        user.failing = true;
        Activity services = openMyServices();
        TextView status = (TextView) services.findViewById(R.id.statusMsg);
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals("Unable to retrieve services information. Please try again later.", status.getText().toString());
    }
}
