/*
 * Two tests run in name order on one session set up once, with level 8 the only open level, every
 * other done, most upgrades owned and 5000 money. The first flies without steering and expects a
 * loss that leaves money and level state unchanged; the second steers under the carrier on the
 * approach, expects the win, then checks that progress is reset.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The final level, open once all others are done: a crash beside the carrier, then the landing. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FinalLevelTest {

    @BeforeClass
    public static void toTheMap() {
        Phone.start();
        ResourceReader.upgrades = new byte[] {1, 1, 1, 1, 0, 0, 1, 1};
        Phone.toMap(new byte[] {2, 2, 2, 2, 2, 2, 2, 2, 1}, new byte[] {0, 1, 2, 3, 4, 5, 6, 7, -1}, 5000);
    }

    @Test
    public void a_missingTheCarrierLosesTheLevel() {
        Phone.fly(8);
        Phone.waitFor("the end of the level", 300, () -> Game.screenId == 10);
        assertFalse(Game.levelWon);
        Phone.waitFor("the mission map", () -> Game.screenId == 6 && Game.stage == 1);
        assertEquals(5000, Game.money);
        assertEquals(1, ResourceReader.levelStates[8]);
    }

    @Test
    public void b_landingOnTheCarrierWinsTheGame() {
        Phone.fly(8);
        Phone.waitFor("the approach", 300, () -> Game.player.subTimer == 6);
        Actor carrier = Game.enemyTarget;
        assertEquals(32, carrier.kind);
        int held = 0;
        while (Game.screenId != 10) {
            // Pixel offset from the player to three pixels right of the carrier, positions having
            // 12 fraction bits: carrier at 100 and player at 101 give 2, inside the ±2 dead zone,
            // so no key is held.
            int dx = (carrier.posX >> 12) + 3 - (Game.player.posX >> 12);
            int key = dx > 2 ? Phone.RIGHT : dx < -2 ? Phone.LEFT : 0;
            // A key is pressed or released only when the wanted direction changes, so at most one
            // is down at a time.
            if (key != held) {
                if (held != 0) {
                    F16.device.keyReleased(held);
                }
                if (key != 0) {
                    F16.device.keyPressed(key);
                }
                held = key;
            }
            Phone.sleep(5);
        }
        if (held != 0) {
            F16.device.keyReleased(held);
        }
        // won by touching down: the player is still on the approach
        assertEquals(6, Game.player.subTimer);
        assertTrue(Game.levelWon);
        assertEquals(10, Game.paintMode);
        // the map keeps scrolling until a key is pressed
        int cameraY = Game.cameraWorldY;
        Phone.sleep(1000);
        assertTrue(Game.cameraWorldY < cameraY);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the results", () -> Game.screenId == 7 && Game.stage == -1);
        Phone.press(Phone.FIRE);
        Phone.waitForMenu(1);
        // Winning the last level ends the game: no saved game, only level 0 open, no money.
        assertFalse(ResourceReader.gameSaved);
        assertArrayEquals(new byte[] {1, 0, 0, 0, 0, 0, 0, 0, 0}, ResourceReader.levelStates);
        assertEquals(0, Game.money);
    }
}
