package com.valtalio.goalist;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import servers.AppServers;

/**
 * Base of the app's tests. Robolectric gives each test a new data folder, but one JVM runs many
 * tests and the app keeps much of its state in static fields (the database instance, caches, the
 * day list): each test begins as a fresh install, with those fields back at their first values.
 * The app's servers are the loopback stand-ins of stubs/servers, which the setting goalist.servers
 * points the app at, so no test reaches an address that the code names.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected AppServers servers;

    @Before
    public void freshInstall() throws Exception {
        AppHost.restoreStatics();
        servers = AppServers.start();
        System.setProperty("goalist.servers", servers.address());
    }

    @After
    public void stopServers() throws Exception {
        // The app's threads finish their work before the next test puts the static fields back.
        AppHost.settle();
        AppHost.stopAppThreads();
        servers.stop();
        System.clearProperty("goalist.servers");
    }
}
