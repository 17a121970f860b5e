/*
 * Checks that leaving by Exit or through destroyApp keeps the stage and level in the record store,
 * and that after a restart Continue resumes that level with its target of 15 plus 10 for each
 * level above the first.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Progress kept in the record store when the game ends, and taken up by Continue. */
public class SaveIT {

    @Test
    public void exitSavesTheLevelAndContinueLoadsIt() throws Exception {
        Phone phone = Phone.start();
        phone.newGame();
        phone.set("level", 3);
        phone.press(Phone.SOFT_RIGHT);
        phone.waitFor(() -> phone.i("screenMode") == 120);
        // Leaving play selects Continue, so Up wraps to the last row, Exit, and Select ends the
        // MIDlet.
        phone.press(Phone.UP);
        phone.press(Phone.SELECT);
        phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
        continues(phone.restart(), 3);
    }

    @Test
    public void destroyAppSavesTheLevel() throws Exception {
        Phone phone = Phone.start();
        phone.newGame();
        phone.set("stage", 2);
        phone.set("level", 4);
        MIDletBridge.getMIDletAccess(phone.midlet).destroyApp(true);
        Phone again = phone.restart();
        continues(again, 4);
        assertEquals(2, again.i("stage"));
    }

    private static void continues(Phone phone, int level) throws Exception {
        assertEquals("Continue is open", 0, phone.i("lockedMask"));
        phone.press(Phone.SELECT);
        phone.waitFor(() -> phone.i("screenMode") == 101 && phone.i("gameState") == 1);
        assertEquals(level, phone.i("level"));
        // Level 3 needs 35 lines and level 4 needs 45.
        assertEquals(15 + (level - 1) * 10, phone.i("levelTarget"));
    }
}
