/*
 * Runs a vertically scrolling shooter on a 96×65 full-screen canvas: the constructor starts one
 * thread whose run loop advances a state machine in gameMode (intro, highscore page, play, game
 * over, name entry) about every 70 ms and renders each frame into an off-screen image that paint
 * copies to the screen. Sprites, terrain tiles and font glyphs are 1-bit bitmaps loaded from
 * resources and blitted with DirectGraphics.drawPixels at pixel offsets into them. Terrain is held
 * in two 96×72 images used as one 144-row ring, described cell by cell in tileMap and funcMap,
 * with per-level data deciding which tile kinds appear, which block and which can be shot away.
 * Twelve warpObject slots hold the ship, shots, enemies and effects; processObject moves each by
 * its type and drawObject blits it. Key callbacks only record lastKey for the loop to read, and
 * high scores are kept in a record store.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

class warpCanvas extends FullCanvas implements Runnable {

    /**
     * State read by run each frame: 1 resets to the intro, 2 shows the scrolling title, 3 the
     * highscore page, 4 is play, 5 waits after game over, 6 edits a highscore name.
     */
    private int gameMode = 1;
    /**
     * Frame count, raised at the top of every loop pass and reset on entering the intro and on
     * game over; its low bits drive animation, page timing and enemy fire.
     */
    private int counter;
    private int introTile;

    private final warpdemo owner;
    private Image background;
    private Image map1;
    private Image map2;
    private DirectGraphics bdg;
    private DirectGraphics mdg1;
    private DirectGraphics mdg2;
    private Graphics bg;
    private Graphics mg1;
    private Graphics mg2;
    Thread runner;

    private boolean active = true;
    private Random rnd = new Random();

    /**
     * Offsets passed to drawPixels with these bitmaps count pixels, so a 12×12 tile in statics
     * spans 144 and each row of a 16-pixel-wide sprite in mobiles spans 16.
     */
    private byte[] statics;
    private byte[] mobiles;
    private byte[] masks;
    /**
     * One byte per 8-pixel font column, drawn in the vertical format; the digit glyphs occupy
     * columns 0..79, eight columns each, which buildScore relies on.
     */
    private byte[] chardata;
    private byte[] charmask;

    /**
     * Scratch columns filled by drawString; they keep the last string rendered, and the play loop
     * reuses them to show the level banner.
     */
    private byte[] textbuf = new byte[196];
    private byte[] maskbuf = new byte[196];
    /**
     * Both tables are indexed by character code minus 32, so they cover space to 'Z': first font
     * column and width in columns of each glyph, e.g. '.' is index 14, four columns from column
     * 230.
     */
    private final int[] charbase = {80, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 230, 0, 0, 8, 16, 24, 32, 40, 48, 56, 64, 72, 0, 0, 0, 0, 0, 0, 0, 83, 89, 95, 100, 106, 111, 116, 122, 128, 131, 137, 143, 148, 155, 161, 167, 173, 179, 185, 191, 196, 202, 207, 214, 219, 224};
    private final int[] charwidth = {3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 0, 0, 0, 0, 0, 0, 0, 6, 6, 5, 6, 5, 5, 6, 6, 3, 6, 6, 5, 7, 6, 6, 6, 6, 6, 6, 5, 6, 5, 7, 5, 5, 6};

    /**
     * Per sprite look: half-width used to centre the sprite and to size collision boxes, and the
     * sprite height; the constructor derives mobPix and mobAdjY from mobH.
     */
    private final int mobAdjX[] = {7, 6, 9, 7, 7, 4, 5, 7, 8, 4, 6, 7, 7, 7, 7, 8, 7, 2, 2, 8, 8, 8, 8, 7, 7, 7, 7, 7, 7, 7, 8, 8, 7, 7, 7, 7, 7, 7, 7, 7, 8, 8};
    private final int mobH[] = {15, 16, 16, 6, 6, 8, 11, 14, 16, 5, 5, 14, 14, 14, 15, 15, 15, 6, 6, 16, 16, 15, 15, 6, 8, 9, 11, 12, 13, 14, 16, 16, 17, 17, 15, 14, 15, 13, 14, 15, 16, 16};
    /**
     * Per-frame step for dir 0..4: none, up, down, left, right.
     */
    private final int dX[] = {0, 0, 0, -2, 2};
    private final int dY[] = {0, -2, 2, 0, 0};

    private final int[] cyclic = {0, 1, 2, 1};
    /**
     * Both indexed by enemy type minus 10: the look an enemy starts with and the points for
     * shooting it.
     */
    private final int[] enemyLook = {15, 12, 19, 20, 21, 23, 30, 31, 32, 34, 40, 41};
    private final int[] enemyScore = {15, 25, 10, 15, 15, 30, 15, 20, 25, 20, 20, 25};

    private int mobPix[] = new int[mobH.length];
    private int mobAdjY[] = new int[mobH.length];
    private final int blockpointer[] = {0, 2880, 3888, 2736};
    /**
     * Per tile kind 1..cnt; index 0 is never written, so empty cells (funcMap 0) stay passable.
     * Collision code treats a value above 0 as blocking and above 1 as destructible; bit 1 also
     * means the kind has its own shadows row.
     */
    private int[] qualities = new int[7];
    private int[] looks = new int[7];
    private int[] wrecked = new int[7];

    /**
     * shadows[left][kind] is the tile look used for a cell of that kind whose left neighbour holds
     * kind left.
     */
    private int shadows[][] = new int[7][7];
    /**
     * 32-entry lottery filled by prepareNewLevel: each kind appears as often as its weight, so a
     * uniform random index picks kinds in proportion.
     */
    private int[] distr = new int[32];

    /**
     * Read in order by prepareNewLevel: kind count, looks, weights, qualities, then per kind an
     * optional wrecked tile and an optional shadows row. These 22 values describe one level of
     * four kinds, ending exactly at index 22.
     */
    private final int[] levelData = {4, 1, 4, 7, 8, 21, 6, 3, 2, 0, 0, 3, 1, 9, 2, 5, 7, 8, 3, 6, 7, 8};

    /**
     * Slot 0 holds the ship; a type of 0 marks a free slot that initiateObject may reuse.
     */
    private warpObject[] objs = new warpObject[12];

    /**
     * The last character is replaced with the level digit before the banner is rendered.
     */
    private char[] levelChars = {'E', 'N', 'T', 'E', 'R', 'I', 'N', 'G', ' ', 'L', 'E', 'V', 'E', 'L', ' ', '0'};

    /**
     * Five 8-column digit glyphs laid out left to right, with the rightmost digit at columns
     * 32..39.
     */
    private byte[] scorehold = new byte[40];
    private byte[] scoremask = new byte[40];

    /**
     * Column 0 is left blank, then two life glyphs overlap in column 8; drawing the first lifeW
     * columns shows two glyphs for 16, one for 9 and none for 1.
     */
    private byte[] lifehold = new byte[16];
    private byte[] lifemask = new byte[16];

    private int lifeW;

    /**
     * Six ranked scores plus a spare slot 6 used while a new score is inserted.
     */
    private int[] highscores = new int[7];

    /**
     * Row and character index (8..10) being edited during name entry.
     */
    private int highpos;
    private int highx;
    /**
     * Cleared when a shot or cursor move fires and set again once the key is let go (play sets it
     * whenever fire is not held), so holding a key does not repeat those actions.
     */
    private boolean acceptKey;

    /**
     * Pixel row in the 144-row map ring, and tileMap index of the first cell of the newest row;
     * updatePos stays a multiple of 10 from 0 to 110.
     */
    private int updateY;
    private int updatePos;

    /**
     * Screen y of the tops of map1 and map2; both move together, so they stay 72 apart modulo 144.
     */
    private int mapY1;
    private int mapY2;

    /**
     * Twelve rows of 10 cells forming a ring that matches the 144-row map; only cells 1..8 of a
     * row are drawn. tileMap keeps the statics offset of each cell's tile, funcMap its kind (0 for
     * empty).
     */
    private int[] tileMap = new int[120];
    private int[] funcMap = new int[120];

    /**
     * Seven rows of 11 characters: five score digits, three spaces, three name characters; rows
     * 0..5 are shown and saved, row 6 is the spare.
     */
    private char[] highchars = new char[77];

    /**
     * Player shots alive, counting ones still playing their hit animation; firing stops at two.
     */
    private int bullets;
    /**
     * Frames since the level (or a resumed life) started; its range picks the phase: blank rows,
     * plain rows from 25, random terrain with scattered enemies from 46 to 379, plain and blank
     * rows again, and enemy waves after 420.
     */
    private int flyCount;
    private int step;
    /**
     * flyCount to resume at after losing a life.
     */
    private int startOver;
    private int wave;
    private int killed;
    private int created;
    private int score;
    private int level;
    private int levPos;
    private int lastKey = 0;
    private int[] motionKeys = {0, KEY_NUM2, KEY_NUM8, KEY_NUM4, KEY_NUM6};

    private RecordStore rs;

    /**
     * Tones given as frequency and duration, each played once with play(1).
     */
    private Sound blockedBeep;
    private Sound wreckBeep;
    private Sound killBeep;
    private Sound crashBeep;
    private Sound shotBeep;

    /**
     * Allocates the off-screen images, loads bitmaps and high scores, precomputes sprite offsets
     * and builds the life glyphs, and starts the game thread only at the end, so run begins with
     * every field set.
     */
    public warpCanvas(warpdemo owner) {

        this.owner = owner;
        background = Image.createImage(96, 65);
        bg = background.getGraphics();
        bdg = DirectUtils.getDirectGraphics(bg);
        map1 = Image.createImage(96, 72);
        map2 = Image.createImage(96, 72);
        mg1 = map1.getGraphics();
        mg2 = map2.getGraphics();
        mdg1 = DirectUtils.getDirectGraphics(mg1);
        mdg2 = DirectUtils.getDirectGraphics(mg2);

        statics = getBitmap("statics.bit");
        mobiles = getBitmap("mobiles.bit");
        masks = getBitmap("masks.bit");
        chardata = getBitmap("chardata.bit");
        charmask = getBitmap("charmask.bit");

        rnd.setSeed(System.currentTimeMillis());

        loadHighscores();

        int k, j, tx;

        // The first 4320 pixels of mobiles are the 96×45 title image (96*45 = 4320) drawn by the
        // intro; sprites follow, so sprite 1 starts at 4320 + 15*16 = 4560.
        int pix = 4320;

        for (k = 0; k < mobH.length; k++) {

            mobPix[k] = pix;
            pix += mobH[k] * 16;
            mobAdjY[k] = mobH[k] / 2;
        }

        for (k = 0; k < 12; k++) {

            objs[k] = new warpObject();
        }

        tx = 1;

        // two overlapping copies of the life glyph
        for (j = 0; j < 2; j++) {

            for (k = 234; k < 242; k++) {

                lifehold[tx] = chardata[k];
                lifemask[tx++] = charmask[k];
            }

            // Stepping back one column makes the second copy start on column 8, the last column of
            // the first, so columns 1..15 are used after the blank column 0.
            tx--;
        }

        blockedBeep = new Sound(1000, 150);
        wreckBeep = new Sound(500, 250);
        killBeep = new Sound(400, 250);
        crashBeep = new Sound(220, 700);
        shotBeep = new Sound(750, 100);

        runner = new Thread(this);
        runner.start();
    }

    // resource layout: two-byte big-endian length followed by the raw bytes
    byte[] getBitmap(String resourceName) {

        byte[] bm = null;

        try {

            InputStream is = getClass().getResourceAsStream(resourceName);
            // The two length bytes are read big-endian, so 0x01 then 0x20 give 1*256 + 32 = 288
            // bytes.
            int len = is.read() * 256 + is.read();
            bm = new byte[len];

            for (int k = 0; k < len; k++) {

                bm[k] = (byte) is.read();
            }

            is.close();
        } catch (Exception e) {
        }

        // A missing or unreadable resource makes the caught exception end the read, so the result
        // is null or only partly filled.
        return bm;
    }

    /**
     * Copies each glyph's columns from chardata and charmask into textbuf and maskbuf, then blits
     * them 8 pixels high at (x, y). Characters must lie between space and 'Z' and the total width
     * must fit the 196-column buffers; e.g. "A." takes 6 + 4 = 10 columns. The rendered columns
     * stay in textbuf afterwards.
     */
    void drawString(String s, int x, int y, DirectGraphics g) {

        int len, k, j, off;

        len = s.length();
        off = 0;

        for (k = 0; k < len; k++) {

            j = s.charAt(k) - 32;
            int base = charbase[j];

            for (int i = 0; i < charwidth[j]; i++) {

                textbuf[off] = chardata[base];
                maskbuf[off++] = charmask[base++];
            }
        }

        // Format -1 is the vertical 1-bit type, one byte per 8-pixel column, which is why the
        // height is 8 and the width equals the column count.
        g.drawPixels(textbuf, maskbuf, 0, off, x, y, off, 8, 0, -1);
    }

    /**
     * Fills the lowest-indexed slot whose type is 0. Precondition: at least one of the 12 slots is
     * free, as the scan has no upper bound.
     */
    void initiateObject(int x, int y, int pos, int dir, int type, int look, int var) {

        int k;

        for (k = 0; objs[k].type > 0; k++) {
        }

        objs[k].x = x;
        objs[k].y = y;
        objs[k].pos = pos;
        objs[k].dir = dir;
        objs[k].type = type;
        objs[k].look = look;
        objs[k].var = var;
    }

    void prepareIntro() {

        int k, j;

        // Picks one of four 12×12 tiles, each 144 pixels apart in statics.
        introTile = 424 + (rnd.nextInt() & 3) * 144;

        for (k = 0; k < 6; k++) {

            for (j = 0; j < 8; j++) {

                mdg1.drawPixels(statics, null, introTile, 12, j * 12, k * 12, 12, 12, 0, 1);
            }
        }

        // Clearing lastKey keeps the -6 that ended name entry from starting a game at once.
        lastKey = 0;
        drawHighscores(mg2, mdg2);
        gameMode = 2;
    }

    /**
     * Resets level, lives and score, clears map1 to black and both cell maps, seeds the current
     * row with blank tiles and loads level 1. Slot 0 becomes type 3 so the intro ship glides to
     * its start column. map2 is left untouched, so the last title or highscore frame scrolls away
     * as play begins.
     */
    void prepareGame() {

        level = 0;
        lifeW = 16;
        clearScore();
        // map2 starts on screen and map1 sits directly above it, so rows drawn into map1 scroll in
        // from the top.
        mapY2 = 0;
        mapY1 = -72;
        objs[0].type = 3;
        mg1.setColor(0);
        mg1.fillRect(0, 0, 96, 72);

        for (int k = 0; k < 120; k++) {

            tileMap[k] = 0;
            funcMap[k] = 0;
        }

        // updatePos 40 is row 4, whose pixels start at 4*12 = 48 in the ring.
        updateY = 48;
        updatePos = 40;
        bullets = 0;
        levPos = 0;

        for (int k = 1; k < 9; k++) {

            funcMap[updatePos + k] = 0;
            // Every tile offset is 1000 + n*144; 1000 alone is tile 0, used for blank rows.
            tileMap[updatePos + k] = 1000;
        }

        prepareNewLevel();
        gameMode = 4;
    }

    /**
     * Reads the next level's record from levelData, fills looks, distr, qualities, wrecked and
     * shadows, renders the banner and resets the wave counters and flyCount. For the shown data:
     * kinds 1..4 get looks 1, 4, 7, 8 and weights 21, 6, 3, 2 (filling all 32 distr slots),
     * qualities 0, 0, 3, 1; kind 3 gets a wrecked tile and a shadows row, kind 4 only a shadows
     * row.
     */
    void prepareNewLevel() {

        int k, j, off;

        level++;
        off = 0;
        int cnt = levelData[levPos++];

        for (k = 0; k < cnt; k++) {

            looks[1 + k] = levelData[levPos++];
        }

        for (k = 0; k < cnt; k++) {

            for (j = 0; j < levelData[levPos]; j++) {

                distr[off++] = k + 1;
            }

            levPos++;
        }

        for (k = 0; k < cnt; k++) {

            qualities[1 + k] = levelData[levPos++];
        }

        for (k = 1; k <= cnt; k++) {

            if ((qualities[k] & 2) > 0) {

                // Wrecked look of a destructible kind, stored as a statics offset ready for
                // drawing.
                wrecked[k] = 1000 + levelData[levPos++] * 144;
            }

            if ((qualities[k] & 1) > 0) {

                for (j = 1; j <= cnt; j++) {

                    shadows[k][j] = levelData[levPos++];
                }

            } else {

                for (j = 1; j <= cnt; j++) {

                    shadows[k][j] = looks[j];
                }
            }
        }

        levelChars[15] = (char) ('0' + level);
        // Drawn at y 65, just below the 65-row background, so nothing visible changes; the
        // rendered columns stay in textbuf for the play loop to show at frames 21..44.
        drawString(new String(levelChars), 0, 65, bdg);
        wave = 0;
        killed = 0;
        created = 0;
        flyCount = 0;
    }

    /**
     * Fills all five score positions with the '0' glyph (font columns 0..7), right to left: each
     * pass writes 8 columns and then steps back 16, so off starts at 32, 24, 16, 8 and 0.
     */
    void clearScore() {

        score = 0;
        int off, j, k;
        off = 32;

        for (j = 0; j < 5; j++) {

            for (k = 0; k < 8; k++) {

                scoremask[off] = charmask[k];
                scorehold[off++] = chardata[k];
            }

            off -= 16;
        }
    }

    /**
     * Writes the digits of score from the right, using digit*8 as the font column since digit
     * glyphs are 8 columns each. Example: 125 puts 5 at columns 32..39, 2 at 24..31, 1 at 16..23.
     * Higher positions keep the zeros from clearScore, which holds as score only grows between
     * clears; score 0 changes nothing.
     */
    void buildScore() {

        int score2, off, base;

        score2 = score;
        off = 32;

        while (score2 > 0) {

            base = (score2 % 10) << 3;

            for (int k = 0; k < 8; k++) {

                scoremask[off] = charmask[base];
                scorehold[off++] = chardata[base++];
            }

            off -= 16;
            score2 /= 10;
        }
    }

    /**
     * Game loop: each pass runs the current gameMode branch, renders into background, forces the
     * repaint to finish, then sleeps out the rest of a 70 ms frame. It ends when keyPressed clears
     * active or the thread is interrupted.
     */
    public void run() {

        int k, j, frameTime, tx, ty;
        int x, y, pos, kind, rn;
        int shadow;
        int tr, d;

        long frameStart;

        try {

            while (active) {

                frameStart = System.currentTimeMillis();
                counter++;

                switch (gameMode) {

                    case 1:

                        for (k = 0; k < 12; k++) {

                            objs[k].type = 0;
                        }

                        // The intro ship's target x (var) equals its x, so it starts still.
                        initiateObject(48, 50, 0, 0, 1, 0, 48);
                        counter = 0;
                        prepareIntro();

                        break;


                    case 2:

                        // Drawing map1 lower by 0..22 in steps of 2 and jumping back every 12
                        // frames moves 24 pixels, two tile heights, so the repeated tile pattern
                        // scrolls seamlessly; the 45-row title image drawn next covers the
                        // uncovered top strip.
                        bg.drawImage(map1, 0, 2 * (counter % 12), Graphics.TOP | Graphics.LEFT);
                        bdg.drawPixels(mobiles, masks, 0, 96, 0, 0, 96, 45, 0, 1);
                        // Bottom strips: statics offsets 0 and 168 are consecutive 24×7 and 16×7
                        // images (24*7 = 168).
                        bdg.drawPixels(statics, null, 0, 24, 0, 58, 24, 7, 0, 1);
                        bdg.drawPixels(statics, null, 168, 16, 80, 58, 16, 7, 0, 1);

                        // Only slots 0..2 take part in the intro: the ship and at most two shots.
                        for (k = 0; k < 3; k++) {

                            processObject(objs[k]);
                            drawObject(objs[k]);
                        }

                        // In every 256 frames the title runs until frame 160 and the highscore
                        // page until 255; a new tile pattern is chosen for that page to paint.
                        if ((counter & 255) == 160) {

                            gameMode = 3;
                            introTile = 424 + (rnd.nextInt() & 3) * 144;
                        }

                        // -6 starts a game; map2 first gets a copy of the current title frame so
                        // play opens on it.
                        if (lastKey == -6) {

                            mg2.drawImage(map1, 0, 2 * (counter % 12), Graphics.TOP | Graphics.LEFT);
                            mdg2.drawPixels(mobiles, masks, 0, 96, 0, 0, 96, 45, 0, 1);
                            prepareGame();
                        }

                        break;


                    case 3:

                        bg.drawImage(map2, 0, 0, Graphics.TOP | Graphics.LEFT);
                        bdg.drawPixels(statics, null, 0, 24, 0, 58, 24, 7, 0, 1);
                        bdg.drawPixels(statics, null, 168, 16, 80, 58, 16, 7, 0, 1);

                        for (k = 0; k < 3; k++) {

                            processObject(objs[k]);
                            drawObject(objs[k]);
                        }

                        // One tile per frame is painted into the hidden map1 at cell (counter & 7,
                        // (counter >> 3) % 6), covering its 8×6 grid in 48 frames, well inside the
                        // 95 frames the page lasts.
                        mdg1.drawPixels(statics, null, introTile, 12, 12 * (counter & 7), 12 * ((counter >> 3) % 6), 12, 12, 0, 1);

                        if ((counter & 255) == 255) {

                            gameMode = 2;
                        }

                        if (lastKey == -6) {

                            prepareGame();
                        }

                        break;


                    case 4:

                        // Both images move 2 pixels per frame and jump up 144 after passing the
                        // bottom, so together they form one 144-row ring.
                        mapY1 += 2;
                        mapY2 += 2;

                        if (mapY1 > 65) {

                            mapY1 -= 144;
                        }

                        if (mapY2 > 65) {

                            mapY2 -= 144;
                        }

                        // mapY1 never drops below -78, so the sum stays positive; since it moves
                        // by 2 and wraps by 144 (a multiple of 12), step cycles 0, 2, 4, 6, 8, 10,
                        // one 12-pixel row every six frames.
                        step = (mapY1 + 120) % 12;
                        flyCount++;

                        // Step 0 moves to the next row up in the ring (10 cells and 12 pixels
                        // earlier, wrapping) and fills its cells; drawing follows on later steps.
                        if (step == 0) {

                            updateY -= 12;
                            updatePos -= 10;

                            if (updatePos < 0) {

                                updatePos += 120;
                                updateY += 144;
                            }

                            if (flyCount > 45 && flyCount < 380) {

                                shadow = 1;

                                for (k = 8; k > 0; k--) {

                                    // 32 - 1 is evaluated first, so the index is masked to 0..31.
                                    kind = distr[rnd.nextInt() & 32 - 1];
                                    funcMap[updatePos + k] = kind;
                                    tileMap[updatePos + k] = 1000 + looks[kind] * 144;
                                    // Writing cell k+1 re-picks the look of the right-hand cell
                                    // now that its left neighbour's kind is known; for k = 8 this
                                    // writes cell 9, which is never drawn.
                                    tileMap[updatePos + k + 1] = 1000 + shadows[kind][shadow] * 144;
                                    shadow = kind;
                                }

                            } else if (flyCount >= 25 && flyCount <= 400) {

                                for (k = 1; k < 9; k++) {

                                    funcMap[updatePos + k] = 0;
                                    tileMap[updatePos + k] = 1000 + looks[1] * 144;
                                }

                            } else {

                                for (k = 1; k < 9; k++) {

                                    funcMap[updatePos + k] = 0;
                                    tileMap[updatePos + k] = 1000;
                                }
                            }

                        } else if (step < 10) {

                            // Steps 2, 4, 6 and 8 each draw two of the row's eight tiles: step 2
                            // draws cells 1 and 2 at x 0 and 12, step 8 cells 7 and 8 at x 72 and
                            // 84, so the row is finished before the next one is created.
                            tx = updatePos + step - 1;
                            ty = 12 * (step - 2);

                            // Ring rows 0..71 live in map1 and 72..143 in map2.
                            if (updateY < 72) {

                                mdg1.drawPixels(statics, null, tileMap[tx], 12, ty, updateY, 12, 12, 0, 1);
                                mdg1.drawPixels(statics, null, tileMap[tx + 1], 12, ty + 12, updateY, 12, 12, 0, 1);

                            } else {

                                mdg2.drawPixels(statics, null, tileMap[tx], 12, ty, updateY - 72, 12, 12, 0, 1);
                                mdg2.drawPixels(statics, null, tileMap[tx + 1], 12, ty + 12, updateY - 72, 12, 12, 0, 1);
                            }

                        } else {

                            // Step 10 is the spawn slot; masking keeps rn non-negative.
                            rn = rnd.nextInt() & 16777215;

                            if (flyCount > 45 && flyCount < 380) {

                                if ((rn & 1) == 0) {

                                    // Bits 2..4 pick a column: e.g. rn & 28 = 12 gives x = 42 and
                                    // cell updatePos + 4. Bit 5 picks one of the level's first two
                                    // enemy types; for level 1 type 10 or 11.
                                    x = 3 * (rn & 28) + 6;
                                    pos = updatePos + ((rn & 28) >> 2) + 1;
                                    kind = (level - 1) * 4 + ((rn & 32) >> 5);

                                    // Enemies are only placed on passable cells of the new row.
                                    if (qualities[funcMap[pos]] == 0) {

                                        initiateObject(x, -10, pos, 0, 10 + kind, enemyLook[kind], 0);
                                    }
                                }

                            } else if (flyCount > 420 && wave < 2 && created < 5) {

                                // Waves start after frame 420: at most five enemies per wave,
                                // created only while the ship is alive, on step-10 frames when bit
                                // 2 of counter is clear.
                                if ((counter & 4) == 0) {

                                    if (objs[0].type > 0) {

                                        created++;
                                        // For level 1, wave 0 gives type 12 with look enemyLook[2]
                                        // = 19; x is a column centre from 6 to 90 taken from
                                        // counter bits 3..5.
                                        initiateObject(6 + 3 * ((counter & 56) >> 1), -10, 0, 0, level * 4 + wave + 8, enemyLook[level * 4 + wave - 2], 0);
                                    }
                                }
                            }
                        }

                        bg.drawImage(map1, 0, mapY1, Graphics.TOP | Graphics.LEFT);
                        bg.drawImage(map2, 0, mapY2, Graphics.TOP | Graphics.LEFT);

                        // textbuf still holds the level banner rendered by prepareNewLevel, since
                        // no other string is drawn during play before game over.
                        if (flyCount > 20 && flyCount < 45) {

                            bdg.drawPixels(textbuf, maskbuf, 0, 80, 8, 28, 80, 8, 0, -1);
                        }

                        // All objects move first, then ship collisions are tested, then everything
                        // is drawn, so sprites show their updated positions.
                        for (k = 0; k < 12; k++) {

                            processObject(objs[k]);
                        }

                        for (k = 1; k < 12; k++) {

                            if (objs[k].type > 8) {

                                // Collision box half-sizes come from both sprites, each shrunk by
                                // 3. Example: ship look 0 against look 15 gives x = 7 + 8 - 3 = 12
                                // and y = (15 + 15) / 2 - 3 = 12. Types above 8 include enemy
                                // shots.
                                x = mobAdjX[objs[0].look] + mobAdjX[objs[k].look] - 3;
                                y = (mobH[objs[0].look] + mobH[objs[k].look]) / 2 - 3;

                                if (objs[k].x < objs[0].x + x) {

                                    if (objs[k].x > objs[0].x - x) {

                                        if (objs[k].y < objs[0].y + y) {

                                            if (objs[k].y > objs[0].y - y) {

                                                crashShip();
                                                // Ends the scan, since crashShip has already cleared
                                                // and refilled the other slots.
                                                k = 12;
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        for (k = 0; k < 12; k++) {

                            drawObject(objs[k]);
                        }

                        bdg.drawPixels(scorehold, scoremask, 0, 40, 0, 0, 40, 8, 0, -1);
                        bdg.drawPixels(lifehold, lifemask, 0, lifeW, 80, 0, lifeW, 8, 0, -1);

                        break;


                    case 5:

                        // Waits 41 frames after GAME OVER before ranking the score.
                        if (counter > 40) {

                            if (score > highscores[5]) {

                                highscores[6] = score;
                                k = 6;

                                // Insertion from the spare slot upward. Example: scores 500, 400,
                                // 300, 200, 100, 50 and new score 250 shift rows 5, 4 and 3 down
                                // one and stop at k = 3, below 300.
                                while (k > 0 && score > highscores[k - 1]) {

                                    highscores[k] = highscores[k - 1];
                                    j = 0;

                                    while (j < 11) {

                                        highchars[k * 11 + j] = highchars[k * 11 + j - 11];
                                        j++;
                                    }

                                    k--;
                                    highscores[k] = score;
                                }

                                // The new row gets a blank name of three dots and its score as
                                // five digits, written right to left.
                                highchars[k * 11 + 8] = '.';
                                highchars[k * 11 + 9] = '.';
                                highchars[k * 11 + 10] = '.';
                                tr = score;

                                for (d = 4; d >= 0; d--) {

                                    highchars[k * 11 + d] = (char) ('0' + (tr % 10));
                                    tr /= 10;
                                }

                                drawHighscores(bg, bdg);
                                // Swaps in a 20×7 bottom strip that follows the other two in
                                // statics (168 + 16*7 = 280) and marks the new row with the ship
                                // sprite.
                                bdg.drawPixels(statics, null, 280, 20, 0, 58, 20, 7, 0, 1);
                                bdg.drawPixels(mobiles, null, mobPix[0], 16, 0, 6 + 8 * k, 16, 15, 0, 1);
                                highpos = k;
                                highx = 8;
                                gameMode = 6;

                            } else {

                                gameMode = 1;
                            }
                        }

                        break;


                    case 6:

                        // Left and right need lastKey to return to 0 before they act again; up and
                        // down ignore acceptKey and repeat every frame while held.
                        if (lastKey == 0) {

                            acceptKey = true;

                        } else {

                            switch (lastKey) {

                                case KEY_NUM2:

                                    // Up cycles '.', 'A'..'Z', '.': '.' + 1 is '/', below 'A', so
                                    // it jumps to 'A'; past 'Z' it wraps to '.'.
                                    highchars[highpos * 11 + highx]++;

                                    if (highchars[highpos * 11 + highx] > 'Z') {

                                        highchars[highpos * 11 + highx] = '.';

                                    } else if (highchars[highpos * 11 + highx] < 'A') {

                                        highchars[highpos * 11 + highx] = 'A';
                                    }

                                    break;

                                case KEY_NUM4:

                                    if (highx > 8 && acceptKey) {

                                        highx--;
                                        acceptKey = false;
                                    }

                                    break;

                                case KEY_NUM6:

                                    if (highx < 10 && acceptKey) {

                                        highx++;
                                        acceptKey = false;
                                    }

                                    break;

                                case KEY_NUM8:

                                    // Down runs the same cycle backwards: 'A' - 1 is '@', which
                                    // becomes '.', and '.' - 1 is '-', which becomes 'Z'.
                                    highchars[highpos * 11 + highx]--;

                                    if (highchars[highpos * 11 + highx] < '.') {

                                        highchars[highpos * 11 + highx] = 'Z';

                                    } else if (highchars[highpos * 11 + highx] < 'A') {

                                        highchars[highpos * 11 + highx] = '.';
                                    }

                                    break;
                            }

                            if (lastKey == -6) {

                                storeHighscores();
                                gameMode = 1;
                                break;
                            }

                            // drawString draws through its mask, so the name area is blanked white
                            // before the row is redrawn.
                            bg.setColor(0xffffff);
                            bg.fillRect(52, 10 + 8 * highpos, 35, 7);
                            drawString(new String(highchars, highpos * 11, 11), 16, 10 + 8 * highpos, bdg);
                        }

                        break;

                }

                // serviceRepaints returns only after paint has run, so the next frame is not drawn
                // into background while it is being shown.
                repaint(0, 0, 96, 65);
                serviceRepaints();
                frameTime = (int) (System.currentTimeMillis() - frameStart);

                // keep a frame time of about 70 ms
                if (frameTime < 70) {

                    Thread.sleep(70 - frameTime);
                }
            }

        } catch (InterruptedException e) {
        }
    }

    /**
     * Blits the sprite for obj.look centred on (x, y) using its half-width and half-height; free
     * slots are skipped.
     */
    void drawObject(warpObject obj) {

        if (obj.type > 0) {

            bdg.drawPixels(mobiles, masks, mobPix[obj.look], 16,
                    obj.x - mobAdjX[obj.look], obj.y - mobAdjY[obj.look], 16, mobH[obj.look], 0, 1);
        }
    }

    /**
     * Ends the ship's life: shots and enemies are removed, five debris pieces take over and the
     * level timeline moves on while they play out.
     */
    void crashShip() {

        int k;

        bullets = 0;

        for (k = 1; k < 12; k++) {

            objs[k].type = 0;
        }

        for (k = 1; k < 6; k++) {

            // Debris gets upward speed pos 1..4 and sideways speed dir -3..4 and animates from
            // look 4. Slot 0 is still occupied and 1..11 are free, so the pieces land in slots
            // 1..5, which the debris logic relies on.
            initiateObject(objs[0].x, objs[0].y, 1 + (rnd.nextInt() & 3),
                    (rnd.nextInt() & 7) - 3, 8, 4, 0);
        }

        objs[0].type = 0;

        // A crash during the wave phase resumes there; earlier crashes restart the level timeline
        // from 0.
        if (flyCount > 400) {

            startOver = flyCount;

        } else {

            startOver = 0;
        }

        // Raising flyCount to 380 stops random terrain and scattered enemies while the debris
        // plays out.
        if (flyCount < 380) {

            flyCount = 380;
        }

        crashBeep.play(1);
    }

    /**
     * Advances one object by its type: 1 and 2 are the intro ship and its shots, 3 and 4 the
     * entering and player-controlled ship, 5 a player shot, 6 and 7 hit animations, 8 crash
     * debris, 9 an enemy shot, 10 and above enemies; type 0 does nothing. Tile tests convert
     * screen positions to cells of the row ring.
     */
    void processObject(warpObject obj) {

        int k, r, x, pos, tx, ty;


        switch (obj.type) {

            case 1:

                r = rnd.nextInt();

                if ((r & 15) == 0) {

                    // About one frame in 16 picks a new target x from 16 to 76 in steps of 4;
                    // since x starts at 48 and moves by 4, it lands exactly on the target.
                    obj.var = 16 + 4 * ((r >> 4) & 15);
                }

                if (obj.x < obj.var) {

                    obj.x += 4;
                    obj.look = 2;

                } else if (obj.x > obj.var) {

                    obj.x -= 4;
                    obj.look = 1;

                } else {

                    obj.look = 0;
                }

                // 3584 masks three bits, so about one frame in eight tries to fire, and only while
                // slot 1 or 2 is free, so the shot lands in a slot the intro processes.
                if ((r & 3584) == 0) {

                    if (objs[1].type == 0 || objs[2].type == 0) {

                        initiateObject(obj.x, obj.y - 5, 0, 0, 2, 0, 0);
                    }
                }

                break;

            case 2:

                if (obj.y > -10) {

                    obj.y -= 6;

                } else {

                    obj.type = 0;
                }

                obj.look = 3 + (counter & 1);

                break;

            // Entry: x moves 2 per frame toward 42 until it sits on a column centre (x % 12 == 6)
            // while y drops to 57, then control passes to type 4 with var as the target x.
            // Example: x 16 stops at 18; x 76 steps down to 66.
            case 3:

                if ((obj.x % 12) != 6) {

                    if (obj.x < 42) {

                        obj.x += 2;

                    } else if (obj.x > 42) {

                        obj.x -= 2;
                    }
                }

                if (obj.y < 57) {

                    obj.y++;

                } else {

                    obj.type = 4;
                    obj.var = obj.x;
                }

                break;

            case 4:

                // A left or right press counts only once the ship has reached its target, moving
                // one 12-pixel column in three 4-pixel frames, limited to columns 6..90; a held
                // key keeps stepping.
                if (obj.var == obj.x && lastKey == KEY_NUM4 && obj.x > 6) {

                    obj.var -= 12;

                } else if (obj.var == obj.x && lastKey == KEY_NUM6 && obj.x < 90) {

                    obj.var += 12;
                }

                if (obj.x < obj.var) {

                    obj.x += 4;
                    obj.look = 2;

                } else if (obj.x > obj.var) {

                    obj.x -= 4;
                    obj.look = 1;

                } else {

                    obj.look = 0;
                }

                ty = obj.y + 24 - step;
                // Converts the ship's position to its cell. Example: y 57, step 0, x 42, updatePos
                // 40: ty = 81, row 6, column 3, so pos = (3 + 60 + 1 + 40) % 120 = 104.
                obj.pos = (obj.x / 12 + 10 * (ty / 12) + 1 + updatePos) % 120;

                if (lastKey == KEY_NUM2) {

                    if (bullets < 2 && acceptKey) {

                        initiateObject(obj.x, obj.y - 5, 0, 0, 5, 0, 0);
                        bullets++;
                        acceptKey = false;
                        shotBeep.play(1);
                    }

                } else {

                    acceptKey = true;
                }

                // Moving onto any blocking cell crashes the ship.
                if (qualities[funcMap[obj.pos]] > 0) {

                    crashShip();
                }

                break;

            case 5:

                // Shots leave the top at y 0 and free their count; on the way they test the cell
                // under them and then the enemies.
                if (obj.y > 0) {

                    obj.y -= 6;
                    obj.look = 3 + (counter & 1);
                    ty = (obj.y + 24 - step) / 12;
                    tx = (obj.x / 12 + 10 * ty + 1 + updatePos) % 120;

                    if (qualities[funcMap[tx]] > 0) {

                        // Any blocking cell stops the shot and starts its hit animation.
                        obj.type = 6;

                        if (qualities[funcMap[tx]] > 1) {

                            obj.look = 5;
                            // Turns the cell's row into a ring pixel row, wrapping at 144, to find
                            // which map image holds it. Example: row 3 with updateY 120 gives 156
                            // - 144 = 12, row 12 of map1.
                            ty = ty * 12 + updateY;

                            if (ty > 143) {

                                ty -= 144;
                            }

                            if (ty < 72) {

                                mdg1.drawPixels(statics, null, wrecked[funcMap[tx]], 12,
                                        12 * (obj.x / 12), ty, 12, 12, 0, 1);

                            } else {

                                mdg2.drawPixels(statics, null, wrecked[funcMap[tx]], 12,
                                        12 * (obj.x / 12), ty - 72, 12, 12, 0, 1);
                            }

                            // Clearing funcMap makes the cell passable for later shots, the ship
                            // and enemies.
                            tileMap[tx] = wrecked[funcMap[tx]];
                            funcMap[tx] = 0;
                            score += 5;
                            buildScore();
                            wreckBeep.play(1);

                        } else {

                            obj.look = 9;
                            blockedBeep.play(1);
                        }

                    } else {

                        // Only enemies (types 10 and up) can be hit, not enemy shots; the box is
                        // ±11 by ±9 around the shot.
                        for (k = 1; k < 12; k++) {

                            if (objs[k].type > 9) {

                                if (objs[k].x < obj.x + 11) {

                                    if (objs[k].x > obj.x - 11) {

                                        if (objs[k].y < obj.y + 9) {

                                            if (objs[k].y > obj.y - 9) {

                                                obj.type = 6;
                                                obj.look = 5;
                                                // The hit animation plays where the enemy was.
                                                obj.x = objs[k].x;
                                                obj.y = objs[k].y;
                                                score += enemyScore[objs[k].type - 10];
                                                buildScore();
                                                killBeep.play(1);
                                                objs[k].type = 0;
                                                k = 12;

                                                // Kills count toward waves only in the wave phase;
                                                // five kills end a wave and two waves end the level.
                                                if (flyCount > 420) {

                                                    killed++;

                                                    if (killed == 5) {

                                                        wave++;
                                                        killed = 0;
                                                        created = 0;

                                                        if (wave == 2) {

                                                            // Level 1 is reset so prepareNewLevel reads the same
                                                            // data from the start again.
                                                            if (level == 1) {

                                                                level = 0;
                                                                levPos = 0;
                                                            }

                                                            prepareNewLevel();
                                                        }

                                                    }

                                                }

                                            }

                                        }

                                    }

                                }

                            }

                        }

                    }

                } else {

                    obj.type = 0;
                    bullets--;
                }

                break;


            case 6:

            // Hit animations fall with the map: a wreck or kill starts at look 5 and ends after
            // look 9, a blocked hit starts at 9 and ends after 11. Only type 6 belongs to a player
            // shot, so only it frees a bullet count.
            case 7:

                obj.y += 2;
                obj.look++;

                if (obj.look == 11 || obj.look == 9) {

                    if (obj.type == 6) {

                        bullets--;
                    }

                    obj.type = 0;
                }

                break;

            case 8:

                obj.x += obj.dir;
                obj.y -= obj.pos;

                // Debris animates to look 8, then counts frames in var.
                if (obj.look < 8) {

                    obj.look++;

                } else {

                    obj.var++;

                    // The first piece reaching 6 sets every piece's var to 8, so this runs once;
                    // the pieces move off-screen, created 10 blocks wave spawns and flyCount 500
                    // keeps rows blank.
                    if (obj.var == 6) {

                        for (k = 1; k < 6; k++) {

                            objs[k].var = 8;
                            objs[k].x = -20;
                            objs[k].dir = 0;
                        }

                        created = 10;
                        flyCount = 500;

                    } else if (obj.var == 50) {

                        for (k = 1; k < 6; k++) {

                            objs[k].type = 0;
                        }

                        if (lifeW > 1) {

                            if (lifeW == 16) {

                                lifeW = 9;

                            } else {

                                lifeW = 1;
                            }

                            created = 0;
                            wave = 0;
                            killed = 0;
                            // The ship returns under player control at its last position, and the
                            // level timeline resumes from startOver.
                            flyCount = startOver;
                            objs[0].type = 4;

                        } else {

                            counter = 0;
                            drawString("GAME OVER", 23, 28, bdg);
                            gameMode = 5;
                        }
                    }
                }

                break;


            case 9:

                // Enemy shots fall 5 per frame and turn into a blocked hit on the first blocking
                // cell.
                obj.y += 5;

                if (obj.y > 75) {

                    obj.type = 0;

                } else {

                    obj.look = 17 + (counter & 1);
                    ty = (obj.y + 24 - step) / 12;
                    tx = (obj.x / 12 + 10 * ty + 1 + updatePos) % 120;

                    if (qualities[funcMap[tx]] > 0) {

                        obj.type = 7;
                        obj.look = 9;
                        blockedBeep.play(1);
                    }
                }

                break;


            case 10:

                // The base 2 pixels per frame matches the scroll, so with dir 0 the enemy stays on
                // its cell and pos keeps naming it; down adds 2 more, covering one 12-pixel cell
                // in six frames, as a sideways move does.
                obj.y += 2;
                obj.x += dX[obj.dir];
                obj.y += dY[obj.dir];

                if (obj.dir > 0) {

                    obj.var--;

                    // At the end of a move a sideways walk continues while the next cell is free
                    // and in range; otherwise the enemy stops and chooses again below.
                    if (obj.var <= 0) {

                        // The x limits keep pos within columns 1..8 of its row, so pos - 1 and pos
                        // + 1 stay inside the same row.
                        if (obj.dir == 3 && obj.x > 6 &&
                                qualities[funcMap[obj.pos - 1]] == 0) {

                            obj.var = 6;
                            obj.pos--;

                        } else if (obj.dir == 4 && obj.x < 90 &&
                                qualities[funcMap[obj.pos + 1]] == 0) {

                            obj.var = 6;
                            obj.pos++;

                        } else {

                            obj.dir = 0;
                        }
                    }
                }

                obj.look++;

                if (obj.look > 16) {

                    obj.look = 14;
                }

                if (obj.y > 75) {

                    obj.type = 0;
                    break;
                }


                if (obj.dir == 0) {

                    // Higher indexes are older rows lower on screen, so pos + 10 (wrapped at 120)
                    // is the cell below; falling is preferred, then right, then left.
                    if (qualities[funcMap[(obj.pos + 10) % 120]] == 0) {

                        obj.dir = 2;
                        obj.var = 6;
                        obj.pos = (obj.pos + 10) % 120;

                    } else if (obj.x < 90 && qualities[funcMap[obj.pos + 1]] == 0) {

                        obj.dir = 4;
                        obj.var = 6;
                        obj.pos++;

                    } else if (obj.x > 6 && qualities[funcMap[obj.pos - 1]] == 0) {

                        obj.dir = 3;
                        obj.var = 6;
                        obj.pos--;
                    }
                }

                break;

            // Like type 10 but never moves down, and it fires at the ship.
            case 11:

                obj.y += 2;
                obj.x += dX[obj.dir];

                if (obj.dir > 0) {

                    obj.var--;

                    if (obj.var <= 0) {

                        if (obj.dir == 3 && obj.x > 6 &&
                                qualities[funcMap[obj.pos - 1]] == 0) {

                            obj.var = 6;
                            obj.pos--;

                        } else if (obj.dir == 4 && obj.x < 90 &&
                                qualities[funcMap[obj.pos + 1]] == 0) {

                            obj.var = 6;
                            obj.pos++;

                        } else {

                            obj.dir = 0;
                        }
                    }
                }

                obj.look++;

                if (obj.look > 13) {

                    obj.look = 11;
                }

                if (obj.y > 75) {

                    obj.type = 0;
                    break;
                }

                if (obj.dir == 0) {

                    if (obj.x < 90 && qualities[funcMap[obj.pos + 1]] == 0) {

                        obj.dir = 4;
                        obj.var = 6;
                        obj.pos++;

                    } else if (obj.x > 6 && qualities[funcMap[obj.pos - 1]] == 0) {

                        obj.dir = 3;
                        obj.var = 6;
                        obj.pos--;
                    }
                }

                // Fires when within 20 pixels of the ship horizontally; y rises by 2 and counter
                // by 1 each frame, so the low bits match once every 16 frames.
                if (obj.x < objs[0].x + 20 && obj.x > objs[0].x - 20) {

                    if ((counter & 15) == (obj.y & 15)) {

                        initiateObject(obj.x, obj.y + 7, 0, 0, 9, 17, 0);
                        shotBeep.play(1);
                    }
                }

                break;

            case 12:

            case 13:

            case 16:

            case 17:

            case 20:

            case 21:

                // Drifting enemies fall 3 per frame (16 and 17 fall 4); 13, 17 and 21 also sweep
                // sideways between 6 and 90, and 20 and 21 fire at the ship.
                obj.y += 3;

                if (obj.type == 16 || obj.type == 17) {

                    obj.y++;
                }

                if (obj.type == 13 || obj.type == 17 || obj.type == 21) {

                    if (obj.dir == 0) {

                        if (obj.x < 90) {

                            obj.x += 3;

                        } else {

                            obj.dir = 1;
                        }

                    } else {

                        if (obj.x > 6) {

                            obj.x -= 3;

                        } else {

                            obj.dir = 0;
                        }
                    }
                }

                if (obj.type > 19) {

                    if (obj.x < objs[0].x + 20 && obj.x > objs[0].x - 20) {

                        if ((counter & 15) == (obj.y & 15)) {

                            initiateObject(obj.x, obj.y + 8, 0, 0, 9, 17, 0);
                            shotBeep.play(1);
                        }
                    }
                }

                if (obj.y > 75) {

                    // Falling off the bottom brings them back at the top, so they circle until
                    // shot.
                    obj.y = -15;
                }

                break;

            case 14:

                obj.y += 4;
                obj.look = 21 + (counter & 1);

                if (obj.y > 75) {

                    obj.type = 0;
                }

                break;

            case 15:

                // Opens to look 29, closes back to 23 and hides at x -20, then tries one random
                // column per frame in its row until it finds a kind-1 cell to reappear on.
                obj.y += 2;

                if (obj.var == 0) {

                    obj.look++;

                    if (obj.look == 30) {

                        obj.look = 29;
                        obj.var = 1;
                    }

                } else if (obj.var == 1) {

                    obj.look--;

                    if (obj.look == 22) {

                        obj.look = 23;
                        obj.var = 2;
                        obj.x = -20;
                    }

                } else {

                    x = rnd.nextInt() & 7;
                    // Rows start at multiples of 10, so this is the same row's cell for column x +
                    // 1.
                    pos = 10 * (obj.pos / 10) + 1 + x;

                    if (funcMap[pos] == 1) {

                        obj.pos = pos;
                        obj.x = 6 + 12 * x;
                        obj.var = 0;
                    }

                }

                if (obj.y > 75) {

                    obj.type = 0;
                }

                break;


            case 18:

                // Sweeps 5 pixels per frame from side to side, turning just beyond the screen
                // edges.
                obj.y += 2;

                if (obj.var == 0) {

                    obj.x += 5;
                    obj.look = 32;

                    if (obj.x > 103) {

                        obj.var = 1;
                    }

                } else {

                    obj.x -= 5;
                    obj.look = 33;

                    if (obj.x < -7) {

                        obj.var = 0;
                    }

                }

                if (obj.y > 75) {

                    obj.type = 0;
                }

                break;

            case 19:

                obj.y += 4;

                if (obj.y > 75) {

                    obj.type = 0;

                } else {

                    if (obj.var == 0) {

                        obj.look = 34 + cyclic[counter & 3];
                        // Looking 32 instead of 24 tests the cell 8 pixels further down, so it
                        // reacts before reaching a blocking cell.
                        ty = (obj.y + 32 - step) / 12;
                        tx = (obj.x / 12 + 10 * ty + 1 + updatePos) % 120;

                        if (qualities[funcMap[tx]] > 0) {

                            obj.var = 1;
                            obj.look = 37;
                        }

                    } else if (obj.var == 1) {

                        // Plays looks 37..39 and back to 36, falling one extra pixel per frame,
                        // then resumes its walk.
                        obj.look++;
                        obj.y++;

                        if (obj.look == 40) {

                            obj.look = 39;
                            obj.var = 2;
                        }

                    } else {

                        obj.look--;
                        obj.y++;

                        if (obj.look == 36) {

                            obj.var = 0;
                        }

                    }

                }

                break;
        }
    }

    /**
     * Clears the target to white and writes the title and the six stored rows, 8 pixels apart from
     * y 10.
     */
    void drawHighscores(Graphics g2, DirectGraphics g) {

        g2.setColor(0xffffff);
        g2.fillRect(0, 0, 96, 65);
        drawString("HIGHSCORES", 20, 1, g);

        for (int k = 0; k < 6; k++) {

            drawString(new String(highchars, k * 11, 11), 16, 10 + 8 * k, g);
        }
    }

    /**
     * Reads the first record of the store into rows 0..5 of highchars and parses each row's five
     * digits into highscores. If nothing was read, highchars[0] is still 0 and every row becomes
     * "00000   ...", leaving the scores at 0; errors are caught and end up the same way.
     */
    void loadHighscores() {

        int k, j;

        try {

            rs = RecordStore.openRecordStore("warpHigh", true);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);

            if (re.hasNextElement()) {

                byte[] b = re.nextRecord();

                for (k = 0; k < 66; k++) {

                    highchars[k] = (char) b[k];
                }

                for (k = 0; k < 6; k++) {

                    highscores[k] = 0;

                    for (j = 0; j < 5; j++) {

                        highscores[k] = highscores[k] * 10 + (highchars[k * 11 + j] - '0');
                    }

                }
            }

            rs.closeRecordStore();

        } catch (Exception e) {
        }

        if (highchars[0] == 0) {

            for (k = 0; k < 6; k++) {

                for (j = 0; j < 5; j++) {

                    highchars[k * 11 + j] = '0';
                }

                for (j = 5; j < 8; j++) {

                    highchars[k * 11 + j] = ' ';
                }

                for (j = 8; j < 11; j++) {

                    highchars[k * 11 + j] = '.';
                }
            }
        }
    }

    /**
     * Saves rows 0..5 as 66 bytes, replacing the record with the highest ID if the store has any.
     */
    void storeHighscores() {

        int k;

        try {

            byte b[] = new byte[88];

            for (k = 0; k < 66; k++) {

                b[k] = (byte) highchars[k];
            }

            rs = RecordStore.openRecordStore("warpHigh", true);

            if (rs.getNumRecords() > 0) {

                // getNextRecordID is the ID the next add will receive, so one less is the most
                // recently added record.
                rs.deleteRecord(rs.getNextRecordID() - 1);
            }

            rs.addRecord(b, 0, 66);
            rs.closeRecordStore();

        } catch (Exception e) {
        }
    }

    /**
     * Copies the frame that run has rendered into background.
     */
    public void paint(Graphics g) {

        g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * -7 stops the loop and asks the owner to exit; -1 and -2 become KEY_NUM2 and KEY_NUM8 so the
     * rest of the code only tests those, and any other key is stored as it is.
     */
    public void keyPressed(int key) {

        if (key == -7) {

            active = false;
            owner.exitRequested();

        } else {

            if (key == -1) {

                lastKey = KEY_NUM2;

            } else if (key == -2) {

                lastKey = KEY_NUM8;

            } else {

                lastKey = key;
            }
        }
    }

    /**
     * Any release clears lastKey, so only one held key is tracked at a time.
     */
    public void keyReleased(int key) {

        lastKey = 0;
    }
}
