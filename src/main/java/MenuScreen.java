/*
 * Runs a set of full-screen pages from static state, chosen by screenState: an option menu, a name
 * and score table, scrolling text pages and an on-screen keyboard. initialize loads labels, arrow
 * images, a new player and the saved record, and sizes the keyboard grid. After that, update turns
 * MainMidlet.keyState bits and pointer taps into cursor, selection, scrolling and option changes,
 * and paint draws the same state. update computes visibleRows, and the text pages use the
 * lastVisibleIndex written by drawList, so the two calls pass results to each other between
 * frames. release saves the record and drops references.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// 封装游戏菜单、列表、输入界面等多个页面状态。
public final class MenuScreen implements CommandListener {

    /**
     * Drawn at the panel centre when more menu items lie above or below the scrolled window;
     * update also uses their sizes for the arrow tap boxes.
     */
    public static Image arrowDownImage;

    public static Image arrowUpImage;

    /**
     * Pixel step between text lines on pages 3 and 5. update divides the list band by it, so it
     * must be nonzero whenever those pages run.
     */
    public static int itemSpacing;

    /**
     * Heading lines. The menu pages draw all of them and push the rows down one line for each
     * extra heading, while drawList shows only the first.
     */
    public static String[] titleLines;

    /**
     * Index of the first shown row: into itemLabels on the menu pages, and into
     * MainMidlet.wrappedLines on the text pages.
     */
    public static int scrollOffset;

    /**
     * Top of the pixel band for text-page lines, with listBottom as its bottom. The band's height
     * also sets the scrollbar track and, divided by itemSpacing, the number of rows.
     */
    public static int listTop;

    public static int listBottom;

    /**
     * Index of the last line drawList drew. Select or the right softkey on a text page jumps
     * scrollOffset there to turn a page.
     */
    public static int lastVisibleIndex;

    /**
     * Softkey labels that update sets for each page and paint draws in the bottom corners. A null
     * label is hidden and its tap zone is disabled.
     */
    public static String leftSoftkey;

    public static String rightSoftkey;

    public static ImageSprite frame = null;

    /**
     * When set, the menu page draws the game background instead of the black striped panel.
     */
    public static String message = null;

    /**
     * Pixel step between menu rows, also used to turn a tap's y into a row.
     */
    public static int rowHeight;

    /**
     * Highlighted menu item. While it is below itemOptions.length it also indexes itemOptions and
     * optionIndex.
     */
    public static int selectedIndex;

    /**
     * Panel geometry: marginX is the inset on each side, topY is the top edge and also the
     * keyboard grid top, and gap is the space between the border and the first row.
     */
    public static int marginX = 10;

    public static int topY = 15;

    public static int gap = 10;

    public static int panelHeight = 130;

    public static int borderWidth = 1;

    /**
     * panelColor fills the outer panel and the text-page rule; innerColor fills the inside, inset
     * by borderWidth.
     */
    public static int panelColor = 16765075;

    public static int innerColor = 0;

    public static int textColor = 8355711;

    /**
     * Labels of the rows shown. On page 2 each label is paired by index with saveScores.
     */
    public static String[] itemLabels;

    /**
     * Parallel table kept in the record store. saveRecords writes only when both arrays are
     * non-null and reads a score for every name, so saveScores must be at least as long as
     * saveNames.
     */
    public static String[] saveNames;

    public static int[] saveScores;

    public static String downLabel;

    public static String quitLabel;

    public static String helpLabel;

    public static String aboutLabel;

    public static String startLabel;

    public static String okLabel;

    public static String briefingLabel;

    /**
     * Number of rows that fit. update recomputes it on every call outside the keyboard page, and
     * paint and drawList read the last value.
     */
    public static int visibleRows;

    /**
     * Set when the user accepts a row or presses the left softkey; this class clears it again only
     * on the page 5 start path.
     */
    public static boolean confirmed;

    /**
     * Page shown: 1 option menu, 2 name and score table, 3 and 5 scrolling text, 4 keyboard. On
     * page 5 the left softkey also starts play.
     */
    public static int screenState;

    /**
     * Per-row choice lists, cycled with left and right. initialize creates three slots, so only
     * the first three rows can carry choices.
     */
    public static String[][] itemOptions;

    public static int[] optionIndex;

    /**
     * Cleared at the start of each non-keyboard update, and set when that update cycles a choice
     * or accepts on page 1.
     */
    public static boolean optionChanged;

    /**
     * Time of the last accepted keyboard-grid tap. A tap inside the debounce window is not
     * consumed; it stays pending for a later update.
     */
    public static long lastInputTime;

    public static String inputText;

    /**
     * Receives inputText on submit, at the same moment textReady turns true. openKeyboard clears
     * textReady but not this text.
     */
    public static String resultText;

    public static boolean textReady;

    /**
     * Set by the OK key, or by the left softkey with non-empty text, and consumed in the same
     * update.
     */
    public static boolean submitPending;

    public static String keyboardTitle;

    /**
     * Characters laid out row by row, keyCols to a row, with the OK and backspace keys in the two
     * cells after the last character. It must be set before initialize, which sizes the grid from
     * its length.
     */
    public static String keyChars;

    public static int gridX;

    public static int gridY;

    public static int gridWidth;

    public static int gridHeight;

    public static int keyWidth;

    public static int keyHeight;

    public static int gridRows;

    public static int keyCols;

    public static int lastRowCols;

    public static int cursorRow;

    public static int cursorCol;

    /**
     * Cell under the cursor, computed as cursorRow * keyCols + cursorCol. A value of
     * keyChars.length() means OK, and one more means backspace.
     */
    public static int cursorIndex;

    public static int cursorColor;

    /**
     * Top-left of the typed text. inputX centres room for maxInputLength copies of W.
     */
    public static int inputX;

    public static int inputY;

    /**
     * Time of the last blink toggle; paint flips cursorVisible every 500 ms.
     */
    public static long blinkTime;

    public static boolean cursorVisible;

    public static int maxInputLength;

    /**
     * Commands do nothing here; update reads input from MainMidlet.keyState and tapPending.
     */
    public final void commandAction(Command cmd, Displayable displayable) {
    }

    /**
     * Resets selection and scrolling to the top and starts on page 1 with six rows. It then loads
     * images, player and record, and sizes the keyboard grid. keyChars must already be set, since
     * its length is read here.
     */
    public static void initialize() {
        startLabel = MainMidlet.localize("START");
        quitLabel = MainMidlet.localize("QUIT");
        downLabel = MainMidlet.localize("DOWN");
        helpLabel = MainMidlet.localize("HELP");
        aboutLabel = MainMidlet.localize("ABOUT");
        okLabel = MainMidlet.localize("OK");
        briefingLabel = MainMidlet.localize("BRIEFING");
        selectedIndex = 0;
        scrollOffset = 0;
        rowHeight = 24;
        visibleRows = 6;
        screenState = 1;
        System.currentTimeMillis();
        itemOptions = new String[3][];
        optionIndex = new int[3];
        // A load failure is ignored and leaves the arrows null.
        try {
            arrowUpImage = MainMidlet.loadImage("arrowUp");
            arrowDownImage = MainMidlet.loadImage("arrowDown");
        } catch (Exception localException1) {
        }
        // The player is created before loadRecords, which writes its health, weapon, facing and
        // ammo.
        GameMain.player = new Actor();
        GameMain.player.init();
        loadRecords();
        keyCols = 0;
        inputY = 0;
        inputX = 0;
        keyHeight = 0;
        keyWidth = 0;
        gridY = 0;
        gridX = 0;
        cursorColor = 16711680;
        lastRowCols = 0;
        cursorRow = 0;
        cursorCol = 0;
        cursorIndex = 0;
        gridHeight = 0;
        gridWidth = 0;
        inputText = "";
        submitPending = false;
        cursorVisible = false;
        maxInputLength = 9;
        // Each key cell is the OK label's width plus 2 and the font height plus 5, so single
        // characters are centred in a cell sized for OK.
        keyWidth = MainMidlet.getTextWidth(0, okLabel) + 2;
        keyHeight = MainMidlet.getFontHeight(0) + 5;
        keyCols = 6;
        submitPending = false;
        cursorVisible = false;
        inputText = "";
        // the key grid holds every character plus the OK and backspace keys
        gridRows = (keyChars.length() + 2) / keyCols;
        // The grid needs len+2 cells for the characters plus OK and backspace; e.g. 40 characters
        // give 42 cells, 7 full rows of 6 and a full last row, while 41 characters give 43 cells,
        // 7 rows plus a partial row of 1.
        lastRowCols = (keyChars.length() + 2) % keyCols;
        // A partial final row adds one more row; lastRowCols then limits how far the cursor may
        // move along that last row, which is a full one when the cells divide evenly.
        if (lastRowCols != 0) {
            gridRows++;
        } else {
            lastRowCols = keyCols;
        }
        gridWidth = keyWidth * keyCols;
        gridHeight = keyHeight * gridRows;
        // The shift applies to the whole difference, centring the grid: a 240-pixel screen and a
        // 180-pixel grid give gridX 30.
        gridX = Display2.width - gridWidth >> 1;
        gridY = 35;
        inputX = Display2.width - MainMidlet.getTextWidth(0, "W") * maxInputLength >> 1;
        // Leaves one key height plus 2 pixels between grid and text; paint recomputes both to fit
        // the screen.
        inputY = gridY + gridHeight + 2 + keyHeight;
    }

    /**
     * Switches to the keyboard page; inputText and the cursor keep their earlier values.
     */
    public static final void openKeyboard() {
        textReady = false;
        screenState = 4;
    }

    /**
     * Saves first, because saveRecords reads GameMain.player fields that are dropped next. The
     * wrapped text lines are cleared one by one before the array itself is dropped.
     */
    public static void release() {
        saveRecords();
        GameMain.player = null;
        if (MainMidlet.wrappedLines != null) {
            int i = 0;
            while (i < MainMidlet.wrappedLines.length) {
                MainMidlet.wrappedLines[i] = null;
                i++;
            }
            MainMidlet.wrappedLines = null;
        }
        itemLabels = null;
        saveScores = null;
        saveNames = null;
        itemOptions = null;
        optionIndex = null;
        quitLabel = null;
        downLabel = null;
        helpLabel = null;
        aboutLabel = null;
        okLabel = null;
        leftSoftkey = null;
        rightSoftkey = null;
        arrowUpImage = null;
        arrowDownImage = null;
        frame = null;
        message = null;
        itemLabels = null;
        MainMidlet.sleepMillis(50L);
    }

    /**
     * Draws the page for screenState. Any exception ends this frame's drawing, softkeys included,
     * without being reported.
     */
    public static void paint() {
        try {
            if (screenState == 3 || screenState == 5) {
                drawList();
            } else if (screenState == 4) {
                GameMain.drawBackground();
                // The grid goes at topY; if the text line would run off the bottom, the grid moves
                // to the top and the spare row gap is dropped. With keyHeight 20 and 8 rows,
                // inputY is 15 + 160 + 2 + 20 = 197, so 197 + 20 = 217 overflows a 208-high
                // screen, giving gridY 0 and inputY 162.
                gridY = topY;
                inputY = gridY + gridHeight + 2 + keyHeight;
                if (inputY + keyHeight > Display2.height) {
                    gridY = 0;
                    inputY = gridY + gridHeight + 2;
                }
                Graphics g = Display2.graphics;
                if (keyChars != null) {
                    int fontH = MainMidlet.getFontHeight(0);
                    if (keyboardTitle != null) {
                        MainMidlet.drawText(0, g, keyboardTitle, Display2.width >> 1, 15, 17);
                    }
                    // Draws characters row by row. Afterwards col counts the characters in the
                    // last row, up to keyCols, and colX sits on the next free cell.
                    int col = 0;
                    int charIndex = 0;
                    int totalChars = keyChars.length();
                    int keyY = gridY;
                    int colX = gridX;
                    while (charIndex < totalChars) {
                        for (col = 0; col < keyCols && charIndex < totalChars; col++, charIndex++) {
                            String ch = keyChars.substring(charIndex, charIndex + 1);
                            int chW = MainMidlet.getTextWidth(0, ch);
                            MainMidlet.drawText(0, g, ch, colX + (keyWidth - chW >> 1), keyY + (keyHeight - fontH >> 1), 0);
                            colX += keyWidth;
                        }
                        if (charIndex < totalChars) {
                            colX = gridX;
                            keyY += keyHeight;
                        }
                    }
                    // Picks OK's cell. A full last row sends OK to a new row at column 0;
                    // otherwise col is advanced so it names backspace's column. With 41 characters
                    // and 6 columns, five characters fill the last row, OK lands in column 5 and
                    // col becomes 6, so backspace wraps to the row below.
                    if (col >= keyCols) {
                        col = 0;
                        colX = gridX;
                        keyY += keyHeight;
                    } else {
                        col++;
                    }
                    String st = okLabel;
                    int okW = MainMidlet.getTextWidth(0, st);
                    MainMidlet.drawText(0, g, st, colX + (keyWidth - okW >> 1), keyY + (keyHeight - fontH >> 1), 0);
                    int bsX = colX + keyWidth;
                    if (col >= keyCols) {
                        bsX = gridX;
                        keyY += keyHeight;
                    }
                    String bs = "<-";
                    int bsW = MainMidlet.getTextWidth(0, bs);
                    MainMidlet.drawText(0, g, bs, bsX + (keyWidth - bsW >> 1), keyY + (keyHeight - fontH >> 1), 0);
                }
                // Outlines the cursor cell and redraws its label on top. The label follows the
                // same index rule as update, with OK and backspace after the characters.
                Display2.graphics.setColor(cursorColor);
                Display2.graphics.drawRect(gridX + cursorCol * keyWidth, gridY + cursorRow * keyHeight, keyWidth, keyHeight);
                String curLabel = null;
                if (cursorIndex == keyChars.length()) {
                    curLabel = okLabel;
                } else if (cursorIndex == keyChars.length() + 1) {
                    curLabel = "<-";
                } else {
                    curLabel = keyChars.substring(cursorIndex, cursorIndex + 1);
                }
                int curW = MainMidlet.getTextWidth(0, curLabel);
                int curH = MainMidlet.getFontHeight(0);
                MainMidlet.drawText(0, Display2.graphics, curLabel, gridX + cursorCol * keyWidth + (keyWidth - curW >> 1), gridY + cursorRow * keyHeight + (keyHeight - curH >> 1), 0);
                if (inputText != null) {
                    MainMidlet.drawText(0, Display2.graphics, inputText, inputX, inputY, 0);
                    // Blinking is timed here, so the cursor toggles only while paint runs.
                    if (System.currentTimeMillis() - blinkTime > 500L) {
                        cursorVisible = !cursorVisible;
                        blinkTime = System.currentTimeMillis();
                    }
                    if (cursorVisible) {
                        int inputW = MainMidlet.getTextWidth(0, inputText);
                        int textH = MainMidlet.getFontHeight(0);
                        // The cursor is an 8-pixel line starting one pixel past the end of the
                        // text, at the text's bottom edge.
                        Display2.graphics.drawLine(inputX + inputW + 1, inputY + textH, inputX + inputW + 1 + 8, inputY + textH);
                    }
                }
            } else {
                int panelX = marginX;
                int panelY = topY;
                int panelW = Display2.width - (marginX << 1);
                int firstRowY = panelY + borderWidth + gap;
                // Without a message the page is black with a line on every second row, then a
                // 1-pixel black outline, the panel colour, and the inner colour inset by
                // borderWidth.
                if (message == null) {
                    Display2.graphics.setColor(0);
                    Display2.graphics.fillRect(0, 0, Display2.width, Display2.height);
                    Display2.graphics.setColor(7427384);
                    for (int sy = 0; sy < Display2.height; sy += 2) {
                        Display2.graphics.drawLine(0, sy, Display2.width, sy);
                    }
                    Display2.graphics.setColor(0);
                    Display2.graphics.fillRect(panelX - 1, panelY - 1, panelW + 2, panelHeight + 2);
                    Display2.graphics.setColor(panelColor);
                    Display2.graphics.fillRect(panelX, panelY, panelW, panelHeight);
                    Display2.graphics.setColor(innerColor);
                    Display2.graphics.fillRect(panelX + borderWidth, panelY + borderWidth, panelW - (borderWidth << 1), panelHeight - (borderWidth << 1));
                } else {
                    GameMain.drawBackground();
                }
                if (titleLines != null) {
                    int lineH = MainMidlet.getFontHeight(0) + 3;
                    int cx = Display2.width >> 1;
                    // Heading lines start one font height above the panel top and are spaced the
                    // font height plus 3 apart.
                    int startY = panelY - MainMidlet.getFontHeight(0);
                    int li = 0;
                    while (li < titleLines.length) {
                        MainMidlet.drawText(0, Display2.graphics, titleLines[li], cx, startY + li * lineH, 17);
                        MainMidlet.drawText(0, Display2.graphics, titleLines[li], Display2.width >> 1, topY - MainMidlet.getFontHeight(0) + li * lineH, 17);
                        li++;
                    }
                }
                if (itemLabels != null) {
                    int startIndex = 0;
                    // On menu 0, when no game is open and the save is either fresh
                    // (world and stage both 0) or at world 2 or later, the first item is hidden;
                    // update() applies the same test so taps and selection agree with what is
                    // drawn.
                    if (GameMain.menuId == 0 && !GameMain.gameOpen && (GameMain.savedWorld == 0 && GameMain.savedStage == 0 || GameMain.savedWorld >= 2)) {
                        startIndex = 1;
                    }
                    // Rows run from scrollOffset + startIndex up to scrollOffset + visibleRows.
                    // Hiding the first item therefore shows one row fewer, and the shown rows
                    // still start in the first slot.
                    int i = scrollOffset + startIndex;
                    // Each heading line beyond the first pushes the rows down by one line height.
                    int rowY = firstRowY + (MainMidlet.getFontHeight(0) + 3) * (titleLines != null ? titleLines.length - 1 : 0);
                    while (i < scrollOffset + visibleRows && i < itemLabels.length) {
                        if (screenState == 1) {
                            String itemText;
                            // A row with choices shows the current choice in angle brackets. For
                            // example, label Sound with choices On and Off at index 1 gives Sound
                            // <Off>; a null label leaves only the bracketed choice.
                            if (i < itemOptions.length && itemOptions[i] != null) {
                                if (itemLabels[i] != null) {
                                    itemText = itemLabels[i] + " <" + itemOptions[i][optionIndex[i]] + ">";
                                } else {
                                    itemText = "<" + itemOptions[i][optionIndex[i]] + ">";
                                }
                            } else {
                                itemText = itemLabels[i];
                            }
                            // The highlight is sprite 64 at the left, sprite 65 repeated every
                            // frameH pixels while rx stays under panelW - 2 * sideW, and sprite 66
                            // at the right. The last middle copy can reach past that span.
                            if (i == selectedIndex) {
                                int frameH = GameMain.spriteSets[2][65].height;
                                int sideW = GameMain.spriteSets[2][64].height;
                                GameMain.spriteSets[2][64].draw(Display2.graphics, panelX, rowY, 0);
                                int rx = 0;
                                while (rx < panelW - (sideW << 1)) {
                                    GameMain.spriteSets[2][65].draw(Display2.graphics, panelX + sideW + rx, rowY, 0);
                                    rx += frameH;
                                }
                                GameMain.spriteSets[2][66].draw(Display2.graphics, Display2.width - panelX - sideW, rowY, 0);
                            }
                            MainMidlet.drawText(0, Display2.graphics, itemText, Display2.width >> 1, rowY, 17);
                            // Anchor 33 puts the up arrow's bottom 3 pixels above the first row,
                            // and anchor 17 puts the down arrow's top 3 pixels above the panel
                            // bottom. update's tap boxes are placed 6 pixels inside topY and the
                            // panel bottom.
                            if (scrollOffset != 0) {
                                Display2.graphics.drawImage(arrowUpImage, (panelW >> 1) + panelX, firstRowY - 3, 33);
                            }
                            if (scrollOffset + visibleRows < itemLabels.length) {
                                Display2.graphics.drawImage(arrowDownImage, (panelW >> 1) + panelX, panelY + panelHeight - 3, 17);
                            }
                        }
                        if (screenState == 2) {
                            // The name is drawn at panelX + 10 and the score right-aligned 10
                            // pixels in from the panel's right edge. saveScores is indexed like
                            // itemLabels, so it must be at least as long.
                            int nameX = panelX + 10;
                            int scoreX = Display2.width - panelX - 10;
                            String.valueOf(saveScores[i]);
                            MainMidlet.drawText(0, Display2.graphics, itemLabels[i], nameX, rowY, 20);
                            MainMidlet.drawText(0, Display2.graphics, String.valueOf(saveScores[i]), scoreX, rowY, 24);
                        }
                        rowY += rowHeight;
                        i++;
                    }
                }
            }
            if (leftSoftkey != null) {
                MainMidlet.drawText(0, Display2.graphics, leftSoftkey, 1, Display2.height - 1, 36);
            }
            if (rightSoftkey != null) {
                MainMidlet.drawText(0, Display2.graphics, rightSoftkey, Display2.width - 2, Display2.height - 1, 40);
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Runs one input step: it sets the softkey labels for the page, then either drives the
     * keyboard or handles the menu and text pages. Handled key bits are cleared, so a press acts
     * on one update only.
     */
    public static void update() {
        int startIndex;
        startIndex = 0;
        if (GameMain.menuId == 0 && !GameMain.gameOpen && (GameMain.savedWorld == 0 && GameMain.savedStage == 0 || GameMain.savedWorld >= 2)) {
            startIndex = 1;
        }
        switch (screenState) {
            case 2:
                leftSoftkey = quitLabel;
                rightSoftkey = null;
                break;
            case 3:
            case 5:
                // On page 5 before world 1 the left softkey reads as start; otherwise it reads as
                // quit.
                leftSoftkey = screenState == 5 && GameMain.worldIndex < 1 ? startLabel : quitLabel;
                rightSoftkey = downLabel;
                break;
            case 4:
                leftSoftkey = okLabel;
                rightSoftkey = "<-";
                break;
            default:
                leftSoftkey = null;
                rightSoftkey = null;
                break;
        }
        if (screenState == 4) {
            // keyState is a key bit set: 1 left, 2 right, 4 up, 8 down, 16 select, 256 left
            // softkey, 512 right softkey. tapPending marks a pending pointer tap, handled further
            // down.
            if (MainMidlet.keyState > 0 || MainMidlet.tapPending) {
                // Left and right wrap within the row. On the last row the wrap uses lastRowCols,
                // so the cursor never lands on an empty cell.
                if ((MainMidlet.keyState & 1) != 0) {
                    if (cursorRow == gridRows - 1) {
                        cursorCol--;
                        if (cursorCol < 0) {
                            cursorCol = lastRowCols - 1;
                        }
                    } else {
                        cursorCol--;
                        if (cursorCol < 0) {
                            cursorCol = keyCols - 1;
                        }
                    }
                }
                if ((MainMidlet.keyState & 2) != 0) {
                    if (cursorRow == gridRows - 1) {
                        cursorCol++;
                        if (cursorCol >= lastRowCols) {
                            cursorCol = 0;
                        }
                    } else {
                        cursorCol++;
                        if (cursorCol >= keyCols) {
                            cursorCol = 0;
                        }
                    }
                }
                // Up from row 0 wraps to the last row and pulls the column back inside it.
                if ((MainMidlet.keyState & 4) != 0) {
                    cursorRow--;
                    if (cursorRow < 0) {
                        cursorRow = gridRows - 1;
                        if (cursorCol >= lastRowCols) {
                            cursorCol = lastRowCols - 1;
                        }
                    }
                }
                // Down wraps to row 0, and moving into the short last row also clamps the column.
                if ((MainMidlet.keyState & 8) != 0) {
                    cursorRow++;
                    if (cursorRow >= gridRows) {
                        cursorRow = 0;
                    }
                    if (cursorRow == gridRows - 1 && cursorCol >= lastRowCols) {
                        cursorCol = lastRowCols - 1;
                    }
                }
                // A grid tap moves the cursor to that cell and acts as select. With gridX 30 and
                // keyWidth 30, a tap at x 95 gives column (95 - 30) / 30 = 2.
                if (MainMidlet.tapPending && System.currentTimeMillis() - lastInputTime > 200L) {
                    if (MainMidlet.pointerX >= gridX && MainMidlet.pointerX < gridX + gridWidth && MainMidlet.pointerY >= gridY && MainMidlet.pointerY < gridY + gridHeight) {
                        int col = (MainMidlet.pointerX - gridX) / keyWidth;
                        int row = (MainMidlet.pointerY - gridY) / keyHeight;
                        // A tap on an empty cell of the short last row is dropped, and the key
                        // bits of this update with it, before the branches below read them.
                        if (row == gridRows - 1 && col >= lastRowCols) {
                            MainMidlet.tapPending = false;
                            MainMidlet.keyState = 0;
                            return;
                        }
                        cursorCol = col;
                        cursorRow = row;
                        cursorIndex = cursorRow * keyCols + cursorCol;
                        MainMidlet.keyState = 16;
                        lastInputTime = System.currentTimeMillis();
                    }
                    // The softkey zone is the bottom font height plus one pixel. The left zone is
                    // the left label's width from the left edge, and the right zone is the right
                    // label's width plus one from the right edge. A hit replaces keyState.
                    if (MainMidlet.pointerY >= Display2.height - MainMidlet.getFontHeight(0) - 1) {
                        if (MainMidlet.tapPending && leftSoftkey != null && MainMidlet.pointerX <= MainMidlet.getTextWidth(0, leftSoftkey)) {
                            MainMidlet.keyState = 256;
                            MainMidlet.tapPending = false;
                        }
                        if (MainMidlet.tapPending && rightSoftkey != null && MainMidlet.pointerX >= Display2.width - MainMidlet.getTextWidth(0, rightSoftkey) - 1) {
                            MainMidlet.keyState = 512;
                            MainMidlet.tapPending = false;
                        }
                    }
                    // The tap is consumed even when it hit nothing.
                    MainMidlet.tapPending = false;
                }
                // Select adds the character while the text is shorter than maxInputLength, asks to
                // submit on OK, or deletes the last character on backspace. OK and backspace do
                // nothing on empty text.
                if ((MainMidlet.keyState & 16) != 0) {
                    if (cursorIndex < keyChars.length() && inputText.length() < maxInputLength) {
                        inputText += keyChars.substring(cursorIndex, cursorIndex + 1);
                    } else if (cursorIndex == keyChars.length() && inputText.length() > 0) {
                        submitPending = true;
                    } else if (cursorIndex == keyChars.length() + 1 && inputText.length() > 0) {
                        inputText = inputText.substring(0, inputText.length() - 1);
                    }
                }
                // The left softkey submits and the right softkey deletes, each only on non-empty
                // text.
                if ((MainMidlet.keyState & 256) != 0 && inputText.length() > 0) {
                    submitPending = true;
                }
                if ((MainMidlet.keyState & 512) != 0 && inputText.length() > 0) {
                    inputText = inputText.substring(0, inputText.length() - 1);
                }
                // cursorIndex is rebuilt from row and column after every move.
                cursorIndex = cursorRow * keyCols + cursorCol;
                MainMidlet.keyState = 0;
            }
            // Submitting hands inputText to resultText and raises textReady; the keyboard page
            // stays open.
            if (submitPending) {
                resultText = inputText;
                textReady = true;
                submitPending = false;
            }
        } else {
            if (screenState == 3 || screenState == 5) {
                // For example, a 160-pixel band with itemSpacing 16 gives 10 lines, and the menu
                // defaults give (130 - 2 - 10) / 24 = 4 rows.
                visibleRows = (listBottom - listTop) / itemSpacing;
            } else {
                visibleRows = (panelHeight - (borderWidth << 1) - gap) / rowHeight;
            }
            optionChanged = false;
            // Taps wait 300 ms after the last keyboard tap. Arrow boxes are tested before rows, so
            // a tap on an arrow scrolls instead of selecting.
            if (MainMidlet.tapPending && System.currentTimeMillis() - lastInputTime > 300L) {
                if (screenState == 1) {
                    int panelW = Display2.width - (marginX << 1);
                    if (scrollOffset != 0) {
                        int arrowX = (panelW >> 1) + marginX;
                        int arrowY = topY + 6;
                        int arrowHalfW = arrowUpImage.getWidth() >> 1;
                        int arrowH = arrowUpImage.getHeight();
                        // The up box spans half the image width on either side of the centre and
                        // the image height above topY + 6.
                        if (MainMidlet.pointerX >= arrowX - arrowHalfW && MainMidlet.pointerX < arrowX + arrowHalfW && MainMidlet.pointerY >= arrowY - arrowH && MainMidlet.pointerY < arrowY) {
                            MainMidlet.keyState = 4;
                            MainMidlet.tapPending = false;
                        }
                    }
                    if (scrollOffset + visibleRows < itemLabels.length) {
                        int arrowX = (panelW >> 1) + marginX;
                        int arrowY = topY + panelHeight - 6;
                        int arrowHalfW = arrowDownImage.getWidth() >> 1;
                        int arrowH = arrowDownImage.getHeight();
                        if (MainMidlet.pointerX >= arrowX - arrowHalfW && MainMidlet.pointerX < arrowX + arrowHalfW && MainMidlet.pointerY >= arrowY && MainMidlet.pointerY < arrowY + arrowH) {
                            MainMidlet.keyState = 8;
                            MainMidlet.tapPending = false;
                        }
                    }
                }
                if (screenState == 1) {
                    // With the defaults, panelPy is 26, so a tap at y 80 gives row (80 - 26) / 24
                    // = 2; with scrollOffset 1 and startIndex 0 that selects item 3. Setting
                    // keyState to 16 makes the same update also accept it.
                    int panelPy = topY + borderWidth + gap;
                    // Row from tap position; a negative offset truncates toward zero, but the
                    // tapRow >= 0 test still only accepts taps below the first row top or within
                    // its first pixel rows. Only a row that shows an item takes the tap.
                    int tapRow = (MainMidlet.pointerY - panelPy) / rowHeight;
                    if (MainMidlet.tapPending && tapRow >= 0 && tapRow + startIndex < visibleRows && tapRow + scrollOffset + startIndex < itemLabels.length) {
                        selectedIndex = tapRow + scrollOffset + startIndex;
                        MainMidlet.keyState = 16;
                        MainMidlet.tapPending = false;
                    }
                }
                if (MainMidlet.pointerY >= Display2.height - MainMidlet.getFontHeight(0) - 1) {
                    if (MainMidlet.tapPending && leftSoftkey != null && MainMidlet.pointerX <= MainMidlet.getTextWidth(0, leftSoftkey)) {
                        MainMidlet.keyState = 256;
                        MainMidlet.tapPending = false;
                    }
                    if (MainMidlet.tapPending && rightSoftkey != null && MainMidlet.pointerX >= Display2.width - MainMidlet.getTextWidth(0, rightSoftkey) - 1) {
                        MainMidlet.keyState = 512;
                        MainMidlet.tapPending = false;
                    }
                }
                MainMidlet.tapPending = false;
            }
            // Only one key acts per update, tested in this order: up, down, left, right, select or
            // right softkey, then left softkey.
            if ((MainMidlet.keyState & 4) != 0) {
                MainMidlet.keyState = 0;
                if (screenState == 1) {
                    // Up stops at startIndex and wraps to the last item, scrolled so it shows as
                    // the bottom row: 7 items and 4 rows give selection 6 and scrollOffset 3.
                    if (selectedIndex > startIndex) {
                        selectedIndex--;
                        if (scrollOffset + startIndex > selectedIndex) {
                            scrollOffset = selectedIndex - startIndex;
                        }
                    } else {
                        selectedIndex = itemLabels.length - 1;
                        scrollOffset = selectedIndex - visibleRows + 1;
                        if (scrollOffset < 0) {
                            scrollOffset = 0;
                        }
                    }
                } else if (scrollOffset > 0) {
                    scrollOffset--;
                }
                System.currentTimeMillis();
            } else if ((MainMidlet.keyState & 8) != 0) {
                MainMidlet.keyState = 0;
                if (screenState == 1) {
                    // Down scrolls one row when the selection passes the window, and wraps back to
                    // startIndex with the window at the top.
                    if (selectedIndex < itemLabels.length - 1) {
                        selectedIndex++;
                        if (scrollOffset + visibleRows - 1 < selectedIndex) {
                            scrollOffset++;
                        }
                    } else {
                        selectedIndex = startIndex;
                        scrollOffset = 0;
                    }
                } else if ((screenState == 3 || screenState == 5) && scrollOffset + visibleRows < MainMidlet.wrappedLines.length) {
                    scrollOffset++;
                }
                System.currentTimeMillis();
            } else if ((MainMidlet.keyState & 1) != 0) {
                MainMidlet.keyState = 0;
                System.currentTimeMillis();
                // Left and right cycle the selected row's choice with wrap-around; rows without
                // choices ignore them.
                if (selectedIndex < itemOptions.length && itemOptions[selectedIndex] != null) {
                    optionIndex[selectedIndex]--;
                    if (optionIndex[selectedIndex] < 0) {
                        optionIndex[selectedIndex] = itemOptions[selectedIndex].length - 1;
                    }
                    optionChanged = true;
                    MainMidlet.keyState = 0;
                }
            } else if ((MainMidlet.keyState & 2) != 0) {
                MainMidlet.keyState = 0;
                System.currentTimeMillis();
                if (selectedIndex < itemOptions.length && itemOptions[selectedIndex] != null) {
                    optionIndex[selectedIndex]++;
                    if (optionIndex[selectedIndex] >= itemOptions[selectedIndex].length) {
                        optionIndex[selectedIndex] = 0;
                    }
                    optionChanged = true;
                    MainMidlet.keyState = 0;
                }
            } else if ((MainMidlet.keyState & 528) != 0) {
                MainMidlet.keyState = 0;
                switch (screenState) {
                    // On page 1, accepting also advances the row's choice, so select both cycles
                    // an option and confirms.
                    case 1:
                        optionChanged = true;
                        MainMidlet.keyState = 0;
                        System.currentTimeMillis();
                        if (selectedIndex < itemOptions.length
                                && itemOptions[selectedIndex] != null) {
                            optionIndex[selectedIndex]++;
                            if (optionIndex[selectedIndex] >= itemOptions[selectedIndex].length) {
                                optionIndex[selectedIndex] = 0;
                            }
                        }
                        MainMidlet.keyState = 0;
                        confirmed = true;
                        break;
                    case 2:
                        MainMidlet.keyState = 0;
                        confirmed = true;
                        break;
                    case 3:
                    case 5:
                        MainMidlet.keyState = 0;
                        // Pages forward to the last line drawn, clamped so the final page stays
                        // full. For example, 30 lines, 10 rows and scrollOffset 18 give
                        // lastVisibleIndex 27, which is clamped to 20.
                        if (scrollOffset + visibleRows < MainMidlet.wrappedLines.length) {
                            scrollOffset = lastVisibleIndex;
                            if (scrollOffset + visibleRows > MainMidlet.wrappedLines.length) {
                                scrollOffset = MainMidlet.wrappedLines.length - visibleRows;
                            }
                        }
                        break;
                }
                System.currentTimeMillis();
            } else if ((MainMidlet.keyState & 256) != 0) {
                MainMidlet.keyState = 0;
                confirmed = true;
                System.currentTimeMillis();
                // On page 5 the left softkey drops the text and heading and clears confirmed. It
                // then sets GameMain.state to 2 and either calls startStage(0, 0, true) when
                // worldIndex is -1 or advances the stage.
                if (screenState == 5) {
                    MainMidlet.wrappedLines = null;
                    titleLines[0] = null;
                    titleLines = null;
                    MainMidlet.sleepMillis(50L);
                    confirmed = false;
                    GameMain.state = 2;
                    if (GameMain.worldIndex == -1) {
                        GameMain.startStage(0, 0, true);
                    } else {
                        GameMain.advanceStage();
                    }
                }
            }
        }
    }

    /**
     * Opens the store game12, creating it if missing. An empty store yields eight placeholder rows
     * named by the localized EMPTY text plus a space, with score 0, sound and vibration off and no
     * progress; nothing is written until saveRecords. Otherwise record 1 is read. Any exception is
     * swallowed, keeping whatever was read before it.
     */
    private static void loadRecords() {
        try {
            RecordStore db = RecordStore.openRecordStore("game12", true);
            if (db.getNumRecords() == 0) {
                String[] names = new String[8];
                String baseName = MainMidlet.localize("EMPTY") + " ";
                int[] scores = new int[8];
                int i = 0;
                while (i < 8) {
                    names[i] = baseName;
                    scores[i] = 0;
                    i++;
                }
                saveNames = names;
                saveScores = scores;
                Settings.soundOn = false;
                Settings.vibraOn = false;
                GameMain.savedWorld = 0;
                GameMain.savedStage = 0;
            } else {
                DataInputStream input = new DataInputStream(new ByteArrayInputStream(db.getRecord(1)));
                // Count is a single byte, so the layout here must match saveRecords field for
                // field: count, name and score pairs, two booleans, world, stage, the player's
                // health, weapon and facing, its ammo clips, then the four ammo reserves.
                int count = input.read();
                saveNames = new String[count];
                saveScores = new int[count];
                int i2 = 0;
                while (i2 < count) {
                    saveNames[i2] = input.readUTF();
                    saveScores[i2] = input.readInt();
                    i2++;
                }
                Settings.soundOn = input.readBoolean();
                Settings.vibraOn = input.readBoolean();
                GameMain.savedWorld = input.readInt();
                GameMain.savedStage = input.readInt();
                GameMain.player.health = input.readInt();
                GameMain.player.weapon = input.readInt();
                GameMain.player.facing = input.readInt();
                int i3 = 0;
                // The number of clips read is player.ammo.length, which must equal the count
                // written when saving.
                while (i3 < GameMain.player.ammo.length) {
                    GameMain.player.ammo[i3] = input.readInt();
                    i3++;
                }
                Actor.ammoCaps[0] = input.readInt();
                Actor.ammoCaps[1] = input.readInt();
                Actor.ammoCaps[2] = input.readInt();
                Actor.ammoCaps[3] = input.readInt();
                input.close();
            }
            db.closeRecordStore();
            MainMidlet.sleepMillis(50L);
        } catch (Exception ex) {
        }
    }

    /**
     * Writes the whole state as one record. Record 1 is replaced when the store has records;
     * otherwise the record is added, and as the first record in a store it gets id 1. Errors are
     * swallowed, and GameMain.player must exist.
     */
    public static void saveRecords() {
        if (saveScores != null && saveNames != null) {
            try {
                RecordStore db = RecordStore.openRecordStore("game12", true);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream output = new DataOutputStream(bytes);
                // write keeps only the low 8 bits of the count, so the table must hold fewer than
                // 256 names to read back correctly.
                output.write(saveNames.length);
                int i = 0;
                while (i < saveNames.length) {
                    output.writeUTF(saveNames[i]);
                    output.writeInt(saveScores[i]);
                    i++;
                }
                output.writeBoolean(Settings.soundOn);
                output.writeBoolean(Settings.vibraOn);
                output.writeInt(GameMain.savedWorld);
                output.writeInt(GameMain.savedStage);
                output.writeInt(GameMain.player.health);
                output.writeInt(GameMain.player.weapon);
                output.writeInt(GameMain.player.facing);
                int i2 = 0;
                while (i2 < GameMain.player.ammo.length) {
                    output.writeInt(GameMain.player.ammo[i2]);
                    i2++;
                }
                output.writeInt(Actor.ammoCaps[0]);
                output.writeInt(Actor.ammoCaps[1]);
                output.writeInt(Actor.ammoCaps[2]);
                output.writeInt(Actor.ammoCaps[3]);
                byte[] data = bytes.toByteArray();
                if (db.getNumRecords() != 0) {
                    db.setRecord(1, data, 0, data.length);
                } else {
                    db.addRecord(data, 0, data.length);
                }
                db.closeRecordStore();
                output.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Draws a text page, which needs titleLines and MainMidlet.wrappedLines set. It draws the
     * heading at the top centre, a rule 4 pixels above listTop, and lines from scrollOffset while
     * rows, lines and band space all remain, recording each drawn index in lastVisibleIndex.
     */
    private static void drawList() {
        GameMain.drawBackground();
        Display2.graphics.setColor(panelColor);
        Display2.graphics.drawLine(2, listTop - 4, Display2.width - 4, listTop - 4);
        MainMidlet.drawText(0, Display2.graphics, titleLines[0], Display2.width >> 1, 2, 17);
        int line = listTop;
        for (int i = scrollOffset; i - scrollOffset < visibleRows && i < MainMidlet.wrappedLines.length && line < listBottom; i++) {
            lastVisibleIndex = i;
            // A null line leaves a blank row, while a line whose toString is null is skipped
            // without advancing the row.
            if (MainMidlet.wrappedLines[i] != null) {
                if (MainMidlet.wrappedLines[i].toString() == null) {
                    continue;
                }
                MainMidlet.drawText(0, Display2.graphics, MainMidlet.wrappedLines[i], 10, line, 20);
            }
            line += itemSpacing;
        }
        // The scrollbar thumb is the track height times visibleRows over the line count, placed by
        // scrollOffset. A 160-pixel track, 10 rows and 40 lines give a 40-pixel thumb at 120 *
        // scrollOffset / 30.
        if (MainMidlet.wrappedLines.length > visibleRows) {
            int trackH = listBottom - listTop;
            int barH = trackH * visibleRows / MainMidlet.wrappedLines.length;
            Display2.graphics.setColor(13421772);
            Display2.graphics.fillRect(Display2.width - 5, listTop, 5, trackH);
            int posY = (trackH - barH) * scrollOffset / (MainMidlet.wrappedLines.length - visibleRows);
            Display2.graphics.setColor(16742263);
            Display2.graphics.fillRect(Display2.width - 4, posY + listTop, 3, barH);
            Display2.graphics.setColor(11158596);
            Display2.graphics.drawRect(Display2.width - 5, posY + listTop, 4, barH - 1);
        } else {
            // When all lines fit, the right softkey label becomes empty until the next update sets
            // it again.
            rightSoftkey = "";
        }
        Display2.graphics.setColor(textColor);
    }
}
