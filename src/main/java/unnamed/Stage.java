package unnamed;

import javax.microedition.lcdui.Graphics;

/*
 * basic interface "可绘制"
 * provide paint & update function
 */
public interface Stage extends Drawable{
     /**
     * An onscreen stage may be drawn to the graphics object provided.
     * @param g The graphics object to draw to.
     */
    void paint(Graphics g);

    /**
     * Updates the logic of the stage.
     */
    void update();
}
