import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/** Starts F16 in MicroEmulator headless, in this JVM, and presses the phone's keys. */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int STAR = 42, POUND = 35;

    private Phone() {
    }

    /** Starts the MIDlet and waits for the language picker. */
    static void start() {
        Headless.main(new String[] {"--usesystemclassloader", "F16"});
        waitFor("the language picker", () -> Game.screenId == 0 && Game.stage == 1);
    }

    /** A tap: longer than one frame, so that the game sees it. */
    static void press(int key) {
        hold(key, 100);
    }

    static void hold(int key, long millis) {
        F16.device.keyPressed(key);
        sleep(millis);
        F16.device.keyReleased(key);
        sleep(100);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            sleep(10);
        }
    }

    /** From the language picker: picks the first language, answers yes to sound, waits for the main menu. */
    static void toMainMenu() {
        press(FIRE);
        waitFor("the sound prompt", () -> Game.screenId == 1 && Game.stage == 1 && !Game.menuPending);
        press(FIRE);
        waitForMenu(ResourceReader.noSave ? 0 : 1);
    }

    /** Presses key and waits until the menu has slid in. */
    static void menu(int key, int expected) {
        press(key);
        waitForMenu(expected);
    }

    static void waitForMenu(int expected) {
        waitFor("menu " + expected, () -> Game.menuState == expected && !Game.menuPending && Game.menuX == 0);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
