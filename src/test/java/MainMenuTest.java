/*
 * Tests run in name order on one main menu reached once, each starting where the last left it;
 * items are 0 continue, 1 new game, 2 help, 3 sound, 4 music, 5 about and 6 exit, with 23 and 24
 * the new game and exit confirmations.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu of a first start, in order: no game begun, then one begun, then exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {

    @BeforeClass
    public static void toMainMenu() {
        Phone.start();
        Phone.toMainMenu();
    }

    @Test
    public void a_menuWrapsAroundPastContinueWithoutAGame() {
        assertFalse(ResourceReader.gameSaved);
        // With no saved game, left from 1 wraps to 6 and right from 6 skips continue back to 1.
        Phone.menu(Phone.LEFT, 6);
        Phone.menu(Phone.RIGHT, 1);
    }

    @Test
    public void b_helpScrollsAPageAtATime() {
        Phone.menu(Phone.RIGHT, 2);
        Phone.press(Phone.DOWN);
        assertEquals(Game.scrollStep + 1, Game.scrollPos);
        Phone.press(Phone.UP);
        assertEquals(0, Game.scrollPos);
    }

    @Test
    public void c_soundAndMusicToggle() {
        Phone.menu(Phone.RIGHT, 3);
        assertTrue(ResourceReader.soundOn);
        Phone.press(Phone.FIRE);
        assertFalse(ResourceReader.soundOn);
        Phone.menu(Phone.RIGHT, 4);
        Phone.press(Phone.FIRE);
        assertFalse(ResourceReader.musicOn);
        Phone.press(Phone.FIRE);
        assertTrue(ResourceReader.musicOn);
    }

    @Test
    public void d_aboutScrolls() {
        Phone.menu(Phone.RIGHT, 5);
        Phone.press(Phone.DOWN);
        assertTrue(Game.scrollPos > 0);
    }

    @Test
    public void e_newGameOpensTheMapAndBackOffersContinue() {
        Phone.menu(Phone.RIGHT, 6);
        Phone.menu(Phone.RIGHT, 1);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the mission map", () -> Game.screenId == 6 && Game.stage == 1);
        assertTrue(ResourceReader.gameSaved);
        assertEquals(0, Game.selectedLevel);
        // With a game begun, going back lands on continue, item 0.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForMenu(0);
        assertEquals(5, Game.screenId);
    }

    @Test
    public void f_newGameOverAGameAsksFirst() {
        // Money is set so the cancel can be seen to keep it and the confirmed new game to clear
        // it.
        Game.money = 500;
        Phone.menu(Phone.RIGHT, 1);
        Phone.menu(Phone.FIRE, 23);
        Phone.menu(Phone.SOFT_RIGHT, 0);
        assertEquals(500, Game.money);
        Phone.menu(Phone.RIGHT, 1);
        Phone.menu(Phone.FIRE, 23);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the mission map", () -> Game.screenId == 6 && Game.stage == 1);
        assertEquals(0, Game.money);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForMenu(0);
    }

    @Test
    public void g_exitAsksThenEndsTheMidlet() {
        Phone.menu(Phone.LEFT, 6);
        // Exit asks first; cancelling returns to item 0, confirming ends the MIDlet and leaves
        // F16.device null.
        Phone.menu(Phone.FIRE, 24);
        Phone.menu(Phone.SOFT_RIGHT, 0);
        Phone.menu(Phone.LEFT, 6);
        Phone.menu(Phone.FIRE, 24);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the MIDlet to end", () -> F16.device == null);
        assertFalse(Game.running);
        assertNull(F16.device);
    }
}
