package elsaVia;

import static elsaVia.Midlet.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class TitleMenuTest {

    @Test
    public void newGameShowsTheBoardWithFourPieces() {
        GameBoard board = newGame();
        assertEquals(4, board.players.length);
        assertEquals(4, board.aliveCount);
        assertEquals(0, board.currentPlayer);
        for (Walker w : board.players) assertEquals(13, count(w.hand));
    }

    static int count(byte[] tiles) {
        int n = 0;
        for (byte t : tiles) if (t >= 0) n++;
        return n;
    }
}
