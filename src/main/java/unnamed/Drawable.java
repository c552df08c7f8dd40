/*
 * Anything GameCanvas can hold as its current screen and paint each frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Drawable {

  public void paint(Graphics g);
}
