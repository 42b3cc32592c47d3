import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Runs the game in MicroEmulator's headless host inside the test's JVM, with the MIDlet's classes
// the test's own, and plays it through the display's key and pointer events.
public final class GameHarness {

    /**
     * Key codes the headless display sends. -6 and -7 are the softkeys in Display2.keyActions.
     */
    public static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static java.io.File home;

    public interface Condition {
        boolean holds();
    }

    /**
     * Starts MainMidlet and waits for the opening question or the main menu. The record store is
     * kept in files under a home folder of this test run's own, so a second start finds it.
     */
    public static void start() {
        if (home == null) {
            try {
                home = java.nio.file.Files.createTempDirectory("game-home").toFile();
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
            // Set before the host starts, so the file record store lands in the temporary folder.
            System.setProperty("user.home", home.getPath());
        }
        // Cleared so waitFor does not take a previous run's menu for this one.
        GameMain.state = -1;
        Thread host = new Thread(new Runnable() {
            public void run() {
                // With the system class loader the MIDlet's statics are the ones the tests read.
                Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", "--propertiesjad",
                        "target/classes/META-INF/MANIFEST.MF", "MainMidlet" });
            }
        });
        // A daemon thread lets the JVM exit when the tests end.
        host.setDaemon(true);
        host.start();
        waitFor(new Condition() {
            public boolean holds() {
                return GameMain.state == 0 && MenuScreen.itemLabels != null;
            }
        }, 30000);
    }

    /** Starts the game and answers the opening question, which leaves the main menu. */
    public static void startToMenu() {
        start();
        // Menu 3 is the opening question, shown only while the record store is empty.
        if (GameMain.menuId == 3) {
            key(SELECT);
            waitFor(new Condition() {
                public boolean holds() {
                    return GameMain.menuId == 0;
                }
            }, 5000);
        }
    }

    /** From the main menu through NEWGAME and the briefing into CAMP stage 1. */
    public static void startStage() {
        startToMenu();
        chooseMenu("NEWGAME");
        waitFor(GameHarness::briefingShown, 5000);
        key(SOFT_LEFT);
        waitFor(() -> GameMain.state == 2, 10000);
    }

    /** The briefing is up once its text is wrapped and its screen is set; the last one may linger. */
    public static boolean briefingShown() {
        return GameMain.state == 0 && GameMain.menuId == 10 && MenuScreen.screenState == 5 && MainMidlet.wrappedLines != null;
    }

    public static Actor actorOfKind(int kind) {
        for (int i = 0; i <= GameMain.lastActorIndex; i++) {
            if (GameMain.actors[i].kind == kind) {
                return GameMain.actors[i];
            }
        }
        throw new AssertionError("no actor of kind " + kind);
    }

    /** Puts the player's feet where the actor's are, on its left. */
    public static void teleportTo(Actor target) {
        Actor p = GameMain.player;
        // The feet go 1 px above the target's, so the next fall lands the player on its floor.
        p.posY = target.posY + target.boxH - p.boxH - 65536;
        p.posX = target.posX;
        p.velY = 0;
    }

    /** Walks the player onto the end of each stage until the stage or world changes. */
    public static void finishStage() {
        final int stage = GameMain.stageIndex, world = GameMain.worldIndex;
        teleportTo(actorOfKind(12));
        waitFor(() -> GameMain.stageIndex != stage || GameMain.worldIndex != world || GameMain.state != 2, 10000);
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** A press long enough for the game loop to see it, then the release. */
    public static void key(int code) {
        display().keyPressed(code);
        sleep(120);
        display().keyReleased(code);
        sleep(120);
    }

    public static void hold(int code, long millis) {
        display().keyPressed(code);
        sleep(millis);
        display().keyReleased(code);
        sleep(60);
    }

    /** A click: pressed and let go at once, as a mouse does it. */
    public static void tap(int x, int y) {
        display().pointerPressed(x, y);
        display().pointerReleased(x, y);
        // Redraw keeps the tap for one more frame after the release; 350 ms lets the loop see it.
        sleep(350);
    }

    /** Selects the main menu row labelled key (a res.dat key such as "NEWGAME"). */
    public static void chooseMenu(String key) {
        waitFor(() -> GameMain.state == 0 && MenuScreen.screenState == 1 && MenuScreen.itemLabels != null, 5000);
        String label = MainMidlet.localize(key);
        // At most 12 rows down. If the label is never found, SELECT picks whatever row is current.
        for (int i = 0; i < 12 && !label.equals(MenuScreen.itemLabels[MenuScreen.selectedIndex]); i++) {
            key(DOWN);
        }
        key(SELECT);
    }

    public static void waitFor(Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out: state " + GameMain.state + ", menu " + GameMain.menuId);
            }
            sleep(20);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
