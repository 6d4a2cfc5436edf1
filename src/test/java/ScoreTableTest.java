/*
 * Checks the score tables through their public calls: addEntry ranks a score into the table,
 * pushEntry shifts every row regardless of score, and isNewRecord compares the game's score
 * against the table for its current mode. Each test calls Phone first to get a starting state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules the record tables rest on: their order, the reset, and what makes a new record.
 */
public class ScoreTableTest {

    @Test
    public void addEntryKeepsTheBestFiveInOrderAndAnEqualScoreDoesNotPass() {
        Phone.start();
        ScoreTable table = new ScoreTable("Rules", 5, 4);
        int[] scores = {300, 100, 500, 200, 400, 100, 50, 350};
        for (int i = 0; i < scores.length; i++) {
            table.addEntry("P" + i, scores[i]);
        }
        // Rows run from lowest to highest, so row 4 holds the best score; 100 and 50 drop out, and
        // 350 from P7 lands in row 2.
        int[] best = {200, 300, 350, 400, 500};
        for (int row = 0; row < 5; row++) {
            assertEquals(best[row], table.getScore(row));
        }
        assertEquals("P7  ", table.getName(2));
        // A score equal to the lowest row is not ranked, so P3 keeps row 0.
        table.addEntry("Same", 200);
        assertEquals("P3  ", table.getName(0));
        // Kept in RMS: the table opened again reads the same rows.
        assertEquals("P2  ", new ScoreTable("Rules", 5, 4).getName(4));
    }

    @Test
    public void pushEntryShiftsEveryRowWhateverTheScore() {
        Phone.start();
        ScoreTable table = new ScoreTable("Rules", 5, 4);
        table.addEntry("High", 5000);
        table.pushEntry("Low", 10);
        table.pushEntry("Mid", 20);
        // Each push puts the new entry in row 4 and moves the older rows one place toward row 0,
        // so after two pushes 5000 sits in row 2.
        assertEquals(5000, table.getScore(2));
        assertEquals("Low ", table.getName(3));
        assertEquals(20, table.getScore(4));
    }

    @Test
    public void aNewRecordBeatsTheLowestScoreOfTheModesOwnTable() {
        PuzzleGame game = Phone.atMenu().game;
        PuzzleGame.timeRecords.addEntry("Tim0", 1000);
        game.score = 500;
        assertFalse(game.isNewRecord());
        game.score = 501;
        assertTrue(game.isNewRecord());
        // Changing the mode alone changes the outcome: 501 is not a record in mode 1, while 601
        // is.
        game.modeIndex = 1;
        assertFalse(game.isNewRecord());
        game.score = 601;
        assertTrue(game.isNewRecord());
        game.modeIndex = 2;
        game.score = 501;
        assertTrue(game.isNewRecord());
    }
}
