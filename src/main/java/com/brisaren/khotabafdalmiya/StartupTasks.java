/*
 * No-op startup hook; run has an empty body and keeps no state.
 */
package com.brisaren.khotabafdalmiya;

/**
 * Work run once when the app starts; this app has none.
 */
final class StartupTasks {
    private StartupTasks() {
    }

    static void run() {
    }
}
