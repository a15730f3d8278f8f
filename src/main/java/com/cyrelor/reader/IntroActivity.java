/*
 * Shows the intro in an IntroFragment for the intro work id from the application properties. The
 * orientation is locked to a portrait mode and seen_intro is recorded as soon as the activity is
 * created. When the fragment reports dismissal, it is removed and the activity finishes.
 */
package com.cyrelor.reader;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Surface;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cyrelor.reader.R;
import com.cyrelor.base.BaseActivity;

public class IntroActivity extends BaseActivity implements IntroFragment.DismissListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_intro);

        // lock the orientation while the intro is shown
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_90:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case Surface.ROTATION_180:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
            case Surface.ROTATION_270:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The flag is set when the intro is created, not when it is dismissed, and apply() writes
        // it asynchronously.
        sharedPreferences.edit().putBoolean("seen_intro", true).apply();

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Found by tag so that after recreation the restored fragment is reused instead of a
        // second one being added.
        IntroFragment introFragment = (IntroFragment) fragmentManager.findFragmentByTag("intro_fragment_tag");
        if (introFragment == null) {
            introFragment = IntroFragment.newInstance(com.cyrelor.base.Application.properties.getIntroWorkId());

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.intro_fragment_container, introFragment, "intro_fragment_tag");
            transaction.commit();
        }
    }

    @Override
    public void onDismiss() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        IntroFragment introFragment = (IntroFragment) fragmentManager.findFragmentByTag("intro_fragment_tag");
        if (introFragment != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(introFragment);
            transaction.commitAllowingStateLoss();
        }

        finish();
    }
}
