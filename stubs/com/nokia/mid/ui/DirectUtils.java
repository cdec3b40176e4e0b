// Stand-in for the Nokia UI API's DirectUtils, which no registry serves, built on MIDP 2.0.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {
    // A mutable image of that size filled with that colour (MIDP keeps no alpha in mutable images)
    public static Image createImage(int width, int height, int argb) {
        Image im = Image.createImage(width, height);
        Graphics g = im.getGraphics();
        g.setColor(argb & 0xFFFFFF);
        g.fillRect(0, 0, width, height);
        return im;
    }

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
