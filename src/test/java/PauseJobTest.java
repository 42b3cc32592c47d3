/*
 * Drives the midlet's life cycle through MicroEmulator's MIDletBridge. Pausing must freeze the
 * player even under a held key, and resuming must let it move again. A negative time limit forces
 * the idle timeout back to the menu with the game still open, and EXIT must write the high-score
 * table to the game12 record store.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

// Job 12: pause and resume, the idle timeout, and EXIT saving and closing.
public class PauseJobTest {

    @Test
    public void pauseResumeTimeoutAndExit() throws Exception {
        GameHarness.startStage();
        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue(MainMidlet.paused);
        int x = GameMain.player.posX;
        GameHarness.hold(GameHarness.RIGHT, 400);
        assertEquals("nothing moves while paused", x, GameMain.player.posX);
        MIDletBridge.getMIDletAccess().startApp();
        GameHarness.waitFor(() -> !MainMidlet.paused, 3000);
        GameHarness.hold(GameHarness.RIGHT, 400);
        assertTrue(GameMain.player.posX > x);

        // A frame far too late leaves the stage for the menu.
        long limit = MainMidlet.timeLimitMillis;
        // A negative limit makes any frame count as too late; the old value is put back straight
        // after.
        MainMidlet.timeLimitMillis = -1000;
        GameHarness.waitFor(() -> GameMain.state == 0, 3000);
        MainMidlet.timeLimitMillis = limit;
        assertTrue(GameMain.gameOpen);

        MenuScreen.saveScores[0] = 4321;
        GameHarness.chooseMenu("EXIT");
        GameHarness.waitFor(() -> !MainMidlet.running, 3000);
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("game12", false);
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(1)));
        // As read here, the record holds a byte, a UTF string, then the top score as an int.
        in.read();
        in.readUTF();
        assertEquals("EXIT saved the table", 4321, in.readInt());
    }
}
