/*
 * Plays games that the title menu starts, steering them with key presses and by writing the well,
 * the piece and the counters through reflection. Several tests pause with the left soft key, lay
 * out a board with linesReady or lastLineReady, then resume, so that the next fall locks the
 * piece. The assertions follow clears, remaining lines, sounds, vibration, level and stage
 * changes, game over, pausing, the return from the menu and the PBT_GAMESAVE record.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.util.List;
import org.junit.Test;

/** The jobs of play, each from a new game that the title menu starts. */
public class PlayIT {

    @Test
    public void newGameStartsStageOneLevelOneAndTheFirstPieceFalls() throws Exception {
        Phone phone = Phone.start();
        phone.press(Phone.SELECT);
        phone.waitFor(() -> phone.i("gameState") == 8);
        assertEquals(1, phone.i("stage"));
        assertEquals(1, phone.i("level"));
        assertEquals(15, phone.i("levelTarget") - phone.i("levelProgress"));
        int next = phone.i("nextPieceType");
        assertTrue(next >= 0 && next < 7);
        // Sleeping 1.5 s, inside the message's 2 s, checks state 8 without racing its end.
        Thread.sleep(1500);
        assertEquals("the stage message stays 2 s", 8, phone.i("gameState"));
        phone.waitFor(() -> phone.i("gameState") == 1);
        int y = phone.i("pieceY");
        // Timing starts at the first fall that is seen, so the gap measured is one whole interval.
        // MakeResources writes 650 as level 1's first value, and the 550 to 1200 ms window allows
        // for the 5 ms polling.
        phone.waitFor(() -> phone.i("pieceY") == y + 1);
        long fell = System.currentTimeMillis();
        phone.waitFor(() -> phone.i("pieceY") == y + 2);
        long interval = System.currentTimeMillis() - fell;
        assertTrue("fell after " + interval + " ms", interval > 550 && interval < 1200);
    }

    @Test
    public void piecesMoveTurnDropAndLock() throws Exception {
        Phone phone = Phone.start();
        phone.newGame();
        phone.press(Phone.SOFT_LEFT);
        phone.set("fallInterval", 100000);
        phone.linesReady(0);
        // A fall interval of 100000 keeps the piece still. The square, type 1, fills columns
        // pieceX + 1 and pieceX + 2, so the block at [8][6] stops it at 5, one step from 4. The
        // wall stops it at -1, six steps back, and the longer hold needs key repeat to get there.
        phone.set("pieceType", 1);
        phone.set("pieceY", 5);
        phone.board()[8][6] = 3;
        phone.press(Phone.SOFT_LEFT);
        phone.hold(Phone.RIGHT, 600);
        assertEquals("stopped by the stack", 5, phone.i("pieceX"));
        phone.hold(Phone.LEFT, 1200);
        assertEquals("stopped by the wall", -1, phone.i("pieceX"));

        phone.set("pieceType", 6);
        phone.set("pieceX", 4);
        // Up, the 5 key and Select each turn the piece once, taking rotation 0 to 3.
        phone.press(Phone.UP);
        phone.press('5');
        phone.press(Phone.SELECT);
        assertEquals(3, phone.i("pieceRotation"));

        phone.set("pieceY", 14);
        int next = phone.i("nextPieceType");
        // From pieceY 14 the held drop reaches the floor and locks; a locked tile stores its piece
        // type, here 6.
        phone.hold(Phone.DOWN, 300);
        assertEquals("the landed piece locks", 6, phone.board()[5][19]);
        assertEquals("the next one enters", next, phone.i("pieceType"));
        assertTrue(phone.i("pieceY") < 5);
    }

    @Test
    public void fullRowsGoAnimatedOrAtOnceAndCountDown() throws Exception {
        Phone phone = Phone.start();
        phone.newGame();
        phone.press(Phone.SOFT_LEFT);
        // linesReady(4) fills rows 16 to 19 except column 5, which the long piece closes. The
        // block at [0][15] then falls four rows to row 19, and the four rows count 4 + 2.
        phone.linesReady(4);
        phone.board()[0][15] = 4;
        phone.press(Phone.SOFT_LEFT);
        assertTrue("animated", landing(phone));
        assertEquals(4, phone.board()[0][19]);
        assertEquals(15 - 4 - 2, phone.i("levelTarget") - phone.i("levelProgress"));
        assertEquals(2, phone.get("currentSound"));

        phone.press(Phone.SOFT_LEFT);
        phone.set("clearAnimation", false);
        // The board is laid again but levelProgress is kept, so one more row leaves 9 - 1 = 8.
        // When row 19 goes, the piece's other three tiles, type 0, shift down to rows 17 to 19,
        // hence 0 at [5][19].
        phone.linesReady(1);
        phone.board()[0][18] = 4;
        phone.press(Phone.SOFT_LEFT);
        assertFalse("at once", landing(phone));
        assertEquals(4, phone.board()[0][19]);
        assertEquals(0, phone.board()[5][19]);
        assertEquals(-1, phone.board()[1][18]);
        assertEquals(15 - 6 - 1, phone.i("levelTarget") - phone.i("levelProgress"));
        assertEquals(1, phone.get("currentSound"));
    }

