/**
 * Runs a fixed pool of 33 game actors: spawning them from a type table with per-kind setup, moving
 * and animating them each frame, drawing them in layered passes, applying damage and death, and
 * answering box-collision queries. spawnFromTable reads a typeTable row and hands it to
 * spawnInSlot, which claims a free slot and runs the kind setup. Each frame updateAll calls
 * update, which runs think for kind behaviour and runScript for scripted steering, then integrates
 * heading, speed, velocity and position. Rendering is drawBackPasses then drawFrontPass. Shared
 * state is the static entities array, scratch statics such as tmp, and Game's static fields;
 * initPool must run before anything else. Positions use 12 fractional bits and headings run
 * 0-65535.
 */
public final class Actor {
    public boolean alive;       //slot in use
    public boolean visible;     //drawn when set
    public boolean onScreen;    //set while drawing
    public int flags;           //behavior flags
    public int posX;            //X position (12 fractional bits)
    public int posY;            //Y position (12 fractional bits)
    public short kind;          //entity type
    public short subTimer;      //secondary counter / state
    public short timer;         //general countdown
    public int hitLeft;         //collision bound left
    public int hitRight;        //collision bound right
    public int hitTop;          //collision bound top
    public int hitBottom;       //collision bound bottom
    public short health;        //current health
    public short maxHealth;     //max health
    private int drawFrame;      //rotated sprite frame
    public int velX;            //current velocity X
    public int velY;            //current velocity Y
    public int targetVelX;      //target velocity X
    public int targetVelY;      //target velocity Y
    public int accelX;          //step towards target velocity X
    public int accelY;          //step towards target velocity Y
    public int speed;           //speed along the heading (flag 2)
    public int targetSpeed;     //target speed along the heading
    public int speedStep;       //speed change per frame
    /**
     * Shifting right by 8 gives the 0-255 angle passed to ResourceReader.cosScaled, sinScaled and
     * rotationIndex. A full turn is 65536, so a half turn is 32768, the threshold angleDirection
     * uses.
     */
    public int heading;         //current heading angle (0-65535)
    public int targetHeading;   //target heading angle
    public int turnRate;        //heading change per frame
    public short animFrame;     //current animation frame
    public short animStart;     //animation start frame
    public short animEnd;       //animation end frame
    public byte animDelay;      //ticks between frame advances
    public byte animCounter;    //frame advance counter
    public byte animDir;        //animation playback direction
    /**
     * Index into Game.npcLife, npcCount and npcDrop.
     */
    public byte slotIndex;      //spawn group slot (-1 = none)
    public short scriptId;      //active movement script ID (-1 = none)
    public short scriptPos;     //current step within the script
    public short scriptWait;    //wait counter
    public short dropType;      //entity spawned on death (-1 = none)
    /**
     * While set, update places the actor at the owner's position plus velX and velY, and skips
     * both culling and the velocity ramp. attachTo sets this link, and clearChildren ends it by
     * killing every actor that points at a dying owner.
     */
    public Actor owner;         //parent entity; velocity is an offset from it when set
    /**
     * Slots 0 to 31 are the live slots that updateAll, drawing and the collision queries scan.
     * spawnInSlot never hands out slot 0, and slot 32 is a spare returned when the pool is full;
     * the loops here never update or draw it.
     */
    public static Actor[] entities;
    /**
     * Scratch value shared by update, think, draw, findNearestOther and several random choices.
     * Each use overwrites it, so no code may rely on its value carrying over from one method to
     * another.
     */
    public static int tmp;
    /**
     * Holds the remaining turn that update gets from wrapDelta; it is read only on the frame it is
     * written.
     */
    public static int turnDelta;
    /**
     * Scratch copy of the position, so that draw can add the shadow offset without changing posX
     * and posY.
     */
    private static int tmpX;
    private static int tmpY;

    /**
     * Must run before any spawn, update or draw call, because all of them index entities directly.
     * All 33 actors are created up front, so later spawns reuse these objects and only reset their
     * fields.
     */
    public static void initPool() {
        entities = new Actor[33];
        for (int i = 0; i < 33; i++) {
            entities[i] = new Actor();
        }
    }

    /**
     * After this call, every static method that touches entities throws NullPointerException until
     * initPool runs again.
     */
    public static void freePool() {
        entities = null;
    }

    /**
     * Runs only the kind setup. Unlike spawnDefault, it takes no animation, flags, health or
     * hitbox from typeTable, and the actor belongs to no spawn group.
     */
    public static Actor spawn(short kind, int posX, int posY) {
        return spawnInSlot(kind, posX, posY, (byte) -1);
    }

    /**
     * Claims the lowest free slot from 1 to 31, resets it, stores the kind, position and group,
     * then runs per-kind setup: attached effects, child actors, timers and Game counters. If all
     * 31 slots are busy it returns entities[32] unchanged, so none of the setup or counter
     * increments happen. Because the claimed slot is the lowest free one, every slot below it is
     * in use. Children spawned during setup therefore land in higher slots and are updated after
     * their owner.
     */
    private static Actor spawnInSlot(short kind, int posX, int posY, byte slotIndex) {
        for (int i = 1; i < 32; i++) {
            if (!entities[i].alive) {
                entities[i].resetState();
                entities[i].alive = true;
                entities[i].kind = kind;
                entities[i].posX = posX;
                entities[i].posY = posY;
                entities[i].slotIndex = slotIndex;
                switch (kind) {
                    case 1:
                        // The timer delays the first shot. think for kinds 1 to 4 counts it down
                        // and fires only once it is 0 and the actor is on screen.
                        entities[i].timer = (short) (ResourceReader.randomInt(32, 96) & 65535);
                        Game.airTargets++;
                        if (Game.levelId == 8) {
                            Game.spawnEffectFull((byte) 14, 4096, 40960, 0, 0, (byte) 1, i);
                            break;
                        }
                        break;
                    case 2:
                        Game.spawnEffectFull((byte) 2, 0, 0, 0, 0, (byte) 0, i);
                        entities[i].timer = (short) (ResourceReader.randomInt(32, 96) & 65535);
                        Game.airTargets++;
                        break;
                    case 3:
                        // All four effects get slot i, the same index that update and damage later
                        // pass to removeEffectsOfOwner.
                        Game.spawnEffectFull((byte) 3, -57344, 0, 0, 0, (byte) 1, i);
                        Game.spawnEffectFull((byte) 3, -32768, 4096, 0, 0, (byte) 1, i);
                        Game.spawnEffectFull((byte) 3, 28672, 4096, 0, 0, (byte) 1, i);
                        Game.spawnEffectFull((byte) 3, 57344, 0, 0, 0, (byte) 1, i);
                        Game.airTargets++;
                        break;
                    case 4:
                        Game.spawnEffectFull((byte) 3, -77824, -65536, 0, 0, (byte) 1, i);
                        Game.spawnEffectFull((byte) 3, -36864, -69632, 0, 0, (byte) 1, i);
                        Game.spawnEffectFull((byte) 3, 36864, -69632, 0, 0, (byte) 1, i);
                        Game.spawnEffectFull((byte) 3, 73728, -65536, 0, 0, (byte) 1, i);
                        entities[i].timer = (short) (ResourceReader.randomInt(32, 96) & 65535);
                        Game.airTargets++;
                        break;
                    case 5:
                        // Moves the spawn point 12 pixels left (49152 is 12 << 12).
                        entities[i].posX -= 49152;
                        break;
                    case 6:
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    case 29:
                        // Drifts sideways by a random amount of up to a quarter pixel per frame
                        // (1024) and falls one pixel per frame (4096). Each target equals its
                        // current velocity, so the ramp in update leaves both unchanged.
                        entities[i].velX = ResourceReader.randomInt(-1024, 1024);
                        entities[i].targetVelX = entities[i].velX;
                        entities[i].velY = 4096;
                        entities[i].targetVelY = 4096;
                        Game.spawnEffectFull((byte) 17, 0, 0, 0, 0, (byte) 1, i);
                        break;
                    case 7:
                        // Kind 7 gets two effects and two row-7 children, which are kind 8 actors.
                        // attachTo turns the spawn coordinates into offsets, so (-8192, -81920)
                        // puts a child 2 pixels left of this actor and 20 pixels lower in Y. think
                        // keeps kind 7 out of bullet hits until countChildren reaches 0, and a
                        // dying kind 8 re-enables its owner when it is the last child.
                        Game.spawnEffectFull((byte) 10, -4096, -397312, 0, 0, (byte) 1, i);
                        Game.spawnEffectFull((byte) 11, -12288, 0, 0, 0, (byte) 1, i);
                        spawnDefault((short) 7, -8192, -81920).attachTo(entities[i]);
                        spawnDefault((short) 7, -8192, -315392).attachTo(entities[i]);
                        Game.groundTargets++;
                        break;
                    case 8:
                        Game.groundTargets++;
                        // Random delay before the first burst. think for kind 8 fires only once
                        // the timer has dropped below 12.
                        entities[i].timer = (short) (ResourceReader.randomInt(64, 256) & 65535);
                        break;
                    case 9:
                    case 12:
                    case 15:
                    case 16:
                    case 23:
                        Game.groundTargets++;
                        break;
                    case 10:
                        Game.groundTargets++;
                        // Row 10 creates a kind 11 child at offset (0, 0). The parent moves 12
                        // pixels in X and -12 in Y only after the child is attached, so the offset
                        // stays zero and from the next update the child sits on the moved parent.
                        Actor child = spawnDefault((short) 10, 0, 0);
                        child.attachTo(entities[i]);
                        child.targetHeading = entities[i].heading;
                        child.heading = entities[i].heading;
                        child.dropType = entities[i].dropType;
                        entities[i].dropType = -1;
                        entities[i].posX += 49152;
                        entities[i].posY -= 49152;
                        break;
                    case 11:
                        Game.groundTargets++;
                        entities[i].timer = (short) (ResourceReader.randomInt(64, 256) & 65535);
                        break;
                    case 13:
                        // The timer is kind 13's lifetime. think removes the actor with a burst
                        // when the timer counts down to 0.
                        entities[i].timer = 256;
                        ResourceReader.playSound(7);
                        // speed ramps from 4096 to 9216 in steps of 256, arriving after 20
                        // frames.
                        entities[i].speed = 4096;
                        entities[i].targetSpeed = 9216;
                        entities[i].speedStep = 256;
                        break;
                    case 14:
                        entities[i].timer = (short) (ResourceReader.randomInt(137, 145) & 65535);
                        Game.groundTargets++;
                        break;
                    case 17:
                        ResourceReader.playSound(7);
                        // Kind 17 starts at rest and reaches speed 8192 after 32 steps of 256. It
                        // is aimed at the player when it spawns, and think removes it when its
                        // 180-frame timer runs out.
                        entities[i].speed = 0;
                        entities[i].targetSpeed = 8192;
                        entities[i].speedStep = 256;
                        entities[i].timer = 180;
                        int heading = entities[i].angleTo(Game.player) << 8;
                        entities[i].targetHeading = heading;
                        entities[i].heading = heading;
                        break;
                    case 19:
                        entities[i].timer = (short) (ResourceReader.randomInt(65, 70) & 65535);
                        Game.groundTargets++;
                        break;
                    case 20:
                        ResourceReader.playSound(6);
                        break;
                    case 21:
                        entities[i].targetVelY = -1024;
                        entities[i].velY = -1024;
                        entities[i].posX += 49152;
                        Game.groundTargets++;
                        break;
                    case 22:
                        Game.spawnEffectFull((byte) 10, 8192, -102400, 0, 0, (byte) 1, i);
                        Game.spawnEffectFull((byte) 11, 0, 204800, 0, 0, (byte) 1, i);
                        Game.groundTargets++;
                        break;
                    case 30:
                        // Kind 30 starts at slot 0's X and 96 pixels (393216) further in Y,
                        // becomes Game.enemyTarget and sets eventStep 1. think then pulls it
                        // toward slot 0 every frame.
                        entities[i].posX = entities[0].posX;
                        entities[i].posY = entities[0].posY + 393216;
                        Game.enemyTarget = entities[i];
                        Game.eventStep = 1;
                        break;
                    case 31:
                        ResourceReader.playSound(5);
                        // Kind 31 sets Game.targetScrollSpeed and bit 8 of Game.flags. damage
                        // clears that bit again when it dies, and kinds 33 and 35 follow the same
                        // pattern.
                        Game.targetScrollSpeed = -4096;
                        Game.spawnEffectFull((byte) 3, -114688, -98304, 0, 0, (byte) 1, i);
                        Game.spawnEffectFull((byte) 3, -57344, -106496, 0, 0, (byte) 1, i);
                        Game.spawnEffectFull((byte) 3, 53248, -106496, 0, 0, (byte) 1, i);
                        Game.spawnEffectFull((byte) 3, 110592, -98304, 0, 0, (byte) 1, i);
                        entities[i].timer = (short) (ResourceReader.randomInt(32, 96) & 65535);
                        Game.flags |= 8;
                        Game.airTargets++;
                        break;
                    case 32:
                        // Kind 32 turns off Game.canFire and becomes enemyTarget. Each of its five
                        // effects gets a random last argument.
                        Game.canFire = false;
                        Game.enemyTarget = entities[i];
                        Game.spawnEffectFull((byte) 11, -24576, 0, 0, 0, (byte) (ResourceReader.randomInt(0, 4) & 255), i);
                        Game.spawnEffectFull((byte) 11, -49152, 0, 0, 0, (byte) (ResourceReader.randomInt(0, 4) & 255), i);
                        Game.spawnEffectFull((byte) 11, 0, 0, 0, 0, (byte) (ResourceReader.randomInt(0, 4) & 255), i);
                        Game.spawnEffectFull((byte) 11, 24576, 0, 0, 0, (byte) (ResourceReader.randomInt(0, 4) & 255), i);
                        Game.spawnEffectFull((byte) 11, 49152, 0, 0, 0, (byte) (ResourceReader.randomInt(0, 4) & 255), i);
                        break;
                    case 33:
                        ResourceReader.playSound(5);
                        Game.spawnEffectFull((byte) 10, -4096, -532480, 0, 0, (byte) 1, i);
                        Game.spawnEffectFull((byte) 11, -12288, 0, 0, 0, (byte) 1, i);
                        Actor actor32_0 = spawnDefault((short) 7, -12288, -126976);
                        actor32_0.attachTo(entities[i]);
                        actor32_0.setHealth((short) 1700);
                        Actor actor32_1 = spawnDefault((short) 7, -12288, -401408);
                        actor32_1.attachTo(entities[i]);
                        actor32_1.setHealth((short) 1700);
                        Game.groundTargets++;
                        Game.flags |= 8;
                        break;
                    case 34:
                        // Four fifths of the scroll speed: with scrollSpeed 4096 both values
                        // become 3276. Kind 34's flags include 2048, so update also subtracts the
                        // full scroll speed each frame, and the net Y change is -820 per frame at
                        // that speed.
                        entities[i].velY = entities[i].targetVelY = (Game.scrollSpeed << 2) / 5;
                        entities[i].posX += 49152;
                        Game.enemyTarget = entities[i];
                        break;
                    case 35:
                        ResourceReader.playSound(5);
                        Game.groundTargets++;
                        // Row 34 creates a kind 36 child. The timer of 64 is used only after the
                        // child's death sets subTimer to 1. From then on think spawns the first
                        // drop 65 frames later.
                        Actor actorSwarm = spawnDefault((short) 34, 0, 0);
                        actorSwarm.attachTo(entities[i]);
                        entities[i].subTimer = 0;
                        entities[i].timer = 64;
                        actorSwarm.heading = entities[i].heading;
                        actorSwarm.targetHeading = entities[i].heading;
                        Game.flags |= 8;
                        break;
                    case 37:
                        // Rises 4 pixels per frame (-16384).
                        Game.spawnEffectFull((byte) 14, -4096, 65536, 0, 0, (byte) 1, i);
                        entities[i].velY = -16384;
                        entities[i].targetVelY = -16384;
                        break;
                }
                return entities[i];
            }
        }
        return entities[32];
    }

