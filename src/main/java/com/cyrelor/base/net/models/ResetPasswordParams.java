/*
 * Sent as the JSON body of POST users/reset.
 */
package com.cyrelor.base.net.models;

/**
 * The body of a password reset request.
 */
public class ResetPasswordParams {
    public final String email;

    public ResetPasswordParams(String email) {
        this.email = email;
    }
}
