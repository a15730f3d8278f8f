/*
 * Checks that starting the application under Robolectric, with the content server running, loads
 * the default properties and bold typeface, fetches the app config and schedules two onboarding
 * alarms.
 */
package com.cyrelor.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.cyrelor.base.core.util.StylingManager;
import com.cyrelor.stubs.ContentServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once before any test, so the application's start-up requests have a server to
        // reach.
        ContentServer.start();
    }

    @Test
    public void startLoadsSettingsAndConfigAndSchedulesOnboarding() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        assertEquals("home", Application.properties.getDefaultId());
        assertNotNull(StylingManager.boldTypeface);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Waits until exactly two alarms are scheduled. The navigation check then reads whatever
        // config has been loaded by that point.
        Wait.until(() -> alarms.getScheduledAlarms().size() == 2);
        assertEquals("c-new", Application.configHolder.appConfig.navigation.extraItems.get(0).id);

        // the first onboarding message is for work w-1
        Intent intent = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals("w-1", intent.getStringExtra("itemId"));
    }
}
