package unnamed;

/**
 * The audio manager, called by other classes to control music playing.
 * 
 */
public class AudioManager {
	
	/**
	 * Stop the music.
	 */
	public static void stop() {
		// Starting a game silences the menu music.
		MusicController.stop();
	}
	
	/**
	 * Play the "main" music.
	 */
	public static void start() {
		MusicController.play("main", -1);
	}
	
}