    @Test
    public void aNewGameAfterLeavingAnAnimatedClearClearsAgain() throws Exception {
        Phone phone = Phone.start();
        phone.newGame();
        phone.press(Phone.SOFT_LEFT);
        phone.linesReady(4);
        // slowSpeed is zeroed while the first clear starts, and set back to 7 only after that game
        // has been left for the menu.
        phone.set("slowSpeed", 0);
        phone.press(Phone.SOFT_LEFT);
        phone.waitFor(() -> phone.i("gameState") == 4);
        phone.press(Phone.SOFT_RIGHT);
        phone.waitFor(() -> phone.i("screenMode") == 120);
        phone.set("slowSpeed", 7);
        // Leaving play selects Continue, so Down moves to New game before newGame presses Select.
        phone.press(Phone.DOWN);
        phone.newGame();
        phone.press(Phone.SOFT_LEFT);
        phone.linesReady(1);
        phone.press(Phone.SOFT_LEFT);
        landing(phone);
        // The new game's one-row clear must empty row 19 and count down from a fresh 15.
        assertEquals(-1, phone.board()[1][19]);
        assertEquals(14, phone.i("levelTarget") - phone.i("levelProgress"));
    }

    /** Waits for the piece to lock and its rows to clear; tells whether the clear was animated. */
    private static boolean landing(Phone phone) throws Exception {
        int progress = phone.i("levelProgress");
        phone.waitFor(() -> phone.i("levelProgress") != progress && phone.i("gameState") == 1);
        // Only the animation counts clearCountdown down, a tile at a time.
        return phone.i("clearCountdown") == 0;
    }

    @Test
    public void levelDonePlaysVibratesAndGoesOnToLevelTwo() throws Exception {
        Phone phone = Phone.start();
        phone.newGame();
        // Recording starts before play, so the list holds only the vibrations asked for after this
        // point.
        List<Integer> vibrations = phone.recordVibrations();
        phone.press(Phone.SOFT_LEFT);
        phone.set("clearAnimation", false);
        phone.lastLineReady();
        phone.waitFor(() -> phone.i("gameState") == 2);
        assertEquals(3, phone.get("currentSound"));
        assertEquals(List.of(1000), vibrations);

        // The left soft key goes on to level 2, whose fall interval is the first int of the level2
        // resource, 560 as MakeResources writes it.
        phone.press(Phone.SOFT_LEFT);
        phone.waitFor(() -> phone.i("gameState") == 1);
        assertEquals(2, phone.i("level"));
        try (DataInputStream level2 = new DataInputStream(new FileInputStream("src/main/resources/level2"))) {
            assertEquals(level2.readInt(), phone.i("fallInterval"));
        }

        phone.press(Phone.SOFT_LEFT);
        phone.set("vibrateOn", false);
        phone.lastLineReady();
        phone.waitFor(() -> phone.i("gameState") == 2);
        assertEquals("no vibration when it is off", 1, vibrations.size());
    }

    @Test
    public void stageTwoFollowsStageOneAndItsLastLevelEndsTheGame() throws Exception {
        Phone phone = Phone.start();
        phone.newGame();
        phone.press(Phone.SOFT_LEFT);
        phone.set("clearAnimation", false);
        // Level 5 is maxLevel, so its last line ends stage 1, and the left soft key starts stage 2
        // at level 1 behind its stage message.
        phone.set("level", 5);
        phone.lastLineReady();
        phone.waitFor(() -> phone.i("gameState") == 2);
        phone.press(Phone.SOFT_LEFT);
        phone.waitFor(() -> phone.i("gameState") == 8);
        assertEquals(2, phone.i("stage"));
        assertEquals(1, phone.i("level"));
        // At stage 2, level 1, column 0 of rows 18 and 19 is empty and row 17 is wholly empty, so
        // any prefill stays in the two bottom rows.
        byte[][] board = phone.board();
        assertEquals(-1, board[0][19]);
        assertEquals(-1, board[0][18]);
        for (int x = 0; x < 10; x++) {
            assertEquals(-1, board[x][17]);
        }

        phone.waitFor(() -> phone.i("gameState") == 1);
        phone.press(Phone.SOFT_LEFT);
        phone.set("level", 5);
        // An empty PBT_GAMESAVE record is written so that the end of the game can be seen deleting
        // it.
        phone.call("saveRecord", "PBT_GAMESAVE", new ByteArrayOutputStream());
        phone.lastLineReady();
        phone.waitFor(() -> phone.i("gameState") == 7);
        phone.press(Phone.SOFT_RIGHT);
        phone.waitFor(() -> phone.i("screenMode") == 120);
        assertNull(phone.call("readRecordStream", "PBT_GAMESAVE"));
        assertFalse(phone.b("gameInProgress"));
    }

