import static org.junit.Assert.*;

import org.junit.Test;

// Job 7: the name entry keyboard by keys and taps; the score goes into its place in the table.
public class NameEntryJobTest {

    private static void tapKey(int row, int col) {
        // The +2 places the tap just inside the key's top-left corner.
        GameHarness.tap(MenuScreen.gridX + col * MenuScreen.keyWidth + 2, MenuScreen.gridY + row * MenuScreen.keyHeight + 2);
    }

    @Test
    public void typeANameAndEnterTheScore() {
        GameHarness.startStage();
        // With a table of 5000, 3000 and 1000, a score of 2000 belongs in third place and pushes
        // THIRD down to fourth.
        MenuScreen.saveScores[0] = 5000;
        MenuScreen.saveScores[1] = 3000;
        MenuScreen.saveScores[2] = 1000;
        MenuScreen.saveNames[2] = "THIRD";
        GameMain.score = 2000;
        // One health point left, so the dog's bite ends the game and opens name entry.
        GameMain.player.health = 1;
        Actor dog = GameHarness.actorOfKind(2);
        GameHarness.teleportTo(dog);
        // The player is placed thirty pixels left of the dog; positions are 16.16 fixed point.
        GameMain.player.posX = dog.posX - (30 << 16);
        GameHarness.waitFor(() -> MenuScreen.screenState == 4 && GameMain.state == 0, 15000);

        // 36 characters and the two extra keys: six full rows and a last row of two.
        assertEquals(7, MenuScreen.gridRows);
        assertEquals(2, MenuScreen.lastRowCols);
        // The cursor starts on A: SELECT types it, and RIGHT moves on to B.
        GameHarness.key(GameHarness.SELECT);
        GameHarness.key(GameHarness.RIGHT);
        GameHarness.key(GameHarness.SELECT);
        assertEquals("AB", MenuScreen.inputText);
        // With six columns, row 4, column 1 is key 25, which is Z.
        tapKey(4, 1);
        assertEquals("ABZ", MenuScreen.inputText);
        // Eight more Zs would make eleven characters, but input stops at nine.
        for (int i = 0; i < 8; i++) {
            GameHarness.key(GameHarness.SELECT);
        }
        assertEquals("nine characters at most", "ABZZZZZZZ", MenuScreen.inputText);
        // SOFT_RIGHT deletes the last character.
        GameHarness.key(GameHarness.SOFT_RIGHT);
        assertEquals("ABZZZZZZ", MenuScreen.inputText);

        // The short last row: right from its second key wraps to its first; its empty cells do nothing.
        GameHarness.key(GameHarness.DOWN);
        GameHarness.key(GameHarness.DOWN);
        assertEquals(6, MenuScreen.cursorRow);
        assertEquals(1, MenuScreen.cursorCol);
        GameHarness.key(GameHarness.RIGHT);
        assertEquals(0, MenuScreen.cursorCol);
        // Column 4 of row 6 is an empty cell, so the tap must leave the cursor where it is.
        tapKey(6, 4);
        assertEquals(0, MenuScreen.cursorCol);
        GameHarness.key(GameHarness.UP);
        // Checked over 250 ms: one UP press moves exactly one row and is not repeated.
        for (int i = 0; i < 5; i++) {
            assertEquals("keys still act after that tap, once a press", 5, MenuScreen.cursorRow);
            GameHarness.sleep(50);
        }
        GameHarness.key(GameHarness.DOWN);
        // Row 6, column 1 is the backspace key.
        tapKey(6, 1);
        assertEquals("the backspace key", "ABZZZZZ", MenuScreen.inputText);

        GameHarness.key(GameHarness.SOFT_LEFT);
        GameHarness.waitFor(() -> GameMain.menuId == 6, 3000);
        assertEquals("ABZZZZZ", MenuScreen.saveNames[2]);
        assertEquals(2000, MenuScreen.saveScores[2]);
        assertEquals("THIRD", MenuScreen.saveNames[3]);
        assertEquals(1000, MenuScreen.saveScores[3]);

        // 34 characters and the two extra keys fill the last row: it is a whole row.
        MenuScreen.keyChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ01234567";
        MenuScreen.initialize();
        MenuScreen.openKeyboard();
        assertEquals(6, MenuScreen.gridRows);
        // From the first row, UP wraps to row 5, and RIGHT steps to column 1.
        GameHarness.key(GameHarness.UP);
        GameHarness.key(GameHarness.RIGHT);
        assertEquals(5, MenuScreen.cursorRow);
        assertEquals(1, MenuScreen.cursorCol);
        // Across a full row, two LEFT presses from column 1 wrap round to column 5.
        GameHarness.key(GameHarness.LEFT);
        GameHarness.key(GameHarness.LEFT);
        assertEquals(5, MenuScreen.cursorCol);
    }
}
