/*
 * Runs the in-game screen of a tile-based game: it loads a map from a packed resource, keeps quest
 * progress and per-map save flags, runs per-frame logic and draws the world, HUD, cutscene
 * dialogs, shop and menus. The host canvas calls setFrameTime each tick for logic and render for
 * drawing; both dispatch on the static state byte, and setState records previousState and primes
 * the timers each new state needs. Map geometry (tiles, trigger rectangles, coloured zones and
 * stationary objects) lives in fields here, while characters live in static Actor arrays, so
 * loadMap must finish before drawing or trigger checks. Progress is persisted in three places: a
 * quest record store with one byte per quest, a 48-byte map record with three flag bytes per map,
 * and the checkpoint bytes in UiCore.saveData.
 */
package main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import common.Sprite;
import common.UiCore;

public final class GameScreen {

    /**
     * Layout constants in pixels for the shop's shopkeeper panel (hudWidth, hudHeight) and the
     * compass bubble in the bottom-right corner; hudHeight is initialised from hudWidth, so both
     * are 41.
     */
    private static int hudWidth = 41, hudHeight = hudWidth, bubbleWidth = 26, bubbleHeight = 26, bubbleBorder = 6, bubbleOffsetX = 5, bubbleOffsetY = 6;

    public GameCanvas host;

    /**
     * Current screen state, shared statically. setFrameTime, render and setState all switch on it:
     * 0 is play, 1 the pause menu, 2 and 12 curtain transitions, 3 a closing curtain into
     * pendingState, 4 a map change, 5 the menu reached once lives run out, 6, 14 and 16 timed text
     * screens, 9 teardown, 10 loading, 11 a text page, 13 a confirmation and 15 the shop.
     */
    public static byte state;

    /**
     * pendingState is the state a curtain, menu or confirmation moves into once it finishes.
     * previousState is written by setState with the state being left; state 13 returns to it, and
     * state 14 checks it.
     */
    public static byte pendingState, previousState;
    /**
     * Quest table loaded at load step 6, eight bytes per quest. Column 0 holds progress: -1 not
     * started, 1 active, 2 second stage, 4 completed. Column 6 is 0 or 2 for main-line quests,
     * which are counted as visible, and 1 for side quests. Column 7 is an offset into the strings
     * from 103. When column 4 is 0, column 5 is the pickup granted on completion.
     */
    public byte questCount = 0;
    public byte[][] quests;

    /**
     * Quest whose banner is shown when the closing wipe of a cutscene ends. -1 means none; -4 and
     * -5 instead enter state 14 or state 6, as set by completeQuest.
     */
    public int selectedQuest = -1;
    /**
     * True when the state 11 text page shows quest descriptions, so its header is the active
     * quest's title rather than a fixed string.
     */
    public boolean showDetails = false;

    /**
     * In-memory copy of the map record: three flag bytes per map at index mapId * 3, so 48 bytes
     * cover map ids 0 to 15.
     */
    byte[] saveData = new byte[48];

    /**
     * Timestamp taken once the curtain of an intro or fade screen has finished. 0 means not
     * started yet; setFrameTime leaves state 6 after 5000 ms and states 14 and 16 after 4000 ms.
     */
    long pressTime;

    /**
     * When not -1, overrides the destination of the next map change in state 4 instead of the
     * firing trigger's action byte; it is reset to -1 once used.
     */
    public int pendingMapId = -1;

    /**
     * showItemPopup shows queued pickups above the player and pauses player animation.
     * bannerActive keeps the sliding banner text drawn until it leaves the screen.
     */
    public boolean showItemPopup, bannerActive;
    private int bannerX, bannerWidth;
    private long animTime;
    /**
     * fadeDone is latched by drawCurtain once the bands have met or cleared the screen; drawWipe,
     * the intro screens and state 12 wait on it. transitioning is true while a cutscene runs, and
     * it blocks play logic in setFrameTime.
     */
    boolean fadeDone, transitioning;

    /**
     * Sub-step of the current state. In state 0 it selects the cutscene step: 0 dialog, 1 wipe in,
     * 2 wipe out, 3 the walk into the boss arena. In states 2 and 12, 1 is the closing curtain,
     * and 2 and 4 are the opening curtain over the world.
     */
    private short phase;

    /**
     * Milliseconds spent in the current cutscene phase, which drive the wipe height. drawItemPopup
     * reuses it as the timestamp of the last applied pickup.
     */
    public long elapsedTime;
    /**
     * When true, drawWorld centres the camera on the player each frame. When false, it eases
     * toward scrollTargetX and scrollTargetY, as during the boss arena approach.
     */
    public boolean followPlayer;

    /**
     * Last frame duration in ms passed to setFrameTime; the banner, pulse, dialog reveal and HUD
     * blink timers scale with it.
     */
    private static int frameTime = 1;
    /**
     * Input bit mask built by handleKeyDown: 1 up, 2 down, 4 right, 8 left, 16 fire, 32 a toggle
     * set by key code -50, 64 key 0, and 128 set alone by key code -51. Much of the code clears it
     * after acting, so each press acts once.
     */
    public static short inputFlags;

    /**
     * previousMapId is kept across a map change so the arrival trigger on the new map, a type 2
     * trigger whose action names the old map, can be found.
     */
    public byte mapId, previousMapId;
    /**
     * Compass blink state used by drawCompass; startPulse resets it whenever quest progress
     * changes.
     */
    public long pulseTimer = 0L;

    public int pulseCount;

    public boolean pulsing = false;

    /**
     * title is the pause menu subtitle. message is the text of the current cutscene or state 11
     * page. bannerText is the string sliding across the screen.
     */
    private String title, message, bannerText;

    /**
     * Dialog lines produced by parseText, with textLine as the line being revealed and lineColors
     * holding per-line colour digits. pendingItem is the cutscene id whose item group is removed
     * when the cutscene's closing wipe ends.
     */
    private int textLineCount, textLine, lineColors[], pendingItem;

    private String textLines[];

    /**
     * Shop rows, at most eight, each holding [uiSheet frame, price, owned count or -1, pickup id,
     * amount per purchase]; they are refilled by buildMenuItems.
     */
    private int shopItems[][] = new int[8][5];

    /**
     * Sell-list rows in the same layout as shopItems, with the sell price in column 1 and a lot
     * size of 5 in column 4.
     */
    private int bagItems[][] = new int[8][5];

    /**
     * Sell price for each of the five ammo kinds, indexed by ammo kind 0 to 4.
     */
    private int shopPrices[] = {10, 15, 20, 50, 60};

    /**
     * Number of valid rows in shopItems and bagItems; the shop screen draws and navigates only
     * this many.
     */
    private int shopCount, bagCount;

    /**
     * menuIndex is the highlighted shop row. menuScroll is the first row shown, and drawQuestList
     * moves it to keep menuIndex visible.
     */
    public int menuIndex, menuScroll;

    /**
     * Selects which shop list is shown and acted on: true for selling from the bag, false for
     * buying.
     */
    public boolean inBag;

    /**
     * Remaining ms of a shop popup message; when it reaches 0, the text reverts to the hint for
     * the current list.
     */
    private int popupTimer;

    private String shopTitle = new StringBuffer().append("<").append(" ").append(UiCore.getString(66)).append(" >").toString();

    private String bagTitle = new StringBuffer().append("<").append(" ").append(UiCore.getString(67)).append(" >").toString();

    private String popupText;

    /**
     * Map objects of actor types 16 and 17 are kept in these 25-slot parallel arrays instead of as
     * actors: type 16 is a beacon that damages the player, and type 17 a turret that fires in a
     * fixed direction.
     */
    private int objectCount;

    /**
     * An object only counts time and acts while active; a type 3 trigger activates every object
     * whose group matches its action byte.
     */
    private boolean objectActive[] = new boolean[25];

    private boolean objectIsBeacon[] = new boolean[25];

    private boolean objectVisible[] = new boolean[25];

    private byte objectDirection[] = new byte[25];

    private byte objectGroup[] = new byte[25];

    /**
     * Period in ms, read as the object's inventory[1] times 50, so a stored 10 gives 500 ms.
     */
    private short objectInterval[] = new short[25];

    private short objectTimer[] = new short[25];

    /**
     * Positions in the same fixed point as actor positions, where value >> 10 gives world pixels.
     */
    private int objectX[] = new int[25], objectY[] = new int[25];

    /**
     * Coloured rectangles in world pixels drawn under the tiles; each colour is taken from
     * objectColors by the index stored in the map.
     */
    private int zoneColors[], zoneX[], zoneY[], zoneWidth[], zoneHeight[];

    /**
     * Trigger rectangles in tile units: a trigger covers tileX from x1 up to but not including x2,
     * and tileY from y1 up to but not including y2.
     */
    private short triggerX1[], triggerY1[], triggerX2[], triggerY2[];

    /**
     * triggerActions holds each trigger's action bytes, stored minus one. chainTriggers holds, for
     * each type 0 trigger, its actions followed by its tile x and y; the compass scan reads it.
     */
    private short triggerActions[][], chainTriggers[][];

    /**
     * Backing fill colours drawn behind actor types 19 to 22 in drawBucket, indexed by type - 19.
     */
    private int itemColors[] = {0xabdbea, 0xfc7e1d, 0x090506, 0x46c236};

    /**
     * Backing fill colours drawn behind actor types 6 to 9 in drawBucket, indexed by type - 6.
     */
    private int tileColors[] = {0xff0000, 0xffff00, 0x0000ff, 0x804000};

    /**
     * Map header byte. It indexes objectColors for the background fill, and the value 6 selects
     * the CAVE building sheet, its collision masks and an animated tile.
     */
    private int mapType;

    /**
     * When set, drawCurtain draws the player sprite over the curtain bands.
     */
    private boolean showMapTarget;

    /**
     * transitionTimer counts ms from updateTimer for curtains and timed screens. frameDelta is the
     * capped delta of the last updateTimer call.
     */
    private int transitionTimer, frameDelta;

    private long lastTime, previousTime;

    /**
     * HUD strings: index 0 is drawn beside the top-left icon, 1 beside the selected ammo icon, and
     * 2 beside the top-right icon.
     */
    public String[] hudText = new String[3];

    private Sprite groundSheet;

    private Sprite buildingSheet;

    public Sprite uiSheet;

    private Sprite playerSheet;
    public Sprite bossSheet;

    private Sprite npcSheet;

    private Sprite entitySheet;

    /**
     * Sprite sheet for each actor type, indexed by Actor.type and filled by loadSheets,
     * assignSheets and, for the boss at slot 18, loadMap.
     */
    public Sprite[] sheets;

    /**
     * Camera centre in world pixels; clampView derives viewX and viewY from it.
     */
    private int scrollX;

    private int scrollY;

    /**
     * Point the camera eases toward while followPlayer is false.
     */
    private int scrollTargetX;

    private int scrollTargetY;

    /**
     * Top-left of the viewport in world pixels; screen x is world x minus viewX.
     */
    public int viewX;

    public int viewY;
    /**
     * World-pixel target the compass arrow points to, set from chain triggers in setFrameTime.
     */
    public int hintX, hintY;

    public boolean isLoading;

    /**
     * Map size in pixels at 24 pixels per tile.
     */
    public int mapPixelWidth, mapPixelHeight;

    /**
     * Tiles indexed [row][col]: a positive value is a ground frame, a negative value is a building
     * frame drawn as -value, and 0 draws nothing.
     */
    public byte[][] tiles;

    /**
     * Camera bounds in world pixels. updateMapBounds sets them to the whole map, and the boss
     * approach narrows them to the arena trigger's rectangle.
     */
    public int minX, minY, maxX, maxY;

    /**
     * Per-trigger fired flags. checkTriggers skips a trigger once its flag is set, and the map
     * record persists the flags of type 4 triggers.
     */
    public boolean[] triggerDone;

    public byte[] triggerType;

    /**
     * Index of the map's type 9 trigger: its rectangle becomes the boss arena, and its first
     * action byte encodes the player's arena entry tile.
     */
    public int spawnIndex;

    /**
     * Trigger that fired most recently; state 4 reads the destination map from its first action.
     */
    public int triggerIndex;

    /**
     * Scratch lines for splitDialogue; at most eight segments are held.
     */
    static String wrapLines[] = new String[8];

    /**
     * HUD blink clock in ms, reset after 1000 ms outside the shop; while health is 0, hearts show
     * only in the second half of each cycle.
     */
    private int idleTimer;

    /**
     * Reveal counter for wrapped text; half its value is passed as the character count. In state
     * 11 the value -1 marks the page as finished.
     */
    private int textReveal;

    /**
     * Highlighted pause menu entry. handleMenuInput sets -2 when the back key closes a menu that
     * has a footer.
     */
    private byte menuSelection = 0;

    /**
     * False while a menu is waiting for input; handleMenuInput sets it true when a choice is made.
     */
    private boolean menuDone = true;

    private String[] menuItems;

    private String menuHelp, menuFooter;

    private final String titleText = UiCore.getString(41);

    /**
     * Actors to draw, grouped by visible tile row so that drawSprites can draw them row by row;
     * each row holds 16 slots, counted in bucketCounts.
     */
    private Actor[][] objectBuckets;

    private int[] bucketCounts;

    private int mapCols, mapRows;

    /**
     * Background colours indexed by mapType, also used for zone colours. A zone with the value 45
     * is drawn in red by drawWorld instead.
     */
    private final int[] objectColors = {0x5cc66f, 0x939393, 0x3b1905, 0xae601d, 0x61c5ff, 0x999999, 0, 45};

    /**
     * Per-frame drawing scratch computed by drawWorld: the tile range on screen, the pixel offset
     * into the first tile, and the screen positions of the last column and row.
     */
    private static int subTileX, subTileY, tileStartX, tileStartY,
            tileEndX, tileEndY, drawStartY, drawStartX, drawEndY;
    /**
     * Tiles needed to cover the canvas, plus two for partial tiles at both edges; for example, a
     * 240-pixel canvas gives 10 + 2 = 12 columns.
     */
    private static final int visibleCols = (UiCore.canvasWidth / 24) + 2,
            visibleRows = (UiCore.canvasHeight / 24) + 2;

    private boolean loaded;

    /**
     * Switches every map object off and hides it, clearing its timer; objects only run again after
     * a type 3 trigger for their group fires.
     */
    public final void deactivateObjects() {
        int i = objectCount;
        while (--i >= 0) {
            objectActive[i] = false;
            objectVisible[i] = false;
            objectTimer[i] = 0;
        }
    }

    /**
     * Advances the stationary map objects by delta ms. Visibility is updated for every object,
     * inactive ones included, using a margin of 12 px horizontally and 24 px vertically around the
     * viewport. An active beacon's timer counts past its interval; from then until twice the
     * interval it damages the player by 64 every call while the player is inside the box from
     * object x - 12 to x + 12 and y - 24 to y + 6 pixels, after which the timer restarts. An
     * active turret instead fires once per interval and restarts at once.
     */
    public final void updateObjects(int delta) {
        int i = objectCount;
        do {
            --i;
            if (i < 0) {
                break;
            }
            objectVisible[i] = objectX[i] >> 10 > viewX - 12 && objectX[i] >> 10 < viewX + UiCore.canvasWidth + 12 && objectY[i] >> 10 > viewY - 24 && objectY[i] >> 10 < viewY + UiCore.canvasHeight + 24;
            if (!objectActive[i]) {
                continue;
            }
            objectTimer[i] += delta;
            if (objectTimer[i] > objectInterval[i]) {
                if (objectIsBeacon[i]) {
                    // 12288 is 12 << 10 and 24576 is 24 << 10, so the bounds are in the same fixed
                    // point as the positions.
                    int fx = objectX[i] - 12288,
                            fy = (objectY[i] - 24576) + 6144;
                    if (Actor.player.posX > fx && Actor.player.posX < fx + 24576 && Actor.player.posY > fy - 6144 && Actor.player.posY < fy + 24576) {
                        Actor.player.takeDamage(64);
                    }
                    // For example, with a 500 ms interval the beacon damages from 500 ms to 1000
                    // ms, then its timer restarts at 0.
                    if (objectTimer[i] > objectInterval[i] << 1) {
                        objectTimer[i] = 0;
                    }
                } else {
                    objectTimer[i] = 0;
                    // The shot sound is only played when the turret is on screen and the player is
                    // alive, though the shot itself is fired either way.
                    if (objectVisible[i] && Actor.player.alive) {
                        UiCore.playTrack(5, false);
                    }
                    // The aim point is one tile away: direction 0 aims up, 1 right, 2 down and 3
                    // left; any other value aims at the turret's own position.
                    int aimX = objectDirection[i] == 1 ? objectX[i] + 24576
                            : objectDirection[i] == 3 ? objectX[i] - 24576 : objectX[i];
                    int aimY = objectDirection[i] == 0 ? objectY[i] - 24576
                            : objectDirection[i] == 2 ? objectY[i] + 24576 : objectY[i];
                    // Shots aimed up start almost a full tile higher, 24575 fixed-point units, so
                    // they leave from the top of the object rather than its base.
                    Actor.turret.fire(objectX[i], objectY[i] - (objectDirection[i] == 0 ? 24575 : 0), aimX, aimY);
                }
            }
        } while (true);
    }

