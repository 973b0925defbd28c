import javax.microedition.lcdui.Image;

/**
 * Every projectile. kind 1 is the player's shot, 2 the bomb, 3 an enemy shot and 4 a heavy one;
 * variant 1 marks a live shot.
 */
public final class Shield extends Sprite {
    public static Image[][] images;
    public int dx;
    public int dy;
    /**
     * True while the bomb waits for a launch; while it climbs it is false and the enemy shots
     * below it are wiped.
     */
    public boolean released = true;
    private int screenWidth;
    private int screenHeight;

    public Shield() {
    }

    /**
     * frameCount frames of the kind's art are shown in turn.
     */
    public Shield(byte kind, byte variant, int screenWidth, int screenHeight, int x, int y,
                  int dx, int dy, int frameCount, int sortKey) {
        super(0, 0, 0, 0, x, y, 0, 0, sortKey, 0, frameCount, 0);
        this.kind = kind;
        this.variant = variant;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.dx = dx;
        this.dy = dy;
        this.setImages(images[kind - 1]);
    }

    public static void loadImages() {
        images = new Image[][]{
                SkyWarCanvas.loadImageSet(1, 1, "Shot", 2, 6, 256, 0),
                SkyWarCanvas.loadImageSet(1, 2, "Bomb", 128, 8, 256, 0),
                SkyWarCanvas.loadImageSet(1, 1, "EnemyShot", 3, 3, 256, 0),
                SkyWarCanvas.loadImageSet(1, 1, "HeavyShot", 4, 4, 256, 0)};
    }

    public int getZone() {
        // The waiting bomb neither moves nor animates.
        if (this.kind == 2 && this.hidden) {
            this.released = true;
            return 0;
        }
        this.x += this.dx;
        this.y += this.dy;
        // The canvas sets the bomb's position at each launch, so the box is set from it.
        this.hitboxes[0][0] = this.x;
        this.hitboxes[0][1] = this.y;
        this.frame = (this.frame + 1) % this.duration;
        // Gone only once wholly outside the screen.
        boolean gone = this.x + this.width <= 0 || this.x >= this.screenWidth
                || this.y + this.height <= 0 || this.y >= this.screenHeight;
        if (this.kind == 2) {
            // Past the top the bomb hides and waits for the next launch.
            this.hidden = gone;
            this.released = gone;
            // The bomb is never removed; the same sprite is used for every launch.
            return 0;
        }
        // Any other shot leaves the list off screen or once its health is spent.
        return gone || this.health <= 0 ? 1 : 0;
    }
}
