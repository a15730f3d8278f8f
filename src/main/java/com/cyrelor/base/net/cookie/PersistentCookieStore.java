/*
 * Wraps an in-memory CookieStore and mirrors every add and remove into preferences; the
 * constructor replays the saved entries into memory, and reads are served from memory only. Each
 * saved value is five tab-separated fields, stored under a key built from uri, domain, path and
 * name.
 */
package com.cyrelor.base.net.cookie;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;

/**
 * A cookie store kept in the shared preferences "CookieData", so the server's cookies outlive the
 * process: one entry per cookie (uri, name, value, domain, path).
 */
public class PersistentCookieStore implements CookieStore {
    private final CookieStore store = new CookieManager().getCookieStore();
    private final SharedPreferences prefs;

    public PersistentCookieStore(Context context) {
        prefs = context.getSharedPreferences("CookieData", Context.MODE_PRIVATE);
        for (Object entry : prefs.getAll().values()) {
            // The -1 limit keeps trailing empty fields, so a cookie with no path still yields five
            // parts.
            String[] parts = ((String) entry).split("\t", -1);
            HttpCookie cookie = new HttpCookie(parts[1], parts[2]);
            // Empty text was written for a null domain or path, so it maps back to null.
            cookie.setDomain(parts[3].isEmpty() ? null : parts[3]);
            cookie.setPath(parts[4].isEmpty() ? null : parts[4]);
            // Only name, value, domain and path are saved; the version is set to 0, and attributes
            // such as expiry are not restored.
            cookie.setVersion(0);
            store.add(URI.create(parts[0]), cookie);
        }
    }

    private static String key(URI uri, HttpCookie cookie) {
        // Equal uri, domain, path and name give the same key, so adding a cookie again overwrites
        // its entry.
        return uri + "|" + cookie.getDomain() + "|" + cookie.getPath() + "|" + cookie.getName();
    }

    @Override
    public void add(URI uri, HttpCookie cookie) {
        store.add(uri, cookie);
        prefs.edit().putString(key(uri, cookie), uri + "\t" + cookie.getName() + "\t" + cookie.getValue() + "\t"
                + (cookie.getDomain() == null ? "" : cookie.getDomain()) + "\t"
                + (cookie.getPath() == null ? "" : cookie.getPath())).apply();
    }

    @Override
    public List<HttpCookie> get(URI uri) {
        return store.get(uri);
    }

    @Override
    public List<HttpCookie> getCookies() {
        return store.getCookies();
    }

    @Override
    public List<URI> getURIs() {
        return store.getURIs();
    }

    @Override
    public boolean remove(URI uri, HttpCookie cookie) {
        prefs.edit().remove(key(uri, cookie)).apply();
        return store.remove(uri, cookie);
    }

    @Override
    public boolean removeAll() {
        // clear() empties every entry of the preferences file, and apply writes asynchronously.
        prefs.edit().clear().apply();
        return store.removeAll();
    }
}
