/*
 * Drives single mahjong turns of the human through real key presses and checks the board
 * afterwards. Each test builds its position with turnAfterDiscard, which opens a new game and then
 * overwrites the human's hand and CPU 3's last discard, so the key that starts the turn brings the
 * announcement, the draw and any hints. Tips are closed with expectTip in the order the game shows
 * them. Board fields are read through waitFor, since the game loop runs on its own thread. After
 * every test the helper plays on to an idle turn and quits to the title.
 */
package elsaVia;

import static elsaVia.Midlet.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** A mahjong hand as the human plays it in the hand view. */
public class HandTest {

    /**
     * Marks an empty slot in hands, melds and discard rows, the same -1 that count() skips.
     */
    static final byte NONE = -1;

    @After
    public void backToTitle() {
        // Leaves the MIDlet at the title so the next test's newGame starts from a known screen.
        toTitle();
    }

    /** A new game where the human's next turn follows CPU 3's discard, with the given hand. */
    static GameBoard turnAfterDiscard(byte discard, int... hand) {
        // The hand is replaced after newGame returns, while the first turn still waits for its
        // key, so no draw has happened yet.
        GameBoard b = newGame();
        hand(b.players[0], hand);
        // The tile sits in CPU 3's first discard slot and is also made selectedTile with
        // lastPlayer 3, which makes it the discard the human can claim or win on.
        b.players[3].discards[0] = discard;
        b.selectedTile = discard;
        b.lastPlayer = 3;
        // newGame waits for newTurn to be true; clearing it sets up the turn that follows a
        // discard, which is why each test first sees the tip naming CPU 3 and the tile.
        b.newTurn = false;
        return b;
    }

    @Test
    public void keyStartsTheTurnAnnouncesTheDiscardAndDraws() {
        GameBoard b = turnAfterDiscard((byte) 1, 0, 3, 9, 12, 15, 27, 28, 29, 30, 31, 32, 33, 33);
        // front and next are read before the key, so the draw can be checked as the tile at the
        // wall's front index.
        short front = b.deckRange[0];
        byte next = b.tileOrder[front];
        press(49);
        expectTip(line(47, 2, "CPU 3", "1 Bamboo"));
        // The drawn tile goes to slot 13, and the cursor is left on it.
        waitFor(() -> b.players[0].hand[13] == next);
        assertTrue(canvas.handMode);
        // Drawing takes from the front, so deckRange[0] moves up by one; the back index is kept
        // for kong replacements.
        assertEquals(front + 1, b.deckRange[0]);
        // play() discards only when blinkFlags[5] is set, so this marks the step where a discard
        // is awaited.
        assertTrue(b.blinkFlags[5]);
        assertEquals(13, canvas.cursor);
    }

    @Test
    public void leftSoftDiscardsTheTileUnderTheCursorThenTheDieRolls() {
        GameBoard b = newGame();
        // With the first discard slot taken, the discard must land in the next free slot, index 1.
        b.players[0].discards[0] = 5;
        press(50);
        waitFor(() -> canvas.handMode);
        press(RIGHT_SOFT);
        // The right soft key here only shows a tip built around string 46, and the hand view stays
        // open.
        expectTip(line(47, 0, canvas.getString(46, 0)));
        press(UP);
        // UP and DOWN switch the cursor between tile groups; group 2 is the hand, where play()
        // also goes before discarding.
        assertEquals(0, canvas.tileGroup);
        press(LEFT_SOFT);
        expectTip(line(47, 1));
        press(DOWN);
        assertEquals(2, canvas.tileGroup);
        press(RIGHT);
        // After RIGHT the cursor is on slot 1, so that tile is read as the one expected in the
        // discard row.
        byte tile = b.players[0].hand[1];
        press(LEFT_SOFT);
        waitFor(() -> popup() != null);
        assertTrue(popup().startsWith("You discarded "));
        assertEquals(tile, b.players[0].discards[1]);
        // 14 tiles after the draw, 13 after the discard.
        assertEquals(13, count(b.players[0].hand));
        press(SELECT);
        // Closing the discard tip leaves the hand view and passes the turn on, which starts the
        // die roll.
        waitFor(() -> !canvas.handMode && b.diceRolling);
    }

