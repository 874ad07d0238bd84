/*
 * Plays the human's board turn end to end on level 0 through key presses. at places the piece and
 * deals a 14-tile hand; roll forces the roll with a digit key and discards. Each test then checks
 * what walking or landing does to cells, purse, items and status. Most prices are written as a
 * base times the board's multiplier, read once into m with get. backToTitle runs after each test.
 */
package elsaVia;

import static elsaVia.Midlet.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** The board turn: dice, walking, landing and the pass to the next day (level 0, see archive.json). */
public class BoardTurnTest {

    GameBoard b;
    Walker me;
    /**
     * The board's multiplier, read by at; expected costs below are a base times m.
     */
    int m;

    @After
    public void backToTitle() {
        toTitle();
    }

    /** A new game with the human's piece at (x, y) heading that way, and a plain hand. */
    void at(int x, int y, int heading) {
        b = newGame();
        me = b.players[0];
        me.place(x, y, null, 0, 0, null);
        me.state[2] = (byte) heading;
        // Fourteen tiles, so the turn starts with a discard; roll expects the discard tip to name
        // 1 Dots.
        hand(me, 0, 3, 9, 12, 15, 18, 27, 28, 29, 30, 31, 32, 33, 1);
        m = (Integer) get(b, "multiplier");
    }

    /** Starts the turn with a digit that picks the roll (as item 9 allows), discards, and walks. */
    void roll(int steps) {
        // reloadPending lets the digit key pick the roll. 48 + steps is that digit's key code, for
        // example 54 for 6.
        b.reloadPending = true;
        press(48 + steps);
        waitFor(() -> canvas.handMode);
        press(LEFT_SOFT);
        expectTip(line(47, 2, "You", "1 Dots"));
    }

    void cell(int x, int y, int ground, int building) {
        // Layer 0 is the ground value and layer 1 the building. Each write must be accepted, or
        // the test fails here.
        assertTrue(b.setGridCell(x, y, 0, ground));
        assertTrue(b.setGridCell(x, y, 1, building));
    }

    @Test
    public void pieceWalksTheRolledStepsAndKeysWaitTillItStops() {
        at(2, 1, 1);
        b.reloadPending = true;
        press(54);
        waitFor(() -> canvas.handMode);
        press(LEFT_SOFT);
        expectTip(line(47, 2, "You", "1 Dots"));
        // Keys pressed while the piece walks (pauseTicks > 0) are held in pendingKey. The wait
        // checks that it drains back to 0, and no menu opens after the stop.
        waitFor(() -> b.pauseTicks > 0);
        canvas.keyPressed(LEFT_SOFT);
        canvas.keyReleased(LEFT_SOFT);
        waitFor(() -> (Integer) get(canvas, "pendingKey") == 0);
        waitFor(() -> b.pauseTicks <= 0);
        // From (2, 1) with heading 1: four steps east to (6, 1), then two down to (6, 3).
        assertArrayEquals(new byte[] {6, 3}, Arrays.copyOf(me.state, 2));   // round the corner to the park
        sleep(300);
        assertNull(menu());
    }

    @Test
    public void restSkipsTheMove() {
        at(6, 2, 3);
        // state[3] is the status and state[4] its remaining days; status 2 keeps the piece from
        // moving.
        me.state[3] = 2;
        me.state[4] = 1;
        roll(6);
        waitFor(() -> b.currentPlayer != 0);
        assertArrayEquals(new byte[] {6, 2}, Arrays.copyOf(me.state, 2));
    }

    @Test
    public void slowStatusWalksOneStepWhateverTheRoll() {
        at(6, 2, 3);
        // Status 3 walks one step, from (6, 2) to (6, 3), even though the roll is 6.
        me.state[3] = 3;
        me.state[4] = 2;
        roll(6);
        waitFor(() -> b.currentPlayer != 0);
        assertArrayEquals(new byte[] {6, 3}, Arrays.copyOf(me.state, 2));
        assertFalse(b.reloadPending);           // the picked roll is used up, not left to CPU 1
    }

