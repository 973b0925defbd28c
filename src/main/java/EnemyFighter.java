import javax.microedition.lcdui.Image;

/**
 * Every enemy plane and ship. It flies by dx, dy with its frames cycling, fires at a steady
 * interval while on screen, and leaves the list once off the screen on its way or destroyed. The
 * boss wave holds on the screen, and destroying its last unit ends the mission.
 */
public final class EnemyFighter extends Sprite {
    /**
     * Rows are art slots that each mission fills with its own units.
     */
    public static Image[][] images;
    /**
     * The image row of each kind.
     */
    private static final byte[] ROWS = {0, 0, 1, 2, 3, 4, 0, 3, 4, 2, 3, 5};
    /**
     * Where kind 5's boxes sit, in fifths of its width: 0 and 3 on the left, 1 and 4 on the
     * right, its centre gun 2 in the middle.
     */
    private static final int[] WING_ORDER = {0, 4, 2, 1, 3};
    private static final int FIRE_INTERVAL = 24;
    private int dx;
    private int dy;
    private int screenWidth;
    private int screenHeight;
    private boolean bossWave;

    public EnemyFighter() {
    }

    /**
     * frameCount frames are shown from firstFrame on; firePhase shifts its firing timer, so that
     * the planes of a wave fire one after another; inFormation marks a formation plane whose kill
     * counts towards a pickup.
     */
    public EnemyFighter(byte kind, byte variant, int health, int screenWidth, int screenHeight,
                        int x, int y, int dx, int dy, int frameCount, int firstFrame,
                        byte firePhase, boolean inFormation, int sortKey) {
        super(firstFrame, 0, firstFrame, 0, x, y, 0, 0, sortKey, firePhase, frameCount, 0);
        this.kind = kind;
        this.variant = variant;
        this.health = health;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.dx = dx;
        this.dy = dy;
        this.inFormation = inFormation;
        // Only these kinds and variants hold on the screen, and only they take part in the
        // end-of-mission check.
        this.bossWave = kind == 8 || kind == 10 || kind == 5 && variant < 3
                || kind == 7 && variant == 4;
        this.setImages(images[ROWS[kind]]);
        // Kind 5 gets five boxes in one row. Kind 7 gets variant boxes stacked in one column. Kind
        // 8 gets 20 boxes, four to a row in five rows.
        if (kind == 5) {
            this.splitBoxes(5, 5);
        } else if (kind == 7) {
            this.splitBoxes(variant, 1);
        } else if (kind == 8) {
            this.splitBoxes(20, 4);
        }
    }

    public static void loadImages() {
        int mission = SkyWarCanvas.missionIndex;
        // Rows 3 and 4 hold the same ships on mission 5.
        Image[] ships = mission == 2 || mission == 3 ? load(7, 20, 48, 1)
                : mission == 5 ? load(10, 64, 40, 1) : load(4, 20, 20, 1);
        // Mission 5's kind 5 is drawn as its boss, kind 10.
        images = new Image[][]{load(1, 12, 12, 3), load(2, 12, 12, 11),
                mission < 4 ? load(3, 24, 24, 1) : load(9, 16, 16, 1), ships,
                mission == 3 ? load(8, 64, 96, 1) : mission == 5 ? ships : load(5, 48, 40, 1),
                load(11, 10, 10, 1)};
    }

    private static Image[] load(int kind, int width, int height, int frameCount) {
        return SkyWarCanvas.loadImageSet(1, frameCount, "Enemy" + kind, width, height, 256, 0);
    }

    /**
     * Splits the unit into count boxes, columns to a row, sharing out its health so that the
     * boxes sum to it.
     */
    private void splitBoxes(int count, int columns) {
        int boxWidth = this.width / columns;
        // The rows round up: 20 boxes in 4 columns make 5 rows, and 5 boxes in 5 columns make 1
        // row.
        int boxHeight = this.height / ((count + columns - 1) / columns);
        this.hitboxes = new int[count][];
        for (int i = 0; i < count; ++i) {
            // Kind 5 has only one row, so i / columns is 0 and WING_ORDER alone places each box.
            int column = this.kind == 5 ? WING_ORDER[i] : i % columns;
            this.hitboxes[i] = new int[]{this.x + column * boxWidth, this.y + i / columns * boxHeight,
                    boxWidth, boxHeight, this.health / count + (i < this.health % count ? 1 : 0)};
        }
    }

    public int getZone() {
        if (this.health <= 0) {
            // This unit's health is already at most 0, so waveLeft does not count it; the last
            // unit of the wave finds none left.
            if (this.bossWave && !waveLeft()) {
                // Setting the canvas frame counter to 10000 ends the mission.
                SkyWarCanvas.frameCounter = 10000;
            }
            return 1;
        }
        // The boss wave holds once fully on the screen.
        if (this.bossWave && this.y >= 0) {
            // Once dy is 0 it stays 0, so the unit never leaves by the bottom.
            this.dy = 0;
        }
        this.x += this.dx;
        this.y += this.dy;
        for (int i = 0; i < this.hitboxes.length; ++i) {
            this.hitboxes[i][0] += this.dx;
            this.hitboxes[i][1] += this.dy;
        }
        ++this.timer;
        // The frame cycles through duration frames starting at firstFrame, which is kept in
        // originX.
        this.frame = this.originX + this.timer % this.duration;
        // A hit's flag wears off.
        if (this.flag < 0) {
            ++this.flag;
        }
        // It is removed only past the edge it moves towards. A plane that enters from above with
        // dy > 0 is therefore kept while y is still negative.
        if (this.dy > 0 && this.y >= this.screenHeight || this.dy < 0 && this.y + this.height <= 0
                || this.dx > 0 && this.x >= this.screenWidth || this.dx < 0 && this.x + this.width <= 0) {
            return 1;
        }
        boolean onScreen = this.x + this.width > 0 && this.x < this.screenWidth
                && this.y + this.height > 0 && this.y < this.screenHeight;
        // delay holds firePhase. With phase 8 it fires at timer 16, 40, 64 and so on, but only
        // while some part is on screen.
        if (onScreen && (this.timer + this.delay) % FIRE_INTERVAL == 0) {
            // Kinds 5 and 10 take turns with two guns, 7 and 8 with three box groups.
            int guns = this.kind == 7 || this.kind == 8 ? 3 : this.kind == 5 || this.kind == 10 ? 2 : 1;
            // type 100, 110 or 120 names the gun; kind 7 fires 100, 110, 120, then 100 again.
            this.type = 100 + 10 * (this.counter++ % guns);
        }
        // A positive flag makes kind 10 fire gun 120 at once, outside the interval, and the flag
        // is spent.
        if (this.kind == 10 && this.flag > 0) {
            this.type = 120;
            this.flag = 0;
        }
        return 0;
    }

    private static boolean waveLeft() {
        SpriteList sprites = SkyWarCanvas.spriteList;
        for (int i = 0; i < sprites.size(); ++i) {
            Object sprite = sprites.elementAt(i);
            if (sprite instanceof EnemyFighter && ((EnemyFighter) sprite).bossWave
                    && ((EnemyFighter) sprite).health > 0) {
                return true;
            }
        }
        return false;
    }
}
