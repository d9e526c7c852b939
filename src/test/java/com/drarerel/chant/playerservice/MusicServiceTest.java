/*
 * Runs MusicService under Robolectric and checks how start actions drive the shared PlayerManager:
 * playing, pausing, moving through the queue, shuffle, seek, stop, notification buttons, media
 * buttons, audio focus and saved effects. Each action is a start-command intent named by the
 * package name plus a suffix. settle() then drains the background executor and the main looper, so
 * asynchronous preparation and broadcasts have finished before anything is asserted. Results come
 * from the PlayerManager singleton, the foreground notification and the app's sent broadcasts,
 * whose action extras are compared with the package prefix removed. The service, player and
 * playlist manager are released after every test.
 */
package com.drarerel.chant.playerservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;

import com.drarerel.chant.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import unnamed.PlaybackPrefs;
import unnamed.PlayerManager;
import unnamed.PlaylistManager;
import unnamed.Song;
import unnamed.TaskExecutor;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final String pkg = app.getPackageName();
    private final PlayerManager player = PlayerManager.getInstance();
    private ArrayList<Song> songs;
    private ServiceController<MusicService> service;

    @Before
    public void setUp() {
        // Robolectric stands for the decoder: each chant played here is described by its raw id
        for (int resId : new int[]{R.raw.namo_guan_shi_yin_pusa, R.raw.hundred_people_great_compassion,
                R.raw.avalokiteshvara_vikurvana_dharani}) {
            // Gives each raw resource URI a duration of 60000 ms and no preparation delay, so
            // ShadowMediaPlayer can prepare it; the later seek to 30000 falls inside this length.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://" + pkg + "/" + resId)),
                    new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        songs = PlaylistManager.getInstance().getBuiltInTracks();
        // Only create() runs here; every test delivers its own start commands through send.
        service = Robolectric.buildService(MusicService.class).create();
    }

    @After
    public void tearDown() {
        service.destroy();
        player.release();
        PlaylistManager.getInstance().release();
    }

    static void settle() throws Exception {
        // Order matters: background work may post to the main looper, so the executor is drained
        // first and the looper is idled afterwards.
        TaskExecutor.getInstance().getBackgroundExecutor().submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(Intent intent) throws Exception {
        // Each command is delivered with flags 0 and start id 1, then allowed to finish before the
        // caller asserts.
        service.withIntent(intent).startCommand(0, 1);
        settle();
    }

    private void send(String action) throws Exception {
        send(new Intent(pkg + action));
    }

    private void play(int index) throws Exception {
        // Queues all 19 built-in chants, so the index picks the starting chant and next or
        // previous move through the whole list.
        player.setPlaylist(songs);
        player.selectSong(songs.get(index));
        send(".action.PLAY");
    }

    private List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Each broadcast carries its action in an extra named action, prefixed with the
            // package name; stripping the prefix leaves suffixes such as .action.PLAY.
            actions.add(intent.getStringExtra("action").substring(pkg.length()));
        }
        return actions;
    }

    private String lastBroadcast() {
        List<String> actions = broadcasts();
        return actions.get(actions.size() - 1);
    }

    @Test
    public void playPreparesTheChantAndPostsItsNotification() throws Exception {
        play(0);
        assertTrue(player.isPlaying());
        // One play sends four broadcasts in this exact order, so the test fails if any is added,
        // dropped or reordered.
        assertEquals(List.of(".action.LOADING", ".action.NEXT", ".action.DIMISS_LOADING", ".action.PLAY"), broadcasts());
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(songs.get(0).getTitle(), notification.extras.getString(Notification.EXTRA_TITLE));
        // Three notification actions; notificationNextReachesTheServiceThroughTheReceiver uses the
        // one at index 1 as next.
        assertEquals(3, notification.actions.length);
    }

    @Test
    public void toggleAndPausePauseAndResume() throws Exception {
        play(0);
        send(".action.TOGGLE_PLAYBACK");
        assertFalse(player.isPlaying());
        assertEquals(".action.PAUSE", lastBroadcast());
        send(".action.TOGGLE_PLAYBACK");
        assertTrue(player.isPlaying());
        send(".action.PAUSE");
        assertFalse(player.isPlaying());
    }

    @Test
    public void nextPreviousAndCompletionMoveThroughTheQueue() throws Exception {
        play(0);
        send(".action.NEXT");
        assertEquals(songs.get(1), player.getCurrentSong());
        assertTrue(player.isPlaying());
        send(".action.PREVIOUS");
        send(".action.PREVIOUS");
        // From chant 0, next gives 1; two previous steps give 0 and then wrap to 18, the last of
        // the 19.
        assertEquals(songs.get(18), player.getCurrentSong());
        // the last chant completes: the queue ends and the service stops
        shadowOf(player.getMediaPlayer()).invokeCompletionListener();
        settle();
        assertFalse(player.isActive());
        // STOP is second to last because one more broadcast follows it.
        assertEquals(".action.STOP", broadcasts().get(broadcasts().size() - 2));
    }

    @Test
    public void shuffleActionIsSaved() throws Exception {
        send(new Intent(pkg + ".action.SHUFFLE").putExtra("value", true));
        assertTrue(PlaybackPrefs.isShuffle(app));
        assertEquals(".action.UPDATE_STATUS", lastBroadcast());
    }

    @Test
    public void seekMovesThePlayerAndPositionIsBroadcast() throws Exception {
        play(0);
        send(new Intent(pkg + ".action.ACTION_SEEK").putExtra("pos", 30000));
        // Advancing the looper clock by a second lets the posted position update run; the reported
        // position is at least the seek target because time moved forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The count of broadcasts() equals the number of broadcast intents, so this picks the
        // latest one.
        Intent update = shadowOf(app).getBroadcastIntents().get(broadcasts().size() - 1);
        assertEquals(pkg + ".action.UPDATE_POS", update.getStringExtra("action"));
        assertTrue(update.getIntExtra("pos", 0) >= 30000);
    }

    @Test
    public void stopReleasesThePlayer() throws Exception {
        play(0);
        send(".action.STOP");
        assertNull(player.getMediaPlayer());
        assertFalse(player.isActive());
        assertEquals(".action.STOP", lastBroadcast());
    }

    @Test
    public void notificationNextReachesTheServiceThroughTheReceiver() throws Exception {
        play(0);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // Fires the next button's PendingIntent; the receiver turns it into a service start, which
        // the test must deliver by hand with send.
        notification.actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(pkg + ".action.NEXT", started.getAction());
        send(started);
        assertEquals(songs.get(1), player.getCurrentSong());
    }

    @Test
    public void mediaButtonPressesBecomeStartActions() {
        MusicIntentReceiver receiver = new MusicIntentReceiver();
        for (int action : new int[]{KeyEvent.ACTION_UP, KeyEvent.ACTION_DOWN}) {
            // Both an up and a down event of the headset hook are sent, yet exactly one
            // TOGGLE_PLAYBACK start is expected, so one of the two events produces nothing.
            receiver.onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_HEADSETHOOK)));
        }
        assertEquals(pkg + ".action.TOGGLE_PLAYBACK", shadowOf(app).getNextStartedService().getAction());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void losingFocusPausesOrDucksAndTransientGainResumes() throws Exception {
        play(0);
        ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(AudioManager.class));
        AudioManager.OnAudioFocusChangeListener focus = audio.getLastAudioFocusRequest().listener;
        MediaPlayer mediaPlayer = player.getMediaPlayer();
        // Ducking keeps playback going at volume 0.1; a transient loss pauses; a transient gain
        // resumes at full volume 1.0.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(mediaPlayer.isPlaying());
        assertEquals(0.1f, shadowOf(mediaPlayer).getLeftVolume(), 0.001f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(mediaPlayer.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        assertTrue(mediaPlayer.isPlaying());
        assertEquals(1.0f, shadowOf(mediaPlayer).getLeftVolume(), 0.001f);
    }

    // The player's effects, as PlayerManager keeps them
    private Object effect(String name) throws Exception {
        // Reads PlayerManager's fields by their exact names through reflection, so renaming those
        // fields breaks this test.
        Field field = PlayerManager.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(player);
    }

    /**
     * The device's bass boost and virtualizer, which support strength (parameter 0 of both).
     */
    @Implements(BassBoost.class)
    public static class ShadowStrengthBassBoost extends ShadowAudioEffect {
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
            // The default value of parameter 0 is a 4-byte int 1 in native order, which the effect
            // reads as strength support.
            return Optional.of(ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(0, 1));
        }
    }

    @Implements(Virtualizer.class)
    public static class ShadowStrengthVirtualizer extends ShadowStrengthBassBoost {
    }

    @Test
    @Config(shadows = {ShadowStrengthBassBoost.class, ShadowStrengthVirtualizer.class})
    public void savedEffectsAreAppliedToANewPlayer() throws Exception {
        // Band levels are stored in band order as 300 and -200; the saved bass 50 and virtualizer
        // 20 come back as strengths 500 and 200, ten times the stored values.
        app.getSharedPreferences(PlaybackPrefs.NAME, 0).edit().putBoolean(PlaybackPrefs.KEY_EQUALIZER, true)
                .putString(PlaybackPrefs.KEY_BANDS, "300:-200").putInt(PlaybackPrefs.KEY_BASS, 50)
                .putInt(PlaybackPrefs.KEY_VIRTUALIZER, 20).commit();
        play(0);
        Equalizer equalizer = (Equalizer) effect("equalizer");
        BassBoost bass = (BassBoost) effect("bassBoost");
        Virtualizer virtualizer = (Virtualizer) effect("virtualizer");
        assertTrue(equalizer.getEnabled());
        assertEquals(300, equalizer.getBandLevel((short) 0));
        assertEquals(-200, equalizer.getBandLevel((short) 1));
        assertEquals(500, bass.getRoundedStrength());
        assertEquals(200, virtualizer.getRoundedStrength());
    }

    @Test
    public void startWithoutQueueOrSongStops() throws Exception {
        // With no queue and no song, PLAY ends in STOP.
        send(".action.PLAY");
        assertEquals(".action.STOP", lastBroadcast());
        // Now a queue exists but no song is selected, and TOGGLE_PLAYBACK must stop as well.
        player.setPlaylist(songs);
        // Cleared so that the earlier STOP cannot satisfy the next assertion.
        shadowOf(app).clearBroadcastIntents();
        send(".action.TOGGLE_PLAYBACK");
        assertEquals(".action.STOP", lastBroadcast());
    }
}
