/*
 * Passes straight through to View.generateViewId for a unique view id.
 */
package net.zalsarix.app;

import android.view.View;

public class Utils {

    public static int generateViewId() {
        return View.generateViewId();
    }
}
