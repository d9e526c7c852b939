/*
 * Plays songs in the background as a foreground service that is driven by action intents.
 * onStartCommand maps each action to a method. Starting a track goes through startPlayback and
 * loadAndPlay, which decodes embedded art on a background executor and then returns to the main
 * executor. From there playUri and createPlayer run, and the prepared callback applies the saved
 * equalizer, bass and virtualizer settings before resumePlayback starts sound. PlayerManager
 * supplies the songs and holds the player and effects, and progress, loading and state changes go
 * out as broadcasts. playerState, audioFocus and the preparing flag are shared across these paths.
 */
package com.drarerel.chant.playerservice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.core.app.NotificationCompat;
import androidx.media.session.MediaButtonReceiver;

import com.drarerel.chant.MainActivity;
import com.drarerel.chant.R;

import unnamed.AudioFocusHelper;
import unnamed.AudioFocusListener;
import unnamed.PlaybackPrefs;
import unnamed.Logger;
import unnamed.MediaButtonHelper;
import unnamed.TaskExecutor;
import unnamed.StringUtils;
import unnamed.PlatformSupport;
import unnamed.PlayerManager;
import unnamed.RemoteControlRegistrar;
import unnamed.Song;

/**
 * Implements the focus callbacks so that focus changes reported by AudioFocusHelper are stored in
 * audioFocus and then applied through resumePlayback, which pauses the player or lowers its
 * volume.
 */
public class MusicService extends Service implements AudioFocusListener {

    public static final String TAG = MusicService.class.getSimpleName();

    // Player states
    private static final int STATE_PREPARING = 1;
    /**
     * PLAYING is set by onPrepared, onFocusGained and the paused branch of playTrack. PLAYING and
     * PAUSED are the only states in which seekTo and resumePlayback act.
     */
    private static final int STATE_PLAYING = 2;
    private static final int STATE_PAUSED = 3;
    private static final int STATE_STOPPED = 4;
    /**
     * Every place that sets ERROR calls stopPlayback(true) right after it. Its releasePlayer step
     * sets STOPPED again, so ERROR does not outlast that call.
     */
    private static final int STATE_ERROR = 5;

    // audio focus state of the service:
    private enum AudioFocus {
        NO_FOCUS_NO_DUCK,    // we don't have audio focus, and can't duck
        NO_FOCUS_CAN_DUCK,   // we don't have focus, but can play at a low volume
        FOCUSED              // we have full audio focus
    }

    // 播放进度条更新
    private Handler handler = new Handler();

    /** Our current media state (playing, paused, etc) */
    private int playerState = STATE_STOPPED;

    /**
     * Replaced by playTrack, loadTrack and playPrevious from PlayerManager. loadAndPlay also reads
     * it from a background thread.
     */
    private Song currentTrack;


    /**
     * Decoded from the track's embedded picture in loadMetadata. It is recycled and nulled before
     * each load, so the first notification of a load shows no art.
     */
    private Bitmap albumArt;
    /**
     * We use helper to deal with AudioFocus in a simple way.
     */
    private AudioFocusHelper focusHelper = null;

    /** 上次获取到的焦点  Indicates the last known audio focus state */
    private AudioFocus audioFocus = AudioFocus.NO_FOCUS_NO_DUCK;

    /** Indicates whether a track is currently being loaded. */
    private boolean preparing;

    /** The Android media player   */
    private MediaPlayer mediaPlayer = null;

    /** The current media player notification object  */
    private Notification currentNotification = null;

    /**
     * 通知
     * */
    private Notification activeNotification;
    /**
     * Set in onCreate and used for cancelling and re-posting. showNotification looks up its own
     * NotificationManager instead.
     */
    private NotificationManager notificationManager;

    /** Used to register the media button receiver and the lock screen controls  */
    private AudioManager audioManager;

    /**
     * Media session used where the platform supports it.
     **/
    private MediaSessionCompat mediaSession;

    /**
     * Legacy lock screen remote control for older platforms.
     */
    private RemoteControlClient legacyMediaSession;

