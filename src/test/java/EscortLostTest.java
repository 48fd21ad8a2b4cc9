import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The transport level: the transport is lost, message 112, the level fails and the money is restored. */
public class EscortLostTest {

    @Test
    public void lostEscortFailsTheLevel() {
        Phone.start();
        // Levels 0 to 6 are done, 7 is open and 8 is locked; the route lists the seven done
        // levels.
        Phone.toMap(new byte[] {2, 2, 2, 2, 2, 2, 2, 1, 0}, new byte[] {0, 1, 2, 3, 4, 5, 6, -1, -1}, 3000);
        Phone.fly(7);
        Phone.closeMessage(110);
        assertEquals(30, Game.enemyTarget.kind);
        // the tank in column 3 runs into the transport, which follows the player
        Phone.waitFor("the transport lost", 300, () -> Game.eventStep == 2);
        Phone.closeMessage(112);
        Phone.waitFor("the end of the level", 300, () -> Game.screenId == 10);
        assertFalse(Game.levelWon);
        Phone.waitFor("the mission map", () -> Game.screenId == 6 && Game.stage == 1);
        // A lost level keeps the money held before it and leaves level 7 open.
        assertEquals(3000, Game.money);
        assertEquals(1, ResourceReader.levelStates[7]);
    }
}
