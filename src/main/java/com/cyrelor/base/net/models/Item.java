/*
 * Gson fills the fields from json, while Parcelable carries a subset between components, written
 * and read in the same fixed order.
 */
package com.cyrelor.base.net.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An entry of the catalog (work, series, video, bundle, category, collection, link): its names, covers
 * (size → url), SKUs and subscriptions. {@code type} names the kind; CategoryDeserializer builds the
 * matching subclass.
 */
public class Item implements Parcelable {
    public String id;
    public String type;
    public String name;
    public String fullName;
    public String subName;
    public String sortableName;
    public String slug;
    public String badge;
    public String description;
    public Map<String, String> cover;
    public Map<String, String> originalCover;
    public float originalAspectRatio;
    /**
     * Both lists start empty, so a json without these fields still leaves them non-null.
     */
    public List<String> skus = new ArrayList<>();
    public List<SubscriptionItem> subscriptions = new ArrayList<>();
    public boolean paid;

    public Item() {
    }

    /** Free: nothing to pay for it. */
    public boolean isFree() {
        // paid defaults to false, so an item without the field counts as free.
        return !paid;
    }

    /**
     * The read order must match writeToParcel exactly; originalCover, originalAspectRatio and
     * subscriptions are not parceled and come back at their defaults.
     */
    protected Item(Parcel in) {
        id = in.readString();
        type = in.readString();
        name = in.readString();
        fullName = in.readString();
        subName = in.readString();
        sortableName = in.readString();
        slug = in.readString();
        badge = in.readString();
        description = in.readString();
        cover = readMap(in);
        // Reads into the list that the field initializer created.
        in.readStringList(skus);
        paid = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(type);
        out.writeString(name);
        out.writeString(fullName);
        out.writeString(subName);
        out.writeString(sortableName);
        out.writeString(slug);
        out.writeString(badge);
        out.writeString(description);
        // writeMap pairs with readMap below, so an empty cover map comes back as null.
        out.writeMap(cover);
        out.writeStringList(skus);
        out.writeByte((byte) (paid ? 1 : 0));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> readMap(Parcel in) {
        // Reads the entries into a new HashMap and turns an empty result into null, so callers
        // need to test cover only for null.
        HashMap<String, String> map = new HashMap<>();
        in.readMap(map, String.class.getClassLoader());
        return map.isEmpty() ? null : map;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