    /**
     * Splits dialog text into at most 16 lines. A '<' followed by a digit ends any pending line
     * and sets the colour of the line that follows. A literal backslash followed by 'n' ends the
     * line and carries its colour on to the next one. For example, "<2Hi\nYou" gives two lines,
     * "Hi" and "You", both with colour 2.
     */
    private final void parseText(String s) {
        lineColors = new int[16];
        // -1 marks a line that has no colour digit.
        for (int i = 0; i < 16; i++) {
            lineColors[i] = -1;
        }

        textLines = new String[16];
        textLineCount = 0;

        StringBuffer line = new StringBuffer(30);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '<') {
                if (line.length() != 0) {
                    textLines[textLineCount] = line.toString();
                    textLineCount++;
                    line.delete(0, line.length());
                }
                i++;
                lineColors[textLineCount] = Character.digit(s.charAt(i), 10);
            } else if (c == '\\') {
                // A backslash not followed by 'n' is dropped, and the next character is then
                // handled normally.
                char next = s.charAt(i + 1);
                if (next == 'n') {
                    i++;
                    textLines[textLineCount] = line.toString();
                    textLineCount++;
                    line.delete(0, line.length());
                    lineColors[textLineCount] = lineColors[textLineCount - 1];
                }
            } else {
                line.append(c);
            }
        }
        // The text after the last break always becomes a line, even if empty.
        textLines[textLineCount] = line.toString();
        textLineCount++;
        textLine = 0;
    }

    /**
     * Clears dialog state when a cutscene's text ends, so the next cutscene starts from an empty
     * set of lines.
     */
    private final void resetText() {
        lineColors = new int[16];
        textLines = new String[16];
        textLineCount = 0;
        textLine = 0;
    }

    /**
     * Turns the camera centre into the viewport's top-left and clamps it so the view stays inside
     * minX..maxX and minY..maxY. For example, with bounds 0..480, a 240-pixel canvas with midX
     * 120, and scrollX 100, viewX becomes -20 and is clamped to 0. An area narrower or shorter
     * than the canvas pins the view to its minimum edge.
     */
    private final void clampView() {
        viewX = scrollX - UiCore.midX;
        viewY = scrollY - UiCore.midY;
        int mX = maxX - UiCore.canvasWidth - 1;
        if (viewX <= minX) {
            viewX = minX;
        } else if (viewX > mX) {
            viewX = mX;
        }
        int mY = maxY - UiCore.canvasHeight - 1;
        if (viewY <= minY) {
            viewY = minY;
        } else if (viewY > mY) {
            viewY = mY;
        }
        if (maxY - minY < UiCore.canvasHeight) {
            viewY = minY;
        }
        if (maxX - minX < UiCore.canvasWidth) {
            viewX = minX;
        }
    }

    /**
     * Loads the sprite sheets that stay fixed for the session. GRND and ENTY are created first
     * because several other sheets reuse their images through the second constructor argument.
     * Only slots 1 and 3 of sheets are filled here; assignSheets and loadMap fill the rest.
     */
    private final void loadSheets() {
        sheets = new Sprite[33];
        groundSheet = new Sprite("GRND", null);
        entitySheet = new Sprite("ENTY", null);

        playerSheet = new Sprite("ROBI", entitySheet.image);
        npcSheet = new Sprite("NPCS", groundSheet.image);

        uiSheet = new Sprite("GFX0", groundSheet.image);
        sheets[1] = new Sprite("OUTL", entitySheet.image);
        sheets[3] = new Sprite("KNIG", entitySheet.image);
    }

    /**
     * Points sheets at the right graphics for each actor type: 0 is the player, 2 reuses slot 3,
     * 10 to 15 and 24 to 30 use the NPC sheet, and 5 to 9 and 19 to 22 the entity sheet. It runs
     * before each map load, and slot 18 is then set for the boss.
     */
    private final void assignSheets() {
        sheets[0] = playerSheet;
        sheets[2] = sheets[3];
        for (int k = 10; k <= 15; k++) {
            sheets[k] = npcSheet;
        }
        for (int k = 24; k <= 30; k++) {
            sheets[k] = npcSheet;
        }
        for (int k = 5; k <= 9; k++) {
            sheets[k] = entitySheet;
        }
        for (int k = 19; k <= 22; k++) {
            sheets[k] = entitySheet;
        }
    }

    /**
     * Restores the camera bounds to the whole map, which undoes the boss arena narrowing.
     */
    public final void updateMapBounds() {
        mapPixelWidth = mapCols * 24;
        mapPixelHeight = mapRows * 24;
        minX = 0;
        minY = 0;
        maxX = mapPixelWidth;
        maxY = mapPixelHeight;
    }

    /**
     * The y test subtracts 8 before comparing with minY, so a point must lie at least 8 pixels
     * below the top bound to count as inside.
     */
    public final boolean isInside(int x, int y) {
        return !(x < minX) && !(x > maxX) && !(y - 8 < minY) && !(y > maxY);
    }

    /**
     * Loads map mapIndex from the MAPZ resource. The resource starts with two length-prefixed
     * collision mask tables, then a table of four-byte offsets; the code skips to this map's
     * entry, reads its offset and skips that many bytes. The map block holds a header of columns,
     * rows and type, row-major tiles, three skipped bytes, triggers, zones and actors. Level state
     * is cleared first, and any exception leaves loaded false, so drawWorld draws nothing.
     */
    private final void loadMap(int mapIndex) {
        buildingSheet = null;
        Actor.clearLevelData();
        clearMapData();
        resetState();
        assignSheets();
        loaded = false;
        isLoading = true;
        try {
            InputStream raw = getClass().getResourceAsStream("/MAPZ");
            DataInputStream in = new DataInputStream(raw);
            int len;
            // len is reused for each count read from the stream.
            Actor.tileMasksPos = new byte[len = in.readUnsignedByte()];
            for (int k = 0; k < len; k++) {
                Actor.tileMasksPos[k] = in.readByte();
            }
            Actor.tileMasksNeg = new byte[len = in.readUnsignedByte()];
            for (int k = 0; k < len; k++) {
                Actor.tileMasksNeg[k] = in.readByte();
            }
            in.skipBytes(mapIndex * 4);
            int skip = in.readInt();
            in.skipBytes(skip);

            mapCols = in.readUnsignedByte();
            mapRows = in.readUnsignedByte();
            mapType = in.readUnsignedByte();
            minX = 0;
            minY = 0;
            mapPixelWidth = mapCols * 24;
            mapPixelHeight = mapRows * 24;
            // Called after the pixel size is known, so the camera bounds cover the new map.
            updateMapBounds();
            tiles = new byte[mapRows][mapCols];
            for (int row = 0; row < mapRows; row++) {
                for (int col = 0; col < mapCols; col++) {
                    tiles[row][col] = in.readByte();
                }
            }
            in.skipBytes(3);
            int triggerCount = in.readUnsignedByte();
            triggerX1 = new short[triggerCount];
            triggerY1 = new short[triggerCount];
            triggerX2 = new short[triggerCount];
            triggerY2 = new short[triggerCount];
            triggerDone = new boolean[triggerCount];
            triggerType = new byte[triggerCount];
            triggerActions = new short[triggerCount][];

            int chainCount = 0;
            for (int k = 0; k < triggerCount; k++) {
                triggerType[k] = (byte) in.readUnsignedByte();
                triggerX1[k] = (short) in.readUnsignedByte();
                triggerY1[k] = (short) in.readUnsignedByte();
                triggerX2[k] = (short) in.readUnsignedByte();
                triggerY2[k] = (short) in.readUnsignedByte();
                int actionCount = in.readUnsignedByte();
                triggerActions[k] = new short[actionCount];
                for (int i = 0; i < actionCount; i++) {
                    // Action bytes are stored minus one, so a stored 0 becomes -1, which type 5
                    // and 6 triggers treat as "use the default 2".
                    triggerActions[k][i] = (short) (in.readUnsignedByte() - 1);
                }
                triggerDone[k] = false;
                // The type 9 trigger only marks the boss arena and is flagged done, so it never
                // fires.
                if (triggerType[k] == 9) {
                    spawnIndex = k;
                    triggerDone[k] = true;
                } else if (triggerType[k] == 0) {
                    chainCount++;
                }
            }

            if (chainCount > 0) {
                // each chain entry holds the trigger's actions followed by its tile position
                chainTriggers = new short[chainCount][];
                int idx = 0;
                for (int k = 0; k < triggerCount; k++) {
                    if (triggerType[k] != 0) {
                        continue;
                    }
                    // Two extra slots hold the trigger's tile x and y after its actions.
                    chainTriggers[idx] = new short[triggerActions[k].length + 2];
                    int i;
                    for (i = 0; i < triggerActions[k].length; i++) {
                        chainTriggers[idx][i] = triggerActions[k][i];
                    }
                    chainTriggers[idx][i++] = triggerX1[k];
                    chainTriggers[idx++][i] = triggerY1[k];
                }
            }

            int zoneCount = in.readUnsignedByte();
            zoneColors = new int[zoneCount];
            zoneHeight = new int[zoneCount];
            zoneWidth = new int[zoneCount];
            zoneX = new int[zoneCount];
            zoneY = new int[zoneCount];
            for (int k = 0; k < zoneCount; k++) {
                int colorIndex = in.readUnsignedByte(),
                        x = in.readUnsignedByte(),
                        y = in.readUnsignedByte(),
                        w = in.readUnsignedByte(),
                        h = in.readUnsignedByte();
                // readUnsignedByte never returns a negative value, so the colour index is used as
                // read.
                zoneColors[k] = objectColors[colorIndex > 0 ? colorIndex : 0];
                zoneX[k] = x * 24;
                zoneY[k] = y * 24;
                zoneWidth[k] = w * 24;
                zoneHeight[k] = h * 24;
            }

            // Every actor record is read in full. Types 16 and 17 become stationary objects, and
            // the other types become actors unless the filters below drop them.
            Actor[] actors = new Actor[len = in.readUnsignedByte()];
            int actorCount = 0;
            Actor.mode = -1;
            objectCount = 0;
            for (int k = 0; k < len; k++) {
                // The id passed is the count of kept actors, so kept actors get dense ids even
                // when earlier records were dropped.
                Actor a = new Actor((byte) actorCount, (short) 1, (byte) 0, (byte) 0);
                a.loadFrom(in);
                if (a.type != 16 && a.type != 17) {
                    if (a.inventory != null && a.inventory[0] != -1) {
                        // For types 1 to 5, inventory[0] and inventory[1] give an inclusive range
                        // of quest indices. Other types that have an inventory are only kept when
                        // they are one of the listed kinds.
                        if (a.type <= 5 && a.type != 0) {
                            // only kept while one of its quests is open
                            int found = 0;
                            for (int idx = a.inventory[0]; idx <= a.inventory[1] && found == 0; idx++) {
                                if (quests[idx][0] == 1 || quests[idx][0] == 2) {
                                    found = 1;
                                }
                            }
                            if (found == 0) {
                                continue;
                            }
                        } else if (a.type != 18 && a.type != 16 && a.type != 17 && a.type != 0 && (a.type < 6 || a.type > 9) && (a.type < 10 || a.type > 15) && (a.type < 25 || a.type > 30) && (a.type < 19 || a.type > 22)) {
                            continue;
                        }
                    }
                    actors[actorCount] = a;
                    // The boss's inventory[0] selects its mode and sprite sheet: 0 and 2 use slot
                    // 1, 1 and 7 use slot 3, and 8 uses the entity sheet. bossBackup receives a
                    // copy of the loaded boss.
                    if (a.type == 18) {
                        Actor.boss = actors[actorCount];
                        Actor.bossBackup = new Actor((byte) k, (short) 1, (byte) 0, (byte) 0);
                        Actor.mode = Actor.boss.inventory[0];
                        if (Actor.mode == 0 || Actor.mode == 2) {
                            bossSheet = sheets[1];
                        } else if (Actor.mode == 1 || Actor.mode == 7) {
                            bossSheet = sheets[3];
                        } else if (Actor.mode == 8) {
                            bossSheet = entitySheet;
                        }
                        sheets[18] = bossSheet;
                        Actor.initSpawned();
                        Actor.boss.copyTo(Actor.bossBackup);
                    }
                    actorCount++;
                } else {
                    // Each object takes its group from inventory[0] and its period from
                    // inventory[1] * 50 ms. Turrets take their firing direction from inventory[3];
                    // beacons get 55, which their update branch does not read.
                    objectX[objectCount] = a.posX;
                    objectY[objectCount] = a.posY;
                    objectGroup[objectCount] = a.inventory[0];
                    objectInterval[objectCount] = (short) (a.inventory[1] * 50);
                    if (a.type == 16) {
                        objectIsBeacon[objectCount] = true;
                        objectDirection[objectCount] = 55;
                    } else {
                        objectIsBeacon[objectCount] = false;
                        objectDirection[objectCount] = a.inventory[3];
                    }
                    objectCount++;
                }
            }
            raw.close();
            // Copies the kept actors into an array of exactly actorCount entries, so loops over
            // Actor.actors see no empty slots.
            Actor.actors = new Actor[actorCount];
            for (int k = 0; k < actorCount; k++) {
                Actor.actors[k] = actors[k];
            }
            // Must run after Actor.actors is set, because it shows or hides actors from this map's
            // saved flags.
            loadManipRecord();
            // Cave maps use the CAVE sheet and overwrite the first 20 entries of the negative
            // collision mask table with fixed values.
            if (mapType != 6) {
                buildingSheet = new Sprite("BLNG", null);
            } else {
                buildingSheet = new Sprite("CAVE", null);
                Actor.tileMasksNeg[0] = 0;
                Actor.tileMasksNeg[1] = -52;
                Actor.tileMasksNeg[2] = 15;
                Actor.tileMasksNeg[3] = 51;
                Actor.tileMasksNeg[4] = 0;
                Actor.tileMasksNeg[5] = 0;
                Actor.tileMasksNeg[6] = -52;
                Actor.tileMasksNeg[7] = 51;
                Actor.tileMasksNeg[8] = -52;
                Actor.tileMasksNeg[9] = 0;
                Actor.tileMasksNeg[10] = 51;
                Actor.tileMasksNeg[11] = 0;
                Actor.tileMasksNeg[12] = 15;
                Actor.tileMasksNeg[13] = 15;
                Actor.tileMasksNeg[14] = 15;
                Actor.tileMasksNeg[15] = 12;
                Actor.tileMasksNeg[16] = 15;
                Actor.tileMasksNeg[17] = 3;
                Actor.tileMasksNeg[18] = 15;
                Actor.tileMasksNeg[19] = 63;
            }
            loaded = true;
            // On a map change, state 4 puts a copy of the player in spareActor before loading; it
            // is copied back here, so the player's state carries over into the new map.
            if (Actor.spareActor != null) {
                Actor.spareActor.copyTo(Actor.player);
                Actor.spareActor = null;
            }
        } catch (Exception exception) {
            loaded = false;
        }
        transitioning = false;
    }

    /**
     * Draws the visible tiles from the bottom-right tile back to the top-left: x starts each row
     * at drawStartX and moves left 24 pixels per column, and y moves up 24 pixels per row. On cave
     * maps, building frame 18 alternates with frame 14 every 256 ms of the 512 ms clock cycle.
     */
    private final void drawTiles(Graphics g) {
        int y = drawEndY;
        int row = tileEndY;
        do {
            --row;
            if (row < tileStartY) {
                break;
            }
            int x = drawStartX;
            int col = tileEndX;
            do {
                --col;
                if (col < tileStartX) {
                    break;
                }
                byte tile = tiles[row][col];
                if (tile > 0) {
                    groundSheet.drawFrame(g, x, y, tile);
                } else if (tile < 0) {
                    int frame = -tile;
                    if (mapType == 6 && frame == 18) {
                        buildingSheet.drawFrame(g, x, y, (int) (System.currentTimeMillis() & 511L) < 256 ? 18 : 14);
                    } else {
                        buildingSheet.drawFrame(g, x, y, frame);
                    }
                }
                x -= 24;
            } while (true);
            y -= 24;
        } while (true);
    }

    /**
     * Draws one frame of the world in layers: background fill, coloured zones, beacons, tiles, the
     * lock-on marker, dead actors, bursts, effect lines, and then the depth-sorted sprites.
     * Returns at once when no map is loaded.
     */
    private final void drawWorld(Graphics g) {
        if (!loaded) {
            return;
        }
        Actor p = Actor.player;
        if (followPlayer) {
            // The camera sits 12 pixels above the player's position.
            scrollX = p.posX >> 10;
            scrollY = (p.posY >> 10) - 12;
        } else {
            // Easing moves a quarter of the remaining distance each frame; for example, target 200
            // from 100 gives 125, then about 143.
            scrollX += (scrollTargetX - scrollX) >> 2;
            scrollY += (scrollTargetY - scrollY) >> 2;
        }
        clampView();
        // For example, viewX 50 gives tileStartX 2 and subTileX 2, so the first column is drawn at
        // -2. drawStartX is the screen x of the last visible column, where drawTiles starts.
        subTileX = viewX % 24;
        subTileY = viewY % 24;
        tileStartX = viewX / 24;
        tileStartY = viewY / 24;
        tileEndX = tileStartX + visibleCols;
        tileEndY = tileStartY + visibleRows;
        // The end of the tile range is clipped to the map, so tiles past its last row or column
        // are never read.
        if (tileEndY > mapRows) {
            tileEndY = mapRows;
        }
        if (tileEndX > mapCols) {
            tileEndX = mapCols;
        }
        drawStartY = -subTileY;
        drawStartX = (tileEndX - tileStartX - 1) * 24 - subTileX;
        drawEndY = (tileEndY - tileStartY - 1) * 24 - subTileY;
        UiCore.fillScreen(g, objectColors[mapType]);
        if (zoneColors != null) {
            int k = zoneColors.length;
            while (--k >= 0) {
                if (zoneX[k] + zoneWidth[k] >= viewX && zoneX[k] < viewX + UiCore.canvasWidth && zoneY[k] + zoneHeight[k] >= viewY && zoneY[k] < viewY + UiCore.canvasHeight) {
                    if (zoneColors[k] == 45) {
                        g.setColor(0xbe1400);
                        g.fillRect(zoneX[k] - viewX, zoneY[k] - viewY, zoneWidth[k], zoneHeight[k]);
                    } else {
                        g.setColor(zoneColors[k]);
                        g.fillRect(zoneX[k] - viewX, zoneY[k] - viewY, zoneWidth[k], zoneHeight[k]);
                    }
                }
            }
        }
        // Each beacon is drawn as a 2 by 2 block of the same frame, with f as the step; frame 0x37
        // is used while its timer is below the interval and 0x36 during the damaging half.
        int f = uiSheet.clipWidth[55];
        for (int k = 0; k < objectCount; k++) {
            if (objectIsBeacon[k]) {
                int sx = (objectX[k] >> 10) - viewX,
                        sy = (objectY[k] >> 10) - viewY,
                        frame = objectTimer[k] < objectInterval[k] ? 0x37 : 0x36;
                uiSheet.drawFrame(g, sx, sy, frame);
                uiSheet.drawFrame(g, sx + f, sy, frame);
                uiSheet.drawFrame(g, sx, sy + f, frame);
                uiSheet.drawFrame(g, sx + f, sy + f, frame);
            }
        }
        drawTiles(g);
        g.setClip(0, 0, UiCore.canvasWidth, UiCore.canvasHeight);
        g.setColor(0xcc9900);
        if (Actor.lockedTarget != null) {
            drawMarker(g, (Actor.cameraX >> 10) - viewX, (Actor.cameraY >> 10) - viewY, true, 8);
        }
        drawCharacters(g);
        drawItems(g);
        g.setClip(0, 0, UiCore.canvasWidth, UiCore.canvasHeight);
        // Each live on-screen effect is drawn as a line from its position back by its home offset,
        // in a colour chosen by weaponType. Two white strokes then extend a quarter of that length
        // past the back end, offset by one pixel on either side: along x when direction is 0 or 2,
        // otherwise along y.
        Actor[] arr = Actor.effects;
        int k = Actor.effects.length;
        while (--k >= 0) {
            Actor a1;
            if (!(a1 = arr[k]).alive || !a1.onScreen) {
                continue;
            }
            int sx = (a1.posX >> 10) - viewX,
                    sy = (a1.posY >> 10) - viewY,
                    axis = a1.direction,
                    homeX = (a1.posX - a1.homeTileX >> 10) - viewX,
                    homeY = (a1.posY - a1.homeTileY >> 10) - viewY;
            int dx = axis == 0 || axis == 2 ? 1 : 0,
                    dy = axis == 0 || axis == 2 ? 0 : 1;
            g.setColor(a1.weaponType == 1 ? 0xff0000 : a1.weaponType == 2 ? 255 : 0x996600);
            g.drawLine(sx, sy, homeX, homeY);
            g.setColor(0xffffff);
            g.drawLine(homeX + dx, homeY + dy, homeX + dx + (homeX - sx >> 2), homeY + dy + (homeY - sy >> 2));
            g.drawLine(homeX - dx, homeY - dy, homeX - dx + (homeX - sx >> 2), homeY - dy + (homeY - sy >> 2));
        }
        drawSprites(g);
    }

    /**
     * Draws actors in depth order. Live sparks with a non-zero subtype, visible actors other than
     * stationary objects, and, once the boss is engaged, its live spawned actors are placed into
     * buckets by tile row. Each row's bucket is then drawn, followed by that row's building frames
     * 22, 24 and 30. Sparks with subtype 0 are drawn last with frame 58, on top of everything.
     */
    private final void drawSprites(Graphics g) {
        clearBuckets();
        int k = Actor.sparks.length;
        while (--k >= 0) {
            Actor a1;
            if ((a1 = Actor.sparks[k]).alive && a1.subtype != 0) {
                addToBucket(Actor.sparks[k].tileY - tileStartY, a1);
            }
        }
        k = Actor.actors.length;
        while (--k >= 0) {
            Actor a1;
            if ((a1 = Actor.actors[k]).onScreen && a1.alive && a1.type != 16 && a1.type != 17) {
                addToBucket(Actor.actors[k].tileY - tileStartY, a1);
            }
        }
        if (Actor.boss != null && Actor.boss.engaged) {
            for (int i = 0; i < Actor.spawnCount; i++) {
                if (Actor.spawned[i].alive) {
                    addToBucket(Actor.spawned[i].tileY - tileStartY, Actor.spawned[i]);
                }
            }
        }
        // rows are drawn top to bottom so overlapping tiles cover the sprites behind them
        int y = drawStartY;
        int row = tileStartY;
        while (row < tileEndY) {
            int x = drawStartX;
            drawBucket(g, row - tileStartY);
            int col = tileEndX;
            do {
                --col;
                if (col < tileStartX) {
                    y += 24;
                    row++;
                    break;
                }
                byte tile;
                int frame;
                if ((tile = tiles[row][col]) < 0 && ((frame = -tile) == 22 || frame == 24 || frame == 30)) {
                    buildingSheet.drawFrame(g, x, y, frame);
                }
                x -= 24;
            } while (true);
        }
        k = Actor.sparks.length;
        while (--k >= 0) {
            Actor a1;
            if ((a1 = Actor.sparks[k]).alive && a1.subtype == 0) {
                uiSheet.drawFrame(g, (a1.posX >> 10) - viewX, (a1.posY >> 10) - viewY, 58);
            }
        }
    }

    /**
     * Draws a filled circle, or a square when filled is false, of side 2 * radius centred on x, y,
     * using the caller's current colour, then outlines it in a pale colour; the outline colour
     * stays set afterwards.
     */
    public static final void drawMarker(Graphics g, int x, int y, boolean filled, int radius) {
        int size = radius << 1;
        if (filled) {
            g.fillArc(x - radius, y - radius, size, size, 0, 360);
            g.setColor(0xffffcc);
            g.drawArc(x - radius, y - radius, size, size, 0, 360);
        } else {
            g.fillRect(x - radius, y - radius, size, size);
            g.setColor(0xffffcc);
            g.drawRect(x - radius, y - radius, size, size);
        }
    }

    /**
     * Shows the current queued pickup's icon (pickup id + 20) 24 pixels above the player, anchored
     * by its frame data. Once a second the pickup is applied and the queue count drops by one; the
     * popup closes when the count reaches 0.
     */
    private final void drawItemPopup(Graphics g) {
        Actor player = Actor.player;
        int frame = Actor.pickupQueue[Actor.pickupCount] + 20;
        int anchorX = uiSheet.anchorX[frame] == 0 ? uiSheet.clipWidth[frame] >> 1 : 0;
        int anchorY = uiSheet.anchorY[frame] == 0 ? uiSheet.clipHeight[frame] : 0;
        uiSheet.drawFrame(g, (player.posX >> 10) - viewX - anchorX, (player.posY >> 10) - viewY - 24 - anchorY, frame);
        if (System.currentTimeMillis() - elapsedTime > 1000L) {
            elapsedTime = System.currentTimeMillis();
            Actor.applyPickup(Actor.pickupQueue[Actor.pickupCount], false);
            Actor.pickupCount--;
        }
        if (Actor.pickupCount <= 0) {
            showItemPopup = false;
        }
    }

    /**
     * Draws the bottom-right compass: an orange disc with a 30-degree red wedge pointing along dx,
     * dy. While pulsing, each 500 ms cycle draws it for the first 250 ms and skips it for the
     * rest; pulsing stops once pulseCount reaches 5.
     */
    private final void drawCompass(Graphics g, int dx, int dy) {
        if (pulsing) {
            pulseTimer += frameTime;
            if (pulseTimer > 500L) {
                pulseCount++;
                pulseTimer = 0L;
            } else if (pulseTimer > 250L) {
                return;
            }
            if (pulseCount == 5) {
                pulsing = false;
            }
        }
        int ox = UiCore.canvasWidth - bubbleWidth - 3,
                oy = UiCore.canvasHeight - bubbleWidth - 3,
                cx = ox + bubbleOffsetX,
                cy = oy + bubbleOffsetY;
        g.setClip(0, 0, UiCore.screenWidth, UiCore.screenHeight);
        g.setColor(0xffbb44);
        g.fillArc(cx - 2, cy - 2, bubbleWidth - bubbleBorder, bubbleHeight - bubbleBorder, 0, 360);
        ox = cx - bubbleOffsetX;
        oy = cy - bubbleOffsetY;
        g.setClip(0, 0, UiCore.canvasWidth, UiCore.canvasHeight);
        g.setColor(0xcc3300);
        // dy is negated because screen y grows downward while arc angles are measured
        // counter-clockwise; the wedge spans 15 degrees on either side of that angle.
        int angle = UiCore.angleOf(dx, -dy);
        g.fillArc(ox + bubbleBorder - 1, oy + bubbleBorder - 1, bubbleWidth - (bubbleBorder << 1) + 2, bubbleHeight - (bubbleBorder << 1) + 2, angle - 15, 30);
    }

    /**
     * Starts the banner fully off the right edge. Its width is estimated from the string length
     * times the average character width and is also the distance it must travel past the left edge
     * before stopping.
     */
    public final void startBanner() {
        transitionTimer = 0;
        bannerActive = true;
        bannerWidth = bannerText.length() * UiCore.charAvgWidth;
        bannerX = UiCore.canvasWidth + bannerWidth;
    }

    public final void startBannerById(int textId) {
        bannerText = UiCore.getString(textId);
        startBanner();
    }

    public final void setBannerText(String s) {
        bannerText = s;
        startBanner();
    }

    /**
     * Moves the banner by (distance times frameTime) >> 9 each frame: first toward the centre
     * until it is within 2 pixels, then toward -bannerWidth. For example, bannerX 340, midX 120
     * and frameTime 50 give -11000 >> 9 = -22, so x becomes 318. The banner ends once bannerX
     * reaches -bannerWidth.
     */
    private final void drawBanner(Graphics g) {
        int dx;
        if (bannerX > UiCore.midX + 2) {
            dx = UiCore.midX - bannerX;
        } else {
            dx = -bannerWidth - bannerX;
        }
        bannerX += dx * frameTime >> 9;
        UiCore.drawText(g, bannerText, bannerX, UiCore.midY, 1);
        if (bannerX <= -bannerWidth) {
            bannerActive = false;
        }
    }

    /**
     * Draws the entries of Actor.deadActors that are present and on screen. statusEffect 5
     * replaces the sprite with row 4 of the UI sheet. Any other non-negative effect draws an
     * overlay on top: effect 2 uses row 0, effects 0 and 4 row 1, effect 1 row 2, and others row
     * 3.
     */
    private final void drawCharacters(Graphics g) {
        Actor[] arr = Actor.deadActors;
        int k = Actor.deadActors.length;
        while (--k >= 0) {
            Actor a1;
            if ((a1 = arr[k]) == null || !a1.onScreen) {
                continue;
            }
            int sx = (a1.posX >> 10) - viewX,
                    sy = (a1.posY >> 10) - viewY;
            if (a1.statusEffect != 5) {
                sheets[a1.type].drawFrame(g, sx, sy, a1.frame);
                if (a1.statusEffect >= 0) {
                    uiSheet.drawFrame(g, sx, sy, uiSheet.getFrameIndex(a1.statusTime, a1.statusEffect == 2 ? 0
                            : a1.statusEffect == 0 || a1.statusEffect == 4 ? 1 : a1.statusEffect == 1 ? 2 : 3));
                }
            } else {
                uiSheet.drawFrame(g, sx, sy, uiSheet.getFrameIndex(a1.statusTime, 4));
            }
        }
    }

    /**
     * Draws live on-screen bursts with their current frame from the UI sheet.
     */
    private final void drawItems(Graphics g) {
        Actor[] arr = Actor.bursts;
        int k = Actor.bursts.length;
        while (--k >= 0) {
            Actor a1;
            if ((a1 = arr[k]).alive && a1.onScreen) {
                uiSheet.drawFrame(g, (a1.posX >> 10) - viewX, (a1.posY >> 10) - viewY, a1.frame);
            }
        }
    }

    /**
     * Drops every sprite sheet and the draw buckets and marks the map as unloaded, so nothing can
     * be drawn until loading runs again.
     */
    public final void release() {
        if (sheets != null) {
            for (int k = 0; k < sheets.length; k++) {
                sheets[k] = null;
            }
            sheets = null;
        }
        loaded = false;
        groundSheet = buildingSheet = playerSheet = uiSheet = null;
        objectBuckets = null;
        bucketCounts = null;
        textBuffer = null;
    }

    public StringBuffer textBuffer = new StringBuffer();

    /**
     * transitionTimer starts at 1500 ms, and every HUD and curtain flag starts cleared.
     */
    public GameScreen(GameCanvas mc) {
        host = mc;
        inputFlags = 0;
        frameDelta = 0;
        lastTime = 0L;
        previousTime = 0L;
        showMapTarget = false;
        transitionTimer = 1500;
        bannerActive = false;
        animTime = 0L;
    }

    /**
     * Returns the index of the first main-line quest (column 6 is 0 or 2) that is active or in its
     * second stage, or -1 if there is none.
     */
    public final int findActiveQuest() {
        for (int i = 0; i < questCount;) {
            if ((quests[i][0] == 1 || quests[i][0] == 2) && (quests[i][6] == 0 || quests[i][6] == 2)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * Returns the zero-based position of the first open quest among the visible ones. For example,
     * with types [0, 1, 0] and progress [4, -1, 1] the result is 1; if no visible quest is open,
     * it is the number of visible quests minus one.
     */
    public final int getDisplayedQuestIndex() {
        int i = -1;
        for (int j = 0; j < questCount; j++) {
            if (quests[j][6] == 0 || quests[j][6] == 2) {
                i++;
                if (quests[j][0] == 1 || quests[j][0] == 2) {
                    break;
                }
            }
        }
        return i;
    }

    /**
     * Counts the visible quests with index 0 to i inclusive, giving a one-based position; an i of
     * -1 gives 0.
     */
    public final int countVisibleBefore(int i) {
        int a = 0;
        for (int j = i; j >= 0; j--) {
            if (quests[j][6] == 0 || quests[j][6] == 2) {
                a++;
            }
        }
        return a;
    }

    /**
     * Titles are strings 89 onward, one per visible quest in order; side quests have no title.
     */
    public final String getQuestTitle(int i) {
        if (quests[i][6] == 1) {
            return "";
        }
        return UiCore.getString(89 + (countVisibleBefore(i) - 1));
    }

    /**
     * Advances quest id for an event of kind t; completed quests ignore every event. Kind 0 starts
     * a quest that has not started, and otherwise completes it. Kinds 1, 2 and 4 either finish a
     * single-stage quest (column 3 is -1), complete a stage-2 quest whose column 3 is 4 on kind 4,
     * or move it up to stage 2 with a banner. Setting selectedQuest defers the banner until the
     * cutscene's closing wipe.
     */
    public final void handleQuestAction(short id, byte t) {
        if (quests[id][0] == 4) {
            return;
        }
        switch (t) {
            case 0:
                if (quests[id][0] == -1) {
                    quests[id][0] = 1;
                    selectedQuest = id;
                    startPulse();
                    return;
                }
                completeQuest(id);
                if (quests[id][6] == 1) {
                    selectedQuest = id;
                    return;
                }
                break;

            case 1:
            case 2:
            case 4:
                // A single-stage side quest completes at once. A single-stage main-line quest is
                // only queued on Actor's bonus fields with bonusDelay as its timer.
                if (quests[id][3] == -1) {
                    if (quests[id][6] != 0 && quests[id][6] != 2) {
                        completeQuest(id);
                        if (t == 1) {
                            startBannerById(63);
                            return;
                        }
                        break;
                    }
                    Actor.bonusPending = true;
                    Actor.bonusTimer = Actor.bonusDelay;
                    Actor.bonusItem = id;
                    return;
                }
                if (t == 4 && quests[id][0] == 2 && quests[id][3] == 4) {
                    completeQuest(id);
                    if (quests[id][6] == 1) {
                        startBannerById(62);
                        return;
                    }
                    break;
                }
                if (quests[id][0] < 2) {
                    quests[id][0] = 2;
                    startPulse();
                    if (t == 2) {
                        selectedQuest = id;
                        return;
                    }
                    if (t == 4) {
                        startBannerById(62);
                    } else {
                        startBannerById(60);
                    }
                }
                break;
        }
    }

    /**
     * Marks quest id complete and grants its column 5 pickup when column 4 is 0. Finishing a type
     * 0 quest activates the next main-line quest found by scanning forward and sets selectedQuest
     * to -4, which leads to state 14. Finishing a type 2 quest sets -5, which leads to state 6.
     */
    public final void completeQuest(short id) {
        quests[id][0] = 4;
        if (quests[id][4] == 0) {
            Actor.applyPickup(quests[id][5], false);
        }
        if (quests[id][6] == 0) {
            short s;
            for (s = (short) (id + 1); quests[s][6] != 0 && quests[s][6] != 2;) {
                s++;
            }
            quests[s][0] = 1;
            startPulse();
            selectedQuest = -4;
            return;
        }
        if (quests[id][6] == 2) {
            selectedQuest = -5;
        }
    }

    /**
     * Puts the camera back on the player with whole-map bounds, as after the boss arena is no
     * longer needed.
     */
    public final void resetToPlayer() {
        updateMapBounds();
        followPlayer = true;
        Actor.player.onScreen = true;
    }

    /**
     * Looks for the first trigger rectangle containing the player's tile. An already-fired trigger
     * ends the search with false, so a later overlapping trigger is not reached. Types 3, 5, 6 and
     * 8, and a miss, return false; the other types act and return true, and types 1, 2 and 7 also
     * hide the banner.
     */
    public final boolean checkTriggers() {
        short type = -1;
        int idx = 0;
        Actor player = Actor.player;
        for (int k = 0; k < triggerX1.length;) {
            if (player.tileX >= triggerX1[k] && player.tileY >= triggerY1[k] && player.tileX < triggerX2[k] && player.tileY < triggerY2[k]) {
                if (triggerDone[k]) {
                    return false;
                }
                // A type 4 trigger with several actions follows its quest: it stays re-firable
                // while the quest is active, or not started with more than two actions, and is
                // marked done at stage 2 or when not started with exactly two actions.
                if (triggerActions[k].length <= 1 || triggerType[k] != 4) {
                    triggerDone[k] = true;
                } else {
                    byte t;
                    if ((t = quests[triggerActions[k][0]][0]) == -1 && triggerActions[k].length == 2) {
                        triggerDone[k] = true;
                    } else if (t == -1 && triggerActions[k].length > 2) {
                        triggerDone[k] = false;
                    } else if (t == 1) {
                        triggerDone[k] = false;
                    } else if (t == 2) {
                        triggerDone[k] = true;
                    }
                }
                type = triggerType[k];
                idx = k;
                break;
            }
            k++;
            continue;
        }
        if (type < 0) {
            return false;
        }
        triggerIndex = idx;
        // Type 3 arms every map object whose group equals the first action byte.
        if (type == 3) {
            triggerDone[idx] = true;
            for (int k = 0; k < objectCount; k++) {
                if (objectGroup[k] == triggerActions[idx][0]) {
                    objectActive[k] = true;
                }
            }
            return false;
        }
        // Type 5 is a checkpoint: it sets the spawn point at the centre tile of the rectangle,
        // saves the game with the map record and shows banner 47. For example, x1 4 and x2 7 give
        // tile 5.
        if (type == 5) {
            Actor.setSpawnPoint(triggerX1[idx] + triggerX2[idx] >> 1, triggerY1[idx] + triggerY2[idx] >> 1, triggerActions[idx][0] < 0 ? 2 : triggerActions[idx][0]);
            saveGame(true);
            startBannerById(47);
            return false;
        }
        // Type 6 sets the spawn point like type 5 but does not save.
        if (type == 6) {
            Actor.setSpawnPoint(triggerX1[idx] + triggerX2[idx] >> 1, triggerY1[idx] + triggerY2[idx] >> 1, triggerActions[idx][0] < 0 ? 2 : triggerActions[idx][0]);
            startBannerById(55);
            return false;
        }
        if (type == 8) {
            return false;
        }
        // Type 1 starts a map change in state 4; type 2 sets the player's home tile to the centre
        // of the rectangle.
        if (type == 1) {
            setState((byte) 4);
        } else if (type == 2) {
            player.homeTileX = triggerX1[idx] + triggerX2[idx] >> 1;
            player.homeTileY = triggerY1[idx] + triggerY2[idx] >> 1;
        } else if (type == 7) {
            // If the boss quest is already complete, or at stage 2 with column 2 equal to 2, the
            // boss is removed instead of fought.
            if (quests[Actor.boss.inventory[2]][0] == 4 || quests[Actor.boss.inventory[2]][2] == 2 && quests[Actor.boss.inventory[2]][0] == 2) {
                Actor.boss.onScreen = false;
                Actor.boss.alive = false;
                return true;
            }
            for (int k = 0; k < Actor.effects.length; k++) {
                Actor.effects[k].alive = false;
            }
            Actor.boss.engaged = true;
            player.stateTime = 0;
            player.spawnX = player.posX;
            player.spawnY = player.posY;
            // The entry tile is the arena trigger's corner plus the action byte's low nibble in x
            // and high nibble in y, converted to fixed point at the tile centre, with y a further
            // 6 pixels lower. For example, x1 10 and action 0x21 give tile 11, so 11 * 24 + 12 =
            // 276 pixels.
            player.targetX = ((triggerX1[spawnIndex] + (triggerActions[spawnIndex][0] & 0xf)) * 24) + 12 << 10;
            player.targetY = (((triggerY1[spawnIndex] + (triggerActions[spawnIndex][0] >> 4)) * 24) + 12) + 6 << 10;
            player.velX = player.targetX - player.posX;
            player.velY = player.targetY - player.posY;
            followPlayer = false;
            // Summing two fixed-point positions and shifting by 11 gives their midpoint in pixels;
            // for example, a boss at 300 pixels and a target at 276 pixels give 288.
            scrollTargetX = Actor.boss.posX + player.targetX >> 11;
            scrollTargetY = Actor.boss.posY + player.targetY >> 11;
            // Removes other on-screen actors before the fight, apart from the player, the boss,
            // type 16 objects and types 19 to 22.
            for (int k = 0; k < Actor.actors.length; k++) {
                if (Actor.actors[k].type != 0 && Actor.actors[k].type != 18 && Actor.actors[k].type != 16 && (Actor.actors[k].type < 19 || Actor.actors[k].type > 22) && Actor.actors[k].onScreen) {
                    Actor.actors[k].alive = false;
                }
            }
            player.onScreen = true;
            startCutscene(triggerActions[idx][0]);
            phase = 3;
        } else {
            // Type 4 plays a cutscene chosen by quest progress: a quest that has not started is
            // started and plays action 1, and a stage-2 quest plays action 2 when there are three
            // actions (otherwise action 1) and then advances. A single-action trigger just plays
            // its action.
            if (type == 4) {
                scrollTargetX = scrollX;
                scrollTargetY = scrollY;
                if (triggerActions[idx].length > 1) {
                    if (quests[triggerActions[idx][0]][0] == -1) {
                        handleQuestAction(triggerActions[idx][0], (byte) 0);
                        startCutscene(triggerActions[idx][1]);
                    } else if (quests[triggerActions[idx][0]][0] == 2) {
                        if (triggerActions[idx].length == 3) {
                            startCutscene(triggerActions[idx][2]);
                        } else {
                            startCutscene(triggerActions[idx][1]);
                        }
                        handleQuestAction(triggerActions[idx][0], (byte) 0);
                    }
                } else {
                    startCutscene(triggerActions[idx][0]);
                }
                return true;
            }
            // Type 11 sends a kind 4 event to its quest; for quest 1 it also removes every type 24
            // actor.
            if (type == 11) {
                handleQuestAction(triggerActions[idx][0], (byte) 4);
                if (triggerActions[idx][0] == 1) {
                    for (int k = 0; k < Actor.actors.length; k++) {
                        if (Actor.actors[k].type == 24) {
                            Actor.actors[k].alive = false;
                            Actor.actors[k].onScreen = false;
                        }
                    }
                    return true;
                }
                return true;
            }
            if (type == 0) {
                return true;
            }
        }
        bannerActive = false;
        return true;
    }

    /**
     * The popup text replaces the shop hint line for delay ms, after which setFrameTime restores
     * the hint.
     */
    public final void showPopup(String s, int delay) {
        popupTimer = delay;
        popupText = s;
    }

    /**
     * Rebuilds both shop lists from the player's inventory. Buy rows: one per ammo kind the player
     * has unlocked (slot value of 0 or more) at 50 + 25 per kind, a health refill if hurt, armour
     * while armourCount is below maxHealth >> 7, and a heart while UiCore.heartsForSale is
     * positive, for at most 8 rows. Sell rows: each ammo kind with a positive count, in lots of 5.
     * menuIndex is then clamped to the list in use and becomes -1 when that list is empty.
     */
    public final void buildMenuItems() {
        int n1 = 0;
        int k;
        for (k = 0; k < 5; k++) {
            if (Actor.player.inventory[2 + k] >= 0) {
                shopItems[n1][0] = 24 + k;
                shopItems[n1][1] = 50 + k * 25;
                shopItems[n1][2] = Actor.player.inventory[2 + k];
                shopItems[n1][3] = 4 + k;
                shopItems[n1][4] = Actor.pickupAmounts[k];
                n1++;
            }
        }

        if (Actor.player.health < Actor.player.maxHealth) {
            shopItems[n1][0] = 31;
            shopItems[n1][1] = 100;
            shopItems[n1][2] = -1;
            shopItems[n1][3] = 11;
            shopItems[n1][4] = 0;
            n1++;
        }

        if (Actor.armourCount < Actor.player.maxHealth >> 7) {
            shopItems[n1][0] = 5;
            shopItems[n1][1] = 150;
            shopItems[n1][2] = -1;
            shopItems[n1][3] = 9;
            shopItems[n1][4] = 0;
            n1++;
        }

        if (UiCore.heartsForSale > 0) {
            shopItems[n1][0] = 2;
            shopItems[n1][1] = 2000;
            shopItems[n1][2] = -1;
            shopItems[n1][3] = 10;
            shopItems[n1][4] = 0;
            n1++;
        }
        shopCount = n1;
        int n2 = 0;
        for (k = 0; k < 5; k++) {
            if (Actor.player.inventory[2 + k] > 0) {
                bagItems[n2][0] = 24 + k;
                bagItems[n2][1] = shopPrices[k];
                bagItems[n2][2] = Actor.player.inventory[2 + k];
                bagItems[n2][3] = 4 + k;
                bagItems[n2][4] = 5;
                n2++;
            }
        }

        bagCount = n2;
        if (inBag && menuIndex >= bagCount) {
            menuIndex = bagCount - 1;
        } else if (!inBag && menuIndex >= shopCount) {
            menuIndex = shopCount - 1;
        }
    }

    /**
     * Begins cutscene i: the wipe-in phase starts, its text is string 103 + i, and item group i is
     * removed when the cutscene ends.
     */
    public final void startCutscene(int i) {
        transitioning = true;
        phase = 1;
        elapsedTime = 0L;
        message = UiCore.getString(103 + i);
        pendingItem = i;
    }

    /**
     * Removes each '<' and the character after it and ends every segment with a newline, keeping
     * the segments in their original order. It scans backward from the end, and the character just
     * before each '<' is not copied; for example, "<1ab <2cd" gives "ab\ncd\n".
     */
    private final String splitDialogue(String s) {
        int end = s.length();

        int line = 0;

        int k;
        for (k = 0; k < wrapLines.length; k++) {
            wrapLines[k] = null;
        }

        while (end > 0) {
            int start = s.lastIndexOf('<', end);
            if (start == -1) {
                wrapLines[line] = s.substring(start + 1, end);
            } else {
                wrapLines[line] = s.substring(start + 2, end);
            }
            wrapLines[line] = new StringBuffer().append(wrapLines[line]).append("\n").toString();
            line++;
            end = start - 1;
        }

        String text = "";
        for (k = wrapLines.length - 1; k >= 0; k--) {
            if (wrapLines[k] != null) {
                text = text.concat(wrapLines[k]);
            }
        }

        return text;
    }

    /**
     * Restarts the compass blink; drawCompass stops it after five pulses.
     */
    public final void startPulse() {
        pulsing = true;
        pulseCount = 0;
        pulseTimer = 0L;
    }

    /**
     * Resets per-map view and cutscene state before a load: the camera follows the player, input
     * and the banner are cleared, the phase is set to 2, and neither a trigger nor an arena is
     * selected.
     */
    private final void resetState() {
        viewX = viewY = 3;
        loaded = transitioning = false;
        inputFlags = 0;
        bannerActive = false;
        animTime = -10000L;
        phase = 2;
        elapsedTime = 0L;
        followPlayer = true;
        inputFlags = 0;
        triggerIndex = spawnIndex = -1;
    }

    /**
     * Runs one logic tick of ms for the current state. The pause menu is handled first, and an
     * open cutscene blocks the rest; otherwise each state advances its own timers and input.
     */
    public final void setFrameTime(int ms) {
        frameTime = ms;
        Actor p = Actor.player;
        // In the pause menu, selection 0 (or -2 from the back key) resumes play, 1 toggles sound
        // and stays in the menu, 2 and 4 open text pages in state 11, and 3 asks for confirmation
        // in state 13 before exiting through state 9.
        if (state == 1) {
            if (!menuDone) {
                handleMenuInput();
            } else {
                int i;
                if (menuSelection == 3) {
                    pendingState = 9;
                    setState((byte) 13);
                    return;
                }
                if (menuSelection == -2 || menuSelection == 0) {
                    pendingState = 0;
                } else if (menuSelection == 4) {
                    host.requestRepaint(true);
                    pendingState = 11;
                    textReveal = 10;
                    message = UiCore.getString(102);
                    showDetails = false;
                } else if (menuSelection == 2) {
                    i = findActiveQuest();
                    pendingState = 11;
                    host.requestRepaint(true);
                    textReveal = 10;
                    // The page lists the active quest's text, then each open side quest's text
                    // after a separator taken from string 0.
                    message = splitDialogue(UiCore.getString(103 + quests[i][7]));
                    for (int k = 0; k < questCount; k++) {
                        if (quests[k][6] == 1 && quests[k][0] >= 1 && quests[k][0] < 4) {
                            message = new StringBuffer().append(message).append("\n\n").append(UiCore.getString(0)).append("\n\n").append(splitDialogue(UiCore.getString(103 + quests[k][7]))).toString();
                        }
                    }
                    showDetails = true;
                }
                if (menuSelection == 1) {
                    UiCore.soundEnabled = !UiCore.soundEnabled;
                    UiCore.saveSettings(false);
                    menuItems[1] = UiCore.getString(20 + (UiCore.soundEnabled ? 0 : 1));
                    if (UiCore.soundEnabled) {
                        UiCore.playTrack(5, false);
                    }
                    menuDone = false;
                } else {
                    setState(pendingState);
                }
            }
            return;
        }

        if (transitioning) {
            return;
        }

        int frame;
        int steps;
        switch (state) {
            case 0:
                animTime -= ms;
                // Player state 7 ends play: the next state is a curtain back into play while
                // Actor.lives is 0 or more, otherwise state 12 and then the state 5 menu.
                if (p.state != 7) {
                    // Only the back key alone (flags exactly 128) opens the pause menu.
                    if (inputFlags != 128) {
                        if (!showItemPopup) {
                            if (chainTriggers != null) {
                                // the compass points at the chain trigger of the latest quest in the wanted state
                                short best = -1;
                                for (frame = 0; frame < chainTriggers.length; frame++) {
                                    for (int k = 0; k < chainTriggers[frame].length - 2; k += 2) {
                                        short questId = chainTriggers[frame][k];
                                        short questState = chainTriggers[frame][k + 1];
                                        if (quests[questId][0] == questState && questId > best) {
                                            best = questId;
                                            // The hint is the top-left pixel of the chosen chain
                                            // trigger's tile.
                                            hintX = chainTriggers[frame][chainTriggers[frame].length - 2] * 24;
                                            hintY = chainTriggers[frame][chainTriggers[frame].length - 1] * 24;
                                        }
                                    }
                                }
                            }
                            Actor.updateFrame(ms);
                        } else {
                            // While pickups are shown, the player is held on the standing frame
                            // for its direction.
                            p.frame = p.direction * 2;
                        }
                    } else {
                        setState((byte) 1);
                    }
                } else {
                    showMapTarget = true;
                    if (Actor.lives >= 0) {
                        pendingState = 0;
                        setState((byte) 2);
                    } else {
                        pendingState = 5;
                        setState((byte) 12);
                    }
                }
                return;

            // Map change: saves this map's flags, picks the destination and keeps a copy of the
            // player through the load. It then places the player at the centre of the new map's
            // type 2 trigger whose action names the previous map, saves the checkpoint, and
            // curtains back into play.
            case 4:
                if (UiCore.playingSelectedLevel) {
                    return;
                }
                saveManipRecord();
                previousMapId = mapId;
                if (pendingMapId > -1) {
                    mapId = (byte) pendingMapId;
                    pendingMapId = -1;
                } else {
                    mapId = (byte) triggerActions[triggerIndex][0];
                }
                Actor.spareActor = new Actor((byte) 0, (short) 0, (byte) 0, (byte) 0);
                Actor.player.copyTo(Actor.spareActor);
                loadMap(mapId);
                for (frame = 0; triggerType[frame] != 2 || triggerActions[frame][0] != previousMapId; frame++) {
                }
                Actor.setSpawnPoint(triggerX1[frame] + triggerX2[frame] >> 1, triggerY1[frame] + triggerY2[frame] >> 1, 0);
                saveGame(false);
                pendingState = 0;
                setState((byte) 2);
                return;

            // The state 5 menu waits for 4500 ms. Choice 0 restarts with 3 lives and 384 max
            // energy, and choice 1 exits through state 9; both leave through the state 3 curtain.
            case 5:
                updateTimer();
                if (transitionTimer > 4500) {
                    if (!menuDone) {
                        handleMenuInput();
                        return;
                    }
                    setState((byte) 3);
                    if (menuSelection == 0) {
                        pendingState = 0;
                        Actor.lives = 3;
                        Actor.maxEnergy = 384;
                    } else if (menuSelection == 1) {
                        pendingState = 9;
                        return;
                    }
                }
                return;

            case 6:
                // Five seconds after the fade screen settles, the game is saved and the screen
                // exits to state 9, unless a selected level is being played.
                if (pressTime != 0L && System.currentTimeMillis() - pressTime > 5000L) {
                    pressTime = 0L;
                    if (!UiCore.playingSelectedLevel) {
                        UiCore.hintShown = true;
                        saveGame(true);
                        setState((byte) 9);
                        return;
                    }
                }
                return;

            // Teardown: unloads the world, stops the tracks, frees map data and sheets, then hands
            // control to the host with state 67.
            case 9:
                Actor.unloadWorld();
                UiCore.stopAllTracks();
                clearMapData();
                release();
                host.setState(67);
                return;

            case 10:
                updateLoading();
                return;

            case 12:
                if (phase == 1 && fadeDone) {
                    setState(pendingState);
                    return;
                }
                return;

            case 13:
            case 1:
            case 3:
            case 7:
            case 8:
            case 11:
            default:
                return;

            // Four seconds after the intro text settles, play resumes through the state 2 curtain;
            // only state 14 saves first. When leaving state 14, phase 4 skips the closing half and
            // the level restart that phase 1 performs and goes straight to the opening curtain.
            case 14:
            case 16:
                if (pressTime != 0L && System.currentTimeMillis() - pressTime > 4000L) {
                    pressTime = 0L;
                    if (!UiCore.playingSelectedLevel) {
                        if (state == 14) {
                            saveGame(true);
                        }
                        pendingState = 0;
                        setState((byte) 2);
                        if (previousState == 14) {
                            phase = 4;
                            return;
                        }
                    }
                }
                return;

            case 15:
                // Left or right switches between the buy and sell lists and shows that list's
                // hint.
                if ((inputFlags & 8) != 0 || (inputFlags & 4) != 0) {
                    inBag = !inBag;
                    menuIndex = 0;
                    if (!inBag) {
                        showPopup(UiCore.getString(73), 2000);
                    } else {
                        showPopup(UiCore.getString(74), 2000);
                    }
                }
                if (inBag) {
                    steps = bagCount;
                } else {
                    steps = shopCount;
                }
                if ((inputFlags & 1) != 0) {
                    if (menuIndex > 0) {
                        menuIndex--;
                    }
                }
                if ((inputFlags & 2) != 0) {
                    if (menuIndex < steps - 1) {
                        menuIndex++;
                    }
                }
                if ((inputFlags & 0x80) != 0) {
                    inputFlags = 0;
                    setState((byte) 0);
                }
                // Selling needs at least one lot of 5 of that ammo; the inventory slot is 2 +
                // (pickup id - 4), so pickup 6 is inventory[4].
                if ((inputFlags & 0x10) != 0 || (inputFlags & 0x20) != 0) {
                    int[][] items;
                    if (inBag) {
                        if (bagCount == 0) {
                            return;
                        }
                        items = bagItems;
                        if (p.inventory[2 + (items[menuIndex][3] - 4)] < bagItems[menuIndex][4]) {
                            showPopup(UiCore.getString(78), 2000);
                        } else {
                            UiCore.gold += items[menuIndex][1];
                            p.inventory[2 + (items[menuIndex][3] - 4)] -= bagItems[menuIndex][4];
                            showPopup(UiCore.getString(76), 3000);
                        }
                        Actor.updateHud();
                    } else {
                        if (shopCount == 0) {
                            return;
                        }
                        items = shopItems;
                        if (items[menuIndex][1] > UiCore.gold) {
                            showPopup(UiCore.getString(77), 2000);
                        } else {
                            int n = 0;
                            // Ammo purchases are refused when the result would pass 125; for
                            // example, 120 owned plus an amount of 10 gives 130.
                            if (items[menuIndex][3] >= 4 && items[menuIndex][3] <= 8 && p.inventory[2 + (items[menuIndex][3] - 4)] + Actor.pickupAmounts[items[menuIndex][3] - 4] > 125) {
                                n = 1;
                            }
                            if (n == 0) {
                                UiCore.gold -= items[menuIndex][1];
                                if (items[menuIndex][3] == 10) {
                                    UiCore.heartsForSale--;
                                }
                                Actor.applyPickup(items[menuIndex][3], false);
                                showPopup(UiCore.getString(75), 3000);
                                Actor.updateHud();
                            } else {
                                showPopup(UiCore.getString(79), 2500);
                            }
                        }
                    }
                }
                // The lists are rebuilt every tick, so a row disappears or changes once a purchase
                // alters what is available.
                buildMenuItems();
                if (popupTimer > 0) {
                    popupTimer -= frameTime;
                    if (popupTimer <= 0) {
                        if (inBag) {
                            popupText = UiCore.getString(74);
                        } else {
                            popupText = UiCore.getString(73);
                        }
                    }
                }
                inputFlags = 0;
                break;
        }
    }

    /**
     * Reads one progress byte per quest from the first record of the quest store. If the store has
     * no record, nextRecord throws a RecordStoreException subclass, and the current progress is
     * written as the first record. A record shorter than questCount leaves the remaining quests
     * unchanged.
     */
    public final void loadQuests() {
        RecordStore store = null;
        RecordEnumeration records = null;
        try {

            store = RecordStore.openRecordStore("quest_rbnh", true);
            records = store.enumerateRecords(null, null,
                    false);
            ByteArrayInputStream bytes = new ByteArrayInputStream(records.nextRecord());
            DataInputStream in = new DataInputStream(bytes);
            try {
                for (int i = 0; i < questCount; i++) {
                    quests[i][0] = in.readByte();
                }

            } catch (IOException e) {
            }
        } catch (RecordStoreException e) {
            saveQuestState();
        }
        try {
            if (records != null) {
                records.destroy();
            }
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Reloads only the inventory from the checkpoint bytes: byte 5 goes to inventory[0], bytes 6
     * to 11 to inventory[1] to [6], and byte 12 to inventory[7], the key bits the HUD draws.
     */
    public final void loadGame() {
        UiCore.loadSettings();
        loadQuests();
        loadManipRecord();
        Actor.player.inventory[0] = UiCore.saveData[0x05];
        Actor.player.inventory[7] = UiCore.saveData[0x0c];
        for (int i = 0; i < 6; i++) {
            Actor.player.inventory[i + 1] = UiCore.saveData[i + 6];
        }
    }

    /**
     * Restores a full checkpoint: byte 0 is the map, byte 1 the lives, byte 2 the max energy
     * divided by 128, bytes 3 and 4 the spawn tile, then the inventory as in loadGame. Quests are
     * loaded before the map because loadMap filters actors by quest progress.
     */
    public final void restoreCheckpoint() {
        UiCore.loadSettings();
        mapId = UiCore.saveData[0x00];
        Actor.lives = UiCore.saveData[0x01];
        // Max energy is stored as a multiple of 128, so 384 is saved as 3 and restored as 384.
        Actor.maxEnergy = (short) (UiCore.saveData[0x02] << 7);
        loadQuests();
        int i = Actor.spawnPosition[0] = UiCore.saveData[0x03];
        int k = Actor.spawnPosition[1] = UiCore.saveData[0x04];
        loadMap(mapId);
        Actor.setSpawnPoint(i, k, 0);
        Actor.player.inventory[0] = UiCore.saveData[0x05];
        Actor.player.inventory[7] = UiCore.saveData[0x0c];
        for (int j = 0; j < 6; j++) {
            Actor.player.inventory[j + 1] = UiCore.saveData[j + 6];
        }
    }

    /**
     * Writes the checkpoint layout read by restoreCheckpoint, saves settings and quest progress,
     * and, when asked, this map's flags too. tutorialDone is set so that the next load restores
     * from this checkpoint instead of starting a new game.
     */
    public final void saveGame(boolean withMapRecord) {
        UiCore.tutorialDone = true;
        UiCore.saveData[0x00] = mapId;
        UiCore.saveData[0x01] = Actor.lives;
        UiCore.saveData[0x02] = (byte) (Actor.maxEnergy >> 7);
        UiCore.saveData[0x03] = (byte) Actor.spawnPosition[0];
        UiCore.saveData[0x04] = (byte) Actor.spawnPosition[1];
        UiCore.saveData[0x05] = Actor.player.inventory[0];
        for (int i = 0; i < 6; i++) {
            UiCore.saveData[i + 6] = Actor.player.inventory[i + 1];
        }
        UiCore.saveData[0x0c] = Actor.player.inventory[7];
        UiCore.saveSettings(false);
        saveQuestState();
        if (withMapRecord) {
            saveManipRecord();
        }
    }

    /**
     * Loads the 48-byte map record into saveData, then applies this map's bytes. Each type 4
     * trigger takes its done flag from the next bit, and NPCs (types 10 to 15 and 25 to 30) whose
     * group matches that trigger's cutscene are hidden once it is done. Item actors (types 6 to 9
     * and 19 to 22) take one bit each from bit 6 on and are hidden when their bit is set.
     */
    private final void loadManipRecord() {
        RecordStore store = null;
        RecordEnumeration records = null;
        try {
            store = RecordStore.openRecordStore("manip_rbnh", true);
            records = store.enumerateRecords(null, null,
                    false);
            ByteArrayInputStream bytes = new ByteArrayInputStream(records.nextRecord());
            DataInputStream in = new DataInputStream(bytes);
            try {
                for (int i = 0; i < saveData.length; i++) {
                    saveData[i] = in.readByte();
                }

                // three bytes per map: trigger flags first, then collected item flags from bit 6 on
                int k = mapId * 3;
                int j = 0;
                for (int aHigh = 0; aHigh < triggerType.length; aHigh++) {
                    if (triggerType[aHigh] == 4) {
                        triggerDone[aHigh] = (saveData[k] & UiCore.powersOfTwo[j++]) != 0;
                        // The cutscene id is the only action, or the second action when there are
                        // several.
                        short i1 = triggerActions[aHigh].length == 1 ? triggerActions[aHigh][0] : triggerActions[aHigh][1];
                        for (int j1 = 0; j1 < Actor.actors.length; j1++) {
                            if ((Actor.actors[j1].type >= 10 && Actor.actors[j1].type <= 15 || Actor.actors[j1].type >= 25 && Actor.actors[j1].type <= 30) && Actor.actors[j1].inventory != null && Actor.actors[j1].inventory[0] == i1) {
                                Actor.actors[j1].alive = !triggerDone[aHigh];
                                Actor.actors[j1].onScreen = !triggerDone[aHigh];
                            }
                        }

                    }
                }

                j = 6;
                for (int aHigh = 0; aHigh < Actor.actors.length; aHigh++) {
                    if (Actor.actors[aHigh].type >= 6 && Actor.actors[aHigh].type <= 9 || Actor.actors[aHigh].type >= 19 && Actor.actors[aHigh].type <= 22) {
                        Actor.actors[aHigh].alive = (saveData[k] & UiCore.powersOfTwo[j++]) == 0;
                        Actor.actors[aHigh].onScreen = Actor.actors[aHigh].alive;
                        // After bit 7 the item bits continue at bit 0 of the next byte; for
                        // example, three items use bits 6 and 7 of the first byte and bit 0 of the
                        // second.
                        if (j > 7) {
                            k++;
                            j = 0;
                        }
                    }
                }

            } catch (IOException e) {
            }
        } catch (RecordStoreException e) {
            // If the store has no record yet, the current saveData is written as the first record.
            saveManipRecord();
        }
        try {
            if (records != null) {
                records.destroy();
            }
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Writes one progress byte per quest into record 1, adding the record if the store is empty;
     * failures are caught and nothing is written.
     */
    private final void saveQuestState() {
        try {
            RecordStore store = RecordStore.openRecordStore("quest_rbnh", true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            try {
                for (int i = 0; i < questCount; i++) {
                    out.writeByte(quests[i][0]);
                }

                byte[] record = bytes.toByteArray();
                if (store.getNumRecords() != 0) {
                    store.setRecord(1, record, 0, record.length);
                } else {
                    store.addRecord(record, 0, record.length);
                }
            } catch (IOException e) {
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Clears every map's flags, both in memory and in the stored record, for a new game.
     */
    private final void resetManipRecord() {
        try {
            RecordStore store = RecordStore.openRecordStore("manip_rbnh", true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            try {
                for (int i = 0; i < saveData.length; i++) {
                    saveData[i] = 0;
                    out.writeByte(0);
                }

                byte[] record = bytes.toByteArray();
                if (store.getNumRecords() != 0) {
                    store.setRecord(1, record, 0, record.length);
                } else {
                    store.addRecord(record, 0, record.length);
                }
            } catch (Exception e) {
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Rebuilds this map's three flag bytes from the current trigger flags and item actors, in the
     * same bit layout loadManipRecord reads, and writes the whole array. The bytes of other maps
     * come from saveData as last loaded, so the record must have been loaded before this runs.
     */
    private final void saveManipRecord() {
        try {
            RecordStore store = RecordStore.openRecordStore("manip_rbnh", true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            try {
                int i = mapId * 3;
                int j = 0;

                saveData[i + 0] = 0;
                saveData[i + 1] = 0;
                saveData[i + 2] = 0;
                for (int k = 0; k < triggerType.length; k++) {
                    if (triggerType[k] == 4) {
                        saveData[i] |= (triggerDone[k] ? 1 : 0) << j++;
                    }
                }

                j = 6;
                for (int k = 0; k < Actor.actors.length; k++) {
                    if (Actor.actors[k].type >= 6 && Actor.actors[k].type <= 9 || Actor.actors[k].type >= 19 && Actor.actors[k].type <= 22) {
                        boolean flag = Actor.actors[k].alive;
                        saveData[i] |= (flag ? 0 : 1) << j++;
                        if (j > 7) {
                            i++;
                            j = 0;
                        }
                    }
                }

                for (int k = 0; k < saveData.length; k++) {
                    out.writeByte(saveData[k]);
                }

                byte[] record = bytes.toByteArray();
                if (store.getNumRecords() != 0) {
                    store.setRecord(1, record, 0, record.length);
                } else {
                    store.addRecord(record, 0, record.length);
                }
            } catch (Exception e) {
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Does one loading step per call. Step 0 stops tracks and clears map data; steps 1, 2 and 4
     * load sound tracks; step 5 loads sheets; step 6 reads the quest table; step 7 sets up the
     * world and either starts a new game at map 0 with the intro in state 16, or restores the
     * checkpoint and curtains into play.
     */
    private final void updateLoading() {
        if (UiCore.loadStep == 0) {
            UiCore.stopAllTracks();
            clearMapData();
        }
        switch (UiCore.loadStep) {
            case 1:
                UiCore.loadTrack(5, 0, 0);
                break;

            case 2:
                UiCore.loadTrack(5, 0, 0);
                UiCore.loadTrack(16, 0, 0);
                break;

            case 4:
                UiCore.loadTrack(10, 0, 0);
                break;
        }
        if (UiCore.loadStep == 5) {
            loadSheets();
        } else if (UiCore.loadStep == 6) {
            try {
                InputStream raw = getClass().getResourceAsStream("/lowquests.dat");
                DataInputStream in = new DataInputStream(raw);
                // The quest resource starts with a count byte, followed by eight bytes per quest.
                questCount = in.readByte();
                quests = new byte[questCount][8];
                for (int j = 0; j < questCount; j++) {
                    for (int i = 0; i <= 7; i++) {
                        quests[j][i] = in.readByte();
                    }
                }

                raw.close();
            } catch (Exception e) {
            }
        } else if (UiCore.loadStep == 7) {
            Actor.setWorld(this);
            initBuckets();
            if (!UiCore.tutorialDone) {
                for (int i = 0; i < questCount; i++) {
                    quests[i][0] = -1;
                }

                // A new game starts with every quest not started except quest 0, which is active.
                quests[0][0] = 1;
                startPulse();
                saveQuestState();
                resetManipRecord();
                mapId = 0;
                loadMap(mapId);
                scrollTargetX = scrollX = (Actor.player.posX >> 10) - (UiCore.canvasWidth >> 1);
                scrollTargetY = scrollY = (Actor.player.posY >> 10) - (UiCore.canvasHeight >> 1);
                setState((byte) 16);
            } else {
                restoreCheckpoint();
                pendingState = 0;
                setState((byte) 2);
            }
        }
        // The step grows by 1 while the next step stays within loadStepCount; after that it jumps
        // by loadStepCount. With a count of 8, step 7 becomes 8 and then 16.
        UiCore.loadStep += UiCore.loadStep + 1 <= UiCore.loadStepCount ? 1 : UiCore.loadStepCount;
    }

    /**
     * Drops the tile and trigger arrays and dialog text and marks the map as unloaded; loadMap
     * must run again before drawing or trigger checks.
     */
    public final void clearMapData() {
        animTime = 0L;
        bossSheet = null;
        lineColors = null;
        tiles = null;
        textLines = null;
        triggerX1 = triggerY1 = triggerX2 = triggerY2 = null;
        triggerDone = null;
        triggerType = null;
        loaded = false;
    }

    /**
     * Sets input bits for key presses. Key code -50 acts as fire during play outside cutscenes;
     * otherwise (flags & 32) ^ 32 toggles bit 32 and clears every other bit. Key code -51 replaces
     * all flags with 128.
     */
    public final void handleKeyDown(int key) {
        if (key == Canvas.LEFT) {
            inputFlags |= 8;
        } else if (key == Canvas.RIGHT) {
            inputFlags |= 4;
        } else if (key == Canvas.DOWN) {
            inputFlags |= 2;
        } else if (key == Canvas.UP) {
            inputFlags |= 1;
        } else if (key == Canvas.FIRE) {
            inputFlags |= 16;
        } else if (key == Canvas.KEY_NUM0) {
            inputFlags |= 0x40;
        } else if (key == -50) {
            if (state == 0 && !transitioning) {
                inputFlags |= 16;
            } else {
                inputFlags = (short) (inputFlags & 32 ^ 32);
            }
        } else if (key == -51) {
            inputFlags = 128;
        }
    }

    /**
     * Releases only the direction and fire bits; bits 32, 64 and 128 stay set until code that
     * consumes them clears inputFlags.
     */
    public static final void handleKeyUp(int key) {
        if (key == Canvas.LEFT) {
            inputFlags &= ~8;
        } else if (key == Canvas.RIGHT) {
            inputFlags &= ~4;
        } else if (key == Canvas.DOWN) {
            inputFlags &= ~2;
        } else if (key == Canvas.UP) {
            inputFlags &= ~1;
        } else if (key == Canvas.FIRE) {
            inputFlags &= ~16;
        }
    }

    /**
     * Draws the shop screen: a red background for selling and green for buying, a title and column
     * headers, a scrolling list of 24-pixel rows, and a bottom panel with the shopkeeper sprite
     * and the popup text. Scrolling keeps menuIndex in view; for example, with visibleRows 4 and
     * menuIndex 6, menuScroll becomes 2.
     */
    private final void drawQuestList(Graphics g) {
        int hdrBg;
        if (inBag) {
            hdrBg = 0x800000;
        } else {
            hdrBg = 0x8000;
        }
        UiCore.fillScreen(g, hdrBg);
        int y = 2 + uiSheet.clipHeight[2];
        UiCore.drawText(g, inBag ? bagTitle : shopTitle, UiCore.centerX, y, 1);
        y += UiCore.lineHeight + 1;
        g.setClip(0, 0, UiCore.screenWidth, UiCore.screenHeight);
        g.setColor(0xe2b20c);
        g.drawLine(0, y, UiCore.screenWidth, y);
        y++;
        g.setColor(0x5e4a03);
        g.drawLine(0, y, UiCore.screenWidth, y);
        y += 2;
        UiCore.drawText(g, UiCore.getString(68), 2, y, 0);
        UiCore.drawText(g, UiCore.getString(69), UiCore.centerX, y, 1);
        UiCore.drawText(g, UiCore.getString(70), UiCore.screenWidth - 2, y, 2);
        y += UiCore.lineHeight + 1;
        g.setClip(0, 0, UiCore.screenWidth, UiCore.screenHeight);
        g.setColor(0xe2b20c);
        g.drawLine(0, y, UiCore.screenWidth, y);
        y++;
        g.setColor(0x5e4a03);
        g.drawLine(0, y, UiCore.screenWidth, y);
        y += 2;
        int itemCount;
        int listItems[][];
        if (inBag) {
            itemCount = bagCount;
            listItems = bagItems;
        } else {
            itemCount = shopCount;
            listItems = shopItems;
        }
        int spriteW = npcSheet.clipWidth[2], spriteH = npcSheet.clipHeight[2];
        int rowY = y + spriteH + 2;
        // Rows fit between the header and the panel; the window shows rows menuScroll to
        // menuScroll + visibleRows.
        int visibleRows = ((UiCore.screenHeight - (rowY + 13)) / 24) - 1;
        if (menuIndex > menuScroll + visibleRows) {
            menuScroll = menuIndex - visibleRows;
        } else if (menuIndex < menuScroll) {
            menuScroll = menuIndex;
        }

        if (itemCount > 0) {
            g.setClip(0, 0, UiCore.screenWidth, UiCore.screenHeight);
            if (inBag) {
                g.setColor(0xdd2233);
            } else {
                g.setColor(0x5dd821);
            }
            g.fillRect(0, y + 24 * (menuIndex - menuScroll), UiCore.screenWidth, 24);
        }
        if (menuScroll > 0) {
            host.drawUpArrow(g, 24 + UiCore.charAvgWidth + (UiCore.charAvgWidth << 2) + 1,
                    y + 12, UiCore.charAvgWidth, UiCore.charAvgWidth, 0xffffff, 0);
        }
        // An empty list leaves menuIndex at -1, which pulls menuScroll below 0; both are reset to
        // 0 here.
        if (menuScroll < 0) {
            menuScroll = 0;
            menuIndex = 0;
        }
        for (int k = menuScroll; k <= menuScroll + visibleRows; k++) {
            if (k < itemCount) {
                // Each icon is centred in a 24-pixel square using its frame size and anchor.
                int ix = 2 + uiSheet.anchorX[listItems[k][0]] + (24 - uiSheet.clipWidth[listItems[k][0]] >> 1),
                        iy = y + uiSheet.anchorY[listItems[k][0]] + (24 - uiSheet.clipHeight[listItems[k][0]] >> 1);
                uiSheet.drawFrame(g, ix, iy, listItems[k][0]);
                int ty = y + (24 - UiCore.lineHeight >> 1);
                if (listItems[k][4] > 0) {
                    UiCore.drawText(g, new StringBuffer().append("x").append(Integer.toString(listItems[k][4])).toString(), 28, ty, 0);
                }
                UiCore.drawText(g, Integer.toString(listItems[k][1]), UiCore.centerX, ty, 1);
                String s;
                if (listItems[k][2] < 0) {
                    s = "-";
                } else {
                    s = Integer.toString(listItems[k][2]);
                }
                UiCore.drawText(g, s, UiCore.screenWidth - 2, ty, 2);
            }
            y += 24;
        }
        g.setClip(0, 0, UiCore.screenWidth, UiCore.screenHeight);
        if (menuScroll + visibleRows < itemCount - 1) {
            host.drawDownArrow(g, 24 + UiCore.charAvgWidth + (UiCore.charAvgWidth << 2) + 1,
                    y, UiCore.charAvgWidth, UiCore.charAvgWidth, 0xffffff, 0);
        }
        y += 2;
        g.setColor(0x284e8c);
        g.fillRect(0, y, UiCore.screenWidth, UiCore.screenHeight - y);
        g.setClip(0, 0, UiCore.screenWidth, UiCore.screenHeight);
        g.setColor(0xe2b20c);
        g.drawLine(0, y, UiCore.screenWidth, y);
        y++;
        g.setColor(0x5e4a03);
        g.drawLine(0, y, UiCore.screenWidth, y);
        y += UiCore.screenHeight - 13 - y - hudHeight >> 1;
        g.setClip(0, y, hudWidth, hudHeight);
        // The shopkeeper's second frame shifts down by 0, 1 or 2 pixels depending on popupTimer,
        // so it moves while a message is counting down.
        int blink = 0;
        if (popupTimer % 200 > 100) {
            blink++;
        }
        if (blink > 0 && popupTimer % 100 > 85) {
            blink++;
        }

        npcSheet.drawFrame(g, spriteW, y + (spriteH << 1), 2);
        npcSheet.drawFrame(g, spriteW, y + (spriteH << 1) + blink, 6);

        UiCore.drawWrapped(g, popupText, spriteW << 1, y + spriteH, UiCore.screenWidth - (spriteW + (spriteW >> 1) + UiCore.charAvgWidth + UiCore.charAvgWidth + 2), 0);
        host.drawSoftKey(g, 5, 1, UiCore.canvasHeight - 13);
        host.drawSoftKey(g, 4, UiCore.canvasWidth - 16 - 1, UiCore.canvasHeight - 13);
    }

    /**
     * Map-change screen: the world is drawn as it stands with the loading string in the middle.
     */
    private final void drawOverlay(Graphics g) {
        g.setClip(0, 0, UiCore.screenWidth, UiCore.screenHeight);
        drawWorld(g);
        int cx = UiCore.canvasWidth >> 1;
        UiCore.drawText(g, UiCore.getString(38), cx, UiCore.centerY, 9);
    }

    /**
     * Intro screen over the world: closing curtain bands, with a heading of string 65 plus the
     * active quest's position sliding down and the quest title sliding to below the centre. Both
     * move in proportion to transitionTimer capped at 2000 ms, so at 1000 ms they are halfway.
     */
    private final void drawIntro(Graphics g) {
        g.setClip(0, 0, UiCore.screenWidth, UiCore.screenHeight);
        updateTimer();
        Actor.player.frame = Actor.player.direction * 2;
        drawWorld(g);
        drawCurtain(g, true, false);
        int cx = UiCore.canvasWidth >> 1;
        if (transitionTimer >= 2000) {
            transitionTimer = 2000;
        }
        int iconH = sheets[0].clipHeight[0];
        UiCore.drawText(g, new StringBuffer().append(UiCore.getString(65)).append(countVisibleBefore(findActiveQuest())).toString(), cx, transitionTimer * (UiCore.midY - iconH - (iconH >> 2)) / 2000, 9);
        int y2 = transitionTimer * (UiCore.midY + iconH + (iconH >> 1)) / 2000;
        UiCore.drawWrapped(g, UiCore.getString(89 + getDisplayedQuestIndex()), cx, y2, UiCore.canvasWidth, 13);
        if (fadeDone && pressTime == 0L) {
            pressTime = System.currentTimeMillis();
        }
    }

    /**
     * Like drawIntro, with only string 6 sliding down toward the centre.
     */
    private final void drawFadeIn(Graphics g) {
        g.setClip(0, 0, UiCore.screenWidth, UiCore.screenHeight);
        updateTimer();
        drawWorld(g);
        drawCurtain(g, true, false);
        int cx = UiCore.canvasWidth >> 1;
        if (transitionTimer >= 2000) {
            transitionTimer = 2000;
        }
        UiCore.drawText(g, UiCore.getString(6), cx, transitionTimer * (UiCore.midY - 9) / 2000, 9);
        if (fadeDone && pressTime == 0L) {
            pressTime = System.currentTimeMillis();
        }
    }

    /**
     * Draws the play HUD: top-left icon and text, then armour icons when armoured, or otherwise
     * one frame 2 icon per 128 health plus a frame 3 icon for an odd remainder or zero health. It
     * then draws the top-right counter, and outside the shop the weapon and ammo, key icons, the
     * boss health bar and the compass. For example, health 320 and maxHealth 384 give two frame 2
     * icons and one frame 3 icon.
     */
    private final void drawHud(Graphics g) {
        idleTimer += frameTime;
        Actor player = Actor.player;
        uiSheet.drawFrame(g, 2, 2, 0);
        UiCore.drawText(g, hudText[0], 2 + uiSheet.clipWidth[0] + 1, 2 + uiSheet.clipHeight[0] + 5, 8);
        int hx = 2 + (uiSheet.clipWidth[0] + 2),
                fullHeart = player.health >> 6,
                maxHearts = player.maxHealth >> 6;
        if (Actor.armoured) {
            for (int k = 0; k < Actor.armourCount; k++) {
                uiSheet.drawFrame(g, hx, 2, 4);
                hx += uiSheet.clipWidth[2] + 1;
            }
        } else if (idleTimer > 500 || player.health > 0) {
            for (int k = fullHeart >> 1; --k >= 0;) {
                uiSheet.drawFrame(g, hx, 2, 2);
                hx += uiSheet.clipWidth[2] + 1;
            }
            if ((maxHearts - fullHeart & 1) > 0 || player.health >> 6 == 0) {
                uiSheet.drawFrame(g, hx, 2, 3);
            }
        }
        hx = UiCore.canvasWidth - 2 - uiSheet.clipWidth[1];
        UiCore.drawText(g, hudText[2], hx - hudText[2].length(), 0, 2);
        uiSheet.drawFrame(g, hx, 2, 1);
        if (state == 15) {
            return;
        }
        if (idleTimer > 1000) {
            idleTimer = 0;
        }
        int energyY = UiCore.canvasHeight - 5;
        // inventory[1] names the inventory slot of the selected ammo; the weapon icon sits higher
        // when that slot is non-empty, to make room for the ammo icon.
        int energyOffset = player.inventory[player.inventory[1]] > 0 ? 20 : 5;
        uiSheet.drawFrame(g, 6, energyY + uiSheet.clipHeight[11] - energyOffset, 6 + player.inventory[0]);
        if (player.inventory[player.inventory[1]] > 0) {
            int energyFrame = 11 + player.inventory[1] - 2;
            uiSheet.drawFrame(g, 11, energyY + 2, energyFrame);
            UiCore.drawText(g, hudText[1], 5 + uiSheet.clipWidth[energyFrame] + 2, UiCore.canvasHeight - 5, 8);
        }

        int keyCount = 0;
        int keyW = uiSheet.clipWidth[34], keyH = uiSheet.clipHeight[34];
        // Bits 0 to 6 of inventory[7] each show a key icon, placed leftward from the compass at
        // half-icon spacing.
        for (int k = 0; k <= 6; k++) {
            if ((player.inventory[7] & 1 << k) != 0) {
                uiSheet.drawFrame(g, UiCore.canvasWidth - 12 - (keyW >> 1) * keyCount - bubbleWidth, UiCore.canvasHeight - keyH + 3, 34 + k);
                keyCount++;
            }
        }

        if (Actor.boss != null && Actor.boss.engaged) {
            hx = uiSheet.clipHeight[0] + 8;
            int hw = hudText[0].length() * UiCore.charAvgWidth + 2;
            g.setClip(0, 0, UiCore.canvasWidth, UiCore.canvasHeight);
            g.setColor(0xff6600);
            // The bar's width scales with the boss's health over its maxHealth.
            g.fillRect(hw + 2, hx + 1,
                    (UiCore.canvasWidth - hw - 5) * Actor.boss.health / Actor.boss.maxHealth,
                    UiCore.lineHeight + 2);
            g.setColor(0);
            g.drawRect(hw + 2, hx, UiCore.canvasWidth - hw - 6, UiCore.lineHeight + 3);
            UiCore.drawText(g, UiCore.getString(56), hw + (UiCore.canvasWidth - hw - 4 >> 1), hx, 1);
        }
        drawCompass(g, hintX - (player.posX >> 10), hintY - (player.posY >> 10));
    }

    /**
     * Advances transitionTimer by the time since the last call, capped at 80 ms, so a long pause
     * or the first call after lastTime is set to 0 only adds 80.
     */
    private final void updateTimer() {
        previousTime = lastTime;
        lastTime = System.currentTimeMillis();
        if (lastTime - previousTime > 80L) {
            frameDelta = 80;
        } else {
            frameDelta = (int) (lastTime - previousTime);
        }
        transitionTimer += frameDelta;
    }

    /**
     * Returns false until fadeDone is set. Otherwise it draws a band rising from the bottom whose
     * height grows from 0 to a quarter of the screen height over 750 ms of elapsedTime, or shrinks
     * back when growing is false. It returns true once 750 ms have passed.
     */
    private final boolean drawWipe(Graphics g, boolean growing) {
        if (!fadeDone) {
            return false;
        }
        int height;
        if (growing) {
            height = (int) (elapsedTime * (UiCore.midY >> 1) / 750L);
        } else {
            height = (750 - (int) elapsedTime) * (UiCore.midY >> 1) / 750;
        }
        fillBands(g, 0, UiCore.canvasHeight - height, 0x284e8c);
        g.setClip(0, 0, UiCore.screenWidth, UiCore.screenHeight);
        g.setColor(0xe2b20c);
        g.drawLine(0, UiCore.canvasHeight - height, UiCore.screenWidth, UiCore.canvasHeight - height);
        g.setColor(0x5e4a03);
        g.drawLine(0, UiCore.canvasHeight - height + 1, UiCore.screenWidth, UiCore.canvasHeight - height + 1);
        if (elapsedTime >= 750L) {
            return true;
        }
        return false;
    }

    /**
     * Hides the NPCs (types 10 to 15 and 25 to 30) of item group i that are currently on screen.
     */
    private final void removeItemsOfGroup(int i) {
        for (int j = 0; j < Actor.actors.length; j++) {
            Actor a = Actor.actors[j];
            if (a.onScreen && (a.type >= 10 && a.type <= 15 || a.type >= 25 && a.type <= 30) && a.inventory != null && a.inventory[0] == i) {
                a.onScreen = false;
                a.alive = false;
            }
        }
    }

    /**
     * Draws the cutscene dialog in the bottom quarter of the screen and reveals the current line.
     * Holding down or fire reveals frameTime / 8 per frame, otherwise 1; for example, at 40 ms
     * that is 5 against 1. Bit 32 pauses the reveal. When the line is done the next one starts;
     * after the last line, or on the back key, the wipe-out phase begins.
     */
    private final void drawDialog(Graphics g) {
        int dh = UiCore.screenHeight >> 2, dy = UiCore.screenHeight - dh - 13 - 1;
        fillBands(g, 0, dy, 0x284e8c);
        g.setClip(0, 0, UiCore.screenWidth, UiCore.screenHeight);
        g.setColor(0xe2b20c);
        g.drawLine(0, dy, UiCore.screenWidth, dy);
        g.setColor(0x5e4a03);
        g.drawLine(0, dy + 1, UiCore.screenWidth, dy + 1);
        if ((inputFlags & 0x20) == 0) {
            if ((inputFlags & 2 | inputFlags & 0x10) != 0) {
                textReveal += frameTime >> 3 > 0 ? frameTime >> 3 : 1;
            } else {
                textReveal += frameTime / 50 >> 5 > 0 ? frameTime / 50 >> 5 : 1;
            }
        }

        if (textLine < textLineCount && (inputFlags & 0x80) == 0) {
            if (UiCore.drawWrappedClipped(g, textLines[textLine], 3, dy + (UiCore.lineHeight >> 1) + 1, UiCore.canvasWidth, dh - (UiCore.lineHeight >> 1) - 2, textReveal >> 1, 0)) {
                inputFlags = 0;
                textLine++;
                textReveal = 0;
            }
        } else {
            phase = 2;
            elapsedTime = 0L;
            resetText();
        }
        int iy = UiCore.canvasHeight - 13;
        host.drawSoftKey(g, 4, UiCore.canvasWidth - 16, iy);
        host.drawSoftKey(g, (inputFlags & 0x20) != 0 ? 0 : 3, 0, iy);
    }

    /**
     * Draws two curtain bands that move one pixel per step ms, where step is 750 divided by half
     * the canvas height. Closing bands grow inward from the top and bottom edges; opening bands
     * grow from the middle outward. Once they meet or pass the screen edges, fadeDone latches, and
     * with advance the screen moves to pendingState.
     */
    private final void drawCurtain(Graphics g, boolean closing, boolean advance) {
        int half = UiCore.canvasHeight >> 1;
        // For example, a 320-pixel canvas has a half of 160, so step is 4 ms and the bands meet
        // after about 640 ms.
        int step = 750 / half;
        int offset = transitionTimer / step;
        int top;
        int bottom;
        if (closing) {
            top = offset;
            bottom = UiCore.canvasHeight - offset;
        } else {
            top = half - offset;
            bottom = half + offset;
        }
        fillBands(g, top, bottom, 0x284e8c);
        if (showMapTarget && Actor.player != null) {
            playerSheet.drawFrame(g, (Actor.player.posX >> 10) - viewX, (Actor.player.posY >> 10) - viewY, Actor.player.frame);
        }
        // the bands have met or left the screen
        if (top < 0 || bottom > UiCore.canvasHeight || top > bottom) {
            fadeDone = true;
            if (advance) {
                setState(pendingState);
            }
        }
    }

    /**
     * Loading screen whose bar shows the current load step out of the total.
     */
    private final void drawProgressScreen(Graphics g) {
        drawProgressBar(g, UiCore.loadStep, UiCore.loadStepCount);
    }

    private final void drawProgressBar(Graphics g, int progress, int total) {
        int barWidth = UiCore.centerX;
        int barHeight = UiCore.lineHeight >> 1;
        int barX = UiCore.centerX >> 1;
        int barY = UiCore.centerY;
        UiCore.fillScreen(g, 0x284e8c);
        UiCore.drawBorder(g);
        g.setColor(0xff9060);
        g.drawRect(barX, barY, barWidth, barHeight);
        g.setColor(0xff8000);
        // The bar fills in proportion to progress; for example, step 4 of 8 fills half of it.
        g.fillRect(barX, barY, barWidth * progress / total, barHeight);
        UiCore.drawText(g, UiCore.getString(38), UiCore.centerX, barY - UiCore.lineHeight - 3, 1);
    }

    /**
     * Installs a menu and waits for input. A null list keeps the previous selection, and the help
     * and footer texts decide whether fire or back can close the menu.
     */
    public final void setMenu(String[] listEntries, String helpText, String footerText) {
        menuItems = listEntries;
        menuDone = false;
        if (listEntries != null) {
            menuSelection = 0;
            menuHelp = helpText;
            menuFooter = footerText;
        } else {
            menuHelp = helpText;
            menuFooter = footerText;
        }
    }

    /**
     * Draws the menu title, optional subtitle and items; the selected item is indented by 3 pixels
     * with cursor frame 31 before it. The translation is undone at the end so later drawing uses
     * screen coordinates.
     */
    public final void drawMenu(Graphics g) {
        int offX = UiCore.screenWidth > 176 ? 12 : 3;
        UiCore.drawBorder(g);
        UiCore.drawText(g, titleText, UiCore.midX, 5, 1);
        if (title != null) {
            UiCore.drawText(g, title, UiCore.midX, UiCore.lineHeight + 7, 1);
        }
        g.translate(offX, UiCore.lineHeight * 3);
        if (menuItems != null) {
            for (int i = 0; i < menuItems.length; i++) {
                if (menuSelection == i) {
                    UiCore.drawText(g, menuItems[menuSelection], 18 + 3, menuSelection * UiCore.lineHeight + 15, 0);
                    uiSheet.drawFrame(g, 25 - uiSheet.clipWidth[31], menuSelection * UiCore.lineHeight + 15 - 2 + uiSheet.clipHeight[31], 31);
                } else {
                    UiCore.drawText(g, menuItems[i], 18, i * UiCore.lineHeight + 15, 0);
                }
            }
        }
        g.translate(-g.getTranslateX(), -g.getTranslateY());
    }

    /**
     * The back bit closes a menu that has a footer with selection -2; fire or bit 32 confirms when
     * there is help text; up and down wrap around the list. Flags are cleared so that each press
     * moves the selection only once.
     */
    public final void handleMenuInput() {
        if ((inputFlags & 0x80) != 0 && menuFooter != null) {
            menuDone = true;
            menuSelection = -2;
        } else if (menuItems != null) {
            if (((inputFlags & 0x10) != 0 || (inputFlags & 0x20) != 0) && menuHelp != null) {
                menuDone = true;
            } else if ((inputFlags & 1) != 0) {
                menuSelection--;
                if (menuSelection < 0) {
                    menuSelection = (byte) (menuItems.length - 1);
                }
            } else if ((inputFlags & 2) != 0) {
                menuSelection = (byte) ((menuSelection + 1) % menuItems.length);
            }
        }
        inputFlags = 0;
    }

    /**
     * Fills a band of topHeight pixels from the top and another from bottomY to the bottom of the
     * screen; a topHeight of 0 draws only the bottom band.
     */
    private final void fillBands(Graphics g, int topHeight, int bottomY, int color) {
        g.setColor(color);
        g.setClip(0, 0, UiCore.screenWidth, UiCore.screenHeight);
        g.fillRect(0, 0, UiCore.screenWidth, topHeight);
        g.fillRect(0, bottomY, UiCore.screenWidth, UiCore.screenHeight);
    }

    /**
     * Draws the current state; teardown (state 9) draws nothing. In play, the world is drawn
     * first; during a cutscene the HUD is replaced by the current phase's wipe, dialog or arena
     * walk.
     */
    public final void render(Graphics g) {
        if (state == 9) {
            return;
        }
        int top;
        switch (state) {
            case 0:
                updateTimer();
                frameDelta = frameTime;
                drawWorld(g);
                if (bannerActive) {
                    drawBanner(g);
                }
                if (showItemPopup) {
                    drawItemPopup(g);
                }
                g.setClip(0, 0, UiCore.screenWidth, UiCore.screenHeight);
                if (transitioning) {
                    elapsedTime += frameDelta;
                    switch (phase) {
                        case 0:
                            drawDialog(g);
                            break;

                        case 1:
                            // When the wipe-in completes, the cutscene text is split into lines
                            // and the dialog phase begins.
                            if (drawWipe(g, true)) {
                                elapsedTime = 0L;
                                phase = 0;
                                textReveal = 0;
                                parseText(message);
                            }
                            break;

                        case 2:
                            // When the wipe-out completes, play resumes. The deferred quest banner
                            // is then shown, or the ending state chosen by completeQuest is
                            // entered, and the cutscene's item group is removed.
                            if (drawWipe(g, false)) {
                                transitioning = false;
                                followPlayer = true;
                                inputFlags = 0;
                                if (selectedQuest != -1) {
                                    if (selectedQuest == -5) {
                                        setState((byte) 6);
                                        UiCore.playTrack(16, false);
                                    } else if (selectedQuest == -4) {
                                        setState((byte) 14);
                                        UiCore.playTrack(16, false);
                                    } else {
                                        switch (quests[selectedQuest][0]) {
                                            case 1:
                                                startBannerById(59);
                                                break;

                                            case 2:
                                                startBannerById(quests[selectedQuest][2] == 1 ? 60 : 61);
                                                break;

                                            case 4:
                                                startBannerById(63);
                                                break;
                                        }
                                    }
                                    selectedQuest = -1;
                                }
                                if (pendingItem != -1) {
                                    removeItemsOfGroup(pendingItem);
                                    pendingItem = -1;
                                }
                            }
                            scrollTargetX = Actor.player.posX;
                            scrollTargetY = Actor.player.posY;
                            break;

                        case 3:
                            // Arena walk: the player moves in a straight line from spawn to target
                            // over 3000 ms, halfway at 1500 ms, while the camera eases to the
                            // midpoint. Once the walk is done and the camera is within 5 pixels,
                            // the player faces the boss, the camera bounds shrink to the arena
                            // rectangle, and the cutscene text phase begins.
                            Actor p = Actor.player;
                            p.stateTime += frameTime;
                            if (p.stateTime > 3000) {
                                p.stateTime = 3000;
                            }
                            p.posX = p.spawnX + p.velX * p.stateTime / 3000;
                            p.posY = p.spawnY + p.velY * p.stateTime / 3000;
                            p.direction = 0;
                            p.frame = playerSheet.getFrameIndex(p.stateTime, p.direction);
                            for (int k = 0; k < Actor.actors.length; k++) {
                                Actor.actors[k].updateVisibility();
                            }
                            if (Math.abs(scrollX - scrollTargetX) <= 5 && Math.abs(scrollY - scrollTargetY) <= 5 && p.stateTime >= 3000) {
                                scrollX = scrollTargetX;
                                scrollY = scrollTargetY;
                                followPlayer = true;
                                p.direction = Actor.directionOf(Actor.boss.posX - p.posX, Actor.boss.posY - p.posY) & 3;
                                p.direction = (p.direction == 6 ? 3 : p.direction == 4 ? 1 : p.direction) & 3;
                                p.frame = (p.direction * 2);
                                p.tileX = (p.posX >> 10) / 24;
                                p.tileY = (p.posY >> 10) / 24;
                                phase = 1;
                                elapsedTime = 0L;
                                minX = triggerX1[spawnIndex] * 24;
                                maxX = triggerX2[spawnIndex] * 24;
                                minY = triggerY1[spawnIndex] * 24;
                                maxY = triggerY2[spawnIndex] * 24;
                                Actor.boss.engaged = true;
                            }
                            break;
                    }
                    return;
                }
                drawHud(g);
                return;

            case 1:
                UiCore.fillScreen(g, 0x284e8c);
                drawMenu(g);
                host.markSceneDirty(g, host.leftSoftKey, host.rightSoftKey);
                return;

            case 2:
                updateTimer();
                if (phase == 1) {
                    drawCurtain(g, true, false);
                    // The curtain ends when it has closed, or after 4000 ms when the player state
                    // is 7. In that case inventory is first reloaded from the checkpoint, then the
                    // level restarts and the camera is set from the player's position.
                    if (transitionTimer > 4000 && Actor.player.state == 7 || fadeDone && Actor.player.state != 7) {
                        lastTime = 0L;
                        transitionTimer = 0;
                        phase = 2;
                        if (Actor.player.state == 7) {
                            loadGame();
                        }
                        Actor.startLevel();
                        scrollTargetX = scrollX = (Actor.player.posX >> 10) - (UiCore.canvasWidth >> 1);
                        scrollTargetY = scrollY = (Actor.player.posY >> 10) - (UiCore.canvasHeight >> 1);
                        return;
                    }
                } else if (phase == 2) {
                    drawWorld(g);
                    drawHud(g);
                    drawCurtain(g, false, true);
                    return;
                } else if (phase == 4) {
                    drawWorld(g);
                    drawHud(g);
                    drawCurtain(g, false, true);
                    return;
                }
                return;

            case 3:
                updateTimer();
                drawCurtain(g, true, true);
                return;

            case 4:
                drawOverlay(g);
                return;

            // For the first 4500 ms only string 5 is shown; after that the state 5 menu is drawn.
            case 5:
                if (transitionTimer > 4500) {
                    UiCore.fillScreen(g, 0x284e8c);
                    drawMenu(g);
                    host.markSceneDirty(g, host.leftSoftKey, -1);
                } else {
                    UiCore.fillScreen(g, 0x284e8c);
                    UiCore.drawBorder(g);
                    int startY = UiCore.midY - 17;
                    UiCore.drawText(g, UiCore.getString(5), UiCore.midX, startY - 8, 1);
                }
                return;

            case 6:
                drawFadeIn(g);
                return;

            case 10:
                drawProgressScreen(g);
                return;

            // Text page for the pause menu. Once its text is fully shown, or the back key is
            // pressed, textReveal becomes -1 and the next frame returns to the pause menu. Header
            // spacing scales with screen height: 5/220 and 15/220 of it, so 5 and 15 pixels on a
            // 220-pixel screen.
            case 11:
                UiCore.fillScreen(g, 0x284e8c);
                UiCore.drawBorder(g);
                if (inputFlags == 128) {
                    textReveal = -1;
                }

                top = UiCore.screenHeight * 5 / 220;
                int hdrPadding = UiCore.screenHeight * 15 / 220;
                String hdr;
                if (showDetails) {
                    hdr = getQuestTitle(findActiveQuest());
                } else {
                    hdr = UiCore.getString(16);
                }
                UiCore.drawText(g, hdr, UiCore.midX, top, 1);
                top += UiCore.lineHeight;
                if (message != null && textReveal >= 0) {
                    if ((inputFlags & 0x20) == 0) {
                        if ((inputFlags & 2 | inputFlags & 0x10) != 0) {
                            textReveal += frameTime >> 3 > 0 ? frameTime >> 3 : 1;
                        } else {
                            textReveal += frameTime / 50 >> 5 > 0 ? frameTime / 50 >> 5 : 1;
                        }
                    }

                    if (UiCore.drawWrappedClipped(g, message, hdrPadding, top, UiCore.screenWidth - (hdrPadding << 1), UiCore.screenHeight - (top << 1), textReveal >> 1, 0)) {
                        textReveal = -1;
                    }
                } else {
                    setState((byte) 1);
                    textReveal = -1;
                }
                return;

            case 12:
                updateTimer();
                if (phase == 1) {
                    drawCurtain(g, true, false);
                    return;
                }
                return;

            // Confirmation: bit 32 proceeds to pendingState and the back bit returns to the state
            // the confirmation was opened from.
            case 13:
                UiCore.fillScreen(g, 0x284e8c);
                UiCore.drawBorder(g);
                UiCore.drawText(g, UiCore.getString(54), UiCore.midX, UiCore.midY, 1);
                host.markSceneDirty(g, host.leftSoftKey, host.rightSoftKey);
                if ((inputFlags & 0x20) != 0) {
                    setState(pendingState);
                } else if ((inputFlags & 0x80) != 0) {
                    setState(previousState);
                }
                return;

            case 14:
            case 16:
                drawIntro(g);
                return;

            case 15:
                drawQuestList(g);
                drawHud(g);
                return;

            case 7:
            case 8:
            default:
                return;
        }
    }

    /**
     * Switches to newState and runs its setup: clearing input, building the pause or state 5 menu,
     * resetting curtain timers and phase, or setting soft key labels. previousState is recorded
     * first, so code that runs after the switch can still tell which state was left.
     */
    public final void setState(byte newState) {
        previousState = state;
        state = newState;
        switch (state) {
            case 0:
                inputFlags = 0;
                return;

            case 1:
                // The entry order matches the selections handled in setFrameTime: resume, sound
                // toggle, quest text, exit and the string 102 page.
                setMenu(new String[]{
                            UiCore.getString(40), UiCore.getString(20 + (UiCore.soundEnabled ? 0 : 1)), UiCore.getString(37), UiCore.getString(36),
                            UiCore.getString(16)
                        },
                        UiCore.getString(46),
                        UiCore.getString(45));
                inputFlags = 0;
                title = new StringBuffer().append(getDisplayedQuestIndex() + 1).append(" ").append(getQuestTitle(findActiveQuest())).toString();
                showMapTarget = false;
                host.leftSoftKey = 5;
                host.rightSoftKey = 4;
                return;

            case 2:
            case 12:
                transitionTimer = 0;
                lastTime = 0L;
                phase = 1;
                transitioning = false;
                fadeDone = false;
                return;

            case 3:
                fadeDone = false;
                resetTimers();
                return;

            case 4:
                resetTimers();
                showMapTarget = false;
                inputFlags = 0;
                if (UiCore.soundEnabled) {
                    UiCore.stopAllTracks();
                }
                return;

            case 5:
                setMenu(new String[]{UiCore.getString(52), UiCore.getString(36)}, UiCore.getString(46), null);
                inputFlags = 0;
                showMapTarget = true;
                transitionTimer = 0;
                return;

            case 6:
            case 14:
            case 16:
                inputFlags = 0;
                resetTimers();
                showMapTarget = true;
                phase = 1;
                transitioning = false;
                // When quest 0 is the active quest, the intro text starts already in place instead
                // of sliding in.
                if (findActiveQuest() == 0) {
                    transitionTimer = 2000;
                } else {
                    transitionTimer = 0;
                }
                if (state == 16) {
                    UiCore.playTrack(16, false);
                }
                return;

            case 10:
                UiCore.loadStep = 0;
                UiCore.loadStepCount = 8;
                showMapTarget = false;
                return;

            case 13:
                host.leftSoftKey = 5;
                host.rightSoftKey = 2;
                return;

            case 15:
                inputFlags = 0;
                return;

            case 7:
            case 8:
            case 9:
            case 11:
            default:
                return;
        }
    }

    /**
     * lastTime is set to now, so the next updateTimer adds a real frame delta rather than the 80
     * ms cap.
     */
    private final void resetTimers() {
        transitionTimer = 0;
        lastTime = System.currentTimeMillis();
        bannerActive = false;
    }

    /**
     * One bucket per visible tile row (the canvas height in tiles plus two), each with 16 actor
     * slots.
     */
    public final void initBuckets() {
        int k = (UiCore.canvasHeight / 24) + 2;
        objectBuckets = new Actor[k][16];
        bucketCounts = new int[k];
    }

    /**
     * Rows outside the visible window are ignored. A row holds at most 16 actors, because the
     * count is masked with 0xf and wraps to 0 after the sixteenth.
     */
    public final void addToBucket(int row, Actor m1) {
        if (row < 0 || row >= objectBuckets.length) {
            return;
        }
        objectBuckets[row][bucketCounts[row]] = m1;
        bucketCounts[row] = ++bucketCounts[row] & 0xf;
    }

    /**
     * Draws one row's actors in reverse order of insertion. Types 19 to 22 get a coloured backing
     * rectangle sized from their frame; types 6 to 9 get a tile-coloured backing; type 12 carries
     * a "$" that bobs 0 to 3 pixels every 256 ms; type 32 is drawn from the UI sheet by subtype.
     * Other actors draw their sheet frame with any status overlay. Types 1 to 4 get a 24-pixel
     * health bar unless difficulty is 2. An exception while drawing one actor is caught, so the
     * rest of the row is still drawn.
     */
    public final void drawBucket(Graphics g, int row) {
        for (int count = bucketCounts[row]; --count >= 0;) {
            int sx = (objectBuckets[row][count].posX >> 10) - viewX;
            int sy = (objectBuckets[row][count].posY >> 10) - viewY;
            Actor m1 = objectBuckets[row][count];
            int dx = 0, dy = 0, n = 0;
            try {
                if (m1.type >= 19 && m1.type <= 22) {
                    g.setClip(0, 0, UiCore.canvasWidth, UiCore.canvasHeight);
                    g.setColor(itemColors[m1.type - 19]);
                    if ((m1.frame - 5 & 1) != 0) {
                        n = sheets[m1.type].clipWidth[m1.frame] - 2;
                        dy = sheets[m1.type].clipHeight[m1.frame] - 2;
                        dx = sx - (m1.frame == 6 ? 0 : 12);
                        g.fillRect(dx + 1, sy - 1 - dy, n, dy);
                        sheets[m1.type].drawFrame(g, dx, sy, m1.frame);
                    } else {
                        n = sheets[m1.type].clipWidth[m1.frame] - 2 >> 1;
                        dy = sheets[m1.type].clipHeight[m1.frame];
                        dx = sheets[m1.type].clipWidth[9] >> 1;
                        g.fillRect(sx - n, sy - dy - (m1.frame == 5 ? dx : 0), n << 1, dy - 1);
                        sheets[m1.type].drawFrame(g, sx, sy, m1.frame);
                    }
                } else if (m1.type > 5 && m1.type != 18) {
                    if (m1.type >= 6 && m1.type <= 30) {
                        if (m1.type >= 6 && m1.type <= 9) {
                            n = sheets[m1.type].clipWidth[m1.frame];
                            dy = sheets[m1.type].clipHeight[m1.frame];
                            g.setClip(0, 0, UiCore.canvasWidth, UiCore.canvasHeight);
                            g.setColor(tileColors[m1.type - 6]);
                            g.fillRect(sx - (n >> 1), sy - dy, n, dy);
                        }
                        if (m1.type == 12) {
                            UiCore.drawText(g, " $ ", sx - 7, sy - 30 + ((int) System.currentTimeMillis() >> 8 & 3), 8);
                        }
                        sheets[m1.type].drawFrame(g, sx, sy, m1.frame);
                    } else if (m1.type == 32) {
                        if (m1.subtype == 0) {
                            uiSheet.drawFrame(g, sx, sy, 58);
                        } else if (m1.subtype == 1) {
                            uiSheet.drawFrame(g, sx, sy, m1.frame);
                        } else if (m1.subtype == 2) {
                            uiSheet.drawFrame(g, sx, sy, m1.frame);
                        }
                    }
                } else {
                    sheets[m1.type].drawFrame(g, sx, sy, m1.frame);
                    if (m1.statusEffect >= 0) {
                        uiSheet.drawFrame(g, sx, sy, uiSheet.getFrameIndex(m1.statusTime,
                                m1.statusEffect == 2 ? 0 : m1.statusEffect == 0 || m1.statusEffect == 4 ? 1 : m1.statusEffect == 1 ? 2 : 3));
                    }
                }
                if (UiCore.difficulty != 2 && m1.type > 0 && m1.type < 5) {
                    g.setClip(0, 0, UiCore.canvasWidth, UiCore.canvasHeight);
                    g.setColor(0xff0000);
                    sy -= 30;
                    g.fillRect(sx - 12, sy, 24 * m1.health / m1.maxHealth, 5);
                    g.setColor(0);
                    g.drawRect(sx - 12, sy, 24, 5);
                }
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Resets only the counts; the old references stay in the slots but are never read, because
     * drawBucket reads up to the count.
     */
    public final void clearBuckets() {
        for (int k = objectBuckets.length; --k >= 0;) {
            bucketCounts[k] = 0;
        }
    }
}
