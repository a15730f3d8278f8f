/*
 * Callbacks for user loading, updates, sign-up and password-reset requests.
 */
package com.cyrelor.base.user;

import com.cyrelor.base.net.models.User;

public interface UserListener {
  void onUserLoaded(User user);
  void onUserUpdated(User user);
  void onSignUpRequested();
  void onPasswordResetRequested();
}
