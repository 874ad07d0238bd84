/*
 * Loads a packed resource archive into lookup tables, keeps a reference-counted pool of images
 * that are decoded on demand, and draws every screen of the game from shared fields. One worker
 * thread does all the work: it plays the splash, builds the GameBoard, then loops at about 50 ms
 * per frame. Blocking helpers (runMenu, both runChoice methods, layoutPopup, runScrolling) run
 * their own loops on that same thread and set the fields that paint() reads. Key events only
 * record a key, and pollKey hands it to whichever loop is running, adding an auto-repeat delay.
 * The constructor must finish parsing before the thread starts, and the uiSprites arrangement must
 * be loaded before any frame, arrow or soft key is drawn.
 */
package elsaVia;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main canvas that drives the application.
 *
 * Responsibilities:
 *  - Loads the resource tables from mj.png in the constructor.
 *  - Runs a single worker Thread that:
 *      1. Drives the splash-animation loop (until frameTick runs out).
 *      2. Creates the GameBoard model.
 *      3. Switches to state 100 and runs the title menu / game input loop.
 *  - paint() dispatches rendering to the appropriate draw* methods.
 *  - keyPressed() remaps raw key codes via keyMap and records the key for
 *    pollKey(); it never runs game logic directly.
 *
 * State codes:
 *   0   = splash animation
 *   1   = splash finished
 *   2   = help screen with illustration
 *   3   = scrolling text screen (creditLines)
 *   100 = title menu
 *   101 = game
 */
public final class MahjongCanvas extends FullCanvas implements Runnable {
    // -----------------------------------------------------------------------
    // Screen dimensions shared by all classes in the package.
    // Default 128x128; updated in the constructor via getWidth()/getHeight().
    // -----------------------------------------------------------------------
    static short screenHeight = 128;
    /**
     * Package-visible statics, readable by any class in elsaVia; every layout formula in this class
     * derives from them, so they must hold the real size before the first paint.
     */
    static short screenWidth = 128;

    /**
     * runMenu overwrites it with its showLeft argument; while false, keys -7 and -8 do not cancel
     * runMenu or runChoice, and drawSoftKeys leaves out the right-hand icon.
     */
    private boolean showRightKey;          // true when the right soft key (cancel) is active
    /**
     * Read by paint: in state 101 the soft keys are drawn only while this is true, and drawPanel
     * lifts the option panel by half a font height while it is false.
     */
    public boolean menuOpen;               // set after a game menu has been shown
    /**
     * Because drawBoard flips it on every call, the cursor frame is drawn on every second paint
     * only, which produces the blink.
     */
    public boolean blinkOn;                // toggled every board repaint for the cursor blink
    /**
     * Only paint() in help state 2 assigns it, and only to false, so once the help screen has been
     * shown the loading bar is no longer drawn.
     */
    private boolean showHint;              // true while the loading progress bar may be drawn
    /**
     * Chooses what paint draws in state 101: drawBoard for one player's tiles while true,
     * board.paint otherwise; the arrow keys in run() are ignored while it is false.
     */
    public boolean handMode;               // true while the player is in hand-control mode
    /**
     * While true, the main loop in run() only sleeps; the blocking dialog loops do not check it.
     */
    private boolean hidden;                // set true by the LCDUI hideNotify() callback
    /**
     * refresh() then repaints from y = 2 * fontHeight + 1 with height screenHeight - 4 *
     * fontHeight - 2; with a 12-pixel font on a 128-pixel screen that is rows 25 to 102, leaving
     * two font heights untouched at top and bottom.
     */
    public boolean fastRepaint;            // repaint only the middle band of the screen
    private boolean quit;                  // set true when the quit option is chosen
    /**
     * While false, pollKey returns 0 before touching any counter, so a recorded key stays pending
     * until input is enabled again.
     */
    public boolean inputEnabled;           // pollKey() returns 0 while false
    /**
     * Set to fontHeight + 4 by runChoice and reset to 0 when it returns.
     */
    public byte lineHeight;                // pixel height of each option-panel row
    /**
     * Each entry is the widest measured string of its column plus fontHeight of padding; drawPanel
     * positions labels and details from these two values alone.
     */
    public byte[] colWidths;               // pixel widths of the two panel columns
    /**
     * Set and cleared by the two runChoice methods around their loops; paint draws the matching
     * panel on top of the board only in state 101.
     */
    public boolean[] flags;                // [0] option panel shown, [1] info panel shown
    /**
     * Indexed by bits 24-31 of a cell's first cellTable word; a null slot makes drawSprite skip
     * that cell, so a sprite whose image is not loaded is simply not drawn.
     */
    protected Image[] images;              // lazily loaded image pool
    /**
     * Exclusive end of the visible window [firstVisible, visibleEnd) that runChoice slides as the
     * selection moves.
     */
    public int visibleEnd;                 // last visible row of the option panel
    protected Font font;
    /**
     * Fixed at construction; the panel layouts use it both as a row height and as a rough width
     * per character.
     */
    public final int fontHeight;

    /* Game-board model; created by the worker thread after the splash animation */
    private GameBoard board;
    /**
     * Frame list of the popup icon: drawList draws it with drawSpriteSet at the popup's top-left
     * corner, and layoutPopup narrows the text by its width.
     */
    private int[] popupIcon;                  // sprite indices of the icon shown in the popup

    /**
     * Scanned in pairs by keyPressed; the first pair whose even entry equals the raw code supplies
     * the replacement. Stored as bytes, so only codes from -128 to 127 can appear in it.
     */
    private byte[] keyMap;                 // pairs of (raw key code, replacement key code)
    public String[] leftItems;             // left-column strings of the option panel
    public String[] rightItems;            // right-column strings of the option panel
    public String title;                   // title line of the option panel
    /**
     * Defaults to 22 in the constructor; drawBoard uses half of it as the vertical step between
     * tile rows and a quarter of it as the lift of the cursor tile.
     */
    public byte rowHeight;                 // height of one tile row
    /**
     * The up and down keys in run() cycle it, skipping any group whose first entry holds no valid
     * tile.
     */
    public int tileGroup;                  // tile group under the cursor: 0, 1 or 2 (hand)
    /**
     * Defaults to 17 in the constructor; drawBoard also uses it as the width of the cursor frame.
     */
    public byte cellSize;                  // width of one tile-slot column
    /**
     * The entry for cell n starts at index 2n; drawSprite documents the bit layout of both words,
     * and computeCellBounds reads only the size word.
     */
    private int[] cellTable;               // two words per sprite cell (image, offsets, mode, size)
    /**
     * animateIn picks it with randomUpTo(4); 0 and 2 draw vertical strips starting from the left
     * or right edge, 1 and 3 horizontal bands from the top or bottom.
     */
    private byte wipeDir;                  // active screen-wipe direction; -1 = no wipe in progress
    /**
     * Selected by a sprite word whose top bit is set, with the remaining 31 bits as the index.
     * Each element is again a sprite word: cell index in bits 20-30, x offset in bits 10-19 and y
     * offset in bits 0-9, both offsets stored with a bias of 512.
     */
    protected int[][] spriteGroups;        // multi-cell sprite arrangements
    protected int[] resourceInts;          // integer table read from the archive header
    /**
     * Every count starts at 1 in the constructor, so a purge drops an image only after it has been
     * released more often than it was claimed.
     */
    private byte[] imageRefs;              // per-image reference count for the lazy image pool
    /**
     * Clamped by layoutPopup to at most screenHeight - 24; text beyond that becomes scroll steps
     * counted in itemCount.
     */
    private short popupHeight;             // total height of the current popup overlay in pixels
    private byte popupSel;                 // selected row in the popup item list
    /**
     * Set from layoutPopup's type argument. When none of the low three bits is set, any soft key
     * or select closes the popup with result 4, and paint draws a blinking arrow instead of
     * labels; drawTip passes 8, and confirmed passes 11, which enables the left and right buttons.
     */
    private byte popupButtons;                   // popup button bits (1 = left, 2 = right, 4 = any key)
    private short popupWidth;              // total width of the current popup overlay in pixels
    private short popupY;                  // screen Y coordinate of the current popup overlay
    /**
     * 0 means no key; a different key overwrites it at once, so only the latest press is kept.
     */
    private int pendingKey;                // last recorded key press
    protected byte lineSpacing;            // font height plus 2-pixel gap: spacing between text lines
    /**
     * Stays 0 until the first image load; refreshSprites sets 10, raises it towards 100 while
     * loading and sets -1 when done, and paint draws the bar only for values above 0.
     */
    private byte progress;                 // loading progress percent (-1 = not shown)
    /**
     * Number of positions the current scrolling view or popup can move through; drawList and the
     * help screen show the forward marker only while selected + 1 is below it.
     */
    private int itemCount;                 // number of scroll positions of the current screen
    /**
     * Passed to drawMenu as its row count, so the title menu, which passes 1, shows one entry at a
     * time and cycles through the rest.
     */
    private byte menuRows;               // number of menu rows shown; 0 = all
    private int menuX, menuY;              // menu position; negative = centred
    protected int[][][] spriteSets;        // sprite frame sets
    protected int[] spriteSetIds;          // identifier of each sprite frame set
    /**
     * One cursor shared by all the blocking loops and by paint, which reads it as a menu
     * highlight, a list scroll offset or a help scroll position depending on the state; only one
     * such loop may run at a time.
     */
    private int selected;                  // cursor position inside the active item list; -1 = none
    /**
     * Reset to 0 whenever tileGroup changes; while hints are offered in the hand it indexes
     * board.hints instead of a tile.
     */
    public byte cursor;                    // currently highlighted cell in the current tile group
    /**
     * Width in pixels of each wipe band; animateIn changes it between refreshes.
     */
    private byte wipeStep;                 // current step of the wipe animation

    // Auto-repeat state.
    // repeatCount: auto-repeat counter; negative value triggers the repeat delay.
    // cooldown:  frames until the next repeated action is allowed.
    private byte repeatCount;
    /**
     * After delivering a fresh key, pollKey sets repeatCount to 4 and returns -1000 for the next
     * four polls, which no handler acts on, before it delivers the held key on every poll.
     * keyPressed sets -1 for a press that starts from idle with no cooldown, and 0 for a key that
     * replaces a pending one, which then repeats without the delay.
     */
    private byte cooldown;
    /**
     * Holds the whole archive header; the first four bytes stay zero because the header word was
     * already consumed from the file stream before the bulk read.
     */
    private byte[] resData;                // raw archive header data
    /**
     * Offset tables read from the header. Each loader opens the data archive afresh and skips the
     * stored offset, so entries are byte positions from the start of the file. Table 1 serves
     * loadFrames, table 3 the image archive, table 4 loadSprites and table 5 loadLevel.
     */
    private int[][] offsetTables;           // resource offset tables read from the archive
    /**
     * Written only by the worker thread, but also read by paint, keyPressed and refreshSprites.
     */
    private byte screenState;              // current screen state code (see class Javadoc)
    /**
     * keyReleased sets -1; the next pollKey still returns the key and then resets all input, so a
     * tap that starts from idle is delivered exactly once even if it is released before the frame
     * runs.
     */
    private int keyUp;                 // non-zero once the pending key is released
    /**
     * Counts down from 50 during the splash and up by one per frame afterwards; runMenu, runChoice
     * and runScrolling reset it to 0, so their animations start over each time they open.
     */
    private int frameTick;                 // frame counter incremented every main-loop iteration

    // Info panel
    public byte pageEnd;                   // exclusive end index of the visible info-panel page
    /**
     * descNames, descValues and descExtras are parallel and must have the same length;
     * The info panel's runChoice sets them and nulls them again on exit.
     */
    public String[] descNames, descValues;
    /**
     * Together with pageEnd this forms the visible range [pageStart, pageEnd), which keeps its
     * length while scrolling.
     */
    public byte pageStart;                 // index of the first item shown in the info panel
    public String descTitle;
    public String[] descExtras;
    /**
     * Estimated from character counts rather than measured, with 100 as the minimum; see
     * runChoice.
     */
    public byte descWidth;                 // panel width for the info panel in pixels
    /**
     * drawBoard lays out groups 0 and 1 in rows of this many columns and centres those rows with
     * it.
     */
    public byte cols;                      // number of tile columns in each hand row
    public int firstVisible;               // first visible row of the option panel

    // String labels for menus, dialogs, and game messages
    protected String[] strings;
    /**
     * Built once by run() from strings[3] wrapped to screenWidth - 16, after which strings[3] is
     * set to null.
     */
    private String[] creditLines;          // pre-wrapped text for screen state 3
    /**
     * The image archive stores length-prefixed encoded images starting at the offset in
     * offsetTables[3][0].
     */
    private String imagePath;              // filename of the image archive
    /**
     * Non-null exactly while layoutPopup runs; paint draws the popup whenever it is set and no
     * loading bar is showing.
     */
    private String[] wrapped;              // word-wrapped text of the current popup
    /**
     * Non-null only while runMenu runs; drawSoftKeys draws the menu from it.
     */
    private String[] menuItems;            // labels of the current modal menu
    /**
     * Options drawn below the popup text; layoutPopup returns the chosen index in bits 8 and up.
     */
    private String[] popupItems;           // selectable options below the popup text
    /**
     * Every loader reopens this resource and skips to a stored offset instead of keeping a stream
     * open.
     */
    private String dataPath = "/mj.png";   // filename of the data archive

    /**
     * Runs run(); the constructor starts it once.
     */
    private Thread worker;
    /**
     * Each arrangement Vector holds a short[] of image indices at element 0 and an int[] frame
     * list at element 1; drawVectorSprite and computeVectorBounds do nothing when fewer than two
     * elements exist.
     */
    protected Vector mainSprites,          // splash / title illustration
                     uiSprites,            // frame pieces, arrows and soft key icons
                     menuSprites;          // illustration of the help screen

    /**
     * Constructor — loads the archive header, parses resource arrays in the
     * stored binary order, then starts the worker Thread.
     * All resource parsing is inside a single try/catch so a missing resource
     * results in a silent canvas rather than a crash.
     */
    public MahjongCanvas() {
        // Defaults are assigned before the archive is read, so the fields hold usable values even
        // when parsing stops part way.
        imagePath = "/mjimg.png";
        showHint = true;
        keyMap = null;
        pendingKey = 0;
        repeatCount = 0;
        cooldown = 0;
        keyUp = 0;
        frameTick = 0;
        // Font.getFont(0, 0, 0) asks for the system face, plain style and medium size.
        font = Font.getFont(0, 0, 0);
        // Every list, menu and popup row advances by this amount.
        lineSpacing = (byte) (font.getHeight() + 2);
        uiSprites = new Vector();
        mainSprites = new Vector();
        menuSprites = new Vector();
        quit = false;
        hidden = false;
        showRightKey = true;
        menuItems = null;
        cellSize = 17;
        rowHeight = 22;
        fontHeight = font.getHeight();
        rightItems = null;
        leftItems = null;
        colWidths = new byte[]{0, 0};
        descNames = null;
        descValues = null;
        descExtras = null;
        flags = new boolean[2];
        this.inputEnabled = true;
        wrapped = null;
        popupItems = null;
        popupIcon = null;
        // -1 keeps paint from drawing a wipe until animateIn sets a direction.
        wipeDir = -1;
        // A failure anywhere below skips every remaining step, including worker.start(), so
        // neither the splash nor the game loop will run.
        try {
            InputStream is = this.getClass().getResourceAsStream(dataPath);
            DataInputStream dis = new DataInputStream(is);
            int ver;
            // The first word packs the layout: bits 24-31 give the number of offset tables, bit 23
            // marks the extended format, and bits 0-22 give the header length in bytes including
            // this word. For example, 0x06800400 means six tables, extended format and 1024 bytes.
            boolean newFormat = ((ver = dis.readInt()) >> 23 & 1) != 0;
            offsetTables = new int[ver >> 24][];
            int dataLen = ver & 0x7FFFFF;
            this.resData = new byte[dataLen];
            // Reading into resData from index 4 keeps buffer offsets equal to file offsets; the
            // parsing stream below skips the four unread bytes.
            dis.read(this.resData, 4, dataLen - 4);
            dis.close();
            ByteArrayInputStream bais = new ByteArrayInputStream(this.resData);
            dis = new DataInputStream(bais);
            dis.skip(4L);
            // Each table is read as a short count followed by that many ints.
            for (int i = 0; i < offsetTables.length; ++i) {
                offsetTables[i] = (int[])this.readArray(dis, 0, 1);
            }
            // The image slots and their reference counts are sized from table 3, which therefore
            // holds one offset per image.
            this.images = new Image[offsetTables[3].length];
            this.imageRefs = new byte[this.images.length];
            // An initial count of 1 keeps every image claimed until an arrangement releases it.
            for (int i = 0; i < this.imageRefs.length; ++i) {
                this.imageRefs[i] = 1;
            }
            // A UTF string comes before the string table and is read only to advance the stream.
            dis.readUTF();
            this.strings = (String[])this.readArray(dis, 0, 0);
            this.resourceInts = (int[])this.readArray(dis, 0, 1);
            // The stored count is in cells; shifting left by one gives the number of ints, two per
            // cell. Passing that explicit count makes readArray read the ints directly, with no
            // count prefix in the stream.
            this.cellTable = new int[dis.readShort() << 1];
            this.cellTable = (int[])this.readArray(dis, this.cellTable.length, 1);
            // Each sprite group is a counted int array of sprite words, stored in sequence.
            short numGroups = dis.readShort();
            this.spriteGroups = new int[numGroups][];
            for (int j = 0; j < numGroups; ++j) {
                this.spriteGroups[j] = (int[])this.readArray(dis, 0, 1);
            }
            // Sprite sets follow: a one-byte count, then per set an int id, a one-byte frame count
            // and one counted int array per frame.
            byte numSets = dis.readByte();
            this.spriteSetIds = new int[numSets];
            this.spriteSets = new int[numSets][][];
            for (int j = 0; j < numSets; ++j) {
                this.spriteSetIds[j] = dis.readInt();
                short frameCount = (short)dis.readByte();
                this.spriteSets[j] = new int[frameCount][];
                for (int n = 0; n < frameCount; ++n) {
                    this.spriteSets[j][n] = (int[])this.readArray(dis, 0, 1);
                }
            }
            // The extended format appends one skipped byte, a stored screen width and height, and
            // a byte count of key-remap pairs.
            if (newFormat) {
                dis.readByte();
                screenWidth = dis.readShort();
                screenHeight = dis.readShort();
                byte keyCount;
                if ((keyCount = dis.readByte()) > 0) {
                    this.keyMap = (byte[])this.readArray(dis, keyCount << 1, 3);
                }
            }
            dis.close();
            // The canvas's real size overrides any size stored in the archive.
            screenWidth = (short)this.getWidth();
            screenHeight = (short)this.getHeight();
            // The splash arrangement is claimed and its images are loaded here, so the first paint
            // already has something to draw.
            this.loadSprites(0, this.mainSprites, true);
            // The thread starts only after every table exists, because run() and paint both depend
            // on them.
            this.worker = new Thread(this);
            this.worker.start();
        } catch (Exception e) {
        }
    }

