/*
 * Helpers shared by the screen tests: the list of audio screens, parameter rows for parameterized
 * runners, a bound AudioService, and screen launching. launch starts the activity, drains the main
 * looper so its startService calls are queued, then runManagers handles each queued
 * playlist-manager request synchronously. rows and choose find a track row and pick an entry of
 * its context menu. servePlaylist serves a screen's M3U track from LocalServer before launch, so
 * expansion can fetch it.
 */
package com.brisaren.khotabafdalmiya;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.ViewGroup;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** The audio screens the shared screen tests run on. */
final class Screens {
    /**
     * The order of this array is the order of the parameterized runs and of the loop in
     * PlaylistManagerTest.
     */
    static final Class<?>[] ALL = {
        Audio93493.class,
        Audio93494.class,
        Audio93495.class,
        Audio93496.class,
        Audio93497.class,
        Audio93498.class,
        Audio93499.class,
        Audio93500.class,
        Audio93501.class,
        Audio93502.class,
    };

    private Screens() {
    }

    /** The parameters of a test run on every screen: its name (for the report) and its class. */
    static List<Object[]> parameters() {
        List<Object[]> screens = new ArrayList<>();
        for (Class<?> screen : ALL) {
            // The name comes first, so a runner's "{0}" shows it in the report.
            screens.add(new Object[] {screen.getSimpleName(), screen});
        }
        return screens;
    }

    /**
     * A new AudioService, whose binder the screens get when they bind it, as Android would hand it. The caller
     * keeps the service: its binder holds it only weakly.
     */
    static AudioService bindService() {
        Application app = RuntimeEnvironment.getApplication();
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // Robolectric returns this binder for any bindService to the AudioService component.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(new Intent()));
        return service;
    }

    /** Starts the screen (with that intent, or none) and runs the playlist-manager requests it makes. */
    static <T extends Activity> ActivityController<T> launch(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        runManagers();
        return controller;
    }

    /** The rows the screen's track list shows. */
    static ViewGroup rows(Activity screen) {
        // Row views are the children of the recycler's first child, so row indices count in that
        // view.
        return (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
    }

    /** Chooses the entry with that text in the context menu of the screen's row. */
    static void choose(Activity screen, int row, int entry) {
        // The menu is filled by the row's own createContextMenu; the first entry whose title
        // equals the string is selected, otherwise the test fails.
        ContextMenu menu = new ContextMenuBuilder(screen);
        rows(screen).getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (screen.getString(entry).equals(menu.getItem(i).getTitle().toString())) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        fail("no entry " + screen.getString(entry));
    }

    /**
     * Serves the screen's playlist-type track (an expandable M3U) as a one-line M3U, whose one track (its URL
     * plus ".wav") keeps that track's title; returns the track's index, or -1 if the screen has none.
     */
    static int servePlaylist(LocalServer server, Class<?> screen) throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        String name = screen.getSimpleName();
        // Array names are the screen's simple name plus a suffix, e.g. "Audio93494_track_files".
        String[] files = res.getStringArray(res.getIdentifier(name + "_track_files", "array", "com.brisaren.khotabafdalmiya"));
        String[] types = res.getStringArray(res.getIdentifier(name + "_track_types", "array", "com.brisaren.khotabafdalmiya"));
        for (int i = 0; i < files.length; i++) {
            if ("playlist".equals(types[i])) {
                server.put(new URL(files[i]).getPath(), "audio/x-mpegurl", files[i] + ".wav\n");
                return i;
            }
        }
        return -1;
    }

    /** Runs the playlist-manager requests the screens started, in turn (no other request is pending then); returns their actions. */
    static List<String> runManagers() {
        Application app = RuntimeEnvironment.getApplication();
        List<String> actions = new ArrayList<>();
        // getNextStartedService removes each intent from the queue, and the looper is drained
        // after each one. Services started while a request is handled are picked up too, while
        // non-manager intents are consumed and dropped.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            String name = intent.getComponent().getClassName();
            if (name.endsWith("_PlaylistManager")) {
                // The last dot-separated segment of the action, e.g. "LOAD".
                actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
                try {
                    Robolectric.buildIntentService(Class.forName(name).asSubclass(IntentService.class), intent).create()
                            .handleIntent();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return actions;
    }
}
