import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The convoy level: the escort gets through, the level is won and, all others done, the last level opens. */
public class EscortWonTest {

    @Test
    public void escortThroughOpensTheLastLevel() {
        Phone.start();
        // Every level but 5 is done and 8 is locked, so winning 5 is what opens 8.
        Phone.toMap(new byte[] {2, 2, 2, 2, 2, 1, 2, 2, 0}, new byte[] {0, 1, 2, 3, 4, 6, 7, -1, -1}, 0);
        Phone.fly(5);
        Phone.closeMessage(110);
        assertEquals(34, Game.enemyTarget.kind);
        Phone.waitFor("the escort let through", 300, () -> Game.eventStep == 5);
        // The escort must still be alive when the event reaches step 5.
        assertTrue(Game.enemyTarget.health > 0);
        Phone.waitFor("the results", () -> Game.screenId == 7 && Game.stage == -1);
        assertEquals(2, ResourceReader.levelStates[5]);
        assertEquals(1, ResourceReader.levelStates[8]);
    }
}
