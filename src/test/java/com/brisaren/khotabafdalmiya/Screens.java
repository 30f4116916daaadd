package com.brisaren.khotabafdalmiya;

/** The audio screens the shared screen tests run on: each screen adds its line. */
final class Screens {
    static final Class<?>[] ALL = {
        Audio93493.class,
        Audio93494.class,
        Audio93495.class,
        Audio93500.class,
        Audio93501.class,
        Audio93502.class,
    };

    private Screens() {
    }
}
