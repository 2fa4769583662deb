/*
 * Plays map 0 with the phone's keys. It checks new game and continue, combat, chests and keys,
 * cutscenes and quests, the shop, traps, death and game over, the pause menu and the cheat. Every
 * test starts on a new phone through startToMenu or startNewGame, then moves with walkTo and the
 * Route helpers. It reads the player, the game screen and the Actor and UiCore statics by
 * reflection. The game loop runs on its own thread, so most changes that follow a key are awaited
 * with waitUntil or waitForBanner rather than asserted at once.
 */
package robinhood;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static robinhood.Phone.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** The game on map 0, played with the phone's keys. */
public class GameTest {

    private static int health() {
        return (Integer) player("health");
    }

    /**
     * Returns a copy, so a snapshot taken at one moment does not follow later pickups into the
     * live array.
     */
    private static byte[] inventory() {
        return ((byte[]) player("inventory")).clone();
    }

    private static int gold() {
        return (Integer) stat("common.UiCore", "gold");
    }

    /**
     * Reads through Number so that any boxed integer type of the static field converts to int.
     */
    private static int lives() {
        return ((Number) stat("main.Actor", "lives")).intValue();
    }

    /**
     * Scans Actor.actors and returns the first actor whose type matches, or null if none does.
     * Tests keep the returned object to watch its own fields, such as alive.
     */
    private static Object actorAt(int type) {
        for (Object a : (Object[]) stat("main.Actor", "actors")) {
            if (((Number) get(a, "type")).intValue() == type) {
                return a;
            }
        }
        return null;
    }

    @Test
    public void newGameLoadsThenShowsTheQuestIntroThenPlaysAndAsksBeforeOverwritingASave() {
        startToMenu();
        choose("Play");
        waitForMenu();
        assertEquals(5, menuScreen());
        choose("Easy");
        // On Easy, the loading screen (canvas 128) comes first. The quest intro follows with both
        // canvas and game in state 16, showing quest 0.
        waitUntil("the loading screen", 3000, () -> canvasState() == 128);
        waitUntil("the quest intro", 10000, () -> canvasState() == 16 && gameState() == 16);
        assertEquals(0, call(get(canvas(), "game"), "getDisplayedQuestIndex"));
        assertEquals("Marian's letter", text(89));
        // Play begins on map 0 at tile (3,3) with 3 lives, and quest 0 is in state 1 (new).
        waitForPlay(15000);
        assertEquals(0, ((Number) game("mapId")).intValue());
        assertEquals(3, tileX());
        assertEquals(3, tileY());
        assertEquals(3, lives());
        assertEquals(1, quests()[0][0]);

        // The checkpoint at (7,3) saves the game. From then on Play opens screen 1, with Continue
        // first, instead of going straight to the difficulty screen.
        walkTo(7, 3);
        waitForBanner("Checkpoint!", 3000);
        quitToMenu();
        choose("Play");
        waitForMenu();
        assertEquals(1, menuScreen());
        assertEquals("Continue", menuItem());
        // This backs out of screen 1 to the main menu, because newGame begins by choosing Play
        // from there.
        menuPress("SOFT1");
        newGame("Hard");                              // asks "Overwrite the saved game?" first
        // Hard starts again at column 3 with a single life. The new game also resets tutorialDone,
        // the flag newGame reads to decide whether to expect the overwrite question.
        assertEquals(3, tileX());
        assertEquals(1, lives());
        assertFalse((Boolean) stat("common.UiCore", "tutorialDone"));
    }