    /**
     * Media button receiver component
     */
    private ComponentName receiverComponent;

    /**
     * Any state other than PAUSED or STOPPED counts as active and goes to pausePlayback, which
     * only acts from PLAYING. PAUSED resumes the existing player in place, while STOPPED reloads
     * the current song through playTrack.
     */
    private void togglePlayback() {
        try {
            if (playerState != STATE_PAUSED && playerState != STATE_STOPPED)
                pausePlayback();
            else
                playTrack(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 释放全部
     *
     * @param stopService whether to also leave the foreground and release the media session
     */
    private void releaseAll(boolean stopService) {
        // Pending progress ticks are dropped first, so none fires after the player and art are
        // released.
        handler.removeCallbacksAndMessages(null);
        recycleAlbumArt();
        releasePlayer();
        // With stopService false, only the handler, the art and the player are released. With
        // true, the service also leaves the foreground, removes that notification, tells
        // PlayerManager, and releases the session. Every call shown passes true.
        if (stopService) {
            try {
                stopForeground(true);
                PlayerManager.getInstance().onServiceStopped();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Each release sits in its own try, so a failure in one does not skip the next.
        if (stopService) {
            try {
                if (mediaSession != null) {
                    mediaSession.release();
                    mediaSession = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (activeNotification != null) {
                    notificationManager.cancel(512);
                    activeNotification = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 释放播放器
     */
    private void releasePlayer() {
        try {
            if (mediaPlayer != null) {
                // reset comes before release, and PlayerManager's reference is cleared so it no
                // longer hands out the released player.
                mediaPlayer.reset();
                mediaPlayer.release();
                PlayerManager.getInstance().setMediaPlayer(null);
                PlayerManager.getInstance().onPlayerReleased();
                mediaPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // STOPPED is set even when there was no player. This is why a failure marked ERROR ends as
        // STOPPED after stopPlayback.
        playerState = STATE_STOPPED;
    }

    /**
     * Applies the bass boost and virtualizer settings
     */
    private void applyBassAndVirtualizer() {
        try {
            boolean enabled = PlaybackPrefs.isEqualizerEnabled(this);
            // Priority 0 and the player's audio session id attach both effects to this player
            // only. A constructor failure lands in the outer catch.
            BassBoost bassBoost = new BassBoost(0, mediaPlayer.getAudioSessionId());
            Virtualizer virtualizer = new Virtualizer(0, mediaPlayer.getAudioSessionId());
            // Both strengths must be supported. If either is not, both new effects are released
            // and nothing is handed to PlayerManager.
            if (bassBoost.getStrengthSupported() && virtualizer.getStrengthSupported()) {
                short bass = PlaybackPrefs.getBassStrength(this);
                short virtual = PlaybackPrefs.getVirtualizerStrength(this);
                bassBoost.setEnabled(enabled);
                virtualizer.setEnabled(enabled);

                // The saved strength is multiplied by ten into the effects' 0 to 1000 scale, so a
                // saved 50 becomes 500. The cast to short applies after multiplying.
                bassBoost.setStrength((short) (bass * 10));
                virtualizer.setStrength((short) (virtual * 10));
                PlayerManager.getInstance().setBassBoost(bassBoost);
                PlayerManager.getInstance().setVirtualizer(virtualizer);
            } else {
                try {
                    bassBoost.release();
                    virtualizer.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the saved band levels
     *
     * @param equalizer the equalizer to configure
     */
    private void applySavedBands(Equalizer equalizer) {
        if (equalizer != null) {
            // Levels are stored as a colon-separated list where position i is the level of band i.
            // For example, "300:-150:0" sets band 0 to 300, band 1 to -150 and band 2 to 0.
            String bands = PlaybackPrefs.getBandLevels(this);
            if (!StringUtils.isEmpty(bands)) {
                String[] split = bands.split(":");
                if (split != null && split.length > 0) {
                    int length = split.length;
                    for (int i = 0; i < length; i++) {
                        // A non-numeric entry throws NumberFormatException here. Nothing in this
                        // method or applySavedPreset catches it, so it reaches the catch in
                        // setupEqualizer.
                        equalizer.setBandLevel((short) i, Short.parseShort(split[i]));
                    }
                    // The preset count is saved only when band levels were applied.
                    PlaybackPrefs.setPresetCount(this, String.valueOf(equalizer.getNumberOfPresets()));
                }
            }
        }
    }

    /**
     * @param mediaUri: music url
     * @return whether preparation was started
     */
    private boolean playUri(Uri mediaUri) {
        // Every URI gets a fresh player. If createPlayer fails, it has already run stopPlayback,
        // which leaves mediaPlayer null, so this method returns false.
        createPlayer();
        try {
            if (mediaPlayer != null) {
                mediaPlayer.setDataSource(this, mediaUri);
                // prepareAsync returns at once. Sound starts later from the prepared listener, and
                // PREPARING holds until then.
                playerState = STATE_PREPARING;
                mediaPlayer.prepareAsync();
                return true;
            }
        } catch (Exception ioe) {
            ioe.printStackTrace();
            // A bad data source stops playback and the foreground service entirely.
            stopPlayback(true);
        }
        return false;
    }

    /**
     * Sets up the media session, or the legacy lock screen controls on older platforms.
     */
    private void updateMediaSession() {
        // Where sessions are supported, the session is rebuilt on every load. The old one is
        // released and a new one is tied to MediaButtonReceiver through a media-button broadcast.
        // showNotification requires this session to be non-null.
        if (PlatformSupport.supportsMediaSession()) {
            try {
                if (mediaSession != null) {
                    mediaSession.release();
                    mediaSession = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                ComponentName componentName = new ComponentName(getPackageName(), MediaButtonReceiver.class.getName());
                Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                intent.setComponent(componentName);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                mediaSession = new MediaSessionCompat(this, TAG, componentName, pendingIntent);
                mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            // The legacy path needs a track. The RemoteControlClient is created and registered
            // once; later loads only update its state, flags and metadata.
            if (currentTrack != null) {
                try {
                    String artistName = currentTrack.getArtist();
                    // An empty artist, or "<unknown>" in any letter case, is shown as the
                    // title_unknown string. showNotification uses the same rule.
                    if (StringUtils.isEmpty(artistName) || artistName.equalsIgnoreCase("<unknown>"))
                        artistName = getString(R.string.title_unknown);
                    MediaButtonHelper.registerReceiver(audioManager, receiverComponent);
                    if (legacyMediaSession == null) {
                        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                        intent.setComponent(receiverComponent);
                        legacyMediaSession = new RemoteControlClient(PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE));
                        RemoteControlRegistrar.register(audioManager, legacyMediaSession);
                    }
                    legacyMediaSession.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                    legacyMediaSession.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS | RemoteControlClient.FLAG_KEY_MEDIA_PLAY
                            | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_STOP | RemoteControlClient.FLAG_KEY_MEDIA_NEXT);
                    // editMetadata(true) starts from empty metadata, so fields of the previous
                    // track do not carry over.
                    RemoteControlClient.MetadataEditor metadataBuilder = legacyMediaSession.editMetadata(true);
                    metadataBuilder.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, artistName).putString(MediaMetadataRetriever.METADATA_KEY_AUTHOR, artistName)
                            .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, currentTrack.getTitle()).putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, currentTrack.getDuration());
                    if (albumArt != null) {
                        // A recycled bitmap has no pixels left, so it is skipped rather than
                        // passed on.
                        if (!albumArt.isRecycled())
                            metadataBuilder.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, albumArt);
                    }
                    metadataBuilder.apply();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void showNotification() {
        // Does nothing without a track, or without a session where sessions are supported. The
        // call in onCreate is one such case, since no track is set yet.
        if (currentTrack != null && (mediaSession != null || !PlatformSupport.supportsMediaSession())) {
            try {
                if (PlatformSupport.supportsMediaSession()) {
                    // The session is activated on the first notification after updateMediaSession
                    // creates it.
                    if (mediaSession != null && !mediaSession.isActive())
                        mediaSession.setActive(true);
                }
                final String packageName = getPackageName();
                Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Tapping the notification opens MainActivity in a new task. FLAG_CANCEL_CURRENT
                // replaces any earlier pending intent with request code 100.
                PendingIntent activityIntent = PendingIntent.getActivity(getApplicationContext(), 100, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                NotificationManager notificationService = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                String channelId = "com.drarerel.chant";
                // Android 8 and later require a channel. Creating one with an existing id does not
                // add a duplicate, and low importance keeps it silent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    int importance = NotificationManager.IMPORTANCE_LOW;
                    NotificationChannel notificationChannel = new NotificationChannel(channelId, "Buddha Chant Machine", importance);
                    notificationChannel.setDescription("Chant Player");
                    notificationChannel.setShowBadge(false);
                    notificationService.createNotificationChannel(notificationChannel);
                }
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
                notificationBuilder.setChannelId(channelId);
                notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                int playPauseResId = R.drawable.ic_play_arrow_white_36dp;
                notificationBuilder.setSmallIcon(R.drawable.ic_play_arrow_white_36dp);
                notificationBuilder.setColor(getResources().getColor(R.color.main_color));
                notificationBuilder.setShowWhen(false);
                String artistName = currentTrack.getArtist();
                if (StringUtils.isEmpty(artistName) || artistName.equalsIgnoreCase("<unknown>"))
                    artistName = getString(R.string.title_unknown);
                // if android version support mediaSession we utilise them
                if (PlatformSupport.supportsMediaSession()) {
                    MediaMetadataCompat metaData = new MediaMetadataCompat.Builder()
                            .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, albumArt)
                            .putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, albumArt)
                            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentTrack.getTitle())
                            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artistName).build();
                    mediaSession.setMetadata(metaData);
                }
                // All three broadcasts use request code 100 but differ by action, so PendingIntent
                // keeps them apart. They are addressed to MusicIntentReceiver.
                Intent intNext = new Intent(this, MusicIntentReceiver.class);
                intNext.setAction(packageName + ".action.NEXT");
                PendingIntent nextPlayingIntent = PendingIntent.getBroadcast(this, 100, intNext, PendingIntent.FLAG_IMMUTABLE);

                Intent intClose = new Intent(this, MusicIntentReceiver.class);
                intClose.setAction(packageName + ".action.STOP");
                PendingIntent closePlayingIntent = PendingIntent.getBroadcast(this, 100, intClose, PendingIntent.FLAG_IMMUTABLE);

                Intent intPause = new Intent(this, MusicIntentReceiver.class);
                intPause.setAction(packageName + ".action.TOGGLE_PLAYBACK");
                PendingIntent playOrPauseIntent = PendingIntent.getBroadcast(this, 100, intPause, PendingIntent.FLAG_IMMUTABLE);
                // The play or pause icon is taken from PlayerManager at build time. The
                // notification is rebuilt on pause, on start and after preparation, so the icon
                // follows those changes.
                notificationBuilder.addAction((PlayerManager.getInstance().isPlaying() ? R.drawable.ic_pause_white_36dp : playPauseResId), "Pause", playOrPauseIntent);
                notificationBuilder.addAction(R.drawable.ic_skip_next_white_36dp, "Next", nextPlayingIntent);
                notificationBuilder.addAction(R.drawable.ic_close_white_36dp, "Close", closePlayingIntent);
                androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();
                if (PlatformSupport.supportsMediaSession()) {
                    if (mediaSession != null)
                        mediaStyle.setMediaSession(mediaSession.getSessionToken());
                }
                // Indexes 0, 1 and 2 follow the order of addAction: play/pause, next, close.
                mediaStyle.setShowActionsInCompactView(0, 1, 2);
                notificationBuilder.setStyle(mediaStyle);
                notificationBuilder.setContentTitle(currentTrack.getTitle());
                notificationBuilder.setContentText(currentTrack.getArtist());
                notificationBuilder.setSubText("Sample Chant Society");
                if (albumArt != null)
                    notificationBuilder.setLargeIcon(albumArt);
                notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                currentNotification = notificationBuilder.build();
                currentNotification.contentIntent = activityIntent;
                // FLAG_NO_CLEAR keeps the notification from being swiped or cleared. Id 100 is the
                // same id refreshNotification re-posts under.
                currentNotification.flags |= Notification.FLAG_NO_CLEAR;
                startForeground(100, currentNotification);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A preset is used only when the saved value is numeric and within zero to the preset count
     * minus one; otherwise the band list applies. With 5 presets, a saved "2" selects preset 2,
     * while "7" or an empty value falls back to applySavedBands.
     */
    private void applySavedPreset(Equalizer mEqualizer) {
        if (mEqualizer != null) {
            String savedPreset = PlaybackPrefs.getPreset(this);
            if (!StringUtils.isEmpty(savedPreset) && StringUtils.isNumeric(savedPreset)) {
                short preset = Short.parseShort(savedPreset);
                int numberOfPresets = mEqualizer.getNumberOfPresets();
                if (numberOfPresets > 0 && preset < numberOfPresets && preset >= 0) {
                    try {
                        mEqualizer.usePreset(preset);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else applySavedBands(mEqualizer);
            } else applySavedBands(mEqualizer);
        }
    }

    private void loadMetadata() {
        // Runs on the background executor. Without an embedded picture, albumArt stays null
        // because loadAndPlay already cleared it, and the retriever is released in every case.
        MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
        try {
            metadataRetriever.setDataSource(this, currentTrack.getUri());
            byte[] art = metadataRetriever.getEmbeddedPicture();
            if (art != null)
                albumArt = BitmapFactory.decodeByteArray(art, 0, art.length);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                metadataRetriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The preparing flag blocks a second load until the main-thread step of loadAndPlay or
     * stopPlayback clears it. Focus is requested before anything loads.
     */
    private synchronized void startPlayback() {
        updateAudioFocus();
        if (!preparing) {
            playerState = STATE_STOPPED;
            preparing = true;
            if (currentTrack == null) {
                playerState = STATE_ERROR;
                stopPlayback(true);
            } else {
                // Releases the running player when PlayerManager reports playback. loadAndPlay
                // releases it again anyway.
                if (PlayerManager.getInstance().isPlaying())
                    releasePlayer();
                loadAndPlay();
            }
        }
    }

    /**
     * 加载和播放
     *  Load a media file and start playing.
     */
    private synchronized void loadAndPlay() {
        // Order matters: the old player and art are released, then the session is rebuilt, and
        // only then is the notification shown, since it needs that session. Listeners are told
        // LOADING before work moves off the main thread.
        if (currentTrack != null) {
            try {
                if (legacyMediaSession != null)
                    if (!PlatformSupport.supportsMediaSession())
                        legacyMediaSession.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
            } catch (Exception e) {
                e.printStackTrace();
            }
            releasePlayer();
            recycleAlbumArt();
            updateMediaSession();
            showNotification();
            broadcastAction(".action.LOADING");
            PlayerManager.getInstance().setLoading(true);
            // On the background thread, art is decoded and the notification is re-posted with it.
            // The main executor then clears preparing and creates the player, so MediaPlayer is
            // always built on the main thread.
            TaskExecutor.getInstance().getBackgroundExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    loadMetadata();
                    showNotification();
                    final Uri uri = currentTrack.getUri();
                    Logger.debug(TAG, "=========>uriStream=" + uri);
                    TaskExecutor.getInstance().getMainExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            preparing = false;
                            // An empty URI string dismisses the loading state, marks an error and
                            // stops the service.
                            if (!StringUtils.isEmpty(uri.toString())) {
                                playUri(uri);
                            } else {
                                broadcastAction(".action.DIMISS_LOADING");
                                playerState = STATE_ERROR;
                                PlayerManager.getInstance().setLoading(false);
                                stopPlayback(true);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Schedule progress updates
     */
    private void scheduleProgressUpdate() {
        // Each tick broadcasts UPDATE_POS with the position in milliseconds and reschedules while
        // the position is short of the duration. With a duration of 180000, a tick at 179400
        // schedules one more, and a tick at 180000 ends the chain. A null player also ends it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mediaPlayer != null) {
                    if (currentTrack != null) {
                        try {
                            int position = mediaPlayer.getCurrentPosition();
                            broadcastActionWithPos(".action.UPDATE_POS", position);
                            if (position < currentTrack.getDuration()) scheduleProgressUpdate();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }, 1000);
    }

    /**
     * A transient gain while PAUSED resumes playback. Otherwise only an already PLAYING state is
     * resumed, which restores full volume after ducking; a full gain while paused leaves the
     * player paused.
     */
    @Override
    public void onFocusGained(int status) {
        try {
            audioFocus = AudioFocus.FOCUSED;
            if ((playerState == STATE_PAUSED && status == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT))
                this.playerState = STATE_PLAYING;
            if (playerState == STATE_PLAYING) {
                resumePlayback();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The new focus is stored, and if the player is running resumePlayback applies it. Without
     * ducking, this pauses and drops the progress ticks; with ducking, the volume drops to 0.1.
     */
    @Override
    public int onFocusLost(boolean canDuck) {
        // The value returned is the player state from before the call.
        final int previousState = playerState;
        try {
            audioFocus = canDuck ? AudioFocus.NO_FOCUS_CAN_DUCK : AudioFocus.NO_FOCUS_NO_DUCK;
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    resumePlayback();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return previousState;
    }

    /**
     * Focus is requested only when not already held. If the request is denied, audioFocus stays
     * unfocused and resumePlayback will not start the player.
     */
    private void updateAudioFocus() {
        try {
            if (audioFocus != null && audioFocus != AudioFocus.FOCUSED) {
                if (focusHelper != null) {
                    if (focusHelper.requestFocus()) {
                        audioFocus = AudioFocus.FOCUSED;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-posts the last built notification under id 100 without rebuilding it, so its content and
     * icons stay as they were.
     */
    private void refreshNotification() {
        try {
            if (currentNotification != null) {
                notificationManager.notify(100, currentNotification);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The leading showNotification does nothing because no track is set yet. The managers, focus
     * helper and receiver component created here are used by all later commands.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        showNotification();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        focusHelper = new AudioFocusHelper(getApplicationContext(), this);
        receiverComponent = new ComponentName(this, MusicIntentReceiver.class);
    }

    /**
     * Releases everything, leaves the foreground, and then gives up audio focus if it is held.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseAll(true);
        try {
            releaseFocus();
        } catch (Exception e) {
            e.printStackTrace();
        }
        currentNotification = null;
    }

    /**
     * Focus is requested for every command, including pause and stop. START_NOT_STICKY means the
     * system does not recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        updateAudioFocus();
        final String packageName = getPackageName();
        final String intentAction = intent.getAction();
        if (StringUtils.isEmpty(intentAction)) return START_NOT_STICKY;

        if (intentAction.equals(packageName + ".action.TOGGLE_PLAYBACK")) {
            togglePlayback();//切换播放和暂停
        } else if (intentAction.equals(packageName + ".action.PLAY")) {
            playTrack(true);//播放当前
        } else if (intentAction.equals(packageName + ".action.PAUSE")) {
            pausePlayback();//暂停
        } else if (intentAction.equals(packageName + ".action.NEXT")) {
            loadTrack(false);//播放下一首
        } else if (intentAction.equals(packageName + ".action.STOP")) {
            stopPlayback(true);
        } else if (intentAction.equals(packageName + ".action.PREVIOUS")) {
            playPrevious();//播放上一首
        } else if (intentAction.equals(packageName + ".action.ACTION_SEEK")) {
            // A missing extra yields -1, which seekTo ignores together with 0.
            int pos = intent.getIntExtra("pos", -1);
            seekTo(pos);
        } else if (intentAction.equals(packageName + ".action.SHUFFLE")) {
            boolean shuffle = intent.getBooleanExtra("value", false);
            PlaybackPrefs.setShuffle(this, shuffle);
            broadcastAction(".action.UPDATE_STATUS");
        } else if (intentAction.equalsIgnoreCase(packageName + ".action.UPDATE_STATUS")) {
            refreshNotification();
        }
        return START_NOT_STICKY;
    }

    private void playPrevious() {
        try {
            currentTrack = PlayerManager.getInstance().previousSong(this);
            if (currentTrack != null) startPlayback();
            else {
                playerState = STATE_ERROR;
                stopPlayback(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Seeks only while PLAYING or PAUSED and for a positive position, so requests during
     * preparation or to position 0 are dropped.
     */
    private void seekTo(final int pos) {
        try {
            if ((playerState == STATE_PLAYING || playerState == STATE_PAUSED) && pos > 0) {
                if (mediaPlayer != null) {
                    mediaPlayer.seekTo(pos);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * preparing is cleared first so that startPlayback can run again after any stop, including
     * stops from failures during loading.
     */
    private void stopPlayback(boolean stopService) {
        preparing = false;
        try {
            releaseAll(stopService);
            if (legacyMediaSession != null)
                if (!PlatformSupport.supportsMediaSession())
                    legacyMediaSession.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
            broadcastAction(".action.STOP");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * -1 marks "no position", so broadcastActionWithPos adds no pos extra.
     */
    private void broadcastAction(String action) {
        broadcastActionWithPos(action, -1);
    }

    /**
     * All events share one broadcast action, and the event name travels in the "action" extra with
     * the package name prefixed. For example, ".action.UPDATE_POS" at 42000 sends action equal to
     * the package plus ".action.UPDATE_POS" and pos 42000.
     */
    public void broadcastActionWithPos(String action, int pos) {
        try {
            Intent mIntent = new Intent(getPackageName() + ".action.ACTION_BROADCAST_PLAYER");
            if (pos != -1) mIntent.putExtra("pos", pos);
            mIntent.putExtra("action", getPackageName() + action);
            sendBroadcast(mIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Without a playlist or a current song, the service stops. STOPPED, PLAYING or an explicit
     * start reload the current song from the beginning and broadcast NEXT, while PAUSED resumes in
     * place. PREPARING or ERROR without a start request only update the legacy lock screen state.
     */
    private void playTrack(boolean isStartRequested) {
        if (PlayerManager.getInstance().getPlaylist() == null) {
            playerState = STATE_ERROR;
            stopPlayback(true);
            return;
        }
        currentTrack = PlayerManager.getInstance().getCurrentSong();
        if (currentTrack == null) {
            playerState = STATE_ERROR;
            stopPlayback(true);
            return;
        }
        if (playerState == STATE_STOPPED || playerState == STATE_PLAYING || isStartRequested) {
            startPlayback();
            broadcastAction(".action.NEXT");
        } else if (playerState == STATE_PAUSED) {
            playerState = STATE_PLAYING;
            resumePlayback();
            showNotification();
        }
        if (legacyMediaSession != null)
            if (!PlatformSupport.supportsMediaSession())
                legacyMediaSession.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
    }

    /**
     * 加载下一首歌曲
     *
     * @param isFromComplete whether the previous song finished playing
     */
    private void loadTrack(boolean isFromComplete) {
        // isFromComplete is passed to nextSong. It is true from the completion listener and false
        // for the NEXT action and after a failed pause.
        try {
            currentTrack = PlayerManager.getInstance().nextSong(this, isFromComplete);
            if (currentTrack != null) startPlayback();
            else {
                playerState = STATE_ERROR;
                stopPlayback(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pauses only from PLAYING. A failure during pause moves on to the next track. Without a track
     * or a player, the service is stopped, so a pause before any player exists ends it.
     */
    private void pausePlayback() {
        if (currentTrack != null) {
            if (mediaPlayer != null) {
                try {
                    if (playerState == STATE_PLAYING) {
                        playerState = STATE_PAUSED;
                        mediaPlayer.pause();
                        showNotification();
                        broadcastAction(".action.PAUSE");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    loadTrack(false);
                }
                // Update the lock screen controls
                if (legacyMediaSession != null)
                    if (!PlatformSupport.supportsMediaSession())
                        legacyMediaSession.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
                return;
            }
        }
        playerState = STATE_ERROR;
        stopPlayback(true);
    }

    /**
     * Focus is given up only when held, and audioFocus changes only when the helper reports
     * success.
     */
    private void releaseFocus() {
        try {
            if (audioFocus != null && audioFocus == AudioFocus.FOCUSED) {
                if (focusHelper != null) {
                    if (focusHelper.abandonFocus()) {
                        audioFocus = AudioFocus.NO_FOCUS_NO_DUCK;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A partial wake lock keeps the CPU running while the screen is off. The prepared listener
     * starts playback, the completion listener loads the next track, and the error listener stops
     * the service.
     */
    private void createPlayer() {
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    broadcastAction(".action.DIMISS_LOADING");
                    PlayerManager.getInstance().setLoading(false);
                    playerState = STATE_PLAYING;
                    setupEqualizer();
                    resumePlayback();
                    showNotification();
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    playerState = STATE_STOPPED;
                    loadTrack(true);
                    broadcastAction(".action.NEXT");
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    try {
                        PlayerManager.getInstance().setLoading(false);
                        Logger.error(TAG, "Error: what=" + String.valueOf(what) + ", extra=" + String.valueOf(extra));
                        broadcastAction(".action.DIMISS_LOADING");

                        playerState = STATE_ERROR;

                        stopPlayback(true);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Returning true marks the error handled, so MediaPlayer does not also call
                    // the completion listener, which would load the next track.
                    return true;
                }
            });
            // Play through the music stream
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Share the player with the manager
            PlayerManager.getInstance().setMediaPlayer(mediaPlayer);
        } catch (Exception e) {
            e.printStackTrace();
            playerState = STATE_ERROR;
            stopPlayback(true);
        }
    }

    /**
     * Does nothing without a player or outside PLAYING and PAUSED. Without focus and without
     * ducking, a running player is paused and the ticks are dropped; ducking sets volume 0.1, and
     * full focus sets 1.0.
     */
    private void resumePlayback() {
        try {
            if (mediaPlayer != null) {
                if (playerState == STATE_PLAYING || playerState == STATE_PAUSED) {
                    if (audioFocus == AudioFocus.NO_FOCUS_NO_DUCK) {
                        if (mediaPlayer.isPlaying()) {
                            pausePlayback();
                            handler.removeCallbacksAndMessages(null);
                        }
                        return;
                    } else if (audioFocus == AudioFocus.NO_FOCUS_CAN_DUCK)
                        mediaPlayer.setVolume(0.1f, 0.1f);
                    else
                        mediaPlayer.setVolume(1.0f, 1.0f); // we can be loud
                    // Starts only a player that is not running, so volume changes during playback
                    // do not start a second progress chain or rebroadcast PLAY.
                    if (!mediaPlayer.isPlaying()) {
                        mediaPlayer.start();
                        scheduleProgressUpdate();
                        showNotification();
                        broadcastAction(".action.PLAY");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置均衡器
     */
    private void setupEqualizer() {
        // Runs from onPrepared for each new player. The enabled preference controls the equalizer
        // here and also bass and virtualizer; a failure creating the equalizer skips those two
        // effects as well.
        boolean enabled = PlaybackPrefs.isEqualizerEnabled(this);
        try {
            Equalizer mEqualizer = new Equalizer(0, mediaPlayer.getAudioSessionId());
            mEqualizer.setEnabled(enabled);
            applySavedPreset(mEqualizer);
            PlayerManager.getInstance().setEqualizer(mEqualizer);
            applyBassAndVirtualizer();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * recycle frees the bitmap's pixels right away, and nulling the field keeps callers from
     * drawing a recycled bitmap.
     */
    private void recycleAlbumArt() {
        try {
            if (albumArt != null) {
                albumArt.recycle();
                albumArt = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
