package com.pelvatix.livesupport.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.pelvatix.host.Phone;
import com.pelvatix.notifications.messaging.NotificationHelper;
import com.pelvatix.thebe.util.AppUtil;
import com.pelvatix.sso.SignedIn;
import com.pelvatix.standin.LiveSupportServer;
import com.pelvatix.standin.StandIns;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LiveSupportTest {
    /**
     * A new Phone comes with each test instance, and close() shuts its screens after each test.
     */
    private final Phone phone = new Phone(RuntimeEnvironment.getApplication());

    @Before
    public void camera() {
        // Reports a camera to feature checks before each test.
        shadowOf(phone.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    }

    @After
    public void close() {
        phone.closeAll();
    }

    @Test
    public void theSmartCamLinkJoinsTheSessionAndTheAgentEndsIt() throws Exception {
        SignedIn.as(phone.app, "lou", "pw");
        final LiveSupportServer.Session session = StandIns.liveSupport.open();
        // The agent's end only happens after the phone's first control message has reached the
        // session; the last wait passes once there is no current screen or it is finishing.
        join(link(session, System.currentTimeMillis()));
        // the agent's side hears the phone's first message a little later
        assertTrue(phone.pump.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return session.controlMessages == 1;
            }
        }, 20000));
        StandIns.liveSupport.end(session);
        assertTrue(phone.pump.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return phone.current() == null || phone.current().isFinishing();
            }
        }, 20000));
    }

    @Test
    public void aSmartCamPushOpensTheSessionFromTheInbox() throws Exception {
        SignedIn.as(phone.app, "pia", "pw");
        NotificationHelper.registerDevice(phone.app);
        final LiveSupportServer.Session session = StandIns.liveSupport.open();
        final NotificationManager tray = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(phone.pump.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !StandIns.notifications.devices("pia").isEmpty();
            }
        }, 20000));
        // Action code 110 is the one PushTest's targets show opening the app smartCam link with
        // the payload in the data extra.
        StandIns.notifications.push(phone.app, "pia", "Support is ready to see the problem", "110", session.url(), session.passphrase);
        assertTrue(phone.pump.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !shadowOf(tray).getAllNotifications().isEmpty();
            }
        }, 20000));
        // With the EULA already accepted, the tray entry's intent lands on LiveSupportMainActivity
        // instead of the EULA screen that join has to pass.
        AppUtil.setEulaAccepted(phone.app);
        shadowOf(tray).getAllNotifications().get(0).contentIntent.send();
        final Activity main = phone.settle();
        assertEquals(LiveSupportMainActivity.class, main.getClass());
        assertTrue(phone.pump.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return main.findViewById(com.pelvatix.oxygen.R.id.live_video) != null;
            }
        }, 20000));
        assertTrue(phone.pump.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return session.connected();
            }
        }, 20000));
    }

    @Test
    public void aPhotoFromTheGalleryReachesTheAgent() throws Exception {
        SignedIn.as(phone.app, "max", "pw");
        final LiveSupportServer.Session session = StandIns.liveSupport.open();
        // The gallery pick is simulated: the chooser started for a result is answered with the
        // file URI of a 64×48 JPEG written to the app's external files dir.
        Activity main = join(link(session, System.currentTimeMillis()));
        assertTrue(phone.tap("Send a Photo"));
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        java.io.File picked = new java.io.File(phone.app.getExternalFilesDir(null), "leak.jpg");
        android.graphics.Bitmap photo = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xff3366cc);
        java.io.FileOutputStream out = new java.io.FileOutputStream(picked);
        photo.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        sendPhoto(session);
        // After the photo is sent, the session's activities list must read exactly [6, 7].
        assertEquals("[6, 7]", session.activities.toString());
    }

    @Test
    public void liveVideoStreamsCameraFramesWithTheTorchAndASnapshot() throws Exception {
        SignedIn.as(phone.app, "ned", "pw");
        final LiveSupportServer.Session session = StandIns.liveSupport.open();
        join(link(session, System.currentTimeMillis()));
        assertTrue(phone.tap("Live Video"));
        assertEquals(LiveVideoWarningActivity.class, phone.settle().getClass());
        assertTrue(phone.tap("Start Video"));
        final Activity stream = phone.settle();
        assertEquals(LiveStreamActivity.class, stream.getClass());
        LiveStreamFragment fragment = streaming(stream);
        android.hardware.Camera camera = camera(fragment);
        android.hardware.Camera.Size size = camera.getParameters().getPreviewSize();
        // Preview frames are YUV 4:2:0, one byte per pixel of luma plus half that again for
        // chroma; for a 640×480 preview that is 640*480*3/2 = 460800 bytes.
        final byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Four frames with 250 ms of looper time after each span one second of clock; the wait
        // below asks only that at least two reach the session.
        for (int i = 0; i < 4; i++) {
            shadowOf(camera).invokePreviewCallback(frame);
            // the camera delivers frames faster than the 5 a second the streamer keeps
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250));
        }
        assertTrue(phone.pump.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return session.frames >= 2;
            }
        }, 20000));
        // the ten-minute session timer counts down
        String left = ((android.widget.TextView) stream.findViewById(com.pelvatix.oxygen.R.id.sessionTime)).getText().toString();
        // The text must read 09:50 to 09:59, so the ten-minute counter has started but less than
        // ten seconds have passed on it.
        assertTrue(left, left.matches("09:5\\d"));

        // the torch
        assertTrue(stream.findViewById(com.pelvatix.oxygen.R.id.cameraFlashLight).performClick());
        // Each click on the flash button toggles the camera's flash mode, torch on the first click
        // and off on the second.
        assertEquals(android.hardware.Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertTrue(stream.findViewById(com.pelvatix.oxygen.R.id.cameraFlashLight).performClick());
        assertEquals(android.hardware.Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());

        // a snapshot while streaming goes through the photo dialog
        assertTrue(stream.findViewById(com.pelvatix.oxygen.R.id.cameraBtn).performClick());
        // After the snapshot button is pressed, this frame supplies the picture the photo dialog
        // shows.
        shadowOf(camera).invokePreviewCallback(frame);
        sendPhoto(session);
        // Streaming and the snapshot add to the activities list in this order; stopping appends
        // one more code, checked after the screen returns to the main activity.
        assertEquals("[3, 4, 9, 7]", session.activities.toString());

        assertTrue(stream.findViewById(com.pelvatix.oxygen.R.id.stopBtn).performClick());
        assertEquals(LiveSupportMainActivity.class, phone.settle().getClass());
        assertEquals("[3, 4, 9, 7, 5]", session.activities.toString());
    }

    @Test
    public void theTimedOutSessionStillAsksAfterThePhoneIsTurned() throws Exception {
        SignedIn.as(phone.app, "tia", "pw");
        join(link(StandIns.liveSupport.open(), System.currentTimeMillis()));
        assertTrue(phone.tap("Live Video"));
        phone.settle();
        assertTrue(phone.tap("Start Video"));
        final Activity stream = phone.settle();
        streaming(stream);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(10));
        assertTrue(Phone.dialogView() != null);
        stream.recreate();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(phone.tap("Resume"));
    }

    /** The display makes the stream screen's preview surface; returns its fragment once it streams. */
    private LiveStreamFragment streaming(Activity stream) throws Exception {
        // surfaceCreated is called on a copy of the callback list, so a callback that adds or
        // removes callbacks cannot disturb the loop.
        android.view.SurfaceView surface = (android.view.SurfaceView) stream.findViewById(com.pelvatix.oxygen.R.id.camera);
        org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (android.view.SurfaceHolder.Callback callback : new java.util.ArrayList<android.view.SurfaceHolder.Callback>(holder.getCallbacks()))
            callback.surfaceCreated(holder);
        final LiveStreamFragment fragment = (LiveStreamFragment) ((android.support.v4.app.FragmentActivity) stream)
                .getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(phone.pump.runUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Ready once the fragment's streamer holds a camera and its private
                // mStreamingStatus equals 2.
                return camera(fragment) != null && Integer.valueOf(2).equals(field(fragment, "mStreamingStatus"));
            }
        }, 20000));
        return fragment;
    }

    /** Once the photo dialog shows the picture, as a person waits to see it, taps Send Photo. */
    private void sendPhoto(final LiveSupportServer.Session session) throws Exception {
        // Waits until the dialog's uploadContent image has a drawable, taps Send Photo, then waits
        // until the session holds exactly one photo.
        assertTrue(phone.pump.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return Phone.dialogView() != null && ((android.widget.ImageView) Phone.dialogView()
                        .findViewById(com.pelvatix.oxygen.R.id.uploadContent)).getDrawable() != null;
            }
        }, 20000));
        assertTrue(phone.tap("Send Photo"));
        assertTrue(phone.pump.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return session.photos.size() == 1;
            }
        }, 20000));
    }

    private static android.hardware.Camera camera(LiveStreamFragment fragment) throws Exception {
        // Returns null until the fragment has a streamer, so streaming() can poll this before the
        // camera opens.
        Object streamer = field(fragment, "mCameraStreamer");
        return streamer == null ? null : (android.hardware.Camera) field(streamer, "mCamera");
    }

    private static Object field(Object of, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, not its superclasses, so each
        // name must be declared directly on that class.
        java.lang.reflect.Field f = of.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(of);
    }

    static Uri link(LiveSupportServer.Session session, long start) {
        return Uri.parse("app://com.pelvatix.thebe/smartCam").buildUpon().appendQueryParameter("surl", session.url())
                .appendQueryParameter("sdt", String.valueOf(start)).appendQueryParameter("sp", session.passphrase).build();
    }

    private Activity join(Uri link) throws Exception {
        phone.open(new Intent(Intent.ACTION_VIEW, link));
        // a link from outside the app starts it: the first start asks for the EULA
        Activity eula = phone.settle();
        assertEquals(com.pelvatix.thebe.util.AppSolver.class, eula.getClass());
        // Accepting the EULA moves on to LiveSupportMainActivity; the helper returns only once
        // that screen's live video view is in its layout.
        eula.findViewById(com.pelvatix.oxygen.R.id.btnAccept).performClick();
        final Activity main = phone.settle();
        assertEquals(LiveSupportMainActivity.class, main.getClass());
        assertTrue(phone.pump.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return main.findViewById(com.pelvatix.oxygen.R.id.live_video) != null;
            }
        }, 20000));
        return main;
    }
}
