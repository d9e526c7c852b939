/*
 * Turns media button presses into MusicService start actions and passes every other broadcast
 * action on to MusicService unchanged. A button event is reduced to its key-down half, mapped to
 * one of the player's action suffixes and prefixed with the package name. Unknown keys start
 * nothing.
 */
package com.drarerel.chant.playerservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Passes the notification's actions, and media buttons on platforms without media sessions, to
 * MusicService as its start actions.
 */
public class MusicIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Each press sends a down and an up event. Acting only on the down event starts the
            // service once per press, and a missing key event is dropped.
            if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
                return;
            }
            switch (event.getKeyCode()) {
                // The headset hook shares the play/pause toggle.
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    action = ".action.TOGGLE_PLAYBACK";
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    action = ".action.PLAY";
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    action = ".action.PAUSE";
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    action = ".action.NEXT";
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    action = ".action.PREVIOUS";
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    action = ".action.STOP";
                    break;
                default:
                    return;
            }
            action = context.getPackageName() + action;
        }
        // Actions that are not button events already arrive in full, as from the notification, so
        // they pass through as they are.
        context.startService(new Intent(context, MusicService.class).setAction(action));
    }
}
