/*
 * Drives SeriesActivity for series s-1 under Robolectric against ContentServer, which is started
 * once for the class. Before each test the stores are reset and the activity is opened, and the
 * test goes on only once three episode rows show. Helpers read the rows by position from the list,
 * the fourth child of contentLayout, and check radio buttons in the sort and filter sheets, then
 * wait until the row titles match. The tests cover row order, sheet states, per-row badges and
 * buttons under both the list and grid adapters, and reading an episode and then removing its
 * file.
 */
package com.cyrelor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.views.WorkProgressButton;
import com.cyrelor.reader.adapters.WorkGridAdapter;
import com.cyrelor.stubs.ContentServer;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The series screen: its episodes in list and grid, the sorts and filters, per-episode read and remove. */
@RunWith(RobolectricTestRunner.class)
public class SeriesScreenTest {

    /**
     * Rebuilt in openSeries before every test, so each test starts on a new screen.
     */
    private SeriesActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        ContentServer.start();
    }

    @Before
    public void openSeries() throws Exception {
        // Called ahead of buildActivity, so what freshStores resets is in place when the activity
        // starts reading.
        Idle.freshStores();
        activity = Robolectric.buildActivity(SeriesActivity.class,
                SeriesActivity.createIntent(RuntimeEnvironment.getApplication(), "s-1")).setup().get();
        // The rows arrive after the series loads, so tests begin only once all three titles are on
        // screen.
        Idle.until(() -> titles().size() == 3);
    }

    private RecyclerView episodes() {
        // Depends on the child order of contentLayout: the episode list sits at index 3, and
        // moving or adding a child before it breaks every lookup here.
        return (RecyclerView) ((ViewGroup) activity.findViewById(R.id.contentLayout)).getChildAt(3);
    }

    /** The titles of the episode rows, in screen order (none while the empty view shows). */
    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        ViewGroup contentLayout = activity.findViewById(R.id.contentLayout);
        // Guards against a layout with fewer than four children, where getChildAt(3) would give
        // null.
        if (contentLayout == null || contentLayout.getChildCount() < 4) {
            return titles;
        }
        RecyclerView list = episodes();
        // While the list is hidden, for example when a filter leaves it empty and the empty view
        // shows, the loop stops at once and the result is empty.
        for (int i = 0; list.isShown() && i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.series_work_title)).getText().toString());
        }
        return titles;
    }

    /**
     * Checking a button fires the group's change listener. The wait ends when the rows are exactly
     * the given titles in that order, or, with no titles, when no rows show.
     */
    private void choose(int groupId, int buttonId, String... titles) throws InterruptedException {
        ((RadioGroup) activity.findViewById(groupId)).check(buttonId);
        Idle.until(() -> titles().equals(Arrays.asList(titles)));
    }

    @Test
    public void listsTheEpisodesAndSwitchesToTheGrid() throws Exception {
        // The default order is by episode number, ascending.
        assertEquals(Arrays.asList("#1 The Keeper", "#2 The Map", "#3 The Deep"), titles());
        assertTrue(Start.screenText(activity).containsAll(Arrays.asList("Harbor Lights", "3 episodes",
                "A lighthouse keeper finds a map that leads under the sea.")));
        // mode_button swaps the list's adapter, and the wait ends once the grid adapter is set and
        // its three cells are laid out.
        activity.findViewById(R.id.mode_button).performClick();
        Idle.until(() -> episodes().getAdapter() instanceof WorkGridAdapter && titles().size() == 3);
    }

    @Test
    public void theSortAndFilterButtonsOpenTheirOwnSheets() throws Exception {
        BottomSheetBehavior<View> sort = BottomSheetBehavior.from(activity.findViewById(R.id.bottom_sort_sheet));
        BottomSheetBehavior<View> filter = BottomSheetBehavior.from(activity.findViewById(R.id.bottom_sheet_filter));
        // Each button must expand only its own sheet while the other stays collapsed.
        activity.findViewById(R.id.sort_button).performClick();
        Idle.until(() -> sort.getState() == BottomSheetBehavior.STATE_EXPANDED);
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, filter.getState());
        // Back collapses the open sheet instead of leaving the screen, so the filter button is
        // then tried with both sheets collapsed.
        activity.onBackPressed();
        Idle.until(() -> sort.getState() == BottomSheetBehavior.STATE_COLLAPSED);
        activity.findViewById(R.id.filter_button).performClick();
        Idle.until(() -> filter.getState() == BottomSheetBehavior.STATE_EXPANDED);
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sort.getState());
    }

    @Test
    public void sortsByTitleDateAndEditorsOrder() throws Exception {
        String[] up = {"#1 The Keeper", "#2 The Map", "#3 The Deep"};
        String[] down = {"#3 The Deep", "#2 The Map", "#1 The Keeper"};
        // Each choice gives the opposite order of the one before, so every step must re-sort the
        // list before the wait can end. z_to_a comes again just before editors so that the
        // editors' ascending order shows as a change.
        choose(R.id.sorting_radio_group, R.id.checkBox_z_to_a, down);
        choose(R.id.sorting_radio_group, R.id.checkBox_a_to_z, up);
        choose(R.id.sorting_radio_group, R.id.checkBox_release_new_first, down);
        choose(R.id.sorting_radio_group, R.id.checkBox_release_old_first, up);
        choose(R.id.sorting_radio_group, R.id.checkBox_z_to_a, down);
        choose(R.id.sorting_radio_group, R.id.checkBox_editors, up);
    }

    @Test
    public void aSortStaysWhenTheFilterChanges() throws Exception {
        String[] down = {"#3 The Deep", "#2 The Map", "#1 The Keeper"};
        choose(R.id.sorting_radio_group, R.id.checkBox_z_to_a, down);
        // No episode is owned here, so the owned filter leaves the list empty and hidden.
        choose(R.id.filtering_radio_group, R.id.filter_show_owned);
        // the list hid while empty: its rows are those of before until it lays out again
        ((RadioGroup) activity.findViewById(R.id.filtering_radio_group)).check(R.id.filter_show_all);
        // titles() would still read the stale rows, so this waits for a new layout instead of for
        // titles.
        Idle.until(() -> !episodes().isLayoutRequested());
        // The z_to_a sort chosen before the filters must still hold.
        assertEquals(Arrays.asList(down), titles());
    }

    /** Each row shows its own episode only: #3 The Deep alone has the subscription, a badge and the unavailable notice. */
    private void assertRowsShowTheirOwnEpisode() {
        for (int i = 0; i < episodes().getChildCount(); i++) {
            View row = episodes().getChildAt(i);
            boolean deep = "#3 The Deep".contentEquals(((TextView) row.findViewById(R.id.series_work_title)).getText());
            for (int id : new int[] {R.id.subscription_name, R.id.badge_textview, R.id.unavailable, R.id.remove}) {
                View view = row.findViewById(id);
                if (view != null) {
                    // No episode is downloaded in this test, so remove must stay hidden on every
                    // row. The other three views show on the Deep row only, and views that a
                    // layout lacks are skipped, so the same check serves list and grid rows.
                    assertEquals(deep && id != R.id.remove, view.getVisibility() == View.VISIBLE);
                }
            }
            // The read button follows availability: the Deep row, marked unavailable, reads
            // Unavailable, and the other rows read Download.
            assertEquals(deep ? "Unavailable" : "Download", ((WorkProgressButton) row.findViewById(R.id.read)).getText().toString());
        }
    }

    @Test
    public void rowsBoundToOtherEpisodesShowOnlyTheirOwn() throws Exception {
        // Taken from the third row while the order is still ascending, so this is the Work of #3
        // The Deep. The changes are made on that object itself, so rows see them when they bind
        // it.
        Work deep = ((WorkProgressButton) episodes().getChildAt(2).findViewById(R.id.read)).getController().work;
        deep.badge = "New";
        deep.availableForDevice = false;
        String[] up = {"#1 The Keeper", "#2 The Map", "#3 The Deep"};
        String[] down = {"#3 The Deep", "#2 The Map", "#1 The Keeper"};
        // Pass 0 checks the list rows and pass 1 the grid cells, using the same sorts.
        for (int mode = 0; mode < 2; mode++) {
            if (mode == 1) {
                activity.findViewById(R.id.mode_button).performClick();
                Idle.until(() -> episodes().getAdapter() instanceof WorkGridAdapter && titles().size() == 3);
            }
            // Re-sorting binds each row to another episode, so a view left over from a row's
            // earlier episode fails the check.
            choose(R.id.sorting_radio_group, R.id.checkBox_z_to_a, down);
            assertRowsShowTheirOwnEpisode();
            choose(R.id.sorting_radio_group, R.id.checkBox_a_to_z, up);
            assertRowsShowTheirOwnEpisode();
            // a change of an episode reaches only the row showing it
            for (int i = 0; i < 3; i++) {
                ((WorkProgressButton) episodes().getChildAt(i).findViewById(R.id.read)).getController().clearPurchases();
            }
            assertRowsShowTheirOwnEpisode();
        }
    }

    @Test
    public void readsAnEpisodeThenFiltersItOnDeviceAndRemovesIt() throws Exception {
        // Row 1 is #2 The Map, whose file is content/w-2, as the final check shows.
        View row = episodes().getChildAt(1);
        WorkProgressButton read = row.findViewById(R.id.read);
        Idle.until(() -> "Download".contentEquals(read.getText()));
        read.performClick();
        // The remove button shows once the episode is on the device, and the filter steps below
        // rely on that.
        Idle.until(() -> row.findViewById(R.id.remove).getVisibility() == View.VISIBLE);

        // On-device lists only this episode. Owned lists none, because downloading did not make it
        // owned. Show-all brings back all three in order.
        choose(R.id.filtering_radio_group, R.id.filter_on_device, "#2 The Map");
        choose(R.id.filtering_radio_group, R.id.filter_show_owned);
        choose(R.id.filtering_radio_group, R.id.filter_show_all, "#1 The Keeper", "#2 The Map", "#3 The Deep");

        // Looked up again because the filter changes bound the list's views anew.
        View remove = episodes().getChildAt(1).findViewById(R.id.remove);
        assertEquals(View.VISIBLE, remove.getVisibility());
        remove.performClick();
        // The file must be gone right after the click, with no idling in between.
        assertFalse(new File(activity.getFilesDir(), "content/w-2").exists());
    }

    @Test
    public void anUnknownSeriesShowsTheError() throws Exception {
        // s-none names no series, so the load must end in the error view.
        SeriesActivity unknown = Robolectric.buildActivity(SeriesActivity.class,
                SeriesActivity.createIntent(RuntimeEnvironment.getApplication(), "s-none")).setup().get();
        Idle.until(() -> unknown.findViewById(R.id.series_error_view).getVisibility() == View.VISIBLE);
        // The loading view must be hidden once the error shows.
        assertEquals(View.GONE, unknown.findViewById(R.id.loading).getVisibility());
    }
}
