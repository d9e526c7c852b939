/*
 * Robolectric tests of MainActivity, driven as a user would drive it: launching it, tapping rows
 * in the two tabs, pressing player buttons and back, then reading the views and the service starts
 * that result. Player state changes arrive as broadcasts the test sends itself. Each test ends by
 * draining the file-write queue and dropping both singletons, so the next test starts with no
 * playlists or session. Helpers at the top turn view ids and list positions into actions and
 * checks.
 */
package com.drarerel.chant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.drarerel.chant.view.SliderView;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import unnamed.LibraryFragment;
import unnamed.PlayerManager;
import unnamed.PlaylistFragment;
import unnamed.PlaylistManager;
import unnamed.TaskExecutor;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Prefix the app joins to every player action; sentAction strips it.
     */
    static final String pkg = "com.drarerel.chant";

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        // Waiting on an empty task in the single-thread write queue means every write queued
        // before it has finished before the managers are released.
        TaskExecutor.getInstance().getExecutor().submit(() -> { }).get();
        PlaylistManager.getInstance().release();
        // PlayerManager.release nulls the singleton, so the next getInstance starts an empty
        // session.
        PlayerManager.getInstance().release();
    }

    static MainActivity launch() {
        // setup drives the activity through create, start and resume, so its views and tabs exist
        // on return.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static ListView tab(MainActivity activity, Class<? extends Fragment> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Both tab fragments return a ListView as their root view, which this casts.
            if (type.isInstance(fragment)) return (ListView) fragment.getView();
        }
        return null;
    }

    static void tapRow(ListView list, int position) {
        // No row view is passed, since the fragments' click listeners use only the position.
        list.performItemClick(null, position, 0);
    }

    static MaterialDialog dialog() {
        // Returns the most recently shown dialog, cast because the app builds its dialogs with
        // MaterialDialog.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    static void choose(int item) {
        ListView list = dialog().getListView();
        // A real row view is built from the adapter and passed with the click.
        list.performItemClick(list.getAdapter().getView(item, null, list), item, 0);
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static int visibility(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * The action of the next start of MusicService, without the package, or null.
     */
    static String sentAction() {
        Intent intent = shadowOf(app()).getNextStartedService();
        // getNextStartedService takes the intent off Robolectric's queue, so each call sees the
        // next start, and a call whose result is ignored discards one.
        return intent == null ? null : intent.getAction().substring(pkg.length());
    }

    static void broadcast(MainActivity activity, String action, int pos) {
        // Both the broadcast action and the player action inside it carry the package prefix.
        activity.sendBroadcast(new Intent(pkg + ".action.ACTION_BROADCAST_PLAYER")
                .putExtra("action", pkg + action).putExtra("pos", pos));
        // Idling the main looper delivers the broadcast before the caller's asserts run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int background(MainActivity activity, int id) {
        // Gives the resource id the background drawable was inflated from, which tells the play
        // icon from the pause icon.
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    /**
     * A back key press as the window hands it on: the release goes on only when the press asked to
     * track it.
     */
    static void pressBack(MainActivity activity) {
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, down);
        // Activity.onKeyDown asks to track a back press, and onKeyUp treats the press as back only
        // when the up event is flagged as tracked.
        if ((down.getFlags() & KeyEvent.FLAG_START_TRACKING) != 0) {
            activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0, 0, 0, 0, KeyEvent.FLAG_TRACKING));
        }
    }

    @Test
    public void launchShowsBothTabsAndHidesPlayers() {
        MainActivity activity = launch();
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Library", tabs.getTabAt(0).getText().toString());
        assertEquals("Playlist", tabs.getTabAt(1).getText().toString());
        assertNotNull(activity.getSupportActionBar());
        // Neither the full player nor the mini player shows before a song is chosen.
        assertEquals(View.GONE, visibility(activity, R.id.layout_listen_music));
        assertEquals(View.GONE, visibility(activity, R.id.layout_child_listen));
        // The library lists 19 built-in chants.
        assertEquals(19, tab(activity, LibraryFragment.class).getCount());
        assertNotNull(tab(activity, PlaylistFragment.class));
    }

    @Test
    public void tappingAChantOpensTheFullPlayerAndPlays() {
        MainActivity activity = launch();
        tapRow(tab(activity, LibraryFragment.class), 4);
        assertEquals(View.VISIBLE, visibility(activity, R.id.layout_listen_music));
        assertEquals("般若波罗蜜多心经", text(activity, R.id.tv_song));
        assertEquals("Heart Sutra", text(activity, R.id.tv_username));
        assertEquals("09:21", text(activity, R.id.tv_duration));
        WebView page = activity.findViewById(R.id.chanttextview);
        assertEquals("file:///android_asset/chanttext4.html", shadowOf(page).getLastLoadedUrl());
        // Tapping a chant also starts playback through MusicService.
        assertEquals(".action.PLAY", sentAction());
    }

    @Test
    public void fullPlayerControlsSendTheirActions() {
        MainActivity activity = launch();
        tapRow(tab(activity, LibraryFragment.class), 0);
        // Discards the PLAY started by the tap, so the next check sees only the button's action.
        sentAction();
        click(activity, R.id.btn_play);
        assertEquals(".action.TOGGLE_PLAYBACK", sentAction());
        click(activity, R.id.btn_next);
        assertEquals(".action.NEXT", sentAction());
        click(activity, R.id.btn_prev);
        assertEquals(".action.PREVIOUS", sentAction());
        // the user moves the slider one step, 50 of 1000, of a 930096 ms chant
        SliderView slider = activity.findViewById(R.id.seekBar1);
        // SeekBar's key step is a twentieth of max, 50, and a key move counts as coming from the
        // user, so the listener fires.
        slider.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        Intent seek = shadowOf(app()).getNextStartedService();
        assertEquals(pkg + ".action.ACTION_SEEK", seek.getAction());
        // 930096 ms × 50 / 1000 is 46504.8, and the fraction is dropped.
        assertEquals(46504, seek.getIntExtra("pos", 0));
        click(activity, R.id.img_add_playlist);
        assertEquals("Add to playlist", dialog().getTitleView().getText().toString());
        // close hides the full player; playback goes on
        click(activity, R.id.btn_close);
        assertEquals(View.GONE, visibility(activity, R.id.layout_listen_music));
        assertEquals(View.VISIBLE, visibility(activity, R.id.layout_child_listen));
        // Closing starts nothing on MusicService.
        assertNull(sentAction());
    }

    @Test
    public void shuffleAndRepeatAreShownAgainOnTheNextLaunch() {
        MainActivity activity = launch();
        // The second launch must show what the first one stored, and shuffle and repeat change
        // independently of each other.
        click(activity, R.id.cb_shuffle);
        MainActivity next = launch();
        assertTrue(((CheckBox) next.findViewById(R.id.cb_shuffle)).isChecked());
        assertFalse(((CheckBox) next.findViewById(R.id.cb_repeat)).isChecked());
        click(next, R.id.cb_repeat);
        click(next, R.id.cb_shuffle);
        MainActivity third = launch();
        assertFalse(((CheckBox) third.findViewById(R.id.cb_shuffle)).isChecked());
        assertTrue(((CheckBox) third.findViewById(R.id.cb_repeat)).isChecked());
    }

    @Test
    public void playerBroadcastsUpdateTheScreen() {
        MainActivity activity = launch();
        tapRow(tab(activity, LibraryFragment.class), 0);
        // Play and pause switch the icons of both the full player and the mini player.
        broadcast(activity, ".action.PLAY", -1);
        assertEquals(R.drawable.ic_pause, background(activity, R.id.btn_play));
        assertEquals(R.drawable.ic_pause_white_36dp, background(activity, R.id.btn_small_play));
        broadcast(activity, ".action.PAUSE", -1);
        assertEquals(R.drawable.ic_play, background(activity, R.id.btn_play));
        assertEquals(R.drawable.ic_play_arrow_white_36dp, background(activity, R.id.btn_small_play));
        broadcast(activity, ".action.UPDATE_POS", 125000);
        // 125000 ms is 125 s, shown as 2 minutes 5 seconds.
        assertEquals("02:05", text(activity, R.id.tv_current_time));
        // The progress is 125000 / 930096 of 1000, which is 134.4 with the fraction dropped.
        assertEquals(134, ((SliderView) activity.findViewById(R.id.seekBar1)).getProgress());
        // A stop hides both players.
        broadcast(activity, ".action.STOP", -1);
        assertEquals(View.GONE, visibility(activity, R.id.layout_listen_music));
        assertEquals(View.GONE, visibility(activity, R.id.layout_child_listen));
    }

    @Test
    public void miniPlayerOpensPlaysSkipsAndCloses() {
        MainActivity activity = launch();
        tapRow(tab(activity, LibraryFragment.class), 0);
        click(activity, R.id.btn_close);
        // Discards the PLAY from the tap.
        sentAction();
        click(activity, R.id.layout_child_listen);
        assertEquals(View.VISIBLE, visibility(activity, R.id.layout_listen_music));
        click(activity, R.id.btn_small_play);
        assertEquals(".action.TOGGLE_PLAYBACK", sentAction());
        click(activity, R.id.btn_small_next);
        assertEquals(".action.NEXT", sentAction());
        click(activity, R.id.btn_small_close);
        // The mini player's close stops playback, unlike the full player's close, and hides both
        // players.
        assertEquals(".action.STOP", sentAction());
        assertEquals(View.GONE, visibility(activity, R.id.layout_listen_music));
        assertEquals(View.GONE, visibility(activity, R.id.layout_child_listen));
    }

    @Test
    public void aboutDialogEntriesSendEmailOrOpenTheirAddress() {
        MainActivity activity = launch();
        String[] expected = {"mailto:info@chantapp.example", "http://chantapp.example",
                "http://chantinfo.example", "http://applinks.example/androidapps"};
        for (int i = 0; i < expected.length; i++) {
            // The info menu item opens a four-entry dialog; the first entry composes mail and the
            // others open a page.
            shadowOf(activity).clickMenuItem(R.id.action_info);
            assertEquals(4, dialog().getListView().getCount());
            choose(i);
            Intent intent = shadowOf(app()).getNextStartedActivity();
            assertEquals(i == 0 ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, intent.getAction());
            assertEquals(expected[i], intent.getDataString());
        }
    }

    @Test
    public void backHidesThePlayerThenReturnsToLibraryThenLeaves() {
        MainActivity activity = launch();
        // Choosing a chant shows the full player, then tab 1 is selected so that each back step
        // can be seen.
        tapRow(tab(activity, LibraryFragment.class), 0);
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        // Back first closes the full player and leaves the tab alone.
        pressBack(activity);
        assertEquals(View.GONE, visibility(activity, R.id.layout_listen_music));
        assertEquals(1, pager.getCurrentItem());
        // With the player closed, back returns to the first tab instead of leaving.
        pressBack(activity);
        assertEquals(0, pager.getCurrentItem());
        assertFalse(activity.isFinishing());
        // From the first tab with no player open, back finishes the activity.
        pressBack(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void elapsedTimeTexts() {
        Context context = app();
        // Ages are given in seconds.
        long minute = 60, hour = 3600, day = 86400;
        assertEquals("now", MainActivity.formatElapsedTime(context, 3));
        // Negative ages also read as now.
        assertEquals("now", MainActivity.formatElapsedTime(context, -10));
        assertEquals("30 seconds ago", MainActivity.formatElapsedTime(context, 30));
        // 90 s reads as a minute, not as seconds or as 2 minutes.
        assertEquals("a minute ago", MainActivity.formatElapsedTime(context, 90));
        assertEquals("10 minutes ago", MainActivity.formatElapsedTime(context, 10 * minute));
        assertEquals("an hour ago", MainActivity.formatElapsedTime(context, hour));
        // 7500 s is 2 h 5 min, counted as 2 hours.
        assertEquals("2 hours ago", MainActivity.formatElapsedTime(context, 7500));
        // 30 h is more than a day but less than two, so it reads as yesterday.
        assertEquals("yesterday", MainActivity.formatElapsedTime(context, 30 * hour));
        assertEquals("3 days ago", MainActivity.formatElapsedTime(context, 3 * day));
        assertEquals("last week", MainActivity.formatElapsedTime(context, 8 * day));
        assertEquals("2 weeks ago", MainActivity.formatElapsedTime(context, 20 * day));
        assertEquals("last month", MainActivity.formatElapsedTime(context, 40 * day));
        assertEquals("3 months ago", MainActivity.formatElapsedTime(context, 100 * day));
        assertEquals("last year", MainActivity.formatElapsedTime(context, 400 * day));
        // 1100000 minutes is 66,000,000 s, about 764 days or 2.09 years.
        assertEquals("2 years ago", MainActivity.formatElapsedTime(context, 1100000 * minute));
    }
}
