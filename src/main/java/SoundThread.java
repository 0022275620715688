/*
 * Runs an endless background loop that carries out sound requests MenuScreen posts as static
 * boolean flags, with pendingTrack and pendingLoops as arguments. Each pass lowers every raised
 * flag before acting on it, in a fixed order that puts loads and reloads before a play and a stop
 * after it, then waits until about 100 ms have passed since the pass began. All audio state is
 * shared through MenuScreen: soundData, the songStreams wrapping it, musicPlayer, and
 * currentTrack, which is -1 when nothing is marked as playing.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundThread implements Runnable {
    /**
     * Start time of the current pass, used to pace the loop.
     */
    private static long timer;
    
    public final void run() {
        // Never exits; an exception anywhere in a pass skips the rest of it, including the wait,
        // and the next pass begins at once.
        while (true) {
            SoundThread.timer = System.currentTimeMillis();
            try {
                if (MenuScreen.clearSoundCacheRequested) {
                    // The flag is lowered before the work, so a request raised again while the
                    // work runs stays set for the next pass.
                    MenuScreen.clearSoundCacheRequested = false;
                    clearSoundCache();
                }
                if (MenuScreen.clearCachedSoundRequested) {
                    MenuScreen.clearCachedSoundRequested = false;
                    clearCachedSound(MenuScreen.pendingTrack);
                }
                if (MenuScreen.closePlayerRequested) {
                    MenuScreen.closePlayerRequested = false;
                    closePlayer();
                }
                if (MenuScreen.loadSoundRequested) {
                    MenuScreen.loadSoundRequested = false;
                    loadSound(MenuScreen.pendingTrack);
                }
                if (MenuScreen.reloadSoundsRequested) {
                    MenuScreen.reloadSoundsRequested = false;
                    reloadAllSounds();
                }
                if (MenuScreen.playSoundRequested) {
                    MenuScreen.playSoundRequested = false;
                    playSound(MenuScreen.pendingTrack, MenuScreen.pendingLoops);
                }
                if (MenuScreen.stopPlayerRequested) {
                    MenuScreen.stopPlayerRequested = false;
                    stopPlayer();
                }
                // Poll the request flags roughly every 100 ms
                do {
                    Thread.sleep(2L);
                } while (System.currentTimeMillis() - SoundThread.timer < 100L);
            }
            catch (Exception e) { }
        }
    }
    
    private static void clearSoundCache() {
        closePlayer();
        // songStreams are left untouched, but playSound refuses any track whose soundData slot is
        // null, so cleared tracks cannot play until they are reloaded.
        for (int i = 0; i < MenuScreen.soundData.length; ++i) {
            MenuScreen.soundData[i] = null;
        }
    }
    
    private static void clearCachedSound(final int track) {
        MenuScreen.soundData[track] = null;
    }
    
    private static void closePlayer() {
        if (MenuScreen.musicPlayer != null) {
            try {
                // A started player is stopped before it is closed.
                if (MenuScreen.musicPlayer.getState() == Player.STARTED) {
                    MenuScreen.musicPlayer.stop();
                }
                MenuScreen.musicPlayer.close();
                MenuScreen.musicPlayer = null;
            }
            catch (Exception ex) {
            }
        }
    }
    
    private static void loadSound(final int track) {
        if (MenuScreen.soundData[track] == null) {
            MenuScreen.soundData[track] = GameCanvas.readEntry(track);
        }
    }
    
    private static void reloadAllSounds() {
        clearSoundCache();
        // Every slot is read from the pack opened here, which is closed again after the loop.
        GameCanvas.openPack("/5");
        MenuScreen.songStreams = new ByteArrayInputStream[MenuScreen.soundData.length];
        for (int i = 0; i < MenuScreen.soundData.length; ++i) {
            try {
                // A failed read leaves this slot's data or stream null, and the loop goes on with
                // the next index.
                MenuScreen.soundData[i] = GameCanvas.readEntry(i);
                
                MenuScreen.songStreams[i] = new ByteArrayInputStream(MenuScreen.soundData[i]);
            }
            catch (Exception ex) {}
        }
        GameCanvas.closePack();
    }
    
    private static void playSound(final int track, final int loopCount) {
        // Nothing plays unless soundEnabled is set.
        if (!MenuScreen.soundEnabled) {
            return;
        }
        if (track < 0 || track >= 14) {
            return;
        }
        if (MenuScreen.soundData == null || MenuScreen.soundData[track] == null) {
            return;
        }
        // A repeat of the playing track is ignored, except track 2, which restarts: with track 4
        // started, a new request for 4 returns here, but a request for 2 during track 2 goes on.
        if (MenuScreen.currentTrack != 2 && MenuScreen.currentTrack == track && MenuScreen.currentTrack != -1 && MenuScreen.musicPlayer != null && MenuScreen.musicPlayer.getState() == Player.STARTED) {
            return;
        }
        // While track 12 or 13 is playing, requests for track 5 or 6 are dropped and the current
        // music continues.
        if ((MenuScreen.currentTrack == 12 || MenuScreen.currentTrack == 13) && (track == 6 || track == 5) && MenuScreen.musicPlayer != null && MenuScreen.musicPlayer.getState() == Player.STARTED) {
            return;
        }
        try {
            stopPlayer();
			// Set after stopPlayer, which resets MenuScreen.currentTrack to -1.
			MenuScreen.currentTrack = track;
            closePlayer();
            // Rewinds the stream to its start so the new player reads the whole sound, even if an
            // earlier player consumed it.
            MenuScreen.songStreams[track].reset();
            if (track < 2) {
                MenuScreen.musicPlayer = Manager.createPlayer(MenuScreen.songStreams[track], "audio/x-wav");
                MenuScreen.musicPlayer.realize();
                MenuScreen.musicPlayer.prefetch();
            }
            else {
                MenuScreen.musicPlayer = Manager.createPlayer(MenuScreen.songStreams[track], "audio/midi");
                MenuScreen.musicPlayer.realize();
                MenuScreen.musicPlayer.prefetch();
            }
            final VolumeControl volumeControl = (VolumeControl)MenuScreen.musicPlayer.getControl("VolumeControl");
            if (MenuScreen.muted) {
                volumeControl.setLevel(1);
            }
            else {
                volumeControl.setLevel(100);
            }
            // Per MMAPI, -1 loops without end; a count of 0 makes setLoopCount throw, and the
            // catch below then skips start.
            MenuScreen.musicPlayer.setLoopCount(loopCount);
            MenuScreen.musicPlayer.start();
            Thread.sleep(5L);
        }
        catch (Exception ignored) {}
    }
    
    private static void stopPlayer() {
        if (MenuScreen.currentTrack == -1) {
            return;
        }
        if (MenuScreen.musicPlayer != null) {
            try {
                if (MenuScreen.musicPlayer.getState() == Player.STARTED) {
                    MenuScreen.musicPlayer.stop();
                }
                if (MenuScreen.musicPlayer.getState() == Player.PREFETCHED) {
                    // Deallocating a prefetched player frees its resources but keeps the player
                    // for a later close.
                    MenuScreen.musicPlayer.deallocate();
                }
                // currentTrack becomes -1 only when a player exists and no call threw; with a null
                // player it keeps its value.
                MenuScreen.currentTrack = -1;
            }
            catch (Exception ex) {}
        }
    }
}
