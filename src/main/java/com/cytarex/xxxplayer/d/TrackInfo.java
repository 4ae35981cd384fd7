/*
 * Immutable record of one media-store track row (id, title, artist and album id), set once by the
 * constructor and read through getters.
 */
package com.cytarex.xxxplayer.d;

public class TrackInfo {

    private final long id;
    private final String title;
    private final String artist;
    private final long albumId;

    public TrackInfo(long id, String title, String artist, long albumId) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.albumId = albumId;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public long getAlbumId() {
        return albumId;
    }
}
