import static org.junit.Assert.*;

import org.junit.Test;

// Job 2: the main menu by keys and by taps; CONTINUE hidden while there is nothing to continue.
public class MainMenuJobTest {

    private static int rowY(int row) {
        // Row top is the panel top plus border and gap, then whole rows; the extra 2 puts the tap
        // inside the row.
        return MenuScreen.topY + MenuScreen.borderWidth + MenuScreen.gap + row * MenuScreen.rowHeight + 2;
    }

    @Test
    public void keysAndTapsMoveThroughTheMenu() {
        // Must be set before the menu is built, because the extra items are what force scrolling.
        MainMidlet.wapMode = true; // eight items: more than the panel shows
        GameHarness.startToMenu();
        assertEquals("CONTINUE is skipped", 1, MenuScreen.selectedIndex);
        GameHarness.key(GameHarness.UP);
        assertEquals("up from the first item wraps to EXIT", "EXIT", GameMain.menuItems[0][MenuScreen.selectedIndex]);
        GameHarness.key(GameHarness.DOWN);
        assertEquals("and down wraps past CONTINUE", 1, MenuScreen.selectedIndex);
        GameHarness.key(GameHarness.DOWN);
        assertEquals("HIGHSCORES", GameMain.menuItems[0][MenuScreen.selectedIndex]);

        // The down arrow below the panel scrolls the list.
        int arrowX = (Display2.width >> 1);
        // One pixel into the last 6 pixels of the panel, where a tap hits the down arrow.
        int arrowY = MenuScreen.topY + MenuScreen.panelHeight - 6 + 1;
        // Each tap moves the selection one row; the list scrolls only once the selection reaches
        // the bottom of the panel.
        while (MenuScreen.scrollOffset == 0) {
            GameHarness.tap(arrowX, arrowY);
        }
        assertEquals("EXIT", GameMain.menuItems[0][MenuScreen.selectedIndex]);
        // Inside the top 6-pixel strip of the panel, where a tap hits the up arrow.
        GameHarness.tap(arrowX, MenuScreen.topY + 6 - 2);
        assertEquals("the up arrow moves up", "MORE", GameMain.menuItems[0][MenuScreen.selectedIndex]);

        // The list now starts at HIGHSCORES: a tap on its second row opens HELP, the left
        // softkey comes back.
        GameHarness.tap(Display2.width >> 1, rowY(1));
        GameHarness.waitFor(() -> GameMain.menuId == 5, 3000);
        // The bottom-left corner is the left softkey area.
        GameHarness.tap(2, Display2.height - 3);
        GameHarness.waitFor(() -> GameMain.menuId == 0, 3000);
    }
}
