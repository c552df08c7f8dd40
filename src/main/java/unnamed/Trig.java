package unnamed;

/**
 * Sine and cosine of an angle in degrees, as fixed point scaled by 2^14 (callers shift the product
 * back by 14). Screen orientation: y grows downwards, so sin(90) = 16384 points down the screen
 * and sin(270) = -16384 points up.
 */
public class Trig {

    public static int sin(int deg) {
        // deg % 360 keeps the sign, so -90 gives -16384. The cast truncates toward zero.
        return (int) (Math.sin(Math.toRadians(deg % 360)) * 16384);
    }

    public static int cos(int deg) {
        return (int) (Math.cos(Math.toRadians(deg % 360)) * 16384);
    }
}
