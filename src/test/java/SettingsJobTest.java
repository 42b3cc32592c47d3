/*
 * Switches sound and vibra in the SETTINGS menu with LEFT and RIGHT. Both may first be on
 * together. With soundVbr set to 0, turning vibra on must turn sound off and move the first option
 * to index 1. The item below vibra then leads back to the main menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// Job 9: sound and vibra on and off, exclusive when SND_VBR is 0.
public class SettingsJobTest {

    @Test
    public void soundAndVibraSwitch() {
        GameHarness.startToMenu();
        assertFalse(Settings.soundOn);
        GameHarness.chooseMenu("SETTINGS");
        GameHarness.waitFor(() -> GameMain.menuId == 1, 3000);
        assertEquals("SOUND", GameMain.menuItems[1][MenuScreen.selectedIndex]);
        GameHarness.key(GameHarness.RIGHT);
        assertTrue(Settings.soundOn);
        GameHarness.key(GameHarness.DOWN);
        GameHarness.key(GameHarness.LEFT);
        assertTrue(Settings.vibraOn);
        assertTrue("both may be on", Settings.soundOn);

        // Changed while the settings menu is open; the next toggles already follow it.
        MainMidlet.soundVbr = 0;
        GameHarness.key(GameHarness.LEFT);
        GameHarness.key(GameHarness.LEFT);
        assertTrue(Settings.vibraOn);
        assertFalse("vibra switched sound off", Settings.soundOn);
        assertEquals(1, MenuScreen.optionIndex[0]);

        GameHarness.key(GameHarness.DOWN);
        GameHarness.key(GameHarness.SELECT);
        GameHarness.waitFor(() -> GameMain.menuId == 0, 3000);
    }
}
