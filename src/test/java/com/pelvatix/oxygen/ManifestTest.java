/*
 * The manifest resolves what the code asks for: task services and solvers by authority; and the settings assets
 * point every back end at this machine.
 */
package com.pelvatix.oxygen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.pelvatix.jibe.SolverActivity;
import com.pelvatix.jibe.TaskManager;

import java.io.InputStream;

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

    /**
     * Filled by setUp before every test, so each resolution runs against the Robolectric
     * application's merged manifest.
     */
    private Application app;
    private PackageManager pm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        pm = app.getPackageManager();
    }

    private String service(String authority) {
        // The path and query are arbitrary, so to match, the service's filter has to accept any
        // path under the authority.
        Uri uri = Uri.parse("task://" + authority + "/any/path?x=1");
        // setDataAndType sets both parts at once, because on an Android Intent setData clears the
        // type and setType clears the data.
        Intent intent = new Intent(TaskManager.ACTION_TASK).setDataAndType(uri, "vnd.verizon.task/" + authority);
        ResolveInfo info = pm.resolveService(intent, 0);
        return info == null ? null : info.serviceInfo.name;
    }

    private String activity(Intent intent) {
        ResolveInfo info = pm.resolveActivity(intent, 0);
        return info == null ? null : info.activityInfo.name;
    }

    /**
     * Builds the intent the same way as service, but with SolverActivity.ACTION_SOLVE and the
     * solver MIME prefix, and resolves it as an activity.
     */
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
    public void everyBackEndInTheSettingsIsOnLoopback() throws Exception {
        int urls = 0;
        // These four settings assets are read from the APK's assets. open throws if one of them is
        // missing, which fails the test.
        for (String asset : new String[] {"config.xml", "com.pelvatix.sso.xml", "com.pelvatix.mammoth.fdv.xml", "bhr4_config.xml"}) {
            InputStream in = app.getAssets().open(asset);
            // getElementsByTagName collects every field element at any depth, so nesting in the
            // asset does not matter.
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
        // The lower bound keeps the test from passing when parsing finds few or no field elements.
        // The message shows the actual count.
        assertTrue(String.valueOf(urls), urls >= 30);
    }
}
