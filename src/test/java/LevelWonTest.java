/*
 * Flies level 1 once from a prepared map, checks the results and the saved record, then goes on to
 * the map.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 1 flown to its end: marked done, its locked neighbour opened, the route extended, saved. */
public class LevelWonTest {

    @Test
    public void wonLevelOpensItsNeighboursAndShowsTheResults() {
        Phone.start();
        Phone.toMap(new byte[] {2, 1, 0, 2, 2, 2, 2, 2, 0}, new byte[] {0, 3, 4, 5, 6, 7, -1, -1, -1}, 7000);
        Phone.fly(1);
        Phone.waitFor("the end of the level", 300, () -> Game.screenId == 10);
        assertTrue(Game.levelWon);
        Phone.waitFor("the results", () -> Game.screenId == 7 && Game.stage == -1);
        // 2 was locked and opens; 5 was done and stays done; 8 waits for 2
        assertArrayEquals(new byte[] {2, 2, 1, 2, 2, 2, 2, 2, 0}, ResourceReader.levelStates);
        assertArrayEquals(new byte[] {0, 3, 4, 5, 6, 7, 1, -1, -1}, ResourceReader.visited);
        // Entry 116 must now begin with entry 103 and a '|' line break.
        assertTrue(ResourceReader.strings[116].startsWith(ResourceReader.strings[103] + "|"));
        int money = Game.money;
        assertTrue(money > 7000);
        // Spoils the values in memory and reloads with init; getting them back proves the results
        // screen saved the record.
        ResourceReader.levelStates[2] = 0;
        Game.money = 0;
        ResourceReader.init();
        assertEquals(1, ResourceReader.levelStates[2]);
        assertEquals(money, Game.money);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the mission map", () -> Game.screenId == 6 && Game.stage == 1);
        // The map then selects the newly opened level 2.
        assertEquals(2, Game.selectedLevel);
    }
}
