/*
 * Shows a reset-password form and, when the entered address is valid, sends it to the API's
 * reset-password call. The outcome is reported through showMessage. On success the fixed reset
 * message is shown. On a 404 the server's own error message is shown. Any other status or a
 * network failure shows a generic error.
 */
package com.cyrelor.reader;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cyrelor.reader.R;
import com.cyrelor.base.net.ApiClient;
import com.cyrelor.base.net.ApiFactory;
import com.cyrelor.base.net.models.ErrorResponse;
import com.cyrelor.base.net.models.ResetPasswordParams;
import com.cyrelor.base.user.UserListener;
import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ResetPasswordFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_reset_password, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onViewCreated(View view, @androidx.annotation.Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This cast throws ClassCastException if the host activity does not implement
        // UserListener.
        final UserListener userListener = (UserListener) getActivity();
        final ApiClient apiClient = ApiFactory.getApiClient(getActivity());

        final EditText email = (EditText) view.findViewById(R.id.email_to_reset);

        TextView sendResetEmailButton = (TextView) view.findViewById(R.id.send_reset_email_button);
        sendResetEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mail = email.getText().toString();

                // An address that isValidEmail rejects sends no request and shows no message.
                if (!isValidEmail(mail)) {
                    return;
                }

                Call<ErrorResponse> call = apiClient.resetPassword(new ResetPasswordParams(mail));
                call.enqueue(new Callback<ErrorResponse>() {
                    @Override
                    public void onResponse(Call<ErrorResponse> call, Response<ErrorResponse> response) {
                        // Success means any 2xx status and shows pref_password_reset.
                        if (response.isSuccessful()) {
                            showMessage(R.string.pref_password_reset);
                        } else {
                            // Only a 404 carries an error body that is parsed here. Gson reads the
                            // body stream into ErrorResponse, and its errorMessage is shown.
                            if (response.code() == 404) {
                                ErrorResponse errorResponse = new Gson().fromJson(response.errorBody().charStream(), ErrorResponse.class);
                                showMessage(errorResponse.errorMessage);
                            } else {
                                showMessage(R.string.pref_unknown_error);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ErrorResponse> call, Throwable t) {
                        // A network error or an exception while calling gets the same generic
                        // message as an unexpected status.
                        showMessage(R.string.pref_unknown_error);
                    }
                });
            }
        });

    }
}
