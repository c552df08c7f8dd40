/*
 * Checks when the splash sound and the looped game music start and stop, by reading the media
 * objects that the game holds in its fields. launchListening attaches a LineListener to the splash
 * screen's Java Sound Clip, so a test can see whether a START event ever fired; the result goes
 * into a one-element array that the caller owns. music() reads MusicController's player on every
 * call, so each check sees the current Player or null. Tests drive the game with Handset key
 * presses, and where a change happens on another thread they poll with waitUntil within a time
 * limit.
 */
package game;

import static game.Handset.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.media.Player;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

import org.junit.Test;

/** The splash sound and the game music, played by MicroEmulator's media players. */
public class SoundTest {

    /** The Player of MusicController's SoundPlayer, or null when nothing is loaded. */
    static Player music() throws Exception {
        return (Player) get(getStatic("MusicController", "player"), "player");
    }

    static void waitForFirstFrame(final Object splash) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The poll succeeds once frameIndex reaches 1, within a 5000 ms limit.
                return ((Integer) get(splash, "frameIndex")).intValue() >= 1;
            }
        }, 5000);
    }

    /** Starts the game to its sound question and records whether the splash sound starts. */
    static Object launchListening(final boolean[] started) throws Exception {
        Object splash = launch();
        Clip clip = (Clip) get(get(splash, "player"), "clip");
        clip.addLineListener(new LineListener() {
            public void update(LineEvent event) {
                // The |= keeps the flag true once any START event arrives, so later STOP or CLOSE
                // events cannot clear it.
                started[0] |= event.getType() == LineEvent.Type.START;
            }
        });
        return splash;
    }

    @Test
    public void theSplashSoundStartsOnTheFirstFrameWhenSoundIsOn() throws Exception {
        boolean[] started = {false};
        Object splash = launchListening(started);
        // For 300 ms before the sound question is answered no START arrives, so the splash sound
        // waits for the answer.
        Thread.sleep(300);
        assertFalse(started[0]);
        press(LEFT_SOFT);
        waitForFirstFrame(splash);
        assertTrue(started[0]);
    }

    @Test
    public void theSplashSoundIsClosedUnplayedWhenSoundIsOff() throws Exception {
        boolean[] started = {false};
        Object splash = launchListening(started);
        Clip clip = (Clip) get(get(splash, "player"), "clip");
        // The right soft key answers sound off: the clip is closed without ever starting, and the
        // splash drops its player reference.
        press(RIGHT_SOFT);
        waitForFirstFrame(splash);
        assertFalse(clip.isOpen());
        assertFalse(started[0]);
        assertNull(get(splash, "player"));
    }

    @Test
    public void aGameModePlaysTheMusicLoopedAndItsMenuStopsIt() throws Exception {
        startMode(0, true);
        Player main = music();
        assertEquals(Player.STARTED, main.getState());
        // In MIDP a loop count of -1 means the player loops indefinitely.
        assertEquals(-1, get(main, "iLoopCount"));
        press(FIRE);
        press(FIRE);
        press(FIRE);
        // The left soft key opens MainMenu, which stops the music: the player ends CLOSED and
        // MusicController no longer holds it.
        press(LEFT_SOFT);
        waitForScreen("MainMenu", 2000);
        assertNull(music());
        assertEquals(Player.CLOSED, main.getState());
    }

    @Test
    public void musicTurnedOffWhileItPlaysStillStopsInTheNextGamesMenu() throws Exception {
        Object game = startMode(0, true);
        Player main = music();
        press(FIRE);
        press(FIRE);
        press(FIRE);
        set(game, "targetBar", (short) 0); // a loss: the music plays on through the result screen
        waitForScreen("LevelResult", 20000);
        press(FIRE);
        press(FIRE);
        press(RIGHT_SOFT);
        Object title = waitForScreen("TitleScreen", 2000);
        // Music is switched off here while the loss's music is still playing, and the player stays
        // STARTED, so the setting alone does not stop it.
        ScreensTest.open(title, 4);
        press(LEFT_SOFT); // music off
        assertEquals(Player.STARTED, main.getState());
        ScreensTest.open(waitForScreen("TitleScreen", 2000), 0);
        press(DOWN);
        press(FIRE); // a new battle: the music, never stopped, plays on
        // The check waits until the load screen has cleared, so the music is seen still playing
        // once the new battle has fully loaded.
        waitFlag(waitForScreen("LevelScreen", 3000), "showingLoadScreen", false);
        assertEquals(Player.STARTED, main.getState());
        press(FIRE);
        press(FIRE);
        press(FIRE);
        press(LEFT_SOFT); // the in-game menu stops it
        waitForScreen("MainMenu", 2000);
        assertEquals(Player.CLOSED, main.getState());
    }

    @Test
    public void endlessModeStopsTheMusicOnceLoaded() throws Exception {
        startToTitle();
        // The two DOWN presses and FIRE open title item 2, and DOWN then FIRE picks its second
        // entry, which leads to a MatchGame with the music still started.
        press(DOWN);
        press(DOWN);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        Object game = waitForScreen("MatchGame", 3000);
        assertEquals(Player.STARTED, music().getState());
        waitFlag(game, "showingLoadScreen", false);
        // the paint that clears the flag stops the music on its next line
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return music() == null;
            }
        }, 1000);
    }

    @Test
    public void withSoundAnsweredOffNothingPlays() throws Exception {
        // Answering the sound question with the right soft key turns sound off; the intro is then
        // passed with FIRE after a short wait.
        start(RIGHT_SOFT);
        waitForScreen("IntroScreen", 15000);
        Thread.sleep(500);
        press(FIRE);
        openMode(0, true);
        // With sound off, opening a mode leaves MusicController with no player.
        assertNull(music());
    }
}
