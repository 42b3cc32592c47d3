import javax.microedition.lcdui.Graphics;

// The player, the enemies and the pickups of a stage. Positions, boxes and speeds are 16.16 fixed
// point, and posX, posY is the top-left corner of the box.
public final class Actor {

    // A row per kind: [0] class (0 player, 1 soldier, 2 dog, 3 helicopter, 4 pickup, 5 sign),
    // [1] max health, [2] damage of its attack, or what a pickup gives, [3] walk speed in 1/256 px
    // a tick, [4] score for the kill or the pickup, [5] sight range in px, [6] ticks between
    // attacks, [7] box width and [8] box height in px (chars.bin sets them), [9] first animation
    // in GameMain.spriteSets[2].
    public static short[][] stats = {
        { 0, 100, 0, 512, 0, 0, 0, 0, 0, 0 },         // 0 player
        { 1, 30, 10, 192, 100, 130, 45, 0, 0, 12 },   // 1 soldier
        { 2, 20, 10, 640, 150, 170, 30, 0, 0, 20 },   // 2 dog
        { 3, 60, 30, 256, 300, 0, 70, 0, 0, 28 },     // 3 helicopter
        { 4, 0, 40, 0, 50, 0, 0, 0, 0, 36 },          // 4 health pickup
        { 5, 0, 0, 0, 0, 0, 0, 0, 0, 37 },            // 5 exit sign
        { 4, 0, 0, 0, 50, 0, 0, 0, 0, 38 },           // 6 ammo pickup
        { 4, 0, 0, 0, 500, 0, 0, 0, 0, 39 },          // 7 score pickup
        { 5, 0, 0, 0, 0, 0, 0, 0, 0, 37 },            // 8 to 11: no such kind
        { 5, 0, 0, 0, 0, 0, 0, 0, 0, 37 },
        { 5, 0, 0, 0, 0, 0, 0, 0, 0, 37 },
        { 5, 0, 0, 0, 0, 0, 0, 0, 0, 37 },
        { 4, 0, 0, 0, 1000, 0, 0, 0, 0, 40 },         // 12 end of the stage
    };

    // The player's ammo reserves, a clip's worth of which goes into ammo when a clip runs out.
    public static int[] ammoCaps = new int[4];

    // Per weapon: 0 pistol, 1 machine gun, 2 rifle, 3 bombs.
    private static final int[] CLIP = { 8, 20, 6, 1 };

    /**
     * Damage of one shot or one bomb for each weapon.
     */
    private static final int[] DAMAGE = { 10, 15, 30, 60 };

    // HUD animation 48 has a frame for each bomb count up to this.
    private static final int MAX_BOMBS = 9;

    /**
     * Player bullets move 8 px a tick, in 16.16.
     */
    private static final int SHOT_SPEED = 8 << 16;

    /**
     * Ticks from an emptied clip until the reserve refills it.
     */
    private static final int RELOAD_TICKS = 25;

    /**
     * Ticks from the player's death to game over. think counts them, so the 50th think after the
     * hit switches the state.
     */
    private static final int DEATH_TICKS = 50;

    /**
     * 16.16 values. move adds velX and velY to posX and posY once a tick.
     */
    public int posX, posY, boxW, boxH, velX, velY;

    public byte kind;

    /**
     * 0 stand, 1 walk, 2 attack, 3 dead, 5 jump, 6 crouch. A pickup in mode 3 has been taken.
     */
    public byte mode;

    public boolean onGround;

    /**
     * 1 right, -1 left. pickAnim picks the left animation for any negative value.
     */
    public int facing = 1;

    public int health;

    public int weapon;

    /**
     * Rounds in the clip per weapon. The reserve is the static ammoCaps, so it belongs to the
     * player only.
     */
    public int[] ammo = new int[4];

    /**
     * Half the box width in whole px, not 16.16.
     */
    public int aimOffset;

    public SpriteAnimation anim;

    /**
     * crouchDrop is how far, in 16.16, the box top went down on crouching, and setState gives it
     * back on standing.
     */
    private int frame, animIndex = -1, stateTicks, cooldown, reloadTicks, crouchDrop;

    private boolean alerted;

