/*
 * Runs as a single test that shows one screen: the class named by the "screen" system property, or
 * Dashboard, in this package. The screen binds an AudioService and is launched with a LocalServer
 * up, serving the M3U for Audio screens. The server closes right after launch, because the
 * playlist managers have already run inside it. The decor view is then measured and laid out at
 * 480×800, its visible texts are printed depth-first, and it is drawn into a bitmap of the same
 * size and written as PNG, using native graphics.
 */
package com.brisaren.khotabafdalmiya;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way the launcher does (or the screen named by -Dscreen=ClassName), prints the
 * texts shown and writes a PNG of the screen to target/screen.png. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowScreen {
    /** The bound service; its binder holds it only weakly. */
    private AudioService service;

    @Test
    public void show() throws Exception {
        String name = System.getProperty("screen", "Dashboard");
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(getClass().getPackage().getName() + "." + name);
        // the audio screens bind AudioService, as Android would hand them its binder
        service = Screens.bindService();
        // an expandable screen's playlist managers run, and its M3U is served, as in the screen tests
        Activity activity;
        // The managers that fetch the M3U run inside launch, so the server only needs to live that
        // long.
        try (LocalServer server = new LocalServer()) {
            if (name.startsWith("Audio")) {
                Screens.servePlaylist(server, screen);
            }
            activity = Screens.launch(screen, null).get();
        }
        View root = activity.getWindow().getDecorView();
        // Without an exact measure and layout the view has no size to draw; the bitmap uses the
        // same 480×800.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        System.out.println("Screen " + name + ": " + activity.getTitle());
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream fails if the target
        // directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/screen.png");
    }

    /**
     * A hidden view's whole subtree is skipped; each non-empty TextView is printed with a
     * two-space indent, in child order.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
