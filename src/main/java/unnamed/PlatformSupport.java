/*
 * Version check at API level 21 that separates media session code from the older AudioManager
 * remote control path.
 */
package unnamed;

import android.os.Build;

public class PlatformSupport {
    /**
     * Media sessions came with Lollipop; older platforms use the lock screen remote control.
     */
    public static boolean supportsMediaSession() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