    /**
     * mode and crouchDrop are cleared before setState so an old crouch does not shift the fresh
     * box. Call this before init, which reads kind.
     */
    public void setPosition(int x, int y, byte kind) {
        posX = x;
        posY = y;
        this.kind = kind;
        boxW = stats[kind][7] << 16;
        boxH = stats[kind][8] << 16;
        aimOffset = stats[kind][7] >> 1;
        velX = 0;
        velY = 0;
        onGround = false;
        crouchDrop = 0;
        mode = 0;
        setState((byte) 0, 0);
    }

    /** Full health and a fresh start; the player also gets back its first weapon and ammo. */
    public void init() {
        health = stats[kind][1];
        mode = 0;
        velX = 0;
        velY = 0;
        stateTicks = 0;
        reloadTicks = 0;
        alerted = false;
        // A full cooldown at the start keeps an enemy from attacking on its first tick in reach.
        cooldown = stats[kind][6];
        if (kind == 0) {
            facing = 1;
            weapon = 0;
            for (int i = 0; i < 4; i++) {
                ammo[i] = 0;
                ammoCaps[i] = 0;
            }
            // The player starts with a full pistol clip and three more in reserve: 8 and 24.
            ammo[0] = CLIP[0];
            ammoCaps[0] = CLIP[0] * 3;
        } else {
            facing = -1;
        }
    }

    public void setState(byte newMode, int newFrame) {
        // Crouching lowers the top of the box by a third; any other mode stands up again.
        if (mode == 6 && newMode != 6) {
            posY -= crouchDrop;
            boxH += crouchDrop;
            crouchDrop = 0;
        } else if (mode != 6 && newMode == 6) {
            // The feet stay put. A 30 px box drops its top 10 px and is 20 px high.
            crouchDrop = boxH / 3;
            posY += crouchDrop;
            boxH -= crouchDrop;
        }
        // The crouch box is settled against the old mode, so mode is only overwritten after it.
        mode = newMode;
        frame = newFrame;
        stateTicks = 0;
        pickAnim();
    }

    private void pickAnim() {
        // Without loaded sprites (as in the tests) the actor keeps no animation.
        if (GameMain.spriteSets == null || GameMain.spriteSets[2] == null) {
            return;
        }
        int index = stats[kind][9];
        if (stats[kind][0] < 4) {
            // Two animations (right, left) per mode: stand, walk, attack, dead, then the
            // player's jump and crouch.
            int slot = mode == 5 ? 4 : mode == 6 ? 5 : mode;
            if (slot > 3 && stats[kind][0] != 0) {
                slot = 0;
            }
            index += (slot << 1) + (facing < 0 ? 1 : 0);
        }
        // A new copy only when the animation changes, so frames run on from tick to tick.
        if (index != animIndex || anim == null) {
            anim = GameMain.spriteSets[2][index].copy();
            animIndex = index;
            frame = 0;
        }
    }

    public void think() {
        if (cooldown > 0) {
            cooldown--;
        }
        stateTicks++;
        switch (stats[kind][0]) {
            case 0:
                thinkPlayer();
                break;
            case 1:
                thinkSoldier();
                break;
            case 2:
                thinkDog();
                break;
            case 3:
                thinkHelicopter();
                break;
            case 4:
                thinkPickup();
                break;
        }
        // After the think, because it may have changed mode or facing.
        pickAnim();
    }

    private void thinkPlayer() {
        if (mode == 3) {
            // Equality fires game over once, even if think runs on.
            if (stateTicks == DEATH_TICKS) {
                GameMain.state = 3;
                GameMain.stageTimer = 5000;
            }
            return;
        }
        if (velX > 0) {
            facing = 1;
        } else if (velX < 0) {
            facing = -1;
        }
        // The reload ends on the tick the counter reaches zero. Example: rifle clip 6 holding 0,
        // reserve 4: take 4, reserve 0.
        if (reloadTicks > 0 && --reloadTicks == 0) {
            int take = Math.min(CLIP[weapon] - ammo[weapon], ammoCaps[weapon]);
            ammo[weapon] += take;
            ammoCaps[weapon] -= take;
        }
        switch (mode) {
            case 1:
                if (velX == 0) {
                    setState((byte) 0, 0);
                }
                break;
            case 2:
                // stateTicks is already 1 on the first tick of the attack, so the shot leaves at
                // once. The attack lasts 8 ticks.
                if (stateTicks == 1) {
                    shoot();
                } else if (stateTicks >= 8) {
                    setState((byte) 0, 0);
                }
                break;
            case 5:
                if (onGround) {
                    setState((byte) 0, 0);
                }
                break;
            case 6:
                // Bit 8 is down. Crouching lasts only while it is held.
                if ((MainMidlet.keyState & 8) == 0) {
                    setState((byte) 0, 0);
                }
                break;
        }
    }

