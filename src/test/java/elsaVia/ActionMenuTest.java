/*
 * Drives the board's right-soft-key action menu through key presses and checks what each row
 * opens: the hand view with its player picker, the money and property panels, the item list and
 * the meld bonus list. Each test seeds state on a GameBoard. It then calls actionMenu, which keeps
 * that board or starts a new game, waits until the human is idle, opens the menu, checks its rows
 * and picks one. Tests close what they opened with soft keys before backToTitle runs.
 */
package elsaVia;

import static elsaVia.Midlet.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** The action menu of the right soft key on the board. */
public class ActionMenuTest {

    /**
     * Board under test. If a test creates it before calling actionMenu, its seeded melds, purse or
     * items are kept.
     */
    GameBoard b;
    Walker me;

    @After
    public void backToTitle() {
        toTitle();
    }

    /**
     * Opens the menu and chooses row. The rows must equal the lines of string 27 in order, so
     * changing that string's line count or order breaks every test here.
     */
    void actionMenu(int row) {
        // Reuses a board the test already seeded rather than replacing it with a new game.
        b = b == null ? newGame() : b;
        me = b.players[0];
        waitFor(() -> humanIdle());
        press(RIGHT_SOFT);
        waitFor(() -> menu() != null);
        assertEquals(Arrays.asList(canvas.splitLines(canvas.strings[27])), Arrays.asList(menu()));
        choose(row);
    }

    /** The hand view's player picker: 0 previous, 1 next, 2 back to the board. */
    static void picker(int row) {
        // Waits for flags[0], the list panel, before moving. The DOWN presses therefore go to the
        // picker, and row 2 takes two DOWN presses before SELECT.
        press(RIGHT_SOFT);
        waitFor(() -> canvas.flags[0]);
        for (int i = 0; i < row; i++) press(DOWN);
        press(SELECT);
    }

    @Test
    public void handViewShowsEachPlayerAndGoesBackToTheMenu() {
        actionMenu(0);
        waitFor(() -> canvas.handMode);
        // The hand view opens on the human, player 0, and the action menu is closed while it is
        // shown.
        assertEquals(0, b.playerIndex);
        assertFalse(b.menuOpen);
        // RIGHT moves the tile cursor from 0 to 1.
        press(RIGHT);
        assertEquals(1, canvas.cursor);
        press(LEFT_SOFT);                                   // view only: nothing is discarded
        assertEquals(14, count(me.hand));
        // Seeds one discard for the human before pressing UP, which must leave the tile group at
        // 0.
        me.discards[0] = 4;
        press(UP);
        assertEquals(0, canvas.tileGroup);
        press(DOWN);
        // Opens the picker to check its three rows, then a second RIGHT_SOFT cancels it; the hand
        // view must stay up for the picker calls below.
        press(RIGHT_SOFT);
        waitFor(() -> canvas.flags[0]);
        assertEquals(Arrays.asList("Previous", "Next", "Back"), Arrays.asList(canvas.leftItems));
        press(RIGHT_SOFT);                                  // cancelled: stays
        // Next goes from player 0 to 1, and Previous comes back to 0.
        picker(1);
        waitFor(() -> b.playerIndex == 1);
        picker(0);
        waitFor(() -> b.playerIndex == 0);
        b.players[3].ready[0] = false;                      // out of the game: skipped
        // Previous from player 0 wraps past player 3, who is not ready, to player 2. So the picker
        // wraps round the table and skips players whose ready[0] is false.
        picker(0);
        waitFor(() -> b.playerIndex == 2);
        // Restores player 3 so the rest of the game sees all four players.
        b.players[3].ready[0] = true;
        // Back closes the hand view and returns to the action menu, which the last RIGHT_SOFT
        // closes.
        picker(2);
        waitFor(() -> !canvas.handMode && menu() != null);
        press(RIGHT_SOFT);
    }

