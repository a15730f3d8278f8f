/*
 * Wires three buttons of the sign-in layout when its view is created. One validates the typed
 * email and password, sends the email and the encoded password through ApiClient.signIn and
 * reports the result; the other two only forward to the hosting activity. The activity doubles as
 * the UserListener and gets the signed-in User on success. Failures are shown with showError and
 * leave the form as it is.
 */
package com.cyrelor.reader;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.cyrelor.reader.R;
import com.cyrelor.base.core.util.PasswordUtils;
import com.cyrelor.base.net.ApiClient;
import com.cyrelor.base.net.ApiFactory;
import com.cyrelor.base.net.models.User;
import com.cyrelor.base.user.UserListener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sign-in form: signs in with the email and password and hands the user to the host's
 * UserListener. Its links ask the host for the sign-up form (onSignUpRequested) and the password
 * reset form (onPasswordResetRequested).
 */
public class VerifyFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_verify, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final FragmentActivity activity = getActivity();
        // The host activity must implement UserListener; otherwise this cast throws
        // ClassCastException when the view is created.
        final UserListener userListener = (UserListener) activity;
        final ApiClient apiClient = ApiFactory.getApiClient(activity);
        final EditText emailView = (EditText) view.findViewById(R.id.signin_email);
        final EditText passwordView = (EditText) view.findViewById(R.id.signin_password);

        view.findViewById(R.id.signin_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Text is read at click time, so edits made after the view was created are the
                // ones sent.
                String email = emailView.getText().toString();
                String password = passwordView.getText().toString();
                // When validateCredentials returns false no request is made.
                if (!validateCredentials(email, password)) {
                    return;
                }
                // The password goes through PasswordUtils.encode before sending; enqueue returns
                // at once, and one of the two callbacks below runs when the call ends.
                apiClient.signIn(email, PasswordUtils.encode(password)).enqueue(new Callback<User>() {
                    @Override
                    public void onResponse(Call<User> call, Response<User> response) {
                        // isSuccessful covers HTTP codes 200 to 299.
                        if (response.isSuccessful()) {
                            final User user = response.body();
                            // Retrofit answers on its own thread; the host finishes on the UI thread.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    userListener.onUserUpdated(user);
                                }
                            });
                        } else if (response.code() == 401) {
                            showError(R.string.error_signin);
                        } else {
                            showError(R.string.pref_unknown_error);
                        }
                    }

                    @Override
                    public void onFailure(Call<User> call, Throwable t) {
                        // Network failures and errors in reading the response both land here.
                        showError(R.string.pref_unknown_error);
                    }
                });
            }
        });
        view.findViewById(R.id.forgot_password_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userListener.onPasswordResetRequested();
            }
        });
        view.findViewById(R.id.need_account_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userListener.onSignUpRequested();
            }
        });
    }
}