    /**
     * The kind argument is a typeTable row index, not a kind; column 0 of the row holds the kind.
     * Rows 0 to 16 and 18 to 30 hold kind row+1, row 17 holds kind 32, and rows 31 to 35 hold kind
     * row+2. So spawnDefault(16) creates kind 17 and spawnDefault(7) creates kind 8.
     */
    public static Actor spawnDefault(short kind, int posX, int posY) {
        return spawnFromTable(kind, posX, posY, (byte) -1);
    }

    /**
     * Returns null only for -1, which dropType and npcDrop use to mean no drop; any other value
     * must be a valid row. animEnd keeps only the low 8 bits, and columns 5 and 6 are not read
     * here. When the pool is full, all of these writes go to the spare entities[32].
     */
    public static Actor spawnFromTable(short kind, int posX, int posY, byte slot) {
        if (kind == -1) {
            return null;
        }
        Actor actor = spawnInSlot((short) (typeTable[kind][0] & 0xFFFF), posX, posY, slot);
        actor.animStart = (short) (typeTable[kind][1] & 0xFFFF);
        actor.animFrame = actor.animStart;
        actor.animEnd = (short) (typeTable[kind][2] & 0xFF);
        actor.animDelay = (byte) (typeTable[kind][3] & 0xFF);
        // flags must be set before setHealth, which reads flags (768) and kind to scale health.
        actor.flags = typeTable[kind][4];
        actor.setHealth((short) (typeTable[kind][11] & 0xFFFF));
        // The loop and oscillate modes in update read this direction, while mode 12 ignores it and
        // just steps toward animEnd. Row 19 (kind 20) runs from 144 to 152 in mode 12, so it
        // counts up to 152 and stays there, which is the frame think for kind 20 waits for.
        if (actor.animStart > actor.animEnd) {
            actor.animDir = 1;
        } else if (actor.animStart < actor.animEnd) {
            actor.animDir = -1;
        } else {
            actor.animDir = 0;
        }
        // Pixel edges become fixed-point offsets from the position. Row 0's -8, -8, 8, 8 gives a
        // 16 by 16 pixel box centred on the actor.
        actor.setHitbox(typeTable[kind][7], typeTable[kind][8], typeTable[kind][9], typeTable[kind][10]);
        return actor;
    }

    //movement scripts: groups of {heading, turn rate, target speed, speed step, wait}, ended by -1
    public static final short[][] scriptTable;

    //[0] kind, [1] anim start, [2] anim end, [3] anim delay, [4] flags, [7..10] hitbox, [11] health
    public static final int[][] typeTable;

    public static final short[][] spawnTable;

    /**
     * Every pooled actor starts dead, with kind, script, owner, group and drop all set to their
     * none values.
     */
    public Actor() {
        resetState();
    }

    /**
     * Clears motion, timers, script, animation and links. It leaves posX, posY, flags, health, the
     * hitbox, targetVelX, targetVelY and targetSpeed untouched. spawnInSlot overwrites the
     * position and spawnFromTable sets the rest, but a plain spawn keeps the previous occupant's
     * flags, health, hitbox and targets.
     */
    private void resetState() {
        alive = false;
        visible = true;
        onScreen = false;
        velX = 0;
        velY = 0;
        accelX = 0;
        accelY = 0;
        targetHeading = 0;
        turnRate = 0;
        heading = 0;
        speed = 0;
        speedStep = 0;
        scriptId = -1;
        scriptPos = 0;
        scriptWait = 0;
        subTimer = 0;
        timer = 0;
        drawFrame = 0;
        animStart = 0;
        animEnd = 0;
        animFrame = 0;
        animCounter = 0;
        animDelay = 0;
        kind = -1;
        owner = null;
        slotIndex = -1;
        dropType = -1;
    }

    /**
     * Slots are updated in index order, so children, placed in higher slots at spawn, read their
     * owner's position after it has moved this frame. An actor spawned mid-loop into a higher slot
     * is updated on the same frame.
     */
    public static void updateAll() {
        for (int i = 0; i < 32; i++) {
            if (entities[i].alive) {
                entities[i].update(i);
            }
        }
    }

