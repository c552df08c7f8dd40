package unnamed;

import javax.microedition.lcdui.Graphics;

/*
 * 精灵类 动画播放
 * 包括加载,渲染
 */
public class AnimatedSprite extends PositionedActor {

    private SpriteSheet sheet;
    private String key;
    private byte animation;
    private boolean finished = false;
    private short frame;
    private byte tick;
    /**
     * This copies animation at construction time, which is 0. After that, only setAnimation keeps
     * the two fields in step.
     */
    private byte frameSet = animation;

    /**
     * Creates a new animated sprite for the given sprite sheet
     *
     * @param key the key of the sprite sheet
     */
    public AnimatedSprite(String key, int x, int y) {
        this.key = key;
        posX = (short) x;
        posY = (short) y;
    }

    /**
     * Loads the sprite sheet
     */
    public void load() {
        sheet = Resources.loadSpriteData(key);
    }

    /**
     * Draws the sprite
     */
    public void render(Graphics g) {

        // Each animation frame is a layout id followed by a hold count in ticks.
        short layoutId = sheet.animations[frameSet][frame][0];
        //dont render if layout id is invalid
        if (layoutId < sheet.layouts.length) {
            short[][] layout = sheet.layouts[layoutId];
            int numParts = layout.length;
            // Part 0 of a layout is skipped. Each later part is image, region, x, y and transform
            // effect.
            for (int l = 1; l < numParts; l++) {
                short imageId = layout[l][0];
                short regionId = layout[l][1];
                short imageX = layout[l][2];
                short imageY = layout[l][3];
                short effect = layout[l][4];

                int dx = posX + imageX;
                int dy = posY + imageY;
                short[] imageRegion = sheet.regions[imageId][regionId];
                int sx = imageRegion[0];
                int sy = imageRegion[1];
                int sw = imageRegion[2];
                int sh = imageRegion[3];
                g.drawRegion(sheet.images[imageId], sx, sy, sw, sh,
                        effect, dx, dy, Graphics.TOP | Graphics.LEFT);
            }
        }

        tick++;
        // A frame holds for its count plus one ticks. For example, a count of 2 shows the frame
        // for 3 renders.
        if (tick > sheet.animations[frameSet][frame][1]) {
            tick = 0;
            frame++;
            if (frame >= sheet.animations[frameSet].length) {
                frame = 0;
                // finished stays true after the loop wraps, until setFinished clears it.
                finished = true;
            }
        }
    }

    /**
     * Gets the current animation
     * @return the animation
     */
    public byte getAnimation() {
        return animation;
    }

    /**
     * Sets the animation to be played
     * @param animation the animation to set
     */
    public void setAnimation(int animation) {
        this.animation = (byte) animation;
        frameSet = (byte) animation;
        // The frame is reset only if it is out of range for the new animation. Otherwise the frame
        // index carries over.
        if (frame >= sheet.animations[frameSet].length) {
            frame = 0;
        }
    }

    /**
     * Returns true if sprite has played animation through completely and reset
     * back to first frame
     *
     * @return the finished
     */
    public boolean isFinished() {
        return finished;
    }

    /**
     * @param value the finished flag to set
     */
    public void setFinished(boolean value) {
        this.finished = value;
    }

    /**
     * Gets the animation frame in progress
     * @return the frame
     */
    public short getFrame() {
        return frame;
    }

    /**
     * Sets the animation frame
     * @param value the frame to set
     */
    public void setFrame(int value) {
        this.frame = (short) value;
    }
}
