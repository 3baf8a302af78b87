package com.pelvatix.support.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvatix.host.Phone;
import com.pelvatix.oxygen.R;
import com.pelvatix.persona.BehindTheGates;
import com.pelvatix.sso.SignedIn;
import com.pelvatix.standin.StandIns;
import com.pelvatix.standin.SupportServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Tests SupportActivity and ContactUsActivity, both reached through app_internal links. The first
 * test signs in through BehindTheGates and opens the dashboard, so that the Support tile with the
 * topics URL is stored before the support link is opened. It then checks the tabs, the starting
 * page, the topic texts, and the outside page a topic tap starts. The second test checks the
 * contact options, their icons and the call intent. texts walks a view tree depth first and
 * collects the text of each visible TextView, skipping any hidden subtree whole.
 */
@RunWith(RobolectricTestRunner.class)
public class SupportActivityTest {
    private final Phone phone = new Phone(RuntimeEnvironment.getApplication());

    @After
    public void close() {
        phone.closeAll();
    }

    @Test
    public void theSupportLinkShowsATabPerGroupListingItsTopics() throws Exception {
        // the dashboard task stores the Support tile, whose dataUrl is the topics URL SupportUnit reads
        BehindTheGates.signIn(phone, "sue").portrait = new String[][] { { "1" } };
        BehindTheGates.openDashboard(phone);
        // The group query parameter picks the page the pager starts on. The asserts below expect
        // index 1, while index 0 is the TV group.
        phone.open(new Intent(Intent.ACTION_VIEW, Uri.parse("app_internal://com.pelvatix.thebe/support?group=internet")));
        final Activity support = phone.settle();
        assertEquals(SupportActivity.class, support.getClass());
        assertTrue(phone.pump.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The tab strip becomes visible once the topics have loaded, which ends the wait.
                return support.findViewById(R.id.support_tab_view).getVisibility() == View.VISIBLE;
            }
        }, 20000));
        phone.settle();
        ViewPager pager = (ViewPager) support.findViewById(R.id.support_viewpager);
        // Three groups came back, so the pager has three pages.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("TV", pager.getAdapter().getPageTitle(0));
        assertEquals(1, pager.getCurrentItem());
        List<String> shown = texts(pager);
        // The assertion message carries all the texts found, so a failure shows what was on screen
        // instead.
        assertTrue(shown.toString(), shown.contains("Reset your router"));
        assertTrue(shown.contains("Change your Wi-Fi password"));
        // a page off the vendor's hosts opens in the phone's browser
        assertTrue(phone.tap("Reset your router"));
        // getNextStartedActivity returns the intent the tap started, and its data must be the
        // topic's page URL on the support server.
        assertEquals(Uri.parse(SupportServer.url("router-reset")), shadowOf(phone.app).getNextStartedActivity().getData());
    }

    @Test
    public void contactUsListsTheOptionsWithTheirIcons() throws Exception {
        SignedIn.as(phone.app, "cy", "pw");
        phone.open(new Intent(Intent.ACTION_VIEW, Uri.parse("app_internal://com.pelvatix.thebe/support_contact")));
        final Activity contact = phone.settle();
        assertEquals(ContactUsActivity.class, contact.getClass());
        final ListView list = (ListView) contact.findViewById(R.id.support_contactus_listview);
        assertTrue(phone.pump.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The contact list fills in after the screen opens, and two rows means both
                // options have arrived.
                return list.getChildCount() == 2;
            }
        }, 20000));
        assertEquals(java.util.Arrays.asList("Call us", "Email us"), texts(list));
        // A non-null drawable on the row's icon view shows that the option's icon was set.
        assertTrue(((android.widget.ImageView) list.getChildAt(0).findViewById(R.id.contact_us_list_icon)).getDrawable() != null);
        assertTrue(phone.tap("Call us"));
        Intent call = shadowOf(phone.app).getNextStartedActivity();
        // The call option starts an intent with a tel: URI and passes the option's label as the
        // title extra.
        assertEquals(Uri.parse("tel:18005550100"), call.getData());
        assertEquals("Call us", call.getStringExtra("title"));
    }

    static List<String> texts(View view) {
        List<String> out = new ArrayList<String>();
        if (view.getVisibility() != View.VISIBLE)
            return out;
        if (view instanceof TextView)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }
}
