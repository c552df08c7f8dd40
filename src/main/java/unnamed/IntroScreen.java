/*
 * Draws the background and one highlighted hint line below mid-screen, framed by >> and << markers
 * that move outward as a blink counter advances. Any key recorded in GameCanvas.keysPressed
 * switches to a TitleScreen and drops the image and text held here.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class IntroScreen implements Drawable {
    private Image background = null;
    private String[] hints = { "按任意键继续" };
    private byte cursor = 0;
    private byte blinkTick = 0;
    private byte visibleRows = 1;

    public IntroScreen() {
        background = Resources.loadImage("/bg.png");
    }

    public void paint(Graphics graphics) {
        if (background != null) {
            graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setColor(16776960);
        int lineHeight = GameCanvas.defaultFont.getHeight();
        int startY = Resources.screenHeight / 2;
        // Picks a window of visibleRows lines centered on cursor, clamped first to the start of
        // hints and then to its end.
        int min = cursor - (visibleRows >> 1);
        int max = min + visibleRows;
        if (min < 0) {
            min = 0;
            max = visibleRows;
        }

        if (max > hints.length) {
            max = hints.length;
            min = hints.length - visibleRows;
        }

        for (int i = min; i < max; i++) {
            String str = hints[i];
            if (i == cursor) {
                StringBuffer pre = new StringBuffer();
                StringBuffer suf = new StringBuffer();
                // blinkTick cycles from 0 to 11, so blinkTick>>2 pads 0, 1 or 2 spaces on each
                // side, and each width lasts for four paints.
                for (int s = 0; s < (blinkTick >> 2); s++) {
                    suf.append(' ');
                    pre.append(' ');
                }
                str = ">>" + pre.toString() + str + suf.toString() + "<<";
                pre = null;
                suf = null;
                blinkTick = (byte) (++blinkTick % 12);
            }
            graphics.drawString(str,
                    (Resources.screenWidth - GameCanvas.defaultFont.stringWidth(str)) >> 1,
                    startY + ((i - min) * lineHeight), Graphics.TOP
                            | Graphics.LEFT);
        }
        // Resetting keysPressed keeps the same press from being read again after the screen
        // change.
        if (GameCanvas.keysPressed != 0) {
            GameCanvas.setScreen(new TitleScreen());
            GameCanvas.keysPressed = 0;
            background = null;
            hints = null;
        }
    }
}
