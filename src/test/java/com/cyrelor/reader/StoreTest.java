/*
 * Exercises MainActivity's store home and drawer, SearchActivity and a category carousel under
 * Robolectric on a tall screen, against ContentServer. Each test launches its activity and waits,
 * with Start.waitForScreen or a polled condition, before it checks anything. The checks cover the
 * texts shown, the intents that items start, the drawer's menu items and the fragment it shows.
 * The onboarding flag is stored before every test so that each launch finds it set.
 */
package com.cyrelor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.cyrelor.base.Wait;
import com.cyrelor.base.net.models.User;
import com.cyrelor.base.storage.UserSession;
import com.cyrelor.reader.activities.MainActivity;
import com.cyrelor.stubs.ContentServer;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The store home, the drawer, the about dialog, search, and opening the items of a list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class StoreTest {
    private final Application app = (Application) RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        ContentServer.start();
    }

    @Before
    public void setUp() throws Exception {
        // commit writes synchronously, so the flag is stored before any activity is built.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("seen_onboarding", true).commit();
    }

    private MainActivity launch() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Returns only after the home has loaded and held still, so its rows exist when tests look
        // for them.
        Start.waitForScreen(activity);
        return activity;
    }

    @Test
    public void homeShowsItsRowsAndEachItemOpensItsScreen() throws Exception {
        MainActivity activity = launch();
        List<String> text = Start.screenText(activity);
        assertTrue(text.toString(), text.containsAll(Arrays.asList("Store", "New Releases", "More to Explore",
                "Skyward", "Harbor & Sky", "Making of", "Action")));
        // Store must show exactly once among all shown texts.
        assertEquals(text.toString(), 1, Collections.frequency(text, "Store"));

        // Each pair is an item id and the activity its click must resolve to. Views on the home
        // carry the hashCode of their item's id as their view id, which is how findViewById
        // reaches them.
        String[][] opens = {{"w-3", WorkActivity.class.getName()}, {"s-1", SeriesActivity.class.getName()},
                {"v-1", VideoActivity.class.getName()}, {"b-1", BundleActivity.class.getName()},
                {"cat-action", DrawerActivity.class.getName()}, {"l-1", WorkActivity.class.getName()}};
        Intent next = null;
        for (String[] open : opens) {
            activity.findViewById(open[0].hashCode()).performClick();
            // Takes each click's intent off the queue, so each round checks only its own click.
            next = shadowOf(activity).getNextStartedActivity();
            assertEquals(open[0], open[1], app.getPackageManager().resolveActivity(next, 0).activityInfo.name);
        }
        // After the loop, next holds the intent for l-1, which carries the link of work w-2.
        assertEquals("cyrelor://work/w-2", next.getDataString());
    }

    @Test
    public void drawerEntriesFollowSettingsConfigAndAuthor() throws Exception {
        MainActivity activity = launch();
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // The drawer's entries appear after launch, so this polls until item 100 exists.
        Wait.until(() -> menu.findItem(100) != null);
        assertEquals("New Releases", menu.findItem(100).getTitle().toString());
        assertTrue(menu.findItem(11) != null);
        // Item 14 is absent for a user who is not an author. It must appear once an author is
        // saved into the session and the main looper has run what the save posted.
        assertNull(menu.findItem(14));

        User author = new User();
        author.id = "u-1";
        author.author = true;
        UserSession.getInstance(activity).saveUser(author);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(menu.findItem(14) != null);

        // the settings turn the subscription entry off
        UserSession.getInstance(activity).logout();
        // The property changes after the first activity is built, so a new launch is needed to see
        // item 11 gone. Item 14 is gone too, since the logout removed the author.
        Application.properties.setProperty("SUBSCRIPTIONS_ENABLED", "false");
        Menu other = ((NavigationView) launch().findViewById(R.id.nav_view)).getMenu();
        assertNull(other.findItem(11));
        assertNull(other.findItem(14));
    }

    @Test
    public void storeReplacesTheScreenShownAndFooterShowsTheVersion() throws Exception {
        MainActivity activity = launch();
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // performIdentifierAction runs the item's selection as a tap would, and item 12 must put
        // MyBooksFragment in the browse container.
        menu.performIdentifierAction(12, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.browse) instanceof MyBooksFragment);

        // Item 0 must leave a single fragment whose arguments carry the id home, so the earlier
        // fragment was replaced rather than stacked.
        menu.performIdentifierAction(0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        assertEquals(1, fragments.size());
        assertEquals("home", fragments.get(0).getArguments().getString("id"));

        activity.findViewById(R.id.nav_footer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking the footer must put the version line among the shown texts.
        assertTrue(Start.screenText(activity).contains("Version 1.0 (1)"));
    }

    @Test
    public void aCarouselMovesOnAfterADragThatIsCancelled() throws Exception {
        Activity activity = Start.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("cyrelor://category/cat-action")));
        // The pager must have a width before the touches can be placed by it.
        Idle.until(() -> activity.findViewById(R.id.pager) != null && activity.findViewById(R.id.pager).getWidth() > 0);
        ViewPager pager = activity.findViewById(R.id.pager);
        float y = pager.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // a drag the pager takes over, then cancelled by a parent that takes the gesture
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_CANCEL};
        for (int i = 0; i < actions.length; i++) {
            // Events come 10 ms apart and move 40 px left each time: down at the centre, moves at
            // 40 and 80 px left, and the cancel at 120 px left.
            pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 10 * i, actions[i], pager.getWidth() / 2f - 40 * i, y, 0));
        }
        int page = pager.getCurrentItem();
        // Passes only once the pager leaves the page it showed after the cancel.
        Idle.until(() -> pager.getCurrentItem() != page);
    }

    @Test
    public void searchShowsTheDefaultListThenMatchesOrTheEmptyView() throws Exception {
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        List<String> text = Start.waitForScreen(activity);
        // With no query, the default list shows #1 The Keeper but not Making of.
        assertTrue(text.toString(), text.contains("#1 The Keeper") && !text.contains("Making of"));

        SearchView search = (SearchView) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_search_bar).getActionView();
        // search lists leave bundles out
        search.setQuery("sky", true);
        // sky matches Making of and not #1 The Keeper, while Harbor & Sky, though its title holds
        // sky, must not show.
        text = Start.waitForScreen(activity);
        assertTrue(text.toString(), text.contains("Making of") && !text.contains("#1 The Keeper")
                && !text.contains("Harbor & Sky"));

        search.setQuery("nothing like this", true);
        Start.waitForScreen(activity);
        // With no match, the empty view shows in place of the list.
        assertTrue(activity.findViewById(R.id.empty).isShown());
        assertFalse(activity.findViewById(android.R.id.list).isShown());
    }
}
