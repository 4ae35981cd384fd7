/*
 * Builds an album's art content URI by appending its id to the media store albumart path.
 */
package com.cytarex.xxxplayer.i;

import android.content.ContentUris;
import android.net.Uri;

public class AlbumArt {

    public static Uri getAlbumArtUri(Long albumId) {
        return ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
    }
}
