/*
 * Checks under Robolectric that the ids kept in StringRes resolve within the app's own resources:
 * two by entry name and one by the text it leads to.
 */
package com.cyrelor.reader;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import com.cyrelor.base.StringRes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    /** The numbers that StringRes holds are the ids that aapt gives the app's strings. */
    @Test
    public void stringResIdsNameTheirStrings() {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        // getResourceEntryName throws Resources.NotFoundException for an id the app lacks, so an
        // id that names nothing fails here.
        assertEquals("error_page_load", resources.getResourceEntryName(StringRes.error_page_load));
        assertEquals("url_scheme", resources.getResourceEntryName(StringRes.url_scheme));
        // Compares texts rather than ids, so this holds whenever both ids lead to the same string
        // value.
        assertEquals(resources.getString(R.string.read), resources.getString(StringRes.read));
    }
}
