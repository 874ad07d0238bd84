/*
 * Drives the title menu and the in-game menu through key presses, checking screens, menu rows and
 * the save store. The MIDlet runs once for the class, so each test starts and ends at the title.
 * Tests leave the selection on the first row, which choose() counts from. Saving and loading are
 * checked through the record store named game and by comparing snapshots of the four hands.
 */
package elsaVia;

import static elsaVia.Midlet.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The title menu and the game menu (left soft key on the board). */
public class TitleMenuTest {

    @Before
    public void atTitle() {
        // start() does nothing after its first call, so this only waits for the title left by the
        // previous test.
        start();
        waitFor(() -> state() == TITLE && menu() != null);
    }

    @Test
    public void keysShortenTheSplash() {
        assertTrue(splashAfterKey < 2500);          // untouched, it runs 4.5 s more
    }

    @Test
    public void titleMenuCyclesItsFiveEntriesAndCannotBeCancelled() {
        assertEquals(Arrays.asList("Continue", "New Game", "Help", "About", "Exit"), Arrays.asList(menu()));
        press(LEFT);
        // LEFT on the first row wraps to the last, Exit at index 4; two RIGHTs then wrap past the
        // end to index 1.
        assertEquals(4, get(canvas, "selected"));
        press(RIGHT);
        press(RIGHT);
        assertEquals(1, get(canvas, "selected"));
        // The right soft key does not close the title menu.
        press(RIGHT_SOFT);
        assertNotNull(menu());
        assertEquals(TITLE, state());
        // Moves the selection back to the first row for the next test's choose().
        press(UP);
    }

    @Test
    public void newGameShowsTheBoardWithHudAndFourPieces() {
        // A value changed in one game that the next new game must reset.
        newGame().players[1].position[2] = 2;      // a lot bought in the game before
        quit(false);
        GameBoard board = newGame();
        assertEquals(0, board.players[1].position[2]);
        assertEquals(4, board.activeSprites.size());
        assertEquals(4, board.aliveCount);
        assertEquals(0, board.dealer);
        assertEquals(14, count(board.players[0].hand));
        for (int p = 1; p < 4; p++) assertEquals(13, count(board.players[p].hand));
        // The human starts with 30000 in purse[0].
        assertEquals(30000, board.players[0].purse[0]);
        assertTrue(board.month >= 1 && board.month <= 12 && board.day >= 1 && board.day <= 30);
        quit(false);
    }

    @Test
    public void continueWithNoSaveShowsTheTipAndStartsANewGame() throws Exception {
        deleteSave();
        choose(0);
        // With no store, Continue shows this tip and falls back to a new game.
        expectTip(line(4, 2));
        waitFor(() -> state() == GAME && board().newTurn);
        assertEquals(14, count(board().players[0].hand));
        quit(false);
    }

    @Test
    public void savedGameComesBackWithContinue() throws Exception {
        GameBoard board = newGame();
        board.players[2].purse[0] = 12345;
        board.flagBit(1, 77, true);                // a script flag, saved with the game
        byte[][] hands = hands(board);
        int[] date = {board.month, board.day};
        // Row 1 of the game menu saves, and a tip confirms it.
        gameMenu(1);
        expectTip(line(4, 4));
        // Quitting without saving again keeps the save just made, so Continue restores it.
        quit(false);
        choose(0);
        waitFor(() -> state() == GAME);
        board = board();
        assertEquals(12345, board.players[2].purse[0]);
        assertEquals(77, board.flagBit(1, 0, false));
        assertArrayEquals(hands, hands(board));
        assertArrayEquals(date, new int[] {board.month, board.day});
        assertEquals(0, board.currentPlayer);
        quit(false);
    }

    @Test
    public void quitAsksToSaveFirst() throws Exception {
        deleteSave();
        newGame();
        quit(false);
        // No save means either no store or an empty one, which records() reports as -1 or 0.
        assertTrue(records() <= 0);
        byte[][] hands = hands(newGame());
        quit(true);
        // Saving on quit writes a single record.
        assertEquals(1, records());
        choose(0);
        waitFor(() -> state() == GAME);
        assertArrayEquals(hands, hands(board()));
        quit(false);
    }

    @Test
    public void loadFromTheGameMenuAskedNoKeepsTheGame() throws Exception {
        byte[][] saved = hands(newGame());
        quit(true);
        byte[][] current = hands(newGame());
        gameMenu(0);
        waitFor(() -> popup() != null);
        // The question is compared without its line breaks, since popup() joins the wrapped lines.
        assertEquals(canvas.getString(6, -1).replace("\n", ""), popup());
        press(RIGHT_SOFT);
        waitFor(() -> popup() == null);
        assertArrayEquals(current, hands(board()));
        gameMenu(0);
        waitFor(() -> popup() != null);
        press(LEFT_SOFT);
        waitFor(() -> popup() == null && state() == GAME);
        // Loading can take several frames, so the hands are polled rather than checked once.
        waitFor(() -> Arrays.deepEquals(saved, hands(board())));
        quit(false);
    }

    @Test
    public void helpAndAboutGoBackToWhereTheyCameFrom() {
        choose(2);
        waitFor(() -> state() == HELP);
        // The left soft key does not leave help; SELECT does.
        press(LEFT_SOFT);
        assertEquals(HELP, state());
        press(SELECT);
        waitFor(() -> state() == TITLE);
        choose(3);
        waitFor(() -> state() == CREDITS);
        press(RIGHT_SOFT);
        waitFor(() -> state() == TITLE);
        newGame();
        // Help and About opened from the game menu return to the board, not the title.
        gameMenu(2);
        waitFor(() -> state() == HELP);
        press(RIGHT_SOFT);
        waitFor(() -> state() == GAME);
        gameMenu(3);
        waitFor(() -> state() == CREDITS);
        press(SELECT);
        waitFor(() -> state() == GAME);
        quit(false);
    }

    static byte[][] hands(GameBoard board) {
        byte[][] h = new byte[4][];
        // clone keeps the snapshot from following later changes to the hands.
        for (int p = 0; p < 4; p++) h[p] = board.players[p].hand.clone();
        return h;
    }

    static void deleteSave() throws Exception {
        // deleteRecordStore throws when the store is missing, so it runs only when records() finds
        // one.
        if (records() >= 0) RecordStore.deleteRecordStore("game");
    }

    /** Records in the save store, or -1 when there is no store. */
    static int records() throws Exception {
        // listRecordStores returns null when the MIDlet has no stores.
        String[] names = RecordStore.listRecordStores();
        if (names == null || !Arrays.asList(names).contains("game")) return -1;
        RecordStore rs = RecordStore.openRecordStore("game", false);
        try {
            return rs.getNumRecords();
        } finally {
            // Closing in finally releases the store even when counting throws.
            rs.closeRecordStore();
        }
    }
}
