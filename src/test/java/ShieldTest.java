/*
 * Checks the fighter's weapons; shots, enemy shots and the bomb are all Shield sprites here. A
 * held fire key launches shots that climb away or kill an enemy for score. The bomb kept in
 * shieldSprite costs energy when launched and wipes enemy shots as it climbs. With 25 energy the
 * bomb key launches nothing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class ShieldTest {

    private static Object enemyShot(int x, int y) throws Exception {
        return Phone.insert(Phone.make("Shield", (byte) 3, (byte) 1, 128, 128, x, y, 0, 0, 1, 15));
    }

    @Test
    public void heldFireShootsShotsThatClimbAwayOrHitAndScore() throws Exception {
        Phone.start(Phone.JAD);
        Phone.play(2);
        Phone.set("autofire", false);
        Phone.set("frameCounter", 3000);
        // The waiting bomb is counted among the Shield sprites, so a count of one means no shot is
        // in flight and the next sprite, at index 1, is the new shot.
        Phone.waitUntil("only the bomb", () -> Phone.sprites("Shield").size() == 1);
        Phone.hold(53);
        Phone.waitUntil("a shot", () -> Phone.sprites("Shield").size() > 1);
        Object shot = Phone.sprites("Shield").get(1);
        int y = (Integer) Phone.get(shot, "y");
        Phone.waitUntil("the shot climbs", () -> (Integer) Phone.get(shot, "y") < y);
        Phone.waitUntil("the shot leaves", () -> !Phone.sprites("Shield").contains(shot));

        Phone.pause(true);
        Object enemy = Phone.insert(Phone.make("EnemyFighter", (byte) 3, (byte) 1, 2, 128, 128, 52, 10, 0, 0, 1, 0, (byte) 0, false, 10));
        Phone.set("score", 0);
        Phone.pause(false);
        // Fire is still held from above, so later shots make this kill. Score was reset to 0, so
        // it must read exactly 50 + 10 = 60.
        Phone.waitUntil("the kill", () -> !Phone.sprites("EnemyFighter").contains(enemy));
        assertEquals(0, Phone.get(enemy, "health"));
        assertEquals(50 + 10, Phone.get("score"));
    }

    @Test
    public void theBombCostsEnergyAndWipesTheEnemyShotsBelowIt() throws Exception {
        Phone.start(Phone.JAD);
        Phone.play(2);
        Phone.set("autofire", false);
        Phone.set("frameCounter", 3000);
        Phone.pause(true);
        Object low = enemyShot(20, 90);
        Object high = enemyShot(20, 30);
        Phone.set("energy", 80);
        Phone.pause(false);
        Thread.sleep(300);
        // The low shot still being there shows that a bomb not yet launched wipes nothing.
        assertTrue("a waiting bomb wipes nothing", Phone.sprites("Shield").contains(low));

        Object bomb = Phone.get("shieldSprite");
        Phone.key(49);
        // Launching from 80 energy must cost at least 25, leaving 55 or less.
        assertTrue((Integer) Phone.get("energy") <= 55);
        Phone.waitUntil("the bomb climbs", () -> !(Boolean) Phone.get(bomb, "hidden"));
        Phone.waitUntil("the low shot wiped", () -> !Phone.sprites("Shield").contains(low));
        Phone.waitUntil("the bomb waits again", () -> (Boolean) Phone.get(bomb, "released"));
        List<Object> left = Phone.sprites("Shield");
        assertFalse(left.contains(high));
        assertTrue((Boolean) Phone.get(bomb, "hidden"));

        Phone.set("energy", 25);
        Phone.key(49);
        Thread.sleep(300);
        assertTrue("no bomb at 25 energy", (Boolean) Phone.get(bomb, "hidden"));
        // Energy may fall by one point at most, which rules out the launch cost seen above.
        assertTrue((Integer) Phone.get("energy") >= 24);
    }
}
