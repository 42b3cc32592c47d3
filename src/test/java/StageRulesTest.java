/*
 * Tests stage rules directly rather than through input. The loop is paused once for the class, and
 * each test calls GameMain.update itself. The tests cover the decoded tile map, shots hitting
 * solid tiles, bombs exploding once, taken pickups leaving the live actor range, stage and world
 * advancement, and animation timing. Most tests reload the stage first, so no earlier test leaves
 * state behind.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

// The stage's own rules, ticked by hand: the game loop stays paused and the test calls update.
public class StageRulesTest {

    @BeforeClass
    public static void enterStageAndPause() {
        GameHarness.startStage();
        // With paused set, the loop no longer advances the stage, so update runs only when a test
        // calls it.
        MainMidlet.paused = true;
        GameHarness.sleep(200);
    }

    // As NEWGAME does, the world is loaded afresh.
    private static void restartStage() {
        // A world index of -1 matches no world, so startStage has to decode the world again.
        GameMain.worldIndex = -1;
        GameMain.startStage(0, 0, false);
        // startStage only begins the load; update is called until the state reaches 2.
        while (GameMain.state != 2) {
            GameMain.update();
        }
    }

    @Test
    public void runLengthRowsDecodeToTheStage() {
        restartStage();
        // Tiles are 24 pixels wide, so the pixel width is the column count times 24.
        assertEquals(GameMain.mapWidth * 24, GameMain.pixelWidth);
        for (int col = 0; col < GameMain.mapWidth; col++) {
            for (int row = 0; row < 5; row++) {
                assertEquals(-1, GameMain.tileMap[col][row]);
            }
            assertEquals("grass on top of the ground", 0, GameMain.tileMap[col][8]);
            assertEquals(1, GameMain.tileMap[col][9]);
            assertTrue(GameMain.tileMap[col][7] == -1 || GameMain.tileMap[col][7] == 2);
        }
    }

    @Test
    public void shotsStopAtSolidTilesWithSparks() {
        restartStage();
        int col = 0;
        while (GameMain.tileMap[col][7] == -1) {
            col++;
        }
        // Player and camera sit just left of the first filled column in row 7, so that tile is on
        // screen.
        GameMain.player.posX = (col * 24 - 120) << 16;
        GameMain.cameraX = col * 24 - 100;
        // The shot starts 4 pixels short of the tile's left edge in row 7, so a single update
        // carries it into the tile.
        GameMain.addEffect(16391, (col * 24 - 4) << 16, (7 * 24 + 6) << 16, 8 << 16, 0, 10, 0);
        GameMain.update();
        for (int i = 0; i <= GameMain.effectTop; i++) {
            assertEquals("the shot is gone and only sparks are left", 4099, GameMain.effects[i][0]);
        }
        // At least one spark must exist, so the loop above cannot pass on an empty list.
        assertTrue(GameMain.effectTop >= 0);
    }

    @Test
    public void bombsBlastOnceOnTheGroundWithOrWithoutActors() {
        restartStage();
        Actor soldier = GameHarness.actorOfKind(1);
        int health = soldier.health;
        // The player is moved 200 pixels away, so only the soldier is near the blast.
        GameMain.player.posX = soldier.posX + (200 << 16);
        GameMain.effectTop = -1;
        // The bomb starts 8 pixels left of the soldier, 4 pixels into row 8, the grass row.
        GameMain.addEffect(61448, soldier.posX - (8 << 16), (8 * 24 + 4) << 16, 0, 0, 1, 0);
        GameMain.update();
        assertEquals("the blast beside the soldier hurts it once", health - 1, soldier.health);
        assertEquals(1, explosions());

        // A lastActorIndex of -1 leaves no live actors, so the bomb must explode on the ground
        // alone.
        GameMain.lastActorIndex = -1;
        GameMain.effectTop = -1;
        GameMain.addEffect(61448, GameMain.player.posX, (8 * 24 + 4) << 16, 0, 0, 1, 0);
        GameMain.update();
        assertEquals("with no actors left the bomb still explodes on the ground", 1, explosions());
    }

    /**
     * Counts the effects whose first value is 9, the explosions this test looks for.
     */
    private static int explosions() {
        int count = 0;
        for (int i = 0; i <= GameMain.effectTop; i++) {
            if (GameMain.effects[i][0] == 9) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void takenPickupsAreSwappedPastTheLiveActors() {
        restartStage();
        Actor health = GameHarness.actorOfKind(4);
        // After state 3 and one update, the pickup must take the last live slot's place and the
        // live range must shrink by one: with live at 10, lastActorIndex becomes 9 and the pickup
        // sits at 10.
        int live = GameMain.lastActorIndex;
        Actor last = GameMain.actors[live];
        health.setState((byte) 3, 0);
        GameMain.update();
        assertEquals(live - 1, GameMain.lastActorIndex);
        assertSame(health, GameMain.actors[live]);
        // The former last actor is expected in the new last live slot, except when it is of kind
        // 12.
        assertTrue(last == GameMain.actors[GameMain.lastActorIndex] || last.kind == 12);
        // The exit index must still lead to the kind 5 actor after the swap.
        assertEquals(5, GameMain.actors[GameMain.exitActorIndex].kind);
    }

    @Test
    public void advanceStageCrossesIntoTheNextWorldThenEnds() {
        // Stage 3 is world 0's last, so advancing moves on to world 1, stage 0.
        GameMain.startStage(0, 3, false);
        GameMain.advanceStage();
        assertEquals(1, GameMain.worldIndex);
        assertEquals(0, GameMain.stageIndex);
        GameMain.score = 0;
        // World 1, stage 4 is the last stage, so advancing runs past the last world.
        GameMain.startStage(1, 4, false);
        GameMain.advanceStage();
        assertEquals("past the last world: back to the menu", 0, GameMain.state);
        assertEquals(0, GameMain.menuId);
        assertTrue("and CONTINUE stays hidden", GameMain.savedWorld >= 2);
    }

    @Test
    public void animationsLoadAndAdvance() {
        SpriteAnimation bar = GameMain.spriteSets[2][44];
        assertEquals(2, bar.frameParts.length);
        SpriteAnimation explosion = GameMain.spriteSets[2][42].copy();
        assertEquals(8, explosion.frameParts.length);
        int frame = 0;
        // draw returns the next frame number; the explosion moves one frame per call, so seven
        // calls reach 7, and the eighth wraps to 0 and sets finished.
        for (int i = 0; i < 7; i++) {
            frame = explosion.draw(Display2.graphics, 0, 0, frame);
            assertFalse(explosion.finished);
        }
        assertEquals(7, frame);
        assertEquals("wraps to the first frame", 0, explosion.draw(Display2.graphics, 0, 0, frame));
        assertTrue(explosion.finished);

        SpriteAnimation walk = GameMain.spriteSets[2][2].copy();
        // The walk holds each frame for 4 ticks: three draws return 0 and the fourth returns 1.
        assertEquals(0, walk.draw(Display2.graphics, 0, 0, 0));
        assertEquals(0, walk.draw(Display2.graphics, 0, 0, 0));
        assertEquals(0, walk.draw(Display2.graphics, 0, 0, 0));
        assertEquals("the fourth tick of a delay of 4 moves on", 1, walk.draw(Display2.graphics, 0, 0, 0));
        assertEquals("body and gun", 20, walk.width);
    }
}
