/*
 * Runs a fixed-shooter arcade game on a MIDP Canvas. The midlet subclass creates a single
 * GameCanvas, and that canvas's thread waits for the full-screen size, asks for a language if none
 * is known, decodes images and a bit-packed data file, then requests a repaint about every 55 ms.
 * Each paint call advances the game by one step and draws it. Play is driven by the int array
 * vars, whose CONTROL entry selects the screen or game phase, and by per-object rows in sprites,
 * bullets and explosions. Key callbacks only set bits in keyState or switch menu state, and paint
 * samples those bits once per frame. A small save block in a record store is read when the canvas
 * is built and written again when the language, the sound setting or the high score changes.
 */
import com.spl.core.Platform;

import java.io.InputStream;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class galaga extends com.spl.core.GameMidlet
{
  /**
   * The single canvas for the whole midlet; startGameEngine builds it only while it is still null,
   * so later calls leave the running game and its thread alone.
   */
  private static GameCanvas canvas;
  /**
   * Localized labels and help texts. It stays null until setLanguage runs, and run() treats null
   * as the signal to show the language menu first.
   */
  protected TextResources strings;
  /**
   * Sound back end, created at the end of loadResources; every in-game sound call passes an index
   * into the list of twenty MIDI names built there.
   */
  SoundController sound;

  // save data: [0] 'G' marker, [1] sound off flag, [2..5] high score,
  // [6..7] stage reached, [8] language index
  private static byte[] saveData = new byte[9];

  /**
   * Selected row of the menu drawn by drawScreen layer 7. It is reset to 0 each time a menu opens,
   * except the language menu, which starts on the saved language.
   */
  public int menuIndex = 0;
  /**
   * Chooses which menu layer 7 shows and which row of menuItems, menuTitles, menuFonts and
   * menuWidths it reads: 0 is the main list (help, rules, about, start, quit), 1 the pause list, 2
   * the yes/no confirmation, 3 the language list.
   */
  public int nextState = -1;
  /**
   * Two-letter codes cut from the available-languages property, in the same order as the names in
   * menuItems[3], so a language menu index maps straight to a code.
   */
  String[] languageCodes;
  /**
   * Four menus indexed like nextState; row 3 is filled in run() from the language property, rows 0
   * to 2 in setLanguage.
   */
  String[][] menuItems = new String[4][];
  String[][] menuTitles = new String[4][];
  /**
   * Font per menu. run() gives the main list the small font and the others the default font, and
   * layer 7 re-centres items vertically when the two heights differ.
   */
  Font[] menuFonts = new Font[4];
  /**
   * Width of the selection frame per menu: two thirds of the playfield width minus 12, widened to
   * the widest item plus 12 so the frame always encloses its text.
   */
  int[] menuWidths = new int[4];
  /**
   * Visibility of the five main-menu items. Only item 3 (start) is ever changed: it is hidden when
   * the main menu is opened from the pause menu and shown when opened from the title. Hidden items
   * keep their row but UP and DOWN skip them.
   */
  boolean[] itemEnabled = {true, true, true, true, true};
  /**
   * High score from an application property; loadResources uses it whenever it beats the score
   * stored in saveData.
   */
  int hiScore;

  /**
   * Builds the canvas on the first call only, after initializing the platform, then starts the
   * thread that runs GameCanvas.run. The size is recorded before full-screen mode so run() can
   * tell when the switch has taken effect.
   */
  public final void startGameEngine()
  {
    System.gc();

    if (canvas == null)
    {
      Platform.instance.initialize();

      canvas = new GameCanvas(this);
      // Stored before setFullScreenMode so run() can wait until the reported size differs from
      // these values.
      canvas.vars[GameCanvas.HEIGHT] = canvas.getHeight();
      canvas.vars[GameCanvas.WIDTH] = canvas.getWidth();
      canvas.setFullScreenMode(true);

      Platform.instance.setCurrent(canvas);

      // This thread does all loading and then drives the frame loop; paint runs the game logic on
      // the UI side.
      Thread t = new Thread(canvas);
      t.start();
    }
  }

  /**
   * Acts only while a game is running (CONTROL negative) or the results screen (2) is up. It saves
   * that state in STATE for the resume command, opens the pause menu with the title and resume
   * soft keys, and pauses sound, doing the same as the pause command in onCommand.
   */
  protected final void pauseGame()
  {
    if ((canvas.vars[GameCanvas.CONTROL] < 0) || (canvas.vars[GameCanvas.CONTROL] == 2))
    {
      if (canvas.vars[GameCanvas.CONTROL] != 0)
      {
        canvas.vars[GameCanvas.STATE] = canvas.vars[GameCanvas.CONTROL];
        nextState = 1;
        menuIndex = 0;
        canvas.vars[GameCanvas.CONTROL] = 0;
        canvas.setSoftkeys(6, 3);
        sound.pause();
      }
    }
  }

  /**
   * A Canvas that is also the game loop: run() sets up and keeps requesting repaints, paint() runs
   * one simulation step and draws it, and the key and command callbacks change keyState, menus and
   * vars[CONTROL]. Nearly all state is plain ints in vars and in sprite rows of 34 ints, addressed
   * by fixed indexes rather than named fields.
   */
  private final class GameCanvas
    extends Canvas
    implements Runnable
  {
    /**
     * Values handled by paint: negative numbers are in-game phases, 0 the pause menu, 1 title, 2
     * game-over results, 3 loading bar, 5 help text, 6 menu, 7 splash logo, and 8 paints nothing
     * at all.
     */
    public static final int CONTROL = 2; // current screen or game state
    public static final int STATE = 4; // state to return to from the menus
    public static final int WIDTH = 15; // playfield width
    public static final int HEIGHT = 16; // playfield height

    /**
     * Shared game state by index. Among others: [0] next frame deadline, [1] frame counter, [5]
     * error code, [6] font height, [11] loading percent, [13] and [14] playfield offsets, [25] and
     * [26] player x and y, [27] player state, [39] score, [41] high score, [42] spare ships, [62]
     * phase countdown, [66] stage number.
     */
    private int vars[] = new int[128];
    /**
     * Columns used per sprite: [0] type (a row of frameTable), [2] behaviour state (negative when
     * idle, dying or dead), [3] and [4] position, [6] frame index (-1 hides it), [7] draw flag,
     * [8] path steps per frame, [9] index into moves, [10] position along that path. Slots 40 to
     * 43 hold the captive ships of bosses 0 to 3; slots 44 and 45 hold pieces split off during a
     * dive.
     */
    private int sprites[][]; // enemies, 64 slots
    /**
     * Column 0 is the first glyph of the type, 1 the score when hit resting or waiting, 2 the
     * score when hit flying, and 3 and 4 the dive target offsets. loadResources overwrites column
     * 4 of rows 2 and 12 from the measured paths.
     */
    private short frameTable[][]; // first frame and scores of each sprite type
    /**
     * Per slot: [0] side flag, [1] and [2] start position, [59] and [60] end position, and 28
     * evenly spaced points in between. vars[91] picks one of these 30 points, which makes the
     * formation breathe.
     */
    private short enemyPaths[][]; // formation side and home positions of each slot
    private short bullets[][] = new short[64][5]; // enemy bullets: x, y, steps left, step divisor, target x
    private short explosions[][] = new short[10][4]; // score popups: time, sprite, x, y
    private Image images[];
    private short regions[][]; // image, x, y, w, h of each sprite
    private short glyphRegions[][]; // image, x, y of each 16x16 sprite
    /**
     * 128 stars, each holding x, y and a 24-bit RGB colour, placed at random inside the playfield
     * by loadResources.
     */
    private int stars[][];
    /**
     * Region indexes of the stage badges in screen order. A 0 marks the second place taken by a
     * wide badge, and layer 5 draws only the first vars[68] places.
     */
    private int stageIcons[];
    /**
     * One row per stage from table 5. Columns: [0] to [3] per-enemy shot limits by enemies left,
     * [4] shots allowed during entry, [5] onward members kept per pair of formation rows, [10]
     * formation wait, [11] beam time, [12] endgame threshold, [13] faster entry, [14] settle
     * speed, [15] diver limit, [16] group bonus in hundreds.
     */
    private int stageData[][];
    private int formations[][][] = new int[12][][]; // last entry holds the formation of the current stage
    private Random random;
    /**
     * Table 17. Columns 0 and 1 set the refinement limit of later flight paths, and column 2 sets
     * the entry spacing of challenging stages.
     */
    private int levelTable[][];
    /**
     * Even indexes are paths from the data file and the next odd index is their left-right mirror;
     * every step holds whole-pixel moves.
     */
    private short moves[][][] = new short[64][][]; // flight paths: dx, dy, frame
    /**
     * Table 4. For each direction frame, [0] and [1] are x and y offsets scaled by 10000, and [2]
     * is the value compared with |10000*dx/dy| when picking the closest frame.
     */
    private int sinTable[][];
    /**
     * Index of the first help line shown; scrollHelp keeps it between 0 and the line count minus
     * the visible rows.
     */
    private int scrollOffset;
    private int selectedPage = 0;
    /**
     * Commands by fixed index: 1 end, 2 pause, 3 resume, 4 back, 5 menu, 6 title, 7 empty.
     * onCommand tells them apart by identity, so only setLanguage may replace these objects.
     */
    private Command[] softkeyLabels = new Command[8];
    /**
     * The two commands now in softkeys, kept so setSoftkeys can remove exactly them before adding
     * the next pair.
     */
    private Command leftCommand = null;
    private Command rightCommand = null;
    private Font font = null;
    private Font smallFont = null;
    /**
     * Bits set by key presses and cleared on release: 1 left, 2 right, 0x10 fire, 0x20 star, 0x200
     * key 7, 0x400 key 9. paint copies the value into vars[18] once per frame.
     */
    private int keyState = 0;
    private Image logo;
    private String errorText;
    /**
     * Height of the soft key bar drawn at the bottom; run() subtracts it from the playfield
     * height.
     */
    private int softkeyHeight;
    private Font defaultFont;
    /**
     * Replaces the system command list: the first element is shown and fired as the left soft key,
     * the last as the right one.
     */
    private Vector softkeys = new Vector(5, 1);
    private final galaga owner;

    /**
     * Loads texts for the code, wraps help text to the canvas width, and reads the high score
     * property, keeping the old value if the property is missing or not a number. It then builds
     * the commands and menus and hands over to the loading screen. It is called from the
     * constructor or, after the language menu, from run().
     */
    protected final void setLanguage(String language)
    {
      owner.strings = new TextResources(language);
      owner.strings.wrapText(font, getWidth());

      try
      {
        owner.hiScore = Integer.parseInt(Platform.instance.getProperty("NAMCO-HISCORE", 1));
      }
      catch (Exception e)
      {
      }

      // Zero turns off the title screen's stage-select keys 7 and 9, which paint only honours
      // while vars[65] is positive.
      vars[65] = 0;

      softkeyLabels[1] = new Command(owner.strings.endLabel, Command.SCREEN, 10);
      softkeyLabels[2] = new Command(owner.strings.pauseLabel, Command.SCREEN, 10);
      softkeyLabels[3] = new Command(owner.strings.resumeLabel, Command.SCREEN, 10);
      softkeyLabels[6] = new Command(owner.strings.titleLabel, Command.SCREEN, 10);
      softkeyLabels[5] = new Command(owner.strings.menuLabel, Command.SCREEN, 10);
      softkeyLabels[4] = new Command(owner.strings.backLabel, Command.SCREEN, 10);
      softkeyLabels[7] = new Command("", Command.SCREEN, 10);
      // End command on the left, empty label on the right.
      setSoftkeys(1, 0);

      owner.menuItems[0] = new String[]
        {
        owner.strings.helpCommandsItem, owner.strings.helpRulesItem,
        owner.strings.aboutItem, owner.strings.startItem, owner.strings.quitItem};
      owner.menuItems[1] = new String[]
        {owner.strings.continueItem, owner.strings.menuItem};
      owner.menuItems[2] = new String[]
        {owner.strings.yesItem, owner.strings.noItem};

      owner.menuTitles[0] = new String[]
        {owner.strings.menuHeading};
      owner.menuTitles[1] = new String[]
        {owner.strings.pauseScreenHeading};
      // Layer 7 draws element 0 of a title as the heading and any later elements as lines below
      // it, so this confirmation can carry several lines of text.
      owner.menuTitles[2] = owner.strings.titleConfirmLines;

      // CONTROL 3 shows the loading bar from progress 0 until loadResources reports 100.
      vars[CONTROL] = 3;
      vars[11] = 0;
      vars[72] = 1;
    }

    /**
     * Called by MIDP when the canvas leaves the screen; pauses a running game.
     */
    public final void hideNotify()
    {
      owner.pauseGame();
    }

    /**
     * Runs on its own thread. It fixes the playfield size, asks for a language when none was set,
     * measures the menus and loads everything. It then loops forever, requesting one repaint per
     * 55 ms frame while the canvas is shown.
     */
    public final void run()
    {
      // Low priority while loading; the splash state raises it to vars[72] (10) when the title
      // appears.
      Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

      // wait until the full screen mode has changed the canvas size,
      // or a second on a device where it keeps the size
      long sizeWaitEnd = System.currentTimeMillis() + 1000;
      // Busy-waits, since some devices report the new size only a while after setFullScreenMode.
      while (getHeight() == vars[HEIGHT] && getWidth() == vars[WIDTH]
        && System.currentTimeMillis() < sizeWaitEnd)
      {
      }

      // The playfield excludes the soft key bar.
      vars[HEIGHT] = getHeight() - softkeyHeight;
      vars[WIDTH] = getWidth();

      // The data is laid out for 226 x 290; larger screens keep that size and centre it using the
      // offsets in vars[13] and vars[14]. Example: a 240-wide screen gives offset 7 and width 226.
      if (vars[WIDTH] > 226)
      {
        vars[13] = (vars[WIDTH] - 226) / 2;
        vars[WIDTH] = 226;
      }

      if (vars[HEIGHT] > 290)
      {
        vars[14] = (vars[HEIGHT] - 290) / 2;
        vars[HEIGHT] = 290;
      }

      // Only when the constructor found no usable language.
      if (owner.strings == null)
      {
        String languages = Platform.instance.getProperty("NAMCO-AVAILABLE-LANGUAGES", 1);

        if (languages != null && languages.length() > 0)
        {
          String[] names = {"en", "English", "de", "Deutsch", "es", "Espa\u00f1ol", "fr", "Fran\u00e7ais", "it",
              "Italiano", "nl", "Nederlands", "da", "Dansk", "zh", "\u4e2d\u6587", "ja",
              "\u65e5\u672c\u8a9e"};

          // Codes are two letters plus one separator each, so n codes take 3n-1 characters:
          // "en,de,fr" has length 8, giving (8+1)/3 = 3 codes read at offsets 0, 3 and 6.
          owner.languageCodes = new String[(languages.length() + 1) / 3];
          owner.menuItems[3] = new String[owner.languageCodes.length];
          owner.menuTitles[3] = new String[]{""};
          owner.menuFonts[3] = font;
          owner.menuWidths[3] = vars[WIDTH] * 2 / 3 - 12;

          for (int i = 0; i < owner.languageCodes.length; i++)
          {
            owner.languageCodes[i] = languages.substring(i * 3, 2 + i * 3);

            int j;
            // Walks the code/name pairs two at a time until the code matches; the name after it
            // becomes the menu label.
            for (j = 0; !names[j].equals(owner.languageCodes[i]); j += 2)
            {
            }

            owner.menuItems[3][i] = names[j + 1];

            if (font.stringWidth(owner.menuItems[3][i]) + 12 > owner.menuWidths[3])
            {
              owner.menuWidths[3] = font.stringWidth(owner.menuItems[3][i]) + 12;
            }
          }

          // Starts the menu on the language saved last time when that index still exists.
          if (saveData[8] < owner.languageCodes.length)
          {
            owner.menuIndex = saveData[8];
          }
        }

        // let the player choose the language
        owner.nextState = 3;
        vars[CONTROL] = 6;

        // keyPressed sets CONTROL to 8 when a language is chosen, which ends this loop; paint
        // draws nothing in state 8 until setLanguage switches to loading.
        while (vars[CONTROL] == 6)
        {
          repaint();
          try
          {
            Thread.sleep(100L);
          }
          catch (Exception e)
          {
          }
        }

        // Stores the chosen index, already written to saveData[8] by keyPressed, before loading
        // texts in that language.
        saveRecord();
        setLanguage(owner.languageCodes[saveData[8]]);
      }

      // Menu 3 was measured above from the language names; this loop measures the other three.
      for (int i = 0; i < owner.menuItems.length; i++)
      {
        if (i != 3)
        {
          owner.menuFonts[i] = i == 0 ? smallFont : font;
          owner.menuWidths[i] = vars[WIDTH] * 2 / 3 - 12;

          for (int j = 0; j < owner.menuItems[i].length; j++)
          {
            int width;
            if ((width = owner.menuFonts[i].stringWidth(owner.menuItems[i][j]) + 12) > owner.menuWidths[i])
            {
              owner.menuWidths[i] = width;
            }
          }
        }
      }

      // Blocks this thread until all images, tables and sounds are ready.
      loadResources();

      while (true)
      {
        if (isShown())
        {
          // The deadline is 55 ms ahead on a clock masked to 28 bits, so both it and the later
          // reading stay positive ints. The sleep then lasts whatever is left of the frame after
          // the repaint request.
          vars[0] = 55 + (0xFFFFFFF & (int) System.currentTimeMillis());
          repaint();
        }

        try
        {
          Thread.sleep(vars[0] - (0xFFFFFFF & (int) System.currentTimeMillis()));
        }
        catch (Exception e)
        {
        }
      }
    }

    /**
     * Sets fixed positions, the high score and the stars, then loads three image sheets, the logo
     * and a bit-packed data file whose tables fill regions, frame data, formations and flight
     * paths, and finally the sounds. Progress goes into vars[11] for the loading bar: 5 to 14 for
     * images, up to 80 for tables, then sound steps, then 100. A failed image or data read sets an
     * error code and returns early.
     */
    public final void loadResources()
    {
      // vars[23] centres a 16-pixel ship and vars[24] is the player row, 32 pixels above the
      // bottom. vars[54] is the lowest row from which diving enemies may fire, scaled from 176 of
      // 290: a 250-high playfield gives 151.
      vars[23] = (vars[WIDTH] - 16) / 2;
      vars[24] = vars[HEIGHT] - 32;
      vars[54] = vars[HEIGHT] * 176 / 290;
      stageIcons = new int[0];

      // The saved high score, big-endian in saveData[2..5].
      vars[41] = (saveData[2] & 0xFF) << 24 | (saveData[3] & 0xFF) << 16 | (saveData[4] & 0xFF) << 8
          | saveData[5] & 0xFF;

      if (vars[41] < owner.hiScore)
      {
        vars[41] = owner.hiScore;
      }

      // The stars and all later shot and dive choices share this one generator.
      random = new Random();
      stars = new int[128][3];

      for (int i = 0; i < stars.length; i++)
      {
        stars[i][0] = Math.abs(random.nextInt()) % vars[WIDTH];
        stars[i][1] = Math.abs(random.nextInt()) % vars[HEIGHT];
        stars[i][2] = random.nextInt() & 0xFFFFFF;
      }

      vars[11] = 5;
      repaint();

      images = new Image[3];
      int index = 0;

      try
      {
        for (; index < 3; index++)
        {
          // The sheets are read as "/0.png", "/1.png" and "/2.png"; column 0 of regions refers to
          // them by index.
          images[index] = Platform.instance.loadImage("/" + index + ".png", 1);
          vars[11] = 5 + 3 * index;
          repaint();
        }
      }
      catch (Exception e)
      {
        setError(10200);
        return;
      }

      try
      {
        logo = Platform.instance.loadImage("/splash_namco_logo.png", 1);
      }
      catch (Exception e)
      {
        setError(10200);
        return;
      }

      vars[11] = 14;
      repaint();

      // Fixed-size buffer; the loop accepts partial reads and stops when the buffer is full or the
      // stream ends.
      byte[] data = new byte[17842];

      try
      {
        InputStream stream = Platform.instance.openStream("/galaga_nosound.dat", 1);
        int offset = 0;
        int count;
        while (offset < data.length && (count = stream.read(data, offset, data.length - offset)) > 0)
        {
          offset += count;
        }
        stream.close();
      }
      catch (Exception e)
      {
        setError(10400);
        return;
      }

      int pos = 0;
      // Layout: a 2-byte table count, then per table 2-byte rows, 2-byte columns and one width
      // byte per column. The values follow, packed most significant bit first across rows and
      // padded to a whole byte at the end of each table.
      int tableCount = (data[pos++] & 0xFF) << 8 | data[pos++] & 0xFF;

      for (int table = 0; table < tableCount; table++)
      {
        int rows = data[pos++] << 8 & 0xFF00 | data[pos++] & 0xFF;
        int columns = data[pos++] << 8 & 0xFF00 | data[pos++] & 0xFF;
        int[][] item = new int[rows][columns];
        int[] sizeBits = new int[columns];
        int bit = 0;

        for (int col = 0; col < columns; col++)
        {
          sizeBits[col] = data[pos++];
        }

        // values are packed with a bit width per column
        for (int row = 0; row < item.length; row++)
        {
          for (int col = 0; col < item[row].length; col++)
          {
            // Shift binds tighter than &, so this keeps the bits of the current byte from position
            // bit onward. A field that ends in this byte is shifted right to drop the bits after
            // it; a longer one is shifted left to make room for its remaining bits.
            item[row][col] = data[pos] & 255 >> bit;

            if (bit + sizeBits[col] <= 8)
            {
              item[row][col] >>= 8 - bit - sizeBits[col];
            }
            else
            {
              item[row][col] <<= bit + sizeBits[col] - 8;
            }

            // The remaining bits come from a 32-bit window over the next four bytes, shifted so
            // only the missing bits stay. Example: bit 6 and width 5 keep 2 bits, shift them left
            // by 3, then take the window's top 3 bits by shifting right by 40-11 = 29.
            if (8 - bit - sizeBits[col] < 0)
            {
              item[row][col] |= ((data[pos + 1] & 0xFF) << 24 | (data[pos + 2] & 0xFF) << 16
                  | (data[pos + 3] & 0xFF) << 8 | data[pos + 4] & 0xFF) >>> 40 - bit - sizeBits[col];
            }

            // Example: bit 3 and width 4 leave pos in place with bit 7; a following width of 6
            // moves pos on by one with bit 5.
            pos += (bit + sizeBits[col]) / 8;
            bit = (bit + sizeBits[col]) % 8;
          }
        }

        // Each table starts at a byte boundary.
        if (bit > 0)
        {
          pos++;
        }

        // A table's position fixes its meaning: 0 sprite regions, 1 glyph regions, 2 frame data, 3
        // slot positions, 4 direction table, 5 stage data, 6 to 16 formations, 17 level data, 18
        // onward flight paths.
        switch (table)
        {
          case 0:
            regions = new short[item.length][5];
            for (int ii = 0; ii < item.length; ii++)
            {
              regions[ii][0] = (short) (0xFFFF & item[ii][0]);
              regions[ii][1] = (short) (0xFFFF & item[ii][1]);
              regions[ii][2] = (short) (0xFFFF & item[ii][2]);
              regions[ii][3] = (short) (0xFFFF & item[ii][3]);
              regions[ii][4] = (short) (0xFFFF & item[ii][4]);
            }
            break;

          case 1:
            glyphRegions = new short[item.length][3];
            for (int ii = 0; ii < item.length; ii++)
            {
              glyphRegions[ii][0] = (short) (0xFFFF & item[ii][0]);
              glyphRegions[ii][1] = (short) (0xFFFF & item[ii][1]);
              glyphRegions[ii][2] = (short) (0xFFFF & item[ii][2]);
            }
            break;

          case 2:
            frameTable = new short[item.length][5];
            for (int ii = 0; ii < item.length; ii++)
            {
              frameTable[ii][0] = (short) (0xFFFF & item[ii][0]);
              frameTable[ii][1] = (short) (0xFFFF & item[ii][1]);
              frameTable[ii][2] = (short) (0xFFFF & item[ii][2]);
              frameTable[ii][3] = (short) (0xFFFF & item[ii][3]);
              frameTable[ii][4] = (short) (0xFFFF & item[ii][4]);
            }
            break;

          case 3:
            {
              // Moves every slot up by 290 minus the playfield height, but no further than the
              // smallest start y, so no start position becomes negative. Example: height 250 gives
              // 40, and a slot starting at y 30 lowers the shift to 30.
              int shift = 290 - vars[HEIGHT];

              for (int ii = 0; ii < item.length; ii++)
              {
                if (item[ii][2] - shift < 0)
                {
                  shift = item[ii][2];
                }
              }

              // 61 entries: the side flag, then 30 x/y pairs from start to end.
              enemyPaths = new short[item.length][61];
              for (int ii = 0; ii < item.length; ii++)
              {
                enemyPaths[ii][0] = (short) item[ii][0];
                enemyPaths[ii][1] = (short) item[ii][1];
                enemyPaths[ii][2] = (short) (item[ii][2] - shift);
                enemyPaths[ii][enemyPaths[ii].length - 2] = (short) item[ii][3];
                enemyPaths[ii][enemyPaths[ii].length - 1] = (short) (item[ii][4] - shift);

                // intermediate positions between start and end point
                int stepX = 1000 * (item[ii][3] - item[ii][1]) / 30;
                int stepY = 1000 * (item[ii][4] - item[ii][2]) / 30;

                // Fills pairs 1 to 28 with linear steps in thousandths, while the end pair stays
                // exact. Example: x from 10 to 40 gives stepX 1000, so index 3 is 11, index 57 is
                // 38 and index 59 is 40.
                for (int j = 3; j < enemyPaths[ii].length - 2; j += 2)
                {
                  enemyPaths[ii][j] = (short) ((1000 * enemyPaths[ii][1] + j / 2 * stepX) / 1000);
                  enemyPaths[ii][j + 1] = (short) ((1000 * enemyPaths[ii][2] + j / 2 * stepY) / 1000);
                }
              }
              break;
            }

          case 4:
            sinTable = item;
            break;

          case 5:
            stageData = item;
            break;

          case 6:
          case 7:
          case 8:
          case 9:
          case 10:
          case 11:
          case 12:
          case 13:
          case 14:
          case 15:
          case 16:
            {
              int maxY = vars[24] - 16;
              // Scale factors from the 226 x 290 layout, in thousandths: a 176-wide playfield
              // gives 778, so x 100 becomes 77.
              int scaleX = 1000 * vars[WIDTH] / 226;
              int scaleY = 1000 * vars[HEIGHT] / 290;

              for (int ii = 0; ii < item.length; ii++)
              {
                // An x of exactly 1 is kept unscaled.
                item[ii][3] = item[ii][3] == 1 ? 1 : item[ii][3] * scaleX / 1000;
                item[ii][4] = item[ii][4] * scaleY / 1000;

                if (maxY < item[ii][4])
                {
                  maxY = item[ii][4];
                }
              }

              // keep the formation above the player
              if (maxY > vars[24] - 16)
              {
                for (int ii = 0; ii < item.length; ii++)
                {
                  item[ii][4] -= maxY - (vars[24] - 16);
                }
              }

              // Formations 0 to 10 stay as loaded; paint copies one of them into slot 11 for each
              // stage.
              formations[table - 6] = item;
              break;
            }

          case 17:
            levelTable = item;
            break;

          default:
            {
              // Path points become 1/512-pixel fixed point, scaled to the playfield. Example: at
              // width 226 the factor is 512, so x 10 becomes 5120.
              int scaleX = 512 * vars[WIDTH] / 226;
              int scaleY = 512 * vars[HEIGHT] / 290;

              for (int ii = 0; ii < item.length; ii++)
              {
                item[ii][0] = item[ii][0] * scaleX;
                item[ii][1] = item[ii][1] * scaleY;
              }

              int path;

              // vars[75] is the longest step, in pixels, that the refined path may keep: 1 for the
              // first twelve paths, otherwise 7 percent of a levelTable value. Example: path 26
              // uses levelTable[0][1] and path 28 uses levelTable[1][0].
              if ((path = (table - 18) * 2) < 24)
              {
                vars[75] = 1;
              }
              else
              {
                vars[75] = 7 * levelTable[(path - 24) / 4][(path - 24) % 4 / 2] / 100;
              }

              // refine the spline until no step is longer than the limit
              int maxStep;
              do
              {
                maxStep = 0;

                // Each pass rebuilds the point list, inserting a curve midpoint into every segment
                // still longer than the limit, and repeats until a pass finds no longer segment.
                // The midpoint lies on a curve through the neighbouring points, so the path gets
                // smoother as it gets denser.
                Vector points = new Vector(128);
                int last = item.length - 2;

                for (int ii = 0; ii <= last; ii++)
                {
                  points.addElement(new int[]{item[ii][0], item[ii][1], item[ii][2]});

                  int step;
                  if (ii == 0)
                  {
                    // The first segment has no earlier point, so point 0 is passed twice; the last
                    // segment repeats its end point the same way.
                    step = addCurvePoint(points, item[0][0], item[0][1], item[0][0], item[0][1], item[1][0], item[1][1],
                        item[2][0], item[2][1], item[0][2], item[1][2]);
                  }
                  else if (ii == last)
                  {
                    step = addCurvePoint(points, item[last - 1][0], item[last - 1][1], item[last][0], item[last][1],
                        item[last + 1][0], item[last + 1][1], item[last + 1][0], item[last + 1][1],
                        item[last][2], item[last + 1][2]);
                    // The final point is appended after its segment's midpoint, keeping the list
                    // in path order.
                    points.addElement(new int[]{item[last + 1][0], item[last + 1][1], item[last + 1][2]});
                  }
                  else
                  {
                    step = addCurvePoint(points, item[ii - 1][0], item[ii - 1][1], item[ii][0], item[ii][1],
                        item[ii + 1][0], item[ii + 1][1], item[ii + 2][0], item[ii + 2][1],
                        item[ii][2], item[ii + 1][2]);
                  }

                  if (step > maxStep)
                  {
                    maxStep = step;
                  }
                }

                // The refined list replaces item for the next pass or for the conversion below.
                item = new int[points.size()][3];

                for (int ii = 0; ii < item.length; ii++)
                {
                  item[ii][0] = ((int[]) points.elementAt(ii))[0];
                  item[ii][1] = ((int[]) points.elementAt(ii))[1];
                  item[ii][2] = ((int[]) points.elementAt(ii))[2];
                }
              }
              while (maxStep > vars[75] * 512);

              // For paths 10 and 12, the lowest point sets the dive target y in frameTable rows 2
              // and 12: vars[24] + 24 minus that point in pixels.
              if ((path = (table - 18) * 2) == 10 || path == 12)
              {
                int maxPathY = 0;
                for (int ii = 0; ii < item.length; ii++)
                {
                  if (maxPathY < item[ii][1])
                  {
                    maxPathY = item[ii][1];
                  }
                }

                if (path == 10)
                {
                  frameTable[2][4] = (short) (vars[24] + 16 + 8 - maxPathY / 512);
                }

                if (path == 12)
                {
                  frameTable[12][4] = (short) (vars[24] + 16 + 8 - maxPathY / 512);
                }
              }

              // store the path and its mirrored copy as relative moves
              moves[path] = new short[item.length - 1][3];
              moves[path + 1] = new short[item.length - 1][3];

              for (int ii = 1; ii < item.length; ii++)
              {
                // Uses differences of truncated pixel positions, so rounding never adds up along
                // the path and the summed moves reach the truncated last point exactly.
                moves[path][ii - 1][0] = (short) (item[ii][0] / 512 - item[ii - 1][0] / 512);
                moves[path][ii - 1][1] = (short) (item[ii][1] / 512 - item[ii - 1][1] / 512);
                moves[path][ii - 1][2] = (short) item[ii][2];

                moves[path + 1][ii - 1][0] = (short) -moves[path][ii - 1][0];
                moves[path + 1][ii - 1][1] = moves[path][ii - 1][1];
                // The mirror negates dx and maps frame f to (25-f)%24+1: frames 1 and 13 stay, 7
                // becomes 19, 24 becomes 2.
                moves[path + 1][ii - 1][2] = (short) ((25 - moves[path][ii - 1][2]) % 24 + 1);
              }
              break;
            }
        }

        if (table > 0)
        {
          // The tables move the bar from 14 towards 80.
          vars[11] = 14 + 66 * table / tableCount;
          repaint();
        }

        // Frees the temporary arrays of large tables every ten tables.
        if (table % 10 == 0)
        {
          System.gc();
        }
      }

      // The first argument is true when sound is switched on in saveData[1].
      owner.sound = new SoundPlayer(saveData[1] == 0, false);

      int[] seqData = new int[20];
      // One priority per sound, in the same order as musicNames.
      int[] priorities = {8, 8, 1, 8, 8, 8, 6, 6, 6, 6, 2, 3, 4, 5, 2, 5, 7, 6, 5, 5};
      String[] musicNames = new String[20];

      for (int i = 0; i < 20; i++)
      {
        musicNames[i] = "s" + i + ".mid";
      }

      for (int i = 0; i < 20; i++)
      {
        seqData[i] = -1;
      }

      // Sound 2 is played for every player shot.
      seqData[2] = owner.sound.getMaxChannels() > 1 ? 0 : -2;

      try
      {
        owner.sound.initSoundSettings(musicNames, seqData, priorities, null);
      }
      catch (Exception e)
      {
      }

      // initNextSound returns a progress step for each loaded sound and 0 when done; an exception
      // restarts the loop and retries instead of giving up.
      while (true)
      {
        try
        {
          int progress;
          while ((progress = owner.sound.initNextSound()) != 0)
          {
            vars[11] += progress;
            repaint();
          }
        }
        catch (Exception e)
        {
          continue;
        }

        System.gc();
        // 100 lets paint leave the loading screen for the splash.
        vars[11] = 100;
        repaint();
        return;
      }
    }

    /**
     * Resets the player, score, lives, shots and popups, then enters phase -7, which makes the
     * next paint set up stage vars[66]+1. vars[27] = -6 tells that setup to play the opening
     * sequence first.
     */
    protected final void startNewGame()
    {
      for (int i = 0; i < explosions.length; i++)
      {
        explosions[i][0] = -1;
      }

      // -7 falls out of paint's switch into the stage setup on the next frame.
      vars[CONTROL] = -7;
      vars[25] = vars[23];
      vars[26] = vars[24];
      // vars[46] is the frameTable row whose frames the player uses; rows 4 and 5 are drawn as
      // glyphs, any other value as a region.
      vars[46] = 4;
      vars[27] = -6;
      vars[29] = 0;
      vars[30] = -1;
      vars[31] = -1;
      vars[34] = -1;
      vars[37] = 0;
      // Player width for collisions and the right edge; it doubles when two ships fly together.
      vars[38] = 15;
      vars[39] = 0;
      vars[40] = 0;
      // Two spare ships; the game ends when a loss takes this below 0.
      vars[42] = 2;
      vars[43] = 0;
      vars[44] = 0;
      vars[55] = 0;
      vars[56] = 0;
      vars[59] = -1;
      vars[61] = 0;
      vars[21] = 0;
      vars[64] = 0;
      vars[68] = -1;
      vars[102] = 0;
      vars[103] = 0;
      // A single empty badge place until the stage badges are built.
      stageIcons = new int[1];
      setSoftkeys(6, 2);
      // Both shot slots (x, y and direction at 31..33 and 34..36) start free.
      vars[31] = -1;
      vars[32] = -1;
      vars[33] = -1;
      vars[34] = -1;
      vars[35] = -1;
      vars[36] = -1;
      // Sound 0 plays at the start of a game.
      owner.sound.playSound(0, true);
    }

    /**
     * Synchronized paint that is also the game tick. It clears the screen and sets clip and
     * translation to the playfield for play, title and results. Then it reads input, runs the
     * phase switch and, for negative phases, the full player, shot, enemy and bullet update before
     * drawing. The labelled blocks decide how much stage setup a phase runs.
     */
    public final synchronized void paint(Graphics g)
    {
      // State 8 draws nothing while the language is being applied.
      if (vars[CONTROL] == 8)
      {
        return;
      }

      g.setColor(0x0);

      // cancel previous translation and clipping
      g.translate(-g.getTranslateX(), -g.getTranslateY());
      g.setClip(0, 0, getWidth(), getHeight());

      g.fillRect(0, 0, getWidth(), getHeight());

      // Blue frame around the playfield during play and results.
      if ((vars[CONTROL] <= 0) || (vars[CONTROL] == 2))
      {
        g.setColor(0xAA);
        g.drawRect(vars[13] - 1, vars[14] - 1, vars[WIDTH] + 1, vars[HEIGHT] + 1);
      }

      if ((vars[CONTROL] <= 0) || (vars[CONTROL] == 2) || (vars[CONTROL] == 1))
      {
        g.setClip(vars[13], vars[14], vars[WIDTH], vars[HEIGHT]);
        g.translate(vars[13], vars[14]);
      }
      else
      {
        // Other screens use the full width above the soft key bar.
        g.setClip(0, 0, getWidth(), getHeight() - softkeyHeight);
        g.fillRect(0, 0, getWidth(), getHeight() - softkeyHeight);
      }

      g.setFont(font);

      // Once any error code is set, only the error screen is drawn and the game stops advancing.
      if (vars[5] != 0)
      {
        drawScreen(g, 2);
        return;
      }

      // vars[18] = keys held, vars[17] = keys changed since the last frame
      vars[17] = vars[19];
      vars[18] = keyState;
      vars[19] = vars[18];
      vars[17] ^= vars[18];
      // Frame counter kept non-negative so vars[1] % 3 can animate the tractor beam.
      vars[1] = 0x7FFFFFFF & (vars[1] + 1);

      // break stateDone skips all stage setup. A plain break out of the switch (phase -7, or a
      // game started from the title) runs the code after it, which builds the next stage. break
      // stageStart (phase -5) runs only the part after the inner block, which loads the formation
      // once the player is ready.
      stateDone:
      {
        stageStart:
        {
          switch (vars[CONTROL])
          {
            // Breaks the stage number, capped at 250, into badges of 50, 30, 20, 10, 5 and 1 with
            // region indexes 36 down to 31; the four larger badges take two places each. Example:
            // stage 17 gives one 10, one 5 and two 1s, stored as [33, 0, 32, 31, 31].
            case -11:
              // add the stage icons one by one
              if (vars[68] < 0)
              {
                System.gc();
                vars[68] = 0;
                vars[62] = 0;

                int[][] icons = {{50, 36, 0}, {30, 35, 0}, {20, 34, 0}, {10, 33, 0}, {5, 32, 0},
                    {1, 31, 0}};

                int stage;
                if ((stage = vars[66]) > 250)
                {
                  stage = 250;
                }

                int k = 0;
                while (stage > 0)
                {
                  if (stage / icons[k][0] > 0)
                  {
                    stage -= icons[k][0];
                    icons[k][2]++;
                  }
                  else
                  {
                    k++;
                  }
                }

                stageIcons = new int[2 * icons[0][2] + 2 * icons[1][2] + 2 * icons[2][2] + 2 * icons[3][2]
                    + 1 * icons[4][2] + 1 * icons[5][2]];

                int slot = 0;
                int column = 0;
                while (column < icons.length)
                {
                  if (icons[column][2] > 0)
                  {
                    stageIcons[slot++] = icons[column][1];
                    icons[column][2]--;

                    // the larger icons take two places
                    if (column <= 3)
                    {
                      slot++;
                    }
                  }
                  else
                  {
                    column++;
                  }
                }
              }

              // Reveals one badge place every three frames, skipping empty second places. After
              // the last one it waits 36 frames and moves to -4, which jumps to the entry phase
              // kept in vars[83].
              if (vars[62]-- <= 0)
              {
                do
                {
                  vars[68]++;
                }
                while (vars[68] < stageIcons.length && stageIcons[vars[68]] == 0);

                vars[62] = 2;

                if (vars[68] >= stageIcons.length)
                {
                  vars[62] = 36;
                  vars[3] = -4;
                  vars[CONTROL] = -6;
                  vars[64] = vars[62];
                }

                // The badge sound is skipped on stage 1.
                if (vars[66] != 1)
                {
                  owner.sound.playSound(16, true);
                }
              }
              break stateDone;

            // Challenging-stage results: 100 points per hit counted in vars[84], or 10000 when all
            // 40 were hit, each with its own tune. Layer 4 reveals the lines step by step and adds
            // the bonus, and after 145 frames the game moves on to the next stage.
            case -10:
              if (vars[95] < 0)
              {
                vars[95] = 0;
                vars[62] = 145;
                vars[64] = 180;
                vars[63] = -10;
                vars[3] = -7;
                vars[85] = 100 * vars[84];

                if (vars[85] == 4000)
                {
                  vars[85] = 10000;
                  vars[64] = 145;
                  owner.sound.playSound(4, true);
                }
                else
                {
                  owner.sound.playSound(5, true);
                }
              }

              if (vars[62]-- <= 0)
              {
                vars[CONTROL] = vars[3];
                vars[64] = 0;
              }
              break stateDone;

            // Opening step after the start tune: the sway is reset, then a 36-frame wait leads to
            // phase -5, which loads the formation.
            case -9:
              vars[62] = 36;
              vars[CONTROL] = -6;
              vars[3] = -5;
              vars[93] = 0;
              vars[90] = 0;
              break stateDone;

            // Game over: 54 frames of message, then the results screen for 145 frames.
            case -8:
              if (vars[62]-- <= 0)
              {
                vars[CONTROL] = 2;
                vars[63] = 2;
                vars[64] = 145;
                vars[62] = 145;
                vars[37] = 0;
              }
              break stateDone;

            // Leaves the switch with a plain break so the stage setup below runs.
            case -7:
              break;

            // Generic timed wait: counts vars[62] down, then switches to the phase stored in
            // vars[3]. Entering -11 clears vars[68] so the badges are rebuilt. The game keeps
            // updating while it waits.
            case -6:
              if (vars[62]-- <= 0)
              {
                vars[CONTROL] = vars[3];

                if (vars[CONTROL] == -11)
                {
                  vars[68] = -1;
                }
              }
              break stateDone;

            case -5:
              break stageStart;

            // Returns to the entry phase recorded at stage start (-2 or -3).
            case -4:
              vars[CONTROL] = vars[83];
              break stateDone;

            // Sends the next one or two enemies of the current pair of formation rows onto their
            // entry path. This happens once every vars[96] frames, provided the player is ready or
            // a wave is already under way. vars[81] counts entrants, and a wave ends at 12.
            case -3:
            case -2:
              // enemies fly into the formation
              vars[82]++;

              if (vars[82] >= vars[96] && (vars[27] == 0 || vars[81] > 0))
              {
                vars[82] = 0;

                // On stages 2, 6, 10 and so on, after the first pair of rows, the partner circles
                // a centre that starts at the leader's position and then moves along the partner's
                // own path.
                int stageType = (vars[66] + 4) % 4;
                int transforming = 0;

                if (stageType == 2)
                {
                  transforming = 1;
                }

                int diveState = 1;
                if (vars[CONTROL] == -3)
                {
                  diveState = 14;
                }

                // Columns 7 onward of a formation row hold sprite slots; vars[81]/2 + 7 picks the
                // next one.
                int slot = vars[81] / 2 + 7;
                int partner = -1;
                int enemy;

                // Column 5 zero means the two rows enter side by side; otherwise entrants
                // alternate between the rows.
                if (formations[11][vars[80]][5] == 0)
                {
                  enemy = formations[11][vars[80]][slot];
                  partner = formations[11][vars[80] + 1][slot];

                  if (transforming == 1 && vars[80] > 0)
                  {
                    if (sprites[enemy][4] > 0)
                    {
                      sprites[enemy][4] -= 16;
                    }

                    sprites[partner][26] = 1;
                    sprites[partner][27] = sprites[partner][3];
                    sprites[partner][28] = sprites[enemy][3];
                    sprites[partner][29] = sprites[enemy][4];
                  }
                }
                else
                {
                  enemy = formations[11][vars[80] + vars[81] % 2][slot];
                }

                // At the start of a wave: reset the group kill count, grant 2 x stageData[4] entry
                // shots on normal stages, and count the wave's live members into vars[100].
                if (vars[81] == 0)
                {
                  vars[85] = 0;

                  if (vars[CONTROL] == -2)
                  {
                    vars[88] = 2 * stageData[vars[67]][4];
                  }

                  vars[100] = 0;

                  for (int j = 7; j < formations[11][vars[80]].length; j++)
                  {
                    if (sprites[formations[11][vars[80]][j]][0] >= 0)
                    {
                      vars[100]++;
                    }

                    if (sprites[formations[11][vars[80] + 1][j]][0] >= 0)
                    {
                      vars[100]++;
                    }
                  }
                }

                vars[81]++;

                // An empty slot (type below 0) ends the wave at once.
                if (sprites[enemy][0] >= 0)
                {
                  sprites[enemy][2] = diveState;
                }
                else
                {
                  vars[81] = 12;
                }

                if (partner >= 0 && sprites[partner][0] >= 0)
                {
                  sprites[partner][2] = diveState;
                  vars[81]++;
                }

                // Wave done: wait 145 frames, then return to the entry phase with the next pair of
                // rows. After the last pair, vars[3] = -1 starts the attack phase instead.
                if (vars[81] >= 12)
                {
                  vars[81] = 0;
                  vars[CONTROL] = -6;
                  vars[62] = 145;
                  vars[3] = vars[83];
                  vars[80] += 2;

                  if (vars[80] >= formations[11].length)
                  {
                    vars[3] = -1;

                    // On normal stages, while the player's ship is held captive, slot 41 starts
                    // its entry flight as well.
                    if (vars[37] < 0 && diveState == 1)
                    {
                      sprites[41][2] = 1;
                    }
                  }
                }
              }
              break stateDone;

            case -1:
              // send enemies diving
              if (vars[27] == 0 && vars[56] > 4 && vars[55] < stageData[vars[67]][15] && vars[58] == 0)
              {
                // Launches a dive at most every five frames, and only while the player is in
                // control, divers stay below the stage limit and vars[58] is clear. vars[57] runs
                // -2, -1, then cycles 0 to 3, and its value chooses the starting slot.
                int side = Math.abs(random.nextInt() % 2);
                int slot = 4 + side * 7;

                // With few enemies left, half the launches search from row start 20 or 29 instead.
                if (vars[97] <= 14 + stageData[vars[67]][12] && Math.abs(random.nextInt() % 2) == 0)
                {
                  slot = 20 + side * 9;
                }

                // The first two launches after a stage start or respawn are fixed to the left-side
                // search from slot 4, then slot 20.
                if (vars[57] == -2)
                {
                  side = 0;
                  slot = 4;
                }
                else if (vars[57] == -1)
                {
                  side = 0;
                  slot = 20;
                }
                else if (vars[57] == 1 || vars[57] == 0)
                {
                  // Boss launches: while the player's ship is captive, four in five pick the
                  // captive slot 40. A boss that has just captured a ship is forced through
                  // vars[101].
                  if (vars[37] < 0 && Math.abs(random.nextInt() % 5) != 0)
                  {
                    slot = 40;
                  }
                  else
                  {
                    slot = 0 + side * 3;
                  }

                  if (vars[101] != 0)
                  {
                    slot = vars[101] - 1;
                    vars[101] = 0;
                  }
                }

                // Looks for an idle enemy that is not a captive ship, randomly skipping one in
                // five. Reaching 44 means there is no diver this time.
                while (slot < 44)
                {
                  if (sprites[slot][2] != 0 || sprites[slot][0] == 4 || Math.abs(random.nextInt() % 5) == 0)
                  {
                    slot++;

                    // Right-side searches count down (the ++ and -2 net -1). On passing a row
                    // start they jump to the last slot of another row, as the switch lists.
                    if (side != 0)
                    {
                      slot -= 2;

                      switch (slot)
                      {
                        case -1:
                          slot = 11;
                          break;
                        case 3:
                          slot = 19;
                          break;
                        case 11:
                          slot = 29;
                          break;
                        case 19:
                          slot = 39;
                          break;
                        case 29:
                          slot = 43;
                          break;
                        case 39:
                          slot = 44;
                          break;
                        default:
                          break;
                      }
                    }
                    continue;
                  }

                  // State 10 starts the dive on the sprite's next update; vars[55] counts enemies
                  // away from the formation.
                  sprites[slot][2] = 10;
                  vars[55]++;

                  // sprite[19] records the kind of dive chosen from the type; later phases pick
                  // paths and targets from it.
                  switch (sprites[slot][0])
                  {
                    case 2:
                      sprites[slot][19] = 5;
                      sprites[slot][8] += 0;

                      // From stage 4, when few enemies remain, this enemy flashes (state 9) and
                      // later splits into three; this happens at most once per stage, guarded by
                      // vars[98]. sprite[30] picks the variant from the stage number.
                      if (vars[87] == 0 && vars[97] <= 14 + stageData[vars[67]][12] && vars[57] != -1
                          && vars[66] >= 4 && vars[98] == 0)
                      {
                        sprites[slot][30] = (vars[66] / 4 - 1) % 3;
                        sprites[slot][31] = 12;
                        sprites[slot][2] = 9;
                        vars[98] = 1;
                        vars[84] = 0;
                        owner.sound.playSound(19, true);
                      }
                      break;

                    case 3:
                      sprites[slot][19] = 2;

                      if (vars[87] == 0 && vars[97] <= 10 + stageData[vars[67]][12] && vars[57] != -2
                          && vars[66] >= 4 && vars[98] == 0)
                      {
                        // Splits only if no enemy in slots 20 to 39 is resting in the formation.
                        int inFormation = 0;

                        for (int k = 20; k < 40; k++)
                        {
                          if (sprites[k][2] == 0)
                          {
                            inFormation = 1;
                            break;
                          }
                        }

                        if (inFormation == 0)
                        {
                          sprites[slot][19] = 5;
                          sprites[slot][30] = (vars[66] / 4 - 1) % 3;
                          sprites[slot][31] = 12;
                          sprites[slot][2] = 9;
                          vars[98] = 1;
                          vars[84] = 0;
                          owner.sound.playSound(19, true);
                        }
                      }
                      break;

                    // A captive ship dives on its own only when its boss is dead; otherwise the
                    // launch is cancelled and not counted.
                    case 5:
                      if (sprites[slot - 40][2] == -5)
                      {
                        sprites[slot][19] = 3;
                        sprites[slot][8] = 4;
                        break;
                      }

                      sprites[slot][2] = 0;
                      vars[55]--;
                      break;

                    // A boss goes for the beam when the cycle is at 1, the endgame has not begun,
                    // no ship is captive or being rescued and no beam is active.
                    default:
                      if (vars[57] == 1 && vars[87] == 0 && vars[37] == 0 && vars[59] < 0)
                      {
                        sprites[slot][19] = 1;
                        break;
                      }

                      sprites[slot][19] = 3;

                      // Takes its captive ship along on the same dive.
                      if (sprites[slot + 40][0] == 5 && sprites[slot + 40][2] == 0)
                      {
                        sprites[slot + 40][2] = 10;
                        sprites[slot + 40][8] = sprites[slot][8];
                        sprites[slot + 40][19] = 4;
                        sprites[slot + 40][24] = enemyPaths[slot][0];
                        vars[55]++;
                      }

                      // take up to two escorts along
                      int neighbor = 0;
                      // Escort candidates are the slot six higher and then its neighbours, in an
                      // order set by the boss's side: side 0 tries slot+6, +5, +7 and side 1 tries
                      // +6, +7, +5. sprite[24] counts escorts and the search stops at two.
                      for (int k = 2; k >= 0; k--)
                      {
                        switch (k)
                        {
                          case 0:
                            neighbor += -4 * enemyPaths[slot][0] + 2;
                            break;
                          case 1:
                            neighbor += 2 * enemyPaths[slot][0] - 1;
                            break;
                          case 2:
                            neighbor = slot + 6;
                            break;
                          default:
                            break;
                        }

                        if (sprites[neighbor][2] == 0)
                        {
                          sprites[neighbor][2] = 10;
                          sprites[neighbor][19] = 4;
                          sprites[neighbor][24] = enemyPaths[slot][0];
                          vars[55]++;

                          if (++sprites[slot][24] >= 2)
                          {
                            break;
                          }
                        }
                      }
                      break;
                  }
                  break;
                }

                // Next step of the launch cycle, and the five-frame gap restarts.
                vars[57] = (vars[57] + 1) % 4;
                vars[56] = 0;
              }

              vars[56]++;
              break stateDone;

            // The pause menu is drawn over the frozen playfield.
            case 0:
              drawScreen(g, 4);
              drawScreen(g, 7);
              break stateDone;

            // A fresh fire press starts a game; the plain break then runs the stage setup in the
            // same frame.
            case 1:
              if ((0x10 & vars[18] & vars[17]) != 0)
              {
                startNewGame();
                break;
              }

              drawScreen(g, -1);
              drawScreen(g, 1);
              drawScreen(g, 3);

              // Keys 7 and 9 raise the starting stage by 1 or 5, only while vars[65] is positive.
              if (vars[65] > 0)
              {
                if ((0x200 & vars[18] & vars[17]) != 0)
                {
                  vars[66]++;
                }

                if ((0x400 & vars[18] & vars[17]) != 0)
                {
                  vars[66] += 5;
                }
              }
              break stateDone;

            // Results after a game: counts down, then returns to the title with the title tune.
            case 2:
              {
                // game over results
                if (vars[62]-- <= 0)
                {
                  vars[CONTROL] = 1;
                  setSoftkeys(1, 5);
                  owner.sound.playSound(1, true);
                  vars[64] = 0;
                }

                drawScreen(g, -1);
                drawScreen(g, 5);

                // Positions are laid out for 290 rows; shorter playfields move the text up by half
                // the difference.
                int offsetY = (290 - vars[HEIGHT]) / 2;

                drawSprite(g, 65, (vars[WIDTH] - 72) / 2, 137 - offsetY);
                drawSprite(g, 60, 33, 161 - offsetY);
                drawNumber(g, vars[43], 74, 162, 161 - offsetY, false, true);
                drawSprite(g, 50, 33, 185 - offsetY);
                drawNumber(g, vars[44], 74, 162, 185 - offsetY, false, true);
                drawSprite(g, 54, 33, 209 - offsetY);

                // Hit ratio to one decimal: 7 hits from 9 shots give 100*7/9 = 77 and 1000*7/9 %
                // 10 = 7, drawn as 77.7 followed by the sign region.
                if (vars[44] != 0 && vars[43] != 0)
                {
                  int percent = 100 * vars[44] / vars[43];
                  drawNumber(g, percent, 12, 162, 209 - offsetY, false, true);

                  int x = 162 + String.valueOf(percent).length() * 8;
                  drawSprite(g, 56, x, 209 - offsetY);
                  x += 8;

                  int tenth = 1000 * vars[44] / vars[43] % 10;
                  drawNumber(g, tenth, 12, x, 209 - offsetY, false, true);
                  drawSprite(g, 55, x + String.valueOf(tenth).length() * 8, 209 - offsetY);
                  break stateDone;
                }

                // With no shots or no hits, a fixed zero ratio is drawn from the digit-zero region
                // (12) and the point and sign regions.
                drawSprite(g, 12, 162, 209 - offsetY);
                drawSprite(g, 56, 170, 209 - offsetY);
                drawSprite(g, 12, 178, 209 - offsetY);
                drawSprite(g, 55, 186, 209 - offsetY);
                break stateDone;
              }

            // Switches to the splash for 36 frames once loading reports 100.
            case 3:
              drawScreen(g, 0);

              if (vars[11] >= 100)
              {
                vars[CONTROL] = 7;
                vars[62] = 36;
              }
              break stateDone;

            case 5:
              drawScreen(g, 6);
              break stateDone;

            case 6:
              drawScreen(g, 7);
              break stateDone;

            // FIRE zeroes vars[62] to skip the splash.
            case 7:
              drawScreen(g, 9);

              if (vars[62]-- <= 0)
              {
                vars[CONTROL] = 1;
                setSoftkeys(1, 5);
                owner.sound.playSound(1, true);
                vars[72] = 10;
                Thread.currentThread().setPriority(vars[72]);
              }
              break stateDone;

            default:
              break stateDone;
          }

          // set up the next stage
          vars[67] = 27 + (vars[66] - 31) % 4;

          // Row choice: stage n uses row n-1 up to stage 31, and later stages cycle rows 27 to 30.
          // Example: stage 36 has vars[66] = 35 here and uses row 27 + 4 % 4 = 27.
          if (vars[66] < 31)
          {
            vars[67] = vars[66];
          }

          // From here vars[66] is the number of the stage being set up.
          vars[66]++;

          // Fresh rows each stage: state -4 idle, frame -1 hidden, sprite[30] = -1 for no split.
          sprites = new int[64][34];

          for (int i = 0; i < sprites.length; i++)
          {
            sprites[i][2] = -4;
            sprites[i][6] = -1;
            sprites[i][26] = 0;
            sprites[i][30] = -1;
          }

          // clear enemy bullets
          for (int i = 0; i < bullets.length; i++)
          {
            bullets[i][1] = -1;
          }

          // Recreates a second ship the player owns at its slot, beside the player on the bottom
          // row.
          if (vars[37] > 0)
          {
            sprites[vars[37]][0] = 4;
            sprites[vars[37]][2] = 0;
            sprites[vars[37]][6] = frameTable[4][0] + 0;
            sprites[vars[37]][3] = vars[25] + 16;
            sprites[vars[37]][4] = vars[24];
          }

          // -5 makes later frames load the formation once the player is ready.
          vars[CONTROL] = -5;
          vars[80] = 0;
          vars[81] = 0;
          vars[82] = 0;
          vars[90] = 0;
          vars[91] = 0;
          vars[92] = 0;
          vars[94] = -2;
          vars[93] = 0;
          vars[58] = 0;
          vars[76] = 0;
          vars[98] = 0;

          // First stage of a game. With sound off there is a short wait; with sound on there are
          // 73 frames for the start tune before step -9. vars[63] and vars[64] show the opening
          // message.
          if (vars[27] == -6)
          {
            vars[63] = -6;
            vars[CONTROL] = -6;

            if (saveData[1] != 0)
            {
              vars[62] = 36;
              vars[3] = -5;
              vars[64] = 39;
              break stateDone;
            }

            vars[62] = 73;
            vars[3] = -9;
            vars[64] = 114;
            break stateDone;
          }
        }

        // The player enters state 15, and the player update then hands it control.
        if (vars[27] == -6)
        {
          vars[27] = 15;
          vars[30] = frameTable[4][0];
        }

        // The formation loads only while the player is in control; in any other player state,
        // phase -5 repeats each frame until it is.
        if (vars[27] == 0)
        {
          vars[21] = 1;

          int index;
          // (vars[66]+4) % 4 below 3 is a normal stage: formation 0, 1 or 2, with badges shown
          // first. Value 3 is a challenging stage using formation 3 + (vars[66]-1) % 31 / 4, so
          // stage 3 uses 3, stage 7 uses 4 and stage 35 uses 3 again.
          if ((index = (vars[66] + 4) % 4) < 3)
          {
            vars[28] = -2;
            vars[63] = -2;
            vars[83] = -2;
            vars[96] = 3;
            vars[57] = -2;
            vars[62] = 2;
            vars[CONTROL] = -11;
            vars[68] = -1;

            // Faster entry spacing of 2 frames when the stage asks for it.
            if (stageData[vars[67]][13] > 0)
            {
              vars[96] = 2;
            }

            // Shorter badge delay on stage 1.
            if (vars[66] == 1)
            {
              vars[62] /= 4;
            }

            vars[99] = 2;
          }
          else
          {
            // challenging stage
            index += (vars[66] - 1) % 31 / 4;

            owner.sound.playSound(3, true);

            vars[28] = -3;
            vars[63] = -3;
            vars[83] = -3;
            // Challenging stages take their spacing from levelTable, use a longer final delay
            // vars[99] of 10 frames, and reset the hit count vars[84].
            vars[96] = 2 + levelTable[index - 3][2];
            vars[62] = 54;
            vars[3] = -11;
            vars[CONTROL] = -6;
            vars[84] = 0;
            vars[99] = 10;
          }

          // copy the chosen formation to the working slot
          formations[11] = new int[formations[index].length][formations[index][0].length];

          // Works on a copy in slot 11 because the shuffle below reorders its columns.
          for (int i = 0; i < formations[index].length; i++)
          {
            System.arraycopy(formations[index][i], 0, formations[11][i], 0, formations[index][i].length);
          }

          // Per row: [0] path, [2] delay before the first shot (scaled by 100/55), [3] and [4]
          // start position, [5] pairing, [6] enemy type, and the member slots from column 7.
          for (int i = 0; i < formations[11].length; i++)
          {
            for (int j = 7; j < formations[11][i].length; j++)
            {
              int[] sprite;
              (sprite = sprites[formations[11][i][j]])[9] = formations[11][i][0];
              sprite[13] = formations[11][i][2] * 100 / 55;
              sprite[3] = formations[11][i][3];
              sprite[4] = formations[11][i][4];
              sprite[0] = formations[11][i][6];
              sprite[10] = -1;
              sprite[8] = 8;
              sprite[21] = 0;
              sprite[24] = 0;

              // Entry speed of 11 path steps per frame instead of 8 when the stage asks for it.
              if (stageData[vars[67]][13] > 0)
              {
                sprite[8] = 11;
              }

              // On stage 2, the first two rows swap paths and start points for their first four
              // members.
              if (vars[66] == 2 && i <= 1 && j < 11)
              {
                sprite[9] = formations[11][i ^ 1][0];
                sprite[3] = formations[11][i ^ 1][3];
                sprite[4] = formations[11][i ^ 1][4];
              }

              if (j >= 11)
              {
                // Columns 11 onward keep only stageData[5 + i/2] members; the rest get type -1 and
                // are skipped. Each kept member swaps with a random column from 7 to j (for j =
                // 12, any of 7 to 12), shuffling the entry order.
                if (j >= 11 + stageData[vars[67]][5 + i / 2])
                {
                  sprite[0] = -1;
                }
                else
                {
                  // shuffle the order in which the group enters
                  int k = 7 + Math.abs(random.nextInt()) % (j - 6);
                  int x = formations[11][i][j];
                  formations[11][i][j] = formations[11][i][k];
                  formations[11][i][k] = x;
                }
              }

              // Challenging-stage enemies move one path step per frame.
              if (vars[28] == -3)
              {
                sprite[8] = 1;
              }
              else if (vars[37] < 0 && i == formations[11].length - 2 && j == 11)
              {
                // While the player's ship is captive, slot 41 copies the member at column 11 of
                // the second-to-last row, so the captive ship enters with it as type 5.
                sprites[41][0] = 5;
                sprites[41][9] = sprite[9];
                sprites[41][13] = sprite[13];
                sprites[41][3] = sprite[3];
                sprites[41][4] = sprite[4];
                sprites[41][10] = -1;
                sprites[41][8] = sprite[8];
                sprites[41][21] = 0;
                sprites[41][24] = sprite[24];
              }
            }
          }
        }
      }

      // The play update runs in every negative phase, including the timed waits.
      if (vars[CONTROL] < 0)
      {
        // Counts down the cease-fire set after a boss is shot.
        if (vars[61] > 0)
        {
          vars[61]--;
        }

        // player ship
        switch (vars[27])
        {
          // Dead: waits for divers to return, for at most 145 frames. A spare second ship then
          // takes over and spins down; otherwise state 8 waits 54 frames, showing the ready
          // message if lives remain.
          case -5:
            if (vars[55] > 0 && vars[49]++ <= 145)
            {
              break;
            }

            if (vars[37] > 0)
            {
              int[] sprite = sprites[vars[37]];
              vars[25] = sprite[3];
              vars[26] = sprite[4];
              vars[46] = 4;
              vars[29] = 0;
              vars[30] = frameTable[4][0] + 0;
              vars[37] = 0;
              sprite[2] = -4;
              vars[27] = 5;
              vars[105] = 42;
              break;
            }

            vars[27] = 8;
            vars[50] = 54;

            if (vars[42] > 0)
            {
              vars[63] = 15;
              vars[64] = 54;
            }
            break;

          // Hit while flying two ships: the ships swap places, so the second slot explodes where
          // the player was and the player carries on from the other position, spinning down if it
          // is above the bottom row.
          case -3:
            if (vars[37] > 0)
            {
              // the second ship is lost, the other one takes its place
              int[] sprite = sprites[vars[37]];
              int x = vars[25];
              vars[25] = sprite[3];
              sprite[3] = x;
              int y = vars[26];
              vars[26] = sprite[4];
              sprite[4] = y;
              sprite[2] = -3;
              vars[27] = 0;

              if (vars[26] < vars[24])
              {
                vars[27] = 5;
                vars[105] = 42;
              }
              break;
            }

            // Single ship: explosion regions 22 to 25, moved 8 pixels up-left for the larger
            // image; the star scroll stops.
            owner.sound.playSound(9, true);
            vars[27] = -2;
            vars[46] = 22;
            vars[30] = 22;
            vars[25] -= 8;
            vars[26] -= 8;
            vars[49] = 4;
            vars[21] = 0;
            break;

          // Next explosion frame every five frames; after frame 25 the player is dead (state -5)
          // and hidden.
          case -2:
            if (vars[49]-- <= 0)
            {
              vars[49] = 4;
              vars[30]++;

              if (vars[30] > 25)
              {
                vars[27] = -5;
                vars[30] = -1;
                vars[49] = 0;
              }
            }
            break;

          // Moves vars[47] pixels while exactly one of left or right is held, clamped between 1
          // and the width minus the ship width minus 1.
          case 0:
            if ((vars[18] & 1) != 0 && (vars[18] & 2) == 0)
            {
              vars[25] -= vars[47];
            }

            if (vars[25] < 1)
            {
              vars[25] = 1;
            }

            if ((vars[18] & 2) != 0 && (vars[18] & 1) == 0)
            {
              vars[25] += vars[47];
            }

            if (vars[25] > vars[WIDTH] - vars[38] - 1)
            {
              vars[25] = vars[WIDTH] - vars[38] - 1;
            }
            break;

          // Spins for vars[105] frames, then drops 3 pixels a frame to the bottom row and becomes
          // ready.
          case 5:
            if (vars[105]-- > 0)
            {
              vars[29] = (vars[29] + 1) % 24 + 1;
              vars[30] = frameTable[4][0] + vars[29];
              break;
            }

            vars[26] += 3;
            vars[30] = frameTable[4][0];

            if (vars[26] >= vars[24])
            {
              vars[26] = vars[24];
              vars[27] = 15;
              owner.sound.stopCurrent();
            }
            break;

          // Waiting after a capture: if the beaming boss is shot before the player reaches the
          // bottom row, the player is freed and drops back.
          case 8:
            if (vars[26] != vars[24] && vars[59] >= 0 && (sprites[vars[59]][2] == -3 || sprites[vars[59]][2] == -2))
            {
              vars[46] = 4;
              vars[30] = frameTable[4][0] + 0;
              vars[27] = 5;
              vars[105] = 0;
              vars[29] = 0;
              vars[37] = 0;
              vars[58] = 1;
              sprites[vars[51]][2] = -4;
              vars[59] = -1;
              owner.sound.stopCurrent();
              break;
            }

            // Otherwise waits out vars[50] frames, then costs a ship.
            if (--vars[50] >= 0)
            {
              break;
            }

            vars[42]--;

            if (vars[42] < 0)
            {
              // game over
              vars[CONTROL] = -8;
              vars[62] = 54;
              vars[64] = vars[62];
              vars[63] = -8;
              vars[27] = -4;

              // Saves a new high score as big-endian bytes together with the stage reached.
              if (vars[41] <= vars[39])
              {
                vars[41] = vars[39];
                saveData[2] = (byte) (vars[41] >>> 24 & 0xFF);
                saveData[3] = (byte) (vars[41] >>> 16 & 0xFF);
                saveData[4] = (byte) (vars[41] >>> 8 & 0xFF);
                saveData[5] = (byte) (vars[41] & 0xFF);
                saveData[6] = (byte) (vars[66] >>> 8 & 0xFF);
                saveData[7] = (byte) (vars[66] & 0xFF);
                saveRecord();
              }

              // The stage count resets so the next game starts at stage 1.
              vars[66] = 0;
              break;
            }

            // Respawns at the start position, then applies the same reset as state 15.
            vars[25] = vars[23];
            vars[26] = vars[24];
            // fall through

          case 15:
            vars[27] = 0;
            vars[46] = 4;
            vars[29] = 0;
            vars[47] = 6;
            vars[30] = frameTable[4][0];
            vars[57] = -2;
            vars[58] = 0;
            vars[21] = 1;
            break;

          // Being pulled to the boss. The player slides 8 pixels a frame to the boss's x, snapping
          // when within 5, then spins upward 5 pixels a frame until 16 below it. Once in place,
          // when the spin frame is 2 or less, the player vanishes and the boss's slot plus 40
          // becomes the captive ship. If the boss is hit meanwhile, the player is freed.
          case 13:
            // pulled up by the tractor beam
            if (sprites[vars[59]][2] != -3 && sprites[vars[59]][2] != -2)
            {
              int[] sprite = sprites[vars[59]];

              if (vars[25] != sprite[3])
              {
                if (vars[25] < sprite[3])
                {
                  vars[25] += 8;
                }
                else
                {
                  vars[25] -= 8;
                }

                if (Math.abs(vars[25] - sprite[3]) <= 5)
                {
                  vars[25] = sprite[3];
                }
                break;
              }

              vars[29] = (vars[29] + 1) % 24 + 1;
              vars[30] = frameTable[vars[46]][0] + vars[29];

              if (vars[26] <= sprite[4] + 16)
              {
                vars[26] = sprite[4] + 16;
                vars[46] = 5;
                vars[45] = 0;

                if (vars[29] <= 2)
                {
                  vars[30] = -1;
                  vars[27] = 8;
                  vars[50] = 154;

                  int[] captured;
                  (captured = sprites[vars[51]])[2] = 13;
                  captured[3] = vars[25];
                  captured[4] = vars[26];
                  captured[0] = 5;
                  captured[6] = frameTable[5][0];
                }
                break;
              }

              vars[26] -= 5;
              break;
            }

            vars[46] = 4;
            vars[30] = frameTable[4][0];
            vars[27] = 5;
            vars[105] = 0;
            vars[29] = 0;
            vars[37] = 0;
            vars[58] = 1;
            vars[59] = -1;
            owner.sound.stopCurrent();
            break;

          default:
            break;
        }

        // player shots: x, y, direction at vars[31..33] and vars[34..36]
        for (int i = 31; i <= 34; i += 3)
        {
          // A shot starts only from a free slot, on a fire request, while the player is in control
          // or being pulled. Its direction follows the spin frame vars[29]: frames 0 to 2 and 24
          // fire upward, the others in one of seven further directions.
          if (vars[i + 2] < 0)
          {
            if (vars[45] > 0 && (vars[27] == 0 || vars[27] == 13))
            {
              vars[45] = 0;
              vars[43]++;
              // Starts 6 pixels right of the ship's x and 8 above it.
              vars[i] = vars[25] + 6;
              vars[i + 1] = vars[26] - 8;

              switch (vars[29])
              {
                case 0:
                case 1:
                case 2:
                case 24:
                  vars[i + 2] = 0;
                  break;
                case 3:
                case 4:
                case 5:
                  vars[i + 2] = 7;
                  break;
                case 6:
                case 7:
                case 8:
                  vars[i + 2] = 6;
                  break;
                case 9:
                case 10:
                case 11:
                  vars[i + 2] = 5;
                  break;
                case 15:
                case 16:
                case 17:
                  vars[i + 2] = 3;
                  break;
                case 18:
                case 19:
                case 20:
                  vars[i + 2] = 2;
                  break;
                case 21:
                case 22:
                case 23:
                  vars[i + 2] = 1;
                  break;
                default:
                  vars[i + 2] = 4;
                  break;
              }

              owner.sound.playSound(2, true);
            }
          }
          else
          {
            // Upward shots move 20 pixels a frame and are freed once they are above the top by the
            // shot's height.
            if (vars[i + 2] == 0)
            {
              if (vars[i + 1] < -regions[1][4])
              {
                vars[i] = -1;
                vars[i + 1] = -1;
                vars[i + 2] = -1;
                continue;
              }

              vars[i + 1] -= 20;
            }
            else
            {
              // Other directions, fired from a spinning ship, move 20 pixels per frame on the axes
              // in the switch and are freed when they leave the playfield.
              if (vars[i + 1] > vars[HEIGHT] || vars[i] < 0 || vars[i] > vars[WIDTH])
              {
                vars[i] = -1;
                vars[i + 1] = -1;
                vars[i + 2] = -1;
                continue;
              }

              switch (vars[i + 2])
              {
                case 1:
                  vars[i] += 20;
                  vars[i + 1] -= 20;
                  break;
                case 2:
                  vars[i] += 20;
                  break;
                case 3:
                  vars[i] += 20;
                  vars[i + 1] += 20;
                  break;
                case 4:
                  vars[i + 1] += 20;
                  break;
                case 5:
                  vars[i] -= 20;
                  vars[i + 1] += 20;
                  break;
                case 6:
                  vars[i] -= 20;
                  break;
                case 7:
                  vars[i] -= 20;
                  vars[i + 1] -= 20;
                  break;
                default:
                  break;
              }
            }

            // find the lowest enemy hit by the shot
            int hitY = -1;

            // Marks every live enemy the shot overlaps. The test uses a 20-pixel tall window so a
            // 20-pixel move skips nothing, and with two ships a second column 15 pixels to the
            // right is tested. A captive ship can be hit only once its boss is in a negative
            // state.
            for (int k = 0; k < sprites.length; k++)
            {
              int[] sprite;
              if ((sprite = sprites[k])[2] >= 0 && vars[i + 1] + 20 >= sprite[4] + 2 && vars[i + 1] < sprite[4] + 16 - 2
                  && (vars[i] + 1 >= sprite[3] + 2 && vars[i] + 1 < sprite[3] + 16 - 2
                  || vars[38] > 16 && vars[i] + 15 + 1 >= sprite[3] + 2 && vars[i] + 15 + 1 < sprite[3] + 16 - 2)
                  && (sprite[0] != 5 || sprites[k - 40][2] < 0))
              {
                sprite[25] = 1;

                if (hitY < sprite[4])
                {
                  hitY = sprite[4];
                }
              }
            }

            // Destroys the marked enemies lying within 8 pixels above the lowest hit, so one shot
            // can take out several at the same height.
            if (hitY >= 0)
            {
              for (int k = 0; k < sprites.length; k++)
              {
                int[] sprite;
                if ((sprite = sprites[k])[25] > 0 && sprite[4] + 8 - hitY > 0 && sprite[4] - hitY <= 0)
                {
                  vars[44]++;

                  switch (sprite[0])
                  {
                    case 0:
                    case 10:
                      owner.sound.playSound(12, true);
                      break;
                    case 1:
                      // Shooting a boss that holds a captive ship frees the ship: it becomes type
                      // 4 in state -1 at slot vars[37] and rejoins the player.
                      if (k < 4 && sprites[k + 40][2] > 0)
                      {
                        // rescued a captured ship
                        owner.sound.playSound(8, true);
                        sprites[k + 40][0] = 4;
                        sprites[k + 40][2] = -1;
                        sprites[k + 40][6] = frameTable[4][0] + 0;
                        vars[52] = 0;
                        vars[53] = 21;
                        vars[37] = k + 40;
                        vars[55]--;
                        vars[58] = 1;
                        break;
                      }

                      owner.sound.playSound(13, true);
                      break;
                    case 2:
                      owner.sound.playSound(10, true);
                      break;
                    case 3:
                    case 6:
                    case 7:
                    case 9:
                    case 11:
                      owner.sound.playSound(11, true);
                      break;
                    case 5:
                      owner.sound.playSound(6, true);
                      break;
                    case 8:
                      owner.sound.playSound(13, true);
                      break;
                    default:
                      break;
                  }

                  // Type 0 needs a second hit: the first only turns it into type 1. Any other type
                  // dies, keeping its previous state in sprite[16] for scoring.
                  if (sprite[0] == 0)
                  {
                    sprite[0] = 1;
                  }
                  else
                  {
                    sprite[16] = sprite[2];
                    sprite[2] = -3;
                  }

                  vars[i + 2] = -1;
                }
              }
            }

            // A used shot frees its slot.
            if (vars[i + 2] < 0)
            {
              vars[i] = -1;
              vars[i + 1] = -1;
            }
          }
        }

        // Fire requests last one frame, so holding fire does not repeat; each press sets the
        // request again.
        vars[45] = 0;

        // Toggles the two-frame flap of resting enemies every eleven frames.
        if (vars[70]-- < 0)
        {
          vars[70] = 10;
          vars[69] ^= 1;
        }

        // formation movement: side to side, then breathing
        if (vars[92]-- <= 0)
        {
          // vars[94] = -2 sways the formation one pixel a frame between -30 and +30 in vars[93].
          // Once the entries are over and the sway is back at 0, state -1 breathes instead,
          // stepping vars[91] through 0..29 and back.
          switch (vars[94])
          {
            case -2:
              vars[92] = 0;

              // In the attack phase the sway keeps running until it reaches 0, so breathing always
              // starts from the centre.
              if (vars[3] == -1)
              {
                if (vars[93] == 0)
                {
                  vars[94] = -1;
                  vars[90] = 0;
                  break;
                }

                vars[62] += 0;
              }

              if (vars[90] == 0)
              {
                vars[93]++;

                if (vars[93] >= 30)
                {
                  vars[93] = 30;
                  vars[90]++;
                }
                break;
              }

              vars[93]--;

              if (vars[93] <= -30)
              {
                vars[93] = -30;
                vars[90]--;
              }
              break;

            // Breathing: vars[91] climbs to 29 and falls back to 0, moving every resting enemy
            // between its stored start and end positions.
            case -1:
              vars[92] = 0;

              if (vars[90] == 0)
              {
                vars[91]++;

                if (vars[91] == 29)
                {
                  vars[90]++;
                }
                break;
              }

              vars[91]--;

              if (vars[91] == 0)
              {
                vars[90]--;
              }
              break;

            default:
              break;
          }
        }

        // Live count: 40 minus one for each dead (-5) sprite found below.
        vars[97] = 40;

        // sprite[7] is set here and set back to -1 only for idle or dead enemies, so layer 4 draws
        // only the sprites this loop left marked.
        for (int i = 0; i < 64; i++)
        {
          int[] sprite;
          (sprite = sprites[i])[7] = 1;
          sprite[25] = 0;

          if (sprite[2] <= 0)
          {
            // The rescued or second ship lives in the sprite table but is updated as part of the
            // player.
            if (vars[37] == i && vars[37] > 0)
            {
              // the second player ship
              switch (sprite[2])
              {
                // Shot down: back to a single 15-pixel ship, with the same explosion as the
                // player.
                case -3:
                  vars[37] = 0;
                  vars[38] = 15;
                  owner.sound.playSound(9, true);
                  sprite[2] = -2;
                  sprite[6] = 22;
                  sprite[3] -= 8;
                  sprite[4] -= 8;
                  sprite[10] = 4;
                  break;

                // The rescued ship waits until its timer runs out, no divers remain, the player
                // state is 0 or below and the spin is near its start, or until 145 frames have
                // passed. Then both ships slide 3 pixels a frame to 8 left and 7 right of the
                // centre, after which the rescued one descends.
                case -1:
                  if (vars[53]-- <= 0 && vars[55] <= 0 && vars[27] <= 0 && sprite[6] - frameTable[4][0] <= 2
                      || vars[52]++ > 145)
                  {
                    vars[55] = 0;
                    sprite[6] = frameTable[4][0] + 0;

                    if (vars[27] == 0)
                    {
                      vars[27] = -4;
                    }

                    if (vars[25] == vars[23] - 8 && sprite[3] == vars[23] + 7)
                    {
                      sprite[4] += 3;

                      if (vars[24] - sprite[4] <= 3)
                      {
                        // If the player was in control, it now flies two ships 30 pixels wide
                        // after a 54-frame pause. If the player was dead or respawning, the
                        // rescued ship simply becomes the player.
                        if (vars[27] == -4)
                        {
                          // dual fighter
                          sprite[4] = vars[24];
                          sprite[2] = 0;
                          vars[27] = 0;
                          vars[38] *= 2;
                          vars[3] = vars[CONTROL];
                          vars[CONTROL] = -6;
                          vars[62] = 54;
                        }
                        else
                        {
                          vars[27] = 15;
                          vars[37] = 0;
                          vars[25] = sprite[3];
                          vars[26] = vars[24];
                          sprite[2] = -4;
                          sprite[6] = -1;
                        }

                        owner.sound.stopCurrent();
                        vars[58] = 0;
                      }
                      break;
                    }

                    if (vars[25] < vars[23] - 8)
                    {
                      vars[25] += 3;
                    }
                    else
                    {
                      vars[25] -= 3;
                    }

                    if (Math.abs(vars[23] - 8 - vars[25]) <= 3)
                    {
                      vars[25] = vars[23] - 8;
                    }

                    if (sprite[3] < vars[23] + 7)
                    {
                      sprite[3] += 3;
                    }
                    else
                    {
                      sprite[3] -= 3;
                    }

                    if (Math.abs(vars[23] + 7 - sprite[3]) <= 3)
                    {
                      sprite[3] = vars[23] + 7;
                    }
                    break;
                  }

                  // Keeps the rescued ship spinning through frames 1 to 24.
                  sprite[6] = (sprite[6] - frameTable[4][0] + 1) % 24 + 1 + frameTable[4][0];
                  break;

                // Flies 15 pixels to the right of the player.
                case 0:
                  sprite[3] = vars[25] + 15;
                  break;

                default:
                  break;
              }
            }
            else
            {
              switch (sprite[2])
              {
                // Dead enemies lower the live count.
                case -5:
                  vars[97]--;
                  break;

                case -4:
                  break;

                case -3:
                  {
                    // enemy destroyed: score and popups
                    int explosion = -1;
                    // Keeps the score from before this kill for the extra-ship test in layer 5.
                    vars[40] = vars[39];

                    // Column 2 of frameTable is the flying score; column 1 is used when the enemy
                    // was hit resting (0) or waiting (8).
                    if (sprite[16] != 0 && sprite[16] != 8)
                    {
                      vars[39] += frameTable[sprite[0]][2];

                      if (sprite[0] == 1 || sprite[0] == 5)
                      {
                        do
                        {
                          explosion++;
                        }
                        while (explosion < explosions.length && explosions[explosion][0] > 0);
                      }
                    }
                    else
                    {
                      vars[39] += frameTable[sprite[0]][1];
                    }

                    switch (sprite[0])
                    {
                      case 1:
                        // A diving boss adds 800 per escort and shows a popup (region 37 +
                        // escorts). Shooting any boss stops enemy fire for 76 frames.
                        if (sprite[16] != 0 && sprite[16] != 8)
                        {
                          vars[39] += 800 * sprite[24];
                          explosions[explosion][0] = 36;
                          explosions[explosion][1] = (short) (37 + sprite[24]);
                          explosions[explosion][2] = (short) sprite[3];
                          explosions[explosion][3] = (short) sprite[4];
                        }

                        vars[61] = 76;
                        // fall through

                      default:
                        // Challenging-stage path enemies (state 14) count hits and group kills,
                        // and remember the slot for the group popup.
                        if (sprite[16] == 14)
                        {
                          vars[84]++;
                          vars[85]++;
                          vars[86] = i;
                        }
                        else
                        {
                          // Killing the boss whose beam is on ends the beam sound unless the
                          // player is already caught.
                          if (vars[59] == i && vars[27] != 13)
                          {
                            vars[59] = -1;
                            owner.sound.stopCurrent();
                          }

                          // Pieces of a split enemy: destroying the third earns 1000, 2000 or 3000
                          // by sprite[30], with popup region 40, 42 or 43.
                          if (sprite[30] >= 0 || i >= 44 && sprite[33] != 0)
                          {
                            vars[84]++;

                            if (vars[84] >= 3)
                            {
                              vars[39] += 1000 * (sprite[30] + 1);

                              int bonus = -1;
                              do
                              {
                                bonus++;
                              }
                              while (bonus < explosions.length && explosions[bonus][0] > 0);

                              explosions[bonus][0] = 36;
                              explosions[bonus][2] = (short) sprite[3];
                              explosions[bonus][3] = (short) sprite[4];

                              if (sprite[30] == 0)
                              {
                                explosions[bonus][1] = 40;
                              }
                              else
                              {
                                if (sprite[30] == 1)
                                {
                                  explosions[bonus][1] = 42;
                                  break;
                                }

                                explosions[bonus][1] = 43;
                              }
                            }
                          }
                        }
                        break;

                      case 5:
                        vars[37] = 0;

                        if (sprite[16] != 0 && sprite[16] != 8)
                        {
                          explosions[explosion][0] = 36;
                          explosions[explosion][1] = 40;
                          explosions[explosion][2] = (short) sprite[3];
                          explosions[explosion][3] = (short) sprite[4];
                        }
                        break;
                    }

                    // The enemy was away from the formation, so the diver count drops.
                    if (sprite[19] > 0)
                    {
                      vars[55]--;
                      sprite[19] = 0;
                    }

                    // Counts an enemy shot while still entering towards the end of the wave; the
                    // last one shortens the wait to vars[99].
                    if (vars[100] > 0 && sprite[16] != 0 && sprite[16] != 4)
                    {
                      vars[100]--;

                      if (vars[100] <= 0)
                      {
                        vars[CONTROL] = -6;
                        vars[62] = vars[99];
                      }
                    }

                    // Starts the enemy explosion at frame 26.
                    sprite[2] = -2;
                    sprite[6] = 26;
                    sprite[10] = 0;
                    continue;
                  }

                case -2:
                  // explosion animation
                  if (sprite[10]-- <= 0)
                  {
                    // Player-type ships use frames 22 to 25, five frames each.
                    if (sprite[0] == 4)
                    {
                      sprite[10] = 4;
                      sprite[6]++;

                      if (sprite[6] > 25)
                      {
                        sprite[2] = -4;
                        sprite[6] = -1;
                        sprite[10] = 0;
                      }
                      continue;
                    }

                    // An enemy explosion advances every frame; frame 28 is a larger region, so the
                    // position moves 8 pixels up-left.
                    sprite[10] = 0;
                    sprite[6]++;

                    if (sprite[6] == 28)
                    {
                      sprite[3] -= 8;
                      sprite[4] -= 8;
                    }

                    // Ends as dead (-5); slots 40 and up become idle (-4) instead, so they do not
                    // lower the live count.
                    if (sprite[6] > 30)
                    {
                      sprite[2] = -5;

                      if (i >= 40)
                      {
                        sprite[2] = -4;
                      }

                      sprite[6] = -1;
                    }
                  }
                  continue;

                case 0:
                  // resting in the formation
                  sprite[3] = enemyPaths[i][1 + 2 * vars[91]] + vars[93];
                  sprite[4] = enemyPaths[i][2 + 2 * vars[91]];
                  sprite[6] = frameTable[sprite[0]][0] + vars[69];
                  continue;

                default:
                  continue;
              }

              // Idle and dead enemies are not drawn.
              sprite[7] = -1;
            }
          }
          else
          {
            // collision with the player ship
            if (sprite[2] > 4 && sprite[4] + 16 - 2 >= vars[26] + 6 && sprite[4] + 2 < vars[26] + 16 - 3
                && sprite[3] + 16 - 2 >= vars[25] + 2 && sprite[3] + 2 < vars[25] + vars[38] - 2 && vars[27] == 0)
            {
              // The hit is on the player's own ship if the enemy is left of the player's x plus
              // 16, otherwise on the second ship.
              if (vars[25] + 16 > sprite[3])
              {
                vars[27] = -3;
              }
              else
              {
                sprites[vars[37]][2] = -3;
              }

              switch (sprite[0])
              {
                case 0:
                case 10:
                  owner.sound.playSound(12, true);
                  break;
                case 1:
                  if (i < 4 && sprites[i + 40][2] > 0)
                  {
                    owner.sound.playSound(8, true);
                    sprites[i + 40][0] = 4;
                    sprites[i + 40][2] = -1;
                    sprites[i + 40][6] = frameTable[4][0] + 0;
                    vars[52] = 0;
                    vars[53] = 21;
                    vars[37] = i + 40;
                    vars[55]--;
                    vars[58] = 1;
                    break;
                  }

                  owner.sound.playSound(13, true);
                  break;
                case 2:
                  owner.sound.playSound(10, true);
                  break;
                case 3:
                case 6:
                case 7:
                case 9:
                case 11:
                  owner.sound.playSound(11, true);
                  break;
                case 5:
                  owner.sound.playSound(6, true);
                  break;
                case 8:
                  owner.sound.playSound(13, true);
                  break;
                default:
                  break;
              }

              if (sprite[0] == 0)
              {
                sprite[0] = 1;
              }
              else
              {
                sprite[16] = sprite[2];
                sprite[2] = -3;
              }
            }

            // enemy shooting
            if (((sprite[2] == 1 || sprite[2] == 2) && vars[88] > 0
                || sprite[21] > 0 && sprite[4] < vars[54] && sprite[12] < vars[89]) && vars[61] <= 0
                && random.nextInt() % 5 != 0 && --sprite[13] <= 0 && vars[102] == 0)
            {
              // Takes the first free bullet slot. If all 64 are in use no bullet is fired, but the
              // enemy's delay still resets below.
              int b = 0;
              while (b < bullets.length)
              {
                if (bullets[b][1] >= 0)
                {
                  b++;
                  continue;
                }

                // Starts below the enemy's centre, with one step per 5 pixels down to the bottom.
                bullets[b][0] = (short) (sprite[3] + 8);
                bullets[b][1] = (short) (sprite[4] + 16);
                bullets[b][2] = (short) ((vars[HEIGHT] - sprite[4]) / 5);

                // aim at where the player line crosses the bottom
                int targetX;
                int distance;
                // Example: enemy at (100, 50), player at (60, 250), height 290 gives 60 + 40 x -40
                // / 200 = 52.
                if ((distance = Math.abs((targetX = vars[25]
                    + (vars[HEIGHT] - vars[26]) * (vars[25] - sprite[3]) / (vars[26] - sprite[4])) - sprite[3])) == 0)
                {
                  distance = 1;
                }

                // Steps between horizontal moves: the further the target is to the side, the more
                // often the bullet moves sideways. The value is at least 1.
                bullets[b][3] = (short) (bullets[b][2] / distance);

                if (bullets[b][3] == 0)
                {
                  bullets[b][3] = 1;
                }

                bullets[b][4] = (short) targetX;
                vars[88]--;
                break;
              }

              // Counts shots per dive and in the whole phase, with 8 frames before the next shot.
              sprite[12]++;
              sprite[13] = 8;
              vars[103]++;
            }

            // Per-state flight logic. After a state change, i-- repeats this sprite so the new
            // state runs in the same frame.
            switch (sprite[2])
            {
              case 1:
                if (sprite[26] != 0)
                {
                  // circle around the point of the old formation
                  int steps = sprite[8];

                  // Moves the circle centre in sprite[28] and [29] along this enemy's path,
                  // sprite[8] steps per frame.
                  if (sprite[10] < 0)
                  {
                    sprite[10] = 0;
                  }

                  while (steps-- > 0)
                  {
                    sprite[28] += moves[sprite[9]][sprite[10]][0];
                    sprite[29] += moves[sprite[9]][sprite[10]][1];

                    if (++sprite[10] >= moves[sprite[9]].length)
                    {
                      sprite[10] = -1;
                      sprite[2] = 2;
                      break;
                    }
                  }

                  if (sprite[10] >= 0)
                  {
                    sprite[6] = moves[sprite[9]][sprite[10]][2];
                  }
                  else
                  {
                    sprite[6] = moves[sprite[9]][moves[sprite[9]].length - 1][2];
                  }

                  // Places the enemy 15 pixels from the centre, in the direction of the table row
                  // 18 frames on from its heading (wrapping within 1..24), or in the opposite
                  // direction when sprite[27] is set.
                  int angle = (sprite[6] + 17) % 24 + 1;
                  int dx = 15 * sinTable[angle][0] / 10000;
                  int dy = 15 * sinTable[angle][1] / 10000;

                  if (sprite[27] != 0)
                  {
                    dx *= -1;
                    dy *= -1;
                  }

                  sprite[3] = sprite[28] + dx;
                  sprite[4] = sprite[29] + dy;
                  sprite[6] += frameTable[sprite[0]][0];
                  break;
                }

                // Path finished: prepare the flight home.
                if (!moveAlongPath(sprite))
                {
                  sprite[2] = 2;
                }
                break;

              case 2:
                // Split-off pieces take path 4 or 5 by slot, one step slower; other enemies fly
                // straight to their formation point and then settle (state 4).
                if (i >= 44)
                {
                  sprite[9] = 4 + i % 2;
                  sprite[10] = -1;
                  sprite[2] = 3;
                  sprite[8]--;
                }
                else
                {
                  sprite[2] = 7;
                  sprite[16] = 4;
                  sprite[17] = 1;
                  sprite[14] = enemyPaths[i][1];
                  sprite[15] = enemyPaths[i][2];
                  sprite[18] = -1;
                }

                i--;
                break;

              // After its path, a piece flies straight down along the player's line and then
              // vanishes (state -4).
              case 3:
                if (!moveAlongPath(sprite))
                {
                  sprite[2] = 5;
                  sprite[14] = vars[25] + (vars[HEIGHT] - vars[26]) * (vars[25] - sprite[3]) / (vars[26] - sprite[4]);
                  sprite[15] = vars[HEIGHT];
                  sprite[16] = -4;
                  sprite[18] = -1;
                  i--;
                }
                break;

              // Settles onto its current formation point and sets the dive speed for later.
              case 4:
                sprite[3] = enemyPaths[i][1 + 2 * vars[91]] + vars[93];
                sprite[4] = enemyPaths[i][2 + 2 * vars[91]];
                sprite[6] = frameTable[sprite[0]][0] + vars[69];
                sprite[2] = 0;
                sprite[8] = 4;

                if (stageData[vars[67]][14] > 0)
                {
                  sprite[8] = 6;
                }
                break;

              case 5:
              case 6:
              case 7:
                {
                  // straight flight to sprite[14], sprite[15]
                  if (sprite[2] == 7)
                  {
                    // Returning home follows the moving formation point.
                    sprite[14] = enemyPaths[i][1 + 2 * vars[91]] + vars[93];
                    sprite[15] = enemyPaths[i][2 + 2 * vars[91]];
                    sprite[18] = -1;
                  }

                  // dy is used as a divisor below, so a zero gap is avoided by nudging y one
                  // pixel, in a direction set by the current frame.
                  if (sprite[15] == sprite[4])
                  {
                    int frame;
                    if ((frame = sprite[6] - frameTable[sprite[0]][0]) > 7 && frame < 19)
                    {
                      sprite[4]--;
                    }
                    else
                    {
                      sprite[4]++;
                    }
                  }

                  int dx = sprite[14] - sprite[3];
                  int dy = sprite[15] - sprite[4];

                  // sprite[18] = -1 asks for a new plan: frame, step count and step intervals.
                  switch (sprite[18])
                  {
                    case -1:
                      {
                        // pick the frame whose direction is closest to the target
                        int ratio = Math.abs(10000 * dx / dy);
                        // Finds the direction row whose ratio is closest to |10000 x dx / dy|,
                        // then mirrors the frame for rightward and for downward movement.
                        int best = 0xFFFFFFF;
                        int bestAngle = 0;

                        for (int k = 1; k < sinTable.length; k++)
                        {
                          if (best > Math.abs(sinTable[k][2] - ratio))
                          {
                            best = Math.abs(sinTable[k][2] - ratio);
                            bestAngle = k;
                          }
                        }

                        sprite[6] = bestAngle;

                        if (dx > 0)
                        {
                          sprite[6] = (25 - sprite[6]) % 24 + 1;
                        }

                        if (dy > 0)
                        {
                          sprite[6] = ((25 - sprite[6]) % 24 + 12) % 24 + 1;
                        }

                        sprite[6] += frameTable[sprite[0]][0];

                        if (sinTable[bestAngle][1] == 0)
                        {
                          sprite[18] = 1;
                        }
                        else
                        {
                          // The step count is the vertical distance divided by the per-step y
                          // component at speed sprite[8]+1, and is at least 1.
                          sprite[18] = Math.abs(10000 * dy / ((sprite[8] + 1) * 1 * sinTable[bestAngle][1]));
                        }

                        if (sprite[18] <= 0)
                        {
                          sprite[18] = 1;
                        }

                        // Intervals: x moves on steps divisible by sprite[22] and y on steps
                        // divisible by sprite[23]. Example: 50 steps with dx 40 give 50/41+1 = 2,
                        // so x moves every other step.
                        sprite[22] = sprite[18] / (Math.abs(dx) + 1) + 1;
                        sprite[23] = sprite[18] / (Math.abs(dy) + 1) + 1;
                        break;
                      }

                    default:
                      break;
                  }

                  if (sprite[18] % sprite[22] == 0)
                  {
                    // Each move covers the remaining distance divided by the remaining steps, but
                    // always at least one pixel toward the target.
                    if (dx / sprite[18] == 0)
                    {
                      if (dx < 0)
                      {
                        sprite[3]--;
                      }
                      else
                      {
                        sprite[3]++;
                      }
                    }
                    else
                    {
                      sprite[3] += dx / sprite[18];
                    }
                  }

                  if (sprite[18] % sprite[23] == 0)
                  {
                    if (dy / sprite[18] == 0)
                    {
                      if (dy < 0)
                      {
                        sprite[4]--;
                      }
                      else
                      {
                        sprite[4]++;
                      }
                    }
                    else
                    {
                      sprite[4] += dy / sprite[18];
                    }
                  }

                  sprite[18]--;

                  // Arrival: state 6 is repeated at once, a split enemy regains type 2 or 3 by
                  // slot, and the wave count drops. The sprite then snaps to the target and takes
                  // state sprite[16] and frame offset sprite[17].
                  if (sprite[18] <= 0)
                  {
                    if (sprite[2] == 6)
                    {
                      i--;
                    }

                    if (sprite[30] >= 0 && sprite[2] == 7)
                    {
                      sprite[30] = -1;

                      if (i >= 20)
                      {
                        sprite[0] = 2;
                      }
                      else
                      {
                        sprite[0] = 3;
                      }
                    }

                    if (vars[100] > 0)
                    {
                      vars[100]--;

                      if (vars[100] <= 0)
                      {
                        vars[CONTROL] = -6;
                        vars[62] = vars[99];
                      }
                    }

                    sprite[2] = sprite[16];
                    sprite[3] = sprite[14];
                    sprite[4] = sprite[15];
                    sprite[6] = frameTable[sprite[0]][0] + sprite[17];
                  }
                  break;
                }

              // Waiting in place. With sprite[16] = 0 it stays on its formation point; for a boss
              // whose captive slot is vars[51], vars[51] is cleared so the captive ship flies
              // home.
              case 8:
                if (sprite[16] == 0)
                {
                  sprite[3] = enemyPaths[i][1 + 2 * vars[91]] + vars[93];
                  sprite[4] = enemyPaths[i][2 + 2 * vars[91]] + vars[93];
                  sprite[6] = frameTable[sprite[0]][0] + vars[69];

                  if (i + 40 == vars[51])
                  {
                    vars[51] = 0;
                  }
                }

                // Leaves when the timer runs out, or at once in the endgame unless it is a boss
                // holding a capture (kind 6).
                sprite[11]--;

                if (sprite[11] >= 0 && (sprite[19] == 6 || vars[87] <= 0))
                {
                  break;
                }

                sprite[2] = sprite[16];
                break;

              // Flashes for 12 frames before splitting, showing row 12 frames when sprite[31]/4 is
              // 0 or 2, then dives as type 8 + sprite[30].
              case 9:
                sprite[3] = enemyPaths[i][1 + 2 * vars[91]] + vars[93];
                sprite[4] = enemyPaths[i][2 + 2 * vars[91]];
                sprite[6] = frameTable[sprite[0]][0] + vars[69];

                if (sprite[31]-- <= 0)
                {
                  sprite[2] = 10;
                  sprite[0] = 8 + sprite[30];
                  sprite[6] = frameTable[sprite[0]][0] + 1;
                  break;
                }

                if (sprite[31] / 4 != 0 && sprite[31] / 4 != 2)
                {
                  break;
                }

                sprite[6] = frameTable[12][0] + vars[69];

                if (sprite[0] == 3)
                {
                  sprite[6] += 2;
                }
                break;

              // Dive start: path 6 plus the side (for an escort, plus its leader's side). Escorts
              // and bosses with escorts skip phase 0.
              case 10:
                sprite[2] = 11;
                sprite[20] = 0;
                sprite[12] = 0;
                sprite[13] = 8;
                sprite[9] = 6 + enemyPaths[i][0];

                if (sprite[19] == 3 || sprite[19] == 4)
                {
                  if (sprite[19] == 4)
                  {
                    sprite[9] = 6 + sprite[24];
                  }

                  sprite[20]++;
                }

                owner.sound.playSound(14, true);
                break;

              // sprite[20] holds the dive phase.
              case 11:
                // dive attack, one phase after another
                if (!moveAlongPath(sprite))
                {
                  sprite[9] = -1;

                  switch (sprite[20])
                  {
                    // Phase 0: a straight flight (state 5, then back to 11) to a target taken from
                    // frameTable and mirrored for side 1. Beam bosses head 86 pixels above the
                    // player instead and then go to phase 3.
                    case 0:
                      sprite[20]++;
                      sprite[18] = -1;
                      sprite[2] = 5;
                      sprite[16] = 11;

                      // Splitting enemies use row 12's offsets; with vars[98] = 1 they go on to
                      // the split phase 7.
                      if (sprite[30] >= 0)
                      {
                        if (vars[98] == 1)
                        {
                          sprite[20] = 7;
                          sprite[32] = 0;
                        }

                        sprite[15] = frameTable[12][4];
                        sprite[14] = frameTable[12][3];

                        if (enemyPaths[i][0] != 0)
                        {
                          sprite[14] *= -1;
                        }
                      }
                      else
                      {
                        if (sprite[19] == 1)
                        {
                          sprite[14] = vars[25] - sprite[3];
                        }
                        else
                        {
                          // Plain divers aim at the type's offset with up to 8 pixels of
                          // randomness either way (nextInt() % 9 lies in -8..8).
                          sprite[14] = frameTable[sprite[0]][3];
                          sprite[14] += random.nextInt() % 9;

                          if (enemyPaths[i][0] != 0)
                          {
                            sprite[14] *= -1;
                          }
                        }

                        sprite[15] = frameTable[sprite[0]][4];

                        if (sprite[0] != 2)
                        {
                          sprite[15] += sprite[4];
                        }
                      }

                      sprite[14] += sprite[3];

                      if (enemyPaths[i][0] == 0)
                      {
                        sprite[17] = 16;
                      }
                      else
                      {
                        sprite[17] = 10;
                      }

                      if (sprite[19] == 1)
                      {
                        // boss goes down to use the tractor beam
                        sprite[17] = 13;
                        sprite[20] += 2;
                        vars[60] = 0;

                        // Keeps half the beam width inside both edges.
                        if (sprite[14] <= 6)
                        {
                          sprite[14] += regions[44][3] / 2;
                        }

                        if (sprite[14] >= vars[WIDTH] - 6 - 16)
                        {
                          sprite[14] -= regions[44][3] / 2;
                        }

                        sprite[15] = vars[26] - 86;
                        break;
                      }

                      // sprite[21] allows firing during this part of the dive.
                      sprite[21] = 1;
                      break;

                    // Phase 1: chooses the dive path by kind and side and takes its first steps.
                    case 1:
                      {
                        sprite[20]++;
                        sprite[10] = -1;
                        sprite[21] = 1;

                        switch (sprite[19])
                        {
                          case 0:
                            sprite[9] = 14 + enemyPaths[sprite[33]][0];
                            break;
                          case 2:
                            sprite[9] = 16 + 2 * Math.abs(random.nextInt() % 3) + enemyPaths[i][0];

                            if (sprite[30] >= 0)
                            {
                              sprite[9] = 12 + enemyPaths[i][0];
                            }
                            break;
                          case 3:
                            sprite[9] = 8 + enemyPaths[i][0];
                            break;
                          case 4:
                            sprite[9] = 8 + sprite[24];
                            break;
                          case 5:
                            sprite[9] = 10 + enemyPaths[i][0];

                            if (sprite[30] >= 0)
                            {
                              sprite[9] = 12 + enemyPaths[i][0];
                            }
                            break;
                          default:
                            break;
                        }

                        moveAlongPath(sprite);
                        break;
                      }

                    // Phase 2, path finished: split pieces vanish, a lone captive ship flies off
                    // the bottom, endgame divers loop back from the top (phase 6), and the rest
                    // fly home and spin in (state 12).
                    case 2:
                      sprite[21] = 0;

                      if (sprite[19] == 0 && sprite[33] != 0)
                      {
                        sprite[2] = -4;
                        sprite[6] = -1;
                        break;
                      }

                      if (sprite[0] == 5 && sprite[19] != 4)
                      {
                        vars[55]--;
                        sprite[2] = 5;
                        sprite[16] = -4;
                        sprite[17] = 13;
                        sprite[14] = sprite[3];
                        sprite[15] = vars[HEIGHT];
                        sprite[18] = -1;
                        sprite[19] = 0;
                        break;
                      }

                      // In the endgame, while the player is in control, the diver loops back
                      // through phase 6; kind 5 first follows path 22 plus its side.
                      if (vars[87] > 0 && vars[27] == 0)
                      {
                        sprite[2] = 11;
                        sprite[20] = 6;

                        if (sprite[19] == 5)
                        {
                          sprite[10] = -1;
                          sprite[9] = enemyPaths[i][0] + 22;
                          moveAlongPath(sprite);
                        }
                        break;
                      }

                      sprite[2] = 7;
                      sprite[16] = 12;
                      sprite[17] = 1;
                      sprite[14] = enemyPaths[i][1 + 2 * vars[91]] + vars[93];
                      sprite[15] = enemyPaths[i][2 + 2 * vars[91]] + vars[93];
                      sprite[18] = -1;
                      sprite[20]++;

                      // Kinds below 5 reappear above the top of the screen at their formation x.
                      if (sprite[19] < 5)
                      {
                        // re-enter from the top of the screen
                        sprite[3] = enemyPaths[i][1 + 2 * vars[91]] + vars[93];
                        sprite[4] -= vars[HEIGHT] + 16;
                        sprite[17] = 13;
                      }
                      break;

                    // Phase 3: the beam grows by 1/sprite[13] of the remaining height each frame,
                    // up to region 44's height, then holds for the stage's beam time.
                    case 3:
                      // open the tractor beam
                      sprite[6] = frameTable[sprite[0]][0] + 13;

                      // First frame of the beam: this boss becomes vars[59] and the beam sound
                      // starts.
                      if (vars[60] == 0)
                      {
                        vars[59] = i;
                        sprite[13] = 27;
                        owner.sound.stopCurrent();
                        Thread.yield();
                        owner.sound.playSound(15, true);
                      }

                      sprite[13]--;
                      vars[60] += (regions[44][4] - vars[60]) / sprite[13];

                      if (vars[60] >= regions[44][4])
                      {
                        vars[60] = regions[44][4];
                        sprite[20]++;
                        sprite[13] = stageData[vars[67]][11] * 100 / 55;
                      }
                      break;

                    // Phase 4: catches the player if the ship overlaps the beam's width. The beam
                    // closes when its time runs out or the player is dead or respawning.
                    case 4:
                      sprite[6] = frameTable[sprite[0]][0] + 13;
                      sprite[13]--;

                      if (vars[27] == 0 && vars[25] <= sprite[3] + 8 + regions[44][3] / 2
                          && vars[25] + 16 >= sprite[3] + 8 - regions[44][3] / 2)
                      {
                        // player caught by the beam
                        vars[27] = 13;
                        vars[51] = i + 40;
                        vars[37] = -1;
                        vars[21] = -1;
                        owner.sound.stopCurrent();
                        Thread.yield();
                        owner.sound.playSound(18, true);
                      }

                      if (vars[27] != 13 && (sprite[13] <= 0 || vars[27] == 8 || vars[27] == -2))
                      {
                        sprite[13] = 27;
                        sprite[20]++;
                      }
                      break;

                    // Phase 5: the beam shrinks by 1/sprite[13] of its height each frame. A boss
                    // holding a captive ship then waits 54 frames and is forced as a later diver
                    // through vars[101]; a boss without one dives off the bottom.
                    case 5:
                      // close the tractor beam
                      sprite[6] = frameTable[sprite[0]][0] + 13;
                      sprite[13]--;
                      vars[60] -= vars[60] / sprite[13];

                      if (vars[60] <= 0)
                      {
                        vars[60] = 0;
                        vars[59] = -1;
                        owner.sound.stopCurrent();
                        sprite[20] = 2;
                        sprite[16] = 11;

                        if (vars[37] < 0)
                        {
                          sprite[2] = 8;
                          sprite[11] = 54;
                          sprite[19] = 6;
                          vars[63] = 13;
                          vars[64] = 54;
                          vars[21] = 1;
                          vars[101] = i + 1;
                          break;
                        }

                        sprite[2] = 5;
                        sprite[17] = 13;
                        sprite[14] = sprite[3];
                        sprite[15] = vars[HEIGHT];
                        sprite[18] = -1;

                        if (vars[87] > 0)
                        {
                          sprite[19] = 3;
                        }
                      }
                      break;

                    // Phase 6: re-enters from above the screen towards its first formation point,
                    // then continues the dive.
                    case 6:
                      sprite[3] = enemyPaths[i][1 + 2 * vars[91]] + vars[93];
                      sprite[4] -= vars[HEIGHT] + 20;
                      sprite[20] = 0;
                      sprite[12] = 0;
                      sprite[2] = 6;
                      sprite[16] = 11;
                      sprite[17] = 13;
                      sprite[14] = enemyPaths[i][1];
                      sprite[15] = enemyPaths[i][2];
                      sprite[18] = -1;

                      if (sprite[19] == 3 || sprite[19] == 4)
                      {
                        sprite[20]++;
                      }

                      if (sprite[19] != 4)
                      {
                        owner.sound.playSound(14, true);
                      }
                      break;

                    // Phase 7: every third frame, copies itself into slot 44 and then 45; after
                    // two pieces it continues with phase 1.
                    case 7:
                      // split off two extra enemies
                      if (sprite[31]-- <= 0)
                      {
                        sprite[31] = 2;

                        if (sprite[32] >= 2)
                        {
                          vars[98] = 2;
                          sprite[20] = 1;
                          i--;
                          break;
                        }

                        int escort = 44 + sprite[32];
                        sprites[escort][0] = sprite[0];
                        sprites[escort][6] = sprite[6];
                        sprites[escort][3] = sprite[3];
                        sprites[escort][4] = sprite[4];
                        sprites[escort][8] = sprite[8];
                        sprites[escort][2] = 11;
                        sprites[escort][9] = -1;
                        sprites[escort][33] = i;
                        sprites[escort][19] = 0;
                        sprites[escort][20] = 1;
                        sprite[32]++;
                      }
                      break;

                    default:
                      break;
                  }
                }
                break;

              // Spins through its frames at the formation point until frame 1 comes round, then
              // rests. Types 0 and 1 first wait there in state 8 for stageData[10] frames.
              case 12:
                // spin back into the formation
                if (sprite[6] != frameTable[sprite[0]][0] + 1)
                {
                  sprite[3] = enemyPaths[i][1 + 2 * vars[91]] + vars[93];
                  sprite[4] = enemyPaths[i][2 + 2 * vars[91]] + vars[93];
                  sprite[6]++;

                  if (sprite[6] - frameTable[sprite[0]][0] > 24)
                  {
                    sprite[6] = frameTable[sprite[0]][0] + 1;
                  }
                  break;
                }

                vars[55]--;
                sprite[19] = 0;
                sprite[2] = 0;

                if (sprite[0] == 0 || sprite[0] == 1)
                {
                  sprite[2] = 8;
                  sprite[16] = 0;
                  sprite[11] = stageData[vars[67]][10];
                  sprite[24] = 0;
                }

                if (sprite[0] == 2)
                {
                  sprite[8] -= 0;
                }
                break;

              case 13:
                // captured ship follows its boss
                sprite[3] = sprites[i - 40][3] + 1;
                sprite[4] = sprites[i - 40][4] + 16;

                // Its boss released it: fly home at speed 3 and rest.
                if (vars[51] == 0)
                {
                  sprite[2] = 5;
                  sprite[8] = 3;
                  sprite[16] = 0;
                  sprite[17] = 0;
                  sprite[3] = sprites[i - 40][3];
                  sprite[14] = enemyPaths[i][1 + 2 * vars[91]] + vars[93];
                  sprite[15] = enemyPaths[i][2 + 2 * vars[91]] + vars[93];
                  sprite[18] = -1;
                }
                break;

              // Challenging-stage path; at its end the enemy is gone and counts towards the end of
              // the wave.
              case 14:
                if (!moveAlongPath(sprite))
                {
                  sprite[2] = -5;
                  sprite[6] = -1;

                  if (vars[100] > 0)
                  {
                    vars[100]--;

                    if (vars[100] <= 0)
                    {
                      vars[CONTROL] = -6;
                      vars[62] = vars[99];
                    }
                  }
                }
                break;

              default:
                break;
            }
          }
        }

        // enemy bullets
        for (int i = 0; i < bullets.length; i++)
        {
          // Bullets with no steps left are freed.
          if (bullets[i][1] >= 0)
          {
            if (bullets[i][2] <= 0)
            {
              bullets[i][1] = -1;
            }
            else if (vars[27] == 0 && bullets[i][1] + 5 >= vars[26] + 6 && bullets[i][1] <= vars[26] + 16 - 3
                && bullets[i][0] >= vars[25] + 2 && bullets[i][0] + 3 <= vars[25] + vars[38] - 2)
            {
              // Bullets left of the player's x plus 15 hit the player's own ship, the rest the
              // second ship.
              if (vars[25] + 15 > bullets[i][0])
              {
                vars[27] = -3;
              }
              else
              {
                sprites[vars[37]][2] = -3;
              }

              bullets[i][1] = -1;
            }
            else
            {
              // Moves sideways on every bullets[i][3]-th remaining step, by the remaining distance
              // over the remaining steps, at most 5 pixels and at least 1.
              if (bullets[i][2] % bullets[i][3] == 0)
              {
                int dx;
                if (Math.abs((dx = bullets[i][4] - bullets[i][0]) / bullets[i][2]) > 5)
                {
                  if (dx < 0)
                  {
                    bullets[i][0] -= 5;
                  }
                  else
                  {
                    bullets[i][0] += 5;
                  }
                }
                else
                {
                  bullets[i][0] += dx / bullets[i][2];

                  if (dx / bullets[i][2] == 0)
                  {
                    if (dx < 0)
                    {
                      bullets[i][0]--;
                    }
                    else
                    {
                      bullets[i][0]++;
                    }
                  }
                }
              }

              // Falls 5 pixels a frame.
              bullets[i][1] += 5;
              bullets[i][2]--;
            }
          }
        }

        // Endgame once the live count drops below stageData[12], until a rescue or respawn sets
        // vars[58]; the remaining enemies then keep diving.
        if (vars[97] < stageData[vars[67]][12] && vars[58] == 0)
        {
          // Stage cleared when no enemies remain in the attack phase and none are away.
          // Challenging stages go to the results (-10) first.
          if (vars[97] <= 0 && vars[CONTROL] == -1 && vars[55] <= 0)
          {
            // stage cleared
            vars[CONTROL] = -6;
            vars[62] = 36;
            vars[3] = -7;

            if ((vars[66] + 4) % 4 == 3)
            {
              vars[3] = -10;
              vars[95] = -1;
            }
          }

          // vars[87] marks the endgame; it also makes waiting enemies leave and divers loop.
          vars[87] = 1;

          // With one enemy left and 256 enemy shots fired, enemy fire stops for the rest of the
          // stage.
          if (vars[97] == 1)
          {
            if (vars[103] >= 256)
            {
              vars[102] = 1;
            }
          }
          else
          {
            vars[103] = 0;
          }
        }
        else
        {
          // Eight group kills on a challenging stage show a popup chosen by the bonus value and
          // add 100 times that value.
          if (vars[85] == 8)
          {
            // whole group destroyed: bonus
            vars[85] = 0;

            int k = -1;
            do
            {
              k++;
            }
            while (k < explosions.length && explosions[k][0] > 0);

            explosions[k][0] = 36;
            explosions[k][2] = (short) sprites[vars[86]][3];
            explosions[k][3] = (short) sprites[vars[86]][4];

            switch (stageData[vars[67]][16])
            {
              case 10:
                explosions[k][1] = 40;
                break;
              case 15:
                explosions[k][1] = 41;
                break;
              case 20:
                explosions[k][1] = 42;
                break;
              case 30:
                explosions[k][1] = 43;
                break;
              default:
                break;
            }

            vars[39] += 100 * stageData[vars[67]][16];
          }

          // Per-enemy shot limit by how many remain: 40 use stageData[3], 1 to 10 use
          // stageData[0], and 25 use (25-1)/10 = column 2.
          vars[89] = stageData[vars[67]][0 + (vars[97] - 1) / 10];
          vars[87] = 0;
        }

        drawScreen(g, 4);
      }

      // Soft keys are drawn in screen coordinates.
      g.translate(-g.getTranslateX(), -g.getTranslateY());
      drawSoftkeys(g);
    }

    /**
     * Draws region row index (image, x, y, w, h) untransformed. Exceptions from a bad index or a
     * frame of -1 are swallowed, so such sprites draw nothing.
     */
    private void drawSprite(Graphics g, int index, int destX, int destY)
    {
      try
      {
        g.drawRegion(images[regions[index][0]],
                     regions[index][1], regions[index][2], regions[index][3],
                     regions[index][4],
                     0, destX, destY,
                     Graphics.LEFT | Graphics.TOP);
      }
      catch (Exception ex)
      {
      }
    }

    /**
     * Same for fixed 16 x 16 glyph cells.
     */
    private void drawGlyph(Graphics g, int index, int destX, int destY)
    {
      try
      {
        g.drawRegion(images[glyphRegions[index][0]],
                     glyphRegions[index][1], glyphRegions[index][2], 16,
                     16, 0, destX, destY,
                     Graphics.LEFT | Graphics.TOP);
      }
      catch (Exception ex)
      {
      }
    }

    /**
     * Draws n with digit regions index+0 to index+9, right to left, 8 pixels apart, starting at
     * xEnd.
     */
    private void drawNumber(Graphics g, int n, int index, int xEnd, int y,
                            boolean omitLastZero,
                            boolean alignCenter)
    {
      try
      {
        // The loop stops at digit positions below start once n is 0, so start 12 draws at least
        // one digit and 11 at least two: with omitLastZero true, 7 shows as 07.
        int start = 12;

        // draw at least two digits
        if (omitLastZero)
        {
          start--;
        }

        // start at the last digit so the number begins at xEnd
        if (alignCenter)
        {
          xEnd += (String.valueOf(n).length() - 1) * 8;
        }

        // Example with alignCenter: 305 at x 100 moves xEnd to 116 and draws 5, 0 and 3 at 116,
        // 108 and 100.
        for (int i = 12; (i >= 0) && ((n != 0) || (i >= start)); i--)
        {
          drawSprite(g, index + n % 10, xEnd, y);
          n /= 10;
          xEnd -= 8;
        }
      }
      catch (Exception ex)
      {
      }
    }

    /**
     * Draws one layer into the current clip; layers may call each other. Any exception becomes
     * error 50000 + 1000 x layer + CONTROL together with its text; for example, layer 4 in phase
     * -1 gives 53999.
     */
    private void drawScreen(Graphics g, int layer)
    {
      try
      {
        // vars[6] is the default font height, set in the constructor.
        int fontHeight = vars[6];
        int screenWidth = g.getClipWidth();
        int screenHeight = g.getClipHeight();
        int centerX = screenWidth >> 1;

        switch (layer)
        {
          case -1:
            {
              // scrolling, blinking stars
              if (vars[CONTROL] != 0)
              {
                // Stars scroll 2 pixels a frame down or up depending on vars[21], and stand still
                // while it is 0.
                if (vars[21] > 0)
                {
                  vars[20] += 2;
                }

                if (vars[21] < 0)
                {
                  vars[20] -= 2;
                }
              }

              vars[22] += 2;

              int offsetX = 0;
              int offsetY = 0;

              if (vars[CONTROL] == 1)
              {
                if (screenWidth > vars[WIDTH])
                {
                  offsetX = screenWidth - vars[WIDTH] >> 1;
                }

                if (screenHeight > vars[HEIGHT])
                {
                  offsetY = screenHeight - vars[HEIGHT] >> 1;
                }
              }

              for (int k = 0; k < stars.length; k++)
              {
                // Blinking: odd-x stars show while bit 8 of y + vars[22] is set and even-x ones
                // while it is clear, so the two halves blink out of step.
                if ((stars[k][0] & 1) != 0 && (stars[k][1] + vars[22] & 8) != 0
                    || (stars[k][0] & 1) == 0 && (stars[k][1] + vars[22] & 8) == 0)
                {
                  // y wraps inside the playfield height.
                  int y = (stars[k][1] + vars[20]) % vars[HEIGHT];
                  g.setColor(stars[k][2]);
                  g.drawLine(stars[k][0] + offsetX, y + offsetY, stars[k][0] + offsetX, y + offsetY);
                }
              }
              break;
            }

          case 0:
            {
              // loading bar
              int barY = screenHeight / 2 - 10;
              g.setColor(0x202020);
              g.fillRect(centerX - 90, barY, 180, 20);
              g.setColor(0xFFFFFF);
              g.drawRect(centerX - 90, barY, 180, 20);
              g.fillRect(centerX - 90, barY, vars[11] * 180 / 100, 20);
              barY -= 20;
              g.drawString(owner.strings.loadingText, centerX, barY, Graphics.BOTTOM | Graphics.HCENTER);
              break;
            }

          // Title: logo, credit lines, the score bar, the sound state, a press prompt shown 9 of
          // every 18 frames, and the start stage when stage select is on.
          case 1:
            {
              // title screen
              drawSprite(g, 9, (screenWidth - regions[9][3]) / 2, 30);
              drawSprite(g, 10, (screenWidth - regions[10][3]) / 2, screenHeight - 20);

              if (vars[CONTROL] == 1)
              {
                drawScreen(g, 5);
              }

              g.setColor(0xFFFFFF);
              g.setFont(smallFont);
              int textY = screenHeight - 20 - smallFont.getHeight();
              g.drawString("ALL RIGHTS RESERVED.", centerX, textY, Graphics.TOP | Graphics.HCENTER);
              g.drawString("\u00a91981-2005 EXAMPLE ARCADE CO.", centerX, textY - smallFont.getHeight(),
                           Graphics.TOP | Graphics.HCENTER);
              g.setFont(font);

              // Sound label placed below the logo region.
              int labelY = 60 + regions[9][4];

              if (saveData[1] == 0)
              {
                g.drawString(owner.strings.soundOnLabel, centerX, labelY, Graphics.TOP | Graphics.HCENTER);
              }
              else
              {
                g.drawString(owner.strings.soundOffLabel, centerX, labelY, Graphics.TOP | Graphics.HCENTER);
              }

              if (vars[64] >= 9)
              {
                int pressY = (screenHeight - 20 - 2 * smallFont.getHeight() + labelY) / 2;
                g.setColor(0xFFFF);
                g.drawString(owner.strings.pressCenterText, centerX, pressY, Graphics.TOP | Graphics.HCENTER);
              }

              vars[64]--;
              if (vars[64] <= 0)
              {
                vars[64] = 18;
              }

              if (vars[65] > 0)
              {
                // selected start stage
                g.setColor(0xFFFFFF);
                g.drawString(String.valueOf(vars[66] + 1), 2, screenHeight - fontHeight,
                             Graphics.BASELINE | Graphics.LEFT);
              }
              break;
            }

          // Error screen: the code, a rule and a message.
          case 2:
            {
              g.setColor(0xFFFFFF);
              String message = "ERROR " + vars[5];
              int lineY = 10 + vars[7];
              g.drawString(message, screenWidth >> 1, 10 + vars[7], Graphics.BASELINE | Graphics.HCENTER);

              int ruleY = lineY + fontHeight;
              g.drawLine(10, ruleY, screenWidth - 10, ruleY);

              int textY = ruleY + fontHeight;

              // Codes are grouped by their ten-thousands: loading errors (10200, 10400) get a
              // fixed message, drawing errors get the exception text.
              switch (vars[5] / 10000 * 10000)
              {
                case 10000:
                  g.drawString("data loading error", screenWidth >> 1, textY + fontHeight,
                               Graphics.BASELINE | Graphics.HCENTER);
                  break;

                case 30000:
                case 50000:
                  {
                    // show the exception text over several lines
                    int lines = Font.getDefaultFont().stringWidth(errorText) / screenWidth;
                    // Wraps the text by drawing it once per line, shifted left by the screen width
                    // each time: a 500-pixel text on a 176-pixel screen is drawn at x 0, -176 and
                    // -352.
                    int x = 0;

                    do
                    {
                      g.drawString(errorText, x, textY, Graphics.BASELINE | Graphics.LEFT);
                      textY += fontHeight;
                      x -= screenWidth;
                    }
                    while (lines-- > 0);
                    break;
                  }

                default:
                  break;
              }
              break;
            }

          // Sound icon in the top right while sound is on.
          case 3:
            if (saveData[1] == 0)
            {
              drawSprite(g, 47, screenWidth - regions[47][3], 0);
            }
            break;

          case 4:
            drawScreen(g, -1);
            g.setColor(0x0);
            // Clears the bottom 16 pixels for lives and badges.
            g.fillRect(0, vars[HEIGHT] - 16, vars[WIDTH], 16);

            if (vars[CONTROL] != 0)
            {
              for (int k = 0; k < bullets.length; k++)
              {
                if (bullets[k][1] >= 0)
                {
                  drawSprite(g, 0, bullets[k][0], bullets[k][1]);
                }
              }

              // The shot region is 1 + direction; a twin shot 15 pixels to the right is drawn for
              // two ships.
              for (int k = 31; k <= 34; k += 3)
              {
                if (vars[k + 2] >= 0)
                {
                  drawSprite(g, 1 + vars[k + 2], vars[k], vars[k + 1]);

                  if (vars[k + 2] == 0 && vars[38] > 16)
                  {
                    drawSprite(g, 1, vars[k] + 15, vars[k + 1]);
                  }
                }
              }

              // Popups count their time down as they are drawn; a slot is reused once its time is
              // no longer above 0.
              for (int k = 0; k < explosions.length; k++)
              {
                if (explosions[k][0] >= 0)
                {
                  explosions[k][0]--;
                  drawSprite(g, explosions[k][1], explosions[k][2], explosions[k][3]);
                }
              }

              // Explosion frames are regions, flying frames are glyphs.
              if (vars[46] != 4 && vars[46] != 5)
              {
                drawSprite(g, vars[30], vars[25], vars[26]);
              }
              else
              {
                drawGlyph(g, vars[30], vars[25], vars[26]);
              }

              // tractor beam
              if (vars[59] >= 0)
              {
                int[] sprite = sprites[vars[59]];
                // The beam image cycles through regions 44 to 46 every frame, cut to the growing
                // height vars[60] and centred under the boss.
                int beam = 44 + vars[1] % 3;
                g.drawRegion(images[regions[beam][0]], regions[beam][1], regions[beam][2], regions[beam][3], vars[60], 0,
                             sprite[3] + 8 - regions[44][3] / 2, sprite[4] + 16 - 1, Graphics.LEFT | Graphics.TOP);
              }

              // Drawn from slot 63 down, so lower slots are painted on top.
              for (int k = 63; k >= 0; k--)
              {
                int[] sprite;
                if ((sprite = sprites[k])[7] > 0 && sprite[6] >= 0)
                {
                  if (sprite[2] == -2)
                  {
                    drawSprite(g, sprite[6], sprite[3], sprite[4]);
                  }
                  else
                  {
                    drawGlyph(g, sprite[6], sprite[3], sprite[4]);
                  }
                }

                sprite[7] = 0;
              }
            }

            // Pause: a framed box over the middle two thirds; the menu text inside it comes from
            // layer 7.
            if (vars[CONTROL] == 0)
            {
              // paused
              g.setColor(0x0);
              g.fillRect(vars[WIDTH] / 6, vars[HEIGHT] / 6, vars[WIDTH] * 2 / 3, vars[HEIGHT] * 2 / 3);
              g.setColor(0x80C8FF);
              g.drawRect(vars[WIDTH] / 6, vars[HEIGHT] / 6, vars[WIDTH] * 2 / 3, vars[HEIGHT] * 2 / 3);
            }
            else if (vars[64] >= 0)
            {
              // The message chosen by vars[63] lasts vars[64] frames.
              vars[64]--;

              // Message rows are laid out for 290 rows.
              int offsetY = (290 - vars[HEIGHT]) / 2;

              switch (vars[63])
              {
                case -10:
                  // challenging stage results
                  if (vars[84] == 40)
                  {
                    switch (vars[95])
                    {
                      case 0:
                        drawSprite(g, 51, (vars[WIDTH] - 144) / 2, 145 - offsetY);
                        break;

                      case 3:
                        {
                          int x = (vars[WIDTH] - 184) / 2;
                          drawSprite(g, 66, x, 169 - offsetY);
                          drawSprite(g, 59, x + 64, 169 - offsetY);
                          drawNumber(g, 10000, 74, x + 112, 169 - offsetY, false, true);
                          drawSprite(g, 67, x + 160, 169 - offsetY);
                        }
                        // fall through

                      case 2:
                        if (vars[95] == 2 && vars[64] / 4 % 2 == 1 || vars[95] > 2)
                        {
                          drawSprite(g, 68, (vars[WIDTH] - 72) / 2, 121 - offsetY);
                        }
                        // fall through

                      case 1:
                        {
                          int x = (vars[WIDTH] - 144) / 2;
                          drawSprite(g, 88, x + 128, 145 - offsetY);
                          drawSprite(g, 84, x + 136, 145 - offsetY);
                          drawSprite(g, 51, (vars[WIDTH] - 144) / 2, 145 - offsetY);
                          break;
                        }

                      default:
                        break;
                    }
                  }
                  else
                  {
                    // Below 40 hits: the hit line first, then the bonus line with its number.
                    switch (vars[95])
                    {
                      case 0:
                        drawSprite(g, 51, (vars[WIDTH] - 144) / 2, 145 - offsetY);
                        break;

                      case 3:
                        drawNumber(g, vars[85], 84, (vars[WIDTH] - 88) / 2 + 56, 169 - offsetY, false, true);
                        // fall through

                      case 2:
                        drawSprite(g, 58, (vars[WIDTH] - 88) / 2, 169 - offsetY);
                        // fall through

                      case 1:
                        drawNumber(g, vars[84], 84, (vars[WIDTH] - 144) / 2 + 128, 145 - offsetY, false, true);
                        drawSprite(g, 51, (vars[WIDTH] - 144) / 2, 145 - offsetY);
                        break;

                      default:
                        break;
                    }
                  }

                  // Every 36 frames the next result line appears; at step 3 the bonus is added to
                  // the score.
                  if (vars[64] % 36 == 0)
                  {
                    vars[95]++;

                    if (vars[95] == 3)
                    {
                      vars[39] += vars[85];
                    }
                  }
                  break;

                // Game-over message.
                case -8:
                  drawSprite(g, 64, (vars[WIDTH] - 72) / 2, 145 - offsetY);
                  break;

                // With the full opening (114 frames), the first 60 frames show one message and the
                // rest the stage number; the short opening shows only the stage number.
                case -6:
                  {
                    if (vars[64] > 54)
                    {
                      int x = (vars[WIDTH] - 64) / 2;
                      drawSprite(g, 62, x, 145 - offsetY);
                      drawSprite(g, 85, x + 56, 145 - offsetY);
                      break;
                    }

                    int x = (vars[WIDTH] - (48 + String.valueOf(vars[66]).length() * 8)) / 2;
                    drawSprite(g, 63, x, 145 - offsetY);
                    drawNumber(g, vars[66], 84, x + 48, 145 - offsetY, false, true);
                    break;
                  }

                // Challenging-stage announcement.
                case -3:
                  {
                    int x = (vars[WIDTH] - 136) / 2;
                    drawSprite(g, 57, x, 145 - offsetY);
                    drawSprite(g, 63, x + 96, 145 - offsetY);
                    break;
                  }

                // Normal stage announcement; stage 1 also shows the opening line above it.
                case -2:
                  {
                    if (vars[66] == 1)
                    {
                      int x = (vars[WIDTH] - 64) / 2;
                      drawSprite(g, 62, x, 129 - offsetY);
                      drawSprite(g, 85, x + 56, 129 - offsetY);
                    }

                    int x = (vars[WIDTH] - (48 + String.valueOf(vars[66]).length() * 8)) / 2;
                    drawSprite(g, 63, x, 145 - offsetY);
                    drawNumber(g, vars[66], 84, x + 48, 145 - offsetY, false, true);
                    break;
                  }

                // Capture message, placed relative to the player row on short screens; its sound
                // starts when the message ends.
                case 13:
                  if (290 > vars[HEIGHT])
                  {
                    offsetY = 153 - (vars[24] - 86 - 16);
                  }

                  drawSprite(g, 49, (vars[WIDTH] - 128) / 2, 153 - offsetY);

                  if (vars[64] == 0)
                  {
                    owner.sound.playSound(7, true);
                  }
                  break;

                // Ready message before a respawn.
                case 15:
                  drawSprite(g, 61, (vars[WIDTH] - 40) / 2, 153 - offsetY);
                  break;

                default:
                  break;
              }
            }

            drawScreen(g, 5);
            break;

          // Example: a score going from 69800 to 70200 crosses 70000 and earns a ship.
          case 5:
            {
              // score bar, stage icons and lives
              int score = vars[39];
              int previous = vars[40];

              // extra ship at 20000 and every 70000
              if (score >= 20000 && previous < 20000 || score / 70000 > 0 && previous / 70000 < score / 70000)
              {
                // Stored so the same threshold does not add a second ship.
                vars[40] = score;
                vars[42]++;
                owner.sound.playSound(17, true);
              }

              drawSprite(g, 11, 17, 1);

              // Moves right 16 pixels for seven-digit scores.
              int scoreX = 41;
              if (vars[39] >= 1000000)
              {
                scoreX += 16;
              }

              drawNumber(g, vars[39], 12, scoreX, 9, true, false);

              // The high score is hidden while a ship is captive, unless the playfield has the
              // full 290 rows.
              if (vars[37] >= 0 || screenHeight == 290)
              {
                drawSprite(g, 71, (screenWidth - 80) / 2, 1);

                if (vars[41] > vars[39])
                {
                  drawNumber(g, vars[41], 12, 129, 9, true, false);
                }
                else
                {
                  drawNumber(g, vars[39], 12, 129, 9, true, false);
                }
              }

              drawScreen(g, 3);

              // Badges end at the right edge, 8 pixels per place.
              int iconX = screenWidth - 8 * stageIcons.length;

              for (int k = 0; k < vars[68]; k++)
              {
                if (stageIcons[k] > 0)
                {
                  drawSprite(g, stageIcons[k], iconX, screenHeight - 16);
                }

                iconX += 8;
              }

              // At most five spare ships are drawn.
              int livesX = 1;

              for (int k = 0; k < vars[42] && k < 5; k++)
              {
                drawGlyph(g, frameTable[4][0], livesX, screenHeight - 16);
                livesX += 16;
              }
              break;
            }

          case 6:
            {
              // help text; lines starting with %C% are centered
              g.setColor(0xFFFFFF);

              String[] lines = owner.strings.helpTexts[selectedPage];

              // Shows as many lines as fit below a one-line margin, stopping after the last line.
              for (int row = 0; row < screenHeight / fontHeight - 1; row++)
              {
                String line;
                if ((line = lines[scrollOffset + row]).indexOf("%C%") == 0)
                {
                  g.drawString(line.substring("%C%".length()), centerX,
                               fontHeight + (fontHeight >> 1) + row * fontHeight,
                               Graphics.BOTTOM | Graphics.HCENTER);
                }
                else
                {
                  g.drawString(line, 2, fontHeight + (fontHeight >> 1) + row * fontHeight,
                               Graphics.BOTTOM | Graphics.LEFT);
                }

                if (scrollOffset + row + 1 >= lines.length)
                {
                  break;
                }
              }
              break;
            }

          case 7:
            {
              String[] items = owner.menuItems[owner.nextState];

              // Centres the block of title and items vertically; the confirmation instead puts its
              // title at 1/5 and its items at 3/5. Example: 5 items, font height 16, clip 270
              // gives (270 - (96 + 8 + 24)) / 2 = 71.
              int textY = owner.nextState == 2 ? screenHeight / 5
                  : (screenHeight - ((items.length + 1) * fontHeight + 8 + (items.length - 1) * 6)) / 2;

              g.setColor(0xFFFFFF);

              if (owner.menuTitles[owner.nextState][0].length() > 0)
              {
                g.drawString(owner.menuTitles[owner.nextState][0], centerX, textY, Graphics.TOP | Graphics.HCENTER);
              }

              int itemY = textY + (fontHeight + 8);

              for (int k = 1; k < owner.menuTitles[owner.nextState].length; k++)
              {
                g.drawString(owner.menuTitles[owner.nextState][k], centerX, itemY, Graphics.TOP | Graphics.HCENTER);
                itemY += fontHeight + 6;
              }

              if (owner.nextState == 2)
              {
                itemY = screenHeight * 3 / 5;
              }

              // The frame is centred using the menu's measured width.
              int menuX = screenWidth - owner.menuWidths[owner.nextState] >> 1;
              int menuY = 0;

              g.setFont(owner.menuFonts[owner.nextState]);

              if (owner.menuFonts[owner.nextState] != font)
              {
                itemY += (fontHeight - owner.menuFonts[owner.nextState].getHeight()) / 2;
              }

              for (int k = 0; k < items.length; k++)
              {
                // Hidden main items keep their row, so indexes stay fixed.
                if (owner.nextState != 0 || owner.itemEnabled[k])
                {
                  g.drawString(items[k], centerX, itemY, Graphics.TOP | Graphics.HCENTER);
                }

                if (owner.menuIndex == k)
                {
                  menuY = itemY - 3;
                }

                itemY += fontHeight + 6;
              }

              g.setFont(font);

              // selection frame
              if (menuY != 0)
              {
                // Undoes the small-font offset so the frame covers the full row.
                if (owner.menuFonts[owner.nextState] != font)
                {
                  menuY -= (fontHeight - owner.menuFonts[owner.nextState].getHeight()) / 2;
                }

                g.drawRect(menuX, menuY, owner.menuWidths[owner.nextState], fontHeight + 6);
              }
              break;
            }

          case 9:
            {
              // splash logo
              int x = centerX + 8 - (logo.getWidth() >> 1);
              // The logo sits on a white band across the screen, 8 pixels right of centre.
              int y = screenHeight - logo.getHeight() >> 1;

              g.setColor(0xFFFFFF);
              g.fillRect(0, y, screenWidth, logo.getHeight());
              g.drawImage(logo, x, y, Graphics.LEFT | Graphics.TOP);
              break;
            }

          default:
            break;
        }
      }
      catch (Exception ex)
      {
        setError(50000 + 1000 * layer + vars[CONTROL]);
        errorText = ex.toString();
      }
    }

    /**
     * Advances the enemy enemy[8] steps along path enemy[9], starting at step enemy[10]. It
     * returns false when there is no path or the path runs out (enemy[10] then becomes -1);
     * otherwise it sets the frame of the step reached. Example: speed 3 at step 10 applies steps
     * 10 to 12 and ends at 13.
     */
    private boolean moveAlongPath(int[] enemy)
    {
      int i = enemy[8];

      if (enemy[9] < 0)
      {
        return (false);
      }

      if (enemy[10] < 0)
      {
        enemy[10] = 0;
      }

      while (i-- > 0)
      {
        enemy[3] += moves[enemy[9]][enemy[10]][0];
        enemy[4] += moves[enemy[9]][enemy[10]][1];

        if ((++enemy[10]) >= moves[enemy[9]].length)
        {
          enemy[10] = -1;
          return (false);
        }
      }

      enemy[6] = frameTable[enemy[0]][0] + moves[enemy[9]][enemy[10]][2];
      return (true);
    }

    // adds the midpoint of a Catmull-Rom segment and returns its distance to the start point
    private int addCurvePoint(Vector v, int x0, int y0, int x1, int y1, int x2, int y2,
                              int x3, int y3, int frame1, int frame2)
    {
      // Midpoint with weights -1/16, 9/16, 9/16, -1/16; evenly spaced points 0, 10, 20, 30 give
      // 15.
      int midX = (x0 * -625 + x1 * 5625 + x2 * 5625 + x3 * -625) / 10000;
      int midY = (y0 * -625 + y1 * 5625 + y2 * 5625 + y3 * -625) / 10000;

      // frame halfway between both directions
      int frame;
      // Frames 1 to 24 wrap, so far-apart frames are averaged the short way round: 2 and 22 give
      // 24, while 5 and 9 give 7.
      if (Math.abs(frame1 - frame2) <= 12)
      {
        frame = (frame1 + (frame2 - frame1) / 2) % 25;
      }
      else if (frame1 - frame2 >= 0)
      {
        frame = (frame1 + ((frame2 + 12) % 24 - (frame1 + 12) % 24) / 2) % 25;
      }
      else
      {
        frame = (frame2 - ((frame2 + 12) % 24 - (frame1 + 12) % 24) / 2) % 25;
      }

      // The distance is the larger of the x and y gaps between the segment start and the midpoint.
      // A point is added only when it reaches the limit, which the caller also checks to decide on
      // another pass.
      int distance;
      if ((distance = Math.abs(x1 - midX)) < Math.abs(y1 - midY))
      {
        distance = Math.abs(y1 - midY);
      }

      if (distance >= vars[75] * 512)
      {
        v.addElement(new int[]{midX, midY, frame});
      }

      return (distance);
    }

    /**
     * Keys 7, 9, star and pound keep their own codes; 0, 4 and 6 act as fire, left and right; all
     * others use the game action. Key codes are character values while game actions are small
     * numbers, so one switch can test both.
     */
    public final int mapKey(int keyCode)
    {
      switch (keyCode)
      {
        case KEY_POUND:
        case KEY_STAR:
        case KEY_NUM7:
        case KEY_NUM9:
          return keyCode;
        case KEY_NUM0:
          return FIRE;
        case KEY_NUM4:
          return LEFT;
        case KEY_NUM6:
          return RIGHT;
        default:
          return getGameAction(keyCode);
      }
    }

    /**
     * -6 and -7 fire the left and right soft key commands; an empty list throws
     * NoSuchElementException, which is ignored.
     */
    public final void keyPressed(int keyCode)
    {
      // soft keys
      try
      {
        if (keyCode == -6)
        {
          onCommand((Command) softkeys.firstElement(), null);
          return;
        }

        if (softkeys.size() > 1 && keyCode == -7)
        {
          onCommand((Command) softkeys.lastElement(), null);
          return;
        }
      }
      catch (NoSuchElementException e)
      {
      }

      switch (mapKey(keyCode))
      {
        case UP:
          switch (vars[CONTROL])
          {
            case 0:
            case 6:
              owner.menuIndex--;

              // Wraps to the last item and skips hidden ones.
              if (owner.menuIndex < 0)
              {
                owner.menuIndex = owner.menuItems[owner.nextState].length - 1;
              }

              while (owner.nextState == 0 && !owner.itemEnabled[owner.menuIndex])
              {
                owner.menuIndex--;
              }

              repaint();
              break;

            case 5:
              scrollHelp(keyCode);
              break;

            default:
              break;
          }
          return;

        case LEFT:
          keyState |= 1;
          return;

        case RIGHT:
          keyState |= 2;
          return;

        case DOWN:
          switch (vars[CONTROL])
          {
            case 0:
            case 6:
              owner.menuIndex++;

              if (owner.menuIndex >= owner.menuItems[owner.nextState].length)
              {
                owner.menuIndex = 0;
              }

              while (owner.nextState == 0 && !owner.itemEnabled[owner.menuIndex])
              {
                owner.menuIndex++;
              }

              repaint();
              break;

            case 5:
              scrollHelp(keyCode);
              break;

            default:
              break;
          }
          return;

        case FIRE:
          switch (vars[CONTROL])
          {
            // Pause menu: item 0 resumes the saved state, item 1 opens the main menu with start
            // hidden.
            case 0:
              // pause menu
              switch (owner.menuIndex)
              {
                case 0:
                  vars[CONTROL] = vars[STATE];
                  setSoftkeys(6, 2);
                  keyState = 0;
                  owner.sound.resume();
                  break;

                case 1:
                  owner.itemEnabled[3] = false;
                  owner.nextState = 0;
                  vars[CONTROL] = 6;
                  setSoftkeys(4, 0);
                  break;

                default:
                  break;
              }

              owner.menuIndex = 0;
              return;

            // Menus opened in state 6, by which one is showing.
            case 6:
              switch (owner.nextState)
              {
                case 0:
                  switch (owner.menuIndex)
                  {
                    case 0:
                      scrollOffset = 0;
                      selectedPage = 0;
                      vars[CONTROL] = 5;
                      setSoftkeys(4, 0);
                      break;

                    case 1:
                      scrollOffset = 0;
                      selectedPage = 1;
                      vars[CONTROL] = 5;
                      setSoftkeys(4, 0);
                      break;

                    case 2:
                      scrollOffset = 0;
                      selectedPage = 2;
                      vars[CONTROL] = 5;
                      setSoftkeys(4, 0);
                      break;

                    case 3:
                      startNewGame();
                      break;

                    case 4:
                      owner.exitGame();
                      break;

                    default:
                      break;
                  }
                  break;

                // Confirm yes: back to the title with stage, lives and second ship cleared. The
                // score is cleared too, unless the stored state was game over (-8) or results (2).
                case 2:
                  if (owner.menuIndex == 0)
                  {
                    if (vars[STATE] != -8 && vars[STATE] != 2)
                    {
                      vars[39] = 0;
                    }

                    vars[CONTROL] = 1;
                    vars[66] = 0;
                    vars[42] = 0;
                    vars[37] = 0;
                    setSoftkeys(1, 5);
                    owner.sound.stopAll();
                    break;
                  }

                  // No: back to the pause menu.
                  vars[CONTROL] = 0;
                  owner.nextState = 1;
                  setSoftkeys(6, 3);
                  break;

                case 3:
                  // language chosen: paint nothing until setLanguage() shows the loading
                  vars[CONTROL] = 8;
                  saveData[8] = (byte) owner.menuIndex;
                  break;

                default:
                  break;
              }

              owner.menuIndex = 0;
              return;

            // Skips the rest of the splash.
            case 7:
              vars[62] = 0;
              return;

            // On other screens the fire bit is set for the title's start check; during play it is
            // also a shot request that the next update consumes.
            default:
              keyState |= 0x10;

              if (vars[CONTROL] < 0)
              {
                vars[45] = 1;
                return;
              }
              return;
          }

        case KEY_STAR:
          // toggle sound
          if (vars[CONTROL] != 3 && vars[CONTROL] != 4)
          {
            keyState |= 0x20;
            saveData[1] ^= 1;

            if (saveData[1] != 0)
            {
              owner.sound.disable();
            }
            else
            {
              owner.sound.enable();
            }

            saveRecord();
            return;
          }
          break;

        // Stage-select keys, read only on the title.
        case KEY_NUM7:
          keyState |= 0x200;
          return;

        case KEY_NUM9:
          keyState |= 0x400;
          break;

        default:
          break;
      }
    }

    /**
     * Holding up or down keeps scrolling the help text.
     */
    public final void keyRepeated(int keyCode)
    {
      switch (mapKey(keyCode))
      {
        case UP:
        case DOWN:
          if (vars[CONTROL] == 5)
          {
            scrollHelp(keyCode);
          }
          break;

        default:
          break;
      }
    }

    /**
     * Scrolls one line. Down is capped so the last page stays full: 40 lines with 12 visible rows
     * allow offsets up to 28.
     */
    public final void scrollHelp(int keyCode)
    {
      switch (mapKey(keyCode))
      {
        case UP:
          if (--scrollOffset < 0)
          {
            scrollOffset = 0;
          }
          break;

        case DOWN:
          {
            String[] lines = owner.strings.helpTexts[selectedPage];
            int visibleHeight = getHeight() - softkeyHeight;

            if (++scrollOffset > lines.length - (visibleHeight / vars[6] - 1))
            {
              scrollOffset = lines.length - (visibleHeight / vars[6] - 1);
            }

            if (scrollOffset < 0)
            {
              scrollOffset = 0;
            }
            break;
          }

        default:
          break;
      }

      repaint();
    }

    /**
     * Clears the bits set by keyPressed.
     */
    public final void keyReleased(int keyCode)
    {
      switch (mapKey(keyCode))
      {
        case LEFT:
          keyState &= ~1;
          return;
        case RIGHT:
          keyState &= ~2;
          return;
        case FIRE:
          keyState &= ~0x10;
          return;
        case KEY_STAR:
          keyState &= ~0x20;
          return;
        case KEY_NUM7:
          keyState &= ~0x200;
          return;
        case KEY_NUM9:
          keyState &= ~0x400;
          break;
        default:
          break;
      }
    }

    /**
     * Kept in the canvas's own list and drawn by drawSoftkeys; nothing is handed to super.
     */
    public final void addCommand(Command aCommand)
    {
      softkeys.addElement(aCommand);
    }

    public final void removeCommand(Command aCommand)
    {
      softkeys.removeElement(aCommand);
    }

    /**
     * Returns 0 for the soft key codes and for codes the platform rejects with
     * IllegalArgumentException.
     */
    public final int getGameAction(int keyCode)
    {
      // soft keys have no game action
      if ((keyCode != -6) && (keyCode != -7))
      {
        try
        {
          return (super.getGameAction(keyCode));
        }
        catch (IllegalArgumentException ex)
        {
          return (0);
        }
      }

      return (0);
    }

    /**
     * Grey bar with the first command's label on the left and the last one's on the right.
     */
    private void drawSoftkeys(Graphics g)
    {
      int height = getHeight();
      int width = getWidth();
      g.setClip(0, 0, width, height);
      g.setFont(smallFont);
      int y = height - softkeyHeight;

      g.setColor(0x888888);
      g.fillRect(0, y, width, softkeyHeight);

      int count = softkeys.size();

      if (count > 0)
      {
        y++;

        g.setColor(0x000000);

        g.drawString(((Command) softkeys.
                      firstElement()).getLabel(), 1, y, Graphics.LEFT | Graphics.TOP);

        if (count > 1)
        {
          g.drawString(((Command) softkeys.
                        lastElement()).getLabel(), width - 1, y, Graphics.RIGHT | Graphics.TOP);
        }
      }
    }

    /**
     * Handles soft key commands by comparing them with the objects in softkeyLabels.
     */
    public final void onCommand(Command c, Displayable s)
    {
      if (c == softkeyLabels[2])
      {
        // pause
        vars[STATE] = vars[CONTROL];
        owner.nextState = 1;
        owner.menuIndex = 0;
        vars[CONTROL] = 0;
        setSoftkeys(6, 3);
        owner.sound.pause();
      }
      else if (c == softkeyLabels[3])
      {
        // resume
        vars[CONTROL] = vars[STATE];
        setSoftkeys(6, 2);
        keyState = 0;
        owner.sound.resume();
      }
      else if (c == softkeyLabels[6])
      {
        // From the pause menu, STATE already holds the game phase, so it is only saved when
        // another state is active.
        if (vars[CONTROL] != 0)
        {
          vars[STATE] = vars[CONTROL];
        }

        vars[CONTROL] = 6;
        owner.nextState = 2;
        owner.menuIndex = 0;
        setSoftkeys(0, 0);
        owner.sound.pause();
      }
      else if (c == softkeyLabels[5])
      {
        // Title menu: start is visible, and back returns to the title (STATE 1).
        owner.itemEnabled[3] = true;
        owner.menuIndex = 0;
        vars[STATE] = 1;
        owner.nextState = 0;
        vars[CONTROL] = 6;
        setSoftkeys(4, 0);
      }
      else if (c == softkeyLabels[4])
      {
        // back: check what screen we are on
        if (vars[CONTROL] == 5)
        {
          vars[CONTROL] = 6;
          setSoftkeys(4, 0);
          return;
        }

        // A main menu opened from the title goes back there; otherwise back to the pause menu.
        if (vars[STATE] == 1)
        {
          vars[CONTROL] = 1;
          setSoftkeys(1, 5);
          return;
        }

        owner.menuIndex = 0;
        vars[CONTROL] = 0;
        owner.nextState = 1;
        setSoftkeys(6, 3);
      }
      else if (c == softkeyLabels[1])
      {
        owner.exitGame();
      }
    }

    /**
     * Swaps both commands. An index of 0 or less selects the empty label 7, so each soft key keeps
     * a label position.
     */
    private void setSoftkeys(int left, int right)
    {
      removeCommand(leftCommand);
      removeCommand(rightCommand);
      rightCommand = null;
      leftCommand = null;

      if (left > 0)
      {
        addCommand(softkeyLabels[left]);
        leftCommand = softkeyLabels[left];
      }
      else
      {
        addCommand(softkeyLabels[7]);
        leftCommand = softkeyLabels[7];
      }

      if (right > 0)
      {
        addCommand(softkeyLabels[right]);
        rightCommand = softkeyLabels[right];
        return;
      }

      addCommand(softkeyLabels[7]);
      rightCommand = softkeyLabels[7];
    }

    /**
     * Writes saveData as record 1, adding it when record 1 does not exist yet; any record store
     * error is ignored.
     */
    private void saveRecord()
    {
      try
      {
        RecordStore store = RecordStore.openRecordStore("GA", true);

        try
        {
          store.setRecord(1, saveData, 0, saveData.length);
        }
        catch (InvalidRecordIDException e)
        {
          store.addRecord(saveData, 0, saveData.length);
        }

        store.closeRecordStore();
      }
      catch (Exception e)
      {
      }
    }

    /**
     * Reads record 1 into saveData. Without the 'G' marker, fields 1 to 7 are reset and written
     * back. Errors leave the in-memory defaults in place.
     */
    private void loadRecord()
    {
      try
      {
        RecordStore r = RecordStore.openRecordStore("GA", true);
        boolean create = true;

        if (r.getNumRecords() > 0)
        {
          // Replaces the array with the stored bytes.
          saveData = r.getRecord(1);
          create = false;
        }

        // 71 ('G') marks valid save data
        if (saveData[0] != 71)
        {
          saveData[0] = 71;
          saveData[1] = 0;
          saveData[2] = 0;
          saveData[3] = 0;
          saveData[4] = 0;
          saveData[5] = 0;
          saveData[6] = 0;
          saveData[7] = 0;

          if (create)
          {
            r.addRecord(saveData, 0, saveData.length);
          }
          else
          {
            r.setRecord(1, saveData, 0, saveData.length);
          }
        }

        r.closeRecordStore();
      }
      catch (RecordStoreException e)
      {
      }
    }

    /**
     * The first error wins; later codes are ignored so the original cause stays on screen.
     */
    private void setError(int code)
    {
      if (vars[5] != 0)
      {
        return;
      }

      setSoftkeys(0, 0);
      vars[5] = code;
    }

    /**
     * Sets fonts and heights, loads the save data, then picks a language. It uses the device
     * locale when the localize property starts with 'Y' and the locale's first two letters appear
     * in the available list, otherwise the default-language property. If that is missing or blank,
     * strings stays null and run() shows the language menu.
     */
    public GameCanvas(com.spl.core.GameMidlet midlet)
    {
      owner = galaga.this;
      // paint draws nothing until a state is chosen.
      vars[CONTROL] = 8;
      font = Font.getDefaultFont();
      vars[6] = font.getHeight();
      vars[7] = font.getHeight();
      smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      defaultFont = font;
      softkeyHeight = defaultFont.getHeight() + 1;

      // Runs before setLanguage and run, which both read saveData.
      loadRecord();

      String localize = Platform.instance.getProperty("NAMCO-RUNTIME-LOCALIZE", 1);
      String language;

      if (localize != null && localize.charAt(0) == 'Y')
      {
        language = System.getProperty("microedition.locale");
      }
      else
      {
        language = null;
      }

      if (language == null
          || Platform.instance.getProperty("NAMCO-AVAILABLE-LANGUAGES", 1).indexOf(language.substring(0, 2)) == -1)
      {
        language = Platform.instance.getProperty("NAMCO-DEFAULT-LANGUAGE", 1);
      }

      if (language != null && language.trim().length() > 0)
      {
        setLanguage(language);
      }
    }
  }
}
