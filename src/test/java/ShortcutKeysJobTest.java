/*
 * Presses the play shortcuts in a running stage: 7 jumps to the next stage, 9 turns showDebug on
 * and off, and * sets passThroughWalls.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// Job 13: the shortcut keys in play: skip stage, debug outline, passThroughWalls.
public class ShortcutKeysJobTest {

    @Test
    public void shortcutKeysSkipOutlineAndFlip() {
        GameHarness.startStage();
        GameHarness.key(Canvas.KEY_NUM7);
        // The skip loads a new stage, so the test waits for the new index and for state 2.
        GameHarness.waitFor(() -> GameMain.stageIndex == 1 && GameMain.state == 2, 10000);
        GameHarness.key(Canvas.KEY_NUM9);
        assertTrue(GameMain.showDebug);
        GameHarness.key(Canvas.KEY_STAR);
        assertTrue(GameMain.passThroughWalls);
        GameHarness.key(Canvas.KEY_NUM9);
        assertFalse(GameMain.showDebug);
    }
}
