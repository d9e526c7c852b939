/*
 * Registers a RemoteControlClient with AudioManager so the lock screen on older platforms can show
 * and drive playback.
 */
package unnamed;

import android.media.AudioManager;
import android.media.RemoteControlClient;

/**
 * Lock screen controls for platforms without media sessions.
 */
public class RemoteControlRegistrar {
    public static void register(AudioManager audioManager, RemoteControlClient client) {
        audioManager.registerRemoteControlClient(client);
    }
}
