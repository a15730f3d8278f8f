/*
 * Parcelable model whose two lists are written and read in the same order; equality compares both
 * lists by contents and order.
 */
package com.cyrelor.base.net.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;
import java.util.Objects;

/**
 * The regions a work is sold in (includedGeos) or not sold in (excludedGeos); see Work.availability.
 */
public class Restrictions implements Parcelable {
    public List<String> includedGeos;
    public List<String> excludedGeos;

    public Restrictions() {
    }

    protected Restrictions(Parcel in) {
        // Reads the two lists in the order writeToParcel wrote them.
        includedGeos = in.createStringArrayList();
        excludedGeos = in.createStringArrayList();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeStringList(includedGeos);
        out.writeStringList(excludedGeos);
    }

    @Override
    public boolean equals(Object o) {
        // instanceof rejects null and other types, and subclasses can compare equal.
        if (!(o instanceof Restrictions)) {
            return false;
        }
        Restrictions other = (Restrictions) o;
        // Objects.equals treats two null lists as equal, while ["US","CA"] and ["CA","US"] differ.
        return Objects.equals(includedGeos, other.includedGeos) && Objects.equals(excludedGeos, other.excludedGeos);
    }

    @Override
    public int hashCode() {
        // Built from the same two lists as equals, so equal objects hash alike.
        return Objects.hash(includedGeos, excludedGeos);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Restrictions> CREATOR = new Parcelable.Creator<Restrictions>() {
        @Override
        public Restrictions createFromParcel(Parcel in) {
            return new Restrictions(in);
        }

        @Override
        public Restrictions[] newArray(int size) {
            return new Restrictions[size];
        }
    };
}
