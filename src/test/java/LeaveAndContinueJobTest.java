import static org.junit.Assert.*;

import org.junit.Test;

// Job 10: leave a stage for the menu by the softkey or the corner tap, and CONTINUE it where it was.
public class LeaveAndContinueJobTest {

    private static void continueGame() {
        // CONTINUE comes back only while the game stays open after leaving the stage.
        GameHarness.waitFor(() -> GameMain.state == 0 && GameMain.gameOpen, 3000);
        // The menu opens one row below CONTINUE, so a single UP reaches it.
        assertEquals("CONTINUE shows again", 0, MenuScreen.selectedIndex - 1);
        GameHarness.key(GameHarness.UP);
        GameHarness.key(GameHarness.SELECT);
        GameHarness.waitFor(() -> GameMain.state == 2, 3000);
    }

    @Test
    public void leaveTheStageAndComeBack() {
        GameHarness.startStage();
        GameHarness.hold(GameHarness.RIGHT, 500);
        int x = GameMain.player.posX;
        GameHarness.key(GameHarness.SOFT_LEFT);
        continueGame();
        assertEquals(x, GameMain.player.posX);
        assertEquals(0, GameMain.stageIndex);

        // A tap five pixels inside the bottom-right corner also leaves the stage.
        GameHarness.tap(Display2.width - 5, Display2.height - 5);
        continueGame();
        assertEquals(x, GameMain.player.posX);
    }
}