    @Test
    public void aPieceWithNoRoomEndsTheGame() throws Exception {
        Phone phone = Phone.start();
        phone.newGame();
        phone.press(Phone.SOFT_LEFT);
        phone.linesReady(0);
        // Columns 2 to 9 are full to the top and pieceX -1 puts the long piece in column 0, so
        // once it locks the next piece has no room and play ends in state 100.
        for (int x = 2; x < 10; x++) {
            for (int y = 0; y < 20; y++) {
                phone.board()[x][y] = 3;
            }
        }
        phone.set("pieceX", -1);
        phone.call("saveRecord", "PBT_GAMESAVE", new ByteArrayOutputStream());
        phone.press(Phone.SOFT_LEFT);
        phone.waitFor(() -> phone.i("gameState") == 100);
        // 2.7 s into the 3 s box the screen is still 101; afterwards the menu shows, the save is
        // gone and Continue is locked again.
        Thread.sleep(2700);
        assertEquals("the box stays 3 s", 101, phone.i("screenMode"));
        phone.waitFor(() -> phone.i("screenMode") == 120);
        assertNull(phone.call("readRecordStream", "PBT_GAMESAVE"));
        assertEquals("Continue is locked", 1, phone.i("lockedMask"));

        phone.newGame();
        phone.press(Phone.SOFT_LEFT);
        phone.set("clearAnimation", false);
        // linesReady(20) fills every row except column 5, and the lock clears rows 16 to 19; with
        // the square queued next, the new piece still finds no room.
        phone.linesReady(20);
        phone.set("nextPieceType", 1);
        phone.press(Phone.SOFT_LEFT);
        phone.waitFor(() -> phone.i("levelProgress") > 0);
        phone.set("fallInterval", 100000);
        Thread.sleep(300);
        assertEquals("no room after a clear", 100, phone.i("gameState"));
    }

    @Test
    public void theLeftSoftKeyAndHidingPauseThePlay() throws Exception {
        Phone phone = Phone.start();
        phone.newGame();
        phone.press(Phone.SOFT_LEFT);
        // The first soft-key press paused play, so pieceY holds for a whole second; the second
        // press resumes it.
        int y = phone.i("pieceY");
        Thread.sleep(1000);
        assertEquals(y, phone.i("pieceY"));
        phone.press(Phone.SOFT_LEFT);
        assertFalse(phone.b("paused"));
        phone.waitFor(() -> phone.i("pieceY") > y, 2000);

        // hideNotify is called directly on the canvas held in the static instance field, as the
        // platform calls it when the canvas is hidden, and it must pause play.
        java.lang.reflect.Method hide = phone.game.getDeclaredMethod("hideNotify");
        hide.setAccessible(true);
        hide.invoke(phone.get("instance"));
        assertTrue(phone.b("paused"));
    }

    @Test
    public void theMenuDuringPlayContinuesTheSameGame() throws Exception {
        Phone phone = Phone.start();
        phone.newGame();
        phone.press(Phone.SOFT_RIGHT);
        phone.waitFor(() -> phone.i("screenMode") == 120);
        assertEquals("Continue is selected", 0, ((short[]) phone.get("currentMenu"))[4]);
        int[] piece = {phone.i("pieceType"), phone.i("pieceX"), phone.i("pieceY")};
        byte[][] board = phone.board();
        phone.press(Phone.SELECT);
        phone.waitFor(() -> phone.i("screenMode") == 101 && phone.i("gameState") == 1);
        assertArrayEquals(piece, new int[] {phone.i("pieceType"), phone.i("pieceX"), phone.i("pieceY")});
        // This compares identity, not equality: Continue must keep the same board array.
        assertTrue(board == phone.board());
    }
}
