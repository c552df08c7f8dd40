/*
 * Shows a full-screen yes/no prompt over whatever was displayed, repainting every 100 ms from its
 * own thread until the user answers. The constructor records the current displayable and takes the
 * screen. A key or tap passes the answer to the listener, ends the repaint loop and restores the
 * recorded displayable.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ConfirmDialog
    extends BaseCanvas implements Runnable {

  private final String[] messages = {
      "是否返回主菜单？"};
  private DismissListener listener;
  private Displayable previous;
  private javax.microedition.lcdui.Display display = null;

  public ConfirmDialog(Display display, DismissListener listener) {
    this.display = display;
    this.listener = listener;
    previous = display.getCurrent();
    display.setCurrent(this);
    new Thread(this).start(); //重绘线程
  }
  public void paint(Graphics g) {
    g.setColor(0x000000);
    g.fillRect(0, 0, width, height);
    final Font font = g.getFont();
    g.setColor(0xffffff);
    int lineHeight = g.getFont().getHeight() + 3;
    // Centers the message block vertically: with height 320 and a 16-pixel font, lineHeight is 19
    // and drawing starts at (320 - 19) / 2 = 150.
    int start = (height - lineHeight * messages.length) / 2;
    drawLines(g, messages,start, lineHeight);
    //drawButtons
    g.setColor(0xffffff);
    g.drawString(yesLabel, 0, height - font.getHeight(), 0);
    g.drawString(noLabel, width - font.stringWidth(noLabel),
                 height - font.getHeight(),
                 0);
  }
  public void keyPressed(int key) {
	  
    final int mappedKey = mapKey(key);
    if (mappedKey == noKey) {
      listener.onResult(false);
      running = false;
      display.setCurrent(previous);
    } else if (mappedKey == yesKey) {
      listener.onResult(true);
      running = false;
      display.setCurrent(previous);
    }
  }
  private boolean running = true;
  private int buttonWidth = 30;
  private int buttonHeight = 40;
  private int leftX = 0;
  private int rightX;
  private int buttonY;

  private boolean isInside(int x, int y,
                          int ix, int iy, int iw, int ih) {
    return x > ix && x < ix + iw && y > iy && y < iy + ih;
  }

  /**
   * Button rectangles are rebuilt from the current size on each tap: a 30×40 area at bottom-left
   * answers yes and the same at bottom-right answers no; points on their edges miss because
   * isInside uses strict comparisons.
   */
  public void pointerReleased(int x, int y) {
    buttonY = height - buttonHeight;
    rightX = width - buttonWidth;
    if (isInside(x, y, leftX, buttonY, buttonWidth, buttonHeight)) {
      keyPressed(yesKey);
    } else if (isInside(x, y, rightX, buttonY, buttonWidth, buttonHeight)) {
      keyPressed(noKey);
    }
  }

  /**
   * 对话框显示期间定时重绘
   */
  public void run() {
    while (running) {
      repaint();
      serviceRepaints();
      sleep(100);
    }
  }
}
