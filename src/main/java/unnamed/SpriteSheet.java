/*
 * Holds the image, region, layout and animation tables that AnimatedSprite reads, with equality
 * and hashing based only on name.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Class that defines a sprite sheet
 *
 */
public class SpriteSheet {

    public Image[] images = null;
    public short[][][] regions = null;
    public short[][][] layouts = null;
    public short[][][] animations = null;
    public String name;

    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final SpriteSheet other = (SpriteSheet) obj;
        // Two sheets whose names are both null are equal. The arrays are never compared.
        if (this.name == null ? other.name != null
                : !this.name.equals(other.name)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        int hash = 7;
        // Gives 623 plus the name's hash, or 623 when name is null.
        hash = 89 * hash
                + (this.name != null ? this.name.hashCode() : 0);
        return hash;
    }
}
