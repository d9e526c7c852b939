/*
 * Base activity for the app's screens. It holds the title and body typefaces that subclasses draw
 * with, shows short toasts, and turns player commands into start requests for MusicService. Every
 * action is a suffix joined to the package name, so MusicService and MusicIntentReceiver see the
 * same full action string. onExit runs from onDestroy only when the activity is really finishing.
 */
package com.drarerel.chant;

import android.content.Intent;
import android.graphics.Typeface;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.drarerel.chant.playerservice.MusicService;

/**
 * The app's base screen: its faces, its messages and the actions it sends to MusicService.
 */
public class DBFragmentActivity extends AppCompatActivity {
    protected Typeface titleTypeface = Typeface.DEFAULT_BOLD;
    protected Typeface textTypeface = Typeface.DEFAULT;

    protected void setHomeEnabled(boolean enabled) {
        getSupportActionBar().setHomeButtonEnabled(enabled);
    }

    /**
     * Called once the screen's views are set up.
     */
    protected void onViewsInitialized() {
    }

    /**
     * Called when the user leaves the app.
     */
    public void onExit() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing is false when the activity is only being recreated, as on rotation, so
        // onExit does not run then.
        if (isFinishing()) {
            onExit();
        }
    }

    public void showMessage(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    public void showMessageRes(int resId) {
        showMessage(getString(resId));
    }

    /**
     * Starts MusicService with the action, e.g. ".action.PLAY" as "<package>.action.PLAY".
     */
    public void sendPlayerAction(String action) {
        startService(new Intent(this, MusicService.class).setAction(getPackageName() + action));
    }

    public void sendPlayerActionWithPosition(String action, int pos) {
        startService(new Intent(this, MusicService.class).setAction(getPackageName() + action).putExtra("pos", pos));
    }
}
