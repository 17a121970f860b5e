import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * The built game's jar running in headless MicroEmulator. The emulator loads the game with a class
 * loader of its own, so its statics are reached by reflection; keys go through the emulator's key
 * path, as the phone's keypad sends them.
 */
final class Phone {
    /**
     * Negative codes for the navigation, select and soft keys. Digit keys are sent as their
     * characters, as '5'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    final MIDlet midlet;
    final Class<?> game;

    private Phone(MIDlet midlet) throws Exception {
        this.midlet = midlet;
        // Loaded through the MIDlet's own loader, so get and set reach the statics of the running
        // game.
        game = midlet.getClass().getClassLoader().loadClass("BlockPuzzleCanvas");
    }

    /** A new phone, with empty record stores, showing the title menu. */
    static Phone start() throws Exception {
        // A MIDlet left over from an earlier test is destroyed before the jar starts again.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        if (before != null) {
            // The emulator keeps its record stores in memory from one start to the next.
            MIDletBridge.getMIDletAccess(before).destroyApp(true);
            MIDletBridge.getMicroEmulator().getRecordStoreManager().deleteStores();
        }
        // The game's jar must already be built. The screen is 240 by 320.
        Headless.main(new String[] {"--resizableDevice", "240", "320", "target/block-puzzle.jar"});
        return started(before);
    }

    /** The game started again on the same phone, which keeps its record stores. */
    Phone restart() throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return started(midlet);
    }

    private static Phone started(MIDlet before) throws Exception {
        // The wait must see a new MainMidlet. Otherwise a restart would match the old instance at
        // once.
        waitFor(() -> {
            MIDlet now = MIDletBridge.getCurrentMIDlet();
            return now != before && now != null && now.getClass().getName().equals("MainMidlet");
        }, 5000);
        Phone phone = new Phone(MIDletBridge.getCurrentMIDlet());
        // Loading is slow, so the title menu (screen mode 120) gets 15 s.
        phone.waitFor(() -> phone.i("screenMode") == 120, 15000);
        return phone;
    }

    /**
     * Polls every 5 ms. The deadline is checked only after a false result, so a condition that
     * holds late still passes.
     */
    static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(5);
        }
    }

    void waitFor(BooleanSupplier condition) throws InterruptedException {
        waitFor(condition, 5000);
    }

    /** A short press: the game sees the key for at least one frame. */
    void press(int keyCode) throws Exception {
        hold(keyCode, 30);
    }

    void hold(int keyCode, long millis) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(keyCode);
        Thread.sleep(millis);
        display.keyReleased(keyCode);
        // The pause after release lets the game see the release before the next key arrives.
        Thread.sleep(30);
    }

    /** New game from the title menu, where it is the selected row, past the stage message. */
    void newGame() throws Exception {
        press(SELECT);
        waitFor(() -> i("screenMode") == 101 && i("gameState") == 1);
    }

    byte[][] board() {
        return (byte[][]) get("board");
    }

    /**
     * For a paused game: an empty well but for its bottom rows, full except column 5, and an
     * upright long piece in that gap, locked by its next fall.
     */
    void linesReady(int rows) throws Exception {
        // board[x][y] is 10 columns by 20 rows; -1 is empty and 2 a block. Rows 20 - rows to 19
        // are filled, all but column 5.
        byte[][] board = board();
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 20; y++) {
                board[x][y] = (byte) (x != 5 && y >= 20 - rows ? 2 : -1);
            }
        }
        set("pieceType", 0);
        set("pieceRotation", 0);
        set("pieceX", 4);
        set("pieceY", 16);
    }

    /** For a paused game: one line short of the level's target, that line ready, and play goes on. */
    void lastLineReady() throws Exception {
        set("levelProgress", i("levelTarget") - 1);
        linesReady(1);
        // The left soft key ends the pause.
        press(SOFT_LEFT);
    }

    /** The durations that the game asks the phone to vibrate from now on. */
    java.util.List<Integer> recordVibrations() {
        java.util.List<Integer> durations = new java.util.ArrayList<>();
        Device real = DeviceFactory.getDevice();
        // Every Device call still goes to the real device; only vibrate's duration is noted.
        // Device is the proxy's only interface, so the real device must be used through it alone.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {Device.class}, (proxy, method, args) -> {
            if (method.getName().equals("vibrate")) {
                durations.add((Integer) args[0]);
            }
            return method.invoke(real, args);
        }));
        return durations;
    }

    javax.microedition.media.Player player(int sound) {
        // Indexed by sound number, the same number as currentSound.
        return (javax.microedition.media.Player) ((Object[]) get("musicPlayers"))[sound];
    }

    Object get(String name) {
        try {
            Field field = game.getDeclaredField(name);
            field.setAccessible(true);
            // The null receiver reads a static field. Every field reached this way must be static.
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    int i(String name) {
        return ((Number) get(name)).intValue();
    }

    boolean b(String name) {
        return (Boolean) get(name);
    }

    void set(String name, Object value) throws Exception {
        Field field = game.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    Object call(String name, Object... args) throws Exception {
        for (Method method : game.getDeclaredMethods()) {
            // Matched by name and argument count only. Arguments must be boxed values that fit the
            // first such method found.
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
