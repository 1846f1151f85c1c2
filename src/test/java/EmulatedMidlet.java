import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/**
 * Starts the MIDlet jar in the emulator's headless start and drives it as
 * the phone window does: keys through the emulator's display access.
 */
final class EmulatedMidlet
{
  static final int LEFT_SOFTKEY = -6;
  static final int RIGHT_SOFTKEY = -7;
  static final int FIRE = -5;
  static final int UP = -1;
  static final int DOWN = -2;
  static final int LEFT = '4';
  static final int RIGHT = '6';
  static final int CONTROL = 2;

  final MIDlet midlet;
  final Canvas canvas;

  private EmulatedMidlet(MIDlet midlet, Canvas canvas)
  {
    this.midlet = midlet;
    this.canvas = canvas;
  }

  /** The MIDlet jar that the build packed. */
  static final String MIDLET_JAR = System.getProperty("midlet.jar", "target/arcade-midlet-1.0.0.jar");

  static EmulatedMidlet start()
  {
    return start(MIDLET_JAR);
  }

  /** Starts a MIDlet jar, after any options of the emulator; each test class runs in a JVM of its own, as the emulator starts once a JVM. */
  static EmulatedMidlet start(String... args)
  {
    Headless.main(args);
    return shown();
  }

  private static EmulatedMidlet shown()
  {
    waitUntil("the game canvas is shown", () -> current() instanceof Canvas);
    return new EmulatedMidlet(MIDletBridge.getCurrentMIDlet(), (Canvas) current());
  }

  static Displayable current()
  {
    if (MIDletBridge.getMIDletAccess() == null || MIDletBridge.getMIDletAccess().getDisplayAccess() == null)
    {
      return null;
    }
    return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
  }

  static void waitUntil(String what, BooleanSupplier condition)
  {
    long end = System.currentTimeMillis() + 30000;
    while (!condition.getAsBoolean())
    {
      if (System.currentTimeMillis() > end)
      {
        throw new AssertionError("timed out waiting until " + what);
      }
      sleep(20);
    }
  }

  static void sleep(long millis)
  {
    try
    {
      Thread.sleep(millis);
    }
    catch (InterruptedException e)
    {
      throw new AssertionError(e);
    }
  }

  /** Presses and releases a key, held long enough for the game loop to see it. */
  void press(int keyCode)
  {
    DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    display.keyPressed(keyCode);
    sleep(150);
    display.keyReleased(keyCode);
    sleep(60);
  }

  /** Starts the MIDlet, chooses the first language and waits for the title screen. */
  static EmulatedMidlet startOnTitle()
  {
    return onTitle(start());
  }

  /** Chooses the first language and waits for the title screen. */
  private static EmulatedMidlet onTitle(EmulatedMidlet game)
  {
    game.waitForState(6);
    game.press(FIRE);
    game.waitForState(1);
    return game;
  }

  /** Starts the MIDlet and a game from its title screen. */
  static EmulatedMidlet startGame()
  {
    EmulatedMidlet game = startOnTitle();
    game.press(FIRE);
    waitUntil("a game runs", () -> game.state() < 0);
    return game;
  }

  /** Starts the MIDlet and, from its title screen, a game on the given stage: the canvas' stage count is set to the one before. */
  static EmulatedMidlet startOnStage(int stage)
  {
    EmulatedMidlet game = startOnTitle();
    game.vars()[66] = stage - 1;
    game.press(FIRE);
    return game;
  }

  /** Ends the MIDlet from its title with the End soft key and starts it again with the emulator launcher's Start command. */
  static EmulatedMidlet restart(EmulatedMidlet game)
  {
    game.press(LEFT_SOFTKEY);
    waitUntil("the MIDlet ends", game::ended);
    Launcher launcher = (Launcher) MIDletBridge.getCurrentMIDlet();
    launcher.commandAction((Command) field(launcher, "CMD_LAUNCH"), current());
    return onTitle(shown());
  }

  /** Whether the emulator has ended the MIDlet and gone back to its launcher. */
  boolean ended()
  {
    return MIDletBridge.getCurrentMIDlet() != midlet;
  }

  /** Holds a key down until release() lets it go. */
  void hold(int keyCode)
  {
    MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
  }

  void release(int keyCode)
  {
    MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(keyCode);
  }

  /** Steers the ship to within 3 pixels of x and, when fire is set, shoots on every third frame. */
  void steer(int x, boolean fire)
  {
    int[] vars = vars();
    release(LEFT);
    release(RIGHT);
    if (vars[25] < x - 3)
    {
      hold(RIGHT);
    }
    else if (vars[25] > x + 3)
    {
      hold(LEFT);
    }
    if (fire && vars[1] % 3 == 0)
    {
      hold(FIRE);
      release(FIRE);
    }
  }

  /** Runs the check once for each frame the game paints, between two frames, until it holds or the time is up. */
  boolean eachFrame(long millis, BooleanSupplier check)
  {
    long end = System.currentTimeMillis() + millis;
    int last = -1;
    while (System.currentTimeMillis() < end)
    {
      synchronized (canvas)
      {
        if (vars()[1] != last)
        {
          last = vars()[1];
          if (check.getAsBoolean())
          {
            return true;
          }
        }
      }
      sleep(5);
    }
    return false;
  }

  int[][] sprites()
  {
    return (int[][]) field(canvas, "sprites");
  }

  int[] vars()
  {
    return (int[]) field(canvas, "vars");
  }

  int state()
  {
    return vars()[CONTROL];
  }

  void waitForState(int state)
  {
    waitUntil("the game is in state " + state, () -> state() == state);
  }

  static Object field(Object owner, String name)
  {
    for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass())
    {
      try
      {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
      }
      catch (NoSuchFieldException e)
      {
        // look in the super class
      }
      catch (IllegalAccessException e)
      {
        throw new AssertionError(e);
      }
    }
    throw new AssertionError("no field " + name + " in " + owner.getClass());
  }
}
