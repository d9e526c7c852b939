/*
 * Drives the main activity under Robolectric to check how playlists are created, filled, played,
 * renamed, trimmed, deleted and persisted, and that playlists and tracks survive a JSON round
 * trip. Each test launches the activity through helpers shared with MainActivityTest. It then acts
 * either through the UI (the name dialog, playlist tab rows and long-press menus) or directly on
 * the PlaylistManager singleton. Assertions read that singleton's state, the latest toast and the
 * playlist tab's rows. The state lives in singletons that outlast a test, so every test ends with
 * MainActivityTest's tearDown.
 */
package com.drarerel.chant;

import static com.drarerel.chant.MainActivityTest.app;
import static com.drarerel.chant.MainActivityTest.choose;
import static com.drarerel.chant.MainActivityTest.click;
import static com.drarerel.chant.MainActivityTest.dialog;
import static com.drarerel.chant.MainActivityTest.launch;
import static com.drarerel.chant.MainActivityTest.sentAction;
import static com.drarerel.chant.MainActivityTest.tab;
import static com.drarerel.chant.MainActivityTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import unnamed.JsonParser;
import unnamed.LibraryFragment;
import unnamed.PlayerManager;
import unnamed.Playlist;
import unnamed.PlaylistFragment;
import unnamed.PlaylistManager;
import unnamed.Song;
import unnamed.TaskExecutor;

