package robinhood;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs the real MIDlet inside MicroEmulator (headless, record stores in memory) and
 * presses the phone's buttons as a user does. The game's classes live in the MIDlet
 * class loader, so their state is read by reflection.
 */
public final class Phone {

    private Phone() {
    }

    /** A new phone: empty record stores, the MIDlet started from target/classes. */
    public static void start() {
        // Ends any game left by a previous test before the new phone starts.
        quit();
        // "--rms memory" keeps the record stores in memory, so each start begins with nothing
        // saved.
        Headless.main(new String[] {"--rms", "memory", "--appclasspath", "target/classes", "common.MainMIDlet"});
        awaitGame();
    }

    /** Closes the game, then starts it again on the same phone: the record stores stay. */
    public static void restart() {
        quit();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        awaitGame();
    }

    /** Ends the game as its Exit does, if it is running. */
    private static void quit() {
        if (running()) {
            call(canvas(), "quit");
        }
    }

    public static boolean running() {
        // Only the game's own MIDlet counts, and only until its canvas sets destroyed.
        return midlet() != null && midlet().getClass().getName().equals("common.MainMIDlet")
                && !(Boolean) get(canvas(), "destroyed");
    }

    private static void awaitGame() {
        waitUntil("the game's canvas on screen", 20000, () -> {
            // Waits until the canvas is the current Displayable, not merely created.
            return running() && MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() == canvas();
        });
    }

    public static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    public static Object canvas() {
        return get(midlet(), "canvas");
    }

    /** The canvas state (GameCanvas.state): 70 sound question, 64 logo, 32 menu, 128 loading, 16 play. */
    public static int canvasState() {
        return (Integer) get(canvas(), "state");
    }

    /** A new phone, the sound question answered "off", waiting on the main menu. */
    public static void startToMenu() {
        start();
        waitUntil("the sound question", 5000, () -> canvasState() == 70);
        press("DOWN");
        press("SELECT");
        waitForMenu();
    }

    public static void waitForMenu() {
        // At rest means the scene is active and neither moving nor scrolling. Only then do
        // menuItem and menuScreen read the settled cursor.
        waitUntil("the menu at rest", 10000, () -> canvasState() == 32
                && (Boolean) get(canvas(), "scene.active")
                && (Integer) get(canvas(), "scene.moveDir") == 0
                && (Integer) get(canvas(), "scene.scrollDir") == 0);
    }

    /** The screen of the front menu: 0 main, 1 play, 2 options, 3 language, 4 exit, 5 difficulty, 7 overwrite. */
    public static int menuScreen() {
        return (Integer) get(canvas(), "scene.screen");
    }

    /** The text of the front menu's current item. */
    public static String menuItem() {
        int[][] items = (int[][]) get(canvas(), "scene.items");
        // scene.items holds text indices per screen, and the cursor indexes the current screen's
        // list.
        return text(items[menuScreen()][(Integer) get(canvas(), "scene.cursor")]);
    }

    /** Presses a button on the front menu and waits until it is at rest again. */
    public static void menuPress(String name) {
        press(name);
        waitForMenu();
    }

    /** Moves RIGHT on the front menu to the item of that text, then selects it. */
    public static void choose(String item) {
        // At most 8 RIGHT presses. The menus wrap, so any menu of up to 9 items is covered
        // wherever the cursor starts.
        for (int i = 0; i < 8 && !menuItem().equals(item); i++) {
            menuPress("RIGHT");
        }
        if (!menuItem().equals(item)) {
            throw new AssertionError("no menu item " + item + " on screen " + menuScreen() + " at " + menuItem());
        }
        press("SELECT");
    }

    /** From the main menu: Play, New game, the difficulty, the overwrite question; waits for play. */
    public static void startNewGame(String difficulty) {
        startToMenu();
        newGame(difficulty);
    }

    public static void newGame(String difficulty) {
        choose("Play");
        waitForMenu();
        // Screen 1 (Continue / New game) shows only when a game is saved.
        if (menuScreen() == 1) {
            choose("New game");
            waitForMenu();
        }
        // Read before choosing, because starting the new game clears it. True means the overwrite
        // question (screen 7) comes next.
        boolean saved = (Boolean) stat("common.UiCore", "tutorialDone");
        choose(difficulty);
        if (saved) {
            waitForMenu();
            assertEquals(7, menuScreen());
            choose("Yes, new game");
        }
        waitForPlay(20000);
    }

