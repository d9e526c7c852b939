/*
 * A gain passes the raw positive focus code; a loss passes whether ducking is allowed.
 */
package unnamed;

/**
 * Told by AudioFocusHelper when the system gives or takes audio focus.
 */
public interface AudioFocusListener {
    void onFocusGained(int status);

    int onFocusLost(boolean canDuck);
}
