/*
 * Makes a full round trip through storage. It answers the sound question with yes, starts a new
 * game, finishes stage one and plants health, weapon, ammo and a score entry before exiting to
 * save. After the in-memory values are wiped and the midlet starts again, the sound choice, the
 * table and the player must come back, and CONTINUE must resume world 0, stage 1.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// Job 11: scores, settings and progress survive a restart; CONTINUE plays on with the saved player.
public class RecordsJobTest {

    @Test
    public void recordsSurviveARestart() {
        GameHarness.start();
        GameHarness.key(GameHarness.UP); // sound: yes
        GameHarness.key(GameHarness.SELECT);
        GameHarness.waitFor(() -> GameMain.menuId == 0, 3000);
        GameHarness.chooseMenu("NEWGAME");
        GameHarness.waitFor(GameHarness::briefingShown, 3000);
        GameHarness.key(GameHarness.SOFT_LEFT);
        GameHarness.waitFor(() -> GameMain.state == 2, 10000);
        GameHarness.finishStage();
        GameHarness.waitFor(() -> GameMain.state == 2, 10000);
        Actor p = GameMain.player;
        p.health = 42;
        p.weapon = 1;
        p.ammo[1] = 7;
        Actor.ammoCaps[1] = 11;
        MenuScreen.saveNames[0] = "KEPT";
        MenuScreen.saveScores[0] = 900;
        GameHarness.key(GameHarness.SOFT_LEFT);
        GameHarness.waitFor(() -> GameMain.state == 0, 3000);
        GameHarness.chooseMenu("EXIT");
        // Waits for an instance that is no longer running, so the exit's save has happened before
        // the restart.
        GameHarness.waitFor(() -> MainMidlet.instance != null && !MainMidlet.running, 5000);
        GameHarness.sleep(500);

        // Cleared so that the checks below can pass only if the values are read back from storage.
        Actor.ammoCaps[1] = 0;
        MenuScreen.saveNames = null;
        GameHarness.start();
        // Index 0 is YES, preselected because the restored sound setting is on.
        assertEquals("sound stayed on", 0, MenuScreen.selectedIndex);
        assertEquals("KEPT", MenuScreen.saveNames[0]);
        assertEquals(900, MenuScreen.saveScores[0]);
        GameHarness.key(GameHarness.SELECT);
        GameHarness.waitFor(() -> GameMain.menuId == 0, 3000);
        // CONTINUE now shows at index 0, so NEWGAME sits at 1 and UP then SELECT picks CONTINUE.
        assertEquals("CONTINUE shows", 1, MenuScreen.selectedIndex);
        GameHarness.key(GameHarness.UP);
        GameHarness.key(GameHarness.SELECT);
        GameHarness.waitFor(() -> GameMain.state == 2, 10000);
        assertEquals(0, GameMain.worldIndex);
        assertEquals(1, GameMain.stageIndex);
        p = GameMain.player;
        assertEquals(42, p.health);
        assertEquals(1, p.weapon);
        assertEquals(7, p.ammo[1]);
        assertEquals(11, Actor.ammoCaps[1]);
    }
}
