/*
 * Carries the three sign-up values as final fields, set once by the constructor and only read
 * after that, as the body of a sign-up request.
 */
package com.cyrelor.base.net.models;

/**
 * The body of a sign-up.
 */
public class SignupParams {
    public final String email;
    public final String password;
    public final String userName;

    public SignupParams(String email, String password, String userName) {
        this.email = email;
        this.password = password;
        this.userName = userName;
    }
}