    @Test
    public void pungOfTheLastDiscardIsClaimedFromTheHint() {
        // Two Reds (31) in slots 9 and 10 make a pung with CPU 3's Red; the hint opens after the
        // announcing tip.
        GameBoard b = turnAfterDiscard((byte) 31, 0, 3, 9, 12, 15, 27, 28, 29, 30, 31, 31, 33, 33);
        press(49);
        expectTip(line(47, 2, "CPU 3", "Red"));
        waitFor(() -> b.hintsActive);
        assertTrue(b.highlighted[9] && b.highlighted[10]);
        press(LEFT_SOFT);
        waitFor(() -> !b.hintsActive);
        // The pung fills the first three meld slots and the fourth stays empty; the hand drops
        // from 13 to 11 and the Red leaves CPU 3's row.
        assertArrayEquals(new byte[] {31, 31, 31, NONE}, java.util.Arrays.copyOf(b.players[0].melds, 4));
        assertEquals(11, count(b.players[0].hand));
        assertEquals(NONE, b.players[3].discards[0]);
        // No replacement draw follows a pung, so the turn goes straight to the discard step.
        assertTrue(b.blinkFlags[5]);
    }

    @Test
    public void kongOfTheLastDiscardDrawsAReplacementFromTheBack() {
        // Three Reds in slots 8 to 10 allow both a pung and a kong of the discard; the first hint
        // is the pung, and RIGHT moves to the kong.
        GameBoard b = turnAfterDiscard((byte) 31, 0, 3, 9, 12, 15, 27, 28, 29, 31, 31, 31, 33, 33);
        // back is read first so the replacement can be checked as the tile at the wall's back
        // index.
        short back = b.deckRange[1];
        byte replacement = b.tileOrder[back];
        press(49);
        expectTip(line(47, 2, "CPU 3", "Red"));
        waitFor(() -> b.hintsActive);
        press(RIGHT);
        assertTrue(b.highlighted[8] && b.highlighted[9] && b.highlighted[10]);
        press(LEFT_SOFT);
        // A kong takes its replacement from the back, so deckRange[1] drops by one; waiting on
        // that shows the draw is done.
        waitFor(() -> b.deckRange[1] == back - 1);
        assertArrayEquals(new byte[] {31, 31, 31, 31}, java.util.Arrays.copyOf(b.players[0].melds, 4));
        assertEquals(replacement, b.players[0].hand[13]);
        // 13 tiles minus the 3 in the kong plus the replacement leaves 11.
        assertEquals(11, count(b.players[0].hand));
    }

    @Test
    public void concealedKongIsDeclaredWithAReplacementDraw() {
        GameBoard b = turnAfterDiscard((byte) 1, 0, 3, 9, 12, 15, 27, 27, 27, 30, 31, 32, 33, 33);
        // Forcing the front tile to 27 makes the draw the fourth 27, so the concealed kong hint
        // covers slots 5, 6, 7 and the draw slot 13.
        b.tileOrder[b.deckRange[0]] = 27;
        short back = b.deckRange[1];
        press(49);
        expectTip(line(47, 2, "CPU 3", "1 Bamboo"));
        waitFor(() -> b.hintsActive);
        assertTrue(b.highlighted[5] && b.highlighted[6] && b.highlighted[7] && b.highlighted[13]);
        press(LEFT_SOFT);
        waitFor(() -> b.deckRange[1] == back - 1);
        assertArrayEquals(new byte[] {27, 27, 27, 27}, java.util.Arrays.copyOf(b.players[0].melds, 4));
        // 14 tiles after the draw, minus the 4 of the kong, plus the replacement, leaves 11.
        assertEquals(11, count(b.players[0].hand));
    }

    @Test
    public void concealedKongCanBeDeclinedAndTheTurnGoesOn() {
        GameBoard b = turnAfterDiscard((byte) 1, 0, 3, 9, 12, 15, 27, 27, 27, 30, 31, 32, 33, 33);
        b.tileOrder[b.deckRange[0]] = 27;
        press(49);
        expectTip(line(47, 2, "CPU 3", "1 Bamboo"));
        waitFor(() -> b.hintsActive);
        // Declining closes the hints with no meld; the hand keeps all 14 and waits for a discard.
        press(RIGHT_SOFT);
        waitFor(() -> !b.hintsActive);
        assertEquals(NONE, b.players[0].melds[0]);
        assertEquals(14, count(b.players[0].hand));
        assertTrue(b.blinkFlags[5]);
    }

