import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs GameMidlet in MicroEmulator inside the test's JVM, the way the emulator does: Headless with its
 * default MIDlet class loader and the phone described by emulator/phone/device.xml. The game's classes
 * live in that loader, so their state is read by reflection; keys go through the emulator's display.
 */
final class Game {
    static final int SOFT_LEFT = -1, SOFT_RIGHT = -4, UP = -11, DOWN = -12, LEFT = -13, RIGHT = -14, FIRE = -15;

    private static Game current;

    final MIDlet midlet;
    final Object screen;
    final Object logic;

    private Game(MIDlet midlet) throws Exception {
        this.midlet = midlet;
        this.screen = field(midlet, "screen");
        waitFor(() -> field(screen, "logic") != null && (boolean) field(screen, "inGame"), 30000, "the game to load");
        this.logic = field(screen, "logic");
        waitFor(() -> intOf("screenState") == 7 && intOf("menuSource") == 4, 5000, "the music question");
    }

    /** Starts the MIDlet in a new emulator with an empty record store. */
    static Game start() throws Exception {
        if (current != null) {
            stop(current.midlet);
        }
        Headless.main(new String[] {"--device", "phone/device.xml", "GameMidlet"});
        return current = new Game(MIDletBridge.getCurrentMIDlet());
    }

    /**
     * Starts the MIDlet on a record store that holds the given progress, as an earlier run would have left
     * it, and goes to the top menu with music off.
     */
    static Game startWith(Save save) throws Exception {
        Game first = start();
        first.saveRecord(save.bytes());
        Game game = first.restart();
        game.toTopMenu(false);
        return game;
    }

    /** Ends this run of the MIDlet and starts it again in the same emulator, on the same record store. */
    Game restart() throws Exception {
        stop(midlet);
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return current = new Game(MIDletBridge.getCurrentMIDlet());
    }

    /**
     * Parks a finished run's game thread for good: every loop of the game takes the renderer's lock once a
     * frame, so a daemon thread that holds that lock leaves the old thread blocked instead of spinning.
     */
    private static void stop(MIDlet midlet) {
        Object screen = field(midlet, "screen");
        Object renderer = screen == null ? null : field(screen, "renderer");
        if (renderer == null) {
            return;
        }
        Thread holder = new Thread(() -> {
            synchronized (renderer) {
                while (true) {
                    sleep(60000);
                }
            }
        });
        holder.setDaemon(true);
        holder.start();
        sleep(100);
    }

    // ---- keys ----

    /** The MIDlet's display, or null once the MIDlet has ended. */
    private DisplayAccess display() {
        return MIDletBridge.getMIDletContext(midlet) == null ? null : MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    void down(int code) {
        if (display() != null) {
            display().keyPressed(code);
        }
    }

    void up(int code) {
        if (display() != null) {
            display().keyReleased(code);
        }
    }

    /** Presses a key, holds it until the game has acted on it (or a few frames have passed), then releases it. */
    void press(int code) {
        boolean[] held = (boolean[]) field(screen, "keyHeld");
        int index = keyIndex(code);
        down(code);
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end && !held[index]) {
            Thread.yield();
        }
        while (System.currentTimeMillis() < end && held[index]) {
            Thread.yield();
        }
        up(code);
        frames(2);
    }

    /** Answers the music question (NO unless music is asked for) and leaves the title for the top menu. */
    void toTopMenu(boolean music) {
        if (!music) {
            press(DOWN);
        }
        pressTo(FIRE, 13);
        pressTo(FIRE, 0);
    }

    /** Chooses an entry of the menu on show, whose selection starts at the given entry. */
    void choose(int from, int entry, int state) {
        for (int i = from; i != entry; i += from < entry ? 1 : -1) {
            press(from < entry ? DOWN : UP);
        }
        if (intOf("screenState") == state) {
            press(FIRE);
        } else {
            pressTo(FIRE, state);
        }
    }

    /** Starts the MIDlet with an empty record store and goes through the menus and training to level 1. */
    static Game startCampaign() throws Exception {
        Game game = start();
        game.toTopMenu(false);
        game.newCampaign();
        return game;
    }