    /** The state of the game itself (GameScreen.state): 0 play, 1 pause menu, 2 curtain, 5 game over, 15 shop. */
    public static int gameState() {
        return ((Number) stat("main.GameScreen", "state")).intValue();
    }

    public static void waitForPlay(long ms) {
        waitUntil("play", ms, () -> canvasState() == 16 && gameState() == 0 && !inCutscene());
    }

    /** Waits for the banner that crosses the screen in play to show that text. */
    public static void waitForBanner(String banner, long ms) {
        waitUntil("the banner " + banner, ms, () -> banner.equals(game("bannerText")));
    }

    /** A field of the running game (GameCanvas.game), a dotted path such as "mapId". */
    public static Object game(String path) {
        return get(canvas(), "game." + path);
    }

    /** The quest table: per quest its state (-1 unknown, 1 new, 2 under way, 4 done) and data. */
    public static byte[][] quests() {
        return (byte[][]) game("quests");
    }

    public static boolean inCutscene() {
        return (Boolean) game("transitioning");
    }

    /** Pages through the cutscene on screen, holding FIRE for each page, until play goes on. */
    public static void readCutscene() {
        // At most 20 pages. FIRE is held until the text line changes or the cutscene ends, so each
        // hold turns one page.
        for (int page = 0; page < 20 && inCutscene(); page++) {
            int line = (Integer) game("textLine");
            holdUntil("SELECT", "the next page", 8000, () -> !inCutscene() || (Integer) game("textLine") != line);
        }
        waitUntil("the end of the cutscene", 5000, () -> !inCutscene());
    }

    /** The cheat code, typed on the keypad in play. */
    public static void cheat() {
        for (String key : new String[] {"4", "3", "3", "3", "2"}) {
            press(key);
        }
    }

    /** In the pause menu: DOWN to item (0 continue, 1 sound, 2 quest, 3 quit, 4 help), then FIRE. */
    public static void pauseMenuChoose(int item) {
        waitUntil("the pause menu", 3000, () -> gameState() == 1);
        // At most 5 DOWN presses; the assert fails if the item was not reached.
        for (int i = 0; i < 5 && ((Number) game("menuSelection")).intValue() != item; i++) {
            press("DOWN");
        }
        assertEquals(item, ((Number) game("menuSelection")).intValue());
        press("SELECT");
    }

    /** From play: BACK, Quit in the pause menu, yes to its question; waits for the front menu. */
    public static void quitToMenu() {
        // SOFT1 opens the pause menu. At the quit question (state 13), SOFT2 is yes and SOFT1 is
        // no.
        press("SOFT1");
        pauseMenuChoose(3);
        waitUntil("the quit question", 3000, () -> gameState() == 13);
        press("SOFT2");
        waitForMenu();
    }

    /** A field of the player (Actor.player), e.g. "tileX", "health", "inventory". */
    public static Object player(String field) {
        return get(stat("main.Actor", "player"), field);
    }

    public static int tileX() {
        return (Integer) player("tileX");
    }

    public static int tileY() {
        return (Integer) player("tileY");
    }

    /** Walks with the joystick: along the row to the middle of column x, then along the column to row y. */
    public static void walkTo(int x, int y) {
        // Rows first, then columns, so a route is a chain of legs that are clear along both. Tile
        // (7,3), for example, is posX 7 * 24 + 12 = 180 and posY 3 * 24 + 18 = 90.
        approach("posX", x * 24 + 12, "LEFT", "RIGHT");
        approach("posY", y * 24 + 18, "UP", "DOWN");   // the player's box is the 12 px above his feet
    }

    /** Holds the joystick towards the spot while it is far, then taps it, until within 5 px. */
    private static void approach(String axis, int spot, String less, String more) {
        for (int i = 0; i < 60; i++) {
            // Positions carry 10 fraction bits: 184320 >> 10 = 180 px.
            int d = spot - ((Integer) player(axis) >> 10);
            if (Math.abs(d) <= 5) {
                return;
            }
            String way = d > 0 ? more : less;
            // More than one 24 px tile away, the joystick is held until within a tile; after that
            // it taps 40 ms at a time to settle inside the 5 px window. After 60 rounds the walk
            // fails with the position.
            if (Math.abs(d) > 24) {
                holdUntil(way, axis + " near " + spot, 15000,
                        () -> Math.abs(spot - ((Integer) player(axis) >> 10)) <= 24);
            } else {
                down(way);
                sleep(40);
                up(way);
                sleep(100);
            }
        }
        throw new AssertionError("cannot reach " + axis + " " + spot + " (player at " + player("posX") + "," + player("posY") + ")");
    }

