/*
 * Process-wide holder of the playback session that MusicService and the screens share through
 * getInstance. It keeps the queue, the current song, the MediaPlayer and the three audio effects
 * on its session. Song choice goes through selectSong, nextSong and previousSong, which read
 * shuffle and repeat from PlaybackPrefs. release frees the effects and drops the singleton.
 */
package unnamed;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;

import java.util.ArrayList;
import java.util.Random;

/**
 * The playing session: the queue, the current song, the player MusicService shares and its audio
 * effects.
 */
public class PlayerManager {
    /**
     * release clears this, so the next getInstance builds a fresh session with no queue and no
     * player.
     */
    private static PlayerManager instance;

    private final Random random = new Random();
    private ArrayList<Song> playlist;
    private Song currentSong;
    private boolean active;
    private boolean loading;
    private MediaPlayer mediaPlayer;
    private Equalizer equalizer;
    private BassBoost bassBoost;
    private Virtualizer virtualizer;

    public static PlayerManager getInstance() {
        if (instance == null) {
            instance = new PlayerManager();
        }
        return instance;
    }

    public ArrayList<Song> getPlaylist() {
        return playlist;
    }

    public void setPlaylist(ArrayList<Song> playlist) {
        this.playlist = playlist;
    }

    public Song getCurrentSong() {
        return currentSong;
    }

    /**
     * Makes the song current when the queue holds it.
     *
     * @return whether the song is in the queue
     */
    public boolean selectSong(Song song) {
        if (playlist == null || song == null || !playlist.contains(song)) {
            return false;
        }
        // This takes the queue's own element equal to the song, that is the one with the same id,
        // rather than the instance passed in.
        currentSong = playlist.get(playlist.indexOf(song));
        active = true;
        return true;
    }

    public boolean isActive() {
        return active;
    }

    public void onServiceStopped() {
        active = false;
    }

    public boolean isPlaying() {
        try {
            // MediaPlayer.isPlaying throws IllegalStateException in some states, such as after
            // release, and that reads here as not playing.
            return mediaPlayer != null && mediaPlayer.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public void setMediaPlayer(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setEqualizer(Equalizer equalizer) {
        this.equalizer = equalizer;
    }

    public void setBassBoost(BassBoost bassBoost) {
        this.bassBoost = bassBoost;
    }

    public void setVirtualizer(Virtualizer virtualizer) {
        this.virtualizer = virtualizer;
    }

    /**
     * The effects belong to the released player's audio session, so they go with it.
     */
    public void onPlayerReleased() {
        // Each effect is released once, and nulling the fields afterwards keeps a second call from
        // releasing them again.
        for (AudioEffect effect : new AudioEffect[]{equalizer, bassBoost, virtualizer}) {
            if (effect != null) {
                effect.release();
            }
        }
        equalizer = null;
        bassBoost = null;
        virtualizer = null;
    }

    /**
     * With repeat on and the song completed, the same song; with shuffle on, a random song of the
     * queue; else the following one. After the last: null when the song completed, the first when
     * Next was pressed.
     */
    public Song nextSong(Context context, boolean fromCompletion) {
        if (playlist == null || playlist.isEmpty()) {
            return null;
        }
        // indexOf gives -1 when there is no current song or it has left the queue, so the plain
        // step below starts at index 0.
        int index = playlist.indexOf(currentSong);
        // Repeat applies only on completion; a Next press with repeat on still moves on.
        if (fromCompletion && PlaybackPrefs.isRepeat(context)) {
            return currentSong;
        } else if (PlaybackPrefs.isShuffle(context)) {
            // Shuffle draws from the whole queue and may return the current song again.
            index = random.nextInt(playlist.size());
        } else if (index + 1 < playlist.size()) {
            index++;
        } else if (fromCompletion) {
            return null;
        } else {
            index = 0;
        }
        currentSong = playlist.get(index);
        return currentSong;
    }

    /**
     * The one before the current song; from the first, the last.
     */
    public Song previousSong(Context context) {
        if (playlist == null || playlist.isEmpty()) {
            return null;
        }
        // At index 0 this is -1, which wraps to the last song. With no current song in the queue
        // it is -2, which also picks the last song.
        int index = playlist.indexOf(currentSong) - 1;
        currentSong = playlist.get(index < 0 ? playlist.size() - 1 : index);
        return currentSong;
    }

    /**
     * Ends the session: the next getInstance starts a new one.
     */
    public void release() {
        onPlayerReleased();
        instance = null;
    }
}
