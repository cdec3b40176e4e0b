/*
 * Runs a whole rhythm-style game on one full-screen canvas: a background thread asks for a repaint
 * at most every 40 ms and advances the frame counter _cptMain, and paint dispatches on _mainState
 * through intro splashes, staged loading, menus and play. Update_Menu and Update_Game each begin
 * with keyUpdate, which ages the _keyMap entries that keyPressed and keyReleased write, and each
 * handler consumes a press by writing -1. During play, items carrying a digit from 1 to 9 are
 * spawned, hit with the matching key inside a vertical zone, scored and exploded, while _jauge
 * fills toward a key-0 combo. High scores, three-letter names and the music flag persist in one
 * 36-byte record.
 */
package game;

import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

class GameScreen extends FullCanvas implements Runnable {

    /**
     * Screen size used for full-screen clips, clears and for centering the splash images with
     * (SCR_W - width) >> 1.
     */
    private static final int SCR_W = 176;
    private static final int SCR_H = 208;
    //Short
    static final short ZONE_TOP = 110;
    /**
     * Inclusive band of item _posY values in which a matching digit key counts as a hit; an item
     * at 109 or 131 is ignored by the key check.
     */
    static final short ZONE_BOTTOM = 130;
    /**
     * Points needed per level step: level n ends once the score gained since _scoreLap reaches (n
     * + 1) * 400, so level 0 needs 400 and level 2 needs 1200.
     */
    static final short SCORE_MAX = 400;
    //Byte
    static final byte SCORE = 10;
    /**
     * The byte constants below form separate groups that reuse the same numbers: slots of _img
     * (below NB_IMG), item states (INIT to DEAD), dance animation rows of _kozoMoves, and slots of
     * _keyMap (below NB_KEY). For example INIT, INTRO, DANCE_BASE and KEY_SOFT1 are all 0, so each
     * constant must only index the array its group belongs to.
     */
    static final byte PASTILLE = 5;
    static final byte INIT = 0;
    static final byte MOVE = 1;
    static final byte XPLODE1 = 2;
    static final byte XPLODE2 = 3;
    static final byte DEAD = 4;
    static final byte EXPLOSION1 = 6;
    static final byte EXPLOSION2 = 7;
    static final byte SHADOW = 11;
    static final byte PUSH = 9;
    /**
     * Full width of the drawn _jauge strip; JAUGE_DIFF plus the capped _jauge value of 84 gives
     * exactly this 94.
     */
    static final byte JAUGE_MAX = 94;
    static final byte JAUGE = 8;
    static final byte JAUGE_DIFF = 10;
    static final byte INTRO = 0;
    static final byte MENU = 1;
    static final byte FONT = 3;
    static final byte CURSOR = 2;
    static final byte EYE_CATCHER = 29;
    static final byte BG = 4;
    static final byte KOZO_0 = 15;
    static final byte KOZO_1 = 16;
    static final byte KOZO_2 = 17;
    static final byte KOZO_3 = 18;
    static final byte KOZO_4 = 19;
    static final byte KOZO_5 = 20;
    static final byte KOZO_6 = 21;
    static final byte KOZO_7 = 22;
    static final byte INTERFACE = 13;
    static final byte INTERFACE2 = 14;
    static final byte MESSAGE = 12;
    static final byte DANCE_BASE = 0;
    static final byte DANCE_1 = 1;
    static final byte DANCE_2 = 2;
    static final byte DANCE_3 = 3;
    static final byte DANCE_4 = 4;
    static final byte DANCE_COMBO = 5;
    static final byte DANCE_MISS = 6;
    /**
     * Slot numbers in _keyMap; KEY_NUM1 to KEY_NUM9 are consecutive, which lets keyUpdate turn a
     * slot into its digit with i - KEY_NUM0.
     */
    static final byte KEY_NUM0 = 6;
    static final byte KEY_NUM1 = 7;
    static final byte KEY_NUM2 = 8;
    static final byte KEY_NUM3 = 9;
    static final byte KEY_NUM4 = 10;
    static final byte KEY_NUM5 = 11;
    static final byte KEY_NUM6 = 12;
    static final byte KEY_NUM7 = 13;
    static final byte KEY_NUM8 = 14;
    static final byte KEY_NUM9 = 15;
    static final byte KEY_STAR = 16;
    static final byte KEY_POUND = 17;
    static final byte KEY_UP = 2;
    static final byte KEY_DOWN = 3;
    static final byte KEY_LEFT = 4;
    static final byte KEY_RIGHT = 5;
    static final byte KEY_SOFT1 = 0;
    static final byte KEY_SOFT2 = 1;
    static final byte KEY_OK = 18;
    static final byte NB_KEY = 19;
    static final byte LOSE = 24;
    static final byte GAME_OVER = 26;
    static final byte MEGA_COMBO = 23;
    static final byte MEGA_COMBO_BIG = 27;
    static final byte LEVEL_WON = 25;
    static final byte FLAGS = 28;
    /**
     * Size of _img; every image slot constant above must stay below 30.
     */
    static final byte NB_IMG = 30;
    /**
     * Size of the item pool; New_Pastille reuses DEAD entries, so at most nine items are on screen
     * at once.
     */
    static final byte NB_PASTILLE = 9;
    //Byte
    static final byte S_INTRO = 0;
    /**
     * Values of _mainState, the top-level phase that paint dispatches on.
     */
    static final byte S_LOAD_BEGIN = 1;
    static final byte S_LOAD_GAME = 2;
    static final byte S_LOAD_MENU = 3;
    static final byte S_MENU = 4;
    static final byte S_GAME = 5;
    static final byte S_EXIT = 6;

    //Byte
    static final byte M_MAIN = 0;
    /**
     * Values of _menuState, read only by Update_Menu while _mainState is S_MENU.
     */
    static final byte M_HELP = 1;
    static final byte M_SCORES = 2;
    static final byte M_OPTIONS = 3;
    static final byte M_CREDITS = 4;
    static final byte M_ENTER_SCORE = 5;
    static final byte M_LANGUAGE = 6;

    //Byte
    static final byte G_INIT = 0;
    /**
     * Values of _gameState, read only by Update_Game while _mainState is S_GAME.
     */
    static final byte G_PLAYING = 1;
    static final byte G_CHANGE_LEVEL = 2;
    static final byte G_PAUSE = 3;
    static final byte G_LOSE = 4;
    static final byte G_MEGA_COMBO = 5;


    /**
     * 0 means music plays; any other value keeps it silent. Stored in byte 35 of the record and
     * toggled with 1 - _musicOff.
     */
    byte _musicOff;
    game_2 midlet;
    MultiOutPut mu = null;
    /**
     * Rises by 6 per hit while below 84, so 14 hits from zero reach 84; at 84 or more the push
     * image blinks and key 0 triggers the combo, which resets it to 0.
     */
    byte _jauge;
    /**
     * Digit 1 to 9 of the most recent fresh number key press, set by keyUpdate and cleared to 0
     * once Update_Game has checked the items against it.
     */
    byte _key;

