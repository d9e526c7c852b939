/*
 * This is the main screen: a two-page tab pager (library, then playlists), a compact now-playing
 * bar and a full-screen player overlay. User actions go out as player action strings through
 * sendPlayerAction. The player's state comes back as broadcasts to PlayerStateReceiver, which
 * updates the icons, the time text and the slider, or calls showSong. showSong fills both player
 * views from one song and sets currentSong, which the play button, the slider and the
 * add-to-playlist icon then read. The playlist dialogs finish through completion callbacks that
 * call refreshPlaylistFragment. onCreate must build the views and set createdDate before setupTabs
 * runs, because setupTabs may call showSong.
 */
package com.drarerel.chant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.tabs.TabLayout;
import com.drarerel.chant.view.SliderView;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import unnamed.DisplayUtils;
import unnamed.InputUtils;
import unnamed.IntentUtils;
import unnamed.LibraryFragment;
import unnamed.Logger;
import unnamed.OnCompleteListener;
import unnamed.PlaybackPrefs;
import unnamed.PlayerManager;
import unnamed.Playlist;
import unnamed.PlaylistFragment;
import unnamed.PlaylistManager;
import unnamed.StringUtils;
import unnamed.Song;
import unnamed.TabPagerAdapter;

public class MainActivity extends DBFragmentActivity {
    public static final String TAG = "MainActivity";
    /**
     * These are the item names of the add-to-playlist dialog that is currently open. The field is
     * package-visible so that CreatePlaylistListener can clear it. Every selection or button in
     * those dialogs sets it back to null.
     */
    String[] playlistNames;
    /**
     * The tab pages, in tab order: index 0 is the library and index 1 is the playlist page.
     * findPlaylistFragment depends on that order. onDestroy sets the list to null.
     */
    private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
    private ArrayList<String> tabTitles = new ArrayList<String>();
    private TabPagerAdapter pagerAdapter;
    private CheckBox shuffleCheckBox, repeatCheckBox;
    /**
     * This is the song last passed to showSong and is null until then. togglePlayback, the seek
     * slider and the add-to-playlist icon all act on it.
     */
    private Song currentSong;
    private TextView songView, timeView, usernameView;
    private RelativeLayout listenMusicLayout;
    private Button nextButton, prevButton, playButton, closeButton;
    private SliderView seekBar;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private SearchView searchView;
    private PlayerStateReceiver receiver;
    private RelativeLayout smallPlayerLayout;
    private Button smallPlayButton, smallNextButton;
    private TextView smallSongView;
    private ImageView smallTrackImage;
    private WebView chantWebView;
    private TextView currentTimeView, durationView;
    private RelativeLayout.LayoutParams smallPlayerDefaultParams, smallPlayerExpandedParams;
    private RelativeLayout controlLayout;
    private RelativeLayout.LayoutParams controlLayoutParams;
    /**
     * Set once in onCreate. showSong measures each song's age from this moment rather than from
     * the current time, so the "ago" text does not advance while the activity lives.
     */
    private Date createdDate;

