/*
 * Robolectric tests that drive DrawerActivity's navigation drawer to its settings, My Books, store
 * and subscription screens, and check what each screen shows and keeps. setUp marks onboarding as
 * seen before building the activity, so the fragment in R.id.browse is the drawer's own content.
 * select fires a drawer item and idles the main looper, so the fragment change has happened before
 * the next lookup. The content server is started once per class, and ShadowBillingClient supplies
 * the purchases that the subscription screen queries.
 */
package com.cyrelor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.Purchase;
import com.cyrelor.base.Wait;
import com.cyrelor.base.core.util.NetworkUtils;
import com.cyrelor.base.storage.SubscriptionStore;
import com.cyrelor.reader.fragments.SettingsFragment;
import com.cyrelor.stubs.ContentServer;
import com.cyrelor.stubs.ShadowBillingClient;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The drawer's Settings and Subscription screens. */
@RunWith(RobolectricTestRunner.class)
public class DrawerScreensTest {
    /**
     * Cast to the app's own Application class so that getSubscriptions is reachable.
     */
    private final Application app = (Application) RuntimeEnvironment.getApplication();
    private DrawerActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        ContentServer.start();
    }

    @Before
    public void setUp() throws Exception {
        // commit() writes synchronously, so the flag is in place before the activity reads it
        // during setup.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("seen_onboarding", true).commit();
        // setup() takes the activity through create, start, resume and visible.
        activity = Robolectric.buildActivity(DrawerActivity.class).setup().get();
    }

    /**
     * Selects a drawer item by menu id, the same way the drawer's tap handler would.
     */
    private void select(int drawerItem) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(drawerItem, 0);
        // The fragment swap is posted to the main looper, so without this idle, findFragmentById
        // would still return the old screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsSwitchesPersist() {
        // Item 13 opens the settings screen, as the cast below shows.
        select(13);
        SettingsFragment settings = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.browse);
        SwitchPreferenceCompat downloads = settings.findPreference(app.getString(R.string.pref_key_notifications_download));
        assertTrue(downloads.isChecked());
        // Toggling the switch writes its preference, which NetworkUtils.downloadCompleteEnabled
        // then reads back as false.
        downloads.performClick();
        assertFalse(NetworkUtils.downloadCompleteEnabled(app));

        // Leaving for item 0 and coming back builds a new SettingsFragment, so the unchecked state
        // has to come from stored preferences.
        select(0);
        select(13);
        settings = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.browse);
        assertFalse(((SwitchPreferenceCompat) settings.findPreference(app.getString(R.string.pref_key_notifications_download))).isChecked());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The default is true, so a false result proves that false was stored and the key is not
        // just missing.
        assertFalse(prefs.getBoolean(app.getString(R.string.pref_key_notifications_download), true));
    }

    @Test
    public void storeReplacesMyBooksAfterAnotherDrawerOpenedTheStore() {
        // Item 12 is the value MyBooksTest also passes with the My Books title. A second
        // DrawerActivity is then set up, and item 0 in the first activity must still replace its
        // content.
        select(12);
        Robolectric.buildActivity(DrawerActivity.class).setup();
        select(0);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.browse) instanceof BrowseFragment);
    }

    @Test
    public void subscriptionPlansShowTheStorePricesAndABuyEndsUnpaid() throws Exception {
        // Item 11 opens the subscription screen, as the final assertion confirms.
        select(11);
        RecyclerView plans = activity.findViewById(R.id.subscription_list);
        // Plans arrive from billing asynchronously, so the test waits for all three rows.
        Wait.until(() -> plans.getChildCount() == 3);
        String[] prices = {"$0.00", "$2.99", "$4.99"};
        for (int i = 0; i < 3; i++) {
            assertEquals(prices[i], ((TextView) plans.getChildAt(i).findViewById(R.id.subscription_price)).getText().toString());
        }

        // The third row is the $4.99 plan.
        Button buy = plans.getChildAt(2).findViewById(R.id.subscription_button_view);
        assertEquals(app.getString(R.string.button_buy), buy.getText().toString());
        buy.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the purchase flow ends unpaid, the button still offers Buy.
        assertEquals(app.getString(R.string.button_buy), buy.getText().toString());
        SubscriptionStore store = app.getSubscriptions();
        // The store may be null when no subscription was ever set; either way, the user is not
        // subscribed.
        assertTrue(store == null || !store.isSubscribed());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.browse) instanceof SubscriptionFragment);
    }

    @Test
    public void anOwnedPlanIsTheOnlyOneListedAndIsNotSoldAgain() throws Exception {
        // The purchase is registered before the screen opens, so the plan query already finds it
        // owned.
        ShadowBillingClient.addPurchase("subs", new Purchase("{\"productId\":\"subscription_offer\",\"orderId\":\"o-1\"}", ""));
        select(11);
        RecyclerView plans = activity.findViewById(R.id.subscription_list);
        // Owning a plan hides the others, leaving one row.
        Wait.until(() -> plans.getChildCount() == 1);
        Button own = plans.getChildAt(0).findViewById(R.id.subscription_button_view);
        assertEquals(app.getString(R.string.button_own), own.getText().toString());
        // Tapping the owned plan shows a toast instead of starting another purchase.
        own.performClick();
        assertEquals(app.getString(R.string.alert_already_purchased), ShadowToast.getTextOfLatestToast());
    }
}
