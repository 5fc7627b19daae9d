/*
 * Forwards verbose and info messages to android.util.Log under the given tag.
 */
package net.zalsarix.app.util;

public class Log {

    public static void v(String tag, String message) {
        android.util.Log.v(tag, message);
    }

    public static void i(String tag, String message) {
        android.util.Log.i(tag, message);
    }
}
