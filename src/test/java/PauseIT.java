/*
 * During a game the right soft key pauses into state 0 with vars[4] negative. The pause must still
 * hold after half a second with nextState 1, and a second press resumes the game.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseIT
{
  @Test
  public void pausesAndResumesWithTheSoftKeys()
  {
    EmulatedMidlet game = EmulatedMidlet.startGame();
    game.press(EmulatedMidlet.RIGHT_SOFTKEY);
    game.waitForState(0);
    assertEquals(true, game.vars()[4] < 0);
    EmulatedMidlet.sleep(500);
    assertEquals(0, game.state());
    assertEquals(1, EmulatedMidlet.field(game.midlet, "nextState"));

    game.press(EmulatedMidlet.RIGHT_SOFTKEY);
    EmulatedMidlet.waitUntil("the game runs again", () -> game.state() < 0);
  }
}
