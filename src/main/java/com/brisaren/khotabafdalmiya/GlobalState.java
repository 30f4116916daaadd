/*
 * Holder's class initialisation creates the single instance lazily and thread-safely; the private
 * constructor allows no other instance.
 */
package com.brisaren.khotabafdalmiya;

/**
 * App-wide state, created once on first use.
 */
final class GlobalState {
    static final class Holder {
        static final GlobalState INSTANCE = new GlobalState();
    }

    private GlobalState() {
    }
}
