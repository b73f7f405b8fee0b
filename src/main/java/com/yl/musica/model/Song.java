/*
 * One audio file found on the device: title, artist, file path and duration in milliseconds.
 * Plain fields, so Gson can store it.
 */
package com.yl.musica.model;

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
}
