/*
 * A Gson model holding only the publisher's name.
 */
package com.cyrelor.base.net.models;

/**
 * The publisher of a work.
 */
public class Publisher {
    public String name;
}