    /**
     * 0 when idle; the combo sets it to 1 and it counts up each frame until it passes 10, and
     * while nonzero no new item is spawned.
     */
    int _cptCombo;
    /**
     * 0 during normal play; from 1 it counts frames of the level-end sequence, blocking spawns and
     * hiding messages, and in G_CHANGE_LEVEL it steps through the load stages 1 to 4.
     */
    int _cptLevel;
    int _cptFlags;
    /**
     * Per-key state: 1 to 20 counts frames a key has been held, -1 marks a release or a consumed
     * press, -2 is the next frame, then 0 is idle.
     */
    byte[] _keyMap;
    int _gameState;
    int _menuState;
    int _mainState;
    Image2[] _img;
    Pastille[] _past;
    /**
     * Row of _kozoMoves currently played by the dancer; DANCE_COMBO stops the per-frame animation
     * code and drives the G_MEGA_COMBO screen instead.
     */
    byte _anim;
    byte _frameDancer;
    int _scrollX;
    boolean _stumble;
    int _cptStumble;
    byte _nbMissed;
    /**
     * Cursor index shared by the main menu (0 to 5), pause menu (0 to 2) and options (0 or 1), so
     * every transition between them resets it.
     */
    byte _curs;
    int _cptCurs;
    int _cptLoad;
    int _cptMain;
    byte _level;
    boolean _ok;
    int _score;
    int _scoreLap; // score of the twelve levels played before each return to the first
    int _cptPastille;
    int _cptAnim;
    boolean _back;
    /**
     * Frame sequences for the dancer, one row per DANCE_* value; each entry is a frame number
     * passed to drawFrame of the matching image.
     */
    byte[][] _kozoMoves = {
        {0, 1, 2, 0},
        {0, 1, 2, 3, 4, 5, 6, 7, 8, 7, 6, 5, 4, 3, 2, 1, 0},
        {0, 1, 2, 3, 4, 5, 0, 1, 2, 3, 4, 5, 0},
        {0, 1, 2, 3, 4, 5, 4, 3, 2, 1, 0},
        {0, 1, 2, 3, 4, 0, 1, 2, 3, 4, 0},
        {0, 1, 2, 3, 4, 5, 4, 3, 2, 1, 0, 1, 2, 3, 4, 5, 4, 3, 2, 1, 0},
        {0}
    };
    /**
     * Lengths of the _kozoMoves rows in the same order; they must be kept equal to the row sizes
     * because the animation code stops at these counts instead of reading the array length.
     */
    byte[] _kozoLength = {4, 17, 13, 11, 11, 21, 1};
    /**
     * Per-level item speed for levels 0 to 11; _level is wrapped back to 0 after 11, so these
     * twelve-entry tables are never read past the end.
     */
    byte[] _levelSpeed = {2, 3, 4, 4, 5, 6, 6, 7, 8, 8, 9, 10};
    /**
     * Spawn period in frames: a new item is requested when _cptPastille is a multiple of this, for
     * example every 30 frames, about 1.2 s at the 40 ms frame time, on level 0.
     */
    byte[] _levelFreq = {30, 30, 30, 25, 25, 25, 20, 20, 20, 15, 15, 15};
    /**
     * Points per exploded item on each level, also used for every item destroyed by the combo.
     */
    byte[] _scorePlus = {10, 10, 8, 8, 6, 6, 4, 4, 2, 2, 1, 1};
    byte _message;
    /**
     * Three letter bytes per high-score entry, entry i occupying indices 3i to 3i+2, stored as
     * characters from 'a' to 'z'.
     */
    byte[] _names;
    /**
     * Kept in ascending order: index 0 holds the lowest score and index 4 the highest, which the
     * name entry insertion relies on.
     */
    int[] _highScores;
    byte[] _tmpLetter;
    byte _nbLetter;
    int _cptLetter;
    /**
     * Stays true until a language is confirmed once; while true the language screen hides its back
     * label and ignores the back key.
     */
    boolean _languageInit = true;
    byte _language;
    int _cptBg;
    Image2 _media;
    /**
     * Start time for the splash sequence shown in S_INTRO.
     */
    long _begin;
    /**
     * Set when a finished game beats at least one table entry; S_LOAD_MENU then opens name entry
     * instead of the main menu.
     */
    boolean _enterScore;
    int _cptAnimComboTime;
    int _cptAnimCombo;
    int _cptMessage;
    byte _credit;
    byte _help;
    int _cptLoop;
    /**
     * Reentrancy guard: paint returns at once if a previous call is still running.
     */
    boolean _paint;
    Image2 _efusion;
    /**
     * Time the run loop requested the current frame; paint sleeps until 40 ms after it.
     */
    long last_paint = 0;
    Random _rand = null;
    /**
     * Random 0 or 1 chosen per combo, selecting the KOZO_5 or KOZO_6 animation and the height of
     * the big combo banner.
     */
    int _animCombo;

    /**
     * The image and item arrays must exist before the thread starts, since the first paint already
     * touches _mainState and the splash logic.
     */
    public GameScreen(game_2 midlet) {
        this.midlet = midlet;
        this._level = 0;
        this._mainState = S_INTRO;
        this.GameInit();
        new Thread(this).start();
    }

    /**
     * Used to fold negative results of Random.nextInt() % n into 0 to n-1.
     */
    int Abs(int n) {
        return n >= 0 ? n: -n;
    }

    /**
     * Draws one play frame in back-to-front order: wallpaper, five copies of the four-frame
     * background animated by _cptMain % 4, interface and gauge frame, message, dancer, items,
     * gauge fill and score. Clip rectangles limit the gauge and item areas and are reset to the
     * full screen between them.
     */
    void Draw_Game(Graphics g) {
        // Background fixe
        g.setClip(0, 0, SCR_W, SCR_H);
        //fill screen to clear it
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, SCR_W, SCR_H);

        _img[EYE_CATCHER].draw(g, 0, 0,
                               Graphics.TOP | Graphics.LEFT); //Papier peint

        _img[BG].drawFrame(g, -15, -10, _cptMain % 4,
                           Graphics.TOP | Graphics.LEFT);
        _img[BG].drawFrame(g, 45, 10, _cptMain % 4,
                           Graphics.TOP | Graphics.LEFT);
        _img[BG].drawFrame(g, -12, 50, _cptMain % 4,
                           Graphics.TOP | Graphics.LEFT);
        _img[BG].drawFrame(g, 55, 70, _cptMain % 4,
                           Graphics.TOP | Graphics.LEFT);
        _img[BG].drawFrame(g, 35, 145, _cptMain % 4,
                           Graphics.TOP | Graphics.LEFT);

