package com.cyrelor.reader;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.cyrelor.reader.R;
import com.cyrelor.base.TransitionFragment;
import com.cyrelor.base.core.util.AnalyticsManager;
import com.cyrelor.reader.views.OnboardingViewPager;

import java.util.ArrayList;

import me.relex.circleindicator.CircleIndicator;

/**
 * OnboardingFragment is the fragment that handles and steps the user through the onboarding, starting at the welcome step and
 * ending at the last step.
 */
public class OnboardingFragment extends TransitionFragment {

    private Button skipButton;
    private OnboardingViewPager viewPager;
    private CircleIndicator pageIndicator;
    /**
     * Optional. Completion is still tracked in analytics when no listener is set.
     */
    private OnboardingCompleteListener listener;
    private OnboardingPagerAdapter adapter;

    /**
     * Set skip button visible or not to user. When the user does not have access to the skip button, they are forced to go through the entire
     * onboarding.
     *
     * @param isVisible true if skip button should be visible or false otherwise.
     */
    private void setSkipButtonVisible(boolean isVisible) {
        // The button is null until the view has been built, and calls made before that are
        // ignored.
        if (skipButton != null) {
            skipButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    public static OnboardingFragment newInstance() {
        return new OnboardingFragment();
    }

    /**
     * Complete the onboarding flow and alert the listener.
     */
    private void completeOnboarding() {
        if (listener != null) {
            listener.onComplete();
        }
        // Tracked on every call, whether or not a listener was notified.
        AnalyticsManager.getInstance().trackOnboardingFinish();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_onboarding, container, false);

        // Swallow background content touch events.
        ImageView image = (ImageView) view.findViewById(R.id.onboardingBackgroundImage);
        // The no-op listener makes the background image clickable, so taps on it are consumed
        // instead of reaching views behind the onboarding.
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Do empty onClick here to swallow background content.
            }
        });

        // The "Skip" button completes the onboarding.
        skipButton = (Button) view.findViewById(R.id.skipButton);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                completeOnboarding();
            }
        });

        // Sets up the ViewPager for the Onboarding.
        viewPager = (OnboardingViewPager) view.findViewById(R.id.onboardingViewPager);
        androidx.fragment.app.FragmentManager fragmentManager = getChildFragmentManager();
        // The adapter keeps this fragment so that page buttons can call handlePageAction.
        adapter = new OnboardingPagerAdapter(fragmentManager, this);
        viewPager.setAdapter(adapter);

        // Sets up the page indicator.
        pageIndicator = (CircleIndicator) view.findViewById(R.id.onboardingPageControl);
        pageIndicator.setViewPager(viewPager);
        pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int position) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // Positions are compared with OnboardingStep ordinals, so the adapter's page list must
            // stay in enum order. Welcome allows swiping. Login locks paging but keeps Skip.
            // MyBooks locks paging and hides Skip, leaving its done button as the only way out.
            // Any other position leaves both settings as they were.
            @Override
            public void onPageSelected(int position) {
                // Adjust paging and the skip button for the current onboarding step.
                if (position == OnboardingStep.Welcome.ordinal()) {
                    viewPager.setPagingEnabled(true);
                    setSkipButtonVisible(true);
                } else if (position == OnboardingStep.Login.ordinal()) {
                    viewPager.setPagingEnabled(false);
                    setSkipButtonVisible(true);
                } else if (position == OnboardingStep.MyBooks.ordinal()) {
                    viewPager.setPagingEnabled(false);
                    setSkipButtonVisible(false);
                }

                // Alert the event with analytics.
                OnboardingPage page = adapter.pages.get(position);
                // The browse event is keyed on the page's title resource, not on its step.
                String title = getString(page.titleRes);
                AnalyticsManager.getInstance().trackOnboardingBrowsePage(title);
            }
        });

        // Start is tracked each time this method builds the view.
        AnalyticsManager.getInstance().trackOnboardingStart();
        return view;
    }

    /**
     * Set the OnboardingCompleteListener to alert the listener of the onboarding complete event.
     *
     * @param listener OnboardingCompleteListener to notify.
     */
    public void setListener(OnboardingCompleteListener listener) {
        this.listener = listener;
    }

    @SuppressLint("CommitTransaction")
    public void handlePageAction(final OnboardingPageFragment fragment, OnboardingPage page) {
        // Only Login and MyBooks have actions. A Welcome page passes through with no effect.
        switch (page.step) {
            case Login:
                // The page button is hidden and progress is shown before AccountActivity is
                // launched with the sign-in extra.
                fragment.setButtonVisible(false);
                fragment.setProgressVisible(true);
                getChildFragmentManager().beginTransaction().addToBackStack(null);
                startActivity(new Intent(getActivity(), AccountActivity.class).putExtra("extra_account_intent", "extra_signin"));
                AnalyticsManager.getInstance().trackSignInStart();
                break;
            case MyBooks:
                // a "done" button was tapped. this should end the onboarding flow.
                completeOnboarding();
                break;
        }
    }

    /**
     * OnboardingPage is a parcelable model class used to pass values from the pager adapter down the onboarding pages.
     */
    public static class OnboardingPage implements Parcelable {
        /**
         * The step is parceled by its ordinal, so reordering OnboardingStep changes what a
         * parceled page reads back as.
         */
        public OnboardingStep step;
        public int titleRes;
        public int descriptionRes;
        public int buttonRes;

        public OnboardingPage(OnboardingStep step, int title, int description, int button) {
            this.step = step;
            titleRes = title;
            descriptionRes = description;
            buttonRes = button;
        }

        /**
         * Two pages are equal only when the step and all three resource ids match.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof OnboardingPage)) {
                return false;
            }

            OnboardingPage page = (OnboardingPage)o;
            final boolean isSameStep = step == page.step;
            final boolean isSameTitleRes = titleRes == page.titleRes;
            final boolean isSameDescription = descriptionRes == page.descriptionRes;
            final boolean isSameButtonRes = buttonRes == page.buttonRes;
            return isSameStep && isSameTitleRes && isSameDescription && isSameButtonRes;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Write order must match the read order in the Parcel constructor below.
            dest.writeInt(step.ordinal());
            dest.writeInt(titleRes);
            dest.writeInt(descriptionRes);
            dest.writeInt(buttonRes);
        }

        public static final Creator<OnboardingPage> CREATOR = new Creator<OnboardingPage>() {
            @Override
            public OnboardingPage createFromParcel(Parcel in) {
                return new OnboardingPage(in);
            }

            @Override
            public OnboardingPage[] newArray(int size) {
                return new OnboardingPage[size];
            }
        };

        private OnboardingPage(Parcel source) {
            // An ordinal outside the enum's range throws ArrayIndexOutOfBoundsException.
            step = OnboardingStep.values()[source.readInt()];
            titleRes = source.readInt();
            descriptionRes = source.readInt();
            buttonRes = source.readInt();
        }
    }

    /**
     * OnboardingCompleteListener is the listener for the onboarding complete event.
     */
    public interface OnboardingCompleteListener {
        void onComplete();
    }

    /**
     * The different onboarding steps.
     */
    public enum OnboardingStep {
        /**
         * Declaration order matters. Ordinals are matched against pager positions and written into
         * parcels.
         */
        Welcome,
        Login,
        MyBooks
    }

    /**
     * OnboardingPagerAdapter creates one page fragment per onboarding page and reuses it afterwards.
     */
    class OnboardingPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

        /**
         * Page fragments are cached in the order they were created.
         */
        private ArrayList<OnboardingPageFragment> pageFragments;
        private ArrayList<OnboardingPage> pages;

        private OnboardingFragment fragment;

        OnboardingPagerAdapter(androidx.fragment.app.FragmentManager fragmentManager, final OnboardingFragment fragment) {
            super(fragmentManager);
            this.fragment = fragment;
            this.pageFragments = new ArrayList<>();
            this.pages = new ArrayList<>();

            // Pages are added in enum order, so each list index equals its step's ordinal. Welcome
            // stores 0 as its button resource.
            this.pages.add(new OnboardingPage(OnboardingStep.Welcome, R.string.onboarding_title_welcome, R.string.onboarding_description_welcome, 0));
            this.pages.add(new OnboardingPage(OnboardingStep.Login, R.string.onboarding_title_login, R.string.onboarding_description_login, R.string.onboarding_button_login));
            this.pages.add(new OnboardingPage(OnboardingStep.MyBooks, R.string.onboarding_title_my_books, R.string.onboarding_description_my_books, R.string.onboarding_button_done));
        }

        @Override
        public Fragment getItem(int position) {
            OnboardingPage page = pages.get(position);
            final OnboardingPageFragment pageFragment;

            // A fragment is created the first time a position past the end of the cache is
            // requested, and reused after that. Cache index equals position only when positions
            // are first requested in ascending order. For example, with two cached, a request for
            // 2 creates a fragment and stores it at index 2.
            if (position > pageFragments.size() - 1) {
                pageFragment = OnboardingPageFragment.newInstance(page);
                pageFragment.setListener(new OnboardingPageFragment.OnPageButtonListener() {
                    @Override
                    public void onPageButtonClick(OnboardingPageFragment fragment, OnboardingPage page) {
                        OnboardingPagerAdapter.this.fragment.handlePageAction(pageFragment, page);
                    }
                });
                pageFragments.add(pageFragment);
            } else {
                pageFragment = pageFragments.get(position);
            }
            return pageFragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A page restored with the screen comes back without getItem, so its listener is set
            // here too.
            final OnboardingPageFragment pageFragment = (OnboardingPageFragment) super.instantiateItem(container, position);
            pageFragment.setListener(new OnboardingPageFragment.OnPageButtonListener() {
                @Override
                public void onPageButtonClick(OnboardingPageFragment fragment, OnboardingPage page) {
                    OnboardingPagerAdapter.this.fragment.handlePageAction(pageFragment, page);
                }
            });
            return pageFragment;
        }

        @Override
        public int getCount() {
            // The count is fixed at the three pages built in the constructor.
            return pages.size();
        }
    }
}