    @Test
    public void arrowsStillMoveAfterThePickerShowsAPlayerWithoutMelds() {
        // A pung of tile 27 in the human's first three meld slots gives the hand view a meld
        // group, so UP reaches tile group 1.
        b = newGame();
        byte[] meld = {27, 27, 27};
        System.arraycopy(meld, 0, b.players[0].melds, 0, 3);
        actionMenu(0);
        waitFor(() -> canvas.handMode);
        press(UP);
        assertEquals(1, canvas.tileGroup);
        picker(1);
        waitFor(() -> b.playerIndex == 1);
        press(RIGHT);                                       // CPU 1 has no meld to step to
        // If the RIGHT press above had left the view stuck, the picker and the wait for the menu
        // would time out; reaching the menu is the check.
        picker(2);
        waitFor(() -> !canvas.handMode && menu() != null);
        press(RIGHT_SOFT);
    }

    @Test
    public void moneyAndPropertyShowThePurseAndTheCounts() {
        b = newGame();
        // purse[1] is the savings, shown after the cash; position[2] to position[6] are the five
        // counts the property panel lists.
        b.players[0].purse[1] = 1234;
        b.players[0].position[2] = 2;
        b.players[0].position[6] = 1;
        actionMenu(1);
        waitFor(() -> canvas.flags[1]);
        assertEquals("Money", canvas.descTitle);
        assertEquals(Arrays.asList("$30000", "$1234"), Arrays.asList(canvas.descExtras));
        // Row 2 is chosen straight after LEFT_SOFT, so closing the money panel has to leave the
        // action menu up.
        press(LEFT_SOFT);
        choose(2);
        waitFor(() -> canvas.flags[1]);
        // The counts come in index order, so the seeded 2 is first and the seeded 1 is last.
        assertEquals(Arrays.asList("x 2", "x " + me.position[3], "x " + me.position[4], "x " + me.position[5], "x 1"),
                Arrays.asList(canvas.descExtras));
        press(RIGHT_SOFT);
        waitFor(() -> menu() != null);
        press(RIGHT_SOFT);
        assertEquals(-1, canvas.runChoice("Money", null, null, null));  // nothing to show: no panel left up
        assertFalse(canvas.flags[1]);
    }

    @Test
    public void itemsAreConfirmedAimedAndUsedUp() {
        b = newGame();
        // Clears every item, then gives one of kind 1 and one of kind 8. The list still has ten
        // rows, held or not.
        Arrays.fill(b.players[0].items, (byte) 0);
        b.players[0].items[1] = 1;
        b.players[0].items[8] = 1;
        // CPU 2's heading, state[2], is kept to check the reversal later.
        byte heading = b.players[2].state[2];
        actionMenu(3);
        waitFor(() -> canvas.flags[0]);
        assertEquals(10, canvas.leftItems.length);
        assertEquals("x 1", canvas.rightItems[1]);
        press(SELECT);                                      // Thief, not held
        waitFor(() -> popup() != null);
        press(LEFT_SOFT);
        expectTip(line(29, 0, "Thief"));
        waitFor(() -> canvas.flags[0]);
        press(DOWN);
        press(SELECT);                                      // U-turn, its target cancelled
        waitFor(() -> popup() != null);
        press(LEFT_SOFT);
        // The target list's rows are string 11's lines. RIGHT_SOFT cancels it back to the Items
        // list without spending the item.
        waitFor(() -> canvas.flags[0] && "U-turn".equals(canvas.title));
        assertEquals(Arrays.asList(canvas.splitLines(canvas.strings[11])), Arrays.asList(canvas.leftItems));
        press(RIGHT_SOFT);
        waitFor(() -> canvas.flags[0] && "Items".equals(canvas.title));
        press(DOWN);
        press(SELECT);                                      // U-turn, on CPU 2
        waitFor(() -> popup() != null);
        press(LEFT_SOFT);
        waitFor(() -> canvas.flags[0] && "U-turn".equals(canvas.title));
        // Two DOWN presses pick the CPU 2 row of the target list.
        press(DOWN);
        press(DOWN);
        press(SELECT);
        expectTip(line(36, 0, "CPU 2"));
        expectTip(line(29, 1, "U-turn"));
        // Using the item reverses CPU 2's heading through GameBoard.opposite and spends the
        // human's one U-turn.
        assertEquals(b.opposite(heading), b.players[2].state[2]);
        assertEquals(0, me.items[1]);
        waitFor(() -> canvas.flags[0]);
        assertEquals("x 0", canvas.rightItems[1]);
        for (int i = 0; i < 8; i++) press(DOWN);
        press(SELECT);                                      // Pass works by itself
        waitFor(() -> popup() != null);
        press(LEFT_SOFT);
        // Pass is confirmed but cannot be used from here: tip 44 shows and the count stays at 1.
        expectTip(line(44, 0));
        assertEquals(1, me.items[8]);
        waitFor(() -> canvas.flags[0]);
        press(RIGHT_SOFT);
        waitFor(() -> menu() != null);
        press(RIGHT_SOFT);
        waitFor(() -> humanIdle());                         // the board, no item list left over
    }

