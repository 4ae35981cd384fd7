/*
 * Drives a home-screen widget that shows the current track's title, artist and artwork, a
 * play/pause icon, and buttons that send commands to the music service. onReceive turns two custom
 * broadcast actions into an update mode, then calls onUpdate for every instance of this provider.
 * onUpdate builds fresh views, binds the click intents and sets the icon from the playback
 * manager's state. It then either pushes the views at once (state mode) or fills in the metadata
 * and loads artwork through Glide, whose ArtTarget callback pushes the views later. The updateMode
 * field is shared state: onReceive must set it before onUpdate reads it.
 */
package com.cytarex.xxxplayer.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.session.PlaybackState;
import android.util.Log;
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.cytarex.xxxplayer.R;
import com.cytarex.xxxplayer.d.TrackInfo;
import com.cytarex.xxxplayer.f.PlaybackManager;
import com.cytarex.xxxplayer.i.AlbumArt;
import com.cytarex.xxxplayer.main.MainActivity;
import com.cytarex.xxxplayer.main.MusicService;

public class StandardWidget extends AppWidgetProvider {


    /**
     * 1 means a metadata refresh and 2 a state-only refresh. It stays at its default 0 when
     * onUpdate is reached without one of the custom actions.
     */
    private int updateMode;
    private String logTag = "StandardWidget";



    /**
     * set widget icon states
     */
    private void updatePlayPauseIcon(Context context, RemoteViews views){
        Log.d(logTag, "update widget state");
        // Only STATE_PLAYING shows the pause icon; paused, stopped or any other state shows the
        // play icon.
        int state = PlaybackManager.getInstance().getPlaybackState(context);

        // 3 = playing
        if(state == PlaybackState.STATE_PLAYING) {
            views.setImageViewResource(R.id.imgPlayPause, R.drawable.ic_pause_black_48dpoo);
        } else {
            views.setImageViewResource(R.id.imgPlayPause, R.drawable.ic_play_arrow_black_48dpoo);
        }


    }


    /**
     * updateMetadata artwork, title, etc
     */
    private void updateMetadata(Context context, RemoteViews views, AppWidgetManager manager, ComponentName component) {

        Log.d(logTag, "update widget metadata");

        TrackInfo trackInfo = PlaybackManager.getInstance().getCurrentTrack(context);
        // With no current track, the views go out with only the icon and click intents set, so the
        // text and art keep the layout's defaults.
        if(trackInfo == null){
            manager.updateAppWidget(component, views);
        } else {
            views.setTextViewText(R.id.textTitle, trackInfo.getTitle());
            views.setTextViewText(R.id.textArtist, trackInfo.getArtist());

            // The views are not pushed here. ArtTarget pushes them once the bitmap is ready, so
            // the title, artist and icon appear together with the artwork. The 128×128 center-crop
            // keeps the bitmap carried by the views small.
            Glide.with(context)
                    .load(AlbumArt.getAlbumArtUri(trackInfo.getAlbumId()))
                    .asBitmap()
                    .override(128, 128)
                    .centerCrop()
                    .into(new ArtTarget(views, manager, component, context));

        }
    }



    /**
     * onUpdate passes the service's component, and each intent's setComponent sets that same
     * service as the target. The three intents differ by action and request code.
     */
    private void bindControlIntents(Context context, RemoteViews views, ComponentName component){

        //bind previous button
        views.setOnClickPendingIntent(R.id.imgPrevious, PendingIntent.getService(context, 12,
                new Intent(context, MusicService.class)
                        .setAction("com.cytarex.xxxplayer.ACTION_PREVIOUS")
                        .setComponent(component), 0));

        //bind play/pause button
        views.setOnClickPendingIntent(R.id.imgPlayPause, PendingIntent.getService(context, 13,
                new Intent(context, MusicService.class)
                        .setAction("com.cytarex.xxxplayer.ACTION_PLAY_PAUSE")
                        .setComponent(component), 0));

        //bind next button
        views.setOnClickPendingIntent(R.id.imgNext, PendingIntent.getService(context, 11,
                new Intent(context, MusicService.class)
                        .setAction("com.cytarex.xxxplayer.ACTION_NEXT")
                        .setComponent(component), 0));

        // Tapping the artwork opens MainActivity instead of sending a service command.
        views.setOnClickPendingIntent(R.id.imgArt, PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class), 0));
    }

    /**********************************************
     *  Overrides
     **********************************************/

    @Override
    public void onReceive(Context context, Intent intent) {

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        String action = intent.getAction();
        if (action != null) {

            // Collects the IDs of every placed instance of this provider. onUpdate receives them
            // but updates through the component name, which covers all instances at once.
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(), this.getClass().getName()));

            // Actions are matched case-insensitively. Any other action skips the custom refresh
            // and is left to super.onReceive.
            if (action.equalsIgnoreCase("com.cytarex.xxxplayer.update.metadata")) {
                updateMode = 1;
                onUpdate(context, appWidgetManager, appWidgetIds);

            } else if (action.equalsIgnoreCase("com.cytarex.xxxplayer.update.state")) {
                updateMode = 2;
                onUpdate(context, appWidgetManager, appWidgetIds);
            }
        } else
            Log.d(logTag,"onReceive: no action");

        // The base class still runs for every broadcast, so standard widget broadcasts reach the
        // framework's own handling.
        super.onReceive(context, intent);
        Log.d(logTag,"onReceive");
    }



    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        Log.d(logTag,"onUpdate");
        ComponentName component = new ComponentName(context, StandardWidget.class);
        ComponentName serviceComponent = new ComponentName(context, MusicService.class);

        AppWidgetManager manager = AppWidgetManager.getInstance(context);

        // A new set of views is built on every call, so each push replaces the whole widget state.
        // This is why the intents and icon are rebound on every path.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_standard007);


        //bind intent callbacks to views
        bindControlIntents(context, views, serviceComponent);


        // Mode 1 and any unknown mode, including the default 0, take the full refresh path. Mode 2
        // pushes only the icon and the intents.
        if (updateMode == 1) {
            updatePlayPauseIcon(context, views);
            updateMetadata(context, views, manager, component);
        } else if (updateMode == 2) {
            updatePlayPauseIcon(context, views);
            manager.updateAppWidget(component, views);
        } else {
            updatePlayPauseIcon(context, views);
            updateMetadata(context, views, manager, component);
        }

    }

    /**
     * Holds the views, manager and component name so the push can happen when Glide delivers the
     * bitmap asynchronously.
     */
    class ArtTarget extends SimpleTarget<Bitmap> {
        final RemoteViews views;
        final AppWidgetManager manager;
        final ComponentName componentName;
        final Context context;


        ArtTarget(RemoteViews views, AppWidgetManager manager, ComponentName componentName, Context context) {
            this.views = views;
            this.manager = manager;
            this.componentName = componentName;
            this.context = context;
        }

        @Override
        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
            views.setImageViewBitmap(R.id.imgArt, resource);
            manager.updateAppWidget(componentName, views);
        }

        @Override
        public void onLoadFailed(Exception e, Drawable errorDrawable) {
            // On failure it loads the bundled default artwork with the same size and crop, then
            // pushes the views from that second callback.
            super.onLoadFailed(e, errorDrawable);

            // fall back to the default artwork
            Glide.with(context)
                    .load(R.drawable.default_artoo)
                    .asBitmap()
                    .override(128, 128)
                    .centerCrop()
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            views.setImageViewBitmap(R.id.imgArt, resource);
                            manager.updateAppWidget(componentName, views);
                        }
                    });
        }

    }

}
