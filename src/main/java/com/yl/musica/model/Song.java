/*
 * One audio file found on the device: title, artist, file path and duration in milliseconds.
 * Plain fields, so Gson can store it. Songs with equal fields are equal, so a song scanned again
 * matches the one stored in a reloaded playlist.
 */
package com.yl.musica.model;

import java.util.Objects;

public class Song {

    private String title;
    private String artist;
    private String path;
    private int duration;

    public Song(String title, String artist, String path, int duration) {
        this.title = title;
        this.artist = artist;
        this.path = path;
        this.duration = duration;
    }

    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Song that = (Song) o;
        return duration == that.duration &&
                Objects.equals(title, that.title) &&
                Objects.equals(artist, that.artist) &&
                Objects.equals(path, that.path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(title, artist, path, duration);
    }
}
