/*
 * Calls the game's rule methods by reflection on a game left at the title menu, so no fall or key
 * changes the statics between a setup and its check. Most tests lay out the well and piece with
 * longPiece, then check moves against walls, floor and stack, pushes on turning, row clearing,
 * text wrapping and digit writing. Two tests start their own phone because they need play running.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that play rests on, called on the game as it is loaded in the phone. */
public class RulesIT {
    /**
     * A is glyph code 10, which the font order in MakeResources gives to 'A'.
     */
    private static final int A = 10;
    private static Phone frozen;

    /** A game left for the title menu: it stands still while its rules are called. */
    @BeforeClass
    public static void freezeAGame() throws Exception {
        frozen = Phone.start();
        frozen.newGame();
        frozen.press(Phone.SOFT_RIGHT);
        frozen.waitFor(() -> frozen.i("screenMode") == 120);
    }

    /** An empty well and an upright long piece, in its column 1, at x and y. */
    private static byte[][] longPiece(int rotation, int x, int y) throws Exception {
        // linesReady(0) empties the well and sets piece type 0. The same board array comes back on
        // each call, so a reference kept from earlier sees later writes.
        frozen.linesReady(0);
        frozen.set("pieceRotation", rotation);
        frozen.set("pieceX", x);
        frozen.set("pieceY", y);
        return frozen.board();
    }

    private boolean can(String move) throws Exception {
        return (Boolean) frozen.call(move);
    }

    @Test
    public void aPieceStopsAtTheWallsTheFloorAndTheStack() throws Exception {
        // Upright at pieceX x, the long piece fills column x + 1 and rows y to y + 3. So pieceX -1
        // is against the left wall, and from pieceX 0 the block at [0][8] is beside its lowest
        // tile.
        byte[][] board = longPiece(0, -1, 5);
        assertFalse(can("canMoveLeft"));
        longPiece(0, 0, 5)[0][8] = 3;
        assertFalse(can("canMoveLeft"));
        board[0][8] = -1;
        assertTrue(can("canMoveLeft"));

        // pieceX 8 puts the piece in column 9 at the right wall; from pieceX 7 the block at [9][5]
        // is beside its top tile.
        longPiece(0, 8, 5);
        assertFalse(can("canMoveRight"));
        longPiece(0, 7, 5)[9][5] = 3;
        assertFalse(can("canMoveRight"));
        board[9][5] = -1;
        assertTrue(can("canMoveRight"));

        // pieceY 16 puts its lowest tile on row 19; from pieceY 15 the block at [5][19] lies under
        // it.
        longPiece(0, 4, 16);
        assertFalse(can("canMoveDown"));
        longPiece(0, 4, 15)[5][19] = 3;
        assertFalse(can("canMoveDown"));
        board[5][19] = -1;
        assertTrue(can("canMoveDown"));
    }

    private int[] turned() throws Exception {
        frozen.call("rotatePiece");
        return new int[] {frozen.i("pieceRotation"), frozen.i("pieceX"), frozen.i("pieceY")};
    }

    @Test
    public void aTurnIsPushedInsideTheWellButNotIntoTheStack() throws Exception {
        // Lying, the piece spans columns pieceX to pieceX + 3, so a turn from column 9 is pushed
        // to pieceX 6 and one from pieceX -1 to 0.
        longPiece(0, 8, 5);
        assertArrayEquals("off the right wall", new int[] {1, 6, 5}, turned());
        longPiece(0, -1, 5);
        assertArrayEquals("off the left wall", new int[] {1, 0, 5}, turned());
        // Turning upright at pieceY -2 or 17 would reach row -2 or row 20, so the piece is pushed
        // to 0 or 16.
        longPiece(1, 4, -2);
        assertArrayEquals("down from over the top", new int[] {0, 4, 0}, turned());
        longPiece(1, 4, 17);
        assertArrayEquals("up from the floor", new int[] {0, 4, 16}, turned());
        // Lying, the piece would cover [6][7], row pieceY + 2, so the turn is refused and nothing
        // changes.
        longPiece(0, 4, 5)[6][7] = 3;
        assertArrayEquals("refused by the stack", new int[] {0, 4, 5}, turned());
        longPiece(0, 4, 5);
        frozen.set("pieceType", 1);
        assertArrayEquals("the square has one way", new int[] {0, 4, 5}, turned());
    }

    @Test
    public void fullRowsUnderThePieceGoAndTheRowsAboveMoveDown() throws Exception {
        // Rows 19, 17 and 15 are full, but findFullRows clears only 19 and 17, the ones within the
        // piece's rows 16 to 19.
        byte[][] board = longPiece(0, 4, 16);
        for (int x = 0; x < 10; x++) {
            board[x][19] = board[x][17] = board[x][15] = 2;
        }
        board[3][18] = 4;
        board[7][16] = 5;
        frozen.set("clearAnimation", false);
        frozen.call("findFullRows");
        assertEquals(2, frozen.i("linesCleared"));
        assertEquals("cleared at once", 5, frozen.i("gameState"));
        // Each tile drops by the number of cleared rows below it: [3][18] by one to 19, and
        // [7][16] and row 15 by two, to 18 and 17.
        assertEquals(4, board[3][19]);
        assertEquals(-1, board[4][19]);
        assertEquals(5, board[7][18]);
        assertEquals("row 15 is above the piece, full but not cleared", 2, board[0][17]);
        assertEquals(-1, board[0][15]);
    }

