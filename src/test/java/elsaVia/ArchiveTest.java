/*
 * Checks the archive MahjongCanvas loads at start: the string table's size and line counts, the
 * item table read through loadFrames and accessBits, byte arrays read by readArray, and level 0
 * loaded into a GameBoard. Each test calls start first, so canvas holds the loaded archive.
 */
package elsaVia;

import static elsaVia.Midlet.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import org.junit.Test;

/** The data archive as MahjongCanvas loads it: strings, the item table and level 0. */
public class ArchiveTest {

    @Test
    public void stringsHaveTheLinesTheCodeReads() {
        start();
        // These counts are the lines the game indexes; a string with fewer lines than expected
        // fails here.
        assertEquals(55, canvas.strings.length);
        assertEquals(5, canvas.splitLines(canvas.strings[0]).length);
        assertEquals(5, canvas.splitLines(canvas.strings[1]).length);
        assertEquals(4, canvas.splitLines(canvas.strings[11]).length);
        assertEquals(2, canvas.splitLines(canvas.strings[17]).length);
        assertEquals(3, canvas.splitLines(canvas.strings[45]).length);
        // getString takes a string index and a line index within that string.
        assertEquals("/", canvas.getString(12, 15));
        assertEquals("CPU 2 discarded 3 Bamboo.", line(47, 2, canvas.getString(11, 2), canvas.getString(49, 2) + canvas.getString(48, 1)));
        assertNull(canvas.strings[3]);  // wrapped into the credits at start-up
    }

    @Test
    public void itemTableHoldsTenItemsWithNameDescriptionAndPrice() {
        start();
        Vector items = new Vector();
        // loadFrames(0, items) fills the vector with the item table. accessBits then reads field 0
        // (name), 1 (description) and 2 (price) of entry i: text goes into the one-element array,
        // and numbers come back as the result.
        canvas.loadFrames(0, items);
        for (int i = 0; i < 10; i++) {
            String[] name = new String[1], desc = new String[1];
            canvas.accessBits(items, i, 0, 0, name, false);
            canvas.accessBits(items, i, 1, 0, desc, false);
            assertTrue(name[0].length() > 0 && desc[0].length() > name[0].length());
            assertTrue(canvas.accessBits(items, i, 2, 0, null, false) >= 500);
        }
        assertEquals(3000, canvas.accessBits(items, 6, 2, 0, null, false));
    }

    @Test
    public void keyRemapPairsAreReadAsBytes() throws Exception {
        start();
        byte[] pairs = {-6, 53, -7, 48};
        // The four values, negatives included, come back unchanged as a byte[], so the pairs are
        // read as signed bytes.
        assertArrayEquals(pairs, (byte[]) canvas.readArray(new DataInputStream(new ByteArrayInputStream(pairs)), 4, 3));
    }

    @Test
    public void levelZeroIsARoadLoopWithEveryLandingType() {
        start();
        GameBoard board = new GameBoard(canvas, 1);
        // loadLevel returns true on success and fills an 8-row grid and two tile mask tables.
        assertTrue(canvas.loadLevel(0, board, false));
        assertEquals(8, board.grid.length);
        assertEquals(19, board.tileMasks[0].length);
        assertEquals(4, board.tileMasks[1].length);
        boolean[] types = new boolean[9];
        int roads = 0;
        for (byte y = 0; y < 8; y++) {
            for (byte x = 0; x < 8; x++) {
                int ground = board.getCell(x, y, 0);
                // Ground values 6 to 10 are road cells; all others are skipped.
                if (ground < 6 || ground > 10) continue;
                roads++;
                int ahead = 0;
                for (byte d = 0; d < 4; d++) {
                    byte[] next = board.stepFrom(x, y, d);
                    int g = board.getCell(next[0], next[1], 0);
                    // stepFrom returns the same cell at the grid's edge, so that case is left out
                    // of the count. Every road cell needs exactly two road neighbours, as a loop
                    // does.
                    if ((next[0] != x || next[1] != y) && g >= 6 && g <= 10) ahead++;
                }
                assertEquals("road at " + x + "," + y + " has two road neighbours", 2, ahead);
                byte[] info = board.getTileInfo(x, y);
                // getTileInfo's first byte is the landing type; it returns null where no landing
                // is defined.
                if (info != null) types[info[0]] = true;
            }
        }
        // Twenty road cells, with each of the nine landing types on at least one of them.
        assertEquals(20, roads);
        for (int t = 0; t < 9; t++) assertTrue("landing type " + t, types[t]);
    }
}
