/*
 * Tests run in name order on one saved game continued once, each going on from where the previous
 * left: choosing levels on the map, the briefing scroll, the hangar and its shop, then leaving.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The mission map and the hangar shop of a game begun, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapAndHangarTest {

    @BeforeClass
    public static void continueASavedGame() {
        Phone.start();
        // the progress of a game with the training done and levels 1, 2 and 5 open
        ResourceReader.gameSaved = true;
        ResourceReader.levelStates = new byte[] {2, 1, 1, 0, 0, 1, 0, 0, 0};
        ResourceReader.visited[0] = 0;
        Game.money = 30000;
        Phone.toMainMenu();
        // FIRE on continue, item 0, offered because gameSaved is set.
        Phone.press(Phone.FIRE);
        Phone.waitFor("the mission map", () -> Game.screenId == 6 && Game.stage == 1);
    }

    @Test
    public void a_mapCyclesTheOpenLevelsOnly() {
        // Only the open levels 1, 2 and 5 are offered, in a cycle; level 0 is done and skipped.
        // Level 1 is left selected for the hangar.
        assertEquals(1, Game.selectedLevel);
        Phone.press(Phone.RIGHT);
        assertEquals(2, Game.selectedLevel);
        Phone.press(Phone.RIGHT);
        assertEquals(5, Game.selectedLevel);
        Phone.press(Phone.RIGHT);
        assertEquals(1, Game.selectedLevel);
        Phone.press(Phone.LEFT);
        assertEquals(5, Game.selectedLevel);
        Phone.press(Phone.RIGHT);
    }

    @Test
    public void b_briefingScrolls() {
        assertEquals(0, Game.scrollPos);
        Phone.press(Phone.DOWN);
        assertEquals(Game.scrollStep + 1, Game.scrollPos);
        Phone.press(Phone.UP);
        assertEquals(0, Game.scrollPos);
    }

    @Test
    public void c_selectOpensTheHangar() {
        Phone.press(Phone.FIRE);
        Phone.waitFor("the hangar", () -> Game.screenId == 8);
        Phone.waitForMenu(21);
        assertEquals(1, Game.levelId);
    }

    @Test
    public void d_buyingAfterConfirmationOpensTheNextTier() {
        // From hangar item 21, FIRE opens the shop at item 13, whose next tier, upgrades[1], is
        // still locked.
        Phone.menu(Phone.FIRE, 13);
        assertEquals(-1, ResourceReader.upgrades[1]);
        // Buying asks for confirmation (25); confirming costs 9990, marks upgrades[0] owned and
        // puts upgrades[1] on sale.
        Phone.menu(Phone.FIRE, 25);
        Phone.menu(Phone.FIRE, 13);
        assertEquals(30000 - 9990, Game.money);
        assertEquals(1, ResourceReader.upgrades[0]);
        assertEquals(0, ResourceReader.upgrades[1]);
        // owned now: select does nothing
        assertEquals(-1, Game.leftHint);
        Phone.press(Phone.FIRE);
        assertEquals(13, Game.menuState);
    }

    @Test
    public void e_tooLittleMoneyOrLockedCannotBeBought() {
        // Item 14 is on sale but 20010 is too little, and item 16 is still locked; neither shows a
        // buy hint or reacts to select.
        Phone.menu(Phone.RIGHT, 14);
        assertEquals(-1, Game.leftHint);
        Phone.press(Phone.FIRE);
        assertEquals(14, Game.menuState);
        Phone.menu(Phone.RIGHT, 15);
        Phone.menu(Phone.RIGHT, 16);
        assertEquals(-1, ResourceReader.upgrades[3]);
        assertEquals(-1, Game.leftHint);
        Phone.press(Phone.FIRE);
        assertEquals(16, Game.menuState);
        assertEquals(30000 - 9990, Game.money);
    }

    @Test
    public void f_backLeavesTheShopThenTheHangar() {
        // Soft right leaves the shop for hangar item 22, then leaves the hangar for the map.
        Phone.menu(Phone.SOFT_RIGHT, 22);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the mission map", () -> Game.screenId == 6 && Game.stage == 1);
    }
}
