/*
 * Binds SoundboardService through AudioServiceTest's helpers, gives it two tracks, and drives it
 * only with the soundboard's own intent actions. PLAY starts it, a second PLAY restarts from 0,
 * then PAUSE and STOP change its state.
 */
package com.E.L.I.lab.dev3939.andapps008;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    static final String ACTION = "com.E.L.I.lab.dev3939.andapps008.soundboard.action.";

    @Test
    public void playsByItsOwnActionsAndRestartsOnPlay() {
        // Each source lasts 10000 ms and takes 100 ms to prepare, so 3100 ms of looper time leaves
        // the position at 3100 - 100 = 3000.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 100));
        AudioService service = AudioServiceTest.bind(SoundboardService.class);
        service.setPlaylist(AudioServiceTest.twoTracks());

        AudioServiceTest.send(service, ACTION + "PLAY", 1);
        AudioServiceTest.idle(3100);
        assertTrue(service.isPlaying());
        assertEquals(2, service.playerType);
        assertEquals(3000, service.getPosition());

        AudioServiceTest.send(service, ACTION + "PLAY", 1);
        assertTrue(service.isPlaying());
        assertEquals(0, service.getPosition());

        AudioServiceTest.send(service, ACTION + "PAUSE", 0);
        assertTrue(service.isPaused());
        AudioServiceTest.send(service, ACTION + "STOP", 0);
        assertTrue(service.isStopped());
    }
}
