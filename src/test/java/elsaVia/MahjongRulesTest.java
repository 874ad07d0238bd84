/*
 * Checks GameBoard's mahjong rules on a board built apart from the running game, so hands can be
 * set freely. By the expected results, tiles below 27 form suits by tile mod 3 with rank tile / 3,
 * and tiles from 27 up sort after them. Each test fills a hand, calls one rule, then reads the
 * hand, melds, discard rows and board fields that rule changes.
 */
package elsaVia;

import static elsaVia.Midlet.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** The mahjong rules of GameBoard on a board of its own (the running game is not touched). */
public class MahjongRulesTest {

    GameBoard b;

    @Before
    public void board() {
        // start() only supplies the canvas; every player is cleared, and selectedTile -1 leaves no
        // discard to count.
        b = new GameBoard(start(), 1);
        for (Walker w : b.players) w.clear();
        b.selectedTile = -1;
    }

    void hand(int player, int... tiles) {
        Midlet.hand(b.players[player], tiles);
    }

    @Test
    public void winNeedsFourSetsAndAPairInAnyGroupingOrSevenPairs() {
        // 0 3 6 is a chow of suit 0; 3 3 3 would be a pung, so only chows first finds the win.
        hand(0, 0, 3, 3, 3, 6, 9, 12, 15, 27, 27, 27, 28, 28, 28);
        assertTrue(b.hasWin((byte) 0));
        // Here the pair must be 0 0, leaving the chows 0 3 6, 9 12 15 and 18 21 24 and a pung of
        // 27.
        hand(0, 0, 0, 0, 3, 6, 9, 12, 15, 18, 21, 24, 27, 27, 27);
        assertTrue(b.hasWin((byte) 0));
        // Seven pairs win with no set at all.
        hand(0, 0, 0, 3, 3, 6, 6, 9, 9, 27, 27, 30, 30, 33, 33);
        assertTrue(b.hasWin((byte) 0));
        // 32 and 33 make no pair, so the seventh pair is missing.
        hand(0, 0, 0, 3, 3, 6, 6, 9, 9, 27, 27, 30, 30, 32, 33);
        assertFalse(b.hasWin((byte) 0));
    }

    @Test
    public void winCountsTheLastDiscardAndDeclaredMelds() {
        hand(1, 27, 27, 28, 28, 28, 29, 29, 29, 30, 30, 30, 31, 31);
        // The 13 tiles alone are no win; counting the selected 31 completes the last pung.
        assertFalse(b.hasWin((byte) 1));
        b.selectedTile = 31;
        assertTrue(b.hasWin((byte) 1));
        hand(1, 27, 27, 29, 29, 29, 30, 30, 30, 31, 31);
        // Eleven tiles plus the selected 31 give a pair and three pungs, and the declared set
        // makes the fourth.
        b.players[1].tiles[0][1] = 1;   // a declared pung
        assertTrue(b.hasWin((byte) 1));
    }

    @Test
    public void findQuadsGivesEachQuadItsOwnRow() {
        // Slot 12 is empty and the fourth 29 sits in the draw slot 13; each quad comes back as a
        // row of slot indices.
        hand(0, 27, 27, 27, 27, 28, 29, 29, 29, 30, 31, 32, 33, -1, 29);
        byte[][] quads = b.findQuads((byte) 0);
        assertEquals(2, quads.length);
        assertArrayEquals(new byte[] {0, 1, 2, 3}, quads[0]);
        assertArrayEquals(new byte[] {5, 6, 7, 13}, quads[1]);
        hand(0, 27, 27, 27, 28, 29);
        // With no four of a kind the result is null rather than an empty array.
        assertNull(b.findQuads((byte) 0));
    }

    @Test
    public void claimedMeldMovesFromTheHandAndTheDiscardRow() {
        hand(0, 0, 6, 9, 12, 27);
        b.players[2].discards[0] = 3;
        b.players[2].discards[1] = 3;
        b.lastPlayer = 2;
        b.selectedTile = 3;
        // Slots 0 and 1 hold 0 and 6, and the claimed 3 completes the chow; the meld lists the
        // slots' tiles first, then the claimed tile.
        assertTrue(b.claimMeld((byte) 0, new byte[] {0, 1}, (byte) 3));
        assertArrayEquals(new byte[] {0, 6, 3, -1}, Arrays.copyOf(b.players[0].melds, 4));
        assertEquals(1, b.players[0].tiles[0][2]);            // a chow
        // The hand closes the gap, and only one of CPU 2's two 3s leaves its row.
        assertArrayEquals(new byte[] {9, 12, 27, -1}, Arrays.copyOf(b.players[0].hand, 4));
        assertArrayEquals(new byte[] {3, -1}, Arrays.copyOf(b.players[2].discards, 2));
        // One slot plus the discard is refused.
        assertFalse(b.claimMeld((byte) 0, new byte[] {0}, (byte) 3));
    }

    @Test
    public void declaredQuadTakesTheDrawnTileFromTheLastSlot() {
        hand(0, 9, 27, 27, 27, 30, -1, -1, -1, -1, -1, -1, -1, -1, 27);
        // Slot 13 is emptied rather than moved into the closed-up hand.
        assertTrue(b.declareQuad((byte) 0, new byte[] {1, 2, 3, 13}));
        assertArrayEquals(new byte[] {27, 27, 27, 27, -1}, Arrays.copyOf(b.players[0].melds, 5));
        assertArrayEquals(new byte[] {9, 30, -1}, Arrays.copyOf(b.players[0].hand, 3));
        assertEquals(-1, b.players[0].hand[13]);
        assertTrue(b.boardDirty);
        assertEquals(1, b.players[0].tileCounts[1][3]);
    }

    @Test
    public void discardGoesToTheFirstFreeSlotOfTheRowUntilItIsFull() {
        hand(0, 9, 12, 27, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 30);
        // The tile in slot 1 goes to the first free discard slot and becomes selectedTile; the
        // hand closes up while slot 13 keeps its tile.
        assertTrue(b.takeFromDeck((byte) 0, (byte) 1));
        assertEquals(12, b.players[0].discards[0]);
        assertEquals(12, b.selectedTile);
        assertArrayEquals(new byte[] {9, 27, -1}, Arrays.copyOf(b.players[0].hand, 3));
        assertEquals(30, b.players[0].hand[13]);
        assertFalse(b.takeFromDeck((byte) 0, (byte) 2));       // an empty slot
        Arrays.fill(b.players[0].discards, (byte) 5);
        // With the discard row full the call fails and the hand stays as it was.
        assertFalse(b.takeFromDeck((byte) 0, (byte) 0));
        assertEquals(9, b.players[0].hand[0]);
    }

    @Test
    public void tilesSortBySuitThenRankWithHonoursLast() {
        hand(0, 0, 9, 1, 27, -1, -1, -1, -1, -1, -1, -1, -1, -1, 4);
        // The draw slot 13 is sorted together with the rest, and empty slots end up last.
        b.sortTiles((byte) 0);
        assertArrayEquals(new byte[] {0, 9, 1, 4, 27, -1}, Arrays.copyOf(b.players[0].hand, 6));
        byte[] row = {0, 9, 27, -1};
        // The first call fills the row's empty last slot in place, so the second finds no free
        // slot and the row comes back without 40.
        assertArrayEquals(new byte[] {0, 3, 9, 27}, b.insertSorted(row, (byte) 3));
        assertArrayEquals(new byte[] {0, 3, 9, 27}, b.insertSorted(row, (byte) 40));
    }
}
