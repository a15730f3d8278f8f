/*
 * Model of a work (a readable title) that extends Item, adds publishing, series, region and
 * preview data, and is passed between Android components as a Parcelable. availability() combines
 * the device flag, the configured user region and the geo restriction lists into one of three
 * states, and hasNextWork() applies the same check to the following work. Parceling writes the
 * fields in a fixed order that the Parcel constructor reads back in exactly that order, so both
 * must change together. equals() compares only a chosen subset of the fields, including the nested
 * related and next works.
 */
package com.cyrelor.base.net.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyrelor.base.Application;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Fields are public and filled directly by whatever parses or builds the model; the no-argument
 * constructor leaves them all at Java defaults.
 */
public class Work extends Item {
    public int numPages;

    public boolean availableForDevice;

    public String latestVersion;
    public Publisher publisher;
    public Series series;

    public Restrictions restrictions;

    public Date released;

    public List<Work> related;

    public List<Map<String, String>> previewImages;

    /**
     * Raw byte count; getScriptSize() converts it to megabytes.
     */
    public double scriptSize; //in bytes
    public boolean rightToLeft;
    
    public Features features;

    public Work nextWork;

    /**
     * The checks run in order and the first match wins: the device flag, then missing data, then
     * the included list, then the excluded list.
     */
    public Availability availability() {
        String userRegion = Application.config.region;

        // Check available for device first - no need to check other flags
        if (!availableForDevice) {
            return Availability.NOT_AVAILABLE;
        }

        // Without restrictions or a known region nothing can be checked, so the work counts as
        // available rather than blocked.
        if ((restrictions == null) || userRegion == null) {
            // This means that for some reason we could not check the restrictions
            return Availability.AVAILABLE;
        }

        List<String> includedGeos = restrictions.includedGeos;
        List<String> excludedGeos = restrictions.excludedGeos;
        // A non-empty included list decides alone and the excluded list is then ignored; with
        // included ["US","CA"] and region "FR" the result is NOT_AVAILABLE_REGION.
        if ((includedGeos != null) && !includedGeos.isEmpty()) {
            return includedGeos.contains(userRegion) ? Availability.AVAILABLE : Availability.NOT_AVAILABLE_REGION;
        }

        // Reached only when the included list is null or empty; with excluded ["DE"] and region
        // "FR" the result is AVAILABLE.
        if ((excludedGeos != null) && !excludedGeos.isEmpty()) {
            return excludedGeos.contains(userRegion) ? Availability.NOT_AVAILABLE_REGION : Availability.AVAILABLE;
        }

        // Restrictions that exist but have both lists null or empty end here as NOT_AVAILABLE, not
        // AVAILABLE.
        return Availability.NOT_AVAILABLE;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Work)) {
            return false;
        }

        Work otherWork = (Work) other;

        // numPages, publisher, scriptSize, rightToLeft, features and the inherited Item fields
        // take no part in equality; each reference field counts as equal when both sides are null
        // or equals() holds.
        boolean avail = availableForDevice == otherWork.availableForDevice;
        boolean latest = latestVersion == null ? otherWork.latestVersion == null : latestVersion.equals(otherWork.latestVersion);
        boolean series = this.series == null ? otherWork.series == null : this.series.equals(otherWork.series);
        boolean restrictions = this.restrictions == null ? otherWork.restrictions == null : this.restrictions.equals(otherWork.restrictions);
        boolean released = this.released == null ? otherWork.released == null : this.released.equals(otherWork.released);
        boolean related = this.related == null ? otherWork.related == null : this.related.equals(otherWork.related);
        boolean nextWork = this.nextWork == null ? otherWork.nextWork == null : this.nextWork.equals(otherWork.nextWork);
        boolean previews = this.previewImages == null ? otherWork.previewImages == null : this.previewImages.equals(otherWork.previewImages);

        return avail && latest && series && restrictions && released && related && nextWork && previews;
    }
    public int getNumPages() {
        return numPages;
    }

    public ImageMapList getPreviewImagesAsImageMapList() {
        return new ImageMapList(previewImages);
    }

    public Publisher getPublisher() {
        return publisher;
    }

    /**
     * Returns an empty string, not null, when there is no release date, so callers can show the
     * result directly.
     */
    public String getRelease() {
        String release = "";
        if (released != null) {
            release = DateFormat.getDateInstance(DateFormat.SHORT).format(released); //local time zone
        }
        return release;
    }

    /**
     * Divides by 1,000,000, so decimal megabytes: 2,500,000 bytes gives 2.5.
     */
    public double getScriptSize() {
        return scriptSize / 1000000.0;
    }

    /**
     * Requires the next work to pass its own availability() check, including its device flag and
     * region rules, not just to exist.
     */
    public boolean hasNextWork() {
        return this.nextWork != null && this.nextWork.availability() == Availability.AVAILABLE;
    }

    public boolean hasRelatedWork()  {
        return this.related != null && this.related.size() > 0;
    }

    /**
     * True only for a release date strictly in the future; a null date counts as already released.
     */
    public boolean preRelease() {
        return this.released != null && (new Date() /*now*/).before(this.released);
    }

    /* Parcelable interface implementation */

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        // Booleans go out as a single byte, 1 or 0, and are read back as "not zero".
        out.writeByte((byte) (availableForDevice ? 1 : 0));
        out.writeString(latestVersion);
        out.writeList(previewImages);
        out.writeParcelable(restrictions, 0);
        // A null date is written as -1, and the constructor turns -1 back into null.
        out.writeLong(released != null ? released.getTime() : -1L);
        // Related works are written as a typed list and recreated through CREATOR, so nesting
        // recurses to any depth.
        out.writeTypedList(related);
        out.writeParcelable(nextWork, 0);
        out.writeParcelable(series, 0);
        out.writeByte((byte) (rightToLeft ? 1 : 0));
        out.writeParcelable(features, 0);
    }

    public static final Parcelable.Creator<Work> CREATOR = new Parcelable.Creator<Work>() {
        @Override
        public Work createFromParcel(Parcel in) {
            return new Work(in);
        }

        @Override
        public Work[] newArray(int size) {
            return new Work[size];
        }
    };

    /**
     * Reads values in the same order writeToParcel wrote them; any change in order or count on one
     * side shifts every later read.
     */
    protected Work(Parcel in) {
        super(in);
        availableForDevice = in.readByte() != 0;
        latestVersion = in.readString();
        // readList appends into an existing list, so the list has to be created before it is
        // filled.
        previewImages = new ArrayList<>();
        in.readList(previewImages, List.class.getClassLoader());
        restrictions = in.readParcelable(Restrictions.class.getClassLoader());
        long time = in.readLong();
        released = time == -1 ? null : new Date(time);
        related = in.createTypedArrayList(Work.CREATOR);
        nextWork = in.readParcelable(Work.class.getClassLoader());
        series = in.readParcelable(Series.class.getClassLoader());
        rightToLeft = in.readByte() != 0;
        features = in.readParcelable(Features.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Work() {
    }

    /**
     * Values returned by availability(); only AVAILABLE lets hasNextWork() return true.
     */
    public enum Availability {
        NOT_AVAILABLE, NOT_AVAILABLE_REGION, AVAILABLE
    }
}