    /**
     * Runs one frame of one actor in a fixed order: cull, scroll, type-3 bullet test, damage
     * smoke, think, runScript, turning, speed ramp, velocity, position, animation and rotated
     * frame. think and runScript come before integration, so the targets they set take effect this
     * frame. A bullet hit returns early and skips everything after it.
     */
    private void update(int index) {
        //a free entity far outside the view is removed
        if (owner == null && (Math.abs((Game.cameraWorldX + 360448) - posX) > 1441792 || Math.abs(posY - 225280) > 1351680)) {
            // A culled group member marks its group as broken. A positive remaining count is
            // negated and then moved one step toward 0, so 3 becomes -3 and then -2; reaching 0
            // stores -1.
            if (slotIndex != -1) {
                if (Game.npcLife[slotIndex] > 0) {
                    Game.npcLife[slotIndex] = (byte) ((-Game.npcLife[slotIndex]) & 255);
                }
                if (++Game.npcLife[slotIndex] == 0) {
                    Game.npcLife[slotIndex] = -1;
                }
            }
            alive = false;
            // Clearing enemyTarget stops think from aiming at a freed slot that spawnInSlot may
            // hand to another actor.
            if (this == Game.enemyTarget) {
                Game.enemyTarget = null;
            }
            clearChildren();
            Game.removeEffectsOfOwner(index);
            return;
        }
        // Actors with flag 2048 or 512 have posY reduced by the full scroll speed each frame. All
        // others except slot 0 and kind 31 have it reduced by a quarter of that speed.
        if ((flags & 2560) != 0) {
            posY -= Game.scrollSpeed;
        } else if (this != entities[0] && kind != 31) {
            posY -= Game.scrollSpeed >> 2;
        }
        // Type-3 bullets hit only actors that have flag 32 and neither 2048 nor 512. Kind 36 is
        // the exception: it has 512 but is still tested. The box passed is the hitbox in world
        // coordinates.
        if ((flags & 32) != 0 && ((flags & 2560) == 0 || kind == 36)) {
            tmp = Game.findBulletInRect(posX + hitLeft, posY + hitTop, posX + hitRight, posY + hitBottom, (byte) 3);
            if (tmp != -1) {
                Game.bonusCount++;
                Game.removeBullet(tmp);
                damage((short) (-Game.meleeDamage & 65535));
                return;
            }
        }
        //below half health: random spawns while damaged
        if ((flags & 64) != 0) {
            // Health ratio out of 256: health 40 of 100 gives 41 * 256 / 100 = 104. Smoke then
            // spawns when tickCount + index is a multiple of 104, and it comes more often as
            // health falls. Adding the index staggers actors that share a ratio. A ratio of 0 is
            // skipped, which also avoids a modulo by zero. Kind 7 instead rolls every frame and
            // spawns 48 pixels (196608) from its position.
            tmp = ((health + 1) << 8) / maxHealth;
            if (tmp < 128 && tmp != 0) {
                if (kind == 7) {
                    tmp = ResourceReader.randomInt(0, 31);
                    if (tmp == 0) {
                        Game.spawnBurstAngled(4, posX, posY - 196608, ResourceReader.randomInt(0, 255));
                    } else if (tmp == 1) {
                        Game.spawnBurst(1, posX, posY - 196608);
                    }
                } else if ((GameCanvas.tickCount + index) % tmp == 0) {
                    tmp = ResourceReader.randomInt(0, 2);
                    if (tmp == 0) {
                        Game.spawnBurstAngled(4, posX, posY, ResourceReader.randomInt(0, 255));
                    } else if (tmp == 1) {
                        Game.spawnBurst(1, posX, posY);
                    }
                }
            }
        }
        think(index);
        runScript();
        if ((flags & 1) != 0) {
            // With flag 1 the turn stops at targetHeading. Example: heading 1000, target 1500,
            // rate 256. The heading goes to 1256, the remaining 244 is below one step, so it snaps
            // to 1500 and turnRate becomes 0. Without flag 1 the heading keeps turning by turnRate
            // every frame. Homing kinds recompute turnRate in think every frame.
            turnDelta = wrapDelta(heading, targetHeading, turnRate);
            if (turnRate > 0) {
                if (turnDelta >= turnRate) {
                    heading += turnRate;
                } else {
                    heading = targetHeading;
                    turnRate = 0;
                }
            } else if (turnRate < 0) {
                if (turnDelta <= turnRate) {
                    heading += turnRate;
                } else {
                    heading = targetHeading;
                    turnRate = 0;
                }
            }
            wrapAngle();
        } else {
            heading += turnRate;
            wrapAngle();
        }
        // The step is added in both directions, so speedStep must carry the sign toward targetSpeed.
        // With the wrong sign speed moves away and the clamp never trips. Scripts that slow down
        // use a negative step, e.g. target 9216 with step -512.
        if (speed < targetSpeed) {
            speed = speed + speedStep;
            if (speed > targetSpeed) {
                speed = targetSpeed;
            }
        } else if (speed > targetSpeed) {
            speed = speed + speedStep;
            if (speed < targetSpeed) {
                speed = targetSpeed;
            }
        }
        // With flag 2 the velocity is derived from heading and speed every frame, and the
        // target/accel ramp is bypassed.
        if ((flags & 2) != 0) {
            velX = ResourceReader.cosScaled(heading >> 8, speed);
            velY = ResourceReader.sinScaled(heading >> 8, speed);
        } else if (owner == null) {
            // Same rule as for speed: accelX and accelY must point toward their targets.
            if (velX < targetVelX) {
                velX = velX + accelX;
                if (velX > targetVelX) {
                    velX = targetVelX;
                }
            } else if (velX > targetVelX) {
                velX = velX + accelX;
                if (velX < targetVelX) {
                    velX = targetVelX;
                }
            }
            if (velY < targetVelY) {
                velY = velY + accelY;
                if (velY > targetVelY) {
                    velY = targetVelY;
                }
            } else if (velY > targetVelY) {
                velY = velY + accelY;
                if (velY < targetVelY) {
                    velY = targetVelY;
                }
            }
        }
        // With an owner, velX and velY hold the offset set by attachTo and the ramp above is
        // skipped. The offset therefore stays fixed unless flag 2 rewrites it from heading and
        // speed.
        if (owner == null) {
            posX += velX;
            posY += velY;
        } else {
            posX = owner.posX + velX;
            posY = owner.posY + velY;
        }
        // The counter drops each frame, and when it reaches 0 the frame advances and the counter
        // reloads from animDelay. A delay of 0 or 1 advances every frame, 2 every second frame and
        // 5 every fifth. A negative counter stops the animation.
        if (animCounter >= 0) {
            animCounter--;
            if (animCounter <= 0) {
                animCounter = animDelay;
                // Flag bits 4 and 8 choose the mode; with neither set the frame never changes.
                switch (flags & 12) {
                    case 4: //loop
                        // With direction 1 the frame counts up to animEnd and then jumps back to
                        // animStart; with -1 it counts down to animEnd and then jumps back.
                        if (animDir > 0) {
                            if (animFrame < animEnd) {
                                animFrame++;
                            } else {
                                animFrame = animStart;
                            }
                        } else if (animDir < 0) {
                            if (animFrame > animEnd) {
                                animFrame--;
                            } else {
                                animFrame = animStart;
                            }
                        }
                        break;
                    case 8: //oscillate
                        // The frame moves between animStart and animEnd, and the direction flips
                        // at each end instead of jumping.
                        if (animDir > 0) {
                            if (animFrame < animEnd) {
                                animFrame++;
                            } else {
                                animDir = (byte) (-animDir);
                            }
                        } else if (animDir < 0) {
                            if (animFrame > animStart) {
                                animFrame--;
                            } else {
                                animDir = (byte) (-animDir);
                            }
                        }
                        break;
                    case 12: //run to the end frame and stay
                        // Moves one frame toward animEnd per advance and then falls into the empty
                        // default, so the end frame holds.
                        if (animFrame < animEnd) {
                            animFrame++;
                            break;
                        } else if (animFrame > animEnd) {
                            animFrame--;
                        }
                    default:
                }
            }
        }
        // rotationIndex is consulted only for a nonzero heading; heading 0 always gives draw frame
        // 0.
        if (heading != 0) {
            drawFrame = ResourceReader.rotationIndex(animFrame, heading >> 8);
        } else {
            drawFrame = 0;
        }
    }

