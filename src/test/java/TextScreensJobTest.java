/*
 * Opens three text screens from the main menu in turn. HIGHSCORES shows the saved names as its
 * item list, and HELP shows wrapped text that scrolls one line on DOWN. ABOUT shows its title,
 * version and about text as wrapped lines, and the left softkey returns from the first two.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// Job 8: high scores, help and about, scrolling where long.
public class TextScreensJobTest {

    @Test
    public void highScoresHelpAndAboutShowAndScroll() {
        GameHarness.startToMenu();
        GameHarness.chooseMenu("HIGHSCORES");
        GameHarness.waitFor(() -> GameMain.menuId == 6, 3000);
        assertEquals(2, MenuScreen.screenState);
        // assertSame requires the list to be the saveNames array itself, not an equal one.
        assertSame(MenuScreen.saveNames, MenuScreen.itemLabels);
        GameHarness.key(GameHarness.SOFT_LEFT);
        GameHarness.waitFor(() -> GameMain.menuId == 0, 3000);

        GameHarness.chooseMenu("HELP");
        GameHarness.waitFor(() -> GameMain.menuId == 5, 3000);
        assertTrue(MainMidlet.wrappedLines[0].startsWith("The enemy"));
        GameHarness.key(GameHarness.DOWN);
        assertEquals(1, MenuScreen.scrollOffset);
        GameHarness.key(GameHarness.SOFT_LEFT);
        GameHarness.waitFor(() -> GameMain.menuId == 0, 3000);

        GameHarness.chooseMenu("ABOUT");
        GameHarness.waitFor(() -> GameMain.menuId == 8, 3000);
        assertEquals("SIDESHOOTER", MainMidlet.wrappedLines[0]);
        assertEquals("VERSION: 1.0.0", MainMidlet.wrappedLines[1]);
        assertTrue(MainMidlet.wrappedLines[3].startsWith("A side-scrolling"));
    }
}