    // Distance in px from this actor's centre to the player's, along x.
    private int playerDx() {
        Actor p = GameMain.player;
        return ((p.posX + (p.boxW >> 1)) - (posX + (boxW >> 1))) >> 16;
    }

    // Height in px of the player's feet above or below this actor's.
    private int playerDy() {
        Actor p = GameMain.player;
        // Positive when the player's feet are lower on the screen.
        return ((p.posY + p.boxH) - (posY + boxH)) >> 16;
    }

    private void thinkSoldier() {
        if (mode == 3) {
            return;
        }
        // Cleared every tick; only walking in attackOrApproach sets it again.
        velX = 0;
        if (mode == 2) {
            if (stateTicks == 1) {
                shoot();
            } else if (stateTicks >= 10) {
                setState((byte) 0, 0);
            }
            return;
        }
        int dx = playerDx();
        // A soldier ignores a dead player, or one more than 48 px higher or lower, or more than
        // 200 px away. It shoots from anywhere within its sight range.
        if (GameMain.player.mode == 3 || Math.abs(playerDy()) > 48 || Math.abs(dx) > 200) {
            if (mode != 0) {
                setState((byte) 0, 0);
            }
            return;
        }
        facing = dx < 0 ? -1 : 1;
        attackOrApproach(Math.abs(dx) <= stats[kind][5]);
    }

    // In reach, starts an attack when the last one is long enough ago (true); out of reach, walks
    // up to the player.
    private boolean attackOrApproach(boolean inReach) {
        if (!inReach) {
            // Walk speed is in 1/256 px, so << 8 makes it 16.16. For example 192 becomes 49152,
            // 0.75 px a tick.
            velX = facing * (stats[kind][3] << 8);
            if (mode != 1) {
                setState((byte) 1, 0);
            }
        } else if (cooldown == 0) {
            cooldown = stats[kind][6];
            setState((byte) 2, 0);
            return true;
        } else if (mode != 0) {
            setState((byte) 0, 0);
        }
        return false;
    }

    private void thinkDog() {
        if (mode == 3) {
            return;
        }
        velX = 0;
        // A bite holds the dog still for 10 ticks.
        if (mode == 2 && stateTicks < 10) {
            return;
        }
        Actor p = GameMain.player;
        int dx = playerDx();
        if (p.mode == 3 || Math.abs(dx) > stats[kind][5] || Math.abs(playerDy()) > 48) {
            if (mode != 0) {
                setState((byte) 0, 0);
            }
            return;
        }
        facing = dx < 0 ? -1 : 1;
        // Reach is half the two widths plus 2 px, so the boxes touch: 14 and 14 px give 16 px. The
        // feet must also be within 20 px. The damage lands as the bite starts.
        if (attackOrApproach(Math.abs(dx) <= ((boxW + p.boxW) >> 17) + 2 && Math.abs(playerDy()) < 20)) {
            p.hit(p.posX + (p.boxW >> 1), p.posY + (p.boxH >> 1), stats[kind][2], facing, kind);
            GameMain.triggerSound(3, false);
        }
    }

    private void thinkHelicopter() {
        if (mode == 3) {
            return;
        }
        if (!alerted) {
            alerted = true;
            // Sounds once, on the first tick it thinks.
            GameMain.triggerSound(8, false);
        }
        int dx = playerDx();
        // It follows the player's centre and stops within 4 px of it, so it does not jitter.
        if (Math.abs(dx) > 4) {
            facing = dx < 0 ? -1 : 1;
            velX = facing * (stats[kind][3] << 8);
        } else {
            velX = 0;
        }
        if (Math.abs(dx) < 12 && cooldown == 0 && GameMain.player.mode != 3) {
            cooldown = stats[kind][6];
            // Drops the same effect as the player's bomb from its bottom centre, when within 12 px
            // and the cooldown allows.
            GameMain.addEffect(61448, posX + (boxW >> 1), posY + boxH, 0, 0, stats[kind][2], kind);
        }
    }