    /** From the top menu: Play, New game (no campaign saved), the training intro, then -1 skips the demo to level 1. */
    void newCampaign() {
        choose(0, 0, 5);
        pressTo(FIRE, 23);
        waitFor(() -> is("dialogOpen"), 3000, "the training intro");
        press(FIRE);
        frames(3);
        pressTo(SOFT_LEFT, 12);
    }

    /** From the top menu: Play, then Continue. */
    void continueCampaign() {
        choose(0, 0, 5);
        choose(0, 0, 12);
    }

    /** From the top menu: Play, Select level, the level's page, then the level itself. */
    void selectLevel(int level) {
        choose(0, 0, 5);
        choose(intOf("menuSelection"), 2, 6);
        choose(0, (level - 1) / 10, 2);
        choose(0, (level - 1) % 10, 12);
    }

    /** Closes the hint dialogs that are open, with the centre key. */
    void closeDialogs() {
        for (int i = 0; i < 5 && is("dialogOpen"); i++) {
            press(FIRE);
        }
        assertFalse(is("dialogOpen"));
    }

    /** Back pauses the level; the pause menu's Quit, confirmed with Yes, leaves it. */
    void quitLevel(int state) {
        pressTo(SOFT_RIGHT, 1);
        choose(0, 3, 7);
        press(UP);
        pressTo(FIRE, state);
    }

