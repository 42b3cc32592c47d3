/*
 * Checks MainMidlet's text helpers against the loaded resources. They cover key lookup with its
 * underscore prefixes and missing-key marker, integer and boolean parameters with defaults,
 * splitting that keeps empty parts, and word wrapping with and without hyphens. The game is
 * started once for the class so the resources are in place.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

// The rules the menus and texts rest on: res.dat lookups, parameters, splitting and wrapping.
public class TextRulesTest {

    @BeforeClass
    public static void startGame() {
        GameHarness.start();
    }

    @Test
    public void localizeReadsCachedFileAndFallbackKeys() {
        assertEquals("New game", MainMidlet.localize("NEWGAME"));
        assertEquals("_ falls back to the plain key", "OK", MainMidlet.localize("_OK"));
        // Called twice to show that a __ key gives the same text on a second read, unlike the _
        // key below.
        assertTrue("__ is read from res.dat each time", MainMidlet.localize("__ABOUT").startsWith("A side-scrolling"));
        assertTrue(MainMidlet.localize("__ABOUT").startsWith("A side-scrolling"));
        // A missing key comes back upper-cased between -= and =- rather than as null.
        assertEquals("-=NOSUCHKEY=-", MainMidlet.localize("NoSuchKey"));
        // The marker shows that this _ entry, read once already, is no longer held.
        assertEquals("a _ key is gone once read", "-=ALPHABET=-", MainMidlet.localize("_ALPHABET"));
    }

    @Test
    public void parametersParseOrKeepTheirDefaults() {
        // TICK parses to 30 with or without the _ prefix; the default is used only when the value
        // is absent or not a number.
        assertEquals(30, MainMidlet.getIntParam("TICK", 5));
        assertEquals(30, MainMidlet.getIntParam("_TICK", 5));
        assertEquals("not a number", 7, MainMidlet.getIntParam("NEWGAME", 7));
        assertEquals(9, MainMidlet.getIntParam("MISSING", 9));
        // MAXRDR reads false despite a true default, TICK reads true despite a false default, and
        // a missing key gives its default.
        assertFalse(MainMidlet.getBoolParam("MAXRDR", true));
        assertTrue(MainMidlet.getBoolParam("TICK", false));
        assertTrue(MainMidlet.getBoolParam("NEWGAME", true));
        assertFalse(MainMidlet.getBoolParam("_MISSING", false));
    }

    @Test
    public void splitStringKeepsEmptyParts() {
        assertArrayEquals(new String[] { "a", "b", "", "c" }, MainMidlet.splitString("a|b||c", false, "|"));
        // An empty input gives one empty part, not an empty array.
        assertArrayEquals(new String[] { "" }, MainMidlet.splitString("", false, "|"));
        // With true, the input is looked up as a key first, so NEWGAME splits the localized text.
        assertArrayEquals(new String[] { "New", "game" }, MainMidlet.splitString("NEWGAME", true, " "));
    }

    @Test
    public void wrapTextFitsBreaksAndHyphenates() throws Exception {
        // The width is that of "three four", so no line can hold more than such a pair of words.
        int width = MainMidlet.getTextWidth(0, "three four");
        MainMidlet.wrapText("one two three four five six\nseven", width, 0, false);
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < MainMidlet.wrappedLines.length; i++) {
            assertTrue(MainMidlet.wrappedLines[i], MainMidlet.getTextWidth(0, MainMidlet.wrappedLines[i]) <= width);
            all.append(MainMidlet.wrappedLines[i]).append(' ');
        }
        // Joined with spaces, the lines give back every word in order; the newline only forces a
        // break.
        assertEquals("one two three four five six seven ", all.toString());
        assertEquals("the line break holds", "seven", MainMidlet.wrappedLines[MainMidlet.wrappedLines.length - 1]);

        // At eight letters' width, the 26-letter word needs more than two lines.
        MainMidlet.wrapText("ABCDEFGHIJKLMNOPQRSTUVWXYZ", MainMidlet.getTextWidth(0, "ABCDEFGH"), 0, false);
        assertTrue(MainMidlet.wrappedLines.length > 2);
        assertTrue("a long word is hyphenated", MainMidlet.wrappedLines[0].endsWith("-"));

        // _BW: 0 turns hyphenation off; the long word is then cut where the line ends.
        java.lang.reflect.Field hyphenate = MainMidlet.class.getDeclaredField("hyphenate");
        hyphenate.setAccessible(true);
        hyphenate.setBoolean(null, false);
        MainMidlet.wrapText("ABCDEFGHIJKLMNOPQRSTUVWXYZ", MainMidlet.getTextWidth(0, "ABCDEFGH"), 0, false);
        hyphenate.setBoolean(null, true);
        all = new StringBuffer();
        for (int i = 0; i < MainMidlet.wrappedLines.length; i++) {
            all.append(MainMidlet.wrappedLines[i]);
        }
        // Without hyphens, the pieces join back into the exact word.
        assertEquals("ABCDEFGHIJKLMNOPQRSTUVWXYZ", all.toString());
    }
}
