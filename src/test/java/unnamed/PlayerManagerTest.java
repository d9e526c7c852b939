/*
 * Checks PlayerManager's queue navigation on a three-chant queue taken from the built-in list.
 * selectSong accepts only songs in the queue, and nextSong's flag separates a completed song from
 * a user's press. The repeat and shuffle preferences change the choice, and release resets the
 * singleton after every test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final PlayerManager player = PlayerManager.getInstance();
    private final ArrayList<Song> queue = new ArrayList<>();

    @Before
    public void setUp() {
        List<Song> songs = PlaylistManager.getInstance().getBuiltInTracks();
        queue.addAll(songs.subList(0, 3));
        player.setPlaylist(queue);
    }

    @After
    public void tearDown() {
        player.release();
    }

    @Test
    public void selectSongNeedsTheSongInTheQueue() {
        assertFalse(player.selectSong(PlaylistManager.getInstance().getBuiltInTracks().get(5)));
        assertFalse(player.isActive());
        // A clone is accepted and the queue's own instance becomes current, so songs are matched
        // by equality, not by identity.
        assertTrue(player.selectSong(queue.get(1).clone()));
        assertSame(queue.get(1), player.getCurrentSong());
        assertTrue(player.isActive());
    }

    @Test
    public void nextFollowsTheQueueAndWrapsOnlyWhenPressed() {
        player.selectSong(queue.get(1));
        // A press (false) wraps from the last chant to the first; a completion (true) at the end
        // returns null.
        assertEquals(queue.get(2), player.nextSong(context, false));
        assertEquals(queue.get(0), player.nextSong(context, false));
        player.selectSong(queue.get(2));
        assertNull(player.nextSong(context, true));
    }

    @Test
    public void repeatReplaysOnlyACompletedSong() {
        PlaybackPrefs.setRepeat(context, true);
        player.selectSong(queue.get(1));
        // With repeat on, only a completion replays chant 1; a press still moves on to chant 2.
        assertEquals(queue.get(1), player.nextSong(context, true));
        assertEquals(queue.get(2), player.nextSong(context, false));
    }

    @Test
    public void shuffleStaysInTheQueue() {
        PlaybackPrefs.setShuffle(context, true);
        player.selectSong(queue.get(2));
        // Twenty draws give repeated chances to pick a song outside the queue, and each pick must
        // also become the current song.
        for (int i = 0; i < 20; i++) {
            Song next = player.nextSong(context, true);
            assertTrue(queue.contains(next));
            assertSame(next, player.getCurrentSong());
        }
    }

    @Test
    public void previousGoesBackAndFromTheFirstToTheLast() {
        player.selectSong(queue.get(1));
        // Previous from the first chant wraps to the last, the mirror of next.
        assertEquals(queue.get(0), player.previousSong(context));
        assertEquals(queue.get(2), player.previousSong(context));
    }
}
