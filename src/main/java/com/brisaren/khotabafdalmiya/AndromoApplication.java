package com.brisaren.khotabafdalmiya;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.leakcanary.RefWatcher;

/**
 * The main application class manages global state and initializations.
 */
@SuppressWarnings("unused")
public class AndromoApplication extends AirBopApplication {
    private RefWatcher refWatcher;
    private static Resources resources;
        private static Context appContext;

    /**
     * attachBaseContext() runs before onCreate(), so MultiDex is installed before any code in
     * secondary dex files is loaded.
     */
    @Override
    protected void attachBaseContext(final Context base) {
        super.attachBaseContext(base);

        // Install MultiDex support.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        refWatcher = RefWatcher.DISABLED;

        // Kept static for access outside a Context; both stay null until this onCreate() has run.
        resources = getResources();

        appContext = getApplicationContext();

        // Touch the shared singletons so they are created early.
        GlobalState globalState = GlobalState.Holder.INSTANCE;
        // Runs after GlobalState is initialized and before SharedServices.
        StartupTasks.run();
        SharedServices sharedServices = SharedServices.Holder.INSTANCE;
    }
}
