// Stand-in for the ad service (not rebuilt): its calls do nothing, so the screens run without ads.
package com.brisaren.khotabafdalmiya;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdManager {
    /** Would fill the banner layout with an ad. */
    static void loadAd(Activity activity, LinearLayout layout) {
    }

    /** Would refresh the ads. */
    static void resume() {
    }
}
