/*
 * Full-screen canvas base that gives subclasses key mapping, centered multi-line text, resource
 * image loading, a sleep helper and a routine that makes a platform request before ending the
 * MIDlet. Width and height are fixed at 240 by 320 rather than read from the display, and
 * drawLines centers each line against that width.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class BaseCanvas extends Canvas {
    public final int yesKey = 21;

    public final int noKey = 22;
    public int width = 240, height = 320;
    public final String yesLabel = "是";
    public final String noLabel = "否";

    public BaseCanvas() {
        super();
        setFullScreenMode(true);
    }

    public void paint(Graphics g) {
    }

    /**
     * Digit keys and pound pass through unchanged. Other codes are made positive and, unless they
     * then equal yesKey or noKey, replaced by getGameAction. For example, code -21 becomes 21,
     * which is yesKey, so it is returned without a game action lookup.
     */
    public final int mapKey(int code) {
        if ((code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9)
                || (code == Canvas.KEY_POUND)) {
            return code;
        }
        int absCode = Math.abs(code);
        if (absCode != yesKey && absCode != noKey) {
            absCode = getGameAction(code);
        }
        return absCode;
    }

    public final void drawLines(Graphics graphics, String[] lines, int y, int lineHeight) {
        Font font = graphics.getFont();
        for (int i = 0; i < lines.length; i++) {
            graphics.drawString(lines[i], (width - font.stringWidth(lines[i])) / 2,
                    y + i * lineHeight, 0);
        }
    }

    /**
     * Appends .png when the name lacks it and adds a leading slash when the name has no slash. Any
     * failure in createImage leaves the result null, so callers must handle null.
     */
    public final Image loadImage(String name) {
        String fileName = name;
        if (fileName.indexOf(".png") == -1) {
            fileName += ".png";
        }
        Image image = null;
        try {
            if (fileName.indexOf("/") != -1) {
                image = Image.createImage(fileName);
            } else {
                image = Image.createImage("/" + fileName);
            }

        } catch (Exception e) {
        }
        return image;
    }

    public static final void openPortalAndExit(MIDlet app) {
        try {
            app.platformRequest("http://gameportal.example/gamecms/go/jpgd");
        } catch (Exception e) {
        }
        // Runs even when platformRequest throws, because that exception is swallowed above.
        app.notifyDestroyed();
    }

    public final void sleep(long milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (Exception e) {
        }
    }
}