    @Test
    public void diceItemLetsTheNextTurnsDigitPickTheRoll() {
        b = newGame();
        me = b.players[0];
        // Gives one of item 9 and stands the human at (2, 1) with heading 1 and a 14-tile hand, so
        // a discard is due.
        me.items[9] = 1;
        me.place(2, 1, null, 0, 0, null);
        me.state[2] = 1;
        hand(me, 0, 3, 9, 12, 15, 18, 27, 28, 29, 30, 31, 32, 33, 1);
        actionMenu(3);
        waitFor(() -> canvas.flags[0]);
        // UP from the first row reaches the last of the ten rows, item 9.
        press(UP);
        press(SELECT);
        waitFor(() -> popup() != null);
        press(LEFT_SOFT);
        expectTip(line(42, 0));
        // Using it sets reloadPending, which lets the next turn's digit key choose the roll.
        assertTrue(b.reloadPending);
        waitFor(() -> humanIdle());
        b.newTurn = false;                                  // as on any turn after the deal's first
        press(SELECT);                                      // not a digit: no roll picked
        sleep(300);
        assertFalse(canvas.handMode);
        // Key 51 is 48 + 3, the digit 3. It starts the turn, and the hand view opens with
        // blinkFlags[5] set.
        press(51);
        waitFor(() -> canvas.handMode && b.blinkFlags[5]);
        press(LEFT_SOFT);
        waitFor(() -> popup() != null && popup().startsWith("You discarded"));
        press(SELECT);
        // After the discard the piece walks three steps from x 2 to x 5, with y still 1.
        waitFor(() -> me.state[0] == 5 && b.pauseTicks <= 0);
        assertEquals(1, me.state[1]);
    }

    @Test
    public void meldBonusMarksTheStreetOfLotsNextToYou() {
        b = newGame();
        me = b.players[0];
        // From (5, 1) the lots beside the piece lie on row y = 0.
        me.place(5, 1, null, 0, 0, null);
        // The hand holds only the pair 27, 27, so only the Pair row shows a count and the Pung row
        // has nothing to use.
        hand(me, 0, 3, 9, 12, 15, 18, 27, 27, 29, 30, 31, 32, 33);
        actionMenu(4);
        waitFor(() -> canvas.flags[0]);
        assertEquals(Arrays.asList("Pair", "Chow", "Pung", "Kong"), Arrays.asList(canvas.leftItems));
        assertEquals("x 1", canvas.rightItems[0]);
        press(DOWN);
        press(DOWN);
        press(SELECT);                                      // no pung in the hand
        expectTip(line(51, 2, "Pung"));
        waitFor(() -> menu() != null);
        choose(4);
        waitFor(() -> canvas.flags[0]);
        press(SELECT);
        expectTip(line(51, 1, "Pair bonus"));
        // The pair bonus marks layer 3 of cells x 2 to 5 on row 0 and leaves (0, 2) unmarked.
        for (int x = 2; x <= 5; x++) assertEquals(1, b.getCell(x, 0, 3));
        assertEquals(0, b.getCell(0, 2, 3));
        waitFor(() -> menu() != null);
        me.place(1, 1, null, 0, 0, null);                   // a corner: no lot next to it
        choose(4);
        waitFor(() -> canvas.flags[0]);
        press(SELECT);
        expectTip(line(51, 0));
        waitFor(() -> menu() != null);
        press(RIGHT_SOFT);
    }
}
