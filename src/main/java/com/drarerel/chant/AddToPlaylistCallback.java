/*
 * Runs after the new-playlist dialog has saved. It refreshes the playlist page, then adds the song
 * held by its CreatePlaylistListener to the first playlist the manager holds. When that add
 * finishes, a RefreshLibraryCallback refreshes the page again.
 */
package com.drarerel.chant;

import java.util.ArrayList;

import unnamed.Playlist;
import unnamed.OnCompleteListener;
import unnamed.PlaylistManager;

class AddToPlaylistCallback implements OnCompleteListener {

    final CreatePlaylistListener listener;

    AddToPlaylistCallback(CreatePlaylistListener listener) {
        this.listener = listener;

    }

    @Override
    public void onComplete() {
        listener.activity.refreshPlaylistFragment();

        final ArrayList<Playlist> playlists = PlaylistManager
                .getInstance().getPlaylists();
        // add track to the first playlist
        PlaylistManager.getInstance().addTrackToPlaylist(listener.activity,
                listener.song, playlists.get(0), true, new RefreshLibraryCallback(this));
    }

}
