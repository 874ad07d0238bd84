/*
 * Calls useItem and placeTile directly on the running game's board, then checks grid cells, item
 * counts and player status. The board is created once and kept in a static field; before each
 * test, level 0 is reloaded and every player's items, position counters from index 2 on and
 * state[3..4] are zeroed, so the tests start alike. use() gives the user one of the item and runs
 * the call on a separate thread through tips(). tips() closes each tip and returns their texts,
 * while used[0] receives the call's result. The class quits to the title once, at the end.
 */
package elsaVia;

import static elsaVia.Midlet.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

/** useItem and placeTile on the running game's board (level 0), with the game loop idle. */
public class ItemRulesTest {

    static GameBoard b;
    /**
     * Holds useItem's result, written from the thread that tips() starts, so the lambda has a slot
     * it can set.
     */
    boolean[] used = new boolean[1];

    @Before
    public void game() {
        if (b == null) b = newGame();
        canvas.loadLevel(0, b, false);
        for (Walker w : b.players) {
            Arrays.fill(w.items, (byte) 0);
            // Only indices 2 and up are zeroed; the first two entries of each position are left as
            // the level set them.
            Arrays.fill(w.position, 2, w.position.length, (short) 0);
            w.state[3] = w.state[4] = 0;
        }
    }

    @AfterClass
    public static void backToTitle() {
        toTitle();
    }

    List<String> use(int item, int user, int target) {
        // Because one item is added first, a refused use shows up as a count one higher than
        // before.
        b.players[user].items[item]++;
        return tips(() -> used[0] = b.useItem((byte) item, (byte) user, (byte) target));
    }

    @Test
    public void thiefTakesAnItemOfTheTargetButNotFromNobodyOrYourself() {
        b.players[2].items[5] = 2;
        // Target 2 holds two of item 5, which the tip names Park; the thief takes one, and the
        // user's thief is spent.
        assertEquals(Collections.singletonList(line(35, 0, "CPU 2", "Park")), use(0, 0, 2));
        assertTrue(used[0]);
        assertArrayEquals(new byte[] {0, 1}, new byte[] {b.players[0].items[0], b.players[0].items[5]});
        assertEquals(1, b.players[2].items[5]);
        // Robbing a target with no items also keeps the thief, as the count of 2 after the next
        // call shows.
        assertEquals(Collections.singletonList("No items held by CPU 3."), use(0, 0, 3));
        assertEquals(Collections.singletonList(line(35, 2)), use(0, 0, 0));
        assertFalse(used[0]);
        assertEquals(2, b.players[0].items[0]);                   // kept when refused
        b.players[0].items[0] = 0;
        // With no thief held, the call shows no tip and returns false.
        assertEquals(Collections.emptyList(), tips(() -> used[0] = b.useItem((byte) 0, (byte) 0, (byte) 2)));
        assertFalse(used[0]);
    }

    @Test
    public void uTurnSnailAndSleepActOnTheTarget() {
        b.players[1].state[2] = 2;
        assertEquals(Collections.singletonList("U-turn for CPU 1."), use(1, 0, 1));
        // U-turn moves the target's state[2] from 2 to 3.
        assertEquals(3, b.players[1].state[2]);
        assertEquals(Collections.singletonList("Slow walk for CPU 1: 8 days."), use(2, 3, 1));
        // Slow walk from user 3 sets CPU 1's state[3..4] to 8 and 2, and the 8 matches the days in
        // the tip.
        assertArrayEquals(new byte[] {8, 2}, Arrays.copyOfRange(b.players[1].state, 3, 5));
        assertEquals(Collections.singletonList(line(39, 0, "You")), use(4, 2, 0));
        // Sleep sets the target's state[3..4] to 2 and 1 and spends the user's item.
        assertArrayEquals(new byte[] {2, 1}, Arrays.copyOfRange(b.players[0].state, 3, 5));
        assertEquals(0, b.players[2].items[4]);
    }

    @Test
    public void quakeLowersEveryBuildingOfTheTargetOneLevel() {
        b.setGridCell(0, 4, 0, 2);                 // CPU 1's hotel
        b.setGridCell(2, 7, 0, 2);                 // CPU 1's store
        b.players[1].position[4] = 1;
        b.players[1].position[5] = 1;
        b.setGridCell(7, 4, 0, 3);                 // CPU 2's inn stays
        assertEquals(Collections.singletonList("Buildings of CPU 1 lose a level."), use(3, 0, 1));
        assertEquals(6, b.getCell(0, 4, 1));
        assertEquals(0, b.getCell(2, 7, 1));
        // Only CPU 1's cells change; CPU 2's cell keeps layer 1 at 6.
        assertEquals(6, b.getCell(7, 4, 1));
        // The counters at position[4..5] end up at position[2..3], each building one level lower.
        assertArrayEquals(new short[] {1, 1, 0, 0}, Arrays.copyOfRange(b.players[1].position, 2, 6));
    }

