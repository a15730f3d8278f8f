/*
 * Robolectric tests of the My Books screen, opened directly by a DrawerActivity intent. onDevice
 * writes a work.json into files/content/<id> and adds the work to the SubscriptionStore, whose
 * count tells when the files have been read. sections flattens the screen's group list into
 * "Title:Book:Book" strings, so a whole ordering compares in one assertion. The signed-in test
 * checks grouping, the Z-to-A sort sheet and edit mode over four works and one truncated file; the
 * signed-out test checks the empty view.
 */
package com.cyrelor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrelor.base.Wait;
import com.cyrelor.base.net.models.User;
import com.cyrelor.base.net.models.UserSubscription;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.storage.SubscriptionStore;
import com.cyrelor.base.storage.UserSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** My Books: the subscribed works on the device, grouped by series, sorted from its sheet, edited. */
@RunWith(RobolectricTestRunner.class)
public class MyBooksTest {
    private final Application app = (Application) RuntimeEnvironment.getApplication();

    /** A work as the downloader leaves it on the device, added while subscribed. */
    private void onDevice(String id, String name, String seriesId) throws Exception {
        File dir = new File(app.getFilesDir(), "content/" + id);
        dir.mkdirs();
        // With no series id, no series object is written, and the work lands under "Other".
        String series = seriesId == null ? ""
                : ",\"series\":{\"id\":\"" + seriesId + "\",\"name\":\"" + seriesId + "\",\"sortableName\":\"" + seriesId + "\"}";
        // The name doubles as the sortable name, so books sort by the names given here.
        Files.write(new File(dir, "work.json").toPath(), ("{\"id\":\"" + id + "\",\"type\":\"work\",\"name\":\"" + name
                + "\",\"sortableName\":\"" + name + "\",\"subscriptions\":[{\"id\":\"unlimited\"}]" + series + "}")
                .getBytes(StandardCharsets.UTF_8));
        Work work = new Work();
        work.id = id;
        // The Work passed to addWork carries only its id.
        app.getSubscriptions().addWork(work);
    }

    /** The section titles on screen, each with the names of its books. */
    private static List<String> sections(DrawerActivity activity) {
        ViewGroup groups = activity.findViewById(R.id.my_books_groups);
        List<String> sections = new ArrayList<>();
        for (int i = 0; i < groups.getChildCount(); i++) {
            View row = groups.getChildAt(i);
            // Header rows are TextViews. Every other row is a group of book items, each appended
            // to the last header, so a header must come first.
            if (row instanceof TextView) {
                sections.add(((TextView) row).getText().toString());
            } else {
                for (int k = 0; k < ((ViewGroup) row).getChildCount(); k++) {
                    TextView name = ((ViewGroup) row).getChildAt(k).findViewById(R.id.name);
                    sections.set(sections.size() - 1, sections.get(sections.size() - 1) + ":" + name.getText());
                }
            }
        }
        return sections;
    }

    @Test
    public void subscribedBooksAreGroupedBySeriesSortedFromTheSheetAndEdited() throws Exception {
        User user = new User();
        user.id = "u-1";
        UserSession.getInstance(app).saveUser(user);
        // A single subscription on the app's configured subscription SKU.
        app.setSubscriptions(new ArrayList<>(Collections.singletonList(
                new UserSubscription(Application.properties.getSubscriptionSku(), "", true, "", "", 2))));
        SubscriptionStore store = app.getSubscriptions();
        onDevice("w-a2", "Alpha 2", "Alpha");
        onDevice("w-a1", "Alpha 1", "Alpha");
        onDevice("w-b", "Beta 1", "Beta");
        onDevice("w-z", "Zeta", null);
        // a work file cut short leaves only its own folder out
        new File(app.getFilesDir(), "content/w-cut").mkdirs();
        // The JSON breaks off mid-string, so this file cannot be read as a work.
        Files.write(new File(app.getFilesDir(), "content/w-cut/work.json").toPath(), "{\"id\":\"w-cut\",\"name\":\"Cu".getBytes(StandardCharsets.UTF_8));
        // Four works count; the truncated file is left out.
        Wait.until(() -> store.countWorks() == 4);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("seen_onboarding", true).commit();

        // The My Books title and 12 make the new activity open My Books directly.
        DrawerActivity activity = Robolectric.buildActivity(DrawerActivity.class, DrawerActivity.createIntentWithExtras(
                app, null, null, app.getString(R.string.my_books_title), 12, true)).setup().get();
        Wait.until(() -> !sections(activity).isEmpty());
        // Series sort by name and books within one by name, so Alpha 1 comes before Alpha 2 even
        // though w-a2 was added first; the work with no series comes last under Other.
        assertEquals(Arrays.asList("Alpha:Alpha 1:Alpha 2", "Beta:Beta 1", "Other:Zeta"), sections(activity));

        shadowOf(activity).clickMenuItem(R.id.action_sort);
        View sheet = activity.findViewById(R.id.sort_options_fragment);
        assertEquals(View.VISIBLE, sheet.getVisibility());
        // Z to A reverses the sections, while books inside Alpha stay in ascending order.
        activity.findViewById(R.id.checkBox_z_to_a).performClick();
        Wait.until(() -> sections(activity).get(0).startsWith("Other"));
        assertEquals(Arrays.asList("Other:Zeta", "Beta:Beta 1", "Alpha:Alpha 1:Alpha 2"), sections(activity));
        // Picking an option closes the sheet.
        assertEquals(View.GONE, sheet.getVisibility());

        shadowOf(activity).clickMenuItem(R.id.action_edit);
        shadowOf(Looper.getMainLooper()).idle();
        // In Z-to-A order, child 1 is the group under "Other" that holds Zeta.
        ViewGroup group = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.my_books_groups)).getChildAt(1);
        assertEquals(View.VISIBLE, group.getChildAt(0).findViewById(R.id.edit_unselection).getVisibility());
    }

    @Test
    public void signedOutMyBooksIsEmpty() throws Exception {
        // No saved user, so no subscribed works are shown.
        UserSession.getInstance(app).logout();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("seen_onboarding", true).commit();
        DrawerActivity activity = Robolectric.buildActivity(DrawerActivity.class, DrawerActivity.createIntentWithExtras(
                app, null, null, app.getString(R.string.my_books_title), 12, true)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        assertTrue(sections(activity).isEmpty());
    }
}
