package elsaVia;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in this JVM through MicroEmulator's Headless host (in-memory record store)
 * and drives it by key presses on the canvas, as the phone does. Each test class runs in a JVM of
 * its own (see the pom), so the MIDlet starts once per class.
 */
final class Midlet {

    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static final int TITLE = 100, GAME = 101, HELP = 2, CREDITS = 3;

    static MIDlet midlet;
    static MahjongCanvas canvas;

    /** Starts the MIDlet, skips the splash and waits for the title menu. */
    static synchronized MahjongCanvas start() {
        if (canvas == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--appclassloader", "system", "elsaVia.CatMID"});
            waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof CatMID
                    && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof MahjongCanvas);
            midlet = MIDletBridge.getCurrentMIDlet();
            canvas = (MahjongCanvas) Display.getDisplay(midlet).getCurrent();
            waitFor(() -> (Integer) get(canvas, "frameTick") < 45);
            canvas.keyPressed(SELECT);
            canvas.keyPressed(SELECT);
            waitFor(() -> state() == TITLE && menu() != null);
        }
        return canvas;
    }

    static GameBoard board() {
        return (GameBoard) get(canvas, "board");
    }

    static int state() {
        return (Byte) get(canvas, "screenState");
    }

    /** The rows of the menu that runMenu shows, or null. */
    static String[] menu() {
        return (String[]) get(canvas, "menuItems");
    }

    /** The text of the tip or question on screen (wrapped lines joined), or null. */
    static String popup() {
        String[] lines = (String[]) get(canvas, "wrapped");
        return lines == null ? null : String.join("", lines);
    }

    /** A line of the archive's string table, as the tips show it. */
    static String line(int id, int l, String... values) {
        return canvas.formatText(canvas.getString(id, l), values);
    }

    /** One press and release, as a tap on the phone's key; waits until a loop has taken it. */
    static void press(int key) {
        sleep(150); // a loop that has just closed resets the input after it returns
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        waitFor(() -> (Integer) get(canvas, "pendingKey") == 0);
        sleep(120);
    }

    /** Closes the tip on screen after checking its text. */
    static void expectTip(String text) {
        waitFor(() -> popup() != null);
        if (!text.replace("\n", "").equals(popup())) throw new AssertionError("tip: " + popup() + ", expected: " + text);
        press(SELECT);
        waitFor(() -> popup() == null);
    }

    /** Picks a row of the menu on screen: moves down from the first row, then selects. */
    static void choose(int row) {
        waitFor(() -> menu() != null);
        for (int i = 0; i < row; i++) press(DOWN);
        press(SELECT);
    }

    /** From the title: a new game, with the human's first turn waiting for a key. */
    static GameBoard newGame() {
        start();
        waitFor(() -> state() == TITLE && menu() != null);
        choose(1);
        waitFor(() -> state() == GAME && board().newTurn && !canvas.handMode);
        return board();
    }

    static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static Object get(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
