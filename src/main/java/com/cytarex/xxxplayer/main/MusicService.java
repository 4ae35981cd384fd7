/*
 * Maps each widget action to one PlaybackManager call, then broadcasts an in-package update so
 * listeners can redraw.
 */
package com.cytarex.xxxplayer.main;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.cytarex.xxxplayer.f.PlaybackManager;

public class MusicService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Skips and any unlisted action announce new metadata; only play/pause announces just a
        // state change.
        String update = "com.cytarex.xxxplayer.update.metadata";
        switch (intent.getAction()) {
            case "com.cytarex.xxxplayer.ACTION_PLAY_PAUSE":
                PlaybackManager.getInstance().playPause(this);
                update = "com.cytarex.xxxplayer.update.state";
                break;
            case "com.cytarex.xxxplayer.ACTION_NEXT":
                PlaybackManager.getInstance().skip(this, 1);
                break;
            case "com.cytarex.xxxplayer.ACTION_PREVIOUS":
                PlaybackManager.getInstance().skip(this, -1);
        }
        sendBroadcast(new Intent(update).setPackage(getPackageName()));
        // The service is not restarted if killed; each command is fully handled within this call.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
