/*
 * Wraps one image resource as a sprite sheet of px columns by py rows of equal cells. The image
 * loads lazily: each draw method calls load() first and draws nothing while loading fails. load()
 * derives the cell size dx, dy from the image size, and drawFrame shows one cell by clipping to it
 * and offsetting the whole sheet. After NokiaFlip(), a horizontally mirrored copy is built in im2
 * and py is doubled, so frame numbers past the original count pick cells from the mirror. The
 * anchored overloads turn Graphics anchor bits into an offset from the static screen size.
 */
package game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Image2 {
    public boolean loaded;
    /**
     * Records that a flip was requested; bNokiaFliped tells whether im2 has been built for the
     * current load.
     */
    private boolean bNokiaFlip = false;
    private String name;
    public Image im;
    public Image im2 = null;
    private int px = 1;
    private int py = 1;
    public int wi = 0;
    public int he = 0;
    public int dx = 1;
    public int dy = 1;
    boolean bNokiaFliped = false;
    public static int SCREENWIDTH = 176;

    public static int SCREENHEIGHT = 208;

    public Image2 (String s_, int px_, int py_, boolean preload)
    {
        name=s_;
        px = px_;
        py = py_;

        im = null;
        loaded = false;
		if (preload == true)
		{
			load();
		}
    }

    public void NokiaFlip()
    {
        bNokiaFliped = false;
        bNokiaFlip = true;

        if (loaded)
            NokiaFlipLoad();
    }

    // Builds a mirrored copy of the sheet in im2; frames in the second half are drawn from it
    private void NokiaFlipLoad()
    {
         if ( ! loaded) load();
         im2 = DirectUtils.createImage(px*dx,he, 0);
         DirectGraphics g2 = DirectUtils.getDirectGraphics(im2.getGraphics());
         g2.drawImage(im , 0, 0,0, DirectGraphics.FLIP_HORIZONTAL );
         // Doubles the row count so px*py covers both sheets, while dy keeps the value load() gave
         // it.
         py<<=1;
         bNokiaFliped = true;
    }

    public void deLoad()
    {
        im = null;
        if (im2 != null){
            im2 = null;
            bNokiaFliped = false;
            bNokiaFlip = true;
            // Halves py back and leaves the flip requested, so the mirror is rebuilt on the next
            // draw.
            py >>= 1;
        }
        loaded = false;
    }

    public void draw(Graphics g,int dx_, int dy_, int anc)
    {
        if ( ! loaded) load();
        if (bNokiaFlip && bNokiaFliped==false)
           NokiaFlipLoad();

        if (loaded)
        {
            int X_ = 0;
            int Y_ = 0;
            // Offsets use the cell size, not the sheet size. HCENTER and VCENTER are tested last,
            // so they win over RIGHT and BOTTOM. Example: with dx 20, HCENTER gives X_ =
            // (176-20)/2 = 78.
            if ((anc & Graphics.BOTTOM) != 0) Y_ = SCREENHEIGHT-dy;
            if ((anc & Graphics.RIGHT) != 0) X_ = SCREENWIDTH-dx;
            if ((anc & Graphics.HCENTER) != 0) X_ = (SCREENWIDTH-dx)/2;
            if ((anc & Graphics.VCENTER) != 0) Y_ = (SCREENHEIGHT-dy)/2;
            draw(g,X_+dx_,Y_+dy_);
        }
    }

    public void draw(Graphics g,int dx, int dy)
    {
        if (loaded == false) load();
        if (loaded == true)
        {
			if (bNokiaFlip && bNokiaFliped == false)
				NokiaFlipLoad();
	        g.drawImage(im,dx,dy,0);
	    } 

    }

    public void drawFrame(Graphics g,int dx, int dy, int frame)
    {
        boolean b = false;
        if (bNokiaFlip)
        {
            // Frames at or past pt come from the mirror. Example: px 4 and py 4 after flipping
            // give pt 8, so frame 10 draws frame 2 from im2.
            int pt = (px*py)>>1;
            if (frame >= pt)
            {
                b = true;
                frame-=pt;
            }
        }
        if (loaded == false) load();
        if (loaded == true)
        {
			if (bNokiaFlip && bNokiaFliped == false)
				NokiaFlipLoad();

			// Leaves g clipped to one cell, and shifting the sheet puts the wanted cell under the
			// clip. Example: with 16-pixel cells and px 4, frame 6 is column 2, row 1, so the
			// sheet is drawn 32 pixels left and 16 up.
			g.setClip(dx, dy,this.dx,this.dy);
            int col = frame%px;
            if (col < 0) col=-col;
            dx = dx - col*this.dx;
            dy = dy - (frame/px)*this.dy;
            if (b)
                g.drawImage(im2,dx,dy,0);
                else
  	             g.drawImage(im,dx,dy,0);
	    }
    }

    public void drawFrame(Graphics g,int dx, int dy, int frame, int anc)
    {
		if (loaded == false) load();
		if (loaded == true)
		{
			if (bNokiaFlip && bNokiaFliped == false)
				NokiaFlipLoad();
            int X_ = 0;
            int Y_ = 0;
            if ((anc & Graphics.BOTTOM) != 0) Y_ = SCREENHEIGHT-this.dy;
            if ((anc & Graphics.RIGHT) != 0) X_ = SCREENWIDTH-this.dx;
            if ((anc & Graphics.HCENTER) != 0) X_ = (SCREENWIDTH-this.dx)/2;
            if ((anc & Graphics.VCENTER) != 0) Y_ = (SCREENHEIGHT-this.dy)/2;
            drawFrame(g,X_+dx,Y_+dy,frame);
		}
    }

    public boolean load()
    {
        try
        {
            im = Image.createImage(name);
            wi = im.getWidth();
            he = im.getHeight();
            // Integer division, so pixels beyond px whole cells are ignored.
            dx = wi/px;
            dy = he/py;
            loaded = true;
        } catch (Exception e) {
            loaded = false;
        }
        return loaded;
    }

}