    @Test
    public void deedParkAndBombActOnThePropertyNextToYou() {
        Walker me = b.players[0];
        // place puts the human at (6, 4), and the deed, bomb and park calls that follow act on the
        // cell at (7, 4).
        me.place(6, 4, null, 0, 0, null);
        b.setGridCell(7, 4, 0, 2);                 // CPU 1's inn
        b.players[1].position[3] = 1;
        assertEquals(Collections.singletonList("Inn taken over."), use(6, 0, -1));
        // The deed rewrites layer 0 of the cell to 1, and the counter at index 3 moves from CPU 1
        // to the human.
        assertEquals(1, b.getCell(7, 4, 0));
        assertEquals(1, me.position[3]);
        assertEquals(0, b.players[1].position[3]);
        assertEquals(Collections.singletonList(line(40, 1)), use(6, 0, -1));   // already yours
        assertFalse(used[0]);
        assertEquals(Collections.singletonList(line(41, 0)), use(7, 0, -1));
        // The bomb sets layer 0 to 11 and clears layer 1.
        assertArrayEquals(new int[] {11, 0}, new int[] {b.getCell(7, 4, 0), b.getCell(7, 4, 1)});
        me.place(1, 1, null, 0, 0, null);          // a corner: nothing next to it
        assertEquals(Collections.singletonList(line(51, 0)), use(7, 0, -1));
        assertFalse(used[0]);
        // The park is refused at the corner too, with its own tip, and the item is kept.
        assertEquals(Collections.singletonList(line(43, 0)), use(5, 0, -1));
        assertFalse(used[0]);
        assertEquals(1, me.items[5]);                                        // kept
        me.place(4, 1, null, 0, 0, null);
        assertEquals(Collections.emptyList(), use(5, 0, -1));
        // From (4, 1) the park is built on (4, 0) with no tip, its layer 1 becoming 3 or 4, and
        // the item is spent.
        assertTrue(b.getCell(4, 0, 1) == 3 || b.getCell(4, 0, 1) == 4);
        assertEquals(1, me.items[5]);
        // A second park on that lot is refused and kept, so the count rises to 2.
        use(5, 0, -1);                                                         // a park already
        assertFalse(used[0]);
        assertEquals(2, me.items[5]);
        me.place(6, 4, null, 0, 0, null);
        b.setGridCell(7, 4, 0, 2);                 // CPU 1's inn turns into a park on its lot
        b.setGridCell(7, 4, 1, 6);
        b.players[1].position[3] = 1;
        use(5, 0, -1);
        assertTrue(used[0]);
        // CPU 1's counter moves from index 3 to index 2, and the human's index 2 stays 0.
        assertArrayEquals(new short[] {1, 0}, Arrays.copyOfRange(b.players[1].position, 2, 4));
        assertEquals(0, me.position[2]);
    }

    @Test
    public void passClearsYourStatusAndDiceIsRefusedWhileResting() {
        Walker me = b.players[0];
        me.state[3] = 2;
        me.state[4] = 1;
        // While state[3..4] are set, dice are refused silently: no tip and no reload.
        assertEquals(Collections.emptyList(), use(9, 0, -1));
        assertFalse(used[0]);
        assertFalse(b.reloadPending);
        use(8, 0, -1);
        // Pass zeroes state[3..4], which lets the dice work next.
        assertArrayEquals(new byte[] {0, 0}, Arrays.copyOfRange(me.state, 3, 5));
        assertEquals(Collections.singletonList(line(42, 0)), use(9, 0, -1));
        assertTrue(b.reloadPending);
        // Reset so the flag does not carry into the next test on the shared board.
        b.reloadPending = false;
    }

    @Test
    public void meldBonusCoversTheWholeStreetOfLots() {
        // In both placements the value written to layer 3 is one more than the third argument: 2
        // gives 3 on row 0 for x 2 to 5, and 0 gives 1 on column 0 for y 2 to 5.
        assertTrue(b.placeTile((byte) 5, (byte) 1, (byte) 2));
        for (int x = 2; x <= 5; x++) assertEquals(3, b.getCell(x, 0, 3));
        assertTrue(b.placeTile((byte) 1, (byte) 5, (byte) 0));        // a street along the left edge
        for (int y = 2; y <= 5; y++) assertEquals(1, b.getCell(0, y, 3));
        assertEquals(0, b.getCell(7, 3, 3));
        // This placement at (1, 1) is refused.
        assertFalse(b.placeTile((byte) 1, (byte) 1, (byte) 0));
    }
}
