package com.norsavio.aerovisionrentacar;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import webservice.WebService;

/** Base of the app's tests: the replacement web service on a free local port, the app pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final WebService server = WebService.start(0);

    static {
        System.setProperty("aerovision.server", "http://localhost:" + server.port());
    }
}
