/*
 * Plays the start of the training level through the phone harness. The class enters a new game
 * from the main menu and flies mission 0 once. The ordered tests then follow the message codes in
 * Game.pendingCode as a failed check is retried and then passed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The training level of a new game: its messages, a check failed and retried, then passed. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TutorialTest {

    @BeforeClass
    public static void startTraining() {
        Phone.start();
        Phone.toMainMenu();
        Phone.press(Phone.FIRE);
        Phone.waitFor("the mission map", () -> Game.screenId == 6 && Game.stage == 1);
        Phone.fly(0);
    }

    @Test
    public void a_trainingStartsWithoutWeapons() {
        assertEquals(0, Game.missiles);
        assertEquals(0, Game.bombs);
        assertEquals(0, Game.rockets);
        // Messages 29 and 30 are closed in this order before the level goes on.
        Phone.closeMessage(29);
        Phone.closeMessage(30);
    }

    @Test
    public void b_aCheckNotMetShowsTheRetryMessageAndGoesBack() {
        int cameraY = Game.cameraWorldY;
        Phone.waitFor("the retry message", () -> Game.pendingCode == 38);
        // A larger camera Y shows the view was moved back when the check failed. After the retry
        // message, message 30 appears again.
        assertTrue(Game.cameraWorldY > cameraY);
        Phone.closeMessage(38);
        Phone.closeMessage(30);
    }

    @Test
    public void c_shootingTheThreePlanesPassesTheCheck() {
        // the three planes rise in column 3, left of the player
        Phone.steerTo(72);
        // Once the third kill is counted the check passes, stage becomes 4 and message 30 gives
        // way to 31.
        Phone.waitFor("three kills", () -> Game.killCount == 3);
        Phone.waitFor("the next instruction", () -> Game.stage == 4 && Game.pendingCode != 30);
        assertEquals(31, Game.pendingCode);
    }
}
