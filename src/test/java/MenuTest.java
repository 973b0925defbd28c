/*
 * Drives the canvas by key codes as a player would: digits by their MIDP codes (50 is 2, 52 is 4,
 * 53 is 5, 54 is 6, 56 is 8) and negative codes for cursor and soft keys. It covers the title
 * menu, ship select, options, help and about, the in-play dialog and pause, and the cheat.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

    private static void title() throws Exception {
        Phone.start(Phone.JAD);
        Phone.key(53);
        Phone.waitFor("screenState", 12);
    }

    /** The state of the Sound stand-in behind SoundPlayer's sound at index. */
    private static int soundState(int index) throws Exception {
        Object player = Phone.get("sound");
        // These fields are not public, so they are read with getDeclaredField and setAccessible
        // instead of Phone.get.
        java.lang.reflect.Field sounds = player.getClass().getDeclaredField("sounds");
        sounds.setAccessible(true);
        Object sound = ((Object[]) sounds.get(player))[index];
        java.lang.reflect.Field state = sound.getClass().getDeclaredField("state");
        state.setAccessible(true);
        return (Integer) state.get(sound);
    }

    @Test
    public void theTitleMenuWrapsAndOpensEachItemAndExitEnds() throws Exception {
        title();
        Phone.key(50);
        // Up from item 0 wraps to the last item, 5, and down from there back to 0.
        assertEquals((byte) 5, Phone.get("menuCursor"));
        Phone.key(56);
        assertEquals((byte) 0, Phone.get("menuCursor"));
        // The screen each title item opens, in menu order; -6 opens it, -7 goes back to state 12
        // and -2 steps to the next item.
        int[] screens = {60, 50, 70, 42, 41};
        for (int screen : screens) {
            Phone.key(-6);
            Phone.waitFor("screenState", screen);
            Phone.key(-7);
            Phone.waitFor("screenState", 12);
            Phone.key(-2);
        }
        Object midlet = Phone.midlet;
        // Five steps leave the cursor on item 5; selecting it reaches state 20 and the emulator
        // drops the MIDlet.
        Phone.key(-5);
        Phone.waitFor("screenState", 20);
        Phone.waitUntil("the MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    @Test
    public void shipSelectStopsAtItsEndsAndStartsTheChosenFighter() throws Exception {
        title();
        Phone.key(-6);
        Phone.waitFor("screenState", 60);
        Phone.key(50, 50);
        // Selection starts at the middle fighter, 1; two ups stop at 0 and three downs at 2,
        // without wrapping.
        assertEquals((byte) 0, Phone.get("dialogState"));
        Phone.key(56, 56, 56);
        assertEquals((byte) 2, Phone.get("dialogState"));
        Phone.key(-5);
        Phone.waitFor("screenState", 90);
        assertEquals((byte) 3, Phone.get("planeType"));
    }

    @Test
    public void optionsSwitchRowsAndTurnSoundAndAutofireOffAndOn() throws Exception {
        title();
        Phone.key(-2, -2, -6);
        Phone.waitFor("screenState", 70);
        Object sound = Phone.get("sound");
        Phone.key(-5);
        assertEquals(false, Phone.get(sound, "enabled"));
        Phone.key(-5);
        assertEquals(true, Phone.get(sound, "enabled"));
        Phone.key(56);
        assertEquals((byte) 1, Phone.get("menuIndex"));
        Phone.key(-5);
        assertEquals(false, Phone.get("autofire"));
        // Key 5 toggles autofire just as the select key does.
        Phone.key(53);
        assertEquals(true, Phone.get("autofire"));
        Phone.key(50);
        assertEquals((byte) 0, Phone.get("menuIndex"));
        Phone.key(-7);
        Phone.waitFor("screenState", 12);
    }

    @Test
    public void soundsComeFromSoundDatAndPlayOnlyWhileOn() throws Exception {
        title();
        byte[][] data = (byte[][]) Phone.get("SoundPlayer.soundData");
        assertEquals(10, data.length);
        assertEquals(7, data[7][0]);
        assertEquals("the title tune", 0, soundState(0));
        Phone.key(-2, -2, -6);
        Phone.waitFor("screenState", 70);
        Phone.key(-5);
        assertEquals(1, soundState(0));
        Phone.key(56);
        // With sound off, moving a row leaves sound 7 at state 1, the state sound 0 took when
        // switched off; with sound on the same move brings it to 0.
        assertEquals("nothing plays with the sound off", 1, soundState(7));
        Phone.key(50, -5);
        assertEquals(0, soundState(0));
        Phone.key(56);
        assertEquals(0, soundState(7));
    }

    @Test
    public void helpScrollsSevenLinesAPressBetweenItsEnds() throws Exception {
        title();
        Phone.key(-2, -2, -2, -2, -6);
        Phone.waitFor("screenState", 41);
        Phone.key(56);
        // One press scrolls 70 pixels, seven lines of 10.
        assertEquals(-70, Phone.get("scrollOffset"));
        Phone.key(56, 56, 56, 56, 56, 56);
        // Seven presses would reach -490, but scrolling stops at -350; five presses up return to 0
        // and the sixth does nothing.
        assertEquals("the last line shows", -350, Phone.get("scrollOffset"));
        Phone.key(50, 50, 50, 50, 50, 50);
        assertEquals(0, Phone.get("scrollOffset"));
        Phone.key(-7);
        Phone.waitFor("screenState", 12);
        // -1 steps up from help to the item that opens state 42.
        Phone.key(-1, -6);
        Phone.waitFor("screenState", 42);
        Phone.key(56);
        assertEquals("About fits its page", 0, Phone.get("scrollOffset"));
    }

    @Test
    public void inPlayTheExitDialogAndThePauseHoldTheGame() throws Exception {
        title();
        Phone.key(-6);
        Phone.waitFor("screenState", 60);
        Phone.key(-6);
        Phone.waitFor("screenState", 90);
        Phone.waitUntil("play", () -> Phone.num("frameCounter") >= 60);
        Phone.set("frameCounter", 3000);
        Phone.key(-6);
        assertEquals((byte) 1, Phone.get("dialogState"));
        // The dialog opens on its second button, NO; key 4 moves to the first and key 6 back.
        assertEquals((byte) 1, Phone.get("menuIndex"));
        Phone.key(52);
        assertEquals((byte) 0, Phone.get("menuIndex"));
        Phone.key(54, -5);
        assertEquals("NO resumes", (byte) 0, Phone.get("dialogState"));

        Display display = (Display) Phone.get(Phone.midlet, "display");
        // Putting another screen over the canvas pauses play: dialogState becomes 2 and the
        // counter stops.
        display.setCurrent(new Form("Call"));
        Phone.waitFor("dialogState", 2);
        int frame = Phone.num("frameCounter");
        Thread.sleep(300);
        assertEquals("paused", frame, Phone.num("frameCounter"));
        display.setCurrent((javax.microedition.lcdui.Displayable) Phone.canvas);
        Phone.waitUntil("shown", () -> display.getCurrent() == Phone.canvas);
        Phone.key(-6);
        Phone.waitUntil("resumed", () -> Phone.num("frameCounter") > frame + 2);

        // Confirming on the first button quits to the title menu.
        Phone.key(-6, 52, -6);
        Phone.waitFor("screenState", 12);
    }

    @Test
    public void theCheatCodeAddsEnergy() throws Exception {
        Phone.start(Phone.JAD);
        Phone.play(2);
        Phone.set("energy", 950);
        // Keys #, * and 0 enter the cheat; from 950 energy must end at 998 or 999, never above.
        Phone.key(35, 42, 48);
        assertTrue(Phone.num("energy") >= 998 && Phone.num("energy") <= 999);
        assertEquals(true, Phone.get("cheatEnabled"));
        Phone.set("energy", 100);
        Phone.key(35, 42, 48);
        // The cheat works again once enabled, lifting 100 to at least 199.
        assertTrue(Phone.num("energy") >= 199);
    }
}