    @Test
    public void chanceCellShowsAnEventAndAppliesIt() {
        at(2, 1, 1);
        // Savings of 10000 let each event's effect on both purse slots be told apart.
        me.purse[1] = 10000;
        roll(1);
        waitFor(() -> popup() != null);
        String prefix = canvas.getString(16, 2) + "You" + canvas.getString(16, 3);
        assertTrue(popup().startsWith(prefix));
        // The event index is the popup text after the prefix, looked up among string 14's lines.
        int event = Arrays.asList(canvas.splitLines(canvas.strings[14])).indexOf(popup().substring(prefix.length()));
        press(SELECT);
        // Waits until the popup closes or any of cash, savings or status changes.
        waitFor(() -> popup() == null || me.purse[0] != 30000 || me.purse[1] != 10000 || me.state[4] != 0);
        // Expected cash, savings and status per event, in string 14's order. For example, event 1
        // leaves cash at 28000 - 2000m + 2000, and event 10 halves both slots to 15000 and 5000.
        int[] cash = {30000, 28000 - 2000 * m + 2000, 30000, 30000, 30000, 30000 - 5000 * m, 30000, 30000 - 6000 * m, 30000, 30000, 15000};
        int[] savings = {10000 + 1000 * m, 10000, 10000, 10000 + 50 * m, 10000, 10000, 10000 + 8000 * m, 10000, 10000, 10000 + 100 * m, 5000};
        int[] rest = {0, 0, 4, 0, 3, 0, 0, 0, 5, 0, 0};
        assertTrue("event " + popup(), event >= 0);
        assertEquals(cash[event], me.purse[0]);
        assertEquals(savings[event], me.purse[1]);
        assertEquals(rest[event], me.state[3]);
    }

    @Test
    public void shopSellsAtPriceTimesMultiplierOnceAndOnlyWithCash() {
        // One step from (3, 6) with heading 1 lands on the item shop at (4, 6).
        at(3, 6, 1);
        roll(1);
        waitFor(() -> canvas.flags[0]);
        assertEquals(canvas.getString(13, 1), canvas.title);
        assertEquals(5, canvas.leftItems.length);
        // itemKinds[0] is the kind sold on row 0; the price is read after the $ sign.
        int kind = b.itemKinds[0];
        int held = me.items[kind];
        String name = canvas.leftItems[0];
        int price = Integer.parseInt(canvas.rightItems[0].substring(1));
        press(SELECT);
        waitFor(() -> popup() != null);
        press(RIGHT_SOFT);                      // declined: nothing bought
        waitFor(() -> canvas.flags[0]);
        assertEquals(30000, me.purse[0]);
        press(SELECT);
        waitFor(() -> popup() != null);
        press(LEFT_SOFT);
        expectTip(line(30, 1, name));
        assertEquals(30000 - price, me.purse[0]);
        assertEquals(held + 1, me.items[kind]);
        waitFor(() -> canvas.flags[0] && canvas.rightItems != null);
        assertEquals(canvas.getString(30, 3), canvas.rightItems[0]);
        press(SELECT);
        expectTip(line(30, 2, name));
        waitFor(() -> canvas.flags[0]);
        me.purse[0] = 0;
        press(DOWN);
        press(SELECT);
        waitFor(() -> popup() != null);
        press(LEFT_SOFT);
        expectTip(line(30, 0));
        waitFor(() -> canvas.flags[0]);
        press(RIGHT_SOFT);
        waitFor(() -> !canvas.flags[0]);
        assertEquals(held + 1, me.items[kind]);
    }

    @Test
    public void freeLotIsBoughtAtThePriceOfItsMeldBonus() {
        at(5, 1, 0);
        // Gives lot (4, 0) a meld bonus of 2; landing at (4, 1) then offers the lot for 500 * 3 *
        // m.
        b.setGridCell(4, 0, 3, 2);
        roll(1);
        waitFor(() -> canvas.flags[1]);
        assertEquals(canvas.getString(13, 2), canvas.descTitle);
        assertEquals("$" + 500 * 3 * m, canvas.descExtras[0]);
        press(LEFT_SOFT);
        expectTip(line(30, 1, "Lot"));
        // Buying sets the lot's ground to 1, the human's, and adds one to position[2].
        assertEquals(1, b.getCell(4, 0, 0));
        assertEquals(1, me.position[2]);
        assertEquals(30000 - 500 * 3 * m, me.purse[0]);
    }

    @Test
    public void freeLotIsLeftWhenThePanelIsClosed() {
        at(5, 1, 0);
        roll(1);
        waitFor(() -> canvas.flags[1]);
        press(RIGHT_SOFT);
        waitFor(() -> !canvas.flags[1]);
        // Closing the panel leaves ground 11, the free lot, and full cash.
        assertEquals(11, b.getCell(4, 0, 0));
        assertEquals(30000, me.purse[0]);
    }

