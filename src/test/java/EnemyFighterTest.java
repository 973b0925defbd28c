/*
 * Checks enemy waves through the headless phone and the canvas's sprite list: a wave flies down,
 * fires and leaves, the boss stops at the top, a plane centred on the fighter fires without
 * stalling play, a five-box boss dies only with every box spent, and killing the last boss unit
 * ends the mission.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnemyFighterTest {

    private static boolean enemyShots() throws Exception {
        for (Object shot : Phone.sprites("Shield")) {
            // Enemy shots are Shield kind 3, so the player's shot and bomb, kinds 1 and 2, never
            // count.
            if ((Byte) Phone.get(shot, "kind") == 3) {
                return true;
            }
        }
        return false;
    }

    private static int[][] boxes(Object enemy) throws Exception {
        // Each row is one box: x, y, width, height, then that box's share of the health at index
        // 4.
        return (int[][]) Phone.get(enemy, "hitboxes");
    }

    @Test
    public void wavesFlyFireAndLeaveAndTheBossHolds() throws Exception {
        Phone.start(Phone.JAD);
        Phone.play(2);
        // Autofire is off so the six planes live long enough to leave the screen.
        Phone.set("autofire", false);
        Phone.set("frameCounter", 199);
        Phone.waitUntil("the wave", () -> Phone.sprites("EnemyFighter").size() == 6);
        Phone.set("frameCounter", 3000);
        Object plane = Phone.sprites("EnemyFighter").get(0);
        int y = (Integer) Phone.get(plane, "y");
        Phone.waitUntil("it flies", () -> (Integer) Phone.get(plane, "y") > y);
        Phone.waitUntil("it fires", EnemyFighterTest::enemyShots);
        // A plane moving down is removed once its y reaches the screen height.
        Phone.waitUntil("the wave leaves", () -> Phone.sprites("EnemyFighter").isEmpty());

        // High energy keeps enemy shots from ending the game before the boss comes.
        Phone.set("energy", 999);
        Phone.set("frameCounter", 2249);
        Phone.waitUntil("the boss", () -> Phone.sprites("EnemyFighter").size() == 1);
        Object boss = Phone.sprites("EnemyFighter").get(0);
        assertEquals((byte) 5, Phone.get(boss, "kind"));
        Phone.waitUntil("on the screen", () -> (Integer) Phone.get(boss, "y") >= 0);
        Thread.sleep(1000);
        // getZone zeroes the boss wave's dy once its y reaches 0, so a second later it still sits
        // at 0 and, never passing an edge, stays in the list.
        assertEquals(0, Phone.get(boss, "y"));
        assertTrue(Phone.sprites("EnemyFighter").contains(boss));
    }

    @Test
    public void aPlaneRightOnThePlayerStillFires() throws Exception {
        Phone.start(Phone.JAD);
        Phone.play(2);
        Phone.set("frameCounter", 3000);
        Phone.pause(true);
        Phone.set("energy", 999);
        Object player = Phone.get("player");
        // a 12 by 12 plane on the fighter's centre, so its aim has no direction
        Object plane = Phone.insert(Phone.make("EnemyFighter", (byte) 1, (byte) 1, 1, 128, 128,
                (Integer) Phone.get(player, "x") + 3, (Integer) Phone.get(player, "y") + 1, 0, 0, 1, 0, (byte) 0, false, 10));
        // Type 100 is what getZone sets when a plane fires its first gun; the test waits for the
        // canvas to take the shot and reset it to 0.
        Phone.set(plane, "type", 100);
        Phone.pause(false);
        Phone.waitUntil("the shot", () -> (Integer) Phone.get(plane, "type") == 0);
        int frame = Phone.num("frameCounter");
        // The counter must keep rising after that shot.
        Phone.waitUntil("the game goes on", () -> Phone.num("frameCounter") > frame + 5);
    }

    @Test
    public void aMultiBoxBossDiesOnlyWhenEveryBoxIsGone() throws Exception {
        Phone.start(Phone.JAD);
        Phone.play(2);
        Phone.set("frameCounter", 3000);
        Phone.pause(true);
        Phone.set("energy", 999);
        // Health 60 splits into five boxes of 60 / 5 = 12, box 2 in the middle fifth.
        Object boss = Phone.insert(Phone.make("EnemyFighter", (byte) 5, (byte) 1, 60, 128, 128, 40, 10, 0, 0, 1, 0, (byte) 0, false, 10));
        Phone.pause(false);
        Phone.waitUntil("the centre box shot away", () -> boxes(boss)[2][4] == 0);
        Thread.sleep(300);
        // The boss's health tracks its boxes: 60 - 12 = 48.
        assertEquals(48, Phone.get(boss, "health"));
        assertTrue(Phone.sprites("EnemyFighter").contains(boss));

        Phone.pause(true);
        boxes(boss)[0][4] = 0;
        boxes(boss)[1][4] = 0;
        boxes(boss)[3][4] = 0;
        // Five pixels left of box 4 puts the 18-pixel fighter's centre 4 pixels inside that box,
        // the only one still holding health.
        Phone.set(Phone.get("player"), "x", boxes(boss)[4][0] - 5);
        Phone.set("score", 0);
        Phone.pause(false);
        Phone.waitUntil("the boss destroyed", () -> !Phone.sprites("EnemyFighter").contains(boss));
        assertEquals(12 * 5 + 500 + 100, Phone.get("score"));
    }

    @Test
    public void destroyingTheBossWaveEndsTheMission() throws Exception {
        Phone.start(Phone.JAD);
        Phone.play(2);
        Phone.set("autofire", false);
        Phone.set("frameCounter", 2249);
        Phone.waitUntil("the boss", () -> Phone.sprites("EnemyFighter").size() == 1);
        Phone.pause(true);
        Phone.set("energy", 300);
        // With its only unit at zero health, the boss's next getZone finds no boss-wave unit alive
        // and sets frameCounter to 10000.
        Phone.set(Phone.sprites("EnemyFighter").get(0), "health", 0);
        Phone.pause(false);
        Phone.waitUntil("the next mission", () -> (Byte) Phone.get("missionIndex") == 2 && Phone.num("frameCounter") < 60);
        // The move to mission 2 lifts the 300 energy to 400.
        assertEquals(400, Phone.get("energy"));

        Phone.set("missionIndex", (byte) 5);
        Phone.set("score", 4321);
        Phone.set("frameCounter", 2249);
        Phone.waitUntil("the last boss", () -> !Phone.sprites("EnemyFighter").isEmpty());
        Object boss = Phone.sprites("EnemyFighter").get(0);
        assertEquals((byte) 10, Phone.get(boss, "kind"));
        Phone.set(boss, "health", 0);
        Phone.waitFor("screenState", 50);
        // Index 1 holds the last game's score, here the 4321 set above.
        assertEquals(4321, ((short[]) Phone.get("highScores"))[1]);
    }
}
