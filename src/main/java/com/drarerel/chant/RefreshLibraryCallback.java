/*
 * This is the last step after a song is added to a new playlist. It reaches the activity through
 * the AddToPlaylistCallback it wraps and refreshes the playlist page.
 */
package com.drarerel.chant;

import unnamed.OnCompleteListener;

class RefreshLibraryCallback implements OnCompleteListener {

    final AddToPlaylistCallback listener;

    RefreshLibraryCallback(AddToPlaylistCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onComplete() {
        // Refresh the library
        listener.listener.activity.refreshPlaylistFragment();
    }

}
