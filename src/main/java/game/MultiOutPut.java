/*
 * Draws translated strings and numbers with a bitmap font, and holds MIDI players. The constructor
 * picks a language: game_2.sLang, else the device locale, else "en". It then loads the font sheet,
 * reads that language's strings from /level/trad.txt through loadTrad and precomputes each
 * string's pixel width. For each string that names an existing /gfx/<string>.png, it registers an
 * unloaded Image2. print by index draws that image when present, otherwise the text glyph by glyph
 * through print(String). loadMidiWaveFile fills the player slots, and startMusic and stopMusic
 * drive them by index.
 */
package game;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

// Trad classe Nokia
// sTrad = constantes Strings
// iNofTrads = nombre de sTrad
// iTradSize = taille en pixel
// iCharSizeX = Taille dun char fixe
// iCharSpacingX = espacement inter char (deltaX ajoute)
// sLanguage = String langue

public class MultiOutPut
{
    public String[] sTrad;
    int[] iTradSize;
    public int iCharSizeX;
    int iCharSizeY;
    int iSpaceSize = 0;
    public int iCharSpacingX;
    public int iCharSpacingY;
    int iDrawCharDeltaSizeX = 0;
    int iDrawCharDeltaSizeY = 0;
    int iNofTrads = 0;
    Image imFont = null;
    public String sName;
    /**
     * Static, so it is shared by every instance; loadTrad falls back to "en" by overwriting it.
     */
    public static String sLanguage = null ;
    static final String sGfx ="/gfx/";
    InputStream[] in = null;
    Player[] sp = null;
    static final int MAXNOFMIDIWAVES = 1;
    int _curMusic = -1;
    static int MAXNOFTRADS = 59;
    public int SCREENWIDTH;
    public int SCREENHEIGHT;
    /**
     * One slot per string, non-null where a picture replaces the text.
     */
    Image2[] I2;

    public void cheatPrint(Graphics g,int x,int y,String sString)
    {
        print(g,x,y,sString);
    }

    public MultiOutPut(int screenwidth, int screenheight, int fontType, int deltaX)
    {
        SCREENWIDTH = screenwidth;
        SCREENHEIGHT = screenheight;
        iDrawCharDeltaSizeX = deltaX;

        sTrad = new String[MAXNOFTRADS];
        iTradSize = new int[MAXNOFTRADS];
        I2 = new Image2[MAXNOFTRADS];
        for (int i=0; i<MAXNOFTRADS; i++) {
            I2[i] = null;
        }


        // Language Handling
        sLanguage = game_2.sLang;

        if (sLanguage==null)
            sLanguage = System.getProperty("microedition.locale");
        if (sLanguage==null)
            sLanguage = "en";

        try
        {
            imFont = Image.createImage(sGfx+"RegularFont" + fontType + ".png");
        } catch (IOException e)
        {
            System.out.println("Didnt find the font file (.png)");
        }

        // Setup font

        iCharSizeX = imFont.getWidth()/13;
        // The font sheet is 13 cells wide by 5 high. Example: a 130x50 sheet with deltaX 1 gives
        // 10x10 cells, a spacing of 11 and spaces of 11/2+1 = 6 pixels.
        iCharSizeY = imFont.getHeight()/5;
        iCharSpacingX = iCharSizeX + iDrawCharDeltaSizeX;
        iCharSpacingY = iCharSizeY + iDrawCharDeltaSizeY;
        iSpaceSize = iCharSpacingX /2 +1;

        // The width loop below needs the strings, so loadTrad must run after the font sizes are
        // set and before the widths are computed.
        loadTrad();

        boolean bNotAllSpace = false;
        //Nokia Dertermine word size                
        for (int i=0; i<iNofTrads; i++)
        {

            iTradSize[i]=0;
            for (int j=0; j<sTrad[i].length(); j++)
            {
                // Reset for every character, so after the loop it only tells whether the last
                // character is not a space. Example: "ab" is 11+11-1 = 21 wide, and "a " is 11+6 =
                // 17.
                bNotAllSpace = false;

                if (sTrad[i].charAt(j)==' ')
                    iTradSize[i]+=iSpaceSize;
                else
                {
                    bNotAllSpace = true;
                    iTradSize[i]+=iCharSpacingX;
                }
            }

            if (bNotAllSpace == true)//substract deltaX pour that last char
                iTradSize[i]-=iDrawCharDeltaSizeX;
        }


        for (int i=0; i<iNofTrads; i++)
        {

            // The string itself is the file name. The image is registered with preload false, so
            // it is read on its first draw.
            if (bFileExists(sGfx+sTrad[i]+".png"))
                I2[i] = new Image2(sGfx+sTrad[i]+".png",1,1,false);
        }

        sp = new Player[MAXNOFMIDIWAVES];
        in = new InputStream[MAXNOFMIDIWAVES];
        System.gc();
    }
    boolean bFileExists(String F)
    {

        // A resource counts as existing when getResourceAsStream returns non-null; the stream is
        // dropped without being read.
        InputStream h = getClass().getResourceAsStream(F);
        if (h == null)
        {
            return false;
        } else
        {
            h = null;
        }
        return true;
    }

