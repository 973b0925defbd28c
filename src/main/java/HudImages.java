import javax.microedition.lcdui.Image;

/**
 * A pickup. Its frame is its kind: 0 speed, 1 double shot, 2 energy. originX counts the player's
 * shots that hit it, and it turns into the next kind with each; energy is its falling speed, which
 * a hit knocks back so that it climbs before it falls again.
 */
public final class HudImages extends Sprite {
    public static Image[] images;
    public static Image[] itemImages;
    private int screenHeight;

    public HudImages() {
    }

    public HudImages(int screenWidth, int screenHeight, int x, int y, int frame, int speed,
                     int frameCount) {
        super(frame, 0, frame, 0, x, y, speed, speed, 12, 0, frameCount, 0);
        this.screenHeight = screenHeight;
        this.setImages(images);
    }

    public static void loadImages() {
        itemImages = SkyWarCanvas.loadImageSet(1, 3, "Item", 10, 10, 256, 0);
        images = itemImages;
    }

    public int getZone() {
        // Hits beyond the last kind keep it at the last frame. With 3 frames, a third hit or more
        // stays on energy.
        this.frame = Math.min(this.originX, this.duration - 1);
        this.y += this.energy;
        // The fall speeds up by 1 a tick until it reaches speed. A negative value set by a hit
        // first makes it climb.
        if (this.energy < this.speed) {
            ++this.energy;
        }
        // Only the box's y follows the pickup; a pickup never moves sideways.
        this.hitboxes[0][1] = this.y;
        return this.health <= 0 || this.y >= this.screenHeight ? 1 : 0;
    }
}
