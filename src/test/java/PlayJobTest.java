import static org.junit.Assert.*;

import org.junit.Test;

// Job 4: walk, jump, crouch, fire, weapons and ammo, enemies, score, pickups and touch control.
public class PlayJobTest {

    @Test
    public void playerMovesFightsAndCollects() {
        GameHarness.startStage();
        final Actor p = GameMain.player;
        int x0 = p.posX;
        GameHarness.hold(javax.microedition.lcdui.Canvas.KEY_NUM6, 600);
        // Positions are 16.16 fixed point: 20 << 16 is 20 pixels.
        assertTrue("walks right", p.posX > x0 + (20 << 16));

        final int y0 = p.posY;
        // Pressed and released directly so the key stays held until the rise is seen.
        GameHarness.display().keyPressed(GameHarness.UP);
        GameHarness.waitFor(() -> p.posY < y0 - (20 << 16), 2000);
        GameHarness.display().keyReleased(GameHarness.UP);
        GameHarness.waitFor(() -> p.onGround && p.mode == 0, 3000);

        GameHarness.display().keyPressed(GameHarness.DOWN);
        GameHarness.waitFor(() -> p.mode == 6, 2000);
        // Crouching (mode 6) lowers the box from 30 to 20 pixels.
        assertEquals("crouching lowers the box", 20 << 16, p.boxH);
        GameHarness.display().keyReleased(GameHarness.DOWN);
        GameHarness.waitFor(() -> p.mode == 0 && p.boxH == 30 << 16, 2000);

        // Shoot a soldier from close by until it falls; the kill scores.
        final Actor soldier = GameHarness.actorOfKind(1);
        // Facing right, toward the soldier placed 50 pixels ahead.
        p.facing = 1;
        GameHarness.teleportTo(soldier);
        p.posX = soldier.posX - (50 << 16);
        int score = GameMain.score;
        // At most twelve shots, 200 ms apart, stopping once the soldier's mode turns 3.
        for (int i = 0; i < 12 && soldier.mode != 3; i++) {
            GameHarness.key(GameHarness.SELECT);
            GameHarness.sleep(200);
        }
        assertEquals(3, soldier.mode);
        // A kill adds the soldier kind's stats entry 4 to the score.
        assertEquals(score + Actor.stats[1][4], GameMain.score);
        assertTrue("each shot took a round", p.ammo[0] + Actor.ammoCaps[0] < 32);

        // A dog runs at the player and bites.
        final Actor dog = GameHarness.actorOfKind(2);
        p.health = 100;
        final int dogX = dog.posX;
        GameHarness.teleportTo(dog);
        // Eighty pixels to the dog's left, so the dog has to run left to bite.
        p.posX = dog.posX - (80 << 16);
        GameHarness.waitFor(() -> p.health < 100 && dog.posX < dogX, 5000);

        // An ammo box brings the machine gun.
        Actor ammo = GameHarness.actorOfKind(6);
        GameHarness.teleportTo(ammo);
        // Touching the box switches to weapon 1 with 20 rounds.
        GameHarness.waitFor(() -> p.weapon == 1, 3000);
        assertEquals(20, p.ammo[1]);

        // With the rifle, # throws a bomb, and the reserve refills the hand.
        p.weapon = 2;
        p.ammo[2] = 6;
        p.ammo[3] = 1;
        // One round in hand and two in reserve: the throw empties the hand, and the reserve
        // refills it, leaving one in each.
        Actor.ammoCaps[3] = 2;
        GameHarness.key(javax.microedition.lcdui.Canvas.KEY_POUND);
        GameHarness.waitFor(() -> p.weapon == 3 && Actor.ammoCaps[3] == 1 && p.ammo[3] == 1, 3000);

        // A touch to the right of the player walks it right while held.
        p.health = 100;
        int x1 = p.posX;
        // Screen position is world pixels (>> 16) minus the camera; this one is 60 pixels right of
        // the player.
        int tapX = (p.posX >> 16) - GameMain.cameraX + 60;
        int tapY = (p.posY >> 16) - GameMain.cameraY + 10;
        GameHarness.display().pointerPressed(tapX, tapY);
        GameHarness.sleep(500);
        GameHarness.display().pointerReleased(tapX, tapY);
        assertTrue(p.posX > x1);
    }
}