@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {

    @After
    public void tearDown() throws Exception {
        // The next test expects no playlists left over, as the isEmpty assertion right after
        // launch in nameDialogCreatesAPlaylistButNotWithAnEmptyName shows.
        new MainActivityTest().tearDown();
    }

    private static ArrayList<Playlist> playlists() {
        return PlaylistManager.getInstance().getPlaylists();
    }

    private static Song chant(int id) {
        // Built-in tracks sit at the position equal to their id, as
        // builtInListHoldsTheNineteenChantsInIdOrder checks, so chant(4) is the chant whose id is
        // 4.
        return PlaylistManager.getInstance().getBuiltInTracks().get(id);
    }

    /**
     * Fills the open dialog's EditText and presses its positive button, the same path a user
     * takes; both steps act on whichever dialog is showing at that moment.
     */
    private static void nameDialog(String name) {
        ((EditText) dialog().getCustomView()).setText(name);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
    }

    /**
     * Relies on a new playlist being appended, so the last element is the one just made; if the
     * name were refused, this would return an older playlist or, with none, throw on get(-1).
     */
    private static Playlist create(MainActivity activity, String name) {
        activity.showPlaylistDialog(false, null, null);
        nameDialog(name);
        return playlists().get(playlists().size() - 1);
    }

    private static void add(MainActivity activity, int id, Playlist playlist) {
        // Bypasses the UI and passes the activity's refresh as the callback, so the playlist tab's
        // rows include the new track before the next assertion.
        PlaylistManager.getInstance().addTrackToPlaylist(activity, chant(id), playlist, true, activity::refreshPlaylistFragment);
    }

    private static void longPress(ListView list, int position) {
        // Calls the listener directly with a null view and id 0, so only the position tells it
        // which row was pressed.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
    }

    private static String row(ListView list, int position) {
        // Rows are compared by their adapter item's text: playlist headers show the name and track
        // rows show an indented title.
        return list.getAdapter().getItem(position).toString();
    }

    @Test
    public void builtInListHoldsTheNineteenChantsInIdOrder() {
        ArrayList<Song> songs = PlaylistManager.getInstance().getBuiltInTracks();
        // Ids therefore run 0 to 18, which is why MusicServiceTest reaches index 18 when it wraps
        // backwards from the first chant.
        assertEquals(19, songs.size());
        for (int i = 0; i < songs.size(); i++) {
            assertEquals(i, songs.get(i).getId());
        }
    }

    @Test
    public void nameDialogCreatesAPlaylistButNotWithAnEmptyName() {
        MainActivity activity = launch();
        activity.showPlaylistDialog(false, null, null);
        nameDialog("");
        // An empty name only raises a toast and creates nothing, so the list is still empty
        // afterwards.
        assertEquals("Please enter a playlist name", ShadowToast.getTextOfLatestToast());
        assertTrue(playlists().isEmpty());
        create(activity, "Morning");
        assertEquals(1, playlists().size());
        assertEquals("Morning", playlists().get(0).getName());
    }

    @Test
    public void currentSongIsAddedToTheChosenPlaylistOnce() {
        MainActivity activity = launch();
        create(activity, "Morning");
        // Tapping library row 4 makes chant 4 the current song, and the add button then offers it
        // to the chosen playlist.
        tapRow(tab(activity, LibraryFragment.class), 4);
        click(activity, R.id.img_add_playlist);
        choose(0);
        assertEquals("般若波罗蜜多心经 was added to Morning", ShadowToast.getTextOfLatestToast());
        click(activity, R.id.img_add_playlist);
        choose(0);
        // The second add of the same chant is refused with a toast, so the playlist keeps exactly
        // one track.
        assertEquals("This chant is already in the playlist", ShadowToast.getTextOfLatestToast());
        assertEquals(1, playlists().get(0).getTracks().size());
        // Two rows: the Morning header and one indented row for its single track.
        assertEquals(2, tab(activity, PlaylistFragment.class).getCount());
    }

    @Test
    public void withNoPlaylistTheAddDialogCreatesOneHoldingTheSong() {
        MainActivity activity = launch();
        tapRow(tab(activity, LibraryFragment.class), 4);
        click(activity, R.id.img_add_playlist);
        // With no playlists the chooser shows one entry; choosing it opens the name dialog, and
        // the new playlist receives the current song.
        assertEquals(1, dialog().getListView().getCount());
        choose(0);
        nameDialog("Evening");
        assertEquals("Evening", playlists().get(0).getName());
        assertEquals(chant(4), playlists().get(0).getTracks().get(0));
        ListView list = tab(activity, PlaylistFragment.class);
        assertEquals("Evening", row(list, 0));
        // Track rows are indented by four spaces beneath their playlist's header row.
        assertEquals("    般若波罗蜜多心经", row(list, 1));
    }

    @Test
    public void playlistTabPlaysRenamesRemovesAndDeletes() {
        MainActivity activity = launch();
        Playlist first = create(activity, "A");
        Playlist second = create(activity, "B");
        add(activity, 4, first);
        add(activity, 0, first);
        add(activity, 4, second);
        ListView list = tab(activity, PlaylistFragment.class);
        // Rows are A, A's two tracks (chant 4 then chant 0), B and B's one track, 5 in all; so row
        // 2 is chant 0 in A.
        assertEquals(5, list.getCount());
        tapRow(list, 2);
        assertEquals(".action.PLAY", sentAction());
        // Tapping a track row queues that row's whole playlist and starts at the tapped track,
        // which is sent as a PLAY action.
        assertEquals(first.getTracks(), PlayerManager.getInstance().getPlaylist());
        assertEquals(chant(0), PlayerManager.getInstance().getCurrentSong());
        // On a header row, menu option 0 renames the playlist through the same name dialog.
        longPress(list, 0);
        choose(0);
        nameDialog("Chants");
        assertEquals("Chants", row(list, 0));
        // On a track row, option 0 removes the track, so A loses chant 4 and chant 0 moves up to
        // row 1.
        longPress(list, 1);
        choose(0);
        assertEquals("    南无观世音菩萨圣号", row(list, 1));
        // On a header row, option 1 deletes the playlist, leaving B's header and its track: 2
        // rows.
        longPress(list, 0);
        choose(1);
        assertEquals(1, playlists().size());
        assertEquals("B", row(list, 0));
        assertEquals(2, list.getCount());
    }

    @Test
    public void playlistsAreThereAgainAfterRestart() throws Exception {
        // the saved tracks go to app-private storage, so they must not wait for external storage
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // Built with a controller instead of launch() so the test can drive this activity to
        // destroy and then start a fresh one.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Playlist first = create(activity, "A");
        Playlist second = create(activity, "B");
        add(activity, 4, first);
        add(activity, 0, first);
        add(activity, 4, second);
        // deleting A drops the chant only A held and keeps the one B holds
        PlaylistManager.getInstance().deletePlaylist(activity, first);
        activity.finish();
        controller.pause().stop().destroy();
        // Waits on an empty task queued behind the saves, so the file is complete before it is
        // read, provided this executor runs its tasks in order.
        TaskExecutor.getInstance().getExecutor().submit(() -> { }).get();
        String saved = new String(Files.readAllBytes(new File(app().getFilesDir(), "list_tracks.dat").toPath()));
        // One track is left: chant 4, still held by B, while chant 0 went with A.
        assertEquals(1, JsonParser.parseTracks(saved).size());

        // A fresh activity reads the files back, and the single saved playlist B with chant 4 must
        // reappear.
        launch();
        assertEquals(1, playlists().size());
        assertEquals("B", playlists().get(0).getName());
        assertEquals(chant(4).getTitle(), playlists().get(0).getTracks().get(0).getTitle());
    }

    @Test
    public void jsonReadsBackWhatWasWritten() throws Exception {
        Playlist playlist = new Playlist(7, "Night");
        playlist.addTrack(chant(2), true);
        playlist.addTrack(chant(9), true);
        // The parsers take the text of a JSON array, so the single object is wrapped in one before
        // parsing.
        Playlist read = JsonParser.parsePlaylists(new JSONArray().put(playlist.toJson()).toString()).get(0);
        assertEquals("Night", read.getName());
        // Playlists are compared by their track ids rather than by the Song objects.
        assertEquals(playlist.getTrackIds(), read.getTrackIds());
        Song song = JsonParser.parseTracks(new JSONArray().put(chant(9).toJson()).toString()).get(0);
        assertEquals(chant(9).getTitle(), song.getTitle());
        assertEquals(chant(9).getUsername(), song.getUsername());
        assertEquals(chant(9).getDuration(), song.getDuration());
        assertEquals(chant(9).getUri(), song.getUri());
        // Empty or malformed input yields an empty list instead of an exception.
        assertTrue(JsonParser.parsePlaylists("").isEmpty());
        assertTrue(JsonParser.parseTracks("not json").isEmpty());
    }
}
