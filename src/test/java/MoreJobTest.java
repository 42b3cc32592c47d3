/*
 * Checks that choosing MORE in WAP mode hands a URL to MicroEmulator. A listener on the emulator's
 * message window captures the shown text, which must end with the localized URLI and name
 * localhost, while the game keeps running.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

// Job 14: MORE, shown in WAP mode, hands URLI to the phone through platformRequest.
public class MoreJobTest {

    /**
     * Set by the listener's callback and polled by the test thread; it stays null until a message
     * arrives.
     */
    private static String message;

    @Test
    public void moreOpensTheUrl() {
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                message = text;
            }
        });
        // Set before the menu is built so that MORE is among its items.
        MainMidlet.wapMode = true;
        GameHarness.startToMenu();
        GameHarness.chooseMenu("MORE");
        GameHarness.waitFor(() -> message != null, 3000);
        assertTrue(message, message.endsWith(MainMidlet.localize("URLI")));
        assertTrue(message.contains("localhost"));
        assertTrue("the game goes on", MainMidlet.running);
    }
}
