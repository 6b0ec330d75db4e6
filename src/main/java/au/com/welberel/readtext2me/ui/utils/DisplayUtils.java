/*
 * Reads the screen's size class from the system resources' configuration by keeping only the size
 * bits of screenLayout.
 */
package au.com.welberel.readtext2me.ui.utils;

import android.content.res.Configuration;
import android.content.res.Resources;

public class DisplayUtils {

    /**
     * The screen's size class, from Configuration.SCREENLAYOUT_SIZE_SMALL (1) to
     * SCREENLAYOUT_SIZE_XLARGE (4).
     */
    public static int getScreenLayoutSize() {
        // System resources are used, so no context is needed.
        return Resources.getSystem().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }
}
