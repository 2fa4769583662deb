/*
 * Runs everything that moves in a level: the player, enemies, a boss with its minions,
 * projectiles, item drops and short-lived hit effects. Each is an Actor, and static fields hold
 * the shared world state and fixed-size pools. setWorld builds the pools, startLevel resets actors
 * through prepareLevel and places the player, and updateFrame drives each frame in order: input,
 * enemy AI in updateState, boss phases in updateWaves, pickup and gate interaction, movement with
 * wall and object collision in moveActors, projectile flight in advance, camera smoothing and
 * effect aging. Positions are fixed point with 1024 units per pixel on a map of 24-pixel tiles.
 * Hits flow through tryHit and takeDamage, which may drop items, run quest actions or end the boss
 * fight.
 */
package main;

import common.UiCore;
import java.io.DataInputStream;

public final class Actor {
    /**
     * Screen that owns the tile map, view rectangle, sprite sheets and menus; set by setWorld and
     * cleared by unloadWorld, and most methods here read it directly.
     */
    private static GameScreen world;
    /**
     * Time left before the pending bonus quest completes; updateFrame counts it down only while
     * bonusPending is set.
     */
    public static int bonusTimer;
    public static boolean bonusPending;
    /**
     * Quest id handed to completeQuest when the bonus timer expires; -1 means none.
     */
    public static short bonusItem = -1;
    /**
     * Player speed factor, multiplied by the frame time in handleInput; every constructor call
     * resets it to 55.
     */
    public static int moveSpeed;
    /**
     * Enemy chase speed, half of moveSpeed rounded up; updateWaves raises it for a while during
     * boss waves.
     */
    private static int currentSpeed;
    /**
     * Length of a knockback started by startBounce.
     */
    private static int bounceTime = 250;
    /**
     * Per-direction muzzle offsets in fixed point, added to the shooter position in shoot and
     * updatePlayer.
     */
    public static int[] dirDx;
    public static int[] dirDy;
    /**
     * Ammo added per pickup for items 4 to 8, which fill inventory slots 2 to 6.
     */
    public static byte[] pickupAmounts = new byte[] { 15, 15, 15, 10, 10 };
    /**
     * Enemy max health for types 1 to 4, indexed by difficulty row and type - 1 column.
     */
    public static short[][] healthTable;
    /**
     * Stops the type-12 popup from reopening every frame while the player stays next to it.
     */
    public static boolean messageShown = false;
    public static short bonusDelay = 100;
    /**
     * Every actor of the current level, the player and pickups included; clearLevelData drops it.
     */
    public static Actor[] actors;
    /**
     * The actor loaded with type 0; loadFrom sets it.
     */
    public static Actor player;
    public static Actor spareActor = null;
    /**
     * Boss actor; in boss modes its health, phase frame and invulnerability live on this object,
     * and bossBackup is a snapshot that startLevel restores into it.
     */
    public static Actor boss;
    public static Actor bossBackup;
    /**
     * Boss fight variant: modes 1 and 7 fight the boss with the type-3 melee AI, modes 0, 2 and 8
     * use spawned minions; negative values skip initSpawned.
     */
    public static int mode;
    public static int spawnCount;
    /**
     * Minions built by initSpawned; spawnCount mirrors its length.
     */
    public static Actor[] spawned;
    /**
     * Ring of eight projectile actors reused by fire; effectIndex is the next slot, so a ninth
     * shot overwrites the oldest.
     */
    public static Actor[] effects;
    public static int effectIndex;
    /**
     * Collision bytes indexed by tile id, negated for negative ids; each 12 px quarter of a tile
     * owns two bits, one per mask value 1 or 2, as isBlocked reads them.
     */
    public static byte[] tileMasksPos;
    public static byte[] tileMasksNeg;
    /**
     * Ring of eight hit effects filled by spawnSpark; sparkIndex is the slot used last.
     */
    public static Actor[] sparks;
    public static int sparkIndex;
    /**
     * Extra actor of type 17, whose shots fly twice as far and fast in fire and are not removed
     * when they leave the view.
     */
    public static Actor turret;
    /**
     * Damage per weapon: indexes 0 to 4 serve melee by inventory[0], 6 to 10 serve shots by 6 +
     * weaponType; every constructor call rebuilds it, and index 9 stays 0.
     */
    public static int[] damageValues;
    /**
     * Base attack durations: index 0 for melee, index 1 for ranged attacks and cooldowns.
     */
    private static final short[] attackTimes = new short[] { 200, 400 };
    public static byte[] statusBytes;
    /**
     * While true, a hit on the player costs one armourCount charge instead of health.
     */
    public static boolean armoured = false;
    public static byte lives;
    /**
     * Player max health: 384 plus twice the saved upgrade count, plus 128 for each energy pickup.
     */
    public static short maxEnergy;
    /**
     * Player attack cooldown, counted down in updatePlayer; a special shot needs it at zero or
     * below.
     */
    public static int cooldown;
    /**
     * Player start tile x, tile y and facing, read by startLevel.
     */
    public static int[] spawnPosition = new int[3];
    /**
     * Smoothed aim point in fixed point that updateCamera moves towards the locked target or ahead
     * of the player; special shots fly towards it.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Nearest enemy in auto-aim range, chosen during updateState and cleared when it dies, leaves
     * range or the player has no ammo.
     */
    public static Actor lockedTarget;
    /**
     * True when the selected ammo slot holds ammo; set at the start of each updateFrame and
     * cleared for the rest of that frame when an enemy comes within 36 px.
     */
    public static boolean autoAim;
    /**
     * Position in fixed point, 1024 units per pixel; boxes and hit tests extend upwards from posY,
     * so it marks the feet.
     */
    public int posX;
    public int posY;
    /**
     * Displacement that moveActors applies this frame, already scaled by the frame time.
     */
    public int velX;
    public int velY;
    /**
     * Countdown for the current attack, bounce or effect; enemies let it go negative to time
     * follow-up shots.
     */
    public int actionTimer;
    public int aimDir;
    /**
     * Squared pixel distance to the player; on the player it holds the nearest enemy found so far
     * this frame, reset to 99999 by handleInput.
     */
    public int distSq;
    /**
     * Weapon in use; on the player, 6 and above marks a special shot not yet fired.
     */
    public byte weaponType;
    /**
     * Shots left in a type-1 enemy's volley.
     */
    public byte moveStep;
    /**
     * Tile cell of the position; homeTileX and homeTileY keep the loaded cell so prepareLevel can
     * send the actor back.
     */
    public int tileX;
    public int tileY;
    public int homeTileX;
    public int homeTileY;
    /**
     * Flight length of a projectile, in the same units as stateTime.
     */
    public int distance;
    /**
     * Kind of actor as the branches below treat it: 0 player, 1 to 5 enemies, 6 to 9 items opened
     * by a melee hit, 10 to 15 and 25 to 30 solid objects, 18 boss, 19 to 22 gates, 31 drops, 32
     * effects.
     */
    public byte type;
    /**
     * Facing 0 to 7 as returned by directionOf; walking actors keep it within 0 to 3.
     */
    public int direction;
    public int prevDirection;
    /**
     * 0 idle, 2 melee, 3 shooting, 4 walking, 5 timed chase, 7 out of play, 8 knocked back.
     */
    public byte state;
    /**
     * Inside the view margins; also toggled to make dying or invulnerable actors flicker.
     */
    public boolean onScreen;
    public int frame;
    /**
     * Time in the current state, used for animation and as projectile flight time.
     */
    public short stateTime;
    /**
     * While positive, takeDamage and tryHit ignore this actor.
     */
    private short invulnerableTime;
    public boolean engaged;
    public byte subtype;
    public int health;
    public int maxHealth;
    public boolean alive;
    /**
     * Player: [0] melee weapon, [1] selected ammo slot 2 to 6, [2..6] ammo counts with -1 for
     * never owned, [7] key bits. Other actors: loaded bytes minus one, holding drops, quest ids or
     * a gate's facing.
     */
    public byte[] inventory;
    /**
     * Chase or knockback destination; on a projectile, its flight vector.
     */
    public int targetX;
    public int targetY;
    /**
     * Load position, or a projectile's launch point.
     */
    public int spawnX;
    public int spawnY;
    /**
     * -1 none; 0 costs 64 health when it ends, 1 halves elapsed time, 2 freezes; effects end once
     * statusTime passes 2000.
     */
    public byte statusEffect;
    public short statusTime;
    /**
     * Set each frame and cleared once an enemy is within reach of the player's swing, which skips
     * the pickup and gate checks in updateFrame that frame.
     */
    private static boolean hitPending;
    public static int startDir;
    /**
     * Ring of eight dropped-item actors filled by dropItem; burstIndex is the next slot.
     */
    public static Actor[] bursts;
    public static int burstIndex = 0;
    /**
     * Hits the armour can still absorb.
     */
    public static int armourCount;
    /**
     * Ring of the last four dead actors whose type is below 10 or is 18, written by recycle.
     */
    public static Actor[] deadActors;
    public static int deadIndex;
    public static int pickupCount;
    /**
     * Items waiting for the item popup; pickupCount is the last index used.
     */
    public static int[] pickupQueue;

    /**
     * Binds the screen, resets player stats from the save data and builds every pool; it must run
     * before startLevel or any update, since those use the pools and direction tables directly.
     */
    public static final void setWorld(GameScreen w) {
        world = w;
        armoured = false;
        // Each saved upgrade adds 2, so three upgrades give 390.
        maxEnergy = (short) (384 + (UiCore.saveData[2] << 1));
        lives = UiCore.saveData[1];
        statusBytes = new byte[5];
        for (int i = 0; i < 5; i++)
            statusBytes[i] = 0;
        dirDx = new int[8];
        dirDy = new int[8];
        // New int arrays start at 0, so the shifts leave every dx at 0 and turn every dy into -12
        // px (-12288), a fixed offset above the actor.
        for (int i = 0; i < 8; i++) {
            dirDy[i] = -12;
            dirDx[i] <<= 10;
            dirDy[i] <<= 10;
        }
        bursts = new Actor[8];
        for (int i = bursts.length; --i >= 0;)
            bursts[i] = new Actor((byte) 0, (short) 0, (byte) 31, (byte) 0);
        armourCount = 0;
        sparkIndex = 0;
        sparks = new Actor[8];
        // Effect slots start dead until spawnSpark claims them.
        for (short i = 0; i < sparks.length; i++) {
            sparks[i] = new Actor((byte) i, (short) 0, (byte) 0, (byte) 0);
            sparks[i].alive = false;
            sparks[i].subtype = 0;
        }
        effects = new Actor[8];
        for (int i = 0; i < effects.length; i++) {
            // Projectile slots of type 2, dead until fire claims them.
            effects[i] = new Actor((byte) i, (short) 0, (byte) 2, (byte) 0);
            effects[i].alive = false;
            effects[i].frame = 24;
        }
        effectIndex = 0;
        initRecycleList();
        turret = new Actor((byte) -1, (short) 0, (byte) 17, (byte) 0);
    }

