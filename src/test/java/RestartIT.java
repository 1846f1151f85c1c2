/*
 * The left soft key in a game asks first and sets nextState 2. Down then fire answers so that
 * state 0 follows, and a second ask answered with fire alone returns to the title with the stage
 * count 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RestartIT
{
  @Test
  public void asksBeforeGoingBackToTheTitle()
  {
    EmulatedMidlet game = EmulatedMidlet.startGame();

    game.press(EmulatedMidlet.LEFT_SOFTKEY);
    game.waitForState(6);
    assertEquals(2, EmulatedMidlet.field(game.midlet, "nextState"));
    game.press(EmulatedMidlet.DOWN);
    game.press(EmulatedMidlet.FIRE);
    game.waitForState(0);

    game.press(EmulatedMidlet.LEFT_SOFTKEY);
    game.waitForState(6);
    game.press(EmulatedMidlet.FIRE);
    game.waitForState(1);
    assertEquals(0, game.vars()[66]);
  }
}
