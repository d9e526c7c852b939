package com.drarerel.chant;

import unnamed.OnCompleteListener;

/**
 * Final step of the chain: refreshes the playlist tab after the song is added.
 */
class RefreshLibraryCallback implements OnCompleteListener {

    final AddToPlaylistCallback mL;

    RefreshLibraryCallback(AddToPlaylistCallback listener) {
        mL = listener;
    }

    @Override
    public void onComplete() {
        // Refresh the library
        mL.mL.activity.refreshLibraryFragment();
    }

}
