/*
 * Holds a user's profile fields and sign-in token; isAuthor only reads the author flag.
 */
package com.cyrelor.base.net.models;

/**
 * A signed-up user; {@code token} is the bearer token of a sign-in.
 */
public class User {
    public String id;
    public String name;
    public String email;
    public boolean author;
    public String token;

    public boolean isAuthor() {
        return author;
    }
}
