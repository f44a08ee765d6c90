package com.mivorio.dev657132.app931897;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service's SDK, which can't be had here: it shows no ad and leaves the
 * screen's ad container empty.
 */
final class AdLoader {

    /** Would load a banner into container (R.id.contentAdLayout, may be null). */
    static void loadAd(Activity activity, LinearLayout container) {
    }

    /** Would refresh the loaded ads. */
    static void refresh() {
    }
}
