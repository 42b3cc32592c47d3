/*
 * Runs a side-scrolling platform game on a MIDP device. It loads world assets and stage maps from
 * binary resources, steps the player, the actors and short-lived effects each frame, and draws the
 * menus, a parallax scene, the tile map and the HUD. All state lives in static fields that are
 * shared with the menu, sound and actor classes. initGame has to run before anything else, because
 * it builds the menu tables, the effect pool and the shared asset slot 2. After that, update moves
 * between numbered states, and startStage and setMenu are the entry points that switch into play
 * and into menus. Positions and velocities are 16.16 fixed-point, and tiles are 24 pixels square.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameMain {
    /**
     * Stage map indexed [column][row]. Each cell is a sprite index into the current world's
     * animations, or -1 for an empty cell. It is null while a briefing is shown or a new stage is
     * being read.
     */
    public static byte[][] tileMap;
    /**
     * mapWidth and mapHeight count tiles. pixelWidth and pixelHeight are those sizes times 24;
     * they clamp the camera and serve as the outer walls and floor in resolveTiles.
     */
    public static int mapWidth, mapHeight, pixelWidth, pixelHeight;
    /**
     * state picks the branch in update and render: 0 menu, 1 level title, 2 playing, 3 game over,
     * 4 wait for a key or tap, 5 loading backgrounds, 6 briefing. render also handles -3, -2 and
     * -1. stageTimer counts milliseconds down in the game-over state. previousMenuId is the menu
     * that setMenu last replaced, and Back, OK and the question screens return to it.
     */
    public static int state = -1, stageTimer, menuId, previousMenuId;
    /**
     * True only while a game is paused in the menu. Continue then resumes play instead of
     * reloading a stage, and New Game asks for confirmation first.
     */
    public static boolean gameOpen;
    public static String[][] menuItems;
    /**
     * The player is not part of actors; update and render handle it separately, before and between
     * the actor passes.
     */
    public static Actor player;
    /**
     * Live actors occupy indices 0 to lastActorIndex. Actors removed during play are swapped past
     * that index rather than taken out of the array.
     */
    public static Actor[] actors;
    public static int lastActorIndex;
    /**
     * Rows of {x, y, sprite index} in pixels. sceneryIndex is the first row the draw loop looks
     * at. maxSpriteWidth widens the left-edge test so that a wide sprite starting left of the
     * camera still draws.
     */
    public static short[][] sceneryPoints;
    public static int sceneryIndex, maxSpriteWidth;
    /**
     * Physics constants in 16.16 fixed-point pixels, set in initGame: gravity 16384 is 0.25,
     * moveSpeed 151552 is 2.3125, maxFallSpeed is 8, jumpImpulse is 5 and minVelocity is -2.
     */
    public static int gravity, moveSpeed, maxFallSpeed, jumpImpulse, minVelocity;
    /**
     * The camera is the world pixel shown at the screen's top-left corner. viewTileW and viewTileH
     * are the number of whole tiles that fit on screen. cullMargin, 72 pixels or three tiles, is
     * the slack around the screen within which actors are updated and drawn.
     */
    public static int cameraX, cameraY, viewTileW, viewTileH, cullMargin;
    /**
     * Localization keys for the world titles. Their count sets how many worlds initGame probes and
     * how many the level selector walks.
     */
    public static final String[] levelNames = { "CAMP", "FOREST" };
    /**
     * Stage count of each world, read from its resource header in initGame. Entries that are never
     * read stay 0.
     */
    public static final int[] stageCounts = { 0, 0, 0 };
    /**
     * levelMask has bit i set when world i's resource exists. savedWorld and savedStage are the
     * last stage started, used by Continue and to bound the level-select lists. worldIndex and
     * stageIndex are the stage loaded now; worldIndex -1 means no world assets are loaded.
     */
    public static int levelMask, savedWorld, savedStage, worldIndex, stageIndex;
    /**
     * Splash images used by drawBackground. They are released when play resumes or a stage
     * finishes loading.
     */
    public static Image topBanner, bottomBanner;
    public static int bgColor;
    public static int score;
    /**
     * Effect pool of 300 rows, each {id, x, y, dx, dy, param1, param2}, with position and speed in
     * 16.16. Rows 0 to effectTop are live. Bits of the id select behaviour: 0x1000 adds gravity,
     * 0x4000 hits actors, 0x2000 touches the player and 0x8000 damages the player.
     */
    public static int[][] effects;
    /**
     * animFrame cycles from 0 to 20 and drives blinking; HUD parts flash by drawing only while it
     * is above 10. explosionTimer is the frame passed to the shared explosion animation.
     */
    public static int effectTop, animFrame, explosionTimer;
    public static Random random;
    /**
     * Asset slots indexed by world: 0 and 1 for the two worlds, 2 for the shared HUD and effect
     * sprites. tileImages holds each slot's sheet, tileFrames the rectangles cut from it, and
     * spriteSets the animations that draw those frames.
     */
    public static ImageSprite[][] tileFrames;
    public static ImageSprite[] tileImages;
    public static SpriteAnimation[][] spriteSets;
    /**
     * Index in actors of the kind-5 actor, or -1. It is kept current whenever a removal swaps
     * actors around.
     */
    public static int exitActorIndex = -1;
    /**
     * groundOffset is the summed height of three tile frames of the current world and places the
     * middle and near background strips. While blockTimer is above 0, triggerSound plays nothing.
     */
    public static int groundOffset, blockTimer;
    
    public static boolean showDebug = false; 
    public static boolean passThroughWalls = false;
    public static boolean showProgress = false;
    /**
     * Set when the menu theme should start. The menu branch of update consumes it on its next
     * pass, so the theme starts only once the menu is set up and the sound is enabled.
     */
    public static boolean menuMusicPending = false;

    public static String gameOverText, levelText;
    /**
     * Localized texts wrapped to the screen width once in initGame. They become the titles of the
     * enable-sound and restart-confirmation questions.
     */
    public static String[] soundOnLabels, confirmRestartLabels;
    
    /**
     * Loads asset slot b. The slot number is also the resource name: first the sheet image, then b
     * + ".bin". That file holds a frame count; for each frame a source x and y as shorts and a
     * width and height as unsigned bytes; then an animation count followed by the bytes each
     * SpriteAnimation.load reads for itself. A failure in either part is swallowed and leaves the
     * rest of that slot null. Each finished part advances the loading progress counter.
     */
    private static void loadWorld(byte b) {         // bg and tiles
        String imgName = new StringBuffer().append((int) b).toString();
        if (tileImages == null) tileImages = new ImageSprite[3];
        if (tileFrames == null) tileFrames = new ImageSprite[3][];
        if (spriteSets == null) spriteSets = new SpriteAnimation[3][];
        // Only slots 0 and 1 are cleared. Slot 2 holds shared assets such as the HUD, effects and
        // explosion, which are loaded once in initGame and kept.
        for (int i = 2; --i >= 0;) {
            spriteSets[i] = null;
            tileFrames[i] = null;
            tileImages[i] = null;
        }
        MainMidlet.sleepMillis( 50L );
        try {
            tileImages[b] = new ImageSprite(imgName);
            MainMidlet.advanceStep();
        } catch (Exception ex) { }
        
        MainMidlet.sleepMillis( 50L );
        try {
            DataInputStream is;
            short sl = (is = MainMidlet.openResource( imgName + ".bin" )).readShort(); // header
            tileFrames[b] = new ImageSprite[sl];
            for (int i = 0; i < sl; i++) {
                short srcX = is.readShort();
                short srcY = is.readShort();
                int srcW = is.readUnsignedByte();
                int srcH = is.readUnsignedByte();
                // Every frame is a rectangle of tileImages[b], so the sheet must be loaded before
                // the table is read.
                tileFrames[b][i] = new ImageSprite(srcX, srcY, srcW, srcH, tileImages[b]);
            }    
            MainMidlet.advanceStep();
            sl = is.readShort();
            spriteSets[b] = new SpriteAnimation[sl]; // tileset
            for (int i = 0; i < sl; i++) {
                spriteSets[b][i] = new SpriteAnimation();
                // Each load call consumes exactly its own animation's bytes, so the animations
                // must be read in file order from one stream.
                spriteSets[b][i].load(b, is);
            }
            is.close();
            MainMidlet.advanceStep();
        } catch (Exception ex3) { }
    }

    /**
     * Loads stage `stage` of world `world` and prepares it for play. It resets per-stage state and
     * reads the start point, map, scenery and actors from the world's .wds.bin. It loads world
     * assets only when the world changes, then sets up the actors. It ends in state 5, where
     * update loads the backgrounds and then switches to play. restart clears the score. A read
     * error sends the game back to the menu instead.
     */
    public static void startStage(int world, int stage, boolean restart) {
        blockTimer = 0;
        exitActorIndex = -1;
        gameOpen = false;
        state = 1;
        stageTimer = 3000;
        stopSound();
        // world moves up to the first world, at or after it, whose resource bit is set in
        // levelMask.
        while ((levelMask & 1 << world) == 0) {
            world++;
        }
        if (restart) {
            score = 0;
        }
        // The loading bar has five steps for the stage data, plus three more when a new world's
        // assets must also be loaded.
        MainMidlet.stepIndex = 0;
        MainMidlet.stepLimit = 5;
        boolean updateWorld = false;
        if (world != worldIndex) { // new world loaded
            updateWorld = true;
            MainMidlet.stepLimit += 3;
            savedWorld = world;
            savedStage = stage;
            // The previous world's animations are dropped before the new stage is read. worldIndex
            // -1 means nothing was loaded yet, so there is nothing to drop.
            if (worldIndex != -1) {
                spriteSets[worldIndex] = null;
                MainMidlet.sleepMillis( 50L );
            }
            worldIndex = world;
        } else {
            savedStage = stage;
        }
        stageIndex = stage;
        int i;
        DataInputStream is;

        // The old map and actors are released before the new stage is read, so the two are not
        // held in memory at the same time.
        tileMap = null;
        actors = null;
        MainMidlet.sleepMillis( 50L );

        animFrame = 0;
        effectTop = -1;
        lastActorIndex = -1;
        explosionTimer = 0;
        
        cameraY = 0;
        cameraX = 0;
        
        try {
            is = MainMidlet.openResource(worldIndex + ".wds.bin"); 
            // Header: byte 0 is the offset of the stage offset table from the start of the file
            // and byte 1 is the stage count; bytes 2 to 4 are read past. A stage index beyond the
            // count returns with tileMap null and state still 1.
            int tableStart = is.read();
            int stageTotal = is.read(); // stage count
            is.read();
            is.read();
            is.read();
            if (stageIndex >= stageTotal) {
                is.close();
                return;
            }
            // After the 5 header bytes, the stream skips to this stage's 4-byte table entry.
            // position tracks the bytes consumed so far, because the stream only moves forward.
            // Example: tableStart 5 and stage 2 give skip 8 and position 13; after readInt,
            // position is 17, and the next skip lands on the stage's absolute offset.
            int skip = tableStart + (stageIndex << 2) - 5;
            is.skipBytes(skip); // skip to the stage's offset entry
            int position = 5 + skip;
            int offset = is.readInt();
            position += 4;
            is.skipBytes(offset - position);
            // A stage record starts with a part count and one byte that is read past. Part 1 is
            // the start point, the map size and the tile rows; part 2 is the scenery list; part 3
            // is the actor list. Each part is read only if the count reaches it.
            int parts = is.read(); // parts count
            is.read();
            if (parts <= 0) {
                is.close();
                return;
            }
            short startX = is.readShort();
            short startY = is.readShort();
            // Start coordinates are stored as whole pixels and shifted into 16.16 fixed-point.
            player.setPosition(startX << 16, startY << 16, (byte) 0);
            mapWidth = is.readShort();
            mapHeight = is.readShort();
            pixelWidth = mapWidth * 24;
            pixelHeight = mapHeight * 24;
            if (mapWidth <= 0 || mapHeight <= 0) {
                is.close();
                return;
            }
            tileMap = new byte[mapWidth][mapHeight];
            // each row alternates runs of tiles and runs of empty cells
            for (int row = 0; row < mapHeight; row++) {
                // Example with mapWidth 6: the counts 2, 3 and 1 give two empty cells, then three
                // literal tile bytes, then one empty cell, and the row ends at column 6. The
                // counters reset on each row, so a run cannot carry over into the next row.
                int repeatCount = 0;
                int repeatValue = 0;
                int col = 0;
                // Rows are run-length coded: a count byte, then that many cells. The first run of
                // each row holds empty cells and the next run holds literal tile bytes,
                // alternating until the row is full. A count of 0 just flips to the other kind of
                // run.
                while (col < mapWidth) {
                    if (repeatCount > 0) {
                        if (repeatValue != 0) {
                            tileMap[col][row] = -1;
                        } else  {
                            tileMap[col][row] = is.readByte();
                        }
                        col++;
                        repeatCount--;
                        continue;
                    }
                    repeatCount = is.readUnsignedByte();
                    // The toggle starts from 0 on each row and flips before the first run, so
                    // the first run of every row is always a run of empty cells.
                    repeatValue = repeatValue != 0 ? 0 : 1;
                }
            }
            MainMidlet.advanceStep();
            if (parts > 1) {
                short sceneryCount = is.readShort();
                sceneryIndex = 0;
                // Each scenery point is {x, y, sprite-set index}. The list is walked in x order by
                // sceneryIndex, so the file must list them sorted by x.
                sceneryPoints = new short[sceneryCount][3];
                for (int k = 0; k < sceneryCount; k++) {
                    sceneryPoints[k][0] = is.readShort();
                    sceneryPoints[k][1] = is.readShort();
                    sceneryPoints[k][2] = (short) is.readByte();
                }
                MainMidlet.advanceStep();
                if (parts > 2) {
                    short actorCount;
                    // All slots are allocated first and then filled in file order. Each position
                    // is a whole-pixel value shifted into 16.16, and kind selects the actor's
                    // stats row.
                    actors = new Actor[actorCount = is.readShort()];
                    for (i = 0; i < actors.length; i++) {
                        actors[i] = new Actor();
                    }
                    lastActorIndex = -1;
                    for (int k = 0; k < actorCount; k++) {
                        short actorX = is.readShort();
                        short actorY = is.readShort();
                        byte kind = is.readByte();
                        lastActorIndex++;
                        actors[lastActorIndex].posX = actorX << 16;
                        actors[lastActorIndex].posY = actorY << 16;
                        actors[lastActorIndex].kind = kind;
                        if (actors[k].kind == (byte) 5) {
                            exitActorIndex = k;
                        }
                    }
                }
                MainMidlet.advanceStep();
            }
            is.close();
        } catch (Exception ex) {
            state = 0;
            if (score > MenuScreen.saveScores[MenuScreen.saveScores.length - 1]) {
                menuId = 0;
                setMenu(7);
                MenuScreen.openKeyboard();
            } else setMenu(0);
            return;
        }
        
        MainMidlet.sleepMillis( 50L );

        // The world assets are loaded only after the stage data. This is because scenery widths and
        // groundOffset below need spriteSets and tileFrames for this world.
        if (updateWorld) loadWorld((byte) worldIndex);

        // When no scenery was ever loaded, an empty list keeps the draw and scrolling loops
        // working without a null check.
        if (sceneryPoints == null) sceneryPoints = new short[0][3];
        maxSpriteWidth = 0;
        for (i = sceneryPoints.length - 1; i >= 1; i--) {
            short spriteMaxWidth = spriteSets[worldIndex][sceneryPoints[i][2]].width;
            if (spriteMaxWidth > maxSpriteWidth) maxSpriteWidth = spriteMaxWidth;
        }
        // Each actor is positioned again with its own kind and then initialised. An actor whose
        // setup throws is left as it is, and the remaining actors are still set up.
        for (i = lastActorIndex; i >= 0; i--) {
            try {
                actors[i].setPosition( actors[i].posX, actors[i].posY, actors[i].kind); 
                actors[i].init();
            } catch (Exception e) { }
        }
        
        // The condition holds for every stage except stage 0 of world 0, which skips this sound.
        if ( (stage != 0 && world == 0) || world != 0) {
            stopSound();
            triggerSound(6, false);
        }
        
        // Backgrounds are cleared so that the loading state reloads the three layers for this
        // world.
        for (i = 0; i < 3; i++) backgroundImages[i] = null;
        
        MainMidlet.sleepMillis( 50L );
        
        state = 5;
        // groundOffset reads this world's tile frames, so it can only be computed after loadWorld.
        // World 0 sums frames 2, 0 and 1; world 1 sums frames 3, 5 and 6.
        if (worldIndex == 0) {
            groundOffset = tileFrames[0][2].height + tileFrames[0][0].height + tileFrames[0][1].height;
        } else {
            groundOffset = tileFrames[1][3].height + tileFrames[1][5].height + tileFrames[1][6].height;
        }
        MainMidlet.lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Builds everything that lasts across stages: sound settings and preloaded sounds, the menu
     * item tables, the wrapped question texts, the physics constants, per-character stats from
     * chars.bin, the effect pool, the shared asset slot 2 and the mask of worlds that exist. It
     * ends in the menu state, showing the sound question when sound is supported. Exceptions from
     * reading chars.bin reach the caller.
     */
    public static void initGame() throws Exception {
        Settings.init( false );
        MainMidlet.advanceStep();
        
        String[] snd = new String[] { "main_theme", "shot","explosion", "dog","bonus", "game_over","victory", "game_win", "copter" };
        Settings.preload(snd);
        
        MainMidlet.advanceStep();
        worldIndex = (byte) -1;
        menuItems = new String[5][];
        
        gameOverText =  MainMidlet.localize("GAMEOVER");
        levelText = MainMidlet.localize("LEVEL");
        
        // wrapText leaves its result in the shared wrappedLines array, which the next call
        // overwrites, so each result is copied out at once.
        MainMidlet.wrapText( MainMidlet.localize("ENABLE_SOUND"), Display2.width - 10, 0, true );
        soundOnLabels = new String[ MainMidlet.wrappedLines.length ];
        System.arraycopy(MainMidlet.wrappedLines, 0, soundOnLabels, 0, MainMidlet.wrappedLines.length);
        
        MainMidlet.wrapText(MainMidlet.localize("CONFIRM_RESTART"), Display2.width - 10, 0, true);
        confirmRestartLabels = new String[  MainMidlet.wrappedLines.length ];
        System.arraycopy(MainMidlet.wrappedLines, 0, confirmRestartLabels, 0, MainMidlet.wrappedLines.length);

        // Main menu size: six fixed entries, plus Settings when sound or vibration is supported,
        // plus More in WAP mode. The fill below adds entries under the same conditions, which is
        // what puts EXIT in the last slot.
        int len = 6; // menu items count
        if (MainMidlet.wapMode) len++;
        if (Settings.soundSupported || Settings.vibraSupported) {
            len++;
        }
        menuItems[0] = new String[len];
        int n = 0;
        
        menuItems[0][n++] = "CONTINUE";
        menuItems[0][n++] = "NEWGAME";
        menuItems[0][n++] = "HIGHSCORES";
        menuItems[0][n++] = "HELP";
        if (Settings.soundSupported || Settings.vibraSupported) {
            menuItems[0][n++] = "SETTINGS";
        }
        menuItems[0][n++] = "ABOUT";
        if (MainMidlet.wapMode) {
            menuItems[0][n++] = "MORE";
        }
        menuItems[0][n] = "EXIT";

        // Settings list: one row per supported feature, then OK. Sound comes first, so vibra is
        // row 0 or row 1 depending on sound support, matching the optionIndex slots used in update
        // and setMenu.
        if (Settings.soundSupported || Settings.vibraSupported) { // settings
            n = 1;
            if (Settings.soundSupported) {
                n++;
            }
            if (Settings.vibraSupported) {
                n++;
            }
            menuItems[1] = new String[n];
            n = 0;
            if (Settings.soundSupported) {
                menuItems[1][n++] = "SOUND";
            }
            if (Settings.vibraSupported) {
                menuItems[1][n++] = "VIBRA";
            }
            menuItems[1][n] = "OK";
        }
        // The null entry is the world selector row. Its label stays null, and update treats a
        // change on that row as a world choice.
        menuItems[2] = new String[] {
            "START", null, "LEVEL", "BACK"
        };
        menuItems[3] = new String[] {
            "YES", "NO"
        };
        // Menu 3 lists YES first and menu 4 lists NO first. setMenu selects index 0 in menu 4, so
        // NO is the default answer to the restart question; menu 3 selects according to the
        // current sound setting.
        menuItems[4] = new String[] {
            "NO", "YES"
        };
        MenuScreen.message = "/splash";
        gameOpen = false;
        menuId = 0;
        // The first screen is the enable-sound question when sound is supported, otherwise the
        // main menu. menuId is 0 just before the call, so the question returns to the main menu.
        setMenu(Settings.soundSupported ? 3 : 0);
        viewTileW = Display2.width / 24;
        viewTileH = Display2.height / 24;
        cullMargin = 72;
        gravity = 16384;
        minVelocity = (int) (-3145728L / 24);
        moveSpeed = (int) (3637248L / 24);
        maxFallSpeed = (int) (12582912L / 24);
        jumpImpulse = (int) (7864320L / 24);
        for (int i = 0; i < Actor.stats.length; i++) {
            Actor.stats[i][3] = (short) (int) (((long) Actor.stats[i][3] * 24) / 24L);
        }

        MainMidlet.advanceStep();
        DataInputStream is;
        byte count;
        int left;
        // chars.bin holds a record count, then for each record a character id, two bytes that are
        // skipped, and two unsigned bytes stored as stats columns 7 and 8 of that id.
        count = (is = MainMidlet.openResource("chars.bin")).readByte();
        for (left = count; --left >= 0;) {
            byte charId = is.readByte();
            is.readByte();
            is.readByte();
            Actor.stats[charId][7] = (short) is.readUnsignedByte();
            Actor.stats[charId][8] = (short) is.readUnsignedByte();
        }
        is.close();
        MainMidlet.advanceStep();
        effects = new int[300][7];
        random =  new Random();
        MainMidlet.advanceStep();
        loadWorld((byte) 2);
        MainMidlet.advanceStep();
        // Probes each world's .wds.bin. A non-null stream marks the world present in levelMask,
        // and the second header byte is its stage count, the same byte startStage reads as
        // stageTotal.
        levelMask = 0;
        for (int i = 0; i < levelNames.length; i++) {
            DataInputStream is1;
            if ((is1 = MainMidlet.openResource(Integer.toString(i) + ".wds.bin")) != null) {
                levelMask |= 1 << i;
                is1.skip( 1L );
                stageCounts[i] = is1.read();
                is1.close();
            }
        }
        
        MainMidlet.advanceStep();
        backgroundImages = new Image[3];

        MainMidlet.sleepMillis( 50L );
        
        state = 0;
        MainMidlet.advanceStep();
    }

    /**
     * Advances one frame for the current state. Debug key bits are handled first, then the branch
     * for the state: menu selections, play, the game-over countdown, waiting for input, background
     * loading and the switch to the briefing. restartRequested is cleared when a branch breaks out
     * rather than returns.
     */
    public static void update() {
        int kp;
        if (Display2.keysPending) {
            // Bits 1 to 3 are shortcut keys: skip stage, toggle debug and passThroughWalls. Each
            // bit is cleared once handled, so it fires once per press.
            for (kp = 1; kp <= Display2.keyActions.length - 2; kp++) {
                int keyMask = 1 << kp;
                if ((Display2.keyBits & keyMask) != 0) {
                    Display2.keyBits &= ~keyMask;
                    switch (kp) {
                        case 1: {
                            // On these world and stage pairs, the skip key goes to the briefing
                            // state instead of the next stage, the same test used when the
                            // stage-ending pickup is collected.
                            if (stageIndex == 3 && worldIndex == 0
                                    || stageIndex == 4 && worldIndex == 1) {
                                state = 6;
                            } else advanceStage();
                            break;
                        }
                        case 2: {
                            showDebug = !showDebug;
                            break;
                        }
                        case 3: {
                            passThroughWalls = !passThroughWalls;
                            break;
                        }
                    }
                }
            }
        }
        switch (state) {
            case 0: { // menu
                if (menuMusicPending) {
                    menuMusicPending = false;
                    triggerSound(0, true);
                }
                MenuScreen.update();
                // When MenuScreen.update reports optionChanged, the entry at selectedIndex is
                // matched by its key in menuItems, not by the localized label on screen. The
                // handler is chosen by menuId.
                if (MenuScreen.optionChanged) {
                    switch (menuId) {
                        case 0: { // menu
                            if (menuItems[menuId][MenuScreen.selectedIndex].compareTo("CONTINUE") == 0) {
                                // With no paused game, Continue starts the last saved stage. With
                                // nothing saved (world 0, stage 0) it starts from the beginning
                                // with a fresh player; otherwise health is refilled if it is 0 or
                                // less. restart true resets the score in both cases.
                                if (!gameOpen) {
                                    if (savedWorld == 0 && savedStage == 0) {
                                        player.init();
                                        startStage(0, 0, true);
                                        return;
                                    }
                                    if (player.health <= 0) {
                                        player.health = Actor.stats[0][1];
                                    }
                                    startStage(savedWorld, savedStage, true);
                                    break;
                                }
                                // With a game paused in the menu, Continue resumes play directly.
                                // The banners are released and the key state is cleared, so the
                                // press that chose Continue does not act in play.
                                topBanner = null;
                                bottomBanner = null;
                                stopSound();
                                gameOpen = false;
                                state = 2;
                                MainMidlet.keyState = 0;
                                return;
                            }
                            if (menuItems[menuId][MenuScreen.selectedIndex].compareTo("NEWGAME") == 0) {
                                if (gameOpen) {
                                    setMenu(4);
                                    break;
                                }
                                // A new game resets the player and marks no stage as loaded. State
                                // 6 then opens the briefing, which shows the opening text because
                                // stageIndex is -1.
                                player.init();
                                stageIndex = -1;
                                worldIndex = -1;
                                state = 6;
                                return;
                            }
                            if (menuItems[menuId][MenuScreen.selectedIndex].compareTo("HIGHSCORES") == 0) {
                                setMenu(6);
                                break;
                            }
                            if (menuItems[menuId][MenuScreen.selectedIndex].compareTo("HELP") == 0) {
                                setMenu(5);
                                break;
                            }
                            if (menuItems[menuId][MenuScreen.selectedIndex].compareTo("SETTINGS") == 0) {
                                setMenu(1);
                                break;
                            }
                            if (menuItems[menuId][MenuScreen.selectedIndex].compareTo("ABOUT") == 0) {
                                setMenu(8);
                                return;
                            }
                             if (menuItems[menuId][MenuScreen.selectedIndex].compareTo("MORE") == 0) {
                                // If the link opens, the game stops running; otherwise the menu
                                // stays where it is.
                                if ( Display2.openUrl( MainMidlet.localize("URLI") ) ) {
                                   MainMidlet.running = false;
                                   return;
                                }
                                break;
                            }
                            if (menuItems[menuId][MenuScreen.selectedIndex].compareTo("EXIT") == 0) {
                                MainMidlet.running = false;
                                return;
                            }
                            break;
                        }
                        case 1: { // settings
                            if (menuItems[menuId][MenuScreen.selectedIndex].compareTo("SOUND") == 0) {
                                // optionIndex 0 means ON, matching the ON, OFF order of the labels
                                // built in setMenu.
                                Settings.soundOn = MenuScreen.optionIndex[0] == 0;
                                if (!Settings.soundOn) {
                                    stopSound();
                                } else {
                                    menuMusicPending = true;
                                    // With soundVbr 0, turning sound on turns vibration off and
                                    // moves the vibra row's shown option to OFF.
                                    if (MainMidlet.soundVbr == 0) { // sound and vibra are exclusive
                                        Settings.vibraOn = false;
                                        int j = 0;
                                        if (Settings.soundSupported) {
                                            j = 1;
                                        }
                                        MenuScreen.optionIndex[j] = Settings.vibraOn ? 0 : 1;
                                        break;
                                    }
                                }
                            } else if (menuItems[menuId][MenuScreen.selectedIndex].compareTo("VIBRA") == 0) {
                                // The vibra row comes after the sound row when sound is
                                // supported, and is the first row otherwise.
                                Settings.vibraOn = MenuScreen.optionIndex[Settings.soundSupported ? 1 : 0] == 0;
                                if (MainMidlet.soundVbr == 0) { // sound and vibra are exclusive
                                    Settings.soundOn = false;
                                    menuMusicPending = false;
                                    stopSound();
                                    if (Settings.soundSupported) {
                                        MenuScreen.optionIndex[0] = Settings.soundOn ? 0 : 1;
                                    }
                                }
                                break;
                            }
                            if (menuItems[menuId][MenuScreen.selectedIndex].compareTo("OK") == 0) {
                                setMenu(previousMenuId);
                            }
                            break;
                        }
                        case 2: { // levelSelect
                            if (menuItems[menuId][MenuScreen.selectedIndex] == null) {  
                                // optionIndex[1] counts only worlds that exist, so the loop walks
                                // levelMask and stops at the present world with that rank.
                                // Example: with worlds 0 and 1 present, rank 1 gives world 1.
                                int remaining = MenuScreen.optionIndex[1];
                                int j = 0;
                                for (int i1 = 0; i1 < levelNames.length; i1++) {
                                    if ((levelMask & 1 << i1) != 0 && --remaining < 0) {
                                        j = i1;
                                        break;
                                    }
                                }
                                // For the last started world, the stage list stops at the last
                                // stage started there; other worlds offer all their stages. The
                                // selection moves to the last entry.
                                int stageTotal = j == savedWorld ? savedStage + 1 : stageCounts[j];
                                String[] options = new String[stageTotal];
                                for (int i = 0; i < stageTotal; i++) {
                                    options[i] = Integer.toString(i + 1);
                                }
                                MenuScreen.itemOptions[2] = options;
                                MenuScreen.optionIndex[2] = stageTotal - 1;
                                break;
                            }
                            if (menuItems[menuId][MenuScreen.selectedIndex].compareTo("START") == 0) {
                                // START begins the chosen world and stage with the score reset.
                                startStage(MenuScreen.optionIndex[1], MenuScreen.optionIndex[2], true);
                                return;
                            }
                            if (menuItems[menuId][MenuScreen.selectedIndex].compareTo("BACK") == 0) {
                                setMenu(previousMenuId);
                            }
                            break;
                        }
                        case 3: { // enable sound question
                            // Answering YES with soundVbr 0 also turns vibration off and moves the
                            // vibra row's shown option to OFF; NO cancels the pending menu music.
                            if (menuItems[menuId][MenuScreen.selectedIndex].compareTo("YES") == 0) {
                                Settings.soundOn = true;
                                if (MainMidlet.soundVbr == 0) {
                                    Settings.vibraOn = false;
                                    int i1 = 0;
                                    if (Settings.soundSupported) {
                                        i1 = 1;
                                    }
                                    MenuScreen.optionIndex[i1] = Settings.vibraOn ? 0 : 1;
                                }
                            } else if (menuItems[menuId][MenuScreen.selectedIndex].compareTo("NO") == 0) {
                                menuMusicPending = false;
                                Settings.soundOn = false;
                            }
                            // Either answer returns to the menu that was showing before the
                            // question.
                            setMenu(previousMenuId);
                            break;
                        }
                        case 4: { // newgame
                            // Confirming a new game resets the player and the score and goes to
                            // the opening briefing. NO returns to the main menu.
                            if (menuItems[menuId][MenuScreen.selectedIndex].compareTo("YES") == 0) { // confirm
                                player.init();
                                score = 0;
                                state = 6;
                                stageIndex = -1;
                                worldIndex = -1;
                                return;
                            } else if (menuItems[menuId][MenuScreen.selectedIndex].compareTo("NO") == 0) {
                                setMenu(previousMenuId);
                            }
                            break;
                        }
                    }
                }
                // Name entry is finished. The new score goes in front of the first saved score
                // lower than it, the lower entries shift down one place, and the last one drops
                // off. Example: saved 900, 500, 100 and score 600 give 900, 600, 500. The
                // high-score list is shown next.
                if (MenuScreen.screenState == 4 && MenuScreen.textReady) { // new score entered from keyboard
                    for (int j = 0; j < MenuScreen.saveScores.length; j++) {
                        if (MenuScreen.saveScores[j] >= score) {
                            continue;
                        }
                        System.arraycopy(MenuScreen.saveNames, j, MenuScreen.saveNames, j + 1, MenuScreen.saveNames.length - j - 1);
                        System.arraycopy(MenuScreen.saveScores, j, MenuScreen.saveScores, j + 1, MenuScreen.saveScores.length - j - 1);
                        MenuScreen.saveNames[j] = MenuScreen.resultText;
                        MenuScreen.saveScores[j] = score;
                        break;
                    }
                    MenuScreen.saveRecords();
                    menuId = 0;
                    setMenu(6);
                    return;
                } else if ((menuId == 5 || menuId == 6 || menuId == 8) 
                            && MenuScreen.confirmed) {
                    MainMidlet.wrappedLines = null;
                    MainMidlet.sleepMillis( 50L );
                    setMenu(previousMenuId);
                    MenuScreen.confirmed = false;
                }
                break;
            }
            case 2: { // playing
                // A restart request reloads the current stage and keeps the score.
                if (MainMidlet.restartRequested) {
                    startStage(worldIndex, stageIndex, false);
                    MainMidlet.restartRequested = false;
                    return;
                }
                // Bits 256 and 512 (mask 768) pause the game in the menu. gameOpen lets Continue
                // resume this stage later.
                if ((MainMidlet.keyState & 768) != 0) {  // back to the menu
                    MainMidlet.showScreen("top", 0, 0, true);
                    MainMidlet.keyState = 0;
                    stopSound();
                    gameOpen = true;
                    state = 0;
                    menuId = 0;
                    setMenu(0);
                    return;
                }
                // Player input is ignored in mode 3; physics, actors and effects below still run.
                if (player.mode != 3) {
                    // Mask 196 is bits 4, 64 and 128, and bits 64 and 128 also push the jump left
                    // or right by moveSpeed. In the air, 64 or 128 only raise the horizontal speed
                    // in that direction to at least moveSpeed; a faster speed is never lowered.
                    if ((MainMidlet.keyState & 196) != 0
                            && player.onGround) { // jump
                        player.setState((byte) 5, 0);
                        player.onGround = false;
                        player.velY = -jumpImpulse;
                        
                        if ((MainMidlet.keyState & 64) != 0) {
                            player.velX -= moveSpeed;
                        } else if ((MainMidlet.keyState & 128) != 0) {
                            player.velX += moveSpeed;
                        }
                    } else if ((MainMidlet.keyState & 192) != 0
                            && !player.onGround)
                    {
                        if ((MainMidlet.keyState & 64) != 0) {
                            if (player.velX > -moveSpeed) {
                                player.velX = -moveSpeed;
                            }
                        } else if ((MainMidlet.keyState & 128) != 0) {
                            if (player.velX < moveSpeed) {
                                player.velX = moveSpeed;
                            }
                        }
                    }
                    if ((MainMidlet.keyState & 8) != 0
                            && player.mode != 6 && player.onGround) 
                    {
                        player.setState((byte) 6, 0);
                    }
                    // Mask 8208 is bits 16 and 8192. Outside mode 2, 8192 switches weapon 2 to 3
                    // and 16 switches weapon 3 back to 2. State 2 is entered only when the weapon
                    // now selected has ammo. The key state is cleared either way.
                    if ((MainMidlet.keyState & 8208) != 0
                            && player.onGround && player.mode != 6) {
                        if (player.mode != 2) {
                            if ((MainMidlet.keyState & 8192) != 0
                                    && player.weapon == 2) {
                                player.weapon = 3;
                            } else if ((MainMidlet.keyState & 16) != 0
                                    && player.weapon == 3) {
                                player.weapon = 2;
                            }
                            if (player.ammo[player.weapon] > 0) {
                                player.setState((byte) 2, 0);
                            }
                        }
                        MainMidlet.keyState = 0;
                    }
                    // On the ground, walking sets the speed from column 3 of stats row 0 shifted
                    // left by 8, so that column is in 1/256-pixel units. With bit 16 held, or in
                    // the air, the speed is only raised to moveSpeed.
                    if ((MainMidlet.keyState & 1) != 0) // walk left
                    {
                        if ((MainMidlet.keyState & 16) == 0) {
                            if (player.onGround) {
                                player.velX = -(Actor.stats[0][3] << 8);
                                if (player.mode != 1) {
                                    player.setState((byte) 1, 0);
                                }
                            } else if (player.velX > -moveSpeed) {
                                player.velX = -moveSpeed;
                            }
                        } else if (player.velX > -moveSpeed) {
                            player.velX = -moveSpeed;
                        }
                    }
                    if ((MainMidlet.keyState & 2) != 0) // walk right
                    {
                        if ((MainMidlet.keyState & 16) == 0) {
                            if (player.onGround) {
                                player.velX = Actor.stats[0][3] << 8;
                                if (player.mode != 1) {
                                    player.setState((byte) 1, 0);
                                }
                            } else if (player.velX < moveSpeed) {
                                player.velX = moveSpeed;
                            }
                        } else if (player.velX < moveSpeed) {
                            player.velX = moveSpeed;
                        }
                    }
                    // Bit 32 fires only on the ground. Clearing the key state first makes it one
                    // shot per press.
                    if ((MainMidlet.keyState & 32) != 0 && player.onGround)
                    {
                        MainMidlet.keyState = 0;
                        player.fire();
                    }
                    
                    if (MainMidlet.tapPending) { // touch directions relative to the player
                        // left and top are the player's screen position. When facing left, the box
                        // starts one body width further left, so the 2×boxW box covers the body
                        // plus one width on the side it faces.
                        int left = (player.posX >> 16) - cameraX;
                        int top = (player.posY >> 16) - cameraY;
                        int boxW = player.boxW >> 16;
                        int boxH = player.boxH >> 16;
                        if (player.facing < 0) {
                            left -= boxW;
                        }

                        int touchWidth = boxW << 1;
                        if (MainMidlet.pointerX >= left && MainMidlet.pointerX <= left 
                                                  + touchWidth && MainMidlet.pointerY >= top
                                      && MainMidlet.pointerY <= top + boxH) {
                            // A tap inside the box acts like bit 16.
                            MainMidlet.keyState = 16;
                        } else {
                            // Outside the box, the offset from the box centre picks a key by
                            // quadrant and by which axis dominates. Above: mostly sideways gives 1
                            // or 2; mostly upward gives 64 or 128 beside the box, else 4. Below:
                            // mostly sideways gives 1 or 2; mostly downward gives 8. Example: 40
                            // pixels left of and 10 above the centre gives dx -40 and dy -10; dx <
                            // dy, so 1. A tap exactly on an axis sets nothing.
                            int dx = (MainMidlet.pointerX - left) - (touchWidth >> 1);
                            int dy = (MainMidlet.pointerY - top) - (boxH >> 1);
                            if (dx < 0 && dy < 0) {
                                if (dx < dy) {
                                    MainMidlet.keyState = 1;
                                } else if (MainMidlet.pointerX < left) {
                                    MainMidlet.keyState = 64;
                                } else {
                                    MainMidlet.keyState = 4;
                                }
                            } else if (dx > 0 && dy < 0) {
                                if (-dx < dy) {
                                    MainMidlet.keyState = 2;
                                } else if (MainMidlet.pointerX >= left + touchWidth) {
                                    MainMidlet.keyState = 128;
                                } else {
                                    MainMidlet.keyState = 4;
                                }

                            }
                            if (dx < 0 && dy > 0) {
                                if (dx < -dy) {
                                    MainMidlet.keyState = 1;
                                } else {
                                    MainMidlet.keyState = 8;
                                }
                            }

                            if (dx > 0 && dy > 0) {
                                if (dx > dy) {
                                    MainMidlet.keyState = 2;
                                } else {
                                    MainMidlet.keyState = 8;
                                }
                            } 
                        }
                    }
                    // A tap in the 30-pixel bottom-right corner becomes bit 256, which the pause
                    // check acts on in the next frame, and the tap is consumed.
                    if (MainMidlet.pointerY >= Display2.height - 30
                            && MainMidlet.tapPending && MainMidlet.pointerX >= Display2.width - 30)
                    {
                        MainMidlet.keyState = 256;  // menu corner
                        MainMidlet.tapPending = false;
                    }
                }

                if (++animFrame > 20) {
                    animFrame = 0;
                }
                // Tile collision runs after gravity has been added and before move, for the player
                // here and for each nearby actor below.
                player.think();
                player.applyGravity(gravity);
                resolveTiles(player);
                player.move();
                // Only actors within cullMargin of the screen are updated. An actor in mode 3 is
                // removed by swapping it with the last live actor and shrinking lastActorIndex. k2
                // is not advanced, so the actor swapped in is examined next. Off-screen actors in
                // mode 3 are removed the same way, without running think.
                for (int k2 = 0; k2 <= lastActorIndex;) {
                    int actorX = actors[k2].posX >> 16;
                    int actorY = actors[k2].posY >> 16;
                    int actorW = actors[k2].boxW >> 16;
                    int actorH = actors[k2].boxH >> 16;
                    if (actorX + actorW >= cameraX - cullMargin && actorX <= cameraX + Display2.width + cullMargin
                            && actorY + actorH >= cameraY - cullMargin
                            && actorY <= cameraY + Display2.height + cullMargin) {
                        actors[k2].think();
                        // Actors of stats class 4 are removed only after think has run this frame.
                        // Collecting one of kind 12 ends the stage instead.
                        if (Actor.stats[actors[k2].kind][0] == 4
                                && actors[k2].mode == 3) {
                            if (actors[k2].kind == (byte) 12) { // picking this one ends the stage
                                if (stageIndex == 3 && worldIndex == 0
                                        || stageIndex == 4 && worldIndex == 1) {
                                    state = 6;
                                    return;
                                } else {
                                    advanceStage();
                                    return;
                                }
                            }
                            // When the removed actor is the last live one, shrinking the count is
                            // enough and the loop ends.
                            if (k2 == lastActorIndex) {
                                lastActorIndex--;
                                break;
                            }
                            Actor swapped = actors[k2];
                            actors[k2] = actors[lastActorIndex];
                            actors[lastActorIndex] = swapped;
                            // The actor swapped in may be the kind-5 one, so its new index is
                            // recorded.
                            if (actors[k2].kind == (byte) 5) {
                                exitActorIndex = k2;
                            }
                            lastActorIndex--;
                            continue;
                        }
                        actors[k2].applyGravity(gravity);
                        resolveTiles(actors[k2]);
                        actors[k2].move();
                    } else if (actors[k2].mode == 3) {
                        if (k2 == lastActorIndex) {
                            lastActorIndex--;
                            break;
                        }
                        Actor swapped = actors[k2];
                        actors[k2] = actors[lastActorIndex];
                        actors[lastActorIndex] = swapped;
                        if (actors[k2].kind == (byte) 5) {
                            exitActorIndex = k2;
                        }
                        lastActorIndex--;
                        continue;
                    }
                    k2++;
                }
                boolean exploded = false;
                int blastX = 0;
                int blastY = 0;
                // Each effect first moves by its velocity, then is tested. A removed slot is
                // overwritten with the top entry and fx is not advanced, so the moved entry is
                // still processed in this pass.
                for (int fx = 0; fx <= effectTop;) {
                    effects[fx][1] += effects[fx][3];
                    effects[fx][2] += effects[fx][4];
                    boolean remove = false;
                    // The bomb id 61448 carries bit 0x1000 and falls at twice the normal gravity.
                    if ((effects[fx][0] & 0x1000) != 0) {
                        if (effects[fx][0] == 61448) {
                            effects[fx][4] += gravity << 1;
                        } else {
                            effects[fx][4] += gravity;
                        }
                    }
                    if (effects[fx][0] == 9) { // explosion
                        // Every explosion shares one animation, so the wrap flag set by the last
                        // drawn explosion ends the effect.
                        if (spriteSets[2][42].finished) { // end of animation
                            spriteSets[2][42].finished = false;
                            remove = true;
                            explosionTimer = 0;
                        } else {
                            explosionTimer++;
                        }
                    }
                    // Id 16391 stops at the first live actor whose box contains it. A bomb hits
                    // each actor containing it; the first such actor also sets off the splash
                    // through hitActorsWithEffect, which skips that actor. validTarget leaves out
                    // actors in mode 3 and kinds 4 and 5.
                    if ((effects[fx][0] & 0x4000) != 0) {
                        for (int k5 = 0; k5 <= lastActorIndex; k5++) {
                            int targetX = actors[k5].posX;
                            int targetY = actors[k5].posY;
                            int targetW = actors[k5].boxW;
                            int targetH = actors[k5].boxH;
                            int effectX = effects[fx][1];
                            int effectY = effects[fx][2];
                            boolean validTarget = actors[k5].mode != 3 && actors[k5].kind != 4
                                    && actors[k5].kind != 5;
                            if (effects[fx][0] == 16391) {
                                if (effectX >= targetX && effectX < targetX + targetW && effectY >= targetY
                                        && effectY < targetY + targetH && validTarget) {
                                    // The direction passed to hit is the sign of dx, -1 or 1;
                                    // param1 and param2 are passed on unchanged.
                                    actors[k5].hit(effectX, effectY, effects[fx][5],
                                                        effects[fx][3] < 0 ? -1 : 1, effects[fx][6]);
                                    remove = true;
                                    break;
                                }
                            } else if (effects[fx][0] == 61448) // bomb
                            {
                                if (effectX >= targetX && effectX < targetX + targetW && effectY >= targetY
                                        && effectY < targetY + targetH && validTarget) {
                                    actors[k5].hit(effectX, effectY, effects[fx][5], effects[fx][3] < 0 ? -1 : 1, effects[fx][6]);
                                    if (!remove) {
                                        remove = true;
                                        exploded = true;
                                        blastX = effectX;
                                        blastY = effectY;
                                        hitActorsWithEffect(fx, k5);
                                    }
                                }
                            }
                        }
                        // A bomb that hit no actor explodes once on solid ground, even with no
                        // actor left.
                        if (effects[fx][0] == 61448 && !remove) {
                            int tileX = (effects[fx][1] >> 16) / 24;
                            int tileY = (effects[fx][2] >> 16) / 24;
                            if (tileX >= 0 && tileX < mapWidth && tileY >= 0
                                    && tileY < mapHeight
                                    && tileMap[tileX][tileY] != -1) {
                                // hit ground
                                hitActorsWithEffect(fx, -1);
                                remove = true;
                                blastX = effects[fx][1];
                                blastY = effects[fx][2];
                                exploded = true;
                            }
                        }
                    }
                    // Effects with bit 0x2000 test a box around the player's aim point. Normally
                    // rangeX is 5 pixels, spanning from aimX - rangeX to aimX + 1.5 × rangeX, with
                    // no vertical slack. The bomb uses 36 pixels across and 24 pixels above and
                    // below the player's box.
                    if (player.mode != 3
                            && (effects[fx][0] & 0x2000) != 0) {
                        int effectX = effects[fx][1];
                        int effectY = effects[fx][2];
                        int aimX = (player.posX + (player.aimOffset << 16))
                                + (player.anim.offsetX << 16);
                        int rangeX = 327680;
                        int rangeY = 0;
                        if (effects[fx][0] == 61448) {
                            rangeX = 2359296;
                            rangeY = 1572864;
                        }
                        boolean inRange = false;
                        if ((effectX >= aimX - rangeX && effectX < aimX + rangeX
                                + (rangeX >> 1)) && (effectY >= player.posY - rangeY
                                && effectY < player.posY + player.boxH + rangeY)) {
                            inRange = true;
                        }
                        // A bomb touches the player only on the frame it explodes; other effects
                        // act on contact. Only ids with bit 0x8000 call hit, but any effect that
                        // touches the player is removed.
                        if (inRange && effects[fx][0] == 61448
                                && remove || inRange && effects[fx][0] != 61448) {
                            if ((effects[fx][0] & 0x8000) != 0) {
                                player.hit(effectX, effectY, effects[fx][5],
                                                    effects[fx][3] < 0 ? -1 : 1, effects[fx][6]);
                            }
                            remove = true;
                        }
                    }
                    if (!remove) {
                        int screenX = effects[fx][1] >> 16;
                        int screenY = effects[fx][2] >> 16;
                        int type = effects[fx][0];
                        // Ids with any of bits 0xf00 survive up to cullMargin outside the screen;
                        // all others are removed as soon as they leave it.
                        if ((type & 0xf00) != 0) {
                            if (screenX < cameraX - cullMargin
                                    || screenX >= cameraX + Display2.width + cullMargin
                                    || screenY < cameraY - cullMargin
                                    || screenY >= cameraY + Display2.height + cullMargin) {
                                remove = true;
                            }
                        } else if (screenX < cameraX || screenX >= cameraX + Display2.width
                                || screenY < cameraY || screenY >= cameraY + Display2.height) {
                            remove = true;
                        }
                        // Ids 16391 and 40961 stop on a solid tile and throw 1 to 7 sparks. Each
                        // spark's dx is a random value under one pixel plus two pixels in the
                        // player's facing direction, and its dy points upward by up to four
                        // pixels.
                        if (effects[fx][0] == 16391 || effects[fx][0] == 40961) {
                            int tileX = (effects[fx][1] >> 16) / 24;
                            int tileY = (effects[fx][2] >> 16) / 24;
                            if (tileX >= 0 && tileX < mapWidth && tileY >= 0
                                    && tileY < mapHeight
                                    && tileMap[tileX][tileY] != -1) {
                                int hitX = effects[fx][1];
                                int hitY = effects[fx][2];
                                remove = true;
                                int sparks = Math.abs(random.nextInt() % 7) + 1;
                                for (int s = 0; s < sparks; s++) {
                                    addEffect(4099, 
                                              hitX, hitY,
                                              random.nextInt() % 65536
                                              + (player.facing > 0 ? 131072 : -131072),
                                              -Math.abs(random.nextInt() % 262144),
                                              0, 0);
                                }

                            }
                        }
                    }
                    if (!remove) {
                        fx++;
                        continue;
                    }
                    // When the removed bomb is the top entry, dropping effectTop is enough, and
                    // the loop ends because nothing lies above it.
                    if (effects[fx][0] == 61448 && fx == effectTop) {
                        effectTop--;
                        break;
                    }
                    System.arraycopy(effects[effectTop], 0, effects[fx], 0, 7);
                    effectTop--;
                }

                // The explosion is added after the pass, once per frame at the last blast
                // position, so it is first moved and tested next frame.
                if (exploded) {
                    stopSound();
                    triggerSound(2, false); // explosion
                    addEffect(9, blastX, blastY, 0, 0, 0, 0);
                }
                int oldCameraX = cameraX;
                int target;
                // Horizontal camera target: facing left, the player's box sits 12 pixels from the
                // right edge; facing right, 12 pixels from the left edge; in mode 3, centred.
                if (player.mode != 3) {
                    if (player.facing < 0) {
                        target = (player.posX >> 16)
                                - (Display2.width - 12 - (player.boxW >> 16));
                    } else {
                         target = (player.posX >> 16) - 12;
                    }
                } else {
                    target = (player.posX >> 16)
                            - ((Display2.width - (player.boxW >> 16)) >> 1);
                }
                // The camera covers a quarter of the remaining distance plus one pixel per frame,
                // then is clamped to the map width. Example: target 100 and cameraX 60 give delta
                // 40, so cameraX becomes 71.
                int delta = target - cameraX;
                cameraX += (delta >> 2) + 1;
                if (cameraX < 0) {
                    cameraX = 0;
                } else if (cameraX + Display2.width > pixelWidth) {
                    cameraX = pixelWidth - Display2.width;
                }
                // Keeps sceneryIndex at the first scenery point near the camera's left edge, so the
                // draw loop can start there and stop at the screen's right edge.
                if (oldCameraX > cameraX) {
                    while (sceneryIndex > 0
                            && sceneryPoints[sceneryIndex][0] + maxSpriteWidth >= cameraX) {
                        sceneryIndex--;
                    }
                } else if (oldCameraX < cameraX && MainMidlet.ready) {
                    while (sceneryIndex < sceneryPoints.length - 1
                            && sceneryPoints[sceneryIndex][0] + maxSpriteWidth < cameraX) {
                        sceneryIndex++;
                    }
                }
                // Vertical target: near the bottom of the map, the camera pins to the last screen.
                // Otherwise it centres the player's box, except within the top 24 pixels, where
                // the target is 24 pixels plus half the box height above the player.
                if (player.posY + player.boxH >> 16 >= pixelHeight
                        - ((Display2.height - (player.boxH >> 16)) >> 1)) {
                    target = pixelHeight - Display2.height;
                } else if (player.posY >> 16 >= 24) {
                    target = (player.posY >> 16)
                            - ((Display2.height - (player.boxH >> 16)) >> 1);
                } else {
                    target = (player.posY >> 16)
                            - 24
                            - (player.boxH >> 17);
                }
                delta = target - cameraY;
                // Same easing as on x. Only the bottom edge of the map is clamped here.
                cameraY += (delta >> 2) + 1;
                if (cameraY + Display2.height > pixelHeight) {
                    cameraY = pixelHeight - Display2.height;
                }
                break;
            }
            case 3: { // game over
                // stageTimer drops by the frame's milliseconds. At zero, name entry opens when the
                // score beats the lowest saved score; otherwise the main menu opens.
                stageTimer -= MainMidlet.tickMillis;
                if (stageTimer <= 0) {
                    state = 0;
                    if (score > MenuScreen.saveScores[MenuScreen.saveScores.length - 1]) {
                        menuId = 0;
                        setMenu(7);
                        MenuScreen.openKeyboard();
                    } else {
                        setMenu(0);
                    }
                }
                break;
            }
            case 4: { // wait for a key or touch
                // Bit 16 or any tap continues, and both are cleared so they do not carry over into
                // the menu.
                if ((MainMidlet.keyState & 16) != 0 || MainMidlet.tapPending) {
                    MainMidlet.keyState = 0;
                    MainMidlet.tapPending = false;
                    state = 0;
                    if (score > MenuScreen.saveScores[MenuScreen.saveScores.length - 1]) {
                        menuId = 0;
                        setMenu(7);
                        MenuScreen.openKeyboard();
                    } else{
                        setMenu(0);
                    }
                }
                break;
            }
            case 5: { // loading
                stageTimer = 0;
                topBanner = null;
                bottomBanner = null;
                MainMidlet.sleepMillis( 50L );
                int i1 = 0;
                try {
                    // Only empty slots are loaded, named back<world>_<layer> for the three layers.
                    // A failed load leaves the remaining layers null, and play starts anyway.
                    for (i1 = 0; i1 < 3; i1++) {
                        if (backgroundImages[i1] == null) { // only empty
                            backgroundImages[i1] = MainMidlet.loadImage
                                                      ( "back"
                                                      + Integer.toString(worldIndex) + "_" + i1 );
                        }
                    }
                    MainMidlet.lastFrameTime = System.currentTimeMillis();
                } catch (Exception ex) { }
                state = 2;
                break;
            }
            case 6: { // show briefing
                // The briefing is a menu screen, so state returns to 0; setMenu 10 frees the stage
                // and shows the text.
                state = 0;
                setMenu(10);
                break;
            }
        }
        MainMidlet.restartRequested = false;
    }

    /**
     * Draws the frame for the current state. In play the order is: background layers, scenery,
     * tiles, actors of stats class 4, the player, the other actors, the effects, then the HUD and
     * score, so later items cover earlier ones. When showProgress is set, the loading bar is drawn
     * on top and the flag is cleared.
     */
    public static void render() {
        switch (state) {
            case -3: {
                Display2.graphics.setColor(0);
                Display2.graphics.setClip(0, 0, Integer.MAX_VALUE,
                        Integer.MAX_VALUE);
                Display2.graphics.fillRect(0, 0, Integer.MAX_VALUE,
                        Integer.MAX_VALUE);
                break;
            }
            case -2:
            case -1: {
                drawBackground();
                break;
            }
            case 0: { // menu
                MenuScreen.paint();
                break;
            }
            case 1: { // level start
                Display2.graphics.setColor(0);
                Display2.graphics.setClip(0, 0, Display2.width, Display2.height);
                Display2.graphics.fillRect(0, 0, Display2.width, Display2.height);
                drawBackground();
                String s = MainMidlet.localize(levelNames[worldIndex]);
                MainMidlet.drawText( 0, Display2.graphics, s, (Display2.width >> 1),
                        MainMidlet.getFontHeight( 0 ), 17);
                s = new StringBuffer().append(levelText).append(" ").append(
                        Integer.toString(stageIndex + 1)).toString();
                MainMidlet.drawText( 0, Display2.graphics, s, Display2.width >> 1,
                                (MainMidlet.getFontHeight( 0 ) << 2), 17);
                break;
            }
            case 2: { // playing
                if (MainMidlet.frameReady) {
                    // With frameReady, the sky is filled, then three background strips scroll at a
                    // quarter, a half and two thirds of cameraX, each tiled across the screen. The
                    // worldColors entries fill the bands below the strips. An exception here skips
                    // the rest of the background for this frame.
                    Display2.graphics.setColor(worldColors[worldIndex][0]);
                    Display2.graphics.fillRect(0, 0, Display2.width,
                            Display2.height);
                    if (backgroundImages != null && backgroundImages[0] != null) {
                        try {
                            int farY = ((pixelHeight
                                    - backgroundImages[0].getHeight() - cameraY) >> 2);
                            int skyBottom;
                            if (worldIndex == 1) {
                                skyBottom = (pixelHeight
                                        - backgroundImages[1].getHeight() >> 1);
                            } else {
                                skyBottom = farY;
                            }
                            Display2.graphics.setColor(worldColors[worldIndex][0]);
                            Display2.graphics.fillRect(0, 0, Display2.width, skyBottom);
                            if (farY < (Display2.height - backgroundImages[0].getHeight())) {
                                backgroundImages[0].getHeight();
                            }
                            Display2.graphics.setColor(worldColors[worldIndex][1]);
                            Display2.graphics.fillRect(0, skyBottom, Display2.width,
                                    Display2.height);
                            // The first copy starts at the scroll offset modulo the image width,
                            // at or left of 0, and copies repeat until past the right edge.
                            // Example: cameraX 100 and width 64 give -25, so copies land at -25,
                            // 39, 103 and so on.
                            for (int bx = (-cameraX >> 2)
                                    % backgroundImages[0].getWidth(); bx < Display2.width; bx += backgroundImages[0]
                                    .getWidth()) {
                                Display2.graphics
                                        .drawImage(backgroundImages[0], bx, skyBottom, 20);
                            }

                            int halfCameraY = (cameraY >> 1);
                            int middleY;
                            if (worldIndex == 1) {
                                middleY = (pixelHeight
                                        - backgroundImages[1].getHeight() >> 1);
                            } else {
                                // In world 0 the middle strip moves up half as fast as the camera
                                // moves down and sits groundOffset above the screen bottom. In
                                // world 1 it stays at half of the map height minus its own height.
                                middleY = Display2.height
                                        - backgroundImages[1].getHeight()
                                        - groundOffset
                                        - halfCameraY;
                            }
                            Display2.graphics.setColor(worldColors[worldIndex][2]);
                            Display2.graphics.fillRect(0,
                                    middleY + backgroundImages[1].getHeight(),
                                    Display2.width, Display2.height);
                            for (int bx = (-cameraX >> 1)
                                    % backgroundImages[1].getWidth(); bx < Display2.width; bx += backgroundImages[1]
                                    .getWidth()) {
                                Display2.graphics
                                        .drawImage(backgroundImages[1], bx, middleY, 20);
                            }

                            int nearY;
                            if (worldIndex == 1) {
                                nearY = (pixelHeight
                                        - backgroundImages[2].getHeight() >> 1);
                            } else {
                                nearY = (pixelHeight
                                        - groundOffset
                                        - backgroundImages[2].getHeight() - cameraY);
                            }
                            if (backgroundImages[2] != null) {
                                for (int bx = ((-cameraX << 1) / 3)
                                        % backgroundImages[2].getWidth(); bx < Display2.width; bx += backgroundImages[2]
                                        .getWidth()) {
                                    Display2.graphics
                                            .drawImage(backgroundImages[2], bx,
                                                    nearY, 20);
                                }

                            }
                        } catch (Exception exception1) {
                        }
                    }
                }
                if (MainMidlet.ready) {
                    // Scenery starts at sceneryIndex and stops at the first point right of the
                    // screen, so the points must be sorted by x.
                    for (int i1 = sceneryIndex; i1 < sceneryPoints.length; i1++) {
                        SpriteAnimation spriteSet = spriteSets[worldIndex][sceneryPoints[i1][2]];
                        int sceneryX = sceneryPoints[i1][0] - cameraX;
                        int sceneryY = sceneryPoints[i1][1] - cameraY;
                        if (sceneryX >= Display2.width) {
                            break;
                        }

                        // The scenery height test is widened by twice cullMargin above, so tall
                        // sprites anchored above the screen still draw.
                        if (sceneryY + (cullMargin << 1) > 0 && sceneryY < Display2.height) {
                            spriteSet.draw(Display2.graphics, sceneryX, sceneryY, 0);
                        }
                    }
                }
                // Visible tiles run from one column and row before the camera's tile to three past
                // the view size, clamped to the map. Example: cameraX 100 gives firstCol 3 and
                // lastCol 6 + viewTileW.
                int firstCol = cameraX / 24 - 1;
                int lastCol = (firstCol + viewTileW) + 3;
                if (firstCol < 0) {
                    firstCol = 0;
                }
                if (lastCol > mapWidth) {
                    lastCol = mapWidth;
                }
                int firstRow = cameraY / 24 - 1;
                int lastRow = (firstRow + viewTileH) + 3;
                if (firstRow < 0) {
                    firstRow = 0;
                }
                if (lastRow > mapHeight) {
                    lastRow = mapHeight;
                }
                for (int col = firstCol; col < lastCol; col++) {
                    for (int row = firstRow; row < lastRow; row++) {
                        byte b;
                        if ((b = tileMap[col][row]) != -1) {
                            spriteSets[worldIndex][b].draw(Display2.graphics,
                                    col * 24 - cameraX, row * 24 - cameraY, 0);
                        }
                    }
                }

                // Actors of stats class 4 are drawn before the player and all others after, so the
                // player appears over the first group and under the second.
                for (int k3 = 0; k3 <= lastActorIndex; k3++) {
                    if (Actor.stats[actors[k3].kind][0] == 4) {
                        int actorX = actors[k3].posX >> 16;
                        int actorY = actors[k3].posY >> 16;
                        int actorW = actors[k3].boxW >> 16;
                        int actorH = actors[k3].boxH >> 16;
                        if (actorX + actorW >= cameraX - cullMargin
                                && actorX <= cameraX + Display2.width + cullMargin
                                && actorY + actorH >= cameraY - cullMargin
                                && actorY <= cameraY + Display2.height + cullMargin) {
                            actors[k3].draw(actorX - cameraX, actorY - cameraY);
                        }
                    }
                }

                player.draw((player.posX >> 16) - cameraX, (player.posY >> 16)
                        - cameraY);
                for (int l3 = 0; l3 <= lastActorIndex; l3++) {
                    if (Actor.stats[actors[l3].kind][0] != 4) {
                        int actorX = actors[l3].posX >> 16;
                        int actorY = actors[l3].posY >> 16;
                        int actorW = actors[l3].boxW >> 16;
                        int actorH = actors[l3].boxH >> 16;
                        if (actorX + actorW >= cameraX - cullMargin
                                && actorX <= cameraX + Display2.width + cullMargin
                                && actorY + actorH >= cameraY - cullMargin
                                && actorY <= cameraY + Display2.height + cullMargin) {
                            actors[l3].draw(actorX - cameraX, actorY - cameraY);
                        }
                    }
                }

                try {
                    if (MainMidlet.frameReady) {
                        // Effects are drawn only with frameReady, at positions converted to screen
                        // pixels. An exception ends effect drawing for this frame but still lets
                        // the HUD draw.
                        for (int i4 = 0; i4 <= effectTop; i4++) {
                            int ex = (effects[i4][1] >> 16) - cameraX;
                            int ey = (effects[i4][2] >> 16) - cameraY;
                            switch (effects[i4][0]) {
                                case 2: {
                                    String s2 = Integer.toString(effects[i4][5]); // score popup
                                    MainMidlet.drawText(0, Display2.graphics, s2, ex, ey, 33);
                                    break;
                                }
                                case 4096: {
                                    Display2.graphics.setColor(0xff0000);
                                    // Id 4096 draws a small red speck whose shape changes with the
                                    // pixel parity of its position.
                                    Display2.graphics.drawLine
                                                (ex - (ey & 1), ey, ex + 1, ey);
                                    Display2.graphics.drawLine
                                                (ex, ey + 1, ex + (ex & 1), ey + 1);
                                    Display2.graphics.drawLine
                                                (ex - (ex & 1), ey - 1, ex, ey - 1);
                                    break;
                                }
                                case 4099: { // spark
                                    Display2.graphics.setColor( random.nextInt() > 0 
                                                              ? 0xFFFF00 : 0xE0E000);
                                    Display2.graphics.drawLine(ex, ey, ex, ey);
                                    Display2.graphics.setColor(0xFF3000);
                                    Display2.graphics.drawLine(ex, ey + 1, ex, ey + 1);
                                    break;
                                }
                                case 9: { // explosion
                                    // Every explosion draws the shared slot-2 animation 42 at the
                                    // common explosionTimer frame.
                                    spriteSets[2][42].draw(Display2.graphics, ex, ey, explosionTimer);
                                    break;
                                }
                                case 16391: {
                                    int spriteId;
                                    // The sprite is picked by the sign of dx, so it faces the
                                    // direction of travel.
                                    if (effects[i4][3] > 0) {
                                        spriteId = 69; // by direction
                                    } else {
                                        spriteId = 70; // by direction
                                    }
                                    spriteSets[2][spriteId].draw(Display2.graphics, ex, ey, 0);
                                    break;
                                }
                                case 40961: {
                                    spriteSets[2][43].draw(Display2.graphics, ex, ey, 0);
                                    break;
                                }
                                case 61448: { // bomb
                                    int spriteId;
                                    if (effects[i4][3] > 0) {
                                        spriteId = 67; // by direction
                                    } else {
                                        spriteId = 68; // by direction
                                    }
                                    spriteSets[2][spriteId].draw(Display2.graphics, ex, ey, 0);
                                    break;
                                }
                            }
                        }

                    }
                } catch (Exception ex) { }

                // HUD
                drawHud(Display2.graphics, 0, 0, player.health,
                        Actor.stats[0][1]);
                // The score is drawn right-aligned (anchor TOP|RIGHT) against the screen edge,
                // over sprite 63 of slot 2.
                if (MainMidlet.frameReady) {
                    String s6 = Integer.toString(score);
                    spriteSets[2][63].draw(Display2.graphics, Display2.width,
                            0, 0);
                    MainMidlet.drawText( 0, Display2.graphics, s6, Display2.width - 3, 1, 24);
                }
                break;
            }
            case 3: { // game over
                // The game-over screen draws alternating black and coloured lines from the top,
                // growing as stageTimer falls. Example: stageTimer 3000 on a 320-pixel screen
                // gives 2000 × 320 / 4000 = 160 rows.
                int rows = (5000 - stageTimer) * Display2.height / 4000;
                for (int j1 = 0; j1 <= rows; j1++) {
                    Display2.graphics.setColor((j1 & 1) == 0 ? 0 : 0x5B6427);
                    Display2.graphics.drawLine(0, j1, Display2.width, j1);
                }

                int textX = (Display2.width >> 1);
                int textY = Display2.height - MainMidlet.getFontHeight( 0 ) >> 1;
                MainMidlet.drawText( 0, Display2.graphics, gameOverText, textX, textY, 17);
                break;
            }
        }
        if (showProgress) {
            Display2.graphics.setClip(0, 0, Display2.width, Display2.height);
            Display2.graphics.setColor(MainMidlet.progressColor);
            // The bar count is the share of steps done, scaled to the bar height and divided by 4,
            // because each bar takes 4 pixels. Example: height 40 and 4 of 8 steps give 20 >> 2 =
            // 5 bars, stacked upward from the bottom.
            int i = (MainMidlet.progressHeight * MainMidlet.stepIndex) / MainMidlet.stepLimit >> 2;
            for (int k = 0; k < i; k++) {
                Display2.graphics.fillRect(MainMidlet.progressX, MainMidlet.progressY
                        + MainMidlet.progressHeight - (k << 2), MainMidlet.progressWidth, 2);
            }
            Display2.graphics.setColor(MainMidlet.progressBorderColor);
            Display2.graphics.drawRect(MainMidlet.progressX - 1, MainMidlet.progressY,
                    MainMidlet.progressWidth + 1, MainMidlet.progressHeight + 2);
            showProgress = false;
        }
    }

    /**
     * Tests an actor against every solid tile in its bounding box extended by one tile each way,
     * then against the map's bounds.
     */
    private static void resolveTiles(Actor lg) {
        // Tile coordinates are the 16.16 position divided by 24, with the fraction shifted away.
        // Example: posX of 100 pixels (6553600) gives 273066 >> 16 = 4.
        int firstCol = (lg.posX / 24) >> 16;
        int lastCol = ((lg.posX + lg.boxW) / 24) >> 16;
        int firstRow = (lg.posY / 24) >> 16;
        int lastRow = ((lg.posY + lg.boxH) / 24) >> 16;

        for (int row = firstRow - 1; row <= lastRow + 1; row++) {
            if (row < 0 || row >= mapHeight) {
                continue;
            }
            for (int i = firstCol - 1; i <= lastCol + 1; i++) {
                if (i >= 0 && i < mapWidth && tileMap[i][row] != -1) {
                    resolveTile(lg, i, row);
                }
            }

        }
        // After all tiles, x 0 and pixelWidth are passed as the side limits and pixelHeight as the
        // floor.
        lg.slide(0, 0, 0, 32768, null);
        lg.slide(pixelWidth << 16, 0, 0, 32768, null);
        lg.slideVertical(pixelHeight << 16, 0, 0, 0, 20480, null);
    }

    /**
     * Collides an actor with the run of adjacent solid tiles on row my that contains tile (mx,
     * my), treating the run as one 24-pixel-tall block. Moving right passes the run's left edge to
     * slide, otherwise its right edge. Falling passes the top to slideVertical, otherwise the
     * bottom. Returns true if any of these calls returned true.
     */
    private static boolean resolveTile(Actor lg, int mx, int my) {
        int firstCol = mx;
        int lastCol = mx;
        // extend the solid run to the left
        for (; firstCol > 0
                && tileMap[firstCol - 1][my] != -1; firstCol--) {
        }
        // and to the right
        for (; lastCol < mapWidth - 1
                && tileMap[lastCol + 1][my] != -1; lastCol++) {
        }

        // Edges are in 16.16; 1572864 is 24 << 16. Example: tiles 3 to 5 solid on the row with mx
        // 4 give left 72 and right 144 pixels.
        int left = firstCol * 24 << 16;
        int right = lastCol * 24 + 24 << 16;
        int top = my * 24 << 16;
        int bottom = top + 1572864;
        boolean flag = false;

        // With passThroughWalls on, the player (kind 0) skips side and ceiling collision and only
        // lands on tiles.
        if (!passThroughWalls || lg.kind != 0) {
            if (lg.velX > 0) {
                flag |= lg.slide(left, top, bottom, 32768, null);
            } else {
                flag |= lg.slide(right, top, bottom, 32768, null);
            }
        }
        if (lg.velY > 0) {
            flag |= lg.slideVertical(top, left, right, 0, 20480, null);
        } else if (!passThroughWalls || lg.kind != 0) {
            flag |= lg.slideVertical(bottom, left, right, 0, 20480, null);
        }
        return flag;
    }

    /**
     * Appends an effect at effectTop + 1. When all 300 rows are in use, the effect is dropped
     * silently. Coordinates and speeds are 16.16 fixed-point.
     */
    public static void addEffect(int id, int x, int y, int dx, int dy,
            int param1, int param2) {
        if (effectTop >= effects.length - 1) {
            return;
        }
        effectTop++;
        effects[effectTop][0] = id;
        effects[effectTop][1] = x;
        effects[effectTop][2] = y;
        effects[effectTop][3] = dx;
        effects[effectTop][4] = dy;
        effects[effectTop][5] = param1;
        effects[effectTop][6] = param2;
    }

    /**
     * Switches MenuScreen to menu ndx. It records the old menu in previousMenuId, resets scrolling
     * and selection, localizes the item labels and clears the option lists. It then sets each
     * menu's options, titles and screen mode, and finally sizes the rows and panel for the screen
     * height. Menus at or beyond menuItems.length have no item list.
     */
    private static void setMenu(int ndx) {
        previousMenuId = menuId;
        menuId = ndx;
        int selected = 0;
        // The main menu opens on its second entry; every other menu opens on its first.
        if (menuId == 0) {
            selected = 1;
        }
        MenuScreen.scrollOffset = 0;
        MenuScreen.selectedIndex = selected;
        MainMidlet.sleepMillis( 50L );
        if (menuId == 0) {
            menuMusicPending = true;
        }
        // Null entries stay null instead of being localized.
        if (menuId < menuItems.length) {
            MenuScreen.itemLabels = new String[menuItems[menuId].length];
            for (int j = 0; j < menuItems[menuId].length; j++) {
                if (menuItems[menuId][j] != null) {
                    MenuScreen.itemLabels[j] = MainMidlet.localize(menuItems[menuId][j]);
                } else {
                    MenuScreen.itemLabels[j] = null;
                }
            }
        } else {
            MenuScreen.itemLabels = null;
        }
        for (int i = 0; i < MenuScreen.itemOptions.length; i++) {
            MenuScreen.itemOptions[i] = null;
        }
        MenuScreen.screenState = 1;
        MenuScreen.titleLines = null;
        switch (menuId) {
            case 1: { // settings
                String[] labels = {
                    MainMidlet.localize("ON"), MainMidlet.localize("OFF")
                };
                if (Settings.soundSupported) {
                    MenuScreen.itemOptions[0] = labels;
                    MenuScreen.optionIndex[0] = Settings.soundOn ? 0 : 1;
                }
                if (Settings.vibraSupported) {
                    int j = 0;
                    if (Settings.soundSupported) {
                        j = 1;
                    }
                    MenuScreen.itemOptions[j] = labels;
                    MenuScreen.optionIndex[j] = Settings.vibraOn ? 0 : 1;
                }
                break;
            }
            case 2: { // level select
                int i = 0;
                int j = 0;
                // Lists the present worlds up to the last started one and selects the last. The
                // stages run from 1 to savedStage + 1, and the last is selected.
                for (int ii = 0; ii <= savedWorld; ii++) {
                    if ((levelMask & 1 << ii) != 0) {
                        i++;
                    }
                }
                String[] levels = new String[i];
                for (int ii = 0; ii <= savedWorld; ii++) {
                    if ((levelMask & 1 << ii) != 0) {
                        levels[j++] = MainMidlet.localize(levelNames[ii]);
                    }
                }
                MenuScreen.itemOptions[1] = levels;
                MenuScreen.optionIndex[1] = levels.length - 1;
                String[] stages = new String[savedStage + 1];
                for (int ii = 0; ii <= savedStage; ii++) {
                    stages[ii] = Integer.toString(ii + 1);
                }
                MenuScreen.itemOptions[2] = stages;
                MenuScreen.optionIndex[2] = savedStage;
                break;
            }
            
            case 3: { // enable sound question
                menuMusicPending = false;
                MenuScreen.titleLines = soundOnLabels;
                // The question opens on YES when sound is already on, otherwise on NO.
                MenuScreen.selectedIndex = Settings.soundOn ? 0 : 1;
                break;
            }
            case 4: { // new game
                MenuScreen.titleLines = confirmRestartLabels;
                break;
            }
            case 5: { // HELP
                MainMidlet.sleepMillis( 50L ); 
                // Help text is wrapped 20 pixels narrower than the screen into wrappedLines, which
                // the text screen, screenState 3, displays.
                MainMidlet.wrapText(MainMidlet.localize("__STORY"), Display2.width - 20, 0, false);
                MenuScreen.titleLines = new String[1];
                MenuScreen.titleLines[0] = MenuScreen.helpLabel;
                MenuScreen.screenState = 3;
                MenuScreen.confirmed = false;
                break;
            }
            case 6: {
                MenuScreen.itemLabels = MenuScreen.saveNames;
                MenuScreen.screenState = 2;  // HIGHSCORES view
                MenuScreen.confirmed = false;
                break;
            }
            case 7: { // keyboard
                MainMidlet.showScreen("top", 0, 0, true);
                break;
            }
            case 8: { // about
                MainMidlet.sleepMillis( 50L );
                // About text: the name and version from the MIDlet's application properties,
                // upper-cased, followed by the about resource text.
                MainMidlet.wrapText(  (((MIDlet) MainMidlet.instance).getAppProperty("MIDlet-Name")
                                   + "\n" + MainMidlet.localize("VERSION")
                                   + ": " + ((MIDlet)
                           MainMidlet.instance).getAppProperty("MIDlet-Version")
                          + "\n\n").toUpperCase() + MainMidlet.readResourceString( "__ABOUT" ),
                          Display2.width - 20, 0, true);
                MenuScreen.titleLines = new String[1];
                MenuScreen.titleLines[0] = MenuScreen.aboutLabel;
                MenuScreen.screenState = 3;
                MenuScreen.confirmed = false;
                break;
            }
            case 9: {
                MainMidlet.sleepMillis( 50L );
                MenuScreen.screenState = 3;
                MenuScreen.confirmed = false;
                break;
            }
            case 10: { // briefing
                // The briefing frees the stage map, the actors and the backgrounds. stageIndex -1
                // selects the opening briefing; otherwise the briefing numbered worldIndex + 1 is
                // shown.
                tileMap = null;
                actors = null;
                for (int i = 0; i < 3; i++) {
                    backgroundImages[i] = null;
                }
                MainMidlet.sleepMillis( 50L );
                MainMidlet.showScreen("top", 0, 0, true);
                if (stageIndex == -1) {
                    MainMidlet.wrapText( MainMidlet.localize("__BRIF0"), Display2.width - 20, 0, false);
                } else {
                    MainMidlet.wrapText( MainMidlet.localize("__BRIF" + (worldIndex + 1)), Display2.width - 20, 0, false);
                }
                MenuScreen.titleLines = new String[1];
                MenuScreen.titleLines[0] = MenuScreen.briefingLabel;
                MenuScreen.screenState = 5;
                MenuScreen.confirmed = false;
                break;
            }
        }
        // Clearing keyState stops the key that opened this menu from acting inside it.
        MainMidlet.keyState = 0;
        // Screens under 208 pixels get a 107-pixel panel (94 under 128). Except on the high-score
        // list, rows are centred: gap is half the space left after the borders and rows. Example:
        // panel 107, borderWidth 5 and six rows of 13 give (97 - 78) >> 1 = 9.
        if (Display2.height < 208) {
            MenuScreen.panelHeight = 107;
            if (Display2.height < 128) {
                MenuScreen.panelHeight = 94;
            }
            if (menuId == 6) {
                MenuScreen.rowHeight = 12;
                MenuScreen.gap = 0;
            } else {
                MenuScreen.rowHeight = 13;
                MenuScreen.gap = 10;
                if (MenuScreen.itemLabels != null) {
                    MenuScreen.gap = ((MenuScreen.panelHeight - (MenuScreen.borderWidth << 1))
                                                              - MenuScreen.itemLabels.length * MenuScreen.rowHeight) >> 1;
                }
            }
        } else {
            // Taller screens pick panel and row heights in bands split at 240 and 360 pixels; the
            // high-score list uses shorter rows.
            if (Display2.height < 240) {
                MenuScreen.panelHeight = 130;
                if (menuId == 6) {
                    MenuScreen.rowHeight = 14;
                } else {
                    MenuScreen.rowHeight = 16;
                }
            } else {
                if (Display2.height < 360) {
                    MenuScreen.panelHeight = 180;
                    if (menuId == 6) {
                        MenuScreen.rowHeight = 16;
                    } else {
                        MenuScreen.rowHeight = 18;
                    }
                } else {
                    MenuScreen.panelHeight = 260;
                    if (menuId == 6) {
                        MenuScreen.rowHeight = 24;
                    } else {
                        MenuScreen.rowHeight = 28;
                    }
                }
            }
        }
    }

    /**
     * Plays a sound through Settings unless blockTimer is running, or the player is in mode 3
     * during play, in which case only sound 5 still plays. looped is passed for both of the last
     * two arguments.
     */
    public static void triggerSound(int soundId, boolean looped) {
        if ((player.mode == 3 && state == 2 && soundId != 5)
                || blockTimer > 0) {
            return;
        }
        Settings.play(soundId, looped, looped);
    }

    public static void stopSound() {
        Settings.stop( true );
    }

    /**
     * Draws the health bar, the weapon icons and the ammo counts. Taps on the icons become key
     * bits: 8192 on the slot-2 animation 48 area and 32 on the current weapon's icon. Empty items
     * blink using animFrame.
     */
    private static void drawHud(Graphics g, int x, int y, int health,
            int maxHealth) {
        SpriteAnimation anim;
        (anim = spriteSets[2][44]).draw(g, x, y, 0);
        // At or below a quarter of maximum health, the fill shows only while animFrame is over 10,
        // so it blinks. Its width scales the full bar frame: health 30 of 100 with a 60-pixel
        // frame gives 18 pixels, and at least one pixel is always drawn.
        if (health > maxHealth >> 2 || animFrame > 10) {
            int barWidth = 0;
            try {
                int frame = anim.frameParts[1][2] & 0x7fff;
                barWidth = (health * tileFrames[2][frame].width) / maxHealth;
            } catch (Exception exception1) {
            }
            if (barWidth <= 0) {
                barWidth = 1;
            }
            anim.drawFrame(g, x, y, 1, barWidth);
        }
        boolean flag = false;
        if (player.ammo[3] == 0) {
            flag = true;
        }
        if (player.weapon == 2 || player.weapon == 3) {
            anim = spriteSets[2][48];
            int j;
            // Animation 48 is drawn at frame ammoCaps[3] + ammo[3]. When ammo[3] is 0, it blinks
            // instead.
            if ((j = Actor.ammoCaps[3] + player.ammo[3]) > 0
                    && !flag || flag && animFrame > 10) {
                anim.draw(g, x, y, j);
            }
            if (MainMidlet.tapPending && MainMidlet.pointerX >= x + anim.minX
                    && MainMidlet.pointerX <= ((x + anim.minX) + anim.width)
                    && MainMidlet.pointerY >= (y + anim.minY)
                    && MainMidlet.pointerY <= ((y + anim.minY) + anim.height)) {
                MainMidlet.keyState = 8192;
            }
        }
        int ammo = player.ammo[player.weapon];
        int cap = Actor.ammoCaps[player.weapon];
        if (player.weapon == 0) {
            anim = spriteSets[2][47];
        } else if (player.weapon == 1) {
            anim = spriteSets[2][46];
        } else if (player.weapon == 2 || player.weapon == 3) {
            anim = spriteSets[2][45];
            ammo = player.ammo[2];
            cap = Actor.ammoCaps[2];
        }
        // The weapon icon shows when the weapon has ammo or no cap, and blinks when a capped
        // weapon is empty. Weapons 2 and 3 share icon 45 and weapon 2's counts.
        if (ammo > 0 || ammo == 0 && cap == 0 || ammo == 0 && animFrame > 10
                && cap > 0) {
            anim.draw(g, x, y, 0);
            if (MainMidlet.tapPending && MainMidlet.pointerX >= x + anim.minX
                    && MainMidlet.pointerX <= ((x + anim.minX) + anim.width)
                    && MainMidlet.pointerY >= (y + anim.minY)
                    && MainMidlet.pointerY <= ((y + anim.minY) + anim.height)) {
                MainMidlet.keyState = 32;
            }
        }
        // Counts are drawn to the right of icon 45 and below icon 47's height: the ammo as "#n"
        // with the cap in brackets underneath.
        int textY = y + spriteSets[2][47].height;
        SpriteAnimation anim2 = spriteSets[2][45];
        int textX = 2 + x + anim2.width + anim2.minX;
        int shown = player.ammo[player.weapon];
        if (player.weapon == 3) {
            shown = player.ammo[2];
        }
        MainMidlet.drawText( 0, Display2.graphics, "#" + shown, textX, textY, 20);
        int capY = textY + ((MainMidlet.getFontHeight( 0 ) >> 1) + 
                         (MainMidlet.getFontHeight( 0 ) >> 4) * 3);
        int shownCap;
        if (player.weapon == 3) {
            shownCap = Actor.ammoCaps[2];
        } else {
            shownCap = Actor.ammoCaps[player.weapon];
        }
        MainMidlet.drawText( 0, Display2.graphics, 
                new StringBuffer().append("(").append(shownCap).append(")").toString(), textX,
                capY, 20);
    }

    /**
     * With a top banner loaded, fills the screen with bgColor and draws it centred vertically, or
     * draws it at the top with the bottom banner at the bottom edge. With no banner and a state
     * other than -2, draws a line on every second row. In state -2, or with only a bottom banner,
     * nothing is drawn.
     */
    public static void drawBackground() {
        if (bottomBanner != null || topBanner != null || state == -2) {
            if (topBanner != null) {
                Display2.graphics.setColor(bgColor);
                Display2.graphics.setClip(0, 0, Display2.width, Display2.height);
                Display2.graphics.fillRect(0, 0, Display2.width, Display2.height);
                if (bottomBanner == null) {
                    Display2.graphics.drawImage(topBanner, Display2.width >> 1,
                            Display2.height - topBanner.getHeight() >> 1, 17);
                } else {
                    Display2.graphics.drawImage(topBanner, Display2.width >> 1, 0, 17);
                    Display2.graphics.drawImage(
                            bottomBanner,
                            Display2.width >> 1,
                            Display2.height - bottomBanner.getHeight(), 17);
                }
            }
        } else {
            Display2.graphics.setColor(0x5B6427);
            for (int i = 0; i < Display2.height; i += 2) {
                Display2.graphics.drawLine(0, i, Display2.width, i);
            }

        }
    }

    /**
     * Moves to the next stage, or to stage 0 of the next world after a world's last stage. Past
     * the last entry of stageCounts, it ends the run: name entry when the score beats the lowest
     * saved score, otherwise the main menu. The score carries over between stages.
     */
    public static void advanceStage() {
        int nextStage = stageIndex + 1;
        int nextWorld = worldIndex;
        if (nextStage >= stageCounts[worldIndex]) {
            nextWorld = worldIndex + 1;
            nextStage = 0;
            if (nextWorld >= stageCounts.length) {
                state = 0;
                if (score > MenuScreen.saveScores[MenuScreen.saveScores.length - 1])
                {
                    menuId = 0;
                    setMenu(7);
                    MenuScreen.openKeyboard();
                } else {
                    setMenu(0);
                }
                return;
            }
        }
        startStage(nextWorld, nextStage, false);
    }

    /**
     * Splash damage: hits every live actor whose box, grown by 24 pixels on each side, contains
     * the effect's point, skipping index exclude unless it is -1. The hit is reported at the
     * actor's left edge and vertical middle, with the effect's direction sign and parameters.
     */
    private static void hitActorsWithEffect(int effectIndex, int exclude) {
        int x1 = effects[effectIndex][1];
        int y1 = effects[effectIndex][2];
        for (int i = 0; i <= lastActorIndex; i++) {
            int x2 = actors[i].posX;
            int y2 = actors[i].posY;
            int w = actors[i].boxW;
            int h = actors[i].boxH;
            if (i == exclude && exclude != -1) {
                continue;
            }
            if (x1 >= x2 - 1572864 && x1 < (x2 + w) + 1572864
                    && y1 >= y2 - 1572864 && y1 < (y2 + h) + 1572864) {
                actors[i].hit(x2, y2 + (h >> 1),
                        effects[effectIndex][5], effects[effectIndex][3] < 0 ? -1 : 1,
                        effects[effectIndex][6]);
            }
        }
    }
    
    /**
     * One image per parallax layer: far, middle and near. They are nulled on stage start and
     * briefing, and reloaded in the loading state.
     */
    public static Image[] backgroundImages;
    /**
     * For each world: the sky colour, the colour below the far strip and the colour below the
     * middle strip.
     */
    public static final int[][] worldColors = { { 0x88A3CE, 0x6E8778, 0x96A08E }, { 0x2D2C21, 0, 0x3D3629 } };

}