    // -----------------------------------------------------------------------
    // Presentation layer
    // -----------------------------------------------------------------------
    /**
     * Releases the level data held by the board so that no stale references
     * from the previous level linger in the heap.
     */
    final void clearState(GameBoard target) {
        // Emptying both Vectors and nulling the arrays leaves no references to the old level on
        // the board.
        target.sprites.removeAllElements();
        target.activeSprites.removeAllElements();
        // This must run before cellPos is nulled. Flag 0 decrements the counts of this level's
        // images without purging, so the images are actually dropped by the next call that passes
        // flag bit 2.
        this.refreshSprites(target.cellPos, 0);
        target.cellPos = null;
        target.layoutParams = null;
        target.masks = null;
        target.tileSprites = null;
        target.strings = null;
        target.actionTable = null;
        target.grid = null;
    }

    /**
     * Draws a framed text list starting at row `visibleRows`, with an optional
     * icon on the left. Rows starting with '#' are drawn as headings.
     */
    final void drawList(Graphics dc,
            int bx, int by, int titleY, int itemH, String items[], int visibleRows, int icon[]) {

        // The frame is drawn at (bx, by) with titleY as its width and itemH as its height; the
        // text below is clipped to that box.
        drawFrame(dc, bx, by, titleY, itemH, 15466420);

        int portraitW = 0;
        // The icon is shifted by its own bounds so its top-left corner lands on (bx, by); the text
        // is then indented by the icon's width.
        if (icon != null) {
            short[] bounds = new short[]{0, 0, 0, 0};
            computeBounds(0, 0, icon[0], bounds, -1);
            drawSpriteSet(dc, icon, bx - bounds[0], by - bounds[1], frameTick, -1, null);
            portraitW = 0 + (bounds[2] - bounds[0]);
        }

        dc.setClip(bx, by, titleY, itemH);

        int kv = by + 1;
        // Number of text rows that fit, one fewer while the popup shows button labels so the
        // labels have room. Example: itemH 60 with lineSpacing 14 gives 4 rows, or 3 with buttons.
        int kx = itemH / lineSpacing;
        if (wrapped != null && (popupButtons & 7) != 0) {
            kx--;
        }
        int itemIdx;
        // visibleRows is the first item drawn, so raising it scrolls the list; the loop also stops
        // at the end of the array.
        for (int kw = 0; kw < kx && (itemIdx = kw + visibleRows) < items.length; kw++) {
            // Separators go above every row except the first and start to the right of the icon.
            if (kw > 0) {
                dc.setColor(13755801);
                dc.drawLine(bx + portraitW, kv - 1, bx + titleY - 1, kv - 1);
            }
            // A heading loses its '#', is drawn one pixel lower and pushes the following rows down
            // one more pixel, so it takes lineSpacing + 2 pixels.
            if (items[itemIdx].length() > 0 && items[itemIdx].charAt(0) == '#') {
                kv++;
                drawShadowText(items[itemIdx].substring(1), bx + portraitW + 5, kv,
                        dc, 127, 13619151);
                kv++;
            } else {
                drawShadowText(items[itemIdx], portraitW + bx + 5, kv,
                        dc, 24320, 13619151);
            }
            kv += lineSpacing;
        }

        // Restores the full-screen clip so the markers at the bottom edge are not cut off by the
        // list box.
        dc.setClip(0, 0, screenWidth, screenHeight);
        // The markers at the bottom centre show that scrolling back (selected above 0) or forward
        // (selected + 1 below itemCount) is possible.
        if (selected > 0) {
            drawVectorSprite(dc, uiSprites, screenWidth / 2 + 1, screenHeight - 1, 1, 0);
        }
        if (selected + 1 < itemCount) {
            drawVectorSprite(dc, uiSprites, screenWidth / 2 - 1, screenHeight - 1, 1, 3);
        }
    }

