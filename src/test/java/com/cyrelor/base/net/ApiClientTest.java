package com.cyrelor.base.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cyrelor.base.net.models.Category;
import com.cyrelor.base.net.models.Collection;
import com.cyrelor.base.net.models.ErrorResponse;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.net.models.ItemBundle;
import com.cyrelor.base.net.models.Link;
import com.cyrelor.base.net.models.ResetPasswordParams;
import com.cyrelor.base.net.models.SignupParams;
import com.cyrelor.base.net.models.User;
import com.cyrelor.base.net.models.Video;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.stubs.ContentServer;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Response;

/** The server calls through ApiFactory's client against the content server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private ApiClient api;

    @Before
    public void setUp() {
        ContentServer.start();
        api = ApiFactory.getApiClient(RuntimeEnvironment.getApplication());
    }

    private static List<String> ids(List<? extends Item> items) {
        List<String> ids = new ArrayList<>();
        for (Item item : items) {
            ids.add(item.id);
        }
        return ids;
    }

    @Test
    public void browseFeedsBuildRowsOfTypedItems() throws Exception {
        Collection home = new Collection(api.category("home").execute().body());
        assertEquals("New Releases", home.sections.get(0).name);
        assertTrue(home.sections.get(0).objects.get(0) instanceof Work);
        List<Item> more = home.sections.get(1).objects;
        assertTrue(more.get(2) instanceof ItemBundle && more.get(3) instanceof Video && more.get(5) instanceof Link);
        assertTrue(more.get(6) instanceof Category);

        // a category of plain items is its own one section; a collection and a bundle come with sections
        Category action = api.category("cat-action").execute().body();
        assertEquals(ids(action.objects), ids(new Collection(action).sections.get(0).objects));
        assertEquals(4, api.collection("c-new").execute().body().sections.get(0).objects.size());
        assertEquals(List.of("w-3", "w-4"), ids(api.bundle("b-1").execute().body().sections.get(0).objects));
    }

    @Test
    public void searchFiltersTheCatalogByTheQuery() throws Exception {
        Collection found = api.search("skyward").execute().body();
        assertEquals(List.of("s-2", "w-4", "v-2"), ids(found.sections.get(0).objects));
        assertTrue(api.search("no such title").execute().body().sections.isEmpty());
    }

    @Test
    public void signUpSignInAndReset() throws Exception {
        User user = api.signUp(new SignupParams("api-test@example.com", "secret", "Reader")).execute().body();
        assertEquals("Reader", user.name);
        assertEquals(400, api.signUp(new SignupParams("not-an-email", "secret", "Reader")).execute().code());

        assertNotNull(api.signIn("api-test@example.com", "secret").execute().body().token);
        assertEquals(401, api.signIn("api-test@example.com", "wrong").execute().code());

        assertTrue(api.resetPassword(new ResetPasswordParams("api-test@example.com")).execute().isSuccessful());
        Response<ErrorResponse> unknown = api.resetPassword(new ResetPasswordParams("nobody@example.com")).execute();
        assertEquals(404, unknown.code());
        assertTrue(new Gson().fromJson(unknown.errorBody().charStream(), ErrorResponse.class).errorMessage.contains("nobody"));
    }

    @Test
    public void workScriptRedirectsOnlyForAFreeWork() throws Exception {
        Response<ResponseBody> free = api.workScript("w-1").execute();
        assertEquals(302, free.code());
        assertTrue(free.headers().get("Location").endsWith("/content/w-1/"));
        assertEquals(403, api.workScript("w-3").execute().code());
    }
}
