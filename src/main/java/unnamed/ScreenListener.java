package unnamed;

/**
 * Told when the splash screen is done, to create and show the game's own screen.
 */
public interface ScreenListener {

    /**
     * No arguments are passed, so the implementation holds whatever the new screen needs.
     */
    public void createScreen();
}
