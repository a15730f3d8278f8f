/*
 * Extends Item: Gson fills works from json, but the Parcel form carries only the Item fields, so
 * an unparcelled series has an empty works list.
 */
package com.cyrelor.base.net.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A series and its works in the editors' order. Its works are not written to a Parcel (a work
 * writes its series).
 */
public class Series extends Item {
    public List<Work> works = new ArrayList<>();

    public Series() {
    }

    /** A series made from its first work: the work's series entry holding that work. */
    public Series(Work work) {
        // work.series must be non-null; its name and cover fields are copied, but not its works.
        Series series = work.series;
        id = series.id;
        type = series.type;
        name = series.name;
        fullName = series.fullName;
        subName = series.subName;
        sortableName = series.sortableName;
        cover = series.cover;
        // The new series holds only the given work.
        works.add(work);
    }

    protected Series(Parcel in) {
        // Reads nothing beyond Item's fields, matching the inherited writeToParcel.
        super(in);
    }

    public static final Parcelable.Creator<Series> CREATOR = new Parcelable.Creator<Series>() {
        @Override
        public Series createFromParcel(Parcel in) {
            return new Series(in);
        }

        @Override
        public Series[] newArray(int size) {
            return new Series[size];
        }
    };
}
