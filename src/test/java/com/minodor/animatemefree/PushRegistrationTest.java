package com.minodor.animatemefree;

import android.os.Looper;

import com.minodor.animatemefree.activities.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;


import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Push registration (job 9): Main registers on start and sends the id to the server. */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest extends WithServer {


    @Test
    public void pushIdIsSentOncePerAppVersion() throws Exception {
        Robolectric.buildActivity(Main.class).setup();
        // Registration runs off the main thread; wait until the server has the id.
        TestSupport.await(() -> server.pushIds().size() == 1);
        assertEquals(server.pushIds().get(0), prefs.getString("gcm_registration_id", ""));
        assertEquals(Utilities.getAppVersion(app), prefs.getInt("gcm_registration_id_app_version", 0));

        // Same version: nothing to register (a registration would reach the server within this wait)
        Robolectric.buildActivity(Main.class).setup();
        // An absence cannot be awaited. 500 ms gives a registration time to arrive, and idling
        // runs any posted work.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, server.pushIds().size());

        // An update brings a new version: registered and sent again
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        // With versionCode 2 the stored version no longer matches, so Main registers again.
        Robolectric.buildActivity(Main.class).setup();
        TestSupport.await(() -> server.pushIds().size() == 2);
        assertEquals(2, prefs.getInt("gcm_registration_id_app_version", 0));
        assertEquals(server.pushIds().get(1), prefs.getString("gcm_registration_id", ""));
    }

    @Test
    public void pushIdNotSentAtFirst_isSentAtTheNextStart() throws Exception {
        // Port 0 picks a free port. Closing the socket leaves a port with no listener, so the send
        // fails quickly.
        ServerSocket closed = new ServerSocket(0);   // a port where nothing listens
        closed.close();
        prefs.edit().putString("server_url", "http://127.0.0.1:" + closed.getLocalPort() + "/").commit();
        Robolectric.buildActivity(Main.class).setup();
        Thread.sleep(500);
        // The id is stored only once the server has it, which is why the next start sends it.
        assertEquals("", prefs.getString("gcm_registration_id", ""));

        prefs.edit().putString("server_url", server.url()).commit();
        Robolectric.buildActivity(Main.class).setup();
        TestSupport.await(() -> server.pushIds().size() == 1);
    }
}
