/*
 * Stand-in for the obfuscated leak watcher the app keeps a reference to: a disabled watcher, on
 * which nothing is called.
 */
package com.squareup.a;

public final class a {
    /** The disabled watcher. */
    public static final a a = new a();

    private a() {
    }
}
