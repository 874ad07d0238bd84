/*
 * Checks that picking Exit, the fifth title-menu row, ends the MIDlet: the emulator moves off it
 * and its gMIDlet field reads null.
 */
package elsaVia;

import static elsaVia.Midlet.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitFromTheTitleEndsTheMidlet() {
        start();
        choose(4);
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertNull(get(midlet, "gMIDlet"));
    }
}
