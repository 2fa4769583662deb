/*
 * Drives the MIDlet's front end through Phone, pressing its buttons and reading canvas and UiCore
 * state by reflection. It covers the first-run sound question, the main menu's order and screens,
 * options kept across a restart, and the help and about scrollers. Each test begins on a new phone
 * through start or startToMenu. A restart inside a test keeps the record stores, which is how
 * saved settings are checked. The game changes state on its own threads, so nearly every press is
 * followed by waitForMenu or waitUntil rather than an immediate assert.
 */
package robinhood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The front end: first run, main menu, options, help and about. */
public class FrontEndTest {

    /**
     * Unboxes UiCore's static soundEnabled flag, read through the MIDlet's class loader.
     */
    private static boolean soundOn() {
        return (Boolean) Phone.stat("common.UiCore", "soundEnabled");
    }

    /**
     * Callers must be on the main menu at rest, because here SOFT1 opens the exit question rather
     * than stepping back a screen.
     */
    private static void exitFromMainMenu() {
        Phone.menuPress("SOFT1");          // BACK on the main menu asks to exit
        // text(12) returns the prompt in the current language, so this check holds only while the
        // game is in English.
        assertEquals(4, Phone.menuScreen());
        assertEquals("Exit the game?", Phone.text(12));
        // SELECT answers yes. The MIDlet ends asynchronously, so running() is polled for up to 3
        // s.
        Phone.press("SELECT");
        Phone.waitUntil("the MIDlet to end", 3000, () -> !Phone.running());
    }

    @Test
    public void firstRunAsksForSoundThenLogoThenMenuAndLaterStartsSkipTheQuestion() {
        Phone.start();
        // On a new phone the canvas first shows the sound question (state 70). The 5 s allow for
        // the MIDlet starting up.
        Phone.waitUntil("the sound question", 5000, () -> Phone.canvasState() == 70);
        // DOWN moves to the second answer, off, which is why soundOn() is false below.
        Phone.press("DOWN");
        Phone.press("SELECT");
        Phone.waitUntil("the brand logo", 3000, () -> Phone.canvasState() == 64);
        Phone.waitForMenu();
        assertFalse(soundOn());
        assertEquals(0, Phone.menuScreen());
        assertEquals("Play", Phone.menuItem());

        // The restart keeps the record stores. If the question were asked again, the canvas would
        // stay in state 70 with no answer given, and the wait for the logo would time out.
        exitFromMainMenu();
        Phone.restart();
        Phone.waitUntil("the brand logo", 3000, () -> Phone.canvasState() == 64);
        Phone.waitForMenu();
        assertFalse(soundOn());
    }

    @Test
    public void mainMenuCyclesItsItemsOpensEachScreenAndExitEndsTheMidlet() {
        Phone.startToMenu();
        // Starting from Play, five RIGHT presses return to Play, so the main menu has exactly
        // these five items in this order.
        String[] right = {"Options", "Help", "About", "Exit", "Play"};
        for (String item : right) {
            Phone.menuPress("RIGHT");
            assertEquals(item, Phone.menuItem());
        }
        // LEFT from Play wraps round to Exit, the reverse of the last step.
        Phone.menuPress("LEFT");
        assertEquals("Exit", Phone.menuItem());
        Phone.menuPress("LEFT");
        Phone.menuPress("LEFT");
        assertEquals("Help", Phone.menuItem());  // entry 2 is skipped both ways
        Phone.menuPress("LEFT");
        assertEquals("Options", Phone.menuItem());

        // SOFT1 on the options screen leaves the main menu's cursor where it was, on Options.
        Phone.press("SELECT");
        Phone.waitForMenu();
        assertEquals(2, Phone.menuScreen());
        Phone.menuPress("SOFT1");
        assertEquals(0, Phone.menuScreen());
        assertEquals("Options", Phone.menuItem());

        Phone.choose("Play");
        Phone.waitForMenu();
        assertEquals(5, Phone.menuScreen());          // no saved game: straight to the difficulty
        assertEquals("Normal", Phone.menuItem());    // the middle one is offered first
        // SOFT1 backs out of the difficulty screen. The next choose finds Exit only if this lands
        // on the main menu, because choose throws after eight RIGHT presses without a match.
        Phone.menuPress("SOFT1");

        // The first pass declines the exit question and returns to screen 0 with the game still
        // running. The second pass accepts it.
        Phone.choose("Exit");
        Phone.waitForMenu();
        assertEquals(4, Phone.menuScreen());
        Phone.menuPress("SOFT1");                     // no: back to the menu
        assertEquals(0, Phone.menuScreen());
        Phone.choose("Exit");
        Phone.waitForMenu();
        Phone.press("SELECT");                        // yes
        Phone.waitUntil("the MIDlet to end", 3000, () -> !Phone.running());
    }

