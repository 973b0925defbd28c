/*
 * Runs the game until a five-fighter formation is destroyed and checks the pickup it drops. Shots
 * turn the pickup to frame 2, the energy kind, and collecting it raises energy no higher than 999.
 * Frames 0 and 1, placed straight onto the fighter, must set speedBoost and powerBoost.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PickupAndBlastTest {

    /**
     * Placed at the fighter's own x and y, the pickup is collected as soon as play resumes.
     */
    private static Object pickup(int frame) throws Exception {
        Object player = Phone.get("player");
        return Phone.insert(Phone.make("HudImages", 128, 128, Phone.get(player, "x"), Phone.get(player, "y"), frame, 1, 3));
    }

    @Test
    public void aWipedFormationDropsAPickupThatShotsTurnAndTheFighterTakes() throws Exception {
        Phone.start(Phone.JAD);
        Phone.play(2);
        Phone.set("frameCounter", 3000);
        Phone.pause(true);
        // Five kills out of formationSize 5 wipe the formation. The fighters inserted below stand
        // at x 58, with y from 10 to 66 in steps of 14.
        Phone.set("formationSize", (byte) 5);
        Phone.set("formationKills", (byte) 0);
        for (int i = 0; i < 5; i++) {
            Phone.insert(Phone.make("EnemyFighter", (byte) 2, (byte) 1, 1, 128, 128, 58, 10 + i * 14, 0, 0, 3, 0, (byte) 0, true, 10));
        }
        Phone.pause(false);
        Phone.waitUntil("a blast", () -> !Phone.sprites("Bullet").isEmpty());
        Phone.waitUntil("the pickup", () -> !Phone.sprites("HudImages").isEmpty());
        Object item = Phone.sprites("HudImages").get(0);
        Phone.waitUntil("the formation gone", () -> Phone.sprites("EnemyFighter").isEmpty());
        Phone.waitUntil("the energy kind", () -> (Integer) Phone.get(item, "frame") == 2);
        Thread.sleep(500);
        assertEquals("shots pass through", 2, Phone.get(item, "originX"));
        Phone.waitUntil("the blasts played out", () -> Phone.sprites("Bullet").isEmpty());

        Phone.pause(true);
        Phone.set(item, "y", 100);
        // From 970 energy the pickup would go past 999, so the check accepts 998 or 999.
        Phone.set("energy", 970);
        Phone.pause(false);
        Phone.waitUntil("taken", () -> Phone.sprites("HudImages").isEmpty());
        assertTrue("capped at 999", Phone.num("energy") >= 998 && Phone.num("energy") <= 999);

        Phone.pause(true);
        Phone.set("energy", 100);
        pickup(0);
        Phone.pause(false);
        Phone.waitUntil("speed taken", () -> Phone.sprites("HudImages").isEmpty());
        assertTrue((Integer) Phone.get("speedBoost") > 490);
        // From 100, the speed pickup must also add at least 19 energy.
        assertTrue((Integer) Phone.get("energy") >= 119);
        Phone.pause(true);
        pickup(1);
        Phone.pause(false);
        Phone.waitUntil("power taken", () -> Phone.sprites("HudImages").isEmpty());
        assertTrue((Integer) Phone.get("powerBoost") > 490);
    }
}
