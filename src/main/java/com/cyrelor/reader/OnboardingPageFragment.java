/*
 * Shows one onboarding page whose title, description and optional button text come from the page
 * object. newInstance puts the page in the arguments, and onCreateView inflates the layout and
 * keeps its views. onActivityCreated runs after the views exist, resolves the page and fills them
 * in. Button clicks go to the listener from setListener together with this fragment, so the
 * listener can then toggle the button or spinner through the two visibility setters.
 */
package com.cyrelor.reader;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cyrelor.reader.R;

public class OnboardingPageFragment extends Fragment {
    public interface OnPageButtonListener {
        void onPageButtonClick(OnboardingPageFragment fragment, OnboardingFragment.OnboardingPage page);
    }

    private OnboardingFragment.OnboardingPage page;
    private TextView titleView;
    private TextView descriptionView;
    private Button pageButton;
    private ProgressBar progressBar;
    private OnPageButtonListener listener;

    /**
     * The null check makes calls before onCreateView do nothing instead of failing.
     */
    public void setButtonVisible(boolean visible) {
        if (pageButton != null) {
            pageButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setProgressVisible(boolean visible) {
        if (progressBar != null) {
            progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public static OnboardingPageFragment newInstance(OnboardingFragment.OnboardingPage page) {
        Bundle args = new Bundle();
        // Key "page" is the same one onActivityCreated reads from both args and saved state.
        args.putParcelable("page", page);
        OnboardingPageFragment fragment = new OnboardingPageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        // Saved state wins over args when both hold a page.
        if (savedInstanceState != null && savedInstanceState.containsKey("page")) {
            page = savedInstanceState.getParcelable("page");
        } else if (args != null) {
            page = args.getParcelable("page");
        }

        if (page != null) {
            titleView.setText(getString(page.titleRes));
            descriptionView.setText(getString(page.descriptionRes));

            // A buttonRes of 0 means the page has no button, so the button is hidden; otherwise
            // the button gets that text and is shown.
            if (page.buttonRes != 0) {
                pageButton.setText(getString(page.buttonRes));
                setButtonVisible(true);
            } else {
                setButtonVisible(false);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_onboarding_page, container, false);
        titleView = (TextView) view.findViewById(R.id.title);
        descriptionView = (TextView) view.findViewById(R.id.description);
        pageButton = (Button) view.findViewById(R.id.page_button);
        pageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are dropped when no listener is set or when the page has not yet been
                // resolved in onActivityCreated.
                if (listener != null && page != null) {
                    listener.onPageButtonClick(OnboardingPageFragment.this, page);
                }
            }
        });
        progressBar = (ProgressBar) view.findViewById(R.id.spinner);
        return view;
    }

    /**
     * Replaces any earlier listener; passing null stops clicks from being forwarded.
     */
    public void setListener(OnPageButtonListener listener) {
        this.listener = listener;
    }
}
