// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: only what the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    int FLIP_HORIZONTAL = 0x2000;
    int FLIP_VERTICAL = 0x4000;

    /** Draws img at (x, y) turned by 90, 180 or 270 degrees counter-clockwise, or flipped. */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
