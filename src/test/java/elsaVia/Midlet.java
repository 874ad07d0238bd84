package elsaVia;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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
    /** How long the splash went on after the keys that shorten it. */
    static long splashAfterKey;
    /** The tips and questions that play() has answered. */
    static final List<String> seen = new ArrayList<String>();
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
            long keyed = System.currentTimeMillis();
            canvas.keyPressed(SELECT);
            canvas.keyPressed(SELECT);
            waitFor(() -> state() == TITLE && menu() != null);
            splashAfterKey = System.currentTimeMillis() - keyed;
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
        Object shown = get(canvas, "wrapped");
        press(SELECT);
        waitFor(() -> get(canvas, "wrapped") != shown);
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

    /** The human's turn on the board, waiting for the key that starts it. */
    static boolean humanIdle() {
        GameBoard b = board();
        return state() == GAME && b.currentPlayer == 0 && !canvas.handMode && canvas.inputEnabled && b.pauseTicks <= 0
                && !b.turnSkipped && menu() == null && popup() == null && !canvas.flags[0] && !canvas.flags[1];
    }

    /**
     * Plays the human's side as a plain player would (closes tips, answers no, cancels panels,
     * draws, discards, starts the next turn) until the condition holds.
     */
    static void play(Callable<Boolean> until) {
        long end = System.currentTimeMillis() + 120000;
        try {
            while (!until.call()) {
                if (System.currentTimeMillis() > end) throw new AssertionError("timed out playing");
                GameBoard b = board();
                if (canvas.flags[0] && Arrays.equals(canvas.leftItems, canvas.splitLines(canvas.strings[45]))) {
                    press(UP);                      // the hand view's player picker: Back
                    press(SELECT);
                } else if (popup() != null) {
                    seen.add(popup());
                    press((Byte) get(canvas, "popupButtons") == 11 ? RIGHT_SOFT : SELECT);
                } else if (canvas.flags[0] || canvas.flags[1] || menu() != null && state() == GAME) {
                    press(RIGHT_SOFT);
                } else if (state() == HELP || state() == CREDITS) {
                    press(SELECT);
                } else if (state() == GAME && canvas.inputEnabled && b.currentPlayer == 0 && b.pauseTicks <= 0
                        && canvas.handMode && b.menuOpen) {
                    if (b.hintsActive || !b.blinkFlags[5]) press(RIGHT_SOFT);
                    else if (canvas.tileGroup != 2) press(DOWN);
                    else if (b.players[0].hand[canvas.cursor] < 0) press(LEFT);
                    else press(LEFT_SOFT);
                } else if (humanIdle()) {
                    press(49);
                } else if (state() == GAME && canvas.inputEnabled && canvas.handMode && !b.menuOpen) {
                    press(RIGHT_SOFT);              // leaves the view-only hand screen through its picker
                } else {
                    sleep(50);
                }
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Plays on to the human's next idle turn, then quits to the title without saving. */
    static void toTitle() {
        play(() -> humanIdle() || state() == TITLE && menu() != null);
        if (state() != TITLE) quit(false);
    }

    /** Opens the game menu on the board and picks a row. */
    static void gameMenu(int row) {
        waitFor(() -> state() == GAME && !canvas.handMode && menu() == null && popup() == null);
        press(LEFT_SOFT);
        choose(row);
    }

    /** Game menu, Quit, then the answer to "save first?"; waits for the title. */
    static void quit(boolean save) {
        gameMenu(4);
        waitFor(() -> popup() != null);
        assertEquals(canvas.getString(7, -1), popup());
        press(save ? LEFT_SOFT : RIGHT_SOFT);
        waitFor(() -> state() == TITLE && menu() != null);
    }

    /** Puts these tiles into the player's hand, the rest of its 14 slots empty. */
    static void hand(Walker w, int... tiles) {
        for (int i = 0; i < w.hand.length; i++) w.hand[i] = (byte) (i < tiles.length ? tiles[i] : -1);
    }

    /** The tiles in a row of slots (-1 is empty). */
    static int count(byte[] tiles) {
        int n = 0;
        for (byte t : tiles) if (t >= 0) n++;
        return n;
    }

    /**
     * Makes a call of the board on this thread while the game loop idles (as when the phone hides
     * the canvas), closing each tip it shows; returns the tips' texts.
     */
    static List<String> tips(Runnable call) {
        canvas.hideNotify();
        sleep(200);
        List<String> shown = new ArrayList<String>();
        Thread t = new Thread(call);
        t.start();
        while (t.isAlive()) {
            Object lines = get(canvas, "wrapped");
            if (lines == null) {
                sleep(20);
                continue;
            }
            shown.add(popup());
            press(SELECT);
            waitFor(() -> get(canvas, "wrapped") != lines);
        }
        canvas.showNotify();
        return shown;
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

    static void set(Object o, String name, Object value) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(o, value);
        } catch (ReflectiveOperationException e) {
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