    /**
     * Show/hide the "Now Playing"
     */
    private void setSmallPlayerVisible(boolean visible) {
        // GONE rather than INVISIBLE, so a hidden bar takes up no layout space.
        smallPlayerLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Setup the tab
     */
    private void setupTabs() {
        tabLayout.setVisibility(View.VISIBLE);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.title_library));
        tabTitles.add(getString(R.string.title_library));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.title_playlist));
        // Only the playlist title is upper-cased. The fixed locale keeps that result the same
        // whatever the device language is.
        tabTitles.add(getString(R.string.title_playlist).toUpperCase(Locale.US));
        // The fragments are added in the same order as the tabs, so a tab's position equals its
        // pager index. The tab listener below relies on this when it calls
        // setCurrentItem(tab.getPosition()).
        Fragment fragment1 = Fragment.instantiate(this,
                LibraryFragment.class.getName(), null);
        fragments.add(fragment1);
        Fragment fragment2 = Fragment.instantiate(this,
                PlaylistFragment.class.getName(), null);
        fragments.add(fragment2);
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(),
                fragments, tabTitles);
        viewPager.setAdapter(pagerAdapter);
        // The limit equals the fragment count, so both tab pages stay alive and
        // refreshPlaylistFragment can reach the playlist page while it is off screen.
        viewPager.setOffscreenPageLimit(fragments.size());
        // The page listener moves the tab indicator when the user swipes. Its override only defers
        // to the superclass.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout) {

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
            }
        });
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Any open search is collapsed and cleared before the page changes.
                closeSearch();
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // The pager starts on the library page, without animation.
        viewPager.setCurrentItem(0, false);
        // When the player reports an active session, the bar is shown and filled from the player's
        // current song. showSong gets expand false, which keeps the full player hidden, and
        // forcePlay false, which starts nothing. The icons are then matched to the real playing
        // state.
        if (PlayerManager.getInstance().isActive()) {
            setSmallPlayerVisible(true);
            if (PlayerManager.getInstance().getCurrentSong() != null) {
                showSong(PlayerManager.getInstance().getCurrentSong(), false, false);
                updatePlayIcons(PlayerManager.getInstance().isPlaying());
            }
        } else {
            setSmallPlayerVisible(false);
        }
    }

    /**
     * Returns the page at index 1 when it is a PlaylistFragment, otherwise null. It also returns
     * null once onDestroy has cleared the list, so late callbacks can still call
     * refreshPlaylistFragment.
     */
    private PlaylistFragment findPlaylistFragment() {
        if (fragments != null && fragments.size() > 0) {
            Fragment frag = fragments.get(1);
            return frag instanceof PlaylistFragment ? (PlaylistFragment) frag : null;
        }
        return null;
    }

    /**
     * @param context
     * @param elapsedSeconds The elapsed time in seconds
     * @return A string of the form "now" or "x minutes|hours|days|weeks|years ago".
     */
    public static String formatElapsedTime(Context context, long elapsedSeconds) {
        // Minutes are kept as a fraction so the later thresholds compare the exact value. For
        // example, 90 seconds gives 1.5 minutes.
        double minutes = elapsedSeconds / 60.0f;

        // An elapsed time below 5 seconds, including a negative one from a song dated after
        // createdDate, gives the "just now" text.
        if (elapsedSeconds < 5) {
            return context.getString(R.string.title_just_now);
        } else if (elapsedSeconds < 60) {
            return String.valueOf(elapsedSeconds) + " " + context.getString(R.string.title_second_ago);
        } else if (elapsedSeconds < 120) {
            return context.getString(R.string.title_a_minute_ago);
        } else if (minutes < 60) {
            return String.valueOf((int) (minutes)) + " " + context.getString(R.string.title_minute_ago);
        } else if (minutes < 120) {
            return context.getString(R.string.title_a_hour_ago);
        } else if (minutes < 1440) {

            // For example, 7300 seconds gives about 121.7 minutes, which is past the single-hour
            // case, and the floor of 121.7 / 60 is 2 hours.
            int hours = (int) Math.floor(minutes / 60);
            return String.valueOf(hours) + " " + context.getString(R.string.title_hour_ago);

        } else if (minutes < 2880) { // 60 * 24 * 2
            return context.getString(R.string.title_yester_day);
        } else if (minutes < 10080) {// 60 * 24 * 7
            // For example, 3 days is 4320 minutes, which is past the two-day "yesterday" range,
            // and 4320 / 1440 gives 3.
            int days = (int) Math.floor(minutes / 1440);

            return String.valueOf(days) + " " + context.getString(R.string.title_day_ago);
        } else if (minutes < 20160) { // 60 * 24 * 14
            return context.getString(R.string.title_last_week);
        } else if (minutes < 44640) { // 60 * 24 * 31
            // For example, 20 days is 28800 minutes, and the floor of 28800 / 10080 is 2 weeks.
            int weeks = (int) Math.floor(minutes / 10080);
            return String.valueOf(weeks) + " " + context.getString(R.string.title_weeks_ago);
        } else if (minutes < 87840) { // 60 * 24 * 61
            return context.getString(R.string.title_last_month);
        } else if (minutes < 525960) { // 60 * 24 * 365.25

            // Months are counted as 30-day blocks. For example, 100 days is 144000 minutes, and
            // the floor of 144000 / 43200 is 3.
            int months = (int) Math.floor(minutes / 43200) /*60 * 24 * 30*/;
            return String.valueOf(months) + " " + context.getString(R.string.title_month_ago);
        } else if (minutes < 1052640) { // 60 * 24 * 731
            return context.getString(R.string.title_last_year);
        } else if (minutes > 1052640) {
            // Years are counted as 365-day blocks of 525600 minutes. For example, 3 years of
            // seconds comes to 1576800 minutes, which gives 3.
            int years = (int) Math.floor(minutes / 525600);
            return String.valueOf(years) + " " + context.getString(R.string.title_year_ago);
        }
        return context.getString(R.string.title_unknown);
    }

    private void handleIntent(Intent intent) {

    }

    /**
     * With true, which comes from the bar's close button and from a STOP broadcast, the play icons
     * are reset and the bar is hidden as well. With false, which comes from the overlay's close
     * button and from the back key, only the full player is hidden and playback is left alone.
     */
    private void setPlaybackStopped(boolean fromNotification) {
        if (fromNotification) {
            playButton.setVisibility(View.VISIBLE);
            playButton.setBackgroundResource(R.drawable.ic_play);
            smallPlayButton.setBackgroundResource(R.drawable.ic_play_arrow_white_36dp);
            smallPlayerLayout.setVisibility(View.GONE);
        }
        listenMusicLayout.setVisibility(View.GONE);
    }

    /**
     * Start play or pause audio
     */
    private void togglePlayback() {

        // The toggle is sent only when the player manager accepts currentSong. If selectSong
        // returns false, nothing is sent.
        if (PlayerManager.getInstance().selectSong(currentSong))
            sendPlayerAction(".action.TOGGLE_PLAYBACK");
    }

    private void updatePlayIcons(boolean playing) {
        playButton.setBackgroundResource(playing ? R.drawable.ic_pause : R.drawable.ic_play);
        smallPlayButton.setBackgroundResource(playing ? R.drawable.ic_pause_white_36dp : R.drawable.ic_play_arrow_white_36dp);
    }

    private void seekTo(int pos) {
        // pos is in the song's duration unit, as computed by the slider listener.
        sendPlayerActionWithPosition(".action.ACTION_SEEK", pos);
    }

    private void setupAdLayout() {
        //get relativelayout which contains AdView

        RelativeLayout adLayout = (RelativeLayout) findViewById(R.id.layout_ad);
        // the ad layout stays hidden in both cases
        if (InputUtils.isAdFree(this)) {
            adLayout.setVisibility(View.GONE);
            smallPlayerLayout.setLayoutParams(smallPlayerExpandedParams);
        } else {
            adLayout.setVisibility(View.GONE);
            smallPlayerLayout.setLayoutParams(smallPlayerExpandedParams);
        }
    }

    /**
     * Initialize the full player layout
     */
    private void initFullPlayer() {
        listenMusicLayout = (RelativeLayout) findViewById(R.id.layout_listen_music);
        seekBar = (SliderView) findViewById(R.id.seekBar1);
        seekBar.setProcessColor(getResources().getColor(R.color.main_color));
        seekBar.setBackgroundColor(getResources().getColor(R.color.grey));
        seekBar.setOnValueChangedListener(new SliderView.OnValueChangedListener() {

            @Override
            public void onValueChanged(final int value) {
                // The slider runs 0 to 1000 (see UPDATE_POS), so this yields the position in
                // getDuration's unit, milliseconds: value 500 of a 180000 ms song gives 90000.
                int position = (int) (value * currentSong.getDuration() / 1000.0f);
                seekTo(position);
            }

        });
        ImageView imgBG = (ImageView) listenMusicLayout.findViewById(R.id.img_bg);
        // Returning true consumes every touch on the overlay background, so taps do not fall
        // through to the tab pages underneath.
        imgBG.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        imgBG.setBackgroundColor(Color.WHITE);
        controlLayout = (RelativeLayout) findViewById(R.id.layout_control);
        // build controlLayout
        controlLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) DisplayUtils.dpToPx(this, 60f));
        controlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        usernameView = (TextView) findViewById(R.id.tv_username);

        usernameView.setTypeface(titleTypeface);
        chantWebView = (WebView) findViewById(R.id.chanttextview);

        timeView = (TextView) findViewById(R.id.tv_time);
        timeView.setTypeface(textTypeface);
        currentTimeView = (TextView) findViewById(R.id.tv_current_time);
        currentTimeView.setTypeface(textTypeface);
        durationView = (TextView) findViewById(R.id.tv_duration);
        durationView.setTypeface(textTypeface);

        songView = (TextView) findViewById(R.id.tv_song);
        songView.setTypeface(titleTypeface);

        // Initialize control layout
        playButton = (Button) findViewById(R.id.btn_play);
        closeButton = (Button) findViewById(R.id.btn_close);
        prevButton = (Button) findViewById(R.id.btn_prev);
        nextButton = (Button) findViewById(R.id.btn_next);
        shuffleCheckBox = (CheckBox) findViewById(R.id.cb_shuffle);
        shuffleCheckBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The click handler saves the box's new state. The setChecked call below loads the
                // saved value, and it does not fire this click listener, so loading never rewrites
                // the preference.
                PlaybackPrefs.setShuffle(MainActivity.this, shuffleCheckBox.isChecked());
            }
        });
        shuffleCheckBox.setChecked(PlaybackPrefs.isShuffle(this));
        repeatCheckBox = (CheckBox) findViewById(R.id.cb_repeat);
        repeatCheckBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // This works the same way as shuffle: a click saves the state, and setChecked
                // below only restores it.
                PlaybackPrefs.setRepeat(MainActivity.this, repeatCheckBox.isChecked());
            }
        });
        repeatCheckBox.setChecked(PlaybackPrefs.isRepeat(this));
        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                playNext();
            }
        });
        prevButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                playPrevious();
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                togglePlayback();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This only hides the overlay. No player action is sent, so playback continues and
                // the bar stays visible.
                setPlaybackStopped(false);
            }
        });

        // The check is needed because currentSong is null until showSong has run at least once.
        findViewById(R.id.img_add_playlist).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Show Add to playlist dialog
                if (currentSong != null)
                    showAddToPlaylistDialog(currentSong);
            }
        });
    }

    /**
     * Initialize the "Now Playing" layout
     */
    private void initSmallPlayer() {
        smallPlayerLayout = (RelativeLayout) findViewById(R.id.layout_child_listen);
        smallPlayButton = (Button) findViewById(R.id.btn_small_play);
        smallNextButton = (Button) findViewById(R.id.btn_small_next);
        final Button smallCloseButton = (Button) findViewById(R.id.btn_small_close);
        // The UI is hidden first, then STOP is sent. The STOP broadcast that comes back runs
        // setPlaybackStopped(true) again, which has no further effect.
        smallCloseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                setPlaybackStopped(true);
                sendPlayerAction(".action.STOP");
            }
        });
        // Tapping anywhere on the bar opens the full player over the tabs.
        smallPlayerLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                if (listenMusicLayout.getVisibility() != View.VISIBLE)
                    listenMusicLayout.setVisibility(View.VISIBLE);
            }
        });

        smallPlayButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                togglePlayback();
            }
        });
        smallNextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                playNext();
            }
        });
        smallSongView = (TextView) findViewById(R.id.tv_small_song);
        smallTrackImage = (ImageView) findViewById(R.id.img_small_track);
        smallPlayerDefaultParams = (RelativeLayout.LayoutParams) smallPlayerLayout.getLayoutParams();
        // This is a 70dp, full-width layout pinned to the bottom of the parent. setupAdLayout
        // applies it, so these params must exist before that method runs.
        smallPlayerExpandedParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) DisplayUtils.dpToPx(this, 70f));
        smallPlayerExpandedParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    }

    /**
     * Display About information
     */
    private void showAboutDialog() {
        final MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(this);
        dialogBuilder.backgroundColor(getResources().getColor(R.color.white));
        dialogBuilder.title(R.string.title_about_us);
        dialogBuilder.titleColor(getResources().getColor(R.color.black_text));

        dialogBuilder.items(R.array.list_share);
        dialogBuilder.itemsColor(getResources().getColor(R.color.black_text));
        dialogBuilder.positiveColor(getResources().getColor(R.color.main_color));
        dialogBuilder.negativeColor(getResources().getColor(R.color.black_secondary_text));
        dialogBuilder.positiveText(R.string.title_cancel);
        dialogBuilder.cancelable(true);
        dialogBuilder.typeface(titleTypeface, textTypeface);
        // Items 0 to 3 of the list_share array map to one email action and three links. Any other
        // position does nothing.
        dialogBuilder.itemsCallback(new MaterialDialog.ListCallback() {

            @Override
            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                if (which == 0) {
                    IntentUtils.sendEmail(MainActivity.this, "info@chantapp.example", "", "");
                } else if (which == 1) {
                    IntentUtils.openUrl(MainActivity.this, "http://chantapp.example");
                } else if (which == 3) {
                    IntentUtils.openUrl(MainActivity.this, "http://applinks.example/androidapps");
                } else if (which == 2) {
                    IntentUtils.openUrl(MainActivity.this, "http://chantinfo.example");
                }
            }
        });
        dialogBuilder.build().show();

    }

    /**
     * When playlists exist, their names are listed and the chosen one receives the song directly.
     * Otherwise the items come from the list_create_playlist resource, and any pick goes to
     * CreatePlaylistListener, which asks for a new playlist name.
     */
    public void showAddToPlaylistDialog(final Song song) {
        final ArrayList<Playlist> playlist = PlaylistManager.getInstance().getPlaylists();

        if (playlist != null && playlist.size() > 0) {
            int size = playlist.size();

            // The names are filled in the same order as the list, so the dialog's which index
            // picks the matching entry from playlist.get(which).
            playlistNames = new String[size];

            for (int i = 0; i < size; i++) {
                Playlist item = playlist.get(i);
                playlistNames[i] = item.getName();
            }
            MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(this);
            dialogBuilder.backgroundColor(getResources().getColor(R.color.white));

            dialogBuilder.title(R.string.title_select_playlist)
                    .titleColor(getResources().getColor(R.color.black_text))
                    .items(playlistNames)
                    .itemsColor(getResources().getColor(R.color.black_text))
                    .positiveColor(getResources().getColor(R.color.main_color))
                    .negativeColor(getResources().getColor(R.color.black_secondary_text))
                    .positiveText(R.string.title_cancel)
                    .cancelable(true)
                    .typeface(titleTypeface, textTypeface);

            dialogBuilder.itemsCallback(new MaterialDialog.ListCallback() {
                @Override
                public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                    // The add refreshes the playlist page only after the manager reports
                    // completion.
                    PlaylistManager.getInstance().addTrackToPlaylist(MainActivity.this, song, playlist.get(which), true, new OnCompleteListener() {
                        @Override
                        public void onComplete() {
                            refreshPlaylistFragment();
                        }
                    });
                    playlistNames = null;
                }

            });
            // onAny fires for any button, here the Cancel button, so the names are cleared on that
            // path too.
            dialogBuilder.callback(new MaterialDialog.ButtonCallback() {

                @Override
                public void onAny(MaterialDialog dialog) {
                    super.onAny(dialog);
                    playlistNames = null;
                }

            });
            dialogBuilder.build().show();
        } else {
            playlistNames = getResources().getStringArray(R.array.list_create_playlist);
            MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(this);
            dialogBuilder.backgroundColor(getResources().getColor(R.color.white));

            dialogBuilder.title(R.string.title_select_playlist)
                    .titleColor(getResources().getColor(R.color.black_text))
                    .items(playlistNames)
                    .itemsColor(getResources().getColor(R.color.black_text))
                    .positiveColor(getResources().getColor(R.color.main_color))
                    .negativeColor(getResources().getColor(R.color.black_secondary_text))
                    .positiveText(R.string.title_cancel).cancelable(true).typeface(titleTypeface, textTypeface);
            // The listener keeps this activity and the song so the later name dialog can still add
            // the song.
            dialogBuilder.itemsCallback(new CreatePlaylistListener(this, song));
            dialogBuilder.callback(new MaterialDialog.ButtonCallback() {

                @Override
                public void onAny(MaterialDialog dialog) {
                    super.onAny(dialog);
                    playlistNames = null;
                }

            });
            dialogBuilder.build().show();
        }
    }

    /**
     * This is the shared completion step for the playlist callbacks. It does nothing when the page
     * cannot be found.
     */
    public void refreshPlaylistFragment() {
        PlaylistFragment frag = findPlaylistFragment();
        if (frag != null) {
            frag.refresh();
        }
    }

    @Override
    public void onExit() {
        super.onExit();

        PlaybackPrefs.setAppRunning(this, false);
        try {
            // The managers are released only when no media player exists. While one exists, they
            // are left in place. Any failure is printed and not rethrown.
            if (PlayerManager.getInstance().getMediaPlayer() == null) {
                PlayerManager.getInstance().release();
                PlaylistManager.getInstance().release();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * When rename is true, playlist must be non-null, since its name fills the edit box. When
     * rename is false, playlist is ignored and a new playlist is made. onComplete may be null.
     */
    public void showPlaylistDialog(final boolean rename, final Playlist playlist, final OnCompleteListener onComplete) {

        final EditText editText = new EditText(this);

        if (rename) {
            editText.setText(playlist.getName());
        }

        final MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(this);
        dialogBuilder.backgroundColor(getResources().getColor(R.color.white)).customView(editText, false).title(R.string.title_playlist_name).titleColor(getResources().getColor(R.color.black_text))
                .itemsColor(getResources().getColor(R.color.black_text))
                .positiveColor(getResources().getColor(R.color.main_color))
                .negativeColor(getResources().getColor(R.color.black_secondary_text))
                .positiveText(R.string.title_save).negativeText(R.string.title_cancel).cancelable(true).typeface(titleTypeface, textTypeface);
        dialogBuilder.callback(new MaterialDialog.ButtonCallback() {

            @Override
            public void onAny(MaterialDialog dialog) {
                super.onAny(dialog);
            }

            @Override
            public void onPositive(MaterialDialog dialog) {
                super.onPositive(dialog);

                String playlistName = editText.getText().toString();
                // An empty name shows an error and returns early, so neither the manager nor
                // onComplete is called.
                if (StringUtils.isEmpty(playlistName)) {
                    showMessageRes(R.string.info_playlistname_error);
                    return;
                }
                if (!rename) {
                    // playlist name
                    Playlist p = new Playlist(System.currentTimeMillis(), playlistName);
                    p.setSongs(new ArrayList<>());
                    PlaylistManager.getInstance().addPlaylist(MainActivity.this, p);
                } else {
                    // rename playlist
                    PlaylistManager.getInstance().renamePlaylist(MainActivity.this, playlist, playlistName);
                }
                // onComplete runs only after the add or rename call has returned.
                if (onComplete != null) {
                    onComplete.onComplete();
                }
            }
        });

        final MaterialDialog mDialog = dialogBuilder.build();
        // This is set on the built dialog's window before show(), so the keyboard opens together
        // with the name field.
        mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        mDialog.show();
    }

    /**
     * Close the search popup
     */
    public void closeSearch() {
        // This acts only when the search view exists and is expanded. The query is cleared without
        // being submitted, then the view collapses and the keyboard is hidden.
        if (searchView != null && !searchView.isIconified()) {
            searchView.setQuery("", false);
            searchView.clearFocus();
            searchView.setIconified(true);

            InputUtils.hideKeyboard(MainActivity.this, searchView);
        }
    }

    /**
     * Hide the full player if visible
     *
     * @return true if the player was hidden
     */
    public boolean hideFullPlayerIfVisible() {
        if (listenMusicLayout.getVisibility() == View.VISIBLE) {
            // This passes false, so only the overlay is hidden and the bar and playback are left
            // alone.
            setPlaybackStopped(false);
            return true;
        } else
            return false;
    }

    /**
     * Go to the next song in queue
     */
    protected void playNext() {
        // The next song does not arrive from this call. The UI changes only when the player's
        // broadcasts come back.
        sendPlayerAction(".action.NEXT");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        setHomeEnabled(true);
        PlaybackPrefs.setMainScreenOpen(this, true);
        // The saved lists load once a session, tracks first so the playlists can link to them.
        if (PlaylistManager.getInstance().getPlaylists() == null) {
            PlaylistManager.getInstance().loadTracks(this);
            PlaylistManager.getInstance().loadPlaylists(this);
        }

        viewPager = (ViewPager) findViewById(R.id.pager);
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.setTabTextColors(getResources().getColor(R.color.white_secondary_text), getResources().getColor(R.color.white));
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        // The tabs stay hidden until setupTabs has added them and made them visible.
        tabLayout.setVisibility(View.GONE);

        // Both player layouts must be built before setupAdLayout, which sets the bar's layout
        // params. They must also be built before setupTabs, whose showSong call writes to these
        // views.
        initFullPlayer();
        initSmallPlayer();
        setupAdLayout();
        onViewsInitialized();
        // This must be set before setupTabs, because showSong subtracts a song's date from it.
        createdDate = new Date();
        // Register the player receiver
        registerPlayerReceiver();
        setupTabs();
        // Handle the intent
        handleIntent(getIntent());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clearing the field lets registerPlayerReceiver register again if it is called later.
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
        if (fragments != null) {
            fragments.clear();
            fragments = null;
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back steps out one layer at a time: it collapses search, then hides the full player,
        // then returns to the first tab. Only when none of these applies does the default handling
        // run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (searchView != null && !searchView.isIconified()) {
                searchView.setIconified(true);
                return true;
            }
            if (hideFullPlayerIfVisible()) {
                return true;
            }
            if (viewPager.getCurrentItem() != 0) {
                viewPager.setCurrentItem(0, true);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.action_info) {
            showAboutDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    protected void playPrevious() {
        sendPlayerAction(".action.PREVIOUS");

    }

    public void registerPlayerReceiver() {
        // The null check makes repeat calls harmless, so only one receiver is registered at a
        // time.
        if (receiver != null) {
            return;
        }
        receiver = new PlayerStateReceiver();
        IntentFilter filter = new IntentFilter();
        // The filter takes only the player broadcast action, prefixed with this app's package
        // name.
        filter.addAction(getPackageName() + ".action.ACTION_BROADCAST_PLAYER");
        registerReceiver(receiver, filter);
    }

    public void showSong(Song song, boolean expand, boolean forcePlay) {

        // The early return happens when the same song id is already shown and play is not forced.
        // In that case even the expand argument is ignored, so a PLAY broadcast for the current
        // song does not reload the views.
        if (currentSong != null && currentSong.getId() == song.getId() && !forcePlay) return;

        currentSong = song;


        if (expand) listenMusicLayout.setVisibility(View.VISIBLE);
        else
            listenMusicLayout.setVisibility(View.GONE);

        if (smallPlayerLayout.getVisibility() != View.VISIBLE)
            smallPlayerLayout.setVisibility(View.VISIBLE);

        smallPlayerLayout.setBackgroundColor(getResources().getColor(R.color.main_color));
        usernameView.setText(song.getUsername());
        Date date = song.getDate();
        if (date != null) {
            // The song's age is passed in seconds. For example, a song dated 3 days before
            // createdDate gives 259200 seconds.
            String timeText = formatElapsedTime(this, (createdDate.getTime() - date.getTime()) / 1000);
            timeView.setText(timeText);

        }
        WebSettings settings = chantWebView.getSettings();

        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        chantWebView.setHapticFeedbackEnabled(false);
        chantWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        // The text page is a bundled asset whose file name includes the song id. For example, id
        // 12 loads chanttext12.html.
        chantWebView.loadUrl("file:///android_asset/chanttext" + song.getId() + ".html");
        songView.setText(song.getTitle());
        smallSongView.setText(song.getTitle() + "\n" + song.getUsername());
        // Reset the current song position

        currentTimeView.setText("00:00");
        seekBar.setValue(0);
        // The duration is turned from milliseconds into seconds and padded to two digits. For
        // example, 185000 ms gives 185 s, shown as "03:05". Songs of 100 minutes or more show
        // three minute digits.
        long duration = song.getDuration() / 1000;
        String minutes = String.valueOf((int) (duration / 60));
        String seconds = String.valueOf((int) (duration % 60));

        if (minutes.length() < 2) {
            minutes = "0" + minutes;
        }

        if (seconds.length() < 2) {
            seconds = "0" + seconds;
        }
        durationView.setText(minutes + ":" + seconds);
        boolean sameTrack = false;
        // With forcePlay, a different song is selected and played. For the song the player already
        // holds, only the icons are synced, unless no media player exists, in which case it is
        // selected and played again.
        if (forcePlay) {
            Song current = PlayerManager.getInstance().getCurrentSong();
            if (current != null && current.getId() == song.getId()) {
                sameTrack = true;
            }
            if (!sameTrack) {
                if (PlayerManager.getInstance().selectSong(song))
                    sendPlayerAction(".action.PLAY");
            } else {
                MediaPlayer mediaPlayer = PlayerManager.getInstance().getMediaPlayer();
                if (mediaPlayer != null) {
                    updatePlayIcons(mediaPlayer.isPlaying());
                } else {
                    updatePlayIcons(false);
                    if (PlayerManager.getInstance().selectSong(song))
                        sendPlayerAction(".action.PLAY");
                }
            }

        }

    }

    /**
     * Receives player state broadcasts
     */
    private class PlayerStateReceiver extends BroadcastReceiver {

        public PlayerStateReceiver() {
            super();

        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            try {

                if (intent == null) {
                    return;
                }
                final String action = intent.getAction();
                if (StringUtils.isEmpty(action)) {
                    return;
                }
                if (action.equals(getPackageName() + ".action.ACTION_BROADCAST_PLAYER")) {

                    // The "action" extra carries the full package-prefixed player action name.
                    // This broadcast's own action only identifies it as player state.
                    String actionPlay = intent.getStringExtra("action");
                    Logger.debug(TAG, "=======>actionPlay=" + actionPlay);


                    if (StringUtils.isEmpty(actionPlay)) {
                        // no player action to handle
                    } else if (actionPlay
                            .equals(getPackageName() + ".action.NEXT")) {
                        // NEXT only switches the icons to "play". The new song's details are
                        // filled in when a PLAY broadcast arrives.
                        updatePlayIcons(false);
                    } else if (actionPlay
                            .equals(getPackageName() + ".action.LOADING") || actionPlay
                            .equals(getPackageName() + ".action.DIMISS_LOADING")) {
                        // loading states need no UI change here
                    } else if (actionPlay
                            .equals(getPackageName() + ".action.PAUSE") || actionPlay
                            .equals(getPackageName() + ".action.STOP")) {
                        updatePlayIcons(false);
                        if (actionPlay
                                .equals(getPackageName() + ".action.STOP")) {
                            // STOP also hides the bar, through the same path as the bar's close
                            // button.
                            setPlaybackStopped(true);
                        }

                    } else if (actionPlay
                            .equals(getPackageName() + ".action.PLAY")) {
                        updatePlayIcons(true);
                        final Song song = PlayerManager.getInstance().getCurrentSong();
                        if (song == null) {
                            return;
                        }

                        // The overlay keeps its current visibility, and forcePlay is false, so a
                        // PLAY for the song already shown changes only the icons.
                        showSong(song, listenMusicLayout.getVisibility() == View.VISIBLE, false);
                    } else if (actionPlay.equals(getPackageName() + ".action.UPDATE_POS")) {
                        // Update the position of the now playing layout
                        int currentPos = intent.getIntExtra("pos", -1);
                        Logger.debug(TAG, "==========>currentPos=" + currentPos);
                        Song playingSong = PlayerManager.getInstance().getCurrentSong();
                        if (currentPos <= 0 || playingSong == null) return;
                        // The position is clamped to the duration so the time text and slider
                        // never go past the song's end.
                        if (currentPos > playingSong.getDuration())
                            currentPos = (int) playingSong.getDuration();
                        // For example, 65432 ms becomes 65 s, shown as "01:05".
                        long currentSeconds = currentPos / 1000;
                        String minutes = String.valueOf((int) (currentSeconds / 60));
                        String seconds = String.valueOf((int) (currentSeconds % 60));
                        if (minutes.length() < 2) {
                            minutes = "0" + minutes;
                        }
                        if (seconds.length() < 2) {
                            seconds = "0" + seconds;
                        }
                        currentTimeView.setText(minutes + ":" + seconds);
                        // This scales the position onto the slider's 0 to 1000 range. For example,
                        // 90000 of 180000 gives 0.5 × 1000 = 500.
                        int progress = (int) (((float) currentPos / (float) playingSong.getDuration()) * 1000);

                        seekBar.setValue(progress);

                    }

                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

    }


}
