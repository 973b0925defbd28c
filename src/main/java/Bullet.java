import javax.microedition.lcdui.Image;

/**
 * An explosion: burst type 1 is a kill's blast, 2 a hit's small spark. It waits out its delay
 * hidden, shows its frames once and is removed.
 */
public final class Bullet extends Sprite {
    public static Image[][] images;
    /**
     * The blast's frames; SpriteList centres every burst by their size.
     */
    public static Image[] bulletImages;

    public Bullet() {
    }

    /**
     * delay is 0 or negative: the ticks it waits before it goes off.
     */
    public Bullet(byte burstType, int delay, int screenWidth, int screenHeight, int x, int y,
                  int frameCount) {
        super(0, 0, 0, 0, x, y, 0, 0, 20, delay, frameCount, 0);
        // A delay of 0 is shown on its first tick. A negative delay keeps it hidden until the
        // count reaches 0.
        this.hidden = delay < 0;
        this.setImages(images[burstType - 1]);
    }

    public static void loadImages() {
        bulletImages = SkyWarCanvas.loadImageSet(1, 3, "Blast", 12, 12, 256, 0);
        images = new Image[][]{bulletImages,
                SkyWarCanvas.loadImageSet(1, 3, "Spark", 8, 8, 256, 0)};
    }

    public int getZone() {
        // Counts the delay up by one a tick, so a delay of -3 stays hidden for three ticks.
        if (this.delay < 0) {
            ++this.delay;
            return 0;
        }
        this.hidden = false;
        // Once every frame has shown, 1 asks for its removal.
        if (this.counter == this.duration) {
            return 1;
        }
        this.frame = this.counter++;
        return 0;
    }
}
