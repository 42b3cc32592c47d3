/*
 * The tests set Actor's stats and GameMain's shared statics by hand and call Actor's methods
 * directly, so no host or resources are loaded. The collision tests follow one soldier's 16.16 box
 * past walls, floors and ceilings. The other tests count the effects, score and ticks that follow
 * a hit.
 */
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;

// Tile collision, hits and deaths of the actors, without the host.
public class ActorRulesTest {

    private static final int PX = 1 << 16;

    private Actor soldier;

    @Before
    public void setUp() {
        // Every box is 14 by 30 px; this has to run before setPosition, which copies the sizes
        // into boxW and boxH.
        for (int kind = 0; kind < 5; kind++) {
            Actor.stats[kind][7] = 14;
            Actor.stats[kind][8] = 30;
        }
        // hit and addScore go through addEffect, so the effect table, its top index and a seeded
        // random must exist before any hit.
        GameMain.effects = new int[300][7];
        GameMain.effectTop = -1;
        GameMain.random = new Random(1);
        GameMain.maxFallSpeed = 8 * PX;
        GameMain.state = 2;
        GameMain.score = 0;
        GameMain.player = new Actor();
        GameMain.player.setPosition(0, 0, (byte) 0);
        GameMain.player.init();
        soldier = new Actor();
        soldier.setPosition(100 * PX, 50 * PX, (byte) 1);
        soldier.init();
    }

    @Test
    public void slideStopsAtWallsItsHeightMeets() {
        // The box spans 100 to 114 px across and 50 to 80 down, so its height meets the wall's 40
        // to 64; 114 plus 5 would pass 117, so velX shrinks to 3 px.
        soldier.velX = 5 * PX;
        assertTrue(soldier.slide(117 * PX, 40 * PX, 64 * PX, 32768, null));
        assertEquals(3 * PX, soldier.velX);
        soldier.velX = 5 * PX;
        assertFalse("the wall ends above the box", soldier.slide(117 * PX, 0, 50 * PX, 32768, null));
        soldier.velX = -5 * PX;
        assertTrue("the whole map edge", soldier.slide(98 * PX, 0, 0, 32768, null));
        assertEquals(-2 * PX, soldier.velX);
        soldier.velX = -5 * PX;
        assertFalse("a wall behind does not stop", soldier.slide(120 * PX, 0, 0, 32768, null));
    }

    @Test
    public void slideVerticalLandsAndHitsCeilings() {
        soldier.applyGravity(16384);
        soldier.velY = 6 * PX;
        assertFalse(soldier.onGround);
        // The 0.3125 px margin still lets the 14 px box meet the floor between 90 and 110; bottom
        // 80 plus 6 passes 84, so velY becomes 4 px and move puts the feet exactly on 84.
        assertTrue(soldier.slideVertical(84 * PX, 90 * PX, 110 * PX, 0, 20480, null));
        assertEquals(4 * PX, soldier.velY);
        assertTrue(soldier.onGround);
        soldier.move();
        assertEquals(84 * PX, soldier.posY + soldier.boxH);

        soldier.velY = 6 * PX;
        assertFalse("the floor is beside the box", soldier.slideVertical(84 * PX, 120 * PX, 150 * PX, 0, 20480, null));
        soldier.velY = -6 * PX;
        assertTrue(soldier.slideVertical(52 * PX, 0, 0, 0, 20480, null));
        assertEquals(-2 * PX, soldier.velY);
    }

    @Test
    public void hitsBleedAndKillsScore() {
        // A soldier starts at 30 health; the first 10 leaves 20 and adds only the four blood
        // effects, while the kill adds its 100 points and ends with a score popup.
        soldier.hit(soldier.posX, soldier.posY, 10, 1, 0);
        assertEquals(Actor.stats[1][1] - 10, soldier.health);
        assertEquals(4096, GameMain.effects[0][0]);
        assertEquals(0, GameMain.score);
        soldier.hit(soldier.posX, soldier.posY, 100, 1, 0);
        assertEquals(3, soldier.mode);
        assertEquals(Actor.stats[1][4], GameMain.score);
        assertEquals("a score popup", 2, GameMain.effects[GameMain.effectTop][0]);
        int effects = GameMain.effectTop;
        soldier.hit(soldier.posX, soldier.posY, 100, 1, 0);
        assertEquals("the dead are not hit again", effects, GameMain.effectTop);

        Actor pickup = new Actor();
        pickup.setPosition(0, 0, (byte) 4);
        pickup.hit(0, 0, 100, 1, 0);
        assertEquals("pickups are not hurt", 0, pickup.mode);
    }

    @Test
    public void thePlayersDeathEndsInGameOver() {
        Actor p = GameMain.player;
        p.hit(0, 0, 1000, -1, 0);
        assertEquals(3, p.mode);
        // setState zeroes stateTicks on death and each think adds one, so only the 50th call
        // reaches DEATH_TICKS.
        for (int i = 0; i < 49; i++) {
            p.think();
        }
        assertEquals(2, GameMain.state);
        p.think();
        assertEquals(3, GameMain.state);
        assertEquals(5000, GameMain.stageTimer);
    }
}
