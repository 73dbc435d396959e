// A box that takes part in collisions: the collider of a sprite, or a trigger the level
// file places (ids above 100: mode -1 hint, -2 exit, -3 climbable wall, -4 ledge, -5 push).
public class HitBox {
    public short id;
    public int[] bounds;
    public int x;
    public int y;
    public int health;
    public short left;
    public int right;
    public byte top;
    public int bottom;
    public byte facing;
    public byte mode;
    public byte speed;
    public short count;
    public short delay;
    public String animName;
    public int state;
    public int bitIndex;
    public int reach;

    public HitBox() {
        this.state = -1;
        this.bitIndex = -1;
    }

    public HitBox(short id) {
        this();
        this.id = id;
    }
}
