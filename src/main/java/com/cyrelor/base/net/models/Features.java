/*
 * Plain Gson and Parcelable model. Both parcel directions go through the same five-element array,
 * so the array's order is the parcel layout.
 */
package com.cyrelor.base.net.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The kinds of element a work uses, in the order of getFeatureArray: motion, pano, parallax, sound, spread.
 */
public class Features implements Parcelable {
    public boolean motion;
    public boolean pano;
    public boolean parallax;
    public boolean sound;
    public boolean spread;

    public Features() {
    }

    public boolean[] getFeatureArray() {
        return new boolean[] {motion, pano, parallax, sound, spread};
    }

    /**
     * Counts the true entries; for example, motion and sound set gives 2.
     */
    public int numberOfFeatures() {
        int count = 0;
        for (boolean feature : getFeatureArray()) {
            if (feature) {
                count++;
            }
        }
        return count;
    }

    protected Features(Parcel in) {
        // Expects the five values writeToParcel wrote, in the same order; a shorter array would
        // throw.
        boolean[] array = in.createBooleanArray();
        motion = array[0];
        pano = array[1];
        parallax = array[2];
        sound = array[3];
        spread = array[4];
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Adding a feature means extending getFeatureArray and the parcel constructor together.
        out.writeBooleanArray(getFeatureArray());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Required by Parcelable; Android finds it by this exact name.
     */
    public static final Parcelable.Creator<Features> CREATOR = new Parcelable.Creator<Features>() {
        @Override
        public Features createFromParcel(Parcel in) {
            return new Features(in);
        }

        @Override
        public Features[] newArray(int size) {
            return new Features[size];
        }
    };
}
