/*
 * Extends Item with a video's kind, duration label and urls, and makes it Parcelable so it can be
 * rebuilt from a parcel; the helpers here only ever use the first url.
 */
package com.cyrelor.base.net.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A video of the catalog: its kind ({@code videoType} "hls" or "youtube"), duration label and urls.
 */
public class Video extends Item {
    public String videoType;
    public String duration;
    public List<String> urls = new ArrayList<>();

    public Video() {
    }

    /**
     * Gives null when there are no urls.
     */
    public String getFirstUrl() {
        return urls.isEmpty() ? null : urls.get(0);
    }

    /** The id of a youtube url: its {@code v} parameter, or its last path segment (youtu.be/ID). */
    public String getYouTubeVideoIdFromUrl() {
        Uri uri = Uri.parse(getFirstUrl());
        String id = uri.getQueryParameter("v");
        return id != null ? id : uri.getLastPathSegment();
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, after Item's own fields; a
     * change on one side must be made on the other, or every later field reads the wrong value.
     */
    protected Video(Parcel in) {
        super(in);
        videoType = in.readString();
        duration = in.readString();
        // Fills the urls list that the field initializer already created.
        in.readStringList(urls);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(videoType);
        out.writeString(duration);
        out.writeStringList(urls);
    }

    /**
     * Parcelable requires this static field; Android finds it by name to rebuild Videos from a
     * parcel.
     */
    public static final Parcelable.Creator<Video> CREATOR = new Parcelable.Creator<Video>() {
        @Override
        public Video createFromParcel(Parcel in) {
            return new Video(in);
        }

        @Override
        public Video[] newArray(int size) {
            return new Video[size];
        }
    };
}
