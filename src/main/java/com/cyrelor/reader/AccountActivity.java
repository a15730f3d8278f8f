/*
 * Hosts the sign-in, sign-up and password-reset screens as fragments in one container, and
 * receives the account results as the UserListener. A loaded user is saved, a verify dialog is
 * posted and the device is registered. An updated user is saved and registered, and the activity
 * closes. Each screen is pushed on the back stack. Back pops one entry, and a back-stack listener
 * closes the activity once the stack is empty, so popping the first screen closes it.
 */
package com.cyrelor.reader;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextThemeWrapper;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.cyrelor.reader.R;
import com.cyrelor.base.BaseActivity;
import com.cyrelor.base.core.util.AnalyticsManager;
import com.cyrelor.base.core.util.StylingManager;
import com.cyrelor.base.loader.DialogDividerStyler;
import com.cyrelor.base.net.models.User;
import com.cyrelor.base.service.RegistrationIntentService;
import com.cyrelor.base.storage.UserSession;
import com.cyrelor.base.user.UserListener;

public class AccountActivity extends BaseActivity implements UserListener {

    final static String TAG = AccountActivity.class.getSimpleName();

    /**
     * The sentTokenToServer flag is reset with a synchronous commit() before
     * RegistrationIntentService is queued, so the flag already reads false when the queued work
     * starts.
     */
    @SuppressLint({"ApplySharedPref", "CommitPrefEdits"})
    private void registerDevice() {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);
        sharedPreferences.edit().putBoolean("sentTokenToServer", false).commit();
        Intent intent = new Intent(this, RegistrationIntentService.class);
        RegistrationIntentService.enqueueWork(this, intent);
    }

    /**
     * The steps run in order: save the user, post the verify dialog, then queue registration. The
     * activity stays open until the dialog's OK button finishes it.
     */
    @Override
    public void onUserLoaded(User user) {
        UserSession.getInstance(this).saveUser(user);
        showVerifyDialog(user.id);
        registerDevice();
    }

    /**
     * Unlike onUserLoaded(), no dialog is shown here, and the activity closes right after
     * registration is queued.
     */
    @Override
    public void onUserUpdated(User user) {
        UserSession.getInstance(this).saveUser(user);
        registerDevice();
        finish();
    }

    @Override
    public void onSignUpRequested() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Reuses a SignupFragment found under its class-name tag, or creates one. addToBackStack()
        // lets Back return to the previous screen, and commitAllowingStateLoss() lets the
        // transaction run even after state has been saved.
        SignupFragment signupFragment = (SignupFragment) fragmentManager.findFragmentByTag(SignupFragment.class.getName());
        if (signupFragment == null) {
            signupFragment = new SignupFragment();
        }

        fragmentManager.beginTransaction()
                .replace(R.id.account_fragment_container, signupFragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    @Override
    public void onPasswordResetRequested() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Same pattern as sign-up, for the reset-password screen.
        ResetPasswordFragment resetPasswordFragment = (ResetPasswordFragment) fragmentManager.findFragmentByTag(ResetPasswordFragment.class.getName());
        if (resetPasswordFragment == null) {
            resetPasswordFragment = new ResetPasswordFragment();
        }

        fragmentManager.beginTransaction()
                .replace(R.id.account_fragment_container, resetPasswordFragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Back never finishes the activity directly. It pops one entry, and the listener set in
        // onCreate() finishes the activity when the count reaches zero.
        fragmentManager.popBackStack();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_account);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Every screen, the first included, is added with addToBackStack(null). The count drops to
        // zero only when the first screen is popped, and at that point the activity finishes.
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (fragmentManager.getBackStackEntryCount() == 0) {
                    finish();
                }
            }
        });

        // setup toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setLogo(R.drawable.logo);
            setSupportActionBar(toolbar);
        }

        // configure the action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);

            // use the activity label as the title
            PackageManager packageManager = getPackageManager();
            ActivityInfo activityInfo;
            try {
                // Reads this activity's own manifest entry for its label. On NameNotFoundException
                // the title becomes an empty string instead.
                activityInfo = packageManager.getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                Log.w(TAG, "Activity does not have a label property defined: ", e);
                activityInfo = null;
            }
            setTitle(activityInfo == null ? "" : activityInfo.loadLabel(packageManager).toString());
        }

        // The first screen is chosen only on a fresh start. After recreation, the FragmentManager
        // restores the existing fragments and back stack.
        if (savedInstanceState == null) {
            Bundle args = getIntent().getExtras();
            String requestType;
            // With no extras, or no extra_account_intent key, the request defaults to
            // extra_signin.
            if (args == null) {
                requestType = "extra_signin";
            } else {
                requestType = args.getString("extra_account_intent", "extra_signin");
            }

            // Only extra_signup and extra_signin are matched. Any other value adds no fragment,
            // and the container stays empty.
            switch (requestType) {
                case "extra_signup": {
                    SignupFragment signupFragment = (SignupFragment) fragmentManager.findFragmentByTag(SignupFragment.class.getName());
                    if (signupFragment == null) {
                        signupFragment = new SignupFragment();
                    }

                    fragmentManager.beginTransaction()
                            .replace(R.id.account_fragment_container, signupFragment)
                            .addToBackStack(null)
                            .commitAllowingStateLoss();
                    break;
                }
                case "extra_signin": {
                    VerifyFragment verifyFragment = (VerifyFragment) fragmentManager.findFragmentByTag(VerifyFragment.class.getName());
                    if (verifyFragment == null) {
                        verifyFragment = new VerifyFragment();
                    }

                    fragmentManager.beginTransaction()
                            .replace(R.id.account_fragment_container, verifyFragment)
                            .addToBackStack(null)
                            .commitAllowingStateLoss();
                    break;
                }
            }
        }
    }

    /**
     * The sign-up prompt is tracked immediately, and the texts are read now. The dialog itself is
     * built in a runnable posted to the main looper, so it appears after the current message
     * finishes. The themed wrapper context styles the dialog, and its OK button finishes the
     * activity.
     */
    private void showVerifyDialog(String userId) {
        final Context context = this;
        final Context wrapper = new ContextThemeWrapper(context, R.style.Theme_Cyrelor_Dialog);
        AnalyticsManager.getInstance().trackSignUpPrompt(userId);
        final CharSequence title = getText(R.string.sign_up_verify_title);
        final CharSequence message = getText(R.string.sign_up_verify_body);
        final CharSequence positive = getText(R.string.ok_label);
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                final AlertDialog dialog = new AlertDialog.Builder(wrapper)
                        .setTitle(StylingManager.styleBold(title))
                        .setMessage(StylingManager.styleRegular(message))
                        .setPositiveButton(StylingManager.styleRegular(positive), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                AccountActivity.this.finish();
                            }
                        })
                        .create();
                dialog.show();

                // Called after show(), so the divider lookup runs against the dialog's shown
                // window.
                DialogDividerStyler.applyDividerColor(wrapper, dialog);
            }
        });
    }
}
