package unnamed;

/**
 * Told which answer closed a yes/no dialog.
 */
public interface DismissListener {

    /**
     * @param yesPressed true for 是 (left soft key), false for 否 (right soft key)
     */
    public void onResult(boolean yesPressed);
}
