/*
 * Carries image maps between screens through a Parcel: the list is written with writeList and read
 * back with readList into a fresh ArrayList.
 */
package com.cyrelor.base.net.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A list of images, each a map of size → url, handed to the image viewer.
 */
public class ImageMapList implements Parcelable {
    public List<Map<String, String>> images;

    /**
     * Keeps the given list itself, without copying it.
     */
    public ImageMapList(List<Map<String, String>> images) {
        this.images = images;
    }

    /** One image, such as a cover. */
    public ImageMapList(Map<String, String> image) {
        // singletonList is immutable, so this instance's list cannot grow until it comes back from
        // a Parcel.
        this(Collections.singletonList(image));
    }

    protected ImageMapList(Parcel in) {
        images = new ArrayList<>();
        // The class loader is used for each element's read; the maps come back as new objects, not
        // the ones that were sent.
        in.readList(images, Map.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeList(images);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ImageMapList> CREATOR = new Parcelable.Creator<ImageMapList>() {
        @Override
        public ImageMapList createFromParcel(Parcel in) {
            return new ImageMapList(in);
        }

        @Override
        public ImageMapList[] newArray(int size) {
            return new ImageMapList[size];
        }
    };
}
