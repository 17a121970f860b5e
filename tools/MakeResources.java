/*
 * Builds the resource files: the packed data file d, a timing file and a picture for each level,
 * further pictures, and four one-note MIDI files. d is written field after field into one
 * DataOutputStream, so the write order is its format. PNGs come from png as lists of chunks: write
 * frames them as standard files, and writeStoredPng packs them into d without names.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import javax.imageio.ImageIO;

/**
 * Writes the files that the game reads from its jar into src/main/resources, as
 * ../shared/RESOURCES.md lays them out: the data file d (sprites, font, texts, colours, levels a
 * stage), the level timings, and placeholder pictures and music. Run from the project's root:
 * java tools/MakeResources.java
 */
public class MakeResources {

    static final File OUT = new File("src/main/resources");

    /** The font's glyphs in the order of their codes: the digits must come first. */
    static final String GLYPHS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz.,:;!?'-()/+&";

    /**
     * The 22 texts give 23 offsets in d. Text 0 is empty, so texts 0 and 1 both start at byte 0,
     * and text 2 starts at byte 12.
     */
    static final String[] TEXTS = {
        "",
        "Block Puzzle",
        "Continue",
        "New game",
        "Settings",
        "Help",
        "About",
        "Exit",
        "Sound",
        "Vibration",
        "Animation",
        "On",
        "Off",
        "Change",
        "Back",
        "Game over",
        "Paused",
        "Keys\n"
            + "Left or 4: move the piece left.\n"
            + "Right or 6: move the piece right.\n"
            + "Up, 5 or select: turn the piece.\n"
            + "Down or 8: drop the piece faster.\n"
            + "Left soft key: pause the game, or go on to the next level when one is done.\n"
            + "Right soft key: back to the menu; Continue takes you back to the same game.\n"
            + "\n"
            + "Goal\n"
            + "Pieces fall into the well one at a time. Move and turn them so that they fill whole rows. "
            + "A full row is cleared and the rows above it move down. "
            + "Clearing three or four rows at once counts two lines more.\n"
            + "Each cleared line uncovers more of the level's picture. "
            + "The number at the right tells how many lines are still needed.\n"
            + "The game is over when a new piece has no room to come in.\n"
            + "\n"
            + "Levels and stages\n"
            + "Each level needs ten lines more than the one before it, and the pieces fall faster. "
            + "After the last level of stage 1, stage 2 begins: "
            + "there the well starts each level with rows already partly filled, more of them at each level. "
            + "Finish the last level of stage 2 to win the game.\n"
            + "Exit keeps your stage and level, and Continue starts that level again.\n"
            + "\n"
            + "Settings\n"
            + "Sound: music and sound effects on or off.\n"
            + "Vibration: the phone shakes when a level is done.\n"
            + "Animation: cleared rows fall apart block by block, or vanish at once.\n"
            + "Select or the left soft key changes the chosen setting.",
        "Block Puzzle\n"
            + "Version 1.0.0\n"
            + "\n"
            + "Fill rows with falling pieces to uncover each level's picture.\n"
            + "\n"
            + "Two stages of five levels.",
        "Stage 1",
        "Stage 2",
        "Lines",
    };

    /** hud, accent, text, highlight, bar fill, bar thumb, panel */
    static final int[] COLOURS = {0x2c4f58, 0x508f9f, 0x6ad2ec, 0x000000, 0x6ad2ec, 0x36616b, 0x332f71};

    /**
     * Sets the number of level files and pictures, and is written as the last byte of d.
     */
    static final int MAX_LEVEL = 5;

    /**
     * One colour for each piece type, painted into the seven 14 px tiles of image slot 3.
     */
    static final int[] TILE_COLOURS = {0xe04040, 0xe0d040, 0x40c040, 0x4080e0, 0xe08030, 0xc050d0, 0x40d0d0};