    @Test
    public void threeOrFourLinesCountTwoMoreThanTheirNumber() throws Exception {
        Phone phone = Phone.start();
        phone.newGame();
        phone.set("fallInterval", 100000);
        for (int lines = 2; lines <= 3; lines++) {
            phone.set("levelProgress", 0);
            phone.set("linesCleared", lines);
            phone.set("gameState", 5);
            phone.waitFor(() -> phone.i("gameState") == 1);
            assertEquals(lines + " lines", lines < 3 ? lines : lines + 2, phone.i("levelProgress"));
        }
    }

    @Test
    public void stageTwoPrefillsTwoRowsALevelUpToTen() throws Exception {
        Phone phone = Phone.start();
        phone.newGame();
        phone.press(Phone.SOFT_LEFT);
        phone.set("clearAnimation", false);
        phone.set("stage", 2);
        phone.set("level", 4);
        // Level 4 of stage 2 ends into level 5. Column 0 is filled first, so its emptiness
        // afterwards shows that the well was laid out afresh.
        phone.lastLineReady();
        phone.waitFor(() -> phone.i("gameState") == 2);
        Arrays.fill(phone.board()[0], (byte) 3);
        phone.press(Phone.SOFT_LEFT);
        phone.waitFor(() -> phone.i("gameState") == 1);
        byte[][] board = phone.board();
        int blocks = 0;
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 20; y++) {
                // Blocks in rows 10 and 11 show that at level 5 the prefill reaches ten rows from
                // the bottom.
                if (y < 10 || x == 0) {
                    assertEquals(-1, board[x][y]);
                } else if (y < 12 && board[x][y] != -1) {
                    blocks++;
                }
            }
        }
        assertTrue("rows 10 and 11 are prefilled too", blocks > 0);
    }

    @Test
    public void layoutLinesWrapsAtTheLastSpaceAndAtBreakMarks() throws Exception {
        // Twelve five-glyph words, each followed by a space (-1), fill bytes 0 to 71. Byte 71
        // becomes a line break (-2), another word follows, and byte 77 becomes the mark -5. Bytes
        // 78 to 143 then form one 66-glyph word with no space.
        byte[] word = {A, A, A, A, A};
        byte[] text = new byte[12 * 6 + 6 + 6 + 60];
        for (int w = 0; w < 12; w++) {
            System.arraycopy(word, 0, text, w * 6, 5);
            text[w * 6 + 5] = -1;
        }
        int forced = 12 * 6 - 1;
        text[forced] = -2;
        System.arraycopy(word, 0, text, forced + 1, 5);
        int marked = forced + 6;
        text[marked] = -5;
        Arrays.fill(text, marked + 1, text.length, (byte) A);
        frozen.set("textBytes", text);
        frozen.set("textStart", 0);
        frozen.set("textEnd", text.length);
        frozen.set("rowStyle", 0);
        frozen.call("layoutLines");

        int[] starts = (int[]) frozen.get("lineStarts");
        int rows = frozen.i("rowCount");
        int row = 0;
        // Rows before the forced break must fit 220 px and also be full: measuring on through the
        // next word, five glyphs past the next start, must exceed 220.
        for (; starts[row + 1] <= forced; row++) {
            assertTrue("row " + row + " fits", width(text, starts[row], starts[row + 1] - 1) <= 220);
            assertTrue("row " + row + " is full", width(text, starts[row], starts[row + 1] + 5) > 220);
        }
        assertTrue("the words take more than one row", row > 1);
        // The row after the break starts at byte 72 and the next at 78, just past the mark;
        // breakRows records that row by its index, row + 2.
        assertEquals(forced + 1, starts[row + 1]);
        assertEquals(marked + 1, starts[row + 2]);
        assertEquals(1, frozen.i("breakCount"));
        assertEquals(row + 2, ((int[]) frozen.get("breakRows"))[0]);
        assertEquals("a word with no space stays whole", row + 3, rows);
        assertEquals(text.length + 1, starts[rows]);
    }

    private static int width(byte[] text, int start, int end) throws Exception {
        return (Integer) frozen.call("measureBytes", 0, text, start, end);
    }

    @Test
    public void writeDecimalDigitsWritesMostSignificantFirst() throws Exception {
        byte[] digits = new byte[10];
        assertEquals(3, frozen.call("writeDecimalDigits", digits, 305));
        assertArrayEquals(new byte[] {3, 0, 5}, Arrays.copyOf(digits, 3));
        assertEquals(1, frozen.call("writeDecimalDigits", digits, 0));
        assertEquals(0, digits[0]);
    }
}
