import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Rectangle tests of the sprites, and the screen furniture drawn over every screen.
public final class Collision {

    // area shared by two rectangles given as x, y, width, height; 0 when they do not overlap
    public static int overlapArea(int[] a, int[] b) {
        int width = Math.min(a[0] + a[2], b[0] + b[2]) - Math.max(a[0], b[0]);
        int height = Math.min(a[1] + a[3], b[1] + b[3]) - Math.max(a[1], b[1]);
        if (width <= 0 || height <= 0) {
            return 0;
        }
        return width * height;
    }

    // the soft key button with its label: side 1 left, 2 right
    public static void drawSoftkey(Graphics g, Image image, String label, int side) {
        int x = 0;
        if (side == 2) {
            x = KeyMapper.screenWidth - image.getWidth();
        }
        g.setClip(0, 0, KeyMapper.screenWidth, KeyMapper.screenHeight);
        g.drawImage(image, x, KeyMapper.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
        g.setColor(0xffffff);
        g.drawString(label, x + (image.getWidth() >> 1), KeyMapper.screenHeight - 1, Graphics.HCENTER | Graphics.BOTTOM);
    }

    public static void drawHint(Graphics g, String text, int x, int y) {
        g.setClip(0, 0, KeyMapper.screenWidth, KeyMapper.screenHeight);
        g.setColor(0xffffff);
        g.drawString(text, x, y, Graphics.HCENTER | Graphics.TOP);
    }

    // the cursor before a row: dir 1 points right, else left
    public static void drawMarker(Graphics g, int x, int y, int dir) {
        g.setColor(0x00ff00);
        if (dir == 1) {
            g.fillTriangle(x, y, x, y + 10, x + 6, y + 5);
        } else {
            g.fillTriangle(x + 6, y, x + 6, y + 10, x, y + 5);
        }
    }

    // a paging arrow: dir 0 up, 1 down
    public static void drawArrow(Graphics g, int x, int y, int dir) {
        g.setColor(0x007854);
        if (dir == 0) {
            g.fillTriangle(x, y + 6, x + 10, y + 6, x + 5, y);
        } else {
            g.fillTriangle(x, y, x + 10, y, x + 5, y + 6);
        }
    }
}
