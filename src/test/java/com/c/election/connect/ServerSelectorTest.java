/*
 * Checks ServerSelector's recovery once its servers have failed. fail3 disables a server three
 * times; selectServer then reloads the list, but a second reload must wait until the first long
 * delay has passed.
 */
package com.c.election.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.os.SystemClock;

import com.net.common.Intervals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stub.server.Backend;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the push library on its own, without the app's start
public class ServerSelectorTest {
    private static void fail3(ServerSelector selector, ServerSelector.ServerInfo server) {
        for (int i = 0; i < 3; i++) {
            selector.disableServer(server);
        }
    }

    @Test public void reloadsOnceEveryServerFailedThriceButNotSoonerThanTheDelay() {
        Backend.start();
        new ServerSelector().selectServer(); // the list (shared by selectors) holds a usable server
        ServerSelector selector = new ServerSelector();
        ServerSelector.ServerInfo server = selector.selectServer();
        assertEquals("127.0.0.1", server.host);

        fail3(selector, server);
        ServerSelector.ServerInfo reloaded = selector.selectServer();
        // A different object with a zero fail count shows that the list was reloaded.
        assertNotSame(server, reloaded);
        assertEquals(0, reloaded.failCount);

        fail3(selector, reloaded);
        // The same exhausted object comes back, so no reload happens before the delay.
        assertSame(reloaded, selector.selectServer());
        // Sleeping one millisecond past the delay allows the next reload.
        SystemClock.sleep(Intervals.longDelays[0] + 1);
        assertEquals(0, selector.selectServer().failCount);
    }
}
