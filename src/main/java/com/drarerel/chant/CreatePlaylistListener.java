/*
 * Handles a pick in the add-to-playlist dialog that is shown when no playlists exist. Whichever
 * item is picked, it opens the new-playlist name dialog and passes its song and activity on
 * through an AddToPlaylistCallback.
 */
package com.drarerel.chant;

import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

import unnamed.Song;

class CreatePlaylistListener implements MaterialDialog.ListCallback {

    final Song song;
    final MainActivity activity;

    CreatePlaylistListener(MainActivity activity, final Song song) {

        this.activity = activity;
        this.song = song;
    }

    @Override
    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
        // Make sure to reset the names
        // create new playlist
        activity.showPlaylistDialog(false, null, new AddToPlaylistCallback(
                this));
        // The names are cleared as soon as the name dialog is shown, because showPlaylistDialog
        // returns right after show() and does not wait for the user to save.
        activity.playlistNames = null;
    }

}
