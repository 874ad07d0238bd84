package elsaVia;

import static elsaVia.Midlet.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** The computer players' turns and the ends of the game. */
public class ComputerPlayersTest {

    GameBoard b;

    @After
    public void backToTitle() {
        toTitle();
    }

    /** Tiles in hands, melds, discard rows and the wall. */
    int tilesInPlay() {
        int n = b.deckRange[1] - b.deckRange[0] + 1;
        for (Walker w : b.players) n += count(w.hand) + count(w.melds) + count(w.discards);
        return n;
    }

    /** Hand and melds of a player after a discard: 13, a kong counting as three. */
    static int handSize(Walker w) {
        return count(w.hand) + count(w.melds) - w.tileCounts[1][3];
    }

    /** Hands CPU 1 the turn after the human's discard, as runTurn does when the turn passes. */
    void cpu1Turn() {
        b.currentPlayer = 1;
        b.turnSkipped = true;
        b.actionState[0] = 2;
        canvas.inputEnabled = false;
    }

    /** A new game where CPU 1, with this hand, is next after the human's discard. */
    Walker afterYourDiscard(int discard, int... hand) {
        b = newGame();
        b.newTurn = false;
        Walker cpu = b.players[1];
        hand(cpu, hand);
        b.players[0].hand[13] = -1;
        b.players[0].discards[0] = (byte) discard;
        b.selectedTile = (byte) discard;
        b.lastPlayer = 0;
        return cpu;
    }

    @Test
    public void computerDeclaresAConcealedKongAndLosesNoTile() {
        Walker cpu = afterYourDiscard(2, 0, 3, 9, 12, 15, 18, 27, 27, 27, 30, 31, 32, 33);
        b.tileOrder[b.deckRange[0]] = 27;
        int tiles = tilesInPlay();
        short back = b.deckRange[1];
        cpu1Turn();
        waitFor(() -> popup() != null);
        assertTrue(popup().startsWith("CPU 1 discarded "));
        assertArrayEquals(new byte[] {27, 27, 27, 27}, Arrays.copyOf(cpu.melds, 4));
        assertEquals(back - 1, b.deckRange[1]);
        assertEquals(tiles, tilesInPlay());
        assertEquals(13, handSize(cpu));
        press(SELECT);
    }

    @Test
    public void computerClaimsThePungOfYourDiscard() {
        Walker cpu = afterYourDiscard(27, 0, 3, 9, 12, 15, 18, 27, 27, 29, 30, 31, 32, 33);
        int tiles = tilesInPlay();
        cpu1Turn();
        waitFor(() -> popup() != null);
        assertArrayEquals(new byte[] {27, 27, 27, -1}, Arrays.copyOf(cpu.melds, 4));
        assertEquals(-1, b.players[0].discards[0]);
        assertEquals(tiles, tilesInPlay());
        assertEquals(13, handSize(cpu));
        press(SELECT);
    }

    @Test
    public void computerUsesAnItemOnYou() {
        b = newGame();
        Walker cpu = b.players[1];
        Arrays.fill(cpu.items, (byte) 0);
        cpu.items[4] = 1;
        cpu.place(4, 1, null, 0, 0, null);                  // beside a lot it does not own
        b.actionState[0] = 0;
        b.currentPlayer = 1;
        canvas.inputEnabled = false;
        waitFor(() -> popup() != null);
        assertEquals(line(29, 3, "CPU 1", "You", "Sleep"), popup());
        press(SELECT);
        waitFor(() -> line(39, 0, "You").equals(popup()));
        press(SELECT);
        assertArrayEquals(new byte[] {2, 1}, Arrays.copyOfRange(b.players[0].state, 3, 5));
        assertEquals(0, cpu.items[4]);
    }

    @Test
    public void computerBuysTheFreeLotItLandsOn() {
        Walker cpu = cpu1StepsFrom(5, 1, 0);
        cpu1Plays();
        assertEquals(2, b.getCell(4, 0, 0));
        assertEquals(50000 - 500 * (Integer) get(b, "multiplier"), cpu.purse[0] + cpu.purse[1]);
    }