    @Test
    public void ownLotBuildsAnInnAtHalfPrice() {
        at(5, 1, 0);
        // Ground 1 with building 0 makes (4, 0) the human's bare lot.
        cell(4, 0, 1, 0);
        me.position[2] = 1;
        roll(1);
        waitFor(() -> canvas.flags[1]);
        assertEquals(canvas.getString(28, 0), canvas.descTitle);
        press(LEFT_SOFT);
        waitFor(() -> canvas.flags[0]);
        assertEquals(Arrays.asList("Inn", "Store"), Arrays.asList(canvas.leftItems));
        // The inn costs 2000 * m; building it sets layer 1 to 6 and adds one to position[3].
        assertEquals("$" + 2000 * m, canvas.rightItems[0]);
        press(SELECT);
        expectTip(line(32, 1, "Inn"));
        assertEquals(6, b.getCell(4, 0, 1));
        assertEquals(1, me.position[3]);
        assertEquals(30000 - 2000 * m, me.purse[0]);
    }

    @Test
    public void buildingNeedsTheCash() {
        at(5, 1, 0);
        cell(4, 0, 1, 0);
        me.position[2] = 1;
        me.purse[0] = 100;
        roll(1);
        waitFor(() -> canvas.flags[1]);
        press(LEFT_SOFT);
        waitFor(() -> canvas.flags[0]);
        press(DOWN);
        press(SELECT);
        expectTip(line(32, 0));
        assertEquals(0, b.getCell(4, 0, 1));
    }

    @Test
    public void ownInnBecomesAHotelAfterTheQuestion() {
        at(6, 3, 3);
        // One step from (6, 3) with heading 3 lands on the inn cell (6, 4), whose lot (7, 4) holds
        // the human's inn, building 6.
        cell(7, 4, 1, 6);
        me.position[3] = 1;
        roll(1);
        waitFor(() -> canvas.flags[1]);
        assertEquals(canvas.getString(13, 5), canvas.descTitle);
        press(LEFT_SOFT);
        waitFor(() -> popup() != null);
        // The upgrade asks first, at 4000 * m. Confirming sets building 7 and moves the count from
        // position[3] to position[4].
        assertEquals(line(33, 1, "Inn", "$" + 4000 * m), popup());
        press(LEFT_SOFT);
        expectTip(line(34, 1, "Inn"));
        assertEquals(7, b.getCell(7, 4, 1));
        assertArrayEquals(new short[] {0, 1}, Arrays.copyOfRange(me.position, 3, 5));
        assertEquals(30000 - 4000 * m, me.purse[0]);
    }

    @Test
    public void ownHotelShowsTheHotelsStay() {
        at(6, 3, 3);
        cell(7, 4, 1, 7);
        roll(1);
        waitFor(() -> canvas.flags[1]);
        assertEquals(canvas.getString(13, 6), canvas.descTitle);
        // descExtras[2] holds the stay, 7d for a hotel.
        assertEquals("7d", canvas.descExtras[2]);
        press(RIGHT_SOFT);
        waitFor(() -> !canvas.flags[1]);
    }

    @Test
    public void rentWithMeldBonusAndMultiplierGoesFromCashToTheOwnersSavings() {
        at(5, 1, 0);
        cell(4, 0, 3, 0);
        // Ground 3 makes CPU 2 the owner and layer 3 sets a meld bonus of 1; with multiplier 3 the
        // rent reads $300.
        b.setGridCell(4, 0, 3, 1);
        set(b, "multiplier", 3);
        int savings = b.players[2].purse[1];
        roll(1);
        waitFor(() -> canvas.flags[1]);
        assertEquals(Arrays.asList("CPU 2", "$300"), Arrays.asList(canvas.descExtras));
        press(LEFT_SOFT);
        waitFor(() -> me.purse[0] < 30000);
        assertEquals(30000 - 300, me.purse[0]);
        // Rent leaves the lander's cash and goes into the owner's savings.
        assertEquals(savings + 300, b.players[2].purse[1]);
    }

    @Test
    public void innStayIsWaivedWithRentWhenPassIsUsed() {
        at(6, 3, 3);
        // Ground 2 marks the inn as CPU 1's, and the human holds one Pass.
        cell(7, 4, 2, 6);
        me.items[8] = 1;
        roll(1);
        waitFor(() -> canvas.flags[1]);
        assertEquals(Arrays.asList("CPU 1", "1", "$" + 1000 * m, "1d"), Arrays.asList(canvas.descExtras));
        press(LEFT_SOFT);
        waitFor(() -> popup() != null);
        press(LEFT_SOFT);
        expectTip(line(29, 1, "Pass"));
        // Using Pass waives both rent and stay: cash stays 30000, state[4] stays 0, and the Pass
        // is spent.
        assertEquals(30000, me.purse[0]);
        assertEquals(0, me.state[4]);
        assertEquals(0, me.items[8]);
    }

