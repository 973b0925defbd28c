import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows the splash, builds the canvas and sends it to the logo screen, which makes it
 * current. It also asks for the phone number or password of a score upload.
 */
public final class MainMidlet extends MIDlet implements CommandListener {
    public Display display;
    public SkyWarCanvas menuScreen;
    public Splash splash;
    private TextBox textBox;

    public void startApp() {
        // A resumed MIDlet keeps its game.
        if (this.menuScreen != null) {
            return;
        }
        this.display = Display.getDisplay(this);
        this.splash = new Splash();
        // The splash is current while the canvas is built; state 11 makes the canvas current
        // later.
        this.display.setCurrent(this.splash.frame);
        this.menuScreen = new SkyWarCanvas(this);
        this.menuScreen.changeState(11);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * Asks for the phone number when none is stored (request type 1), else for the password the
     * server sent to that phone (request type 2).
     */
    public void askUpload() {
        // An empty stored number means none has been given yet. The first OK stores the number, so
        // the next upload asks for the password.
        boolean noPhone = this.menuScreen.phoneNumber.equals("");
        // The entry is limited to 20 characters.
        this.textBox = new TextBox(noPhone ? "Phone number" : "Password", "", 20,
                noPhone ? TextField.PHONENUMBER : TextField.ANY | TextField.PASSWORD);
        this.textBox.addCommand(new Command("OK", Command.OK, 1));
        this.textBox.addCommand(new Command("Back", Command.BACK, 1));
        this.textBox.setCommandListener(this);
        this.display.setCurrent(this.textBox);
    }

    public void commandAction(Command command, Displayable displayable) {
        // Back leaves the canvas on the high score screen.
        this.display.setCurrent(this.menuScreen);
        // Only OK stores the text. Back leaves the stored number and password as they were.
        if (command.getCommandType() == Command.OK) {
            if (this.menuScreen.phoneNumber.equals("")) {
                this.menuScreen.phoneNumber = this.textBox.getString();
                this.menuScreen.requestType = 1;
            } else {
                this.menuScreen.password = this.textBox.getString();
                this.menuScreen.requestType = 2;
            }
            // Both paths set requestType before the canvas enters state 33.
            this.menuScreen.changeState(33);
        }
    }

    /**
     * The picture shown until the logo screen has loaded; the canvas drops it then.
     */
    public static final class Splash {
        public Image image;
        public Form frame;

        public Splash() {
            // The form has no title.
            this.frame = new Form(null);
            try {
                this.image = Image.createImage("/Splash.png");
                this.frame.append(this.image);
            }
            catch (IOException exception) {}
        }
    }
}
