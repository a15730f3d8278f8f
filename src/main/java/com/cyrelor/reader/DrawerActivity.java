/*
 * Hosts the app's navigation drawer and swaps screens into the R.id.browse container. On a fresh
 * start, onCreate builds the drawer menu and fills a map from menu item id to screen factory. It
 * then works out the first screen from the intent extras, a deep link's path, or the configured
 * defaults, and on a plain launch may show the intro, onboarding or a rate-us prompt instead.
 * Drawer taps, shortcuts and showBrowseFragment, showMyBooks and showFragment all replace the
 * fragment in R.id.browse and record the shown id in selectedItemId. Between onStart and onStop
 * the activity observes the app config, which adds extra drawer items once, and the user session,
 * which refreshes the account section. setupNavigation must run before applyAppConfig, and
 * setupDrawer before any drawer tap or setDrawerLocked.
 */
package com.cyrelor.reader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;
import com.cyrelor.reader.R;
import com.cyrelor.base.AboutDialogFragment;
import com.cyrelor.base.Application;
import com.cyrelor.base.BaseActivity;
import com.cyrelor.base.TransitionFragment;
import com.cyrelor.base.content.AssetSource;
import com.cyrelor.base.content.WorkContentStore;
import com.cyrelor.base.core.util.AnalyticsManager;
import com.cyrelor.base.core.util.StylingManager;
import com.cyrelor.base.loader.DialogDividerStyler;
import com.cyrelor.base.net.ApiFactory;
import com.cyrelor.base.net.models.AppConfig;
import com.cyrelor.base.net.models.Navigation;
import com.cyrelor.base.storage.UserSession;
import com.cyrelor.base.user.DrawerHost;
import com.cyrelor.reader.activities.MainActivity;
import com.cyrelor.reader.screen.CollectionScreenFactory;
import com.cyrelor.reader.screen.ContentScreenFactory;
import com.cyrelor.reader.screen.ExtraScreenFactory;
import com.cyrelor.reader.screen.HomeScreenFactory;
import com.cyrelor.reader.screen.ListScreenFactory;
import com.cyrelor.reader.screen.ScreenFactory;
import com.cyrelor.reader.screen.StoreScreenFactory;