    public void freeImages()
    {

        for (int i=0; i<iNofTrads; i++)
        {
            // deLoad drops the bitmaps, and Image2 reloads them on the next draw.
            if (I2[i] != null)
                I2[i].deLoad();
        }
        System.gc();
    }

    void freeMusic()
    {
        for (byte i= 0; i < MAXNOFMIDIWAVES ; i++) {
            sp[i] = null;
        }
        System.gc();
    }

    public int getStrTradLength(int iIndex)
    {
        return sTrad[iIndex].length();
    }

    void loadMidiWaveFile(String P,boolean bMidi,boolean bLoop,int Index)
    {
        try {
            in[Index] = getClass().getResourceAsStream(P);
            if (bMidi)
                sp[Index] = Manager.createPlayer(in[Index],"audio/midi");
            else
                sp[Index] = Manager.createPlayer(in[Index],"audio/midi");

            // realize and then prefetch prepare the player ahead of start(), and a loop count of
            // -1 repeats forever. Media and IO errors are ignored here, and startMusic skips a
            // slot that is null.
            sp[Index].realize();

            if (bLoop)
                sp[Index].setLoopCount(-1);
            else
                sp[Index].setLoopCount(1);

            sp[Index].prefetch();

        }catch (MediaException e) {
        }catch (IOException e){
        }
    }
    /**
     * Expects sections headed [lang], each followed by CR LF and then one string per CR
     * LF-terminated line, ending where a line starts with [. Bytes are read one at a time and cast
     * to char.
     */
    boolean loadTrad()
    {
        iNofTrads = 0 ;

        int iSavedLangSize = sLanguage.length();
        byte c[] = new byte[1];
        byte cTmpLangBuffer[] = sLanguage.getBytes();

        InputStream in = getClass().getResourceAsStream("/level/trad.txt");

        try
        {
            //First load the correct language;
            boolean bFound = false;
            while (bFound == false)
            {
                if (in.read(c) < 0)//No section for this language: take english
                {
                    sLanguage = "en";
                    return loadTrad();
                }
                // A header matches when its first sLanguage.length() bytes equal the language
                // bytes, so "en" also matches [eng]. Either way, the rest of the header up to ] is
                // skipped.
                if (c[0] == '[')
                {
                    bFound = true;
                    //Read Saved Language String
                    for (int i=0; i<iSavedLangSize; i++)
                    {
                        in.read(c);
                        if (c[0]!=cTmpLangBuffer[i])
                        {
                            bFound = false;
                            i=iSavedLangSize;
                        }
                    }
                    while (c[0]!=']')//Skip last ]
                    {
                        if (in.read(c) < 0)
                            c[0] = ']';//end of file
                    }
                }
            }

            //Read Word.					
            String sTmpStr = "";
            StringBuffer sTmpWord = new StringBuffer();

            in.read(c);//Skip First CR LF
            in.read(c);
            // c holds the LF here. Each CR closes a string and reads the first byte of the next
            // line, which ends the loop if it is [ and otherwise starts the next string.
            while (c[0]!='[')
            {
                in.read(c);
                if (c[0]==13)//CR
                {
                    in.read(c);//Skip LF
                    in.read(c);//Skip first [					
                    sTrad[iNofTrads]=sTmpStr;		//Save word
                    sTmpStr = "";				//Reset word bufffer;
                    iNofTrads++;					//Increase next word
                }
                if (c[0]!='[') //Skip opening [
                {
                    sTmpStr+=(char)c[0];		//conton word
                }
            }
        }catch (IOException e)
        {
            System.out.println("ERROR: chargement trad.txt");
            return false;
        }
        return true;
    }

