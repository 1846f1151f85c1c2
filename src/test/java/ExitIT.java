/*
 * The left soft key on the title screen makes the emulator end the MIDlet.
 */
import org.junit.Test;

public class ExitIT
{
  @Test
  public void theEndSoftKeyEndsTheMidlet()
  {
    EmulatedMidlet game = EmulatedMidlet.startOnTitle();
    game.press(EmulatedMidlet.LEFT_SOFTKEY);
    EmulatedMidlet.waitUntil("the MIDlet ends", game::ended);
  }
}
