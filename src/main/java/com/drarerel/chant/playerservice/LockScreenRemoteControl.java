package com.drarerel.chant.playerservice;

import android.app.PendingIntent;
import android.media.RemoteControlClient;

/**
 * The platform's lock screen controls, for platforms without media sessions.
 */
public class LockScreenRemoteControl extends RemoteControlClient {
    public LockScreenRemoteControl(PendingIntent mediaButtonIntent) {
        super(mediaButtonIntent);
    }
}