import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class DrawerActivity extends BaseActivity
        implements IntroFragment.DismissListener,
        OnboardingFragment.OnboardingCompleteListener,
        DrawerHost, Observer
{
    private static final String TAG = DrawerActivity.class.getSimpleName();

    /**
     * The drawer id this instance shows, kept across recreation in the saved state. It starts at
     * 0, which is the store item's id.
     */
    private AtomicInteger selectedItemId = new AtomicInteger(0);
    /**
     * Set once applyAppConfig has queued the config's extra drawer items, so later config
     * notifications do not add them a second time.
     */
    private AtomicBoolean extrasAdded = new AtomicBoolean(false);

    /**
     * drawerLayout and drawerToggle are assigned only in setupDrawer, and both the drawer item
     * listener and setDrawerLocked use them.
     */
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private NavigationView navView, userNavView;
    private Menu navMenu, userMenu;
    private FragmentManager fragmentManager = null;
    /**
     * While non-null, key events go to this fragment first, and onDismiss removes it and frees the
     * screen orientation.
     */
    private IntroFragment overlayFragment = null;
    private OnboardingFragment onboardingFragment = null;

    /**
     * Fallback values that onCreate fills in; showBrowseFragment uses them when it is called with
     * a null id.
     */
    private String browseId, browseType, toolbarTitle;
    /**
     * Maps each drawer item id to the factory that builds its screen: 0 store, 11 subscription, 12
     * my books, 13 the settings label, 14 development, and 100 or more for config items.
     */
    private SparseArray<ScreenFactory> fragmentsByItemId;

    /**
     * Registers a launcher shortcut that reopens MainActivity with the is_shortcut_my_books extra;
     * onCreate checks for that extra and opens my books. Before API 25 nothing happens, because
     * shortcuts need ShortcutManager.
     */
    private void addMyBooksShortcut() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            Context context = getBaseContext();
            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("is_shortcut_my_books", true);
            intent.setAction(Intent.ACTION_VIEW);

            ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
            // The fixed id my_books identifies this shortcut. Both labels use the same string.
            ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(context, "my_books")
                    .setShortLabel(getString(R.string.my_books_title))
                    .setLongLabel(getString(R.string.my_books_title))
                    .setIcon(Icon.createWithResource(context, R.drawable.empty_icon))
                    .setIntent(intent)
                    .build();
            if (shortcutManager != null) {
                shortcutManager.addDynamicShortcuts(Collections.singletonList(shortcutInfo));
            }
        }
    }

    /**
     * True only when an intro work id is configured and the content store reports a status for it
     * that is ready. A missing status or one that is not ready logs a warning and gives false.
     */
    private boolean isIntroAvailable() {
        String workId = Application.properties.getIntroWorkId();
        if (workId != null) {
            AssetSource.DownloadStatus status = WorkContentStore.getInstance().getStatus(workId);
            if (status != null && status.isReady()) {
                return true;
            } else {
                Log.w(TAG, "intro work not on device or not ready");
            }
        }

        return false;
    }

    private boolean isOnboardingEnabled() {
        return Application.properties.isOnboardingEnabled();
    }

    /**
     * Builds both drawer menus and their listeners. It must run before applyAppConfig and
     * updateDeveloperItem, which add to navMenu and fragmentsByItemId.
     */
    private void setupNavigation() {

        fragmentsByItemId = new SparseArray<>();

        // setup primary navigation menu
        navView = (NavigationView) findViewById(R.id.nav_view);
        navMenu = navView.getMenu();

        //setup user navigation menu
        userNavView = (NavigationView) findViewById(R.id.user_nav_view);
        userMenu = userNavView.getMenu();

        // setup default menu items
        navMenu.add(0, 0, 0, getString(R.string.drawer_store))
                .setIcon(R.drawable.drawer_icon_store);
        navMenu.add(0, 12, 2, getString(R.string.my_books_title))
                .setIcon(R.drawable.drawer_icon_my_books);
        navMenu.add(0, 13, 3, getString(R.string.settings_title))
                .setIcon(R.drawable.drawer_icon_settings);

        // The subscription item and its factory are added only when subscriptions are enabled, so
        // id 11 has no entry otherwise.
        if (Application.properties.isSubscriptionsEnabled()) {
            navMenu.add(0, 11, 1, getString(R.string.drawer_subscription))
                    .setIcon(R.drawable.google_subs_icon);
            fragmentsByItemId.put(11, new ExtraScreenFactory());
        }

        // setup default fragment classes for each menu item
        fragmentsByItemId.put(0, new StoreScreenFactory());
        fragmentsByItemId.put(12, new HomeScreenFactory());
        fragmentsByItemId.put(13, new ListScreenFactory());

        // set listener to open fragment for each menu item
        navView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                // The item is checked and enabled so the drawer shows it as the current screen.
                menuItem.setChecked(true);
                menuItem.setCheckable(true);
                menuItem.setEnabled(true);

                drawerLayout.closeDrawers();

                int itemId = menuItem.getItemId();
                ScreenFactory screenFactory = fragmentsByItemId.get(itemId);

                // Selecting the id already shown does nothing. Because selectedItemId starts at 0
                // and the store is the first screen, tapping store right after launch leaves it as
                // it is. For any other id the factory's fragment replaces the content and the id
                // is recorded.
                if (selectedItemId.get() != itemId) {
                    FragmentTransaction tx = fragmentManager.beginTransaction();
                    tx.replace(R.id.browse, screenFactory.createFragment(getBaseContext()));
                    tx.commit();
                    selectedItemId.set(itemId);
                }

                return true;
            }
        });

        // setup custom user menu
        final ImageView arrow = (ImageView) findViewById(R.id.arrow);
        final View topSection = findViewById(R.id.top_section);
        final LinearLayout footer = (LinearLayout) findViewById(R.id.nav_footer);

        // Tapping the header switches between the primary menu with its footer and the account
        // menu. The arrow rotates forward when opening the account menu and back when closing it,
        // and the content description is updated each time for accessibility.
        topSection.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                if (navView.getVisibility() == View.VISIBLE) {
                    Animation anim = AnimationUtils.loadAnimation(getBaseContext(), R.anim.rotate_animation_forward);
                    arrow.startAnimation(anim);
                    topSection.setContentDescription(getString(R.string.close_user_menu_content_description));
                    navView.setVisibility(View.GONE);
                    footer.setVisibility(View.GONE);
                    userNavView.setVisibility(View.VISIBLE);
                } else {
                    Animation anim = AnimationUtils.loadAnimation(getBaseContext(), R.anim.rotate_animation_backward);
                    arrow.startAnimation(anim);
                    topSection.setContentDescription(getString(R.string.open_user_menu_content_description));
                    navView.setVisibility(View.VISIBLE);
                    footer.setVisibility(View.VISIBLE);
                    userNavView.setVisibility(View.GONE);
                }
            }
        });

        userNavView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                menuItem.setChecked(true);
                menuItem.setCheckable(true);
                menuItem.setEnabled(true);

                // Sign in and sign up both open AccountActivity and differ only in the
                // extra_account_intent value. Sign out calls logout only when a user is logged in.
                switch (menuItem.getItemId()) {
                    case R.id.nav_sign_in:
                        startActivity(new Intent(DrawerActivity.this, AccountActivity.class).putExtra("extra_account_intent", "extra_signin"));
                        break;
                    case R.id.nav_sign_up:
                        startActivity(new Intent(DrawerActivity.this, AccountActivity.class).putExtra("extra_account_intent", "extra_signup"));
                        break;
                    case R.id.nav_sign_out:
                        if (UserSession.getInstance(getApplicationContext()).isLoggedIn()) {
                            ApiFactory.logout(getApplicationContext());
                        }
                        break;
                }
                return true;
            }
        });

        // set listener for about dialog
        footer.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                AboutDialogFragment aboutDialog = new AboutDialogFragment();
                // Shown through the framework fragment manager from getFragmentManager, not the
                // support manager held in fragmentManager.
                aboutDialog.show(getFragmentManager(), "about_fragment_tag");
            }
        });
    }

    /**
     * Requires onboardingFragment to be non-null. The removal is committed allowing state loss, so
     * it does not throw if the activity's state is already saved. The field is then cleared so
     * onDismiss and later calls treat onboarding as gone.
     */
    private void removeOnboardingFragment() {
        FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        tx.remove(onboardingFragment);
        tx.commitAllowingStateLoss();

        onboardingFragment = null;
    }

    /**
     * Only starts IntroActivity. The seen_intro preference is read in onCreate but is not written
     * here.
     */
    private void showIntro() {
        Intent intent = new Intent(this, IntroActivity.class);
        startActivity(intent);
    }

    /**
     * Logs the user out, hides the action bar and marks onboarding as seen before the fragment is
     * shown, so it appears at most once even if the user leaves midway. The fragment is added over
     * the whole drawer layout under the tag onboarding, which onCreate uses to find it again after
     * recreation.
     */
    private void showOnboarding() {

        // Ensure logged out
        ApiFactory.logout(this);

        // Hide toolbar controls
        ActionBar actionBar = getSupportActionBar();
        if( actionBar != null ) {
            actionBar.hide();
        }

        // Only seen once
        PreferenceManager.getDefaultSharedPreferences( this )
                .edit()
                .putBoolean( "seen_onboarding", true )
                .apply();

        onboardingFragment = OnboardingFragment.newInstance();
        // Forwards completion to the activity's onComplete, which hides the fragment with a
        // slide-down animation.
        onboardingFragment.setListener(new OnboardingFragment.OnboardingCompleteListener() {
            @Override
            public void onComplete() {
                DrawerActivity.this.onComplete();
            }
        });

        onboardingFragment.setTransitionListener(new TransitionFragment.TransitionListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onRepeat() {
            }

            // Runs when the hide transition ends. Only then is the fragment removed and the action
            // bar shown again.
            @Override
            public void onEnd() {
                removeOnboardingFragment();

                // Show toolbar controls
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.show();
                }
            }
        });

        FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        tx.add(R.id.drawer_layout, onboardingFragment, "onboarding");
        tx.commit();

    }

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set through the base class's setupLayout rather than super.onCreate. Every
        // findViewById below depends on activity_browse being set first.
        super.setupLayout( savedInstanceState, R.layout.activity_browse );

        try {
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            TextView version = (TextView) findViewById(R.id.version_id);
            // The version label is filled with the package's version name and code through the
            // version_label format string. If the package lookup fails, the stack trace is printed
            // and the label is left as it is.
            if(version != null){version.setText(getString(R.string.version_label, getVersionName(packageInfo), getVersionCode(packageInfo)));}
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        setupNavigation();

        // Applies any config already loaded, so extra drawer items appear even before the first
        // config notification. Called from the main thread, its runOnUiThread blocks run at once.
        applyAppConfig(Application.configHolder);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( this );

        fragmentManager = getSupportFragmentManager();

        // On recreation nothing below runs. Only the onboarding fragment is looked up again, by
        // the "onboarding" tag that showOnboarding uses, and told again whom to tell that it is
        // complete, and the selected drawer id read back.
        if (savedInstanceState != null) {
            onboardingFragment = (OnboardingFragment)
                    fragmentManager.findFragmentByTag("onboarding");
            if (onboardingFragment != null) {
                onboardingFragment.setListener(this);
            }
            // Restores the drawer id saved in onSaveInstanceState. getInt gives 0, the store id,
            // when the key is absent.
            selectedItemId.set(savedInstanceState.getInt("selected_item_id"));
        }

        else {

            Intent intent = getIntent();
            String action = intent.getAction();
            Uri data = intent.getData();
            int navId = 0;
            boolean isFromDrawer = true;

            // set the default id from config
            toolbarTitle = getString(R.string.drawer_store);
            String defaultId = Application.properties.getDefaultId();
            String defaultType = Application.properties.getDefaultType();

            // drawer_item and is_from_drawer are read only when a toolbar_title extra exists, as
            // createIntentWithExtras always sets. Otherwise navId stays 0 and the browse screen is
            // shown.
            if (intent.getStringExtra("toolbar_title") != null) {
                toolbarTitle = intent.getStringExtra("toolbar_title");
                navId = intent.getIntExtra("drawer_item", 0);
                isFromDrawer = intent.getBooleanExtra("is_from_drawer", true);
            }

            // An explicit id extra takes precedence over a deep link. The type extra is taken as
            // given, even if it is absent.
            if (intent.getStringExtra("id") != null) {
                browseId = intent.getStringExtra("id");
                browseType = intent.getStringExtra("type");
            } else if ((Intent.ACTION_VIEW.equals(action)) && (data != null)) {
                List<String> urlParams = data.getPathSegments();
                int paramsSize = urlParams.size();

                // One path segment: the segment motion-books means the defaults; any other segment
                // is the id, and the type is collection when the host starts with collection, else
                // category. Two segments: the second is the id and the first picks the type the
                // same way, so collections then x gives id x, type collection. Zero or three or
                // more segments fall back to the defaults.
                if (paramsSize == 1) {
                    if ("motion-books".equals(urlParams.get(0))) {
                        browseId = defaultId;
                        browseType = defaultType;
                    }
                    else {
                        browseId = urlParams.get(0);
                        browseType = data.getHost().startsWith("collection") ? "collection" : "category";
                    }
                } else if (paramsSize == 2) {
                    browseId = urlParams.get(1);
                    browseType = urlParams.get(0).startsWith("collection") ? "collection" : "category";
                } else {
                    // default to home screen
                    browseId = defaultId;
                    browseType = defaultType;
                }

            } else {
                // default to home screen
                browseId = defaultId;
                browseType = defaultType;

                // First-run screens appear only on a plain launch without an id or deep link. The
                // intro takes precedence over onboarding, and the rate-us prompt is considered
                // only when neither of them is shown.
                if (isIntroAvailable() && !prefs.getBoolean( "seen_intro", false )) {
                    showIntro();
                } else if (isOnboardingEnabled() && !prefs.getBoolean( "seen_onboarding", false )) {
                    showOnboarding();
                } else if (prefs.getBoolean("ok_to_show_rate_us", true)) {
                    Application app = ((Application) this.getApplication());
                    maybeShowRateUs(app.launchCount, app.firstLaunch);
                }
            }

            // analytics events

            switch (browseType){

                case "category" : AnalyticsManager.getInstance().trackCategoryBrowse(browseId, intent);
                    break;

                case "collection" : AnalyticsManager.getInstance().trackCollectionBrowse(browseId, intent);
                    break;
            }

            // The my-books shortcut is registered on every fresh creation of this activity.
            addMyBooksShortcut();
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // A shortcut launch returns early, so the navId switch below never runs. The new
                // releases id is looked up after a 500 ms delay; if no factory is registered for
                // it by then, showFragment does nothing.
                if (extras.containsKey("is_shortcut_my_books")) {
                    showMyBooks();
                    return;
                } else if (extras.containsKey("shortcut_new_releases")) {
                    // show view on small delay
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showFragment(intent.getIntExtra("shortcut_new_releases", 0));
                        }
                    }, 500);
                    return;
                }
            }

            // Only ids 0 and 12 show a screen here. Any other drawer_item id leaves R.id.browse as
            // the layout has it.
            switch (navId) {
                case 0:
                    // default to store screen
                    showBrowseFragment(browseId, browseType, toolbarTitle, isFromDrawer);
                    break;
                case 12:
                    // show my books
                    showMyBooks();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onDismiss() {
        // The overlay is dismissed first, and its removal also frees the screen orientation. Only
        // when there is no overlay is onboarding removed.
        if (overlayFragment != null) {
            FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
            tx.remove(overlayFragment);
            tx.commitAllowingStateLoss();

            overlayFragment = null;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        else if (onboardingFragment != null) {
            removeOnboardingFragment();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The overlay's onVolumeKeyPressed gets the key first. The normal handling runs only when
        // it returns false.
        if (overlayFragment != null) {
            return (overlayFragment.onVolumeKeyPressed( keyCode, event ) ||
                    super.onKeyDown( keyCode, event ) );
        }
        else {
            return super.onKeyDown( keyCode, event );
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (overlayFragment != null) {
            // Key releases are offered to the overlay's handleKeyDown first, and fall back to the
            // normal onKeyUp when it returns false.
            return (overlayFragment.handleKeyDown( keyCode, event ) ||
                    super.onKeyUp( keyCode, event ) );
        }
        else {
            return super.onKeyUp( keyCode, event );
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate on recreation, so drawer taps keep comparing against the screen
        // that was shown.
        outState.putInt("selected_item_id", selectedItemId.get());
    }

    @Override
    protected void onResume() {
        super.onResume();

        UserSession session = UserSession.getInstance( getApplicationContext() );
        // Refreshes the account section each time the activity returns to the foreground, so a
        // sign-in made in AccountActivity shows up without a notification.
        this.updateUserMenu( session );
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start. A required update shows its dialog each time, while the
        // update-available flag is cleared after one showing.
        showUpdateDialog(this);

        // Observers are added here and removed in onStop, so update only runs while the activity
        // is started. The session and config changes it missed are picked up in onResume and
        // onCreate.
        Application.configHolder.addObserver(this);
        UserSession.getInstance( this ).addObserver( this );
    }

    @Override
    public void onStop() {
        super.onStop();

        Application.configHolder.deleteObserver(this);
        UserSession.getInstance( this ).deleteObserver( this );
    }

    /**
     * Shows MyBooksFragment directly rather than through the factory registered for id 12.
     * selectedItemId becomes 12 only if that menu item exists.
     */
    public void showMyBooks() {

        FragmentTransaction tx = fragmentManager.beginTransaction();
        MenuItem menuItem;

        tx.replace(R.id.browse, new MyBooksFragment());
        tx.commit();
        // update selected menu item
        if ((menuItem = navMenu.findItem(12)) != null) {
            menuItem.setChecked(true);
            menuItem.setCheckable(true);
            menuItem.setEnabled(true);
            selectedItemId.set(12);
        }
    }

    @Override
    public void update( Observable o, Object ignore ) {
        if( o instanceof Application.ConfigHolder ) {
            applyAppConfig((Application.ConfigHolder) o);
        }
        if( o instanceof UserSession ) {
            updateUserMenu((UserSession) o);
        }
    }

    /**
     * Must be called before the drawer is used: it installs the toolbar as the action bar, assigns
     * drawerLayout and drawerToggle, and syncs the toggle icon with the drawer's current open
     * state.
     */
    public void setupDrawer(Toolbar toolbar) {

        setSupportActionBar(toolbar);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                toolbar, R.string.drawer_open, R.string.drawer_close);

        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
    }

    @Override
    public void onComplete() {
        FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        tx.setCustomAnimations(0, R.animator.slide_down);
        tx.hide(onboardingFragment);
        tx.commitAllowingStateLoss();
    }

    /**
     * Sets only id and type to the configured defaults. With no toolbar_title, onCreate keeps the
     * store title and drawer item 0 and shows the browse screen.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, DrawerActivity.class);
        intent.putExtra("id", Application.properties.getDefaultId());
        intent.putExtra("type", Application.properties.getDefaultType());
        return intent;
    }

    /**
     * Because the title is set, onCreate also reads drawerItemId and isFromDrawer. A drawerItemId
     * of 12 opens my books; any id other than 0 or 12 shows nothing.
     */
    public static Intent createIntentWithExtras(Context context, String id, String type, String title, int drawerItemId, boolean isFromDrawer) {
        Intent intent = new Intent(context, DrawerActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("type", type);
        intent.putExtra("toolbar_title", title);
        intent.putExtra("drawer_item", drawerItemId);
        intent.putExtra("is_from_drawer", isFromDrawer);
        return intent;
    }

    /**
     * A logged-in user gets the on icon, their name and email, and only sign out. Otherwise the
     * user gets the off icon, an empty name, the sign in or sign up label, and only sign in and
     * sign up. Values are computed on the calling thread, and the views change on the main thread.
     */
    private void updateUserMenu( UserSession session ) {
        final boolean loggedIn = session.isLoggedIn();

        String  emailLabelText  = (loggedIn)? session.getEmail() : getString(R.string.sign_in_sign_up_label);
        int     userIconRes     = (loggedIn)? R.drawable.ic_user_on : R.drawable.ic_user_off;
        String  nameLabelText = (loggedIn)? session.getName() : "";

        final ImageView userLogo = (ImageView) findViewById(R.id.user_logo);
        final TextView nameLabel = (TextView) findViewById(R.id.nameLabel);
        final TextView emailLabel = (TextView) findViewById(R.id.emailLabel);

        runOnUiThread( new Runnable() {
            @Override public void run() {

                userLogo.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(),userIconRes));
                nameLabel.setText(nameLabelText);
                emailLabel.setText(emailLabelText);

                if (loggedIn) {
                    userMenu.findItem(R.id.nav_sign_in).setVisible(false);
                    userMenu.findItem(R.id.nav_sign_up).setVisible(false);
                    userMenu.findItem(R.id.nav_sign_out).setVisible(true);
                } else {
                    // user not logged in, show sign in or sign up
                    userMenu.findItem(R.id.nav_sign_in).setVisible(true);
                    userMenu.findItem(R.id.nav_sign_up).setVisible(true);
                    userMenu.findItem(R.id.nav_sign_out).setVisible(false);
                }
            }
        } );

        updateDeveloperItem(session);
    }

    /**
     * Same as addMyBooksShortcut, but under the id new_releases. The drawer item id is carried in
     * the shortcut_new_releases extra, which onCreate passes to showFragment.
     */
    private void addNewReleasesShortcut(String title, Integer id) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            Context context = getBaseContext();
            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("shortcut_new_releases", id);
            intent.setAction(Intent.ACTION_VIEW);

            ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
            ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(context, "new_releases")
                    .setShortLabel(title)
                    .setLongLabel(title)
                    .setIcon(Icon.createWithResource(context, R.drawable.empty_icon))
                    .setIntent(intent)
                    .build();
            if (shortcutManager != null) {
                shortcutManager.addDynamicShortcuts(Collections.singletonList(shortcutInfo));
            }
        }
    }

    private String getVersionName(PackageInfo packageInfo ) {
        return packageInfo.versionName;
    }

    private String getVersionCode( PackageInfo packageInfo ) {
        // versionCode is an int, so it is turned into text for the version label.
        return String.valueOf( packageInfo.versionCode );
    }

    /**
     * Locking keeps the drawer closed and swaps the drawer icon for an up arrow that calls
     * onBackPressed. Unlocking restores the drawer icon and removes that click handler. The
     * home-as-up display follows the locked flag.
     */
    void setDrawerLocked(boolean locked) {
        if (locked) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            drawerToggle.setDrawerIndicatorEnabled(false);
            drawerToggle.setToolbarNavigationClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onBackPressed();
                    }
                }
            );
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            drawerToggle.setDrawerIndicatorEnabled(true);
            drawerToggle.setToolbarNavigationClickListener(null);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(locked);
        }
    }

    private void applyAppConfig(Application.ConfigHolder holder) {
        final AppConfig appConfig = holder.appConfig;

        // Runs at most once per activity instance: nothing happens until a config is present, and
        // extrasAdded stops repeats. A config without navigation or extra items leaves extrasAdded
        // false, so a later config can still add them.
        if( appConfig != null && !extrasAdded.get()) {
            // get extra items from config
            final List<Navigation.ExtraItem> extraNavItems =
                    (appConfig.navigation == null)? null : appConfig.navigation.extraItems;

            // add extra items to the nav drawer
            if( extraNavItems != null ) {
                int count = extraNavItems.size();
                for (int i = 0; i < count; ++i) {
                    final int index = i;
                    final Navigation.ExtraItem item = extraNavItems.get(index);

                    runOnUiThread( new Runnable() {
                        @Override public void run() {
                            // add the menu item to the drawer with a default icon
                            navMenu.add(0, index + 100, 1, item.title)
                                    .setIcon(R.drawable.empty_icon);

                            // add the screen factory to our lookup
                            fragmentsByItemId.put(index + 100,
                                    new ContentScreenFactory(item.type, item.id, item.title));

                            // add NR shortcut with content id and position
                            if (item.title.equals("New Releases")) {
                                addNewReleasesShortcut(item.title, index + 100);
                            }
                        }
                    } );
                }

                extrasAdded.set(true);
            }
        }
    }

    private void updateDeveloperItem(UserSession session) {
        if (session.isAuthor()) {
            runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    // Checking the factory map keeps repeated session updates from adding the
                    // development item twice.
                    if (fragmentsByItemId.get(14) == null) {
                        navMenu.add(0, 14, 4, getString(R.string.drawer_development))
                                .setIcon(R.drawable.drawer_icon_development);
                        fragmentsByItemId.put(14, new CollectionScreenFactory(getString(R.string.drawer_development)));
                    }
                }
            });
        } else {
            runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    // The item and its factory are removed whether or not they were added, which
                    // covers a user who stops being an author.
                    navMenu.removeItem(14);
                    fragmentsByItemId.remove(14);
                }
            });
        }
    }

    public void showUpdateDialog(final Activity activity) {

        String appName = Application.properties.getProperty("APP_NAME");
        // The app name comes from the APP_NAME property, with a fixed fallback, and fills the %s
        // in the dialog message.
        appName = (appName == null) ? "Comics Reader" : appName;

        // update required
        if( Application.updateRequired ) {
            final CharSequence title    = activity.getText( R.string.update_required_title );
            final String format        = getString(R.string.update_required_message);
            final String message        = String.format(format, appName);
            final CharSequence ok       = activity.getText( R.string.dialog_positive );
            final ContextThemeWrapper wrappedContext = new ContextThemeWrapper(activity,
                    R.style.Theme_Cyrelor_Dialog);
            final AlertDialog.Builder builder =
                    new AlertDialog.Builder( wrappedContext );

            builder.setTitle(StylingManager.styleBold(title));
            builder.setMessage(StylingManager.styleRegular(message));
            builder.setPositiveButton(StylingManager.styleRegular(ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Application.openStore(activity);
                }
            });
            builder.setCancelable( false );

            // show the dialog and apply the proper divider color
            final AlertDialog alertDialog = builder.create();
            alertDialog.show();
            // The divider color is applied after show, once the dialog's views exist.
            DialogDividerStyler.applyDividerColor(wrappedContext, alertDialog);
        }

        // update available
        else if( Application.updateAvailable ) {
            // now that this had been shown, set it to false
            Application.updateAvailable = false;

            final CharSequence title   = activity.getText( R.string.update_available_title );
            final String format        = getString(R.string.update_available_message);
            final String message        = String.format(format, appName);
            final CharSequence no       = activity.getText( R.string.dialog_negative );
            final CharSequence yes      = activity.getText( R.string.dialog_positive );
            final ContextThemeWrapper wrappedContext =
                    new ContextThemeWrapper(activity, R.style.Theme_Cyrelor_Dialog);
            final AlertDialog.Builder builder =
                    new AlertDialog.Builder( wrappedContext );

            builder.setTitle(StylingManager.styleBold(title));
            builder.setMessage( StylingManager.styleRegular(message));
            builder.setNegativeButton(StylingManager.styleRegular(no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton(StylingManager.styleRegular(yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Application.openStore(activity);
                }
            });
            builder.setCancelable( false );

            // show the dialog and apply the proper divider color
            final AlertDialog alertDialog = builder.create();
            alertDialog.show();
            DialogDividerStyler.applyDividerColor(wrappedContext, alertDialog);
        }
    }

    /**
     * Shows the prompt only from the third launch on and once at least 259200000 ms, which is
     * three days, have passed since the first launch. With 3 launches and a first launch two days
     * ago, it returns early.
     */
    private void maybeShowRateUs(int launchCount, long firstLaunch) {
        if (launchCount < 3) {
            return;
        }
        if (System.currentTimeMillis() < (firstLaunch + 259200000)) {
            return;
        }

        final Context context = getApplicationContext();
        String appName = Application.properties.getProperty("APP_NAME");
        appName = (appName == null)? "Comics Reader" : appName;

        String titleText    = String.format(getString(R.string.rate_us_title), appName);
        CharSequence message        = getText(R.string.rate_us_message);
        CharSequence positiveText   = getText(R.string.rate_us_positive);
        CharSequence negativeText   = getText(R.string.rate_us_negative);
        CharSequence neutralText    = getText(R.string.rate_us_later);

        ContextThemeWrapper wrappedContext = new ContextThemeWrapper(this,
                R.style.Theme_Cyrelor_Dialog);
        AlertDialog.Builder builder = new AlertDialog.Builder(wrappedContext);

        builder.setTitle(StylingManager.styleBold(titleText));
        builder.setMessage(StylingManager.styleRegular(message));
        // Rate now and no thanks both store ok_to_show_rate_us as false, which stops onCreate from
        // calling here again. Later only dismisses, so the prompt can return on a later launch.
        builder.setPositiveButton(StylingManager.styleRegular(positiveText), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                PreferenceManager.getDefaultSharedPreferences(context)
                        .edit()
                        .putBoolean("ok_to_show_rate_us", false)
                        .apply();
                dialog.dismiss();
                Application.openStore(context);
            }
        });
        builder.setNegativeButton(StylingManager.styleRegular(negativeText), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                PreferenceManager.getDefaultSharedPreferences(context)
                        .edit()
                        .putBoolean("ok_to_show_rate_us", false)
                        .apply();
                dialog.dismiss();
            }
        });
        builder.setNeutralButton(StylingManager.styleRegular(neutralText), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable( false );

        // show the dialog and apply the proper divider color
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        DialogDividerStyler.applyDividerColor(wrappedContext, alertDialog);
    }

    @Override
    public void showBrowseFragment(String browseId, String browseType, String toolbarTitle, Boolean isFromDrawer) {
        FragmentTransaction tx;
        MenuItem menuItem;
        if (browseId == null) {
            tx = fragmentManager.beginTransaction();
            tx.replace(R.id.browse, BrowseFragment.newInstance(this.browseId, this.browseType, this.toolbarTitle, isFromDrawer));
            tx.commit();
        } else {
            tx = fragmentManager.beginTransaction();
            tx.replace(R.id.browse, BrowseFragment.newInstance(browseId, browseType, toolbarTitle, isFromDrawer));
            tx.commit();
        }

        // update selected menu item
        if ((menuItem = navMenu.findItem(0)) != null) {
            menuItem.setChecked(true);
            menuItem.setCheckable(true);
            menuItem.setEnabled(true);
        }
        selectedItemId.set(0);
    }

    /**
     * Does nothing when no factory is registered for the id. selectedItemId changes only when the
     * menu also holds an item with that id.
     */
    private void showFragment(Integer fragItemId) {
        MenuItem menuItem;
        ScreenFactory screenFactory = fragmentsByItemId.get(fragItemId);

        if (screenFactory != null) {
            FragmentTransaction tx = fragmentManager.beginTransaction();
            tx.replace(R.id.browse, screenFactory.createFragment(getBaseContext()));
            tx.commit();

            // update selected menu item
            if ((menuItem = navMenu.findItem(fragItemId)) != null) {
                menuItem.setChecked(true);
                menuItem.setCheckable(true);
                menuItem.setEnabled(true);
                selectedItemId.set(fragItemId);
            }
        }
    }
}