    /**
     * Reads a record table from the data archive at offset offsetTables[1][index] into out, in the
     * layout accessBits expects: field names and layout words at elements 0 and 1, then one
     * String[] and one int[] per record. The first short counts the header entries and the second
     * the records; each record then holds tileCols strings and tileRows ints. A read error leaves
     * the Vector partly filled, and the result is always true.
     */
    final boolean loadFrames(int index, Vector out) {
        out.removeAllElements();
        InputStream is = this.getClass().getResourceAsStream(dataPath);
        DataInputStream dis = new DataInputStream(is);
        try {
            try {
                dis.skip(this.offsetTables[1][index]);
                short cols = dis.readShort();
                short rows = dis.readShort();
                String[] names = (String[])this.readArray(dis, cols, 0);
                int[] ref  = (int[])this.readArray(dis, cols, 1);
                out.addElement(names);
                out.addElement(ref);
                short tileCols = dis.readShort();
                short tileRows = dis.readShort();
                for (int y = 0; y < rows; ++y) {
                    String[] rowNames = new String[tileCols];
                    for (int x = 0; x < tileCols; ++x) {
                        rowNames[x] = dis.readUTF();
                    }
                    out.addElement(rowNames);
                    int[] rowRef = new int[tileRows];
                    for (int x = 0; x < tileRows; ++x) {
                        rowRef[x] = dis.readInt();
                    }
                    out.addElement(rowRef);
                }
            } catch (Exception e) {
            }
            dis.close();
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Replaces the board's level data with level formatId, found through offsetTables[5]. The old
     * level is cleared first in every case; the method returns false only when no level table
     * exists or the id is out of range, and once the id is valid it returns true even if reading
     * stopped early and left later fields null.
     */
    final boolean loadLevel(int formatId, GameBoard board, boolean keepLoaded) {
        this.clearState(board);
        if (this.offsetTables[5] != null && formatId >= 0 && formatId < this.offsetTables[5].length) {
            InputStream is = this.getClass().getResourceAsStream(dataPath);
            DataInputStream dis = new DataInputStream(is);
            try {
                try {
                    // After the level's header string come the level's image indices, which are
                    // claimed at the end of the method.
                    dis.skip(this.offsetTables[5][formatId]);
                    dis.readUTF();
                    board.cellPos = (short[])this.readArray(dis, 0, 2);
                    // These first names and values become entry 0 of board.strings and
                    // board.actionTable; the oc further pairs read below fill entries 1 to oc.
                    String[] names = (String[])this.readArray(dis, 0, 0);
                    int[] values = (int[])this.readArray(dis, 0, 1);
                    // Twelve fixed layout bytes; entries 6 to 9 are used below to size the level.
                    board.layoutParams = new byte[12];
                    dis.read(board.layoutParams);
                    // Exactly five ints, with no count prefix.
                    board.masks = (int[])this.readArray(dis, 5, 1);
                    short count;
                    if ((count = dis.readShort()) > 0) {
                        // The stored count is in pairs, so 2 * count shorts follow without a
                        // prefix.
                        board.tileSprites = (short[])this.readArray(dis, count * 2, 2);
                    }
                    for (int i = 0; i < 2; ++i) {
                        short groupCount = dis.readShort();
                        board.tileMasks[i] = new byte[groupCount];
                        dis.read(board.tileMasks[i]);
                    }
                    short oc = dis.readShort();
                    board.strings = new String[oc + 1][];
                    board.actionTable = new int[oc + 1][];
                    board.strings[0] = names;
                    board.actionTable[0] = values;
                    for (int i = 0; i < oc; ++i) {
                        board.strings[i + 1] = (String[])this.readArray(dis, 0, 0);
                        board.actionTable[i + 1] = (int[])this.readArray(dis, 0, 1);
                    }
                    // The grid is stored row by row, each row holding exactly cols ints.
                    byte cols = dis.readByte();
                    byte rows = dis.readByte();
                    board.grid = new int[rows][];
                    for (int i = 0; i < rows; ++i) {
                        board.grid[i] = (int[])this.readArray(dis, cols, 1);
                    }
                    // Entries 8 and 9 are the level's pixel extent, built from the per-column and
                    // per-row steps in layoutParams: with cols 10, rows 8, layoutParams[6] 16 and
                    // layoutParams[9] 0 the width is 160. Entries 10 and 11 keep the grid size.
                    board.scratchRect[8] = (short)(cols * board.layoutParams[6] + rows * board.layoutParams[9]);
                    board.scratchRect[9] = (short)(rows * board.layoutParams[8] + cols * board.layoutParams[7]);
                    board.scratchRect[10] = (short)cols;
                    board.scratchRect[11] = (short)rows;
                } catch (Exception e) {
                }
                dis.close();
                // Claims the level's images; with keepLoaded the purge-and-load pass runs at once,
                // so missing images are read now.
                this.refreshSprites(board.cellPos, keepLoaded ? 3 : 1);
            } catch (Exception exception) {
            }
            return true;
        }
        return false;
    }

    /**
     * Loads one arrangement (set of sprite layouts) from mj.png into `out`.
     * The image indices of the arrangement are added to the reference counts;
     * if `keepLoaded`, missing images are loaded immediately.
     * @param index     arrangement index.
     * @param out       Vector to fill with the loaded arrangement data.
     * @param keepLoaded if true, pre-load images for this arrangement.
     */
    final boolean loadSprites(int index, Vector out, boolean keepLoaded) {
        // Releasing first and claiming afterwards means an image used by both the old and the new
        // arrangement keeps a positive count throughout, so the purge inside refreshSprites does
        // not drop and reload it.
        this.releaseSprites(out);
        InputStream is = this.getClass().getResourceAsStream(dataPath);
        DataInputStream dis = new DataInputStream(is);
        short[] imageSet = null;
        try {
            try {
                // The index selects an offset in table 4; an arrangement is stored as a short[] of
                // image indices followed by an int[] frame list.
                dis.skip(this.offsetTables[4][index]);
                imageSet = (short[])this.readArray(dis, 0, 2);
                int[] imRef = (int[])this.readArray(dis, 0, 1);
                out.addElement(imageSet);
                out.addElement(imRef);
            } catch (Exception exception) {
            }
            dis.close();
            // Runs even after a read error; a null index list changes no count and only triggers
            // the purge and load.
            this.refreshSprites(imageSet, keepLoaded ? 3 : 1);
        } catch (Exception exception) {
        }
        return true;
    }

    /**
     * Worker thread: splash animation, board creation, then the title menu
     * and game input loop, running at about 50 ms per frame.
     */
    public final void run() {
        // The splash lasts 50 iterations of about 100 ms each; keyPressed can shorten it by
        // lowering frameTick.
        this.frameTick = 50;
        while (this.frameTick > 0) {
            --this.frameTick;
            // On the last tick, arrangement 1 replaces the splash in mainSprites, and state 1
            // shows the second status line.
            if (this.frameTick <= 0) {
                this.loadSprites(1, this.mainSprites, true);
                this.screenState = 1;
            }
            this.sleep(100);
            this.refresh();
        }
        // Arrangement 2 supplies the frame pieces, arrows and soft key icons, so it must be
        // present before any menu, popup or frame is drawn.
        this.loadSprites(2, this.uiSprites, true);
        // The board receives the number of stored levels, or 0 when the archive has no level
        // table.
        this.board = new GameBoard(this, this.offsetTables[5] == null ? 0 : this.offsetTables[5].length);
        // The credits are wrapped once, 8 pixels inside each edge; dropping the source string
        // frees its memory.
        this.creditLines = this.wrapText(this.strings[3], screenWidth - 16);
        this.strings[3] = null;
        this.loadSprites(2, this.uiSprites, true);
        this.screenState = 100;
        this.refresh();
        try {
            // Pacing: each iteration is stretched to at least 50 ms, so if the work took 12 ms the
            // loop sleeps the remaining 38 ms.
            long startMillis = System.currentTimeMillis();
            while (!this.quit) {
                // While the canvas is hidden, no input is polled and the board does not advance.
                if (this.hidden) {
                    this.sleep(50);
                } else {
                    switch (this.screenState) {
                        case 100: {
                            // Title menu: the lines of strings[0], one row visible, horizontally
                            // centred, lineSpacing + 10 pixels above the bottom, with no cancel.
                            // runMenu blocks until an entry is chosen.
                            this.handleMenu(this.runMenu(this.splitLines(this.strings[0]), 1, -1, screenHeight - this.lineSpacing * 1 - 10, false));
                            break;
                        }
                        case 101: {
                            // In the game state, one key is handled per frame.
                            int uv = this.pollKey();
                            // The board may claim the key first; if it does, the title art is
                            // reloaded and the title menu comes back.
                            if (this.board.processTurn(uv)) {
                                this.loadSprites(1, this.mainSprites, true);
                                this.screenState = 100;
                                break;
                            }
                            // Keys are dropped while none is pending, while the board reports
                            // itself locked, or while pauseTicks is still counting.
                            if (uv == 0 || this.board.isLocked() || this.board.pauseTicks > 0) break;
                            switch (uv) {
                                // -6 is the left soft key of FullCanvas, and -9 is handled the
                                // same way. Outside hand mode it opens the game menu from
                                // strings[1] unless the board already has a menu open;
                                // board.animFrame is held at 1 while that menu runs.
                                case -9: 
                                case -6: {
                                    if (!this.handMode) {
                                        this.board.animFrame = 1;
                                        if (!this.board.menuOpen) {
                                            this.handleMenu(this.runMenu(this.splitLines(this.strings[1]), 0, -1, -1, true));
                                        }
                                        this.resetInput();
                                        this.board.animFrame = 0;
                                        break;
                                    }
                                    // In hand mode the key acts only when board.animFrame is 0 and
                                    // the board has its menu open.
                                    if (this.board.animFrame != 0 || !this.board.menuOpen) break;
                                    // With hints on, the key confirms the highlighted tiles.
                                    if (this.board.hintsActive) {
                                        this.confirmSelection();
                                        break;
                                    }
                                    // With blinkFlags[5] set, a take from the deck is tried, but
                                    // only while the cursor is in the hand group; otherwise the
                                    // second line of strings[47] is shown as a tip.
                                    if (this.board.blinkFlags[5]) {
                                        if (this.tileGroup == 2 && this.board.takeFromDeck(this.board.currentPlayer, this.cursor)) {
                                            this.board.startTurn(this.board.currentPlayer);
                                            break;
                                        }
                                        this.drawTip(this.getString(47, 1), null);
                                        break;
                                    }
                                    this.drawTip(this.formatText(this.getString(47, 0), new String[]{this.getString(46, 5)}), null);
                                    break;
                                }
                                // -7 is the right soft key. With neither board.turnSkipped nor hand mode
                                // set, it opens the action menu from strings[27]; in hand mode it
                                // undoes pending hints, continues the turn, or opens a player
                                // picker.
                                case -7: {
                                    if (this.board.turnSkipped || this.handMode) {
                                        if (this.handMode) {
                                            if (this.board.menuOpen) {
                                                // With blinkFlags[0] and boardDirty set, toggling
                                                // every flag again reverses the toggle made when
                                                // hints were offered, and the hints are dropped;
                                                // without boardDirty, openItem continues the turn.
                                                if (this.board.blinkFlags[0]) {
                                                    if (this.board.boardDirty) {
                                                        for (int eb = 0; eb < this.board.blinkFlags.length; ++eb) {
                                                            this.board.blinkFlags[eb] = !this.board.blinkFlags[eb];
                                                        }
                                                        this.board.boardDirty = false;
                                                        this.board.hintsActive = false;
                                                        break;
                                                    }
                                                    this.openItem();
                                                    break;
                                                }
                                                if (this.board.hintsActive) {
                                                    this.board.hintsActive = false;
                                                    break;
                                                }
                                                this.drawTip(this.formatText(this.getString(47, 0), new String[]{this.getString(46, 0)}), null);
                                            } else {
                                                this.board.animFrame = 1;
                                                // Player picker: one row per line of strings[45]
                                                // with empty detail strings; the chosen row, or -1
                                                // on cancel, goes to handleAction as action 0.
                                                String[] playerTags = this.splitLines(this.strings[45]);
                                                String[] prompts = new String[playerTags.length];
                                                for (int pi = 0; pi < playerTags.length; ++pi) {
                                                    prompts[pi] = "";
                                                }
                                                this.board.handleAction((byte)0, this.runChoice(this.getString(11, this.board.playerIndex), playerTags, prompts), null);
                                                this.resetInput();
                                                this.board.animFrame = 0;
                                                this.menuOpen = true;
                                            }
                                        }
                                        break;
                                    }
                                    this.board.animFrame = 1;
                                    this.board.handleAction((byte)0, this.runMenu(this.splitLines(this.strings[27]), 0, -1, -1, true), null);
                                    this.resetInput();
                                    this.board.animFrame = 0;
                                    this.menuOpen = true;
                                    break;
                                }
                                // -4 is the right arrow. It moves the cursor forward in the
                                // current group with wrap-around, skipping entries that are
                                // negative or at least boardSize / 4. The group must hold at least
                                // one valid tile for the search to stop.
                                case -4: {
                                    if (this.board.animFrame != 0 || !this.handMode) break;
                                    ++this.cursor;
                                    switch (this.tileGroup) {
                                        case 0: {
                                            if (this.cursor >= this.board.players[this.board.playerIndex].discards.length) {
                                                this.cursor = 0;
                                            }
                                            // Example with boardSize 136: the limit is 34, so
                                            // values 0 to 33 are tiles, and -1 marks an empty slot
                                            // that is stepped over.
                                            while (this.board.players[this.board.playerIndex].discards[this.cursor] < 0 || this.board.players[this.board.playerIndex].discards[this.cursor] >= this.board.boardSize / 4) {
                                                ++this.cursor;
                                                if (this.cursor >= this.board.players[this.board.playerIndex].discards.length) {
                                                    this.cursor = 0;
                                                }
                                            }
                                            break;
                                        }
                                        case 1: {
                                            if (this.cursor >= this.board.players[this.board.playerIndex].melds.length) {
                                                this.cursor = 0;
                                            }
                                            while (this.board.players[this.board.playerIndex].melds[this.cursor] < 0 || this.board.players[this.board.playerIndex].melds[this.cursor] >= this.board.boardSize / 4) {
                                                ++this.cursor;
                                                if (this.cursor >= this.board.players[this.board.playerIndex].melds.length) {
                                                    this.cursor = 0;
                                                }
                                            }
                                            break;
                                        }
                                        case 2: {
                                            // While hints are offered, the cursor walks the hint
                                            // sets instead of tiles, and the highlight is rebuilt
                                            // from the chosen set; entries of -1 or beyond the
                                            // hand's length are ignored.
                                            if (this.board.hintsActive) {
                                                if (this.cursor >= this.board.hints.length) {
                                                    this.cursor = 0;
                                                }
                                                for (int k = 0; k < this.board.highlighted.length; ++k) {
                                                    this.board.highlighted[k] = false;
                                                }
                                                for (int entry = 0; entry < this.board.hints[this.cursor].length; ++entry) {
                                                    if (this.board.hints[this.cursor][entry] < 0 || this.board.hints[this.cursor][entry] >= this.board.players[this.board.currentPlayer].hand.length) continue;
                                                    this.board.highlighted[this.board.hints[this.cursor][entry]] = true;
                                                }
                                                break;
                                            }
                                            if (this.cursor >= this.board.players[this.board.playerIndex].hand.length) {
                                                this.cursor = 0;
                                            }
                                            while (this.board.players[this.board.playerIndex].hand[this.cursor] < 0 || this.board.players[this.board.playerIndex].hand[this.cursor] >= this.board.boardSize / 4) {
                                                ++this.cursor;
                                                if (this.cursor >= this.board.players[this.board.playerIndex].hand.length) {
                                                    this.cursor = 0;
                                                }
                                            }
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                    break;
                                }
                                // -3, the left arrow, mirrors the right arrow: it moves backwards
                                // and wraps to the last entry.
                                case -3: {
                                    if (this.board.animFrame != 0 || !this.handMode) break;
                                    --this.cursor;
                                    switch (this.tileGroup) {
                                        case 0: {
                                            if (this.cursor < 0) {
                                                this.cursor = (byte)(this.board.players[this.board.playerIndex].discards.length - 1);
                                            }
                                            while (this.board.players[this.board.playerIndex].discards[this.cursor] < 0 || this.board.players[this.board.playerIndex].discards[this.cursor] >= this.board.boardSize / 4) {
                                                --this.cursor;
                                                if (this.cursor < 0) {
                                                    this.cursor = (byte)(this.board.players[this.board.playerIndex].discards.length - 1);
                                                }
                                            }
                                            break;
                                        }
                                        case 1: {
                                            if (this.cursor < 0) {
                                                this.cursor = (byte)(this.board.players[this.board.playerIndex].melds.length - 1);
                                            }
                                            while (this.board.players[this.board.playerIndex].melds[this.cursor] < 0 || this.board.players[this.board.playerIndex].melds[this.cursor] >= this.board.boardSize / 4) {
                                                --this.cursor;
                                                if (this.cursor < 0) {
                                                    this.cursor = (byte)(this.board.players[this.board.playerIndex].melds.length - 1);
                                                }
                                            }
                                            break;
                                        }
                                        case 2: {
                                            if (this.board.hintsActive) {
                                                if (this.cursor < 0) {
                                                    this.cursor = (byte)(this.board.hints.length - 1);
                                                }
                                                for (int k = 0; k < this.board.highlighted.length; ++k) {
                                                    this.board.highlighted[k] = false;
                                                }
                                                for (int entry = 0; entry < this.board.hints[this.cursor].length; ++entry) {
                                                    if (this.board.hints[this.cursor][entry] < 0 || this.board.hints[this.cursor][entry] >= this.board.players[this.board.currentPlayer].hand.length) continue;
                                                    this.board.highlighted[this.board.hints[this.cursor][entry]] = true;
                                                }
                                                break;
                                            }
                                            if (this.cursor < 0) {
                                                this.cursor = (byte)(this.board.players[this.board.playerIndex].hand.length - 1);
                                            }
                                            while (this.board.players[this.board.playerIndex].hand[this.cursor] < 0 || this.board.players[this.board.playerIndex].hand[this.cursor] >= this.board.boardSize / 4) {
                                                --this.cursor;
                                                if (this.cursor < 0) {
                                                    this.cursor = (byte)(this.board.players[this.board.playerIndex].hand.length - 1);
                                                }
                                            }
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                    break;
                                }
                                // -2, the down arrow, moves to the next group (0, 1, 2, then 0
                                // again) with the cursor reset to 0, skipping any group whose
                                // first entry is not a valid tile; it is ignored while hints are
                                // offered.
                                case -2: {
                                    if (this.board.animFrame != 0 || !this.handMode || this.board.hintsActive) break;
                                    this.cursor = 0;
                                    ++this.tileGroup;
                                    if (this.tileGroup > 2) {
                                        this.tileGroup = 0;
                                    }
                                    // spot is the first entry of the new group; the search below
                                    // needs at least one group whose first entry is a valid tile.
                                    byte spot = -1;
                                    switch (this.tileGroup) {
                                        case 0: {
                                            spot = this.board.players[this.board.playerIndex].discards[this.cursor];
                                            break;
                                        }
                                        case 1: {
                                            spot = this.board.players[this.board.playerIndex].melds[this.cursor];
                                            break;
                                        }
                                        case 2: {
                                            spot = this.board.players[this.board.playerIndex].hand[this.cursor];
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                    while (spot < 0 || spot >= this.board.boardSize / 4) {
                                        ++this.tileGroup;
                                        if (this.tileGroup > 2) {
                                            this.tileGroup = 0;
                                        }
                                        switch (this.tileGroup) {
                                            case 0: {
                                                spot = this.board.players[this.board.playerIndex].discards[this.cursor];
                                                break;
                                            }
                                            case 1: {
                                                spot = this.board.players[this.board.playerIndex].melds[this.cursor];
                                                break;
                                            }
                                            case 2: {
                                                spot = this.board.players[this.board.playerIndex].hand[this.cursor];
                                                break;
                                            }
                                            default:
                                                break;
                                        }
                                    }
                                    break;
                                }
                                // -1, the up arrow, does the same in the other direction, stepping
                                // from group 0 back to group 2.
                                case -1: {
                                    if (this.board.animFrame != 0 || !this.handMode || this.board.hintsActive) break;
                                    this.cursor = 0;
                                    --this.tileGroup;
                                    if (this.tileGroup < 0) {
                                        this.tileGroup = 2;
                                    }
                                    byte spot = -1;
                                    switch (this.tileGroup) {
                                        case 0: {
                                            spot = this.board.players[this.board.playerIndex].discards[this.cursor];
                                            break;
                                        }
                                        case 1: {
                                            spot = this.board.players[this.board.playerIndex].melds[this.cursor];
                                            break;
                                        }
                                        case 2: {
                                            spot = this.board.players[this.board.playerIndex].hand[this.cursor];
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                    while (spot < 0 || spot >= this.board.boardSize / 4) {
                                        --this.tileGroup;
                                        if (this.tileGroup < 0) {
                                            this.tileGroup = 2;
                                        }
                                        switch (this.tileGroup) {
                                            case 0: {
                                                spot = this.board.players[this.board.playerIndex].discards[this.cursor];
                                                break;
                                            }
                                            case 1: {
                                                spot = this.board.players[this.board.playerIndex].melds[this.cursor];
                                                break;
                                            }
                                            case 2: {
                                                spot = this.board.players[this.board.playerIndex].hand[this.cursor];
                                                break;
                                            }
                                            default:
                                                break;
                                        }
                                    }
                                    break;
                                }
                                // Any other key outside hand mode: while board.newTurn (a new deal) or
                                // board.reloadPending (item 9) is set, only key codes 49 to 54, the
                                // digits 1 to 6, are accepted, and otherwise any key is. The code
                                // itself becomes diceRoll, so pressing 3 stores 51.
                                default: {
                                    if (this.handMode) break;
                                    if ((this.board.newTurn || this.board.reloadPending) && (uv < 49 || uv > 54)) break;
                                    this.board.diceRoll = uv;
                                    this.board.switchPlayer(this.board.currentPlayer);
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
                long systime = System.currentTimeMillis();
                if (systime - startMillis < 50L) {
                    Thread.sleep(50L - (systime - startMillis));
                }
                // The start time is taken after the sleep, so the next frame's 50 ms budget starts
                // fresh.
                startMillis = System.currentTimeMillis();
                // frameTick keeps counting up here for animations; the blocking loops called from
                // this loop reset it.
                ++this.frameTick;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads one array from dis. A count of 0 or less makes it read a short count from the stream
     * first; if that is also 0 or less it returns null after consuming only those two bytes. Type
     * 0 reads UTF strings, 1 ints, 2 shorts and 3 bytes; any other type returns null without
     * reading.
     * Example: bytes 00 02 followed by two ints, read with count 0 and type 1, give an int[2].
     */
    protected final Object readArray(DataInputStream dis, int count, int dataType) throws Exception {
        if (count <= 0) {
            count = dis.readShort();
        }
        if (count <= 0) {
            return null;
        }
        switch (dataType) {
            case 0: {
                String[] result = new String[count];
                for (int i = 0; i < count; ++i) {
                    result[i] = dis.readUTF();
                }
                return result;
            }
            case 1: {
                int[] result = new int[count];
                for (int i = 0; i < count; ++i) {
                    result[i] = dis.readInt();
                }
                return result;
            }
            case 2: {
                short[] result = new short[count];
                for (int i = 0; i < count; ++i) {
                    result[i] = dis.readShort();
                }
                return result;
            }
            case 3: {
                byte[] result = new byte[count];
                for (int i = 0; i < count; ++i) {
                    result[i] = dis.readByte();
                }
                return result;
            }
        }
        return null;
    }

    /**
     * Collects the highlighted hand tiles and lets the board place them
     * (first as a claim of the selected tile, otherwise as a four).
     * If the board is then marked dirty, the tiles are sorted and
     * openItem() continues the turn.
     */
    public final void confirmSelection() {
        // The highlighted flags become an ascending list of hand indices: highlighted {false,
        // true, false, true} yields {1, 3}.
        byte selectedCount = 0;
        for (byte i = 0; i < this.board.highlighted.length; ++i) {
            if (!this.board.highlighted[i]) continue;
            ++selectedCount;
        }
        if (selectedCount > 0) {
            byte[] selected = new byte[selectedCount];
            byte ii = 0;
            for (byte i = 0; i < this.board.highlighted.length; ++i) {
                if (!this.board.highlighted[i]) continue;
                selected[ii] = i;
                ++ii;
            }
            // A claim of board.selectedTile is tried first and a four only if the claim fails;
            // either success clears the selection and the hints.
            if (this.board.claimMeld(this.board.currentPlayer, selected, this.board.selectedTile)) {
                this.board.selectedTile = -1;
                this.board.hintsActive = false;
                // Toggling every blink flag switches the board between its two sets of states;
                // openItem and the -7 handler toggle the same way.
                for (byte i = 0; i < this.board.blinkFlags.length; ++i) {
                    this.board.blinkFlags[i] = !this.board.blinkFlags[i];
                }
                this.resetInput();
            } else if (this.board.declareQuad(this.board.currentPlayer, selected)) {
                this.board.selectedTile = -1;
                this.board.hintsActive = false;
                this.board.claimOpen = false;
                this.resetInput();
            }
            // When the board marks itself dirty, all flags except the first are cleared, the
            // player's tiles are sorted and the turn continues in openItem.
            if (this.board.boardDirty) {
                this.board.claimOpen = false;
                for (byte i = 0; i < this.board.blinkFlags.length; ++i) {
                    this.board.blinkFlags[i] = false;
                }
                this.board.blinkFlags[0] = true;
                this.board.sortTiles(this.board.currentPlayer);
                this.openItem();
            }
        }
    }

    /**
     * Continues the current player's action: checks for a win (asking the
     * local player for confirmation), otherwise offers the possible quads as
     * hints, otherwise ends the deal with no winner when the wall is nearly empty.
     */
    public final void openItem() {
        // Selection and hints are cleared first; a tile is then dealt (from the back after a kong), and
        // input is reset so a pending key cannot act on the result.
        this.board.selectedTile = -1;
        this.board.hintsActive = false;
        this.board.dealTile(this.board.currentPlayer, this.board.claimOpen);
        this.resetInput();
        // For player 0 a win needs confirming: it is declared when the first question is answered
        // yes, or when it is answered no and the second question is also answered no. Other
        // players' wins are declared at once.
        if (this.board.hasWin(this.board.currentPlayer)) {
            if (this.board.currentPlayer == 0) {
                if (this.confirmed(this.getString(47, 3))) {
                    this.board.sortPlayerTiles(this.board.currentPlayer);
                    this.board.players[this.board.currentPlayer].hand = this.board.insertSorted(this.board.players[this.board.currentPlayer].hand, this.board.selectedTile);
                    this.board.handsRevealed = true;
                    this.board.awardBonus(this.board.currentPlayer, true);
                } else if (!this.confirmed(this.getString(47, 4))) {
                    this.board.sortPlayerTiles(this.board.currentPlayer);
                    this.board.players[this.board.currentPlayer].hand = this.board.insertSorted(this.board.players[this.board.currentPlayer].hand, this.board.selectedTile);
                    this.board.handsRevealed = true;
                    this.board.awardBonus(this.board.currentPlayer, true);
                }
            } else {
                this.board.sortPlayerTiles(this.board.currentPlayer);
                this.board.players[this.board.currentPlayer].hand = this.board.insertSorted(this.board.players[this.board.currentPlayer].hand, this.board.selectedTile);
                this.board.handsRevealed = true;
                this.board.awardBonus(this.board.currentPlayer, true);
            }
        } else {
            byte[][] quadList;
            // Possible quads become hint sets of four hand indices each, padded with -1; the
            // cursor starts at the first set, whose tiles are highlighted.
            if ((quadList = this.board.findQuads(this.board.currentPlayer)) != null) {
                byte count;
                if ((count = (byte)quadList.length) > 0) {
                    this.cursor = 0;
                    for (int toggle = 0; toggle < this.board.blinkFlags.length; ++toggle) {
                        this.board.blinkFlags[toggle] = !this.board.blinkFlags[toggle];
                    }
                    this.board.hintsActive = true;
                    this.board.hints = new byte[count][4];
                    for (byte i = 0; i < this.board.hints.length; ++i) {
                        for (byte j = 0; j < this.board.hints[i].length; ++j) {
                            this.board.hints[i][j] = -1;
                        }
                    }
                    byte ii = 0;
                    if (quadList != null) {
                        // boardDirty lets the -7 handler undo this toggle.
                        this.board.boardDirty = true;
                        for (byte i = 0; i < quadList.length; ++i) {
                            for (byte j = 0; j < quadList[i].length; ++j) {
                                this.board.hints[ii][j] = quadList[i][j];
                            }
                            ++ii;
                        }
                    }
                    for (byte i = 0; i < this.board.highlighted.length; ++i) {
                        this.board.highlighted[i] = false;
                    }
                    for (byte i = 0; i < this.board.hints[this.cursor].length; ++i) {
                        if (this.board.hints[this.cursor][i] < 0 || this.board.hints[this.cursor][i] >= this.board.players[this.board.currentPlayer].hand.length) continue;
                        this.board.highlighted[this.board.hints[this.cursor][i]] = true;
                    }
                }
            } else if (this.board.deckRange[1] - this.board.deckRange[0] + 2 <= this.board.aliveCount) {
                this.board.selectedTile = -1;
                this.board.showNextTurn(this.board.currentPlayer);
            }
        }
    }

    /**
     *  Core rendering dispatch — called on every repaint request.
     *  Draws the current screen state, then the loading bar or the popup,
     *  then any screen wipe in progress.
     */
    protected final void paint(Graphics dest) {
        // Every screen draws with the canvas font, and all text measuring elsewhere assumes that
        // same font.
        dest.setFont(this.font);
        switch (this.screenState) {
            case 0:
            case 1:
            case 100: {
                // The splash and title states draw the current mainSprites frame centred on a
                // filled background.
                if (this.mainSprites != null && this.mainSprites.size() > 0) {
                    dest.setColor(16777215);
                    dest.fillRect(0, 0, screenWidth, screenHeight);
                    // During the splash frameTick runs from 49 down to 0, so the frame index
                    // climbs from 0 (ticks 49 to 45) to 9 (tick 0).
                    this.drawVectorSprite(dest, this.mainSprites, screenWidth / 2, screenHeight / 2, 9 - this.frameTick / 5, -1);
                }
                if (this.screenState == 100) {
                    this.drawSoftKeys(dest);
                    break;
                }
                // State 0 shows the first status line with %0 replaced by frameTick / 5, so tick
                // 37 shows 7; state 1 shows the second line.
                String loadingText = this.screenState == 0 ? formatText(getLineOf(this.strings[4], 0), new String[]{"" + this.frameTick / 5}) : this.getLineOf(this.strings[4], 1);
                drawShadowText(loadingText, 2, screenHeight - lineSpacing,
                        dest, 3166256, 14737632);
                break;
            }
            case 2: {
                this.showHint = false;
                // Help screen: the illustration sits above the lines of strings[2], which are
                // centred below it.
                String[] textLines = splitLines(this.strings[2]);
                short[] bounds = new short[]{0, 0, 0, 0};
                dest.setColor(0);
                dest.fillRect(0, 0, screenWidth, screenHeight);
                this.computeVectorBounds(0, 0, this.menuSprites, this.frameTick, bounds);
                int k;
                // k is the total content height: 4 pixels plus the illustration plus the text. If
                // it fits, the content is centred; otherwise it starts 2 pixels from the top and
                // moves up lineSpacing per scroll step. Example: 60-pixel art and three 14-pixel
                // lines give k = 106, centred at y = 11 on a 128-pixel screen.
                int drawY = ((k = 4 + bounds[3] - bounds[1] + textLines.length * this.lineSpacing) > screenHeight ? -this.selected * this.lineSpacing + 2 : (screenHeight - k) / 2);
                this.drawVectorSprite(dest, this.menuSprites, screenWidth / 2, drawY, this.frameTick, -1);
                drawY += bounds[3] - bounds[1] + 2;
                dest.setColor(16777184);
                for (k = 0; k < textLines.length; ++k) {
                    dest.drawString(textLines[k], screenWidth / 2, drawY, 17);
                    drawY += this.lineSpacing;
                }
                this.drawVectorSprite(dest, this.uiSprites, screenWidth - 1, screenHeight - 1, 1, 2);
                if (this.selected > 0) {
                    this.drawVectorSprite(dest, this.uiSprites, screenWidth / 2 + 1, screenHeight - 1, 1, 0);
                }
                if (this.selected + 1 >= this.itemCount) break;
                this.drawVectorSprite(dest, this.uiSprites, screenWidth / 2 - 1, screenHeight - 1, 1, 3);
                break;
            }
            case 3: {
                // The credits fill the screen 4 pixels in from each edge, scrolled by selected.
                this.drawList(dest, 4, 4, screenWidth - 8, screenHeight - 8, this.creditLines, this.selected, null);
                this.drawVectorSprite(dest, this.uiSprites, screenWidth - 4, screenHeight - 1, 1, 2);
                break;
            }
            case 101: {
                // In hand mode drawBoard shows one player's tiles, otherwise the board paints
                // itself; the panels are drawn on top.
                if (this.handMode) {
                    this.drawBoard(dest, this.board.playerIndex);
                } else {
                    this.board.paint(dest);
                }
                if (this.flags[0]) {
                    this.drawPanel(dest);
                }
                if (this.flags[1]) {
                    this.drawInfoPanel(dest);
                }
                // Soft keys stay hidden while the board is locked or until a game menu has been
                // shown.
                if (this.board.isLocked() || !this.menuOpen) break;
                this.drawSoftKeys(dest);
                break;
            }
            default:
                break;
        }
        // The loading bar takes priority over a popup. Its fill is progress percent of the label
        // width plus 4, so progress 55 on an 80-pixel bar fills 44 pixels.
        if (this.progress > 0 && this.showHint) {
            String lv = this.getLineOf(this.strings[4], 1);
            int barWidth = this.font.stringWidth(lv) + 4;
            int v = screenWidth - barWidth >> 1;
            int barY = screenHeight - this.lineSpacing - 16;
            this.drawFrame(dest, v, barY, barWidth, this.lineSpacing, 15466420);
            dest.setColor(12308356);
            dest.fillRect(v, barY, barWidth * this.progress / 100, this.lineSpacing);
            drawShadowText(lv, v + 2, barY + 1, dest, 24320, 13619151);
        } else if (this.wrapped != null) {
            int x0 = (screenWidth - this.popupWidth) / 2;
            short y0 = this.popupY;
            int y1 = y0 + this.popupHeight;
            this.drawList(dest, x0, y0, this.popupWidth, this.popupHeight, this.wrapped, this.selected, this.popupIcon);
            dest.setClip(x0, y0, this.popupWidth, this.popupHeight);
            if (this.popupItems != null) {
                // Options start one text block below the popup top; only those that fit above its
                // bottom edge are drawn, the selected one in its own colour between two arrows.
                int cx = y0 + (this.wrapped.length * this.lineSpacing + 2);
                int xp = x0 + this.popupWidth / 2;
                for (int k = 0; k < this.popupItems.length && cx < y1; ++k, cx += this.lineSpacing) {
                    int tw = this.font.stringWidth(this.popupItems[k]) / 2;
                    drawShadowText(this.popupItems[k], xp - tw, cx, dest, k == this.popupSel ? 9568433 : 7340168, 13619151);
                    if (k != this.popupSel) continue;
                    this.drawVectorSprite(dest, this.uiSprites, xp - tw - 2, cx + this.lineSpacing / 2, 2, 0);
                    this.drawVectorSprite(dest, this.uiSprites, xp + tw + 2, cx + this.lineSpacing / 2, 2, 1);
                }
            }
            int labelY = y1 - 2;
            dest.setClip(0, 0, screenWidth, screenHeight);
            String[] pc = this.splitLines(this.strings[5]);
            // Without buttons, an arrow blinks at the bottom right: frameTick / 3 % 3 is nonzero
            // for two of every three 3-frame blocks.
            if ((this.popupButtons & 7) == 0 && this.frameTick / 3 % 3 != 0) {
                this.drawVectorSprite(dest, this.uiSprites, screenWidth - 1, y1 + 2, 1, 3);
            }
            if ((this.popupButtons & 4) == 4) {
                this.drawLabel(screenWidth - 8, labelY, dest, pc[3], true, 14546333);
            }
            if ((this.popupButtons & 2) == 2) {
                this.drawLabel(screenWidth - 8, labelY, dest, pc[1], true, 14546333);
            }
            if ((this.popupButtons & 1) == 1) {
                this.drawLabel(8, labelY, dest, pc[0], false, 14546333);
            }
        }
        // The wipe covers the screen with black bands every 10 pixels, each wipeStep wide, and
        // stops once the next band would start within 10 pixels of the far edge; with wipeStep 4,
        // about 40 percent of the screen is black.
        if (this.wipeDir >= 0) {
            boolean going = true;
            int offset = 0;
            while (going) {
                int rx;
                int ry;
                short w;
                short h;
                switch (this.wipeDir) {
                    case 1: 
                    case 3: {
                        if (offset + 10 >= screenHeight) {
                            going = false;
                        }
                        // Direction 1 lays bands from the top and 3 from the bottom; in the
                        // default branch 0 starts at the left edge and 2 at the right.
                        ry = this.wipeDir == 1 ? offset : screenHeight - offset - this.wipeStep;
                        rx = 0;
                        w = screenWidth;
                        h = this.wipeStep;
                        break;
                    }
                    default: {
                        if (offset + 10 >= screenWidth) {
                            going = false;
                        }
                        rx = this.wipeDir == 0 ? offset : screenWidth - offset - this.wipeStep;
                        ry = 0;
                        w = this.wipeStep;
                        h = screenHeight;
                        break;
                    }
                }
                dest.setColor(0);
                dest.fillRect(rx, ry, w, h);
                offset += 10;
            }
        }
    }

    /**
     * Replaces %N placeholders (N a single digit) with values[N];
     * any other character after '%' is copied as it is.
     */
    final String formatText(String text, String[] values) {
        // Example: "%1 of %0" with {"3", "5"} gives "5 of 3", and "%%" gives "%". A digit with no
        // value, or with a null value, is dropped together with its '%'.
        String res = "";
        for (int i = 0; i < text.length(); ++i) {
            char ch;
            if ((ch = text.charAt(i)) != '%') {
                res = res + ch;
            } else {
                ++i;
                char next;
                if ((next = text.charAt(i)) >= '0' && next <= '9') {
                    int index = next - 48;
                    if (index < values.length && values[index] != null) {
                        res = res + values[index];
                    }
                } else {
                    res = res + next;
                }
            }
        }
        return res;
    }

    /**
     * Calculates the intersection of two axis-aligned bounding boxes.
     * @param box1   first  box [left, top, right, bottom] — unchanged on return
     * @param box2 second box; overwritten with the intersection rectangle
     * @return {@code false} if the boxes do not overlap; {@code true} if they do
     */
    static final boolean intersects(short[] box1, short[] box2) {
        // box2 is overwritten step by step, so after a false result it holds partial data: the x
        // values are always clipped, the y values only when x overlapped. Example: [0,0,10,10] and
        // [5,5,20,20] leave box2 as [5,5,10,10] and return true. Touching edges, where one right
        // equals the other left, count as no overlap.
        box2[0] = (short)Math.max(box1[0], box2[0]);
        box2[2] = (short)Math.min(box1[2], box2[2]);
        if (box2[2] <= box2[0]) {
            return false;
        }
        box2[1] = (short)Math.max(box1[1], box2[1]);
        box2[3] = (short)Math.min(box1[3], box2[3]);
        if (box2[3] <= box2[1]) {
            return false;
        }
        return true;
    }

    // -----------------------------------------------------------------------
    // Input / state handling
    // -----------------------------------------------------------------------
    /**
     * Called by the LCDUI framework when a key is pressed.
     * If a keyMap is present it replaces the key code by its mapped value.
     * During the splash animation a key press shortens the animation;
     * otherwise the key is recorded for pollKey().
     */
    protected final void keyPressed(int keyCode) {
        // The first matching pair wins, and the replaced code is used for everything below.
        if (this.keyMap != null) {
            for (int idx = 0; idx < this.keyMap.length; idx += 2) {
                if (keyCode != this.keyMap[idx]) continue;
                keyCode = this.keyMap[idx + 1];
                break;
            }
        }
        // During the splash a key only speeds it up: it is ignored while frameTick is 45 or more,
        // moves frameTick to 25 between 26 and 44, and moves it to 1 from 25 down, which ends the
        // splash on the next tick.
        if (this.screenState == 0 && this.frameTick > 1) {
            if (this.frameTick > 25) {
                if (this.frameTick < 45) {
                    this.frameTick = 25;
                }
            } else {
                this.frameTick = 1;
            }
            return;
        }
        // Repeated press events for the same key change nothing here; repetition comes from
        // pollKey instead.
        if (this.pendingKey != keyCode) {
            // From idle (no pending key, no cooldown), repeatCount -1 asks pollKey for the initial
            // repeat delay; switching keys while one is still pending sets 0, so the new key
            // repeats without that delay.
            if (this.pendingKey == 0 && this.cooldown <= 0) {
                this.repeatCount = -1;
            } else {
                this.repeatCount = 0;
            }
            this.pendingKey = keyCode;
            this.keyUp = 0;
        }
    }

    /**
     * Called by the LCDUI framework when a key is released.
     * Resets the board's step amount and marks the pending key for reset on
     * the next poll.
     */
    protected final void keyReleased(int n) {
        // board.level is the amount runChoice moves per step; resetting it to 1 ends the speed-up
        // that builds while a key is held.
        if (this.board != null) {
            this.board.level = 1;
        }
        // keyUp -1 tells pollKey to clear all input after delivering the key once more.
        if (this.pendingKey != 0) {
            this.keyUp = -1;
        }
    }

    /**
     * Resets all input state to a clean idle condition.
     */
    protected final void resetInput() {
        // The blocking loops call this on entry and exit, so a key that closed one dialog does not
        // act again in the next loop.
        this.keyUp = 0;
        this.pendingKey = 0;
        this.repeatCount = 0;
        this.cooldown = 0;
    }

    /**
     * Returns the key to process this frame and updates the repeat counters.
     * Call this once per frame from the game loop instead of accessing
     * this.pendingKey / this.keyUp directly.
     * @return the key to process this frame (0 = nothing to do)
     */
    protected final int pollKey() {
        // Polled once per frame by whichever loop is running.
        if (!this.inputEnabled) {
            return 0;
        }
        int key = 0;
        if (this.cooldown > 0) {
            --this.cooldown;
        }
        // While repeatCount is positive the poll yields -1000, a code no handler uses, so a held
        // key waits four frames before it starts repeating.
        if (this.repeatCount > 0) {
            --this.repeatCount;
            key = -1000;
        } else if (this.pendingKey != 0) {
            key = this.pendingKey;
            // Example: a fresh press returns the key and sets repeatCount to 4; the next four
            // polls return -1000, and from the sixth poll on the key is returned every frame until
            // it is released.
            if (this.repeatCount < 0) {
                this.repeatCount = 4;
            }
        }
        // After a release, the key just computed is still returned, and all input state is cleared
        // for the next press.
        if (this.keyUp != 0) {
            this.resetInput();
        }
        return key;
    }

    /**
     * Displays an option panel for a list of labeled items and runs a blocking
     * input loop until the user picks an item or cancels.
     *
     * <p>The list is drawn centred on the screen with left-column labels and
     * right-column detail values. Up/down move the selection; left/right move
     * money between the two entries while the board's pending action is 4.
     *
     * @param title title shown across both columns of the panel
     * @param labels left-column label for each row
     * @param details right-column detail string for each row
     * @return index of the confirmed row, or -1 if the panel was cancelled
     */
    final int runChoice(String title, String[] labels, String[] details) {
        this.resetInput();
        this.showRightKey = true;
        this.selected = 0;
        this.frameTick = 0;
        this.flags[0] = true;
        this.title = title;
        this.leftItems = labels;
        this.rightItems = details;
        // This local count shadows the itemCount field, which stays unchanged here.
        byte itemCount = (byte)details.length;
        this.lineHeight = (byte)(this.font.getHeight() + 4);
        this.colWidths[1] = 0;
        this.colWidths[0] = 0;
        for (int k = 0; k < itemCount; ++k) {
            // Column widths are the widest label and the widest detail, each padded by fontHeight
            // below.
            byte labelW = (byte)this.font.charsWidth(this.leftItems[k].toCharArray(), 0, this.leftItems[k].length());
            byte gap = (byte)this.font.charsWidth(details[k].toCharArray(), 0, details[k].length());
            if (this.colWidths[0] < labelW) {
                this.colWidths[0] = labelW;
            }
            if (this.colWidths[1] >= gap) continue;
            this.colWidths[1] = gap;
        }
        this.colWidths[0] = (byte)(this.colWidths[0] + this.fontHeight);
        this.colWidths[1] = (byte)(this.colWidths[1] + this.fontHeight);
        // Rows that fit: (screenHeight - 8) / lineHeight minus 2 for the title and margin. A
        // 128-pixel screen with lineHeight 16 gives 120 / 16 - 2 = 5, capped at the item count.
        byte maxVis = (byte)((screenHeight - 8) / this.lineHeight - 2);
        if (maxVis > itemCount) {
            maxVis = itemCount;
        }
        this.firstVisible = 0;
        this.visibleEnd = maxVis;
        if (this.visibleEnd > itemCount) {
            this.visibleEnd = itemCount;
        }
        boolean running = true;
        while (running) {
            ++this.frameTick;
            int key = this.pollKey();
            if (key != 0) {
                switch (key) {
                    // -7 and -8 cancel only while showRightKey is set, returning -1; -6 or -5
                    // confirms the selected row.
                    case -8: 
                    case -7: {
                        if (!this.showRightKey) break;
                        running = false;
                        this.selected = -1;
                        break;
                    } 
                    case -6: 
                    case -5: {
                        running = false;
                        break;
                    } 
                    case -4: {
                        // The right arrow, while the board's pending action is 4, moves money
                        // between purse[0] and purse[1] of the current player: on row 0 from
                        // purse[1] to purse[0], on row 1 the other way. A move needs the source to
                        // hold at least level and the target to stay below 9999999. Each move
                        // raises level by 10, so a held key moves 1, 11, 21 and so on; when the
                        // source is too small but not empty, level drops back to 1 so the rest can
                        // still move.
                        if (this.board.pendingAction == null || this.board.pendingAction[0] != 4) break;
                        switch (this.selected) {
                            case 0: {
                                if (this.board.players[this.board.currentPlayer].purse[0] + this.board.level < 9999999 && this.board.players[this.board.currentPlayer].purse[1] >= this.board.level) {
                                    this.board.players[this.board.currentPlayer].purse[1] -= this.board.level;
                                    this.board.players[this.board.currentPlayer].purse[0] += this.board.level;
                                    this.board.level += 10;
                                    break;
                                }
                                if (this.board.players[this.board.currentPlayer].purse[1] > 0) {
                                    this.board.level = 1;
                                }
                                break;
                            }
                            case 1: {
                                if (this.board.players[this.board.currentPlayer].purse[1] + this.board.level < 9999999 && this.board.players[this.board.currentPlayer].purse[0] >= this.board.level) {
                                    this.board.players[this.board.currentPlayer].purse[0] -= this.board.level;
                                    this.board.players[this.board.currentPlayer].purse[1] += this.board.level;
                                    this.board.level += 10;
                                    break;
                                }
                                if (this.board.players[this.board.currentPlayer].purse[0] > 0) {
                                    this.board.level = 1;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        // The detail strings are rebuilt from the purses, prefixed with the first
                        // line of strings[16], and replace the caller's details.
                        String[] values = new String[2];
                        int[] newPurse = new int[values.length];
                        for (byte i = 0; i < values.length; ++i) {
                            newPurse[i] = this.board.players[this.board.currentPlayer].purse[i];
                            values[i] = this.getString(16, 0) + newPurse[i];
                        }
                        this.rightItems = values;
                        break;
                    } 
                    case -3: {
                        // The left arrow makes the opposite transfer on each row, with the same
                        // limits.
                        if (this.board.pendingAction == null || this.board.pendingAction[0] != 4) break;
                        switch (this.selected) {
                            case 0: {
                                if (this.board.players[this.board.currentPlayer].purse[1] + this.board.level < 9999999 && this.board.players[this.board.currentPlayer].purse[0] >= this.board.level) {
                                    this.board.players[this.board.currentPlayer].purse[0] -= this.board.level;
                                    this.board.players[this.board.currentPlayer].purse[1] += this.board.level;
                                    this.board.level += 10;
                                    break;
                                }
                                if (this.board.players[this.board.currentPlayer].purse[0] > 0) {
                                    this.board.level = 1;
                                }
                                break;
                            }
                            case 1: {
                                if (this.board.players[this.board.currentPlayer].purse[0] + this.board.level < 9999999 && this.board.players[this.board.currentPlayer].purse[1] >= this.board.level) {
                                    this.board.players[this.board.currentPlayer].purse[1] -= this.board.level;
                                    this.board.players[this.board.currentPlayer].purse[0] += this.board.level;
                                    this.board.level += 10;
                                    break;
                                }
                                if (this.board.players[this.board.currentPlayer].purse[1] > 0) {
                                    this.board.level = 1;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        String[] values = new String[2];
                        int[] newPurse = new int[values.length];
                        for (byte i = 0; i < values.length; ++i) {
                            newPurse[i] = this.board.players[this.board.currentPlayer].purse[i];
                            values[i] = this.getString(16, 0) + newPurse[i];
                        }
                        this.rightItems = values;
                        break;
                    } 
                    case -2: {
                        // Down moves the selection and slides the window once the selection passes
                        // its bottom; past the last row it wraps to the first row and resets the
                        // window.
                        if (this.selected < itemCount - 1) {
                            ++this.selected;
                            if (this.selected - this.firstVisible >= maxVis) {
                                ++this.firstVisible;
                                ++this.visibleEnd;
                            }
                            break;
                        }
                        this.selected = 0;
                        this.firstVisible = 0;
                        this.visibleEnd = maxVis;
                        if (this.visibleEnd > itemCount) {
                            this.visibleEnd = itemCount;
                        }
                        break;
                    } 
                    case -1: {
                        if (this.selected > 0) {
                            --this.selected;
                            if (this.selected < this.firstVisible) {
                                --this.firstVisible;
                                --this.visibleEnd;
                            }
                            break;
                        }
                        // Up past the first row wraps to the last row and shows the final maxVis
                        // rows.
                        this.selected = itemCount - 1;
                        this.firstVisible = itemCount - maxVis;
                        this.visibleEnd = itemCount;
                        break;
                    } 
                    default:
                        break;
                }
            }
            if (!running) continue;
            this.refresh();
            this.sleep(50);
        }
        // Clearing leftItems and flags[0] removes the panel from paint; the title screen is not
        // refreshed here because its own loop redraws it.
        this.resetInput();
        this.rightItems = null;
        this.leftItems = null;
        this.colWidths[0] = 0;
        this.colWidths[1] = 0;
        this.lineHeight = 0;
        this.firstVisible = 0;
        this.visibleEnd = 0;
        this.flags[0] = false;
        if (this.screenState != 100) {
            this.refresh();
        }
        // Returns the confirmed row, or -1 when cancelled.
        return this.selected;
    }

    /**
     * Returns the pixel width of the widest string in the array.
     * Used to calculate panel widths and centering offsets.
     *
     * @param items array of strings to measure
     * @param widths if non-null, store each individual string's pixel width here
     * @return pixel width of the widest string
     */
    final int measureItems(String[] items, int[] widths) {
        // When items is not null it must hold at least one string, and widths, if given, must be at
        // least as long as items.
        if (items == null) {
            return 0;
        }
        int best = this.font.stringWidth(items[0]);
        if (widths != null) {
            widths[0] = best;
        }
        for (int i = 1; i < items.length; ++i) {
            int n = this.font.stringWidth(items[i]);
            if (widths != null) {
                widths[i] = n;
            }
            if (best >= n) continue;
            best = n;
        }
        return best;
    }

    /**
     * Displays a modal menu and blocks until the user picks one of the
     * presented strings, or cancels when `showLeft` enables the right soft key.
     * @return selected index or -1 when cancelled
     */
    final int runMenu(String[] menuItems, int rows, int x, int y, boolean showLeft) {
        this.showRightKey = showLeft;
        this.menuItems = menuItems;
        this.selected = 0;
        this.frameTick = 0;
        this.menuRows = (byte)rows;
        this.menuX = x;
        this.menuY = y;
        this.resetInput();
        boolean loop = true;
        while (loop) {
            ++this.frameTick;
            int key = this.pollKey();
            if (key != 0) {
                // Both arrow axes move the selection with wrap-around (flags 7) before the key is
                // checked for closing.
                this.selected = clampCursor(this.selected, this.menuItems.length, key, 7);
                switch (key) {
                    case -8: 
                    case -7: {
                        if (!this.showRightKey) break;
                        loop = false;
                        this.selected = -1;
                        break;
                    }
                    case -6: 
                    case -5: {
                        loop = false;
                        break;
                    }
                    default:
                        break;
                }
            }
            // One refresh per frame redraws the menu through drawSoftKeys, with frameTick driving
            // the arrow animation.
            if (!loop) continue;
            this.refresh();
            this.sleep(50);
        }
        this.resetInput();
        this.menuItems = null;
        // Outside the title state the screen is redrawn without the menu; on the title screen the
        // main loop redraws it.
        if (this.screenState != 100) {
            this.refresh();
        }
        return this.selected;
    }

    /**
     * Returns the string at strings[id], or null if id is out of range.
     * If l >= 0, only line l of that string is returned.
     */
    final String getString(int id, int l) {
        // Example: getString(4, 1) returns the second line of strings[4], and getString(4, -1) the
        // whole entry. With l of 0 or more, a null entry makes the line lookup throw, so ids must
        // point at entries that are still set; strings[3] is nulled after start-up.
        if (id < 0 || id >= this.strings.length) {
            return null;
        }
        if (l < 0) {
            return this.strings[id];
        }
        return this.getLineOf(this.strings[id], l);
    }

    /**
     * Returns the nth newline-delimited line of a multiline string.
     * Line 0 is the first line. Returns "" if n exceeds the number of lines.
     */
    final String getLineOf(String s, int n) {
        // Example: for "a\nb\nc", n = 1 gives "b" and n = 5 gives ""; a trailing newline adds no
        // extra line.
        while (s.length() > 0) {
            int p_val = s.indexOf('\n');
            String result;
            if (p_val < 0) {
                result = s;
                s = "";
            } else {
                result = s.substring(0, p_val);
                s = s.substring(p_val + 1);
            }
            if (n <= 0) {
                return result;
            }
            --n;
        }
        return "";
    }

    /**
     * Releases the images referenced by an arrangement (element 0 holds the
     * image indices), then empties the Vector.
     * Call this before discarding or replacing an arrangement.
     */
    final void releaseSprites(Vector arrangement) {
        // Decrements only (flag 0); the images stay in memory until a later call with flag bit 2
        // purges them.
        if (arrangement.size() > 0) {
            this.refreshSprites((short[])arrangement.elementAt(0), 0);
        }
        arrangement.removeAllElements();
    }

    /**
     * Called by LCDUI when the canvas leaves the screen; run() idles while hidden is set.
     */
    protected final void hideNotify() {
        this.hidden = true;
    }

    protected final void showNotify() {
        this.hidden = false;
    }

    /**
     * Moves a list cursor for a navigation key.
     * Bit 2 of `flags` enables keys -2/-1, bit 1 enables keys -4/-3,
     * bit 4 enables wrapping at both ends.
     * @param cur     current cursor position.
     * @param max     number of entries.
     * @param key     key code.
     * @param flags   see above.
     * @return adjusted cursor position.
     */
    static final int clampCursor(int cur, int max, int key, int flags) {
        // Example: cur 4 with max 5 and key -2 becomes 0 under flags 7, which wraps, but stays 4
        // under flags 2. Key -4 under flags 2 has no effect because bit 1 is not set.
        if (((key == -2 && (flags & 2) != 0) || (key == -4 && (flags & 1) != 0))) {
            if (cur + 1 < max) {
                cur++;
            } else if ((flags & 4) != 0) {
                cur = 0;
            }
        }
        
        if (((key == -1 && (flags & 2) != 0) || (key == -3 && (flags & 1) != 0))) {
            if (cur > 0) {
                cur--;
            } else if ((flags & 4) != 0) {
                cur = max - 1;
            }
        }
        
        return cur;
    }

    /**
     * Runs a full-screen scrolling view with `rows` scroll positions until a
     * soft key or select is pressed, then restores `previousState`.
     */
    private void runScrolling(int rows, byte previousState) {
        // The count is stored in itemCount so that drawList and the help screen know when to show
        // the forward marker.
        this.itemCount = (short)rows;
        this.selected = 0;
        boolean running = true;
        this.frameTick = 0;
        this.refresh();
        while (running) {
            int key;
            if ((key = this.pollKey()) != 0) {
                // Only up and down move the view, without wrapping (flags 2).
                this.selected = clampCursor(this.selected, rows, key, 2);
                switch (key) {
                    case -8: 
                    case -7: 
                    // Select, the right soft key and -8 leave, restoring the screen state the
                    // caller saved.
                    case -5: {
                        running = false;
                        this.screenState = previousState;
                        this.resetInput();
                        break;
                    }
                    default:
                        break;
                }
                // The screen is redrawn only after a key, since only a key changes the view.
                this.refresh();
            }
            ++this.frameTick;
            this.sleep(50);
        }
    }

    /**
     * Sets the colour `hex` with `ml` added to each RGB component,
     * clamped to 0..255.
     */
    final void setTint(Graphics g, int hex, int ml) {
        // Components are taken from the lowest byte up, blue first, so rgb[2] is red when passed
        // to setColor. Example: 0x808080 with +40 gives 0xA8A8A8, and 0xF0F0F0 with +40 clamps to
        // white.
        int[] rgb = new int[]{0, 0, 0};
        for (int i = 0; i < 3; ++i) {
            rgb[i] = hex >> i * 8 & 0xFF;
            rgb[i] = rgb[i] + ml;
            rgb[i] = Math.min(255, Math.max(0, rgb[i]));
        }
        g.setColor(rgb[2], rgb[1], rgb[0]);
    }

    /**
     * Shows a message popup with an optional icon and waits for a key.
     */
    final void drawTip(String text, int[] args) {
        // Type 8 sets none of the button bits, so any soft key or select closes the tip; timeout 0
        // means it waits for a key.
        this.layoutPopup(text, 8, 0, null, args);
    }

    /**
     * Displays a modal Yes/No dialog with `text` as its body.
     * Returns true if the user confirms with the left soft key.
     */
    final boolean confirmed(String text) {
        // Type 11 sets the left and right button bits (1 and 2): the left soft key or select
        // answers yes (1), and the right soft key or -8 answers no (2).
        if (this.layoutPopup(text, 11, 0, null, null) == 1) {
            return true;
        }
        return false;
    }

    /**
     * Word-wraps `text`, sizes and slides in the popup, then runs a blocking
     * input loop until a button allowed by `type` is pressed or the timeout
     * (in frames, 0 = none) expires.
     * @return 1 = left, 2 = right, 4 = any key; the selected option is in bits 8+
     */
    final int layoutPopup(String text, int type, int timeout, String[] options, int[] extra) {
        // The popup spans the screen less 4 pixels on each side, and the text wraps 4 pixels
        // inside it, less the icon's width.
        this.popupWidth = (short)(screenWidth - 8);
        this.popupIcon = extra;
        int lw = this.popupWidth - 8;
        // The minimum height is two text lines, or the icon's height when an icon is given.
        int lh = this.lineSpacing * 2;
        if (this.popupIcon != null) {
            short[] sb = new short[]{0, 0, 0, 0};
            this.computeBounds(0, 0, this.popupIcon[0], sb, -1);
            lw -= sb[2] - sb[0];
            lh = sb[3] - sb[1];
        }
        this.popupButtons = (byte)type;
        this.wrapped = this.wrapText(text, lw);
        this.popupHeight = (short)Math.max(this.wrapped.length * this.lineSpacing, lh);
        // Any button bit adds one text row for the labels plus 8 pixels.
        if ((this.popupButtons & 7) != 0) {
            this.popupHeight = (short)(this.popupHeight + (this.lineSpacing + 8));
        }
        if (options != null) {
            this.popupItems = options;
            this.popupHeight = (short)(this.popupHeight + options.length * this.lineSpacing);
        }
        // The popup is capped at screenHeight - 24, and each lineSpacing of overflow becomes a
        // scroll step, plus two with buttons. Example on 128 pixels: 10 lines of 14 plus 22 for
        // buttons make 162, so 58 / 14 = 4 steps, 6 with buttons, and the height becomes 104.
        if (this.popupHeight > screenHeight - 24) {
            this.itemCount = (this.popupHeight - screenHeight + 24) / this.lineSpacing;
            this.popupHeight = (short)(screenHeight - 24);
            if ((this.popupButtons & 7) != 0) {
                this.itemCount += 2;
            }
        } else {
            this.itemCount = 0;
        }
        int choice = 0;
        this.selected = 0;
        this.popupSel = 0;
        int step = 4;
        this.popupY = screenHeight;
        // The popup's bottom edge sits 4 pixels above the bottom of the screen.
        int targetY = screenHeight - this.popupHeight - 4;
        while (this.popupY > targetY) {
            this.popupY = (short)(this.popupY - step);
            if (this.popupY < targetY) {
                this.popupY = (short)targetY;
            }
            step += 4;
            this.refresh();
        }
        int timer = 0;
        this.resetInput();
        while (choice == 0) {
            int key;
            if ((key = this.pollKey()) != 0) {
                if (options != null) {
                    // With options, the vertical keys move the option cursor with wrap (flags 6),
                    // and the text scrolls one step when the cursor would pass the visible part;
                    // without options, the vertical keys scroll the text.
                    this.popupSel = (byte)clampCursor(this.popupSel, options.length, key, 6);
                    if (this.itemCount > 0 && options.length - this.popupSel > this.itemCount - this.selected) {
                        ++this.selected;
                    }
                } else if (this.itemCount > 0) {
                    this.selected = clampCursor(this.selected, this.itemCount, key, 2);
                }
                switch (key) {
                    case -8: 
                    // Right soft key or -8: 2 when the right button is enabled, otherwise 4 for
                    // the any-key bit or for a popup without buttons.
                    case -7: {
                        if ((this.popupButtons & 7) == 0) {
                            choice = 4;
                        }
                        if ((this.popupButtons & 2) == 2) {
                            choice = 2;
                            break;
                        }
                        if ((this.popupButtons & 4) == 4) {
                            choice = 4;
                        }
                        break;
                    }
                    case -6: 
                    // Select or left soft key: 1 when the left button is enabled, but 4 overrides
                    // it when the any-key bit is also set; a popup without buttons returns 4.
                    case -5: {
                        if ((this.popupButtons & 7) == 0) {
                            choice = 4;
                        }
                        if ((this.popupButtons & 1) == 1) {
                            choice = 1;
                        }
                        if ((this.popupButtons & 4) == 4) {
                            choice = 4;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            this.refresh();
            this.sleep(50);
            ++timer;
            ++this.frameTick;
            // A timeout closes only popups without buttons or with the any-key bit, and always
            // reports 1.
            if (timeout > 0 && timer > timeout && ((this.popupButtons & 4) == 4 || this.popupButtons == 0)) {
                choice = 1;
            }
        }
        this.resetInput();
        this.popupIcon = null;
        if (this.popupItems != null) {
            // The option index is packed above the button result: the left button with option 2
            // returns 1 | 2 << 8 = 513.
            choice |= this.popupSel << 8;
        }
        // Clearing wrapped stops paint from drawing the popup.
        this.wrapped = null;
        this.popupItems = null;
        return choice;
    }

    /**
     * Shows the info panel (rows of name, value and extra text) and blocks
     * until it is closed. Up/down scroll the page.
     * @return 0 when confirmed, -1 when cancelled
     */
    final int runChoice(final String title, final String[] listItems, final String[] values, final String[] extras) {
        this.selected = -1;
        // If any argument is null, the panel is not shown and -1 is returned at once.
        if (title != null && listItems != null && values != null && extras != null) {
            this.flags[1] = true;
            this.descNames = listItems;
            this.descValues = values;
            this.descExtras = extras;
            this.descTitle = title;
            byte k = (byte)listItems.length;
            this.pageStart = 0;
            this.pageEnd = k;
            // Rows that fit below the title: (screenHeight - 10) / (fontHeight + 2) - 1, so a
            // 128-pixel screen with a 12-pixel font shows 7 rows.
            byte visibleRows = (byte)((screenHeight - 8 - 2) / (this.fontHeight + 2) - 1);
            if (this.pageEnd > visibleRows) {
                this.pageEnd = visibleRows;
            }
            this.descWidth = 100;
            for (int i = 0; i < listItems.length; ++i) {
                // The width is estimated as fontHeight per character of name and value plus half
                // that per extra character, plus 4, and 4 more when a scroll bar is needed. A
                // 4-character name, a 3-character value and 2 extra characters at font height 12
                // give 84 + 12 + 4 = 100.
                byte width = (byte)((listItems[i].length() + values[i].length()) * this.fontHeight + extras[i].length() * this.fontHeight / 2 + 4);
                if (visibleRows < this.descNames.length) {
                    width = (byte)(width + 4);
                }
                if (this.descWidth < width) {
                    this.descWidth = width;
                }
            }
            boolean running = true;
            while (running) {
                ++this.frameTick;
                // Select or the left soft key returns 0, the right soft key or -8 returns -1; up
                // and down move the page one row while more rows remain in that direction.
                switch (this.pollKey()) {
                    case -8: 
                    case -7: {
                        running = false;
                        this.selected = -1;
                        break;
                    }
                    case -6: 
                    case -5: {
                        running = false;
                        this.selected = 0;
                        break;
                    }
                    case -2: {
                        if (this.pageEnd < this.descNames.length) {
                            ++this.pageStart;
                            ++this.pageEnd;
                        }
                        break;
                    }
                    case -1: {
                        if (this.pageStart > 0) {
                            --this.pageStart;
                            --this.pageEnd;
                        }
                        break;
                    }
                    default:
                        break;
                }
                if (running) {
                    this.refresh();
                    this.sleep(50);
                }
            }
            this.descNames = null;
            this.descValues = null;
            this.descExtras = null;
            this.flags[1] = false;
            return this.selected;
        }
        return this.selected;
    }

    /**
     * Animates a wipe transition in a random direction chosen via randomUpTo(4).
     *
     * @param n if positive the wipe bands shrink and the wipe ends;
     *          otherwise the bands grow and the wipe stays active
     */
    final void animateIn(int n) {
        this.wipeDir = (byte)this.board.randomUpTo(4);
        // A positive n shrinks the bands from 9 by n per 10 ms frame and then ends the wipe: n = 3
        // draws widths 9, 6, 3 and 0.
        if (n > 0) {
            this.wipeStep = 9;
            while (this.wipeStep >= 0) {
                this.refresh();
                this.sleep(10);
                this.wipeStep = (byte)(this.wipeStep - n);
            }
            this.wipeDir = -1;
        } else {
            // Otherwise the bands grow from 1 by -n until they are wider than 10, and the wipe
            // stays on screen: n = -2 draws 1, 3, 5, 7 and 9. n must be negative here for the loop
            // to finish.
            this.wipeStep = 1;
            while (this.wipeStep <= 10) {
                this.refresh();
                this.sleep(10);
                this.wipeStep = (byte)(this.wipeStep - n);
            }
        }
    }

    /**
     * Reads or writes one field of a record stored in `vector`.
     * Element 1 holds the field layout (type, word, bit offset, bit count);
     * record data follows as a String[] / int[] pair per record.
     * @return the read value for numeric reads, otherwise 0
     */
    final int accessBits(Vector vector, int record, int field, int value, String[] text, boolean write) {
        int base;
        // Records start at element 2 of the Vector, two elements each, as loadFrames lays them
        // out; an unknown record or field returns 0, the same as a stored 0.
        if ((base = record * 2 + 2) + 1 >= vector.size()) {
            return 0;
        }
        int[] layout = (int[])vector.elementAt(1);
        if (field >= layout.length) {
            return 0;
        }
        // Layout word: bits 0-7 give the type (0 for text), bits 8-15 the int index within the
        // record, bits 16-23 the bit offset and bits 24-31 the bit count.
        int raw = layout[field];
        int col    = raw >> 8  & 255;
        int bitOff = raw >> 16 & 255;
        int bpp    = raw >> 24 & 255;
        if ((raw & 255) == 0) {
            if (text != null) {
                if (write) {
                    ((String[])vector.elementAt(base))[field] = text[0];
                } else {
                    text[0] = ((String[])vector.elementAt(base))[field];
                }
            }
        } else {
            int[] data = (int[])vector.elementAt(base + 1);
            if (!write) {
                // Example read: offset 8, count 4 and data word 0x1234 give (0x1234 >> 8) & 0xF =
                // 2.
                int v = data[col] >> bitOff;
                if (bpp < 32) v &= (1 << bpp) - 1;
                return v;
            }
            // A count of 32 or more replaces the whole word; otherwise only the field's bits
            // change, so writing 7 into the field above turns 0x1234 into 0x1734.
            if (bpp >= 32) {
                data[col] = value;
            } else {
                int mask = (1 << bpp) - 1;
                int bits = value & mask;
                data[col] &= ~(mask << bitOff);
                data[col] |= bits << bitOff;
            }
        }
        return 0;
    }

    /**
     * Interruptions are swallowed, so the wait may end early but never throws.
     */
    final void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
        }
    }

    /**
     * Splits `s` into lines at '\n' and wherever the next character would
     * make the line wider than `maxWidth` pixels.
     */
    final String[] wrapText(String s, int maxWidth) {
        // Breaks at any character, not at spaces: with 6-pixel characters and maxWidth 30,
        // "abcdefg" becomes "abcde" and "fg". Each '\n' ends a line, even an empty one, and no
        // empty line is added at the end.
        Vector v = new Vector();
        int length = s.length();
        String line = "";
        for (int i = 0; i < length; ++i) {
            char ch;
            if ((ch = s.charAt(i)) == '\n') {
                v.addElement(line);
                line = "";
            } else {
                String candidate = line + ch;
                if (this.font.stringWidth(candidate) > maxWidth) {
                    v.addElement(line);
                    line = "" + ch;
                } else {
                    line = candidate;
                }
            }
        }
        if (line.length() > 0) {
            v.addElement(line);
        }
        String[] result = new String[v.size()];
        for (int i = 0; i < v.size(); ++i) {
            result[i] = (String)v.elementAt(i);
        }
        v.removeAllElements();
        return result;
    }

    /**
     * Always returns at least one element; the text after the last newline is the final element,
     * so "a\n" gives "a" and "".
     */
    final String[] splitLines(final String line) {
        int idx;
        Vector v = new Vector();
        String src = line;
        while ((idx = src.indexOf('\n')) >= 0) {
            v.addElement(src.substring(0, idx));
            src = src.substring(idx + 1);
        }
        
        v.addElement(src);
        String[] result = new String[v.size()];
        for (int i = 0; i < v.size(); ++i) {
            result[i] = (String)v.elementAt(i);
        }
        v.removeAllElements();
        return result;
    }

    /** Repaints the screen (or only its middle band) and waits for the paint. */
    final void refresh() {
        // serviceRepaints returns only after pending repaints have been painted, which keeps the
        // blocking loops in step with the screen.
        if (this.fastRepaint) {
            this.repaint(0, this.font.getHeight() * 2 + 1, screenWidth, screenHeight - this.font.getHeight() * 4 - 2);
        } else {
            this.repaint();
        }
        this.serviceRepaints();
    }

    /**
     * Computes the bounding box of frame `frame` of the arrangement in
     * `arrangement` (the frame list is at index 1) relative to origin (x, y).
     *
     * @param x origin X coordinate.
     * @param y origin Y coordinate.
     * @param arrangement source arrangement vector (must contain {@code int[]} at index 1).
     * @param frame frame number, taken modulo the frame count.
     * @param rect [left, top, right, bottom] array to fill.
     */
    final void computeVectorBounds(int x, int y, Vector arrangement, int frame, short[] rect) {
        // Nothing is written when the arrangement has fewer than two elements, so callers pre-zero
        // rect.
        if (arrangement.size() < 2) {
            return;
        }
        int[] sprites = (int[])arrangement.elementAt(1);
        this.computeBounds(x, y, sprites[frame % sprites.length], rect, -1);
    }

    /**
     * Computes one cell's bounding rectangle centred on (x, y).
     */
    final void computeCellBounds(int x, int y, int sprite, short[] rect) {
        // Example: a cell 17 wide and 22 high centred on (50, 40) yields [42, 29, 59, 51]; odd
        // sizes put the extra pixel on the right and bottom.
        int entry = sprite << 1;
        int width = this.cellTable[entry + 1] >> 12 & 4095;
        int height = this.cellTable[entry + 1] & 4095;
        rect[0] = (short)(x - (width >> 1));
        rect[1] = (short)(y - (height >> 1));
        rect[2] = (short)(rect[0] + width);
        rect[3] = (short)(rect[1] + height);
    }

    /**
     * Calculates the bounding rectangle of a sprite entry. If the top bit of
     * `sprite` is set, `sprite & 0x7FFFFFFF` selects a multi-cell arrangement in
     * spriteGroups. Only part `part` is measured unless it is negative.
     */
    final void computeBounds(int x, int y, int sprite, short[] b, int part) {
        // A plain word is treated as a one-part group. The first matching part initialises b and
        // later parts only widen it; if no part matches, b keeps its old contents.
        short[] spriteBounds = new short[]{0, 0, 0, 0};
        int[] ref = new int[]{sprite};
        int first = 1;
        if (sprite >> 31 != 0) {
            ref = this.spriteGroups[sprite & Integer.MAX_VALUE];
        }
        if (ref.length <= 0) {
            return;
        }
        int sub = 0;
        while (sub < ref.length) {
            if (part < 0 || sub == part) {
                int cell = ref[sub] >> 20 & 2047;
                // Offsets are stored with a bias of 512, so a raw value of 522 means 10 pixels
                // right or down.
                int i = (ref[sub] >> 10 & 1023) - 512;
                int j = (ref[sub] & 1023) - 512;
                if (first != 0) {
                    this.computeCellBounds(x + i, y + j, cell, b);
                    first = 0;
                } else {
                    this.computeCellBounds(x + i, y + j, cell, spriteBounds);
                    if (b[0] > spriteBounds[0]) {
                        b[0] = spriteBounds[0];
                    }
                    if (b[1] > spriteBounds[1]) {
                        b[1] = spriteBounds[1];
                    }
                    if (b[2] < spriteBounds[2]) {
                        b[2] = spriteBounds[2];
                    }
                    if (b[3] < spriteBounds[3]) {
                        b[3] = spriteBounds[3];
                    }
                }
            }
            ++sub;
        }
    }

    /**
     * Draws frame `timer` of a sprite centred on (x, y).
     * If the frame entry has its top bit set it refers to a multi-cell
     * arrangement in spriteGroups; only part `part` is drawn unless it is negative.
     */
    final void drawSpriteSet(Graphics dc, int[] sprite, int x, int y, int timer, int part, short[] clip) {
        // timer is taken modulo the frame count, so a running counter can be passed directly; it
        // must not be negative.
        int groupIndex = timer % sprite.length;
        int[] cells = new int[]{sprite[groupIndex]};
        if (cells[0] >> 31 != 0) {
            cells = this.spriteGroups[cells[0] & Integer.MAX_VALUE];
        }
        for (int i = 0; i < cells.length; i++) {
            if (part >= 0 && i != part) continue;
            this.drawSprite(dc, cells[i] >> 20 & 2047, x + ((cells[i] >> 10 & 1023) - 512), y + ((cells[i] & 1023) - 512), clip, 0);
        }
    }

    /**
     * Draws one sprite cell centred on (x, y).
     *
     * Cell encoding (2 words per cell in cellTable):
     *   word 0 — bits 24-31: image index; bits 12-23: source X (+2048 bias); bits 0-11: source Y (+2048 bias)
     *   word 1 — bits 24-31: mode; bits 12-23: width; bits 0-11: height
     * Modes: 0 = normal, 1 = rotate 90, 2 = rotate 180, 3 = rotate 270,
     *        4 = flip horizontal, 5 = flip vertical.
     * When clip is non-null, the cell rectangle is intersected with it.
     *
     * @param cellIndex index into cellTable.
     * @param x centre X in screen space.
     * @param y centre Y in screen space.
     * @param clip optional clipping rectangle; may be null.
     * @param offset added to the source X coordinate.
     */
    final void drawSprite(Graphics dc, int cellIndex, int x, int y, short[] clip, int offset) {
        int cellIdx = cellIndex << 1;
        // Word 0 is at 2 * cellIndex and word 1 right after it; offset shifts the source x, which
        // drawDigits uses to pick glyphs.
        Image image = this.images[this.cellTable[cellIdx] >> 24 & 255];
        int ia = (this.cellTable[cellIdx] >> 12 & 4095) - 2048 + offset;
        int ja = (this.cellTable[cellIdx] & 4095) - 2048;
        int mode    = this.cellTable[cellIdx + 1] >> 24 & 255;
        int cell_w  = this.cellTable[cellIdx + 1] >> 12 & 4095;
        int cell_h  = this.cellTable[cellIdx + 1] & 4095;
        // Nothing is drawn while the image is not loaded.
        if (image == null) {
            return;
        }
        // The cell is centred: drawX and drawY are its top-left corner on screen.
        int drawX = x - (cell_w >> 1);
        int drawY = y - (cell_h >> 1);
        int left  = drawX;
        int top   = drawY;
        int right  = cell_w + left;
        int bottom = cell_h + top;
        if (clip != null) {
            if (left < clip[0]) {
                left = clip[0];
            }
            if (top < clip[1]) {
                top = clip[1];
            }
            if (right > clip[2]) {
                right = clip[2];
            }
            if (bottom > clip[3]) {
                bottom = clip[3];
            }
        }
        // The whole image is drawn, but the clip shows only the cell. Example in mode 0: a 16x16
        // cell at source (32, 16) centred on (60, 40) clips to 52..68 by 32..48 and draws the
        // image at (20, 16).
        dc.setClip(left, top, right - left, bottom - top);
        // DirectGraphics is fetched only for the transformed modes.
        DirectGraphics dgr = mode == 0 ? null : DirectUtils.getDirectGraphics(dc);
        switch (mode) {
            case 0: {
                dc.drawImage(image, drawX - ia, drawY - ja, 20);
                break;
            }
            case 1: {
                // Rotating or flipping moves the cell inside the transformed image, so for each
                // axis that turned over the source offset is counted from the opposite edge.
                dgr.drawImage(image, drawX - ja, drawY - (image.getWidth() - ia - cell_w), 20, 90);
                break;
            }
            case 2: {
                dgr.drawImage(image, drawX - (image.getWidth()  - ia - cell_w), drawY - (image.getHeight() - ja - cell_h), 20, 180);
                break;
            }
            case 3: {
                dgr.drawImage(image, drawX - (image.getHeight() - ja - cell_h), drawY - ia, 20, 270);
                break;
            }
            case 4: {
                dgr.drawImage(image, drawX - (image.getWidth()  - ia - cell_w), drawY - ja, 20, DirectGraphics.FLIP_HORIZONTAL);
                break;
            }
            case 5: {
                dgr.drawImage(image, drawX - ia, drawY - (image.getHeight() - ja - cell_h), 20, DirectGraphics.FLIP_VERTICAL);
                break;
            }
            default:
                break;
        }
        // The full-screen clip is restored, so any clip a caller set before the call is lost.
        dc.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws a bevelled box at (x, y) with size (w, h).
     * <ul>
     * <li>bit 0x01 set: raised box filled with `borderPx`; bit 0x02 adds a dark outline
     * <li>otherwise: sunken box with a fixed dark fill
     * </ul>
     */
    final void drawBox(int x, int y, int w, int h, Graphics g, int index, int borderPx) {
        // Raised: the fill, then lighter (+40) top and left edges and darker (-60) bottom and
        // right edges; bit 2 adds an outline one pixel outside at -120. Sunken: a fixed fill with
        // the two edge shades swapped.
        if ((index & 1) != 0) {
            if ((index & 2) != 0) {
                setTint(g, borderPx, -120);
                g.drawRect(x - 1, y - 1, w + 1, h + 1);
            }
            g.setColor(borderPx);
            g.fillRect(x, y, w, h);
            setTint(g, borderPx, 40);
            g.fillRect(x, y + 1, 1, h - 2);
            g.fillRect(x + 1, y, w - 2, 1);
            setTint(g, borderPx, -60);
            g.fillRect(x + 1, y + h - 1, w - 2, 1);
            g.fillRect(x + w - 1, y + 1, 1, h - 2);
        } else {
            g.setColor(12079);
            g.fillRect(x + 1, y + 1, w - 2, h - 2);
            setTint(g, borderPx, -60);
            g.fillRect(x, y + 1, 1, h - 2);
            g.fillRect(x + 1, y, w - 2, 1);
            setTint(g, borderPx, 40);
            g.fillRect(x + 1, y + h - 1, w - 2, 1);
            g.fillRect(x + w - 1, y + 1, 1, h - 2);
        }
    }

    /**
     * Draws a button label in a raised, outlined box whose bottom edge is at y. With leftAlign
     * true the box moves left by its own width, so its right edge ends at x; paint uses this for
     * the right-hand labels. The box is the text width plus 8 wide and lineSpacing plus 4 high.
     */
    final void drawLabel(int x, int y, Graphics g, String text, boolean leftAlign, int color) {
        int boxWidth = this.font.stringWidth(text) + 8;
        int boxHeight = this.lineSpacing + 4;
        if (leftAlign) {
            x -= boxWidth;
        }
        int top = y - boxHeight;
        this.drawBox(x, top, boxWidth, boxHeight, g, 3, color);
        drawShadowText(text, x + 4, top + 3, g, 4144959, 16777215);
    }

    /**
     * Draws a frame from the uiSprites pieces: four corners (parts 0–3),
     * top/bottom edges (part 4) every 10px and left/right edges (part 5)
     * every 8px. The box is first filled with `color` unless it is 1414250.
     */
    protected final void drawFrame(Graphics dc, int x, int y, int w, int h, int color) {
        if (color != 1414250) {
            dc.setColor(color);
            dc.fillRect(x, y, w, h);
        }
        // The corner pieces are parts 0 to 3 of frame 0 of uiSprites, placed clockwise from the
        // top-left corner.
        drawVectorSprite(dc, uiSprites, x, y, 0, 0);
        drawVectorSprite(dc, uiSprites, x + w, y, 0, 1);
        drawVectorSprite(dc, uiSprites, x + w, y + h, 0, 2);
        drawVectorSprite(dc, uiSprites, x, y + h, 0, 3);
        // Edge pieces repeat between the corners; the bottom and right copies are offset by 4
        // pixels. Example: width 40 puts top pieces at x + 10 and x + 20 only, since 30 is not
        // below 30.
        for (int dw = 10; dw < w - 10; dw += 10) {
            drawVectorSprite(dc, uiSprites, dw + x, y, 0, 4);
            drawVectorSprite(dc, uiSprites, dw + x, y + h + 4, 0, 4);
        }
        for (int dh = 8; dh < h - 8; dh += 8) {
            drawVectorSprite(dc, uiSprites, x, y + dh, 0, 5);
            drawVectorSprite(dc, uiSprites, w + x + 4, y + dh, 0, 5);
        }
    }

    /**
     * Draws a framed menu of `rows` rows (0 = all) at (x, y); negative
     * coordinates centre the menu. The selected row is highlighted and
     * marked with animated arrows.
     */
    protected final void drawMenu(Graphics g, String[] items, int x, int y, int rows, int tick) {
        int[] widths = new int[items.length];
        int maxWidth = this.measureItems(items, widths);
        int boxW = maxWidth + 16;
        if (rows <= 0) {
            rows = items.length;
        }
        byte spacing = this.lineSpacing;
        int boxH = spacing * rows;
        if (x < 0) {
            x = screenWidth - boxW >> 1;
        }
        if (y < 0) {
            y = screenHeight - boxH >> 1;
        }
        this.drawFrame(g, x, y, boxW, boxH, 15466420);
        int first;
        // first keeps the selection on the last visible row: with 1 row and selected 3, first is
        // 3. Row indices wrap modulo the item count.
        if ((first = this.selected - rows + 1) < 0) {
            first = 0;
        }
        int textY = y + 1;
        int centerX = x + boxW / 2;
        for (int row = 0; row < rows; row++) {
            int idx = (row + first) % items.length;
            drawShadowText(items[idx], centerX - widths[idx] / 2, textY, g, idx == this.selected ? 12845056 : 1064767, 13619151);
            if (row > 0) {
                g.setColor(13755801);
                g.drawLine(x, textY - 1, x + boxW - 1, textY - 1);
            }
            if (idx == this.selected) {
                // The arrows sit beside the text and move out by 1, 2 or 3 pixels, advancing every
                // two ticks.
                int arrowOffset = tick / 2 % 3 + 1 + widths[idx] / 2;
                this.drawVectorSprite(g, this.uiSprites, centerX - arrowOffset, textY + spacing / 2, 2, 0);
                this.drawVectorSprite(g, this.uiSprites, centerX + arrowOffset, textY + spacing / 2, 2, 1);
            }
            textY += spacing;
        }
    }

    /**
     * Draws a number using the digit sprites ('0'–'9', '-', '/', '+') from
     * part 3 of uiSprites, 6 pixels per character.
     */
    final void drawDigits(Graphics g, int x, int y, String text, boolean right, short[] a) {
        // With right set, the start moves left by 6 pixels per character so the text ends at x.
        if (right) {
            x -= text.length() * 6;
        }
        // Frame entry 3 of uiSprites is decoded as a single cell with its offsets; each character
        // draws that cell with its source shifted 5 pixels per glyph index.
        int[] k = (int[])this.uiSprites.elementAt(1);
        if (k.length < 4) {
            return;
        }
        int cell = k[3] >> 20 & 0x7FF;
        int i = (k[3] >> 10 & 0x3FF) - 512;
        int j = (k[3] & 0x3FF) - 512;
        for (int n = 0; n < text.length(); ++n) {
            char ch = text.charAt(n);
            // Glyph index: digits 0 to 9, '-' 10, '/' 11 and '+' 12; other characters draw nothing
            // but still advance 6 pixels. Example "12": glyph 1 from source offset 5 at x, then
            // glyph 2 from offset 10 at x + 6.
            int glyph = ch - 48;
            switch (ch) {
                case '+': {
                    glyph = 12;
                    break;
                }
                case '-': {
                    glyph = 10;
                    break;
                }
                case '/': {
                    glyph = 11;
                    break;
                }
                default:
                    break;
            }
            if (glyph >= 0 && glyph <= 12) {
                int glyphOffset = glyph * 5;
                this.drawSprite(g, cell, x + i, y + j, a, glyphOffset);
                x += 6;
            } else {
                x += 6;
            }
        }
    }

    /**
     * Adjusts the reference count of each image index in `imageset`.
     * With bit 2 of `flag`, images whose count is zero or less are dropped and
     * missing images with a positive count are loaded from the image archive.
     *
     * @param imageset image indices to adjust; may be null.
     * @param flag     bit 1 = increment (else decrement), bit 2 = purge and load.
     */
    final void refreshSprites(short[] imageset, int flag) {
        if (imageset != null) {
            for (int i = 0; i < imageset.length; ++i) {
                short s;
                // Out-of-range indices, including negative padding values, are skipped.
                if ((s = imageset[i]) < 0 || s >= this.images.length) continue;
                if ((flag & 1) != 0) {
                    ++this.imageRefs[s];
                    continue;
                }
                --this.imageRefs[s];
            }
        }
        // Purge: unclaimed images are dropped first, and missing claimed images are counted for
        // the progress bar.
        if ((flag & 2) != 0) {
            int missing = 0;
            for (int j = 0; j < this.imageRefs.length; ++j) {
                if (this.imageRefs[j] <= 0) {
                    this.images[j] = null;
                    continue;
                }
                if (this.images[j] != null) continue;
                ++missing;
            }
            if (missing > 0) {
                // The bar is shown only after the splash states.
                if (screenState > 1) {
                    this.progress = 10;
                    this.refresh();
                }
                int loaded = 0;
                try {
                    InputStream in = this.getClass().getResourceAsStream(imagePath);
                    DataInputStream dis = new DataInputStream(in);
                    // The image archive is read in one forward pass: each image is either decoded
                    // from its length-prefixed data or skipped up to the next offset. No skip
                    // follows a decoded image, so offset[l + 1] must equal offset[l] plus 2 plus
                    // that image's data length.
                    dis.skipBytes(this.offsetTables[3][0]);
                    for (int l = 0; l < this.imageRefs.length; ++l) {
                        if (this.imageRefs[l] > 0 && this.images[l] == null) {
                            short size = dis.readShort();
                            byte[] data = new byte[size];
                            dis.read(data);
                            this.images[l] = Image.createImage(data, 0, size);
                            ++loaded;
                            if (this.screenState > 1) {
                                // Progress rises from 10 to 100 in equal steps: with 3 missing
                                // images it reads 40, 70 and 100.
                                this.progress = (byte)(10 + 90 * loaded / missing);
                                this.refresh();
                            }
                            continue;
                        }
                        if (l + 1 >= this.imageRefs.length) continue;
                        dis.skipBytes(this.offsetTables[3][l + 1] - this.offsetTables[3][l]);
                    }
                    // -1 hides the bar again.
                    if (this.progress >= 0) {
                        this.progress = -1;
                        this.refresh();
                    }
                    dis.close();
                    return;
                } catch (Exception e) {
                    return;
                }
            }
        }
    }

    /**
     * Draws frame `idx` of the arrangement in `base` (frame list at index 1);
     * only part `clip` is drawn unless it is negative.
     */
    final void drawVectorSprite(Graphics dc, Vector base, int x, int y, int idx, int clip) {
        if (base.size() < 2) {
            return;
        }
        int[] k = (int[])base.elementAt(1);
        this.drawSpriteSet(dc, k, x, y, idx, clip, null);
    }

    /**
     * Mirror of readArray that always writes a count prefix: null is written as count 0, which
     * readArray reads back as null, and an empty array also comes back as null. The filter selects
     * the same element types as readArray, and an unknown filter writes nothing.
     */
    protected final void writeArray(DataOutputStream dos, Object arr, int filter) throws Exception {
        int i;
        if (arr == null) {
            dos.writeShort(0);
            return;
        }
        switch (filter) {
            case 0: {
                String[] hArr = (String[])arr;
                dos.writeShort(hArr.length);
                for (i = 0; i < hArr.length; ++i) {
                    dos.writeUTF(hArr[i]);
                }
                return;
            }
            case 1: {
                int[] hArr = (int[])arr;
                dos.writeShort(hArr.length);
                for (i = 0; i < hArr.length; ++i) {
                    dos.writeInt(hArr[i]);
                }
                return;
            }
            case 2: {
                short[] hArr = (short[])arr;
                dos.writeShort(hArr.length);
                for (i = 0; i < hArr.length; ++i) {
                    dos.writeShort(hArr[i]);
                }
                return;
            }
        }
    }

    /**
     * Acts on a menu index from run(); the title menu and the in-game menu share these indices,
     * and screenState decides between the title and game variants.
     */
    private void handleMenu(int choice) {
        switch (choice) {
            case 0: {
                this.refresh();
                this.releaseSprites(this.mainSprites);
                if (!this.board.loadGame(this.screenState == 101)) {
                    this.loadSprites(1, this.mainSprites, true);
                    this.drawTip(this.getLineOf(this.strings[4], 2), null);
                    if (!this.board.newGame(true)) {
                        this.loadSprites(1, this.mainSprites, true);
                        return;
                    }
                    this.screenState = 101;
                }
                this.screenState = 101;
                return;
            }
            case 1: {
                if (this.screenState == 101) {
                    if (this.board.saveToStore()) {
                        this.drawTip(this.getLineOf(this.strings[4], 4), null);
                        break;
                    }
                    this.drawTip(this.getLineOf(this.strings[4], 5), null);
                    break;
                }
                this.refresh();
                this.releaseSprites(this.mainSprites);
                if (this.board.newGame(true)) {
                    this.screenState = 101;
                    break;
                }
                this.drawTip(this.getLineOf(this.strings[4], 3), null);
                break;
            }
            case 2: {
                // The current state is kept so runScrolling can return to it.
                byte screenState = this.screenState;
                this.screenState = 2;
                if (this.menuSprites == null) {
                    this.menuSprites = new Vector();
                }
                this.loadSprites(3, this.menuSprites, true);
                short[] bounds = new short[]{0, 0, 0, 0};
                this.computeVectorBounds(0, 0, this.menuSprites, 0, bounds);
                // Scroll steps: content rows (the illustration plus 4 pixels, then the text lines)
                // minus the rows that fit, plus 1. Example: 60-pixel art, lineSpacing 14 and three
                // text lines on a 128-pixel screen give 4 + 3 - 9 + 1 = -1, so no scrolling; a
                // positive result gets one extra step.
                int rows = (4 + bounds[3] - bounds[1]) / this.lineSpacing + this.splitLines(this.strings[2]).length - screenHeight / this.lineSpacing + 1;
                if (rows < 0) {
                    rows = 0;
                } else {
                    ++rows;
                }
                this.runScrolling(rows, screenState);
                // The help art is released and dropped once the view closes.
                this.releaseSprites(this.menuSprites);
                this.menuSprites = null;
                break;
            }
            case 3: {
                byte screenState = this.screenState;
                this.screenState = 3;
                // The credits scroll by one line per step: 20 lines with lineSpacing 14 on 128
                // pixels give 20 + 5 - 9 = 16 steps.
                int rows = this.creditLines.length + 5 - screenHeight / this.lineSpacing;
                if (rows < 0) {
                    rows = 0;
                }
                this.runScrolling(rows, screenState);
                return;
            }
            case 4: {
                // In a game this returns to the title only when board.confirmSave(true) returns
                // true; on the title it sets quit and exits the application.
                if (this.screenState == 101) {
                    if (this.board.confirmSave(true)) {
                        this.loadSprites(1, this.mainSprites, true);
                        this.screenState = 100;
                    }
                    return;
                }
                this.quit = true;
                CatMID.exitApp();
                return;
            }
            default:
                break;
        }
    }

    /**
     * Draws the soft key icons in the bottom corners and, while a menu is
     * shown, the menu itself.
     *
     * @param g graphics context.
     */
    private void drawSoftKeys(Graphics g) {
        // Without a menu or panel, parts 0 and 3 of frame 1 go in the bottom corners; with one,
        // parts 1 and 2 are used, the right one only while cancel is allowed.
        if (this.menuItems == null && this.leftItems == null) {
            this.drawVectorSprite(g, this.uiSprites, 1, screenHeight - 1, 1, 0);
            this.drawVectorSprite(g, this.uiSprites, screenWidth - 1, screenHeight - 1, 1, 3);
            return;
        }
        this.drawVectorSprite(g, this.uiSprites, 1, screenHeight - 1, 1, 1);
        if (this.showRightKey) {
            this.drawVectorSprite(g, this.uiSprites, screenWidth - 1, screenHeight - 1, 1, 2);
        }
        // The menu is not drawn while the option panel is active.
        if (this.leftItems == null) {
            this.drawMenu(g, this.menuItems, this.menuX, this.menuY, this.menuRows, this.frameTick);
        }
    }

    /** Draws text with a one-pixel shadow offset to the lower right. */
    static final void drawShadowText(String text, int x, int y, Graphics g, int color, int shadow) {
        // Anchor 20 is TOP | LEFT; the shadow is drawn first so the text covers it.
        g.setColor(shadow);
        g.drawString(text, x + 1, y + 1, 20);
        g.setColor(color);
        g.drawString(text, x, y, 20);
    }

    /**
     * Draws the option panel of runChoice(): title, separator, the visible
     * rows with the selected row highlighted, and a scroll bar when needed.
     */
    protected final void drawPanel(Graphics g) {
        // One extra row is reserved for the title.
        byte rows = (byte)(this.visibleEnd - this.firstVisible + 1);
        short panelW = (short)(this.colWidths[0] + this.colWidths[1]);
        boolean scrollable = false;
        if (this.leftItems.length > this.visibleEnd - this.firstVisible) {
            scrollable = true;
        }
        short panelH = (short)(rows * this.lineHeight + 1);
        // Example: colWidths {40, 30} on a 128-pixel screen give panel width 70 starting at x 29
        // and centerX 49, so labels start at x 33 and details end at x 91.
        byte centerX = (byte)(screenWidth - panelW + this.colWidths[0] >> 1);
        short textY = (short)((screenHeight - panelH >> 1) + 2);
        int panelY = screenHeight - panelH >> 1;
        // Until a game menu has been shown, the panel moves up by half a font height.
        if (!this.menuOpen) {
            textY -= this.font.getHeight() >> 1;
            panelY -= this.font.getHeight() >> 1;
        }
        this.drawFrame(g, screenWidth - panelW >> 1, panelY, panelW, panelH, 15466420);
        g.setColor(0);
        g.drawString(this.title, screenWidth >> 1, textY, 17);
        short rowY = (short)(textY + (this.font.getHeight() + 2));
        g.fillRect(screenWidth - panelW >> 1, rowY, panelW, 1);
        rowY = (short)(rowY + 1);
        // The scroll bar sits 2 pixels inside the panel's right edge.
        if (scrollable) {
            this.drawScrollBar(g, screenWidth - (screenWidth - panelW) / 2 - 2, rowY + 2, 1, (this.visibleEnd - this.firstVisible) * (this.fontHeight + 2) + 2, this.firstVisible, this.visibleEnd, this.leftItems.length, 0);
        }
        for (int row = this.firstVisible; row < this.visibleEnd; row++) {
            byte colX = centerX;
            if (this.selected == row) {
                g.setColor(16776960);
                // The highlight stops 4 pixels short of the edge when a scroll bar is present.
                g.fillRect(screenWidth - panelW >> 1, rowY, scrollable ? panelW - 4 : panelW, this.lineHeight);
                g.setColor(0);
            }
            short lineY = (short)(rowY + 2);
            g.drawString(this.leftItems[row], colX - this.colWidths[0] / 2 + 4, lineY, 20);
            int rightX = colX + (this.colWidths[0] / 2 + this.colWidths[1] - 2);
            // Anchor 24 is TOP | RIGHT, so details end 6 pixels left of rightX.
            g.drawString(this.rightItems[row], rightX - 6, lineY, 24);
            // While the board's pending action is 4 and board.animFrame is set, arrows beside each
            // purse row show which way money can still move.
            if (!this.handMode && this.board.animFrame > 0 && this.board.pendingAction != null && this.board.pendingAction[0] == 4) {
                switch (row) {
                    case 0:
                        if (this.board.players[this.board.currentPlayer].purse[0] > 0) {
                            this.drawVectorSprite(g, this.uiSprites, rightX - this.font.charsWidth(this.rightItems[row].toCharArray(), 0, this.rightItems[row].length()) - 6,
                                    lineY + this.font.getHeight() / 2, 2, 0);
                        }
                        if (this.board.players[this.board.currentPlayer].purse[1] > 0) {
                            this.drawVectorSprite(g, this.uiSprites, rightX - 4, lineY + this.font.getHeight() / 2, 2, 1);
                        }
                        break;
                    case 1:
                        if (this.board.players[this.board.currentPlayer].purse[1] > 0) {
                            this.drawVectorSprite(g, this.uiSprites, rightX - this.font.charsWidth(this.rightItems[row].toCharArray(), 0, this.rightItems[row].length()) - 6,
                                    lineY + this.font.getHeight() / 2, 2, 0);
                        }
                        if (this.board.players[this.board.currentPlayer].purse[0] > 0) {
                            this.drawVectorSprite(g, this.uiSprites, rightX - 4, lineY + this.font.getHeight() / 2, 2, 1);
                        }
                        break;
                    default:
                        break;
                }
            }
            rowY = (short)(lineY + (this.fontHeight + 2));
        }
        // board.drawOverlay paints over the panel.
        this.board.drawOverlay(g);
    }

    /**
     * Draws the three tile groups of `player` (rows for groups 0 and 1, the
     * hand at the bottom) and the blinking cursor of the current group.
     * Other players' hands are drawn face down until hands are revealed.
     */
    final void drawBoard(Graphics g, byte player) {
        this.drawFrame(g, 0, 0, screenWidth, screenHeight, 39168);
        // Group 0 rows: slot n sits in column n % cols and row n / cols, at x = column * cellSize
        // + cellSize / 4 and y = (row + 1) * rowHeight / 2. With cellSize 17, rowHeight 22 and
        // cols 7, slot 9 lands at x 38, y 22, then moves right by (128 - 119) / 2 = 4 to 42.
        for (byte slot = 0; slot < this.board.players[player].discards.length; slot++) {
            // The cursor's tile is left out here and drawn last, raised over its neighbours.
            if (this.tileGroup != 0 || this.tileGroup == 0 && this.cursor != slot) {
                byte[] pos = new byte[]{0, 0};
                pos[0] = (byte)(slot % this.cols);
                pos[1] = (byte)(slot / this.cols);
                short x = (short)(pos[0] * this.cellSize + this.cellSize / 4);
                short y = (short)((pos[1] + 1) * this.rowHeight / 2);
                if (x + this.cellSize > screenWidth) {
                    x -= (slot - 1) * this.cellSize;
                    y += this.rowHeight / 2;
                }
                short drawX = (short)(x + (screenWidth - this.cellSize * this.cols) / 2);
                if (this.board.players[player].discards[slot] >= 0 && this.board.players[player].discards[slot] < this.board.boardSize / 4) {
                    byte[] tile = this.board.decodeTile(this.board.players[player].discards[slot]);
                    // tile[0] picks the sprite set through tileMasks[0][14 + tile[0]], and tile[1]
                    // picks the frame.
                    this.drawSpriteSet(g, this.spriteSets[this.board.tileMasks[0][14 + tile[0]]][0], drawX, y, tile[1], -1, this.board.viewport);
                }
            }
        }
        for (byte slot = 0; slot < this.board.players[player].melds.length; slot++) {
            if (this.tileGroup != 1 || this.tileGroup == 1 && this.cursor != slot) {
                byte[] pos = new byte[]{0, 0};
                pos[0] = (byte)(slot % this.cols);
                pos[1] = (byte)(slot / this.cols);
                short x = (short)(pos[0] * this.cellSize + this.cellSize / 4);
                // Group 1 uses the same grid, starting at screenHeight / 3 + rowHeight / 4.
                short y = (short)(screenHeight / 3 + this.rowHeight / 4 + (pos[1] + 1) * this.rowHeight / 2);
                if (x + this.cellSize > screenWidth) {
                    x -= (slot - 1) * this.cellSize;
                    y += this.rowHeight / 2;
                }
                short drawX = (short)(x + (screenWidth - this.cellSize * this.cols) / 2);
                if (this.board.players[player].melds[slot] >= 0 && this.board.players[player].melds[slot] < this.board.boardSize / 4) {
                    byte[] tile = this.board.decodeTile(this.board.players[player].melds[slot]);
                    this.drawSpriteSet(g, this.spriteSets[this.board.tileMasks[0][14 + tile[0]]][0], drawX, y, tile[1], -1, this.board.viewport);
                }
            }
        }
        for (byte slot = 0; slot < this.board.players[player].hand.length; slot++) {
            // With hints on, highlighted hand tiles are skipped here and drawn raised at the end
            // instead.
            if (this.tileGroup != 2 || this.tileGroup == 2 && (!this.board.hintsActive && this.cursor != slot || this.board.hintsActive && !this.board.highlighted[slot])) {
                // Hand tiles overlap by half a width and alternate between two heights: slot 3
                // gives x = 2 * 17 / 2 + 17 - 3 = 31 and y = 85 + 11 + 11 = 107 on a 128-pixel
                // screen.
                short x = (short)((slot - 1) * this.cellSize / 2 + this.cellSize - slot);
                short y = (short)(screenHeight * 2 / 3 + this.rowHeight / 2 + slot % 2 * this.rowHeight / 2);
                if (x + this.cellSize > screenWidth) {
                    x -= (slot - 1) * this.cellSize;
                    y += this.rowHeight / 2;
                }
                short drawX = (short)(x + (screenWidth - this.cellSize * this.cols) / 2);
                if (this.board.hintsActive && this.board.highlighted[slot]) {
                    y -= this.rowHeight / 4;
                    this.drawFrame(g, drawX - this.cellSize / 2, y - this.rowHeight / 2, this.cellSize, this.rowHeight, 1414250);
                }
                if (this.board.players[player].hand[slot] >= 0 && this.board.players[player].hand[slot] < this.board.boardSize / 4) {
                    byte[] tile = this.board.decodeTile(this.board.players[player].hand[slot]);
                    // Other players' tiles are drawn face down until handsRevealed is set; player
                    // 0's tiles are always face up.
                    if (!this.board.handsRevealed && player != 0) {
                        this.drawSpriteSet(g, this.spriteSets[this.board.tileMasks[0][18]][0], drawX, y, 0, -1, this.board.viewport);
                    } else {
                        this.drawSpriteSet(g, this.spriteSets[this.board.tileMasks[0][14 + tile[0]]][0], drawX, y, tile[1], -1, this.board.viewport);
                    }
                }
            }
        }
        // Flipped on every paint, so the cursor frame below shows on every second frame.
        this.blinkOn = !this.blinkOn;
        switch (this.tileGroup) {
            case 0: {
                byte[] pos = new byte[]{0, 0};
                pos[0] = (byte)(this.cursor % this.cols);
                pos[1] = (byte)(this.cursor / this.cols);
                short x = (short)(pos[0] * this.cellSize + this.cellSize / 4);
                short y = (short)((pos[1] + 1) * this.rowHeight / 2);
                if (x + this.cellSize > screenWidth) {
                    x -= (this.cursor - 1) * this.cellSize;
                    y += this.rowHeight / 2;
                }
                short drawX = (short)(x + (screenWidth - this.cellSize * this.cols) / 2);
                // In group 0 the cursor tile is raised only when its position wrapped to the next
                // line.
                if (y > (pos[1] + 1) * this.rowHeight / 2) {
                    y -= this.rowHeight / 4;
                }
                if (this.blinkOn) {
                    this.drawFrame(g, drawX - this.cellSize / 2, y - this.rowHeight / 2, this.cellSize, this.rowHeight, 1414250);
                }
                if (this.board.players[player].discards[this.cursor] >= 0 && this.board.players[player].discards[this.cursor] < this.board.boardSize / 4) {
                    byte[] tile = this.board.decodeTile(this.board.players[player].discards[this.cursor]);
                    this.drawSpriteSet(g, this.spriteSets[this.board.tileMasks[0][14 + tile[0]]][0], drawX, y, tile[1], -1, this.board.viewport);
                }
                return;
            }
            case 1: {
                byte[] pos = new byte[]{0, 0};
                pos[0] = (byte)(this.cursor % this.cols);
                pos[1] = (byte)(this.cursor / this.cols);
                short x = (short)(pos[0] * this.cellSize + this.cellSize / 4);
                short y = (short)(screenHeight / 3 + this.rowHeight / 4 + (pos[1] + 1) * this.rowHeight / 2);
                if (x + this.cellSize > screenWidth) {
                    x -= (this.cursor - 1) * this.cellSize;
                    y += this.rowHeight / 2;
                }
                short drawX = (short)(x + (screenWidth - this.cellSize * this.cols) / 2);
                short raisedY = (short)(y - this.rowHeight / 4);
                if (this.blinkOn) {
                    this.drawFrame(g, drawX - this.cellSize / 2, raisedY - this.rowHeight / 2, this.cellSize, this.rowHeight, 1414250);
                }
                if (this.board.players[player].melds[this.cursor] >= 0 && this.board.players[player].melds[this.cursor] < this.board.boardSize / 4) {
                    byte[] tile = this.board.decodeTile(this.board.players[player].melds[this.cursor]);
                    this.drawSpriteSet(g, this.spriteSets[this.board.tileMasks[0][14 + tile[0]]][0], drawX, raisedY, tile[1], -1, this.board.viewport);
                }
                return;
            }
            case 2: {
                if (this.board.hintsActive) {
                    for (byte slot = 0; slot < this.board.players[player].hand.length; slot++) {
                        if (this.board.highlighted[slot] && this.board.players[player].hand[slot] >= 0 && this.board.players[player].hand[slot] < this.board.boardSize / 4) {
                            short x = (short)((slot - 1) * this.cellSize / 2 + this.cellSize - slot);
                            short y = (short)(screenHeight * 2 / 3 + this.rowHeight / 2 + slot % 2 * this.rowHeight / 2);
                            if (x + this.cellSize > screenWidth) {
                                x -= (slot - 1) * this.cellSize;
                                y += this.rowHeight / 2;
                            }
                            short drawX = (short)(x + (screenWidth - this.cellSize * this.cols) / 2);
                            short raisedY = (short)(y - this.rowHeight / 4);
                            this.drawFrame(g, drawX - this.cellSize / 2, raisedY - this.rowHeight / 2, this.cellSize, this.rowHeight, 1414250);
                            byte[] tile = this.board.decodeTile(this.board.players[player].hand[slot]);
                            if (!this.board.handsRevealed && player != 0) {
                                this.drawSpriteSet(g, this.spriteSets[this.board.tileMasks[0][18]][0], drawX, raisedY, 0, -1, this.board.viewport);
                            } else {
                                this.drawSpriteSet(g, this.spriteSets[this.board.tileMasks[0][14 + tile[0]]][0], drawX, raisedY, tile[1], -1, this.board.viewport);
                            }
                        }
                    }
                    return;
                }
                short x = (short)((this.cursor - 1) * this.cellSize / 2 + this.cellSize - this.cursor);
                short y = (short)(screenHeight * 2 / 3 + this.rowHeight / 2 + this.cursor % 2 * this.rowHeight / 2);
                if (x + this.cellSize > screenWidth) {
                    x -= (this.cursor - 1) * this.cellSize;
                    y += this.rowHeight / 2;
                }
                short drawX = (short)(x + (screenWidth - this.cellSize * this.cols) / 2);
                short raisedY = (short)(y - this.rowHeight / 4);
                if (this.blinkOn) {
                    this.drawFrame(g, drawX - this.cellSize / 2, raisedY - this.rowHeight / 2, this.cellSize, this.rowHeight, 1414250);
                }
                if (this.board.players[player].hand[this.cursor] >= 0 && this.board.players[player].hand[this.cursor] < this.board.boardSize / 4) {
                    byte[] tile = this.board.decodeTile(this.board.players[player].hand[this.cursor]);
                    if (!this.board.handsRevealed && player != 0) {
                        this.drawSpriteSet(g, this.spriteSets[this.board.tileMasks[0][18]][0], drawX, raisedY, 0, -1, this.board.viewport);
                    } else {
                        this.drawSpriteSet(g, this.spriteSets[this.board.tileMasks[0][14 + tile[0]]][0], drawX, raisedY, tile[1], -1, this.board.viewport);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws the info panel of runChoice(): title and the visible page of
     * name / value / extra rows, with a scroll bar when needed.
     */
    protected final void drawInfoPanel(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        // The height covers the title row plus the visible rows: seven rows at font height 12 give
        // (7 + 1) * 14 + 2 = 114.
        int panelH = (this.pageEnd - this.pageStart + 1) * (this.fontHeight + 2) + 2;
        int textX = (screenWidth - this.descWidth >> 1) + 2;
        int panelX = screenWidth - this.descWidth >> 1;
        int y = screenHeight - panelH >> 1;
        this.drawFrame(g, panelX, y, this.descWidth, panelH, 15466420);
        g.setColor(0);
        y += 2;
        g.drawString(this.descTitle, screenWidth >> 1, y, 17);
        int rowY = y + (this.fontHeight + 2);
        for (int row = this.pageStart; row < this.pageEnd; row++) {
            int x = textX;
            g.drawString(this.descNames[row], x, rowY, 20);
            // Values are right-aligned at the mirror of the left text margin, 4 pixels further in
            // with a scroll bar; extras are right-aligned further left by the value's estimated
            // width.
            int rightX = screenWidth - x;
            if (this.pageEnd - this.pageStart < this.descNames.length) {
                rightX -= 4;
            }
            if (this.descValues[row].length() > 0) {
                g.drawString(this.descValues[row], rightX, rowY, 24);
                rightX -= this.descValues[row].length() * this.fontHeight;
            }
            g.drawString(this.descExtras[row], rightX, rowY, 24);
            rowY += this.fontHeight + 2;
        }
        int barX = screenWidth - (screenWidth - this.descWidth >> 1) - 2;
        if (this.pageEnd - this.pageStart < this.descNames.length) {
            this.drawScrollBar(g, barX, (screenHeight - panelH >> 1) + 2 + this.fontHeight + 2, 1, (this.pageEnd - this.pageStart) * (2 + this.fontHeight) - 4, this.pageStart, this.pageEnd, this.descNames.length, 0);
        }
        this.board.drawOverlay(g);
    }

    /**
     * Draws a vertical scroll bar with a 5x5 thumb for the visible range
     * [first, end) of `total` entries.
     */
    final void drawScrollBar(Graphics g, int x, int y, int w, int h, int first, int end, int total, int color) {
        int oldColor = g.getColor();
        g.setColor(color);
        int below = total - end;
        // step is the track length per hidden row, and the thumb rises from the bottom by step for
        // each row still below. With 10 rows, rows 2 to 7 visible and h 50, step is 10 and the
        // thumb sits at y + 50 - 30 - 2 = y + 18; at the top of the list it sits at y. Callers use
        // it only when total exceeds the visible count, since step divides by the number of hidden
        // rows.
        int step = h / (total - (end - first));
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(x, y, w, h);
        if (below == total - (end - first)) {
            g.fillRect(x - 2, y, 5, 5);
        } else {
            g.fillRect(x - 2, y + h - step * below - 2, 5, 5);
        }
        // Restores the caller's colour.
        g.setColor(oldColor);
    }

}
