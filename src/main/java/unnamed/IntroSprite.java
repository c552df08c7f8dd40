package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The intro flyer moves left and down until x drops below 60, then plays the idle sprite's
 * animation once.
 */
public class IntroSprite extends PositionedActor {

    private byte state = 0x00;
    private byte speed = 12;
    private AnimatedSprite flyer = new AnimatedSprite("e2", Resources.screenWidth - 60,
            45);
    private AnimatedSprite idleSprite = new AnimatedSprite("e1", 55, 75);
    private byte index = 0;

    public IntroSprite(int i) {
        index = (byte) i;
        posX = flyer.getPosX();
        posY = flyer.getPosY();
        flyer.load();
        idleSprite.load();
    }

    /**
     * Moves the flyer to the left until it passes x = 60, then plays the
     * second sprite's animation once
     *
     * @param g
     */
    public void render(Graphics g) {
        if (state == 0x00) {
            // Speed slows from 12 by one each frame until it reaches 8, then stays there.
            if (speed > 8) {
                speed--;
            }
            posX -= speed;
            posY++;
            if (posX < 60) {
                state = 0x01;
            }
            flyer.setPosX(posX);
            flyer.setPosY(posY);
            flyer.render(g);
        } else {
            // Rendering stops once the animation finishes, and isDone then reports true.
            if (!idleSprite.isFinished()) {
                idleSprite.render(g);
            }
        }
    }
    /**
     * if sprite is done animating
     *
     * @return
     */
    public boolean isDone() {
        return idleSprite.isFinished();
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
