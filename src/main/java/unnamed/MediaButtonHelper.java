/*
 * Registers the given component with AudioManager as the target of hardware media button
 * broadcasts.
 */
package unnamed;

import android.content.ComponentName;
import android.media.AudioManager;

/**
 * Media button routing for platforms without media sessions.
 */
public class MediaButtonHelper {
    public static void registerReceiver(AudioManager audioManager, ComponentName receiver) {
        audioManager.registerMediaButtonEventReceiver(receiver);
    }
}
