import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/** Starts F16 in MicroEmulator headless, in this JVM, and presses the phone's keys. */
final class Phone {
    /**
     * Codes sent to the canvas: arrows, fire and soft keys are negative, star and pound are their
     * character codes.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int STAR = 42, POUND = 35;

    private Phone() {
    }

    /** Starts the MIDlet and waits for the language picker. */
    static void start() {
        // Runs in this JVM with the system class loader, so the tests read and set the same static
        // fields the MIDlet uses.
        Headless.main(new String[] {"--usesystemclassloader", "F16"});
        waitFor("the language picker", () -> Game.screenId == 0 && Game.stage == 1);
    }

    /** A tap: longer than one frame, so that the game sees it. */
    static void press(int key) {
        hold(key, 100);
    }

    /** Keeps the key down for a whole frame of the game and at least millis, then lets a frame pass. */
    static void hold(int key, long millis) {
        // Kept in a local so that the release goes to the same canvas as the press.
        GameCanvas device = F16.device;
        long end = System.currentTimeMillis() + millis;
        device.keyPressed(key);
        nextFrame();
        // Only whatever part of millis the frame did not already use.
        sleep(Math.max(0, end - System.currentTimeMillis()));
        device.keyReleased(key);
        nextFrame();
        // Gives the game time to act on the release.
        sleep(100);
    }

    /** Waits until the game loop has run one whole frame from now (or has stopped). */
    static void nextFrame() {
        int ticks = GameCanvas.tickCount;
        // limitFrameRate counts a frame before its keys are read: two counts on, one frame has run whole.
        // A level start sets tickCount back to 0.
        waitFor("a frame", () -> GameCanvas.tickCount - ticks >= 2 || GameCanvas.tickCount < ticks || !Game.running);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, 60, condition);
    }

    /** Waits up to this many seconds: a whole level or approach takes longer on a slow machine. */
    static void waitFor(String what, int seconds, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // Polls every 10 ms.
            sleep(10);
        }
    }

    /** From the language picker: picks the first language, answers yes to sound, waits for the main menu. */
    static void toMainMenu() {
        press(FIRE);
        waitFor("the sound prompt", () -> Game.screenId == 1 && Game.stage == 1 && !Game.menuPending);
        press(FIRE);
        // With a game begun the menu opens on continue (0), otherwise on new game (1).
        waitForMenu(ResourceReader.gameSaved ? 0 : 1);
    }

    /** From the language picker to the mission map of a game begun with this progress. */
    static void toMap(byte[] levelStates, byte[] visited, int money) {
        // Set before the main menu, so that continue is offered and leads to the map with this
        // progress.
        ResourceReader.gameSaved = true;
        ResourceReader.levelStates = levelStates;
        ResourceReader.visited = visited;
        Game.money = money;
        toMainMenu();
        press(FIRE);
        waitFor("the mission map", () -> Game.screenId == 6 && Game.stage == 1);
    }

    /** From the mission map: picks the level, goes through the hangar and waits for the player's control. */
    static void fly(int level) {
        // The level must be open, or this loop never ends.
        while (Game.selectedLevel != level) {
            press(RIGHT);
        }
        press(FIRE);
        // Level 0 goes straight to the flight, skipping the hangar.
        if (level != 0) {
            waitFor("the hangar", () -> Game.screenId == 8);
            waitForMenu(21);
            menu(RIGHT, 22);
            press(FIRE);
        }
        waitFor("the climb-in", () -> Game.screenId == 9 && Game.stage == 1 && Game.player.subTimer == 0);
    }

    /** Holds left or right until the player is within a few pixels of x (in pixels). */
    static void steerTo(int x) {
        // Pixels are posX >> 12. The key stays held until within 6 pixels or until 10 seconds
        // pass.
        int key = (Game.player.posX >> 12) > x ? LEFT : RIGHT;
        F16.device.keyPressed(key);
        long end = System.currentTimeMillis() + 10000;
        while (Math.abs((Game.player.posX >> 12) - x) > 6 && System.currentTimeMillis() < end) {
            sleep(5);
        }
        F16.device.keyReleased(key);
        sleep(200);
    }

    /** The first living actor of this kind, or null. */
    static Actor find(int kind) {
        Actor[] actors = Actor.entities;
        // Looks at slots 1 to 31 only.
        for (int i = 1; actors != null && i < 32; i++) {
            if (actors[i].alive && actors[i].kind == kind) {
                return actors[i];
            }
        }
        return null;
    }

    /** Waits for the message panel with this text and closes it. */
    static void closeMessage(int text) {
        // The panel is open when the stage is 4, menu 12 shows, and pendingCode holds the text
        // number.
        waitFor("message " + text, () -> Game.stage == 4 && Game.pendingCode == text && Game.menuState == 12);
        press(FIRE);
        waitFor("play again", () -> Game.stage == 1);
    }

    /** Presses key and waits until the menu has slid in. */
    static void menu(int key, int expected) {
        press(key);
        waitForMenu(expected);
    }

    static void waitForMenu(int expected) {
        // A menu has finished sliding in once menuX is 0 and no change is pending.
        waitFor("menu " + expected, () -> Game.menuState == expected && !Game.menuPending && Game.menuX == 0);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Rethrown unchecked so that an interrupt fails the test.
            throw new RuntimeException(e);
        }
    }
}
