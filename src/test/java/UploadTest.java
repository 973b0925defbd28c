/*
 * Drives the score upload against ScoreServer run in this JVM. Each test takes the game to the
 * high score screen with a last score set. It answers the text box through the midlet's
 * commandAction and reads the outcome from statusTitle and statusMessage. A phone number is
 * answered with a password printed on System.out, which the first test captures and sends back to
 * be ranked. A wrong password, or no server at all, clears the stored credentials.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class UploadTest {

    /** The JAD with its url pointed at a free localhost port; the server is started there if asked. */
    private static File jadAt(boolean serve) throws Exception {
        int port;
        // Port 0 lets the system choose a free port; the socket is closed at once so ScoreServer
        // can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        if (serve) {
            ScoreServer.main(new String[] {String.valueOf(port)});
        }
        File jad = File.createTempFile("SkyWar", ".jad");
        jad.deleteOnExit();
        String text = new String(Files.readAllBytes(Phone.JAD.toPath()), "UTF-8");
        // The regex dot stops at a line end, so only the rest of the url line is replaced.
        // ScoreServer's context "/" answers every path, /score included.
        Files.write(jad.toPath(), text.replaceAll("url: .*", "url: http://localhost:" + port + "/score").getBytes("UTF-8"));
        return jad;
    }

    /** The high score screen with an unranked last score on it. */
    private static void highScoreScreen(int last) throws Exception {
        ((short[]) Phone.get("highScores"))[1] = (short) last;
        Phone.key(53);
        Phone.waitFor("screenState", 12);
        Phone.key(-2, -6);
        Phone.waitFor("screenState", 50);
    }

    private static Display display() throws Exception {
        return (Display) Phone.get(Phone.midlet, "display");
    }

    /** Asks to upload and answers the text box; the request screen runs it. */
    private static void upload(String text) throws Exception {
        Phone.key(-6);
        Phone.waitUntil("the text box", () -> display().getCurrent() instanceof TextBox);
        TextBox box = (TextBox) display().getCurrent();
        box.setString(text);
        // getMethod finds only public methods, so commandAction must be public on the midlet. The
        // OK command is built here instead of pressing a key.
        Phone.midlet.getClass().getMethod("commandAction", Command.class, Displayable.class)
                .invoke(Phone.midlet, new Command("OK", Command.OK, 1), box);
        Phone.waitFor("screenState", 33);
    }

    private static void waitForStatus(String title, String message) throws Exception {
        Phone.waitUntil(title + " " + message,
                () -> title.equals(Phone.get("statusTitle")) && message.equals(Phone.get("statusMessage")));
    }

    @Test
    public void anUploadSendsThePhoneThenVerifiesThePasswordAndRanks() throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream sms = new ByteArrayOutputStream();
        Phone.start(jadAt(true));
        highScoreScreen(300);
        // ScoreServer prints the password through System.out.println in this JVM, so swapping
        // System.out captures that message. The finally block restores the console even if the
        // wait fails.
        System.setOut(new PrintStream(sms, true));
        try {
            upload("5551234");
            waitForStatus("Successfully", "send.");
        } finally {
            System.setOut(console);
        }
        Phone.waitFor("screenState", 50);
        assertEquals("5551234", Phone.get("phoneNumber"));
        // The server prints a line such as "SMS to 5551234: your password is 4821", with a number
        // from 1000 to 9999. The group keeps only the digits.
        Matcher password = Pattern.compile("5551234: your password is (\\d+)").matcher(sms.toString());
        assertTrue(sms.toString(), password.find());

        upload(password.group(1));
        waitForStatus("Ranking", "1");
        assertEquals("Pilot 5551234", Phone.get("playerName"));
        Phone.waitFor("screenState", 50);
        assertEquals((short) 1, Phone.get("lastScore"));
        Phone.key(-6);
        Thread.sleep(300);
        assertEquals("a ranked score is no longer offered", Phone.canvas, display().getCurrent());
    }

    @Test
    public void aWrongPasswordIsRefusedAndClearsTheCredentials() throws Exception {
        Phone.start(jadAt(true));
        highScoreScreen(200);
        Phone.set("phoneNumber", "5550000");
        // ScoreServer passwords run from 1000 to 9999 and it holds none for 5550000, so "0000"
        // gets the answer 0.
        upload("0000");
        waitForStatus("Authentication", "Failed!!!");
        assertEquals("", Phone.get("phoneNumber"));
        assertEquals("", Phone.get("password"));
        Phone.key(-7);
        Phone.waitFor("screenState", 50);
    }

    @Test
    public void withNoServerTheRequestFailsAndCancelReturns() throws Exception {
        Phone.start(jadAt(false));
        highScoreScreen(100);
        upload("5551234");
        waitForStatus("Connection", "Error!!!");
        assertEquals("", Phone.get("phoneNumber"));
        Phone.key(-7);
        Phone.waitFor("screenState", 50);
    }
}
