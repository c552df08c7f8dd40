package unnamed;

/*
 * 设置音乐 是否可用
 */
public class MusicController {

    private static boolean enabled = true;
    private static SoundPlayer player = new SoundPlayer();
    private static String currentSound;
    private static int loopCount;
    /**
     * Sets whether music is enabled or not
     *
     * @param value the enabled to set
     */
    public static void setEnabled(boolean value) {
        enabled = value;
    }

    /**
     * return true if music enabled
     *
     * @return the enabled
     */
    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * plays sound resource
     *
     * @param path
     * @param loops
     */
    public static void play(String path, int loops) {
        // When music is disabled, play does nothing. A sound that is already playing keeps going
        // until stop, which stops it whatever the setting.
        if (!enabled) {
            return;
        }
        currentSound = path;
        loopCount = loops;
        player.play(path, loops);
    }

    /**
     * stops current sound
     */
    public static void stop() {
        player.stop();
    }
}