    @Test
    public void soundAndLanguageOptionsChangeTheMenuAndAreKeptAcrossARestart() {
        // Phone.start is used here instead of startToMenu so that SELECT can answer the first
        // choice, sound on.
        Phone.start();
        Phone.waitUntil("the sound question", 5000, () -> Phone.canvasState() == 70);
        Phone.press("SELECT");                         // sound on: the music loads on its own thread
        Phone.waitForMenu();
        assertTrue(soundOn());
        Phone.choose("Options");
        Phone.waitForMenu();
        // The options item names the current setting. Choosing it toggles sound off, and the item
        // relabels itself.
        Phone.choose("Sound on");
        Phone.waitForMenu();
        assertFalse(soundOn());
        assertEquals("Sound off", Phone.menuItem());

        // Choosing a language returns to the options screen. Every label then comes from the
        // Spanish strings, since menuItem reads text() in the current language.
        Phone.choose("Language");
        Phone.waitForMenu();
        assertEquals(3, Phone.menuScreen());
        Phone.choose("Espa\u00f1ol");
        Phone.waitForMenu();
        assertEquals(2, Phone.menuScreen());          // back on the options, now in Spanish
        assertEquals("Idioma", Phone.menuItem());
        Phone.menuPress("SOFT1");
        assertEquals("Opciones", Phone.menuItem());

        // No sound question appears after the restart. The menu opens in Spanish with language 1
        // and sound still off, so both settings were stored.
        Phone.restart();
        Phone.waitForMenu();
        assertEquals("Jugar", Phone.menuItem());
        assertEquals(1, Phone.stat("common.UiCore", "language"));
        assertFalse(soundOn());
    }

    /**
     * Samples the canvas's scrollOffset before and after sleeping for the given real time and
     * returns the difference. The result depends on thread scheduling, so callers compare it only
     * loosely.
     */
    private static int scrolledIn(long ms) {
        int from = (Integer) Phone.get(Phone.canvas(), "scrollOffset");
        Phone.sleep(ms);
        return (Integer) Phone.get(Phone.canvas(), "scrollOffset") - from;
    }

    @Test
    public void helpAndAboutScrollFasterWhileFireIsHeldAndEndBackOnTheMenu() {
        Phone.startToMenu();
        Phone.choose("Help");
        // State 65 is the help scroller, and its message must be help string 101.
        Phone.waitUntil("the help text", 2000, () -> Phone.canvasState() == 65);
        assertEquals(Phone.text(101), Phone.get(Phone.canvas(), "message"));
        // The first sample is taken with nothing held. SELECT is then pressed and kept down. The
        // held rate must be more than double the free rate, and slow > 0 rules out a stalled
        // scroller.
        int slow = scrolledIn(1000);
        Phone.down("SELECT");
        int fast = scrolledIn(1000);
        assertTrue("slow " + slow + ", fast " + fast, slow > 0 && fast > 2 * slow);
        // SELECT stays held until the scroller reaches its end and the canvas is back in menu
        // state 32. Only then is it released.
        Phone.waitUntil("the end of the help", 30000, () -> Phone.canvasState() == 32);
        Phone.up("SELECT");
        Phone.waitForMenu();

        Phone.choose("About");
        Phone.waitUntil("the credits", 2000, () -> Phone.canvasState() == 66);
        // The credits screen (state 66) must carry a different message from the help text.
        assertNotEquals(Phone.text(101), Phone.get(Phone.canvas(), "message"));
        Phone.press("SOFT1");                          // BACK ends it
        Phone.waitForMenu();
        // Ending the credits returns to the main menu with the cursor still on About.
        assertEquals("About", Phone.menuItem());
    }
}
