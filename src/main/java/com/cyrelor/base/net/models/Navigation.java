/*
 * Gson model nested in AppConfig; each ExtraItem names its target by id and type.
 */
package com.cyrelor.base.net.models;

import java.util.List;

/**
 * The app config's additions to the drawer: one entry per extra item.
 */
public class Navigation {
    public List<ExtraItem> extraItems;

    /** A drawer entry opening a collection or category. */
    public static class ExtraItem {
        public String title;
        public String type;
        public String id;
    }
}