    /** Walks up or down to the middle of row y, staying in the column. */
    public static void walkToRow(int y) {
        walkTo(tileX(), y);
    }

    /** Walks one way until the player stops against something. */
    public static void walkUntilBlocked(String way) {
        down(way);
        try {
            // Starts at -1 so the first sample never counts as still. Equal sums of posX + posY
            // 150 ms apart are taken as stopped.
            int[] last = {-1};
            waitUntil("the player to stop", 15000, () -> {
                int at = (Integer) player("posX") + (Integer) player("posY");
                boolean still = at == last[0];
                last[0] = at;
                sleep(150);
                return still;
            });
        } finally {
            // Released even on a timeout, so no key stays held into the next step.
            up(way);
        }
    }

    /** A text of the game in its current language (UiCore.getString). */
    public static String text(int index) {
        // Returns the text in the current language, so compare with text(n) rather than a literal
        // where the language may change.
        return (String) callStatic("common.UiCore", "getString", index);
    }

    public static J2SEButton button(String name) {
        for (Object b : DeviceFactory.getDevice().getButtons()) {
            if (((J2SEButton) b).getName().equals(name)) {
                return (J2SEButton) b;
            }
        }
        throw new IllegalArgumentException(name);
    }

    /**
     * '\0' is passed as the key character, since these buttons type none.
     */
    public static void down(String name) {
        ((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).buttonPressed(button(name), '\0');
    }

    public static void up(String name) {
        ((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).buttonReleased(button(name), '\0');
    }

    /** Presses and releases a button: SOFT1, SOFT2, SELECT, UP, DOWN, LEFT, RIGHT, 0-9. */
    public static void press(String name) {
        down(name);
        // 150 ms down and 150 ms up give the game's thread time to see each press and release
        // before the next one.
        sleep(150);
        up(name);
        sleep(150);
    }

    /** Holds a button until the condition holds, then lets it go. */
    public static void holdUntil(String name, String what, long ms, BooleanSupplier done) {
        down(name);
        try {
            waitUntil(what, ms, done);
        } catch (AssertionError e) {
            // Adds the player's position to a timeout message.
            throw new AssertionError(e.getMessage() + " (player at " + player("posX") + "," + player("posY") + ")");
        } finally {
            // Released in finally, so a failed wait leaves no button held for the rest of the
            // test.
            up(name);
            sleep(100);
        }
    }

    public static void waitUntil(String what, long ms, BooleanSupplier done) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            try {
                // Any RuntimeException counts as not yet, including an unknown field name from
                // read, which therefore shows only as a timeout.
                if (done.getAsBoolean()) {
                    return;
                }
            } catch (RuntimeException notYet) {
                // the object looked at is not there yet
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of dropping it.
            Thread.currentThread().interrupt();
        }
    }

    /** A class of the game, as the MIDlet class loader holds it. */
    public static Class<?> gameClass(String name) {
        try {
            // The MIDlet's loader holds its own copy of each game class. The same class loaded by
            // the test's loader would have separate static fields.
            return Class.forName(name, true, midlet().getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    /** A static field of a game class, e.g. stat("common.UiCore", "soundEnabled"). */
    public static Object stat(String className, String field) {
        return read(gameClass(className), null, field);
    }

    /** A field of a game object, a dotted path such as "game.questCount". */
    public static Object get(Object target, String path) {
        Object o = target;
        for (String name : path.split("\\.")) {
            // A null field along the path throws NullPointerException, which waitUntil treats as
            // not yet.
            o = read(o.getClass(), o, name);
        }
        return o;
    }

    /** Calls a method of a game class, for the tests that read what the game would show. */
    public static Object callStatic(String className, String method, Object... args) {
        return invoke(gameClass(className), null, method, args);
    }

    public static Object call(Object target, String method, Object... args) {
        return invoke(target.getClass(), target, method, args);
    }

    private static Object read(Class<?> c, Object o, String name) {
        // Walks up the superclasses, so inherited fields are found. With o null, the field is read
        // as static.
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException(c.getName() + "." + name);
    }

    private static Object invoke(Class<?> c, Object o, String name, Object[] args) {
        // Only the class's own declared methods are searched, matched by name and argument count.
        // With two overloads of one count, whichever getDeclaredMethods lists first is taken.
        // Method.invoke unboxes boxed arguments.
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(o, args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException(c.getName() + "." + name);
    }
}