    private void thinkPickup() {
        Actor p = GameMain.player;
        // Boxes that only touch at an edge do not count. mode 3 makes a pickup count once.
        if (mode == 3 || p.mode == 3 || p.posX + p.boxW <= posX || p.posX >= posX + boxW
                || p.posY + p.boxH <= posY || p.posY >= posY + boxH) {
            return;
        }
        setState((byte) 3, 0);
        // The flag at the end of FOREST's last stage wins the game.
        boolean won = kind == 12 && GameMain.worldIndex == 1 && GameMain.stageIndex == GameMain.stageCounts[1] - 1;
        GameMain.triggerSound(won ? 7 : 4, false);
        addScore(stats[kind][4]);
        if (kind == 4) {
            // Capped at the player's maximum health.
            p.health = Math.min(p.health + stats[kind][2], stats[0][1]);
        } else if (kind == 6) {
            // Ammo: the next better gun with a full clip and reserve; the rifle also brings bombs.
            if (p.weapon < 2) {
                p.weapon++;
            }
            int w = p.weapon == 3 ? 2 : p.weapon;
            p.ammo[w] = CLIP[w];
            // Reserve capped at 99.
            ammoCaps[w] = Math.min(ammoCaps[w] + CLIP[w] * 2, 99);
            if (w == 2) {
                // Bombs in the clip plus the reserve never pass MAX_BOMBS. Example: clip 1,
                // reserve 7 gives min(9, 8) = 8.
                ammoCaps[3] = Math.min(ammoCaps[3] + 2, MAX_BOMBS - p.ammo[3]);
                if (p.ammo[3] == 0 && ammoCaps[3] > 0) {
                    p.ammo[3] = 1;
                    ammoCaps[3]--;
                }
            }
        }
    }

    private void addScore(int points) {
        GameMain.score += points;
        // A score popup rising 1 px a tick.
        GameMain.addEffect(2, posX + (boxW >> 1), posY, 0, -65536, points, 0);
    }

    /** Starts an attack with the weapon in hand while its clip has a round. */
    public void fire() {
        if (mode != 2 && mode != 3 && ammo[weapon] > 0) {
            setState((byte) 2, 0);
        }
    }

    // The projectile of an attack: the player's shot or bomb, or a soldier's shot.
    private void shoot() {
        // Shots start at the front edge of the box.
        int x = posX + (facing > 0 ? boxW : 0);
        if (kind != 0) {
            // Enemy shots fly 4 px a tick from a quarter of the height and use no ammo.
            GameMain.addEffect(40961, x, posY + (boxH >> 2), facing * (4 << 16), 0, stats[kind][2], kind);
            GameMain.triggerSound(1, false);
            return;
        }
        int w = weapon;
        if (ammo[w] <= 0) {
            return;
        }
        ammo[w]--;
        if (w == 3) {
            // A bomb is thrown 3 px forward and 4 px up a tick, from a third of the height.
            GameMain.addEffect(61448, x, posY + boxH / 3, facing * (3 << 16), -(4 << 16), DAMAGE[w], kind);
        } else {
            GameMain.addEffect(16391, x, posY + boxH * 2 / 3, facing * SHOT_SPEED, 0, DAMAGE[w], kind);
            GameMain.triggerSound(1, false);
        }
        if (ammo[w] > 0) {
            return;
        }
        if (ammoCaps[w] > 0) {
            // The reserve refills the clip after RELOAD_TICKS; fire stays blocked until then.
            reloadTicks = RELOAD_TICKS;
            return;
        }
        // Out of this weapon altogether: back to the best one that still has ammo.
        for (int i = 2; i >= 0; i--) {
            if (ammo[i] + ammoCaps[i] > 0) {
                weapon = i;
                if (ammo[i] == 0) {
                    reloadTicks = RELOAD_TICKS;
                }
                return;
            }
        }
    }

