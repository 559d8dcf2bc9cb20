package com.valtalio.goalist;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Base of the app's tests. Robolectric gives each test a new data folder, but one JVM runs many
 * tests and the app keeps much of its state in static fields (the database instance, caches, the
 * day list): each test begins as a fresh install, with those fields back at their first values.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void freshInstall() throws Exception {
        AppHost.restoreStatics();
    }
}