    /**
     * Per-kind behaviour: firing timers, homing, state changes and child handling. Many branches
     * act only while onScreen, which draw set on the previous frame, so an actor that has not been
     * drawn yet does not shoot. Kinds without a case do nothing here.
     */
    private void think(int index) {
        switch (kind) {
            case 1:
            case 2:
            case 3:
            case 4:
                // Kinds 1 to 4 count down and, at 0 while on screen, fire one bullet and reload
                // with 64 to 128. On level 5 with an enemyTarget present, rolls below 40 aim at
                // enemyTarget instead of the player. Off screen a timer of 0 stays at 0.
                if (timer > 0) {
                    timer--;
                    return;
                } else if (timer == 0 && onScreen) {
                    if (Game.levelId == 5 && Game.enemyTarget != null && ResourceReader.randomInt(0, 50) < 40) {
                        Game.spawnBulletAt((byte) 4, posX, posY, angleTo(Game.enemyTarget), 12288, (short) 60);
                    } else {
                        Game.spawnBulletAt((byte) 4, posX, posY, angleTo(Game.player), 12288, (short) 60);
                    }
                    timer = (short) (ResourceReader.randomInt(64, 128) & 0xFFFF);
                }
                return;
            case 5:
                if (onScreen) {
                    // Fires every 33 frames while on screen: the timer reloads to 32 and counts
                    // down through 0.
                    if (timer == 0) {
                        timer = 32;
                        Game.spawnBulletAt((byte) 4, posX, posY, angleTo(Game.player), 12288, (short) 60);
                    } else {
                        timer--;
                    }
                    return;
                }
                return;
            case 33:
                // Kind 33 switches from script 44 to 62 once posY passes 491520, raising its
                // target speed from 2304 to 4096 in steps of 16. After case 7 sets the timer to 1,
                // subTimer counts down. A row-16 actor (kind 17) spawns on the second such frame
                // and then every 194 frames. This case falls through into case 7.
                if (scriptId == 44 && posY > 491520) {
                    setScript(62, 0);
                }
                if (timer == 1 && subTimer-- < 0) {
                    spawnDefault((short) 16, posX, posY);
                    subTimer = 192;
                }
            case 7:
                // Kinds 7 and 33 take bullet hits and smoke (flags 32 and 64) only after every
                // attached child is gone. Timer 1 records that this has happened, so the check
                // passes once.
                if (timer == 0 && health > 0 && (flags & 32) == 0 && countChildren() == 0) {
                    flags |= 96; //0x20 | 0x40
                    timer = 1;
                }
                return;
            case 8:
                // Aims at the player every frame and fires while the timer is below 12 and a
                // multiple of 4. Values 8, 4 and 0 give three shots, then the timer reloads to
                // 128, so the cycle repeats every 129 frames.
                heading = angleTo(Game.player) << 8;
                if (timer < 12 && (timer & 3) == 0) {
                    Game.spawnBulletAt((byte) 4, posX, posY, heading >> 8, 12288, (short) 60);
                }
                if (--timer < 0) {
                    timer = 128;
                }
                return;
            case 10:
                // On level 7, touching enemyTarget kills this actor's children, deals it 300
                // damage and deals 200 to the target.
                if (Game.levelId == 7 && Game.enemyTarget != null && collidesWith(0, 0, Game.enemyTarget)) {
                    clearChildren();
                    damage((short) -300);
                    Game.enemyTarget.damage((short) -200);
                    return;
                }
                return;
            case 11:
                // Turns toward enemyTarget on levels 5 and 7 while that target has health,
                // otherwise toward the player. It turns 1024 per frame in the shorter direction
                // and fires along its current heading every 129 frames.
                if ((Game.levelId == 5 || Game.levelId == 7) && Game.enemyTarget != null && Game.enemyTarget.health > 0) {
                    targetHeading = angleTo(Game.enemyTarget) << 8;
                } else {
                    targetHeading = angleTo(Game.player) << 8;
                }
                turnRate = angleDirection(heading, targetHeading) << 10;
                if (timer == 0) {
                    Game.spawnBulletAt((byte) 4, posX, posY, heading >> 8, 12288, (short) 60);
                }
                if (--timer < 0) {
                    timer = 128;
                }
                return;
            case 13: //homes in on the nearest target
                Actor e;
                // Kind 13 homes on the nearest other live actor with flag 32, turning 512 per
                // frame. With no candidate it heads for angle 0. Touching the candidate removes
                // this actor and deals 200 damage. A burst marks its timeout, and a trail effect
                // is added every third tick.
                if (--timer == 0) {
                    alive = false;
                    Game.spawnBurst(0, posX, posY);
                }
                if ((e = findNearestOther()) == entities[32]) {
                    targetHeading = 0;
                } else {
                    targetHeading = angleTo(e) << 8;
                }
                turnRate = angleDirection(heading, targetHeading) << 9;
                if (collidesWith(32, 0, e)) {
                    alive = false;
                    e.damage((short) -200);
                }
                if (GameCanvas.tickCount % 3 == 0) {
                    Game.spawnEffectOn((byte) 15, this, 0, 0, (byte) ResourceReader.randomInt(2, 3));
                }
                return;
            case 14:
            case 19:
                // Kinds 14 and 19 count down, add an effect at 16, and at 0 set targetVelY to
                // 59904, about 14.6 pixels per frame, then mark timer -1. From then on accelY
                // grows by 3 each frame while health lasts, so the ramp in update speeds the fall
                // by an ever larger step.
                if (timer == 16) {
                    Game.spawnEffectFull((byte) 14, -4096, 40960, 0, 0, (byte) 1, index);
                    timer--;
                } else if (timer == 0) {
                    targetVelY = 59904;
                    timer = -1;
                } else if (timer == -1 && health > 0) {
                    accelY += 3;
                    return;
                } else {
                    timer--;
                }
                return;
            case 15:
                // While on screen and not on frame 134, which damage sets at death, kind 15 runs a
                // 257-frame cycle. It adds an effect at 251, switches to frame 133 at 1, and at 0
                // spawns row 16 (kind 17) and reloads 256. A timer left at 0 from spawn fires on
                // the first frame on screen.
                if (onScreen) {
                    if (animFrame != 134) {
                        if (timer == 251) {
                            Game.spawnEffect((byte) 1, posX, posY - 49152, 0, -6144, (byte) 3);
                        }
                        if (timer == 1) {
                            animFrame = 133;
                            animStart = 133;
                            animDelay = 4;
                            animCounter = 4;
                        }
                        if (timer == 0) {
                            timer = 256;
                            spawnDefault((short) 16, posX, posY);
                            return;
                        } else {
                            timer--;
                            return;
                        }
                    }
                    return;
                }
                return;
            case 17: //homes in on the player
                // Homes on the player at 384 per frame. Contact deals 50 damage and removes it,
                // and the 180-frame timer from spawn also ends it.
                targetHeading = angleTo(Game.player) << 8;
                turnRate = angleDirection(heading, targetHeading) * 384;
                if (collidesWith(0, 0, Game.player)) {
                    alive = false;
                    Game.player.damage((short) -50);
                    Game.spawnBurst(11, posX, posY);
                }
                if (GameCanvas.tickCount % 3 == 0) {
                    Game.spawnEffectOn((byte) 12, this, 0, 0, (byte) ResourceReader.randomInt(2, 3));
                }
                if (--timer == 0) {
                    Game.spawnBurst(0, posX, posY);
                    alive = false;
                }
                return;
            case 16:
                // Every 33 frames on screen it fires three bullets from 2 pixels (8192) to the
                // right, at angles 124, 128 and 132, and switches to frame 136.
                if (onScreen) {
                    if (timer == 27) {
                        Game.spawnEffect((byte) 1, posX, posY - 49152, 0, -6144, (byte) 3);
                    }
                    if (timer == 0) {
                        timer = 32;
                        Game.spawnBulletAt((byte) 4, posX + 8192, posY, 128, 12288, (short) 60);
                        Game.spawnBulletAt((byte) 4, posX + 8192, posY - 8192, 132, 12288, (short) 60);
                        Game.spawnBulletAt((byte) 4, posX + 8192, posY - 8192, 124, 12288, (short) 60);
                        Game.spawnEffect((byte) 13, posX, posY + 49152, 0, 0, (byte) ResourceReader.randomInt(2, 4));
                        animFrame = 136;
                        animStart = 136;
                        animDelay = 4;
                        animCounter = 4;
                    } else {
                        timer--;
                    }
                    return;
                }
                return;
            case 20:
                // Frame 147 sets flag 512. The actor then moves at full scroll speed and is drawn
                // in the 512 pass of drawBackPasses.
                if (animFrame == 147) {
                    flags |= 512; //0x200
                } else if (animFrame == 152) {
                    // At its last frame, 152, kind 20 bursts and removes itself. If Game.bombTimer
                    // is 1, it sets shakeTimer to five times shakeOffsets.length, advances
                    // bombTimer and stores its position in searchX and searchY. Otherwise it deals
                    // 100 damage to each live slot with flag 32, health above 0 and flag 2048 or
                    // 512 whose box touches its own. It counts those hits in timer and plays sound
                    // 4 only when nothing was hit.
                    Game.spawnBurst(6, posX, posY);
                    if (Game.bombTimer == 1) {
                        ResourceReader.playSound(4);
                        Game.shakeTimer = Game.shakeOffsets.length * 5;
                        Game.bombTimer++;
                        Game.searchX = posX;
                        Game.searchY = posY;
                    } else {
                        timer = 0;
                        for (int idx = 1; idx < 32; idx++) {
                            if (collidesWith(2560, 0, entities[idx]) && (entities[idx].flags & 32) != 0 &&
                                    entities[idx].health > 0) {
                                entities[idx].damage((short) -100);
                                timer++;
                            }
                        }
                        if (timer == 0) {
                            ResourceReader.playSound(4);
                        }
                    }
                    alive = false;
                }
                return;
            case 21:
                // Kinds 21 and 34 rest on frame 153, 155 or 157. A roll of 1 or 2 starts a
                // two-frame play, 156 to 157 or 154 to 155. Their flags select mode 12, which
                // stops on the end frame; that frame is again a resting frame, so the roll
                // repeats.
                if (animFrame == 153 || animFrame == 155 || animFrame == 157) {
                    tmp = ResourceReader.randomInt(0, 64);
                    if (tmp == 2) {
                        animStart = 154;
                        animEnd = 155;
                        animDir = 1;
                        animDelay = 2;
                        return;
                    } else if (tmp == 1) {
                        animStart = 156;
                        animEnd = 157;
                        animDir = 1;
                        animDelay = 2;
                        return;
                    }
                }
                return;
            case 22:
                if (onScreen) {
                    // Until death sets subTimer to 1, kind 22 runs the same 257-frame cycle as
                    // kind 15. After that it only adds an effect every 16 ticks, with the sign of
                    // its fourth argument flipped.
                    if (subTimer != 1) {
                        if (timer == 251) {
                            Game.spawnEffect((byte) 1, posX, posY - 49152, 0, -6144, (byte) 3);
                        }
                        if (timer == 0) {
                            timer = 256;
                            spawnDefault((short) 16, posX, posY);
                            return;
                        } else {
                            timer--;
                            return;
                        }
                    } else if ((GameCanvas.tickCount & 15) == 0) {
                        Game.spawnEffect((byte) 1, posX, posY - 49152, 0, 6144, (byte) 3);
                        return;
                    } else {
                        return;
                    }
                }
                return;
            case 23:
                if (onScreen) {
                    // Fires every 65 frames on screen while alive. On level 7 with an enemyTarget
                    // present, rolls below 40 aim at enemyTarget.
                    if (timer == 0 && health > 0) {
                        timer = 64;
                        if (Game.levelId == 7 && Game.enemyTarget != null && ResourceReader.randomInt(0, 50) < 40) {
                            Game.spawnBulletAt((byte) 4, posX, posY, angleTo(Game.enemyTarget), 12288, (short) 60);
                            return;
                        } else {
                            Game.spawnBulletAt((byte) 4, posX, posY, angleTo(Game.player), 12288, (short) 60);
                            return;
                        }
                    }
                    timer--;
                    return;
                }
                return;
            case 31:
                // Once posY passes 196608, script 57 or 64 gives way to script 58. From script
                // 57's speed of -1024, script 58 steps it to 0 by 16, which takes 64 frames.
                // Script 59, set at death, leaves only bursts every 8 ticks.
                if (posY > 196608) {
                    if (scriptId == 57) {
                        setScript(58, 0);
                    } else if (scriptId == 64) {
                        setScript(58, 0);
                    }
                }
                if (scriptId == 59) {
                    if ((GameCanvas.tickCount & 7) == 0) {
                        Game.spawnBurst(6, posX + ResourceReader.randomInt(-98304, 98304), posY + ResourceReader.randomInt(-98304, 98304));
                        return;
                    }
                    return;
                }
                if (timer > 0) {
                    timer--;
                }
                // On level 8 the timer reloads to 32 to 64. At 32 about a quarter of rolls spawn
                // row 16. At 24 and 16 it fires paired shots from 24 pixels (98304) either side,
                // aimed at the player with up to 10 steps of random spread. At 12, 8, 4 and 0 it
                // fires aimed shots, and the shot at 0 reloads the timer.
                if (Game.levelId == 8) {
                    if (timer == 32 && ResourceReader.randomInt(0, 100) > 75) {
                        spawnDefault((short) 16, posX, posY);
                    }
                    if (timer < 16 && (timer & 3) == 0) {
                        Game.spawnBulletAt((byte) 4, posX, posY, angleTo(Game.player),
                                12288, (short) 60);
                        if (timer == 0) {
                            timer = (short) (ResourceReader.randomInt(32, 64) & 0xFFFF);
                        }
                    }
                    if (timer >= 16 && timer < 32 && (timer & 7) == 0) {
                        Game.spawnBulletAt((byte) 4, posX - 98304, posY - 49152,
                                (angleTo(Game.player) + ResourceReader.randomInt(-10, 10)) & 255,
                                12288, (short) 60);
                        Game.spawnBulletAt(
                                (byte) 4, posX + 98304, posY - 49152, (angleTo(Game.player) + ResourceReader.randomInt(-10, 10)) & 255, 12288, (short) 60);
                        return;
                    }
                    return;
                }
                // Elsewhere it acts at 9, 6, 3 and 0 while on screen. At 9 about a quarter of
                // rolls spawn row 16 instead of a bullet, and at 0 the timer reloads with 64 to
                // 128. Off screen the timer holds at 0, since the decrement runs only above 0.
                if ((timer == 0 || timer == 3 || timer == 6 || timer == 9) && onScreen) {
                    if (timer == 9 && ResourceReader.randomInt(0, 100) > 75) {
                        spawnDefault((short) 16, posX, posY);
                    } else {
                        Game.spawnBulletAt((byte) 4, posX, posY, angleTo(Game.player), 12288, (short) 60);
                    }
                    if (timer == 0) {
                        timer = (short) (ResourceReader.randomInt(64, 128) & 0xFFFF);
                        return;
                    }
                    return;
                }
                return;
            case 34:
                // Once posY passes 647168, kind 34 takes Game.targetScrollSpeed as velY; subTimer
                // 1 makes sure this happens once. Each type-4 bullet hit removes the bullet,
                // applies Game.bulletDamage and restarts a 32-frame blink that hides the actor on
                // odd timer values.
                if (subTimer == 0 && posY > 647168) {
                    velY = Game.targetScrollSpeed;
                    subTimer = 1;
                }
                if (timer > 0) {
                    timer--;
                    if ((timer & 1) == 1) {
                        visible = false;
                    } else {
                        visible = true;
                    }
                }
                int bullet;
                if (health > 0 && (bullet = Game.findBulletHit(this, (byte) 4)) != -1) {
                    Game.removeBullet(bullet);
                    damage((short) (-Game.bulletDamage & 0xFFFF));
                    timer = 32;
                }

                if (animFrame == 191 || animFrame == 193 || animFrame == 195) {
                    tmp = ResourceReader.randomInt(0, 64);
                    if (tmp == 2) {
                        animStart = 192;
                        animEnd = 193;
                        animDir = 1;
                        animDelay = 2;
                    } else if (tmp == 1) {
                        animStart = 194;
                        animEnd = 195;
                        animDir = 1;
                        animDelay = 2;
                    }
                }
                return;
            case 30:
                if (timer > 0) {
                    timer--;
                    if ((timer & 1) == 1) {
                        visible = false;
                    } else {
                        visible = true;
                    }
                }
                // Kind 30 closes 1/32 of the X gap to slot 0 and 1/8 of the gap to its Y goal each
                // frame. The goal is a quarter of slot 0's Y plus 196 pixels (802816). Zeroing
                // targets and accel keeps the ramp in update from changing these velocities.
                velX = (entities[0].posX - posX) >> 5;
                targetVelX = 0;
                accelX = 0;
                tmp = (entities[0].posY >> 2) + 802816;
                // In eventStep 5 the goal Y decreases by one pixel per 40 units of elapsedTime,
                // and X closes 1/128 of the gap to mapPixelW >> 1. From eventStep 2 on, the goal
                // increases by one pixel per 50 units.
                if (Game.eventStep == 5) {
                    tmp -= (int) ((Game.elapsedTime / 40L) << 12);
                    velX = ((Game.mapPixelW >> 1) - posX) >> 7;
                } else if (Game.eventStep >= 2) {
                    tmp += (int) ((Game.elapsedTime / 50L) << 12);
                }
                velY = (tmp - posY) >> 3;
                targetVelY = 0;
                accelY = 0;
                if (health > 0) {
                    int hit;
                    // Hits land only when the blink timer is 0 and eventStep is not 5, so the
                    // timer also gives 32 frames of immunity after each hit. Death does not clear
                    // alive, so bursts continue every 8 ticks.
                    if (Game.eventStep != 5 && timer == 0 &&
                            (hit = Game.findBulletHit(this, (byte) 4)) != -1) {
                        Game.removeBullet(hit);
                        damage((short) (-Game.bulletDamage & 0xFFFF));
                        timer = 32;
                    }
                } else if ((GameCanvas.tickCount & 7) == 0) {
                    Game.spawnBurst(6, posX + ResourceReader.randomInt(-98304, 98304), posY + ResourceReader.randomInt(-98304, 98304));
                }

                return;
            case 35:
                // Switches from script 44 to 62 once posY passes 98304. After its kind 36 child
                // dies (subTimer 1), the timer expires after 65 frames and then every 129 frames.
                // Each expiry spawns row 25 (kind 26) for rolls below 2 of 10, otherwise row 16
                // (kind 17).
                if (scriptId == 44 && posY > 98304) { //0x18000
                    setScript(62, 0);
                }
                if (subTimer == 1 && timer-- == 0) {
                    if (ResourceReader.randomInt(0, 10) < 2) {
                        spawnDefault((short) 25, posX, posY);
                    } else {
                        spawnDefault((short) 16, posX, posY);
                    }
                    timer = 128;
                }
                return;
            case 32:
                int distance;
                // The distance is counted in 12-pixel steps along Y to slot 0. Any value below 6,
                // including negative ones, moves Game.player from subTimer 0, 1 or 2 into 6. It
                // then brakes slot 0: the target Y velocity becomes 0, with an accel of minus a
                // quarter of the current velY.
                if ((distance = (entities[0].posY - posY) / 49152) < 6) {
                    int sub;
                    if ((sub = Game.player.subTimer) == 0 || sub == 1 || sub == 2) {
                        Game.player.subTimer = 6;
                        Game.player.timer = 0;
                        entities[0].targetVelY = 0;
                        entities[0].accelY = (-entities[0].velY) >> 2;
                    }
                    return;
                }
                return;
            case 36:
                // Kind 36 aims at the player in mode 0 or at enemyTarget in mode 1. Its target is
                // clamped between 20480 and 45056, which are angles 80 and 176, and it turns 1024
                // per frame. It fires at timer 24, 16, 8 and 0, and at 0 picks mode 1 for rolls
                // below 30 of 100. The cycle lasts 129 frames.
                if (subTimer == 0) {
                    targetHeading = angleTo(Game.player) << 8;
                } else if (subTimer == 1) {
                    targetHeading = angleTo(Game.enemyTarget) << 8;
                }
                if (targetHeading > 45056) {
                    targetHeading = 45056;
                } else if (targetHeading < 20480) {
                    targetHeading = 20480;
                }
                turnRate = angleDirection(heading, targetHeading) << 10;
                if (timer < 32 && (timer & 7) == 0) {
                    Game.spawnBulletAt((byte) 4, posX, posY, heading >> 8, 12288, (short) 60);
                    if (timer == 0) {
                        if (ResourceReader.randomInt(0, 100) < 30) {
                            subTimer = 1;
                        } else {
                            subTimer = 0;
                        }
                    }
                }
                if (--timer < 0) {
                    timer = 128;
                }
        }
    }

