/*
 * A soundboard playback service built on AudioService. It sends each start intent to a playback
 * method according to its action string, and it restarts a sound from the beginning when play is
 * asked for during playback. On API 26 and later it requests transient audio focus that allows
 * ducking through a cached AudioFocusRequest, and on older versions it uses the music stream.
 * requestAudioFocus and releaseAudioFocus keep focusState in step with the result of each call.
 * The playback event hooks do nothing, and the service asks not to be recreated after it is
 * killed.
 */
package com.E.L.I.lab.dev3939.andapps008;

import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    protected AudioFocusRequest audioFocusRequest = null;

    @Override
    final int getLocalType() { return 1; }

    @Override
    final int getRemoteType() { return 2; }

    /**
     * These hooks are final with empty bodies, so no subclass can react to playback events.
     */
    @Override
    protected final void onPlaybackStarted() {
        return;
    }

    @Override
    protected final void onPlaybackPaused() {
        return;
    }
    
    @Override
    protected final void onPlaybackStopped() {
        return;
    }
    
    @Override
    protected final void onPlaybackCompleted() {
        return;
    }

    @Override
    protected final void onProgress(String sourceName, long progress) {
        return;
    }

    @Override
    protected final void onSourceChanged(String sourceName) {
        return;
    }

    @Override
    final void play(Intent intent) {
        //Rewind if we're playing
        if (playbackState == PlaybackState.Playing) {
            // Rewinds only if the current player supports SEEK_TO; otherwise super.play runs
            // without a rewind.
            if (player != null && player.supportsAction(PlaybackControl.Action.SEEK_TO)) {
                player.seekTo(0);
            }
        }

        super.play(intent);
    }

    /*********************** ACTIONS **********************/
    @Override
    public final String getPlayAction() { return "com.E.L.I.lab.dev3939.andapps008.soundboard.action.PLAY"; }
    /**
     * onStartCommand compares incoming intent actions against these strings, so senders must use
     * exactly the same values.
     */
    @Override
    public final String getPauseAction() {
        return "com.E.L.I.lab.dev3939.andapps008.soundboard.action.PAUSE";
    }
    @Override
    public final String getStopAction() {  return "com.E.L.I.lab.dev3939.andapps008.soundboard.action.STOP"; }
    @Override
    public final String getSkipAction() {  return "com.E.L.I.lab.dev3939.andapps008.soundboard.action.SKIP"; }
    @Override
    public final String getRewindAction() {
        return "com.E.L.I.lab.dev3939.andapps008.soundboard.action.REWIND";
    }

    /**** AUDIO FOCUS *****/
    @Override
    final AudioFocusRequest buildAudioFocusRequest() {
        // Built once and cached, so releaseAudioFocus passes the same request object that
        // requestAudioFocus used.
        if (audioFocusRequest == null) {
            // Asks for transient focus that may duck others, accepts delayed gain, and pauses
            // playback rather than ducking it.
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return audioFocusRequest;
    }

    @Override
    final void requestAudioFocus() {
        // AudioFocusRequest exists only from API 26; older versions request focus by stream type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Does nothing if focus is already held. The state becomes Held only when the request
            // succeeds, so a failed or delayed request leaves it unheld and a later call tries
            // again.
            if (focusState != FocusState.Held && focusListener != null) {
                if (focusListener.requestFocus(buildAudioFocusRequest())) {
                    focusState = FocusState.Held;
                }
            }
        }
        else{
            if (focusState != FocusState.Held && focusListener != null) {
                if (focusListener.requestFocus(AudioManager.STREAM_MUSIC)) {
                    focusState = FocusState.Held;
                }
            }
        }
    }

    @Override
    final void releaseAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Releases only while focus is held, and marks it Released only if abandoning
            // succeeds.
            if (focusState == FocusState.Held && focusListener != null) {
                if (focusListener.abandonFocus(buildAudioFocusRequest())) {
                    focusState = FocusState.Released;
                }
            }
        }
        else{
            if (focusState == FocusState.Held && focusListener != null) {
                if (focusListener.abandonFocus()) {
                    focusState = FocusState.Released;
                }
            }
        }
    }

    /*********************** PLAYER CALLBACKS **********************/
    @Override
    public IBinder onBind(Intent intent) {
        // Returns a binder that wraps this service, so bound clients can reach it directly.
        return new ServiceBinder<>(this);
    }

    /**
     * Once the player is prepared, the state becomes Playing and a notification shows the track
     * name followed by the localized "playing" text.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        //Change the playback state
        setPlaybackState(PlaybackState.Playing);

        //Create a new notification
        setNotificationText(getTrackName() + " (" +
                getString(R.string.audio_notification_playing) + ")");
        showNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent dispatches nothing.
        if (intent != null) {
            String action = intent.getAction();
            // Calling equals on the constant string means a null action matches no branch.
            if (getPlayAction().equals(action)) {
                //Request the intent to be played
                play(intent);
            }
            else if (getPauseAction().equals(action)) {
                //Call pause (force)
                pause(true);
            }
            else if (getSkipAction().equals(action)) {
                skip();
            }
            else if (getStopAction().equals(action)) {
                stop();
            }
            else if (getRewindAction().equals(action)) {
                rewind();
            }
            else if ("com.E.L.I.lab.dev3939.andapps008.soundboard.action.URL".equals(action)) {
                handleUrl(intent);
            }
            else if ("com.E.L.I.lab.dev3939.andapps008.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            }
            else if ("com.E.L.I.lab.dev3939.andapps008.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        //Don't let the system recreate it if it gets killed
        return START_NOT_STICKY;
    }
}
