/*
 * Sign-up form. A tap on the button reads five fields and checks, in order, that the name is not
 * empty, that the emails match, that the passwords match and that validateCredentials passes. Each
 * failed check shows its own error. When all pass, the email, name and PasswordUtils-encoded
 * password are sent through ApiClient.signUp without blocking. A successful reply passes the User
 * to the host activity, which acts as UserListener; failed replies show an error message. The
 * listener is set in onViewCreated and cleared in onDetach.
 */
package com.cyrelor.reader;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cyrelor.reader.R;
import com.cyrelor.base.core.util.PasswordUtils;
import com.cyrelor.base.net.ApiClient;
import com.cyrelor.base.net.ApiFactory;
import com.cyrelor.base.net.models.SignupParams;
import com.cyrelor.base.net.models.User;
import com.cyrelor.base.user.UserListener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SignupFragment extends BaseFragment {

    /**
     * The host activity; onDetach sets it to null so that a late response is not delivered to a
     * detached activity.
     */
    private UserListener signupListener;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_signup, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        signupListener = null;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The host must implement UserListener, or this cast throws ClassCastException.
        signupListener = (UserListener) getActivity();
        final ApiClient apiClient = ApiFactory.getApiClient(getActivity());
        final EditText userNameView = (EditText) view.findViewById(R.id.signup_user_name);
        final EditText emailView = (EditText) view.findViewById(R.id.signup_email);
        final EditText emailAgainView = (EditText) view.findViewById(R.id.signup_email_again);
        final EditText passwordView = (EditText) view.findViewById(R.id.signup_password);
        final EditText passwordAgainView = (EditText) view.findViewById(R.id.signup_password_again);
        TextView signupButton = (TextView) view.findViewById(R.id.signup_button);
        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final String userName = userNameView.getText().toString();
                final String email = emailView.getText().toString();
                final String emailAgain = emailAgainView.getText().toString();
                final String password = passwordView.getText().toString();
                final String passwordAgain = passwordAgainView.getText().toString();
                // The && chain stops at the first failed check, so only that check's error is
                // shown, and validateCredentials runs only once both pairs match.
                if (nameNotEmpty(userName)
                        && emailsMatch(email, emailAgain)
                        && passwordsMatch(password, passwordAgain)
                        && validateCredentials(email, password)) {
                    // The raw password is not sent; only its PasswordUtils encoding goes into the
                    // request.
                    final SignupParams signupParams = new SignupParams(email, PasswordUtils.encode(password), userName);
                    // enqueue runs the call in the background; on Android, Retrofit delivers these
                    // callbacks on the main thread.
                    apiClient.signUp(signupParams).enqueue(new Callback<User>() {
                        @Override
                        public void onResponse(final Call<User> call, final Response<User> response) {
                            if (response.isSuccessful()) {
                                // The listener is gone once the user has left the screen.
                                if (signupListener != null) {
                                    signupListener.onUserLoaded(response.body());
                                }
                            } else if (response.code() == 400) {
                                showError("Bad request");
                            } else {
                                showError(R.string.pref_unknown_error);
                            }
                        }

                        @Override
                        public void onFailure(final Call<User> call, final Throwable t) {
                            // Network failures and errors while handling the reply end up here.
                            showError(R.string.pref_unknown_error);
                        }
                    });
                }
            }
        });
    }

    /**
     * Only an empty string fails this check, so a name made only of spaces passes.
     */
    private boolean nameNotEmpty(final String userName) {
        if (!userName.isEmpty()) {
            return true;
        } else {
            showError(R.string.name_is_empty);
            return false;
        }
    }

    /**
     * The comparison is exact and case-sensitive, so "A@b" and "a@b" do not match.
     */
    private boolean emailsMatch(final String email, final String emailAgain) {
        if (email.equals(emailAgain)) {
            return true;
        } else {
            showError(R.string.emails_do_not_match);
            return false;
        }
    }

    /**
     * The comparison is exact, with no trimming, so a trailing space makes the two passwords
     * differ.
     */
    private boolean passwordsMatch(final String password, final String passwordAgain) {
        if (password.equals(passwordAgain)) {
            return true;
        } else {
            showError(R.string.passwords_do_not_match);
            return false;
        }
    }
}