    @Test
    public void continueBringsBackTheMapPositionLivesItemsAndQuestsOfTheLastCheckpoint() {
        startNewGame("Normal");
        Route.openVillagersChest();
        // Returning to (3,3) first makes walkTo(7,3) do its horizontal leg along row 3, since
        // walkTo moves along the current row before changing rows.
        walkTo(3, 3);
        walkTo(7, 3);
        waitForBanner("Checkpoint!", 3000);
        // This snapshot is taken at the checkpoint. Anything that changes after it is not part of
        // the save.
        byte[] items = inventory();
        walkTo(9, 3);                                 // past the checkpoint: not saved
        quitToMenu();

        // Continue must restore exactly the checkpoint's values: map 0, tile (7,3), 2 lives, the
        // saved items, 200 gold, quest 1 done (4) and quest 0 new (1).
        choose("Play");
        waitForMenu();
        choose("Continue");
        waitForPlay(20000);
        assertEquals(0, ((Number) game("mapId")).intValue());
        assertEquals(7, tileX());
        assertEquals(3, tileY());
        assertEquals(2, lives());
        assertArrayEquals(items, inventory());
        assertEquals(200, gold());
        assertEquals(4, quests()[1][0]);
        assertEquals(1, quests()[0][0]);
    }

    /**
     * Returns true while any live effect's type equals the given one. As the calls show, 0 marks
     * the player's arrows, 1 the archer's and 17 the turret's.
     */
    private static boolean shotInFlight(int shooter) {
        for (Object shot : (Object[]) stat("main.Actor", "effects")) {
            if ((Boolean) get(shot, "alive") && ((Number) get(shot, "type")).intValue() == shooter) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void playMovesSwingsTheSwordShootsAimedArrowsCyclesThemAndTheEnemiesFightBack() {
        startNewGame("Easy");
        // Hint coordinates are in pixels at 24 px per tile: 12 * 24 = 288 and 5 * 24 = 120, which
        // is tile (12,5), the locked chest.
        waitUntil("the compass on the locked chest", 1000,
                () -> (Integer) game("hintX") == 12 * 24 && (Integer) game("hintY") == 5 * 24);
        // Holding SELECT swings the sword, and the player's state becomes 2 during the swing.
        holdUntil("SELECT", "a sword swing", 1000, () -> ((Number) player("state")).intValue() == 2);
        Route.openVillagersChest();
        // The first HUD text shows the lives and the third shows the gold, which is 200 after the
        // villagers' chest.
        assertEquals("x3", ((String[]) game("hudText"))[0]);
        int[] h = (int[]) game("uiSheet.clipHeight");     // drawHud: the count's bottom, less padY and a line
        // The count's top is 2 + h[0] + 5 - padY - one font height. The assertion fails if the
        // count rises into the hearts or drops to the icon's bottom edge.
        int countTop = 2 + h[0] + 5 - (Integer) stat("common.UiCore", "padY")
                - ((Font) stat("common.UiCore", "font")).getHeight();
        assertTrue(countTop >= 2 + Math.max(h[2], h[3]) && countTop < 2 + h[0]);  // below the hearts, beside the icon
        assertEquals("200", ((String[]) game("hudText"))[2]);
        // Slot 1 holds the selected arrow slot. Here that is 3, the fire arrows, and the HUD shows
        // their count, 15.
        assertEquals(3, inventory()[1]);              // the fire arrows, the last ones picked up
        assertEquals("x15", ((String[]) game("hudText"))[1]);
        byte[] items = (byte[]) player("inventory");
        items[3] = 120;                               // fire arrows near the cap, then a pickup of 15
        // items is the game's live array, not a copy, so the write and the check below both act on
        // the player's real inventory. With the 120 fire arrows, a pickup of 15 would reach 135,
        // but the result stops at 125.
        callStatic("main.Actor", "applyPickup", 5, false);
        assertEquals(125, items[3]);
        Object walk = game("playerSheet");             // two frames of 150 + 1 ms, the second one shown too
        // At 301 ms the first frame's time has passed, so index 1 is shown.
        assertEquals(1, call(walk, "getFrameIndex", 301, 0));
        assertEquals(0, call(walk, "getFrameIndex", 1000, 4));     // a swing stays on its last frame
        // The 0 key moves the selection from the fire arrows in slot 3 to the plain arrows in slot
        // 2.
        press("0");
        assertEquals(2, inventory()[1]);

        walkTo(3, 5);
        walkTo(3, 8);                                 // into the guards' yard: the archer by its door
        // The archer has to shoot first, which shows the enemies fight back before the player
        // aims.
        waitUntil("the archer's arrow", 10000, () -> shotInFlight(1));
        Object archer = actorAt(1);
        // The lock is compared by identity with the archer found by actorAt(1). Firing then spends
        // one plain arrow, taking the count from 15 to 14.
        waitUntil("the archer in the sights", 10000, () -> stat("main.Actor", "lockedTarget") == archer);
        press("SELECT");
        waitUntil("an aimed arrow", 2000, () -> inventory()[2] == 14 && shotInFlight(0));

        walkTo(3, 9);
        walkTo(18, 9);                                // away from the archer, to the swordsmen
        int[] last = {health(), lives()};
        // last holds the previous poll's health and lives, and the lambda updates it on every
        // poll. A blow therefore shows as a drop of exactly 128 between two polls, or as a lost
        // life.
        waitUntil("a swordsman's blow", 20000, () -> {
            int now = health();
            boolean blow = now == last[0] - 128 || lives() < last[1];   // 128, or the last of his health
            last[0] = now;
            return blow;
        });
    }

    @Test
    public void aLockedChestNeedsItsKeyItsItemsPopUpAndTheGateOpensWithItsKey() {
        startNewGame("Normal");
        // Actor type 6 is the locked chest. The test keeps the object to watch its alive flag.
        Object chest = actorAt(6);
        Route.hitLockedChest();
        waitForBanner("It's locked!", 2000);
        assertTrue((Boolean) get(chest, "alive"));

        // Going back to row 3 within the current column puts the route to the villagers' chest on
        // a known row.
        walkToRow(3);
        walkTo(3, 3);
        Route.openVillagersChest();
        assertEquals(1, inventory()[7]);              // the chest's key
        assertEquals(15, inventory()[2]);

        // With the key in slot 7, the same hit opens the chest. The chest stops being alive, and
        // its items pop up.
        Route.hitLockedChest();
        waitUntil("its items", 3000, () -> (Boolean) game("showItemPopup"));
        assertFalse((Boolean) get(chest, "alive"));
        Route.waitForItems();
        assertEquals(8, inventory()[7]);              // the key used up, the gate's key added

        // Actor type 19 is the gate. Its key empties slot 7, and the walk east along row 3 only
        // succeeds if the way is open, because walkTo throws when it cannot reach a spot.
        Object gate = actorAt(19);
        Route.hitGate();
        waitUntil("the gate open", 2000, () -> !(Boolean) get(gate, "alive"));
        assertEquals(0, inventory()[7]);
        walkTo(17, 3);
    }

    @Test
    public void talksPlayTheirCutscenesQuestBannersShowAndTheIntroShowsTheNextQuest() {
        startNewGame("Normal");
        walkTo(4, 3);
        // Holding UP beside the villager at (4,3) starts his cutscene, which carries text 103.
        holdUntil("UP", "the villager's cutscene", 5000, Phone::inCutscene);
        assertEquals(text(103), game("message"));
        waitUntil("the first page", 3000, () -> ((Number) game("phase")).intValue() == 0);
        holdUntil("SELECT", "FIRE to page on", 3000, () -> (Integer) game("textLine") == 1);
        readCutscene();
        waitForBanner("New quest!", 2000);
        assertEquals(1, quests()[1][0]);

        walkTo(4, 3);
        Route.openVillagersChest();
        // Opening the villagers' chest completes quest 1 (state 4). Hitting the locked chest then
        // moves quest 0 to 2, under way.
        assertEquals("Quest complete!", game("bannerText"));
        assertEquals(4, quests()[1][0]);
        Route.hitLockedChest();
        waitForBanner("Quest updated!", 3000);
        assertEquals(2, quests()[0][0]);
        Route.waitForItems();

        // Actor type 11 is Tuck. He is kept to check afterwards that he is no longer alive.
        Object tuck = actorAt(11);
        Route.talkToTuck();
        assertEquals(text(104), game("message"));
        readCutscene();
        // After Tuck's cutscene, the intro of the next quest (game state 14) shows quest index 1.
        // Quest 0 is then done, quest 2 is new, and slot 0 holds his sword.
        waitUntil("the next quest's intro", 5000, () -> gameState() == 14);
        assertEquals(1, call(get(canvas(), "game"), "getDisplayedQuestIndex"));
        assertEquals("Defeat the Sheriff", text(90));
        assertEquals(4, quests()[0][0]);
        assertEquals(1, quests()[2][0]);
        assertEquals(1, inventory()[0]);              // Tuck's sword
        waitForPlay(15000);
        assertFalse((Boolean) get(tuck, "alive"));    // he has left
    }

    @Test
    public void theShopSellsAndBuysAndSaysWhenGoldIsShort() {
        startNewGame("Normal");
        Route.openVillagersChest();
        walkTo(1, 3);
        // Holding UP at (1,3) opens the shop in game state 15.
        holdUntil("UP", "the shop", 5000, () -> gameState() == 15);
        assertEquals(text(72), game("popupText"));
        assertEquals(24, ((int[][]) game("shopItems"))[0][0]);     // arrows, 50 gold
        press("SELECT");
        // Gold runs 200 to 150 for the arrows, whose count goes from 15 to 30. The fire arrows
        // then take it to 75. The armour at 150 is refused, and the gold stays 75.
        waitUntil("the sale", 2000, () -> gold() == 150);
        assertEquals(30, inventory()[2]);
        assertEquals("Thank you!", game("popupText"));
        press("DOWN");
        press("SELECT");                              // fire arrows, 75 gold
        waitUntil("the sale", 2000, () -> gold() == 75);
        press("DOWN");
        press("SELECT");                              // armour, 150 gold
        waitUntil("the refusal", 2000, () -> "Not enough gold!".equals(game("popupText")));
        assertEquals(75, gold());

        // RIGHT switches to the bag, where the player sells. Five arrows bring in 10 gold: 75 + 10
        // = 85, and the arrows drop from 30 to 25.
        press("RIGHT");
        assertTrue((Boolean) game("inBag"));
        press("SELECT");                              // five arrows for 10 gold
        waitUntil("the purchase", 2000, () -> gold() == 85);
        assertEquals(25, inventory()[2]);
        assertEquals("Sold!", game("popupText"));
        // SOFT1 leaves the shop and returns to play (state 0).
        press("SOFT1");
        waitUntil("play", 2000, () -> gameState() == 0);
    }

    @Test
    public void theTurretFiresOnceItsTriggerIsCrossedAndTheBeaconHurts() {
        startNewGame("Normal");
        walkTo(9, 3);
        // At (9,3) the turret's trigger has been crossed, so both objectActive entries are set.
        boolean[] active = (boolean[]) game("objectActive");
        assertTrue(active[0] && active[1]);
        waitUntil("the turret's shot", 3000, () -> shotInFlight(17));
        walkTo(9, 5);
        waitUntil("the beacon's fire", 5000, () -> health() < 384);
        // 384 is the full health, the same value restored on respawn below, and the first hit from
        // the beacon takes 64 of it.
        assertEquals(384 - 64, health());
    }

    @Test
    public void dyingCostsALifeAndRestartsAtTheCheckpointAndGameOverOffersToTryAgain() {
        // Hard gives a single life. The route passes the checkpoint at (7,3) before the beacon
        // kills the player, which is player state 7.
        startNewGame("Hard");
        assertEquals(1, lives());
        walkTo(7, 3);
        walkTo(9, 3);
        walkTo(9, 5);                                 // into the beacon's fire
        waitUntil("death", 30000, () -> ((Number) player("state")).intValue() == 7);
        assertEquals(0, lives());
        // After the curtain (state 2), the player respawns at the checkpoint with full health, and
        // the HUD shows x0.
        waitUntil("the curtain", 2000, () -> gameState() == 2);
        waitForPlay(15000);
        assertEquals(7, tileX());
        assertEquals(3, tileY());
        assertEquals(384, health());
        assertEquals("x0", ((String[]) game("hudText"))[0]);

        walkTo(9, 3);
        walkTo(9, 5);
        // A second death with no lives left leads to game over (state 5). Its menu is awaited once
        // transitionTimer passes 4500. Try again restarts at the checkpoint with 3 lives.
        waitUntil("game over", 40000, () -> gameState() == 5);
        waitUntil("its menu", 8000, () -> (Integer) game("transitionTimer") > 4500);
        String[] items = (String[]) game("menuItems");
        assertEquals("Try again", items[0]);
        assertEquals("Quit", items[1]);
        press("SELECT");
        waitUntil("the curtain", 3000, () -> gameState() == 2);
        waitForPlay(20000);
        assertEquals(3, lives());
        assertEquals(7, tileX());
    }

    @Test
    public void thePauseMenuTogglesSoundShowsQuestAndHelpQuitsAndOpensWhenTheGameIsHidden() {
        startNewGame("Normal");
        press("SOFT1");
        // The pause menu's sound item starts off, because startNewGame answered the sound question
        // off. Choosing it turns sound on and relabels the item.
        pauseMenuChoose(1);
        waitUntil("sound on", 2000, () -> (Boolean) stat("common.UiCore", "soundEnabled"));
        assertEquals("Sound on", ((String[]) game("menuItems"))[1]);
        pauseMenuChoose(2);
        // The quest item opens the quest's details in state 11. SOFT1 goes back to the pause menu,
        // which the next pauseMenuChoose waits for.
        waitUntil("the quest's details", 2000, () -> gameState() == 11);
        assertTrue(((String) game("message")).startsWith("Find Marian's letter"));
        press("SOFT1");
        pauseMenuChoose(4);
        waitUntil("the help", 2000, () -> gameState() == 11);
        assertEquals(text(102), game("message"));
        press("SOFT1");
        pauseMenuChoose(0);
        waitForPlay(2000);

        Display display = Display.getDisplay(midlet());
        // Showing another Displayable hides the canvas, and the game pauses itself into the pause
        // menu (state 1).
        display.setCurrent(new Form("Incoming call"));
        waitUntil("the game paused", 2000, () -> (Boolean) get(canvas(), "paused") && gameState() == 1);
        display.setCurrent((javax.microedition.lcdui.Displayable) canvas());
        // Bringing the canvas back clears paused but leaves the pause menu open, so Continue has
        // to be chosen again.
        waitUntil("the game shown", 2000, () -> !(Boolean) get(canvas(), "paused"));
        pauseMenuChoose(0);
        waitForPlay(2000);

        press("SOFT1");
        pauseMenuChoose(3);
        waitUntil("the quit question", 2000, () -> gameState() == 13);
        // SOFT1 declines the quit question, which returns to the pause menu. SOFT2 below accepts
        // it and leads to the front menu.
        press("SOFT1");                               // no: back to the pause menu
        pauseMenuChoose(3);
        waitUntil("the quit question", 2000, () -> gameState() == 13);
        press("SOFT2");
        waitForMenu();
        assertNotNull(get(canvas(), "scene"));
    }

    @Test
    public void theCheatCodeMakesThePlayerUnhurtAndTypedAgainEndsIt() {
        startNewGame("Normal");
        // Typing 4, 3, 3, 3, 2 in play toggles the cheat. While it is on, three seconds in the
        // beacon's fire leave health at 384. Typing it again switches it off, and the beacon hurts
        // again.
        cheat();
        waitForBanner("Cheat enabled!", 2000);
        assertTrue((Boolean) stat("common.UiCore", "cheatEnabled"));
        walkTo(9, 3);
        walkTo(9, 5);
        sleep(3000);                                  // in the beacon's fire
        assertEquals(384, health());
        cheat();
        waitForBanner("Cheat disabled!", 2000);
        assertFalse((Boolean) stat("common.UiCore", "cheatEnabled"));
        walkTo(9, 5);
        waitUntil("the beacon's fire", 5000, () -> health() < 384);
    }
}