    /**
     * Compares squared pixel distances, positions shifted down by 12, against a starting limit of
     * 8,000,000, so only actors within about 2828 pixels count. Returns the spare entities[32]
     * when none qualifies, which kind 13 checks for. It overwrites the shared tmp.
     */
    private Actor findNearestOther() {
        int best = 8000000;
        int nearest = 32;
        for (int idx = 1; idx < 32; idx++) {
            if (entities[idx] != this && entities[idx].alive && (entities[idx].flags & 32) != 0) {
                int diff = (posX - entities[idx].posX) >> 12;
                tmp = (posY - entities[idx].posY) >> 12;
                int dist = diff * diff + tmp * tmp;
                if (dist < best) {
                    best = dist;
                    nearest = idx;
                }
            }
        }
        return entities[nearest];
    }

    /**
     * Returns the distance from one angle to another, measured in the direction of dir, adding or
     * removing a full turn so that the sign matches. With dir 0 it is the plain difference.
     * Example: from 65000 to 500 with dir 256 gives 500 + 65536 - 65000 = 1036.
     */
    private static int wrapDelta(int from, int to, int dir) {
        if (dir > 0) {
            if (to < from) {
                to += 65536;
            }
        } else if (dir < 0 && to > from) {
            to -= 65536;
        }
        return to - from;
    }

    //-1, 0 or 1: shortest turn direction from one angle to another
    private static int angleDirection(int i, int i2) {
        if (i == i2) {
            return 0;
        }
        // Example: from 1000 to 60000 the forward gap of 59000 exceeds a half turn, so the result
        // is -1, turning down through 0.
        if (i > i2) {
            if (i - i2 > 32768) {
                return 1;
            }
            return -1;
        } else if (i2 - i > 32768) {
            return -1;
        } else {
            return 1;
        }
    }

    /**
     * Replaces only mode bits 4 and 8 in flags and keeps the rest. The counter is loaded with the
     * delay, so the first advance comes after that many frames, or on the next frame for 0 or 1.
     */
    public final void setAnim(short frame, short start, short end, byte dir, byte delay, int flagBits) {
        animFrame = frame;
        animStart = start;
        animEnd = end;
        animDir = dir;
        animDelay = delay;
        animCounter = animDelay;
        flags = flags & ~12;
        flags = flags | flagBits;
    }

    /**
     * The pass order sets the layering: actors with 256 first, then those with 512, then shadows
     * of actors with 1024, including slot 0. An actor with several of these bits is drawn in each
     * matching pass.
     */
    public static void drawBackPasses() {
        for (int idx = 1; idx < 32; idx++) {
            if (entities[idx].alive && entities[idx].visible && (entities[idx].flags & 256) != 0) {
                entities[idx].draw(false);
            }
        }
        for (int idx = 1; idx < 32; idx++) {
            if (entities[idx].alive && entities[idx].visible && (entities[idx].flags & 512) != 0) {
                entities[idx].draw(false);
            }
        }
        for (int idx = 0; idx < 32; idx++) {
            if (entities[idx].alive && entities[idx].visible && (entities[idx].flags & 1024) != 0) {
                entities[idx].draw(true);
            }
        }
    }

    /**
     * subTimer 5 hides slot 0 entirely; 4 and 6 hide only the extra sprite. Slot 0 is skipped on
     * odd hitCooldown values, so it blinks while cooling down. Actors without 256 and 512 are
     * drawn here, so a 1024-flag actor appears both here and in the shadowed pass.
     */
    public static void drawFrontPass() {
        if (Game.player.subTimer != 5) {
            if (Game.player.subTimer != 4 && Game.player.subTimer != 6) {
                // Sprite 60, 61 or 62 follows tickCount and holds at 60 while Game.transitioning.
                // It is drawn at the player's screen X and 14 pixels past its previous-frame Y
                // (posY - velY).
                ResourceReader.drawSprite(60 + (Game.transitioning ? 0 : GameCanvas.tickCount % 3), (Game.player.posX - Game.cameraWorldX) >> 12, 14 + ((Game.player.posY - Game.player.velY) >> 12));
            }
            if ((Game.hitCooldown & 1) == 0) {
                entities[0].draw(false);
            }
        }
        for (int idx = 1; idx < 32; idx++) {
            if (entities[idx].alive && entities[idx].visible && (entities[idx].flags & 768) == 0) {
                entities[idx].draw(false);
            }
        }
    }

    /**
     * A shadowed call draws sprite 138 unrotated, 48 pixels (196608) further along both axes, and
     * returns without touching onScreen. An animFrame of -1 draws nothing and only sets onScreen
     * from a box: camera X to 176 pixels right of it, and Y from -24 to 220. Otherwise onScreen
     * takes drawRotated's result, and a hidden actor keeps its old value.
     */
    public final void draw(boolean shadowed) {
        tmpX = posX;
        tmpY = posY;
        if (shadowed) {
            tmpX += 196608;
            tmpY += 196608;
        }
        if (animFrame == -1) {
            if (tmpX > Game.cameraWorldX && tmpX < Game.cameraWorldX + 720896 && tmpY > -98304 && tmpY < 901120) {
                onScreen = true;
            } else {
                onScreen = false;
            }
        } else if (visible) {
            if (shadowed) {
                ResourceReader.drawRotated(138, 0, (tmpX >> 12) - (Game.cameraWorldX >> 12), tmpY >> 12);
                return;
            }
            tmp = animFrame;
            // Flag 16 draws the neighbouring frame while turning: one lower for a negative
            // turnRate, one higher for a positive one.
            if ((flags & 16) != 0) {
                if (turnRate < 0) {
                    tmp--;
                } else {
                    if (turnRate > 0) {
                        tmp++;
                    }
                }
            }
            onScreen = ResourceReader.drawRotated(tmp, drawFrame, (tmpX >> 12) - (Game.cameraWorldX >> 12), tmpY >> 12);
        }
    }

