package com.brisaren.khotabafdalmiya;

/**
 * Attribute sets read by the app's custom views.
 */
final class ViewResources {
    private ViewResources() {
    }

    static final class Styleable {
        /** Read by index: 0 adjust flags, 1 ancestor id, 2 width ratio, 3 height ratio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
