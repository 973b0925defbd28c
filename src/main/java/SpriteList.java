/*
 * Keeps every sprite in one Vector ordered by sortKey, draws them in that order and runs one
 * update pass per frame. In update, each sprite whose type is 100 or more fires its kind's shot
 * pattern as new Shield sprites and then has its type reset to 0. Sprites with bit 0 of getZone
 * set, and some Shields, are removed. The player ship and its shots are checked with
 * findCollision, whose result goes to handleCollision. Damage, score, energy and pickup effects
 * are written to static fields of SkyWarCanvas, which also supplies the player, the shield sprite
 * and spawnBlasts.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class SpriteList
extends Vector {
    /**
     * Each sprite's role is identified by comparing its runtime class with these captured classes.
     */
    private Class playerShipClass = new PlayerShip().getClass();
    private Class shieldClass = new Shield().getClass();
    private Class hudImagesClass = new HudImages().getClass();
    private Class bulletClass = new Bullet().getClass();
    private Class enemyFighterClass = new EnemyFighter().getClass();
    /**
     * Blast and item sizes are read from the first loaded image, so these static image arrays must
     * be filled before any SpriteList is built.
     */
    public int blastWidth = Bullet.bulletImages[0].getWidth();
    public int blastHeight = Bullet.bulletImages[0].getHeight();
    public int itemHeight = HudImages.itemImages[0].getHeight();
    public int itemWidth = HudImages.itemImages[0].getWidth();

    public SpriteList() {
        // Starts with room for 20 sprites and grows by 5.
        super(20, 5);
    }

    public final void paint(Graphics graphics) {
        int count = this.size();
        int index = 0;
        // Later elements draw over earlier ones, so a higher sortKey appears on top. A sprite that
        // throws while painting is skipped, and the rest still draw.
        while (index < count) {
            try {
                ((Sprite)this.elementAt(index)).paint(graphics);
            }
            catch (Exception exception) {}
            ++index;
        }
    }

    /**
     * Binary search on sortKey. On an equal key it stops and inserts just after that element;
     * otherwise it inserts before the first larger key. For keys 1, 3, 5 and key 4: mid 1 (key 3)
     * moves low to 2, then mid 2 (key 5) moves high to 2. Since 4 < 5, the sprite goes in at 2,
     * giving 1, 3, 4, 5. The position is returned so callers walking the list can adjust their
     * index.
     */
    public final int insertSorted(Sprite sprite) {
        int key;
        int low = 0;
        int high = this.size();
        int mid = 0;
        // current starts above key, so in an empty list, where the loop never runs, the sprite is
        // inserted at 0.
        int current = (key = sprite.sortKey) + 1;
        while (high > low) {
            mid = (low + high) / 2;
            current = ((Sprite)this.elementAt(mid)).sortKey;
            if (key < current) {
                high = mid;
            } else {
                low = mid + 1;
            }
            if (key == current) break;
        }
        if (key >= current) {
            ++mid;
        }
        this.insertElementAt(sprite, mid);
        return mid;
    }

    /**
     * hit holds the other sprite's list index and the index of its box that was struck. The sprite
     * at index is the mover, either a Shield shot or the player ship. Any other mover changes
     * nothing.
     */
    private boolean handleCollision(int index, int[] hit) {
        Sprite sprite = (Sprite)this.elementAt(index);
        Sprite other = (Sprite)this.elementAt(hit[0]);
        Class spriteClass = sprite.getClass();
        Class otherClass = other.getClass();
        if (spriteClass == this.shieldClass) {
            // A kind 1 shot that hits a pickup with frame 0 or 1 is used up and nudges the pickup:
            // originX goes up by 1 and energy goes down by 3.
            if (otherClass == this.hudImagesClass && other.frame < 2 && sprite.kind == 1 && sprite.variant == 1) {
                this.removeElementAt(index);
                ++other.originX;
                other.energy -= 3;
            } else if (otherClass == this.shieldClass && other.kind > 2 && other.variant == 1 && sprite.kind == 2 && sprite.variant == 1) {
                other.health = 0;
            } else if (otherClass == this.enemyFighterClass && (sprite.kind == 1 && sprite.variant == 1 || sprite.kind == 2 && sprite.variant == 1)) {
                // Only a kind 1 shot is removed on hitting a fighter. A kind 2 shot stays in the
                // list.
                if (sprite.kind == 1 && sprite.variant == 1) {
                    this.removeElementAt(index);
                    --index;
                }
                // The struck box loses 5 for a kind 2 shot, or 1 otherwise, floored at 0.
                // other.health is then rebuilt as the sum of all boxes, so destroying one box of a
                // multi-box enemy lowers its total without killing it.
                if (sprite.kind == 2 && sprite.variant == 1) {
                    int[] box = other.hitboxes[hit[1]];
                    box[4] = box[4] - 5;
                } else {
                    int[] box = other.hitboxes[hit[1]];
                    box[4] = box[4] - 1;
                }
                if (other.hitboxes[hit[1]][4] < 0) {
                    other.hitboxes[hit[1]][4] = 0;
                }
                int boxCount = other.hitboxes.length;
                other.health = 0;
                for (int i = 0; i < boxCount; ++i) {
                    other.health += other.hitboxes[i][4];
                }
                // Per-hit score is +5 for kinds 5, 8, 9, 10 and 11, and +2 for kind 7.
                if (other.kind == 5 || other.kind == 8 || other.kind == 11 || other.kind == 9 || other.kind == 10) {
                    SkyWarCanvas.score += 5;
                } else if (other.kind == 7) {
                    ++SkyWarCanvas.score;
                    ++SkyWarCanvas.score;
                }
                // A kind 3, 4 or 11 enemy gets flag -1 (-2 for kind 4) each time its health lands
                // on a multiple of 5, including 0. A kind 10 enemy gets flag 1 on each nonzero
                // multiple of 10. findCollision skips any fighter whose flag is not 0.
                if ((other.kind == 3 || other.kind == 4 || other.kind == 11) && other.health % 5 == 0) {
                    byte amount = other.kind == 4 ? (byte)2 : 1;
                    other.flag = (byte)(- amount);
                } else if (other.kind == 10 && other.health > 0 && other.health % 10 == 0) {
                    other.flag = 1;
                }
                if (other.health <= 0) {
                    if (other.inFormation) {
                        ++SkyWarCanvas.formationKills;
                        // A formation drops a pickup once formationSize of its planes are down. The
                        // counter resets after each drop.
                        if (SkyWarCanvas.formationKills >= SkyWarCanvas.formationSize) {
                            // The pickup is centred on the wreck: with width 24 and itemWidth 12
                            // it sits at other.x + 6. An insert at or before index moves index up
                            // by one to stay aligned with the shifted list.
                            if (this.insertSorted(new HudImages(128, 128, other.x + (other.width - this.itemWidth) / 2, other.y + (other.height - this.itemHeight) / 2, 0, 1, 3)) <= index) {
                                ++index;
                            }
                            SkyWarCanvas.formationKills = 0;
                        }
                    }
                    // scoreKill adds the kill score and returns the size passed to spawnBlasts.
                    int blastSize = SpriteList.scoreKill(other.kind, other.variant);
                    if (other.kind == 8) {
                        // Kind 8 blasts use an area shifted 4 left and 30 down, and 6 narrower
                        // than the sprite.
                        SkyWarCanvas.spawnBlasts((byte)1, index, other.x - 4, other.y + 30, other.width - 6, other.height, this.blastWidth, this.blastHeight, blastSize);
                    } else {
                        SkyWarCanvas.spawnBlasts((byte)1, index, other.x, other.y, other.width, other.height, this.blastWidth, this.blastHeight, blastSize);
                    }
                } else {
                    // A hit that does not kill gets a size 1, type 2 blast at the shot, 4 pixels
                    // above it.
                    SkyWarCanvas.spawnBlasts((byte)2, index, sprite.x, sprite.y - 4, sprite.width, sprite.height, this.blastWidth, this.blastHeight, 1);
                }
            }
        } else if (spriteClass == this.playerShipClass) {
            // Touching a pickup consumes it (health 0) and plays clip 9. Frames 0 and 1 add 500 to
            // a boost counter and 20 energy. Frame 2 adds 50 energy, and only that branch caps
            // energy at 999.
            if (otherClass == this.hudImagesClass) {
                other.health = 0;
                SkyWarCanvas.sound.playSound(9, 50, 1, 1);
                if (other.frame == 0) {
                    SkyWarCanvas.speedBoost += 500;
                    SkyWarCanvas.energy += 20;
                } else if (other.frame == 1) {
                    SkyWarCanvas.powerBoost += 500;
                    SkyWarCanvas.energy += 20;
                } else if (other.frame == 2) {
                    SkyWarCanvas.energy += 50;
                    if (SkyWarCanvas.energy > 999) {
                        SkyWarCanvas.energy = 999;
                    }
                }
            } else if (otherClass == this.enemyFighterClass) {
                // Ramming costs any fighter except kind 5 five health, and it scores as a kill
                // once health drops to 0 or below. Kind 5 takes no damage.
                if (other.kind != 5) {
                    other.health -= 5;
                    if (other.health <= 0) {
                        int blastSize = SpriteList.scoreKill(other.kind, other.variant);
                        SkyWarCanvas.spawnBlasts((byte)1, index, other.x, other.y, other.width, other.height, this.blastWidth, this.blastHeight, blastSize);
                    }
                }
                // The player loses 8 + 4 * planeType energy (12 for planeType 1) and gets hitTimer
                // 10. update checks the player only while hitTimer is 0 or less, so no further hit
                // is taken while it stays above 0.
                SkyWarCanvas.player.hitTimer = 10;
                SkyWarCanvas.energy -= 8 + 4 * SkyWarCanvas.planeType;
                // Running out of energy clamps it to 0, sets hitTimer to 80 and resets
                // controlState to 0.
                if (SkyWarCanvas.energy < 0) {
                    SkyWarCanvas.energy = 0;
                    SkyWarCanvas.player.hitTimer = 80;
                    SkyWarCanvas.player.controlState = 0;
                }
            } else if (otherClass == this.shieldClass && other.kind > 2) {
                other.health = 0;
                SkyWarCanvas.player.hitTimer = 10;
                SkyWarCanvas.energy -= 4 + 4 * SkyWarCanvas.planeType;
                if (SkyWarCanvas.energy < 0) {
                    SkyWarCanvas.energy = 0;
                    SkyWarCanvas.player.hitTimer = 80;
                    SkyWarCanvas.player.controlState = 0;
                }
            }
        }
        return false;
    }

    /**
     * Adds the kill score, scaled by missionIndex, and returns the blast size. Kind 4 at
     * missionIndex 2 scores 100 + 40 = 140 with size 4. Kind 3 with variant 1 scores 50 + 10 *
     * missionIndex with size 1 + 2 = 3. Kinds not listed score 10 + 2 * missionIndex with size 1.
     */
    private static int scoreKill(int kind, int variant) {
        int blastSize = 0;
        if (kind == 3 || kind == 7) {
            SkyWarCanvas.score += 50 + SkyWarCanvas.missionIndex * 10;
            blastSize = 1 + variant * 2;
        } else if (kind == 4 || kind == 9 || kind == 11) {
            SkyWarCanvas.score += 100 + SkyWarCanvas.missionIndex * 20;
            blastSize = 4;
        } else if (kind == 5 || kind == 8 || kind == 10) {
            SkyWarCanvas.score += 500 + SkyWarCanvas.missionIndex * 100;
            blastSize = 10;
        } else {
            SkyWarCanvas.score += 10 + SkyWarCanvas.missionIndex * 2;
            blastSize = 1;
        }
        return blastSize;
    }

    public final void update() {
        // count is read once, so sprites inserted during the pass push the tail beyond this pass.
        // After a removal, an index past the end throws into the catch, which moves on to the next
        // index.
        int count = this.size();
        int index = 0;
        while (index < count) {
            try {
                Sprite sprite = (Sprite)this.elementAt(index);
                Class spriteClass = sprite.getClass();
                int zone = sprite.getZone();
                // A type of 100 or more is a pending fire order. Each branch spawns its shots and
                // sets type to 0, so a sprite fires once per order. The player's centre is the aim
                // point.
                if (sprite.type >= 100) {
                    int targetX = SkyWarCanvas.player.x + SkyWarCanvas.player.width / 2;
                    int targetY = SkyWarCanvas.player.y + SkyWarCanvas.player.height / 2;
                    if (sprite.kind == 4 || sprite.kind == 3) {
                        int shot = 0;
                        while (shot < 3) {
                            int startX = 0;
                            int startY = 0;
                            int stepX = 0;
                            int stepY = 0;
                            // Kind 3 fires three shots straight down from its centre, 10 pixels
                            // apart, at speed 4 + 3 * variant. Kind 4 fires three shots from its
                            // quarter points with stepX -1, 0 and 1 and stepY 2.
                            if (sprite.kind == 3) {
                                startX = sprite.x + sprite.width / 2 - 1;
                                startY = sprite.y + sprite.height / 2 + shot * 10;
                                stepX = 0;
                                stepY = 4 + sprite.variant * 3;
                            } else if (sprite.kind == 4) {
                                startX = sprite.x + sprite.width / 4 + sprite.width / 4 * shot;
                                startY = sprite.y + sprite.height;
                                stepX = shot - 1;
                                stepY = 2;
                            }
                            // An insert at or before index shifts the current sprite one slot
                            // right, so index is moved to follow it.
                            if (SkyWarCanvas.spriteList.insertSorted(new Shield((byte)3, (byte)1, 128, 128, startX, startY, stepX, stepY, 1, 15)) <= index) {
                                ++index;
                            }
                            ++shot;
                        }
                        sprite.type = 0;
                    } else if (sprite.kind == 1 || sprite.kind == 2) {
                        int dx = targetX - sprite.x - sprite.width / 2;
                        int dy = targetY - sprite.y - sprite.height / 2;
                        int scale;
                        // scale the aim vector up until its length reaches about 1000; a shooter
                        // right on the player has no aim, and its shot stays where it is
                        for (scale = 1; (dx != 0 || dy != 0) && dx * scale * (dx * scale) + dy * scale * (dy * scale) < 1000000; ++scale) {
                        }
                        // For dx 30 and dy 40, the length of 50 gives scale 20. The vector becomes
                        // 600 and 800, then 12 and 16 after /50, then 2 and 3 after /5: about 4
                        // pixels per step toward the player.
                        int stepX = dx * scale / 50 / 5;
                        int stepY = dy * scale / 50 / 5;
                        if (SkyWarCanvas.spriteList.insertSorted(new Shield((byte)3, (byte)1, 128, 128, sprite.x + sprite.width / 2 - 1, sprite.y + sprite.height, stepX, stepY, 1, 15)) <= index) {
                            ++index;
                        }
                        sprite.type = 0;
                    } else if (sprite.kind == 5) {
                        // Type 100 fires one shot per live box except box 2, straight down at
                        // speed 5, with boxes 0 and 3 drifting left and the rest drifting right.
                        // Type 110 fires three aimed shots from box 2 while it has health, each
                        // starting 10 pixels lower and one step further along.
                        int boxCount = sprite.hitboxes.length;
                        if (sprite.type == 100) {
                            for (int box = 0; box < boxCount; ++box) {
                                if (box != 2 && sprite.hitboxes[box][4] > 0 && SkyWarCanvas.spriteList.insertSorted(new Shield((byte)3, (byte)1, 128, 128, sprite.hitboxes[box][0] + 3 - 1, sprite.hitboxes[box][1] + 3, box != 0 && box != 3 ? 1 : -1, 5, 1, 15)) <= index) {
                                    ++index;
                                }
                            }
                        }
                        if (sprite.type == 110 && sprite.hitboxes[2][4] > 0) {
                            for (int shot = 0; shot < 3; ++shot) {
                                int dx = targetX - sprite.hitboxes[2][0] - 4;
                                int dy = targetY - sprite.hitboxes[2][1] - 4;
                                int scale;
                                for (scale = 1; (dx != 0 || dy != 0) && dx * scale * (dx * scale) + dy * scale * (dy * scale) < 1000000; ++scale) {
                                }
                                int stepX = dx * scale / 50 / 5;
                                int stepY = dy * scale / 50 / 5;
                                if (SkyWarCanvas.spriteList.insertSorted(new Shield((byte)3, (byte)1, 128, 128, sprite.hitboxes[2][0] + 2 - 1 + shot * stepX, sprite.hitboxes[2][1] + 2 + shot * 10, stepX, stepY, 1, 15)) <= index) {
                                    ++index;
                                }
                            }
                        }
                        sprite.type = 0;
                    } else if (sprite.kind == 7 || sprite.kind == 8) {
                        int boxCount = sprite.hitboxes.length;
                        // Boxes 0 to 9 fire on type 100, boxes 10 to 17 on type 110, and boxes 18
                        // and up on type 120, each only while alive. The later groups divide by
                        // smaller numbers, so their aimed shots are faster. Boxes 18 and up build
                        // their Shield with 4 instead of 3.
                        for (int box = 0; box < boxCount; ++box) {
                            if (sprite.hitboxes[box][4] > 0 && (box < 10 && sprite.type == 100 || box >= 10 && box < 18 && sprite.type == 110 || box >= 18 && sprite.type == 120)) {
                                int dx = targetX - sprite.hitboxes[box][0] - sprite.hitboxes[box][2] / 2;
                                int dy = targetY - sprite.hitboxes[box][1] - sprite.hitboxes[box][3] / 2;
                                int scale;
                                for (scale = 1; (dx != 0 || dy != 0) && dx * scale * (dx * scale) + dy * scale * (dy * scale) < 1000000; ++scale) {
                                }
                                int divisor = 6;
                                if (box >= 18) {
                                    divisor = 3;
                                } else if (box >= 10) {
                                    divisor = 4;
                                }
                                int stepX = dx * scale / 50 / divisor;
                                int stepY = dy * scale / 50 / divisor;
                                if (SkyWarCanvas.spriteList.insertSorted(new Shield((byte)(box < 18 ? 3 : 4), (byte)1, 128, 128, sprite.hitboxes[box][0] + sprite.hitboxes[box][2] / 2 - 2, sprite.hitboxes[box][1] + sprite.hitboxes[box][3] / 2 - 2, stepX, stepY, 1, 15)) <= index) {
                                    ++index;
                                }
                            }
                        }
                        sprite.type = 0;
                    } else if (sprite.kind == 9) {
                        // Kind 9 fires a single aimed shot from its centre.
                        int dx = targetX - sprite.x - sprite.width / 2;
                        int dy = targetY - sprite.y - sprite.height / 2;
                        int scale;
                        for (scale = 1; (dx != 0 || dy != 0) && dx * scale * (dx * scale) + dy * scale * (dy * scale) < 1000000; ++scale) {
                        }
                        int stepX = dx * scale / 50 / 5;
                        int stepY = dy * scale / 50 / 5;
                        if (SkyWarCanvas.spriteList.insertSorted(new Shield((byte)3, (byte)1, 128, 128, sprite.x + sprite.width / 2, sprite.y + sprite.height / 2, stepX, stepY, 1, 15)) <= index) {
                            ++index;
                        }
                        sprite.type = 0;
                    } else if (sprite.kind == 11) {
                        int stepX = 0;
                        int stepY = - 2;
                        // The eight shots go round the compass at 2 per axis: (0,-2), (2,-2),
                        // (2,0), (2,2), (0,2), (-2,2), (-2,0), (-2,-2). Each shot changes only one
                        // component from the last.
                        for (int shot = 0; shot < 8; ++shot) {
                            if (shot == 1) {
                                stepX = 2;
                            } else if (shot == 2) {
                                stepY = 0;
                            } else if (shot == 3) {
                                stepY = 2;
                            } else if (shot == 4) {
                                stepX = 0;
                            } else if (shot == 5) {
                                stepX = - 2;
                            } else if (shot == 6) {
                                stepY = 0;
                            } else if (shot == 7) {
                                stepY = - 2;
                            }
                            if (SkyWarCanvas.spriteList.insertSorted(new Shield((byte)3, (byte)1, 128, 128, sprite.x + sprite.width / 2, sprite.y + sprite.height / 2, stepX, stepY, 1, 15)) <= index) {
                                ++index;
                            }
                        }
                        sprite.type = 0;
                    } else if (sprite.kind == 10) {
                        // Type 110 fires five shots down at speed 5, one from the middle of each
                        // fifth of the width. The two left shots drift left, the middle one goes
                        // straight and the two right ones drift right. Type 120 instead launches a
                        // new EnemyFighter below the centre. Every fire order then adds three
                        // aimed shots, 10 pixels apart.
                        if (sprite.type == 110) {
                            for (int shot = 0; shot < 5; ++shot) {
                                int stepX = 0;
                                if (shot < 2) {
                                    stepX = - 1;
                                } else if (shot > 2) {
                                    stepX = 1;
                                }
                                if (SkyWarCanvas.spriteList.insertSorted(new Shield((byte)3, (byte)1, 128, 128, sprite.x + sprite.width / 10 + sprite.width / 5 * shot - 2, sprite.y + sprite.height, stepX, 5, 1, 15)) <= index) {
                                    ++index;
                                }
                            }
                        } else if (sprite.type == 120 && SkyWarCanvas.spriteList.insertSorted(new EnemyFighter((byte)11, (byte)1, 10, 128, 128, sprite.x + sprite.width / 2 - 4, sprite.y + sprite.height, 0, 1, 1, 0, (byte)1, false, 10)) <= index) {
                            ++index;
                        }
                        for (int shot = 0; shot < 3; ++shot) {
                            int dx = targetX - sprite.x - sprite.width / 2;
                            int dy = targetY - sprite.y - sprite.height / 2;
                            int scale;
                            for (scale = 1; (dx != 0 || dy != 0) && dx * scale * (dx * scale) + dy * scale * (dy * scale) < 1000000; ++scale) {
                            }
                            int stepX = dx * scale / 50 / 4;
                            int stepY = dy * scale / 50 / 4;
                            if (SkyWarCanvas.spriteList.insertSorted(new Shield((byte)3, (byte)1, 128, 128, sprite.x + sprite.width / 2 - 2, sprite.y + sprite.height + shot * 10, stepX, stepY, 1, 15)) <= index) {
                                ++index;
                            }
                        }
                        sprite.type = 0;
                    }
                }
                // A sprite is removed when bit 0 of its zone is set. A Shield of kind above 2 is
                // also removed while SkyWarCanvas.shieldSprite is not released and lies above it
                // (a smaller y).
                if ((zone & 1) != 1 && (spriteClass != this.shieldClass || sprite.kind <= 2 || SkyWarCanvas.shieldSprite.released || SkyWarCanvas.shieldSprite.y >= sprite.y)) {
                    int[] hit;
                    // Only two kinds of sprite look for hits. The player ship does so while
                    // hitTimer is 0 or less, energy is above 0 and frameCounter is below 10000.
                    // Variant 1 Shields of kind 1, or visible ones of kind 2, do so while
                    // frameCounter is below 10000.
                    if ((spriteClass == this.playerShipClass && SkyWarCanvas.player.hitTimer <= 0 && SkyWarCanvas.energy > 0 && SkyWarCanvas.frameCounter < 10000
                            || spriteClass == this.shieldClass && (sprite.kind == 1 || sprite.kind == 2 && !sprite.hidden) && sprite.variant == 1 && SkyWarCanvas.frameCounter < 10000)
                            && (hit = this.findCollision(sprite))[1] >= 0) {
                        this.handleCollision(index, hit);
                    }
                    ++index;
                    continue;
                }
                // Removal does not advance index, so the next sprite, now in this slot, is handled
                // next.
                this.removeElementAt(index);
            }
            catch (Exception exception) {
                ++index;
            }
        }
    }

    /**
     * Returns {list index, box index} for the first sprite in list order that has a live box
     * overlapping this sprite's full rectangle, or {0, -1} when none does. Only the box index
     * marks a miss.
     */
    private int[] findCollision(Sprite sprite) {
        Class spriteClass = sprite.getClass();
        int[] hit = new int[]{0, -1};
        int count = this.size();
        for (int index = 0; index < count; ++index) {
            try {
                Sprite other = (Sprite)this.elementAt(index);
                Class otherClass = other.getClass();
                // skip pairs that cannot interact
                if (other == sprite || other.health <= 0
                        || spriteClass == this.shieldClass && otherClass == this.hudImagesClass && other.frame >= 2
                        || otherClass == this.bulletClass
                        || otherClass == this.enemyFighterClass && other.health < 0
                        || otherClass == this.enemyFighterClass && other.flag != 0
                        || spriteClass == this.shieldClass && sprite.kind == 1 && otherClass == this.shieldClass
                        || spriteClass == this.shieldClass && sprite.kind == 2 && otherClass == this.shieldClass
                        || spriteClass == this.shieldClass && otherClass == this.playerShipClass
                        || otherClass == this.enemyFighterClass && other.hidden
                        || spriteClass == this.playerShipClass && otherClass == this.enemyFighterClass && (other.kind == 7 || other.kind == 8)
                        || spriteClass == this.playerShipClass && otherClass == this.shieldClass && (other.kind == 1 && other.variant == 1 || other.kind == 2 && other.variant == 1)) {
                    continue;
                }
                // Among the skips: the player passes through kind 7 and 8 fighters and its own
                // variant 1 shots, and shots ignore the player and any pickup at frame 2 or above.
                hit[1] = sprite.findOverlap(other);
                if (hit[1] < 0) {
                    continue;
                }
                hit[0] = index;
                return hit;
            }
            catch (Exception exception) {}
        }
        return hit;
    }
}
