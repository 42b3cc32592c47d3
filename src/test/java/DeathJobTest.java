/*
 * Both rounds kill the player the same way in a running stage. They differ only in the score set
 * just before the death, and that score picks where game over leads.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// Job 6: the player dies: game over, then the menu, or the name entry when the score makes the table.
public class DeathJobTest {

    private static void dieAtTheDog() {
        final Actor p = GameMain.player;
        p.health = 1;
        Actor dog = GameHarness.actorOfKind(2);
        GameHarness.teleportTo(dog);
        // Thirty px to the dog's left, with the feet level, is inside its 170 px sight, so the dog
        // walks up and one 10-point bite ends health 1.
        p.posX = dog.posX - (30 << 16);
        GameHarness.waitFor(() -> p.mode == 3, 5000);
        GameHarness.waitFor(() -> GameMain.state == 3, 5000);
        // thinkPlayer sets the timer to 5000, so a value above 4000 shows that game over has only
        // just been reached.
        assertTrue(GameMain.stageTimer > 4000);
    }

    @Test
    public void deathEndsInGameOverThenMenuOrNameEntry() {
        GameHarness.startStage();
        GameMain.score = 0;
        dieAtTheDog();
        GameHarness.waitFor(() -> GameMain.state == 0 && MenuScreen.itemLabels != null, 8000);
        assertEquals("no score: back to the menu", 0, GameMain.menuId);

        GameHarness.chooseMenu("NEWGAME");
        GameHarness.waitFor(GameHarness::briefingShown, 3000);
        GameHarness.key(GameHarness.SOFT_LEFT);
        GameHarness.waitFor(() -> GameMain.state == 2, 10000);
        GameMain.score = 1234;
        dieAtTheDog();
        GameHarness.waitFor(() -> GameMain.state == 0 && MenuScreen.screenState == 4, 8000);
        assertEquals("the score makes the table: name entry", 7, GameMain.menuId);
    }
}
