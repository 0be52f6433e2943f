// Stand-in (stubs/): the ad service, which cannot be had here. It loads no ad.
package com.garravel.btsofflinemusic;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad helper. It loads no ad and keeps no state: an ad layout is hidden, so no
 * empty space is left where an ad would go.
 */
public final class AdHelper {

    private AdHelper() {
    }

    /**
     * Hides layout (GONE). A null layout is ignored.
     */
    public static void loadInto(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    /**
     * Clears the ad state before ads are loaded again.
     */
    public static void reset() {
        // No ad is loaded and no state is kept, so there is nothing to clear.
    }
}
