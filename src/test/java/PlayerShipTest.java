/*
 * Plays three fighter outcomes. A held key steers the fighter until it stops at the right and top
 * edges. Energy set to 1 runs out and ends the game with the score stored. A collision at low
 * energy ends the game too.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayerShipTest {

    @Test
    public void aHeldKeySteersTheFighterToTheScreenEdge() throws Exception {
        Phone.start(Phone.JAD);
        Phone.play(3);
        Phone.set("frameCounter", 3000);
        Object player = Phone.get("player");
        Phone.hold(54);
        // The right edge is x 128 - 18 = 110. After 300 ms more of holding, x must not have passed
        // it, and y stays at 108.
        Phone.waitUntil("the right edge", () -> (Integer) Phone.get(player, "x") == 128 - 18);
        Thread.sleep(300);
        assertEquals(110, Phone.get(player, "x"));
        assertEquals(108, Phone.get(player, "y"));
        Phone.key(54);
        Phone.hold(50);
        Phone.waitUntil("the top edge", () -> (Integer) Phone.get(player, "y") == 0);
    }

    @Test
    public void runningOutOfEnergyEndsTheGameWithTheScoreKept() throws Exception {
        Phone.start(Phone.JAD);
        Phone.play(2);
        Phone.set("frameCounter", 3000);
        Phone.set("score", 1234);
        Phone.set("energy", 1);
        Phone.waitUntil("Game Over", () -> (Boolean) Phone.get("gameOver"));
        Phone.waitFor("screenState", 50);
        // Index 1 and index 0 of highScores both hold 1234 here. lastScore stays 0, while a ranked
        // upload in UploadTest sets it to 1.
        assertEquals(1234, ((short[]) Phone.get("highScores"))[1]);
        assertEquals(1234, ((short[]) Phone.get("highScores"))[0]);
        assertEquals((short) 0, Phone.get("lastScore"));
    }

    @Test
    public void aFatalCollisionEndsTheGameToo() throws Exception {
        Phone.start(Phone.JAD);
        Phone.play(1);
        Phone.set("autofire", false);
        Phone.set("frameCounter", 3000);
        Phone.pause(true);
        Phone.set("energy", 5);
        // With autofire off, the enemy inserted at x 55, y 100 is left to reach the fighter.
        // Energy 5 must then end at 0 or below.
        Phone.insert(Phone.make("EnemyFighter", (byte) 3, (byte) 1, 8, 128, 128, 55, 100, 0, 0, 1, 0, (byte) 0, false, 10));
        Phone.pause(false);
        Phone.waitUntil("the hit", () -> (Integer) Phone.get(Phone.get("player"), "controlState") == 0);
        Phone.waitUntil("Game Over", () -> (Boolean) Phone.get("gameOver"));
        Phone.waitFor("screenState", 50);
        assertTrue((Integer) Phone.get("energy") <= 0);
    }
}
