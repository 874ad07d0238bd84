/*
 * Tests GameBoard's grid and money rules directly on a level 0 board, with no game running:
 * stepFrom movement, heading rotation, the landing info of road cells, and checkBankruptcy.
 * board() builds a fresh board before each test and marks every player ready.
 */
package elsaVia;

import static elsaVia.Midlet.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The board rules of GameBoard on level 0, on a board of its own. */
public class BoardRulesTest {

    /**
     * Rebuilt by board() for each test, so setGridCell writes do not carry over.
     */
    GameBoard b;

    @Before
    public void board() {
        b = new GameBoard(start(), 1);
        canvas.loadLevel(0, b, false);
        for (Walker w : b.players) w.ready[0] = true;
    }

    @Test
    public void stepsMoveOneCellAndStopAtTheEdge() {
        // Headings 0 to 3 step to x - 1, x + 1, y - 1 and y + 1. A step that would leave the 8 by
        // 8 grid returns the starting cell.
        assertArrayEquals(new byte[] {2, 3}, b.stepFrom((byte) 3, (byte) 3, (byte) 0));
        assertArrayEquals(new byte[] {4, 3}, b.stepFrom((byte) 3, (byte) 3, (byte) 1));
        assertArrayEquals(new byte[] {3, 2}, b.stepFrom((byte) 3, (byte) 3, (byte) 2));
        assertArrayEquals(new byte[] {3, 4}, b.stepFrom((byte) 3, (byte) 3, (byte) 3));
        assertArrayEquals(new byte[] {0, 7}, b.stepFrom((byte) 0, (byte) 7, (byte) 0));
        assertArrayEquals(new byte[] {7, 7}, b.stepFrom((byte) 7, (byte) 7, (byte) 3));
        // Heading -1 takes player 0's heading from state[2]; with 1 set, (3, 3) steps to (4, 3).
        b.players[0].state[2] = 1;
        assertArrayEquals(new byte[] {4, 3}, b.stepFrom((byte) 3, (byte) 3, (byte) -1));
    }

    @Test
    public void headingsTurnAndReverse() {
        // turns[d][t] is rotate(d, t), and column 3 is also the opposite heading: opposite(0) is 1
        // and opposite(2) is 3. A heading outside 0 to 3 gives -1.
        byte[][] turns = {{3, 2, 0, 1}, {2, 3, 1, 0}, {0, 1, 2, 3}, {1, 0, 3, 2}};
        for (byte d = 0; d < 4; d++) {
            for (byte t = 0; t < 4; t++) assertEquals(turns[d][t], b.rotate(d, t));
            assertEquals(turns[d][3], b.opposite(d));
        }
        assertEquals(-1, b.opposite((byte) 4));
    }

    @Test
    public void landingTypesOfEachRoadCell() {
        // The first info byte is the landing type, and index 3 is the owner, -1 when none.
        assertArrayEquals(new byte[] {0, 3, 1, -1, 0}, info(3, 1));      // chance
        assertArrayEquals(new byte[] {1, 4, 6, -1, 0}, info(4, 6));      // item shop
        assertArrayEquals(new byte[] {2, 4, 0, -1, 0}, info(4, 1));      // free lot
        assertArrayEquals(new byte[] {3, 5, 3, -1, 0}, info(6, 3));      // park
        assertArrayEquals(new byte[] {4, 2, 3, -1, 0}, info(1, 3));      // bank
        assertArrayEquals(new byte[] {5, 7, 4, -1, 1}, info(6, 4));      // inn
        assertArrayEquals(new byte[] {6, 0, 4, -1, 2}, info(1, 4));      // hotel
        assertArrayEquals(new byte[] {7, 2, 7, -1, 1}, info(2, 6));      // store
        assertArrayEquals(new byte[] {8, 5, 7, -1, 2}, info(5, 6));      // mall
        assertNull(info(1, 1));                                        // a corner
        // Ground 3 on lot (4, 0) makes road cell (4, 1) report owner 2, just as ground 1 marks a
        // lot of player 0.
        b.setGridCell(4, 0, 0, 3);
        assertEquals(2, info(4, 1)[3]);                                // owned by player 2
    }

    byte[] info(int x, int y) {
        return b.getTileInfo((byte) x, (byte) y);
    }

    @Test
    public void negativeCashIsCoveredFromSavingsAndPursesAreCapped() {
        Walker w = b.players[1];
        w.purse[0] = -300;
        w.purse[1] = 1000;
        // Cash of -300 is covered from savings of 1000, leaving 0 and 700, and the player stays in
        // the game.
        b.checkBankruptcy((byte) 1);
        assertArrayEquals(new int[] {0, 700}, w.purse);
        assertTrue(w.ready[0]);
        // Each purse slot is capped at 9999999 on its own.
        w.purse[0] = 12000000;
        b.checkBankruptcy((byte) 1);
        assertEquals(9999999, w.purse[0]);
        w.purse[1] = 12000000;
        b.checkBankruptcy((byte) 1);
        assertEquals(9999999, w.purse[1]);
    }
}
