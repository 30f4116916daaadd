/*
 * Gives custom views one place to find the AspectRatioImageView attribute array; it only holds
 * constants and cannot be instantiated.
 */
package com.brisaren.khotabafdalmiya;

/**
 * Attribute sets read by the app's custom views.
 */
final class ViewResources {
    private ViewResources() {
    }

    static final class Styleable {
        /** Read at the R.styleable.AspectRatioImageView_* indices: adjust, parentView, widthRatio, heightRatio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
