/*
 * Gson fills urls; the list keeps the server's order.
 */
package com.cyrelor.base.net.models;

import java.util.List;

/**
 * A catalog entry that opens a web or app url: the first of {@code urls} that can be opened.
 */
public class Link extends Item {
    public List<String> urls;
}
