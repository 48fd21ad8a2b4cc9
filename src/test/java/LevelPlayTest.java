/*
 * One flight of level 1 is started once and the tests, run in name order, each go on from the
 * state the one before left, so none can be run alone or reordered.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Flying level 1, in order: controls, weapons, pickups, the pause menu and quitting. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelPlayTest {

    @BeforeClass
    public static void flyLevelOne() {
        Phone.start();
        // the two-rocket pack was bought in the hangar
        ResourceReader.upgrades[4] = 1;
        Phone.toMap(new byte[] {2, 1, 0, 0, 0, 0, 0, 0, 0}, new byte[] {0, -1, -1, -1, -1, -1, -1, -1, -1}, 7000);
        Phone.fly(1);
    }

    @Test
    public void a_climbInAutofireAndEnemies() {
        // 802816 is 196 × 4096, pixel row 196 in the 12-fraction-bit fixed point of positions.
        assertTrue(Game.player.posY < 802816);
        assertEquals(2, Game.missiles);
        assertEquals(2, Game.bombs);
        assertEquals(2, Game.rockets);
        // The bought pack is used up at take-off: two rockets aboard and its shop slot back to 0.
        assertEquals(0, ResourceReader.upgrades[4]);
        Phone.waitFor("a volley", () -> Game.spawnCount > 2);
        Phone.waitFor("enemies", () -> Game.airTargets > 0);
        Phone.waitFor("a kill paid", () -> Game.money > 7000);
    }

    @Test
    public void b_arrowsMoveThePlayer() {
        int x = Game.player.posX;
        Phone.hold(Phone.LEFT, 300);
        assertEquals(0, Game.player.subTimer);
        assertTrue(Game.player.posX < x - 8 * 4096);
        int y = Game.player.posY;
        Phone.hold(Phone.DOWN, 300);
        assertTrue(Game.player.posY > y);
        // Back to pixel column 108 so the later steps start from the same place.
        Phone.steerTo(108);
    }

    @Test
    public void c_zeroThenADirectionRollsAndDives() {
        // '0' then a direction: right rolls (subTimer 3), down dives (subTimer 4).
        Phone.press('0');
        Phone.press(Phone.RIGHT);
        assertEquals(3, Game.player.subTimer);
        Phone.waitFor("the roll to end", () -> Game.player.subTimer == 0);
        Phone.press('0');
        Phone.press(Phone.DOWN);
        assertEquals(4, Game.player.subTimer);
        Phone.waitFor("the dive to end", () -> Game.player.subTimer == 0);
    }

    @Test
    public void d_starFiresAHomingMissile() {
        Phone.press(Phone.STAR);
        assertEquals(1, Game.missiles);
        assertEquals(-12, Game.meterBTarget);
        assertNotNull(Phone.find(13));
    }

    @Test
    public void e_holdingAndReleasingPoundDropsABomb() {
        // Pressed directly instead of with press() so the key stays down until the sight shows;
        // the bomb only leaves on release.
        F16.device.keyPressed(Phone.POUND);
        Phone.waitFor("the sight", () -> Game.aimingBomb);
        assertEquals(2, Game.bombs);
        F16.device.keyReleased(Phone.POUND);
        Phone.waitFor("the bomb", () -> !Game.aimingBomb);
        assertEquals(1, Game.bombs);
        assertNotNull(Phone.find(20));
    }

    @Test
    public void f_fiveFiresARocketBlast() {
        // Waits for the bomb actor to be gone and bombTimer back at 0, so the blast seen below
        // comes from the rocket.
        Phone.waitFor("the bomb to go off", () -> Phone.find(20) == null && Game.bombTimer == 0);
        Phone.press('5');
        assertEquals(1, Game.rockets);
        Phone.waitFor("the blast", () -> Game.bombTimer > 1);
    }

    @Test
    public void g_pickupRaisesTheFormation() {
        Phone.waitFor("the formation pickup", () -> Phone.find(24) != null);
        Actor pickup = Phone.find(24);
        // Steers toward the pickup on each pass until it is taken or no longer alive.
        while (pickup.alive && Game.formation == 0) {
            Phone.steerTo(pickup.posX >> 12);
        }
        Phone.waitFor("the pickup", () -> Game.formation == 1);
    }

    @Test
    public void h_pauseMenuTogglesSoundAndContinues() {
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForMenu(8);
        assertEquals(2, Game.stage);
        // In the pause menu 8, 9 and 10 are continue, sound and music; 11, reached going left from
        // 8, quits.
        Phone.menu(Phone.RIGHT, 9);
        boolean sound = ResourceReader.soundOn;
        Phone.press(Phone.FIRE);
        assertEquals(!sound, ResourceReader.soundOn);
        Phone.menu(Phone.RIGHT, 10);
        Phone.press(Phone.FIRE);
        assertFalse(ResourceReader.musicOn);
        Phone.menu(Phone.LEFT, 9);
        Phone.menu(Phone.LEFT, 8);
        Phone.press(Phone.FIRE);
        Phone.waitFor("play again", () -> Game.stage == 1 && !Game.transitioning);
    }

    @Test
    public void i_hidingTheCanvasPauses() {
        Display display = Display.getDisplay(F16.m_midlet);
        // Showing another screen hides the canvas, which opens the pause menu; putting the canvas
        // back leaves it open.
        display.setCurrent(new Form("call"));
        Phone.waitFor("the pause menu", () -> Game.stage == 2 && Game.menuState == 8);
        display.setCurrent(F16.device);
        Phone.waitForMenu(8);
    }

    @Test
    public void j_quittingTheMissionRestoresTheMoney() {
        Phone.menu(Phone.LEFT, 11);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the mission map", () -> Game.screenId == 6 && Game.stage == 1);
        // Money earned in the flight is dropped back to the 7000 held at the start, and level 1
        // stays open, not done.
        assertEquals(7000, Game.money);
        assertEquals(1, ResourceReader.levelStates[1]);
    }
}
