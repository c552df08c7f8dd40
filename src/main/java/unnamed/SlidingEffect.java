/*
 * Two-phase effect. An image slides right from x 25, slowing from 20 toward 10 pixels per render,
 * until it passes screenWidth - 60. After that the e4 sprite plays until it reports finished,
 * which isDone passes on.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * 过渡动画效果
 */
public class SlidingEffect extends PositionedActor {

    private byte state = 0x00;
    private byte speed = 20;
    private Image image = Resources.loadCachedImage("eff_2");
    private AnimatedSprite sprite = new AnimatedSprite("e4", Resources.screenWidth - 60,
            72);
    private byte index = 0;

    public SlidingEffect(int i) {
        index = (byte) i;
        posX = 25;
        posY = 53;
        sprite.load();
    }

    public void render(Graphics g) {
        if (state == 0x00) {
            if (speed > 10) {
                speed--;
            }
            // The steps go 19, 18 and so on down to 10, then stay at 10.
            posX += speed;
            if (posX > Resources.screenWidth - 60) {
                state = 0x01;
            }
            g.drawImage(image, posX, posY, Graphics.TOP | Graphics.LEFT);
        } else {
            if (!sprite.isFinished()) {
                sprite.render(g);
            }
        }
    }

    /**
     * if sprite is done animating
     *
     * @return
     */
    public boolean isDone() {
        return sprite.isFinished();
    }

    /**
     * Return the index of the sprite
     *
     * @return
     */
    public byte getIndex() {
        return index;
    }
}
