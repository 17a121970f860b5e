/*
 * Runs a MIDP block-dropping puzzle game on one full-screen canvas: a loader thread reads packed
 * resources behind a timed splash, then repaints in a loop without pausing, and each paint calls
 * tick. tick first runs any queued command, then applies any pending screen switch, and otherwise
 * draws the active screen: splash (100), game (101) or a table-driven menu (120 and up). Nearly
 * all state is static and shared between the loader thread, paint and the key callbacks, and every
 * draw helper writes through currentGraphics, so a target must be selected before drawing.
 * Settings and the save slot persist through RecordStore, with one record per store.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// Full-screen menu and gameplay canvas; runs a single game loop thread and manages settings, saves, and media.
public final class BlockPuzzleCanvas extends Canvas implements Runnable {

    /**
     * Graphics handed to the latest paint call; selectPaintTarget routes drawing here, so gameplay
     * draws straight to the screen.
     */
    public static Graphics paintGraphics;

    /**
     * Target used by every draw helper in this class; switched between the paint Graphics and the
     * back buffer.
     */
    public static Graphics currentGraphics;

    /**
     * Off-screen 240x320 image for menu pages; startLevel drops and recreates it, so
     * bufferGraphics must be refreshed whenever it changes.
     */
    public static Image backBuffer = Image.createImage(240, 320);

    public static Graphics bufferGraphics = backBuffer.getGraphics();

    /**
     * Sub-image table, read by loadSpriteData as parallel arrays indexed by sub id: source image
     * slot, region x, y, width, height and a drawRegion transform.
     */
    public static byte[] subImageIds;

    public static byte[] subX;

    public static byte[] subY;

    public static byte[] subWidth;

    public static byte[] subHeight;

    public static short[] subTransforms;

    /**
     * For each sprite frame, the index of its first entry in the part arrays; parts run on until a
     * negative partSubIds entry.
     */
    public static short[] frameParts;

    public static byte[] partX;

    public static byte[] partY;

    /**
     * Part table: each part names a sub id and its x,y offset from the frame origin.
     */
    public static short[] partSubIds;

    /**
     * Image slots: 0 and 5 hold splash pictures, 1 the menu background, 2 and 3 are loaded from
     * the packed resource for sprite data, and 4 briefly holds the board art.
     */
    public static final Image[] images = new Image[6];

    private static final int[] anchorTable = {
        20, 17, 24, 0, 6, 3, 10, 0, 36, 33, 40
    };

    /**
     * Per alignment code, the shift applied to a width or height before negating it: code 1 halves
     * it (centre), code 2 uses it whole (right or bottom), and code 3 shifts by 31, which gives 0
     * for any non-negative size.
     */
    private static final int[] shiftAmounts = {
        31, 1, 0
    };

    /**
     * Start offset of each string in textData; string i covers textOffsets[i] up to textOffsets[i
     * + 1].
     */
    public static short[] textOffsets;

    public static byte[] textData;

    private static final byte[][] glyphX = new byte[1][];

    private static final byte[][] glyphY = new byte[1][];

    private static final byte[][] glyphWidths = new byte[1][];

    /**
     * Per glyph set: line height, the advance used for negative (non-drawn) codes, and the extra
     * spacing added after every glyph.
     */
    private static final byte[] glyphHeights = new byte[1];

    private static final byte[] fallbackAdvances = new byte[1];

    private static final byte[] advanceOffsets = new byte[1];

    private static final Image[] fontSheets = new Image[1];

    public static int colorHud = 0x2c4f58;

    public static int colorAccent = 0x508f9f;

    public static int colorText = 0x6ad2ec;

    public static int colorHighlight = 0;

    public static int colorBarFill = 0x6ad2ec;

    public static int colorBarThumb = 0x36616b;

    public static int colorBarBack = 0;

    public static int colorProgress = 0x6ad2ec;

    public static int colorPanel = 0x332f71;

    public static int colorBorder;

    public static int colorBackupR;

    public static int colorBackupX;

    public static int colorBackupJ;

    public static final byte[] rowLayouts = {
        1, 1, 2, 2
    };

    public static final byte[] rowAligns = {
        1, 0, 0, 1, 0
    };

    public static final byte[] rowStyles = {
        0, 0, 0, 0, 0
    };

    public static final byte[] rowHeights = {
        10, 10, 10, 10
    };

    public static final byte[] rowInsets = {
        1, 1, 0, 1
    };

    public static int spareCounter = 0;

    public static long splashDeadline;

    /**
     * Splash progress: 4 draws nothing, 0 shows the first picture, 1 waits on it, 5 shows the
     * second picture, 6 waits on it, 2 draws the loading background with an empty bar, and 3
     * refreshes the bar.
     */
    private static int splashState = 4;

    /**
     * Loading steps done so far; a full load with all four tunes reaches 11, the denominator of
     * the progress bar.
     */
    public static int loadingStep = 0;

    public static int barStartStep = 0;

    public static boolean scrollable;

    public static boolean centeredMode;

    public static int layoutType;

    public static int rowHeight;

    public static int rowOffset;

    public static int sideMargin;

    public static int contentRight;

    public static int rowWidth;

    public static int slideOffset;

    public static int rowAlign;

    public static int rowsTop;

    public static int rowStyle;

    /**
     * Active menu table: [0] layout index, [1] title text (0 means no title), [2] and [3] soft-key
     * labels, [4] selected row, [5] right-key command, then row text ids, then one command per
     * row.
     */
    public static short[] currentMenu;

    /**
     * Bit n set means row n is locked: it is not drawn and selection skips it.
     */
    public static int lockedMask;

    public static int rowCount;

    public static int scrollIndex;

    /**
     * Rows that fit between the title and bottom edge; on the main menu (120) it holds the
     * previously selected row instead, for the slide animation.
     */
    public static int visibleRows;

    /**
     * Row to select when the next menu is built; -1 means keep the table's stored selection.
     */
    public static int pendingSelect = -1;

    private static long lastRepeatTime;

    private static long pressStartTime;

    public static byte[] textBytes;

    public static int textStart;

    public static int textEnd;

    /**
     * Start index in textData of each wrapped line; one extra entry marks the end of the last
     * line.
     */
    private static final int[] lineStarts = new int[100];

    private static final int[] breakRows = new int[10];

    private static int breakCount;

    /**
     * Active screen: 100 splash, 101 game, 120 and up menus.
     */
    public static int screenMode = 100;

    /**
     * Screen or command requested for the next tick; 0 means none. Values of 200 and up are
     * commands run one tick later.
     */
    public static int pendingScreen = 0;

    /**
     * Command from 200 up, taken from pendingScreen and run on the next tick, so the busy sprite
     * is painted first.
     */
    public static int queuedCommand = 0;

    private static final short[] settingsTable = new short[]{
        1, 4, 13, 14, 0, 3, 8, 9, 10, 2, 1, 6
    };

    /**
     * Menu tables indexed by screen id minus 120. Layout of entries as in currentMenu; command
     * values of 100 and above switch screen, lower ones run at once.
     */
    public static short[][] menuTables = new short[][]{{0, 1, 0x0d, 0, 0, 0, 2, 3, 4, 5, 6, 7, 4, 5, 0x79, 0x7c, 0x7a, 0xc8}, settingsTable, {3, 6, 0, 0x0e, 0, 0x78, 0x12}, {0, 0x0e, 0, 0x78}, {2, 5, 0, 0x0e, 0, 0x78, 0x11}};

    private static boolean menuDirty;

    private static boolean musicStarted;

    public static boolean hasSavedGame;

    /**
     * Bit (1 << action) for the key last pressed; cleared in paint after a release, so only one
     * action is ever held.
     */
    public static int keyMask;

    public static boolean gameInProgress;

    public static boolean clearAnimation = true;

    /**
     * Game phase: 0 set up level, 1 playing, 2 level complete, 4 clear animation, 5 score a clear,
     * 6 full redraw then resume, 7 final screen, 8 stage intro, 100 game over.
     */
    public static int gameState;

    public static int resumeState;

    public static boolean paused;

    public static final int[] pieceRotations = {
        2, 1, 4, 4, 2, 2, 4
    };

    public static final int[] tileIds = {
        0x0b, 0x0c, 0x0d, 0x0e, 0x0f, 0x10, 0x11
    };

    /**
     * For each of the seven piece types, one 16-bit mask per rotation; bit row*4+col marks a
     * filled cell of the 4x4 box.
     */
    public static short[][] pieceShapes;

    public static int pieceType;

    public static int nextPieceType;

    public static int pieceRotation;

    public static int sameTypeCount;

    public static int pieceX;

    public static int pieceY;

    /**
     * Board cells as board[column][row], 10 columns by 20 rows; -1 is empty, otherwise the piece
     * type, which picks a tile frame through tileIds.
     */
    public static byte[][] board;

    public static int labelX;

    public static int hudX;

    public static int hudY;

    /**
     * Held or queued moves: 1 left, 2 right, 4 rotate (one-shot), 8 soft drop.
     */
    public static byte pendingKeys;

    public static java.util.Random random;

    public static long lastFallTime;

    public static long lastLeftTime;

    public static long lastRightTime;

    public static long lastDownTime;

    public static long stateStartTime;

    public static int fallInterval = 650;

    public static int moveInterval = 100;

    public static int softDropInterval = 50;

    public static Image boardImage;

    public static Graphics boardGraphics;

    public static Image levelBackground;

    public static int levelProgress;

    public static int levelTarget;

    public static int linesCleared;

    public static int maxLevel;

    public static int level;

    public static int stage;

    /**
     * Full rows found so far, in ascending order, consumed by the clear step.
     */
    public static int[] clearedRows;

    public static int clearedCount;

    public static int dropRow;

    public static int dropCol = -1;

    public static int dropSourceRow;

    public static int dropPixelX;

    public static int dropPixelY;

    public static int slowSpeed = 7;

    public static int fastSpeed = 13;

    public static int dropSpeed;

    /**
     * Tiles still to drop in the clear animation, starting at ten per cleared row.
     */
    public static int clearCountdown;

    public static int savedClipX;

    public static int savedClipY;

    public static int savedClipW;

    public static int savedClipH;

    public static boolean repaintDone;

    /**
     * Job for the next started thread; startThread waits until run has taken the previous job and
     * reset this to 0.
     */
    public static int threadAction = 0;

    /**
     * Vibration length in milliseconds per sound index; only index 3 vibrates.
     */
    private static final int[] vibrateDurations = {0, 0, 0, 1000};

    private static final javax.microedition.media.Player[] musicPlayers = new javax.microedition.media.Player[4];

    /**
     * Index of the player last started; -1 before any, so stopSound's array access throws and the
     * catch absorbs it.
     */
    private static int currentSound = -1;

    public static BlockPuzzleCanvas instance;

    public static boolean soundOn = true;

    public static boolean vibrateOn = true;

    private static boolean keyUpPending;

    /**
     * Points currentGraphics at the screen and resets the clip to the full 240x320 area, so a clip
     * left by earlier drawing does not carry over.
     */
    public static final void selectPaintTarget() {
        currentGraphics = paintGraphics;
        setClipRect(0, 0, 240, 320);
    }

    /**
     * Same as selectPaintTarget but for the back buffer.
     */
    public static final void selectBufferTarget() {
        currentGraphics = bufferGraphics;
        setClipRect(0, 0, 240, 320);
    }

    public static final void drawBackBuffer(int x, int y) {
        currentGraphics.drawImage(backBuffer, x, y, 20);
    }

    /**
     * Reads the sprite tables in order: sub count and six sub arrays, frame count and frame
     * starts, part count and three part arrays. On a read error it stops quietly, leaving any
     * later tables unset.
     */
    public static final void loadSpriteData(DataInputStream input) {
        try {
            short subCount = input.readShort();
            System.out.println(new StringBuffer().append(subCount).append(" subs.").toString());
            subImageIds = readBytes(input, subCount);
            subX = readBytes(input, subCount);
            subY = readBytes(input, subCount);
            subWidth = readBytes(input, subCount);
            subHeight = readBytes(input, subCount);
            subTransforms = readShorts(input, subCount);
            short frameTotal = input.readShort();
            System.out.println(new StringBuffer().append(frameTotal).append(" frames.").toString());
            frameParts = readShorts(input, frameTotal);
            short partTotal = input.readShort();
            System.out.println(new StringBuffer().append(partTotal).append(" parts.").toString());
            partSubIds = readShorts(input, partTotal);
            partX = readBytes(input, partTotal);
            partY = readBytes(input, partTotal);
        } catch (Exception e) {
        }
    }

    public static final Image loadImage(String path) {
        Image image = null;
        try {
            image = Image.createImage(path);
        } catch (Exception e) {
        }
        return image;
    }

    public static final void setImageSlot(int slot, String path) {
        images[slot] = loadImage(path);
    }

    public static final void loadImageSlot(DataInputStream input, int slot) {
        try {
            images[slot] = readPngImage(input);
        } catch (Exception e) {
        }
    }

    /**
     * Copies one length-prefixed block: a short length, then length + 4 bytes. A length of -1
     * marks an absent block and writes nothing; otherwise it writes the length and type as ints
     * followed by the bytes read.
     */
    private static final void copyChunk(DataInputStream input, DataOutputStream output, int chunkType) throws Exception {
        short chunkLength = input.readShort();
        if (chunkLength == -1) {
            return;
        }
        byte[] chunk = new byte[chunkLength + 4];
        input.readFully(chunk);
        output.writeInt(chunkLength);
        output.writeInt(chunkType);
        output.write(chunk);
    }

    /**
     * Rebuilds a whole image file in memory: a fixed eight-byte header, four blocks copied through
     * copyChunk with fixed type words, and a fixed trailer, then decodes the result with
     * Image.createImage. The blocks must appear in the input in this order.
     */
    public static final Image readPngImage(DataInputStream input) throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        output.writeInt(-1991225785);
        output.writeInt(218765834);
        copyChunk(input, output, 1229472850);
        copyChunk(input, output, 1347179589);
        copyChunk(input, output, 1951551059);
        copyChunk(input, output, 1229209940);
        output.writeInt(0);
        output.writeInt(1229278788);
        output.writeInt(-1371381630);
        return Image.createImage(bytes.toByteArray(), 0, bytes.size());
    }

    /**
     * Drops the slot reference and requests garbage collection so the picture's memory can be
     * freed before the next load.
     */
    public static final void releaseImage(int slot) {
        images[slot] = null;
        System.gc();
    }

    public static final void drawImageSlot(int slot, int x, int y, int anchor) {
        currentGraphics.drawImage(images[slot], x, y, anchor);
    }

    public static final void drawImageSlotAtOrigin(int slot) {
        currentGraphics.drawImage(images[slot], 0, 0, 20);
    }

    /**
     * Offset for alignment: with index 1 and value 50 this gives -(50 >>> 1) = -25, with index 2
     * it gives -50, and with index 3 it gives 0.
     */
    public static final int shiftValue(int index, int value) {
        return -(value >>> shiftAmounts[index]);
    }

    /**
     * Draws each part of the frame in turn, placing the sub-image region at the part offset with
     * its stored transform; 20 is the MIDP TOP|LEFT anchor.
     */
    public static final void drawSpriteFrame(int frame, int x, int y) {
        for (int part = frameParts[frame]; partSubIds[part] >= 0; part++) {
            currentGraphics.drawRegion(images[subImageIds[partSubIds[part]]], subX[partSubIds[part]], subY[partSubIds[part]], subWidth[partSubIds[part]], subHeight[partSubIds[part]], subTransforms[partSubIds[part]], x + partX[part], y + partY[part], 20);
        }
    }

    public static final void setClipRect(int x, int y, int width, int height) {
        currentGraphics.setClip(x, y, width, height);
    }

    public static final void setDrawColor(int color) {
        currentGraphics.setColor(color);
    }

    public static final void fillRectangle(int x, int y, int width, int height) {
        currentGraphics.fillRect(x, y, width, height);
    }

    /**
     * Reads a count of offsets, then a byte count and the string bytes; the offset table holds one
     * more entry than there are strings, because getTextLength reads index + 1.
     */
    public static final void loadTextData(DataInputStream input) throws Exception {
        textOffsets = readShorts(input, input.readUnsignedShort());
        textData = readBytes(input, input.readUnsignedShort());
        System.out.println(new StringBuffer().append("numtexts=").append(textOffsets.length).toString());
    }

    public static final int getTextLength(int index) {
        return textOffsets[index + 1] - textOffsets[index];
    }

    /**
     * Counts digits first, then fills the array from the right with digit values 0 to 9, which the
     * glyph tables use as glyph codes. Example: 305 gives count 3 and digits {3, 0, 5}; 0 gives
     * one digit. The array must hold at least count entries.
     */
    public static final int writeDecimalDigits(byte[] digits, int value) {
        int count = 0;
        int rest = value;
        do {
            count++;
        } while ((rest /= 10) != 0);
        int position = count;
        int remaining = value;
        do {
            digits[--position] = (byte) (remaining % 10);
            remaining /= 10;
        } while (position > 0);
        return count;
    }

    /**
     * Loads a glyph set once; later calls with the same set return at once without reading, so the
     * caller must not expect the stream to advance.
     */
    public static final void loadGlyphSet(DataInputStream input, int set) throws Exception {
        if (fontSheets[set] == null) {
            int count = input.readUnsignedByte();
            glyphX[set] = readBytes(input, count);
            glyphY[set] = readBytes(input, count);
            glyphWidths[set] = readBytes(input, count);
            glyphHeights[set] = input.readByte();
            fallbackAdvances[set] = input.readByte();
            advanceOffsets[set] = (byte) (1 - input.readByte());
            fontSheets[set] = readPngImage(input);
        }
    }

    /**
     * Bytes from -128 to -13 become glyph indexes 128 to 243 through & 255; codes -12 to -1 stay
     * negative and get the set's fallback advance. Example: -20 becomes 236.
     */
    public static final int getGlyphAdvance(int set, int code) {
        if (code <= -13) {
            code &= 255;
        }
        return (code < 0 ? fallbackAdvances[set] : glyphWidths[set][code]) + advanceOffsets[set];
    }

    /**
     * Draws only non-negative codes, so control codes such as line breaks take up space without
     * drawing anything, then returns the advance for the caller to add to x.
     */
    private static final int drawGlyph(int set, int code, int x, int y) {
        if (code <= -13) {
            code &= 255;
        }
        if (code >= 0) {
            currentGraphics.drawRegion(fontSheets[set], glyphX[set][code], glyphY[set][code], glyphWidths[set][code], glyphHeights[set], 0, x, y, 20);
        }
        return getGlyphAdvance(set, code);
    }

    public static final int measureBytes(int set, byte[] text, int start, int end) {
        int total = 0;
        for (int index = start; index < end; index++) {
            total += getGlyphAdvance(set, text[index]);
        }
        return total;
    }

    /**
     * Total advance minus one spacing gap, since the last glyph needs no trailing gap.
     */
    public static final int measureText(int set, byte[] text, int start, int end) {
        return measureBytes(set, text, start, end) - advanceOffsets[set];
    }

    public static final int measureTextIndex(int set, int index) {
        return measureText(set, textData, textOffsets[index], textOffsets[index + 1]);
    }

    public static final int getGlyphHeight(int set) {
        return glyphHeights[set];
    }

    /**
     * The low two bits of align set horizontal alignment and the bits above them set vertical
     * alignment, both through shiftValue. Example: align 10 shifts left by the full width and up
     * by the full height (right-bottom), and align 5 centres in both directions.
     */
    public static final void drawText(int set, byte[] text, int start, int end, int x, int y, int align) {
        if ((align & 3) != 0) {
            x += shiftValue(align & 3, measureText(set, text, start, end));
        }
        if (align > 3) {
            y += shiftValue(align >>> 2, getGlyphHeight(set));
        }
        for (int index = start; index < end; index++) {
            x += drawGlyph(set, text[index], x, y);
        }
    }

    public static final void drawTextIndex(int set, int index, int x, int y, int align) {
        drawText(set, textData, textOffsets[index], textOffsets[index + 1], x, y, align);
    }

    /**
     * Digits are drawn from a fresh ten-byte array; any int of ten or fewer digits fits.
     */
    public static final void drawNumber(int set, int value, int x, int y, int align) {
        byte[] digits = new byte[10];
        drawText(set, digits, 0, writeDecimalDigits(digits, value), x, y, align);
    }

    public static final DataInputStream openResource(String name) {
        return new DataInputStream(instance.getClass().getResourceAsStream(name));
    }

    public static final byte[] readBytes(DataInputStream input, int count) throws Exception {
        byte[] values = new byte[count];
        input.readFully(values);
        return values;
    }

    public static final short[] readShorts(DataInputStream input, int count) throws Exception {
        short[] values = new short[count];
        for (int index = 0; index < count; index++) {
            values[index] = input.readShort();
        }
        return values;
    }

    /**
     * Returns the first record of the store, or null when the store is missing or unreadable;
     * callers treat null as no data.
     */
    public static final DataInputStream readRecordStream(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                byte[] record = store.getRecord(1);
                return new DataInputStream(new java.io.ByteArrayInputStream(record));
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Deletes the store before recreating it, so the new store holds just this record and it gets
     * record id 1, the one readRecordStream reads.
     */
    public static void saveRecord(String name, java.io.ByteArrayOutputStream bytes) {
        try {
            deleteRecord(name);
            RecordStore store = RecordStore.openRecordStore(name, true);
            try {
                store.addRecord(bytes.toByteArray(), 0, bytes.size());
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    public static void deleteRecord(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    /**
     * Blocks the calling thread until paint has run tick and set repaintDone, so the loader knows
     * a splash change is on screen.
     */
    public static final void repaintAndWait() {
        repaintDone = false;
        instance.repaint();
        instance.serviceRepaints();
        while (!repaintDone) {
            Thread.yield();
        }
    }

    /**
     * Waits until the previous thread has read its job, then sets the new job and starts a thread
     * on the canvas, whose run consumes it.
     */
    public static final void startThread(int action) {
        while (threadAction != 0) {
            Thread.yield();
        }
        threadAction = action;
        new Thread(instance).start();
    }

    public static final void quitApp() {
        stopSound();
        try {
            MainMidlet.instance.destroyApp(false);
        } catch (Exception e) {
        }
    }

    /**
     * Rows of the given height that fit between start and end, minus six pixels. Example: (307 -
     * 13 - 6) / 10 = 28.
     */
    public static final int calcSlotCount(int start, int end, int step) {
        return (end - start - 6) / step;
    }

    /**
     * Clears the whole back buffer to the HUD colour, then draws the title centred at the top and
     * the two soft-key labels in the bottom corners.
     */
    public static final void drawStatusBar(int titleIndex, int leftIndex, int rightIndex) {
        selectBufferTarget();
        setDrawColor(colorHud);
        fillRectangle(0, 0, 240, 320);
        drawTextIndex(0, titleIndex, 120, 2, 1);
        drawTextIndex(0, leftIndex, 8, 318, 8);
        drawTextIndex(0, rightIndex, 232, 318, 10);
    }

    /**
     * Fills the box with the accent colour, outlines it one pixel wide in the border colour, and
     * places corner sprite frames 0 to 3 at the four corners.
     */
    public static final void drawBorder(int x1, int y1, int x2, int y2) {
        setDrawColor(colorAccent);
        int width = x2 - x1;
        int height = y2 - y1;
        fillRectangle(x1, y1, width, height);
        setDrawColor(colorBorder);
        fillRectangle(x1, y1, width, 1);
        fillRectangle(x1, y2 - 1, width, 1);
        fillRectangle(x1, y1, 1, height);
        fillRectangle(x2 - 1, y1, 1, height);
        drawSpriteFrame(0, x1, y1);
        drawSpriteFrame(1, x2, y1);
        drawSpriteFrame(2, x1, y2);
        drawSpriteFrame(3, x2, y2);
    }

    /**
     * Maps key codes to MIDP game actions, or to the private actions 20 and 21. Code -6 gives 20
     * only during play and acts as FIRE elsewhere; unlisted codes give 0.
     */
    public static final int mapKeyToAction(int keyCode) {
        int action = 0;
        switch (keyCode) {
            case -7:
                action = 21;
                break;
            case -6:
                if (screenMode == 101) {
                    action = 20;
                } else {
                    action = FIRE;
                }
                break;
            case KEY_NUM8:
            case -2:
                action = DOWN;
                break;
            case KEY_NUM6:
            case -4:
                action = RIGHT;
                break;
            case KEY_NUM5:
            case -5:
                action = FIRE;
                break;
            case KEY_NUM4:
            case -3:
                action = LEFT;
                break;
            case KEY_NUM2:
            case -1:
                action = UP;
                break;
        }
        return action;
    }

    /**
     * Loader job: reads the packed resource in a fixed order (two images, sprites, glyphs, texts,
     * colours, level count), then music, settings, save check and board tables, calling
     * advanceLoading between steps to move the splash along. Ends by requesting the main menu.
     */
    public static final void initGame() {
        loadSplash();
        DataInputStream input = openResource("/d");
        loadImageSlot(input, 2);
        advanceLoading();
        loadImageSlot(input, 3);
        advanceLoading();
        loadSpriteData(input);
        advanceLoading();
        try {
            loadGlyphSet(input, 0);
            advanceLoading();
            loadTextData(input);
            advanceLoading();
            colorHud = input.readInt();
            colorAccent = input.readInt();
            colorText = input.readInt();
            colorHighlight = input.readInt();
            colorBarFill = input.readInt();
            colorBarThumb = input.readInt();
            colorPanel = input.readInt();
            maxLevel = input.readByte();
        } catch (Exception e) {
        }
        try {
            input.close();
        } catch (Exception e) {
        } finally {
            input = null;
            System.gc();
        }
        // The border and the three backup colours all start as the loaded text colour.
        colorBorder = colorText;
        colorBackupR = colorText;
        colorBackupX = colorText;
        colorBackupJ = colorText;
        loadMusic();
        loadSettings();
        advanceLoading();
        // Only checks that a save record can be read; its content is read later by loadGame.
        hasSavedGame = readRecordStream("PBT_GAMESAVE") != null;
        initBoardTables();
        advanceLoading();
        finishLoading();
        pendingScreen = 120;
    }

    /**
     * Shows the first splash picture and waits for it to be painted, so it can be released right
     * away; the second picture is loaded for later.
     */
    private static final void loadSplash() {
        setImageSlot(0, "/i0.png");
        splashState = 0;
        repaintAndWait();
        releaseImage(0);
        setImageSlot(5, "/i5.png");
    }

    /**
     * Counts one step and moves the splash on when a timed picture has run its time. At step 11 it
     * does nothing, because finishLoading then handles the last changes itself; in state 3 it
     * repaints to advance the bar.
     */
    public static final void advanceLoading() {
        loadingStep++;
        if (splashState == 1 && System.currentTimeMillis() > splashDeadline) {
            if (loadingStep == 11) {
                return;
            }
            splashState = 5;
            barStartStep = loadingStep;
            repaintAndWait();
            releaseImage(5);
        } else if (splashState == 6 && System.currentTimeMillis() > splashDeadline) {
            if (loadingStep == 11) {
                return;
            }
            setImageSlot(1, "/i1.jpg");
            createBoardImage();
            splashState = 2;
            repaintAndWait();
        } else if (splashState == 3) {
            repaintAndWait();
        }
    }

    /**
     * Called from tick on screen 100: each state draws once and moves to its waiting state,
     * setting the time its picture must stay. State 2 falls through into 3, so the first bar frame
     * is drawn along with its background.
     */
    public static final void drawSplash() {
        long now = System.currentTimeMillis();
        switch (splashState) {
            case 0:
                splashState = 1;
                drawImageSlot(0, 0, 0, 20);
                splashDeadline = now + 3000L;
                break;
            case 2:
                splashState = 3;
                drawImageSlot(1, 0, 0, 20);
                setDrawColor(colorBarBack);
                fillRectangle(4, 302, 232, 17);
            case 3:
                setDrawColor(colorProgress);
                // Progress covers only the steps taken since the bar first appeared. Example:
                // barStartStep 4 and loadingStep 8 give 230*4/7 = 131 px.
                fillRectangle(5, 303, 230 * (loadingStep - barStartStep) / (11 - barStartStep), 15);
                break;
            case 5:
                splashState = 6;
                setDrawColor(0);
                fillRectangle(0, 0, 240, 320);
                drawImageSlot(5, 0, 0, 20);
                splashDeadline = now + 2500L;
                break;
        }
    }

    /**
     * Waits out whatever splash time remains. If the first picture is still up, it shows the
     * second picture and then waits on that as well, so the menu background and board image are
     * always made before the menu appears.
     */
    private static final void finishLoading() {
        if (splashState == 1) {
            while (System.currentTimeMillis() <= splashDeadline) {
                Thread.yield();
            }
            splashState = 5;
            repaintAndWait();
            releaseImage(5);
        }
        if (splashState == 6) {
            while (System.currentTimeMillis() <= splashDeadline) {
                Thread.yield();
            }
            setImageSlot(1, "/i1.jpg");
            createBoardImage();
        }
    }

    /**
     * Builds the menu for pendingScreen. Layouts 0 and 1 use rows from the table; layout 2 wraps
     * one long text into lines. It then picks a selectable row, sizes the rows and draws title,
     * frame and visible rows into the back buffer. The main menu (120) skips the row layout and
     * draws its own single item in drawRowView.
     */
    public static final void prepareMenu() {
        currentMenu = menuTables[pendingScreen - 120];
        short layout = currentMenu[0];
        centeredMode = false;
        sideMargin = 12;
        switch (layoutType = rowLayouts[layout]) {
            case 1:
                centeredMode = true;
                layoutType = 0;
            case 0:
                // Table entries after the six header fields are split evenly between row texts and
                // row commands. Example: the main table has 18 entries, so 6 rows.
                rowCount = (currentMenu.length - 6) >> 1;
                break;
            case 2:
                short textIndex = currentMenu[6];
                textBytes = textData;
                textStart = textOffsets[textIndex];
                textEnd = textOffsets[textIndex + 1];
                sideMargin = 8;
                layoutLines();
                break;
        }
        if (pendingSelect >= 0) {
            currentMenu[4] = (short) pendingSelect;
            pendingSelect = -1;
        }
        // Moves the selection forward past locked rows, wrapping to 0; if every row were locked
        // this loop would not end.
        while ((lockedMask & (1 << currentMenu[4])) != 0) {
            if (++currentMenu[4] >= rowCount) {
                currentMenu[4] = 0;
            }
        }
        if (pendingScreen == 120) {
            visibleRows = 0;
            pressStartTime = 0L;
        } else {
            rowStyle = rowStyles[layout];
            // Without a title, rows start at y 3; with one, at y 13.
            int top = currentMenu[1] == 0 ? 3 : 13;
            rowHeight = rowHeights[layout];
            visibleRows = calcSlotCount(top, 307, rowHeight);
            // Centred menus scroll so the selection sits mid-list, clamped so the list neither
            // starts before row 0 nor ends early; other layouts start at the top.
            scrollIndex = centeredMode ? Math.max(0, Math.min(rowCount - visibleRows, currentMenu[4] - (visibleRows >> 1))) : 0;
            scrollable = rowCount > visibleRows;
            int shown = Math.min(rowCount, visibleRows);
            // Centres the visible rows vertically. Example: 3 rows of 10 px under a title give (13
            // + 307 - 30) >> 1 = 145.
            rowsTop = (top + 307 - shown * rowHeight) >> 1;
            rowAlign = rowAligns[layout];
            rowOffset = rowInsets[layout];
            contentRight = 240 - sideMargin;
            rowWidth = 224;
            int right = 237;
            if (scrollable) {
                rowWidth -= 4;
                contentRight -= 4;
                right -= 4;
            }
            slideOffset = rowAlign == 0 ? sideMargin : (sideMargin + contentRight) >> 1;
            drawStatusBar(currentMenu[1], currentMenu[2], currentMenu[3]);
            drawBorder(3, top, right, 307);
            for (int row = scrollIndex; row < scrollIndex + shown; row++) {
                drawRowItem(row, true, false, false);
            }
        }
    }

    /**
     * Draws the newly exposed row into its ring slot of the back buffer; drawRowView's wrapped
     * copy then shows it in the right place.
     */
    private static final void scrollUp() {
        if (scrollIndex > 0) {
            selectBufferTarget();
            drawRowItem(--scrollIndex, true, true, false);
        }
    }

    private static final void scrollDown() {
        if (scrollIndex + visibleRows < rowCount) {
            selectBufferTarget();
            drawRowItem(scrollIndex++ + visibleRows, true, true, false);
        }
    }

    /**
     * Key repeat gate: the first call passes and schedules the next pass 400 ms later, after which
     * it passes every 160 ms. Resetting lastRepeatTime to 0 restarts this.
     */
    private static final boolean repeatReady() {
        long now = System.currentTimeMillis();
        if (now < lastRepeatTime) {
            return false;
        }
        lastRepeatTime = lastRepeatTime == 0L ? now + 400L : lastRepeatTime + 160L;
        return true;
    }

    /**
     * Main menu: draws the background, the direction arrows (the pressed frame for the first 300
     * ms), and the selected item sliding in while the previous item slides out. Other menus:
     * scroll by held keys or to follow the selection, copy the back buffer to the screen, then add
     * the highlight, setting marks and scroll bar.
     */
    public static final void drawRowView() {
        if (screenMode == 120) {
            long elapsed = System.currentTimeMillis() - pressStartTime;
            drawImageSlotAtOrigin(1);
            boolean quick = elapsed < 300L;
            drawSpriteFrame(quick && slideOffset < 0 ? 8 : 7, 15, 311);
            drawSpriteFrame(quick && slideOffset > 0 ? 10 : 9, 225, 311);
            setClipRect(18, 0, 204, 320);
            // Linear slide over 400 ms. Example: from -204 at 100 ms gives -204 + 204 * 100 / 400
            // = -153.
            int slide = interpolate(slideOffset, 0, 400, elapsed);
            drawTextIndex(0, currentMenu[currentMenu[4] + 6], 120 + slide, 311, 5);
            if (slide != 0) {
                // visibleRows holds the previous selection here, set by handleRowKey.
                drawTextIndex(0, currentMenu[visibleRows + 6], 120 + slide - slideOffset, 311, 5);
            }
            setClipRect(0, 0, 240, 320);
            return;
        }
        if (!centeredMode) {
            if ((keyMask & 2) != 0) {
                if (!repeatReady()) {
                    return;
                }
                scrollUp();
            } else if ((keyMask & 64) != 0) {
                if (!repeatReady()) {
                    return;
                }
                scrollDown();
            } else {
                lastRepeatTime = 0L;
            }
        } else {
            while (currentMenu[4] < scrollIndex) {
                scrollUp();
            }
            while (currentMenu[4] >= scrollIndex + visibleRows) {
                scrollDown();
            }
        }
        selectPaintTarget();
        drawBackBuffer(0, 0);
        int gap;
        // Rows live in the back buffer in ring slots (row % visibleRows), so after scrolling they
        // are shown in two pieces. Example: visibleRows 28, rowHeight 10, scrollIndex 3: gap 30
        // and span 250; slots 3 onward are moved up 30 px and slots 0 to 2 are placed below them.
        if (scrollable && (gap = scrollIndex % visibleRows * rowHeight) != 0) {
            int span = visibleRows * rowHeight - gap;
            setClipRect(8, rowsTop, rowWidth, span);
            drawBackBuffer(0, -gap);
            setClipRect(8, rowsTop + span, rowWidth, gap);
            drawBackBuffer(0, span);
            setClipRect(0, 0, 240, 320);
        }
        if (centeredMode) {
            drawRowItem(currentMenu[4], false, false, true);
        }
        drawSettingsMenu();
        if (scrollable) {
            int span = visibleRows * rowHeight;
            if (scrollIndex > 0) {
                drawSpriteFrame(5, 234, rowsTop);
            }
            if (scrollIndex + visibleRows < rowCount) {
                drawSpriteFrame(6, 234, rowsTop + span);
            }
            setDrawColor(colorBarFill);
            fillRectangle(234, rowsTop, 5, span);
            int thumb = span >> 2;
            setDrawColor(colorBarThumb);
            // The thumb is a quarter of the track and moves in proportion to scrollIndex over the
            // scroll range.
            fillRectangle(234, rowsTop + (span - thumb) * scrollIndex / (rowCount - visibleRows), 5, thumb);
        }
    }

    /**
     * On the main menu, a direction key saves the current selection and sets the slide direction;
     * left and right act as up and down. Action 21 runs the table's right-key command. Centred
     * menus then move the selection with wrap-around past locked rows, or run the selected row's
     * command on FIRE.
     */
    public static final void handleRowKey(int action) {
        if (screenMode == 120) {
            visibleRows = currentMenu[4];
            pressStartTime = System.currentTimeMillis();
            switch (action) {
                case LEFT:
                    action = UP;
                case UP:
                    slideOffset = -204;
                    break;
                case RIGHT:
                    action = DOWN;
                case DOWN:
                    slideOffset = 204;
                    break;
                default:
                    // Any other key cancels the slide: with pressStartTime 0 the elapsed time is
                    // far past 400 ms.
                    pressStartTime = 0L;
                    break;
            }
        }
        if (action == 21) {
            dispatchCommand(currentMenu[5]);
        }
        if (centeredMode) {
            switch (action) {
                case UP:
                    do {
                        if (--currentMenu[4] < 0) {
                            currentMenu[4] = (short) (rowCount - 1);
                        }
                    } while ((lockedMask & (1 << currentMenu[4])) != 0);
                    break;
                case DOWN:
                    do {
                        if (++currentMenu[4] >= rowCount) {
                            currentMenu[4] = 0;
                        }
                    } while ((lockedMask & (1 << currentMenu[4])) != 0);
                    break;
                case FIRE:
                    dispatchCommand(currentMenu[6 + rowCount + currentMenu[4]]);
                    break;
            }
        }
    }

    /**
     * With the flag true the row goes to its ring slot in the back buffer; otherwise it goes to
     * its on-screen position relative to scrollIndex. Locked rows keep only the optional accent
     * fill that clears the slot; the highlight bar is a fixed 10 px high.
     */
    private static final void drawRowItem(int row, boolean centered, boolean accent, boolean highlight) {
        int y = rowsTop + (centered ? row % visibleRows : row - scrollIndex) * rowHeight;
        if (accent) {
            setDrawColor(colorAccent);
            fillRectangle(8, y, 221, rowHeight);
        }
        if ((lockedMask & (1 << row)) != 0) {
            return;
        }
        if (highlight) {
            setDrawColor(colorHighlight);
            fillRectangle(8, y, rowWidth, 10);
        }
        int textY = y + rowOffset;
        switch (layoutType) {
            case 0:
                drawTextIndex(rowStyle, currentMenu[6 + row], slideOffset, textY, rowAlign);
                break;
            case 2:
                // The end index excludes the character that started the next line, which is why
                // lineStarts ends one past the text end.
                drawText(rowStyle, textData, lineStarts[row], lineStarts[row + 1] - 1, slideOffset, textY, rowAlign);
                break;
        }
    }

    public static final void markItem(int row, boolean marked) {
        drawItemState(row, marked ? 11 : 12);
    }

    /**
     * Draws the state text right-aligned at contentRight, only for unlocked rows that are on
     * screen.
     */
    public static final void drawItemState(int row, int state) {
        if ((lockedMask & (1 << row)) != 0) {
            return;
        }
        if (row >= scrollIndex && row < scrollIndex + visibleRows) {
            int y = rowsTop + (row - scrollIndex) % visibleRows * rowHeight + rowOffset;
            drawTextIndex(rowStyle, state, contentRight, y, 2);
        }
    }

    /**
     * Values of 100 and up are screen ids, or commands from 200 up that tick defers by one tick;
     * smaller values run at once.
     */
    public static final void dispatchCommand(int command) {
        if (command >= 100) {
            pendingScreen = command;
        } else {
            runCommand(command);
        }
    }

    /**
     * Wraps textBytes[textStart, textEnd) to 220 px. Code -1 is a break point, -2 forces a new
     * line, and -5 also notes the line in breakRows. When a glyph pushes the width past 220, the
     * line breaks after the last -1 and keeps only the width added since it; with no break point
     * the line runs on.
     */
    public static final void layoutLines() {
        int lineWidth = 0;
        int widthAtBreak = 0;
        int breakIndex = -1;
        rowCount = 0;
        breakCount = 0;
        lineStarts[0] = textStart;
        for (int index = textStart; index < textEnd; index++) {
            byte code = textBytes[index];
            switch (code) {
                case -5:
                    breakRows[breakCount++] = rowCount + 1;
                case -2:
                    lineStarts[++rowCount] = index + 1;
                    breakIndex = -1;
                    lineWidth = 0;
                    widthAtBreak = 0;
                    break;
                case -1:
                    breakIndex = index;
                    // The break point's own advance counts toward the width, and widthAtBreak
                    // keeps the total up to here for subtraction after a wrap.
                    widthAtBreak = lineWidth += getGlyphAdvance(rowStyle, code);
                    break;
                default:
                    if ((lineWidth += getGlyphAdvance(rowStyle, code)) > 220 && breakIndex >= 0) {
                        lineStarts[++rowCount] = breakIndex + 1;
                        breakIndex = -1;
                        lineWidth -= widthAtBreak;
                    }
                    break;
            }
        }
        // Closing entry, one past the text end, so the last line's end index is textEnd; rowCount
        // becomes the number of lines.
        lineStarts[++rowCount] = textEnd + 1;
    }

    /**
     * Linear blend from 'from' to 'to', clamped to 'to' once elapsed reaches duration; the product
     * is done in long arithmetic because elapsed is a long.
     */
    public static final int interpolate(int from, int to, int duration, long elapsed) {
        return elapsed >= duration ? to : (int) (from + (to - from) * elapsed / duration);
    }

    /**
     * Commands below 100 change settings or start play. Commands 200 to 205 save and quit, save
     * settings, load the saved game, or end the game and drop its save.
     */
    public static final void runCommand(int command) {
        switch (command) {
            case 1:
                menuDirty = true;
                vibrateOn = !vibrateOn;
                break;
            case 2:
                menuDirty = true;
                toggleSound();
                break;
            case 3:
                // Settings are written only when something changed since the settings screen
                // opened; the save runs as deferred command 202, which then returns to the main
                // menu.
                dispatchCommand(menuDirty ? 202 : 120);
                break;
            case 4:
                pendingScreen = gameInProgress ? 101 : 204;
                break;
            case 5:
                startCampaign();
                pendingScreen = 101;
                break;
            case 6:
                menuDirty = true;
                clearAnimation = !clearAnimation;
                break;
            case 200:
                saveGame();
                pendingScreen = 201;
                break;
            case 201:
                quitApp();
                break;
            case 202:
                saveSettings();
                pendingScreen = 120;
                break;
            case 204:
                loadGame();
                pendingScreen = 101;
                break;
            case 205:
                gameInProgress = false;
                deleteRecord("PBT_GAMESAVE");
                pendingScreen = 120;
                break;
        }
    }

    public static final void drawSettingsMenu() {
        switch (screenMode) {
            case 121:
                markItem(0, soundOn);
                markItem(1, vibrateOn);
                markItem(2, clearAnimation);
                break;
        }
    }

    /**
     * Applies the side effects of entering a screen, then builds its menu and makes it current.
     * lockedMask is cleared first, so only the main menu's own rule can lock a row.
     */
    public static final void updateScreenState() {
        lockedMask = 0;
        switch (pendingScreen) {
            case 101:
                gameInProgress = true;
                hasSavedGame = false;
                stopSound();
                menuDirty = false;
                break;
            case 120:
                // With no save and no game in progress, the first main-menu row is locked.
                if (!hasSavedGame && !gameInProgress) {
                    lockedMask = 1;
                }
                if (screenMode == 101) {
                    // Coming back from play selects row 0.
                    pendingSelect = 0;
                }
                if (!musicStarted && soundOn) {
                    playSound(0);
                    musicStarted = true;
                }
                break;
            case 121:
                menuDirty = false;
                break;
        }
        // Screen ids from 120 up are menus built from menuTables.
        if (pendingScreen >= 120) {
            prepareMenu();
        }
        screenMode = pendingScreen;
        System.gc();
    }

    public static final void onKeyAction(int keyCode, int action) {
        switch (screenMode) {
            case 101:
                handleKeyEvent(keyCode, action);
                break;
            default:
                if (screenMode >= 120) {
                    handleRowKey(action);
                }
                break;
        }
    }

    /**
     * One step per paint: a queued command takes the whole tick, and so does a screen switch. For
     * commands from 200 up the busy sprite is drawn now and the command runs next tick. keyMask is
     * cleared on each switch so a key does not carry over.
     */
    public static final void tick() {
        if (queuedCommand != 0) {
            runCommand(queuedCommand);
            queuedCommand = 0;
            return;
        }
        if (pendingScreen != 0) {
            if (pendingScreen >= 200) {
                queuedCommand = pendingScreen;
                drawSpriteFrame(4, 120, 160);
            } else {
                updateScreenState();
            }
            pendingScreen = 0;
            keyMask = 0;
            return;
        }
        switch (screenMode) {
            case 100:
                drawSplash();
                break;
            case 101:
                updateGame();
                break;
            default:
                drawRowView();
                break;
        }
    }

    /**
     * Three booleans in a fixed order that loadSettings must match.
     */
    public static final void saveSettings() {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        try {
            output.writeBoolean(soundOn);
            output.writeBoolean(vibrateOn);
            output.writeBoolean(clearAnimation);
            saveRecord("PBT_SETTINGS", bytes);
        } catch (Exception e) {
        }
    }

    /**
     * With no record, readRecordStream returns null and the first read throws; the catch keeps the
     * defaults.
     */
    public static final void loadSettings() {
        try {
            DataInputStream input = readRecordStream("PBT_SETTINGS");
            soundOn = input.readBoolean();
            vibrateOn = input.readBoolean();
            clearAnimation = input.readBoolean();
        } catch (Exception e) {
        }
    }

    /**
     * Releases held keys and pauses a running game when the canvas is hidden.
     */
    public static final void onHide() {
        keyMask = 0;
        if (screenMode == 101 && !paused) {
            togglePause();
        }
    }

    /**
     * Builds the seven rotation lists (sizes from pieceRotations), the empty board and the clear
     * list of four, then places the HUD: the label centred on x 192, the remaining-count one
     * average glyph width to its right, and below it by the glyph height plus 2.
     */
    public static final void initBoardTables() {
        pieceShapes = new short[7][];
        pieceShapes[0] = new short[pieceRotations[0]];
        pieceShapes[0][0] = 8738;
        pieceShapes[0][1] = 3840;
        pieceShapes[1] = new short[pieceRotations[1]];
        pieceShapes[1][0] = 1632;
        pieceShapes[2] = new short[pieceRotations[2]];
        pieceShapes[2][0] = 12832;
        pieceShapes[2][1] = 1808;
        pieceShapes[2][2] = 8800;
        pieceShapes[2][3] = 18176;
        pieceShapes[3] = new short[pieceRotations[3]];
        pieceShapes[3][0] = 25120;
        pieceShapes[3][1] = 5888;
        pieceShapes[3][2] = 8752;
        pieceShapes[3][3] = 1856;
        pieceShapes[4] = new short[pieceRotations[4]];
        pieceShapes[4][0] = 3168;
        pieceShapes[4][1] = 612;
        pieceShapes[5] = new short[pieceRotations[5]];
        pieceShapes[5][0] = 1728;
        pieceShapes[5][1] = 1122;
        pieceShapes[6] = new short[pieceRotations[6]];
        pieceShapes[6][0] = 1824;
        pieceShapes[6][1] = 9760;
        pieceShapes[6][2] = 9984;
        pieceShapes[6][3] = 8992;
        board = new byte[10][20];
        clearedRows = new int[4];
        labelX = 192 - measureTextIndex(0, 21) / 2;
        int stepWidth = measureTextIndex(0, 21) / getTextLength(21);
        hudX = labelX + stepWidth;
        hudY = 255 + getGlyphHeight(0) + 2;
    }

    /**
     * 140x280 holds 10 by 20 cells of 14 px; the image keeps the board background that erasing
     * draws back.
     */
    public static final void createBoardImage() {
        boardImage = Image.createImage(140, 280);
        boardGraphics = boardImage.getGraphics();
    }

    /**
     * Starts at level 0 with target 5, so startLevel's increments open level 1 with target 15.
     */
    public static final void startCampaign() {
        level = 0;
        stage = 1;
        levelTarget = 5;
        paused = false;
        startLevel();
    }

    /**
     * Only acts while playing. Unpausing goes through state 6, which redraws the whole frame
     * before play resumes.
     */
    public static final void togglePause() {
        switch (gameState) {
            case 1:
                paused = !paused;
                if (!paused) {
                    resumeState = gameState;
                    gameState = 6;
                }
                break;
        }
    }

    /**
     * Moves to the next level: reads its three timing values, loads its picture, seeds a new
     * generator, and fills the board (empty in stage 1, prefilled in stage 2). The back buffer is
     * dropped first and recreated at the end; the board image is reset to the board art.
     */
    public static final void startLevel() {
        gameState = 0;
        clearedCount = 0;
        dropCol = -1;
        random = null;
        backBuffer = null;
        bufferGraphics = null;
        levelBackground = null;
        System.gc();
        level++;
        // Each level's target is ten above the last: 15, 25, 35 and so on.
        levelTarget += 10;
        levelProgress = 0;
        DataInputStream input = openResource(new StringBuffer().append("level").append(level).toString());
        try {
            fallInterval = input.readInt();
            moveInterval = input.readInt();
            softDropInterval = input.readInt();
            input.close();
            input = null;
        } catch (Exception e) {
        }
        System.gc();
        levelBackground = loadImage(new StringBuffer().append("/level").append(level).append(".jpg").toString());
        random = new java.util.Random(System.currentTimeMillis());
        if (stage == 1) {
            for (int x = 0; x < 10; x++) {
                for (int y = 0; y < 20; y++) {
                    board[x][y] = -1;
                }
            }
        } else {
            // Prefilled rows grow by two per level, capped at ten. Example: level 3 gives 6 rows.
            int filled = 2 * level;
            int cap = 10;
            if (filled >= cap) {
                filled = cap;
            }
            for (int col = 1; col < 10; col++) {
                for (int row = 0; row < filled; row++) {
                    // nextInt() % 7 lies between -6 and 6; negative results become empty cells, so
                    // cells are filled only for 0 to 6.
                    int value = random.nextInt() % 7;
                    if (value < 0) {
                        value = -1;
                    }
                    board[col][20 - row - 1] = (byte) value;
                }
            }
            // In stage 2 column 0 is always left empty. This keeps the prefilled rows from being
            // complete from the start.
            for (int col = 0; col < 10; col++) {
                for (int row = 0; row < (col == 0 ? 20 : 20 - filled); row++) {
                    board[col][row] = -1;
                }
            }
        }
        setImageSlot(4, "/rabbit.jpg");
        boardGraphics.drawImage(images[4], 0, 0, 0);
        releaseImage(4);
        backBuffer = Image.createImage(240, 320);
        bufferGraphics = backBuffer.getGraphics();
        System.gc();
    }

    /**
     * Gravity step: moves the piece down, erasing first. If it cannot move, the piece locks, full
     * rows are checked, and a new piece spawns unless a clear phase (4 or 5) began.
     */
    public static final void stepGame() {
        if (canMoveDown()) {
            redrawDirtyArea();
            pieceY++;
            drawPiece();
        } else {
            lockPiece();
            findFullRows();
            if (gameState != 4 && gameState != 5) {
                spawnPiece();
                drawNextPiece();
                drawPiece();
            }
        }
    }

    /**
     * Scores the clear (3 or 4 lines earn 2 extra, so 4 lines give 6), then either ends the level
     * or reveals more of the level picture and spawns the next piece. The last level of stage 1
     * moves to stage 2 at level 0; of stage 2, to the final screen.
     */
    public static final void updateLevelProgress() {
        if (linesCleared == 3 || linesCleared == 4) {
            levelProgress += 2;
        }
        levelProgress += linesCleared;
        if (levelProgress >= levelTarget) {
            playSound(3);
            if (level == maxLevel) {
                if (stage == 2) {
                    gameState = 7;
                } else {
                    stage++;
                    level = 0;
                    levelTarget = 5;
                    gameState = 2;
                }
            } else {
                gameState = 2;
            }
            return;
        }
        if (linesCleared == 3 || linesCleared == 4) {
            playSound(2);
        } else {
            playSound(1);
        }
        // Reveal height in the board image. Example: progress 7 with target 15 gives 280 * 7 / 14
        // = 140 px.
        int barHeight = 280 * levelProgress / (levelTarget - 1);
        boardGraphics.setClip(0, 0, boardImage.getWidth(), barHeight);
        boardGraphics.drawImage(levelBackground, -4, -12, 0);
        saveClip();
        currentGraphics.setClip(4, 12, 140, 280);
        currentGraphics.drawImage(boardImage, 4, 12, 0);
        restoreClip();
        // Set before spawnPiece, which sets state 100 when the new piece has no room.
        gameState = 1;
        spawnPiece();
        drawNextPiece();
        drawPiece();
        drawBoard();
        drawHud();
    }

    /**
     * Takes the queued type and rolls a new one; after four equal rolls in a row the next is
     * rerolled until it differs. The piece enters at column 4 and row -4, then moves down up to 3
     * rows (4 for type 0), checking the visible shape rows against the board at each step. Any
     * overlap ends the game in state 100.
     */
    public static final void spawnPiece() {
        pieceType = nextPieceType;
        nextPieceType = Math.abs(random.nextInt() % 7);
        if (pieceType == nextPieceType) {
            sameTypeCount++;
            if (sameTypeCount == 4) {
                do {
                    nextPieceType = Math.abs(random.nextInt() % 7);
                } while (nextPieceType == pieceType);
                sameTypeCount = 0;
            }
        } else {
            sameTypeCount = 0;
        }
        pieceRotation = 0;
        pieceX = 4;
        pieceY = -4;
        short shape = pieceShapes[pieceType][0];
        for (int step = pieceType == 0 ? 4 : 3; step > 0; step--) {
            int cellY = pieceY + 4;
            int bit = 0x8000;
            // Checks shape rows from the bottom up that are on the board at this height. Bit
            // 0x8000 is row 3, column 3, and the bit moves right through each row's columns from
            // right to left.
            for (int offset = 4; offset >= -pieceY; offset--) {
                for (int x = (pieceX + 4) - 1; x >= pieceX; x--) {
                    if (board[x][cellY] != -1 && (shape & bit) != 0) {
                        gameState = 100;
                        stateStartTime = System.currentTimeMillis();
                        return;
                    }
                    bit >>>= 1;
                }
                cellY--;
            }
            pieceY++;
        }
    }

    /**
     * Type 1 never rotates. Otherwise the rotation index moves on only when tryRotate accepted the
     * new shape and position.
     */
    public static final void rotatePiece() {
        if (pieceType == 1) {
            return;
        }
        if (!tryRotate()) {
            return;
        }
        int limit = pieceRotations[pieceType];
        if (pieceRotation == limit - 1) {
            pieceRotation = 0;
        } else {
            pieceRotation++;
        }
    }

    /**
     * Checks every filled cell from bit 15 down; the piece stops on the floor (row 20) or on a
     * filled cell.
     */
    public static final boolean canMoveDown() {
        short shape = pieceShapes[pieceType][pieceRotation];
        int bit = 0x8000;
        for (int row = 3; row >= 0; row--) {
            for (int col = 3; col >= 0; col--) {
                if ((shape & bit) != 0) {
                    int y = pieceY + row + 1;
                    if (y == 20) {
                        return false;
                    }
                    int x = pieceX + col;
                    if (board[x][y] != -1) {
                        return false;
                    }
                }
                bit >>>= 1;
            }
        }
        return true;
    }

    /**
     * Walks cells from bit 0 (row 0, column 0); the left wall is column 0.
     */
    public static final boolean canMoveLeft() {
        short shape = pieceShapes[pieceType][pieceRotation];
        int bit = 1;
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                if ((shape & bit) != 0) {
                    int x = pieceX + col - 1;
                    if (x < 0) {
                        return false;
                    }
                    int y = pieceY + row;
                    if (board[x][y] != -1) {
                        return false;
                    }
                }
                bit <<= 1;
            }
        }
        return true;
    }

    public static final boolean canMoveRight() {
        short shape = pieceShapes[pieceType][pieceRotation];
        int bit = 0x8000;
        for (int row = 3; row >= 0; row--) {
            for (int col = 3; col >= 0; col--) {
                if ((shape & bit) != 0) {
                    int x = pieceX + col + 1;
                    if (x == 10) {
                        return false;
                    }
                    int y = pieceY + row;
                    if (board[x][y] != -1) {
                        return false;
                    }
                }
                bit >>>= 1;
            }
        }
        return true;
    }

    /**
     * Tests the next rotation, first nudging the piece so the new shape stays in bounds. Above the
     * board it aligns the first filled row with row 0; near the bottom, the last filled row with
     * row 19; near either wall, the outermost filled column with the board edge. Cells left
     * outside the board are skipped, and only in-board cells must be empty. On success it stores
     * the new position.
     */
    public static final boolean tryRotate() {
        int nextRotation = pieceRotation == pieceRotations[pieceType] - 1 ? 0 : pieceRotation + 1;
        short shape = pieceShapes[pieceType][nextRotation];
        int newX = pieceX;
        int newY = pieceY;
        // Example: pieceY -2 with shape row 0 empty and row 1 filled gives newY -1, putting row 1
        // on board row 0.
        if (pieceY < 0) {
            int bit = 1;
            boolean found = false;
            for (int row = 0; row < -pieceY; row++) {
                for (int col = 0; col < 4; col++) {
                    if ((shape & bit) != 0) {
                        newY = -row;
                        found = true;
                        break;
                    }
                    bit <<= 1;
                }
                if (found) {
                    break;
                }
            }
        } else if (pieceY > 16) {
            // Scans shape rows from the bottom. Example: pieceY 18 gives overflow 2; if shape row
            // 3 is filled, newY is 16 and that row lands on 19.
            int overflow = (pieceY + 4) - 20;
            int bit = 0x8000;
            boolean found = false;
            for (int row = 0; row < 4; row++) {
                for (int col = 0; col < 4; col++) {
                    if ((shape & bit) != 0) {
                        newY = pieceY - (overflow - row);
                        found = true;
                        break;
                    }
                    bit >>>= 1;
                }
                if (found) {
                    break;
                }
            }
        }
        // Scans columns from column 3 inward, each column top to bottom by shifting four bits.
        // Example: pieceX 8 gives overflow 2; a filled column 3 moves the piece to 6.
        if (pieceX > 6) {
            int overflow = (pieceX + 4) - 10;
            int bit = 0x8000;
            boolean found = false;
            for (int col = 0; col < overflow; col++) {
                int rowBit = bit;
                for (int row = 0; row < 4; row++) {
                    if ((shape & rowBit) != 0) {
                        newX = pieceX - (overflow - col);
                        found = true;
                        break;
                    }
                    rowBit >>>= 4;
                }
                if (found) {
                    break;
                }
                bit >>>= 1;
            }
        } else if (pieceX < 0) {
            // The same scan from column 0, placing the first filled column at board column 0.
            int bit = 1;
            boolean found = false;
            for (int col = 0; col < -pieceX; col++) {
                int rowBit = bit;
                for (int row = 0; row < 4; row++) {
                    if ((shape & rowBit) != 0) {
                        newX = -col;
                        found = true;
                        break;
                    }
                    rowBit <<= 4;
                }
                if (found) {
                    break;
                }
                bit <<= 1;
            }
        }
        int bit = 1;
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                if ((shape & bit) != 0) {
                    int x = newX + col;
                    int y = newY + row;
                    if (x < 0 || y < 0 || x >= 10 || y >= 20) {
                        continue;
                    }
                    if (board[x][y] != -1) {
                        return false;
                    }
                }
                bit <<= 1;
            }
        }
        pieceX = newX;
        pieceY = newY;
        return true;
    }

    /**
     * Looks only at rows the locked piece covers, clamped to the board. With the animation on it
     * starts phase 4; with it off it drops the rows at once and goes straight to scoring.
     */
    public static final void findFullRows() {
        // Example: pieceY -1 scans rows 0 to 2; pieceY 18 scans rows 18 and 19.
        int from = pieceY < 0 ? 0 : pieceY;
        int to = pieceY + 4;
        int end = to > 20 ? 20 : to;
        linesCleared = 0;
        for (int row = from; row < end; row++) {
            boolean full = true;
            for (int col = 0; col < 10; col++) {
                if (board[col][row] == -1) {
                    full = false;
                    break;
                }
            }
            if (full) {
                // clearedCount is not reset here. It builds on from earlier calls and is set back
                // to 0 when the clear finishes or a level starts, so clearedRows has room for at
                // most 4 entries.
                clearedRows[clearedCount] = row;
                clearedCount++;
                linesCleared++;
            }
        }
        if (clearedCount > 0) {
            clearCountdown = clearedCount * 10;
            if (clearAnimation) {
                gameState = 4;
            } else {
                // Rows are removed in ascending order; shifting row r only moves rows above it, so
                // a later, larger row index still points at its full row. Row 0 keeps its
                // contents.
                for (int i = 0; i < clearedCount; i++) {
                    for (int row = clearedRows[i]; row > 0; row--) {
                        for (int col = 0; col < 10; col++) {
                            board[col][row] = board[col][row - 1];
                        }
                    }
                }
                clearedCount = 0;
                gameState = 5;
            }
        }
    }

    /**
     * Each frame either picks a random filled tile from the cleared rows or moves the falling one
     * on. Behind it, the two cells it passes are redrawn: a tile, or board background for empty
     * cells and the source. When the tile leaves the board its source cell is emptied; when the
     * countdown runs out the rows are dropped and phase 5 scores them.
     */
    public static final void animateRowClear() {
        if (dropCol == -1) {
            do {
                dropCol = Math.abs(random.nextInt()) % 10;
                dropSourceRow = clearedRows[Math.abs(random.nextInt()) % clearedCount];
            } while (board[dropCol][dropSourceRow] == -1);
            // Tiles from the upper half fall at 13 px per frame, lower ones at 7.
            if (dropSourceRow <= 10) {
                dropSpeed = fastSpeed;
            } else {
                dropSpeed = slowSpeed;
            }
            dropPixelX = dropCol * 14;
            dropPixelY = dropSourceRow * 14;
        }
        int nextY = dropPixelY + dropSpeed;
        dropRow = dropPixelY / 14;
        if (dropRow > 19) {
            dropRow = 19;
        }
        // The bottom edge of the board area on screen is y 292.
        if ((12 + dropPixelY) > 292) {
            clearCountdown--;
            if (clearCountdown == 0) {
                dropCol = -1;
                for (int i = 0; i < clearedCount; i++) {
                    for (int row = clearedRows[i]; row > 0; row--) {
                        for (int col = 0; col < 10; col++) {
                            board[col][row] = board[col][row - 1];
                        }
                    }
                }
                clearedCount = 0;
                gameState = 5;
            } else {
                // Source cell is emptied after its tile has fallen; the loop above only picks
                // filled cells.
                board[dropCol][dropSourceRow] = -1;
                dropCol = -1;
            }
            setDrawColor(0xffffff);
            fillRectangle(4, 292, 140, 1);
            setDrawColor(0);
            fillRectangle(0, 293, 240, 27);
            drawTextIndex(0, 14, 232, 318, 10);
            setDrawColor(colorAccent);
            fillRectangle(3, 318, 6, 1);
            fillRectangle(4, 317, 4, 1);
            fillRectangle(5, 316, 2, 1);
            return;
        }
        byte piece = board[dropCol][dropSourceRow];
        // Two cells are enough because the tile moves at most 13 px per frame, less than one 14 px
        // cell.
        int rowEnd = dropRow + 2;
        while (dropRow < rowEnd && dropRow < 20) {
            byte cell = board[dropCol][dropRow];
            if (dropRow != dropSourceRow && dropSourceRow != 19 && cell != -1) {
                drawSpriteFrame(tileIds[cell], 4 + 14 * dropCol, 12 + 14 * dropRow);
            } else {
                saveClip();
                setClipRect(4 + dropCol * 14, 12 + dropRow * 14, 14, 14);
                currentGraphics.drawImage(boardImage, 4, 12, 0);
                restoreClip();
            }
            dropRow++;
        }
        dropPixelY = nextY;
        drawSpriteFrame(tileIds[piece], 4 + dropPixelX, 12 + dropPixelY);
    }

    /**
     * Writes the type into each filled cell; the caller must know the position is inside the
     * board, as canMoveDown confirmed.
     */
    public static final void lockPiece() {
        short shape = pieceShapes[pieceType][pieceRotation];
        int bit = 1;
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                if ((shape & bit) != 0) {
                    board[pieceX + col][pieceY + row] = (byte) pieceType;
                }
                bit <<= 1;
            }
        }
    }

    /**
     * Draws the filled cells at 14 px each from the board origin (4,12), skipping any that would
     * start above the screen.
     */
    public static final void drawPiece() {
        short shape = pieceShapes[pieceType][pieceRotation];
        int bit = 1;
        int baseX = 4 + pieceX * 14;
        int baseY = 12 + pieceY * 14;
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                if ((shape & bit) != 0) {
                    int py = baseY + row * 14;
                    if (py >= 0) {
                        drawSpriteFrame(tileIds[pieceType], baseX + col * 14, py);
                    }
                }
                bit <<= 1;
            }
        }
    }

    /**
     * Clears the counter area and draws the lines still needed.
     */
    public static void drawHud() {
        setDrawColor(colorPanel);
        fillRectangle(145, hudY, 100, getGlyphHeight(0) + 1);
        drawNumber(0, levelTarget - levelProgress, hudX, hudY, 0);
    }

    /**
     * Draws the queued piece's first rotation in the side panel, shifting its origin by a cell or
     * half a cell for some types so each sits centred.
     */
    public static void drawNextPiece() {
        int x = 177;
        int y = 23;
        if (nextPieceType == 4 || nextPieceType == 5) {
            x -= 14;
        } else if (nextPieceType == 2 || nextPieceType == 3) {
            y -= 14;
        } else if (nextPieceType == 1) {
            x -= 7;
        }
        setDrawColor(colorPanel);
        fillRectangle(145, 23, 96, 56);
        short shape = pieceShapes[nextPieceType][0];
        int bit = 1;
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                if ((shape & bit) != 0) {
                    drawSpriteFrame(tileIds[nextPieceType], x + col * 14, y + row * 14);
                }
                bit <<= 1;
            }
        }
    }

    /**
     * Draws every filled cell over whatever is already on screen; the board image is not redrawn
     * here.
     */
    public static final void drawBoard() {
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 20; y++) {
                byte cell = board[x][y];
                if (cell != -1) {
                    drawSpriteFrame(tileIds[cell], 4 + x * 14, 12 + y * 14);
                }
            }
        }
    }

    /**
     * Clears the screen, draws a one-pixel white frame around the board (the clip is widened by
     * one so drawRect's far edges show) and the board image, then the HUD label, the right-key
     * text and a small stepped mark at the bottom left.
     */
    public static final void drawGameFrame() {
        setDrawColor(0);
        fillRectangle(0, 0, 240, 320);
        int x = 3;
        int y = 11;
        int w = 141;
        int h = 281;
        saveClip();
        currentGraphics.setColor(16777215);
        currentGraphics.setClip(x, y, w + 1, h + 1);
        currentGraphics.drawRect(x, y, w, h);
        currentGraphics.drawImage(boardImage, 4, 12, 0);
        restoreClip();
        drawTextIndex(0, 21, labelX, 255, 0);
        drawTextIndex(0, 14, 232, 318, 10);
        setDrawColor(colorAccent);
        fillRectangle(3, 318, 6, 1);
        fillRectangle(4, 317, 4, 1);
        fillRectangle(5, 316, 2, 1);
    }

    /**
     * Box sized to the text plus 7 px padding on each side, centred on the screen.
     */
    public static final void drawMessageBox(int textIndex) {
        int w = measureTextIndex(0, textIndex) + 14;
        int h = getGlyphHeight(0) + 14;
        int x = 120 - (w >> 1);
        int y = 160 - (h >> 1);
        drawBorder(x, y, x + w, y + h);
        drawTextIndex(0, textIndex, x + 7, y + 7, 0);
    }

    /**
     * Erases the 4x4 box around the piece by redrawing the board image clipped to it, then redraws
     * locked tiles there. Example: pieceX 8 gives left 112 and right 168, clamped to 140, so
     * columns 8 and 9.
     */
    public static final void redrawDirtyArea() {
        int left = pieceX * 14;
        int top = pieceY * 14;
        int right = left + 56;
        int bottom = top + 56;
        if (left < 0) {
            left = 0;
        }
        if (top < 0) {
            top = 0;
        }
        if (right > 140) {
            right = 140;
        }
        if (bottom > 280) {
            bottom = 280;
        }
        int clipW = right - left;
        int clipH = bottom - top;
        saveClip();
        currentGraphics.setClip(4 + left, 12 + top, clipW, clipH);
        // The image is always drawn at the board origin (4,12), and the clip limits it to the
        // dirty box.
        currentGraphics.drawImage(boardImage, 4, 12, 0);
        restoreClip();
        int startX = left / 14;
        int startY = top / 14;
        int endX = right / 14;
        int endY = bottom / 14;
        for (int x = startX; x < endX; x++) {
            for (int y = startY; y < endY; y++) {
                byte cell = board[x][y];
                if (cell != -1) {
                    drawSpriteFrame(tileIds[cell], 4 + x * 14, 12 + y * 14);
                }
            }
        }
    }

    /**
     * Runs once per tick during play, handling one phase per call. While playing it applies
     * rotation, then left and right with their repeat interval, then either a soft drop (which
     * skips gravity this tick) or a gravity step when fallInterval has passed.
     */
    public static final void updateGame() {
        // Level setup: full frame, first piece and HUD. Level 1 shows the stage intro for 2 s;
        // later levels start at once.
        if (gameState == 0) {
            drawGameFrame();
            drawBoard();
            nextPieceType = Math.abs(random.nextInt() % 7);
            spawnPiece();
            drawNextPiece();
            drawPiece();
            drawHud();
            if (level == 1) {
                stateStartTime = System.currentTimeMillis();
                gameState = 8;
            } else {
                lastFallTime = System.currentTimeMillis();
                gameState = 1;
            }
            return;
        }
        // Level complete screen: keys 20 and 21 act on it in handleKeyEvent.
        if (gameState == 2) {
            setClipRect(0, 0, 240, 320);
            currentGraphics.drawImage(levelBackground, 0, 0, 0);
            drawTextIndex(0, 2, 8, 318, 8);
            drawTextIndex(0, 14, 232, 318, 10);
            return;
        }
        if (gameState == 4) {
            animateRowClear();
            return;
        }
        if (gameState == 5) {
            updateLevelProgress();
            return;
        }
        // Full redraw after a pause or menu; resets the fall timer so the piece does not drop at
        // once.
        if (gameState == 6) {
            drawGameFrame();
            drawNextPiece();
            drawPiece();
            drawBoard();
            drawHud();
            lastFallTime = System.currentTimeMillis();
            gameState = resumeState;
            return;
        }
        // Game over message for 3 s, then command 205 ends the game and deletes the save.
        if (gameState == 100) {
            if (System.currentTimeMillis() - stateStartTime >= 3000L) {
                pendingScreen = 205;
            } else {
                drawMessageBox(15);
            }
            return;
        }
        if (gameState == 7) {
            setClipRect(0, 0, 240, 320);
            currentGraphics.drawImage(levelBackground, 0, 0, 0);
            drawTextIndex(0, 14, 232, 318, 10);
            return;
        }
        if (gameState == 8) {
            if (System.currentTimeMillis() - stateStartTime >= 2000L) {
                lastFallTime = System.currentTimeMillis();
                resumeState = 1;
                gameState = 6;
            } else {
                drawMessageBox(stage == 1 ? 19 : 20);
            }
            return;
        }
        // While paused the whole frame is redrawn each tick with the pause message on top.
        if (paused) {
            drawGameFrame();
            drawNextPiece();
            drawPiece();
            drawBoard();
            drawHud();
            drawMessageBox(16);
            return;
        }
        // Movement bits stay set only while their key is held; rotation is not cleared here
        // because it is a one-shot.
        if ((keyMask & 4) == 0) {
            pendingKeys &= ~1;
        }
        if ((keyMask & 32) == 0) {
            pendingKeys &= ~2;
        }
        if ((keyMask & 64) == 0) {
            pendingKeys &= ~8;
        }
        if ((pendingKeys & 4) != 0) {
            redrawDirtyArea();
            rotatePiece();
            drawPiece();
            pendingKeys &= ~4;
        }
        if ((pendingKeys & 1) != 0 && canMoveLeft() && System.currentTimeMillis() - lastLeftTime >= moveInterval) {
            redrawDirtyArea();
            pieceX--;
            drawPiece();
            lastLeftTime = System.currentTimeMillis();
        }
        if ((pendingKeys & 2) != 0 && canMoveRight() && System.currentTimeMillis() - lastRightTime >= moveInterval) {
            redrawDirtyArea();
            pieceX++;
            drawPiece();
            lastRightTime = System.currentTimeMillis();
        }
        // Soft drop returns early, so gravity does not also move the piece in the same tick.
        if ((pendingKeys & 8) != 0 && System.currentTimeMillis() - lastDownTime >= softDropInterval) {
            stepGame();
            lastDownTime = System.currentTimeMillis();
            return;
        }
        if (System.currentTimeMillis() - lastFallTime >= fallInterval) {
            stepGame();
            lastFallTime = System.currentTimeMillis();
        }
    }

    // Processes live gameplay input such as movement, soft drop, rotation, pausing and returning to menus.
    public static final void handleKeyEvent(int keyCode, int action) {
        switch (action) {
            case LEFT:
                // The press time starts the repeat interval, so the first move after a press waits
                // moveInterval.
                lastLeftTime = System.currentTimeMillis();
                pendingKeys |= 1;
                break;
            case RIGHT:
                lastRightTime = System.currentTimeMillis();
                pendingKeys |= 2;
                break;
            case DOWN:
                lastDownTime = System.currentTimeMillis();
                pendingKeys |= 8;
                break;
            case UP:
            case FIRE:
                if (!paused) {
                    pendingKeys |= 4;
                }
                break;
            // Right key: from the level-complete screen it goes back to the menu, or ends the game
            // after a stage change (level 0). Game over and final screen end the game. Otherwise
            // play is suspended so that coming back runs the state 6 redraw.
            case 21:
                switch (gameState) {
                    case 2:
                        if (level == 0) {
                            pendingScreen = 205;
                        } else {
                            pendingScreen = 120;
                        }
                        break;
                    case 7:
                    case 100:
                        pendingScreen = 205;
                        break;
                    default:
                        resumeState = gameState;
                        gameState = 6;
                        pendingScreen = 120;
                        break;
                }
                break;
            // Left key: starts the next level on the level-complete screen, otherwise toggles
            // pause.
            case 20:
                if (gameState == 2) {
                    startLevel();
                } else {
                    togglePause();
                }
                break;
        }
    }

    /**
     * Rebuilds the state startLevel expects before it moves up one level. Example: a saved level 3
     * gives level 2 and target 25, and startLevel then opens level 3 with target 35, as in a
     * normal campaign.
     */
    public static final void loadGame() {
        DataInputStream input = readRecordStream("PBT_GAMESAVE");
        try {
            stage = input.readInt();
            level = input.readInt() - 1;
        } catch (Exception e) {
        }
        levelTarget = 15 + (level - 1) * 10;
        startLevel();
    }

    /**
     * Writes stage and level only when a game is in progress, and marks it finished so a second
     * call does nothing.
     */
    public static final void saveGame() {
        if (!gameInProgress) {
            return;
        }
        gameInProgress = false;
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        try {
            output.writeInt(stage);
            output.writeInt(level);
            saveRecord("PBT_GAMESAVE", bytes);
        } catch (Exception e) {
        }
    }

    /**
     * Holds a single clip; calls must not nest, because a second save overwrites the first.
     */
    public static final void saveClip() {
        savedClipX = currentGraphics.getClipX();
        savedClipY = currentGraphics.getClipY();
        savedClipW = currentGraphics.getClipWidth();
        savedClipH = currentGraphics.getClipHeight();
    }

    public static final void restoreClip() {
        currentGraphics.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
    }

    /**
     * Creates and prefetches one player per tune; each success counts as a loading step, and a
     * failure leaves that slot null.
     */
    public static final void loadMusic() {
        for (int i = 0; i < 4; i++) {
            try {
                DataInputStream input = openResource(new StringBuffer().append("/").append(i).append(".mid").toString());
                musicPlayers[i] = javax.microedition.media.Manager.createPlayer(input, "audio/midi");
                musicPlayers[i].prefetch();
                advanceLoading();
            } catch (Exception e) {
            }
        }
    }

    public static final void toggleSound() {
        soundOn = !soundOn;
        stopSound();
    }

    /**
     * Stops the previous tune before starting this one, then vibrates for the index's duration
     * when vibration is on.
     */
    public static final void playSound(int index) {
        if (soundOn) {
            stopSound();
            try {
                musicPlayers[index].start();
            } catch (Exception e) {
            }
            currentSound = index;
        }
        if (vibrateOn) {
            try {
                int duration = vibrateDurations[index];
                if (duration != 0) {
                    MainMidlet.display.vibrate(duration);
                }
            } catch (Exception e) {
            }
        }
    }

    public static final void stopSound() {
        try {
            musicPlayers[currentSound].stop();
        } catch (Exception e) {
        }
    }

    /**
     * Registers the instance for the static code and starts the loader thread (job 1).
     */
    public BlockPuzzleCanvas() {
        instance = this;
        setFullScreenMode(true);
        startThread(1);
    }

    /**
     * Each paint runs one tick against the screen Graphics and signals repaintAndWait. A release
     * seen since the last paint clears keyMask only after this tick, so even a short tap is seen
     * once.
     */
    protected void paint(Graphics graphics) {
        paintGraphics = graphics;
        selectPaintTarget();
        tick();
        repaintDone = true;
        if (keyUpPending) {
            keyMask = 0;
            keyUpPending = false;
        }
    }

    /**
     * Job 1 loads everything and then repaints without end, each repaint running one tick;
     * serviceRepaints makes each frame finish before the next request.
     */
    public void run() {
        int action = threadAction;
        threadAction = 0;
        switch (action) {
            case 1:
                initGame();
                do {
                    synchronized (this) {
                        repaint();
                        serviceRepaints();
                    }
                } while (true);
            default:
                return;
        }
    }

    /**
     * Keeps only the latest action in keyMask, cancels any pending release, and passes the key on
     * to the screen at once.
     */
    protected void keyPressed(int keyCode) {
        int action = mapKeyToAction(keyCode);
        keyMask = 1 << action;
        keyUpPending = false;
        onKeyAction(keyCode, action);
    }

    /**
     * The release is applied in paint, after the next tick.
     */
    protected void keyReleased(int keyCode) {
        keyUpPending = true;
    }

    /**
     * Called when the canvas leaves the screen.
     */
    protected void hideNotify() {
        onHide();
    }
}
