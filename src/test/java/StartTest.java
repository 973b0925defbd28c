/*
 * Checks the state right after start: screenState 11, the logo, title and small font images
 * loaded, the midlet's splash cleared, a 13-character verificationCode, and finally the canvas as
 * the display's current screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsOnTheLogoScreenWithItsArtAndSaveData() throws Exception {
        Phone.start(Phone.JAD);
        assertEquals(11, Phone.num("screenState"));
        assertNotNull(Phone.get("logoImage"));
        assertNotNull(Phone.get("titleImage"));
        assertNotNull(Phone.get("smallFontImage"));
        assertNull("the splash is dropped", Phone.get(Phone.midlet, "splash"));
        assertEquals(13, ((String) Phone.get("verificationCode")).length());
        Phone.waitUntil("the canvas shown", () -> Phone.canvas == ((Display) Phone.get(Phone.midlet, "display")).getCurrent());
    }
}
