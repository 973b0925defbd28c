import javax.microedition.lcdui.Image;

/**
 * The player's fighter. Frames: 0 level, 1 banking left, 2 banking right.
 */
public final class PlayerShip extends Sprite {
    public static Image[] images;
    /**
     * Pixels a tick for the chosen fighter: slow, normal or fast as the select screen shows.
     */
    private static int planeSpeed;
    public int moveDir;    // 0 still, 1 left, 2 right, 3 up, 4 down
    public int aimDir;
    public int dx;
    public int dy;
    public int hitTimer;
    public int cooldown;
    public int controlState;
    private int screenWidth;
    private int screenHeight;

    public PlayerShip() {
    }

    public PlayerShip(int x, int y, int screenWidth, int screenHeight, int frameCount) {
        // Speed is read from planeSpeed when the ship is built, so setPlaneType must run first;
        // the images come from it too.
        super(0, 0, 0, 0, x, y, planeSpeed, 0, 13, 0, frameCount, 0);
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.controlState = 1;
        this.setImages(images);
    }

    /**
     * Loads the art of fighter 1-3 and sets its speed.
     */
    public static void setPlaneType(byte planeType) {
        images = SkyWarCanvas.loadImageSet(1, 3, "Hero" + planeType, 18, 14, 256, 0);
        // Fighter 1 moves 3 pixels a tick, 2 moves 4 and 3 moves 5.
        planeSpeed = planeType + 2;
    }

    public int getZone() {
        // At zero energy the ship no longer steers.
        if (this.controlState != 0) {
            // moveDir holds one direction at a time, so the ship never moves diagonally.
            this.dx = this.moveDir == 1 ? -this.speed : this.moveDir == 2 ? this.speed : 0;
            this.dy = this.moveDir == 3 ? -this.speed : this.moveDir == 4 ? this.speed : 0;
            // Keeps the whole ship on screen: an 18-wide ship on a 128-wide screen keeps x in 0 to
            // 110.
            this.x = Math.max(0, Math.min(this.screenWidth - this.width, this.x + this.dx));
            this.y = Math.max(0, Math.min(this.screenHeight - this.height, this.y + this.dy));
        }
        // The canvas moves the ship between missions, so the box is set from the position.
        this.hitboxes[0][0] = this.x;
        this.hitboxes[0][1] = this.y;
        // It blinks while a hit keeps it out of collisions.
        if (this.hitTimer > 0) {
            --this.hitTimer;
        }
        // Odd counts hide the ship, so it blinks every other tick and is shown once the count
        // reaches 0.
        this.hidden = this.hitTimer % 2 == 1;
        // The last explosions have played: the life is over.
        if (this.cooldown > 0 && --this.cooldown == 0) {
            SkyWarCanvas.gameOver = true;
            SkyWarCanvas.frameCounter = 0;
        }
        return 0;
    }
}
