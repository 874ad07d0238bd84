// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: only what the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    /** Wraps a MIDP Graphics so that images can be drawn rotated or flipped. */
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(javax.microedition.lcdui.Image img, int x, int y, int anchor, int manipulation) {
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform(manipulation), x, y, anchor);
            }
        };
    }

    /** Rotations are counter-clockwise in degrees; MIDP 2's Sprite transforms turn clockwise. */
    static int transform(int manipulation) {
        switch (manipulation) {
            case 90:
                return javax.microedition.lcdui.game.Sprite.TRANS_ROT270;
            case 180:
                return javax.microedition.lcdui.game.Sprite.TRANS_ROT180;
            case 270:
                return javax.microedition.lcdui.game.Sprite.TRANS_ROT90;
            case DirectGraphics.FLIP_HORIZONTAL:
                return javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
            case DirectGraphics.FLIP_VERTICAL:
                return javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
            default:
                return javax.microedition.lcdui.game.Sprite.TRANS_NONE;
        }
    }
}
