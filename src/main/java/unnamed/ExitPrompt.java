/*
 * Black exit screen showing a centered logo, four centered text lines, and yes and no labels in
 * the bottom corners. noKey ends the MIDlet and yesKey goes through openPortalAndExit.
 * pointerReleased turns touches into those same keys by testing two rectangles in the bottom
 * corners.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class ExitPrompt extends BaseCanvas {

    private Image logo;
    private final String[] menuItems = {"更多精彩游戏", "尽在游戏频道", "",
        "wap.gameportal.example"};
    private MIDlet midlet;
    private int buttonW = 30, buttonH = 40, leftX = 0, rightX, buttonY;

    public ExitPrompt(MIDlet app) {
        this.midlet = app;
        logo = loadImage("last");
    }

    @Override
    public void paint(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
        g.drawImage(logo, width / 2, height / 2, Graphics.VCENTER | Graphics.HCENTER);
        Font font = g.getFont();
        g.setColor(0xffffff);
        int lineHeight = g.getFont().getHeight() + 3;
        // Centers the whole block of menuItems lines vertically, with each line taking the font
        // height plus 3 pixels.
        int initialY = (height - (lineHeight * menuItems.length)) / 2;
        drawLines(g, menuItems, initialY, lineHeight);
        g.setColor(0xffffff);
        g.drawString(yesLabel, 0, height - font.getHeight(), 0);
        g.drawString(noLabel, width - font.stringWidth(noLabel), height - font.getHeight(), 0);
    }

    public void keyPressed(int key) {
        key = mapKey(key);
        if (key == noKey) {
            midlet.notifyDestroyed();
        } else if (key == yesKey) {
            openPortalAndExit(midlet);
        }
    }

    private boolean inRect(int xx, int yy, int x, int y, int w, int h) {
        // Bounds are exclusive, so a touch exactly on a rectangle's edge does not count.
        return xx > x && xx < x + w && yy > y && yy < y + h;
    }

    public void pointerReleased(int x, int y) {
        // The button rectangles are recomputed on each release from the current width and height.
        // Each is 30 wide and 40 tall, flush with the bottom-left or the bottom-right corner.
        buttonY = height - buttonH;
        rightX = width - buttonW;
        if (inRect(x, y, leftX, buttonY, buttonW, buttonH)) {
            keyPressed(yesKey);
        } else if (inRect(x, y, rightX, buttonY, buttonW, buttonH)) {
            keyPressed(noKey);
        }
    }
}
