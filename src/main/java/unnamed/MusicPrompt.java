/*
 * Screen asking whether to turn music on, drawn over the menu tiles with two arrow icons at the
 * bottom. One key mask enables music and the other disables it, and both then switch to the
 * drawable given at construction. The no-argument constructor continues to a new TitleScreen.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MusicPrompt implements Drawable {

    private Drawable next = null;
    private Vector lines = new Vector();
    private Image arrows = null;

    /**
     * Asks whether music should be enabled, then shows the given drawable.
     *
     * @param stage the drawable shown afterwards
     */
    public MusicPrompt(Drawable stage) {
        lines = Resources.wrapText(GameCanvas.defaultFont,
                "是否开启音乐?\n关闭音乐可使耗电越少、游戏更加流畅\n", Resources.screenWidth);
        next = stage;
        arrows = Resources.loadImage("/navigate.png");
        if (Resources.menuTiles == null) {
            Resources.menuTiles = Resources.loadImage("/menutiles.png");
        }
    }

    public MusicPrompt() {
        this(new TitleScreen());
    }

    public void paint(Graphics g) {
        Resources.drawMenuTiles(g);
        int first = 0;
        int last = lines.size();
        int lineHeight = GameCanvas.defaultFont.getHeight();
        // Centers the wrapped lines vertically, with each line one font height tall.
        int startY = (Resources.screenHeight - (last * lineHeight)) >> 1;
        g.setColor(16579092);
        for (int i = first; i < last; i++) {
            String line = String.valueOf(lines.elementAt(i));
            g.drawString(line,
                    ((Resources.screenWidth - GameCanvas.defaultFont.stringWidth(line)) >> 1),
                    startY + ((i - first) * lineHeight),
                    Graphics.TOP | Graphics.LEFT);
        }
        // Draws the two 17-pixel cells of the arrow image with HCENTER anchors at x 17 and at
        // screenWidth - 17, so each icon sits near one bottom corner.
        g.drawRegion(arrows, 17, 0, 17, 17, 0, 17, Resources.screenHeight,
                Graphics.BOTTOM | Graphics.HCENTER);
        g.drawRegion(arrows, 0, 0, 17, 17, 0, Resources.screenWidth - 17,
                Resources.screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
        handleInput();
    }

    /**
     * Only sets the flag through MusicController and does not start or stop any sound. keysPressed
     * is not cleared here.
     */
    private void handleInput() {
        if ((GameCanvas.keysPressed & 0x10000) != 0) {
            if (!MusicController.isEnabled()) {
                MusicController.setEnabled(true);
            }
            GameCanvas.setScreen(next);
        } else if ((GameCanvas.keysPressed & 0x8000) != 0) {
            if (MusicController.isEnabled()) {
                MusicController.setEnabled(false);
            }
            GameCanvas.setScreen(next);
        }
    }
}
