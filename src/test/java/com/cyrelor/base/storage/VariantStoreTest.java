/*
 * Checks that VariantStore picks an experiment treatment once and returns the same one again, and
 * that an override in the app config takes its place. Application.configHolder is global, so the
 * served config is set aside first and restored in finally.
 */
package com.cyrelor.base.storage;

import static org.junit.Assert.assertEquals;

import com.cyrelor.base.Application;
import com.cyrelor.base.net.models.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class VariantStoreTest {

    @Test
    public void treatmentIsKeptAndAConfigOverrideWins() {
        VariantStore store = VariantStore.getInstance(RuntimeEnvironment.getApplication());
        AppConfig served = Application.configHolder.appConfig;
        // With no config there is no override, so the value comes from the store's own pick.
        Application.configHolder.appConfig = null;
        String picked = store.getTreatment("comeBack");
        assertEquals(picked, store.getTreatment("comeBack"));

        AppConfig config = new AppConfig();
        // other always differs from picked: yes becomes no, and anything else becomes yes.
        String other = "yes".equals(picked) ? "no" : "yes";
        config.experimentOverrides = Collections.singletonMap("comeBack", other);
        Application.configHolder.appConfig = config;
        try {
            assertEquals(other, store.getTreatment("comeBack"));
        } finally {
            Application.configHolder.appConfig = served;
        }
    }
}