    @Test
    public void innStayAndRentAreChargedWithoutPass() {
        at(6, 3, 3);
        cell(7, 4, 2, 7);
        roll(1);
        waitFor(() -> canvas.flags[1]);
        assertEquals(canvas.getString(13, 6), canvas.descTitle);
        press(LEFT_SOFT);
        waitFor(() -> me.purse[0] < 30000);
        assertEquals(30000 - 2000 * m, me.purse[0]);
        // Without Pass, the hotel charges 2000 * m and sets status 8 for one day.
        assertArrayEquals(new byte[] {8, 1}, Arrays.copyOfRange(me.state, 3, 5));
    }

    @Test
    public void bankMovesMoneyBetweenCashAndSavings() {
        // One step from (1, 2) with heading 3 lands on the bank at (1, 3).
        at(1, 2, 3);
        me.purse[1] = 1000;
        roll(1);
        waitFor(() -> canvas.flags[0]);
        assertEquals(canvas.getString(13, 4), canvas.title);
        press(RIGHT);                            // row 0: savings to cash
        // Each RIGHT moves 1 between the slots: savings to cash on row 0, cash to savings on row
        // 1. LEFT on row 1 moves 1 back.
        assertArrayEquals(new int[] {30001, 999}, me.purse);
        press(DOWN);
        press(RIGHT);                            // row 1: cash to savings
        press(RIGHT);
        assertArrayEquals(new int[] {29999, 1001}, me.purse);
        assertEquals("$1001", canvas.rightItems[1]);
        press(LEFT);
        assertArrayEquals(new int[] {30000, 1000}, me.purse);
        press(SELECT);
        waitFor(() -> !canvas.flags[0]);
    }

    @Test
    public void bankPassedOnTheWayOpensTheSamePanel() {
        at(1, 2, 3);
        // Two steps pass the bank at (1, 3), which opens mid-walk; after SELECT the walk goes on
        // to (1, 4).
        roll(2);
        waitFor(() -> canvas.flags[0]);
        assertEquals(canvas.getString(13, 4), canvas.title);
        assertArrayEquals(new byte[] {1, 3}, Arrays.copyOf(me.state, 2));
        press(SELECT);
        waitFor(() -> canvas.flags[1]);           // walks on to the free hotel beyond the bank
        assertEquals(canvas.getString(13, 6), canvas.descTitle);
        assertArrayEquals(new byte[] {1, 4}, Arrays.copyOf(me.state, 2));
    }

    @Test
    public void turnGoesRoundTheTableToANewDayWithInterestAndIncome() {
        at(6, 2, 3);
        // Day 30 closes the round to day 1 of the next month, and month % 12 + 1 takes 12 to 1.
        b.day = 30;
        int month = b.month;
        me.position[5] = 2;
        me.purse[1] = 100000;
        roll(1);
        waitFor(() -> b.currentPlayer != 0);
        play(() -> humanIdle());
        assertEquals(1, b.day);
        assertEquals(month % 12 + 1, b.month);
        // Savings grow by 100 * m plus 20 * m for each unit of position[5], here 2.
        int income = 100 * (Integer) get(b, "multiplier") + 2 * 20 * (Integer) get(b, "multiplier");
        assertEquals(100000 + income, me.purse[1]);
    }

    @Test
    public void yourDiscardGoesToTheComputerPlayerWhoCanClaimIt() {
        at(6, 2, 3);
        int[] plain = {0, 3, 6, 12, 15, 18, 21, 24, 28, 29, 30, 31, 32};
        hand(b.players[1], plain);
        // Only CPU 2 holds two 27s, so it can claim the human's discard of hand[0], 27, as a pung.
        hand(b.players[2], 0, 3, 6, 12, 15, 18, 21, 24, 27, 27, 30, 31, 32);
        hand(b.players[3], plain);
        me.hand[0] = 27;
        b.reloadPending = true;
        // Key 49 is the digit 1.
        press(49);
        waitFor(() -> canvas.handMode);
        press(LEFT_SOFT);
        expectTip(line(47, 2, "You", "East"));
        play(() -> b.players[2].melds[0] == 27 || humanIdle());
        assertArrayEquals(new byte[] {27, 27, 27}, Arrays.copyOf(b.players[2].melds, 3));
        play(() -> humanIdle());
        // CPU 1 leaves the discard, so its own discard row stays empty.
        assertEquals(-1, b.players[1].discards[0]);             // passed over
    }
}
