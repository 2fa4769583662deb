/*
 * Covers map 1: the exits between the maps, a checkpoint there, the Sheriff's arena fight and the
 * end of the game. Each test starts a Normal game and reaches map 1 through Route.toMap1. The two
 * fight tests also switch on the cheat and enter the keep through startTheFight, then page through
 * cutscenes with readCutscene. The map, position, quests and the boss are read by reflection
 * through Phone.
 */
package robinhood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static robinhood.Phone.*;

import org.junit.Test;

/** Map 1: the way there and back, the Sheriff's fight and the end of the game. */
public class KeepTest {

    private static int mapId() {
        return ((Number) game("mapId")).intValue();
    }

    /**
     * The Sheriff is the static boss field of Actor, read fresh on each call.
     */
    private static Object sheriff() {
        return stat("main.Actor", "boss");
    }

    @Test
    public void theExitsChangeMapsAtTheirEntriesAndCheckpointsOnEachMapKeepThePlace() {
        startNewGame("Normal");
        // Arriving on map 1 puts the player at (2,5), with quest 2 new.
        Route.toMap1();
        assertEquals(1, mapId());
        assertEquals(2, tileX());
        assertEquals(5, tileY());
        assertEquals(1, quests()[2][0]);
        assertEquals(1, inventory(0));                 // Tuck's sword came along

        // A checkpoint on map 1 is saved too, so Continue brings back map 1 at (4,5).
        walkTo(4, 5);
        waitForBanner("Checkpoint!", 3000);
        quitToMenu();
        choose("Play");
        waitForMenu();
        choose("Continue");
        waitForPlay(20000);
        assertEquals(1, mapId());
        assertEquals(4, tileX());
        assertEquals(5, tileY());

        walkTo(2, 5);
        // LEFT is held until the game leaves play, which means the exit has triggered. After
        // loading, the player stands on map 0 at the exit's entry, (22,3).
        holdUntil("LEFT", "the way back", 10000, () -> gameState() != 0);
        waitForPlay(20000);
        assertEquals(0, mapId());
        assertEquals(22, tileX());
        assertEquals(3, tileY());
    }

    private static int inventory(int slot) {
        return ((byte[]) player("inventory"))[slot];
    }

    /** Map 0 done, the cheat on (the Sheriff's men hurt), the fight started and its cutscene read. */
    private static void startTheFight() {
        startNewGame("Normal");
        Route.toMap1();
        cheat();
        Route.enterKeep();
    }

    @Test
    public void theSheriffFightsWithHisMenInTheArenaAndFallsToQuestUpdate() {
        startTheFight();
        assertTrue((Boolean) get(sheriff(), "engaged"));
        // Once the walk into the arena ends (phase 0), minX holds the arena's left edge: 7 * 24 =
        // 168 px. It is reset to 0 after the fight.
        waitUntil("the walk into the arena", 8000, () -> ((Number) game("phase")).intValue() == 0);
        assertEquals(9, tileX());                      // the arena's start: 2 east, 4 south of its corner
        assertEquals(5, tileY());
        assertEquals(7 * 24, game("minX"));
        assertEquals(text(108), game("message"));
        assertEquals("The Sheriff", text(56));         // the label of his health bar
        readCutscene();

        int full = (Integer) get(sheriff(), "maxHealth");
        assertEquals(full, get(sheriff(), "health"));
        // The wait lasts up to 30 s for any spawned man who is both alive and engaged.
        waitUntil("his men", 30000, () -> {
            for (Object man : (Object[]) stat("main.Actor", "spawned")) {
                if ((Boolean) get(man, "alive") && (Boolean) get(man, "engaged")) {
                    return true;
                }
            }
            return false;
        });
        Route.fightSheriff();
        // Beating the Sheriff brings his last words (text 109), then a banner, and quest 2 moves
        // to 2.
        waitUntil("his last words", 3000, Phone::inCutscene);
        assertEquals(text(109), game("message"));
        readCutscene();
        waitForBanner("Quest goal reached!", 3000);
        assertEquals(2, quests()[2][0]);
        assertEquals(0, game("minX"));                 // the whole map again
    }

    @Test
    public void finishingTheFinalQuestShowsTheEndThenTheMenuWithoutContinue() {
        startTheFight();
        readCutscene();
        Route.fightSheriff();
        waitUntil("his last words", 3000, Phone::inCutscene);
        readCutscene();

        // Going back to row 5 in the current column first keeps the walk to (3,5) along row 5.
        // Holding DOWN there starts Marian's cutscene.
        walkTo(tileX(), 5);
        walkTo(3, 5);
        holdUntil("DOWN", "Marian's cutscene", 10000, Phone::inCutscene);
        assertEquals(text(110), game("message"));
        readCutscene();
        // The end of the game is game state 6, and by then quest 2 is done (4).
        waitUntil("the end", 5000, () -> gameState() == 6);
        assertEquals(4, quests()[2][0]);
        waitForMenu();
        choose("Play");
        waitForMenu();
        assertEquals(1, menuScreen());
        // Screen 1's list then has a single entry, New game, so no Continue is offered after the
        // finished game.
        assertEquals(1, ((int[][]) get(canvas(), "scene.items"))[1].length);
        assertEquals("New game", menuItem());
    }
}
