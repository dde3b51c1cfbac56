/*
 * A Gson-filled video entry whose Java field names differ from the JSON keys: the four
 * SerializedName annotations map label, sortKey, mediaHost and mediaName onto name, sectionId,
 * audioHost and audioName. Its server fields have no setters, so only deserialisation fills them.
 * setSection serves the marker groups built in VideoListFragment.
 */
package com.dalretra.chhathpuja.video.model;

import com.google.gson.annotations.SerializedName;

/**
 * One video as the content server sends it. The JSON names are Track's, so a list of VideoItems
 * turns into Tracks and back through Gson with the same values. sortKey orders the recently
 * played videos as a number, newest first with Collections.reverseOrder().
 */
public class VideoItem implements Comparable<VideoItem> {
    private String id;
    private String title;
    @SerializedName("name")
    private String label;
    private String section;
    @SerializedName("sectionId")
    private String sortKey;
    private String imageHost;
    private String imageName;
    @SerializedName("audioHost")
    private String mediaHost;
    @SerializedName("audioName")
    private String mediaName;
    private String album;
    private String type;
    private String lyrics;

    @Override
    public int compareTo(VideoItem other) {
        // Both sortKeys must be decimal strings that fit a long, or Long.parseLong throws
        // NumberFormatException.
        return Long.compare(Long.parseLong(sortKey), Long.parseLong(other.sortKey));
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getLabel() {
        return label;
    }

    public String getSection() {
        return section;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public void setSortKey(String sortKey) {
        this.sortKey = sortKey;
    }

    public String getImageHost() {
        return imageHost;
    }

    public String getImageName() {
        return imageName;
    }

    public String getMediaHost() {
        return mediaHost;
    }

    public String getMediaName() {
        return mediaName;
    }

    public String getAlbum() {
        return album;
    }

    public String getType() {
        return type;
    }

    public String getLyrics() {
        return lyrics;
    }
}