    public static void main(String[] args) throws Exception {
        OUT.mkdirs();
        writeData();
        // These two are written as whole PNG files ending in IEND, unlike the PNGs stored inside
        // d.
        write("i0.png", png(solid(240, 320, 0x203850), true));
        write("i5.png", png(solid(240, 320, 0x384820), true));
        jpeg("i1.jpg", solid(240, 320, 0x1a3a44));
        jpeg("rabbit.jpg", solid(140, 280, 0x101c28));
        int[] levelColours = {0x5a2d6e, 0x6e2d3a, 0x2d6e45, 0x6e5a2d, 0x2d4a6e};
        for (int level = 1; level <= MAX_LEVEL; level++) {
            jpeg("level" + level + ".jpg", solid(240, 320, levelColours[level - 1]));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Each level file holds three ints. The first falls by 90 a level: 650, 560, 470, 380
            // and 290 for levels 1 to 5.
            out.writeInt(650 - 90 * (level - 1));
            out.writeInt(100);
            out.writeInt(50);
            write("level" + level, bytes.toByteArray());
        }
        int[] notes = {60, 64, 67, 72};
        for (int i = 0; i < notes.length; i++) {
            write(i + ".mid", midi(notes[i]));
        }
    }

    static void writeData() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);

        // Image slot 2: corner, busy mark, scroll arrow, title arrow and its pressed look.
        BufferedImage ui = new BufferedImage(33, 8, BufferedImage.TYPE_INT_ARGB);
        // Each entry is x, y, width, height and colour in the 33 by 8 sheet; the widths 4 + 8 + 5
        // + 8 + 8 fill exactly 33.
        int[][] uiSubs = {{0, 0, 4, 4, 0x6ad2ec}, {4, 0, 8, 8, 0xffffff}, {12, 0, 5, 4, 0x6ad2ec}, {17, 0, 8, 8, 0x6ad2ec}, {25, 0, 8, 8, 0xffffff}};
        for (int[] sub : uiSubs) {
            fill(ui, sub[0], sub[1], sub[2], sub[3], sub[4]);
        }
        // Image slot 3: the tiles of the seven piece types.
        BufferedImage tiles = new BufferedImage(14 * 7, 14, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < 7; i++) {
            fill(tiles, 14 * i, 0, 14, 14, TILE_COLOURS[i]);
        }
        writeStoredPng(out, png(ui, false));
        writeStoredPng(out, png(tiles, false));

        // Sprites: sub-images, then frames of one part each, every part list ended by -1.
        int subCount = uiSubs.length + 7;
        // There are twelve sub-images: five from slot 2 and the seven tiles. First comes each
        // one's image slot, then four columns of bytes: all the x values, then the y values, the
        // widths and the heights.
        out.writeShort(subCount);
        for (int i = 0; i < subCount; i++) {
            out.writeByte(i < uiSubs.length ? 2 : 3);
        }
        for (int field = 0; field < 4; field++) {
            for (int i = 0; i < subCount; i++) {
                // Tile i sits at x 14 × (i - 5), so sub-image 5 is at 0 and sub-image 11 at 84.
                int[] tile = {14 * (i - uiSubs.length), 0, 14, 14};
                out.writeByte(i < uiSubs.length ? uiSubs[i][field] : tile[field]);
            }
        }
        for (int i = 0; i < subCount; i++) {
            out.writeShort(0);
        }
        // frame: sub-image, x offset, y offset
        int[][] frames = {
            {0, 0, 0}, {0, -4, 0}, {0, 0, -4}, {0, -4, -4}, {1, -4, -4}, {2, 0, -5}, {2, 0, 1},
            {3, -4, -4}, {4, -4, -4}, {3, -4, -4}, {4, -4, -4},
            {5, 0, 0}, {6, 0, 0}, {7, 0, 0}, {8, 0, 0}, {9, 0, 0}, {10, 0, 0}, {11, 0, 0},
        };
        // Next comes the frame count and each frame's offset into the part list. The offset is 2 ×
        // f because each list holds one sub-image and the -1 end mark. Then come the list's
        // length, 36, and the list itself.
        out.writeShort(frames.length);
        for (int f = 0; f < frames.length; f++) {
            out.writeShort(2 * f);
        }
        out.writeShort(2 * frames.length);
        for (int[] frame : frames) {
            out.writeShort(frame[0]);
            out.writeShort(-1);
        }
        // Then come the x offsets of all frames and then their y offsets, each as one byte
        // followed by a zero byte.
        for (int column = 1; column <= 2; column++) {
            for (int[] frame : frames) {
                out.writeByte(frame[column]);
                out.writeByte(0);
            }
        }

        writeFont(out);

        // Texts, in the font's glyph codes.
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        // The count is one more than the number of texts, since the offsets end with the total
        // length; a second copy of that length comes before the text bytes.
        out.writeShort(TEXTS.length + 1);
        for (String t : TEXTS) {
            out.writeShort(text.size());
            for (char c : t.toCharArray()) {
                // Spaces become -1 and line breaks -2; every other character becomes its glyph
                // code.
                text.write(c == ' ' ? -1 : c == '\n' ? -2 : glyph(c));
            }
        }
        out.writeShort(text.size());
        out.writeShort(text.size());
        text.writeTo(out);

        for (int colour : COLOURS) {
            out.writeInt(colour);
        }
        out.writeByte(MAX_LEVEL);
        write("d", bytes.toByteArray());
    }

    static int glyph(char c) {
        // Throws for a character that is not in GLYPHS, so any text that uses one stops the
        // building of d.
        int code = GLYPHS.indexOf(c);
        if (code < 0) {
            throw new IllegalArgumentException("no glyph for " + c);
        }
        return code;
    }

    /** Glyph set 0: white glyphs on a transparent sheet, in rows of 10 px, 9 px high. */
    static void writeFont(DataOutputStream out) throws IOException {
        // Glyphs are drawn left to right on a 128 px sheet, moving down 10 px when the next one
        // would pass the edge. Each is clipped to its advance width and 9 px, and drawn on a
        // baseline 7 px down.
        Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 10);
        BufferedImage sheet = new BufferedImage(128, 80, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = sheet.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(font);
        g.setColor(Color.WHITE);
        FontMetrics metrics = g.getFontMetrics();
        int count = GLYPHS.length();
        byte[] xs = new byte[count];
        byte[] ys = new byte[count];
        byte[] widths = new byte[count];
        int x = 0;
        int y = 0;
        for (int i = 0; i < count; i++) {
            char c = GLYPHS.charAt(i);
            int width = metrics.charWidth(c);
            if (x + width > 128) {
                x = 0;
                y += 10;
            }
            g.setClip(x, y, width, 9);
            g.drawString(String.valueOf(c), x, y + 7);
            xs[i] = (byte) x;
            ys[i] = (byte) y;
            widths[i] = (byte) width;
            x += width;
        }
        g.dispose();
        // The font is written as the count, then all x values, all y values and all widths, then
        // the height 9, the width of a space and a 1. Only the rows in use, y + 10 px high, go
        // into the sheet's PNG.
        out.writeByte(count);
        out.write(xs);
        out.write(ys);
        out.write(widths);
        out.writeByte(9);
        out.writeByte(metrics.charWidth(' '));
        out.writeByte(1);
        writeStoredPng(out, png(sheet.getSubimage(0, 0, 128, y + 10), false));
    }

    static BufferedImage solid(int width, int height, int colour) {
        // TYPE_INT_RGB pixels are opaque, so png gives a solid image a single palette entry; for
        // i0.png each row is a filter byte and 240 zero bytes.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        fill(image, 0, 0, width, height, colour);
        return image;
    }

    static void fill(BufferedImage image, int x, int y, int width, int height, int colour) {
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(colour));
        g.fillRect(x, y, width, height);
        g.dispose();
    }

    /**
     * A palette PNG's chunks IHDR, PLTE, tRNS and IDAT, each as its type and data. Pixels with
     * less than half alpha become the transparent palette entry.
     */
    static List<byte[][]> png(BufferedImage image, boolean file) throws IOException {
        int width = image.getWidth();
        int height = image.getHeight();
        List<Integer> palette = new ArrayList<>();
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            // Each scanline starts with filter type 0, None, so the data are plain palette
            // indexes.
            raw.write(0);
            for (int x = 0; x < width; x++) {
                int argb = image.getRGB(x, y);
                // Alpha below 128 maps to the single value 0, transparent black; every other pixel
                // is forced opaque.
                Integer colour = (argb >>> 24) < 128 ? 0 : argb | 0xff000000;
                if (!palette.contains(colour)) {
                    palette.add(colour);
                }
                // Indexes follow the order of first appearance, so the first pixel's colour is
                // entry 0.
                raw.write(palette.indexOf(colour));
            }
        }
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(width);
        h.writeInt(height);
        // Bit depth 8 and colour type 3 (indexed), then compression method 0, filter method 0 and
        // no interlace, as PNG defines them.
        h.write(new byte[] {8, 3, 0, 0, 0});
        byte[] plte = new byte[3 * palette.size()];
        byte[] trns = new byte[palette.size()];
        for (int i = 0; i < palette.size(); i++) {
            int colour = palette.get(i);
            plte[3 * i] = (byte) (colour >> 16);
            plte[3 * i + 1] = (byte) (colour >> 8);
            plte[3 * i + 2] = (byte) colour;
            // tRNS holds each entry's alpha: 0 for the transparent entry and 255 for every opaque
            // one.
            trns[i] = (byte) (colour >>> 24);
        }
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        // DeflaterOutputStream writes the zlib stream that IDAT requires, and closing it flushes
        // the final block.
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(idat)) {
            raw.writeTo(deflater);
        }
        List<byte[][]> chunks = new ArrayList<>();
        chunks.add(new byte[][] {"IHDR".getBytes(), header.toByteArray()});
        chunks.add(new byte[][] {"PLTE".getBytes(), plte});
        chunks.add(new byte[][] {"tRNS".getBytes(), trns});
        chunks.add(new byte[][] {"IDAT".getBytes(), idat.toByteArray()});
        // Only whole files get IEND; the PNGs stored in d end at IDAT.
        if (file) {
            chunks.add(new byte[][] {"IEND".getBytes(), new byte[0]});
        }
        return chunks;
    }

    static int crc(byte[][] chunk) {
        CRC32 crc = new CRC32();
        crc.update(chunk[0]);
        // The CRC covers the chunk type and its data but not the length, as PNG defines it.
        crc.update(chunk[1]);
        return (int) crc.getValue();
    }

    /** A PNG as d stores it: each chunk a short length, its data and its CRC. */
    static void writeStoredPng(DataOutputStream out, List<byte[][]> chunks) throws IOException {
        for (byte[][] chunk : chunks) {
            // Lengths are stored as shorts, so data over 32767 bytes stops the build here.
            if (chunk[1].length > Short.MAX_VALUE) {
                throw new IllegalStateException("chunk too long for a short length");
            }
            // Stored chunks keep no type name, so a reader must take them in png's fixed order:
            // IHDR, PLTE, tRNS, IDAT.
            out.writeShort(chunk[1].length);
            out.write(chunk[1]);
            out.writeInt(crc(chunk));
        }
    }

    static void write(String name, List<byte[][]> chunks) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The eight-byte PNG signature, followed by each chunk as a big-endian length, its type,
        // its data and its CRC.
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        for (byte[][] chunk : chunks) {
            out.writeInt(chunk[1].length);
            out.write(chunk[0]);
            out.write(chunk[1]);
            out.writeInt(crc(chunk));
        }
        write(name, bytes.toByteArray());
    }

    static void jpeg(String name, BufferedImage image) throws IOException {
        ImageIO.write(image, "jpg", new File(OUT, name));
    }

    /** A MIDI file of one track that plays a single short note. */
    static byte[] midi(int note) throws IOException {
        // At delta 0 a note-on at velocity 100, at delta 96 (one quarter note at 96 ticks) the
        // note-off, then at delta 0 the end-of-track meta event.
        byte[] track = {0, (byte) 0x90, (byte) note, 100, 0x60, (byte) 0x80, (byte) note, 0, 0, (byte) 0xff, 0x2f, 0};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("MThd");
        out.writeInt(6);
        // Header: format 0, one track, 96 ticks per quarter note.
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(96);
        out.writeBytes("MTrk");
        out.writeInt(track.length);
        out.write(track);
        return bytes.toByteArray();
    }

    static void write(String name, byte[] data) throws IOException {
        // Overwrites any existing file of that name.
        try (FileOutputStream out = new FileOutputStream(new File(OUT, name))) {
            out.write(data);
        }
    }
}