    @Test
    public void computerKeepsAThirdOfItsMoneyInTheBank() {
        Walker cpu = cpu1StepsFrom(1, 2, 3);
        cpu1Plays();
        assertArrayEquals(new int[] {33334, 16666}, cpu.purse);
    }

    @Test
    public void computerUpgradesItsInnAtHalfPrice() {
        Walker cpu = cpu1StepsFrom(6, 3, 3);
        b.setGridCell(7, 4, 0, 2);
        cpu.position[3] = 1;
        cpu1Plays();
        assertEquals(7, b.getCell(7, 4, 1));
        assertEquals(50000 - 4000 * (Integer) get(b, "multiplier"), cpu.purse[0] + cpu.purse[1]);
    }

    @Test
    public void computerTurnsGoRoundKeepingEveryHandWhole() {
        b = newGame();
        for (int round = 0; round < 3; round++) {
            play(() -> b.currentPlayer != 0);
            play(() -> humanIdle());
            for (int p = 1; p < 4; p++) assertEquals("CPU " + p, 13, handSize(b.players[p]));
            assertEquals(136, tilesInPlay());
        }
    }

    /**
     * A new game where CPU 1 stands at (x, y) heading that way and takes the next turn, walking
     * one step (a pending roll replays the last key, 1).
     */
    Walker cpu1StepsFrom(int x, int y, int heading) {
        b = newGame();
        b.newTurn = false;
        Walker cpu = b.players[1];
        cpu.place(x, y, null, 0, 0, null);
        cpu.state[2] = (byte) heading;
        Arrays.fill(cpu.items, (byte) 0);
        b.reloadPending = true;
        b.diceRoll = 49;
        return cpu;
    }

    /** Hands CPU 1 the turn and plays on until it has passed the turn on. */
    void cpu1Plays() {
        b.actionState[0] = 2;
        b.currentPlayer = 1;
        canvas.inputEnabled = false;
        play(() -> b.currentPlayer != 1);
    }

    /** Everyone but the human rests, so the turn goes round the table without a move. */
    void everyoneRests() {
        for (Walker w : b.players) {
            w.state[3] = 3;
            w.state[4] = 1;
        }
    }

    @Test
    public void bankruptComputerLeavesAndItsLotsAreFree() {
        b = newGame();
        everyoneRests();
        b.players[3].purse[0] = -1;
        b.players[3].purse[1] = 0;
        b.setGridCell(4, 0, 0, 4);
        int day = b.day;
        seen.clear();
        play(() -> b.currentPlayer == 2);
        for (int p = 0; p < 2; p++) hand(b.players[p]);                     // empty: no claim on CPU 2's discard
        play(() -> !b.players[3].ready[0]);
        play(() -> humanIdle());
        assertTrue(seen.contains(line(54, 0, "CPU 3")));
        assertEquals(11, b.getCell(4, 0, 0));
        assertEquals(3, b.aliveCount);
        assertEquals(day % 30 + 1, b.day);                                   // the round closes once
    }

    @Test
    public void yourBankruptcyEndsTheGame() {
        b = newGame();
        everyoneRests();
        b.players[0].purse[0] = -1;
        b.players[0].purse[1] = 0;
        seen.clear();
        play(() -> state() == TITLE && menu() != null);
        assertTrue(seen.contains("Bankrupt: You!"));
    }

    @Test
    public void lastPlayerStandingWinsTheGame() {
        b = newGame();
        everyoneRests();
        b.players[2].ready[0] = false;
        b.players[3].ready[0] = false;
        b.players[1].purse[0] = -1;
        b.players[1].purse[1] = 0;
        seen.clear();
        play(() -> state() == TITLE && menu() != null);
        assertTrue(seen.contains("Game winner: You!"));
    }
}
