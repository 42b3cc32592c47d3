import static org.junit.Assert.*;

import org.junit.Test;

// Job 3: new game, confirmed while a game is open; the briefing pages; START plays CAMP stage 1.
public class NewGameJobTest {

    @Test
    public void newGameBriefingStartsCampStageOne() {
        GameHarness.startToMenu();
        GameHarness.chooseMenu("NEWGAME");
        GameHarness.waitFor(GameHarness::briefingShown, 3000);
        // Screen state 5 is the briefing, and its left softkey reads START.
        assertEquals(5, MenuScreen.screenState);
        assertEquals(MainMidlet.localize("START"), MenuScreen.leftSoftkey);
        assertTrue("the briefing is longer than a page", MainMidlet.wrappedLines.length > MenuScreen.visibleRows);
        GameHarness.key(GameHarness.DOWN);
        // DOWN scrolls the briefing by one line.
        assertEquals(1, MenuScreen.scrollOffset);
        GameHarness.key(GameHarness.SOFT_RIGHT);
        assertTrue("the right softkey turns a page", MenuScreen.scrollOffset > 1);

        // START begins world 0, stage 0.
        GameHarness.key(GameHarness.SOFT_LEFT);
        GameHarness.waitFor(() -> GameMain.state == 2, 10000);
        assertEquals(0, GameMain.worldIndex);
        assertEquals(0, GameMain.stageIndex);
        assertEquals("Camp", MainMidlet.localize(GameMain.levelNames[GameMain.worldIndex]));

        // Back in the menu with a game open, NEWGAME asks first, and YES starts over.
        GameHarness.key(GameHarness.SOFT_LEFT);
        GameHarness.waitFor(() -> GameMain.state == 0 && GameMain.gameOpen, 3000);
        GameHarness.chooseMenu("NEWGAME");
        // Menu 4 is the confirmation, and its title comes from confirmRestartLabels.
        GameHarness.waitFor(() -> GameMain.menuId == 4, 3000);
        assertArrayEquals(GameMain.confirmRestartLabels, MenuScreen.titleLines);
        // DOWN moves the selection onto YES.
        GameHarness.key(GameHarness.DOWN);
        GameHarness.key(GameHarness.SELECT);
        GameHarness.waitFor(GameHarness::briefingShown, 3000);
    }
}
