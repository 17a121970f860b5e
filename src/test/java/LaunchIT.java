/*
 * Starts the game jar and checks what the title menu finds in place: loadingStep at 11, 23 text
 * offsets and five levels read, title player 0 in Player.STARTED (400), and Continue locked.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LaunchIT {
    @Test
    public void theJarStartsIntoTheTitleMenu() throws Exception {
        Phone phone = Phone.start();
        assertEquals("the loading bar's steps", 11, phone.i("loadingStep"));
        assertEquals(23, ((short[]) phone.get("textOffsets")).length);
        assertEquals(5, phone.i("maxLevel"));
        assertEquals("the title music", 0, phone.i("currentSound"));
        assertEquals(400, phone.player(0).getState());
        assertEquals("Continue is locked without a save", 1, phone.i("lockedMask"));
    }
}