    public void print(Graphics g,int x,int y,int index, int anc)
    {
        int dx =0;
        int dy =0;
        if (I2[index] != null)
        {
            I2[index].draw(g,x,y,anc);
        }else{
            // The text path uses the precomputed width, while the image path anchors by Image2's
            // static screen size and cell size. Example: screen 176, width 60 and HCENTER give dx
            // 58.
            if ((anc & Graphics.RIGHT) != 0) dx = SCREENWIDTH-iTradSize[index];
            if ((anc & Graphics.BOTTOM) != 0) dy = SCREENHEIGHT-iCharSizeY;
            if ((anc & Graphics.HCENTER) != 0) dx = (SCREENWIDTH-iTradSize[index])>>1;
            if ((anc & Graphics.VCENTER) != 0) dy = (SCREENHEIGHT-iCharSizeY)>>1;
            print(g,dx+x,dy+y,index);
        }
    }

    public void print(Graphics g,int x,int y,int index)
    {
        if (I2[index] != null)
            I2[index].draw(g,x,y);
        else
            print(g,x,y,sTrad[index]);

    }
    void print(Graphics g, int x, int y,String c)
    {
        int xf = 0;
        int yf = 0;
        int dx = x;
        int dy = y;
        int iChar = 0;
        boolean bDoSpace = false;

        for (int i=0; i<c.length(); i++)
        {
            bDoSpace = false;
            iChar = c.charAt(i);
            if (iChar==' ')
                bDoSpace=true;
            // map a-z, A-Z, 0-9 to their cell index in the 13-column font sheet
            if (iChar>='a' && iChar<='z')
                iChar-='a';
            else
                if (iChar>='A' && iChar<='Z')
                    iChar-=39;
                else
                    if (iChar>='0' && iChar<='9')
                        iChar+=4;

            // A-Z lands on 26-51 ('A' is 65) and 0-9 on 52-61 ('0' is 48), and other characters
            // keep their char code as the index. Example: 'B' is cell 27, column 1, row 2, so the
            // sheet is drawn one cell left and two up under a one-cell clip.
            xf = (iChar % 13)*iCharSizeX ;
            yf = (iChar / 13)*iCharSizeY ;

            // Spaces draw nothing and advance by iSpaceSize instead of iCharSpacingX.
            if (bDoSpace==false)
            {
                g.setClip(dx,dy, iCharSizeX, iCharSizeY );
                g.drawImage (imFont, dx-xf, dy-yf, 0);
                dx+=iCharSpacingX;
            }
            else
                dx+=iSpaceSize;
        }

    }

    public void printKeyboardChar(Graphics g,int x,int y,char cChar)
    {
        String sStr = "";
        sStr+=cChar;
        print(g,x,y,sStr);
    }

    public void printKeyboardName(Graphics g,int x,int y)
    {
        print(g,x,y,sName);
    }

    public void printValue(Graphics g,int dx, int dy,int Value, int anc)
    {
        int X = 0;
        int Y = 0;
        int iDummyValue = Value;
        int tempSize = iCharSizeX;
        // Width of the digits is one cell plus one spacing per extra digit. Example: 345 gives
        // iCharSizeX + 2*iCharSpacingX.
        while (iDummyValue>9)
        {
            iDummyValue/=10;
            tempSize += iCharSpacingX;
        }

        if ((anc & Graphics.RIGHT) != 0) X = SCREENWIDTH-tempSize;
        if ((anc & Graphics.BOTTOM) != 0) Y = SCREENHEIGHT-iCharSizeY;
        if ((anc & Graphics.HCENTER) != 0) X = (SCREENWIDTH-tempSize)>>1;
        if ((anc & Graphics.VCENTER) != 0) Y = (SCREENHEIGHT-iCharSizeY)>>1;
        cheatPrint(g, X+dx, Y+dy, ""+Value);
    }
    public void printValue(Graphics g,int cx,int cy,int Value)
    {        
        print(g,cx,cy,""+Value);
    }

    void startMusic(int Index)
    {
        // Records the index even when that slot holds no player.
        _curMusic = Index;
        try {
            if (sp[Index] != null)
            {
                sp[Index].start();		
            }
        } catch (MediaException e) {
        }
    }

    void stopMusic(int Index)
    {
        _curMusic = -1;
        try {
            if (sp[Index] != null)
            {
                sp[Index].stop();
            }
        } catch (MediaException e) {

        }
    }
}
