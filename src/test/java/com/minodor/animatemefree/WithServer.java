/*
 * Gives each test a freshly started project server and points the app at it. The server's url is
 * stored under server_url in the default shared preferences before the test, and the server is
 * shut down after it.
 */
package com.minodor.animatemefree;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import projectserver.ProjectServer;

/** Tests against the project-server stand-in: started before each test, the app pointed at it. */
public abstract class WithServer {

    protected final Application app = RuntimeEnvironment.getApplication();
    protected final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    protected ProjectServer server;

    @Before
    public void startServer() throws Exception {
        server = ProjectServer.start();
        // commit writes synchronously, so the url is in place before the test builds any activity.
        prefs.edit().putString("server_url", server.url()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }
}