    /**
     * Drops the level's actors, boss and tile tables so the next level can load afresh; the pools
     * built by setWorld are kept.
     */
    public static final void clearLevelData() {
        bossBackup = null;
        boss = null;
        if (actors != null)
            for (int i = 0; i < actors.length; i++)
                actors[i] = null;
        actors = null;
        tileMasksPos = null;
        tileMasksNeg = null;
        spawned = null;
    }

    /**
     * Releases the pools and the screen, then the level data; setWorld must run again before
     * further updates.
     */
    public static final void unloadWorld() {
        if (effects != null)
            for (int i = 0; i < effects.length; i++)
                effects[i] = null;
        effects = null;
        if (bursts != null)
            for (int i = 0; i < bursts.length; i++)
                bursts[i] = null;
        bursts = null;
        if (sparks != null)
            for (int i = 0; i < sparks.length; i++)
                sparks[i] = null;
        sparks = null;
        dirDx = null;
        dirDy = null;
        world = null;
        clearLevelData();
    }

    // Tests the collision mask bit of the tile quarter that contains the point.
    // Positive tile ids use the positive mask table, negative ids the negative
    // one. Points outside the map count as blocked.
    private static final boolean isBlocked(int mask, int px, int py) {
        // Example: pixel (30, 40) lies in tile (1, 1) at offset (6, 16), so bitX is 0, bitY is 4,
        // and mask 1 tests bit 4 of that tile's byte.
        int tx = px / 24;
        int ty = py / 24;
        int bitX = px - tx * 24 < 12 ? 0 : 2;
        int bitY = py - ty * 24 < 12 ? 0 : 4;
        if (ty >= world.tiles.length || ty < 0 || tx >= world.tiles[0].length
                || tx < 0)
            return true;
        byte tile = world.tiles[ty][tx];
        // + binds tighter than <<, so the mask moves by bitX + bitY: mask 1 tests even bits 0 to 6
        // and mask 2 odd bits 1 to 7.
        int bits = mask << bitX + bitY;
        if (tile > 0)
            return (tileMasksPos[tile] & bits) != 0;
        if (tile < 0) {
            return (tileMasksNeg[-tile] & bits) != 0;
        }
        // Tile id 0 never blocks.
        return false;
    }

    // Walks towards the player and returns the packed 12-pixel cell of the
    // first blocked point, or the player's cell when the way is clear
    private final int findWaypoint(int mask) {
        int dx = player.posX - posX >> 10;
        int dy = player.posY - posY >> 10;
        // Straight-line pixel distance; the loop samples it every 6 px, so at a distance below 2
        // nothing is sampled and the player's cell comes back.
        int st = UiCore.isqrt(dx * dx + dy * dy);
        int stepX = posX >> 10;
        int stepY = posY >> 10;
        // A gate between the two points blocks sight at once; returning this actor's own cell
        // makes updateState treat the player as hidden unless both share a cell.
        if (hitsGate(stepX, stepY, player.posX >> 10, player.posY >> 10)) {
            // Cells are 12 px, packed as x << 15 plus y, so pixel (300, 150) becomes 25 * 32768 +
            // 12 = 819212; callers unpack with >> 15 and & 32767.
            return (stepX / 12 << 15) + stepY / 12;
        }
        for (int step = 1; step < st; step += 6) {
            int x = dx * step / st + (posX >> 10);
            int y = dy * step / st + (posY >> 10);
            if (isBlocked(mask, x, y)) {
                return (x / 12 << 15) + y / 12;
            }
        }
        return ((player.posX >> 10) / 12 << 15)
                + (player.posY >> 10) / 12;
    }

    /**
     * Sets per-actor defaults, and also rebuilds the shared speed, damage and health tables on
     * every call, so those tables hold these values once any actor exists.
     */
    public Actor(byte subtype_, short maxHealth_, byte type_, byte direction_) {
        moveSpeed = 55;
        // Half of 55 rounded up: 55 - 27 = 28.
        currentSpeed = moveSpeed - (moveSpeed >> 1);
        damageValues = new int[11];
        damageValues[0] = 128;
        damageValues[1] = 256;
        damageValues[2] = 256;
        damageValues[3] = 192;
        damageValues[4] = 512;
        damageValues[5] = 128;
        damageValues[6] = 96;
        damageValues[7] = 128;
        damageValues[8] = 64;
        damageValues[10] = 384;
        // Rows by difficulty, columns by enemy type 1 to 4.
        healthTable = new short[3][4];
        healthTable[0][0] = 16 * 16;
        healthTable[1][0] = 16 * 16;
        healthTable[2][0] = 16 * 24;
        healthTable[0][1] = 16 * 16;
        healthTable[1][1] = 16 * 24;
        healthTable[2][1] = 16 * 32;
        healthTable[0][2] = 16 * 16;
        healthTable[1][2] = 16 * 32;
        healthTable[2][2] = 16 * 40;
        healthTable[0][3] = 16 * 16;
        healthTable[1][3] = 16 * 32;
        healthTable[2][3] = 16 * 32;
        maxHealth = maxHealth_;
        health = maxHealth_;
        subtype = subtype_;
        state = 0;
        type = type_;
        alive = true;
        engaged = false;
        direction = direction_;
        prevDirection = direction_;
        aimDir = direction_;
        frame = 0;
        distSq = 0;
    }