    /**
     * Searches slots 0 to 31 and returns -1 for the spare slot 32 or for an actor outside the
     * pool. damage passes that value on to removeEffectsOfOwner.
     */
    public static byte indexOf(Actor actor) {
        for (byte slot = 0; slot < 32; slot++) {
            if (entities[slot] == actor) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * Adds or subtracts one full turn, so the heading must have left the 0-65535 range by less
     * than 65536.
     */
    private void wrapAngle() {
        if (heading >= 65536) {
            heading -= 65536;
        } else {
            if (heading < 0) {
                heading += 65536;
            }
        }
    }

    /**
     * Sets health and maxHealth. Slot 0 and kind 17 are never scaled. Level 8
     * multiplies by 4, and levels above 4 multiply by 2 unless flags has 768; e.g. 100 becomes 400
     * or 200. On level 8, a table value above 8191 wraps past the short range.
     */
    public final void setHealth(short points) {
        if (this != entities[0] && kind != 17) {
            if (Game.levelId == 8) {
                points <<= 2;
            } else if (Game.levelId > 4 && (flags & 768) == 0) {
                points <<= 1;
            }
        }
        health = points;
        maxHealth = points;
    }

    /**
     * Adds dmg to health, where negative values hurt. It returns false after running death
     * handling when health ends at 0 or below, and true otherwise. Death handling runs on every
     * call that leaves health at or below 0, including repeat calls. It pays score and money,
     * counts the spawn group, spawns drops, does kind cleanup, then plays explosion visuals and
     * sound.
     */
    public final boolean damage(short dmg) {
        health += dmg;
        if (health <= 0) {
            if (this != Game.player) {
                Game.killCount++;
                // A dying actor with flag 256 or 512 counts in groundKills; other kinds, except
                // 17, count in airKills.
                if ((flags & 768) != 0) {
                    Game.groundKills++;
                } else if (kind != 17) {
                    Game.airKills++;
                }
                // Pays five per point of maxHealth plus 20 per level above 1; maxHealth 200 on
                // level 3 gives 1000 + 40 = 1040.
                Game.money += (maxHealth * 5) + ((Game.levelId - 1) * 20);
            }
            if (slotIndex != -1) {
                // Each kill in an intact group counts down, and the last kill spawns the npcDrop
                // row and pays 500. A group broken by culling has a negative count; its kills
                // count up to 0 with no reward. Both ends are stored as -1. Example: 3, 2, 1, 0
                // pays; -2, -1, -1 does not.
                if (Game.npcLife[slotIndex] > 0) {
                    Game.npcLife[slotIndex]--;
                    if (Game.npcLife[slotIndex] == 0) {
                        spawnDefault(Game.npcDrop[slotIndex], posX, posY);
                        Game.npcCount[slotIndex] = -1;
                        Game.npcLife[slotIndex] = -1;
                        Game.money += 500;
                    }
                } else {
                    if (++Game.npcLife[slotIndex] == 0) {
                        Game.npcCount[slotIndex] = -1;
                        Game.npcLife[slotIndex] = -1;
                    }
                }
            }
            // dropType is a typeTable row for spawnDefault. Clearing it stops a repeat death from
            // spawning the drop again.
            if (dropType != -1) {
                spawnDefault(dropType, posX, posY);
                dropType = -1;
            }
            // Kind 33 falls through into 7, and 11 into default. Kinds 7, 9, 12, 14, 15, 19, 22,
            // 23, 30, 31, 33 and 34 are not marked dead here; they stay as wrecks or scripted
            // states.
            switch (kind) {
                case 33:
                    Game.flags &= ~8;
                case 7:
                    // Script 60 eases speed to 0 in steps of -128. Clearing flag 32 stops further
                    // bullet hits.
                    setScript(60, 0);
                    flags &= ~32; //0xdf
                    animFrame++;
                    subTimer = 1;
                    Game.removeEffectsOfOwner(indexOf(this));
                    break;
                case 8:
                    // The dying child is still alive at this point, so a count of 1 means it is
                    // the last child, and its owner starts taking bullet hits.
                    if (owner.countChildren() == 1) {
                        owner.flags |= 32; //0x20
                    }
                    alive = false;
                    break;
                case 9:
                case 12:
                case 23:
                    animFrame++;
                    flags &= ~96; //0x9f
                    break;
                case 11:
                    // The kind 10 owner has its health halved, takes bullet hits and slows to 0 by
                    // 16 per frame; on level 7 it also takes 300 damage. Execution then falls
                    // through into default.
                    owner.targetSpeed = 0;
                    owner.speedStep = -16;
                    owner.health >>= 1;
                    owner.flags |= 32; //0x20
                    if (Game.levelId == 7) {
                        owner.damage((short) -300); //0xfed4
                    }
                default:
                    // Any non-player kind that reaches default is removed together with its
                    // effects and children.
                    if (this != Game.player) {
                        Game.removeEffectsOfOwner(indexOf(this));
                        clearChildren();
                        alive = false;
                        break;
                    }
                    // The guard keeps the death setup from running twice. subTimer 5 is the state
                    // drawFrontPass checks to hide slot 0.
                    if (subTimer != 5) {
                        Game.aimingBomb = false;
                        subTimer = 5;
                        timer = 64;
                        accelX = 0;
                        accelY = 0;
                        velX = 0;
                        velY = 0;
                        targetVelX = 0;
                        targetVelY = 0;
                        Game.spawnBurst(7, posX, posY);
                    }
                    break;
                case 14:
                case 19:
                    // subTimer -1 marks the first death, so the frame advances only once. Timer -1
                    // with no health left sends think down its plain countdown instead of
                    // re-arming the fall.
                    if (subTimer != -1) {
                        animFrame++;
                    }
                    accelY = 0;
                    velY = 0;
                    targetVelY = 0;
                    subTimer = -1;
                    timer = -1;
                    clearChildren();
                    Game.removeEffectsOfOwner(indexOf(this));
                    flags &= ~96; //0x9f
                    break;
                case 15:
                    animFrame = 134;
                    // Clears flags 64, 32, 8 and 4, which stops smoke, bullet hits and the
                    // animation mode, so frame 134 stays.
                    flags &= ~108;
                    break;
                case 17:
                    if (ResourceReader.randomInt(0, 100) < 25 && Game.levelId != 8) {
                        spawnDefault((short) 25, posX, posY);
                    }
                    alive = false;
                    break;
                case 22:
                    setScript(60, 0);
                    flags &= ~32; //0xdf
                    animFrame++;
                    subTimer = 1;
                    Game.removeEffectsOfOwner(indexOf(this));
                    break;
                case 30:
                case 34:
                    // Kinds 30 and 34 stay alive and restart the event clock at eventStep 2. Kind
                    // 30's think uses that clock to move its Y goal.
                    Game.eventStep = 2;
                    Game.elapsedTime = 0L;
                    break;
                case 31:
                    Game.flags &= ~8;
                    flags &= ~32; //0xdf
                    setScript(59, 0);
                    break;
                case 35:
                    Game.flags &= ~8;
                    alive = false;
                    break;
                case 36:
                    // The kind 35 owner starts taking hits and smoking, and subTimer 1 starts its
                    // spawn timer in think.
                    owner.flags |= 96; //0x20 | 0x40
                    owner.subTimer = 1;
                    alive = false;
                    break;
            }

            // Each death gets a burst and sound 4. The offsets are fixed point, so 196608 is 48
            // pixels for kinds 7 and 33.
            switch (kind) {
                case 4:
                    Game.spawnBurst(7, posX, posY);
                    Game.spawnBurst(6, posX + ResourceReader.randomInt(0, 98304), posY + ResourceReader.randomInt(-49152, 49152));
                    Game.spawnBurst(6, posX + ResourceReader.randomInt(-98304, 0), posY + ResourceReader.randomInt(-49152, 49152));
                    ResourceReader.playSound(4);
                    break;
                case 7:
                case 33:
                    Game.spawnBurst(7, posX, posY - 196608);
                    ResourceReader.playSound(4);
                    break;
                case 10:
                case 11:
                case 14:
                case 19:
                case 21:
                case 34:
                    Game.spawnBurst(6, posX, posY);
                    ResourceReader.playSound(4);
                    break;
                case 15:
                    Game.spawnBurst(6, posX - 49152, posY - 49152);
                    ResourceReader.playSound(4);
                    break;
                case 22:
                    Game.spawnBurst(7, posX + ResourceReader.randomInt(-12288, 12288), posY + ResourceReader.randomInt(-12288, 12288));
                    Game.spawnBurst(6, posX, posY - 98304);
                    Game.spawnBurst(6, posX, posY + 98304);
                    ResourceReader.playSound(4);
                    break;
                default:
                    Game.spawnBurst(7, posX, posY);
                    ResourceReader.playSound(4);
                    break;
            }
            return false;
        }
        if (dmg < 0) {
            // Slot 0 with Game.energy at 0 gets only an occasional burst and skips the random hit
            // effects below.
            if (this == entities[0] && Game.energy == 0) { //this is the local player entity
                if (ResourceReader.randomInt(0, 10) < 2) {
                    Game.spawnBurst(1, posX, posY);
                }
                return true;
            }
            int roll;
            // A roll below 3 adds angled burst 14 and then burst 10. A roll of 3 or 4 adds burst
            // 10 only, 5 or 6 adds angled burst 15 and burst 1, and anything else adds burst 11.
            if ((roll = ResourceReader.randomInt(0, 10)) < 3) {
                Game.spawnBurstAngled(14, posX, posY, ResourceReader.randomInt(0, 255));
            }
            if (roll < 5) {
                Game.spawnBurstAngled(10, posX, posY, ResourceReader.randomInt(0, 255));
            } else if (roll < 7) {
                Game.spawnBurstAngled(15, posX, posY, ResourceReader.randomInt(0, 255));
                Game.spawnBurst(1, posX, posY);
            } else {
                Game.spawnBurst(11, posX, posY);
            }
        }
        return true;
    }

    /**
     * Edges are pixel offsets from the position, not absolute coordinates; a left edge of -8
     * becomes -32768.
     */
    public final void setHitbox(int left, int top, int right, int bottom) {
        hitLeft = left << 12; //0xc
        hitRight = right << 12; //0xc
        hitTop = top << 12; //0xc
        hitBottom = bottom << 12; //0xc
    }

    /**
     * Tests this actor's position against the other actor's box grown by this actor's box, which
     * is the same as testing the two boxes for overlap. Two 16-pixel boxes touch when their
     * centres are within 16 pixels on both axes. Returns the lowest matching slot, slot 0
     * included. match 0 accepts any flags, and every exclude bit must be clear.
     */
    public final Actor findCollider(int match, int exclude) {
        for (int k = 0; k < 32; k++) {
            if (entities[k].alive && entities[k] != this &&
                    (match == 0 || (entities[k].flags & match) != 0) && (entities[k].flags & exclude) == 0 &&
                    entities[k].posX + entities[k].hitLeft - this.hitRight <= this.posX &&
                    entities[k].posX + entities[k].hitRight - this.hitLeft >= this.posX &&
                    entities[k].posY + entities[k].hitTop - this.hitBottom <= this.posY &&
                    entities[k].posY + entities[k].hitBottom - this.hitTop >= this.posY) {
                return entities[k];
            }
        }
        return null;
    }

    /**
     * Edges are inclusive, so a box that only shares an edge with the rectangle counts. Returns
     * the first match in slot order.
     */
    public static Actor findAt(int match, int exclude, int x1, int y1, int x2, int y2) {
        for (int k = 0; k < 32; k++) {
            if (entities[k].alive &&
                    (match == 0 || (entities[k].flags & match) != 0) && (entities[k].flags & exclude) == 0 &&
                    entities[k].posX + entities[k].hitLeft <= x2 && entities[k].posX + entities[k].hitRight >= x1 &&
                    entities[k].posY + entities[k].hitTop <= y2 && entities[k].posY + entities[k].hitBottom >= y1) {
                return entities[k];
            }
        }
        return null;
    }

    /**
     * Runs the same test as findAt against one given actor; a dead actor never matches.
     */
    public static boolean overlaps(int match, int exclude, int x1, int y1, int x2, int y2, Actor e) {
        if (e.alive &&
                (match == 0 || (e.flags & match) != 0) && (e.flags & exclude) == 0 &&
                e.posX + e.hitLeft <= x2 && e.posX + e.hitRight >= x1 &&
                e.posY + e.hitTop <= y2 && e.posY + e.hitBottom >= y1) {
            return true;
        }
        return false;
    }

    /**
     * Applies findCollider's rule to one actor; it is false for this actor itself and for a dead
     * one.
     */
    public final boolean collidesWith(int match, int exclude, Actor other) {
        if (other.alive && this != other &&
                (match == 0 || (other.flags & match) != 0) && (other.flags & exclude) == 0 &&
                other.posX + other.hitLeft - this.hitRight <= this.posX &&
                other.posX + other.hitRight - this.hitLeft >= this.posX &&
                other.posY + other.hitTop - this.hitBottom <= this.posY &&
                other.posY + other.hitBottom - this.hitTop >= this.posY) {
            return true;
        }
        return false;
    }

    /**
     * Callers treat the result as a 0-255 angle, shifting it left by 8 for a heading or masking it
     * with 255 for bullets.
     */
    private int angleTo(Actor e) {
        return ResourceReader.angleBetween(this.posX, this.posY, e.posX, e.posY);
    }

    /**
     * Marks direct children dead whether or not they were alive; their own children keep the owner
     * link.
     */
    private void clearChildren() {
        for (int i = 0; i < 32; i++) {
            if (entities[i].owner == this) {
                entities[i].alive = false;
            }
        }
    }

    private int countChildren() {
        int count = 0;
        for (int i = 0; i < 32; i++) {
            if (entities[i].alive && entities[i].owner == this) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the lowest slot of a live direct child, or 32, the spare slot's index, when there is
     * none.
     */
    public final int findChildSlot() {
        for (int i = 0; i < 32; i++) {
            if (entities[i].alive && entities[i].owner == this) {
                return i;
            }
        }
        return 32;
    }

    //the current position becomes the offset from the new owner
    private void attachTo(Actor newOwner) {
        owner = newOwner;
        // Must be called right after spawning, because the spawn position is reused as the offset.
        // An offset of (0, 0) puts the child exactly on its owner.
        velX = posX;
        velY = posY;
        posX = newOwner.posX + velX;
        posY = newOwner.posY + velY;
    }

    /**
     * Starts script row i at step 0 after i2 frames of waiting. Until the first step is read, the
     * previous targets stay in force.
     */
    public final void setScript(int i, int i2) {
        scriptId = (short) (i & 65535);
        scriptPos = 0;
        scriptWait = (short) (i2 & 65535);
    }

    /**
     * Each step is five shorts: target heading and turn rate as byte angles shifted by 8, target
     * speed, speed step and wait frames. A turn rate of 0 snaps the heading at once. At the -1
     * terminator scriptPos stops advancing, so the last targets remain. Example: step 100, 1,
     * 12288, 2048, 40 sets target heading 25600, turns 256 per frame, ramps speed to 12288 by 2048
     * and then waits 40 frames.
     */
    private void runScript() {
        if (scriptId > -1) {
            if (scriptWait > 0) {
                scriptWait--;
                return;
            }
            if (scriptTable[scriptId][scriptPos] != -1) {
                targetHeading = (scriptTable[scriptId][scriptPos++]) << 8;
                turnRate = scriptTable[scriptId][scriptPos++] << 8;
                if (turnRate == 0) {
                    heading = targetHeading;
                }
                targetSpeed = scriptTable[scriptId][scriptPos++];
                speedStep = scriptTable[scriptId][scriptPos++];
                scriptWait = (short) (scriptTable[scriptId][scriptPos++] & 65535);
            }
        }
    }

    static {
        // Row numbers are the ids given to setScript. Row 0 traced: heading snaps to 20480 and
        // speed rises to 12288 in 6 steps of 2048. After 40 frames of waiting the heading turns
        // 256 per frame toward 25600, which it reaches after 20 frames under flag 1.
        scriptTable = new short[][]{
                {80, 0, 12288, 2048, 40, 100, 1, 12288, 2048, 40, -1},
                {69, 0, 12288, 2048, 40, 205, 2, 12288, 2048, 20, 80, 3, 12288, 2048, 20, -1},
                {100, 0, 12288, 2048, 40, 70, -1, 12288, 2048, 40, -1},
                {80, 0, 12288, 2048, 50, 100, 5, 9216, -512, 16, 40, -3, 12288, 2048, 20, -1},
                {69, 0, 12288, 2048, 50, 205, 5, 9216, -512, 40, 40, -3, 12288, 2048, 20, -1},
                {69, 0, 12288, 2048, 30, 115, 2, 12288, 2048, 20, 80, -3, 12288, 2048, 20, -1},
                {96, 0, 12288, 2048, 40, 36, -3, 12288, 2048, 19, 220, -4, 13312, 512, 15, 64, 3, 13312, 0, 40, -1},

                {40, 0, 12288, 2048, 40, -1}, {}, {},

                {176, 0, 12288, 2048, 40, 156, -1, 12288, 2048, 40, -1},
                {187, 0, 12288, 2048, 30, 51, -2, 12288, 2048, 20, 176, -3, 12288, 2048, 20, -1},
                {166, 0, 12288, 2048, 40, 186, 1, 12288, 2048, 40, -1},
                {176, 0, 12288, 2048, 50, 51, -5, 9216, -512, 40, 216, 3, 12288, 2048, 20, -1},
                {187, 0, 12288, 2048, 50, 166, -5, 9216, -512, 20, 216, 3, 12288, 2048, 20, -1},
                {187, 0, 12288, 2048, 30, 141, -2, 12288, 2048, 20, 176, 3, 12288, 2048, 20, -1},
                {160, 0, 12288, 2048, 40, 220, 3, 12288, 2048, 19, 36, 4, 13312, 512, 15, 192, -3, 13312, 0, 40, -1},

                {}, {}, {},
                {128, 0, 12288, 2048, 60, 200, 5, 12288, 2048, 20, 0, 5, 12288, 2048, 40, -1},
                {128, 0, 12288, 2048, 60, 40, 6, 12288, 2048, 80, -1},
                {128, 0, 12288, 2048, 40, 170, 3, 12288, 2048, 80, -1},
                {180, 0, 12288, 2048, 40, 80, 3, 12288, 2048, 80, -1},

                {128, 0, 12288, 2048, 80, 0, 5, 12288, 2048, 80, -1},
                {128, 0, 12288, 2048, 60, 56, 5, 12288, 2048, 20, 0, 5, 12288, 2048, 40, -1},
                {128, 0, 12288, 2048, 60, 216, -6, 12288, 2048, 80, -1},
                {128, 0, 12288, 2048, 40, 86, -3, 12288, 2048, 80, -1},
                {76, 0, 12288, 2048, 40, 176, -3, 12288, 2048, 80, -1},
                {128, 0, 12288, 2048, 80, 0, -5, 12288, 2048, 80, -1},

                {0, 0, 2560, 256, 1, -1},
                {0, 0, 2816, 256, 1, -1},
                {0, 0, 3072, 256, 1, -1},
                {0, 0, 3328, 256, 1, -1},
                {0, 0, 3584, 256, 1, -1},

                {100, -1, 8192, 2048, 50, -1},
                {140, -1, 8192, 2048, 50, -1},

                {0, 0, 5120, 256, 1, -1},

                {20, 0, 8192, 2048, 50, -1},
                {236, 0, 8192, 2048, 50, -1},
                {80, 0, 8192, 2048, 40, 30, -1, 8192, 2048, 50, -1},
                {70, 0, 8192, 2048, 50, 110, 1, 8192, 2048, 40, -1},
                {176, 0, 8192, 2048, 40, 100, -1, 8192, 2048, 40, -1},
                {166, 0, 8192, 2048, 40, 70, 1, 8192, 2048, 40, -1},

                {0, 0, 2304, 256, 1, -1},

                {64, 0, 768, 256, 1, -1},
                {0, 0, 768, 256, 1, -1},
                {64, 0, 0, 256, 1, -1},
                {96, 0, 0, 256, 1, -1},

                {96, 0, 8192, 2048, 40, -1},
                {160, 0, 8192, 2048, 40, -1},
                {128, 0, 8192, 2048, 40, -1},
                {0, 0, 8192, 2048, 40, -1},
                {70, 0, 8192, 2048, 40, -1},
                {185, 0, 8192, 2048, 40, -1},
                {32, 0, 8192, 2048, 40, -1},
                {224, 0, 8192, 2048, 40, -1},

                {0, 0, -1024, -256, 1, -1},
                {0, 0, 0, 16, 1, -1},
                {0, 0, 2048, 128, 1, -1},
                {0, 0, 0, -128, 1, -1},
                {0, 0, 2048, 1024, 1, -1},
                {0, 0, 4096, 16, 1, -1},
                {192, 0, 768, 256, 1, -1},

                {0, 0, 1024, 256, 1, -1},
                {0, 0, -1024, -256, 1, -1},
        };

        // Rows are indexed by spawnDefault's row argument, not by kind, and setHealth scales the
        // health column. Row 0's flags of 1075 are 1024, 32, 16, 2 and 1: shadow pass, bullet
        // hits, turn frames, heading-driven velocity and turns that stop at the target.
        typeTable = new int[][]{
                {1, 35, 35, 0, 1075, 0, 0, -8, -8, 8, 8, 10},
                {2, 73, 73, 0, 1059, 0, 0, -10, -10, 10, 10, 30},
                {3, 74, 74, 0, 1122, 0, 0, -14, -8, 14, 8, 80},
                {4, 74, 74, 0, 1122, 0, 0, -14, -8, 14, 8, 160},
                {5, -1, -1, 0, 32, 0, 0, -8, -8, 8, 8, 100},

                {6, 163, 163, 2, 1156, 0, 0, -8, -8, 8, 8, 0},
                {7, 108, 108, 0, 2370, 0, 0, -8, -80, 8, -8, 100},
                {8, 179, 179, 0, 608, 0, 0, -8, -8, 8, 8, 100},
                {9, 118, 118, 0, 2400, 0, 0, -8, -8, 8, 8, 100},
                {10, 120, 120, 0, 2370, 0, 0, -8, -8, 8, 8, 200},

                {11, 121, 121, 0, 609, 0, 0, -8, -8, 8, 8, 100},
                {12, 126, 126, 0, 2400, 0, 0, -8, -8, 8, 8, 100},
                {13, 128, 129, 1, 11, 0, 0, -8, -8, 8, 8, 100},
                {14, 130, 130, 0, 2400, 0, 0, -8, -8, 8, 8, 100},
                {15, 132, 132, 0, 2412, 0, 0, -8, -8, 8, 8, 100},

                {16, 135, 135, 0, 2412, 0, 0, -8, -8, 8, 8, 100},
                {17, 128, 129, 1, 43, 0, 0, -1, -1, 1, 1, 100},
                {32, 186, 186, 0, 2306, 0, 0, -1, -80, 8, -8, 0},
                {19, 130, 130, 0, 2400, 0, 0, -8, -8, 8, 8, 100},
                {20, 144, 152, 5, 12, 0, 0, -30, -30, 30, 30, 100},

                {21, 153, 153, 1, 2412, 0, 0, -8, -8, 8, 8, 200},
                {22, 158, 158, 0, 2402, 0, 0, -16, -80, 16, -8, 100},
                {23, 160, 160, 0, 2336, 0, 0, -8, -8, 8, 8, 100},
                {24, 164, 164, 2, 1156, 0, 0, -8, -8, 8, 8, 0},
                {25, 165, 165, 2, 1156, 0, 0, -8, -8, 8, 8, 0},

                {26, 166, 166, 2, 1156, 0, 0, -8, -8, 8, 8, 0},
                {27, 167, 167, 2, 1156, 0, 0, -8, -8, 8, 8, 0},
                {28, 168, 168, 2, 1156, 0, 0, -8, -8, 8, 8, 0},
                {29, 169, 169, 2, 1156, 0, 0, -8, -8, 8, 8, 0},
                {30, 171, 171, 0, 1024, 0, 0, -30, -10, 30, 10, 70},

                {31, 172, 172, 0, 1122, 0, 0, -30, -8, 30, 8, 1500},
                {33, 187, 187, 0, 2370, 0, 0, -8, -80, 8, -8, 3000},
                {34, 191, 191, 1, 2380, 0, 0, -8, -8, 8, 8, 250},
                {35, 189, 189, 0, 2370, 0, 0, -16, -16, 16, 16, 2000},
                {36, 190, 190, 0, 609, 0, 0, -8, -8, 8, 8, 2000},

                {37, 0, 0, 0, 1024, 0, 0, -8, -8, 8, 8, 0},
        };

        spawnTable = new short[][]{
                {1, 0, 0, 2, 4, 18, 0, 0, -1},
                {1, 0, 0, 2, 5, 16, 0, 1, -1},
                {1, 0, 0, 1, 6, 16, 0, 2, -1},
                {1, 0, 0, 1, 6, 16, 0, 3, -1},
                {1, 0, -2, 3, 6, 16, 0, 4, -1},
                {1, 0, 0, 4, 6, 16, 0, 5, -1},
                {1, 0, 0, 3, 6, 16, 0, 6, -1},
                {1, 0, 0, 0, 6, 16, 0, 7, -1},
                {1, 0, 0, 0, 6, 16, 0, 8, -1},
                {1, 0, 0, 0, 6, 16, 0, 9, -1},
                {1, 0, 0, 0, 4, 24, 0, 10, -1},
                {1, 0, 0, 3, 6, 16, 0, 11, 26},
                {1, 0, 0, 0, 6, 16, 0, 12, -1},
                {1, 0, 0, 0, 6, 16, 0, 13, -1},
                {1, 0, 0, 0, 6, 16, 0, 14, -1},
                {1, 0, 0, 2, 6, 16, 0, 15, -1},
                {1, 0, 0, 0, 6, 16, 0, 16, -1},
                {1, 0, 0, 0, 6, 16, 0, 17, -1},
                {1, 0, 0, 0, 6, 16, 0, 18, -1},
                {1, 0, 0, 0, 6, 16, 0, 19, -1},
                {1, 0, 0, -2, 6, 16, 0, 20, -1},
                {1, 0, 0, -2, 6, 16, 0, 21, -1},
                {1, 0, 0, -2, 6, 16, 0, 22, -1},
                {1, 0, 0, 5, 6, 16, 0, 23, -1},
                {1, 0, 0, -2, 6, 16, 0, 24, -1},
                {1, 0, 0, -2, 6, 16, 0, 25, -1},
                {1, 0, 0, -2, 6, 16, 0, 26, -1},
                {1, 0, 0, -2, 6, 16, 0, 27, -1},
                {1, 0, 0, 5, 6, 16, 0, 28, -1},
                {1, 0, 0, -2, 6, 16, 0, 29, -1},
                {0, 3, 0, 12, 30, -1},
                {0, 3, 0, 12, 31, -1},
                {0, 3, 0, 12, 32, -1},
                {0, 3, 0, 12, 33, -1},
                {0, 3, 0, 12, 34, -1},
                {0, 3, 0, 12, 37, -1},
                {0, 3, 0, -1, 64, -1},
                {},
                {1, 1, 0, 11, 4, 24, 8, 38, -1},
                {1, 1, 0, 11, 4, 24, 8, 39, -1},
                {1, 1, 0, 4, 4, 24, 8, 40, -1},
                {1, 1, 0, 4, 4, 24, 8, 41, -1},
                {1, 1, 0, 2, 4, 24, 8, 42, -1},
                {1, 1, 0, 4, 4, 24, 8, 43, -1},
                {1, 1, 0, -1, 4, 24, 8, 35, -1},
                {1, 1, 0, -1, 4, 24, 8, 36, -1},
                {4, 0, 4096},
                {4, 1, 5632},
                {4, 2, 4352},
                {4, 3, 4608},
                {4, 4, 4864},
                {4, 5, 5120},
                {4, 6, 5376},
                {0, 6, 0, 0, 44, -1},
                {0, 8, 0, 0, -1, -1},
                {0, 9, 0, 0, 45, -1},
                {0, 5, 0, 0, -1, -1},
                {0, 11, 0, 0, -1, -1},
                {0, 12, 0, 0, -1, -1},
                {0, 13, 0, 0, -1, -1},
                {0, 14, 0, 0, -1, -1},
                {0, 15, 0, 0, -1, -1},
                {0, 9, 0, 0, 46, -1},
                {0, 18, 0, 0, -1, -1},
                {5, 1, 10},
                {0, 19, 0, 0, -1, -1},
                {0, 20, 0, 0, -1, -1},
                {0, 21, 0, -1, 44, -1},
                {0, 22, 0, 0, 0, -1},
                {7, 29},
                {7, 30},
                {7, 31},
                {7, 32},
                {7, 33},
                {7, 34},
                {7, 35},
                {7, 36},
                {7, 37},
                {0, 0, 0, 0, 0, -1},
                {0, 0, 0, 0, 10, -1},
                {8},
                {9, 0, 10},
                {9, 1, 12},
                {9, 2, 17},
                {9, 3, 17},
                {9, 4, 10},
                {9, 5, 10},
                {0, 9, 0, 0, 47, -1},
                {0, 0, -2, 8, 7, -1},
                {0, 0, -1, 8, 7, -1},
                {0, 0, -2, 10, 7, -1},
                {10},
                {0, 23, 0, 0, -1, -1},
                {0, 24, 0, 0, -1, -1},
                {0, 26, 0, 0, -1, -1},
                {0, 28, 0, 0, -1, -1},
                {0, 25, 0, 0, -1, -1},
                {0, 11, 0, 0, -1, 26},
                {0, 1, 0, 0, 49, -1},
                {0, 1, 0, 0, 50, -1},
                {0, 1, 0, 0, 51, -1},
                {0, 1, 0, 11, 52, -1},
                {0, 1, 0, 2, 53, -1},
                {0, 1, 0, 2, 54, -1},
                {0, 1, 0, 7, 55, -1},
                {0, 1, 0, 7, 56, -1},
                {0, 8, 0, 0, -1, 25},
                {0, 8, 0, 0, -1, 26},
                {0, 8, 0, 0, -1, 24},
                {0, 8, 0, 0, -1, 28},
                {0, 11, 0, 0, -1, 25},
                {0, 11, 0, 0, -1, 28},
                {0, 11, 0, 0, -1, 24},
                {0, 11, 0, 0, -1, 5},
                {0, 11, 0, 0, -1, 5},
                {0, 9, 0, 0, 48, -1},
                {0, 9, 0, 0, 48, 5},
                {1, 0, 0, 2, 5, 16, 0, 1, 23},
                {1, 0, 0, 5, 6, 16, 0, 23, 23},
                {0, 9, 0, 0, 47, 23},
                {0, 9, 0, 0, 47, 5},
                {0, 1, 0, 0, 50, 28},
                {0, 9, 0, 0, 47, 25},
                {0, 9, 0, 0, 47, 26},
                {0, 14, 0, 0, -1, 23},
                {0, 14, 0, 0, -1, 5},
                {0, 14, 0, 0, -1, 28},
                {0, 14, 0, 0, -1, 25},
                {0, 14, 0, 0, -1, 26},
                {0, 14, 0, 0, -1, 24},
                {0, 20, 0, 0, -1, 23},
                {0, 20, 0, 0, -1, 5},
                {0, 20, 0, 0, -1, 26},
                {0, 20, 0, 0, -1, 25},
                {0, 22, 0, 0, 0, 23},
                {0, 22, 0, 0, 0, 5},
                {0, 22, 0, 0, 0, 26},
                {0, 22, 0, 0, 0, 25},
                {1, 0, 0, -2, 6, 16, 0, 26, 23},
                {0, 1, 0, 2, 54, 26},
                {0, 29, 0, 0, 33, -1},
                {0, 30, 0, -1, 57, -1},
                {11},
                {12},
                {7, 110},
                {16, 5},
                {5, 8, 10},
                {0, 17, 0, 0, 61, -1},
                {0, 31, 0, 0, 44, -1},
                {5, 8, 30},
                {0, 3, 0, 12, 33, 26},
                {7, 68},
                {0, 32, 0, 0, -1, -1},
                {0, 9, 0, 0, 63, -1},
                {0, 33, 0, 0, 44, -1},
                {0, 35, 0, 13, 0, -1},
                {0, 3, 0, 12, 37, 23},
                {0, 3, 0, -1, 64, 25},
                {0, 3, 0, 12, 37, 5},
                {0, 3, 0, -1, 64, 28},
                {0, 1, 0, 11, 52, 5},
                {0, 1, 0, 11, 52, 23},
                {0, 0, 0, 11, 37, -1},
                {0, 0, 0, -1, 64, -1},
                {0, 0, 0, -1, 64, 25},
                {0, 0, 0, -1, 64, 5},
                {0, 0, 0, -1, 64, 23},
                {0, 0, 0, -1, 64, 24},
                {5, 8, 14},
                {0, 30, 0, -1, 57, -1},
                {6, 8, 14},
        };
    }
}
