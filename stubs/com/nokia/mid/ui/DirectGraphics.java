// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: draws through a
// MIDP 2.0 Graphics, mirrored with Sprite.TRANS_MIRROR for FLIP_HORIZONTAL.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 0x2000;

    private Graphics _g;

    DirectGraphics(Graphics g) {
        _g = g;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        // Nokia's class also rotates and flips vertically; this ignores both.
        int transform = (manipulation & FLIP_HORIZONTAL) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        _g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }
}
