/*
 * The manifest resolves what the code asks for: task services and solvers by authority, links and shares to
 * StartUpActivity, the push receiver and the meta-data pushed/api/Registrar reads, the account authenticator; and the
 * settings assets point every back end at this machine.
 */
package com.pelvatix.oxygen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.pelvatix.jibe.SolverActivity;
import com.pelvatix.jibe.TaskManager;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@RunWith(RobolectricTestRunner.class)
public class ManifestTest {

    private static final String STARTUP = "com.pelvatix.thebe.startup.StartUpActivity";

    private Application app;
    private PackageManager pm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        pm = app.getPackageManager();
    }

    private String service(String authority) {
        Uri uri = Uri.parse("task://" + authority + "/any/path?x=1");
        Intent intent = new Intent(TaskManager.ACTION_TASK).setDataAndType(uri, "vnd.verizon.task/" + authority);
        ResolveInfo info = pm.resolveService(intent, 0);
        return info == null ? null : info.serviceInfo.name;
    }

    private String activity(Intent intent) {
        ResolveInfo info = pm.resolveActivity(intent, 0);
        return info == null ? null : info.activityInfo.name;
    }

    private String solver(String authority) {
        Intent intent = new Intent(SolverActivity.ACTION_SOLVE)
                .setDataAndType(Uri.parse("task://" + authority + "/any"), "vnd.verizon.solver/" + authority);
        return activity(intent);
    }

    @Test
    public void eachTaskAuthorityReachesItsService() {
        assertEquals("com.pelvatix.thebe.util.AppService", service("com.pelvatix.thebe"));
        assertEquals("com.pelvatix.email.EmailService", service("com.pelvatix.email"));
        assertEquals("com.pelvatix.fios.voice.FDVService", service("com.pelvatix.fios.voice"));
        assertEquals("com.pelvatix.twitter.jibe.TwitterService", service("com.pelvatix.twitter"));
        assertEquals("com.pelvatix.bhr4.Bhr4Service", service("com.pelvatix.bhr4"));
    }

    @Test
    public void eachSolverAuthorityReachesItsSolver() {
        assertEquals("com.pelvatix.thebe.util.AppSolver", solver("com.pelvatix.thebe"));
        assertEquals("com.pelvatix.email.EmailSolver", solver("com.pelvatix.email"));
        assertEquals("com.pelvatix.fios.voice.FDVSolver", solver("com.pelvatix.fios.voice"));
        assertEquals("com.pelvatix.bhr4.Bhr4Solver", solver("com.pelvatix.bhr4"));
    }

    @Test
    public void launcherLinksAndSharesOpenStartUp() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        assertEquals(STARTUP, activity(launcher));
        for (String link : new String[] {"app_internal://com.pelvatix.thebe/support", "app_internal://com.pelvatix.thebe/webview?url=x",
                "app://com.pelvatix.thebe/smartCam", "app://com.pelvatix.thebe/notitificationDetails", "app://com.pelvatix.oxygen"})
            assertEquals(link, STARTUP, activity(new Intent(Intent.ACTION_VIEW, Uri.parse(link))));
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/*");
        boolean found = false;
        for (ResolveInfo info : pm.queryIntentActivities(share, 0))
            found |= STARTUP.equals(info.activityInfo.name);
        assertTrue(found);
    }

    @Test
    public void explicitlyStartedActivitiesAreDeclared() throws Exception {
        for (String name : new String[] {"com.pelvatix.persona.ui.PersonaActivity", "com.pelvatix.thebe.activity.WebViewActivity",
                "com.pelvatix.myservices.ui.ProductDetailActivity", "com.pelvatix.bhr4.wifi.WifiMainActivity",
                "com.pelvatix.bhr4.guest.BasicModeEditActivity", "com.pelvatix.support.search.ui.SearchResultActivity",
                "com.pelvatix.fios.voice.ui.FDVWebViewActivity", "com.pelvatix.unity.ShareActivity", "com.pelvatix.sso.AuthenticatorActivity"})
            assertNotNull(name, pm.getActivityInfo(new ComponentName(app.getPackageName(), name), 0));
    }

    @Test
    public void pushReceiverAndRegistrarSettings() throws Exception {
        Intent receive = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
        List<String> receivers = new ArrayList<String>();
        for (ResolveInfo info : pm.queryBroadcastReceivers(receive, 0))
            receivers.add(info.activityInfo.name);
        assertTrue(receivers.toString(), receivers.contains("com.pelvatix.pushed.api.PushedBroadcastReceiver"));
        Bundle meta = pm.getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
        assertEquals("com.pelvatix.notifications.messaging.MessageService", meta.get("gcm.service"));
        assertEquals("com.pelvatix.notifications.messaging.MNSServerAgent", meta.get("gcm.agent"));
        assertEquals("com.pelvatix.notifications.messaging.SsoAwareness", meta.get("gcm.awareness"));
        assertTrue(meta.getString("gcm.sender_id").startsWith("gcm:"));
        ServiceInfo messages = pm.getServiceInfo(new ComponentName(app.getPackageName(), "com.pelvatix.notifications.messaging.MessageService"), 0);
        assertNotNull(messages);
    }

    @Test
    public void accountAuthenticatorIsDeclared() throws Exception {
        ServiceInfo info = pm.getServiceInfo(new ComponentName(app.getPackageName(), "com.pelvatix.sso.AuthenticationService"),
                PackageManager.GET_META_DATA);
        assertTrue(info.metaData.containsKey("android.accounts.AccountAuthenticator"));
    }

    @Test
    public void everyBackEndInTheSettingsIsOnLoopback() throws Exception {
        int urls = 0;
        for (String asset : new String[] {"config.xml", "com.pelvatix.sso.xml", "com.pelvatix.mammoth.fdv.xml", "bhr4_config.xml"}) {
            InputStream in = app.getAssets().open(asset);
            NodeList fields = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("field");
            in.close();
            for (int i = 0; i < fields.getLength(); i++) {
                String value = ((Element) fields.item(i)).getAttribute("value");
                if (value.startsWith("http")) {
                    urls++;
                    assertTrue(asset + ": " + value, value.startsWith("http://127.0.0.1:180"));
                }
            }
        }
        assertTrue(String.valueOf(urls), urls >= 30);
    }

    @Test
    public void signInErrorTableParses() throws Exception {
        InputStream in = app.getAssets().open("sso.errors.json");
        JsonArray items = new JsonParser().parse(new InputStreamReader(in, "UTF-8")).getAsJsonArray();
        in.close();
        assertTrue(items.size() >= 9);
    }
}
