/*
 * Runs the game from one static class. runLoop repeats a fixed cycle: limit the frame rate, read
 * keys, step the current screen through updateScreen, then repaint; paint then draws according to
 * paintMode. Each screen is a small state machine on stage, timed by stageTime. setScreen switches
 * screens and restarts stage at 0, so each screen's stage 0 does its loading. Screens 9 and 10 are
 * a level in play: the player, map events, actors, bullets, effects and clouds are stepped in that
 * order each frame, then drawn in layers with a HUD. Positions are fixed point with 12 fractional
 * bits, and the per-level pools are parallel arrays that are allocated at level start and nulled
 * by unloadLevel.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game {

    /**
     * Set by drawFade on each frame a fade is drawn, and cleared at the start of each gameplay
     * paint.
     */
    public static boolean flashing = false;
    public static GameCanvas mainRunnable;
    /**
     * Loop condition of runLoop. It is cleared on screen 5 once the confirmed exit has slid out,
     * which ends the loop and shuts down ResourceReader.
     */
    public static boolean running;
    /**
     * paint draws nothing while this is false. setScreen assigns it from its third argument, and
     * screens set it true when they begin drawing.
     */
    public static boolean repaint;
    /**
     * True while a menu or message overlay covers play. While it is set, elapsedTime stops, the
     * camera sequence is not stepped and the HUD meter timers pause.
     */
    public static boolean transitioning;
    public static boolean aimingBomb;
    public static boolean targetInRange;
    public static boolean canFire;
    /**
     * Bit field. Bit 1 is set while the camera lock sequence runs; it blocks rockets, missiles,
     * bombs and special moves. Bit 2 is set by a roll and bit 4 by a loop, and event type 9 tests
     * and clears them. Events of type 5 and 6 branch on whatever bits their table entry names.
     */
    public static short flags;
    /**
     * Selects the branch of updateScreen, while paintMode selects the branch of paint. Every
     * setScreen call in this class passes the same value for both.
     */
    public static int screenId;
    public static int paintMode; // painting mode (ex: menu, game)
    /**
     * Step counter inside the current screen. setScreen resets it to 0, so stage 0 of each screen
     * does its loading; the results screen also uses -1 and -2.
     */
    public static int stage;
    /**
     * Milliseconds since the current stage began, summed from frame time deltas. Timed steps wait
     * until it passes 700, 1000, 3000 or 5000.
     */
    public static long stageTime;
    /**
     * Play time for the 2 second waits in updateEvents. It only grows on screens 9 and 10 while no
     * overlay is up, and event type 16 resets it.
     */
    public static long elapsedTime;
    /**
     * Scripted sequence step. Event type 16 sets it, updateEvents acts at steps 2 and 4, and
     * dismissing message 111 or 112 advances it by one.
     */
    public static byte eventStep;
    public static int money;
    /**
     * Money held when the level started. It is copied back into money when a level is lost or
     * quit, and the results text uses it to show the earnings.
     */
    public static int savedMoney;
    /**
     * Money shown in the shop. After a purchase it counts down toward money one decimal place at a
     * time.
     */
    public static int displayedMoney;
    /**
     * Event type 9 checks compare it with 3, 2, 1 or lastSpawnCount, and each check resets it to
     * 0.
     */
    public static short killCount;
    /**
     * Set to 1 when a kind 26 pickup is collected. Event type 9 check 2 requires it, and check 1
     * clears it.
     */
    public static short missilePackTaken;
    public static short missiles; // current missiles left
    public static short bombs;
    public static short rockets; // current rockets left
    /**
     * Frames left in which right, left or down start a roll or a loop. Key 0 sets it to 16,
     * updatePlayer counts it down each frame, and it is held at 0 while the player is in state 5.
     */
    public static short specialCooldown;
    public static Image devImage;
    public static Image pubImage;
    public static Image licImage;
    public static Image pageImage;
    public static Image logoImage;
    public static Image redprintImage;
    public static Image blueprintImage;
    public static Image energyImage;
    public static Image introImage;
    public static Image flagsImage;
    public static Image mapImage;
    public static int blueprintHeight;
    public static int blueprintWidth;
    public static int flagWidth;
    public static int flagHeight;
    /**
     * Slide offsets for the four HUD counters: lives, missiles, bombs and rockets. Each play frame
     * a value eases toward its Target. At -12 the icon sits at x 164, on screen; at 12 it sits at
     * 188, past the right edge of the 176 px screen. The Timer counts frames until the target
     * switches back to 12.
     */
    public static short meterA;
    public static short meterATarget;
    public static short meterATimer;
    public static short meterC;
    public static short meterCTarget;
    public static short meterCTimer;
    public static short meterB;
    public static short meterBTarget;
    public static short meterBTimer;
    public static short meterD;
    public static short meterDTarget;
    public static short meterDTimer;
    /**
     * Added to cameraWorldY each play frame. It is negative, so the view moves up the map, and
     * -4096 moves one pixel per frame. It eases toward targetScrollSpeed by 128 per frame.
     */
    public static int scrollSpeed; // how fast the map scrolls
    public static int targetScrollSpeed;
    /**
     * Once the level end has stopped the scroll, this is added to the player's y each frame and
     * lowered by 384. The plane therefore leaves the screen upward with growing speed.
     */
    public static int verticalSpeed;
    public static boolean levelWon;
    /**
     * Level chosen on the map screen, 0 to 8. savedLevel keeps the last level started so the map
     * can reopen on it.
     */
    public static byte selectedLevel;
    public static byte savedLevel;
    /**
     * 1 to 3, set from upgrades 6 and 7. It decides whether a missile or bomb pickup gives 5, 7 or
     * 10.
     */
    public static byte weaponLevel;
    /**
     * Raised each time auto fire emits a volley, by 1, 2 or 3 depending on the formation.
     */
    public static short spawnCount;
    public static short bonusCount;
    public static short groundKills;
    public static short airKills;
    public static short groundTargets;
    public static short airTargets;
    /**
     * String index of the last in-level message. If it is 111 or 112, dismissing the message
     * advances eventStep.
     */
    public static int pendingCode;
    /**
     * Drift applied to the player's x in state 6 when no side key is held. It eases toward
     * 8192/(6-depth) by an eighth of the gap per frame.
     */
    public static int slideOffset;
    /**
     * 0 when idle and 1 once a rocket is fired. Once it is above 1, updatePlayer counts it up and
     * grows a blast around searchX/searchY every 16 frames, resetting it when it reaches 80.
     */
    public static int bombTimer;
    public static int searchX;
    public static int searchY;
    /**
     * Frames of screen shake left. updateMapEvents counts it down and adds the matching
     * shakeOffsets entry to the view x.
     */
    public static int shakeTimer;
    // levels unlocked by finishing each level
    public static final byte levelUnlocks[][] = {{
            1
        }, {
            2, 5
        }, {
            3, 6
        }, {
            4, 7
        }, {}, {}, {}, {}, {}
    };
    /**
     * Level being played, 0 to 8. Level 0 hides the money counter, starts with no weapons or
     * escorts and skips the shop. Level 8 scrolls three times faster and has its own ending.
     */
    public static int levelId = 4;
    public static Graphics screenGraphics;
    public static short fadeStep;
    public static short fadeTarget;
    public static boolean fading;
    /**
     * Nine x,y pairs, one per level 0 to 8, given in percent of the map image's width and height.
     */
    public static final byte nodeCoords[] = {
            28, 49, 24, 40, 33, 38, 46, 45, 62, 36, 
            16, 37, 42, 41, 76, 35, 68, 28
        };
    /**
     * Camera sequence state: camStateRise, camStateHold, camStateRetreat or camStateIdle. While it
     * is idle, drawAim and updateCamera do nothing and auto fire is allowed again.
     */
    public static byte cameraState;
    public static byte camStateRise = 0;
    public static byte camStateHold = 1;
    public static byte camStateRetreat = 3;
    public static byte camStateIdle = -1;
    /**
     * Camera position in world fixed point; 614400 is 150 px across.
     */
    public static int cameraX = 614400;
    public static int cameraDriftX;
    public static int cameraVelX;
    public static int cameraY;
    public static int cameraTargetVelY;
    public static int cameraVelY;
    /**
     * Ring buffer of the last 32 camera positions, written by updateCamera. pathIndex is the next
     * slot to write, which also holds the oldest entry, so while holding, the drawn cone trails
     * the camera by 32 frames.
     */
    public static int[] pathX = new int[32];
    public static int[] pathY = new int[32];
    public static int pathIndex;
    /**
     * Pixel offset added to the cone's y. It eases toward altitudeTarget, falling by 1 per frame
     * and rising by a 32nd of the gap kept between 1 and 3.
     */
    public static int altitude = 0;
    public static int altitudeTarget = 100;
    /**
     * Current and wanted height in pixels of the sight bar drawn above the player. It grows to
     * sightMax while the camera holds and shrinks to 0 on retreat.
     */
    public static int sightLen;
    public static int sightTarget;
    public static int sightMax = 16;
    public static int aimX;
    public static int aimY;
    /**
     * Consecutive frames the player's sight point has stayed inside the cone. At 20 the offset is
     * stored; above 20 the player is held to the cone and energy refills.
     */
    public static int lockCount = 0;
    public static int lockOffX;
    public static int lockOffY;
    /**
     * Scratch value reused by many methods of this class.
     */
    public static int tmp;
    public static final byte menuTable[][] = {
            {8, 6, 1, 0, 1, -1}, {7, 0, 2, 0, 1, -1}, {9, 1, 3, 1, -1, -1, 16},
            {10, 2, 4, 2, 23, -1}, {11, 3, 5, 2, 23, -1}, {12, 4, 6, 1, -1, -1, 6}, {13, 5, 0, 0, 1, -1}, {},
            {8, 11, 9, 0, 1, -1}, {10, 8, 10, 2, 23, -1}, {11, 9, 11, 2, 23, -1}, {13, 10, 8, 0, 1, -1},
            {-1, -1, -1, 1, -1, -1, 117}, {72, 20, 14, 1, 89, 2, 116}, {73, 13, 15, 1, 89, 2, 116},
            {74, 14, 16, 1, 89, 2, 116}, {75, 15, 17, 1, 89, 2, 116}, {76, 16, 18, 1, 89, 2, 116},
            {77, 17, 19, 1, 89, 2, 116}, {78, 18, 20, 1, 89, 2, 116}, {79, 19, 13, 1, 89, 2, 116},
            {93, 22, 22, 1, 1, 2, 96}, {94, 21, 21, 1, 1, 2, 97}, {98, -1, -1, 0, 91, 92}, {99, -1, -1, 0, 91, 92},
            {95, -1, -1, 1, 91, 92, 116}, {100, -1, -1, 1, 1, -1, 116}, {109, -1, -1, 0, 91, 92}
        };
    /**
     * Menu to apply once the current one has slid out; handleMenuInput passes it to setMenu.
     */
    public static byte menuNext = 0;
    public static byte menuState = 0;                       // menu screen value #
    /**
     * Menu that was active before the last gotoMenu. The shop uses it to find which upgrade page
     * led to confirm page 25.
     */
    public static byte prevMenuState = 0;
    /**
     * First visible text line of a scrolling box. scrollMax is the text's '|' count and scrollStep
     * is the number of lines shown minus one.
     */
    public static byte scrollPos = 0;
    public static byte scrollMax = 0;
    public static byte scrollStep = 0;
    /**
     * True while a menu switch is sliding; handleMenuInput ignores keys until the new menu rests
     * at x 0.
     */
    public static boolean menuPending = true;
    /**
     * Upgrade prices, indexed by shop page: menu id minus 13.
     */
    public final static int upgradePrices[] = {
            9990, 49990, 19990, 99990, 4990, 7990, 14990, 79990
        };
    /**
     * x of the logo image. introY is the x it slides toward at 24 px per frame, so setting introY
     * to -176 slides the logo off to the left.
     */
    public static int introX;
    public static int introY;
    /**
     * Bottom-right anchor of the background image in fixed point. It moves by viewVelX/viewVelY
     * until the viewMax limits are reached.
     */
    public static int viewX;
    public static int viewMaxX;
    public static int viewVelX;
    public static int viewY;
    public static int viewMaxY;
    public static int viewVelY;
    public static int menuSpacing = 4;
    public static int panelPad = 6;
    public static int panelX;
    public static int panelTargetX;
    public static int panelX2;
    public static int panelTargetX2;
    public static int menuX;
    public static int menuTargetX;
    public static int rowX;
    public static int rowTargetX;
    public static int boxHeight;
    public static int topRowX;
    public static int topRowTargetX;
    /**
     * Off-screen and on-screen slide positions. offLeftX and offTopX are -180, onRightX and
     * centerX are 208, rowY is 81 and listY is 119.
     */
    public final static int offLeftX = -(152 + menuSpacing + 24);
    public final static int offLeftX2 = -(152 + menuSpacing + 24);
    public final static int onRightX = 176 + menuSpacing * 2 + 24;
    public final static int rowY = 180 - (83 + (menuSpacing << 2));
    public final static int centerX = 176 + menuSpacing * 2 + 24;
    public final static int offTopX = -(152 + menuSpacing + 24);
    public final static int listY = 80 + menuSpacing * 4 + 23;
    /**
     * y positions and targets of the two bottom soft-key panels, and the string indices they show.
     */
    public static int dlgY2;
    public static int dlgY1;
    public static int dlgTargetY2;
    public static int dlgTargetY1;
    public static int dlgText2;
    public static int dlgText1;
    /**
     * String indices for the left and right soft-key panels. -1 hides a panel, and on the left -2
     * shows a fixed OK label.
     */
    public static int rightHint;
    public static int leftHint;
    /**
     * Entity slot 0. startLevel sets it and unloadLevel clears it.
     */
    public static Actor player;
    /**
     * Entity used by state 6, the key 0 check and event type 16. Its health bar is drawn on levels
     * 5 and 7.
     */
    public static Actor enemyTarget;
    /**
     * Damage the player deals by touching an enemy: 10, 20 or 30 from upgrades 2 and 3.
     * bulletDamage is what an enemy bullet takes from the player.
     */
    public static short meleeDamage;
    public static short bulletDamage;
    /**
     * Fire pattern 0 to 6, raised by kind 24 pickups. formationCooldown counts frames to the next
     * volley and is reloaded from formationDelay, which is 13, 10 or 8.
     */
    public static short formation;
    public static short formationCooldown;
    public static short formationDelay;
    /**
     * Frames of invulnerability left: 32 after a hit, 96 after a respawn.
     */
    public static byte hitCooldown;
    public static byte lives;
    /**
     * Player energy in fixed point. 4194304 is full and shows 16 pips (energy >> 18). It drains
     * 512 per frame, so a full bar lasts 8192 frames without pickups.
     */
    public static int energy;
    /**
     * animFrame at which a roll ends: 17 for a right roll, 9 for a left roll.
     */
    public static int turnTarget;
    public static final short swayTable[] = {
            192, 128, 64, 0, 0, -64, -128, -192, -256, -192, -128, -64, 0, 64, 128, 192, 256
        };
    /**
     * Bullet pool of 48 parallel slots, where a bulletLife of 0 marks a free slot. x is in world
     * space and y in screen space, as drawBullets shows.
     */
    public static int[] bulletX;
    public static int[] bulletY;
    public static int[] bulletVX;
    public static int[] bulletVY;
    public static byte[] bulletKind;
    public static short[] bulletLife;
    public static byte[] bulletAnim;
    public static int spriteId;
    /**
     * Cloud tile sheet of 24 px tiles, cloudCols per row, and a pool of 6 clouds in which
     * cloudKind -1 marks a free slot.
     */
    public static Image cloudsImage;
    public static int cloudCols;
    public static int cloudX[];
    public static int[] cloudY;
    public static byte[] cloudKind;
    public static int[] cloudSpeed;
    /**
     * One row per cloud kind: column count, row count, then that many 24 px tile indices into
     * cloudsImage, row by row, with -1 for an empty cell. Kind 0 is 5 columns by 4 rows, so 20
     * indices follow.
     */
    public static final byte cloudFrames[][] = {
        {
            5, 4, 0, 1, 2, 3, -1, 4, 5, 6,
            7, 8, -1, 9, 10, 11, 12, -1, -1, 13,
            14, 15
        }, {
            5, 3, 16, 17, 18, 19, 20, 21, 22, 23,
            24, -1, 25, 26, 27, -1, -1
        }, {
            1, 1, 28
        }, {
            2, 2, 29, 30, 31, 32
        }, {
            2, 2, 33, 34, 35, 36
        }, {
            2, 2, 37, 38, 39, 40
        }, {
            3, 2, 41, 42, 43, 44, 45, -1
        }
    };
    private static int tmpCloudX;
    private static int tmpCloudY;
    private static int tmpCloudIdx;
    /**
     * Effect pool of 33 parallel slots, of which only 0 to 31 are scanned. Slot 32 absorbs writes
     * when spawnEffectFull finds no free slot. fxFrame -1 marks a free slot. fxOwner -1 means a
     * fixed position; otherwise fxX/fxY are a pixel offset from that entity.
     */
    public static int[] fxX;
    public static int[] fxY;
    public static int[] fxVX;
    public static int[] fxVY;
    public static byte[] fxAnim;
    public static byte[] fxFrame;
    public static byte[] fxDelay;
    public static byte[] fxDelayMax;
    public static byte[] fxOwner;
    /**
     * Sprite sequence per effect animation, read by entry. -1 ends and frees the effect, -2 loops
     * to the first entry, -3 draws a short line instead of a sprite, and -4 is a frame with
     * nothing drawn.
     */
    public static final short frameSeq[][] = {
            {
                44, 45, 46, 47, 48, 49, -1
            }, {
                54, 55, 56, 57, 58, 59, -1
            }, {
                78, 79, 80, 81, 82, -2
            }, {
                63, 64, 65, -2
            }, {
                66, 67, 68, 69, 70, 71, 72, -1
            }, {
                -3, -3, -3, -3, -3, -3, -3, -3, -3, -3,
                -3, -1
            }, {
                84, 85, 86, 87, 88, 89, 90, 91, -1
            }, {
                92, 93, 94, 95, 96, -1
            }, {
                97, 98, 99, 100, 101, -1
            }, {
                102, 103, 104, 105, 106, 107, -1
            }, {
                110, 111, 112, -2
            }, {
                113, 114, 115, 116, 117, -2
            }, {
                139, 140, 141, 142, -1
            }, {
                43, 42, 41, -1
            }, {
                60, 61, -2
            }, {
                -4, 139, 140, 141, 142, -1
            }, {
                -4, -4, 139, 140, 141, 142, -1
            }, {
                122, 123, 124, 125, -2
            }, {
                173, 173, 173, 173, -1
            }, {
                174, 174, 174, 174, -1
            }, {
                175, 175, 175, 175, -1
            }, {
                176, 176, 176, 176, -1
            }, {
                177, 177, 177, 177, -1
            }, {
                178, 178, 178, 178, -1
            }
        };
    /**
     * Six spawner slots. Each releases npcCount actors of npcKind at npcX/npcY: the first after
     * npcDelay frames, the rest npcStartDelay frames apart. npcLife -1 marks a free slot.
     */
    public static int[] npcX;
    public static int[] npcY;
    public static byte[] npcStartDelay;
    public static byte[] npcDelay;
    public static byte[] npcKind;
    public static byte[] npcCount;
    public static byte[] npcLife;
    public static byte[] npcScript;
    public static short[] npcDrop;
    public static byte lastSpawnCount;
    /**
     * Top-left of the view. x is in world fixed point and y in map fixed point, and y decreases as
     * the level scrolls.
     */
    public static int cameraWorldX;
    public static int cameraWorldY;
    /**
     * Tile indices, mapCols per row, stored row by row. For each event the arrays hold its world
     * y, tile column and spawn table index; mapEventIdx is the next event to fire, taken in array
     * order.
     */
    public static byte[] mapTiles;
    public static int[] mapEventPos;
    public static byte[] mapEventX;
    public static byte[] mapEventType;
    public static int mapEventIdx;
    public static int mapCols;
    public static int mapRows;
    public static int mapPixelW;
    public static Image mapSheet;
    public static int tilesPerRow;
    private static boolean mapScrolled;
    /**
     * Off-screen image of 216 x 264 px, holding 9 x 11 tiles. Its rows form a vertical ring whose
     * top shown row is at viewOffY.
     */
    public static Image mapBuffer;
    public static Graphics bufferGraphics;
    public static int lastTileRow;
    public static int viewOffX;
    public static int viewOffY;
    /**
     * (tile, replacement) pairs for each tile set, sorted by tile and passed to remapTiles.
     */
    public static final short remapSea[] = {
            14, 0, 87, 0, 92, 0, 93, 0, 94, 0, 
            95, 0, 110, 0, 116, 0
        };
    public static final short remapCity[] = {
            111, 0, 113, 0, 114, 0, 115, 0, 119, 0,
            120, 0, 130, 0, 131, 0, 133, 0, 144, 0, 
            145, 0, 146, 0, 152, 0, 153, 0, 154, 0, 
            155, 0, 156, 0, 157, 0, 158, 0, 159, 0, 
            160, 0, 161, 0, 162, 0, 168, 0, 172, 0, 
            174, 0, 175, 0, 176, 0, 177, 0, 178, 0, 
            179, 0, 180, 0, 181, 0, 182, 0, 183, 0, 
            184, 0, 185, 0, 186, 0, 187, 0, 188, 0, 
            189, 0, 190, 0, 191, 0, 195, 0, 197, 0, 
            202, 0, 210, 0, 215, 0, 216, 0, 220, 0, 
            221, 0, 222, 0, 223, 0, 224, 105, 225, 0, 
            226, 0, 227, 0, 228, 0, 229, 0, 230, 0, 
            231, 0, 232, 0, 235, 0, 238, 0
        };
    public static final short remapSand[] = {
            9, 0, 15, 0, 16, 0, 33, 0, 37, 0, 
            108, 0, 109, 0, 110, 0, 111, 0, 124, 
            0, 125, 0, 130, 0, 132, 0, 134, 0, 137, 
            0, 139, 0, 140, 0, 154, 0, 158, 0, 159, 
            0, 160, 0, 161, 0, 179, 171, 180, 169
        };
    public static final short remapMountain[] = {
            88, 0, 89, 0, 90, 0, 91, 0, 92, 0, 
            94, 0, 95, 0, 96, 0, 97, 0, 98, 0, 99, 
            0, 100, 0, 101, 0, 103, 0, 106, 0, 107, 
            0, 112, 0, 113, 0, 114, 0, 115, 0, 116, 
            0, 117, 0, 118, 0, 138, 0, 140, 0, 141, 
            0, 150, 0, 157, 0, 158, 0, 169, 0, 170, 
            0, 174, 0, 175, 0, 185, 0
        };
    /**
     * Pixel offsets added to the view x while shakeTimer runs; the 13 entries form one swing.
     */
    public static final byte shakeOffsets[] = {
            0, 3, 5, 6, 5, 3, 0, -3, -5, -6, 
            -5, -3, 0
        };
    public static int tileIndex;
    public static int scrollTileX;
    public static int scrollTileY;
    public static int scrollOffX;
    public static int scrollOffY;
    public static int viewW;
    public static int viewH;
    public static int scrollBandIdx;
    private static int spriteFrame;
    private static int spriteOffX;
    private static int spriteOffY;
    private static int tmpX;
    private static int tmpY;
    private static int tmpX2;
    private static int tmpY2;

    /**
     * Runs on the calling thread until running is cleared. While the canvas is inactive it sleeps
     * 100 ms per pass.
     */
    public static void runLoop() {
        try {
            // If the intro picture fails to load, the error is ignored and paint skips the picture
            // because it checks for null.
            introImage = Image.createImage("/intro.png");
        } catch (Exception e1) {
        }
        mainRunnable = F16.device;
        running = true;
        ResourceReader.init();

        mapSheet = Image.createImage(384, 240);
        setScreen(0, 0, true);
        while (running) {
            if (GameCanvas.active) {
                GameCanvas.limitFrameRate();
                GameCanvas.updateKeys();
                ResourceReader.tick();
                // active is re-checked after each step, so no update or repaint runs once the
                // canvas turns inactive during a pass.
                if (GameCanvas.active) {
                    updateScreen(screenId);
                    if (GameCanvas.active) {
                        mainRunnable.repaintNow();
                    }
                }
                continue;
            }
            try {
                Thread.sleep(100L);
            } catch (Exception e1) {
            }
        }
        // Painting is switched off before ResourceReader is shut down.
        repaint = false;
        ResourceReader.shutdown();
    }

    /**
     * Steps one frame of the given screen. Timed steps compare stageTime with a wait, and a screen
     * ends by calling setScreen, which starts the next one at stage 0.
     */
    private static void updateScreen(int screen) {
        // The frame time is added before any branch, so every wait is measured in real
        // milliseconds.
        stageTime += GameCanvas.lastFrameTime - GameCanvas.prevFrameTime;
        if ((screenId == 9 || screenId == 10) && !transitioning) {
            elapsedTime += GameCanvas.lastFrameTime - GameCanvas.prevFrameTime;
        }
        switch (screen) {
            // Screen 0 picks a flag. Stage 0 loads the flag strip, stage 1 cycles with left/right
            // and accepts with select, and the last stage waits for the left panel to finish
            // sliding down.
            case 0:
                if (stage == 0) {
                    resetPanelPositions();
                    try {
                        flagsImage = Image.createImage("/flags.png");
                        // The strip holds one equal-width flag per flagSlots entry.
                        flagWidth = flagsImage.getWidth() / ResourceReader.flagSlots.length;
                        flagHeight = flagsImage.getHeight();
                    } catch (Exception e1) {
                    }
                    repaint = true;
                    stage++;
                    leftHint = -2;
                    return;
                }
                if (stage == 1) {

                    if (GameCanvas.anyPressed(GameCanvas.menuLeftKeys)) {
                        // Wraps from the first flag to the last and from the last back to the
                        // first.
                        if (--ResourceReader.flagIndex == -1) {
                            ResourceReader.flagIndex = (byte) (ResourceReader.flagSlots.length - 1 & 0xff);
                        }
                        break;
                    } else if (GameCanvas.anyPressed(GameCanvas.menuRightKeys)) {
                        if (++ResourceReader.flagIndex == ResourceReader.flagSlots.length) {
                            ResourceReader.flagIndex = 0;
                        }
                        break;
                    } else if (GameCanvas.anyPressed(GameCanvas.selectKeys)) {
                        stage++;
                        stageTime = 0L;
                        leftHint = -1;
                        return;
                    }
                    break;
                }
                // leftHint -1 made drawChoicePanels send the left panel below the screen, so
                // equality means that slide is over.
                if (dlgTargetY1 == dlgY1) {
                    setScreen(1, 1, false);
                    flagsImage = null;
                    return;
                }
                break;
            // Screen 1 asks about sound in menu 27. Select turns sound on and key 13 turns it off;
            // 700 ms later screen 2 starts.
            case 1:
                if (stage == 0) {
                    ResourceReader.loadStrings();
                    resetMenuState();
                    gotoMenu((byte) 27);
                    stageTime = 0L;
                    stage++;
                    repaint = true;
                    return;
                }
                if (stage == 1) {
                    if (GameCanvas.anyPressed(GameCanvas.selectKeys)) {
                        ResourceReader.soundOn = true;
                        stage++;
                        stageTime = 0L;
                        gotoMenu((byte) -1);
                    } else if (GameCanvas.isPressed((byte) 13)) {
                        ResourceReader.soundOn = false;
                        stage++;
                        stageTime = 0L;
                        gotoMenu((byte) -1);
                    }
                    // Called even when a choice was just made, so the slide started by gotoMenu
                    // proceeds in the same frame.
                    handleMenuInput();
                    return;
                }
                if (stage == 2 && stageTime > 700L) {
                    setScreen(2, 2, false);
                }
                break;
            // Screen 2 runs once. It saves settings, runs mainRunnable on a new thread of priority
            // 10 while sounds load and the first sound plays, clears GameCanvas.running, and then
            // waits until that thread is no longer alive before the splash pages start.
            case 2:
                ResourceReader.saveSettings();
                repaint = true;
                Thread thread;
                (thread = new Thread(mainRunnable)).setPriority(10);
                thread.start();
                ResourceReader.loadSounds();
                ResourceReader.playSound(0);
                setScreen(3, 3, false);
                GameCanvas.running = false;
                introImage = null;
                while (thread.isAlive()) ;
                return;

            // Screen 3 shows splash pages, 3 seconds each. Stage 1 shows licImage, stage 2
            // pubImage and stage 3 devImage; after that the images are dropped and screen 4
            // starts.
            case 3:
                if (stage == 0) {
                    byte data[];
                    pubImage = Image.createImage(data = ResourceReader.readResource("pub.png"), 0, data.length);
                    byte data2[];
                    licImage = Image.createImage(data2 = ResourceReader.readResource("lic.png"), 0, data2.length);
                    byte data3[];
                    devImage = Image.createImage(data3 = ResourceReader.readResource("dm.png"), 0, data3.length);
                    pageImage = licImage;
                    stage++;
                    stageTime = 0L;
                    repaint = true;
                }
                if (stageTime > 3000L) {
                    if (stage == 1) {
                        pageImage = pubImage;
                    } else if (stage == 2) {
                        pageImage = devImage;
                    } else {
                        setScreen(4, 4, false);
                        pubImage = null;
                        licImage = null;
                        devImage = null;
                        pageImage = null;
                        System.gc();
                        return;
                    }
                    stage++;
                    stageTime = 0L;
                }
                break;
            // Screen 4 loads the logo and background images, places the background, and opens the
            // main menu after 3 seconds.
            case 4:
                if (stage == 0) {
                    byte data[];
                    logoImage = Image.createImage(data = ResourceReader.readResource("logo.png"), 0, data.length);
                    byte data2[];
                    redprintImage = Image.createImage(data2 = ResourceReader.readResource("redprint.png"), 0, data2.length);
                    byte data3[];
                    blueprintImage = Image.createImage(data3 = ResourceReader.readResource("blueprint.png"), 0, data3.length);
                    blueprintWidth = blueprintImage.getWidth();
                    blueprintHeight = blueprintImage.getHeight();
                    initLevelView();
                    stageTime = 0L;
                    stage++;
                    repaint = true;
                    return;
                }
                if (stage == 1 && stageTime > 3000L) {
                    setScreen(5, 5, false);
                }
                break;

            // Screen 5 is the main menu. Its images are reloaded only if an earlier screen freed
            // them.
            case 5:
                if (stage == 0) {
                    fading = false;
                    if (logoImage == null || redprintImage == null || blueprintImage == null) {
                        byte data[];
                        logoImage = Image.createImage(data = ResourceReader.readResource("logo.png"), 0, data.length);
                        byte data2[];
                        redprintImage = Image.createImage(data2 = ResourceReader.readResource("redprint.png"), 0, data2.length);
                        byte data3[];
                        blueprintImage = Image.createImage(data3 = ResourceReader.readResource("blueprint.png"), 0, data3.length);
                    }
                    resetMenuState();
                    stageTime = 0L;
                    stage++;
                    repaint = true;
                    return;
                }
                if (stage == 1) {
                    // Menu 0 continues from saved progress: stage 2 waits for the slide and stage
                    // 3 opens the map.
                    if (menuState == 0 && GameCanvas.anyPressed(GameCanvas.selectKeys)) {
                        stage++;
                        stageTime = 0L;
                        gotoMenu((byte) -1);
                        return;
                    }
                    // Menu 1 starts fresh. With a save present, menu 23 asks to confirm the
                    // overwrite; without one, progress is reset and saved at once.
                    if (menuState == 1 && GameCanvas.anyPressed(GameCanvas.selectKeys)) {
                        if (ResourceReader.gameSaved) {
                            gotoMenu((byte) 23);
                        } else {
                            ResourceReader.resetProgress();
                            ResourceReader.gameSaved = true;
                            ResourceReader.saveSettings();
                            stage++;
                            stageTime = 0L;
                            gotoMenu((byte) -1);
                        }
                        return;
                    }
                    // Menu 6 asks for confirmation in menu 24. Confirming there leads through
                    // stage 4 to stage 5, which clears running and ends runLoop.
                    if (menuState == 6 && GameCanvas.anyPressed(GameCanvas.selectKeys)) {
                        gotoMenu((byte) 24);
                        return;
                    }
                    if (menuState == 24 && (GameCanvas.anyPressed(GameCanvas.selectKeys) || GameCanvas.isPressed((byte) 13))) {
                        if (GameCanvas.anyPressed(GameCanvas.selectKeys)) {
                            stage = 4;
                            stageTime = 0L;
                            gotoMenu((byte) -1);
                            return;
                        }
                        if (GameCanvas.isPressed((byte) 13)) {
                            gotoMenu((byte) 0);
                            return;
                        }
                    } else {
                        if (menuState == 23 && (GameCanvas.anyPressed(GameCanvas.selectKeys) || GameCanvas.isPressed((byte) 13))) {
                            if (GameCanvas.anyPressed(GameCanvas.selectKeys)) {
                                ResourceReader.resetProgress();
                                ResourceReader.gameSaved = true;
                                ResourceReader.saveSettings();
                                stage++;
                                stageTime = 0L;
                                gotoMenu((byte) -1);
                                return;
                            }
                            if (GameCanvas.isPressed((byte) 13)) {
                                gotoMenu((byte) 0);
                                return;
                            }
                            break;
                        }
                        // With no handled choice this frame, left/right navigation and the sound
                        // and music toggles run.
                        handleMenuInput();
                        return;
                    }
                    break;
                }
                if (stage == 2) {
                    if (stageTime > 700L) {
                        stage++;
                        stageTime = 0L;
                    }
                    break;
                } else if (stage == 3) {
                    setScreen(6, 6, false);
                    ResourceReader.stopMusic();
                    try {
                        if (ResourceReader.players[0] != null) {
                            ResourceReader.players[0].deallocate();
                        }
                    } catch (Exception e) {
                    }
                    return;
                } else if (stage == 4) {
                    if (stageTime > 700L) {
                        introY = -176;
                        viewVelX = ResourceReader.cosScaled(21, 98304);
                        viewVelY = ResourceReader.sinScaled(21, 98304);
                        viewMaxX = viewX + 12 * ResourceReader.cosScaled(21, 98304);
                        viewMaxY = viewY + 12 * ResourceReader.sinScaled(21, 98304);
                        stage++;
                        stageTime = 0L;
                        return;
                    }
                    break;
                }
                if (stage == 5 && stageTime > 700L) {
                    running = false;
                    return;
                }
                break;
            // Screens 6 (level map) and 7 (results after a level) share this code. Screen 6 runs
            // stage 1 and then 2, 4 and 5, or 3 to go back. Screen 7 starts at stage -1 and leaves
            // through -2 or 3.
            case 6:
            case 7:
                if (stage == 0) {
                    fading = false;
                    resetMenuState();
                    if (logoImage == null || redprintImage == null || blueprintImage == null) {
                        byte data[];
                        logoImage = Image.createImage(data = ResourceReader.readResource("logo.png"), 0, data.length);
                        byte data2[];
                        redprintImage = Image.createImage(data2 = ResourceReader.readResource("redprint.png"), 0, data2.length);
                        byte data3[];
                        blueprintImage = Image.createImage(data3 = ResourceReader.readResource("blueprint.png"), 0, data3.length);
                    }
                    byte data[] = ResourceReader.readResource("map.png");
                    if (mapImage == null) {
                        mapImage = Image.createImage(data, 0, data.length);
                    }
                    stageTime = 0L;
                    stage++;
                    repaint = true;
                    scrollPos = 0;
                    leftHint = 1;
                    // savedLevel is kept only while the current selectedLevel's state is neither 0
                    // nor 2. Otherwise the first level with state 1 is chosen; if none has state
                    // 1, the loop leaves selectedLevel at 8.
                    if (screenId == 6) {
                        rightHint = 2;
                        if (savedLevel != 0) {
                            if (ResourceReader.levelStates[selectedLevel] != 0 && ResourceReader.levelStates[selectedLevel] != 2) {
                                selectedLevel = savedLevel;
                            } else {
                                savedLevel = 0;
                            }
                        }
                        if (savedLevel == 0) {
                            for (selectedLevel = 0; selectedLevel < 8; selectedLevel++) {
                                if (ResourceReader.levelStates[selectedLevel] == 1) {
                                    break;
                                }
                            }

                        }
                        scrollMax = countPipes(ResourceReader.strings[58 + selectedLevel]);
                    } else {
                        stage = -1;
                        rightHint = -1;
                        if (airTargets == 0) {
                            airTargets++;
                        }
                        // Builds the results page as lines separated by '|', with '||' for a blank
                        // line. airTargets is forced to at least 1 above, so the percentage never
                        // divides by zero.
                        ResourceReader.strings[116] = new StringBuffer().append(new String(new StringBuffer().append(ResourceReader.strings[103]).append("|").append(groundKills).append("/").append(groundTargets).append("||").append(ResourceReader.strings[104]).append("|").append(airKills).append("/").append(airTargets).append("||").append(ResourceReader.strings[107]).append("|").append((groundKills + airKills) * 100 / (groundTargets + airTargets)).append("%||").append(ResourceReader.strings[108]).toString())).append("|$").append(money - savedMoney).append("||").toString();
                        // Wraps the results text to the 152 px width of the lower panel.
                        ResourceReader.wrapText(ResourceReader.strings[116], 152);
                        scrollMax = countPipes(ResourceReader.strings[116]);
                    }
                    return;
                }
                // Up and down scroll a page at a time (scrollStep + 1 lines). Scrolling never goes
                // below 0 and stops once the last page is visible.
                if (stage == -1 || stage == 1) {
                    if (GameCanvas.anyPressed(GameCanvas.menuUpKeys)) {
                        if (scrollPos > 0) {
                            scrollPos -= scrollStep + 1;
                            if (scrollPos < 0) {
                                scrollPos = 0;
                            }
                        }
                    } else if (GameCanvas.anyPressed(GameCanvas.menuDownKeys) && scrollPos + scrollStep < scrollMax - 2) {
                        scrollPos += scrollStep + 1;
                    }
                }
                if (stage == -1) {
                    if (GameCanvas.anyPressed(GameCanvas.selectKeys)) {
                        // After level 8 is won, progress is wiped, the save flag is cleared and
                        // the flow returns to the main menu. Any other result returns to the map.
                        if (levelId == 8 && levelWon) {
                            stageTime = 0L;
                            stage = 3;
                            gotoMenu((byte) -1);
                            panelTargetX = centerX;
                            panelTargetX2 = offTopX;
                            ResourceReader.gameSaved = false;
                            ResourceReader.resetProgress();
                            ResourceReader.saveSettings();
                        } else {
                            stageTime = 0L;
                            stage = -2;
                            panelTargetX2 = offTopX;
                        }
                        return;
                    }
                    break;
                } else {
                    if (stage == 1) {
                        // Left and right step through the levels with state 1, wrapping between 0
                        // and 8. The do-while stops only on a level with state 1.
                        if (GameCanvas.anyPressed(GameCanvas.menuLeftKeys)) {
                            do {
                                selectedLevel--;
                                if (selectedLevel == -1) {
                                    selectedLevel = 8;
                                }
                            } while (ResourceReader.levelStates[selectedLevel] != 1);
                            scrollPos = 0;
                            scrollMax = countPipes(ResourceReader.strings[58 + selectedLevel]);
                        }
                        if (GameCanvas.anyPressed(GameCanvas.menuRightKeys)) {
                            do {
                                selectedLevel++;
                                if (selectedLevel == 9) {
                                    selectedLevel = 0;
                                }
                            } while (ResourceReader.levelStates[selectedLevel] != 1);
                            scrollPos = 0;
                            scrollMax = countPipes(ResourceReader.strings[58 + selectedLevel]);
                        }
                        if (GameCanvas.anyPressed(GameCanvas.selectKeys)) {
                            stageTime = 0L;
                            stage++;
                            gotoMenu((byte) -1);
                            panelTargetX = centerX;
                            panelTargetX2 = offTopX;
                            return;
                        }
                        // Key 13 backs out to the main menu.
                        if (GameCanvas.isPressed((byte) 13)) {
                            stageTime = 0L;
                            stage = 3;
                            gotoMenu((byte) -1);
                            panelTargetX = centerX;
                            panelTargetX2 = offTopX;
                            return;
                        }
                        break;
                    }
                    // Level 0 goes straight to play; every other level opens the shop first.
                    if (stage == 2 && stageTime > 700L) {
                        levelId = selectedLevel;
                        savedLevel = selectedLevel;
                        if (levelId != 0) {
                            setScreen(8, 8, false);
                        } else {
                            gotoMenu((byte) -1);
                            stage = 4;
                            stageTime = 0L;
                            introY = -176;
                            viewVelX = ResourceReader.cosScaled(21, 98304);
                            viewVelY = ResourceReader.sinScaled(21, 98304);
                            viewMaxX = viewX + 12 * ResourceReader.cosScaled(21, 98304);
                            viewMaxY = viewY + 12 * ResourceReader.sinScaled(21, 98304);
                        }
                        return;
                    }
                    if (stage == 3 && stageTime > 700L) {
                        setScreen(5, 5, false);
                        return;
                    }
                    if (stage == -2 && stageTime > 700L) {
                        setScreen(6, 6, true);
                        return;
                    }
                    // Stage 4 starts the white fade into the level, and stage 5 opens screen 9
                    // after 700 ms.
                    if (stage == 4 && stageTime > 700L) {
                        fadeStep = 0;
                        fadeTarget = 22;
                        fading = true;
                        mapImage = null;
                        stage++;
                        stageTime = 0L;
                        return;
                    }
                    if (stage == 5 && stageTime > 700L) {
                        setScreen(9, 9, false);
                        return;
                    }
                    break;
                }
            // Screen 8 is the shop. Menu 21 opens the upgrade pages 13 to 20, menu 22 starts the
            // level, and key 13 returns to the map.
            case 8:
                if (stage == 0) {
                    displayedMoney = money;
                    stageTime = 0L;
                    stage++;
                    repaint = true;
                    resetMenuState();
                    setMenu((byte) 21);
                } else if (stage == 1) {
                    handleMenuInput();
                    if (GameCanvas.anyPressed(GameCanvas.selectKeys)) {
                        if (menuState == 22) {
                            stage = 3;
                            stageTime = 0L;
                            gotoMenu((byte) -1);
                            topRowTargetX = offLeftX2;
                        } else if (menuState == 21) {
                            stage++;
                            gotoMenu((byte) 13);
                            ResourceReader.strings[116] = new String(ResourceReader.strings[80]);
                        }
                    } else if (GameCanvas.isPressed((byte) 13)) {
                        stage = 5;
                        gotoMenu((byte) -1);
                        stageTime = 0L;
                        topRowTargetX = offLeftX2;
                    }
                } else if (stage == 2) {
                    handleMenuInput();
                    if (GameCanvas.anyPressed(GameCanvas.selectKeys) && leftHint != -1) {
                        // On confirm page 25, select buys the item of the page it came from.
                        // Buying item 0, 2, 4 or 6 marks it owned (1) and, except for item 4, sets
                        // the next item to 0, which makes it buyable. Items 1, 3, 5 and 7 are just
                        // marked owned. When setMenu hid the left key because the item is owned or
                        // too dear, leftHint -1 blocks the purchase.
                        if (menuState == 25) {
                            tmp = prevMenuState - 13;
                            money -= upgradePrices[tmp];
                            if (tmp == 0 || tmp == 2 || tmp == 4 || tmp == 6) {
                                ResourceReader.upgrades[tmp] = 1;
                                if (tmp != 4) {
                                    ResourceReader.upgrades[tmp + 1] = 0;
                                }
                            }
                            if (tmp == 1 || tmp == 3 || tmp == 7 || tmp == 5) {
                                ResourceReader.upgrades[tmp] = 1;
                            }
                            gotoMenuSkipSlide(prevMenuState, true);
                        } else {
                            gotoMenuSkipSlide((byte) 25, true);
                        }
                    }
                    if (GameCanvas.isPressed((byte) 13)) {
                        if (menuState != 25) {
                            stage = 1;
                            gotoMenu((byte) 22);
                        } else {
                            gotoMenuSkipSlide(prevMenuState, true);
                        }
                    }
                } else if (stage == 3) {
                    // Stage 3 slides the logo away; stage 4 then frees the menu images and fades
                    // into the level.
                    if (stageTime > 700L) {
                        stage++;
                        stageTime = 0L;
                        introY = -176;
                        viewVelX = ResourceReader.cosScaled(21, 98304);
                        viewVelY = ResourceReader.sinScaled(21, 98304);
                        viewMaxX = viewX + 12 * ResourceReader.cosScaled(21, 98304);
                        viewMaxY = viewY + 12 * ResourceReader.sinScaled(21, 98304);
                    }
                } else if (stage == 4) {
                    if (stageTime > 700L) {
                        blueprintImage = null;
                        redprintImage = null;
                        logoImage = null;
                        stage = 6;
                        stageTime = 0L;
                        fadeStep = 0;
                        fadeTarget = 22;
                        fading = true;
                        levelWon = false;
                    }
                } else if (stage == 5) {
                    if (stageTime > 700L) {
                        setScreen(6, 6, false);
                    }
                } else if (stage == 6) {
                    if (stageTime > 700L) {
                        setScreen(9, 9, false);
                    }
                }
                // count the shown money down towards the real value
                if (displayedMoney != money) {
                    // Each frame removes the largest power of ten, up to 100000, that fits in the
                    // gap. Example: a gap of 12345 goes 2345, 1345, 345, 245, 145, 45, 35 and on
                    // to 0. Only a drop is animated, since displayedMoney is set equal to money
                    // when the shop opens.
                    tmp = displayedMoney - money;
                    if (tmp >= 100000) {
                        displayedMoney -= 100000;
                    } else if (tmp >= 10000) {
                        displayedMoney -= 10000;
                    } else if (tmp >= 1000) {
                        displayedMoney -= 1000;
                    } else if (tmp >= 100) {
                        displayedMoney -= 100;
                    } else if (tmp >= 10) {
                        displayedMoney -= 10;
                    } else if (tmp >= 1) {
                        displayedMoney--;
                    }
                }
                break;
            // Screens 9 (play) and 10 (level end). Stage 0 loads the level, stage 1 plays, stage 2
            // is the pause menu, stage 3 its slide-out, and stages 4 and 5 an in-level message.
            case 9:
            case 10:
                // Menu images are freed and the heap collected between steps to make room for the
                // tiles, pools and sprites of the level.
                if (stage == 0) {
                    logoImage = null;
                    blueprintImage = null;
                    redprintImage = null;
                    mapImage = null;
                    System.gc();
                    fadeStep = 0;
                    fadeTarget = 22;
                    fading = true;
                    loadLevel(levelId);
                    System.gc();
                    Actor.initPool();
                    System.gc();
                    allocEffects();
                    System.gc();
                    allocBullets();
                    allocClouds();
                    System.gc();
                    initCameraArrays();
                    System.gc();
                    resetMenuState();
                    System.gc();
                    startLevel();
                    stage++;
                } else if (stage == 1) {
                    // cameraWorldY moves by the current speed before that speed is eased.
                    cameraWorldY += scrollSpeed;
                    if (scrollSpeed < targetScrollSpeed) {
                        scrollSpeed += 128;
                    } else if (scrollSpeed > targetScrollSpeed) {
                        scrollSpeed -= 128;
                    }
                    // Once the level end has stopped the scroll and the player is in state 0, the
                    // player's vertical drive is cut and verticalSpeed carries the plane off the
                    // top.
                    if (targetScrollSpeed == 0 && player.subTimer == 0) {
                        player.targetVelY = 0;
                        player.accelY = -player.velY >> 3;
                        player.posY += verticalSpeed;
                        verticalSpeed -= 384;
                    }
                    // The order matters: the player moves first, then map events may spawn actors,
                    // and then actors, bullets, effects, scripts and clouds are stepped.
                    updatePlayer();
                    updateMapEvents();
                    Actor.updateAll();
                    updateBullets();
                    updateEffects();
                    updateEvents();
                    updateClouds();
                    // On levels 0 and 2, when randomInt(0, 32) returns 0, burst type 13 is placed
                    // at a random spot on screen if the tile there has index 1 to 16. The tile
                    // comes from the spot's pixel column and row divided by 24; tmpX already
                    // includes cameraWorldX, and cameraWorldY is added to tmpY.
                    if ((levelId == 0 || levelId == 2) && ResourceReader.randomInt(0, 32) == 0) {
                        tmpX = cameraWorldX + ResourceReader.randomInt(0, 720896);
                        tmpY = ResourceReader.randomInt(0, 901120);
                        tmpY2 = (tmpY + cameraWorldY) / 98304;
                        tmpX2 = tmpX / 98304;
                        tmpY2 *= mapCols;
                        tmpY2 += tmpX2;
                        if (mapTiles[tmpY2] < 17 && mapTiles[tmpY2] > 0) {
                            spawnBurst(13, tmpX, tmpY);
                        }
                    }
                    if (GameCanvas.isPressed((byte) 13)) {
                        pauseGame();
                    }
                } else if (stage == 2) {
                    // In the pause menu, select on menu 8 or 11 closes it; any other menu
                    // navigates.
                    if ((menuState == 8 || menuState == 11) && GameCanvas.anyPressed(GameCanvas.selectKeys)) {
                        stage++;
                        stageTime = 0L;
                        gotoMenu((byte) -1);
                    } else {
                        handleMenuInput();
                    }
                } else if (stage == 3) {
                    // Once the menu has slid out, menu 11 fades out and returns to the map with
                    // the level's earnings undone. Any other menu resumes play.
                    if (menuX == menuTargetX) {
                        if (menuState == 11) {
                            if (!fading) {
                                // Starting stageTime at 500 shortens the later 3000 ms wait to
                                // 2500 ms from here.
                                stageTime = 500L;
                                fading = true;
                                fadeTarget = 0;
                                fadeStep = 22;
                                return;
                            }
                            if (stageTime > 3000L && fadeStep == fadeTarget) {
                                money = savedMoney;
                                setScreen(6, 6, false);
                                fading = false;
                                unloadLevel();
                                initLevelView();
                            }
                            return;
                        }
                        stage = 1;
                        transitioning = false;
                    }
                } else if (stage == 4) {
                    // Stage 4 is the message set up by showMessage. Its OK panel appears after one
                    // second.
                    if (stageTime > 1000L) {
                        leftHint = 1;
                    }
                    if (GameCanvas.anyPressed(GameCanvas.selectKeys)) {
                        gotoMenu((byte) -1);
                        stage++;
                        stageTime = 0L;
                        rowTargetX = onRightX;
                        leftHint = -1;
                        // Dismissing message 111 or 112 moves eventStep on from the 3 that
                        // updateEvents left after showing it.
                        if (menuState == 12 && (pendingCode == 111 || pendingCode == 112)) {
                            eventStep++;
                        }
                    } else {
                        handleMenuInput();
                    }
                } else if (stage == 5 && rowX >= onRightX - 5) {
                    stage = 1;
                    transitioning = false;
                }
                // Above its target a meter moves by a quarter of the gap. Below it, the step
                // starts at 1 and grows as the meter nears the target. Rising from -12, a meter
                // overshoots to 17 and settles back to 12 by 1 or 2 per frame; falling from 12, it
                // steps 6, 1, -3, -6, -8 and on down to -12.
                if (meterA >= meterATarget) {
                    meterA += meterATarget - meterA >> 2;
                } else {
                    meterA += (24 - (meterATarget - meterA) >> 2) + 1;
                }
                if (meterB >= meterBTarget) {
                    meterB += meterBTarget - meterB >> 2;
                } else {
                    meterB += (24 - (meterBTarget - meterB) >> 2) + 1;
                }
                if (meterC >= meterCTarget) {
                    meterC += meterCTarget - meterC >> 2;
                } else {
                    meterC += (24 - (meterCTarget - meterC) >> 2) + 1;
                }
                if (meterD >= meterDTarget) {
                    meterD += meterDTarget - meterD >> 2;
                } else {
                    meterD += (24 - (meterDTarget - meterD) >> 2) + 1;
                }
                // The timers only run during play, so the icons stay visible while an overlay is
                // up.
                if (!transitioning) {
                    if (meterATimer > 0 && --meterATimer == 0) {
                        meterATarget = 12;
                    }
                    if (meterBTimer > 0 && --meterBTimer == 0) {
                        meterBTarget = 12;
                    }
                    if (meterCTimer > 0 && --meterCTimer == 0) {
                        meterCTarget = 12;
                    }
                    if (meterDTimer > 0 && --meterDTimer == 0) {
                        meterDTarget = 12;
                    }
                }
                // At the level end, after a win on level 8 the fade waits for select. Otherwise it
                // starts after 3 s on a win or 1 s on a loss. Progress is applied once the fade
                // has finished and 5 s (win) or 3 s (loss) have passed.
                if (screenId == 10) {
                    if (!fading) {
                        if (levelId == 8 && levelWon) {
                            if (GameCanvas.anyPressed(GameCanvas.selectKeys)) {
                                stageTime = 0L;
                                fading = true;
                                fadeTarget = 0;
                                fadeStep = 22;
                            } else {
                                stageTime = 0L;
                            }
                        } else if ((levelWon && stageTime > 3000L || !levelWon && stageTime > 1000L) && (levelId != 8 || !levelWon)) {
                            fading = true;
                            fadeTarget = 0;
                            fadeStep = 22;
                        }
                    }
                    if ((!levelWon && stageTime > 3000L || levelWon && stageTime > 5000L) && fadeStep == fadeTarget) {
                        bombTimer = 0;
                        if (levelWon) {
                            // groundKills is capped because the count can go past the total.
                            if (groundKills > groundTargets) {
                                groundKills = groundTargets;
                            }
                            // Money earned on level 0 is not kept.
                            if (levelId == 0) {
                                money = 0;
                            }
                            // Marks the level complete and appends it at the first -1 slot of
                            // visited, the route drawn on the map. It then opens any levelUnlocks
                            // neighbours still at state 0, and opens the last level once all the
                            // others are complete. The scan of visited needs a -1 entry to stop.
                            if (levelId != 8) {
                                ResourceReader.levelStates[levelId] = 2;
                                int idx = 0;
                                while (ResourceReader.visited[idx++] != -1) ;
                                ResourceReader.visited[--idx] = (byte) (levelId & 0xff);
                                if (levelUnlocks[levelId].length != 0) {
                                    for (int neighbor = 0; neighbor < levelUnlocks[levelId].length; neighbor++) {
                                        tmp = levelUnlocks[levelId][neighbor];
                                        if (ResourceReader.levelStates[tmp] == 0) {
                                            ResourceReader.levelStates[tmp] = 1;
                                        }
                                    }
                                }
                                tmp = 0;
                                for (int idx3 = 0; idx3 < ResourceReader.levelStates.length - 1; idx3++) {
                                    if (ResourceReader.levelStates[idx3] != 2) {
                                        tmp = 1;
                                    }
                                }
                                if (tmp == 0) {
                                    ResourceReader.levelStates[ResourceReader.levelStates.length - 1] = 1;
                                }
                                ResourceReader.saveSettings();
                            }
                            // Level 0 returns straight to the map; other wins show the results
                            // screen.
                            if (levelId == 0) {
                                setScreen(6, 6, false);
                            } else {
                                setScreen(7, 7, false);
                            }
                        } else {
                            money = savedMoney;
                            setScreen(6, 6, false);
                        }
                        unloadLevel();
                        initLevelView();
                        return;
                    }
                }
                repaint = true;
                break;
        }
    }

    /**
     * Releases every level pool, the map, the player and enemyTarget, then the level's images and
     * sounds, collecting the heap between steps.
     */
    private static void unloadLevel() {
        unloadMap();
        freeBullets();
        freeEffects();
        freeClouds();
        Actor.freePool();
        enemyTarget = null;
        player = null;
        System.gc();
        ResourceReader.unloadImages();
        System.gc();
        ResourceReader.unloadSounds();
    }

    /**
     * Draws one frame for paintMode; it returns at once unless repaint is set.
     */
    public static void paint(Graphics graphics) {
        if (!repaint) {
            return;
        }

        GameCanvas.setGraphics(graphics);
        GameCanvas.resetClip();
        switch (paintMode) {
            // Flag picker: a black frame around the centred flag, with an arrow on each side that
            // is hidden while its key is held. In stage 2 only the soft-key panel is drawn while
            // it slides away.
            case 0:
                graphics.setColor(-1);
                graphics.fillRect(0, 0, 176, 220);
                if (stage != 2) {
                    graphics.setColor(-16777216);
                    tmpX = 176 - flagWidth >> 1;
                    tmpY = 220 - flagHeight >> 1;
                    graphics.fillRect(tmpX - 1, tmpY - 1, flagWidth + 2, flagHeight + 2);
                    int arrowX = tmpX - 4;
                    int arrowSize = flagHeight / 3;
                    int arrowY = tmpY + arrowSize;
                    if (!GameCanvas.anyHeld(GameCanvas.menuLeftKeys)) {
                        graphics.drawLine(arrowX, arrowY, arrowX, arrowY + (arrowSize - 1));
                        graphics.drawLine(arrowX, arrowY, arrowX - arrowSize, tmpY + (flagHeight >> 1));
                        graphics.drawLine(arrowX, arrowY + (arrowSize - 1), arrowX - arrowSize, tmpY + (flagHeight >> 1));
                    }
                    if (!GameCanvas.anyHeld(GameCanvas.menuRightKeys)) {
                        int arrowX2 = tmpX + 3 + flagWidth;
                        graphics.drawLine(arrowX2, arrowY, arrowX2, arrowY + (arrowSize - 1));
                        graphics.drawLine(arrowX2, arrowY, arrowX2 + arrowSize, tmpY + (flagHeight >> 1));
                        graphics.drawLine(arrowX2, arrowY + (arrowSize - 1), arrowX2 + arrowSize, tmpY + (flagHeight >> 1));
                    }
                    // Clipping to one flag and shifting the strip left by flagWidth * flagIndex
                    // shows only the chosen flag.
                    graphics.setClip(tmpX, tmpY, flagWidth, flagHeight);
                    if (flagsImage != null) {
                        graphics.drawImage(flagsImage, tmpX - flagWidth * ResourceReader.flagIndex, tmpY, 20);
                    }
                }
                drawChoicePanels(leftHint, -1);
                return;

            case 1:
                graphics.setColor(-1);
                graphics.fillRect(0, 0, 176, 220);
                drawMenuPanels();
                drawChoicePanels(leftHint, rightHint);
                return;

            case 2:
                graphics.setColor(268435455);
                graphics.fillRect(0, 0, 176, 220);
                GameCanvas.tickCount++;
                if (introImage != null) {
                    graphics.drawImage(introImage, 88, 0, 17);
                }
                graphics.setColor(-1);
                graphics.fillRect(0, 196, 176, GameCanvas.getFontHeight() + 1);
                // The prompt blinks, shown for 8 of every 16 ticks.
                if ((GameCanvas.tickCount & 15) > 7) {
                    GameCanvas.drawAligned(ResourceReader.strings[0], 88, 196, 2);
                }
                break;

            case 3:
                graphics.setColor(-1);
                graphics.fillRect(0, 0, 176, 220);
                if (pageImage != null) {
                    graphics.drawImage(pageImage, 88, 110, 3);
                }
                // The text line appears only on the publisher page.
                if (pageImage == pubImage) {
                    GameCanvas.resetClip();
                    GameCanvas.drawAligned(ResourceReader.strings[28], 88, 220 - (GameCanvas.getFontHeight() << 1), 2);
                }
                break;

            case 4:
                graphics.setColor(-1);
                graphics.fillRect(0, 0, 176, 220);
                drawScrollingBackground();
                return;

            case 5:
                graphics.setColor(-1);
                graphics.fillRect(0, 0, 176, 220);
                drawScrollingBackground();
                drawMenuPanels();
                drawChoicePanels(leftHint, rightHint);
                return;

            case 6:
            case 7:
                graphics.setColor(-1);
                graphics.fillRect(0, 0, 176, 220);
                drawScrollingBackground();
                drawMenuPanels();
                drawChoicePanels(leftHint, rightHint);
                drawFade();
                return;

            case 8:
                graphics.setColor(-1);
                graphics.fillRect(0, 0, 176, 220);
                drawScrollingBackground();
                drawMenuPanels();
                drawChoicePanels(leftHint, rightHint);
                drawFade();
                return;

            // Play screen. From back to front it draws the tile map, effects layer 0, the actors'
            // back passes, effects layer 1, the bomb crosshair, clouds, bullets, the actors' front
            // pass, effects layer 2, the camera sequence, and then the HUD.
            case 9:
            case 10:
                if (flashing) {
                    flashing = false;
                }
                graphics.translate(0, 0);
                scrollMap(cameraWorldX >> 12, cameraWorldY >> 12);
                drawEffects(0);
                Actor.drawBackPasses();
                drawEffects(1);
                if (aimingBomb) {
                    GameCanvas.restoreClip();
                    int flashColor = -16777216;
                    int flashLevel;
                    // flashLevel is a triangle wave: tickCount * 16 wraps at 512 and is folded
                    // above 255, so it climbs from 0 to 255 over 16 ticks and falls back. Example:
                    // tick 20 gives 320, folded to 191. With no target in range the crosshair
                    // pulses grey; with one it pulses red.
                    if ((flashLevel = GameCanvas.tickCount << 4 & 0x1ff) > 255) {
                        flashLevel = 511 - flashLevel;
                    }
                    int flashRgb;
                    if (!targetInRange) {
                        flashRgb = flashColor | (flashLevel | flashLevel << 8 | flashLevel << 16);
                    } else {
                        flashRgb = flashColor | flashLevel << 16;
                    }
                    graphics.setColor(flashRgb);

                    // The crosshair sits 72 px above the player, at the point updatePlayer
                    // searches for targets.
                    int aimPX = player.posX - cameraWorldX >> 12;
                    int aimPY = player.posY >> 12;
                    aimPY -= 72;
                    graphics.drawRect(aimPX - 8, aimPY - 1, 5, 2);
                    graphics.drawRect(aimPX + 3, aimPY - 1, 5, 2);
                    graphics.drawRect(aimPX - 1, aimPY - 8, 2, 5);
                    graphics.drawRect(aimPX - 1, aimPY + 3, 2, 5);
                }
                drawClouds();
                drawBullets();

                Actor.drawFrontPass();
                drawEffects(2);
                drawAim();
                GameCanvas.restoreClip();

                if (levelId != 0) {
                    GameCanvas.drawNumberDigits(175, 1, money, true);
                }
                // HUD counters sit in rows 24 px apart, starting at twice the digit height. Each
                // is drawn only while its meter is not 24.
                tmp = GameCanvas.digitHeight << 1;
                if (meterA != 24) {
                    ResourceReader.drawSprite(170, 176 + meterA, tmp - 4);
                    GameCanvas.drawNumber(176 + (meterA << 1), tmp, lives, false);
                }
                
                tmp += 24;
                if (meterB != 24) {
                    ResourceReader.drawSprite(166, 176 + meterB + 5, tmp - 4 + 6);
                    GameCanvas.drawNumber(176 + (meterB << 1), tmp, missiles, false);
                }

                tmp += 24;
                if (meterC != 24) {
                    ResourceReader.drawSprite(167, 176 + meterC + 5, tmp - 4 + 6);
                    GameCanvas.drawNumber(176 + (meterC << 1), tmp, bombs, false);
                }
                
                tmp += 24;
                if (meterD != 24) {
                    ResourceReader.drawSprite(168, 176 + meterD + 5, tmp - 4 + 6);
                    GameCanvas.drawNumber(176 + (meterD << 1), tmp, rockets, false);
                }

                GameCanvas.restoreClip();
                int fuelBars;
                // One bar per 8 health, so 127 health gives 16 bars, 64 px. With no bars left, a
                // single bar blinks for half of each 16 ticks.
                if ((((fuelBars = (player.health + 1) / 8) == 0 ? 1 : 0) & ((GameCanvas.tickCount & 15) > 7 ? 1 : 0)) != 0) {
                    fuelBars = 1;
                }
                int barH = fuelBars * 4;
                // Four 2 px slices of the energy image, each 1 px shorter than the one above, give
                // the bar a slanted end.
                GameCanvas.setClipRect(1, 1, barH + 4, 2);
                graphics.drawImage(energyImage, 1, 1, 20);
                GameCanvas.setClipRect(1, 3, barH + 3, 2);
                graphics.drawImage(energyImage, 1, 1, 20);
                GameCanvas.setClipRect(1, 5, barH + 2, 2);
                graphics.drawImage(energyImage, 1, 1, 20);
                GameCanvas.setClipRect(1, 7, barH + 1, 2);
                graphics.drawImage(energyImage, 1, 1, 20);
                
                GameCanvas.restoreClip();
                int pipX = 2;
                // One green 2 px pip per 2^18 of energy, 3 px apart with a black separator; full
                // energy draws 16.
                for (int k = 0; k < energy >> 18; k++) {
                    graphics.setColor(-16711936);
                    graphics.fillRect(pipX, 10, 2, 2);
                    graphics.setColor(-16777216);
                    graphics.drawLine(pipX + 2, 10, pipX + 2, 12);
                    pipX += 3;
                }
                graphics.drawRect(1, 10, (energy >> 18) * 3, 2);
                // On levels 5 and 7, enemyTarget's health is drawn along the bottom edge as one
                // red pip per 16 health.
                if ((levelId == 5 || levelId == 7) && enemyTarget != null && enemyTarget.health > 0) {
                    int pipX2 = 2;
                    for (int k2 = 0; k2 < enemyTarget.health >> 4; k2++) {
                        graphics.setColor(-65536);
                        graphics.fillRect(pipX2, 212, 2, 2);
                        graphics.setColor(-16777216);
                        graphics.drawLine(pipX2 + 2, 212, pipX2 + 2, 213);
                        pipX2 += 3;
                    }
                    graphics.drawRect(1, 211, (enemyTarget.health >> 4) * 3, 2);
                }
                
                graphics.translate(0, 0);
                GameCanvas.resetClip();
                drawFade();
                // Text is shown on ticks 17 to 31 of every 32. Screen 10 shows the win or loss
                // line, or two lines after the level 8 win; during play a warning appears once
                // energy falls below 60000, the amount key 0 needs.
                if (GameCanvas.tickCount % 32 > 16) {
                    graphics.setColor(-13619152);
                    if (paintMode == 10) {
                        if (levelId == 8 && levelWon) {
                            graphics.fillRect(0, 108, 176, (GameCanvas.getFontHeight() << 1) + 5);
                            GameCanvas.drawAligned(ResourceReader.strings[114], 88, 110, 2);
                            GameCanvas.drawAligned(ResourceReader.strings[115], 88, 110 + GameCanvas.getFontHeight(), 2);
                        } else {
                            graphics.fillRect(0, 108, 176, GameCanvas.getFontHeight() + 5);
                            GameCanvas.drawAligned(ResourceReader.strings[levelWon ? 105 : 106], 88, 110, 2);
                        }
                    } else if (energy < 60000) {
                        GameCanvas.drawAligned(ResourceReader.strings[113], 88, 110 - (GameCanvas.getFontHeight() << 1), 2);
                    }
                }
                // While an overlay is up and no fade runs, the menu panels are drawn over the game
                // and the corner sprite is skipped.
                if (transitioning && !fading) {
                    drawMenuPanels();
                    drawChoicePanels(leftHint, rightHint);
                    return;
                }
                if (screenId != 10) {
                    ResourceReader.drawSprite(162, 164, 220);
                }
                break;
        }
    }

    /**
     * Draws one frame of a fade made of eight white columns, 22 px apart. Fading in (fadeStep
     * below fadeTarget), the columns shrink as fadeStep rises and a banner with string 0 is shown;
     * fading clears when they meet. Fading out (fadeStep above the target), the columns grow to
     * the full 22 px, covering the screen at fadeStep 0. Callers test fadeStep == fadeTarget for
     * the end.
     */
    private static void drawFade() {
        if (!fading) {
            return;
        }
        flashing = true;
        GameCanvas.resetClip();
        screenGraphics.setColor(-1);
        // Example of a fade in: fadeStep 10 becomes 11, so each column is 22 - 11 = 11 px wide.
        if (fadeStep < fadeTarget) {
            fadeStep++;
            for (int x = 0; x < 176; x += 22) {
                screenGraphics.fillRect(x, 0, fadeTarget - fadeStep, 220);
            }
            if (fadeStep == fadeTarget) {
                fading = false;
            }
            screenGraphics.setColor(-13619152);
            screenGraphics.fillRect(0, 108, 176, GameCanvas.getFontHeight() + 5);
            GameCanvas.drawAligned(ResourceReader.strings[0], 88, 110, 2);
            return;
        }
        // At fadeStep 0 this branch keeps drawing full-width columns, so the screen stays white
        // until the caller switches screens.
        if (fadeStep > fadeTarget || fadeStep == 0) {
            if (fadeStep > 0) {
                fadeStep--;
            }
            for (int x = 0; x < 176; x += 22) {
                screenGraphics.fillRect(x, 0, 22 - fadeStep, 220);
            }
        }
    }

    /**
     * Draws the route on the map: a grey line from level 0's node through each completed level in
     * visited order to the highlighted level. Each level then gets a dot, green if complete or red
     * if open (map screen only). The highlighted node blinks, and on the map screen the '{' '}'
     * arrows blink when more than one level is open.
     */
    private static void drawMapNodes() {
        if (mapImage == null) {
            return;
        }
        if (screenId == 6) {
            tmp = selectedLevel;
        } else {
            tmp = levelId;
        }
        GameCanvas.resetClip();
        int baseX = panelX;
        screenGraphics.setColor(-8355712);
        // Node positions are percentages of the map image's size, offset by the panel x and by the
        // panel top at y 23.
        tmpX = nodeCoords[0] * mapImage.getWidth() / 100 + baseX;
        tmpY = nodeCoords[1] * mapImage.getHeight() / 100 + 23;
        for (int node = 0; node < ResourceReader.visited.length && ResourceReader.visited[node] != -1; node++) {
            tmpX2 = nodeCoords[ResourceReader.visited[node] << 1] * mapImage.getWidth() / 100 + baseX;
            tmpY2 = nodeCoords[(ResourceReader.visited[node] << 1) + 1] * mapImage.getHeight() / 100 + 23;
            screenGraphics.drawLine(tmpX, tmpY, tmpX2, tmpY2);
            tmpX = tmpX2;
            tmpY = tmpY2;
        }
        tmpX2 = nodeCoords[tmp << 1] * mapImage.getWidth() / 100 + baseX;
        tmpY2 = nodeCoords[(tmp << 1) + 1] * mapImage.getHeight() / 100 + 23;
        screenGraphics.drawLine(tmpX, tmpY, tmpX2, tmpY2);
        for (int n = 0; n < nodeCoords.length; n += 2) {
            if (n >> 1 != tmp || (GameCanvas.tickCount & 15) > 8) {
                tmpX = nodeCoords[n] * mapImage.getWidth() / 100 + baseX;
                tmpY = nodeCoords[n + 1] * mapImage.getHeight() / 100 + 23;
                if (ResourceReader.levelStates[n >> 1] == 2) {
                    screenGraphics.setColor(-16711936);
                } else if (ResourceReader.levelStates[n >> 1] == 1) {
                    screenGraphics.setColor(-65536);
                }
                if (ResourceReader.levelStates[n >> 1] == 2 || screenId == 6 && ResourceReader.levelStates[n >> 1] == 1) {
                    screenGraphics.fillRect(tmpX, tmpY, 2, 2);
                    screenGraphics.setColor(-16777216);
                    screenGraphics.drawRect(tmpX - 1, tmpY - 1, 3, 3);
                }
            }
        }
        int unlocked = 0;
        for (int s = 0; s < ResourceReader.levelStates.length; s++) {
            if (ResourceReader.levelStates[s] == 1) {
                unlocked++;
            }
        }
        if (unlocked > 1 && (GameCanvas.tickCount & 15) > 8 && screenId == 6) {
            GameCanvas.drawAligned("{", panelX, 60, 0);
            GameCanvas.drawAligned("}", panelX + 161, 60, 1);
        }
    }

    /**
     * Shows message string code through menu 12, whose text slot is string 117, and enters stage 4
     * of the play screen with play paused. Code 34 also stops auto fire until the next level
     * starts.
     */
    private static void showMessage(int code) {
        if (code == 34) {
            canFire = false;
        }
        ResourceReader.strings[117] = ResourceReader.strings[code];
        setMenu((byte) 12);
        transitioning = true;
        menuPending = true;
        stage = 4;
        stageTime = 0L;
        pendingCode = code;
    }

    private static void initCameraArrays() {
        pathX = new int[32];
        pathY = new int[32];
        cameraState = camStateIdle;
    }

    /**
     * Starts the camera sequence for event type 8. The camera begins 150 px across and 30 px above
     * the top edge. The path ring is filled with that point so the cone does not jump, flags bit 1
     * blocks weapons, and the state is set to rise.
     */
    private static void resetCamera() {
        cameraX = 614400;
        cameraY = -122880;
        pathIndex = 0;
        flags |= 1;
        for (int idx = 0; idx < 32; idx++) {
            pathX[idx] = cameraX;
            pathY[idx] = cameraY;
        }
        altitudeTarget = -20;
        altitude = -20;
        lockCount = 0;
        sightLen = 0;
        sightTarget = 0;
        cameraState = camStateRise;
        cameraTargetVelY = 8192;
    }

    /**
     * Steps and draws the camera sequence each play frame, after the actors: the cone, the lock
     * triangle, the beam from camera to cone and the player's sight bar. While the camera is idle
     * it does nothing, and while an overlay is up the camera is drawn but not moved.
     */
    private static void drawAim() {
        if (cameraState == camStateIdle) {
            return;
        }
        if (!transitioning) {
            updateCamera();
        }
        int camPX = cameraX - cameraWorldX >> 12;
        int camPY = cameraY >> 12;
        // In rise the cone follows the newest path entry. Otherwise it uses the slot at pathIndex,
        // the oldest entry, 32 frames behind.
        tmp = pathIndex;
        if (cameraState == camStateRise) {
            tmp--;
            if (tmp == -1) {
                tmp = 31;
            }
        }
        int targetX = pathX[tmp] - cameraWorldX >> 12;
        int targetY = (pathY[tmp] >> 12) + altitude;
        // Sight point: 1 px right of the player and 26 px above.
        aimX = player.posX - cameraWorldX + 4096;
        aimY = player.posY - 106496;
        GameCanvas.restoreClip();
        boolean locked = false;
        // No lock can be gained once the camera retreats. checkLock is given the cone apex first
        // and the sight point second.
        if (cameraState != camStateRetreat) {
            locked = checkLock(targetX, targetY, aimX >> 12, aimY >> 12);
        }
        int lockColor = -1;
        // Locked frames flash green every fourth tick. The five cone lines are darkened by
        // different masks, giving a shaded look.
        if (locked & (GameCanvas.tickCount & 3) == 0) {
            lockColor = -16711936;
        }
        screenGraphics.setColor(~0x3f3f3f & lockColor);
        screenGraphics.drawLine(targetX, targetY, targetX - 6, targetY + 12);
        screenGraphics.setColor(~0x5f3f5f & lockColor);
        screenGraphics.drawLine(targetX, targetY, targetX - 3, targetY + 12);
        screenGraphics.setColor(~0x7f7f7f & lockColor);
        screenGraphics.drawLine(targetX, targetY, targetX, targetY + 12);
        screenGraphics.setColor(~0x9f9f9f & lockColor);
        screenGraphics.drawLine(targetX, targetY, targetX + 3, targetY + 12);
        screenGraphics.setColor(~0xbfbfbf & lockColor);
        screenGraphics.drawLine(targetX, targetY, targetX + 6, targetY + 12);
        screenGraphics.setColor(~0x7f7f7f & lockColor);
        screenGraphics.drawLine(targetX + 6, targetY + 12, targetX - 6, targetY + 12);
        // The lock triangle starts 20 px larger than the cone and closes onto it as lockCount
        // reaches 20.
        if (locked) {
            tmp = 20 - lockCount;
            screenGraphics.drawLine(targetX, targetY - tmp, targetX - 6 - (tmp * 5 >> 2), targetY + 12 + tmp);
            screenGraphics.drawLine(targetX, targetY - tmp, targetX + 6 + (tmp * 5 >> 2), targetY + 12 + tmp);
            screenGraphics.drawLine(targetX + 6 + (tmp * 5 >> 2), targetY + 12 + tmp, targetX - 6 - (tmp * 5 >> 2), targetY + 12 + tmp);
        }
        screenGraphics.setColor(-4144960);
        screenGraphics.drawLine(camPX - 1, camPY, targetX - 1, targetY);
        screenGraphics.setColor(-12566464);
        screenGraphics.drawLine(camPX + 1, camPY, targetX + 1, targetY);
        screenGraphics.setColor(-8355712);
        screenGraphics.drawLine(camPX, camPY, targetX, targetY);
        if (locked && (GameCanvas.tickCount & 3) == 0) {
            screenGraphics.setColor(-2039584);
        }
        screenGraphics.drawRect(aimX >> 12, (aimY >> 12) + sightMax - sightLen, 1, sightLen);
        GameCanvas.restoreClip();
        ResourceReader.drawSprite(143, cameraX - cameraWorldX >> 12, cameraY >> 12);
        player.draw(false);
        // Once lockCount passes 20, the player is held at the stored offset from the cone and
        // energy refills by 16384 per frame. From empty it takes 257 frames to pass 4194304; then
        // the camera retreats and weapons are freed.
        if (lockCount > 20) {
            int lockPX = targetX << 12;
            int lockPY = targetY << 12;
            player.posX = lockPX + (-lockOffX << 12) + cameraWorldX + 4096;
            player.posY = lockPY + (-lockOffY << 12) + 106496;
            energy += 16384;
            if (energy > 4194304) {
                lockCount = 0;
                altitudeTarget = 0;
                sightTarget = 0;
                cameraState = camStateRetreat;
                cameraTargetVelY = -2048;
                flags &= ~1;
            }
        }
    }

    /**
     * Moves the camera one frame and records its position in the path ring. x wanders between
     * about 100 and 170 px, and y between 0 and 24 px while holding. Rise adds 2048 per frame
     * until y passes 10 px, then switches to hold with altitude 96 and the full sight bar. Retreat
     * turns idle once altitude is below 50 and y is above -40 px.
     */
    private static void updateCamera() {
        if (cameraState == camStateIdle) {
            return;
        }
        pathX[pathIndex] = cameraX;
        pathY[pathIndex] = cameraY;
        if (++pathIndex == 32) {
            pathIndex = 0;
        }
        if (sightLen < sightTarget) {
            sightLen++;
        } else if (sightLen > sightTarget) {
            sightLen--;
        }
        if (altitude < altitudeTarget) {
            // A rising altitude moves by a 32nd of the gap, kept between 1 and 3 px per frame.
            // Example: a gap of 116 gives 3, a gap of 20 gives 1.
            tmp = altitudeTarget - altitude >> 5;
            if (tmp > 3) {
                tmp = 3;
            }
            if (tmp == 0) {
                tmp = 1;
            }
            altitude += tmp;
        } else if (altitude > altitudeTarget) {
            altitude--;
        }
        if (cameraVelX > cameraDriftX) {
            cameraVelX -= 64;
        } else if (cameraVelX < cameraDriftX) {
            cameraVelX += 64;
        }
        cameraX += cameraVelX;
        // When randomInt(0, 100) is below 8, a new drift of up to 3 px per frame either way is
        // chosen. Near either edge the drift is turned inward and the speed quartered.
        if (ResourceReader.randomInt(0, 100) < 8) {
            cameraDriftX = ResourceReader.randomInt(-12288, 12288);
        }
        if (cameraX < 409600 && cameraDriftX < 0) {
            cameraDriftX = -cameraDriftX;
            cameraVelX >>= 2;
        }
        if (cameraX > 696320 && cameraDriftX > 0) {
            cameraDriftX = -cameraDriftX;
            cameraVelX >>= 2;
        }
        if (cameraVelY > cameraTargetVelY) {
            cameraVelY -= 48;
        } else if (cameraVelY < cameraTargetVelY) {
            cameraVelY += 48;
        }
        cameraY += cameraVelY;
        if (cameraState != camStateRetreat) {
            if (cameraState == camStateRise) {
                cameraY += 2048;
                if (cameraY > 40960) {
                    altitudeTarget = 96;
                    sightTarget = sightMax;
                    cameraState = camStateHold;
                }
            }
            if (ResourceReader.randomInt(0, 100) < 16) {
                cameraTargetVelY = ResourceReader.randomInt(-4096, 4096);
            }
            if (cameraY < 0 && cameraTargetVelY < 0) {
                cameraTargetVelY = -cameraTargetVelY;
                cameraVelY >>= 1;
            }
            if (cameraY > 98304 && cameraTargetVelY > 0) {
                cameraTargetVelY = -cameraTargetVelY;
                cameraVelY >>= 1;
            }
        } else if (altitude < 50 && cameraY < -163840) {
            cameraState = camStateIdle;
        }
    }

    /**
     * Returns true while the second point lies inside the cone triangle hanging from the first: 1
     * to 11 px below it, and nearer its centre line than half the depth. Example: 8 px down allows
     * up to 3 px sideways. Each such frame raises lockCount, and at 20 the offset is stored. From
     * then on it returns true without testing and holds lockCount at 21; any miss before that
     * resets lockCount to 0.
     */
    private static boolean checkLock(int aimXPos, int aimYPos, int targetXPos, int targetYPos) {
        if (lockCount >= 20) {
            lockCount = 21;
            return true;
        }
        if (aimYPos < targetYPos && aimYPos + 12 > targetYPos && aimXPos >= targetXPos - 6 && aimXPos <= targetXPos + 6) {
            tmp = Math.abs(aimXPos - targetXPos);
            if (targetYPos - aimYPos >> 1 > tmp) {
                lockCount++;
                if (lockCount == 20) {
                    lockOffX = aimXPos - targetXPos;
                    lockOffY = aimYPos - targetYPos;
                }
                return true;
            }
        }
        lockCount = 0;
        return false;
    }

    private static void handleMenuInput() {
        if (!menuPending) {
            // Left and right move to the neighbour menus listed in menuTable.
            if (GameCanvas.anyPressed(GameCanvas.menuLeftKeys) && menuTable[menuState][1] != -1) {
                gotoMenu(menuTable[menuState][1]);
            } else if (GameCanvas.anyPressed(GameCanvas.menuRightKeys) && menuTable[menuState][1] != -1) {
                gotoMenu(menuTable[menuState][2]);
            }
            // Box type 1 scrolls a page at a time.
            if (menuTable[menuState][3] == 1) {
                if (GameCanvas.anyPressed(GameCanvas.menuUpKeys)) {
                    if (scrollPos > 0) {
                        scrollPos -= scrollStep + 1;
                        if (scrollPos < 0) {
                            scrollPos = 0;
                        }
                    }
                } else if (GameCanvas.anyPressed(GameCanvas.menuDownKeys) && scrollPos + scrollStep < scrollMax - 2) {
                    scrollPos += scrollStep + 1;
                }
            }
            // Menus 3 and 9 toggle sound and menus 4 and 10 toggle music, each saved at once.
            // Turning sound off also stops the music.
            if (GameCanvas.anyPressed(GameCanvas.selectKeys)) {
                if (menuState == 3 || menuState == 9) {
                    ResourceReader.soundOn = !ResourceReader.soundOn;
                    if (!ResourceReader.soundOn) {
                        ResourceReader.stopMusic();
                    }
                    ResourceReader.saveSettings();
                }
                if (menuState == 4 || menuState == 10) {
                    ResourceReader.musicOn = !ResourceReader.musicOn;
                    ResourceReader.saveSettings();
                    return;
                }
            }
        } else {
            // While a switch is pending, the next menu is applied once the old one has slid fully
            // off to the left. Input resumes when the new menu rests at x 0.
            if (menuX <= offLeftX && menuTargetX == offLeftX) {
                setMenu(menuNext);
                return;
            }
            if (menuTargetX == menuX && menuX == 0) {
                menuPending = false;
            }
        }
    }

    /**
     * Rewrites a shop page's text held in string 116. The part from the first '$' up to and
     * including the next '|' is removed. It is replaced by string 88 for an item with state -1, or
     * by string 101 and a blank line for an owned item; items with state 0 keep their price. The
     * text must contain a '$' with a '|' after it.
     */
    private static void buildMenuText() {
        tmp = menuState - 13;
        tmpX = ResourceReader.upgrades[tmp];
        if (tmpX == -1 || tmpX == 1) {
            StringBuffer buffer = new StringBuffer(ResourceReader.strings[116]);
            int indexOf = ResourceReader.strings[116].indexOf(36);
            while (buffer.charAt(indexOf) != '|') {
                buffer.deleteCharAt(indexOf);
            }
            buffer.deleteCharAt(indexOf);
            if (tmpX == -1) {
                buffer.insert(indexOf, new StringBuffer().append("|").append(ResourceReader.strings[88]).toString());
            } else if (tmpX == 1) {
                buffer.insert(indexOf, new StringBuffer().append("|").append(ResourceReader.strings[101]).append("||").toString());
            }
            ResourceReader.strings[116] = buffer.toString();
        }
    }

    private static void gotoMenu(byte target) {
        gotoMenuSkipSlide(target, false);
    }

    /**
     * Without a saved game, menu 0 is swapped: from 1 it becomes 6, and from 6 or 24 it becomes 1.
     * This skips the Continue entry.
     */
    private static void gotoMenuSkipSlide(byte target, boolean skipSlide) {
        if (!ResourceReader.gameSaved && target == 0) {
            if (menuState == 1) {
                target = 6;
            } else if (menuState == 6 || menuState == 24) {
                target = 1;
            }
        }
        // The slide-out always starts; skipSlide keeps the row box in place, as the shop's confirm
        // pages do.
        prevMenuState = menuState;
        menuNext = target;
        menuPending = true;
        menuTargetX = offLeftX;
        if (!skipSlide) {
            rowTargetX = onRightX;
        }
        scrollPos = 0;
        leftHint = -1;
        rightHint = -1;
    }

    /**
     * Makes menu the current one. Its title slides in, the row box moves to x 44 when the menu has
     * one, and the box size, soft keys and scroll limits come from menuTable.
     */
    private static void setMenu(byte menu) {
        menuState = menu;
        menuTargetX = 0;
        if (menuTable[menuState][3] != 0) {
            rowTargetX = 44;
        }
        if (menuTable[menuState][3] == 1) {
            boxHeight = 83;
        } else if (menuTable[menuState][3] == 2) {
            boxHeight = 13;
        }
        // Lines per box minus one. With a 12 px font, an 83 px box gives 83/12 - 1 = 5.
        scrollStep = (byte) (boxHeight / GameCanvas.getFontHeight() - 1 & 0xff);
        leftHint = menuTable[menu][4];
        rightHint = menuTable[menu][5];
        // Upgrade pages 13 to 20 take their text from strings 80 to 87. The buy key is hidden when
        // the item's state is -1 or 1 or when it costs more than money.
        if (menuState >= 13 && menuState <= 20) {
            ResourceReader.strings[116] = new String(ResourceReader.strings[80 + (menuState - 13)]);
            buildMenuText();
            tmp = menuState - 13;
            tmpX = ResourceReader.upgrades[tmp];
            if (tmpX == -1 || tmpX == 1 || money < upgradePrices[tmp]) {
                leftHint = -1;
            }
        }
        if (menuTable[menuState][3] == 1) {
            scrollMax = countPipes(ResourceReader.strings[menuTable[menu][6]]);
        }
        scrollPos = 0;
    }

    /**
     * Counts '|' characters, which the texts use as line breaks, so the count serves as the line
     * total for scrolling.
     */
    private static byte countPipes(String text) {
        byte count = 0;
        for (int idx = 0; idx < text.length(); idx++) {
            if (text.charAt(idx) == '|') {
                count++;
            }
        }
        return count;
    }

    /**
     * Places the logo just off the right edge (x 176), sliding to x 6. The background starts 8
     * velocity steps short of its limits, so it drifts into place.
     */
    private static void initLevelView() {
        introX = 176;
        introY = 6;
        viewMaxX = 720896;
        viewMaxY = 901120;
        viewX = viewMaxX - 8 * ResourceReader.cosScaled(21, 98304);
        viewY = viewMaxY - 8 * ResourceReader.sinScaled(21, 98304);
        viewVelX = ResourceReader.cosScaled(21, 98304);
        viewVelY = ResourceReader.sinScaled(21, 98304);
    }

    /**
     * Draws the background anchored by its bottom-right corner at viewX/viewY. Five 4 px bands of
     * the red image then sweep with tickCount: three horizontal at different speeds and two
     * vertical. It moves the background until the limits are reached, then draws the logo and
     * slides it 24 px per frame toward introY.
     */
    private static void drawScrollingBackground() {
        if (blueprintImage == null) {
            return;
        }
        int bx = viewX >> 12;
        int by = viewY >> 12;
        screenGraphics.drawImage(blueprintImage, bx, by, 40);
        GameCanvas.setClipRect(0, 220 - blueprintHeight + GameCanvas.tickCount % blueprintHeight, 176, 4);
        screenGraphics.drawImage(redprintImage, bx, by, 40);
        GameCanvas.setClipRect(0, 220 - blueprintHeight + GameCanvas.tickCount * 2 % blueprintHeight, 176, 4);
        screenGraphics.drawImage(redprintImage, bx, by, 40);
        GameCanvas.setClipRect(0, 220 - blueprintHeight + (GameCanvas.tickCount + 50) * 2 % blueprintHeight, 176, 4);
        screenGraphics.drawImage(redprintImage, bx, by, 40);
        GameCanvas.setClipRect(176 - blueprintWidth + GameCanvas.tickCount % blueprintWidth, 0, 4, 220);
        screenGraphics.drawImage(redprintImage, bx, by, 40);
        GameCanvas.setClipRect(176 - blueprintWidth + GameCanvas.tickCount * 2 % blueprintWidth, 0, 4, 220);
        screenGraphics.drawImage(redprintImage, bx, by, 40);
        if (viewVelX != 0) {
            viewX += viewVelX;
            if (viewX > viewMaxX) {
                viewVelX = 0;
                viewX = viewMaxX;
            }
        }
        if (viewVelY != 0) {
            viewY += viewVelY;
            if (viewY < viewMaxY) {
                viewVelY = 0;
                viewY = viewMaxY;
            }
        }
        GameCanvas.resetClip();
        screenGraphics.drawImage(logoImage, introX, 6, 20);
        if (introX > introY) {
            introX -= 24;
            if (introX < introY) {
                introX = introY;
            }
        } else if (introX < introY) {
            introX += 24;
            if (introX > introY) {
                introX = introY;
            }
        }
    }

    /**
     * Draws a filled box grown by panelPad on each side, with a triple outline.
     */
    private static void drawPanel(int x, int y, int w, int h) {
        GameCanvas.resetClip();
        int x1 = x - panelPad;
        int y1 = y - panelPad;
        int w1 = w + (panelPad << 1);
        int h1 = h + (panelPad << 1);
        screenGraphics.setColor(-15198184);
        screenGraphics.fillRect(x1, y1, w1, h1);
        screenGraphics.setColor(-12566464);
        screenGraphics.drawRect(x1, y1, w1 - 1, h1 - 1);
        screenGraphics.drawRect(x1 + 2, y1 + 2, w1 - 5, h1 - 5);
        screenGraphics.setColor(-8355712);
        screenGraphics.drawRect(x1 + 1, y1 + 1, w1 - 3, h1 - 3);
    }

    /**
     * Puts every menu part at its off-screen start and sets where each slides for the current
     * screen. The map panel is left at x 15 if it is already there, so moving between map and
     * results does not slide it again. The first menu is 0 with a save and 1 without.
     */
    private static void resetMenuState() {
        menuX = menuTargetX = offLeftX;
        rowX = rowTargetX = onRightX;
        topRowX = topRowTargetX = offLeftX2;
        if (panelX != 15) {
            panelX = panelTargetX = centerX;
        }
        panelX2 = panelTargetX2 = offTopX;
        resetPanelPositions();
        menuTargetX = 0;
        if (screenId == 8) {
            topRowTargetX = 0;
        } else if (screenId == 6 || screenId == 7) {
            panelTargetX2 = 0;
            panelTargetX = 15;
        }
        scrollStep = 0;
        scrollMax = 0;
        scrollPos = 0;
        if (ResourceReader.gameSaved) {
            menuState = 0;
            menuNext = 0;
        } else {
            menuState = 1;
            menuNext = 1;
        }
        menuPending = true;
    }

    /**
     * Eases each panel one step and draws the panels for the current screen. The menu, top row and
     * text panel move a quarter of the gap plus 1 px and snap within 4 px. The row box and map
     * panel move only a quarter and can stop up to 3 px short. Example: menuX going from -180 to 0
     * reaches -134 on the first frame.
     */
    private static void drawMenuPanels() {
        if (menuX < menuTargetX || menuX > menuTargetX) {
            menuX += menuTargetX - menuX >> 2;
            if (menuX < menuTargetX) {
                menuX++;
            } else if (menuX > menuTargetX) {
                menuX--;
            }
            if (Math.abs(menuX - menuTargetX) < 4) {
                menuX = menuTargetX;
            }
        }
        if (topRowX < topRowTargetX || topRowX > topRowTargetX) {
            topRowX += topRowTargetX - topRowX >> 2;
            if (topRowX < topRowTargetX) {
                topRowX++;
            } else if (topRowX > topRowTargetX) {
                topRowX--;
            }
            if (Math.abs(topRowX - topRowTargetX) < 4) {
                topRowX = topRowTargetX;
            }
        }
        if (panelX2 < panelTargetX2 || panelX2 > panelTargetX2) {
            panelX2 += panelTargetX2 - panelX2 >> 2;
            if (panelX2 < panelTargetX2) {
                panelX2++;
            } else if (panelX2 > panelTargetX2) {
                panelX2--;
            }
            if (Math.abs(panelX2 - panelTargetX2) < 4) {
                panelX2 = panelTargetX2;
            }
        }
        if (rowX < rowTargetX || rowX > rowTargetX) {
            rowX += rowTargetX - rowX >> 2;
        }
        if (panelX < panelTargetX || panelX > panelTargetX) {
            panelX += panelTargetX - panelX >> 2;
        }
        if (screenId == 6) {
            drawPanel(panelX, 23, 161, 80);
            if (mapImage != null) {
                screenGraphics.drawImage(mapImage, panelX, 23, 20);
            }
            drawPanel(panelX2, listY, 152, 59);
            GameCanvas.drawAligned(ResourceReader.strings[40 + selectedLevel], panelX2 + 76, listY, 2);
            // The text starts two font heights down, so scrollStep is the panel's line count minus
            // 3.
            scrollStep = (byte) (59 / GameCanvas.getFontHeight() - 3 & 0xff);
            GameCanvas.drawLines(ResourceReader.strings[58 + selectedLevel], panelX2 + 76, listY + (GameCanvas.getFontHeight() << 1), scrollPos, scrollPos + scrollStep, 2);
            if (scrollPos > 0) {
                GameCanvas.drawAligned("[", panelX2 + 76, listY + GameCanvas.getFontHeight(), 2);
            }
            if (scrollPos + scrollStep < scrollMax - 2) {
                GameCanvas.drawAligned("]", panelX2 + 76, listY + 59 - 5, 2);
            }
            drawMapNodes();
            return;
        } else if (screenId == 7) {
            drawPanel(panelX, 23, 161, 80);
            drawPanel(panelX2, listY, 152, 59);
            screenGraphics.drawImage(mapImage, panelX, 23, 20);
            GameCanvas.drawAligned(ResourceReader.strings[102], panelX2 + 76, listY, 2);
            scrollStep = (byte) (59 / GameCanvas.getFontHeight() - 3 & 0xff);
            GameCanvas.drawLines(ResourceReader.strings[116], panelX2 + 76, listY + (GameCanvas.getFontHeight() << 1), scrollPos, scrollPos + scrollStep, 2);
            if (scrollPos > 0) {
                GameCanvas.drawAligned("[", panelX2 + 76, listY + GameCanvas.getFontHeight() + 4, 2);
            }
            if (scrollPos + scrollStep < scrollMax - 2) {
                GameCanvas.drawAligned("]", panelX2 + 76, listY + 59 - (GameCanvas.getFontHeight() << 1), 2);
            }
            drawMapNodes();
            return;
        }
        // Other screens get a title bar at y 180, with '{ }' around the title when the menu has a
        // left neighbour. The shop adds a money bar, and the row box shows scrolling text or the
        // sound or music state.
        if (menuTable[menuState][0] != -1) {
            drawPanel(menuX, 180, 152, 13);
            GameCanvas.drawAligned(new StringBuffer().append(menuTable[menuState][1] != -1 ? "{ " : "").append(ResourceReader.strings[menuTable[menuState][0]]).append(menuTable[menuState][1] != -1 ? " }" : "").toString(), menuX + 76, 180, 2);
        }
        if (screenId == 8) {
            drawPanel(topRowX, 10, 152, 13);
            GameCanvas.drawAligned(new StringBuffer().append(ResourceReader.strings[71]).append(" :             ").toString(), topRowX + 76, 10, 2);
            GameCanvas.drawAligned(new StringBuffer().append("$ ").append(displayedMoney).toString(), topRowX + 152 - panelPad, 10, 1);
        }
        drawPanel(rowX, rowY, 132, boxHeight);
        if (menuTable[menuState][3] == 1) {
            GameCanvas.drawLines(ResourceReader.strings[menuTable[menuState][6]], rowX + 66, rowY, scrollPos, scrollPos + scrollStep, 2);
            if (scrollPos > 0) {
                GameCanvas.drawAligned("[", rowX + 66, rowY - GameCanvas.getFontHeight() + 4, 2);
            }
            if (scrollPos + scrollStep < scrollMax - 2) {
                GameCanvas.drawAligned("]", rowX + 66, rowY + boxHeight - 5, 2);
            }
        } else {
            if (menuState == 3 || menuState == 9) {
                GameCanvas.drawAligned(ResourceReader.strings[24 + (ResourceReader.soundOn ? 0 : 1)], rowX + 66, rowY, 2);
                return;
            }
            if (menuState == 4 || menuState == 10) {
                GameCanvas.drawAligned(ResourceReader.strings[26 + (ResourceReader.musicOn ? 0 : 1)], rowX + 66, rowY, 2);
            }
        }
    }

    private static void resetPanelPositions() {
        int baseY = 220 + menuSpacing;
        dlgY1 = baseY;
        dlgTargetY1 = baseY;
        dlgY2 = baseY;
        dlgTargetY2 = baseY;
        dlgText1 = -1;
        dlgText2 = -1;
        leftHint = 1;
        rightHint = -1;
    }

    /**
     * Slides and draws the two soft-key panels. A string index raises a panel to the bottom edge,
     * -1 sends it below the screen, and -2 on the left shows OK. The last text is kept while a
     * panel slides away, so it does not go blank.
     */
    private static void drawChoicePanels(int text1, int text2) {
        int rowH = GameCanvas.getFontHeight() + 3;
        if (text1 != -1) {
            dlgTargetY1 = 220 - rowH;
            dlgText1 = text1;
        } else {
            dlgTargetY1 = 220 + (menuSpacing << 1);
        }
        if (text2 != -1) {
            dlgTargetY2 = 220 - rowH;
            dlgText2 = text2;
        } else {
            dlgTargetY2 = 220 + (menuSpacing << 1);
        }
        if (dlgY1 < dlgTargetY1 || dlgY1 > dlgTargetY1) {
            dlgY1 += dlgTargetY1 - dlgY1 >> 2;
            if (Math.abs(dlgY1 - dlgTargetY1) < 4) {
                dlgY1 = dlgTargetY1;
            }
        }
        if (dlgY2 < dlgTargetY2 || dlgY2 > dlgTargetY2) {
            dlgY2 += dlgTargetY2 - dlgY2 >> 2;
            if (Math.abs(dlgY2 - dlgTargetY2) < 4) {
                dlgY2 = dlgTargetY2;
            }
        }
        int y1 = dlgY1;
        drawPanel(0, y1, 66, rowH);
        if (dlgText1 >= 0) {
            GameCanvas.drawAligned(ResourceReader.strings[dlgText1], 33, y1, 2);
        } else if (dlgText1 == -2) {
            GameCanvas.drawAligned("OK", 33, y1, 2);
        }
        int y2 = dlgY2;
        drawPanel(110, y2, 66, rowH);
        if (dlgText2 != -1) {
            GameCanvas.drawAligned(ResourceReader.strings[dlgText2], 143, y2, 2);
        }
    }

    /**
     * Opens pause menu 8 over play and shows all four HUD counters again. It does nothing while an
     * overlay is already up.
     */
    public static void pauseGame() {
        if (!transitioning) {
            transitioning = true;
            setMenu((byte) 8);
            menuState = 8;
            menuNext = 8;
            menuPending = true;
            stage = 2;
            resetMeterA();
            resetMeterC();
            resetMeterD();
            resetMeterB();
        }
    }

    /**
     * Switches to newScreen and newPaint, where -1 keeps the current value, and restarts the stage
     * at 0 with a zero timer.
     */
    private static void setScreen(int newScreen, int newPaint, boolean doRepaint) {
        if (newPaint != -1) {
            paintMode = newPaint;
        }
        if (newScreen != -1) {
            screenId = newScreen;
        }
        repaint = doRepaint;
        stage = 0;
        stageTime = 0L;
    }

    /**
     * Resets all per-level state after the pools are allocated. The player in slot 0 starts 88 px
     * across the view and 268 px down, below the 220 px screen, climbing with subTimer -1 so it
     * flies in. Stock and upgrades are applied and savedMoney is recorded. On levels other than 0,
     * four kind 37 escorts spawn below it, 24 and 48 px to each side.
     */
    private static void startLevel() {
        GameCanvas.tickCount = 0;
        verticalSpeed = 0;
        bombTimer = 0;
        slideOffset = 0;
        eventStep = 0;
        flags &= ~1;
        player = Actor.entities[0];
        player.flags |= 1024;
        player.alive = true;
        player.visible = true;
        player.animFrame = 0;
        player.posX = cameraWorldX + 360448;
        player.posY = 1097728;
        player.kind = 0;
        player.setHealth((short) 127);
        player.setHitbox(-10, -10, 10, 10);
        player.subTimer = -1;
        player.targetVelY = player.velY = -16384;
        spawnCount = 0;
        bonusCount = 0;
        airKills = 0;
        airTargets = 0;
        groundKills = 0;
        groundTargets = 0;
        bulletDamage = 13;
        // Enemy bullets hit harder on level 8.
        if (levelId == 8) {
            bulletDamage = 19;
        }
        formation = 0;
        formationCooldown = 0;
        hitCooldown = 0;
        savedMoney = money;
        energy = 4194304;
        lives = 3;
        killCount = 0;
        specialCooldown = 0;
        if (levelId != 0) {
            bombs = 2;
            missiles = 2;
            rockets = 0;
        } else {
            rockets = 0;
            bombs = 0;
            missiles = 0;
        }
        resetMeterA();
        resetMeterC();
        resetMeterB();
        resetMeterD();
        allocNpcs();
        if (energyImage == null) {
            byte data[];
            energyImage = Image.createImage(data = ResourceReader.readResource("energy.png"), 0, data.length);
        }
        aimingBomb = false;
        transitioning = false;
        canFire = true;
        levelWon = false;
        if (levelId != 8) {
            targetScrollSpeed = -4096;
            scrollSpeed = -4096;
        } else {
            targetScrollSpeed = -12288;
            scrollSpeed = -12288;
        }
        // Upgrades 7 and 6 set weapon level 3 or 2, upgrades 1 and 0 the fire delay, and upgrades
        // 3 and 2 the melee damage; the higher item of each pair wins.
        if (ResourceReader.upgrades[7] == 1) {
            weaponLevel = 3;
        } else if (ResourceReader.upgrades[6] == 1) {
            weaponLevel = 2;
        } else {
            weaponLevel = 1;
        }
        if (ResourceReader.upgrades[1] == 1) {
            formationDelay = 8;
        } else if (ResourceReader.upgrades[0] == 1) {
            formationDelay = 10;
        } else {
            formationDelay = 13;
        }

        if (ResourceReader.upgrades[3] == 1) {
            meleeDamage = 30;
        } else if (ResourceReader.upgrades[2] == 1) {
            meleeDamage = 20;
        } else {
            meleeDamage = 10;
        }
        // Upgrades 4 and 5 are used once: they add rockets now and are reset to 0, so they can be
        // bought again.
        if (ResourceReader.upgrades[5] == 1) {
            rockets += 4;
        }
        if (ResourceReader.upgrades[4] == 1) {
            rockets += 2;
        }
        ResourceReader.upgrades[5] = ResourceReader.upgrades[4] = 0;
        if (levelId != 0) {
            Actor.spawn((short) 37, player.posX + 98304, player.posY + 98304);
            Actor.spawn((short) 37, player.posX - 98304, player.posY + 98304);
            Actor.spawn((short) 37, player.posX + 196608, player.posY + 196608);
            Actor.spawn((short) 37, player.posX - 196608, player.posY + 196608);
        }
    }

    /**
     * Shows the lives counter: it starts at 12, off-screen, slides to -12 and stays for 64 play
     * frames before sliding out again.
     */
    private static void resetMeterA() {
        meterA = 12;
        meterATarget = -12;
        meterATimer = 64;
    }

    private static void resetMeterB() {
        meterB = 12;
        meterBTarget = -12;
        meterBTimer = 64;
    }

    private static void resetMeterC() {
        meterC = 12;
        meterCTarget = -12;
        meterCTimer = 64;
    }

    private static void resetMeterD() {
        meterD = 12;
        meterDTarget = -12;
        meterDTimer = 64;
    }

    /**
     * Runs the scripted step set by event type 16. Step 2 waits 2 s, shows message 111 (112 on
     * level 7) and moves to 3; dismissing that message moves to 4; step 4 waits 2 s and opens the
     * level end screen.
     */
    private static void updateEvents() {
        switch (eventStep) {
            case 2:             // wait to show message
                if (elapsedTime > 2000L) {
                    int eventId = 111;
                    if (levelId == 7) {
                        eventId = 112;
                    }
                    showMessage(eventId);
                    eventStep++;
                    return;
                }
                break;

            case 4:             // wait to move to next screen
                if (elapsedTime > 2000L) {
                    setScreen(10, 10, true);
                    stage = 1;
                    stageTime = 0L;
                    eventStep++;
                }
                break;
        }
    }

    /**
     * Runs one frame of the player: rocket blast, energy, bullet and body collisions, pickups and
     * screen bounds. Then come the movement states on subTimer, vertical control, auto fire and
     * the special-move key. States: -1 flying in, 0 level flight, 1 and 2 while left or right is
     * held, 3 roll, 4 loop, 5 dying, 6 closing on enemyTarget.
     */
    private static void updatePlayer() {
        if (bombTimer > 1) {                             // handle bomb explosion expanding
            bombTimer++;
            // Two frames after launch, the player goes into the loop animation.
            if (bombTimer == 3) {
                player.subTimer = 4;
                player.setAnim((short) 18, (short) 18, (short) 33, (byte) 1, (byte) 4, 12);
                player.velY = -8192;
                player.targetVelY = -12288;
                player.accelY = -1024;
            }
            int bombFrame;
            // Blast ring: frame (bombTimer >> 4) + 1, radius frame * 24 px. Every 16 frames, each
            // live entity in slots 1 to 31 inside the square takes 100 damage. Example: bombTimer
            // 32 gives frame 3, 72 px.
            if ((bombFrame = (bombTimer >> 4) + 1) > 5) {
                bombTimer = 0;
            } else {
                int bombRadius = bombFrame * 98304;

                if ((bombTimer & 15) == 0) {
                    for (int idx = 1; idx < 32; idx++) {
                        if (Actor.overlaps(32, 0, searchX - bombRadius, searchY - bombRadius, searchX + bombRadius, searchY + bombRadius, Actor.entities[idx]) && Actor.entities[idx].health > 0) {
                            Actor.entities[idx].damage((short) -100);
                        }
                    }
                }
            }
        }
        if (screenId != 10) {                           // energy drains over time
            energy -= 512;
        }
        if (energy < 0) {
            energy = 0;
            // With energy empty, the player loses 1 health every 4 frames unless already dying.
            if ((GameCanvas.tickCount & 3) == 0 && player.subTimer != 5) {
                player.damage((short) -1);
            }
        }
        int hitIdx;
        // hitCooldown gives 32 frames of invulnerability after a hit and blocks repeated melee
        // hits.
        if (hitCooldown == 0 && player.subTimer != 4 && player.subTimer != 3 && (hitIdx = findBulletHit(player, (byte) 4)) != -1) {
            removeBullet(hitIdx);
            player.damage((short) (-bulletDamage & 65535));
            hitCooldown = 32;
        }
        // The fly in ends once the player is above 196 px. Its climb is given an acceleration of
        // -velY/50 toward zero, and escorts 1 to 4 spread sideways.
        if (player.subTimer == -1 && player.posY < 802816) {
            player.targetVelY = 0;
            player.accelY = -player.velY / 50;
            player.subTimer = 0;
            if (levelId != 0) {
                Actor.entities[1].targetVelX = 2048;
                Actor.entities[1].accelX = 128;
                Actor.entities[2].targetVelX = -2048;
                Actor.entities[2].accelX = -128;
                Actor.entities[3].targetVelX = 3072;
                Actor.entities[3].accelX = 192;
                Actor.entities[4].targetVelX = -3072;
                Actor.entities[4].accelX = -192;
            }
        }
        Actor hit;
        // Body contact counts only while not rolling, looping or flying in. An entity with flag 32
        // trades damage both ways under the shared hitCooldown. Any other entity is a pickup, used
        // by kind and removed together with its attached effects.
        if (player.subTimer != 3 && player.subTimer != 4 && player.subTimer != -1 && (hit = player.findCollider(160, 768)) != null) {
            if ((hit.flags & 32) != 0) {
                if (hitCooldown == 0) {
                    hit.damage((short) (-meleeDamage & 65535));
                    player.damage((short) -10);
                    hitCooldown = 32;
                }
            } else {
                switch (hit.kind) {
                    case 6:
                        // Kind 6 passes a positive amount to damage, unlike the negative values
                        // used for hits.
                        player.damage((short) 32);
                        ResourceReader.playSound(3);
                        break;

                    case 24:
                        ResourceReader.playSound(3);
                        if (formation < 6) {
                            formation++;
                        }
                        break;

                    case 25:
                        ResourceReader.playSound(3);
                        // Kind 25 adds 1474560 energy, about 5.6 pips.
                        energy += 1474560;
                        break;

                    case 26:
                        ResourceReader.playSound(3);
                        tmp = 5;
                        if (weaponLevel == 2) {
                            tmp = 7;
                        } else if (weaponLevel == 3) {
                            tmp = 10;
                        }
                        missiles += tmp;
                        // Missiles and bombs are capped at 49, two display digits.
                        if (missiles > 49) {
                            missiles = 49;
                        }
                        missilePackTaken = 1;
                        resetMeterB();
                        break;

                    case 27:
                        ResourceReader.playSound(3);
                        resetMeterC();
                        tmp = 5;
                        if (weaponLevel == 2) {
                            tmp = 7;
                        } else if (weaponLevel == 3) {
                            tmp = 10;
                        }
                        if (levelId == 0) {
                            tmp = 1;
                        }
                        bombs += tmp;
                        if (bombs > 49) {
                            bombs = 49;
                        }
                        break;

                    case 28:
                        ResourceReader.playSound(3);
                        resetMeterD();
                        rockets++;
                        break;

                    case 29:
                        lives++;
                        resetMeterA();
                        ResourceReader.playSound(3);
                        break;

                }
                removeEffectsOfOwner(Actor.indexOf(hit));
                hit.alive = false;
            }
        }
        if (hitCooldown != 0) {
            hitCooldown--;
        }
        // Keeps the player within the map width and stops horizontal motion at the edge.
        if (player.posX < 0) {
            player.posX = 0;
            player.accelX = 0;
            player.velX = 0;
            player.targetVelX = 0;
        } else if (player.posX > mapPixelW) {
            player.posX = mapPixelW;
            player.accelX = 0;
            player.velX = 0;
            player.targetVelX = 0;
        }
        // Vertical clamp to 24..220 px while flying. It is skipped during the fly in, and on the
        // end screen except in state 6.
        if ((screenId != 10 || player.subTimer == 6) && player.subTimer != -1) {
            if (player.posY < 98304) {
                player.posY = 98304;
                player.accelY = 0;
                player.velY = 0;
                player.targetVelY = 0;
            } else if (player.posY > 901120) {
                player.posY = 901120;
                player.accelY = 0;
                player.velY = 0;
                player.targetVelY = 0;
            }
        }
        if (specialCooldown > 0) {
            specialCooldown--;
        }
        switch (player.subTimer) {
            case 0:             // player fly/turns
                if (screenId == 10) {
                    break;
                }
                // Within a special window and outside the camera sequence, right or left start a
                // roll (state 3) and set flags bit 2, while down starts a loop (state 4) and sets
                // bit 4.
                if (specialCooldown > 0 && (flags & 1) == 0) {
                    if (GameCanvas.anyPressed(GameCanvas.rightKeys)) {
                        turnTarget = 17;
                        player.subTimer = 3;
                        player.setAnim((short) 9, (short) 9, (short) 17, (byte) 1, (byte) 4, 12);
                        player.velX = 2048;
                        player.targetVelX = 4096;
                        player.accelX = 512;
                        flags |= 2;
                        break;
                    }
                    if (GameCanvas.anyPressed(GameCanvas.leftKeys)) {
                        turnTarget = 9;
                        player.subTimer = 3;
                        player.setAnim((short) 17, (short) 17, (short) 9, (byte) -1, (byte) 4, 12);
                        player.velX = -2048;
                        player.targetVelX = -4096;
                        player.accelX = -512;
                        flags |= 2;
                        break;
                    }
                    if (GameCanvas.anyPressed(GameCanvas.downKeys)) {
                        player.subTimer = 4;
                        player.setAnim((short) 18, (short) 18, (short) 33, (byte) 1, (byte) 4, 12);
                        player.velY = -8192;
                        player.targetVelY = -12288;
                        player.accelY = -1024;
                        flags |= 4;
                        break;
                    }
                }
                // Key 5 fires a rocket: a kind 19 actor launched upward that slows by 192 per
                // frame from -12288. bombTimer 1 arms the blast.
                if (GameCanvas.isPressed((byte) 5) && rockets > 0 && (flags & 1) == 0) {
                    rockets--;
                    resetMeterD();
                    bombTimer = 1;
                    Actor spawned;
                    (spawned = Actor.spawnDefault((short) 19, player.posX, player.posY)).velY = -12288;
                    spawned.targetVelY = 0;
                    spawned.accelY = -(spawned.velY >> 6);
                    break;
                }
                // Holding left or right banks (states 1 and 2); otherwise key 10 fires a missile.
                if (GameCanvas.anyHeld(GameCanvas.leftKeys)) {
                    player.subTimer = 1;
                    player.setAnim((short) 1, (short) 1, (short) 3, (byte) 1, (byte) 2, 12);
                    player.targetVelX = -10240;
                    player.accelX = -2048;
                } else if (GameCanvas.anyHeld(GameCanvas.rightKeys)) {
                    player.subTimer = 2;
                    player.setAnim((short) 5, (short) 5, (short) 7, (byte) 1, (byte) 2, 12);
                    player.targetVelX = 10240;
                    player.accelX = 2048;
                } else if (GameCanvas.isPressed((byte) 10) && missiles > 0 && (flags & 1) == 0) {
                    missiles--;
                    Actor.spawnDefault((short) 12, player.posX, player.posY);
                    resetMeterB();
                }
                // Holding key 11 aims a bomb. Releasing it drops one and uses up a bomb.
                // targetInRange colours the crosshair when something is within 15 px of a point 72
                // px ahead.
                if ((flags & 1) == 0) {
                    if (!aimingBomb) {
                        if (bombs > 0 && GameCanvas.isHeld(11)) {
                            aimingBomb = true;
                        }
                        break;
                    }
                    if (!GameCanvas.isHeld(11)) {
                        resetMeterC();
                        bombs--;
                        aimingBomb = false;
                        Actor spawned;
                        (spawned = Actor.spawnDefault((short) 19, player.posX, player.posY)).velY = -12288;
                        spawned.targetVelY = 0;
                        spawned.accelY = -(spawned.velY >> 6);
                        break;
                    }
                    targetInRange = false;
                    int shotX = player.posX;
                    int shotY = player.posY - 294912;
                    if (Actor.findAt(2560, 0, shotX - 61440, shotY - 61440, shotX + 61440, shotY + 61440) != null) {
                        targetInRange = true;
                    }
                    break;
                }
                aimingBomb = false;
                break;
            case 1:             // left
                // When the key is released the player eases back to state 0, and any speed left in
                // the other direction is cut.
                if (GameCanvas.anyHeld(GameCanvas.leftKeys) && screenId != 10) {
                    break;
                }
                player.subTimer = 0;
                player.setAnim((short) 3, (short) 3, (short) 0, (byte) 1, (byte) 2, 12);
                player.targetVelX = 0;
                player.accelX = 2560;
                if (player.velX > 0) {
                    player.velX = 0;
                }
                break;
            case 2:             // right
                if (GameCanvas.anyHeld(GameCanvas.rightKeys) && screenId != 10) {
                    break;
                }
                player.subTimer = 0;
                player.setAnim((short) 7, (short) 7, (short) 4, (byte) 1, (byte) 2, 12);
                player.targetVelX = 0;
                player.accelX = -2560;
                if (player.velX < 0) {
                    player.velX = 0;
                }
                break;
            case 3:
                // A roll costs 8192 energy per frame. Side speed is dropped near the end of the
                // animation, at frame 16 or 10, and the state ends at turnTarget.
                energy -= 8192;
                if (player.animFrame == turnTarget) {
                    player.subTimer = 0;
                }
                if ((player.targetVelX > 0 && player.animFrame == 16) || (player.targetVelX < 0 && player.animFrame == 10)) {
                    player.targetVelX = 0;
                    player.accelX = -player.velX >> 3;
                }
                break;
            case 4:
                // The loop sets vertical speed by animation frame: down fast at 21, stop at 25, up
                // at 29. At 33 it ends, or restarts on level 8's end screen.
                if (levelId != 8 || screenId != 10) {
                    energy -= 8192;
                }
                switch (player.animFrame) {
                    case 21:
                        player.targetVelY = 16384;
                        player.accelY = 2048;
                        break;
                    case 25:
                        player.targetVelY = 0;
                        player.accelY = -1024;
                        break;
                    case 29:
                        player.targetVelY = -8192;
                        player.accelY = -512;
                        break;
                    case 33:
                        if (levelId == 8 && screenId == 10) {
                            player.subTimer = 4;
                            player.setAnim((short) 18, (short) 18, (short) 33, (byte) 1, (byte) 4, 12);
                            player.velY = -8192;
                            player.targetVelY = -12288;
                            player.accelY = -1024;
                        } else {
                            player.subTimer = 0;
                            player.targetVelY = 0;
                            player.accelY = 2048;
                        }
                        break;
                }
                break;
            case 5:
                specialCooldown = 0;
                // Dying: every 16 frames a burst appears near the player, and when the timer runs
                // out a life is spent. Below 0 lives the end screen opens as a loss. Otherwise the
                // player respawns with full health and 96 frames of invulnerability, and energy is
                // refilled to 1474560 if it was empty.
                if (--player.timer == 0) {
                    lives--;
                    if (lives < 0) {
                        setScreen(10, 10, true);
                        stage = 1;
                        stageTime = 0L;
                    } else {
                        resetMeterA();
                        player.subTimer = 0;
                        hitCooldown = 96;
                        player.setHealth((short) 127);
                        player.setAnim((short) 0, (short) 0, (short) 0, (byte) 1, (byte) 1, 12);
                        aimingBomb = false;
                        if (energy <= 0) {
                            energy = 1474560;
                        }
                    }
                } else if ((player.timer & 15) == 0) {
                    spawnBurst(6, player.posX + ResourceReader.randomInt(-24, 24), player.posY + ResourceReader.randomInt(-24, 24));
                }
                break;

            case 6: {
                aimingBomb = false;
                int lockDist;
                // depth = (player y - target y) / 12 px + 1, kept within 0..5; it also picks the
                // sprite frame. The nearer the target, the faster the side keys steer:
                // 14336/(6-depth), so depth 5 gives 14336 and depth 1 gives 2867. With no side key
                // held, the player drifts by slideOffset.
                int depth = (lockDist = player.posY - enemyTarget.posY) / 49152;
                if (++depth < 0) {
                    depth = 0;
                }
                if (depth > 5) {
                    depth = 5;
                }
                player.animFrame = (short)(180 + (5 - depth) & 0xff);
                player.flags &= ~12;
                if (depth != 0) {
                    if (GameCanvas.anyHeld(GameCanvas.rightKeys)) {
                        player.targetVelX = 14336 / (6 - depth);
                        player.velX = player.targetVelX >> 2;
                        player.accelX = player.targetVelX >> 3;
                        break;
                    }
                    if (GameCanvas.anyHeld(GameCanvas.leftKeys)) {
                        player.targetVelX = -14336 / (6 - depth);
                        player.velX = player.targetVelX >> 2;
                        player.accelX = player.targetVelX >> 3;
                        break;
                    }
                    player.posX -= slideOffset;
                    tmp = 8192 / (6 - depth);
                    if (slideOffset < tmp || slideOffset > tmp) {
                        slideOffset += tmp - slideOffset >> 3;
                    }
                    player.targetVelX = 0;
                    player.accelX = -player.velX >> 4;
                    break;
                }
                // At depth 0 the player must overlap enemyTarget or it is destroyed with all lives
                // lost. Otherwise effects start at timer 10 and the level is won at timer 64.
                if (!player.collidesWith(0, 0, enemyTarget)) {
                    lives = 0;
                    player.damage((short) -1000);
                    break;
                }
                if (++player.timer == 10) {
                    spawnEffectOn((byte) 12, player, 0, 1024, (byte) 4);
                    spawnEffect((byte) 12, player.posX + 4096, player.posY, 0, 1024, (byte) 4);
                } else if (player.timer == 64) {
                    ResourceReader.playSound(1);
                    setScreen(10, 10, true);
                    stage = 1;
                    stageTime = 0L;
                    levelWon = true;
                }
                player.targetVelY = 2048;
                player.accelY = 16;
                player.velX = 0;
                player.accelX = 0;
                player.targetVelX = 0;
                break;
            }
        }
        // In states 0 to 2, up and down set a vertical speed of -8192 or 8192, and releasing them
        // eases it back to 0.
        if (screenId != 10 || player.subTimer == 6) {
            switch (player.subTimer) {
                case 0:
                case 1:
                case 2:
                    if (GameCanvas.anyHeld(GameCanvas.upKeys)) {
                        player.targetVelY = -8192;
                        if (player.targetVelY < player.velY) {
                            player.accelY = -2048;
                        } else {
                            player.accelY = 2048;
                        }
                    } else if (player.targetVelY < 0) {
                        player.targetVelY = 0;
                        player.accelY = 2560;
                    }
                    if (GameCanvas.anyHeld(GameCanvas.downKeys)) {
                        player.targetVelY = 8192;
                        player.accelY = 2048;
                        break;
                    }
                    if (player.targetVelY > 0) {
                        player.targetVelY = 0;
                        player.accelY = -2560;
                    }
                    break;
            }
            // Auto fire runs only while allowed, not dying and with no camera sequence; each
            // volley reloads formationCooldown.
            if (canFire && player.subTimer != 5 && cameraState == camStateIdle) {
                if (formationCooldown == 0) {
                    switch (formation) {
                        case 0:
                            formationCooldown = formationDelay;
                            spawnBulletAt((byte) 1, player.posX + 0, player.posY - 57344, 0, 28672, (short) 64);
                            spawnCount++;
                            break;
                        case 1:
                            formationCooldown = formationDelay;
                            spawnBulletAt((byte) 1, player.posX - 12288, player.posY - 20480, 0, 28672, (short) 64);
                            spawnBulletAt((byte) 1, player.posX + 12288, player.posY - 20480, 0, 28672, (short) 64);
                            spawnCount += 2;
                            break;
                        case 2:
                            formationCooldown = formationDelay;
                            spawnBulletAt((byte) 1, player.posX - 32768, player.posY - 4096, 0, 28672, (short) 64);
                            spawnBulletAt((byte) 1, player.posX + 32768, player.posY - 4096, 0, 28672, (short) 64);
                            spawnCount += 2;
                            break;
                        case 3:
                            formationCooldown = formationDelay;
                            spawnBulletAt((byte) 1, player.posX + 0, player.posY - 57344, 0, 28672, (short) 64);
                            // The side bullets use angle seeds 235 and 20 instead of 0, so they
                            // leave at a different angle from the straight shots.
                            spawnBulletAt((byte) 1, player.posX - 32768, player.posY - 4096, 235, 28672, (short) 64);
                            spawnBulletAt((byte) 1, player.posX + 32768, player.posY - 4096, 20, 28672, (short) 64);
                            spawnCount += 3;
                            break;
                        case 4:
                            formationCooldown = formationDelay;
                            spawnBulletAt((byte) 1, player.posX + 0, player.posY - 57344, 0, 28672, (short) 64);
                            spawnBulletAt((byte) 1, player.posX - 32768, player.posY - 4096, 0, 28672, (short) 64);
                            spawnBulletAt((byte) 1, player.posX + 32768, player.posY - 4096, 0, 28672, (short) 64);
                            spawnCount += 3;
                            break;
                        case 5:
                            formationCooldown = formationDelay;
                            spawnBulletAt((byte) 1, player.posX - 12288, player.posY - 20480, 0, 28672, (short) 64);
                            spawnBulletAt((byte) 1, player.posX + 12288, player.posY - 20480, 0, 28672, (short) 64);
                            spawnBulletAt((byte) 1, player.posX - 32768, player.posY - 4096, 235, 28672, (short) 64);
                            spawnBulletAt((byte) 1, player.posX + 32768, player.posY - 4096, 20, 28672, (short) 64);
                            spawnCount++;
                            break;
                        case 6:
                            formationCooldown = formationDelay;
                            spawnBulletAt((byte) 1, player.posX + 0, player.posY - 57344, 0, 28672, (short) 64);
                            spawnBulletAt((byte) 1, player.posX - 32768, player.posY - 4096, 0, 28672, (short) 64);
                            spawnBulletAt((byte) 1, player.posX + 32768, player.posY - 4096, 0, 28672, (short) 64);
                            spawnBulletAt((byte) 1, player.posX - 32768, player.posY - 4096, 235, 28672, (short) 64);
                            spawnBulletAt((byte) 1, player.posX + 32768, player.posY - 4096, 20, 28672, (short) 64);
                            spawnCount += 2;
                            break;
                    }
                } else {
                    formationCooldown--;
                }
            }
        }
        // Key 0 opens a 16 frame special window when energy is above 60000, no rocket blast runs,
        // enemyTarget is absent or not kind 32, and the view top is below 504 px on the map.
        if (GameCanvas.isPressed((byte) 0) && energy > 60000 && bombTimer == 0 && (enemyTarget == null || enemyTarget.kind != 32) && cameraWorldY > 2064384) {
            specialCooldown = 16;
        }
    }

    public static void spawnBurst(int type, int x, int y) {
        spawnBurstAngled(type, x, y, 0);
    }

    /**
     * Spawns the effects for burst type; variant is an angle seed for the moving types. Types 2, 3
     * and 12 read x as an entity index and use that entity's position. Types 6 and 7 combine
     * several other types at random angles, and type 8 spawns nothing.
     */
    public static void spawnBurstAngled(int type, int x, int y, int variant) {
        switch (type) {
            case 0:
                spawnEffect((byte) 0, x, y, 0, 0, (byte) ResourceReader.randomInt(1, 3));
                return;
            case 1:
                spawnEffect((byte) 1, x, y, 0, 0, (byte) ResourceReader.randomInt(1, 3));
                return;
            case 2:
                spawnEffect((byte) 0, Actor.entities[x].posX, Actor.entities[x].posY, 0, 0, (byte) ResourceReader.randomInt(1, 3));
                return;
            case 3:
                spawnEffect((byte) 1, Actor.entities[x].posX, Actor.entities[x].posY, 0, 0, (byte) ResourceReader.randomInt(1, 3));
                return;
            case 4: {
                int fx = spawnEffect((byte) 4, x, y, ResourceReader.cosScaled(variant, 12288), ResourceReader.sinScaled(variant, 12288), (byte) ResourceReader.randomInt(1, 3));
                // Raising the delay above its maximum keeps the effect hidden and still for that
                // many extra frames. If the pool was full, this writes to the spare slot 32.
                fxDelay[fx] += ResourceReader.randomInt(5, 15);
                return;
            }
            case 5:
                spawnEffect((byte) 5, x, y, ResourceReader.cosScaled(variant, 8192), ResourceReader.sinScaled(variant, 8192), (byte) 0);
                return;
            case 6:
                spawnBurst(0, x, y);
                spawnBurstAngled(15, x, y, ResourceReader.randomInt(0, 255));
                spawnBurstAngled(14, x, y, ResourceReader.randomInt(0, 255));
                spawnBurstAngled(16, x, y, ResourceReader.randomInt(0, 255));
                spawnBurstAngled(15, x, y, ResourceReader.randomInt(0, 255));
                spawnBurstAngled(14, x, y, ResourceReader.randomInt(0, 255));
                spawnBurstAngled(16, x, y, ResourceReader.randomInt(0, 255));
                return;
            case 7:
                spawnBurst(0, x, y);
                spawnBurstAngled(4, x, y, ResourceReader.randomInt(0, 255));
                spawnBurstAngled(4, x, y, ResourceReader.randomInt(0, 255));
                spawnBurstAngled(9, x, y, ResourceReader.randomInt(0, 255));
                spawnBurstAngled(5, x, y, ResourceReader.randomInt(0, 255));
                spawnBurstAngled(5, x, y, ResourceReader.randomInt(0, 255));
                spawnBurstAngled(4, x, y, ResourceReader.randomInt(0, 255));
                spawnBurstAngled(4, x, y, ResourceReader.randomInt(0, 255));
                spawnBurstAngled(9, x, y, ResourceReader.randomInt(0, 255));
                spawnBurstAngled(10, x, y, ResourceReader.randomInt(0, 255));
                spawnBurstAngled(5, x, y, ResourceReader.randomInt(0, 255));
                spawnBurstAngled(5, x, y, ResourceReader.randomInt(0, 255));
                return;
            case 8:
                return;
            case 9:
                spawnEffect((byte) 7, x, y, ResourceReader.cosScaled(variant, 12288), ResourceReader.sinScaled(variant, 12288), (byte) ResourceReader.randomInt(1, 3));
                return;
            case 10:
                spawnEffect((byte) 8, x, y, ResourceReader.cosScaled(variant, 12288), ResourceReader.sinScaled(variant, 12288), (byte) ResourceReader.randomInt(1, 3));
                return;
            case 11:
                spawnEffect((byte) 9, x, y, 0, 0, (byte) ResourceReader.randomInt(1, 3));
                return;
            case 12:
                spawnEffect((byte) 9, Actor.entities[x].posX, Actor.entities[x].posY, 0, 0, (byte) ResourceReader.randomInt(1, 3));
                return;
            case 13:
                spawnEffect((byte) 6, x, y, 0, 0, (byte) ResourceReader.randomInt(1, 3));
                break;
            case 14:
                spawnEffect((byte) 7, x, y, ResourceReader.cosScaled(variant, 4096), ResourceReader.sinScaled(variant, 4096), (byte) ResourceReader.randomInt(1, 3));
                return;
            case 15: {
                int fx = spawnEffect((byte) 4, x, y, ResourceReader.cosScaled(variant, 2048), ResourceReader.sinScaled(variant, 2048), (byte) ResourceReader.randomInt(0, 2));
                fxDelay[fx] += ResourceReader.randomInt(2, 6);
                return;
            }
            case 16:
                spawnEffect((byte) 5, x, y, ResourceReader.cosScaled(variant, 2048), ResourceReader.sinScaled(variant, 2048), (byte) 0);
                return;
        }
    }

    private static void allocBullets() {
        bulletX = new int[48];
        bulletY = new int[48];
        bulletVX = new int[48];
        bulletVY = new int[48];
        bulletKind = new byte[48];
        bulletLife = new short[48];
        bulletAnim = new byte[48];
    }

    private static void freeBullets() {
        bulletX = null;
        bulletY = null;
        bulletVX = null;
        bulletVY = null;
        bulletKind = null;
        bulletLife = null;
        bulletAnim = null;
    }

    /**
     * Moves each live bullet and counts its life down. A bullet is freed once it leaves 0..216 px
     * across or 0..220 px down.
     */
    private static void updateBullets() {
        for (int idx = 0; idx < 48; idx++) {
            if (bulletLife[idx] != 0) {
                bulletLife[idx]--;
                bulletX[idx] += bulletVX[idx];
                bulletY[idx] += bulletVY[idx];
                if (bulletX[idx] < 0 || bulletX[idx] > 884736 || bulletY[idx] < 0 || bulletY[idx] > 901120) {
                    bulletLife[idx] = 0;
                }
            }
        }
    }

    /**
     * Returns the first live bullet inside target's hitbox whose kind shares a bit with kindMask,
     * or -1.
     */
    public static int findBulletHit(Actor target, byte kindMask) {
        tmpX = target.posX;
        tmpY = target.posY;
        return findBulletInRect(tmpX + target.hitLeft, tmpY + target.hitTop, tmpX + target.hitRight, tmpY + target.hitBottom, kindMask);
    }

    public static int findBulletInRect(int x1, int y1, int x2, int y2, byte kindMask) {
        for (int idx = 0; idx < 48; idx++) {
            // kindMask -1 matches any kind. Other masks test kinds as bits, so mask 4 finds only
            // kind 4.
            if (bulletLife[idx] != 0 && bulletX[idx] >= x1 && bulletX[idx] <= x2 && bulletY[idx] >= y1 && bulletY[idx] <= y2 && (kindMask == -1 || (bulletKind[idx] & kindMask) != 0)) {
                return idx;
            }
        }
        return -1;
    }

    public static void spawnBulletAt(byte kind, int x, int y, int angleSeed, int speedSeed, short life) {
        addBullet(kind, x, y, ResourceReader.cosScaled(angleSeed, speedSeed), ResourceReader.sinScaled(angleSeed, speedSeed), life);
    }

    /**
     * Fills the first free slot; with all 48 in use the bullet is dropped. life is doubled, so 64
     * lasts 128 frames. Player bullets (kind 1) fired during loop frames 22 to 28 have their
     * vertical speed reversed, and kind 4 stays hidden for its first 3 frames.
     */
    private static void addBullet(byte kind, int x, int y, int vx, int vy, short life) {
        if (kind == 1 && player.subTimer == 4 && player.animFrame > 21 && player.animFrame < 29) {
            vy = -vy;
        }
        for (int idx = 0; idx < 48; idx++) {
            if (bulletLife[idx] == 0) {
                bulletLife[idx] = (short) (life << 1 & 65535);
                bulletKind[idx] = kind;
                bulletX[idx] = x;
                bulletY[idx] = y;
                bulletVX[idx] = vx;
                bulletVY[idx] = vy;
                if (kind == 4) {
                    bulletAnim[idx] = 3;
                }
                return;
            }
        }
    }

    public static void removeBullet(int idx) {
        bulletLife[idx] = 0;
    }

    /**
     * Kinds 1 and 2 pick a sprite by direction, with the left and right sprites swapped when
     * moving down. Kind 4 alternates between two sprites each frame.
     */
    private static void drawBullets() {
        for (int idx = 0; idx < 48; idx++) {
            if (bulletLife[idx] != 0) {
                spriteId = 0;
                switch (bulletKind[idx]) {
                    case 1:
                    case 2:
                        if (bulletVX[idx] == 0) {
                            spriteId = 76;
                        } else if (bulletVX[idx] < 0) {
                            spriteId = 75;
                        } else {
                            spriteId = 77;
                        }
                        if (bulletVY[idx] > 0) {
                            if (spriteId == 75) {
                                spriteId = 77;
                            } else if (spriteId == 77) {
                                spriteId = 75;
                            }
                        }
                        break;
                    case 4:
                        spriteId = 37 + (bulletLife[idx] & 1);
                        break;
                }
                if (bulletAnim[idx] > 0) {
                    bulletAnim[idx]--;
                } else {
                    ResourceReader.drawRotated(spriteId, 0, bulletX[idx] - cameraWorldX >> 12, bulletY[idx] >> 12);
                }
            }
        }
    }

    private static void freeClouds() {
        cloudSpeed = null;
        cloudY = null;
        cloudX = null;
        cloudKind = null;
    }

    /**
     * Loads the cloud sheet and marks all 6 cloud slots free.
     */
    private static void allocClouds() {
        byte data[];
        cloudsImage = Image.createImage(data = ResourceReader.readResource("clouds.png"), 0, data.length);
        cloudCols = cloudsImage.getWidth() / 24;
        cloudX = new int[6];
        cloudY = new int[6];
        cloudKind = new byte[6];
        cloudSpeed = new int[6];
        for (int idx = 0; idx < 6; idx++) {
            cloudKind[idx] = -1;
        }
    }

    /**
     * Clouds move by their own speed minus scrollSpeed, so while the view scrolls they drift down
     * faster. They are freed past 220 px.
     */
    private static void updateClouds() {
        for (int idx = 0; idx < 6; idx++) {
            if (cloudKind[idx] > -1) {
                cloudY[idx] += cloudSpeed[idx] - scrollSpeed;
                if (cloudY[idx] > 901120) {
                    cloudKind[idx] = -1;
                }
            }
        }
    }

    /**
     * The third argument becomes the cloud's speed, not its y. Each cloud starts above the screen
     * by its own height, rows * 24 px.
     */
    private static void spawnCloud(byte kind, int x, int y) {
        for (int idx = 0; idx < 6; idx++) {
            if (cloudKind[idx] == -1) {
                cloudKind[idx] = kind;
                cloudX[idx] = x;
                cloudSpeed[idx] = y;
                cloudY[idx] = -(cloudFrames[kind][1] * 24 << 12);
                return;
            }
        }
    }

    /**
     * Draws each cloud cell by clipping to 24 px and shifting the sheet. Rows above -24 px are
     * skipped, but their indices are still stepped over.
     */
    private static void drawClouds() {
        for (int idx = 0; idx < 6; idx++) {
            tmpCloudIdx = cloudKind[idx];
            if (tmpCloudIdx != -1) {
                tmpCloudX = (cloudX[idx] >> 12) - (cameraWorldX >> 12);
                tmpCloudY = cloudY[idx] >> 12;
                int entry = 0;
                byte cols = cloudFrames[tmpCloudIdx][entry++];
                byte rows = cloudFrames[tmpCloudIdx][entry++];
                tmpX = tmpCloudX;
                for (int row = 0; row < rows; row++) {
                    if (tmpCloudY > -24) {
                        for (int col = 0; col < cols; col++) {
                            spriteFrame = cloudFrames[tmpCloudIdx][entry++];
                            if (spriteFrame != -1) {
                                spriteOffX = spriteFrame % cloudCols * 24;
                                spriteOffY = spriteFrame / cloudCols * 24;
                                GameCanvas.setClipRect(tmpCloudX, tmpCloudY, 24, 24);
                                screenGraphics.drawImage(cloudsImage, tmpCloudX - spriteOffX, tmpCloudY - spriteOffY, 20);
                            }
                            tmpCloudX += 24;
                        }
                        tmpCloudX = tmpX;
                    } else {
                        entry += cols;
                    }
                    tmpCloudY += 24;
                }
            }
        }
    }

    /**
     * Only slots 0 to 31 are marked free. Slot 32 exists so the index returned for a full pool can
     * still be used.
     */
    private static void allocEffects() {
        fxX = new int[33];
        fxY = new int[33];
        fxVX = new int[33];
        fxVY = new int[33];
        fxAnim = new byte[33];
        fxFrame = new byte[33];
        fxDelayMax = new byte[33];
        fxDelay = new byte[33];
        fxOwner = new byte[33];
        for (int idx = 0; idx < 32; idx++) {
            fxFrame[idx] = -1;
        }
    }

    private static void freeEffects() {
        fxX = null;
        fxY = null;
        fxVX = null;
        fxVY = null;
        fxFrame = null;
        fxAnim = null;
        fxDelay = null;
        fxDelayMax = null;
        fxOwner = null;
    }

    /**
     * Steps each live effect. Free-standing effects move down with the scroll. Motion and drawing
     * wait while fxDelay is above fxDelayMax. When fxDelay reaches 0 it reloads and the frame
     * advances: -1 frees the slot, -2 loops, and other negative values except -3 and -4 are
     * skipped.
     */
    private static void updateEffects() {
        for (int idx = 0; idx < 32; idx++) {
            if (fxFrame[idx] != -1) {
                if (fxOwner[idx] == -1) {
                    fxY[idx] -= scrollSpeed;
                }
                if (fxDelay[idx] <= fxDelayMax[idx]) {
                    fxX[idx] += fxVX[idx];
                    fxY[idx] += fxVY[idx];
                }
                if (fxDelay[idx] == 0) {
                    fxDelay[idx] = fxDelayMax[idx];
                    fxFrame[idx]++;
                    if (frameSeq[fxAnim[idx]][fxFrame[idx]] == -1) {
                        fxFrame[idx] = -1;
                    } else if (frameSeq[fxAnim[idx]][fxFrame[idx]] == -2) {
                        fxFrame[idx] = 0;
                    } else if (frameSeq[fxAnim[idx]][fxFrame[idx]] != -3 && frameSeq[fxAnim[idx]][fxFrame[idx]] != -4 && (frameSeq[fxAnim[idx]][fxFrame[idx]] & 0xffff8000) != 0) {
                        fxFrame[idx]++;
                    }
                } else {
                    fxDelay[idx]--;
                }
            }
        }
    }

    /**
     * Frees every effect attached to the entity at owner.
     */
    public static void removeEffectsOfOwner(int owner) {
        for (int idx = 0; idx < 32; idx++) {
            if (fxOwner[idx] == owner) {
                fxFrame[idx] = -1;
            }
        }
    }

    public static int spawnEffect(byte anim, int x, int y, int vx, int vy, byte delay) {
        return spawnEffectFull(anim, x, y, vx, vy, delay, -1);
    }

    public static int spawnEffectOn(byte anim, Actor owner, int vx, int vy, byte delay) {
        return spawnEffectFull(anim, owner.posX, owner.posY, vx, vy, delay, -1);
    }

    /**
     * Takes the first free slot and returns its index, or 32 when all are busy. Attached effects
     * store a pixel offset (x >> 12) from their owner.
     */
    public static int spawnEffectFull(byte anim, int x, int y, int vx, int vy, byte delay, int owner) {
        for (int idx = 0; idx < 32; idx++) {
            if (fxFrame[idx] == -1) {
                fxOwner[idx] = (byte) (owner & 255);
                if (owner != -1) {
                    fxX[idx] = x >> 12;
                    fxY[idx] = y >> 12;
                } else {
                    fxX[idx] = x;
                    fxY[idx] = y;
                }
                fxVX[idx] = vx;
                fxVY[idx] = vy;
                fxFrame[idx] = 0;
                fxAnim[idx] = anim;
                fxDelay[idx] = delay;
                fxDelayMax[idx] = delay;
                return idx;
            }
        }
        return 32;
    }

    /**
     * Draws the effects of one layer: animations 6, 10 and 11 on layer 0; 13, 14, 16 and 18 to 23
     * on layer 1; all others on layer 2.
     */
    private static void drawEffects(int layer) {
        for (int idx = 0; idx < 32; idx++) {
            if (fxFrame[idx] != -1 && fxDelay[idx] <= fxDelayMax[idx]) {
                switch (fxAnim[idx]) {
                    case 6:
                    case 10:
                    case 11:
                        if (layer != 0) {
                            continue;
                        }
                        break;
                    case 13:
                    case 14:
                    case 16:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                        if (layer != 1) {
                            continue;
                        }
                        break;
                    default:
                        if (layer != 2) {
                            continue;
                        }
                        break;
                }
                // -3 draws a line along the velocity, as long as four frames of motion, tinted per
                // slot.
                if (frameSeq[fxAnim[idx]][fxFrame[idx]] == -3) {
                    GameCanvas.restoreClip();
                    screenGraphics.setColor(-65536 + (idx & 15) * 4112);
                    int lx = fxX[idx] - cameraWorldX >> 12;
                    int ly = fxY[idx] >> 12;
                    screenGraphics.drawLine(lx, ly, lx + (fxVX[idx] >> 10), ly + (fxVY[idx] >> 10));
                } else if (frameSeq[fxAnim[idx]][fxFrame[idx]] != -4) {
                    if (fxOwner[idx] == -1) {
                        ResourceReader.drawSprite(frameSeq[fxAnim[idx]][fxFrame[idx]], fxX[idx] - cameraWorldX >> 12, fxY[idx] >> 12);
                    } else {
                        ResourceReader.drawSprite(frameSeq[fxAnim[idx]][fxFrame[idx]], (Actor.entities[fxOwner[idx]].posX - cameraWorldX >> 12) + fxX[idx], (Actor.entities[fxOwner[idx]].posY >> 12) + fxY[idx]);
                    }
                }
            }
        }
    }

    private static void allocNpcs() {
        npcX = new int[6];
        npcY = new int[6];
        npcStartDelay = new byte[6];
        npcDelay = new byte[6];
        npcKind = new byte[6];
        npcCount = new byte[6];
        npcLife = new byte[6];
        npcScript = new byte[6];
        npcDrop = new short[6];
        for (int idx = 0; idx < 6; idx++) {
            npcLife[idx] = -1;
        }
    }

    /**
     * Each slot with actors left waits out its delay, then spawns one actor from the table with
     * the slot index and sets its script.
     */
    private static void updateNpcs() {
        for (int idx = 0; idx < 6; idx++) {
            if (npcCount[idx] > 0) {
                if (npcDelay[idx] == 0) {
                    npcDelay[idx] = npcStartDelay[idx];
                    npcCount[idx]--;
                    Actor.spawnFromTable((short) npcKind[idx], npcX[idx], npcY[idx], (byte) (idx & 255)).setScript(npcScript[idx], 0);
                } else {
                    npcDelay[idx]--;
                }
            }
        }
    }

    /**
     * Fills the first free slot; with 6 in use the request is dropped. lastSpawnCount holds the
     * total to be released, which event type 9 check 1 compares with killCount.
     */
    private static void spawnNpc(byte kind, int x, int y, byte count, byte startDelay, byte delay, byte script, short drop) {
        for (int idx = 0; idx < 6; idx++) {
            if (npcLife[idx] == -1) {
                npcDelay[idx] = delay;
                npcStartDelay[idx] = startDelay;
                npcCount[idx] = count;
                lastSpawnCount = count;
                npcLife[idx] = count;
                npcX[idx] = x;
                npcY[idx] = y;
                npcKind[idx] = kind;
                npcScript[idx] = script;
                npcDrop[idx] = drop;
                return;
            }
        }
    }

    /**
     * Loads the level. It picks the tile sheet by level, then reads file "l<n>": cols and rows as
     * little-endian 16-bit values, one byte per tile, an event count, and 4 bytes per event
     * (column, 16-bit row, type). Event rows become world y (row + 1) * 24 px. The view starts
     * centred, with its bottom 4 rows above the map's bottom, and the buffer is filled from there.
     */
    private static void loadLevel(int level) {
        mapBuffer = Image.createImage(216, 264);
        bufferGraphics = mapBuffer.getGraphics();
        lastTileRow = -1;
        viewOffX = 0;
        viewOffY = 0;
        mapSheet = null;
        System.gc();
        String fileName = "city.png";
        // Sea for levels 0, 2 and 6; sand for 3 and 7; mountain for 4 and 8; city otherwise.
        if (level != 2 && level != 0 && level != 6) {
            if (level != 3 && level != 7) {
                if (level == 4 || level == 8) {
                    fileName = "mountain.png";
                }
            } else {
                fileName = "sand.png";
            }
        } else {
            fileName = "sea.png";
        }
        byte data[];
        mapSheet = Image.createImage(data = ResourceReader.readResource(fileName), 0, data.length);
        tilesPerRow = mapSheet.getWidth() / 24;
        byte levelData[] = ResourceReader.readResource(new StringBuffer().append("l").append(level).toString());
        int pos = 0;
        mapCols = levelData[pos++] & 0xff;
        mapCols |= levelData[pos++] << 8;
        mapRows = levelData[pos++] & 0xff;
        mapRows |= levelData[pos++] << 8;
        mapTiles = new byte[mapCols * mapRows];
        mapPixelW = mapCols * 24 << 12;
        for (int idx = 0; idx < mapTiles.length; idx++) {
            mapTiles[idx] = levelData[pos++];
        }
        cameraWorldY = (mapRows - 4) * 24 - 220 << 12;
        cameraWorldX = mapCols * 24 - 176 >> 1 << 12;
        int eventCount = levelData[pos++] & 0xff;
        eventCount |= levelData[pos++] << 8 & 0xff00;
        mapEventPos = new int[eventCount];
        mapEventX = new byte[eventCount];
        mapEventType = new byte[eventCount];
        mapEventIdx = 0;
        for (int idx = 0; idx < eventCount; idx++) {
            mapEventX[idx] = levelData[pos++];
            mapEventPos[idx] = levelData[pos++] & 0xff;
            mapEventPos[idx] |= levelData[pos++] << 8 & 0xff00;
            mapEventPos[idx]++;
            mapEventPos[idx] *= 98304;
            mapEventType[idx] = levelData[pos++];
        }
        switch (levelId) {
            case 0:
            case 2:
            case 6:
                remapTiles(remapSea);
                break;
            case 1:
            case 5:
                remapTiles(remapCity);
                break;
            case 3:
            case 7:
                remapTiles(remapSand);
                break;
            case 4:
            case 8:
                remapTiles(remapMountain);
                break;
        }
        drawMapRow(cameraWorldY >> 12);
    }

    // pairs of (tile, replacement); listed tiles are replaced and the remaining indices compacted
    private static void remapTiles(short[] pairs) {
        // First each listed tile gets its replacement. Then every value is lowered by the number
        // of listed tiles below it, closing the gaps. Example: with remapCity, tile 224 becomes
        // 105, and no listed tile is below 105, so it stays 105. With remapSea, tile 20 has one
        // listed tile (14) below it and becomes 19.
        short table[] = new short[256];
        for (short value = 0; value < 256; value++) {
            table[value] = value;
        }
        for (int tile = 0; tile < 256; tile++) {
            tmp = 0;
            while (tmp < pairs.length && pairs[tmp] < tile) {
                tmp += 2;
            }
            if (tmp < pairs.length && pairs[tmp] == tile) {
                table[tile] = pairs[tmp + 1];
            }
        }
        for (int tile = 0; tile < 256; tile++) {
            tmp = 0;
            while (tmp < pairs.length && pairs[tmp] < table[tile]) {
                tmp += 2;
            }
            table[tile] -= tmp >> 1;
        }
        for (int idx = 0; idx < mapTiles.length; idx++) {
            mapTiles[idx] = (byte) (table[(short) (mapTiles[idx] & 0xff)] & 0xff);
        }
    }

    private static void unloadMap() {
        mapBuffer = null;
        mapSheet = null;
        mapEventPos = null;
        mapEventX = null;
        mapTiles = null;
        mapEventType = null;
    }

    private static void updateMapEvents() {
        // Maps player x across the map onto the camera's scroll range. player.posX / (mapCols*24) is
        // the player's fraction of the map width in 1/4096 units, and it is multiplied by the
        // scroll range in pixels. Example: a 216 px wide map gives a range of 40 px. A player at
        // 108 px (442368) gives 2048, and 2048*40 = 81920, which is 20 px.
        cameraWorldX = (mapPixelW - 720896 >> 12) * (player.posX / (mapCols * 24));
        // A shake adds the next offset and keeps x within 0..(map width - 176 px).
        if (shakeTimer-- > 0) {
            cameraWorldX += shakeOffsets[shakeTimer % shakeOffsets.length] << 12;
            if (cameraWorldX < 0) {
                cameraWorldX = 0;
            } else if (cameraWorldX > mapPixelW - 720896) {
                cameraWorldX = mapPixelW - 720896;
            }
        }
        while (mapEventIdx < mapEventPos.length && mapEventPos[mapEventIdx] > cameraWorldY - 98304) {
            tmp = mapEventType[mapEventIdx] & 255;
            short entry[];
            short kind;
            // Table kind 0 spawns an actor whose animation, flags, offset, hitbox and health come
            // from typeTable. A kind 10 actor passes the drop to a child slot.
            switch (kind = (entry = Actor.spawnTable[tmp])[0]) {
                case 0:
                    int params[];
                    Actor spawned;
                    (spawned = Actor.spawn((short)((params = Actor.typeTable[entry[1]])[0] & 65535), (mapEventX[mapEventIdx] + entry[2]) * 98304, entry[3] * 98304 - 98304)).setScript((short)(entry[4] & 65535), 0);
                    spawned.animStart = (short)(params[1] & 65535);
                    spawned.animEnd = (short)(params[2] & 65535);
                    spawned.animDir = 1;
                    spawned.animFrame = spawned.animStart;
                    spawned.animDelay = (byte)(params[3] & 255);
                    spawned.flags = params[4];
                    spawned.posX += params[5] * 98304;
                    spawned.posY += params[6] * 98304;
                    spawned.setHitbox(params[7], params[8], params[9], params[10]);
                    spawned.setHealth((short)(params[11] & 65535));
                    if (spawned.kind == 10) {
                        Actor.entities[spawned.findChildSlot()].dropType = entry[5];
                        break;
                    }
                    spawned.dropType = entry[5];
                    break;
                case 1:
                    // Kind 1 starts a spawner and kind 4 a cloud.
                    spawnNpc((byte)(entry[1] & 255), (mapEventX[mapEventIdx] + entry[2]) * 24 << 12, entry[3] * 98304 - 98304, (byte)(entry[4] & 255), (byte)(entry[5] & 255), (byte)(entry[6] & 255), (byte)(entry[7] & 255), entry[8]);
                    break;
                case 4:
                    spawnCloud((byte)(entry[1] & 255), mapEventX[mapEventIdx] * 24 << 12, entry[2]);
                    break;
                case 5:
                    // Kinds 5 and 6 move the view by entry[2] tiles when the flag bits are set (5)
                    // or clear (6). They rewind mapEventIdx so the events above the new view top
                    // fire again, mark the tile ring to shift, and stop event processing for this
                    // frame.
                    if ((flags & entry[1]) != 0) {
                        cameraWorldY += entry[2] * 98304;
                        while (mapEventIdx >= 0 && mapEventPos[mapEventIdx] < cameraWorldY) {
                            mapEventIdx--;
                        }
                        mapEventIdx++;
                        mapScrolled = true;
                        return;
                    }
                    mapEventIdx++;
                    return;
                case 6:
                    if ((flags & entry[1]) == 0) {
                        cameraWorldY += entry[2] * 98304;
                        while (mapEventIdx >= 0 && mapEventPos[mapEventIdx] < cameraWorldY) {
                            mapEventIdx--;
                        }
                        mapEventIdx++;
                        mapScrolled = true;
                        return;
                    }
                    mapEventIdx++;
                    return;
                case 7:
                    showMessage(entry[1]);
                    break;
                case 8:
                    resetCamera();
                    break;
                // Kind 9 checks a required action. On failure, message 38 is shown and the view
                // moves by entry[2] tiles with the same rewind, so the section repeats.
                case 9:
                    short shift = 0;
                    switch (entry[1]) {
                        case 0:
                            if (killCount != 3) {
                                shift = entry[2];
                                showMessage(38);
                            }
                            killCount = 0;
                            break;
                        case 1:
                            if (killCount != lastSpawnCount) {
                                shift = entry[2];
                                showMessage(38);
                            }
                            killCount = 0;
                            missilePackTaken = 0;
                            break;
                        case 2:
                            if (killCount != 2 || missilePackTaken != 1) {
                                shift = entry[2];
                                showMessage(38);
                                // Gives the player one bomb on failure, so the retry is possible
                                // even after all bombs were spent.
                                if (bombs == 0) {
                                    bombs++;
                                }
                            }
                            killCount = 0;
                            break;
                        case 3:
                            if (killCount < 1) {
                                shift = entry[2];
                                showMessage(38);
                                missiles = 1;
                            }
                            flags &= ~6;
                            killCount = 0;
                            break;
                        case 4:
                            if ((flags & 2) == 0) {
                                shift = entry[2];
                                showMessage(38);
                                break;
                            }
                            flags &= ~6;
                            break;
                        case 5:
                            if ((flags & 4) == 0) {
                                shift = entry[2];
                                showMessage(38);
                            }
                            break;
                        default:
                            break;
                    }
                    if (shift == 0) {
                        break;
                    }
                    cameraWorldY += shift * 98304;
                    while (mapEventIdx >= 0 && mapEventPos[mapEventIdx] < cameraWorldY) {
                        mapEventIdx--;
                    }
                    mapEventIdx++;
                    mapScrolled = true;
                    return;
                case 10:
                    // Kind 10 ends the level as a win. The scroll stops (on level 8 the player
                    // loops instead) and the end screen opens.
                    ResourceReader.playSound(1);
                    if (levelId != 8) {
                        targetScrollSpeed = 0;
                    }
                    player.targetVelY = 0;
                    player.targetVelX = 0;
                    player.accelX = -player.velX >> 3;
                    player.accelY = -player.velY >> 3;
                    setScreen(10, 10, true);
                    if (levelId == 8) {
                        player.subTimer = 4;
                        player.setAnim((short) 18, (short) 18, (short) 33, (byte) 1, (byte) 4, 12);
                        player.velY = -8192;
                        player.targetVelY = -12288;
                        player.accelY = -1024;
                    }
                    stage = 1;
                    stageTime = 0L;
                    levelWon = true;
                    break;
                case 11:
                    // Kinds 11 and 12 spawn a side effect near the event's column that drifts left
                    // or right, holding each frame for 96 ticks.
                    spawnEffect((byte)(19 + (ResourceReader.randomInt(0, 2) << 1) & 255), (mapEventX[mapEventIdx] - ResourceReader.randomInt(0, 9)) * 98304, -98304, ResourceReader.randomInt(-2048, -4096), 0, (byte) 96);
                    break;
                case 12:
                    spawnEffect((byte)(18 + (ResourceReader.randomInt(0, 2) << 1) & 255), (mapEventX[mapEventIdx] + ResourceReader.randomInt(0, 9)) * 98304, -73728, ResourceReader.randomInt(2048, 4096), 0, (byte) 96);
                    break;
                case 16:
                    // Kind 16 starts scripted step entry[1], unless enemyTarget is dead, or the
                    // step is 5 and the end screen is showing.
                    if (entry[1] == 5 && screenId == 10 || enemyTarget.health <= 0) {
                        break;
                    }
                    eventStep = (byte)(entry[1] & 255);
                    elapsedTime = 0L;
                    break;
            }
            mapEventIdx++;
        }
        updateNpcs();
    }

    /**
     * Fills the whole buffer with the 11 tile rows from pixel row row and resets the ring to
     * offset 0.
     */
    private static void drawMapRow(int row) {
        scrollTileX = 0;
        scrollTileY = row / 24;
        lastTileRow = scrollTileY;
        viewOffY = 0;
        viewOffX = 0;
        drawMapView(bufferGraphics, 0, 0);
    }

    /**
     * Draws the map for a view at pixels scrollX, scrollY. When the view moves up a tile, the ring
     * start moves up 24 px, wrapping at 264, and the new top row is drawn there. The screen is
     * then drawn in two pieces: from viewOffY to the buffer's bottom, then the wrapped top part
     * below it.
     */
    private static void scrollMap(int scrollX, int scrollY) {
        scrollTileX = 0;
        scrollTileY = scrollY / 24;
        scrollOffX = -(scrollX % 24);
        scrollOffY = -(scrollY % 24);
        // A jump from event kinds 5, 6 or 9 shifts the ring by one row.
        if (mapScrolled) {
            mapScrolled = false;
            viewOffY -= 24;
            if (viewOffY < 0) {
                viewOffY += 264;
            }
        }
        if (scrollTileY != lastTileRow) {
            if (lastTileRow > scrollTileY) {
                viewOffY -= 24;
                if (viewOffY < 0) {
                    viewOffY += 264;
                }
                scrollBandIdx = 0;
            }
            lastTileRow = scrollTileY;
            if (scrollBandIdx > -1) {
                drawMapTile(0, scrollTileY + 10 * scrollBandIdx, 0, viewOffY + 240 * scrollBandIdx);
            }
        }
        viewOffX = scrollX;
        viewW = 216 - viewOffX;
        viewH = 264 - viewOffY;
        GameCanvas.restoreClip();
        scrollOffX = 0;
        screenGraphics.drawRegion(mapBuffer, viewOffX, viewOffY, viewW, viewH, 0, scrollOffX, scrollOffY, 20);
        screenGraphics.drawRegion(mapBuffer, viewOffX, 0, viewW, viewOffY, 0, scrollOffX, viewH + scrollOffY, 20);
    }

    /**
     * Draws 9 tiles of map row tileRow into the buffer at dstY, wrapped into 0..263, clipping to
     * each 24 px cell.
     */
    private static void drawMapTile(int tileCol, int tileRow, int dstX, int dstY) {
        if (dstY >= 264) {
            dstY -= 264;
        }
        tileIndex = tileCol + tileRow * mapCols;
        for (int col = 0; col < 9; col++) {
            spriteFrame = mapTiles[tileIndex] & 255;
            bufferGraphics.setClip(dstX, dstY, 24, 24);
            bufferGraphics.drawRegion(mapSheet, spriteFrame % tilesPerRow * 24, spriteFrame / tilesPerRow * 24, 24, 24, 0, dstX, dstY, 20);
            dstX += 24;
            tileIndex++;
        }
    }

    /**
     * Draws 11 rows of 9 tiles starting from scrollTileX/scrollTileY, and stops early if the index
     * passes the end of the map.
     */
    private static void drawMapView(Graphics graphics, int x, int y) {
        int startX = x;
        graphics.setColor(-16777216);
        tileIndex = scrollTileX + scrollTileY * mapCols;
        tmpX = 9;
        tmpY = 11;
        int row = 0;
        while (row < tmpY) {
            GameCanvas.restoreClip();
            int rowStart = tileIndex;
            if (tileIndex > mapTiles.length) {
                return;
            }
            int col = 0;
            while (col < tmpX) {
                spriteFrame = mapTiles[tileIndex] & 255;
                spriteOffY = spriteFrame / tilesPerRow * 24;
                spriteOffX = spriteFrame % tilesPerRow * 24;
                graphics.drawRegion(mapSheet, spriteOffX, spriteOffY, 24, 24, 0, x, y, 20);
                col++;
                tileIndex++;
                x += 24;
            }
            x = startX;
            tileIndex = rowStart;
            row++;
            tileIndex += mapCols;
            y += 24;
        }
    }

}
