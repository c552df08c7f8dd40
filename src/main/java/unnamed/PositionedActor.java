/*
 * Base class holding a public short screen position that code reads and writes directly or through
 * the getters and setters.
 */
package unnamed;

/*
 * 渲染的基础动画素材
 * 设置X,Y坐标
 */
public abstract class PositionedActor {

    public short posX;
    public short posY;

    public short getPosX() {
        return posX;
    }

    public void setPosX(short posX) {
        this.posX = posX;
    }

    public short getPosY() {
        return posY;
    }

    public void setPosY(short posY) {
        this.posY = posY;
    }
}
