import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** From the start of the MIDlet to the main menu, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    @BeforeClass
    public static void startMidlet() {
        Phone.start();
    }

    @Test
    public void a_gameLoopRunsTheLanguagePicker() {
        int ticks = GameCanvas.tickCount;
        // Waiting for more than ten further ticks shows that the game loop keeps running.
        Phone.waitFor("frames", () -> GameCanvas.tickCount > ticks + 10);
        assertEquals(0, Game.screenId);
        assertEquals(2, ResourceReader.flagSlots.length);
    }

    @Test
    public void b_leftAndRightCycleTheFlags() {
        // With two flags, LEFT from index 0 wraps to 1 and RIGHT steps back to 0, so both
        // directions cycle.
        Phone.press(Phone.LEFT);
        assertEquals(1, ResourceReader.flagIndex);
        Phone.press(Phone.RIGHT);
        assertEquals(0, ResourceReader.flagIndex);
        Phone.press(Phone.RIGHT);
        assertEquals(1, ResourceReader.flagIndex);
    }

    @Test
    public void c_selectShowsTheChosenLanguage() {
        // FIRE confirms flag 1, and the strings are then loaded in that language, as entry 7
        // shows.
        Phone.press(Phone.FIRE);
        Phone.waitFor("the sound prompt", () -> Game.screenId == 1 && Game.stage == 1 && !Game.menuPending);
        assertEquals(27, Game.menuState);
        assertEquals("Neues Spiel", ResourceReader.strings[7]);
    }

    @Test
    public void d_noAtTheSoundPromptTurnsSoundOffAndSavesIt() {
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the splash pages", () -> Game.screenId == 3);
        assertFalse(ResourceReader.soundOn);
        // Both values are changed in memory first, so they can only come back as off and 1 if init
        // reads them from the saved settings.
        ResourceReader.soundOn = true;
        ResourceReader.flagIndex = 0;
        ResourceReader.init();
        assertFalse(ResourceReader.soundOn);
        assertEquals(1, ResourceReader.flagIndex);
    }

    @Test
    public void e_splashPagesAndTitleLeadToTheMainMenu() {
        Phone.waitFor("the first page", () -> Game.pageImage == Game.licImage);
        Phone.waitFor("the publisher page", () -> Game.pageImage == Game.pubImage);
        Phone.waitFor("the developer page", () -> Game.pageImage == Game.devImage);
        Phone.waitFor("the title", () -> Game.screenId == 4 && Game.logoImage != null);
        Phone.waitForMenu(1);
        assertEquals(5, Game.screenId);
    }

    @Test
    public void f_progressSurvivesSaveAndInit() {
        ResourceReader.levelStates[3] = 2;
        ResourceReader.upgrades[0] = 1;
        ResourceReader.visited[0] = 3;
        // Values are saved, wiped by resetProgress, then restored by init. musicOn is set to true
        // before init, so only the saved false can pass.
        ResourceReader.musicOn = false;
        Game.money = 12345;
        ResourceReader.saveSettings();
        ResourceReader.resetProgress();
        ResourceReader.musicOn = true;
        ResourceReader.init();
        assertEquals(2, ResourceReader.levelStates[3]);
        assertEquals(1, ResourceReader.upgrades[0]);
        assertEquals(3, ResourceReader.visited[0]);
        // Entries the test did not set must keep their expected values, such as -1 for visited[1]
        // and 1 for levelStates[0].
        assertEquals(-1, ResourceReader.visited[1]);
        assertFalse(ResourceReader.musicOn);
        assertEquals(12345, Game.money);
        assertTrue(ResourceReader.levelStates[0] == 1);
    }
}
