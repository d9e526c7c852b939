/*
 * Callback passed along with playlist edits; PlaylistFragment implements it to rebuild its rows.
 */
package unnamed;

/**
 * Called when a playlist change has been made.
 */
public interface OnCompleteListener {
    void onComplete();
}