        _img[INTERFACE].drawFrame(g, 91, 0, _cptMain % 4,
                                  Graphics.TOP | Graphics.LEFT);
        _img[MEGA_COMBO].drawFrame(g, 87, 165, 0, Graphics.TOP | Graphics.LEFT);
        // The gauge frame is clipped to the 94-pixel strip so the image cannot draw past it.
        g.setClip(82, 178, JAUGE_MAX, 30);
        _img[INTERFACE2].draw(g, 82, 178, Graphics.TOP | Graphics.LEFT);
        // Messages are hidden during the level-end countdown even when _message is set.
        if (_message >= 0 && _cptLevel == 0) {
            _img[MESSAGE].drawFrame(g, -15, 40, _message,
                                    Graphics.TOP | Graphics.HCENTER);
        }
        g.setClip(0, 0, SCR_W, SCR_H);
        //
        switch (_anim) {
        case DANCE_BASE:
            _img[SHADOW].draw(g, 10, 150, Graphics.TOP | Graphics.LEFT);
            _img[KOZO_0].drawFrame(g, 25, 95, _frameDancer);
            break;
        case DANCE_1:
            _img[SHADOW].draw(g, 10, 150, Graphics.TOP | Graphics.LEFT);
            _img[KOZO_1].drawFrame(g, 20, 93, _frameDancer);
            break;

        case DANCE_2:
            _img[SHADOW].draw(g, 10, 150, Graphics.TOP | Graphics.LEFT);
            _img[KOZO_2].drawFrame(g, 16, 70, _frameDancer);
            break;
        case DANCE_3:
            _img[SHADOW].draw(g, 10, 150, Graphics.TOP | Graphics.LEFT);
            _img[KOZO_3].drawFrame(g, 16, 83, _frameDancer);
            break;
        case DANCE_4:
            _img[SHADOW].draw(g, 10, 150, Graphics.TOP | Graphics.LEFT);
            _img[KOZO_4].drawFrame(g, 25, 93, _frameDancer);
            break;
        case DANCE_COMBO:
            break;
        case DANCE_MISS:
            _img[SHADOW].draw(g, 10, 150, Graphics.TOP | Graphics.LEFT);
            _img[KOZO_7].drawFrame(g, 15, 100, _frameDancer);
            break;
        }
        // Items are clipped to the lane at x 100 to 175 and y 0 to 163.
        g.setClip(100, 0, 76, 164);
        for (int i = 0; i < NB_PASTILLE; i++) {
            // INIT and MOVE items show their digit, frame _value - 1 of the 3x3 item sheet;
            // XPLODE1 and XPLODE2 show explosion frames; DEAD items fall through both tests and
            // draw nothing.
            if (_past[i]._state != INIT &&
                _past[i]._state != MOVE) {
                if (_past[i]._state == XPLODE1) {
                    _img[EXPLOSION1].drawFrame(g, _past[i]._posX - 6,
                                               _past[i]._posY - 11,
                                               _past[i]._cptXplode,
                                               Graphics.TOP | Graphics.LEFT);
                } else if (_past[i]._state == XPLODE2) {
                    _img[EXPLOSION2].drawFrame(g, _past[i]._posX,
                                               _past[i]._posY,
                                               _past[i]._cptXplode,
                                               Graphics.TOP | Graphics.LEFT);
                }
            } else {
                _img[PASTILLE].drawFrame(g, _past[i]._posX, _past[i]._posY,
                                         _past[i]._value - 1,
                                         Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(0, 0, SCR_W, SCR_H);
        if (_jauge > 0) {
            // The fill width grows with _jauge: at 0 nothing is drawn, at 42 the clip is 52 pixels
            // wide, at 84 it covers the whole 94-pixel strip.
            g.setClip(82, 178, JAUGE_DIFF + _jauge, 30);
            // Below 84 the static fill is shown; at 84 or more the push image alternates its two
            // frames with _cptMain % 2.
            if (_jauge < 84) {
                _img[JAUGE].draw(g, 82, 178, Graphics.TOP | Graphics.LEFT);
            } else {
                _img[PUSH].drawFrame(g, 82, 178, _cptMain % 2,
                                     Graphics.TOP | Graphics.LEFT);
            }
        }

        g.setClip(0, 0, SCR_W, SCR_H);
        _img[SCORE].drawFrame(g, 2, 2, 0, Graphics.TOP | Graphics.LEFT);
        mu.print(g, 50, 2, Integer.toString(_score));
        mu.print(g, 2, -2, 10, Graphics.BOTTOM | Graphics.LEFT);
        if (_cptLevel > 0) {
            mu.print(g, 0, 60, 40, Graphics.HCENTER);
        }
    }

    /**
     * Drops all image and item references and frees the music so memory can be reclaimed; mu is
     * null afterwards, so nothing may draw or play music after this call.
     */
    void GameExit() {
        int i;
        for (i = 0; i < NB_IMG; i++) {
            if (_img[i] != null) {
                _img[i] = null;
            }
        }
        for (i = 0; i < NB_PASTILLE; i++) {
            if (_past[i] != null) {
                _past[i] = null;
            }
        }
        mu.freeMusic();
        mu = null;
    }

    /**
     * Allocates the shared arrays, one Pastille per slot with a back reference to this screen, and
     * the high-score buffers, then loads the saved record over the defaults.
     */
    void GameInit() {
        _rand = new Random();
        _keyMap = new byte[NB_KEY];
        _img = new Image2[NB_IMG];
        mu = new MultiOutPut(SCR_W, SCR_H, 1, 1);
        _past = new Pastille[NB_PASTILLE];
        int i;
        for (i = 0; i < NB_PASTILLE; i++) {
            _past[i] = new Pastille(this);
        }
        _highScores = new int[5];
        _names = new byte[15];
        _tmpLetter = new byte[3];
        _begin = System.currentTimeMillis();
        Load_Records();

    }

    /**
     * Record layout: bytes 0 to 19 hold the five scores as four decimal digits each (thousands,
     * hundreds, tens, units), bytes 20 to 34 the fifteen name letters, byte 35 the music flag. Any
     * exception leaves whatever values were set before it, starting from the defaults.
     */
    void Load_Records() {
        byte[] buf = new byte[36];
        try {
            int i;
            // Defaults form an ascending table of 50, 100, 150, 200, 250 with every name letter
            // 'z', used when no record exists yet.
            for (i = 0; i < 5; i++) {
                _highScores[i] = (i + 1) * 50;
            }
            for (i = 0; i < 15; i++) {
                _names[i] = 'z';
            }
            RecordStore rs = RecordStore.openRecordStore("KawaiRecord", true);
            // Record 1 is read because the only record ever added to this store is the first one,
            // which receives ID 1.
            if (rs.getNumRecords() > 0) {
                rs.getRecord(1, buf, 0);
                for (i = 0; i < 5; i++) {
                    // Rebuilds each score from its digits; bytes 1, 2, 5, 0 give 1*1000 + 2*100 +
                    // 5*10 + 0 = 1250.
                    _highScores[i] = buf[i * 4] * 1000 + buf[i * 4 + 1] * 100 +
                        buf[i * 4 + 2] * 10 + buf[i * 4 + 3];
                }
                for (i = 0; i < 15; i++) {
                    _names[i] = buf[20 + i];
                }
                _musicOff = buf[35];
            } else {
                // Creates record 1 from the freshly zeroed buffer so Save_Records, which never
                // creates a record, can later overwrite it with setRecord.
                rs.addRecord(buf, 0, 36);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        System.gc();
    }

    /**
     * Reuses the first DEAD slot, scanning from index 0; when all nine are busy the spawn request
     * is dropped rather than queued.
     */
    void New_Pastille() {
        byte iPastille = -1;
        for (byte i = 0; i < NB_PASTILLE; i++) {
            if (_past[i]._state == DEAD) {
                iPastille = i;
                break;
            }
        }
        if (iPastille == -1 || iPastille > NB_PASTILLE) {
            return;
        }
        _past[iPastille]._state = INIT;
        // nextInt() % 9 lies in -8..8, Abs folds it to 0..8 and +1 gives a digit 1..9; for example
        // -13 % 9 = -4, giving value 5.
        _past[iPastille]._value = (byte) (Abs(_rand.nextInt() % 9) + 1);
        _past[iPastille]._speed = _levelSpeed[_level];
    }

    /**
     * Clears per-level play state: gauge, combo and level counters, dancer animation, message and
     * miss count; score, level and _scoreLap are kept.
     */
    void Reset_Data() {
        _key = 0;
        _jauge = 0;
        _cptCombo = 0;
        _cptLevel = 0;
        _anim = DANCE_BASE;
        _cptAnim = 0;
        _cptAnimCombo = 0;
        _frameDancer = 0;
        _stumble = false;
        _message = -1;
        _scrollX = 0;
        _nbMissed = 0;
    }

    /**
     * Writing -1 consumes these presses: keyUpdate turns them into -2 then 0, so a held key does
     * not act again until pressed anew.
     */
    void Reset_Direction_Keys() {
        _keyMap[KEY_UP] = -1;
        _keyMap[KEY_DOWN] = -1;
        _keyMap[KEY_LEFT] = -1;
        _keyMap[KEY_RIGHT] = -1;
        _keyMap[KEY_NUM2] = -1;
        _keyMap[KEY_NUM8] = -1;
        _keyMap[KEY_NUM4] = -1;
        _keyMap[KEY_NUM6] = -1;
    }

    /**
     * Writes the table back using the same 36-byte layout as Load_Records; the store is opened
     * without creation and only rewritten when record 1 exists, and failures are silently ignored.
     */
    void Save_Records() {
        byte unity = 0;
        byte tens = 0;
        byte hundreds = 0;
        byte thousands = 0;
        byte[] buf = new byte[36];
        try {
            int i;

            RecordStore rs = RecordStore.openRecordStore("KawaiRecord", false);
            if (rs.getNumRecords() > 0) {
                for (i = 0; i < 5; i++) {
                    // Splits the score into decimal digits; for 1250, thousands is 1, hundreds
                    // (1250 - 1000) / 100 = 2, tens (250 - 200) / 10 = 5 and units 1250 % 10 = 0.
                    thousands = (byte) (_highScores[i] / 1000);
                    hundreds = (byte) ( (_highScores[i] - thousands * 1000) /
                                       100);
                    tens = (byte) ( (_highScores[i] - thousands * 1000 -
                                     hundreds * 100) / 10);
                    unity = (byte) (_highScores[i] % 10);
                    buf[i * 4] = thousands;
                    buf[i * 4 + 1] = hundreds;
                    buf[i * 4 + 2] = tens;
                    buf[i * 4 + 3] = unity;
                }
                for (i = 0; i < 15; i++) {
                    buf[20 + i] = _names[i];
                }
                buf[35] = _musicOff;
                rs.setRecord(1, buf, 0, 36);
            }
            rs.closeRecordStore();
        } catch (Exception e) {}
        System.gc();
    }

    /**
     * Runs one frame of the game state machine and draws it. Keys are aged first so every check in
     * this frame sees the same key states; G_PLAYING updates items, hits, scoring, dancer and
     * counters, and the other states handle level change, pause, loss and the combo screen.
     */
    void Update_Game(Graphics g) {
        byte i;
        keyUpdate();
        switch (_gameState) {
        // Starts a new game from level 0 with every item DEAD, so New_Pastille can fill the pool.
        case G_INIT:
            _gameState = G_PLAYING;
            _level = 0;
            _score = 0;
            _scoreLap = 0;
            _enterScore = false;
            for (i = 0; i < NB_PASTILLE; i++) {
                _past[i]._state = DEAD;
            }
            Reset_Data();
            if (_musicOff == 0) {
                mu.startMusic(0);
            }
            // the first frame is played right away
        case G_PLAYING:
            // keys management
            if (_keyMap[KEY_SOFT1] > 0) {
                _keyMap[KEY_SOFT1] = -1;
                _gameState = G_PAUSE;
                _curs = 0;
                mu.stopMusic(0);
                return;
            }
            // The game is lost once _nbMissed reaches 15; Reset_Data clears it at each level
            // start, so the limit applies per level.
            if (_nbMissed >= 15) {
                _gameState = G_LOSE;
                _curs = 0;
                return;
            }
            // With the gauge full, key 0 destroys every moving item for _scorePlus[_level] points
            // each and switches to the combo screen; the remainder of this frame still runs, so
            // items are updated and drawn once more before the combo screen takes over.
            if (_jauge >= 84 && _keyMap[KEY_NUM0] > 0) {
                _keyMap[KEY_NUM0] = -1;
                _jauge = 0;
                _anim = DANCE_COMBO;
                _cptAnim = 0;
                _cptLoop = 0;
                _cptCombo = 1;
                _stumble = false;
                _message = (byte) Abs(_rand.nextInt() % 5);
                _cptMessage = 0;
                _animCombo = Abs( (_rand.nextInt()) % 2);
                // Start frame of the combo screen; G_MEGA_COMBO compares _cptMain against it to
                // know when to stop.
                _cptAnimComboTime = _cptMain;
                _cptAnimCombo = 0;
                for (i = 0; i < NB_PASTILLE; i++) {
                    if (_past[i] != null) {
                        if (_past[i]._state == MOVE) {
                            _score += _scorePlus[_level];
                            _past[i]._state = XPLODE1;
                            _past[i]._cptXplode = 0;
                        }
                    }
                }
                _gameState = G_MEGA_COMBO;
            }
            // level complete ?
            if (_score - _scoreLap >= (_level + 1) * SCORE_MAX && _cptLevel == 0) {
                _cptLevel = 1;
                // Moving items explode without scoring, and _cptLevel > 0 also stops spawning, so
                // the lane empties before the level changes.
                for (i = 0; i < NB_PASTILLE; i++) {
                    if (_past[i] != null) {
                        if (_past[i]._state == MOVE) {
                            _past[i]._state = XPLODE1;
                            _past[i]._cptXplode = 0;
                        }
                    }
                }
            }

            // New item ?
            if (_cptPastille % _levelFreq[_level] == 0 && _cptCombo == 0 &&
                _cptLevel == 0) {
                New_Pastille();
            }

            // etats des Pastilles et Update position
            for (i = 0; i < NB_PASTILLE; i++) {
                _past[i].Update();
            }
            // KEY EVENT
            if (_key > 0) {
                // A single press explodes every moving item with that digit inside the zone, so
                // two matching items in the band both score.
                for (i = 0; i < NB_PASTILLE; i++) {
                    if (_past[i]._state == MOVE &&
                        _past[i]._value == _key) {
                        if (_past[i]._posY >= ZONE_TOP &&
                            _past[i]._posY <= ZONE_BOTTOM) {
                            _past[i]._state = XPLODE1;
                            _past[i]._cptXplode = 0;
                            _score += _scorePlus[_level];
                            _message = (byte) Abs(_rand.nextInt() % 5);
                            _cptMessage = 0;
                            // The +6 step from 0 lands exactly on 84, so _jauge never exceeds 84
                            // through hits.
                            if (_jauge < 84) {
                                _jauge += 6;
                            }
                            // A hit only starts a new dance (random row 1 to 4) when the dancer is
                            // idle, so a running move is not restarted.
                            if (_anim == DANCE_BASE) {
                                _anim = (byte) (1 + Abs( (_rand.nextInt()) %
                                    4));
                                _cptAnim = 0;
                            }

                        }
                    }
                }
                _key = 0;
            }
            // Animation du danseur
            if (_anim != DANCE_COMBO) {
                // The frame index is read before advancing, and _cptAnim moves every third frame;
                // row 1 with 17 entries therefore lasts about 51 frames before returning to
                // DANCE_BASE.
                _frameDancer = _kozoMoves[_anim][_cptAnim];
                if ( (_cptMain % 3) == 0) {
                    _cptAnim++;
                }
                if (_cptAnim >= _kozoLength[_anim]) {
                    _anim = DANCE_BASE;
                    _cptAnim = 0;
                }
            }
            // While _stumble is set, the single miss frame and message 5 are forced over any
            // dance, and after the counter passes 3 the dancer goes back to DANCE_BASE.
            if (_stumble) {
                _frameDancer = _kozoMoves[DANCE_MISS][0];
                _cptStumble++;
                _message = 5;
                _anim = DANCE_MISS;
                _cptAnim = 0;
                if (_cptStumble > 3) {
                    _stumble = false;
                    _cptAnim = 0;
                    _anim = DANCE_BASE;
                }
            }
            Draw_Game(g); //draw game
            // Frame counter for the spawn period; it is never reset, so the spawn timing continues
            // across levels.
            _cptPastille++; // incrementation compteur pastilles
            // compteur etat combo
            if (_cptCombo > 0) {
                _cptCombo++;
                if (_cptCombo > 10) {
                    _cptCombo = 0;
                }
            }
            // compteur etat level
            if (_cptLevel > 0) {
                _cptLevel++;
                // About 25 frames after the level is completed, the frame loop switches to the
                // staged level change.
                if (_cptLevel > 25) {
                    _cptLevel = 0;
                    _gameState = G_CHANGE_LEVEL;
                    mu.stopMusic(0);
                }
            }
            if (_message >= 0) {
                _cptMessage++;
                // Messages disappear after about 10 frames, but stay while the combo animation is
                // active.
                if (_cptMessage > 10 && _anim != DANCE_COMBO) {
                    _message = -1;
                }
            }
            break;
        // Spreads the level change across four frames: show the won screen, advance the level and
        // free the old background and music, load the new ones, then reset and resume.
        case G_CHANGE_LEVEL:
            _cptLevel++;
            if (_cptLevel == 1) {
                _img[LEVEL_WON].draw(g, 0, 0, Graphics.TOP | Graphics.LEFT);
                mu.print(g, -20, 40, 6, Graphics.RIGHT);
                mu.print(g, -20, 60, 7, Graphics.RIGHT);
                mu.print(g, -20, 80, 8, Graphics.RIGHT);
            } else if (_cptLevel == 2) {
                _level++;
                // After level 11 play returns to level 0 and _scoreLap moves up by 12 * 400 =
                // 4800, the score reached at the end of level 11, so the thresholds start again
                // from 400.
                if (_level > 11) {
                    _level = 0;
                    _scoreLap += 12 * SCORE_MAX;
                }
                if (_img[BG] != null) {
                    _img[BG] = null;
                }
                mu.freeMusic();
                System.gc();
            } else if (_cptLevel == 3) {
                // The four background and music pairs repeat every four levels; level 5, for
                // example, gets bg_b and 2.mid.
                switch (_level) {
                case 0:
                case 4:
                case 8:
                    _img[BG] = new Image2("/gfx/bg_a.png", 4, 1, true);
                    mu.loadMidiWaveFile("/level/1_bis.mid", true, true, 0);
                    break;
                case 1:
                case 5:
                case 9:
                    _img[BG] = new Image2("/gfx/bg_b.png", 4, 1, true);
                    mu.loadMidiWaveFile("/level/2.mid", true, true, 0);
                    break;
                case 2:
                case 6:
                case 10:
                    _img[BG] = new Image2("/gfx/bg_c.png", 4, 1, true);
                    mu.loadMidiWaveFile("/level/3.mid", true, true, 0);
                    break;
                case 3:
                case 7:
                case 11:
                    _img[BG] = new Image2("/gfx/bg_d.png", 4, 1, true);
                    mu.loadMidiWaveFile("/level/4.mid", true, true, 0);
                    break;
                }
                System.gc();

            } else if (_cptLevel == 4) {
                _cptLevel = 0;
                Reset_Data();
                _gameState = G_PLAYING;
                if (_musicOff == 0) {
                    mu.startMusic(0);
                }

            }
            break;
        // Pause menu with three entries drawn at y 110, 130 and 150; the cursor wraps from 0 to 2
        // and back.
        case G_PAUSE:
            _img[MENU].draw(g, 0, 0, Graphics.TOP | Graphics.LEFT);
            mu.print(g, 0, 80, 10, Graphics.HCENTER);
            mu.print(g, 0, 110, 11, Graphics.HCENTER);
            mu.print(g, 0, 130, 12, Graphics.HCENTER);
            mu.print(g, 0, 150, 18, Graphics.HCENTER);
            if (_curs == 2) {
                mu.print(g, 2, -2, 21, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                mu.print(g, 2, -2, 39, Graphics.BOTTOM | Graphics.LEFT);
            }
            if (_musicOff == 0) {
                mu.print(g, 20, 160, 19, Graphics.HCENTER);
            } else {
                mu.print(g, 20, 160, 20, Graphics.HCENTER);
            }
            if (_keyMap[KEY_UP] > 0 || _keyMap[KEY_NUM2] > 0) {
                _keyMap[KEY_UP] = -1;
                _keyMap[KEY_NUM2] = -1;
                _curs--;
                if (_curs < 0) {
                    _curs = 2;
                }
            } else if (_keyMap[KEY_DOWN] > 0 || _keyMap[KEY_NUM8] > 0) {
                _keyMap[KEY_DOWN] = -1;
                _keyMap[KEY_NUM8] = -1;
                _curs++;
                if (_curs > 2) {
                    _curs = 0;
                }
            }
            // Entry 2 takes its width from text 18 and the others from texts 11 and 12, matching
            // the lines drawn above; the x formula puts the cursor 29 pixels left of text centered
            // on x 88.
            if (_curs == 2) {
                _img[CURSOR].drawFrame(g, 88 - mu.getStrTradLength(16 + _curs) *
                                       mu.iCharSizeX / 2 - 29, 110 + 20 * _curs,
                                       _cptCurs);
            } else {
                _img[CURSOR].drawFrame(g, 88 - mu.getStrTradLength(11 + _curs) *
                                       mu.iCharSizeX / 2 - 29, 110 + 20 * _curs,
                                       _cptCurs);
            }
            _cptCurs++;
            if (_cptCurs > 8) {
                _cptCurs = 0;
            }
            if (_keyMap[KEY_NUM5] > 0 || _keyMap[KEY_OK] > 0 ||
                _keyMap[KEY_SOFT1] > 0) {
                _keyMap[KEY_NUM5] = -1;
                _keyMap[KEY_OK] = -1;
                _keyMap[KEY_SOFT1] = -1;
                if (_curs == 0) {
                    _gameState = G_PLAYING;
                    if (_musicOff == 0) {
                        mu.startMusic(0);
                    }
                } else if (_curs == 1) {
                    // Quitting returns to the menu through the staged unload; the first table
                    // entry the score beats requests name entry, and the return skips the rest of
                    // the loop.
                    _mainState = S_LOAD_MENU;
                    _cptLoad = 0;
                    mu.freeMusic();
                    for (i = 0; i < 5; i++) {
                        if (_score > _highScores[i]) {
                            _enterScore = true;
                            return;
                        }
                    }
                } else {
                    _musicOff = (byte) (1 - _musicOff);
                }
            }
            break;
        // The lose screen waits for OK, 5 or soft key 1, then unloads like quitting from pause and
        // checks whether the score beats a table entry.
        case G_LOSE:
            _img[LOSE].draw(g, 0, 0, Graphics.TOP | Graphics.LEFT);
            _img[GAME_OVER].draw(g, 15, 10, Graphics.TOP | Graphics.LEFT);
            mu.print(g, 2, -2, 39, Graphics.BOTTOM | Graphics.LEFT);
            if (_keyMap[KEY_NUM5] > 0 || _keyMap[KEY_OK] > 0 ||
                _keyMap[KEY_SOFT1] > 0) {
                _keyMap[KEY_NUM5] = -1;
                _keyMap[KEY_OK] = -1;
                _keyMap[KEY_SOFT1] = -1;
                _mainState = S_LOAD_MENU;
                _cptLoad = 0;
                mu.stopMusic(0);

                mu.freeMusic();
                for (i = 0; i < 5; i++) {
                    if (_score > _highScores[i]) {
                        _enterScore = true;
                        return;
                    }
                }
            }
            break;
        // Plays the full-screen combo for _kozoLength[_anim] * 3 - 2 frames, 61 for the 21-entry
        // combo row. _cptAnimCombo advances every third frame and is read before advancing, so it
        // reaches at most 20 and stays inside the row. Items are not updated in this state.
        case G_MEGA_COMBO:
            if (_cptMain < _cptAnimComboTime + (_kozoLength[_anim] * 3 - 2)) {
                g.setClip(0, 0, SCR_W, SCR_H);
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, SCR_W, SCR_H);
                if (_animCombo == 0) {
                    _img[MEGA_COMBO_BIG].drawFrame(g, 23, 25, _cptMain % 3,
                                                   Graphics.TOP | Graphics.LEFT);

                    _img[KOZO_5].drawFrame(g, 0, -20,
                                           _kozoMoves[_anim][_cptAnimCombo],
                                           Graphics.HCENTER | Graphics.BOTTOM);

                } else {

                    _img[MEGA_COMBO_BIG].drawFrame(g, 23, 10, _cptMain % 3,
                                                   Graphics.TOP | Graphics.LEFT);

                    _img[KOZO_6].drawFrame(g, 0, -20,
                                           _kozoMoves[_anim][_cptAnimCombo],
                                           Graphics.HCENTER | Graphics.BOTTOM);
                }

                if ( (_cptMain % 3) == 0) {
                    _cptAnimCombo++;
                }
            } else {
                // On return to play the dancer restarts from the idle row.
                _anim = DANCE_BASE;
                _gameState = G_PLAYING;
                _cptAnim = 0;
            }

            break;
        }

    }

    /**
     * Runs one menu frame: ages keys, draws the menu background, turns OK, 5 or soft key 1 into
     * _ok and soft key 2 into _back for this frame only, then handles the current submenu.
     */
    void Update_Menu(Graphics g) {
        keyUpdate();
        _img[MENU].draw(g, 0, 0, Graphics.TOP | Graphics.LEFT);
        _ok = false;
        _back = false;
        if (_keyMap[KEY_SOFT1] > 0 || _keyMap[KEY_NUM5] > 0 ||
            _keyMap[KEY_OK] > 0) {
            _keyMap[KEY_SOFT1] = -1;
            _keyMap[KEY_NUM5] = -1;
            _keyMap[KEY_OK] = -1;
            _ok = true;
        } else if (_keyMap[KEY_SOFT2] > 0) {
            _keyMap[KEY_SOFT2] = -1;
            _back = true;
        }

        switch (_menuState) {
        case M_MAIN:
            mu.print(g, 2, -2, 39, Graphics.BOTTOM | Graphics.LEFT);
            // Up and down wrap the cursor over the six main entries 0 to 5.
            if (_keyMap[KEY_UP] > 0 || _keyMap[KEY_NUM2] > 0) {
                _keyMap[KEY_UP] = -1;
                _keyMap[KEY_NUM2] = -1;
                _curs--;
                if (_curs < 0) {
                    _curs = 5;
                }
            } else if (_keyMap[KEY_DOWN] > 0 || _keyMap[KEY_NUM8] > 0) {
                _keyMap[KEY_DOWN] = -1;
                _keyMap[KEY_NUM8] = -1;
                _curs++;
                if (_curs > 5) {
                    _curs = 0;
                }
            }
            for (byte i = 0; i < 6; i++) {
                mu.print(g, 0, 73 + 20 * i, i, Graphics.HCENTER);

            }
            switch (_curs) {
            case 0:
                if (_ok) {
                    _mainState = S_LOAD_GAME;
                    _cptLoad = 0;
                }
                break;
            case 1:
                if (_ok) {
                    _menuState = M_HELP;
                    _help = 0;
                }
                break;
            case 2:
                if (_ok) {
                    _menuState = M_SCORES;
                }
                break;
            case 3:
                if (_ok) {
                    _menuState = M_OPTIONS;
                    _curs = 0;
                }
                break;
            case 4:
                if (_ok) {
                    _menuState = M_CREDITS;
                    _credit = 0;
                }
                break;
            case 5:
                if (_ok) {
                    _mainState = S_EXIT;
                }
                break;
            }
            // Puts the cursor 29 pixels left of the selected entry's centered text: with a text
            // length of 8 and a character width of 8 the x is 88 - 32 - 29 = 27.
            _img[CURSOR].drawFrame(g, 88 - mu.getStrTradLength(_curs) *
                                   mu.iCharSizeX / 2 - 29, 73 + 20 * _curs,
                                   _cptCurs);
            break;
        // Four help pages selected by _help 0 to 3; OK advances a page, and OK on the last page or
        // back returns to the main menu.
        case M_HELP:
            mu.print(g, -2, -2, 9, Graphics.BOTTOM | Graphics.RIGHT);
            if (_help == 0) {
                for (byte i = 0; i < 5; i++) {
                    mu.print(g, 0, 80 + 20 * i, i + 24, Graphics.HCENTER);
                }
                mu.print(g, 2, -2, 41, Graphics.BOTTOM | Graphics.LEFT);
            } else if (_help == 1) {
                for (byte i = 0; i < 5; i++) {
                    mu.print(g, 0, 80 + 20 * i, i + 29, Graphics.HCENTER);
                }
                mu.print(g, 2, -2, 41, Graphics.BOTTOM | Graphics.LEFT);
            } else if (_help == 2) {
                for (byte i = 0; i < 5; i++) {
                    mu.print(g, 0, 80 + 20 * i, i + 49, Graphics.HCENTER);
                }
                mu.print(g, 2, -2, 41, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                for (byte i = 0; i < 5; i++) {
                    mu.print(g, 0, 80 + 20 * i, i + 54, Graphics.HCENTER);
                }
            }
            if (_ok && _help < 3) {
                _help++;
            } else if (_back || (_ok && _help == 3)) {
                _menuState = M_MAIN;
                _curs = 0;
            }
            break;
        case M_SCORES:
            //background screen scores
            mu.print(g, -2, -2, 9, Graphics.BOTTOM | Graphics.RIGHT);
            for (byte i = 0; i < 5; i++) {
                mu.printValue(g, 120, 160 - 20 * i, _highScores[i]);
            }
            for (byte i = 0; i < 5; i++) {
                // Name letters become font frames by subtracting 'a'; the default 'z' shows frame
                // 25.
                _img[FONT].drawFrame(g, 40, 160 - 20 * i,
                                     _names[i * 3] - 'a');
                _img[FONT].drawFrame(g, 50, 160 - 20 * i,
                                     _names[i * 3 + 1] - 'a');
                _img[FONT].drawFrame(g, 60, 160 - 20 * i,
                                     _names[i * 3 + 2] - 'a');
            }
            if (_ok || _back) {
                _menuState = M_MAIN;
                _curs = 0;
            }
            break;
        case M_OPTIONS:
            mu.print(g, -2, -2, 9, Graphics.BOTTOM | Graphics.RIGHT);
            mu.print(g, 0, 80, 18, Graphics.HCENTER);
            if (_curs == 0) {
                mu.print(g, 2, -2, 21, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                mu.print(g, 2, -2, 39, Graphics.BOTTOM | Graphics.LEFT);
            }
            if (_musicOff == 0) {
                mu.print(g, 0, 100, 19, Graphics.HCENTER);
            } else {
                mu.print(g, 0, 100, 20, Graphics.HCENTER);
            }
            mu.print(g, 0, 120, 42, Graphics.HCENTER);
            // Any vertical key toggles between the music entry and the language entry.
            if (_keyMap[KEY_UP] > 0 || _keyMap[KEY_NUM2] > 0 ||
                _keyMap[KEY_DOWN] > 0 || _keyMap[KEY_NUM8] > 0) {
                Reset_Direction_Keys();
                _curs = (byte) (1 - _curs);
            }
            // Text index 18 + _curs * 24 gives 18 for the music line and 42 for the language line,
            // and the y of 80 or 120 matches where they are printed.
            _img[CURSOR].drawFrame(g, 88 - mu.getStrTradLength(18 + _curs * 24) *
                                   mu.iCharSizeX / 2 - 29, 80 + 40 * _curs,
                                   _cptCurs);
            if (_ok) {
                if (_curs == 0) {
                    _musicOff = (byte) (1 - _musicOff);
                    if (_musicOff == 0) {
                        mu.startMusic(0);
                    } else {
                        mu.stopMusic(0);
                    }
                } else {
                    _language = 0;
                    _menuState = M_LANGUAGE;
                }
            } else if (_back) {
                _menuState = M_MAIN;
                _curs = 0;
            }
            break;
        // Two credit pages toggled by any vertical key; OK on the first page moves to the second,
        // and OK on the second or back returns.
        case M_CREDITS:
            mu.print(g, -2, -2, 9, Graphics.BOTTOM | Graphics.RIGHT);
            if (_credit == 0) {
                for (byte i = 0; i < 5; i++) {
                    mu.print(g, 0, 80 + 20 * i, 13 + i, Graphics.HCENTER);
                }
                mu.print(g, 2, -2, 41, Graphics.BOTTOM | Graphics.LEFT);
            } else if (_credit == 1) {
                for (byte i = 0; i < 4; i++) {
                    mu.print(g, 0, 80 + 20 * i, 35 + i, Graphics.HCENTER);
                }
            }
            if (_keyMap[KEY_DOWN] > 0 || _keyMap[KEY_NUM8] > 0 ||
                _keyMap[KEY_UP] > 0 || _keyMap[KEY_NUM2] > 0) {
                Reset_Direction_Keys();
                _credit = (byte) (1 - _credit);
            }
            if (_ok && _credit == 0) {
                _credit++;
            } else if (_back || (_ok && _credit == 1)) {
                _menuState = M_MAIN;
                _curs = 0;
            }
            break;
        // Name entry for a new high score: up and down cycle the current letter through 0 to 25,
        // and OK moves to the next letter or, on the third, inserts the score and saves.
        case M_ENTER_SCORE:
            // The counter also advances at the end of this case, two steps per frame, so with the
            // % 10 < 5 test the current letter shows in three frames out of every five.
            _cptLetter++;
            mu.print(g, 0, 75, 22, Graphics.HCENTER);
            mu.print(g, 0, 95, 23, Graphics.HCENTER);
            mu.print(g, 2, -2, 39, Graphics.BOTTOM | Graphics.LEFT);
            if (_keyMap[KEY_NUM8] > 0 || _keyMap[KEY_DOWN] > 0) {
                _keyMap[KEY_NUM8] = -1;
                _keyMap[KEY_DOWN] = -1;
                _tmpLetter[_nbLetter]++;
                if (_tmpLetter[_nbLetter] > 25) {
                    _tmpLetter[_nbLetter] = 0;
                }
            } else if (_keyMap[KEY_NUM2] > 0 || _keyMap[KEY_UP] > 0) {
                _keyMap[KEY_NUM2] = -1;
                _keyMap[KEY_UP] = -1;
                _tmpLetter[_nbLetter]--;
                if (_tmpLetter[_nbLetter] < 0) {
                    _tmpLetter[_nbLetter] = 25;
                }
            } else if (_ok) {
                _ok = false;
                if (_nbLetter >= 2) {
                    // Rank is the highest index whose score is not above the new one; since entry
                    // is only opened when the score beats index 0, this is the insertion slot in
                    // the ascending table.
                    byte rank = 0;
                    for (byte i = 0; i < 5; i++) {
                        if (_score >= _highScores[i]) {
                            rank = i;
                        }
                    }
                    //Decalage du classement
                    if (rank > 0) {
                        for (byte j = 0; j < rank; j++) {
                            _highScores[j] = _highScores[j + 1];
                            _names[j * 3] = _names[j * 3 + 3];
                            _names[j * 3 + 1] = _names[j * 3 + 4];
                            _names[j * 3 + 2] = _names[j * 3 + 5];
                        }
                    }
                    _highScores[rank] = _score;
                    _names[rank * 3] = (byte) (_tmpLetter[0] + 'a');
                    _names[rank * 3 + 1] = (byte) (_tmpLetter[1] + 'a');
                    _names[rank * 3 + 2] = (byte) (_tmpLetter[2] + 'a');
                    // Shows the updated table right after saving.
                    _menuState = M_SCORES;
                    Save_Records();
                } else {
                    _nbLetter++;
                }
            }
            if (_nbLetter == 0) {
                if (_cptLetter % 10 < 5) {
                    _img[FONT].drawFrame(g, 65, 130, _tmpLetter[0]); //Ecriture des noms
                }
            } else if (_nbLetter == 1) {
                _img[FONT].drawFrame(g, 65, 130, _tmpLetter[0]); //Ecriture des noms
                if (_cptLetter % 10 < 5) {
                    _img[FONT].drawFrame(g, 79, 130, _tmpLetter[1]);
                }
            } else {
                _img[FONT].drawFrame(g, 65, 130, _tmpLetter[0]); //Ecriture des noms
                _img[FONT].drawFrame(g, 79, 130, _tmpLetter[1]);
                if (_cptLetter % 10 < 5) {
                    _img[FONT].drawFrame(g, 93, 130, _tmpLetter[2]);
                }
            }
            _cptLetter++;
            break;
        // Six flags in two columns of three; flag k uses frame 2k when selected and 2k+1
        // otherwise.
        case M_LANGUAGE: // languages
            if (!_languageInit) {
                mu.print(g, -2, -2, 9, Graphics.BOTTOM | Graphics.RIGHT);
            }
            mu.print(g, 2, -2, 39, Graphics.BOTTOM | Graphics.LEFT);
            for (_cptFlags = 0; _cptFlags < 6; _cptFlags++) {
                if (_cptFlags < 3) {
                    if (_cptFlags != _language) {
                        _img[FLAGS].drawFrame(g, 37, 70 + 43 * _cptFlags,
                                              1 + _cptFlags * 2);
                    } else { // check language
                        _img[FLAGS].drawFrame(g, 37, 70 + 43 * _cptFlags,
                                              _cptFlags * 2);
                    }
                } else {
                    if (_cptFlags != _language) {
                        _img[FLAGS].drawFrame(g, 119, 70 + 43 * (_cptFlags - 3),
                                              1 + _cptFlags * 2);
                    } else { // check language
                        _img[FLAGS].drawFrame(g, 119, 70 + 43 * (_cptFlags - 3),
                                              _cptFlags * 2);
                    }
                }
            }
            // Up and down wrap over all six flags, 0 to 5.
            if (_keyMap[KEY_UP] > 0 || _keyMap[KEY_NUM2] > 0) {
                _keyMap[KEY_UP] = -1;
                _keyMap[KEY_NUM2] = -1;
                _language--;
                if (_language < 0) {
                    _language = 5;
                }
            } else if (_keyMap[KEY_DOWN] > 0 || _keyMap[KEY_NUM8] > 0) {
                _keyMap[KEY_DOWN] = -1;
                _keyMap[KEY_NUM8] = -1;
                _language++;
                if (_language > 5) {
                    _language = 0;
                }
            } else if (_keyMap[KEY_RIGHT] > 0 || _keyMap[KEY_NUM6] > 0) {
                _keyMap[KEY_RIGHT] = -1;
                _keyMap[KEY_NUM6] = -1;
                // Left and right jump between the columns by 3; a jump that would leave 0 to 5 is
                // undone, so from flag 4 right stays on 4.
                _language += 3;
                if (_language > 5) {
                    _language -= 3;
                }
            } else if (_keyMap[KEY_LEFT] > 0 || _keyMap[KEY_NUM4] > 0) {
                _keyMap[KEY_LEFT] = -1;
                _keyMap[KEY_NUM4] = -1;
                _language -= 3;
                if (_language < 0) {
                    _language += 3;
                }
            }
            if (_language < 3) {
                _img[CURSOR].drawFrame(g, 13, 78 + 43 * _language, _cptCurs);
            } else {
                _img[CURSOR].drawFrame(g, 95, 78 + 43 * (_language - 3),
                    _cptCurs);
            }

            // Confirming stores the language code, rebuilds the output object from scratch,
            // reloads and restarts the menu music, and returns to the main menu.
            if (_ok) {
                switch (_language) {
                case 0:
                    game_2.sLang = "fr";
                    break;
                case 1:
                    game_2.sLang = "de";
                    break;
                case 2:
                    game_2.sLang = "en";
                    break;
                case 3:
                    game_2.sLang = "es";
                    break;
                case 4:
                    game_2.sLang = "it";
                    break;
                case 5:
                    game_2.sLang = "pt";

                    break;
                }

                mu.stopMusic(0);
                mu.freeMusic();
                mu = null;
                System.gc();
                mu = new MultiOutPut(SCR_W, SCR_H, 1, 1);
                mu.loadMidiWaveFile("/level/5.mid", true, true, 0);
                if (_musicOff == 0) {
                    mu.startMusic(0);
                }
                _menuState = M_MAIN;
                _curs = 0;
                _languageInit = false;
            }
            // Back only works once a language has been chosen; _ok and _back are never both set,
            // so this cannot run in the same frame as a confirmation.
            if (!_languageInit && _back) {
                _menuState = M_MAIN;
                _curs = 0;
                _languageInit = false;
            }

            break;
        }
        _cptCurs++;
        if (_cptCurs > 8) {
            _cptCurs = 0;
        }
    }

    /**
     * Any hide of the canvas saves the record, releases resources and ends the application, so the
     * game does not resume after being hidden.
     */
    protected void hideNotify() {
        Save_Records();
        GameExit();
        System.gc();
        midlet.destroyApp(false);
    }

    /**
     * Marks a key as freshly pressed with 1; the raw codes -1 to -7 are mapped to the arrow keys,
     * OK and the two soft keys. Codes not listed are ignored.
     */
    protected void keyPressed(int keyCode) {
        switch (keyCode) {
        case Canvas.KEY_STAR:
            _keyMap[KEY_STAR] = 1;
            break;
        case Canvas.KEY_POUND:
            _keyMap[KEY_POUND] = 1;
            break;
        case Canvas.KEY_NUM0:
            _keyMap[KEY_NUM0] = 1;
            break;
        case Canvas.KEY_NUM1:
            _keyMap[KEY_NUM1] = 1;
            break;
        case Canvas.KEY_NUM2:
            _keyMap[KEY_NUM2] = 1;
            break;
        case Canvas.KEY_NUM3:
            _keyMap[KEY_NUM3] = 1;
            break;
        case Canvas.KEY_NUM4:
            _keyMap[KEY_NUM4] = 1;
            break;
        case Canvas.KEY_NUM5:
            _keyMap[KEY_NUM5] = 1;
            break;
        case Canvas.KEY_NUM6:
            _keyMap[KEY_NUM6] = 1;
            break;
        case Canvas.KEY_NUM7:
            _keyMap[KEY_NUM7] = 1;
            break;
        case Canvas.KEY_NUM8:
            _keyMap[KEY_NUM8] = 1;
            break;
        case Canvas.KEY_NUM9:
            _keyMap[KEY_NUM9] = 1;
            break;
        case -1:
            _keyMap[KEY_UP] = 1;
            break;
        case -2:
            _keyMap[KEY_DOWN] = 1;
            break;
        case -3:
            _keyMap[KEY_LEFT] = 1;
            break;
        case -4:
            _keyMap[KEY_RIGHT] = 1;
            break;
        case -5:
            _keyMap[KEY_OK] = 1;
            break;
        case -6:
            _keyMap[KEY_SOFT1] = 1;
            break;
        case -7:
            _keyMap[KEY_SOFT2] = 1;
            break;
        }
    }

    /**
     * Writing -1 lets keyUpdate finish the release over the next two frames, just like a consumed
     * press.
     */
    protected void keyReleased(int keyCode) {
        switch (keyCode) {
        case Canvas.KEY_STAR:
            _keyMap[KEY_STAR] = -1;
            break;
        case Canvas.KEY_POUND:
            _keyMap[KEY_POUND] = -1;
            break;
        case Canvas.KEY_NUM0:
            _keyMap[KEY_NUM0] = -1;
            break;
        case Canvas.KEY_NUM1:
            _keyMap[KEY_NUM1] = -1;
            break;
        case Canvas.KEY_NUM2:
            _keyMap[KEY_NUM2] = -1;
            break;
        case Canvas.KEY_NUM3:
            _keyMap[KEY_NUM3] = -1;
            break;
        case Canvas.KEY_NUM4:
            _keyMap[KEY_NUM4] = -1;
            break;
        case Canvas.KEY_NUM5:
            _keyMap[KEY_NUM5] = -1;
            break;
        case Canvas.KEY_NUM6:
            _keyMap[KEY_NUM6] = -1;
            break;
        case Canvas.KEY_NUM7:
            _keyMap[KEY_NUM7] = -1;
            break;
        case Canvas.KEY_NUM8:
            _keyMap[KEY_NUM8] = -1;
            break;
        case Canvas.KEY_NUM9:
            _keyMap[KEY_NUM9] = -1;
            break;
        case -1:
            _keyMap[KEY_UP] = -1;
            break;
        case -2:
            _keyMap[KEY_DOWN] = -1;
            break;
        case -3:
            _keyMap[KEY_LEFT] = -1;
            break;
        case -4:
            _keyMap[KEY_RIGHT] = -1;
            break;
        case -5:
            _keyMap[KEY_OK] = -1;
            break;
        case -6:
            _keyMap[KEY_SOFT1] = -1;
            break;
        case -7:
            _keyMap[KEY_SOFT2] = -1;
            break;
        }
    }

    /**
     * Moves each key one step along its life cycle, held counts up to 20 and -1 to -2 to 0, then
     * takes a number key as the new _key only when its count is 1 or 2.
     */
    void keyUpdate() {
        int i;
        for (i = 0; i < NB_KEY; i++) {
            if (_keyMap[i] > 0 && _keyMap[i] < 20) {
                _keyMap[i]++;
            } else if (_keyMap[i] == -1) {
                _keyMap[i] = -2;
            } else if (_keyMap[i] == -2) {
                _keyMap[i] = 0;
            }
        }
        // A press becomes 2 at its first keyUpdate and 3 at the next, so each number press yields
        // a digit once; if several are fresh, the highest digit wins because it is assigned last.
        for (i = KEY_NUM1; i <= KEY_NUM9; i++) {
            if (_keyMap[i] > 0 && _keyMap[i] < 3) // manage events
            {
                _key = (byte) (i - KEY_NUM0);
            }
        }
    }

    /**
     * Runs one frame for the current phase, then sleeps until 40 ms after the run loop started the
     * frame; if the frame took 15 ms it sleeps 25, and a frame over 40 ms is not delayed.
     */
    public void paint(Graphics g) {
        if (_paint) {
            return;
        }
        _paint = true;
        switch (_mainState) {
        case S_INTRO:
            g.setClip(0, 0, SCR_W, SCR_H);
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, SCR_W, SCR_H);
            if (_media == null) {
                _media = new Image2("/gfx/mediaplazza.png", 1, 1, true);
            }
            if (_efusion == null) {
                _efusion = new Image2("/gfx/efusion.png", 1, 1, true);
            }
            // Each splash image is shown for 2.5 s measured from _begin; after 5 s the loading
            // phase starts.
            if (System.currentTimeMillis() - _begin < 2500) {
                _media.draw(g, (SCR_W - _media.dx) >> 1,
                            (SCR_H - _media.dy) >> 1);
            } else if (System.currentTimeMillis() - _begin < 5000) {
                _efusion.draw(g, (SCR_W - _efusion.dx) >> 1,
                              (SCR_H - _efusion.dy) >> 1);
            } else {
                _mainState = S_LOAD_BEGIN;
                _cptLoad = 0;
            }
            break;
        // Loading over two frames lets the intro image be loaded and shown on the first frame
        // before the heavy loads run on the second.
        case S_LOAD_BEGIN:
            if (_cptLoad == 0) {
                _cptLoad = 1;
                if (_media != null) {
                    _media = null;
                }
                if (_efusion != null) {
                    _efusion = null;
                }
                System.gc();
                _img[INTRO] = new Image2("/gfx/introscreen.png", 1, 1, true);
            } else {
                _img[FONT] = new Image2("/gfx/RegularFont1.png", 13, 5, true);
                _img[MENU] = new Image2("/gfx/menuscreen.png", 1, 1, true);
                _img[CURSOR] = new Image2("/gfx/curseur.png", 1, 9, true);
                _img[PASTILLE] = new Image2("/gfx/pastilles.png", 3, 3, true);
                _img[EXPLOSION1] = new Image2("/gfx/pastilles_explode.png", 6,
                                              1, true);
                _img[EXPLOSION2] = new Image2("/gfx/pastilles_fade.png", 7, 1,
                                              true);
                _img[JAUGE] = new Image2("/gfx/interface_3.png", 1, 1, true);
                _img[PUSH] = new Image2("/gfx/push.png", 2, 1, true);
                _img[SCORE] = new Image2("/gfx/interface_score.png", 1, 2, true);
                _img[SHADOW] = new Image2("/gfx/shadow.png", 1, 1, true);
                _img[MESSAGE] = new Image2("/gfx/messages.png", 1, 6, true);
                _img[FLAGS] = new Image2("/gfx/flags.png", 2, 6, true);
                mu.loadMidiWaveFile("/level/5.mid", true, true, 0);
                if (_musicOff == 0) {
                    mu.startMusic(0);
                }
                _mainState = S_MENU;
                _menuState = M_MAIN;
                System.gc();
            }

            _img[INTRO].draw(g, 0, 0, Graphics.TOP | Graphics.LEFT);

            break;
        // First frame frees the intro image, second loads all play images and the level-1 music
        // and enters G_INIT; both frames show the menu background with text 6.
        case S_LOAD_GAME:
            if (_cptLoad == 0) {
                if (_img[INTRO] != null) {
                    _img[INTRO] = null;
                }
                System.gc();
                _cptLoad = 1;
            } else {
                _img[BG] = new Image2("/gfx/bg_a.png", 4, 1, true);
                _img[KOZO_0] = new Image2("/gfx/player_E_00.png", 3, 1, true);
                _img[KOZO_1] = new Image2("/gfx/player_E_01.png", 3, 3, true);
                _img[KOZO_2] = new Image2("/gfx/player_E_02.png", 3, 2, true);
                _img[KOZO_3] = new Image2("/gfx/player_E_03.png", 3, 2, true);
                _img[KOZO_4] = new Image2("/gfx/player_E_04.png", 5, 1, true);
                _img[KOZO_5] = new Image2("/gfx/player_E_05.png", 3, 2, true);
                _img[KOZO_6] = new Image2("/gfx/player_E_06.png", 3, 2, true);
                _img[KOZO_7] = new Image2("/gfx/player_E_07.png", 1, 1, true);
                _img[INTERFACE] = new Image2("/gfx/interface.png", 4, 1, true);
                _img[INTERFACE2] = new Image2("/gfx/interface_2.png", 1, 1,
                                              true);
                _img[MEGA_COMBO] = new Image2("/gfx/interface_4.png", 1, 2,
                                              true);
                _img[LOSE] = new Image2("/gfx/screen_01.png", 1, 1, true);
                _img[LEVEL_WON] = new Image2("/gfx/screen_02.png", 1, 1, true);
                _img[GAME_OVER] = new Image2("/gfx/gameover_big.png", 1, 1,
                                             true);
                _img[MEGA_COMBO_BIG] = new Image2("/gfx/megacombo_big.png", 1,
                    3, true);
                _img[EYE_CATCHER] = new Image2("/gfx/eye_catcher_bigbg_01.png",
                                               1, 1, true);

                mu.stopMusic(0);
                mu.freeMusic();
                mu.loadMidiWaveFile("/level/1_bis.mid", true, true, 0);
                _mainState = S_GAME;
                _gameState = G_INIT;
                System.gc();
            }
            _img[MENU].draw(g, 0, 0, Graphics.TOP | Graphics.LEFT);
            mu.print(g, 0, 110, 6, Graphics.HCENTER);
            break;
        // First frame drops the play-only images, second reloads the menu music and opens name
        // entry if _enterScore was set, or the main menu otherwise.
        case S_LOAD_MENU:
            if (_cptLoad == 0) {
                _cptLoad++;
                if (_img[BG] != null) {
                    _img[BG] = null;
                }
                if (_img[INTERFACE] != null) {
                    _img[INTERFACE] = null;
                }
                if (_img[INTERFACE2] != null) {
                    _img[INTERFACE2] = null;
                }
                if (_img[MEGA_COMBO] != null) {
                    _img[MEGA_COMBO] = null;
                }
                if (_img[KOZO_0] != null) {
                    _img[KOZO_0] = null;
                }
                if (_img[KOZO_1] != null) {
                    _img[KOZO_1] = null;
                }
                if (_img[KOZO_2] != null) {
                    _img[KOZO_2] = null;
                }
                if (_img[KOZO_3] != null) {
                    _img[KOZO_3] = null;
                }
                if (_img[KOZO_4] != null) {
                    _img[KOZO_4] = null;
                }
                if (_img[KOZO_5] != null) {
                    _img[KOZO_5] = null;
                }
                if (_img[KOZO_6] != null) {
                    _img[KOZO_6] = null;
                }
                if (_img[KOZO_7] != null) {
                    _img[KOZO_7] = null;
                }
                if (_img[LOSE] != null) {
                    _img[LOSE] = null;
                }
                if (_img[LEVEL_WON] != null) {
                    _img[LEVEL_WON] = null;
                }
                if (_img[GAME_OVER] != null) {
                    _img[GAME_OVER] = null;
                }
                if (_img[MEGA_COMBO_BIG] != null) {
                    _img[MEGA_COMBO_BIG] = null;
                }
                if (_img[EYE_CATCHER] != null) {
                    _img[EYE_CATCHER] = null;
                }
                System.gc();
            } else {
                _mainState = S_MENU;
                mu.loadMidiWaveFile("/level/5.mid", true, true, 0);
                if (_musicOff == 0) {
                    mu.startMusic(0);
                }
                if (_enterScore) {
                    _menuState = M_ENTER_SCORE;
                    _nbLetter = 0;
                    _cptLetter = 0;
                    for (byte i = 0; i < 3; i++) {
                        _tmpLetter[i] = 0;
                    }
                } else {
                    _menuState = M_MAIN;
                }
                _curs = 0;
            }
            break;
        case S_MENU:
            Update_Menu(g);
            break;
        case S_GAME:
            Update_Game(g);
            break;
        case S_EXIT:
            break;
        }
        if (System.currentTimeMillis() - last_paint < 40L) {
            try {
                // Sleep remaining time
                Thread.sleep(40L - (System.currentTimeMillis() - last_paint));
            } catch (Exception e) {}
        }
        _paint = false;
    }

    /**
     * Frame loop: serviceRepaints blocks until paint returns, so paint's sleep sets the frame rate
     * and _cptMain advances once per frame. When S_EXIT is reached the record is saved, resources
     * are released and the application is destroyed.
     */
    public void run() {
        while (_mainState != GameScreen.S_EXIT) {
            // reset last FPS time
            last_paint = System.currentTimeMillis();
            // Call the repaint method that will call our paint method
            repaint();
            serviceRepaints();

            // frame counter
            _cptMain++;
        }
        Save_Records();
        GameExit();
        System.gc();
        midlet.destroyApp(false);

    }
}
