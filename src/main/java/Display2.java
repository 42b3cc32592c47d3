import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

// The game's full-screen canvas: GameMain.render draws into its off-screen buffer, and key and
// pointer events become MainMidlet.keyState bits and tap positions.
public final class Display2 extends GameCanvas {

    /**
     * Graphics of the GameCanvas off-screen buffer; flushGraphics shows it.
     */
    public static Graphics graphics;

    public static int width;

    public static int height;

    /**
     * Each shortcut press sets bit 1 << its index in keyActions and keysPending.
     */
    public static boolean keysPending;

    public static int keyBits;

    // Entries 0 and 4 are the left and right softkeys; 1 to 3 are the shortcut keys GameMain reads
    // from keyBits: skip stage, debug outline, passThroughWalls.
    public static int[] keyActions = { -6, Canvas.KEY_NUM7, Canvas.KEY_NUM9, Canvas.KEY_STAR, -7 };

    // The keyState bits of the keys held down right now.
    private static int heldBits;

    // In play a touch steers while it is held; once let go, the tap counts for one more tick.
    private static boolean touching, touchEnding;

    public Display2() {
        // false keeps keyPressed and keyReleased called for game keys.
        super(false);
        setFullScreenMode(true);
        graphics = getGraphics();
        width = getWidth();
        height = getHeight();
    }

    public void init() {
        keyBits = 0;
        keysPending = false;
        heldBits = 0;
        MainMidlet.keyState = 0;
    }

    public void redraw() {
        // In play, keys still held are pressed again each frame, since GameMain clears
        // keyState after a shot.
        if (GameMain.state == 2) {
            MainMidlet.keyState |= heldBits;
        }
        GameMain.render();
        flushGraphics();
        // A tap keeps its keyState for one whole frame. touchEnding is tested before tapPending,
        // so the reset comes a frame later.
        if (GameMain.state == 2 && !touching) {
            if (touchEnding) {
                MainMidlet.keyState = heldBits;
                touchEnding = false;
            }
            if (MainMidlet.tapPending) {
                MainMidlet.tapPending = false;
                touchEnding = true;
            }
        }
    }

    // MainMidlet calls showNotify and hideNotify itself around pauseApp and startApp, and the host
    // calls them too, in its own order (MicroEmulator hides the canvas again after showing it when
    // it is made current twice); the game is paused while hides outnumber shows.
    private static int shown;

    public void showNotify() {
        // Example: show, show, hide leaves 1, so the game runs. From 0, one hide gives -1, paused.
        MainMidlet.paused = ++shown <= 0;
    }

    public void hideNotify() {
        MainMidlet.paused = --shown <= 0;
        // Every hide stops the sound, even when the game stays unpaused.
        GameMain.stopSound();
    }

    public static boolean openUrl(String url) {
        try {
            // platformRequest returns true when the MIDlet must exit before the request is served.
            // Failure gives false.
            return MainMidlet.instance.platformRequest(url);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Bits: 1 left, 2 right, 4 up, 8 down, 16 fire, 256 and 512 the softkeys. 0 for keys with no
     * bit.
     */
    private int keyBit(int keyCode) {
        // The number keys steer as well as the joystick, whatever game actions the phone gives them.
        switch (keyCode) {
            case Canvas.KEY_NUM4:
                return 1;
            case Canvas.KEY_NUM6:
                return 2;
            case Canvas.KEY_NUM2:
                return 4;
            case Canvas.KEY_NUM8:
                return 8;
            case Canvas.KEY_NUM5:
                return 16;
            case Canvas.KEY_NUM1:
                return 64;
            case Canvas.KEY_NUM3:
                return 128;
            case Canvas.KEY_NUM0:
                return 32;
            case Canvas.KEY_POUND:
                return 8192;
        }
        if (keyCode == keyActions[0]) {
            return 256;
        }
        if (keyCode == keyActions[4]) {
            return 512;
        }
        int action = 0;
        try {
            // getGameAction throws on codes that are no key. Those keys give 0.
            action = getGameAction(keyCode);
        } catch (Exception e) {
        }
        switch (action) {
            case Canvas.LEFT:
                return 1;
            case Canvas.RIGHT:
                return 2;
            case Canvas.UP:
                return 4;
            case Canvas.DOWN:
                return 8;
            case Canvas.FIRE:
                return 16;
        }
        return 0;
    }

    protected void keyPressed(int keyCode) {
        // The shortcut keys only act in play.
        for (int kp = 1; kp <= keyActions.length - 2; kp++) {
            if (keyCode == keyActions[kp] && GameMain.state == 2) {
                keyBits |= 1 << kp;
                keysPending = true;
                return;
            }
        }
        int bit = keyBit(keyCode);
        heldBits |= bit;
        MainMidlet.keyState |= bit;
    }

    protected void keyReleased(int keyCode) {
        int bit = keyBit(keyCode);
        heldBits &= ~bit;
        // Outside play a press is kept until the menu has read it, however short it was.
        if (GameMain.state == 2) {
            MainMidlet.keyState &= ~bit;
        }
    }

    protected void pointerPressed(int x, int y) {
        touching = true;
        MainMidlet.pointerX = x;
        MainMidlet.pointerY = y;
        // The tap is kept until redraw has held it for a frame, even after the release.
        MainMidlet.tapPending = true;
    }

    protected void pointerDragged(int x, int y) {
        MainMidlet.pointerX = x;
        MainMidlet.pointerY = y;
    }

    protected void pointerReleased(int x, int y) {
        touching = false;
    }
}
