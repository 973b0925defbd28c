import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host, as the phone does, and reaches its canvas.
 * The MIDlet's classes belong to the emulator's class loader, so everything goes by reflection.
 */
final class Phone {
    static final File JAD = new File("src/main/jad/SkyWar.jad");
    static Object midlet;
    static Object canvas;

    static void start(File jad, String... options) throws Exception {
        if (canvas != null) {
            // the game started before this one stops ticking
            ((Timer) get("frameTimer")).cancel();
        }
        // The options come first, then the fixed arguments, with the MIDlet class last.
        String[] args = new String[options.length + 4];
        System.arraycopy(options, 0, args, 0, options.length);
        System.arraycopy(new String[] {"--quiet", "--propertiesjad", jad.getPath(), "MainMidlet"}, 0,
                args, options.length, 4);
        Headless.main(args);
        midlet = MIDletBridge.getCurrentMIDlet();
        // startApp has set menuScreen by the time main returns.
        canvas = midlet.getClass().getField("menuScreen").get(midlet);
        waitFor("screenState", 11);
    }

    static Class<?> type(String name) throws Exception {
        // Game classes must come from the MIDlet's loader; a class of the same name from the test
        // loader is a different class.
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    /** A field of the canvas, or of another game class as "Class.field". */
    static Field field(String name) throws Exception {
        int dot = name.indexOf('.');
        // A "Class.field" name must be static, since the canvas is still passed as the target.
        return dot < 0 ? canvas.getClass().getField(name) : type(name.substring(0, dot)).getField(name.substring(dot + 1));
    }

    static Object get(String name) throws Exception {
        return field(name).get(canvas);
    }

    static Object get(Object target, String name) throws Exception {
        return target.getClass().getField(name).get(target);
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(canvas, value);
    }

    static void set(Object target, String name, Object value) throws Exception {
        target.getClass().getField(name).set(target, value);
    }

    static int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static void key(int... codes) throws Exception {
        for (int code : codes) {
            canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, code);
            // Each code is pressed and released, so no key stays held; hold presses only.
            canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, code);
        }
    }

    static void hold(int code) throws Exception {
        canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, code);
    }

    static void waitUntil(String what, Callable<Boolean> done) throws Exception {
        // Polls every 20 ms and fails after 30 seconds.
        long end = System.currentTimeMillis() + 30000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    static void waitFor(final String name, final Object value) throws Exception {
        // Compares text forms, so a byte 12 matches an int 12.
        waitUntil(name + " == " + value, () -> String.valueOf(value).equals(String.valueOf(get(name))));
    }

    /** A new sprite of a game class, built with the constructor of that many parameters. */
    static Object make(String type, Object... args) throws Exception {
        for (Constructor<?> constructor : type(type).getConstructors()) {
            // The first constructor with that many parameters is used; each sprite class here has
            // one per count.
            if (constructor.getParameterCount() == args.length) {
                return constructor.newInstance(args);
            }
        }
        throw new IllegalArgumentException(type);
    }

    static Object insert(Object sprite) throws Exception {
        Object list = get("spriteList");
        list.getClass().getMethod("insertSorted", type("Sprite")).invoke(list, sprite);
        return sprite;
    }

    static List<Object> sprites(String type) throws Exception {
        List<Object> found = new ArrayList<>();
        // Iterates a copy because the frame timer changes the list meanwhile. Only the exact class
        // name matches.
        for (Object sprite : new ArrayList<Object>((Vector<?>) get("spriteList"))) {
            if (sprite.getClass().getName().equals(type)) {
                found.add(sprite);
            }
        }
        return found;
    }

    /** Holds the frame timer, as a hidden canvas does, while a test sets the scene. */
    static void pause(boolean paused) throws Exception {
        set("messageHidden", paused);
        set("fadeOffset", 0);
        set("hidden", paused);
        // Gives the frame timer time to act on the change before the test goes on.
        Thread.sleep(200);
    }

    /** From the logo screen, through the title menu and the ship select, into play. */
    static void play(int fighter) throws Exception {
        key(53);
        waitFor("screenState", 12);
        key(-6);
        waitFor("screenState", 60);
        // the middle fighter is selected first
        for (int i = 2; i < fighter; i++) {
            key(-2);
        }
        for (int i = fighter; i < 2; i++) {
            key(-1);
        }
        key(-5);
        waitFor("screenState", 90);
        // Under 10000 excludes the value that ends a mission.
        waitUntil("the intro", () -> num("frameCounter") >= 60 && num("frameCounter") < 10000);
    }
}
