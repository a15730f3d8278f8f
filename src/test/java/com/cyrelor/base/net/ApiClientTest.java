/*
 * Checks that the API client built by ApiFactory for the application hands a 302 from the
 * work-script endpoint back to its caller with the Location header intact, instead of following
 * it. The local ContentServer must be running before the call.
 */
package com.cyrelor.base.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyrelor.stubs.ContentServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import okhttp3.ResponseBody;
import retrofit2.Response;

/** ApiFactory's client against the content server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    @BeforeClass
    public static void startServer() throws Exception {
        ContentServer.start();
    }

    @Test
    public void theWorkScriptsRedirectReachesTheCaller() throws Exception {
        Response<ResponseBody> free = ApiFactory.getApiClient(RuntimeEnvironment.getApplication()).workScript("w-1").execute();
        // A 302 here shows the client did not follow the redirect, because a followed redirect
        // would report the status of the target instead.
        assertEquals(302, free.code());
        assertTrue(free.headers().get("Location").endsWith("/content/w-1/"));
    }
}
