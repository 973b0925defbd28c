/*
 * Holds the shared state of an on-screen sprite: its position, image frames and a list of
 * hitboxes, each an int array of x, y, width, height and health. setImages must be called before
 * paint or any collision test, since it sets the size and builds the default single hitbox.
 * findOverlap then tests this sprite's full rectangle against another sprite's live boxes.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
    public int originX;
    public int originY;
    public int posX;
    public int x;
    public int y;
    public int width;
    public int height;
    public Image[] images;
    public int speed;
    public int energy;
    public int frame;
    public int type;
    public int sortKey;
    public int timer;
    public int counter;
    public int delay;
    public int duration;
    public int mode;
    public int health;
    public boolean hidden = false;
    public boolean inFormation;
    public byte kind = 0;
    public byte variant = 0;
    public byte flag = 0;
    public int[][] hitboxes;

    public Sprite() {
    }

    /**
     * The origin argument sets both originX and originY. health starts at 1, and timer and counter
     * start at 0.
     */
    public Sprite(int frame, int type, int origin, int posX, int x, int y, int speed,
                  int energy, int sortKey, int delay, int duration, int mode) {
        this.posX = posX;
        this.x = x;
        this.y = y;
        this.speed = speed;
        this.energy = energy;
        this.frame = frame;
        this.type = type;
        this.originY = origin;
        this.originX = origin;
        this.sortKey = sortKey;
        this.timer = 0;
        this.counter = 0;
        this.delay = delay;
        this.duration = duration;
        this.mode = mode;
        this.health = 1;
        this.inFormation = false;
    }

    public final void setImages(Image[] frames) {
        this.images = frames;
        this.width = frames[0].getWidth();
        this.height = frames[0].getHeight();
        // This single box copies x, y and health at the time of this call, so it does not follow
        // later moves.
        this.hitboxes = new int[][]{{this.x, this.y, this.width, this.height,
                this.health}};
    }

    /**
     * Base sprites report zone 0. SpriteList.update removes any sprite whose zone has bit 0 set.
     */
    public int getZone() {
        return 0;
    }

    public void paint(Graphics graphics) {
        if (!this.hidden) {
            // Anchor 20 is Graphics.TOP | LEFT, so x, y is the image's top-left corner.
            graphics.drawImage(this.images[this.frame], this.x, this.y, 20);
        }
    }

    public final int findOverlap(Sprite sprite) {
        int found = -1;
        if (sprite != this) {
            found = this.overlapIndex(sprite.hitboxes);
        }
        return found;
    }

    /**
     * Returns the index of the first box that overlaps this sprite, or -1 if none does. Edges that
     * only touch do not count: with x 10 and width 8, this sprite ends before 18, so a box at x 18
     * is skipped. Boxes with health 0 or less never match.
     */
    private int overlapIndex(int[][] boxes) {
        int found = -1;
        int count = boxes.length;
        for (int i = 0; i < count; ++i) {
            if (boxes[i][4] <= 0) continue;
            if (boxes[i][0] >= this.x + this.width) continue;
            if (this.x >= boxes[i][0] + boxes[i][2]) continue;
            if (boxes[i][1] >= this.y + this.height) continue;
            if (this.y >= boxes[i][1] + boxes[i][3]) continue;
            found = i;
            break;
        }
        return found;
    }
}