    /** A shot, bomb or bite at (x, y) from direction dir; param is the maker's kind. */
    public void hit(int x, int y, int damage, int dir, int param) {
        // The dead and pickups or signs (class 4 and up) take no hits.
        if (mode == 3 || stats[kind][0] >= 4) {
            return;
        }
        health -= damage;
        for (int i = 0; i < 4; i++) {
            // Four drops fly in dir at 1 to just under 3 px a tick and up at up to just under 4
            // px.
            GameMain.addEffect(4096, x, y, dir * (65536 + (GameMain.random.nextInt() & 0x1ffff)),
                    -(GameMain.random.nextInt() & 0x3ffff), 0, param);
        }
        if (health > 0) {
            return;
        }
        // Clamped, so overkill leaves 0 health.
        health = 0;
        velX = 0;
        setState((byte) 3, 0);
        if (this == GameMain.player) {
            GameMain.stopSound();
            GameMain.triggerSound(5, false);
        } else {
            addScore(stats[kind][4]);
        }
    }

    /**
     * Clears onGround every tick. slideVertical sets it again on landing, so it has to run between
     * this and move.
     */
    public void applyGravity(int g) {
        // A flying helicopter keeps its height.
        if (stats[kind][0] == 3 && mode != 3) {
            return;
        }
        onGround = false;
        velY += g;
        if (velY > GameMain.maxFallSpeed) {
            velY = GameMain.maxFallSpeed;
        }
    }

    public void move() {
        posX += velX;
        posY += velY;
        // Ground friction: walking sets the speed again on every tick.
        if (onGround) {
            // velX is cleared after the move has used it.
            velX = 0;
        }
    }

    /**
     * Stops the coming horizontal move at the wall edgeX, for a box whose height overlaps top to
     * bottom (top == bottom == 0: the whole map edge); margin is the overlap that does not count.
     */
    public boolean slide(int edgeX, int top, int bottom, int margin, Actor other) {
        // A wall counts only where the box's height overlaps it by more than margin. Test: margin
        // 32768 is half a px.
        if ((top != 0 || bottom != 0) && (posY + boxH - margin <= top || posY + margin >= bottom)) {
            return false;
        }
        int right = posX + boxW;
        // Only a wall ahead of the box stops it. Example: right edge 114 px, velX 5 px, wall at
        // 117 px gives velX 3 px.
        if (velX > 0 && right <= edgeX + margin && right + velX > edgeX) {
            velX = edgeX - right;
            return true;
        }
        if (velX < 0 && posX >= edgeX - margin && posX + velX < edgeX) {
            velX = edgeX - posX;
            return true;
        }
        return false;
    }

    /**
     * Stops the coming vertical move at the floor or ceiling edgeY, for a box whose width overlaps
     * left to right (left == right == 0: the whole map edge). Landing sets onGround.
     */
    public boolean slideVertical(int edgeY, int left, int right, int inset, int margin, Actor other) {
        // inset narrows the floor or ceiling on both sides before the overlap test.
        if ((left != 0 || right != 0) && (posX + boxW - margin <= left + inset || posX + margin >= right - inset)) {
            return false;
        }
        int bottom = posY + boxH;
        // Example: bottom 80 px, velY 6 px, floor at 84 px gives velY 4 px and onGround.
        if (velY > 0 && bottom <= edgeY + margin && bottom + velY > edgeY) {
            velY = edgeY - bottom;
            onGround = true;
            return true;
        }
        if (velY < 0 && posY >= edgeY - margin && posY + velY < edgeY) {
            velY = edgeY - posY;
            return true;
        }
        return false;
    }

    public void draw(int screenX, int screenY) {
        Graphics g = Display2.graphics;
        if (anim != null) {
            // draw returns the frame to show next.
            frame = anim.draw(g, screenX, screenY, frame);
        }
        if (GameMain.showDebug) {
            // The outline gets the whole screen as clip, whatever the sprite drawing left.
            g.setClip(0, 0, Display2.width, Display2.height);
            g.setColor(0xFF00FF);
            g.drawRect(screenX, screenY, (boxW >> 16) - 1, (boxH >> 16) - 1);
        }
    }
}
