/*
 * Drives the title menu with emulated key presses and reads the game's statics to follow the
 * selected row and the screen mode. The tests walk the rows past a locked Continue and open
 * Settings, Help and About. They check that PBT_SETTINGS is written only after a change and
 * survives a restart, that wrapped text fits 220 px, and that Help scrolls, also by key repeat.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The title menu and the screens that it opens. */
public class MenuIT {

    /**
     * Element 4 of currentMenu is the selected row: 0 is Continue, 1 New game, and 5 the bottom
     * row.
     */
    private static int selected(Phone phone) {
        return ((short[]) phone.get("currentMenu"))[4];
    }

    @Test
    public void theTitleMenuCyclesPastLockedContinueAndRunsTheRow() throws Exception {
        Phone phone = Phone.start();
        assertEquals("New game", 1, selected(phone));
        // Up from row 1 skips the locked row 0 and wraps to row 5; Left steps the same way as Up,
        // and Right the same way as Down.
        phone.press(Phone.UP);
        assertEquals("Continue passed over", 5, selected(phone));
        phone.press(Phone.DOWN);
        assertEquals(1, selected(phone));
        phone.press(Phone.LEFT);
        assertEquals(5, selected(phone));
        // The first Right wraps from 5 past the locked row 0 to row 1, and the second reaches row
        // 2.
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        assertEquals(2, selected(phone));
        phone.press(Phone.SOFT_LEFT);
        // The left soft key runs the row as Select does, and row 2 opens screen 121.
        phone.waitFor(() -> phone.i("screenMode") == 121);
    }

    @Test
    public void settingsToggleAndAreSavedOnlyWhenChanged() throws Exception {
        Phone phone = Phone.start();
        phone.press(Phone.RIGHT);
        phone.press(Phone.SELECT);
        phone.waitFor(() -> phone.i("screenMode") == 121);
        phone.press(Phone.SOFT_RIGHT);
        phone.waitFor(() -> phone.i("screenMode") == 120);
        assertNull("nothing changed", phone.call("readRecordStream", "PBT_SETTINGS"));

        phone.press(Phone.SELECT);
        phone.waitFor(() -> phone.i("screenMode") == 121);
        // Select flips Sound, the first setting, and the title player drops from Player.STARTED
        // (400) to Player.PREFETCHED (300).
        phone.press(Phone.SELECT);
        assertFalse(phone.b("soundOn"));
        assertEquals("the title music stops", 300, phone.player(0).getState());
        phone.press(Phone.DOWN);
        phone.press(Phone.SOFT_LEFT);
        assertFalse(phone.b("vibrateOn"));
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        assertFalse(phone.b("clearAnimation"));
        phone.press(Phone.SOFT_RIGHT);
        phone.waitFor(() -> phone.i("screenMode") == 120);
        assertNotNull(phone.call("readRecordStream", "PBT_SETTINGS"));

        // The restart keeps the record stores, so all three settings come back off, and with sound
        // off a cleared line starts no player.
        Phone again = phone.restart();
        assertFalse(again.b("soundOn") || again.b("vibrateOn") || again.b("clearAnimation"));
        again.newGame();
        again.set("linesCleared", 1);
        again.set("gameState", 5);
        again.waitFor(() -> again.i("gameState") == 1);
        assertEquals("no player starts", -1, again.i("currentSound"));
    }

    @Test
    public void helpAndAboutAreWrappedAndHelpScrolls() throws Exception {
        Phone phone = Phone.start();
        // Three Lefts step 1, 5, 4, 3, which selects Help.
        phone.press(Phone.LEFT);
        phone.press(Phone.LEFT);
        phone.press(Phone.LEFT);
        phone.press(Phone.SELECT);
        phone.waitFor(() -> phone.i("screenMode") == 124);
        assertRowsFit(phone);
        assertTrue("longer than the screen", phone.i("rowCount") > phone.i("visibleRows"));
        phone.press(Phone.DOWN);
        assertEquals(1, phone.i("scrollIndex"));
        // Holding Down for 800 ms must scroll three rows or more, so the key has to repeat while
        // it is held.
        phone.hold(Phone.DOWN, 800);
        int held = phone.i("scrollIndex");
        assertTrue("held keys repeat: " + held, held >= 3);
        phone.press(Phone.UP);
        assertEquals(held - 1, phone.i("scrollIndex"));
        phone.press(Phone.SOFT_RIGHT);
        phone.waitFor(() -> phone.i("screenMode") == 120);

        phone.press(Phone.RIGHT);
        phone.press(Phone.SELECT);
        phone.waitFor(() -> phone.i("screenMode") == 122);
        assertRowsFit(phone);
        phone.press(Phone.SOFT_RIGHT);
        phone.waitFor(() -> phone.i("screenMode") == 120);
    }

    /** Each row of the shown text is no wider than the 220 px that the screen gives it. */
    private static void assertRowsFit(Phone phone) throws Exception {
        int[] starts = (int[]) phone.get("lineStarts");
        byte[] text = (byte[]) phone.get("textData");
        int rows = phone.i("rowCount");
        assertTrue(rows > 1);
        for (int row = 0; row < rows; row++) {
            // The end passed is lineStarts[row + 1] - 1, the byte that ended the row; lineStarts
            // has rowCount + 1 entries.
            int width = (Integer) phone.call("measureText", 0, text, starts[row], starts[row + 1] - 1);
            assertTrue("row " + row + " is " + width + " px", width <= 220);
        }
    }
}