    @Test
    public void winOnADiscardPaysEveryoneAndTheWinnerDealsAgain() throws Exception {
        // A pair of 27 and pungs of 28, 29 and 30 plus two Reds: CPU 3's Red completes the hand,
        // so the win question follows the tip.
        GameBoard b = turnAfterDiscard((byte) 31, 27, 27, 28, 28, 28, 29, 29, 29, 30, 30, 30, 31, 31);
        // multiplier is private and read by reflection; every payment is checked as a multiple of
        // it.
        int m = (Integer) get(b, "multiplier");
        // The winner is paid into purse[1] while a payer loses from purse[0]; player 2 stands for
        // the three payers.
        int savings = b.players[0].purse[1], cash = b.players[2].purse[0];
        press(49);
        expectTip(line(47, 2, "CPU 3", "Red"));
        waitFor(() -> popup() != null);
        assertEquals(line(47, 3), popup());
        press(LEFT_SOFT);
        waitFor(() -> canvas.flags[1]);
        assertEquals("Hand winner: You!", canvas.descTitle);
        assertTrue(b.handsRevealed);
        // Each of the 3 others pays 2000 times the multiplier; with a multiplier of 1 the human
        // gains 6000.
        assertEquals(savings + 3 * 2000 * m, b.players[0].purse[1]);
        assertEquals(cash - 2000 * m, b.players[2].purse[0]);
        press(LEFT_SOFT);
        // Closing the result panel deals again: the human stays dealer, holds 14 tiles, and the
        // hands are hidden once more.
        waitFor(() -> !canvas.flags[1] && b.newTurn == false && canvas.handMode);
        assertEquals(0, b.dealer);
        assertEquals(14, count(b.players[0].hand));
        assertFalse(b.handsRevealed);
    }

    @Test
    public void selfDrawnWinIsTakenEvenWhenPassedTwiceAndPaysDouble() throws Exception {
        GameBoard b = turnAfterDiscard((byte) 1, 27, 27, 28, 28, 28, 29, 29, 29, 30, 30, 30, 31, 31);
        // The forced front tile is a second Red, so the drawn tile itself completes the hand.
        b.tileOrder[b.deckRange[0]] = 31;
        int m = (Integer) get(b, "multiplier");
        int savings = b.players[0].purse[1];
        press(49);
        expectTip(line(47, 2, "CPU 3", "1 Bamboo"));
        waitFor(() -> popup() != null);
        assertEquals(line(47, 3), popup());
        // Passing once brings a second question; passing that too still ends in the result panel.
        press(RIGHT_SOFT);
        waitFor(() -> line(47, 4).equals(popup()));
        press(RIGHT_SOFT);
        waitFor(() -> canvas.flags[1]);
        // A self-drawn win pays double: 3 × 2 × 2000 × m, which is 12000 when m is 1.
        assertEquals(savings + 3 * 2 * 2000 * m, b.players[0].purse[1]);
        // Closes the result panel so the @After helper starts from the next deal.
        press(LEFT_SOFT);
    }

    @Test
    public void dealEndsWithNoWinnerWhenTheWallRunsOut() {
        GameBoard b = turnAfterDiscard((byte) 1, 0, 3, 9, 12, 15, 27, 28, 29, 30, 31, 32, 33, 33);
        // With the front and back indices one apart there is no wall left for the turn, so the tip
        // for a deal with no winner follows the announcement.
        b.deckRange[0] = 100;
        b.deckRange[1] = 101;
        press(49);
        expectTip(line(47, 2, "CPU 3", "1 Bamboo"));
        expectTip(line(53, 0));
        // The new deal resets the front index, which the test waits for before it checks the fresh
        // hand.
        waitFor(() -> b.deckRange[0] == 53);
        assertEquals(14, count(b.players[0].hand));
        // With no winner the deal stays with the human.
        assertEquals(0, b.dealer);
    }

    @Test
    public void dealEndsWithNoWinnerWhenTheDiscardRowIsFull() {
        GameBoard b = turnAfterDiscard((byte) 1, 0, 3, 9, 12, 15, 27, 28, 29, 30, 31, 32, 33, 33);
        // Fills the first 21 slots of the human's discard row before the turn.
        for (int i = 0; i < 21; i++) b.players[0].discards[i] = 2;
        press(49);
        expectTip(line(47, 2, "CPU 3", "1 Bamboo"));
        expectTip(line(53, 0));
        // The cleared first slot shows that the new deal emptied the discard rows.
        waitFor(() -> b.players[0].discards[0] == NONE && b.deckRange[0] == 53);
        assertEquals(14, count(b.players[0].hand));
    }
}
