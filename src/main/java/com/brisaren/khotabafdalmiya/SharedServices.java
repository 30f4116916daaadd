/*
 * Lazy singleton: the nested Holder class builds INSTANCE on first access, under the JVM's
 * class-initialisation lock.
 */
package com.brisaren.khotabafdalmiya;

/**
 * Services shared across the app, created once on first use.
 */
final class SharedServices {
    static final class Holder {
        static final SharedServices INSTANCE = new SharedServices();
    }

    private SharedServices() {
    }
}
