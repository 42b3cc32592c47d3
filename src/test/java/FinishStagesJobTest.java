/*
 * One run walks onto the end pickup of each stage: four CAMP stages in world 0, then five FOREST
 * stages in world 1. It checks the stage index after each one and the briefing screens between the
 * worlds.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// Job 5: the end pickup leads on; after CAMP's last stage the FOREST briefing, after FOREST's last
// the game ends in the score entry.
public class FinishStagesJobTest {

    @Test
    public void endPickupsLeadThroughBothWorldsToTheScoreEntry() {
        GameHarness.startStage();
        for (int stage = 1; stage < 4; stage++) {
            GameHarness.finishStage();
            GameHarness.waitFor(() -> GameMain.state == 2, 10000);
            assertEquals(stage, GameMain.stageIndex);
            assertEquals(0, GameMain.worldIndex);
        }
        GameHarness.finishStage();
        GameHarness.waitFor(GameHarness::briefingShown, 5000);
        // Only the first ten characters are compared, since wrapping can end the first screen line
        // before the text's own first line ends.
        assertEquals(MainMidlet.localize("__BRIF1").substring(0, 10), MainMidlet.wrappedLines[0].substring(0, 10));

        GameHarness.key(GameHarness.SOFT_LEFT);
        GameHarness.waitFor(() -> GameMain.state == 2, 10000);
        assertEquals(1, GameMain.worldIndex);
        for (int stage = 1; stage < 5; stage++) {
            GameHarness.finishStage();
            GameHarness.waitFor(() -> GameMain.state == 2, 10000);
            assertEquals(stage, GameMain.stageIndex);
        }
        // FOREST's last end pickup plays the win sound and leads to a final briefing rather than
        // to another stage.
        GameHarness.finishStage();
        GameHarness.waitFor(GameHarness::briefingShown, 5000);
        assertEquals("the last briefing only leaves", MainMidlet.localize("QUIT"), MenuScreen.leftSoftkey);
        GameHarness.key(GameHarness.SOFT_LEFT);
        GameHarness.waitFor(() -> GameMain.menuId == 7 && MenuScreen.screenState == 4, 5000);
    }
}