    /** Holds a key until the condition holds (or three seconds pass), then releases it. */
    void holdUntil(int code, BooleanSupplier condition) {
        down(code);
        long end = System.currentTimeMillis() + 3000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            sleep(1);
        }
        up(code);
        frames(3);
    }

    /** Charges for the given number of the game's frames, then releases select to shoot. */
    void shoot(int chargeFrames) {
        down(FIRE);
        awaitFrames(chargeFrames);
        up(FIRE);
        waitFor(() -> intOf("shotPhase") == 2, 2000, "the shot");
    }

    /** Shoots the column of the level on show straight up, which clears it, and waits for the won-level screen. */
    void winLevel() {
        closeDialogs();
        shoot(20);
        waitForScreen(18, 10000);
    }

    /** Waits until the rolling shot has ended: a new cue ball is aimed, or the level has ended. */
    void awaitTurn() {
        waitFor(() -> intOf("shotPhase") != 2 || intOf("screenState") != 12, 30000, "the shot to end");
        awaitFrames(2);
    }

    /**
     * Presses a key until the game shows the given screen; a press that lands while a screen is being left is lost.
     * When that starts a level (screen 12 from any screen but pause), it also waits until the level is loaded.
     */
    void pressTo(int code, int state) {
        Object table = get("sprites");
        boolean loads = state == 12 && intOf("screenState") != 1 && intOf("screenState") != 12;
        for (int tries = 0; tries < 5 && intOf("screenState") != state; tries++) {
            press(code);
            long end = System.currentTimeMillis() + 200 + 5 * frameDelay();
            while (System.currentTimeMillis() < end && intOf("screenState") != state) {
                sleep(2);
            }
        }
        waitForScreen(state, 1000);
        if (loads) {
            // Loading a level makes a new sprite table, and its first frame follows the load.
            waitFor(() -> get("sprites") != table, 10000, "the level to load");
            awaitFrames(1);
        }
    }

    void press(int... codes) {
        for (int code : codes) {
            press(code);
        }
    }

    private static int keyIndex(int code) {
        switch (code) {
            case SOFT_LEFT: return 13;
            case SOFT_RIGHT: return 14;
            case UP: case '2': return 1;
            case DOWN: case '8': return 6;
            case LEFT: case '4': return 2;
            case RIGHT: case '6': return 5;
            default: return 8;
        }
    }

    /** Waits until the game has played n more frames of the level on show, or has left it. */
    void awaitFrames(int n) {
        int start = intOf("frameCounter");
        waitFor(() -> intOf("frameCounter") - start >= n || intOf("screenState") != 12, 10000, n + " frames");
    }

    /** Waits about n frames of the game loop. */
    void frames(int n) {
        sleep(n * frameDelay());
    }

    long frameDelay() {
        return (Long) field(screen.getClass(), "frameDelay");
    }

    void setFrameDelay(long millis) {
        set(screen.getClass(), "frameDelay", millis);
    }

    /** The phone brings another screen to the front, which hides the game's canvas (hideNotify). */
    void hide() {
        display().setCurrent(new Canvas() {
            protected void paint(Graphics g) {
            }
        });
        frames(5);
    }

    /** The game's canvas comes back to the front (showNotify). */
    void show() {
        display().setCurrent((Displayable) screen);
        frames(5);
    }

    // ---- the game's state ----

    Object get(String name) {
        return field(logic, name);
    }

    int intOf(String name) {
        return ((Number) get(name)).intValue();
    }

    boolean is(String name) {
        return (Boolean) get(name);
    }

    int[][] sprites() {
        return (int[][]) get("sprites");
    }

    /** The cue ball's row of the sprite table: [state, x, y, frame, angle, speed, type, size, remainder]. */
    int[] cueBall() {
        return sprites()[intOf("activeSprite")];
    }

    int liveBalls() {
        int n = 0;
        for (int[] s : sprites()) {
            if (s[0] != 0 && s[7] != 8) {
                n++;
            }
        }
        return n;
    }

    void waitFor(BooleanSupplier condition, long millis, String what) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screenState " + get("screenState") + ")");
            }
            sleep(5);
        }
    }

    /** Runs a check about every millisecond until the condition holds; fails after ten seconds. */
    void watch(BooleanSupplier until, Runnable check) {
        long end = System.currentTimeMillis() + 10000;
        while (!until.getAsBoolean()) {
            check.run();
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out (screenState " + get("screenState") + ")");
            }
            sleep(1);
        }
    }

    void waitForScreen(int state, long millis) {
        waitFor(() -> intOf("screenState") == state, millis, "screen " + state);
    }

    /** Record 1 of the game's record store "Street3", or null when there is none. */
    private byte[] record() throws Exception {
        RecordStore store = MIDletBridge.getRecordStoreManager().openRecordStore("Street3", true);
        try {
            return store.getNumRecords() == 0 ? null : store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    /** Writes record 1 of "Street3", as a saved game from an earlier run would have left it. */
    private void saveRecord(byte[] data) throws Exception {
        RecordStore store = MIDletBridge.getRecordStoreManager().openRecordStore("Street3", true);
        if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
        } else {
            store.setRecord(1, data, 0, data.length);
        }
        store.closeRecordStore();
    }

    /** Record 1 of "Street3": the layout saveOrLoadProgress reads and writes. */
    static final class Save {
        int total;
        int maxLevel = 1;
        int lastLevel = -1;
        int hints = 1;
        int hintBits;
        int chapters;
        String[] names = {"ANON", "ANON", "ANON", "ANON", "ANON"};
        int[] scores = new int[5];
        byte[] stars = new byte[51];

        Save() {
        }

        Save(int maxLevel, int lastLevel, int hints) {
            this.maxLevel = maxLevel;
            this.lastLevel = lastLevel;
            this.hints = hints;
        }

        static Save of(byte[] record) throws IOException {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            Save save = new Save();
            save.total = in.readInt();
            save.maxLevel = in.readByte();
            save.lastLevel = in.readByte();
            save.hints = in.readByte();
            save.hintBits = in.readByte();
            save.chapters = in.readByte();
            for (int i = 0; i < 5; i++) {
                save.names[i] = in.readUTF();
                save.scores[i] = in.readInt();
            }
            for (int level = 1; level <= 50; level++) {
                save.stars[level] = in.readByte();
            }
            return save;
        }

        byte[] bytes() throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(total);
            out.writeByte(maxLevel);
            out.writeByte(lastLevel);
            out.writeByte(hints);
            out.writeByte(hintBits);
            out.writeByte(chapters);
            for (int i = 0; i < 5; i++) {
                out.writeUTF(names[i]);
                out.writeInt(scores[i]);
            }
            out.write(stars, 1, 50);
            return bytes.toByteArray();
        }
    }

    /** The progress the record store holds, or null before the first save. */
    Save saved() {
        try {
            byte[] record = record();
            return record == null ? null : Save.of(record);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- reflection ----

    static Object field(Object target, String name) {
        try {
            Field f = find(target, name);
            return f.get(Modifier.isStatic(f.getModifiers()) ? null : target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            Field f = find(target, name);
            f.set(Modifier.isStatic(f.getModifiers()) ? null : target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field find(Object target, String name) throws NoSuchFieldException {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
