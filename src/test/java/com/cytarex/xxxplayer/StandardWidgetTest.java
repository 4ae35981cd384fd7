/*
 * Drives the home-screen widget end to end under Robolectric. A shadow AppWidgetManager counts and
 * keeps each pushed layout, an in-memory SQLite provider stands in for the media store, and taps
 * run MusicService by hand. Each step waits for a new push before shown() reads the views back.
 * The test runs on an empty library first, then fills it and checks title order, wraparound, play
 * and pause icons, art, and the art tap's launch.
 */
package com.cytarex.xxxplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.cytarex.xxxplayer.i.AlbumArt;
import com.cytarex.xxxplayer.main.MainActivity;
import com.cytarex.xxxplayer.main.MusicService;
import com.cytarex.xxxplayer.widget.StandardWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandardWidgetTest.WidgetHost.class)
public class StandardWidgetTest {

    /** The launcher's stand-in: Robolectric drops updateAppWidget(ComponentName, …). */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        /**
         * Static count of pushed layouts, which untilPushed compares before and after a step.
         */
        static int pushes;

        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            pushes++;
            // Forwarding to the id-based overload stores the views, so host.getViewFor(1) can
            // rebuild them.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    /** The device's media store; its base fills in what no job calls. */
    public static class MediaLibrary extends SearchRecentSuggestionsProvider {
        final SQLiteDatabase db = SQLiteDatabase.create(null);

        public boolean onCreate() {
            // Untyped columns named like the media store's, so PlaybackManager's projection and
            // IS_MUSIC filter run unchanged.
            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title, artist, album_id, is_music)");
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The URI is ignored, so every query under the media authority reads the one audio
            // table.
            return db.query("audio", projection, selection, args, null, null, sortOrder);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(app));

    private void untilPushed(Runnable step) throws Exception {
        int before = WidgetHost.pushes;
        step.run();
        // Idles the main looper and sleeps 5 ms per round until the push count moves, giving up
        // after 1000 rounds.
        for (int i = 0; i < 1000 && WidgetHost.pushes == before; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    private void tap(int viewId) throws Exception {
        view(viewId).performClick();
        // The click only records the service intent, so the test creates MusicService, delivers
        // the intent itself and waits for the widget push that follows.
        Intent intent = shadowOf(app).getNextStartedService();
        untilPushed(() -> Robolectric.buildService(MusicService.class, intent).create().startCommand(0, 1));
    }

    private View view(int id) {
        return host.getViewFor(1).findViewById(id);
    }

    /** Title, artist, art's width and rough colour (0: none) and icon shown. */
    private String shown() {
        // The 0xf0f0f0 mask drops alpha and each channel's low bits, so small colour drift still
        // matches: width 128 then f00000 reads 128f00000.
        BitmapDrawable art = (BitmapDrawable) ((ImageView) view(R.id.imgArt)).getDrawable();
        int icon = shadowOf(((ImageView) view(R.id.imgPlayPause)).getDrawable()).getCreatedFromResId();
        return ((TextView) view(R.id.textTitle)).getText() + " " + ((TextView) view(R.id.textArtist)).getText()
                + " " + (art == null ? 0 : art.getIntrinsicWidth() + Integer.toHexString(art.getBitmap().getPixel(0, 0) & 0xf0f0f0)) + (icon == R.drawable.ic_pause_black_48dpoo ? " pause" : " play");
    }

    @Test
    public void jobsRunFromSystemUpdateAndTaps() throws Exception {
        // Registers MediaLibrary under the "media" authority, where MediaStore's audio URIs
        // resolve.
        SQLiteDatabase library = Robolectric.setupContentProvider(MediaLibrary.class, "media").db;
        host.bindAppWidgetId(1, new ComponentName(app, StandardWidget.class));
        // as on a device, the system's update goes to a new instance
        Runnable systemUpdate = () -> new StandardWidget().onReceive(app,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{1}));

        untilPushed(systemUpdate);
        tap(R.id.imgNext);
        tap(R.id.imgPlayPause);
        // On an empty library the skip returns early and playPause finds no track, so both texts
        // are empty, there is no art and the play icon stays.
        assertEquals("  0 play", shown());

        // album 10 has large red art, album 20 none
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(AlbumArt.getAlbumArtUri(10L),
                () -> getClass().getResourceAsStream("/art.png"));
        // The is_music 0 row is filtered out, leaving Alpha, Beta and Gamma in title order at
        // indices 0 to 2.
        for (Object[] track : new Object[][]{{"Aaa ring", "Phone", 10, 0}, {"Alpha", "Ann", 10, 1},
                {"Beta", "Bob", 20, 1}, {"Gamma", "Gus", 10, 1}}) {
            library.execSQL("INSERT INTO audio VALUES (null, ?, ?, ?, ?)", track);
        }
        // Gives every data source a 180000 ms duration and no preparation delay, so players can be
        // created for the tracks.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180_000, 0));
        untilPushed(systemUpdate);
        assertEquals("Alpha Ann 128f00000 play", shown());

        // Previous from index 0 wraps to 2, Gamma; nothing was playing, so no player starts.
        tap(R.id.imgPrevious);
        assertEquals("Gamma Gus 128f00000 play", shown());
        // Play starts Gamma; next while playing then releases it and starts Alpha at index 0,
        // hence the pause icon.
        tap(R.id.imgPlayPause);
        tap(R.id.imgNext);
        // as the launcher rebuilds it from the last update
        host.reconstructWidgetViewAsIfPhoneWasRotated(1);
        assertEquals("Alpha Ann 128f00000 pause", shown());
        // Next while playing moves to Beta and plays it, and the following tap pauses it, showing
        // the play icon.
        tap(R.id.imgNext);
        tap(R.id.imgPlayPause);
        assertEquals("Beta Bob 128405060 play", shown());

        view(R.id.imgArt).performClick();
        assertEquals(new ComponentName(app, MainActivity.class), shadowOf(app).getNextStartedActivity().getComponent());
    }
}
