/*
 * Starts the midlet and checks the boot path. The loading bar ends full, both title banners are
 * loaded, and the sound question is menu 3 with NO preselected. Answering YES turns sound on and
 * opens the main menu on NEWGAME.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// Job 1: splash screens, loading bar, the "enable sound?" question, main menu.
public class StartJobTest {

    @Test
    public void startAsksForSoundThenShowsTheMainMenu() {
        GameHarness.start();
        assertEquals("the loading bar is full", MainMidlet.stepLimit, MainMidlet.stepIndex);
        assertNotNull("title screen behind the menus", GameMain.topBanner);
        assertNotNull(GameMain.bottomBanner);
        assertEquals(3, GameMain.menuId);
        assertEquals(MainMidlet.localize("ENABLE_SOUND"), MenuScreen.titleLines[0]);
        assertEquals("NO is preselected while sound is off", 1, MenuScreen.selectedIndex);

        GameHarness.key(GameHarness.UP);
        GameHarness.key(GameHarness.SELECT);
        GameHarness.waitFor(() -> GameMain.menuId == 0, 3000);
        assertTrue(Settings.soundOn);
        assertEquals(MainMidlet.localize("NEWGAME"), MenuScreen.itemLabels[MenuScreen.selectedIndex]);
    }
}
