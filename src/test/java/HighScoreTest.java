/*
 * Plays three games against a file-backed record store, restarting the emulator after each, and
 * checks that index 0 keeps the best score and index 1 the last.
 */
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;

import org.junit.Test;

public class HighScoreTest {

    private static void playTo(int score) throws Exception {
        Phone.play(2);
        Phone.set("score", score);
        // With one unit of energy the game soon ends and reaches screen 50.
        Phone.set("energy", 1);
        Phone.waitFor("screenState", 50);
    }

    @Test
    public void theScoresAreKeptInTheRecordStoreAcrossStarts() throws Exception {
        // records go to files under the home folder, as in the windowed emulator
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        Phone.start(Phone.JAD, "--rms", "file");
        playTo(300);
        Phone.start(Phone.JAD, "--rms", "file");
        assertEquals(300, ((short[]) Phone.get("highScores"))[0]);
        assertEquals(300, ((short[]) Phone.get("highScores"))[1]);
        playTo(100);
        Phone.start(Phone.JAD, "--rms", "file");
        assertEquals("the best only rises", 300, ((short[]) Phone.get("highScores"))[0]);
        assertEquals(100, ((short[]) Phone.get("highScores"))[1]);
        playTo(40000);
        Phone.start(Phone.JAD, "--rms", "file");
        // 40000 does not fit a short, so it is kept as 32767.
        assertEquals("kept as the largest short", Short.MAX_VALUE, ((short[]) Phone.get("highScores"))[0]);
    }
}
