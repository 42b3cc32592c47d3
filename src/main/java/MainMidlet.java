/*
 * Runs a game as a MIDlet: startApp starts a thread whose run method caches the strings from
 * res.dat, shows the splash screens, reads tuning parameters, loads a bitmap font, initialises the
 * menus and the game, then calls GameMain.update at a fixed tick until running is cleared. All
 * state is static and shared with the rest of the program through static helpers for loading
 * resources, looking up localized strings and parameters, drawing and measuring bitmap text, and
 * wrapping text into wrappedLines. The constructor must set instance before any resource is
 * opened. The string table must be filled before localize or the parameter readers are used.
 */
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class MainMidlet
      extends MIDlet
      implements Runnable
{
  /**
   * When true, wrapText cuts words that do not fit and adds a trailing '-'; run replaces it with
   * the "_BW" parameter.
   */
  private static boolean hyphenate = true;

  public void startApp()
  {
    AppLoader.attach( this );
    // running separates a first start from a resume after pauseApp. Only a resume touches canvas,
    // which run creates, and only once run has created it.
    if( !running )
    {
      gameThread = new Thread( this );
      gameThread.start();
      running = true;
    } else
    {
      Display.getDisplay( this ).setCurrent( canvas );
      if( canvas != null )
        canvas.showNotify();
    }
  }


  /**
   * Calls hideNotify on the canvas before clearing the current displayable, so the canvas is told
   * while it is still shown.
   */
  public void pauseApp()
  {
    if( canvas != null )
      canvas.hideNotify();
    Display.getDisplay( this ).setCurrent( null );
  }


  /**
   * Clearing running makes run's loop exit after its current tick, and run then stops the sound,
   * saves records and calls notifyDestroyed itself.
   */
  public void destroyApp( boolean b )
  {
    AppLoader.shutdown();
    running = false;
    GameMain.stopSound();
    MenuScreen.release();
    Settings.close();
  }

  /**
   * lastFrameTime is the planned wake time of the previous tick. tickMillis is the target frame
   * period. When the time since lastSleepTime exceeds tickMillis plus timeLimitMillis,
   * onIdleTimeout is called. splashMillis is the minimum time each splash screen is shown.
   */
  public static long lastFrameTime, lastSleepTime, tickMillis = 30, timeLimitMillis = 3000, splashMillis = 2000, minSleepMillis = 1;
  /**
   * paused makes the main loop only sleep one tick per pass. wapMode is read from the "WAP"
   * parameter.
   */
  public static boolean running = false, paused = false, wapMode = false, restartRequested = false, ready = true;

  /**
   * Progress bar geometry, which run resets to a 2-pixel vertical bar near the right edge.
   * stepIndex counts advanceStep calls, capped at stepLimit.
   */
  public static int progressX, progressY = 0, progressWidth = 100, progressHeight = 6, progressColor = 0x5B6427, progressBorderColor = 0,
          stepIndex = 0, stepLimit = 0, soundVolume = 100, soundVbr = 1;

  // Called when a frame came far too late (e.g. after the device was suspended)
  public static final void onIdleTimeout()
  {
    // The menu restarts its music unless menu 3 is open.
    if( GameMain.menuId != 3 )
      GameMain.menuMusicPending = true;
    GameMain.stopSound();
    // Only in state 2 is keyState forced to 512.
    if( GameMain.state == 2 )
      keyState = 512;
  }

  /**
   * The load time counts toward minMillis because the clock starts before loading. For example,
   * with minMillis 2000 and 500 ms spent loading, it sleeps 1500 ms. If loading throws, it returns
   * at once. If the image is missing, loadImage returns null, so there is no redraw and no wait.
   */
  public static void showScreen(String key, int minMillis, int bgColor, boolean withTitle)
  {
    long startMillis = System.currentTimeMillis();
    try
    {
      GameMain.topBanner = loadImage( key );
      if( withTitle )
        GameMain.bottomBanner = loadImage( "title" );
      GameMain.bgColor = bgColor;
    } catch( Exception e )
    {
      return;
    }
    if( GameMain.topBanner != null )
    {
      canvas.redraw();
      long elapsed;
      if( ( elapsed = System.currentTimeMillis() - startMillis ) < minMillis )
        try
        {
          Thread.sleep( minMillis - elapsed );
        } catch( InterruptedException e )
        {
        }
    }
  }

  public static void advanceStep()
  {
    GameMain.showProgress = true;
    // stepIndex never passes stepLimit: with a limit of 10, an eleventh call leaves it at 10 but
    // still redraws.
    if( stepIndex < stepLimit )
      stepIndex++;
    canvas.redraw();
  }


  public void run()
  {
    readResourceString( null ); // load all strings
    canvas = new Display2();
    // GameMain.state steps through -3, -2 and -1 during startup before initGame runs.
    GameMain.state = -3;
    Display.getDisplay( instance ).setCurrent( canvas );
    sleepMillis( 200 );
    canvas.redraw();
    GameMain.state = -2;
    canvas.init();
    try
    {
      // "_ProvColor" is removed from the table once read, like every parameter key starting with
      // "_". topBanner is cleared between screens so each screen loads its own image.
      showScreen( "prov", (int) splashMillis, getIntParam( "_ProvColor", 0 ), false );
      GameMain.topBanner = null;
      showScreen( "logo", (int) splashMillis, 0, false );
      GameMain.topBanner = null;
      showScreen( "top", 0, 0, true );
      GameMain.state = -1;
      // Bar spans from y = 10 to 10 pixels above the bottom, 5 pixels from the right edge.
      progressWidth = 2;
      progressHeight = Display2.height - 20;
      progressY = 10;
      progressX = Display2.width - 5;
      stepLimit = 10;
      stepIndex = 0;
      try
      {
        // If "_BW" is absent, getBoolParam falls back to "BW". Either way, the current value is
        // kept as the default.
        hyphenate = getBoolParam( "_BW", hyphenate );
        // The assignment inside the condition stores the flag and also chooses between the system
        // font and the bitmap strips in "font".
        if( useSystemFont = getBoolParam( "_DFVAL", useSystemFont ) )
        {
          fontColor = getIntParam( "_DFT", fontColor );
          fontShadowColor = getIntParam( "_DFF", fontShadowColor );
          Display2.graphics.setFont( Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL ) );
        } else
          loadFontData( "font" );

      } catch( Exception e )
      {
      }
      advanceStep();

      // The first exception here skips every later step, including GameMain.initGame, yet the
      // frame loop below still runs.
      try
      {
        soundVolume = getIntParam( "SND_VOLUME", soundVolume );
        tickMillis = getIntParam( "TICK", (int) tickMillis );
        // With maxRedraws 0, every tick redraws the canvas. With 2, every third tick redraws, and
        // the other ticks only call GameMain.render in state 2.
        maxRedraws = getIntParam( "MAXRDR", 0 );
        timeLimitMillis = getIntParam( "LIMIT", (int) timeLimitMillis );
        soundVbr = getIntParam( "SND_VBR", 1 );
        wapMode = getBoolParam( "WAP", wapMode );

        MenuScreen.keyChars = localize( "_ALPHABET" );
        MenuScreen.initialize();
        advanceStep();
        GameMain.initGame();
      } catch( Exception e )
      {
      }
      lastFrameTime = System.currentTimeMillis();
      for( ; running; )
      {
        if( paused )
        {
          sleepMillis( tickMillis );
          continue;
        }
        GameMain.update();
        Thread.yield();

        // frameReady is true only on ticks that call canvas.redraw.
        if( ++frameCounter > maxRedraws )
        {
          frameReady = true;
          canvas.redraw();
          frameCounter = 0;
        } else
        {
          frameReady = false;
          if( GameMain.state == 2 )
            GameMain.render();
        }
        long now = System.currentTimeMillis();
        // lastFrameTime holds the previous planned wake time, so sleep is the part of the tick not
        // yet used. With tickMillis 30 and 12 ms of work, it sleeps 18 ms. With 40 ms of work, the
        // result is -10, which is clamped to minSleepMillis.
        long sleep = tickMillis - ( now - lastFrameTime );
        // lastSleepTime is also updated by sleepMillis, so this measures the stall since any
        // sleep. With the defaults, a gap of more than 3030 ms makes sinceSleep fall below -3000
        // and triggers onIdleTimeout.
        long sinceSleep = tickMillis - ( now - lastSleepTime );
        if( sleep < minSleepMillis )
          sleep = minSleepMillis;
        Thread.sleep( sleep );
        lastSleepTime = lastFrameTime = now + sleep;
        if( sinceSleep < -timeLimitMillis )
          onIdleTimeout();
      }

    } catch( Exception e )
    {
    }
    // Reached when running turns false or when any exception escapes startup or the loop,
    // including an interrupted sleep.
    GameMain.stopSound();
    MenuScreen.saveRecords();
    Settings.close();
    gameThread = null;
    notifyDestroyed();
  }

  public static DataInputStream openResource( String name )
  {
    // The leading "/" resolves the name from the root of the application's resources. The
    // DataInputStream constructor does not check its argument, so a missing resource only fails on
    // the first read.
    DataInputStream dStream = new DataInputStream( ( instance.getClass().getResourceAsStream( "/" + name ) ) );
    // Goes through sleepMillis, which also runs gc and updates lastSleepTime.
    sleepMillis( 1 );
    return dStream;
  }

  public static Image loadImage( String name )
  {
    Image image = null;
    String extensions[] =
            {
                    ".png"
            };
    // Tries each extension until one image loads. A failure on all of them returns null instead of
    // throwing.
    for( int extIdx = 0; extIdx < extensions.length && image == null; extIdx++ )
    {
      try
      {
        image = Image.createImage( "/" + name + extensions[ extIdx ] );
      } catch( Exception e )
      {
      }
    }
    sleepMillis( tickMillis );
    return image;
  }

  /**
   * gc, yield, sleep, then stamp lastSleepTime after waking, so time spent in loading calls that
   * sleep here is not counted as a stall by the main loop.
   */
  public static void sleepMillis( long sleepMillis )
  {
    System.gc();
    try
    {
      Thread.yield();
      Thread.sleep( sleepMillis );
    } catch( Exception exception )
    {
    }
    lastSleepTime = System.currentTimeMillis();
  }

  public MainMidlet()
  {
    // Set before startApp so static helpers such as openResource can reach the class through
    // instance.
    instance = this;
  }

  /**
   * Font tables are indexed by font and then by strip. A strip is one image holding several
   * characters side by side.
   */
  private static Image[][] glyphImages;
  /**
   * glyphOffsets gives the x position of each character inside its strip image, as running sums of
   * the widths.
   */
  private static int[][][] glyphOffsets;
  private static byte[][][] glyphWidths;
  private static String[][] glyphChars;
  private static int[][] glyphSpacing;
  private static boolean useSystemFont = false;
  private static int fontColor = 0, fontShadowColor = 0;
  /**
   * maxGlyphWidth is also used as the width of a space. glyphHeights holds the tallest strip of
   * each font.
   */
  private static byte[] maxGlyphWidth, glyphHeights;

  public static void loadFontData( String fontList )
  {
    // Each ".dat" file starts with a strip count byte. Each strip then has a short length followed
    // by image bytes, a width count byte followed by widths, and a UTF string of its characters.
    if( !useSystemFont )
    {
      DataInputStream data = null;
      try
      {
        int[] activeGlyphs;
        String names[] = splitString( fontList, false, "|" );
        glyphChars = new String[ names.length ][];
        glyphImages = new Image[ names.length ][];
        glyphOffsets = new int[ names.length ][][];
        glyphWidths = new byte[ names.length ][][];
        glyphSpacing = new int[ names.length ][];
        maxGlyphWidth = new byte[ names.length ];
        glyphHeights = new byte[ names.length ];
        // with languages enabled only the common strip and the selected language's strip are kept
        activeGlyphs = ( langEnabled && langSelected ) ? new int[]
                {
                        0, langIndex
                } : null;
        for( int fontIdx = 0; fontIdx < names.length; fontIdx++ )
        {
          // each strip: PNG data, per-character widths, characters in the strip
          data = openResource( names[ fontIdx ] + ".dat" );
          byte fileGlyphCount = data.readByte();
          int glyphCount = fileGlyphCount;
          if( activeGlyphs != null )
            glyphCount = Math.min( activeGlyphs.length, glyphCount );
          glyphChars[ fontIdx ] = new String[ glyphCount ];
          glyphImages[ fontIdx ] = new Image[ glyphCount ];
          glyphOffsets[ fontIdx ] = new int[ glyphCount ][];
          glyphWidths[ fontIdx ] = new byte[ glyphCount ][];
          glyphSpacing[ fontIdx ] = new int[ glyphCount ];
          for( int glyphIdx = 0, storedIdx = 0; glyphIdx < fileGlyphCount && storedIdx < glyphCount; glyphIdx++ )
          {
            boolean include = true;
            if( activeGlyphs != null )
            {
              include = false;
              for( int activeIdx = 0; activeIdx < activeGlyphs.length; activeIdx++ )
              {
                if( activeGlyphs[ activeIdx ] == glyphIdx )
                {
                  include = true;
                  break;
                }
              }
            }
            // All three fields are read even for skipped strips, so the stream stays aligned on
            // the next strip.
            byte[] glyphBytes = new byte[ data.readShort() ];
            data.readFully( glyphBytes );
            byte[] widths = new byte[ data.readByte() ];
            data.readFully( widths );
            String chars = data.readUTF();
            if( !include )
              continue;
            glyphSpacing[ fontIdx ][ storedIdx ] = 0;
            glyphImages[ fontIdx ][ storedIdx ] = Image.createImage( glyphBytes, 0, glyphBytes.length );
            byte glyphHeight;

            if( glyphImages[ fontIdx ][ storedIdx ] != null && ( glyphHeight = (byte) glyphImages[ fontIdx ][ storedIdx ].getHeight() ) > glyphHeights[ fontIdx ] )
              glyphHeights[ fontIdx ] = glyphHeight;
            // Widths {5,3,4} give offsets {0,5,8,12}, so character c starts at offset c in the
            // strip image.
            glyphOffsets[ fontIdx ][ storedIdx ] = new int[ widths.length + 1 ];
            glyphWidths[ fontIdx ][ storedIdx ] = widths;
            for( int charIdx = 0; charIdx < widths.length; charIdx++ )
            {
              if( maxGlyphWidth[ fontIdx ] < glyphWidths[ fontIdx ][ storedIdx ][ charIdx ] )
                maxGlyphWidth[ fontIdx ] = glyphWidths[ fontIdx ][ storedIdx ][ charIdx ];
              glyphOffsets[ fontIdx ][ storedIdx ][ charIdx + 1 ] = glyphOffsets[ fontIdx ][ storedIdx ][ charIdx ] + glyphWidths[ fontIdx ][ storedIdx ][ charIdx ];
            }
            glyphChars[ fontIdx ][ storedIdx++ ] = chars;
          }
          data.close();
        }
      } catch( Exception e )
      {
        try
        {
          data.close();
        } catch( Exception closeFailed )
        {
        }
      }
    }
  }

  /**
   * Anchor bits shift x and y first, then each character is drawn at its own advancing x. A space
   * advances by maxGlyphWidth plus the spacing of strip 0. Other characters use the first strip
   * whose string contains them. A character found in no strip draws nothing and takes no width.
   */
  public static void drawText( int fontIndex, Graphics gfx, String text, int x, int y, int anchor )
  {
    if( text == null || gfx == null )
      return;
    if( ( anchor & Graphics.HCENTER ) == Graphics.HCENTER )
      x -= getTextWidth( fontIndex, text ) >> 1;
    if( ( anchor & Graphics.RIGHT ) == Graphics.RIGHT )
      x -= getTextWidth( fontIndex, text );
    // BASELINE is used as the vertical-centre flag here
    if( ( anchor & Graphics.BASELINE ) == Graphics.BASELINE )
      y -= getFontHeight( fontIndex ) >> 1;
    if( ( anchor & Graphics.BOTTOM ) == Graphics.BOTTOM )
      y -= getFontHeight( fontIndex );
    if( useSystemFont )
    {
      // The text is drawn four times in the shadow colour, offset one pixel each way, and then
      // once in fontColor on top, which outlines it.
      gfx.setColor( fontShadowColor );
      gfx.drawString( text, x - 1, y, Graphics.LEFT | Graphics.TOP );
      gfx.drawString( text, x, y - 1, Graphics.LEFT | Graphics.TOP );
      gfx.drawString( text, x + 1, y, Graphics.LEFT | Graphics.TOP );
      gfx.drawString( text, x, y + 1, Graphics.LEFT | Graphics.TOP );
      gfx.setColor( fontColor );
      gfx.drawString( text, x, y, Graphics.LEFT | Graphics.TOP );
      return;
    }
    if( glyphImages == null )
      return;
    int clipX = gfx.getClipX(), clipY = gfx.getClipY(), clipW = gfx.getClipWidth(), clipH = gfx.getClipHeight(), drawX = x;
    int charIndex;
    for( int charPos = 0; charPos < text.length(); charPos++ )
      if( text.charAt( charPos ) == (char) 32 )
        drawX += maxGlyphWidth[ fontIndex ] + glyphSpacing[ fontIndex ][ 0 ];
      else
        for( int strip = 0; strip < glyphChars[ fontIndex ].length; strip++ )
          if( ( charIndex = glyphChars[ fontIndex ][ strip ].indexOf( text.charAt( charPos ) ) ) != -1 )
          {
            // The clip is narrowed to one character cell, and the whole strip is drawn shifted
            // left by that character's offset so only the character shows. Anchor 20 is TOP|LEFT.
            // The saved clip is then restored.
            gfx.clipRect( drawX, y, glyphWidths[ fontIndex ][ strip ][ charIndex ], glyphImages[ fontIndex ][ strip ].getHeight() );
            gfx.drawImage( glyphImages[ fontIndex ][ strip ], drawX - glyphOffsets[ fontIndex ][ strip ][ charIndex ], y, 20 );
            gfx.setClip( clipX, clipY, clipW, clipH );
            drawX += ( glyphWidths[ fontIndex ][ strip ][ charIndex ] + glyphSpacing[ fontIndex ][ strip ] );
            break;
          }
  }

  public static int getFontHeight( int fontIndex )
  {
    // Returns 0 before fonts are loaded or for an index out of range.
    return useSystemFont ? Font.getDefaultFont().getHeight() : ( glyphHeights != null && fontIndex >= 0 && fontIndex < glyphHeights.length ? glyphHeights[ fontIndex ] : 0 );
  }


  /**
   * Uses the same advance rules as drawText, so centring and right alignment match what is drawn.
   * The strip search stops at the first null slot.
   */
  public static int getTextWidth( int fontIndex, String text )
  {
    if( useSystemFont )
      return Font.getDefaultFont().stringWidth( text );
    if( text == null )
      return 0;
    int width = 0;
    int charIndex;

    for( int charPos = 0; charPos < text.length(); charPos++ )
      if( text.charAt( charPos ) == (char) 32 )
        width = width + maxGlyphWidth[ fontIndex ] + glyphSpacing[ fontIndex ][ 0 ];
      else
        for( int strip = 0; strip < glyphChars[ fontIndex ].length && glyphChars[ fontIndex ][ strip ] != null; strip++ )
          if( ( charIndex = glyphChars[ fontIndex ][ strip ].indexOf( text.charAt( charPos ) ) ) != -1 )
          {
            width += ( glyphWidths[ fontIndex ][ strip ][ charIndex ] + glyphSpacing[ fontIndex ][ strip ] );
            break;
          }
    return width;
  }

  private static Hashtable strings = new Hashtable();
  public static String[] languages =
          {
                  "en"
          };
  public static int langIndex = 0;
  public static boolean langEnabled = false, langSelected = false;

  /**
   * res.dat holds UTF records of the form "key: value". The value starts two characters after the
   * colon, so "TICK: 30" gives "30". A null key clears the table and caches every key not starting
   * with "__". A "__" key is searched on disk and returned without caching. readUTF throws
   * EOFException at the end of the stream instead of returning null, which ends the loop, and null
   * is returned.
   */
  public static String readResourceString( String key )
  {
    DataInputStream dataIn = openResource( "res.dat" );

    try
    {
      if( dataIn != null )
      {
        String line;
        if( key == null )
        {
          strings.clear();
        }
        mainLoop:
        while( ( line = dataIn.readUTF() ) != null )
        {
          int keyEnd = line.indexOf( ':' );

          if( keyEnd > -1 )
          {
            String thisKey = line.substring( 0, keyEnd ); // Account for langs here...
            // A key ending in another language's suffix is skipped. The current language's suffix
            // is stripped, so "TITLE_en" is stored as "TITLE". A later record with the same
            // resulting key overwrites an earlier one.
            if( langEnabled && langSelected && languages != null )
            {
              int usedLang = 0, eqLang = 0;
              for( int langPos = 0; langPos < languages.length; langPos++ )
                if( thisKey.endsWith( "_" + languages[ langPos ] ) )
                {
                  if( langPos != langIndex )
                    usedLang = 1;
                  else
                    eqLang = 1;
                  break;
                }
              if( usedLang != 0 )
                continue;
              if( eqLang != 0 )
                thisKey = thisKey.substring( 0, thisKey.length() - 1 - languages[ langIndex ].length() );
            }



            if( ( key == null && !thisKey.startsWith( "__" ) ) ) // KEY == null, MEANING READ-ALL-STRINGS MODE
            {
              strings.put( thisKey, line.substring( keyEnd + 2, line.length() ) );
              continue mainLoop;

            } else if( thisKey.startsWith( "__" ) && key != null )
            {
              if( thisKey.compareTo( key ) == 0 )
              {
                String value = line.substring( keyEnd + 2, line.length() );
                try
                {
                  dataIn.close();
                } catch( Exception exception )
                {
                }
                dataIn = null;
                return value;
              }

            }

          }

        }
        try
        {
          dataIn.close();
        } catch( Exception exception )
        {
        }
        dataIn = null;
      }
    } catch( Exception e )
    {
    } finally
    {
      if( dataIn != null )
        try
        {
          dataIn.close();
        } catch( Exception e )
        {
        }
    }
    sleepMillis( 1 );
    return null;
  }

  // Keys starting with "_" are dropped from the table once read
  public static String localize( String key )
  {
    String result = null;
    if( key != null )
    {
      if( key.startsWith( "__" ) )
        result = readResourceString( key );
      else if( strings.containsKey( key ) )
        result = (String) strings.get( key );
      else if( key.startsWith( "_" ) )
        result = localize( key.substring( 1 ) );
      if( key.startsWith( "_" ) )
        strings.remove( key );
    }
    return result != null ? result : "-=" + String.valueOf( key ).toUpperCase() + "=-";
  }

  /**
   * A value that does not parse as an integer keeps defVal. A missing "_TICK" falls back to
   * "TICK".
   */
  public static int getIntParam( String key, int defVal )
  {
    if( key != null )
    {
      if( strings.containsKey( key ) )
      {
        try
        {
          defVal = Integer.parseInt( (String) strings.get( key ) );
        } catch( Exception e )
        {
        }
      } else if( key.startsWith( "_" ) )
        defVal = getIntParam( key.substring( 1 ), defVal );
      if( key.startsWith( "_" ) )
        strings.remove( key );
    }
    return defVal;
  }

  /**
   * Any non-zero integer is true. Text such as "true" does not parse, so defVal is kept.
   */
  public static boolean getBoolParam( String key, boolean defVal )
  {
    if( key != null )
    {
      if( strings.containsKey( key ) )
      {
        try
        {
          defVal = Integer.parseInt( (String) strings.get( key ) ) != 0;
        } catch( Exception e )
        {
        }
      } else if( key.startsWith( "_" ) )
        defVal = getBoolParam( key.substring( 1 ), defVal );
      if( key.startsWith( "_" ) )
        strings.remove( key );
    }
    return defVal;
  }

  /**
   * Each entry that fails to parse gets defVal, so {"4","x"} with -1 gives {4,-1}. A null array
   * returns null.
   */
  public static int[] parseIntArray( String strings[], int defVal )
  {
    if( strings == null )
      return null;
    int values[] = new int[ strings.length ];
    for( int idx = 0; idx < strings.length; idx++ )
    {
      try
      {
        values[ idx ] = Integer.parseInt( strings[ idx ] );
      } catch( Exception e )
      {
        values[ idx ] = defVal;
      }
    }
    return values;
  }

  // Splits text at every occurrence of delim; first counts the parts, then fills them
  public static String[] splitString( String text, boolean localized, String delim )
  {
    if( localized )
      text = localize( text );
    int count = 0;
    int index = 0, len = delim != null ? delim.length() : 0;
    while( index > -1 )
    {
      // Inside the expression, index is assigned before the conditional reads it, so the step is
      // len only when a delimiter was found. Example: "a|b|" with "|" counts 3 parts.
      index = ( index = text.indexOf( delim, index ) ) + ( index > -1 ? len : 0 );
      count++;
    }
    String[] result = new String[ count ];
    index = 0;
    int prev = 0;
    while( index > -1 )
    {
      index = text.indexOf( delim, prev );
      // Parts are filled from the front as count falls. "a|b|" gives {"a","b",""}, with the empty
      // last part after the final delimiter.
      result[ result.length - count-- ] = text.substring( prev, index > -1 ? index : text.length() );
      prev = index + len;
    }
    return result;
  }

  private static Thread gameThread;
  public static String[] wrappedLines;
  public static boolean frameReady = true;
  public static int frameCounter = 0, maxRedraws = 0, keyState;
  public static boolean tapPending = false;
  public static int pointerX, pointerY;

  public static MainMidlet instance;
  public static Display2 canvas;

  /**
   * Before wrapping, sets the menu list geometry from the height of font 0. With a screen height
   * of 320 and a font height of 12, listBottom is 308, listTop is 24, itemSpacing is 15 and
   * visibleRows is 284/15 = 18.
   */
  public static void wrapText( String text, int lineLength, int fontIndex, boolean fitToLine )
  {
    MenuScreen.listBottom = Display2.height - getFontHeight( 0 );
    MenuScreen.listTop = getFontHeight( 0 ) + 12;
    MenuScreen.itemSpacing = getFontHeight( 0 ) + 3;
    MenuScreen.visibleRows = ( MenuScreen.listBottom - MenuScreen.listTop ) / MenuScreen.itemSpacing;


    StringBuffer text_buffer;
    // The appended '\n' makes every text end in a line break, so the width scan always stops
    // inside the string. A null text becomes "null\n" through StringBuffer.append.
    String text2 = ( text_buffer = new StringBuffer().append( text ).append( '\n' ) ).toString();
    wrappedLines = new String[ 0 ];
    if( text2 == null )
      return;
    try
    {
      Vector lineList = new Vector();

      int strPos = 0, lastPos = 0, tmpLen = 0;
      while( strPos < text2.length() )
      {
        char ch = '\0';
        tmpLen = strPos + 1;
        boolean lineSplit = false;
        // longest part that fits, or up to an explicit line break
        for( ; tmpLen <= text2.length(); tmpLen++ )
        {
          // Grows the piece one character at a time until it is wider than lineLength, then steps
          // back one. tmpLen ends just after the longest part that fits.
          if( getTextWidth( fontIndex, text2.substring( strPos, tmpLen ) ) > lineLength )
          {
            tmpLen--;
            break;
          }
          ch = text2.charAt( tmpLen - 1 );
          if( ch == '\n' )
          {
            lineList.addElement( text2.substring( strPos, tmpLen - 1 ) );
            lineSplit = true;
            break;
          }
        }
        lastPos = tmpLen;
        if( !lineSplit )
        {
          // break at a blank, in the second half of the line unless fitToLine
          for( ; tmpLen > strPos + ( fitToLine ? 0 : ( ( lastPos - strPos ) >> 1 ) ) && !lineSplit; tmpLen-- )
          {
            // Looks at the character just after the fitted part first, so a blank that follows a
            // fitting word still counts. Example: "hello world" fitting 8 characters breaks at the
            // blank at index 5 and gives "hello".
            switch( text2.charAt( tmpLen ) )
            {
              case '\n':
              case ' ':
                lineList.addElement( text2.substring( strPos, tmpLen ) );
                lineSplit = true;
                // Offsets the loop's decrement, so tmpLen ends on the blank itself, and that blank
                // is then skipped before the next line.
                tmpLen++;
                break;
            }
          }
        }
        if( !lineSplit )
          tmpLen = lastPos;
        // break after '.' or '-', but not inside a word containing '@'
        for( ; !lineSplit && ( text2.substring( strPos, lastPos ).lastIndexOf( '@' ) > -1 ?
              tmpLen > strPos
              : tmpLen > strPos + ( fitToLine ? 0 : ( ( lastPos - strPos ) >> 1 ) ) );
              tmpLen-- )
        {
          switch( text2.charAt( tmpLen - 1 ) )
          {
            case '.':
            case '-':
              String prevStr = text2.substring( strPos, tmpLen );
              int last = prevStr.lastIndexOf( '@' );
              if( last == -1 || last <= prevStr.lastIndexOf( ' ' ) )
              {
                lineList.addElement( text2.substring( strPos, tmpLen ) );
                lineSplit = true;
                tmpLen++;
              }
              break;
          }
        }
        // No natural break was found, so the word is cut. If the next character is punctuation or
        // a blank, the cut moves back a third (fitToLine) or a sixth of the line. Otherwise it
        // moves back one character. Example: 12 fitted characters followed by ',' without
        // fitToLine gives the first 10 characters plus '-'.
        if( !lineSplit && lastPos > strPos && hyphenate )
        {
          int min1 = 0;
          switch( text2.charAt( lastPos ) )
          {
            case '.':
            case '-':
            case ';':
            case ':':
            case '!':
            case '?':
            case '&':
            case ',':
            case ' ':
            case '\n':
              min1 = ( lastPos - strPos ) / ( fitToLine ? 3 : 6 );
              if( min1 <= 0 )
                min1 = 1;
              break;
            default:
              min1 = 1;
              break;
          }
          lineList.addElement( text2.substring( strPos, tmpLen = lastPos - min1 ) + '-' );
        } else if( !lineSplit && lastPos > strPos )
          lineList.addElement( text2.substring( strPos, tmpLen = lastPos ) );
        lastPos = tmpLen;
        // Leading blanks of the next line are skipped.
        while( lastPos < text2.length() && text2.charAt( lastPos ) == ' ' )
          lastPos++;
        strPos = lastPos;
      }
      // An exception during wrapping leaves wrappedLines as the empty array set at the start.
      wrappedLines = new String[ lineList.size() ];
      lineList.copyInto( wrappedLines );
    } catch( Exception e )
    {
    }
  }
}