    // Loads an actor from a data stream with a random facing
    public final boolean loadFrom(DataInputStream dis) {
        // Record layout: type, item count, that many item bytes, then tile x and tile y; any read
        // failure returns false and leaves fields partly set.
        try {
            direction = (byte) UiCore.nextRandom(8);
            type = dis.readByte();
            int count;
            if ((count = dis.readUnsignedByte()) > 0) {
                inventory = new byte[count];
            }
            for (int j = 0; j < count; j++) {
                // Stored values are offset by one, so a stored 0 becomes -1, which elsewhere means
                // empty or none.
                inventory[j] = (byte) (dis.readUnsignedByte() - 1);
            }
            tileX = dis.readUnsignedByte();
            tileY = dis.readUnsignedByte();
            homeTileX = tileX;
            homeTileY = tileY;
            // + binds before <<: the tile's centre in x and 19 px down in y, turned into fixed
            // point.
            posX = tileX * 24 + 12 << 10;
            posY = tileY * 24 + 19 << 10;
            spawnX = posX;
            spawnY = posY;
            // Takes the constructor's max health; prepareLevel replaces it for types 1 to 4.
            health = maxHealth;
            frame = direction;
            // Type 0 is the player: the loaded items are replaced by an eight-slot inventory with
            // melee weapon 0, ammo slot 2 selected, every ammo slot at -1 and no key bits.
            if (type == 0) {
                maxHealth = maxEnergy;
                health = maxEnergy;
                inventory = new byte[8];
                spawnPosition[0] = tileX;
                spawnPosition[1] = tileY;
                startDir = 0;
                direction = 0;
                maxHealth = maxEnergy;
                health = maxEnergy;
                weaponType = inventory[0];
                inventory[1] = 2;
                inventory[6] = -1;
                inventory[3] = -1;
                inventory[5] = -1;
                inventory[4] = -1;
                inventory[2] = -1;
                player = this;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // Checks whether the actor is within the camera view
    public final void updateVisibility() {
        // Margins are 12 px sideways and 24 px vertically, matching sprites that reach up from
        // posY.
        onScreen = posX >> 10 > world.viewX - 12
                && posX >> 10 < world.viewX + UiCore.canvasWidth + 12
                && posY >> 10 > world.viewY - 24
                && posY >> 10 < world.viewY + UiCore.canvasHeight + 24;
    }

    /**
     * Volley step for type-1 shooters: each call faces the player and stops; with shots left it
     * fires one at the target 12 px above its feet, otherwise it reloads three shots and doubles
     * the wait. With weaponType 0 and the -400 threshold in updateState, the next shot comes after
     * 1200 and a reload takes 2000.
     */
    private final void shoot() {
        actionTimer = attackTimes[weaponType] << 2;
        stateTime = 0;
        // Raw fixed-point differences work here because directionOf only uses their ratio.
        aimDir = direction = directionOf(player.posX - posX,
                                         player.posY - posY);
        velY = 0;
        velX = 0;
        if (moveStep > 0) {
            fire(posX + dirDx[aimDir],
                 posY + dirDy[aimDir],
                 targetX, targetY - (12 << 10));
            moveStep--;
            return;
        }
        moveStep = 3;
        actionTimer <<= 1;
    }

    /**
     * Begins a wind-up of 400 for most enemies, 520 for type 3 and 800 for type 1, after which
     * updateState strikes or starts shooting. Type 1 aims 24 px above the player's feet, others
     * keep their facing.
     */
    private final void startAttack() {
        stateTime = 0;
        state = 2;
        actionTimer = attackTimes[type == 1 ? 1 : 0] << 1;
        if (type == 3)
            actionTimer += 120;
        aimDir = type != 1 ? direction
                 : directionOf(player.posX - posX, player.posY - posY - (24 << 10));
    }

    // Moves the actor towards its target at a speed proportional to elapsed time
    private final void pursue(int time) {
        prevDirection = direction;
        state = 4;
        // The length argument is time times speed, so the step grows with elapsed time; type 5
        // uses half speed. State 4 lets moveActors apply the result.
        int[] vel = UiCore.vectorTo(targetX - posX >> 10, targetY - posY >> 10,
                                    time * (type == 5 ? currentSpeed >> 1 : currentSpeed));
        velX = vel[0] >> 10;
        velY = vel[1] >> 10;
    }

    // Updates an AI-controlled actor: status effects, pathing, animation and attacks
    private final void updateState(int time) {
        statusTime += time;
        // Dead actors keep a corpse frame, flicker by toggling onScreen every 128 and leave play
        // in state 7 once stateTime passes 1200.
        if (!alive) {
            if (type < 5) {
                if (type == 1)
                    frame = direction & 3;
                else
                    frame = (direction & 3) << 1;
            }
            // Effect 5, set in takeDamage, stays on the corpse; other effects end after 600.
            if (statusEffect != 5 && statusTime > 600)
                statusEffect = -1;
            if (stateTime > 1200) {
                state = 7;
                onScreen = false;
                engaged = false;
                statusEffect = -1;
                return;
            }
            stateTime += time;
            onScreen = (stateTime & 255) >= 128;
            return;
        }
        // Once statusTime passes 2000 the effect ends, and effect 0 deals its 64 damage only then;
        // until then effect 1 halves the time every timer below uses.
        if (statusEffect >= 0) {
            if (statusTime > 2000) {
                if (statusEffect == 0) {
                    takeDamage(64);
                    if (!alive)
                        return;
                }
                statusEffect = -1;
            } else if (statusEffect == 1)
                time >>= 1;
        }
        actionTimer -= time;
        if (invulnerableTime > 0)
            invulnerableTime -= time;
        // During an engaged boss fight, invulnerable actors pause their AI.
        if (mode >= 0 && boss.engaged && invulnerableTime > 0)
            return;
        // A player swing within 30 px on both axes skips the pickup and gate checks in updateFrame
        // this frame; the hit lands only once the player's attack timer has run out, and a landed
        // hit ends this update.
        if (player.state == 2 && state != 8
                && Math.abs(posX - player.posX) <= 30 << 10
                && Math.abs(posY - player.posY) <= 30 << 10) {
            hitPending = false;
            if (player.actionTimer <= 0 && player.tryHit(this, 30 << 10,
                    damageValues[player.weaponType]))
                return;
        }
        // Frozen actors idle after the hit check, so they can still be struck.
        if (statusEffect == 2) {
            state = 0;
            return;
        }

        int px = player.posX - posX;
        int py = player.posY - posY;
        int pxt = px >> 10;
        int pyt = py >> 10;
        boolean locked = false;
        int mpX = (player.posX >> 10) / 12;
        int mpY = (player.posY >> 10) / 12;
        // The player is in sight when the walk from here reaches the player's 12 px cell with no
        // point blocked in mask 2 and no gate between.
        int playerLoc = findWaypoint(2);
        if (mpX == playerLoc >> 15 && mpY == (playerLoc & 32767)) {
            if (type != 18) {
                direction = directionOf(px, py);
                // Diagonals fold onto horizontal facings: 4 and 5 become 1, 6 and 7 become 3, so
                // four walking rows suffice.
                direction = (direction == 6 ? 3 : direction == 4 ? 1 : direction) & 3;
            }
            locked = true;
        }
        if (type != 18 && state != 5 && state != 8) {
            if (prevDirection != direction)
                prevDirection = direction;
            stateTime += time;
            if (state == 0)
                stateTime = 0;
            direction = (direction == 6 ? 3 : direction == 4 ? 1 : direction) & 3;
            // Type 5 always animates from row 0.
            frame = world.sheets[type].getFrameIndex(stateTime,
                                               type == 5 ? 0 : direction);
        }
        // Squared pixel distance, compared with the nearest-so-far value kept on the player.
        distSq = pxt * pxt + pyt * pyt;
        if (locked) {
            if (state != 5 && state != 8) {
                targetX = player.posX;
                targetY = player.posY;
            }
            // Auto-aim picks the nearest enemy in sight within 84 px on both axes.
            if (autoAim && Math.abs(pxt) <= 84
                    && Math.abs(pyt) <= 84
                    && distSq <= player.distSq) {
                player.distSq = distSq;
                lockedTarget = this;
            }
            // An enemy within 36 px cancels auto-aim for the rest of the frame, so later enemies
            // cannot lock and the next attack press falls back to melee.
            if (Math.abs(px) < 36 << 10
                    && Math.abs(py) < 36 << 10) {
                if (distSq < player.distSq)
                    player.distSq = distSq;
                autoAim = false;
                lockedTarget = null;
            }
        }
        if (type == 18)
            return;
        // Knockback: each frame the velocity is half the remaining gap, so the gap halves until
        // the timer ends; an actor whose health ran out during the push is marked dead only then.
        if (state == 8 && type != 5) {
            prevDirection = direction;
            velX = targetX - posX >> 1;
            velY = targetY - posY >> 1;
            if (actionTimer <= 0) {
                if (health <= 0)
                    alive = false;
                state = 0;
                stateTime = 0;
                actionTimer = 0;
            }
            return;
        }
        if (locked) {
            // Reach per axis in fixed point: 42 << 11 is 84 px, 18 << 11 is 36 px and 12 << 11 is
            // 24 px; other types keep 0.
            int attackRange = 0;
            if (type == 1) {
                attackRange = 42 << 11;
            } else if (type == 3) {
                attackRange = UiCore.difficulty != 0 ? 18 << 11 : 12 << 11;
            } else if (type == 2)
                attackRange = 12 << 11;
            // Type 5 chases and costs the player 64 health every 1000 while within 24 px on both
            // axes; leaving that box resets its wait to 600.
            if (type == 5) {
                pursue(time);
                if (Math.abs(player.posX - posX) >= 12 << 11
                        || Math.abs(player.posY - posY) >= 12 << 11) {
                    actionTimer = 600;
                    return;
                }
                if (actionTimer < 0) {
                    player.takeDamage(64);
                    actionTimer = 1000;
                    return;
                }
            } else {
                if (state == 2 || state == 3) {
                    // Shooters fire once the timer reaches -400, or -500 while slowed, so each
                    // wait set by shoot is stretched by that margin.
                    if (type == 1) {
                        if (statusEffect == 1) {
                            if (actionTimer <= -500) {
                                shoot();
                            }
                        } else if (actionTimer <= -400) {
                            shoot();
                        }
                        if (moveStep == 3)
                            stateTime = 256;
                    } else if (actionTimer <= 0) {
                        strike(player, attackRange);
                        state = 0;
                        frame = world.sheets[type].getFrameIndex(0, 4 + aimDir);
                        return;
                    }
                    frame = world.sheets[type].getFrameIndex(stateTime, 4 + aimDir);
                    return;
                }
                // State 5 chases until its timer expires; pursue sets state 4, so 5 is restored.
                if (state == 5) {
                    pursue(time);
                    state = 5;
                    if (actionTimer <= 0) {
                        state = 0;
                        actionTimer = 0;
                        return;
                    }
                } else if (type <= 4) {
                    direction = (direction == 6 ? 3 : direction == 4 ? 1 : direction) & 3;
                    int rdx = Math.abs(px);
                    int rdy = Math.abs(py);
                    // The chase goal stays the player's position except along the larger gap,
                    // which is halved: 100 px right and 40 px down gives a goal 50 px right and 40
                    // px down.
                    if (rdx < rdy)
                        targetY = posY + (py >> 1);
                    else
                        targetX = posX + (px >> 1);
                    // The enemy attacks only with both gaps inside its reach; while closing in,
                    // type 1 keeps its timer and others get a 150 delay before the wind-up.
                    if (rdx > attackRange || rdy > attackRange) {
                        if (type != 1)
                            actionTimer = 150;
                        pursue(time);
                        return;
                    }
                    if (actionTimer <= 0) {
                        startAttack();
                        return;
                    }
                }
            }
        } else {
            // Out of sight: stand still.
            state = 0;
        }
    }

    // Checks whether this actor can hit another actor in its current state
    private final boolean tryHit(Actor target, int range, int damage) {
        // Returns true when the hit counts, which includes pickups and gates that take no damage
        // and are handled by updateFrame.
        if (target.invulnerableTime > 0) {
            return false;
        }

        int dx = target.posX - posX;
        int dy = target.posY - posY;
        byte dir = directionOf(dx >> 10, dy >> 10);
        // The attacker must face the target: for direction d from attacker to target, facings d &
        // 3 and (d + 1) & 3 qualify, so d = 5 (down-right) accepts right (1) or down (2); within
        // 12 px on both axes facing is ignored.
        if (direction != (dir & 3) && direction != (dir + 1 & 3)
                && (Math.abs(dy) >= 12288 || Math.abs(dx) >= 12288)) {
            return false;
        }
        // Pickups are reached from two thirds of the range, so 30 px becomes 20 px.
        if (target.type >= 6 && target.type <= 9) {
            range -= range / 3;
        }
        if (Math.abs(dx) >= range || Math.abs(dy) >= range) {
            return false;
        }
        // Pickups and gates take no damage here.
        if (target.type >= 6 && target.type <= 9 || target.type >= 19
                && target.type <= 22) {
            return true;
        }
        // A player who is hit turns towards the attacker.
        if (target.type == 0) {
            player.direction = directionOf(-(dx >> 10), -(dy >> 10));
            player.direction = (player.direction == 6 ? 3
                                : player.direction == 4 ? 1 : player.direction) & 3;
        }
        // Frozen targets gain no new effect and are not pushed; otherwise melee weapon 2 sets
        // effect 0 and weapon 3 effect 1, and ordinary enemies are knocked 24 px away from the
        // attacker.
        if (target.statusEffect != 2) {
            if (weaponType == 2 || weaponType == 3) {
                target.statusEffect = weaponType == 2 ? (byte) 0 : (byte) 1;
                target.statusTime = 0;
            }
            if (target.type != 0 && target.type != 18) {
                target.startBounce(dir);
            }
        }
        // Kept so a target revived below shows the same frame.
        int saveFrame = target.frame;
        target.takeDamage(damage);
        // In mode 8, a type-2 minion killed while the boss is engaged leaves play at once with a
        // large effect.
        if (mode == 8 && target.health <= 0 && boss.engaged
                && target.type == 2) {
            spawnSpark((byte) 2, target.posX, target.posY);
            target.onScreen = false;
            target.alive = false;
            target.engaged = false;
            target.state = 7;
        }
        // A target killed mid-knockback is revived with 1000 of invulnerability so the push plays
        // out; updateState's knockback branch marks it dead when the timer ends, as its health is
        // still at or below zero.
        if (!target.alive && target.state == 8 && target.type != 5
                && statusEffect != 5) {
            target.alive = true;
            target.invulnerableTime = 1000;
            target.frame = saveFrame;
        }
        spawnSpark((byte) 0, target.posX, target.posY);
        if (player.alive) {
            UiCore.playTrack(5, false);
        }
        return true;
    }

    /**
     * Type 2 and 3 hits cost 128 health; other types deal 0 but still push and show the hit.
     */
    private final void strike(Actor target, int range) {
        tryHit(target, range, type == 3
               ? 2 << 6 : type == 2 ? 2 << 6 : 0);
    }

    /** Sets up the boss and its spawned minions for the current mode. */
    public static final void initSpawned() {
        spawned = null;
        if (mode == 1 || mode == 7) {
            // Health in units of 128: 1920 for mode 1 and 3840 for mode 7, with no minions.
            boss.maxHealth = (mode == 1 ? 15 : 30) << 7;
            boss.health = boss.maxHealth;
            spawned = new Actor[0];
            boss.direction = 2;
            boss.frame = world.bossSheet.getFrameIndex(0, boss.direction);
        } else if (mode == 0 || mode == 2 || mode == 8) {
            // 1280, 3200 or 5120 health; mode 8 builds two type-2 minions and modes 0 and 2 four
            // type-5 minions, all starting out of play in state 7 until updateWaves respawns them.
            boss.maxHealth = (mode == 0 ? 10 : mode == 2 ? 25 : 40) << 7;
            boss.health = boss.maxHealth;
            spawned = new Actor[mode == 8 ? 2 : 4];
            boss.direction = 2;
            boss.actionTimer = 0;
            boss.invulnerableTime = 256;
            boss.frame = mode == 8 ? 13 : 2;
            for (int i = 0; i < spawned.length; i++) {
                spawned[i] = new Actor(boss.subtype, (short) 2,
                                       mode == 8 ? (byte) 2 : (byte) 5, (byte) boss.direction);
                spawned[i].state = 7;
            }
        }
        for (int i = 0; i < spawned.length; i++)
            spawned[i].updateVisibility();
        spawnCount = spawned.length;
    }

    // Updates the boss fight: minions, projectiles and minion respawning
    private final void updateWaves(int time) {
        // In modes 0 and 2 minions chase a quarter faster, 28 becoming 35, while the minion loop
        // runs; the speed is restored before the boss's own update.
        int savedSpeed = currentSpeed;
        if (mode == 0 || mode == 2) {
            currentSpeed = savedSpeed * 10 / 8;
        }
        if (time > 0) {
            // Projectiles advance in two half steps here and are tested against the minions.
            for (int i = effects.length; --i >= 0;) {
                if (effects[i].alive)
                    effects[i].advance(time >> 1, spawned);
                if (effects[i].alive)
                    effects[i].advance(time >> 1, spawned);
            }
            for (int i = 0; i < spawnCount; i++) {
                if (spawned[i].alive)
                    spawned[i].updateVisibility();
                if (spawned[i].engaged && (mode == 0 || mode == 2 || mode == 8))
                    spawned[i].updateState(time);
                spawned[i].statusTime += time;
                if (spawned[i].statusTime > 2000)
                    spawned[i].statusEffect = -1;
            }
        }
        if (mode == 0 || mode == 2) {
            currentSpeed = savedSpeed;
        }
        // In modes 1 and 7 the boss runs the type-3 melee AI for this update; its type is set back
        // to 18 afterwards so takeDamage and updateFrame keep treating it as the boss.
        if (mode == 1 || mode == 7) {
            type = 3;
        }
        if (time > 0) {
            updateState(time);
        }
        if (type != 18) {
            type = 18;
        }
        if (!boss.alive) {
            return;
        }
        // Phase cycle for minion modes: once the timer runs out, the boss opens and becomes
        // hittable only when every minion is down (state 7 or frame 0), else it rechecks after 200
        // while invulnerable; after the timer falls below -5000, downed minions respawn and the
        // boss closes for 2000.
        if (mode == 0 || mode == 2 || mode == 8) {
            boss.actionTimer -= time;
            int restFrame = mode == 8 ? 12 : 1;
            int openFrame = restFrame + 1;
            if (boss.actionTimer < 0 && boss.frame != openFrame) {
                int down = 0;
                for (int i = 0; i < spawnCount; i++) {
                    if (spawned[i].state == 7 || spawned[i].frame == 0)
                        down++;
                }
                if (down == spawnCount) {
                    boss.frame = openFrame;
                    boss.invulnerableTime = 0;
                    if (mode != 8)
                        spawnSpark((byte) 2, boss.posX, boss.posY);
                } else {
                    boss.actionTimer = 200;
                    boss.invulnerableTime = (short) boss.actionTimer;
                }
            } else if (boss.actionTimer < -5000 && boss.frame != restFrame) {
                boolean respawned = false;
                for (int i = 0; i < spawned.length; i++) {
                    Actor minion = spawned[i];
                    if (minion.state == 7 || minion.frame == 0) {
                        minion.statusEffect = mode == 8 ? (byte) 1 : (byte) 4;
                        minion.statusTime = 1000;
                        int minX = world.minX + 24;
                        int maxX = world.maxX - 24;
                        int minY = world.minY + 24;
                        int maxY = world.maxY - 24;
                        // Pick random spots until none of the living minions is too close
                        int overlapping = 1;
                        while (overlapping > 0) {
                            overlapping = 0;
                            // 24576 is 24 px in fixed point, the least gap per axis from every
                            // living minion.
                            minion.posX = minX + UiCore.nextRandom(maxX - minX) << 10;
                            minion.posY = minY + UiCore.nextRandom(maxY - minY) << 10;
                            for (int j = 0; j < spawned.length; j++) {
                                if (j != i && spawned[j].alive
                                        && spawned[j].posX > minion.posX - 24576
                                        && spawned[j].posX < minion.posX + 24576
                                        && spawned[j].posY > minion.posY - 24576
                                        && spawned[j].posY < minion.posY + 24576)
                                    overlapping++;
                            }
                        }
                        // Minion health grows with the player's melee weapon: half its damage plus
                        // 0, 1 or 2 times it by mode, so weapon 1 (256) in mode 2 gives 128 + 256
                        // = 384.
                        minion.maxHealth = (damageValues[player.inventory[0]] >> 1)
                                + (mode == 0 ? 0 : mode == 2 ? damageValues[player.inventory[0]]
                                   : damageValues[player.inventory[0]] * 2);
                        minion.health = minion.maxHealth;
                        minion.frame = mode == 8 ? 3 : 10;
                        minion.engaged = true;
                        minion.alive = true;
                        respawned = true;
                    }
                }
                if (respawned) {
                    boss.frame = restFrame;
                    boss.actionTimer = 2000;
                    boss.invulnerableTime = (short) boss.actionTimer;
                    // Outside mode 8 the boss also jumps to a random spot at least 72 px below the
                    // top bound and 24 px inside the others.
                    if (mode != 8) {
                        spawnSpark((byte) 2, boss.posX, boss.posY);
                        int minX = world.minX + 24;
                        int maxX = world.maxX - 24;
                        boss.posX = minX + UiCore.nextRandom(maxX - minX) << 10;
                        int minY = world.minY + 72;
                        int maxY = world.maxY - 24;
                        boss.posY = minY + UiCore.nextRandom(maxY - minY) << 10;
                        boss.tileX = boss.posX / 24 >> 10;
                        boss.tileY = boss.posY / 24 >> 10;
                    }
                }
            }
            if (mode != 8) {
                // Outside mode 8 the closed boss is hidden.
                boss.onScreen = boss.frame != restFrame;
            }
        }
    }

    // Applies damage to an actor, triggering death animation and drops
    public final void takeDamage(int damage) {
        if (invulnerableTime > 0)
            return;
        // Enemies 1 to 5 and boss type 18; type 18 damage goes to the boss's health.
        if ((type > 0 && type < 6) || type == 18) {
            if (type == 18) {
                boss.health -= damage;
            } else {
                health -= damage;
                invulnerableTime = 0;
            }
            // A frozen actor stops moving when hit.
            if (statusEffect == 2) {
                velY = 0;
                velX = 0;
            }
            boolean dead = false;
            if (type == 18 && boss.health <= 0)
                dead = true;
            if (health <= 0 || dead) {
                frame = type == 1 ? direction & 3
                        : (direction & 3) << 1;
                // A frozen actor killed after 400 and up to 1600 of its freeze keeps effect 5 on
                // the corpse; other frozen kills get effect 1.
                if (statusEffect == 2) {
                    if (statusTime > 400 && statusTime <= 1600)
                        statusEffect = 5;
                    else
                        statusEffect = 1;
                } else
                    statusEffect = -1;
                statusTime = 0;
                stateTime = 0;
                alive = false;
                // In modes 1 and 7 the boss runs as type 3, so its type goes back to 18 to reach
                // the boss branch.
                if ((mode == 1 || mode == 7) && boss.engaged)
                    type = 18;
                if (type == 5)
                    spawnSpark((byte) 1, posX, posY);
                if (this == lockedTarget)
                    lockedTarget = null;
                if (type <= 5) {
                    if (type != 5) {
                        recycle(this);
                    }
                    if (inventory != null) {
                        // When slot 0 is -1 drops start at slot 1, otherwise slots 0 and 1 are
                        // skipped; dropItem ignores -1 entries.
                        for (int i = inventory[0] == -1 ? 1 : 2; i < inventory.length; i++) {
                            dropItem((short) inventory[i], posX, posY);
                        }
                        return;
                    }
                } else if (type == 18) {
                    // Boss death: sets the defeated frame in modes 0 and 2, runs the quest action
                    // in inventory[2], hides effects up to sparkIndex and starts the cutscene in
                    // inventory[1].
                    if (mode == 0 || mode == 2)
                        boss.frame = 2;
                    boss.alive = false;
                    recycle(boss);
                    world.handleQuestAction((short) boss.inventory[2], (byte) 2);
                    for (int i = 0; i < sparkIndex; i++)
                        sparks[i].onScreen = false;
                    world.startCutscene(boss.inventory[1]);
                    world.resetToPlayer();
                    return;
                }
            }
        } else if (type == 0) {
            // The cheat flag makes the player immune.
            if (invulnerableTime > 0 || UiCore.cheatEnabled) {
                return;
            }
            // Each hit grants 1200 of invulnerability, counted down and flickered in updateFrame.
            invulnerableTime = 1200;
            // Armour absorbs the whole hit and loses one charge; 384 max health gives 3 charges.
            if (armoured) {
                armourCount--;
                if (armourCount <= 0)
                    armoured = false;
            } else
                health -= damage;
            // Death refills health for the next life and puts the player in state 7, which
            // updatePlayer skips.
            if (health <= 0) {
                health = maxHealth;
                alive = false;
                state = 7;
                stateTime = 0;
                velX = 0;
                velY = 0;
                lives--;
                if (UiCore.soundEnabled)
                    UiCore.playTrack(10, false);
            }
        }
    }

    // Advances the projectile, handles hits on actors and walls, and despawns
    // on impact
    private final void advance(int frameTime, Actor[] targets) {
        stateTime += frameTime;
        // Position moves in a straight line from the launch point by stateTime * targetX /
        // distance; stateTime starts at 85 from fire, and the shot ends once it passes distance.
        posX = spawnX + stateTime * targetX / distance;
        posY = spawnY + stateTime * targetY / distance;
        updateVisibility();
        // Turret shots keep flying off screen; others die when they leave the view.
        if (type != 17) {
            alive = onScreen;
        }
        if (onScreen) {
            for (int i = targets.length; --i >= 0;) {
                Actor target = targets[i];
                // Only enemies, the player and the boss can be hit; shots with a type above 0 skip
                // targets with a type above 0, and a shot never hits its own type.
                if ((target.type > 5 && target.type != 18) || !target.alive) {
                    continue;
                }
                if (type > 0 && target.type > 0) {
                    continue;
                }
                // Hit box: within 12 px sideways and up to 24 px above the target's feet.
                if (type != target.type && posY < target.posY
                        && posY > target.posY - (24 << 10)
                        && posX < target.posX + (12 << 10)
                        && posX > target.posX - (12 << 10)) {
                    // The shot's health field carries its damage.
                    target.takeDamage(health);
                    // Weapon 4 splashes 30 px around the target, sparing the target already hit;
                    // other weapons pass their effect on if the target survived.
                    if (weaponType == 4)
                        target.damageArea(target.posX, target.posY, 30 << 10);
                    else if (target.alive) {
                        target.statusEffect = statusEffect;
                        target.statusTime = 0;
                    }
                    statusTime = 0;
                    alive = false;
                    spawnSpark((byte) 0, posX, posY);
                    return;
                }
            }
        }

        // Walls use mask 2, the mask line of sight uses.
        if (isBlocked(2, posX >> 10, posY >> 10)
                || distance < stateTime) {
            if (weaponType == 4)
                damageArea(posX, posY, 30 << 10);
            spawnSpark((byte) 0, posX, posY);
            alive = false;
        }
    }

    // Creates a visual effect actor (spark, explosion, etc.) at the given
    // position
    private static final void spawnSpark(byte kind, int x, int y) {
        // The index advances before use, so the first effect lands in slot 1 and a ninth
        // overwrites the oldest.
        sparkIndex = ++sparkIndex % sparks.length;
        Actor spark = sparks[sparkIndex];
        spark.type = 32;
        spark.subtype = kind;
        spark.alive = true;
        spark.onScreen = true;
        spark.posX = x;
        spark.posY = y;
        spark.tileY = (y >> 10) / 24;
        spark.tileX = (x >> 10) / 24;
        spark.stateTime = 0;
        // Kind 0 lasts 300, kind 1 600 and kind 2 1000; updateFrame ages and removes them.
        switch (kind) {
        case 0:
            spark.frame = 58;
            spark.actionTimer = 300;
            return;
        case 1:
            spark.frame = 26;
            spark.actionTimer = 600;
            return;
        case 2:
            spark.frame = world.uiSheet.getFrameIndex(0, 3);
            spark.actionTimer = 1000;
            break;
        default:
            break;
        }
    }

    /**
     * Updates all actors for one frame, including player input, AI behavior,
     * projectiles, pickups and effects.
     */
    public static final void updateFrame(int i) {
        // inventory[1] names the selected ammo slot, so auto-aim is on only with ammo in it.
        autoAim = player.inventory[player.inventory[1]] > 0;
        // updateState clears this when an enemy is within the player's swing.
        hitPending = true;
        if (lockedTarget != null
                && (!autoAim
                    || Math.abs(lockedTarget.posX - player.posX) > 84 << 10
                    || Math.abs(lockedTarget.posY - player.posY) > 84 << 10)) {
            lockedTarget = null;
        }
        // Input runs first, so the attack choice sees the lock from the previous frame.
        player.handleInput(i);
        for (int i2 = 0; i2 < actors.length; i2++) {
            Actor a = actors[i2];
            a.updateVisibility();
            // Only enemies on screen think; off-screen ones freeze.
            if (a.type != 0 && a.type <= 5 && a.onScreen)
                a.updateState(i);
            else if (a.type == 18) {
                // The boss actor runs updateWaves while engaged; in mode 8 a dead boss disengages.
                if (mode == 8 && !boss.alive)
                    boss.engaged = false;
                else if (boss.engaged)
                    boss.updateWaves(i);
                else
                    boss.onScreen = false;
            } else if (a.type == 12 && lockedTarget == null && a.alive) {
                if (Math.abs(player.posX - a.posX) <= 30 << 10
                        && Math.abs(player.posY - a.posY) <= 30 << 10) {
                    if (!messageShown) {
                        messageShown = true;
                        player.state = 0;
                        world.inBag = false;
                        world.showPopup(UiCore.getString(72), 3000);
                        world.menuIndex = 0;
                        world.menuScroll = 0;
                        world.buildMenuItems();
                        world.setState((byte) 15);
                        return;
                    }
                } else
                    messageShown = false;
            }
        }
        world.updateObjects(i);
        // If no enemy took the swing, the first pickup or gate in reach gets it; the breaks limit
        // this to one per frame.
        if (hitPending && (player.state == 2 || player.state == 3)) {
            for (int i2 = 0; i2 < actors.length; i2++) {
                Actor a = actors[i2];
                if (a.alive && a.onScreen) {
                    if (a.type >= 6 && a.type <= 9) {
                        if (player.tryHit(a, 30 << 10, 0)) {
                            // Items 6 to 8 need key bit type - 6 (items 14 to 16) and spend it;
                            // type 9 opens without a key. Without the key a banner shows and
                            // nothing is taken.
                            if ((player.inventory[7] & 1 << a.type - 6) == 0 && a.type != 9) {
                                world.setBannerText(UiCore.getString(64));
                            } else {
                                if (a.type != 9) {
                                    player.inventory[7] ^= 1 << a.type - 6;
                                }
                                if (a.type < 22) {
                                    // Slot 0 holds a quest action id, -1 for none; later slots are
                                    // queued as pickups.
                                    if (a.inventory[0] != -1)
                                        world.handleQuestAction((short) a.inventory[0], (byte) 1);
                                    for (int i3 = 1; i3 < a.inventory.length; i3++)
                                        queuePickup(a.inventory[i3]);
                                }
                                a.alive = false;
                                player.direction = directionOf(a.posX - player.posX,
                                                               a.posY - player.posY);
                                player.direction = (player.direction == 6 ? 3
                                                    : player.direction == 4 ? 1
                                                    : player.direction) & 3;
                                spawnSpark((byte) 1, a.posX, a.posY);
                            }
                            player.state = 0;
                            player.frame = player.direction * 2;
                            break;
                        }
                    } else if (a.type >= 19 && a.type <= 22 && a.alive
                               && player.tryHit(a, 30 << 10, 0)) {
                        // Gates need key bit type - 16, bits 3 to 6 from items 17 to 20, and spend
                        // it.
                        if ((player.inventory[7] & 1 << a.type - 19 + 3) != 0) {
                            player.inventory[7] ^= 1 << a.type - 19 + 3;
                            a.stateTime = 0;
                            a.alive = false;
                            spawnSpark((byte) 1, a.posX, a.posY);
                        } else {
                            world.setBannerText(UiCore.getString(64));
                        }
                        player.state = 0;
                        player.frame = player.direction * 2;
                        break;
                    }
                }
            }
        }
        // Player update and movement run after the AI so this frame's velocities are applied.
        player.updatePlayer(i);
        moveActors(actors);
        if (boss != null)
            moveActors(spawned);
        // The player's invulnerability is counted here, showing the player only while the low byte
        // is above 128.
        if (player.invulnerableTime > 0) {
            player.invulnerableTime -= i;
            player.onScreen = (player.invulnerableTime & 255) > 128;
        }
        // Two half steps per frame, tested against the level's actors.
        for (int i2 = effects.length; --i2 >= 0;) {
            if (effects[i2].alive)
                effects[i2].advance(i >> 1, actors);
            if (effects[i2].alive)
                effects[i2].advance(i >> 1, actors);
        }
        player.updateCamera();
        // Effects die when stateTime reaches the lifetime spawnSpark set.
        for (int i2 = sparks.length; --i2 >= 0;) {
            Actor s = sparks[i2];
            if (s.alive) {
                sparks[i2].stateTime += i;
                if (sparks[i2].stateTime >= sparks[i2].actionTimer) {
                    sparks[i2].alive = false;
                } else if (s.subtype == 0) {
                    s.frame = 58;
                } else if (s.subtype == 1) {
                    s.frame = world.uiSheet.getFrameIndex(s.stateTime, 4);
                } else if (s.subtype == 2) {
                    s.frame = world.uiSheet.getFrameIndex(s.stateTime, 3);
                }
            }
        }
        // When the bonus timer runs out the quest completes and the screen switches to state 14.
        if (bonusPending) {
            bonusTimer -= i;
            if (bonusTimer < 0) {
                world.completeQuest(bonusItem);
                bonusItem = -1;
                bonusPending = false;
                world.setState((byte) 14);
                world.selectedQuest = -1;
                UiCore.playTrack(16, false);
            }
        }
    }

    /**
     * Sets a knockback goal 24 px away along each axis dir points to, so dir 5 (down-right) gives
     * +24 px in x and in y; updateState moves there over bounceTime. Types other than 5 show a
     * hurt frame.
     */
    private final void startBounce(int dir) {
        targetX = posX + (dir == 3 || dir == 7 || dir == 6
                          ? -24 << 10 : dir == 1 || dir == 4
                          || dir == 5 ? 24 << 10 : 0);
        targetY = posY + (dir == 0 || dir == 4 || dir == 7
                          ? -24 << 10 : dir == 6 || dir == 5
                          || dir == 2 ? 24 << 10 : 0);
        actionTimer = bounceTime;
        state = 8;
        if (type != 5) {
            frame = type == 1 ? direction & 3
                    : (direction & 3) << 1;
        }
    }

    // Calculates one of eight directions from a vector
    public static final byte directionOf(int dx, int dy) {
        // 0 up, 1 right, 2 down, 3 left, 4 up-right, 5 down-right, 6 down-left, 7 up-left, with y
        // growing downwards.
        if (dx == 0)
            return (byte) (dy > 0 ? 2 : 0);
        // The slope times 1000 is compared with 414 and 2414, tan 22.5 and 67.5 degrees, to split
        // the plane into 45-degree sectors; (10, -10) gives -1000, between the limits, so 4. Only
        // the ratio matters, so pixel or fixed-point input works while dy * 1000 fits in an int.
        int dir = (dy * 1000) / dx;
        if (dy > 0) {
            if (dx > 0)
                return (byte) (dir < 414 ? 1 : dir > 2414 ? 2 : 5);
            return (byte) (dir > -414 ? 3 : dir < -2414 ? 2 : 6);
        }
        if (dx > 0)
            return (byte) (dir > -414 ? 1 : dir < -2414 ? 0 : 4);
        return (byte) (dir < 414 ? 3 : dir > 2414 ? 0 : 7);
    }

    /**
     * Starts a 200 melee swing with the weapon in inventory[0]; updateState and updateFrame apply
     * the hit while state is 2.
     */
    public final void startMelee() {
        state = 2;
        weaponType = inventory[0];
        stateTime = 0;
        actionTimer = attackTimes[0];
        if (player.alive)
            UiCore.playTrack(5, false);
    }

    /**
     * Starts a ranged attack: weaponType becomes slot + 4 (6 to 10), so updatePlayer knows the
     * shot is still due and subtracts 6 for the projectile tables. The wind-up is 200 and the
     * cooldown 400; the player faces the locked target and one unit of ammo is spent.
     */
    public final void startSpecial() {
        state = 3;
        weaponType = (byte) (5 + inventory[1] - 1);
        stateTime = 0;
        actionTimer = attackTimes[1] >> 1;
        cooldown = attackTimes[1];
        if (lockedTarget != null) {
            aimDir = directionOf(lockedTarget.posX - posX,
                                 lockedTarget.posY - posY);
            direction = (aimDir == 6 ? 3 : aimDir == 4 ? 1
                         : aimDir) & 3;
        }
        if (inventory[inventory[1]] > 0) {
            inventory[inventory[1]]--;
            updateHud();
        }
    }

    // Reads the input flags and turns them into movement or attacks
    public final void handleInput(int time) {
        // Flag 0x40 cycles weapons once and is consumed here.
        if ((0x40 & GameScreen.inputFlags) != 0) {
            GameScreen.inputFlags &= ~0x40;
            cycleWeapon();
        }
        // Sentinel for the auto-aim search; enemies lower it to their squared distance.
        distSq = 99999;
        int dirX = 0;
        int dirY = 0;

        // Up wins over down, right over left.
        if ((1 & GameScreen.inputFlags) != 0)
            dirY = -10;
        else if ((2 & GameScreen.inputFlags) != 0)
            dirY = 10;
        if ((4 & GameScreen.inputFlags) != 0)
            dirX = 10;
        else if ((8 & GameScreen.inputFlags) != 0)
            dirX = -10;
        if (dirX != 0 || dirY != 0) {
            // Slowed players move with half the time; the cheat triples speed.
            int[] vel = UiCore.vectorTo(dirX, dirY,
                            (statusEffect == 1 ? time >> 1 : time)
                            * (UiCore.cheatEnabled ? moveSpeed * 3 : moveSpeed));
            velX = vel[0] >> 10;
            velY = vel[1] >> 10;
            state = 4;
            // Frozen players enter state 4 but do not move.
            if (statusEffect == 2) {
                velY = 0;
                velX = 0;
                return;
            }
        } else {
            velY = 0;
            velX = 0;
            // Attack (0x10) is consumed only when not already attacking. A locked target with the
            // cooldown spent gives a special shot; otherwise melee needs cooldown <= cooldown >>
            // 1, which holds only at zero or below, since 1 >> 1 is 0.
            if ((GameScreen.inputFlags & 0x10) != 0
                    && state != 2 && state != 3) {
                GameScreen.inputFlags &= ~0x10;
                if (autoAim && lockedTarget != null && cooldown <= 0)
                    startSpecial();
                else if (cooldown <= cooldown >> 1)
                    startMelee();
                velY = 0;
                velX = 0;
            }
        }
    }

    // Cycles to the next available weapon in the inventory
    private final void cycleWeapon() {
        // Steps slots 3, 4, 5, 6, then back to 2; five steps return to the start, so with no ammo
        // anywhere the selection ends where it began.
        for (int i = 0; i < 5; i++) {
            if (++inventory[1] > 6) {
                inventory[1] = 2;
            }
            if (inventory[inventory[1]] > 0) {
                break;
            }
        }
        updateHud();
    }

    // Updates the player: status effects, movement, pickups, animation and shots
    public final void updatePlayer(int i) {
        // A dead player waits in state 7.
        if (state == 7)
            return;
        statusTime += i;
        // Effects end after 2000; effect 0 costs 64 health then, effect 2 skips everything below,
        // effect 1 halves time.
        if (statusTime > 2000) {
            if (statusEffect == 0)
                takeDamage(64);
            statusEffect = -1;
        } else {
            if (statusEffect == 2)
                return;
            if (statusEffect == 1)
                i >>= 1;
        }
        actionTimer -= i;
        stateTime += i;
        cooldown -= i;
        if (state == 4 || state == 0) {
            if (velX != 0 || velY != 0) {
                state = 4;
                int px = posX + velX;
                int py = posY + velY;
                // Walking within the square root of 200, about 14 px, of a drop collects it, one
                // per frame.
                for (int i2 = bursts.length - 1; i2 >= 0; i2--) {
                    Actor item = bursts[i2];
                    item.updateVisibility();
                    if (item.onScreen && item.alive) {
                        int xx = item.posX - px >> 10;
                        int yy = item.posY - py >> 10;
                        if (xx * xx + yy * yy < 200) {
                            applyPickup(i2, true);
                            break;
                        }
                    }
                }
                world.checkTriggers();
            } else
                state = 0;
        }
        // Rows: 0 to 3 walking or idle by facing, 4 to 7 melee, 8 onwards ranged by aim.
        if (state == 4) {
            if (direction != prevDirection) {
                prevDirection = direction;
                stateTime = 0;
            }
            frame = world.sheets[0].getFrameIndex(stateTime, direction);
        } else if (state == 0) {
            stateTime = 0;
            frame = world.sheets[0].getFrameIndex(stateTime, direction);
        } else if (state == 2) {
            frame = world.sheets[0].getFrameIndex(stateTime, direction + 4);
        } else if (state == 3) {
            frame = world.sheets[0].getFrameIndex(stateTime, aimDir + 8);
        }
        // actionTimer + i is the value before this frame's decrement, so the attack ends one frame
        // after the timer reaches zero.
        if (actionTimer + i <= 0) {
            if (state == 3) {
                // weaponType 6 or above marks an unfired special; subtracting 6 fires once with
                // projectile weapon 0 to 4 towards the aim point, then sets a 100 cooldown.
                if (weaponType >= 6) {
                    int x = posX + dirDx[direction];
                    int y = posY + dirDy[direction];
                    weaponType -= 6;
                    fire(x, y, cameraX, cameraY);
                    state = 0;
                    lockedTarget = null;
                    cooldown = attackTimes[1] >> 2;
                    if (inventory[inventory[1]] <= 0) {
                        cycleWeapon();
                        return;
                    }
                }
            } else if (state == 2) {
                state = 0;
            }
        }
    }

    // Moves the camera target towards the locked target or ahead of the player
    public final void updateCamera() {
        // Without ammo the aim point stays where it is.
        if (!autoAim) {
            lockedTarget = null;
            return;
        }
        if (lockedTarget != null && !lockedTarget.alive)
            lockedTarget = null;
        if (lockedTarget != null) {
            targetX = lockedTarget.posX;
            targetY = lockedTarget.posY;
        } else {
            // With no lock the point sits 84 px ahead of the facing.
            targetX = posX + (direction == 1 ? 84 << 10
                              : direction == 3 ? -84 << 10 : 0);
            targetY = posY - (17 << 7) + (direction == 2
                                          ? 84 << 10 : direction == 0 ? -(84 << 10)
                                          : 0);
        }
        // Two halving steps per frame close three quarters of the gap, so 100 px leaves 25 px; y
        // settles 4.25 px (34 << 7) above the target.
        cameraX += targetX - cameraX >> 1;
        cameraY += targetY - cameraY - (34 << 7) >> 1;
        cameraX += targetX - cameraX >> 1;
        cameraY += targetY - cameraY - (34 << 7) >> 1;
    }

    /**
     * Applies velocities for visible, living actors of type below 6 or 18 that walk, chase or are
     * knocked back, resolving walls per axis so they slide along them, then stopping against solid
     * objects.
     */
    private static final void moveActors(Actor[] xactors) {
        for (int i = 0; i < xactors.length; i++) {
            Actor a = xactors[i];
            if (a.onScreen && a.alive
                    && (a.state == 4 || a.state == 5 || a.state == 8)
                    && (a.type < 6 || a.type == 18)) {
                // Box 12 px wide and tall above the feet, 6 px for type 5.
                int boxHeight = a.type == 5 ? 6 : 12;
                int boxWidth = a.type == 5 ? 6 : 12;
                int px = a.posX + a.velX >> 10;
                int py = a.posY + a.velY >> 10;
                int right = px + (boxWidth >> 1);
                int left = px - (boxWidth >> 1);
                // Walkers face where they move; a knockback keeps the facing.
                if ((a.velX != 0 || a.velY != 0) && a.state != 8) {
                    a.direction = directionOf(a.velX, a.velY);
                    a.direction = (a.direction == 6 ? 3
                                   : a.direction == 4 ? 1
                                   : a.direction) & 3;
                }
                if (world.isInside(px, py)) {
                    // If the whole move hits a wall it tests the x move alone, then the y move
                    // alone, zeroing only the blocked axis; both blocked stops the actor.
                    if (a.hitsWall(left, right, py, boxHeight)) {
                        if (a.hitsWall(left, right, a.posY >> 10, boxHeight)) {
                            int ny = a.posY + a.velY >> 10;
                            int cx = a.posX >> 10;
                            if (a.hitsWall(cx - (boxWidth >> 1), cx + (boxWidth >> 1),
                                           ny, boxHeight)) {
                                a.velX = 0;
                                a.velY = 0;
                            } else
                                a.velX = 0;
                        } else
                            a.velY = 0;
                    }
                    // Stopped actors restart their walk animation.
                    if (a.velX == 0 && a.velY == 0)
                        a.stateTime = 0;
                    for (int a2 = 0; a2 < xactors.length; a2++) {
                        if (i != a2) {
                            Actor other = xactors[a2];
                            // overlaps ignores types 5 and below, so only objects block; types 16
                            // and 17 never block, and type 5 is blocked only by gates 19 and 20.
                            if (other.onScreen && other.alive
                                    && other.type != 16 && other.type != 17
                                    && (a.type == 5 && other.type >= 19 && other.type <= 20
                                        || a.type != 5 && other.type != 5
                                        || a.type == other.type)
                                    && a != other && a.overlaps(other)) {
                                // On overlap y is dropped first and the same object retested, then
                                // x; at most two retries per object leave the free axis moving.
                                if (a.velY != 0) {
                                    a.velY = 0;
                                    a2--;
                                } else if (a.velX != 0) {
                                    a.velX = 0;
                                    a2--;
                                }
                            }
                        }
                    }
                    a.posX += a.velX;
                    a.posY += a.velY;
                    a.tileX = a.posX / 24 >> 10;
                    a.tileY = a.posY / 24 >> 10;
                    continue;
                }
                // A move leaving the world stops the actor.
                a.velX = 0;
                a.velY = 0;
                a.stateTime = 0;
            }
        }
    }

    // True when any corner of the given box is blocked by the map
    private final boolean hitsWall(int left, int right, int bottom, int height) {
        boolean blocked = false;
        int mask;
        // Type 5 tests mask 2, the others mask 1; bottom is the feet and bottom - height the top.
        if (isBlocked(mask = type == 5 ? 2 : 1, left, bottom)) {
            blocked = true;
        }
        if (isBlocked(mask, right, bottom)) {
            blocked = true;
        }
        if (isBlocked(mask, left, bottom - height)) {
            blocked = true;
        }
        if (isBlocked(mask, right, bottom - height)) {
            blocked = true;
        }
        return blocked;
    }

    // Checks whether the segment between two points crosses a visible gate
    private static final boolean hitsGate(int x, int y, int xx, int yy) {
        for (int i = 0; i < actors.length; i++) {
            Actor a = actors[i];
            if (a.onScreen && a.alive && a.type >= 19 && a.type <= 22) {
                // Each gate covers 24 by 12 px above its feet, across x for even facings and
                // across y for odd ones. A segment counts when it is not wholly on one side of the
                // 12 px band and its span along the gate overlaps the 24 px length; only the
                // endpoints are compared.
                int left = (a.posX >> 10) - 12;
                int top = (a.posY >> 10) - 24;
                int from;
                int to;
                if ((a.direction & 1) == 0) {
                    from = x - left;
                    to = xx - left;
                    if (y < top && yy < top || y > top + 12 && yy > top + 12) {
                        continue;
                    }
                } else {
                    from = y - top;
                    to = yy - top;
                    if (x < left && xx < left || x > left + 12 && xx > left + 12) {
                        continue;
                    }
                }
                if (from > to) {
                    int swap = from;
                    from = to;
                    to = swap;
                }
                if (to > 0 && from < 24) {
                    return true;
                }
            }
        }
        return false;
    }

    // Checks box overlap between this actor's next position and another actor
    private final boolean overlaps(Actor w2) {
        // Only non-enemy objects block.
        if (w2.type <= 5)
            return false;
        int boxHeight = type == 5 ? 6 : 12;
        int boxWidth = type == 5 ? 6 : 12;
        int cx = posX + velX >> 10;
        int cy = posY + velY >> 10;
        int right = cx + (boxWidth >> 1);
        int left = cx - (boxWidth >> 1);
        if (w2.onScreen && w2.alive && w2 != this) {
            int ox = w2.posX >> 10;
            int oy = w2.posY >> 10;
            int ow = 0;
            int oh = 0;
            // Object boxes per type: 12 by 12 or 6 by 6 centred on x, gates 24 by 12 or 12 by 24
            // shifted by facing; other types count as one point at their feet.
            if (w2.type >= 10 && w2.type <= 15
                    || w2.type >= 25 && w2.type <= 30) {
                ox -= 6;
                ow = 12;
                oh = 12;
            } else if (w2.type > 5 && w2.type <= 9
                    || w2.type == 24) {
                ox -= 3;
                ow = 6;
                oh = 6;
            } else if (w2.type >= 19 && w2.type <= 22) {
                if (w2.direction < 4) {
                    if ((w2.direction & 1) == 0) {
                        ox -= 12;
                        oy -= w2.direction == 0 ? 12 : 0;
                        ow = 24;
                        oh = 12;
                    } else {
                        ox -= w2.direction == 3 ? 12 : 0;
                        ow = 12;
                        oh = 24;
                    }
                } else {
                    ox -= 12;
                    ow = 24;
                    oh = 12;
                }
            }
            // Boxes overlap when the vertical spans (cy - boxHeight, cy) and (oy - oh, oy)
            // intersect and so do the horizontal ones.
            if (cy > oy - oh
                    && cy - boxHeight < oy
                    && left < ox + ow
                    && right > ox) {
                return true;
            }
        }
        return false;
    }

    // Launches a projectile from (x, y) towards (aimX, aimY)
    public final void fire(int x, int y, int aimX, int aimY) {
        // Puts the shooter in state 3.
        state = 3;
        // Claims the next ring slot, overwriting the oldest shot when all eight fly.
        Actor shot = effects[effectIndex];
        effectIndex = effectIndex == effects.length - 1 ? 0 : effectIndex + 1;
        shot.alive = true;
        // The shot keeps the shooter's type, which advance uses to choose what it can hit.
        shot.type = type;
        shot.weaponType = weaponType;
        shot.posX = x;
        shot.spawnX = x;
        shot.posY = y;
        shot.spawnY = y;
        // Damage comes from damageValues 6 to 10 by projectile weapon.
        shot.health = damageValues[6 + weaponType];
        shot.stateTime = 85;
        // Turret shots get range 2400 and speed 168 instead of 1200 and 84.
        shot.distance = type == 17 ? 2400 : 1200;
        shot.direction = directionOf(aimX - x, aimY - y);
        // Projectile weapon 1 sets effect 0, 2 sets 1, 3 sets 2 and 4 sets 3 plus a splash in
        // advance; 0 sets none.
        shot.statusEffect = weaponType == 3 ? (byte) 2
                            : weaponType == 4 ? (byte) 3
                            : weaponType == 2 ? (byte) 1
                            : weaponType == 1 ? (byte) 0
                            : (byte) -1;
        // vectorTo gets the pixel gap with the speed as length; the result, shifted down, is the
        // flight vector advance interpolates.
        int[] vel = UiCore.vectorTo(aimX - x >> 10, aimY - y >> 10,
                                    type == 17 ? 168 << 10 : 84 << 10);
        shot.targetX = vel[0] >> 10;
        shot.targetY = vel[1] >> 10;
        shot.homeTileX = shot.targetX * 12 / ((type == 17 ? 168 << 10 : 84 << 10) >> 10);
        shot.homeTileY = shot.targetY * 12 / ((type == 17 ? 168 << 10 : 84 << 10) >> 10);
        if (type != 17 && player.alive) {
            UiCore.playTrack(5, false);
        }
    }

    // Places all actors at their starting positions for a new level
    private static final void prepareLevel() {
        for (int i = 0; i < actors.length; i++) {
            if (actors[i].type != 0) {
                Actor a = actors[i];
                // Pickups, gates and objects keep their alive flag, so collected items and opened
                // gates stay gone; everything else returns to life.
                if ((a.type < 6 || a.type > 9) && (a.type < 19 || a.type > 22)
                        && (a.type < 10 || a.type > 15) && (a.type < 25 || a.type > 30)) {
                    a.alive = true;
                }
                a.engaged = false;
                a.direction = (byte) UiCore.nextRandom(8);
                a.frame = a.direction;
                a.tileX = a.homeTileX;
                a.tileY = a.homeTileY;
                // Back to the home tile, feet 19 px into it as in loadFrom.
                a.posX = a.homeTileX * 24 + 12 << 10;
                a.posY = a.homeTileY * 24 + 24 - 5 << 10;
                a.statusEffect = -1;
                if (a.type != 0 && a.type <= 4) {
                    // Enemy types 1 to 4 get health by difficulty, so difficulty 1 and type 3
                    // gives 16 * 32 = 512.
                    a.maxHealth = healthTable[UiCore.difficulty & 3][a.type - 1];
                }
                a.health = a.maxHealth;
                // Type 31 gets frame 0.
                if (a.type == 31) {
                    a.frame = a.type - 31;
                    a.subtype = (byte) a.frame;
                } else if (a.type == 5) {
                    a.frame = 10;
                } else if (a.type >= 10 && a.type <= 15
                           || a.type >= 25 && a.type <= 30) {
                    switch (a.type) {
                    case 10:
                        a.frame = 0;
                        break;
                    case 11:
                        a.frame = 1;
                        break;
                    case 12:
                        a.frame = 2;
                        break;
                    case 13:
                        a.frame = 3;
                        break;
                    case 14:
                        a.frame = 4;
                        break;
                    case 15:
                        a.frame = 5;
                        break;
                    case 25:
                        a.frame = 0;
                        break;
                    case 26:
                        a.frame = 2;
                        break;
                    case 27:
                        a.frame = 6;
                        break;
                    case 28:
                        a.frame = 15;
                        break;
                    case 29:
                        a.frame = 19;
                        break;
                    case 30:
                        a.frame = 26;
                        break;
                    default:
                        break;
                    }
                    // Objects sit at the tile centre.
                    a.posY = a.homeTileY * 24 + 12 << 10;
                } else if (a.type == 24) {
                    a.frame = 7;
                } else if (a.type >= 6 && a.type <= 9) {
                    a.frame = a.type - 6;
                } else if (a.type == 1) {
                    // Type-1 shooters start with a full volley of three.
                    a.moveStep = 3;
                    a.weaponType = 0;
                } else if (a.type >= 19 && a.type <= 22) {
                    // Gates take their facing from inventory[0] and stand at the tile's bottom
                    // edge, 24 px down.
                    a.direction = a.inventory[0];
                    a.frame = 5 + a.direction;
                    a.posY += 5 << 10;
                }
            }
        }

        // Triggers of types 4, 5 and 6 keep their done flag across restarts; the rest rearm.
        for (int i = 0; i < world.triggerDone.length; i++) {
            if (world.triggerType[i] != 5 && world.triggerType[i] != 6
                    && world.triggerType[i] != 4) {
                world.triggerDone[i] = false;
            }
        }

        // Flying shots are cleared.
        for (int i = 0; i < effects.length; i++) {
            effects[i].alive = false;
        }

        world.deactivateObjects();
        burstIndex = 0;
        // Non-negative modes rebuild the boss minions.
        if (mode >= 0) {
            initSpawned();
        }
    }

    // Sets the player's spawn position for level entry
    public static final void setSpawnPoint(int x, int y, int dir) {
        spawnPosition[0] = x;
        spawnPosition[1] = y;
        spawnPosition[2] = dir;
        startDir = dir;
    }

    // Initializes player position and state, resets camera, and prepares actors
    public static final void startLevel() {
        bonusPending = false;
        bonusTimer = 0;
        // Actors reset before the player is placed; prepareLevel skips type 0.
        prepareLevel();
        world.transitioning = false;
        player.moveStep = 0;
        player.statusEffect = -1;
        player.tileX = spawnPosition[0];
        player.tileY = spawnPosition[1];
        // The player starts at the tile centre rather than 19 px down.
        player.posX = player.tileX * 24 + 12 << 10;
        player.posY = player.tileY * 24 + 12 << 10;
        player.stateTime = 0;
        player.frame = player.direction * 2;
        player.aimDir = startDir;
        player.state = 0;
        player.alive = true;
        player.onScreen = true;
        cameraX = player.posX;
        // dirDy puts the aim point 12 px above the player.
        cameraY = player.posY + dirDy[player.direction];
        cooldown = 0;
        // A fresh start grants 3600 of invulnerability; restoring a load skips it and consumes the
        // loading flag.
        if (!world.isLoading)
            player.invulnerableTime = 3600;
        else
            world.isLoading = false;
        world.followPlayer = true;
        lockedTarget = null;
        // When a snapshot exists the boss is restored from it and its minions rebuilt, after
        // prepareLevel already ran initSpawned once.
        if (boss != null && bossBackup != null) {
            bossBackup.copyTo(boss);
            initSpawned();
        }
        world.updateMapBounds();
        updateHud();
        // The recycle ring is rebuilt from corpses still visible.
        refreshRecycleList();
        for (int i = bursts.length; --i >= 0;)
            bursts[i].alive = false;
        for (int i = 0; i < sparks.length; i++)
            sparks[i].alive = false;
        UiCore.resumePending();
    }

    // Applies splash damage to all actors within a radius and spawns an effect
    private final void damageArea(int x, int y, int radius) {
        for (int i = actors.length; --i >= 0;) {
            Actor a = actors[i];
            // Every visible live actor of type below 6 or 18 within the radius on both axes takes
            // 256, the player included, but not the actor this runs on; the area is a square.
            if (a.onScreen && a.alive && (a.type < 6 || a.type == 18)
                    && Math.abs(a.posX - x) <= radius
                    && Math.abs(a.posY - y) <= radius && a != this) {
                a.takeDamage(4 << 6);
            }
        }
        spawnSpark((byte) 2, x, y);
    }

    // Spawns a pickup item drop at the given position
    public static final void dropItem(short index, int x, int y) {
        // Negative ids mean no drop.
        if (index < 0) {
            return;
        }
        bursts[burstIndex].alive = true;
        bursts[burstIndex].onScreen = true;
        bursts[burstIndex].subtype = (byte) index;
        bursts[burstIndex].posX = x;
        bursts[burstIndex].posY = y;
        bursts[burstIndex].tileX = (x >> 10) / 24;
        bursts[burstIndex].tileY = (y >> 10) / 24;
        // Drop frames start at 20 plus the item id.
        bursts[burstIndex].frame = index + 20;
        // Ring of eight; a ninth drop replaces the oldest.
        burstIndex = ++burstIndex % bursts.length;
    }

    /**
     * Grants an item from a drop slot when instanced, else by id. Ids 0 to 3 set melee weapon id +
     * 1, 4 to 8 add ammo to slots 2 to 6, 9 to 13 give armour, energy, healing, gold or a life,
     * and 14 to 20 set key bits 0 to 6.
     */
    public static final void applyPickup(int index, boolean instanced) {
        int item;
        if (instanced) {
            bursts[index].alive = false;
            item = bursts[index].subtype;
        } else
            item = index;
        if (item >= 0 && item <= 3) {
            player.inventory[0] = (byte) (item + 1);
        } else if (item >= 14 && item <= 20) {
            player.inventory[7] |= 1 << item - 14;
        } else if (item >= 4 && item <= 8) {
            int i = 2 + (item - 4);
            byte amount = pickupAmounts[item - 4];
            // -1 marks a slot never filled; it counts as 0 before adding.
            if (player.inventory[i] < 0)
                player.inventory[i] = 0;
            int total = player.inventory[i] + amount;
            // Ammo caps at 125 so it fits in a byte; 120 + 15 gives 125.
            if (total > 10 * 25 / 2) {
                total = 10 * 25 / 2;
            }
            player.inventory[i] = (byte) total;
            // Ammo for a higher slot selects that slot.
            if (i > player.inventory[1]) {
                player.inventory[1] = (byte) i;
            }
        } else {
            switch (item) {
            case 9:
                armoured = true;
                // One charge per 128 max health, so 512 gives 4.
                armourCount = player.maxHealth >> 7;
                break;
            case 10:
                maxEnergy += 128;
                player.maxHealth = maxEnergy;
                // Saved upgrades and gold count only outside selected-level play.
                if (!UiCore.playingSelectedLevel) {
                    UiCore.saveData[2]++;
                }
                armourCount++;
                player.health = player.maxHealth;
                break;
            case 11:
                player.health += 128;
                if (player.health > player.maxHealth) {
                    player.health = player.maxHealth;
                }
                break;
            case 12:
                if (!UiCore.playingSelectedLevel) {
                    UiCore.gold += 100;
                }
                break;
            case 13:
                lives++;
                UiCore.playTrack(3, false);
                break;
            default:
                break;
            }
        }
        updateHud();
    }

    /**
     * Rebuilds the three HUD strings (lives, ammo in the selected slot, gold) in the screen's
     * shared buffer, clearing it before each; does nothing before setWorld.
     */
    public static final void updateHud() {
        if (world == null) {
            return;
        }
        world.textBuffer.delete(0, world.textBuffer.length());
        world.hudText[0] = world.textBuffer.append("x").append(lives)
                              .toString();
        world.textBuffer.delete(0, world.textBuffer.length());
        world.hudText[1] = world.textBuffer.append("x")
                              .append(player.inventory[player.inventory[1]])
                              .toString();
        world.textBuffer.delete(0, world.textBuffer.length());
        world.hudText[2] = world.textBuffer.append(UiCore.gold)
                              .toString();
    }

    /**
     * Copies position, state, health, frame and targets into w, with its own copy of the
     * inventory; actionTimer, invulnerableTime and the status fields are not copied, and w keeps
     * its old inventory when this one is null.
     */
    public final void copyTo(Actor w) {
        w.subtype = subtype;
        w.type = type;
        w.posX = posX;
        w.posY = posY;
        w.direction = direction;
        w.state = state;
        w.alive = alive;
        w.engaged = engaged;
        w.stateTime = stateTime;
        w.health = health;
        w.maxHealth = maxHealth;
        w.weaponType = weaponType;
        w.onScreen = onScreen;
        w.spawnX = spawnX;
        w.spawnY = spawnY;
        w.targetX = targetX;
        w.targetY = targetY;
        w.frame = frame;
        if (inventory != null) {
            w.inventory = new byte[inventory.length];
            System.arraycopy(inventory, 0, w.inventory, 0, inventory.length);
        }
        w.prevDirection = prevDirection;
        w.tileX = tileX;
        w.tileY = tileY;
    }

    /**
     * Empties the four-slot ring of dead actors.
     */
    public static final void initRecycleList() {
        deadActors = new Actor[4];
        deadIndex = 0;
    }

    /**
     * Records a dead actor whose type is below 10 or is 18 in the four-slot ring, overwriting the
     * oldest.
     */
    public static final void recycle(Actor a) {
        if (a.type < 10 || a.type == 18) {
            deadActors[deadIndex] = a;
            deadIndex = ++deadIndex % deadActors.length;
        }
    }

    /**
     * Restarts the ring at slot 0 and records dead actors still visible; slots not rewritten keep
     * older entries.
     */
    public static final void refreshRecycleList() {
        deadIndex = 0;
        for (int i = 0; i < actors.length; i++) {
            if (!actors[i].alive && actors[i].onScreen) {
                recycle(actors[i]);
            }
        }
    }

    /**
     * Appends an item to the popup queue, made on first use with eight slots; the count advances
     * before storing, so the first item goes to index 1. The current time is recorded for the
     * popup.
     */
    public static final void queuePickup(int item) {
        if (pickupQueue == null)
            pickupQueue = new int[8];
        pickupQueue[++pickupCount] = item;
        world.showItemPopup = true;
        world.elapsedTime = System.currentTimeMillis();
    }
}
