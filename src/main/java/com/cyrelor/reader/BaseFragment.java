/*
 * Inflates the My Books layout, sets up a book adapter, and switches among the loading, list,
 * empty and signed-out panels. A loader result goes to onLoadFinished, which picks the rows for
 * the current orientation, rebuilds groupsLayout through MenuHolder and then sets the state. The
 * edit flag lives in MenuHolder and blocks item clicks while it is set; entering edit mode closes
 * the sort sheet. The message helpers post toasts to the UI thread, and the credential check stops
 * at the first invalid field.
 */
package com.cyrelor.reader;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.loader.content.Loader;

import com.cyrelor.reader.R;
import com.cyrelor.base.net.models.Item;

import java.util.LinkedList;

/**
 * Base of the account forms (their messages and credential checks) and of My Books: its toolbar
 * and menu, its states, its grouped books with their edit mode, and its sort sheet. The subclass
 * runs the loader whose result onLoadFinished shows.
 */
public class BaseFragment extends Fragment {

    protected enum State {
        LOADING,
        LIST,
        EMPTY_LIST,
        USER_NOT_LOGGED_IN
    }

    /**
     * Holds the edit mode and the rows, each row laid out in groupsLayout by the list adapter.
     */
    protected class MenuHolder {
        /**
         * The item click listener reads this flag: clicks do nothing while it is true.
         */
        private boolean editing;

        public void toggleEditing() {
            editing = !editing;
        }

        public boolean isEditing() {
            return editing;
        }

        /**
         * Every call discards the old row views and asks the adapter for a new view per row,
         * passing no view to reuse, so groupsLayout always matches the adapter.
         */
        public void setItems(LinkedList<ItemsLoader.Row> rows) {
            adapter.setItems(rows);
            groupsLayout.removeAllViews();
            for (int i = 0; i < adapter.getCount(); i++) {
                groupsLayout.addView(adapter.getView(i, null, groupsLayout));
            }
        }
    }

    /**
     * Created with the fragment, but its setItems needs adapter and groupsLayout, which only exist
     * after onCreateView.
     */
    protected final MenuHolder menuHolder = new MenuHolder();
    protected ViewGroup groupsLayout;
    protected View listView;
    protected View clickMask;
    protected View sortOptionsView;
    private View loadingView;
    private View emptyView;
    private View notLoggedInView;
    private BookListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this call the fragment's onCreateOptionsMenu would not be called.
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_my_books, container, false);
        listView = view.findViewById(R.id.my_books_list);
        groupsLayout = (ViewGroup) view.findViewById(R.id.my_books_groups);
        loadingView = view.findViewById(R.id.loading);
        emptyView = view.findViewById(R.id.empty);
        notLoggedInView = view.findViewById(R.id.not_logged_in);
        clickMask = view.findViewById(R.id.click_mask);
        sortOptionsView = view.findViewById(R.id.sort_options_fragment);
        // The sort sheet and its click mask start hidden.
        showSortOptions(false);
        adapter = new BookListAdapter(getActivity(), false, true, new BookListAdapter.ItemClickListener() {
            @Override
            public void onItemClick(Item item, int position, int column) {
                if (!menuHolder.isEditing()) {
                    // A series opens the series screen; any other item type opens the work screen.
                    startActivity("series".equals(item.type)
                            ? SeriesActivity.createIntent(getActivity(), item.id)
                            : WorkActivity.createIntent(getActivity(), item.id));
                }
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The toolbar and title are set only when the host is a DrawerActivity, and only once the
        // view exists.
        if (getActivity() instanceof DrawerActivity && getView() != null) {
            ((DrawerActivity) getActivity()).setupDrawer((Toolbar) getView().findViewById(R.id.toolbar));
            getActivity().setTitle(R.string.my_books_title);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.my_books, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    public void onLoadFinished(Loader<BrowseResultFactory.CollectionResult> loader,
                               BrowseResultFactory.CollectionResult result) {
        boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // A result with an error gives null rows, which show the empty state just as a result with
        // no rows does.
        LinkedList<ItemsLoader.Row> rows = result.error != null ? null
                : portrait ? result.portraitRows : result.landscapeRows;
        menuHolder.setItems(rows);
        setState(rows == null || rows.isEmpty() ? State.EMPTY_LIST : State.LIST);
    }

    protected void setState(State state) {
        // Exactly one of the four panels is visible after each call.
        loadingView.setVisibility(state == State.LOADING ? View.VISIBLE : View.GONE);
        listView.setVisibility(state == State.LIST ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(state == State.EMPTY_LIST ? View.VISIBLE : View.GONE);
        notLoggedInView.setVisibility(state == State.USER_NOT_LOGGED_IN ? View.VISIBLE : View.GONE);
    }

    protected void showLoadingIndicator() {
        // Shows only the spinner and leaves the other panels as they are.
        loadingView.setVisibility(View.VISIBLE);
    }

    protected void showSortOptions(boolean show) {
        sortOptionsView.setVisibility(show ? View.VISIBLE : View.GONE);
        // The click mask is shown and hidden together with the sheet.
        clickMask.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * The sort sheet closes while the books are edited.
     */
    protected void setEditMode(boolean editing) {
        // Leaving edit mode changes nothing here; menuHolder keeps the flag itself.
        if (editing) {
            showSortOptions(false);
        }
    }

    /**
     * Callable from any thread: the message is shown on the UI thread.
     */
    protected void showMessage(final String message) {
        // getActivity is null once the fragment is detached, so a message that comes later is
        // dropped.
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    protected void showMessage(int resId) {
        final Activity activity = getActivity();
        // getString needs the activity, so a detached fragment shows nothing.
        if (activity != null) {
            showMessage(activity.getString(resId));
        }
    }

    protected void showError(String message) {
        showMessage(message);
    }

    protected void showError(int resId) {
        showMessage(resId);
    }

    protected boolean isValidEmail(String email) {
        // matches requires the whole string to be an address, not merely to contain one.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * A valid email address and a password that isn't empty; the first failure shows its error.
     */
    protected boolean validateCredentials(String email, String password) {
        // The email is checked first, so when both fields are wrong only the email error shows.
        if (!isValidEmail(email)) {
            showError(R.string.pref_invalid_email);
            return false;
        }
        if (password.isEmpty()) {
            showError(R.string.pref_enter_a_password);
            return false;
        }
        return true;
    }
}
