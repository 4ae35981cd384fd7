/*
 * Plays the device's music through one process-wide player. The track list is queried again from
 * the media store on every call, music rows only, sorted by title. A shared index picks the
 * current track. playPause creates, pauses or resumes the single MediaPlayer, and skip moves the
 * index with wraparound. A skip always releases the player, so a paused track ends up stopped and
 * the next playPause starts a new player at the new index, while a playing track restarts at once.
 */
package com.cytarex.xxxplayer.f;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.session.PlaybackState;
import android.provider.MediaStore.Audio.Media;

import com.cytarex.xxxplayer.d.TrackInfo;

import java.util.ArrayList;
import java.util.List;

public class PlaybackManager {

    private static PlaybackManager instance;

    private MediaPlayer player;
    /**
     * Index of the current track; skip keeps it in 0..size-1 of the list it has just loaded.
     */
    private int position;

    public static synchronized PlaybackManager getInstance() {
        if (instance == null) {
            instance = new PlaybackManager();
        }
        return instance;
    }

    public int getPlaybackState(Context context) {
        return player == null ? PlaybackState.STATE_NONE
                : player.isPlaying() ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED;
    }

    public TrackInfo getCurrentTrack(Context context) {
        List<TrackInfo> tracks = loadTracks(context);
        // The modulo covers a library that shrank since the last skip: index 3 with two tracks
        // gives track 1.
        return tracks.isEmpty() ? null : tracks.get(position % tracks.size());
    }

    public void playPause(Context context) {
        if (player == null) {
            play(context, getCurrentTrack(context));
        } else if (player.isPlaying()) {
            player.pause();
        } else {
            player.start();
        }
    }

    public void skip(Context context, int step) {
        List<TrackInfo> tracks = loadTracks(context);
        if (tracks.isEmpty()) {
            return;
        }
        boolean wasPlaying = getPlaybackState(context) == PlaybackState.STATE_PLAYING;
        if (player != null) {
            player.release();
            player = null;
        }
        // floorMod wraps both ways: at 0 with step -1 and three tracks it gives 2, where % would
        // give -1.
        position = Math.floorMod(position + step, tracks.size());
        if (wasPlaying) {
            play(context, tracks.get(position));
        }
    }

    private void play(Context context, TrackInfo track) {
        if (track != null) {
            // create returns null when the source cannot be prepared, which leaves nothing to
            // start below.
            player = MediaPlayer.create(context, ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, track.getId()));
        }
        if (player != null) {
            player.start();
        }
    }

    private List<TrackInfo> loadTracks(Context context) {
        List<TrackInfo> tracks = new ArrayList<>();
        // The filter keeps rows whose IS_MUSIC flag is nonzero, ordered by title; a null cursor
        // yields an empty list.
        try (Cursor cursor = context.getContentResolver().query(Media.EXTERNAL_CONTENT_URI,
                new String[]{Media._ID, Media.TITLE, Media.ARTIST, Media.ALBUM_ID}, Media.IS_MUSIC + " != 0", null, Media.TITLE)) {
            while (cursor != null && cursor.moveToNext()) {
                tracks.add(new TrackInfo(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getLong(3)));
            }
        }
        return tracks;
    }
}
