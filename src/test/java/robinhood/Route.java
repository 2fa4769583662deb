package robinhood;

import static robinhood.Phone.*;

/**
 * The ways through the two maps that the tests walk, as a player would. Map 0: the start at
 * (3,3) in the west room with the villager, Friar Tuck, the shopkeeper and the villager's chest;
 * a door at (7,3) with its checkpoint; the trap room with the locked chest at (12,5), the turret
 * at (10,1) and the beacon at (9,5); the gate at (15,3); the exit east at column 24; the guards'
 * yard south through (3,7). Map 1: the entry at (2,5), its checkpoint at (4,5), the keep's gate
 * at (6,5), the Sheriff at (12,5) and Marian at (3,9).
 */
final class Route {

    private Route() {
    }

    static void waitForItems() {
        waitUntil("the chest's items", 15000, () -> !(Boolean) game("showItemPopup"));
    }

    /** From the west room: hits the villager's chest at (1,5), which needs no key. */
    static void openVillagersChest() {
        walkTo(1, 3);
        walkUntilBlocked("DOWN");
        press("SELECT");
        // Wait for the popup to appear before waiting for it to close; without this, waitForItems
        // could pass at once, before the chest has even opened.
        waitUntil("the chest's items", 3000, () -> (Boolean) game("showItemPopup"));
        waitForItems();
    }

    /** From the west room or the trap room: hits the locked chest at (12,5). */
    static void hitLockedChest() {
        walkToRow(3);
        walkTo(12, 3);
        walkUntilBlocked("DOWN");
        press("SELECT");
    }

    /** From the west room or the trap room: steps on Friar Tuck's talk at (5,5). */
    static void talkToTuck() {
        walkToRow(3);
        walkTo(5, 3);
        holdUntil("DOWN", "Friar Tuck's cutscene", 5000, Phone::inCutscene);
    }

    /** From the trap room: hits the gate at (15,3). */
    static void hitGate() {
        walkToRow(3);
        walkTo(13, 3);
        walkUntilBlocked("RIGHT");
        press("SELECT");
    }

    /** Everything on map 0 that opens the way east, then the exit: arrives on map 1. */
    static void toMap1() {
        openVillagersChest();
        hitLockedChest();
        // hitLockedChest does not wait, so its popup must close before walking on.
        waitForItems();
        talkToTuck();
        readCutscene();
        waitForPlay(20000);           // after the next quest's intro
        hitGate();
        walkTo(22, 4);
        holdUntil("RIGHT", "the way to map 1", 10000, () -> gameState() != 0);
        waitForPlay(20000);
    }

    /** On map 1 from its entry: through the keep's gate, which starts the fight. */
    static void enterKeep() {
        walkTo(3, 5);
        holdUntil("RIGHT", "the fight", 10000, Phone::inCutscene);
    }

    private static int distance(Object target, String axis) {
        // The shift divides the position difference by 1024, rounding down: 5120 gives 5, and -100
        // gives -1.
        return ((Integer) get(target, axis) - (Integer) player(axis)) >> 10;
    }

    /** Walks up to the Sheriff or one of his men, then swings the sword. */
    private static void strike(Object target) {
        // At most 40 steps, and it stops early once the target dies.
        for (int i = 0; i < 40 && (Boolean) get(target, "alive"); i++) {
            int dx = distance(target, "posX");
            int dy = distance(target, "posY");
            if (Math.abs(dx) <= 10 && Math.abs(dy) <= 10) {
                break;
            }
            // Closes the horizontal gap first, then the vertical one, until both are within 10.
            String way = Math.abs(dx) > 10 ? (dx > 0 ? "RIGHT" : "LEFT") : (dy > 0 ? "DOWN" : "UP");
            down(way);
            // A long press when more than 30 away and a short nudge when close, so the player does
            // not overshoot.
            sleep(Math.max(Math.abs(dx), Math.abs(dy)) > 30 ? 150 : 40);
            up(way);
            sleep(60);
        }
        // the sword, or an arrow when one of them is marked at a distance; none once the fight is over
        holdUntil("SELECT", "a blow", 2000, () -> ((Number) player("state")).intValue() == 2
                || ((Number) player("state")).intValue() == 3 || !(Boolean) get(target, "alive") || inCutscene());
    }

    /** Fights in the arena until the Sheriff falls: him while he shows, else his men. */
    static void fightSheriff() {
        Object sheriff = stat("main.Actor", "boss");
        // Two minutes in all for the whole fight.
        long end = System.currentTimeMillis() + 120000;
        while ((Boolean) get(sheriff, "alive")) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the Sheriff still stands");
            }
            // The Sheriff comes first while he is on screen; otherwise the first living, engaged
            // man is struck.
            Object target = (Boolean) get(sheriff, "onScreen") ? sheriff : null;
            for (Object man : (Object[]) stat("main.Actor", "spawned")) {
                if (target == null && (Boolean) get(man, "alive") && (Boolean) get(man, "engaged")) {
                    target = man;
                }
            }
            if (target == null) {
                // Nothing to strike yet, so wait and look again.
                sleep(200);
            } else {
                strike(target);
            }
        }
    }
}
