package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * A simple wrapper class for managing sound through the javax.microedition.media API
 *
 */
public class SoundPlayer {

    private Player player;
    private String currentSound;
    public static int volume = 7;
    private VolumeControl volumeControl;

    /**
     * Play a sound, with number of loops
     *
     * @param filename
     * @param loop
     */
    public void play(String filename, int loop) {
        // A volume of zero or less disables all playback.
        if (volume <= 0) {
            return;
        }
        String sound = toResourcePath(filename);
        // For the same track, the existing player is restarted instead of being recreated.
        if (sound.equals(currentSound)) {
            startPlayer(loop, sound);
        } else {
            playTrack(sound, loop, true);
        }
    }

    /**
     * Loads and starts the given track, unless the current player is still
     * running
     *
     * @param track
     */
    private void playTrack(String track, int loop, boolean loadForcefully) {
        // A player that is still running blocks a switch to a new track.
        if (player != null && player.getState() == Player.STARTED) {
            return;
        }
        stop();
        player = createPlayer(track);
        startPlayer(loop, track);
    }

    /**
     * Creates a player instance for the specified resourceId
     *
     * @param resourceId
     * @return Player instance if creation succeeds, null otherwise
     */
    private Player createPlayer(String resourceId) {
        try {
            InputStream trackStream = getClass().getResourceAsStream(resourceId);
            if (trackStream == null) {
                return null;
            }
            Player player = Manager.createPlayer(trackStream, mimeType(resourceId));

            player.realize();
            //prefetch to prepare player for playability
            player.prefetch();

            //init volume control
            volumeControl = (VolumeControl) player.getControl("VolumeControl");
            return player;
        } catch (Exception e) { }
        return null;
    }

    private void startPlayer(int loop, String sound) {
        if (player != null) {
            try {
                // loop count is only set for positive counts or -1 (loop forever)
                if (loop >= 1 || loop == -1) {
                    player.setLoopCount(loop);
                }
                // The volume setting runs 0 to 10 and VolumeControl runs 0 to 100, so it is
                // multiplied by 10.
                if (volumeControl != null) {
                    volumeControl.setLevel(volume * 10);
                }
                player.start();
                currentSound = sound;
            } catch (Exception e) {
            }
        }
    }

    public void stop() {
        if (player != null) {
            try {
                player.stop();
                player.close();
                player = null;
            } catch (MediaException ex) {
            }
        }
        // The current sound is always cleared, so the next play reloads the track.
        currentSound = null;
    }

    /**
     * Converts the filename, to a filename that points to a resource
     *
     * @param filename the filename
     * @return The path of the file, prepends "/" if missing.
     */
    private String toResourcePath(String filename) {
        String path = filename;
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        // A name with no extension is treated as MIDI. For example, "title" becomes "/title.mid".
        if (path.indexOf(".") == -1) {
            path += ".mid";
        }
        return path;
    }

    /**
     * Get the mimetype of the given file.
     *
     * @param filename
     */
    private String mimeType(String filename) {
        return filename.endsWith(".wav") ? "audio/x-wav" : "audio/midi";
    }
}
