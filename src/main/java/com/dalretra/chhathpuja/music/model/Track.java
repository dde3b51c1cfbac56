/*
 * A mutable bean of thirteen string fields that Android can flatten into a Parcel and rebuild, and
 * that sorts by its sectionId. writeToParcel and the Parcel constructor must visit the fields in
 * the same order, because a Parcel carries no field names. CREATOR is the entry point Android
 * calls to rebuild one.
 */
package com.dalretra.chhathpuja.music.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One audio or video entry as the content server sends it (parsed by Gson), stored by Paper and
 * passed between screens as a Parcelable. sectionId holds the counter that orders favourites,
 * recently played and downloads; lists are sorted with Collections.reverseOrder(), newest first.
 */
public class Track implements Parcelable, Comparable<Track> {
    private String id;
    private String title;
    private String name;
    private String section;
    private String sectionId;
    private String imageHost;
    private String imageName;
    private String audioHost;
    private String audioName;
    private String album;
    private String type;
    private String lyrics;
    private String folderPath;

    /**
     * Leaves every field null; values arrive through the setters or a deserialiser.
     */
    public Track() {
    }

    /**
     * Reads the thirteen strings in exactly writeToParcel's order. Adding, removing or moving a
     * field in one method without the other shifts every later value into the wrong field.
     */
    protected Track(Parcel in) {
        id = in.readString();
        title = in.readString();
        name = in.readString();
        section = in.readString();
        sectionId = in.readString();
        imageHost = in.readString();
        imageName = in.readString();
        audioHost = in.readString();
        audioName = in.readString();
        album = in.readString();
        type = in.readString();
        lyrics = in.readString();
        folderPath = in.readString();
    }

    public static final Creator<Track> CREATOR = new Creator<Track>() {
        @Override
        public Track createFromParcel(Parcel in) {
            return new Track(in);
        }

        @Override
        public Track[] newArray(int size) {
            return new Track[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Null fields are written as null strings and come back as null from readString.
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(name);
        dest.writeString(section);
        dest.writeString(sectionId);
        dest.writeString(imageHost);
        dest.writeString(imageName);
        dest.writeString(audioHost);
        dest.writeString(audioName);
        dest.writeString(album);
        dest.writeString(type);
        dest.writeString(lyrics);
        dest.writeString(folderPath);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the flags bitmask is zero.
        return 0;
    }

    /**
     * Orders by sectionId read as a number, so "10" comes after "9".
     */
    @Override
    public int compareTo(Track other) {
        // Both sectionIds must be decimal strings that fit a long. A null, blank or non-numeric
        // one makes Long.parseLong throw NumberFormatException, which any sort over the list
        // passes on. Long.compare avoids the overflow that subtracting two longs could hit.
        return Long.compare(Long.parseLong(sectionId), Long.parseLong(other.sectionId));
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getName() {
        return name;
    }

    public String getSection() {
        return section;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public void setSectionId(String sectionId) {
        this.sectionId = sectionId;
    }

    public String getImageHost() {
        return imageHost;
    }

    public void setImageHost(String imageHost) {
        this.imageHost = imageHost;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public String getAudioHost() {
        return audioHost;
    }

    public void setAudioHost(String audioHost) {
        this.audioHost = audioHost;
    }

    public String getAudioName() {
        return audioName;
    }

    public void setAudioName(String audioName) {
        this.audioName = audioName;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setLyrics(String lyrics) {
        this.lyrics = lyrics;
    }

    public void setFolderPath(String folderPath) {
        this.folderPath = folderPath;
    }
}
